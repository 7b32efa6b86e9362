package br.net.rallazo.Activity.Atendimento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import br.net.rallazo.Class.Atendimento.Atendimento;
import br.net.rallazo.Enum.ConstanteEnum;
import br.net.rallazo.api.rest.Conexao;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.atendimento.StatusTecnicoRepository;
import br.net.rallazo.repository.tecnico.LoginRepository;
import br.net.rallazo.viareal.R;
import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class DetailOSActivityTest {
    private Servidor servidor;

    @After
    public void parar() {
        servidor.parar();
    }

    /** The stand-in on the loopback port of the test setting (servidor.properties). */
    static Servidor servidor(Path dados) throws Exception {
        return Servidor.iniciar(URI.create(Conexao.configuracao("url")).getPort(), dados);
    }

    /** Runs the main looper until the launcher has signed in and listed, or shown the failure. */
    static <T extends Activity> T esperar(ActivityController<T> controle) throws InterruptedException {
        DetailOSActivity tela = (DetailOSActivity) controle.get();
        String entrando = tela.getString(R.string.entrando);
        for (int i = 0; i < 500 && tela.mensagem.isShown() && entrando.contentEquals(tela.mensagem.getText()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controle.get();
    }

    @Test
    public void listaOsAtendimentosDoTecnicoEMostraOFechado() throws Exception {
        servidor = servidor(Servidor.DADOS);
        ActivityController<DetailOSActivity> controle = Robolectric.buildActivity(DetailOSActivity.class).setup();
        DetailOSActivity tela = esperar(controle);

        assertEquals(Conexao.configuracao("usuario"), LoginRepository.buscar().getUsuario());
        assertEquals("1", DetailOSActivity.flagImportarMacPppoe);
        List<Atendimento> atendimentos = AtendimentoRepository.listar();
        assertEquals(servidor.getEstado().atendimentosAbertos(...).size(), atendimentos.size());
        assertEquals(atendimentos.size(), tela.listaAtendimentos.getCount());

        // The sending service closes an order in the store; back on the list it shows closed.
        Atendimento fechado = atendimentos.get(0);
        fechado.setFechado(true);
        AtendimentoRepository.salvar(fechado);
        controle.pause().resume();
        assertTrue(((String) tela.listaAtendimentos.getItemAtPosition(0)).endsWith(tela.getString(R.string.atendimento_fechado)));
    }

    @Test
    public void entradaRecusadaMostraAMensagemENaoListaNada() throws Exception {
        Path dados = Files.createTempFile("dados", ".json");
        Files.writeString(dados, Files.readString(Servidor.DADOS).replace(
                "\"" + Conexao.configuracao("senha") + "\"", "\"outra\""));
        servidor = servidor(dados);
        DetailOSActivity tela = esperar(Robolectric.buildActivity(DetailOSActivity.class).setup());

        assertEquals(tela.getString(R.string.entrada_recusada), tela.mensagem.getText().toString());
        assertNull(LoginRepository.buscar());
        assertTrue(AtendimentoRepository.listar().isEmpty());
        assertNull(tela.listaAtendimentos.getAdapter());
    }
}

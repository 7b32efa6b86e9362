/*
 * One Robolectric test runs the radio activation against the test server. Signal collection comes
 * first, then plan activation through AtivacaoDispatcher. Both calls report through
 * ServidorDeTeste.retorno into AtomicReferences, and the test waits until success or failure is
 * set. The same AtivarPlano passes from the first call to the second, so the signal read in step
 * one is what the activation sends.
 */
package br.net.rallazo.Rede.Requisicao.Tecnico.Ativacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import br.net.rallazo.Class.Atendimento.Atendimento;
import br.net.rallazo.Class.Fechamento.Ativacao.AtivarPlano;
import br.net.rallazo.Class.Fechamento.Etapas;
import br.net.rallazo.Enum.StatusContratoEnum;
import br.net.rallazo.api.rest.ServidorDeTeste;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.ativacao.AtivarPlanoRepository;
import br.net.rallazo.service.integracao.fechamento.radio.AtendimentoApiService;
import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class AtivacaoDispatcherTest {
    private Servidor servidor;

    @Before
    public void iniciar() throws Exception {
        servidor = ServidorDeTeste.iniciar();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    @Test
    public void radioComSinalLidoAtivaOPlanoEOContratoFicaHabilitado() throws Exception {
        // Order 1002: a radio installation waiting for installation.
        JsonElement dados = servidor.getEstado().dados().getAsJsonArray("atendimentos").get(1);
        // dados is the server's own element for the order, not a copy. It is read again later to
        // see the status the server wrote.
        Atendimento atendimento = new Gson().fromJson(dados, Atendimento.class);
        // The contract starts as waiting for installation, so a later HABILITADO can only come
        // from the activation.
        assertEquals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor(), atendimento.getStatusContrato());
        AtivarPlano ativarPlano = new AtivarPlano(1002L);
        Etapas etapas = new Etapas(1002L);
        // Both calls are given this dialog already showing, and each is expected to dismiss it
        // when it finishes.
        Dialog ativando = new Dialog(Robolectric.buildActivity(Activity.class).setup().get());
        AtomicReference<Object> sinal = new AtomicReference<>();
        AtomicReference<Object> ativado = new AtomicReference<>();
        AtomicReference<String> falha = new AtomicReference<>();

        ativando.show();
        // The signal read for 1112 is stored in ativarPlano's dadosAtivacao as "-74". It must run
        // before the activation, which reads it from there.
        AtendimentoApiService.coletarSinal(1112L, ativarPlano, ativando, ServidorDeTeste.retorno(sinal, falha));
        ServidorDeTeste.aguardar(() -> sinal.get() != null || falha.get() != null);
        assertEquals("-74", ativarPlano.getDadosAtivacao().getSinalColetado());
        assertFalse(ativando.isShowing());

        ativando.show();
        AtivacaoDispatcher.ativarPlano(atendimento, ativarPlano, etapas, ativando, ServidorDeTeste.retorno(ativado, falha));
        ServidorDeTeste.aguardar(() -> ativado.get() != null || falha.get() != null);

        // falha is shared by both calls, so staying null means neither step reported a failure.
        assertNull(falha.get());
        assertEquals("-74", servidor.getEstado().registros("ativacoes").get(0).getAsJsonObject()
                .getAsJsonObject("dadosAtivacao").get("sinalColetado").getAsString());
        // The new status is checked in the server's data and in the local repository. The
        // collected signal is checked in both the activation record and the saved AtivarPlano.
        assertEquals(StatusContratoEnum.HABILITADO.getValor(), dados.getAsJsonObject().get("statusContrato").getAsString());
        assertEquals(StatusContratoEnum.HABILITADO.getValor(), AtendimentoRepository.buscar(1002L).getStatusContrato());
        assertEquals("-74", AtivarPlanoRepository.buscar(1002L).getDadosAtivacao().getSinalColetado());
        // The Etapas passed in are marked with the plan activated.
        assertTrue(etapas.getAtivarPlano());
        assertFalse(ativando.isShowing());
    }
}

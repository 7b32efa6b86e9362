package br.net.rallazo.Activity.Fechamento.Suporte.Locacao;

import static br.net.rallazo.Activity.Fechamento.Suporte.FechamentoSuporteTeste.abrir;
import static br.net.rallazo.Activity.Fechamento.Suporte.FechamentoSuporteTeste.aguardar;
import static br.net.rallazo.Activity.Fechamento.Suporte.FechamentoSuporteTeste.clicar;
import static br.net.rallazo.Activity.Fechamento.Suporte.FechamentoSuporteTeste.confirmar;
import static br.net.rallazo.Activity.Fechamento.Suporte.FechamentoSuporteTeste.doServidor;
import static br.net.rallazo.Activity.Fechamento.Suporte.FechamentoSuporteTeste.escolherTipo;
import static br.net.rallazo.Activity.Fechamento.Suporte.FechamentoSuporteTeste.fecharSolucionado;
import static br.net.rallazo.Activity.Fechamento.Suporte.FechamentoSuporteTeste.iniciarServidor;
import static br.net.rallazo.Activity.Fechamento.Suporte.FechamentoSuporteTeste.pararServidor;
import static br.net.rallazo.Activity.Fechamento.Suporte.FechamentoSuporteTeste.visivel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.viareal.R;
import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class FechSupLocaActivityTest {
    private Servidor servidor;

    @Before
    public void iniciar() throws Exception {
        servidor = iniciarServidor();
    }

    @After
    public void parar() {
        pararServidor(servidor);
    }

    @Test
    public void suporteSolucionadoMoveOEstoqueEFechaOAtendimento() throws Exception {
        FechSupLocaActivity tela = abrir(FechSupLocaActivity.class, "SUPORTE LOCACAO").get();

        JsonObject fechamento = fecharSolucionado(tela, servidor);

        assertEquals(1016L, fechamento.get("codAtendimento").getAsLong());
        assertEquals(301L, fechamento.get("idFechamento").getAsLong());
        assertEquals(9007L, fechamento.getAsJsonArray("movimentacaoEquipamento").get(0).getAsJsonObject().get("codProduto").getAsLong());
        assertEquals("SN-VENDIDO-1", fechamento.get("serialVenda").getAsString());
        assertEquals("N", fechamento.get("geraCobranca").getAsString());
        assertEquals(5016L, doServidor(servidor, "equipamentos", "codProduto", 9007).get("codContrato").getAsLong());
        assertEquals(1L, doServidor(servidor, "equipamentos", "codProduto", 9516).get("codTecnico").getAsLong());
        assertEquals(197.0, doServidor(servidor, "materiais", "codMaterial", 301).get("quantidadeMaterial").getAsDouble(), 0);
        assertEquals(1, servidor.getEstado().registros("imagens").size());
        assertTrue(AtendimentoRepository.buscar(1016L).getFechado());
    }

    /**
     * A refused send leaves the order open on the preview; leaving and opening it again brings the
     * confirmed closing back, and its button sends it.
     */
    @Test
    public void envioRecusadoDeixaOAtendimentoAbertoEReabertoEnviaDeNovo() throws Exception {
        ActivityController<FechSupLocaActivity> controle = abrir(FechSupLocaActivity.class, "SUPORTE LOCACAO");
        FechSupLocaActivity tela = controle.get();
        escolherTipo(tela, 1);
        clicar(tela, "avancar_observacao_fechamento");
        JsonObject tecnico = servidor.getEstado().dados().getAsJsonArray("tecnicos").get(0).getAsJsonObject();
        String senha = tecnico.get("senha").getAsString();
        tecnico.addProperty("senha", "trocada");

        confirmar(tela);
        aguardar(() -> !tela.getAlertaFechamento().isShowing());

        assertEquals(0, servidor.getEstado().registros("fechamentos").size());
        assertFalse(AtendimentoRepository.buscar(1016L).getFechado());
        assertTrue(visivel(tela, "preview_fechamento_card"));

        tela.onBackPressed();
        controle.pause().stop().destroy();
        tecnico.addProperty("senha", senha);
        FechSupLocaActivity reaberta = abrir(FechSupLocaActivity.class, "SUPORTE LOCACAO").get();
        assertTrue(visivel(reaberta, "preview_fechamento_card"));
        assertFalse(reaberta.findViewById(R.id.tipoFechamento).isEnabled());
        clicar(reaberta, "avancar_preview_fechamento");
        aguardar(() -> visivel(reaberta, "visualizar_os_assinada_card"));

        assertEquals(381L, servidor.getEstado().registros("fechamentos").get(0).getAsJsonObject().get("idFechamento").getAsLong());
        assertTrue(AtendimentoRepository.buscar(1016L).getFechado());
    }
}

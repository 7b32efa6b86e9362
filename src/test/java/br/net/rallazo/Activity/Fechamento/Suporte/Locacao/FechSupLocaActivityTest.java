/*
 * Runs the rental support screen through the shared JornadaSuporte walks, which also find its
 * views by snake-case id names, and checks the closing the server records along with the local
 * order state. One test takes the solved path with every movement. Another refuses the first send,
 * destroys the activity and reopens the order to show that the confirmed closing is restored and
 * sent. The third uses the shared observation reopen check.
 */
package br.net.rallazo.Activity.Fechamento.Suporte.Locacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import br.net.rallazo.Activity.Fechamento.Suporte.JornadaSuporte;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.viareal.R;

public class FechSupLocaActivityTest extends JornadaSuporte {

    /**
     * The shared solved walk returns the first recorded closing, whose fields and the server's
     * stock are then checked against this order's codes.
     */
    @Test
    public void suporteSolucionadoMoveOEstoqueEFechaOAtendimento() throws Exception {
        FechSupLocaActivity tela = abrirComEstoque("SUPORTE LOCACAO", FechSupLocaActivity.class).get();

        JsonObject fechamento = fecharSolucionado(tela);

        assertEquals(1016L, fechamento.get("codAtendimento").getAsLong());
        assertEquals(301L, fechamento.get("idFechamento").getAsLong());
        // Equipment 9007 chosen during the walk is the first equipment movement sent.
        assertEquals(9007L, fechamento.getAsJsonArray("movimentacaoEquipamento").get(0).getAsJsonObject().get("codProduto").getAsLong());
        assertEquals("SN-VENDIDO-1", fechamento.get("serialVenda").getAsString());
        assertEquals("N", fechamento.get("geraCobranca").getAsString());
        assertEquals(5016L, equipamentoNoServidor(9007).get("codContrato").getAsLong());
        assertEquals(1L, equipamentoNoServidor(9516).get("codTecnico").getAsLong());
        // Material 301 stands at 197 after the walk adds the material at position 3.
        assertEquals(197.0, materialNoServidor(301), 0);
        assertEquals(1, servidor.getEstado().registros("imagens").size());
        assertTrue(AtendimentoRepository.buscar(1016L).getFechado());
    }

    /**
     * A refused send leaves the order open on the preview; leaving and opening it again brings the
     * confirmed closing back, and its button sends it.
     */
    @Test
    public void envioRecusadoDeixaOAtendimentoAbertoEReabertoEnviaDeNovo() throws Exception {
        ActivityController<FechSupLocaActivity> controle = abrirComEstoque("SUPORTE LOCACAO", FechSupLocaActivity.class);
        FechSupLocaActivity tela = controle.get();
        // The type at index 1 goes from the observation straight to the preview, and the refusal
        // is armed before the preview is confirmed.
        escolherTipoFechamento(tela, 1);
        clicar(tela, "avancar_observacao_fechamento");
        recusarEntrada();

        confirmarPreview(tela);
        // The alert closing marks the end of the refused attempt.
        aguardar(() -> !tela.getAlertaFechamento().isShowing());

        assertEquals(0, servidor.getEstado().registros("fechamentos").size());
        assertFalse(AtendimentoRepository.buscar(1016L).getFechado());
        assertTrue(visivel(tela, "preview_fechamento_card"));

        // The screen is left and fully destroyed before sends are accepted again, so only the
        // reopened screen can send.
        tela.onBackPressed();
        controle.pause().stop().destroy();
        aceitarEntrada();
        FechSupLocaActivity reaberta = abrirComEstoque("SUPORTE LOCACAO", FechSupLocaActivity.class).get();
        assertTrue(visivel(reaberta, "preview_fechamento_card"));
        // On the reopened screen the confirmed closing is restored with the type selector
        // disabled, and its preview button sends it.
        assertFalse(reaberta.findViewById(R.id.tipoFechamento).isEnabled());
        clicar(reaberta, "avancar_preview_fechamento");
        aguardar(() -> visivel(reaberta, "visualizar_os_assinada_card"));

        // The resent closing records id 381, not the 301 of the solved path.
        assertEquals(381L, servidor.getEstado().registros("fechamentos").get(0).getAsJsonObject().get("idFechamento").getAsLong());
        assertTrue(AtendimentoRepository.buscar(1016L).getFechado());
    }

    /** The observation typed and carried on is the one shown when the order is opened again. */
    @Test
    public void observacaoDigitadaVoltaAoReabrir() throws Exception {
        ActivityController<FechSupLocaActivity> controle = abrirComEstoque("SUPORTE LOCACAO", FechSupLocaActivity.class);
        escolherTipoFechamento(controle.get(), 1);
        // This screen's R ids are the snake-case ones.
        observacaoDigitadaVoltaAoReabrir(controle, R.id.obs_fechamento_ins_con, R.id.avancar_observacao_fechamento);
    }
}

/*
 * Runs the "other" support screen through the shared JornadaSuporte walks and checks the closing
 * the server records along with the local order state. One test takes the full solved walk with
 * every movement. Another closes with no solution, which charges one service and sends a photo
 * with no stock movement. The third checks that the typed observation comes back on reopening.
 */
package br.net.rallazo.Activity.Fechamento.Suporte.Outros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import br.net.rallazo.Activity.Fechamento.Suporte.JornadaSuporte;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.viareal.R;

public class FechSupOutrosActivityTest extends JornadaSuporte {

    /**
     * The shared solved walk returns the first recorded closing for order 1018, and the test
     * checks it against the server's stock.
     */
    @Test
    public void suporteSolucionadoMoveOEstoqueEFechaOAtendimento() throws Exception {
        FechSupOutrosActivity tela = abrirComEstoque("SUPORTE OUTROS", FechSupOutrosActivity.class).get();

        JsonObject fechamento = fecharSolucionado(tela);

        assertEquals(1018L, fechamento.get("codAtendimento").getAsLong());
        assertEquals(301L, fechamento.get("idFechamento").getAsLong());
        assertEquals(9007L, fechamento.getAsJsonArray("movimentacaoEquipamento").get(0).getAsJsonObject().get("codProduto").getAsLong());
        assertEquals("SN-VENDIDO-1", fechamento.get("serialVenda").getAsString());
        assertEquals("N", fechamento.get("geraCobranca").getAsString());
        // Equipment 9007 goes to contract 5018, 9518 goes back to technician 1, and material 301
        // stands at 197.
        assertEquals(5018L, equipamentoNoServidor(9007).get("codContrato").getAsLong());
        assertEquals(1L, equipamentoNoServidor(9518).get("codTecnico").getAsLong());
        assertEquals(197.0, materialNoServidor(301), 0);
        assertEquals(1, servidor.getEstado().registros("imagens").size());
        assertTrue(AtendimentoRepository.buscar(1018L).getFechado());
    }

    /** No solution on site: the unproductive visit is charged and photographed, nothing moved. */
    @Test
    public void semSolucaoCobraAVisitaEEnviaAsImagens() throws Exception {
        FechSupOutrosActivity tela = abrirComEstoque("SUPORTE OUTROS", FechSupOutrosActivity.class).get();
        // The type at index 2 leads through the observation, a charged service and a photo to the
        // preview, with no signature step before the send.
        escolherTipoFechamento(tela, 2);

        clicar(tela, "avancarObservacaoFechamento");
        // cobrarServico ticks the first service offered, which the closing records as service
        // 3009.
        cobrarServico(tela);
        clicar(tela, "avancarServico");
        anexarImagemEAvancar(tela, "PADRAO");
        aguardar(() -> visivel(tela, "previewFechamento"));
        confirmarPreview(tela);
        aguardar(() -> visivel(tela, "visualizarOSAssinada"));

        JsonObject fechamento = servidor.getEstado().registros("fechamentos").get(0).getAsJsonObject();
        assertEquals(13150L, fechamento.get("idFechamento").getAsLong());
        assertEquals("S", fechamento.get("geraCobranca").getAsString());
        assertEquals(3009L, fechamento.getAsJsonArray("idsServicosSelecionados").get(0).getAsLong());
        assertEquals("", fechamento.get("justificativaReagendamento").getAsString());
        // With no stock moved, neither movement key is present in the closing at all.
        assertFalse(fechamento.has("movimentacaoEquipamento") || fechamento.has("movimentacaoRetirada"));
        assertEquals(1, servidor.getEstado().registros("imagens").size());
        assertTrue(AtendimentoRepository.buscar(1018L).getFechado());
    }

    /** The observation typed and carried on is the one shown when the order is opened again. */
    @Test
    public void observacaoDigitadaVoltaAoReabrir() throws Exception {
        ActivityController<FechSupOutrosActivity> controle = abrirComEstoque("SUPORTE OUTROS", FechSupOutrosActivity.class);
        // Index 2 is picked here; the observation card and its camelCase ids still apply.
        escolherTipoFechamento(controle.get(), 2);
        observacaoDigitadaVoltaAoReabrir(controle, R.id.obsFechamentoInsCon, R.id.avancarObservacaoFechamento);
    }
}

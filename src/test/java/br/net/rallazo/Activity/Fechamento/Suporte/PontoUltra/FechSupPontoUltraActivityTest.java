/*
 * Drives the FechSupPontoUltraActivity support closing through the JornadaSuporte helpers, opening
 * it with the technician's stock already loaded. Each test then checks the closing recorded in the
 * servidor state, the stock that state holds, and the local AtendimentoRepository. The solved
 * closing runs in one call to fecharSolucionado. The rescheduling goes straight from the
 * observation to the preview. The last test hands its controller to the shared check that the
 * observation comes back on reopening.
 */
package br.net.rallazo.Activity.Fechamento.Suporte.PontoUltra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import br.net.rallazo.Activity.Fechamento.Suporte.JornadaSuporte;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.viareal.R;

public class FechSupPontoUltraActivityTest extends JornadaSuporte {

    @Test
    public void suporteSolucionadoMoveOEstoqueEFechaOAtendimento() throws Exception {
        // The screen opens on the order of type "SUPORTE PONTO ULTRA", which the first assertion
        // shows is order 1017.
        FechSupPontoUltraActivity tela = abrirComEstoque("SUPORTE PONTO ULTRA", FechSupPontoUltraActivity.class).get();

        // fecharSolucionado walks the whole solved journey on this screen and returns the closing
        // as a JsonObject, read field by field below.
        JsonObject fechamento = fecharSolucionado(tela);

        assertEquals(1017L, fechamento.get("codAtendimento").getAsLong());
        assertEquals(301L, fechamento.get("idFechamento").getAsLong());
        assertEquals(9007L, fechamento.getAsJsonArray("movimentacaoEquipamento").get(0).getAsJsonObject().get("codProduto").getAsLong());
        assertEquals("SN-VENDIDO-1", fechamento.get("serialVenda").getAsString());
        assertEquals("N", fechamento.get("geraCobranca").getAsString());
        // Equipment 9007 left the technician for contract 5017, and 9517 went the other way, back
        // to technician 1. The rescheduling test shows 9517 still on contract 5017 when nothing
        // moves.
        assertEquals(5017L, equipamentoNoServidor(9007).get("codContrato").getAsLong());
        assertEquals(1L, equipamentoNoServidor(9517).get("codTecnico").getAsLong());
        assertEquals(197.0, materialNoServidor(301), 0);
        assertEquals(1, servidor.getEstado().registros("imagens").size());
        assertTrue(AtendimentoRepository.buscar(1017L).getFechado());
    }

    /** Customer absent, rescheduled: straight to the observation, the reason sent, nothing moved. */
    @Test
    public void reagendamentoEnviaOMotivoSemMovimentarEstoque() throws Exception {
        FechSupPontoUltraActivity tela = abrirComEstoque("SUPORTE PONTO ULTRA", FechSupPontoUltraActivity.class).get();
        // Type index 1 is the rescheduling. The assertion below shows the observation card comes
        // first, with no mapping, images or stock steps.
        escolherTipoFechamento(tela, 1);

        assertTrue(visivel(tela, "observacaoFechamento"));
        clicar(tela, "avancarObservacaoFechamento");
        confirmarPreview(tela);
        // The signed-order view appears only after the send finishes, so the closing can be read
        // from registros("fechamentos") only after this wait.
        aguardar(() -> visivel(tela, "visualizarOSAssinada"));

        JsonObject fechamento = servidor.getEstado().registros("fechamentos").get(0).getAsJsonObject();
        assertEquals(381L, fechamento.get("idFechamento").getAsLong());
        // The justification is the reason text with an empty observation in front, hence the
        // leading space. The obsFechamento below has the order's observation "Cliente prefere
        // contato por telefone." in that same place.
        assertEquals(" Reagendado: Reagendado pelo cliente", fechamento.get("justificativaReagendamento").getAsString());
        assertEquals("Cliente prefere contato por telefone. Reagendado: Reagendado pelo cliente",
                fechamento.get("obsFechamento").getAsString());
        assertFalse(fechamento.has("movimentacaoEquipamento") || fechamento.has("movimentacaoRetirada"));
        // 9517 still belongs to contract 5017, so nothing was taken back from the customer.
        assertEquals(5017L, equipamentoNoServidor(9517).get("codContrato").getAsLong());
        assertTrue(AtendimentoRepository.buscar(1017L).getFechado());
    }

    /** The observation typed and carried on is the one shown when the order is opened again. */
    @Test
    public void observacaoDigitadaVoltaAoReabrir() throws Exception {
        ActivityController<FechSupPontoUltraActivity> controle = abrirComEstoque("SUPORTE PONTO ULTRA", FechSupPontoUltraActivity.class);
        escolherTipoFechamento(controle.get(), 1);
        // The screen is already on the observation card, so the shared helper can type into
        // obsFechamentoInsCon, advance and reopen.
        observacaoDigitadaVoltaAoReabrir(controle, R.id.obsFechamentoInsCon, R.id.avancarObservacaoFechamento);
    }
}

/*
 * Drives the telephone address-transfer closing screen card by card under Robolectric, against the
 * test server that JornadaFechamento provides, and checks what reaches the server and the local
 * repository. Each test starts with abrirOrdem, which opens the order and keeps the controller and
 * the activity in two shared fields. The helpers then click through the cards in the order the
 * screen shows them. confirmarESair recreates the activity and replaces both fields, so later
 * steps must read tela again rather than keep an older reference.
 */
package br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Telefone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import br.net.rallazo.Activity.Fechamento.JornadaFechamento;
import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.viareal.R;

/** The telephone address transfer from the start to the closing the stand-in receives, and its other branches. */
public class FechTransfEndTelefoneActivityTest extends JornadaFechamento {
    /**
     * The order code the opened screen must carry. abrirOrdem asserts it, and the repository
     * lookups use it to check whether the order ended closed.
     */
    private static final long ORDEM = 1021L;
    /**
     * Kept so that confirmarESair can pass it to reabrir and swap in the recreated activity.
     */
    private ActivityController<FechTransfEndTelefoneActivity> controle;
    private FechTransfEndTelefoneActivity tela;

    /**
     * The full path: photos, equipment 9006 installed, material "5" used, and the customer's
     * equipment 9521 taken back. The technician then signs, leaves, reopens the screen and sends.
     * Each yes answer must be followed by its selection card before the next question is asked.
     */
    @Test
    public void transferenciaDoInicioAoFechamentoMoveOsEquipamentos() throws Exception {
        abrirOrdem();
        enviarFotos();

        // The ATA installed, some cable, the customer's old ATA taken back.
        responder(tela.simMov, tela.avancarTemMovimentacao);
        // Waits for pending responses before touching the next card, which the answer has just
        // made visible.
        esperarRespostas();
        escolherEquipamento(tela.equipamentosAutoComplete, 9006L);
        clicar(tela.avancarEquipamento);
        responder(tela.simMovMaterial, tela.avancarTemMovimentacaoMaterial);
        esperarRespostas();
        escolherMaterial(tela.findViewById(R.id.selecionarMaterial), "5");
        clicar(tela.avancarMaterial);
        responder(tela.simMovEquiCliente, tela.avancarTemMovimentacaoEquiCliente);
        esperarRespostas();
        moverEquipamentoDoCliente(9521L);

        // Leaving after the signature and coming back lands on the signature card, signed.
        confirmarESair();
        assertEquals(View.VISIBLE, tela.assinaturaFechamentoCard.getVisibility());
        enviar();

        // Reads the closing the server recorded last. 384 is the value ResultadoAtendimentoTest
        // shows as TRANSFERENCIA_CONCLUIDA.toString().
        JsonObject fechamento = ultimoFechamento();
        assertEquals(384L, fechamento.get("idFechamento").getAsLong());
        assertEquals("SN-ATA-1021", fechamento.get("serialVenda").getAsString());
        // The installed ATA moves onto contract 5021, and the equipment taken from the customer
        // returns to technician 1.
        assertEquals(5021L, equipamentoNoServidor(9006).get("codContrato").getAsLong());
        assertEquals(1L, equipamentoNoServidor(9521).get("codTecnico").getAsLong());
        assertEquals(195.0, materialNoServidor(301), 0.0);
        assertTrue(AtendimentoRepository.buscar(ORDEM).getFechado());
        // The installed equipment leaves the technician's stock in the app, and the returned one
        // enters it.
        assertFalse(doTecnicoNoApp(9006L));
        assertTrue(doTecnicoNoApp(9521L));
    }

    /** A SAP technician reads the customer's equipment by customer and contract and sends it whole. */
    @Test
    public void tecnicoSapLeOEquipamentoDoClientePeloClienteEContrato() throws Exception {
        // Marks the first technician in the server data as SAP-integrated before the screen opens,
        // so the screen loads that flag with the rest of its data.
        servidor.getEstado().dados().getAsJsonArray("tecnicos").get(0).getAsJsonObject().addProperty("integraSap", true);
        abrirOrdem();
        enviarFotos();
        // Saying no to equipment and to material leaves the customer's equipment as the only
        // movement in this closing.
        responder(tela.naoMov, tela.avancarTemMovimentacao);
        esperarRespostas();
        responder(tela.naoMovMaterial, tela.avancarTemMovimentacaoMaterial);
        esperarRespostas();
        responder(tela.simMovEquiCliente, tela.avancarTemMovimentacaoEquiCliente);
        esperarRespostas();
        moverEquipamentoDoCliente(9521L);
        confirmarESair();
        enviar();

        JsonObject fechamento = ultimoFechamento();
        assertEquals(9521L, fechamento.getAsJsonArray("devolucaoEquipamento").get(0).getAsJsonObject()
                .get("codProduto").getAsLong());
        // For a SAP technician, the equipment taken back travels under devolucaoEquipamento, and
        // neither retirada nor baixa is sent.
        assertFalse(fechamento.has("movimentacaoRetirada") || fechamento.has("baixaEquipamento"));
        assertEquals(1L, equipamentoNoServidor(9521).get("codTecnico").getAsLong());
    }

    /** A reschedule goes straight to the observation and preview; a refused send keeps the order open until sent again. */
    @Test
    public void reagendamentoEnvioRecusadoMantemAOrdemAberta() throws Exception {
        abrirOrdem();
        // Closing type at position 1 is expected to skip photos and equipment and open the
        // observation card directly.
        escolherTipoFechamento(tela, 1);
        esperarRespostas();
        assertEquals(View.VISIBLE, tela.observacaoFechamentoCard.getVisibility());
        clicar(tela.avancarObservacaoFechamento);
        assertEquals(View.VISIBLE, tela.previewFechamentoCard.getVisibility());

        // After a refused send, nothing is recorded and the order stays open. The preview card
        // stays visible, so the same button can be pressed again.
        recusarEntrada();
        clicar(tela.avancarPreviewFechamento);
        confirmar();
        esperarRespostas();
        assertTrue(servidor.getEstado().registros("fechamentos").isEmpty());
        assertFalse(AtendimentoRepository.buscar(ORDEM).getFechado());
        assertEquals(View.VISIBLE, tela.previewFechamentoCard.getVisibility());

        // The second attempt is recorded with code 381, the reschedule justification and no
        // equipment movement.
        aceitarEntrada();
        clicar(tela.avancarPreviewFechamento);
        confirmar();
        esperarRespostas();
        JsonObject fechamento = ultimoFechamento();
        assertEquals(381L, fechamento.get("idFechamento").getAsLong());
        assertTrue(fechamento.get("justificativaReagendamento").getAsString().contains("Reagendado pelo cliente"));
        assertFalse(fechamento.has("movimentacaoEquipamento") || fechamento.has("movimentacaoRetirada"));
        assertTrue(AtendimentoRepository.buscar(ORDEM).getFechado());
        assertEquals(View.VISIBLE, tela.visualizarOSAssinadaCard.getVisibility());
    }

    /**
     * Opens the screen by its service-type description, waits for the initial loads, then checks
     * that the right order and the first card are shown.
     */
    private void abrirOrdem() throws Exception {
        controle = abrir("TRANSFERENCIA DE ENDERECO TELEFONIA", FechTransfEndTelefoneActivity.class);
        tela = controle.get();
        esperarRespostas();
        assertEquals(ORDEM, tela.getAtendimento().getCodAtendimento().longValue());
        assertEquals(View.VISIBLE, tela.dadosMapeamentoCard.getVisibility());
    }

    /** The first card, then the photos of the required types, sent. */
    private void enviarFotos() throws Exception {
        clicar(tela.avancarDadosMapeamento);
        assertEquals(View.VISIBLE, tela.imagensFechamentoCard.getVisibility());
        anexarDaGaleria(tela, tela.findViewById(R.id.addImageDocumento), "PADRAO");
        anexarDaGaleria(tela, tela.findViewById(R.id.addImageDocumento), "CAIXA");
        clicar(tela.avancarImagem);
        esperarRespostas();
    }

    /**
     * The customer-equipment spinner must already have the expected item selected. If its default
     * changes, the test fails here rather than moving the wrong equipment.
     */
    private void moverEquipamentoDoCliente(long codProduto) {
        assertEquals(codProduto, ((Equipamento) tela.equipamentoCliente.getSelectedItem()).getCodProduto().longValue());
        clicar(tela, R.id.adicionaEquipamentoCliente);
        clicar(tela.avancarEquipamentoCliente);
    }

    /** The serial the sale asks for, the observation, the preview confirmed and signed; then the screen is left and opened again. */
    private void confirmarESair() throws Exception {
        // This serial is the one later asserted as serialVenda in the recorded closing.
        tela.serialMacFechamentoInsCon.setText("SN-ATA-1021");
        clicar(tela.avancarSerialMacFechamento);
        clicar(tela.avancarObservacaoFechamento);
        assertEquals(View.VISIBLE, tela.previewFechamentoCard.getVisibility());
        clicar(tela.avancarPreviewFechamento);
        confirmar();
        assinar();
        // Recreates the activity, so tela is replaced and its cards are waited on again. The first
        // test expects the restored screen on the signed signature card.
        controle = reabrir(controle);
        tela = controle.get();
        esperarRespostas();
    }

    /** The signature sent, then the closing from the final preview. */
    private void enviar() throws Exception {
        // finalizarAtendimento sends the signature. The preview's button then sends the closing
        // itself, and the signed order card becomes visible.
        clicar(tela.finalizarAtendimento);
        esperarRespostas();
        clicar(tela.avancarPreviewFechamento);
        esperarRespostas();
        assertEquals(View.VISIBLE, tela.visualizarOSAssinadaCard.getVisibility());
    }
}

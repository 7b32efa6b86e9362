/*
 * Drives the interconnection support closing screen under Robolectric through three closing paths
 * and the observation reopen check. A private abrir fixes the order type and waits for the loads,
 * so every test starts on a ready screen. The solved path moves equipment, material and the
 * customer's equipment, then signs. The rescheduled path has no stock or signature and survives
 * one refused send. The no-solution path charges the visit and needs a photo. After each send the
 * tests read the last recorded closing, the server's stock records and the local order repository.
 */
package br.net.rallazo.Activity.Fechamento.Suporte.Interligacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import br.net.rallazo.Activity.Fechamento.JornadaFechamento;
import br.net.rallazo.Adapter.autocomplete.EquipamentosAutoCompleteAdapter;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.estoque.EquipamentoRepository;
import br.net.rallazo.viareal.R;

/** Support closings of an interconnection order (1015), opened from the start. */
public class FechSupInterligActivityTest extends JornadaFechamento {

    /**
     * Stands beside the inherited two-argument abrir and waits until both the equipment adapter
     * and the order's services have loaded.
     */
    private FechSupInterligActivity abrir() throws Exception {
        FechSupInterligActivity tela = abrir("SUPORTE INTERLIGACAO", FechSupInterligActivity.class).get();
        aguardar(() -> tela.getEquipamentosAdapter() != null && tela.getAtendimento().getServicos() != null
                && !tela.getAtendimento().getServicos().isEmpty());
        return tela;
    }

    /**
     * A solved closing with every movement; the closing reaches the server only after the
     * signature is stored and the preview is advanced a second time.
     */
    @Test
    public void problemaSolucionadoMoveEquipamentoMaterialERetiradaEFecha() throws Exception {
        FechSupInterligActivity tela = abrir();
        // The closing code is already assigned when the screen opens, before any step is taken.
        assertEquals(Long.valueOf(301), tela.getFechamento().getCodFechamento());

        clicar(tela, R.id.avancarDadosMapeamento);
        assertTrue(visivel(tela, R.id.imagensFechamentoCard));
        // The image card will not advance with no photo attached.
        clicar(tela, R.id.avancarImagem);
        assertTrue(visivel(tela, R.id.imagensFechamentoCard));
        anexarDaGaleria(tela, tela.findViewById(R.id.addImageDocumento), "PADRAO");
        clicar(tela, R.id.avancarImagem);
        esperarCard(tela, R.id.temMovimentacaoEquipamentoCard);

        // Answering yes replaces the adapter, so the old reference lets the wait see the reload.
        EquipamentosAutoCompleteAdapter carregado = tela.getEquipamentosAdapter();
        responder(tela, R.id.simMov, R.id.avancarTemMovimentacao);
        aguardar(() -> tela.getEquipamentosAdapter() != carregado);
        // Advancing with no equipment chosen leaves the movement card showing.
        clicar(tela, R.id.avancarEquipamento);
        assertTrue(visivel(tela, R.id.movimentaEquipamentosCard));
        escolherEquipamento(tela.findViewById(R.id.equipamentosAutoComplete), 9008L);
        clicar(tela, R.id.avancarEquipamento);

        responder(tela, R.id.simMovMaterial, R.id.avancarTemMovimentacaoMaterial);
        // The yes answer starts a material load behind a progress alert, and the material dialog
        // opens only once that alert closes.
        aguardar(() -> !tela.getAlertaObtendoMaterial().isShowing());
        clicar(tela, R.id.movimentaMaterial);
        Dialog material = ShadowDialog.getLatestDialog();
        ((Spinner) material.findViewById(R.id.material)).setSelection(3);
        ((EditText) material.findViewById(R.id.quantidade)).setText("15");
        clicar(material.findViewById(R.id.adicionar));
        clicar(tela, R.id.avancarMaterial);

        responder(tela, R.id.simMovEquiCliente, R.id.avancarTemMovimentacaoEquiCliente);
        Spinner doCliente = tela.findViewById(R.id.equipamentoCliente);
        // The customer's equipment spinner fills asynchronously.
        aguardar(() -> doCliente.getAdapter() != null);
        clicar(tela, R.id.addEquipamentoCliente);
        clicar(tela, R.id.avancarEquipamentoCliente);

        // The closing type's services include a sale: the sold serial comes first.
        clicar(tela, R.id.avancarSerialMacFechamento);
        // Advancing with the serial still empty keeps the serial card showing.
        assertTrue(visivel(tela, R.id.serialMacFechamentoCard));
        escrever(tela, R.id.serialMacFechamentoInsCon, "SN-1015");
        clicar(tela, R.id.avancarSerialMacFechamento);
        clicar(tela, R.id.avancarObservacaoFechamento);
        clicar(tela, R.id.avancarPreviewFechamento);
        confirmar();
        assertTrue(visivel(tela, R.id.assinaturaFechamentoCard));
        assinar();
        // Finalizing stores the signature but sends nothing, so no closing is recorded until the
        // preview is advanced again.
        clicar(tela, R.id.finalizarAtendimento);
        aguardar(() -> tela.getEtapas().getAssinatura());
        assertNull(ultimoFechamento());
        clicar(tela, R.id.avancarPreviewFechamento);
        esperarCard(tela, R.id.visualizarOSAssinadaCard);

        JsonObject fechamento = ultimoFechamento();
        // The closing carries the typed serial with no charge; on the server 9008 moves to
        // contract 5015, 9515 goes back to technician 1, and material 304 reaches 105.
        assertEquals(301, fechamento.get("idFechamento").getAsLong());
        assertEquals("SN-1015", fechamento.get("serialVenda").getAsString());
        assertEquals("N", fechamento.get("geraCobranca").getAsString());
        assertEquals(5015, equipamentoNoServidor(9008).get("codContrato").getAsLong());
        assertEquals(1, equipamentoNoServidor(9515).get("codTecnico").getAsLong());
        assertEquals(105.0, materialNoServidor(304), 0.0);
        assertEquals(1, servidor.getEstado().registros("imagens").size());
        assertEquals(1, servidor.getEstado().registros("assinaturas").size());
        // The local repository marks order 1015 closed and now lists 9515 among technician 1's
        // equipment.
        assertTrue(AtendimentoRepository.buscar(1015L).getFechado());
        assertNotNull(EquipamentoRepository.buscarDoTecnico(1L, 9515L));
        // Closing the order from the signed card finishes the activity.
        clicar(tela, R.id.fecharAtendimento);
        assertTrue(tela.isFinishing());
    }

    /** Rescheduled: no stock, no signature; the reason goes with it. A refused send keeps it open. */
    @Test
    public void reagendamentoRecusadoFicaAbertoEDepoisFechaComOMotivo() throws Exception {
        FechSupInterligActivity tela = abrir();
        // The type at index 1 empties the services list, which skips stock, images and signature:
        // the observation leads straight to the preview.
        escolherTipoFechamento(tela, 1);
        aguardar(() -> tela.getAtendimento().getServicos().isEmpty());
        assertTrue(visivel(tela, R.id.observacaoFechamentoCard));
        clicar(tela, R.id.avancarObservacaoFechamento);
        assertTrue(visivel(tela, R.id.previewFechamentoCard));

        // The refusal is armed before the send; once the alert closes, nothing is recorded and the
        // order is still open locally.
        recusarEntrada();
        clicar(tela, R.id.avancarPreviewFechamento);
        confirmar();
        aguardar(() -> !tela.getAlertaFechamento().isShowing());
        assertNull(ultimoFechamento());
        assertFalse(AtendimentoRepository.buscar(1015L).getFechado());

        // With sends accepted again, the same preview button resends without redoing any step.
        aceitarEntrada();
        clicar(tela, R.id.avancarPreviewFechamento);
        confirmar();
        aguardar(() -> tela.getAtendimento().getFechado());
        JsonObject fechamento = ultimoFechamento();
        assertEquals(381, fechamento.get("idFechamento").getAsLong());
        // The justification keeps its leading space before the "Reagendado:" prefix, so the
        // comparison must match it exactly.
        assertEquals(" Reagendado: Reagendado pelo cliente", fechamento.get("justificativaReagendamento").getAsString());
        assertFalse(fechamento.get("movimentouEquipamento").getAsBoolean());
        assertEquals(0, servidor.getEstado().registros("assinaturas").size());
    }

    /** No solution: the visit is charged, the photo required, no stock moves. */
    @Test
    public void semSolucaoCobraAVisitaEPedeAFoto() throws Exception {
        FechSupInterligActivity tela = abrir();
        // The type at index 2 leaves exactly one service, the charged visit.
        escolherTipoFechamento(tela, 2);
        aguardar(() -> tela.getAtendimento().getServicos().size() == 1);
        // The order here is observation, then the charged service, then the photo, then the
        // preview.
        clicar(tela, R.id.avancarObservacaoFechamento);
        assertTrue(visivel(tela, R.id.servicoCobrancaCard));
        clicar(tela, R.id.avancarServico);
        assertTrue(visivel(tela, R.id.imagensFechamentoCard));
        anexarDaGaleria(tela, tela.findViewById(R.id.addImageDocumento), "PADRAO");
        clicar(tela, R.id.avancarImagem);
        esperarCard(tela, R.id.previewFechamentoCard);
        clicar(tela, R.id.avancarPreviewFechamento);
        confirmar();
        aguardar(() -> tela.getAtendimento().getFechado());

        JsonObject fechamento = ultimoFechamento();
        // This path records its own closing id, charges with "S" and sends an empty reschedule
        // justification, while 9515 stays on contract 5015.
        assertEquals(13150, fechamento.get("idFechamento").getAsLong());
        assertEquals("S", fechamento.get("geraCobranca").getAsString());
        assertEquals("", fechamento.get("justificativaReagendamento").getAsString());
        assertEquals(1, servidor.getEstado().registros("imagens").size());
        assertEquals(5015, equipamentoNoServidor(9515).get("codContrato").getAsLong());
    }

    /** The observation typed and carried on is the one shown when the order is opened again. */
    @Test
    public void observacaoDigitadaVoltaAoReabrir() throws Exception {
        ActivityController<FechSupInterligActivity> controle = abrir("SUPORTE INTERLIGACAO", FechSupInterligActivity.class);
        // Only the services must load before a closing type can be picked.
        aguardar(() -> controle.get().getAtendimento().getServicos() != null && !controle.get().getAtendimento().getServicos().isEmpty());
        escolherTipoFechamento(controle.get(), 1);
        esperarCard(controle.get(), R.id.observacaoFechamentoCard);
        observacaoDigitadaVoltaAoReabrir(controle, R.id.obsFechamentoInsCon, R.id.avancarObservacaoFechamento);
    }
}

/*
 * Drives the "MIGRACAO RADIO" closing screen for order 1009 through the inherited journey helpers,
 * reaching its cards, buttons and spinners directly as fields from the same package. One test
 * completes the migration with activation, an equipment swap and the signature. The other takes
 * the reschedule type, forces one refused send by flagging the order closed on the test server,
 * then resends from the preview without reopening. Each step waits for the screen's data (gateway,
 * signal, adapters) before pressing on.
 */
package br.net.rallazo.Activity.Fechamento.Migracao.Radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonObject;

import org.junit.Test;

import br.net.rallazo.Activity.Fechamento.JornadaFechamento;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.estoque.EquipamentoRepository;
import br.net.rallazo.viareal.R;

public class FechMigraRadioActivityTest extends JornadaFechamento {

    /**
     * Order 1009 from the start: the radio mapped and its signal confirmed activate the plan; photo,
     * the technician's radio 9004 installed, the customer's old radio 9609 taken back, signature, and
     * the closing reaches the stand-in, which swaps both; the app's stock follows.
     */
    @Test
    public void migracaoConcluidaAtivaOPlanoEFechaTrocandoOsEquipamentos() throws Exception {
        FechMigraRadioActivity tela = abrir();
        // Mapping needs a gateway selected by the screen first; the mapping card is already on
        // show.
        aguardar(() -> tela.getGatewaySelecionado() != null);
        assertEquals(View.VISIBLE, tela.dadosMapeamentoCard.getVisibility());

        // The first interface offered is picked before advancing the mapping.
        clicar(tela, R.id.selecionaInterface);
        escolher(0);
        clicar(tela.avancarDadosMapeamento);
        // The wait holds until the activation data carries the collected signal "-62", and only
        // then is the dialog confirmed.
        aguardar(() -> "-62".equals(tela.getAtivarPlano().getDadosAtivacao().getSinalColetado()));
        confirmar();
        aguardar(() -> tela.imagensFechamentoCard.getVisibility() == View.VISIBLE);
        // After confirming, the contract status is the literal "HABILITADO" and the images card
        // follows.
        assertEquals("HABILITADO", AtendimentoRepository.buscar(1009L).getStatusContrato());

        anexarDaGaleria(tela, tela.findViewById(R.id.addImageDocumento), "PADRAO");
        clicar(tela.avancarImagem);
        aguardar(() -> tela.temMovimentacaoEquipamentoCard.getVisibility() == View.VISIBLE);
        // Answers are given by checking the radio buttons directly and then pressing each card's
        // advance button.
        tela.simMov.setChecked(true);
        clicar(tela.avancarTemMovimentacao);
        aguardar(() -> tela.getAdapterEquipamentoAutoComplete().getCount() > 0);
        escolherEquipamento(tela.equipamentosAutoComplete, 9004L);
        clicar(tela.avancarEquipamento);
        // No material is moved, so the material card is answered no.
        tela.naoMovMaterial.setChecked(true);
        clicar(tela.avancarTemMovimentacaoMaterial);
        tela.simMovEquiCliente.setChecked(true);
        clicar(tela.avancarTemMovimentacaoEquiCliente);
        aguardar(() -> tela.equipamentoCliente.getCount() > 0);
        clicar(tela, R.id.addEquipamentoCliente);
        clicar(tela.avancarEquipamentoCliente);
        tela.obsFechamentoInsCon.setText("Rádio trocado");
        clicar(tela.avancarObservacaoFechamento);
        assertEquals(View.VISIBLE, tela.previewFechamentoCard.getVisibility());

        // The first preview press asks for confirmation and leads to signing. After the signature
        // step is flagged, the second press sends the closing.
        clicar(tela.avancarPreviewFechamento);
        confirmar();
        aguardar(() -> tela.assinaturaFechamentoCard.getVisibility() == View.VISIBLE);
        assinar();
        clicar(tela.finalizarAtendimento);
        aguardar(() -> tela.getEtapas().getAssinatura());
        clicar(tela.avancarPreviewFechamento);
        aguardar(() -> tela.visualizarOSAssinadaCard.getVisibility() == View.VISIBLE);

        // The closing is 13157 for 1009. Item 9004 moves to contract 5009 and the old 9609 to
        // technician 1, and at least one activation is recorded.
        JsonObject fechamento = servidor.getEstado().registros("fechamentos").get(0).getAsJsonObject();
        assertEquals(1009L, fechamento.get("codAtendimento").getAsLong());
        assertEquals(13157L, fechamento.get("idFechamento").getAsLong());
        assertEquals(5009L, equipamentoNoServidor(9004L).get("codContrato").getAsLong());
        assertEquals(1L, equipamentoNoServidor(9609L).get("codTecnico").getAsLong());
        assertTrue(AtendimentoRepository.buscar(1009L).getFechado());
        // Local stock mirrors the swap: 9004 leaves technician 1 and 9609 joins them.
        assertNull(EquipamentoRepository.buscarDoTecnico(1L, 9004L));
        assertNotNull(EquipamentoRepository.buscarDoTecnico(1L, 9609L));
        assertFalse(servidor.getEstado().registros("ativacoes").isEmpty());
    }

    /**
     * A rescheduling closing moves nothing: no mapping, photos or signature, observation straight to
     * the preview. A send the stand-in refuses leaves the order open on the preview; sent again, it
     * closes with the reschedule justification and the contract as it was.
     */
    @Test
    public void reagendamentoVaiDaObservacaoAoEnvioEUmaRecusaDeixaReenviar() throws Exception {
        FechMigraRadioActivity tela = abrir();
        // Position 1 is the reschedule, which has no services, so the emptied list shows the
        // switch took effect.
        tela.tipoFechamento.setSelection(1);
        aguardar(() -> tela.getAtendimento().getServicos().isEmpty());
        assertEquals(View.VISIBLE, tela.observacaoFechamentoCard.getVisibility());
        // The reschedule skips mapping, so only the observation card is shown.
        assertEquals(View.GONE, tela.dadosMapeamentoCard.getVisibility());
        tela.obsFechamentoInsCon.setText("Cliente pediu outra data");
        clicar(tela.avancarObservacaoFechamento);
        assertEquals(View.VISIBLE, tela.previewFechamentoCard.getVisibility());

        // With the server's order flagged closed, the next send is refused.
        JsonObject atendimento = noServidor("atendimentos", "codAtendimento", 1009L);
        atendimento.addProperty("fechado", true);
        clicar(tela.avancarPreviewFechamento);
        confirmar();
        aguardar(() -> !tela.getAlertaFechamento().isShowing());
        // After the refusal the screen stays on the preview and the order stays open locally.
        assertEquals(View.VISIBLE, tela.previewFechamentoCard.getVisibility());
        assertFalse(AtendimentoRepository.buscar(1009L).getFechado());

        atendimento.addProperty("fechado", false);
        // The same preview button resends without reopening.
        clicar(tela.avancarPreviewFechamento);
        confirmar();
        aguardar(() -> tela.visualizarOSAssinadaCard.getVisibility() == View.VISIBLE);
        JsonObject fechamento = servidor.getEstado().registros("fechamentos").get(0).getAsJsonObject();
        // Closing 381 carries the reschedule justification, no activation is recorded, and the
        // contract keeps "AGUARDANDO_INSTALACAO".
        assertEquals(381L, fechamento.get("idFechamento").getAsLong());
        assertTrue(fechamento.get("justificativaReagendamento").getAsString().contains("Reagendado pelo cliente"));
        assertTrue(servidor.getEstado().registros("ativacoes").isEmpty());
        assertEquals("AGUARDANDO_INSTALACAO", AtendimentoRepository.buscar(1009L).getStatusContrato());
    }

    /** Order 1009 opened from the start, once its first closing type's services came. */
    private static FechMigraRadioActivity abrir() throws Exception {
        // This calls the inherited two-argument abrir, not this no-argument one, then waits for
        // the first closing type's services.
        FechMigraRadioActivity tela = abrir("MIGRACAO RADIO", FechMigraRadioActivity.class).get();
        aguardar(() -> !tela.getAtendimento().getServicos().isEmpty());
        return tela;
    }
}

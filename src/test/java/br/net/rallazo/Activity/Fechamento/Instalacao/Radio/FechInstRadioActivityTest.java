/*
 * Drives FechInstRadioActivity through the JornadaFechamento helpers for order 1002, checking the
 * screen's cards together with what servidor and the local repositories hold. The concluded
 * installation picks an interface of the gateway the screen loads and confirms the collected
 * signal before activating. It then uploads two photos, moves equipment 9004 and material 301,
 * signs and sends on a second pass through the preview. The reschedule skips all of that and sends
 * its reason with the observation.
 */
package br.net.rallazo.Activity.Fechamento.Instalacao.Radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import br.net.rallazo.Activity.Fechamento.JornadaFechamento;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.viareal.R;

public class FechInstRadioActivityTest extends JornadaFechamento {

    /**
     * Order 1002 concluded: the interface of the stand-in's repeater and gateway, its signal
     * confirmed and the plan activated, the two required photos, an equipment and a material
     * moved, the observation, the signature, and the closing the server records.
     */
    @Test
    public void instalacaoConcluidaAtivaOPlanoEFechaMovendoOEstoque() throws Exception {
        FechInstRadioActivity tela = abrir("INSTALACAO RADIO", FechInstRadioActivity.class).get();
        aguardar(tela.instalacaoConluidaCard::isShown);
        // The interface list depends on the gateway, which arrives from the server after the card
        // shows.
        aguardar(() -> tela.getGatewaySelecionado() != null);

        clicar(tela.selecionarInterface);
        // The first interface is picked, and its id 1111 is the IDInterface the activation sends.
        escolher(0);
        clicar(tela.avancarAtivarPlano);
        // Advancing collects the signal, -62, asynchronously; confirmar then accepts it and the
        // activation goes out.
        aguardar(() -> "-62".equals(tela.getAtivarPlano().getDadosAtivacao().getSinalColetado()));
        confirmar();
        aguardar(tela.imagensFechamentoCard::isShown);
        assertEquals("HABILITADO", AtendimentoRepository.buscar(1002L).getStatusContrato());
        JsonObject ativacao = servidor.getEstado().registros("ativacoes").get(0).getAsJsonObject().getAsJsonObject("dadosAtivacao");
        assertEquals("1111", ativacao.get("IDInterface").getAsString());
        assertEquals("-62", ativacao.get("sinalColetado").getAsString());

        fotografar(tela, tela.addImageDocumento, "PADRAO");
        fotografar(tela, tela.addImageDocumento, "CAIXA");
        clicar(tela.avancarImagem);
        aguardar(tela.temMovimentacaoEquipamentoCard::isShown);
        assertEquals(2, servidor.getEstado().registros("imagens").size());

        responder(tela, R.id.simMov, R.id.avancarTemMovimentacao);
        // Null until the equipment list arrives.
        aguardar(() -> tela.getAdapterEquipamentos() != null);
        escolherEquipamento(tela.equipamentosAutoComplete, 9004);
        clicar(tela.avancarEquipamento);
        responder(tela, R.id.simMovMaterial, R.id.avancarTemMovimentacaoMaterial);
        aguardar(tela.movimentaMateriaisCard::isShown);
        // The material choice waits for the refresh dialog to close.
        aguardar(() -> !tela.getDialogAtualizandoMaterial().isShowing());
        escolherMaterial(tela.findViewById(R.id.movimentaMaterial), "3");
        clicar(tela.avancarMaterial);

        tela.obsFechamentoInsCon.setText("Antena instalada e alinhada");
        clicar(tela.avancarObservacaoFechamento);
        assertTrue(tela.previewFechamentoCard.isShown());
        clicar(tela.avancarPreviewFechamento);
        confirmar();
        assertTrue(tela.assinaturaFechamentoCard.isShown());
        assinar();
        clicar(tela.finalizarAtendimento);
        aguardar(() -> tela.getEtapas().getAssinatura() && tela.previewFechamentoCard.isShown());
        clicar(tela.avancarPreviewFechamento);
        aguardar(tela.visualizarOSAssinadaCard::isShown);

        JsonObject fechamento = unicoFechamento();
        assertEquals(1002L, fechamento.get("codAtendimento").getAsLong());
        assertEquals(143L, fechamento.get("idFechamento").getAsLong());
        assertEquals(5002L, equipamentoNoServidor(9004).get("codContrato").getAsLong());
        // Three units of material 301 leave 197.
        assertEquals(197.0, materialNoServidor(301), 0);
        assertTrue(AtendimentoRepository.buscar(1002L).getFechado());
        // No dialog is left open once the signed order is shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Rescheduled by the customer: no activation, photos, stock or signature; the closing carries the reason. */
    @Test
    public void reagendamentoPulaAtivacaoImagensEEstoque() throws Exception {
        FechInstRadioActivity tela = abrir("INSTALACAO RADIO", FechInstRadioActivity.class).get();
        // Services must load before the reschedule type empties them; that emptying, together with
        // the observation card, shows the choice took effect.
        aguardar(() -> !tela.getAtendimento().getServicos().isEmpty());
        escolherTipoFechamento(tela, 1);
        aguardar(() -> tela.observacaoFechamentoCard.isShown() && tela.getAtendimento().getServicos().isEmpty());

        tela.obsFechamentoInsCon.setText("Cliente pediu outra data");
        clicar(tela.avancarObservacaoFechamento);
        assertTrue(tela.previewFechamentoCard.isShown());
        clicar(tela.avancarPreviewFechamento);
        confirmar();
        aguardar(tela.visualizarOSAssinadaCard::isShown);

        JsonObject fechamento = unicoFechamento();
        assertEquals(381L, fechamento.get("idFechamento").getAsLong());
        // The exact text starts with a space before "Reagendado:", followed by the reason.
        assertEquals(" Reagendado: Reagendado pelo cliente", fechamento.get("justificativaReagendamento").getAsString());
        assertFalse(fechamento.has("movimentacaoEquipamento") || fechamento.has("movimentacaoMaterial"));
        assertEquals(0, servidor.getEstado().registros("ativacoes").size());
        // Nothing was moved, so equipment 9004 stays with technician 1.
        assertEquals(1L, equipamentoNoServidor(9004).get("codTecnico").getAsLong());
        assertTrue(AtendimentoRepository.buscar(1002L).getFechado());
    }
}

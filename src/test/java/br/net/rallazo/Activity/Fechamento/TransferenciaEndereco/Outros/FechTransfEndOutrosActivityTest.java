/*
 * Drives FechTransfEndOutrosActivity for order 1022, an address transfer of another technology,
 * and order 1024, an UPGRADE/DOWNGRADE. The local static abrir wraps the inherited one, waiting
 * for the technician's stock adapter before a test starts. The concluded journeys move no stock of
 * the technician's and take back only the customer's equipment, ending with signature and send.
 * The 1024 test destroys the screen after confirming and checks that reopening resumes at the
 * signature. The rescheduling test refuses the first sign-in to show the order stays open and can
 * be sent again.
 */
package br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Outros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import br.net.rallazo.Activity.Fechamento.JornadaFechamento;
import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.fechamento.EtapasRepository;
import br.net.rallazo.viareal.R;

/** Order 1022, an address transfer of another technology, and 1024, an UPGRADE/DOWNGRADE. */
public class FechTransfEndOutrosActivityTest extends JornadaFechamento {

    /**
     * Concluded with the photos the type asks for, no stock of the technician's, the customer's
     * router taken back from the contract, and the customer's signature.
     */
    @Test
    public void transferenciaConcluidaTrazDeVoltaOEquipamentoDoCliente() throws Exception {
        // The local abrir waits for the stock adapter, so the mapping can be advanced at once.
        FechTransfEndOutrosActivity tela = abrir(1022).get();
        // This mapping card needs no input to advance.
        assertTrue(visivel(tela, R.id.dadosMapeamentoCard));
        clicar(tela, R.id.avancarDadosMapeamento);
        anexarDaGaleria(tela, tela.findViewById(R.id.addImageDocumento), "PADRAO");
        anexarDaGaleria(tela, tela.findViewById(R.id.addImageDocumento), "CAIXA");
        clicar(tela, R.id.avancarImagem);
        esperarCard(tela, R.id.temMovimentacaoEquipamentoCard);

        // No equipment and no material; only the customer's equipment is moved, back to the
        // technician.
        responder(tela, R.id.naoMov, R.id.avancarTemMovimentacao);
        responder(tela, R.id.naoMovMaterial, R.id.avancarTemMovimentacaoMaterial);
        responder(tela, R.id.simMovEquiCliente, R.id.avancarTemMovimentacaoEquiCliente);
        // The customer's spinner gets its adapter only after loading; adding before that would
        // find nothing selected.
        aguardar(() -> ((Spinner) tela.findViewById(R.id.equipamentoCliente)).getAdapter() != null);
        clicar(tela, R.id.adicionaEquipamentoCliente);
        clicar(tela, R.id.avancarEquipamentoCliente);

        escrever(tela, R.id.serialMacFechamentoInsCon, "SN-1022");
        clicar(tela, R.id.avancarSerialMacFechamento);
        clicar(tela, R.id.avancarObservacaoFechamento);
        clicar(tela, R.id.avancarPreviewFechamento);
        confirmar();
        assertTrue(visivel(tela, R.id.assinaturaFechamentoCard));
        assinar();
        clicar(tela, R.id.finalizarAtendimento);
        // Finishing saves the signature and brings the preview back. Both must hold before the
        // advance that sends.
        aguardar(() -> EtapasRepository.buscar(1022L).getAssinatura() && visivel(tela, R.id.previewFechamentoCard));
        clicar(tela, R.id.avancarPreviewFechamento);
        esperarCard(tela, R.id.visualizarOSAssinadaCard);

        JsonObject fechamento = fechamentoRecebido(1022);
        assertEquals(384, fechamento.get("idFechamento").getAsLong());
        assertEquals("SN-1022", fechamento.get("serialVenda").getAsString());
        // No equipment of the technician's moved, yet movimentacaoRetirada still carries the
        // customer's router, identified by its MAC.
        assertFalse(fechamento.get("movimentouEquipamento").getAsBoolean());
        assertEquals("48:57:02:2B:15:01", fechamento.getAsJsonArray("movimentacaoRetirada").get(0).getAsJsonObject().get("mac").getAsString());
        assertEquals(1, equipamentoNoServidor(9522).get("codTecnico").getAsLong());
        // Two images, PADRAO and CAIXA, were attached for this type.
        assertEquals(2, servidor.getEstado().registros("imagens").size());
        assertTrue(doTecnicoNoApp(9522L));
        assertTrue(AtendimentoRepository.buscar(1022L).getFechado());
    }

    /**
     * An UPGRADE/DOWNGRADE takes the customer's equipment back from the old contract. The
     * technician leaves once the closing is confirmed; opened again, the screen asks for the
     * signature and sends.
     */
    @Test
    public void upgradeDowngradeTrazOEquipamentoDoContratoAntigoEContinuaDeOndeParou() throws Exception {
        // The controller is kept so this screen can be torn down after the confirmation.
        ActivityController<FechTransfEndOutrosActivity> controle = abrir(1024);
        FechTransfEndOutrosActivity tela = controle.get();
        clicar(tela, R.id.avancarDadosMapeamento);
        anexarDaGaleria(tela, tela.findViewById(R.id.addImageDocumento), "PADRAO");
        clicar(tela, R.id.avancarImagem);
        esperarCard(tela, R.id.temMovimentacaoEquipamentoCard);
        responder(tela, R.id.naoMov, R.id.avancarTemMovimentacao);
        responder(tela, R.id.naoMovMaterial, R.id.avancarTemMovimentacaoMaterial);
        responder(tela, R.id.simMovEquiCliente, R.id.avancarTemMovimentacaoEquiCliente);
        Spinner doCliente = tela.findViewById(R.id.equipamentoCliente);
        aguardar(() -> doCliente.getAdapter() != null);
        // The spinner starts on 9624, the equipment from the old contract.
        assertEquals(9624L, ((Equipamento) doCliente.getSelectedItem()).getCodProduto().longValue());
        clicar(tela, R.id.adicionaEquipamentoCliente);
        clicar(tela, R.id.avancarEquipamentoCliente);
        escrever(tela, R.id.serialMacFechamentoInsCon, "SN-1024");
        clicar(tela, R.id.avancarSerialMacFechamento);
        clicar(tela, R.id.avancarObservacaoFechamento);
        clicar(tela, R.id.avancarPreviewFechamento);
        confirmar();
        // The screen is destroyed after confirming without signing. The saved steps must let the
        // reopened order resume at the signature.
        controle.pause().stop().destroy();

        // A fresh screen for the same order has to open on the signature card, not at the start.
        FechTransfEndOutrosActivity reaberta = abrir(1024).get();
        esperarCard(reaberta, R.id.assinaturaFechamentoCard);
        assinar();
        clicar(reaberta, R.id.finalizarAtendimento);
        aguardar(() -> EtapasRepository.buscar(1024L).getAssinatura() && visivel(reaberta, R.id.previewFechamentoCard));
        clicar(reaberta, R.id.avancarPreviewFechamento);
        esperarCard(reaberta, R.id.visualizarOSAssinadaCard);

        JsonObject fechamento = fechamentoRecebido(1024);
        // Order 1024 sends closing id 301, where the concluded transfer 1022 sends 384.
        assertEquals(301, fechamento.get("idFechamento").getAsLong());
        assertEquals("48:57:02:2B:24:01", fechamento.getAsJsonArray("movimentacaoRetirada").get(0).getAsJsonObject().get("mac").getAsString());
        assertEquals(1, equipamentoNoServidor(9624).get("codTecnico").getAsLong());
        assertTrue(doTecnicoNoApp(9624L));
        assertTrue(AtendimentoRepository.buscar(1024L).getFechado());
    }

    /**
     * Rescheduled by the customer: straight from the observation to the preview, nothing moved. The
     * first send is refused (the sign-in fails): the order stays open and the preview sends again.
     */
    @Test
    public void reagendamentoRecusadoFicaAbertoEEnviaDeNovo() throws Exception {
        FechTransfEndOutrosActivity tela = abrir(1022).get();
        // Type index 1 is the rescheduling, which opens on the observation.
        escolherTipoFechamento(tela, 1);
        esperarCard(tela, R.id.observacaoFechamentoCard);
        clicar(tela, R.id.avancarObservacaoFechamento);
        assertTrue(visivel(tela, R.id.previewFechamentoCard));

        // The sign-in is made to fail, so the first send cannot go through.
        recusarEntrada();
        clicar(tela, R.id.avancarPreviewFechamento);
        confirmar();
        // The closing alert must close before checking that nothing was received and the order is
        // still open locally.
        aguardar(() -> !tela.getAlertaFechamento().isShowing());
        assertNull(fechamentoRecebido(1022));
        assertFalse(AtendimentoRepository.buscar(1022L).getFechado());
        // The preview stays visible, so the same advance can send again.
        assertTrue(visivel(tela, R.id.previewFechamentoCard));

        // Once sign-in works again, the same steps send the closing, with id 381.
        aceitarEntrada();
        clicar(tela, R.id.avancarPreviewFechamento);
        confirmar();
        esperarCard(tela, R.id.visualizarOSAssinadaCard);
        JsonObject fechamento = fechamentoRecebido(1022);
        assertEquals(381, fechamento.get("idFechamento").getAsLong());
        assertTrue(fechamento.get("justificativaReagendamento").getAsString().contains("Reagendado pelo cliente"));
        assertFalse(fechamento.has("movimentacaoEquipamento") || fechamento.has("movimentacaoRetirada"));
        // No images are sent on a rescheduling.
        assertEquals(0, servidor.getEstado().registros("imagens").size());
        assertTrue(AtendimentoRepository.buscar(1022L).getFechado());
    }

    /** The order opened from the start, once the screen has the technician's stock too. */
    private static ActivityController<FechTransfEndOutrosActivity> abrir(long codAtendimento) throws Exception {
        // Inherited abrir opens the order on this activity; the wait below holds until the stock
        // autocomplete has its adapter.
        ActivityController<FechTransfEndOutrosActivity> controle = abrir(codAtendimento, FechTransfEndOutrosActivity.class);
        AutoCompleteTextView estoque = controle.get().findViewById(R.id.equipamentosAutoComplete);
        aguardar(() -> estoque.getAdapter() != null);
        return controle;
    }
}

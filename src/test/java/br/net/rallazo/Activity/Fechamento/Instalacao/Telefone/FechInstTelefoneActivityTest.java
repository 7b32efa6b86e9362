/*
 * Drives the telephony installation closing screen through order 1003 as the technician would,
 * using the inherited journey helpers. Each step taps a card's advance button and then waits for
 * the next card, because server answers arrive asynchronously. Afterwards the tests check the
 * records held by the server started for each test and the app's own order store. One test
 * completes the whole job; the other sends a closing while the server refuses the sign-in, then
 * sends it again once the sign-in is accepted.
 */
package br.net.rallazo.Activity.Fechamento.Instalacao.Telefone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;

import br.net.rallazo.Activity.Fechamento.JornadaFechamento;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.viareal.R;

public class FechInstTelefoneActivityTest extends JornadaFechamento {

    /**
     * Order 1003 concluded: the ONU provisioned for telephony and the plan activated, the two
     * required photos, an equipment and a material moved, the observation, the signature, and the
     * closing the server records.
     */
    @Test
    public void instalacaoConcluidaProvisionaAtivaEFechaMovendoOEstoque() throws Exception {
        FechInstTelefoneActivity tela = abrir("INSTALACAO TELEFONIA", FechInstTelefoneActivity.class).get();
        // The activation button must be showing before provisioning starts, because clicar asserts
        // that the view it taps is shown.
        aguardar(tela.instalacaoConluidaCard::isShown);
        aguardar(tela.avancarAtivarPlano::isShown);

        provisionar(tela);
        // Provisioning answers asynchronously, so the server's provisioning record is read only
        // after the screen's stages mark the equipment provisioned.
        aguardar(() -> tela.getEtapas().getProvisionado());
        assertEquals("ONU", servidor.getEstado().registros("provisionamentos").get(0).getAsJsonObject().get("tipoEquipamento").getAsString());
        clicar(tela.avancarAtivarPlano);
        aguardar(tela.imagensFechamentoCard::isShown);
        // Activating the plan is what leaves the contract status HABILITADO in the app's stored
        // order.
        assertEquals("HABILITADO", AtendimentoRepository.buscar(1003L).getStatusContrato());

        fotografar(tela, tela.addImageDocumento, "PADRAO");
        fotografar(tela, tela.addImageDocumento, "CAIXA");
        clicar(tela.avancarImagem);
        aguardar(tela.temMovimentacaoEquipamentoCard::isShown);

        responder(tela, R.id.simMov, R.id.avancarTemMovimentacao);
        // The equipment suggestions load after the movement answer, so the adapter is awaited
        // before product 9006 is searched in it.
        aguardar(() -> tela.getAdapterEquipamentos() != null);
        escolherEquipamento(tela.equipamentosAutoComplete, 9006);
        clicar(tela.avancarEquipamento);
        responder(tela, R.id.simMovMaterial, R.id.avancarTemMovimentacaoMaterial);
        aguardar(tela.movimentaMateriaisCard::isShown);
        // The material dialog is opened only after the alert shown while materials update has
        // closed.
        aguardar(() -> !tela.getAlertaAtualizandoMaterial().isShowing());
        escolherMaterial(tela.findViewById(R.id.movimentaMaterial), "2");
        clicar(tela.avancarMaterial);

        tela.obsFechamentoInsCon.setText("Linha instalada e testada");
        clicar(tela.avancarObservacaoFechamento);
        assertTrue(tela.previewFechamentoCard.isShown());
        clicar(tela.avancarPreviewFechamento);
        confirmar();
        assertTrue(tela.assinaturaFechamentoCard.isShown());
        assinar();
        clicar(tela.finalizarAtendimento);
        // Signing brings the preview back with the signature stage set; the second advance on the
        // preview is what sends the closing.
        aguardar(() -> tela.getEtapas().getAssinatura() && tela.previewFechamentoCard.isShown());
        clicar(tela.avancarPreviewFechamento);
        aguardar(tela.visualizarOSAssinadaCard::isShown);

        JsonObject fechamento = unicoFechamento();
        assertEquals(1003L, fechamento.get("codAtendimento").getAsLong());
        assertEquals("cliente1003", fechamento.get("wifiUsuario").getAsString());
        assertEquals(5003L, equipamentoNoServidor(9006).get("codContrato").getAsLong());
        // 198.0 is technician 1's server stock of material 301 after the 2 units chosen above were
        // moved.
        assertEquals(198.0, materialNoServidor(301), 0);
        assertTrue(AtendimentoRepository.buscar(1003L).getFechado());
    }

    /** A closing the server refuses (the sign-in fails) leaves the order open; sent again, it closes. */
    @Test
    public void fechamentoRecusadoDeixaOAtendimentoAbertoEPodeSerReenviado() throws Exception {
        FechInstTelefoneActivity tela = abrir("INSTALACAO TELEFONIA", FechInstTelefoneActivity.class).get();
        aguardar(() -> !tela.getAtendimento().getServicos().isEmpty());
        // Position 1 is a closing type with no services, so the wait below expects the observation
        // card and an empty service list.
        tela.tipoFechamento.setSelection(1);
        aguardar(() -> tela.observacaoFechamentoCard.isShown() && tela.getAtendimento().getServicos().isEmpty());
        tela.obsFechamentoInsCon.setText("Cliente pediu outra data");
        clicar(tela.avancarObservacaoFechamento);
        // The server refuses the sign-in only from this point, so only the send below fails.
        recusarEntrada();

        clicar(tela.avancarPreviewFechamento);
        confirmar();
        // The refused send ends once the closing alert is dismissed; the next four asserts show
        // nothing was recorded and the preview stays up.
        aguardar(() -> !tela.getAlertaFechamento().isShowing());

        assertEquals(0, servidor.getEstado().registros("fechamentos").size());
        assertFalse(AtendimentoRepository.buscar(1003L).getFechado());
        assertFalse(tela.getEtapas().getOsAssinada());
        assertTrue(tela.previewFechamentoCard.isShown());

        // Restoring the configured password lets the same preview send again without redoing any
        // earlier card.
        aceitarEntrada();
        clicar(tela.avancarPreviewFechamento);
        confirmar();
        aguardar(tela.visualizarOSAssinadaCard::isShown);
        // unicoFechamento asserts that exactly one closing was recorded, so the refused attempt
        // added none.
        assertEquals(381L, unicoFechamento().get("idFechamento").getAsLong());
        assertTrue(AtendimentoRepository.buscar(1003L).getFechado());
    }
}

/*
 * Drives FechInstInterligActivity through the JornadaFechamento helpers for order 1004, opened by
 * its service type or by code, and checks the cards shown together with what servidor and the
 * local repositories hold. The concluded installation activates with a single click, uploads two
 * photos, moves equipment 9008 and material 301, takes the signature and sends on a second pass
 * through the preview. The customer-absent closing takes the observation first, then the charged
 * service and a facade photo, with no activation or stock. The last test removes a contract status
 * on the server and checks where the screen opens.
 */
package br.net.rallazo.Activity.Fechamento.Instalacao.Interligacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;

import br.net.rallazo.Activity.Fechamento.JornadaFechamento;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.viareal.R;

public class FechInstInterligActivityTest extends JornadaFechamento {

    /**
     * Order 1004 concluded: the plan activated, the two required photos, an equipment and a
     * material moved, the observation, the signature, and the closing the server records.
     */
    @Test
    public void instalacaoConcluidaAtivaEFechaMovendoOEstoque() throws Exception {
        FechInstInterligActivity tela = abrir("INSTALACAO INTERLIGACAO", FechInstInterligActivity.class).get();
        aguardar(tela.instalacaoConluidaCard::isShown);

        // Here activation has no box, signal or ONU step: one click enables the contract and moves
        // to the photos card.
        clicar(tela.avancarAtivarPlano);
        aguardar(tela.imagensFechamentoCard::isShown);
        assertEquals("HABILITADO", AtendimentoRepository.buscar(1004L).getStatusContrato());

        fotografar(tela, tela.addImageDocumento, "PADRAO");
        fotografar(tela, tela.addImageDocumento, "CAIXA");
        clicar(tela.avancarImagem);
        aguardar(tela.temMovimentacaoEquipamentoCard::isShown);

        responder(tela, R.id.simMov, R.id.avancarTemMovimentacao);
        // The equipment adapter stays null until the list arrives; 9008 is then picked from the
        // autocomplete.
        aguardar(() -> tela.getEquipamentosAdapter() != null);
        escolherEquipamento(tela.equipamentosAutoComplete, 9008);
        clicar(tela.avancarEquipamento);
        responder(tela, R.id.simMovMaterial, R.id.avancarTemMovimentacaoMaterial);
        aguardar(tela.movimentaMateriaisCard::isShown);
        aguardar(() -> !tela.getAlertaAtualizandoMaterial().isShowing());
        // This screen's material button is selecionarMaterial; 5 units leave material 301 at 195
        // on the server.
        escolherMaterial(tela.findViewById(R.id.selecionarMaterial), "5");
        clicar(tela.avancarMaterial);

        tela.obsFechamentoInsCon.setText("Enlace ativo");
        clicar(tela.avancarObservacaoFechamento);
        assertTrue(tela.previewFechamentoCard.isShown());
        clicar(tela.avancarPreviewFechamento);
        confirmar();
        // Confirming the preview opens the signature card at once; after finalizarAtendimento the
        // preview shows again, and its second click sends the closing.
        assertTrue(tela.assinaturaFechamentoCard.isShown());
        assinar();
        clicar(tela.finalizarAtendimento);
        aguardar(() -> tela.getEtapas().getAssinatura() && tela.previewFechamentoCard.isShown());
        clicar(tela.avancarPreviewFechamento);
        aguardar(tela.visualizarOSAssinadaCard::isShown);

        JsonObject fechamento = unicoFechamento();
        assertEquals(1004L, fechamento.get("codAtendimento").getAsLong());
        assertEquals(5004L, equipamentoNoServidor(9008).get("codContrato").getAsLong());
        assertEquals(195.0, materialNoServidor(301), 0);
        assertTrue(AtendimentoRepository.buscar(1004L).getFechado());
    }

    /**
     * Customer absent: no activation or stock, the visit charged with the service chosen and the
     * required facade photo sent before the closing.
     */
    @Test
    public void clienteAusenteCobraAVisitaComFotoSemMovimentarEstoque() throws Exception {
        FechInstInterligActivity tela = abrir("INSTALACAO INTERLIGACAO", FechInstInterligActivity.class).get();
        // The three services load first; closing type 2, customer absent, cuts them to one and
        // opens the observation card.
        aguardar(() -> tela.getAtendimento().getServicos().size() == 3);
        escolherTipoFechamento(tela, 2);
        aguardar(() -> tela.observacaoFechamentoCard.isShown() && tela.getAtendimento().getServicos().size() == 1);

        tela.obsFechamentoInsCon.setText("Ninguém em casa");
        // Unlike the installation, the observation here is followed by the billing card and then
        // the photos.
        clicar(tela.avancarObservacaoFechamento);
        assertTrue(tela.servicoCobrancaCard.isShown());
        clicar(tela, R.id.adicionarServico);
        // The first service in the dialog is the one whose id, 1009, the closing carries.
        escolher(0);
        confirmar();
        clicar(tela, R.id.avancarServico);
        assertTrue(tela.imagensFechamentoCard.isShown());
        // Only the facade photo is asked for, and it is the one image the server gets.
        fotografar(tela, tela.addImageDocumento, "FACHADA");
        clicar(tela.avancarImagem);
        aguardar(tela.previewFechamentoCard::isShown);
        // No signature step: the confirmed preview sends directly.
        clicar(tela.avancarPreviewFechamento);
        confirmar();
        aguardar(tela.visualizarOSAssinadaCard::isShown);

        JsonObject fechamento = unicoFechamento();
        assertEquals(382L, fechamento.get("idFechamento").getAsLong());
        // 382 is this closing type's id, and geraCobranca S says the visit is charged.
        assertEquals("S", fechamento.get("geraCobranca").getAsString());
        assertEquals(1009L, fechamento.getAsJsonArray("idsServicosSelecionados").get(0).getAsLong());
        assertFalse(fechamento.has("movimentacaoEquipamento") || fechamento.has("movimentacaoMaterial"));
        assertEquals("FACHADA", servidor.getEstado().registros("imagens").get(0).getAsJsonObject().get("tipo").getAsString());
        assertEquals(0, servidor.getEstado().registros("ativacoes").size());
    }

    /** An order the server sends without a contract status opens on the activation step, as one awaiting installation. */
    @Test
    public void contratoSemStatusAbreNaAtivacao() throws Exception {
        // Removes statusContrato from the fourth entry of the server's orders before order 1004
        // opens; the screen must then show the installation card with the activation step not
        // done.
        servidor.getEstado().dados().getAsJsonArray("atendimentos").get(3).getAsJsonObject().remove("statusContrato");

        FechInstInterligActivity tela = abrir(1004L, FechInstInterligActivity.class).get();
        assertTrue(tela.instalacaoConluidaCard.isShown());
        assertFalse(tela.getEtapas().getAtivarPlano());
    }
}

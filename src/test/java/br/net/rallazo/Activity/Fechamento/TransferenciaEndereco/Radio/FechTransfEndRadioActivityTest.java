/*
 * Walks order 1020 through the FechTransfEndRadioActivity address transfer. The local abrir waits
 * until the stock adapter is loaded before a test starts. The concluded test chooses an interface,
 * attaches two photos, moves radio 9004 and a material, takes the customer's radio back, enters
 * the sale serial, signs and sends. The no-viability test charges a visit with a facade photo and
 * sends unsigned. Both check the closing and stock held by servidor, and the concluded test checks
 * that the local stock matches.
 */
package br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.google.gson.JsonObject;

import org.junit.Test;

import br.net.rallazo.Activity.Fechamento.JornadaFechamento;
import br.net.rallazo.Adapter.autocomplete.EquipamentosAutoCompleteAdapter;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.fechamento.EtapasRepository;
import br.net.rallazo.viareal.R;

/** Order 1020, a radio address transfer. */
public class FechTransfEndRadioActivityTest extends JornadaFechamento {

    /**
     * Concluded: the radio mapping, the photos the type asks for, the technician's radio and a
     * material go to the new address, the customer's old radio comes back to the technician, the
     * customer signs, and the stand-in records and moves it all.
     */
    @Test
    public void transferenciaConcluidaMoveOEstoqueETrazDeVoltaOEquipamentoDoCliente() throws Exception {
        FechTransfEndRadioActivity tela = abrir();
        // The selected gateway loads asynchronously; the mapping can be driven only after it
        // exists.
        aguardar(() -> tela.getGatewaySelecionado() != null);
        assertTrue(visivel(tela, R.id.dadosMapeamentoCard));
        // The mapping's advance stays disabled until an interface is chosen.
        assertFalse(tela.findViewById(R.id.avancarDadosMapeamento).isEnabled());
        clicar(tela, R.id.selecionaInterface);
        // The first interface is chosen; its id 1111 is sent as idInterface.
        escolher(0);
        clicar(tela, R.id.avancarDadosMapeamento);

        anexarDaGaleria(tela, tela.findViewById(R.id.addImageDocumento), "PADRAO");
        anexarDaGaleria(tela, tela.findViewById(R.id.addImageDocumento), "CAIXA");
        clicar(tela, R.id.avancarImagem);
        esperarCard(tela, R.id.temMovimentacaoEquipamentoCard);

        // The yes answer loads the technician's equipment into a new adapter, so the old one is
        // kept to wait for the change before finding 9004.
        EquipamentosAutoCompleteAdapter carregado = tela.getAdapterEquipamentoAutoComplete();
        responder(tela, R.id.simMov, R.id.avancarTemMovimentacao);
        aguardar(() -> tela.getAdapterEquipamentoAutoComplete() != carregado);
        escolherEquipamento(tela.findViewById(R.id.equipamentosAutoComplete), 9004L);
        clicar(tela, R.id.avancarEquipamento);

        responder(tela, R.id.simMovMaterial, R.id.avancarTemMovimentacaoMaterial);
        aguardar(() -> !tela.getAlertaObtendoMaterial().isShowing());
        // Three units are chosen, sent as quantity 3.0.
        escolherMaterial(tela.findViewById(R.id.movimentaMaterial), "3");
        clicar(tela, R.id.avancarMaterial);

        responder(tela, R.id.simMovEquiCliente, R.id.avancarTemMovimentacaoEquiCliente);
        // The customer's spinner needs its adapter before its selection can be added.
        aguardar(() -> ((Spinner) tela.findViewById(R.id.equipamentoCliente)).getAdapter() != null);
        clicar(tela, R.id.addEquipamentoCliente);
        clicar(tela, R.id.avancarEquipamentoCliente);

        // A service of the type is a sale: its serial comes before the observation.
        escrever(tela, R.id.serialMacFechamentoInsCon, "SN-1020");
        clicar(tela, R.id.avancarSerialMacFechamento);
        clicar(tela, R.id.avancarObservacaoFechamento);
        assertTrue(visivel(tela, R.id.previewFechamentoCard));
        clicar(tela, R.id.avancarPreviewFechamento);
        confirmar();
        assertTrue(visivel(tela, R.id.assinaturaFechamentoCard));

        assinar();
        clicar(tela, R.id.finalizarAtendimento);
        // Finishing saves the signature and shows the preview again; both are awaited before the
        // advance that sends.
        aguardar(() -> EtapasRepository.buscar(1020L).getAssinatura() && visivel(tela, R.id.previewFechamentoCard));
        clicar(tela, R.id.avancarPreviewFechamento);
        esperarCard(tela, R.id.visualizarOSAssinadaCard);

        JsonObject fechamento = fechamentoRecebido(1020);
        assertEquals(384, fechamento.get("idFechamento").getAsLong());
        assertEquals(1111, fechamento.get("idInterface").getAsLong());
        assertEquals("SN-1020", fechamento.get("serialVenda").getAsString());
        // the customer's radio goes by its MAC, cost and catalogue item
        assertEquals("48:57:02:2B:13:01", fechamento.getAsJsonArray("movimentacaoRetirada").get(0).getAsJsonObject().get("mac").getAsString());
        assertEquals(3.0, fechamento.getAsJsonArray("movimentacaoMaterial").get(0).getAsJsonObject().get("quantidade").getAsDouble(), 0);
        assertEquals(5020, equipamentoNoServidor(9004).get("codContrato").getAsLong());
        JsonObject doCliente = equipamentoNoServidor(9520);
        assertEquals(1, doCliente.get("codTecnico").getAsLong());
        // 9520 is back with technician 1 and carries no codContrato field at all.
        assertFalse(doCliente.has("codContrato"));
        // Two images, PADRAO and CAIXA.
        assertEquals(2, servidor.getEstado().registros("imagens").size());
        // the app holds the stock the server now holds
        assertFalse(doTecnicoNoApp(9004L));
        // Local stock follows the server: 9004 left the technician and 9520 came in.
        assertTrue(doTecnicoNoApp(9520L));
        assertTrue(AtendimentoRepository.buscar(1020L).getFechado());
    }

    /**
     * No viability at the new address: the visit is charged and photographed, nothing is mapped
     * or moved, and no signature is asked.
     */
    @Test
    public void semViabilidadeCobraAVisitaEEnviaAImagemSemMovimentar() throws Exception {
        FechTransfEndRadioActivity tela = abrir();
        // Type index 2 is the no-viability closing. The wait shows it leaves exactly one service
        // and opens on the observation.
        escolherTipoFechamento(tela, 2);
        aguardar(() -> tela.getAtendimento().getServicos().size() == 1 && visivel(tela, R.id.observacaoFechamentoCard));

        clicar(tela, R.id.avancarObservacaoFechamento);
        assertTrue(visivel(tela, R.id.servicoCobrancaCard));
        // A service to charge is picked at index 0 and confirmed; it is sent as 4009.
        clicar(tela, R.id.adicionarServico);
        escolher(0);
        confirmar();
        clicar(tela, R.id.avancarServico);
        anexarDaGaleria(tela, tela.findViewById(R.id.addImageDocumento), "FACHADA");
        clicar(tela, R.id.avancarImagem);
        esperarCard(tela, R.id.previewFechamentoCard);
        clicar(tela, R.id.avancarPreviewFechamento);
        confirmar();
        esperarCard(tela, R.id.visualizarOSAssinadaCard);

        JsonObject fechamento = fechamentoRecebido(1020);
        // This type sends id 359 and geraCobranca "S", with no stock moved and no signature.
        assertEquals(359, fechamento.get("idFechamento").getAsLong());
        assertEquals("S", fechamento.get("geraCobranca").getAsString());
        assertEquals(4009, fechamento.getAsJsonArray("idsServicosSelecionados").get(0).getAsLong());
        assertFalse(fechamento.has("movimentacaoEquipamento") || fechamento.has("movimentacaoRetirada"));
        assertEquals(1, servidor.getEstado().registros("imagens").size());
        assertEquals(0, servidor.getEstado().registros("assinaturas").size());
        assertTrue(AtendimentoRepository.buscar(1020L).getFechado());
    }

    /** Order 1020 opened from the start, once the screen has the technician's stock too. */
    private static FechTransfEndRadioActivity abrir() throws Exception {
        FechTransfEndRadioActivity tela = abrir(1020, FechTransfEndRadioActivity.class).get();
        // The stock adapter loads asynchronously, so tests get the screen only after it exists.
        aguardar(() -> tela.getAdapterEquipamentoAutoComplete() != null);
        return tela;
    }
}

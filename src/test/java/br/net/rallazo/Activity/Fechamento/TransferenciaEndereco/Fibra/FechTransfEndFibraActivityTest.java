/*
 * Drives the FechTransfEndFibraActivity address transfer for order 1019, which @Before opens on
 * every test. The first test follows the whole journey. It changes the box output through the
 * exchange dialog and reports a maintenance problem, then takes the seal and ONU, photos, the new
 * ONU read by barcode, cable and the customer's old ONU. It ends with the sale serial, the
 * signature and the send. The second closes without viability, charging a visit with a facade
 * photo. Both then check the closing and stock in servidor against the local repositories.
 */
package br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Fibra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import br.net.rallazo.Activity.Fechamento.JornadaFechamento;
import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.viareal.R;

/** The fibre address transfer from the start to the closing the stand-in receives, and a closing that moves nothing. */
public class FechTransfEndFibraActivityTest extends JornadaFechamento {
    private static final long ORDEM = 1019L;
    private FechTransfEndFibraActivity tela;

    @Before
    public void abrirOrdem() throws Exception {
        tela = abrir("TRANSFERENCIA DE ENDERECO FIBRA", FechTransfEndFibraActivity.class).get();
        // The screen's first server replies must arrive before the order can be read.
        esperarRespostas();
        assertEquals(ORDEM, tela.getAtendimento().getCodAtendimento().longValue());
    }

    @Test
    public void transferenciaDoInicioAoFechamentoMoveOsEquipamentos() throws Exception {
        assertEquals(View.VISIBLE, tela.dadosMapeamentoCard.getVisibility());

        // The box near the order, reported for maintenance and changed to another output; then confirmed.
        clicar(tela.alterarCaixa);
        // The option chosen in the box dialog opens a second dialog, the exchange, once its
        // replies arrive.
        clicar(ShadowDialog.getLatestDialog().findViewById(R.id.cliente));
        esperarRespostas();
        // Output index 1 and reason index 1 are chosen. The output shows as "Porta 2" and is sent
        // as idSaidaCaixaEscolhida "CX-001-S2".
        Dialog troca = ShadowDialog.getLatestDialog();
        ((Spinner) troca.findViewById(R.id.saidaNova)).setSelection(1);
        ((Spinner) troca.findViewById(R.id.motivo)).setSelection(1);
        ((EditText) troca.findViewById(R.id.manutencao)).setText("Tampa quebrada");
        // The report button shows only after the fields above are filled, so clicking before it
        // appears would miss.
        aguardar(troca.findViewById(R.id.reportar)::isShown);
        clicar(troca.findViewById(R.id.reportar));
        esperarRespostas();
        // The report is sent before the change is applied. Its text "Tampa quebrada" ends up in
        // the first record of registros("reclamacoes").
        clicar(troca.findViewById(R.id.alterar));
        assertEquals("Porta 2", tela.descricaoSaida.getText().toString());
        // Box and output are confirmed separately, each with its own confirmation dialog.
        clicar(tela.confirmarCaixa);
        confirmar();
        clicar(tela.confirmarSaida);
        confirmar();

        // Seal and the ONU from the technician's stock.
        tela.lacre.setText("L-1019");
        escolherOnu(tela);
        clicar(tela.avancarDadosMapeamento);

        // Photos of the required types, sent.
        assertEquals(View.VISIBLE, tela.imagensFechamentoCard.getVisibility());
        anexarDaGaleria(tela, tela.findViewById(R.id.addImageDocumento), "PADRAO");
        // Two images, PADRAO and CAIXA, are the types this transfer asks for.
        anexarDaGaleria(tela, tela.findViewById(R.id.addImageDocumento), "CAIXA");
        clicar(tela.avancarImagem);
        esperarRespostas();

        // The new ONU installed (read by its barcode, which stays on the equipment card), some cable,
        // the customer's old ONU taken back.
        responder(tela.simMov, tela.avancarTemMovimentacao);
        esperarRespostas();
        clicar(tela, R.id.abrirLeitorCodBarrasMov);
        // Reading the MAC puts exactly one equipment in the list and keeps the equipment card
        // visible, so the reading adds and does not advance.
        lerCodigo(tela, "48:57:02:0A:00:01");
        assertEquals(1, tela.equipamentosLista.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, tela.movimentaEquipamentosCard.getVisibility());
        clicar(tela.avancarEquipamento);
        responder(tela.simMovMaterial, tela.avancarTemMovimentacaoMaterial);
        esperarRespostas();
        // Twelve units of cable are moved.
        escolherMaterial(tela.findViewById(R.id.movimentaMaterial), "12");
        clicar(tela.avancarMaterial);
        responder(tela.simMovEquiCliente, tela.avancarTemMovimentacaoEquiCliente);
        esperarRespostas();
        // The customer's spinner starts on 9519, the old ONU taken back to technician 1.
        assertEquals(9519L, ((Equipamento) tela.equipamentoCliente.getSelectedItem()).getCodProduto().longValue());
        clicar(tela, R.id.addEquipamentoCliente);
        clicar(tela.avancarEquipamentoCliente);

        // The sale service asks for the serial; the observation; the preview.
        tela.serialMacFechamentoInsCon.setText("SN-ROTEADOR-1");
        clicar(tela.avancarSerialMacFechamento);
        clicar(tela.avancarObservacaoFechamento);
        assertEquals(View.VISIBLE, tela.previewFechamentoCard.getVisibility());
        // The preview shows the output chosen in the dialog.
        assertEquals("Porta 2", tela.saidaPreview.getText().toString());

        // Confirmed, signed, sent.
        clicar(tela.avancarPreviewFechamento);
        confirmar();
        assinar();
        clicar(tela.finalizarAtendimento);
        esperarRespostas();
        // The send happens only on this advance after finishing, and its replies are awaited
        // before the signed view is checked.
        clicar(tela.avancarPreviewFechamento);
        esperarRespostas();
        assertEquals(View.VISIBLE, tela.visualizarOSAssinadaCard.getVisibility());

        JsonObject fechamento = ultimoFechamento();
        assertEquals(384L, fechamento.get("idFechamento").getAsLong());
        assertEquals("CX-001-S2", fechamento.get("idSaidaCaixaEscolhida").getAsString());
        assertEquals("L-1019", fechamento.get("lacre").getAsString());
        assertTrue(servidor.getEstado().registros("reclamacoes").get(0).getAsJsonObject()
                .get("mensagem").getAsString().contains("Tampa quebrada"));
        assertEquals(5019L, equipamentoNoServidor(9001).get("codContrato").getAsLong());
        assertEquals(1L, equipamentoNoServidor(9519).get("codTecnico").getAsLong());
        assertEquals(188.0, materialNoServidor(301), 0.0);
        assertTrue(AtendimentoRepository.buscar(ORDEM).getFechado());
        // Local stock follows the server: 9001 left the technician and 9519 came in.
        assertFalse(doTecnicoNoApp(9001L));
        assertTrue(doTecnicoNoApp(9519L));
    }

    /** An address without viability moves nothing: observation, the charged visit, the facade photo, sent unsigned. */
    @Test
    public void semViabilidadeCobraAVisitaSemMovimentarEstoque() throws Exception {
        // Type index 2 is the closing without viability. It hides the mapping and opens on the
        // observation.
        escolherTipoFechamento(tela, 2);
        esperarRespostas();
        assertEquals(View.VISIBLE, tela.observacaoFechamentoCard.getVisibility());
        assertEquals(View.GONE, tela.dadosMapeamentoCard.getVisibility());
        clicar(tela.avancarObservacaoFechamento);
        assertEquals(View.VISIBLE, tela.servicoCobrancaCard.getVisibility());
        // A service to charge is picked from the list at index 0 and confirmed; it is sent as 4009
        // in idsServicosSelecionados.
        clicar(tela, R.id.adicionarServico);
        escolher(0);
        confirmar();
        clicar(tela, R.id.avancarServico);
        assertEquals(View.VISIBLE, tela.imagensFechamentoCard.getVisibility());
        // This type asks for the FACHADA photo.
        anexarDaGaleria(tela, tela.findViewById(R.id.addImageDocumento), "FACHADA");
        clicar(tela.avancarImagem);
        esperarRespostas();
        assertEquals(View.VISIBLE, tela.previewFechamentoCard.getVisibility());
        clicar(tela.avancarPreviewFechamento);
        confirmar();
        esperarRespostas();

        JsonObject fechamento = ultimoFechamento();
        assertEquals(359L, fechamento.get("idFechamento").getAsLong());
        assertEquals("S", fechamento.get("geraCobranca").getAsString());
        assertEquals(4009L, fechamento.getAsJsonArray("idsServicosSelecionados").get(0).getAsLong());
        assertFalse(fechamento.has("movimentacaoEquipamento") || fechamento.has("movimentacaoRetirada"));
        // 9519 stays on contract 5019 because nothing was taken back.
        assertEquals(5019L, equipamentoNoServidor(9519).get("codContrato").getAsLong());
        assertTrue(AtendimentoRepository.buscar(ORDEM).getFechado());
        assertEquals(View.VISIBLE, tela.visualizarOSAssinadaCard.getVisibility());
    }
}

package br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Fibra;

import static br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.JornadaTransferencia.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;
import br.net.rallazo.api.rest.ServidorDeTeste;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.estoque.EquipamentoRepository;
import br.net.rallazo.viareal.R;
import servidor.Servidor;

/** The fibre address transfer from the start to the closing the stand-in receives, and a closing that moves nothing. */
@RunWith(RobolectricTestRunner.class)
public class FechTransfEndFibraActivityTest {
    private static final long ORDEM = 1019L;
    private Servidor servidor;
    private FechTransfEndFibraActivity tela;

    @Before
    public void iniciar() throws Exception {
        servidor = ServidorDeTeste.iniciar();
        tela = abrir("TRANSFERENCIA DE ENDERECO FIBRA", FechTransfEndFibraActivity.class).get();
        assertEquals(ORDEM, tela.getAtendimento().getCodAtendimento().longValue());
    }

    @After
    public void parar() {
        encerrar(servidor);
    }

    @Test
    public void transferenciaDoInicioAoFechamentoMoveOsEquipamentos() throws Exception {
        assertEquals(View.VISIBLE, tela.dadosMapeamentoCard.getVisibility());

        // The box near the order, reported for maintenance and changed to another output; then confirmed.
        clicar(tela.alterarCaixa);
        clicar(ShadowDialog.getLatestDialog().findViewById(R.id.cliente));
        esperarRespostas();
        Dialog troca = ShadowDialog.getLatestDialog();
        ((Spinner) troca.findViewById(R.id.saidaNova)).setSelection(1);
        ((Spinner) troca.findViewById(R.id.motivo)).setSelection(1);
        ((EditText) troca.findViewById(R.id.manutencao)).setText("Tampa quebrada");
        clicar(troca.findViewById(R.id.reportar));
        esperarRespostas();
        clicar(troca.findViewById(R.id.alterar));
        assertEquals("Porta 2", tela.descricaoSaida.getText().toString());
        clicar(tela.confirmarCaixa);
        confirmar();
        clicar(tela.confirmarSaida);
        confirmar();

        // Seal and the ONU from the technician's stock.
        tela.lacre.setText("L-1019");
        clicar(tela.findViewById(R.id.selecionarOnu));
        Dialog onus = ShadowDialog.getLatestDialog();
        RecyclerView lista = onus.findViewById(R.id.listOnu);
        lista.measure(0, 0);
        lista.layout(0, 0, 600, 1200);
        lista.findViewHolderForAdapterPosition(0).itemView.performClick();
        clicar(onus.findViewById(R.id.confirmar));
        clicar(tela.avancarDadosMapeamento);

        // Photos of the required types, sent.
        assertEquals(View.VISIBLE, tela.imagensFechamentoCard.getVisibility());
        anexarImagemDaGaleria(tela, "PADRAO");
        anexarImagemDaGaleria(tela, "CAIXA");
        clicar(tela.avancarImagem);
        esperarRespostas();

        // The new ONU installed (read by its barcode, which stays on the equipment card), some cable,
        // the customer's old ONU taken back.
        responder(tela.groupSimNao, tela.simMov, tela.avancarTemMovimentacao);
        clicar(tela.findViewById(R.id.abrirLeitorCodBarrasMov));
        shadowOf(tela).receiveResult(shadowOf(tela).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "48:57:02:0A:00:01"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, tela.equipamentosLista.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, tela.movimentaEquipamentosCard.getVisibility());
        clicar(tela.avancarEquipamento);
        responder(tela.groupSimNaoMaterial, tela.simMovMaterial, tela.avancarTemMovimentacaoMaterial);
        escolherMaterial(tela.findViewById(R.id.movimentaMaterial), "12");
        clicar(tela.avancarMaterial);
        responder(tela.groupSimNaoEquiCliente, tela.simMovEquiCliente, tela.avancarTemMovimentacaoEquiCliente);
        assertEquals(9519L, ((Equipamento) tela.equipamentoCliente.getSelectedItem()).getCodProduto().longValue());
        clicar(tela.findViewById(R.id.addEquipamentoCliente));
        clicar(tela.avancarEquipamentoCliente);

        // The sale service asks for the serial; the observation; the preview.
        tela.serialMacFechamentoInsCon.setText("SN-ROTEADOR-1");
        clicar(tela.avancarSerialMacFechamento);
        clicar(tela.avancarObservacaoFechamento);
        assertEquals(View.VISIBLE, tela.previewFechamentoCard.getVisibility());
        assertEquals("Porta 2", tela.saidaPreview.getText().toString());

        // Confirmed, signed, sent.
        clicar(tela.avancarPreviewFechamento);
        confirmar();
        assinar();
        clicar(tela.finalizarAtendimento);
        esperarRespostas();
        clicar(tela.avancarPreviewFechamento);
        esperarRespostas();
        assertEquals(View.VISIBLE, tela.visualizarOSAssinadaCard.getVisibility());

        JsonObject fechamento = ultimoFechamento(servidor);
        assertEquals(384L, fechamento.get("idFechamento").getAsLong());
        assertEquals("CX-001-S2", fechamento.get("idSaidaCaixaEscolhida").getAsString());
        assertEquals("L-1019", fechamento.get("lacre").getAsString());
        assertTrue(servidor.getEstado().registros("reclamacoes").get(0).getAsJsonObject()
                .get("mensagem").getAsString().contains("Tampa quebrada"));
        assertEquals(5019L, equipamentoNoServidor(servidor, 9001).get("codContrato").getAsLong());
        assertEquals(1L, equipamentoNoServidor(servidor, 9519).get("codTecnico").getAsLong());
        assertEquals(188.0, materialNoServidor(servidor, 301), 0.0);
        assertTrue(AtendimentoRepository.buscar(ORDEM).getFechado());
        boolean retirado = false;
        for (Equipamento equipamento : EquipamentoRepository.buscarPorTecnico(1L)) {
            assertFalse(equipamento.getCodProduto() == 9001L);
            retirado |= equipamento.getCodProduto() == 9519L;
        }
        assertTrue(retirado);
    }

    /** An address without viability moves nothing: observation, the charged visit, the facade photo, sent unsigned. */
    @Test
    public void semViabilidadeCobraAVisitaSemMovimentarEstoque() throws Exception {
        tela.tipoFechamento.setSelection(2);
        esperarRespostas();
        assertEquals(View.VISIBLE, tela.observacaoFechamentoCard.getVisibility());
        assertEquals(View.GONE, tela.dadosMapeamentoCard.getVisibility());
        clicar(tela.avancarObservacaoFechamento);
        assertEquals(View.VISIBLE, tela.servicoCobrancaCard.getVisibility());
        clicar(tela.findViewById(R.id.adicionarServico));
        AlertDialog servicos = (AlertDialog) ShadowDialog.getLatestDialog();
        servicos.getListView().performItemClick(null, 0, 0);
        confirmar();
        clicar(tela.findViewById(R.id.avancarServico));
        assertEquals(View.VISIBLE, tela.imagensFechamentoCard.getVisibility());
        anexarImagemDaGaleria(tela, "FACHADA");
        clicar(tela.avancarImagem);
        esperarRespostas();
        assertEquals(View.VISIBLE, tela.previewFechamentoCard.getVisibility());
        clicar(tela.avancarPreviewFechamento);
        confirmar();
        esperarRespostas();

        JsonObject fechamento = ultimoFechamento(servidor);
        assertEquals(359L, fechamento.get("idFechamento").getAsLong());
        assertEquals("S", fechamento.get("geraCobranca").getAsString());
        assertEquals(4009L, fechamento.getAsJsonArray("idsServicosSelecionados").get(0).getAsLong());
        assertFalse(fechamento.has("movimentacaoEquipamento") || fechamento.has("movimentacaoRetirada"));
        assertEquals(5019L, equipamentoNoServidor(servidor, 9519).get("codContrato").getAsLong());
        assertTrue(AtendimentoRepository.buscar(ORDEM).getFechado());
        assertEquals(View.VISIBLE, tela.visualizarOSAssinadaCard.getVisibility());
    }
}

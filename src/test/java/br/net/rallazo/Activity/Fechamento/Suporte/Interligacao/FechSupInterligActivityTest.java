package br.net.rallazo.Activity.Fechamento.Suporte.Interligacao;

import static br.net.rallazo.Activity.Fechamento.Suporte.Jornada.aguardar;
import static br.net.rallazo.Activity.Fechamento.Suporte.Jornada.anexarFotoDaGaleria;
import static br.net.rallazo.Activity.Fechamento.Suporte.Jornada.assinar;
import static br.net.rallazo.Activity.Fechamento.Suporte.Jornada.clicar;
import static br.net.rallazo.Activity.Fechamento.Suporte.Jornada.confirmar;
import static br.net.rallazo.Activity.Fechamento.Suporte.Jornada.equipamento;
import static br.net.rallazo.Activity.Fechamento.Suporte.Jornada.marcar;
import static br.net.rallazo.Activity.Fechamento.Suporte.Jornada.ultimoFechamento;
import static br.net.rallazo.Activity.Fechamento.Suporte.Jornada.visivel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import br.net.rallazo.Activity.Fechamento.Suporte.Jornada;
import br.net.rallazo.Adapter.autocomplete.EquipamentosAutoCompleteAdapter;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.estoque.EquipamentoRepository;
import br.net.rallazo.viareal.R;
import servidor.Servidor;

/** Support closings of an interconnection order (1015), opened from the start. */
@RunWith(RobolectricTestRunner.class)
public class FechSupInterligActivityTest {
    private Servidor servidor;

    @Before
    public void iniciar() throws Exception {
        servidor = Jornada.iniciar();
    }

    @After
    public void parar() {
        Jornada.parar(servidor);
    }

    private FechSupInterligActivity abrir() throws Exception {
        FechSupInterligActivity tela = Jornada.abrirPeloInicio("SUPORTE INTERLIGACAO", FechSupInterligActivity.class);
        aguardar(() -> tela.getEquipamentosAdapter() != null && tela.getAtendimento().getServicos() != null
                && !tela.getAtendimento().getServicos().isEmpty());
        return tela;
    }

    /** Another closing type, once its services (as many as given) are in. */
    private static void escolherFechamento(FechSupInterligActivity tela, int posicao, int servicos) throws Exception {
        ((Spinner) tela.findViewById(R.id.tipoFechamento)).setSelection(posicao, false);
        shadowOf(Looper.getMainLooper()).idle();
        aguardar(() -> tela.getAtendimento().getServicos().size() == servicos);
    }

    @Test
    public void problemaSolucionadoMoveEquipamentoMaterialERetiradaEFecha() throws Exception {
        FechSupInterligActivity tela = abrir();
        assertEquals(Long.valueOf(301), tela.getFechamento().getCodFechamento());

        clicar(tela, R.id.avancarDadosMapeamento);
        assertTrue(visivel(tela, R.id.imagensFechamentoCard));
        clicar(tela, R.id.avancarImagem);
        assertTrue(visivel(tela, R.id.imagensFechamentoCard));
        anexarFotoDaGaleria(tela);
        clicar(tela, R.id.avancarImagem);
        aguardar(() -> visivel(tela, R.id.temMovimentacaoEquipamentoCard));

        EquipamentosAutoCompleteAdapter carregado = tela.getEquipamentosAdapter();
        marcar(tela, R.id.simMov);
        clicar(tela, R.id.avancarTemMovimentacao);
        aguardar(() -> tela.getEquipamentosAdapter() != carregado);
        clicar(tela, R.id.avancarEquipamento);
        assertTrue(visivel(tela, R.id.movimentaEquipamentosCard));
        AutoCompleteTextView campo = tela.findViewById(R.id.equipamentosAutoComplete);
        int conversor = 0;
        while (tela.getEquipamentosAdapter().getItem(conversor).getCodProduto() != 9008L) {
            conversor++;
        }
        campo.setText("Conversor", false);
        campo.getOnItemClickListener().onItemClick(null, null, conversor, conversor);
        clicar(tela, R.id.avancarEquipamento);

        marcar(tela, R.id.simMovMaterial);
        clicar(tela, R.id.avancarTemMovimentacaoMaterial);
        aguardar(() -> !tela.getAlertaObtendoMaterial().isShowing());
        clicar(tela, R.id.movimentaMaterial);
        Dialog material = ShadowDialog.getLatestDialog();
        ((Spinner) material.findViewById(R.id.material)).setSelection(3);
        ((EditText) material.findViewById(R.id.quantidade)).setText("15");
        material.findViewById(R.id.adicionar).performClick();
        clicar(tela, R.id.avancarMaterial);

        marcar(tela, R.id.simMovEquiCliente);
        clicar(tela, R.id.avancarTemMovimentacaoEquiCliente);
        Spinner doCliente = tela.findViewById(R.id.equipamentoCliente);
        aguardar(() -> doCliente.getAdapter() != null);
        clicar(tela, R.id.addEquipamentoCliente);
        clicar(tela, R.id.avancarEquipamentoCliente);

        // The closing type's services include a sale: the sold serial comes first.
        clicar(tela, R.id.avancarSerialMacFechamento);
        assertTrue(visivel(tela, R.id.serialMacFechamentoCard));
        ((EditText) tela.findViewById(R.id.serialMacFechamentoInsCon)).setText("SN-1015");
        clicar(tela, R.id.avancarSerialMacFechamento);
        clicar(tela, R.id.avancarObservacaoFechamento);
        clicar(tela, R.id.avancarPreviewFechamento);
        confirmar();
        assertTrue(visivel(tela, R.id.assinaturaFechamentoCard));
        assinar();
        clicar(tela, R.id.finalizarAtendimento);
        aguardar(() -> tela.getEtapas().getAssinatura());
        assertNull(ultimoFechamento(servidor));
        clicar(tela, R.id.avancarPreviewFechamento);
        aguardar(() -> visivel(tela, R.id.visualizarOSAssinadaCard));

        JsonObject fechamento = ultimoFechamento(servidor);
        assertEquals(301, fechamento.get("idFechamento").getAsLong());
        assertEquals("SN-1015", fechamento.get("serialVenda").getAsString());
        assertEquals("N", fechamento.get("geraCobranca").getAsString());
        assertEquals(5015, equipamento(servidor, 9008).get("codContrato").getAsLong());
        assertEquals(1, equipamento(servidor, 9515).get("codTecnico").getAsLong());
        assertEquals(105.0, servidor.getEstado().dados().getAsJsonArray("materiais").get(3).getAsJsonObject()
                .get("quantidadeMaterial").getAsDouble(), 0.0);
        assertEquals(1, servidor.getEstado().registros("imagens").size());
        assertEquals(1, servidor.getEstado().registros("assinaturas").size());
        assertTrue(AtendimentoRepository.buscar(1015L).getFechado());
        assertNotNull(EquipamentoRepository.buscarDoTecnico(1L, 9515L));
        clicar(tela, R.id.fecharAtendimento);
        assertTrue(tela.isFinishing());
    }

    /** Rescheduled: no stock, no signature; the reason goes with it. A refused send keeps it open. */
    @Test
    public void reagendamentoRecusadoFicaAbertoEDepoisFechaComOMotivo() throws Exception {
        FechSupInterligActivity tela = abrir();
        escolherFechamento(tela, 1, 0);
        assertTrue(visivel(tela, R.id.observacaoFechamentoCard));
        clicar(tela, R.id.avancarObservacaoFechamento);
        assertTrue(visivel(tela, R.id.previewFechamentoCard));

        JsonObject tecnico = servidor.getEstado().dados().getAsJsonArray("tecnicos").get(0).getAsJsonObject();
        tecnico.addProperty("senha", "trocada");
        clicar(tela, R.id.avancarPreviewFechamento);
        confirmar();
        aguardar(() -> !tela.getAlertaFechamento().isShowing());
        assertNull(ultimoFechamento(servidor));
        assertFalse(AtendimentoRepository.buscar(1015L).getFechado());

        tecnico.addProperty("senha", "fibra123");
        clicar(tela, R.id.avancarPreviewFechamento);
        confirmar();
        aguardar(() -> tela.getAtendimento().getFechado());
        JsonObject fechamento = ultimoFechamento(servidor);
        assertEquals(381, fechamento.get("idFechamento").getAsLong());
        assertEquals(" Reagendado: Reagendado pelo cliente", fechamento.get("justificativaReagendamento").getAsString());
        assertFalse(fechamento.get("movimentouEquipamento").getAsBoolean());
        assertEquals(0, servidor.getEstado().registros("assinaturas").size());
    }

    /** No solution: the visit is charged, the photo required, no stock moves. */
    @Test
    public void semSolucaoCobraAVisitaEPedeAFoto() throws Exception {
        FechSupInterligActivity tela = abrir();
        escolherFechamento(tela, 2, 1);
        clicar(tela, R.id.avancarObservacaoFechamento);
        assertTrue(visivel(tela, R.id.servicoCobrancaCard));
        clicar(tela, R.id.avancarServico);
        assertTrue(visivel(tela, R.id.imagensFechamentoCard));
        anexarFotoDaGaleria(tela);
        clicar(tela, R.id.avancarImagem);
        aguardar(() -> visivel(tela, R.id.previewFechamentoCard));
        clicar(tela, R.id.avancarPreviewFechamento);
        confirmar();
        aguardar(() -> tela.getAtendimento().getFechado());

        JsonObject fechamento = ultimoFechamento(servidor);
        assertEquals(13150, fechamento.get("idFechamento").getAsLong());
        assertEquals("S", fechamento.get("geraCobranca").getAsString());
        assertEquals("", fechamento.get("justificativaReagendamento").getAsString());
        assertEquals(1, servidor.getEstado().registros("imagens").size());
        assertEquals(5015, equipamento(servidor, 9515).get("codContrato").getAsLong());
    }
}

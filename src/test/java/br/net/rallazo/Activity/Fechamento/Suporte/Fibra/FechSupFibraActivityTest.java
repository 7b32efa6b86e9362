package br.net.rallazo.Activity.Fechamento.Suporte.Fibra;

import static br.net.rallazo.Activity.Fechamento.Suporte.Jornada.aguardar;
import static br.net.rallazo.Activity.Fechamento.Suporte.Jornada.anexarFotoDaGaleria;
import static br.net.rallazo.Activity.Fechamento.Suporte.Jornada.assinar;
import static br.net.rallazo.Activity.Fechamento.Suporte.Jornada.clicar;
import static br.net.rallazo.Activity.Fechamento.Suporte.Jornada.confirmar;
import static br.net.rallazo.Activity.Fechamento.Suporte.Jornada.equipamento;
import static br.net.rallazo.Activity.Fechamento.Suporte.Jornada.lerCodigo;
import static br.net.rallazo.Activity.Fechamento.Suporte.Jornada.marcar;
import static br.net.rallazo.Activity.Fechamento.Suporte.Jornada.ultimoFechamento;
import static br.net.rallazo.Activity.Fechamento.Suporte.Jornada.visivel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import br.net.rallazo.Activity.Fechamento.Suporte.Jornada;
import br.net.rallazo.Adapter.autocomplete.EquipamentosAutoCompleteAdapter;
import br.net.rallazo.viareal.R;
import servidor.Servidor;

/** Support closing of a fibre order (1012), opened from the start. */
@RunWith(RobolectricTestRunner.class)
public class FechSupFibraActivityTest {
    private Servidor servidor;

    @Before
    public void iniciar() throws Exception {
        servidor = Jornada.iniciar();
    }

    @After
    public void parar() {
        Jornada.parar(servidor);
    }

    /**
     * The ONU is swapped: box changed and confirmed, seal, the new ONU read from its barcode, the
     * swap authorised, the connection checked on the customer's Wi-Fi; the new ONU is installed
     * and the old one taken back.
     */
    @Test
    public void trocaDeOnuComCaixaNovaFechaNoServidor() throws Exception {
        FechSupFibraActivity tela = Jornada.abrirPeloInicio("SUPORTE FIBRA", FechSupFibraActivity.class);
        Spinner modelos = tela.findViewById(R.id.modelo_onu);
        aguardar(() -> tela.getEquipamentosAdapter() != null && tela.getAtendimento().getServicos() != null
                && !tela.getAtendimento().getServicos().isEmpty() && modelos.getSelectedItem() != null);
        assertTrue(visivel(tela, R.id.dadosMapeamento));
        clicar(tela, R.id.avancarDadosMapeamento);
        assertTrue(visivel(tela, R.id.dadosMapeamento));

        clicar(tela, R.id.alterarCaixa);
        ShadowDialog.getLatestDialog().findViewById(R.id.cliente).performClick();
        aguardar(() -> ShadowDialog.getLatestDialog().findViewById(R.id.caixaNova) != null);
        Dialog caixa = ShadowDialog.getLatestDialog();
        ((Spinner) caixa.findViewById(R.id.caixaNova)).setSelection(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) caixa.findViewById(R.id.saidaNova)).setSelection(1, false);
        ((Spinner) caixa.findViewById(R.id.motivo)).setSelection(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        caixa.findViewById(R.id.alterar).performClick();
        assertEquals("CTO Timbiras 300", ((TextView) tela.findViewById(R.id.descricaoCaixa)).getText().toString());
        clicar(tela, R.id.confirmarCaixa);
        confirmar();
        clicar(tela, R.id.confirmarSaida);
        confirmar();

        ((EditText) tela.findViewById(R.id.lacre)).setText("LC-778");
        clicar(tela, R.id.abrirLeitorCodBarras);
        lerCodigo(tela, "4857020A0002");
        clicar(tela, R.id.trocouEquipamento);
        aguardar(() -> visivel(tela, R.id.avancarDadosMapeamento));
        confirmar();
        clicar(tela, R.id.avancarDadosMapeamento);

        // The supplier provisions: the connection is checked, on the customer's Wi-Fi only.
        assertTrue(visivel(tela, R.id.verificaConexao));
        clicar(tela, R.id.avancarTesteConexao);
        assertTrue(visivel(tela, R.id.verificaConexao));
        ConnectivityManager redes = (ConnectivityManager) tela.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(redes).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        clicar(tela, R.id.avancarTesteConexao);
        aguardar(() -> visivel(tela, R.id.imagensFechamento));

        anexarFotoDaGaleria(tela);
        clicar(tela, R.id.avancarImagem);
        aguardar(() -> visivel(tela, R.id.temMovimentacaoEquipamento));
        EquipamentosAutoCompleteAdapter carregado = tela.getEquipamentosAdapter();
        marcar(tela, R.id.simMov);
        clicar(tela, R.id.avancarTemMovimentacao);
        aguardar(() -> tela.getEquipamentosAdapter() != carregado);
        clicar(tela, R.id.abrirLeitorCodBarrasMov);
        lerCodigo(tela, "48:57:02:0A:00:02");
        clicar(tela, R.id.avancarEquipamento);

        marcar(tela, R.id.naoMovMaterial);
        clicar(tela, R.id.avancarTemMovimentacaoMaterial);
        marcar(tela, R.id.simMovEquiCliente);
        clicar(tela, R.id.avancarTemMovimentacaoEquiCliente);
        Spinner doCliente = tela.findViewById(R.id.equipamentoCliente);
        aguardar(() -> doCliente.getAdapter() != null);
        clicar(tela, R.id.addEquipamentoCliente);
        clicar(tela, R.id.avancarEquipamentoCliente);
        ((EditText) tela.findViewById(R.id.serialMacFechamentoInsCon)).setText("SN-1012");
        clicar(tela, R.id.avancarSerialMacFechamento);
        clicar(tela, R.id.avancarObservacaoFechamento);
        assertEquals("48:57:02:0A:00:02", ((TextView) tela.findViewById(R.id.macOnuPreview)).getText().toString());
        clicar(tela, R.id.avancarPreviewFechamento);
        confirmar();
        assinar();
        clicar(tela, R.id.finalizarAtendimento);
        aguardar(() -> tela.getEtapas().getAssinatura());
        clicar(tela, R.id.avancarPreviewFechamento);
        aguardar(() -> visivel(tela, R.id.visualizarOSAssinada));

        JsonObject fechamento = ultimoFechamento(servidor);
        assertEquals(301, fechamento.get("idFechamento").getAsLong());
        assertEquals("LC-778", fechamento.get("lacre").getAsString());
        assertEquals("48:57:02:0A:00:02", fechamento.get("maconu").getAsString());
        assertEquals("CX-002-S4", fechamento.get("idSaidaCaixaEscolhida").getAsString());
        assertEquals("HG8245H", fechamento.getAsJsonObject("modeloEquipamento").get("descricao").getAsString());
        assertEquals(1, servidor.getEstado().registros("trocas").size());
        assertEquals(5012, equipamento(servidor, 9002).get("codContrato").getAsLong());
        assertEquals(1, equipamento(servidor, 9512).get("codTecnico").getAsLong());
    }
}

package br.net.rallazo.Activity.Fechamento.Instalacao.Fibra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import br.net.rallazo.Activity.Atendimento.DetailOSActivity;
import br.net.rallazo.Activity.Teste.ConnectivityTestActivity;
import br.net.rallazo.Activity.Teste.SpeedTestActivity;
import br.net.rallazo.Class.Atendimento.Atendimento;
import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;
import br.net.rallazo.Enum.ConstanteEnum;
import br.net.rallazo.api.rest.ServidorDeTeste;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.estoque.EquipamentoRepository;
import br.net.rallazo.repository.fechamento.EtapasRepository;
import br.net.rallazo.viareal.R;
import servidor.Servidor;

/** The fibre installation from the start to the closing the stand-in receives, and its other branches. */
@RunWith(RobolectricTestRunner.class)
public class FechInstFibraActivityTest {
    private static final long ORDEM = 1001L;
    private Servidor servidor;
    private FechInstFibraActivity tela;

    @Before
    public void iniciar() throws Exception {
        // A spinner reports a selection when it changes, as on a device (the other screen tests do the same).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        servidor = ServidorDeTeste.iniciar();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void parar() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        servidor.parar();
    }

    @Test
    public void instalacaoDoInicioAoFechamentoMoveOEstoque() throws Exception {
        abrirPeloInicio();
        aguardar(() -> tela.getEquipamentoAdapter().getEquipamentos().size() == 8 && tela.modeloOnuSpinner.getSelectedItem() != null);

        // Installation card: box and output confirmed, signal, seal, the ONU from the selection dialog.
        confirmar(tela.confirmarCaixa);
        confirmar(tela.confirmarSaida);
        tela.qualidadeSinal.setText("19.5");
        tela.lacre.setText("L-7788");
        clicar(tela.findViewById(R.id.selecionarOnu));
        Dialog onus = ShadowDialog.getLatestDialog();
        RecyclerView lista = onus.findViewById(R.id.listOnu);
        lista.measure(0, 0);
        lista.layout(0, 0, 600, 1200);
        lista.findViewHolderForAdapterPosition(0).itemView.performClick();
        clicar(onus.findViewById(R.id.confirmar));
        assertEquals("48:57:02:0A:00:01", tela.macOnuText.getText().toString());

        // MAC/PPPoE import, provisioning, then the plan.
        clicar(tela.avancarAtivarPlano);
        assertTrue(servidor.getEstado().registros("ativacoes").isEmpty());
        Dialog aviso = ShadowDialog.getLatestDialog();
        clicar(tela.importarMacPpoe);
        aguardar(() -> ShadowDialog.getLatestDialog() != aviso);
        clicar(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(5001L, servidor.getEstado().registros("macPppoe").get(0).getAsLong());
        confirmar(tela.provisionarEquipamento);
        tela.getSupportFragmentManager().executePendingTransactions();
        DialogFragment provisionamento = (DialogFragment) tela.getSupportFragmentManager().getFragments().get(0);
        clicar(provisionamento.getView().findViewById(R.id.provisionar));
        aguardar(() -> tela.getEtapas().getProvisionado());
        clicar(tela.avancarAtivarPlano);
        aguardar(() -> tela.verificaConexaoCard.getVisibility() == View.VISIBLE);
        assertEquals("HABILITADO", AtendimentoRepository.buscar(ORDEM).getStatusContrato());
        assertEquals("48:57:02:0A:00:01", ativacao().getAsJsonObject("dadosAtivacao").get("maconu").getAsString());

        // Connection card: the connectivity and speed tests against the server, then the version check.
        assertTrue(resultado(tela.findViewById(R.id.testeConectividade), ConnectivityTestActivity.class).startsWith("Conectado ao servidor"));
        assertTrue(resultado(tela.findViewById(R.id.testeVelocidade), SpeedTestActivity.class).startsWith("1048576 bytes recebidos"));
        clicar(tela.findViewById(R.id.avancarTesteConexao));
        aguardar(() -> tela.imagensFechamentoCard.getVisibility() == View.VISIBLE);

        // Photos of the required types, sent.
        anexarImagem("PADRAO");
        anexarImagem("CAIXA");
        clicar(tela.avancarImagem);
        aguardar(() -> tela.temMovimentacaoEquipamentoCard.getVisibility() == View.VISIBLE);
        assertEquals(2, servidor.getEstado().registros("imagens").size());

        // The ONU moved by reading its MAC, some cable, the observation, the preview.
        tela.groupSimNao.check(tela.simMov.getId());
        clicar(tela.avancarTemMovimentacao);
        aguardar(() -> tela.movimentaEquipamentosCard.getVisibility() == View.VISIBLE);
        clicar(tela.findViewById(R.id.abrirLeitorCodBarrasMov));
        shadowOf(tela).receiveResult(shadowOf(tela).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "48:57:02:0A:00:01"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, tela.equipamentosLista.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, tela.movimentaEquipamentosCard.getVisibility());
        clicar(tela.avancarEquipamento);
        tela.groupSimNaoMaterial.check(tela.simMovMaterial.getId());
        clicar(tela.avancarTemMovimentacaoMaterial);
        aguardar(() -> !tela.getAlertaAtualizandoMaterial().isShowing());
        clicar(tela.findViewById(R.id.movimentaMaterial));
        Dialog material = ShadowDialog.getLatestDialog();
        ShadowLooper.idleMainLooper();
        ((EditText) material.findViewById(R.id.quantidade)).setText("3");
        clicar(material.findViewById(R.id.adicionar));
        clicar(tela.avancarMaterial);
        clicar(tela.avancarObservacaoFechamento);
        assertEquals(View.VISIBLE, tela.previewFechamentoCard.getVisibility());
        assertEquals("Sim", tela.anexarImagemPreview.getText().toString());

        // Confirmed, signed, sent.
        confirmar(tela.avancarPreviewFechamento);
        assinar();
        clicar(tela.finalizarAtendimento);
        aguardar(() -> tela.getEtapas().getAssinatura() && tela.previewFechamentoCard.getVisibility() == View.VISIBLE);
        clicar(tela.avancarPreviewFechamento);
        aguardar(() -> !tela.getAlertaFechamento().isShowing());
        assertEquals(View.VISIBLE, tela.visualizarOSAssinadaCard.getVisibility());

        JsonObject fechamento = servidor.getEstado().registros("fechamentos").get(0).getAsJsonObject();
        assertEquals(ORDEM, fechamento.get("codAtendimento").getAsLong());
        assertEquals(143L, fechamento.get("idFechamento").getAsLong());
        assertEquals(5001L, equipamentoNoServidor(9001).get("codContrato").getAsLong());
        assertEquals(197.0, materialNoServidor(301).get("quantidadeMaterial").getAsDouble(), 0.0);
        assertTrue(AtendimentoRepository.buscar(ORDEM).getFechado());
        assertTrue(EtapasRepository.buscar(ORDEM).getOsAssinada());
        for (Equipamento equipamento : EquipamentoRepository.buscarPorTecnico(1L)) {
            assertFalse(equipamento.getCodProduto() == 9001L);
        }
    }

    /** A reschedule moves nothing: straight to the observation and preview; a refused sign-in keeps the order open. */
    @Test
    public void reagendamentoPulaAsMovimentacoesEEnvioRecusadoMantemAOrdemAberta() throws Exception {
        abrirPeloInicio();
        tela.tipoFechamento.setSelection(1);
        aguardar(() -> tela.servicoCobranca.getAdapter().getCount() == 0);
        esperarRespostas();
        assertEquals(View.VISIBLE, tela.observacaoFechamentoCard.getVisibility());
        clicar(tela.avancarObservacaoFechamento);
        assertEquals(View.VISIBLE, tela.previewFechamentoCard.getVisibility());

        JsonObject tecnico = servidor.getEstado().dados().getAsJsonArray("tecnicos").get(0).getAsJsonObject();
        tecnico.addProperty("senha", "trocada");
        confirmar(tela.avancarPreviewFechamento);
        aguardar(() -> !tela.getAlertaFechamento().isShowing());
        assertTrue(servidor.getEstado().registros("fechamentos").isEmpty());
        assertFalse(AtendimentoRepository.buscar(ORDEM).getFechado());
        assertEquals(View.VISIBLE, tela.previewFechamentoCard.getVisibility());

        tecnico.addProperty("senha", "fibra123");
        confirmar(tela.avancarPreviewFechamento);
        aguardar(() -> !tela.getAlertaFechamento().isShowing());
        JsonObject fechamento = servidor.getEstado().registros("fechamentos").get(0).getAsJsonObject();
        assertEquals(381L, fechamento.get("idFechamento").getAsLong());
        assertTrue(fechamento.get("justificativaReagendamento").getAsString().contains("Reagendado pelo cliente"));
        assertFalse(fechamento.has("movimentacaoEquipamento") || fechamento.has("movimentacaoMaterial"));
        assertEquals(1L, equipamentoNoServidor(9001).get("codTecnico").getAsLong());
        assertTrue(AtendimentoRepository.buscar(ORDEM).getFechado());
        assertEquals(View.VISIBLE, tela.visualizarOSAssinadaCard.getVisibility());
    }

    /** An order without coordinates looks for boxes where the device is; the box is reported and changed. */
    @Test
    public void semCoordenadasBuscaCaixasPelaLocalizacaoReportaETroca() throws Exception {
        JsonObject endereco = servidor.getEstado().dados().getAsJsonArray("atendimentos").get(0).getAsJsonObject()
                .getAsJsonObject("enderecoContrato");
        assertEquals(ORDEM, servidor.getEstado().dados().getAsJsonArray("atendimentos").get(0).getAsJsonObject()
                .get("codAtendimento").getAsLong());
        endereco.remove("latitude");
        endereco.remove("longitude");
        abrirPeloInicio();
        Location aqui = new Location(LocationManager.GPS_PROVIDER);
        aqui.setLatitude(-19.9195);
        aqui.setLongitude(-43.9368);
        shadowOf((LocationManager) tela.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(aqui);
        ShadowLooper.idleMainLooper();

        clicar(tela.alterarCaixa);
        clicar(ShadowDialog.getLatestDialog().findViewById(R.id.cliente));
        aguardar(() -> ShadowDialog.getLatestDialog().findViewById(R.id.caixaNova) != null);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        selecionar(dialogo.findViewById(R.id.caixaNova), 0);
        selecionar(dialogo.findViewById(R.id.saidaNova), 1);
        Spinner motivo = dialogo.findViewById(R.id.motivo);
        aguardar(() -> motivo.getAdapter().getCount() == 3);
        selecionar(motivo, 1);
        ((EditText) dialogo.findViewById(R.id.manutencao)).setText("Tampa quebrada");
        clicar(dialogo.findViewById(R.id.reportar));
        aguardar(() -> dialogo.findViewById(R.id.alterar).getVisibility() == View.VISIBLE);
        assertTrue(servidor.getEstado().registros("reclamacoes").get(0).getAsJsonObject()
                .get("mensagem").getAsString().contains("Tampa quebrada"));
        clicar(dialogo.findViewById(R.id.alterar));

        assertEquals("-19.9195", AtendimentoRepository.buscar(ORDEM).getEnderecoContrato().getLatitude());
        assertEquals("CTO Timbiras 300", tela.descricaoCaixa.getText().toString());
        assertEquals("Porta 4", tela.descricaoSaida.getText().toString());
        assertEquals("Caixa com defeito - Tampa quebrada",
                tela.getAtivarPlano().getDadosAtivacao().getJustificativaAlteracao());
        assertEquals(View.VISIBLE, tela.confirmarCaixa.getVisibility());
    }

    private static void selecionar(Spinner spinner, int posicao) {
        spinner.setSelection(posicao);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, posicao, posicao);
    }

    private void abrirPeloInicio() throws Exception {
        Activity inicio = Robolectric.buildActivity(DetailOSActivity.class).setup().get();
        aguardar(() -> !AtendimentoRepository.listar().isEmpty());
        List<Atendimento> atendimentos = AtendimentoRepository.listar();
        int posicao = 0;
        while (atendimentos.get(posicao).getCodAtendimento() != ORDEM) {
            posicao++;
        }
        ((ListView) inicio.findViewById(R.id.listaAtendimentos)).performItemClick(null, posicao, posicao);
        Intent intent = shadowOf(inicio).getNextStartedActivity();
        assertEquals(ORDEM, intent.getLongExtra(ConstanteEnum.COD_ATENDIMENTO.getValor(), 0L));
        tela = Robolectric.buildActivity(FechInstFibraActivity.class, intent).setup().get();
        aguardar(() -> tela.importarMacPpoe.getVisibility() == View.VISIBLE);
        esperarRespostas();
        assertEquals(View.VISIBLE, tela.instalacaoConluidaCard.getVisibility());
    }

    private static void aguardar(BooleanSupplier pronto) throws InterruptedException {
        ServidorDeTeste.aguardar(pronto);
    }

    /** Until no request to the stand-in is under way and every answer reached the screen. */
    private static void esperarRespostas() throws InterruptedException {
        int[] quietas = {0};
        aguardar(() -> {
            boolean quieta = shadowOf(Looper.getMainLooper()).isIdle() && Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(linha -> linha.getName().startsWith("OkHttp http"));
            quietas[0] = quieta ? quietas[0] + 1 : 0;
            return quietas[0] >= 10;
        });
    }

    private static void clicar(View botao) {
        assertTrue(botao.performClick());
        ShadowLooper.idleMainLooper();
    }

    /** Taps the button and confirms the dialog it opens. */
    private static void confirmar(View botao) {
        clicar(botao);
        clicar(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** A picture of that type from the gallery. */
    private void anexarImagem(String tipo) throws Exception {
        clicar(tela.addImageDocumento);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        RadioGroup tipos = dialogo.findViewById(R.id.radioGroup);
        for (int i = 0; i < tipos.getChildCount(); i++) {
            RadioButton opcao = (RadioButton) tipos.getChildAt(i);
            if (opcao.getText().toString().startsWith(tipo)) {
                tipos.check(opcao.getId());
            }
        }
        clicar(dialogo.findViewById(R.id.galeria));
        File imagem = File.createTempFile("galeria", ".jpg", tela.getCacheDir());
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", imagem);
        Uri uri = Uri.fromFile(imagem);
        shadowOf(tela.getContentResolver()).registerInputStream(uri, new FileInputStream(imagem));
        shadowOf(tela).receiveResult(shadowOf(tela).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
        ShadowLooper.idleMainLooper();
    }

    private static void assinar() {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        View quadro = ((FrameLayout) dialogo.findViewById(R.id.areaAssinatura)).getChildAt(0);
        quadro.layout(0, 0, 300, 120);
        long agora = SystemClock.uptimeMillis();
        quadro.dispatchTouchEvent(MotionEvent.obtain(agora, agora, MotionEvent.ACTION_DOWN, 10, 10, 0));
        quadro.dispatchTouchEvent(MotionEvent.obtain(agora, agora + 10, MotionEvent.ACTION_MOVE, 200, 90, 0));
        clicar(dialogo.findViewById(R.id.confirmar));
    }

    /** Opens the test the button starts and waits for what it shows. */
    private String resultado(View botao, Class<? extends Activity> teste) throws Exception {
        clicar(botao);
        Intent intent = shadowOf(tela).getNextStartedActivity();
        assertEquals(teste.getName(), intent.getComponent().getClassName());
        TextView resultado = Robolectric.buildActivity(teste, intent).setup().get().findViewById(R.id.resultado);
        aguardar(() -> !tela.getString(R.string.testando).contentEquals(resultado.getText()));
        return resultado.getText().toString();
    }

    private JsonObject ativacao() {
        return servidor.getEstado().registros("ativacoes").get(0).getAsJsonObject();
    }

    private JsonObject equipamentoNoServidor(long codProduto) {
        for (JsonElement equipamento : servidor.getEstado().dados().getAsJsonArray("equipamentos")) {
            if (equipamento.getAsJsonObject().get("codProduto").getAsLong() == codProduto) {
                return equipamento.getAsJsonObject();
            }
        }
        throw new AssertionError(codProduto);
    }

    private JsonObject materialNoServidor(long codMaterial) {
        for (JsonElement material : servidor.getEstado().dados().getAsJsonArray("materiais")) {
            JsonObject dados = material.getAsJsonObject();
            if (dados.get("codMaterial").getAsLong() == codMaterial && dados.get("codTecnico").getAsLong() == 1L) {
                return dados;
            }
        }
        throw new AssertionError(codMaterial);
    }
}

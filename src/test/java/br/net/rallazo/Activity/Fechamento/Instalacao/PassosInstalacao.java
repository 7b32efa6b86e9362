package br.net.rallazo.Activity.Fechamento.Instalacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.function.Function;

import br.net.rallazo.Activity.Atendimento.DetailOSActivity;
import br.net.rallazo.Class.Atendimento.Atendimento;
import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;
import br.net.rallazo.Enum.ConstanteEnum;
import br.net.rallazo.api.rest.ServidorDeTeste;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.viareal.R;
import servidor.Servidor;

/**
 * The technician's steps on the installation closing screens (rental, PontoUltra, others), which
 * share their layout's ids: opening an order from the start screen, tapping, photos from the
 * gallery, picking equipment, the customer's signature, and what the stand-in recorded.
 */
public final class PassosInstalacao {
    private static final String SELECAO_REAL = "robolectric.useRealSpinnerSelection";
    private static int galeria;

    private PassosInstalacao() {
    }

    /**
     * Starts the stand-in. Spinners select as on a device (the listener hears a change of item once
     * laid out), not as Robolectric's shadow does by default (at every setSelection, which the
     * screens' own re-selection of the saved closing type turns into a loop).
     */
    public static Servidor iniciarServidor() throws IOException {
        System.setProperty(SELECAO_REAL, "true");
        return ServidorDeTeste.iniciar();
    }

    public static void pararServidor(Servidor servidor) {
        System.clearProperty(SELECAO_REAL);
        servidor.parar();
    }

    /** Signs in through the start screen and opens its first order of that service type. */
    public static <T extends Activity> ActivityController<T> abrirPeloInicio(String tipoServico, Class<T> tela) throws Exception {
        DetailOSActivity inicio = Robolectric.buildActivity(DetailOSActivity.class).setup().get();
        ListView lista = inicio.findViewById(R.id.listaAtendimentos);
        ServidorDeTeste.aguardar(() -> lista.getAdapter() != null);
        List<Atendimento> atendimentos = AtendimentoRepository.listar();
        int posicao = 0;
        while (!tipoServico.equals(atendimentos.get(posicao).getTipoServico())) {
            posicao++;
        }
        lista.performItemClick(null, posicao, posicao);
        Intent intent = shadowOf(inicio).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<T> controle = Robolectric.buildActivity(tela, intent).setup();
        aguardarServicos(controle.get(), null);
        return controle;
    }

    /**
     * The concluded installation of the order, as the technician goes: plan activated, the two
     * required photos, one equipment and one material moved, observation, confirmation; the screen
     * left and opened again at the signature; signed, the closing sent. Answers the screen at its end.
     */
    public static <T extends Activity> T instalarEFechar(String tipoServico, Class<T> classe, int botaoMaterial) throws Exception {
        ActivityController<T> controle = abrirPeloInicio(tipoServico, classe);
        T tela = controle.get();
        esperarCard(tela, R.id.instalacaoConluidaCard);
        clicarEAguardarServicos(tela, R.id.avancarAtivarPlano);
        esperarCard(tela, R.id.imagensFechamentoCard);
        anexarFoto(controle, "PADRAO");
        anexarFoto(controle, "CAIXA");
        clicar(tela, R.id.avancarImagem);
        esperarCard(tela, R.id.temMovimentacaoEquipamentoCard);
        marcar(tela, R.id.simMov);
        clicar(tela, R.id.avancarTemMovimentacao);
        esperarCard(tela, R.id.movimentaEquipamentosCard);
        escolherEquipamento(tela, 9001);
        clicar(tela, R.id.avancarEquipamento);
        marcar(tela, R.id.simMovMaterial);
        clicar(tela, R.id.avancarTemMovimentacaoMaterial);
        esperarCard(tela, R.id.movimentaMateriaisCard);
        adicionarMaterial(tela, botaoMaterial, "3");
        clicar(tela, R.id.avancarMaterial);
        escrever(tela, R.id.obsFechamentoInsCon, "Roteador instalado na sala");
        clicar(tela, R.id.avancarObservacaoFechamento);
        esperarCard(tela, R.id.previewFechamentoCard);
        clicar(tela, R.id.avancarPreviewFechamento);
        confirmar();
        esperarCard(tela, R.id.assinaturaFechamentoCard);

        tela = reabrir(controle, classe).get();
        esperarCard(tela, R.id.assinaturaFechamentoCard);
        assinar();
        clicar(tela, R.id.finalizarAtendimento);
        esperarCard(tela, R.id.previewFechamentoCard);
        clicar(tela, R.id.avancarPreviewFechamento);
        esperarCard(tela, R.id.visualizarOSAssinadaCard);
        return tela;
    }

    /** What the stand-in holds after instalarEFechar: the closing, the stock moved, the photos and signature. */
    public static void conferirInstalacao(Servidor servidor, long codAtendimento, long codContrato) {
        JsonObject fechamento = fechamentoRecebido(servidor, codAtendimento);
        assertEquals(143, fechamento.get("idFechamento").getAsLong());
        assertEquals(9001, fechamento.getAsJsonArray("movimentacaoEquipamento").get(0).getAsJsonObject().get("codProduto").getAsLong());
        assertEquals(codContrato, equipamentoNoServidor(servidor, 9001).get("codContrato").getAsLong());
        assertEquals(3.0, fechamento.getAsJsonArray("movimentacaoMaterial").get(0).getAsJsonObject().get("quantidade").getAsDouble(), 0);
        assertEquals(1, servidor.getEstado().registros("ativacoes").size());
        assertEquals(2, servidor.getEstado().registros("imagens").size());
        assertEquals(1, servidor.getEstado().registros("assinaturas").size());
        assertTrue(AtendimentoRepository.buscar(codAtendimento).getFechado());
    }

    /**
     * A reschedule (no activation, photos, stock or signature): the first send finds the server
     * refusing the technician, the second goes through. Answers the screen at its end.
     */
    public static <T extends Activity> T reagendarAposRecusa(Servidor servidor, String tipoServico, Class<T> classe,
                                                            Function<T, Dialog> envio) throws Exception {
        T tela = abrirPeloInicio(tipoServico, classe).get();
        esperarCard(tela, R.id.instalacaoConluidaCard);
        Object antes = ((Spinner) tela.findViewById(R.id.servicoCobranca)).getAdapter();
        ((Spinner) tela.findViewById(R.id.tipoFechamento)).setSelection(1);
        aguardarServicos(tela, antes);
        esperarCard(tela, R.id.observacaoFechamentoCard);
        escrever(tela, R.id.obsFechamentoInsCon, "Cliente pediu outra data");
        clicar(tela, R.id.avancarObservacaoFechamento);
        esperarCard(tela, R.id.previewFechamentoCard);

        JsonObject tecnico = servidor.getEstado().dados().getAsJsonArray("tecnicos").get(0).getAsJsonObject();
        String senha = tecnico.get("senha").getAsString();
        tecnico.addProperty("senha", "trocada");
        clicar(tela, R.id.avancarPreviewFechamento);
        confirmar();
        T enviando = tela;
        ServidorDeTeste.aguardar(() -> !envio.apply(enviando).isShowing());
        assertNull(fechamentoRecebido(servidor, enviando.getIntent().getLongExtra(ConstanteEnum.COD_ATENDIMENTO.getValor(), 0)));
        assertTrue(tela.findViewById(R.id.previewFechamentoCard).isShown());

        tecnico.addProperty("senha", senha);
        clicar(tela, R.id.avancarPreviewFechamento);
        confirmar();
        esperarCard(tela, R.id.visualizarOSAssinadaCard);
        return tela;
    }

    /** What the stand-in holds after reagendarAposRecusa: the reschedule alone. */
    public static void conferirReagendamento(Servidor servidor, long codAtendimento) {
        JsonObject fechamento = fechamentoRecebido(servidor, codAtendimento);
        assertEquals(381, fechamento.get("idFechamento").getAsLong());
        assertTrue(fechamento.get("justificativaReagendamento").getAsString().contains("Reagendado: Reagendado pelo cliente"));
        assertFalse(fechamento.has("movimentacaoEquipamento"));
        assertFalse(fechamento.has("movimentacaoMaterial"));
        assertEquals(0, servidor.getEstado().registros("ativacoes").size());
        assertEquals(0, servidor.getEstado().registros("assinaturas").size());
        assertTrue(AtendimentoRepository.buscar(codAtendimento).getFechado());
    }

    /** Leaves the screen and opens the same order again, as the technician coming back to it. */
    public static <T extends Activity> ActivityController<T> reabrir(ActivityController<T> controle, Class<T> tela) throws InterruptedException {
        Intent intent = controle.get().getIntent();
        controle.pause().stop().destroy();
        ActivityController<T> reaberta = Robolectric.buildActivity(tela, intent).setup();
        aguardarServicos(reaberta.get(), null);
        return reaberta;
    }

    public static void esperarCard(Activity tela, int card) throws InterruptedException {
        ServidorDeTeste.aguardar(() -> tela.findViewById(card).getVisibility() == View.VISIBLE);
    }

    /**
     * Each choice of closing type (the screen's start, a reload) asks the server for its services and
     * sets the cards again when they come: waits for that answer, so the next step is not undone.
     */
    public static void aguardarServicos(Activity tela, Object antes) throws InterruptedException {
        Spinner servicos = tela.findViewById(R.id.servicoCobranca);
        ServidorDeTeste.aguardar(() -> servicos.getAdapter() != null && servicos.getAdapter() != antes);
    }

    public static void clicarEAguardarServicos(Activity tela, int botao) throws InterruptedException {
        Object antes = ((Spinner) tela.findViewById(R.id.servicoCobranca)).getAdapter();
        clicar(tela, botao);
        aguardarServicos(tela, antes);
    }

    public static void clicar(Activity tela, int botao) {
        tela.findViewById(botao).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static void marcar(Activity tela, int opcao) {
        ((RadioButton) tela.findViewById(opcao)).setChecked(true);
    }

    public static void escrever(Activity tela, int campo, String texto) {
        ((EditText) tela.findViewById(campo)).setText(texto);
    }

    /** A photo of that type picked in the gallery, as the technician does in the image card. */
    public static void anexarFoto(ActivityController<? extends Activity> controle, String tipo) throws InterruptedException {
        Activity tela = controle.get();
        clicar(tela, R.id.addImageDocumento);
        Dialog escolha = ShadowDialog.getLatestDialog();
        RadioGroup tipos = escolha.findViewById(R.id.radioGroup);
        for (int i = 0; i < tipos.getChildCount(); i++) {
            RadioButton opcao = (RadioButton) tipos.getChildAt(i);
            opcao.setChecked(opcao.getText().toString().startsWith(tipo));
        }
        escolha.findViewById(R.id.galeria).performClick();
        Bitmap foto = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        foto.eraseColor(0xFF3366AA);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        foto.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        Uri escolhida = Uri.parse("content://galeria/" + (++galeria));
        shadowOf(tela.getContentResolver()).registerInputStream(escolhida, new ByteArrayInputStream(bytes.toByteArray()));
        voltarDe(controle, new Intent().setData(escolhida));
    }

    /** Picks that equipment among the suggestions of the equipment field, as a tap on it does. */
    public static void escolherEquipamento(Activity tela, long codProduto) throws InterruptedException {
        AutoCompleteTextView campo = tela.findViewById(R.id.equipamentosAutoComplete);
        ServidorDeTeste.aguardar(() -> campo.getAdapter() != null && campo.getAdapter().getCount() > 0);
        ListAdapter oferta = campo.getAdapter();
        int posicao = 0;
        while (((Equipamento) oferta.getItem(posicao)).getCodProduto() != codProduto) {
            posicao++;
        }
        campo.setText(oferta.getItem(posicao).toString(), false);
        campo.getOnItemClickListener().onItemClick(null, null, posicao, posicao);
    }

    /** Back from the gallery the screen started for a result, through the lifecycle. */
    private static void voltarDe(ActivityController<? extends Activity> controle, Intent resposta) throws InterruptedException {
        ShadowActivity.IntentForResult pedido = shadowOf(controle.get()).getNextStartedActivityForResult();
        assertNotNull(pedido);
        Object antes = ((Spinner) controle.get().findViewById(R.id.servicoCobranca)).getAdapter();
        controle.pause().stop().restart();
        shadowOf(controle.get()).receiveResult(pedido.intent, Activity.RESULT_OK, resposta);
        controle.resume();
        aguardarServicos(controle.get(), antes);
    }

    /** A quantity of the first material of the stock, through the material dialog. */
    public static void adicionarMaterial(Activity tela, int botao, String quantidade) {
        clicar(tela, botao);
        Dialog selecao = ShadowDialog.getLatestDialog();
        ((EditText) selecao.findViewById(R.id.quantidade)).setText(quantidade);
        selecao.findViewById(R.id.adicionar).performClick();
    }

    /** Confirms the closing's data in the dialog the preview's button opens. */
    public static void confirmar() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The customer signs in the signature dialog the screen opened. */
    public static void assinar() {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        View quadro = ((FrameLayout) dialogo.findViewById(R.id.areaAssinatura)).getChildAt(0);
        quadro.layout(0, 0, 300, 120);
        long agora = SystemClock.uptimeMillis();
        quadro.dispatchTouchEvent(MotionEvent.obtain(agora, agora, MotionEvent.ACTION_DOWN, 10, 10, 0));
        quadro.dispatchTouchEvent(MotionEvent.obtain(agora, agora + 10, MotionEvent.ACTION_MOVE, 200, 90, 0));
        dialogo.findViewById(R.id.confirmar).performClick();
    }

    public static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    /** The closing the stand-in recorded for that order, or null. */
    public static JsonObject fechamentoRecebido(Servidor servidor, long codAtendimento) {
        for (JsonElement fechamento : servidor.getEstado().registros("fechamentos")) {
            if (fechamento.getAsJsonObject().get("codAtendimento").getAsLong() == codAtendimento) {
                return fechamento.getAsJsonObject();
            }
        }
        return null;
    }

    /** The stand-in's record of that equipment. */
    public static JsonObject equipamentoNoServidor(Servidor servidor, long codProduto) {
        for (JsonElement equipamento : servidor.getEstado().dados().getAsJsonArray("equipamentos")) {
            if (equipamento.getAsJsonObject().get("codProduto").getAsLong() == codProduto) {
                return equipamento.getAsJsonObject();
            }
        }
        return null;
    }
}

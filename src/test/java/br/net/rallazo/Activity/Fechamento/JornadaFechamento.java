package br.net.rallazo.Activity.Fechamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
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

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import br.net.rallazo.Activity.Atendimento.DetailOSActivity;
import br.net.rallazo.Class.Atendimento.Atendimento;
import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;
import br.net.rallazo.Enum.ConstanteEnum;
import br.net.rallazo.api.rest.Conexao;
import br.net.rallazo.api.rest.ServidorDeTeste;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.estoque.EquipamentoRepository;
import br.net.rallazo.viareal.R;
import servidor.Servidor;

/**
 * What every closing screen's test does as the technician: the stand-in started for each test, the
 * order opened from the start screen, taps and dialogs, the stock, photos, the customer's
 * signature, and what the stand-in holds afterwards. A screen's test extends it (or its kind's
 * journey) and reads as the job's steps.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JornadaFechamento {
    private static final String SELECAO_REAL = "robolectric.useRealSpinnerSelection";

    protected Servidor servidor;

    @Before
    public void iniciarServidor() throws Exception {
        servidor = iniciar();
    }

    /** The stand-in stops; the main looper runs what a failed step left posted (ButterKnife's debounce gives the next test its clicks so). */
    @After
    public void pararServidor() {
        parar(servidor);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Starts the stand-in; the technician granted the camera and the location. Spinners select as on
     * a device (the listener hears a change of item once laid out), not as Robolectric's shadow does
     * by default (at once, on every setSelection, even of the item already selected, which the
     * screens' own re-selection of a saved closing type or repeater turns into a loop). FileProvider
     * keeps the folders of the first app it served; each test's app has its own.
     */
    public static Servidor iniciar() throws Exception {
        System.setProperty(SELECAO_REAL, "true");
        Field pastas = FileProvider.class.getDeclaredField("sCache");
        pastas.setAccessible(true);
        ((Map<?, ?>) pastas.get(null)).clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return ServidorDeTeste.iniciar();
    }

    public static void parar(Servidor servidor) {
        System.clearProperty(SELECAO_REAL);
        servidor.parar();
    }

    /** Opens the first listed order of that service type. */
    public static <T extends Activity> ActivityController<T> abrir(String tipoServico, Class<T> classe) throws Exception {
        return abrir(atendimento -> tipoServico.equals(atendimento.getTipoServico()), classe);
    }

    public static <T extends Activity> ActivityController<T> abrir(long codAtendimento, Class<T> classe) throws Exception {
        return abrir(atendimento -> atendimento.getCodAtendimento() == codAtendimento, classe);
    }

    /** The start signs in and lists; the order is tapped there and the screen it starts, with the order's code, is built. */
    private static <T extends Activity> ActivityController<T> abrir(Predicate<Atendimento> ordem, Class<T> classe) throws Exception {
        DetailOSActivity inicio = Robolectric.buildActivity(DetailOSActivity.class).setup().get();
        ListView lista = inicio.findViewById(R.id.listaAtendimentos);
        aguardar(() -> lista.getAdapter() != null);
        List<Atendimento> atendimentos = AtendimentoRepository.listar();
        int posicao = 0;
        while (!ordem.test(atendimentos.get(posicao))) {
            posicao++;
        }
        lista.performItemClick(null, posicao, posicao);
        Intent intent = shadowOf(inicio).getNextStartedActivity();
        assertEquals(classe.getName(), intent.getComponent().getClassName());
        assertEquals(atendimentos.get(posicao).getCodAtendimento().longValue(),
                intent.getLongExtra(ConstanteEnum.COD_ATENDIMENTO.getValor(), 0L));
        return construir(classe, intent);
    }

    /** Leaves the screen and opens the same order again, as the technician coming back to it. */
    public static <T extends Activity> ActivityController<T> reabrir(ActivityController<T> controle) throws Exception {
        @SuppressWarnings("unchecked")
        Class<T> classe = (Class<T>) controle.get().getClass();
        controle.pause().stop().destroy();
        return construir(classe, controle.getIntent());
    }

    /**
     * Builds the screen. One that charges services is ready once its first closing type's services
     * came: their answer sets the cards again, so the technician acts after it.
     */
    private static <T extends Activity> ActivityController<T> construir(Class<T> classe, Intent intent) throws Exception {
        ActivityController<T> controle = Robolectric.buildActivity(classe, intent).setup();
        if (controle.get().findViewById(R.id.servicoCobranca) != null) {
            aguardarServicos(controle.get(), null);
        }
        return controle;
    }

    public static void aguardar(BooleanSupplier pronto) throws InterruptedException {
        ServidorDeTeste.aguardar(pronto);
    }

    public static void esperarCard(Activity tela, int card) throws InterruptedException {
        aguardar(() -> visivel(tela, card));
    }

    /** Until no request to the stand-in is under way and every answer reached the screen. */
    public static void esperarRespostas() throws InterruptedException {
        int[] quietas = {0};
        aguardar(() -> {
            boolean quieta = shadowOf(Looper.getMainLooper()).isIdle() && Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(linha -> linha.getName().startsWith("OkHttp http"));
            quietas[0] = quieta ? quietas[0] + 1 : 0;
            return quietas[0] >= 10;
        });
    }

    /** The adapter of the screen's charged services, set anew each time a closing type's services come. */
    public static Object servicos(Activity tela) {
        return ((Spinner) tela.findViewById(R.id.servicoCobranca)).getAdapter();
    }

    /** Waits for the services asked for after the adapter was antes (null: the first ones). */
    public static void aguardarServicos(Activity tela, Object antes) throws InterruptedException {
        aguardar(() -> servicos(tela) != null && servicos(tela) != antes);
    }

    /** Another closing type, once its services came. */
    public static void escolherTipoFechamento(Activity tela, int posicao) throws InterruptedException {
        Object antes = servicos(tela);
        ((Spinner) tela.findViewById(R.id.tipoFechamento)).setSelection(posicao);
        aguardarServicos(tela, antes);
    }

    /**
     * An observation typed on the shown observation card and carried on is the one the field holds
     * when the order is opened again, not the order's own.
     */
    public static void observacaoDigitadaVoltaAoReabrir(ActivityController<? extends Activity> controle, int campo,
                                                        int avancar) throws Exception {
        ((EditText) controle.get().findViewById(campo)).setText("Cabo trocado na caixa");
        clicar(controle.get(), avancar);
        Activity reaberta = reabrir(controle).get();
        assertEquals("Cabo trocado na caixa", ((EditText) reaberta.findViewById(campo)).getText().toString());
    }

    public static boolean visivel(Activity tela, int id) {
        return tela.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * A tap on a view the technician sees, which handles it. The main looper runs after it: the
     * screens' debounced clicks take the next one only then.
     */
    public static void clicar(View botao) {
        assertTrue(botao + " fora da tela", botao.isShown());
        assertTrue(botao + " sem ação", botao.performClick());
        ShadowLooper.idleMainLooper();
    }

    public static void clicar(Activity tela, int id) {
        clicar(tela.findViewById(id));
    }

    /** Answers a yes/no card and advances it. */
    public static void responder(Activity tela, int opcao, int avancar) {
        responder((RadioButton) tela.findViewById(opcao), tela.findViewById(avancar));
    }

    public static void responder(RadioButton opcao, View avancar) {
        opcao.setChecked(true);
        clicar(avancar);
    }

    public static void escrever(Activity tela, int campo, String texto) {
        ((EditText) tela.findViewById(campo)).setText(texto);
    }

    /** The positive button of the dialog on top (a confirmation). */
    public static void confirmar() {
        clicar(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Picks an item of the list dialog on top. */
    public static void escolher(int posicao) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, posicao, posicao);
        ShadowLooper.idleMainLooper();
    }

    /** Picks the equipment of that code among the field's suggestions, as a tap on it does. */
    public static void escolherEquipamento(AutoCompleteTextView campo, long codProduto) {
        ListAdapter sugestoes = campo.getAdapter();
        for (int i = 0; i < sugestoes.getCount(); i++) {
            Equipamento equipamento = (Equipamento) sugestoes.getItem(i);
            if (equipamento.getCodProduto() == codProduto) {
                campo.setText(equipamento.toString(), false);
                campo.getOnItemClickListener().onItemClick(null, null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("equipamento " + codProduto + " fora das sugestões");
    }

    /** That quantity of the stock's first material, through the material dialog the button opens. */
    public static void escolherMaterial(View botao, String quantidade) {
        clicar(botao);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        ((EditText) dialogo.findViewById(R.id.quantidade)).setText(quantidade);
        clicar(dialogo.findViewById(R.id.adicionar));
    }

    /** The first ONU of the technician's stock, chosen and confirmed in the ONU dialog; then the supplier's models it asks for. */
    public static void escolherOnu(Activity tela) throws InterruptedException {
        clicar(tela, R.id.selecionarOnu);
        Dialog onus = ShadowDialog.getLatestDialog();
        RecyclerView lista = onus.findViewById(R.id.listOnu);
        lista.measure(0, 0);
        lista.layout(0, 0, 600, 1200);
        lista.findViewHolderForAdapterPosition(0).itemView.performClick();
        clicar(onus.findViewById(R.id.confirmar));
        esperarRespostas();
    }

    /** The equipment's provisioning asked for, confirmed, and started in its dialog. */
    public static void provisionar(Activity tela) {
        clicar(tela, R.id.provisionarEquipamento);
        confirmar();
        clicar(ShadowDialog.getLatestDialog().findViewById(R.id.provisionar));
    }

    /** The device joins a Wi-Fi network, as the one the contract's connection is checked on. */
    public static void conectarWifi(Context contexto) {
        shadowOf((ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    /** The barcode scanner the screen opened reads that code. */
    public static void lerCodigo(Activity tela, String codigo) {
        devolver(tela, new Intent().putExtra("SCAN_RESULT", codigo));
    }

    /** The activity the screen started last answers with that result. */
    public static void devolver(Activity tela, Intent resposta) {
        shadowOf(tela).receiveResult(shadowOf(tela).getNextStartedActivity(), Activity.RESULT_OK, resposta);
        ShadowLooper.idleMainLooper();
    }

    /**
     * A photo of that type through the button: the type dialog, the camera (which writes a picture
     * into the file the screen made for it) and its answer.
     */
    public static void fotografar(Activity tela, View adicionar, String tipo) throws IOException {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Camera";
        shadowOf(tela.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        clicar(marcarTipo(adicionar, tipo).findViewById(R.id.tirarFoto));
        Intent foto = shadowOf(tela).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, foto.getAction());
        for (File arquivo : tela.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()) {
            if (arquivo.length() == 0 && arquivo.getName().startsWith(tipo + "_")) {
                try (FileOutputStream saida = new FileOutputStream(arquivo)) {
                    imagem(saida);
                }
            }
        }
        shadowOf(tela).receiveResult(foto, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
    }

    /** A photo of that type picked in the gallery through the button. */
    public static void anexarDaGaleria(Activity tela, View adicionar, String tipo) throws IOException {
        devolver(tela, escolherNaGaleria(tela, adicionar, tipo));
    }

    /** The type dialog and the gallery: answers what the gallery gives back, a picture of the cache. */
    public static Intent escolherNaGaleria(Activity tela, View adicionar, String tipo) throws IOException {
        clicar(marcarTipo(adicionar, tipo).findViewById(R.id.galeria));
        File imagem = File.createTempFile("galeria", ".jpg", tela.getCacheDir());
        try (FileOutputStream saida = new FileOutputStream(imagem)) {
            imagem(saida);
        }
        return new Intent().setData(Uri.fromFile(imagem));
    }

    /** Taps the photo button and checks that type in the type dialog it opens. */
    private static Dialog marcarTipo(View adicionar, String tipo) {
        clicar(adicionar);
        Dialog tipos = ShadowDialog.getLatestDialog();
        RadioGroup grupo = tipos.findViewById(R.id.radioGroup);
        for (int i = 0; i < grupo.getChildCount(); i++) {
            if (((RadioButton) grupo.getChildAt(i)).getText().toString().startsWith(tipo)) {
                grupo.check(grupo.getChildAt(i).getId());
            }
        }
        return tipos;
    }

    private static void imagem(OutputStream saida) {
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, saida);
    }

    /** The customer signs in the signature dialog the screen opens, and confirms. */
    public static void assinar() throws InterruptedException {
        aguardar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.areaAssinatura) != null);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        View quadro = ((FrameLayout) dialogo.findViewById(R.id.areaAssinatura)).getChildAt(0);
        quadro.layout(0, 0, 300, 120);
        long agora = SystemClock.uptimeMillis();
        quadro.dispatchTouchEvent(MotionEvent.obtain(agora, agora, MotionEvent.ACTION_DOWN, 10, 10, 0));
        quadro.dispatchTouchEvent(MotionEvent.obtain(agora, agora + 10, MotionEvent.ACTION_MOVE, 200, 90, 0));
        clicar(dialogo.findViewById(R.id.confirmar));
    }

    /** Whether the app's store holds that equipment as the technician's. */
    public static boolean doTecnicoNoApp(long codProduto) {
        for (Equipamento equipamento : EquipamentoRepository.buscarPorTecnico(1L)) {
            if (equipamento.getCodProduto() == codProduto) {
                return true;
            }
        }
        return false;
    }

    /** The stand-in's item of that list whose key has that value, e.g. ("atendimentos", "codAtendimento", 1011). */
    protected JsonObject noServidor(String lista, String chave, long valor) {
        for (JsonElement item : servidor.getEstado().dados().getAsJsonArray(lista)) {
            if (item.getAsJsonObject().get(chave).getAsLong() == valor) {
                return item.getAsJsonObject();
            }
        }
        throw new AssertionError(lista + " sem " + valor);
    }

    /** The stand-in's record of an equipment (its owner: codTecnico or codContrato). */
    protected JsonObject equipamentoNoServidor(long codProduto) {
        return noServidor("equipamentos", "codProduto", codProduto);
    }

    /** The stand-in's stock of a material of technician 1, the one the tests sign in as. */
    protected double materialNoServidor(long codMaterial) {
        for (JsonElement elemento : servidor.getEstado().dados().getAsJsonArray("materiais")) {
            JsonObject material = elemento.getAsJsonObject();
            if (material.get("codTecnico").getAsLong() == 1L && material.get("codMaterial").getAsLong() == codMaterial) {
                return material.get("quantidadeMaterial").getAsDouble();
            }
        }
        throw new AssertionError("material " + codMaterial);
    }

    /** The closing the stand-in recorded for the order, or null. */
    protected JsonObject fechamentoRecebido(long codAtendimento) {
        for (JsonElement fechamento : servidor.getEstado().registros("fechamentos")) {
            if (fechamento.getAsJsonObject().get("codAtendimento").getAsLong() == codAtendimento) {
                return fechamento.getAsJsonObject();
            }
        }
        return null;
    }

    /** The closing the stand-in recorded last, or null. */
    protected JsonObject ultimoFechamento() {
        JsonArray fechamentos = servidor.getEstado().registros("fechamentos");
        return fechamentos.size() == 0 ? null : fechamentos.get(fechamentos.size() - 1).getAsJsonObject();
    }

    /** The one closing the stand-in recorded. */
    protected JsonObject unicoFechamento() {
        assertEquals(1, servidor.getEstado().registros("fechamentos").size());
        return servidor.getEstado().registros("fechamentos").get(0).getAsJsonObject();
    }

    /** The stand-in refuses the technician's sign-in (his password changed there) until aceitarEntrada. */
    protected void recusarEntrada() {
        tecnico().addProperty("senha", "trocada");
    }

    protected void aceitarEntrada() {
        tecnico().addProperty("senha", Conexao.configuracao("senha"));
    }

    private JsonObject tecnico() {
        return servidor.getEstado().dados().getAsJsonArray("tecnicos").get(0).getAsJsonObject();
    }
}

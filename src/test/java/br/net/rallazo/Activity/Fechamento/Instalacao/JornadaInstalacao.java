package br.net.rallazo.Activity.Fechamento.Instalacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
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

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import br.net.rallazo.Activity.Atendimento.DetailOSActivity;
import br.net.rallazo.Class.Atendimento.Atendimento;
import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;
import br.net.rallazo.api.rest.ServidorDeTeste;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.viareal.R;
import servidor.Servidor;

/**
 * What the installation screens' tests do as the technician: open an order from the start, take
 * photos, answer dialogs, sign, and read what the server stand-in holds afterwards.
 */
public final class JornadaInstalacao {
    private static final String SELECAO_REAL = "robolectric.useRealSpinnerSelection";

    private JornadaInstalacao() {
    }

    /**
     * Starts the stand-in. Spinners select as on a device (the listener hears a change of item once
     * laid out), not as Robolectric's shadow does by default (at once, on every setSelection, even of
     * the item already selected, which the screens' own re-selection would turn into a loop).
     */
    public static Servidor iniciar() throws Exception {
        System.setProperty(SELECAO_REAL, "true");
        // FileProvider keeps the folders of the first app it served; each test's app has its own.
        Field pastas = FileProvider.class.getDeclaredField("sCache");
        pastas.setAccessible(true);
        ((Map<?, ?>) pastas.get(null)).clear();
        return ServidorDeTeste.iniciar();
    }

    public static void parar(Servidor servidor) {
        System.clearProperty(SELECAO_REAL);
        servidor.parar();
    }

    /** Signs in from the start, opens the first order of that service type and builds its screen. */
    public static <T extends Activity> T abrir(String tipoServico, Class<T> classe) throws Exception {
        DetailOSActivity inicio = Robolectric.buildActivity(DetailOSActivity.class).setup().get();
        ListView lista = inicio.findViewById(R.id.listaAtendimentos);
        ServidorDeTeste.aguardar(() -> lista.getCount() > 0);
        List<Atendimento> atendimentos = AtendimentoRepository.listar();
        int posicao = 0;
        while (!tipoServico.equals(atendimentos.get(posicao).getTipoServico())) {
            posicao++;
        }
        lista.performItemClick(null, posicao, posicao);
        Intent intent = shadowOf(inicio).getNextStartedActivity();
        assertEquals(classe.getName(), intent.getComponent().getClassName());
        T tela = Robolectric.buildActivity(classe, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return tela;
    }

    public static void aguardar(BooleanSupplier pronto) throws InterruptedException {
        ServidorDeTeste.aguardar(pronto);
    }

    public static void aguardarVisivel(View view) throws InterruptedException {
        aguardar(view::isShown);
    }

    public static void clicar(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The positive button of the dialog on top (a confirmation). */
    public static void confirmar() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks an item of the list dialog on top. */
    public static void escolher(int posicao) {
        ListView itens = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        itens.performItemClick(itens.getChildAt(posicao), posicao, posicao);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Adds a photo of that type through the screen's image button: the type dialog, the camera
     * (which writes a picture into the screen's file) and its result.
     */
    public static void fotografar(Activity tela, View adicionar, String tipo) throws Exception {
        shadowOf(tela.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Camera";
        shadowOf(tela.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        clicar(adicionar);
        Dialog tipos = ShadowDialog.getLatestDialog();
        RadioGroup grupo = tipos.findViewById(R.id.radioGroup);
        for (int i = 0; i < grupo.getChildCount(); i++) {
            RadioButton opcao = (RadioButton) grupo.getChildAt(i);
            if (opcao.getText().toString().startsWith(tipo)) {
                opcao.performClick();
            }
        }
        clicar(tipos.findViewById(R.id.tirarFoto));
        Intent foto = shadowOf(tela).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, foto.getAction());
        for (File arquivo : tela.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()) {
            if (arquivo.length() == 0 && arquivo.getName().startsWith(tipo + "_")) {
                try (FileOutputStream saida = new FileOutputStream(arquivo)) {
                    Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, saida);
                }
            }
        }
        shadowOf(tela).receiveResult(foto, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
    }

    /** The customer signs in the signature dialog on top and confirms. */
    public static void assinar() {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        View quadro = ((FrameLayout) dialogo.findViewById(R.id.areaAssinatura)).getChildAt(0);
        quadro.layout(0, 0, 300, 120);
        long agora = SystemClock.uptimeMillis();
        quadro.dispatchTouchEvent(MotionEvent.obtain(agora, agora, MotionEvent.ACTION_DOWN, 10, 10, 0));
        quadro.dispatchTouchEvent(MotionEvent.obtain(agora, agora + 10, MotionEvent.ACTION_MOVE, 200, 90, 0));
        clicar(dialogo.findViewById(R.id.confirmar));
    }

    /** Picks the equipment of that code among the field's suggestions, as the technician does. */
    public static void escolherEquipamento(AutoCompleteTextView campo, long codProduto) {
        ListAdapter sugestoes = campo.getAdapter();
        for (int i = 0; i < sugestoes.getCount(); i++) {
            Equipamento equipamento = (Equipamento) sugestoes.getItem(i);
            if (equipamento.getCodProduto() == codProduto) {
                campo.setText(equipamento.toString(), false);
                campo.getOnItemClickListener().onItemClick(null, null, i, i);
                return;
            }
        }
        throw new AssertionError("equipamento " + codProduto);
    }

    /** Moves the first material of the stock, in that quantity, through the material dialog on top. */
    public static void moverMaterial(String quantidade) {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        ShadowLooper.idleMainLooper();
        ((EditText) dialogo.findViewById(R.id.quantidade)).setText(quantidade);
        clicar(dialogo.findViewById(R.id.adicionar));
    }

    /** An item of the stand-in's stock or customers' equipment, as the server holds it now. */
    public static JsonObject equipamento(Servidor servidor, long codProduto) {
        for (JsonElement equipamento : servidor.getEstado().dados().getAsJsonArray("equipamentos")) {
            if (equipamento.getAsJsonObject().get("codProduto").getAsLong() == codProduto) {
                return equipamento.getAsJsonObject();
            }
        }
        return null;
    }

    public static double quantidadeMaterial(Servidor servidor, long codTecnico, long codMaterial) {
        for (JsonElement elemento : servidor.getEstado().dados().getAsJsonArray("materiais")) {
            JsonObject material = elemento.getAsJsonObject();
            if (material.get("codTecnico").getAsLong() == codTecnico && material.get("codMaterial").getAsLong() == codMaterial) {
                return material.get("quantidadeMaterial").getAsDouble();
            }
        }
        throw new AssertionError("material " + codMaterial);
    }

    /** The one closing the stand-in recorded. */
    public static JsonObject fechamentoRecebido(Servidor servidor) {
        assertEquals(1, servidor.getEstado().registros("fechamentos").size());
        JsonObject fechamento = servidor.getEstado().registros("fechamentos").get(0).getAsJsonObject();
        assertNotNull(fechamento);
        return fechamento;
    }
}

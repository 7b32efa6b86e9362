package br.net.rallazo.Activity.Fechamento.Migracao;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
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
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import br.net.rallazo.Activity.Atendimento.DetailOSActivity;
import br.net.rallazo.Adapter.autocomplete.EquipamentosAutoCompleteAdapter;
import br.net.rallazo.Class.Atendimento.Atendimento;
import br.net.rallazo.api.rest.ServidorDeTeste;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.viareal.R;
import servidor.Servidor;

/** What the technician does on a migration closing screen, as the migration screens' tests walk it. */
public final class PassosMigracao {
    private static final String SELECAO_REAL = "robolectric.useRealSpinnerSelection";

    private PassosMigracao() {
    }

    /**
     * Starts the stand-in. Spinners then report a selection as Android does, when it changes
     * (Robolectric's default reports each setSelection at once, which the screens don't expect).
     */
    public static Servidor iniciar() throws Exception {
        System.setProperty(SELECAO_REAL, "true");
        // FileProvider keeps the folders of the first test's app for the whole run; each test has its own.
        Field pastas = FileProvider.class.getDeclaredField("sCache");
        pastas.setAccessible(true);
        ((Map<?, ?>) pastas.get(null)).clear();
        return ServidorDeTeste.iniciar();
    }

    public static void parar(Servidor servidor) {
        System.clearProperty(SELECAO_REAL);
        servidor.parar();
    }

    /** Starts the app, which signs in and lists the orders, and opens the order of that service type. */
    public static <T extends Activity> ActivityController<T> abrir(Class<T> tela, String tipoServico) throws Exception {
        DetailOSActivity inicio = Robolectric.buildActivity(DetailOSActivity.class).setup().get();
        ListView lista = inicio.findViewById(R.id.listaAtendimentos);
        aguardar(() -> lista.getAdapter() != null);
        List<Atendimento> atendimentos = AtendimentoRepository.listar();
        int posicao = 0;
        while (!tipoServico.equals(atendimentos.get(posicao).getTipoServico())) {
            posicao++;
        }
        lista.performItemClick(null, posicao, posicao);
        Intent intent = shadowOf(inicio).getNextStartedActivity();
        assertEquals(tela.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(tela, intent).setup();
    }

    public static void aguardar(BooleanSupplier pronto) throws InterruptedException {
        ServidorDeTeste.aguardar(pronto);
    }

    public static void esperar() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean visivel(Activity tela, int id) {
        return tela.findViewById(id).getVisibility() == View.VISIBLE;
    }

    public static void clicar(Activity tela, int id) {
        tela.findViewById(id).performClick();
        esperar();
    }

    public static void responder(Activity tela, int opcao, int avancar) {
        ((RadioButton) tela.findViewById(opcao)).setChecked(true);
        clicar(tela, avancar);
    }

    /** The positive button of the confirmation on top. */
    public static void confirmar() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar();
    }

    /** Picks the equipment in the field, as from its suggestions, which adds it to the moved ones. */
    public static void escolher(AutoCompleteTextView campo, EquipamentosAutoCompleteAdapter oferecidos, long codProduto) {
        int posicao = 0;
        while (oferecidos.getItem(posicao).getCodProduto() != codProduto) {
            posicao++;
        }
        campo.setText(oferecidos.getItem(posicao).toString(), false);
        campo.getOnItemClickListener().onItemClick(null, null, posicao, posicao);
        esperar();
    }

    /** Moves that quantity of the first material of the stock. */
    public static void usarMaterial(Activity tela, int adicionarMaterial, String quantidade) {
        clicar(tela, adicionarMaterial);
        Dialog material = ShadowDialog.getLatestDialog();
        ((EditText) material.findViewById(R.id.quantidade)).setText(quantidade);
        material.findViewById(R.id.adicionar).performClick();
        esperar();
    }

    /** The stand-in's item of that list whose key has that value, e.g. ("equipamentos", "codProduto", 9006). */
    public static JsonObject doServidor(Servidor servidor, String lista, String chave, long valor) {
        for (JsonElement item : servidor.getEstado().dados().getAsJsonArray(lista)) {
            if (item.getAsJsonObject().get(chave).getAsLong() == valor) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    /** Takes a photo of that type: the camera writes a picture into the file the screen made. */
    public static void fotografar(Activity tela, int adicionarImagem, String tipo) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        clicar(tela, adicionarImagem);
        Dialog tipos = ShadowDialog.getLatestDialog();
        RadioGroup grupo = tipos.findViewById(R.id.radioGroup);
        for (int i = 0; i < grupo.getChildCount(); i++) {
            RadioButton opcao = (RadioButton) grupo.getChildAt(i);
            opcao.setChecked(opcao.getText().toString().startsWith(tipo));
        }
        tipos.findViewById(R.id.tirarFoto).performClick();
        Intent captura = shadowOf(tela).getNextStartedActivityForResult().intent;
        File pasta = tela.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File foto = null;
        for (File arquivo : pasta.listFiles()) {
            if (foto == null || arquivo.lastModified() >= foto.lastModified()) {
                foto = arquivo;
            }
        }
        try (FileOutputStream saida = new FileOutputStream(foto)) {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, saida);
        }
        shadowOf(tela).receiveResult(captura, Activity.RESULT_OK, new Intent());
        esperar();
    }

    /** The customer signs in the signature dialog on top and confirms. */
    public static void assinar() {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        View quadro = ((FrameLayout) dialogo.findViewById(R.id.areaAssinatura)).getChildAt(0);
        quadro.layout(0, 0, 300, 120);
        long agora = SystemClock.uptimeMillis();
        quadro.dispatchTouchEvent(MotionEvent.obtain(agora, agora, MotionEvent.ACTION_DOWN, 10, 10, 0));
        quadro.dispatchTouchEvent(MotionEvent.obtain(agora, agora + 10, MotionEvent.ACTION_MOVE, 200, 90, 0));
        dialogo.findViewById(R.id.confirmar).performClick();
        esperar();
    }
}

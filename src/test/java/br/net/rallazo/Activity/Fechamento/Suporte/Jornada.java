package br.net.rallazo.Activity.Fechamento.Suporte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import br.net.rallazo.Activity.Atendimento.DetailOSActivity;
import br.net.rallazo.Class.Atendimento.Atendimento;
import br.net.rallazo.api.rest.ServidorDeTeste;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.viareal.R;
import servidor.Servidor;

/**
 * What the support screens' jobs share: the order opened from the start, the technician's taps,
 * a photo from the gallery, the customer's signature, and what the stand-in recorded.
 */
public final class Jornada {
    private Jornada() {
    }

    /**
     * Starts the stand-in. The spinners select as on a device: Robolectric's default fires the
     * listener on every setSelection, even of the item already selected, which the screens do
     * while they restore a confirmed closing.
     */
    public static Servidor iniciar() throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        return ServidorDeTeste.iniciar();
    }

    public static void parar(Servidor servidor) {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        servidor.parar();
    }

    /** Signs in from the start, taps the first order of that kind and builds the screen it opens. */
    public static <T extends Activity> T abrirPeloInicio(String tipoServico, Class<T> tela) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION);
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
        assertEquals(tela.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(tela, intent).setup().get();
    }

    public static void aguardar(BooleanSupplier pronto) throws InterruptedException {
        ServidorDeTeste.aguardar(pronto);
    }

    public static boolean visivel(Activity tela, int id) {
        return tela.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps a button of the card on show; the looper runs so the next tap is not debounced. */
    public static void clicar(Activity tela, int id) {
        View botao = tela.findViewById(id);
        assertTrue(tela.getResources().getResourceEntryName(id) + " fora da tela", botao.isShown());
        botao.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void marcar(Activity tela, int id) {
        ((RadioButton) tela.findViewById(id)).setChecked(true);
    }

    /** Adds a photo of the first type offered, picked from the gallery. */
    public static void anexarFotoDaGaleria(Activity tela) {
        clicar(tela, R.id.addImageDocumento);
        Dialog escolha = ShadowDialog.getLatestDialog();
        RadioGroup tipos = escolha.findViewById(R.id.radioGroup);
        ((RadioButton) tipos.getChildAt(tipos.getChildCount() - 1)).setChecked(true);
        escolha.findViewById(R.id.galeria).performClick();
        Uri uri = Uri.parse("content://galeria/foto.jpg");
        Bitmap foto = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        foto.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        foto.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(tela.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(tela).receiveResult(shadowOf(tela).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The scanner opened by the screen reads that barcode. */
    public static void lerCodigo(Activity tela, String codigo) {
        shadowOf(tela).receiveResult(shadowOf(tela).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", codigo));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirms the dialog on show (the confirmation of the closing's data). */
    public static void confirmar() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The customer signs in the signature dialog on show. */
    public static void assinar() {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        View quadro = ((FrameLayout) dialogo.findViewById(R.id.areaAssinatura)).getChildAt(0);
        quadro.layout(0, 0, 300, 120);
        long agora = SystemClock.uptimeMillis();
        quadro.dispatchTouchEvent(MotionEvent.obtain(agora, agora, MotionEvent.ACTION_DOWN, 10, 10, 0));
        quadro.dispatchTouchEvent(MotionEvent.obtain(agora, agora + 10, MotionEvent.ACTION_MOVE, 200, 90, 0));
        dialogo.findViewById(R.id.confirmar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last closing the stand-in recorded. */
    public static JsonObject ultimoFechamento(Servidor servidor) {
        JsonArray fechamentos = servidor.getEstado().registros("fechamentos");
        return fechamentos.size() == 0 ? null : fechamentos.get(fechamentos.size() - 1).getAsJsonObject();
    }

    /** The stand-in's record of an item of equipment. */
    public static JsonObject equipamento(Servidor servidor, long codProduto) {
        for (int i = 0; i < servidor.getEstado().dados().getAsJsonArray("equipamentos").size(); i++) {
            JsonObject equipamento = servidor.getEstado().dados().getAsJsonArray("equipamentos").get(i).getAsJsonObject();
            if (equipamento.get("codProduto").getAsLong() == codProduto) {
                return equipamento;
            }
        }
        return null;
    }
}

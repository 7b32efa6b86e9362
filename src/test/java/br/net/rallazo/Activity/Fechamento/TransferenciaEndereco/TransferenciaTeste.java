package br.net.rallazo.Activity.Fechamento.TransferenciaEndereco;

import static org.junit.Assert.assertNotNull;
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
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import br.net.rallazo.Activity.Atendimento.DetailOSActivity;
import br.net.rallazo.Adapter.autocomplete.EquipamentosAutoCompleteAdapter;
import br.net.rallazo.Class.Atendimento.Atendimento;
import br.net.rallazo.api.rest.ServidorDeTeste;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.tecnico.LoginRepository;
import br.net.rallazo.viareal.R;
import servidor.Servidor;

/** What the address-transfer screens' tests do the way the technician does it, by the views' ids. */
public final class TransferenciaTeste {
    private static final String SELECAO_REAL = "robolectric.useRealSpinnerSelection";

    private TransferenciaTeste() {
    }

    /**
     * Starts the stand-in. Spinners select as on a device (the listener hears a change of item once
     * laid out), not as Robolectric's shadow does by default (on every setSelection, which the radio
     * screen's re-selection of a saved repeater inside its own callback would turn into a loop).
     */
    public static Servidor iniciar() throws IOException {
        System.setProperty(SELECAO_REAL, "true");
        return ServidorDeTeste.iniciar();
    }

    public static void parar(Servidor servidor) {
        System.clearProperty(SELECAO_REAL);
        servidor.parar();
    }

    /**
     * The start signs in and lists; the order is opened there and its screen built, which then
     * loads the technician's stock and the first closing type's services.
     */
    public static <T extends Activity> ActivityController<T> abrirPeloInicio(long codAtendimento, Class<T> classe)
            throws Exception {
        DetailOSActivity inicio = Robolectric.buildActivity(DetailOSActivity.class).setup().get();
        aguardar(() -> LoginRepository.buscar() != null);
        List<Atendimento> atendimentos = AtendimentoRepository.listar();
        int posicao = 0;
        while (atendimentos.get(posicao).getCodAtendimento() != codAtendimento) {
            posicao++;
        }
        ((AdapterView<?>) inicio.findViewById(R.id.listaAtendimentos)).performItemClick(null, posicao, posicao);
        Intent intent = shadowOf(inicio).getNextStartedActivity();
        ActivityController<T> controle = Robolectric.buildActivity(classe, intent).setup();
        T tela = controle.get();
        aguardar(() -> ((AutoCompleteTextView) tela.findViewById(R.id.equipamentosAutoComplete)).getAdapter() != null
                && AtendimentoRepository.buscar(codAtendimento) != null
                && ((AdapterView<?>) tela.findViewById(R.id.servicoCobranca)).getAdapter() != null);
        return controle;
    }

    public static void aguardar(BooleanSupplier pronto) throws InterruptedException {
        ServidorDeTeste.aguardar(pronto);
    }

    /** Taps a view the technician sees. */
    public static void clicar(Activity tela, int id) {
        assertTrue(tela.getResources().getResourceEntryName(id), tela.findViewById(id).isShown());
        tela.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static boolean visivel(Activity tela, int id) {
        return tela.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Answers a yes/no card (the radio button) and advances it. */
    public static void responder(Activity tela, int opcao, int avancar) {
        ((RadioButton) tela.findViewById(opcao)).setChecked(true);
        clicar(tela, avancar);
    }

    public static void escrever(Activity tela, int id, String texto) {
        ((EditText) tela.findViewById(id)).setText(texto);
    }

    /** Picks that equipment among the field's suggestions, as a tap on the suggestion does. */
    public static void escolherEquipamento(Activity tela, long codProduto) {
        AutoCompleteTextView campo = tela.findViewById(R.id.equipamentosAutoComplete);
        EquipamentosAutoCompleteAdapter sugestoes = (EquipamentosAutoCompleteAdapter) campo.getAdapter();
        for (int i = 0; i < sugestoes.getCount(); i++) {
            if (sugestoes.getItem(i).getCodProduto() == codProduto) {
                campo.setText(sugestoes.getItem(i).toString(), false);
                campo.getOnItemClickListener().onItemClick(null, campo, i, i);
                return;
            }
        }
        throw new AssertionError("equipamento fora das sugestões: " + codProduto);
    }

    /** The first material of the stock, in that quantity, through the material dialog. */
    public static void escolherMaterial(Activity tela, int botao, String quantidade) {
        clicar(tela, botao);
        Dialog material = ShadowDialog.getLatestDialog();
        ((EditText) material.findViewById(R.id.quantidade)).setText(quantidade);
        material.findViewById(R.id.adicionar).performClick();
    }

    /** The technician answers yes to the confirmation shown last. */
    public static void confirmar() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A picture of that type taken from the gallery. */
    public static void anexarImagem(Activity tela, String tipo) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION);
        clicar(tela, R.id.addImageDocumento);
        Dialog tipos = ShadowDialog.getLatestDialog();
        RadioGroup grupo = tipos.findViewById(R.id.radioGroup);
        for (int i = 0; i < grupo.getChildCount(); i++) {
            RadioButton opcao = (RadioButton) grupo.getChildAt(i);
            if (opcao.getText().toString().startsWith(tipo)) {
                opcao.setChecked(true);
            }
        }
        tipos.findViewById(R.id.galeria).performClick();
        ShadowActivity.IntentForResult galeria = shadowOf(tela).getNextStartedActivityForResult();
        File foto = File.createTempFile("galeria", ".jpg");
        try (FileOutputStream saida = new FileOutputStream(foto)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, saida);
        }
        shadowOf(tela).receiveResult(galeria.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(foto)));
        ShadowLooper.idleMainLooper();
    }

    /** The customer signs in the signature dialog shown last and confirms. */
    public static void assinar() {
        ShadowLooper.idleMainLooper();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        View quadro = ((FrameLayout) dialogo.findViewById(R.id.areaAssinatura)).getChildAt(0);
        quadro.layout(0, 0, 300, 120);
        long agora = SystemClock.uptimeMillis();
        quadro.dispatchTouchEvent(MotionEvent.obtain(agora, agora, MotionEvent.ACTION_DOWN, 10, 10, 0));
        quadro.dispatchTouchEvent(MotionEvent.obtain(agora, agora + 10, MotionEvent.ACTION_MOVE, 200, 90, 0));
        dialogo.findViewById(R.id.confirmar).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The closing the stand-in recorded for the order, or null. */
    public static JsonObject fechamentoRecebido(Servidor servidor, long codAtendimento) {
        for (JsonElement fechamento : servidor.getEstado().registros("fechamentos")) {
            if (fechamento.getAsJsonObject().get("codAtendimento").getAsLong() == codAtendimento) {
                return fechamento.getAsJsonObject();
            }
        }
        return null;
    }

    /** An item of the stand-in's data, by its key. */
    public static JsonObject noServidor(Servidor servidor, String lista, String chave, long valor) {
        for (JsonElement item : servidor.getEstado().dados().getAsJsonArray(lista)) {
            if (item.getAsJsonObject().get(chave).getAsLong() == valor) {
                return item.getAsJsonObject();
            }
        }
        assertNotNull(lista + " " + valor, null);
        return null;
    }
}

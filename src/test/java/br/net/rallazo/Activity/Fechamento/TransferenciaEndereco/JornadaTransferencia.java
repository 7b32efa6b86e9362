package br.net.rallazo.Activity.Fechamento.TransferenciaEndereco;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import br.net.rallazo.Activity.Atendimento.DetailOSActivity;
import br.net.rallazo.Adapter.autocomplete.EquipamentosAutoCompleteAdapter;
import br.net.rallazo.Class.Atendimento.Atendimento;
import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;
import br.net.rallazo.api.rest.ServidorDeTeste;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.viareal.R;
import servidor.Servidor;

/** What the transfer screens' tests do as the technician: open the order from the start, photos, stock, signature. */
public final class JornadaTransferencia {
    private static final String SELECAO_REAL = "robolectric.useRealSpinnerSelection";

    private JornadaTransferencia() {
    }

    public static void encerrar(Servidor servidor) {
        System.clearProperty(SELECAO_REAL);
        servidor.parar();
    }

    /**
     * Starts the app against the stand-in, waits for its list and opens the first order of that
     * service type in its screen. Spinners notify a selection as a device does (on layout, and only
     * when it changes); encerrar undoes this.
     */
    public static <T extends Activity> ActivityController<T> abrir(String tipoServico, Class<T> tela) throws Exception {
        System.setProperty(SELECAO_REAL, "true");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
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
        ActivityController<T> aberta = Robolectric.buildActivity(tela, intent).setup();
        esperarRespostas();
        return aberta;
    }

    /** Until no request to the stand-in is under way and every answer reached the screen. */
    public static void esperarRespostas() throws InterruptedException {
        int[] quietas = {0};
        ServidorDeTeste.aguardar(() -> {
            boolean quieta = shadowOf(Looper.getMainLooper()).isIdle() && Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(linha -> linha.getName().startsWith("OkHttp http"));
            quietas[0] = quieta ? quietas[0] + 1 : 0;
            return quietas[0] >= 5;
        });
    }

    /** A tap on a view; the screens' handlers take the next tap only once the main looper ran. */
    public static void clicar(View botao) {
        botao.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Confirms the question the screen is asking (its positive button). */
    public static void confirmar() {
        clicar(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Answers a yes/no card and advances it. */
    public static void responder(RadioGroup grupo, RadioButton resposta, View avancar) throws InterruptedException {
        grupo.check(resposta.getId());
        clicar(avancar);
        esperarRespostas();
    }

    /** The technician's pick of the equipment with that code in the screen's equipment field. */
    public static void escolherEquipamento(AutoCompleteTextView campo, EquipamentosAutoCompleteAdapter adapter, long codProduto) {
        for (int i = 0; i < adapter.getCount(); i++) {
            Equipamento equipamento = adapter.getItem(i);
            if (equipamento.getCodProduto() == codProduto) {
                campo.setText(equipamento.toString(), false);
                campo.getOnItemClickListener().onItemClick(null, null, i, i);
                return;
            }
        }
        throw new AssertionError("equipamento " + codProduto + " não oferecido");
    }

    /** The first material of the stock, in that quantity, through the material dialog the button opens. */
    public static void escolherMaterial(View botao, String quantidade) {
        clicar(botao);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        ((EditText) dialogo.findViewById(R.id.quantidade)).setText(quantidade);
        clicar(dialogo.findViewById(R.id.adicionar));
    }

    /** A photo of that type chosen from the gallery through the screen's image dialog. */
    public static void anexarImagemDaGaleria(Activity tela, String tipo) throws Exception {
        clicar(tela.findViewById(R.id.addImageDocumento));
        Dialog dialogo = ShadowDialog.getLatestDialog();
        RadioGroup tipos = dialogo.findViewById(R.id.radioGroup);
        for (int i = 0; i < tipos.getChildCount(); i++) {
            RadioButton opcao = (RadioButton) tipos.getChildAt(i);
            if (opcao.getText().toString().startsWith(tipo)) {
                opcao.setChecked(true);
            }
        }
        dialogo.findViewById(R.id.galeria).performClick();
        File imagem = File.createTempFile("galeria", ".jpg");
        ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "jpg", imagem);
        shadowOf(tela).receiveResult(shadowOf(tela).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(imagem)));
        ShadowLooper.idleMainLooper();
    }

    /** The customer signs in the signature dialog the screen opened, and confirms. */
    public static void assinar() {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        View quadro = ((FrameLayout) dialogo.findViewById(R.id.areaAssinatura)).getChildAt(0);
        quadro.layout(0, 0, 300, 120);
        long agora = SystemClock.uptimeMillis();
        quadro.dispatchTouchEvent(MotionEvent.obtain(agora, agora, MotionEvent.ACTION_DOWN, 10, 10, 0));
        quadro.dispatchTouchEvent(MotionEvent.obtain(agora, agora + 10, MotionEvent.ACTION_MOVE, 200, 90, 0));
        clicar(dialogo.findViewById(R.id.confirmar));
    }

    /** The stand-in's record of an equipment (its owner: codTecnico or codContrato). */
    public static JsonObject equipamentoNoServidor(Servidor servidor, long codProduto) {
        for (JsonElement equipamento : servidor.getEstado().dados().getAsJsonArray("equipamentos")) {
            if (equipamento.getAsJsonObject().get("codProduto").getAsLong() == codProduto) {
                return equipamento.getAsJsonObject();
            }
        }
        throw new AssertionError("equipamento " + codProduto + " não existe");
    }

    /** The stand-in's stock of a material of technician 1. */
    public static double materialNoServidor(Servidor servidor, long codMaterial) {
        for (JsonElement material : servidor.getEstado().dados().getAsJsonArray("materiais")) {
            JsonObject dados = material.getAsJsonObject();
            if (dados.get("codMaterial").getAsLong() == codMaterial && dados.get("codTecnico").getAsLong() == 1L) {
                return dados.get("quantidadeMaterial").getAsDouble();
            }
        }
        throw new AssertionError("material " + codMaterial + " não existe");
    }

    /** The closing the stand-in recorded last. */
    public static JsonObject ultimoFechamento(Servidor servidor) {
        JsonArray fechamentos = servidor.getEstado().registros("fechamentos");
        return fechamentos.get(fechamentos.size() - 1).getAsJsonObject();
    }
}

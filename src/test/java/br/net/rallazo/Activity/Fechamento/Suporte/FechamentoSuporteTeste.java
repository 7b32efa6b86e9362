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
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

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

/**
 * Walks the support closing screens as the technician does, by the views' ids: the rental screen
 * names them in snake case, the others as the fibre support binding does, so each step gives the
 * id under both names.
 */
public final class FechamentoSuporteTeste {
    private static final String SPINNER_REAL = "robolectric.useRealSpinnerSelection";

    private FechamentoSuporteTeste() {
    }

    /**
     * Starts the stand-in. Robolectric's spinner calls its listener on every setSelection, a
     * device's only when the selection changes (the screens set it again while they redraw).
     */
    public static Servidor iniciarServidor() throws IOException {
        System.setProperty(SPINNER_REAL, "true");
        return ServidorDeTeste.iniciar();
    }

    public static void pararServidor(Servidor servidor) {
        System.clearProperty(SPINNER_REAL);
        servidor.parar();
    }

    /** Starts the app, which signs in and lists the orders, and opens the first order of that type. */
    public static <T extends Activity> ActivityController<T> abrir(Class<T> classe, String tipoServico) throws Exception {
        DetailOSActivity inicio = Robolectric.buildActivity(DetailOSActivity.class).setup().get();
        aguardar(() -> LoginRepository.buscar() != null);
        List<Atendimento> atendimentos = AtendimentoRepository.listar();
        int posicao = 0;
        while (!tipoServico.equals(atendimentos.get(posicao).getTipoServico())) {
            posicao++;
        }
        ((ListView) inicio.findViewById(R.id.listaAtendimentos)).performItemClick(null, posicao, posicao);
        Intent intent = shadowOf(inicio).getNextStartedActivity();
        assertEquals(classe.getName(), intent.getComponent().getClassName());
        ActivityController<T> controle = Robolectric.buildActivity(classe, intent).setup();
        T tela = controle.get();
        // the stock, then the chosen closing type's services
        aguardar(() -> ((AutoCompleteTextView) v(tela, "equipamentosSpinner", "equipamentos_autoComplete")).getAdapter() != null);
        aguardar(() -> ((Spinner) v(tela, "servicoCobranca")).getAdapter() != null);
        return controle;
    }

    /** The view of the first of these id names the screen has. */
    public static View v(Activity tela, String... nomes) {
        for (String nome : nomes) {
            int id = tela.getResources().getIdentifier(nome, "id", tela.getPackageName());
            View view = id == 0 ? null : tela.findViewById(id);
            if (view != null) {
                return view;
            }
        }
        throw new AssertionError("sem a view " + String.join("/", nomes));
    }

    public static void clicar(Activity tela, String... nomes) {
        assertTrue(String.join("/", nomes), v(tela, nomes).isShown());
        v(tela, nomes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean visivel(Activity tela, String... nomes) {
        return v(tela, nomes).getVisibility() == View.VISIBLE;
    }

    public static void aguardar(BooleanSupplier pronto) throws InterruptedException {
        ServidorDeTeste.aguardar(pronto);
    }

    public static void escolherTipo(Activity tela, int posicao) throws InterruptedException {
        Spinner servicos = (Spinner) v(tela, "servicoCobranca");
        Object antes = servicos.getAdapter();
        ((Spinner) v(tela, "tipoFechamento")).setSelection(posicao);
        aguardar(() -> servicos.getAdapter() != antes);
    }

    public static void escrever(Activity tela, String texto, String... nomes) {
        ((EditText) v(tela, nomes)).setText(texto);
    }

    public static void responderSim(Activity tela, String sim, String... avancar) {
        ((RadioButton) v(tela, sim)).setChecked(true);
        ((RadioGroup) v(tela, sim).getParent()).check(v(tela, sim).getId());
        clicar(tela, avancar);
    }

    /** A photo of that type from the gallery, then the image step advanced (the photos are sent). */
    public static void anexarImagemEAvancar(Activity tela, String tipo) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        clicar(tela, "addImageDocumento", "add_image_documento");
        Dialog escolha = ShadowDialog.getLatestDialog();
        RadioGroup tipos = escolha.findViewById(R.id.radioGroup);
        for (int i = 0; i < tipos.getChildCount(); i++) {
            RadioButton opcao = (RadioButton) tipos.getChildAt(i);
            if (opcao.getText().toString().startsWith(tipo)) {
                tipos.check(opcao.getId());
            }
        }
        escolha.findViewById(R.id.galeria).performClick();
        File imagem = File.createTempFile("galeria", ".jpg");
        try (FileOutputStream saida = new FileOutputStream(imagem)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, saida);
        }
        shadowOf(tela).receiveResult(shadowOf(tela).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(imagem)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((ViewGroup) v(tela, "gridDocumentos", "gridImagens")).getChildCount());
        clicar(tela, "avancarImagem", "avancar_imagem");
    }

    /** Picks that equipment among the field's suggestions, as a tap on the suggestion does. */
    public static void escolherEquipamento(Activity tela, long codProduto) {
        AutoCompleteTextView campo = (AutoCompleteTextView) v(tela, "equipamentosSpinner", "equipamentos_autoComplete");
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

    public static void escolherMaterial(Activity tela, String quantidade) {
        clicar(tela, "movimentaMaterial", "selecionar_material");
        Dialog material = ShadowDialog.getLatestDialog();
        ((EditText) material.findViewById(R.id.quantidade)).setText(quantidade);
        material.findViewById(R.id.adicionar).performClick();
    }

    /** Ticks the first service offered for charging. */
    public static void cobrarServico(Activity tela) {
        clicar(tela, "adicionarServico", "adicionar_servico");
        AlertDialog servicos = (AlertDialog) ShadowDialog.getLatestDialog();
        servicos.getListView().performItemClick(null, 0, 0);
        servicos.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirms the preview's dialog (the closing is then put together). */
    public static void confirmar(Activity tela) {
        clicar(tela, "avancarPreviewFechamento", "avancar_preview_fechamento");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The customer signs on the signature dialog that is open. */
    public static void assinar() {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        View quadro = ((FrameLayout) dialogo.findViewById(R.id.areaAssinatura)).getChildAt(0);
        quadro.layout(0, 0, 300, 120);
        long agora = SystemClock.uptimeMillis();
        quadro.dispatchTouchEvent(MotionEvent.obtain(agora, agora, MotionEvent.ACTION_DOWN, 10, 10, 0));
        quadro.dispatchTouchEvent(MotionEvent.obtain(agora, agora + 10, MotionEvent.ACTION_MOVE, 200, 90, 0));
        dialogo.findViewById(R.id.confirmar).performClick();
    }

    /**
     * A solved support closing with every movement: photo, the technician's equipment, a material,
     * the customer's equipment, the sold item's serial, the observation, the preview, the signature
     * and the send. Returns the closing the stand-in recorded.
     */
    public static JsonObject fecharSolucionado(Activity tela, Servidor servidor) throws Exception {
        clicar(tela, "avancarDadosMapeamento", "avancar_dados_mapeamento");
        anexarImagemEAvancar(tela, "PADRAO");
        aguardar(() -> visivel(tela, "temMovimentacaoEquipamento", "tem_movimentacao_equip_card"));

        AutoCompleteTextView campo = (AutoCompleteTextView) v(tela, "equipamentosSpinner", "equipamentos_autoComplete");
        Object sugestoes = campo.getAdapter();
        responderSim(tela, "simMov", "avancarTemMovimentacao", "avancar_tem_movimentacao");
        aguardar(() -> campo.getAdapter() != sugestoes);
        escolherEquipamento(tela, 9007L);
        clicar(tela, "avancarEquipamento", "avancar_equipamento");

        responderSim(tela, "simMovMaterial", "avancarTemMovimentacaoMaterial", "avancar_tem_movimentacao_material");
        aguardar(() -> v(tela, "movimentaMaterial", "selecionar_material").isShown());
        shadowOf(Looper.getMainLooper()).idle();
        escolherMaterial(tela, "3");
        clicar(tela, "avancarMaterial", "avancar_material");

        responderSim(tela, "simMovEquiCliente", "avancarTemMovimentacaoEquiCliente", "avancar_tem_movimentacao_equi_cliente");
        Spinner doCliente = (Spinner) v(tela, "equipamentoCliente", "equipamentos_cliente");
        aguardar(() -> doCliente.getAdapter() != null);
        clicar(tela, "addEquipamentoCliente", "adiciona_equipamento_cliente");
        clicar(tela, "avancarEquipamentoCliente", "avancar_equipamento_cliente");

        // the closing type's services sell an item: its serial comes next
        escrever(tela, "SN-VENDIDO-1", "serialMacFechamentoInsCon", "serial_mac_fech_ins_con");
        clicar(tela, "avancarSerialMacFechamento", "avancar_serial_mac_fechamento");
        clicar(tela, "avancarObservacaoFechamento", "avancar_observacao_fechamento");
        confirmar(tela);
        assinar();
        clicar(tela, "finalizarAtendimento", "finalizar_atendimento");
        aguardar(() -> servidor.getEstado().registros("assinaturas").size() == 1 && visivel(tela, "previewFechamento", "preview_fechamento_card"));
        clicar(tela, "avancarPreviewFechamento", "avancar_preview_fechamento");
        aguardar(() -> visivel(tela, "visualizarOSAssinada", "visualizar_os_assinada_card"));
        return servidor.getEstado().registros("fechamentos").get(0).getAsJsonObject();
    }

    /** The stand-in's item of that list with that key. */
    public static JsonObject doServidor(Servidor servidor, String lista, String chave, long valor) {
        for (JsonElement item : servidor.getEstado().dados().getAsJsonArray(lista)) {
            if (item.getAsJsonObject().get(chave).getAsLong() == valor) {
                return item.getAsJsonObject();
            }
        }
        throw new AssertionError(lista + " sem " + valor);
    }
}

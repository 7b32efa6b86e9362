/*
 * Runs the removal closing under Robolectric without the shared journey base. Each test starts the
 * test server, opens the order list, picks the first order of type "RETIRADA OUTROS", and builds
 * the closing screen from the intent that list fires. Private helpers press only visible views and
 * idle the main looper after each action so posted work and dialogs settle. They also find dialog
 * fragments by tag, return a gallery photo as an activity result, confirm the preview's dialog and
 * draw a signature. Outcomes are checked on the server's records and items and in the local
 * repositories, and the server is stopped after every test.
 */
package br.net.rallazo.Activity.Fechamento.Retirada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import br.net.rallazo.Activity.Atendimento.DetailOSActivity;
import br.net.rallazo.Class.Atendimento.Atendimento;
import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;
import br.net.rallazo.api.rest.ServidorDeTeste;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.estoque.EquipamentoRepository;
import br.net.rallazo.repository.tecnico.LoginRepository;
import br.net.rallazo.viareal.R;
import servidor.Servidor;

/** The removal order (stand-in order 1023, contract 5023 holding item 9523) walked from the start. */
@RunWith(RobolectricTestRunner.class)
public class FechRetiradaActivityTest {
    /**
     * Spinner selection behaviour is a JVM-wide system property, so it is set before screens are
     * built and cleared after each test to keep it from reaching other tests.
     */
    private static final String SPINNER_REAL = "robolectric.useRealSpinnerSelection";
    private Servidor servidor;
    private FechRetiradaActivity tela;

    /** Spinners select as on a device: the screen sets the selection again while it redraws. */
    @Before
    public void iniciar() throws Exception {
        System.setProperty(SPINNER_REAL, "true");
        // The server goes up before any screen, since the order list is loaded from it during
        // setup.
        servidor = ServidorDeTeste.iniciar();
        DetailOSActivity inicio = Robolectric.buildActivity(DetailOSActivity.class).setup().get();
        // The logged-in technician must be stored before the order list is read.
        ServidorDeTeste.aguardar(() -> LoginRepository.buscar() != null);
        List<Atendimento> atendimentos = AtendimentoRepository.listar();
        // This is a linear search for the first order of that type. If there is none, get runs
        // past the end and setup fails with IndexOutOfBoundsException.
        int posicao = 0;
        while (!"RETIRADA OUTROS".equals(atendimentos.get(posicao).getTipoServico())) {
            posicao++;
        }
        ((ListView) inicio.findViewById(R.id.listaAtendimentos)).performItemClick(null, posicao, posicao);
        tela = Robolectric.buildActivity(FechRetiradaActivity.class, shadowOf(inicio).getNextStartedActivity()).setup().get();
        // The charge spinner's first adapter marks a loaded screen; tests that switch the closing
        // type compare against it by reference to see the reload.
        ServidorDeTeste.aguardar(() -> tela.servicoCobranca.getAdapter() != null);
    }

    @After
    public void parar() {
        System.clearProperty(SPINNER_REAL);
        servidor.parar();
    }

    /**
     * Equipment removed: the sold item's serial, the observation, the contract's equipment listed
     * and taken, one more registered on site (after checking the customer's records), a photo, the
     * signature; the contract's item ends with the technician, on the stand-in and in the store.
     */
    @Test
    public void retiradaDevolveOEquipamentoDoContratoAoTecnico() throws Exception {
        // The sold item's serial is filled in first, then the observation card is passed with no
        // text.
        tela.serialMacFechamentoInsCon.setText("SN-VENDIDO-1");
        clicar(R.id.avancarSerialMacFechamento);
        clicar(R.id.avancarObservacaoFechamento);
        RecyclerView retirados = tela.equipamentosClienteLista;
        // The contract's single item must be listed for removal before going on.
        ServidorDeTeste.aguardar(() -> retirados.getAdapter().getItemCount() == 1);

        // The check dialog, tagged "VESAP", lists the customer's records, and its first entry must
        // be 9523.
        clicar(R.id.verificarEquipamento);
        ListView doCliente = dialogo("VESAP").findViewById(R.id.equipamentos);
        ServidorDeTeste.aguardar(() -> doCliente.getAdapter() != null);
        assertEquals(9523L, ((Equipamento) doCliente.getAdapter().getItem(0)).getCodProduto().longValue());
        dialogo("VESAP").findViewById(R.id.fechar).performClick();

        // The registration dialog, tagged "CASAP", adds the on-site item to the removal list,
        // raising it from one entry to two.
        clicar(R.id.criarEquipamento);
        View cadastro = dialogo("CASAP");
        ((EditText) cadastro.findViewById(R.id.descricao)).setText("Roteador do cliente");
        ((EditText) cadastro.findViewById(R.id.mac)).setText("AA:BB:CC:DD:EE:01");
        cadastro.findViewById(R.id.cadastrar).performClick();
        assertEquals(2, retirados.getAdapter().getItemCount());

        clicar(R.id.avancarEquipamentoCliente);
        anexarImagem("PADRAO");
        clicar(R.id.avancarImagem);
        ServidorDeTeste.aguardar(() -> tela.previewFechamentoCard.isShown());
        // Confirming the preview opens the signature. The wait below needs both the signature
        // recorded and the preview back before the last press sends.
        confirmar();
        assinar();
        clicar(R.id.finalizarAtendimento);
        ServidorDeTeste.aguardar(() -> servidor.getEstado().registros("assinaturas").size() == 1 && tela.previewFechamentoCard.isShown());
        clicar(R.id.avancarPreviewFechamento);
        ServidorDeTeste.aguardar(() -> tela.visualizarOSAssinadaCard.isShown());

        // Closing 144 lists the contract item by MAC first, then the registered item with product
        // code 0, plus the sold serial.
        JsonObject fechamento = servidor.getEstado().registros("fechamentos").get(0).getAsJsonObject();
        assertEquals(144L, fechamento.get("idFechamento").getAsLong());
        JsonArray movidos = fechamento.getAsJsonArray("movimentacaoRetirada");
        assertEquals("48:57:02:2B:16:01", movidos.get(0).getAsJsonObject().get("mac").getAsString());
        assertEquals(0L, movidos.get(1).getAsJsonObject().get("codProduto").getAsLong());
        assertEquals("SN-VENDIDO-1", fechamento.get("serialVenda").getAsString());
        // On the server the item loses its contract and goes to technician 1; locally it must
        // appear in that technician's stock.
        JsonObject item = doServidor("equipamentos", "codProduto", 9523L);
        assertFalse(item.has("codContrato"));
        assertEquals(1L, item.get("codTecnico").getAsLong());
        boolean comOTecnico = false;
        for (Equipamento equipamento : EquipamentoRepository.buscarPorTecnico(1L)) {
            // The |= keeps the flag true once any of the technician's items is 9523.
            comOTecnico |= equipamento.getCodProduto() == 9523L;
        }
        assertTrue(comOTecnico);
        assertTrue(AtendimentoRepository.buscar(1023L).getFechado());
    }

    /**
     * Customer absent: nothing is collected; the visit is charged, its photo type is required,
     * and the closing reschedules.
     */
    @Test
    public void clienteAusenteCobraAVisitaSemRetirarNada() throws Exception {
        // The adapter is kept so choosing position 2 can be detected, by reference, as a reload of
        // the charge services.
        Object antes = tela.servicoCobranca.getAdapter();
        tela.tipoFechamento.setSelection(2);
        ServidorDeTeste.aguardar(() -> tela.servicoCobranca.getAdapter() != antes);
        clicar(R.id.avancarObservacaoFechamento);
        // The dialog's first service is checked and accepted, and idling lets the dialog's result
        // reach the screen.
        clicar(R.id.adicionarServicoEvent);
        AlertDialog servicos = (AlertDialog) ShadowDialog.getLatestDialog();
        servicos.getListView().performItemClick(null, 0, 0);
        servicos.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clicar(R.id.avancarServicoEvent);
        // Pressing on with no photo leaves the images card up; only after a "FACHADA" photo does
        // the preview follow.
        clicar(R.id.avancarImagem);
        assertTrue(tela.imagensFechamentoCard.isShown());
        anexarImagem("FACHADA");
        clicar(R.id.avancarImagem);
        ServidorDeTeste.aguardar(() -> tela.previewFechamentoCard.isShown());
        // With no signature step, the confirmation sends directly.
        confirmar();
        ServidorDeTeste.aguardar(() -> tela.visualizarOSAssinadaCard.isShown());

        JsonObject fechamento = servidor.getEstado().registros("fechamentos").get(0).getAsJsonObject();
        // Closing 383 charges service 5009 and ends its justification with the absence reason. It
        // carries no removal list and leaves 9523 on contract 5023.
        assertEquals(383L, fechamento.get("idFechamento").getAsLong());
        assertEquals("S", fechamento.get("geraCobranca").getAsString());
        assertEquals(5009L, fechamento.getAsJsonArray("idsServicosSelecionados").get(0).getAsLong());
        assertTrue(fechamento.get("justificativaReagendamento").getAsString().endsWith("Reagendado: Cliente ausente"));
        assertFalse(fechamento.has("movimentacaoRetirada"));
        assertEquals(5023L, doServidor("equipamentos", "codProduto", 9523L).get("codContrato").getAsLong());
    }

    /** A refused send leaves the order open and the preview's button sends it again. */
    @Test
    public void envioRecusadoFicaNaTelaEReenvia() throws Exception {
        Object antes = tela.servicoCobranca.getAdapter();
        // With position 1, the observation card is passed and then the images card is passed
        // without a photo, which reaches the preview.
        tela.tipoFechamento.setSelection(1);
        ServidorDeTeste.aguardar(() -> tela.servicoCobranca.getAdapter() != antes);
        clicar(R.id.avancarObservacaoFechamento);
        clicar(R.id.avancarImagem);
        // Flagging 1023 closed on the server makes the send fail: the dialog closes, the preview
        // stays, and the order stays open locally.
        JsonObject atendimento = doServidor("atendimentos", "codAtendimento", 1023L);
        atendimento.addProperty("fechado", true);
        confirmar();
        ServidorDeTeste.aguardar(() -> !tela.getDialogFechamento().isShowing());
        assertTrue(tela.previewFechamentoCard.isShown());
        assertFalse(AtendimentoRepository.buscar(1023L).getFechado());

        // Once the flag is reset, confirming from the same preview records closing 381.
        atendimento.addProperty("fechado", false);
        confirmar();
        ServidorDeTeste.aguardar(() -> tela.visualizarOSAssinadaCard.isShown());
        assertEquals(381L, servidor.getEstado().registros("fechamentos").get(0).getAsJsonObject().get("idFechamento").getAsLong());
        assertTrue(AtendimentoRepository.buscar(1023L).getFechado());
    }

    /**
     * Asserting the view is shown first makes the test fail on a hidden card, since performClick
     * would fire anyway. Idling then runs whatever the click posted.
     */
    private void clicar(int id) {
        assertTrue(tela.findViewById(id).isShown());
        tela.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idling first lets a pending fragment transaction commit; a tag with no fragment ends in an
     * exception.
     */
    private View dialogo(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) tela.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    /** A photo of that type from the gallery. */
    private void anexarImagem(String tipo) throws Exception {
        // Camera and location permissions are granted before the picker opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        clicar(R.id.addImageDocumento);
        Dialog escolha = ShadowDialog.getLatestDialog();
        RadioGroup tipos = escolha.findViewById(R.id.radioGroup);
        // Every radio whose label starts with the type is checked. If several match, the last one
        // stays checked; if none match, the group is left as it was.
        for (int i = 0; i < tipos.getChildCount(); i++) {
            if (((RadioButton) tipos.getChildAt(i)).getText().toString().startsWith(tipo)) {
                tipos.check(tipos.getChildAt(i).getId());
            }
        }
        escolha.findViewById(R.id.galeria).performClick();
        // A 40×40 JPEG at quality 80 is written to a temp file. It is returned as the gallery's OK
        // result, with the file's Uri as the intent data.
        File imagem = File.createTempFile("galeria", ".jpg");
        try (FileOutputStream saida = new FileOutputStream(imagem)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, saida);
        }
        shadowOf(tela).receiveResult(shadowOf(tela).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(imagem)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirms the preview's dialog: the closing is put together (and sent when unsigned). */
    private void confirmar() {
        clicar(R.id.avancarPreviewFechamento);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The customer signs on the signature dialog that is open. */
    private static void assinar() {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        // The drawing view inside areaAssinatura gets 300×120 bounds so the touches at (10,10) and
        // (200,90) land inside it as one stroke before confirming.
        View quadro = ((FrameLayout) dialogo.findViewById(R.id.areaAssinatura)).getChildAt(0);
        quadro.layout(0, 0, 300, 120);
        long agora = SystemClock.uptimeMillis();
        quadro.dispatchTouchEvent(MotionEvent.obtain(agora, agora, MotionEvent.ACTION_DOWN, 10, 10, 0));
        quadro.dispatchTouchEvent(MotionEvent.obtain(agora, agora + 10, MotionEvent.ACTION_MOVE, 200, 90, 0));
        dialogo.findViewById(R.id.confirmar).performClick();
    }

    /** The stand-in's item of that list with that key. */
    private JsonObject doServidor(String lista, String chave, long valor) {
        // This scans the server's raw data list, matching the key as a long. If nothing matches,
        // it throws an AssertionError naming the list and the value.
        for (JsonElement item : servidor.getEstado().dados().getAsJsonArray(lista)) {
            if (item.getAsJsonObject().get(chave).getAsLong() == valor) {
                return item.getAsJsonObject();
            }
        }
        throw new AssertionError(lista + " sem " + valor);
    }
}

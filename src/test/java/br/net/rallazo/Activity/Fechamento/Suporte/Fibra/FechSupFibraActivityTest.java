/*
 * Drives the fibre support closing screen under Robolectric and checks what the screen allows and
 * what the test server records. Each test opens the screen with the inherited journey helpers. It
 * waits for the screen's asynchronous loads before touching any view, then clicks through the
 * cards in the order the screen enables them. The first test walks the full ONU-swap path and then
 * reads the last recorded closing and the equipment records. The second builds the activity
 * directly with an order code that is not stored, and the third hands off to the shared
 * observation reopen check.
 */
package br.net.rallazo.Activity.Fechamento.Suporte.Fibra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import br.net.rallazo.Activity.Fechamento.JornadaFechamento;
import br.net.rallazo.Adapter.autocomplete.EquipamentosAutoCompleteAdapter;
import br.net.rallazo.Enum.ConstanteEnum;
import br.net.rallazo.viareal.R;

/** Support closing of a fibre order (1012), opened from the start. */
public class FechSupFibraActivityTest extends JornadaFechamento {

    /**
     * The ONU is swapped: box changed and confirmed, seal, the new ONU read from its barcode, the
     * swap authorised, the connection checked on the customer's Wi-Fi; the new ONU is installed
     * and the old one taken back.
     */
    @Test
    public void trocaDeOnuComCaixaNovaFechaNoServidor() throws Exception {
        // get() takes the activity from the controller abrir returns, so every step below drives
        // this one instance.
        FechSupFibraActivity tela = abrir("SUPORTE FIBRA", FechSupFibraActivity.class).get();
        Spinner modelos = tela.findViewById(R.id.modelo_onu);
        // The equipment adapter, the order's services and the ONU model spinner all fill
        // asynchronously, and clicks made before all three are set would act on an unloaded
        // screen.
        aguardar(() -> tela.getEquipamentosAdapter() != null && tela.getAtendimento().getServicos() != null
                && !tela.getAtendimento().getServicos().isEmpty() && modelos.getSelectedItem() != null);
        // The mapping card refuses to advance while the box, seal and ONU are still unset, so the
        // same card is still showing after the click.
        assertTrue(visivel(tela, R.id.dadosMapeamento));
        clicar(tela, R.id.avancarDadosMapeamento);
        assertTrue(visivel(tela, R.id.dadosMapeamento));

        // Changing the box opens a dialog, and its cliente choice opens a second dialog with the
        // new box, output and reason spinners, which the test waits for before grabbing it.
        clicar(tela, R.id.alterarCaixa);
        clicar(ShadowDialog.getLatestDialog().findViewById(R.id.cliente));
        aguardar(() -> ShadowDialog.getLatestDialog().findViewById(R.id.caixaNova) != null);
        Dialog caixa = ShadowDialog.getLatestDialog();
        ((Spinner) caixa.findViewById(R.id.caixaNova)).setSelection(1, false);
        // Idling here lets work posted by the box selection run before the output spinner is set.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) caixa.findViewById(R.id.saidaNova)).setSelection(1, false);
        ((Spinner) caixa.findViewById(R.id.motivo)).setSelection(2, false);
        // A second idle runs the listeners of the output and reason selections before alterar
        // applies them.
        shadowOf(Looper.getMainLooper()).idle();
        clicar(caixa.findViewById(R.id.alterar));
        // The description shows the box chosen in the dialog once alterar has applied it.
        assertEquals("CTO Timbiras 300", ((TextView) tela.findViewById(R.id.descricaoCaixa)).getText().toString());
        // Box and output are confirmed separately, and each asks for its own confirmation.
        clicar(tela, R.id.confirmarCaixa);
        confirmar();
        clicar(tela, R.id.confirmarSaida);
        confirmar();

        ((EditText) tela.findViewById(R.id.lacre)).setText("LC-778");
        clicar(tela, R.id.abrirLeitorCodBarras);
        // The serial is read here without separators, and the movement step later reads the colon
        // form.
        lerCodigo(tela, "4857020A0002");
        clicar(tela, R.id.trocouEquipamento);
        // The test waits for the advance button to show before it accepts the pending
        // confirmation.
        aguardar(() -> visivel(tela, R.id.avancarDadosMapeamento));
        confirmar();
        clicar(tela, R.id.avancarDadosMapeamento);

        // The supplier provisions: the connection is checked, on the customer's Wi-Fi only.
        assertTrue(visivel(tela, R.id.verificaConexao));
        clicar(tela, R.id.avancarTesteConexao);
        assertTrue(visivel(tela, R.id.verificaConexao));
        conectarWifi(tela);
        clicar(tela, R.id.avancarTesteConexao);
        // The connection step has passed only once the images card appears.
        esperarCard(tela, R.id.imagensFechamento);

        anexarDaGaleria(tela, tela.findViewById(R.id.addImageDocumento), "PADRAO");
        clicar(tela, R.id.avancarImagem);
        esperarCard(tela, R.id.temMovimentacaoEquipamento);
        // Answering yes replaces the adapter, so the old reference lets the wait see the fresh
        // list instead of the first one loaded.
        EquipamentosAutoCompleteAdapter carregado = tela.getEquipamentosAdapter();
        responder(tela, R.id.simMov, R.id.avancarTemMovimentacao);
        aguardar(() -> tela.getEquipamentosAdapter() != carregado);
        clicar(tela, R.id.abrirLeitorCodBarrasMov);
        lerCodigo(tela, "48:57:02:0A:00:02");
        clicar(tela, R.id.avancarEquipamento);

        // No material moves, but the customer's equipment does.
        responder(tela, R.id.naoMovMaterial, R.id.avancarTemMovimentacaoMaterial);
        responder(tela, R.id.simMovEquiCliente, R.id.avancarTemMovimentacaoEquiCliente);
        Spinner doCliente = tela.findViewById(R.id.equipamentoCliente);
        // The customer's equipment spinner fills asynchronously, so the add button waits for its
        // adapter.
        aguardar(() -> doCliente.getAdapter() != null);
        clicar(tela, R.id.addEquipamentoCliente);
        clicar(tela, R.id.avancarEquipamentoCliente);
        escrever(tela, R.id.serialMacFechamentoInsCon, "SN-1012");
        clicar(tela, R.id.avancarSerialMacFechamento);
        clicar(tela, R.id.avancarObservacaoFechamento);
        // The preview shows the MAC in the colon form read at the movement step, not the form read
        // by the first barcode.
        assertEquals("48:57:02:0A:00:02", ((TextView) tela.findViewById(R.id.macOnuPreview)).getText().toString());
        clicar(tela, R.id.avancarPreviewFechamento);
        // Confirming the preview leads to the signature; finalizing only stores the signature
        // stage, and a second advance on the preview sends the closing.
        confirmar();
        assinar();
        clicar(tela, R.id.finalizarAtendimento);
        aguardar(() -> tela.getEtapas().getAssinatura());
        clicar(tela, R.id.avancarPreviewFechamento);
        esperarCard(tela, R.id.visualizarOSAssinada);

        // The recorded closing carries the typed seal, the colon MAC, the chosen output and the
        // spinner's ONU model. The server holds one swap, with 9002 now on contract 5012 and 9512
        // on technician 1.
        JsonObject fechamento = ultimoFechamento();
        assertEquals(301, fechamento.get("idFechamento").getAsLong());
        assertEquals("LC-778", fechamento.get("lacre").getAsString());
        assertEquals("48:57:02:0A:00:02", fechamento.get("maconu").getAsString());
        assertEquals("CX-002-S4", fechamento.get("idSaidaCaixaEscolhida").getAsString());
        assertEquals("HG8245H", fechamento.getAsJsonObject("modeloEquipamento").get("descricao").getAsString());
        assertEquals(1, servidor.getEstado().registros("trocas").size());
        assertEquals(5012, equipamentoNoServidor(9002).get("codContrato").getAsLong());
        assertEquals(1, equipamentoNoServidor(9512).get("codTecnico").getAsLong());
    }

    /** An order the store no longer holds: the screen closes as it opens, saving nothing. */
    @Test
    public void ordemForaDoArmazemFechaATela() {
        // Building the intent by hand puts in an order code directly instead of taking the first
        // stored order of a type.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FechSupFibraActivity.class)
                .putExtra(ConstanteEnum.COD_ATENDIMENTO.getValor(), 999999L);
        // Only create() runs, so the activity must already be finishing from onCreate alone.
        assertTrue(Robolectric.buildActivity(FechSupFibraActivity.class, intent).create().get().isFinishing());
    }

    /** The observation typed and carried on is the one shown when the order is opened again. */
    @Test
    public void observacaoDigitadaVoltaAoReabrir() throws Exception {
        // The controller is kept because the reopen check needs it to tear the screen down and
        // rebuild it.
        ActivityController<FechSupFibraActivity> controle = abrir("SUPORTE FIBRA", FechSupFibraActivity.class);
        aguardar(() -> controle.get().getAtendimento().getServicos() != null && !controle.get().getAtendimento().getServicos().isEmpty());
        // Picking the closing type at index 1 brings up the observation card that the reopen check
        // types into.
        escolherTipoFechamento(controle.get(), 1);
        esperarCard(controle.get(), R.id.observacaoFechamento);
        observacaoDigitadaVoltaAoReabrir(controle, R.id.obsFechamentoInsCon, R.id.avancarObservacaoFechamento);
    }
}

/*
 * Walks FechInstFibraActivity through Robolectric with the journey helpers inherited from
 * JornadaFechamento, then checks the cards on screen, what servidor recorded and what the local
 * repositories hold. Every test first calls abrirPeloInicio, which opens order ORDEM and keeps the
 * activity in tela. Later steps click buttons and answer dialogs with confirmar, and wherever a
 * server answer sets the next state they poll with aguardar instead of asserting at once. The full
 * installation goes through the cards in the order the screen needs: installation, MAC/PPPoE
 * import and provisioning before activation, connection tests, photos, stock, preview, signature
 * and a second send. The other tests cover a reschedule whose sign-in is refused and then
 * accepted, a box change found by device location, and the supplier preselected from the order.
 */
package br.net.rallazo.Activity.Fechamento.Instalacao.Fibra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import br.net.rallazo.Activity.Fechamento.JornadaFechamento;
import br.net.rallazo.Activity.Teste.ConnectivityTestActivity;
import br.net.rallazo.Activity.Teste.SpeedTestActivity;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.fechamento.EtapasRepository;
import br.net.rallazo.viareal.R;

/** The fibre installation from the start to the closing the stand-in receives, and its other branches. */
public class FechInstFibraActivityTest extends JornadaFechamento {
    /**
     * Order code every test opens; the box test checks that it is the first entry of the server's
     * atendimentos, the entry whose data the tests edit.
     */
    private static final long ORDEM = 1001L;
    /**
     * Set only by abrirPeloInicio, so each test calls that before reading any view.
     */
    private FechInstFibraActivity tela;

    @Before
    public void conectar() {
        conectarWifi(RuntimeEnvironment.getApplication());
    }

    @Test
    public void instalacaoDoInicioAoFechamentoMoveOEstoque() throws Exception {
        abrirPeloInicio();
        // The equipment list and the ONU model spinner fill from server answers; waiting for all 8
        // equipments and a selected model keeps the ONU choice below from working on empty lists.
        aguardar(() -> tela.getEquipamentoAdapter().getEquipamentos().size() == 8 && tela.modeloOnuSpinner.getSelectedItem() != null);

        // Installation card: box and output confirmed, signal, seal, the ONU from the selection dialog.
        clicar(tela.confirmarCaixa);
        // Each confirm button raises a confirmation dialog, which confirmar accepts before the
        // next field is touched.
        confirmar();
        clicar(tela.confirmarSaida);
        confirmar();
        tela.qualidadeSinal.setText("19.5");
        tela.lacre.setText("L-7788");
        escolherOnu(tela);
        // The MAC field is filled from the ONU picked in the dialog, not typed.
        assertEquals("48:57:02:0A:00:01", tela.macOnuText.getText().toString());

        // MAC/PPPoE import, provisioning, then the plan.
        clicar(tela.avancarAtivarPlano);
        // Advancing before the MAC/PPPoE import and provisioning activates nothing: no activation
        // reaches the server and a warning dialog shows instead.
        assertTrue(servidor.getEstado().registros("ativacoes").isEmpty());
        // Kept so the wait below can tell when the import's own dialog has replaced the warning.
        Dialog aviso = ShadowDialog.getLatestDialog();
        clicar(tela.importarMacPpoe);
        aguardar(() -> ShadowDialog.getLatestDialog() != aviso);
        confirmar();
        // The import is recorded on the server under contract 5001.
        assertEquals(5001L, servidor.getEstado().registros("macPppoe").get(0).getAsLong());
        provisionar(tela);
        // Provisioning finishes asynchronously, and its flag in getEtapas is what lets the next
        // click activate.
        aguardar(() -> tela.getEtapas().getProvisionado());
        // The same button, with import and provisioning done, now activates the plan and opens the
        // connection card.
        clicar(tela.avancarAtivarPlano);
        aguardar(() -> tela.verificaConexaoCard.getVisibility() == View.VISIBLE);
        // Activation marks the local contract HABILITADO and sends the chosen ONU's MAC as
        // dadosAtivacao.maconu.
        assertEquals("HABILITADO", AtendimentoRepository.buscar(ORDEM).getStatusContrato());
        assertEquals("48:57:02:0A:00:01", servidor.getEstado().registros("ativacoes").get(0).getAsJsonObject()
                .getAsJsonObject("dadosAtivacao").get("maconu").getAsString());

        // Connection card: the connectivity and speed tests against the server, then the version check.
        assertTrue(resultado(tela.findViewById(R.id.testeConectividade), ConnectivityTestActivity.class).startsWith("Conectado ao servidor"));
        // Like the connectivity check above, the speed button starts its own activity, and
        // resultado reads its outcome, which must report 1048576 bytes received.
        assertTrue(resultado(tela.findViewById(R.id.testeVelocidade), SpeedTestActivity.class).startsWith("1048576 bytes recebidos"));
        // Passes the version check; the photos card follows.
        clicar(tela, R.id.avancarTesteConexao);
        aguardar(() -> tela.imagensFechamentoCard.getVisibility() == View.VISIBLE);

        // Photos of the required types, sent.
        anexarDaGaleria(tela, tela.addImageDocumento, "PADRAO");
        anexarDaGaleria(tela, tela.addImageDocumento, "CAIXA");
        clicar(tela.avancarImagem);
        aguardar(() -> tela.temMovimentacaoEquipamentoCard.getVisibility() == View.VISIBLE);
        assertEquals(2, servidor.getEstado().registros("imagens").size());

        // The ONU moved by reading its MAC, some cable, the observation, the preview.
        responder(tela, R.id.simMov, R.id.avancarTemMovimentacao);
        aguardar(() -> tela.movimentaEquipamentosCard.getVisibility() == View.VISIBLE);
        // Opens the barcode reader; reading the ONU's MAC adds that equipment as the list's one
        // item, and the card stays open until avancarEquipamento.
        clicar(tela, R.id.abrirLeitorCodBarrasMov);
        lerCodigo(tela, "48:57:02:0A:00:01");
        assertEquals(1, tela.equipamentosLista.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, tela.movimentaEquipamentosCard.getVisibility());
        clicar(tela.avancarEquipamento);
        responder(tela, R.id.simMovMaterial, R.id.avancarTemMovimentacaoMaterial);
        // The material choice waits for the refresh alert to close, since the list it picks from
        // loads behind it.
        aguardar(() -> !tela.getAlertaAtualizandoMaterial().isShowing());
        // Three units of the material; the stock check at the end depends on this quantity.
        escolherMaterial(tela.findViewById(R.id.movimentaMaterial), "3");
        clicar(tela.avancarMaterial);
        clicar(tela.avancarObservacaoFechamento);
        assertEquals(View.VISIBLE, tela.previewFechamentoCard.getVisibility());
        // The preview summarises the closing, and Sim reflects the photos already attached.
        assertEquals("Sim", tela.anexarImagemPreview.getText().toString());

        // Confirmed, signed, sent.
        clicar(tela.avancarPreviewFechamento);
        // Confirming the preview leads to the signature; assinar draws it, and
        // finalizarAtendimento saves it and returns to the preview.
        confirmar();
        assinar();
        clicar(tela.finalizarAtendimento);
        aguardar(() -> tela.getEtapas().getAssinatura() && tela.previewFechamentoCard.getVisibility() == View.VISIBLE);
        // The second pass through the preview, with the signature done, sends the closing.
        clicar(tela.avancarPreviewFechamento);
        aguardar(() -> !tela.getAlertaFechamento().isShowing());
        assertEquals(View.VISIBLE, tela.visualizarOSAssinadaCard.getVisibility());

        JsonObject fechamento = servidor.getEstado().registros("fechamentos").get(0).getAsJsonObject();
        assertEquals(ORDEM, fechamento.get("codAtendimento").getAsLong());
        // 143 is the closing id of a concluded installation; the reschedule test expects 381.
        assertEquals(143L, fechamento.get("idFechamento").getAsLong());
        // The ONU, equipment 9001, now sits on the customer's contract 5001.
        assertEquals(5001L, equipamentoNoServidor(9001).get("codContrato").getAsLong());
        // Material 301 drops by the 3 units chosen, to 197; the interconnection test takes 5 and
        // expects 195.
        assertEquals(197.0, materialNoServidor(301), 0.0);
        assertTrue(AtendimentoRepository.buscar(ORDEM).getFechado());
        assertTrue(EtapasRepository.buscar(ORDEM).getOsAssinada());
        // Equipment 9001 no longer counts as the technician's in the app.
        assertFalse(doTecnicoNoApp(9001L));
    }

    /** A reschedule moves nothing: straight to the observation and preview; a refused sign-in keeps the order open. */
    @Test
    public void reagendamentoPulaAsMovimentacoesEEnvioRecusadoMantemAOrdemAberta() throws Exception {
        abrirPeloInicio();
        // Closing type 1 is the reschedule; choosing it reloads the services and the billing
        // spinner ends empty, so the wait watches for zero items.
        escolherTipoFechamento(tela, 1);
        aguardar(() -> tela.servicoCobranca.getAdapter().getCount() == 0);
        // Lets the remaining answers set the cards before the observation card is checked.
        esperarRespostas();
        assertEquals(View.VISIBLE, tela.observacaoFechamentoCard.getVisibility());
        clicar(tela.avancarObservacaoFechamento);
        assertEquals(View.VISIBLE, tela.previewFechamentoCard.getVisibility());

        // With the server refusing the sign-in the send fails: no closing is recorded, the order
        // stays open and the preview remains, so the send can be repeated.
        recusarEntrada();
        clicar(tela.avancarPreviewFechamento);
        confirmar();
        aguardar(() -> !tela.getAlertaFechamento().isShowing());
        assertTrue(servidor.getEstado().registros("fechamentos").isEmpty());
        assertFalse(AtendimentoRepository.buscar(ORDEM).getFechado());
        assertEquals(View.VISIBLE, tela.previewFechamentoCard.getVisibility());

        // Now accepted, the same button and confirmation go through.
        aceitarEntrada();
        clicar(tela.avancarPreviewFechamento);
        confirmar();
        aguardar(() -> !tela.getAlertaFechamento().isShowing());
        JsonObject fechamento = servidor.getEstado().registros("fechamentos").get(0).getAsJsonObject();
        assertEquals(381L, fechamento.get("idFechamento").getAsLong());
        assertTrue(fechamento.get("justificativaReagendamento").getAsString().contains("Reagendado pelo cliente"));
        assertFalse(fechamento.has("movimentacaoEquipamento") || fechamento.has("movimentacaoMaterial"));
        // Nothing was moved, so equipment 9001 stays with technician 1.
        assertEquals(1L, equipamentoNoServidor(9001).get("codTecnico").getAsLong());
        assertTrue(AtendimentoRepository.buscar(ORDEM).getFechado());
        assertEquals(View.VISIBLE, tela.visualizarOSAssinadaCard.getVisibility());
    }

    /** An order without coordinates looks for boxes where the device is; the box is reported and changed. */
    @Test
    public void semCoordenadasBuscaCaixasPelaLocalizacaoReportaETroca() throws Exception {
        // Removing the address coordinates before opening leaves the screen only the device
        // location to search boxes by.
        JsonObject endereco = servidor.getEstado().dados().getAsJsonArray("atendimentos").get(0).getAsJsonObject()
                .getAsJsonObject("enderecoContrato");
        // Guards that this first entry is the order ORDEM opens.
        assertEquals(ORDEM, servidor.getEstado().dados().getAsJsonArray("atendimentos").get(0).getAsJsonObject()
                .get("codAtendimento").getAsLong());
        endereco.remove("latitude");
        endereco.remove("longitude");
        abrirPeloInicio();
        // A GPS fix fed through the LocationManager shadow; idling the main looper delivers it to
        // the screen.
        Location aqui = new Location(LocationManager.GPS_PROVIDER);
        aqui.setLatitude(-19.9195);
        aqui.setLongitude(-43.9368);
        shadowOf((LocationManager) tela.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(aqui);
        ShadowLooper.idleMainLooper();

        // alterarCaixa opens the box-change dialog, and the cliente button starts the search,
        // whose result brings a later dialog with the new-box spinner.
        clicar(tela.alterarCaixa);
        clicar(ShadowDialog.getLatestDialog().findViewById(R.id.cliente));
        aguardar(() -> ShadowDialog.getLatestDialog().findViewById(R.id.caixaNova) != null);
        // That later dialog holds every control used below.
        Dialog dialogo = ShadowDialog.getLatestDialog();
        // First box found and its second output, chosen through selecionar so the listeners run at
        // once.
        selecionar(dialogo.findViewById(R.id.caixaNova), 0);
        selecionar(dialogo.findViewById(R.id.saidaNova), 1);
        Spinner motivo = dialogo.findViewById(R.id.motivo);
        // The reason spinner loads 3 reasons, and position 1 is the one that reaches the
        // justification.
        aguardar(() -> motivo.getAdapter().getCount() == 3);
        selecionar(motivo, 1);
        ((EditText) dialogo.findViewById(R.id.manutencao)).setText("Tampa quebrada");
        // Reporting sends a complaint carrying the maintenance text, and only then is the alterar
        // button shown.
        clicar(dialogo.findViewById(R.id.reportar));
        aguardar(() -> dialogo.findViewById(R.id.alterar).getVisibility() == View.VISIBLE);
        assertTrue(servidor.getEstado().registros("reclamacoes").get(0).getAsJsonObject()
                .get("mensagem").getAsString().contains("Tampa quebrada"));
        clicar(dialogo.findViewById(R.id.alterar));

        // The order had no coordinates, so the device's latitude is saved on its address, as a
        // string.
        assertEquals("-19.9195", AtendimentoRepository.buscar(ORDEM).getEnderecoContrato().getLatitude());
        assertEquals("CTO Timbiras 300", tela.descricaoCaixa.getText().toString());
        assertEquals("Porta 4", tela.descricaoSaida.getText().toString());
        // The justification joins the chosen reason and the maintenance text with " - ".
        assertEquals("Caixa com defeito - Tampa quebrada",
                tela.getAtivarPlano().getDadosAtivacao().getJustificativaAlteracao());
        // The new box still has to be confirmed, so its confirm button is shown.
        assertEquals(View.VISIBLE, tela.confirmarCaixa.getVisibility());
    }

    /** The order names its supplier (the second listed): the screen opens on it, and the activation carries it. */
    @Test
    public void fornecedorDaOrdemFicaSelecionado() throws Exception {
        // Supplier id 2 is set on the first order before the screen opens.
        servidor.getEstado().dados().getAsJsonArray("atendimentos").get(0).getAsJsonObject().addProperty("idFornecedorEquipamento", 2);

        abrirPeloInicio();
        assertEquals("INTELBRAS", tela.fornecedorSpinner.getSelectedItem().toString());
        // Beyond the spinner, the activation data takes the same id 2.
        assertEquals(2L, tela.getAtivarPlano().getDadosAtivacao().getModeloEquipamento().getIdFornecedor().longValue());
    }

    /**
     * Sets the spinner and calls its listener directly, since setSelection alone reports the
     * change only after a layout pass; the listener gets a null view and posicao as both position
     * and id.
     */
    private static void selecionar(Spinner spinner, int posicao) {
        spinner.setSelection(posicao);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, posicao, posicao);
    }

    /**
     * Opens ORDEM and waits until the import button shows and all answers are in, so every test
     * starts from the installation card.
     */
    private void abrirPeloInicio() throws Exception {
        tela = abrir(ORDEM, FechInstFibraActivity.class).get();
        aguardar(() -> tela.importarMacPpoe.getVisibility() == View.VISIBLE);
        esperarRespostas();
        assertEquals(View.VISIBLE, tela.instalacaoConluidaCard.getVisibility());
    }

    /** Opens the test the button starts and waits for what it shows. */
    private String resultado(View botao, Class<? extends Activity> teste) throws Exception {
        clicar(botao);
        // The click only records the started intent; it is checked against the expected class and
        // then used to build that activity for real.
        Intent intent = shadowOf(tela).getNextStartedActivity();
        assertEquals(teste.getName(), intent.getComponent().getClassName());
        TextView resultado = Robolectric.buildActivity(teste, intent).setup().get().findViewById(R.id.resultado);
        // The result view shows the testando text until the test ends, so any other text is the
        // outcome returned.
        aguardar(() -> !tela.getString(R.string.testando).contentEquals(resultado.getText()));
        return resultado.getText().toString();
    }
}

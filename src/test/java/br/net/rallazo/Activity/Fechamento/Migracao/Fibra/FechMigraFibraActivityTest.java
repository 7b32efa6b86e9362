/*
 * Drives the fiber migration closing screen through order 1008, from the mapping card to the
 * signed order, with the inherited journey helpers. The mapping step sends an activation only once
 * the box and its output are confirmed. The activation's server record is then read for the ONU's
 * MAC, the chosen output and the signal. The first test also fails and retries the connection
 * check and swaps equipment between technician and contract; the second changes the box through
 * its dialog. Both start from the private abrir, which waits for the services and the ONU models.
 */
package br.net.rallazo.Activity.Fechamento.Migracao.Fibra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import br.net.rallazo.Activity.Fechamento.JornadaFechamento;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.estoque.EquipamentoRepository;
import br.net.rallazo.viareal.R;

public class FechMigraFibraActivityTest extends JornadaFechamento {

    /**
     * Order 1008 from the start: box and output confirmed, seal, signal and the ONU 9001 chosen from
     * the stock, the ONU provisioned and the plan activated; connection checked, photo, the ONU and 10 m of
     * drop cable moved, the customer's old radio 9608 taken back, signature; the stand-in receives
     * the closing and swaps the equipment, and the app's stock follows.
     */
    @Test
    public void migracaoConcluidaProvisionaAtivaEFechaTrocandoOsEquipamentos() throws Exception {
        FechMigraFibraActivity tela = abrir();

        // Each confirmation opens a dialog whose positive button must be tapped; without both, the
        // mapping does not advance, as the second test shows.
        clicar(tela.confirmarCaixa);
        confirmar();
        clicar(tela.confirmarSaida);
        confirmar();
        tela.lacre.setText("L1008");
        tela.qualidadeSinal.setText("19.5");
        // escolherOnu takes the first ONU in stock and waits until no request is under way, so its
        // MAC is already on the card here.
        escolherOnu(tela);
        assertEquals("48:57:02:0A:00:01", tela.macOnuText.getText().toString());

        provisionar(tela);
        aguardar(() -> tela.getEtapas().getProvisionado());
        // Advancing the mapping sends the activation; the check card showing means the activation
        // was answered.
        clicar(tela.avancarDadosMapeamento);
        aguardar(() -> tela.verificaConexaoCard.getVisibility() == View.VISIBLE);
        JsonObject ativacao = servidor.getEstado().registros("ativacoes").get(0).getAsJsonObject().getAsJsonObject("dadosAtivacao");
        assertEquals("48:57:02:0A:00:01", ativacao.get("maconu").getAsString());
        assertEquals("CX-001-S1", ativacao.get("idSaidaCaixaEscolhida").getAsString());
        // The signal typed as 19.5 is carried in the activation as -19.5.
        assertEquals("-19.5", ativacao.get("sinalColetado").getAsString());

        // The connection: refused without Wi-Fi; with the server not answering, the error and the retry.
        clicar(tela, R.id.avancarTesteConexao);
        // Without an active Wi-Fi network the tap is refused and the check card stays.
        assertEquals(View.VISIBLE, tela.verificaConexaoCard.getVisibility());
        conectarWifi(tela);
        // With the server stopped the check fails, so the error text and the retry button show.
        parar(servidor);
        clicar(tela, R.id.avancarTesteConexao);
        aguardar(() -> tela.verficarNovamente.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, tela.errorVerificaConexao.getVisibility());
        // The field is reassigned so that the @After step stops this new server; iniciar also sets
        // again the spinner property that parar cleared.
        servidor = iniciar();
        // The retry tap comes before the second advance, which the restarted server now answers.
        clicar(tela.verficarNovamente);
        clicar(tela, R.id.avancarTesteConexao);
        aguardar(() -> tela.imagensFechamentoCard.getVisibility() == View.VISIBLE);
        anexarDaGaleria(tela, tela.findViewById(R.id.addImageDocumento), "PADRAO");
        clicar(tela.avancarImagem);
        aguardar(() -> tela.temMovimentacaoEquipamentoCard.getVisibility() == View.VISIBLE);
        tela.simMov.setChecked(true);
        clicar(tela.avancarTemMovimentacao);
        // The equipment suggestions load after the answer, so the adapter is awaited before
        // product 9001 is searched in it.
        aguardar(() -> tela.getAdapterEquipamentoAutoComplete().getCount() > 0);
        escolherEquipamento(tela.equipamentosAutoComplete, 9001L);
        clicar(tela.avancarEquipamento);
        tela.simMovMaterial.setChecked(true);
        clicar(tela.avancarTemMovimentacaoMaterial);
        escolherMaterial(tela.findViewById(R.id.movimentaMaterial), "10");
        clicar(tela.avancarMaterial);
        tela.simMovEquiCliente.setChecked(true);
        clicar(tela.avancarTemMovimentacaoEquiCliente);
        // The customer's equipment arrives asynchronously; once the list has items, the add tap
        // moves the equipment that the asserts below show to be 9608.
        aguardar(() -> tela.equipamentoCliente.getCount() > 0);
        clicar(tela, R.id.addEquipamentoCliente);
        clicar(tela.avancarEquipamentoCliente);
        tela.obsFechamentoInsCon.setText("Migrado para fibra");
        clicar(tela.avancarObservacaoFechamento);
        // The preview shows the description of the confirmed box.
        assertEquals("CTO Timbiras 100", tela.caixaPreview.getText().toString());

        clicar(tela.avancarPreviewFechamento);
        confirmar();
        // Confirming the preview opens the signature card; finishing returns to the preview, whose
        // second advance sends the closing.
        aguardar(() -> tela.assinaturaFechamentoCard.getVisibility() == View.VISIBLE);
        assinar();
        clicar(tela.finalizarAtendimento);
        aguardar(() -> tela.getEtapas().getAssinatura());
        clicar(tela.avancarPreviewFechamento);
        aguardar(() -> tela.visualizarOSAssinadaCard.getVisibility() == View.VISIBLE);

        // Reads the first recorded closing; unlike unicoFechamento, this does not check how many
        // were recorded.
        JsonObject fechamento = servidor.getEstado().registros("fechamentos").get(0).getAsJsonObject();
        assertEquals(1008L, fechamento.get("codAtendimento").getAsLong());
        assertEquals("L1008", fechamento.get("lacre").getAsString());
        assertEquals("image/jpeg", servidor.getEstado().registros("assinaturas").get(0).getAsJsonObject().get("conteudo").getAsString());
        // The closing swaps owners on the server: ONU 9001 goes to contract 5008 and radio 9608
        // back to technician 1.
        assertEquals(5008L, equipamentoNoServidor(9001L).get("codContrato").getAsLong());
        assertEquals(1L, equipamentoNoServidor(9608L).get("codTecnico").getAsLong());
        // 190.0 is technician 1's stock of material 301 after the 10 units moved above.
        assertEquals(190.0, materialNoServidor(301), 0.0);
        assertTrue(AtendimentoRepository.buscar(1008L).getFechado());
        // The app's equipment store follows the swap: 9001 is no longer the technician's, and 9608
        // is.
        assertNull(EquipamentoRepository.buscarDoTecnico(1L, 9001L));
        assertNotNull(EquipamentoRepository.buscarDoTecnico(1L, 9608L));
    }

    /**
     * The mapping does not activate while the box is not confirmed; changing the box (another box
     * near the contract, its output and a reason) needs the new box and output confirmed, and the
     * activation carries them and the reason.
     */
    @Test
    public void mapeamentoSoAtivaComACaixaConfirmadaEATrocaDeCaixaVaiNaAtivacao() throws Exception {
        FechMigraFibraActivity tela = abrir();
        // Here the supplier is picked by position and the MAC is typed in, rather than an ONU
        // being chosen from stock.
        tela.fornecedorSpinner.setSelection(1);
        tela.lacre.setText("L1008");
        tela.qualidadeSinal.setText("-21");
        tela.macOnuText.setText("E0:19:54:0B:00:03");
        // With real spinner selection the listener runs only when the main looper runs, so the
        // looper is idled before advancing.
        ShadowLooper.idleMainLooper();
        // The box is not confirmed yet, so the advance leaves the mapping card up and sends no
        // activation.
        clicar(tela.avancarDadosMapeamento);
        assertEquals(View.VISIBLE, tela.dadosMapeamentoCard.getVisibility());
        assertTrue(servidor.getEstado().registros("ativacoes").isEmpty());

        clicar(tela.alterarCaixa);
        // The box-change dialog's content appears asynchronously, so the new-box spinner is
        // awaited before it is used.
        aguardar(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.caixaNova) != null);
        Dialog troca = ShadowDialog.getLatestDialog();
        ((Spinner) troca.findViewById(R.id.caixaNova)).setSelection(1);
        // Each selection is idled so its listener runs before the next field is set; position 1 is
        // the other box and position 2 the reason.
        ShadowLooper.idleMainLooper();
        ((Spinner) troca.findViewById(R.id.motivo)).setSelection(2);
        ShadowLooper.idleMainLooper();
        clicar(troca.findViewById(R.id.alterar));
        // The change updates the shown box and the stored mapping, and it shows the box
        // confirmation again, so the new box and its output must both be confirmed.
        assertEquals("CTO Timbiras 300", tela.descricaoCaixa.getText().toString());
        assertEquals("CX-002", AtendimentoRepository.buscar(1008L).getDadosMapeamento().getCodCaixa());
        assertEquals(View.VISIBLE, tela.confirmarCaixa.getVisibility());

        clicar(tela.confirmarCaixa);
        confirmar();
        clicar(tela.confirmarSaida);
        confirmar();
        clicar(tela.avancarDadosMapeamento);
        // After both confirmations the activation is sent asynchronously; its record carries the
        // new box's output and the reason text.
        aguardar(() -> !servidor.getEstado().registros("ativacoes").isEmpty());
        JsonObject ativacao = servidor.getEstado().registros("ativacoes").get(0).getAsJsonObject().getAsJsonObject("dadosAtivacao");
        assertEquals("CX-002-S2", ativacao.get("idSaidaCaixaEscolhida").getAsString());
        assertEquals("Caixa sem portas livres - LOTADA", ativacao.get("justificativaAlteracao").getAsString());
    }

    /** Order 1008 opened from the start, its first closing type's services and the ONU models in, on the mapping card. */
    private static FechMigraFibraActivity abrir() throws Exception {
        FechMigraFibraActivity tela = abrir("MIGRACAO FIBRA", FechMigraFibraActivity.class).get();
        // A selected ONU model means the supplier's models arrived, alongside the first closing
        // type's services.
        aguardar(() -> !tela.getAtendimento().getServicos().isEmpty() && tela.modeloOnuSpinner.getSelectedItem() != null);
        assertEquals(View.VISIBLE, tela.dadosMapeamentoCard.getVisibility());
        return tela;
    }
}

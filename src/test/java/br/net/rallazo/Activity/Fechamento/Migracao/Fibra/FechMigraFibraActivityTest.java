package br.net.rallazo.Activity.Fechamento.Migracao.Fibra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static br.net.rallazo.Activity.Fechamento.Migracao.MigracaoTeste.clicar;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import br.net.rallazo.Activity.Fechamento.Migracao.MigracaoTeste;
import br.net.rallazo.api.rest.ServidorDeTeste;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.estoque.EquipamentoRepository;
import br.net.rallazo.viareal.R;
import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class FechMigraFibraActivityTest {
    private Servidor servidor;

    @After
    public void parar() {
        MigracaoTeste.encerrar(servidor);
    }

    /**
     * Order 1008 from the start: box and output confirmed, seal, signal and the ONU 9001 chosen from
     * the stock, the ONU provisioned and the plan activated; connection, photo, the ONU and 10 m of
     * drop cable moved, the customer's old radio 9608 taken back, signature; the stand-in receives
     * the closing and swaps the equipment, and the app's stock follows.
     */
    @Test
    public void migracaoConcluidaProvisionaAtivaEFechaTrocandoOsEquipamentos() throws Exception {
        servidor = ServidorDeTeste.iniciar();
        FechMigraFibraActivity tela = MigracaoTeste.abrir("MIGRACAO FIBRA", FechMigraFibraActivity.class);
        ServidorDeTeste.aguardar(() -> tela.modeloOnuSpinner.getSelectedItem() != null);
        assertEquals(View.VISIBLE, tela.dadosMapeamentoCard.getVisibility());

        clicar(tela.confirmarCaixa);
        MigracaoTeste.confirmar();
        clicar(tela.confirmarSaida);
        MigracaoTeste.confirmar();
        tela.lacre.setText("L1008");
        tela.qualidadeSinal.setText("19.5");
        clicar(tela.findViewById(R.id.selecionarOnu));
        Dialog onus = ShadowDialog.getLatestDialog();
        RecyclerView lista = onus.findViewById(R.id.listOnu);
        lista.measure(0, 0);
        lista.layout(0, 0, 600, 1200);
        lista.findViewHolderForAdapterPosition(0).itemView.performClick();
        onus.findViewById(R.id.confirmar).performClick();
        assertEquals("48:57:02:0A:00:01", tela.macOnuText.getText().toString());

        clicar(tela.provisionarEquipamento);
        MigracaoTeste.confirmar();
        DialogFragment provisionamento = (DialogFragment) tela.getSupportFragmentManager().getFragments().get(0);
        clicar(provisionamento.getView().findViewById(R.id.provisionar));
        ServidorDeTeste.aguardar(() -> tela.getEtapas().getProvisionado());
        clicar(tela.avancarDadosMapeamento);
        ServidorDeTeste.aguardar(() -> tela.verificaConexaoCard.getVisibility() == View.VISIBLE);
        JsonObject ativacao = servidor.getEstado().registros("ativacoes").get(0).getAsJsonObject().getAsJsonObject("dadosAtivacao");
        assertEquals("48:57:02:0A:00:01", ativacao.get("maconu").getAsString());
        assertEquals("CX-001-S1", ativacao.get("idSaidaCaixaEscolhida").getAsString());
        assertEquals("-19.5", ativacao.get("sinalColetado").getAsString());

        clicar(tela.findViewById(R.id.avancarTesteConexao));
        MigracaoTeste.anexarImagemDaGaleria(tela, "PADRAO");
        clicar(tela.avancarImagem);
        ServidorDeTeste.aguardar(() -> tela.temMovimentacaoEquipamentoCard.getVisibility() == View.VISIBLE);
        tela.simMov.setChecked(true);
        clicar(tela.avancarTemMovimentacao);
        ServidorDeTeste.aguardar(() -> tela.getAdapterEquipamentoAutoComplete().getCount() > 0);
        MigracaoTeste.escolherEquipamento(tela.equipamentosAutoComplete, tela.getAdapterEquipamentoAutoComplete(), 9001L);
        clicar(tela.avancarEquipamento);
        tela.simMovMaterial.setChecked(true);
        clicar(tela.avancarTemMovimentacaoMaterial);
        clicar(tela.findViewById(R.id.movimentaMaterial));
        Dialog material = ShadowDialog.getLatestDialog();
        ((EditText) material.findViewById(R.id.quantidade)).setText("10");
        material.findViewById(R.id.adicionar).performClick();
        clicar(tela.avancarMaterial);
        tela.simMovEquiCliente.setChecked(true);
        clicar(tela.avancarTemMovimentacaoEquiCliente);
        ServidorDeTeste.aguardar(() -> tela.equipamentoCliente.getCount() > 0);
        clicar(tela.findViewById(R.id.addEquipamentoCliente));
        clicar(tela.avancarEquipamentoCliente);
        tela.obsFechamentoInsCon.setText("Migrado para fibra");
        clicar(tela.avancarObservacaoFechamento);
        assertEquals("CTO Timbiras 100", tela.caixaPreview.getText().toString());

        clicar(tela.avancarPreviewFechamento);
        MigracaoTeste.confirmar();
        ServidorDeTeste.aguardar(() -> tela.assinaturaFechamentoCard.getVisibility() == View.VISIBLE);
        MigracaoTeste.assinar();
        clicar(tela.finalizarAtendimento);
        ServidorDeTeste.aguardar(() -> tela.getEtapas().getAssinatura());
        clicar(tela.avancarPreviewFechamento);
        ServidorDeTeste.aguardar(() -> tela.visualizarOSAssinadaCard.getVisibility() == View.VISIBLE);

        JsonObject fechamento = servidor.getEstado().registros("fechamentos").get(0).getAsJsonObject();
        assertEquals(1008L, fechamento.get("codAtendimento").getAsLong());
        assertEquals("L1008", fechamento.get("lacre").getAsString());
        assertEquals(5008L, MigracaoTeste.equipamentoNoServidor(servidor, 9001L).get("codContrato").getAsLong());
        assertEquals(1L, MigracaoTeste.equipamentoNoServidor(servidor, 9608L).get("codTecnico").getAsLong());
        assertEquals(190.0, servidor.getEstado().dados().getAsJsonArray("materiais").get(0).getAsJsonObject()
                .get("quantidadeMaterial").getAsDouble(), 0.0);
        assertTrue(AtendimentoRepository.buscar(1008L).getFechado());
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
        servidor = ServidorDeTeste.iniciar();
        FechMigraFibraActivity tela = MigracaoTeste.abrir("MIGRACAO FIBRA", FechMigraFibraActivity.class);
        ServidorDeTeste.aguardar(() -> tela.modeloOnuSpinner.getSelectedItem() != null);
        tela.fornecedorSpinner.setSelection(1);
        tela.lacre.setText("L1008");
        tela.qualidadeSinal.setText("-21");
        tela.macOnuText.setText("E0:19:54:0B:00:03");
        ShadowLooper.idleMainLooper();
        clicar(tela.avancarDadosMapeamento);
        assertEquals(View.VISIBLE, tela.dadosMapeamentoCard.getVisibility());
        assertTrue(servidor.getEstado().registros("ativacoes").isEmpty());

        clicar(tela.alterarCaixa);
        ServidorDeTeste.aguardar(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.caixaNova) != null);
        Dialog troca = ShadowDialog.getLatestDialog();
        ((Spinner) troca.findViewById(R.id.caixaNova)).setSelection(1);
        ShadowLooper.idleMainLooper();
        ((Spinner) troca.findViewById(R.id.motivo)).setSelection(2);
        ShadowLooper.idleMainLooper();
        troca.findViewById(R.id.alterar).performClick();
        assertEquals("CTO Timbiras 300", tela.descricaoCaixa.getText().toString());
        assertEquals("CX-002", AtendimentoRepository.buscar(1008L).getDadosMapeamento().getCodCaixa());
        assertEquals(View.VISIBLE, tela.confirmarCaixa.getVisibility());

        clicar(tela.confirmarCaixa);
        MigracaoTeste.confirmar();
        clicar(tela.confirmarSaida);
        MigracaoTeste.confirmar();
        clicar(tela.avancarDadosMapeamento);
        ServidorDeTeste.aguardar(() -> !servidor.getEstado().registros("ativacoes").isEmpty());
        JsonObject ativacao = servidor.getEstado().registros("ativacoes").get(0).getAsJsonObject().getAsJsonObject("dadosAtivacao");
        assertEquals("CX-002-S2", ativacao.get("idSaidaCaixaEscolhida").getAsString());
        assertEquals("Caixa sem portas livres - LOTADA", ativacao.get("justificativaAlteracao").getAsString());
    }
}

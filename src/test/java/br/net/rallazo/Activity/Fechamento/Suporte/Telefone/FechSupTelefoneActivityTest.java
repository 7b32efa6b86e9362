package br.net.rallazo.Activity.Fechamento.Suporte.Telefone;

import static br.net.rallazo.Activity.Fechamento.Suporte.JornadaSuporte.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import br.net.rallazo.Adapter.autocomplete.EquipamentosAutoCompleteAdapter;
import br.net.rallazo.Enum.ConstanteEnum;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.fechamento.EtapasRepository;
import br.net.rallazo.viareal.R;
import servidor.Servidor;

/** Order 1014, a telephone support. */
@RunWith(RobolectricTestRunner.class)
public class FechSupTelefoneActivityTest {
    private Servidor servidor;

    @Before
    public void iniciarServidor() throws Exception {
        servidor = iniciar();
    }

    @After
    public void pararServidor() {
        parar(servidor);
    }

    @Test
    public void solucionadoProvisionaMoveEquipamentosEAssinaAteOServidor() throws Exception {
        FechSupTelefoneActivity tela = abrirPeloInicio(1014, FechSupTelefoneActivity.class);
        aguardar(() -> !tela.getAtendimento().getServicos().isEmpty() && tela.getAdapterEquipamentoAutoComplete() != null);
        assertTrue(visivel(tela, R.id.dadosMapeamento));

        clicar(tela, R.id.provisionarEquipamento);
        confirmar();
        DialogFragment provisionamento = (DialogFragment) tela.getSupportFragmentManager().getFragments().get(0);
        provisionamento.getView().findViewById(R.id.provisionar).performClick();
        aguardar(() -> tela.getEtapas().getProvisionado());
        clicar(tela, R.id.avancarDadosMapeamento);

        anexarImagemDaGaleria(tela, R.id.addImageDocumento);
        clicar(tela, R.id.avancarImagem);
        aguardar(() -> visivel(tela, R.id.temMovimentacaoEquipamento));

        marcar(tela, R.id.simMov);
        EquipamentosAutoCompleteAdapter carregado = tela.getAdapterEquipamentoAutoComplete();
        clicar(tela, R.id.avancarTemMovimentacao);
        aguardar(() -> tela.getAdapterEquipamentoAutoComplete() != carregado);
        int ata = 0;
        while (tela.getAdapterEquipamentoAutoComplete().getItem(ata).getCodProduto() != 9006L) {
            ata++;
        }
        tela.equipamentosAutoComplete.setText("9006", false);
        tela.equipamentosAutoComplete.getOnItemClickListener().onItemClick(null, null, ata, ata);
        clicar(tela, R.id.avancarEquipamento);

        marcar(tela, R.id.naoMovMaterial);
        clicar(tela, R.id.avancarTemMovimentacaoMaterial);
        marcar(tela, R.id.simMovEquiCliente);
        clicar(tela, R.id.avancarTemMovimentacaoEquiCliente);
        aguardar(() -> tela.equipamentoCliente.getAdapter() != null);
        clicar(tela, R.id.addEquipamentoCliente);
        clicar(tela, R.id.avancarEquipamentoCliente);

        tela.serialMacFechamentoInsCon.setText("SN-1014");
        clicar(tela, R.id.avancarSerialMacFechamento);
        clicar(tela, R.id.avancarObservacaoFechamento);
        clicar(tela, R.id.avancarPreviewFechamento);
        confirmar();
        assertTrue(visivel(tela, R.id.assinaturaFechamento));

        assinar();
        clicar(tela, R.id.finalizarAtendimento);
        aguardar(() -> EtapasRepository.buscar(1014L).getAssinatura());
        clicar(tela, R.id.avancarPreviewFechamento);
        aguardar(() -> visivel(tela, R.id.visualizarOSAssinada));

        JsonObject fechamento = fechamentoRecebido(servidor, 1014);
        assertEquals(301, fechamento.get("idFechamento").getAsLong());
        assertEquals("SN-1014", fechamento.get("serialVenda").getAsString());
        assertFalse(fechamento.has("movimentacaoMaterial"));
        assertEquals(1, servidor.getEstado().registros("provisionamentos").size());
        assertEquals(5014, noServidor(servidor, "equipamentos", "codProduto", 9006).get("codContrato").getAsLong());
        assertEquals(1, noServidor(servidor, "equipamentos", "codProduto", 9514).get("codTecnico").getAsLong());
        assertTrue(AtendimentoRepository.buscar(1014L).getFechado());
    }

    @Test
    public void reagendadoVaiComOMotivoSemImagensNemEstoque() throws Exception {
        FechSupTelefoneActivity tela = abrirPeloInicio(1014, FechSupTelefoneActivity.class);
        aguardar(() -> tela.getAtendimento().getServicos() != null && !tela.getAtendimento().getServicos().isEmpty());
        tela.tipoFechamento.setSelection(1);
        ShadowLooper.idleMainLooper();
        aguardar(() -> tela.getAtendimento().getServicos().isEmpty() && visivel(tela, R.id.observacaoFechamento));

        clicar(tela, R.id.avancarObservacaoFechamento);
        assertTrue(visivel(tela, R.id.previewFechamento));
        clicar(tela, R.id.avancarPreviewFechamento);
        confirmar();
        aguardar(() -> visivel(tela, R.id.visualizarOSAssinada));

        JsonObject fechamento = fechamentoRecebido(servidor, 1014);
        assertEquals(381, fechamento.get("idFechamento").getAsLong());
        assertEquals(String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(), "", "Reagendado pelo cliente"),
                fechamento.get("justificativaReagendamento").getAsString());
        assertEquals(String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(), "Cliente prefere contato por telefone.",
                "Reagendado pelo cliente"), fechamento.get("obsFechamento").getAsString());
        assertFalse(fechamento.has("movimentacaoEquipamento") || fechamento.has("movimentacaoRetirada"));
        assertEquals(0, servidor.getEstado().registros("imagens").size());
        assertEquals(1, noServidor(servidor, "equipamentos", "codProduto", 9006).get("codTecnico").getAsLong());
        assertTrue(AtendimentoRepository.buscar(1014L).getFechado());
    }
}

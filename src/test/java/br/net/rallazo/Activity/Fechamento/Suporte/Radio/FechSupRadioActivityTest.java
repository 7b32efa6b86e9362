package br.net.rallazo.Activity.Fechamento.Suporte.Radio;

import static br.net.rallazo.Activity.Fechamento.Suporte.JornadaSuporte.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import br.net.rallazo.Adapter.autocomplete.EquipamentosAutoCompleteAdapter;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.fechamento.EtapasRepository;
import br.net.rallazo.viareal.R;
import servidor.Servidor;

/** Order 1013, a radio support: solved with the radio mapping, images, stock and signature. */
@RunWith(RobolectricTestRunner.class)
public class FechSupRadioActivityTest {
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
    public void solucionadoPassaPeloMapeamentoEstoqueEAssinaturaAteOServidor() throws Exception {
        FechSupRadioActivity tela = abrirPeloInicio(1013, FechSupRadioActivity.class);
        // "Problema solucionado" is the first type: the screen opens on the radio mapping.
        aguardar(() -> !tela.getAtendimento().getServicos().isEmpty() && tela.getGatewaySelecionado() != null);
        assertTrue(visivel(tela, R.id.dadosMapeamentoCard));

        clicar(tela, R.id.avancarDadosMapeamento);
        assertTrue(visivel(tela, R.id.dadosMapeamentoCard));
        clicar(tela, R.id.selecionarInterface);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        clicar(tela, R.id.avancarDadosMapeamento);

        anexarImagemDaGaleria(tela, R.id.addImageDocumento);
        clicar(tela, R.id.avancarImagem);
        aguardar(() -> visivel(tela, R.id.temMovimentacaoEquipamentoCard));

        marcar(tela, R.id.simMov);
        EquipamentosAutoCompleteAdapter carregado = tela.getEquipamentoTecnicoAdapter();
        clicar(tela, R.id.avancarTemMovimentacao);
        aguardar(() -> tela.getEquipamentoTecnicoAdapter() != carregado);
        int radio = 0;
        while (tela.getEquipamentoTecnicoAdapter().getItem(radio).getCodProduto() != 9004L) {
            radio++;
        }
        tela.equipamentosAutoComplete.setText("9004", false);
        tela.equipamentosAutoComplete.getOnItemClickListener().onItemClick(null, null, radio, radio);
        clicar(tela, R.id.avancarEquipamento);

        marcar(tela, R.id.simMovMaterial);
        clicar(tela, R.id.avancarTemMovimentacaoMaterial);
        aguardar(() -> !tela.getAlertaObtendoMaterial().isShowing());
        clicar(tela, R.id.movimentaMaterial);
        Dialog material = ShadowDialog.getLatestDialog();
        ((EditText) material.findViewById(R.id.quantidade)).setText("2");
        material.findViewById(R.id.adicionar).performClick();
        long codMaterial = tela.getMateriaisSelecionados().get(0).getCodMaterial();
        clicar(tela, R.id.avancarMaterial);

        marcar(tela, R.id.simMovEquiCliente);
        clicar(tela, R.id.avancarTemMovimentacaoEquiCliente);
        aguardar(() -> tela.equipamentoCliente.getAdapter() != null);
        clicar(tela, R.id.addEquipamentoCliente);
        clicar(tela, R.id.avancarEquipamentoCliente);

        // A service of the type is a sale: its serial comes before the observation.
        tela.serialMacFechamentoInsCon.setText("SN-1013");
        clicar(tela, R.id.avancarSerialMacFechamento);
        clicar(tela, R.id.avancarObservacaoFechamento);
        assertTrue(visivel(tela, R.id.previewFechamentoCard));
        clicar(tela, R.id.avancarPreviewFechamento);
        confirmar();
        assertTrue(visivel(tela, R.id.assinaturaFechamentoCard));

        assinar();
        clicar(tela, R.id.finalizarAtendimento);
        aguardar(() -> EtapasRepository.buscar(1013L).getAssinatura());
        clicar(tela, R.id.avancarPreviewFechamento);
        aguardar(() -> fechamentoRecebido(servidor, 1013) != null);
        aguardar(() -> visivel(tela, R.id.visualizarOSAssinadaCard));

        JsonObject fechamento = fechamentoRecebido(servidor, 1013);
        assertEquals(301, fechamento.get("idFechamento").getAsLong());
        assertEquals(1111, fechamento.get("idInterface").getAsLong());
        assertEquals("SN-1013", fechamento.get("serialVenda").getAsString());
        assertTrue(fechamento.get("justificativaReagendamento").getAsString().contains("Carlos Andrade"));
        assertEquals(5013, noServidor(servidor, "equipamentos", "codProduto", 9004).get("codContrato").getAsLong());
        assertEquals(1, noServidor(servidor, "equipamentos", "codProduto", 9513).get("codTecnico").getAsLong());
        assertEquals(2.0, fechamento.getAsJsonArray("movimentacaoMaterial").get(0).getAsJsonObject().get("quantidade").getAsDouble(), 0);
        assertEquals(codMaterial, fechamento.getAsJsonArray("movimentacaoMaterial").get(0).getAsJsonObject().get("codMaterial").getAsLong());
        assertEquals(1, servidor.getEstado().registros("imagens").size());
        assertEquals(1, servidor.getEstado().registros("assinaturas").size());
        assertEquals(Long.valueOf(1111), AtendimentoRepository.buscar(1013L).getIdInterface());
        assertTrue(AtendimentoRepository.buscar(1013L).getFechado());
    }

    @Test
    public void semSolucaoCobraAVisitaEEnviaImagensSemEstoqueNemAssinatura() throws Exception {
        FechSupRadioActivity tela = abrirPeloInicio(1013, FechSupRadioActivity.class);
        aguardar(() -> !tela.getAtendimento().getServicos().isEmpty());
        tela.tipoFechamento.setSelection(2);
        ShadowLooper.idleMainLooper();
        aguardar(() -> tela.getAtendimento().getServicos().size() == 1 && visivel(tela, R.id.observacaoFechamentoCard));

        clicar(tela, R.id.avancarObservacaoFechamento);
        assertTrue(visivel(tela, R.id.servicoCobrancaCard));
        clicar(tela, R.id.avancarServico);
        anexarImagemDaGaleria(tela, R.id.addImageDocumento);
        clicar(tela, R.id.avancarImagem);
        aguardar(() -> visivel(tela, R.id.previewFechamentoCard));
        clicar(tela, R.id.avancarPreviewFechamento);
        confirmar();
        aguardar(() -> visivel(tela, R.id.visualizarOSAssinadaCard));

        JsonObject fechamento = fechamentoRecebido(servidor, 1013);
        assertEquals(13150, fechamento.get("idFechamento").getAsLong());
        assertEquals("S", fechamento.get("geraCobranca").getAsString());
        assertEquals("", fechamento.get("justificativaReagendamento").getAsString());
        assertFalse(fechamento.has("movimentacaoEquipamento") || fechamento.has("movimentacaoRetirada"));
        assertEquals(1, servidor.getEstado().registros("imagens").size());
        assertEquals(0, servidor.getEstado().registros("assinaturas").size());
        assertTrue(AtendimentoRepository.buscar(1013L).getFechado());
    }

    @Test
    public void repetidoraSemGatewaysAvisaENaoDeixaAvancarOMapeamento() throws Exception {
        servidor.getEstado().dados().getAsJsonObject("gateways").remove("11");
        FechSupRadioActivity tela = abrirPeloInicio(1013, FechSupRadioActivity.class);
        aguardar(() -> tela.repetidora.getAdapter() != null && tela.obtendoDados.getVisibility() == View.GONE
                && !tela.getAtendimento().getServicos().isEmpty());
        ShadowLooper.idleMainLooper();

        assertEquals(null, tela.getGatewaySelecionado());
        assertEquals(0, tela.gateway.getCount());
        clicar(tela, R.id.avancarDadosMapeamento);
        assertTrue(visivel(tela, R.id.dadosMapeamentoCard));
        assertFalse(visivel(tela, R.id.imagensFechamentoCard));
        assertFalse(Boolean.TRUE.equals(EtapasRepository.buscar(1013L).getDadosMapeamento()));
    }
}

package br.net.rallazo.Activity.Fechamento.Instalacao.Telefone;

import static br.net.rallazo.Activity.Fechamento.Instalacao.JornadaInstalacao.aguardar;
import static br.net.rallazo.Activity.Fechamento.Instalacao.JornadaInstalacao.aguardar;
import static br.net.rallazo.Activity.Fechamento.Instalacao.JornadaInstalacao.aguardarVisivel;
import static br.net.rallazo.Activity.Fechamento.Instalacao.JornadaInstalacao.assinar;
import static br.net.rallazo.Activity.Fechamento.Instalacao.JornadaInstalacao.clicar;
import static br.net.rallazo.Activity.Fechamento.Instalacao.JornadaInstalacao.confirmar;
import static br.net.rallazo.Activity.Fechamento.Instalacao.JornadaInstalacao.equipamento;
import static br.net.rallazo.Activity.Fechamento.Instalacao.JornadaInstalacao.escolherEquipamento;
import static br.net.rallazo.Activity.Fechamento.Instalacao.JornadaInstalacao.fechamentoRecebido;
import static br.net.rallazo.Activity.Fechamento.Instalacao.JornadaInstalacao.fotografar;
import static br.net.rallazo.Activity.Fechamento.Instalacao.JornadaInstalacao.moverMaterial;
import static br.net.rallazo.Activity.Fechamento.Instalacao.JornadaInstalacao.quantidadeMaterial;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import br.net.rallazo.Activity.Fechamento.Instalacao.JornadaInstalacao;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.viareal.R;
import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class FechInstTelefoneActivityTest {
    private Servidor servidor;

    @Before
    public void iniciar() throws Exception {
        servidor = JornadaInstalacao.iniciar();
    }

    @After
    public void parar() {
        JornadaInstalacao.parar(servidor);
    }

    /**
     * Order 1003 concluded: the ONU provisioned for telephony and the plan activated, the two
     * required photos, an equipment and a material moved, the observation, the signature, and the
     * closing the server records.
     */
    @Test
    public void instalacaoConcluidaProvisionaAtivaEFechaMovendoOEstoque() throws Exception {
        FechInstTelefoneActivity tela = JornadaInstalacao.abrir("INSTALACAO TELEFONIA", FechInstTelefoneActivity.class);
        aguardarVisivel(tela.instalacaoConluidaCard);
        aguardarVisivel(tela.avancarAtivarPlano);

        clicar(tela.provisionarEquipamento);
        confirmar();
        Dialog provisionamento = ShadowDialog.getLatestDialog();
        clicar(provisionamento.findViewById(R.id.provisionar));
        aguardar(() -> tela.getEtapas().getProvisionado());
        assertEquals("ONU", servidor.getEstado().registros("provisionamentos").get(0).getAsJsonObject().get("tipoEquipamento").getAsString());
        clicar(tela.avancarAtivarPlano);
        aguardarVisivel(tela.imagensFechamentoCard);
        assertEquals("HABILITADO", AtendimentoRepository.buscar(1003L).getStatusContrato());

        fotografar(tela, tela.addImageDocumento, "PADRAO");
        fotografar(tela, tela.addImageDocumento, "CAIXA");
        clicar(tela.avancarImagem);
        aguardarVisivel(tela.temMovimentacaoEquipamentoCard);

        clicar(tela.simMov);
        clicar(tela.avancarTemMovimentacao);
        aguardar(() -> tela.getAdapterEquipamentos() != null);
        escolherEquipamento(tela.equipamentosAutoComplete, 9006);
        clicar(tela.avancarEquipamento);
        clicar(tela.simMovMaterial);
        clicar(tela.avancarTemMovimentacaoMaterial);
        aguardarVisivel(tela.movimentaMateriaisCard);
        aguardar(() -> !tela.getAlertaAtualizandoMaterial().isShowing());
        clicar(tela.findViewById(R.id.movimentaMaterial));
        moverMaterial("2");
        clicar(tela.avancarMaterial);

        tela.obsFechamentoInsCon.setText("Linha instalada e testada");
        clicar(tela.avancarObservacaoFechamento);
        assertTrue(tela.previewFechamentoCard.isShown());
        clicar(tela.avancarPreviewFechamento);
        confirmar();
        assertTrue(tela.assinaturaFechamentoCard.isShown());
        assinar();
        clicar(tela.finalizarAtendimento);
        aguardar(() -> tela.getEtapas().getAssinatura() && tela.previewFechamentoCard.isShown());
        clicar(tela.avancarPreviewFechamento);
        aguardarVisivel(tela.visualizarOSAssinadaCard);

        JsonObject fechamento = fechamentoRecebido(servidor);
        assertEquals(1003L, fechamento.get("codAtendimento").getAsLong());
        assertEquals("cliente1003", fechamento.get("wifiUsuario").getAsString());
        assertEquals(5003L, equipamento(servidor, 9006).get("codContrato").getAsLong());
        assertEquals(198.0, quantidadeMaterial(servidor, 1, 301), 0);
        assertTrue(AtendimentoRepository.buscar(1003L).getFechado());
    }

    /** A closing the server refuses (the sign-in fails) leaves the order open; sent again, it closes. */
    @Test
    public void fechamentoRecusadoDeixaOAtendimentoAbertoEPodeSerReenviado() throws Exception {
        FechInstTelefoneActivity tela = JornadaInstalacao.abrir("INSTALACAO TELEFONIA", FechInstTelefoneActivity.class);
        aguardar(() -> !tela.getAtendimento().getServicos().isEmpty());
        tela.tipoFechamento.setSelection(1);
        aguardar(() -> tela.observacaoFechamentoCard.isShown() && tela.getAtendimento().getServicos().isEmpty());
        tela.obsFechamentoInsCon.setText("Cliente pediu outra data");
        clicar(tela.avancarObservacaoFechamento);
        JsonObject tecnico = servidor.getEstado().dados().getAsJsonArray("tecnicos").get(0).getAsJsonObject();
        String senha = tecnico.get("senha").getAsString();
        tecnico.addProperty("senha", "trocada");

        clicar(tela.avancarPreviewFechamento);
        confirmar();
        aguardar(() -> !tela.getAlertaFechamento().isShowing());

        assertEquals(0, servidor.getEstado().registros("fechamentos").size());
        assertFalse(AtendimentoRepository.buscar(1003L).getFechado());
        assertFalse(tela.getEtapas().getOsAssinada());
        assertTrue(tela.previewFechamentoCard.isShown());

        tecnico.addProperty("senha", senha);
        clicar(tela.avancarPreviewFechamento);
        confirmar();
        aguardarVisivel(tela.visualizarOSAssinadaCard);
        assertEquals(381L, fechamentoRecebido(servidor).get("idFechamento").getAsLong());
        assertTrue(AtendimentoRepository.buscar(1003L).getFechado());
    }
}

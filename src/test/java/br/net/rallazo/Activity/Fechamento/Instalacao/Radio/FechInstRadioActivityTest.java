package br.net.rallazo.Activity.Fechamento.Instalacao.Radio;

import static br.net.rallazo.Activity.Fechamento.Instalacao.JornadaInstalacao.aguardar;
import static br.net.rallazo.Activity.Fechamento.Instalacao.JornadaInstalacao.aguardarVisivel;
import static br.net.rallazo.Activity.Fechamento.Instalacao.JornadaInstalacao.assinar;
import static br.net.rallazo.Activity.Fechamento.Instalacao.JornadaInstalacao.clicar;
import static br.net.rallazo.Activity.Fechamento.Instalacao.JornadaInstalacao.confirmar;
import static br.net.rallazo.Activity.Fechamento.Instalacao.JornadaInstalacao.equipamento;
import static br.net.rallazo.Activity.Fechamento.Instalacao.JornadaInstalacao.escolher;
import static br.net.rallazo.Activity.Fechamento.Instalacao.JornadaInstalacao.escolherEquipamento;
import static br.net.rallazo.Activity.Fechamento.Instalacao.JornadaInstalacao.fechamentoRecebido;
import static br.net.rallazo.Activity.Fechamento.Instalacao.JornadaInstalacao.fotografar;
import static br.net.rallazo.Activity.Fechamento.Instalacao.JornadaInstalacao.moverMaterial;
import static br.net.rallazo.Activity.Fechamento.Instalacao.JornadaInstalacao.quantidadeMaterial;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import br.net.rallazo.Activity.Fechamento.Instalacao.JornadaInstalacao;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class FechInstRadioActivityTest {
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
     * Order 1002 concluded: the interface of the stand-in's repeater and gateway, its signal
     * confirmed and the plan activated, the two required photos, an equipment and a material
     * moved, the observation, the signature, and the closing the server records.
     */
    @Test
    public void instalacaoConcluidaAtivaOPlanoEFechaMovendoOEstoque() throws Exception {
        FechInstRadioActivity tela = JornadaInstalacao.abrir("INSTALACAO RADIO", FechInstRadioActivity.class);
        aguardarVisivel(tela.instalacaoConluidaCard);
        aguardar(() -> tela.getGatewaySelecionado() != null);

        clicar(tela.selecionarInterface);
        escolher(0);
        clicar(tela.avancarAtivarPlano);
        aguardar(() -> "-62".equals(tela.getAtivarPlano().getDadosAtivacao().getSinalColetado()));
        confirmar();
        aguardarVisivel(tela.imagensFechamentoCard);
        assertEquals("HABILITADO", AtendimentoRepository.buscar(1002L).getStatusContrato());
        JsonObject ativacao = servidor.getEstado().registros("ativacoes").get(0).getAsJsonObject().getAsJsonObject("dadosAtivacao");
        assertEquals("1111", ativacao.get("IDInterface").getAsString());
        assertEquals("-62", ativacao.get("sinalColetado").getAsString());

        fotografar(tela, tela.addImageDocumento, "PADRAO");
        fotografar(tela, tela.addImageDocumento, "CAIXA");
        clicar(tela.avancarImagem);
        aguardarVisivel(tela.temMovimentacaoEquipamentoCard);
        assertEquals(2, servidor.getEstado().registros("imagens").size());

        clicar(tela.simMov);
        clicar(tela.avancarTemMovimentacao);
        aguardar(() -> tela.getAdapterEquipamentos() != null);
        escolherEquipamento(tela.equipamentosAutoComplete, 9004);
        clicar(tela.avancarEquipamento);
        clicar(tela.simMovMaterial);
        clicar(tela.avancarTemMovimentacaoMaterial);
        aguardarVisivel(tela.movimentaMateriaisCard);
        aguardar(() -> !tela.getDialogAtualizandoMaterial().isShowing());
        clicar(tela.findViewById(br.net.rallazo.viareal.R.id.movimentaMaterial));
        moverMaterial("3");
        clicar(tela.avancarMaterial);

        tela.obsFechamentoInsCon.setText("Antena instalada e alinhada");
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
        assertEquals(1002L, fechamento.get("codAtendimento").getAsLong());
        assertEquals(143L, fechamento.get("idFechamento").getAsLong());
        assertEquals(5002L, equipamento(servidor, 9004).get("codContrato").getAsLong());
        assertEquals(197.0, quantidadeMaterial(servidor, 1, 301), 0);
        assertTrue(AtendimentoRepository.buscar(1002L).getFechado());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Rescheduled by the customer: no activation, photos, stock or signature; the closing carries the reason. */
    @Test
    public void reagendamentoPulaAtivacaoImagensEEstoque() throws Exception {
        FechInstRadioActivity tela = JornadaInstalacao.abrir("INSTALACAO RADIO", FechInstRadioActivity.class);
        aguardar(() -> !tela.getAtendimento().getServicos().isEmpty());
        tela.tipoFechamento.setSelection(1);
        aguardar(() -> tela.observacaoFechamentoCard.isShown() && tela.getAtendimento().getServicos().isEmpty());

        tela.obsFechamentoInsCon.setText("Cliente pediu outra data");
        clicar(tela.avancarObservacaoFechamento);
        assertTrue(tela.previewFechamentoCard.isShown());
        clicar(tela.avancarPreviewFechamento);
        confirmar();
        aguardarVisivel(tela.visualizarOSAssinadaCard);

        JsonObject fechamento = fechamentoRecebido(servidor);
        assertEquals(381L, fechamento.get("idFechamento").getAsLong());
        assertEquals(" Reagendado: Reagendado pelo cliente", fechamento.get("justificativaReagendamento").getAsString());
        assertFalse(fechamento.has("movimentacaoEquipamento") || fechamento.has("movimentacaoMaterial"));
        assertEquals(0, servidor.getEstado().registros("ativacoes").size());
        assertEquals(1L, equipamento(servidor, 9004).get("codTecnico").getAsLong());
        assertTrue(AtendimentoRepository.buscar(1002L).getFechado());
    }
}

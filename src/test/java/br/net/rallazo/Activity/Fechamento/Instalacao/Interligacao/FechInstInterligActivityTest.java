package br.net.rallazo.Activity.Fechamento.Instalacao.Interligacao;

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

import br.net.rallazo.Activity.Fechamento.Instalacao.JornadaInstalacao;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.viareal.R;
import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class FechInstInterligActivityTest {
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
     * Order 1004 concluded: the plan activated, the two required photos, an equipment and a
     * material moved, the observation, the signature, and the closing the server records.
     */
    @Test
    public void instalacaoConcluidaAtivaEFechaMovendoOEstoque() throws Exception {
        FechInstInterligActivity tela = JornadaInstalacao.abrir("INSTALACAO INTERLIGACAO", FechInstInterligActivity.class);
        aguardarVisivel(tela.instalacaoConluidaCard);

        clicar(tela.avancarAtivarPlano);
        aguardarVisivel(tela.imagensFechamentoCard);
        assertEquals("HABILITADO", AtendimentoRepository.buscar(1004L).getStatusContrato());

        fotografar(tela, tela.addImageDocumento, "PADRAO");
        fotografar(tela, tela.addImageDocumento, "CAIXA");
        clicar(tela.avancarImagem);
        aguardarVisivel(tela.temMovimentacaoEquipamentoCard);

        clicar(tela.simMov);
        clicar(tela.avancarTemMovimentacao);
        aguardar(() -> tela.getEquipamentosAdapter() != null);
        escolherEquipamento(tela.equipamentosAutoComplete, 9008);
        clicar(tela.avancarEquipamento);
        clicar(tela.simMovMaterial);
        clicar(tela.avancarTemMovimentacaoMaterial);
        aguardarVisivel(tela.movimentaMateriaisCard);
        aguardar(() -> !tela.getAlertaAtualizandoMaterial().isShowing());
        clicar(tela.findViewById(R.id.selecionarMaterial));
        moverMaterial("5");
        clicar(tela.avancarMaterial);

        tela.obsFechamentoInsCon.setText("Enlace ativo");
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
        assertEquals(1004L, fechamento.get("codAtendimento").getAsLong());
        assertEquals(5004L, equipamento(servidor, 9008).get("codContrato").getAsLong());
        assertEquals(195.0, quantidadeMaterial(servidor, 1, 301), 0);
        assertTrue(AtendimentoRepository.buscar(1004L).getFechado());
    }

    /**
     * Customer absent: no activation or stock, the visit charged with the service chosen and the
     * required facade photo sent before the closing.
     */
    @Test
    public void clienteAusenteCobraAVisitaComFotoSemMovimentarEstoque() throws Exception {
        FechInstInterligActivity tela = JornadaInstalacao.abrir("INSTALACAO INTERLIGACAO", FechInstInterligActivity.class);
        aguardar(() -> tela.getAtendimento().getServicos().size() == 3);
        tela.tipoFechamento.setSelection(2);
        aguardar(() -> tela.observacaoFechamentoCard.isShown() && tela.getAtendimento().getServicos().size() == 1);

        tela.obsFechamentoInsCon.setText("Ninguém em casa");
        clicar(tela.avancarObservacaoFechamento);
        assertTrue(tela.servicoCobrancaCard.isShown());
        clicar(tela.findViewById(R.id.adicionarServico));
        escolher(0);
        confirmar();
        clicar(tela.findViewById(R.id.avancarServico));
        assertTrue(tela.imagensFechamentoCard.isShown());
        fotografar(tela, tela.addImageDocumento, "FACHADA");
        clicar(tela.avancarImagem);
        aguardarVisivel(tela.previewFechamentoCard);
        clicar(tela.avancarPreviewFechamento);
        confirmar();
        aguardarVisivel(tela.visualizarOSAssinadaCard);

        JsonObject fechamento = fechamentoRecebido(servidor);
        assertEquals(382L, fechamento.get("idFechamento").getAsLong());
        assertEquals("S", fechamento.get("geraCobranca").getAsString());
        assertEquals(1009L, fechamento.getAsJsonArray("idsServicosSelecionados").get(0).getAsLong());
        assertFalse(fechamento.has("movimentacaoEquipamento") || fechamento.has("movimentacaoMaterial"));
        assertEquals("FACHADA", servidor.getEstado().registros("imagens").get(0).getAsJsonObject().get("tipo").getAsString());
        assertEquals(0, servidor.getEstado().registros("ativacoes").size());
    }
}

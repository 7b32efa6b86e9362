package br.net.rallazo.Activity.Fechamento.Suporte.Outros;

import static br.net.rallazo.Activity.Fechamento.Suporte.FechamentoSuporteTeste.abrir;
import static br.net.rallazo.Activity.Fechamento.Suporte.FechamentoSuporteTeste.aguardar;
import static br.net.rallazo.Activity.Fechamento.Suporte.FechamentoSuporteTeste.anexarImagemEAvancar;
import static br.net.rallazo.Activity.Fechamento.Suporte.FechamentoSuporteTeste.clicar;
import static br.net.rallazo.Activity.Fechamento.Suporte.FechamentoSuporteTeste.cobrarServico;
import static br.net.rallazo.Activity.Fechamento.Suporte.FechamentoSuporteTeste.confirmar;
import static br.net.rallazo.Activity.Fechamento.Suporte.FechamentoSuporteTeste.doServidor;
import static br.net.rallazo.Activity.Fechamento.Suporte.FechamentoSuporteTeste.escolherTipo;
import static br.net.rallazo.Activity.Fechamento.Suporte.FechamentoSuporteTeste.fecharSolucionado;
import static br.net.rallazo.Activity.Fechamento.Suporte.FechamentoSuporteTeste.iniciarServidor;
import static br.net.rallazo.Activity.Fechamento.Suporte.FechamentoSuporteTeste.pararServidor;
import static br.net.rallazo.Activity.Fechamento.Suporte.FechamentoSuporteTeste.visivel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class FechSupOutrosActivityTest {
    private Servidor servidor;

    @Before
    public void iniciar() throws Exception {
        servidor = iniciarServidor();
    }

    @After
    public void parar() {
        pararServidor(servidor);
    }

    @Test
    public void suporteSolucionadoMoveOEstoqueEFechaOAtendimento() throws Exception {
        FechSupOutrosActivity tela = abrir(FechSupOutrosActivity.class, "SUPORTE OUTROS").get();

        JsonObject fechamento = fecharSolucionado(tela, servidor);

        assertEquals(1018L, fechamento.get("codAtendimento").getAsLong());
        assertEquals(301L, fechamento.get("idFechamento").getAsLong());
        assertEquals(9007L, fechamento.getAsJsonArray("movimentacaoEquipamento").get(0).getAsJsonObject().get("codProduto").getAsLong());
        assertEquals("SN-VENDIDO-1", fechamento.get("serialVenda").getAsString());
        assertEquals("N", fechamento.get("geraCobranca").getAsString());
        assertEquals(5018L, doServidor(servidor, "equipamentos", "codProduto", 9007).get("codContrato").getAsLong());
        assertEquals(1L, doServidor(servidor, "equipamentos", "codProduto", 9518).get("codTecnico").getAsLong());
        assertEquals(197.0, doServidor(servidor, "materiais", "codMaterial", 301).get("quantidadeMaterial").getAsDouble(), 0);
        assertEquals(1, servidor.getEstado().registros("imagens").size());
        assertTrue(AtendimentoRepository.buscar(1018L).getFechado());
    }

    /** No solution on site: the unproductive visit is charged and photographed, nothing moved. */
    @Test
    public void semSolucaoCobraAVisitaEEnviaAsImagens() throws Exception {
        FechSupOutrosActivity tela = abrir(FechSupOutrosActivity.class, "SUPORTE OUTROS").get();
        escolherTipo(tela, 2);

        clicar(tela, "avancarObservacaoFechamento");
        cobrarServico(tela);
        clicar(tela, "avancarServico");
        anexarImagemEAvancar(tela, "PADRAO");
        aguardar(() -> visivel(tela, "previewFechamento"));
        confirmar(tela);
        aguardar(() -> visivel(tela, "visualizarOSAssinada"));

        JsonObject fechamento = servidor.getEstado().registros("fechamentos").get(0).getAsJsonObject();
        assertEquals(13150L, fechamento.get("idFechamento").getAsLong());
        assertEquals("S", fechamento.get("geraCobranca").getAsString());
        assertEquals(3009L, fechamento.getAsJsonArray("idsServicosSelecionados").get(0).getAsLong());
        assertEquals("", fechamento.get("justificativaReagendamento").getAsString());
        assertFalse(fechamento.has("movimentacaoEquipamento") || fechamento.has("movimentacaoRetirada"));
        assertEquals(1, servidor.getEstado().registros("imagens").size());
        assertTrue(AtendimentoRepository.buscar(1018L).getFechado());
    }
}

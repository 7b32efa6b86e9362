package br.net.rallazo.Activity.Fechamento.Suporte.PontoUltra;

import static br.net.rallazo.Activity.Fechamento.Suporte.FechamentoSuporteTeste.abrir;
import static br.net.rallazo.Activity.Fechamento.Suporte.FechamentoSuporteTeste.aguardar;
import static br.net.rallazo.Activity.Fechamento.Suporte.FechamentoSuporteTeste.clicar;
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
public class FechSupPontoUltraActivityTest {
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
        FechSupPontoUltraActivity tela = abrir(FechSupPontoUltraActivity.class, "SUPORTE PONTO ULTRA").get();

        JsonObject fechamento = fecharSolucionado(tela, servidor);

        assertEquals(1017L, fechamento.get("codAtendimento").getAsLong());
        assertEquals(301L, fechamento.get("idFechamento").getAsLong());
        assertEquals(9007L, fechamento.getAsJsonArray("movimentacaoEquipamento").get(0).getAsJsonObject().get("codProduto").getAsLong());
        assertEquals("SN-VENDIDO-1", fechamento.get("serialVenda").getAsString());
        assertEquals("N", fechamento.get("geraCobranca").getAsString());
        assertEquals(5017L, doServidor(servidor, "equipamentos", "codProduto", 9007).get("codContrato").getAsLong());
        assertEquals(1L, doServidor(servidor, "equipamentos", "codProduto", 9517).get("codTecnico").getAsLong());
        assertEquals(197.0, doServidor(servidor, "materiais", "codMaterial", 301).get("quantidadeMaterial").getAsDouble(), 0);
        assertEquals(1, servidor.getEstado().registros("imagens").size());
        assertTrue(AtendimentoRepository.buscar(1017L).getFechado());
    }

    /** Customer absent, rescheduled: straight to the observation, the reason sent, nothing moved. */
    @Test
    public void reagendamentoEnviaOMotivoSemMovimentarEstoque() throws Exception {
        FechSupPontoUltraActivity tela = abrir(FechSupPontoUltraActivity.class, "SUPORTE PONTO ULTRA").get();
        escolherTipo(tela, 1);

        assertTrue(visivel(tela, "observacaoFechamento"));
        clicar(tela, "avancarObservacaoFechamento");
        confirmar(tela);
        aguardar(() -> visivel(tela, "visualizarOSAssinada"));

        JsonObject fechamento = servidor.getEstado().registros("fechamentos").get(0).getAsJsonObject();
        assertEquals(381L, fechamento.get("idFechamento").getAsLong());
        assertEquals(" Reagendado: Reagendado pelo cliente", fechamento.get("justificativaReagendamento").getAsString());
        assertEquals("Cliente prefere contato por telefone. Reagendado: Reagendado pelo cliente",
                fechamento.get("obsFechamento").getAsString());
        assertFalse(fechamento.has("movimentacaoEquipamento") || fechamento.has("movimentacaoRetirada"));
        assertEquals(5017L, doServidor(servidor, "equipamentos", "codProduto", 9517).get("codContrato").getAsLong());
        assertTrue(AtendimentoRepository.buscar(1017L).getFechado());
    }
}

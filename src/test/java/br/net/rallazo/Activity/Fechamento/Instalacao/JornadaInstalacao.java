package br.net.rallazo.Activity.Fechamento.Instalacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.AutoCompleteTextView;

import com.google.gson.JsonObject;

import org.robolectric.android.controller.ActivityController;

import java.util.function.Function;

import br.net.rallazo.Activity.Fechamento.JornadaFechamento;
import br.net.rallazo.Enum.ConstanteEnum;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.viareal.R;

/**
 * The installation closing screens that share their layout's ids (rental, PontoUltra, others): the
 * concluded installation and the reschedule, as the technician goes, and what the stand-in holds
 * after each. Each step that chooses the closing type again (the start, the activation, the return
 * from the gallery) waits for its services, whose answer sets the cards again.
 */
public abstract class JornadaInstalacao extends JornadaFechamento {

    /**
     * The concluded installation of the order: plan activated, the two required photos, one
     * equipment and one material moved, observation, confirmation; the screen left and opened again
     * at the signature; signed, the closing sent.
     */
    protected <T extends Activity> void instalarEFechar(String tipoServico, Class<T> classe, int botaoMaterial) throws Exception {
        ActivityController<T> controle = abrir(tipoServico, classe);
        T tela = controle.get();
        esperarCard(tela, R.id.instalacaoConluidaCard);
        Object antes = servicos(tela);
        clicar(tela, R.id.avancarAtivarPlano);
        aguardarServicos(tela, antes);
        esperarCard(tela, R.id.imagensFechamentoCard);
        anexarFoto(controle, "PADRAO");
        anexarFoto(controle, "CAIXA");
        clicar(tela, R.id.avancarImagem);
        esperarCard(tela, R.id.temMovimentacaoEquipamentoCard);
        responder(tela, R.id.simMov, R.id.avancarTemMovimentacao);
        esperarCard(tela, R.id.movimentaEquipamentosCard);
        AutoCompleteTextView campo = tela.findViewById(R.id.equipamentosAutoComplete);
        aguardar(() -> campo.getAdapter() != null && campo.getAdapter().getCount() > 0);
        escolherEquipamento(campo, 9001);
        clicar(tela, R.id.avancarEquipamento);
        responder(tela, R.id.simMovMaterial, R.id.avancarTemMovimentacaoMaterial);
        esperarCard(tela, R.id.movimentaMateriaisCard);
        escolherMaterial(tela.findViewById(botaoMaterial), "3");
        clicar(tela, R.id.avancarMaterial);
        escrever(tela, R.id.obsFechamentoInsCon, "Roteador instalado na sala");
        clicar(tela, R.id.avancarObservacaoFechamento);
        esperarCard(tela, R.id.previewFechamentoCard);
        clicar(tela, R.id.avancarPreviewFechamento);
        confirmar();
        esperarCard(tela, R.id.assinaturaFechamentoCard);

        T reaberta = reabrir(controle).get();
        esperarCard(reaberta, R.id.assinaturaFechamentoCard);
        assinar();
        clicar(reaberta, R.id.finalizarAtendimento);
        esperarCard(reaberta, R.id.previewFechamentoCard);
        clicar(reaberta, R.id.avancarPreviewFechamento);
        esperarCard(reaberta, R.id.visualizarOSAssinadaCard);
    }

    /** What the stand-in holds after instalarEFechar: the closing, the stock moved, the photos and signature. */
    protected void conferirInstalacao(long codAtendimento, long codContrato) {
        JsonObject fechamento = fechamentoRecebido(codAtendimento);
        assertEquals(143, fechamento.get("idFechamento").getAsLong());
        assertEquals(9001, fechamento.getAsJsonArray("movimentacaoEquipamento").get(0).getAsJsonObject().get("codProduto").getAsLong());
        assertEquals(codContrato, equipamentoNoServidor(9001).get("codContrato").getAsLong());
        assertEquals(3.0, fechamento.getAsJsonArray("movimentacaoMaterial").get(0).getAsJsonObject().get("quantidade").getAsDouble(), 0);
        assertEquals(1, servidor.getEstado().registros("ativacoes").size());
        assertEquals(2, servidor.getEstado().registros("imagens").size());
        assertEquals(1, servidor.getEstado().registros("assinaturas").size());
        assertTrue(AtendimentoRepository.buscar(codAtendimento).getFechado());
    }

    /**
     * A reschedule (no activation, photos, stock or signature): the first send finds the server
     * refusing the technician, the second goes through.
     */
    protected <T extends Activity> void reagendarAposRecusa(String tipoServico, Class<T> classe, Function<T, Dialog> envio) throws Exception {
        T tela = abrir(tipoServico, classe).get();
        esperarCard(tela, R.id.instalacaoConluidaCard);
        escolherTipoFechamento(tela, 1);
        esperarCard(tela, R.id.observacaoFechamentoCard);
        escrever(tela, R.id.obsFechamentoInsCon, "Cliente pediu outra data");
        clicar(tela, R.id.avancarObservacaoFechamento);
        esperarCard(tela, R.id.previewFechamentoCard);

        recusarEntrada();
        clicar(tela, R.id.avancarPreviewFechamento);
        confirmar();
        aguardar(() -> !envio.apply(tela).isShowing());
        assertNull(fechamentoRecebido(tela.getIntent().getLongExtra(ConstanteEnum.COD_ATENDIMENTO.getValor(), 0)));
        assertTrue(tela.findViewById(R.id.previewFechamentoCard).isShown());

        aceitarEntrada();
        clicar(tela, R.id.avancarPreviewFechamento);
        confirmar();
        esperarCard(tela, R.id.visualizarOSAssinadaCard);
    }

    /** What the stand-in holds after reagendarAposRecusa: the reschedule alone. */
    protected void conferirReagendamento(long codAtendimento) {
        JsonObject fechamento = fechamentoRecebido(codAtendimento);
        assertEquals(381, fechamento.get("idFechamento").getAsLong());
        assertTrue(fechamento.get("justificativaReagendamento").getAsString().contains("Reagendado: Reagendado pelo cliente"));
        assertFalse(fechamento.has("movimentacaoEquipamento"));
        assertFalse(fechamento.has("movimentacaoMaterial"));
        assertEquals(0, servidor.getEstado().registros("ativacoes").size());
        assertEquals(0, servidor.getEstado().registros("assinaturas").size());
        assertTrue(AtendimentoRepository.buscar(codAtendimento).getFechado());
    }

    /**
     * A photo of that type picked in the gallery; back from it, the screen goes through its
     * lifecycle and chooses its closing type again.
     */
    private static void anexarFoto(ActivityController<? extends Activity> controle, String tipo) throws Exception {
        Activity tela = controle.get();
        Intent resposta = escolherNaGaleria(tela, tela.findViewById(R.id.addImageDocumento), tipo);
        Intent galeria = shadowOf(tela).getNextStartedActivity();
        assertNotNull(galeria);
        Object antes = servicos(tela);
        controle.pause().stop().restart();
        shadowOf(tela).receiveResult(galeria, Activity.RESULT_OK, resposta);
        controle.resume();
        aguardarServicos(tela, antes);
    }
}

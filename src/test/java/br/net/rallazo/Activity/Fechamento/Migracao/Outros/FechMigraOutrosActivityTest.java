/*
 * Walks the "MIGRACAO OUTROS" closing screen end to end with the helpers inherited from
 * JornadaFechamento, then checks what the shared test server recorded and what the app's local
 * repositories hold. Each test opens the order by its service type, then waits for each card and
 * its data before pressing that card's advance button. A refused send is produced by editing the
 * server's stored order between steps, so the order of those edits and the clicks matters.
 */
package br.net.rallazo.Activity.Fechamento.Migracao.Outros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import br.net.rallazo.Activity.Fechamento.JornadaFechamento;
import br.net.rallazo.Class.Atendimento.Servico;
import br.net.rallazo.Enum.StatusContratoEnum;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.estoque.EquipamentoRepository;
import br.net.rallazo.repository.estoque.MaterialDao;
import br.net.rallazo.viareal.R;

public class FechMigraOutrosActivityTest extends JornadaFechamento {

    /**
     * With viability, advancing the mapping card activates order 1011's contract. Then come a
     * photo, technician item 9007 installed, material "15", the customer's single item taken back,
     * an empty observation and the signature. The preview is advanced twice: once to sign and once
     * to send.
     */
    @Test
    public void migracaoConcluidaAtivaOPlanoETrocaOEquipamentoDoCliente() throws Exception {
        FechMigraOutrosActivity tela = abrir("MIGRACAO OUTROS", FechMigraOutrosActivity.class).get();
        aguardar(() -> visivel(tela, R.id.dadosMapeamentoCard) && !tela.getAtendimento().getServicos().isEmpty());
        // The list object is kept so the later wait can compare by reference. After activation the
        // services are loaded again into a different object, even if its contents are the same.
        List<Servico> servicos = tela.getAtendimento().getServicos();
        clicar(tela, R.id.avancarDadosMapeamento);
        // activated, the screen takes the closing type up again and fetches its services anew
        aguardar(() -> visivel(tela, R.id.imagensFechamentoCard) && tela.getAtendimento().getServicos() != servicos);
        // Activation is checked right after mapping, before any equipment moves, against the
        // enum's stored value.
        assertEquals(StatusContratoEnum.HABILITADO.getValor(), AtendimentoRepository.buscar(1011L).getStatusContrato());

        fotografar(tela, tela.findViewById(R.id.addImageDocumento), "PADRAO");
        clicar(tela, R.id.avancarImagem);
        esperarCard(tela, R.id.temMovimentacaoEquipamentoCard);

        responder(tela, R.id.simMov, R.id.avancarTemMovimentacao);
        // Item 9007 has to be in the technician's local stock before the autocomplete can offer
        // it.
        aguardar(() -> EquipamentoRepository.buscarDoTecnico(1L, 9007L) != null);
        escolherEquipamento(tela.findViewById(R.id.equipamentosAutoComplete), 9007L);
        clicar(tela, R.id.avancarEquipamento);

        responder(tela, R.id.simMovMaterial, R.id.avancarTemMovimentacaoMaterial);
        aguardar(() -> !MaterialDao.listar().isEmpty());
        escolherMaterial(tela.findViewById(R.id.selecionarMaterial), "15");
        clicar(tela, R.id.avancarMaterial);

        responder(tela, R.id.simMovEquiCliente, R.id.avancarTemMovimentacaoEquiCliente);
        Spinner doCliente = tela.findViewById(R.id.equipamentoCliente);
        // Exactly one customer item must be listed, so the add that follows has a single
        // candidate.
        aguardar(() -> doCliente.getAdapter() != null && doCliente.getAdapter().getCount() == 1);
        clicar(tela, R.id.adicionaEquipamentoCliente);
        clicar(tela, R.id.avancarEquipamentoCliente);

        clicar(tela, R.id.avancarObservacaoFechamento);
        clicar(tela, R.id.avancarPreviewFechamento);
        confirmar();
        assinar();
        // Signing alone keeps the signature card on show; the order is finished with its own
        // button.
        assertTrue(visivel(tela, R.id.assinaturaFechamentoCard));
        clicar(tela, R.id.finalizarAtendimento);
        // Once the signature step is flagged, the screen returns to the preview, whose button now
        // sends the closing.
        aguardar(() -> tela.getEtapas().getAssinatura() && visivel(tela, R.id.previewFechamentoCard));
        clicar(tela, R.id.avancarPreviewFechamento);
        esperarCard(tela, R.id.visualizarOSAssinadaCard);

        // The send after signing records closing 13157 and an activation for 1011. On the server,
        // item 9007 moves to contract 5011 and the customer's 9511 goes to technician 1.
        assertEquals(13157L, servidor.getEstado().registros("fechamentos").get(0).getAsJsonObject().get("idFechamento").getAsLong());
        assertEquals(1011L, servidor.getEstado().registros("ativacoes").get(0).getAsJsonObject().get("codAtendimento").getAsLong());
        assertEquals(5011L, equipamentoNoServidor(9007).get("codContrato").getAsLong());
        assertEquals(1L, equipamentoNoServidor(9511).get("codTecnico").getAsLong());
        // Local material 301 must end at exactly 185.0, since the tolerance is zero.
        assertEquals(185.0, MaterialDao.buscarPorCodigos(new long[]{301L}).get(0).getQuantidadeMaterial(), 0);
        // The local stock swaps as well: 9007 leaves technician 1 and 9511 joins them.
        assertNull(EquipamentoRepository.buscarDoTecnico(1L, 9007L));
        assertNotNull(EquipamentoRepository.buscarDoTecnico(1L, 9511L));
        assertTrue(AtendimentoRepository.buscar(1011L).getFechado());
    }

    /**
     * No viability: the charged visit and the photos come after the observation, the photos lead to
     * the preview; a closing the server refuses leaves the order open, and the screen opened again
     * offers to send it.
     */
    @Test
    public void semViabilidadeCobraAVisitaEORecusadoFicaParaReenviar() throws Exception {
        // The screen comes back already on the observation card, with the no-viability type and
        // its services loaded.
        ActivityController<FechMigraOutrosActivity> controle = abrirSemViabilidade();
        FechMigraOutrosActivity tela = controle.get();
        clicar(tela, R.id.avancarObservacaoFechamento);
        assertTrue(visivel(tela, R.id.servicoCobrancaCard));
        clicar(tela, R.id.adicionarServico);
        escolher(0);
        confirmar();
        clicar(tela, R.id.avancarServico);

        fotografar(tela, tela.findViewById(R.id.addImageDocumento), "PADRAO");
        clicar(tela, R.id.avancarImagem);
        esperarCard(tela, R.id.previewFechamentoCard);
        // Flagging the server's copy of order 1011 as closed makes this send fail. The checks
        // below show that no closing is recorded and the local order stays open.
        JsonObject atendimento = noServidor("atendimentos", "codAtendimento", 1011);
        atendimento.addProperty("fechado", true);
        clicar(tela, R.id.avancarPreviewFechamento);
        confirmar();
        // The closing alert going away marks the end of the attempt, so the checks do not run
        // mid-send.
        aguardar(() -> !tela.getAlertaFechamento().isShowing());

        assertEquals(0, servidor.getEstado().registros("fechamentos").size());
        assertFalse(AtendimentoRepository.buscar(1011L).getFechado());
        // The charge chosen before the refusal survives on the screen: flag "S" and service 2009,
        // taken from the first list entry.
        assertEquals("S", tela.getDadosFechamento().getGeraCobranca());
        assertEquals(Long.valueOf(2009L), tela.getDadosFechamento().getServicosIds().get(0));

        // The flag is reset before reopening so the resend is accepted.
        atendimento.addProperty("fechado", false);
        // reabrir reuses the same controller. The reopened screen lands on the preview with the
        // closing type locked, and one press sends closing 361.
        FechMigraOutrosActivity reaberta = reabrir(controle).get();
        esperarCard(reaberta, R.id.previewFechamentoCard);
        assertFalse(reaberta.findViewById(R.id.tipoFechamento).isEnabled());
        clicar(reaberta, R.id.avancarPreviewFechamento);
        esperarCard(reaberta, R.id.visualizarOSAssinadaCard);
        assertEquals(361L, servidor.getEstado().registros("fechamentos").get(0).getAsJsonObject().get("idFechamento").getAsLong());
        assertTrue(AtendimentoRepository.buscar(1011L).getFechado());
    }

    /** The observation typed and carried on is the one shown when the order is opened again. */
    @Test
    public void observacaoDigitadaVoltaAoReabrir() throws Exception {
        // Only the field and the advance button are specific to this screen; the check itself is
        // inherited and starts on the no-viability observation card.
        observacaoDigitadaVoltaAoReabrir(abrirSemViabilidade(), R.id.obsFechamentoInsCon, R.id.avancarObservacaoFechamento);
    }

    /** The order opened with the no-viability closing type, on its observation card. */
    private static ActivityController<FechMigraOutrosActivity> abrirSemViabilidade() throws Exception {
        ActivityController<FechMigraOutrosActivity> controle = abrir("MIGRACAO OUTROS", FechMigraOutrosActivity.class);
        FechMigraOutrosActivity tela = controle.get();
        // The first type's services must have arrived before switching. The wait after the switch
        // can then tell the new list apart by its first service, 2009.
        aguardar(() -> !tela.getAtendimento().getServicos().isEmpty());
        ((Spinner) tela.findViewById(R.id.tipoFechamento)).setSelection(2);
        // the closing type's own services: the visit charge
        aguardar(() -> visivel(tela, R.id.observacaoFechamentoCard) && !tela.getAtendimento().getServicos().isEmpty()
                && tela.getAtendimento().getServicos().get(0).getIdServico() == 2009L);
        return controle;
    }
}

/*
 * Tests the "MIGRACAO TELEFONIA" closing screen for order 1010 with the inherited journey helpers.
 * A completed migration must provision the equipment before the mapping card can move on. It then
 * runs photo, equipment, material, customer item, signature and send. The reschedule tests switch
 * the closing type to position 1, wait until its empty service list replaces the first one, and go
 * straight from observation to preview. Results are read from the test server's records and the
 * local repositories.
 */
package br.net.rallazo.Activity.Fechamento.Migracao.Telefonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import br.net.rallazo.Activity.Fechamento.JornadaFechamento;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.estoque.EquipamentoRepository;
import br.net.rallazo.repository.estoque.MaterialDao;
import br.net.rallazo.viareal.R;

public class FechMigraTelefoneActivityTest extends JornadaFechamento {

    @Test
    public void migracaoConcluidaTrocaOEquipamentoDoClientePeloDoTecnico() throws Exception {
        FechMigraTelefoneActivity tela = abrir("MIGRACAO TELEFONIA", FechMigraTelefoneActivity.class).get();
        aguardar(() -> visivel(tela, R.id.dadosMapeamentoCard) && !tela.getAtendimento().getServicos().isEmpty());
        // Before provisioning, only the provisioning button is shown; the mapping advance appears
        // once provisioning is done.
        assertTrue(visivel(tela, R.id.provisionarEquipamento));
        assertFalse(visivel(tela, R.id.avancarDadosMapeamento));

        provisionar(tela);
        aguardar(() -> visivel(tela, R.id.avancarDadosMapeamento));
        clicar(tela, R.id.avancarDadosMapeamento);

        fotografar(tela, tela.findViewById(R.id.addImageDocumento), "PADRAO");
        clicar(tela, R.id.avancarImagem);
        esperarCard(tela, R.id.temMovimentacaoEquipamentoCard);

        responder(tela, R.id.simMov, R.id.avancarTemMovimentacao);
        aguardar(() -> EquipamentoRepository.buscarDoTecnico(1L, 9006L) != null);
        escolherEquipamento(tela.findViewById(R.id.equipamentosAutoComplete), 9006L);
        clicar(tela, R.id.avancarEquipamento);

        // On this screen the card's advance button is avancarMaterialTemMomvimentacao and the
        // material field is movimentaMaterial.
        responder(tela, R.id.simMovMaterial, R.id.avancarMaterialTemMomvimentacao);
        aguardar(() -> !MaterialDao.listar().isEmpty());
        escolherMaterial(tela.findViewById(R.id.movimentaMaterial), "15");
        clicar(tela, R.id.avancarMaterial);

        responder(tela, R.id.simMovEquiCliente, R.id.avancarTemMovimentacaoEquiCliente);
        Spinner doCliente = tela.findViewById(R.id.equipamentoCliente);
        // Exactly one customer item must be listed before it is added.
        aguardar(() -> doCliente.getAdapter() != null && doCliente.getAdapter().getCount() == 1);
        clicar(tela, R.id.addEquipamentoCliente);
        clicar(tela, R.id.avancarEquipamentoCliente);

        clicar(tela, R.id.avancarObservacaoFechamento);
        clicar(tela, R.id.avancarPreviewFechamento);
        confirmar();
        assinar();
        assertTrue(visivel(tela, R.id.assinaturaFechamentoCard));
        // After the signature step the preview comes back, and pressing it again sends the
        // closing.
        clicar(tela, R.id.finalizarAtendimento);
        aguardar(() -> tela.getEtapas().getAssinatura() && visivel(tela, R.id.previewFechamentoCard));
        clicar(tela, R.id.avancarPreviewFechamento);
        esperarCard(tela, R.id.visualizarOSAssinadaCard);

        assertEquals(13157L, servidor.getEstado().registros("fechamentos").get(0).getAsJsonObject().get("idFechamento").getAsLong());
        // One provisioning, one image and one signature reach the server, so no step is sent
        // twice.
        assertEquals(1, servidor.getEstado().registros("provisionamentos").size());
        assertEquals(1, servidor.getEstado().registros("imagens").size());
        assertEquals(1, servidor.getEstado().registros("assinaturas").size());
        // 9006 moves to contract 5010 and the customer's 9510 to technician 1. Local stock and
        // material 301, at 185.0, follow.
        assertEquals(5010L, equipamentoNoServidor(9006).get("codContrato").getAsLong());
        assertEquals(1L, equipamentoNoServidor(9510).get("codTecnico").getAsLong());
        assertEquals(185.0, MaterialDao.buscarPorCodigos(new long[]{301L}).get(0).getQuantidadeMaterial(), 0);
        assertNull(EquipamentoRepository.buscarDoTecnico(1L, 9006L));
        assertNotNull(EquipamentoRepository.buscarDoTecnico(1L, 9510L));
        assertTrue(AtendimentoRepository.buscar(1010L).getFechado());
    }

    /** A reschedule goes from the observation to the preview and sends no movement. */
    @Test
    public void reagendamentoPulaAsMovimentacoes() throws Exception {
        FechMigraTelefoneActivity tela = abrir("MIGRACAO TELEFONIA", FechMigraTelefoneActivity.class).get();
        aguardar(() -> !tela.getAtendimento().getServicos().isEmpty());
        ((Spinner) tela.findViewById(R.id.tipoFechamento)).setSelection(1);
        // a reschedule has no services to charge
        aguardar(() -> visivel(tela, R.id.observacaoFechamentoCard) && tela.getAtendimento().getServicos().isEmpty());
        clicar(tela, R.id.avancarObservacaoFechamento);
        clicar(tela, R.id.avancarPreviewFechamento);
        // A reschedule has no signature, so the confirmation sends right away.
        confirmar();
        esperarCard(tela, R.id.visualizarOSAssinadaCard);

        JsonObject fechamento = servidor.getEstado().registros("fechamentos").get(0).getAsJsonObject();
        assertEquals(381L, fechamento.get("idFechamento").getAsLong());
        // The justification is compared exactly, including its leading space.
        assertEquals(" Reagendado: Reagendado pelo cliente", fechamento.get("justificativaReagendamento").getAsString());
        // No equipment moves: 9006 stays with technician 1 and 9510 on contract 4010, yet the
        // order ends closed.
        assertFalse(fechamento.get("movimentouEquipamento").getAsBoolean());
        assertEquals(1L, equipamentoNoServidor(9006).get("codTecnico").getAsLong());
        assertEquals(4010L, equipamentoNoServidor(9510).get("codContrato").getAsLong());
        assertTrue(AtendimentoRepository.buscar(1010L).getFechado());
    }

    /** The observation typed and carried on is the one shown when the order is opened again. */
    @Test
    public void observacaoDigitadaVoltaAoReabrir() throws Exception {
        // The controller is kept so the inherited check can reopen the screen.
        ActivityController<FechMigraTelefoneActivity> controle = abrir("MIGRACAO TELEFONIA", FechMigraTelefoneActivity.class);
        FechMigraTelefoneActivity tela = controle.get();
        aguardar(() -> !tela.getAtendimento().getServicos().isEmpty());
        ((Spinner) tela.findViewById(R.id.tipoFechamento)).setSelection(1);
        // The observation card and the emptied service list together show the reschedule is in
        // place.
        aguardar(() -> visivel(tela, R.id.observacaoFechamentoCard) && tela.getAtendimento().getServicos().isEmpty());
        observacaoDigitadaVoltaAoReabrir(controle, R.id.obsFechamentoInsCon, R.id.avancarObservacaoFechamento);
    }
}

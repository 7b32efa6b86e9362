/*
 * Walks order 1014 through the FechSupTelefoneActivity support closing using the JornadaFechamento
 * helpers. The solved test provisions, attaches an image, moves one equipment from the technician
 * and takes one back from the customer, enters the sale serial, signs and sends. The rescheduling
 * test goes from observation to preview with no images or stock. The last test checks the
 * observation after reopening. Each step waits on asynchronous state: services, adapters, the
 * provisioning and signature flags, and the closing in servidor.
 */
package br.net.rallazo.Activity.Fechamento.Suporte.Telefone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import br.net.rallazo.Activity.Fechamento.JornadaFechamento;
import br.net.rallazo.Adapter.autocomplete.EquipamentosAutoCompleteAdapter;
import br.net.rallazo.Enum.ConstanteEnum;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.fechamento.EtapasRepository;
import br.net.rallazo.viareal.R;

/** Order 1014, a telephone support. */
public class FechSupTelefoneActivityTest extends JornadaFechamento {

    @Test
    public void solucionadoProvisionaMoveEquipamentosEAssinaAteOServidor() throws Exception {
        // Both the services and the equipment adapter load asynchronously, so the mapping step
        // waits for both.
        FechSupTelefoneActivity tela = abrir(1014, FechSupTelefoneActivity.class).get();
        aguardar(() -> !tela.getAtendimento().getServicos().isEmpty() && tela.getAdapterEquipamentoAutoComplete() != null);
        assertTrue(visivel(tela, R.id.dadosMapeamento));

        // Provisioning is asynchronous; advancing the mapping before getProvisionado is true would
        // go ahead unprovisioned. Here it leaves exactly one record in
        // registros("provisionamentos").
        provisionar(tela);
        aguardar(() -> tela.getEtapas().getProvisionado());
        clicar(tela, R.id.avancarDadosMapeamento);

        anexarDaGaleria(tela, tela.findViewById(R.id.addImageDocumento), "PADRAO");
        clicar(tela, R.id.avancarImagem);
        esperarCard(tela, R.id.temMovimentacaoEquipamento);

        // The yes answer replaces the equipment adapter, so the old instance is kept and the wait
        // below holds until a new one exists holding 9006.
        EquipamentosAutoCompleteAdapter carregado = tela.getAdapterEquipamentoAutoComplete();
        responder(tela, R.id.simMov, R.id.avancarTemMovimentacao);
        aguardar(() -> tela.getAdapterEquipamentoAutoComplete() != carregado);
        escolherEquipamento(tela.equipamentosAutoComplete, 9006L);
        clicar(tela, R.id.avancarEquipamento);

        // Answering no on material skips that list, so the closing has no movimentacaoMaterial at
        // all.
        responder(tela, R.id.naoMovMaterial, R.id.avancarTemMovimentacaoMaterial);
        responder(tela, R.id.simMovEquiCliente, R.id.avancarTemMovimentacaoEquiCliente);
        aguardar(() -> tela.equipamentoCliente.getAdapter() != null);
        // The customer's selected equipment, 9514, is added so it returns to technician 1.
        clicar(tela, R.id.addEquipamentoCliente);
        clicar(tela, R.id.avancarEquipamentoCliente);

        // A sale service asks for a serial before the observation; "SN-1014" comes back as
        // serialVenda.
        tela.serialMacFechamentoInsCon.setText("SN-1014");
        clicar(tela, R.id.avancarSerialMacFechamento);
        clicar(tela, R.id.avancarObservacaoFechamento);
        clicar(tela, R.id.avancarPreviewFechamento);
        confirmar();
        // After the preview is confirmed, the solved type asks for a signature.
        assertTrue(visivel(tela, R.id.assinaturaFechamento));

        assinar();
        clicar(tela, R.id.finalizarAtendimento);
        // The send happens only on the next preview advance, after finishing has set the signature
        // flag.
        aguardar(() -> EtapasRepository.buscar(1014L).getAssinatura());
        clicar(tela, R.id.avancarPreviewFechamento);
        esperarCard(tela, R.id.visualizarOSAssinada);

        JsonObject fechamento = fechamentoRecebido(1014);
        assertEquals(301, fechamento.get("idFechamento").getAsLong());
        assertEquals("SN-1014", fechamento.get("serialVenda").getAsString());
        assertFalse(fechamento.has("movimentacaoMaterial"));
        assertEquals(1, servidor.getEstado().registros("provisionamentos").size());
        assertEquals(5014, equipamentoNoServidor(9006).get("codContrato").getAsLong());
        assertEquals(1, equipamentoNoServidor(9514).get("codTecnico").getAsLong());
        assertTrue(AtendimentoRepository.buscar(1014L).getFechado());
    }

    @Test
    public void reagendadoVaiComOMotivoSemImagensNemEstoque() throws Exception {
        FechSupTelefoneActivity tela = abrir(1014, FechSupTelefoneActivity.class).get();
        aguardar(() -> tela.getAtendimento().getServicos() != null && !tela.getAtendimento().getServicos().isEmpty());
        // Type index 1 is the rescheduling. The wait shows it empties the order's services and
        // goes straight to the observation.
        escolherTipoFechamento(tela, 1);
        aguardar(() -> tela.getAtendimento().getServicos().isEmpty() && visivel(tela, R.id.observacaoFechamento));

        clicar(tela, R.id.avancarObservacaoFechamento);
        // No image or stock steps: the observation leads directly to the preview.
        assertTrue(visivel(tela, R.id.previewFechamento));
        clicar(tela, R.id.avancarPreviewFechamento);
        confirmar();
        esperarCard(tela, R.id.visualizarOSAssinada);

        JsonObject fechamento = fechamentoRecebido(1014);
        assertEquals(381, fechamento.get("idFechamento").getAsLong());
        // The same format builds both fields. With an empty first argument it gives the
        // justification, and with the observation "Cliente prefere contato por telefone." it gives
        // obsFechamento.
        assertEquals(String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(), "", "Reagendado pelo cliente"),
                fechamento.get("justificativaReagendamento").getAsString());
        assertEquals(String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(), "Cliente prefere contato por telefone.",
                "Reagendado pelo cliente"), fechamento.get("obsFechamento").getAsString());
        assertFalse(fechamento.has("movimentacaoEquipamento") || fechamento.has("movimentacaoRetirada"));
        assertEquals(0, servidor.getEstado().registros("imagens").size());
        // 9006 is still with technician 1, so nothing was moved.
        assertEquals(1, equipamentoNoServidor(9006).get("codTecnico").getAsLong());
        assertTrue(AtendimentoRepository.buscar(1014L).getFechado());
    }

    /** The observation typed and carried on is the one shown when the order is opened again. */
    @Test
    public void observacaoDigitadaVoltaAoReabrir() throws Exception {
        ActivityController<FechSupTelefoneActivity> controle = abrir(1014, FechSupTelefoneActivity.class);
        aguardar(() -> controle.get().getAtendimento().getServicos() != null && !controle.get().getAtendimento().getServicos().isEmpty());
        // The rescheduling puts the observation card first, ready for the shared helper.
        escolherTipoFechamento(controle.get(), 1);
        esperarCard(controle.get(), R.id.observacaoFechamento);
        observacaoDigitadaVoltaAoReabrir(controle, R.id.obsFechamentoInsCon, R.id.avancarObservacaoFechamento);
    }
}

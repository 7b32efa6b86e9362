/*
 * Walks order 1013 through the FechSupRadioActivity support closing on the JornadaFechamento
 * helpers. Each test waits on state that fills in asynchronously: services, gateway, adapters,
 * step flags in EtapasRepository and the closing received by servidor. The solved journey runs
 * through radio mapping, image, equipment, material, customer equipment, sale serial, observation,
 * preview, signature and send. The no-solution journey charges the visit and sends images
 * unsigned. A third test removes the gateways so the mapping cannot advance. The last checks the
 * observation after reopening.
 */
package br.net.rallazo.Activity.Fechamento.Suporte.Radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import br.net.rallazo.Activity.Fechamento.JornadaFechamento;
import br.net.rallazo.Adapter.autocomplete.EquipamentosAutoCompleteAdapter;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.fechamento.EtapasRepository;
import br.net.rallazo.viareal.R;

/** Order 1013, a radio support: solved with the radio mapping, images, stock and signature. */
public class FechSupRadioActivityTest extends JornadaFechamento {

    @Test
    public void solucionadoPassaPeloMapeamentoEstoqueEAssinaturaAteOServidor() throws Exception {
        // Services and the selected gateway load after the activity is created, so the mapping
        // card can only be driven once the wait below sees both.
        FechSupRadioActivity tela = abrir(1013, FechSupRadioActivity.class).get();
        // "Problema solucionado" is the first type: the screen opens on the radio mapping.
        aguardar(() -> !tela.getAtendimento().getServicos().isEmpty() && tela.getGatewaySelecionado() != null);
        assertTrue(visivel(tela, R.id.dadosMapeamentoCard));

        // Advancing with no interface chosen leaves the mapping card in place, so the interface is
        // required before the journey moves on.
        clicar(tela, R.id.avancarDadosMapeamento);
        assertTrue(visivel(tela, R.id.dadosMapeamentoCard));
        clicar(tela, R.id.selecionarInterface);
        // The first interface offered is picked, and its id 1111 is later both sent in the closing
        // and stored on the local order.
        escolher(0);
        clicar(tela, R.id.avancarDadosMapeamento);

        // A single PADRAO image is attached, the one image registros("imagens") counts at the end.
        anexarDaGaleria(tela, tela.findViewById(R.id.addImageDocumento), "PADRAO");
        clicar(tela, R.id.avancarImagem);
        esperarCard(tela, R.id.temMovimentacaoEquipamentoCard);

        // The adapter is captured before answering yes because the answer loads the technician's
        // equipment into a new adapter. Waiting until the instance differs ensures 9004 can be
        // found in it.
        EquipamentosAutoCompleteAdapter carregado = tela.getEquipamentoTecnicoAdapter();
        responder(tela, R.id.simMov, R.id.avancarTemMovimentacao);
        aguardar(() -> tela.getEquipamentoTecnicoAdapter() != carregado);
        escolherEquipamento(tela.equipamentosAutoComplete, 9004L);
        clicar(tela, R.id.avancarEquipamento);

        responder(tela, R.id.simMovMaterial, R.id.avancarTemMovimentacaoMaterial);
        // The material list is ready only once the loading alert closes. The typed quantity "2"
        // becomes the 2.0 asserted in movimentacaoMaterial.
        aguardar(() -> !tela.getAlertaObtendoMaterial().isShowing());
        escolherMaterial(tela.findViewById(R.id.movimentaMaterial), "2");
        // The chosen material's code is kept here to compare with the codMaterial the closing
        // carries.
        long codMaterial = tela.getMateriaisSelecionados().get(0).getCodMaterial();
        clicar(tela, R.id.avancarMaterial);

        responder(tela, R.id.simMovEquiCliente, R.id.avancarTemMovimentacaoEquiCliente);
        // The customer's equipment spinner gets its adapter only after loading. Adding the
        // selected item is what sends 9513 back to technician 1.
        aguardar(() -> tela.equipamentoCliente.getAdapter() != null);
        clicar(tela, R.id.addEquipamentoCliente);
        clicar(tela, R.id.avancarEquipamentoCliente);

        // A service of the type is a sale: its serial comes before the observation.
        tela.serialMacFechamentoInsCon.setText("SN-1013");
        clicar(tela, R.id.avancarSerialMacFechamento);
        // The observation is advanced as it stands; the preview follows.
        clicar(tela, R.id.avancarObservacaoFechamento);
        assertTrue(visivel(tela, R.id.previewFechamentoCard));
        clicar(tela, R.id.avancarPreviewFechamento);
        // The solved type asks for a signature after the confirmation, so the signature card must
        // show before anything is sent.
        confirmar();
        assertTrue(visivel(tela, R.id.assinaturaFechamentoCard));

        assinar();
        // Finishing saves the signature and sets the step flag waited on below. The send happens
        // only on the following preview advance.
        clicar(tela, R.id.finalizarAtendimento);
        aguardar(() -> EtapasRepository.buscar(1013L).getAssinatura());
        clicar(tela, R.id.avancarPreviewFechamento);
        // The send is asynchronous, so the body is read only once servidor has one for 1013.
        aguardar(() -> fechamentoRecebido(1013) != null);
        esperarCard(tela, R.id.visualizarOSAssinadaCard);

        JsonObject fechamento = fechamentoRecebido(1013);
        assertEquals(301, fechamento.get("idFechamento").getAsLong());
        assertEquals(1111, fechamento.get("idInterface").getAsLong());
        assertEquals("SN-1013", fechamento.get("serialVenda").getAsString());
        // Even a solved closing carries a non-empty justification, built from the order's data.
        assertTrue(fechamento.get("justificativaReagendamento").getAsString().contains("Carlos Andrade"));
        assertEquals(5013, equipamentoNoServidor(9004).get("codContrato").getAsLong());
        assertEquals(1, equipamentoNoServidor(9513).get("codTecnico").getAsLong());
        assertEquals(2.0, fechamento.getAsJsonArray("movimentacaoMaterial").get(0).getAsJsonObject().get("quantidade").getAsDouble(), 0);
        assertEquals(codMaterial, fechamento.getAsJsonArray("movimentacaoMaterial").get(0).getAsJsonObject().get("codMaterial").getAsLong());
        assertEquals(1, servidor.getEstado().registros("imagens").size());
        assertEquals(1, servidor.getEstado().registros("assinaturas").size());
        // The interface chosen in the mapping is also written to the local order, not only to the
        // sent closing.
        assertEquals(Long.valueOf(1111), AtendimentoRepository.buscar(1013L).getIdInterface());
        assertTrue(AtendimentoRepository.buscar(1013L).getFechado());
    }

    @Test
    public void semSolucaoCobraAVisitaEEnviaImagensSemEstoqueNemAssinatura() throws Exception {
        FechSupRadioActivity tela = abrir(1013, FechSupRadioActivity.class).get();
        aguardar(() -> !tela.getAtendimento().getServicos().isEmpty());
        // Type index 2 is the no-solution closing. The wait below shows it leaves the order with
        // exactly one service and opens on the observation.
        escolherTipoFechamento(tela, 2);
        aguardar(() -> tela.getAtendimento().getServicos().size() == 1 && visivel(tela, R.id.observacaoFechamentoCard));

        clicar(tela, R.id.avancarObservacaoFechamento);
        // This type shows a charge service card after the observation. Here it is advanced without
        // adding a service.
        assertTrue(visivel(tela, R.id.servicoCobrancaCard));
        clicar(tela, R.id.avancarServico);
        anexarDaGaleria(tela, tela.findViewById(R.id.addImageDocumento), "PADRAO");
        clicar(tela, R.id.avancarImagem);
        esperarCard(tela, R.id.previewFechamentoCard);
        clicar(tela, R.id.avancarPreviewFechamento);
        confirmar();
        esperarCard(tela, R.id.visualizarOSAssinadaCard);

        JsonObject fechamento = fechamentoRecebido(1013);
        // This type sends its own closing id, 13150, and geraCobranca "S", where the solved
        // journey sends 301.
        assertEquals(13150, fechamento.get("idFechamento").getAsLong());
        assertEquals("S", fechamento.get("geraCobranca").getAsString());
        // No rescheduling reason: the justification is sent as an empty string, not left out.
        assertEquals("", fechamento.get("justificativaReagendamento").getAsString());
        assertFalse(fechamento.has("movimentacaoEquipamento") || fechamento.has("movimentacaoRetirada"));
        assertEquals(1, servidor.getEstado().registros("imagens").size());
        // One image but zero signatures, since this type never reaches the signature card.
        assertEquals(0, servidor.getEstado().registros("assinaturas").size());
        assertTrue(AtendimentoRepository.buscar(1013L).getFechado());
    }

    @Test
    public void repetidoraSemGatewaysAvisaENaoDeixaAvancarOMapeamento() throws Exception {
        // The gateways under key "11" are removed from the server data before opening, so the
        // repeater offers no gateway.
        servidor.getEstado().dados().getAsJsonObject("gateways").remove("11");
        FechSupRadioActivity tela = abrir(1013, FechSupRadioActivity.class).get();
        // The repeater adapter, the hidden loading view and the services show loading is over. The
        // looper is then drained so the pending selection callbacks run before the asserts.
        aguardar(() -> tela.repetidora.getAdapter() != null && tela.obtendoDados.getVisibility() == View.GONE
                && !tela.getAtendimento().getServicos().isEmpty());
        ShadowLooper.idleMainLooper();

        // With no gateway, none is selected and the gateway spinner is empty.
        assertEquals(null, tela.getGatewaySelecionado());
        assertEquals(0, tela.gateway.getCount());
        clicar(tela, R.id.avancarDadosMapeamento);
        assertTrue(visivel(tela, R.id.dadosMapeamentoCard));
        assertFalse(visivel(tela, R.id.imagensFechamentoCard));
        // The flag may be null when the step was never reached, hence Boolean.TRUE.equals instead
        // of unboxing.
        assertFalse(Boolean.TRUE.equals(EtapasRepository.buscar(1013L).getDadosMapeamento()));
    }

    /** The observation typed and carried on is the one shown when the order is opened again. */
    @Test
    public void observacaoDigitadaVoltaAoReabrir() throws Exception {
        ActivityController<FechSupRadioActivity> controle = abrir(1013, FechSupRadioActivity.class);
        aguardar(() -> !controle.get().getAtendimento().getServicos().isEmpty());
        // The no-solution type opens on the observation card, which the shared helper then fills,
        // advances and checks after reopening.
        escolherTipoFechamento(controle.get(), 2);
        esperarCard(controle.get(), R.id.observacaoFechamentoCard);
        observacaoDigitadaVoltaAoReabrir(controle, R.id.obsFechamentoInsCon, R.id.avancarObservacaoFechamento);
    }
}

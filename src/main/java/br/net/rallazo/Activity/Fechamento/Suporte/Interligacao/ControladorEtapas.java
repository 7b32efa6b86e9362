package br.net.rallazo.Activity.Fechamento.Suporte.Interligacao;

import android.view.View;

import androidx.cardview.widget.CardView;

import br.net.rallazo.data.equipment.loading.SapDispatcher;

import java.util.ArrayList;

/**
 * Shows the cards of the interconnection support closing one step at a time, through static
 * state that iniciar sets and liberar clears.
 */
public class ControladorEtapas {

    /**
     * Held statically so the screen can switch cards without passing itself along; iniciar must
     * run before any other method, and nothing may be called after liberar.
     */
    private static FechSupInterligActivity activity;
    private static ArrayList<CardView> cards;

    /**
     * The cards the screen opens alone through mostrarCard. Each value is the card's position in
     * the list built by iniciar, so the two orders must match.
     */
    public enum Card {
        ImagensFechamento(0),
        SerialMacFechamentoCard(1),
        ObservacaoFechamento(2),
        ServicoCobrancaCard(3);

        private final int id;

        Card(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * A new list is built on each call, so the cards always belong to the latest activity.
     */
    static void iniciar(FechSupInterligActivity contexto) {
        activity = contexto;

        cards = new ArrayList<>();
        cards.add(activity.imagensFechamentoCard);
        cards.add(activity.serialMacFechamentoCard);
        cards.add(activity.observacaoFechamentoCard);
        cards.add(activity.servicoCobrancaCard);
    }

    /**
     * Drops the static reference so the finished activity is not kept alive.
     */
    static void liberar() {
        activity = null;
    }

    /**
     * Hides every card, then shows the one at id (a Card value), so exactly one card is visible.
     */
    public static void mostrarCard(int id) {
        setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);

        cards.get(id).setVisibility(View.VISIBLE);
    }

    /**
     * One View visibility constant per card, in the order of the closing's steps. The serial/MAC
     * and charged-service cards have no parameter and are always hidden here; only mostrarCard
     * shows them.
     */
    public static void setVisibilidadeCards(int dadosMapeamento,
                                            int imagensFechamento,
                                            int temMovimentacaoEquipamento,
                                            int movimentaEquipamentos,
                                            int temMovimentacaoMaterial,
                                            int movimentaMateriais,
                                            int temMovimentacaoEquipamentoCliente,
                                            int movimentaEquipamentosCliente,
                                            int observacaoFechamento,
                                            int previewFechamento,
                                            int assinaturaFechamento,
                                            int osAssinada) {
        activity.dadosMapeamentoCard.setVisibility(dadosMapeamento);
        activity.imagensFechamentoCard.setVisibility(imagensFechamento);
        activity.temMovimentacaoEquipamentoCard.setVisibility(temMovimentacaoEquipamento);
        activity.movimentaEquipamentosCard.setVisibility(movimentaEquipamentos);
        activity.temMovimentacaoMaterialCard.setVisibility(temMovimentacaoMaterial);
        activity.movimentaMateriaisCard.setVisibility(movimentaMateriais);
        activity.temMovimentacaoEquipamentoClienteCard.setVisibility(temMovimentacaoEquipamentoCliente);
        activity.movimentaEquipamentosClienteCard.setVisibility(movimentaEquipamentosCliente);
        activity.observacaoFechamentoCard.setVisibility(observacaoFechamento);
        activity.previewFechamentoCard.setVisibility(previewFechamento);
        activity.assinaturaFechamentoCard.setVisibility(assinaturaFechamento);
        activity.visualizarOSAssinadaCard.setVisibility(osAssinada);
        activity.serialMacFechamentoCard.setVisibility(View.GONE);
        activity.servicoCobrancaCard.setVisibility(View.GONE);

        // Showing the equipment card loads the technician's equipment again, by the order's SAP
        // branch and technology when the technician works with SAP.
        if (movimentaEquipamentos == View.VISIBLE) {
            if (activity.getLogin().getIntegraSap()) {
                SapDispatcher.carregarEquipamentosSap(activity, activity.getAtendimento(),
                        activity.getAtendimento().getFilialSapTecnico(),
                        activity.getAtendimento().getIdTecnologia());
            } else {
                SapDispatcher.carregarEquipamentos(activity, activity.getAtendimento());
            }
        }
    }

    /**
     * One View visibility constant per step button, in the order the closing screens share. The
     * screen has no plan-activation or signature-back button, so those two arguments are accepted
     * and applied to no button.
     */
    static void setVisibilidadeEtapas(int avancarImagem,
                                      int avancarObservacaoFechamento,
                                      int avancarAtivarPlano,
                                      int avancarEquipamento,
                                      int voltarMaterial,
                                      int avancarMaterial,
                                      int voltarImagem,
                                      int voltarObservacaoFechamento,
                                      int voltarPreviewFechamento,
                                      int avancarPreviewFechamento,
                                      int voltarAssinatura,
                                      int finalizarAtendimento) {
        activity.avancarImagem.setVisibility(avancarImagem);
        activity.avancarObservacaoFechamento.setVisibility(avancarObservacaoFechamento);
        activity.avancarEquipamento.setVisibility(avancarEquipamento);
        activity.voltarMaterial.setVisibility(voltarMaterial);
        activity.avancarMaterial.setVisibility(avancarMaterial);
        activity.voltarImagem.setVisibility(voltarImagem);
        activity.voltarObservacaoFechamento.setVisibility(voltarObservacaoFechamento);
        activity.voltarPreviewFechamento.setVisibility(voltarPreviewFechamento);
        activity.avancarPreviewFechamento.setVisibility(avancarPreviewFechamento);
        activity.finalizarAtendimento.setVisibility(finalizarAtendimento);
    }

    /**
     * Only the preview card's advance button gets the new text.
     */
    static void setTextoAvancarPreview(String texto) {
        activity.avancarPreviewFechamento.setText(texto);
    }
}

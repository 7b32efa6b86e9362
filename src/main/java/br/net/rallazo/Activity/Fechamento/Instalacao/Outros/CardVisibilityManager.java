/*
 * Keeps static references to one closing-installation screen and its eleven cards so code in this
 * package can switch which step of the closing flow is shown. initCards must run first, because
 * every other method dereferences the static activity or the card list. After clearActivity they
 * throw NullPointerException until initCards runs again. Whenever showCard or applyCardVisibility
 * makes the equipment-movement card visible, equipment loading starts through SapDispatcher, on
 * the SAP path when the login has SAP integration. CardStep names the list positions.
 */
package br.net.rallazo.Activity.Fechamento.Instalacao.Outros;

import android.view.View;

import androidx.cardview.widget.CardView;

import br.net.rallazo.data.equipment.loading.SapDispatcher;

import java.util.ArrayList;

public class CardVisibilityManager {

    /**
     * Static, so the screen reference is shared by all callers and stays set until clearActivity
     * replaces it with null.
     */
    private static FechInstOutrosActivity activity;
    private static ArrayList<CardView> cards;


    static void clearActivity() {
        activity = null;
        cards = null;
    }

    /**
     * The order of the adds fixes each card's index, and CardStep mirrors that order. Reordering
     * these lines breaks any index passed to showCard. For example, movimentaEquipamentosCard must
     * stay at index 3.
     */
    static void initCards(FechInstOutrosActivity contexto) {
        FechInstOutrosActivity act = contexto;
        activity = act;
        cards = new ArrayList<>();
        cards.add(act.instalacaoConluidaCard);
        cards.add(activity.imagensFechamentoCard);
        cards.add(activity.temMovimentacaoEquipamentoCard);
        cards.add(activity.movimentaEquipamentosCard);
        cards.add(activity.temMovimentacaoMaterialCard);
        cards.add(activity.movimentaMateriaisCard);
        cards.add(activity.observacaoFechamentoCard);
        cards.add(activity.previewFechamentoCard);
        cards.add(activity.assinaturaFechamentoCard);
        cards.add(activity.visualizarOSAssinadaCard);
        cards.add(activity.servicoCobrancaCard);
    }

    public static void hideAllCards() {
        // 8 is View.GONE. Passing GONE for the equipment card keeps applyCardVisibility from
        // loading equipment. The loop then hides all eleven cards, servicoCobrancaCard included.
        applyCardVisibility(8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        for (int i = 0; i < cards.size(); i++) {
            cards.get(i).setVisibility(View.GONE);
        }
    }

    /**
     * The index is a position in the list built by initCards. A value outside 0 to 10 throws
     * IndexOutOfBoundsException after every card is already hidden.
     */
    public static void showCard(int index) {
        hideAllCards();
        cards.get(index).setVisibility(View.VISIBLE);

        // Matching by list position means showCard(3) shows the equipment-movement card and also
        // starts its equipment load.
        if (index == cards.indexOf(activity.movimentaEquipamentosCard)) {
            if (activity.getLogin().getIntegraSap())
                SapDispatcher.carregarEquipamentosSap(activity, activity.getAtendimento(), activity.getAtendimento().getFilialSapTecnico(),activity.getAtendimento().getIdTecnologia());
            else
                SapDispatcher.carregarEquipamentos(activity, activity.getAtendimento());
        }
    }

    /**
     * The ten arguments follow the list order, and the eleventh card, servicoCobrancaCard, is
     * always forced GONE here. Equipment loading runs again on every call that passes VISIBLE for
     * the equipment card, even if it was already visible.
     */
    public static void applyCardVisibility(int instalacaoConluidaView, int imagensFechamentoView,
                                                     int temMovimentacaoEquipamentosView, int movimentaEquipamentosView,
                                                     int temMovimentacaoMateriaisView, int movimentaMateriaisView,
                                                     int observacaoFechamentoView, int previewFechamentoView,
                                                     int assinaturaFechamentoView, int osAssinada) {

        activity.instalacaoConluidaCard.setVisibility(instalacaoConluidaView);
        activity.imagensFechamentoCard.setVisibility(imagensFechamentoView);
        activity.temMovimentacaoEquipamentoCard.setVisibility(temMovimentacaoEquipamentosView);
        activity.movimentaEquipamentosCard.setVisibility(movimentaEquipamentosView);
        activity.temMovimentacaoMaterialCard.setVisibility(temMovimentacaoMateriaisView);
        activity.movimentaMateriaisCard.setVisibility(movimentaMateriaisView);
        activity.observacaoFechamentoCard.setVisibility(observacaoFechamentoView);
        activity.previewFechamentoCard.setVisibility(previewFechamentoView);
        activity.assinaturaFechamentoCard.setVisibility(assinaturaFechamentoView);
        activity.visualizarOSAssinadaCard.setVisibility(osAssinada);
        activity.servicoCobrancaCard.setVisibility(View.GONE);

        // Only View.VISIBLE (0) triggers loading. INVISIBLE (4) and GONE (8) leave the equipment
        // list untouched.
        if (movimentaEquipamentosView == View.VISIBLE) {
            if (activity.getLogin().getIntegraSap())
                SapDispatcher.carregarEquipamentosSap(activity, activity.getAtendimento(), activity.getAtendimento().getFilialSapTecnico(), activity.getAtendimento().getIdTecnologia());
            else
                SapDispatcher.carregarEquipamentos(activity, activity.getAtendimento());
        }
    }

    /**
     * Arguments are View visibility constants set directly on the screen's navigation buttons.
     * Order matters because all thirteen are plain ints, so the compiler cannot catch swapped
     * values.
     */
    static void applyButtonVisibility(int avancarImagemView, int avancarObservacaoFechamentoView,
                                                int avancarAtivarPlanoView, int verficarNovamenteView,
                                                int avancarEquipamentoView, int voltarMaterialView,
                                                int avancarMaterialView, int voltarImagemView,
                                                int voltarObservacaoFechamentoView, int voltarpreviewFechamentoView,
                                                int avancarpreviewFechamentoView, int voltarAssinaturaView, int finalizarAtendimentoView) {
        activity.avancarImagem.setVisibility(avancarImagemView);
        activity.avancarObservacaoFechamento.setVisibility(avancarObservacaoFechamentoView);
        activity.avancarAtivarPlano.setVisibility(avancarAtivarPlanoView);
        activity.avancarEquipamento.setVisibility(avancarEquipamentoView);
        activity.voltarMaterial.setVisibility(voltarMaterialView);
        activity.avancarMaterial.setVisibility(avancarMaterialView);
        activity.voltarImagem.setVisibility(voltarImagemView);
        activity.voltarObservacaoFechamento.setVisibility(voltarObservacaoFechamentoView);
        activity.voltarPreviewFechamento.setVisibility(voltarpreviewFechamentoView);
        activity.avancarPreviewFechamento.setVisibility(avancarpreviewFechamentoView);
        activity.finalizarAtendimento.setVisibility(finalizarAtendimentoView);
    }

    /**
     * Changes only the text of the advance-preview button, not its visibility.
     */
    static void setPreviewText(String label) {
        activity.avancarPreviewFechamento.setText(label);
    }



    // Values match the positions of the cards in the list built by initCards
    public enum CardStep {
        Instalacao(0),
        ImagensFechamentoCard(1),
        TemMovimentacaoEquipamento(2),
        MovimentaEquipamento(3),
        TemMovimentacaoMaterialCard(4),
        MovimentaMaterial(5),
        ObservacaoFechamento(6),
        PreViewFechamento(7),
        AssinaturaFechamento(8),
        VisualizarOsAssinada(9),
        ServicoCobrancaCard(10);

        /**
         * Index into the card list, so getValue() can be passed straight to showCard. For example,
         * AssinaturaFechamento gives 8, the signature card.
         */
        private final int value;

        CardStep(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}

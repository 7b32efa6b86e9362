/*
 * Drives which step of a multi-card closing screen is visible on one held activity. initCards must
 * run first: it stores the activity and lists its eleven cards in the order the CardStep values
 * index. showCard and hideAllCards work through that list, while applyCardVisibility and
 * applyButtonVisibility set cards or buttons directly from View visibility constants. Making the
 * equipment card visible by either route starts an equipment load through SapDispatcher, choosing
 * the SAP variant when the login has SAP integration on. After clearActivity, every other method
 * fails until initCards runs again.
 */
package br.net.rallazo.Activity.Fechamento.Instalacao.Locacao;

import android.view.View;

import androidx.cardview.widget.CardView;

import br.net.rallazo.data.equipment.loading.SapDispatcher;

import java.util.ArrayList;

public class FechamentoCardVisibility {

    /**
     * Shared static state set by initCards. It is null before that call and after clearActivity,
     * so any method here called in between throws NullPointerException.
     */
    private static FechInstLocaActivity activity;
    private static ArrayList<CardView> cards;

    /**
     * The activity and its cards are dropped until initCards runs again.
     */
    static void clearActivity() {
        activity = null;
        cards = null;
    }

    /**
     * Each value is the position of its card in the list built by initCards, so getValue gives an
     * index that showCard accepts.
     */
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

        private final int value;
        private CardStep(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    /**
     * Hides cards twice. applyCardVisibility covers them by name, including the billing card, and
     * the loop then covers the list. Because the equipment card is passed GONE here, this never
     * starts an equipment load.
     */
    public static void hideAllCards() {
        applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                View.GONE, View.GONE, View.GONE);

        for (int i = 0; i< cards.size(); i++) {
            cards.get(i).setVisibility(View.GONE);
        }
    }

    /**
     * Example: showCard(3) first hides everything and then shows movimentaEquipamentosCard.
     * Because that card sits at index 3, it also loads equipment, through carregarEquipamentosSap
     * when getIntegraSap is true and carregarEquipamentos otherwise. An index outside 0 to 10
     * throws IndexOutOfBoundsException, and by then every card is already hidden.
     */
    public static void showCard(int indexToShow) {
        hideAllCards();
        cards.get(indexToShow).setVisibility(View.VISIBLE);
        if(indexToShow == cards.indexOf(activity.movimentaEquipamentosCard)) {
            // The SAP path also passes the technician's SAP branch and the technology id, both
            // read from the object that getAtendimento returns.
            if (activity.getLogin().getIntegraSap()) {
                SapDispatcher.carregarEquipamentosSap(activity,
                        activity.getAtendimento(),
                        activity.getAtendimento().getFilialSapTecnico(),
                        activity.getAtendimento().getIdTecnologia());
            } else {
                SapDispatcher.carregarEquipamentos(activity, activity.getAtendimento());
            }
        }
    }

    /**
     * The order of the adds fixes the indices used by showCard and CardStep, so a new card must go
     * at the position matching its CardStep value. Each call builds a fresh list and drops any
     * earlier one.
     */
    static void initCards(FechInstLocaActivity contexto) {
        activity = contexto;

        cards = new ArrayList<>();

        cards.add(activity.instalacaoConluidaCard);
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

    /**
     * Takes one View visibility constant per card, in initCards order, except for the billing
     * card. This method always sets the billing card to GONE.
     */
    public static void applyCardVisibility(int _instalacaoConluidaView,
                                           int _imagensFechamentoView,
                                           int _temMovimentacaoEquipamentosView,
                                           int _movimentaEquipamentosView,
                                           int _temMovimentacaoMateriaisView,
                                           int _movimentaMateriaisView,
                                           int _observacaoFechamentoView,
                                           int _previewFechamentoView,
                                           int _assinaturaFechamentoView,
                                           int _osAssinada) {

        activity.instalacaoConluidaCard.setVisibility(_instalacaoConluidaView);
        activity.imagensFechamentoCard.setVisibility(_imagensFechamentoView);
        activity.temMovimentacaoEquipamentoCard.setVisibility(_temMovimentacaoEquipamentosView);
        activity.movimentaEquipamentosCard.setVisibility(_movimentaEquipamentosView);
        activity.temMovimentacaoMaterialCard.setVisibility(_temMovimentacaoMateriaisView);
        activity.movimentaMateriaisCard.setVisibility(_movimentaMateriaisView);
        activity.observacaoFechamentoCard.setVisibility(_observacaoFechamentoView);
        activity.previewFechamentoCard.setVisibility(_previewFechamentoView);
        activity.assinaturaFechamentoCard.setVisibility(_assinaturaFechamentoView);
        activity.visualizarOSAssinadaCard.setVisibility(_osAssinada);
        // The billing card has no parameter, so every call hides it, including the one from
        // hideAllCards.
        activity.servicoCobrancaCard.setVisibility(View.GONE);
        // Load the equipment list when the equipment card becomes visible
        if (_movimentaEquipamentosView == View.VISIBLE) {
            if (activity.getLogin().getIntegraSap()) {
                SapDispatcher.carregarEquipamentosSap(activity,
                        activity.getAtendimento(),
                        activity.getAtendimento().getFilialSapTecnico(),
                        activity.getAtendimento().getIdTecnologia());
            } else {
                SapDispatcher.carregarEquipamentos(activity, activity.getAtendimento());
            }
        }
    }

    /**
     * Sets the navigation buttons from View constants. Callers must pass the values positionally,
     * in the same order as the parameters.
     */
    static void applyButtonVisibility(int _avancarImagemView,
                                      int _avancarObservacaoFechamentoView,
                                      int _avancarAtivarPlanoView,
                                      int _avancarEquipamentoView,
                                      int _voltarMaterialView,
                                      int _avancarMaterialView,
                                      int _voltarImagemView,
                                      int _voltarObservacaoFechamentoView,
                                      int _voltarpreviewFechamentoView,
                                      int _avancarpreviewFechamentoView,
                                      int _voltarAssinaturaView,
                                      int _finalizarAtendimentoView) {

        activity.avancarImagem.setVisibility(_avancarImagemView);
        activity.avancarObservacaoFechamento.setVisibility(_avancarObservacaoFechamentoView);
        activity.avancarAtivarPlano.setVisibility(_avancarAtivarPlanoView);
        activity.avancarEquipamento.setVisibility(_avancarEquipamentoView);
        activity.voltarMaterial.setVisibility(_voltarMaterialView);
        activity.avancarMaterial.setVisibility(_avancarMaterialView);
        activity.voltarImagem.setVisibility(_voltarImagemView);
        activity.voltarObservacaoFechamento.setVisibility(_voltarObservacaoFechamentoView);
        activity.voltarPreviewFechamento.setVisibility(_voltarpreviewFechamentoView);
        activity.avancarPreviewFechamento.setVisibility(_avancarpreviewFechamentoView);
        activity.finalizarAtendimento.setVisibility(_finalizarAtendimentoView);
    }

    /**
     * Changes only the label of the preview step's advance button and leaves its visibility as it
     * is.
     */
    static void setNextButtonText (String _value) {
        activity.avancarPreviewFechamento.setText(_value);
    }

}

/*
 * Controls card visibility on a closing screen for other migrations through static references to
 * the activity and a two-card list that initCards fills and releaseActivity clears. showCard hides
 * all cards via hideAllCards, then shows one by index, 0 for servicoCobrancaCard and 1 for
 * observacaoFechamentoCard, matching the enum values. applyCardVisibility sets twelve cards from
 * its arguments and loads equipment when the movement card is made visible, by SAP branch and
 * technology for SAP logins. Calls made before initCards or after releaseActivity find null
 * fields.
 */
package br.net.rallazo.Activity.Fechamento.Migracao.Outros;

import android.view.View;

import androidx.cardview.widget.CardView;

import br.net.rallazo.data.equipment.loading.SapDispatcher;

import java.util.ArrayList;

public class MigracaoOutrosCards {

    private static FechMigraOutrosActivity activity;
    private static ArrayList<CardView> cards;

    //<editor-fold desc = "CARDS">
    public enum MigracaoOutrosCardStep {
        /**
         * Values are list indexes from initCards: ServicoCobrancaCard is the first card added,
         * ObservacaoFechamento the second.
         */
        ServicoCobrancaCard(0),
        ObservacaoFechamento(1);

        private final int value;

        private MigracaoOutrosCardStep(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * Clears the static references so the closed activity is not held; initCards must run again
     * before any further use.
     */
    static void releaseActivity(){
        activity = null;
        cards = null;
    }

    /**
     * With every argument GONE, applyCardVisibility hides its thirteen cards and starts no
     * equipment load; the loop then hides both list cards.
     */
    public static void hideAllCards() {
        applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE,
                View.GONE, View.GONE, View.GONE, View.GONE,
                View.GONE, View.GONE, View.GONE, View.GONE );
        for (int i = 0; i < cards.size(); i++) {
            cards.get(i).setVisibility(View.GONE);
        }
    }

    /**
     * Only 0 and 1 are valid; any other index throws IndexOutOfBoundsException from get.
     */
    public static void showCard(int card){
        hideAllCards();
        cards.get(card).setVisibility(View.VISIBLE);
        if( card == cards.indexOf(activity.movimentaEquipamentosCard)){
            if(activity.getLogin().getIntegraSap()){
                SapDispatcher.carregarEquipamentosSap(activity, activity.getAtendimento(),
                        activity.getAtendimento().getFilialSapTecnico(), activity.getAtendimento().getIdTecnologia());
            } else {
                SapDispatcher.carregarEquipamentos(activity, activity.getAtendimento());
            }
        }
    }

    /**
     * The order of these adds fixes the indexes that showCard uses and must stay in step with the
     * enum values.
     */
    static void initCards(FechMigraOutrosActivity contexto) {
        activity = contexto;
        cards = new ArrayList<CardView>();

        cards.add(activity.servicoCobrancaCard);
        cards.add(activity.observacaoFechamentoCard);
    }

    public static void applyCardVisibility(
            int dadosMapeamentoView,
            int imagensFechamentoView,
            int temMovimentacaoEquipamentosView,
            int movimentaEquipamentosView,
            int temMovimentacaoMateriaisView,
            int movimentaMateriaisView,
            int temMovimentacaoEquipamentosClienteView,
            int movimentaEquipamentosClienteView,
            int observacaoFechamentoView,
            int previewFechamentoView,
            int assinaturaFechamentoView,
            int osAssinada) {
        // configurar a visibilidade dos cards
        activity.dadosMapeamentoCard.setVisibility(dadosMapeamentoView);
        activity.imagensFechamentoCard.setVisibility(imagensFechamentoView);
        activity.temMovimentacaoEquipamentoCard.setVisibility(temMovimentacaoEquipamentosView);
        activity.movimentaEquipamentosCard.setVisibility(movimentaEquipamentosView);
        activity.temMovimentacaoMaterialCard.setVisibility(temMovimentacaoMateriaisView);
        activity.movimentaMateriaisCard.setVisibility(movimentaMateriaisView);
        activity.temMovimentacaoEquipamentoClienteCard.setVisibility(temMovimentacaoEquipamentosClienteView);
        activity.movimentaEquipamentosClienteCard.setVisibility(movimentaEquipamentosClienteView);
        activity.observacaoFechamentoCard.setVisibility(observacaoFechamentoView);
        activity.previewFechamentoCard.setVisibility(previewFechamentoView);
        activity.assinaturaFechamentoCard.setVisibility(assinaturaFechamentoView);
        activity.visualizarOSAssinadaCard.setVisibility(osAssinada);
        // servicoCobrancaCard has no parameter and is always hidden here; showCard(0) shows it
        // again after hideAllCards.
        activity.servicoCobrancaCard.setVisibility(View.GONE);

        // SAP logins load by the order's SAP branch and technology id; all others load from the
        // service order alone.
        if(movimentaEquipamentosView == View.VISIBLE){
            if(activity.getLogin().getIntegraSap()){
                SapDispatcher.carregarEquipamentosSap(activity, activity.getAtendimento(),
                        activity.getAtendimento().getFilialSapTecnico(), activity.getAtendimento().getIdTecnologia());
            } else {
                SapDispatcher.carregarEquipamentos(activity, activity.getAtendimento());
            }
        }
    }

    /**
     * Sets the label of the advance button on the preview step.
     */
    static void setPreviewButtonText(String text){
        activity.avancarPreviewFechamento.setText(text);
    }
    //</editor-fold>

}

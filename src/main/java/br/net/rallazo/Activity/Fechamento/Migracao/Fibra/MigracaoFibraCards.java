/*
 * Controls card visibility on a fibre-migration closing screen through static references to the
 * activity and a two-card list that initCards fills and releaseActivity clears. showCard hides all
 * cards via hideAllCards, then shows one by index, 0 for servicoCobrancaCard and 1 for
 * observacaoFechamentoCard, matching the enum values. applyCardVisibility sets thirteen cards from
 * its arguments and records on the activity whether the dadosMapeamento card is visible. It also
 * loads equipment when the movement card is made visible. Calls made before initCards or after
 * releaseActivity find null fields.
 */
package br.net.rallazo.Activity.Fechamento.Migracao.Fibra;

import android.view.View;

import androidx.cardview.widget.CardView;

import br.net.rallazo.data.equipment.loading.SapDispatcher;

import java.util.ArrayList;

public class MigracaoFibraCards {

    private static FechMigraFibraActivity activity;
    private static ArrayList<CardView> cards;

    //<editor-fold desc = "CARDS">
    public enum MigracaoFibraCardStep {
        /**
         * Values are list indexes from initCards: ServicoCobrancaCard is the first card added,
         * ObservacaoFechamento the second.
         */
        ServicoCobrancaCard(0),
        ObservacaoFechamento(1);

        private final int value;

        private MigracaoFibraCardStep(int value) {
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
    static void releaseActivity() {
        activity = null;
        cards = null;
    }

    /**
     * With every argument GONE, applyCardVisibility hides its fourteen cards and sets
     * dadosMapeamentoVisivel to false; the loop then hides both list cards.
     */
    public static void hideAllCards() {
        applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE,
                View.GONE, View.GONE, View.GONE, View.GONE,
                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        for (int i = 0; i < cards.size(); i++) {
            cards.get(i).setVisibility(View.GONE);
        }
    }

    /**
     * Only 0 and 1 are valid; any other index throws IndexOutOfBoundsException from get.
     */
    public static void showCard(int card) {
        hideAllCards();
        cards.get(card).setVisibility(View.VISIBLE);
        if (card == cards.indexOf(activity.movimentaEquipamentosCard)) {
            if (activity.getLogin().getIntegraSap()) {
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
    static void initCards(FechMigraFibraActivity contexto) {
        activity = contexto;
        cards = new ArrayList<CardView>();

        cards.add(activity.servicoCobrancaCard);
        cards.add(activity.observacaoFechamentoCard);
    }

    public static void applyCardVisibility(
            int dadosMapeamentoView,
            int verificaConexaoView,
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
        activity.verificaConexaoCard.setVisibility(verificaConexaoView);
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

        // True only when this call makes the card VISIBLE; INVISIBLE and GONE both store false.
        activity.dadosMapeamentoVisivel = dadosMapeamentoView == View.VISIBLE;

        // SAP logins load by the order's SAP branch and technology id; all others load from the
        // service order alone.
        if (movimentaEquipamentosView == View.VISIBLE) {
            if (activity.getLogin().getIntegraSap()) {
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
    static void setPreviewButtonText(String text) {
        activity.avancarPreviewFechamento.setText(text);
    }
    //</editor-fold>

}

package br.net.rallazo.Activity.Fechamento.Retirada;

import android.view.View;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;

/**
 * Static helpers that show the step cards of one FechRetiradaActivity. iniciar must run before any
 * other method, since all of them read the static activity and cards fields.
 */
public class FechRetiradaCards {

    private static FechRetiradaActivity activity;
    private static ArrayList<CardView> cards;

    /**
     * The cards shown one at a time by exibirCard; each value is the card's position in the list
     * built by iniciar.
     */
    public enum Card {
        ServicoCobrancaCard(0),
        ObservacaoFechamento(1),
        SerialMacFechamentoCard(2),
        ImagensFechamentoCard(3);

        private final int posicao;

        Card(int posicao) {
            this.posicao = posicao;
        }

        public int getPosicao() {
            return posicao;
        }
    }

    /**
     * A new list per call keeps the positions bound to this activity's views rather than a
     * previous instance's.
     */
    static void iniciar(FechRetiradaActivity contexto) {
        activity = contexto;

        cards = new ArrayList<>();
        cards.add(activity.servicoCobrancaCard);
        cards.add(activity.observacaoFechamentoCard);
        cards.add(activity.serialMacFechamentoCard);
        cards.add(activity.imagensFechamentoCard);
    }

    /**
     * Only the activity reference is dropped; cards still holds the old views until iniciar
     * replaces the list.
     */
    static void liberar() {
        activity = null;
    }

    /**
     * Hides every card, then shows the one at posicao (a Card value), so it is the only visible
     * card.
     */
    public static void exibirCard(int posicao) {
        exibirCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        cards.get(posicao).setVisibility(View.VISIBLE);
    }

    /**
     * One View visibility constant per card, in flow order: the observation (the start card), the
     * yes/no of taking the customer's equipment, the customer's equipment, photos, preview,
     * signature and the signed order. The charge and serial/MAC cards are always hidden here;
     * only exibirCard shows them.
     */
    public static void exibirCards(int observacaoFechamentoView,
                                   int temMovimentacaoEquipamentosClienteView,
                                   int movimentaEquipamentosClienteView,
                                   int imagensFechamentoView,
                                   int previewFechamentoView,
                                   int assinaturaFechamentoView,
                                   int osAssinada) {
        activity.observacaoFechamentoCard.setVisibility(observacaoFechamentoView);
        activity.temMovimentacaoEquipamentoClienteCard.setVisibility(temMovimentacaoEquipamentosClienteView);
        activity.movimentaEquipamentosClienteCard.setVisibility(movimentaEquipamentosClienteView);
        activity.imagensFechamentoCard.setVisibility(imagensFechamentoView);
        activity.previewFechamentoCard.setVisibility(previewFechamentoView);
        activity.assinaturaFechamentoCard.setVisibility(assinaturaFechamentoView);
        activity.visualizarOSAssinadaCard.setVisibility(osAssinada);
        activity.servicoCobrancaCard.setVisibility(View.GONE);
        activity.serialMacFechamentoCard.setVisibility(View.GONE);
    }

    /** Only the preview card's advance button gets the new text. */
    static void atualizarTextoPreview(String texto) {
        activity.avancarPreviewFechamento.setText(texto);
    }
}

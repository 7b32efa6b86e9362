package br.net.rallazo.Activity.Fechamento;

import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The step cards and navigation buttons of one closing screen, shown by View visibility
 * constants: the mechanics the card helpers written for the screens share. A helper builds one
 * from its screen's views when the screen starts; the helper keeps what is its screen's own: its
 * card enum, the order of its methods' arguments, its screen's equipment load and when it lets
 * the views go.
 */
public class CardsEtapas {

    private final List<View> cards;
    private final List<View> passos;
    private final List<View> ocultos = new ArrayList<>();
    private final List<View> botoes;

    /**
     * @param cards  the cards exibirCard shows alone, in the order of the helper's card enum
     * @param passos the cards exibirPassos sets, in the order of its arguments; a card of cards
     *               that is not among them is hidden by exibirPassos, so only exibirCard shows it
     * @param botoes the buttons exibirBotoes sets, in the order of its arguments; null where an
     *               argument is applied to no button
     */
    public CardsEtapas(View[] cards, View[] passos, View[] botoes) {
        this.cards = Arrays.asList(cards);
        this.passos = Arrays.asList(passos);
        this.botoes = Arrays.asList(botoes);
        for (View card : cards) {
            if (!this.passos.contains(card)) {
                ocultos.add(card);
            }
        }
    }

    /**
     * Hides every card, then shows the one at posicao (a value of the helper's enum), so it is the
     * only visible card.
     */
    public void exibirCard(int posicao) {
        for (View card : passos) {
            card.setVisibility(View.GONE);
        }
        for (View card : cards) {
            card.setVisibility(View.GONE);
        }
        cards.get(posicao).setVisibility(View.VISIBLE);
    }

    /** One visibility per card of passos, in its order; the cards outside passos are hidden. */
    public void exibirPassos(int... visibilidades) {
        for (int i = 0; i < passos.size(); i++) {
            passos.get(i).setVisibility(visibilidades[i]);
        }
        for (View card : ocultos) {
            card.setVisibility(View.GONE);
        }
    }

    /** One visibility per entry of botoes, in its order; an entry with no button is passed over. */
    public void exibirBotoes(int... visibilidades) {
        for (int i = 0; i < botoes.size(); i++) {
            if (botoes.get(i) != null) {
                botoes.get(i).setVisibility(visibilidades[i]);
            }
        }
    }
}

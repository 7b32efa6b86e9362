package br.net.rallazo.Activity.Fechamento.Retirada;

import android.view.View;

import br.net.rallazo.Activity.Fechamento.CardsEtapas;

/**
 * Static helpers that show the step cards of one FechRetiradaActivity. iniciar must run before any
 * other method, since all of them read the static activity and etapas fields.
 */
public class FechRetiradaCards {

    private static FechRetiradaActivity activity;
    private static CardsEtapas etapas;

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
     * Taking the views on each call keeps the positions bound to this activity's views rather than
     * a previous instance's. The helper sets no navigation button.
     */
    static void iniciar(FechRetiradaActivity contexto) {
        activity = contexto;
        etapas = new CardsEtapas(
                new View[]{activity.servicoCobrancaCard, activity.observacaoFechamentoCard,
                        activity.serialMacFechamentoCard, activity.imagensFechamentoCard},
                new View[]{activity.observacaoFechamentoCard, activity.temMovimentacaoEquipamentoClienteCard,
                        activity.movimentaEquipamentosClienteCard, activity.imagensFechamentoCard,
                        activity.previewFechamentoCard, activity.assinaturaFechamentoCard,
                        activity.visualizarOSAssinadaCard},
                new View[0]);
    }

    /**
     * Drops the activity and its views; nothing may be called until iniciar runs again.
     */
    static void liberar() {
        activity = null;
        etapas = null;
    }

    /**
     * Hides every card, then shows the one at posicao (a Card value), so it is the only visible
     * card.
     */
    public static void exibirCard(int posicao) {
        etapas.exibirCard(posicao);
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
        etapas.exibirPassos(observacaoFechamentoView, temMovimentacaoEquipamentosClienteView,
                movimentaEquipamentosClienteView, imagensFechamentoView, previewFechamentoView,
                assinaturaFechamentoView, osAssinada);
    }

    /** Only the preview card's advance button gets the new text. */
    static void atualizarTextoPreview(String texto) {
        activity.avancarPreviewFechamento.setText(texto);
    }
}

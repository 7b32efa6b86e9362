/*
 * Controls which step cards of FechMigraRadioActivity are visible, using static state bound to one
 * activity at a time. setContext stores the activity and builds the cards list. setCardsVisibility
 * applies one visibility value per card, hideAllCards hides them all, and showCard hides
 * everything and then reveals one list entry. Equipment is loaded through SapDispatcher when the
 * equipment-movement card is made visible. Every method except setContext and clearContext
 * dereferences the stored activity, so setContext must run first.
 */
package br.net.rallazo.Activity.Fechamento.Migracao.Radio;

import android.view.View;

import androidx.cardview.widget.CardView;

import br.net.rallazo.data.equipment.loading.SapDispatcher;

import java.util.ArrayList;

public class FechMigraRadioCardVisibility {
    /**
     * Each value equals the card's position in the list that setContext builds, so getValue() can
     * be passed to showCard. For example, ObservacaoFechamento.getValue() is 1, which shows
     * observacaoFechamentoCard. Reordering the cards.add calls would break this mapping.
     */
    public enum RadioCardType {
        ServicoCobrancaCard(0),
        ObservacaoFechamento(1);

        private final int value;

        RadioCardType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * These fields are static and shared by all callers. They are null before setContext and after
     * clearContext.
     */
    private static FechMigraRadioActivity activity;
    private static ArrayList<CardView> cards;


    /**
     * Releases the activity and the cards list until the next setContext.
     */
    static void clearContext(){
        activity = null;
        cards = null;
    }

    public static void hideAllCards() {
        // Passing GONE for movimentaEquipamentosView means no equipment load starts here. The loop
        // then hides every card in the list.
        setCardsVisibility(
                View.GONE,
                View.GONE,
                View.GONE,
                View.GONE,
                View.GONE,
                View.GONE,
                View.GONE,
                View.GONE,
                View.GONE,
                View.GONE,
                View.GONE,
                View.GONE,
                View.GONE
        );

        for (int i = 0; i < cards.size(); i++) {
            cards.get(i).setVisibility(View.GONE);
        }
    }

    public static void showCard(int index) {
        hideAllCards();
        // The index must be from 0 to cards.size() - 1, or get throws IndexOutOfBoundsException.
        // Because hideAllCards ran first, this card is the only one left visible.
        cards.get(index).setVisibility(View.VISIBLE);

        // Loads the equipment, via SAP when the service order is integrated with it
        if (index == cards.indexOf(activity.movimentaEquipamentosCard)) {
            if (activity.getLogin().getIntegraSap())
                SapDispatcher.carregarEquipamentosSap(activity, activity.getAtendimento(), activity.getAtendimento().getFilialSapTecnico(), activity.getAtendimento().getIdTecnologia());
            else
                SapDispatcher.carregarEquipamentos(activity, activity.getAtendimento());
        }
    }

    static void setContext(FechMigraRadioActivity contexto){
        activity = contexto;

        cards = new ArrayList<CardView>();
        cards.add(activity.servicoCobrancaCard);
        cards.add(activity.observacaoFechamentoCard);
    }

    public static void setCardsVisibility(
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

        // Arguments map to cards by position, and all are ints, so a swapped argument still
        // compiles and changes the wrong card.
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
        // servicoCobrancaCard is forced to GONE whatever the arguments, so only showCard can
        // reveal it.
        activity.servicoCobrancaCard.setVisibility(View.GONE);

        // The load runs on every call that passes VISIBLE, so repeated calls load again. When
        // getIntegraSap() is true, getFilialSapTecnico() and getIdTecnologia() from
        // getAtendimento() are also passed.
        if (movimentaEquipamentosView == View.VISIBLE) {
            if (activity.getLogin().getIntegraSap())
                SapDispatcher.carregarEquipamentosSap(activity, activity.getAtendimento(), activity.getAtendimento().getFilialSapTecnico(), activity.getAtendimento().getIdTecnologia());
            else
                SapDispatcher.carregarEquipamentos(activity, activity.getAtendimento());
        }
    }

    static void setPreviewLabel(String label) {
        activity.avancarPreviewFechamento.setText(label);
    }
}

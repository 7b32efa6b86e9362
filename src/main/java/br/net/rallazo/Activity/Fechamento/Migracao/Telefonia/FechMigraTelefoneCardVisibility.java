/*
 * Controls which step cards and navigation buttons of FechMigraTelefoneActivity are visible, using
 * static state set by setContext and released by clearContext. setCardsVisibility assigns twelve
 * card visibilities and starts an equipment load through SapDispatcher when the equipment-movement
 * card becomes visible. hideAllCards reuses it to hide everything, and showCard then reveals one
 * entry of the cards list. setNavigationVisibility sets the step buttons in the same positional
 * style. Every method other than setContext and clearContext needs setContext to have run first.
 */
package br.net.rallazo.Activity.Fechamento.Migracao.Telefonia;

import android.view.View;

import androidx.cardview.widget.CardView;

import br.net.rallazo.data.equipment.loading.SapDispatcher;

import java.util.ArrayList;

public class FechMigraTelefoneCardVisibility {

    /**
     * Each value matches the card's index in the list built by setContext, so
     * TelefoneCardType.ServicoCobrancaCard.getValue() passed to showCard reveals
     * servicoCobrancaCard at index 0. Changing the add order in setContext means changing these
     * values too.
     */
    public enum TelefoneCardType {
        ServicoCobrancaCard(0),
        ObservacaoFechamento(1);

        private final int value;

        TelefoneCardType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The fields are static, so one activity is bound at a time for all callers. Calls other than
     * setContext throw NullPointerException while they are null.
     */
    private static FechMigraTelefoneActivity activity;
    private static ArrayList<CardView> cards;

    /**
     * Drops the activity reference and the cards list, so the old views are no longer held until
     * setContext builds a new list.
     */
    static void clearContext(){
        activity = null;
        cards = null;
    }

    public static void hideAllCards() {
        // There are twelve GONE values to match setCardsVisibility, which has no connection-check
        // card on this screen. movimentaEquipamentosView is GONE here, so hiding never triggers an
        // equipment load.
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
                View.GONE
        );

        for (int i = 0; i < cards.size(); i++) {
            cards.get(i).setVisibility(View.GONE);
        }
    }

    public static void showCard(int index) {
        hideAllCards();
        // Only 0 and 1 are valid indexes, since setContext adds two cards; any other value throws
        // IndexOutOfBoundsException after everything is already hidden.
        cards.get(index).setVisibility(View.VISIBLE);

        // Loads the equipment, via SAP when the service order is integrated with it
        if (index == cards.indexOf(activity.movimentaEquipamentosCard)) {
            if (activity.getLogin().getIntegraSap())
                SapDispatcher.carregarEquipamentosSap(activity, activity.getAtendimento(), activity.getAtendimento().getFilialSapTecnico(), activity.getAtendimento().getIdTecnologia());
            else
                SapDispatcher.carregarEquipamentos(activity, activity.getAtendimento());
        }
    }

    static void setContext(FechMigraTelefoneActivity contexto) {
        activity = contexto;

        // A new list is built on each call, so cards from a previously bound activity are not
        // kept.
        cards = new ArrayList<>();
        cards.add(activity.servicoCobrancaCard);
        cards.add(activity.observacaoFechamentoCard);
    }

    public static void setCardsVisibility(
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

        // Each argument goes to the card with the matching name, in order. Since every parameter
        // is an int, swapping two arguments compiles and shows the wrong card.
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
        // servicoCobrancaCard always ends up GONE here; showCard is the way to show it.
        activity.servicoCobrancaCard.setVisibility(View.GONE);

        // The load starts on every call that makes the equipment card VISIBLE, not only the first.
        // getIntegraSap() picks the SAP call, which also receives getFilialSapTecnico() and
        // getIdTecnologia().
        if (movimentaEquipamentosView == View.VISIBLE) {
            if (activity.getLogin().getIntegraSap())
                SapDispatcher.carregarEquipamentosSap(activity, activity.getAtendimento(), activity.getAtendimento().getFilialSapTecnico(), activity.getAtendimento().getIdTecnologia());
            else
                SapDispatcher.carregarEquipamentos(activity, activity.getAtendimento());
        }
    }

    static void setPreviewLabel(String label) {
        // Only the button's text changes here; its visibility comes from the
        // avancarpreviewFechamentoView argument of setNavigationVisibility.
        activity.avancarPreviewFechamento.setText(label);
    }

    /**
     * Each argument sets one navigation button's visibility, in the order listed.
     * voltarAssinaturaView is accepted but applied to no button: the screen has none.
     */
    static void setNavigationVisibility(
            int avancarImagemView,
            int avancarObservacaoFechamentoView,
            int avancarDadosMapeamentoView,
            int avancarEquipamentoView,
            int voltarMaterialView,
            int avancarMaterialView,
            int voltarImagemView,
            int voltarObservacaoFechamentoView,
            int voltarpreviewFechamentoView,
            int avancarpreviewFechamentoView,
            int voltarAssinaturaView,
            int finalizarAtendimentoView) {

        // The arguments are all ints read by position, so callers must keep the declared order.
        // For example, finalizarAtendimentoView is the twelfth argument even though only eleven
        // buttons are set.
        activity.avancarImagem.setVisibility(avancarImagemView);
        activity.avancarObservacaoFechamento.setVisibility(avancarObservacaoFechamentoView);
        activity.avancarDadosMapeamento.setVisibility(avancarDadosMapeamentoView);
        activity.avancarEquipamento.setVisibility(avancarEquipamentoView);
        activity.voltarMaterial.setVisibility(voltarMaterialView);
        activity.avancarMaterial.setVisibility(avancarMaterialView);
        activity.voltarImagem.setVisibility(voltarImagemView);
        activity.voltarObservacaoFechamento.setVisibility(voltarObservacaoFechamentoView);
        activity.voltarPreviewFechamento.setVisibility(voltarpreviewFechamentoView);
        activity.avancarPreviewFechamento.setVisibility(avancarpreviewFechamentoView);
        activity.finalizarAtendimento.setVisibility(finalizarAtendimentoView);
    }
}

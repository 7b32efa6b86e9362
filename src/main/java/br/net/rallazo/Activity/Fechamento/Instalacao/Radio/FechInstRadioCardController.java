/*
 * Drives the step-by-step closing flow of a radio installation screen through static methods that
 * switch the visibility of the activity's cards and navigation buttons. bindActivity stores the
 * activity and records its twelve cards in a fixed order, and FechamentoCardStep mirrors that
 * order. The show, apply and text methods all read this shared static state, so bindActivity must
 * run before any of them, and after releaseActivity they fail until it runs again. Both showCard
 * and applyCardVisibility start an equipment loader in SapDispatcher whenever the equipment
 * movement card becomes visible.
 */
package br.net.rallazo.Activity.Fechamento.Instalacao.Radio;

import android.view.View;

import androidx.cardview.widget.CardView;

import br.net.rallazo.data.equipment.loading.SapDispatcher;

import java.util.ArrayList;

public class FechInstRadioCardController {
    /**
     * Shared by every call, this holds the activity until releaseActivity clears it.
     */
    private static FechInstRadioActivity activity;
    /**
     * The cards sit in the order bindActivity adds them, so a card's index here is the number
     * showCard takes.
     */
    private static ArrayList<CardView> cards;

    /**
     * After this call, every method that touches activity throws until bindActivity is called
     * again. The card list is cleared as well.
     */
    static void releaseActivity() {
        activity = null;
        cards = null;
    }

    public static void hideAllCards() {
        // All eleven arguments are GONE, so the loading branch in applyCardVisibility is skipped
        // and hiding never starts a load.
        applyCardVisibility(View.GONE,View.GONE,View.GONE,View.GONE,View.GONE,
                View.GONE,View.GONE,View.GONE,View.GONE,View.GONE,View.GONE);

        // The loop covers the same twelve cards through the list, so it depends on bindActivity
        // having filled it.
        for(int i = 0; i < cards.size(); i++){
            cards.get(i).setVisibility(View.GONE);
        }
    }

    public static void showCard(int card) {
        // Hiding everything first leaves exactly one card visible afterwards.
        hideAllCards();

        // card must be 0 to 11, or get throws IndexOutOfBoundsException. showCard(11) is the only
        // path here that makes servicoCobrancaCard visible, because applyCardVisibility always
        // hides it.
        cards.get(card).setVisibility(View.VISIBLE);

        // Equipment is loaded each time this card is opened, so returning to the step reloads it.
        // Which loader runs depends only on the technician's SAP integration flag.
        if(card == cards.indexOf(activity.movimentaEquipamentosCard)) {
            if (activity.getLogin().getIntegraSap())
                SapDispatcher.carregarEquipamentosSap(activity, activity.getAtendimento(), activity.getAtendimento().getFilialSapTecnico(), activity.getAtendimento().getIdTecnologia());
            else
                SapDispatcher.carregarEquipamentos(activity, activity.getAtendimento());
        }
    }

    static void bindActivity(FechInstRadioActivity contexto) {
        activity = contexto;

        // Each bind builds a fresh list that replaces the earlier one. The add order fixes every
        // index and must stay in step with FechamentoCardStep.
        cards = new ArrayList<>();
        cards.add(activity.instalacaoConluidaCard);
        cards.add(activity.verificaConexaoCard);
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

    public static void applyCardVisibility(int instalacaoConluidaView,
                                           int verificaConexaoView,
                                           int imagensFechamentoView,
                                           int temMovimentacaoEquipamentosView,
                                           int movimentaEquipamentosView,
                                           int temMovimentacaoMateriaisView,
                                           int movimentaMateriaisView,
                                           int observacaoFechamentoView,
                                           int previewFechamentoView,
                                           int assinaturaFechamentoView,
                                           int osAssinada) {

        activity.instalacaoConluidaCard.setVisibility(instalacaoConluidaView);
        activity.verificaConexaoCard.setVisibility(verificaConexaoView);
        activity.imagensFechamentoCard.setVisibility(imagensFechamentoView);
        activity.temMovimentacaoEquipamentoCard.setVisibility(temMovimentacaoEquipamentosView);
        activity.movimentaEquipamentosCard.setVisibility(movimentaEquipamentosView);
        activity.temMovimentacaoMaterialCard.setVisibility(temMovimentacaoMateriaisView);
        activity.movimentaMateriaisCard.setVisibility(movimentaMateriaisView);
        activity.observacaoFechamentoCard.setVisibility(observacaoFechamentoView);
        activity.previewFechamentoCard.setVisibility(previewFechamentoView);
        activity.assinaturaFechamentoCard.setVisibility(assinaturaFechamentoView);
        activity.visualizarOSAssinadaCard.setVisibility(osAssinada);
        // servicoCobrancaCard has no parameter and is hidden on every call.
        activity.servicoCobrancaCard.setVisibility(View.GONE);

        // Only the equipment argument can start a load. Passing VISIBLE there reloads equipment on
        // each call, while INVISIBLE or GONE does not.
        if (movimentaEquipamentosView == View.VISIBLE) {
            if (activity.getLogin().getIntegraSap())
                SapDispatcher.carregarEquipamentosSap(activity, activity.getAtendimento(), activity.getAtendimento().getFilialSapTecnico(), activity.getAtendimento().getIdTecnologia());
            else
                SapDispatcher.carregarEquipamentos(activity, activity.getAtendimento());
        }
    }

    /**
     * Each argument is applied to the button it is named after, in the order of the calls below.
     * voltarAssinaturaView is accepted but applied to no button: the screen has none.
     */
    static void applyButtonVisibility(int avancarImagemView,
                                      int avancarObservacaoFechamentoView,
                                      int avancarAtivarPlanoView,
                                      int verficarNovamenteView,
                                      int avancarEquipamentoView,
                                      int voltarMaterialView,
                                      int avancarMaterialView,
                                      int voltarImagemView,
                                      int voltarObservacaoFechamentoView,
                                      int voltarpreviewFechamentoView,
                                      int avancarpreviewFechamentoView,
                                      int voltarAssinaturaView,
                                      int finalizarAtendimentoView){
        activity.avancarImagem.setVisibility(avancarImagemView);
        activity.avancarObservacaoFechamento.setVisibility(avancarObservacaoFechamentoView);
        activity.avancarAtivarPlano.setVisibility(avancarAtivarPlanoView);
        activity.verficarNovamente.setVisibility(verficarNovamenteView);
        activity.avancarEquipamento.setVisibility(avancarEquipamentoView);
        activity.voltarMaterial.setVisibility(voltarMaterialView);
        activity.avancarMaterial.setVisibility(avancarMaterialView);
        activity.voltarImagem.setVisibility(voltarImagemView);
        activity.voltarObservacaoFechamento.setVisibility(voltarObservacaoFechamentoView);
        activity.voltarPreviewFechamento.setVisibility(voltarpreviewFechamentoView);
        activity.avancarPreviewFechamento.setVisibility(avancarpreviewFechamentoView);
        activity.finalizarAtendimento.setVisibility(finalizarAtendimentoView);
    }

    // Positions of the cards in the list built by bindActivity
    public enum FechamentoCardStep {
        Instalacao(0),
        VerificaConexao(1),
        ImagensFechamentoCard(2),
        TemMovimentacaoEquipamento(3),
        MovimentaEquipamento(4),
        TemMovimentacaoMaterialCard(5),
        MovimentaMaterial(6),
        ObservacaoFechamento(7),
        PreViewFechamento(8),
        AssinaturaFechamento(9),
        VisualizarOsAssinada(10),
        ServicoCobrancaCard(11);

        /**
         * This is the index into the cards list. For example, MovimentaEquipamento is 4, the
         * position that triggers loading in showCard.
         */
        private final int value;

        FechamentoCardStep(int v) {
            this.value = v;
        }

        public int getValue() {
            return value;
        }
    }

    static void setPreviewButtonText(String finalizar) {
        // Only the label of the preview advance button changes here; its visibility is still set
        // by applyButtonVisibility.
        activity.avancarPreviewFechamento.setText(finalizar);
    }
}

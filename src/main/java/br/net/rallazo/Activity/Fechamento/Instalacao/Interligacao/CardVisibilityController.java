/*
 * Drives a step-by-step closing flow on an installation interconnection screen by switching which
 * of eleven cards and which navigation buttons are visible. initCards stores the activity and its
 * cards in static fields, with the cards in a list whose positions match the CardStep values. It
 * must run before any other method, since each one reads those fields, and clearActivity drops
 * both references again. showCard and setCardsVisibility both start an equipment reload through
 * SapDispatcher whenever the equipment movement card becomes visible.
 */
package br.net.rallazo.Activity.Fechamento.Instalacao.Interligacao;

import android.view.View;

import androidx.cardview.widget.CardView;

import br.net.rallazo.data.equipment.loading.SapDispatcher;

import java.util.ArrayList;

public class CardVisibilityController {
    /**
     * Shared by every static method; it is null before initCards and after clearActivity, so any
     * call made then dereferences null.
     */
    private static FechInstInterligActivity activity;

    /**
     * Cards indexed by CardStep value; the order is fixed by the sequence of adds in initCards.
     */
    private static ArrayList<CardView> cards;

    /**
     * Each value equals the position of the matching card in cards, e.g. MovimentaEquipamento (3)
     * is movimentaEquipamentosCard, the fourth card added in initCards.
     */
    public enum CardStep {
        Instalacao(0), ImagensFechamentoCard(1), TemMovimentacaoEquipamento(2), MovimentaEquipamento(3), TemMovimentacaoMaterialCard(4), MovimentaMaterial(5), ObservacaoFechamento(6), PreViewFechamento(7), AssinaturaFechamento(8), VisualizarOsAssinada(9), ServicoCobrancaCard(10);
        private final int value;
        CardStep(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Releases the static references to the activity and its views; initCards must run again
     * before any other method is used.
     */
    static void clearActivity(){
        activity = null;
        cards = null;
    }
    public static void hideAllCards()
    {
        // All ten arguments are GONE, so the equipment reload inside setCardsVisibility is not
        // triggered from here.
        setCardsVisibility(View.GONE,View.GONE,View.GONE,View.GONE,View.GONE,View.GONE,View.GONE,View.GONE,View.GONE,View.GONE);

        for (int i = 0 ; i < cards.size();i++)
        {
            cards.get(i).setVisibility(View.GONE);
        }

    }
    //move para umas certo card de interligacao
    public static void showCard(int index){
        // Hiding everything first leaves only the requested card visible. The index is a CardStep
        // value, so showCard(CardStep.MovimentaEquipamento.getValue()) shows position 3 and then
        // takes the reload branch below.
        hideAllCards();
        cards.get(index).setVisibility(View.VISIBLE);
        // Equipment is reloaded every time the equipment movement card is shown, so the list
        // reflects the current order. SAP technicians load by the order's SAP branch and SAP
        // technology id; others load by the order alone.
        if (index == (cards.indexOf(activity.movimentaEquipamentosCard))){
            if (activity.getLogin().getIntegraSap()){
                SapDispatcher.carregarEquipamentosSap(activity, activity.getAtendimento(), activity.getAtendimento().getFilialSapTecnico(), activity.getAtendimento().getIdTecnologia());
            }else{
                SapDispatcher.carregarEquipamentos(activity, activity.getAtendimento());
            }
        }
    }


    /**
     * The order of adds defines each card's index and must stay aligned with CardStep. The
     * activity's card fields must already be bound when this runs, because they are stored as they
     * are at this moment.
     */
    static void initCards(FechInstInterligActivity contexto)
    {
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
     * Parameters follow card order from instalacaoConluida to osAssinada. servicoCobrancaCard has
     * no parameter and is always hidden here; showCard(CardStep.ServicoCobrancaCard.getValue()) is
     * the way to show it within this class.
     */
    public static void setCardsVisibility(int instalacaoConluida, int imagensFechamento, int temMovimentacaoEquipamentos, int movimentaEquipamentos, int temMovimentacaoMateriais, int movimentaMateriais, int observacaoFechamento, int previewFechamento, int assinaturaFechamento, int osAssinada)
    {
        activity.instalacaoConluidaCard.setVisibility(instalacaoConluida);
        activity.imagensFechamentoCard.setVisibility(imagensFechamento);
        activity.temMovimentacaoEquipamentoCard.setVisibility(temMovimentacaoEquipamentos);
        activity.movimentaEquipamentosCard.setVisibility(movimentaEquipamentos);
        activity.temMovimentacaoMaterialCard.setVisibility(temMovimentacaoMateriais);
        activity.movimentaMateriaisCard.setVisibility(movimentaMateriais);
        activity.observacaoFechamentoCard.setVisibility(observacaoFechamento);
        activity.previewFechamentoCard.setVisibility(previewFechamento);
        activity.assinaturaFechamentoCard.setVisibility(assinaturaFechamento);
        activity.visualizarOSAssinadaCard.setVisibility(osAssinada);
        activity.servicoCobrancaCard.setVisibility(View.GONE);

        // Atualiza a list de equipamentos, caso ele vá para esta tela
        if (movimentaEquipamentos == View.VISIBLE){
            if (activity.getLogin().getIntegraSap()){
                SapDispatcher.carregarEquipamentosSap(activity, activity.getAtendimento(), activity.getAtendimento().getFilialSapTecnico(), activity.getAtendimento().getIdTecnologia());
            }else{
                SapDispatcher.carregarEquipamentos(activity, activity.getAtendimento());
            }
        }
    }
    /**
     * Arguments are View visibility constants (VISIBLE, INVISIBLE or GONE) applied to the
     * activity's navigation buttons in the listed order.
     */
    static void setButtonsVisibility(int avancarImagem, int avancarObservacaoFechamento, int avancarAtivarPlano, int avancarEquipamento, int voltarMaterial, int avancarMaterial, int voltarImagem, int voltarObservacaoFechamento, int voltarPreviewFechamento, int avancarPreviewFechamento, int voltarAssinatura, int finalizarAtendimento)
    {
        activity.avancarImagem.setVisibility(avancarImagem);
        activity.avancarObservacaoFechamento.setVisibility(avancarObservacaoFechamento);
        activity.avancarAtivarPlano.setVisibility(avancarAtivarPlano);
        activity.avancarEquipamento.setVisibility(avancarEquipamento);
        activity.voltarMaterial.setVisibility(voltarMaterial);
        activity.avancarMaterial.setVisibility(avancarMaterial);
        activity.voltarImagem.setVisibility(voltarImagem);
        activity.voltarObservacaoFechamento.setVisibility(voltarObservacaoFechamento);
        activity.voltarPreviewFechamento.setVisibility(voltarPreviewFechamento);
        activity.avancarPreviewFechamento.setVisibility(avancarPreviewFechamento);
        activity.finalizarAtendimento.setVisibility(finalizarAtendimento);
    }
    /**
     * Relabels the preview step's advance button; the text stays until this is called again.
     */
    static void setPreviewButtonText(String text)
    {
        activity.avancarPreviewFechamento.setText(text);
    }
}

/*
 * Drives which step card of a closing-installation screen is visible, using static state shared by
 * every method. initialize must run first: it stores the activity and lists its eleven cards in an
 * order that the CardStep values mirror. showCard hides everything and then shows one card by
 * index. applyCardVisibility sets ten cards at once, and applyNavigationVisibility sets the
 * forward and back buttons. Either showing path starts the equipment list load through
 * SapDispatcher whenever the equipment-movement card becomes visible. clearActivity drops the
 * shared state.
 */
package br.net.rallazo.Activity.Fechamento.Instalacao.PontoUltra;

import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import br.net.rallazo.data.equipment.loading.SapDispatcher;

import java.util.ArrayList;

public class FechInstCardController {
    /**
     * Both fields stay null until initialize runs and are nulled again by clearActivity, so every
     * other method here needs initialize to have run first.
     */
    private static FechInstPontoUltraActivity activity;
    private static ArrayList<CardView> cards;
    /**
     * Each value equals the position of its card in the list that initialize builds. For example,
     * showCard(CardStep.MovimentaEquipamento.getValue()) passes 3, which is
     * movimentaEquipamentosCard.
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
        CardStep(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }


    /**
     * Drops the activity reference and the card list. Any later call other than
     * initialize throws NullPointerException.
     */
    static void clearActivity(){
        activity = null;
        cards = null;
    }
    /**
     * The equipment-movement argument is GONE, so applyCardVisibility does not start a load here.
     * The loop then sets every listed card to GONE as well, servicoCobrancaCard included.
     */
    public static void hideAllCards(){
        applyCardVisibility(RelativeLayout.GONE,RelativeLayout.GONE,RelativeLayout.GONE,RelativeLayout.GONE,RelativeLayout.GONE,RelativeLayout.GONE,RelativeLayout.GONE,RelativeLayout.GONE,RelativeLayout.GONE, RelativeLayout.GONE);
        for(int i = 0; i < cards.size(); i++){
            cards.get(i).setVisibility(CardView.GONE);
        }
    }

    /**
     * i must be between 0 and 10. Any other value throws IndexOutOfBoundsException after all cards
     * are already hidden.
     */
    public static void showCard(int i){
        hideAllCards();
        cards.get(i).setVisibility(CardView.VISIBLE);
        // Lista equipamentos
        if(i == cards.indexOf(activity.movimentaEquipamentosCard)) {
            // With SAP integration, the load also gets the technician's SAP branch and technology
            // id from the service record. Without it, only the activity and record are passed.
            if(activity.getLogin().getIntegraSap()){
                SapDispatcher.carregarEquipamentosSap(activity, activity.getAtendimento(), activity.getAtendimento().getFilialSapTecnico(), activity.getAtendimento().getIdTecnologia());
            }else{
                SapDispatcher.carregarEquipamentos(activity,activity.getAtendimento());
            }
        }
    }
    /**
     * The insertion order fixes the indices that CardStep and showCard depend on, so reordering
     * these calls breaks both. Calling this again replaces the list with a new one built from the
     * given activity.
     */
    static void initialize(FechInstPontoUltraActivity contexto){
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
     * Each argument is a View visibility constant. servicoCobrancaCard is always set to GONE here,
     * so only showCard can display it. Every call with a VISIBLE equipment argument starts a new
     * load, even if the card was already showing.
     */
    public static void applyCardVisibility(int instalacaoConluidaView,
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
        activity.imagensFechamentoCard.setVisibility(imagensFechamentoView);
        activity.temMovimentacaoEquipamentoCard.setVisibility(temMovimentacaoEquipamentosView);
        activity.movimentaEquipamentosCard.setVisibility(movimentaEquipamentosView);
        activity.temMovimentacaoMaterialCard.setVisibility(temMovimentacaoMateriaisView);
        activity.movimentaMateriaisCard.setVisibility(movimentaMateriaisView);
        activity.observacaoFechamentoCard.setVisibility(observacaoFechamentoView);
        activity.previewFechamentoCard.setVisibility(previewFechamentoView);
        activity.assinaturaFechamentoCard.setVisibility(assinaturaFechamentoView);
        activity.visualizarOSAssinadaCard.setVisibility(osAssinada);
        activity.servicoCobrancaCard.setVisibility(RelativeLayout.GONE);
        // Disparo a lista de equipamentos apenas quando a tela é apresentada
        if(movimentaEquipamentosView == RelativeLayout.VISIBLE) {
            if(activity.getLogin().getIntegraSap()){
                SapDispatcher.carregarEquipamentosSap(activity, activity.getAtendimento(), activity.getAtendimento().getFilialSapTecnico(), activity.getAtendimento().getIdTecnologia());
            }else{
                SapDispatcher.carregarEquipamentos(activity,activity.getAtendimento());
            }
        }
    }

    /**
     * Each argument is a View visibility constant for the matching button. finalizarAtendimento
     * receives the last argument.
     */
    static void applyNavigationVisibility(int avancarImagemView,
                                          int avancarObservacaoFechamentoView,
                                          int avancarAtivarPlanoView,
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
        activity.avancarEquipamento.setVisibility(avancarEquipamentoView);
        activity.voltarMaterial.setVisibility(voltarMaterialView);
        activity.avancarMaterial.setVisibility(avancarMaterialView);
        activity.voltarImagem.setVisibility(voltarImagemView);
        activity.voltarObservacaoFechamento.setVisibility(voltarObservacaoFechamentoView);
        activity.voltarPreviewFechamento.setVisibility(voltarpreviewFechamentoView);
        activity.avancarPreviewFechamento.setVisibility(avancarpreviewFechamentoView);
        activity.finalizarAtendimento.setVisibility(finalizarAtendimentoView);
    }

    /**
     * Relabels the preview step's forward button in place. Its visibility is left unchanged.
     */
    static void setPreviewButtonText(String text){
        activity.avancarPreviewFechamento.setText(text);
    }



}

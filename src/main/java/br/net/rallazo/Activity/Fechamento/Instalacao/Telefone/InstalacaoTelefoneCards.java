/*
 * Drives which step of a phone-installation closing screen is shown, holding the activity and its
 * eleven cards in static fields that initCards fills and releaseActivity clears. showCard hides
 * every card through hideAllCards, then shows one by its list index, which is the number each enum
 * constant carries. The equipment-movement step also starts an equipment load, by SAP branch and
 * technology when the login integrates with SAP. applyCardVisibility and applyButtonVisibility let
 * the activity set card and button visibilities directly. initCards must run before any other
 * method, and none may run after releaseActivity, because the static fields are then null.
 */
package br.net.rallazo.Activity.Fechamento.Instalacao.Telefone;

import android.view.View;

import androidx.cardview.widget.CardView;

import br.net.rallazo.data.equipment.loading.SapDispatcher;

import java.util.ArrayList;

public class InstalacaoTelefoneCards {

    /**
     * Shared by every static method; it is null before initCards and after releaseActivity, so
     * calls made then throw NullPointerException.
     */
    private static FechInstTelefoneActivity activity;
    /**
     * Cards in step order, so a list index equals the value of the matching enum constant.
     */
    private static ArrayList<CardView> cards;

    /**
     * Each value is the index of a card in the list built by initCards; for example
     * MovimentaEquipamento(3) is movimentaEquipamentosCard, the fourth card added.
     */
    public enum InstalacaoTelefoneCardStep {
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

        private InstalacaoTelefoneCardStep(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Drops the static activity and card references so the closed activity is not kept alive by
     * this class.
     */
    static void releaseActivity() {
        activity = null;
        cards = null;
    }

    /**
     * With every argument GONE, applyCardVisibility hides each card it names, servicoCobrancaCard
     * included, and starts no equipment load because the movement card is not VISIBLE; the loop
     * then hides every card in the list.
     */
    public static void hideAllCards() {
        applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE,
                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        for (int i = 0; i < cards.size(); i++) {
            cards.get(i).setVisibility(View.GONE);
        }
    }

    /**
     * card must be 0 to 10, or get throws IndexOutOfBoundsException; hiding first leaves exactly
     * this one card visible.
     */
    public static void showCard(int card) {
        hideAllCards();
        cards.get(card).setVisibility(View.VISIBLE);

        // The movement card is fourth in the list, so this holds only for card 3, and the
        // equipment list loads each time that step is shown.
        if( card == cards.indexOf(activity.movimentaEquipamentosCard)){
            // SAP technicians load by the order's SAP branch and technology id; all others load
            // from the service order alone.
            if(activity.getLogin().getIntegraSap()){
                SapDispatcher.carregarEquipamentosSap(activity, activity.getAtendimento(),
                        activity.getAtendimento().getFilialSapTecnico(),
                        activity.getAtendimento().getIdTecnologia());
            } else {
                SapDispatcher.carregarEquipamentos(activity, activity.getAtendimento());
            }
        }
    }

    /**
     * The order of these adds fixes each card's index and has to match the enum values.
     */
    static void initCards(FechInstTelefoneActivity contexto) {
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
     * Parameters map one to one onto the cards in step order; servicoCobrancaCard has no parameter
     * and is always hidden here, so showCard(10) is what shows it.
     */
    public static void applyCardVisibility(
            int instalacaoConluidaView,
            int imagensFechamentoView,
            int temMovimentacaoEquipamentosView,
            int movimentaEquipamentosView,
            int temMovimentacaoMateriaisView,
            int movimentaMateriaisView,
            int observacaoFechamentoView,
            int previewFechamentoView,
            int assinaturaFechamentoView,
            int osAssinada) {
        // configurar a visibilidade dos cards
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
        activity.servicoCobrancaCard.setVisibility(View.GONE);

        // Making the movement card visible here starts the same load that showCard starts for that
        // step.
        if(movimentaEquipamentosView == View.VISIBLE){
            if(activity.getLogin().getIntegraSap()){
                SapDispatcher.carregarEquipamentosSap(activity, activity.getAtendimento(),
                        activity.getAtendimento().getFilialSapTecnico(),
                        activity.getAtendimento().getIdTecnologia());
            } else {
                SapDispatcher.carregarEquipamentos(activity, activity.getAtendimento());
            }
        }
    }

    /**
     * Arguments are View visibility constants set on the matching navigation buttons of the
     * activity.
     */
    static void applyButtonVisibility(
            int avancarImagemView,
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
            int finalizarAtendimentoView) {
        // configurar a visibilidade dos botões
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
     * Sets the label of the advance button on the preview step.
     */
    static void setPreviewButtonText(String text) {
        activity.avancarPreviewFechamento.setText(text);
    }

}

package br.net.rallazo.Activity.Fechamento.Suporte.Telefone;

import android.view.View;

import androidx.cardview.widget.CardView;

import br.net.rallazo.data.equipment.loading.SapDispatcher;

import java.util.ArrayList;

/**
 * Drives the closing cards of one FechSupTelefoneActivity through static state that inicializar
 * sets and liberar clears; inicializar must run before any other method.
 */
public class CardsFechamento {

    /**
     * Each value is the card's index in the cards list, so the order here must match the add order
     * in inicializar.
     */
    public enum Card {
        ImagensFechamento(0),
        ObservacaoFechamento(1),
        SerialMacFechamentoCard(2),
        ServicoCobrancaCard(3);

        private final int posicao;

        Card(int posicao) {
            this.posicao = posicao;
        }

        public int getPosicao() {
            return posicao;
        }
    }

    private static FechSupTelefoneActivity activity;
    private static ArrayList<CardView> cards;

    static void inicializar(FechSupTelefoneActivity contexto) {
        activity = contexto;
        cards = new ArrayList<>();

        cards.add(activity.imagensFechamentoCard);
        cards.add(activity.observacaoFechamentoCard);
        cards.add(activity.serialMacFechamentoCard);
        cards.add(activity.servicoCobrancaCard);
    }

    /**
     * Drops the static activity reference so the closed activity is not kept alive by this class.
     */
    static void liberar() {
        activity = null;
    }

    /**
     * posicao is a Card value; everything else is hidden, so that card is left the only one
     * visible.
     */
    public static void exibirCard(int posicao) {
        setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        for (int i = 0; i < cards.size(); i++) {
            cards.get(i).setVisibility(View.GONE);
        }
        cards.get(posicao).setVisibility(View.VISIBLE);
    }

    /**
     * One View visibility constant per card, in this order; the serial/MAC and charged-services
     * cards have no parameter and are hidden here, only exibirCard shows them.
     */
    public static void setVisibilidadeCards(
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
        activity.serialMacFechamentoCard.setVisibility(View.GONE);
        activity.servicoCobrancaCard.setVisibility(View.GONE);

        // Making the equipment card visible loads the technician's equipment, by the order's SAP
        // branch and technology when the technician works with SAP.
        if (movimentaEquipamentosView == View.VISIBLE) {
            if (activity.getLogin().getIntegraSap()) {
                SapDispatcher.carregarEquipamentosSap(activity, activity.getAtendimento(),
                        activity.getAtendimento().getFilialSapTecnico(),
                        activity.getAtendimento().getIdTecnologia());
            } else {
                SapDispatcher.carregarEquipamentos(activity, activity.getAtendimento());
            }
        }
    }

    /**
     * voltarAssinaturaView is accepted but applied to no button.
     */
    static void setVisibilidadeBotoes(
            int avancarImagemView,
            int avancarObservacaoFechamentoView,
            int avancarDadosMapeamentoView,
            int avancarEquipamentoView,
            int voltarMaterialView,
            int avancarMaterialView,
            int voltarImagemView,
            int voltarObservacaoFechamentoView,
            int voltarPreviewFechamentoView,
            int avancarPreviewFechamentoView,
            int voltarAssinaturaView,
            int finalizarAtendimentoView) {
        activity.avancarImagem.setVisibility(avancarImagemView);
        activity.avancarObservacaoFechamento.setVisibility(avancarObservacaoFechamentoView);
        activity.avancarDadosMapeamento.setVisibility(avancarDadosMapeamentoView);
        activity.avancarEquipamento.setVisibility(avancarEquipamentoView);
        activity.voltarMaterial.setVisibility(voltarMaterialView);
        activity.avancarMaterial.setVisibility(avancarMaterialView);
        activity.voltarImagem.setVisibility(voltarImagemView);
        activity.voltarObservacaoFechamento.setVisibility(voltarObservacaoFechamentoView);
        activity.voltarPreviewFechamento.setVisibility(voltarPreviewFechamentoView);
        activity.avancarPreviewFechamento.setVisibility(avancarPreviewFechamentoView);
        activity.finalizarAtendimento.setVisibility(finalizarAtendimentoView);
    }

    static void setTextoAvancarPreview(String texto) {
        activity.avancarPreviewFechamento.setText(texto);
    }
}

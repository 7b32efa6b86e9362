package br.net.rallazo.Activity.Fechamento.Suporte.Telefone;

import android.view.View;

import br.net.rallazo.Activity.Fechamento.CardsEtapas;
import br.net.rallazo.data.equipment.loading.SapDispatcher;

/**
 * Drives the closing cards of one FechSupTelefoneActivity through static state that inicializar
 * sets and liberar clears; inicializar must run before any other method.
 */
public class CardsFechamento {

    /**
     * Each value is the card's index in the cards inicializar lists, so the order here must match
     * that list.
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
    private static CardsEtapas etapas;

    /** The signature-back slot of setVisibilidadeBotoes has no button here. */
    static void inicializar(FechSupTelefoneActivity contexto) {
        activity = contexto;
        etapas = new CardsEtapas(
                new View[]{activity.imagensFechamentoCard, activity.observacaoFechamentoCard,
                        activity.serialMacFechamentoCard, activity.servicoCobrancaCard},
                new View[]{activity.dadosMapeamentoCard, activity.imagensFechamentoCard,
                        activity.temMovimentacaoEquipamentoCard, activity.movimentaEquipamentosCard,
                        activity.temMovimentacaoMaterialCard, activity.movimentaMateriaisCard,
                        activity.temMovimentacaoEquipamentoClienteCard, activity.movimentaEquipamentosClienteCard,
                        activity.observacaoFechamentoCard, activity.previewFechamentoCard,
                        activity.assinaturaFechamentoCard, activity.visualizarOSAssinadaCard},
                new View[]{activity.avancarImagem, activity.avancarObservacaoFechamento,
                        activity.avancarDadosMapeamento, activity.avancarEquipamento, activity.voltarMaterial,
                        activity.avancarMaterial, activity.voltarImagem, activity.voltarObservacaoFechamento,
                        activity.voltarPreviewFechamento, activity.avancarPreviewFechamento, null,
                        activity.finalizarAtendimento});
    }

    /**
     * Drops the static references so the closed activity is not kept alive by this class.
     */
    static void liberar() {
        activity = null;
        etapas = null;
    }

    /**
     * posicao is a Card value; everything else is hidden, so that card is left the only one
     * visible.
     */
    public static void exibirCard(int posicao) {
        etapas.exibirCard(posicao);
    }

    /**
     * One View visibility constant per card, in this order; the serial/MAC and charged-services
     * cards have no parameter and are hidden here, only exibirCard shows them. Making the
     * equipment card visible loads the technician's equipment.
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
        etapas.exibirPassos(dadosMapeamentoView, imagensFechamentoView, temMovimentacaoEquipamentosView,
                movimentaEquipamentosView, temMovimentacaoMateriaisView, movimentaMateriaisView,
                temMovimentacaoEquipamentosClienteView, movimentaEquipamentosClienteView,
                observacaoFechamentoView, previewFechamentoView, assinaturaFechamentoView, osAssinada);
        if (movimentaEquipamentosView == View.VISIBLE) {
            carregarEquipamentos();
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
        etapas.exibirBotoes(avancarImagemView, avancarObservacaoFechamentoView, avancarDadosMapeamentoView,
                avancarEquipamentoView, voltarMaterialView, avancarMaterialView, voltarImagemView,
                voltarObservacaoFechamentoView, voltarPreviewFechamentoView, avancarPreviewFechamentoView,
                voltarAssinaturaView, finalizarAtendimentoView);
    }

    static void setTextoAvancarPreview(String texto) {
        activity.avancarPreviewFechamento.setText(texto);
    }

    /** By the order's SAP branch and technology when the technician works with SAP. */
    private static void carregarEquipamentos() {
        if (activity.getLogin().getIntegraSap()) {
            SapDispatcher.carregarEquipamentosSap(activity, activity.getAtendimento(),
                    activity.getAtendimento().getFilialSapTecnico(),
                    activity.getAtendimento().getIdTecnologia());
        } else {
            SapDispatcher.carregarEquipamentos(activity, activity.getAtendimento());
        }
    }
}

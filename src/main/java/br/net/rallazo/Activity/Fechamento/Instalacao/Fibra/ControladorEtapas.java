package br.net.rallazo.Activity.Fechamento.Instalacao.Fibra;

import android.view.View;

import androidx.cardview.widget.CardView;

import br.net.rallazo.data.equipment.loading.SapDispatcher;

import java.util.ArrayList;

/**
 * Shows the fibre installation screen's cards one step at a time, and its navigation buttons.
 * Opening the equipment-movement card loads the technician's equipment (by SAP branch and
 * technology for SAP technicians).
 */
public class ControladorEtapas {
    /**
     * Held from inicializar until liberar; every other method reads it.
     */
    private static FechInstFibraActivity activity;
    private static ArrayList<CardView> cards;

    /** Positions of the cards in the list built by inicializar. */
    public enum CardEtapa {
        InstalacaoConcluida(0),
        VerificaConexao(1),
        ImagensFechamentoCard(2),
        TemMovimentacaoEquipamentoCard(3),
        MovimentaEquipamento(4),
        TemMovimentacaoMaterialCard(5),
        MovimentaMaterial(6),
        ObservacaoFechamento(7),
        PreviewFechamento(8),
        AssinaturaFechamento(9),
        VisualizarOsAssinada(10),
        ServicoCobrancaCard(11),
        SerialMacFechamentoCard(12);

        private final int posicao;

        CardEtapa(int posicao) {
            this.posicao = posicao;
        }

        public int getPosicao() {
            return posicao;
        }
    }

    /**
     * The order of the adds is the order of CardEtapa; exibirEtapa relies on it.
     */
    static void inicializar(FechInstFibraActivity contexto) {
        activity = contexto;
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
        cards.add(activity.serialMacFechamentoCard);
    }

    static void liberar() {
        activity = null;
    }

    /**
     * Hides every card, then shows the one at that position (a CardEtapa's getPosicao()).
     */
    public static void exibirEtapa(int posicao) {
        for (CardView card : cards) {
            card.setVisibility(View.GONE);
        }
        cards.get(posicao).setVisibility(View.VISIBLE);
        if (posicao == CardEtapa.MovimentaEquipamento.getPosicao()) {
            carregarEquipamentos();
        }
    }

    /**
     * One visibility per card, in CardEtapa's order up to VisualizarOsAssinada; the charge and
     * sold-serial cards are hidden here and shown only through exibirEtapa.
     */
    public static void exibirEtapas(int instalacaoConluidaView,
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
        activity.servicoCobrancaCard.setVisibility(View.GONE);
        activity.serialMacFechamentoCard.setVisibility(View.GONE);
        if (movimentaEquipamentosView == View.VISIBLE) {
            carregarEquipamentos();
        }
    }

    /**
     * Each argument is applied to the button it is named after; the signature card has no back
     * button on this screen, so voltarAssinaturaView changes nothing.
     */
    static void exibirBotoes(int avancarImagemView,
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
                             int finalizarAtendimentoView) {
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

    /** The label of the preview card's forward button. */
    static void setTextoAvancar(String texto) {
        activity.avancarPreviewFechamento.setText(texto);
    }

    private static void carregarEquipamentos() {
        if (activity.getLogin().getIntegraSap()) {
            SapDispatcher.carregarEquipamentosSap(activity, activity.getAtendimento(),
                    activity.getAtendimento().getFilialSapTecnico(), activity.getAtendimento().getIdTecnologia());
        } else {
            SapDispatcher.carregarEquipamentos(activity, activity.getAtendimento());
        }
    }
}

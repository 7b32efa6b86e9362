package br.net.rallazo.Activity.Fechamento.Instalacao.Fibra;

import android.view.View;

import br.net.rallazo.Activity.Fechamento.CardsEtapas;
import br.net.rallazo.data.equipment.loading.SapDispatcher;

/**
 * Shows the fibre installation screen's cards one step at a time, and its navigation buttons.
 * Opening the equipment-movement card loads the technician's equipment (by SAP branch and
 * technology for SAP technicians).
 */
public class ControladorEtapas {
    /**
     * Held from inicializar until liberar; the methods that load equipment or change the button
     * text read it.
     */
    private static FechInstFibraActivity activity;
    private static CardsEtapas etapas;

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
     * The order of the first list is the order of CardEtapa; exibirEtapa relies on it. The
     * signature card has no back button on this screen.
     */
    static void inicializar(FechInstFibraActivity contexto) {
        activity = contexto;
        etapas = new CardsEtapas(
                new View[]{activity.instalacaoConluidaCard, activity.verificaConexaoCard,
                        activity.imagensFechamentoCard, activity.temMovimentacaoEquipamentoCard,
                        activity.movimentaEquipamentosCard, activity.temMovimentacaoMaterialCard,
                        activity.movimentaMateriaisCard, activity.observacaoFechamentoCard,
                        activity.previewFechamentoCard, activity.assinaturaFechamentoCard,
                        activity.visualizarOSAssinadaCard, activity.servicoCobrancaCard,
                        activity.serialMacFechamentoCard},
                new View[]{activity.instalacaoConluidaCard, activity.verificaConexaoCard,
                        activity.imagensFechamentoCard, activity.temMovimentacaoEquipamentoCard,
                        activity.movimentaEquipamentosCard, activity.temMovimentacaoMaterialCard,
                        activity.movimentaMateriaisCard, activity.observacaoFechamentoCard,
                        activity.previewFechamentoCard, activity.assinaturaFechamentoCard,
                        activity.visualizarOSAssinadaCard},
                new View[]{activity.avancarImagem, activity.avancarObservacaoFechamento,
                        activity.avancarAtivarPlano, activity.verficarNovamente, activity.avancarEquipamento,
                        activity.voltarMaterial, activity.avancarMaterial, activity.voltarImagem,
                        activity.voltarObservacaoFechamento, activity.voltarPreviewFechamento,
                        activity.avancarPreviewFechamento, null, activity.finalizarAtendimento});
    }

    /**
     * The activity and its views are dropped until inicializar takes them again.
     */
    static void liberar() {
        activity = null;
        etapas = null;
    }

    /**
     * Hides every card, then shows the one at that position (a CardEtapa's getPosicao()).
     */
    public static void exibirEtapa(int posicao) {
        etapas.exibirCard(posicao);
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
        etapas.exibirPassos(instalacaoConluidaView, verificaConexaoView, imagensFechamentoView,
                temMovimentacaoEquipamentosView, movimentaEquipamentosView, temMovimentacaoMateriaisView,
                movimentaMateriaisView, observacaoFechamentoView, previewFechamentoView,
                assinaturaFechamentoView, osAssinada);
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
        etapas.exibirBotoes(avancarImagemView, avancarObservacaoFechamentoView, avancarAtivarPlanoView,
                verficarNovamenteView, avancarEquipamentoView, voltarMaterialView, avancarMaterialView,
                voltarImagemView, voltarObservacaoFechamentoView, voltarpreviewFechamentoView,
                avancarpreviewFechamentoView, voltarAssinaturaView, finalizarAtendimentoView);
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

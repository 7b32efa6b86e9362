package br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Fibra;

import android.view.View;

import br.net.rallazo.Activity.Fechamento.CardsEtapas;
import br.net.rallazo.data.equipment.loading.SapDispatcher;

/**
 * Static helpers that show the step cards and set the navigation buttons of one
 * FechTransfEndFibraActivity. inicializar must run before any other method, since all of them read
 * the static activity and etapas fields.
 */
public class ControladorEtapas {

    private static FechTransfEndFibraActivity activity;
    private static CardsEtapas etapas;

    /**
     * The cards shown one at a time by exibirCard; each value is the card's position in the list
     * built by inicializar.
     */
    public enum Card {
        ServicoCobrancaCard(0),
        ObservacaoFechamento(1),
        SerialMacFechamentoCard(2),
        ImagensFechamento(3);

        private final int indice;

        Card(int indice) {
            this.indice = indice;
        }

        public int getIndice() {
            return indice;
        }
    }

    /**
     * Taking the views on each call keeps the indexes bound to this activity's views rather than a
     * previous instance's. The signature-back slot of setVisibilidadeBotoes has no button here.
     */
    static void inicializar(FechTransfEndFibraActivity contexto) {
        activity = contexto;
        etapas = new CardsEtapas(
                new View[]{activity.servicoCobrancaCard, activity.observacaoFechamentoCard,
                        activity.serialMacFechamentoCard, activity.imagensFechamentoCard},
                new View[]{activity.dadosMapeamentoCard, activity.verificaConexaoCard,
                        activity.imagensFechamentoCard, activity.temMovimentacaoEquipamentoCard,
                        activity.movimentaEquipamentosCard, activity.temMovimentacaoMaterialCard,
                        activity.movimentaMateriaisCard, activity.temMovimentacaoEquipamentoClienteCard,
                        activity.movimentaEquipamentosClienteCard, activity.observacaoFechamentoCard,
                        activity.previewFechamentoCard, activity.assinaturaFechamentoCard,
                        activity.visualizarOSAssinadaCard},
                new View[]{activity.avancarImagem, activity.avancarObservacaoFechamento,
                        activity.avancarDadosMapeamento, activity.verficarNovamente, activity.avancarEquipamento,
                        activity.voltarMaterial, activity.avancarMaterial, activity.voltarImagem,
                        activity.voltarObservacaoFechamento, activity.voltarPreviewFechamento,
                        activity.avancarPreviewFechamento, null, activity.finalizarAtendimento});
    }

    /**
     * Drops the activity and its views; nothing may be called until inicializar runs again.
     */
    static void liberar() {
        activity = null;
        etapas = null;
    }

    /**
     * Hides every card, then shows the one at indice (a Card value), so it is the only visible
     * card.
     */
    public static void exibirCard(int indice) {
        etapas.exibirCard(indice);
    }

    /**
     * One View visibility constant per card, in flow order. The billing and serial/MAC cards are
     * always hidden here; only exibirCard shows them. Showing the equipment card loads the
     * technician's equipment again, by SAP branch and technology for SAP technicians.
     */
    public static void setVisibilidadeCards(int dadosMapeamentoView,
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
        etapas.exibirPassos(dadosMapeamentoView, verificaConexaoView, imagensFechamentoView,
                temMovimentacaoEquipamentosView, movimentaEquipamentosView, temMovimentacaoMateriaisView,
                movimentaMateriaisView, temMovimentacaoEquipamentosClienteView, movimentaEquipamentosClienteView,
                observacaoFechamentoView, previewFechamentoView, assinaturaFechamentoView, osAssinada);
        if (movimentaEquipamentosView == View.VISIBLE) {
            carregarEquipamentos();
        }
    }

    /**
     * Each argument sets one navigation button's visibility, in the order listed; voltarAssinatura
     * is accepted but applied to no button.
     */
    static void setVisibilidadeBotoes(int avancarImagemView,
                                      int avancarObservacaoFechamentoView,
                                      int avancarDadosMapeamentoView,
                                      int verficarNovamenteView,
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
                verficarNovamenteView, avancarEquipamentoView, voltarMaterialView, avancarMaterialView,
                voltarImagemView, voltarObservacaoFechamentoView, voltarPreviewFechamentoView,
                avancarPreviewFechamentoView, voltarAssinaturaView, finalizarAtendimentoView);
    }

    /** Only the preview card's advance button gets the new text. */
    static void setTextoAvancarPreview(String texto) {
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

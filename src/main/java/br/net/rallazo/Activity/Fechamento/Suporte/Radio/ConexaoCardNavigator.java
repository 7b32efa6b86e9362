package br.net.rallazo.Activity.Fechamento.Suporte.Radio;

import android.view.View;

import br.net.rallazo.Activity.Fechamento.CardsEtapas;
import br.net.rallazo.data.equipment.loading.SapDispatcher;

/**
 * Static helpers that show one card at a time on a FechSupRadioActivity. inicializa must run
 * before any other method: every method reads the static activity and etapas fields.
 */
public class ConexaoCardNavigator {

    /**
     * The values are indexes into the cards inicializa lists and must match their order.
     */
    public enum Card {
        ImagensFechamento(0),
        ObservacaoFechamento(1),
        SerialMacFechamentoCard(2),
        ServicoCobrancaCard(3);

        private final int valor;

        Card(int valor) {
            this.valor = valor;
        }

        public int getValor() {
            return valor;
        }
    }

    private static FechSupRadioActivity activity;
    private static CardsEtapas etapas;

    /**
     * Taken again on every call so the indexes point at the current activity's views.
     */
    static void inicializa(FechSupRadioActivity contexto) {
        activity = contexto;
        etapas = new CardsEtapas(
                new View[]{activity.imagensFechamentoCard, activity.observacaoFechamentoCard,
                        activity.serialMacFechamentoCard, activity.servicoCobrancaCard},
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
                        activity.avancarPreviewFechamento, activity.finalizarAtendimento});
    }

    /**
     * The activity and its views are released; nothing may be called until the next inicializa.
     */
    static void liberaRecursos() {
        activity = null;
        etapas = null;
    }

    /**
     * Everything is hidden first, so the card at index is the only one left visible. An index
     * outside the Card values throws IndexOutOfBoundsException.
     */
    public static void mostraCard(int index) {
        etapas.exibirCard(index);
    }

    /**
     * Parameters map one-to-one, in order, to the activity's cards; each takes a View visibility
     * constant. The serial/MAC and charged-services cards have none: they are hidden here and only
     * mostraCard shows them. Showing the equipment card loads the technician's equipment each time.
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
     * Each argument is applied to the button it is named after.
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
                                      int finalizarAtendimentoView) {
        etapas.exibirBotoes(avancarImagemView, avancarObservacaoFechamentoView, avancarDadosMapeamentoView,
                verficarNovamenteView, avancarEquipamentoView, voltarMaterialView, avancarMaterialView,
                voltarImagemView, voltarObservacaoFechamentoView, voltarPreviewFechamentoView,
                avancarPreviewFechamentoView, finalizarAtendimentoView);
    }

    /**
     * The text is only applied to the preview card's advance button.
     */
    static void setTituloBotao(String titulo) {
        activity.avancarPreviewFechamento.setText(titulo);
    }

    /** By the order's SAP branch and technology when the technician works with SAP. */
    private static void carregarEquipamentos() {
        if (activity.getLogin().getIntegraSap())
            SapDispatcher.carregarEquipamentosSap(activity, activity.getAtendimento(), activity.getAtendimento().getFilialSapTecnico(), activity.getAtendimento().getIdTecnologia());
        else
            SapDispatcher.carregarEquipamentos(activity, activity.getAtendimento());
    }
}

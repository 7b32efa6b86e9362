package br.net.rallazo.Activity.Fechamento.Suporte.Radio;

import android.view.View;

import androidx.cardview.widget.CardView;

import br.net.rallazo.data.equipment.loading.SapDispatcher;

import java.util.ArrayList;

/**
 * Static helpers that show one card at a time on a FechSupRadioActivity. inicializa must run
 * before any other method: every method reads the static activity and cards fields.
 */
public class ConexaoCardNavigator {

    /**
     * The values are indexes into cards and must match the order inicializa adds the cards in.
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
    private static ArrayList<CardView> cards;

    /**
     * Rebuilt on every call so the indexes point at the current activity's views.
     */
    static void inicializa(FechSupRadioActivity contexto) {
        activity = contexto;

        cards = new ArrayList<>();
        cards.add(activity.imagensFechamentoCard);
        cards.add(activity.observacaoFechamentoCard);
        cards.add(activity.serialMacFechamentoCard);
        cards.add(activity.servicoCobrancaCard);
    }

    /**
     * Only the activity is released; the cards list keeps its views until the next inicializa.
     */
    static void liberaRecursos() {
        activity = null;
    }

    /**
     * Everything is hidden first, so the card at index is the only one left visible. An index
     * outside the Card values throws IndexOutOfBoundsException.
     */
    public static void mostraCard(int index) {
        setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        for (int i = 0; i < cards.size(); i++) {
            cards.get(i).setVisibility(View.GONE);
        }

        cards.get(index).setVisibility(View.VISIBLE);
    }

    /**
     * Parameters map one-to-one, in order, to the activity's cards; each takes a View visibility
     * constant. The serial/MAC and charged-services cards have none: they are hidden here and only
     * mostraCard shows them.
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

        activity.dadosMapeamentoCard.setVisibility(dadosMapeamentoView);
        activity.verificaConexaoCard.setVisibility(verificaConexaoView);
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

        // Showing the equipment card loads the technician's equipment each time, by the order's
        // SAP branch and technology when the technician works with SAP.
        if (movimentaEquipamentosView == View.VISIBLE) {
            if (activity.getLogin().getIntegraSap())
                SapDispatcher.carregarEquipamentosSap(activity, activity.getAtendimento(), activity.getAtendimento().getFilialSapTecnico(), activity.getAtendimento().getIdTecnologia());
            else
                SapDispatcher.carregarEquipamentos(activity, activity.getAtendimento());
        }
    }

    /**
     * Each argument is applied to the button it is named after, in the order of the calls below.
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
        activity.avancarImagem.setVisibility(avancarImagemView);
        activity.avancarObservacaoFechamento.setVisibility(avancarObservacaoFechamentoView);
        activity.avancarDadosMapeamento.setVisibility(avancarDadosMapeamentoView);
        activity.verficarNovamente.setVisibility(verficarNovamenteView);
        activity.avancarEquipamento.setVisibility(avancarEquipamentoView);
        activity.voltarMaterial.setVisibility(voltarMaterialView);
        activity.avancarMaterial.setVisibility(avancarMaterialView);
        activity.voltarImagem.setVisibility(voltarImagemView);
        activity.voltarObservacaoFechamento.setVisibility(voltarObservacaoFechamentoView);
        activity.voltarPreviewFechamento.setVisibility(voltarPreviewFechamentoView);
        activity.avancarPreviewFechamento.setVisibility(avancarPreviewFechamentoView);
        activity.finalizarAtendimento.setVisibility(finalizarAtendimentoView);
    }

    /**
     * The text is only applied to the preview card's advance button.
     */
    static void setTituloBotao(String titulo) {
        activity.avancarPreviewFechamento.setText(titulo);
    }
}

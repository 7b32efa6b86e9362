package br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Outros;

import android.view.View;

import androidx.cardview.widget.CardView;

import br.net.rallazo.data.equipment.loading.SapDispatcher;

import java.util.ArrayList;

/**
 * Static helpers that show the step cards and set the navigation buttons of one
 * FechTransfEndOutrosActivity. inicializar must run before any other method, since all of them
 * read the static activity and cards fields.
 */
public class ControladorEtapas {

    private static FechTransfEndOutrosActivity activity;
    private static ArrayList<CardView> cards;

    /**
     * The cards shown one at a time by exibirEtapa; each value is the card's position in the list
     * built by inicializar.
     */
    public enum Etapa {
        ServicoCobrancaCard(0),
        ObservacaoFechamento(1),
        SerialMacFechamentoCard(2),
        ImagensFechamento(3);

        private final int posicao;

        Etapa(int posicao) {
            this.posicao = posicao;
        }

        public int getPosicao() {
            return posicao;
        }
    }

    /**
     * A new list per call keeps the indexes bound to this activity's views rather than a previous
     * instance's.
     */
    static void inicializar(FechTransfEndOutrosActivity contexto) {
        activity = contexto;

        cards = new ArrayList<>();
        cards.add(activity.servicoCobrancaCard);
        cards.add(activity.observacaoFechamentoCard);
        cards.add(activity.serialMacFechamentoCard);
        cards.add(activity.imagensFechamentoCard);
    }

    /**
     * Only the activity reference is dropped; cards still holds the old views until inicializar
     * replaces the list.
     */
    static void liberar() {
        activity = null;
    }

    /**
     * Hides every card, then shows the one at posicao (an Etapa value), so it is the only visible
     * card.
     */
    public static void exibirEtapa(int posicao) {
        exibirEtapas(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        for (int i = 0; i < cards.size(); i++) {
            cards.get(i).setVisibility(View.GONE);
        }
        cards.get(posicao).setVisibility(View.VISIBLE);
    }

    /**
     * One View visibility constant per card, in flow order. The billing and serial/MAC cards are
     * always hidden here; only exibirEtapa shows them. Showing the equipment card loads the
     * technician's equipment again, by SAP branch and technology for SAP technicians.
     */
    public static void exibirEtapas(int dadosMapeamentoView,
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
        activity.servicoCobrancaCard.setVisibility(View.GONE);
        activity.serialMacFechamentoCard.setVisibility(View.GONE);

        if (movimentaEquipamentosView == View.VISIBLE) {
            if (activity.getLogin().getIntegraSap()) {
                SapDispatcher.carregarEquipamentosSap(activity, activity.getAtendimento(),
                        activity.getAtendimento().getFilialSapTecnico(), activity.getAtendimento().getIdTecnologia());
            } else {
                SapDispatcher.carregarEquipamentos(activity, activity.getAtendimento());
            }
        }
    }

    /**
     * Each argument sets one navigation button's visibility, in the order of the installation
     * helpers' (the mapping advance in place of the plan activation's). This screen has neither
     * the connection re-check nor a signature back button: those two are accepted and applied to
     * none.
     */
    static void configurarIndicadores(int avancarImagemView,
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

    /** Only the preview card's advance button gets the new text. */
    static void setTextoAvancarPreview(String texto) {
        activity.avancarPreviewFechamento.setText(texto);
    }
}

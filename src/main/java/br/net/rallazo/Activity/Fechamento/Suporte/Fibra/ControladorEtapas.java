package br.net.rallazo.Activity.Fechamento.Suporte.Fibra;

import android.view.View;

import br.net.rallazo.Activity.Fechamento.CardsEtapas;
import br.net.rallazo.data.equipment.loading.SapDispatcher;

/**
 * Shows the cards of the fibre support closing one step at a time, through static state that
 * iniciar sets and liberar clears.
 */
public class ControladorEtapas {

    /**
     * Held statically so the screen can switch cards without passing itself along; iniciar must
     * run before any other method, and nothing may be called after liberar.
     */
    private static FechSupFibraActivity activity;
    private static CardsEtapas etapas;

    /**
     * The cards the screen opens alone through mostrarCard. Each value is the card's position in
     * the list built by iniciar, so the two orders must match.
     */
    public enum Card {
        ImagensFechamento(0),
        SerialMacFechamentoCard(1),
        ObservacaoFechamento(2),
        ServicoCobrancaCard(3);

        private final int id;

        Card(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * The cards and buttons are taken on each call, so they always belong to the latest activity.
     * The plan-activation and signature-back slots of setVisibilidadeEtapas have no button here.
     */
    static void iniciar(FechSupFibraActivity contexto) {
        activity = contexto;
        etapas = new CardsEtapas(
                new View[]{activity.imagensFechamentoCard, activity.serialMacFechamentoCard,
                        activity.observacaoFechamentoCard, activity.servicoCobrancaCard},
                new View[]{activity.dadosMapeamentoCard, activity.verificaConexaoCard,
                        activity.imagensFechamentoCard, activity.temMovimentacaoEquipamentoCard,
                        activity.movimentaEquipamentosCard, activity.temMovimentacaoMaterialCard,
                        activity.movimentaMateriaisCard, activity.temMovimentacaoEquipamentoClienteCard,
                        activity.movimentaEquipamentosClienteCard, activity.observacaoFechamentoCard,
                        activity.previewFechamentoCard, activity.assinaturaFechamentoCard,
                        activity.visualizarOSAssinadaCard},
                new View[]{activity.avancarImagem, activity.avancarObservacaoFechamento, null,
                        activity.avancarEquipamento, activity.voltarMaterial, activity.avancarMaterial,
                        activity.voltarImagem, activity.voltarObservacaoFechamento,
                        activity.voltarPreviewFechamento, activity.avancarPreviewFechamento, null,
                        activity.finalizarAtendimento});
    }

    /**
     * Drops the static references so the finished activity is not kept alive.
     */
    static void liberar() {
        activity = null;
        etapas = null;
    }

    /**
     * Hides every card, then shows the one at id (a Card value), so exactly one card is visible.
     */
    public static void mostrarCard(int id) {
        etapas.exibirCard(id);
    }

    /**
     * One View visibility constant per card, in the order of the closing's steps. The serial/MAC
     * and charged-service cards have no parameter and are always hidden here; only mostrarCard
     * shows them. Showing the equipment card loads the technician's equipment again.
     */
    public static void setVisibilidadeCards(int dadosMapeamento,
                                            int verificaConexao,
                                            int imagensFechamento,
                                            int temMovimentacaoEquipamento,
                                            int movimentaEquipamentos,
                                            int temMovimentacaoMaterial,
                                            int movimentaMateriais,
                                            int temMovimentacaoEquipamentoCliente,
                                            int movimentaEquipamentosCliente,
                                            int observacaoFechamento,
                                            int previewFechamento,
                                            int assinaturaFechamento,
                                            int osAssinada) {
        etapas.exibirPassos(dadosMapeamento, verificaConexao, imagensFechamento,
                temMovimentacaoEquipamento, movimentaEquipamentos, temMovimentacaoMaterial,
                movimentaMateriais, temMovimentacaoEquipamentoCliente, movimentaEquipamentosCliente,
                observacaoFechamento, previewFechamento, assinaturaFechamento, osAssinada);
        if (movimentaEquipamentos == View.VISIBLE) {
            carregarEquipamentos();
        }
    }

    /**
     * One View visibility constant per step button, in the order the closing screens share. The
     * screen has no plan-activation or signature-back button, so those two arguments are accepted
     * and applied to no button.
     */
    static void setVisibilidadeEtapas(int avancarImagem,
                                      int avancarObservacaoFechamento,
                                      int avancarAtivarPlano,
                                      int avancarEquipamento,
                                      int voltarMaterial,
                                      int avancarMaterial,
                                      int voltarImagem,
                                      int voltarObservacaoFechamento,
                                      int voltarPreviewFechamento,
                                      int avancarPreviewFechamento,
                                      int voltarAssinatura,
                                      int finalizarAtendimento) {
        etapas.exibirBotoes(avancarImagem, avancarObservacaoFechamento, avancarAtivarPlano,
                avancarEquipamento, voltarMaterial, avancarMaterial, voltarImagem,
                voltarObservacaoFechamento, voltarPreviewFechamento, avancarPreviewFechamento,
                voltarAssinatura, finalizarAtendimento);
    }

    /**
     * Only the preview card's advance button gets the new text.
     */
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

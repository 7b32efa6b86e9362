/*
 * Builds a fixed set of dialogs for the seven support closing activities and passes each one to
 * the activity through its setters. showDialogs tests the context against each activity type in
 * turn and sends only the first match to its configure method. Each configure method calls private
 * factories and feeds each result straight into a setter. Each factory creates a new Dialog bound
 * to the activity, inflates one layout, makes it non-cancelable with a transparent window
 * background, and returns it. No state is kept between calls, so every call produces new dialog
 * objects.
 */
package br.net.rallazo.Activity.suporte.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import br.net.rallazo.Activity.Fechamento.Suporte.Fibra.FechSupFibraActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Interligacao.FechSupInterligActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Locacao.FechSupLocaActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Outros.FechSupOutrosActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.PontoUltra.FechSupPontoUltraActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Radio.FechSupRadioActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Telefone.FechSupTelefoneActivity;
import br.net.rallazo.viareal.R;

/**
 * Has only static helpers and no fields; each dialog it makes is bound to the activity passed in
 * as context.
 */
public class SuporteDialogs {

    // Builds the closing-flow dialogs and hands them to the matching activity
    public static void showDialogs(Context context) {
        // This else-if chain stops at the first type that matches, so a context is configured at
        // most once. If a context were an instance of more than one listed class, the test order
        // would decide which branch runs. A context of none of these types gets nothing and raises
        // no error.
        if (context instanceof FechSupFibraActivity){
            // The cast follows the instanceof test on the same object, so it cannot throw
            // ClassCastException.
            configureFibra((FechSupFibraActivity) context);
        } else if (context instanceof FechSupRadioActivity){
            configureRadio((FechSupRadioActivity) context);
        } else if (context instanceof FechSupTelefoneActivity){
            configureTelefonia((FechSupTelefoneActivity) context);
        } else if (context instanceof FechSupInterligActivity){
            configureInterligacao((FechSupInterligActivity) context);
        } else if (context instanceof FechSupLocaActivity) {
            configureLocacao((FechSupLocaActivity) context);
        } else if (context instanceof FechSupPontoUltraActivity){
            configurePontoUltra((FechSupPontoUltraActivity) context);
        } else if (context instanceof FechSupOutrosActivity) {
            configureOutros((FechSupOutrosActivity) context);
        }
    }

    /**
     * Fibra gets thirteen dialogs: the ten shared by every activity here, plus
     * verificandoConexaoDialog, carregandoCaixaDialog and trocaEquipamentoDialog. The last two go
     * to no other activity.
     */
    private static void configureFibra(FechSupFibraActivity activity){

        // Each factory call builds a new Dialog, so every setter gets a distinct instance. Calling
        // showDialogs again hands over new objects instead of reusing the earlier ones.
        activity.setAnexarAssinaturaDialog(anexarAssinaturaDialog(activity));
        activity.setVerificandoConexaoDialog(verificandoConexaoDialog(activity));
        activity.setAnexarImagemDialog(anexarImagemDialog(activity));
        activity.setPreviewFechamentoDialog(previewFechamentoDialog(activity));
        activity.setPreviewFechamentoAltDialog(previewFechamentoAltDialog(activity));
        activity.setAtualizandoAtendimentoDialog(atualizandoAtendimentoDialog(activity));
        activity.setCarregandoCaixaDialog(carregandoCaixaDialog(activity));
        activity.setEquipamentoClienteDialog(equipamentoClienteDialog(activity));
        activity.setObtendoEquipamentoDialog(obtendoEquipamentoDialog(activity));
        activity.setObtendoMaterialDialog(obtendoMaterialDialog(activity));
        activity.setObtendoAssinaturaDialog(obtendoAssinaturaDialog(activity));
        activity.setSapMovimentacaoDialog(sapMovimentacaoDialog(activity));
        // trocaEquipamentoDialog is wired only here, to the fibra activity.
        activity.setTrocaEquipamentoDialog(trocaEquipamentoDialog(activity));
    }

    /**
     * Radio gets eleven dialogs: the shared ten plus verificandoConexaoDialog, which it receives
     * through setAlertaConectado rather than a name matching the factory.
     */
    private static void configureRadio(FechSupRadioActivity activity){

        activity.setAlertaAnexarAssinatura(anexarAssinaturaDialog(activity));
        activity.setAlertaConectado(verificandoConexaoDialog(activity));
        activity.setAlertaAnexarImagens(anexarImagemDialog(activity));
        activity.setAlertaPreviewFechamento(previewFechamentoDialog(activity));
        activity.setAlertaFechamento(previewFechamentoAltDialog(activity));
        activity.setAtualizandoAtendimento(atualizandoAtendimentoDialog(activity));
        activity.setAlertaEquipamentosCliente(equipamentoClienteDialog(activity));
        activity.setAlertaObtendoEquipamento(obtendoEquipamentoDialog(activity));
        activity.setAlertaObtendoMaterial(obtendoMaterialDialog(activity));
        activity.setAlertaObtendoAssinatura(obtendoAssinaturaDialog(activity));
        // Radio, telefonia, interligacao, locacao and ponto ultra spell this setter
        // setAlertaMovimentacaoSAP, while fibra and outros use other names. Copying a block
        // between configure methods therefore needs the setter names adjusted.
        activity.setAlertaMovimentacaoSAP(sapMovimentacaoDialog(activity));
    }

    /**
     * Telefonia gets only the ten shared dialogs, with no connection-check, box-loading or
     * equipment-swap dialog.
     */
    private static void configureTelefonia(FechSupTelefoneActivity activity){

        activity.setAlertaAnexarAssinatura(anexarAssinaturaDialog(activity));
        activity.setAlertaAnexarImagens(anexarImagemDialog(activity));
        activity.setAlertaPreviewFechamento(previewFechamentoDialog(activity));
        activity.setAlertaFechamento(previewFechamentoAltDialog(activity));
        activity.setAtualizandoAtendimento(atualizandoAtendimentoDialog(activity));
        activity.setAlertaEquipamentosCliente(equipamentoClienteDialog(activity));
        activity.setAlertaObtendoEquipamento(obtendoEquipamentoDialog(activity));
        activity.setAlertaObtendoMaterial(obtendoMaterialDialog(activity));
        activity.setAlertaObtendoAssinatura(obtendoAssinaturaDialog(activity));
        activity.setAlertaMovimentacaoSAP(sapMovimentacaoDialog(activity));
    }

    /**
     * Interligacao gets the same ten dialogs under the same setter names as telefonia.
     */
    private static void configureInterligacao(FechSupInterligActivity activity){

        activity.setAlertaAnexarAssinatura(anexarAssinaturaDialog(activity));
        activity.setAlertaAnexarImagens(anexarImagemDialog(activity));
        activity.setAlertaPreviewFechamento(previewFechamentoDialog(activity));
        activity.setAlertaFechamento(previewFechamentoAltDialog(activity));
        activity.setAtualizandoAtendimento(atualizandoAtendimentoDialog(activity));
        activity.setAlertaEquipamentosCliente(equipamentoClienteDialog(activity));
        activity.setAlertaObtendoEquipamento(obtendoEquipamentoDialog(activity));
        activity.setAlertaObtendoMaterial(obtendoMaterialDialog(activity));
        activity.setAlertaObtendoAssinatura(obtendoAssinaturaDialog(activity));
        activity.setAlertaMovimentacaoSAP(sapMovimentacaoDialog(activity));
    }

    /**
     * Locacao gets the same ten dialogs under the same setter names as telefonia.
     */
    private static void configureLocacao(FechSupLocaActivity activity){

        activity.setAlertaAnexarAssinatura(anexarAssinaturaDialog(activity));
        activity.setAlertaAnexarImagens(anexarImagemDialog(activity));
        activity.setAlertaPreviewFechamento(previewFechamentoDialog(activity));
        activity.setAlertaFechamento(previewFechamentoAltDialog(activity));
        activity.setAtualizandoAtendimento(atualizandoAtendimentoDialog(activity));
        activity.setAlertaEquipamentosCliente(equipamentoClienteDialog(activity));
        activity.setAlertaObtendoEquipamento(obtendoEquipamentoDialog(activity));
        activity.setAlertaObtendoMaterial(obtendoMaterialDialog(activity));
        activity.setAlertaObtendoAssinatura(obtendoAssinaturaDialog(activity));
        activity.setAlertaMovimentacaoSAP(sapMovimentacaoDialog(activity));
    }

    /**
     * Ponto ultra gets the same ten dialogs under the same setter names as telefonia.
     */
    private static void configurePontoUltra(FechSupPontoUltraActivity activity){

        activity.setAlertaAnexarAssinatura(anexarAssinaturaDialog(activity));
        activity.setAlertaAnexarImagens(anexarImagemDialog(activity));
        activity.setAlertaPreviewFechamento(previewFechamentoDialog(activity));
        activity.setAlertaFechamento(previewFechamentoAltDialog(activity));
        activity.setAtualizandoAtendimento(atualizandoAtendimentoDialog(activity));
        activity.setAlertaEquipamentosCliente(equipamentoClienteDialog(activity));
        activity.setAlertaObtendoEquipamento(obtendoEquipamentoDialog(activity));
        activity.setAlertaObtendoMaterial(obtendoMaterialDialog(activity));
        activity.setAlertaObtendoAssinatura(obtendoAssinaturaDialog(activity));
        activity.setAlertaMovimentacaoSAP(sapMovimentacaoDialog(activity));
    }

    /**
     * Outros gets the same ten dialogs, but its setters differ from telefonia's. The updating
     * dialog goes to setAlertaAtualizando and the SAP dialog to setAlertaMovimentacaoSap.
     */
    private static void configureOutros(FechSupOutrosActivity activity){

        activity.setAlertaAnexarAssinatura(anexarAssinaturaDialog(activity));
        activity.setAlertaAnexarImagens(anexarImagemDialog(activity));
        activity.setAlertaPreviewFechamento(previewFechamentoDialog(activity));
        activity.setAlertaFechamento(previewFechamentoAltDialog(activity));
        activity.setAlertaAtualizando(atualizandoAtendimentoDialog(activity));
        activity.setAlertaEquipamentosCliente(equipamentoClienteDialog(activity));
        activity.setAlertaObtendoEquipamento(obtendoEquipamentoDialog(activity));
        activity.setAlertaObtendoMaterial(obtendoMaterialDialog(activity));
        activity.setAlertaObtendoAssinatura(obtendoAssinaturaDialog(activity));
        activity.setAlertaMovimentacaoSap(sapMovimentacaoDialog(activity));
    }

    /**
     * Every factory below repeats the same steps and differs only in the layout: bind a new Dialog
     * to the context, inflate one layout, turn off cancelling, and clear the window background.
     * Because setCancelable(false) is set, the back key and touches outside the dialog do not
     * dismiss it, so only code can close it.
     */
    private static Dialog sapMovimentacaoDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_movimentacao_sap);
        dialog.setCancelable(false);
        if(dialog.getWindow() != null) {
            // A transparent ColorDrawable replaces the default window background, so only the
            // inflated layout's own shapes and corners are drawn.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } else {
            // AssertionError is an Error, so catch (Exception) blocks do not stop it and it
            // propagates out of showDialogs. Setters already called for that activity keep the
            // dialogs they received before the failure.
            throw new AssertionError();
        }
        return dialog;
    }

    /**
     * Shared by all seven activities; outros receives it through setAlertaAtualizando.
     */
    private static Dialog atualizandoAtendimentoDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_atualizando_atendimento);
        dialog.setCancelable(false);
        if(dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } else {
            throw new AssertionError();
        }
        return dialog;
    }

    /**
     * Called only for fibra and radio; radio receives it through setAlertaConectado.
     */
    private static Dialog verificandoConexaoDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_verificando_conexao);
        dialog.setCancelable(false);
        if(dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } else {
            throw new AssertionError();
        }
        return dialog;
    }

    /**
     * Shared by all seven activities.
     */
    private static Dialog anexarImagemDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_anexar_imagem);
        dialog.setCancelable(false);
        if(dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } else {
            throw new AssertionError();
        }
        return dialog;
    }

    /**
     * Shared by all seven activities.
     */
    private static Dialog anexarAssinaturaDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_anexar_assinatura);
        dialog.setCancelable(false);
        if(dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } else {
            throw new AssertionError();
        }
        return dialog;
    }

    /**
     * Paired with previewFechamentoAltDialog, and every activity receives both.
     */
    private static Dialog previewFechamentoDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_preview_fechamento);
        dialog.setCancelable(false);
        if(dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } else {
            throw new AssertionError();
        }
        return dialog;
    }

    /**
     * Inflates the same layout as previewFechamentoDialog but as a separate Dialog. Each activity
     * therefore holds two independent view trees from one layout, and changes to one's views do
     * not reach the other.
     */
    private static Dialog previewFechamentoAltDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_preview_fechamento);
        dialog.setCancelable(false);
        if(dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } else {
            throw new AssertionError();
        }
        return dialog;
    }

    /**
     * Called only from configureFibra.
     */
    private static Dialog carregandoCaixaDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_carregando_caixa);
        dialog.setCancelable(false);
        if(dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } else {
            throw new AssertionError();
        }
        return dialog;
    }

    /**
     * Shared by all seven activities.
     */
    private static Dialog equipamentoClienteDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_equipamento_cliente);
        dialog.setCancelable(false);
        if(dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } else {
            throw new AssertionError();
        }
        return dialog;
    }

    /**
     * Shared by all seven activities.
     */
    private static Dialog obtendoMaterialDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_obtendo_material);
        dialog.setCancelable(false);
        if(dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } else {
            throw new AssertionError();
        }
        return dialog;
    }

    /**
     * Shared by all seven activities.
     */
    private static Dialog obtendoEquipamentoDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_obtendo_equipamento);
        dialog.setCancelable(false);
        if(dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } else {
            throw new AssertionError();
        }
        return dialog;
    }

    /**
     * Shared by all seven activities.
     */
    private static Dialog obtendoAssinaturaDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_obtendo_assinatura);
        dialog.setCancelable(false);
        if(dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } else {
            throw new AssertionError();
        }
        return dialog;
    }

    /**
     * Built only for fibra, and the last factory in this class.
     */
    private static Dialog trocaEquipamentoDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_troca_equipamento);
        dialog.setCancelable(false);
        if(dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } else {
            throw new AssertionError();
        }
        return dialog;
    }
}

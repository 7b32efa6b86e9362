/*
 * Builds a fixed set of dialogs for the four migration closing activities and passes each one to
 * the activity through its setters. showDialogs checks the runtime type of the given context,
 * casts it, and calls the configure method for that activity kind. Each configure method calls
 * private factories and feeds each result straight into a setter. Each factory creates a new
 * Dialog bound to the activity, inflates one layout, makes it non-cancelable with a transparent
 * window background, and returns it. The class keeps no state, so every call produces new dialog
 * objects.
 */
package br.net.rallazo.Activity.migracao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import br.net.rallazo.Activity.Fechamento.Migracao.Fibra.FechMigraFibraActivity;
import br.net.rallazo.Activity.Fechamento.Migracao.Outros.FechMigraOutrosActivity;
import br.net.rallazo.Activity.Fechamento.Migracao.Radio.FechMigraRadioActivity;
import br.net.rallazo.Activity.Fechamento.Migracao.Telefonia.FechMigraTelefoneActivity;
import br.net.rallazo.viareal.R;

/**
 * Has only static helpers and no fields, so it is never instantiated; each dialog it makes is
 * bound to the activity passed in as context.
 */
public class MigracaoDialogs {

    // Builds the closing-flow dialogs and hands them to the matching activity
    public static void showDialogs(Context context) {
        // The four checks are separate ifs, not an else-if chain, so each one is tested on its
        // own. A context that is none of these types falls through all four, gets no dialogs, and
        // raises no error.
        if (context instanceof FechMigraFibraActivity){
            // The cast follows the instanceof test on the same object, so it cannot throw
            // ClassCastException.
            configureFibra((FechMigraFibraActivity) context);
        }

        if (context instanceof FechMigraRadioActivity){
            configureRadio((FechMigraRadioActivity) context);
        }

        if (context instanceof FechMigraTelefoneActivity){
            configureTelefonia((FechMigraTelefoneActivity) context);
        }

        if (context instanceof FechMigraOutrosActivity){
            configureOutros((FechMigraOutrosActivity) context);
        }
    }

    /**
     * Fibra receives thirteen dialogs. These include carregandoCaixaDialog, which no other
     * configure method here uses, but not obtendoSinalDialog.
     */
    private static void configureFibra(FechMigraFibraActivity activity){

        // Each factory call builds a new Dialog, so every setter gets a distinct instance. Calling
        // showDialogs again hands over new objects instead of reusing the earlier ones.
        activity.setAtivarPlanoDialog(ativarPlanoDialog(activity));
        activity.setAnexarAssinaturaDialog(anexarAssinaturaDialog(activity));
        activity.setVerificandoConexaoDialog(verificandoConexaoDialog(activity));
        activity.setAnexarImagemDialog(anexarImagemDialog(activity));
        activity.setPreviewFechamentoDialog(previewFechamentoDialog(activity));
        activity.setPreviewFechamentoAltDialog(previewFechamentoAltDialog(activity));
        activity.setAtualizandoAtendimentoDialog(atualizandoAtendimentoDialog(activity));
        activity.setCarregandoCaixaDialog(carregandoCaixaDialog(activity));
        activity.setEquipamentoClienteDialog(equipamentoClienteDialog(activity));
        activity.setObtendoMaterialDialog(obtendoMaterialDialog(activity));
        activity.setObtendoAssinaturaDialog(obtendoAssinaturaDialog(activity));
        activity.setSapMovimentacaoDialog(sapMovimentacaoDialog(activity));
        activity.setObtendoEquipamentoDialog(obtendoEquipamentoDialog(activity));
    }

    /**
     * Radio's setters use their own names, so the same factory lands on different setters per
     * class. For example, ativarPlanoDialog goes to setAlerta here, to setAtivarPlanoDialog on
     * fibra and to setAlertaPrincipal on outros.
     */
    private static void configureRadio(FechMigraRadioActivity activity){

        activity.setAlerta(ativarPlanoDialog(activity));
        activity.setAlertaAnexarAssinatura(anexarAssinaturaDialog(activity));
        activity.setAlertaConectado(verificandoConexaoDialog(activity));
        activity.setAlertaAnexarImagens(anexarImagemDialog(activity));
        activity.setAlertaPreviewFechamento(previewFechamentoDialog(activity));
        activity.setAlertaFechamento(previewFechamentoAltDialog(activity));
        activity.setAtualizandoAtendimento(atualizandoAtendimentoDialog(activity));
        activity.setAlertaEquipamentosCliente(equipamentoClienteDialog(activity));
        activity.setAlertaObtendoMaterial(obtendoMaterialDialog(activity));
        // obtendoSinalDialog is wired only here, to the radio activity.
        activity.setAlertaObtendoSinal(obtendoSinalDialog(activity));
        activity.setAlertaObtendoAssinatura(obtendoAssinaturaDialog(activity));
        activity.setAlertaMovimentacaoSap(sapMovimentacaoDialog(activity));
        activity.setAlertaObtendoEquipamento(obtendoEquipamentoDialog(activity));
    }

    /**
     * Telefonia gets neither ativarPlanoDialog nor verificandoConexaoDialog. It receives only the
     * ten dialogs that all four activities share.
     */
    private static void configureTelefonia(FechMigraTelefoneActivity activity){

        activity.setAlertaAnexarAssinatura(anexarAssinaturaDialog(activity));
        activity.setAlertaAnexarImagens(anexarImagemDialog(activity));
        activity.setAlertaPreviewFechamento(previewFechamentoDialog(activity));
        activity.setAlertaFechamento(previewFechamentoAltDialog(activity));
        activity.setAtualizandoAtendimento(atualizandoAtendimentoDialog(activity));
        activity.setAlertaEquipamentosCliente(equipamentoClienteDialog(activity));
        activity.setAlertaObtendoMaterial(obtendoMaterialDialog(activity));
        activity.setAlertaObtendoAssinatura(obtendoAssinaturaDialog(activity));
        activity.setAlertaMovimentacaoSap(sapMovimentacaoDialog(activity));
        activity.setAlertaObtendoEquipamento(obtendoEquipamentoDialog(activity));
    }

    /**
     * Outros receives ativarPlanoDialog through setAlertaPrincipal but gets no connection-check
     * dialog. Its SAP setter is spelled setAlertaMovimentacaoSAP, unlike the Sap spelling on radio
     * and telefonia.
     */
    private static void configureOutros(FechMigraOutrosActivity activity){

        activity.setAlertaPrincipal(ativarPlanoDialog(activity));
        activity.setAlertaAnexarAssinatura(anexarAssinaturaDialog(activity));
        activity.setAlertaAnexarImagens(anexarImagemDialog(activity));
        activity.setAlertaPreviewFechamento(previewFechamentoDialog(activity));
        activity.setAlertaFechamento(previewFechamentoAltDialog(activity));
        activity.setAtualizandoAtendimento(atualizandoAtendimentoDialog(activity));
        activity.setAlertaEquipamentosCliente(equipamentoClienteDialog(activity));
        activity.setAlertaObtendoMaterial(obtendoMaterialDialog(activity));
        activity.setAlertaObtendoAssinatura(obtendoAssinaturaDialog(activity));
        activity.setAlertaMovimentacaoSAP(sapMovimentacaoDialog(activity));
        activity.setAlertaObtendoEquipamento(obtendoEquipamentoDialog(activity));
        activity.setAlertaObtendoEquipamento(obtendoEquipamentoDialog(activity));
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
     * Used by fibra, radio and outros, but not telefonia.
     */
    private static Dialog ativarPlanoDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_ativar_plano);
        dialog.setCancelable(false);
        if(dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } else {
            throw new AssertionError();
        }
        return dialog;
    }

    /**
     * Called only from configureRadio.
     */
    private static Dialog obtendoSinalDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_obtendo_sinal);
        dialog.setCancelable(false);
        if(dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } else {
            throw new AssertionError();
        }
        return dialog;
    }

    /**
     * Shared by all four activities, under setter names that vary per class.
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
     * Called only for fibra and radio.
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
     * Shared by all four activities.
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
     * Shared by all four activities.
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
     * Paired with previewFechamentoAltDialog, and each activity receives both.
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
     * Shared by all four activities.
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
     * Shared by all four activities.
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
     * Shared by all four activities.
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
     * Shared by all four activities, and the last factory in this class.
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

}

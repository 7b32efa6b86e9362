/*
 * Builds the non-cancelable Dialog objects used by the installation-closing activities and hands
 * them to each activity through its setters. setupDialogs checks the runtime type of the given
 * Context and sends it to one per-activity routine. That routine calls a fixed set of factory
 * methods. Each factory makes a new Dialog bound to that activity, inflates one layout, blocks
 * user cancellation and clears the window background. The class keeps no state, so each call to
 * setupDialogs makes new Dialog instances, and a second call replaces whatever the activity held
 * before.
 */
package br.net.rallazo.Activity.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import br.net.rallazo.Activity.Fechamento.Instalacao.Fibra.FechInstFibraActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Interligacao.FechInstInterligActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Locacao.FechInstLocaActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Outros.FechInstOutrosActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.PontoUltra.FechInstPontoUltraActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Radio.FechInstRadioActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Telefone.FechInstTelefoneActivity;
import br.net.rallazo.viareal.R;

/**
 * Holds only static methods and no fields. Every Dialog it makes belongs to the activity it was
 * given and is never stored here.
 */
public class InstalacaoDialogs {

    /**
     * Only the first matching instanceof branch runs. If one of these activity classes ever
     * extended another, the order of the checks would decide which setup applies. A null Context,
     * or any Context that is none of the seven activities (for example an application context),
     * matches no branch, so the method returns without creating any dialog and without throwing.
     */
    public static void setupDialogs(Context context)
    {
        // The cast in each branch cannot fail, because it is guarded by the instanceof check just
        // before it.
        if (context instanceof FechInstFibraActivity) {
            setupFibra((FechInstFibraActivity) context);
        } else if (context instanceof FechInstRadioActivity) {
            setupRadio((FechInstRadioActivity) context);
        } else if (context instanceof FechInstTelefoneActivity) {
            setupTelefone((FechInstTelefoneActivity) context);
        } else if (context instanceof FechInstInterligActivity) {
            setupInterligacao((FechInstInterligActivity) context);
        } else if (context instanceof FechInstLocaActivity) {
            setupLocacao((FechInstLocaActivity) context);
        } else if (context instanceof FechInstPontoUltraActivity) {
            setupPontoUltra((FechInstPontoUltraActivity) context);
        } else if (context instanceof FechInstOutrosActivity) {
            setupOutros((FechInstOutrosActivity) context);
        }
    }

    /**
     * Fibra gets twelve dialogs, the largest set together with Radio. It is the only activity
     * given the carregando caixa dialog, and one of two given the connection check.
     */
    private static void setupFibra(FechInstFibraActivity activity)
    {
        activity.setAlertaAnexarAssinatura(createAnexarAssinaturaDialog(activity));
        activity.setAlertaConectado(createVerificandoConexaoDialog(activity));
        activity.setAlertaAnexarImagens(createAnexarImagemDialog(activity));
        // Both preview dialogs come from the same layout but are separate Dialog instances. Each
        // has its own view tree and can be shown, filled and dismissed independently of the other.
        activity.setAlertaPreviewFechamento(createPreviewFechamentoDialog(activity));
        activity.setAlertaFechamento(createPreviewFechamentoSecondaryDialog(activity));
        // The ativar plano dialog goes to a setter whose name differs in each activity (Principal
        // here, Dados, Inicial, Alerta or plain Alerta elsewhere). Changing that layout therefore
        // affects all seven activities at once.
        activity.setAlertaPrincipal(createAtivarPlanoDialog(activity));
        activity.setAlertaAtualizandoAtendimento(createAtualizandoAtendimentoDialog(activity));
        activity.setAlertaObtendoCaixa(createCarregandoCaixaDialog(activity));
        activity.setAlertaAtualizandoMaterial(createObtendoMaterialDialog(activity));
        activity.setAlertaObtendoAssinatura(createObtendoAssinaturaDialog(activity));
        activity.setAlertaMovimentacaoSAP(createMovimentacaoSapDialog(activity));
        activity.setAlertaObtendoEquipamento(createObtendoEquipamentoDialog(activity));
    }

    /**
     * Radio gets the same twelve-dialog set as Fibra, except that the obtendo sinal dialog takes
     * the place of carregando caixa. Its setters use the Dialog prefix instead of Alerta.
     */
    private static void setupRadio(FechInstRadioActivity activity)
    {
        activity.setDialogAnexarAssinatura(createAnexarAssinaturaDialog(activity));
        activity.setDialogConectado(createVerificandoConexaoDialog(activity));
        activity.setDialogAnexarImagens(createAnexarImagemDialog(activity));
        activity.setDialogPreviewFechamento(createPreviewFechamentoDialog(activity));
        activity.setDialogFechamento(createPreviewFechamentoSecondaryDialog(activity));
        activity.setDialogDados(createAtivarPlanoDialog(activity));
        activity.setDialogAtualizandoAtendimento(createAtualizandoAtendimentoDialog(activity));
        // Radio is the only caller of createObtendoSinalDialog.
        activity.setDialogObtendoSinal(createObtendoSinalDialog(activity));
        activity.setDialogAtualizandoMaterial(createObtendoMaterialDialog(activity));
        activity.setDialogObtendoAssinatura(createObtendoAssinaturaDialog(activity));
        activity.setDialogMovimentacaoSAP(createMovimentacaoSapDialog(activity));
        activity.setDialogObtendoEquipamento(createObtendoEquipamentoDialog(activity));
    }

    /**
     * Telefone gets ten dialogs and, unlike Fibra and Radio, no connection-check dialog. Its SAP
     * setter is spelled setAlertaMovimentacaoSap, not SAP.
     */
    private static void setupTelefone(FechInstTelefoneActivity activity)
    {
        activity.setAlertaAnexarAssinatura(createAnexarAssinaturaDialog(activity));
        activity.setAlertaAnexarImagens(createAnexarImagemDialog(activity));
        activity.setAlertaPreviewFechamento(createPreviewFechamentoDialog(activity));
        activity.setAlertaFechamento(createPreviewFechamentoSecondaryDialog(activity));
        activity.setAlertaInicial(createAtivarPlanoDialog(activity));
        activity.setAlertaAtualizandoAtendimento(createAtualizandoAtendimentoDialog(activity));
        activity.setAlertaAtualizandoMaterial(createObtendoMaterialDialog(activity));
        activity.setAlertaObtendoAssinatura(createObtendoAssinaturaDialog(activity));
        activity.setAlertaMovimentacaoSap(createMovimentacaoSapDialog(activity));
        activity.setAlertaObtendoEquipamento(createObtendoEquipamentoDialog(activity));
    }

    /**
     * Interligacao gets the same ten factories as Telefone. Its signature setter is
     * setAlertaAssinatura, and its atendimento setter has no Alerta prefix.
     */
    private static void setupInterligacao(FechInstInterligActivity activity)
    {
        activity.setAlertaAssinatura(createAnexarAssinaturaDialog(activity));
        activity.setAlertaAnexarImagens(createAnexarImagemDialog(activity));
        activity.setAlertaPreviewFechamento(createPreviewFechamentoDialog(activity));
        activity.setAlertaFechamento(createPreviewFechamentoSecondaryDialog(activity));
        activity.setAlertaInicial(createAtivarPlanoDialog(activity));
        activity.setAtualizandoAtendimento(createAtualizandoAtendimentoDialog(activity));
        activity.setAlertaAtualizandoMaterial(createObtendoMaterialDialog(activity));
        activity.setAlertaObtendoAssinatura(createObtendoAssinaturaDialog(activity));
        activity.setAlertaMovimentacaoSap(createMovimentacaoSapDialog(activity));
        activity.setAlertaObtendoEquipamento(createObtendoEquipamentoDialog(activity));
    }

    /**
     * Locacao gets the same ten factories, delivered through Dialog-prefixed setters. The ativar
     * plano dialog goes to setDialogAlerta.
     */
    private static void setupLocacao(FechInstLocaActivity activity)
    {
        activity.setDialogAnexarAssinatura(createAnexarAssinaturaDialog(activity));
        activity.setDialogAnexarImagens(createAnexarImagemDialog(activity));
        activity.setDialogPreviewFechamento(createPreviewFechamentoDialog(activity));
        activity.setDialogFechamento(createPreviewFechamentoSecondaryDialog(activity));
        activity.setDialogAlerta(createAtivarPlanoDialog(activity));
        activity.setDialogAtualizandoAtendimento(createAtualizandoAtendimentoDialog(activity));
        activity.setDialogAtualizandoMaterial(createObtendoMaterialDialog(activity));
        activity.setDialogObtendoAssinatura(createObtendoAssinaturaDialog(activity));
        activity.setDialogMovimentacaoSap(createMovimentacaoSapDialog(activity));
        activity.setDialogObtendoEquipamento(createObtendoEquipamentoDialog(activity));
    }

    /**
     * PontoUltra gets the same ten factories. The ativar plano dialog goes to setAlerta, and the
     * atendimento dialog to setAtualizandoAtendimento without the Alerta prefix.
     */
    private static void setupPontoUltra(FechInstPontoUltraActivity activity)
    {
        activity.setAlertaAnexarAssinatura(createAnexarAssinaturaDialog(activity));
        activity.setAlertaAnexarImagens(createAnexarImagemDialog(activity));
        activity.setAlertaPreviewFechamento(createPreviewFechamentoDialog(activity));
        activity.setAlertaFechamento(createPreviewFechamentoSecondaryDialog(activity));
        activity.setAlerta(createAtivarPlanoDialog(activity));
        activity.setAtualizandoAtendimento(createAtualizandoAtendimentoDialog(activity));
        activity.setAlertaAtualizandoMaterial(createObtendoMaterialDialog(activity));
        activity.setAlertaObtendoAssinatura(createObtendoAssinaturaDialog(activity));
        activity.setAlertaMovimentacaoSap(createMovimentacaoSapDialog(activity));
        activity.setAlertaObtendoEquipamento(createObtendoEquipamentoDialog(activity));
    }

    /**
     * Outros gets the same ten factories. Here the atendimento setter keeps the Alerta prefix,
     * while ativar plano goes to setAlerta.
     */
    private static void setupOutros(FechInstOutrosActivity activity)
    {
        activity.setAlertaAnexarAssinatura(createAnexarAssinaturaDialog(activity));
        activity.setAlertaAnexarImagens(createAnexarImagemDialog(activity));
        activity.setAlertaPreviewFechamento(createPreviewFechamentoDialog(activity));
        activity.setAlertaFechamento(createPreviewFechamentoSecondaryDialog(activity));
        activity.setAlerta(createAtivarPlanoDialog(activity));
        activity.setAlertaAtualizandoAtendimento(createAtualizandoAtendimentoDialog(activity));
        activity.setAlertaAtualizandoMaterial(createObtendoMaterialDialog(activity));
        activity.setAlertaObtendoAssinatura(createObtendoAssinaturaDialog(activity));
        activity.setAlertaMovimentacaoSap(createMovimentacaoSapDialog(activity));
        activity.setAlertaObtendoEquipamento(createObtendoEquipamentoDialog(activity));
    }

    /**
     * Every factory below follows the same five steps: create, inflate, make non-cancelable, check
     * the window, clear the background. A change to that pattern must be repeated in each one to
     * keep the dialogs alike.
     */
    private static Dialog createAtivarPlanoDialog(Context context)
    {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_ativar_plano);
        // With cancelable off, neither the back key nor a touch outside closes the dialog. The
        // owning activity must call dismiss itself, or the dialog stays on screen.
        dialog.setCancelable(false);
        // A null window would make the next line fail with a NullPointerException. This check
        // turns that case into an AssertionError instead.
        if (dialog.getWindow() == null) throw new AssertionError();
        // The transparent background removes the default dialog frame color, so only the inflated
        // layout's own drawing shows around its content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    /**
     * Called by all seven setup routines, each passing it to its SAP movement setter.
     */
    private static Dialog createMovimentacaoSapDialog(Context context)
    {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_movimentacao_sap);
        dialog.setCancelable(false);
        if (dialog.getWindow() == null) throw new AssertionError();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    /**
     * Only setupRadio calls this factory.
     */
    private static Dialog createObtendoSinalDialog(Context context)
    {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_obtendo_sinal);
        dialog.setCancelable(false);
        if (dialog.getWindow() == null) throw new AssertionError();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    /**
     * Every setup routine uses this atendimento dialog, though the setter name varies (with or
     * without the Alerta prefix).
     */
    private static Dialog createAtualizandoAtendimentoDialog(Context context)
    {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_atualizando_atendimento);
        dialog.setCancelable(false);
        if (dialog.getWindow() == null) throw new AssertionError();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    /**
     * Only setupFibra and setupRadio call this factory. The other five activities receive no
     * connection-check dialog.
     */
    private static Dialog createVerificandoConexaoDialog(Context context)
    {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_verificando_conexao);
        dialog.setCancelable(false);
        if (dialog.getWindow() == null) throw new AssertionError();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    /**
     * All seven setup routines use this image-attachment dialog.
     */
    private static Dialog createAnexarImagemDialog(Context context)
    {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_anexar_imagem);
        dialog.setCancelable(false);
        if (dialog.getWindow() == null) throw new AssertionError();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    /**
     * All seven setup routines use this signature-attachment dialog. Interligacao receives it
     * through setAlertaAssinatura.
     */
    private static Dialog createAnexarAssinaturaDialog(Context context)
    {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_anexar_assinatura);
        dialog.setCancelable(false);
        if (dialog.getWindow() == null) throw new AssertionError();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    /**
     * This dialog goes to the preview setter of each activity. It shares its layout with the
     * secondary factory below.
     */
    private static Dialog createPreviewFechamentoDialog(Context context)
    {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_preview_fechamento);
        dialog.setCancelable(false);
        if (dialog.getWindow() == null) throw new AssertionError();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    /**
     * Inflates the same preview layout as createPreviewFechamentoDialog but returns a distinct
     * Dialog. Each setup routine passes it to its Fechamento setter, so the two can be on screen
     * or dismissed separately.
     */
    private static Dialog createPreviewFechamentoSecondaryDialog(Context context)
    {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_preview_fechamento);
        dialog.setCancelable(false);
        if (dialog.getWindow() == null) throw new AssertionError();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }
    /**
     * Only setupFibra calls this factory.
     */
    private static Dialog createCarregandoCaixaDialog(Context context)
    {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_carregando_caixa);
        dialog.setCancelable(false);
        if (dialog.getWindow() == null) throw new AssertionError();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    /**
     * All seven setup routines pass this dialog to their material setter.
     */
    private static Dialog createObtendoMaterialDialog(Context context)
    {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_obtendo_material);
        dialog.setCancelable(false);
        if (dialog.getWindow() == null) throw new AssertionError();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    /**
     * All seven setup routines pass this dialog to their ObtendoAssinatura setter. It is a
     * different instance and layout from the anexar assinatura dialog.
     */
    private static Dialog createObtendoAssinaturaDialog(Context context)
    {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_obtendo_assinatura);
        dialog.setCancelable(false);
        if (dialog.getWindow() == null) throw new AssertionError();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    /**
     * All seven setup routines pass this dialog to their ObtendoEquipamento setter. Like the
     * others, it must be dismissed by the activity, since it cannot be cancelled by the user.
     */
    private static Dialog createObtendoEquipamentoDialog(Context context)
    {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_obtendo_equipamento);
        dialog.setCancelable(false);
        if (dialog.getWindow() == null) throw new AssertionError();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

}

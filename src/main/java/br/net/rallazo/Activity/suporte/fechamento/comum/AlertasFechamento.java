/*
 * Builds, for each closing screen, the blocking dialogs it shows during its slow steps, and hands
 * each one to the screen through a setter. Each of the five public inicializar overloads takes one
 * screen type, calls the private factories it needs and passes each result to that screen's
 * setter. The factories share one construction pattern and differ only in the layout they inflate.
 * Which factories an overload calls decides which waiting steps that screen can show. Every call
 * builds new Dialog instances bound to the given activity, so calling again hands the setters new
 * dialogs instead of reusing earlier ones.
 */
package br.net.rallazo.Activity.suporte.fechamento.comum;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import br.net.rallazo.Activity.Fechamento.Retirada.FechRetiradaActivity;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Fibra.FechTransfEndFibraActivity;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Outros.FechTransfEndOutrosActivity;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Radio.FechTransfEndRadioActivity;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Telefone.FechTransfEndTelefoneActivity;
import br.net.rallazo.viareal.R;

/**
 * Builds the non-cancelable progress dialogs of the address transfer and removal closing screens
 * and hands them to each screen through its setters, as InstalacaoDialogs does for the
 * installation screens. Each screen has its own inicializar and gets fresh Dialog instances on
 * every call; none are shared or cached here.
 */
public class AlertasFechamento {

    /**
     * The removal screen: signature, images, building and sending the closing, updating the
     * order, the customer's equipment, the signature lookup and the SAP movement.
     */
    public static void inicializar(FechRetiradaActivity activity)
    {
        // Each dialog is built with the activity as its Context, so it belongs to this screen's
        // window. The removal screen gets no connection-check, box-search, swap, material-lookup
        // or equipment-lookup dialog. A new waiting step here needs its factory call plus a
        // matching setter on the screen.
        activity.setDialogAssinatura(createAnexarAssinaturaDialog(activity));
        activity.setDialogAnexarImagens(createAnexarImagemDialog(activity));
        activity.setDialogPreview(createPreviewFechamentoDialog(activity));
        // setDialogFechamento receives the secondary preview instance, not a dialog with a layout
        // of its own.
        activity.setDialogFechamento(createPreviewFechamentoSecondaryDialog(activity));
        activity.setDialogAtualizando(createAtualizandoAtendimentoDialog(activity));
        activity.setDialogEquipamentosCliente(createEquipamentoClienteDialog(activity));
        activity.setDialogObtendoAssinatura(createObtendoAssinaturaDialog(activity));
        // The SAP setter is spelled differently per screen: setDialogMovimentacaoSAP here and on
        // telephone, setDialogMovimentacaoSap on fibre, and setAlertaMovimentacaoSAP on radio and
        // others. A search by one spelling misses the rest.
        activity.setDialogMovimentacaoSAP(createMovimentacaoSapDialog(activity));
    }

    /**
     * Every factory below follows the same steps: it inflates one layout, blocks dismissal by back
     * press or outside touch (the screen or the service dismisses it), and clears the window
     * background so only the layout's own shape shows.
     */
    private static Dialog createAnexarAssinaturaDialog(Context context)
    {
        // The Context must be an activity. A Dialog built on a non-activity context can be
        // constructed but fails when shown, because it has no window token. Every overload passes
        // the screen itself.
        Dialog dialog = new Dialog(context);
        // setContentView inflates the layout at once, so the views inside can be looked up on the
        // dialog before it is ever shown.
        dialog.setContentView(R.layout.alert_dialog_anexar_assinatura);
        dialog.setCancelable(false);
        // getWindow returns null only for a dialog without a window; the check stops construction
        // with an AssertionError before the next line uses the window.
        if (dialog.getWindow() == null) throw new AssertionError();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    /**
     * All five overloads use this factory, as they do the signature, both preview, update,
     * customer-equipment, signature-lookup and SAP factories. A change to this layout therefore
     * shows on every transfer and removal screen.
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
     * The primary (building the closing) and secondary (sending it) preview dialogs inflate the
     * same layout as separate instances, shown and dismissed independently.
     */
    private static Dialog createPreviewFechamentoDialog(Context context)
    {
        // Both preview factories inflate alert_dialog_preview_fechamento, so a change to that
        // layout alters the building step and the sending step alike.
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_preview_fechamento);
        dialog.setCancelable(false);
        if (dialog.getWindow() == null) throw new AssertionError();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    private static Dialog createPreviewFechamentoSecondaryDialog(Context context)
    {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_preview_fechamento);
        dialog.setCancelable(false);
        if (dialog.getWindow() == null) throw new AssertionError();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    private static Dialog createAtualizandoAtendimentoDialog(Context context)
    {
        // Every overload wires this dialog, under setDialogAtualizando, setAtualizandoAtendimento
        // or setDialogAtualizandoAtendimento depending on the screen.
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_atualizando_atendimento);
        dialog.setCancelable(false);
        if (dialog.getWindow() == null) throw new AssertionError();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    /**
     * All five screens take this dialog, each under its own setter name:
     * setDialogEquipamentosCliente on removal and fibre, and setAlertaEquipamentosCliente on
     * radio, others and telephone.
     */
    private static Dialog createEquipamentoClienteDialog(Context context)
    {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_equipamento_cliente);
        dialog.setCancelable(false);
        if (dialog.getWindow() == null) throw new AssertionError();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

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
     * Like every dialog here it starts hidden, since a Dialog appears only after show; the screen
     * decides when its SAP step shows it.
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
     * Radio transfer: the connection check and the customer's equipment besides the common ones.
     */
    public static void inicializar(FechTransfEndRadioActivity activity)
    {
        // The radio screen takes its dialogs through setAlerta setters, except
        // setAtualizandoAtendimento, which has neither prefix.
        activity.setAlertaAnexarAssinatura(createAnexarAssinaturaDialog(activity));
        // Only the radio and fibre overloads call createVerificandoConexaoDialog.
        activity.setAlertaConectado(createVerificandoConexaoDialog(activity));
        activity.setAlertaAnexarImagens(createAnexarImagemDialog(activity));
        activity.setAlertaPreviewFechamento(createPreviewFechamentoDialog(activity));
        activity.setAlertaFechamento(createPreviewFechamentoSecondaryDialog(activity));
        activity.setAtualizandoAtendimento(createAtualizandoAtendimentoDialog(activity));
        activity.setAlertaEquipamentosCliente(createEquipamentoClienteDialog(activity));
        // The material and equipment lookup dialogs go to the four transfer screens but not to the
        // removal screen.
        activity.setAlertaObtendoMaterial(createObtendoMaterialDialog(activity));
        activity.setAlertaObtendoAssinatura(createObtendoAssinaturaDialog(activity));
        activity.setAlertaMovimentacaoSAP(createMovimentacaoSapDialog(activity));
        activity.setAlertaObtendoEquipamento(createObtendoEquipamentoDialog(activity));
    }

    /**
     * Other technologies' transfer (and UPGRADE/DOWNGRADE): no connection check.
     */
    public static void inicializar(FechTransfEndOutrosActivity activity)
    {
        // Here the signature setter is setAssinaturaAlertaAnexarAssinatura, unlike every other
        // screen's; the rest of the list matches the radio list without the connection check.
        activity.setAssinaturaAlertaAnexarAssinatura(createAnexarAssinaturaDialog(activity));
        activity.setAlertaAnexarImagens(createAnexarImagemDialog(activity));
        activity.setAlertaPreviewFechamento(createPreviewFechamentoDialog(activity));
        activity.setAlertaFechamento(createPreviewFechamentoSecondaryDialog(activity));
        activity.setAtualizandoAtendimento(createAtualizandoAtendimentoDialog(activity));
        activity.setAlertaEquipamentosCliente(createEquipamentoClienteDialog(activity));
        activity.setAlertaObtendoMaterial(createObtendoMaterialDialog(activity));
        activity.setAlertaObtendoAssinatura(createObtendoAssinaturaDialog(activity));
        activity.setAlertaMovimentacaoSAP(createMovimentacaoSapDialog(activity));
        activity.setAlertaObtendoEquipamento(createObtendoEquipamentoDialog(activity));
    }

    /**
     * The fibre transfer screen: besides the common dialogs, the connection check, the box search,
     * the equipment-swap authorisation, the material and equipment lookups.
     */
    public static void inicializar(FechTransfEndFibraActivity activity)
    {
        activity.setDialogAnexarAssinatura(createAnexarAssinaturaDialog(activity));
        activity.setDialogConectado(createVerificandoConexaoDialog(activity));
        activity.setDialogAnexarImagens(createAnexarImagemDialog(activity));
        activity.setDialogPreviewFechamento(createPreviewFechamentoDialog(activity));
        activity.setDialogFechamento(createPreviewFechamentoSecondaryDialog(activity));
        activity.setDialogAtualizandoAtendimento(createAtualizandoAtendimentoDialog(activity));
        // The box-search and equipment-swap factories have no caller in this class other than the
        // fibre overload.
        activity.setDialogObtendoCaixa(createCarregandoCaixaDialog(activity));
        activity.setDialogTrocouEquipamento(createTrocaEquipamentoDialog(activity));
        activity.setDialogEquipamentosCliente(createEquipamentoClienteDialog(activity));
        activity.setDialogObtendoMaterial(createObtendoMaterialDialog(activity));
        activity.setDialogObtendoAssinatura(createObtendoAssinaturaDialog(activity));
        activity.setDialogMovimentacaoSap(createMovimentacaoSapDialog(activity));
        activity.setDialogObtendoEquipamento(createObtendoEquipamentoDialog(activity));
    }

    /**
     * The telephone transfer screen: the common dialogs, the customer's equipment, the material
     * and equipment lookups; no connection check and no box.
     */
    public static void inicializar(FechTransfEndTelefoneActivity activity)
    {
        activity.setDialogAnexarAssinatura(createAnexarAssinaturaDialog(activity));
        activity.setDialogAnexarImagens(createAnexarImagemDialog(activity));
        activity.setDialogPreviewFechamento(createPreviewFechamentoDialog(activity));
        activity.setDialogFechamento(createPreviewFechamentoSecondaryDialog(activity));
        activity.setDialogAtualizandoAtendimento(createAtualizandoAtendimentoDialog(activity));
        // The telephone screen mixes prefixes: customer equipment arrives through
        // setAlertaEquipamentosCliente, the rest through setDialog setters.
        activity.setAlertaEquipamentosCliente(createEquipamentoClienteDialog(activity));
        activity.setDialogObtendoMaterial(createObtendoMaterialDialog(activity));
        activity.setDialogObtendoAssinatura(createObtendoAssinaturaDialog(activity));
        activity.setDialogMovimentacaoSAP(createMovimentacaoSapDialog(activity));
        activity.setDialogObtendoEquipamento(createObtendoEquipamentoDialog(activity));
    }

    /**
     * The radio and fibre screens hold this connection-check dialog under different setters,
     * setAlertaConectado and setDialogConectado.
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
     * Shared by the four transfer overloads; the removal overload never calls it.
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
     * Has the same four callers as the material lookup. A screen that uses both gets two separate
     * Dialog instances with different layouts.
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

    /**
     * Fibre only: this dialog covers the box search on FechTransfEndFibraActivity.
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
     * Fibre only as well. The equipment-swap authorisation gets the same non-cancelable setup as
     * the progress dialogs.
     */
    private static Dialog createTrocaEquipamentoDialog(Context context)
    {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_troca_equipamento);
        dialog.setCancelable(false);
        if (dialog.getWindow() == null) throw new AssertionError();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }
}

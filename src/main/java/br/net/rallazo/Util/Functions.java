package br.net.rallazo.Util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;

import java.util.Arrays;
import java.util.List;

import br.net.rallazo.Class.Atendimento.Atendimento;
import br.net.rallazo.Class.Atendimento.Fechamento;
import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;
import br.net.rallazo.Class.Tecnico.Login;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;

/**
 * What every closing screen uses: its messages, the standard photo types, when the charge card
 * shows, whether an equipment may be moved, and leaving the screen once the order is closed.
 */
public final class Functions {
    /** The photo types offered in the image dialog; a closing type's required types are among them. */
    private static final List<String> TIPOS_IMAGENS_PADROES = Arrays.asList(
            "FACHADA", "CAIXA", "EQUIPAMENTO", "INSTALACAO", "DOCUMENTO", "PADRAO");

    private Functions() {
    }

    /** A short message at the foot of the screen, over the given view. */
    public static void alertInfor(View view, String mensagem) {
        Snackbar.make(view, mensagem, Snackbar.LENGTH_LONG).show();
    }

    /** A message the technician must acknowledge with the one button. */
    public static void DialogPers(Context context, String mensagem, String botao) {
        DialogPers(context, mensagem, botao, null);
    }

    public static void DialogPers(Context context, String mensagem, String botao, DialogInterface.OnClickListener aoConfirmar) {
        new AlertDialog.Builder(context)
                .setMessage(mensagem)
                .setCancelable(false)
                .setPositiveButton(botao, aoConfirmar)
                .show();
    }

    /**
     * Ends the closing screen once the order is closed: the order is saved as it stands and the
     * screen returns to the order list, which reads the orders again.
     */
    public static void atualizaAtendimentos(Activity activity, Atendimento atendimento, Login login) {
        AtendimentoRepository.salvar(atendimento);
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    public static List<String> getTiposImagensPadroes() {
        return TIPOS_IMAGENS_PADROES;
    }

    /** The charge card shows when the closing type charges the visit and the order has services to charge. */
    public static boolean hasExibeCobranca(Fechamento fechamento, Atendimento atendimento) {
        return fechamento != null && fechamento.getGeraCobrancaVisita()
                && atendimento.getServicos() != null && !atendimento.getServicos().isEmpty();
    }

    public static boolean isConectadoWifi(Context context) {
        ConnectivityManager conexoes = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo rede = conexoes.getActiveNetworkInfo();
        return rede != null && rede.isConnected() && rede.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Whether the equipment may join the ones already moved: never the same item twice, and no
     * second item of the same kind unless the order's rule allows several. The kind is the SAP
     * catalogue item for SAP technicians, the product otherwise.
     */
    public static boolean validaMovimentacaoEquipamento(Equipamento equipamento, List<Equipamento> movidos,
                                                        boolean permiteVariasMovMesmoTipoEquip, Boolean integraSap) {
        for (Equipamento movido : movidos) {
            if (movido.getCodProduto().equals(equipamento.getCodProduto())) {
                return false;
            }
            Long tipo = Boolean.TRUE.equals(integraSap) ? equipamento.getIdItemCatalogo() : equipamento.getIdProduto();
            Long tipoMovido = Boolean.TRUE.equals(integraSap) ? movido.getIdItemCatalogo() : movido.getIdProduto();
            if (!permiteVariasMovMesmoTipoEquip && tipo != null && tipo.equals(tipoMovido)) {
                return false;
            }
        }
        return true;
    }
}

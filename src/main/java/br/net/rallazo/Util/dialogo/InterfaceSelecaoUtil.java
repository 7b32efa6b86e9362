package br.net.rallazo.Util.dialogo;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import br.net.rallazo.Activity.Fechamento.Migracao.Radio.FechMigraRadioActivity;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Radio.FechTransfEndRadioActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Radio.FechInstRadioActivity;
import br.net.rallazo.Class.Fechamento.mapeamento.interfaces.InterfaceItem;
import br.net.rallazo.Util.dialogs.Escolha;
import br.net.rallazo.viareal.R;
import br.net.rallazo.Activity.Fechamento.Suporte.Radio.FechSupRadioActivity;

/** The radio screens' choice of the chosen gateway's interface; the screen keeps the one chosen. */
public final class InterfaceSelecaoUtil {
    private InterfaceSelecaoUtil() {
    }

    public static AlertDialog abrirSelecao(Context context, List<InterfaceItem> interfaces, Escolha<InterfaceItem> aoEscolher) {
        String[] descricoes = new String[interfaces.size()];
        for (int i = 0; i < descricoes.length; i++) {
            descricoes[i] = interfaces.get(i).toString();
        }
        return new AlertDialog.Builder(context)
                .setTitle(R.string.selecione_interface)
                .setItems(descricoes, (dialog, posicao) -> aoEscolher.escolhido(interfaces.get(posicao)))
                .setNegativeButton(R.string.cancelar, null)
                .show();
    }

    // FechMigraRadioActivity
    public static AlertDialog abrirSelecao(FechMigraRadioActivity tela) {
        return abrirSelecao(tela, tela.getGatewaySelecionado().getInterfaces(), interfaceItem -> {
            tela.setInterfaceSelecionada(interfaceItem);
            tela.atualizarInterfacePreview();
            tela.getAvancarDadosMapeamento().setEnabled(true);
        });
    }

    // FechSupRadioActivity: the interface chosen goes to the order and lets the mapping step advance
    public static void abrirSelecao(FechSupRadioActivity tela) {
        abrirSelecao(tela, tela.getGatewaySelecionado().getInterfaces(), interfaceItem -> {
            tela.setInterfaceSelecionada(interfaceItem);
            tela.atualizaInterfacePreview();
            tela.getAvancarDadosMapeamento().setEnabled(true);
        });
    }

    // FechTransfEndRadioActivity: the interface chosen goes to the order and lets the mapping step advance
    public static void abrirSelecao(FechTransfEndRadioActivity tela) {
        abrirSelecao(tela, tela.getGatewaySelecionado().getInterfaces(), interfaceItem -> {
            tela.setDialogoImagemSelecionada(interfaceItem);
            tela.atualizarInterfacePreview();
            tela.getAvancarDadosMapeamento().setEnabled(true);
        });
    }

    // FechInstRadioActivity
    public static void abrirSelecao(FechInstRadioActivity tela) {
        abrirSelecao(tela, tela.getGatewaySelecionado().getInterfaces(), interfaceItem -> {
            tela.setInterfaceSelecionada(interfaceItem);
            tela.sincronizarInterface();
        });
    }
}

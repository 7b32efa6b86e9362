package br.net.rallazo.Util.dialogo;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import br.net.rallazo.Activity.Fechamento.Instalacao.Radio.FechInstRadioActivity;
import br.net.rallazo.Activity.Fechamento.Migracao.Radio.FechMigraRadioActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Radio.FechSupRadioActivity;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Radio.FechTransfEndRadioActivity;
import br.net.rallazo.Class.Fechamento.mapeamento.interfaces.InterfaceItem;
import br.net.rallazo.Util.dialogs.Escolha;
import br.net.rallazo.viareal.R;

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
        return abrirSelecaoMapeamento(tela, tela.getGatewaySelecionado().getInterfaces(), tela::setInterfaceSelecionada,
                tela::atualizarInterfacePreview, tela::getAvancarDadosMapeamento);
    }

    // FechSupRadioActivity: the interface chosen goes to the order and lets the mapping step advance
    public static void abrirSelecao(FechSupRadioActivity tela) {
        abrirSelecaoMapeamento(tela, tela.getGatewaySelecionado().getInterfaces(), tela::setInterfaceSelecionada,
                tela::atualizaInterfacePreview, tela::getAvancarDadosMapeamento);
    }

    // FechTransfEndRadioActivity: the interface chosen goes to the order and lets the mapping step advance
    public static void abrirSelecao(FechTransfEndRadioActivity tela) {
        abrirSelecaoMapeamento(tela, tela.getGatewaySelecionado().getInterfaces(), tela::setInterfaceSelecionada,
                tela::atualizarInterfacePreview, tela::getAvancarDadosMapeamento);
    }

    // FechInstRadioActivity
    public static void abrirSelecao(FechInstRadioActivity tela) {
        abrirSelecao(tela, tela.getGatewaySelecionado().getInterfaces(), interfaceItem -> {
            tela.setInterfaceSelecionada(interfaceItem);
            tela.sincronizarInterface();
        });
    }

    /**
     * How the other radio screens take the interface chosen: the screen keeps it, brings its
     * preview up to date and lets the mapping step advance.
     */
    private static AlertDialog abrirSelecaoMapeamento(Context tela, List<InterfaceItem> interfaces,
                                                      Consumer<InterfaceItem> guardar, Runnable atualizarPreview,
                                                      Supplier<View> avancarDadosMapeamento) {
        return abrirSelecao(tela, interfaces, interfaceItem -> {
            guardar.accept(interfaceItem);
            atualizarPreview.run();
            avancarDadosMapeamento.get().setEnabled(true);
        });
    }
}

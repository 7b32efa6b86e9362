/*
 * Lists, in a multi-choice dialog titled with the closing's description, the available services
 * not yet marked selected. On the add button each ticked service is marked selected and appended
 * to selecionados, and the screen's RecyclerView is refreshed.
 */
package br.net.rallazo.Util.dialogs.servico;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import br.net.rallazo.Class.Atendimento.Fechamento;
import br.net.rallazo.Class.Atendimento.Servico;
import br.net.rallazo.viareal.R;

/**
 * The services to charge: the closing type's services not charged yet are offered, and those the
 * technician ticks join the charged list (ServicosListaAdapter's), marked selected among the
 * available ones.
 */
public final class ServicoSelecaoUtil {
    private ServicoSelecaoUtil() {
    }

    public static AlertDialog abrirSelecaoServico(Activity activity, Fechamento fechamento, List<Servico> disponiveis,
                                                  List<Servico> selecionados, RecyclerView lista) {
        // Only unselected services are offered, so a service already charged cannot be added again
        // through this dialog.
        List<Servico> oferecidos = new ArrayList<>();
        for (Servico servico : disponiveis) {
            if (!servico.isSelecionado()) {
                oferecidos.add(servico);
            }
        }
        String[] descricoes = new String[oferecidos.size()];
        // marcados starts all false and the click listener updates it, so the add button reads
        // exactly the ticks left at that moment. Ticking nothing adds nothing.
        boolean[] marcados = new boolean[oferecidos.size()];
        for (int i = 0; i < descricoes.length; i++) {
            descricoes[i] = oferecidos.get(i).getDescricao();
        }
        return new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.servicos_fechamento, fechamento.getDescricaoFechamento()))
                .setMultiChoiceItems(descricoes, marcados, (dialog, posicao, marcado) -> marcados[posicao] = marcado)
                .setNegativeButton(R.string.cancelar, null)
                .setPositiveButton(R.string.adicionar, (dialog, botao) -> {
                    for (int i = 0; i < marcados.length; i++) {
                        if (marcados[i]) {
                            // The same object sits in disponiveis, so this mark keeps it out of
                            // the next offer.
                            oferecidos.get(i).setSelecionado(true);
                            selecionados.add(oferecidos.get(i));
                        }
                    }
                    if (lista.getAdapter() != null) {
                        lista.getAdapter().notifyDataSetChanged();
                    }
                })
                .show();
    }
}

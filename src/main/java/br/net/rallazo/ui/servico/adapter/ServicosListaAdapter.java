package br.net.rallazo.ui.servico.adapter;

import android.content.Context;

import java.util.List;

import br.net.rallazo.Class.Atendimento.Servico;
import br.net.rallazo.ui.ItensRemoviveisAdapter;

/**
 * The services charged in the closing, chosen through ServicoSelecaoUtil from the services of the
 * closing type. Removing one takes it off the charged list and offers it again among the available
 * ones.
 */
public class ServicosListaAdapter extends ItensRemoviveisAdapter<Servico> {
    private final List<Servico> disponiveis;

    public ServicosListaAdapter(List<Servico> selecionados, Context context, List<Servico> disponiveis) {
        super(selecionados);
        this.disponiveis = disponiveis;
    }

    @Override
    protected void remover(Servico servico) {
        itens.remove(servico);
        for (Servico disponivel : disponiveis) {
            if (disponivel.getIdServico().equals(servico.getIdServico())) {
                disponivel.setSelecionado(false);
            }
        }
        servico.setSelecionado(false);
        notifyDataSetChanged();
    }

    @Override
    protected String texto(Servico servico) {
        return servico.getDescricao();
    }
}

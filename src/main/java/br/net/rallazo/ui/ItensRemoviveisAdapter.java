package br.net.rallazo.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import br.net.rallazo.viareal.R;

/**
 * The rows of what a closing moves or charges (equipment, materials, customer equipment,
 * services): each item's text and a button that removes it. The adapter shows the screen's own
 * list object; what removing does is each subclass's.
 */
public abstract class ItensRemoviveisAdapter<T> extends RecyclerView.Adapter<ItensRemoviveisAdapter.Linha> {
    protected List<T> itens;

    protected ItensRemoviveisAdapter(List<T> itens) {
        this.itens = itens;
    }

    protected abstract void remover(T item);

    protected String texto(T item) {
        return item.toString();
    }

    /** Shows the given list (the screen's list after it changed) from now on. */
    public void atualizarLista(List<T> itens) {
        this.itens = itens;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Linha onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Linha(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lista_remover, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Linha linha, int position) {
        T item = itens.get(position);
        linha.descricao.setText(texto(item));
        linha.remover.setOnClickListener(v -> remover(item));
    }

    @Override
    public int getItemCount() {
        return itens == null ? 0 : itens.size();
    }

    public static class Linha extends RecyclerView.ViewHolder {
        final TextView descricao;
        final Button remover;

        Linha(View view) {
            super(view);
            descricao = view.findViewById(R.id.descricao);
            remover = view.findViewById(R.id.remover);
        }
    }
}

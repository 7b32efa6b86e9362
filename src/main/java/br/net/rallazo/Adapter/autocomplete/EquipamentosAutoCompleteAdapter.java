package br.net.rallazo.Adapter.autocomplete;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;

/**
 * The technician's equipment offered while typing in the equipment field: an item matches when
 * the typed text is part of its code and description, its MAC or its serial. The screens take an
 * item out once it is moved and put it back when the move is undone.
 */
public class EquipamentosAutoCompleteAdapter extends BaseAdapter implements Filterable {
    private final Context context;
    private final int resource;
    private final List<Equipamento> todos;
    private List<Equipamento> exibidos;

    public EquipamentosAutoCompleteAdapter(Context context, int resource, List<Equipamento> equipamentos) {
        this.context = context;
        this.resource = resource;
        // Both lists start as copies, so later changes to the caller's list don't reach the
        // adapter.
        this.todos = new ArrayList<>(equipamentos);
        this.exibidos = new ArrayList<>(equipamentos);
    }

    public void add(Equipamento equipamento) {
        synchronized (todos) {
            todos.add(equipamento);
        }
        // The item is appended even if it doesn't match the current text; the next filtering
        // decides whether it stays shown.
        exibidos.add(equipamento);
        notifyDataSetChanged();
    }

    /** Every item still offered, whatever the typed text shows. */
    public List<Equipamento> getEquipamentos() {
        // Returns the live list, not a copy, so changes through it skip the lock and the refresh.
        return todos;
    }

    public void remove(Equipamento equipamento) {
        synchronized (todos) {
            // Removes the first element equal to the argument, by Equipamento's equals.
            todos.remove(equipamento);
        }
        exibidos.remove(equipamento);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return exibidos.size();
    }

    @Override
    public Equipamento getItem(int position) {
        return exibidos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // resource must inflate to a TextView at its root, since the view is cast to one and
        // reused.
        TextView texto = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(resource, parent, false));
        texto.setText(getItem(position).toString());
        return texto;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence digitado) {
                List<Equipamento> encontrados = new ArrayList<>();
                // Null text becomes "", which every item's text contains, so an empty field lists
                // everything.
                String busca = digitado == null ? "" : digitado.toString().toLowerCase(Locale.ROOT);
                List<Equipamento> copia;
                synchronized (todos) {
                    copia = new ArrayList<>(todos);
                }
                for (Equipamento equipamento : copia) {
                    String texto = (equipamento + " " + equipamento.getMac() + " " + equipamento.getSerialNumber())
                            .toLowerCase(Locale.ROOT);
                    if (texto.contains(busca)) {
                        encontrados.add(equipamento);
                    }
                }
                FilterResults resultado = new FilterResults();
                resultado.values = encontrados;
                resultado.count = encontrados.size();
                return resultado;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence digitado, FilterResults resultado) {
                exibidos = (List<Equipamento>) resultado.values;
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultado) {
                // The picked item's toString is what the field shows after the choice.
                return resultado.toString();
            }
        };
    }
}

/*
 * Lists the technician's ONUs as radio buttons and tracks a single selected index. The constructor
 * marks the earlier choice by matching codProduto. A click moves the index and redraws the old and
 * new rows, and getOnuSelecionada turns the index back into the item, or null when none is chosen.
 */
package br.net.rallazo.Lista.Onu.Adaptador;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;
import br.net.rallazo.viareal.R;

/**
 * The technician's ONUs in the ONU selection dialog, one of them chosen. The earlier choice comes
 * in already marked; the screen reads the choice when the dialog is confirmed.
 */
public class OnuRecyclerAdapter extends RecyclerView.Adapter<OnuRecyclerAdapter.Linha> {
    private final List<Equipamento> onus;
    /**
     * NO_POSITION means nothing is chosen; it stays so when the earlier choice is not in the list.
     */
    private int posicaoSelecionada = RecyclerView.NO_POSITION;

    public OnuRecyclerAdapter(List<Equipamento> onus, Context context, Equipamento selecionada) {
        this.onus = onus;
        if (selecionada != null) {
            // No break, so if codProduto repeats, the last match wins; with matches at 1 and 3,
            // index 3 is marked.
            for (int i = 0; i < onus.size(); i++) {
                if (onus.get(i).getCodProduto().equals(selecionada.getCodProduto())) {
                    posicaoSelecionada = i;
                }
            }
        }
    }

    public Equipamento getOnuSelecionada() {
        return posicaoSelecionada == RecyclerView.NO_POSITION ? null : onus.get(posicaoSelecionada);
    }

    public int getPosicaoSelecionada() {
        return posicaoSelecionada;
    }

    @NonNull
    @Override
    public Linha onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Linha(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_onu, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Linha linha, int position) {
        Equipamento onu = onus.get(position);
        linha.onu.setText(onu.getDescricao() + "\nMAC " + onu.getMac() + "  Serial " + onu.getSerialNumber());
        linha.onu.setChecked(position == posicaoSelecionada);
        linha.onu.setOnClickListener(v -> {
            int anterior = posicaoSelecionada;
            // Reads the position at click time rather than the bound one, which may be stale after
            // the list changes.
            posicaoSelecionada = linha.getAdapterPosition();
            // Both rows are redrawn, so the old radio clears and only one stays checked.
            notifyItemChanged(anterior);
            notifyItemChanged(posicaoSelecionada);
        });
    }

    @Override
    public int getItemCount() {
        return onus.size();
    }

    static class Linha extends RecyclerView.ViewHolder {
        final RadioButton onu;

        Linha(View view) {
            super(view);
            // The root view of item_onu must be a RadioButton, or this cast fails.
            onu = (RadioButton) view;
        }
    }
}

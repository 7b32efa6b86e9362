package br.net.rallazo.Adapter;

import android.view.View;
import android.widget.AdapterView;

/**
 * The listener of the spinner of the customer's contract equipment. The screen implements Tela and receives the chosen position.
 */
public class EquipamentoClienteSelectedListener implements AdapterView.OnItemSelectedListener {

    /** The closing screen whose spinner this listens to. */
    public interface Tela {
        void selecionarEquipamentoCliente(Integer posicao);
    }

    private final Tela tela;

    public EquipamentoClienteSelectedListener(Tela tela) {
        this.tela = tela;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        tela.selecionarEquipamentoCliente(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}

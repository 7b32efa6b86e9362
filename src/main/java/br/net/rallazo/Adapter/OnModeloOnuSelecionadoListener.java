package br.net.rallazo.Adapter;

import android.view.View;
import android.widget.AdapterView;

/**
 * The ONU model spinner's listener. The screen implements Tela and receives the chosen position.
 */
public class OnModeloOnuSelecionadoListener implements AdapterView.OnItemSelectedListener {

    /** The closing screen whose spinner this listens to. */
    public interface Tela {
        void selecionarModeloOnu(Integer posicao);
    }

    private final Tela tela;

    public OnModeloOnuSelecionadoListener(Tela tela) {
        this.tela = tela;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        tela.selecionarModeloOnu(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}

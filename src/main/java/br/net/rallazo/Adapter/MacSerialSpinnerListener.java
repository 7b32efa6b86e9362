package br.net.rallazo.Adapter;

import android.view.View;
import android.widget.AdapterView;

/**
 * The listener of the spinner choosing whether the ONU is given by MAC (0) or serial (1). The screen implements Tela and receives the chosen position.
 */
public class MacSerialSpinnerListener implements AdapterView.OnItemSelectedListener {

    /** The closing screen whose spinner this listens to. */
    public interface Tela {
        void onMacOuSerialSelecionado(Integer posicao);
    }

    private final Tela tela;

    public MacSerialSpinnerListener(Tela tela) {
        this.tela = tela;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        tela.onMacOuSerialSelecionado(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}

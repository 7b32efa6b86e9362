package br.net.rallazo.Adapter.mapeamento;

import android.view.View;
import android.widget.AdapterView;

/**
 * The radio screens' repeater spinner listener. The screen implements Tela and receives the chosen position.
 */
public class RepetidoraItemListener implements AdapterView.OnItemSelectedListener {

    /** The closing screen whose spinner this listens to. */
    public interface Tela {
        void selecionarRepetidora(Integer posicao);
    }

    private final Tela tela;

    public RepetidoraItemListener(Tela tela) {
        this.tela = tela;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        tela.selecionarRepetidora(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}

package br.net.rallazo.Adapter;

import android.view.View;
import android.widget.AdapterView;

/**
 * The listener of the charge spinner (R.array.sim_nao): the screen keeps the position chosen and,
 * when the closing does not charge, drops the service chosen to charge. The screen implements Tela.
 */
public class OnCobrancaSelecionadaListener implements AdapterView.OnItemSelectedListener {

    /** The closing screen whose spinner this listens to. */
    public interface Tela {
        void setCobrancaAnterior(Integer posicao);
    }

    private final Tela tela;

    /** The technician's name is not needed to record the choice. */
    public OnCobrancaSelecionadaListener(Tela tela, String nomeTecnico) {
        this.tela = tela;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        tela.setCobrancaAnterior(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}

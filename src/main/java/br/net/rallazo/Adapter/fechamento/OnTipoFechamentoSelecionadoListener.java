package br.net.rallazo.Adapter.fechamento;

import android.view.View;
import android.widget.AdapterView;

/**
 * The closing-type spinner's listener. The screen implements Tela and receives the chosen position.
 */
public class OnTipoFechamentoSelecionadoListener implements AdapterView.OnItemSelectedListener {

    /** The closing screen whose spinner this listens to. */
    public interface Tela {
        void selecionarTipoFechamento(Integer posicao);
    }

    private final Tela tela;

    public OnTipoFechamentoSelecionadoListener(Tela tela) {
        this.tela = tela;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        tela.selecionarTipoFechamento(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}

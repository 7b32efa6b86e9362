package br.net.rallazo.Adapter.servico;

import android.view.View;
import android.widget.AdapterView;

/**
 * The listener of the spinner of the order's services to charge. The screen implements Tela and receives the chosen position.
 */
public class OnServicoSelecionadoListener implements AdapterView.OnItemSelectedListener {

    /** The closing screen whose spinner this listens to. */
    public interface Tela {
        void selecionarServico(Integer posicao);
    }

    private final Tela tela;

    public OnServicoSelecionadoListener(Tela tela) {
        this.tela = tela;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        tela.selecionarServico(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}

package br.net.rallazo.Adapter;

import android.view.View;
import android.widget.AdapterView;

/**
 * The equipment supplier spinner's listener (named an adapter by the screens). The screen implements Tela and receives the chosen position.
 */
public class TipoFornecedorAdapter implements AdapterView.OnItemSelectedListener {

    /** The closing screen whose spinner this listens to. */
    public interface Tela {
        void selecionarFornecedor(Integer posicao);
    }

    private final Tela tela;

    public TipoFornecedorAdapter(Tela tela) {
        this.tela = tela;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        tela.selecionarFornecedor(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}

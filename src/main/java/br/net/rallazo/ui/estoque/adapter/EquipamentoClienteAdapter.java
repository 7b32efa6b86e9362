package br.net.rallazo.ui.estoque.adapter;

import java.util.List;

import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;
import br.net.rallazo.ui.ItensRemoviveisAdapter;

/** The customer's equipment taken back in the closing; removing one hands it back to the screen. */
public class EquipamentoClienteAdapter extends ItensRemoviveisAdapter<Equipamento> {

    /** The closing screen showing the list. */
    public interface Tela {
        void removerEquipamentoCliente(Equipamento equipamento);
    }

    private final Tela tela;

    public EquipamentoClienteAdapter(List<Equipamento> equipamentos, Tela tela) {
        super(equipamentos);
        this.tela = tela;
    }

    @Override
    protected void remover(Equipamento equipamento) {
        tela.removerEquipamentoCliente(equipamento);
    }
}

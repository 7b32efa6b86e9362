package br.net.rallazo.ui.estoque.adapter;

import java.util.List;

import br.net.rallazo.Class.Estoque.Material.Material;
import br.net.rallazo.ui.ItensRemoviveisAdapter;

/** The materials moved in the closing, with their quantities; removing one hands it back to the screen. */
public class MateriaisListaAdapter extends ItensRemoviveisAdapter<Material> {

    /** The closing screen showing the list. */
    public interface Tela {
        void removerMaterial(Material material);
    }

    private final Tela tela;

    public MateriaisListaAdapter(List<Material> materiais, Tela tela) {
        super(materiais);
        this.tela = tela;
    }

    @Override
    protected void remover(Material material) {
        tela.removerMaterial(material);
    }

    @Override
    protected String texto(Material material) {
        return material.getDescricao() + " (" + material.getQuantidadeMaterial() + ")";
    }
}

package br.net.rallazo.repository.estoque;

import br.net.rallazo.App;
import br.net.rallazo.Class.Estoque.Material.Material;
import br.net.rallazo.Class.Estoque.Material.MaterialInfo;
import io.objectbox.Box;
import io.objectbox.query.Query;

import java.util.List;

/**
 * The materials in the technician's stock, kept under each material's code.
 */
public final class MaterialDao {
    private MaterialDao() {
    }

    private static Box<Material> box() {
        return App.getBoxStore().boxFor(Material.class);
    }

    /** Replaces the stored materials with the given ones. */
    public static void salvar(List<Material> materiais) {
        box().removeAll();
        box().put(materiais);
    }

    /** Every material in the technician's stock (the material selection offers them). */
    public static List<Material> listar() {
        return box().getAll();
    }

    /** The materials with the given codes; codes not in the store are left out. */
    public static List<Material> buscarPorCodigos(long[] codMateriais) {
        try (Query<Material> query = box().query(MaterialInfo.codMaterialProperty.oneOf(codMateriais)).build()) {
            return query.find();
        }
    }
}

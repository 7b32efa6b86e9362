package br.net.rallazo.repository.estoque;

import br.net.rallazo.App;
import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;
import br.net.rallazo.Class.Estoque.Equipamento.EquipamentoInfo;
import io.objectbox.Box;
import io.objectbox.query.Query;

import java.util.List;

/**
 * The equipment in the technicians' stock, kept under each item's code (codProduto).
 */
public final class EquipamentoRepository {
    private EquipamentoRepository() {
    }

    private static Box<Equipamento> box() {
        return App.getBoxStore().boxFor(Equipamento.class);
    }

    /** Replaces the stock loaded for the technician with the given items. */
    public static void salvar(Long codTecnico, List<Equipamento> equipamentos) {
        box().remove(buscarPorTecnico(codTecnico));
        box().put(equipamentos);
    }

    /** The technician's items. */
    public static List<Equipamento> buscarPorTecnico(Long codTecnico) {
        try (Query<Equipamento> query = box().query(EquipamentoInfo.codTecnicoProperty.equal(codTecnico)).build()) {
            return query.find();
        }
    }

    /** The technician's items in the given SAP branch. */
    public static List<Equipamento> buscarPorTecnicoEFilial(Long codTecnico, String filial) {
        try (Query<Equipamento> query = box().query(EquipamentoInfo.codTecnicoProperty.equal(codTecnico)
                .and(EquipamentoInfo.filialProperty.equal(filial))).build()) {
            return query.find();
        }
    }

    /** The item with the given code when the technician holds it, else null. */
    public static Equipamento buscarDoTecnico(Long codTecnico, Long codProduto) {
        Equipamento equipamento = codProduto == null ? null : box().get(codProduto);
        return equipamento != null && codTecnico.equals(equipamento.getCodTecnico()) ? equipamento : null;
    }

    /** The items with the given codes; codes not in the store are left out. */
    public static List<Equipamento> buscarPorCodigos(long[] codProdutos) {
        try (Query<Equipamento> query = box().query(EquipamentoInfo.codProdutoProperty.oneOf(codProdutos)).build()) {
            return query.find();
        }
    }
}

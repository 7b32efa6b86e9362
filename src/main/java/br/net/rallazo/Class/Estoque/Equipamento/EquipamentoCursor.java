/*
 * Writes an Equipamento into ObjectBox as one record built over three native collect calls: the
 * four strings first, then the three Long references, then the Double cost together with the key.
 * The calls must run in this order, the first flagged PUT_FLAG_FIRST and the last
 * PUT_FLAG_COMPLETE, because only the last one passes the key and returns the stored id. Property
 * ids are read once from EquipamentoInfo into static fields, so the cursor writes each value under
 * the id the metadata declares.
 */
package br.net.rallazo.Class.Estoque.Equipamento;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor that writes Equipamento records; a property id of 0 in a collect call marks a null value.
 */
public final class EquipamentoCursor extends Cursor<Equipamento> {
    private static final EquipamentoInfo.EquipamentoIdGetter idGetter = EquipamentoInfo.idGetter;
    /**
     * Copied from EquipamentoInfo when the class loads; codProduto has no entry here because it
     * travels as the record key, not as a data property.
     */
    private static final int codTecnicoId = EquipamentoInfo.codTecnicoProperty.id;
    private static final int filialId = EquipamentoInfo.filialProperty.id;
    private static final int descricaoId = EquipamentoInfo.descricaoProperty.id;
    private static final int macId = EquipamentoInfo.macProperty.id;
    private static final int serialNumberId = EquipamentoInfo.serialNumberProperty.id;
    private static final int valorCustoId = EquipamentoInfo.valorCustoProperty.id;
    private static final int idProdutoId = EquipamentoInfo.idProdutoProperty.id;
    private static final int idItemCatalogoId = EquipamentoInfo.idItemCatalogoProperty.id;

    public EquipamentoCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, EquipamentoInfo.instance, boxStore);
    }

    @Override
    public final long getId(Equipamento entity) {
        return idGetter.getId(entity);
    }

    @Override
    public final long put(Equipamento entity) {
        String filial = entity.getFilial();
        int __idFilial = filial != null ? filialId : 0;
        String descricao = entity.getDescricao();
        int __idDescricao = descricao != null ? descricaoId : 0;
        String mac = entity.getMac();
        int __idMac = mac != null ? macId : 0;
        String serialNumber = entity.getSerialNumber();
        int __idSerialNumber = serialNumber != null ? serialNumberId : 0;
        // Each collect name counts slots per type, and collect400000 has four string slots, filled
        // here in property order. Key 0 with PUT_FLAG_FIRST opens the record without storing it
        // yet.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __idFilial, filial, __idDescricao, descricao, __idMac, mac, __idSerialNumber, serialNumber);
        Long codTecnico = entity.getCodTecnico();
        int __idCodTecnico = codTecnico != null ? codTecnicoId : 0;
        Long idProduto = entity.getIdProduto();
        int __idIdProduto = idProduto != null ? idProdutoId : 0;
        Long idItemCatalogo = entity.getIdItemCatalogo();
        int __idIdItemCatalogo = idItemCatalogo != null ? idItemCatalogoId : 0;
        // Four long slots, the fourth left empty. Each ternary unboxes a Long only when its id is
        // non-zero, so a null codTecnico passes 0 instead of throwing NullPointerException.
        collect004000(cursor, 0, 0,
                __idCodTecnico, __idCodTecnico != 0 ? codTecnico : 0, __idIdProduto, __idIdProduto != 0 ? idProduto : 0, __idIdItemCatalogo, __idIdItemCatalogo != 0 ? idItemCatalogo : 0, 0, 0);
        Double valorCusto = entity.getValorCusto();
        int __idValorCusto = valorCusto != null ? valorCustoId : 0;
        Long codProduto = entity.getCodProduto();
        // The key is codProduto or 0. valorCusto takes the first double slot, after two long and
        // three float slots that stay empty. With codProduto null the key is 0, the store assigns
        // a new id, for example 15, and returns it.
        long __assignedId = collect002033(cursor, codProduto != null ? codProduto : 0, PUT_FLAG_COMPLETE,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, __idValorCusto, __idValorCusto != 0 ? valorCusto : 0, 0, 0, 0, 0);
        // Writing the id back means a second put of the same object updates record 15 instead of
        // adding another.
        entity.setCodProduto(__assignedId);
        return __assignedId;
    }

    static final class EquipamentoCursorFactory implements CursorFactory<Equipamento> {
        @Override
        public Cursor<Equipamento> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new EquipamentoCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}

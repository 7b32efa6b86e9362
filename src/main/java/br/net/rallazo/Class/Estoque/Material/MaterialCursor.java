/*
 * Writes a Material into ObjectBox in two collect calls. The first sends the description with
 * PUT_FLAG_FIRST. The second sends the quantity, the key and PUT_FLAG_COMPLETE, which stores the
 * record and returns its id, and put then writes that id back into codMaterial.
 */
package br.net.rallazo.Class.Estoque.Material;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor that writes Material records; a property id of 0 in a collect call marks a null value.
 */
public final class MaterialCursor extends Cursor<Material> {
    private static final MaterialInfo.MaterialIdGetter idGetter = MaterialInfo.idGetter;
    private static final int descricaoId = MaterialInfo.descricaoProperty.id;
    private static final int quantidadeMaterialId = MaterialInfo.quantidadeMaterialProperty.id;

    public MaterialCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, MaterialInfo.instance, boxStore);
    }

    @Override
    public final long getId(Material entity) {
        return idGetter.getId(entity);
    }

    @Override
    public final long put(Material entity) {
        String descricao = entity.getDescricao();
        int __idDescricao = descricao != null ? descricaoId : 0;
        // Only the first of the four string slots is filled; the other three carry id 0 and null.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __idDescricao, descricao, 0, null, 0, null, 0, null);
        Double quantidadeMaterial = entity.getQuantidadeMaterial();
        int __idQuantidadeMaterial = quantidadeMaterial != null ? quantidadeMaterialId : 0;
        Long codMaterial = entity.getCodMaterial();
        // quantidadeMaterial goes in the first double slot. A null codMaterial becomes key 0, so
        // the store assigns a new id, for example 4, which the next line copies into the entity.
        long __assignedId = collect002033(cursor, codMaterial != null ? codMaterial : 0, PUT_FLAG_COMPLETE,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, __idQuantidadeMaterial, __idQuantidadeMaterial != 0 ? quantidadeMaterial : 0, 0, 0, 0, 0);
        entity.setCodMaterial(__assignedId);
        return __assignedId;
    }

    static final class MaterialCursorFactory implements CursorFactory<Material> {
        @Override
        public Cursor<Material> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new MaterialCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}

/*
 * Describes Equipamento to ObjectBox: its class, names, key property, the nine stored properties
 * in slot order, how to read the key and how to open a cursor. Every field is static and built
 * once at class load, in declaration order. EquipamentoCursor copies its property ids and id
 * getter from here.
 */
package br.net.rallazo.Class.Estoque.Equipamento;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Metadata that maps the Equipamento entity onto ObjectBox: entity id 6, each property's array index
 * one less than its stored id.
 */
public final class EquipamentoInfo implements EntityInfo<Equipamento> {
    public final static Class<Equipamento> entityClass = Equipamento.class;

    public final static CursorFactory<Equipamento> cursorFactory = new EquipamentoCursor.EquipamentoCursorFactory();

    /**
     * Must come before the Property fields below, which pass it as their owner; static fields
     * initialise top to bottom, so moving this line lower would hand them null.
     */
    public final static EquipamentoInfo instance = new EquipamentoInfo();

    /**
     * The true flag marks codProduto as the key property; ordinal 0 and id 1 put it first in
     * allProperties.
     */
    public static final Property<Equipamento> codProdutoProperty = new Property<>(instance, 0, 1, Long.class, "codProduto", true, "codProduto");

    public static final Property<Equipamento> codTecnicoProperty = new Property<>(instance, 1, 2, Long.class, "codTecnico");

    public static final Property<Equipamento> filialProperty = new Property<>(instance, 2, 3, String.class, "filial");

    public static final Property<Equipamento> descricaoProperty = new Property<>(instance, 3, 4, String.class, "descricao");

    public static final Property<Equipamento> macProperty = new Property<>(instance, 4, 5, String.class, "mac");

    public static final Property<Equipamento> serialNumberProperty = new Property<>(instance, 5, 6, String.class, "serialNumber");

    /**
     * Declared as Double.class, matching the double slot EquipamentoCursor uses for valorCusto.
     */
    public static final Property<Equipamento> valorCustoProperty = new Property<>(instance, 6, 7, Double.class, "valorCusto");

    public static final Property<Equipamento> idProdutoProperty = new Property<>(instance, 7, 8, Long.class, "idProduto");

    public static final Property<Equipamento> idItemCatalogoProperty = new Property<>(instance, 8, 9, Long.class, "idItemCatalogo");

    /**
     * Order must follow each property's ordinal, from codProduto at 0 to idItemCatalogo at 8, so
     * index n holds the property with ordinal n.
     */
    public static final Property<Equipamento>[] allProperties = new Property[]{
            codProdutoProperty,
            codTecnicoProperty,
            filialProperty,
            descricaoProperty,
            macProperty,
            serialNumberProperty,
            valorCustoProperty,
            idProdutoProperty,
            idItemCatalogoProperty
    };

    /**
     * An alias of codProdutoProperty, not a separate property; getIdProperty returns it.
     */
    public final static Property<Equipamento> idProperty = codProdutoProperty;

    @Override
    public Class<Equipamento> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        // Both this name and the one from getDbName are literals, so renaming the Java class
        // changes neither.
        return "Equipamento";
    }

    @Override
    public String getDbName() {
        return "Equipamento";
    }

    @Override
    public int getEntityId() {
        return 6;
    }

    @Override
    public Property<Equipamento> getIdProperty() {
        return idProperty;
    }

    @Override
    public Property<Equipamento>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public IdGetter<Equipamento> getIdGetter() {
        return idGetter;
    }

    @Override
    public CursorFactory<Equipamento> getCursorFactory() {
        return cursorFactory;
    }

    /**
     * A null key maps to 0, which ObjectBox reads as a new object on put.
     */
    static final class EquipamentoIdGetter implements IdGetter<Equipamento> {
        @Override
        public long getId(Equipamento entity) {
            Long id = entity.getCodProduto();
            return id != null ? id : 0;
        }
    }

    /**
     * One stateless shared instance; EquipamentoCursor copies it into its own static field.
     */
    static final EquipamentoIdGetter idGetter = new EquipamentoIdGetter();
}

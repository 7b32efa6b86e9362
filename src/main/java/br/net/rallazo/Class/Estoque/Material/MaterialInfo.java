/*
 * Describes Material to ObjectBox: its class, names, the three stored properties with codMaterial
 * as key, how to read the key and how to create a MaterialCursor. All fields are static and set
 * once when the class loads, in declaration order, and MaterialCursor takes its property ids from
 * here.
 */
package br.net.rallazo.Class.Estoque.Material;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Metadata that maps the Material entity onto ObjectBox: entity id 7, each property's array index
 * one less than its stored id.
 */
public final class MaterialInfo implements EntityInfo<Material> {
    public final static Class<Material> entityClass = Material.class;

    public final static CursorFactory<Material> cursorFactory = new MaterialCursor.MaterialCursorFactory();

    /**
     * Must come before the Property fields, which take it as their owner; placed after them, they
     * would receive null.
     */
    public final static MaterialInfo instance = new MaterialInfo();

    /**
     * The true flag makes codMaterial the key property, and getIdProperty returns it through
     * idProperty.
     */
    public static final Property<Material> codMaterialProperty = new Property<>(instance, 0, 1, Long.class, "codMaterial", true, "codMaterial");

    public static final Property<Material> descricaoProperty = new Property<>(instance, 1, 2, String.class, "descricao");

    public static final Property<Material> quantidadeMaterialProperty = new Property<>(instance, 2, 3, Double.class, "quantidadeMaterial");

    /**
     * Indexes must match each property's ordinal: codMaterial at 0, descricao at 1,
     * quantidadeMaterial at 2.
     */
    public static final Property<Material>[] allProperties = new Property[]{
            codMaterialProperty,
            descricaoProperty,
            quantidadeMaterialProperty
    };

    public final static Property<Material> idProperty = codMaterialProperty;

    @Override
    public Class<Material> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "Material";
    }

    @Override
    public String getDbName() {
        return "Material";
    }

    @Override
    public int getEntityId() {
        return 7;
    }

    @Override
    public Property<Material> getIdProperty() {
        return idProperty;
    }

    @Override
    public Property<Material>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public IdGetter<Material> getIdGetter() {
        return idGetter;
    }

    @Override
    public CursorFactory<Material> getCursorFactory() {
        return cursorFactory;
    }

    /**
     * A null key maps to 0, which ObjectBox reads as a new object on put.
     */
    static final class MaterialIdGetter implements IdGetter<Material> {
        @Override
        public long getId(Material entity) {
            Long id = entity.getCodMaterial();
            return id != null ? id : 0;
        }
    }

    /**
     * Stateless and shared; MaterialCursor copies it into its own static field.
     */
    static final MaterialIdGetter idGetter = new MaterialIdGetter();
}

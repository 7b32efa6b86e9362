/*
 * Describes ImagensSalvas to ObjectBox: entity name, entity id, the three properties with their
 * ordinals, ids and types, the id getter and the cursor factory. MyObjectBox reads these values to
 * build the store model, and ImagensSalvasCursor reads the property ids for its collect call. The
 * names passed to Property must match the Java field names, because MyObjectBox looks those fields
 * up by reflection.
 */
package br.net.rallazo.Class.Fechamento.Imagem;

import br.net.rallazo.Class.Converter.Fechamento.ImagemSalvaListConverter;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.List;

/**
 * Metadata that maps the ImagensSalvas entity onto ObjectBox: entity id 9, each property's array index
 * one less than its stored id.
 */
public final class ImagensSalvasInfo implements EntityInfo<ImagensSalvas> {
    public final static Class<ImagensSalvas> entityClass = ImagensSalvas.class;

    public final static CursorFactory<ImagensSalvas> cursorFactory = new ImagensSalvasCursor.ImagensSalvasCursorFactory();

    /**
     * Must be declared before the Property fields, which take it in their constructors; static
     * fields are initialized top to bottom, so moving it lower would pass them null.
     */
    public final static ImagensSalvasInfo instance = new ImagensSalvasInfo();

    /**
     * The true argument marks this as the id property. MyObjectBox gives it the ID and
     * ID_SELF_ASSIGNABLE flags, so the order code is kept as the key.
     */
    public static final Property<ImagensSalvas> codAtendimentoProperty = new Property<>(instance, 0, 1, Long.class, "codAtendimento", true, "codAtendimento");

    /**
     * Declared as String.class because the converter stores the List as a string, which tipo in
     * MyObjectBox then maps to PropertyType.String; List.class is the Java-side type.
     */
    public static final Property<ImagensSalvas> imagensProperty = new Property<>(instance, 1, 2, String.class, "imagens", false, "imagens", ImagemSalvaListConverter.class, List.class);

    public static final Property<ImagensSalvas> caminhoAssinaturaProperty = new Property<>(instance, 2, 3, String.class, "caminhoAssinatura");

    /**
     * The order here must follow the ordinals 0, 1, 2 passed to each Property above.
     */
    public static final Property<ImagensSalvas>[] allProperties = new Property[]{
            codAtendimentoProperty,
            imagensProperty,
            caminhoAssinaturaProperty
    };

    public final static Property<ImagensSalvas> idProperty = codAtendimentoProperty;

    @Override
    public Class<ImagensSalvas> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "ImagensSalvas";
    }

    @Override
    public String getDbName() {
        return "ImagensSalvas";
    }

    @Override
    public int getEntityId() {
        // MyObjectBox derives the uids from this id, for example base + 9000 for the entity and
        // base + 9002 for caminhoAssinatura, so changing it changes them all.
        return 9;
    }

    @Override
    public Property<ImagensSalvas> getIdProperty() {
        return idProperty;
    }

    @Override
    public Property<ImagensSalvas>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public IdGetter<ImagensSalvas> getIdGetter() {
        return idGetter;
    }

    @Override
    public CursorFactory<ImagensSalvas> getCursorFactory() {
        return cursorFactory;
    }

    /**
     * A null key maps to 0, which ObjectBox reads as a new object on put.
     */
    static final class ImagensSalvasIdGetter implements IdGetter<ImagensSalvas> {
        @Override
        public long getId(ImagensSalvas entity) {
            Long id = entity.getCodAtendimento();
            return id != null ? id : 0;
        }
    }

    static final ImagensSalvasIdGetter idGetter = new ImagensSalvasIdGetter();
}

/*
 * Describes StatusTecnicoAtendimento to ObjectBox: its class, its names, entity id, three
 * properties, which property is the id, how to read that id and how to make cursors. The static
 * fields are set in declaration order, so instance exists before the Property objects that take
 * it. The cursor in turn reads these property ids and idGetter.
 */
package br.net.rallazo.Class.Atendimento;

import br.net.rallazo.Class.Converter.Atendimento.StatusAtendimentoConverter;
import br.net.rallazo.Enum.StatusAtendimentoEnum;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

/**
 * Metadata that maps the StatusTecnicoAtendimento entity onto ObjectBox: entity id 4, each property's array index
 * one less than its stored id.
 */
public final class StatusTecnicoAtendimentoInfo implements EntityInfo<StatusTecnicoAtendimento> {
    public final static Class<StatusTecnicoAtendimento> entityClass = StatusTecnicoAtendimento.class;

    public final static CursorFactory<StatusTecnicoAtendimento> cursorFactory = new StatusTecnicoAtendimentoCursor.StatusTecnicoAtendimentoCursorFactory();

    public final static StatusTecnicoAtendimentoInfo instance = new StatusTecnicoAtendimentoInfo();

    /**
     * The trailing true marks this Long property, stored under the name codAtendimento, as the id.
     */
    public static final Property<StatusTecnicoAtendimento> codAtendimentoProperty = new Property<>(instance, 0, 1, Long.class, "codAtendimento", true, "codAtendimento");

    /**
     * The Date is stored as milliseconds, matching the getTime value the cursor passes.
     */
    public static final Property<StatusTecnicoAtendimento> inicioAtividadeProperty = new Property<>(instance, 1, 2, Date.class, "inicioAtividade");

    /**
     * Kept as a String column: StatusAtendimentoConverter turns each StatusAtendimentoEnum into
     * JSON text and back.
     */
    public static final Property<StatusTecnicoAtendimento> statusAtendimentoProperty = new Property<>(instance, 2, 3, String.class, "statusAtendimento", false, "statusAtendimento", StatusAtendimentoConverter.class, StatusAtendimentoEnum.class);

    /**
     * The order here matches the index each Property was built with, 0, 1 and 2.
     */
    public static final Property<StatusTecnicoAtendimento>[] allProperties = new Property[]{
            codAtendimentoProperty,
            inicioAtividadeProperty,
            statusAtendimentoProperty
    };

    public final static Property<StatusTecnicoAtendimento> idProperty = codAtendimentoProperty;

    @Override
    public Class<StatusTecnicoAtendimento> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "StatusTecnicoAtendimento";
    }

    @Override
    public String getDbName() {
        return "StatusTecnicoAtendimento";
    }

    @Override
    public int getEntityId() {
        return 4;
    }

    @Override
    public Property<StatusTecnicoAtendimento> getIdProperty() {
        return idProperty;
    }

    @Override
    public Property<StatusTecnicoAtendimento>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public IdGetter<StatusTecnicoAtendimento> getIdGetter() {
        return idGetter;
    }

    @Override
    public CursorFactory<StatusTecnicoAtendimento> getCursorFactory() {
        return cursorFactory;
    }

    /**
     * A null key maps to 0, which ObjectBox reads as a new object on put.
     */
    static final class StatusTecnicoAtendimentoIdGetter implements IdGetter<StatusTecnicoAtendimento> {
        @Override
        public long getId(StatusTecnicoAtendimento entity) {
            Long id = entity.getCodAtendimento();
            // For example, code 57 gives 57 and a null code gives 0.
            return id != null ? id : 0;
        }
    }

    static final StatusTecnicoAtendimentoIdGetter idGetter = new StatusTecnicoAtendimentoIdGetter();
}

package br.net.rallazo.Class.Tecnico;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Metadata that maps the Login entity onto ObjectBox: entity id 5, each property's array index
 * one less than its stored id.
 */
public final class LoginInfo implements EntityInfo<Login> {
    public final static Class<Login> entityClass = Login.class;

    public final static CursorFactory<Login> cursorFactory = new LoginCursor.LoginCursorFactory();

    public final static LoginInfo instance = new LoginInfo();

    public static final Property<Login> codTecnicoProperty = new Property<>(instance, 0, 1, Long.class, "codTecnico", true, "codTecnico");

    public static final Property<Login> usuarioProperty = new Property<>(instance, 1, 2, String.class, "usuario");

    public static final Property<Login> nomeTecnicoProperty = new Property<>(instance, 2, 3, String.class, "nomeTecnico");

    public static final Property<Login> integraSapProperty = new Property<>(instance, 3, 4, Boolean.class, "integraSap");

    public static final Property<Login>[] allProperties = new Property[]{
            codTecnicoProperty,
            usuarioProperty,
            nomeTecnicoProperty,
            integraSapProperty
    };

    public final static Property<Login> idProperty = codTecnicoProperty;

    @Override
    public Class<Login> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "Login";
    }

    @Override
    public String getDbName() {
        return "Login";
    }

    @Override
    public int getEntityId() {
        return 5;
    }

    @Override
    public Property<Login> getIdProperty() {
        return idProperty;
    }

    @Override
    public Property<Login>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public IdGetter<Login> getIdGetter() {
        return idGetter;
    }

    @Override
    public CursorFactory<Login> getCursorFactory() {
        return cursorFactory;
    }

    /**
     * A null key maps to 0, which ObjectBox reads as a new object on put.
     */
    static final class LoginIdGetter implements IdGetter<Login> {
        @Override
        public long getId(Login entity) {
            Long id = entity.getCodTecnico();
            return id != null ? id : 0;
        }
    }

    static final LoginIdGetter idGetter = new LoginIdGetter();
}

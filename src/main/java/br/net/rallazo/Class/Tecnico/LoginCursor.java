package br.net.rallazo.Class.Tecnico;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor that writes Login records; a property id of 0 in a collect call marks a null value.
 */
public final class LoginCursor extends Cursor<Login> {
    private static final LoginInfo.LoginIdGetter idGetter = LoginInfo.idGetter;
    private static final int usuarioId = LoginInfo.usuarioProperty.id;
    private static final int nomeTecnicoId = LoginInfo.nomeTecnicoProperty.id;
    private static final int integraSapId = LoginInfo.integraSapProperty.id;

    public LoginCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, LoginInfo.instance, boxStore);
    }

    @Override
    public final long getId(Login entity) {
        return idGetter.getId(entity);
    }

    @Override
    public final long put(Login entity) {
        String usuario = entity.getUsuario();
        int __idUsuario = usuario != null ? usuarioId : 0;
        String nomeTecnico = entity.getNomeTecnico();
        int __idNomeTecnico = nomeTecnico != null ? nomeTecnicoId : 0;
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __idUsuario, usuario, __idNomeTecnico, nomeTecnico, 0, null, 0, null);
        Boolean integraSap = entity.getIntegraSap();
        int __idIntegraSap = integraSap != null ? integraSapId : 0;
        Long codTecnico = entity.getCodTecnico();
        long __assignedId = collect004000(cursor, codTecnico != null ? codTecnico : 0, PUT_FLAG_COMPLETE,
                __idIntegraSap, __idIntegraSap != 0 && integraSap ? 1 : 0, 0, 0, 0, 0, 0, 0);
        entity.setCodTecnico(__assignedId);
        return __assignedId;
    }

    static final class LoginCursorFactory implements CursorFactory<Login> {
        @Override
        public Cursor<Login> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new LoginCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}

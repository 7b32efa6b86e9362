/*
 * Writes a StatusTecnicoAtendimento into ObjectBox with two native collect calls in one put. The
 * first carries the status as JSON text from StatusAtendimentoConverter. The second carries the
 * start date as epoch milliseconds along with the id, and the id ObjectBox returns is written back
 * into the entity. StatusTecnicoAtendimentoInfo supplies the property ids and makes this cursor
 * through the nested factory.
 */
package br.net.rallazo.Class.Atendimento;

import br.net.rallazo.Class.Converter.Atendimento.StatusAtendimentoConverter;
import br.net.rallazo.Enum.StatusAtendimentoEnum;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

/**
 * Cursor that writes StatusTecnicoAtendimento records; a property id of 0 in a collect call marks a null value.
 */
public final class StatusTecnicoAtendimentoCursor extends Cursor<StatusTecnicoAtendimento> {
    private static final StatusTecnicoAtendimentoInfo.StatusTecnicoAtendimentoIdGetter idGetter = StatusTecnicoAtendimentoInfo.idGetter;
    private static final int inicioAtividadeId = StatusTecnicoAtendimentoInfo.inicioAtividadeProperty.id;
    private static final int statusAtendimentoId = StatusTecnicoAtendimentoInfo.statusAtendimentoProperty.id;

    /**
     * One converter per cursor, reused by every put on it.
     */
    private final StatusAtendimentoConverter statusAtendimentoConverter = new StatusAtendimentoConverter();

    public StatusTecnicoAtendimentoCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, StatusTecnicoAtendimentoInfo.instance, boxStore);
    }

    @Override
    public final long getId(StatusTecnicoAtendimento entity) {
        return idGetter.getId(entity);
    }

    @Override
    public final long put(StatusTecnicoAtendimento entity) {
        StatusAtendimentoEnum statusAtendimento = entity.getStatusAtendimento();
        // PUT_FLAG_FIRST opens the record, and the three unused string slots go in as id 0 with
        // null.
        int __idStatusAtendimento = statusAtendimento != null ? statusAtendimentoId : 0;
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __idStatusAtendimento, __idStatusAtendimento != 0 ? statusAtendimentoConverter.convertToDatabaseValue(statusAtendimento) : null, 0, null, 0, null, 0, null);
        Date inicioAtividade = entity.getInicioAtividade();
        int __idInicioAtividade = inicioAtividade != null ? inicioAtividadeId : 0;
        Long codAtendimento = entity.getCodAtendimento();
        // PUT_FLAG_COMPLETE closes the record opened above. A null codAtendimento is sent as 0, so
        // ObjectBox assigns a new id, while a code of 57 is sent as 57.
        long __assignedId = collect004000(cursor, codAtendimento != null ? codAtendimento : 0, PUT_FLAG_COMPLETE,
                __idInicioAtividade, __idInicioAtividade != 0 ? inicioAtividade.getTime() : 0, 0, 0, 0, 0, 0, 0);
        entity.setCodAtendimento(__assignedId);
        return __assignedId;
    }

    static final class StatusTecnicoAtendimentoCursorFactory implements CursorFactory<StatusTecnicoAtendimento> {
        @Override
        public Cursor<StatusTecnicoAtendimento> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new StatusTecnicoAtendimentoCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}

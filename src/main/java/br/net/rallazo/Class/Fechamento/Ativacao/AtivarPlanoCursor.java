/*
 * Writes an AtivarPlano into ObjectBox as one record with two string columns. Both nested objects
 * are turned into strings by their converters. Both fit in a single collect400000 call, so that
 * call carries both PUT_FLAG_FIRST and PUT_FLAG_COMPLETE, passes codAtendimento as the key and
 * returns the stored id, which put copies back into the entity.
 */
package br.net.rallazo.Class.Fechamento.Ativacao;

import br.net.rallazo.Class.Converter.Fechamento.DadosAtivacaoConverter;
import br.net.rallazo.Class.Converter.Fechamento.DadosMapeamentoIntegradoConverter;
import br.net.rallazo.Class.Fechamento.DadosMapeamentoIntegrado;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor that writes AtivarPlano records; a property id of 0 in a collect call marks a null value.
 */
public final class AtivarPlanoCursor extends Cursor<AtivarPlano> {
    private static final AtivarPlanoInfo.AtivarPlanoIdGetter idGetter = AtivarPlanoInfo.idGetter;
    private static final int dadosAtivacaoId = AtivarPlanoInfo.dadosAtivacaoProperty.id;
    private static final int dadosMapeamentoIntegradoId = AtivarPlanoInfo.dadosMapeamentoIntegradoProperty.id;

    /**
     * Converters are held per cursor, not statically, and each is called only for a non-null
     * value.
     */
    private final DadosAtivacaoConverter dadosAtivacaoConverter = new DadosAtivacaoConverter();

    private final DadosMapeamentoIntegradoConverter dadosMapeamentoIntegradoConverter = new DadosMapeamentoIntegradoConverter();

    public AtivarPlanoCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, AtivarPlanoInfo.instance, boxStore);
    }

    @Override
    public final long getId(AtivarPlano entity) {
        return idGetter.getId(entity);
    }

    @Override
    public final long put(AtivarPlano entity) {
        DadosAtivacao dadosAtivacao = entity.getDadosAtivacao();
        int __idDadosAtivacao = dadosAtivacao != null ? dadosAtivacaoId : 0;
        DadosMapeamentoIntegrado dadosMapeamentoIntegrado = entity.getDadosMapeamentoIntegrado();
        int __idDadosMapeamentoIntegrado = dadosMapeamentoIntegrado != null ? dadosMapeamentoIntegradoId : 0;
        Long codAtendimento = entity.getCodAtendimento();
        // The converters run only when the property id is non-zero, so a null
        // dadosMapeamentoIntegrado is sent as id 0 with null and never reaches its converter. The
        // last two string slots stay empty.
        long __assignedId = collect400000(cursor, codAtendimento != null ? codAtendimento : 0, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __idDadosAtivacao, __idDadosAtivacao != 0 ? dadosAtivacaoConverter.convertToDatabaseValue(dadosAtivacao) : null, __idDadosMapeamentoIntegrado, __idDadosMapeamentoIntegrado != 0 ? dadosMapeamentoIntegradoConverter.convertToDatabaseValue(dadosMapeamentoIntegrado) : null, 0, null, 0, null);
        // codAtendimento is the record key: if it was null the key was 0, and this stores the id
        // the store assigned.
        entity.setCodAtendimento(__assignedId);
        return __assignedId;
    }

    static final class AtivarPlanoCursorFactory implements CursorFactory<AtivarPlano> {
        @Override
        public Cursor<AtivarPlano> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new AtivarPlanoCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}

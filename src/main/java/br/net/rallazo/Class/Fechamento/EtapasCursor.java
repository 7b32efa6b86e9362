/*
 * Writes Etapas objects into ObjectBox. put reads the thirteen Boolean flags through their getters
 * and turns each into 1 or 0 paired with its property id, using id 0 when the flag is null. It
 * sends them in three batches, and the last batch carries the entity's id as the key. The id the
 * store returns is set back on the entity with setId. getId reads the key through EtapasInfo's id
 * getter, and the nested factory builds the cursor for a transaction.
 */
package br.net.rallazo.Class.Fechamento;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class EtapasCursor extends Cursor<Etapas> {
    /**
     * These property ids come from EtapasInfo once, when the class loads, and put pairs them with
     * the flag values.
     */
    private static final EtapasInfo.EtapasIdGetter idProperty = EtapasInfo.idGetter;
    private static final int ativarPlanoId = EtapasInfo.ativarPlanoProperty.id;
    private static final int dadosMapeamentoId = EtapasInfo.dadosMapeamentoProperty.id;
    private static final int anexarImagemId = EtapasInfo.anexarImagemProperty.id;
    private static final int assinaturaId = EtapasInfo.assinaturaProperty.id;
    private static final int fechamentoId = EtapasInfo.fechamentoProperty.id;
    private static final int fechadoId = EtapasInfo.fechadoProperty.id;
    private static final int osAssinadaId = EtapasInfo.osAssinadaProperty.id;
    private static final int movimentaoEstoqueSAPId = EtapasInfo.movimentaoEstoqueSAPProperty.id;
    private static final int devolucaoSAPId = EtapasInfo.devolucaoSAPProperty.id;
    private static final int provisionadoId = EtapasInfo.provisionadoProperty.id;
    private static final int naoProvisionadoId = EtapasInfo.naoProvisionadoProperty.id;
    private static final int serialVendaId = EtapasInfo.serialVendaProperty.id;
    private static final int servicosCobradosId = EtapasInfo.servicosCobradosProperty.id;

    /**
     * Wraps the native cursor handle for this transaction, with EtapasInfo.instance as the entity
     * description.
     */
    public EtapasCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, EtapasInfo.instance, boxStore);
    }

    /**
     * Returns the key read by EtapasInfo's id getter, the same value put sends as its key.
     */
    @Override
    public final long getId(Etapas entity) {
        return idProperty.getId(entity);
    }

    // Writes the properties in batches; a property id of 0 marks a null value.
    @Override
    public final long put(Etapas entity) {
        // Each __idN is either the property id of a non-null flag or 0, and the value expressions
        // below test it before unboxing.
        int __id1;
        int __id2;
        int __id3;
        int __id4;
        int __id5;
        int __id6;
        int __id7;
        int __id8;
        int __id9;
        int __id10;
        int __id11;
        int __id12;
        int __id13;
        Boolean ativarPlano = entity.getAtivarPlano();
        if (ativarPlano != null) {
            __id1 = ativarPlanoId;
        } else {
            __id1 = 0;
        }
        Boolean dadosMapeamento = entity.getDadosMapeamento();
        if (dadosMapeamento != null) {
            __id2 = dadosMapeamentoId;
        } else {
            __id2 = 0;
        }
        Boolean anexarImagem = entity.getAnexarImagem();
        if (anexarImagem != null) {
            __id3 = anexarImagemId;
        } else {
            __id3 = 0;
        }
        Boolean assinatura = entity.getAssinatura();
        if (assinatura != null) {
            __id4 = assinaturaId;
        } else {
            __id4 = 0;
        }
        Boolean fechamento = entity.getFechamento();
        if (fechamento != null) {
            __id5 = fechamentoId;
        } else {
            __id5 = 0;
        }
        Boolean fechado = entity.getFechado();
        if (fechado != null) {
            __id6 = fechadoId;
        } else {
            __id6 = 0;
        }
        // First batch, flagged 1, puts six flags in the numeric slots. The other slots (null
        // objects, float, double) get id 0. Each value is 1 only for a non-null true. For example,
        // fechado = Boolean.FALSE gives its id and 0, while null gives id 0 and 0. The id test
        // comes first, so booleanValue is never called on null.
        Cursor.collect313311(this.cursor, 0L, 1, 0, null, 0, null, 0, null, 0, null, __id1, (__id1 == 0 || !ativarPlano.booleanValue()) ? 0 : 1, __id2, (__id2 == 0 || !dadosMapeamento.booleanValue()) ? 0 : 1, __id3, (__id3 == 0 || !anexarImagem.booleanValue()) ? 0 : 1, __id4, (__id4 == 0 || !assinatura.booleanValue()) ? 0 : 1, __id5, (__id5 == 0 || !fechamento.booleanValue()) ? 0 : 1, __id6, (__id6 == 0 || !fechado.booleanValue()) ? 0 : 1, 0, 0.0f, 0, 0.0d);
        Boolean osAssinada = entity.getOsAssinada();
        if (osAssinada != null) {
            __id7 = osAssinadaId;
        } else {
            __id7 = 0;
        }
        Boolean movimentaoEstoqueSAP = entity.getMovimentaoEstoqueSAP();
        if (movimentaoEstoqueSAP != null) {
            __id8 = movimentaoEstoqueSAPId;
        } else {
            __id8 = 0;
        }
        Boolean devolucaoSAP = entity.getDevolucaoSAP();
        if (devolucaoSAP != null) {
            __id9 = devolucaoSAPId;
        } else {
            __id9 = 0;
        }
        Boolean provisionado = entity.getProvisionado();
        if (provisionado != null) {
            __id10 = provisionadoId;
        } else {
            __id10 = 0;
        }
        // Middle batch, flagged 0, carrying four more flags with the same 1/0 encoding; its return
        // value is discarded.
        Cursor.collect004000(this.cursor, 0L, 0, __id7, (__id7 == 0 || !osAssinada.booleanValue()) ? 0 : 1, __id8, (__id8 == 0 || !movimentaoEstoqueSAP.booleanValue()) ? 0 : 1, __id9, (__id9 == 0 || !devolucaoSAP.booleanValue()) ? 0 : 1, __id10, (__id10 == 0 || !provisionado.booleanValue()) ? 0 : 1);
        // An id of null is sent as 0, so the store treats the object as new. After the no-arg
        // constructor, id stays null until it is set or filled from the JSON key "usuario".
        Long id = entity.getId();
        Boolean naoProvisionado = entity.getNaoProvisionado();
        if (naoProvisionado != null) {
            __id11 = naoProvisionadoId;
        } else {
            __id11 = 0;
        }
        Boolean serialVenda = entity.getSerialVenda();
        if (serialVenda != null) {
            __id12 = serialVendaId;
        } else {
            __id12 = 0;
        }
        Boolean servicosCobrados = entity.getServicosCobrados();
        if (servicosCobrados != null) {
            __id13 = servicosCobradosId;
        } else {
            __id13 = 0;
        }
        // Final call, flagged 2: it sends the key and the last three flags, with the fourth slot
        // unused, and returns the id the store used.
        long __assignedId = Cursor.collect004000(this.cursor, id != null ? id.longValue() : 0, 2, __id11, (__id11 == 0 || !naoProvisionado.booleanValue()) ? 0 : 1, __id12, (__id12 == 0 || !serialVenda.booleanValue()) ? 0 : 1, __id13, (__id13 == 0 || !servicosCobrados.booleanValue()) ? 0 : 1, 0, 0);
        // Stores the returned id on the entity, so a later put of the same object sends that id
        // instead of 0.
        entity.setId(__assignedId);
        return __assignedId;
    }

    /**
     * Lets the store create an EtapasCursor for each transaction and native cursor handle.
     */
    static final class EtapasCursorFactory implements CursorFactory<Etapas> {
        @Override
        public Cursor<Etapas> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new EtapasCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}

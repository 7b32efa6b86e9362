/*
 * Describes the Etapas entity to ObjectBox: a Long id plus thirteen Boolean flags, each a Property
 * descriptor collected in allProperties, with the id descriptor exposed as the primary key. The
 * EntityInfo methods return these static values together with entity id 1 and a cursor factory
 * from EtapasCursor. Everything is built once when the class loads and shared by all callers.
 */
package br.net.rallazo.Class.Fechamento;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class EtapasInfo implements EntityInfo<Etapas> {
    public final static Class<Etapas> entityClass = Etapas.class;

    public final static CursorFactory<Etapas> cursorFactory = new EtapasCursor.EtapasCursorFactory();

    /**
     * Must stay above the descriptors, which each pass it as their owner during static
     * initialization.
     */
    public final static EtapasInfo instance = new EtapasInfo();

    /**
     * Only descriptor flagged as id. Here, unlike DadosFechamentoInfo, position and model id run
     * in step, from 0 and 1 up to 13 and 14.
     */
    public static final Property<Etapas> idProperty = new Property<>(instance, 0, 1, Long.class, "id", true, "id");

    public static final Property<Etapas> ativarPlanoProperty = new Property<>(instance, 1, 2, Boolean.class, "ativarPlano");

    public static final Property<Etapas> dadosMapeamentoProperty = new Property<>(instance, 2, 3, Boolean.class, "dadosMapeamento");

    public static final Property<Etapas> anexarImagemProperty = new Property<>(instance, 3, 4, Boolean.class, "anexarImagem");

    public static final Property<Etapas> assinaturaProperty = new Property<>(instance, 4, 5, Boolean.class, "assinatura");

    public static final Property<Etapas> fechamentoProperty = new Property<>(instance, 5, 6, Boolean.class, "fechamento");

    public static final Property<Etapas> fechadoProperty = new Property<>(instance, 6, 7, Boolean.class, "fechado");

    public static final Property<Etapas> osAssinadaProperty = new Property<>(instance, 7, 8, Boolean.class, "osAssinada");

    public static final Property<Etapas> movimentaoEstoqueSAPProperty = new Property<>(instance, 8, 9, Boolean.class, "movimentaoEstoqueSAP");

    public static final Property<Etapas> devolucaoSAPProperty = new Property<>(instance, 9, 10, Boolean.class, "devolucaoSAP");

    public static final Property<Etapas> provisionadoProperty = new Property<>(instance, 10, 11, Boolean.class, "provisionado");

    public static final Property<Etapas> naoProvisionadoProperty = new Property<>(instance, 11, 12, Boolean.class, "naoProvisionado");

    public static final Property<Etapas> serialVendaProperty = new Property<>(instance, 12, 13, Boolean.class, "serialVenda");

    public static final Property<Etapas> servicosCobradosProperty = new Property<>(instance, 13, 14, Boolean.class, "servicosCobrados");

    /**
     * The index in this array equals the first constructor argument of each descriptor, so the
     * order must not be shuffled.
     */
    public static final Property<Etapas>[] allProperties = new Property[]{
            idProperty,
            ativarPlanoProperty,
            dadosMapeamentoProperty,
            anexarImagemProperty,
            assinaturaProperty,
            fechamentoProperty,
            fechadoProperty,
            osAssinadaProperty,
            movimentaoEstoqueSAPProperty,
            devolucaoSAPProperty,
            provisionadoProperty,
            naoProvisionadoProperty,
            serialVendaProperty,
            servicosCobradosProperty
    };

    /**
     * The same descriptor as idProperty under another name; getIdProperty returns it.
     */
    public final static Property<Etapas> primaryKeyProperty = idProperty;

    @Override
    public Class<Etapas> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "Etapas";
    }

    @Override
    public String getDbName() {
        return "Etapas";
    }

    @Override
    public int getEntityId() {
        // Model entity id; DadosFechamentoInfo uses 2.
        return 1;
    }

    @Override
    public Property<Etapas> getIdProperty() {
        return primaryKeyProperty;
    }

    @Override
    public Property<Etapas>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public IdGetter<Etapas> getIdGetter() {
        return idGetter;
    }

    @Override
    public CursorFactory<Etapas> getCursorFactory() {
        return cursorFactory;
    }

    static final class EtapasIdGetter implements IdGetter<Etapas> {
        @Override
        public long getId(Etapas entity) {
            Long id = entity.getId();
            // A null id becomes 0, which ObjectBox reads as no id yet, so a put stores it as a new
            // object.
            return id != null ? id : 0;
        }
    }

    static final EtapasInfo.EtapasIdGetter idGetter = new EtapasInfo.EtapasIdGetter();


}

/*
 * Describes AtivarPlano to ObjectBox: codAtendimento is the key, and two properties hold
 * DadosAtivacao and DadosMapeamentoIntegrado as strings through their converters. The static
 * fields are built once, in declaration order. AtivarPlanoCursor takes its property ids and id
 * getter from here.
 */
package br.net.rallazo.Class.Fechamento.Ativacao;

import br.net.rallazo.Class.Converter.Fechamento.DadosAtivacaoConverter;
import br.net.rallazo.Class.Converter.Fechamento.DadosMapeamentoIntegradoConverter;
import br.net.rallazo.Class.Fechamento.DadosMapeamentoIntegrado;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Metadata that maps the AtivarPlano entity onto ObjectBox: entity id 8, each property's array index
 * one less than its stored id.
 */
public final class AtivarPlanoInfo implements EntityInfo<AtivarPlano> {
    public final static Class<AtivarPlano> entityClass = AtivarPlano.class;

    public final static CursorFactory<AtivarPlano> cursorFactory = new AtivarPlanoCursor.AtivarPlanoCursorFactory();

    /**
     * Created before the Property fields, which pass it as their owner; after them they would get
     * null.
     */
    public final static AtivarPlanoInfo instance = new AtivarPlanoInfo();

    public static final Property<AtivarPlano> codAtendimentoProperty = new Property<>(instance, 0, 1, Long.class, "codAtendimento", true, "codAtendimento");

    /**
     * The stored type is String.class while the Java field is a DadosAtivacao; the trailing
     * converter and custom-type arguments link the two.
     */
    public static final Property<AtivarPlano> dadosAtivacaoProperty = new Property<>(instance, 1, 2, String.class, "dadosAtivacao", false, "dadosAtivacao", DadosAtivacaoConverter.class, DadosAtivacao.class);

    /**
     * The same pattern applies to DadosMapeamentoIntegrado: it is kept as a String column and
     * converted by DadosMapeamentoIntegradoConverter.
     */
    public static final Property<AtivarPlano> dadosMapeamentoIntegradoProperty = new Property<>(instance, 2, 3, String.class, "dadosMapeamentoIntegrado", false, "dadosMapeamentoIntegrado", DadosMapeamentoIntegradoConverter.class, DadosMapeamentoIntegrado.class);

    /**
     * Array order follows the ordinals 0 to 2.
     */
    public static final Property<AtivarPlano>[] allProperties = new Property[]{
            codAtendimentoProperty,
            dadosAtivacaoProperty,
            dadosMapeamentoIntegradoProperty
    };

    public final static Property<AtivarPlano> idProperty = codAtendimentoProperty;

    @Override
    public Class<AtivarPlano> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "AtivarPlano";
    }

    @Override
    public String getDbName() {
        return "AtivarPlano";
    }

    @Override
    public int getEntityId() {
        return 8;
    }

    @Override
    public Property<AtivarPlano> getIdProperty() {
        return idProperty;
    }

    @Override
    public Property<AtivarPlano>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public IdGetter<AtivarPlano> getIdGetter() {
        return idGetter;
    }

    @Override
    public CursorFactory<AtivarPlano> getCursorFactory() {
        return cursorFactory;
    }

    /**
     * A null key maps to 0, which ObjectBox reads as a new object on put.
     */
    static final class AtivarPlanoIdGetter implements IdGetter<AtivarPlano> {
        @Override
        public long getId(AtivarPlano entity) {
            Long id = entity.getCodAtendimento();
            return id != null ? id : 0;
        }
    }

    /**
     * Stateless shared instance that AtivarPlanoCursor copies into its own static field.
     */
    static final AtivarPlanoIdGetter idGetter = new AtivarPlanoIdGetter();
}

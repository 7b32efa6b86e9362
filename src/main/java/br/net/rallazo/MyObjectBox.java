/*
 * Builds the ObjectBox model in code from the Info classes listed in ENTIDADES. modelo turns each
 * entity and property into model entries with ids, uids, types and flags. builder pairs those
 * model bytes with each Info, so the store can map entities to cursors. The uids come from the
 * ids, so the Info ids are the single source of the schema.
 */
package br.net.rallazo;

import java.lang.reflect.Field;

import br.net.rallazo.Class.Atendimento.AtendimentoInfo;
import br.net.rallazo.Class.Atendimento.StatusTecnicoAtendimentoInfo;
import br.net.rallazo.Class.Estoque.Equipamento.EquipamentoInfo;
import br.net.rallazo.Class.Estoque.Material.MaterialInfo;
import br.net.rallazo.Class.Fechamento.Ativacao.AtivarPlanoInfo;
import br.net.rallazo.Class.Fechamento.DadosFechamentoInfo;
import br.net.rallazo.Class.Fechamento.EtapasInfo;
import br.net.rallazo.Class.Fechamento.Imagem.ImagensSalvasInfo;
import br.net.rallazo.Class.Tecnico.LoginInfo;
import io.objectbox.BoxStoreBuilder;
import io.objectbox.EntityInfo;
import io.objectbox.ModelBuilder;
import io.objectbox.Property;
import io.objectbox.model.EntityFlags;
import io.objectbox.model.PropertyFlags;
import io.objectbox.model.PropertyType;

/**
 * The store's model: every entity's Info, each entity and property under the ids its Info gives.
 */
public final class MyObjectBox {
    /**
     * Each Info here enters both the model and the builder registration, in this order; an entity
     * left out of this array is never stored.
     */
    static final EntityInfo<?>[] ENTIDADES = {
            EtapasInfo.instance,
            DadosFechamentoInfo.instance,
            AtendimentoInfo.instance,
            StatusTecnicoAtendimentoInfo.instance,
            LoginInfo.instance,
            EquipamentoInfo.instance,
            MaterialInfo.instance,
            AtivarPlanoInfo.instance,
            ImagensSalvasInfo.instance
    };

    private MyObjectBox() {
    }

    public static BoxStoreBuilder builder() {
        // The model must be built before any entity is registered; both come from the same array,
        // so they cover the same entities.
        BoxStoreBuilder builder = new BoxStoreBuilder(modelo());
        for (EntityInfo<?> info : ENTIDADES) {
            builder.entity(info);
        }
        return builder;
    }

    private static byte[] modelo() {
        ModelBuilder modelo = new ModelBuilder();
        int ultimaEntidade = 0;
        for (EntityInfo<?> info : ENTIDADES) {
            ModelBuilder.EntityBuilder entidade = modelo.entity(info.getEntityName());
            // USE_NO_ARG_CONSTRUCTOR makes the store build objects through the no-arg constructor,
            // so each entity listed needs one.
            entidade.id(info.getEntityId(), uid(info.getEntityId(), 0)).flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);
            int ultimaPropriedade = 0;
            for (Property<?> propriedade : info.getAllProperties()) {
                // The id property gets ID_SELF_ASSIGNABLE, so keys set by the app, such as
                // codTecnico, are kept rather than replaced.
                int flags = propriedade.isId ? PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE : 0;
                // The Property name must equal the Java field name: if no field with that name is
                // found, campoPrimitivo returns false and the property is flagged non-primitive.
                if (!campoPrimitivo(info.getEntityClass(), propriedade.name)) {
                    flags |= PropertyFlags.NON_PRIMITIVE_TYPE;
                }
                entidade.property(propriedade.dbName, tipo(propriedade.type))
                        .id(propriedade.id, uid(info.getEntityId(), propriedade.id)).flags(flags);
                // Tracks the highest property id; for Login, ids 1 to 5 give lastPropertyId 5 and
                // uid(5, 5).
                ultimaPropriedade = Math.max(ultimaPropriedade, propriedade.id);
            }
            entidade.lastPropertyId(ultimaPropriedade, uid(info.getEntityId(), ultimaPropriedade));
            entidade.entityDone();
            ultimaEntidade = Math.max(ultimaEntidade, info.getEntityId());
        }
        // The highest entity id among those listed, with uid(id, 0) as its uid.
        modelo.lastEntityId(ultimaEntidade, uid(ultimaEntidade, 0));
        return modelo.build();
    }

    private static long uid(int entidade, int propriedade) {
        // A fixed base plus entidade*1000 + propriedade; for example, uid(5, 3) is base + 5003.
        // Property ids must stay under 1000, or uid(5, 1000) would equal uid(6, 0). Because uids
        // are derived, renumbering an id changes its uid.
        return 0x5A11A2000000L + entidade * 1000L + propriedade;
    }

    private static boolean campoPrimitivo(Class<?> classe, String nome) {
        // Walks up the class hierarchy, so a field inherited from a superclass is still found; it
        // stops at the first class that declares the name.
        for (Class<?> c = classe; c != null; c = c.getSuperclass()) {
            try {
                Field campo = c.getDeclaredField(nome);
                return campo.getType().isPrimitive();
            } catch (NoSuchFieldException e) {
                // the field may be declared in a superclass
            }
        }
        // Reached only when no class in the chain declares the name.
        return false;
    }

    private static int tipo(Class<?> classe) {
        // A boxed type and its primitive map to the same PropertyType; any other class, including
        // converter-backed properties declared String.class, falls through to String.
        if (classe == Boolean.class || classe == boolean.class) return PropertyType.Bool;
        if (classe == Integer.class || classe == int.class) return PropertyType.Int;
        if (classe == Long.class || classe == long.class) return PropertyType.Long;
        if (classe == Double.class || classe == double.class) return PropertyType.Double;
        if (classe == Float.class || classe == float.class) return PropertyType.Float;
        if (classe == java.util.Date.class) return PropertyType.Date;
        if (classe == byte[].class) return PropertyType.ByteVector;
        return PropertyType.String;
    }
}

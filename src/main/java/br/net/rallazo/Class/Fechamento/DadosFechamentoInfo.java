/*
 * Describes to ObjectBox how DadosFechamento objects map to stored properties: one Property
 * descriptor per persisted field, gathered in allProperties, with codAtendimento as the key. The
 * store reaches the entity only through the EntityInfo methods, which hand back the static class,
 * name, entity id 2, property array, id getter and a cursor factory from DadosFechamentoCursor.
 * Several fields are kept as String columns and turned into lists or objects by the converter
 * classes named in their descriptors. All state is static and built once when the class loads, so
 * every caller shares the same descriptors.
 */
package br.net.rallazo.Class.Fechamento;

import br.net.rallazo.Class.Converter.Estoque.MovimentcaoEquipamentoConverter;
import br.net.rallazo.Class.Converter.Estoque.MovimentcaoEquipamentoSAPConverter;
import br.net.rallazo.Class.Converter.Estoque.MovimentcaoMaterialConverter;
import br.net.rallazo.Class.Converter.Estoque.MovimentcaoMaterialSAPConverter;
import br.net.rallazo.Class.Converter.Fechamento.DadosMapeamentoIntegradoConverter;
import br.net.rallazo.Class.Converter.ModeloEquipamentoConverter;
import br.net.rallazo.Class.Converter.Servico.ServicoConverter;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.List;

public final class DadosFechamentoInfo implements EntityInfo<DadosFechamento> {
    public final static Class<DadosFechamento> entityClass = DadosFechamento.class;

    /**
     * Shared factory handed out by getCursorFactory; ObjectBox uses it to create the cursors for
     * this entity.
     */
    public final static CursorFactory<DadosFechamento> cursorFactory = new DadosFechamentoCursor.DadosFechamentoCursorFactory();

    /**
     * Created before any Property field because each descriptor below passes instance as its
     * owner; moved below them, the descriptors would receive null during static initialization.
     */
    public final static DadosFechamentoInfo instance = new DadosFechamentoInfo();

    /**
     * Arguments follow ObjectBox's Property constructor: position in allProperties, property id in
     * the model, Java type and field name, then for this one the id flag true and the database
     * name. That flag makes codAtendimento the key, later also exposed as idProperty.
     */
    public static final Property<DadosFechamento> codAtendimentoProperty = new Property<>(instance, 0, 1, Long.class, "codAtendimento", true, "codAtendimento");

    public static final Property<DadosFechamento> dataInicioAtendimentoProperty = new Property<>(instance, 1, 2, String.class, "dataInicioAtendimento");

    public static final Property<DadosFechamento> justificativaReagendamentoProperty = new Property<>(instance, 2, 3, String.class, "justificativaReagendamento");

    public static final Property<DadosFechamento> codTecnicoProperty = new Property<>(instance, 3, 4, Long.class, "codTecnico");

    public static final Property<DadosFechamento> obsFechamentoProperty = new Property<>(instance, 4, 5, String.class, "obsFechamento");

    public static final Property<DadosFechamento> idFechamentoProperty = new Property<>(instance, 5, 6, Long.class, "idFechamento");

    public static final Property<DadosFechamento> reagendarClienteProperty = new Property<>(instance, 6, 7, String.class, "reagendarCliente");

    public static final Property<DadosFechamento> dadosMapeamentoProperty = new Property<>(instance, 7, 8, String.class, "dadosMapeamento");

    public static final Property<DadosFechamento> idInterfaceProperty = new Property<>(instance, 8, 9, Long.class, "idInterface");

    public static final Property<DadosFechamento> lacreProperty = new Property<>(instance, 9, 10, String.class, "lacre");

    public static final Property<DadosFechamento> maconuProperty = new Property<>(instance, 10, 11, String.class, "maconu");

    public static final Property<DadosFechamento> idSaidaCaixaEscolhidaProperty = new Property<>(instance, 11, 12, String.class, "idSaidaCaixaEscolhida");

    public static final Property<DadosFechamento> geraCobrancaProperty = new Property<>(instance, 12, 13, String.class, "geraCobranca");

    public static final Property<DadosFechamento> idLocationCMProperty = new Property<>(instance, 13, 14, Long.class, "idLocationCM");

    public static final Property<DadosFechamento> idComponenteCMProperty = new Property<>(instance, 14, 15, String.class, "idComponenteCM");

    public static final Property<DadosFechamento> idPortaComponenteCMProperty = new Property<>(instance, 15, 16, String.class, "idPortaComponenteCM");

    public static final Property<DadosFechamento> centroDeCustoProperty = new Property<>(instance, 16, 17, String.class, "centroDeCusto");

    public static final Property<DadosFechamento> idFilialSapProperty = new Property<>(instance, 17, 18, Long.class, "idFilialSap");

    public static final Property<DadosFechamento> docEntryProperty = new Property<>(instance, 18, 19, String.class, "docEntry");

    /**
     * The first number keeps counting positions (19 here) while the model id jumps to 28. From
     * here on the two sequences differ, for example serialVenda is 23 against 42 and
     * positionGeraCobranca is 25 against 20, so neither can be worked out from the other when a
     * field is added.
     */
    public static final Property<DadosFechamento> wifiUsuarioProperty = new Property<>(instance, 19, 28, String.class, "wifiUsuario");

    public static final Property<DadosFechamento> wifiSenhaProperty = new Property<>(instance, 20, 29, String.class, "wifiSenha");

    public static final Property<DadosFechamento> serialEquipamentoProperty = new Property<>(instance, 21, 30, String.class, "serialEquipamento");

    public static final Property<DadosFechamento> sinalColetadoProperty = new Property<>(instance, 22, 31, String.class, "sinalColetado");

    public static final Property<DadosFechamento> serialVendaProperty = new Property<>(instance, 23, 42, String.class, "serialVenda");

    /**
     * Descriptors with a converter store a String column and also name the converter class and the
     * type the entity field holds; here the column text becomes a ModeloEquipamento.
     */
    public static final Property<DadosFechamento> modeloEquipamentoProperty = new Property<>(instance, 24, 33, String.class, "modeloEquipamento", false, "modeloEquipamento", ModeloEquipamentoConverter.class, ModeloEquipamento.class);

    public static final Property<DadosFechamento> positionGeraCobrancaProperty = new Property<>(instance, 25, 20, Integer.class, "positionGeraCobranca");

    public static final Property<DadosFechamento> positionTipoFechamentoProperty = new Property<>(instance, 26, 21, Integer.class, "positionTipoFechamento");

    public static final Property<DadosFechamento> positionFornecedorProperty = new Property<>(instance, 27, 32, Integer.class, "positionFornecedor");

    /**
     * The custom type is the raw List, so the element type is decided only by the converter.
     * movimentacaoRetirada reuses this same equipment converter, and baixaEquipamento and
     * devolucaoEquipamento share the SAP equipment one.
     */
    public static final Property<DadosFechamento> movimentacaoEquipamentoProperty = new Property<>(instance, 28, 22, String.class, "movimentacaoEquipamento", false, "movimentacaoEquipamento", MovimentcaoEquipamentoConverter.class, List.class);

    public static final Property<DadosFechamento> movimentacaoMaterialProperty = new Property<>(instance, 29, 23, String.class, "movimentacaoMaterial", false, "movimentacaoMaterial", MovimentcaoMaterialConverter.class, List.class);

    public static final Property<DadosFechamento> movimentacaoRetiradaProperty = new Property<>(instance, 30, 24, String.class, "movimentacaoRetirada", false, "movimentacaoRetirada", MovimentcaoEquipamentoConverter.class, List.class);

    public static final Property<DadosFechamento> baixaEquipamentoProperty = new Property<>(instance, 31, 25, String.class, "baixaEquipamento", false, "baixaEquipamento", MovimentcaoEquipamentoSAPConverter.class, List.class);

    public static final Property<DadosFechamento> baixaMaterialProperty = new Property<>(instance, 32, 26, String.class, "baixaMaterial", false, "baixaMaterial", MovimentcaoMaterialSAPConverter.class, List.class);

    public static final Property<DadosFechamento> devolucaoEquipamentoProperty = new Property<>(instance, 33, 27, String.class, "devolucaoEquipamento", false, "devolucaoEquipamento", MovimentcaoEquipamentoSAPConverter.class, List.class);

    public static final Property<DadosFechamento> movimentouEquipamentoProperty = new Property<>(instance, 34, 34, Boolean.class, "movimentouEquipamento");

    public static final Property<DadosFechamento> movimentouMaterialProperty = new Property<>(instance, 35, 35, Boolean.class, "movimentouMaterial");

    public static final Property<DadosFechamento> movimentouEquipamentoClienteProperty = new Property<>(instance, 36, 36, Boolean.class, "movimentouEquipamentoCliente");

    public static final Property<DadosFechamento> idEmpresaProperty = new Property<>(instance, 37, 37, Long.class, "idEmpresa");

    public static final Property<DadosFechamento> obsFechamentoLogProperty = new Property<>(instance, 38, 38, String.class, "obsFechamentoLog");

    /**
     * Converted into a single DadosMapeamentoIntegrado object, unlike dadosMapeamento at position
     * 7, which stays a plain String.
     */
    public static final Property<DadosFechamento> dadosMapeamentoIntegradoProperty = new Property<>(instance, 39, 39, String.class, "dadosMapeamentoIntegrado", false, "dadosMapeamentoIntegrado", DadosMapeamentoIntegradoConverter.class, DadosMapeamentoIntegrado.class);

    public static final Property<DadosFechamento> idServicoSelecionadoProperty = new Property<>(instance, 40, 41, Long.class, "idServicoSelecionado");

    /**
     * Selected services are kept as a converted list, next to the single idServicoSelecionado Long
     * just above.
     */
    public static final Property<DadosFechamento> idsServicosSelecionadosProperty = new Property<>(instance, 41, 43, String.class, "idsServicosSelecionados", false, "idsServicosSelecionados", ServicoConverter.class, List.class);

    /**
     * Each element sits at the index given as the first constructor argument of its descriptor, 0
     * through 41, so a new property goes at the end with the next index.
     */
    public static final Property<DadosFechamento>[] allProperties = new Property[]{
            codAtendimentoProperty,
            dataInicioAtendimentoProperty,
            justificativaReagendamentoProperty,
            codTecnicoProperty,
            obsFechamentoProperty,
            idFechamentoProperty,
            reagendarClienteProperty,
            dadosMapeamentoProperty,
            idInterfaceProperty,
            lacreProperty,
            maconuProperty,
            idSaidaCaixaEscolhidaProperty,
            geraCobrancaProperty,
            idLocationCMProperty,
            idComponenteCMProperty,
            idPortaComponenteCMProperty,
            centroDeCustoProperty,
            idFilialSapProperty,
            docEntryProperty,
            wifiUsuarioProperty,
            wifiSenhaProperty,
            serialEquipamentoProperty,
            sinalColetadoProperty,
            serialVendaProperty,
            modeloEquipamentoProperty,
            positionGeraCobrancaProperty,
            positionTipoFechamentoProperty,
            positionFornecedorProperty,
            movimentacaoEquipamentoProperty,
            movimentacaoMaterialProperty,
            movimentacaoRetiradaProperty,
            baixaEquipamentoProperty,
            baixaMaterialProperty,
            devolucaoEquipamentoProperty,
            movimentouEquipamentoProperty,
            movimentouMaterialProperty,
            movimentouEquipamentoClienteProperty,
            idEmpresaProperty,
            obsFechamentoLogProperty,
            dadosMapeamentoIntegradoProperty,
            idServicoSelecionadoProperty,
            idsServicosSelecionadosProperty
    };

    /**
     * Alias so getIdProperty returns the codAtendimento descriptor, the only one built with the id
     * flag set.
     */
    public final static Property<DadosFechamento> idProperty = codAtendimentoProperty;

    @Override
    public Class<DadosFechamento> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        // The entity name and the database name are the same string.
        return "DadosFechamento";
    }

    @Override
    public String getDbName() {
        return "DadosFechamento";
    }

    @Override
    public int getEntityId() {
        // Entity id in the ObjectBox model; EtapasInfo returns 1, so this value tells the two
        // entities apart.
        return 2;
    }

    @Override
    public Property<DadosFechamento> getIdProperty() {
        return idProperty;
    }

    @Override
    public Property<DadosFechamento>[] getAllProperties() {
        // Returns the shared array itself, so anything written into it would be seen by every
        // later caller.
        return allProperties;
    }

    @Override
    public IdGetter<DadosFechamento> getIdGetter() {
        // Returns the static idGetter declared at the end of the class; the field is read at call
        // time, after class initialization has assigned it.
        return idGetter;
    }

    @Override
    public CursorFactory<DadosFechamento> getCursorFactory() {
        return cursorFactory;
    }

    static final class DadosFechamentoIdGetter implements IdGetter<DadosFechamento> {
        @Override
        public long getId(DadosFechamento entity) {
            Long id = entity.getCodAtendimento();
            // A null codAtendimento becomes 0, which ObjectBox reads as an object with no id yet,
            // so a put assigns a new id instead of overwriting an existing one.
            return id != null ? id : 0;
        }
    }

    /**
     * One stateless instance serves every call to getIdGetter.
     */
    static final DadosFechamentoIdGetter idGetter = new DadosFechamentoIdGetter();


}

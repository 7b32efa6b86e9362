/*
 * Describes Atendimento to ObjectBox: one Property per field with its ordinal, stored id, Java
 * type and name, plus the entity's names, id, key property, id getter and cursor factory. Stored
 * ids run from 1 to 42 in field order, and allProperties holds the properties in that same order.
 * Six properties are stored as String through converter classes and also record the Java type they
 * stand for. AtendimentoCursor reads its property ids and its id getter from here, so a change to
 * one class needs the matching change in the other.
 */
package br.net.rallazo.Class.Atendimento;

import br.net.rallazo.Class.Converter.Atendimento.DadosMapeamentoConverter;
import br.net.rallazo.Class.Converter.Atendimento.EnderecoContratoConverter;
import br.net.rallazo.Class.Converter.Atendimento.FechamentoListConverter;
import br.net.rallazo.Class.Converter.Atendimento.FornecedorEquipamentoListConverter;
import br.net.rallazo.Class.Converter.Atendimento.RegraMovimentacaoConverter;
import br.net.rallazo.Class.Converter.Servico.ServicoListConverter;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;
import java.util.List;

/**
 * Metadata that maps the Atendimento entity onto ObjectBox: entity id 3, each property's array index
 * one less than its stored id.
 */
public final class AtendimentoInfo implements EntityInfo<Atendimento> {
    public final static Class<Atendimento> entityClass = Atendimento.class;

    /**
     * Created when the class loads and returned by getCursorFactory, so every cursor built from
     * this metadata is an AtendimentoCursor.
     */
    public final static CursorFactory<Atendimento> cursorFactory = new AtendimentoCursor.AtendimentoCursorFactory();

    /**
     * Declared before the Property fields because each Property is built from it, and static
     * initializers run top to bottom.
     */
    public final static AtendimentoInfo instance = new AtendimentoInfo();

    /**
     * The key property: ordinal 0, id 1, with the true flag marking it as the id. idProperty below
     * refers to this same object.
     */
    public static final Property<Atendimento> codAtendimentoProperty = new Property<>(instance, 0, 1, Long.class, "codAtendimento", true, "codAtendimento");

    /**
     * Plain properties use the short constructor: ordinal, stored id, boxed Java type and name.
     */
    public static final Property<Atendimento> codClienteProperty = new Property<>(instance, 1, 2, Long.class, "codCliente");

    public static final Property<Atendimento> codContratoProperty = new Property<>(instance, 2, 3, Long.class, "codContrato");

    public static final Property<Atendimento> codContratoAntigoProperty = new Property<>(instance, 3, 4, Long.class, "codContratoAntigo");

    public static final Property<Atendimento> nomeClienteProperty = new Property<>(instance, 4, 5, String.class, "nomeCliente");

    public static final Property<Atendimento> tipoServicoProperty = new Property<>(instance, 5, 6, String.class, "tipoServico");

    public static final Property<Atendimento> statusContratoProperty = new Property<>(instance, 6, 7, String.class, "statusContrato");

    public static final Property<Atendimento> idEmpresaProperty = new Property<>(instance, 7, 8, Long.class, "idEmpresa");

    public static final Property<Atendimento> idFilialSapProperty = new Property<>(instance, 8, 9, Long.class, "idFilialSap");

    public static final Property<Atendimento> filialSapTecnicoProperty = new Property<>(instance, 9, 10, String.class, "filialSapTecnico");

    public static final Property<Atendimento> idTecnologiaProperty = new Property<>(instance, 10, 11, Long.class, "idTecnologia");

    public static final Property<Atendimento> idTipoContratoProperty = new Property<>(instance, 11, 12, Long.class, "idTipoContrato");

    public static final Property<Atendimento> condominioCMProperty = new Property<>(instance, 12, 13, Long.class, "condominioCM");

    public static final Property<Atendimento> docEntryProperty = new Property<>(instance, 13, 14, String.class, "docEntry");

    /**
     * Declared with Boolean.class, though AtendimentoCursor writes these flags as 1 or 0 numbers.
     */
    public static final Property<Atendimento> fechadoProperty = new Property<>(instance, 14, 15, Boolean.class, "fechado");

    public static final Property<Atendimento> observacaoProperty = new Property<>(instance, 15, 16, String.class, "observacao");

    public static final Property<Atendimento> justificativaReagendamentoProperty = new Property<>(instance, 16, 17, String.class, "justificativaReagendamento");

    public static final Property<Atendimento> movimentaEstoqueAtendimentoProperty = new Property<>(instance, 17, 18, Boolean.class, "movimentaEstoqueAtendimento");

    public static final Property<Atendimento> emiteCobrancaVisitaImprodutivaProperty = new Property<>(instance, 18, 19, Boolean.class, "emiteCobrancaVisitaImprodutiva");

    public static final Property<Atendimento> geraCobrancaVisitaUpgradeDowngradeProperty = new Property<>(instance, 19, 20, Boolean.class, "geraCobrancaVisitaUpgradeDowngrade");

    public static final Property<Atendimento> provisionaTelefoniaProperty = new Property<>(instance, 20, 21, Boolean.class, "provisionaTelefonia");

    public static final Property<Atendimento> reservaSaidaProperty = new Property<>(instance, 21, 22, Boolean.class, "reservaSaida");

    public static final Property<Atendimento> loginPadraoProperty = new Property<>(instance, 22, 23, Boolean.class, "loginPadrao");

    public static final Property<Atendimento> lacreProperty = new Property<>(instance, 23, 24, String.class, "lacre");

    public static final Property<Atendimento> mac_onuProperty = new Property<>(instance, 24, 25, String.class, "mac_onu");

    public static final Property<Atendimento> sinalONTProperty = new Property<>(instance, 25, 26, String.class, "sinalONT");

    public static final Property<Atendimento> serialEquipamentoProperty = new Property<>(instance, 26, 27, String.class, "serialEquipamento");

    public static final Property<Atendimento> wifiUsuarioProperty = new Property<>(instance, 27, 28, String.class, "wifiUsuario");

    public static final Property<Atendimento> wifiSenhaProperty = new Property<>(instance, 28, 29, String.class, "wifiSenha");

    public static final Property<Atendimento> modeloEquipamentoProperty = new Property<>(instance, 29, 30, String.class, "modeloEquipamento");

    public static final Property<Atendimento> tipoEquipamentoProperty = new Property<>(instance, 30, 31, String.class, "tipoEquipamento");

    public static final Property<Atendimento> idFornecedorEquipamentoProperty = new Property<>(instance, 31, 32, Long.class, "idFornecedorEquipamento");

    public static final Property<Atendimento> idRepetidoraProperty = new Property<>(instance, 32, 33, Long.class, "idRepetidora");

    public static final Property<Atendimento> idGatewayProperty = new Property<>(instance, 33, 34, Long.class, "idGateway");

    public static final Property<Atendimento> idInterfaceProperty = new Property<>(instance, 34, 35, Long.class, "idInterface");

    /**
     * Date.class here matches AtendimentoCursor writing the value as getTime() milliseconds.
     */
    public static final Property<Atendimento> ultimoProvisionamentoProperty = new Property<>(instance, 35, 36, Date.class, "ultimoProvisionamento");

    /**
     * Converter properties give String.class as the stored type, then the converter class and the
     * Java type it stands for. The false flag marks the property as not the id.
     */
    public static final Property<Atendimento> enderecoContratoProperty = new Property<>(instance, 36, 37, String.class, "enderecoContrato", false, "enderecoContrato", EnderecoContratoConverter.class, EnderecoContrato.class);

    public static final Property<Atendimento> dadosMapeamentoProperty = new Property<>(instance, 37, 38, String.class, "dadosMapeamento", false, "dadosMapeamento", DadosMapeamentoConverter.class, DadosMapeamento.class);

    public static final Property<Atendimento> regraMovimentacaoProperty = new Property<>(instance, 38, 39, String.class, "regraMovimentacao", false, "regraMovimentacao", RegraMovimentacaoConverter.class, RegraMovimentacao.class);

    /**
     * Java cannot express List<Fechamento>.class, so the three list properties record only
     * List.class, and only each converter knows the element type.
     */
    public static final Property<Atendimento> fechamentosProperty = new Property<>(instance, 39, 40, String.class, "fechamentos", false, "fechamentos", FechamentoListConverter.class, List.class);

    public static final Property<Atendimento> servicosProperty = new Property<>(instance, 40, 41, String.class, "servicos", false, "servicos", ServicoListConverter.class, List.class);

    public static final Property<Atendimento> fornecedorEquipamentosProperty = new Property<>(instance, 41, 42, String.class, "fornecedorEquipamentos", false, "fornecedorEquipamentos", FornecedorEquipamentoListConverter.class, List.class);

    /**
     * Must hold every property in ordinal order, so index i has ordinal i; for example,
     * allProperties[36] is enderecoContratoProperty, with ordinal 36 and id 37. A new property
     * needs an entry here, an id constant in AtendimentoCursor and a collect slot in its put.
     */
    public static final Property<Atendimento>[] allProperties = new Property[]{
            codAtendimentoProperty,
            codClienteProperty,
            codContratoProperty,
            codContratoAntigoProperty,
            nomeClienteProperty,
            tipoServicoProperty,
            statusContratoProperty,
            idEmpresaProperty,
            idFilialSapProperty,
            filialSapTecnicoProperty,
            idTecnologiaProperty,
            idTipoContratoProperty,
            condominioCMProperty,
            docEntryProperty,
            fechadoProperty,
            observacaoProperty,
            justificativaReagendamentoProperty,
            movimentaEstoqueAtendimentoProperty,
            emiteCobrancaVisitaImprodutivaProperty,
            geraCobrancaVisitaUpgradeDowngradeProperty,
            provisionaTelefoniaProperty,
            reservaSaidaProperty,
            loginPadraoProperty,
            lacreProperty,
            mac_onuProperty,
            sinalONTProperty,
            serialEquipamentoProperty,
            wifiUsuarioProperty,
            wifiSenhaProperty,
            modeloEquipamentoProperty,
            tipoEquipamentoProperty,
            idFornecedorEquipamentoProperty,
            idRepetidoraProperty,
            idGatewayProperty,
            idInterfaceProperty,
            ultimoProvisionamentoProperty,
            enderecoContratoProperty,
            dadosMapeamentoProperty,
            regraMovimentacaoProperty,
            fechamentosProperty,
            servicosProperty,
            fornecedorEquipamentosProperty
    };

    /**
     * Alias of the key property, so getIdProperty returns the same object as
     * codAtendimentoProperty.
     */
    public final static Property<Atendimento> idProperty = codAtendimentoProperty;

    @Override
    public Class<Atendimento> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        // Both the entity name and the database name are this literal, so renaming the Java class
        // changes neither.
        return "Atendimento";
    }

    @Override
    public String getDbName() {
        return "Atendimento";
    }

    @Override
    public int getEntityId() {
        // Returned as a constant, independent of this class's property count or ids.
        return 3;
    }

    @Override
    public Property<Atendimento> getIdProperty() {
        return idProperty;
    }

    @Override
    public Property<Atendimento>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public IdGetter<Atendimento> getIdGetter() {
        // Returns the idGetter declared at the end of the class; a method body may refer to a
        // field declared later.
        return idGetter;
    }

    @Override
    public CursorFactory<Atendimento> getCursorFactory() {
        return cursorFactory;
    }

    /**
     * A null key maps to 0, which ObjectBox reads as a new object on put.
     */
    static final class AtendimentoIdGetter implements IdGetter<Atendimento> {
        @Override
        public long getId(Atendimento entity) {
            // Tests for null before unboxing, since returning the Long straight into a long result
            // would throw on a missing key.
            Long id = entity.getCodAtendimento();
            return id != null ? id : 0;
        }
    }

    /**
     * The single shared instance; AtendimentoCursor's idGetter field reads this same object, so
     * both classes compute ids the same way.
     */
    static final AtendimentoIdGetter idGetter = new AtendimentoIdGetter();
}

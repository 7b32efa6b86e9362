/*
 * Stores DadosFechamento objects in an ObjectBox store. put reads each field through the entity's
 * getters and tags every non-null value with its property id; the ids are taken from
 * DadosFechamentoInfo once, when the class loads. It then streams the values to the native cursor
 * in a chain of collect calls. Lists and nested objects pass through the converter fields, and
 * those converters run only for non-null values. The chain has to end with the call that carries
 * the key, codAtendimento, because that call returns the id the store assigned, and put writes
 * this id back onto the entity. The nested factory lets the store build one of these cursors for a
 * transaction.
 */
package br.net.rallazo.Class.Fechamento;

import br.net.rallazo.Class.Converter.Estoque.MovimentcaoEquipamentoConverter;
import br.net.rallazo.Class.Converter.Estoque.MovimentcaoEquipamentoSAPConverter;
import br.net.rallazo.Class.Converter.Estoque.MovimentcaoMaterialConverter;
import br.net.rallazo.Class.Converter.Estoque.MovimentcaoMaterialSAPConverter;
import br.net.rallazo.Class.Converter.Fechamento.DadosMapeamentoIntegradoConverter;
import br.net.rallazo.Class.Converter.ModeloEquipamentoConverter;
import br.net.rallazo.Class.Converter.Servico.ServicoConverter;
import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;
import br.net.rallazo.Class.Estoque.Material.Material;
import br.net.rallazo.Class.Fechamento.Estoque.MovimentacaoEquipamento;
import br.net.rallazo.Class.Fechamento.Estoque.MovimentacaoMaterial;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.List;

public final class DadosFechamentoCursor extends Cursor<DadosFechamento> {
    /**
     * Reads an entity's key and is resolved once for the class; getId delegates to it, while put
     * reads the key directly through getCodAtendimento.
     */
    private static final DadosFechamentoInfo.DadosFechamentoIdGetter idProperty = DadosFechamentoInfo.idGetter;
    /**
     * These property ids come from DadosFechamentoInfo and are shared by every cursor instance;
     * put passes the id next to each value and replaces it with 0 when the value is null.
     */
    private static final int dataInicioAtendimentoId = DadosFechamentoInfo.dataInicioAtendimentoProperty.id;
    private static final int justificativaReagendamentoId = DadosFechamentoInfo.justificativaReagendamentoProperty.id;
    private static final int codTecnicoId = DadosFechamentoInfo.codTecnicoProperty.id;
    private static final int obsFechamentoId = DadosFechamentoInfo.obsFechamentoProperty.id;
    private static final int idFechamentoId = DadosFechamentoInfo.idFechamentoProperty.id;
    private static final int reagendarClienteId = DadosFechamentoInfo.reagendarClienteProperty.id;
    private static final int dadosMapeamentoId = DadosFechamentoInfo.dadosMapeamentoProperty.id;
    private static final int idInterfaceId = DadosFechamentoInfo.idInterfaceProperty.id;
    private static final int lacreId = DadosFechamentoInfo.lacreProperty.id;
    private static final int maconuId = DadosFechamentoInfo.maconuProperty.id;
    private static final int idSaidaCaixaEscolhidaId = DadosFechamentoInfo.idSaidaCaixaEscolhidaProperty.id;
    private static final int geraCobrancaId = DadosFechamentoInfo.geraCobrancaProperty.id;
    private static final int idLocationCMId = DadosFechamentoInfo.idLocationCMProperty.id;
    private static final int idComponenteCMId = DadosFechamentoInfo.idComponenteCMProperty.id;
    private static final int idPortaComponenteCMId = DadosFechamentoInfo.idPortaComponenteCMProperty.id;
    private static final int centroDeCustoId = DadosFechamentoInfo.centroDeCustoProperty.id;
    private static final int idFilialSapId = DadosFechamentoInfo.idFilialSapProperty.id;
    private static final int docEntryId = DadosFechamentoInfo.docEntryProperty.id;
    private static final int wifiUsuarioId = DadosFechamentoInfo.wifiUsuarioProperty.id;
    private static final int wifiSenhaId = DadosFechamentoInfo.wifiSenhaProperty.id;
    private static final int serialEquipamentoId = DadosFechamentoInfo.serialEquipamentoProperty.id;
    private static final int sinalColetadoId = DadosFechamentoInfo.sinalColetadoProperty.id;
    private static final int serialVendaId = DadosFechamentoInfo.serialVendaProperty.id;
    private static final int modeloEquipamentoId = DadosFechamentoInfo.modeloEquipamentoProperty.id;
    private static final int positionGeraCobrancaId = DadosFechamentoInfo.positionGeraCobrancaProperty.id;
    private static final int positionTipoFechamentoId = DadosFechamentoInfo.positionTipoFechamentoProperty.id;
    private static final int positionFornecedorId = DadosFechamentoInfo.positionFornecedorProperty.id;
    private static final int movimentacaoEquipamentoId = DadosFechamentoInfo.movimentacaoEquipamentoProperty.id;
    private static final int movimentacaoMaterialId = DadosFechamentoInfo.movimentacaoMaterialProperty.id;
    private static final int movimentacaoRetiradaId = DadosFechamentoInfo.movimentacaoRetiradaProperty.id;
    private static final int baixaEquipamentoId = DadosFechamentoInfo.baixaEquipamentoProperty.id;
    private static final int baixaMaterialId = DadosFechamentoInfo.baixaMaterialProperty.id;
    private static final int devolucaoEquipamentoId = DadosFechamentoInfo.devolucaoEquipamentoProperty.id;
    private static final int movimentouEquipamentoId = DadosFechamentoInfo.movimentouEquipamentoProperty.id;
    private static final int movimentouMaterialId = DadosFechamentoInfo.movimentouMaterialProperty.id;
    private static final int movimentouEquipamentoClienteId = DadosFechamentoInfo.movimentouEquipamentoClienteProperty.id;
    private static final int idEmpresaId = DadosFechamentoInfo.idEmpresaProperty.id;
    private static final int obsFechamentoLogId = DadosFechamentoInfo.obsFechamentoLogProperty.id;
    private static final int dadosMapeamentoIntegradoId = DadosFechamentoInfo.dadosMapeamentoIntegradoProperty.id;
    private static final int idServicoSelecionadoId = DadosFechamentoInfo.idServicoSelecionadoProperty.id;
    private static final int idsServicosSelecionadosId = DadosFechamentoInfo.idsServicosSelecionadosProperty.id;
    /**
     * Each converted property has its own converter instance, and the instance is called only when
     * its field is non-null.
     */
    private final ModeloEquipamentoConverter modeloEquipamentoConverter = new ModeloEquipamentoConverter();

    /**
     * movimentacaoEquipamento and movimentacaoRetirada use the same converter class but separate
     * instances, one for each property.
     */
    private final MovimentcaoEquipamentoConverter movimentacaoEquipamentoConverter = new MovimentcaoEquipamentoConverter();

    private final MovimentcaoMaterialConverter movimentacaoMaterialConverter = new MovimentcaoMaterialConverter();

    private final MovimentcaoEquipamentoConverter movimentacaoRetiradaConverter = new MovimentcaoEquipamentoConverter();

    /**
     * baixaEquipamento and devolucaoEquipamento both take a List<Equipamento> and use the SAP
     * equipment converter, each through its own instance.
     */
    private final MovimentcaoEquipamentoSAPConverter baixaEquipamentoConverter = new MovimentcaoEquipamentoSAPConverter();

    private final MovimentcaoMaterialSAPConverter baixaMaterialConverter = new MovimentcaoMaterialSAPConverter();

    private final MovimentcaoEquipamentoSAPConverter devolucaoEquipamentoConverter = new MovimentcaoEquipamentoSAPConverter();

    /**
     * Turns the nested DadosMapeamentoIntegrado object into its stored form.
     */
    private final DadosMapeamentoIntegradoConverter dadosMapeamentoIntegradoConverter = new DadosMapeamentoIntegradoConverter();

    /**
     * Turns the list of selected service ids into one stored value; the single selected service is
     * stored separately, as a plain long.
     */
    private final ServicoConverter servicoConverter = new ServicoConverter();

    /**
     * Wraps the native cursor handle for the given transaction, with DadosFechamentoInfo.instance
     * as the entity description; the factory at the end of the file calls it.
     */
    public DadosFechamentoCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, DadosFechamentoInfo.instance, boxStore);
    }

    /**
     * Returns the key that the id getter reads from the entity, the same value that put sends as
     * the key of its last call.
     */
    @Override
    public final long getId(DadosFechamento entity) {
        return idProperty.getId(entity);
    }

    // Writes the properties in batches; a property id of 0 marks a null value.
    @Override
    public final long put(DadosFechamento entity) {
        // Each __idN holds either the property id or 0. Later code uses it twice: as the id passed
        // to the store, and as the test that decides whether the value gets converted or unboxed.
        // The numbering skips some values (5, 10, 15 and so on).
        int __id1;
        int __id2;
        int __id3;
        int __id4;
        int __id6;
        int __id7;
        int __id8;
        int __id9;
        int __id11;
        int __id12;
        int __id13;
        int __id14;
        int __id16;
        int __id17;
        int __id18;
        int __id19;
        int __id21;
        int __id22;
        int __id23;
        int __id24;
        int __id26;
        int __id27;
        int __id28;
        int __id29;
        int __id31;
        int __id32;
        int __id33;
        int __id34;
        int __id36;
        int __id37;
        int __id38;
        int __id39;
        int __id41;
        int __id42;
        int __id43;
        int __id44;
        int __id46;
        int __id47;
        int __id48;
        int __id49;
        int __id51;
        String dataInicioAtendimento = entity.getDataInicioAtendimento();
        if (dataInicioAtendimento != null) {
            __id1 = dataInicioAtendimentoId;
        } else {
            __id1 = 0;
        }
        String justificativaReagendamento = entity.getJustificativaReagendamento();
        if (justificativaReagendamento != null) {
            __id2 = justificativaReagendamentoId;
        } else {
            __id2 = 0;
        }
        // The property is stored as obsFechamento but read from getObservacao. Several others are
        // read the same way through getters with different names: maconu from getMacOnu,
        // idSaidaCaixaEscolhida from getCodSaida, idFechamento from getCodFechamento. A search by
        // property name alone will not find these getters.
        String obsFechamento = entity.getObservacao();
        if (obsFechamento != null) {
            __id3 = obsFechamentoId;
        } else {
            __id3 = 0;
        }
        String reagendarCliente = entity.getReagendarCliente();
        if (reagendarCliente != null) {
            __id4 = reagendarClienteId;
        } else {
            __id4 = 0;
        }
        // First batch, flagged 1, carrying four string values with their ids. Its key argument is
        // 0L because the real key is sent only in the last call.
        Cursor.collect400000(this.cursor, 0L, 1, __id1, dataInicioAtendimento, __id2, justificativaReagendamento, __id3, obsFechamento, __id4, reagendarCliente);
        String dadosMapeamento = entity.getDadosMapeamento();
        if (dadosMapeamento != null) {
            __id6 = dadosMapeamentoId;
        } else {
            __id6 = 0;
        }
        String lacre = entity.getLacre();
        if (lacre != null) {
            __id7 = lacreId;
        } else {
            __id7 = 0;
        }
        String maconu = entity.getMacOnu();
        if (maconu != null) {
            __id8 = maconuId;
        } else {
            __id8 = 0;
        }
        String idSaidaCaixaEscolhida = entity.getCodSaida();
        if (idSaidaCaixaEscolhida != null) {
            __id9 = idSaidaCaixaEscolhidaId;
        } else {
            __id9 = 0;
        }
        // Batches between the first and the last pass flag 0, and their return value is discarded.
        Cursor.collect400000(this.cursor, 0L, 0, __id6, dadosMapeamento, __id7, lacre, __id8, maconu, __id9, idSaidaCaixaEscolhida);
        String geraCobranca = entity.getGeraCobranca();
        if (geraCobranca != null) {
            __id11 = geraCobrancaId;
        } else {
            __id11 = 0;
        }
        String idComponenteCM = entity.getIdComponenteCM();
        if (idComponenteCM != null) {
            __id12 = idComponenteCMId;
        } else {
            __id12 = 0;
        }
        String idPortaComponenteCM = entity.getIdPortaComponenteCM();
        if (idPortaComponenteCM != null) {
            __id13 = idPortaComponenteCMId;
        } else {
            __id13 = 0;
        }
        String centroDeCusto = entity.getCentroDeCusto();
        if (centroDeCusto != null) {
            __id14 = centroDeCustoId;
        } else {
            __id14 = 0;
        }
        Cursor.collect400000(this.cursor, 0L, 0, __id11, geraCobranca, __id12, idComponenteCM, __id13, idPortaComponenteCM, __id14, centroDeCusto);
        String docEntry = entity.getDocEntry();
        if (docEntry != null) {
            __id16 = docEntryId;
        } else {
            __id16 = 0;
        }
        String wifiUsuario = entity.getWifiUsuario();
        if (wifiUsuario != null) {
            __id17 = wifiUsuarioId;
        } else {
            __id17 = 0;
        }
        String wifiSenha = entity.getWifiSenha();
        if (wifiSenha != null) {
            __id18 = wifiSenhaId;
        } else {
            __id18 = 0;
        }
        String serialEquipamento = entity.getSerialEquipamento();
        if (serialEquipamento != null) {
            __id19 = serialEquipamentoId;
        } else {
            __id19 = 0;
        }
        Cursor.collect400000(this.cursor, 0L, 0, __id16, docEntry, __id17, wifiUsuario, __id18, wifiSenha, __id19, serialEquipamento);
        String sinalColetado = entity.getSinalColetado();
        if (sinalColetado != null) {
            __id21 = sinalColetadoId;
        } else {
            __id21 = 0;
        }
        String serialVenda = entity.getSerialVenda();
        if (serialVenda != null) {
            __id22 = serialVendaId;
        } else {
            __id22 = 0;
        }
        // A null modeloEquipamento gets id 0, so no converter runs and nothing is written for that
        // property.
        ModeloEquipamento modeloEquipamento = entity.getModeloEquipamento();
        if (modeloEquipamento != null) {
            __id23 = modeloEquipamentoId;
        } else {
            __id23 = 0;
        }
        List<MovimentacaoEquipamento> movimentacaoEquipamento = entity.getMovimentacaoEquipamentos();
        if (movimentacaoEquipamento != null) {
            __id24 = movimentacaoEquipamentoId;
        } else {
            __id24 = 0;
        }
        // The ternaries call a converter only when its id is non-zero, so a null object or list
        // never reaches a converter and is passed as null with id 0. An empty list is not null, so
        // it still goes through the converter and is written.
        Cursor.collect400000(this.cursor, 0L, 0, __id21, sinalColetado, __id22, serialVenda, __id23, __id23 != 0 ? this.modeloEquipamentoConverter.convertToDatabaseValue(modeloEquipamento) : null, __id24, __id24 != 0 ? this.movimentacaoEquipamentoConverter.convertToDatabaseValue(movimentacaoEquipamento) : null);
        List<MovimentacaoMaterial> movimentacaoMaterial = entity.getMovimentacaoMateriais();
        if (movimentacaoMaterial != null) {
            __id26 = movimentacaoMaterialId;
        } else {
            __id26 = 0;
        }
        // movimentacaoRetirada comes from getMovimentacaoEquipamentosCliente, while
        // devolucaoEquipamento further down comes from getEquipamentosCliente. These are two
        // different getters, and their values go through different converter classes.
        List<MovimentacaoEquipamento> movimentacaoRetirada = entity.getMovimentacaoEquipamentosCliente();
        if (movimentacaoRetirada != null) {
            __id27 = movimentacaoRetiradaId;
        } else {
            __id27 = 0;
        }
        // baixaEquipamento and baixaMaterial are read from getEquipamentos and getMateriais and
        // are converted with the SAP converters, not the movimentacao ones.
        List<Equipamento> baixaEquipamento = entity.getEquipamentos();
        if (baixaEquipamento != null) {
            __id28 = baixaEquipamentoId;
        } else {
            __id28 = 0;
        }
        List<Material> baixaMaterial = entity.getMateriais();
        if (baixaMaterial != null) {
            __id29 = baixaMaterialId;
        } else {
            __id29 = 0;
        }
        Cursor.collect400000(this.cursor, 0L, 0, __id26, __id26 != 0 ? this.movimentacaoMaterialConverter.convertToDatabaseValue(movimentacaoMaterial) : null, __id27, __id27 != 0 ? this.movimentacaoRetiradaConverter.convertToDatabaseValue(movimentacaoRetirada) : null, __id28, __id28 != 0 ? this.baixaEquipamentoConverter.convertToDatabaseValue(baixaEquipamento) : null, __id29, __id29 != 0 ? this.baixaMaterialConverter.convertToDatabaseValue(baixaMaterial) : null);
        List<Equipamento> devolucaoEquipamento = entity.getEquipamentosCliente();
        if (devolucaoEquipamento != null) {
            __id31 = devolucaoEquipamentoId;
        } else {
            __id31 = 0;
        }
        String obsFechamentoLog = entity.getObsFechamentoLog();
        if (obsFechamentoLog != null) {
            __id32 = obsFechamentoLogId;
        } else {
            __id32 = 0;
        }
        DadosMapeamentoIntegrado dadosMapeamentoIntegrado = entity.getDadosMapeamentoIntegrado();
        if (dadosMapeamentoIntegrado != null) {
            __id33 = dadosMapeamentoIntegradoId;
        } else {
            __id33 = 0;
        }
        // The list of selected service ids comes from getServicosIds and is stored as
        // idsServicosSelecionados.
        List<Long> idsServicosSelecionados = entity.getServicosIds();
        if (idsServicosSelecionados != null) {
            __id34 = idsServicosSelecionadosId;
        } else {
            __id34 = 0;
        }
        Cursor.collect400000(this.cursor, 0L, 0, __id31, __id31 != 0 ? this.devolucaoEquipamentoConverter.convertToDatabaseValue(devolucaoEquipamento) : null, __id32, obsFechamentoLog, __id33, __id33 != 0 ? this.dadosMapeamentoIntegradoConverter.convertToDatabaseValue(dadosMapeamentoIntegrado) : null, __id34, __id34 != 0 ? this.servicoConverter.convertToDatabaseValue(idsServicosSelecionados) : null);
        // codTecnico, idFechamento and idInterface are boxed Longs, and the three position values
        // are boxed Integers; a null in any of them gives id 0 here.
        Long codTecnico = entity.getCodTecnico();
        if (codTecnico != null) {
            __id36 = codTecnicoId;
        } else {
            __id36 = 0;
        }
        Long idFechamento = entity.getCodFechamento();
        if (idFechamento != null) {
            __id37 = idFechamentoId;
        } else {
            __id37 = 0;
        }
        Long idInterface = entity.getIdInterface();
        if (idInterface != null) {
            __id38 = idInterfaceId;
        } else {
            __id38 = 0;
        }
        // positionGeraCobranca is read from getPosicaoCobranca, and the other two positions from
        // getPosicaoTipoFechamento and getPosicaoFornecedor.
        Integer positionGeraCobranca = entity.getPosicaoCobranca();
        if (positionGeraCobranca != null) {
            __id39 = positionGeraCobrancaId;
        } else {
            __id39 = 0;
        }
        Integer positionTipoFechamento = entity.getPosicaoTipoFechamento();
        if (positionTipoFechamento != null) {
            __id41 = positionTipoFechamentoId;
        } else {
            __id41 = 0;
        }
        Integer positionFornecedor = entity.getPosicaoFornecedor();
        if (positionFornecedor != null) {
            __id42 = positionFornecedorId;
        } else {
            __id42 = 0;
        }
        // Unboxing is guarded by the id rather than by a second null check. For example,
        // codTecnico null gives __id36 = 0, so longValue is never called and codTecnicoValue stays
        // 0. That 0 is then written with id 0.
        long codTecnicoValue = 0;
        if (__id36 != 0) {
            codTecnicoValue = codTecnico.longValue();
        }
        long idFechamentoValue = 0;
        if (__id37 != 0) {
            idFechamentoValue = idFechamento.longValue();
        }
        long idInterfaceValue = 0;
        if (__id38 != 0) {
            idInterfaceValue = idInterface.longValue();
        }
        int positionGeraCobrancaValue = 0;
        if (__id39 != 0) {
            positionGeraCobrancaValue = positionGeraCobranca.intValue();
        }
        int positionTipoFechamentoValue = 0;
        if (__id41 != 0) {
            positionTipoFechamentoValue = positionTipoFechamento.intValue();
        }
        int positionFornecedorValue = 0;
        if (__id42 != 0) {
            positionFornecedorValue = positionFornecedor.intValue();
        }
        // This batch carries three longs and three ints. The leading object slots (all null) and
        // the trailing float and double slots all get id 0, so they supply no property.
        Cursor.collect313311(this.cursor, 0L, 0, 0, null, 0, null, 0, null, 0, null, __id36, codTecnicoValue, __id37, idFechamentoValue, __id38, idInterfaceValue, __id39, positionGeraCobrancaValue, __id41, positionTipoFechamentoValue, __id42, positionFornecedorValue, 0, 0.0f, 0, 0.0d);
        Long idLocationCM = entity.getIdLocationCM();
        if (idLocationCM != null) {
            __id43 = idLocationCMId;
        } else {
            __id43 = 0;
        }
        Long idFilialSap = entity.getIdFilialSap();
        if (idFilialSap != null) {
            __id44 = idFilialSapId;
        } else {
            __id44 = 0;
        }
        Long idEmpresa = entity.getIdEmpresa();
        if (idEmpresa != null) {
            __id46 = idEmpresaId;
        } else {
            __id46 = 0;
        }
        // idServicoSelecionado is read from getIdServico.
        Long idServicoSelecionado = entity.getIdServico();
        if (idServicoSelecionado != null) {
            __id47 = idServicoSelecionadoId;
        } else {
            __id47 = 0;
        }
        // All four values start at 0 and are overwritten only when their id shows a non-null
        // source, for the same reason as in the batch above.
        long idLocationCMValue = 0;
        long idFilialSapValue = 0;
        long idEmpresaValue = 0;
        long idServicoSelecionadoValue = 0;
        if (__id43 != 0) {
            idLocationCMValue = idLocationCM.longValue();
        }
        if (__id44 != 0) {
            idFilialSapValue = idFilialSap.longValue();
        }
        if (__id46 != 0) {
            idEmpresaValue = idEmpresa.longValue();
        }
        if (__id47 != 0) {
            idServicoSelecionadoValue = idServicoSelecionado.longValue();
        }
        // Middle batch of four long values, flagged 0.
        Cursor.collect004000(this.cursor, 0L, 0, __id43, idLocationCMValue, __id44, idFilialSapValue, __id46, idEmpresaValue, __id47, idServicoSelecionadoValue);
        // codAtendimento is the key, so it gets no property id. It is only unboxed here and passed
        // as the key argument of the final call.
        Long codAtendimento = entity.getCodAtendimento();
        Boolean movimentouEquipamento = entity.isMovimentaEquipamento();
        if (movimentouEquipamento != null) {
            __id48 = movimentouEquipamentoId;
        } else {
            __id48 = 0;
        }
        Boolean movimentouMaterial = entity.isMovimentaMaterial();
        if (movimentouMaterial != null) {
            __id49 = movimentouMaterialId;
        } else {
            __id49 = 0;
        }
        Boolean movimentouEquipamentoCliente = entity.isMovimentaEquipamentoCliente();
        if (movimentouEquipamentoCliente != null) {
            __id51 = movimentouEquipamentoClienteId;
        } else {
            __id51 = 0;
        }
        long codAtendimentoValue = 0;
        long movimentouEquipamentoValue = 0;
        long movimentouMaterialValue = 0;
        long movimentouEquipamentoClienteValue = 0;
        // A null key becomes 0. In ObjectBox, a key of 0 means a new object, so the store assigns
        // a fresh id.
        if (codAtendimento != null) {
            codAtendimentoValue = codAtendimento.longValue();
        }
        // Booleans are stored as longs. Boolean.TRUE gives 1; Boolean.FALSE gives 0 with its id
        // set; null gives 0 with id 0. So false and null stay distinct in the store. Checking the
        // id first also keeps the unboxing of a null Boolean from happening.
        if (__id48 != 0 && movimentouEquipamento) {
            movimentouEquipamentoValue = 1;
        }
        if (__id49 != 0 && movimentouMaterial) {
            movimentouMaterialValue = 1;
        }
        if (__id51 != 0 && movimentouEquipamentoCliente) {
            movimentouEquipamentoClienteValue = 1;
        }
        // Final call, flagged 2: it sends the key and the last three flags, with the fourth slot
        // unused (id 0), and returns the id the store used. For example, with codAtendimento null,
        // the store picks a new id, say 17, and that value comes back here.
        long __assignedId = Cursor.collect004000(this.cursor, codAtendimentoValue, 2, __id48, movimentouEquipamentoValue, __id49, movimentouMaterialValue, __id51, movimentouEquipamentoClienteValue, 0, 0);
        // Writes the id back onto the entity so the caller sees the key after put; a later put of
        // the same object then sends that non-zero key instead of 0.
        entity.setCodAtendimento(__assignedId);
        return __assignedId;
    }

    /**
     * Lets the store create a DadosFechamentoCursor for each transaction and native cursor handle.
     */
    static final class DadosFechamentoCursorFactory implements CursorFactory<DadosFechamento> {
        @Override
        public Cursor<DadosFechamento> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new DadosFechamentoCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}

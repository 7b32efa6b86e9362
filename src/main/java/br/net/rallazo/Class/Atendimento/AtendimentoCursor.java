/*
 * Turns one Atendimento into the cursor's collect calls. put reads every field and pairs each
 * value with its property id, or with 0 when the value is null. It converts the nested objects and
 * lists to strings and sends the values four at a time, strings first and then numbers. The first
 * call opens the write with PUT_FLAG_FIRST and the middle calls pass 0. The last call passes the
 * record key with PUT_FLAG_COMPLETE and returns the key the store used, which put writes back into
 * the entity. Property ids come from AtendimentoInfo, so the two classes must change together.
 */
package br.net.rallazo.Class.Atendimento;

import br.net.rallazo.Class.Converter.Atendimento.DadosMapeamentoConverter;
import br.net.rallazo.Class.Converter.Atendimento.EnderecoContratoConverter;
import br.net.rallazo.Class.Converter.Atendimento.FechamentoListConverter;
import br.net.rallazo.Class.Converter.Atendimento.FornecedorEquipamentoListConverter;
import br.net.rallazo.Class.Converter.Atendimento.RegraMovimentacaoConverter;
import br.net.rallazo.Class.Converter.Servico.ServicoListConverter;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;
import java.util.List;

/**
 * Cursor that writes Atendimento records; a property id of 0 in a collect call marks a null value.
 */
public final class AtendimentoCursor extends Cursor<Atendimento> {
    /**
     * Read once when the class loads: the shared id getter and each property's stored id. put
     * sends each id next to its value so the store knows which property the value fills.
     */
    private static final AtendimentoInfo.AtendimentoIdGetter idGetter = AtendimentoInfo.idGetter;
    private static final int codClienteId = AtendimentoInfo.codClienteProperty.id;
    private static final int codContratoId = AtendimentoInfo.codContratoProperty.id;
    private static final int codContratoAntigoId = AtendimentoInfo.codContratoAntigoProperty.id;
    private static final int nomeClienteId = AtendimentoInfo.nomeClienteProperty.id;
    private static final int tipoServicoId = AtendimentoInfo.tipoServicoProperty.id;
    private static final int statusContratoId = AtendimentoInfo.statusContratoProperty.id;
    private static final int idEmpresaId = AtendimentoInfo.idEmpresaProperty.id;
    private static final int idFilialSapId = AtendimentoInfo.idFilialSapProperty.id;
    private static final int filialSapTecnicoId = AtendimentoInfo.filialSapTecnicoProperty.id;
    private static final int idTecnologiaId = AtendimentoInfo.idTecnologiaProperty.id;
    private static final int idTipoContratoId = AtendimentoInfo.idTipoContratoProperty.id;
    private static final int condominioCMId = AtendimentoInfo.condominioCMProperty.id;
    private static final int docEntryId = AtendimentoInfo.docEntryProperty.id;
    private static final int fechadoId = AtendimentoInfo.fechadoProperty.id;
    private static final int observacaoId = AtendimentoInfo.observacaoProperty.id;
    private static final int justificativaReagendamentoId = AtendimentoInfo.justificativaReagendamentoProperty.id;
    private static final int movimentaEstoqueAtendimentoId = AtendimentoInfo.movimentaEstoqueAtendimentoProperty.id;
    private static final int emiteCobrancaVisitaImprodutivaId = AtendimentoInfo.emiteCobrancaVisitaImprodutivaProperty.id;
    private static final int geraCobrancaVisitaUpgradeDowngradeId = AtendimentoInfo.geraCobrancaVisitaUpgradeDowngradeProperty.id;
    private static final int provisionaTelefoniaId = AtendimentoInfo.provisionaTelefoniaProperty.id;
    private static final int reservaSaidaId = AtendimentoInfo.reservaSaidaProperty.id;
    private static final int loginPadraoId = AtendimentoInfo.loginPadraoProperty.id;
    private static final int lacreId = AtendimentoInfo.lacreProperty.id;
    private static final int mac_onuId = AtendimentoInfo.mac_onuProperty.id;
    private static final int sinalONTId = AtendimentoInfo.sinalONTProperty.id;
    private static final int serialEquipamentoId = AtendimentoInfo.serialEquipamentoProperty.id;
    private static final int wifiUsuarioId = AtendimentoInfo.wifiUsuarioProperty.id;
    private static final int wifiSenhaId = AtendimentoInfo.wifiSenhaProperty.id;
    private static final int modeloEquipamentoId = AtendimentoInfo.modeloEquipamentoProperty.id;
    private static final int tipoEquipamentoId = AtendimentoInfo.tipoEquipamentoProperty.id;
    private static final int idFornecedorEquipamentoId = AtendimentoInfo.idFornecedorEquipamentoProperty.id;
    private static final int idRepetidoraId = AtendimentoInfo.idRepetidoraProperty.id;
    private static final int idGatewayId = AtendimentoInfo.idGatewayProperty.id;
    private static final int idInterfaceId = AtendimentoInfo.idInterfaceProperty.id;
    private static final int ultimoProvisionamentoId = AtendimentoInfo.ultimoProvisionamentoProperty.id;
    /**
     * The last six ids belong to properties that pass through the converters below, so their slots
     * carry the converted strings, not the objects.
     */
    private static final int enderecoContratoId = AtendimentoInfo.enderecoContratoProperty.id;
    private static final int dadosMapeamentoId = AtendimentoInfo.dadosMapeamentoProperty.id;
    private static final int regraMovimentacaoId = AtendimentoInfo.regraMovimentacaoProperty.id;
    private static final int fechamentosId = AtendimentoInfo.fechamentosProperty.id;
    private static final int servicosId = AtendimentoInfo.servicosProperty.id;
    private static final int fornecedorEquipamentosId = AtendimentoInfo.fornecedorEquipamentosProperty.id;

    /**
     * Each cursor has its own converter instances. put calls a converter only when its field is
     * non-null.
     */
    private final EnderecoContratoConverter enderecoContratoConverter = new EnderecoContratoConverter();

    private final DadosMapeamentoConverter dadosMapeamentoConverter = new DadosMapeamentoConverter();

    private final RegraMovimentacaoConverter regraMovimentacaoConverter = new RegraMovimentacaoConverter();

    private final FechamentoListConverter fechamentosConverter = new FechamentoListConverter();

    private final ServicoListConverter servicosConverter = new ServicoListConverter();

    private final FornecedorEquipamentoListConverter fornecedorEquipamentosConverter = new FornecedorEquipamentoListConverter();

    /**
     * Binds to the transaction and cursor handle the store supplies, with AtendimentoInfo.instance
     * as the entity's metadata.
     */
    public AtendimentoCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, AtendimentoInfo.instance, boxStore);
    }

    @Override
    public final long getId(Atendimento entity) {
        // Uses the same getter object that AtendimentoInfo exposes, so the cursor and the metadata
        // report the same id for an entity.
        return idGetter.getId(entity);
    }

    @Override
    public final long put(Atendimento entity) {
        String nomeCliente = entity.getNomeCliente();
        // Each property id falls to 0 when its value is null. For example, a null statusContrato
        // gives slot id 0 while the null value is still passed in its slot.
        int __idNomeCliente = nomeCliente != null ? nomeClienteId : 0;
        String tipoServico = entity.getTipoServico();
        int __idTipoServico = tipoServico != null ? tipoServicoId : 0;
        String statusContrato = entity.getStatusContrato();
        int __idStatusContrato = statusContrato != null ? statusContratoId : 0;
        String filialSapTecnico = entity.getFilialSapTecnico();
        int __idFilialSapTecnico = filialSapTecnico != null ? filialSapTecnicoId : 0;
        // First of eleven collect calls in put. PUT_FLAG_FIRST starts a new write, so no value may
        // be collected before this call.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __idNomeCliente, nomeCliente, __idTipoServico, tipoServico, __idStatusContrato, statusContrato, __idFilialSapTecnico, filialSapTecnico);
        // Strings come in groups of four: fifteen plain strings and six converted values fill six
        // calls, and the last of those is padded.
        String docEntry = entity.getDocEntry();
        int __idDocEntry = docEntry != null ? docEntryId : 0;
        String observacao = entity.getObservacao();
        int __idObservacao = observacao != null ? observacaoId : 0;
        String justificativaReagendamento = entity.getJustificativaReagendamento();
        int __idJustificativaReagendamento = justificativaReagendamento != null ? justificativaReagendamentoId : 0;
        String lacre = entity.getLacre();
        int __idLacre = lacre != null ? lacreId : 0;
        collect400000(cursor, 0, 0,
                __idDocEntry, docEntry, __idObservacao, observacao, __idJustificativaReagendamento, justificativaReagendamento, __idLacre, lacre);
        String mac_onu = entity.getMac_onu();
        int __idMac_onu = mac_onu != null ? mac_onuId : 0;
        String sinalONT = entity.getSinalONT();
        int __idSinalONT = sinalONT != null ? sinalONTId : 0;
        String serialEquipamento = entity.getSerialEquipamento();
        int __idSerialEquipamento = serialEquipamento != null ? serialEquipamentoId : 0;
        String wifiUsuario = entity.getWifiUsuario();
        int __idWifiUsuario = wifiUsuario != null ? wifiUsuarioId : 0;
        // Each call's pairs must appear in id-then-value order; swapping an id and its value would
        // send a string where the id belongs, which would not compile.
        collect400000(cursor, 0, 0,
                __idMac_onu, mac_onu, __idSinalONT, sinalONT, __idSerialEquipamento, serialEquipamento, __idWifiUsuario, wifiUsuario);
        String wifiSenha = entity.getWifiSenha();
        int __idWifiSenha = wifiSenha != null ? wifiSenhaId : 0;
        String modeloEquipamento = entity.getModeloEquipamento();
        int __idModeloEquipamento = modeloEquipamento != null ? modeloEquipamentoId : 0;
        String tipoEquipamento = entity.getTipoEquipamento();
        int __idTipoEquipamento = tipoEquipamento != null ? tipoEquipamentoId : 0;
        EnderecoContrato enderecoContrato = entity.getEnderecoContrato();
        int __idEnderecoContrato = enderecoContrato != null ? enderecoContratoId : 0;
        // The fourth slot holds the first converted value. The converter runs only for a non-null
        // address; otherwise null goes out with slot id 0.
        collect400000(cursor, 0, 0,
                __idWifiSenha, wifiSenha, __idModeloEquipamento, modeloEquipamento, __idTipoEquipamento, tipoEquipamento, __idEnderecoContrato, __idEnderecoContrato != 0 ? enderecoContratoConverter.convertToDatabaseValue(enderecoContrato) : null);
        DadosMapeamento dadosMapeamento = entity.getDadosMapeamento();
        int __idDadosMapeamento = dadosMapeamento != null ? dadosMapeamentoId : 0;
        RegraMovimentacao regraMovimentacao = entity.getRegraMovimentacao();
        int __idRegraMovimentacao = regraMovimentacao != null ? regraMovimentacaoId : 0;
        List<Fechamento> fechamentos = entity.getFechamentos();
        int __idFechamentos = fechamentos != null ? fechamentosId : 0;
        List<Servico> servicos = entity.getServicos();
        int __idServicos = servicos != null ? servicosId : 0;
        // All four slots here carry converter output. Each converter is skipped for a null field,
        // so put never hands a converter null.
        collect400000(cursor, 0, 0,
                __idDadosMapeamento, __idDadosMapeamento != 0 ? dadosMapeamentoConverter.convertToDatabaseValue(dadosMapeamento) : null, __idRegraMovimentacao, __idRegraMovimentacao != 0 ? regraMovimentacaoConverter.convertToDatabaseValue(regraMovimentacao) : null, __idFechamentos, __idFechamentos != 0 ? fechamentosConverter.convertToDatabaseValue(fechamentos) : null, __idServicos, __idServicos != 0 ? servicosConverter.convertToDatabaseValue(servicos) : null);
        List<FornecedorEquipamento> fornecedorEquipamentos = entity.getFornecedorEquipamentos();
        int __idFornecedorEquipamentos = fornecedorEquipamentos != null ? fornecedorEquipamentosId : 0;
        // Only one real value is left, so the other three slots go out as (0, null) pairs, the
        // same form put uses for nulls.
        collect400000(cursor, 0, 0,
                __idFornecedorEquipamentos, __idFornecedorEquipamentos != 0 ? fornecedorEquipamentosConverter.convertToDatabaseValue(fornecedorEquipamentos) : null, 0, null, 0, null, 0, null);
        // Numeric values follow, four per call, with the Long ids passed as primitive longs.
        Long codCliente = entity.getCodCliente();
        int __idCodCliente = codCliente != null ? codClienteId : 0;
        Long codContrato = entity.getCodContrato();
        int __idCodContrato = codContrato != null ? codContratoId : 0;
        Long codContratoAntigo = entity.getCodContratoAntigo();
        int __idCodContratoAntigo = codContratoAntigo != null ? codContratoAntigoId : 0;
        Long idEmpresa = entity.getIdEmpresa();
        int __idIdEmpresa = idEmpresa != null ? idEmpresaId : 0;
        // The id check comes first in each ternary because the mixed Long/int ternary unboxes the
        // Long. Without the check, a null Long would throw a NullPointerException, so for a null
        // codCliente the call sends (0, 0).
        collect004000(cursor, 0, 0,
                __idCodCliente, __idCodCliente != 0 ? codCliente : 0, __idCodContrato, __idCodContrato != 0 ? codContrato : 0, __idCodContratoAntigo, __idCodContratoAntigo != 0 ? codContratoAntigo : 0, __idIdEmpresa, __idIdEmpresa != 0 ? idEmpresa : 0);
        Long idFilialSap = entity.getIdFilialSap();
        int __idIdFilialSap = idFilialSap != null ? idFilialSapId : 0;
        Long idTecnologia = entity.getIdTecnologia();
        int __idIdTecnologia = idTecnologia != null ? idTecnologiaId : 0;
        Long idTipoContrato = entity.getIdTipoContrato();
        int __idIdTipoContrato = idTipoContrato != null ? idTipoContratoId : 0;
        Long condominioCM = entity.getCondominioCM();
        int __idCondominioCM = condominioCM != null ? condominioCMId : 0;
        // Slots are filled by kind of value, not by meaning, so the order of fields across calls
        // follows the property ids only loosely.
        collect004000(cursor, 0, 0,
                __idIdFilialSap, __idIdFilialSap != 0 ? idFilialSap : 0, __idIdTecnologia, __idIdTecnologia != 0 ? idTecnologia : 0, __idIdTipoContrato, __idIdTipoContrato != 0 ? idTipoContrato : 0, __idCondominioCM, __idCondominioCM != 0 ? condominioCM : 0);
        // Booleans travel as numbers: true becomes 1, and false or null becomes 0. A null is also
        // marked by slot id 0, so fechado false sends (fechadoId, 0) while a null sends (0, 0).
        Boolean fechado = entity.getFechado();
        int __idFechado = fechado != null ? fechadoId : 0;
        Boolean movimentaEstoqueAtendimento = entity.getMovimentaEstoqueAtendimento();
        int __idMovimentaEstoqueAtendimento = movimentaEstoqueAtendimento != null ? movimentaEstoqueAtendimentoId : 0;
        Boolean emiteCobrancaVisitaImprodutiva = entity.isEmiteCobrancaVisitaImprodutiva();
        int __idEmiteCobrancaVisitaImprodutiva = emiteCobrancaVisitaImprodutiva != null ? emiteCobrancaVisitaImprodutivaId : 0;
        Boolean geraCobrancaVisitaUpgradeDowngrade = entity.getGeraCobrancaVisitaUpgradeDowngrade();
        int __idGeraCobrancaVisitaUpgradeDowngrade = geraCobrancaVisitaUpgradeDowngrade != null ? geraCobrancaVisitaUpgradeDowngradeId : 0;
        // The expression groups as (id != 0 && flag) ? 1 : 0, and the && stops on a 0 id, so a
        // null Boolean is never unboxed.
        collect004000(cursor, 0, 0,
                __idFechado, __idFechado != 0 && fechado ? 1 : 0, __idMovimentaEstoqueAtendimento, __idMovimentaEstoqueAtendimento != 0 && movimentaEstoqueAtendimento ? 1 : 0, __idEmiteCobrancaVisitaImprodutiva, __idEmiteCobrancaVisitaImprodutiva != 0 && emiteCobrancaVisitaImprodutiva ? 1 : 0, __idGeraCobrancaVisitaUpgradeDowngrade, __idGeraCobrancaVisitaUpgradeDowngrade != 0 && geraCobrancaVisitaUpgradeDowngrade ? 1 : 0);
        Boolean provisionaTelefonia = entity.getProvisionaTelefonia();
        int __idProvisionaTelefonia = provisionaTelefonia != null ? provisionaTelefoniaId : 0;
        Boolean reservaSaida = entity.getReservaSaida();
        int __idReservaSaida = reservaSaida != null ? reservaSaidaId : 0;
        Boolean loginPadrao = entity.getLoginPadrao();
        int __idLoginPadrao = loginPadrao != null ? loginPadraoId : 0;
        Long idFornecedorEquipamento = entity.getIdFornecedorEquipamento();
        int __idIdFornecedorEquipamento = idFornecedorEquipamento != null ? idFornecedorEquipamentoId : 0;
        // This call mixes three flags with one Long id because the last flag and the remaining ids
        // do not divide evenly into groups of four.
        collect004000(cursor, 0, 0,
                __idProvisionaTelefonia, __idProvisionaTelefonia != 0 && provisionaTelefonia ? 1 : 0, __idReservaSaida, __idReservaSaida != 0 && reservaSaida ? 1 : 0, __idLoginPadrao, __idLoginPadrao != 0 && loginPadrao ? 1 : 0, __idIdFornecedorEquipamento, __idIdFornecedorEquipamento != 0 ? idFornecedorEquipamento : 0);
        Long idRepetidora = entity.getIdRepetidora();
        int __idIdRepetidora = idRepetidora != null ? idRepetidoraId : 0;
        Long idGateway = entity.getIdGateway();
        int __idIdGateway = idGateway != null ? idGatewayId : 0;
        Long idInterface = entity.getIdInterface();
        int __idIdInterface = idInterface != null ? idInterfaceId : 0;
        // A date is sent as getTime() milliseconds; for example, a Date 1000 ms after the epoch
        // sends 1000, and a null date sends slot id 0 and value 0.
        Date ultimoProvisionamento = entity.getUltimoProvisionamento();
        int __idUltimoProvisionamento = ultimoProvisionamento != null ? ultimoProvisionamentoId : 0;
        Long codAtendimento = entity.getCodAtendimento();
        // The final call carries the record key, with 0 when the code is null. PUT_FLAG_COMPLETE
        // ends the write, which makes this the only call whose return value is used: the key the
        // record is stored under.
        long __assignedId = collect004000(cursor, codAtendimento != null ? codAtendimento : 0, PUT_FLAG_COMPLETE,
                __idIdRepetidora, __idIdRepetidora != 0 ? idRepetidora : 0, __idIdGateway, __idIdGateway != 0 ? idGateway : 0, __idIdInterface, __idIdInterface != 0 ? idInterface : 0, __idUltimoProvisionamento, __idUltimoProvisionamento != 0 ? ultimoProvisionamento.getTime() : 0);
        // Writes the returned key back into the entity, so an order put with a null code carries
        // its new key afterwards and a later put targets the same record.
        entity.setCodAtendimento(__assignedId);
        return __assignedId;
    }

    /**
     * Holds no state: each createCursor call wraps a new AtendimentoCursor around the handle and
     * store it is given.
     */
    static final class AtendimentoCursorFactory implements CursorFactory<Atendimento> {
        @Override
        public Cursor<Atendimento> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new AtendimentoCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}

/*
 * Carries one service order from the server's JSON into the device store and back to callers. Gson
 * fills the fields by their @SerializedName keys, and ObjectBox persists the same object with
 * codAtendimento as its record key. The address, mapping and rule objects and the three lists are
 * each saved through a converter as one value of this record, not as records of their own. Only a
 * few fields have setters, so after parsing, outside code can change just the key, contract
 * status, closed flag, ONU MAC, repeater, gateway, interface, last provisioning time and service
 * list.
 */
package br.net.rallazo.Class.Atendimento;

import com.google.gson.annotations.SerializedName;

import io.objectbox.annotation.Entity;

import java.util.Date;
import java.util.List;

/**
 * A service order assigned to the technician, as the server sends it, with its address,
 * contract, mapping, closing types and chargeable services. Kept in the store under its code.
 */
@Entity
public class Atendimento {
    /**
     * Also the store key: AtendimentoCursor.put writes the key the store returned back into this
     * field, so after any put it is never null.
     */
    @SerializedName("codAtendimento")
    private Long codAtendimento;
    @SerializedName("codCliente")
    private Long codCliente;
    @SerializedName("codContrato")
    private Long codContrato;
    @SerializedName("codContratoAntigo")
    private Long codContratoAntigo;
    @SerializedName("nomeCliente")
    private String nomeCliente;
    @SerializedName("tipoServico")
    private String tipoServico;
    @SerializedName("statusContrato")
    private String statusContrato;
    @SerializedName("idEmpresa")
    private Long idEmpresa;
    @SerializedName("idFilialSap")
    private Long idFilialSap;
    @SerializedName("filialSapTecnico")
    private String filialSapTecnico;
    @SerializedName("idTecnologia")
    private Long idTecnologia;
    @SerializedName("idTipoContrato")
    private Long idTipoContrato;
    @SerializedName("condominioCM")
    private Long condominioCM;
    @SerializedName("docEntry")
    private String docEntry;
    /**
     * Starts false, so when Gson builds the object through the default constructor, an order whose
     * JSON lacks the key reads as open. An explicit JSON null still leaves it null, and the cursor
     * then writes it as an absent value rather than as false.
     */
    @SerializedName("fechado")
    private Boolean fechado = false;
    @SerializedName("observacao")
    private String observacao;
    @SerializedName("justificativaReagendamento")
    private String justificativaReagendamento;
    /**
     * These Boolean flags default to false in the same way. Their getters return the boxed value,
     * so a caller that unboxes them gets a NullPointerException when the server sent null.
     */
    @SerializedName("movimentaEstoqueAtendimento")
    private Boolean movimentaEstoqueAtendimento = false;
    @SerializedName("emiteCobrancaVisitaImprodutiva")
    private Boolean emiteCobrancaVisitaImprodutiva = false;
    @SerializedName("geraCobrancaVisitaUpgradeDowngrade")
    private Boolean geraCobrancaVisitaUpgradeDowngrade = false;
    @SerializedName("provisionaTelefonia")
    private Boolean provisionaTelefonia = false;
    @SerializedName("reservaSaida")
    private Boolean reservaSaida = false;
    @SerializedName("loginPadrao")
    private Boolean loginPadrao = false;
    @SerializedName("lacre")
    private String lacre;
    @SerializedName("mac_onu")
    private String mac_onu;
    @SerializedName("sinalONT")
    private String sinalONT;
    @SerializedName("serialEquipamento")
    private String serialEquipamento;
    @SerializedName("wifiUsuario")
    private String wifiUsuario;
    @SerializedName("wifiSenha")
    private String wifiSenha;
    @SerializedName("modeloEquipamento")
    private String modeloEquipamento;
    @SerializedName("tipoEquipamento")
    private String tipoEquipamento;
    @SerializedName("idFornecedorEquipamento")
    private Long idFornecedorEquipamento;
    @SerializedName("idRepetidora")
    private Long idRepetidora;
    @SerializedName("idGateway")
    private Long idGateway;
    @SerializedName("idInterface")
    private Long idInterface;
    /**
     * Kept as a Date here and written to the store as its getTime() milliseconds. A null date is
     * written as an absent value, not as 0.
     */
    @SerializedName("ultimoProvisionamento")
    private Date ultimoProvisionamento;
    /**
     * The three nested objects and three lists from here on are each stored as one converted
     * string of this record. Changing any part of them reaches the store only by putting the whole
     * Atendimento again.
     */
    @SerializedName("enderecoContrato")
    private EnderecoContrato enderecoContrato;
    @SerializedName("dadosMapeamento")
    private DadosMapeamento dadosMapeamento;
    @SerializedName("regraMovimentacao")
    private RegraMovimentacao regraMovimentacao;
    @SerializedName("fechamentos")
    private List<Fechamento> fechamentos;
    @SerializedName("servicos")
    private List<Servico> servicos;
    @SerializedName("fornecedorEquipamentos")
    private List<FornecedorEquipamento> fornecedorEquipamentos;

    public Long getCodAtendimento() {
        return codAtendimento;
    }

    /**
     * Called by AtendimentoCursor.put with the key the store returned for the write.
     */
    public void setCodAtendimento(Long codAtendimento) {
        this.codAtendimento = codAtendimento;
    }

    public Long getCodCliente() {
        return codCliente;
    }

    public Long getCodContrato() {
        return codContrato;
    }

    public Long getCodContratoAntigo() {
        return codContratoAntigo;
    }

    public String getNomeCliente() {
        return nomeCliente;
    }

    public String getTipoServico() {
        return tipoServico;
    }

    public String getStatusContrato() {
        return statusContrato;
    }

    /**
     * Like every setter here, this only changes the object in memory; the store sees the new
     * status on the next put of this Atendimento.
     */
    public void setStatusContrato(String statusContrato) {
        this.statusContrato = statusContrato;
    }

    public Long getIdEmpresa() {
        return idEmpresa;
    }

    public Long getIdFilialSap() {
        return idFilialSap;
    }

    public String getFilialSapTecnico() {
        return filialSapTecnico;
    }

    public Long getIdTecnologia() {
        return idTecnologia;
    }

    public Long getIdTipoContrato() {
        return idTipoContrato;
    }

    public Long getCondominioCM() {
        return condominioCM;
    }

    public String getDocEntry() {
        return docEntry;
    }

    public Boolean getFechado() {
        return fechado;
    }

    /**
     * A null passed here is written on the next put as an absent value, not as false.
     */
    public void setFechado(Boolean fechado) {
        this.fechado = fechado;
    }

    public String getObservacao() {
        return observacao;
    }

    public String getJustificativaReagendamento() {
        return justificativaReagendamento;
    }

    public Boolean getMovimentaEstoqueAtendimento() {
        return movimentaEstoqueAtendimento;
    }

    /**
     * Named with "is" unlike its neighbours, yet it returns the boxed Boolean, and
     * AtendimentoCursor.put reads the flag under this name.
     */
    public Boolean isEmiteCobrancaVisitaImprodutiva() {
        return emiteCobrancaVisitaImprodutiva;
    }

    public Boolean getGeraCobrancaVisitaUpgradeDowngrade() {
        return geraCobrancaVisitaUpgradeDowngrade;
    }

    public Boolean getProvisionaTelefonia() {
        return provisionaTelefonia;
    }

    public Boolean getReservaSaida() {
        return reservaSaida;
    }

    public Boolean getLoginPadrao() {
        return loginPadrao;
    }

    public String getLacre() {
        return lacre;
    }

    public String getMac_onu() {
        return mac_onu;
    }

    /**
     * Stores the string as given, with no format check on the MAC.
     */
    public void setMac_onu(String mac_onu) {
        this.mac_onu = mac_onu;
    }

    public String getSinalONT() {
        return sinalONT;
    }

    public String getSerialEquipamento() {
        return serialEquipamento;
    }

    public String getWifiUsuario() {
        return wifiUsuario;
    }

    public String getWifiSenha() {
        return wifiSenha;
    }

    public String getModeloEquipamento() {
        return modeloEquipamento;
    }

    public String getTipoEquipamento() {
        return tipoEquipamento;
    }

    public Long getIdFornecedorEquipamento() {
        return idFornecedorEquipamento;
    }

    public Long getIdRepetidora() {
        return idRepetidora;
    }

    /**
     * Repeater, gateway and interface ids can be replaced after parsing; passing null makes the
     * next put write that property as absent.
     */
    public void setIdRepetidora(Long idRepetidora) {
        this.idRepetidora = idRepetidora;
    }

    public Long getIdGateway() {
        return idGateway;
    }

    public void setIdGateway(Long idGateway) {
        this.idGateway = idGateway;
    }

    public Long getIdInterface() {
        return idInterface;
    }

    public void setIdInterface(Long idInterface) {
        this.idInterface = idInterface;
    }

    public Date getUltimoProvisionamento() {
        return ultimoProvisionamento;
    }

    /**
     * Keeps the reference it is given, so later changes to the same Date object also change this
     * order.
     */
    public void setUltimoProvisionamento(Date ultimoProvisionamento) {
        this.ultimoProvisionamento = ultimoProvisionamento;
    }

    /**
     * Returns the held object itself, so edits made through it change this order in memory.
     */
    public EnderecoContrato getEnderecoContrato() {
        return enderecoContrato;
    }

    public DadosMapeamento getDadosMapeamento() {
        return dadosMapeamento;
    }

    public RegraMovimentacao getRegraMovimentacao() {
        return regraMovimentacao;
    }

    /**
     * Returns the field itself, not a copy; adding to or removing from the list changes what the
     * next put writes.
     */
    public List<Fechamento> getFechamentos() {
        return fechamentos;
    }

    public List<Servico> getServicos() {
        return servicos;
    }

    /**
     * Replaces the whole list. Null makes the next put skip the converter and write no value for
     * the services.
     */
    public void setServicos(List<Servico> servicos) {
        this.servicos = servicos;
    }

    public List<FornecedorEquipamento> getFornecedorEquipamentos() {
        return fornecedorEquipamentos;
    }
}

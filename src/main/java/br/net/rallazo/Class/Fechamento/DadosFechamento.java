/*
 * Gathers the data sent to close a service order: identifiers, reschedule reason, notes, seal, ONU
 * and box data, billing and cost-centre fields, Wi-Fi credentials, signal, equipment model, stock
 * movements and write-offs, and the selected services. Gson serialises it under the annotated JSON
 * names, which often differ from the accessor names, so searching by accessor will not find the
 * JSON key. The collections start null and must be set, while the model, the mapping data and the
 * three movement flags start with values.
 */
package br.net.rallazo.Class.Fechamento;

import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;
import br.net.rallazo.Class.Estoque.Material.Material;
import br.net.rallazo.Class.Fechamento.Estoque.MovimentacaoEquipamento;
import br.net.rallazo.Class.Fechamento.Estoque.MovimentacaoMaterial;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * What the technician fills in to close an order, kept under the order's code until it is sent.
 * Its store mapping is DadosFechamentoInfo/DadosFechamentoCursor (entity id 2).
 */
public class DadosFechamento {
    /**
     * The two-argument constructor sets codAtendimento and idEmpresa together. idEmpresa has no
     * setter, so otherwise only Gson fills it.
     */
    @SerializedName("codAtendimento")
    private Long codAtendimento;
    @SerializedName("dataInicioAtendimento")
    private String dataInicioAtendimento;
    @SerializedName("justificativaReagendamento")
    private String justificativaReagendamento;
    @SerializedName("codTecnico")
    private Long codTecnico;
    @SerializedName("obsFechamento")
    private String obsFechamento;
    @SerializedName("idFechamento")
    private Long idFechamento;
    /**
     * reagendarCliente, dadosMapeamento and docEntry have getters only, so their values come only
     * from deserialised JSON.
     */
    @SerializedName("reagendarCliente")
    private String reagendarCliente;
    @SerializedName("dadosMapeamento")
    private String dadosMapeamento;
    /**
     * A Long here, while DadosAtivacao holds the interface as a String under the key IDInterface.
     */
    @SerializedName("idInterface")
    private Long idInterface;
    @SerializedName("lacre")
    private String lacre;
    @SerializedName("maconu")
    private String maconu;
    @SerializedName("idSaidaCaixaEscolhida")
    private String idSaidaCaixaEscolhida;
    @SerializedName("geraCobranca")
    private String geraCobranca;
    @SerializedName("idLocationCM")
    private Long idLocationCM;
    @SerializedName("idComponenteCM")
    private String idComponenteCM;
    @SerializedName("idPortaComponenteCM")
    private String idPortaComponenteCM;
    @SerializedName("centroDeCusto")
    private String centroDeCusto;
    @SerializedName("idFilialSap")
    private Long idFilialSap;
    @SerializedName("docEntry")
    private String docEntry;
    @SerializedName("wifiUsuario")
    private String wifiUsuario;
    @SerializedName("wifiSenha")
    private String wifiSenha;
    @SerializedName("serialEquipamento")
    private String serialEquipamento;
    @SerializedName("sinalColetado")
    private String sinalColetado;
    @SerializedName("serialVenda")
    private String serialVenda;
    /**
     * Starts as a new ModeloEquipamento, but setModeloEquipamento accepts any value, including
     * null.
     */
    @SerializedName("modeloEquipamento")
    private ModeloEquipamento modeloEquipamento = new ModeloEquipamento();
    /**
     * A boxed Integer, so an unset position is null rather than 0; unboxing it without a check
     * throws NullPointerException.
     */
    @SerializedName("positionGeraCobranca")
    private Integer positionGeraCobranca;
    @SerializedName("positionTipoFechamento")
    private Integer positionTipoFechamento;
    @SerializedName("positionFornecedor")
    private Integer positionFornecedor;
    /**
     * This list and the five after it start null; each getter returns null until its setter runs
     * or JSON supplies the list.
     */
    @SerializedName("movimentacaoEquipamento")
    private List<MovimentacaoEquipamento> movimentacaoEquipamento;
    @SerializedName("movimentacaoMaterial")
    private List<MovimentacaoMaterial> movimentacaoMaterial;
    @SerializedName("movimentacaoRetirada")
    private List<MovimentacaoEquipamento> movimentacaoRetirada;
    @SerializedName("baixaEquipamento")
    private List<Equipamento> baixaEquipamento;
    @SerializedName("baixaMaterial")
    private List<Material> baixaMaterial;
    @SerializedName("devolucaoEquipamento")
    private List<Equipamento> devolucaoEquipamento;
    /**
     * The three movement flags start false, so on a new object their getters return false rather
     * than null.
     */
    @SerializedName("movimentouEquipamento")
    private Boolean movimentouEquipamento = false;
    @SerializedName("movimentouMaterial")
    private Boolean movimentouMaterial = false;
    @SerializedName("movimentouEquipamentoCliente")
    private Boolean movimentouEquipamentoCliente = false;
    @SerializedName("idEmpresa")
    private Long idEmpresa;
    @SerializedName("obsFechamentoLog")
    private String obsFechamentoLog;
    /**
     * Non-null on a new object and has no setter; callers fill it in place.
     */
    @SerializedName("dadosMapeamentoIntegrado")
    private DadosMapeamentoIntegrado dadosMapeamentoIntegrado = new DadosMapeamentoIntegrado();
    /**
     * idServicoSelecionado and idsServicosSelecionados are independent; nothing here checks that
     * the single id appears in the list.
     */
    @SerializedName("idServicoSelecionado")
    private Long idServicoSelecionado;
    @SerializedName("idsServicosSelecionados")
    private List<Long> idsServicosSelecionados;

    /**
     * The no-argument constructor lets Gson build the object with the field initialisers above
     * applied.
     */
    public DadosFechamento() {
    }

    /**
     * Sets only the two identifiers; every other field keeps its initial value.
     */
    public DadosFechamento(Long codAtendimento, Long idEmpresa) {
        this.codAtendimento = codAtendimento;
        this.idEmpresa = idEmpresa;
    }

    public Long getCodAtendimento() {
        return codAtendimento;
    }

    public void setCodAtendimento(Long codAtendimento) {
        this.codAtendimento = codAtendimento;
    }

    public String getDataInicioAtendimento() {
        return dataInicioAtendimento;
    }

    /**
     * Writes dataInicioAtendimento, the field getDataInicioAtendimento reads, under a different
     * accessor name.
     */
    public void setInicioAtividade(String dataInicioAtendimento) {
        this.dataInicioAtendimento = dataInicioAtendimento;
    }

    public String getJustificativaReagendamento() {
        return justificativaReagendamento;
    }

    /**
     * Stores into justificativaReagendamento.
     */
    public void setJustificativa(String justificativaReagendamento) {
        this.justificativaReagendamento = justificativaReagendamento;
    }

    public Long getCodTecnico() {
        return codTecnico;
    }

    public void setCodTecnico(Long codTecnico) {
        this.codTecnico = codTecnico;
    }

    /**
     * Reads obsFechamento; the separate obsFechamentoLog is written by setObservacaoTecnico.
     */
    public String getObservacao() {
        return obsFechamento;
    }

    public void setObservacao(String obsFechamento) {
        this.obsFechamento = obsFechamento;
    }

    /**
     * Backed by idFechamento, JSON key idFechamento.
     */
    public Long getCodFechamento() {
        return idFechamento;
    }

    public void setCodFechamento(Long idFechamento) {
        this.idFechamento = idFechamento;
    }

    public String getReagendarCliente() {
        return reagendarCliente;
    }

    public String getDadosMapeamento() {
        return dadosMapeamento;
    }

    public Long getIdInterface() {
        return idInterface;
    }

    public void setIdInterface(Long idInterface) {
        this.idInterface = idInterface;
    }

    public String getLacre() {
        return lacre;
    }

    public void setLacre(String lacre) {
        this.lacre = lacre;
    }

    /**
     * Backed by maconu, JSON key maconu.
     */
    public String getMacOnu() {
        return maconu;
    }

    public void setMacOnu(String maconu) {
        this.maconu = maconu;
    }

    /**
     * Backed by idSaidaCaixaEscolhida, a String.
     */
    public String getCodSaida() {
        return idSaidaCaixaEscolhida;
    }

    public void setCodSaida(String idSaidaCaixaEscolhida) {
        this.idSaidaCaixaEscolhida = idSaidaCaixaEscolhida;
    }

    public String getGeraCobranca() {
        return geraCobranca;
    }

    public void setGeraCobranca(String geraCobranca) {
        this.geraCobranca = geraCobranca;
    }

    public Long getIdLocationCM() {
        return idLocationCM;
    }

    public void setIdLocationCM(Long idLocationCM) {
        this.idLocationCM = idLocationCM;
    }

    public String getIdComponenteCM() {
        return idComponenteCM;
    }

    public void setIdComponenteCM(String idComponenteCM) {
        this.idComponenteCM = idComponenteCM;
    }

    public String getIdPortaComponenteCM() {
        return idPortaComponenteCM;
    }

    public void setIdPortaComponenteCM(String idPortaComponenteCM) {
        this.idPortaComponenteCM = idPortaComponenteCM;
    }

    public String getCentroDeCusto() {
        return centroDeCusto;
    }

    public void setCentroDeCusto(String centroDeCusto) {
        this.centroDeCusto = centroDeCusto;
    }

    public Long getIdFilialSap() {
        return idFilialSap;
    }

    public void setIdFilialSap(Long idFilialSap) {
        this.idFilialSap = idFilialSap;
    }

    public String getDocEntry() {
        return docEntry;
    }

    public String getWifiUsuario() {
        return wifiUsuario;
    }

    public void setWifiUsuario(String wifiUsuario) {
        this.wifiUsuario = wifiUsuario;
    }

    public String getWifiSenha() {
        return wifiSenha;
    }

    public void setWifiSenha(String wifiSenha) {
        this.wifiSenha = wifiSenha;
    }

    public String getSerialEquipamento() {
        return serialEquipamento;
    }

    public void setSerialEquipamento(String serialEquipamento) {
        this.serialEquipamento = serialEquipamento;
    }

    public String getSinalColetado() {
        return sinalColetado;
    }

    public void setSinalColetado(String sinalColetado) {
        this.sinalColetado = sinalColetado;
    }

    public String getSerialVenda() {
        return serialVenda;
    }

    /**
     * Writes serialVenda, the value getSerialVenda returns.
     */
    public void setSerialMac(String serialVenda) {
        this.serialVenda = serialVenda;
    }

    public ModeloEquipamento getModeloEquipamento() {
        return modeloEquipamento;
    }

    public void setModeloEquipamento(ModeloEquipamento modeloEquipamento) {
        this.modeloEquipamento = modeloEquipamento;
    }

    /**
     * Backed by positionGeraCobranca; the tipo-fechamento and fornecedor accessors follow the same
     * pattern with their own fields.
     */
    public Integer getPosicaoCobranca() {
        return positionGeraCobranca;
    }

    public void setPosicaoCobranca(Integer positionGeraCobranca) {
        this.positionGeraCobranca = positionGeraCobranca;
    }

    public Integer getPosicaoTipoFechamento() {
        return positionTipoFechamento;
    }

    public void setPosicaoTipoFechamento(Integer positionTipoFechamento) {
        this.positionTipoFechamento = positionTipoFechamento;
    }

    public Integer getPosicaoFornecedor() {
        return positionFornecedor;
    }

    public void setPosicaoFornecedor(Integer positionFornecedor) {
        this.positionFornecedor = positionFornecedor;
    }

    /**
     * Returns the field itself, so changes the caller makes to the list alter what is serialised.
     */
    public List<MovimentacaoEquipamento> getMovimentacaoEquipamentos() {
        return movimentacaoEquipamento;
    }

    public void setMovimentacaoEquipamentos(List<MovimentacaoEquipamento> movimentacaoEquipamento) {
        this.movimentacaoEquipamento = movimentacaoEquipamento;
    }

    public List<MovimentacaoMaterial> getMovimentacaoMateriais() {
        return movimentacaoMaterial;
    }

    public void setMovimentacaoMateriais(List<MovimentacaoMaterial> movimentacaoMaterial) {
        this.movimentacaoMaterial = movimentacaoMaterial;
    }

    /**
     * Backed by movimentacaoRetirada, JSON key movimentacaoRetirada.
     */
    public List<MovimentacaoEquipamento> getMovimentacaoEquipamentosCliente() {
        return movimentacaoRetirada;
    }

    public void setMovimentacaoEquipamentosCliente(List<MovimentacaoEquipamento> movimentacaoRetirada) {
        this.movimentacaoRetirada = movimentacaoRetirada;
    }

    /**
     * Backed by baixaEquipamento; getMateriais likewise reads baixaMaterial.
     */
    public List<Equipamento> getEquipamentos() {
        return baixaEquipamento;
    }

    public void setEquipamentos(List<Equipamento> baixaEquipamento) {
        this.baixaEquipamento = baixaEquipamento;
    }

    public List<Material> getMateriais() {
        return baixaMaterial;
    }

    public void setMateriais(List<Material> baixaMaterial) {
        this.baixaMaterial = baixaMaterial;
    }

    /**
     * Backed by devolucaoEquipamento.
     */
    public List<Equipamento> getEquipamentosCliente() {
        return devolucaoEquipamento;
    }

    public void setEquipamentosCliente(List<Equipamento> devolucaoEquipamento) {
        this.devolucaoEquipamento = devolucaoEquipamento;
    }

    /**
     * Returns the boxed flag. After setMovimentaEquipamento(null) it returns null, so callers that
     * unbox it must check first.
     */
    public Boolean isMovimentaEquipamento() {
        return movimentouEquipamento;
    }

    public void setMovimentaEquipamento(Boolean movimentouEquipamento) {
        this.movimentouEquipamento = movimentouEquipamento;
    }

    public Boolean isMovimentaMaterial() {
        return movimentouMaterial;
    }

    public void setMovimentaMaterial(Boolean movimentouMaterial) {
        this.movimentouMaterial = movimentouMaterial;
    }

    public Boolean isMovimentaEquipamentoCliente() {
        return movimentouEquipamentoCliente;
    }

    public void setMovimentaEquipamentoCliente(Boolean movimentouEquipamentoCliente) {
        this.movimentouEquipamentoCliente = movimentouEquipamentoCliente;
    }

    public Long getIdEmpresa() {
        return idEmpresa;
    }

    public String getObsFechamentoLog() {
        return obsFechamentoLog;
    }

    /**
     * Writes obsFechamentoLog, which is read back through getObsFechamentoLog, not getObservacao.
     */
    public void setObservacaoTecnico(String obsFechamentoLog) {
        this.obsFechamentoLog = obsFechamentoLog;
    }

    public DadosMapeamentoIntegrado getDadosMapeamentoIntegrado() {
        return dadosMapeamentoIntegrado;
    }

    /**
     * Reads idServicoSelecionado; getServicosIds returns the separate list
     * idsServicosSelecionados.
     */
    public Long getIdServico() {
        return idServicoSelecionado;
    }

    public void setIdServico(Long idServicoSelecionado) {
        this.idServicoSelecionado = idServicoSelecionado;
    }

    public List<Long> getServicosIds() {
        return idsServicosSelecionados;
    }

    public void setServicosIds(List<Long> idsServicosSelecionados) {
        this.idsServicosSelecionados = idsServicosSelecionados;
    }
}

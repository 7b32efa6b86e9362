/*
 * Payload of a plan activation. Gson serialises it under the JSON names in the annotations, and
 * DadosAtivacaoConverter stores it as one string inside AtivarPlano. Callers fill it through
 * setters. Several fields, such as codAtendimento, latitude and longitude, have no getter and
 * leave the object only when it is serialised.
 */
package br.net.rallazo.Class.Fechamento.Ativacao;

import br.net.rallazo.Class.Fechamento.ModeloEquipamento;

import com.google.gson.annotations.SerializedName;

/**
 * What the plan activation sends: closing type, signal, seal, ONU, model, chosen box and output,
 * interface and the technician's position.
 */
public class DadosAtivacao {
    @SerializedName("codAtendimento")
    private Long codAtendimento;
    @SerializedName("idFechamento")
    private Long idFechamento;
    @SerializedName("sinalColetado")
    private String sinalColetado;
    @SerializedName("lacre")
    private String lacre;
    @SerializedName("maconu")
    private String maconu;
    /**
     * Starts non-null and has no setter, so callers change the model on this instance in place.
     */
    @SerializedName("modeloEquipamento")
    private ModeloEquipamento modeloEquipamento = new ModeloEquipamento();
    @SerializedName("idSaidaCaixaEscolhida")
    private String idSaidaCaixaEscolhida;
    /**
     * Of the three box fields only idSaidaCaixaEscolhida has a getter; saidaCaixaEscolhida and
     * descricaoCaixaEscolhida go out only in JSON.
     */
    @SerializedName("saidaCaixaEscolhida")
    private String saidaCaixaEscolhida;
    @SerializedName("descricaoCaixaEscolhida")
    private String descricaoCaixaEscolhida;
    @SerializedName("justificativaAlteracao")
    private String justificativaAlteracao;
    /**
     * The JSON key is IDInterface, in capitals, and the value is a String, unlike the Long
     * idInterface of DadosFechamento; a value copied between the two needs converting.
     */
    @SerializedName("IDInterface")
    private String iDInterface;
    /**
     * A Long, while idComponenteCM and idPortaComponenteCM are strings.
     */
    @SerializedName("idLocationCM")
    private Long idLocationCM;
    @SerializedName("idComponenteCM")
    private String idComponenteCM;
    @SerializedName("idPortaComponenteCM")
    private String idPortaComponenteCM;
    /**
     * Latitude and longitude are kept as strings, so their format is whatever the caller passes to
     * the setters.
     */
    @SerializedName("latitude")
    private String latitude;
    @SerializedName("longitude")
    private String longitude;

    /**
     * Write-only here; the value reaches the server only through serialisation.
     */
    public void setCodAtendimento(Long codAtendimento) {
        this.codAtendimento = codAtendimento;
    }

    public Long getIdFechamento() {
        return idFechamento;
    }

    public void setIdFechamento(Long idFechamento) {
        this.idFechamento = idFechamento;
    }

    public String getSinalColetado() {
        return sinalColetado;
    }

    public void setSinalColetado(String sinalColetado) {
        this.sinalColetado = sinalColetado;
    }

    public String getLacre() {
        return lacre;
    }

    public void setLacre(String lacre) {
        this.lacre = lacre;
    }

    public String getMaconu() {
        return maconu;
    }

    public void setMaconu(String maconu) {
        this.maconu = maconu;
    }

    public ModeloEquipamento getModeloEquipamento() {
        return modeloEquipamento;
    }

    public String getIdSaidaCaixaEscolhida() {
        return idSaidaCaixaEscolhida;
    }

    public void setIdSaidaCaixaEscolhida(String idSaidaCaixaEscolhida) {
        this.idSaidaCaixaEscolhida = idSaidaCaixaEscolhida;
    }

    public void setSaidaCaixaEscolhida(String saidaCaixaEscolhida) {
        this.saidaCaixaEscolhida = saidaCaixaEscolhida;
    }

    public void setDescricaoCaixaEscolhida(String descricaoCaixaEscolhida) {
        this.descricaoCaixaEscolhida = descricaoCaixaEscolhida;
    }

    public String getJustificativaAlteracao() {
        return justificativaAlteracao;
    }

    public void setJustificativaAlteracao(String justificativaAlteracao) {
        this.justificativaAlteracao = justificativaAlteracao;
    }

    /**
     * Stores into iDInterface, which has no getter.
     */
    public void setIDInterface(String iDInterface) {
        this.iDInterface = iDInterface;
    }

    public void setIdLocationCM(Long idLocationCM) {
        this.idLocationCM = idLocationCM;
    }

    public void setIdComponenteCM(String idComponenteCM) {
        this.idComponenteCM = idComponenteCM;
    }

    public void setIdPortaComponenteCM(String idPortaComponenteCM) {
        this.idPortaComponenteCM = idPortaComponenteCM;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}

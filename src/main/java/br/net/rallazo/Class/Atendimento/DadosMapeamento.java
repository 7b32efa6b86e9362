/*
 * Holds an order's network mapping as Gson reads it from JSON, keyed by the SerializedName values;
 * DadosMapeamentoConverter turns it into JSON text so an ObjectBox entity can keep it in one
 * String property. Its box, output and port fields use the same JSON keys as Caixa and Saida.
 * Their setters let those values be written over after loading.
 */
package br.net.rallazo.Class.Atendimento;

import com.google.gson.annotations.SerializedName;

/**
 * Where the order's customer is mapped in the network: the box (caixa) and its output (saída).
 */
public class DadosMapeamento {
    /**
     * There is no setter for this field, mapeamento or integraConnectMaster, so their values come
     * only from the JSON.
     */
    @SerializedName("integradoraMapeamento")
    private String integradoraMapeamento;
    @SerializedName("mapeamento")
    private String mapeamento;
    /**
     * Starts false, and stays false when the JSON has no such key, because Gson builds the object
     * through its implicit no-argument constructor. An explicit JSON null leaves it null.
     */
    @SerializedName("integraConnectMaster")
    private Boolean integraConnectMaster = false;
    @SerializedName("codCaixa")
    private String codCaixa;
    @SerializedName("descricaoCaixa")
    private String descricaoCaixa;
    @SerializedName("codSaida")
    private String codSaida;
    @SerializedName("descricaoSaida")
    private String descricaoSaida;
    @SerializedName("numeroPorta")
    private String numeroPorta;
    /**
     * A Long, unlike the String codes around it, just as idLocationCM is in Caixa.
     */
    @SerializedName("idLocationCM")
    private Long idLocationCM;
    @SerializedName("idComponenteCM")
    private String idComponenteCM;
    @SerializedName("idPortaComponenteCM")
    private String idPortaComponenteCM;

    public String getIntegradoraMapeamento() {
        return integradoraMapeamento;
    }

    public String getMapeamento() {
        return mapeamento;
    }

    /**
     * Returns the boxed value, which is null only when the JSON held an explicit null for this
     * key.
     */
    public Boolean isIntegraConnectMaster() {
        return integraConnectMaster;
    }

    public String getCodCaixa() {
        return codCaixa;
    }

    public void setCodCaixa(String codCaixa) {
        this.codCaixa = codCaixa;
    }

    public String getDescricaoCaixa() {
        return descricaoCaixa;
    }

    public void setDescricaoCaixa(String descricaoCaixa) {
        this.descricaoCaixa = descricaoCaixa;
    }

    public String getCodSaida() {
        return codSaida;
    }

    public void setCodSaida(String codSaida) {
        this.codSaida = codSaida;
    }

    public String getDescricaoSaida() {
        return descricaoSaida;
    }

    public void setDescricaoSaida(String descricaoSaida) {
        this.descricaoSaida = descricaoSaida;
    }

    public String getNumeroPorta() {
        return numeroPorta;
    }

    public void setNumeroPorta(String numeroPorta) {
        this.numeroPorta = numeroPorta;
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
}

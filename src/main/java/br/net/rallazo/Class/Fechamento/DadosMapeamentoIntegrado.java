/*
 * Carries the box and port picked in the integrated mapping, from codes and numbers to
 * descriptions and address, as a Gson payload. It has setters only: the screen fills it, and Gson
 * reads the private fields by reflection when it writes the JSON.
 */
package br.net.rallazo.Class.Fechamento;

import com.google.gson.annotations.SerializedName;

/**
 * The box and port chosen in an integrated mapping system (OZ_MAP).
 */
public class DadosMapeamentoIntegrado {
    /**
     * Each SerializedName pins the JSON key to the field, so renaming a Java field leaves the wire
     * format unchanged.
     */
    @SerializedName("codigoCaixa")
    private String codigoCaixa;
    @SerializedName("codigoPorta")
    private String codigoPorta;
    @SerializedName("numeroPorta")
    private String numeroPorta;
    @SerializedName("descricaoCaixa")
    private String descricaoCaixa;
    @SerializedName("descricaoPorta")
    private String descricaoPorta;
    @SerializedName("endereco")
    private String endereco;

    public void setCodigoCaixa(String codigoCaixa) {
        this.codigoCaixa = codigoCaixa;
    }

    public void setCodigoPorta(String codigoPorta) {
        this.codigoPorta = codigoPorta;
    }

    public void setNumeroPorta(String numeroPorta) {
        this.numeroPorta = numeroPorta;
    }

    public void setDescricaoCaixa(String descricaoCaixa) {
        this.descricaoCaixa = descricaoCaixa;
    }

    public void setDescricaoPorta(String descricaoPorta) {
        this.descricaoPorta = descricaoPorta;
    }

    public void setEndereco(String endereco) {
        this.endereco = endereco;
    }
}

/*
 * Carries the contract address, which Gson decodes from its SerializedName keys and
 * EnderecoContratoConverter keeps as JSON text. Street, number, district and city have no getters
 * and are read only through enderecoCompleto, while latitude and longitude can be replaced.
 */
package br.net.rallazo.Class.Atendimento;

import com.google.gson.annotations.SerializedName;

/**
 * The address of the order's contract.
 */
public class EnderecoContrato {
    @SerializedName("logradouro")
    private String logradouro;
    @SerializedName("numero")
    private String numero;
    @SerializedName("bairro")
    private String bairro;
    @SerializedName("cidade")
    private String cidade;
    @SerializedName("idCidade")
    private Long idCidade;
    @SerializedName("centroDeCusto")
    private String centroDeCusto;
    /**
     * False unless the JSON sets it; an explicit null there makes isCondominio return null.
     */
    @SerializedName("condominio")
    private Boolean condominio = false;
    @SerializedName("latitude")
    private String latitude;
    @SerializedName("longitude")
    private String longitude;

    public Long getIdCidade() {
        return idCidade;
    }

    public String getCentroDeCusto() {
        return centroDeCusto;
    }

    public Boolean isCondominio() {
        return condominio;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /** The address on one line: street, number, district and city. */
    public String enderecoCompleto() {
        // A null part prints as the text null: street Rua A, number 10, no district and city X
        // give "Rua A, 10 - null, X".
        return String.format("%s, %s - %s, %s", logradouro, numero, bairro, cidade);
    }
}

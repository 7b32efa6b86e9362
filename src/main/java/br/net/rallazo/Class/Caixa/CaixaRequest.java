/*
 * The body of a request for boxes near a point, built through the full constructor and turned into
 * JSON by Gson. It has no getters, so only serialization reads its fields.
 */
package br.net.rallazo.Class.Caixa;

import br.net.rallazo.Class.Tecnico.Login;

import com.google.gson.annotations.SerializedName;

/**
 * Asks the server for the boxes near a point.
 */
public class CaixaRequest {
    @SerializedName("login")
    private Login login;
    @SerializedName("latitude")
    private String latitude;
    @SerializedName("longitude")
    private String longitude;
    @SerializedName("idTipoContrato")
    private Long idTipoContrato;
    @SerializedName("condominioCM")
    private Long condominioCM;

    /**
     * Leaves every field null.
     */
    public CaixaRequest() {
    }

    public CaixaRequest(Login login, String latitude, String longitude, Long idTipoContrato, Long condominioCM) {
        this.login = login;
        this.latitude = latitude;
        this.longitude = longitude;
        this.idTipoContrato = idTipoContrato;
        this.condominioCM = condominioCM;
    }
}

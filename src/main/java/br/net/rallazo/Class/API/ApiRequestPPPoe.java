package br.net.rallazo.Class.API;

import com.google.gson.annotations.SerializedName;

/**
 * Asks the server to import the PPPoE MAC of a contract.
 */
public class ApiRequestPPPoe {
    @SerializedName("idContrato")
    private Long idContrato;

    public ApiRequestPPPoe() {
    }

    public ApiRequestPPPoe(Long idContrato) {
        this.idContrato = idContrato;
    }
}

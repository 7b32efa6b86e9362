package br.net.rallazo.Class.Fechamento;

import com.google.gson.annotations.SerializedName;

/**
 * Whether the ONU model choice is used for the technician's company.
 */
public class ConfiguracaoOnuResponse {
    @SerializedName("utilizaModeloOnu")
    private Boolean utilizaModeloOnu = false;

    public Boolean isUtilizaModeloOnu() {
        return utilizaModeloOnu;
    }
}

package br.net.rallazo.Class.API;

import com.google.gson.annotations.SerializedName;

/**
 * The answer to a MAC/PPPoE import: sucesso when it worked, else error.
 */
public class MacPppoeImportar {
    @SerializedName("sucesso")
    private String sucesso;
    @SerializedName("error")
    private String error;

    public String getSucesso() {
        return sucesso;
    }

    public String getError() {
        return error;
    }
}

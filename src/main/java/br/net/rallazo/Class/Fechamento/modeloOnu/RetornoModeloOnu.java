/*
 * Gson wrapper for the ONU model list; resposta is null when the JSON lacks the key.
 */
package br.net.rallazo.Class.Fechamento.modeloOnu;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The server's list of ONU models.
 */
public class RetornoModeloOnu {
    @SerializedName("resposta")
    private List<ModeloOnu> resposta;

    public List<ModeloOnu> getResposta() {
        return resposta;
    }
}

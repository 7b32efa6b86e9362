package br.net.rallazo.Class.Caixa;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The server's list of boxes near a point.
 */
public class CaixasApi {
    @SerializedName("caixas")
    private List<Caixa> caixas;

    public List<Caixa> getCaixas() {
        return caixas;
    }
}

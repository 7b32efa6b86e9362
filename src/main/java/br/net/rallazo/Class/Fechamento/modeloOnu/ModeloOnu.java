/*
 * One ONU model description read by Gson; toString returns it for display.
 */
package br.net.rallazo.Class.Fechamento.modeloOnu;

import com.google.gson.annotations.SerializedName;

/**
 * An ONU model of a supplier.
 */
public class ModeloOnu {
    @SerializedName("descricao")
    private String descricao;

    public String getDescricao() {
        return descricao;
    }

    @Override
    public String toString() {
        return descricao;
    }
}

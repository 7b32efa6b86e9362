/*
 * A gateway interface's id and description, read by Gson; toString returns the description for
 * display.
 */
package br.net.rallazo.Class.Fechamento.mapeamento.interfaces;

import com.google.gson.annotations.SerializedName;

/**
 * An interface of a radio gateway.
 */
public class InterfaceItem {
    @SerializedName("id")
    private Long id;
    @SerializedName("descricao")
    private String descricao;

    public Long getId() {
        return id;
    }

    @Override
    public String toString() {
        return descricao;
    }
}

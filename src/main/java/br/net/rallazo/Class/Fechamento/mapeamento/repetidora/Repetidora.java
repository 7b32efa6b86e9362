/*
 * A repeater's id and description, read by Gson; toString returns the description for display.
 */
package br.net.rallazo.Class.Fechamento.mapeamento.repetidora;

import com.google.gson.annotations.SerializedName;

/**
 * A radio repeater.
 */
public class Repetidora {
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

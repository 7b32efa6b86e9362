/*
 * A Gson-read pair of type and description; toString returns only the description, so anything
 * that prints it shows that text.
 */
package br.net.rallazo.Class.Atendimento;

import com.google.gson.annotations.SerializedName;

/**
 * A reason the technician gives for changing the box.
 */
public class Justificativa {
    @SerializedName("tipo")
    private String tipo;
    @SerializedName("descricao")
    private String descricao;

    public String getTipo() {
        return tipo;
    }

    public String getDescricao() {
        return descricao;
    }

    @Override
    public String toString() {
        return descricao;
    }
}

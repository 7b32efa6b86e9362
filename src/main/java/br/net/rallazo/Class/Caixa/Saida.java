/*
 * A read-only output of a box as Gson reads it from a Caixa's saidas list. toString gives its
 * description, and its three fields share JSON keys with DadosMapeamento.
 */
package br.net.rallazo.Class.Caixa;

import com.google.gson.annotations.SerializedName;

/**
 * An output (saída) of a box.
 */
public class Saida {
    @SerializedName("codSaida")
    private String codSaida;
    @SerializedName("descricaoSaida")
    private String descricaoSaida;
    @SerializedName("numeroPorta")
    private String numeroPorta;

    public String getCodSaida() {
        return codSaida;
    }

    public String getDescricaoSaida() {
        return descricaoSaida;
    }

    public String getNumeroPorta() {
        return numeroPorta;
    }

    @Override
    public String toString() {
        return descricaoSaida;
    }
}

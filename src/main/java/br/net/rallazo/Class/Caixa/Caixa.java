/*
 * A box as Gson reads it from the server, with its list of Saida outputs; toString returns its
 * description, so printing it shows that text. Its codCaixa, descricaoCaixa and idLocationCM share
 * JSON keys with DadosMapeamento.
 */
package br.net.rallazo.Class.Caixa;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A box (caixa) near the customer, with its outputs.
 */
public class Caixa {
    @SerializedName("codCaixa")
    private String codCaixa;
    @SerializedName("descricaoCaixa")
    private String descricaoCaixa;
    @SerializedName("idLocationCM")
    private Long idLocationCM;
    @SerializedName("saidas")
    private List<Saida> saidas;

    public String getCodCaixa() {
        return codCaixa;
    }

    public String getDescricaoCaixa() {
        return descricaoCaixa;
    }

    public Long getIdLocationCM() {
        return idLocationCM;
    }

    public List<Saida> getSaidas() {
        return saidas;
    }

    @Override
    public String toString() {
        return descricaoCaixa;
    }
}

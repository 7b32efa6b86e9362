/*
 * Gson payload of one material code and its quantity; the no-arg constructor lets Gson build it
 * when reading JSON.
 */
package br.net.rallazo.Class.Fechamento.Estoque;

import com.google.gson.annotations.SerializedName;

/**
 * One material a closing uses, with its quantity.
 */
public class MovimentacaoMaterial {
    @SerializedName("codMaterial")
    private Long codMaterial;
    @SerializedName("quantidade")
    private Double quantidade;

    public MovimentacaoMaterial() {
    }

    public MovimentacaoMaterial(Long codMaterial, Double quantidade) {
        this.codMaterial = codMaterial;
        // The quantity is a Double, so fractional amounts pass through unchanged.
        this.quantidade = quantidade;
    }

    public Long getCodMaterial() {
        return codMaterial;
    }

    public Double getQuantidade() {
        return quantidade;
    }
}

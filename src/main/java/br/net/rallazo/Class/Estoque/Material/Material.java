/*
 * Stock material that Gson fills from server JSON and ObjectBox stores under codMaterial as key;
 * MaterialCursor writes it and then sets codMaterial to the id the store returns.
 */
package br.net.rallazo.Class.Estoque.Material;

import com.google.gson.annotations.SerializedName;

import io.objectbox.annotation.Entity;

/**
 * A material in the technician's stock, with the quantity chosen for a closing.
 */
@Entity
public class Material {
    @SerializedName("codMaterial")
    private Long codMaterial;
    @SerializedName("descricao")
    private String descricao;
    @SerializedName("quantidadeMaterial")
    private Double quantidadeMaterial;

    public Long getCodMaterial() {
        return codMaterial;
    }

    public void setCodMaterial(Long codMaterial) {
        this.codMaterial = codMaterial;
    }

    public String getDescricao() {
        return descricao;
    }

    public Double getQuantidadeMaterial() {
        return quantidadeMaterial;
    }

    public void setQuantidadeMaterial(Double quantidadeMaterial) {
        this.quantidadeMaterial = quantidadeMaterial;
    }

    @Override
    public String toString() {
        // Prints code, description and quantity, for example 12 - Cabo: 3.5; a null field prints
        // as null.
        return String.format("%s - %s: %s", codMaterial, descricao, quantidadeMaterial);
    }
}

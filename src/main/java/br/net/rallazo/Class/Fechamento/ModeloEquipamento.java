/*
 * Gson payload for the ONU supplier id and model description picked for a closing, with plain
 * getters and setters for the screen to fill.
 */
package br.net.rallazo.Class.Fechamento;

import com.google.gson.annotations.SerializedName;

/**
 * The ONU supplier and model chosen for a closing.
 */
public class ModeloEquipamento {
    @SerializedName("idFornecedor")
    private Long idFornecedor;
    @SerializedName("descricao")
    private String descricao;

    public Long getIdFornecedor() {
        return idFornecedor;
    }

    public void setIdFornecedor(Long idFornecedor) {
        this.idFornecedor = idFornecedor;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }
}

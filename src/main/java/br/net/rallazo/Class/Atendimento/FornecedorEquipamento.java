/*
 * A read-only supplier entry filled by Gson and kept in lists as JSON through
 * FornecedorEquipamentoListConverter; toString gives only the description, so printing one shows
 * that text.
 */
package br.net.rallazo.Class.Atendimento;

import com.google.gson.annotations.SerializedName;

/**
 * A supplier of ONU equipment offered for the order.
 */
public class FornecedorEquipamento {
    @SerializedName("id")
    private Long id;
    @SerializedName("descricao")
    private String descricao;
    @SerializedName("tipoEquipamento")
    private String tipoEquipamento;
    /**
     * False when the JSON omits the key.
     */
    @SerializedName("provisiona")
    private Boolean provisiona = false;

    public Long getId() {
        return id;
    }

    public String getDescricao() {
        return descricao;
    }

    public String getTipoEquipamento() {
        return tipoEquipamento;
    }

    public Boolean isProvisiona() {
        return provisiona;
    }

    @Override
    public String toString() {
        return descricao;
    }
}

/*
 * A service read by Gson and kept in lists as JSON through ServicoListConverter. Only selecionado
 * can change after loading, and its value is saved in that JSON too.
 */
package br.net.rallazo.Class.Atendimento;

import com.google.gson.annotations.SerializedName;

/**
 * A chargeable service offered for a closing type; isVenda "1" marks a sale.
 */
public class Servico {
    @SerializedName("idServico")
    private Long idServico;
    @SerializedName("descricao")
    private String descricao;
    @SerializedName("isVenda")
    private String isVenda;
    /**
     * A primitive, so it is false when the JSON omits it.
     */
    @SerializedName("selecionado")
    private boolean selecionado;

    public Long getIdServico() {
        return idServico;
    }

    public String getDescricao() {
        return descricao;
    }

    public String getIsVenda() {
        return isVenda;
    }

    public boolean isSelecionado() {
        return selecionado;
    }

    public void setSelecionado(boolean selecionado) {
        this.selecionado = selecionado;
    }
}

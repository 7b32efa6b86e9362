/*
 * Gson fills a gateway's id, description and interfaces from the server's JSON.
 */
package br.net.rallazo.Class.Fechamento.mapeamento.gateway;

import br.net.rallazo.Class.Fechamento.mapeamento.interfaces.InterfaceItem;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A radio gateway and its interfaces.
 */
public class GatewayItem {
    @SerializedName("id")
    private Long id;
    @SerializedName("descricao")
    private String descricao;
    @SerializedName("interfaces")
    private List<InterfaceItem> interfaces;

    public Long getId() {
        return id;
    }

    public List<InterfaceItem> getInterfaces() {
        // Null when the JSON lacks "interfaces", since this field has no initializer.
        return interfaces;
    }

    @Override
    public String toString() {
        // Returns descricao, so any view that renders items through toString shows the
        // description.
        return descricao;
    }
}

package br.net.rallazo.Class.Fechamento.mapeamento.gateway;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The gateways the server lists for a repeater.
 */
public class GatewayCatalogo {
    @SerializedName("itens")
    private List<GatewayItem> itens = new ArrayList<>();

    public List<GatewayItem> getItens() {
        return itens;
    }
}

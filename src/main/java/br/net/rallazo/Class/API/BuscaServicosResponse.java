/*
 * Holds the list Gson fills from the servicos key of the response; getServicos returns it as
 * parsed, or null when the key is absent.
 */
package br.net.rallazo.Class.API;

import br.net.rallazo.Class.Atendimento.Servico;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The chargeable services of a closing type.
 */
public class BuscaServicosResponse {
    @SerializedName("servicos")
    private List<Servico> servicos;

    public List<Servico> getServicos() {
        return servicos;
    }
}

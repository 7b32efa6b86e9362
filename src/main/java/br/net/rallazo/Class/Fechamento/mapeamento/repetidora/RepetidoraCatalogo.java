/*
 * Gson wrapper for the repeater list; itens stays an empty list when the JSON omits the key.
 */
package br.net.rallazo.Class.Fechamento.mapeamento.repetidora;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The repeaters the server lists.
 */
public class RepetidoraCatalogo {
    @SerializedName("itens")
    private List<Repetidora> itens = new ArrayList<>();

    public List<Repetidora> getItens() {
        return itens;
    }
}

/*
 * Stores a list of Equipamento as a JSON array in one String property, with the TypeToken giving
 * Gson the element type for reading back.
 */
package br.net.rallazo.Class.Converter.Estoque;

import br.net.rallazo.Class.Converter.GsonConverter;
import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class MovimentcaoEquipamentoSAPConverter extends GsonConverter<List<Equipamento>> {
    public MovimentcaoEquipamentoSAPConverter() {
        super(new TypeToken<List<Equipamento>>() {
        }.getType());
    }
}

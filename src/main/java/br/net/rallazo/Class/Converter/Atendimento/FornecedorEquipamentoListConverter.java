/*
 * Stores a list of FornecedorEquipamento as a JSON array in one String property; the anonymous
 * TypeToken gives Gson the element type, so items come back as that class and not as maps.
 */
package br.net.rallazo.Class.Converter.Atendimento;

import br.net.rallazo.Class.Atendimento.FornecedorEquipamento;
import br.net.rallazo.Class.Converter.GsonConverter;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class FornecedorEquipamentoListConverter extends GsonConverter<List<FornecedorEquipamento>> {
    public FornecedorEquipamentoListConverter() {
        super(new TypeToken<List<FornecedorEquipamento>>() {
        }.getType());
    }
}

/*
 * Keeps a list of MovimentacaoEquipamento as one JSON array string; the TypeToken subclass carries
 * the element type, so Gson rebuilds each entry as that class.
 */
package br.net.rallazo.Class.Converter.Estoque;

import br.net.rallazo.Class.Converter.GsonConverter;
import br.net.rallazo.Class.Fechamento.Estoque.MovimentacaoEquipamento;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class MovimentcaoEquipamentoConverter extends GsonConverter<List<MovimentacaoEquipamento>> {
    public MovimentcaoEquipamentoConverter() {
        super(new TypeToken<List<MovimentacaoEquipamento>>() {
        }.getType());
    }
}

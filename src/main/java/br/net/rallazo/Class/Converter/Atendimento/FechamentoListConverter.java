/*
 * Keeps a list of Fechamento as one JSON array string; the TypeToken subclass carries the element
 * type, so each item comes back as a Fechamento.
 */
package br.net.rallazo.Class.Converter.Atendimento;

import br.net.rallazo.Class.Atendimento.Fechamento;
import br.net.rallazo.Class.Converter.GsonConverter;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class FechamentoListConverter extends GsonConverter<List<Fechamento>> {
    public FechamentoListConverter() {
        super(new TypeToken<List<Fechamento>>() {
        }.getType());
    }
}

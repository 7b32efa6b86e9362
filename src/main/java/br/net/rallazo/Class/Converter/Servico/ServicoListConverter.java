/*
 * Keeps a list of Servico, selecionado flags included, as one JSON array string, with the
 * TypeToken giving Gson the element type.
 */
package br.net.rallazo.Class.Converter.Servico;

import br.net.rallazo.Class.Atendimento.Servico;
import br.net.rallazo.Class.Converter.GsonConverter;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class ServicoListConverter extends GsonConverter<List<Servico>> {
    public ServicoListConverter() {
        super(new TypeToken<List<Servico>>() {
        }.getType());
    }
}

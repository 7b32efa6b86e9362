/*
 * Stores a list of Long values as a JSON array such as [3,7], which is read back as Long values.
 */
package br.net.rallazo.Class.Converter.Servico;

import br.net.rallazo.Class.Converter.GsonConverter;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class ServicoConverter extends GsonConverter<List<Long>> {
    public ServicoConverter() {
        super(new TypeToken<List<Long>>() {
        }.getType());
    }
}

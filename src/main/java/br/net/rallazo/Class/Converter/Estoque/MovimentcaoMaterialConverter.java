/*
 * Keeps a list of MovimentacaoMaterial as one JSON array string, with the TypeToken giving Gson
 * the element type so each entry comes back as that class.
 */
package br.net.rallazo.Class.Converter.Estoque;

import br.net.rallazo.Class.Converter.GsonConverter;
import br.net.rallazo.Class.Fechamento.Estoque.MovimentacaoMaterial;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class MovimentcaoMaterialConverter extends GsonConverter<List<MovimentacaoMaterial>> {
    public MovimentcaoMaterialConverter() {
        super(new TypeToken<List<MovimentacaoMaterial>>() {
        }.getType());
    }
}

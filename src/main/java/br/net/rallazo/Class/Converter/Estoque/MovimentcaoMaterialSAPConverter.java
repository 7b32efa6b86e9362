/*
 * Stores a list of Material as a JSON array in one String property, with the TypeToken giving Gson
 * the element type for reading back.
 */
package br.net.rallazo.Class.Converter.Estoque;

import br.net.rallazo.Class.Converter.GsonConverter;
import br.net.rallazo.Class.Estoque.Material.Material;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class MovimentcaoMaterialSAPConverter extends GsonConverter<List<Material>> {
    public MovimentcaoMaterialSAPConverter() {
        super(new TypeToken<List<Material>>() {
        }.getType());
    }
}

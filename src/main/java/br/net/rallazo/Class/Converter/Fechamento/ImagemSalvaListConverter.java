/*
 * Keeps a list of ImagemSalva as one JSON array string; the TypeToken subclass carries the element
 * type, so each entry comes back as an ImagemSalva.
 */
package br.net.rallazo.Class.Converter.Fechamento;

import br.net.rallazo.Class.Converter.GsonConverter;
import br.net.rallazo.Class.Fechamento.Imagem.ImagemSalva;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class ImagemSalvaListConverter extends GsonConverter<List<ImagemSalva>> {
    public ImagemSalvaListConverter() {
        super(new TypeToken<List<ImagemSalva>>() {
        }.getType());
    }
}

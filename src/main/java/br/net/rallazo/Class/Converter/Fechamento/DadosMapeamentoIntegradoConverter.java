/*
 * Lets ObjectBox keep a DadosMapeamentoIntegrado as JSON text in one String property, with null
 * kept as null.
 */
package br.net.rallazo.Class.Converter.Fechamento;

import br.net.rallazo.Class.Converter.GsonConverter;
import br.net.rallazo.Class.Fechamento.DadosMapeamentoIntegrado;

public class DadosMapeamentoIntegradoConverter extends GsonConverter<DadosMapeamentoIntegrado> {
    public DadosMapeamentoIntegradoConverter() {
        super(DadosMapeamentoIntegrado.class);
    }
}

/*
 * Lets ObjectBox keep an EnderecoContrato as JSON text in one String property, with null kept as
 * null.
 */
package br.net.rallazo.Class.Converter.Atendimento;

import br.net.rallazo.Class.Atendimento.EnderecoContrato;
import br.net.rallazo.Class.Converter.GsonConverter;

public class EnderecoContratoConverter extends GsonConverter<EnderecoContrato> {
    public EnderecoContratoConverter() {
        super(EnderecoContrato.class);
    }
}

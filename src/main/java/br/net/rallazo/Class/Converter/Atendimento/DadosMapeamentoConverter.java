/*
 * Lets ObjectBox keep a DadosMapeamento as JSON text in one String property, with null kept as
 * null.
 */
package br.net.rallazo.Class.Converter.Atendimento;

import br.net.rallazo.Class.Atendimento.DadosMapeamento;
import br.net.rallazo.Class.Converter.GsonConverter;

public class DadosMapeamentoConverter extends GsonConverter<DadosMapeamento> {
    public DadosMapeamentoConverter() {
        super(DadosMapeamento.class);
    }
}

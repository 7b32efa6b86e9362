/*
 * Lets ObjectBox keep a DadosAtivacao as JSON text in one String property, with null kept as null.
 */
package br.net.rallazo.Class.Converter.Fechamento;

import br.net.rallazo.Class.Converter.GsonConverter;
import br.net.rallazo.Class.Fechamento.Ativacao.DadosAtivacao;

public class DadosAtivacaoConverter extends GsonConverter<DadosAtivacao> {
    public DadosAtivacaoConverter() {
        super(DadosAtivacao.class);
    }
}

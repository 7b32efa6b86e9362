/*
 * Lets ObjectBox keep a RegraMovimentacao as JSON text in one String property, with null kept as
 * null.
 */
package br.net.rallazo.Class.Converter.Atendimento;

import br.net.rallazo.Class.Atendimento.RegraMovimentacao;
import br.net.rallazo.Class.Converter.GsonConverter;

public class RegraMovimentacaoConverter extends GsonConverter<RegraMovimentacao> {
    public RegraMovimentacaoConverter() {
        super(RegraMovimentacao.class);
    }
}

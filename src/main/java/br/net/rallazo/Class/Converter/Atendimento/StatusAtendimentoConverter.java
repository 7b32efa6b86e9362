/*
 * Stores a StatusAtendimentoEnum as its Gson JSON form in the String column named
 * statusAtendimento.
 */
package br.net.rallazo.Class.Converter.Atendimento;

import br.net.rallazo.Class.Converter.GsonConverter;
import br.net.rallazo.Enum.StatusAtendimentoEnum;

public class StatusAtendimentoConverter extends GsonConverter<StatusAtendimentoEnum> {
    public StatusAtendimentoConverter() {
        super(StatusAtendimentoEnum.class);
    }
}

package br.net.rallazo.Enum;

/**
 * Contract statuses as the server writes them in an order's statusContrato.
 */
public enum StatusContratoEnum {
    AGUARDANDO_INSTALACAO("AGUARDANDO_INSTALACAO"),
    HABILITADO("HABILITADO");

    private final String valor;

    StatusContratoEnum(String valor) {
        this.valor = valor;
    }

    public String getValor() {
        return valor;
    }
}

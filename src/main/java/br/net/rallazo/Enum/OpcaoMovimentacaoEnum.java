package br.net.rallazo.Enum;

/**
 * Whether a closing moves stock: the names are the values of the order's RegraMovimentacao.
 */
public enum OpcaoMovimentacaoEnum {
    SIM,
    NAO,
    OPCIONAL
}

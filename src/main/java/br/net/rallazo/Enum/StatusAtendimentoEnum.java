package br.net.rallazo.Enum;

/**
 * What the technician asks of the server for an order's status.
 */
public enum StatusAtendimentoEnum {
    /** Hands the order back (reverts it) instead of closing it. */
    REVERTER_OS
}

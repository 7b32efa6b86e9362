package br.net.rallazo.Enum;

/**
 * Words an order's tipoServico holds: the kind of service and the technology it is done with.
 */
public enum TipoServicoEnum {
    INSTALACAO("INSTALACAO"),
    MIGRACAO("MIGRACAO"),
    SUPORTE("SUPORTE"),
    TRANSFERENCIA_ENDERECO("TRANSFERENCIA DE ENDERECO"),
    RETIRADA("RETIRADA"),
    UPGRADE_DOWNGRADE("UPGRADE/DOWNGRADE"),
    FIBRA("FIBRA"),
    RADIO("RADIO"),
    TELEFONIA("TELEFONIA"),
    INTERLIGACAO("INTERLIGACAO"),
    LOCACAO("LOCACAO"),
    PONTO_ULTRA("PONTO ULTRA");

    private final String valor;

    TipoServicoEnum(String valor) {
        this.valor = valor;
    }

    public String getValor() {
        return valor;
    }
}

package br.net.rallazo.Enum;

/**
 * Texts the screens share: intent extra keys, the FileProvider authority, the templates of the
 * closing's justification (filled with String.format) and the words shown in previews.
 */
public enum ConstanteEnum {
    /** Intent extra that carries the order's code to a closing screen. */
    COD_ATENDIMENTO("codAtendimento"),
    /** The FileProvider authority of the photos (the manifest declares the same). */
    PROVIDER("br.net.rallazo.viareal.fileprovider"),
    /** Filled with the earlier justification and the closing type's description. */
    MOTIVO_REAGENDAMENTO("%s Reagendado: %s"),
    /** Filled with the earlier justification and the technician's name. */
    TECNICO_REALIZOU_ATENDIMENTO("%s Atendimento realizado pelo técnico %s"),
    SIM("Sim"),
    NAO("Não"),
    /** Justificativa types of a box change: a wrong seal, or maintenance. */
    ERRO("ERRO"),
    MANUTENCAO("MANUTENCAO");

    private final String valor;

    ConstanteEnum(String valor) {
        this.valor = valor;
    }

    public String getValor() {
        return valor;
    }
}

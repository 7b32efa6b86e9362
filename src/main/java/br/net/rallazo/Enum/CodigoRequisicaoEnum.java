package br.net.rallazo.Enum;

/**
 * Request codes of the activities a closing screen starts for a result. COD_BARRAS is ZXing's
 * IntentIntegrator.REQUEST_CODE, the code the barcode reader answers with.
 */
public enum CodigoRequisicaoEnum {
    FOTO(1),
    GALERIA(2),
    COD_BARRAS(0x0000c0de);

    private final int valor;

    CodigoRequisicaoEnum(int valor) {
        this.valor = valor;
    }

    public int getValor() {
        return valor;
    }
}

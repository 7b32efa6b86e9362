package br.net.rallazo.Enum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;

public class CodigoRequisicaoEnumTest {

    /** onActivityResult tells a photo, a gallery pick and a barcode read apart by these codes. */
    @Test
    public void codigosSeparamOsResultadosELeitorRespondeComOSeu() {
        assertEquals(IntentIntegrator.REQUEST_CODE, CodigoRequisicaoEnum.COD_BARRAS.getValor());
        assertNotEquals(CodigoRequisicaoEnum.FOTO.getValor(), CodigoRequisicaoEnum.GALERIA.getValor());
        assertNotEquals(CodigoRequisicaoEnum.FOTO.getValor(), CodigoRequisicaoEnum.COD_BARRAS.getValor());
        // FechTransfEndFibra compares the server's status with toString(), the others with getValor().
        assertEquals(StatusContratoEnum.HABILITADO.getValor(), StatusContratoEnum.HABILITADO.toString());
    }
}

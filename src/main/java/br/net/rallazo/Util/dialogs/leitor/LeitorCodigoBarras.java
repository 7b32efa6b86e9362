package br.net.rallazo.Util.dialogs.leitor;

import android.app.Activity;

import com.google.zxing.integration.android.IntentIntegrator;

import br.net.rallazo.Enum.CodigoRequisicaoEnum;

/**
 * Opens ZXing's scanner to read an equipment's MAC from its barcode. The reading comes back to the
 * screen's onActivityResult under CodigoRequisicaoEnum.COD_BARRAS, where the screen parses it with
 * IntentIntegrator.parseActivityResult.
 */
public final class LeitorCodigoBarras {
    private LeitorCodigoBarras() {
    }

    public static void iniciarLeitura(Activity activity) {
        new IntentIntegrator(activity)
                .setRequestCode(CodigoRequisicaoEnum.COD_BARRAS.getValor())
                .setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
                .setPrompt("Aponte a câmera para o código de barras do MAC")
                .setBeepEnabled(true)
                .initiateScan();
    }
}

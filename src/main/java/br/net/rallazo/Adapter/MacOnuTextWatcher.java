/*
 * Rewrites an EditText's text into a colon-separated MAC after every change. afterTextChanged runs
 * formatar and writes the result back only when it differs, and the formatando flag keeps that
 * write from re-entering the watcher.
 */
package br.net.rallazo.Adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Locale;

/**
 * Keeps the ONU MAC field in the form AA:BB:CC:DD:EE:FF while it is typed: only hexadecimal
 * digits stay, upper-cased, at most twelve, in colon-separated pairs.
 */
public class MacOnuTextWatcher implements TextWatcher {
    private final EditText campo;
    private boolean formatando;

    public MacOnuTextWatcher(EditText campo) {
        this.campo = campo;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable texto) {
        // setText below fires this watcher again; the flag makes that nested call return at once.
        if (formatando) {
            return;
        }
        String formatado = formatar(texto.toString());
        // When the text is already formatted nothing is rewritten, so the cursor stays where the
        // user put it.
        if (!formatado.contentEquals(texto)) {
            formatando = true;
            campo.setText(formatado);
            // After a rewrite the cursor goes to the end, even when the edit was made in the
            // middle.
            campo.setSelection(formatado.length());
            formatando = false;
        }
    }

    static String formatar(String texto) {
        // Upper-casing comes first so lowercase hex survives the filter. For example,
        // "a1b2-c3d4e5f6a7" becomes "A1B2C3D4E5F6A7", is cut to 12 as "A1B2C3D4E5F6", and is
        // returned as "A1:B2:C3:D4:E5:F6".
        String digitos = texto.toUpperCase(Locale.ROOT).replaceAll("[^0-9A-F]", "");
        if (digitos.length() > 12) {
            digitos = digitos.substring(0, 12);
        }
        StringBuilder mac = new StringBuilder();
        for (int i = 0; i < digitos.length(); i++) {
            if (i > 0 && i % 2 == 0) {
                mac.append(':');
            }
            mac.append(digitos.charAt(i));
        }
        return mac.toString();
    }
}

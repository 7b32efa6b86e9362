package br.net.rallazo.Util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The run-time permissions a closing screen needs: the camera for the photos and the device's
 * location (the fibre and telephone screens read it where the order has no coordinates).
 */
public final class PermissaoUtil {
    private static final int CODIGO_PERMISSOES = 100;
    private static final String[] PERMISSOES = {
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    private PermissaoUtil() {
    }

    /**
     * Asks for whichever permission is missing. Answers whether the camera can be used now, so the
     * screen opens its image dialog at once or after the technician granted it and tapped again.
     */
    public static boolean verificarPermissoes(Context contexto, Activity atividade) {
        List<String> faltando = new ArrayList<>();
        for (String permissao : PERMISSOES) {
            if (ContextCompat.checkSelfPermission(contexto, permissao) != PackageManager.PERMISSION_GRANTED) {
                faltando.add(permissao);
            }
        }
        if (!faltando.isEmpty()) {
            ActivityCompat.requestPermissions(atividade, faltando.toArray(new String[0]), CODIGO_PERMISSOES);
        }
        return !faltando.contains(Manifest.permission.CAMERA);
    }
}

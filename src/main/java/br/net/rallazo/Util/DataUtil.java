package br.net.rallazo.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The dates of a closing: the technician's arrival (StatusTecnicoAtendimento.inicioAtividade) is
 * taken with agora(), shown on the screen with formatarDataHora and sent to the server with
 * formatarDataEnvio.
 */
public final class DataUtil {
    private static final Locale BRASIL = new Locale("pt", "BR");

    private DataUtil() {
    }

    public static Date agora() {
        return new Date();
    }

    /** Day and time as the technician reads them, e.g. 05/03/2024 14:07. */
    public static String formatarDataHora(Date data) {
        return data == null ? "" : new SimpleDateFormat("dd/MM/yyyy HH:mm", BRASIL).format(data);
    }

    /** Day and time as the server takes them, e.g. 2024-03-05 14:07:00. */
    public static String formatarDataEnvio(Date data) {
        return data == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", BRASIL).format(data);
    }
}

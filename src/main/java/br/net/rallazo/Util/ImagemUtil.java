package br.net.rallazo.Util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The files of a closing's photos. A photo's file name starts with its type and an underscore
 * ("FACHADA_..."): the screens read the type back from the name when they restore the photos of an
 * order. The folder is the one the FileProvider (res/xml/file_paths.xml) hands to the camera.
 */
public final class ImagemUtil {
    private ImagemUtil() {
    }

    /** A new, empty image file for a photo of the given type of the contract. */
    public static File criarArquivoImagem(Context context, String tipo, Long codContrato) throws IOException {
        File pasta = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (pasta == null) {
            pasta = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        if (!pasta.isDirectory() && !pasta.mkdirs()) {
            throw new IOException("Não foi possível criar " + pasta);
        }
        return File.createTempFile(tipo + "_" + codContrato + "_" + System.currentTimeMillis() + "_", ".jpg", pasta);
    }

    /**
     * Copies a picture chosen in the gallery (a content Uri) into a temporary file, which the
     * screen then copies into a file of its type; null when the picture cannot be read.
     */
    public static File copiarImagemGaleria(Context context, Uri uri, String tipo, Long codContrato) throws IOException {
        try (InputStream entrada = context.getContentResolver().openInputStream(uri)) {
            if (entrada == null) {
                return null;
            }
            File temporario = File.createTempFile(tipo + "_" + codContrato + "_", ".jpg", context.getCacheDir());
            copiar(entrada, temporario);
            return temporario;
        }
    }

    public static void copiarArquivo(File origem, File destino) throws IOException {
        try (InputStream entrada = new FileInputStream(origem)) {
            copiar(entrada, destino);
        }
    }

    private static void copiar(InputStream entrada, File destino) throws IOException {
        try (OutputStream saida = new FileOutputStream(destino)) {
            byte[] buffer = new byte[8192];
            int lidos;
            while ((lidos = entrada.read(buffer)) != -1) {
                saida.write(buffer, 0, lidos);
            }
        }
    }

    /** The file a saved path names, or null when there is none (any more). */
    public static File obterArquivo(String caminho) {
        if (caminho == null) {
            return null;
        }
        File arquivo = new File(caminho);
        return arquivo.isFile() ? arquivo : null;
    }

    /**
     * The photo scaled to largura x altura, decoded at the smallest power-of-two reduction that
     * still covers that size, so a large photo is never decoded whole.
     */
    public static Bitmap carregarReduzida(File arquivo, int largura, int altura) {
        String caminho = arquivo.getAbsolutePath();
        BitmapFactory.Options opcoes = new BitmapFactory.Options();
        opcoes.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(caminho, opcoes);
        opcoes.inSampleSize = 1;
        while (opcoes.outWidth / (opcoes.inSampleSize * 2) >= largura && opcoes.outHeight / (opcoes.inSampleSize * 2) >= altura) {
            opcoes.inSampleSize *= 2;
        }
        opcoes.inJustDecodeBounds = false;
        return Bitmap.createScaledBitmap(BitmapFactory.decodeFile(caminho, opcoes), largura, altura, true);
    }

    /** Whether the photos taken cover every type the closing type requires. */
    public static boolean possuiTiposObrigatorios(List<String> obrigatorios, List<String> anexados) {
        return obrigatorios == null || anexados.containsAll(obrigatorios);
    }
}

package br.net.rallazo;

import android.app.Application;

import br.net.rallazo.api.rest.Conexao;
import io.objectbox.BoxStore;

/**
 * The app's Application: it opens the one ObjectBox store that the repositories read and write.
 */
public class App extends Application {
    private static BoxStore boxStore;

    @Override
    public void onCreate() {
        super.onCreate();
        if (boxStore != null) {
            boxStore.close();
        }
        boxStore = MyObjectBox.builder().androidContext(this).build();
    }

    public static BoxStore getBoxStore() {
        return boxStore;
    }

    /**
     * Whether an installation's connection step asks the server for its version before going on:
     * the setting validarConexao of servidor.properties (read once with the others).
     */
    public static boolean isValidarConexao() {
        return Boolean.parseBoolean(Conexao.configuracao("validarConexao"));
    }
}

package br.net.rallazo;

import android.app.Application;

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
}

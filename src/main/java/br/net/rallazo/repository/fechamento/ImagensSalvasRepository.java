package br.net.rallazo.repository.fechamento;

import br.net.rallazo.App;
import br.net.rallazo.Class.Fechamento.Imagem.ImagensSalvas;
import io.objectbox.Box;

/**
 * The photos and signature saved for each order, kept under the order's code.
 */
public final class ImagensSalvasRepository {
    private ImagensSalvasRepository() {
    }

    private static Box<ImagensSalvas> box() {
        return App.getBoxStore().boxFor(ImagensSalvas.class);
    }

    /** The saved record, or null when none was saved. */
    public static ImagensSalvas buscar(Long codAtendimento) {
        return codAtendimento == null ? null : box().get(codAtendimento);
    }

    public static void salvar(ImagensSalvas imagensSalvas) {
        box().put(imagensSalvas);
    }
}

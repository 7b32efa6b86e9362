package br.net.rallazo.repository.fechamento;

import br.net.rallazo.App;
import br.net.rallazo.Class.Fechamento.Etapas;
import io.objectbox.Box;

/**
 * An order's closing steps, kept under the order's code.
 */
public final class EtapasRepository {
    private EtapasRepository() {
    }

    private static Box<Etapas> box() {
        return App.getBoxStore().boxFor(Etapas.class);
    }

    /** The order's steps, or null when none were saved. */
    public static Etapas buscar(Long codAtendimento) {
        return codAtendimento == null ? null : box().get(codAtendimento);
    }

    public static void salvar(Etapas etapas) {
        box().put(etapas);
    }
}

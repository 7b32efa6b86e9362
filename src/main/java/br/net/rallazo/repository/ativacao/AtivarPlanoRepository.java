package br.net.rallazo.repository.ativacao;

import br.net.rallazo.App;
import br.net.rallazo.Class.Fechamento.Ativacao.AtivarPlano;
import io.objectbox.Box;

/**
 * Each order's plan activation, kept under the order's code until it is sent.
 */
public final class AtivarPlanoRepository {
    private AtivarPlanoRepository() {
    }

    private static Box<AtivarPlano> box() {
        return App.getBoxStore().boxFor(AtivarPlano.class);
    }

    /** The saved record, or null when none was saved. */
    public static AtivarPlano buscar(Long codAtendimento) {
        return codAtendimento == null ? null : box().get(codAtendimento);
    }

    public static void salvar(AtivarPlano ativarPlano) {
        box().put(ativarPlano);
    }
}

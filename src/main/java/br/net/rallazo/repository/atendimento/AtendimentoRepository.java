package br.net.rallazo.repository.atendimento;

import br.net.rallazo.App;
import br.net.rallazo.Class.Atendimento.Atendimento;
import br.net.rallazo.Class.Atendimento.AtendimentoInfo;
import io.objectbox.Box;
import io.objectbox.query.Query;

import java.util.List;

/**
 * The technician's orders, kept under their codes.
 */
public final class AtendimentoRepository {
    private AtendimentoRepository() {
    }

    private static Box<Atendimento> box() {
        return App.getBoxStore().boxFor(Atendimento.class);
    }

    /** The saved record, or null when none was saved. */
    public static Atendimento buscar(Long codAtendimento) {
        return codAtendimento == null ? null : box().get(codAtendimento);
    }

    /** Nothing is saved for a screen whose order was no longer in the store. */
    public static void salvar(Atendimento atendimento) {
        if (atendimento != null) {
            box().put(atendimento);
        }
    }

    /** Every saved order, by code: the orders the start screen lists. */
    public static List<Atendimento> listar() {
        Query<Atendimento> query = box().query().order(AtendimentoInfo.codAtendimentoProperty).build();
        try {
            return query.find();
        } finally {
            query.close();
        }
    }
}

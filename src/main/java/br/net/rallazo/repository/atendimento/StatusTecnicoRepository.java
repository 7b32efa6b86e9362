package br.net.rallazo.repository.atendimento;

import br.net.rallazo.App;
import br.net.rallazo.Class.Atendimento.StatusTecnicoAtendimento;
import io.objectbox.Box;

/**
 * When the technician started each order, kept under the order's code.
 */
public final class StatusTecnicoRepository {
    private StatusTecnicoRepository() {
    }

    private static Box<StatusTecnicoAtendimento> box() {
        return App.getBoxStore().boxFor(StatusTecnicoAtendimento.class);
    }

    /** The saved record, or null when none was saved. */
    public static StatusTecnicoAtendimento buscar(Long codAtendimento) {
        return codAtendimento == null ? null : box().get(codAtendimento);
    }

    public static void salvar(StatusTecnicoAtendimento statusTecnico) {
        box().put(statusTecnico);
    }
}

package br.net.rallazo.repository.fechamento;

import br.net.rallazo.App;
import br.net.rallazo.Class.Fechamento.DadosFechamento;
import io.objectbox.Box;

/**
 * What the technician filled in to close each order, kept under the order's code.
 */
public final class DadosFechamentoRepository {
    private DadosFechamentoRepository() {
    }

    private static Box<DadosFechamento> box() {
        return App.getBoxStore().boxFor(DadosFechamento.class);
    }

    /** The saved record, or null when none was saved. */
    public static DadosFechamento buscar(Long codAtendimento) {
        return codAtendimento == null ? null : box().get(codAtendimento);
    }

    public static void salvar(DadosFechamento dadosFechamento) {
        box().put(dadosFechamento);
    }
}

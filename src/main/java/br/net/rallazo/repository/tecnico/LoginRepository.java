package br.net.rallazo.repository.tecnico;

import br.net.rallazo.App;
import br.net.rallazo.Class.Tecnico.Login;
import io.objectbox.Box;
import io.objectbox.query.Query;

/**
 * The signed-in technician: the store keeps one Login at a time.
 */
public final class LoginRepository {
    private LoginRepository() {
    }

    private static Box<Login> box() {
        return App.getBoxStore().boxFor(Login.class);
    }

    /** The signed-in technician, or null when nobody signed in. */
    public static Login buscar() {
        Query<Login> query = box().query().build();
        try {
            return query.findFirst();
        } finally {
            query.close();
        }
    }

    /** Keeps the technician who signed in, in place of any earlier one. */
    public static void salvar(Login login) {
        box().removeAll();
        box().put(login);
    }
}

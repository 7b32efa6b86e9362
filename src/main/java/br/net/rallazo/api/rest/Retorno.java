package br.net.rallazo.api.rest;

/**
 * How a service hands its result back to whoever called it (a screen's thin entry point, see
 * notes/server-surface.md): on the main thread, after its own work on the local store is done.
 */
public interface Retorno<T> {
    void sucesso(T resultado);

    void falha(String mensagem);
}

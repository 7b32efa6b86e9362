package br.net.rallazo.Util.dialogs;

/**
 * What a dialog helper hands back once the technician made the choice (a signature file, a found
 * equipment, an interface); each screen says what it does with it.
 */
public interface Escolha<T> {
    void escolhido(T item);
}

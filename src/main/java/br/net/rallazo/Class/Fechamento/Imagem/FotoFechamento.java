package br.net.rallazo.Class.Fechamento.Imagem;

import java.io.File;

/**
 * A photo taken or picked for a closing, with its type and whether it was sent.
 */
public class FotoFechamento {
    private File arquivo;
    private String tipo;
    private boolean enviada;

    public FotoFechamento(File arquivo, String tipo) {
        this.arquivo = arquivo;
        this.tipo = tipo;
    }

    public FotoFechamento(File arquivo, String tipo, boolean enviada) {
        this.arquivo = arquivo;
        this.tipo = tipo;
        this.enviada = enviada;
    }

    public File getArquivo() {
        return arquivo;
    }

    public String getTipo() {
        return tipo;
    }

    public boolean isEnviada() {
        return enviada;
    }

    public void setEnviada(boolean enviada) {
        this.enviada = enviada;
    }
}

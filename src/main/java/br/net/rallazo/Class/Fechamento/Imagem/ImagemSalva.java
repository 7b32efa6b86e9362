/*
 * Keeps a photo's path and its sent and processing flags as Gson-serialized data inside an
 * ImagensSalvas record.
 */
package br.net.rallazo.Class.Fechamento.Imagem;

import com.google.gson.annotations.SerializedName;

import java.io.File;

/**
 * A closing photo's file path, as kept in ImagensSalvas.
 */
public class ImagemSalva {
    @SerializedName("caminho")
    private String caminho;
    @SerializedName("enviada")
    private boolean enviada;
    @SerializedName("processando")
    private boolean processando;

    public ImagemSalva() {
    }

    public String getCaminho() {
        return caminho;
    }

    public boolean isEnviada() {
        return enviada;
    }

    public void setEnviada(boolean enviada) {
        this.enviada = enviada;
    }

    public void setProcessando(boolean processando) {
        this.processando = processando;
    }

    /**
     * Stores the absolute path, so the saved entry does not depend on the working directory;
     * arquivo must not be null.
     */
    public ImagemSalva(File arquivo) {
        this.caminho = arquivo.getAbsolutePath();
    }
}

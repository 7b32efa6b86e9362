/*
 * An ObjectBox entity, also read and written by Gson, that groups an order's photo entries and
 * signature path under the order's code. ImagensSalvasCursor writes it, and ImagensSalvasInfo maps
 * its fields to stored properties, with codAtendimento as the key.
 */
package br.net.rallazo.Class.Fechamento.Imagem;

import com.google.gson.annotations.SerializedName;

import io.objectbox.annotation.Entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The photos and signature saved for an order, kept under the order's code.
 */
@Entity
public class ImagensSalvas {
    @SerializedName("codAtendimento")
    private Long codAtendimento;
    /**
     * Starts as an empty list rather than null; the cursor stores the list through its converter
     * only while it is non-null.
     */
    @SerializedName("imagens")
    private List<ImagemSalva> imagens = new ArrayList<>();
    @SerializedName("caminhoAssinatura")
    private String caminhoAssinatura;

    public ImagensSalvas() {
    }

    /**
     * The code given here becomes the record key: the id property is self-assignable, so a put
     * keeps it.
     */
    public ImagensSalvas(Long codAtendimento) {
        this.codAtendimento = codAtendimento;
    }

    public Long getCodAtendimento() {
        return codAtendimento;
    }

    public void setCodAtendimento(Long codAtendimento) {
        this.codAtendimento = codAtendimento;
    }

    public List<ImagemSalva> getImagens() {
        return imagens;
    }

    public String getCaminhoAssinatura() {
        return caminhoAssinatura;
    }

    public void setCaminhoAssinatura(String caminhoAssinatura) {
        this.caminhoAssinatura = caminhoAssinatura;
    }
}

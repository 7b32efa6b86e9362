/*
 * Describes one closing option as Gson reads it, and FechamentoListConverter keeps lists of these
 * as JSON text. Nothing can be changed from outside, and its flags say whether the closing counts
 * as solved, charges a visit, or needs a digital signature, closing images or a mapping check.
 */
package br.net.rallazo.Class.Atendimento;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A closing type the order may be closed with, and what it asks of the technician.
 */
public class Fechamento {
    @SerializedName("codFechamento")
    private Long codFechamento;
    @SerializedName("descricaoFechamento")
    private String descricaoFechamento;
    /**
     * Each Boolean flag starts false through the explicit no-argument constructor and stays false
     * when the JSON leaves its key out.
     */
    @SerializedName("solucionado")
    private Boolean solucionado = false;
    @SerializedName("geraCobrancaVisita")
    private Boolean geraCobrancaVisita = false;
    @SerializedName("assinaturaDigitalObrigatoria")
    private Boolean assinaturaDigitalObrigatoria = false;
    @SerializedName("imagensConclusaoVisita")
    private Boolean imagensConclusaoVisita = false;
    @SerializedName("validaMapeamento")
    private Boolean validaMapeamento = false;
    /**
     * No default is set, so this is null when the JSON has no such key.
     */
    @SerializedName("imagensFechamento")
    private List<String> imagensFechamento;

    public Fechamento() {
    }

    public Long getCodFechamento() {
        return codFechamento;
    }

    public String getDescricaoFechamento() {
        return descricaoFechamento;
    }

    public Boolean isSolucionado() {
        return solucionado;
    }

    public Boolean getGeraCobrancaVisita() {
        return geraCobrancaVisita;
    }

    public Boolean getAssinaturaDigitalObrigatoria() {
        return assinaturaDigitalObrigatoria;
    }

    public Boolean getImagensConclusaoVisita() {
        return imagensConclusaoVisita;
    }

    public Boolean getValidaMapeamento() {
        return validaMapeamento;
    }

    public List<String> getImagensFechamento() {
        return imagensFechamento;
    }
}

/*
 * Gson payload for a technician's complaint about a box: the Login object is nested whole, next to
 * the message, technician code, codSaida and technology id.
 */
package br.net.rallazo.Class.Fechamento.Reclamacao;

import br.net.rallazo.Class.Tecnico.Login;

import com.google.gson.annotations.SerializedName;

/**
 * A technician's complaint about a box, sent to the server.
 */
public class ReclamacaoCaixa {
    @SerializedName("login")
    private Login login;
    @SerializedName("mensagem")
    private String mensagem;
    @SerializedName("codTecnico")
    private Long codTecnico;
    @SerializedName("codSaida")
    private String codSaida;
    @SerializedName("idTecnologia")
    private Long idTecnologia;

    public ReclamacaoCaixa() {
    }

    /**
     * Fills every field at once; the no-arg constructor remains for Gson.
     */
    public ReclamacaoCaixa(Login login, String mensagem, Long codTecnico, String codSaida, Long idTecnologia) {
        this.login = login;
        this.mensagem = mensagem;
        this.codTecnico = codTecnico;
        this.codSaida = codSaida;
        this.idTecnologia = idTecnologia;
    }
}

package br.net.rallazo.Class.Tecnico;

import com.google.gson.annotations.SerializedName;

import io.objectbox.annotation.Entity;

/**
 * The signed-in technician and the settings the server gives them.
 */
@Entity
public class Login {
    @SerializedName("codTecnico")
    private Long codTecnico;
    @SerializedName("usuario")
    private String usuario;
    @SerializedName("nomeTecnico")
    private String nomeTecnico;
    @SerializedName("integraSap")
    private Boolean integraSap = false;

    public Long getCodTecnico() {
        return codTecnico;
    }

    public void setCodTecnico(Long codTecnico) {
        this.codTecnico = codTecnico;
    }

    public String getUsuario() {
        return usuario;
    }

    public String getNomeTecnico() {
        return nomeTecnico;
    }

    public Boolean getIntegraSap() {
        return integraSap;
    }
}

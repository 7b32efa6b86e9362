/*
 * An ObjectBox entity that records, per order, when the technician began work and the order's
 * status. StatusTecnicoAtendimentoCursor writes it and StatusTecnicoAtendimentoInfo describes it,
 * with codAtendimento as its id. The cursor writes the id it gets back into codAtendimento on each
 * put.
 */
package br.net.rallazo.Class.Atendimento;

import br.net.rallazo.Enum.StatusAtendimentoEnum;

import com.google.gson.annotations.SerializedName;

import io.objectbox.annotation.Entity;

import java.util.Date;

/**
 * When the technician started working on an order.
 */
@Entity
public class StatusTecnicoAtendimento {
    @SerializedName("codAtendimento")
    private Long codAtendimento;
    @SerializedName("inicioAtividade")
    private Date inicioAtividade;
    @SerializedName("statusAtendimento")
    private StatusAtendimentoEnum statusAtendimento;

    public StatusTecnicoAtendimento() {
    }

    /**
     * The status stays null until setStatusAtendimento is called, and a null status is not
     * written.
     */
    public StatusTecnicoAtendimento(Long codAtendimento, Date inicioAtividade) {
        this.codAtendimento = codAtendimento;
        this.inicioAtividade = inicioAtividade;
    }

    public Long getCodAtendimento() {
        return codAtendimento;
    }

    public void setCodAtendimento(Long codAtendimento) {
        this.codAtendimento = codAtendimento;
    }

    public Date getInicioAtividade() {
        return inicioAtividade;
    }

    public void setStatusAtendimento(StatusAtendimentoEnum statusAtendimento) {
        this.statusAtendimento = statusAtendimento;
    }

    public StatusAtendimentoEnum getStatusAtendimento() {
        return statusAtendimento;
    }
}

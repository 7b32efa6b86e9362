package br.net.rallazo.Class.Fechamento.Ativacao;

import br.net.rallazo.Class.Fechamento.DadosMapeamentoIntegrado;

import com.google.gson.annotations.SerializedName;

import io.objectbox.annotation.Entity;

/**
 * The plan activation of an order, kept under the order's code until it is sent.
 */
@Entity
public class AtivarPlano {
    @SerializedName("codAtendimento")
    private Long codAtendimento;
    @SerializedName("dadosAtivacao")
    private DadosAtivacao dadosAtivacao = new DadosAtivacao();
    @SerializedName("dadosMapeamentoIntegrado")
    private DadosMapeamentoIntegrado dadosMapeamentoIntegrado;

    public AtivarPlano() {
    }

    public AtivarPlano(Long codAtendimento) {
        this.codAtendimento = codAtendimento;
    }

    public Long getCodAtendimento() {
        return codAtendimento;
    }

    public void setCodAtendimento(Long codAtendimento) {
        this.codAtendimento = codAtendimento;
    }

    public DadosAtivacao getDadosAtivacao() {
        return dadosAtivacao;
    }

    public DadosMapeamentoIntegrado getDadosMapeamentoIntegrado() {
        return dadosMapeamentoIntegrado;
    }

    /** Starts the mapping data sent to an integrated mapping system (OZ_MAP). */
    public void createDadosMapeamentoIntegrado() {
        this.dadosMapeamentoIntegrado = new DadosMapeamentoIntegrado();
    }
}

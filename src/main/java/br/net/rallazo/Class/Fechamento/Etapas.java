/*
 * Holds the step flags of one closing (fechamento) as Boolean fields in an ObjectBox entity; Gson
 * fills them from JSON through the SerializedName keys. EtapasCursor reads the flags through the
 * getters when storing an Etapas. Every flag starts as false except dadosMapeamento, which starts
 * as null.
 */
package br.net.rallazo.Class.Fechamento;

import com.google.gson.annotations.SerializedName;

import io.objectbox.annotation.Entity;

@Entity
public class Etapas {
    /**
     * The JSON key for the id is "usuario", so Gson fills id from that key. EtapasCursor then
     * sends it as the store key, where null or 0 means a new object.
     */
    @SerializedName("usuario")
    private Long id;

    @SerializedName("ativarPlano")
    private Boolean ativarPlano = false;
    /**
     * dadosMapeamento has no initializer, so it is null until it is set. EtapasCursor writes a
     * null flag with id 0, which stores it as absent rather than false.
     */
    @SerializedName("dadosMapeamento")
    private Boolean dadosMapeamento ;

    @SerializedName("anexarImagem")
    private Boolean anexarImagem = false;
    @SerializedName("assinatura")
    private Boolean assinatura = false;
    @SerializedName("fechamento")
    private Boolean fechamento = false;
    @SerializedName("fechado")
    private Boolean fechado = false;
    /**
     * Gson matches these keys exactly, including case. "OSAssinada" fills osAssinada, and
     * "BaixaEstoqueSAP" fills movimentaoEstoqueSAP, whose Java name differs from its key.
     */
    @SerializedName("OSAssinada")
    private Boolean osAssinada = false;
    @SerializedName("BaixaEstoqueSAP")
    private Boolean movimentaoEstoqueSAP = false;
    @SerializedName("devolucaoSAP")
    private Boolean devolucaoSAP = false;
    @SerializedName("Provisionado")
    private Boolean provisionado = false;
    @SerializedName("NaoProvisionado")
    private Boolean naoProvisionado = false;
    @SerializedName("SerialVenda")
    private Boolean serialVenda = false;
    /**
     * servicosCobrados has only a getter here, as do fechado, movimentaoEstoqueSAP and
     * devolucaoSAP. In this class, their values come from the initializer or from Gson setting the
     * field.
     */
    @SerializedName("ServicosCobrados")
    private Boolean servicosCobrados = false;

    /**
     * When Gson builds the object through this constructor, the field initializers run first.
     * Flags missing from the JSON therefore stay false, and dadosMapeamento stays null.
     */
    public Etapas() {
    }

    /**
     * Sets only the id; the flags keep their initial values.
     */
    public Etapas(Long id) {
        this.id = id;
    }

    public Boolean getServicosCobrados() {
        return servicosCobrados;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getAtivarPlano() {
        return ativarPlano;
    }

    public void setAtivarPlano(Boolean ativarPlano) {
        this.ativarPlano = ativarPlano;
    }

    public Boolean getAnexarImagem() {
        return anexarImagem;
    }

    public void setAnexarImagem(Boolean anexarImagem) {
        this.anexarImagem = anexarImagem;
    }

    public Boolean getAssinatura() {
        return assinatura;
    }

    public void setAssinatura(Boolean assinatura) {
        this.assinatura = assinatura;
    }

    public Boolean getFechamento() {
        return fechamento;
    }

    public void setFechamento(Boolean fechamento) {
        this.fechamento = fechamento;
    }

    public Boolean getFechado() {
        return fechado;
    }
// GETTERS AND SETTERS
    public Boolean getDadosMapeamento() {
        return dadosMapeamento;
    }

    public void setDadosMapeamento(Boolean dadosMapeamento) {
        this.dadosMapeamento = dadosMapeamento;
    }

    public Boolean getOsAssinada() {
        return osAssinada;
    }

    public void setOsAssinada(Boolean osAssinada) {
        this.osAssinada = osAssinada;
    }

    public Boolean getMovimentaoEstoqueSAP() {
        return movimentaoEstoqueSAP;
    }


    public Boolean getDevolucaoSAP() {
        return devolucaoSAP;
    }


    public Boolean getProvisionado() {
        return provisionado;
    }

    public void setProvisionado(Boolean provisionado) {
        this.provisionado = provisionado;
    }

    public Boolean getNaoProvisionado() {
        return naoProvisionado;
    }

    public void setNaoProvisionado(Boolean naoProvisionado) {
        this.naoProvisionado = naoProvisionado;
    }

    public Boolean getSerialVenda() {
        return serialVenda;
    }

    public void setSerialVenda(Boolean serialVenda) {
        this.serialVenda = serialVenda;
    }

    /**
     * Lists all fourteen fields, including the ones that have no setter.
     */
    @Override
    public String toString() {
        return "Etapas{" +
                "id=" + id +
                ", ativarPlano=" + ativarPlano +
                ", dadosMapeamento=" + dadosMapeamento +
                ", anexarImagem=" + anexarImagem +
                ", assinatura=" + assinatura +
                ", fechamento=" + fechamento +
                ", fechado=" + fechado +
                ", osAssinada=" + osAssinada +
                ", movimentaoEstoqueSAP=" + movimentaoEstoqueSAP +
                ", devolucaoSAP=" + devolucaoSAP +
                ", provisionado=" + provisionado +
                ", naoProvisionado=" + naoProvisionado +
                ", serialVenda=" + serialVenda +
                ", servicosCobrados=" + servicosCobrados +
                '}';
    }
}

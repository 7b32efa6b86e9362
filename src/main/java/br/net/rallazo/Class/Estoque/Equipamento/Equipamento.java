/*
 * An ObjectBox entity that Gson also reads from JSON, describing one equipment item by product
 * code, holder, branch, MAC, serial number, cost and catalog ids.
 * MovimentcaoEquipamentoSAPConverter keeps lists of it as JSON. Only the product code,
 * description, MAC and serial number have setters.
 */
package br.net.rallazo.Class.Estoque.Equipamento;

import com.google.gson.annotations.SerializedName;

import io.objectbox.annotation.Entity;

/**
 * An equipment item in the technician's stock (or the customer's contract).
 */
@Entity
public class Equipamento {
    @SerializedName("codProduto")
    private Long codProduto;
    /** the technician who holds it */
    @SerializedName("codTecnico")
    private Long codTecnico;
    /** the SAP branch (filial) it is in */
    @SerializedName("filial")
    private String filial;
    @SerializedName("descricao")
    private String descricao;
    @SerializedName("mac")
    private String mac;
    @SerializedName("serialNumber")
    private String serialNumber;
    /**
     * This field and the two ids below have no setter, so they hold only what Gson or ObjectBox
     * loads, and stay null when absent.
     */
    @SerializedName("valorCusto")
    private Double valorCusto;
    @SerializedName("idProduto")
    private Long idProduto;
    @SerializedName("idItemCatalogo")
    private Long idItemCatalogo;

    public Long getCodProduto() {
        return codProduto;
    }

    public void setCodProduto(Long codProduto) {
        this.codProduto = codProduto;
    }

    public Long getCodTecnico() {
        return codTecnico;
    }

    public String getFilial() {
        return filial;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public Double getValorCusto() {
        return valorCusto;
    }

    public Long getIdProduto() {
        return idProduto;
    }

    public Long getIdItemCatalogo() {
        return idItemCatalogo;
    }

    @Override
    public String toString() {
        // A null code or description prints as null; code 120 with description ONU gives "120 -
        // ONU".
        return String.format("%s - %s", codProduto, descricao);
    }
}

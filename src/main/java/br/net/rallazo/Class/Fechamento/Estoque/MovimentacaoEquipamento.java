package br.net.rallazo.Class.Fechamento.Estoque;

import com.google.gson.annotations.SerializedName;

/**
 * One equipment item a closing moves: by code from the technician's stock, or with its data when
 * it comes from the customer's contract.
 */
public class MovimentacaoEquipamento {
    @SerializedName("codProduto")
    private Long codProduto;
    @SerializedName("mac")
    private String mac;
    @SerializedName("valorCusto")
    private Double valorCusto;
    @SerializedName("idProduto")
    private Long idProduto;
    @SerializedName("idItemCatalogo")
    private Long idItemCatalogo;

    public MovimentacaoEquipamento() {
    }

    public MovimentacaoEquipamento(Long codProduto) {
        this.codProduto = codProduto;
    }

    public MovimentacaoEquipamento(String mac, Double valorCusto, Long idProduto, Long idItemCatalogo) {
        this.mac = mac;
        this.valorCusto = valorCusto;
        this.idProduto = idProduto;
        this.idItemCatalogo = idItemCatalogo;
    }

    public Long getCodProduto() {
        return codProduto;
    }
}

package br.net.rallazo.Class.Atendimento;

import br.net.rallazo.Enum.OpcaoMovimentacaoEnum;

import com.google.gson.annotations.SerializedName;

/**
 * Whether a closing of the order moves equipment, materials and the customer's equipment: each
 * the name of an OpcaoMovimentacaoEnum constant (SIM, NAO or OPCIONAL).
 */
public class RegraMovimentacao {
    @SerializedName("movimentaEquipamento")
    private String movimentaEquipamento;
    @SerializedName("movimentaMaterial")
    private String movimentaMaterial;
    @SerializedName("movimentaEquipamentoCliente")
    private String movimentaEquipamentoCliente;
    @SerializedName("permiteVariasMovMesmoTipoEquip")
    private boolean permiteVariasMovMesmoTipoEquip;

    public String getMovimentaEquipamento() {
        return movimentaEquipamento;
    }

    public String getMovimentaMaterial() {
        return movimentaMaterial;
    }

    public String getMovimentaEquipamentoCliente() {
        return movimentaEquipamentoCliente;
    }

    public boolean isPermiteVariasMovMesmoTipoEquip() {
        return permiteVariasMovMesmoTipoEquip;
    }
}

package br.net.rallazo.Class.Estoque.Equipamento;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The equipment the technician holds, as the server lists it.
 */
public class PatrimonioTecnico {
    @SerializedName("equipamentos")
    private List<Equipamento> equipamentos;

    public List<Equipamento> getEquipamentos() {
        return equipamentos;
    }
}

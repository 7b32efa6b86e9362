package br.net.rallazo.Class.Estoque.Equipamento;

import com.google.gson.annotations.SerializedName;

import br.net.rallazo.Class.Estoque.Material.Material;

import java.util.List;

/**
 * The equipment and materials the technician holds, as the server lists them.
 */
public class PatrimonioTecnico {
    @SerializedName("equipamentos")
    private List<Equipamento> equipamentos;
    @SerializedName("materiais")
    private List<Material> materiais;

    public List<Equipamento> getEquipamentos() {
        return equipamentos;
    }

    public List<Material> getMateriais() {
        return materiais;
    }
}

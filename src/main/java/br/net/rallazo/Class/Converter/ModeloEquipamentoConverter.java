/*
 * Keeps a ModeloEquipamento as JSON text in one String property.
 */
package br.net.rallazo.Class.Converter;

import br.net.rallazo.Class.Fechamento.ModeloEquipamento;

public class ModeloEquipamentoConverter extends GsonConverter<ModeloEquipamento> {
    public ModeloEquipamentoConverter() {
        super(ModeloEquipamento.class);
    }
}

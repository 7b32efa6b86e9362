/*
 * Checks EquipamentoRepository's queries over the stock of two technicians. Stock is parsed from
 * JSON, saved per technician and queried by technician, by branch, by product codes and by
 * technician plus code. Saving a technician's stock again replaces only that technician's items.
 */
package br.net.rallazo.repository.estoque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;

@RunWith(RobolectricTestRunner.class)
public class EquipamentoRepositoryTest {

    /**
     * A TypeToken is needed so Gson builds a List of Equipamento rather than a list of generic
     * maps.
     */
    private static List<Equipamento> estoque(String json) {
        return new Gson().fromJson(json, new TypeToken<List<Equipamento>>() {
        }.getType());
    }

    /**
     * Reducing results to product codes lets whole result lists be compared by value and in order.
     */
    private static List<Long> codigos(List<Equipamento> equipamentos) {
        List<Long> codigos = new ArrayList<>();
        for (Equipamento equipamento : equipamentos) {
            codigos.add(equipamento.getCodProduto());
        }
        return codigos;
    }

    @Test
    public void consultasDevolvemSoOsItensPedidos() {
        EquipamentoRepository.salvar(10L, estoque("[{\"codProduto\":1,\"codTecnico\":10,\"filial\":\"F1\"},"
                + "{\"codProduto\":2,\"codTecnico\":10,\"filial\":\"F2\"},{\"codProduto\":3,\"codTecnico\":10,\"filial\":\"F1\"}]"));
        EquipamentoRepository.salvar(20L, estoque("[{\"codProduto\":4,\"codTecnico\":20,\"filial\":\"F1\"}]"));

        assertEquals(List.of(1L, 2L, 3L), codigos(EquipamentoRepository.buscarPorTecnico(10L)));
        // Only products 1 and 3 are at branch F1 for technician 10.
        assertEquals(List.of(1L, 3L), codigos(EquipamentoRepository.buscarPorTecnicoEFilial(10L, "F1")));
        // The code lookup ignores which technician owns an item and skips the unknown code 99.
        assertEquals(List.of(2L, 4L), codigos(EquipamentoRepository.buscarPorCodigos(new long[]{2, 4, 99})));
        assertEquals(Long.valueOf(3L), EquipamentoRepository.buscarDoTecnico(10L, 3L).getCodProduto());
        // Product 3 belongs to technician 10, so asking for it under technician 20 gives null.
        assertNull(EquipamentoRepository.buscarDoTecnico(20L, 3L));

        // A new load of a technician's stock drops what left it and keeps the other technician's.
        EquipamentoRepository.salvar(10L, estoque("[{\"codProduto\":3,\"codTecnico\":10,\"filial\":\"F1\"}]"));
        // After reloading technician 10 with only product 3, products 1 and 2 are gone, while
        // technician 20 still has product 4.
        assertEquals(List.of(3L), codigos(EquipamentoRepository.buscarPorTecnico(10L)));
        assertEquals(List.of(4L), codigos(EquipamentoRepository.buscarPorTecnico(20L)));
    }
}

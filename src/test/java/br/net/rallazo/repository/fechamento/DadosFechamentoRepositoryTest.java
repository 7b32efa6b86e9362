/*
 * Saves a fully populated closing with DadosFechamentoRepository and reads it back by order code.
 * The test checks scalar fields, every movement list, parsed equipment, service ids and the nested
 * equipment model. It also checks that fields never set keep their defaults and that an unknown
 * order gives null.
 */
package br.net.rallazo.repository.fechamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Collections;

import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;
import br.net.rallazo.Class.Fechamento.DadosFechamento;
import br.net.rallazo.Class.Fechamento.Estoque.MovimentacaoEquipamento;
import br.net.rallazo.Class.Fechamento.Estoque.MovimentacaoMaterial;

@RunWith(RobolectricTestRunner.class)
public class DadosFechamentoRepositoryTest {

    @Test
    public void fechamentoComMovimentacoesEServicosVoltaDoStore() {
        // The first argument is the order code used as the key for buscar. The second comes back
        // from getIdEmpresa.
        DadosFechamento dados = new DadosFechamento(700L, 3L);
        dados.setCodFechamento(143L);
        dados.setMovimentaEquipamento(true);
        dados.setMovimentacaoEquipamentos(Arrays.asList(new MovimentacaoEquipamento(9001L), new MovimentacaoEquipamento(9002L)));
        // This customer-equipment movement uses the four-argument constructor, unlike the
        // code-only ones above.
        dados.setMovimentacaoEquipamentosCliente(Collections.singletonList(new MovimentacaoEquipamento("AA:BB", 150.0, 12L, 34L)));
        dados.setMovimentacaoMateriais(Collections.singletonList(new MovimentacaoMaterial(55L, 2.5)));
        dados.setEquipamentos(Collections.singletonList(new Gson().fromJson("{\"codProduto\":9001,\"mac\":\"CC:DD\"}", Equipamento.class)));
        dados.setServicosIds(Arrays.asList(4L, 6L));
        dados.setPosicaoCobranca(1);
        dados.setGeraCobranca("S");
        // A fresh DadosFechamento already has an equipment model, so its description can be set
        // without creating one.
        dados.getModeloEquipamento().setDescricao("ONU X");
        DadosFechamentoRepository.salvar(dados);

        DadosFechamento lido = DadosFechamentoRepository.buscar(700L);
        assertEquals(Long.valueOf(3L), lido.getIdEmpresa());
        assertEquals(Long.valueOf(143L), lido.getCodFechamento());
        assertTrue(lido.isMovimentaEquipamento());
        // movimentaMaterial is never set, yet it reads back as false rather than null.
        assertEquals(false, lido.isMovimentaMaterial());
        assertEquals(Long.valueOf(9002L), lido.getMovimentacaoEquipamentos().get(1).getCodProduto());
        assertEquals(Long.valueOf(55L), lido.getMovimentacaoMateriais().get(0).getCodMaterial());
        assertEquals(Double.valueOf(2.5), lido.getMovimentacaoMateriais().get(0).getQuantidade());
        assertEquals(1, lido.getMovimentacaoEquipamentosCliente().size());
        assertEquals("CC:DD", lido.getEquipamentos().get(0).getMac());
        assertEquals(Arrays.asList(4L, 6L), lido.getServicosIds());
        assertEquals(Integer.valueOf(1), lido.getPosicaoCobranca());
        assertEquals("S", lido.getGeraCobranca());
        assertEquals("ONU X", lido.getModeloEquipamento().getDescricao());
        // Materials were never set, so they read back as null, not as an empty list.
        assertNull(lido.getMateriais());
        // Order 701 was never saved, so no record is found.
        assertNull(DadosFechamentoRepository.buscar(701L));
    }
}

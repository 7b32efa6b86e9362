/*
 * Round-trips an order through AtendimentoRepository. The order is parsed from server-style JSON
 * with Gson, saved, read back by its code and checked field by field, including nested objects and
 * lists.
 */
package br.net.rallazo.repository.atendimento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.Gson;

import br.net.rallazo.Class.Atendimento.Atendimento;
import br.net.rallazo.Class.Atendimento.Fechamento;
import br.net.rallazo.Enum.OpcaoMovimentacaoEnum;

@RunWith(RobolectricTestRunner.class)
public class AtendimentoRepositoryTest {

    /** An order as the server sends it (Gson, as Retrofit reads it) survives the store. */
    @Test
    public void atendimentoDoServidorVoltaComFechamentosEServicos() {
        // The JSON includes a nested address, a movement rule, two closings with different flags
        // and one service, so each kind of nested data has to survive the store.
        Atendimento atendimento = new Gson().fromJson("{\"codAtendimento\":812,\"tipoServico\":\"INSTALACAO FIBRA\","
                + "\"enderecoContrato\":{\"cidade\":\"Itu\",\"condominio\":true},"
                + "\"regraMovimentacao\":{\"movimentaEquipamento\":\"OPCIONAL\",\"movimentaMaterial\":\"NAO\"},"
                + "\"fechamentos\":[{\"codFechamento\":143,\"descricaoFechamento\":\"Instalado\",\"solucionado\":true,"
                + "\"imagensConclusaoVisita\":true,\"imagensFechamento\":[\"ONU\",\"Fachada\"]},"
                + "{\"codFechamento\":381,\"descricaoFechamento\":\"Cliente ausente\",\"geraCobrancaVisita\":true}],"
                + "\"servicos\":[{\"idServico\":4,\"descricao\":\"Roteador\",\"isVenda\":\"1\"}]}", Atendimento.class);
        AtendimentoRepository.salvar(atendimento);

        Atendimento lido = AtendimentoRepository.buscar(812L);
        assertEquals("INSTALACAO FIBRA", lido.getTipoServico());
        assertTrue(lido.getEnderecoContrato().isCondominio());
        // The stored movement rule is a string that equals the enum constant's name.
        assertEquals(OpcaoMovimentacaoEnum.OPCIONAL.name(), lido.getRegraMovimentacao().getMovimentaEquipamento());
        Fechamento instalado = lido.getFechamentos().get(0);
        assertTrue(instalado.isSolucionado());
        assertTrue(instalado.getImagensConclusaoVisita());
        assertEquals(2, instalado.getImagensFechamento().size());
        Fechamento ausente = lido.getFechamentos().get(1);
        // The second closing omits solucionado in the JSON, so false here is the default surviving
        // the store.
        assertFalse(ausente.isSolucionado());
        assertTrue(ausente.getGeraCobrancaVisita());
        // isVenda stays the string "1"; it is not turned into a boolean.
        assertEquals("1", lido.getServicos().get(0).getIsVenda());
        // A count of exactly one relies on the store being empty when this test starts.
        assertEquals(1, AtendimentoRepository.listar().size());
    }
}

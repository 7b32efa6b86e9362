/*
 * Drives the removable-item lists and the equipment autocomplete as the screens use them.
 * clicarRemover creates and binds a real row for a position, then clicks its remove button, so
 * removal runs through the adapter's own click handling. The equipment list hands removed items to
 * a callback, while the services list edits its own selection and the items' flags. The
 * autocomplete filters by MAC; its results are read only after the main looper is idled.
 */
package br.net.rallazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.Filter;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import br.net.rallazo.Adapter.autocomplete.EquipamentosAutoCompleteAdapter;
import br.net.rallazo.Class.Atendimento.Servico;
import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;
import br.net.rallazo.ui.estoque.adapter.EquipamentosListaAdapter;
import br.net.rallazo.ui.servico.adapter.ServicosListaAdapter;
import br.net.rallazo.viareal.R;

/** The lists as the closing screens drive them: add, remove, update. */
@RunWith(RobolectricTestRunner.class)
public class ListasAdaptersTest {
    private static final Gson GSON = new Gson();

    /**
     * Gson reads this unquoted JSON leniently; the MAC is quoted because its colons would
     * otherwise break parsing.
     */
    private static Equipamento equipamento(long cod, String mac) {
        return GSON.fromJson("{codProduto: " + cod + ", descricao: ONU, mac: '" + mac + "'}", Equipamento.class);
    }

    /**
     * The helper works for any adapter whose rows are ItensRemoviveisAdapter.Linha. A FrameLayout
     * serves as the parent so the row's layout can be inflated.
     */
    private static void clicarRemover(RecyclerView.Adapter<ItensRemoviveisAdapter.Linha> adapter, int posicao) {
        FrameLayout pai = new FrameLayout(RuntimeEnvironment.getApplication());
        ItensRemoviveisAdapter.Linha linha = adapter.onCreateViewHolder(pai, 0);
        adapter.onBindViewHolder(linha, posicao);
        linha.itemView.findViewById(R.id.remover).performClick();
    }

    @Test
    public void removerNaListaDeEquipamentosDevolveOItemATelaEAtualizarMostraANovaLista() {
        List<Equipamento> removidos = new ArrayList<>();
        List<Equipamento> movidos = new ArrayList<>(Arrays.asList(equipamento(1, "A"), equipamento(2, "B")));
        EquipamentosListaAdapter adapter = new EquipamentosListaAdapter(movidos, removidos::add);

        clicarRemover(adapter, 1);
        // assertSame shows that the exact removed object reaches the callback, not a copy.
        assertSame(movidos.get(1), removidos.get(0));

        movidos.add(equipamento(3, "C"));
        // The same list, now three items long, is passed back, and the count follows it.
        adapter.atualizarLista(movidos);
        assertEquals(3, adapter.getItemCount());
    }

    @Test
    public void servicoRemovidoVoltaASerOferecido() {
        Servico visita = GSON.fromJson("{idServico: 10, descricao: Visita, selecionado: true}", Servico.class);
        Servico cabo = GSON.fromJson("{idServico: 11, descricao: Cabo, selecionado: true}", Servico.class);
        // The available list is fixed-size, while the selected list is a mutable copy for the
        // adapter to remove from.
        List<Servico> disponiveis = Arrays.asList(visita, cabo);
        List<Servico> selecionados = new ArrayList<>(disponiveis);
        ServicosListaAdapter adapter = new ServicosListaAdapter(selecionados, RuntimeEnvironment.getApplication(), disponiveis);

        clicarRemover(adapter, 0);
        // Removing position 0 drops the visit from the selection and clears its flag, and the
        // cable stays selected.
        assertEquals(Arrays.asList(cabo), selecionados);
        assertFalse(visita.isSelecionado());
        assertTrue(cabo.isSelecionado());
        assertEquals(1, adapter.getItemCount());
    }

    @Test
    public void autoCompleteFiltraPorMacERetiraEDevolveItens() {
        Equipamento onu = equipamento(1, "AA:BB:CC:00:00:01");
        Equipamento roteador = equipamento(2, "AA:BB:CC:00:00:02");
        EquipamentosAutoCompleteAdapter adapter = new EquipamentosAutoCompleteAdapter(
                RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1, Arrays.asList(onu, roteador));

        Filter filtro = adapter.getFilter();
        filtro.filter("00:02");
        // Filter results are published through the main looper, so it must be idled before the
        // count is read.
        ShadowLooper.idleMainLooper();
        // Only the second MAC contains "00:02".
        assertEquals(1, adapter.getCount());
        assertSame(roteador, adapter.getItem(0));

        adapter.remove(roteador);
        // Lowercase "aa:bb" matches the uppercase MACs, yet only the ONU is listed because the
        // router was removed.
        filtro.filter("aa:bb");
        ShadowLooper.idleMainLooper();
        assertEquals(1, adapter.getCount());
        assertSame(onu, adapter.getItem(0));

        // After add, the router is listed again, so the count goes back to 2.
        adapter.add(roteador);
        assertEquals(2, adapter.getCount());
    }
}

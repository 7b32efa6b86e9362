/*
 * Shows the shared dialog fragments inside a bare AppCompatActivity and checks their effect on the
 * test server and on local repositories. iniciar starts a fresh server and activity before each
 * test, and parar stops the server afterwards. mostrar commits the fragment at once so that its
 * view exists when the test looks up widgets. Where a result arrives from a network callback, the
 * test blocks in ServidorDeTeste.aguardar until a condition it can observe holds.
 */
package br.net.rallazo.Activity.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;
import br.net.rallazo.Class.Fechamento.Etapas;
import br.net.rallazo.api.rest.ServidorDeTeste;
import br.net.rallazo.repository.fechamento.EtapasRepository;
import br.net.rallazo.viareal.R;
import servidor.Servidor;

/** The shared fragments against the stand-in server: provisioning, the customer's equipment, registering one. */
@RunWith(RobolectricTestRunner.class)
public class FragmentosTest {
    /**
     * Started anew for every test, so records from one test never reach the next.
     */
    private Servidor servidor;
    private AppCompatActivity atividade;

    @Before
    public void iniciar() throws Exception {
        servidor = ServidorDeTeste.iniciar();
        atividade = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    /**
     * show only queues the transaction. executePendingTransactions runs it now, so getView returns
     * the created layout instead of nothing.
     */
    private View mostrar(androidx.fragment.app.DialogFragment fragmento) {
        fragmento.show(atividade.getSupportFragmentManager(), "");
        atividade.getSupportFragmentManager().executePendingTransactions();
        return fragmento.getView();
    }

    @Test
    public void provisionamentoChegaAoServidorEFicaNasEtapas() throws Exception {
        Etapas etapas = new Etapas(1001L);
        List<Date> provisionamentos = new ArrayList<>();
        // Returns the given Etapas and no previous provisioning, and records every date the
        // fragment sets. The list becoming non-empty is the signal that provisioning finished.
        RealizaProvisionamento.Tela tela = new RealizaProvisionamento.Tela() {
            public Etapas getEtapas() {
                return etapas;
            }

            public Date getUltimoProvisionamento() {
                return null;
            }

            public void setUltimoProvisionamento(Date data) {
                provisionamentos.add(data);
            }
        };
        // Arguments are positional. The fourth, "cliente1001", is the value later expected as
        // wifiUsuario in the server's record.
        View layout = mostrar(RealizaProvisionamento.newInstance(tela, 1001L, "Maria Souza", "cliente1001", "wifi1001",
                false, "ONU", null, 5001L, 3106200L, "CX-001", null, false));

        layout.findViewById(R.id.provisionar).performClick();
        ServidorDeTeste.aguardar(() -> !provisionamentos.isEmpty());

        // Both effects are checked: the local Etapas for 1001 saved as provisioned, and the server
        // holding the request.
        assertTrue(EtapasRepository.buscar(1001L).getProvisionado());
        assertEquals("cliente1001", servidor.getEstado().registros("provisionamentos").get(0).getAsJsonObject()
                .get("wifiUsuario").getAsString());
    }

    @Test
    public void equipamentosDoClienteVemDoServidor() throws Exception {
        // The list is filled from the server's reply for 7008. The test expects two items, in the
        // order 9508 then 9608.
        View layout = mostrar(VerificaEquipamentoFragment.newInstance("Verificar Equipamento SAP", 7008L, true));
        ListView lista = layout.findViewById(R.id.equipamentos);
        // The adapter is only set once the reply arrives, so a non-null adapter is the wait
        // condition.
        ServidorDeTeste.aguardar(() -> lista.getAdapter() != null);

        assertEquals(2, lista.getAdapter().getCount());
        assertEquals(Long.valueOf(9508), ((Equipamento) lista.getAdapter().getItem(0)).getCodProduto());
        assertEquals(Long.valueOf(9608), ((Equipamento) lista.getAdapter().getItem(1)).getCodProduto());
    }

    @Test
    public void equipamentoCadastradoSoComMacValido() {
        List<Equipamento> cadastrados = new ArrayList<>();
        // The callback appends to cadastrados, so the list only grows when the fragment accepts
        // the entry.
        View layout = mostrar(CadastraEquipamentoRetirada.newInstance("Cadastra Equipamento", cadastrados::add, false));
        ((EditText) layout.findViewById(R.id.descricao)).setText("Roteador");
        ((EditText) layout.findViewById(R.id.mac)).setText("00:11:22:33:44");
        // Five MAC octets are refused and nothing is added. The six-octet MAC below is accepted
        // and kept as typed.
        layout.findViewById(R.id.cadastrar).performClick();
        assertTrue(cadastrados.isEmpty());

        ((EditText) layout.findViewById(R.id.mac)).setText("00:11:22:33:44:55");
        layout.findViewById(R.id.cadastrar).performClick();
        assertEquals(1, cadastrados.size());
        assertEquals("00:11:22:33:44:55", cadastrados.get(0).getMac());
    }
}

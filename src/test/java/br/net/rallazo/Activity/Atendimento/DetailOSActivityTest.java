/*
 * Robolectric tests of the order-list screen, run against a local server started through
 * ServidorDeTeste. Each test starts the server, launches DetailOSActivity and waits through
 * esperar until sign-in and listing have finished or failed; the After method then stops the
 * server. The tests compare the stored and listed orders with the server's data. They change that
 * data through the server state to force a refused sign-in or a newly assigned order. Through
 * abrir, they click each service type's row and check which closing screen it starts and that the
 * arrival time is kept.
 */
package br.net.rallazo.Activity.Atendimento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import br.net.rallazo.Activity.Fechamento.Migracao.Fibra.FechMigraFibraActivity;
import br.net.rallazo.Activity.Fechamento.Migracao.Radio.FechMigraRadioActivity;
import br.net.rallazo.Activity.Fechamento.Migracao.Outros.FechMigraOutrosActivity;
import br.net.rallazo.Activity.Fechamento.Migracao.Telefonia.FechMigraTelefoneActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Fibra.FechSupFibraActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Interligacao.FechSupInterligActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Radio.FechSupRadioActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Telefone.FechSupTelefoneActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Locacao.FechSupLocaActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Outros.FechSupOutrosActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.PontoUltra.FechSupPontoUltraActivity;
import br.net.rallazo.Activity.Fechamento.Retirada.FechRetiradaActivity;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Outros.FechTransfEndOutrosActivity;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Radio.FechTransfEndRadioActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Fibra.FechInstFibraActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Interligacao.FechInstInterligActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Radio.FechInstRadioActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Telefone.FechInstTelefoneActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Locacao.FechInstLocaActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Outros.FechInstOutrosActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.PontoUltra.FechInstPontoUltraActivity;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Fibra.FechTransfEndFibraActivity;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Telefone.FechTransfEndTelefoneActivity;
import br.net.rallazo.Class.Atendimento.Atendimento;
import br.net.rallazo.Enum.ConstanteEnum;
import br.net.rallazo.api.rest.Conexao;
import br.net.rallazo.api.rest.ServidorDeTeste;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.atendimento.StatusTecnicoRepository;
import br.net.rallazo.repository.tecnico.LoginRepository;
import br.net.rallazo.viareal.R;
import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class DetailOSActivityTest {
    /**
     * Each test sets this when it starts the server, and parar stops it after every test.
     */
    private Servidor servidor;

    @After
    public void parar() {
        // This clears the spinner property that one test sets, so later tests in the same JVM run
        // with the default spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        servidor.parar();
    }

    /** Runs the main looper until the launcher has signed in and listed, or shown the failure. */
    static <T extends Activity> T esperar(ActivityController<T> controle) throws InterruptedException {
        // The cast expects the controller to have built a DetailOSActivity, and IniciarApp passes
        // whichever launcher activity the manifest names.
        DetailOSActivity tela = (DetailOSActivity) controle.get();
        String entrando = tela.getString(R.string.entrando);
        // Polls until the message view is hidden or shows text other than the signing-in string;
        // either case means the launch has ended, with a list or with a failure message.
        ServidorDeTeste.aguardar(() -> !tela.mensagem.isShown() || !entrando.contentEquals(tela.mensagem.getText()));
        return controle.get();
    }

    @Test
    public void listaOsAtendimentosAbertosDoTecnicoEMostraOFechado() throws Exception {
        servidor = ServidorDeTeste.iniciar();
        ActivityController<DetailOSActivity> controle = Robolectric.buildActivity(DetailOSActivity.class).setup();
        DetailOSActivity tela = esperar(controle);

        // The signed-in user stored locally must be the user configured for Conexao.
        assertEquals(Conexao.configuracao("usuario"), LoginRepository.buscar().getUsuario());
        assertEquals("1", DetailOSActivity.flagImportarMacPppoe);
        int abertos = 0;
        // Counts, from the server's own data, the orders assigned to the stored technician that
        // are not closed; the store and the list must each hold exactly that many.
        for (JsonElement atendimento : servidor.getEstado().dados().getAsJsonArray("atendimentos")) {
            JsonObject dados = atendimento.getAsJsonObject();
            if (dados.get("codTecnico").getAsLong() == LoginRepository.buscar().getCodTecnico() && !dados.get("fechado").getAsBoolean()) {
                abertos++;
            }
        }
        List<Atendimento> atendimentos = AtendimentoRepository.listar();
        assertEquals(abertos, atendimentos.size());
        assertEquals(abertos, tela.listaAtendimentos.getCount());

        // The sending service closes an order in the store; back on the list it shows closed.
        Atendimento fechado = atendimentos.get(0);
        // Only the local store is changed here, and the server still holds the order as open.
        fechado.setFechado(true);
        AtendimentoRepository.salvar(fechado);
        // Pausing and resuming makes the screen rebuild its rows from the store, and the closed
        // order must stay at position 0 with the closed label at the end of its text.
        controle.pause().resume();
        assertTrue(texto(tela, 0).endsWith(tela.getString(R.string.atendimento_fechado)));
    }

    /** Each closing screen's issue adds its line: abrir(inicio, "INSTALACAO FIBRA", FechInstFibraActivity.class). */
    @Test
    public void abreATelaDeCadaTipoNoBuild() throws Exception {
        servidor = ServidorDeTeste.iniciar();
        // One launched list screen serves every opening below, and abrir clicks its rows in turn.
        DetailOSActivity inicio = esperar(Robolectric.buildActivity(DetailOSActivity.class).setup());
        // Spinners select as on a device: the support radio screen re-selects from inside its callback.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");

        // Each call finds the first stored order of that type, so the text must match
        // getTipoServico exactly. UPGRADE/DOWNGRADE opens the same screen as the address-transfer
        // OUTROS type.
        abrir(inicio, "TRANSFERENCIA DE ENDERECO FIBRA", FechTransfEndFibraActivity.class);
        abrir(inicio, "TRANSFERENCIA DE ENDERECO TELEFONIA", FechTransfEndTelefoneActivity.class);
        abrir(inicio, "MIGRACAO FIBRA", FechMigraFibraActivity.class);
        abrir(inicio, "MIGRACAO RADIO", FechMigraRadioActivity.class);
        abrir(inicio, "MIGRACAO TELEFONIA", FechMigraTelefoneActivity.class);
        abrir(inicio, "MIGRACAO OUTROS", FechMigraOutrosActivity.class);
        abrir(inicio, "SUPORTE INTERLIGACAO", FechSupInterligActivity.class);
        abrir(inicio, "SUPORTE FIBRA", FechSupFibraActivity.class);
        abrir(inicio, "SUPORTE RADIO", FechSupRadioActivity.class);
        abrir(inicio, "SUPORTE TELEFONIA", FechSupTelefoneActivity.class);
        abrir(inicio, "SUPORTE LOCACAO", FechSupLocaActivity.class);
        abrir(inicio, "SUPORTE PONTO ULTRA", FechSupPontoUltraActivity.class);
        abrir(inicio, "SUPORTE OUTROS", FechSupOutrosActivity.class);
        abrir(inicio, "RETIRADA OUTROS", FechRetiradaActivity.class);
        abrir(inicio, "UPGRADE/DOWNGRADE", FechTransfEndOutrosActivity.class);
        abrir(inicio, "TRANSFERENCIA DE ENDERECO RADIO", FechTransfEndRadioActivity.class);
        abrir(inicio, "TRANSFERENCIA DE ENDERECO OUTROS", FechTransfEndOutrosActivity.class);
        abrir(inicio, "INSTALACAO FIBRA", FechInstFibraActivity.class);
        abrir(inicio, "INSTALACAO RADIO", FechInstRadioActivity.class);
        abrir(inicio, "INSTALACAO TELEFONIA", FechInstTelefoneActivity.class);
        abrir(inicio, "INSTALACAO INTERLIGACAO", FechInstInterligActivity.class);
        abrir(inicio, "INSTALACAO LOCACAO", FechInstLocaActivity.class);
        abrir(inicio, "INSTALACAO PONTO ULTRA", FechInstPontoUltraActivity.class);
        abrir(inicio, "INSTALACAO OUTROS", FechInstOutrosActivity.class);
    }

    @Test
    public void entradaRecusadaMostraAMensagemENaoListaNada() throws Exception {
        servidor = ServidorDeTeste.iniciar();
        // Changing the first technician's password on the server makes the app's sign-in get
        // refused.
        servidor.getEstado().dados().getAsJsonArray("tecnicos").get(0).getAsJsonObject().addProperty("senha", "trocada");
        DetailOSActivity tela = esperar(Robolectric.buildActivity(DetailOSActivity.class).setup());

        assertEquals(tela.getString(R.string.entrada_recusada), tela.mensagem.getText().toString());
        // After a refused sign-in, no login and no orders are stored, and the list is left without
        // an adapter.
        assertNull(LoginRepository.buscar());
        assertTrue(AtendimentoRepository.listar().isEmpty());
        assertNull(tela.listaAtendimentos.getAdapter());
    }

    /**
     * Each start reads the open orders again: one assigned since is listed, a stored one keeps its
     * progress; a refused sign-in keeps the stored list and shows the failure.
     */
    @Test
    public void cadaInicioLeOsNovosAtendimentosEMantemOsGuardados() throws Exception {
        servidor = ServidorDeTeste.iniciar();
        // The row count from the first start is the baseline that the second and third starts are
        // compared with.
        int antes = esperar(Robolectric.buildActivity(DetailOSActivity.class).setup()).listaAtendimentos.getCount();
        Atendimento fechado = AtendimentoRepository.listar().get(0);
        fechado.setFechado(true);
        AtendimentoRepository.salvar(fechado);
        // Reassigning the server's 24th order to technician code 1 must make it one more open
        // order of the signed-in technician, because the wait below expects exactly one extra row.
        servidor.getEstado().dados().getAsJsonArray("atendimentos").get(23).getAsJsonObject().addProperty("codTecnico", 1);

        DetailOSActivity segundo = Robolectric.buildActivity(DetailOSActivity.class).setup().get();
        // This waits for the count to reach antes + 1 rather than calling esperar, because success
        // here means the new row appears.
        ServidorDeTeste.aguardar(() -> segundo.listaAtendimentos.getCount() == antes + 1);
        // The order closed in the store before the second start still shows as closed, so reading
        // the server again did not overwrite local progress.
        assertTrue(texto(segundo, 0).endsWith(segundo.getString(R.string.atendimento_fechado)));

        servidor.getEstado().dados().getAsJsonArray("tecnicos").get(0).getAsJsonObject().addProperty("senha", "trocada");
        // On the third start the password is refused, so the failure message shows, yet the rows
        // stored by the second start stay listed.
        DetailOSActivity recusado = Robolectric.buildActivity(DetailOSActivity.class).setup().get();
        ServidorDeTeste.aguardar(recusado.mensagem::isShown);
        assertEquals(recusado.getString(R.string.entrada_recusada), recusado.mensagem.getText().toString());
        assertEquals(antes + 1, recusado.listaAtendimentos.getCount());
    }

    private static String texto(DetailOSActivity inicio, int posicao) {
        // Rows are the strings held by the list's adapter, and the cast fails if the adapter holds
        // other objects.
        return (String) inicio.listaAtendimentos.getItemAtPosition(posicao);
    }

    /**
     * Opens the first listed order of that service type: its closing screen starts with the order
     * loaded, and the arrival time saved on the first opening stays; null = not offered.
     */
    private static void abrir(DetailOSActivity inicio, String tipoServico, Class<? extends Activity> tela) throws Exception {
        // Positions in this stored list are used as row positions on the screen, so both must keep
        // the same order.
        List<Atendimento> atendimentos = AtendimentoRepository.listar();
        int posicao = 0;
        // If no stored order has that type, get throws IndexOutOfBoundsException and the test
        // fails.
        while (!tipoServico.equals(atendimentos.get(posicao).getTipoServico())) {
            posicao++;
        }
        Long codAtendimento = atendimentos.get(posicao).getCodAtendimento();
        // The click passes a null view, and both the position and the id are the index.
        inicio.listaAtendimentos.performItemClick(null, posicao, posicao);
        Intent intent = shadowOf(inicio).getNextStartedActivity();
        // For a type with no closing screen, the row must be disabled, start no activity and end
        // with the unavailable label.
        if (tela == null) {
            assertFalse(inicio.listaAtendimentos.getAdapter().isEnabled(posicao));
            assertNull(intent);
            assertTrue(texto(inicio, posicao).endsWith(inicio.getString(R.string.atendimento_indisponivel)));
            return;
        }
        assertEquals(tela.getName(), intent.getComponent().getClassName());
        // The default of 0L makes a missing extra fail the comparison instead of throwing.
        assertEquals(codAtendimento.longValue(), intent.getLongExtra(ConstanteEnum.COD_ATENDIMENTO.getValor(), 0L));
        // The arrival time saved by the first click is read before the screen is built, so it can
        // be compared after the second click.
        Date chegada = StatusTecnicoRepository.buscar(codAtendimento).getInicioAtividade();
        Activity aberta = Robolectric.buildActivity(tela, intent).setup().get();
        // Reflection requires each closing class to have a public getAtendimento, declared or
        // inherited, because otherwise getMethod throws NoSuchMethodException.
        assertEquals(codAtendimento, ((Atendimento) tela.getMethod("getAtendimento").invoke(aberta)).getCodAtendimento());
        // The 5 ms pause makes any new timestamp differ from chegada, so a second click that saved
        // the arrival time again would fail the final check.
        Thread.sleep(5);
        inicio.listaAtendimentos.performItemClick(null, posicao, posicao);
        // The second click must open the same closing screen again.
        assertEquals(intent.getComponent(), shadowOf(inicio).getNextStartedActivity().getComponent());
        assertEquals(chegada, StatusTecnicoRepository.buscar(codAtendimento).getInicioAtividade());
    }
}

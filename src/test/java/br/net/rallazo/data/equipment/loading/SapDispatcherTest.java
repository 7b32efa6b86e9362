/*
 * Exercises SapDispatcher end to end against the local test server and the app's local stores.
 * Setup loads order 1012 from the server's data, saves it locally and creates its Etapas and a
 * dialog. It then fetches the technician's equipment with carregarEquipamentos and waits for it,
 * so the local stock holds the server's items before any test. Each closing test then sends a
 * DadosFechamento through enviar. It checks the server's records and the local equipment,
 * material, order and etapas stores, including that nothing changes when the server refuses. The
 * image test follows the same pattern for enviarImagens.
 */
package br.net.rallazo.data.equipment.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import br.net.rallazo.Class.Atendimento.Atendimento;
import br.net.rallazo.Class.Fechamento.DadosFechamento;
import br.net.rallazo.Class.Fechamento.Estoque.MovimentacaoEquipamento;
import br.net.rallazo.Class.Fechamento.Estoque.MovimentacaoMaterial;
import br.net.rallazo.Class.Fechamento.Etapas;
import br.net.rallazo.Class.Fechamento.Imagem.FotoFechamento;
import br.net.rallazo.Class.Fechamento.Imagem.ImagemSalva;
import br.net.rallazo.Class.Fechamento.Imagem.ImagensSalvas;
import br.net.rallazo.Class.Tecnico.Login;
import br.net.rallazo.api.rest.ServidorDeTeste;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.estoque.EquipamentoRepository;
import br.net.rallazo.repository.estoque.MaterialDao;
import br.net.rallazo.repository.fechamento.EtapasRepository;
import br.net.rallazo.repository.fechamento.ImagensSalvasRepository;
import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class SapDispatcherTest {
    private static final Gson GSON = new Gson();
    private Servidor servidor;
    private Login login;
    private Atendimento atendimento;
    private Etapas etapas;
    private Dialog enviando;

    @Before
    public void iniciar() throws Exception {
        servidor = ServidorDeTeste.iniciar();
        // This is the first technician in the server's data; its code is 1, as the stock checks
        // below use.
        login = GSON.fromJson(servidor.getEstado().dados().getAsJsonArray("tecnicos").get(0), Login.class);
        // Order 1012: a fibre support whose customer has equipment 9512 under contract 5012.
        atendimento = GSON.fromJson(atendimentoDoServidor(1012), Atendimento.class);
        // The order must be in the local store before sending, because the tests later read its
        // closed flag back from there.
        AtendimentoRepository.salvar(atendimento);
        etapas = new Etapas(1012L);
        // A Dialog needs a real activity context, so a Robolectric activity is built and set up
        // just to host it.
        enviando = new Dialog(Robolectric.buildActivity(Activity.class).setup().get());
        AtomicReference<Object> patrimonio = new AtomicReference<>();
        // The result is thrown away. retorno stores TRUE when the result is null, so the wait
        // below ends on any success. A failure leaves patrimonio null and fails setup after 15
        // seconds.
        SapDispatcher.carregarEquipamentos(login, null, null, null, ServidorDeTeste.retorno(patrimonio, new AtomicReference<>()));
        ServidorDeTeste.aguardar(() -> patrimonio.get() != null);
    }

    @After
    public void parar() {
        servidor.parar();
    }

    @Test
    public void fechamentoChegaAoServidorEMoveOEstoqueLaEAqui() throws Exception {
        // Before closing, equipment 9001 is in technician 1's local stock and the customer's 9512
        // is not, so the later checks show movement both ways.
        assertNotNull(EquipamentoRepository.buscarDoTecnico(1L, 9001L));
        assertNull(EquipamentoRepository.buscarDoTecnico(1L, 9512L));
        DadosFechamento dados = new DadosFechamento(1012L, 1L);
        dados.setCodFechamento(301L);
        dados.setMovimentacaoEquipamentos(Collections.singletonList(new MovimentacaoEquipamento(9001L)));
        // The material movement takes 2.0 units of material 302.
        dados.setMovimentacaoMateriais(Collections.singletonList(new MovimentacaoMaterial(302L, 2.0)));
        dados.setMovimentacaoEquipamentosCliente(Collections.singletonList(new MovimentacaoEquipamento(9512L)));

        AtomicReference<String> falha = enviar(dados);

        assertNull(falha.get());
        // The server records the closing under order 1012.
        assertEquals(1012L, servidor.getEstado().registros("fechamentos").get(0).getAsJsonObject().get("codAtendimento").getAsLong());
        JsonObject instalado = equipamentoDoServidor(9001);
        // On the server, 9001 leaves the technician and joins contract 5012, while 9512 passes to
        // technician 1.
        assertFalse(instalado.has("codTecnico"));
        assertEquals(5012L, instalado.get("codContrato").getAsLong());
        assertEquals(1L, equipamentoDoServidor(9512).get("codTecnico").getAsLong());
        // Locally the same moves happen. Material 302 also drops by the amount moved: 50.0 before,
        // minus 2.0, gives 48.0.
        assertNull(EquipamentoRepository.buscarDoTecnico(1L, 9001L));
        assertNotNull(EquipamentoRepository.buscarDoTecnico(1L, 9512L));
        assertEquals(48.0, MaterialDao.buscarPorCodigos(new long[]{302L}).get(0).getQuantidadeMaterial(), 0);
        // Both the in-memory order and its stored copy are marked closed, and the etapas are
        // stored with the signed-order step set.
        assertTrue(atendimento.getFechado());
        assertTrue(AtendimentoRepository.buscar(1012L).getFechado());
        assertTrue(EtapasRepository.buscar(1012L).getOsAssinada());
        // The dialog that enviar showed is dismissed on success.
        assertFalse(enviando.isShowing());
    }

    @Test
    public void fechamentoComEquipamentoForaDoEstoqueERecusadoENadaMuda() throws Exception {
        DadosFechamento dados = new DadosFechamento(1012L, 1L);
        dados.setCodFechamento(301L);
        dados.setMovimentacaoMateriais(Collections.singletonList(new MovimentacaoMaterial(302L, 2.0)));
        // 9101 is the SAP technician's.
        dados.setMovimentacaoEquipamentos(Collections.singletonList(new MovimentacaoEquipamento(9101L)));

        AtomicReference<String> falha = enviar(dados);

        // A refused closing reports a message through falha.
        assertNotNull(falha.get());
        // No side changes: the server holds no closing, material 302 keeps its 50.0, the order
        // stays open here and there, and no etapas are stored.
        assertEquals(0, servidor.getEstado().registros("fechamentos").size());
        assertEquals(50.0, MaterialDao.buscarPorCodigos(new long[]{302L}).get(0).getQuantidadeMaterial(), 0);
        assertFalse(atendimento.getFechado());
        assertFalse(atendimentoDoServidor(1012).get("fechado").getAsBoolean());
        assertNull(EtapasRepository.buscar(1012L));
        // The dialog is dismissed on failure too.
        assertFalse(enviando.isShowing());
    }

    @Test
    public void imagensEnviadasFicamMarcadasEConcluemAEtapa() throws Exception {
        // A real file is needed, because its bytes are uploaded. The three bytes only make it
        // non-empty.
        File foto = File.createTempFile("PADRAO_", ".jpg");
        Files.write(foto.toPath(), new byte[]{1, 2, 3});
        ImagensSalvas salvas = new ImagensSalvas(1012L);
        salvas.getImagens().add(new ImagemSalva(foto));
        // The same file is registered as a saved image of order 1012, so the test can check that
        // the stored record gets marked as sent.
        ImagensSalvasRepository.salvar(salvas);
        FotoFechamento fotoFechamento = new FotoFechamento(foto, "PADRAO");
        AtomicReference<Object> enviadas = new AtomicReference<>();
        AtomicReference<String> falha = new AtomicReference<>();
        enviando.show();

        SapDispatcher.enviarImagens(atendimento, Collections.singletonList(fotoFechamento), etapas, enviando,
                ServidorDeTeste.retorno(enviadas, falha));
        ServidorDeTeste.aguardar(() -> enviadas.get() != null || falha.get() != null);

        assertNull(falha.get());
        // The server records the photo's type, the photo object and the stored image are marked
        // sent, and the attach-image step is stored as done.
        assertEquals("PADRAO", servidor.getEstado().registros("imagens").get(0).getAsJsonObject().get("tipo").getAsString());
        assertTrue(fotoFechamento.isEnviada());
        assertTrue(ImagensSalvasRepository.buscar(1012L).getImagens().get(0).isEnviada());
        assertTrue(EtapasRepository.buscar(1012L).getAnexarImagem());
        assertFalse(enviando.isShowing());
    }

    /**
     * Shows the dialog first so each test can check that the dispatcher dismisses it. It then
     * sends and waits for either outcome and returns the failure holder, which stays null on
     * success.
     */
    private AtomicReference<String> enviar(DadosFechamento dados) throws InterruptedException {
        AtomicReference<Object> enviado = new AtomicReference<>();
        AtomicReference<String> falha = new AtomicReference<>();
        enviando.show();
        SapDispatcher.enviarFechamento(login, dados, atendimento, etapas, enviando, ServidorDeTeste.retorno(enviado, falha));
        ServidorDeTeste.aguardar(() -> enviado.get() != null || falha.get() != null);
        return falha;
    }

    private JsonObject atendimentoDoServidor(long codAtendimento) {
        return encontrar("atendimentos", "codAtendimento", codAtendimento);
    }

    private JsonObject equipamentoDoServidor(long codProduto) {
        return encontrar("equipamentos", "codProduto", codProduto);
    }

    /**
     * This is a linear scan of the server's current data; it returns null when no item has that
     * value. Callers use the result directly, so the codes they ask for must exist there.
     */
    private JsonObject encontrar(String lista, String chave, long valor) {
        for (JsonElement item : servidor.getEstado().dados().getAsJsonArray(lista)) {
            if (item.getAsJsonObject().get(chave).getAsLong() == valor) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }
}

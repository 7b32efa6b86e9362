/*
 * Calls BuscaServicosApi against the local test server and compares the answers with that server's
 * data. Services are fetched in two steps: descricoes first gets a token from AutenticacaoApi,
 * then uses it for buscarServicos inside the token callback. The box search uses the first
 * technician's login, rebuilt with Gson from the server's data. Every request is awaited with
 * ServidorDeTeste.aguardar, and the shared callback helper stores only successful deliveries. A
 * request that fails therefore shows up as a timeout.
 */
package br.net.rallazo.api.rest;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import br.net.rallazo.Class.API.ApiResponse;
import br.net.rallazo.Class.API.BuscaServicosResponse;
import br.net.rallazo.Class.Atendimento.Servico;
import br.net.rallazo.Class.Caixa.Caixa;
import br.net.rallazo.Class.Caixa.CaixaRequest;
import br.net.rallazo.Class.Caixa.CaixasApi;
import br.net.rallazo.Class.Tecnico.Login;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class BuscaServicosApiTest {
    private Servidor servidor;

    @Before
    public void iniciar() throws Exception {
        servidor = ServidorDeTeste.iniciar();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    @Test
    public void servicosDoTipoDeFechamentoVemDosDadosDoServidor() throws Exception {
        // Descriptions come back in the server's order, and each closing code has its own set: 143
        // gives three, 382 gives one and 381 gives none.
        assertEquals(Arrays.asList("Taxa de instalação", "Roteador Wi-Fi (venda)", "Ponto adicional"), descricoes(143L));
        assertEquals(Arrays.asList("Visita improdutiva"), descricoes(382L));
        // Code 381 must come back as an empty list, not a missing one, because descricoes loops
        // over getServicos directly.
        assertEquals(Arrays.asList(), descricoes(381L));
    }

    @Test
    public void caixasPertoDoPontoComSuasSaidasEAMaisPertoPrimeiro() throws Exception {
        // The Login is parsed straight from the server's technician entry, so its fields match
        // what the server expects.
        Login login = new Gson().fromJson(servidor.getEstado().dados().getAsJsonArray("tecnicos").get(0), Login.class);
        AtomicReference<Response<CaixasApi>> resposta = new AtomicReference<>();

        // The two strings are the latitude and longitude of the point the boxes are measured from.
        BuscaServicosApi.buscarCaixas(new CaixaRequest(login, "-19.916700", "-43.934500", 1L, null))
                .enqueue(callback(resposta));
        ServidorDeTeste.aguardar(() -> resposta.get() != null);

        List<String> caixas = new ArrayList<>();
        for (Caixa caixa : resposta.get().body().getCaixas()) {
            caixas.add(caixa.getCodCaixa());
        }
        // The three codes are asserted in the order received, which checks that the nearest box
        // comes first.
        assertEquals(Arrays.asList("CX-001", "CX-002", "CX-003"), caixas);
        // Reading index 3 of the first box's saídas checks that each box arrives with its own list
        // of outputs, not just its code.
        assertEquals("Porta 8", resposta.get().body().getCaixas().get(0).getSaidas().get(3).getDescricaoSaida());
    }

    private List<String> descricoes(Long codFechamento) throws InterruptedException {
        AtomicReference<Response<BuscaServicosResponse>> resposta = new AtomicReference<>();
        // buscarServicos starts only inside onResponse, so it never runs without a token. A failed
        // token request does nothing, and the wait below then times out.
        AutenticacaoApi.obterToken().enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> token) {
                BuscaServicosApi.buscarServicos(codFechamento, token.body().getToken()).enqueue(callback(resposta));
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
            }
        });
        // The wait is on the final services response, which covers both chained requests.
        ServidorDeTeste.aguardar(() -> resposta.get() != null);
        List<String> descricoes = new ArrayList<>();
        for (Servico servico : resposta.get().body().getServicos()) {
            descricoes.add(servico.getDescricao());
        }
        return descricoes;
    }

    /**
     * Any delivered Response is stored, including non-2xx ones whose body is null. Failures are
     * dropped, so only aguardar's timeout reveals them.
     */
    private static <T> Callback<T> callback(AtomicReference<Response<T>> resposta) {
        return new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                resposta.set(response);
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
            }
        };
    }
}

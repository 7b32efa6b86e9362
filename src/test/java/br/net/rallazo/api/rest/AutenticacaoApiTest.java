/*
 * Checks against the local test server that a login with the wrong password yields no token and
 * ends in the callback's failure branch. Each test starts a server with ServidorDeTeste.iniciar
 * and stops it in parar. The test changes the first technician's password in the server's data
 * before asking for a token.
 */
package br.net.rallazo.api.rest;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import br.net.rallazo.Class.API.ApiResponse;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class AutenticacaoApiTest {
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
    public void senhaErradaNaoRecebeTokenEVaiParaAFalha() throws Exception {
        // The stand-in now holds another password for the technician of servidor.properties.
        servidor.getEstado().dados().getAsJsonArray("tecnicos").get(0).getAsJsonObject().addProperty("senha", "trocada");
        // These are holders rather than plain locals because the anonymous callback can only
        // capture effectively final variables. Whichever holder gets set shows which branch ran.
        AtomicReference<String> token = new AtomicReference<>();
        AtomicReference<Throwable> falha = new AtomicReference<>();

        // As the screens do: the token is read in onResponse without a check.
        AutenticacaoApi.obterToken().enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                token.set(response.body().getToken());
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                falha.set(t);
            }
        });
        // The wait returns as soon as either branch has run. If neither runs within 15 seconds,
        // aguardar fails the test.
        ServidorDeTeste.aguardar(() -> token.get() != null || falha.get() != null);

        // The test passes only if the rejected login reaches onFailure. Had it reached onResponse,
        // the token would have been read from the body.
        assertNull(token.get());
        assertNotNull(falha.get());
    }
}

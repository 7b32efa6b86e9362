package br.net.rallazo.api.rest;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import br.net.rallazo.Class.API.ApiResponse;
import br.net.rallazo.Class.Atendimento.Atendimento;
import br.net.rallazo.Class.Tecnico.Login;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * The token every request carries, and who holds it. The technician signs in with the credentials
 * of the setting (servidor.properties). A refused request here ends in the callback's onFailure:
 * the screens read body().getToken() in onResponse without checking the answer.
 */
public final class AutenticacaoApi {
    private AutenticacaoApi() {
    }

    interface Rotas {
        @POST("autenticacao")
        Call<ApiResponse> autenticar(@Body Map<String, String> credenciais);

        @GET("tecnico")
        Call<Login> buscarTecnico(@Header("Authorization") String token);

        @GET("atendimentos")
        Call<List<Atendimento>> buscarAtendimentos(@Header("Authorization") String token);
    }

    private static Rotas rotas;

    public static Call<ApiResponse> obterToken() {
        Map<String, String> credenciais = new HashMap<>();
        credenciais.put("usuario", Conexao.configuracao("usuario"));
        credenciais.put("senha", Conexao.configuracao("senha"));
        return rotas().autenticar(credenciais);
    }

    /** The signed-in technician, with the settings the app keeps in its Login. */
    public static Call<Login> buscarTecnico(String token) {
        return rotas().buscarTecnico(token);
    }

    /** The signed-in technician's open orders. */
    public static Call<List<Atendimento>> buscarAtendimentos(String token) {
        return rotas().buscarAtendimentos(token);
    }

    private static synchronized Rotas rotas() {
        if (rotas == null) {
            OkHttpClient cliente = new OkHttpClient.Builder().addInterceptor(cadeia -> {
                Response resposta = cadeia.proceed(cadeia.request());
                if (!resposta.isSuccessful()) {
                    String motivo = Conexao.motivo(resposta.code(), resposta.body());
                    resposta.close();
                    throw new IOException(motivo);
                }
                return resposta;
            }).build();
            rotas = Conexao.retrofit().newBuilder().client(cliente).build().create(Rotas.class);
        }
        return rotas;
    }
}

package br.net.rallazo.api.rest;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import br.net.rallazo.Class.API.ApiResponse;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The provider's server as the APIs and services reach it: one Retrofit client whose address, and
 * the technician's sign-in, come from the setting servidor.properties on the app's class path
 * (src/main/resources; tests read src/test/resources, which points at the stand-in's port).
 */
public final class Conexao {
    private static Properties configuracao;
    private static Retrofit retrofit;

    private Conexao() {
    }

    /** A value of servidor.properties: url, usuario or senha. */
    public static synchronized String configuracao(String chave) {
        if (configuracao == null) {
            Properties lidas = new Properties();
            try (InputStream entrada = Conexao.class.getClassLoader().getResourceAsStream("servidor.properties")) {
                lidas.load(entrada);
            } catch (IOException | NullPointerException e) {
                throw new IllegalStateException("servidor.properties não pôde ser lido", e);
            }
            configuracao = lidas;
        }
        return configuracao.getProperty(chave);
    }

    public static synchronized Retrofit retrofit() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(configuracao("url"))
                    .addConverterFactory(GsonConverterFactory.create())
                    // Answers reach the callers on the main thread, as the screens expect.
                    .callbackExecutor(comando -> new Handler(Looper.getMainLooper()).post(comando))
                    .build();
        }
        return retrofit;
    }

    /** What a service does once it holds a token. */
    public interface ComToken {
        void executar(String token);
    }

    /** Signs in, then runs acao with the token; a refused sign-in dismisses progresso and fails. */
    public static void comToken(Dialog progresso, Retorno<?> retorno, ComToken acao) {
        AutenticacaoApi.obterToken().enqueue(new Resposta<ApiResponse>(progresso, retorno) {
            @Override
            protected void recebida(ApiResponse corpo) {
                acao.executar(corpo.getToken());
            }
        });
    }

    /**
     * A Retrofit callback for the services: recebida gets a successful answer's body; a refused
     * answer or a network failure dismisses progresso and ends in retorno.falha. recebida ends the
     * work itself with concluir or with another request.
     */
    public abstract static class Resposta<T> implements Callback<T> {
        private final Dialog progresso;
        private final Retorno<?> retorno;

        protected Resposta(Dialog progresso, Retorno<?> retorno) {
            this.progresso = progresso;
            this.retorno = retorno;
        }

        protected abstract void recebida(T corpo);

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            if (response.isSuccessful()) {
                recebida(response.body());
            } else {
                falhar(motivo(response.code(), response.errorBody()));
            }
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            falhar("Não foi possível falar com o servidor: " + t.getMessage());
        }

        private void falhar(String mensagem) {
            dispensar(progresso);
            retorno.falha(mensagem);
        }
    }

    /** The server's reason for refusing a request: its "error" text, or the status. */
    static String motivo(int status, ResponseBody corpo) {
        try {
            JsonElement erro = JsonParser.parseString(corpo.string()).getAsJsonObject().get("error");
            if (erro != null) {
                return erro.getAsString();
            }
        } catch (IOException | RuntimeException e) {
            // The status alone is reported.
        }
        return "O servidor recusou o pedido (" + status + ")";
    }

    /** Ends a service's work: the progress dialog goes, then the caller hears of the result. */
    public static <T> void concluir(Dialog progresso, Retorno<T> retorno, T resultado) {
        dispensar(progresso);
        retorno.sucesso(resultado);
    }

    private static void dispensar(Dialog progresso) {
        if (progresso != null && progresso.isShowing()) {
            progresso.dismiss();
        }
    }
}

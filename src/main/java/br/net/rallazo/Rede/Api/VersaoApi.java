package br.net.rallazo.Rede.Api;

import br.net.rallazo.Class.API.Versao;
import br.net.rallazo.api.rest.Conexao;
import retrofit2.Call;
import retrofit2.http.GET;

/** The server's version; the fibre screen's connection check takes any answer as connected. */
public final class VersaoApi {
    private VersaoApi() {
    }

    interface Rotas {
        @GET("versao")
        Call<Versao> buscarVersao();
    }

    public static Call<Versao> buscarVersao() {
        return Conexao.retrofit().create(Rotas.class).buscarVersao();
    }
}

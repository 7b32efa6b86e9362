package br.net.rallazo.api.rest;

import br.net.rallazo.Class.Fechamento.ConfiguracaoOnuResponse;
import br.net.rallazo.Class.Fechamento.modeloOnu.RetornoModeloOnu;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/** The ONU configuration (whether models are asked for) and the ONU models of a supplier. */
public final class OnuApi {
    private OnuApi() {
    }

    interface Rotas {
        @GET("onu/configuracao")
        Call<ConfiguracaoOnuResponse> buscarConfiguracao(@Header("Authorization") String token);

        @GET("onu/modelos")
        Call<RetornoModeloOnu> buscarModelos(@Header("Authorization") String token, @Query("fornecedor") String fornecedor);

        @POST("onu/provisionamento")
        Call<JsonObject> provisionar(@Header("Authorization") String token, @Body JsonObject pedido);
    }

    private static Rotas rotas() {
        return Conexao.retrofit().create(Rotas.class);
    }

    public static Call<ConfiguracaoOnuResponse> buscarConfiguracao(String token) {
        return rotas().buscarConfiguracao(token);
    }

    /** fornecedor is the supplier's description (FornecedorEquipamento.getDescricao()). */
    public static Call<RetornoModeloOnu> buscarModelos(String token, String fornecedor) {
        return rotas().buscarModelos(token, fornecedor);
    }

    /** Provisions the customer's ONU (RealizaProvisionamento); the answer holds "sucesso" or "error". */
    public static Call<JsonObject> provisionar(String token, JsonObject pedido) {
        return rotas().provisionar(token, pedido);
    }
}

package br.net.rallazo.api.rest;

import br.net.rallazo.Class.API.ApiRequestPPPoe;
import br.net.rallazo.Class.API.BuscaServicosResponse;
import br.net.rallazo.Class.API.MacPppoeImportar;
import br.net.rallazo.Class.Caixa.CaixaRequest;
import br.net.rallazo.Class.Caixa.CaixasApi;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * An order's chargeable services for a closing type, the boxes near a point, and the MAC/PPPoE
 * import of a contract.
 */
public final class BuscaServicosApi {
    private BuscaServicosApi() {
    }

    interface Rotas {
        @GET("servicos")
        Call<BuscaServicosResponse> buscarServicos(@Query("codFechamento") Long codFechamento, @Header("Authorization") String token);

        @POST("caixas")
        Call<CaixasApi> buscarCaixas(@Body CaixaRequest pedido);

        @POST("macpppoe")
        Call<MacPppoeImportar> importarMacPppoe(@Header("Authorization") String token, @Body ApiRequestPPPoe pedido);
    }

    private static Rotas rotas() {
        return Conexao.retrofit().create(Rotas.class);
    }

    public static Call<BuscaServicosResponse> buscarServicos(Long codFechamento, String token) {
        return rotas().buscarServicos(codFechamento, token);
    }

    /** The request carries the technician (its Login) and the point; no token. */
    public static Call<CaixasApi> buscarCaixas(CaixaRequest pedido) {
        return rotas().buscarCaixas(pedido);
    }

    public static Call<MacPppoeImportar> importarMacPppoe(String token, ApiRequestPPPoe pedido) {
        return rotas().importarMacPppoe(token, pedido);
    }
}

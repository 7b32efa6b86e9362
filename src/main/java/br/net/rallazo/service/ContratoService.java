package br.net.rallazo.service;

import java.util.ArrayList;
import java.util.List;

import br.net.rallazo.Activity.Fechamento.Retirada.FechRetiradaActivity;
import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;
import br.net.rallazo.Class.Tecnico.Login;
import br.net.rallazo.Util.Functions;
import br.net.rallazo.api.rest.Conexao;
import br.net.rallazo.api.rest.Retorno;
import br.net.rallazo.viareal.R;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

/**
 * A customer's contract equipment, which support, transfer, migration and removal closings take
 * back or move. The screen picks the contract (the old one for UPGRADE_DOWNGRADE); its thin entry
 * point hands the list to the screen (notes/server-surface.md).
 */
public final class ContratoService {
    private ContratoService() {
    }

    interface Rotas {
        @GET("equipamentos-contrato")
        Call<List<Equipamento>> buscarEquipamentos(@Header("Authorization") String token,
                                                   @Query("codContrato") Long codContrato, @Query("codCliente") Long codCliente);
    }

    public static void buscarEquipamentosCliente(Long codContrato, Retorno<List<Equipamento>> retorno) {
        buscar(codContrato, null, retorno);
    }

    /** SAP technicians ask by customer and contract. */
    public static void buscarEquipamentosClienteSap(Long codCliente, Long codContrato,
                                                    Retorno<List<Equipamento>> retorno) {
        buscar(codContrato, codCliente, retorno);
    }

    private static void buscar(Long codContrato, Long codCliente, Retorno<List<Equipamento>> retorno) {
        Conexao.comToken(null, retorno, token -> Conexao.retrofit().create(Rotas.class)
                .buscarEquipamentos(token, codContrato, codCliente)
                .enqueue(new Conexao.Resposta<List<Equipamento>>(null, retorno) {
                    @Override
                    protected void recebida(List<Equipamento> equipamentos) {
                        Conexao.concluir(null, retorno, equipamentos);
                    }
                }));
    }

    // FechRetiradaActivity (removal): the list to configurarEquipamentos, which closes its dialog;
    // on failure an empty list and the message
    public static void buscarEquipamentosCliente(Long codContrato, FechRetiradaActivity tela) {
        buscarEquipamentosCliente(codContrato, equipamentosRetirada(tela));
    }

    public static void buscarEquipamentosClienteSap(FechRetiradaActivity tela, Login login, Long codCliente, Long codContrato) {
        buscarEquipamentosClienteSap(codCliente, codContrato, equipamentosRetirada(tela));
    }

    private static Retorno<List<Equipamento>> equipamentosRetirada(FechRetiradaActivity tela) {
        return new Retorno<List<Equipamento>>() {
            @Override
            public void sucesso(List<Equipamento> equipamentos) {
                tela.configurarEquipamentos(equipamentos);
            }

            @Override
            public void falha(String mensagem) {
                tela.configurarEquipamentos(new ArrayList<>());
                Functions.alertInfor(tela.findViewById(R.id.drawer), mensagem);
            }
        };
    }
}

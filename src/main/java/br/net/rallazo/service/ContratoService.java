package br.net.rallazo.service;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import br.net.rallazo.Activity.Fechamento.Suporte.Locacao.FechSupLocaActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Outros.FechSupOutrosActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.PontoUltra.FechSupPontoUltraActivity;

import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;
import br.net.rallazo.Class.Tecnico.Login;
import br.net.rallazo.Util.Functions;
import br.net.rallazo.Util.dialogs.Escolha;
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

    // FechSupLocaActivity (rental support)
    public static void buscarEquipamentosCliente(Long codContrato, FechSupLocaActivity tela) {
        buscarEquipamentosCliente(codContrato, paraTela(tela, tela::carregarEquipamentosCliente));
    }

    public static void buscarEquipamentosClienteSap(FechSupLocaActivity tela, Login login, Long codCliente, Long codContrato) {
        buscarEquipamentosClienteSap(codCliente, codContrato, paraTela(tela, tela::carregarEquipamentosCliente));
    }

    // FechSupPontoUltraActivity (PontoUltra support)
    public static void buscarEquipamentosCliente(Long codContrato, FechSupPontoUltraActivity tela) {
        buscarEquipamentosCliente(codContrato, paraTela(tela, tela::onEquipamentosClienteCarregados));
    }

    public static void buscarEquipamentosClienteSap(FechSupPontoUltraActivity tela, Login login, Long codCliente,
                                                    Long codContrato) {
        buscarEquipamentosClienteSap(codCliente, codContrato, paraTela(tela, tela::onEquipamentosClienteCarregados));
    }

    // FechSupOutrosActivity (support of other technologies)
    public static void buscarEquipamentosCliente(Long codContrato, FechSupOutrosActivity tela) {
        buscarEquipamentosCliente(codContrato, paraTela(tela, tela::carregarEquipamentosCliente));
    }

    public static void buscarEquipamentosClienteSap(FechSupOutrosActivity tela, Login login, Long codCliente, Long codContrato) {
        buscarEquipamentosClienteSap(codCliente, codContrato, paraTela(tela, tela::carregarEquipamentosCliente));
    }

    /**
     * The list to the screen's callback, which closes its dialog; on failure an empty list and the
     * message.
     */
    private static Retorno<List<Equipamento>> paraTela(Activity tela, Escolha<List<Equipamento>> carregar) {
        return new Retorno<List<Equipamento>>() {
            @Override
            public void sucesso(List<Equipamento> equipamentos) {
                carregar.escolhido(equipamentos);
            }

            @Override
            public void falha(String mensagem) {
                carregar.escolhido(new ArrayList<>());
                Functions.alertInfor(tela.findViewById(R.id.drawer), mensagem);
            }
        };
    }
}

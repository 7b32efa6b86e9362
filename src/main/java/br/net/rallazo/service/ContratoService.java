package br.net.rallazo.service;

import java.util.ArrayList;
import java.util.List;

import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Outros.FechTransfEndOutrosActivity;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Radio.FechTransfEndRadioActivity;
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

    // FechTransfEndRadioActivity (radio address transfer)
    public static void buscarEquipamentosCliente(Long codContrato, FechTransfEndRadioActivity tela) {
        buscarEquipamentosCliente(codContrato, equipamentosDaTransferencia(tela, tela::preencherEquipamentosCliente));
    }

    public static void buscarEquipamentosClienteSap(FechTransfEndRadioActivity tela, Login login, Long codCliente,
                                                    Long codContrato) {
        buscarEquipamentosClienteSap(codCliente, codContrato,
                equipamentosDaTransferencia(tela, tela::preencherEquipamentosCliente));
    }

    // FechTransfEndOutrosActivity (address transfer of other technologies, UPGRADE/DOWNGRADE)
    public static void buscarEquipamentosCliente(Long codContrato, FechTransfEndOutrosActivity tela) {
        buscarEquipamentosCliente(codContrato, equipamentosDaTransferencia(tela, tela::onEquipamentosClienteCarregados));
    }

    public static void buscarEquipamentosClienteSap(FechTransfEndOutrosActivity tela, Login login, Long codCliente,
                                                    Long codContrato) {
        buscarEquipamentosClienteSap(codCliente, codContrato,
                equipamentosDaTransferencia(tela, tela::onEquipamentosClienteCarregados));
    }

    /**
     * The list to a transfer screen's callback, which closes its dialog; on failure an empty list and
     * the message.
     */
    private static Retorno<List<Equipamento>> equipamentosDaTransferencia(android.app.Activity tela,
                                                                          Escolha<List<Equipamento>> carregar) {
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

package br.net.rallazo.service;

import java.util.ArrayList;
import android.app.Activity;

import java.util.ArrayList;
import java.util.ArrayList;
import java.util.ArrayList;
import java.util.List;

import br.net.rallazo.Activity.Fechamento.Migracao.Fibra.FechMigraFibraActivity;
import br.net.rallazo.Activity.Fechamento.Migracao.Radio.FechMigraRadioActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Locacao.FechSupLocaActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Outros.FechSupOutrosActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.PontoUltra.FechSupPontoUltraActivity;

import br.net.rallazo.Activity.Fechamento.Retirada.FechRetiradaActivity;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Outros.FechTransfEndOutrosActivity;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Radio.FechTransfEndRadioActivity;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Fibra.FechTransfEndFibraActivity;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Telefone.FechTransfEndTelefoneActivity;
import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;
import br.net.rallazo.Class.Tecnico.Login;
import br.net.rallazo.Class.Tecnico.Login;
import br.net.rallazo.Util.Functions;
import br.net.rallazo.Util.dialogs.Escolha;
import br.net.rallazo.Class.Tecnico.Login;
import br.net.rallazo.Util.Functions;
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
import java.util.ArrayList;
import br.net.rallazo.Activity.Fechamento.Migracao.Outros.FechMigraOutrosActivity;
import br.net.rallazo.Activity.Fechamento.Migracao.Telefonia.FechMigraTelefoneActivity;
import br.net.rallazo.Class.Tecnico.Login;
import br.net.rallazo.Util.Functions;
import java.util.ArrayList;
import br.net.rallazo.Activity.Fechamento.Suporte.Interligacao.FechSupInterligActivity;
import br.net.rallazo.Class.Tecnico.Login;
import br.net.rallazo.Activity.Fechamento.Suporte.Fibra.FechSupFibraActivity;
import java.util.ArrayList;
import br.net.rallazo.Activity.Fechamento.Suporte.Radio.FechSupRadioActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Telefone.FechSupTelefoneActivity;
import br.net.rallazo.Class.Tecnico.Login;
import br.net.rallazo.Util.Functions;
import br.net.rallazo.viareal.R;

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

    // FechMigraRadioActivity
    public static void buscarEquipamentosCliente(Long codContrato, FechMigraRadioActivity tela) {
        buscarEquipamentosCliente(codContrato, equipamentosClientePara(tela));
    }

    public static void buscarEquipamentosClienteSap(FechMigraRadioActivity tela, Login login, Long codCliente, Long codContrato) {
        buscarEquipamentosClienteSap(codCliente, codContrato, equipamentosClientePara(tela));
    }

    private static Retorno<List<Equipamento>> equipamentosClientePara(FechMigraRadioActivity tela) {
        return new Retorno<List<Equipamento>>() {
            @Override
            public void sucesso(List<Equipamento> equipamentos) {
                tela.preencherEquipamentosCliente(equipamentos);
            }

            @Override
            public void falha(String mensagem) {
                tela.preencherEquipamentosCliente(new ArrayList<>());
            }
        };
    }

    // FechMigraFibraActivity
    public static void buscarEquipamentosCliente(Long codContrato, FechMigraFibraActivity tela) {
        buscarEquipamentosCliente(codContrato, equipamentosClientePara(tela));
    }

    public static void buscarEquipamentosClienteSap(FechMigraFibraActivity tela, Login login, Long codCliente, Long codContrato) {
        buscarEquipamentosClienteSap(codCliente, codContrato, equipamentosClientePara(tela));
    }

    private static Retorno<List<Equipamento>> equipamentosClientePara(FechMigraFibraActivity tela) {
        return new Retorno<List<Equipamento>>() {
            @Override
            public void sucesso(List<Equipamento> equipamentos) {
                tela.preencherEquipamentosCliente(equipamentos);
            }

            @Override
            public void falha(String mensagem) {
                tela.preencherEquipamentosCliente(new ArrayList<>());
            }
        };
    }

    // FechMigraTelefoneActivity
    public static void buscarEquipamentosCliente(Long codContrato, FechMigraTelefoneActivity tela) {
        buscarEquipamentosCliente(codContrato, equipamentosClienteDa(tela));
    }

    public static void buscarEquipamentosClienteSap(FechMigraTelefoneActivity tela, Login login, Long codCliente, Long codContrato) {
        buscarEquipamentosClienteSap(codCliente, codContrato, equipamentosClienteDa(tela));
    }

    private static Retorno<List<Equipamento>> equipamentosClienteDa(FechMigraTelefoneActivity tela) {
        return new Retorno<List<Equipamento>>() {
            @Override
            public void sucesso(List<Equipamento> equipamentos) {
                tela.carregarSpinnerEquipamentosCliente(equipamentos);
            }

            @Override
            public void falha(String mensagem) {
                tela.carregarSpinnerEquipamentosCliente(new ArrayList<>());
                Functions.alertInfor(tela.findViewById(android.R.id.content), mensagem);
            }
        };
    }

    // FechMigraOutrosActivity
    public static void buscarEquipamentosCliente(Long codContrato, FechMigraOutrosActivity tela) {
        buscarEquipamentosCliente(codContrato, equipamentosClienteDa(tela));
    }

    public static void buscarEquipamentosClienteSap(FechMigraOutrosActivity tela, Login login, Long codCliente, Long codContrato) {
        buscarEquipamentosClienteSap(codCliente, codContrato, equipamentosClienteDa(tela));
    }

    private static Retorno<List<Equipamento>> equipamentosClienteDa(FechMigraOutrosActivity tela) {
        return new Retorno<List<Equipamento>>() {
            @Override
            public void sucesso(List<Equipamento> equipamentos) {
                tela.carregarEquipamentosCliente(equipamentos);
            }

            @Override
            public void falha(String mensagem) {
                tela.carregarEquipamentosCliente(new ArrayList<>());
                Functions.alertInfor(tela.getDrawer(), mensagem);
            }
        };
    }

    // FechSupInterligActivity: without an answer the list is empty, so the dialog still closes
    public static void buscarEquipamentosCliente(Long codContrato, FechSupInterligActivity tela) {
        buscarEquipamentosCliente(codContrato, equipamentosClienteDe(tela));
    }

    public static void buscarEquipamentosClienteSap(FechSupInterligActivity tela, Login login, Long codCliente,
                                                    Long codContrato) {
        buscarEquipamentosClienteSap(codCliente, codContrato, equipamentosClienteDe(tela));
    }

    private static Retorno<List<Equipamento>> equipamentosClienteDe(FechSupInterligActivity tela) {
        return new Retorno<List<Equipamento>>() {
            @Override
            public void sucesso(List<Equipamento> equipamentos) {
                tela.carregarEquipamentosCliente(equipamentos);
            }

            @Override
            public void falha(String mensagem) {
                tela.carregarEquipamentosCliente(new ArrayList<>());
            }
        };
    }

    // FechSupFibraActivity: without an answer the list is empty, so the dialog still closes
    public static void buscarEquipamentosCliente(Long codContrato, FechSupFibraActivity tela) {
        buscarEquipamentosCliente(codContrato, equipamentosClienteDe(tela));
    }

    public static void buscarEquipamentosClienteSap(FechSupFibraActivity tela, Login login, Long codCliente,
                                                    Long codContrato) {
        buscarEquipamentosClienteSap(codCliente, codContrato, equipamentosClienteDe(tela));
    }

    private static Retorno<List<Equipamento>> equipamentosClienteDe(FechSupFibraActivity tela) {
        return new Retorno<List<Equipamento>>() {
            @Override
            public void sucesso(List<Equipamento> equipamentos) {
                tela.carregarEquipamentosCliente(equipamentos);
            }

            @Override
            public void falha(String mensagem) {
                tela.carregarEquipamentosCliente(new ArrayList<>());
            }
        };
    }

    // FechSupRadioActivity: the screen's list closes its dialog, so a failure hands it an empty list
    public static void buscarEquipamentosCliente(Long codContrato, FechSupRadioActivity tela) {
        buscarEquipamentosCliente(codContrato, equipamentosCliente(tela));
    }

    public static void buscarEquipamentosClienteSap(FechSupRadioActivity tela, Login login, Long codCliente, Long codContrato) {
        buscarEquipamentosClienteSap(codCliente, codContrato, equipamentosCliente(tela));
    }

    private static Retorno<List<Equipamento>> equipamentosCliente(FechSupRadioActivity tela) {
        return new Retorno<List<Equipamento>>() {
            @Override
            public void sucesso(List<Equipamento> equipamentos) {
                tela.carregaEquipamentosCliente(equipamentos);
            }

            @Override
            public void falha(String mensagem) {
                tela.carregaEquipamentosCliente(new ArrayList<>());
                Functions.alertInfor(tela.findViewById(R.id.drawer), mensagem);
            }
        };
    }

    // FechSupTelefoneActivity: the screen's list closes its dialog, so a failure hands it an empty list
    public static void buscarEquipamentosCliente(Long codContrato, FechSupTelefoneActivity tela) {
        buscarEquipamentosCliente(codContrato, equipamentosCliente(tela));
    }

    public static void buscarEquipamentosClienteSap(FechSupTelefoneActivity tela, Login login, Long codCliente, Long codContrato) {
        buscarEquipamentosClienteSap(codCliente, codContrato, equipamentosCliente(tela));
    }

    private static Retorno<List<Equipamento>> equipamentosCliente(FechSupTelefoneActivity tela) {
        return new Retorno<List<Equipamento>>() {
            @Override
            public void sucesso(List<Equipamento> equipamentos) {
                tela.configurarEquipamentosCliente(equipamentos);
            }

            @Override
            public void falha(String mensagem) {
                tela.configurarEquipamentosCliente(new ArrayList<>());
                Functions.alertInfor(tela.findViewById(R.id.drawer), mensagem);
            }
        };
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

    // FechTransfEndFibraActivity: the screen's list closes its dialog, so a failure hands it an empty list
    public static void buscarEquipamentosCliente(Long codContrato, FechTransfEndFibraActivity tela) {
        buscarEquipamentosCliente(codContrato, equipamentosCliente(tela));
    }

    public static void buscarEquipamentosClienteSap(FechTransfEndFibraActivity tela, Login login, Long codCliente,
                                                    Long codContrato) {
        buscarEquipamentosClienteSap(codCliente, codContrato, equipamentosCliente(tela));
    }

    private static Retorno<List<Equipamento>> equipamentosCliente(FechTransfEndFibraActivity tela) {
        return new Retorno<List<Equipamento>>() {
            @Override
            public void sucesso(List<Equipamento> equipamentos) {
                tela.carregarEquipamentosCliente(equipamentos);
            }

            @Override
            public void falha(String mensagem) {
                tela.carregarEquipamentosCliente(new ArrayList<>());
                Functions.alertInfor(tela.findViewById(R.id.drawer), mensagem);
            }
        };
    }

    // FechTransfEndTelefoneActivity: the screen's list closes its dialog, so a failure hands it an empty list
    public static void buscarEquipamentosCliente(Long codContrato, FechTransfEndTelefoneActivity tela) {
        buscarEquipamentosCliente(codContrato, equipamentosCliente(tela));
    }

    public static void buscarEquipamentosClienteSap(FechTransfEndTelefoneActivity tela, Login login, Long codCliente,
                                                    Long codContrato) {
        buscarEquipamentosClienteSap(codCliente, codContrato, equipamentosCliente(tela));
    }

    private static Retorno<List<Equipamento>> equipamentosCliente(FechTransfEndTelefoneActivity tela) {
        return new Retorno<List<Equipamento>>() {
            @Override
            public void sucesso(List<Equipamento> equipamentos) {
                tela.exibirEquipamentosCliente(equipamentos);
            }

            @Override
            public void falha(String mensagem) {
                tela.exibirEquipamentosCliente(new ArrayList<>());
                Functions.alertInfor(tela.findViewById(R.id.drawer), mensagem);
            }
        };
    }
}

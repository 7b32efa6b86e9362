package br.net.rallazo.Rede.Requisicao.Tecnico.Ativacao;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonObject;

import java.util.List;

import br.net.rallazo.Activity.Fechamento.Instalacao.Fibra.FechInstFibraActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Interligacao.FechInstInterligActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Locacao.FechInstLocaActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Outros.FechInstOutrosActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.PontoUltra.FechInstPontoUltraActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Radio.FechInstRadioActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Telefone.FechInstTelefoneActivity;
import br.net.rallazo.Activity.Fechamento.Migracao.Fibra.FechMigraFibraActivity;
import br.net.rallazo.Activity.Fechamento.Migracao.Outros.FechMigraOutrosActivity;
import br.net.rallazo.Activity.Fechamento.Migracao.Radio.FechMigraRadioActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Fibra.FechSupFibraActivity;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Fibra.FechTransfEndFibraActivity;
import br.net.rallazo.Class.Atendimento.Atendimento;
import br.net.rallazo.Class.Atendimento.Justificativa;
import br.net.rallazo.Class.Fechamento.Ativacao.AtivarPlano;
import br.net.rallazo.Class.Fechamento.Etapas;
import br.net.rallazo.Class.Fechamento.Reclamacao.ReclamacaoCaixa;
import br.net.rallazo.Class.Tecnico.Login;
import br.net.rallazo.Util.Functions;
import br.net.rallazo.Util.dialogs.Escolha;
import br.net.rallazo.api.rest.Conexao;
import br.net.rallazo.api.rest.Retorno;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.ativacao.AtivarPlanoRepository;
import br.net.rallazo.repository.fechamento.EtapasRepository;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Plan activation and the order's box: activating the contract's plan, the reasons for changing a
 * box, a complaint about a box, and the authorisation to swap the customer's equipment.
 */
public final class AtivacaoDispatcher {
    private AtivacaoDispatcher() {
    }

    interface Rotas {
        @POST("ativacoes")
        Call<JsonObject> ativarPlano(@Header("Authorization") String token, @Body AtivarPlano ativarPlano);

        @GET("justificativas")
        Call<List<Justificativa>> buscarJustificativas(@Header("Authorization") String token);

        @POST("reclamacoes")
        Call<JsonObject> reportarCaixa(@Header("Authorization") String token, @Body ReclamacaoCaixa reclamacao);

        @POST("trocas")
        Call<JsonObject> autorizarTroca(@Header("Authorization") String token, @Query("codAtendimento") Long codAtendimento);
    }

    private static Rotas rotas() {
        return Conexao.retrofit().create(Rotas.class);
    }

    /**
     * Sends the activation; the server enables the contract and answers its new status, which the
     * order keeps. The activation, the order and the plan step in etapas are saved.
     */
    public static void ativarPlano(Atendimento atendimento, AtivarPlano ativarPlano, Etapas etapas,
                                   Dialog progresso, Retorno<Void> retorno) {
        Conexao.comToken(progresso, retorno, token -> rotas().ativarPlano(token, ativarPlano)
                .enqueue(new Conexao.Resposta<JsonObject>(progresso, retorno) {
                    @Override
                    protected void recebida(JsonObject resposta) {
                        atendimento.setStatusContrato(resposta.get("statusContrato").getAsString());
                        AtendimentoRepository.salvar(atendimento);
                        AtivarPlanoRepository.salvar(ativarPlano);
                        etapas.setAtivarPlano(true);
                        EtapasRepository.salvar(etapas);
                        Conexao.concluir(progresso, retorno, null);
                    }
                }));
    }

    /** The reasons a technician may give for changing the order's box. */
    public static void inicializar(Retorno<List<Justificativa>> retorno) {
        Conexao.comToken(null, retorno, token -> rotas().buscarJustificativas(token)
                .enqueue(new Conexao.Resposta<List<Justificativa>>(null, retorno) {
                    @Override
                    protected void recebida(List<Justificativa> justificativas) {
                        Conexao.concluir(null, retorno, justificativas);
                    }
                }));
    }

    /**
     * Sends a complaint about the box from the change-box dialog's views. Once it is recorded the
     * reason and text are locked and the change button replaces the report button; a refusal lets
     * the technician report again.
     */
    public static void reportarCaixa(View layout, Button reportar, Button alterar, ReclamacaoCaixa reclamacao,
                                     Spinner motivo, EditText manutencao, ProgressBar progresso) {
        Retorno<Void> retorno = new Retorno<Void>() {
            @Override
            public void sucesso(Void resultado) {
                progresso.setVisibility(View.GONE);
                motivo.setEnabled(false);
                manutencao.setEnabled(false);
                reportar.setVisibility(View.GONE);
                alterar.setVisibility(View.VISIBLE);
                Snackbar.make(layout, "Problema na caixa reportado.", Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void falha(String mensagem) {
                progresso.setVisibility(View.GONE);
                reportar.setEnabled(true);
                Snackbar.make(layout, mensagem, Snackbar.LENGTH_LONG).show();
            }
        };
        Conexao.comToken(null, retorno, token -> rotas().reportarCaixa(token, reclamacao)
                .enqueue(new Conexao.Resposta<JsonObject>(null, retorno) {
                    @Override
                    protected void recebida(JsonObject corpo) {
                        Conexao.concluir(null, retorno, null);
                    }
                }));
    }

    /** Asks the server to authorise swapping the customer's equipment; answers its message. */
    public static void autorizarTrocaEquipamento(Atendimento atendimento, Retorno<String> retorno) {
        Conexao.comToken(null, retorno, token -> rotas().autorizarTroca(token, atendimento.getCodAtendimento())
                .enqueue(new Conexao.Resposta<JsonObject>(null, retorno) {
                    @Override
                    protected void recebida(JsonObject autorizacao) {
                        Conexao.concluir(null, retorno, autorizacao.get("mensagem").getAsString());
                    }
                }));
    }

    // The screens' entry points follow, one block a screen, each naming its own dialog and next
    // steps; they share the answers below.

    /**
     * For the screens that reload the order whatever the activation's answer (the screen warns
     * while the contract still waits for installation).
     */
    private static Retorno<Void> sempre(Runnable recarregar) {
        return new Retorno<Void>() {
            @Override
            public void sucesso(Void nada) {
                recarregar.run();
            }

            @Override
            public void falha(String mensagem) {
                recarregar.run();
            }
        };
    }

    /** Success runs the screen's next step; a failure is shown on the screen's view (its drawer). */
    private static Retorno<Void> concluido(View avisos, Runnable proximo) {
        return new Retorno<Void>() {
            @Override
            public void sucesso(Void nada) {
                proximo.run();
            }

            @Override
            public void falha(String mensagem) {
                Functions.alertInfor(avisos, mensagem);
            }
        };
    }

    /** The box-change reasons to the screen; without an answer it keeps the ones it has. */
    private static Retorno<List<Justificativa>> justificativas(Escolha<List<Justificativa>> guardar) {
        return new Retorno<List<Justificativa>>() {
            @Override
            public void sucesso(List<Justificativa> justificativas) {
                guardar.escolhido(justificativas);
            }

            @Override
            public void falha(String mensagem) {
            }
        };
    }

    /** How a screen shows the swap authorisation's answer (erro: the swap was refused). */
    private interface ResultadoAutorizacao {
        void mostrar(String mensagem, boolean erro);
    }

    /** The screen shows the answer either way; a refusal as an error. */
    private static Retorno<String> autorizacao(ResultadoAutorizacao resultado) {
        return new Retorno<String>() {
            @Override
            public void sucesso(String mensagem) {
                resultado.mostrar(mensagem, false);
            }

            @Override
            public void falha(String mensagem) {
                resultado.mostrar(mensagem, true);
            }
        };
    }

    // FechMigraRadioActivity
    public static void ativarPlano(FechMigraRadioActivity tela, Login login) {
        tela.getAlerta().show();
        ativarPlano(tela.getAtendimento(), tela.getAtivarPlano(), tela.getEtapas(), tela.getAlerta(),
                sempre(() -> tela.atualizarAtendimento(tela.getAtendimento().getCodAtendimento())));
    }

    // FechMigraFibraActivity
    public static void ativarPlano(FechMigraFibraActivity tela, Login login) {
        tela.getAtivarPlanoDialog().show();
        ativarPlano(tela.getAtendimento(), tela.getAtivarPlano(), tela.getEtapas(), tela.getAtivarPlanoDialog(),
                sempre(() -> tela.atualizarAtendimento(tela.getAtendimento().getCodAtendimento())));
    }

    public static void inicializar(FechMigraFibraActivity tela, Login login) {
        inicializar(justificativas(tela::setJustificativas));
    }

    // FechMigraOutrosActivity: its mapping card activates the plan, then the screen takes the closing type up again
    public static void ativarPlano(FechMigraOutrosActivity tela, Login login) {
        tela.getAlertaPrincipal().show();
        ativarPlano(tela.getAtendimento(), tela.getAtivarPlano(), tela.getEtapas(), tela.getAlertaPrincipal(),
                concluido(tela.getDrawer(),
                        () -> tela.selecionarTipoFechamento(tela.getDadosFechamento().getPosicaoTipoFechamento())));
    }

    // FechSupFibraActivity: the box-change reasons, and the equipment swap's answer
    public static void inicializar(FechSupFibraActivity tela, Login login) {
        inicializar(justificativas(tela::setJustificativas));
    }

    public static void autorizarTrocaEquipamento(FechSupFibraActivity tela, Login login) {
        autorizarTrocaEquipamento(tela.getAtendimento(), autorizacao(tela::mostrarResultadoAutorizacao));
    }

    // FechInstFibraActivity

    /** The screen reloads the order either way; it warns while the contract still awaits installation. */
    public static void ativarPlano(FechInstFibraActivity tela, Login login) {
        Atendimento atendimento = tela.getAtendimento();
        tela.getAlertaPrincipal().show();
        ativarPlano(atendimento, tela.getAtivarPlano(), tela.getEtapas(), tela.getAlertaPrincipal(),
                sempre(() -> tela.recarregarAtendimento(atendimento.getCodAtendimento())));
    }

    public static void inicializar(FechInstFibraActivity tela, Login login) {
        inicializar(justificativas(tela::setJustificativas));
    }

    // FechInstRadioActivity: the screen reloads the order either way (it warns while the contract waits)
    public static void ativarPlano(FechInstRadioActivity tela, Login login) {
        tela.getDialogDados().show();
        ativarPlano(tela.getAtendimento(), tela.getAtivarPlano(), tela.getEtapas(), tela.getDialogDados(),
                sempre(() -> tela.recarregarAtendimento(tela.getAtendimento().getCodAtendimento())));
    }

    // FechInstTelefoneActivity: the screen reloads the order either way (it warns while the contract waits)
    public static void ativarPlano(FechInstTelefoneActivity tela, Login login) {
        tela.getAlertaInicial().show();
        ativarPlano(tela.getAtendimento(), tela.getAtivarPlano(), tela.getEtapas(), tela.getAlertaInicial(),
                sempre(() -> tela.recarregarAtendimento(tela.getAtendimento().getCodAtendimento())));
    }

    // FechInstInterligActivity: once activated, the closing type chosen picks the next card again
    public static void ativarPlano(FechInstInterligActivity tela, Login login) {
        tela.getAlertaInicial().show();
        ativarPlano(tela.getAtendimento(), tela.getAtivarPlano(), tela.getEtapas(), tela.getAlertaInicial(),
                concluido(tela.getDrawer(),
                        () -> tela.selecionarTipoFechamento(tela.getDadosFechamento().getPosicaoTipoFechamento())));
    }

    // FechInstLocaActivity
    public static void ativarPlano(FechInstLocaActivity tela, Login login) {
        tela.getDialogAlerta().show();
        ativarPlano(tela.getAtendimento(), tela.getAtivarPlano(), tela.getEtapas(), tela.getDialogAlerta(),
                concluido(tela.getDrawer(),
                        () -> tela.selecionarTipoFechamento(tela.getDadosFechamento().getPosicaoTipoFechamento())));
    }

    // FechInstPontoUltraActivity
    public static void ativarPlano(FechInstPontoUltraActivity tela, Login login) {
        tela.getAlerta().show();
        ativarPlano(tela.getAtendimento(), tela.getAtivarPlano(), tela.getEtapas(), null,
                sempre(() -> tela.recarregarAtendimento(tela.getAtendimento().getCodAtendimento())));
    }

    // FechInstOutrosActivity
    public static void ativarPlano(FechInstOutrosActivity tela, Login login) {
        tela.getAlerta().show();
        ativarPlano(tela.getAtendimento(), tela.getAtivarPlano(), tela.getEtapas(), null,
                sempre(() -> tela.recarregarAtendimento(tela.getAtendimento().getCodAtendimento())));
    }

    // FechTransfEndFibraActivity
    public static void inicializar(FechTransfEndFibraActivity tela, Login login) {
        inicializar(justificativas(tela::setJustificativas));
    }

    /** The screen shows the answer either way; a refusal keeps the mapping step's advance hidden. */
    public static void autorizarTrocaEquipamento(FechTransfEndFibraActivity tela, Login login) {
        autorizarTrocaEquipamento(tela.getAtendimento(), autorizacao(tela::mostrarResultadoAutorizacao));
    }
}

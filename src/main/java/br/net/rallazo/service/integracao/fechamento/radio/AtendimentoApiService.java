/*
 * Fetches the radio mapping from the server and hands it to the radio closing screens. A nested
 * Retrofit interface declares three GET routes. Each generic method gets a token through
 * Conexao.comToken, sends its call, and finishes through Conexao.concluir with a Retorno. The
 * overloads for each screen call the generic method with the repeater or interface chosen on that
 * screen. On success they store the catalogue on the screen and have it fill its controls; on
 * failure they show the message. Gateways need a repeater already selected, and signal collection
 * needs a selected interface and the screen's activation object.
 */
package br.net.rallazo.service.integracao.fechamento.radio;

import android.app.Dialog;
import android.view.View;

import com.google.gson.JsonObject;

import br.net.rallazo.Activity.Fechamento.Migracao.Radio.FechMigraRadioActivity;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Radio.FechTransfEndRadioActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Radio.FechInstRadioActivity;
import br.net.rallazo.Class.Fechamento.Ativacao.AtivarPlano;
import br.net.rallazo.Class.Fechamento.mapeamento.gateway.GatewayCatalogo;
import br.net.rallazo.Class.Fechamento.mapeamento.repetidora.RepetidoraCatalogo;
import br.net.rallazo.Class.Tecnico.Login;
import br.net.rallazo.Util.Functions;
import br.net.rallazo.api.rest.Conexao;
import br.net.rallazo.api.rest.Retorno;
import br.net.rallazo.repository.ativacao.AtivarPlanoRepository;
import br.net.rallazo.viareal.R;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;
import android.view.View;
import br.net.rallazo.Activity.Fechamento.Suporte.Radio.FechSupRadioActivity;
import br.net.rallazo.Class.Tecnico.Login;
import br.net.rallazo.Util.Functions;
import br.net.rallazo.viareal.R;

/**
 * The radio mapping of the radio closings: the repeaters, the gateways (with their interfaces) of
 * a repeater, and the signal read at the chosen interface, which the plan activation carries.
 */
public final class AtendimentoApiService {
    /**
     * Only static methods live here, and the private constructor stops instances from being made.
     */
    private AtendimentoApiService() {
    }

    /**
     * The token goes into the Authorization header and each Long parameter becomes a query
     * parameter; Retrofit leaves a query parameter out when its value is null.
     */
    interface Rotas {
        @GET("radio/repetidoras")
        Call<RepetidoraCatalogo> buscarRepetidoras(@Header("Authorization") String token);

        @GET("radio/gateways")
        Call<GatewayCatalogo> buscarGateways(@Header("Authorization") String token, @Query("idRepetidora") Long idRepetidora);

        /**
         * The reply is read as a raw JSON object rather than a mapped class, and coletarSinal
         * takes its sinal member from it.
         */
        @GET("radio/sinal")
        Call<JsonObject> coletarSinal(@Header("Authorization") String token, @Query("idInterface") Long idInterface);
    }

    /**
     * Retrofit.create builds a new proxy on each call, so no instance is kept between requests.
     */
    private static Rotas rotas() {
        return Conexao.retrofit().create(Rotas.class);
    }

    public static void buscarRepetidoras(Retorno<RepetidoraCatalogo> retorno) {
        // A null dialog goes to both the token step and the response handler; the screen overloads
        // below handle their own progress bar. The catalogue reaches retorno through
        // Conexao.concluir.
        Conexao.comToken(null, retorno, token -> rotas().buscarRepetidoras(token)
                .enqueue(new Conexao.Resposta<RepetidoraCatalogo>(null, retorno) {
                    @Override
                    protected void recebida(RepetidoraCatalogo repetidoras) {
                        Conexao.concluir(null, retorno, repetidoras);
                    }
                }));
    }

    public static void buscarGateways(Long idRepetidora, Retorno<GatewayCatalogo> retorno) {
        // This follows the same pattern as buscarRepetidoras, with idRepetidora sent as the query
        // parameter that selects which repeater's gateways come back.
        Conexao.comToken(null, retorno, token -> rotas().buscarGateways(token, idRepetidora)
                .enqueue(new Conexao.Resposta<GatewayCatalogo>(null, retorno) {
                    @Override
                    protected void recebida(GatewayCatalogo gateways) {
                        Conexao.concluir(null, retorno, gateways);
                    }
                }));
    }

    /**
     * Reads the radio's signal at the interface into the activation, which is saved; the screen
     * then asks the technician to confirm it.
     */
    public static void coletarSinal(Long idInterface, AtivarPlano ativarPlano, Dialog progresso, Retorno<String> retorno) {
        // The dialog the caller already showed goes to the token step and the response handler,
        // and then to concluir, so all three work on the same progress object.
        Conexao.comToken(progresso, retorno, token -> rotas().coletarSinal(token, idInterface)
                .enqueue(new Conexao.Resposta<JsonObject>(progresso, retorno) {
                    @Override
                    protected void recebida(JsonObject leitura) {
                        // The reply must carry a sinal member, and its value is kept as text
                        // whatever its JSON type.
                        String sinal = leitura.get("sinal").getAsString();
                        ativarPlano.getDadosAtivacao().setSinalColetado(sinal);
                        // The signal is written into the activation and saved before concluir
                        // runs, so the activation is already stored with it when the screen's
                        // success callback runs.
                        AtivarPlanoRepository.salvar(ativarPlano);
                        Conexao.concluir(progresso, retorno, sinal);
                    }
                }));
    }

    // FechMigraRadioActivity
    public static void buscarRepetidoras(FechMigraRadioActivity tela, Login login) {
        // The progress bar is made visible before the request and hidden again in both the success
        // and failure callbacks.
        tela.mostrarProgresso(View.VISIBLE);
        buscarRepetidoras(new Retorno<RepetidoraCatalogo>() {
            @Override
            public void sucesso(RepetidoraCatalogo repetidoras) {
                tela.mostrarProgresso(View.GONE);
                // The catalogue is stored on the screen before configurarRepetidoras runs; every
                // screen overload here keeps this set-then-fill order.
                tela.setCatalogoRepetidoras(repetidoras);
                tela.configurarRepetidoras();
            }

            @Override
            public void falha(String mensagem) {
                tela.mostrarProgresso(View.GONE);
                // The failure alert is anchored on the screen's drawer view and carries the
                // message that retorno received.
                Functions.alertInfor(tela.getDrawer(), mensagem);
            }
        });
    }

    public static void buscarGateways(FechMigraRadioActivity tela, Login login) {
        tela.mostrarProgresso(View.VISIBLE);
        // A repeater must already be selected on the screen, because its id becomes idRepetidora
        // for the gateway request.
        buscarGateways(tela.getRepetidoraSelecionada().getId(), new Retorno<GatewayCatalogo>() {
            @Override
            public void sucesso(GatewayCatalogo gateways) {
                tela.mostrarProgresso(View.GONE);
                tela.setCatalogoGateways(gateways);
                tela.configurarGateways();
            }

            @Override
            public void falha(String mensagem) {
                tela.mostrarProgresso(View.GONE);
                Functions.alertInfor(tela.getDrawer(), mensagem);
            }
        });
    }

    public static void coletarSinal(FechMigraRadioActivity tela, Login login) {
        // The signal dialog is shown here, and the same object is passed down to coletarSinal,
        // which hands it to Conexao.
        tela.getAlertaObtendoSinal().show();
        // This uses the interface chosen on the screen and the screen's own activation object,
        // which coletarSinal fills and saves.
        coletarSinal(tela.getInterfaceSelecionada().getId(), tela.getAtivarPlano(), tela.getAlertaObtendoSinal(), new Retorno<String>() {
            @Override
            public void sucesso(String sinal) {
                // On success the activation already holds the saved signal, so the screen only has
                // to ask the technician to confirm it.
                tela.exibirConfirmacaoSinal();
            }

            @Override
            public void falha(String mensagem) {
                // On failure this callback only shows the alert and does not touch the dialog
                // shown before the request.
                Functions.alertInfor(tela.getDrawer(), mensagem);
            }
        });
    }

    // FechSupRadioActivity: the progress bar shows while a catalogue loads; a failure leaves the spinner as it was
    public static void buscarRepetidoras(FechSupRadioActivity tela, Login login) {
        // This screen's methods are named mostraProgresso, setRepetidoras and carregaRepetidoras,
        // but the flow is the same as the migration overload.
        tela.mostraProgresso(View.VISIBLE);
        buscarRepetidoras(new Retorno<RepetidoraCatalogo>() {
            @Override
            public void sucesso(RepetidoraCatalogo repetidoras) {
                tela.mostraProgresso(View.GONE);
                tela.setRepetidoras(repetidoras);
                tela.carregaRepetidoras();
            }

            @Override
            public void falha(String mensagem) {
                tela.mostraProgresso(View.GONE);
                // The drawer anchor is found by its view id here instead of through a getter.
                Functions.alertInfor(tela.findViewById(R.id.drawer), mensagem);
            }
        });
    }

    public static void buscarGateways(FechSupRadioActivity tela, Login login) {
        tela.mostraProgresso(View.VISIBLE);
        buscarGateways(tela.getRepetidoraSelecionada().getId(), new Retorno<GatewayCatalogo>() {
            @Override
            public void sucesso(GatewayCatalogo gateways) {
                tela.mostraProgresso(View.GONE);
                tela.setGateways(gateways);
                tela.carregaGateways();
            }

            @Override
            public void falha(String mensagem) {
                tela.mostraProgresso(View.GONE);
                Functions.alertInfor(tela.findViewById(R.id.drawer), mensagem);
            }
        });
    }

    // FechTransfEndRadioActivity (radio address transfer): the progress bar shows while a catalogue
    // loads; a failure leaves the spinner as it was
    public static void buscarRepetidoras(FechTransfEndRadioActivity tela, Login login) {
        // The flow is the same as the support overload, except that preencherRepetidoras fills the
        // controls after the catalogue is stored.
        tela.mostrarProgresso(View.VISIBLE);
        buscarRepetidoras(new Retorno<RepetidoraCatalogo>() {
            @Override
            public void sucesso(RepetidoraCatalogo repetidoras) {
                tela.mostrarProgresso(View.GONE);
                tela.setRepetidoras(repetidoras);
                tela.preencherRepetidoras();
            }

            @Override
            public void falha(String mensagem) {
                tela.mostrarProgresso(View.GONE);
                Functions.alertInfor(tela.findViewById(R.id.drawer), mensagem);
            }
        });
    }

    public static void buscarGateways(FechTransfEndRadioActivity tela, Login login) {
        tela.mostrarProgresso(View.VISIBLE);
        buscarGateways(tela.getRepetidoraSelecionada().getId(), new Retorno<GatewayCatalogo>() {
            @Override
            public void sucesso(GatewayCatalogo gateways) {
                tela.mostrarProgresso(View.GONE);
                tela.setGateways(gateways);
                tela.preencherGateways();
            }

            @Override
            public void falha(String mensagem) {
                tela.mostrarProgresso(View.GONE);
                Functions.alertInfor(tela.findViewById(R.id.drawer), mensagem);
            }
        });
    }

    // FechInstRadioActivity
    public static void buscarRepetidoras(FechInstRadioActivity tela, Login login) {
        // These installation overloads do not toggle a progress bar; they handle only the
        // catalogue and the failure alert.
        buscarRepetidoras(new Retorno<RepetidoraCatalogo>() {
            @Override
            public void sucesso(RepetidoraCatalogo repetidoras) {
                tela.setRepetidoras(repetidoras);
                tela.carregarRepetidoras();
            }

            @Override
            public void falha(String mensagem) {
                Functions.alertInfor(tela.getDrawer(), mensagem);
            }
        });
    }

    public static void buscarGateways(FechInstRadioActivity tela, Login login) {
        // As in buscarRepetidoras above, no progress is shown, and the repeater must be selected
        // before this is called.
        buscarGateways(tela.getRepetidoraSelecionada().getId(), new Retorno<GatewayCatalogo>() {
            @Override
            public void sucesso(GatewayCatalogo gateways) {
                tela.setGateways(gateways);
                tela.carregarGateways();
            }

            @Override
            public void falha(String mensagem) {
                Functions.alertInfor(tela.getDrawer(), mensagem);
            }
        });
    }

    public static void coletarSinal(FechInstRadioActivity tela, Login login) {
        // The order is the same as in the migration overload: the dialog is shown before the
        // request and then handed to coletarSinal.
        tela.getDialogObtendoSinal().show();
        coletarSinal(tela.getInterfaceSelecionada().getId(), tela.getAtivarPlano(), tela.getDialogObtendoSinal(),
                new Retorno<String>() {
                    @Override
                    public void sucesso(String sinal) {
                        // This runs only after the signal has been stored in the activation and
                        // saved.
                        tela.exibirConfirmacaoSinal();
                    }

                    @Override
                    public void falha(String mensagem) {
                        Functions.alertInfor(tela.getDrawer(), mensagem);
                    }
                });
    }
}

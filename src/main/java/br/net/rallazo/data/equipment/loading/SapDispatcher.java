/*
 * Talks to the server for every closing screen: it reads the technician's stock, uploads the
 * closing's photos and signature, and sends the closing itself. Each general method signs in
 * through Conexao.comToken first, then calls a Rotas proxy built from the shared Retrofit client.
 * Every answer passes through a Conexao.Resposta, whose failure path dismisses the progress dialog
 * and calls Retorno.falha. On success the general methods save the step flags in Etapas, the
 * order, the photos and, where asked, the stock in the local repositories before handing on. The
 * screen entry points pick the screen's dialog, message view, stock callback and next step, and
 * wrap them in one of four Retorno builders.
 */
package br.net.rallazo.data.equipment.loading;

import android.app.Dialog;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import br.net.rallazo.Activity.Fechamento.Instalacao.Fibra.FechInstFibraActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Interligacao.CardVisibilityController;
import br.net.rallazo.Activity.Fechamento.Instalacao.Interligacao.FechInstInterligActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Locacao.FechInstLocaActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Locacao.FechamentoCardVisibility;
import br.net.rallazo.Activity.Fechamento.Instalacao.Outros.CardVisibilityManager;
import br.net.rallazo.Activity.Fechamento.Instalacao.Outros.FechInstOutrosActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.PontoUltra.FechInstCardController;
import br.net.rallazo.Activity.Fechamento.Instalacao.PontoUltra.FechInstPontoUltraActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Radio.FechInstRadioActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Radio.FechInstRadioCardController;
import br.net.rallazo.Activity.Fechamento.Instalacao.Telefone.FechInstTelefoneActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Telefone.InstalacaoTelefoneCards;
import br.net.rallazo.Activity.Fechamento.Migracao.Fibra.FechMigraFibraActivity;
import br.net.rallazo.Activity.Fechamento.Migracao.Fibra.MigracaoFibraCards;
import br.net.rallazo.Activity.Fechamento.Migracao.Outros.FechMigraOutrosActivity;
import br.net.rallazo.Activity.Fechamento.Migracao.Outros.MigracaoOutrosCards;
import br.net.rallazo.Activity.Fechamento.Migracao.Radio.FechMigraRadioActivity;
import br.net.rallazo.Activity.Fechamento.Migracao.Radio.FechMigraRadioCardVisibility;
import br.net.rallazo.Activity.Fechamento.Migracao.Telefonia.FechMigraTelefoneActivity;
import br.net.rallazo.Activity.Fechamento.Migracao.Telefonia.FechMigraTelefoneCardVisibility;
import br.net.rallazo.Activity.Fechamento.Retirada.FechRetiradaActivity;
import br.net.rallazo.Activity.Fechamento.Retirada.FechRetiradaCards;
import br.net.rallazo.Activity.Fechamento.Suporte.Fibra.FechSupFibraActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Interligacao.ControladorEtapas;
import br.net.rallazo.Activity.Fechamento.Suporte.Interligacao.FechSupInterligActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Locacao.FechSupLocaActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Outros.FechSupOutrosActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Outros.FluxoCards;
import br.net.rallazo.Activity.Fechamento.Suporte.PontoUltra.FechSupPontoUltraActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Radio.ConexaoCardNavigator;
import br.net.rallazo.Activity.Fechamento.Suporte.Radio.FechSupRadioActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Telefone.CardsFechamento;
import br.net.rallazo.Activity.Fechamento.Suporte.Telefone.FechSupTelefoneActivity;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Fibra.FechTransfEndFibraActivity;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Outros.FechTransfEndOutrosActivity;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Radio.FechTransfEndRadioActivity;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Radio.VisibilidadePassosFechamento;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Telefone.ControleCards;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Telefone.FechTransfEndTelefoneActivity;
import br.net.rallazo.Activity.helper.fechamento.instalacao.FechamentoRegras;
import br.net.rallazo.Class.Atendimento.Atendimento;
import br.net.rallazo.Class.Estoque.Equipamento.PatrimonioTecnico;
import br.net.rallazo.Class.Estoque.Material.Material;
import br.net.rallazo.Class.Fechamento.DadosFechamento;
import br.net.rallazo.Class.Fechamento.Etapas;
import br.net.rallazo.Class.Fechamento.Imagem.FotoFechamento;
import br.net.rallazo.Class.Fechamento.Imagem.ImagemSalva;
import br.net.rallazo.Class.Fechamento.Imagem.ImagensSalvas;
import br.net.rallazo.Class.Tecnico.Login;
import br.net.rallazo.Util.Functions;
import br.net.rallazo.Util.dialogs.Escolha;
import br.net.rallazo.api.rest.Conexao;
import br.net.rallazo.api.rest.Retorno;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.estoque.EquipamentoRepository;
import br.net.rallazo.repository.estoque.MaterialDao;
import br.net.rallazo.repository.fechamento.EtapasRepository;
import br.net.rallazo.repository.fechamento.ImagensSalvasRepository;
import br.net.rallazo.viareal.R;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Sends a closing and its parts (images, signature, the closing itself) and loads the
 * technician's stock, for every closing screen. Each method does the work on the server and in
 * the local store, dismisses the progress dialog the screen showed, and answers through Retorno;
 * a screen's issue adds the thin entry point its lines call (notes/server-surface.md).
 */
public final class SapDispatcher {
    private SapDispatcher() {
    }

    /**
     * Paths are relative to the base address read from servidor.properties. The token travels in
     * the Authorization header of each call.
     */
    interface Rotas {
        @GET("estoque")
        Call<PatrimonioTecnico> buscarEstoque(@Header("Authorization") String token,
                                              @Query("filial") String filial, @Query("idTecnologia") Long idTecnologia);

        /**
         * Each photo is posted raw as the body, with the order code, the photo's tipo and its file
         * name as query parameters. The answer body is not read (Void).
         */
        @POST("imagens")
        Call<Void> enviarImagem(@Header("Authorization") String token, @Query("codAtendimento") Long codAtendimento,
                                @Query("tipo") String tipo, @Query("nome") String nome, @Body RequestBody imagem);

        /**
         * Same shape as a photo upload, without tipo.
         */
        @POST("assinaturas")
        Call<Void> enviarAssinatura(@Header("Authorization") String token, @Query("codAtendimento") Long codAtendimento,
                                    @Query("nome") String nome, @Body RequestBody assinatura);

        /**
         * The whole DadosFechamento is serialized to JSON by the Gson converter.
         */
        @POST("fechamentos")
        Call<Void> enviarFechamento(@Header("Authorization") String token, @Body DadosFechamento dadosFechamento);
    }

    /**
     * Builds a proxy from the shared Retrofit on each call. That client carries no interceptor, so
     * a refused status reaches Resposta.onResponse, where Conexao.motivo turns it into a message.
     */
    private static Rotas rotas() {
        return Conexao.retrofit().create(Rotas.class);
    }

    /**
     * Reads the technician's stock (equipment and materials) from the server and keeps it in the
     * local store in place of what was there. With a SAP branch and technology (SAP technicians on
     * the equipment-movement card: the order's filialSapTecnico and idTecnologia) only those are
     * read and handed on, and the store keeps the whole stock it holds.
     */
    public static void carregarEquipamentos(Login login, String filial, Long idTecnologia,
                                            Dialog progresso, Retorno<PatrimonioTecnico> retorno) {
        // A refused sign-in ends in retorno.falha before the stock is asked for, so the store is
        // left untouched.
        Conexao.comToken(progresso, retorno, token -> rotas().buscarEstoque(token, filial, idTecnologia)
                .enqueue(new Conexao.Resposta<PatrimonioTecnico>(progresso, retorno) {
                    @Override
                    protected void recebida(PatrimonioTecnico patrimonio) {
                        // Only an unfiltered read replaces the store; otherwise a branch-filtered
                        // answer would overwrite the whole stock with a part of it. The test is on
                        // filial alone, so a null filial with an idTecnologia still saves.
                        if (filial == null) {
                            // Equipment is stored under the code taken from login, so login must
                            // not be null whenever filial is null. Materials go to MaterialDao,
                            // which the material selection dialog lists.
                            EquipamentoRepository.salvar(login.getCodTecnico(), patrimonio.getEquipamentos());
                            MaterialDao.salvar(patrimonio.getMateriais());
                        }
                        // concluir dismisses progresso, if it is showing, before calling
                        // retorno.sucesso, so the screen's callback runs with the dialog gone.
                        Conexao.concluir(progresso, retorno, patrimonio);
                    }
                }));
    }

    /** Refreshes the technician's materials, which the material selection then reads. */
    public static void buscarMateriais(Dialog progresso, Retorno<List<Material>> retorno) {
        // Always asks without branch or technology, so the materials saved are the full set.
        Conexao.comToken(progresso, retorno, token -> rotas().buscarEstoque(token, null, null)
                .enqueue(new Conexao.Resposta<PatrimonioTecnico>(progresso, retorno) {
                    @Override
                    protected void recebida(PatrimonioTecnico patrimonio) {
                        // Only the materials are stored; the equipment in the same answer does not
                        // reach EquipamentoRepository here.
                        MaterialDao.salvar(patrimonio.getMateriais());
                        Conexao.concluir(progresso, retorno, patrimonio.getMateriais());
                    }
                }));
    }

    /**
     * Uploads the photos not sent yet, one by one. Each is marked sent, here and in the order's
     * saved images, once it is on the server, and when all are the image step is done in etapas.
     */
    public static void enviarImagens(Atendimento atendimento, List<FotoFechamento> fotos, Etapas etapas,
                                     Dialog progresso, Retorno<Void> retorno) {
        // Photos sent on an earlier try are skipped, so a resend after a failure uploads only the
        // rest. Example: of four photos, two went before a network failure, and the next call
        // uploads the other two.
        List<FotoFechamento> pendentes = new ArrayList<>();
        for (FotoFechamento foto : fotos) {
            if (!foto.isEnviada()) {
                pendentes.add(foto);
            }
        }
        // One sign-in serves the whole chain; the same token is handed to every upload.
        Conexao.comToken(progresso, retorno,
                token -> enviarImagem(token, atendimento, pendentes, 0, etapas, progresso, retorno));
    }

    /**
     * Uploads pendentes[indice] and calls itself for the next index only from that upload's
     * success callback, so uploads run one at a time in list order. A failure stops the chain at
     * that photo: Resposta dismisses progresso, calls retorno.falha, and later photos are not
     * tried.
     */
    private static void enviarImagem(String token, Atendimento atendimento, List<FotoFechamento> pendentes, int indice,
                                     Etapas etapas, Dialog progresso, Retorno<Void> retorno) {
        // Reached after the last upload, or at once when nothing was pending. With three pending
        // photos, indices 0, 1 and 2 are sent and index 3 ends the chain. With none, index 0
        // equals size 0 and the image step is marked done with no upload.
        if (indice == pendentes.size()) {
            etapas.setAnexarImagem(true);
            EtapasRepository.salvar(etapas);
            Conexao.concluir(progresso, retorno, null);
            return;
        }
        FotoFechamento foto = pendentes.get(indice);
        // The file itself is the body, sent as image/jpeg whatever its extension, and its name
        // goes as the nome parameter.
        rotas().enviarImagem(token, atendimento.getCodAtendimento(), foto.getTipo(), foto.getArquivo().getName(),
                        RequestBody.create(MediaType.parse("image/jpeg"), foto.getArquivo()))
                .enqueue(new Conexao.Resposta<Void>(progresso, retorno) {
                    @Override
                    protected void recebida(Void corpo) {
                        // Marked before the store is touched, so a failure on a later photo still
                        // leaves this one counted as sent on the next try.
                        foto.setEnviada(true);
                        // A one-element view of pendentes, so after each upload only this photo's
                        // saved entry is marked, not all of them at the end.
                        marcarEnviadas(atendimento.getCodAtendimento(), pendentes.subList(indice, indice + 1));
                        enviarImagem(token, atendimento, pendentes, indice + 1, etapas, progresso, retorno);
                    }
                });
    }

    /**
     * Matches each photo to saved entries by absolute file path against ImagemSalva.getCaminho,
     * and every entry with that path is marked. An order with no saved images is left as it is,
     * while the photo object itself stays marked.
     */
    private static void marcarEnviadas(Long codAtendimento, List<FotoFechamento> enviadas) {
        ImagensSalvas imagensSalvas = ImagensSalvasRepository.buscar(codAtendimento);
        if (imagensSalvas == null || imagensSalvas.getImagens() == null) {
            return;
        }
        for (ImagemSalva imagem : imagensSalvas.getImagens()) {
            for (FotoFechamento foto : enviadas) {
                if (foto.getArquivo().getAbsolutePath().equals(imagem.getCaminho())) {
                    imagem.setEnviada(true);
                }
            }
        }
        // The record is written back even when no path matched.
        ImagensSalvasRepository.salvar(imagensSalvas);
    }

    /** Uploads the customer's signature; the signature step is then done in etapas. */
    public static void enviarAssinatura(Atendimento atendimento, File assinatura, Etapas etapas,
                                        Dialog progresso, Retorno<Void> retorno) {
        // A failed or refused upload leaves etapas unchanged, so the signature step stays open for
        // another try.
        Conexao.comToken(progresso, retorno, token -> rotas().enviarAssinatura(token, atendimento.getCodAtendimento(),
                        assinatura.getName(), RequestBody.create(MediaType.parse("image/jpeg"), assinatura))
                .enqueue(new Conexao.Resposta<Void>(progresso, retorno) {
                    @Override
                    protected void recebida(Void corpo) {
                        // The flag is stored before the screen hears of success.
                        etapas.setAssinatura(true);
                        EtapasRepository.salvar(etapas);
                        Conexao.concluir(progresso, retorno, null);
                    }
                }));
    }

    /**
     * Sends the closing. The server records it, closes the order and moves the stock it names;
     * here the order ends closed and signed off, and the technician's stock is read again so the
     * app holds what the server now holds (if that read fails, the next load brings it).
     */
    public static void enviarFechamento(Login login, DadosFechamento dadosFechamento, Atendimento atendimento,
                                        Etapas etapas, Dialog progresso, Retorno<Void> retorno) {
        // Nothing local changes unless the server accepts the closing. A refused or failed send
        // leaves the order open and etapas as they were.
        Conexao.comToken(progresso, retorno, token -> rotas().enviarFechamento(token, dadosFechamento)
                .enqueue(new Conexao.Resposta<Void>(progresso, retorno) {
                    @Override
                    protected void recebida(Void corpo) {
                        // The step and then the closed order are saved before the stock is reread,
                        // so a failed reread cannot leave the closing unrecorded locally.
                        etapas.setOsAssinada(true);
                        EtapasRepository.salvar(etapas);
                        atendimento.setFechado(true);
                        AtendimentoRepository.salvar(atendimento);
                        // Rereads the whole stock with no branch, so the store is replaced. It
                        // signs in a second time and passes no dialog; progresso stays up until
                        // one of the concluir calls below.
                        carregarEquipamentos(login, null, null, null, new Retorno<PatrimonioTecnico>() {
                            @Override
                            public void sucesso(PatrimonioTecnico patrimonio) {
                                Conexao.concluir(progresso, retorno, null);
                            }

                            @Override
                            public void falha(String mensagem) {
                                // A failed reread is not reported: the closing is already on the
                                // server, so the caller still gets success.
                                Conexao.concluir(progresso, retorno, null);
                            }
                        });
                    }
                }));
    }

    // The screens' entry points follow, one block a screen, each naming its own dialogs, views and
    // next steps; they share the answers below.

    /** The stock to a screen's equipment callback; on failure null, and the screen reads the store. */
    private static Retorno<PatrimonioTecnico> equipamentos(Escolha<PatrimonioTecnico> carregar) {
        // Adapts a screen's one-argument stock callback to Retorno. The stock from a successful
        // read is handed on as it came.
        return new Retorno<PatrimonioTecnico>() {
            @Override
            public void sucesso(PatrimonioTecnico patrimonio) {
                carregar.escolhido(patrimonio);
            }

            @Override
            public void falha(String mensagem) {
                // The failure text goes nowhere; no message is shown from this path.
                carregar.escolhido(null);
            }
        };
    }

    /**
     * Success runs the screen's next step; a failure is shown on the view the screen shows its
     * messages on, and the screen stays where it is.
     */
    private static <T> Retorno<T> concluido(View avisos, Runnable proximo) {
        return new Retorno<T>() {
            @Override
            public void sucesso(T resultado) {
                // proximo runs only here, so a failed step never advances the screen.
                proximo.run();
            }

            @Override
            public void falha(String mensagem) {
                // The message is the server's "error" field, the refused status, or the network
                // failure text, as built in Conexao.
                Functions.alertInfor(avisos, mensagem);
            }
        };
    }

    /** For what the screen then reads from the store (the materials): only a failure is shown. */
    private static <T> Retorno<T> aviso(View avisos) {
        // An empty next step, so success does nothing visible here.
        return concluido(avisos, () -> {
        });
    }

    /**
     * For a screen's photos: the images' advance button, hidden while they were sent, comes back on
     * either outcome; then as concluido.
     */
    private static Retorno<Void> imagens(View avancarImagem, View avisos, Runnable proximo) {
        return new Retorno<Void>() {
            @Override
            public void sucesso(Void nada) {
                // Shown again on both outcomes so a failed upload can be retried from the same
                // button.
                avancarImagem.setVisibility(View.VISIBLE);
                proximo.run();
            }

            @Override
            public void falha(String mensagem) {
                // Unlike concluido, no next step runs here; the screen stays on the photo card.
                avancarImagem.setVisibility(View.VISIBLE);
                Functions.alertInfor(avisos, mensagem);
            }
        };
    }

    // FechMigraRadioActivity
    public static void sincronizarDados(FechMigraRadioActivity tela, Login login) {
        // Reads the whole stock, which replaces the store, and hands it to configurarEquipamentos.
        // No progress dialog is passed, so none is dismissed; on failure configurarEquipamentos
        // gets null.
        carregarEquipamentos(login, null, null, null, equipamentos(tela::configurarEquipamentos));
    }

    /**
     * Same read as sincronizarDados, but the login comes from the screen rather than from the
     * argument.
     */
    public static void carregarEquipamentos(FechMigraRadioActivity tela, Atendimento atendimento) {
        carregarEquipamentos(tela.getLogin(), null, null, null, equipamentos(tela::configurarEquipamentos));
    }

    public static void carregarEquipamentosSap(FechMigraRadioActivity tela, Atendimento atendimento,
                                               String filialSapTecnico, Long idTecnologia) {
        // With a branch, the answer goes only to the screen and the store keeps what it held. With
        // a null branch this behaves like carregarEquipamentos.
        carregarEquipamentos(tela.getLogin(), filialSapTecnico, idTecnologia, null,
                equipamentos(tela::configurarEquipamentos));
    }

    public static void enviarImagens(FechMigraRadioActivity tela, Login login, Atendimento atendimento,
                                     List<FotoFechamento> fotos) {
        // Dismisses getAlertaAnexarImagens and shows failures on the drawer. On success
        // setTirandoFoto(false) runs first, then FechamentoRegras.permiteMovimentacao on the
        // selected closing picks the next step.
        enviarImagens(atendimento, fotos, tela.getEtapas(), tela.getAlertaAnexarImagens(),
                imagens(tela.getAvancarImagem(), tela.getDrawer(), () -> {
                    tela.setTirandoFoto(false);
                    if (FechamentoRegras.permiteMovimentacao(tela.getFechamentoSelecionado())) {
                        tela.mostrarProximaEtapa();
                    } else {
                        tela.atualizarPreview();
                        // Fills the preview, then shows only the third-from-last card; every other
                        // card is hidden.
                        FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                                View.GONE, View.GONE);
                    }
                }));
    }

    public static void enviarAssinatura(FechMigraRadioActivity tela, Login login, Atendimento atendimento, File arquivo) {
        // Success runs configurarBotaoFinalizar. A failure is shown on the drawer and the
        // signature step stays open.
        enviarAssinatura(atendimento, arquivo, tela.getEtapas(), tela.getAlertaAnexarAssinatura(),
                concluido(tela.getDrawer(), tela::configurarBotaoFinalizar));
    }

    public static void enviarFechamento(FechMigraRadioActivity tela, Login login, DadosFechamento dadosFechamento) {
        // Whether or not the stock reread worked, a successful send leaves only the last card
        // visible.
        enviarFechamento(login, dadosFechamento, tela.getAtendimento(), tela.getEtapas(), tela.getAlertaFechamento(),
                concluido(tela.getDrawer(), () -> FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.VISIBLE)));
    }

    public static void buscarMateriais(FechMigraRadioActivity tela, Login login) {
        // Shows getAlertaObtendoMaterial while the materials are refreshed, so the material dialog
        // lists current stock.
        buscarMateriais(tela.getAlertaObtendoMaterial(), aviso(tela.getDrawer()));
    }

    // FechMigraFibraActivity
    public static void sincronizarDados(FechMigraFibraActivity tela, Login login) {
        // Full stock read into the store, passed to configurarEquipamentos; null reaches it on
        // failure.
        carregarEquipamentos(login, null, null, null, equipamentos(tela::configurarEquipamentos));
    }

    public static void carregarEquipamentos(FechMigraFibraActivity tela, Atendimento atendimento) {
        carregarEquipamentos(tela.getLogin(), null, null, null, equipamentos(tela::configurarEquipamentos));
    }

    /**
     * A non-null filialSapTecnico keeps the store as it is and only hands the filtered stock to
     * the screen.
     */
    public static void carregarEquipamentosSap(FechMigraFibraActivity tela, Atendimento atendimento,
                                               String filialSapTecnico, Long idTecnologia) {
        carregarEquipamentos(tela.getLogin(), filialSapTecnico, idTecnologia, null,
                equipamentos(tela::configurarEquipamentos));
    }

    public static void enviarImagens(FechMigraFibraActivity tela, Login login, Atendimento atendimento,
                                     List<FotoFechamento> fotos) {
        // This screen's images dialog is getAnexarImagensDialog. After a successful upload a
        // closing that moves stock calls mostrarProximaEtapa; any other fills the preview.
        enviarImagens(atendimento, fotos, tela.getEtapas(), tela.getAnexarImagemDialog(),
                imagens(tela.getAvancarImagem(), tela.getDrawer(), () -> {
                    tela.setTirandoFoto(false);
                    if (FechamentoRegras.permiteMovimentacao(tela.getFechamentoSelecionado())) {
                        tela.mostrarProximaEtapa();
                    } else {
                        tela.atualizarPreview();
                        // Only the third-from-last of the thirteen cards stays visible.
                        MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE,
                                View.GONE);
                    }
                }));
    }

    public static void enviarAssinatura(FechMigraFibraActivity tela, Login login, Atendimento atendimento, File arquivo) {
        // getAnexarAssinaturaDialog is dismissed either way; success runs
        // configurarBotaoFinalizar.
        enviarAssinatura(atendimento, arquivo, tela.getEtapas(), tela.getAnexarAssinaturaDialog(),
                concluido(tela.getDrawer(), tela::configurarBotaoFinalizar));
    }

    public static void enviarFechamento(FechMigraFibraActivity tela, Login login, DadosFechamento dadosFechamento) {
        // The dialog dismissed is getPreviewFechamentoAltDialog. On success only the last card
        // stays visible.
        enviarFechamento(login, dadosFechamento, tela.getAtendimento(), tela.getEtapas(), tela.getPreviewFechamentoAltDialog(),
                concluido(tela.getDrawer(), () -> MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.VISIBLE)));
    }

    public static void buscarMateriais(FechMigraFibraActivity tela, Login login) {
        // getObtendoMaterialDialog is dismissed when the refresh ends, and only a failure reaches
        // the drawer.
        buscarMateriais(tela.getObtendoMaterialDialog(), aviso(tela.getDrawer()));
    }

    // FechMigraTelefoneActivity
    public static void sincronizarDados(FechMigraTelefoneActivity tela, Login login) {
        // Full stock read; the result, or null on failure, goes to this screen's
        // carregarEquipamentos.
        carregarEquipamentos(login, null, null, null, equipamentos(tela::carregarEquipamentos));
    }

    public static void carregarEquipamentos(FechMigraTelefoneActivity tela, Atendimento atendimento) {
        carregarEquipamentos(tela.getLogin(), null, null, null, equipamentos(tela::carregarEquipamentos));
    }

    public static void carregarEquipamentosSap(FechMigraTelefoneActivity tela, Atendimento atendimento, String filial,
                                               Long idTecnologia) {
        // Same callback as the unfiltered read; a non-null filial only skips the store update.
        carregarEquipamentos(tela.getLogin(), filial, idTecnologia, null, equipamentos(tela::carregarEquipamentos));
    }

    /** Once sent: the movements for a closing that moves stock, else the preview. */
    public static void enviarImagens(FechMigraTelefoneActivity tela, Login login, Atendimento atendimento,
                                     List<FotoFechamento> fotos) {
        // Failures appear on the activity's content root (android.R.id.content), since this entry
        // point passes no drawer. getAlertaImagens is the dialog dismissed.
        enviarImagens(atendimento, fotos, tela.getEtapas(), tela.getAlertaImagens(),
                imagens(tela.getAvancarImagem(), tela.findViewById(android.R.id.content), () -> {
                    if (FechamentoRegras.permiteMovimentacao(tela.getFechamento())) {
                        tela.avancarMovimentacao();
                    } else {
                        tela.atualizarPreview();
                        // Only the third-from-last card is left visible, after atualizarPreview
                        // has filled it.
                        FechMigraTelefoneCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE,
                                View.GONE);
                    }
                }));
    }

    public static void enviarAssinatura(FechMigraTelefoneActivity tela, Login login, Atendimento atendimento, File assinatura) {
        // On success exibirTelaFinalizar runs; failures appear on the content root.
        enviarAssinatura(atendimento, assinatura, tela.getEtapas(), tela.getAlertaAnexarAssinatura(),
                concluido(tela.findViewById(android.R.id.content), tela::exibirTelaFinalizar));
    }

    /** Once the server has it, only the signed-order card is left. */
    public static void enviarFechamento(FechMigraTelefoneActivity tela, Login login, DadosFechamento dadosFechamento) {
        // getAlertaFechamento goes away even when the stock reread after the send fails.
        enviarFechamento(login, dadosFechamento, tela.getAtendimento(), tela.getEtapas(), tela.getAlertaFechamento(),
                concluido(tela.findViewById(android.R.id.content), () -> FechMigraTelefoneCardVisibility.setCardsVisibility(
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.VISIBLE)));
    }

    public static void buscarMateriais(FechMigraTelefoneActivity tela, Login login) {
        // Material refresh with failures shown on the content root.
        buscarMateriais(tela.getAlertaObtendoMaterial(), aviso(tela.findViewById(android.R.id.content)));
    }

    // FechMigraOutrosActivity
    public static void sincronizarDados(FechMigraOutrosActivity tela, Login login) {
        // Full stock read, handed to carregarEquipamentos, or null on failure.
        carregarEquipamentos(login, null, null, null, equipamentos(tela::carregarEquipamentos));
    }

    public static void carregarEquipamentos(FechMigraOutrosActivity tela, Atendimento atendimento) {
        carregarEquipamentos(tela.getLogin(), null, null, null, equipamentos(tela::carregarEquipamentos));
    }

    public static void carregarEquipamentosSap(FechMigraOutrosActivity tela, Atendimento atendimento, String filial,
                                               Long idTecnologia) {
        carregarEquipamentos(tela.getLogin(), filial, idTecnologia, null, equipamentos(tela::carregarEquipamentos));
    }

    /** Once sent: the movements for a closing that moves stock, else the preview. */
    public static void enviarImagens(FechMigraOutrosActivity tela, Login login, Atendimento atendimento,
                                     List<FotoFechamento> fotos) {
        // Uses getBotaoAvancarImagem as the button brought back. A closing that moves stock calls
        // configurarMovimentacao; any other fills the preview through preencherPreview.
        enviarImagens(atendimento, fotos, tela.getEtapas(), tela.getAlertaAnexarImagens(),
                imagens(tela.getBotaoAvancarImagem(), tela.getDrawer(), () -> {
                    if (FechamentoRegras.permiteMovimentacao(tela.getFechamento())) {
                        tela.configurarMovimentacao();
                    } else {
                        tela.preencherPreview();
                        // Twelve cards here; only the third from last stays visible.
                        MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                    }
                }));
    }

    public static void enviarAssinatura(FechMigraOutrosActivity tela, Login login, Atendimento atendimento, File assinatura) {
        // Success moves to configurarFinalizacao; a failure keeps the signature card.
        enviarAssinatura(atendimento, assinatura, tela.getEtapas(), tela.getAlertaAnexarAssinatura(),
                concluido(tela.getDrawer(), tela::configurarFinalizacao));
    }

    /** Once the server has it, only the signed-order card is left. */
    public static void enviarFechamento(FechMigraOutrosActivity tela, Login login, DadosFechamento dadosFechamento) {
        // Only the last of the twelve cards stays visible once the closing is recorded.
        enviarFechamento(login, dadosFechamento, tela.getAtendimento(), tela.getEtapas(), tela.getAlertaFechamento(),
                concluido(tela.getDrawer(), () -> MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.VISIBLE)));
    }

    public static void buscarMateriais(FechMigraOutrosActivity tela, Login login) {
        // getAlertaObtendoMaterial shows during the refresh; a failure is reported on the drawer.
        buscarMateriais(tela.getAlertaObtendoMaterial(), aviso(tela.getDrawer()));
    }

    // FechSupInterligActivity
    public static void sincronizarDados(FechSupInterligActivity tela, Login login) {
        // Full stock read, given to carregarEquipamentos; the store is replaced first.
        carregarEquipamentos(login, null, null, null, equipamentos(tela::carregarEquipamentos));
    }

    public static void carregarEquipamentos(FechSupInterligActivity tela, Atendimento atendimento) {
        carregarEquipamentos(tela.getLogin(), null, null, null, equipamentos(tela::carregarEquipamentos));
    }

    public static void carregarEquipamentosSap(FechSupInterligActivity tela, Atendimento atendimento,
                                               String filialSapTecnico, Long idTecnologia) {
        // The branch and technology come from the order's SAP data; the filtered answer is not
        // stored.
        carregarEquipamentos(tela.getLogin(), filialSapTecnico, idTecnologia, null,
                equipamentos(tela::carregarEquipamentos));
    }

    /** Sent, the photos lead to the stock movements, or to the preview for a closing without them. */
    public static void enviarImagens(FechSupInterligActivity tela, Login login, Atendimento atendimento,
                                     List<FotoFechamento> fotos) {
        // The drawer is looked up by R.id.drawer instead of a getter. setTirandoFoto(false) runs
        // before the branch on permiteMovimentacao.
        enviarImagens(atendimento, fotos, tela.getEtapas(), tela.getAlertaAnexarImagens(),
                imagens(tela.getAvancarImagem(), tela.findViewById(R.id.drawer), () -> {
                    tela.setTirandoFoto(false);
                    if (FechamentoRegras.permiteMovimentacao(tela.getFechamento())) {
                        tela.avancarMovimentacao();
                    } else {
                        tela.preencherPreview();
                        // 8 and 0 are the values of View.GONE and View.VISIBLE, so of twelve cards
                        // only the tenth, third from last, shows.
                        ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
                    }
                }));
    }

    public static void enviarAssinatura(FechSupInterligActivity tela, Login login, Atendimento atendimento,
                                        File assinatura) {
        // Success opens mostrarPreviewFechamento.
        enviarAssinatura(atendimento, assinatura, tela.getEtapas(), tela.getAlertaAnexarAssinatura(),
                concluido(tela.findViewById(R.id.drawer), tela::mostrarPreviewFechamento));
    }

    /** Recorded, the closing leaves the signed-order card, from where the screen ends. */
    public static void enviarFechamento(FechSupInterligActivity tela, Login login, DadosFechamento dadosFechamento) {
        // With 8 for GONE and 0 for VISIBLE, only the twelfth, last card remains.
        enviarFechamento(login, dadosFechamento, tela.getAtendimento(), tela.getEtapas(), tela.getAlertaFechamento(),
                concluido(tela.findViewById(R.id.drawer), () -> ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8,
                        8, 8, 8, 8, 8, 0)));
    }

    public static void buscarMateriais(FechSupInterligActivity tela, Login login) {
        // Materials refreshed behind getAlertaObtendoMaterial; failures go to the R.id.drawer
        // view.
        buscarMateriais(tela.getAlertaObtendoMaterial(), aviso(tela.findViewById(R.id.drawer)));
    }

    // FechSupFibraActivity
    public static void sincronizarDados(FechSupFibraActivity tela, Login login) {
        // Full stock read passed to carregarEquipamentos, null on failure.
        carregarEquipamentos(login, null, null, null, equipamentos(tela::carregarEquipamentos));
    }

    public static void carregarEquipamentos(FechSupFibraActivity tela, Atendimento atendimento) {
        carregarEquipamentos(tela.getLogin(), null, null, null, equipamentos(tela::carregarEquipamentos));
    }

    public static void carregarEquipamentosSap(FechSupFibraActivity tela, Atendimento atendimento,
                                               String filialSapTecnico, Long idTecnologia) {
        carregarEquipamentos(tela.getLogin(), filialSapTecnico, idTecnologia, null,
                equipamentos(tela::carregarEquipamentos));
    }

    /** Sent, the photos lead to the stock movements, or to the preview for a closing without them. */
    public static void enviarImagens(FechSupFibraActivity tela, Login login, Atendimento atendimento,
                                     List<FotoFechamento> fotos) {
        // A closing that moves stock goes to avancarMovimentacao; any other fills the preview with
        // preencherPreview.
        enviarImagens(atendimento, fotos, tela.getEtapas(), tela.getAlertaAnexarImagens(),
                imagens(tela.getAvancarImagem(), tela.getDrawer(), () -> {
                    tela.setTirandoFoto(false);
                    if (FechamentoRegras.permiteMovimentacao(tela.getFechamento())) {
                        tela.avancarMovimentacao();
                    } else {
                        tela.preencherPreview();
                        // Fully qualified because the imported ControladorEtapas is the
                        // interconnection screen's class of the same simple name. Its 8 and 0
                        // leave only the eleventh of thirteen cards visible.
                        br.net.rallazo.Activity.Fechamento.Suporte.Fibra.ControladorEtapas.setVisibilidadeCards(8, 8, 8,
                                8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
                    }
                }));
    }

    public static void enviarAssinatura(FechSupFibraActivity tela, Login login, Atendimento atendimento,
                                        File assinatura) {
        // Success runs mostrarPreviewFechamento; failure shows on getDrawer.
        enviarAssinatura(atendimento, assinatura, tela.getEtapas(), tela.getAlertaAnexarAssinatura(),
                concluido(tela.getDrawer(), tela::mostrarPreviewFechamento));
    }

    /** Recorded, the closing leaves the signed-order card, from where the screen ends. */
    public static void enviarFechamento(FechSupFibraActivity tela, Login login, DadosFechamento dadosFechamento) {
        // The Suporte.Fibra controller again; only the thirteenth, last card is left.
        enviarFechamento(login, dadosFechamento, tela.getAtendimento(), tela.getEtapas(), tela.getAlertaFechamento(),
                concluido(tela.getDrawer(), () -> br.net.rallazo.Activity.Fechamento.Suporte.Fibra.ControladorEtapas.setVisibilidadeCards(
                        8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0)));
    }

    public static void buscarMateriais(FechSupFibraActivity tela, Login login) {
        // getAlertaObtendoMaterial covers the material refresh.
        buscarMateriais(tela.getAlertaObtendoMaterial(), aviso(tela.getDrawer()));
    }

    // FechSupRadioActivity: after the images a closing that moves stock goes to the movements, any other to the preview
    public static void sincronizarDados(FechSupRadioActivity tela, Login login) {
        // The stock goes to carregaEquipamentosTecnico, or null on failure.
        carregarEquipamentos(login, null, null, null, equipamentos(tela::carregaEquipamentosTecnico));
    }

    public static void carregarEquipamentos(FechSupRadioActivity tela, Atendimento atendimento) {
        carregarEquipamentos(tela.getLogin(), null, null, null, equipamentos(tela::carregaEquipamentosTecnico));
    }

    public static void carregarEquipamentosSap(FechSupRadioActivity tela, Atendimento atendimento, String filialSapTecnico,
                                               Long idTecnologia) {
        // Filtered read for the SAP branch; the store keeps its full stock.
        carregarEquipamentos(tela.getLogin(), filialSapTecnico, idTecnologia, null,
                equipamentos(tela::carregaEquipamentosTecnico));
    }

    public static void enviarImagens(FechSupRadioActivity tela, Login login, Atendimento atendimento, List<FotoFechamento> fotos) {
        // The moving branch calls avancaEtapaMovimentacao; the other calls mostraPreview.
        enviarImagens(atendimento, fotos, tela.getEtapas(), tela.getAlertaAnexarImagens(),
                imagens(tela.getAvancarImagem(), tela.findViewById(R.id.drawer), () -> {
                    tela.setTirandoFoto(false);
                    if (FechamentoRegras.permiteMovimentacao(tela.getFechamento())) {
                        tela.avancaEtapaMovimentacao();
                    } else {
                        tela.mostraPreview();
                        // Only the eleventh of thirteen cards stays visible.
                        ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE,
                                View.GONE);
                    }
                }));
    }

    public static void enviarAssinatura(FechSupRadioActivity tela, Login login, Atendimento atendimento, File assinatura) {
        // Success opens mostraDialogoPreviewEvento.
        enviarAssinatura(atendimento, assinatura, tela.getEtapas(), tela.getAlertaAnexarAssinatura(),
                concluido(tela.findViewById(R.id.drawer), tela::mostraDialogoPreviewEvento));
    }

    public static void enviarFechamento(FechSupRadioActivity tela, Login login, DadosFechamento dadosFechamento) {
        // Only the last of thirteen cards remains after a recorded closing.
        enviarFechamento(login, dadosFechamento, tela.getAtendimento(), tela.getEtapas(), tela.getAlertaFechamento(),
                concluido(tela.findViewById(R.id.drawer), () -> ConexaoCardNavigator.setVisibilidadeCards(View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.VISIBLE)));
    }

    public static void buscarMateriais(FechSupRadioActivity tela, Login login) {
        // Failures of the material refresh go to R.id.drawer.
        buscarMateriais(tela.getAlertaObtendoMaterial(), aviso(tela.findViewById(R.id.drawer)));
    }

    // FechSupTelefoneActivity: after the images a closing that moves stock goes to the movements, any other to the preview
    public static void sincronizarDados(FechSupTelefoneActivity tela, Login login) {
        // Full stock read, passed to configurarEquipamentos.
        carregarEquipamentos(login, null, null, null, equipamentos(tela::configurarEquipamentos));
    }

    public static void carregarEquipamentos(FechSupTelefoneActivity tela, Atendimento atendimento) {
        carregarEquipamentos(tela.getLogin(), null, null, null, equipamentos(tela::configurarEquipamentos));
    }

    public static void carregarEquipamentosSap(FechSupTelefoneActivity tela, Atendimento atendimento, String filialSapTecnico,
                                               Long idTecnologia) {
        carregarEquipamentos(tela.getLogin(), filialSapTecnico, idTecnologia, null,
                equipamentos(tela::configurarEquipamentos));
    }

    public static void enviarImagens(FechSupTelefoneActivity tela, Login login, Atendimento atendimento, List<FotoFechamento> fotos) {
        // getBotaoAvancarImagem is brought back either way; the moving branch calls
        // avancarMovimentacao.
        enviarImagens(atendimento, fotos, tela.getEtapas(), tela.getAlertaAnexarImagens(),
                imagens(tela.getBotaoAvancarImagem(), tela.findViewById(R.id.drawer), () -> {
                    tela.setTirandoFoto(false);
                    if (FechamentoRegras.permiteMovimentacao(tela.getFechamento())) {
                        tela.avancarMovimentacao();
                    } else {
                        tela.atualizarPreview();
                        // Twelve cards; only the tenth, third from last, is shown after
                        // atualizarPreview.
                        CardsFechamento.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                    }
                }));
    }

    public static void enviarAssinatura(FechSupTelefoneActivity tela, Login login, Atendimento atendimento, File assinatura) {
        // Success runs mostrarPreviewFinal.
        enviarAssinatura(atendimento, assinatura, tela.getEtapas(), tela.getAlertaAnexarAssinatura(),
                concluido(tela.findViewById(R.id.drawer), tela::mostrarPreviewFinal));
    }

    public static void enviarFechamento(FechSupTelefoneActivity tela, Login login, DadosFechamento dadosFechamento) {
        // getAlertaFechamentoDialog is dismissed; only the last card stays.
        enviarFechamento(login, dadosFechamento, tela.getAtendimento(), tela.getEtapas(), tela.getAlertaFechamentoDialog(),
                concluido(tela.findViewById(R.id.drawer), () -> CardsFechamento.setVisibilidadeCards(View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.VISIBLE)));
    }

    public static void buscarMateriais(FechSupTelefoneActivity tela, Login login) {
        // Material refresh under getAlertaObtendoMaterial.
        buscarMateriais(tela.getAlertaObtendoMaterial(), aviso(tela.findViewById(R.id.drawer)));
    }

    // FechSupLocaActivity (rental support)
    public static void sincronizarDados(FechSupLocaActivity tela, Login login) {
        // Full stock read into the store, handed to carregarEquipamentosTecnico.
        carregarEquipamentos(login, null, null, null, equipamentos(tela::carregarEquipamentosTecnico));
    }

    public static void carregarEquipamentos(FechSupLocaActivity tela, Atendimento atendimento) {
        carregarEquipamentos(tela.getLogin(), null, null, null, equipamentos(tela::carregarEquipamentosTecnico));
    }

    public static void carregarEquipamentosSap(FechSupLocaActivity tela, Atendimento atendimento, String filialSapTecnico,
                                               Long idTecnologia) {
        carregarEquipamentos(tela.getLogin(), filialSapTecnico, idTecnologia, null,
                equipamentos(tela::carregarEquipamentosTecnico));
    }

    public static void buscarMateriais(FechSupLocaActivity tela, Login login) {
        // Material refresh, with failures on R.id.drawer.
        buscarMateriais(tela.getAlertaObtendoMaterial(), aviso(tela.findViewById(R.id.drawer)));
    }

    public static void enviarImagens(FechSupLocaActivity tela, Login login, Atendimento atendimento, List<FotoFechamento> fotos) {
        // The moving branch calls avancarParaMovimentacao; the other calls
        // atualizarPreviewFechamento.
        enviarImagens(atendimento, fotos, tela.getEtapas(), tela.getAlertaAnexarImagens(),
                imagens(tela.getAvancarImagem(), tela.findViewById(R.id.drawer), () -> {
                    tela.setTirandoFoto(false);
                    if (FechamentoRegras.permiteMovimentacao(tela.getFechamento())) {
                        tela.avancarParaMovimentacao();
                    } else {
                        tela.atualizarPreviewFechamento();
                        // This screen's controller is Suporte.Locacao.ControladorEtapas, named in
                        // full; only the third-from-last of twelve cards shows.
                        br.net.rallazo.Activity.Fechamento.Suporte.Locacao.ControladorEtapas.exibirEtapas(
                                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.VISIBLE, View.GONE, View.GONE);
                    }
                }));
    }

    public static void enviarAssinatura(FechSupLocaActivity tela, Login login, Atendimento atendimento, File assinatura) {
        // On success configurarTelaFinalizacao runs.
        enviarAssinatura(atendimento, assinatura, tela.getEtapas(), tela.getAnexarImagensDialog(),
                concluido(tela.findViewById(R.id.drawer), tela::configurarTelaFinalizacao));
    }

    public static void enviarFechamento(FechSupLocaActivity tela, Login login, DadosFechamento dadosFechamento) {
        // Only the last card is shown once the closing is recorded.
        enviarFechamento(login, dadosFechamento, tela.getAtendimento(), tela.getEtapas(), tela.getAlertaFechamento(),
                concluido(tela.findViewById(R.id.drawer), () -> br.net.rallazo.Activity.Fechamento.Suporte.Locacao.ControladorEtapas.exibirEtapas(
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.VISIBLE)));
    }

    // FechSupPontoUltraActivity (PontoUltra support)
    public static void sincronizarDados(FechSupPontoUltraActivity tela, Login login) {
        // The stock goes to carregarEquipamentosAutoComplete, or null on failure.
        carregarEquipamentos(login, null, null, null, equipamentos(tela::carregarEquipamentosAutoComplete));
    }

    public static void carregarEquipamentos(FechSupPontoUltraActivity tela, Atendimento atendimento) {
        carregarEquipamentos(tela.getLogin(), null, null, null, equipamentos(tela::carregarEquipamentosAutoComplete));
    }

    public static void carregarEquipamentosSap(FechSupPontoUltraActivity tela, Atendimento atendimento,
                                               String filialSapTecnico, Long idTecnologia) {
        carregarEquipamentos(tela.getLogin(), filialSapTecnico, idTecnologia, null,
                equipamentos(tela::carregarEquipamentosAutoComplete));
    }

    public static void buscarMateriais(FechSupPontoUltraActivity tela, Login login) {
        // Failures of the material refresh are shown on R.id.drawer.
        buscarMateriais(tela.getAlertaObtendoMaterial(), aviso(tela.findViewById(R.id.drawer)));
    }

    public static void enviarImagens(FechSupPontoUltraActivity tela, Login login, Atendimento atendimento,
                                     List<FotoFechamento> fotos) {
        // A closing that moves stock goes to avancarParaMovimentacao; any other to
        // preencherPreview.
        enviarImagens(atendimento, fotos, tela.getEtapas(), tela.getAlertaAnexarImagens(),
                imagens(tela.getAvancarImagem(), tela.findViewById(R.id.drawer), () -> {
                    tela.setTirandoFoto(false);
                    if (FechamentoRegras.permiteMovimentacao(tela.getFechamento())) {
                        tela.avancarParaMovimentacao();
                    } else {
                        tela.preencherPreview();
                        // The Suporte.PontoUltra controller, named in full, keeps only the
                        // third-from-last of twelve cards.
                        br.net.rallazo.Activity.Fechamento.Suporte.PontoUltra.ControladorEtapas.exibirCards(
                                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.VISIBLE, View.GONE, View.GONE);
                    }
                }));
    }

    public static void enviarAssinatura(FechSupPontoUltraActivity tela, Login login, Atendimento atendimento,
                                        File assinatura) {
        // Success runs exibirPreview.
        enviarAssinatura(atendimento, assinatura, tela.getEtapas(), tela.getAlertaAnexarAssinatura(),
                concluido(tela.findViewById(R.id.drawer), tela::exibirPreview));
    }

    public static void enviarFechamento(FechSupPontoUltraActivity tela, Login login, DadosFechamento dadosFechamento) {
        // Only the last card remains visible.
        enviarFechamento(login, dadosFechamento, tela.getAtendimento(), tela.getEtapas(), tela.getAlertaFechamento(),
                concluido(tela.findViewById(R.id.drawer), () -> br.net.rallazo.Activity.Fechamento.Suporte.PontoUltra.ControladorEtapas.exibirCards(
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.VISIBLE)));
    }

    // FechSupOutrosActivity (support of other technologies)
    public static void sincronizarDados(FechSupOutrosActivity tela, Login login) {
        // The stock goes to carregarEquipamentosCatalogo; the store is replaced first.
        carregarEquipamentos(login, null, null, null, equipamentos(tela::carregarEquipamentosCatalogo));
    }

    public static void carregarEquipamentos(FechSupOutrosActivity tela, Atendimento atendimento) {
        carregarEquipamentos(tela.getLogin(), null, null, null, equipamentos(tela::carregarEquipamentosCatalogo));
    }

    public static void carregarEquipamentosSap(FechSupOutrosActivity tela, Atendimento atendimento, String filialSapTecnico,
                                               Long idTecnologia) {
        carregarEquipamentos(tela.getLogin(), filialSapTecnico, idTecnologia, null,
                equipamentos(tela::carregarEquipamentosCatalogo));
    }

    public static void buscarMateriais(FechSupOutrosActivity tela, Login login) {
        buscarMateriais(tela.getAlertaObtendoMaterial(), aviso(tela.findViewById(R.id.drawer)));
    }

    public static void enviarImagens(FechSupOutrosActivity tela, Login login, Atendimento atendimento,
                                     List<FotoFechamento> fotos) {
        // The moving branch calls avancarProximaEtapa; the other calls atualizarPreviewFechamento.
        enviarImagens(atendimento, fotos, tela.getEtapas(), tela.getAlertaAnexarImagens(),
                imagens(tela.getBotaoAvancarImagem(), tela.findViewById(R.id.drawer), () -> {
                    tela.setTirandoFoto(false);
                    if (FechamentoRegras.permiteMovimentacao(tela.getFechamento())) {
                        tela.avancarProximaEtapa();
                    } else {
                        tela.atualizarPreviewFechamento();
                        // Twelve cards; the tenth, third from last, alone is visible.
                        FluxoCards.exibirCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                    }
                }));
    }

    public static void enviarAssinatura(FechSupOutrosActivity tela, Login login, Atendimento atendimento, File assinatura) {
        // Success runs exibirPreviewFinal.
        enviarAssinatura(atendimento, assinatura, tela.getEtapas(), tela.getAlertaAnexarAssinatura(),
                concluido(tela.findViewById(R.id.drawer), tela::exibirPreviewFinal));
    }

    public static void enviarFechamento(FechSupOutrosActivity tela, Login login, DadosFechamento dadosFechamento) {
        // Only the last card is visible after success.
        enviarFechamento(login, dadosFechamento, tela.getAtendimento(), tela.getEtapas(), tela.getAlertaFechamento(),
                concluido(tela.findViewById(R.id.drawer), () -> FluxoCards.exibirCards(View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.VISIBLE)));
    }

    // FechRetiradaActivity (removal)
    /** The technician's stock is refreshed in the store; the removal screen shows none of it. */
    public static void sincronizarDados(FechRetiradaActivity tela, Login login) {
        // The callback ignores what it gets, so a failed read shows nothing and the store keeps
        // its old stock.
        carregarEquipamentos(login, null, null, null, equipamentos(patrimonio -> {
        }));
    }

    public static void enviarImagens(FechRetiradaActivity tela, Login login, Atendimento atendimento,
                                     List<FotoFechamento> fotos) {
        // No permiteMovimentacao check here: after the photos a removal always fills the preview.
        enviarImagens(atendimento, fotos, tela.getEtapas(), tela.getDialogAnexarImagens(),
                imagens(tela.getAvancarImagem(), tela.findViewById(R.id.drawer), () -> {
                    tela.setTirandoFoto(false);
                    tela.atualizarPreviewFechamento();
                    // Seven cards; only the fifth, third from last, shows.
                    FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                }));
    }

    public static void enviarAssinatura(FechRetiradaActivity tela, Login login, Atendimento atendimento, File assinatura) {
        // getDialogAssinatura is dismissed; success runs configurarBotaoFinalizar.
        enviarAssinatura(atendimento, assinatura, tela.getEtapas(), tela.getDialogAssinatura(),
                concluido(tela.findViewById(R.id.drawer), tela::configurarBotaoFinalizar));
    }

    public static void enviarFechamento(FechRetiradaActivity tela, Login login, DadosFechamento dadosFechamento) {
        // Only the seventh, last card stays visible.
        enviarFechamento(login, dadosFechamento, tela.getAtendimento(), tela.getEtapas(), tela.getDialogFechamento(),
                concluido(tela.findViewById(R.id.drawer), () -> FechRetiradaCards.exibirCards(View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE)));
    }

    // FechTransfEndRadioActivity (radio address transfer)
    public static void sincronizarDados(FechTransfEndRadioActivity tela, Login login) {
        // The stock goes to preencherEquipamentos, or null on failure.
        carregarEquipamentos(login, null, null, null, equipamentos(tela::preencherEquipamentos));
    }

    public static void carregarEquipamentos(FechTransfEndRadioActivity tela, Atendimento atendimento) {
        carregarEquipamentos(tela.getLogin(), null, null, null, equipamentos(tela::preencherEquipamentos));
    }

    public static void carregarEquipamentosSap(FechTransfEndRadioActivity tela, Atendimento atendimento,
                                               String filialSapTecnico, Long idTecnologia) {
        carregarEquipamentos(tela.getLogin(), filialSapTecnico, idTecnologia, null,
                equipamentos(tela::preencherEquipamentos));
    }

    public static void buscarMateriais(FechTransfEndRadioActivity tela, Login login) {
        buscarMateriais(tela.getAlertaObtendoMaterial(), aviso(tela.findViewById(R.id.drawer)));
    }

    /** Photos sent: a closing that moves stock goes to the movements, another to the preview. */
    public static void enviarImagens(FechTransfEndRadioActivity tela, Login login, Atendimento atendimento,
                                     List<FotoFechamento> fotos) {
        // Uses getAlertaAnexarImagens and R.id.drawer. The choice reads getFechamentoSelecionado
        // rather than getFechamento.
        enviarImagens(atendimento, fotos, tela.getEtapas(), tela.getAlertaAnexarImagens(),
                imagens(tela.getAvancarImagem(), tela.findViewById(R.id.drawer), () -> {
                    tela.setTirandoFoto(false);
                    if (FechamentoRegras.permiteMovimentacao(tela.getFechamentoSelecionado())) {
                        tela.mostrarPassoMovimentacao();
                    } else {
                        tela.preencherPreview();
                        VisibilidadePassosFechamento.definirVisibilidades(View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                                View.GONE, View.GONE);
                    }
                }));
    }

    public static void enviarAssinatura(FechTransfEndRadioActivity tela, Login login, Atendimento atendimento,
                                        File assinatura) {
        // Success runs exibirPreview; a failure keeps the signature card.
        enviarAssinatura(atendimento, assinatura, tela.getEtapas(), tela.getAlertaAnexarAssinatura(),
                concluido(tela.findViewById(R.id.drawer), tela::exibirPreview));
    }

    public static void enviarFechamento(FechTransfEndRadioActivity tela, Login login, DadosFechamento dadosFechamento) {
        // Only the last of thirteen steps stays visible.
        enviarFechamento(login, dadosFechamento, tela.getAtendimento(), tela.getEtapas(), tela.getAlertaFechamento(),
                concluido(tela.findViewById(R.id.drawer), () -> VisibilidadePassosFechamento.definirVisibilidades(
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE)));
    }

    // FechTransfEndOutrosActivity (address transfer of other technologies, UPGRADE/DOWNGRADE)
    public static void sincronizarDados(FechTransfEndOutrosActivity tela, Login login) {
        // The stock goes to carregarEquipamentosAutoComplete.
        carregarEquipamentos(login, null, null, null, equipamentos(tela::carregarEquipamentosAutoComplete));
    }

    public static void carregarEquipamentos(FechTransfEndOutrosActivity tela, Atendimento atendimento) {
        carregarEquipamentos(tela.getLogin(), null, null, null, equipamentos(tela::carregarEquipamentosAutoComplete));
    }

    public static void carregarEquipamentosSap(FechTransfEndOutrosActivity tela, Atendimento atendimento,
                                               String filialSapTecnico, Long idTecnologia) {
        carregarEquipamentos(tela.getLogin(), filialSapTecnico, idTecnologia, null,
                equipamentos(tela::carregarEquipamentosAutoComplete));
    }

    public static void buscarMateriais(FechTransfEndOutrosActivity tela, Login login) {
        buscarMateriais(tela.getAlertaObtendoMaterial(), aviso(tela.findViewById(R.id.drawer)));
    }

    /** Photos sent: a closing that moves stock goes to the movements, another to the preview. */
    public static void enviarImagens(FechTransfEndOutrosActivity tela, Login login, Atendimento atendimento,
                                     List<FotoFechamento> fotos) {
        // The moving branch calls proximaEtapaMovimentacao; the other calls atualizarPreview.
        enviarImagens(atendimento, fotos, tela.getEtapas(), tela.getAlertaAnexarImagens(),
                imagens(tela.getAvancarImagem(), tela.findViewById(R.id.drawer), () -> {
                    tela.setTirandoFoto(false);
                    if (FechamentoRegras.permiteMovimentacao(tela.getFechamentoSelecionado())) {
                        tela.proximaEtapaMovimentacao();
                    } else {
                        tela.atualizarPreview();
                        // TransferenciaEndereco.Outros.ControladorEtapas, named in full, shows
                        // only the third-from-last of twelve cards.
                        br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Outros.ControladorEtapas.exibirEtapas(
                                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.VISIBLE, View.GONE, View.GONE);
                    }
                }));
    }

    public static void enviarAssinatura(FechTransfEndOutrosActivity tela, Login login, Atendimento atendimento,
                                        File assinatura) {
        // Success runs exibirPreviewFechamento.
        enviarAssinatura(atendimento, assinatura, tela.getEtapas(), tela.getAlertaAnexarAssinatura(),
                concluido(tela.findViewById(R.id.drawer), tela::exibirPreviewFechamento));
    }

    public static void enviarFechamento(FechTransfEndOutrosActivity tela, Login login, DadosFechamento dadosFechamento) {
        // Only the last card remains.
        enviarFechamento(login, dadosFechamento, tela.getAtendimento(), tela.getEtapas(), tela.getAlertaFechamento(),
                concluido(tela.findViewById(R.id.drawer), () -> br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Outros.ControladorEtapas.exibirEtapas(
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.VISIBLE)));
    }

    // FechInstFibraActivity

    public static void sincronizarDados(FechInstFibraActivity tela, Login login) {
        // The stock goes to carregarEquipamentosAutoComplete; login comes from the argument.
        carregarEquipamentos(login, null, null, null, equipamentos(tela::carregarEquipamentosAutoComplete));
    }

    public static void carregarEquipamentos(FechInstFibraActivity tela, Atendimento atendimento) {
        carregarEquipamentos(tela.getLogin(), null, null, null, equipamentos(tela::carregarEquipamentosAutoComplete));
    }

    public static void carregarEquipamentosSap(FechInstFibraActivity tela, Atendimento atendimento,
                                               String filialSapTecnico, Long idTecnologia) {
        carregarEquipamentos(tela.getLogin(), filialSapTecnico, idTecnologia, null,
                equipamentos(tela::carregarEquipamentosAutoComplete));
    }

    public static void buscarMateriais(FechInstFibraActivity tela, Login login) {
        // getAlertaAtualizandoMaterial covers the refresh, and failures go to getDrawer.
        buscarMateriais(tela.getAlertaAtualizandoMaterial(), aviso(tela.getDrawer()));
    }

    public static void enviarImagens(FechInstFibraActivity tela, Login login, Atendimento atendimento,
                                     List<FotoFechamento> fotos) {
        // Unlike most screens, success goes straight to exibirProximaMovimentacao whatever the
        // closing, with no permiteMovimentacao check.
        enviarImagens(atendimento, fotos, tela.getEtapas(), tela.getAlertaImagens(),
                imagens(tela.getBotaoAvancarImagem(), tela.getDrawer(), tela::exibirProximaMovimentacao));
    }

    public static void enviarAssinatura(FechInstFibraActivity tela, Login login, Atendimento atendimento,
                                        File assinatura) {
        // Success runs exibirBotaoFinalizar.
        enviarAssinatura(atendimento, assinatura, tela.getEtapas(), tela.getAlertaAssinatura(),
                concluido(tela.getDrawer(), tela::exibirBotaoFinalizar));
    }

    /** Once the server holds the closing the screen shows its last card (signed order, close). */
    public static void enviarFechamento(FechInstFibraActivity tela, Login login, DadosFechamento dadosFechamento) {
        // Shows the card at the position of CardEtapa.VisualizarOsAssinada through this screen's
        // Instalacao.Fibra controller.
        enviarFechamento(login, dadosFechamento, tela.getAtendimento(), tela.getEtapas(), tela.getAlertaFechamento(),
                concluido(tela.getDrawer(),
                        () -> br.net.rallazo.Activity.Fechamento.Instalacao.Fibra.ControladorEtapas.exibirEtapa(br.net.rallazo.Activity.Fechamento.Instalacao.Fibra.ControladorEtapas.CardEtapa.VisualizarOsAssinada.getPosicao())));
    }

    // FechInstRadioActivity
    public static void sincronizarDados(FechInstRadioActivity tela, Login login) {
        // The stock goes to carregarEquipamentos, or null on failure.
        carregarEquipamentos(login, null, null, null, equipamentos(tela::carregarEquipamentos));
    }

    public static void carregarEquipamentos(FechInstRadioActivity tela, Atendimento atendimento) {
        carregarEquipamentos(tela.getLogin(), null, null, null, equipamentos(tela::carregarEquipamentos));
    }

    public static void carregarEquipamentosSap(FechInstRadioActivity tela, Atendimento atendimento,
                                               String filialSapTecnico, Long idTecnologia) {
        carregarEquipamentos(tela.getLogin(), filialSapTecnico, idTecnologia, null,
                equipamentos(tela::carregarEquipamentos));
    }

    /** After the images, a concluded installation moves stock; any other closing goes to its preview. */
    public static void enviarImagens(FechInstRadioActivity tela, Login login, Atendimento atendimento,
                                     List<FotoFechamento> fotos) {
        // getDialogAnexarImagens is dismissed; the moving branch calls avancarParaMovimentacao.
        enviarImagens(atendimento, fotos, tela.getEtapas(), tela.getDialogAnexarImagens(),
                imagens(tela.getAvancarImagem(), tela.getDrawer(), () -> {
                    tela.setTirandoFoto(false);
                    if (FechamentoRegras.permiteMovimentacao(tela.getFechamento())) {
                        tela.avancarParaMovimentacao();
                    } else {
                        tela.atualizarPreview();
                        // The card is chosen by enum position (PreViewFechamento) instead of a
                        // visibility list.
                        FechInstRadioCardController.showCard(FechInstRadioCardController.FechamentoCardStep.PreViewFechamento.getValue());
                    }
                }));
    }

    public static void enviarAssinatura(FechInstRadioActivity tela, Login login, Atendimento atendimento, File arquivo) {
        // Success runs configurarFinalizacao.
        enviarAssinatura(atendimento, arquivo, tela.getEtapas(), tela.getDialogAssinatura(),
                concluido(tela.getDrawer(), tela::configurarFinalizacao));
    }

    public static void enviarFechamento(FechInstRadioActivity tela, Login login, DadosFechamento dadosFechamento) {
        // Shows the VisualizarOsAssinada card once the closing is recorded.
        enviarFechamento(login, dadosFechamento, tela.getAtendimento(), tela.getEtapas(), tela.getDialogFechamento(),
                concluido(tela.getDrawer(),
                        () -> FechInstRadioCardController.showCard(FechInstRadioCardController.FechamentoCardStep.VisualizarOsAssinada.getValue())));
    }

    public static void buscarMateriais(FechInstRadioActivity tela, Login login) {
        // getDialogAtualizandoMaterial covers the material refresh.
        buscarMateriais(tela.getDialogAtualizandoMaterial(), aviso(tela.getDrawer()));
    }

    // FechInstTelefoneActivity
    public static void sincronizarDados(FechInstTelefoneActivity tela, Login login) {
        // The stock goes to configurarEquipamentos.
        carregarEquipamentos(login, null, null, null, equipamentos(tela::configurarEquipamentos));
    }

    public static void carregarEquipamentos(FechInstTelefoneActivity tela, Atendimento atendimento) {
        carregarEquipamentos(tela.getLogin(), null, null, null, equipamentos(tela::configurarEquipamentos));
    }

    public static void carregarEquipamentosSap(FechInstTelefoneActivity tela, Atendimento atendimento,
                                               String filialSapTecnico, Long idTecnologia) {
        carregarEquipamentos(tela.getLogin(), filialSapTecnico, idTecnologia, null,
                equipamentos(tela::configurarEquipamentos));
    }

    /** After the images, a concluded installation moves stock; any other closing goes to its preview. */
    public static void enviarImagens(FechInstTelefoneActivity tela, Login login, Atendimento atendimento,
                                     List<FotoFechamento> fotos) {
        // getAvancarImagemButton is brought back either way; the choice reads
        // getFechamentoSelecionado.
        enviarImagens(atendimento, fotos, tela.getEtapas(), tela.getAlertaAnexarImagens(),
                imagens(tela.getAvancarImagemButton(), tela.getDrawer(), () -> {
                    tela.setTirandoFoto(false);
                    if (FechamentoRegras.permiteMovimentacao(tela.getFechamentoSelecionado())) {
                        tela.avancarParaMovimentacao();
                    } else {
                        tela.atualizarPreview();
                        // Shows the card at InstalacaoTelefoneCardStep.PreViewFechamento's
                        // position.
                        InstalacaoTelefoneCards.showCard(InstalacaoTelefoneCards.InstalacaoTelefoneCardStep.PreViewFechamento.getValue());
                    }
                }));
    }

    public static void enviarAssinatura(FechInstTelefoneActivity tela, Login login, Atendimento atendimento, File arquivo) {
        // Success runs configurarPreviewFinal.
        enviarAssinatura(atendimento, arquivo, tela.getEtapas(), tela.getAlertaAnexarAssinatura(),
                concluido(tela.getDrawer(), tela::configurarPreviewFinal));
    }

    public static void enviarFechamento(FechInstTelefoneActivity tela, Login login, DadosFechamento dadosFechamento) {
        // Shows the VisualizarOsAssinada step's card.
        enviarFechamento(login, dadosFechamento, tela.getAtendimento(), tela.getEtapas(), tela.getAlertaFechamento(),
                concluido(tela.getDrawer(),
                        () -> InstalacaoTelefoneCards.showCard(InstalacaoTelefoneCards.InstalacaoTelefoneCardStep.VisualizarOsAssinada.getValue())));
    }

    public static void buscarMateriais(FechInstTelefoneActivity tela, Login login) {
        buscarMateriais(tela.getAlertaAtualizandoMaterial(), aviso(tela.getDrawer()));
    }

    // FechInstInterligActivity
    public static void sincronizarDados(FechInstInterligActivity tela, Login login) {
        // The stock goes to carregarEquipamentos.
        carregarEquipamentos(login, null, null, null, equipamentos(tela::carregarEquipamentos));
    }

    public static void carregarEquipamentos(FechInstInterligActivity tela, Atendimento atendimento) {
        carregarEquipamentos(tela.getLogin(), null, null, null, equipamentos(tela::carregarEquipamentos));
    }

    public static void carregarEquipamentosSap(FechInstInterligActivity tela, Atendimento atendimento,
                                               String filialSapTecnico, Long idTecnologia) {
        carregarEquipamentos(tela.getLogin(), filialSapTecnico, idTecnologia, null,
                equipamentos(tela::carregarEquipamentos));
    }

    /** After the images, a concluded installation moves stock; any other closing goes to its preview. */
    public static void enviarImagens(FechInstInterligActivity tela, Login login, Atendimento atendimento,
                                     List<FotoFechamento> fotos) {
        // The moving branch calls avancarMovimentacao; the other calls atualizarPreview.
        enviarImagens(atendimento, fotos, tela.getEtapas(), tela.getAlertaAnexarImagens(),
                imagens(tela.getAvancarImagem(), tela.getDrawer(), () -> {
                    tela.setTirandoFoto(false);
                    if (FechamentoRegras.permiteMovimentacao(tela.getFechamento())) {
                        tela.avancarMovimentacao();
                    } else {
                        tela.atualizarPreview();
                        // Shows CardStep.PreViewFechamento's card through
                        // CardVisibilityController.
                        CardVisibilityController.showCard(CardVisibilityController.CardStep.PreViewFechamento.getValue());
                    }
                }));
    }

    public static void enviarAssinatura(FechInstInterligActivity tela, Login login, Atendimento atendimento, File arquivo) {
        // getAlertaAssinatura is dismissed; success runs configurarPreviewFinal.
        enviarAssinatura(atendimento, arquivo, tela.getEtapas(), tela.getAlertaAssinatura(),
                concluido(tela.getDrawer(), tela::configurarPreviewFinal));
    }

    public static void enviarFechamento(FechInstInterligActivity tela, Login login, DadosFechamento dadosFechamento) {
        // Shows the VisualizarOsAssinada card.
        enviarFechamento(login, dadosFechamento, tela.getAtendimento(), tela.getEtapas(), tela.getAlertaFechamento(),
                concluido(tela.getDrawer(),
                        () -> CardVisibilityController.showCard(CardVisibilityController.CardStep.VisualizarOsAssinada.getValue())));
    }

    public static void buscarMateriais(FechInstInterligActivity tela, Login login) {
        buscarMateriais(tela.getAlertaAtualizandoMaterial(), aviso(tela.getDrawer()));
    }

    // FechInstLocaActivity
    public static void sincronizarDados(FechInstLocaActivity tela, Login login) {
        // Goes through carregarEquipamentosSap with null branch and technology, so the whole stock
        // is read and stored.
        carregarEquipamentosSap(tela, tela.getAtendimento(), null, null);
    }

    public static void carregarEquipamentos(FechInstLocaActivity tela, Atendimento atendimento) {
        // Same path as sincronizarDados.
        carregarEquipamentosSap(tela, atendimento, null, null);
    }

    public static void carregarEquipamentosSap(FechInstLocaActivity tela, Atendimento atendimento, String filial, Long idTecnologia) {
        // Here the filial decides whether the store is replaced; the screen's carregarEquipamentos
        // gets the answer either way.
        carregarEquipamentos(tela.getLogin(), filial, idTecnologia, null, equipamentos(tela::carregarEquipamentos));
    }

    public static void enviarImagens(FechInstLocaActivity tela, Login login, Atendimento atendimento, List<FotoFechamento> fotos) {
        // getDialogAnexarImagens is dismissed; the moving branch calls avancarParaMovimentacao.
        enviarImagens(atendimento, fotos, tela.getEtapas(), tela.getDialogAnexarImagens(),
                imagens(tela.getAvancarImagem(), tela.getDrawer(), () -> {
                    tela.setTirandoFoto(false);
                    if (FechamentoRegras.permiteMovimentacao(tela.getFechamentoSelecionado())) {
                        tela.avancarParaMovimentacao();
                    } else {
                        tela.preencherPreview();
                        FechamentoCardVisibility.showCard(FechamentoCardVisibility.CardStep.PreViewFechamento.getValue());
                    }
                }));
    }

    public static void enviarAssinatura(FechInstLocaActivity tela, Login login, Atendimento atendimento, File assinatura) {
        // Success runs mostrarPreviewFinal.
        enviarAssinatura(atendimento, assinatura, tela.getEtapas(), tela.getDialogAnexarAssinatura(),
                concluido(tela.getDrawer(), tela::mostrarPreviewFinal));
    }

    public static void enviarFechamento(FechInstLocaActivity tela, Login login, DadosFechamento dadosFechamento) {
        // FechamentoCardVisibility shows the VisualizarOsAssinada card.
        enviarFechamento(login, dadosFechamento, tela.getAtendimento(), tela.getEtapas(), tela.getDialogFechamento(),
                concluido(tela.getDrawer(),
                        () -> FechamentoCardVisibility.showCard(FechamentoCardVisibility.CardStep.VisualizarOsAssinada.getValue())));
    }

    public static void buscarMateriais(FechInstLocaActivity tela, Login login) {
        // getDialogAtualizandoMaterial covers the refresh.
        buscarMateriais(tela.getDialogAtualizandoMaterial(), aviso(tela.getDrawer()));
    }

    // FechInstPontoUltraActivity
    public static void sincronizarDados(FechInstPontoUltraActivity tela, Login login) {
        // Unfiltered read through carregarEquipamentosSap, which replaces the store.
        carregarEquipamentosSap(tela, tela.getAtendimento(), null, null);
    }

    public static void carregarEquipamentos(FechInstPontoUltraActivity tela, Atendimento atendimento) {
        carregarEquipamentosSap(tela, atendimento, null, null);
    }

    public static void carregarEquipamentosSap(FechInstPontoUltraActivity tela, Atendimento atendimento, String filial, Long idTecnologia) {
        // The answer goes to carregarEquipamentos; only a null filial updates the store.
        carregarEquipamentos(tela.getLogin(), filial, idTecnologia, null, equipamentos(tela::carregarEquipamentos));
    }

    public static void enviarImagens(FechInstPontoUltraActivity tela, Login login, Atendimento atendimento, List<FotoFechamento> fotos) {
        // The moving branch calls mostrarMovimentacaoInicial; the other calls atualizarPreview.
        enviarImagens(atendimento, fotos, tela.getEtapas(), tela.getAlertaAnexarImagens(),
                imagens(tela.getBotaoAvancarImagem(), tela.getDrawer(), () -> {
                    tela.setTirandoFoto(false);
                    if (FechamentoRegras.permiteMovimentacao(tela.getFechamentoSelecionado())) {
                        tela.mostrarMovimentacaoInicial();
                    } else {
                        tela.atualizarPreview();
                        FechInstCardController.showCard(FechInstCardController.CardStep.PreViewFechamento.getValue());
                    }
                }));
    }

    public static void enviarAssinatura(FechInstPontoUltraActivity tela, Login login, Atendimento atendimento, File assinatura) {
        // Success runs recarregarPreview.
        enviarAssinatura(atendimento, assinatura, tela.getEtapas(), tela.getAlertaAnexarAssinatura(),
                concluido(tela.getDrawer(), tela::recarregarPreview));
    }

    public static void enviarFechamento(FechInstPontoUltraActivity tela, Login login, DadosFechamento dadosFechamento) {
        // Shows FechInstCardController's VisualizarOsAssinada card.
        enviarFechamento(login, dadosFechamento, tela.getAtendimento(), tela.getEtapas(), tela.getAlertaFechamento(),
                concluido(tela.getDrawer(),
                        () -> FechInstCardController.showCard(FechInstCardController.CardStep.VisualizarOsAssinada.getValue())));
    }

    public static void buscarMateriais(FechInstPontoUltraActivity tela, Login login) {
        buscarMateriais(tela.getAlertaAtualizandoMaterial(), aviso(tela.getDrawer()));
    }

    // FechInstOutrosActivity
    public static void sincronizarDados(FechInstOutrosActivity tela, Login login) {
        // Unfiltered read through carregarEquipamentosSap.
        carregarEquipamentosSap(tela, tela.getAtendimento(), null, null);
    }

    public static void carregarEquipamentos(FechInstOutrosActivity tela, Atendimento atendimento) {
        carregarEquipamentosSap(tela, atendimento, null, null);
    }

    public static void carregarEquipamentosSap(FechInstOutrosActivity tela, Atendimento atendimento, String filial, Long idTecnologia) {
        // The stock goes to carregarEquipamentos; a non-null filial leaves the store untouched.
        carregarEquipamentos(tela.getLogin(), filial, idTecnologia, null, equipamentos(tela::carregarEquipamentos));
    }

    public static void enviarImagens(FechInstOutrosActivity tela, Login login, Atendimento atendimento, List<FotoFechamento> fotos) {
        // Failures appear on getDrawerLayout; the moving branch calls avancarMovimentacao.
        enviarImagens(atendimento, fotos, tela.getEtapas(), tela.getAlertaAnexarImagens(),
                imagens(tela.getBotaoAvancarImagem(), tela.getDrawerLayout(), () -> {
                    tela.setTirandoFoto(false);
                    if (FechamentoRegras.permiteMovimentacao(tela.getFechamento())) {
                        tela.avancarMovimentacao();
                    } else {
                        tela.atualizarPreview();
                        CardVisibilityManager.showCard(CardVisibilityManager.CardStep.PreViewFechamento.getValue());
                    }
                }));
    }

    public static void enviarAssinatura(FechInstOutrosActivity tela, Login login, Atendimento atendimento, File assinatura) {
        // Success runs prepararPreviewFinal.
        enviarAssinatura(atendimento, assinatura, tela.getEtapas(), tela.getAlertaAnexarAssinatura(),
                concluido(tela.getDrawerLayout(), tela::prepararPreviewFinal));
    }

    public static void enviarFechamento(FechInstOutrosActivity tela, Login login, DadosFechamento dadosFechamento) {
        // Shows CardVisibilityManager's VisualizarOsAssinada card.
        enviarFechamento(login, dadosFechamento, tela.getAtendimento(), tela.getEtapas(), tela.getAlertaFechamento(),
                concluido(tela.getDrawerLayout(),
                        () -> CardVisibilityManager.showCard(CardVisibilityManager.CardStep.VisualizarOsAssinada.getValue())));
    }

    public static void buscarMateriais(FechInstOutrosActivity tela, Login login) {
        // Material refresh with failures on getDrawerLayout.
        buscarMateriais(tela.getAlertaAtualizandoMaterial(), aviso(tela.getDrawerLayout()));
    }

    // FechTransfEndFibraActivity: after the images a closing that moves stock goes to the movements, any other to the preview
    public static void sincronizarDados(FechTransfEndFibraActivity tela, Login login) {
        // The stock goes to carregarEquipamentosTecnico.
        carregarEquipamentos(login, null, null, null, equipamentos(tela::carregarEquipamentosTecnico));
    }

    public static void carregarEquipamentos(FechTransfEndFibraActivity tela, Atendimento atendimento) {
        carregarEquipamentos(tela.getLogin(), null, null, null, equipamentos(tela::carregarEquipamentosTecnico));
    }

    public static void carregarEquipamentosSap(FechTransfEndFibraActivity tela, Atendimento atendimento,
                                               String filialSapTecnico, Long idTecnologia) {
        carregarEquipamentos(tela.getLogin(), filialSapTecnico, idTecnologia, null,
                equipamentos(tela::carregarEquipamentosTecnico));
    }

    public static void enviarImagens(FechTransfEndFibraActivity tela, Login login, Atendimento atendimento,
                                     List<FotoFechamento> fotos) {
        // The moving branch calls iniciarMovimentacoes; the other calls atualizarPreviewTeste.
        enviarImagens(atendimento, fotos, tela.getEtapas(), tela.getDialogAnexarImagens(),
                imagens(tela.getAvancarImagem(), tela.findViewById(R.id.drawer), () -> {
                    tela.setTirandoFoto(false);
                    if (FechamentoRegras.permiteMovimentacao(tela.getFechamento())) {
                        tela.iniciarMovimentacoes();
                    } else {
                        tela.atualizarPreviewTeste();
                        // TransferenciaEndereco.Fibra.ControladorEtapas, named in full, leaves
                        // only the eleventh of thirteen cards.
                        br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Fibra.ControladorEtapas.setVisibilidadeCards(
                                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                    }
                }));
    }

    public static void enviarAssinatura(FechTransfEndFibraActivity tela, Login login, Atendimento atendimento, File assinatura) {
        // Success runs iniciarPreviewFechamento.
        enviarAssinatura(atendimento, assinatura, tela.getEtapas(), tela.getDialogAnexarAssinatura(),
                concluido(tela.findViewById(R.id.drawer), tela::iniciarPreviewFechamento));
    }

    public static void enviarFechamento(FechTransfEndFibraActivity tela, Login login, DadosFechamento dadosFechamento) {
        // Only the last of thirteen cards is shown.
        enviarFechamento(login, dadosFechamento, tela.getAtendimento(), tela.getEtapas(), tela.getDialogFechamento(),
                concluido(tela.findViewById(R.id.drawer), () -> br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Fibra.ControladorEtapas.setVisibilidadeCards(
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE)));
    }

    public static void buscarMateriais(FechTransfEndFibraActivity tela, Login login) {
        // getDialogObtendoMaterial covers the refresh.
        buscarMateriais(tela.getDialogObtendoMaterial(), aviso(tela.findViewById(R.id.drawer)));
    }

    // FechTransfEndTelefoneActivity: after the images a closing that moves stock goes to the movements, any other to the preview
    public static void sincronizarDados(FechTransfEndTelefoneActivity tela, Login login) {
        // The stock goes to carregarEquipamentosTecnico.
        carregarEquipamentos(login, null, null, null, equipamentos(tela::carregarEquipamentosTecnico));
    }

    public static void carregarEquipamentos(FechTransfEndTelefoneActivity tela, Atendimento atendimento) {
        carregarEquipamentos(tela.getLogin(), null, null, null, equipamentos(tela::carregarEquipamentosTecnico));
    }

    public static void carregarEquipamentosSap(FechTransfEndTelefoneActivity tela, Atendimento atendimento,
                                               String filialSapTecnico, Long idTecnologia) {
        carregarEquipamentos(tela.getLogin(), filialSapTecnico, idTecnologia, null,
                equipamentos(tela::carregarEquipamentosTecnico));
    }

    public static void enviarImagens(FechTransfEndTelefoneActivity tela, Login login, Atendimento atendimento,
                                     List<FotoFechamento> fotos) {
        // The choice reads getFechamentoSelecionado; the moving branch calls
        // exibirProximaEtapaMovimentacao.
        enviarImagens(atendimento, fotos, tela.getEtapas(), tela.getDialogAnexarImagens(),
                imagens(tela.getBotaoAvancarImagem(), tela.findViewById(R.id.drawer), () -> {
                    tela.setTirandoFoto(false);
                    if (FechamentoRegras.permiteMovimentacao(tela.getFechamentoSelecionado())) {
                        tela.exibirProximaEtapaMovimentacao();
                    } else {
                        tela.atualizarPreview();
                        // Only the tenth, third from last, of twelve cards shows.
                        ControleCards.exibirCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                    }
                }));
    }

    public static void enviarAssinatura(FechTransfEndTelefoneActivity tela, Login login, Atendimento atendimento,
                                        File assinatura) {
        // Success runs exibirPreviewFinal.
        enviarAssinatura(atendimento, assinatura, tela.getEtapas(), tela.getDialogAnexarAssinatura(),
                concluido(tela.findViewById(R.id.drawer), tela::exibirPreviewFinal));
    }

    public static void enviarFechamento(FechTransfEndTelefoneActivity tela, Login login, DadosFechamento dadosFechamento) {
        // Only the last card stays once the closing is recorded.
        enviarFechamento(login, dadosFechamento, tela.getAtendimento(), tela.getEtapas(), tela.getDialogFechamento(),
                concluido(tela.findViewById(R.id.drawer), () -> ControleCards.exibirCards(View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.VISIBLE)));
    }

    public static void buscarMateriais(FechTransfEndTelefoneActivity tela, Login login) {
        // The material refresh reports failures on R.id.drawer.
        buscarMateriais(tela.getDialogObtendoMaterial(), aviso(tela.findViewById(R.id.drawer)));
    }
}

package br.net.rallazo.data.equipment.loading;

import android.app.Dialog;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import br.net.rallazo.Activity.Fechamento.Instalacao.Interligacao.CardVisibilityController;
import br.net.rallazo.Activity.Fechamento.Instalacao.Interligacao.FechInstInterligActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Radio.FechInstRadioActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Radio.FechInstRadioCardController;
import br.net.rallazo.Activity.Fechamento.Instalacao.Telefone.FechInstTelefoneActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Telefone.InstalacaoTelefoneCards;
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
import br.net.rallazo.api.rest.Conexao;
import br.net.rallazo.api.rest.Retorno;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.estoque.EquipamentoRepository;
import br.net.rallazo.repository.estoque.MaterialDao;
import br.net.rallazo.repository.fechamento.EtapasRepository;
import br.net.rallazo.repository.fechamento.ImagensSalvasRepository;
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

    interface Rotas {
        @GET("estoque")
        Call<PatrimonioTecnico> buscarEstoque(@Header("Authorization") String token,
                                              @Query("filial") String filial, @Query("idTecnologia") Long idTecnologia);

        @POST("imagens")
        Call<Void> enviarImagem(@Header("Authorization") String token, @Query("codAtendimento") Long codAtendimento,
                                @Query("tipo") String tipo, @Query("nome") String nome, @Body RequestBody imagem);

        @POST("assinaturas")
        Call<Void> enviarAssinatura(@Header("Authorization") String token, @Query("codAtendimento") Long codAtendimento,
                                    @Query("nome") String nome, @Body RequestBody assinatura);

        @POST("fechamentos")
        Call<Void> enviarFechamento(@Header("Authorization") String token, @Body DadosFechamento dadosFechamento);
    }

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
        Conexao.comToken(progresso, retorno, token -> rotas().buscarEstoque(token, filial, idTecnologia)
                .enqueue(new Conexao.Resposta<PatrimonioTecnico>(progresso, retorno) {
                    @Override
                    protected void recebida(PatrimonioTecnico patrimonio) {
                        if (filial == null) {
                            EquipamentoRepository.salvar(login.getCodTecnico(), patrimonio.getEquipamentos());
                            MaterialDao.salvar(patrimonio.getMateriais());
                        }
                        Conexao.concluir(progresso, retorno, patrimonio);
                    }
                }));
    }

    /** Refreshes the technician's materials, which the material selection then reads. */
    public static void buscarMateriais(Dialog progresso, Retorno<List<Material>> retorno) {
        Conexao.comToken(progresso, retorno, token -> rotas().buscarEstoque(token, null, null)
                .enqueue(new Conexao.Resposta<PatrimonioTecnico>(progresso, retorno) {
                    @Override
                    protected void recebida(PatrimonioTecnico patrimonio) {
                        MaterialDao.salvar(patrimonio.getMateriais());
                        Conexao.concluir(progresso, retorno, patrimonio.getMateriais());
                    }
                }));
    }

    /**
     * Uploads the photos not sent yet, one by one. Once all are on the server they are marked
     * sent, here and in the order's saved images, and the image step is done in etapas.
     */
    public static void enviarImagens(Atendimento atendimento, List<FotoFechamento> fotos, Etapas etapas,
                                     Dialog progresso, Retorno<Void> retorno) {
        List<FotoFechamento> pendentes = new ArrayList<>();
        for (FotoFechamento foto : fotos) {
            if (!foto.isEnviada()) {
                pendentes.add(foto);
            }
        }
        Conexao.comToken(progresso, retorno,
                token -> enviarImagem(token, atendimento, pendentes, 0, etapas, progresso, retorno));
    }

    private static void enviarImagem(String token, Atendimento atendimento, List<FotoFechamento> pendentes, int indice,
                                     Etapas etapas, Dialog progresso, Retorno<Void> retorno) {
        if (indice == pendentes.size()) {
            marcarEnviadas(atendimento.getCodAtendimento(), pendentes);
            etapas.setAnexarImagem(true);
            EtapasRepository.salvar(etapas);
            Conexao.concluir(progresso, retorno, null);
            return;
        }
        FotoFechamento foto = pendentes.get(indice);
        rotas().enviarImagem(token, atendimento.getCodAtendimento(), foto.getTipo(), foto.getArquivo().getName(),
                        RequestBody.create(MediaType.parse("image/jpeg"), foto.getArquivo()))
                .enqueue(new Conexao.Resposta<Void>(progresso, retorno) {
                    @Override
                    protected void recebida(Void corpo) {
                        foto.setEnviada(true);
                        enviarImagem(token, atendimento, pendentes, indice + 1, etapas, progresso, retorno);
                    }
                });
    }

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
        ImagensSalvasRepository.salvar(imagensSalvas);
    }

    /** Uploads the customer's signature; the signature step is then done in etapas. */
    public static void enviarAssinatura(Atendimento atendimento, File assinatura, Etapas etapas,
                                        Dialog progresso, Retorno<Void> retorno) {
        Conexao.comToken(progresso, retorno, token -> rotas().enviarAssinatura(token, atendimento.getCodAtendimento(),
                        assinatura.getName(), RequestBody.create(MediaType.parse("image/png"), assinatura))
                .enqueue(new Conexao.Resposta<Void>(progresso, retorno) {
                    @Override
                    protected void recebida(Void corpo) {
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
        Conexao.comToken(progresso, retorno, token -> rotas().enviarFechamento(token, dadosFechamento)
                .enqueue(new Conexao.Resposta<Void>(progresso, retorno) {
                    @Override
                    protected void recebida(Void corpo) {
                        etapas.setOsAssinada(true);
                        EtapasRepository.salvar(etapas);
                        atendimento.setFechado(true);
                        AtendimentoRepository.salvar(atendimento);
                        carregarEquipamentos(login, null, null, null, new Retorno<PatrimonioTecnico>() {
                            @Override
                            public void sucesso(PatrimonioTecnico patrimonio) {
                                Conexao.concluir(progresso, retorno, null);
                            }

                            @Override
                            public void falha(String mensagem) {
                                Conexao.concluir(progresso, retorno, null);
                            }
                        });
                    }
                }));
    }

    // FechInstRadioActivity
    public static void sincronizarDados(FechInstRadioActivity tela, Login login) {
        carregarEquipamentos(tela, login, null, null);
    }

    public static void carregarEquipamentos(FechInstRadioActivity tela, Atendimento atendimento) {
        carregarEquipamentos(tela, tela.getLogin(), null, null);
    }

    public static void carregarEquipamentosSap(FechInstRadioActivity tela, Atendimento atendimento,
                                               String filialSapTecnico, Long idTecnologia) {
        carregarEquipamentos(tela, tela.getLogin(), filialSapTecnico, idTecnologia);
    }

    private static void carregarEquipamentos(FechInstRadioActivity tela, Login login, String filial, Long idTecnologia) {
        carregarEquipamentos(login, filial, idTecnologia, null, new Retorno<PatrimonioTecnico>() {
            @Override
            public void sucesso(PatrimonioTecnico patrimonio) {
                tela.carregarEquipamentos(patrimonio);
            }

            @Override
            public void falha(String mensagem) {
                tela.carregarEquipamentos(null);
            }
        });
    }

    /** After the images, a concluded installation moves stock; any other closing goes to its preview. */
    public static void enviarImagens(FechInstRadioActivity tela, Login login, Atendimento atendimento,
                                     List<FotoFechamento> fotos) {
        enviarImagens(atendimento, fotos, tela.getEtapas(), tela.getDialogAnexarImagens(), new Retorno<Void>() {
            @Override
            public void sucesso(Void nada) {
                tela.getAvancarImagem().setVisibility(View.VISIBLE);
                tela.setTirandoFoto(false);
                if (FechamentoRegras.permiteMovimentacao(tela.getFechamento())) {
                    tela.avancarParaMovimentacao();
                } else {
                    tela.atualizarPreview();
                    FechInstRadioCardController.showCard(FechInstRadioCardController.FechamentoCardStep.PreViewFechamento.getValue());
                }
            }

            @Override
            public void falha(String mensagem) {
                tela.getAvancarImagem().setVisibility(View.VISIBLE);
                Functions.alertInfor(tela.getDrawer(), mensagem);
            }
        });
    }

    public static void enviarAssinatura(FechInstRadioActivity tela, Login login, Atendimento atendimento, File arquivo) {
        enviarAssinatura(atendimento, arquivo, tela.getEtapas(), tela.getDialogAssinatura(), new Retorno<Void>() {
            @Override
            public void sucesso(Void nada) {
                tela.configurarFinalizacao();
            }

            @Override
            public void falha(String mensagem) {
                Functions.alertInfor(tela.getDrawer(), mensagem);
            }
        });
    }

    public static void enviarFechamento(FechInstRadioActivity tela, Login login, DadosFechamento dadosFechamento) {
        enviarFechamento(login, dadosFechamento, tela.getAtendimento(), tela.getEtapas(), tela.getDialogFechamento(),
                new Retorno<Void>() {
                    @Override
                    public void sucesso(Void nada) {
                        FechInstRadioCardController.showCard(FechInstRadioCardController.FechamentoCardStep.VisualizarOsAssinada.getValue());
                    }

                    @Override
                    public void falha(String mensagem) {
                        Functions.alertInfor(tela.getDrawer(), mensagem);
                    }
                });
    }

    public static void buscarMateriais(FechInstRadioActivity tela, Login login) {
        buscarMateriais(tela.getDialogAtualizandoMaterial(), new Retorno<List<Material>>() {
            @Override
            public void sucesso(List<Material> materiais) {
            }

            @Override
            public void falha(String mensagem) {
                Functions.alertInfor(tela.getDrawer(), mensagem);
            }
        });
    }

    // FechInstTelefoneActivity
    public static void sincronizarDados(FechInstTelefoneActivity tela, Login login) {
        carregarEquipamentos(tela, login, null, null);
    }

    public static void carregarEquipamentos(FechInstTelefoneActivity tela, Atendimento atendimento) {
        carregarEquipamentos(tela, tela.getLogin(), null, null);
    }

    public static void carregarEquipamentosSap(FechInstTelefoneActivity tela, Atendimento atendimento,
                                               String filialSapTecnico, Long idTecnologia) {
        carregarEquipamentos(tela, tela.getLogin(), filialSapTecnico, idTecnologia);
    }

    private static void carregarEquipamentos(FechInstTelefoneActivity tela, Login login, String filial, Long idTecnologia) {
        carregarEquipamentos(login, filial, idTecnologia, null, new Retorno<PatrimonioTecnico>() {
            @Override
            public void sucesso(PatrimonioTecnico patrimonio) {
                tela.configurarEquipamentos(patrimonio);
            }

            @Override
            public void falha(String mensagem) {
                tela.configurarEquipamentos(null);
            }
        });
    }

    /** After the images, a concluded installation moves stock; any other closing goes to its preview. */
    public static void enviarImagens(FechInstTelefoneActivity tela, Login login, Atendimento atendimento,
                                     List<FotoFechamento> fotos) {
        enviarImagens(atendimento, fotos, tela.getEtapas(), tela.getAlertaAnexarImagens(), new Retorno<Void>() {
            @Override
            public void sucesso(Void nada) {
                tela.getAvancarImagemButton().setVisibility(View.VISIBLE);
                tela.setTirandoFoto(false);
                if (FechamentoRegras.permiteMovimentacao(tela.getFechamentoSelecionado())) {
                    tela.avancarParaMovimentacao();
                } else {
                    tela.atualizarPreview();
                    InstalacaoTelefoneCards.showCard(InstalacaoTelefoneCards.InstalacaoTelefoneCardStep.PreViewFechamento.getValue());
                }
            }

            @Override
            public void falha(String mensagem) {
                tela.getAvancarImagemButton().setVisibility(View.VISIBLE);
                Functions.alertInfor(tela.getDrawer(), mensagem);
            }
        });
    }

    public static void enviarAssinatura(FechInstTelefoneActivity tela, Login login, Atendimento atendimento, File arquivo) {
        enviarAssinatura(atendimento, arquivo, tela.getEtapas(), tela.getAlertaAnexarAssinatura(), new Retorno<Void>() {
            @Override
            public void sucesso(Void nada) {
                tela.configurarPreviewFinal();
            }

            @Override
            public void falha(String mensagem) {
                Functions.alertInfor(tela.getDrawer(), mensagem);
            }
        });
    }

    public static void enviarFechamento(FechInstTelefoneActivity tela, Login login, DadosFechamento dadosFechamento) {
        enviarFechamento(login, dadosFechamento, tela.getAtendimento(), tela.getEtapas(), tela.getAlertaFechamento(),
                new Retorno<Void>() {
                    @Override
                    public void sucesso(Void nada) {
                        InstalacaoTelefoneCards.showCard(InstalacaoTelefoneCards.InstalacaoTelefoneCardStep.VisualizarOsAssinada.getValue());
                    }

                    @Override
                    public void falha(String mensagem) {
                        Functions.alertInfor(tela.getDrawer(), mensagem);
                    }
                });
    }

    public static void buscarMateriais(FechInstTelefoneActivity tela, Login login) {
        buscarMateriais(tela.getAlertaAtualizandoMaterial(), new Retorno<List<Material>>() {
            @Override
            public void sucesso(List<Material> materiais) {
            }

            @Override
            public void falha(String mensagem) {
                Functions.alertInfor(tela.getDrawer(), mensagem);
            }
        });
    }

    // FechInstInterligActivity
    public static void sincronizarDados(FechInstInterligActivity tela, Login login) {
        carregarEquipamentos(tela, login, null, null);
    }

    public static void carregarEquipamentos(FechInstInterligActivity tela, Atendimento atendimento) {
        carregarEquipamentos(tela, tela.getLogin(), null, null);
    }

    public static void carregarEquipamentosSap(FechInstInterligActivity tela, Atendimento atendimento,
                                               String filialSapTecnico, Long idTecnologia) {
        carregarEquipamentos(tela, tela.getLogin(), filialSapTecnico, idTecnologia);
    }

    private static void carregarEquipamentos(FechInstInterligActivity tela, Login login, String filial, Long idTecnologia) {
        carregarEquipamentos(login, filial, idTecnologia, null, new Retorno<PatrimonioTecnico>() {
            @Override
            public void sucesso(PatrimonioTecnico patrimonio) {
                tela.carregarEquipamentos(patrimonio);
            }

            @Override
            public void falha(String mensagem) {
                tela.carregarEquipamentos(null);
            }
        });
    }

    /** After the images, a concluded installation moves stock; any other closing goes to its preview. */
    public static void enviarImagens(FechInstInterligActivity tela, Login login, Atendimento atendimento,
                                     List<FotoFechamento> fotos) {
        enviarImagens(atendimento, fotos, tela.getEtapas(), tela.getAlertaAnexarImagens(), new Retorno<Void>() {
            @Override
            public void sucesso(Void nada) {
                tela.getAvancarImagem().setVisibility(View.VISIBLE);
                tela.setTirandoFoto(false);
                if (FechamentoRegras.permiteMovimentacao(tela.getFechamento())) {
                    tela.avancarMovimentacao();
                } else {
                    tela.atualizarPreview();
                    CardVisibilityController.showCard(CardVisibilityController.CardStep.PreViewFechamento.getValue());
                }
            }

            @Override
            public void falha(String mensagem) {
                tela.getAvancarImagem().setVisibility(View.VISIBLE);
                Functions.alertInfor(tela.getDrawer(), mensagem);
            }
        });
    }

    public static void enviarAssinatura(FechInstInterligActivity tela, Login login, Atendimento atendimento, File arquivo) {
        enviarAssinatura(atendimento, arquivo, tela.getEtapas(), tela.getAlertaAssinatura(), new Retorno<Void>() {
            @Override
            public void sucesso(Void nada) {
                tela.configurarPreviewFinal();
            }

            @Override
            public void falha(String mensagem) {
                Functions.alertInfor(tela.getDrawer(), mensagem);
            }
        });
    }

    public static void enviarFechamento(FechInstInterligActivity tela, Login login, DadosFechamento dadosFechamento) {
        enviarFechamento(login, dadosFechamento, tela.getAtendimento(), tela.getEtapas(), tela.getAlertaFechamento(),
                new Retorno<Void>() {
                    @Override
                    public void sucesso(Void nada) {
                        CardVisibilityController.showCard(CardVisibilityController.CardStep.VisualizarOsAssinada.getValue());
                    }

                    @Override
                    public void falha(String mensagem) {
                        Functions.alertInfor(tela.getDrawer(), mensagem);
                    }
                });
    }

    public static void buscarMateriais(FechInstInterligActivity tela, Login login) {
        buscarMateriais(tela.getAlertaAtualizandoMaterial(), new Retorno<List<Material>>() {
            @Override
            public void sucesso(List<Material> materiais) {
            }

            @Override
            public void falha(String mensagem) {
                Functions.alertInfor(tela.getDrawer(), mensagem);
            }
        });
    }
}

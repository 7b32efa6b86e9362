package br.net.rallazo.data.equipment.loading;

import android.app.Dialog;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import br.net.rallazo.Activity.Fechamento.Instalacao.Locacao.FechInstLocaActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Locacao.FechamentoCardVisibility;
import br.net.rallazo.Activity.Fechamento.Instalacao.Outros.CardVisibilityManager;
import br.net.rallazo.Activity.Fechamento.Instalacao.Outros.FechInstOutrosActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.PontoUltra.FechInstCardController;
import br.net.rallazo.Activity.Fechamento.Instalacao.PontoUltra.FechInstPontoUltraActivity;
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
import br.net.rallazo.api.rest.Conexao;
import br.net.rallazo.api.rest.Retorno;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.estoque.EquipamentoRepository;
import br.net.rallazo.repository.estoque.MaterialDao;
import br.net.rallazo.repository.fechamento.EtapasRepository;
import br.net.rallazo.repository.fechamento.ImagensSalvasRepository;
import br.net.rallazo.Util.Functions;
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

    // FechInstLocaActivity
    public static void sincronizarDados(FechInstLocaActivity tela, Login login) {
        carregarEquipamentosSap(tela, tela.getAtendimento(), null, null);
    }

    public static void carregarEquipamentos(FechInstLocaActivity tela, Atendimento atendimento) {
        carregarEquipamentosSap(tela, atendimento, null, null);
    }

    public static void carregarEquipamentosSap(FechInstLocaActivity tela, Atendimento atendimento, String filial, Long idTecnologia) {
        carregarEquipamentos(tela.getLogin(), filial, idTecnologia, null, new Retorno<PatrimonioTecnico>() {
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

    public static void enviarImagens(FechInstLocaActivity tela, Login login, Atendimento atendimento, List<FotoFechamento> fotos) {
        enviarImagens(atendimento, fotos, tela.getEtapas(), tela.getDialogAnexarImagens(), new Retorno<Void>() {
            @Override
            public void sucesso(Void nada) {
                tela.getAvancarImagem().setVisibility(View.VISIBLE);
                tela.setTirandoFoto(false);
                if (FechamentoRegras.permiteMovimentacao(tela.getFechamentoSelecionado())) {
                    tela.avancarParaMovimentacao();
                } else {
                    tela.preencherPreview();
                    FechamentoCardVisibility.showCard(FechamentoCardVisibility.CardStep.PreViewFechamento.getValue());
                }
            }

            @Override
            public void falha(String mensagem) {
                tela.getAvancarImagem().setVisibility(View.VISIBLE);
                Functions.alertInfor(tela.getDrawer(), mensagem);
            }
        });
    }

    public static void enviarAssinatura(FechInstLocaActivity tela, Login login, Atendimento atendimento, File assinatura) {
        enviarAssinatura(atendimento, assinatura, tela.getEtapas(), tela.getDialogAnexarAssinatura(), new Retorno<Void>() {
            @Override
            public void sucesso(Void nada) {
                tela.mostrarPreviewFinal();
            }

            @Override
            public void falha(String mensagem) {
                Functions.alertInfor(tela.getDrawer(), mensagem);
            }
        });
    }

    public static void enviarFechamento(FechInstLocaActivity tela, Login login, DadosFechamento dadosFechamento) {
        enviarFechamento(login, dadosFechamento, tela.getAtendimento(), tela.getEtapas(), tela.getDialogFechamento(), new Retorno<Void>() {
            @Override
            public void sucesso(Void nada) {
                FechamentoCardVisibility.showCard(FechamentoCardVisibility.CardStep.VisualizarOsAssinada.getValue());
            }

            @Override
            public void falha(String mensagem) {
                Functions.alertInfor(tela.getDrawer(), mensagem);
            }
        });
    }

    public static void buscarMateriais(FechInstLocaActivity tela, Login login) {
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

    // FechInstPontoUltraActivity
    public static void sincronizarDados(FechInstPontoUltraActivity tela, Login login) {
        carregarEquipamentosSap(tela, tela.getAtendimento(), null, null);
    }

    public static void carregarEquipamentos(FechInstPontoUltraActivity tela, Atendimento atendimento) {
        carregarEquipamentosSap(tela, atendimento, null, null);
    }

    public static void carregarEquipamentosSap(FechInstPontoUltraActivity tela, Atendimento atendimento, String filial, Long idTecnologia) {
        carregarEquipamentos(tela.getLogin(), filial, idTecnologia, null, new Retorno<PatrimonioTecnico>() {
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

    public static void enviarImagens(FechInstPontoUltraActivity tela, Login login, Atendimento atendimento, List<FotoFechamento> fotos) {
        enviarImagens(atendimento, fotos, tela.getEtapas(), tela.getAlertaAnexarImagens(), new Retorno<Void>() {
            @Override
            public void sucesso(Void nada) {
                tela.getBotaoAvancarImagem().setVisibility(View.VISIBLE);
                tela.setTirandoFoto(false);
                if (FechamentoRegras.permiteMovimentacao(tela.getFechamentoSelecionado())) {
                    tela.mostrarMovimentacaoInicial();
                } else {
                    tela.atualizarPreview();
                    FechInstCardController.showCard(FechInstCardController.CardStep.PreViewFechamento.getValue());
                }
            }

            @Override
            public void falha(String mensagem) {
                tela.getBotaoAvancarImagem().setVisibility(View.VISIBLE);
                Functions.alertInfor(tela.getDrawer(), mensagem);
            }
        });
    }

    public static void enviarAssinatura(FechInstPontoUltraActivity tela, Login login, Atendimento atendimento, File assinatura) {
        enviarAssinatura(atendimento, assinatura, tela.getEtapas(), tela.getAlertaAnexarAssinatura(), new Retorno<Void>() {
            @Override
            public void sucesso(Void nada) {
                tela.recarregarPreview();
            }

            @Override
            public void falha(String mensagem) {
                Functions.alertInfor(tela.getDrawer(), mensagem);
            }
        });
    }

    public static void enviarFechamento(FechInstPontoUltraActivity tela, Login login, DadosFechamento dadosFechamento) {
        enviarFechamento(login, dadosFechamento, tela.getAtendimento(), tela.getEtapas(), tela.getAlertaFechamento(), new Retorno<Void>() {
            @Override
            public void sucesso(Void nada) {
                FechInstCardController.showCard(FechInstCardController.CardStep.VisualizarOsAssinada.getValue());
            }

            @Override
            public void falha(String mensagem) {
                Functions.alertInfor(tela.getDrawer(), mensagem);
            }
        });
    }

    public static void buscarMateriais(FechInstPontoUltraActivity tela, Login login) {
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

    // FechInstOutrosActivity
    public static void sincronizarDados(FechInstOutrosActivity tela, Login login) {
        carregarEquipamentosSap(tela, tela.getAtendimento(), null, null);
    }

    public static void carregarEquipamentos(FechInstOutrosActivity tela, Atendimento atendimento) {
        carregarEquipamentosSap(tela, atendimento, null, null);
    }

    public static void carregarEquipamentosSap(FechInstOutrosActivity tela, Atendimento atendimento, String filial, Long idTecnologia) {
        carregarEquipamentos(tela.getLogin(), filial, idTecnologia, null, new Retorno<PatrimonioTecnico>() {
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

    public static void enviarImagens(FechInstOutrosActivity tela, Login login, Atendimento atendimento, List<FotoFechamento> fotos) {
        enviarImagens(atendimento, fotos, tela.getEtapas(), tela.getAlertaAnexarImagens(), new Retorno<Void>() {
            @Override
            public void sucesso(Void nada) {
                tela.getBotaoAvancarImagem().setVisibility(View.VISIBLE);
                tela.setTirandoFoto(false);
                if (FechamentoRegras.permiteMovimentacao(tela.getFechamento())) {
                    tela.avancarMovimentacao();
                } else {
                    tela.atualizarPreview();
                    CardVisibilityManager.showCard(CardVisibilityManager.CardStep.PreViewFechamento.getValue());
                }
            }

            @Override
            public void falha(String mensagem) {
                tela.getBotaoAvancarImagem().setVisibility(View.VISIBLE);
                Functions.alertInfor(tela.getDrawerLayout(), mensagem);
            }
        });
    }

    public static void enviarAssinatura(FechInstOutrosActivity tela, Login login, Atendimento atendimento, File assinatura) {
        enviarAssinatura(atendimento, assinatura, tela.getEtapas(), tela.getAlertaAnexarAssinatura(), new Retorno<Void>() {
            @Override
            public void sucesso(Void nada) {
                tela.prepararPreviewFinal();
            }

            @Override
            public void falha(String mensagem) {
                Functions.alertInfor(tela.getDrawerLayout(), mensagem);
            }
        });
    }

    public static void enviarFechamento(FechInstOutrosActivity tela, Login login, DadosFechamento dadosFechamento) {
        enviarFechamento(login, dadosFechamento, tela.getAtendimento(), tela.getEtapas(), tela.getAlertaFechamento(), new Retorno<Void>() {
            @Override
            public void sucesso(Void nada) {
                CardVisibilityManager.showCard(CardVisibilityManager.CardStep.VisualizarOsAssinada.getValue());
            }

            @Override
            public void falha(String mensagem) {
                Functions.alertInfor(tela.getDrawerLayout(), mensagem);
            }
        });
    }

    public static void buscarMateriais(FechInstOutrosActivity tela, Login login) {
        buscarMateriais(tela.getAlertaAtualizandoMaterial(), new Retorno<List<Material>>() {
            @Override
            public void sucesso(List<Material> materiais) {
            }

            @Override
            public void falha(String mensagem) {
                Functions.alertInfor(tela.getDrawerLayout(), mensagem);
            }
        });
    }
}

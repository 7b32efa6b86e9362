/*
 * Runs the closing of one service call (atendimento) as a sequence of cards on a single screen:
 * closing type and billing choice, plan activation, photos, equipment and material movement,
 * observation, optional services, a preview, signature and final submission. onCreate and onStart
 * load the call and its per-call records from repositories, keyed by the call code: login, status,
 * AtivarPlano, Etapas, DadosFechamento and ImagensSalvas. Button handlers, spinner listener
 * callbacks and helper classes then change these records through the public methods, and onPause
 * and onBackPressed write them back. atualizarBotoes and the step handlers pick the next card from
 * the selected Fechamento, the Etapas flags and the FechamentoRegras results, so reopening a call
 * resumes at the step its saved flags describe. Photos are kept in three lists that stay aligned
 * by index: fotosTemp, tiposImagens and the gridImagens tiles, with quantidadeImagens holding
 * their shared count.
 */
package br.net.rallazo.Activity.Fechamento.Instalacao.Interligacao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.NavUtils;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.net.rallazo.Activity.Dialogs.InstalacaoDialogs;
import br.net.rallazo.Activity.helper.fechamento.instalacao.FechamentoRegras;
import br.net.rallazo.Adapter.OnCobrancaSelecionadaListener;
import br.net.rallazo.Adapter.autocomplete.EquipamentosAutoCompleteAdapter;
import br.net.rallazo.Adapter.fechamento.OnTipoFechamentoSelecionadoListener;
import br.net.rallazo.Adapter.servico.OnServicoSelecionadoListener;
import br.net.rallazo.Class.API.ApiResponse;
import br.net.rallazo.Class.API.BuscaServicosResponse;
import br.net.rallazo.Class.Atendimento.Atendimento;
import br.net.rallazo.Class.Atendimento.Fechamento;
import br.net.rallazo.Class.Atendimento.Servico;
import br.net.rallazo.Class.Atendimento.StatusTecnicoAtendimento;
import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;
import br.net.rallazo.Class.Estoque.Equipamento.PatrimonioTecnico;
import br.net.rallazo.Class.Estoque.Material.Material;
import br.net.rallazo.Class.Fechamento.Ativacao.AtivarPlano;
import br.net.rallazo.Class.Fechamento.DadosFechamento;
import br.net.rallazo.Class.Fechamento.Estoque.MovimentacaoEquipamento;
import br.net.rallazo.Class.Fechamento.Estoque.MovimentacaoMaterial;
import br.net.rallazo.Class.Fechamento.Etapas;
import br.net.rallazo.Class.Fechamento.Imagem.FotoFechamento;
import br.net.rallazo.Class.Fechamento.Imagem.ImagemSalva;
import br.net.rallazo.Class.Fechamento.Imagem.ImagensSalvas;
import br.net.rallazo.Class.Tecnico.Login;
import br.net.rallazo.Enum.CodigoRequisicaoEnum;
import br.net.rallazo.Enum.ConstanteEnum;
import br.net.rallazo.Enum.OpcaoMovimentacaoEnum;
import br.net.rallazo.Enum.ResultadoAtendimento;
import br.net.rallazo.Enum.StatusContratoEnum;
import br.net.rallazo.Enum.TipoServicoEnum;
import br.net.rallazo.Rede.Requisicao.Tecnico.Ativacao.AtivacaoDispatcher;
import br.net.rallazo.Util.DataUtil;
import br.net.rallazo.Util.Functions;
import br.net.rallazo.Util.ImagemUtil;
import br.net.rallazo.Util.PermissaoUtil;
import br.net.rallazo.Util.dialogs.assinatura.AssinaturaHelper;
import br.net.rallazo.Util.dialogs.assinatura.VisualizacaoOsUtil;
import br.net.rallazo.Util.dialogs.estoque.MacAddressHelper;
import br.net.rallazo.Util.dialogs.estoque.SelecaoMaterialUtil;
import br.net.rallazo.Util.dialogs.leitor.LeitorCodigoBarras;
import br.net.rallazo.Util.dialogs.servico.ServicoSelecaoUtil;
import br.net.rallazo.api.rest.AutenticacaoApi;
import br.net.rallazo.api.rest.BuscaServicosApi;
import br.net.rallazo.data.equipment.loading.SapDispatcher;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.atendimento.StatusTecnicoRepository;
import br.net.rallazo.repository.ativacao.AtivarPlanoRepository;
import br.net.rallazo.repository.estoque.EquipamentoRepository;
import br.net.rallazo.repository.estoque.MaterialDao;
import br.net.rallazo.repository.fechamento.DadosFechamentoRepository;
import br.net.rallazo.repository.fechamento.EtapasRepository;
import br.net.rallazo.repository.fechamento.ImagensSalvasRepository;
import br.net.rallazo.repository.tecnico.LoginRepository;
import br.net.rallazo.ui.estoque.adapter.EquipamentosListaAdapter;
import br.net.rallazo.ui.estoque.adapter.MateriaisListaAdapter;
import br.net.rallazo.ui.servico.adapter.ServicosListaAdapter;
import br.net.rallazo.viareal.R;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FechInstInterligActivity extends AppCompatActivity implements OnTipoFechamentoSelecionadoListener.Tela,
        OnCobrancaSelecionadaListener.Tela, OnServicoSelecionadoListener.Tela, EquipamentosListaAdapter.Tela,
        MateriaisListaAdapter.Tela {

    // Elementos Ui
    @BindView(R.id.addImageDocumento)
    LinearLayout addImageDocumento;
    @BindView(R.id.obsFechamentoInsCon)
    EditText obsFechamentoInsCon;
    @BindView(R.id.gridImagens)
    GridLayout gridImagens;
    @BindView(R.id.tipoFechamento)
    Spinner tipoFechamento;
    @BindView(R.id.materiaisPreview)
    TextView materiaisPreview;
    @BindView(R.id.equipamentosPreview)
    TextView equipamentosPreview;
    @BindView(R.id.anexarImagemPreview)
    TextView anexarImagemPreview;
    @BindView(R.id.observacaoPreview)
    TextView observacaoPreview;
    @BindView(R.id.dataHoraChegada)
    TextView dataHoraChegada;
    @BindView(R.id.equipamentosAutoComplete)
    AutoCompleteTextView equipamentosAutoComplete;
    @BindView(R.id.equipamentosLista)
    RecyclerView equipamentosLista;
    @BindView(R.id.materiaisLista)
    RecyclerView materiaisLista;
    @BindView(R.id.drawer)
    DrawerLayout drawer;
    @BindView(R.id._toolbar)
    Toolbar toolbar;
    private Unbinder unbinder;
    /**
     * Shown while equipment is being obtained; set from outside through
     * setAlertaObtendoEquipamento and dismissed at the end of carregarEquipamentos.
     */
    private Dialog alertaObtendoEquipamento;
    private Dialog alertaObtendoAssinatura;
    @BindView(R.id.previewAssinatura)
    ImageView previewAssinatura;

    //Cards
    @BindView(R.id.equiClientLay)
    LinearLayout equiClientLay;
    @BindView(R.id.instalacaoConluidaCard)
    CardView instalacaoConluidaCard;
    @BindView(R.id.imagensFechamentoCard)
    CardView imagensFechamentoCard;
    @BindView(R.id.movimentaEquipamentosCard)
    CardView movimentaEquipamentosCard;
    @BindView(R.id.movimentaMateriaisCard)
    CardView movimentaMateriaisCard;
    @BindView(R.id.observacaoFechamentoCard)
    CardView observacaoFechamentoCard;
    @BindView(R.id.geraCobrancaLayout)
    LinearLayout geraCobrancaLayout;
    @BindView(R.id.servicoCobrancaCard)
    CardView servicoCobrancaCard;
    @BindView(R.id.servicosLista)
    RecyclerView servicosLista;
    @BindView(R.id.previewFechamentoCard)
    CardView previewFechamentoCard;
    @BindView(R.id.temMovimentacaoEquipamentoCard)
    CardView temMovimentacaoEquipamentoCard;
    @BindView(R.id.temMovimentacaoMaterialCard)
    CardView temMovimentacaoMaterialCard;
    @BindView(R.id.assinaturaFechamentoCard)
    CardView assinaturaFechamentoCard;
    @BindView(R.id.servicoCobrancaLayout)
    LinearLayout servicoCobrancaLayout;
    @BindView(R.id.servicoCobranca)
    Spinner servicoCobranca;
    @BindView(R.id.cobrancaServico)
    Spinner cobrancaServico;

    @BindView(R.id.visualizarOSAssinadaCard)
    CardView visualizarOSAssinadaCard;

    /**
     * Loaded once in onCreate. Its getIntegraSap flag picks throughout between storing whole
     * equipment and material objects and storing code-only movement records.
     */
    private Login login;

    //Listas
    private EquipamentosAutoCompleteAdapter equipamentosAdapter;
    /**
     * This list object is handed to EquipamentosListaAdapter in configurarListas, and add and
     * remove refresh that adapter through atualizarLista after changing it.
     */
    private List<Equipamento> equipamentosSelecionados;
    private List<Material> materiaisSelecionados;
    /**
     * Filled by buscarServicos, with every entry marked unselected, and shared with
     * ServicosListaAdapter and ServicoSelecaoUtil, which pick from it into servicosSelecionados.
     */
    private List<Servico> servicosDisponiveis;
    private List<Servico> servicosSelecionados;

    /**
     * Persisted record of this call's image paths, with their sent flags, and of the signature
     * path; it is saved right after every change.
     */
    private ImagensSalvas imagensSalvas;

    // Temp
    private Atendimento atendimento;
    private Fechamento fechamento;
    private Equipamento equipamentoSelecionado;
    /**
     * Spinner position last chosen in servicoCobranca; the chosen service id itself goes into
     * dadosFechamento.
     */
    private Integer servicoSelecionado;
    /**
     * Index of the closing type in the tipoFechamento spinner. It stays null until a saved closing
     * is matched or a type is selected, and while null the billing spinner is not preselected.
     */
    private Integer fechamentoPosicao;
    /**
     * Aligned by index with tiposImagens and with the gridImagens children. tirarFoto appends an
     * entry before the camera returns, so the pending photo always sits at index quantidadeImagens
     * until onActivityResult either shows it or removes it.
     */
    private List<FotoFechamento> fotosTemp;
    private List<String> tiposImagens;
    /**
     * Type chosen in the selection dialog before the gallery opens; onActivityResult reads it to
     * name the copied file, and uses "PADRAO" when it is blank.
     */
    private String tipoImagemGaleria;
    private File arquivoAssinatura;
    /**
     * When quantidadeImagens reaches this value the add-image control is hidden; excluirImagem
     * shows it again.
     */
    private final int limiteImagens = 6;
    private int quantidadeImagens;
    /**
     * When the call is not a concluded installation and the closing step is not done,
     * atualizarBotoes shows the image card if this is true and the observation card otherwise.
     */
    private Boolean tirandoFoto = false;
    /**
     * assinado and assinaturaAtiva are set together when a stored signature file is found, and
     * through setters otherwise. The signature screen opens automatically only while both are
     * false.
     */
    private Boolean assinado = false;
    /**
     * Types offered in the image-type dialog; setTiposImagens replaces this list.
     */
    private List<String> tiposImagensPadrao = Functions.getTiposImagensPadroes();
    private boolean assinaturaAtiva;
    /**
     * Set when the barcode reader is opened. onActivityResult handles a barcode result only while
     * this is true, and atualizarBotoes uses it to show the equipment list card instead of the
     * yes/no movement card.
     */
    private boolean lendoCodigoBarras;

    // Alertas
    private Dialog alertaInicial;
    private Dialog alertaFechamento;
    private Dialog alertaAssinatura;
    private Dialog alertaAnexarImagens;
    private Dialog alertaAtualizandoMaterial;
    private Dialog alertaMovimentacaoSap;
    private Dialog alertaPreviewFechamento;
    private Dialog atualizandoAtendimento;

    //Botoes
    @BindView(R.id.fecharAtendimento)
    Button fecharAtendimento;
    @BindView(R.id.visualizarOS)
    Button visualizarOS;
    @BindView(R.id.finalizarAtendimento)
    Button finalizarAtendimento;

    private StatusTecnicoAtendimento statusTecnico;

    @BindView(R.id.avancarImagem)
    Button avancarImagem;

    @BindView(R.id.voltarImagem)
    Button voltarImagem;

    @BindView(R.id.avancarMaterial)
    Button avancarMaterial;

    @BindView(R.id.voltarMaterial)
    Button voltarMaterial;

    @BindView(R.id.avancarEquipamento)
    Button avancarEquipamento;

    @BindView(R.id.voltarTemMovimentacao)
    Button voltarTemMovimentacao;

    @BindView(R.id.avancarTemMovimentacao)
    Button avancarTemMovimentacao;

    @BindView(R.id.voltarTemMovimentacaoMaterial)
    Button voltarTemMovimentacaoMaterial;

    @BindView(R.id.avancarTemMovimentacaoMaterial)
    Button avancarTemMovimentacaoMaterial;

    @BindView(R.id.avancarObservacaoFechamento)
    Button avancarObservacaoFechamento;

    @BindView(R.id.voltarObservacaoFechamento)
    Button voltarObservacaoFechamento;

    @BindView(R.id.voltarPreviewFechamento)
    Button voltarPreviewFechamento;

    @BindView(R.id.avancarPreviewFechamento)
    Button avancarPreviewFechamento;

    @BindView(R.id.avancarAtivarPlano)
    Button avancarAtivarPlano;

    @BindView(R.id.naoMov)
    RadioButton naoMov;

    @BindView(R.id.simMov)
    RadioButton simMov;

    @BindView(R.id.groupSimNao)
    RadioGroup groupSimNao;

    @BindView(R.id.naoMovMaterial)
    RadioButton naoMovMaterial;

    @BindView(R.id.simMovMaterial)
    RadioButton simMovMaterial;

    @BindView(R.id.groupSimNaoMaterial)
    RadioGroup groupSimNaoMaterial;

    /**
     * The closing payload. Step handlers fill it, it is persisted often, and
     * SapDispatcher.enviarFechamento sends it.
     */
    private DadosFechamento dadosFechamento;
    private AtivarPlano ativarPlano;
    /**
     * Per-call step flags (closing done, images sent, plan activation, signed order);
     * atualizarBotoes reads them to pick the card on each refresh.
     */
    private Etapas etapas;
    /**
     * Last billing spinner position. getCobrancaServico reads it, treating null as 0, and
     * setCobrancaAnterior updates it.
     */
    private Integer cobrancaAnterior = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fech_inst_interlig);
        // The keep-screen-on flag stays set until onBackPressed clears it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        unbinder = ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        login = LoginRepository.buscar();
        // A missing extra gives code 0. If no call is stored under the code, requireNonNull below
        // throws a NullPointerException.
        Long cod_atendimento = getIntent().getLongExtra(ConstanteEnum.COD_ATENDIMENTO.getValor(), 0);
        atendimento = AtendimentoRepository.buscar(cod_atendimento);

        Objects.requireNonNull(atendimento);
        // A call that is already closed triggers onBackPressed, which saves and navigates up; the
        // rest of onCreate still runs after it.
        if (atendimento.getFechado()) {
            this.onBackPressed();
        }
        // The lists must exist before configurarListas, because the adapters keep these same list
        // objects.
        equipamentosSelecionados = new ArrayList<>();
        materiaisSelecionados = new ArrayList<>();
        servicosDisponiveis = new ArrayList<>();
        servicosSelecionados = new ArrayList<>();
        fotosTemp = new ArrayList<>();
        configurarListas();
        tiposImagens = new ArrayList<>();

        // Both billing layouts start hidden.
        geraCobrancaLayout.setVisibility(View.GONE);
        servicoCobrancaLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cards and dialogs are set up again on every start, before any step logic;
        // InstalacaoDialogs hands its dialogs back through the alert setters.
        CardVisibilityController.initCards(this);
        InstalacaoDialogs.setupDialogs(this);
        // The equipment list can arrive through the public carregarEquipamentos, which falls back
        // to the local repository when it gets no patrimony data.
        SapDispatcher.sincronizarDados(this, login);
        // When no status record exists, a new one takes the current date and time as the start of
        // the activity; its getInicioAtividade feeds the arrival label and the data de início sent
        // on closing.
        if ((statusTecnico = StatusTecnicoRepository.buscar(atendimento.getCodAtendimento())) == null) {
            statusTecnico = new StatusTecnicoAtendimento(atendimento.getCodAtendimento(), DataUtil.agora());
        }
        if ((ativarPlano = AtivarPlanoRepository.buscar(atendimento.getCodAtendimento())) == null) {
            ativarPlano = new AtivarPlano(atendimento.getCodAtendimento());
        }
        // A new Etapas marks plan activation as already done unless the contract status is missing
        // or equals AGUARDANDO_INSTALACAO, and it is saved at once so later starts reload the same
        // flags.
        if ((etapas = EtapasRepository.buscar(atendimento.getCodAtendimento())) == null) {
            etapas = new Etapas(atendimento.getCodAtendimento());
            etapas.setAtivarPlano(atendimento.getStatusContrato() != null && !atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor()));
            salvarEtapas();
        }

        // carregarImagens reads etapas, so it has to run after etapas is loaded or created.
        carregarImagens();

        // dadosFechamento must be ready before configurarSpinnersFechamento, which reads its
        // closing code and its saved spinner positions.
        if ((dadosFechamento = DadosFechamentoRepository.buscar(atendimento.getCodAtendimento())) == null) {
            dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }
        configurarSpinnersFechamento();
        // A saved observation replaces the field text only when it is not blank; otherwise
        // whatever the field already holds stays.
        obsFechamentoInsCon.setText((dadosFechamento.getObservacao() != null && !dadosFechamento.getObservacao().trim().equals("")) ? dadosFechamento.getObservacao() : obsFechamentoInsCon.getText());

        if ((statusTecnico = StatusTecnicoRepository.buscar(atendimento.getCodAtendimento())) == null) {
            statusTecnico = new StatusTecnicoAtendimento(atendimento.getCodAtendimento(), DataUtil.agora());
        }
        // The status is read again here, and the label shows the formatted start time of the
        // activity.
        dataHoraChegada.setText(DataUtil.formatarDataHora(statusTecnico.getInicioAtividade()));

        equiClientLay.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving everything on pause keeps the work when the camera, gallery or scanner takes the
        // screen, or when the process is killed.
        salvarAtendimento();
        salvarEtapas();
        salvarDadosFechamento();
        salvarImagensSalvas();
        salvarAssinatura();
    }

    /**
     * Loads the image record for this call or creates and saves an empty one. It then restores the
     * signature preview and, while the image step is not done, rebuilds the photo tiles.
     */
    private void carregarImagens() {
        imagensSalvas = ImagensSalvasRepository.buscar(atendimento.getCodAtendimento());
        if (imagensSalvas == null) {
            imagensSalvas = new ImagensSalvas(atendimento.getCodAtendimento());
            salvarImagensSalvas();
        } else {
            // A stored signature path counts only if ImagemUtil still finds the file; then both
            // signature flags are set and the preview is decoded from disk.
            if (imagensSalvas.getCaminhoAssinatura() != null && !imagensSalvas.getCaminhoAssinatura().trim().equals("")) {
                arquivoAssinatura = ImagemUtil.obterArquivo(imagensSalvas.getCaminhoAssinatura());
                if (arquivoAssinatura != null) {
                    assinado = true;
                    assinaturaAtiva = true;
                    previewAssinatura.setImageBitmap(BitmapFactory.decodeFile(arquivoAssinatura.getAbsolutePath()));
                }
            }
            // Tiles are rebuilt only while the image step is not done; once it is done the grid
            // stays empty on later starts.
            if(!etapas.getAnexarImagem() && imagensSalvas.getImagens() != null) {
                // The step counts as sent only if there is at least one image and every image is
                // sent. For example, three images with one unsent give false, and an empty list
                // also gives false.
                boolean fotosEnviadas = imagensSalvas.getImagens().size() > 0;
                for (ImagemSalva caminho : imagensSalvas.getImagens()) {
                    if(!caminho.isEnviada()) {
                        fotosEnviadas = false;
                    }
                    // Stored paths holding the text "null", in any letter case, are skipped.
                    if (!caminho.getCaminho().equalsIgnoreCase("null")) {
                        File imagem = ImagemUtil.obterArquivo(caminho.getCaminho());
                        if (imagem != null) {
                            boolean permitido = true;
                            // onStart runs again after every camera or gallery return while
                            // fotosTemp survives, so files already in the list are matched by name
                            // and skipped to avoid duplicate tiles.
                            for (FotoFechamento temp :
                                    fotosTemp) {
                                if (temp.getArquivo().getName().equals(imagem.getName())) {
                                    permitido = false;
                                    break;
                                }
                            }
                            if (permitido) {
                                String tipo;
                                // The type is the file name prefix before the first underscore, so
                                // a file named FACHADA_123.jpg restores with type FACHADA.
                                if (imagem.getName().split("_").length >= 1) {
                                    tipo = imagem.getName().split("_")[0];
                                } else {
                                    tipo = "PADRAO";
                                }
                                fotosTemp.add(new FotoFechamento(imagem, tipo, caminho.isEnviada()));
                                tiposImagens.add(tipo);
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // A sample size of 4 decodes at a quarter of the width and height,
                                // before the bitmap is scaled to the 80 by 80 thumbnail.
                                options.inSampleSize = 4;
                                Bitmap compressed = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(caminho.getCaminho(), options), 80, 80, true);
                                // The tile index is quantidadeImagens, which equals the index of
                                // the entry just appended to fotosTemp as long as the two stay
                                // aligned.
                                adicionarPreviewImagem(compressed, quantidadeImagens);
                                quantidadeImagens++;
                                if (quantidadeImagens >= limiteImagens) {
                                    addImageDocumento.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
                if(fotosEnviadas){
                    tirandoFoto = false;
                }
                // The step flag is stored every time, so unsent images keep the image step open.
                etapas.setAnexarImagem(fotosEnviadas);
                salvarEtapas();
            }
        }

    }

    public void salvarAssinatura() {
        // Only a signature file that exists is recorded; its absolute path is persisted with the
        // image record.
        if (arquivoAssinatura != null) {
            imagensSalvas.setCaminhoAssinatura(arquivoAssinatura.getAbsolutePath());
            salvarImagensSalvas();
        }
    }

    private void salvarImagensSalvas() {
        ImagensSalvasRepository.salvar(imagensSalvas);
    }

    @Override
    public void onBackPressed() {
        // Unlike onPause, this path also saves the activation record.
        salvarAtendimento();
        salvarAtivacao();
        salvarDadosFechamento();
        salvarEtapas();
        salvarImagensSalvas();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Leaves through the parent activity declared for this one.
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_return, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_return) {
            // finish skips the saves done here, but onPause still saves the call, steps, closing
            // data, images and signature. Every menu item is reported as handled.
            finish();
        }
        return true;
    }

    /**
     * Fills the closing-type spinner from the call's closing types and restores its selection. It
     * then fills the billing spinner from R.array.sim_nao and restores or defaults its position.
     */
    private void configurarSpinnersFechamento() {
        //Fechamento
        List<Fechamento> fechamentoList = atendimento.getFechamentos();
        ArrayList<String> listFechamento = new ArrayList<>();
        for (Fechamento fechamento : fechamentoList) {
            listFechamento.add(fechamento.getDescricaoFechamento());
            // A position is matched only once the closing step is done and a code is saved; for
            // example, a saved code equal to the third entry's code gives position 2 and makes
            // that entry the current fechamento.
            if(etapas.getFechamento() && dadosFechamento.getCodFechamento() != null) {
                if (fechamento.getCodFechamento().longValue() == dadosFechamento.getCodFechamento().longValue()) {
                    fechamentoPosicao = listFechamento.size() - 1;
                    this.fechamento = fechamento;
                }
            }
        }

        // The listener is registered before the adapter is set, so the selections made below reach
        // OnTipoFechamentoSelecionadoListener.
        tipoFechamento.setOnItemSelectedListener(new OnTipoFechamentoSelecionadoListener(this));
        ArrayAdapter<String> adapterTipoFechamento = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, listFechamento);
        adapterTipoFechamento.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        tipoFechamento.setAdapter(adapterTipoFechamento);

        if(fechamentoPosicao != null) {
            tipoFechamento.setSelection(fechamentoPosicao);
        }

        // A finished closing locks the spinner on the restored type.
        if(etapas.getFechamento() && fechamentoPosicao!= null){
            tipoFechamento.setSelection(fechamentoPosicao);
            tipoFechamento.setEnabled(false);
        }

        // The saved spinner position is applied last, so it wins over the position found by
        // closing code.
        if (dadosFechamento.getPosicaoTipoFechamento() != null) {
            tipoFechamento.setSelection(dadosFechamento.getPosicaoTipoFechamento());
        }

        //Cobranças
        cobrancaServico.setOnItemSelectedListener(new OnCobrancaSelecionadaListener(this, login.getNomeTecnico()));
        // The billing spinner lists the entries of R.array.sim_nao.
        ArrayAdapter<String> adapterCobrancaServico = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, getResources().getStringArray(R.array.sim_nao));
        adapterCobrancaServico.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        cobrancaServico.setAdapter(adapterCobrancaServico);

        //Select servicos
        if (fechamentoPosicao != null) {
            // The position comes first from the saved closing data, then from the in-memory
            // cobrancaAnterior. Failing both, it is 1 when the call generates an upgrade/downgrade
            // visit charge and 2 otherwise.
            if (dadosFechamento.getPosicaoCobranca() != null) {
                cobrancaAnterior = dadosFechamento.getPosicaoCobranca();
                cobrancaServico.setSelection(cobrancaAnterior);
            } else if (cobrancaAnterior != null) {
                cobrancaServico.setSelection(cobrancaAnterior);
            } else {
                cobrancaServico.setSelection(atendimento.getGeraCobrancaVisitaUpgradeDowngrade() ? 1 : 2);
            }
            // Billing is locked only when the closing is done and a billing position was saved.
            if(etapas.getFechamento() && dadosFechamento.getPosicaoCobranca() != null) {
                cobrancaServico.setEnabled(false);
            }
        } else {
            // With no closing type known, cobrancaAnterior becomes 0, and getCobrancaServico then
            // returns 0.
            cobrancaAnterior = (0);
        }
    }

    /**
     * Equipment comes first from the technician's patrimony data. Without it, the repository is
     * queried by technician and the call's SAP branch when SAP integration is on, and by
     * technician alone otherwise. The loading dialog is dismissed even when the auto-complete view
     * is not bound.
     */
    public void carregarEquipamentos(PatrimonioTecnico patrimonioTecnico) {
        if (equipamentosAutoComplete != null) {
            List<Equipamento> equipamentos;
            if (patrimonioTecnico != null && patrimonioTecnico.getEquipamentos() != null) {
                equipamentos = patrimonioTecnico.getEquipamentos();
            } else {
                if (login.getIntegraSap()) {
                    equipamentos = EquipamentoRepository.buscarPorTecnicoEFilial(login.getCodTecnico(), atendimento.getFilialSapTecnico());
                } else {
                    equipamentos = EquipamentoRepository.buscarPorTecnico(login.getCodTecnico());
                }
            }

            equipamentosAdapter = new EquipamentosAutoCompleteAdapter(
                    this,
                    android.R.layout.simple_list_item_1,
                    equipamentos);

            equipamentosAutoComplete.setAdapter(equipamentosAdapter);
            // A threshold of 1 shows suggestions after the first typed character.
            equipamentosAutoComplete.setThreshold(1);
            equipamentosAutoComplete.setOnItemClickListener(
                    (parent, view, position, id) -> onEquipamentoSelecionado(parent, view, position, id));
        }
        // An exception while dismissing the loading dialog is only logged.
        try {
            if (alertaObtendoEquipamento != null) {
                alertaObtendoEquipamento.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picking a suggestion adds the equipment at once, through the same checks as the add button.
     */
    private void onEquipamentoSelecionado(AdapterView parent, View view, int position, long id) {
        equipamentoSelecionado = equipamentosAdapter.getItem(position);
        adicionaEquipamentoEvent();
    }

    /**
     * Refreshes the preview card from memory: the image step flag as SIM or NAO, one line per
     * selected equipment and material using toString, and the current observation text.
     */
    public void atualizarPreview() {
        anexarImagemPreview.setText(etapas.getAnexarImagem() ? ConstanteEnum.SIM.getValor() : ConstanteEnum.NAO.getValor());
        String equi = "", mat = "";
        for (Equipamento equipamento :
                equipamentosSelecionados) {
            equi = equi.concat(String.format("%s \n", equipamento.toString()));
        }
        for (Material material :
                materiaisSelecionados) {
            mat = mat.concat(String.format("%s \n", material.toString()));
        }
        equipamentosPreview.setText(equi);
        materiaisPreview.setText(mat);
        observacaoPreview.setText(obsFechamentoInsCon.getText());
    }

    /**
     * Makes two chained requests: a token request, and then the service search for the current
     * fechamento's code with that token. A failed request resets the sale flag, clears the
     * available services and shows a message.
     */
    private void buscarServicos() {
        Call<ApiResponse> retornoToken = AutenticacaoApi.obterToken();
        retornoToken.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(@NonNull Call<ApiResponse> call, @NonNull Response<ApiResponse> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    falhaBuscaServicos();
                    return;
                }
                // fechamento is read when the token response arrives, so a type selected in the
                // meantime is the one searched.
                Call<BuscaServicosResponse> retornoCall = BuscaServicosApi.buscarServicos(fechamento.getCodFechamento(), response.body().getToken());
                retornoCall.enqueue(new Callback<BuscaServicosResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<BuscaServicosResponse> call, @NonNull Response<BuscaServicosResponse> respostaBusca) {
                        // Services are replaced only when respostaBusca.isSuccessful() is true and
                        // respostaBusca.body() is not null.
                        if (respostaBusca.isSuccessful() && respostaBusca.body() != null) {
                            // serialVenda is reset first and then becomes true if any returned
                            // service has getIsVenda equal to "1".
                            etapas.setSerialVenda(false);
                            BuscaServicosResponse responseServicos = respostaBusca.body();
                            servicosDisponiveis.clear();
                            for (Servico servico :
                                    responseServicos.getServicos()) {
                                servico.setSelecionado(false);
                                servicosDisponiveis.add(servico);
                            }
                            for (Servico servico :
                                    responseServicos.getServicos()) {
                                if(servico.getIsVenda().equals("1")){
                                    etapas.setSerialVenda(true);
                                    break;
                                }
                            }
                            // The call's service list is replaced, and selecionarServico indexes
                            // this list by spinner position, so the service spinner is rebuilt
                            // right after.
                            atendimento.setServicos(responseServicos.getServicos());
                            atualizarBotoes();
                            configurarSpinnerServicos();
                        } else {
                            falhaBuscaServicos();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<BuscaServicosResponse> call, @NonNull Throwable throwable) {
                        falhaBuscaServicos();
                    }
                });
            }

            @Override
            public void onFailure(@NonNull Call<ApiResponse> call, @NonNull Throwable throwable) {
                falhaBuscaServicos();
            }
        });
    }

    private void falhaBuscaServicos() {
        etapas.setSerialVenda(false);
        servicosDisponiveis.clear();
        Toast.makeText(this, getString(R.string.erro_buscar_servicos), Toast.LENGTH_LONG).show();
    }

    /**
     * Restores a finished closing into the read-only preview: the closing type by description, the
     * billing position, the equipment and material lists and the observation. Each part sits in
     * its own try, so one failure does not stop the others.
     */
    public void preencherDadosFechamento() {
        try {
            Fechamento fechamento = new Fechamento();
            for (Fechamento fech :
                    atendimento.getFechamentos()) {
                // The stored closing code is matched against the call's closing types, and the
                // first match is used.
                if (fech.getCodFechamento().longValue() == dadosFechamento.getCodFechamento().longValue()) {
                    fechamento = fech;
                    break;
                }
            }
            int index;
            // Searches the spinner by description text; the loop stops with index at the first
            // match.
            for (index = 0; index < tipoFechamento.getAdapter().getCount(); index++) {
                if (tipoFechamento.getAdapter().getItem(index).toString().equals(fechamento.getDescricaoFechamento())) {
                    break;
                }
            }
            tipoFechamento.setSelection(index);
            // The billing position is restored only for closing types that generate a visit
            // charge.
            if (fechamento.getGeraCobrancaVisita()) {
                cobrancaServico.setSelection(dadosFechamento.getPosicaoCobranca());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both spinners end up locked whether or not the restore succeeded.
        tipoFechamento.setEnabled(false);
        cobrancaServico.setEnabled(false);

        try {
            anexarImagemPreview.setText(etapas.getAnexarImagem() ? ConstanteEnum.SIM.getValor() : ConstanteEnum.NAO.getValor());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String equi = "", mat = "";

            // Without SAP integration only product and material codes were stored, so the lists
            // are rebuilt from the repositories; with SAP the stored lists are used directly.
            if (!login.getIntegraSap()) {
                if (dadosFechamento.getMovimentacaoEquipamentos() != null) {
                    long[] codProdutos = new long[dadosFechamento.getMovimentacaoEquipamentos().size()];
                    for (int i = 0; i < codProdutos.length; i++) {
                        codProdutos[i] = dadosFechamento.getMovimentacaoEquipamentos().get(i).getCodProduto();
                    }
                    equipamentosSelecionados = EquipamentoRepository.buscarPorCodigos(codProdutos);
                }
                if (dadosFechamento.getMovimentacaoMateriais() != null) {
                    long[] codMateriaiss = new long[dadosFechamento.getMovimentacaoMateriais().size()];
                    for (int i = 0; i < codMateriaiss.length; i++) {
                        codMateriaiss[i] = dadosFechamento.getMovimentacaoMateriais().get(i).getCodMaterial();
                    }
                    materiaisSelecionados = MaterialDao.buscarPorCodigos(codMateriaiss);
                    for (Material mat1 : materiaisSelecionados
                    ) {
                        for (MovimentacaoMaterial temp :
                                dadosFechamento.getMovimentacaoMateriais()) {
                            // Quantities are copied from the stored movements by material code;
                            // for example, a stored movement for code 40 with quantity 3 sets the
                            // loaded material 40 to 3.
                            if (temp.getCodMaterial().longValue() == mat1.getCodMaterial().longValue()) {
                                mat1.setQuantidadeMaterial(temp.getQuantidade());
                                break;
                            }
                        }
                    }
                }
            } else {
                equipamentosSelecionados = dadosFechamento.getEquipamentos();
                materiaisSelecionados = dadosFechamento.getMateriais();
            }

            for (Equipamento equipamento :
                    equipamentosSelecionados) {
                equi = equi.concat(String.format("%s \n", equipamento.toString()));
            }
            for (Material material :
                    materiaisSelecionados) {
                mat = mat.concat(String.format("%s \n", material.toString()));
            }
            equipamentosPreview.setText(equi);
            materiaisPreview.setText(mat);

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            observacaoPreview.setText(dadosFechamento.getObservacao());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates the target file first and appends its FotoFechamento and type before launching the
     * camera, so onActivityResult finds the pending photo at index quantidadeImagens. When no
     * camera app resolves, only tirandoFoto changes.
     */
    private void tirarFoto(String tipo) {
        tirandoFoto = true;
        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (pictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = ImagemUtil.criarArquivoImagem(this, tipo, atendimento.getCodContrato());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (photoFile != null) {
                // The FileProvider authority is ConstanteEnum.PROVIDER formatted with the
                // application package name, and the camera writes to the resulting URI.
                Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), String.format(ConstanteEnum.PROVIDER.getValor(), getApplicationContext().getPackageName()), photoFile);
                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                fotosTemp.add(new FotoFechamento(photoFile, tipo));
                tiposImagens.add(tipo);
                startActivityForResult(pictureIntent, CodigoRequisicaoEnum.FOTO.getValor());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        try {
            // A barcode result is handled only for the COD_BARRAS request while the reader flag is
            // set. Colons are removed and exactly 12 characters are required, so 11:22:33:44:55:66
            // becomes 112233445566 and is passed on.
            if(requestCode == CodigoRequisicaoEnum.COD_BARRAS.getValor() && lendoCodigoBarras){
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, resultData);
                if (result != null && result.getContents() != null) {
                    String macAddress = result.getContents().replace(":", "");
                    if(macAddress.length() == 12) {
                        MacAddressHelper.buscarPorMac(this, macAddress);
                    }else {
                        Toast.makeText(this, "MAC inválido, tente novamente!", Toast.LENGTH_LONG).show();
                    }
                }
            }else {
                // Every other result sets tirandoFoto, so later card decisions keep the image
                // step.
                tirandoFoto = true;
            }

            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                    // The pending camera entry is the one tirarFoto appended; with two tiles
                    // already shown it sits at index 2.
                    File foto = fotosTemp.get(quantidadeImagens).getArquivo();
                    String caminho = foto.getAbsolutePath();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    Bitmap image = BitmapFactory.decodeFile(caminho, options);
                    Bitmap compressed = Bitmap.createScaledBitmap(image, 80, 80, true);
                    adicionarPreviewImagem(compressed, quantidadeImagens);
                    quantidadeImagens++;
                    if (quantidadeImagens >= limiteImagens) {
                        addImageDocumento.setVisibility(View.GONE);
                    }
                    // The new path is added to the persisted image record and saved right away.
                    imagensSalvas.getImagens().add(new ImagemSalva(foto));
                    salvarImagensSalvas();
                }
                if (requestCode == CodigoRequisicaoEnum.GALERIA.getValor()) {
                    // A gallery image is copied into a new file named for the chosen type, and
                    // only then appended, so gallery and camera images share the same naming and
                    // alignment.
                    File imagemTemp = ImagemUtil.copiarImagemGaleria(this, resultData.getData(), tipoImagemGaleria, atendimento.getCodContrato());
                    if (imagemTemp != null) {
                        tipoImagemGaleria = (tipoImagemGaleria != null && !tipoImagemGaleria.trim().equals("")) ? tipoImagemGaleria : "PADRAO";
                        File imagemDst = ImagemUtil.criarArquivoImagem(this, tipoImagemGaleria, atendimento.getCodContrato());
                        ImagemUtil.copiarArquivo(imagemTemp, imagemDst);
                        fotosTemp.add(new FotoFechamento(imagemDst, tipoImagemGaleria));
                        tiposImagens.add(tipoImagemGaleria);
                        String caminho = imagemDst.getAbsolutePath();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 4;
                        Bitmap image = BitmapFactory.decodeFile(caminho, options);
                        Bitmap compressed = Bitmap.createScaledBitmap(image, 80, 80, true);
                        adicionarPreviewImagem(compressed, quantidadeImagens);
                        quantidadeImagens++;
                        if (quantidadeImagens >= limiteImagens) {
                            addImageDocumento.setVisibility(View.GONE);
                        }
                        imagensSalvas.getImagens().add(new ImagemSalva(imagemDst));
                        salvarImagensSalvas();

                    }
                }
            } else {
                // A cancelled or failed camera result removes the pending entry and its type,
                // which sit at index quantidadeImagens.
                if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                    fotosTemp.remove(quantidadeImagens);
                    tiposImagens.remove(quantidadeImagens);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An exception during camera handling also removes the pending entry, provided it
            // exists.
            if(requestCode == CodigoRequisicaoEnum.FOTO.getValor() && fotosTemp.size() > quantidadeImagens) {
                fotosTemp.remove(quantidadeImagens);
                tiposImagens.remove(quantidadeImagens);
            }
        }
        // After any result other than an equipment barcode scan this shows the same card pattern
        // that mostrarEtapaImagens uses.
        if (requestCode != CodigoRequisicaoEnum.COD_BARRAS.getValor() || !lendoCodigoBarras) {
            CardVisibilityController.setCardsVisibility(8, 0, 8, 8, 8, 8, 8, 8, 8, 8);
        }
    }

    /**
     * The position indexes atendimento.getServicos, which configurarSpinnerServicos lists in the
     * same order.
     */
    public void selecionarServico(Integer posicao) {
        servicoSelecionado = posicao;
        dadosFechamento.setIdServico(atendimento.getServicos().get(posicao).getIdServico());
    }

    /**
     * Persists the spinner position and resolves the Fechamento whose description equals the
     * chosen text, taking the first match. It then updates the activation's closing id, starts the
     * service search and refreshes the cards. The search calls atualizarBotoes again when it
     * succeeds.
     */
    public void selecionarTipoFechamento(Integer posicao) {
        fechamentoPosicao = posicao;
        dadosFechamento.setPosicaoTipoFechamento(posicao);
        salvarDadosFechamento();
        String tipo = tipoFechamento.getItemAtPosition(posicao).toString();
        for (Fechamento fechamento :
                atendimento.getFechamentos()) {
            if (fechamento.getDescricaoFechamento().equals(tipo)) {
                this.fechamento = fechamento;
                break;
            }
        }

        ativarPlano.getDadosAtivacao().setIdFechamento(fechamento.getCodFechamento());
        buscarServicos();
        salvarAtivacao();
        atualizarBotoes();
    }

    /**
     * The spinner entries keep the order of atendimento.getServicos, so spinner positions map
     * straight to services.
     */
    public void configurarSpinnerServicos() {
        List<Servico> servicoList = atendimento.getServicos();
        ArrayList<String> listServico = new ArrayList<>();
        for (Servico servico:
                servicoList) {
            listServico.add(servico.getDescricao());
        }
        servicoCobranca.setOnItemSelectedListener(new OnServicoSelecionadoListener(this));
        ArrayAdapter<String> adapterServico = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, listServico);
        adapterServico.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        servicoCobranca.setAdapter(adapterServico);
    }

    /**
     * Picks the card and buttons for the current state. The order of checks is: closing code -100
     * first, then a signed order, then a concluded installation split by closing-step and
     * signature flags, and last the other results split by closing-step and photo flags.
     */
    private void atualizarBotoes() {
        // A closing code of -100 gets the all-8 argument pattern.
        if(fechamento.getCodFechamento() == -100) {
            CardVisibilityController.setCardsVisibility(8,8,8,8,8,8,8,8,8,8);
        } else if(etapas.getOsAssinada()) {
            CardVisibilityController.setCardsVisibility(8,8,8,8,8,8,8,8,8,0);

        }else if(FechamentoRegras.obterResultado(fechamento) == ResultadoAtendimento.INSTALACAO_CONCLUIDA) {
            voltarObservacaoFechamento.setVisibility(View.VISIBLE);
            if(etapas.getFechamento()){
                preencherDadosFechamento();
                if(fechamento.getAssinaturaDigitalObrigatoria()) {
                    if(!etapas.getAssinatura()) {
                        // The signature screen opens automatically only when no signature is
                        // active or stored; otherwise only the signature card is shown.
                        if (!assinaturaAtiva && !assinado) {
                            AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
                        }
                        CardVisibilityController.setCardsVisibility(8,8,8,8,8,8,8,8,0,8);
                    }else {
                        CardVisibilityController.setPreviewButtonText(getString(R.string.finalziar_atendimento));
                        avancarPreviewFechamento.setCompoundDrawables(null,null,null,null);
                        // A new click listener here replaces the one ButterKnife bound to
                        // avancarPreviewFechamentoEvent, so finishing skips the confirmation
                        // dialog and goes straight to enviarFechamento.
                        avancarPreviewFechamento.setOnClickListener(v -> finalizarViaAssinatura(v));
                        voltarPreviewFechamento.setVisibility(View.GONE);
                        CardVisibilityController.setCardsVisibility(8,8,8,8,8,8,8,0,8,8);
                    }
                } else {
                    CardVisibilityController.setPreviewButtonText(getString(R.string.finalziar_atendimento));
                    avancarPreviewFechamento.setCompoundDrawables(null,null,null,null);
                    avancarPreviewFechamento.setOnClickListener(v -> finalizarSemAssinatura(v));
                    voltarPreviewFechamento.setVisibility(View.GONE);
                    CardVisibilityController.setCardsVisibility(8,8,8,8,8,8,8,0,8,8);
                }
            }else {
                // Without the closing done, a contract not waiting for installation, or an
                // activation step already done, lets the flow skip the activation card (first
                // slot) and go on to images or stock movement.
                if ((atendimento.getStatusContrato() != null && !atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor())) || etapas.getAtivarPlano()) {
                    if(fechamento.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
                        CardVisibilityController.setCardsVisibility(8,0,8,8,8,8,8,8,8,8);
                    }else {
                        // Under the movement rule, NAO skips equipment and SIM goes straight to
                        // the equipment list. Any other value shows the yes/no card, unless the
                        // barcode reader was used, in which case the list is shown.
                        if (atendimento.getMovimentaEstoqueAtendimento() && !atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                            if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                                CardVisibilityController.setCardsVisibility(8,8,8,0,8,8,8,8,8,8);
                            }else {
                                if(lendoCodigoBarras) {
                                    CardVisibilityController.setCardsVisibility(8,8,8,0,8,8,8,8,8,8);
                                }else {
                                    CardVisibilityController.setCardsVisibility(8,8,0,8,8,8,8,8,8,8);
                                }
                            }
                        } else {
                            CardVisibilityController.setCardsVisibility(8,8,8,8,8,8,0,8,8,8);
                        }
                    }
                } else {
                    CardVisibilityController.setCardsVisibility(0,8,8,8,8,8,8,8,8,8);
                }
                // Button visibility and the Avançar label with its icon are reset on every pass
                // through the unfinished-installation path.
                CardVisibilityController.setButtonsVisibility(0,0,0,0,0,0,8,0,0,0,8,0);
                CardVisibilityController.setPreviewButtonText(getString(R.string.avancar));
                avancarPreviewFechamento.setCompoundDrawables(null,null,getDrawable(R.drawable.icone_botao_prosseguir_24px),null);
            }
        }else {
            // For other results with the closing not done, tirandoFoto decides between the
            // observation card and the image card.
            if(!etapas.getFechamento()) {
                if(!tirandoFoto)
                {
                    CardVisibilityController.setCardsVisibility(8,8,8,8,8,8,0,8,8,8);
                }else {
                    CardVisibilityController.setCardsVisibility(8,0,8,8,8,8,8,8,8,8);
                }
                CardVisibilityController.setButtonsVisibility(0,0,0,0,0,0,0,8,0,0,8,0);
                CardVisibilityController.setPreviewButtonText(getString(R.string.finalziar_atendimento));
                avancarPreviewFechamento.setCompoundDrawables(null,null,null,null);
            }else {
                // A done but unsigned closing gets the finishing preview, which submits directly;
                // a signed one gets the last-slot card.
                if(!etapas.getOsAssinada()) {
                    preencherDadosFechamento();
                    CardVisibilityController.setPreviewButtonText(getString(R.string.finalziar_atendimento));
                    avancarPreviewFechamento.setCompoundDrawables(null,null,null,null);
                    avancarPreviewFechamento.setOnClickListener(v -> finalizarPreview(v));
                    voltarPreviewFechamento.setVisibility(View.GONE);
                    CardVisibilityController.setCardsVisibility(8,8,8,8,8,8,8,0,8,8);
                }else {
                    CardVisibilityController.setCardsVisibility(8,8,8,8,8,8,8,8,8,0);
                }
            }
        }
    }

    /**
     * This method and the next ones, finalizarSemAssinatura, finalizarPreview and
     * finalizarAposPreview, all do the same thing; they differ only in which state attached them
     * to the preview button.
     */
    private void finalizarViaAssinatura(View v) {
        enviarFechamento();
    }

    private void finalizarSemAssinatura(View v) {
        enviarFechamento();
    }

    private void finalizarPreview(View v) {
        enviarFechamento();
    }

    /**
     * Public entry that restores the finished closing and shows the preview with a button that
     * submits directly.
     */
    public void configurarPreviewFinal() {
        preencherDadosFechamento();
        CardVisibilityController.setPreviewButtonText(getString(R.string.finalziar_atendimento));
        avancarPreviewFechamento.setCompoundDrawables(null,null,null,null);
        avancarPreviewFechamento.setOnClickListener(v -> finalizarAposPreview(v));
        voltarPreviewFechamento.setVisibility(View.GONE);
        CardVisibilityController.setCardsVisibility(8,8,8,8,8,8,8,0,8,8);
    }

    private void finalizarAposPreview(View v) {
        enviarFechamento();
    }

    /**
     * Each adapter receives the field's list object, so changes to that list show after the
     * adapter is refreshed.
     */
    private void configurarListas() {
        // Lista de equipamentos
        equipamentosLista.setAdapter(new EquipamentosListaAdapter(equipamentosSelecionados, this));
        RecyclerView.LayoutManager layout = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        equipamentosLista.setLayoutManager(layout);

        // Lista de materiais
        materiaisLista.setAdapter(new MateriaisListaAdapter(materiaisSelecionados, this));
        RecyclerView.LayoutManager layout2 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        materiaisLista.setLayoutManager(layout2);

        //Lista de servicos
        servicosLista.setAdapter(new ServicosListaAdapter(servicosSelecionados, this, servicosDisponiveis));
        RecyclerView.LayoutManager layout3 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        servicosLista.setLayoutManager(layout3);
    }

    /**
     * Needs both a chosen suggestion and non-blank text, so clearing the text blocks an add even
     * if a suggestion was picked earlier.
     */
    @OnClick(R.id.addEquipamento)
    public void adicionaEquipamentoEvent() {
        if (equipamentoSelecionado == null || equipamentosAutoComplete.getText().toString().trim().equals("")) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_selecionar_equipamento_primeiro));
        } else {
            Long selecionado = equipamentoSelecionado.getCodProduto();
            // The equipment is read again from the technician's stock by product code; if it is
            // not found, nothing is added but the list is still refreshed.
            Equipamento equipamento = EquipamentoRepository.buscarDoTecnico(login.getCodTecnico(), selecionado);
            if (equipamento != null) {
                boolean permiteVariasMovMesmoTipoEquip = atendimento.getRegraMovimentacao().isPermiteVariasMovMesmoTipoEquip();
                // The check uses the current selection, the rule on several movements of the same
                // equipment type, and the SAP flag. The type message is shown only when that rule
                // forbids repeats.
                boolean permitido = Functions.validaMovimentacaoEquipamento(equipamento, equipamentosSelecionados, permiteVariasMovMesmoTipoEquip, login.getIntegraSap());
                if (permitido) {
                    equipamentosSelecionados.add(equipamento);
                    // The added item is removed from the suggestions and the text is cleared, so
                    // the same unit cannot be picked twice.
                    limparEquipamentoSelecionado(equipamentoSelecionado);
                } else if (!permiteVariasMovMesmoTipoEquip) {
                    Functions.DialogPers(this, getString(R.string.nao_permitido_mov_equipamento_tipo), getString(R.string.btn_ok));
                }
            }
            ((EquipamentosListaAdapter) Objects.requireNonNull(equipamentosLista.getAdapter())).atualizarLista(equipamentosSelecionados);
            Objects.requireNonNull(equipamentosLista.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Removes the first selected item with the same product code and puts it back into the
     * suggestions.
     */
    public void removerEquipamento(Equipamento equipamento) {
        if (equipamento != null) {
            int index = 0;
            for (Equipamento temp : equipamentosSelecionados) {
                if (temp.getCodProduto().longValue() == equipamento.getCodProduto().longValue()) {
                    break;
                } else {
                    index++;
                }
            }
            equipamentosSelecionados.remove(index);
            devolverEquipamento(equipamento);
        }
        ((EquipamentosListaAdapter) Objects.requireNonNull(equipamentosLista.getAdapter())).atualizarLista(equipamentosSelecionados);
        Objects.requireNonNull(equipamentosLista.getAdapter()).notifyDataSetChanged();
    }

    private void limparEquipamentoSelecionado(Equipamento equipamento) {
        equipamentosAdapter.remove(equipamento);
        equipamentosAutoComplete.setText("");
    }

    private void devolverEquipamento(Equipamento equipamento) {
        equipamentosAdapter.add(equipamento);
    }

    /**
     * Opens material selection limited to the technician's SAP branch for this call.
     */
    @OnClick(R.id.selecionarMaterial)
    public void selecionarMaterialEvent() {
        SelecaoMaterialUtil.abrirSelecaoMaterial(this, atendimento.getFilialSapTecnico());
    }

    /**
     * The flag must be set before the reader opens, or onActivityResult ignores the scan.
     */
    @OnClick(R.id.selecionarImagemAtivar)
    public void abrirLeitorMovEquipEvent() {
        lendoCodigoBarras = true;
        LeitorCodigoBarras.iniciarLeitura(this);
    }

    private void salvarAtivacao() {
        AtivarPlanoRepository.salvar(ativarPlano);
    }

    public void salvarEtapas()
    {
        EtapasRepository.salvar(etapas);
    }

    public void salvarDadosFechamento() {
        DadosFechamentoRepository.salvar(dadosFechamento);
    }

    /**
     * Removes the first selected material with the same material code, then refreshes the list
     * adapter.
     */
    public void removerMaterial(Material material)
    {
        if(material != null) {
            int index = 0;
            for (Material temp :
                    materiaisSelecionados) {
                if (temp.getCodMaterial().longValue() == material.getCodMaterial().longValue()) {
                    break;
                } else {
                    index++;
                }
            }
            materiaisSelecionados.remove(index);
        }
        ((MateriaisListaAdapter) Objects.requireNonNull(materiaisLista.getAdapter())).atualizarLista(materiaisSelecionados);
        Objects.requireNonNull(materiaisLista.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Sets the current closing id and clears the collected signal before handing activation to
     * AtivacaoDispatcher; fechamento must already be chosen.
     */
    @OnClick(R.id.avancarAtivarPlano)
    public void avancarAtivarPlanoEvent() {
        ativarPlano.getDadosAtivacao().setIdFechamento(fechamento.getCodFechamento());
        ativarPlano.getDadosAtivacao().setSinalColetado("");
        AtivacaoDispatcher.ativarPlano(this, login);
    }

    //Imagens

    @OnClick(R.id.voltarImagem)
    public void voltarImagemEvent(){
        // Only non-installation results go back to the observation pattern; tirandoFoto is reset
        // in all cases.
        if(!FechamentoRegras.permiteMovimentacao(fechamento)) {
            CardVisibilityController.setCardsVisibility(8,8,8,8,8,8,0,8,8,8);
        }
        tirandoFoto = false;
    }

    @OnClick(R.id.avancarImagem)
    public void avancarImagemEvent(){

        // possuiTiposObrigatorios compares the closing's required image types with the types taken
        // so far.
        boolean permitido = ImagemUtil.possuiTiposObrigatorios(fechamento.getImagensFechamento(), tiposImagens);

        // When images are required and complete, any photos are sent with a progress dialog and
        // the button hidden; with no photos the flow goes straight to stock movement.
        if(fechamento.getImagensConclusaoVisita() && permitido) {
            if (fotosTemp.size() > 0) {
                alertaAnexarImagens.show();
                avancarImagem.setVisibility(View.GONE);
                SapDispatcher.enviarImagens(this, login, atendimento, fotosTemp);
            } else {
                avancarMovimentacao();
            }
        }else if(fechamento.getImagensConclusaoVisita() && !permitido) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_todos_tipos_imagens));
        }else if(!fechamento.getImagensConclusaoVisita() && fotosTemp.size() > 0) {
            alertaAnexarImagens.show();
            avancarImagem.setVisibility(View.GONE);
            SapDispatcher.enviarImagens(this, login, atendimento, fotosTemp);
        } else if(!fechamento.getImagensConclusaoVisita()) {
            tirandoFoto = false;
            if(FechamentoRegras.permiteMovimentacao(fechamento)) {
                avancarMovimentacao();
            }else {
                atualizarPreview();
                CardVisibilityController.setCardsVisibility(8,8,8,8,8,8,8,0,8,8);
            }
        } else {
            atualizarPreview();
            CardVisibilityController.setCardsVisibility(8,8,8,8,8,8,8,0,8,8);
        }

    }

    @OnClick(R.id.voltarEquipamento)
    public void voltarEquipamentoEvent() {
        lendoCodigoBarras = false;
        // With the OPCIONAL rule, back returns to the yes/no card; otherwise mostrarEtapaImagens
        // acts only while required images are pending.
        if(atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())){
            CardVisibilityController.setCardsVisibility(8,8,0,8,8,8,8,8,8,8);
        }else {
            mostrarEtapaImagens();
        }
    }

    @OnClick(R.id.avancarEquipamento)
    public void avancarEquipamentoEvent() {
        // Blocks only when no equipment is selected, the call has no DocEntry and movement was
        // chosen; with a DocEntry an empty list passes.
        if ( equipamentosSelecionados.size() < 1
                && atendimento.getDocEntry() == null && dadosFechamento.isMovimentaEquipamento()) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_equipamento_alert));
        } else {
            lendoCodigoBarras = false;
            // The equipment movement flag is set even when the list is empty.
            dadosFechamento.setMovimentaEquipamento(true);

            // Material rule: NAO or no stock movement leads to the observation pattern, SIM
            // fetches materials and shows the list, and any other value shows the yes/no material
            // card.
            if(atendimento.getMovimentaEstoqueAtendimento() && !atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if(atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())){
                    dadosFechamento.setMovimentaMaterial(true);
                    atualizarMateriais();
                    CardVisibilityController.setCardsVisibility(8,8,8,8,8,0,8,8,8,8);
                }else {
                    CardVisibilityController.setCardsVisibility(8,8,8,8,0,8,8,8,8,8);
                }
            } else {
                CardVisibilityController.setCardsVisibility(8,8,8,8,8,8,0,8,8,8);
            }
        }

    }

    @OnClick(R.id.voltarMaterial)
    public void voltarMaterialEvent() {
        // Goes back to equipment when the equipment rule is not NAO, otherwise to the images;
        // mostrarEtapaImagens does nothing when images are not pending.
        if(atendimento.getMovimentaEstoqueAtendimento()) {
            if(!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                mostrarEtapaMovEquipamento();
            }else {
                mostrarEtapaImagens();
            }
        }else {
            mostrarEtapaImagens();
        }
    }

    @OnClick(R.id.avancarMaterial)
    public void avancarMaterialEvent() {

        // Uses the same rule as the equipment step: it blocks only with no materials, no DocEntry
        // and movement chosen.
        if (materiaisSelecionados.size() < 1 && atendimento.getDocEntry() == null && dadosFechamento.isMovimentaMaterial()) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_material_alert));
        } else {
            CardVisibilityController.setCardsVisibility(8,8,8,8,8,8,0,8,8,8);
        }
    }

    @OnClick(R.id.voltarObservacaoFechamento)
    public void voltarObservacaoFechamentoEvent(){
        // Back from the observation card acts only for a concluded installation and goes to the
        // latest earlier step the movement rules allow: materials, then equipment, then images.
        if(FechamentoRegras.permiteMovimentacao(fechamento)) {
            if(atendimento.getMovimentaEstoqueAtendimento()) {
                if(!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    mostrarEtapaMovMaterial();
                }else if(!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    mostrarEtapaMovEquipamento();
                }else {
                    mostrarEtapaImagens();
                }
            }else {
                mostrarEtapaImagens();
            }
        }
    }

    @OnClick(R.id.avancarObservacaoFechamento)
    public void avancarObservacaoFechamentoEvent() {
        // A blank observation blocks advancing; a non-blank one is saved before any card change.
        if (!obsFechamentoInsCon.getText().toString().trim().equals("")) {
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
            salvarDadosFechamento();
            // When Functions.hasExibeCobranca is true the services card comes before the preview;
            // otherwise photos still pending for a non-installation result are asked for first.
            if(Functions.hasExibeCobranca(fechamento, atendimento)) {
                CardVisibilityController.showCard(CardVisibilityController.CardStep.ServicoCobrancaCard.getValue());
            }else {
                if (FechamentoRegras.permiteMovimentacao(fechamento)) {
                    atualizarPreview();
                    CardVisibilityController.setCardsVisibility(8,8,8,8,8,8,8,0,8,8);
                } else {
                    if(!etapas.getAnexarImagem() && fechamento.getImagensConclusaoVisita()){
                        tirandoFoto = true;
                        CardVisibilityController.setCardsVisibility(8, 0, 8, 8, 8, 8, 8, 8, 8, 8);
                    }else {
                        atualizarPreview();
                        CardVisibilityController.setCardsVisibility(8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
                    }
                }
            }
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.deve_fornecer_observacao));
        }
    }

    @OnClick(R.id.avancarServico)
    public void avancarServicoEvent(){
        // Service ids are stored in the order they were selected.
        List<Long> servicosIds = new ArrayList<>();
        for (Servico servico:
                servicosSelecionados) {
            servicosIds.add(servico.getIdServico());
        }
        dadosFechamento.setServicosIds(servicosIds);
        // Same routing as after the observation: a concluded installation goes to the preview, and
        // otherwise pending required images come first.
        if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            atualizarPreview();
            CardVisibilityController.showCard(CardVisibilityController.CardStep.PreViewFechamento.getValue());
        } else {
            if(!etapas.getAnexarImagem() && fechamento.getImagensConclusaoVisita()){
                tirandoFoto = true;
                CardVisibilityController.showCard(CardVisibilityController.CardStep.ImagensFechamentoCard.getValue());
            }else {
                atualizarPreview();
                CardVisibilityController.showCard(CardVisibilityController.CardStep.PreViewFechamento.getValue());
            }
        }
    }

    @OnClick(R.id.voltarServico)
    public void voltarServicoEvent(){
        CardVisibilityController.showCard(CardVisibilityController.CardStep.ObservacaoFechamento.getValue());
    }

    @OnClick(R.id.adicionarServico)
    public void adicionarServicoEvent()  {
        ServicoSelecaoUtil.abrirSelecaoServico(this, fechamento, servicosDisponiveis, servicosSelecionados, servicosLista);
    }

    @OnClick(R.id.voltarPreviewFechamento)
    public void voltarPreviewFechamentoEvent() {
        // For a non-installation result with the image step not done, back reopens the image card
        // and sets tirandoFoto.
        if(FechamentoRegras.permiteMovimentacao(fechamento)) {
            CardVisibilityController.setCardsVisibility(8,8,8,8,8,8,0,8,8,8);
        }else {
            if(!etapas.getAnexarImagem()){
                tirandoFoto = true;
                CardVisibilityController.setCardsVisibility(8,0,8,8,8,8,8,8,8,8);
            }else {
                CardVisibilityController.setCardsVisibility(8,8,8,8,8,8,0,8,8,8);
            }
        }
    }

    @OnClick(R.id.avancarPreviewFechamento)
    public void avancarPreviewFechamentoEvent() {
        // The dialog cannot be dismissed by tapping outside; cancel does nothing and confirm runs
        // finalizarFechamento.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.confirmar_dados));
        builder.setMessage(getString(R.string.confrimar_dados_fechamento))
                .setPositiveButton(getString(R.string.confirmar), (di, i) -> confirmarFinalizacao(di, i))
                .setNegativeButton(getString(R.string.cancelar), (dialog, which) -> {
                });
        builder.create().show();
    }

    private void confirmarFinalizacao(DialogInterface di, int i) {
        finalizarFechamento();
    }

    @OnClick(R.id.addAssinatura)
    public void assinarNovamenteEvent() {
        // Opens the signature screen only when no signature is active.
        if (!assinaturaAtiva) {
            AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
        }
    }

    @OnClick(R.id.finalizarAtendimento)
    public void finalizarAtendimentoEvent() {
        // Without a stored or captured signature the call cannot be finished; with one, its file
        // is sent through SapDispatcher behind the signature dialog.
        if (assinado) {
            alertaAssinatura.show();
            SapDispatcher.enviarAssinatura(this, login, atendimento, arquivoAssinatura);
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.deve_assinar_finalizar_atendimento));
        }
    }

    @OnClick(R.id.visualizarOS)
    public void visualizarOSEvent() {
        VisualizacaoOsUtil.visualizarOs(this, login, atendimento);
    }

    @OnClick(R.id.fecharAtendimento)
    public void fecharEvent() {
        Functions.atualizaAtendimentos(this, atendimento, login);
    }

    /**
     * The tile is inserted at position quantidadeImagens, and callers increment the count
     * afterwards, so grid child i always matches fotosTemp entry i. The icon shows the entry's
     * sent flag.
     */
    private void adicionarPreviewImagem(Bitmap fotoDocumento, int index) {
        LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams")
        View temp = inflater.inflate(R.layout.preview_imagem, null);
        temp.setId(View.generateViewId());
        ImageView imageView = temp.findViewById(R.id.foto);
        ImageView icon = temp.findViewById(R.id.icon);
        TextView tipo = temp.findViewById(R.id.tipo);
        tipo.setText(fotosTemp.get(index).getTipo());
        if(fotosTemp.get(index).isEnviada()) {
            icon.setImageDrawable(getDrawable(R.drawable.ic_ok_upload));
        }else {
            icon.setImageDrawable(getDrawable(R.drawable.ic_no_upload));
        }
        imageView.setImageBitmap(fotoDocumento);
        temp.setOnClickListener(v -> onImagemClick(v));
        gridImagens.addView(temp, quantidadeImagens);
    }

    private void onImagemClick(View v) {
        // The tile's position among the grid children is used as the fotosTemp index.
        int i = 0;
        while (i < gridImagens.getChildCount()) {
            if (gridImagens.getChildAt(i).equals(v)) {
                break;
            }
            i++;
        }
        mostrarPreviewImagem(i);
    }

    private void mostrarPreviewImagem(int posicao) {
        FotoFechamento fotoFechamentoTemp = fotosTemp.get(posicao);
        Dialog imageDialog = new Dialog(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_preview_imagem, null);
        TextView titulo = dialogView.findViewById(R.id.titulo);
        titulo.setText(String.format("Imagem %s: %s", fotoFechamentoTemp.getTipo(), posicao + 1));
        Button voltar = dialogView.findViewById(R.id.voltar);
        voltar.setOnClickListener(v -> imageDialog.dismiss());
        Button excluir = dialogView.findViewById(R.id.excluir);
        excluir.setOnClickListener(v -> excluirImagem(posicao, imageDialog, v));
        ImageView image = dialogView.findViewById(R.id.imagem);
        // The file is decoded at a reduced size that still covers 380 by 350 and scaled to 380 by
        // 350 for the dialog, which is sized to the whole display.
        Bitmap compress = ImagemUtil.carregarReduzida(fotoFechamentoTemp.getArquivo(), 380, 350);
        image.setImageBitmap(compress);
        imageDialog.setContentView(dialogView);
        if (imageDialog.getWindow() == null) {
            throw new AssertionError();
        }
        imageDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.cinza_translucido));
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        imageDialog.getWindow().setLayout(size.x, size.y);
        imageDialog.show();
    }

    /**
     * Removes the photo from the persisted record, the type list, the grid and fotosTemp. The
     * count goes down by one and the add control reappears, since the count is now below the
     * limit.
     */
    private void excluirImagem(int posicao, Dialog imageDialog, View v) {
        if (fotosTemp.size() > 0) {
            int index = 0;
            boolean exclui = false;

            // The persisted entry is matched by absolute path, and only the first match is
            // removed.
            String imagemExcluir = fotosTemp.get(posicao).getArquivo().getAbsolutePath();
            for (ImagemSalva temp :
                    imagensSalvas.getImagens()) {
                if (temp.getCaminho().equals(imagemExcluir)) {
                    exclui = true;
                    break;
                }
                index++;
            }
            if (exclui) {
                imagensSalvas.getImagens().remove(index);
            }

            index = 0;
            exclui = false;

            // The first type equal to this photo's type is removed, not necessarily the one at its
            // index. For types [A, B, A], deleting the third photo leaves [B, A], so the number of
            // photos of each type stays correct.
            String tipo = fotosTemp.get(posicao).getTipo();
            for (String temp :
                    tiposImagens) {
                if (temp.equals(tipo)) {
                    exclui = true;
                    break;
                }
                index++;
            }
            if (exclui) {
                tiposImagens.remove(index);
            }

            salvarImagensSalvas();

            // The grid, fotosTemp and the counter change together, which keeps index alignment for
            // the next tile and the next camera result.
            gridImagens.removeViewAt(posicao);
            fotosTemp.remove(posicao);
            quantidadeImagens--;
            addImageDocumento.setVisibility(View.VISIBLE);
        }
        imageDialog.dismiss();
    }

    private void mostrarDialogSelecionarImagem() {
        Dialog imageDialog = new Dialog(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_selecionar_imagem, null);
        RadioGroup radioGroup = dialogView.findViewById(R.id.radioGroup);
        List<RadioButton> radioButtons = new ArrayList<>();
        // Required types get a marker suffix in their label; the selection handlers strip that
        // suffix to recover the plain type.
        for (String tipo :
                tiposImagensPadrao) {
            RadioButton radioButton = new RadioButton(this);
            if (fechamento.getImagensFechamento() != null && fechamento.getImagensFechamento().size() > 0) {
                if (fechamento.getImagensFechamento().contains(tipo)) {
                    radioButton.setText(String.format("%s (*OBRIGATÓRIO)", tipo));
                } else {
                    radioButton.setText(tipo);
                }
            } else {
                radioButton.setText(tipo);
            }
            // RadioGroup gives each added button a generated id, and the handlers compare those
            // ids with getCheckedRadioButtonId.
            radioGroup.addView(radioButton);
            radioButtons.add(radioButton);
        }
        dialogView.findViewById(R.id.galeria).setOnClickListener(v -> selecionarGaleria(radioButtons, radioGroup, imageDialog, v));
        dialogView.findViewById(R.id.tirarFoto).setOnClickListener(v -> tirarFotoSelecionada(radioButtons, radioGroup, imageDialog, v));
        dialogView.findViewById(R.id.cancelar).setOnClickListener(v -> imageDialog.dismiss());
        imageDialog.setContentView(dialogView);
        if (imageDialog.getWindow() == null) {
            throw new AssertionError();
        }
        imageDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.cinza_translucido));
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        imageDialog.getWindow().setLayout(size.x, size.y);
        imageDialog.show();
    }

    private void selecionarGaleria(List radioButtons, RadioGroup radioGroup, Dialog imageDialog, View v) {
        String texto = "PADRAO";
        boolean ok = false;
        // Without a checked type nothing opens and a message asks for one; a blank label falls
        // back to "PADRAO".
        for (RadioButton temp : (List<RadioButton>) radioButtons) {
            if (radioGroup.getCheckedRadioButtonId() == temp.getId()) {
                texto = temp.getText().toString().replace(" (*OBRIGATÓRIO)", "");
                ok = true;
                break;
            }
        }
        if (ok) {
            tipoImagemGaleria = texto.trim().equals("") ? "PADRAO" : texto.trim();
            Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getIntent.setType("image/*");
            // The chooser offers GET_CONTENT for images and adds the ACTION_PICK gallery intent as
            // an extra initial option; the result arrives with the GALERIA request code.
            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.setType("image/*");
            Intent chooserIntent = Intent.createChooser(getIntent, getString(R.string.selecione_imagem));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});
            startActivityForResult(Intent.createChooser(chooserIntent, getString(R.string.selecione_imagem)), CodigoRequisicaoEnum.GALERIA.getValor());
            imageDialog.dismiss();
        } else {
            Functions.alertInfor(radioGroup, getString(R.string.deve_selecionar_tipo_foto));
        }
    }

    private void tirarFotoSelecionada(List radioButtons, RadioGroup radioGroup, Dialog imageDialog, View v) {
        // Same type resolution as selecionarGaleria, then tirarFoto with the plain type name.
        String texto = "PADRAO";
        boolean ok = false;
        for (RadioButton temp : (List<RadioButton>) radioButtons) {
            if (radioGroup.getCheckedRadioButtonId() == temp.getId()) {
                texto = temp.getText().toString().replace(" (*OBRIGATÓRIO)", "");
                ok = true;
                break;
            }
        }
        if (ok) {
            tirarFoto(texto.trim().equals("") ? "PADRAO" : texto.trim());
            imageDialog.dismiss();
        } else {
            Functions.alertInfor(radioGroup, getString(R.string.deve_selecionar_tipo_foto));
        }
    }

    @OnClick(R.id.addImageDocumento)
    public void addImageDocumentoEvent(View v) {
        // The selection dialog opens only when PermissaoUtil reports that the permissions are in
        // place.
        boolean abrirDialogo = PermissaoUtil.verificarPermissoes(this, this);
        if (abrirDialogo) {
            mostrarDialogSelecionarImagem();
        }
    }

    //Finalizar

    private void finalizarFechamento() {
        // The progress dialog is shown first and the save is posted to this thread's queue, so the
        // dialog can appear before the save runs.
        alertaPreviewFechamento.show();
        new Handler().post(() -> {
            salvarFechamento();
        });
    }

    /**
     * Builds the final payload from the call, the login, the status and the current choices, saves
     * it, and marks the closing step done. It then either asks for a signature or submits.
     */
    private void salvarFechamento() {
        if (dadosFechamento == null) {
            dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }

        // The SAP branch, cost center, start of activity, technician and closing code are set
        // every time, overwriting any saved values.
        dadosFechamento.setIdFilialSap(atendimento.getIdFilialSap());
        dadosFechamento.setCentroDeCusto(atendimento.getEnderecoContrato().getCentroDeCusto());
        dadosFechamento.setInicioAtividade(DataUtil.formatarDataEnvio(statusTecnico.getInicioAtividade()));
        dadosFechamento.setCodTecnico(login.getCodTecnico());
        dadosFechamento.setCodFechamento(fechamento.getCodFechamento());

        // Billing is "S" for a visit-charging closing when it is unsolved and the call emits
        // unproductive-visit charges, or when at least one service id is chosen. For example, a
        // solved closing with two services gives "S", and with none gives "N".
        if (fechamento != null && fechamento.getGeraCobrancaVisita()) {
            if (!fechamento.isSolucionado() && atendimento.isEmiteCobrancaVisitaImprodutiva()) {
                dadosFechamento.setGeraCobranca("S");
            } else {
                dadosFechamento.setGeraCobranca((dadosFechamento.getServicosIds() != null && dadosFechamento.getServicosIds().size() > 0) ? "S" : "N");
            }
        } else {
            dadosFechamento.setGeraCobranca("N");
        }

        // For upgrade/downgrade calls, any selected equipment forces billing to "S", whatever was
        // decided above.
        if (atendimento.getTipoServico().contains(TipoServicoEnum.UPGRADE_DOWNGRADE.getValor())) {
            if ( equipamentosSelecionados.size() >= 1) {
                dadosFechamento.setGeraCobranca("S");
            }
        }

        // Movements are stored only for a concluded installation, as whole objects with SAP
        // integration and as code records (with quantity for materials) without it. Empty
        // selections clear the matching flag.
        if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            if (dadosFechamento.isMovimentaMaterial() && !materiaisSelecionados.isEmpty()) {
                if(login.getIntegraSap()) {
                    dadosFechamento.setMateriais(materiaisSelecionados);
                }else {
                    List<MovimentacaoMaterial> movimentacaoMaterials = new ArrayList<>();
                    for (Material mat :
                            materiaisSelecionados) {
                        movimentacaoMaterials.add(new MovimentacaoMaterial(mat.getCodMaterial(), mat.getQuantidadeMaterial()));
                    }
                    dadosFechamento.setMovimentacaoMateriais(movimentacaoMaterials);
                }
                dadosFechamento.setMovimentaMaterial(true);
            } else {
                dadosFechamento.setMovimentaMaterial(false);
            }
            if (dadosFechamento.isMovimentaEquipamento() && !equipamentosSelecionados.isEmpty()) {
                if(login.getIntegraSap()) {
                    dadosFechamento.setEquipamentos(equipamentosSelecionados);
                }else {
                    List<MovimentacaoEquipamento> movimentacaoEquipamentos = new ArrayList<>();
                    for (Equipamento equi:
                            equipamentosSelecionados) {
                        movimentacaoEquipamentos.add(new MovimentacaoEquipamento(equi.getCodProduto()));
                    }
                    dadosFechamento.setMovimentacaoEquipamentos(movimentacaoEquipamentos);
                }
                dadosFechamento.setMovimentaEquipamento(true);
            } else {
                dadosFechamento.setMovimentaEquipamento(false);
            }
        }

        // Rescheduling formats MOTIVO_REAGENDAMENTO with the call's justification (or empty) and
        // the closing description. The call's own observation is formatted the same way and
        // replaces the typed one.
        if (FechamentoRegras.isReagendamento(fechamento)) {
            String justificativa = atendimento.getJustificativaReagendamento() != null && !atendimento.getJustificativaReagendamento().equals("") ? atendimento.getJustificativaReagendamento() : "";
            justificativa = String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(), justificativa, fechamento.getDescricaoFechamento());
            dadosFechamento.setJustificativa(justificativa);
            String observacao = atendimento.getObservacao() == null ? "" : atendimento.getObservacao();
            observacao = String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(), observacao, fechamento.getDescricaoFechamento());
            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setObservacao(observacao);
        } else if (FechamentoRegras.isAtendimentoRealizado(fechamento)) {
            String justificativa = atendimento.getJustificativaReagendamento() != null && !atendimento.getJustificativaReagendamento().equals("") ? atendimento.getJustificativaReagendamento() : "";
            justificativa = String.format(ConstanteEnum.TECNICO_REALIZOU_ATENDIMENTO.getValor(), justificativa, login.getNomeTecnico());
            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
        } else {
            dadosFechamento.setJustificativa("");
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
        }

        // The typed observation is always kept separately as the technician's observation.
        dadosFechamento.setObservacaoTecnico(obsFechamentoInsCon.getText().toString());
        DadosFechamentoRepository.salvar(dadosFechamento);
        // Setting the closing flag and saving it makes later starts restore this closing into the
        // preview path of atualizarBotoes.
        etapas.setFechamento(true);
        tipoFechamento.setEnabled(false);
        salvarEtapas();
        tipoFechamento.setEnabled(false);
        cobrancaServico.setEnabled(false);
        alertaPreviewFechamento.dismiss();

        // A required signature shows the signature card and opens the signature screen when none
        // exists; otherwise the payload is submitted now.
        if (fechamento.getAssinaturaDigitalObrigatoria()) {
            if (!assinaturaAtiva && !assinado) {
                AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
            }
            CardVisibilityController.setCardsVisibility(8, 8, 8, 8, 8, 8, 8, 8, 0, 8);
        } else if (!FechamentoRegras.permiteMovimentacao(fechamento)) {
            if (fechamento.getAssinaturaDigitalObrigatoria()) {
                if (!assinaturaAtiva && !assinado) {
                    AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
                }
                CardVisibilityController.setCardsVisibility(8, 8, 8, 8, 8, 8, 8, 8, 0, 8);
            } else {
                enviarFechamento();
            }
        } else {
            enviarFechamento();
        }
    }

    private void enviarFechamento() {
        // The closing dialog stays up while SapDispatcher sends dadosFechamento; dismissing it is
        // left to the receiver of the result.
        alertaFechamento.show();
        SapDispatcher.enviarFechamento(this, login, dadosFechamento);
    }

    public void salvarAtendimento() {
        AtendimentoRepository.salvar(atendimento);
    }

    @OnClick(R.id.voltarTemMovimentacao)
    public void voltarTemMovimentacaoEvent(){
        mostrarEtapaImagens();
    }

    @OnClick(R.id.voltarTemMovimentacaoMaterial)
    public void voltarTemMovimentacaoMaterialEvent(){
        if(!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            mostrarEtapaMovEquipamento();
        }else {
            mostrarEtapaImagens();
        }
    }

    @OnClick(R.id.avancarTemMovimentacao)
    public void avancarTemMovimentacaoEvent(){
        // Yes leads to the equipment list. No clears equipment movement and applies the material
        // rule. With neither checked, only the save below runs.
        if(groupSimNao.getCheckedRadioButtonId() == simMov.getId()){
            dadosFechamento.setMovimentaEquipamento(true);
            CardVisibilityController.setCardsVisibility(8,8,8,0,8,8,8,8,8,8);
        }else if(groupSimNao.getCheckedRadioButtonId() == naoMov.getId()){
            dadosFechamento.setMovimentaEquipamento(false);
            if(!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if(atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())){
                    dadosFechamento.setMovimentaMaterial(true);
                    atualizarMateriais();
                    CardVisibilityController.setCardsVisibility(8,8,8,8,8,0,8,8,8,8);
                }else {
                    CardVisibilityController.setCardsVisibility(8,8,8,8,0,8,8,8,8,8);
                }
            } else {
                CardVisibilityController.setCardsVisibility(8,8,8,8,8,8,0,8,8,8);
            }
        }
        salvarDadosFechamento();

    }

    @OnClick(R.id.avancarTemMovimentacaoMaterial)
    public void avancarTemMovimentacaoMaterialEvent(){
        // Anything other than the yes option counts as no and leads to the observation pattern.
        if(groupSimNaoMaterial.getCheckedRadioButtonId() == simMovMaterial.getId()){
            dadosFechamento.setMovimentaMaterial(true);
            atualizarMateriais();
            CardVisibilityController.setCardsVisibility(8,8,8,8,8,0,8,8,8,8);
        }else {
            dadosFechamento.setMovimentaMaterial(false);
            CardVisibilityController.setCardsVisibility(8,8,8,8,8,8,0,8,8,8);
        }
        salvarDadosFechamento();

    }

    private void mostrarEtapaMovEquipamento() {
        // Shows the list when equipment movement was chosen, and the yes/no card otherwise.
        if(dadosFechamento.isMovimentaEquipamento()) {
            CardVisibilityController.setCardsVisibility(8, 8, 8, 0, 8, 8, 8, 8, 8, 8);
        }else {
            CardVisibilityController.setCardsVisibility(8, 8, 0, 8, 8, 8, 8, 8, 8, 8);
        }
    }

    private void mostrarEtapaMovMaterial() {
        // Same choice as mostrarEtapaMovEquipamento, for materials.
        if(dadosFechamento.isMovimentaMaterial()) {
            CardVisibilityController.setCardsVisibility(8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
        }else {
            CardVisibilityController.setCardsVisibility(8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
        }
    }

    private void mostrarEtapaImagens() {
        // Acts only while required images are still pending; otherwise the current card stays.
        if(fechamento.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
            tirandoFoto = true;
            CardVisibilityController.setCardsVisibility(8,0,8,8,8,8,8,8,8,8);
        }
    }

    /**
     * Equipment is asked for before materials. A SIM rule sets the flag and goes straight to the
     * list, and any other non-NAO value shows the yes/no card. A call marked not to move stock
     * shows a notice and the observation pattern.
     */
    public void avancarMovimentacao() {
        if(atendimento.getMovimentaEstoqueAtendimento()) {
            if(!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if(atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())){
                    dadosFechamento.setMovimentaEquipamento(true);
                    CardVisibilityController.setCardsVisibility(8,8,8,0,8,8,8,8,8,8);
                }else {
                    CardVisibilityController.setCardsVisibility(8,8,0,8,8,8,8,8,8,8);
                }
            } else if(!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    if(atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())){
                        dadosFechamento.setMovimentaMaterial(true);
                        atualizarMateriais();
                        CardVisibilityController.setCardsVisibility(8,8,8,8,8,0,8,8,8,8);
                    }else {
                        CardVisibilityController.setCardsVisibility(8,8,8,8,0,8,8,8,8,8);
                }
            }else {
                CardVisibilityController.setCardsVisibility(8,8,8,8,8,8,0,8,8,8);
            }
        }else {
            Functions.DialogPers(this, "Atendimento marcado para não movimentar estoque.", "Entendi");
            CardVisibilityController.setCardsVisibility(8,8,8,8,8,8,0,8,8,8);
        }
    }

    public void atualizarMateriais() {
        // Materials are fetched, with a loading dialog, only without SAP integration; with SAP the
        // selection dialog provides them.
        if(!login.getIntegraSap()) {
            alertaAtualizandoMaterial.show();
            SapDispatcher.buscarMateriais(this, login);
        }
    }

    public AtivarPlano getAtivarPlano() {
        return ativarPlano;
    }

    public Etapas getEtapas() {
        return etapas;
    }

    public Dialog getAlertaInicial() {
        return alertaInicial;
    }

    public void setAlertaInicial(Dialog alerta) {
        this.alertaInicial = alerta;
    }

    public Dialog getAlertaAssinatura() {
        return alertaAssinatura;
    }

    public void setAlertaAssinatura(Dialog alertaAnexarAssinatura) {
        this.alertaAssinatura = alertaAnexarAssinatura;
    }

    public Button getFinalizarAtendimento() {
        return finalizarAtendimento;
    }

    public Dialog getAlertaAnexarImagens() {
        return alertaAnexarImagens;
    }

    public Atendimento getAtendimento() {
        return atendimento;
    }

    public Fechamento getFechamento() {
        return fechamento;
    }

    public Button getAvancarImagem() {
        return avancarImagem;
    }

    public DadosFechamento getDadosFechamento() {
        return dadosFechamento;
    }

    public Dialog getAlertaFechamento() {
        return alertaFechamento;
    }

    public void setAlertaFechamento(Dialog alertaFechamento) {
        this.alertaFechamento = alertaFechamento;
    }

    public void setAssinaturaAtiva(boolean assinaturaAtiva) {
        this.assinaturaAtiva = assinaturaAtiva;
    }

    public StatusTecnicoAtendimento getStatusTecnico() {
        return statusTecnico;
    }

    /**
     * Replaces the types offered in the selection dialog; tiposImagens, the types of photos
     * already taken, is left as it is.
     */
    public void setTiposImagens(List<String> tiposImagens) {
        this.tiposImagensPadrao = tiposImagens;
    }

    public void setAlertaPreviewFechamento(Dialog alertaPreviewFechamento) {
        this.alertaPreviewFechamento = alertaPreviewFechamento;
    }


    public Dialog getAtualizandoAtendimento() {
        return atualizandoAtendimento;
    }

    public void setAtualizandoAtendimento(Dialog atualizandoAtendimento) {
        this.atualizandoAtendimento = atualizandoAtendimento;
    }

    /**
     * Returns the same dialog as getAlertaAnexarImagens.
     */
    public Dialog getDialogAnexarImagens() {
        return alertaAnexarImagens;
    }

    public void setAlertaAnexarImagens(Dialog alertaAnexarImagens) {
        this.alertaAnexarImagens = alertaAnexarImagens;
    }

    public void setAlertaAtualizandoMaterial(Dialog alertaAtualizandoMaterial) {
        this.alertaAtualizandoMaterial = alertaAtualizandoMaterial;
    }

    public void setAssinado(Boolean assinado) {
        this.assinado = assinado;
    }

    public ImageView getPreviewAssinatura() {
        return previewAssinatura;
    }

    public File getArquivoAssinatura() {
        return arquivoAssinatura;
    }

    public void setArquivoAssinatura(File assinaturaImagem) {
        this.arquivoAssinatura = assinaturaImagem;
    }

    public void setTirandoFoto(Boolean tirandoFoto) {
        this.tirandoFoto = tirandoFoto;
    }

    public Dialog getAlertaObtendoAssinatura() {
        return alertaObtendoAssinatura;
    }

    public void setAlertaObtendoAssinatura(Dialog alertaObtendoAssinatura) {
        this.alertaObtendoAssinatura = alertaObtendoAssinatura;
    }

    public DrawerLayout getDrawer() {
        return drawer;
    }

    public void setAlertaMovimentacaoSap(Dialog alertaMovimentacaoSAP) {
        alertaMovimentacaoSap = alertaMovimentacaoSAP;
    }

    public Login getLogin() {
        return login;
    }

    public void setAlertaObtendoEquipamento(Dialog alertaObtendoEquipamento) {
        this.alertaObtendoEquipamento = alertaObtendoEquipamento;
    }

    public Dialog getAlertaAtualizandoMaterial() {
        return alertaAtualizandoMaterial;
    }

    public RecyclerView getMateriaisLista() {
        return materiaisLista;
    }

    public EquipamentosAutoCompleteAdapter getEquipamentosAdapter() {
        return equipamentosAdapter;
    }
    public List<Material> getMateriaisSelecionados() {
        return materiaisSelecionados;
    }

    public void setEquipamentoSelecionado(Equipamento equipamentoSelecionado) {
        this.equipamentoSelecionado = equipamentoSelecionado;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The initial dialog is dismissed so it does not outlive the window; clearActivity pairs
        // with initCards(this) from onStart.
        if (alertaInicial != null) {
            alertaInicial.dismiss();
        }
        CardVisibilityController.clearActivity();
        unbinder.unbind();
    }

    public Integer getCobrancaServico() {
        // A null cobrancaAnterior is reported as position 0.
        return cobrancaAnterior != null ? cobrancaAnterior : 0;
    }

    public void setCobrancaAnterior(Integer cobrancaAnterior) {
        this.cobrancaAnterior = cobrancaAnterior;
        // When the payload's billing is "N", the chosen billing service id is cleared; any other
        // value, including null, leaves it.
        if("N".equals(dadosFechamento.getGeraCobranca()))
        {
            dadosFechamento.setIdServico(null);
        }
    }
}

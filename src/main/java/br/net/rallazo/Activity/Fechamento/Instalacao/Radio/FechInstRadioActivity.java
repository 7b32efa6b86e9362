/*
 * Runs the whole closing flow for one service call on a single screen, one card at a time: plan
 * activation with signal collection, photos, equipment and material movement, an observation,
 * optional billed services, a preview, then signature and sending. The persisted records
 * atendimento, etapas, dadosFechamento, ativarPlano and imagensSalvas are loaded from their
 * repositories in onStart and written back on pause, on back and after most steps. atualizarBotoes
 * reads the etapas flags and the chosen closing type to decide which card
 * FechInstRadioCardController shows, and each button handler moves to the next or previous card.
 * Network and stock work goes through AtendimentoApiService, SapDispatcher and AtivacaoDispatcher,
 * each given this activity so they can reach its public methods and dialogs.
 */
package br.net.rallazo.Activity.Fechamento.Instalacao.Radio;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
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
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.NavUtils;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.net.rallazo.Activity.helper.fechamento.instalacao.FechamentoRegras;
import br.net.rallazo.Activity.Dialogs.InstalacaoDialogs;
import br.net.rallazo.Adapter.autocomplete.EquipamentosAutoCompleteAdapter;
import br.net.rallazo.Adapter.mapeamento.GatewayItemListener;
import br.net.rallazo.Adapter.mapeamento.RepetidoraItemListener;
import br.net.rallazo.Adapter.servico.OnServicoSelecionadoListener;
import br.net.rallazo.Adapter.fechamento.OnTipoFechamentoSelecionadoListener;
import br.net.rallazo.Adapter.OnCobrancaSelecionadaListener;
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
import br.net.rallazo.Class.Fechamento.mapeamento.gateway.GatewayItem;
import br.net.rallazo.Class.Fechamento.mapeamento.gateway.GatewayCatalogo;
import br.net.rallazo.Class.Fechamento.mapeamento.interfaces.InterfaceItem;
import br.net.rallazo.Class.Fechamento.mapeamento.repetidora.Repetidora;
import br.net.rallazo.Class.Fechamento.mapeamento.repetidora.RepetidoraCatalogo;
import br.net.rallazo.Class.Tecnico.Login;
import br.net.rallazo.Enum.CodigoRequisicaoEnum;
import br.net.rallazo.Enum.ConstanteEnum;
import br.net.rallazo.Enum.OpcaoMovimentacaoEnum;
import br.net.rallazo.Enum.ResultadoAtendimento;
import br.net.rallazo.Enum.StatusContratoEnum;
import br.net.rallazo.Enum.TipoServicoEnum;
import br.net.rallazo.Util.Functions;
import br.net.rallazo.Util.DataUtil;
import br.net.rallazo.Util.dialogs.assinatura.AssinaturaHelper;
import br.net.rallazo.Util.dialogs.assinatura.VisualizacaoOsUtil;
import br.net.rallazo.Util.dialogs.leitor.LeitorCodigoBarras;
import br.net.rallazo.Util.dialogs.estoque.MacAddressHelper;
import br.net.rallazo.Util.dialogs.estoque.SelecaoMaterialUtil;
import br.net.rallazo.Util.dialogo.InterfaceSelecaoUtil;
import br.net.rallazo.Util.ImagemUtil;
import br.net.rallazo.Util.PermissaoUtil;
import br.net.rallazo.api.rest.AutenticacaoApi;
import br.net.rallazo.api.rest.BuscaServicosApi;
import br.net.rallazo.data.equipment.loading.SapDispatcher;
import br.net.rallazo.Rede.Requisicao.Tecnico.Ativacao.AtivacaoDispatcher;
import br.net.rallazo.service.integracao.fechamento.radio.AtendimentoApiService;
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
import br.net.rallazo.Util.dialogs.servico.ServicoSelecaoUtil;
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

/**
 * Implements the Tela interfaces of the spinner listeners and list adapters it builds with this,
 * so those objects can call back into the screen; the public methods below are the surface they
 * and the dispatchers use.
 */
public class FechInstRadioActivity extends AppCompatActivity implements OnTipoFechamentoSelecionadoListener.Tela,
        OnCobrancaSelecionadaListener.Tela, OnServicoSelecionadoListener.Tela, RepetidoraItemListener.Tela,
        GatewayItemListener.Tela, EquipamentosListaAdapter.Tela, MateriaisListaAdapter.Tela {

    @BindView(R.id.equipamentosAutoComplete)
    AutoCompleteTextView equipamentosAutoComplete;
    @BindView(R.id.equipamentosLista)
    RecyclerView equipamentosLista;
    @BindView(R.id.equipamentosPreview)
    TextView equipamentosPreview;
    @BindView(R.id.materiaisLista)
    RecyclerView materiaisLista;
    @BindView(R.id.avancarPreviewFechamento)
    Button avancarPreviewFechamento;
    @BindView(R.id.voltarPreviewFechamento)
    Button voltarPreviewFechamento;
    @BindView(R.id.avancarEquipamento)
    Button avancarEquipamento;
    @BindView(R.id.voltarEquipamento)
    Button voltarEquipamento;
    @BindView(R.id.avancarMaterial)
    Button avancarMaterial;
    @BindView(R.id.voltarMaterial)
    Button voltarMaterial;
    @BindView(R.id.avancarImagem)
    Button avancarImagem;
    @BindView(R.id.voltarImagem)
    Button voltarImagem;
    @BindView(R.id.imagensFechamentoCard)
    CardView imagensFechamentoCard;
    @BindView(R.id.gateway)
    Spinner gateway;
    @BindView(R.id.repetidora)
    Spinner repetidora;
    @BindView(R.id.selecionarInterface)
    Button selecionarInterface;
    @BindView(R.id.avancarAtivarPlano)
    Button avancarAtivarPlano;
    @BindView(R.id.cobrancaServico)
    Spinner cobrancaServico;
    @BindView(R.id.tipoFechamento)
    Spinner tipoFechamento;
    @BindView(R.id.dataHoraChegada)
    TextView dataHoraChegada;
    @BindView(R.id.obsFechamentoInsCon)
    EditText obsFechamentoInsCon;
    @BindView(R.id.servicoCobranca)
    Spinner servicoCobranca;
    @BindView(R.id.dadosMapeamento)
    LinearLayout dadosMapeamento;
    @BindView(R.id.addImageDocumento)
    LinearLayout addImageDocumento;
    @BindView(R.id.assinaturaFechamentoCard)
    CardView assinaturaFechamentoCard;
    @BindView(R.id.temMovimentacaoMaterialCard)
    CardView temMovimentacaoMaterialCard;
    @BindView(R.id.groupSimNaoMaterial)
    RadioGroup groupSimNaoMaterial;
    @BindView(R.id.simMovMaterial)
    RadioButton simMovMaterial;
    @BindView(R.id.naoMovMaterial)
    RadioButton naoMovMaterial;
    @BindView(R.id.avancarTemMovimentacaoMaterial)
    Button avancarTemMovimentacaoMaterial;
    @BindView(R.id.voltarTemMovimentacaoMaterial)
    Button voltarTemMovimentacaoMaterial;
    @BindView(R.id.temMovimentacaoEquipamentoCard)
    CardView temMovimentacaoEquipamentoCard;
    @BindView(R.id.groupSimNao)
    RadioGroup groupSimNao;
    @BindView(R.id.simMov)
    RadioButton simMov;
    @BindView(R.id.naoMov)
    RadioButton naoMov;
    @BindView(R.id.avancarTemMovimentacao)
    Button avancarTemMovimentacao;
    @BindView(R.id.voltarTemMovimentacao)
    Button voltarTemMovimentacao;
    @BindView(R.id.observacaoPreview)
    TextView observacaoPreview;
    @BindView(R.id.instalacaoConluidaCard)
    CardView instalacaoConluidaCard;
    @BindView(R.id.previewFechamentoCard)
    CardView previewFechamentoCard;
    @BindView(R.id.finalizarAtendimento)
    Button finalizarAtendimento;
    @BindView(R.id.avancarObservacaoFechamento)
    Button avancarObservacaoFechamento;
    @BindView(R.id.visualizarOSAssinadaCard)
    CardView visualizarOSAssinadaCard;
    @BindView(R.id.visualizarOS)
    Button visualizarOS;
    @BindView(R.id.servicoCobrancaCard)
    CardView servicoCobrancaCard;
    @BindView(R.id.servicosLista)
    RecyclerView servicosLista;
    @BindView(R.id.servicoCobrancaLayout)
    LinearLayout servicoCobrancaLayout;
    @BindView(R.id.geraCobrancaLayout)
    LinearLayout geraCobrancaLayout;
    @BindView(R.id.voltarObservacaoFechamento)
    Button voltarObservacaoFechamento;
    @BindView(R.id.anexarImagemPreview)
    TextView anexarImagemPreview;
    @BindView(R.id.interfacePreview)
    TextView interfacePreview;
    @BindView(R.id.sinalPreview)
    TextView sinalPreview;
    @BindView(R.id.materiaisPreview)
    TextView materiaisPreview;
    @BindView(R.id.gridImagens)
    GridLayout gridImagens;
    @BindView(R.id.verificaConexaoCard)
    CardView verificaConexaoCard;
    @BindView(R.id.errorVerificaConexao)
    TextView errorVerificaConexao;
    @BindView(R.id.voltarVerificaConexao)
    Button voltarVerificaConexao;
    @BindView(R.id.voltarTesteConexao)
    Button voltarTesteConexao;
    @BindView(R.id.testeConexaoLayout)
    LinearLayout testeConexaoLayout;
    @BindView(R.id.erroConexaoLabel)
    TextView errorConexaoLabel;
    @BindView(R.id.verficarNovamente)
    Button verficarNovamente;
    @BindView(R.id.equiClientLay)
    LinearLayout equiClientLay;
    @BindView(R.id.movimentaMateriaisCard)
    CardView movimentaMateriaisCard;
    @BindView(R.id.movimentaEquipamentosCard)
    CardView movimentaEquipamentosCard;
    @BindView(R.id.previewAssinatura)
    ImageView previewAssinatura;
    @BindView(R.id.observacaoFechamentoCard)
    CardView observacaoFechamentoCard;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.drawer)
    DrawerLayout drawer;
    @BindView(R.id.fecharAtendimento)
    Button fecharAtendimento;
    @BindView(R.id.obterDados)
    ProgressBar obtendoDados;
    /**
     * Technician session read once in onCreate. Its integraSap flag splits equipment and material
     * handling into two paths: full Equipamento and Material lists versus code-only movement
     * records.
     */
    private Login login;
    /**
     * None of the progress dialogs is built here; they are assigned only through the setDialog…
     * setters. Until those run they are null, so any method that shows one relies on that setup
     * having happened first.
     */
    private Dialog alertaDados;
    private Dialog alertaAnexarImagens;
    private Dialog alertaAnexarAssinatura;
    private Dialog alertaAtualizandoAtendimento;
    private Dialog alertaMovimentacaoSAP;
    private Dialog alertaFechamento;
    private Dialog alertaPreviewFechamento;
    private Dialog alertaObtendoEquipamento;
    private Dialog alertaObtendoSinal;
    private Dialog alertaObtendoAssinatura;
    private Dialog alertaAtualizandoMaterial;
    private Dialog alertaConectado;
    /**
     * The service call being closed; loaded by code from the intent in onCreate and reloaded by
     * recarregarAtendimento.
     */
    private Atendimento atendimento;
    /**
     * Closing type chosen in the tipoFechamento spinner. It stays null until a selection or a
     * saved position resolves it, and most navigation handlers dereference it.
     */
    private Fechamento fechamento;
    /**
     * Plan activation payload for this call, loaded or created in onStart and saved through
     * salvarAtivarPlano whenever its interface, closing type or signal changes.
     */
    private AtivarPlano ativarPlano;
    /**
     * Persisted step flags for this call (plan activated, images attached, closing saved,
     * signature, OS signed, sale serial). atualizarBotoes reads them to choose the visible card,
     * so each flag change must be saved to survive a restart.
     */
    private Etapas etapas;
    /**
     * Closing payload built up across the steps and saved after most changes;
     * montarEEnviarFechamento fills in the remaining fields before it is sent.
     */
    private DadosFechamento dadosFechamento;
    private EquipamentosAutoCompleteAdapter equipamentosAdapter;
    /**
     * Equipment chosen for movement. The list object is shared with EquipamentosListaAdapter, and
     * preencherDadosFechamento may swap in a different list, which is why the add and remove
     * methods hand the adapter the current list each time.
     */
    private List<Equipamento> equipamentos;
    /**
     * Materials chosen for movement, shared with MateriaisListaAdapter the same way equipamentos
     * is; quantities live on each Material.
     */
    private List<Material> materiais;
    /**
     * Services offered for billing; carregarServicos clears and refills this same list so the
     * reference held by ServicosListaAdapter stays valid.
     */
    private List<Servico> servicosDisponiveis;
    /**
     * Services the technician picked; avancarServicoEvent turns them into the id list stored in
     * dadosFechamento.
     */
    private List<Servico> servicosSelecionados;
    /**
     * Last equipment picked in the autocomplete, or set through setEquipamentoSelecionado;
     * adicionaEquipamentoEvent adds it to the list.
     */
    private Equipamento equipamentoSelecionado;
    /**
     * Images attached on this screen, kept in the same order as the thumbnails in gridImagens so a
     * grid position and a list index mean the same image.
     */
    private List<FotoFechamento> imagensFechamento;
    /**
     * Once quantidadeImagens reaches 6 the add-image control is hidden; deleting any image shows
     * it again.
     */
    private final int maxImagens = 6;
    /**
     * Index of the chosen closing type in the tipoFechamento spinner; null until one is resolved,
     * and carregarFechamentos uses null to skip restoring the billing spinner.
     */
    private Integer tipoFechamentoPosicao;
    /**
     * Saved position of the billing spinner; null means none chosen yet, and getCobranca reports
     * that as 0.
     */
    private Integer cobranca = null;
    private Integer posicaoServico;
    private File assinaturaFile;
    private StatusTecnicoAtendimento statusTecnico;
    private RepetidoraCatalogo repetidoras = new RepetidoraCatalogo();
    private GatewayCatalogo gateways = new GatewayCatalogo();
    private Repetidora repetidoraSelecionada;
    private GatewayItem gatewaySelecionado;
    private InterfaceItem interfaceSelecionada;
    /**
     * Number of images confirmed on screen. Outside a pending camera capture it equals
     * imagensFechamento.size(); while a capture is pending the list holds one extra placeholder at
     * index quantidadeImagens.
     */
    private int quantidadeImagens = 0;
    /**
     * True while the technician is in the image step. atualizarBotoes keeps the image card visible
     * while it is set, so a card refresh during capture does not skip ahead.
     */
    private Boolean tirandoFoto = false;
    /**
     * True once a signature file is on hand; finalizarAtendimentoEvent refuses to send without it.
     */
    private Boolean assinado = false;
    /**
     * Type picked before opening the gallery. The result intent carries no type, so
     * onActivityResult reads it from here when the chosen image comes back.
     */
    private String ultimoTipoImagem;
    /**
     * Offered image types, one radio option each in exibirSelecaoImagem; starts from the defaults
     * in Functions and can be replaced through setTiposImagens.
     */
    private List<String> tiposImagens = Functions.getTiposImagensPadroes();
    /**
     * One entry per attached image holding its type, duplicates allowed; checked against the
     * closing type's mandatory types before the image step can advance.
     */
    private List<String> tiposImagensAdicionados;
    /**
     * Set until the first spinner selection after a load; that first selection restores the
     * repeater saved on the call instead of taking the spinner position.
     */
    private boolean primeiraCargaRepetidora = true;
    /**
     * Same role as primeiraCargaRepetidora, for the gateway spinner and its saved interface.
     */
    private boolean primeiraCargaGateway = true;
    /**
     * Set through setAssinaturaAtiva; together with assinado it stops a second signature request
     * from opening while one is active or done.
     */
    private boolean assinaturaAtiva = false;
    /**
     * Set when the barcode reader is launched so onActivityResult treats the result as a MAC scan
     * and leaves the visible card alone; cleared by the equipment card's back and forward buttons.
     */
    private boolean lendoCodigoBarras = false;
    /**
     * Persisted list of attached image paths with their sent state, plus the signature path; it
     * outlives the activity and lets images and signature return after a restart.
     */
    private ImagensSalvas imagensSalvas;
    /**
     * Handle returned by ButterKnife.bind; onDestroy calls unbind on it to release the bound
     * views.
     */
    private Unbinder unbinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fech_inst_radio);
        // Keeps the display awake while this screen is open; onBackPressed clears the flag before
        // leaving.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        unbinder = ButterKnife.bind(this);
        setSupportActionBar(toolbar);

        //Obtendo informação do usuário
        login = LoginRepository.buscar();

        //Obtendo o atendimento selecionado anteriormente
        Long codAtendimento = getIntent().getLongExtra(ConstanteEnum.COD_ATENDIMENTO.getValor(), 0L);

        atendimento = AtendimentoRepository.buscar(codAtendimento);
        // requireNonNull throws when no record matches the code, including the 0 default for a
        // missing extra. A call already closed is sent back up at once, though the rest of
        // onCreate still runs.
        if (Objects.requireNonNull(atendimento).getFechado()) {
            onBackPressed();
        }

        //Criando listas
        equipamentos = new ArrayList<>();
        materiais = new ArrayList<>();
        servicosDisponiveis = new ArrayList<>();
        servicosSelecionados = new ArrayList<>();
        imagensFechamento = new ArrayList<>();

        // The lists above must exist before this call, because each adapter is built around these
        // same list objects.
        configurarListas();

        tiposImagensAdicionados = new ArrayList<>();

        geraCobrancaLayout.setVisibility(View.GONE);
        servicoCobrancaLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs on every return to the foreground, so everything below must tolerate
        // repeating: the card controller is rebound to this instance, dialogs set up again and
        // every record reloaded.
        FechInstRadioCardController.bindActivity(this);
        InstalacaoDialogs.setupDialogs(this);

        SapDispatcher.sincronizarDados(this, login);

        //Obtendo status do Tecnico para o atendimento
        statusTecnico = StatusTecnicoRepository.buscar(atendimento.getCodAtendimento());
        // With no stored status, the technician's start time is taken as now; preencherStatus
        // applies the same fallback.
        if (statusTecnico == null) {
            statusTecnico = new StatusTecnicoAtendimento(atendimento.getCodAtendimento(), DataUtil.agora());
        }

        //Carregando DadosAtivacao, se houver
        ativarPlano = AtivarPlanoRepository.buscar(atendimento.getCodAtendimento());
        // A call with no stored activation data gets a fresh AtivarPlano tied to its code.
        if (ativarPlano == null) {
            ativarPlano = new AtivarPlano(atendimento.getCodAtendimento());
        }

        //Carregando Etapas, se houver, ou criando uma nova
        etapas = EtapasRepository.buscar(atendimento.getCodAtendimento());
        if (etapas == null) {
            etapas = new Etapas(atendimento.getCodAtendimento());
            // A new Etapas starts with plan activation done unless the contract is still awaiting
            // installation or has no status.
            etapas.setAtivarPlano(atendimento.getStatusContrato() != null && !atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor()));
            // Saved at once so the initial plan flag is persisted even if the technician leaves
            // before finishing any step.
            salvarEtapas();
        }

        // Must come after Etapas is loaded, because carregarImagensSalvas reads
        // etapas.getAnexarImagem and writes the result back.
        carregarImagensSalvas();

        //Carregando DadosFechamento, se houver
        dadosFechamento = DadosFechamentoRepository.buscar(atendimento.getCodAtendimento());
        // A call with no saved closing starts from empty data keyed by call code and company id.
        if (dadosFechamento == null) {
            dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }

        // Starts the repeater lookup, handing it this activity and the login; the repeater spinner
        // is filled later through carregarRepetidoras.
        AtendimentoApiService.buscarRepetidoras(this, login);

        //Preenchendo status
        preencherStatus();

        // Needs etapas and dadosFechamento loaded first, since it restores the saved closing type
        // and billing choice from them.
        carregarFechamentos();

        esconderBotoesTeste();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists every record on each pause so progress survives the process being stopped while
        // the camera, gallery or another app is in front.
        salvarAtendimento();
        salvarEtapas();
        salvarDadosFechamento();
        salvarImagensSalvas();
        // Only writes when a signature file exists; otherwise the stored path is left as it was.
        salvarCaminhoAssinatura();
    }

    /**
     * Reloads the service call by code and rebuilds the state that depends on it, closing the
     * screen if the record is gone. Unlike onStart, an existing Etapas has its plan flag
     * recomputed from the contract status. It ends by dismissing alertaDados, so that dialog must
     * already have been set through setDialogDados.
     */
    public void recarregarAtendimento(Long codAtendimento) {
        atendimento = AtendimentoRepository.buscar(codAtendimento);
        if (atendimento == null || atendimento.getCodAtendimento() == null) {
            finish();
            return;
        }

        // Warns that the plan cannot be enabled while the contract has no status or is still
        // awaiting installation.
        if (atendimento.getStatusContrato() == null || atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor()))
            Functions.alertInfor(getDrawer(), getString(R.string.nao_possivel_habilitar_plano));

        //Carregando DadosAtivacao, se houver
        ativarPlano = AtivarPlanoRepository.buscar(atendimento.getCodAtendimento());
        if (ativarPlano == null) {
            ativarPlano = new AtivarPlano(atendimento.getCodAtendimento());
        }

        //Carregando Etapas, se houver, ou criando uma nova
        etapas = EtapasRepository.buscar(atendimento.getCodAtendimento());
        if (etapas == null) {
            etapas = new Etapas(atendimento.getCodAtendimento());
            etapas.setAtivarPlano(atendimento.getStatusContrato() != null && !atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor()));
            salvarEtapas();
        } else {
            // Example: status equal to HABILITADO gives true; any other value, including
            // AGUARDANDO_INSTALACAO or null, gives false. Calling equals on the enum value keeps a
            // null status from throwing.
            etapas.setAtivarPlano(StatusContratoEnum.HABILITADO.getValor().equals(atendimento.getStatusContrato()));
            salvarEtapas();
        }

        //Carregando DadosFechamento, se houver
        dadosFechamento = DadosFechamentoRepository.buscar(atendimento.getCodAtendimento());
        if (dadosFechamento == null) {
            dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }

        carregarFechamentos();

        //Preenchendo status
        preencherStatus();

        esconderBotoesTeste();

        alertaDados.dismiss();
    }

    /**
     * Restores the signature and the image thumbnails from the persisted record, creating and
     * saving an empty record the first time. Images come back only while the image step is not yet
     * marked done, and the step is then marked done only if every stored image was sent.
     */
    private void carregarImagensSalvas() {
        imagensSalvas = ImagensSalvasRepository.buscar(atendimento.getCodAtendimento());
        if (imagensSalvas == null) {
            imagensSalvas = new ImagensSalvas(atendimento.getCodAtendimento());
            salvarImagensSalvas();
        } else {
            //Carregando imagens salvas e caminho da Assinatura
            if (imagensSalvas.getCaminhoAssinatura() != null && !imagensSalvas.getCaminhoAssinatura().trim().equals("")) {
                assinaturaFile = ImagemUtil.obterArquivo(imagensSalvas.getCaminhoAssinatura());
                // The signature counts as present only when ImagemUtil returns a file for the
                // stored path; its full-size bitmap goes straight into the preview.
                if (assinaturaFile != null) {
                    assinado = true;
                    assinaturaAtiva = true;
                    previewAssinatura.setImageBitmap(BitmapFactory.decodeFile(assinaturaFile.getAbsolutePath()));
                }
            }

            // Once the image step is done nothing is reloaded, which also leaves quantidadeImagens
            // at its current value.
            if (!etapas.getAnexarImagem() && imagensSalvas.getImagens() != null) {
                boolean fotosEnviadas = true;
                // Example: three stored images with two sent leaves fotosEnviadas false; an empty
                // list also gives false, so an empty record never completes the step.
                if (!(imagensSalvas.getImagens().size() > 0))
                    fotosEnviadas = false;
                for (ImagemSalva caminho : imagensSalvas.getImagens()) {
                    if (!caminho.isEnviada())
                        fotosEnviadas = false;

                    // A path stored as the text "null" is skipped instead of being looked up as a
                    // file.
                    if (!caminho.getCaminho().equalsIgnoreCase("null")) {
                        File imagem = ImagemUtil.obterArquivo(caminho.getCaminho());
                        if (imagem != null) {

                            //Validando se a imagem já foi adicionada
                            boolean permitido = true;

                            // onStart runs again after the activity comes back to the foreground
                            // while imagensFechamento keeps its contents, so a file already in the
                            // list (matched by name) is not added twice.
                            for (FotoFechamento temp : imagensFechamento) {
                                if (temp.getArquivo().getName().equals(imagem.getName())) {
                                    permitido = false;
                                    break;
                                }
                            }


                            if (permitido) {
                                //Adicionando imagem atual para a lista
                                String tipo;
                                // The type is the file name's prefix before the first underscore.
                                // Example: FACHADA_123.jpg gives FACHADA; a name with no
                                // underscore gives the whole name.
                                if (imagem.getName().split("_").length >= 1) {
                                    tipo = imagem.getName().split("_")[0];
                                } else {
                                    tipo = "PADRAO";
                                }

                                imagensFechamento.add(new FotoFechamento(imagem, tipo, caminho.isEnviada()));
                                tiposImagensAdicionados.add(tipo);

                                //Carregando imagem para preview
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // inSampleSize 4 decodes at a quarter of each side, so a 4000x3000
                                // photo is read as 1000x750 and then scaled to the 80x80
                                // thumbnail.
                                options.inSampleSize = 4;
                                Bitmap fotoDocumento = BitmapFactory.decodeFile(caminho.getCaminho(), options);
                                fotoDocumento = Bitmap.createScaledBitmap(fotoDocumento, 80, 80, true);

                                // Called before the increment because adicionarPreviewImagem
                                // inserts the thumbnail at position quantidadeImagens, keeping the
                                // grid order equal to the list order.
                                adicionarPreviewImagem(fotoDocumento, quantidadeImagens);

                                quantidadeImagens++;

                                //Se já foi preenchida a quantidade máxima permitida para adicionar imagens, esconde o botão
                                if (quantidadeImagens >= maxImagens)
                                    addImageDocumento.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                if (fotosEnviadas) {
                    tirandoFoto = false;
                }
                // The step is marked done only when all stored images were sent; otherwise it
                // stays open and the restored thumbnails let the technician resend.
                etapas.setAnexarImagem(fotosEnviadas);
                salvarEtapas();
            }
        }
    }

    /**
     * Copies the current signature file's path into imagensSalvas and saves it; with no file it
     * does nothing, so an earlier stored path is kept.
     */
    public void salvarCaminhoAssinatura() {
        if (assinaturaFile != null) {
            imagensSalvas.setCaminhoAssinatura(assinaturaFile.getAbsolutePath());
            salvarImagensSalvas();
        }
    }

    private void salvarImagensSalvas() {
        ImagensSalvasRepository.salvar(imagensSalvas);
    }

    /**
     * Hides the two connection-test back buttons and the equiClientLay layout; called after every
     * load so they stay hidden after a reload.
     */
    private void esconderBotoesTeste() {
        voltarTesteConexao.setVisibility(View.GONE);
        voltarVerificaConexao.setVisibility(View.GONE);
        equiClientLay.setVisibility(View.GONE);
    }

    /**
     * Saves all records except the signature path, clears the keep-awake flag and navigates up to
     * the parent screen. onCreate also calls this for calls that are already closed.
     */
    @Override
    public void onBackPressed() {
        salvarAtendimento();
        salvarAtivarPlano();
        salvarDadosFechamento();
        salvarEtapas();
        salvarImagensSalvas();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_return, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // finish still triggers onPause, which saves the records. The method returns true for
        // every item, including ones it does not handle.
        if (item.getItemId() == R.id.menu_return) {
            finish();
        }
        return true;
    }

    /**
     * Fills the closing-type and billing spinners and restores earlier choices. The closing type
     * is matched by code only once the closing step is saved, and the spinner is then locked; the
     * billing choice is restored only when a closing-type position is known.
     */
    private void carregarFechamentos() {
        List<Fechamento> fechamentoList = atendimento.getFechamentos();
        ArrayList<String> listFechamento = new ArrayList<>();
        for (Fechamento fechamento : fechamentoList) {
            listFechamento.add(fechamento.getDescricaoFechamento());
            if (etapas.getFechamento() && dadosFechamento.getCodFechamento() != null) {
                if (fechamento.getCodFechamento().longValue() == dadosFechamento.getCodFechamento().longValue()) {
                    // The matching position is the index of the entry just added, size minus one,
                    // so it lines up with the spinner's item order.
                    tipoFechamentoPosicao = listFechamento.size() - 1;
                    this.fechamento = fechamento;
                }
            }
        }

        // The listener is set before the adapter so that the selection Android reports once the
        // spinner is laid out reaches selecionarTipoFechamento and loads services and cards.
        tipoFechamento.setOnItemSelectedListener(new OnTipoFechamentoSelecionadoListener(this));

        ArrayAdapter<String> adapterTipoFechamento = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, listFechamento);
        adapterTipoFechamento.setDropDownViewResource(R.layout.layout_item_simples_spinner);

        tipoFechamento.setAdapter(adapterTipoFechamento);

        if (tipoFechamentoPosicao != null)
            tipoFechamento.setSelection(tipoFechamentoPosicao);

        if (etapas.getFechamento() && tipoFechamentoPosicao != null) {
            tipoFechamento.setSelection(tipoFechamentoPosicao);
            tipoFechamento.setEnabled(false);
        }

        // Several setSelection calls can run; the last one wins, so a saved position in
        // dadosFechamento overrides the one matched by code.
        if (dadosFechamento.getPosicaoTipoFechamento() != null) {
            tipoFechamento.setSelection(dadosFechamento.getPosicaoTipoFechamento());
        }

        // The listener gets the technician's name as well as the screen.
        cobrancaServico.setOnItemSelectedListener(new OnCobrancaSelecionadaListener(this, login.getNomeTecnico()));

        ArrayAdapter<String> adapterCobrancaServico = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, getResources().getStringArray(R.array.sim_nao));
        adapterCobrancaServico.setDropDownViewResource(R.layout.layout_item_simples_spinner);

        cobrancaServico.setAdapter(adapterCobrancaServico);

        // Billing restore order: saved position first, then the in-memory choice, then a default
        // of position 1 when the call generates upgrade/downgrade visit billing, else position 2.
        // The spinner is locked only when the closing is saved and a position was stored.
        if (tipoFechamentoPosicao != null) {
            if (dadosFechamento.getPosicaoCobranca() != null) {
                cobranca = dadosFechamento.getPosicaoCobranca();
                cobrancaServico.setSelection(cobranca);
            } else {
                if (cobranca != null) {
                    cobrancaServico.setSelection(cobranca);
                } else {
                    cobrancaServico.setSelection(atendimento.getGeraCobrancaVisitaUpgradeDowngrade() ? 1 : 2);
                }
            }

            if (etapas.getFechamento() && dadosFechamento.getPosicaoCobranca() != null) {
                cobrancaServico.setEnabled(false);
            }
        } else {
            // With no closing type known, billing falls back to position 0 without touching the
            // spinner.
            cobranca = 0;
        }
    }

    /**
     * Rebuilds the repeater spinner from the current catalog and clears the selection; the first
     * item the spinner then reports goes through selecionarRepetidora's first-load restore.
     * Skipped if the view was already unbound.
     */
    public void carregarRepetidoras() {
        if (repetidora != null) {
            repetidora.setOnItemSelectedListener(new RepetidoraItemListener(this));

            ArrayAdapter<Repetidora> adapterRepetidora = new ArrayAdapter<Repetidora>(this, R.layout.layout_item_simples_spinner, repetidoras.getItens());
            adapterRepetidora.setDropDownViewResource(R.layout.layout_item_simples_spinner);

            repetidora.setAdapter(adapterRepetidora);

            repetidoraSelecionada = null;
        }
    }

    /**
     * On the first selection, restores the repeater saved on the call. Example: catalog ids 10,
     * 20, 30 with saved id 20 selects index 1; saved id 99 is not found and falls back to index 0.
     * Later selections take the spinner position as given.
     */
    public void selecionarRepetidora(Integer position) {
        if (primeiraCargaRepetidora && atendimento.getIdRepetidora() != null) {
            int index = 0;
            if (atendimento.getIdRepetidora() != null) {
                while (index < repetidoras.getItens().size()) {
                    if (atendimento.getIdRepetidora().longValue() == ((Repetidora) repetidoras.getItens().get(index)).getId().longValue()) {
                        break;
                    }
                    index++;
                }
                if (index >= repetidoras.getItens().size())
                    index = 0;
            }
            repetidora.setSelection(index);
            primeiraCargaRepetidora = false;
            repetidoraSelecionada = (Repetidora) repetidoras.getItens().get(index);
        } else {
            repetidoraSelecionada = (Repetidora) repetidora.getItemAtPosition(position);
        }
        // Every repeater choice, restored or manual, requests that repeater's gateways again.
        AtendimentoApiService.buscarGateways(this, login);
    }

    /**
     * Rebuilds the gateway spinner and clears both the gateway and the interface selection, so a
     * stale interface from the previous list cannot survive.
     */
    public void carregarGateways() {
        if (gateway != null) {
            gateway.setOnItemSelectedListener(new GatewayItemListener(this));

            ArrayAdapter<GatewayItem> adapterGateways = new ArrayAdapter<GatewayItem>(this, R.layout.layout_item_simples_spinner, gateways.getItens());
            adapterGateways.setDropDownViewResource(R.layout.layout_item_simples_spinner);

            gateway.setAdapter(adapterGateways);

            gatewaySelecionado = null;
            interfaceSelecionada = null;
        }
    }

    /**
     * Same first-load restore as for repeaters, and the restored gateway also restores its saved
     * interface. Later selections take the spinner position and clear the interface when the
     * gateway changes.
     */
    public void selecionarGateway(Integer position) {
        if (primeiraCargaGateway && atendimento.getIdGateway() != null) {
            int index = 0;
            if (atendimento.getIdGateway() != null) {
                while (index < gateways.getItens().size()) {
                    // Same search as for repeaters: first id match wins, and no match falls back
                    // to index 0.
                    if (atendimento.getIdGateway().longValue() == ((GatewayItem) gateways.getItens().get(index)).getId().longValue())
                        break;
                    index++;
                }
                if (index >= gateways.getItens().size())
                    index = 0;
            }
            gateway.setSelection(index);
            primeiraCargaGateway = false;
            gatewaySelecionado = (GatewayItem) gateways.getItens().get(index);
            selecionarInterface();
        } else {
            GatewayItem novoGateway = (GatewayItem) gateway.getItemAtPosition(position);
            // Compared by reference; a different object from the catalog clears the chosen
            // interface even if it describes the same gateway.
            if (novoGateway != gatewaySelecionado)
                interfaceSelecionada = null;
            gatewaySelecionado = novoGateway;
        }
    }

    /**
     * Restores the interface saved on the call inside the chosen gateway. If none matches it
     * returns quietly and nothing is synced. repetidoraSelecionada is dereferenced, so a repeater
     * must already be chosen.
     */
    private void selecionarInterface() {
        if (atendimento.getIdInterface() != null) {
            int index = 0;
            while (index < gatewaySelecionado.getInterfaces().size()) {
                if (atendimento.getIdInterface().longValue() == ((InterfaceItem) gatewaySelecionado.getInterfaces().get(index)).getId().longValue())
                    break;
                index++;
            }
            if (index >= gatewaySelecionado.getInterfaces().size())
                return;
            interfaceSelecionada = (InterfaceItem) gatewaySelecionado.getInterfaces().get(index);

            //Sincronizando...
            atendimento.setIdRepetidora(repetidoraSelecionada.getId());
            atendimento.setIdGateway(gatewaySelecionado.getId());
            atendimento.setIdInterface(interfaceSelecionada.getId());

            // The activation payload stores the interface id as text.
            ativarPlano.getDadosAtivacao().setIDInterface(interfaceSelecionada.getId().toString());

            salvarAtendimento();
            salvarAtivarPlano();

            //Exibindo preview da Interface
            interfacePreview.setText(interfaceSelecionada.toString());
        }
    }

    /**
     * value is a View visibility constant such as View.VISIBLE or View.GONE; skipped once the view
     * is unbound.
     */
    public void setProgressoObtendoDados(int value) {
        if (obtendoDados != null)
            obtendoDados.setVisibility(value);
    }

    /**
     * Fills the equipment autocomplete. The patrimonio's list wins when present; otherwise the
     * local repository is queried by technician, also filtered by the call's SAP branch when
     * integraSap is on. The loading dialog is closed either way.
     */
    public void carregarEquipamentos(PatrimonioTecnico patrimonioTecnico) {
        if (equipamentosAutoComplete != null) {
            List<Equipamento> equipamentos;
            if (patrimonioTecnico != null && patrimonioTecnico.getEquipamentos() != null) {
                equipamentos = patrimonioTecnico.getEquipamentos();
            } else {
                if (login.getIntegraSap())
                    equipamentos = EquipamentoRepository.buscarPorTecnicoEFilial(login.getCodTecnico(), atendimento.getFilialSapTecnico());
                else
                    equipamentos = EquipamentoRepository.buscarPorTecnico(login.getCodTecnico());
            }
            equipamentosAdapter = new EquipamentosAutoCompleteAdapter(this, android.R.layout.simple_list_item_1, equipamentos);
            equipamentosAutoComplete.setAdapter(equipamentosAdapter);
            // Suggestions appear after a single typed character.
            equipamentosAutoComplete.setThreshold(1);

            equipamentosAutoComplete.setOnItemClickListener((parent, view, position, id) -> onEquipamentoSelecionado(parent, view, position, id));
        }
        // A failure while closing the loading dialog is only printed, so it cannot stop the flow.
        try {
            if (alertaObtendoEquipamento != null)
                alertaObtendoEquipamento.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The clicked suggestion becomes the selection and is added right away, with the same checks
     * as the add button.
     */
    private void onEquipamentoSelecionado(AdapterView<?> parent, View view, int position, long id) {
        equipamentoSelecionado = equipamentosAdapter.getItem(position);
        adicionaEquipamentoEvent();
    }

    /**
     * Reloads the technician status, falling back to now when none is stored, and shows its start
     * time. The observation field is overwritten only by a non-blank saved observation; otherwise
     * whatever was typed stays.
     */
    private void preencherStatus() {
        statusTecnico = StatusTecnicoRepository.buscar(atendimento.getCodAtendimento());
        if (statusTecnico == null) {
            statusTecnico = new StatusTecnicoAtendimento(atendimento.getCodAtendimento(), DataUtil.agora());
        }
        dataHoraChegada.setText(DataUtil.formatarDataHora(Objects.requireNonNull(statusTecnico).getInicioAtividade()));
        obsFechamentoInsCon.setText(dadosFechamento.getObservacao() != null && !dadosFechamento.getObservacao().trim().equals("") ? dadosFechamento.getObservacao() : obsFechamentoInsCon.getText());
    }

    //Metodo para preencher Preview
    public void atualizarPreview() {
        // Shows yes or no for whether the image step is done.
        anexarImagemPreview.setText(etapas.getAnexarImagem() ? ConstanteEnum.SIM.getValor() : ConstanteEnum.NAO.getValor());

        String equi = "";
        String mat = "";

        // Each item's toString is followed by a space and a newline, so every item sits on its own
        // line.
        for (Equipamento equipamento : equipamentos) {
            equi = equi.concat(String.format("%s \n", equipamento.toString()));
        }

        for (Material material : materiais) {
            mat = mat.concat(String.format("%s \n", material.toString()));
        }

        equipamentosPreview.setText(equi);
        materiaisPreview.setText(mat);
        // The observation preview takes the live text field, not the saved observation.
        observacaoPreview.setText(obsFechamentoInsCon.getText());
    }

    /**
     * Chains two asynchronous calls: a token, then the services for the current fechamento.
     * Failures and unsuccessful responses show a notice, leaving the previous services in
     * place.
     */
    private void carregarServicos() {
        Call<ApiResponse> retornoToken = AutenticacaoApi.obterToken();
        retornoToken.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.erro_buscar_servicos));
                    return;
                }
                // Reads fechamento when the token arrives, so the services fetched are those of
                // the type current at that moment.
                Call<BuscaServicosResponse> retornoCall = BuscaServicosApi.buscarServicos(fechamento.getCodFechamento(), response.body().getToken());
                retornoCall.enqueue(new Callback<BuscaServicosResponse>() {
                    @Override
                    public void onResponse(Call<BuscaServicosResponse> call, Response<BuscaServicosResponse> response) {

                        if (!response.isSuccessful() || response.body() == null) {
                            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.erro_buscar_servicos));
                            return;
                        }

                        // Reset first so the flag reflects only the newly returned services.
                        etapas.setSerialVenda(false);

                        BuscaServicosResponse responseServicos = response.body();
                        // Cleared and refilled in place rather than replaced, keeping the list
                        // reference the services adapter holds.
                        servicosDisponiveis.clear();

                        for (Servico servico : responseServicos.getServicos()) {
                            // Every returned service starts unselected.
                            servico.setSelecionado(false);
                            servicosDisponiveis.add(servico);
                        }

                        for (Servico servico : responseServicos.getServicos()) {
                            // The first service whose isVenda equals "1" marks the call as needing
                            // a sale serial.
                            if (servico.getIsVenda().equals("1")) {
                                etapas.setSerialVenda(true);
                                break;
                            }
                        }

                        // The services are stored on the call record before the cards and the
                        // billing spinner are refreshed, because both read them from atendimento.
                        atendimento.setServicos(responseServicos.getServicos());
                        atualizarBotoes();
                        carregarServicosSpinner();
                    }

                    @Override
                    public void onFailure(Call<BuscaServicosResponse> call, Throwable t) {
                        Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.erro_buscar_servicos));
                    }
                });
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.erro_buscar_servicos));
            }
        });
    }

    /**
     * Fills the read-only summary for a closing already saved and locks both spinners. Each
     * section sits in its own try block so a failure in one still lets the others fill.
     */
    public void preencherDadosFechamento() {
        String mat = "";
        try {
            // Falls back to an empty Fechamento when no closing type matches the saved code.
            Fechamento fechamento = new Fechamento();
            for (Fechamento fech : atendimento.getFechamentos()) {
                if (fech.getCodFechamento().longValue() == dadosFechamento.getCodFechamento().longValue()) {
                    fechamento = fech;
                    break;
                }
            }

            int index = 0;
            // Finds the spinner entry whose text equals the closing description; the loop stops at
            // the first match.
            while (index < tipoFechamento.getAdapter().getCount()) {
                if (tipoFechamento.getAdapter().getItem(index).toString().equals(fechamento.getDescricaoFechamento())) {
                    break;
                } else {
                    index++;
                }
            }

            tipoFechamento.setSelection(index);

            // The billing position is restored only for closing types that generate visit billing.
            if (fechamento.getGeraCobrancaVisita()) {
                cobrancaServico.setSelection(dadosFechamento.getPosicaoCobranca());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        tipoFechamento.setEnabled(false);
        cobrancaServico.setEnabled(false);

        try {
            anexarImagemPreview.setText(etapas.getAnexarImagem() ? ConstanteEnum.SIM.getValor() : ConstanteEnum.NAO.getValor());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Without integraSap only codes were saved, so equipment and materials are reloaded
            // from the local stores by those codes; with integraSap the full lists stored in
            // dadosFechamento are used.
            if (!login.getIntegraSap()) {
                if (dadosFechamento.getMovimentacaoEquipamentos() != null) {
                    long[] codProdutos = new long[dadosFechamento.getMovimentacaoEquipamentos().size()];
                    for (int i = 0; i < codProdutos.length; i++) {
                        codProdutos[i] = dadosFechamento.getMovimentacaoEquipamentos().get(i).getCodProduto();
                    }
                    equipamentos = EquipamentoRepository.buscarPorCodigos(codProdutos);
                }

                if (dadosFechamento.getMovimentacaoMateriais() != null) {
                    long[] codMateriais = new long[dadosFechamento.getMovimentacaoMateriais().size()];
                    for (int i = 0; i < codMateriais.length; i++) {
                        codMateriais[i] = dadosFechamento.getMovimentacaoMateriais().get(i).getCodMaterial();
                    }

                    materiais = MaterialDao.buscarPorCodigos(codMateriais);

                    // Example: a saved movement of material 42 with quantity 3 sets quantity 3 on
                    // the loaded material 42; the first match wins.
                    for (Material materialSap : materiais) {
                        for (MovimentacaoMaterial temp : dadosFechamento.getMovimentacaoMateriais()) {
                            if (temp.getCodMaterial().longValue() == materialSap.getCodMaterial().longValue()) {
                                materialSap.setQuantidadeMaterial(temp.getQuantidade());
                                break;
                            }
                        }
                    }
                }
            } else {
                equipamentos = dadosFechamento.getEquipamentos();
                materiais = dadosFechamento.getMateriais();
            }

            String equi = "";

            for (Equipamento equipamento : equipamentos) {
                equi = equi.concat(String.format("%s \n", equipamento.toString()));
            }

            for (Material material : materiais) {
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
     * Creates the target file before launching the camera and adds a placeholder FotoFechamento
     * with its type, so onActivityResult finds it at index quantidadeImagens. The file is shared
     * through FileProvider, whose authority comes from the PROVIDER template and the package name.
     */
    private void tirarFoto(String tipo) {
        tirandoFoto = true;
        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Nothing launches when no app handles image capture, but tirandoFoto stays set.
        if (pictureIntent.resolveActivity(getPackageManager()) != null) {

            File photoFile = null;
            try {
                photoFile = ImagemUtil.criarArquivoImagem(this, tipo, atendimento.getCodContrato());
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            //Validando se o arquivo foi criado
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), String.format(ConstanteEnum.PROVIDER.getValor(), getApplicationContext().getPackageName()), photoFile);
                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                // The placeholder is added only once the file exists; onActivityResult removes it
                // if the capture is cancelled or fails.
                imagensFechamento.add(new FotoFechamento(photoFile, tipo));
                tiposImagensAdicionados.add(tipo);
                startActivityForResult(pictureIntent, CodigoRequisicaoEnum.FOTO.getValor());
            }
        }
    }

    //Tratando o retorno da câmera, da galeria e do leitor de código de barras
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        try {
            // A barcode result counts only when lendoCodigoBarras was set by the reader button;
            // any other request sets tirandoFoto so the image card stays up.
            if (requestCode == CodigoRequisicaoEnum.COD_BARRAS.getValor() && lendoCodigoBarras) {
                IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, resultData);
                if (intentResult != null) {
                    if (intentResult.getContents() != null) {
                        // Example: a scan of AA:BB:CC:DD:EE:FF loses its colons, leaving 12
                        // characters, and is looked up by MAC; any other length shows a retry
                        // toast.
                        String macAddress = intentResult.getContents().replace(":", "");
                        if (macAddress.length() == 12) {
                            MacAddressHelper.buscarPorMac(this, macAddress);
                        } else {
                            Toast.makeText(this, "MAC inválido, tente novamente!", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else {
                tirandoFoto = true;
            }

            if (resultCode == RESULT_OK) {
                //Tirar Foto
                if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                    // The photo is the placeholder added by tirarFoto at index quantidadeImagens.
                    File foto = imagensFechamento.get(quantidadeImagens).getArquivo();
                    String caminho = foto.getAbsolutePath();

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    Bitmap fotoDocumento = BitmapFactory.decodeFile(caminho, options);
                    fotoDocumento = Bitmap.createScaledBitmap(fotoDocumento, 80, 80, true);

                    adicionarPreviewImagem(fotoDocumento, quantidadeImagens);

                    quantidadeImagens++;

                    //Se já foi preenchida a quantidade máxima permitida para adicionar imagens, esconde o botão
                    if (quantidadeImagens >= maxImagens) {
                        addImageDocumento.setVisibility(View.GONE);
                    }

                    // Recorded in imagensSalvas and saved at once so the photo survives a restart
                    // before being sent.
                    imagensSalvas.getImagens().add(new ImagemSalva(foto));
                    salvarImagensSalvas();
                }

                //Obter imagem da galeria
                if (requestCode == CodigoRequisicaoEnum.GALERIA.getValor()) {

                    Uri selectedImage = resultData.getData();
                    // The gallery image is first copied to a temporary file, then into a new file
                    // named by type, so gallery images and camera photos follow the same naming.
                    File imagemTemp = ImagemUtil.copiarImagemGaleria(this, selectedImage, ultimoTipoImagem, atendimento.getCodContrato());
                    if (imagemTemp != null) {

                        //Validando tipo de imagem
                        String tipoImagem = ultimoTipoImagem == null || ultimoTipoImagem.trim().equals("") ? "PADRAO" : ultimoTipoImagem;
                        ultimoTipoImagem = tipoImagem;

                        File imagemDst = ImagemUtil.criarArquivoImagem(this, tipoImagem, atendimento.getCodContrato());

                        ImagemUtil.copiarArquivo(imagemTemp, imagemDst);

                        imagensFechamento.add(new FotoFechamento(imagemDst, ultimoTipoImagem));
                        tiposImagensAdicionados.add(ultimoTipoImagem);

                        String caminho = imagemDst.getAbsolutePath();

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 4;
                        Bitmap fotoDocumento = BitmapFactory.decodeFile(caminho, options);
                        fotoDocumento = Bitmap.createScaledBitmap(fotoDocumento, 80, 80, true);

                        adicionarPreviewImagem(fotoDocumento, quantidadeImagens);

                        quantidadeImagens++;

                        //Se já foi preenchida a quantidade máxima permitida para adicionar imagens, esconde o botão
                        if (quantidadeImagens >= maxImagens) {
                            addImageDocumento.setVisibility(View.GONE);
                        }

                        imagensSalvas.getImagens().add(new ImagemSalva(imagemDst));
                        salvarImagensSalvas();
                    }
                }
            } else {
                // A cancelled capture removes its placeholder and its type entry, so the list goes
                // back to quantidadeImagens items.
                if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                    imagensFechamento.remove(quantidadeImagens);
                    tiposImagensAdicionados.remove(quantidadeImagens);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            // On any exception for a camera request, the placeholder is removed only if it is
            // still there (list larger than quantidadeImagens).
            if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                //Removendo a imagem
                if (imagensFechamento.size() > quantidadeImagens) {
                    imagensFechamento.remove(quantidadeImagens);
                    tiposImagensAdicionados.remove(quantidadeImagens);
                }
            }
        }

        //Exibindo o card de imagem, exceto após uma leitura de código de barras
        if (requestCode != CodigoRequisicaoEnum.COD_BARRAS.getValor() || !lendoCodigoBarras) {
            FechInstRadioCardController.applyCardVisibility(
                    View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE
            );
        }
    }

    /**
     * Shows the repeater, gateway and interface fields only for closing types that require
     * mapping.
     */
    private void mostrarMapeamento(boolean validaMapeamento) {
        int valida = validaMapeamento ? View.VISIBLE : View.GONE;
        dadosMapeamento.setVisibility(valida);
    }

    /**
     * Stores the chosen service's id, read from atendimento's services at that spinner position.
     */
    public void selecionarServico(Integer posicao) {
        posicaoServico = posicao;
        dadosFechamento.setIdServico(atendimento.getServicos().get(posicao).getIdServico());
    }

    /**
     * Saves the position first, then resolves fechamento by description (first match), starts the
     * asynchronous service load, writes the closing type into the activation data and refreshes
     * mapping and cards. atualizarBotoes runs again when the services arrive.
     */
    public void selecionarTipoFechamento(Integer posicao) {
        tipoFechamentoPosicao = posicao;
        dadosFechamento.setPosicaoTipoFechamento(posicao);

        salvarDadosFechamento();

        String tipo = tipoFechamento.getItemAtPosition(posicao).toString();

        for (Fechamento fechamento : atendimento.getFechamentos()) {
            if (fechamento.getDescricaoFechamento().equals(tipo)) {
                this.fechamento = fechamento;
                break;
            }
        }

        carregarServicos();

        ativarPlano.getDadosAtivacao().setIdFechamento(fechamento.getCodFechamento());
        salvarAtivarPlano();

        mostrarMapeamento(fechamento.getValidaMapeamento());

        atualizarBotoes();
    }

    //Método para carregar e exibir os serviços para cobrança
    public void carregarServicosSpinner() {

        // Entries follow the order of atendimento's services, so a spinner position maps straight
        // to a list index in selecionarServico.
        List<Servico> servicoList = atendimento.getServicos();
        ArrayList<String> listServico = new ArrayList<>();
        for (Servico servico : servicoList) {
            listServico.add(servico.getDescricao());
        }

        servicoCobranca.setOnItemSelectedListener(new OnServicoSelecionadoListener(this));

        ArrayAdapter<String> adapterServico = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, listServico);
        adapterServico.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        servicoCobranca.setAdapter(adapterServico);
    }

    /**
     * Picks the card to show from the closing type and the etapas flags. Order: code -100 hides
     * every card, a signed OS shows the final card, an installation result follows the full
     * activation-to-signature path, and every other result goes straight to observation or to the
     * preview.
     */
    private void atualizarBotoes() {

        // Closing code -100 hides every card.
        if (fechamento.getCodFechamento() == -100) {
            FechInstRadioCardController.applyCardVisibility(
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE
            );
        } else if (etapas.getOsAssinada()) {
            //Finalizando...
            FechInstRadioCardController.applyCardVisibility(
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.VISIBLE
            );
        } else if (FechamentoRegras.obterResultado(fechamento) == ResultadoAtendimento.INSTALACAO_CONCLUIDA) {

            // Completed installations can step back from the observation card.
            voltarObservacaoFechamento.setVisibility(View.VISIBLE);

            //Preenchendo todos os campos
            if (etapas.getFechamento()) {
                // Closing already saved: the summary is filled and the flow jumps to signature or
                // final sending.
                preencherDadosFechamento();
                if (fechamento.getAssinaturaDigitalObrigatoria()) {
                    if (!etapas.getAssinatura()) {
                        //Abrir assinatura
                        if (!assinaturaAtiva && !assinado) {
                            AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
                        }
                        //Aguardando assinatura...
                        FechInstRadioCardController.applyCardVisibility(
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.VISIBLE,
                                View.GONE
                        );
                    } else {
                        //Assinatura concluída
                        FechInstRadioCardController.setPreviewButtonText(getString(R.string.finalziar_atendimento));
                        avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);

                        // The preview's forward button is rewired to send straight away instead of
                        // opening the confirmation dialog.
                        avancarPreviewFechamento.setOnClickListener(this::finalizarAposAssinatura);

                        voltarPreviewFechamento.setVisibility(View.GONE);

                        //Finalizando...
                        FechInstRadioCardController.applyCardVisibility(
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.VISIBLE,
                                View.GONE,
                                View.GONE
                        );
                    }
                } else {
                    FechInstRadioCardController.setPreviewButtonText(getString(R.string.finalziar_atendimento));
                    avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);

                    avancarPreviewFechamento.setOnClickListener(this::finalizarSemAssinatura);

                    voltarPreviewFechamento.setVisibility(View.GONE);

                    //Finalizando...
                    FechInstRadioCardController.applyCardVisibility(
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.VISIBLE,
                            View.GONE,
                            View.GONE
                    );
                }
            } else {
                // && binds tighter than ||, so this reads: contract status set and not awaiting
                // installation, or the plan step already done. Otherwise the awaiting-activation
                // card is shown.
                if (atendimento.getStatusContrato() != null && !atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor()) || etapas.getAtivarPlano()) {
                    // While a photo is in progress the image card stays, whatever the other flags
                    // say.
                    if (!tirandoFoto) {
                        // The image step counts as passed when done or when the closing type does
                        // not require images; then the stock movement rule picks the next card.
                        if (etapas.getAnexarImagem() || !fechamento.getImagensConclusaoVisita()) {
                            // Stock movement needs both the call's flag and an equipment rule
                            // other than NAO. With neither, the flow goes to the observation card.
                            if (atendimento.getMovimentaEstoqueAtendimento() && !atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                                // SIM goes straight to the equipment list; the remaining option
                                // shows the yes/no equipment question unless a barcode scan is
                                // under way.
                                if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                                    FechInstRadioCardController.applyCardVisibility(
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.VISIBLE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE
                                    );
                                } else {
                                    // During a barcode scan the equipment list stays on screen
                                    // instead of falling back to the yes/no question.
                                    if (lendoCodigoBarras) {
                                        FechInstRadioCardController.applyCardVisibility(
                                                View.GONE,
                                                View.GONE,
                                                View.GONE,
                                                View.GONE,
                                                View.VISIBLE,
                                                View.GONE,
                                                View.GONE,
                                                View.GONE,
                                                View.GONE,
                                                View.GONE,
                                                View.GONE
                                        );
                                    } else {
                                        FechInstRadioCardController.applyCardVisibility(
                                                View.GONE,
                                                View.GONE,
                                                View.GONE,
                                                View.VISIBLE,
                                                View.GONE,
                                                View.GONE,
                                                View.GONE,
                                                View.GONE,
                                                View.GONE,
                                                View.GONE,
                                                View.GONE
                                        );
                                    }

                                }
                            } else {
                                FechInstRadioCardController.applyCardVisibility(
                                        View.GONE,
                                        View.GONE,
                                        View.GONE,
                                        View.GONE,
                                        View.GONE,
                                        View.GONE,
                                        View.GONE,
                                        View.VISIBLE,
                                        View.GONE,
                                        View.GONE,
                                        View.GONE
                                );
                            }
                        } else {
                            FechInstRadioCardController.applyCardVisibility(
                                    View.GONE,
                                    View.GONE,
                                    View.VISIBLE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE
                            );
                        }
                    } else {
                        FechInstRadioCardController.applyCardVisibility(
                                View.GONE,
                                View.GONE,
                                View.VISIBLE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE
                        );
                    }
                    // Once the plan step is past, the connection-test layout is hidden.
                    getTesteConexaoLayout().setVisibility(View.GONE);
                } else {
                    //Aguardando ativação
                    FechInstRadioCardController.applyCardVisibility(
                            View.VISIBLE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE
                    );
                }

                // The thirteen visibility values go to FechInstRadioCardController in its own
                // button order.
                FechInstRadioCardController.applyButtonVisibility(
                        View.VISIBLE,
                        View.VISIBLE,
                        View.VISIBLE,
                        View.VISIBLE,
                        View.VISIBLE,
                        View.VISIBLE,
                        View.VISIBLE,
                        View.GONE,
                        View.VISIBLE,
                        View.VISIBLE,
                        View.VISIBLE,
                        View.GONE,
                        View.VISIBLE
                );

                // Before the closing is saved the preview button reads "advance" and keeps its
                // arrow icon.
                FechInstRadioCardController.setPreviewButtonText(getString(R.string.avancar));
                avancarPreviewFechamento.setCompoundDrawables(null, null, getDrawable(R.drawable.icone_botao_prosseguir_24px), null);

            }
        } else {
            // Any result other than a completed installation skips activation, images-first and
            // stock steps.
            if (!etapas.getFechamento()) {
                if (!tirandoFoto) {
                    FechInstRadioCardController.applyCardVisibility(
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.VISIBLE,
                            View.GONE,
                            View.GONE,
                            View.GONE
                    );
                } else {
                    FechInstRadioCardController.applyCardVisibility(
                            View.GONE,
                            View.GONE,
                            View.VISIBLE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE
                    );
                }

                FechInstRadioCardController.applyButtonVisibility(
                        View.VISIBLE,
                        View.VISIBLE,
                        View.VISIBLE,
                        View.VISIBLE,
                        View.VISIBLE,
                        View.VISIBLE,
                        View.VISIBLE,
                        View.VISIBLE,
                        View.GONE,
                        View.VISIBLE,
                        View.VISIBLE,
                        View.GONE,
                        View.VISIBLE
                );
                FechInstRadioCardController.setPreviewButtonText(getString(R.string.finalziar_atendimento));
                avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
            } else {
                //Preenchendo todos os campos
                if (!etapas.getOsAssinada()) {
                    preencherDadosFechamento();
                    FechInstRadioCardController.setPreviewButtonText(getString(R.string.finalziar_atendimento));
                    avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);

                    // For these results the preview's forward button sends at once.
                    avancarPreviewFechamento.setOnClickListener(this::finalizarComEquipamento);

                    voltarPreviewFechamento.setVisibility(View.GONE);

                    //Finalizando...
                    FechInstRadioCardController.applyCardVisibility(
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.VISIBLE,
                            View.GONE,
                            View.GONE
                    );
                } else {
                    //Finalizando...
                    FechInstRadioCardController.applyCardVisibility(
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.VISIBLE
                    );
                }
            }
        }
    }

    /**
     * The three finalizar handlers and finalizarPreview all send the closing the same way; they
     * exist as separate method references for the preview button.
     */
    private void finalizarAposAssinatura(View v) {
        enviarFechamento();
    }

    private void finalizarSemAssinatura(View v) {
        enviarFechamento();
    }

    private void finalizarComEquipamento(View v) {
        enviarFechamento();
    }

    /**
     * Public entry to jump to the final preview: fills the summary, turns the forward button into
     * a finish button that sends at once, and shows only the preview card.
     */
    public void configurarFinalizacao() {
        preencherDadosFechamento();
        FechInstRadioCardController.setPreviewButtonText(getString(R.string.finalziar_atendimento));
        avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);

        avancarPreviewFechamento.setOnClickListener(this::finalizarPreview);

        voltarPreviewFechamento.setVisibility(View.GONE);

        //Finalizando...
        FechInstRadioCardController.applyCardVisibility(
                View.GONE,
                View.GONE,
                View.GONE,
                View.GONE,
                View.GONE,
                View.GONE,
                View.GONE,
                View.GONE,
                View.VISIBLE,
                View.GONE,
                View.GONE
        );
    }

    private void finalizarPreview(View v) {
        enviarFechamento();
    }

    //Método para carregar lista de Equipamentos, Materiais e Serviços
    private void configurarListas() {
        // Each adapter gets the activity's own list object and the screen as callback target.
        equipamentosLista.setAdapter(new EquipamentosListaAdapter(equipamentos, this));
        RecyclerView.LayoutManager layout = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        equipamentosLista.setLayoutManager(layout);

        materiaisLista.setAdapter(new MateriaisListaAdapter(materiais, this));
        RecyclerView.LayoutManager layout2 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        materiaisLista.setLayoutManager(layout2);

        servicosLista.setAdapter(new ServicosListaAdapter(servicosSelecionados, this, servicosDisponiveis));
        RecyclerView.LayoutManager layout3 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        servicosLista.setLayoutManager(layout3);
    }

    //evento - ao clicar no botão para adicionar um Equipamento
    @OnClick(R.id.addEquipamento)
    public void adicionaEquipamentoEvent() {

        // Needs both a selection and non-blank autocomplete text, so clearing the text cancels a
        // stale selection.
        if (!(equipamentoSelecionado == null || equipamentosAutoComplete.getText().toString().trim().equals(""))) {
            Long selecionado = equipamentoSelecionado.getCodProduto();
            // The equipment is fetched again from the technician's stock by product code; if it is
            // no longer there nothing is added, but the list is still refreshed.
            Equipamento equipamento = EquipamentoRepository.buscarDoTecnico(login.getCodTecnico(), selecionado);

            if (equipamento != null) {
                boolean permiteVariasMovMesmoTipoEquip = atendimento.getRegraMovimentacao().isPermiteVariasMovMesmoTipoEquip();
                // Functions.validaMovimentacaoEquipamento decides whether it may join the list,
                // using the multiple-of-one-type rule and integraSap.
                boolean permitido = Functions.validaMovimentacaoEquipamento(equipamento, equipamentos, permiteVariasMovMesmoTipoEquip, login.getIntegraSap());

                if (permitido) {
                    equipamentos.add(equipamento);
                    // An added item leaves the autocomplete so it cannot be picked twice;
                    // removerEquipamento puts it back.
                    limparBuscaEquipamento(equipamentoSelecionado);
                } else {
                    // The refusal dialog appears only when the rule forbids several items of one
                    // type.
                    if (!permiteVariasMovMesmoTipoEquip) {
                        Functions.DialogPers(this, getString(R.string.nao_permitido_mov_equipamento_tipo), getString(R.string.btn_ok));
                    }
                }
            }
            ((EquipamentosListaAdapter) Objects.requireNonNull(equipamentosLista.getAdapter())).atualizarLista(equipamentos);
            // The adapter is handed the current list first, since preencherDadosFechamento may
            // have replaced it.
            Objects.requireNonNull(equipamentosLista.getAdapter()).notifyDataSetChanged();
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_selecionar_equipamento_primeiro));
        }
    }

    //listener para quando o usuário deletar um Equipamento
    public void removerEquipamento(Equipamento equipamento) {

        // Finds the first item with the same product code, removes it and returns it to the
        // autocomplete suggestions; a null argument only refreshes the list.
        if (equipamento != null) {
            int index = 0;

            //Localizando o equipamento na lista
            while (index < equipamentos.size()) {
                if (equipamentos.get(index).getCodProduto().longValue() == equipamento.getCodProduto().longValue()) {
                    break;
                } else {
                    index++;
                }
            }

            //Removendo o equipamento da lista
            equipamentos.remove(index);

            devolverEquipamento(equipamento);
        }

        //Atualizando a lista
        ((EquipamentosListaAdapter) Objects.requireNonNull(equipamentosLista.getAdapter())).atualizarLista(equipamentos);
        Objects.requireNonNull(equipamentosLista.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Removes the added item from the suggestions and clears the text, so the next add needs a new
     * pick.
     */
    private void limparBuscaEquipamento(Equipamento equipamento) {
        equipamentosAdapter.remove(equipamento);
        equipamentosAutoComplete.setText("");
    }

    /**
     * Makes a removed item available in the autocomplete again.
     */
    private void devolverEquipamento(Equipamento equipamento) {
        equipamentosAdapter.add(equipamento);
    }

    @OnClick(R.id.selecionarInterface)
    public void selecionaInterfaceEvent() {
        // The interface dialog opens only when a gateway is chosen and has at least one interface.
        if (gatewaySelecionado != null && gatewaySelecionado.getInterfaces() != null && gatewaySelecionado.getInterfaces().size() > 0) {
            InterfaceSelecaoUtil.abrirSelecao(this);
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), "Esse gateway não possui Interface para selecionar...");
        }
    }

    @OnClick(R.id.movimentaMaterial)
    public void selecionarMaterialEvent() {
        // Material selection is filtered by the call's SAP branch.
        SelecaoMaterialUtil.abrirSelecaoMaterial(this, atendimento.getFilialSapTecnico());
    }

    @OnClick(R.id.abrirLeitorCodBarrasMov)
    public void abrirLeitorMovEquipEvent() {
        // The flag is set before launching so the scan result is handled as a MAC lookup.
        lendoCodigoBarras = true;
        LeitorCodigoBarras.iniciarLeitura(this);
    }

    public void salvarAtivarPlano() {
        AtivarPlanoRepository.salvar(ativarPlano);
    }

    public void salvarEtapas() {
        EtapasRepository.salvar(etapas);
    }

    public void salvarDadosFechamento() {
        DadosFechamentoRepository.salvar(dadosFechamento);
    }

    /**
     * Finds the first material with the same code and removes it, then hands the adapter the
     * current list. A null argument only refreshes.
     */
    public void removerMaterial(Material material) {
        if (material != null) {
            int index = 0;

            //Localizando o material na lista
            while (index < materiais.size()) {
                if (materiais.get(index).getCodMaterial().longValue() == material.getCodMaterial().longValue()) {
                    break;
                } else {
                    index++;
                }
            }

            //Removendo o material da lista
            materiais.remove(index);
        }

        //Atualizando a lista
        ((MateriaisListaAdapter) Objects.requireNonNull(materiaisLista.getAdapter())).atualizarLista(materiais);
        Objects.requireNonNull(materiaisLista.getAdapter()).notifyDataSetChanged();
    }

    @OnClick(R.id.avancarAtivarPlano)
    public void avancarAtivarPlanoEvent() {
        // With mapping required, an interface must be chosen; the ids are saved on the call and
        // the signal is collected remotely. Without mapping the signal is left empty and the
        // confirmation opens at once.
        if (fechamento.getValidaMapeamento()) {
            if (gatewaySelecionado.getInterfaces() == null || gatewaySelecionado.getInterfaces().size() == 0 || interfaceSelecionada == null) {
                Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.deve_selecionar_uma_interface));
                return;
            }

            atendimento.setIdRepetidora(repetidoraSelecionada.getId());
            atendimento.setIdGateway(gatewaySelecionado.getId());
            atendimento.setIdInterface(interfaceSelecionada.getId());

            salvarAtendimento();

            // The collection is handed this activity and login; the confirmation dialog is reached
            // from there.
            AtendimentoApiService.coletarSinal(this, login);
        } else {
            salvarAtendimento();

            //Atividade sem mapeamento: o sinal fica vazio
            ativarPlano.getDadosAtivacao().setSinalColetado("");
            salvarAtivarPlano();

            // Shown with an empty signal, so the dialog takes its "could not be collected" branch.
            exibirConfirmacaoSinal();
        }
    }

    /**
     * Builds the signal confirmation text from the collected value in dBm-style negative numbers.
     * Example: -78 is very bad and -74 bad (both warn that managers will be told), -71 is regular,
     * and -65 is good; an empty value says the signal could not be collected. Confirming records
     * the closing type, call code and interface, then starts activation.
     */
    public void exibirConfirmacaoSinal() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.confirmar_valor_sinal));
        String sinalMsg;
        if (ativarPlano.getDadosAtivacao().getSinalColetado() != null && !ativarPlano.getDadosAtivacao().getSinalColetado().equals("")) {
            Integer sinal = Integer.parseInt(ativarPlano.getDadosAtivacao().getSinalColetado());
            if (sinal <= -76) {
                sinalMsg = String.format("A qualidade do sinal de rádio coletado está em <b>%s</b> (muito ruim), o que é abaixo do aceitável, o plano poderá ser ativado, porém um aviso será enviado para os gestores responsáveis, informando sobre a qualidade do sinal.", sinal);
            } else if (sinal <= -73) {
                sinalMsg = String.format("A qualidade do sinal de rádio coletado está em <b>%s</b> (ruim), o que é abaixo do aceitável, o plano poderá ser ativado, porém um aviso será enviado para os gestores responsáveis, informando sobre a qualidade do sinal.", sinal);
            } else if (sinal <= -70) {
                sinalMsg = String.format("A qualidade do sinal coletado está em <b>%s</b> (regular)", sinal);
            } else {
                sinalMsg = String.format("A qualidade do sinal coletado está em <b>%s</b> (bom)", sinal);
            }
        } else {
            sinalMsg = String.format("Atenção, %s a qualidade do sinal de rádio não pode ser coletado.", login.getNomeTecnico());
        }
        // Html.fromHtml renders the <b> tags around the value.
        builder.setMessage(Html.fromHtml(sinalMsg))
                .setPositiveButton(getString(R.string.confirmar), (dialog, which) -> {

                    // Set again at confirm time so the activation carries the closing type chosen
                    // now.
                    ativarPlano.getDadosAtivacao().setIdFechamento(fechamento.getCodFechamento());
                    ativarPlano.getDadosAtivacao().setCodAtendimento(atendimento.getCodAtendimento());

                    if (fechamento.getValidaMapeamento())
                        ativarPlano.getDadosAtivacao().setIDInterface(interfaceSelecionada.getId().toString());

                    salvarAtivarPlano();
                    // Saved before activation starts, so AtivacaoDispatcher reads the confirmed
                    // data.
                    AtivacaoDispatcher.ativarPlano(this, login);

                })
                .setNegativeButton(getString(R.string.cancelar), (dialog, which) -> {
                    //Cancela a operação de enviar o valor do sinal
                });
        builder.create().show();
    }

    @OnClick(R.id.avancarTesteConexao)
    public void avancarTesteEvent() {
        // Moves on to stock movement when images are not required or already sent; otherwise the
        // image card comes first.
        if (!fechamento.getImagensConclusaoVisita() || etapas.getAnexarImagem()) {
            avancarParaMovimentacao();
        } else {
            FechInstRadioCardController.applyCardVisibility(
                    View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE
            );
        }
    }

    @OnClick(R.id.verficarNovamente)
    public void verficarNovamenteEvent() {
        // Shows the test layout again and hides the retry button, letting the technician repeat
        // the check.
        getTesteConexaoLayout().setVisibility(View.VISIBLE);
        getVerificarNovamenteButton().setVisibility(View.GONE);
    }

    @OnClick(R.id.voltarImagem)
    public void voltarImagemEvent() {
        // Moves to the observation card only for closing types without stock movement; otherwise
        // the card stays. The photo flag is cleared either way.
        if (!FechamentoRegras.permiteMovimentacao(fechamento)) {
            FechInstRadioCardController.applyCardVisibility(
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE,
                    View.GONE
            );
        }
        tirandoFoto = false;
    }

    @OnClick(R.id.avancarImagem)
    public void avancarImagemEvent() {
        // True only when every mandatory type of the closing type appears among the attached
        // types.
        boolean permitido = ImagemUtil.possuiTiposObrigatorios(fechamento.getImagensFechamento(), tiposImagensAdicionados);

        // Branches: required with all types and some images uploads them; required with no images
        // moves on; required with missing types warns; optional with images uploads; optional with
        // none moves on. The add button is hidden during an upload so it cannot start twice.
        if (fechamento.getImagensConclusaoVisita() && permitido) {
            if (imagensFechamento.size() > 0) {
                //Escondendo o botão durante o envio
                avancarImagem.setVisibility(View.GONE);
                alertaAnexarImagens.show();
                SapDispatcher.enviarImagens(this, login, atendimento, imagensFechamento);
            } else {
                avancarParaMovimentacao();
            }
        } else if (fechamento.getImagensConclusaoVisita() && !permitido) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_todos_tipos_imagens));
        } else if (!fechamento.getImagensConclusaoVisita() && imagensFechamento.size() > 0) {
            avancarImagem.setVisibility(View.GONE);
            alertaAnexarImagens.show();
            SapDispatcher.enviarImagens(this, login, atendimento, imagensFechamento);
        } else if (!fechamento.getImagensConclusaoVisita()) {
            tirandoFoto = false;
            avancarParaMovimentacao();
        } else {
            atualizarPreview();

            FechInstRadioCardController.applyCardVisibility(
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE
            );
        }
    }

    @OnClick(R.id.voltarEquipamento)
    public void voltarEquipamentoEvent() {
        // Leaving the equipment list ends any scan mode. For an OPCIONAL rule it returns to the
        // yes/no question; otherwise it goes back toward the images.
        lendoCodigoBarras = false;
        if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            //Exibir card temEquipamento
            FechInstRadioCardController.applyCardVisibility(
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE
            );
        } else {
            voltarParaImagens();
        }
    }

    @OnClick(R.id.avancarEquipamento)
    public void avancarEquipamentoEvent() {
        // Needs at least one equipment unless the call already has a docEntry. Example: an empty
        // list with a null docEntry shows the warning and stays.
        if (equipamentos.size() < 1 && atendimento.getDocEntry() == null) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_equipamento_alert));
        } else {
            lendoCodigoBarras = false;
            dadosFechamento.setMovimentaEquipamento(true);
            // After equipment, the material rule picks the next card: SIM opens the material list
            // and reloads materials, OPCIONAL asks yes/no, and NAO or no stock movement goes to
            // the observation card.
            if (atendimento.getMovimentaEstoqueAtendimento() && !atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaMaterial(true);
                    atualizarMaterialSap();
                    FechInstRadioCardController.applyCardVisibility(
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.VISIBLE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE
                    );
                } else {
                    //Exibir card temMaterial
                    FechInstRadioCardController.applyCardVisibility(
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.VISIBLE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE
                    );
                }
            } else {
                //Exibir card observacao
                FechInstRadioCardController.applyCardVisibility(
                        View.GONE,
                        View.GONE,
                        View.GONE,
                        View.GONE,
                        View.GONE,
                        View.GONE,
                        View.GONE,
                        View.VISIBLE,
                        View.GONE,
                        View.GONE,
                        View.GONE
                );
            }
        }
    }

    @OnClick(R.id.voltarMaterial)
    public void voltarMaterialEvent() {
        // Back from the material list: an OPCIONAL material rule returns to its yes/no question;
        // otherwise to equipment when its rule allows it, else to the images.
        if (atendimento.getMovimentaEstoqueAtendimento()) {
            if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
                //Opcional a verificacao de materiais
                //Mostrar card movimentacao de material = Sim ou não
                FechInstRadioCardController.applyCardVisibility(
                        View.GONE,
                        View.GONE,
                        View.GONE,
                        View.GONE,
                        View.GONE,
                        View.VISIBLE,
                        View.GONE,
                        View.GONE,
                        View.GONE,
                        View.GONE,
                        View.GONE
                );
            } else {
                if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    mostrarMovimentacaoEquipamento();
                } else {
                    voltarParaImagens();
                }
            }
        } else {
            voltarParaImagens();
        }
    }

    @OnClick(R.id.avancarMaterial)
    public void avancarMaterialEvent() {
        // Blocked only when materials are marked to move, the list is empty and the call has no
        // docEntry.
        if (materiais.size() < 1 && atendimento.getDocEntry() == null && dadosFechamento.isMovimentaMaterial()) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_material_alert));
        } else {
            dadosFechamento.setMovimentaMaterial(true);
            //Exibir card observacao
            FechInstRadioCardController.applyCardVisibility(
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE,
                    View.GONE
            );
        }
    }

    @OnClick(R.id.voltarObservacaoFechamento)
    public void voltarObservacaoFechamentoEvent() {
        // Back from the observation card walks the stock steps in reverse, material first; for
        // closing types without stock movement nothing happens.
        if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            if (atendimento.getMovimentaEstoqueAtendimento()) {
                if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    mostrarMovimentacaoMaterial();
                } else {
                    if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                        mostrarMovimentacaoEquipamento();
                    } else {
                        voltarParaImagens();
                    }
                }
            } else {
                voltarParaImagens();
            }
        }
    }

    @OnClick(R.id.avancarObservacaoFechamento)
    public void avancarObservacaoFechamentoEvent() {
        // A blank or whitespace observation stops the flow here.
        if (obsFechamentoInsCon.getText().toString().trim().equals("")) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.deve_fornecer_observacao));
            return;
        }
        dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
        salvarDadosFechamento();
        // Next card order: billed services when Functions says billing applies, else the preview
        // when stock movement is allowed or images are settled, else back to the image card.
        if (Functions.hasExibeCobranca(fechamento, atendimento)) {
            FechInstRadioCardController.showCard(FechInstRadioCardController.FechamentoCardStep.ServicoCobrancaCard.getValue());
        } else if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            atualizarPreview();
            //Exibindo preview
            FechInstRadioCardController.applyCardVisibility(
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE
            );
        } else if (etapas.getAnexarImagem() || !fechamento.getImagensConclusaoVisita()) {
            atualizarPreview();
            //Exibindo preview
            FechInstRadioCardController.applyCardVisibility(
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE
            );
        } else {
            // Images are still required and missing, so the photo flag goes back on with the image
            // card.
            tirandoFoto = true;
            //Exibindo o card de imagem
            FechInstRadioCardController.applyCardVisibility(
                    View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE
            );
        }

    }

    @OnClick(R.id.avancarServico)
    public void avancarServicoEvent() {
        // The chosen services' ids replace the stored list; with none chosen the list is empty,
        // which montarEEnviarFechamento reads as no billed services.
        List<Long> servicosIds = new ArrayList<>();

        for (Servico servico : servicosSelecionados) {
            servicosIds.add(servico.getIdServico());
        }

        dadosFechamento.setServicosIds(servicosIds);

        Log.e("#avancarServicoEvent", "Entrou");

        // Same preview-or-images choice as after the observation.
        if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            atualizarPreview();
            //Exibindo preview
            FechInstRadioCardController.applyCardVisibility(
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE
            );
        } else if (etapas.getAnexarImagem() || !fechamento.getImagensConclusaoVisita()) {
            atualizarPreview();
            //Exibindo preview
            FechInstRadioCardController.applyCardVisibility(
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE
            );
        } else {
            tirandoFoto = true;
            //Exibindo o card de imagem
            FechInstRadioCardController.applyCardVisibility(
                    View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE
            );
        }
    }

    @OnClick(R.id.voltarServico)
    public void voltarServicoEvent() {
        //Marcando como visível o card de observação do fechamento
        FechInstRadioCardController.showCard(FechInstRadioCardController.FechamentoCardStep.ObservacaoFechamento.getValue());
    }

    @OnClick(R.id.adicionarServico)
    public void adicionarServicoEvent() {
        ServicoSelecaoUtil.abrirSelecaoServico(this, fechamento, servicosDisponiveis, servicosSelecionados, servicosLista);
    }

    @OnClick(R.id.voltarPreviewFechamento)
    public void voltarPreviewFechamentoEvent() {
        // Back from the preview: to the observation card, or to the image card when movement is
        // not allowed and images are not yet done.
        if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            //Voltar para o card OBSERVACAO
            FechInstRadioCardController.applyCardVisibility(
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE,
                    View.GONE
            );
        } else if (!etapas.getAnexarImagem()) {
            //Voltar para o card de imagem
            tirandoFoto = true;
            // The photo flag is set so the image card stays during later refreshes.
            FechInstRadioCardController.applyCardVisibility(
                    View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE
            );
        } else {
            //Voltar para o card OBSERVACAO
            FechInstRadioCardController.applyCardVisibility(
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE,
                    View.GONE
            );
        }
    }

    @OnClick(R.id.avancarPreviewFechamento)
    public void avancarPreviewFechamentoEvent() {
        // The confirmation cannot be dismissed by tapping outside; only confirm or cancel closes
        // it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.confirmar_dados));
        builder.setMessage(getString(R.string.confrimar_dados_fechamento))
                .setPositiveButton(getString(R.string.confirmar), (dialog, which) -> confirmarFechamento())
                .setNegativeButton(getString(R.string.cancelar), (dialog, which) -> {
                    //Cancela a operação
                });
        builder.create().show();
    }

    @OnClick(R.id.assinarNovamente)
    public void assinarNovamenteEvent() {
        // A new signature is requested only when no signature request is active.
        if (!assinaturaAtiva) {
            AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
        }
    }

    @OnClick(R.id.finalizarAtendimento)
    public void finalizarAtendimentoEvent() {
        // Sending needs a signature; the upload dialog shows while SapDispatcher sends the file.
        if (assinado) {
            alertaAnexarAssinatura.show();
            SapDispatcher.enviarAssinatura(this, login, atendimento, assinaturaFile);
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
        // Hands the call and login to Functions.atualizaAtendimentos.
        Functions.atualizaAtendimentos(this, atendimento, login);
    }

    //Adicionando a miniatura da imagem na grade de preview
    private void adicionarPreviewImagem(Bitmap fotoDocumento, int index) {
        // Inflated with no parent because the grid adds it at an explicit position below.
        View temp = LayoutInflater.from(this).inflate(R.layout.preview_imagem, null);
        // A generated id gives each thumbnail its own id.
        temp.setId(View.generateViewId());

        ImageView imageView = (ImageView) temp.findViewById(R.id.foto);
        // The status icon is the preview_imagem layout's R.id.icon.
        ImageView icon = (ImageView) temp.findViewById(androidx.media.R.id.icon);
        TextView tipo = (TextView) temp.findViewById(R.id.tipo);

        // Type label and upload icon come from the list entry at index, so the entry must be in
        // imagensFechamento before the thumbnail is built.
        tipo.setText(imagensFechamento.get(index).getTipo());

        if (imagensFechamento.get(index).isEnviada()) {
            icon.setImageDrawable(getDrawable(R.drawable.ic_ok_upload));
        } else {
            icon.setImageDrawable(getDrawable(R.drawable.ic_no_upload));
        }

        imageView.setImageBitmap(fotoDocumento);

        temp.setOnClickListener(this::onPreviewImagemClick);

        // Inserted at quantidadeImagens, the position the new image occupies in imagensFechamento.
        gridImagens.addView(temp, quantidadeImagens);
    }

    private void onPreviewImagemClick(View v) {
        // Finds the clicked thumbnail's grid position, which is also its index in
        // imagensFechamento.
        int i = 0;

        //Localizando a posição da miniatura clicada
        while (i < gridImagens.getChildCount()) {
            if (gridImagens.getChildAt(i).equals(v)) {
                break;
            } else {
                i++;
            }
        }

        exibirImagem(i);
    }

    private void exibirImagem(int posicao) {
        // Shows one image full screen with back and delete buttons. Example title: the second
        // image of type FACHADA reads "Imagem FACHADA: 2".
        FotoFechamento fotoFechamentoTemp = imagensFechamento.get(posicao);

        Dialog imageDialog = new Dialog(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_preview_imagem, null);

        TextView titulo = (TextView) dialogView.findViewById(R.id.titulo);
        titulo.setText(String.format("Imagem %s: %s", fotoFechamentoTemp.getTipo(), posicao + 1));

        Button voltar = (Button) dialogView.findViewById(R.id.voltar);
        voltar.setOnClickListener(v -> imageDialog.dismiss());

        Button excluir = (Button) dialogView.findViewById(R.id.excluir);
        excluir.setOnClickListener(v -> excluirImagem(posicao, imageDialog));

        ImageView image = (ImageView) dialogView.findViewById(R.id.imagem);
        // Decodes the image at a reduced size that still covers 380x350, then scales it to 380x350
        // for the dialog.
        Bitmap compress = ImagemUtil.carregarReduzida(fotoFechamentoTemp.getArquivo(), 380, 350);
        image.setImageBitmap(compress);

        imageDialog.setContentView(dialogView);

        // Without a window the dialog cannot be styled or sized, so it stops here.
        if (imageDialog.getWindow() == null) {
            throw new AssertionError();
        }
        imageDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.cinza_translucido));

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The dialog is stretched to the full display size so the translucent background covers
        // the screen.
        imageDialog.getWindow().setLayout(size.x, size.y);

        imageDialog.show();
    }

    private void excluirImagem(int posicao, Dialog imageDialog) {
        // Deletes the image at posicao from every structure: its first matching saved path, one
        // entry of its type, its grid thumbnail and its list entry. The count drops by one and the
        // add button returns, since the total is now below the maximum.
        if (imagensFechamento.size() > 0) {
            //Removendo a imagem das imagens salvas
            int index = 0;
            boolean exclui = false;
            String imagemExcluir = imagensFechamento.get(posicao).getArquivo().getAbsolutePath();
            // Matched by absolute path; an image never saved (no match) only leaves the screen
            // lists.
            for (ImagemSalva temp : imagensSalvas.getImagens()) {
                if (temp.getCaminho().equals(imagemExcluir)) {
                    exclui = true;
                    break;
                }
                index++;
            }
            if (exclui) {
                imagensSalvas.getImagens().remove(index);
            }

            //Removendo o tipo da imagem
            index = 0;
            exclui = false;
            String tipo = imagensFechamento.get(posicao).getTipo();
            // Only the first entry of that type is removed, so other images of the same type still
            // count toward the mandatory types.
            for (String temp : tiposImagensAdicionados) {
                if (temp.equals(tipo)) {
                    exclui = true;
                    break;
                }
                index++;
            }
            if (exclui) {
                tiposImagensAdicionados.remove(index);
            }

            salvarImagensSalvas();

            // The grid child and the list entry are removed at the same index, keeping both in
            // step.
            gridImagens.removeViewAt(posicao);
            imagensFechamento.remove(posicao);
            quantidadeImagens--;

            addImageDocumento.setVisibility(View.VISIBLE);
        }
        imageDialog.dismiss();
    }

    private void exibirSelecaoImagem() {
        // Opens a full-screen picker with one radio option per image type; mandatory types carry a
        // suffix that the gallery and camera handlers strip before use.
        Dialog imageDialog = new Dialog(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_selecionar_imagem, null);

        RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.radioGroup);
        List<RadioButton> radioButtons = new ArrayList<>();

        //Criando uma opção para cada tipo de imagem
        for (String tipo : tiposImagens) {
            RadioButton radioButton = new RadioButton(this);
            // A type is marked mandatory when the closing type's image list contains it; with no
            // list, nothing is marked.
            if (fechamento.getImagensFechamento() != null && fechamento.getImagensFechamento().size() > 0) {
                if (fechamento.getImagensFechamento().contains(tipo)) {
                    radioButton.setText(String.format("%s (*OBRIGATÓRIO)", tipo));
                } else {
                    radioButton.setText(tipo);
                }
            } else {
                radioButton.setText(tipo);
            }
            radioGroup.addView(radioButton);
            radioButtons.add(radioButton);
        }

        dialogView.findViewById(R.id.galeria).setOnClickListener(v -> selecionarImagemGaleria(radioButtons, radioGroup, imageDialog));
        dialogView.findViewById(R.id.tirarFoto).setOnClickListener(v -> selecionarTipoFoto(radioButtons, radioGroup, imageDialog));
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

    private void selecionarImagemGaleria(List<RadioButton> radioButtons, RadioGroup radioGroup, Dialog imageDialog) {
        // Uses the checked radio option's text, minus the mandatory suffix, as the type. With
        // nothing checked it only warns and keeps the dialog open.
        String texto = "PADRAO";
        boolean ok = false;
        for (RadioButton temp : radioButtons) {
            if (radioGroup.getCheckedRadioButtonId() == temp.getId()) {
                texto = temp.getText().toString().replace(" (*OBRIGATÓRIO)", "");
                ok = true;
                break;
            }
        }

        if (ok) {
            // Stored for onActivityResult, since the gallery result carries no type.
            ultimoTipoImagem = texto.trim().equals("") ? "PADRAO" : texto.trim();

            Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getIntent.setType("image/*");

            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.setType("image/*");

            // The chooser wraps a content request and offers the gallery pick as an extra initial
            // option, then is wrapped in a second chooser before launch.
            Intent chooserIntent = Intent.createChooser(getIntent, getString(R.string.selecione_imagem));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});

            startActivityForResult(Intent.createChooser(chooserIntent, getString(R.string.selecione_imagem)), CodigoRequisicaoEnum.GALERIA.getValor());
            imageDialog.dismiss();
        } else {
            Functions.alertInfor(radioGroup, getString(R.string.deve_selecionar_tipo_foto));
        }
    }

    private void selecionarTipoFoto(List<RadioButton> radioButtons, RadioGroup radioGroup, Dialog imageDialog) {
        // Same type resolution as the gallery path, but passes the type straight to tirarFoto.
        String texto = "PADRAO";
        boolean ok = false;
        for (RadioButton temp : radioButtons) {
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
    public void addImageDocumentoEvent(View view) {
        // The picker opens only when PermissaoUtil reports the permissions are granted.
        boolean abrirDialogo = PermissaoUtil.verificarPermissoes(this, this);
        if (abrirDialogo) {
            exibirSelecaoImagem();
        }
    }

    private void confirmarFechamento() {
        // Shows the progress dialog and posts the work to the main thread's queue, so the dialog
        // is drawn before the closing is assembled.
        alertaPreviewFechamento.show();

        Handler handler = new Handler();
        handler.post(this::montarEEnviarFechamento);
    }

    private void montarEEnviarFechamento() {
        // Completes dadosFechamento with branch, cost centre, start time, technician and closing
        // code, decides billing, packs the stock lists and builds justification and observation.
        // It saves, marks the closing step done, then either waits for a signature or sends.
        if (dadosFechamento == null) {
            dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }

        dadosFechamento.setIdFilialSap(atendimento.getIdFilialSap());
        dadosFechamento.setCentroDeCusto(atendimento.getEnderecoContrato().getCentroDeCusto());
        dadosFechamento.setInicioAtividade(DataUtil.formatarDataEnvio(statusTecnico.getInicioAtividade()));
        dadosFechamento.setCodTecnico(login.getCodTecnico());
        dadosFechamento.setCodFechamento(fechamento.getCodFechamento());

        // Billing: for closing types with visit billing, an unsolved closing on a call that bills
        // unproductive visits gives "S"; otherwise "S" only when services were chosen, else "N".
        // Types without visit billing give "N".
        String cobrancaPadrao = "N";
        if (fechamento != null && fechamento.getGeraCobrancaVisita()) {
            if (!fechamento.isSolucionado() && atendimento.isEmiteCobrancaVisitaImprodutiva())
                dadosFechamento.setGeraCobranca("S");
            else
                dadosFechamento.setGeraCobranca(dadosFechamento.getServicosIds() != null && dadosFechamento.getServicosIds().size() > 0 ? "S" : cobrancaPadrao);
        } else {
            dadosFechamento.setGeraCobranca("N");
        }

        // Upgrade/downgrade calls with at least one equipment are billed regardless of the rule
        // above. Example: no services chosen and one equipment still gives "S".
        if (atendimento.getTipoServico().contains(TipoServicoEnum.UPGRADE_DOWNGRADE.getValor()) && equipamentos.size() >= 1) {
            dadosFechamento.setGeraCobranca("S");
        }

        if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            //Validando as listas de Material/equipamentos
            if (dadosFechamento.isMovimentaMaterial() && !materiais.isEmpty()) {
                if (login.getIntegraSap()) {
                    dadosFechamento.setMateriais(materiais);
                } else {
                    List<MovimentacaoMaterial> movimentacaoMaterials = new ArrayList<>();
                    for (Material mat : materiais) {
                        movimentacaoMaterials.add(new MovimentacaoMaterial(mat.getCodMaterial(), mat.getQuantidadeMaterial()));
                    }
                    dadosFechamento.setMovimentacaoMateriais(movimentacaoMaterials);
                }
                dadosFechamento.setMovimentaMaterial(true);
            } else {
                dadosFechamento.setMovimentaMaterial(false);
            }

            // Equipment follows the same rule as materials, sending product codes only when
            // integraSap is off.
            if (dadosFechamento.isMovimentaEquipamento() && !equipamentos.isEmpty()) {
                if (login.getIntegraSap()) {
                    dadosFechamento.setEquipamentos(equipamentos);
                } else {
                    List<MovimentacaoEquipamento> movimentacaoEquipamentos = new ArrayList<>();
                    for (Equipamento equi : equipamentos) {
                        movimentacaoEquipamentos.add(new MovimentacaoEquipamento(equi.getCodProduto()));
                    }

                    dadosFechamento.setMovimentacaoEquipamentos(movimentacaoEquipamentos);
                }
                dadosFechamento.setMovimentaEquipamento(true);
            } else {
                dadosFechamento.setMovimentaEquipamento(false);
            }
        }

        // A reschedule formats both justification and observation with the MOTIVO_REAGENDAMENTO
        // template, filling in the existing text (or empty) and the closing description.
        if (FechamentoRegras.isReagendamento(fechamento)) {
            String justificativa;
            if (atendimento.getJustificativaReagendamento() != null && !atendimento.getJustificativaReagendamento().equals("")) {
                justificativa = atendimento.getJustificativaReagendamento();
            } else {
                justificativa = "";
            }
            justificativa = String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(), justificativa, fechamento.getDescricaoFechamento());

            dadosFechamento.setJustificativa(justificativa);

            String observacao;
            if (atendimento.getObservacao() == null) {
                observacao = "";
            } else {
                observacao = atendimento.getObservacao();
            }

            observacao = String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(), observacao, fechamento.getDescricaoFechamento());

            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setJustificativa(justificativa);

            dadosFechamento.setObservacao(observacao);
        } else {
            // Completed visits format the justification with the technician's name; other types
            // clear it. Both keep the typed observation.
            if (FechamentoRegras.isAtendimentoRealizado(fechamento)) {
                String justificativa;
                if (atendimento.getJustificativaReagendamento() != null && !atendimento.getJustificativaReagendamento().equals("")) {
                    justificativa = atendimento.getJustificativaReagendamento();
                } else {
                    justificativa = "";
                }
                justificativa = String.format(ConstanteEnum.TECNICO_REALIZOU_ATENDIMENTO.getValor(), justificativa, login.getNomeTecnico());

                dadosFechamento.setJustificativa(justificativa);

                dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
            } else {
                dadosFechamento.setJustificativa("");
                dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
            }
        }

        // The technician's own text is always stored separately, even when the observation was
        // replaced by the reschedule text.
        dadosFechamento.setObservacaoTecnico(obsFechamentoInsCon.getText().toString());

        // The data is saved before the closing step is marked done, so a restart never finds the
        // step done without its data.
        DadosFechamentoRepository.salvar(dadosFechamento);

        etapas.setFechamento(true);

        tipoFechamento.setEnabled(false);

        salvarEtapas();

        tipoFechamento.setEnabled(false);
        cobrancaServico.setEnabled(false);

        alertaPreviewFechamento.dismiss();

        // Signature required: request one unless active or already taken, and show the signature
        // card; otherwise send at once.
        if (fechamento.getAssinaturaDigitalObrigatoria()) {
            //Abrir assinatura
            if (!assinaturaAtiva && !assinado) {
                AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
            }
            //Finalizando...
            FechInstRadioCardController.applyCardVisibility(
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE
            );
        } else {
            if (!FechamentoRegras.permiteMovimentacao(fechamento)) {
                if (fechamento.getAssinaturaDigitalObrigatoria()) {
                    //Abrir assinatura
                    if (!assinaturaAtiva && !assinado) {
                        AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
                    }
                    //Finalizando...
                    FechInstRadioCardController.applyCardVisibility(
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.VISIBLE,
                            View.GONE
                    );
                } else {
                    enviarFechamento();
                }
            } else {
                enviarFechamento();
            }
        }
    }

    /**
     * Shows the sending dialog, then passes the assembled data to SapDispatcher.
     */
    private void enviarFechamento() {
        alertaFechamento.show();
        SapDispatcher.enviarFechamento(this, login, dadosFechamento);
    }

    /**
     * Copies the current repeater, gateway and interface ids onto the call, updates the activation
     * interface and preview, and saves both records; all three selections must be set.
     */
    public void sincronizarInterface() {
        //Sincronizando...
        atendimento.setIdRepetidora(repetidoraSelecionada.getId());
        atendimento.setIdGateway(gatewaySelecionado.getId());
        atendimento.setIdInterface(interfaceSelecionada.getId());

        ativarPlano.getDadosAtivacao().setIDInterface(interfaceSelecionada.getId().toString());

        //Exibindo preview da Interface
        interfacePreview.setText(interfaceSelecionada.toString());

        salvarAtendimento();
        salvarAtivarPlano();
    }

    public void salvarAtendimento() {
        AtendimentoRepository.salvar(atendimento);
    }

    /**
     * Back from the yes/no equipment question goes to the images, if they are still pending.
     */
    @OnClick(R.id.voltarTemMovimentacao)
    public void voltarTemMovimentacaoEvent() {
        voltarParaImagens();
    }

    @OnClick(R.id.voltarTemMovimentacaoMaterial)
    public void voltarTemMovimentacaoMaterialEvent() {
        // Back from the yes/no material question returns to equipment unless its rule is NAO.
        if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            mostrarMovimentacaoEquipamento();
        } else {
            voltarParaImagens();
        }
    }

    @OnClick(R.id.avancarTemMovimentacao)
    public void avancarTemMovimentacaoEvent() {
        // Yes opens the equipment list; No follows the material rule as avancarEquipamentoEvent
        // does. With neither option checked nothing moves, but the data is still saved.
        if (groupSimNao.getCheckedRadioButtonId() == simMov.getId()) {
            dadosFechamento.setMovimentaEquipamento(true);
            //Exibir card movimentaEquipamento
            FechInstRadioCardController.applyCardVisibility(
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE
            );
        } else {
            if (groupSimNao.getCheckedRadioButtonId() == naoMov.getId()) {
                dadosFechamento.setMovimentaEquipamento(false);
                if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                        dadosFechamento.setMovimentaMaterial(true);
                        atualizarMaterialSap();
                        FechInstRadioCardController.applyCardVisibility(
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.VISIBLE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE
                        );
                    } else {
                        //Exibir card temMaterial
                        FechInstRadioCardController.applyCardVisibility(
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.VISIBLE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE
                        );
                    }
                } else {
                    //Exibir card observacao
                    FechInstRadioCardController.applyCardVisibility(
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.VISIBLE,
                            View.GONE,
                            View.GONE,
                            View.GONE
                    );
                }
            }
        }

        salvarDadosFechamento();
    }

    @OnClick(R.id.avancarTemMovimentacaoMaterial)
    public void avancarTemMovimentacaoMaterialEvent() {
        // Yes marks materials to move and reloads them; any other state, unchecked included,
        // counts as No and goes to the observation card.
        if (groupSimNaoMaterial.getCheckedRadioButtonId() == simMovMaterial.getId()) {
            dadosFechamento.setMovimentaMaterial(true);
            atualizarMaterialSap();
            FechInstRadioCardController.applyCardVisibility(
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE
            );
        } else {
            dadosFechamento.setMovimentaMaterial(false);
            //Exibir card observacao
            FechInstRadioCardController.applyCardVisibility(
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE,
                    View.GONE
            );
        }
        salvarDadosFechamento();
    }

    /**
     * Returns to the list when equipment was marked to move, otherwise to the yes/no question.
     */
    private void mostrarMovimentacaoEquipamento() {
        if (dadosFechamento.isMovimentaEquipamento()) {
            //Exibir card movimentaEquipamento
            FechInstRadioCardController.applyCardVisibility(
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE
            );
        } else {
            //Exibir card temEquipamento
            FechInstRadioCardController.applyCardVisibility(
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE
            );
        }
    }

    /**
     * Same choice as mostrarMovimentacaoEquipamento, for materials.
     */
    private void mostrarMovimentacaoMaterial() {
        if (dadosFechamento.isMovimentaMaterial()) {
            //Exibir card movimentaMaterial
            FechInstRadioCardController.applyCardVisibility(
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE
            );
        } else {
            //Exibir card temMaterial
            FechInstRadioCardController.applyCardVisibility(
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE
            );
        }
    }

    /**
     * Shows the image card only when images are required and not yet done; otherwise the visible
     * card does not change.
     */
    private void voltarParaImagens() {
        if (fechamento.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
            tirandoFoto = true;
            //Voltar para o card Imagem
            FechInstRadioCardController.applyCardVisibility(
                    View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE
            );
        }
    }

    /**
     * Picks the first stock card by the call's rules: equipment SIM opens the list and OPCIONAL
     * asks first; with equipment NAO the material rule decides the same way. A call that does not
     * move stock shows a notice and goes to the observation card.
     */
    public void avancarParaMovimentacao() {
        if (atendimento.getMovimentaEstoqueAtendimento()) {
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamento(true);
                    //Exibir card movimentaEquipamento
                    FechInstRadioCardController.applyCardVisibility(
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.VISIBLE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE
                    );
                } else { //OPCIONAL
                    //Exibir card temEquipamento
                    FechInstRadioCardController.applyCardVisibility(
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.VISIBLE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE
                    );
                }
            } else {
                if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                        dadosFechamento.setMovimentaMaterial(true);
                        atualizarMaterialSap();
                        FechInstRadioCardController.applyCardVisibility(
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.VISIBLE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE
                        );
                    } else {
                        //Exibir card temMaterial
                        FechInstRadioCardController.applyCardVisibility(
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.VISIBLE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE
                        );
                    }
                } else {
                    //Exibir card observacao
                    FechInstRadioCardController.applyCardVisibility(
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.VISIBLE,
                            View.GONE,
                            View.GONE,
                            View.GONE
                    );
                }
            }
        } else {
            Functions.DialogPers(FechInstRadioActivity.this, "Atendimento marcado para não movimentar estoque.", "Entendi");
            //Exibir card observacao
            FechInstRadioCardController.applyCardVisibility(
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE,
                    View.GONE
            );
        }
    }

    /**
     * Material refresh runs only without integraSap, with its dialog shown while SapDispatcher
     * loads.
     */
    public void atualizarMaterialSap() {
        if (!login.getIntegraSap()) {
            alertaAtualizandoMaterial.show();
            SapDispatcher.buscarMateriais(FechInstRadioActivity.this, login);
        }
    }

    public AtivarPlano getAtivarPlano() {
        return ativarPlano;
    }

    public Etapas getEtapas() {
        return etapas;
    }

    public Dialog getDialogDados() {
        return alertaDados;
    }

    public void setDialogDados(Dialog alertaDados) {
        this.alertaDados = alertaDados;
    }

    public void setDialogConectado(Dialog alertaConectado) {
        this.alertaConectado = alertaConectado;
    }

    public Dialog getDialogAssinatura() {
        return alertaAnexarAssinatura;
    }

    public void setDialogAnexarAssinatura(Dialog alertaAnexarAssinatura) {
        this.alertaAnexarAssinatura = alertaAnexarAssinatura;
    }

    public void setAssinado(Boolean assinado) {
        this.assinado = assinado;
    }

    public ImageView getPreviewAssinatura() {
        return previewAssinatura;
    }

    public File getAssinaturaFile() {
        return assinaturaFile;
    }

    public void setAssinaturaFile(File assinaturaImagem) {
        this.assinaturaFile = assinaturaImagem;
    }

    public Dialog getDialogSelecaoImagem() {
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

    public Button getFinalizarAtendimento() {
        return finalizarAtendimento;
    }

    public DadosFechamento getDadosFechamento() {
        return dadosFechamento;
    }

    public Dialog getDialogFechamento() {
        return alertaFechamento;
    }

    public void setDialogFechamento(Dialog alertaFechamento) {
        this.alertaFechamento = alertaFechamento;
    }

    public StatusTecnicoAtendimento getStatusTecnico() {
        return statusTecnico;
    }

    public void setAssinaturaAtiva(boolean assinaturaAtiva) {
        this.assinaturaAtiva = assinaturaAtiva;
    }

    public void setTiposImagens(List<String> tiposImagens) {
        this.tiposImagens = tiposImagens;
    }

    public void setDialogPreviewFechamento(Dialog dialogPreviewFechamento) {
        this.alertaPreviewFechamento = dialogPreviewFechamento;
    }

    public Dialog getDialogAtualizandoAtendimento() {
        return alertaAtualizandoAtendimento;
    }

    public void setDialogAtualizandoAtendimento(Dialog dialogAtualizandoAtendimento) {
        this.alertaAtualizandoAtendimento = dialogAtualizandoAtendimento;
    }

    public void setTirandoFoto(Boolean tirandoFoto) {
        this.tirandoFoto = tirandoFoto;
    }

    public LinearLayout getTesteConexaoLayout() {
        return testeConexaoLayout;
    }

    public Button getVerificarNovamenteButton() {
        return verficarNovamente;
    }

    /**
     * Replaces the repeater catalog; carregarRepetidoras reads it when rebuilding the spinner.
     */
    public void setRepetidoras(RepetidoraCatalogo repetidoras) {
        this.repetidoras = repetidoras;
    }

    public void setGateways(GatewayCatalogo gateways) {
        this.gateways = gateways;
    }

    public Repetidora getRepetidoraSelecionada() {
        return repetidoraSelecionada;
    }

    public InterfaceItem getInterfaceSelecionada() {
        return interfaceSelecionada;
    }

    public void setInterfaceSelecionada(InterfaceItem interfaceSelecionada) {
        this.interfaceSelecionada = interfaceSelecionada;
    }

    public Dialog getDialogObtendoSinal() {
        return alertaObtendoSinal;
    }

    public void setDialogObtendoSinal(Dialog dialogObtendoSinal) {
        this.alertaObtendoSinal = dialogObtendoSinal;
    }

    public Dialog getDialogAnexarImagens() {
        return alertaAnexarImagens;
    }

    public void setDialogAnexarImagens(Dialog dialogAnexarImagens) {
        this.alertaAnexarImagens = dialogAnexarImagens;
    }

    public void setDialogAtualizandoMaterial(Dialog dialogAtualizandoMaterial) {
        this.alertaAtualizandoMaterial = dialogAtualizandoMaterial;
    }

    public Dialog getDialogObtendoAssinatura() {
        return alertaObtendoAssinatura;
    }

    public void setDialogObtendoAssinatura(Dialog dialogObtendoAssinatura) {
        this.alertaObtendoAssinatura = dialogObtendoAssinatura;
    }

    public GatewayItem getGatewaySelecionado() {
        return gatewaySelecionado;
    }

    public Button getAvancarAtivarPlano() {
        return avancarAtivarPlano;
    }

    public void setDialogMovimentacaoSAP(Dialog dialog) {
        this.alertaMovimentacaoSAP = dialog;
    }

    public void setDialogObtendoEquipamento(Dialog dialog) {
        this.alertaObtendoEquipamento = dialog;
    }

    public Dialog getDialogAtualizandoMaterial() {
        return alertaAtualizandoMaterial;
    }

    public Login getLogin() {
        return login;
    }

    public RecyclerView getMateriaisLista() {
        return materiaisLista;
    }

    public EquipamentosAutoCompleteAdapter getAdapterEquipamentos() {
        return equipamentosAdapter;
    }

    public List<Material> getMateriais() {
        return materiais;
    }

    public void setEquipamentoSelecionado(Equipamento equipamentoSelecionado) {
        this.equipamentoSelecionado = equipamentoSelecionado;
    }

    public DrawerLayout getDrawer() {
        return drawer;
    }

    /**
     * Dismisses the data dialog, detaches the card controller from this instance and unbinds the
     * views, after which every bound field is null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (alertaDados != null)
            alertaDados.dismiss();
        FechInstRadioCardController.releaseActivity();
        unbinder.unbind();
    }

    /**
     * Example: no choice yet (null) reports position 0.
     */
    public Integer getCobranca() {
        return this.cobranca != null ? this.cobranca : 0;
    }

    /**
     * Stores the previous billing position; when billing is "N", the chosen service id is cleared,
     * since an unbilled closing carries no service.
     */
    public void setCobrancaAnterior(Integer cobrancaAnterior) {
        this.cobranca = cobrancaAnterior;
        if ("N".equals(dadosFechamento.getGeraCobranca()))
            dadosFechamento.setIdServico(null);
    }
}

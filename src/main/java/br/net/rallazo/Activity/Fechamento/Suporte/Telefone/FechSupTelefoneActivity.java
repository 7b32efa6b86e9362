package br.net.rallazo.Activity.Fechamento.Suporte.Telefone;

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

import br.net.rallazo.Activity.Fragment.CadastraEquipamentoRetirada;
import br.net.rallazo.Activity.Fragment.RealizaProvisionamento;
import br.net.rallazo.Activity.Fragment.VerificaEquipamentoFragment;
import br.net.rallazo.Activity.helper.fechamento.instalacao.FechamentoRegras;
import br.net.rallazo.Activity.suporte.dialog.SuporteDialogs;
import br.net.rallazo.Adapter.OnCobrancaSelecionadaListener;
import br.net.rallazo.Adapter.OnModeloOnuSelecionadoListener;
import br.net.rallazo.Adapter.EquipamentoClienteSelectedListener;
import br.net.rallazo.Adapter.TipoFornecedorAdapter;
import br.net.rallazo.Adapter.autocomplete.EquipamentosAutoCompleteAdapter;
import br.net.rallazo.Adapter.servico.OnServicoSelecionadoListener;
import br.net.rallazo.Adapter.fechamento.OnTipoFechamentoSelecionadoListener;
import br.net.rallazo.Class.API.ApiResponse;
import br.net.rallazo.Class.API.BuscaServicosResponse;
import br.net.rallazo.Class.Atendimento.Atendimento;
import br.net.rallazo.Class.Atendimento.Fechamento;
import br.net.rallazo.Class.Atendimento.FornecedorEquipamento;
import br.net.rallazo.Class.Atendimento.Servico;
import br.net.rallazo.Class.Atendimento.StatusTecnicoAtendimento;
import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;
import br.net.rallazo.Class.Estoque.Equipamento.PatrimonioTecnico;
import br.net.rallazo.Class.Estoque.Material.Material;
import br.net.rallazo.Class.Fechamento.ConfiguracaoOnuResponse;
import br.net.rallazo.Class.Fechamento.DadosFechamento;
import br.net.rallazo.Class.Fechamento.Estoque.MovimentacaoEquipamento;
import br.net.rallazo.Class.Fechamento.Estoque.MovimentacaoMaterial;
import br.net.rallazo.Class.Fechamento.Etapas;
import br.net.rallazo.Class.Fechamento.Imagem.FotoFechamento;
import br.net.rallazo.Class.Fechamento.Imagem.ImagemSalva;
import br.net.rallazo.Class.Fechamento.Imagem.ImagensSalvas;
import br.net.rallazo.Class.Fechamento.modeloOnu.ModeloOnu;
import br.net.rallazo.Class.Fechamento.modeloOnu.RetornoModeloOnu;
import br.net.rallazo.Class.Tecnico.Login;
import br.net.rallazo.Enum.CodigoRequisicaoEnum;
import br.net.rallazo.Enum.ConstanteEnum;
import br.net.rallazo.Enum.OpcaoMovimentacaoEnum;
import br.net.rallazo.Enum.StatusContratoEnum;
import br.net.rallazo.Enum.TipoServicoEnum;
import br.net.rallazo.Util.DataUtil;
import br.net.rallazo.Util.Functions;
import br.net.rallazo.Util.ImagemUtil;
import br.net.rallazo.Util.PermissaoUtil;
import br.net.rallazo.Util.dialogs.assinatura.AssinaturaHelper;
import br.net.rallazo.Util.dialogs.assinatura.VisualizacaoOsUtil;
import br.net.rallazo.Util.dialogs.leitor.LeitorCodigoBarras;
import br.net.rallazo.Util.dialogs.estoque.MacAddressHelper;
import br.net.rallazo.Util.dialogs.estoque.SelecaoMaterialUtil;
import br.net.rallazo.Util.dialogs.servico.ServicoSelecaoUtil;
import br.net.rallazo.api.rest.AutenticacaoApi;
import br.net.rallazo.api.rest.BuscaServicosApi;
import br.net.rallazo.api.rest.OnuApi;
import br.net.rallazo.service.ContratoService;
import br.net.rallazo.data.equipment.loading.SapDispatcher;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.atendimento.StatusTecnicoRepository;
import br.net.rallazo.repository.estoque.EquipamentoRepository;
import br.net.rallazo.repository.estoque.MaterialDao;
import br.net.rallazo.repository.fechamento.DadosFechamentoRepository;
import br.net.rallazo.repository.fechamento.EtapasRepository;
import br.net.rallazo.repository.fechamento.ImagensSalvasRepository;
import br.net.rallazo.repository.tecnico.LoginRepository;
import br.net.rallazo.ui.estoque.adapter.EquipamentoClienteAdapter;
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
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

/**
 * Extends AppCompatActivity so it can install the support toolbar and show DialogFragments such as
 * RealizaProvisionamento and VerificaEquipamentoFragment through getSupportFragmentManager.
 */
public class FechSupTelefoneActivity extends AppCompatActivity implements OnTipoFechamentoSelecionadoListener.Tela,
        OnCobrancaSelecionadaListener.Tela, OnServicoSelecionadoListener.Tela, EquipamentoClienteSelectedListener.Tela,
        OnModeloOnuSelecionadoListener.Tela, TipoFornecedorAdapter.Tela, EquipamentosListaAdapter.Tela,
        MateriaisListaAdapter.Tela, EquipamentoClienteAdapter.Tela, CadastraEquipamentoRetirada.Tela,
        RealizaProvisionamento.Tela {

    /**
     * Loaded once in onCreate. Its getIntegraSap flag splits almost every stock step into two
     * paths: one keeps whole Equipamento and Material objects, the other keeps only movement
     * records built from product and material codes.
     */
    private Login login;
    private Unbinder unbinder;
    /**
     * The visit being closed, looked up by the intent code. Its RegraMovimentacao strings decide
     * which movement steps appear, and salvarAtendimento writes it back whenever the activity
     * pauses or leaves.
     */
    private Atendimento atendimento;
    /**
     * Persisted step flags (images sent, closing generated, signature, signed OS, serial
     * required). It stays null until onStart, so nothing that reads it may run earlier.
     */
    private Etapas etapas;
    /**
     * Payload that is built up across the steps and sent at the end. It is created fresh in
     * onStart when the repository has none for this visit.
     */
    private DadosFechamento dadosFechamento;
    /**
     * Closing type chosen in the spinner. It is set by selecionarTipoFechamento or restored in
     * configurarSpinnersFechamento, and most step handlers dereference it, so they assume a type
     * was chosen first.
     */
    private Fechamento fechamento;
    /**
     * Technician equipment picked in the autocomplete, either by a click or by
     * setEquipamentoTecnicoSelecionado. adicionaEquipamentoEvent consumes it.
     */
    private Equipamento equipamentoSelecionado;
    /**
     * Holds the technician's available equipment. Items leave this adapter when they are added to
     * equipamentos and return when removed, so one product is never offered and listed at the same
     * time.
     */
    private EquipamentosAutoCompleteAdapter adapterEquipamentoAutoComplete;
    /**
     * Customer equipment still available to pick. It exists only after
     * configurarEquipamentosCliente has run with the list fetched by buscarContrato.
     */
    private ArrayAdapter<Equipamento> adapterEquipamentoCliente;
    /**
     * These list instances are handed to the RecyclerView adapters in configurarListas. After
     * every change the code calls atualizarLista and notifyDataSetChanged so the screen follows
     * the list.
     */
    private List<Equipamento> equipamentos;
    private List<Material> materiais;
    private List<Servico> servicos;
    /**
     * Services ticked in the selection dialog. avancarServicoEvent copies their ids into
     * dadosFechamento.
     */
    private List<Servico> servicosSelecionados;
    private FornecedorEquipamento fornecedorSelecionado;
    private List<Equipamento> equipamentosCliente;
    private Equipamento equipamentoClienteSelecionado;
    /**
     * The dialogs are not built here. They arrive through the public setters and are only shown or
     * dismissed here, so the matching setter must run before any show call.
     */
    private Dialog alertaEquipamentosCliente;
    private Dialog alertaObtendoEquipamento;
    private Dialog alertaObtendoMaterial;
    private Dialog alertaFechamento;
    private Dialog atualizandoAtendimento;
    private Dialog alertaAnexarImagens;
    private Dialog alertaAnexarAssinatura;
    private Dialog alertaObtendoAssinatura;
    private Dialog alertaMovimentacaoSAP;
    private Dialog alertaPreviewFechamento;
    /**
     * Signature image file. It is restored from ImagensSalvas in carregarDadosSalvos, and
     * vincularAssinatura copies its path back there on pause.
     */
    private File assinaturaFile;
    /**
     * Start time of the visit. It fills dataHoraChegada and becomes inicioAtividade in the
     * payload.
     */
    private StatusTecnicoAtendimento statusTecnico;
    private ModeloOnu modeloOnu;
    /**
     * Index of the restored or chosen closing type in the spinner; it stays null until one is
     * known.
     */
    private Integer posicaoFechamento;
    /**
     * Last charge-spinner position. getCobrancaAnterior reports 0 while it is still null.
     */
    private Integer cobrancaPosicao;
    @BindView(R.id.tipoFechamento)
    Spinner tipoFechamento;
    @BindView(R.id.cobrancaServico)
    Spinner cobrancaServico;
    @BindView(R.id.criarEquipamento)
    Button criarEquipamento;

    @BindView(R.id.modelo_onu)
    Spinner modeloOnuSpinner;
    @BindView(R.id.dadosMapeamento)
    CardView dadosMapeamentoCard;
    @BindView(R.id.avancarDadosMapeamento)
    Button avancarDadosMapeamento;

    @BindView(R.id.assinaturaFechamento)
    CardView assinaturaFechamentoCard;
    @BindView(R.id.finalizarAtendimento)
    Button finalizarAtendimento;
    @BindView(R.id.provisionarEquipamento)
    Button provisionarEquipamento;

    @BindView(R.id.verificarEquipamento)
    Button verificarEquipamento;
    @BindView(R.id.previewAssinatura)
    ImageView previewAssinatura;

    @BindView(R.id.imagensFechamento)
    CardView imagensFechamentoCard;
    @BindView(R.id.gridDocumentos)
    GridLayout gridImagens;
    @BindView(R.id.addImageDocumento)
    LinearLayout addImageDocumento;
    @BindView(R.id.avancarImagem)
    Button avancarImagem;
    @BindView(R.id.voltarImagem)
    Button voltarImagem;

    @BindView(R.id.dataHoraChegada)
    TextView dataHoraChegada;

    @BindView(R.id.groupSimNao)
    RadioGroup groupSimNao;
    @BindView(R.id.groupSimNaoMaterial)
    RadioGroup groupSimNaoMaterial;
    @BindView(R.id.groupSimNaoEquiCliente)
    RadioGroup groupSimNaoEquiCliente;
    @BindView(R.id.simMov)
    RadioButton simMov;
    @BindView(R.id.naoMov)
    RadioButton naoMov;
    @BindView(R.id.simMovMaterial)
    RadioButton simMovMaterial;
    @BindView(R.id.naoMovMaterial)
    RadioButton naoMovMaterial;
    @BindView(R.id.simMovEquiCliente)
    RadioButton simMovEquiCliente;
    @BindView(R.id.naoMovEquiCliente)
    RadioButton naoMovEquiCliente;
    @BindView(R.id.avancarTemMovimentacao)
    Button avancarTemMovimentacao;
    @BindView(R.id.avancarTemMovimentacaoMaterial)
    Button avancarTemMovimentacaoMaterial;
    @BindView(R.id.avancarTemMovimentacaoEquiCliente)
    Button avancarTemMovimentacaoEquiCliente;
    @BindView(R.id.voltarTemMovimentacao)
    Button voltarTemMovimentacao;
    @BindView(R.id.voltarTemMovimentacaoMaterial)
    Button voltarTemMovimentacaoMaterial;
    @BindView(R.id.voltarTemMovimentacaoEquiCliente)
    Button voltarTemMovimentacaoEquiCliente;
    @BindView(R.id.temMovimentacaoEquipamento)
    CardView temMovimentacaoEquipamentoCard;
    @BindView(R.id.temMovimentacaoMaterial)
    CardView temMovimentacaoMaterialCard;
    @BindView(R.id.temMovimentacaoEquipamentoCliente)
    CardView temMovimentacaoEquipamentoClienteCard;

    @BindView(R.id.movimentaEquipamentos)
    CardView movimentaEquipamentosCard;
    @BindView(R.id.equipamentosSpinner)
    AutoCompleteTextView equipamentosAutoComplete;
    @BindView(R.id.modeloEquipamento)
    EditText modeloEquipamento;
    @BindView(R.id.modelo_onu_layout)
    LinearLayout modeloOnuLayout;

    @BindView(R.id.modeloEquipamentoLayout)
    LinearLayout modeloEquipamentoLayout;
    @BindView(R.id.equipamentosLista)
    RecyclerView equipamentosLista;

    @BindView(R.id.fornecedor)
    Spinner fornecedorSpinner;
    @BindView(R.id.observacaoFechamento)
    CardView observacaoFechamentoCard;

    @BindView(R.id.obsFechamentoInsCon)
    EditText obsFechamentoInsCon;
    @BindView(R.id.materiaisPreview)
    TextView materiaisPreview;
    @BindView(R.id.anexarImagemPreview)
    TextView anexarImagemPreview;
    @BindView(R.id.equipamentosPreview)
    TextView equipamentosPreview;
    @BindView(R.id.equipamentosClientePreview)
    TextView equipamentosClientePreview;
    @BindView(R.id.equipamentosClienteLista)
    RecyclerView equipamentosClienteLista;

    @BindView(R.id.avancarEquipamento)
    Button avancarEquipamento;
    @BindView(R.id.observacaoPreview)
    TextView observacaoPreview;

    @BindView(R.id.servicosLista)
    RecyclerView servicosLista;
    @BindView(R.id.movimentaMateriais)
    CardView movimentaMateriaisCard;
    @BindView(R.id.materiaisLista)
    RecyclerView materiaisLista;
    @BindView(R.id.equipamentoCliente)
    Spinner equipamentoCliente;
    @BindView(R.id.voltarMaterial)
    Button voltarMaterial;
    @BindView(R.id.servicoCobranca)
    Spinner servicoCobranca;
    @BindView(R.id.servicoCobrancaCard)
    CardView servicoCobrancaCard;
    @BindView(R.id.voltarObservacaoFechamento)
    Button voltarObservacaoFechamento;
    @BindView(R.id.servicoCobrancaLayout)
    LinearLayout servicoCobrancaLayout;
    @BindView(R.id.geraCobrancaLayout)
    LinearLayout geraCobrancaLayout;
    @BindView(R.id.avancarObservacaoFechamento)
    Button avancarObservacaoFechamento;
    @BindView(R.id.voltarEquipamentoCliente)
    Button voltarEquipamentoCliente;

    @BindView(R.id.visualizarOSAssinada)
    CardView visualizarOSAssinadaCard;

    @BindView(R.id.avancarMaterial)
    Button avancarMaterial;
    @BindView(R.id.movimentaEquipamentosCliente)
    CardView movimentaEquipamentosClienteCard;
    @BindView(R.id.avancarEquipamentoCliente)
    Button avancarEquipamentoCliente;

    @BindView(R.id.previewFechamento)
    CardView previewFechamentoCard;
    @BindView(R.id.avancarPreviewFechamento)
    Button avancarPreviewFechamento;
    @BindView(R.id.voltarPreviewFechamento)
    Button voltarPreviewFechamento;

    @BindView(R.id.serialMacFechamento)
    CardView serialMacFechamentoCard;
    @BindView(R.id.avancarSerialMacFechamento)
    Button avancarSerialMacFechamento;
    @BindView(R.id.voltarSerialMacFechamento)
    Button voltarSerialMacFechamento;
    @BindView(R.id.serialMacFechamentoInsCon)
    EditText serialMacFechamentoInsCon;

    @BindView(R.id.drawer)
    DrawerLayout drawer;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    /**
     * Kept in the same order as the children of gridImagens, so position i in this list and child
     * i in the grid describe the same photo; preview, deletion and upload depend on that.
     */
    private List<FotoFechamento> imagens;
    private ImagensSalvas imagensSalvas;

    /**
     * Number of photos already previewed. Because capturarFoto appends its entry before the camera
     * returns, this count is also the index where that pending photo sits in imagens.
     */
    private int quantidadeImagens;
    /**
     * Type label of each attached image, one entry per image. ImagemUtil.possuiTiposObrigatorios
     * checks it against the closing's required types.
     */
    private List<String> tiposImagensAnexadas;
    /**
     * Upper limit of 6, set in the constructor. Reaching it hides the add-image button until an
     * image is deleted.
     */
    private final int maxImagens;

    /**
     * True while the image step is open. atualizarCards shows the image card instead of the normal
     * flow while it holds.
     */
    private boolean capturandoImagem;
    /**
     * Type chosen before the gallery opens. It is stored because the choice must survive until
     * onActivityResult copies the picked file.
     */
    private String tipoImagemSelecionada;
    private List<String> tiposImagens;
    /**
     * Set only when the barcode reader is opened. onActivityResult accepts a COD_BARRAS result
     * only while it is true.
     */
    private boolean lendoCodigoBarras;
    /**
     * Set by carregarModeloOnuLayout from the server configuration. carregarModelosOnu fetches
     * models only when it is true, and it is passed on to the provisioning dialog.
     */
    private boolean modeloOnuVisivel;

    public FechSupTelefoneActivity() {
        this.maxImagens = 6;
        this.quantidadeImagens = 0;
        this.capturandoImagem = false;
        this.assinado = false;
        // Default photo types for the picker dialog. setTiposImagens can replace them.
        this.tiposImagens = Functions.getTiposImagensPadroes();
        this.lendoCodigoBarras = false;
        this.modeloOnuVisivel = false;
        this.assinaturaAtiva = false;
        this.movimentandoEquipamentoCliente = false;
    }

    /**
     * assinado means a signature file exists, and assinaturaAtiva means the signature screen is
     * open; both must be false before code opens the signature screen.
     */
    private boolean assinado;
    private boolean assinaturaAtiva;
    /**
     * True while the customer-equipment step is open. It stops onActivityResult from switching
     * into image-capture mode.
     */
    private boolean movimentandoEquipamentoCliente;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This only enqueues network calls. Their callbacks are delivered on the main thread after
        // onCreate returns, and by then setContentView and ButterKnife.bind have filled the views
        // they touch.
        carregarModeloOnuLayout(); // Defini se o modeloOnu será necessário!

        setContentView(R.layout.activity_fech_sup_telefone);
        // The screen stays awake while the form is open. onBackPressed clears the flag again.
        getWindow()
                .addFlags(WindowManager.LayoutParams
                        .FLAG_KEEP_SCREEN_ON);
        this.unbinder = ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        // A missing extra yields code 0, which is then looked up like any other code.
        Long codAtendimento = getIntent()
                .getLongExtra(ConstanteEnum.COD_ATENDIMENTO.getValor(), 0L);
        this.login = LoginRepository.buscar();
        this.atendimento = AtendimentoRepository.buscar(codAtendimento);
        // Closes the screen without saving when no stored visit matches the code.
        if (atendimento == null || atendimento.getCodAtendimento() == null) {
            finish();
            return;
        }

        this.equipamentos = new ArrayList<>();
        this.materiais = new ArrayList<>();
        this.servicos = new ArrayList<>();
        this.servicosSelecionados = new ArrayList<>();
        this.imagens = new ArrayList<>();
        this.equipamentosCliente = new ArrayList<>();
        // Must run after the lists above are created, because the adapters keep these exact list
        // instances.
        configurarListas();
        this.tiposImagensAnexadas = new ArrayList<>();
        // The charge layouts start hidden, and the create and verify equipment buttons start
        // visible.
        geraCobrancaLayout.setVisibility(View.GONE);
        servicoCobrancaLayout.setVisibility(View.GONE);
        criarEquipamento.setVisibility(View.VISIBLE);
        verificarEquipamento.setVisibility(View.VISIBLE);

    }

    /**
     * Chains two Retrofit calls: it obtains a token, then reads the ONU configuration. When
     * isUtilizaModeloOnu is true the model spinner replaces the free-text model field. On any
     * failure, or on an unsuccessful reply, the layout stays as it is and modeloOnuVisivel keeps
     * its false default.
     */
    private void carregarModeloOnuLayout(){
        Call<ApiResponse> retornoToken = AutenticacaoApi.obterToken();
        retornoToken.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    return;
                }
                // The second request uses the token from the first reply's body.
                Call<ConfiguracaoOnuResponse> retornoCall = OnuApi.buscarConfiguracao(response.body().getToken());
                retornoCall.enqueue(new Callback<ConfiguracaoOnuResponse>() {
                    @Override
                    public void onResponse(Call<ConfiguracaoOnuResponse> call, Response<ConfiguracaoOnuResponse> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            if(response.body().isUtilizaModeloOnu()) {
                                modeloOnuLayout.setVisibility(View.VISIBLE);
                                modeloOnuVisivel = true;
                                // The typed model field is hidden so the spinner becomes the only
                                // way to give a model.
                                modeloEquipamento.setVisibility(View.GONE);
                            } else {
                                modeloOnuLayout.setVisibility(View.GONE);
                                modeloOnuVisivel = false;
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ConfiguracaoOnuResponse> call, Throwable t) {

                    }
                });
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The card helper is initialised on every start and released in onDestroy.
        CardsFechamento.inicializar(this);
        SuporteDialogs.showDialogs(this);
        SapDispatcher.sincronizarDados(this, this.login);

        // Restores step flags for this visit. When none exist, a new Etapas gets ativarPlano true
        // unless the contract status is null or equals AGUARDANDO_INSTALACAO, and it is saved at
        // once so later restarts find it.
        this.etapas = EtapasRepository.buscar(this.atendimento.getCodAtendimento());
        if (this.etapas == null) {
            this.etapas = new Etapas(this.atendimento.getCodAtendimento());
            etapas.setAtivarPlano(this.atendimento.getStatusContrato() != null && !this.atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor()));
            salvarEtapas();
        }

        // Must follow the Etapas load, because carregarDadosSalvos reads etapas.getAnexarImagem.
        carregarDadosSalvos();

        this.dadosFechamento = DadosFechamentoRepository.buscar(this.atendimento.getCodAtendimento());
        if (this.dadosFechamento == null) {
            this.dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }

        // First pass at the provision button. configurarSpinnersFechamento and
        // selecionarFornecedor may change it again from supplier data.
        provisionarEquipamento.setVisibility(
                this.atendimento.getProvisionaTelefonia() ? View.VISIBLE : View.GONE);

        // Runs after dadosFechamento is loaded, because the observation fallback reads it.
        carregarStatusChegada();
        configurarSpinnersFechamento();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every piece of progress is persisted when the activity pauses. finish() from the menu
        // also passes through here, so that exit keeps state too.
        salvarAtendimento();
        salvarEtapas();
        salvarDadosFechamento();
        salvarImagensSalvas();
        vincularAssinatura();
    }

    /**
     * Restores the signature and any saved photos from ImagensSalvas. For the photos it rebuilds
     * the thumbnail grid and recomputes whether every photo has already been uploaded.
     */
    private void carregarDadosSalvos() {
        this.imagensSalvas = ImagensSalvasRepository
                .buscar(this.atendimento.getCodAtendimento());
        if (imagensSalvas == null) {
            this.imagensSalvas = new ImagensSalvas(
                    this.atendimento.getCodAtendimento());
            salvarImagensSalvas();
        } else {
            // A stored, non-blank signature path that still resolves to a file marks the visit as
            // signed. Setting assinaturaAtiva and assinado stops atualizarCards from opening the
            // signature screen again.
            if (imagensSalvas.getCaminhoAssinatura() != null && !imagensSalvas.getCaminhoAssinatura()
                    .trim().equals("")) {
                this.assinaturaFile = ImagemUtil.obterArquivo(imagensSalvas.getCaminhoAssinatura());
                if (assinaturaFile != null) {
                    this.assinado = true;
                    this.assinaturaAtiva = true;
                    this.previewAssinatura.setImageBitmap(BitmapFactory
                            .decodeFile(assinaturaFile.getAbsolutePath()));
                }
            }

            // Photos are reloaded only while the image step is unfinished; once etapas says they
            // were attached, nothing here runs.
            if (!this.etapas.getAnexarImagem() &&
                    this.imagensSalvas.getImagens() != null) {
                // fotosEnviadas is true only when at least one image exists and every one is
                // marked enviada. With three saved images and two sent it ends false; with none it
                // is false too.
                boolean fotosEnviadas = true;
                if (!(this.imagensSalvas.getImagens().size() > 0)) {
                    fotosEnviadas = false;
                }

                for (ImagemSalva caminho : this.imagensSalvas.getImagens()) {
                    if (!(caminho.isEnviada())) {
                        fotosEnviadas = false;
                    }
                    // Entries whose path is the literal text "null" are skipped.
                    if (!caminho.getCaminho().equalsIgnoreCase("null")) {
                        File imagem = ImagemUtil.obterArquivo(caminho.getCaminho());
                        if (imagem != null) {
                            boolean permitido = true;
                            // onStart can run again on the same instance after onStop, and imagens
                            // survives, so images are matched by file name to avoid a second
                            // thumbnail for the same file.
                            for (FotoFechamento temp : this.imagens) {
                                if (temp.getArquivo()
                                        .getName().equals(imagem.getName())) {
                                    permitido = false;
                                    break;
                                }
                            }

                            if (permitido) {
                                String tipo;
                                // The type is the file name's text before the first underscore, so
                                // "FACHADA_12.jpg" is labelled FACHADA.
                                if (imagem.getName().split("_").length >= 1) {
                                    tipo = imagem.getName().split("_")[0];
                                } else {
                                    tipo = "PADRAO";
                                }
                                this.imagens.add(new FotoFechamento(imagem, tipo, caminho.isEnviada()));
                                this.tiposImagensAnexadas.add(tipo);

                                BitmapFactory.Options options =
                                        new BitmapFactory.Options();
                                // inSampleSize 4 decodes at a quarter of the width and height (one
                                // sixteenth of the pixels) before the 80×80 thumbnail is scaled,
                                // which keeps memory small for camera photos.
                                options.inSampleSize = 4;
                                Bitmap compressed = BitmapFactory.decodeFile(caminho.getCaminho(), options);
                                compressed = Bitmap.createScaledBitmap(compressed, 80, 80, true);
                                // adicionarPreviewImagem reads imagens.get(index) for its label,
                                // so the counter must still point at the entry just appended; it
                                // is incremented only afterwards.
                                adicionarPreviewImagem(compressed, quantidadeImagens);
                                quantidadeImagens++;
                                if (quantidadeImagens >= maxImagens) {
                                    addImageDocumento.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }

                // Leaves capture mode when every photo is already uploaded or when the
                // customer-equipment step owns the screen.
                if (movimentandoEquipamentoCliente || fotosEnviadas) {
                    capturandoImagem = false;
                }

                // The image step counts as done only when fotosEnviadas holds, and the result is
                // persisted at once.
                etapas.setAnexarImagem(fotosEnviadas);
                salvarEtapas();
            }
        }
    }

    /**
     * Copies the signature path into ImagensSalvas and saves it; it does nothing when no signature
     * file exists.
     */
    public void vincularAssinatura() {
        if (this.assinaturaFile != null) {
            this.imagensSalvas.setCaminhoAssinatura(assinaturaFile.getAbsolutePath());
            salvarImagensSalvas();
        }
    }

    private void salvarImagensSalvas() {
        ImagensSalvasRepository.salvar(imagensSalvas);
    }

    /**
     * Saves everything, drops the keep-screen-on flag and navigates to the parent activity
     * declared for this one, instead of just finishing.
     */
    @Override
    public void onBackPressed() {
        salvarAtendimento();
        salvarDadosFechamento();
        salvarEtapas();
        salvarImagensSalvas();
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_return, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Every item is reported as handled. Only menu_return does anything, and it calls finish,
     * which still triggers onPause and its saves.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_return) {
            finish();
        }
        return true;
    }

    /**
     * Fills the closing-type, charge and supplier spinners and restores their saved positions.
     * When the closing has already been generated it also locks the closing-type and charge
     * spinners.
     */
    @SuppressWarnings("ConstantConditions")
    private void configurarSpinnersFechamento() {
        List<Fechamento> fechamentoList = atendimento.getFechamentos();
        List<String> listFechamento = new ArrayList<>();

        // Builds the description list in the same order as atendimento.getFechamentos. It
        // remembers the saved closing's index only once etapas says the closing was already
        // generated.
        for (Fechamento fechamentoItem : fechamentoList) {
            listFechamento.add(fechamentoItem.getDescricaoFechamento());
            if (etapas.getFechamento() &&
                    dadosFechamento.getCodFechamento() != null &&
                    fechamentoItem.getCodFechamento()
                            .longValue() ==
                            dadosFechamento.getCodFechamento().longValue()) {
                posicaoFechamento = listFechamento.size() - 1;
                fechamento = fechamentoItem;
            }
        }

        // Selection changes reach OnTipoFechamentoSelecionadoListener. The listener is attached before
        // the adapter and selections are set, so the restores below go through it as well.
        tipoFechamento.setOnItemSelectedListener(new OnTipoFechamentoSelecionadoListener(this));
        ArrayAdapter<String> adapterTipoFechamento =
                new ArrayAdapter<>(this,
                        R.layout.layout_item_simples_spinner,
                        listFechamento);
        adapterTipoFechamento.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        tipoFechamento.setAdapter(adapterTipoFechamento);

        if (posicaoFechamento != null) {
            tipoFechamento.setSelection(posicaoFechamento);
        }
        // After the closing has been generated, the type is pinned to the saved one and the user
        // can no longer change it.
        if (etapas.getFechamento()) {
            if (posicaoFechamento != null) {
                tipoFechamento.setSelection(posicaoFechamento);
                tipoFechamento.setEnabled(false);
            }
        }

        // The position stored in dadosFechamento is applied last, so it wins over the index found
        // above.
        if (dadosFechamento.getPosicaoTipoFechamento() != null) {
            tipoFechamento.setSelection(
                    dadosFechamento.getPosicaoTipoFechamento());
        }

        cobrancaServico.setOnItemSelectedListener(
                new OnCobrancaSelecionadaListener(this, login.getNomeTecnico()));
        ArrayAdapter<String> adapterCobrancaServico =
                new ArrayAdapter<>(this,
                        R.layout.layout_item_simples_spinner,
                        getResources().getStringArray(R.array.sim_nao));
        adapterCobrancaServico.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        cobrancaServico.setAdapter(adapterCobrancaServico);

        // The charge position is chosen in priority order: the saved dadosFechamento value, then
        // the value held in memory, then a default of position 1 when
        // getGeraCobrancaVisitaUpgradeDowngrade is true and position 2 otherwise.
        if (dadosFechamento.getPosicaoCobranca() != null) {
            cobrancaPosicao = dadosFechamento.getPosicaoCobranca();
            cobrancaServico.setSelection(
                    cobrancaPosicao);
        } else if (cobrancaPosicao != null) {
            cobrancaServico.setSelection(cobrancaPosicao);
        } else {
            cobrancaServico.setSelection(atendimento.getGeraCobrancaVisitaUpgradeDowngrade() ? 1 : 2);
        }
        // The charge choice is frozen only when the closing is generated and a position was saved.
        if (etapas.getFechamento() && dadosFechamento.getPosicaoCobranca() != null) {
            cobrancaServico.setEnabled(false);
        }

        modeloOnuSpinner.setOnItemSelectedListener(new OnModeloOnuSelecionadoListener(this));

        // Se o fornecedor for nulo, esconde o spinner e não faz as regras do provisionamento, de outra forma,
        // permite o provisionamento!
        if(atendimento.getFornecedorEquipamentos() == null || atendimento.getFornecedorEquipamentos().isEmpty() ||atendimento.getFornecedorEquipamentos().size() < 1 ) {
            modeloEquipamentoLayout.setVisibility(View.GONE);
            provisionarEquipamento.setVisibility(View.GONE);
        } else { // Regras do Provisionamento!
            atendimento.getFornecedorEquipamentos().sort(Comparator.comparing(FornecedorEquipamento::getId));
            fornecedorSpinner.setOnItemSelectedListener(new TipoFornecedorAdapter(this));
            ArrayAdapter<FornecedorEquipamento> adapterFornecedor =
                    new ArrayAdapter<>(this,
                            R.layout.layout_item_simples_spinner,
                            atendimento.getFornecedorEquipamentos());
            adapterFornecedor.setDropDownViewResource(R.layout.layout_item_simples_spinner);
            fornecedorSpinner.setAdapter(adapterFornecedor);

            // A saved supplier position is restored directly. Otherwise the supplier whose id
            // equals getIdFornecedorEquipamento is found: for ids [3, 7, 9] and id 7 the position
            // is 1, and a missing match falls back to 0.
            if (dadosFechamento.getPosicaoFornecedor() != null) {
                fornecedorSpinner.setSelection(
                        dadosFechamento.getPosicaoFornecedor());
            } else {
                if (atendimento.getIdFornecedorEquipamento() != null) {
                    int position = IntStream.range(0, atendimento.getFornecedorEquipamentos()
                            .size()).filter(indice -> fornecedorCorresponde(indice)).findFirst().orElse(0);
                    fornecedorSpinner.setSelection(position);
                    dadosFechamento.setPosicaoFornecedor(position);
                    fornecedorSelecionado = (FornecedorEquipamento) this.fornecedorSpinner.getItemAtPosition(
                            dadosFechamento.getPosicaoFornecedor());
                } else {
                    fornecedorSpinner.setSelection(0);
                    dadosFechamento.setPosicaoFornecedor(0);
                    fornecedorSelecionado = (FornecedorEquipamento) this.fornecedorSpinner.getItemAtPosition(
                            dadosFechamento.getPosicaoFornecedor());
                }
            }
        }
    }

    /**
     * Compares with equals, so boxed ids that are numerically equal match even when they are
     * different objects.
     */
    private boolean fornecedorCorresponde(int indice) {
        return atendimento.getFornecedorEquipamentos()
                .get(indice)
                .getId()
                .equals(atendimento.getIdFornecedorEquipamento());
    }

    /**
     * Fetches ONU models for the named supplier after obtaining a token, and does so only when
     * modeloOnuVisivel is true. An empty reply, an unsuccessful reply or a failure keeps the
     * spinner's current adapter.
     */
    private void carregarModelosOnu(String fornecedor){
        Call<ApiResponse> retornoToken = AutenticacaoApi.obterToken();
        // Inside the anonymous callbacks, this refers to the callback object, so the activity is
        // captured here to build the ArrayAdapter.
        FechSupTelefoneActivity activity = this;
        retornoToken.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    return;
                }
                if(modeloOnuVisivel) {
                    modeloOnuLayout.setVisibility(View.VISIBLE);
                    Call<RetornoModeloOnu> retornoCall = OnuApi.buscarModelos(response.body().getToken(), fornecedor);
                    retornoCall.enqueue(new Callback<RetornoModeloOnu>() {
                        @Override
                        public void onResponse(Call<RetornoModeloOnu> call, Response<RetornoModeloOnu> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                List<ModeloOnu> modelosOnu = response.body().getResposta();
                                if (modelosOnu.size() > 0) {
                                    ArrayAdapter<ModeloOnu> adapterModeloOnu =
                                            new ArrayAdapter<>(activity,
                                                    R.layout.layout_item_simples_spinner,
                                                    modelosOnu);
                                    adapterModeloOnu.setDropDownViewResource(R.layout.layout_item_simples_spinner);
                                    modeloOnuSpinner.setAdapter(adapterModeloOnu);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<RetornoModeloOnu> call, Throwable t) {

                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {

            }
        });
    }

    /**
     * Lists service descriptions in the same order as atendimento.getServicos. That is why
     * selecionarServico can use the spinner position directly as an index.
     */
    public void configurarServicos() {
        List<Servico> servicoList = atendimento.getServicos();
        List<String> listServico = new ArrayList<>();
        for (Servico servico : servicoList) {
            listServico.add(servico.getDescricao());
        }
        servicoCobranca.setOnItemSelectedListener(new OnServicoSelecionadoListener(this));
        ArrayAdapter<String> adapterServico = new ArrayAdapter<>(this,
                R.layout.layout_item_simples_spinner,
                listServico);
        adapterServico.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        servicoCobranca.setAdapter(adapterServico);
    }

    /**
     * Reloads the services for the chosen closing code. It requires fechamento to be set, because
     * the request is built from its code inside the token callback.
     */
    private void buscarServicos() {
        Call<ApiResponse> retornoToken = AutenticacaoApi.obterToken();
        retornoToken.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.erro_buscar_servicos));
                    return;
                }
                Call<BuscaServicosResponse> retornoCall = BuscaServicosApi.buscarServicos(
                        fechamento
                                .getCodFechamento(),
                        response.body().getToken());
                retornoCall.enqueue(new Callback<BuscaServicosResponse>() {
                    @Override
                    public void onResponse(Call<BuscaServicosResponse> call, Response<BuscaServicosResponse> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            // serialVenda is reset first and turned back on only when some
                            // returned service has getIsVenda equal to "1". That flag later sends
                            // the flow to the serial/MAC card instead of the observation card.
                            etapas.setSerialVenda(false);
                            BuscaServicosResponse responseServicos = response.body();
                            // The list is cleared and refilled in place because
                            // ServicosListaAdapter holds this same instance. Every service starts
                            // unselected.
                            servicos.clear();
                            for (Servico servico : responseServicos.getServicos()) {
                                servico.setSelecionado(false);
                                servicos.add(servico);
                            }
                            for (Servico servico : responseServicos.getServicos()) {
                                if (servico.getIsVenda().equals(
                                        "1")) {
                                    etapas.setSerialVenda(true);
                                    break;
                                }
                            }

                            // atualizarCards runs after serialVenda is updated, so the card it
                            // picks already reflects the new services.
                            atendimento.setServicos(responseServicos.getServicos());
                            atualizarCards();
                            configurarServicos();
                        } else {
                            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.erro_buscar_servicos));
                        }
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
     * Takes the service at the spinner position from atendimento.getServicos and stores its id as
     * the single billed service.
     */
    public void selecionarServico(Integer posicao) {
        dadosFechamento.setIdServico(atendimento.getServicos().get(posicao)
                .getIdServico());
    }

    /**
     * Fills the technician equipment autocomplete. It prefers the list in patrimonioTecnico;
     * otherwise it reads the local repository, filtered by the technician's filial when
     * getIntegraSap is true. The loading dialog is dismissed in both cases.
     */
    public void configurarEquipamentos(PatrimonioTecnico patrimonioTecnico) {
        List<Equipamento> listaEquipamentos;
        if (equipamentosAutoComplete != null) {

            if (patrimonioTecnico != null && patrimonioTecnico.getEquipamentos() != null) {
                listaEquipamentos = patrimonioTecnico.getEquipamentos();
            } else {
                if (login.getIntegraSap()) {
                    listaEquipamentos = EquipamentoRepository.buscarPorTecnicoEFilial(login.getCodTecnico(), atendimento.getFilialSapTecnico());
                } else {
                    listaEquipamentos = EquipamentoRepository.buscarPorTecnico(login.getCodTecnico());
                }
            }

            this.adapterEquipamentoAutoComplete = new EquipamentosAutoCompleteAdapter(this, android.R.layout.simple_list_item_1,
                    listaEquipamentos);
            equipamentosAutoComplete.setAdapter(adapterEquipamentoAutoComplete);
            // Suggestions appear after one typed character.
            equipamentosAutoComplete.setThreshold(1);

            equipamentosAutoComplete.setOnItemClickListener((parent, view, position, id) -> onEquipamentoTecnicoSelecionado(parent, view, position, id));
        }
        // dismiss is wrapped, so a failure there is only logged and never stops the caller.
        try {
            if (this.alertaObtendoEquipamento != null) {
                alertaObtendoEquipamento.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picking a suggestion adds it at once, without a separate tap on the add button.
     */
    private void onEquipamentoTecnicoSelecionado(AdapterView<?> parent, View view, int position, long id) {
        equipamentoSelecionado = adapterEquipamentoAutoComplete.getItem(position);
        adicionaEquipamentoEvent();
    }

    /**
     * Uses the stored start time, or the current time when no status is stored. The new status is
     * only kept in memory here.
     */
    private void carregarStatusChegada() {
        this.statusTecnico = StatusTecnicoRepository
                .buscar(atendimento
                        .getCodAtendimento());
        if (statusTecnico == null) {
            statusTecnico = new StatusTecnicoAtendimento(
                    atendimento
                            .getCodAtendimento(), DataUtil.agora());
        }
        dataHoraChegada.setText(DataUtil
                .formatarDataHora(statusTecnico
                        .getInicioAtividade()));

        // Prefills the observation only while the field is blank: first from the saved
        // dadosFechamento, then from atendimento, otherwise with "". A saved note wins over the
        // visit note of "Cabo solto".
        if (obsFechamentoInsCon.getText()
                .toString().trim().equals("")) {
            obsFechamentoInsCon.setText(
                    dadosFechamento
                            .getObservacao() != null
                            ?
                            dadosFechamento
                                    .getObservacao()
                            :
                            atendimento.getObservacao()
                                            != null
                                            ?
                                            atendimento
                                                    .getObservacao()
                                            :
                                            "");
        }
    }

    /**
     * Builds the preview texts from the in-memory lists, one toString per line. It shows SIM or
     * NAO for whether the image step is done.
     */
    public void atualizarPreview() {
        try {
            anexarImagemPreview.setText(etapas
                    .getAnexarImagem() ?
                    ConstanteEnum.SIM.getValor() :
                    ConstanteEnum.NAO.getValor());
            String equi = "";
            String mat = "";
            String equiCli = "";
            for (Equipamento equipamento : equipamentos) {
                equi = equi.concat(String
                        .format("%s \n", equipamento
                                .toString()));
            }
            for (Material material : materiais) {
                mat = mat.concat(String
                        .format("%s \n", material
                                .toString()));
            }

            for (Equipamento equipamento : equipamentosCliente) {
                equiCli = equiCli.concat(String
                        .format("%s \n", equipamento
                                .toString
                                        ()));
            }
            equipamentosPreview.setText(equi);
            materiaisPreview.setText(mat);
            equipamentosClientePreview.setText(equiCli);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            observacaoPreview.setText(obsFechamentoInsCon.getText());
        } catch (Exception e) {
            observacaoPreview.setText(obsFechamentoInsCon.getText());
        }
    }

    /**
     * Unlike atualizarPreview, rebuilds the preview from the saved dadosFechamento. It reloads the
     * movement lists from the repositories or takes the stored lists, so the preview matches what
     * will be sent after a restart.
     */
    private void preencherPreview() {
        try {
            Fechamento fechamentoEncontrado = new Fechamento();
            for (Fechamento fech : this.atendimento.getFechamentos()) {
                if (fech.getCodFechamento().longValue() ==
                        dadosFechamento.getCodFechamento().longValue()) {
                    fechamentoEncontrado = fech;
                    break;
                }
            }

            // The spinner holds descriptions, so the saved closing is located by comparing its
            // description with each item.
            int index = 0;
            for (; index < tipoFechamento.getAdapter().getCount(); index++) {
                String item = tipoFechamento.getAdapter().getItem(index).toString();
                if (item.equals(fechamentoEncontrado.getDescricaoFechamento())) {
                    break;
                }
            }
            tipoFechamento.setSelection(index);

            // The charge position is restored only for closings that can generate a visit charge.
            if (fechamentoEncontrado.getGeraCobrancaVisita()) {
                cobrancaServico.setSelection
                        (dadosFechamento.getPosicaoCobranca());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Once the preview is filled the two choices can no longer be edited.
        tipoFechamento.setEnabled(false);
        cobrancaServico.setEnabled(false);

        try {
            anexarImagemPreview.setText(etapas
                    .getAnexarImagem() ?
                    ConstanteEnum.SIM.getValor() :
                    ConstanteEnum.NAO.getValor());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // When getIntegraSap is false, only codes are stored, so equipment is reloaded by
            // product code; a movement without a code leaves 0 in its slot.
            if (!this.login.getIntegraSap()) {
                if (dadosFechamento.getMovimentacaoEquipamentos() != null) {
                    long[] codProdutos = new long[dadosFechamento
                            .getMovimentacaoEquipamentos().size()];
                    for (int index = 0; index < codProdutos.length; index++) {
                        if (dadosFechamento
                                .getMovimentacaoEquipamentos()
                                .get(index)
                                .getCodProduto() != null) {
                            codProdutos[index] = dadosFechamento
                                    .getMovimentacaoEquipamentos()
                                    .get(index)
                                    .getCodProduto();
                        }
                    }

                    this.equipamentos =
                            EquipamentoRepository
                                    .buscarPorCodigos(codProdutos);
                }
                if (dadosFechamento.getMovimentacaoMateriais() != null) {
                    long[] codMateriaiss = new long[dadosFechamento
                            .getMovimentacaoMateriais().size()];
                    for (int index = 0; index < codMateriaiss.length; index++) {
                        codMateriaiss[index] = dadosFechamento
                                .getMovimentacaoMateriais()
                                .get(index)
                                .getCodMaterial();
                    }

                    this.materiais =
                            MaterialDao
                                    .buscarPorCodigos(codMateriaiss);
                    // Quantities are not stored on the reloaded Material rows. Each one is copied
                    // back from the movement with the same material code, so a movement of code 12
                    // with quantity 3 sets 3 on material 12.
                    for (Material mat : materiais) {
                        for (MovimentacaoMaterial temp : dadosFechamento
                                .getMovimentacaoMateriais()) {
                            if (temp.getCodMaterial()
                                    .longValue() ==
                                    mat.getCodMaterial()
                                            .longValue()) {
                                mat.setQuantidadeMaterial(temp.getQuantidade());
                                break;
                            }
                        }
                    }
                }
            } else {
                // When getIntegraSap is true, dadosFechamento already holds whole objects, which
                // are used as they are.
                equipamentos = dadosFechamento.getEquipamentos();
                materiais = dadosFechamento.getMateriais();
            }

            String equi = "";
            String mat = "";
            String equiCli = "";

            for (Equipamento equipamento : equipamentos) {
                equi = equi.concat(String
                        .format("%s \n", equipamento
                                .toString()));
            }
            for (Material material : materiais) {
                mat = mat.concat(String
                        .format("%s \n", material
                                .toString()));
            }

            if (this.login.getIntegraSap()) {
                equipamentosCliente = dadosFechamento.getEquipamentosCliente();
                if (equipamentosCliente != null) {
                    for (Equipamento equipamento : equipamentosCliente) {
                        equiCli = equiCli.concat(String.format("%s \n", equipamento.toString()));
                    }
                }
            } else {
                // Without getIntegraSap, customer equipment is previewed by product code, one per
                // line.
                if (dadosFechamento
                        .getMovimentacaoEquipamentosCliente() != null) {
                    for (MovimentacaoEquipamento equipamento : dadosFechamento.getMovimentacaoEquipamentosCliente()) {
                        equiCli = equiCli.concat(String.format("%s \n", equipamento.getCodProduto()));
                    }
                }
            }

            equipamentosPreview.setText(equi);
            materiaisPreview.setText(mat);
            equipamentosClientePreview.setText(equiCli);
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
     * Fills the preview and leaves it as the only visible card, with no back button. Its advance
     * button now sends directly: setOnClickListener replaces the ButterKnife binding to
     * avancarPreviewFechamentoEvent and its confirmation dialog.
     */
    public void mostrarPreviewFinal() {
        preencherPreview();
        CardsFechamento.setTextoAvancarPreview(
                getString(R.string.finalziar_atendimento));
        avancarPreviewFechamento
                .setCompoundDrawables(
                        null,
                        null,
                        null,
                        null);
        avancarPreviewFechamento
                .setOnClickListener(view -> confirmarEnvioFechamento(view));
        voltarPreviewFechamento
                .setVisibility(
                        View.GONE);
        CardsFechamento.setVisibilidadeCards(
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
                View.GONE, View.GONE);
    }

    private void confirmarEnvioFechamento(View v) {
        enviarFechamento();
    }

    /**
     * Persists the chosen position and resolves the Fechamento with the same description; with
     * duplicate descriptions the first one wins. It then redraws the cards and reloads the
     * services for that closing.
     */
    public void selecionarTipoFechamento(Integer posicao) {
        posicaoFechamento = posicao;
        dadosFechamento.setPosicaoTipoFechamento(posicao);
        salvarDadosFechamento();
        String tipo = this.tipoFechamento.getItemAtPosition(
                posicao).toString();
        Fechamento anterior = fechamento;

        for (Fechamento fechamentoItem : atendimento
                .getFechamentos()) {
            if (fechamentoItem
                    .getDescricaoFechamento()
                    .equals(tipo)) {
                fechamento =
                        fechamentoItem;
                break;
            }
        }
        if (anterior != null && !anterior.getCodFechamento().equals(fechamento.getCodFechamento())) {
            servicosSelecionados.clear();
            servicosLista.getAdapter().notifyDataSetChanged();
        }
        atualizarCards();
        buscarServicos();
    }

    /**
     * Persists the supplier position, loads its ONU models by description, and shows the provision
     * button only for suppliers whose isProvisiona is true.
     */
    public void selecionarFornecedor(Integer posicao) {
        dadosFechamento.setPosicaoFornecedor(posicao);
        salvarDadosFechamento();
        fornecedorSelecionado = (FornecedorEquipamento) this.fornecedorSpinner.getItemAtPosition(posicao);
        carregarModelosOnu(fornecedorSelecionado.getDescricao());
        if (fornecedorSelecionado != null && fornecedorSelecionado.isProvisiona()) {
            provisionarEquipamento.setVisibility(View.VISIBLE);
        } else {
            provisionarEquipamento.setVisibility(View.GONE);
        }
    }

    /**
     * The model spinner's adapter holds ModeloOnu objects, so the item can be cast directly.
     */
    public void selecionarModeloOnu(Integer posicao){
        modeloOnu = (ModeloOnu) this.modeloOnuSpinner.getItemAtPosition(posicao);
    }

    /**
     * Picks which card to show from the current closing and the saved step flags. It is the single
     * place that restores the screen after a type change or a service reload, so its order of
     * checks decides what the user sees.
     */
    @SuppressWarnings(
            "Convert2Lambda")
    private void atualizarCards() {
        // A closing code of -100 hides every card.
        if (fechamento
                .getCodFechamento()
                .longValue() ==
                -100L) {
            CardsFechamento.setVisibilidadeCards(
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
                    View.GONE,
                    View.GONE);
        } else if (etapas.getOsAssinada()) {
            CardsFechamento.setVisibilidadeCards(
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
                    View.GONE,
                    View.VISIBLE);
        } else if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            // The closing was already generated. Only the signature or the final send remains, and
            // the preview is rebuilt from the saved data.
            if (etapas
                    .getFechamento()) {
                preencherPreview();
                if (fechamento
                        .getAssinaturaDigitalObrigatoria()) {
                    if (!etapas
                            .getAssinatura()) {
                        // The signature screen opens by itself only when none is open and none was
                        // captured. The card in the eleventh slot waits for it.
                        if (!assinaturaAtiva && !assinado) {
                            AssinaturaHelper.solicitarAssinatura(
                                    this,
                                    atendimento
                                            .getCodAtendimento());
                        }
                        CardsFechamento.setVisibilidadeCards(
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
                                View.VISIBLE,
                                View.GONE);
                    } else {
                        // Signature present: the preview's advance button is rebound to send the
                        // signed closing immediately, and going back is hidden.
                        CardsFechamento.setTextoAvancarPreview(
                                getString(R.string.finalziar_atendimento));
                        avancarPreviewFechamento
                                .setCompoundDrawables(
                                        null,
                                        null,
                                        null,
                                        null);
                        avancarPreviewFechamento
                                .setOnClickListener(view -> enviarFechamentoAssinado(view));
                        voltarPreviewFechamento
                                .setVisibility(
                                        View.GONE);
                        CardsFechamento.setVisibilidadeCards(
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
                                View.GONE,
                                View.GONE);
                    }
                } else {
                    // When no signature is required the generated closing can be sent straight
                    // from the preview.
                    CardsFechamento.setTextoAvancarPreview(
                            getString(R.string.finalziar_atendimento));
                    avancarPreviewFechamento.setCompoundDrawables(
                            null,
                            null,
                            null,
                            null);
                    avancarPreviewFechamento.setOnClickListener(view -> enviarFechamentoSimples(view));
                    voltarPreviewFechamento.setVisibility(
                            View.GONE);
                    CardsFechamento.setVisibilidadeCards(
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
                            View.GONE,
                            View.GONE);
                }
            } else if (!capturandoImagem) {
                if (movimentandoEquipamentoCliente) {
                    CardsFechamento.setVisibilidadeCards(
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE, View.GONE, View.GONE,
                            View.VISIBLE,
                            View.GONE, View.GONE, View.GONE,
                            View.GONE);
                } else if (lendoCodigoBarras) {
                    CardsFechamento.setVisibilidadeCards(
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.VISIBLE,
                            View.GONE, View.GONE,
                            View.GONE, View.GONE,
                            View.GONE, View.GONE, View.GONE,
                            View.GONE);
                } else {
                    CardsFechamento.setVisibilidadeCards(
                            View.VISIBLE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE, View.GONE,
                            View.GONE, View.GONE,
                            View.GONE, View.GONE, View.GONE,
                            View.GONE);
                }
            } else {

                CardsFechamento.setVisibilidadeCards(
                        View.GONE,
                        View.VISIBLE,
                        View.GONE,
                        View.GONE,
                        View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE,
                        View.GONE,
                        View.GONE, View.GONE);
            }
        } else if (!etapas
                .getFechamento()) {
            // For closings not accepted by permiteMovimentacao, no movement steps apply. The
            // flow goes to the serial/MAC card when serialVenda is set, otherwise to the
            // observation card.
            if (!capturandoImagem) {
                if (etapas.getSerialVenda()) {
                    CardsFechamento.exibirCard(
                            CardsFechamento.Card.SerialMacFechamentoCard.getPosicao());
                } else {
                    CardsFechamento.exibirCard(
                            CardsFechamento.Card.ObservacaoFechamento.getPosicao());
                }
            } else {
                CardsFechamento.setVisibilidadeCards(
                        View.GONE,
                        View.VISIBLE,
                        View.GONE,
                        View.GONE,
                        View.GONE,
                        View.GONE,
                        View.GONE,
                        View.GONE,
                        View.GONE,
                        View.GONE,
                        View.GONE, View.GONE);
            }
            // Button visibility for this path follows the same twelve-position order as the card
            // helper; the eighth and eleventh buttons are hidden.
            CardsFechamento.setVisibilidadeBotoes(
                    View.VISIBLE, View.VISIBLE,
                    View.VISIBLE, View.VISIBLE,
                    View.VISIBLE, View.VISIBLE, View.VISIBLE,
                    View.GONE, View.VISIBLE,
                    View.VISIBLE, View.GONE,
                    View.VISIBLE);
            CardsFechamento.setTextoAvancarPreview(
                    getString(R.string.finalziar_atendimento));
            avancarPreviewFechamento
                    .setCompoundDrawables(
                            null,
                            null,
                            null,
                            null);
        } else {
            // Generated closing of the other kind: the preview is shown and its button sends
            // through the alternative handler.
            if (!etapas.getOsAssinada()) {
                preencherPreview();
                CardsFechamento.setTextoAvancarPreview(
                        getString(R.string.finalziar_atendimento));
                avancarPreviewFechamento
                        .setCompoundDrawables(
                                null,
                                null,
                                null,
                                null);
                avancarPreviewFechamento
                        .setOnClickListener(view -> enviarFechamentoAlternativo(view));
                voltarPreviewFechamento
                        .setVisibility(
                                View.GONE);
                CardsFechamento.setVisibilidadeCards(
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
                        View.GONE,
                        View.GONE);
            } else {
                CardsFechamento.setVisibilidadeCards(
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
                        View.GONE,
                        View.VISIBLE);
            }
        }

    }

    /**
     * Three entry points bound by different branches of atualizarCards. Each one ends in
     * enviarFechamento.
     */
    private void enviarFechamentoAssinado(View v) {
        enviarFechamento();
    }

    private void enviarFechamentoSimples(View v) {
        enviarFechamento();
    }

    private void enviarFechamentoAlternativo(View v) {
        enviarFechamento();
    }

    /**
     * Each RecyclerView gets a vertical LinearLayoutManager. The services adapter receives both
     * the selected list and the full list so it can mark which ones are chosen.
     */
    private void configurarListas() {
        equipamentosLista.setAdapter(new EquipamentosListaAdapter(equipamentos, this));
        RecyclerView.LayoutManager layoutEquipamentos =
                new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        equipamentosLista.setLayoutManager(layoutEquipamentos);

        materiaisLista.setAdapter(new MateriaisListaAdapter(materiais, this));
        RecyclerView.LayoutManager layoutMateriais =
                new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        materiaisLista.setLayoutManager(layoutMateriais);

        equipamentosClienteLista.setAdapter(new EquipamentoClienteAdapter(equipamentosCliente, this));
        RecyclerView.LayoutManager layoutEquipamentosCliente = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        equipamentosClienteLista.setLayoutManager(layoutEquipamentosCliente);

        // servicos is the same instance that buscarServicos refills in place.
        servicosLista.setAdapter(new ServicosListaAdapter(servicosSelecionados, this, servicos));
        RecyclerView.LayoutManager layoutServicos = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        servicosLista.setLayoutManager(layoutServicos);
    }

    /**
     * Marks the mapping step done and saves it. The image card comes next only when the closing
     * requires conclusion images that are not yet attached; otherwise the flow moves to the stock
     * steps.
     */
    @OnClick(R.id.avancarDadosMapeamento)
    public void avancarDadosMapeamentoEvent() {
        etapas.setDadosMapeamento(true);
        salvarEtapas();
        salvarDadosFechamento();

        if (fechamento.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
            CardsFechamento.setVisibilidadeCards(
                    View.GONE,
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
                    View.GONE);
        } else {
            avancarMovimentacao();
        }
    }

    /**
     * Going back from images leads to the serial/MAC or observation card for closings not accepted
     * by permiteMovimentacao, and to the first slot otherwise. Capture mode ends in both cases.
     */
    @OnClick(R.id.voltarImagem)
    public void voltarImagemEvent() {
        if (!FechamentoRegras.permiteMovimentacao(
                fechamento)) {
            if (etapas.getSerialVenda()) {
                CardsFechamento.exibirCard(
                        CardsFechamento.Card.SerialMacFechamentoCard.getPosicao());
            } else {
                CardsFechamento.exibirCard(
                        CardsFechamento.Card.ObservacaoFechamento.getPosicao());
            }
        } else {
            CardsFechamento.setVisibilidadeCards(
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
                    View.GONE, View.GONE);
        }
        capturandoImagem = false;
    }

    /**
     * Decides what leaving the image step means. If the closing requires images and every required
     * type is present, any attached images are uploaded, or else the flow moves on. Missing
     * required types only show an alert. Optional images are uploaded when present; with none, the
     * flow continues.
     */
    @OnClick(R.id.avancarImagem)
    public void avancarImagemEvent() {

        boolean permitido = ImagemUtil
                .possuiTiposObrigatorios(
                        fechamento
                                .getImagensFechamento(),
                        tiposImagensAnexadas);

        if (fechamento
                .getImagensConclusaoVisita() && permitido) {
            if (imagens.size() >
                    0) {
                // The advance button is hidden and the upload dialog shown while SapDispatcher
                // sends the images. Both are exposed through getters, getBotaoAvancarImagem and
                // getAlertaAnexarImagens.
                avancarImagem.setVisibility(View.GONE);
                alertaAnexarImagens.show();
                SapDispatcher.enviarImagens(
                        this,
                        login,
                        atendimento,
                        imagens);
            } else {
                avancarMovimentacao();
            }
        } else if (fechamento.getImagensConclusaoVisita() && !permitido) {
            Functions.alertInfor(findViewById(
                    R.id.drawer),
                    getString(
                            R.string.voce_deve_todos_tipos_imagens));
        } else if (!fechamento.getImagensConclusaoVisita() && imagens.size() > 0) {
            avancarImagem.setVisibility(View.GONE);
            alertaAnexarImagens
                    .show();
            SapDispatcher.enviarImagens(
                    this,
                    login,
                    atendimento,
                    imagens);

        } else if (!fechamento
                .getImagensConclusaoVisita()) { //Avanca normal!
            // With nothing to upload, a realized closing continues to the stock steps, and any
            // other goes straight to the preview in the tenth slot.
            capturandoImagem = false;
            if (FechamentoRegras.permiteMovimentacao(
                    fechamento)) {
                avancarMovimentacao();
            } else {

                atualizarPreview();
                CardsFechamento.setVisibilidadeCards(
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
                        View.GONE, View.GONE);
            }
        } else {
            atualizarPreview();
            CardsFechamento.setVisibilidadeCards(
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
                    View.GONE, View.GONE);
        }

    }

    /**
     * When equipment movement is OPCIONAL, going back re-opens the third slot, the same card
     * avancarMovimentacao shows for that option. Otherwise it returns to images.
     */
    @OnClick(R.id.voltarEquipamento)
    public void voltarEquipamentoEvent() {
        lendoCodigoBarras = false;
        if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(
                OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            CardsFechamento.setVisibilidadeCards(View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE, View.GONE);
        } else {
            mostrarImagensFechamento();
        }
    }

    /**
     * At least one equipment is required unless the visit already has a DocEntry. After that, the
     * next enabled stock step follows: material, then customer equipment, then serial/MAC or
     * observation.
     */
    @OnClick(R.id.avancarEquipamento)
    public void avancarEquipamentoEvent() {

        if (equipamentos.size() < 1 &&
                atendimento.getDocEntry() == null) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_equipamento_alert));
        } else {
            dadosFechamento.setMovimentaEquipamento(true);
            lendoCodigoBarras = false;
            if (atendimento.getMovimentaEstoqueAtendimento() && !atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(
                    OpcaoMovimentacaoEnum.NAO.name())) {
                // Material SIM loads the material list and opens the sixth slot. OPCIONAL opens
                // the fifth slot to ask first.
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaMaterial(true);
                    iniciarMovimentacaoMaterial();
                    CardsFechamento.setVisibilidadeCards(View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.VISIBLE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE, View.GONE);
                } else {
                    CardsFechamento.setVisibilidadeCards(View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.VISIBLE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE, View.GONE);
                }
            } else if (atendimento.getMovimentaEstoqueAtendimento() && !atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(
                    OpcaoMovimentacaoEnum.NAO.name())) {
                // Customer equipment follows the same pattern: SIM fetches the customer list and
                // opens the eighth slot, OPCIONAL opens the seventh.
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamentoCliente(true);
                    iniciarMovimentacaoEquipamentoCliente();
                    CardsFechamento.setVisibilidadeCards(View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.VISIBLE,
                            View.GONE,
                            View.GONE,
                            View.GONE, View.GONE);
                } else {
                    CardsFechamento.setVisibilidadeCards(View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.VISIBLE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE, View.GONE);
                }
            } else {
                if (etapas.getSerialVenda()) {
                    CardsFechamento.exibirCard(
                            CardsFechamento.Card.SerialMacFechamentoCard.getPosicao());
                } else {
                    CardsFechamento.exibirCard(
                            CardsFechamento.Card.ObservacaoFechamento.getPosicao());
                }
            }
        }

    }

    /**
     * Back from materials: the material question when it is OPCIONAL, otherwise the equipment step
     * if that is enabled, otherwise images.
     */
    @OnClick(R.id.voltarMaterial)
    public void voltarMaterialEvent() {
        if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(
                OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            CardsFechamento.setVisibilidadeCards(View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE, View.GONE);
        } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            mostrarMovimentacaoEquipamento();
        } else {
            mostrarImagensFechamento();
        }
    }

    /**
     * Requires at least one material unless a DocEntry exists, then moves to customer equipment or
     * to the serial/observation card. When the visit does not move stock, a dialog says so and the
     * flow skips ahead.
     */
    @OnClick(R.id.avancarMaterial)
    public void avancarMaterialEvent() {

        if (atendimento.getMovimentaEstoqueAtendimento()) {
            if (materiais.size() < 1 && atendimento.getDocEntry() == null) {
                Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_material_alert));
            } else if (atendimento.getMovimentaEstoqueAtendimento() && !atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(
                    OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamentoCliente(true);
                    iniciarMovimentacaoEquipamentoCliente();
                    CardsFechamento.setVisibilidadeCards(View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.VISIBLE,
                            View.GONE,
                            View.GONE,
                            View.GONE, View.GONE);
                } else {
                    CardsFechamento.setVisibilidadeCards(View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.VISIBLE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE, View.GONE);
                }
            } else {
                if (etapas.getSerialVenda()) {
                    CardsFechamento.exibirCard(
                            CardsFechamento.Card.SerialMacFechamentoCard.getPosicao());
                } else {
                    CardsFechamento.exibirCard(
                            CardsFechamento.Card.ObservacaoFechamento.getPosicao());
                }
            }
        } else {
            Functions.DialogPers(this, "Atendimento marcado para não movimentar estoque.", "Entendi");
            if (etapas.getSerialVenda()) {
                CardsFechamento.exibirCard(
                        CardsFechamento.Card.SerialMacFechamentoCard.getPosicao());
            } else {
                CardsFechamento.exibirCard(
                        CardsFechamento.Card.ObservacaoFechamento.getPosicao());
            }
        }

    }

    /**
     * Upgrade/downgrade visits read the equipment of the old contract, and all others read the
     * current one. With getIntegraSap the request also carries the customer code and goes through
     * the other service call.
     */
    private void buscarContrato() {
        if (atendimento.getTipoServico().equalsIgnoreCase(TipoServicoEnum.UPGRADE_DOWNGRADE.getValor())) {
            if (login.getIntegraSap()) {
                ContratoService.buscarEquipamentosClienteSap(this, login, atendimento.getCodCliente(), atendimento.getCodContratoAntigo());
            } else {
                ContratoService.buscarEquipamentosCliente(atendimento.getCodContratoAntigo(), this);
            }
        } else {
            if (login.getIntegraSap()) {
                ContratoService.buscarEquipamentosClienteSap(this, login, atendimento.getCodCliente(), atendimento.getCodContrato());
            } else {
                ContratoService.buscarEquipamentosCliente(atendimento.getCodContrato(), this);
            }
        }
    }

    /**
     * Walks back to the latest enabled stock step, in reverse order: customer equipment, material,
     * equipment, then images. Nothing happens for closings not accepted by permiteMovimentacao.
     */
    @OnClick(R.id.voltarObservacaoFechamento)
    public void voltarObservacaoFechamentoEvent() {
        if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            if (atendimento.getMovimentaEstoqueAtendimento()) {
                if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    mostrarMovimentacaoEquipamentoCliente();
                } else if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    mostrarMovimentacaoMaterial();
                } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    mostrarMovimentacaoEquipamento();
                } else {
                    mostrarImagensFechamento();
                }
            } else {
                mostrarImagensFechamento();
            }
        }
    }

    /**
     * A blank observation is refused. Otherwise it is saved and the flow goes to the charge card
     * when Functions.hasExibeCobranca allows it, to the preview for realized closings, and to
     * pending images or the preview for the rest.
     */
    @OnClick(R.id.avancarObservacaoFechamento)
    public void avancarObservacaoFechamentoEvent() {
        if (!obsFechamentoInsCon.getText().toString().trim().equals("")) {

            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
            salvarDadosFechamento();
            if (Functions.hasExibeCobranca(fechamento, atendimento)) {
                CardsFechamento.exibirCard(CardsFechamento.Card.ServicoCobrancaCard.getPosicao());
            } else if (FechamentoRegras.permiteMovimentacao(fechamento)) {
                atualizarPreview();
                CardsFechamento.setVisibilidadeCards(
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
                        View.GONE, View.GONE);
            } else {
                if (!etapas.getAnexarImagem() && fechamento.getImagensConclusaoVisita()) {
                    // Entering capture mode here makes atualizarCards and onActivityResult keep
                    // the image card, and the back button from images becomes visible.
                    capturandoImagem = true;
                    voltarImagem.setVisibility(View.VISIBLE);
                    CardsFechamento.setVisibilidadeCards(View.GONE,
                            View.VISIBLE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE, View.GONE);
                } else {
                    atualizarPreview();
                    CardsFechamento.setVisibilidadeCards(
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
                            View.GONE, View.GONE);
                }
            }
        } else {
            Functions.alertInfor(findViewById(
                    R.id.drawer),
                    getString(
                            R.string.deve_fornecer_observacao));
        }
    }

    /**
     * Copies the ids of the ticked services into the payload. They reach the repository at the
     * next save, in gerarDadosFechamento or onPause.
     */
    @OnClick(R.id.avancarServico)
    public void avancarServicoEvent() {
        List<Long> servicosIds = new ArrayList<>();

        for (Servico servico : this.servicosSelecionados) {
            servicosIds.add(servico.getIdServico());
        }
        dadosFechamento.setServicosIds(servicosIds);

        if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            atualizarPreview();
            CardsFechamento.setVisibilidadeCards(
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
                    View.GONE, View.GONE);
        } else {
            if (!etapas.getAnexarImagem() && fechamento.getImagensConclusaoVisita()) {
                capturandoImagem = true;
                voltarImagem.setVisibility(View.VISIBLE);
                CardsFechamento.setVisibilidadeCards(View.GONE, View.VISIBLE, View.GONE,
                        View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE);
            } else {
                atualizarPreview();
                CardsFechamento.setVisibilidadeCards(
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
                        View.GONE, View.GONE);
            }
        }
    }

    @OnClick(R.id.voltarServico)
    public void voltarServicoEvent() {
        CardsFechamento.exibirCard(CardsFechamento.Card.ObservacaoFechamento.getPosicao());
    }

    @OnClick(R.id.adicionarServico)
    public void adicionarServicoEvent() {
        // The selection dialog receives the live lists and the RecyclerView, so it can edit
        // servicosSelecionados and refresh the display itself.
        ServicoSelecaoUtil.abrirSelecaoServico(this, fechamento, servicos,
                servicosSelecionados, servicosLista);
    }

    /**
     * Back from the preview: realized closings return to serial/MAC or observation. Others re-open
     * the image card when images are still pending, or return to those same cards.
     */
    @OnClick(R.id.voltarPreviewFechamento)
    public void voltarPreviewFechamentoEvent() {
        if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            if (etapas.getSerialVenda()) {
                CardsFechamento.exibirCard(CardsFechamento.Card.SerialMacFechamentoCard.getPosicao());
            } else {
                CardsFechamento.exibirCard(CardsFechamento.Card.ObservacaoFechamento.getPosicao());
            }
        } else {
            if (!etapas.getAnexarImagem()) {
                capturandoImagem = true;
                voltarImagem.setVisibility(View.VISIBLE);
                CardsFechamento.setVisibilidadeCards(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE);
            } else {
                if (etapas.getSerialVenda()) {
                    CardsFechamento.exibirCard(CardsFechamento.Card.SerialMacFechamentoCard.getPosicao());
                } else {
                    CardsFechamento.exibirCard(CardsFechamento.Card.ObservacaoFechamento.getPosicao());
                }
            }

        }
    }

    /**
     * A non-cancelable confirmation guards the closing. Only the positive button starts it, and
     * the negative button just closes the dialog.
     */
    @OnClick(R.id.avancarPreviewFechamento)
    public void avancarPreviewFechamentoEvent() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(getString(R.string.confirmar_dados));
        alertDialogBuilder.setMessage(getString(R.string.confrimar_dados_fechamento))
                .setPositiveButton(getString(R.string.confirmar), (dialog, which) -> confirmarFinalizacao(dialog, which))
                .setNegativeButton(getString(R.string.cancelar), (dialog, which) -> {
                });

        AlertDialog alertaConfirmar = alertDialogBuilder.create();
        alertaConfirmar.show();
    }

    private void confirmarFinalizacao(DialogInterface dialog, int which) {
        iniciarFechamento();
    }

    @OnClick(R.id.assinarNovamente)
    public void assinarNovamenteEvent() {
        // Skipped while a signature screen is already open, so two are never stacked.
        if (!assinaturaAtiva) {
            AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
        }
    }

    @OnClick(R.id.finalizarAtendimento)
    public void finalizarAtendimentoEvent() {
        // Without a captured signature the visit cannot be finished. With one, the signature file
        // is uploaded while a progress dialog is shown.
        if (assinado) {
            this.alertaAnexarAssinatura.show();
            SapDispatcher.enviarAssinatura(this, login, atendimento, assinaturaFile);
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.deve_assinar_finalizar_atendimento));
        }
    }

    /**
     * Adds the picked technician equipment to the movement list. The selection must be set and the
     * field non-blank; the item is re-read from the repository by technician and product code and
     * must pass Functions.validaMovimentacaoEquipamento before it moves out of the autocomplete.
     */
    @OnClick(R.id.addEquipamento)
    public void adicionaEquipamentoEvent() {
        if (equipamentoSelecionado != null && !equipamentosAutoComplete.getText().toString().trim().equals("")) {
            @SuppressWarnings("ConstantConditions") Long selecionado = equipamentoSelecionado.getCodProduto();

            Equipamento equipamento = EquipamentoRepository.buscarDoTecnico(this.login.getCodTecnico(), selecionado);

            if (equipamento != null) {
                boolean permiteVariasMovMesmoTipoEquip = atendimento.getRegraMovimentacao().isPermiteVariasMovMesmoTipoEquip();

                boolean permitido = Functions.validaMovimentacaoEquipamento(equipamento, equipamentos, permiteVariasMovMesmoTipoEquip, login.getIntegraSap());

                if (permitido) {
                    this.equipamentos.add(equipamento);
                    removerEquipamentoSelecionado(equipamentoSelecionado);
                } else {
                    // A rejection is explained only when several movements of the same equipment
                    // type are disallowed; other rejections are silent.
                    if (!permiteVariasMovMesmoTipoEquip) {
                        Functions.DialogPers(this, getString(R.string.nao_permitido_mov_equipamento_tipo), getString(R.string.btn_ok));
                    }
                }
            }

            ((EquipamentosListaAdapter) this.equipamentosLista.getAdapter()).atualizarLista(this.equipamentos);
            Objects.requireNonNull(this.equipamentosLista.getAdapter()).notifyDataSetChanged();

        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_selecionar_equipamento_primeiro));
        }
    }

    @OnClick(R.id.movimentaMaterial)
    public void selecionarMaterialEvent() {
        SelecaoMaterialUtil.abrirSelecaoMaterial(this, this.atendimento.getFilialSapTecnico());
    }

    @OnClick(R.id.abrirLeitorCodBarrasMov)
    public void abrirLeitorMovEquipEvent() {
        // The flag is set before launching, because onActivityResult ignores a barcode result
        // unless it is true.
        lendoCodigoBarras = true;
        LeitorCodigoBarras.iniciarLeitura(this);
    }

    /**
     * Shows a full-screen dialog with one radio button per photo type. Types listed in
     * fechamento.getImagensFechamento carry the required suffix, which abrirGaleria and tirarFoto
     * strip again before using the text as a type.
     */
    private void abrirDialogoImagem() {

        Dialog imageDialog = new Dialog(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_selecionar_imagem, null);
        RadioGroup radioGroup = dialogView.findViewById(R.id.radioGroup);
        List<RadioButton> radioButtons = new ArrayList<>();
        for (String tipo : tiposImagens) {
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
            radioGroup.addView(radioButton);
            radioButtons.add(radioButton);
        }
        dialogView.findViewById(R.id.galeria)
                .setOnClickListener(view -> abrirGaleria(radioButtons, radioGroup, imageDialog, view));

        dialogView.findViewById(R.id.tirarFoto)
                .setOnClickListener(view -> tirarFoto(radioButtons, radioGroup, imageDialog, view));

        dialogView.findViewById(R.id.cancelar)
                .setOnClickListener(v -> imageDialog.dismiss());

        imageDialog.setContentView(dialogView);
        if (imageDialog.getWindow() != null) {
            imageDialog.getWindow()
                    .setBackgroundDrawable(getResources().getDrawable(R.drawable.cinza_translucido));
        } else {
            // A dialog without a window stops here with an AssertionError instead of failing later
            // at setLayout.
            throw new AssertionError();
        }
        // The dialog is sized to the display's width and height in pixels so it covers the screen.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        imageDialog.getWindow().setLayout(width, height);
        imageDialog.show();
    }

    /**
     * Needs a checked type. The type is stored for onActivityResult, then a chooser opens offering
     * ACTION_GET_CONTENT with the MediaStore ACTION_PICK intent as an extra option, and the
     * request code is GALERIA. Without a checked type only an alert appears and the dialog stays
     * open.
     */
    private void abrirGaleria(List radioButtons, RadioGroup radioGroup, Dialog imageDialog, View v) {
        String texto = "PADRAO";
        boolean ok = false;
        for (RadioButton temp : (List<RadioButton>) radioButtons) {
            if (radioGroup.getCheckedRadioButtonId() == temp.getId()) {
                // Removes the required-field marker so the stored type equals the plain name in
                // tiposImagens.
                texto = temp.getText().toString().replace(" (*OBRIGATÓRIO)", "");
                ok = true;
                break;
            }
        }

        if (ok) {
            this.tipoImagemSelecionada = texto.trim().equals("") ? "PADRAO" : texto.trim();
            Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getIntent.setType("image/*");
            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.setType("image/*");
            Intent chooserIntent = Intent.createChooser(getIntent, getString(R.string.selecione_imagem));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});
            startActivityForResult(Intent.createChooser(chooserIntent, getString(R.string.selecione_imagem)),
                    CodigoRequisicaoEnum.GALERIA.getValor());

            imageDialog.dismiss();
        } else {
            Functions.alertInfor(radioGroup, getString(R.string.deve_selecionar_tipo_foto));
        }
    }

    /**
     * Same type lookup as the gallery path, but it hands the type to capturarFoto. A blank type
     * becomes PADRAO.
     */
    private void tirarFoto(List radioButtons, RadioGroup radioGroup,
            Dialog imageDialog, View v) {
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
            capturarFoto(
                    texto.trim().equals("") ?
                            "PADRAO" :
                            texto.trim());

            imageDialog.dismiss();
        } else {
            Functions.alertInfor(radioGroup,
                    getString(
                            R.string.deve_selecionar_tipo_foto));
        }
    }

    @OnClick(R.id.addImageDocumento)
    public void addImageDocumentoEvent(View view) {
        // The picker opens only when PermissaoUtil reports that the permissions are in place;
        // otherwise this tap does nothing more.
        boolean abrirDialogo = PermissaoUtil.verificarPermissoes(this, this);
        if (abrirDialogo) {
            abrirDialogoImagem();
        }

    }

    /**
     * Moves the customer equipment chosen in the spinner into the movement list, skipping a
     * duplicate product code. It removes the item from the available list in both cases, so a
     * duplicate pick simply disappears from the spinner.
     */
    @SuppressWarnings("ConstantConditions")
    @OnClick(R.id.addEquipamentoCliente)
    public void adicionaEquipamentoClienteEvent() {
        equipamentoClienteSelecionado =
                (Equipamento) this.equipamentoCliente.getSelectedItem();

        if (equipamentoClienteSelecionado != null) {
            boolean add = true;
            for (Equipamento equ : equipamentosCliente) {
                if (equ.getCodProduto().longValue() ==
                        equipamentoClienteSelecionado.getCodProduto().longValue()) {
                    add = false;
                    break;
                }
            }

            if (add) {
                this.equipamentosCliente.add(equipamentoClienteSelecionado);
            }
            removerDaListaDisponivel(equipamentoClienteSelecionado);
            equipamentoClienteSelecionado = null;
            ((EquipamentoClienteAdapter) this.equipamentosClienteLista.getAdapter()).atualizarLista(this.equipamentosCliente);
            Objects.requireNonNull(this.equipamentosClienteLista.getAdapter()).notifyDataSetChanged();
        } else {
            Functions.alertInfor(
                    findViewById(
                            R.id.drawer),
                    getString(
                            R.string.voce_deve_selecionar_equipamento_primeiro));
        }
    }

    @OnClick(R.id.voltarEquipamentoCliente)
    public void voltarEquipamentoClienteEvent() {
        // Cleared first so that later results and card refreshes no longer treat the customer step
        // as open.
        movimentandoEquipamentoCliente = false;
        if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(
                OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            CardsFechamento.setVisibilidadeCards(View.GONE,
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
                    View.GONE);
        } else {
            if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(
                    OpcaoMovimentacaoEnum.NAO.name())) {
                mostrarMovimentacaoMaterial();
            } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(
                    OpcaoMovimentacaoEnum.NAO.name())) {
                mostrarMovimentacaoEquipamento();
            } else {
                mostrarImagensFechamento();
            }
        }
    }

    /**
     * At least one customer item is needed unless a DocEntry exists. Leaving the step clears its
     * flag and goes to serial/MAC or observation.
     */
    @OnClick(R.id.avancarEquipamentoCliente)
    public void avancarEquipamentoClienteEvent() {

        if (equipamentosCliente.size() < 1 && atendimento.getDocEntry() == null) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_equipamento_alert));
        } else {
            movimentandoEquipamentoCliente = false;

            if (etapas.getSerialVenda()) {
                CardsFechamento.exibirCard(
                        CardsFechamento.Card.SerialMacFechamentoCard.getPosicao());
            } else {
                CardsFechamento.exibirCard(
                        CardsFechamento.Card.ObservacaoFechamento.getPosicao());
            }
        }
    }

    /**
     * Inflates one thumbnail tile labelled with the image type, marked as uploaded or pending, and
     * opening the large preview on tap. It is inserted at position quantidadeImagens so the grid
     * order matches imagens.
     */
    private void adicionarPreviewImagem(Bitmap fotoDocumento, int index) {
        View temp = LayoutInflater
                .from(this)
                .inflate(R.layout.preview_imagem,
                        null);
        // A generated id gives each tile a distinct id, although the tile's position is found by
        // comparing views.
        temp.setId(
                View.generateViewId());
        ImageView imageView = temp.findViewById(R.id.foto);
        ImageView icon = temp.findViewById(androidx.media.R.id.icon);
        TextView tipo = temp.findViewById(R.id.tipo);
        tipo.setText(
                this.imagens.get(index).getTipo());

        if (this.imagens.get(index).isEnviada()) {
            icon.setImageDrawable(getDrawable(R.drawable.ic_ok_upload));
        } else {
            icon.setImageDrawable(getDrawable(R.drawable.ic_no_upload));
        }
        imageView.setImageBitmap(fotoDocumento);
        temp.setOnClickListener(view -> selecionarPreviewImagem(view));
        gridImagens.addView(temp, quantidadeImagens);
    }

    /**
     * The tapped tile's position in the grid is used as the index into imagens, which relies on
     * both keeping the same order.
     */
    private void selecionarPreviewImagem(View v) {
        int posicao = 0;
        for (; posicao < gridImagens.getChildCount(); posicao++) {
            if (gridImagens.getChildAt(posicao).equals(v)) {
                break;
            }
        }
        exibirPreviewImagem(posicao);
    }

    /**
     * Shows the photo scaled to 380×350 with a 1-based title, so the second FACHADA photo reads
     * "Imagem FACHADA: 2", plus a back button and a delete button bound to this position.
     */
    private void exibirPreviewImagem(int posicao) {
        FotoFechamento fotoFechamentoTemp = this.imagens.get(posicao);
        Dialog imageDialog = new Dialog(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_preview_imagem, null);

        TextView titulo = dialogView.findViewById(R.id.titulo);
        titulo.setText(String.format("Imagem %s: %s", fotoFechamentoTemp.getTipo(), posicao + 1));

        Button voltar = dialogView.findViewById(R.id.voltar);
        voltar.setOnClickListener(v -> imageDialog.dismiss());
        Button excluir = dialogView.findViewById(R.id.excluir);
        excluir.setOnClickListener(view -> excluirImagem(posicao, imageDialog, view));
        ImageView image = dialogView.findViewById(R.id.imagem);

        Bitmap compress = BitmapFactory.decodeFile(fotoFechamentoTemp.getArquivo().getAbsolutePath());
        compress = Bitmap.createScaledBitmap(compress, 380, 350, true);
        image.setImageBitmap(compress);

        imageDialog.setContentView(dialogView);
        if (imageDialog.getWindow() != null) {
            imageDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.cinza_translucido));
        } else {
            throw new AssertionError();
        }
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        imageDialog.getWindow().setLayout(width, height);
        imageDialog.show();
    }

    /**
     * Deletes the photo at this position from every structure that tracks it: the saved path list,
     * one matching type entry, the grid, imagens and the counter. It then persists ImagensSalvas
     * and shows the add button again.
     */
    private void excluirImagem(int posicao, Dialog imageDialog, View view) {
        if (this.imagens.size() > 0) {
            int index = 0;
            boolean exclui = false;
            String imagemExcluir = this.imagens.get(posicao).getArquivo().getAbsolutePath();
            // Removes the first saved entry whose path equals the file's absolute path. When none
            // matches, the saved list is left unchanged.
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

            index = 0;
            exclui = false;
            String tipo = this.imagens.get(posicao).getTipo();
            // Only one occurrence of the type is removed. With types [A, B, A], deleting an A
            // leaves [B, A], so a remaining A photo still satisfies that required type.
            for (String temp : this.tiposImagensAnexadas) {
                if (temp.equals(tipo)) {
                    exclui = true;
                    break;
                }
                index++;
            }
            if (exclui) {
                this.tiposImagensAnexadas.remove(index);
            }
            salvarImagensSalvas();
            gridImagens.removeViewAt(posicao);
            this.imagens.remove(posicao);
            quantidadeImagens--;

            addImageDocumento.setVisibility(View.VISIBLE);
        }
        imageDialog.dismiss();
    }

    /**
     * Shows the progress dialog, then defers gerarDadosFechamento to a later message on the main
     * looper so the dialog can appear before the work starts.
     */
    private void iniciarFechamento() {
        alertaPreviewFechamento.show();

        new Handler().post(() -> gerarDadosFechamento());
    }

    /**
     * Completes the payload from the visit, the login, the chosen closing and the current lists,
     * saves it and marks the closing as generated. It then either waits for a signature or sends.
     */
    @SuppressWarnings({"ConstantConditions", "UnnecessaryUnboxing"})
    private void gerarDadosFechamento() {
        if (this.dadosFechamento == null) {
            this.dadosFechamento =
                    new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }

        this.dadosFechamento.setIdFilialSap(atendimento.getIdFilialSap());
        this.dadosFechamento.setCentroDeCusto(atendimento.getEnderecoContrato().getCentroDeCusto());
        this.dadosFechamento.setInicioAtividade(DataUtil
                .formatarDataEnvio(statusTecnico
                        .getInicioAtividade()));
        this.dadosFechamento.setCodTecnico(this.login.getCodTecnico());
        this.dadosFechamento.setCodFechamento(fechamento.getCodFechamento());

        // Charge flag: "S" for an unsolved closing when the visit emits unproductive-visit
        // charges, otherwise "S" only if services were selected. A solved closing with two
        // services gives "S", and with none gives "N"; closings that never charge give "N".
        if (fechamento != null && fechamento.getGeraCobrancaVisita()) {
            if (!fechamento.isSolucionado() && atendimento.isEmiteCobrancaVisitaImprodutiva()) {
                dadosFechamento.setGeraCobranca("S");
            } else {
                dadosFechamento.setGeraCobranca(dadosFechamento.getServicosIds() != null && dadosFechamento.getServicosIds().size() > 0 ? "S" : "N");
            }
        } else {
            dadosFechamento.setGeraCobranca("N");
        }

        if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            // Each movement kind goes into the payload only when its flag is set and its list is
            // non-empty; otherwise the flag is cleared. getIntegraSap stores the objects
            // themselves, and the other mode stores code-based movement records.
            if (dadosFechamento.isMovimentaMaterial() &&
                    !materiais.isEmpty()) {
                if (login.getIntegraSap()) {
                    this.dadosFechamento.setMateriais(
                            materiais);
                } else {

                    List<MovimentacaoMaterial> movimentacaoMaterials = new ArrayList<>();

                    for (Material mat : this.materiais) {
                        movimentacaoMaterials.add(
                                new MovimentacaoMaterial(
                                        mat.getCodMaterial(),
                                        mat.getQuantidadeMaterial()));
                    }
                    this.dadosFechamento.setMovimentacaoMateriais(movimentacaoMaterials);
                }
                this.dadosFechamento.setMovimentaMaterial(true);
            } else {
                dadosFechamento.setMovimentaMaterial(false);
            }

            if (dadosFechamento.isMovimentaEquipamentoCliente() &&
                    !equipamentosCliente.isEmpty()) {
                if (login.getIntegraSap()) {
                    this.dadosFechamento
                            .setEquipamentosCliente(
                                    equipamentosCliente);
                } else {

                    List<MovimentacaoEquipamento> movimentacaoEquipamentosCliente = new ArrayList<>();

                    for (Equipamento equi : equipamentosCliente) {
                        // Customer equipment carrying both catalog and product ids is sent with
                        // MAC, cost and ids. Anything else is sent by product code alone.
                        if (equi.getIdItemCatalogo() != null && equi.getIdProduto() != null) {
                            movimentacaoEquipamentosCliente.add(
                                    new MovimentacaoEquipamento(equi.getMac(),
                                            equi.getValorCusto(), equi.getIdProduto(),
                                            equi.getIdItemCatalogo()));
                        } else {
                            movimentacaoEquipamentosCliente.add(
                                    new MovimentacaoEquipamento(equi.getCodProduto()));
                        }
                    }

                    this.dadosFechamento.setMovimentacaoEquipamentosCliente(movimentacaoEquipamentosCliente);
                }

                this.dadosFechamento.setMovimentaEquipamentoCliente(true);
            } else {
                dadosFechamento.setMovimentaEquipamentoCliente(false);
            }

            if (dadosFechamento.isMovimentaEquipamento() &&
                    !equipamentos.isEmpty()) {
                if (login.getIntegraSap()) {
                    this.dadosFechamento.setEquipamentos(
                            equipamentos);
                } else {
                    List<MovimentacaoEquipamento> movimentacaoEquipamentos = new ArrayList<>();
                    for (Equipamento equi : equipamentos) {
                        movimentacaoEquipamentos.add(
                                new MovimentacaoEquipamento(equi.getCodProduto()));
                    }
                    this.dadosFechamento.setMovimentacaoEquipamentos(movimentacaoEquipamentos);
                }

                dadosFechamento.setMovimentaEquipamento(true);
            } else {
                this.dadosFechamento.setMovimentaEquipamento(false);
            }
        }

        // Rescheduling closings build the justification from the MOTIVO_REAGENDAMENTO template,
        // filled with the visit's justification, or "", and the closing description. The
        // observation is formatted the same way from the visit's observation.
        if (FechamentoRegras.isReagendamento(fechamento)) {
            String justificativa;
            if (atendimento.getJustificativaReagendamento() != null &&
                    !atendimento.getJustificativaReagendamento().equals("")) {
                justificativa = atendimento.getJustificativaReagendamento();
            } else {
                justificativa = "";
            }
            justificativa = String.format(
                    ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(), justificativa, fechamento.getDescricaoFechamento());
            dadosFechamento.setJustificativa(justificativa);

            String observacao;
            if (atendimento.getObservacao() == null) {
                observacao = "";
            } else {
                observacao = atendimento.getObservacao();
            }

            observacao =
                    String.format(
                            ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(), observacao, fechamento.getDescricaoFechamento());
            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setObservacao(observacao);
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
        } else if (FechamentoRegras.isAtendimentoRealizado(fechamento)) {
            String justificativa;
            if (atendimento.getJustificativaReagendamento() != null &&
                    !atendimento.getJustificativaReagendamento().equals("")) {
                justificativa = atendimento.getJustificativaReagendamento();
            } else {
                justificativa = "";
            }
            justificativa = String.format(
                    ConstanteEnum.TECNICO_REALIZOU_ATENDIMENTO.getValor(),
                    justificativa, this.login.getNomeTecnico());
            dadosFechamento.setJustificativa(justificativa);

            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
        } else {
            dadosFechamento.setJustificativa("");
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
        }
        // The typed observation is always kept as the technician's note, and the serial/MAC field
        // always provides the final serialMac.
        dadosFechamento.setObservacaoTecnico(obsFechamentoInsCon.getText().toString());
        dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());

        // Serial and Wi-Fi data are copied only when the visit has them, so values already in the
        // payload are not overwritten with null.
        if (atendimento.getSerialEquipamento() != null) {
            dadosFechamento.setSerialEquipamento(atendimento.getSerialEquipamento());
        }

        if (atendimento.getWifiUsuario() != null) {
            dadosFechamento.setWifiUsuario(atendimento.getWifiUsuario());
        }

        if (atendimento.getWifiSenha() != null) {
            dadosFechamento.setWifiSenha(atendimento.getWifiSenha());
        }

        // The payload is saved before etapas is marked generated, so after a restart
        // atualizarCards finds both together and goes straight to the signature or send step.
        salvarDadosFechamento();
        etapas.setFechamento(true);

        tipoFechamento.setEnabled(false);
        cobrancaServico.setEnabled(false);

        salvarEtapas();
        alertaPreviewFechamento.dismiss();

        // With a mandatory signature the closing is not sent here. The signature card waits, and
        // finalizarAtendimentoEvent uploads the signature afterwards.
        if (fechamento.getAssinaturaDigitalObrigatoria()) {
            if (!assinaturaAtiva && !assinado) {
                AssinaturaHelper.solicitarAssinatura(
                        this,
                        atendimento.getCodAtendimento());
            }
            CardsFechamento.setVisibilidadeCards(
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
                    View.VISIBLE,
                    View.GONE);
        } else {
            if (!FechamentoRegras.permiteMovimentacao(fechamento)) {
                if (fechamento.getAssinaturaDigitalObrigatoria()) {
                    if (!assinaturaAtiva && !assinado) {
                        AssinaturaHelper
                                .solicitarAssinatura(this, atendimento.getCodAtendimento());
                    }
                    CardsFechamento.setVisibilidadeCards(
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
                            View.VISIBLE,
                            View.GONE);
                } else {
                    enviarFechamento();
                }
            } else {
                enviarFechamento();
            }
        }
    }

    /**
     * Shows the sending dialog, exposed through getAlertaFechamentoDialog, and hands the login and
     * payload to SapDispatcher.
     */
    private void enviarFechamento() {

        alertaFechamento.show();

        SapDispatcher
                .enviarFechamento(this, this.login,
                        this.dadosFechamento);
    }

    /**
     * Receives the customer equipment fetched by buscarContrato, installs it as the spinner's
     * available list and closes the dialog that iniciarMovimentacaoEquipamentoCliente opened.
     * ArrayAdapter keeps the passed list, so later add and remove calls change that list.
     */
    public void configurarEquipamentosCliente(List<Equipamento> equipamentos) {
        this.equipamentoCliente.setOnItemSelectedListener(
                new EquipamentoClienteSelectedListener(this));
        adapterEquipamentoCliente = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1,
                equipamentos);
        this.equipamentoCliente.setAdapter(adapterEquipamentoCliente);
        alertaEquipamentosCliente.dismiss();
    }

    /**
     * Spinner items are Equipamento objects, so the chosen one is cast directly.
     */
    public void selecionarEquipamentoCliente(Integer position) {
        equipamentoClienteSelecionado = (Equipamento) this.equipamentoCliente.getItemAtPosition(position);
    }

    private void adicionarEquipamentoTecnico(Equipamento equipamento) {
        this.adapterEquipamentoAutoComplete.add(equipamento);
    }

    /**
     * Finds the first entry with the same product code, removes it and offers the item in the
     * autocomplete again. The list is refreshed even when null is passed.
     */
    public void removerEquipamento(Equipamento equipamento) {
        if (equipamento != null) {
            int index = 0;

            while (index < equipamentos.size() &&
                    equipamentos.get(index)
                            .getCodProduto().longValue() !=
                            equipamento.getCodProduto().longValue()) {
                index++;
            }
            equipamentos.remove(index);
            adicionarEquipamentoTecnico(equipamento);
        }

        ((EquipamentosListaAdapter) this.equipamentosLista.getAdapter()).atualizarLista(this.equipamentos);
        Objects.requireNonNull(equipamentosLista.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Clearing the text also blocks a second add of the same pick, because
     * adicionaEquipamentoEvent refuses a blank field.
     */
    private void removerEquipamentoSelecionado(Equipamento equipamento) {
        this.adapterEquipamentoAutoComplete.remove(equipamento);
        equipamentosAutoComplete.setText("");
    }

    /**
     * Finds the first material with the same code and removes it, then refreshes the list display.
     */
    public void removerMaterial(Material material) {
        if (material != null) {
            int index = 0;
            while (index < materiais.size() &&
                    materiais.get(index).getCodMaterial().longValue() !=
                            material.getCodMaterial().longValue()) {
                index++;
            }
            materiais.remove(index);
        }

        ((MateriaisListaAdapter) this.materiaisLista.getAdapter()).atualizarLista(this.materiais);
        Objects.requireNonNull(this.materiaisLista.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Matches by product code, so a different object with the same code is still removed. When
     * nothing matches, the adapter is left untouched.
     */
    private void removerDaListaDisponivel(Equipamento equipamento) {
        int i = 0;
        boolean ok = false;
        for (; i < adapterEquipamentoCliente.getCount(); i++) {
            if (equipamento.getCodProduto().longValue() == Objects.requireNonNull(adapterEquipamentoCliente.getItem(i)).getCodProduto().longValue()) {
                ok = true;
                break;
            }
        }

        if (ok) {
            Equipamento equiRemove = adapterEquipamentoCliente.getItem(i);
            adapterEquipamentoCliente.remove(equiRemove);
        }
    }

    /**
     * Removes the first customer item with the same product code and returns it to the available
     * spinner list.
     */
    public void removerEquipamentoCliente(Equipamento equipamento) {
        if (equipamento != null) {
            int index = 0;

            while (index < equipamentosCliente.size() &&
                    equipamentosCliente.get(index)
                            .getCodProduto().longValue() !=
                            equipamento.getCodProduto().longValue()) {
                index++;
            }
            equipamentosCliente.remove(index);
            adicionarDisponivelCliente(equipamento);
        }

        ((EquipamentoClienteAdapter) this.equipamentosClienteLista.getAdapter()).atualizarLista(this.equipamentosCliente);
        Objects.requireNonNull(this.equipamentosClienteLista.getAdapter()).notifyDataSetChanged();
    }

    private void adicionarDisponivelCliente(Equipamento equipamento) {
        this.adapterEquipamentoCliente.add(equipamento);
    }

    /**
     * Enters capture mode, creates a file named from the type and contract, and starts the camera
     * with a FileProvider URI so the photo is written to that file. The FotoFechamento and its
     * type are appended before launch, which is why onActivityResult finds the pending photo at
     * index quantidadeImagens.
     */
    private void capturarFoto(String tipo) {
        capturandoImagem = true;
        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without an app that handles ACTION_IMAGE_CAPTURE nothing is launched and no entry is
        // added, although capture mode stays set.
        if (pictureIntent.resolveActivity(getPackageManager()) != null) {

            File photoFile = null;
            try {

                photoFile = ImagemUtil.criarArquivoImagem(
                        this,
                        tipo, atendimento.getCodContrato());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (photoFile != null) {
                // The authority is built from the PROVIDER template and the package name, and must
                // match a FileProvider declared for this app.
                Uri photoURI = FileProvider.getUriForFile(
                        getApplicationContext(),
                        String.format(ConstanteEnum.PROVIDER.getValor(),
                                getApplicationContext().getPackageName()), photoFile);
                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                this.imagens.add(new FotoFechamento(photoFile, tipo));
                this.tiposImagensAnexadas.add(tipo);
                startActivityForResult(pictureIntent, CodigoRequisicaoEnum.FOTO.getValor());
            }
        }
    }

    /**
     * Handles barcode, camera and gallery results. Every outcome other than a barcode read from
     * the equipment card ends with the image card in the second slot made visible.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        try {
            if (requestCode == CodigoRequisicaoEnum.COD_BARRAS.getValor() && lendoCodigoBarras) {
                IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, resultData);
                if (intentResult != null) {
                    if (intentResult.getContents() != null) {
                        // Colons are removed, and only 12 characters are accepted:
                        // "00:11:22:33:44:55" becomes "001122334455" and is looked up, while
                        // anything else produces a toast.
                        String macAddress = intentResult.getContents().replace(":", "");
                        if (macAddress.length() == 12) {
                            MacAddressHelper.buscarPorMac(this, macAddress);
                        } else {
                            Toast.makeText(this, "MAC inválido, tente novamente!", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if (!movimentandoEquipamentoCliente && !lendoCodigoBarras) {
                capturandoImagem = true;
            }
            if (resultCode == RESULT_OK) {
                if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                    // The camera wrote to the file reserved by capturarFoto, which sits at index
                    // quantidadeImagens. Its thumbnail is added and the path is saved to
                    // ImagensSalvas.
                    File foto = this.imagens.get(quantidadeImagens).getArquivo();
                    String caminho = foto.getAbsolutePath();


                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    Bitmap image = BitmapFactory.decodeFile(caminho, options);
                    Bitmap compressed = Bitmap.createScaledBitmap(image, 80, 80, true);
                    adicionarPreviewImagem(compressed, quantidadeImagens);
                    quantidadeImagens++;
                    if (quantidadeImagens >= maxImagens) {
                        addImageDocumento.setVisibility(View.GONE);
                    }
                    imagensSalvas.getImagens()
                            .add(new ImagemSalva(foto));
                    salvarImagensSalvas();
                }

                if (requestCode == CodigoRequisicaoEnum.GALERIA.getValor()) {
                    // A gallery pick is copied from its URI into a new file named with the chosen
                    // type, so the image lives alongside camera photos. It is then tracked exactly
                    // like them.
                    File imagemTemp = ImagemUtil
                            .copiarImagemGaleria(this, resultData.getData(),
                                    this.tipoImagemSelecionada, atendimento.getCodContrato());
                    if (imagemTemp != null) {

                        this.tipoImagemSelecionada =
                                this.tipoImagemSelecionada != null &&
                                        !this.tipoImagemSelecionada.trim()
                                                .equals("") ? this.tipoImagemSelecionada : "PADRAO";
                        File imagemDst = ImagemUtil.criarArquivoImagem(this, this.tipoImagemSelecionada, atendimento.getCodContrato());
                        ImagemUtil.copiarArquivo(imagemTemp, imagemDst);
                        this.imagens.add(new FotoFechamento(imagemDst, this.tipoImagemSelecionada));
                        this.tiposImagensAnexadas.add(this.tipoImagemSelecionada);

                        String caminho = imagemDst.getAbsolutePath();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 4;
                        Bitmap image = BitmapFactory.decodeFile(caminho, options);
                        Bitmap compressed = Bitmap.createScaledBitmap(image, 80, 80, true);
                        adicionarPreviewImagem(compressed, quantidadeImagens);
                        quantidadeImagens++;
                        if (quantidadeImagens >= maxImagens) {
                            addImageDocumento.setVisibility(View.GONE);
                        }
                        this.imagensSalvas.getImagens()
                                .add(new ImagemSalva(imagemDst));
                        salvarImagensSalvas();
                    }
                }

            } else if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                this.imagens.remove(quantidadeImagens);
                tiposImagensAnexadas.remove(quantidadeImagens);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An exception during a camera result discards the reserved entry the same way, but
            // only while that entry exists.
            if (requestCode == CodigoRequisicaoEnum.FOTO.getValor() && this.imagens.size() > quantidadeImagens) {
                this.imagens.remove(quantidadeImagens);
                this.tiposImagensAnexadas.remove(quantidadeImagens);
            }
        }
        if (requestCode != CodigoRequisicaoEnum.COD_BARRAS.getValor() || !lendoCodigoBarras) {
            CardsFechamento.setVisibilidadeCards(View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE, View.GONE);
        }
    }

    public Etapas getEtapas() {
        return this.etapas;
    }

    public void salvarEtapas() {
        EtapasRepository.salvar(etapas);
    }

    public void salvarDadosFechamento() {
        DadosFechamentoRepository.salvar(dadosFechamento);
    }

    @OnClick(R.id.visualizarOS)
    public void visualizarOSEvent() {
        VisualizacaoOsUtil.visualizarOs(this, login, atendimento);
    }

    @OnClick(R.id.fecharAtendimento)
    public void fecharEvent() {
        Functions.atualizaAtendimentos(this, atendimento, login);
    }

    public Dialog getAlertaAnexarAssinatura() {
        return this.alertaAnexarAssinatura;
    }

    /**
     * Dialogs are supplied from outside; see the note on the dialog fields.
     */
    public void setAlertaAnexarAssinatura(Dialog alertaAnexarAssinatura) {
        this.alertaAnexarAssinatura = alertaAnexarAssinatura;
    }

    public void salvarAtendimento() {
        AtendimentoRepository.salvar(atendimento);
    }

    @OnClick(R.id.verificarEquipamento)
    public void verificarEquipamentoEvent() {
        // Opens the equipment check dialog for this customer under the tag "VESAP". The
        // getIntegraSap flag is passed so the fragment can choose its source.
        VerificaEquipamentoFragment verificaEquipamentoRetirada =
                VerificaEquipamentoFragment.newInstance("Verificar Equipamento SAP",
                        atendimento.getCodCliente(),
                        login.getIntegraSap());
        verificaEquipamentoRetirada.show(getSupportFragmentManager(), "VESAP");
    }

    /**
     * Asks before provisioning, in a dialog that cannot be dismissed by tapping outside. "Yes"
     * opens the provisioning dialog, and "no" records that the equipment was not provisioned.
     */
    @OnClick(R.id.provisionarEquipamento)
    public void provisionarEquipamentoEvent() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(R.string.atencao);
        alertDialogBuilder.setMessage(R.string.voce_deseja_realizar_provisionamento)
                .setPositiveButton(R.string.sim, (dialog, which) -> realizarProvisionamento(dialog, which))
                .setNegativeButton(R.string.n_o, (dialog, which) -> cancelarProvisionamento(dialog, which));

        AlertDialog alertaConfirmar = alertDialogBuilder.create();
        alertaConfirmar.show();
    }

    /**
     * Uses fornecedorSelecionado's equipment type, so a supplier must have been resolved first. It
     * also passes the chosen ONU model and whether the model spinner is in use.
     */
    private void realizarProvisionamento(DialogInterface dialog, int which) {
        RealizaProvisionamento realizaProvisionamento =
                RealizaProvisionamento.newInstance(this,
                        atendimento.getCodAtendimento(),
                        atendimento.getNomeCliente(),
                        atendimento.getWifiUsuario(),
                        atendimento.getWifiSenha(),
                        true, fornecedorSelecionado.getTipoEquipamento(),
                        atendimento.getFornecedorEquipamentos(),
                        atendimento.getCodContrato(),
                        atendimento.getEnderecoContrato().getIdCidade(),
                        null,
                        modeloOnu, modeloOnuVisivel);
        realizaProvisionamento.show(getSupportFragmentManager(), "");
    }

    private void cancelarProvisionamento(DialogInterface dialog, int which) {
        // Only set in memory; the flag reaches the repository with the next salvarEtapas call, for
        // example in onPause.
        etapas.setNaoProvisionado(true);
    }

    /**
     * Opens the form for registering a customer equipment to be removed, under the tag "CASAP".
     * Passing the activity gives the form a way back, such as adicionarEquipamentoCliente.
     */
    @OnClick(R.id.criarEquipamento)
    public void criarEquipamentoEvent() {
        CadastraEquipamentoRetirada cadastraEquipamentoRetirada =
                CadastraEquipamentoRetirada.newInstance("Cadastra Equipamento", this,
                        login.getIntegraSap());
        cadastraEquipamentoRetirada.show(getSupportFragmentManager(), "CASAP");
    }

    /**
     * Unlike adicionaEquipamentoClienteEvent, adds without checking for a duplicate product code
     * and without touching the available spinner list.
     */
    public void adicionarEquipamentoCliente(Equipamento equipamento) {
        this.equipamentosCliente.add(equipamento);
        ((EquipamentoClienteAdapter) this.equipamentosClienteLista.getAdapter()).atualizarLista(this.equipamentosCliente);
        Objects.requireNonNull(this.equipamentosClienteLista.getAdapter()).notifyDataSetChanged();
    }

    @OnClick(R.id.voltarTemMovimentacao)
    public void voltarTemMovimentacaoEvent() {
        mostrarImagensFechamento();
    }

    @OnClick(R.id.voltarTemMovimentacaoMaterial)
    public void voltarTemMovimentacaoMaterialEvent() {
        // Back from the material question: the equipment step when equipment movement is enabled,
        // otherwise images.
        if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(
                OpcaoMovimentacaoEnum.NAO.name())) {
            mostrarMovimentacaoEquipamento();
        } else {
            mostrarImagensFechamento();
        }
    }

    @OnClick(R.id.voltarTemMovimentacaoEquiCliente)
    public void voltarTemMovimentacaoEquiClienteEvent() {
        if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(
                OpcaoMovimentacaoEnum.NAO.name())) {
            this.mostrarMovimentacaoMaterial();
        } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(
                OpcaoMovimentacaoEnum.NAO.name())) {
            mostrarMovimentacaoEquipamento();
        } else {
            mostrarImagensFechamento();
        }
    }

    /**
     * SIM sets the equipment flag and opens the fourth slot. NAO clears it and falls through
     * material, then customer equipment, then serial/MAC or observation, following their
     * SIM/OPCIONAL rules. With neither button checked only the save runs.
     */
    @OnClick(R.id.avancarTemMovimentacao)
    public void avancarTemMovimentacaoEvent() {
        if (groupSimNao.getCheckedRadioButtonId() == simMov.getId()) {
            dadosFechamento.setMovimentaEquipamento(true);
            CardsFechamento.setVisibilidadeCards(View.GONE,
                    View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE, View.GONE);
        } else if (groupSimNao.getCheckedRadioButtonId() == naoMov.getId()) {
            dadosFechamento.setMovimentaEquipamento(false);
            if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(
                    OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaMaterial(true);
                    iniciarMovimentacaoMaterial();
                    CardsFechamento.setVisibilidadeCards(View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.VISIBLE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE, View.GONE);
                } else {
                    CardsFechamento.setVisibilidadeCards(View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.VISIBLE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE, View.GONE);
                }
            } else {
                dadosFechamento.setMovimentaMaterial(false);
                if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(
                        OpcaoMovimentacaoEnum.NAO.name())) {
                    if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                        dadosFechamento.setMovimentaEquipamentoCliente(true);
                        iniciarMovimentacaoEquipamentoCliente();
                        CardsFechamento.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.VISIBLE,
                                View.GONE,
                                View.GONE,
                                View.GONE, View.GONE);
                    } else {
                        CardsFechamento.setVisibilidadeCards(View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.VISIBLE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE, View.GONE);
                    }
                } else {
                    dadosFechamento.setMovimentaEquipamentoCliente(false);
                    if (etapas.getSerialVenda()) {
                        CardsFechamento.exibirCard(
                                CardsFechamento.Card.SerialMacFechamentoCard.getPosicao());
                    } else {
                        CardsFechamento.exibirCard(
                                CardsFechamento.Card.ObservacaoFechamento.getPosicao());
                    }
                }
            }
        }
        salvarDadosFechamento();
    }

    /**
     * Any state other than the SIM button counts as no, including nothing checked. The flow then
     * continues with customer equipment or the serial/observation card.
     */
    @OnClick(R.id.avancarTemMovimentacaoMaterial)
    public void avancarTemMovimentacaoMaterialEvent() {
        if (groupSimNaoMaterial.getCheckedRadioButtonId() == simMovMaterial.getId()) {
            dadosFechamento.setMovimentaMaterial(true);
            iniciarMovimentacaoMaterial();
            CardsFechamento.setVisibilidadeCards(View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE, View.GONE);
        } else {
            dadosFechamento.setMovimentaMaterial(false);
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(
                    OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamentoCliente(true);
                    iniciarMovimentacaoEquipamentoCliente();
                    CardsFechamento.setVisibilidadeCards(View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.VISIBLE,
                            View.GONE,
                            View.GONE,
                            View.GONE, View.GONE);
                } else {
                    CardsFechamento.setVisibilidadeCards(View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.VISIBLE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE, View.GONE);
                }
            } else {
                dadosFechamento.setMovimentaEquipamentoCliente(false);
                if (etapas.getSerialVenda()) {
                    CardsFechamento.exibirCard(
                            CardsFechamento.Card.SerialMacFechamentoCard.getPosicao());
                } else {
                    CardsFechamento.exibirCard(
                            CardsFechamento.Card.ObservacaoFechamento.getPosicao());
                }
            }
        }
        salvarDadosFechamento();
    }

    /**
     * The same yes/no handling for customer equipment. A yes fetches the customer's equipment,
     * while a no goes to serial/MAC or observation.
     */
    @OnClick(R.id.avancarTemMovimentacaoEquiCliente)
    public void avancarTemMovimentacaoEquiClienteEvent() {
        if (groupSimNaoEquiCliente.getCheckedRadioButtonId() == simMovEquiCliente.getId()) {
            this.dadosFechamento.setMovimentaEquipamentoCliente(true);
            iniciarMovimentacaoEquipamentoCliente();
            CardsFechamento.setVisibilidadeCards(View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE,
                    View.GONE, View.GONE);
        } else {
            dadosFechamento.setMovimentaEquipamentoCliente(false);
            if (this.etapas.getSerialVenda()) {
                CardsFechamento.exibirCard(
                        CardsFechamento.Card.SerialMacFechamentoCard.getPosicao());
            } else {
                CardsFechamento.exibirCard(
                        CardsFechamento.Card.ObservacaoFechamento.getPosicao());
            }
        }
        salvarDadosFechamento();
    }

    /**
     * Requires a non-blank serial or MAC and saves it. The flow then opens the image card when
     * images are still pending, otherwise refreshes the preview and shows the observation card.
     */
    @OnClick(R.id.avancarSerialMacFechamento)
    public void avancarSerialMacEvent() {
        if (!this.serialMacFechamentoInsCon.getText().toString().trim().equals("")) {
            this.dadosFechamento.setSerialMac(this.serialMacFechamentoInsCon.getText().toString());
            salvarDadosFechamento();
            if (!this.etapas.getAnexarImagem() && fechamento.getImagensConclusaoVisita()) {
                capturandoImagem = true;
                CardsFechamento.exibirCard(
                        CardsFechamento.Card.ImagensFechamento.getPosicao());
            } else {
                atualizarPreview();
                CardsFechamento.exibirCard(
                        CardsFechamento.Card.ObservacaoFechamento.getPosicao());
            }
        } else {
            Functions.alertInfor(findViewById(
                    R.id.drawer),
                    getString(
                            R.string.deve_fornecer_serial_ou_mac));
        }
    }

    /**
     * Back from serial/MAC goes to the image card by position when equipment movement is OPCIONAL,
     * otherwise through mostrarImagensFechamento, which may land on the first slot instead.
     */
    @OnClick(R.id.voltarSerialMacFechamento)
    public void voltarSerialMacEvent() {
        if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(
                OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            CardsFechamento.exibirCard(CardsFechamento.Card.ImagensFechamento.getPosicao());
        } else {
            mostrarImagensFechamento();
        }
    }

    /**
     * Slots pair up across the stock steps: equipment uses 3 and 4, material 5 and 6, customer
     * equipment 7 and 8. The higher slot is shown once the step's flag is true, and the lower one
     * asks the question.
     */
    private void mostrarMovimentacaoEquipamento() {
        if (this.dadosFechamento.isMovimentaEquipamento()) {
            CardsFechamento.setVisibilidadeCards(View.GONE,
                    View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE, View.GONE);
        } else {
            CardsFechamento.setVisibilidadeCards(View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE, View.GONE);
        }
    }

    private void mostrarMovimentacaoMaterial() {
        if (this.dadosFechamento.isMovimentaMaterial()) {
            CardsFechamento.setVisibilidadeCards(View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE, View.GONE);
        } else {
            CardsFechamento.setVisibilidadeCards(View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE, View.GONE);
        }
    }

    /**
     * Re-entering the customer list also re-enables its flag, so later results do not switch to
     * capture mode.
     */
    private void mostrarMovimentacaoEquipamentoCliente() {
        if (this.dadosFechamento.isMovimentaEquipamentoCliente()) {
            movimentandoEquipamentoCliente = true;
            CardsFechamento.setVisibilidadeCards(View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE,
                    View.GONE, View.GONE);
        } else {
            CardsFechamento.setVisibilidadeCards(View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE, View.GONE);
        }
    }

    /**
     * Pending conclusion images re-enter capture mode on the second slot. Otherwise the first slot
     * is shown.
     */
    private void mostrarImagensFechamento() {
        if (fechamento.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
            capturandoImagem = true;
            CardsFechamento.setVisibilidadeCards(
                    View.GONE,
                    View.VISIBLE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE, View.GONE);
        } else {
            CardsFechamento.setVisibilidadeCards(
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
                    View.GONE, View.GONE);
        }
    }

    /**
     * Opens the first enabled stock step in order: equipment, material, customer equipment. SIM
     * opens the step directly and sets its flag, and OPCIONAL shows the question slot. With no
     * stock movement at all, a dialog says so and the flow goes to serial/MAC or observation.
     */
    public void avancarMovimentacao() {
        if (atendimento.getMovimentaEstoqueAtendimento()) {
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(
                    OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamento(true);
                    CardsFechamento.setVisibilidadeCards(View.GONE,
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
                            View.GONE);
                } else {
                    CardsFechamento.setVisibilidadeCards(View.GONE,
                            View.GONE,
                            View.VISIBLE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE,
                            View.GONE);
                }
            } else {
                if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(
                        OpcaoMovimentacaoEnum.NAO.name())) {
                    if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                        dadosFechamento.setMovimentaMaterial(true);
                        iniciarMovimentacaoMaterial();
                        CardsFechamento.setVisibilidadeCards(View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.VISIBLE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE, View.GONE);
                    } else {
                        CardsFechamento.setVisibilidadeCards(View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.VISIBLE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE, View.GONE);
                    }
                } else {
                    if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(
                            OpcaoMovimentacaoEnum.NAO.name())) {
                        if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                            dadosFechamento.setMovimentaEquipamentoCliente(true);
                            iniciarMovimentacaoEquipamentoCliente();
                            CardsFechamento.setVisibilidadeCards(View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.VISIBLE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE, View.GONE);
                        } else {
                            CardsFechamento.setVisibilidadeCards(View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.VISIBLE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE, View.GONE);
                        }
                    } else {
                        if (etapas.getSerialVenda()) {
                            CardsFechamento.exibirCard(
                                    CardsFechamento.Card.SerialMacFechamentoCard.getPosicao());
                        } else {
                            CardsFechamento.exibirCard(
                                    CardsFechamento.Card.ObservacaoFechamento.getPosicao());
                        }
                    }
                }
            }
        } else {
            Functions.DialogPers(this, "Atendimento marcado para não movimentar estoque.", "Entendi");
            if (etapas.getSerialVenda()) {
                CardsFechamento.exibirCard(
                        CardsFechamento.Card.SerialMacFechamentoCard.getPosicao());
            } else {
                CardsFechamento.exibirCard(
                        CardsFechamento.Card.ObservacaoFechamento.getPosicao());
            }
        }
    }

    /**
     * Only the mode without getIntegraSap downloads the material list, behind a loading dialog.
     */
    public void iniciarMovimentacaoMaterial() {
        if (!login.getIntegraSap()) {
            alertaObtendoMaterial.show();
            SapDispatcher.buscarMateriais(this, login);
        }
    }

    /**
     * Fetches customer equipment only once: when no available adapter or list exists and nothing
     * has been picked. Re-entering the step keeps earlier picks.
     */
    public void iniciarMovimentacaoEquipamentoCliente() {
        if (this.adapterEquipamentoCliente == null ||
                this.adapterEquipamentoCliente.isEmpty()) {
            if (this.equipamentosCliente == null ||
                    this.equipamentosCliente.isEmpty()) {
                alertaEquipamentosCliente.show();
                buscarContrato();
                movimentandoEquipamentoCliente = true;
            }
        }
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

    public Button getBotaoAvancarImagem() {
        return avancarImagem;
    }

    public Button getBotaoVoltarImagem() {
        return voltarImagem;
    }

    public DadosFechamento getDadosFechamento() {
        return dadosFechamento;
    }

    public Dialog getAlertaFechamentoDialog() {
        return this.alertaFechamento;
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

    public void setTiposImagens(List<String> tiposImagens) {
        this.tiposImagens = tiposImagens;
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

    public Dialog getAlertaAnexarImagensDialog() {
        return alertaAnexarImagens;
    }

    public void setAlertaAnexarImagens(Dialog alertaAnexarImagens) {
        this.alertaAnexarImagens = alertaAnexarImagens;
    }

    /**
     * Reports 0 until a charge position is known.
     */
    public Integer getCobrancaAnterior() {
        return cobrancaPosicao != null ? cobrancaPosicao : 0;
    }

    /**
     * Stores the charge position. When the payload currently says "N" for charging, any chosen
     * service id is cleared so no service is billed.
     */
    public void setCobrancaAnterior(Integer cobrancaAnterior) {
        this.cobrancaPosicao = cobrancaAnterior;
        if ("N".equals(dadosFechamento.getGeraCobranca())){
            dadosFechamento.setIdServico(null);
            Log.e("setCobrancaAnterior", "" + dadosFechamento.getIdServico());
        }
    }

    public void setAlertaEquipamentosCliente(Dialog alertaEquipamentosCliente) {
        this.alertaEquipamentosCliente = alertaEquipamentosCliente;
    }

    public void setAlertaObtendoMaterial(Dialog alertaObtendoMaterial) {
        this.alertaObtendoMaterial = alertaObtendoMaterial;
    }

    public void setAssinado(Boolean assinado) {
        this.assinado = assinado;
    }

    public ImageView getPreviewAssinatura() {
        return this.previewAssinatura;
    }

    public File getAssinaturaFile() {
        return assinaturaFile;
    }

    public void setAssinaturaFile(File assinaturaImagem) {
        this.assinaturaFile = assinaturaImagem;
    }

    /**
     * Named after photos, but it sets capturandoImagem, which decides whether the image card stays
     * on screen.
     */
    public void setTirandoFoto(Boolean tirandoFoto) {
        this.capturandoImagem = tirandoFoto;
    }

    public Dialog getAlertaObtendoAssinatura() {
        return alertaObtendoAssinatura;
    }

    public void setAlertaObtendoAssinatura(Dialog alertaObtendoAssinatura) {
        this.alertaObtendoAssinatura = alertaObtendoAssinatura;
    }

    public void setAlertaMovimentacaoSAP(Dialog alertaMovimentacaoSAP) {
        this.alertaMovimentacaoSAP = alertaMovimentacaoSAP;
    }

    public Button getBotaoFinalizar() {
        return this.finalizarAtendimento;
    }

    public Login getLogin() {
        return this.login;
    }

    public void setAlertaObtendoEquipamento(Dialog alertaObtendoEquipamento) {
        this.alertaObtendoEquipamento = alertaObtendoEquipamento;
    }

    public RecyclerView getMateriaisLista() {
        return materiaisLista;
    }

    public Dialog getAlertaObtendoMaterial() {
        return alertaObtendoMaterial;
    }

    public EquipamentosAutoCompleteAdapter getAdapterEquipamentoAutoComplete() {
        return adapterEquipamentoAutoComplete;
    }

    public List<Material> getMateriais() {
        return materiais;
    }

    public void setEquipamentoTecnicoSelecionado(Equipamento equipamento) {
        this.equipamentoSelecionado = equipamento;
    }

    public Date getUltimoProvisionamento() {
        return atendimento.getUltimoProvisionamento();
    }

    /**
     * Stores the provisioning time on the visit and persists it at once, not waiting for onPause.
     */
    public void setUltimoProvisionamento(Date ultimoProvisionamento) {
        atendimento.setUltimoProvisionamento(ultimoProvisionamento);
        salvarAtendimento();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The card helper is released before the views are unbound, and the views it used are
        // cleared by unbind.
        CardsFechamento.liberar();
        unbinder.unbind();
    }
}

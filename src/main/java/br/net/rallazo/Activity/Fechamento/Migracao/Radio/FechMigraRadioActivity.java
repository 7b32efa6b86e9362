package br.net.rallazo.Activity.Fechamento.Migracao.Radio;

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
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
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

import br.net.rallazo.Activity.Fragment.CadastraEquipamentoRetirada;
import br.net.rallazo.Activity.Fragment.VerificaEquipamentoFragment;
import br.net.rallazo.Activity.migracao.dialog.MigracaoDialogs;
import br.net.rallazo.Activity.helper.fechamento.instalacao.FechamentoRegras;
import br.net.rallazo.Adapter.EquipamentoClienteSelectedListener;
import br.net.rallazo.Adapter.autocomplete.EquipamentosAutoCompleteAdapter;
import br.net.rallazo.Adapter.fechamento.OnTipoFechamentoSelecionadoListener;
import br.net.rallazo.Adapter.mapeamento.GatewayItemListener;
import br.net.rallazo.Adapter.mapeamento.RepetidoraItemListener;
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
import br.net.rallazo.Class.Fechamento.mapeamento.gateway.GatewayCatalogo;
import br.net.rallazo.Class.Fechamento.mapeamento.gateway.GatewayItem;
import br.net.rallazo.Class.Fechamento.mapeamento.interfaces.InterfaceItem;
import br.net.rallazo.Class.Fechamento.mapeamento.repetidora.Repetidora;
import br.net.rallazo.Class.Fechamento.mapeamento.repetidora.RepetidoraCatalogo;
import br.net.rallazo.Class.Tecnico.Login;
import br.net.rallazo.Enum.CodigoRequisicaoEnum;
import br.net.rallazo.Enum.ConstanteEnum;
import br.net.rallazo.Enum.OpcaoMovimentacaoEnum;
import br.net.rallazo.Enum.StatusContratoEnum;
import br.net.rallazo.Util.DataUtil;
import br.net.rallazo.Util.Functions;
import br.net.rallazo.Util.ImagemUtil;
import br.net.rallazo.Util.PermissaoUtil;
import br.net.rallazo.Util.dialogo.InterfaceSelecaoUtil;
import br.net.rallazo.Util.dialogs.assinatura.AssinaturaHelper;
import br.net.rallazo.Util.dialogs.assinatura.VisualizacaoOsUtil;
import br.net.rallazo.Util.dialogs.estoque.MacAddressHelper;
import br.net.rallazo.Util.dialogs.estoque.SelecaoMaterialUtil;
import br.net.rallazo.Util.dialogs.leitor.LeitorCodigoBarras;
import br.net.rallazo.Util.dialogs.servico.ServicoSelecaoUtil;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.atendimento.StatusTecnicoRepository;
import br.net.rallazo.repository.ativacao.AtivarPlanoRepository;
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
import br.net.rallazo.api.rest.AutenticacaoApi;
import br.net.rallazo.api.rest.BuscaServicosApi;
import br.net.rallazo.service.ContratoService;
import br.net.rallazo.data.equipment.loading.SapDispatcher;
import br.net.rallazo.service.integracao.fechamento.radio.AtendimentoApiService;
import br.net.rallazo.Rede.Requisicao.Tecnico.Ativacao.AtivacaoDispatcher;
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

public class FechMigraRadioActivity extends AppCompatActivity implements OnTipoFechamentoSelecionadoListener.Tela,
        EquipamentoClienteSelectedListener.Tela, RepetidoraItemListener.Tela, GatewayItemListener.Tela,
        EquipamentosListaAdapter.Tela, MateriaisListaAdapter.Tela, EquipamentoClienteAdapter.Tela, CadastraEquipamentoRetirada.Tela {
    /**
     * Plan activation record for this visit, loaded or created in onStart. Its DadosAtivacao
     * gathers the interface id, the collected signal, the closing id and the visit code before
     * AtivacaoDispatcher.ativarPlano is called, and it is written back with salvarAtivarPlano.
     */
    private AtivarPlano ativarPlano;
    @BindView(R.id.movimentaEquipamentosClienteCard)
    CardView movimentaEquipamentosClienteCard;
    @BindView(R.id.finalizarAtendimento)
    Button finalizarAtendimento;
    @BindView(R.id.imagensFechamentoCard)
    CardView imagensFechamentoCard;
    @BindView(R.id.avancarPreviewFechamento)
    Button avancarPreviewFechamento;
    @BindView(R.id.voltarPreviewFechamento)
    Button voltarPreviewFechamento;
    @BindView(R.id.previewFechamentoCard)
    CardView previewFechamentoCard;
    @BindView(R.id.avancarImagem)
    Button avancarImagem;
    @BindView(R.id.voltarImagem)
    Button voltarImagem;
    @BindView(R.id.dadosMapeamentoCard)
    CardView dadosMapeamentoCard;
    @BindView(R.id.dadosMapeamento)
    LinearLayout dadosMapeamento;
    @BindView(R.id.verificaConexaoCard)
    CardView verificaConexaoCard;
    @BindView(R.id.voltarTesteConexao)
    Button voltarTesteConexao;
    @BindView(R.id.voltarVerificaConexao)
    Button voltarVerificaConexao;
    @BindView(R.id.addImageDocumento)
    LinearLayout addImageDocumento;
    @BindView(R.id.gridImagens)
    GridLayout gridImagens;
    @BindView(R.id.drawer)
    DrawerLayout drawer;
    @BindView(R.id.dataHoraChegada)
    TextView dataHoraChegada;
    @BindView(R.id.verficarNovamente)
    Button verficarNovamente;
    @BindView(R.id.assinaturaFechamentoCard)
    CardView assinaturaFechamentoCard;
    @BindView(R.id.tipoFechamento)
    Spinner tipoFechamento;
    @BindView(R.id.testeConexaoLayout)
    LinearLayout testeConexaoLayout;
    @BindView(R.id.errorVerificaConexao)
    TextView errorVerificaConexao;
    @BindView(R.id.equipamentosLista)
    RecyclerView equipamentosLista;
    @BindView(R.id.equipamentosClienteLista)
    RecyclerView equipamentosClienteLista;
    @BindView(R.id.materiaisLista)
    RecyclerView materiaisLista;
    @BindView(R.id.interfacePreview)
    TextView interfacePreview;
    @BindView(R.id.equipamentoCliente)
    Spinner equipamentoCliente;
    @BindView(R.id.movimentaMateriaisCard)
    CardView movimentaMateriaisCard;
    @BindView(R.id.equipamentosClientePreview)
    TextView equipamentosClientePreview;
    @BindView(R.id.materiaisPreview)
    TextView materiaisPreview;
    /**
     * Autocomplete over the technician's own equipment. configurarEquipamentos attaches its
     * adapter, and picking a suggestion adds the item to equipamentosMovidos at once.
     */
    @BindView(R.id.verificaEquipamentoNS)
    AutoCompleteTextView equipamentosAutoComplete;
    @BindView(R.id.previewAssinatura)
    ImageView previewAssinatura;
    @BindView(R.id.gateway)
    Spinner gateway;
    @BindView(R.id.servicoCobrancaCard)
    CardView servicoCobrancaCard;
    @BindView(R.id.anexarImagemPreview)
    TextView anexarImagemPreview;
    @BindView(R.id.movimentaEquipamentosCard)
    CardView movimentaEquipamentosCard;
    @BindView(R.id.servicosLista)
    RecyclerView servicosLista;
    @BindView(R.id.temMovimentacaoEquipamentoCard)
    CardView temMovimentacaoEquipamentoCard;
    @BindView(R.id.avancarTemMovimentacao)
    Button avancarTemMovimentacao;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.voltarTemMovimentacao)
    Button voltarTemMovimentacao;
    @BindView(R.id.temMovimentacaoMaterialCard)
    CardView temMovimentacaoMaterialCard;
    @BindView(R.id.avancarTemMovimentacaoMaterial)
    Button avancarTemMovimentacaoMaterial;
    @BindView(R.id.voltarTemMovimentacaoMaterial)
    Button voltarTemMovimentacaoMaterial;
    @BindView(R.id.avancarMaterial)
    Button avancarMaterial;
    @BindView(R.id.voltarMaterial)
    Button voltarMaterial;
    @BindView(R.id.repetidora)
    Spinner repetidora;
    @BindView(R.id.avancarDadosMapeamento)
    Button avancarDadosMapeamento;
    @BindView(R.id.errorConexaoLabel)
    TextView errorConexaoLabel;
    @BindView(R.id.observacaoPreview)
    TextView observacaoPreview;
    @BindView(R.id.temMovimentacaoEquipamentoCliente)
    CardView temMovimentacaoEquipamentoClienteCard;
    @BindView(R.id.avancarTemMovimentacaoEquipamentoCliente)
    Button avancarTemMovimentacaoEquiCliente;
    @BindView(R.id.voltarTemMovimentacaoEquiCliente)
    Button voltarTemMovimentacaoEquiCliente;
    @BindView(R.id.avancarEquipamento)
    Button avancarEquipamento;
    @BindView(R.id.voltarEquipamento)
    Button voltarEquipamento;
    @BindView(R.id.verificar)
    Button verificarEquipamento;
    @BindView(R.id.criaEquipamentoSalvar)
    Button criarEquipamento;
    @BindView(R.id.obsFechamentoInsCon)
    EditText obsFechamentoInsCon;
    @BindView(R.id.sinalPreview)
    TextView sinalPreview;
    @BindView(R.id.obtendoDados)
    ProgressBar obtendoDados;
    @BindView(R.id.visualizarOSAssinadaCard)
    CardView visualizarOSAssinadaCard;
    @BindView(R.id.observacaoFechamentoCard)
    CardView observacaoFechamentoCard;
    @BindView(R.id.voltarObservacaoFechamento)
    Button voltarObservacaoFechamento;
    @BindView(R.id.avancarObservacaoFechamento)
    Button avancarObservacaoFechamento;
    @BindView(R.id.naoMovEquiCliente)
    RadioButton naoMovEquiCliente;
    @BindView(R.id.simMovEquiCliente)
    RadioButton simMovEquiCliente;
    @BindView(R.id.groupSimNaoEquiCliente)
    RadioGroup groupSimNaoEquiCliente;
    @BindView(R.id.naoMovMaterial)
    RadioButton naoMovMaterial;
    @BindView(R.id.simMovMaterial)
    RadioButton simMovMaterial;
    @BindView(R.id.groupSimNaoMaterial)
    RadioGroup groupSimNaoMaterial;
    @BindView(R.id.groupSimNao)
    RadioGroup groupSimNao;
    @BindView(R.id.naoMov)
    RadioButton naoMov;
    @BindView(R.id.simMov)
    RadioButton simMov;
    @BindView(R.id.equipamentosPreview)
    TextView equipamentosPreview;
    /**
     * Visit being closed. It is reloaded from AtendimentoRepository in onCreate and
     * atualizarAtendimento, and mapping choices are written into it and saved through
     * salvarAtendimento.
     */
    private Atendimento atendimento;
    private Fechamento fechamentoSelecionado;
    /**
     * Closing data that is finally sent by enviarFechamento. It is filled step by step: type
     * position, observation, movement flags, services and, in preencherDadosFinalizacao,
     * everything else.
     */
    private DadosFechamento dadosFechamento;
    private Dialog alertaFechamento;
    private Dialog alertaMovimentacaoSap;
    private StatusTecnicoAtendimento statusTecnico;
    private List<Servico> servicosDisponiveis;
    private List<Servico> servicosSelecionados;
    private Dialog alerta;
    private Dialog atualizandoAtendimento;
    private Dialog alertaEquipamentosCliente;
    private Dialog alertaAnexarImagens;
    private Dialog alertaAnexarAssinatura;
    private Dialog alertaPreviewFechamento;
    private Dialog alertaConectado;
    private Dialog alertaObtendoSinal;
    private Dialog alertaObtendoAssinatura;
    private Login login;
    private Dialog alertaObtendoEquipamento;
    private Dialog alertaObtendoMaterial;
    private ImagensSalvas imagensSalvas;
    /**
     * Limit on attached photos. When quantidadeImagens reaches 6, the add-image button is hidden,
     * and deleting a photo in exibirPreviewImagem shows it again.
     */
    private final int maxImagens = 6;
    private Equipamento equipamentoTecnicoSelecionado;
    private Equipamento equipamentoClienteSelecionado;
    /**
     * Index of the chosen closing type in the tipoFechamento spinner. It is null until a type is
     * chosen or a stored closing is matched.
     */
    private Integer posicaoFechamento;
    private Etapas etapas;
    /**
     * Number of photo previews in gridImagens. It also serves as the index of the pending camera
     * photo, because capturarFoto appends that entry to fotosFechamento at exactly this position
     * before the camera opens. Example: with 2 photos the pending one sits at index 2 until
     * onActivityResult raises the count to 3.
     */
    private int quantidadeImagens = 0;
    /**
     * One type string per attached photo, in the same order as fotosFechamento. It is checked
     * against the mandatory types by ImagemUtil.possuiTiposObrigatorios, so repeats are allowed
     * and a deletion removes only the first equal entry.
     */
    private List<String> tiposImagensAnexadas;
    /**
     * Photos of this closing, kept index-aligned with the children of gridImagens.
     * exibirPreviewImagem and the delete action rely on entry i matching grid child i.
     */
    private List<FotoFechamento> fotosFechamento;
    /**
     * Types offered as radio buttons in the image dialog. It starts from the default list and can
     * be replaced through setTiposImagens.
     */
    private List<String> tiposImagens = Functions.getTiposImagensPadroes();
    /**
     * Type picked in the image dialog before the gallery opens. It is kept in a field because the
     * picked image only arrives later in onActivityResult.
     */
    private String tipoImagemSelecionada;
    /**
     * Technician equipment added to this closing. The same list instance is handed to
     * EquipamentosListaAdapter in configurarListas, but carregarDadosFechamento can replace it
     * with another list.
     */
    private List<Equipamento> equipamentosMovidos;
    private Unbinder unbinder;
    /**
     * True once a signature image exists. finalizarAtendimentoEvent refuses to send without it.
     */
    private boolean assinado = false;
    /**
     * Signature image file. Its path is persisted through salvarCaminhoAssinatura and restored in
     * carregarImagensSalvas.
     */
    private File assinaturaImagem;
    private Repetidora repetidoraSelecionada;
    /**
     * Gateway chosen in the gateway spinner. Its interfaces list feeds configurarInterfaces and
     * the interface selection dialog.
     */
    private GatewayItem gatewaySelecionado;
    @BindView(R.id.avancarEquipamentoCliente)
    Button avancarEquipamentoCliente;
    @BindView(R.id.voltarEquipamentoCliente)
    Button voltarEquipamentoCliente;
    /**
     * Interface of the selected gateway. It is required before the mapping step can collect the
     * signal.
     */
    private InterfaceItem interfaceSelecionada;
    /**
     * While true, atualizarEtapas keeps the image card (slot 3) on screen instead of moving on. It
     * is set when the camera or gallery flow starts and cleared when the images step ends.
     */
    private boolean tirandoFoto = false;
    /**
     * Customer equipment that may be moved. It is replaced wholesale by
     * preencherEquipamentosCliente.
     */
    private List<Equipamento> equipamentosClienteDisponiveis;
    /**
     * Spinner adapter over equipamentosClienteDisponiveis. It stays null until
     * preencherEquipamentosCliente runs, which is what carregarEquipamentosCliente tests to decide
     * whether to fetch.
     */
    private ArrayAdapter<Equipamento> adapterEquipamentoCliente;
    private EquipamentosAutoCompleteAdapter adapterEquipamentoAutoComplete;
    /**
     * Catalogues start empty and are replaced through their setters. configurarRepetidoras and
     * configurarGateways read whatever catalogue is current, so the setter must be called first.
     */
    private RepetidoraCatalogo catalogoRepetidoras = new RepetidoraCatalogo();
    private GatewayCatalogo catalogoGateways = new GatewayCatalogo();
    /**
     * The first spinner callback after the adapter is set restores the repeater stored on the
     * visit, not the touched position. Later callbacks use the position the user touched.
     */
    private boolean primeiraSelecaoRepetidora = true;
    /**
     * Same first-callback rule as for repeaters, applied to the gateway spinner.
     */
    private boolean primeiraSelecaoGateway = true;
    private boolean primeiraCarga = true;
    /**
     * Set just before the barcode reader opens. onActivityResult only parses a barcode result
     * while this is true, and atualizarEtapas shows the equipment list (slot 5) while it holds.
     */
    private boolean lendoCodigoBarras = false;
    /**
     * Marks that a signature request is already open, so the request is not repeated. It is set
     * from outside through setAssinaturaAtiva.
     */
    private boolean assinaturaAtiva = false;
    /**
     * Customer equipment chosen for movement. It is deduplicated by product code in
     * adicionaEquipamentoClienteEvent.
     */
    private List<Equipamento> equipamentosClienteMovidos;
    /**
     * True while the customer equipment step is in progress. atualizarEtapas then keeps slot 9
     * visible, and onActivityResult does not treat the return as a photo flow.
     */
    private boolean movimentandoEquipamentoCliente = false;
    /**
     * Materials chosen for movement. The list is read through getMateriaisMovidos by the material
     * selection helpers.
     */
    private List<Material> materiaisMovidos;
    private boolean verificandoConexao = false;

    /**
     * Builds the views and the in-memory lists; loading the stored state is left to onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fech_migra_radio);
        // Keeps the display awake during the closing. The flag is cleared again in onBackPressed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // ButterKnife must bind before any bound view is used below. The returned Unbinder is
        // released in onDestroy.
        unbinder = ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        login = LoginRepository.buscar();
        // The visit code comes from the intent extra and defaults to 0 when the extra is absent.
        Long codAtendimento = getIntent().getLongExtra(ConstanteEnum.COD_ATENDIMENTO.getValor(), 0);
        atendimento = AtendimentoRepository.buscar(codAtendimento);
        if (atendimento == null || atendimento.getCodAtendimento() == null) {
            finish();
            return;
        }
        // These lists must exist before configurarListas, because the list adapters are created
        // over these instances.
        equipamentosMovidos = new ArrayList<>();
        materiaisMovidos = new ArrayList<>();
        fotosFechamento = new ArrayList<>();
        equipamentosClienteMovidos = new ArrayList<>();
        configurarListas();
        servicosDisponiveis = new ArrayList<>();
        servicosSelecionados = new ArrayList<>();
        tiposImagensAnexadas = new ArrayList<>();
        // The services adapter shares servicosSelecionados and servicosDisponiveis. buscarServicos
        // clears and refills servicosDisponiveis in place and never swaps the instance.
        servicosLista.setAdapter(new ServicosListaAdapter(servicosSelecionados, this, servicosDisponiveis));
        servicosLista.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        criarEquipamento.setVisibility(View.VISIBLE);
        verificarEquipamento.setVisibility(View.VISIBLE);
    }

    /**
     * Runs again each time the screen returns, for example after the camera or gallery. The state
     * is therefore reloaded from the repositories every time, and carregarImagensSalvas skips
     * photos it already shows.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The card helper gets its context before the dialogs are created and before any step
        // changes card visibility.
        FechMigraRadioCardVisibility.setContext(this);
        MigracaoDialogs.showDialogs(this);
        SapDispatcher.sincronizarDados(this, login);
        // Reuses the stored activation record for this visit, or starts a new one keyed by the
        // visit code.
        ativarPlano = AtivarPlanoRepository.buscar(atendimento.getCodAtendimento());
        if (ativarPlano == null) {
            ativarPlano = new AtivarPlano(atendimento.getCodAtendimento());
        }
        etapas = EtapasRepository.buscar(atendimento.getCodAtendimento());
        if (etapas == null) {
            // A new Etapas record has its ativarPlano flag false when the contract is awaiting
            // installation or has no status, and true for every other status. It is saved at once
            // so later loads find it.
            etapas = new Etapas(atendimento.getCodAtendimento());
            etapas.setAtivarPlano(atendimento.getStatusContrato() != null && !atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor()));
            salvarEtapas();
        }
        // Must run after etapas is loaded, because it reads etapas.getAnexarImagem to decide
        // whether to restore the photos.
        carregarImagensSalvas();
        dadosFechamento = DadosFechamentoRepository.buscar(atendimento.getCodAtendimento());
        if (dadosFechamento == null) {
            dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }
        // Starts the repeater lookup for this visit over the network.
        AtendimentoApiService.buscarRepetidoras(this, login);
        // Relies on etapas and dadosFechamento being loaded above, since it restores the stored
        // closing type from them.
        configurarTiposFechamento();
        configurarStatusTecnico();
        ocultarBotoesConexao();
        // Passing null makes configurarEquipamentos read the technician's equipment from the local
        // repository.
        configurarEquipamentos(null);
    }

    /**
     * Persists the visit, steps, closing data, image list and signature path whenever the screen
     * loses focus, including when the camera or gallery opens. The activation record is saved
     * elsewhere.
     */
    @Override
    protected void onPause() {
        super.onPause();
        salvarAtendimento();
        salvarEtapas();
        salvarDadosFechamento();
        salvarImagensSalvas();
        salvarCaminhoAssinatura();
    }

    /**
     * Reloads the visit after an outside update and rebuilds the screen. Unlike onStart, an
     * existing Etapas record has its ativarPlano flag recomputed: it becomes true only when the
     * contract is HABILITADO. The method ends by dismissing alerta, so that dialog must already be
     * set.
     */
    public void atualizarAtendimento(final Long codAtendimento) {
        atendimento = AtendimentoRepository.buscar(codAtendimento);
        if (atendimento == null || atendimento.getCodAtendimento() == null) {
            finish();
            return;
        }
        // Warns the technician that the plan cannot be enabled while the contract still awaits
        // installation.
        if (atendimento.getStatusContrato() == null || atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor())) {
            Functions.alertInfor(getDrawer(), getString(R.string.nao_possivel_habilitar_plano));
        }

        /*
         *   Recuperar os dados salvos da ativação do radio
         * */
        ativarPlano = AtivarPlanoRepository.buscar(atendimento.getCodAtendimento());
        if (ativarPlano == null) {
            ativarPlano = new AtivarPlano(atendimento.getCodAtendimento());
        }
        etapas = EtapasRepository.buscar(atendimento.getCodAtendimento());
        if (etapas == null) {
            etapas = new Etapas(atendimento.getCodAtendimento());
            etapas.setAtivarPlano(atendimento.getStatusContrato() != null && !atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor()));
            salvarEtapas();
        } else {
            // For an existing step record only the HABILITADO status counts as active. A new
            // record, by contrast, counts every status except awaiting installation or none.
            etapas.setAtivarPlano(StatusContratoEnum.HABILITADO.getValor().equals(atendimento.getStatusContrato()));
            salvarEtapas();
        }

        /*
         *   Recupera os dados de fechamento do atendimento
         * */
        dadosFechamento = DadosFechamentoRepository.buscar(atendimento.getCodAtendimento());
        if (dadosFechamento == null) {
            dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }

        /*
         *   Configura os dados do atendimento na tela
         * */
        configurarTiposFechamento();
        configurarStatusTecnico();
        ocultarBotoesConexao();
        alerta.dismiss();
    }

    /**
     * Loads or creates the image record for this visit and restores the signature preview. While
     * the image step is not marked done, it also rebuilds the photo grid from the stored paths.
     */
    private void carregarImagensSalvas() {
        imagensSalvas = ImagensSalvasRepository.buscar(atendimento.getCodAtendimento());
        // On the first visit an empty record is created and saved, so later photos have a list to
        // append to.
        if (imagensSalvas == null) {
            imagensSalvas = new ImagensSalvas(atendimento.getCodAtendimento());
            salvarImagensSalvas();
        } else {
            //carrega a imagem da assinatura do atendimento
            if (imagensSalvas.getCaminhoAssinatura() != null && !imagensSalvas.getCaminhoAssinatura().trim().equals("")) {
                assinaturaImagem = ImagemUtil.obterArquivo(imagensSalvas.getCaminhoAssinatura());
                if (assinaturaImagem != null) {
                    assinado = true;
                    assinaturaAtiva = true;
                    previewAssinatura.setImageBitmap(BitmapFactory.decodeFile(assinaturaImagem.getAbsolutePath()));
                }
            }
            // Restoring happens only while the image step is open. The step is then marked done
            // only if every stored photo was sent.
            if (etapas.getAnexarImagem() == false && imagensSalvas.getImagens() != null) {
                // Starts true only for a non-empty list and turns false at the first unsent photo.
                // Example: 3 stored, 2 sent gives false; 0 stored also gives false.
                boolean fotosEnviadas = imagensSalvas.getImagens().size() > 0;
                for (ImagemSalva caminho : imagensSalvas.getImagens()) {
                    if (caminho.isEnviada() == false) {
                        fotosEnviadas = false;
                    }
                    // Entries whose path is the literal text "null" are skipped.
                    if (!caminho.getCaminho().equalsIgnoreCase("null")) {
                        File imagem = ImagemUtil.obterArquivo(caminho.getCaminho());
                        if (imagem != null) {
                            boolean permitido = true;
                            // onStart runs again after every camera or gallery return, so a file
                            // whose name already has a FotoFechamento is not added a second time.
                            for (FotoFechamento temp : fotosFechamento) {
                                if (temp.getArquivo().getName().equals(imagem.getName())) {
                                    permitido = false;
                                    break;
                                }
                            }
                            if (permitido) {
                                String tipo;
                                // The type is the part of the file name before the first
                                // underscore. Example: a file named FACHADA_12.jpg yields FACHADA.
                                if (imagem.getName().split("_").length >= 1) {
                                    tipo = imagem.getName().split("_")[0];
                                } else {
                                    tipo = "PADRAO";
                                }
                                // The photo and its type are recorded before
                                // adicionarPreviewImagem, which reads fotosFechamento at this
                                // index.
                                fotosFechamento.add(new FotoFechamento(imagem, tipo, caminho.isEnviada()));
                                tiposImagensAnexadas.add(tipo);
                                // inSampleSize 4 decodes at a quarter of the width and height to
                                // save memory. The result is then scaled to the 80 by 80
                                // thumbnail.
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inSampleSize = 4;
                                Bitmap bmImgCompress = Bitmap.createScaledBitmap(
                                        BitmapFactory.decodeFile(caminho.getCaminho(), options), 80, 80, true);
                                adicionarPreviewImagem(bmImgCompress, quantidadeImagens);
                                quantidadeImagens++;
                                if (quantidadeImagens >= maxImagens) {
                                    addImageDocumento.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
                // The photo flag is dropped when all photos are sent or when the customer
                // equipment step is in progress, so atualizarEtapas stops holding the image card.
                if (movimentandoEquipamentoCliente || fotosEnviadas) {
                    tirandoFoto = false;
                }
                etapas.setAnexarImagem(fotosEnviadas);
                salvarEtapas();
            }
        }
    }

    /**
     * Stores the absolute path of the signature so carregarImagensSalvas can restore it after the
     * screen is recreated. Nothing is saved while no signature exists.
     */
    public void salvarCaminhoAssinatura() {
        if (assinaturaImagem != null) {
            imagensSalvas.setCaminhoAssinatura(assinaturaImagem.getAbsolutePath());
            salvarImagensSalvas();
        }
    }

    private void salvarImagensSalvas() {
        ImagensSalvasRepository.salvar(imagensSalvas);
    }

    /**
     * Hides both back buttons of the connection test cards, leaving no way back from those steps.
     */
    private void ocultarBotoesConexao() {
        voltarTesteConexao.setVisibility(View.GONE);
        voltarVerificaConexao.setVisibility(View.GONE);
    }

    /**
     * Saves all five records, including the activation record that onPause does not save, then
     * drops the keep-screen-on flag and navigates to the declared parent activity.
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

    /**
     * Every menu item is reported as handled. Only menu_return finishes the activity, and onPause
     * still saves the state.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_return) {
            finish();
        }
        return true;
    }

    /*
    *   Configurações do fechamento e status do técnico
    * */
    private void configurarTiposFechamento() {
        // Fills the closing type spinner from the visit's closings. When the closing step is
        // already done, it also finds the position of the stored closing code and locks the
        // spinner there.
        List<Fechamento> fechamentoList = atendimento.getFechamentos();
        List<String> listFechamento = new ArrayList<>();
        for (Fechamento fechamento : fechamentoList) {
            listFechamento.add(fechamento.getDescricaoFechamento());
            // The matching position is the size of the list just after adding, minus one. Example:
            // a match on the third closing gives position 2.
            if (etapas.getFechamento() && dadosFechamento.getCodFechamento() != null
                    && fechamento.getCodFechamento().longValue() == dadosFechamento.getCodFechamento().longValue()) {
                posicaoFechamento = listFechamento.size() - 1;
                fechamentoSelecionado = fechamento;
            }
        }
        // The listener is attached before the adapter, so the selection callbacks fired by
        // setAdapter and setSelection also reach it.
        tipoFechamento.setOnItemSelectedListener(new OnTipoFechamentoSelecionadoListener(this));
        ArrayAdapter<String> adapterTipoFechamento = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, listFechamento);
        adapterTipoFechamento.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        tipoFechamento.setAdapter(adapterTipoFechamento);
        if (posicaoFechamento != null) {
            tipoFechamento.setSelection(posicaoFechamento);
        }
        // Once closing data was filled in, the type can no longer be changed.
        if (etapas.getFechamento()) {
            if (posicaoFechamento != null) {
                tipoFechamento.setSelection(posicaoFechamento);
                tipoFechamento.setEnabled(false);
            }
        }
        // A position saved through selecionarTipoFechamento wins over the matched one, because
        // this call comes last.
        if (dadosFechamento.getPosicaoTipoFechamento() != null) {
            tipoFechamento.setSelection(dadosFechamento.getPosicaoTipoFechamento());
        }
    }

    /**
     * Fills the autocomplete with equipment the technician can move. It uses the list in
     * patrimonioTecnico when one is given. Otherwise it reads the repository, filtered by
     * technician and by the visit's SAP branch when the login integrates with SAP, or by
     * technician alone when it does not. It then dismisses the loading dialog if one was set.
     */
    public void configurarEquipamentos(final PatrimonioTecnico patrimonioTecnico) {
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
            this.adapterEquipamentoAutoComplete = new EquipamentosAutoCompleteAdapter(this, android.R.layout.simple_list_item_1, equipamentos);
            equipamentosAutoComplete.setAdapter(adapterEquipamentoAutoComplete);
            // Suggestions appear after a single typed character.
            equipamentosAutoComplete.setThreshold(1);
            equipamentosAutoComplete.setOnItemClickListener((parent, view, position, id) -> {
                // Taking the item from the adapter, not from the parent list, keeps the pick in
                // line with the filtered suggestions. It is added right away through
                // adicionaEquipamentoEvent.
                equipamentoTecnicoSelecionado = adapterEquipamentoAutoComplete.getItem(position);
                adicionaEquipamentoEvent();
            });
        }
        // The dismiss is wrapped because the dialog may belong to a window that no longer exists.
        // Any failure is only printed.
        try {
            if (this.alertaObtendoEquipamento != null) {
                this.alertaObtendoEquipamento.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the arrival time. When no technician status is stored, the current time is used as the
     * start of the activity; that object is kept in memory only and is not saved here.
     */
    private void configurarStatusTecnico() {
        statusTecnico = StatusTecnicoRepository.buscar(this.atendimento.getCodAtendimento());
        if (statusTecnico == null) {
            statusTecnico = new StatusTecnicoAtendimento(this.atendimento.getCodAtendimento(), DataUtil.agora());
        }
        dataHoraChegada.setText(DataUtil.formatarDataHora(statusTecnico.getInicioAtividade()));
        // A blank stored observation leaves whatever the field already holds, so text typed
        // earlier is not wiped.
        obsFechamentoInsCon.setText(dadosFechamento.getObservacao() == null || dadosFechamento.getObservacao().trim().equals("") ? obsFechamentoInsCon.getText() : dadosFechamento.getObservacao());
    }

    /**
     * Builds the preview texts from the in-memory movement lists, one item per line using toString
     * followed by " \n". The observation preview is set in a separate try so a failure in the
     * lists still lets it update.
     */
    public void atualizarPreview() {
        try {
            // The image answer reflects only the Etapas flag, not the number of photos.
            anexarImagemPreview.setText(etapas.getAnexarImagem() == true ? ConstanteEnum.SIM.getValor() : ConstanteEnum.NAO.getValor());
            String equi = "";
            String mat = "";
            String equiCli = "";
            for (Equipamento equipamento : equipamentosMovidos) {
                equi = equi.concat(String.format("%s \n", equipamento.toString()));
            }
            for (Material material : materiaisMovidos) {
                mat = mat.concat(String.format("%s \n", material.toString()));
            }
            for (Equipamento equipamento : equipamentosClienteMovidos) {
                equiCli = equiCli.concat(String.format("%s \n", equipamento.toString()));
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
            e.printStackTrace();
        }
    }

    /**
     * Chains two network calls: first a token from AutenticacaoApi, then the service list for the
     * selected closing code using that token. Any failure of either call is reported to the
     * technician with a short message. On a successful, non-empty service reply the sale serial
     * flag is reset, every service is marked unselected and copied into servicosDisponiveis,
     * stored on the visit, and atualizarEtapas runs again.
     */
    private void buscarServicos() {
        final Call<ApiResponse> retornoToken = AutenticacaoApi.obterToken();
        retornoToken.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    Toast.makeText(FechMigraRadioActivity.this, getString(R.string.erro_buscar_servicos), Toast.LENGTH_LONG).show();
                    return;
                }
                Call<BuscaServicosResponse> retornoCall = BuscaServicosApi.buscarServicos(fechamentoSelecionado.getCodFechamento(), response.body().getToken());
                retornoCall.enqueue(new Callback<BuscaServicosResponse>() {
                    @Override
                    public void onResponse(Call<BuscaServicosResponse> call, Response<BuscaServicosResponse> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            etapas.setSerialVenda(false);
                            BuscaServicosResponse responseServicos = response.body();
                            // The available list is cleared and refilled instead of replaced,
                            // since the services adapter was built over this instance in onCreate.
                            servicosDisponiveis.clear();
                            for (Servico servico : responseServicos.getServicos()) {
                                servico.setSelecionado(false);
                                servicosDisponiveis.add(servico);
                            }
                            atendimento.setServicos(responseServicos.getServicos());
                            atualizarEtapas();
                        }
                    }

                    @Override
                    public void onFailure(Call<BuscaServicosResponse> call, Throwable throwable) {
                        Toast.makeText(FechMigraRadioActivity.this, getString(R.string.erro_buscar_servicos), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable throwable) {
                Toast.makeText(FechMigraRadioActivity.this, getString(R.string.erro_buscar_servicos), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Rebuilds the preview from the stored DadosFechamento rather than from what is on screen.
     * This is the path used when the closing step is already done, for example after the screen is
     * recreated. Each part sits in its own try, so one failure does not stop the rest.
     */
    private void carregarDadosFechamento() {
        String equi = "";
        String mat = "";
        String equiCli = "";
        try {
            // The closing is matched by code in the visit's list. The spinner is then matched by
            // description text and locked.
            Fechamento fechamento = new Fechamento();
            for (Fechamento fech : atendimento.getFechamentos()) {
                if (fech.getCodFechamento().longValue() == dadosFechamento.getCodFechamento().longValue()) {
                    fechamento = fech;
                    break;
                }
            }
            int index;
            for (index = 0; index < tipoFechamento.getAdapter().getCount(); index++) {
                if (tipoFechamento.getAdapter().getItem(index).toString().equals(fechamento.getDescricaoFechamento())) {
                    break;
                }
            }
            tipoFechamento.setSelection(index);
            tipoFechamento.setEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            anexarImagemPreview.setText(etapas.getAnexarImagem() == true ? ConstanteEnum.SIM.getValor() : ConstanteEnum.NAO.getValor());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Without SAP only codes are stored, so the full records are fetched again from the
            // local repositories by those codes.
            if (!login.getIntegraSap()) {
                //criando a lista de equipamentos para mostrar os seriais
                if (dadosFechamento.getMovimentacaoEquipamentos() != null) {
                    // The stored movements become a plain array of product codes for the
                    // repository lookup. Example: movements with codes 5 and 9 give {5, 9}.
                    long[] codProdutos = new long[dadosFechamento.getMovimentacaoEquipamentos().size()];
                    for (int i = 0; i < codProdutos.length; i++) {
                        codProdutos[i] = dadosFechamento.getMovimentacaoEquipamentos().get(i).getCodProduto();
                    }
                    equipamentosMovidos = EquipamentoRepository.buscarPorCodigos(codProdutos);
                }
                if (dadosFechamento.getMovimentacaoMateriais() != null) {
                    long[] codMateriaiss = new long[dadosFechamento.getMovimentacaoMateriais().size()];
                    for (int i = 0; i < codMateriaiss.length; i++) {
                        codMateriaiss[i] = dadosFechamento.getMovimentacaoMateriais().get(i).getCodMaterial();
                    }
                    materiaisMovidos = MaterialDao.buscarPorCodigos(codMateriaiss);
                    // Records from the repository carry no moved quantity, so each material gets
                    // the quantity stored in the matching movement, matched by material code.
                    for (Material mat2 : materiaisMovidos) {
                        for (MovimentacaoMaterial temp : dadosFechamento.getMovimentacaoMateriais()) {
                            if (temp.getCodMaterial().longValue() == mat2.getCodMaterial().longValue()) {
                                mat2.setQuantidadeMaterial(temp.getQuantidade());
                                break;
                            }
                        }
                    }
                }
            } else {
                // With SAP the complete objects were stored, so they are used as they are.
                equipamentosMovidos = dadosFechamento.getEquipamentos();
                materiaisMovidos = dadosFechamento.getMateriais();
            }
            for (Equipamento equipamento : equipamentosMovidos) {
                equi = equi.concat(String.format("%s \n", equipamento.toString()));
            }
            for (Material material : materiaisMovidos) {
                mat = mat.concat(String.format("%s \n", material.toString()));
            }
            if (login.getIntegraSap()) {
                equipamentosClienteMovidos = dadosFechamento.getEquipamentosCliente();
            } else {
                // Without SAP the customer equipment preview lists only product codes, one per
                // line.
                if (dadosFechamento.getMovimentacaoEquipamentosCliente() != null) {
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
     * Turns the preview card into the last step. It reloads the stored preview, relabels the
     * advance button, removes its icon, points it at enviarFechamento, hides its back button and
     * shows only slot 11.
     */
    public void configurarBotaoFinalizar() {
        carregarDadosFechamento();
        FechMigraRadioCardVisibility.setPreviewLabel(getString(R.string.finalziar_atendimento));
        avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
        avancarPreviewFechamento.setOnClickListener(v -> {
            enviarFechamento();
        });
        voltarPreviewFechamento.setVisibility(View.GONE);
        FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                View.GONE, View.VISIBLE, View.GONE, View.GONE);
    }

    /**
     * Fills the repeater spinner from the current catalogue and clears the previous choice. The
     * first selection callback is handled by selecionarRepetidora.
     */
    public void configurarRepetidoras() {
        if (repetidora != null) {
            repetidora.setOnItemSelectedListener(new RepetidoraItemListener(this));
            ArrayAdapter<Repetidora> adapterRepetidora = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, catalogoRepetidoras.getItens());
            adapterRepetidora.setDropDownViewResource(R.layout.layout_item_simples_spinner);
            repetidora.setAdapter(adapterRepetidora);
            repetidoraSelecionada = null;
        }
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void mostrarProgresso(int value) {
        if (obtendoDados != null) {
            obtendoDados.setVisibility(value);
        }
    }

    /**
     * Called on repeater selection. On the first call, when the visit already has a repeater id,
     * the spinner is moved to the catalogue entry with that id. Example: a stored id 15 over
     * catalogue ids 10, 15, 20 gives index 1. Later calls take the touched item and disable the
     * mapping advance button until an interface is chosen again. Each call ends by requesting the
     * gateways.
     */
    public void selecionarRepetidora(Integer position) {
        if (primeiraSelecaoRepetidora && atendimento.getIdRepetidora() != null) {
            int index = 0;
            if (atendimento.getIdRepetidora() != null) {
                for (index = 0; index < catalogoRepetidoras.getItens().size(); index++) {
                    if (atendimento.getIdRepetidora().longValue()
                            == ((Repetidora) catalogoRepetidoras.getItens().get(index)).getId().longValue()) {
                        break;
                    }
                }
            }
            if (index >= catalogoRepetidoras.getItens().size()) {
                index = position;
            }
            repetidora.setSelection(index);
            primeiraSelecaoRepetidora = false;
            repetidoraSelecionada = (Repetidora) catalogoRepetidoras.getItens().get(index);
        } else {
            repetidoraSelecionada = (Repetidora) repetidora.getItemAtPosition(position);
            avancarDadosMapeamento.setEnabled(false);
        }
        AtendimentoApiService.buscarGateways(this, login);
    }

    public void configurarGateways() {
        if (gateway != null) {
            gateway.setOnItemSelectedListener(new GatewayItemListener(this));
            ArrayAdapter<GatewayItem> adapterGateways = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, catalogoGateways.getItens());
            adapterGateways.setDropDownViewResource(R.layout.layout_item_simples_spinner);
            gateway.setAdapter(adapterGateways);
            gatewaySelecionado = null;
            interfaceSelecionada = null;
        }
    }

    /**
     * Called on gateway selection. The first call with a stored gateway id moves the spinner to
     * that gateway and goes on to restore the stored interface through configurarInterfaces. Later
     * calls record the touched gateway and clear the chosen interface when the gateway changes.
     */
    public void selecionarGateway(Integer position) {
        if (primeiraSelecaoGateway && atendimento.getIdGateway() != null) {
            int index = 0;
            if (atendimento.getIdGateway() != null) {
                for (index = 0; index < catalogoGateways.getItens().size(); index++) {
                    if (atendimento.getIdGateway().longValue()
                            == ((GatewayItem) catalogoGateways.getItens().get(index)).getId().longValue()) {
                        break;
                    }
                }
            }
            if (index >= catalogoGateways.getItens().size()) {
                index = position;
            }
            gateway.setSelection(index);
            primeiraSelecaoGateway = false;
            gatewaySelecionado = (GatewayItem) catalogoGateways.getItens().get(index);
            configurarInterfaces();
        } else {
            GatewayItem novoGateway = (GatewayItem) gateway.getItemAtPosition(position);
            if (novoGateway != gatewaySelecionado) {
                interfaceSelecionada = null;
            }
            gatewaySelecionado = novoGateway;
        }
    }

    /**
     * Restores the interface stored on the visit from the selected gateway's interfaces, matched
     * by id. It writes the repeater, gateway and interface ids back to the visit and the interface
     * id, as text, to the activation data, saves both and enables the advance button. It needs
     * repetidoraSelecionada to be set, which selecionarRepetidora does before the gateways are
     * requested.
     */
    private void configurarInterfaces() {
        if (atendimento.getIdInterface() != null) {
            int index;
            for (index = 0; index < gatewaySelecionado.getInterfaces().size(); index++) {
                if (atendimento.getIdInterface().longValue()
                        == ((InterfaceItem) gatewaySelecionado.getInterfaces().get(index)).getId().longValue()) {
                    break;
                }
            }
            if (index >= gatewaySelecionado.getInterfaces().size()) {
                return;
            }
            interfaceSelecionada = (InterfaceItem) gatewaySelecionado.getInterfaces().get(index);
            atendimento.setIdRepetidora(repetidoraSelecionada.getId());
            atendimento.setIdGateway(gatewaySelecionado.getId());
            atendimento.setIdInterface(interfaceSelecionada.getId());
            ativarPlano.getDadosAtivacao().setIDInterface(interfaceSelecionada.getId().toString());
            salvarAtendimento();
            salvarAtivarPlano();
            interfacePreview.setText(interfaceSelecionada.toString());
            avancarDadosMapeamento.setEnabled(true);
        }
    }

    /**
     * Shows the mapping block only for closing types that validate mapping.
     */
    private void mostrarDadosMapeamento(boolean validaMapeamento) {
        int valida;
        if (validaMapeamento) {
            valida = View.VISIBLE;
        } else {
            valida = View.GONE;
        }
        dadosMapeamento.setVisibility(valida);
    }

    /**
     * Runs when a closing type is picked. The position is saved at once so
     * configurarTiposFechamento can restore it. The closing is found by description, so with
     * repeated descriptions the first one wins. atualizarEtapas runs right away and again when the
     * services reply arrives.
     */
    public void selecionarTipoFechamento(Integer posicao) {
        posicaoFechamento = posicao;
        dadosFechamento.setPosicaoTipoFechamento(posicao);
        salvarDadosFechamento();
        String tipo = tipoFechamento.getItemAtPosition(posicao).toString();
        for (Fechamento fechamento : atendimento.getFechamentos()) {
            if (fechamento.getDescricaoFechamento().equals(tipo)) {
                fechamentoSelecionado = fechamento;
                break;
            }
        }
        buscarServicos();
        atualizarEtapas();
        mostrarDadosMapeamento(fechamentoSelecionado.getValidaMapeamento());
    }

    /**
     * Chooses which of the 13 card slots to show from the current closing type and the saved
     * progress. Used slots: 1 while the plan is not active, 3 images, 4 and 5 equipment question
     * and list, 6 and 7 material question and list, 8 and 9 customer equipment question and list,
     * 10 observation, 11 preview, 12 signature, 13 signed OS. Transient flags such as tirandoFoto,
     * movimentandoEquipamentoCliente and lendoCodigoBarras keep an in-progress step on screen.
     */
    private void atualizarEtapas() {
        // The closing code -100 hides every card, so nothing can proceed until another type is
        // chosen.
        if (fechamentoSelecionado.getCodFechamento() == -100) {
            FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            // A signed OS shows only slot 13 and stops here.
            if (etapas.getOsAssinada()) {
                FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE);
                return;
            }
            // Closing types that allow stock movement go through images and the movement steps.
            // The others go straight from observation to preview.
            if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
                voltarObservacaoFechamento.setVisibility(View.VISIBLE);
                /*
                *
                * Etapas - Anexar imagens, Fechamento e diz que OS está assinada
                * Anexar imagens: true se ja anexou todas as imagens necessárias
                * Fechamento: true Se ja anexou todos os dados de fechamento
                *
                * */
                if (etapas.getFechamento()) {
                    // Closing data is complete, so the stored preview is shown. A mandatory
                    // signature that is still missing is requested, unless one is already in
                    // progress or taken, and slot 12 is shown. Otherwise the preview becomes the
                    // final send step.
                    carregarDadosFechamento();
                    if (fechamentoSelecionado.getAssinaturaDigitalObrigatoria()) {
                        if (!etapas.getAssinatura()) {
                            if (!assinaturaAtiva && assinado == false) {
                                AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
                            }
                            FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                    View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE);
                        } else {
                            FechMigraRadioCardVisibility.setPreviewLabel(getString(R.string.finalziar_atendimento));
                            avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                            avancarPreviewFechamento.setOnClickListener(v -> {
                                enviarFechamento();
                            });
                            voltarPreviewFechamento.setVisibility(View.GONE);
                            FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                    View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                        }
                    } else {
                        FechMigraRadioCardVisibility.setPreviewLabel(getString(R.string.finalziar_atendimento));
                        avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                        avancarPreviewFechamento.setOnClickListener(v -> {
                            enviarFechamento();
                        });
                        voltarPreviewFechamento.setVisibility(View.GONE);
                        FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                    }
                } else {
                    voltarImagem.setVisibility(View.GONE);
                    // Work only proceeds when the contract is enabled or the activation flag is
                    // set. Otherwise slot 1 is shown.
                    if ((atendimento.getStatusContrato() != null && atendimento.getStatusContrato().equals(StatusContratoEnum.HABILITADO.getValor())) || etapas.getAtivarPlano()) {
                        if (!tirandoFoto) {
                            // Order of precedence: customer equipment in progress, then barcode
                            // reading, then pending mandatory images, and only then the next
                            // movement step.
                            if (movimentandoEquipamentoCliente) {
                                FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                        View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                            } else if (lendoCodigoBarras) {
                                FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE,
                                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                            } else {
                                if (!etapas.getAnexarImagem() && fechamentoSelecionado.getImagensConclusaoVisita()) {
                                    FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE,
                                            View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                                } else {
                                    mostrarProximaEtapa();
                                }
                            }
                        } else {
                            FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE,
                                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                        }
                    } else {
                        FechMigraRadioCardVisibility.setCardsVisibility(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                    }
                    // In this branch the preview button reads advance and shows the forward icon.
                    FechMigraRadioCardVisibility.setPreviewLabel(getString(R.string.avancar));
                    avancarPreviewFechamento.setCompoundDrawables(null, null, getDrawable(R.drawable.icone_botao_prosseguir_24px), null);
                }
            } else {
                // Closing types without movement: images can be left back to observation, and the
                // observation card has no back button.
                voltarImagem.setVisibility(View.VISIBLE);
                voltarObservacaoFechamento.setVisibility(View.GONE);
                if (!etapas.getFechamento()) {
                    if (!tirandoFoto) {
                        // While the photo flow is not active, the observation card (slot 10)
                        // starts this shorter flow.
                        FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
                    } else {
                        FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                    }
                    FechMigraRadioCardVisibility.setPreviewLabel(getString(R.string.finalziar_atendimento));
                    avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                } else if (!etapas.getOsAssinada()) {
                    carregarDadosFechamento();
                    FechMigraRadioCardVisibility.setPreviewLabel(getString(R.string.finalziar_atendimento));
                    avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                    avancarPreviewFechamento.setOnClickListener(v -> {
                        enviarFechamento();
                    });
                    voltarPreviewFechamento.setVisibility(View.GONE);
                    FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                } else {
                    FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE);
                }
            }
        }

    }

    /**
     * Binds the three movement lists to their adapters over the lists created in onCreate, each in
     * a vertical layout.
     */
    private void configurarListas() {
        equipamentosLista.setAdapter(new EquipamentosListaAdapter(equipamentosMovidos, this));
        equipamentosLista.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        materiaisLista.setAdapter(new MateriaisListaAdapter(materiaisMovidos, this));
        materiaisLista.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        equipamentosClienteLista.setAdapter(new EquipamentoClienteAdapter(equipamentosClienteMovidos, this));
        equipamentosClienteLista.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    /**
     * Leaves the mapping step. When the closing validates mapping, a gateway with interfaces and a
     * chosen interface are required; the ids are saved on the visit and signal collection starts.
     * Otherwise the signal is set blank and the confirmation opens directly, showing the
     * could-not-collect message.
     */
    @OnClick(R.id.avancarDadosMapeamento)
    public void avancarDadosMapeamentoEvent() {
        if (fechamentoSelecionado.getValidaMapeamento()) {
            if (gatewaySelecionado.getInterfaces() != null && gatewaySelecionado.getInterfaces().size() != 0 && interfaceSelecionada != null) {
                atendimento.setIdRepetidora(repetidoraSelecionada.getId());
                atendimento.setIdGateway(gatewaySelecionado.getId());
                atendimento.setIdInterface(interfaceSelecionada.getId());
                salvarAtendimento();
                AtendimentoApiService.coletarSinal(this, login);
            } else {
                Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.deve_selecionar_uma_interface));
            }
        } else {
            ativarPlano.getDadosAtivacao().setSinalColetado("");
            salvarAtendimento();
            exibirConfirmacaoSinal();
        }
    }

    /**
     * Asks the technician to confirm the signal before the plan is activated. The stored signal
     * must be blank or whole-number text, because it is parsed with Integer.parseInt.
     */
    public void exibirConfirmacaoSinal() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.confirmar_valor_sinal));
        String sinalMsg;
        if (ativarPlano.getDadosAtivacao().getSinalColetado() == null || ativarPlano.getDadosAtivacao().getSinalColetado().equals("")) {
            sinalMsg = String.format("Atenção, %s a qualidade do sinal de rádio não pode ser coletado.", login.getNomeTecnico());
        } else {
            Integer sinal = Integer.parseInt(ativarPlano.getDadosAtivacao().getSinalColetado());
            // The bands are checked from the worst down. Examples: -78 falls under -76 and is very
            // bad, -74 is bad, -71 is regular, -65 is good. The two lowest bands warn that
            // managers will be told.
            if (sinal <= -76) {
                sinalMsg = String.format("A qualidade do sinal de rádio coletado está em <b>%s</b> (muito ruim), o que é abaixo do aceitável, o plano poderá ser ativado, porém um aviso será enviado para os gestores responsáveis, informando sobre a qualidade do sinal.", sinal);
            } else if (sinal <= -73) {
                sinalMsg = String.format("A qualidade do sinal de rádio coletado está em <b>%s</b> (ruim), o que é abaixo do aceitável, o plano poderá ser ativado, porém um aviso será enviado para os gestores responsáveis, informando sobre a qualidade do sinal.", sinal);
            } else if (sinal <= -70) {
                sinalMsg = String.format("A qualidade do sinal coletado está em <b>%s</b> (regular)", sinal);
            } else {
                sinalMsg = String.format("A qualidade do sinal coletado está em <b>%s</b> (bom)", sinal);
            }
        }
        builder.setMessage(Html.fromHtml(sinalMsg))
                .setPositiveButton(getString(R.string.confirmar), (dialogInterface, which) -> {
                    // On confirmation the activation data gets the closing id and the visit code,
                    // and the interface id only when mapping is validated. Both records are saved
                    // before activation is requested. Cancel does nothing.
                    ativarPlano.getDadosAtivacao().setIdFechamento(fechamentoSelecionado.getCodFechamento());
                    ativarPlano.getDadosAtivacao().setCodAtendimento(atendimento.getCodAtendimento());
                    if (fechamentoSelecionado.getValidaMapeamento()) {
                        ativarPlano.getDadosAtivacao().setIDInterface(interfaceSelecionada.getId().toString());
                        dadosFechamento.setIdInterface(interfaceSelecionada.getId());
                    }
                    salvarAtivarPlano();
                    salvarDadosFechamento();
                    AtivacaoDispatcher.ativarPlano(this, login);
                })
                .setNegativeButton(getString(R.string.cancelar), (dialog, which) -> {
                });
        builder.create().show();
    }

    /**
     * Leaves the connection test step: straight to the next movement step when images are done,
     * otherwise to the image card with its back button hidden.
     */
    @OnClick(R.id.avancarTesteConexao)
    public void avancarTesteConexaoEvent() {
        if (etapas.getAnexarImagem()) {
            mostrarProximaEtapa();
        } else {
            verificandoConexao = false;
            voltarImagem.setVisibility(View.GONE);
            FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
    }

    /**
     * Shows the test layout again and hides the retry button.
     */
    @OnClick(R.id.verficarNovamente)
    public void verificarNovamenteEvent() {
        testeConexaoLayout.setVisibility(View.VISIBLE);
        verficarNovamente.setVisibility(View.GONE);
        verificandoConexao = true;
    }

    /**
     * Back from images to the observation card (slot 10), ending the photo flow.
     */
    @OnClick(R.id.voltarImagem)
    public void voltarImagemEvent() {
        FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
        tirandoFoto = false;
    }

    /**
     * Leaves the image step. permitido is true when every mandatory image type appears in
     * tiposImagensAnexadas. The cases are: required images, all present and at least one photo
     * taken, upload them; required images, present, none taken, go on; required images missing,
     * warn; images optional with photos, upload them; images optional without photos, go to the
     * next step or the preview.
     */
    @OnClick(R.id.avancarImagem)
    public void avancarImagemEvent() {
        boolean permitido = ImagemUtil.possuiTiposObrigatorios(fechamentoSelecionado.getImagensFechamento(), tiposImagensAnexadas);
        // Imagens Obrigatórias:  enviando todas as imagens
        if (fechamentoSelecionado.getImagensConclusaoVisita() && permitido) {
            if (fotosFechamento.size() > 0) {
                // The advance button is hidden while the upload runs so the same photos are not
                // sent twice.
                avancarImagem.setVisibility(View.GONE);
                alertaAnexarImagens.show();
                SapDispatcher.enviarImagens(this, login, atendimento, fotosFechamento);
            } else {
                mostrarProximaEtapa();
            }
            // Imagens obrigatórias não vinculadas
        } else if (fechamentoSelecionado.getImagensConclusaoVisita() && !permitido) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_todos_tipos_imagens));
            // Sem Imagens obrigatórias
            // Tirou fotos: envia as imagens
        } else if (!fechamentoSelecionado.getImagensConclusaoVisita() && fotosFechamento.size() > 0) {
            avancarImagem.setVisibility(View.GONE);
            alertaAnexarImagens.show();
            SapDispatcher.enviarImagens(this, login, atendimento, fotosFechamento);
        } else if (!fechamentoSelecionado.getImagensConclusaoVisita()) {
            tirandoFoto = false;
            if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
                mostrarProximaEtapa();
            } else {
                atualizarPreview();
                FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
            }

        } else {
            atualizarPreview();
            FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
        }
    }

    /**
     * Back from the equipment list. An optional equipment rule returns to the yes/no question
     * (slot 4); any other rule returns to images.
     */
    @OnClick(R.id.voltarEquipamento)
    public void voltarEquipamentoEvent() {
        lendoCodigoBarras = false;
        if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            mostrarImagens();
        }
    }

    /**
     * Leaves the equipment list. At least one equipment is required unless the visit already has a
     * DocEntry. The next step is material when its rule is not NAO, else customer equipment when
     * its rule is not NAO, else observation. A SIM rule opens the list directly and loads its
     * data; OPCIONAL shows the yes/no question.
     */
    @OnClick(R.id.avancarEquipamento)
    public void avancarEquipamentoEvent() {
        if (equipamentosMovidos.size() < 1 && atendimento.getDocEntry() == null) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_equipamento_alert));
        } else {
            lendoCodigoBarras = false;
            dadosFechamento.setMovimentaEquipamento(true);
            if (atendimento.getMovimentaEstoqueAtendimento() && !atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaMaterial(true);
                    carregarMateriaisSap();
                    FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else {
                    FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                            View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }
            } else if (atendimento.getMovimentaEstoqueAtendimento() && !atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamentoCliente(true);
                    carregarEquipamentosCliente();
                    FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else {
                    FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }
            } else {
                FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
            }
        }
    }

    /**
     * Back from the material list: an optional rule returns to its question (slot 6). Otherwise it
     * goes to equipment when that rule is not NAO, or to images.
     */
    @OnClick(R.id.voltarMaterial)
    public void voltarMaterialEvent() {
        if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                mostrarMovimentacaoEquipamento();
            } else {
                mostrarImagens();
            }
        }
    }

    /**
     * Leaves the material list. When the visit does not move stock, the technician is told and
     * taken to observation. Otherwise at least one material is required unless a DocEntry exists,
     * and the customer equipment step follows when its rule is not NAO.
     */
    @OnClick(R.id.avancarMaterial)
    public void avancarMaterialEvent() {
        if(atendimento.getMovimentaEstoqueAtendimento()) {
            if (materiaisMovidos.size() < 1 && atendimento.getDocEntry() == null) {
                Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_material_alert));
            } else {
                if (atendimento.getMovimentaEstoqueAtendimento() && !atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                        dadosFechamento.setMovimentaEquipamentoCliente(true);
                        carregarEquipamentosCliente();
                        FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                    } else {
                        FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                    }
                } else {
                    FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
                }
            }
        } else {
            Functions.DialogPers(this,"Atendimento marcado para não movimentar estoque.", "Entendi");
            FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
        }
    }

    /**
     * Back from observation in movement mode goes to the last enabled movement step, checked from
     * customer equipment back to equipment, then images. Without movement this handler does
     * nothing.
     */
    @OnClick(R.id.voltarObservacaoFechamento)
    public void voltarObservacaoFechamentoEvent() {
        if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
            if (atendimento.getMovimentaEstoqueAtendimento()) {
                if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    mostrarMovimentacaoEquipamentoCliente();
                } else if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    mostrarMovimentacaoMaterial();
                } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    mostrarMovimentacaoEquipamento();
                } else {
                    mostrarImagens();
                }
            } else {
                mostrarImagens();
            }
        }
    }

    /**
     * Saves a non-blank observation. The billing card comes next when Functions.hasExibeCobranca
     * allows it. Otherwise movement closings go to the preview, and the others go to pending
     * mandatory images or the preview.
     */
    @OnClick(R.id.avancarObservacaoFechamento)
    public void avancarObservacaoFechamentoEvent() {
        if (!obsFechamentoInsCon.getText().toString().trim().equals("")) {
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
            salvarDadosFechamento();
            if (Functions.hasExibeCobranca(fechamentoSelecionado, atendimento)) {
                FechMigraRadioCardVisibility.showCard(FechMigraRadioCardVisibility.RadioCardType.ServicoCobrancaCard.getValue());
            } else {
                if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
                    atualizarPreview();
                    FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                } else if (!etapas.getAnexarImagem() && fechamentoSelecionado.getImagensConclusaoVisita()) {
                    // Setting tirandoFoto keeps the image card on screen if atualizarEtapas runs
                    // before the photos are done.
                    tirandoFoto = true;
                    voltarImagem.setVisibility(View.VISIBLE);
                    FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else {
                    atualizarPreview();
                    FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                }
            }
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.deve_fornecer_observacao));
        }
    }

    /**
     * Stores the ids of the chosen services on the closing data, then moves on as after the
     * observation. The data is written later by salvarDadosFechamento in preencherDadosFinalizacao
     * or in onPause.
     */
    @OnClick(R.id.avancarServico)
    public void avancarServicoEvent() {
        List<Long> servicosIds = new ArrayList<>();
        for (Servico servico : servicosSelecionados) {
            servicosIds.add(servico.getIdServico());
        }
        dadosFechamento.setServicosIds(servicosIds);
        if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
            atualizarPreview();
            FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
        } else {
            if (!etapas.getAnexarImagem() && fechamentoSelecionado.getImagensConclusaoVisita()) {
                tirandoFoto = true;
                voltarImagem.setVisibility(View.VISIBLE);
                FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
            } else {
                atualizarPreview();
                FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
            }
        }
    }

    /**
     * Back from billing to the observation card.
     */
    @OnClick(R.id.voltarServico)
    public void voltarServicoEvent() {
        FechMigraRadioCardVisibility.showCard(FechMigraRadioCardVisibility.RadioCardType.ObservacaoFechamento.getValue());
    }

    @OnClick(R.id.adicionarServico)
    public void adicionarServicoEvent() {
        ServicoSelecaoUtil.abrirSelecaoServico(this, fechamentoSelecionado, servicosDisponiveis, servicosSelecionados, servicosLista);
    }

    /**
     * Back from the preview: movement closings return to observation. The others return to images
     * while they are pending, or else to observation.
     */
    @OnClick(R.id.voltarPreviewFechamento)
    public void voltarPreviewFechamentoEvent() {
        if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
            FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
        } else {
            if (!etapas.getAnexarImagem()) {
                tirandoFoto = true;
                voltarImagem.setVisibility(View.VISIBLE);
                FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
            } else {
                FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
            }
        }
    }

    /**
     * Asks for a confirmation that cannot be dismissed by tapping outside. Confirming starts the
     * finalisation; cancelling leaves everything as it was.
     */
    @OnClick(R.id.avancarPreviewFechamento)
    public void avancarPreviewFechamentoEvent() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.confirmar_dados));
        builder.setMessage(getString(R.string.confrimar_dados_fechamento))
                .setPositiveButton(getString(R.string.confirmar), (dialogInterface, which) -> {
                    iniciarFinalizacao();
                })
                .setNegativeButton(getString(R.string.cancelar), (dialog, which) -> {
                });
        builder.create().show();
    }

    /**
     * Requests a new signature only when no request is already active.
     */
    @OnClick(R.id.assinarNovamente)
    public void assinarNovamenteEvent() {
        if (!assinaturaAtiva) {
            AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
        }
    }

    /**
     * Sending the closing needs a signature. The signature is uploaded with the progress dialog
     * shown.
     */
    @OnClick(R.id.finalizarAtendimento)
    public void finalizarAtendimentoEvent() {
        if (assinado == true) {
            alertaAnexarAssinatura.show();
            SapDispatcher.enviarAssinatura(this, login, atendimento, assinaturaImagem);
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.deve_assinar_finalizar_atendimento));
        }
    }

    /**
     * Adds the autocomplete pick to the moved equipment. A pick and non-empty text are both
     * required. The record is read again from the repository by technician and product code, and
     * Functions.validaMovimentacaoEquipamento decides under the visit rule whether another item of
     * that kind is allowed. When it refuses and the rule forbids repeats, a dialog explains;
     * otherwise nothing is added. The list is refreshed in every case.
     */
    @OnClick(R.id.addEquipamento)
    public void adicionaEquipamentoEvent() {
        if (equipamentoTecnicoSelecionado != null && !equipamentosAutoComplete.getText().toString().trim().equals("")) {
            Long selecionado = equipamentoTecnicoSelecionado.getCodProduto();
            Equipamento equipamento = EquipamentoRepository.buscarDoTecnico(login.getCodTecnico(), selecionado);
            if (equipamento != null) {
                boolean permiteVariasMovMesmoTipoEquip = atendimento.getRegraMovimentacao().isPermiteVariasMovMesmoTipoEquip();
                boolean permitido = Functions.validaMovimentacaoEquipamento(equipamento, equipamentosMovidos, permiteVariasMovMesmoTipoEquip, login.getIntegraSap());
                if (permitido) {
                    equipamentosMovidos.add(equipamento);
                    // The added item leaves the suggestions and the text is cleared, so the same
                    // item cannot be added twice. removerEquipamento puts it back.
                    removerEquipamentoSelecionado(equipamentoTecnicoSelecionado);
                } else {
                    if (!permiteVariasMovMesmoTipoEquip) {
                        Functions.DialogPers(this, getString(R.string.nao_permitido_mov_equipamento_tipo), getString(R.string.btn_ok));
                    }
                }
            }
            ((EquipamentosListaAdapter) equipamentosLista.getAdapter()).atualizarLista(equipamentosMovidos);
            equipamentosLista.getAdapter().notifyDataSetChanged();
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_selecionar_equipamento_primeiro));
        }
    }

    /**
     * Opens material selection limited to the technician's SAP branch for this visit.
     */
    @OnClick(R.id.movimentaMaterial)
    public void selecionarMaterialEvent() {
        SelecaoMaterialUtil.abrirSelecaoMaterial(this, atendimento.getFilialSapTecnico());
    }

    /**
     * The flag must be set before the reader starts, because onActivityResult only parses a
     * barcode while it is true.
     */
    @OnClick(R.id.abrirLeitorCodBarrasMov)
    public void abrirLeitorMovEquipEvent() {
        lendoCodigoBarras = true;
        LeitorCodigoBarras.iniciarLeitura(this);
    }

    /**
     * The image dialog opens only when PermissaoUtil reports that the permissions are in place.
     */
    @OnClick(R.id.addImageDocumento)
    public void addImageDocumentoEvent(View view) {
        boolean abrirDialogo = PermissaoUtil.verificarPermissoes(this, this);
        if (abrirDialogo) {
            exibirDialogoImagem();
        }
    }

    /**
     * Moves the spinner's customer equipment into the moved list unless an item with the same
     * product code is already there. The item leaves the spinner either way, and the selection is
     * cleared.
     */
    @OnClick(R.id.addEquipamentoCliente)
    public void adicionaEquipamentoClienteEvent() {
        equipamentoClienteSelecionado = (Equipamento) equipamentoCliente.getSelectedItem();
        if (equipamentoClienteSelecionado != null) {
            boolean add = true;
            for (Equipamento equ : equipamentosClienteMovidos) {
                if (equ.getCodProduto().longValue() == equipamentoClienteSelecionado.getCodProduto().longValue()) {
                    add = false;
                    break;
                }
            }
            if (add) {
                equipamentosClienteMovidos.add(equipamentoClienteSelecionado);
            }
            removerEquipamentoClienteDaLista(equipamentoClienteSelecionado);
            equipamentoClienteSelecionado = null;
            ((EquipamentoClienteAdapter) equipamentosClienteLista.getAdapter()).atualizarLista(equipamentosClienteMovidos);
            equipamentosClienteLista.getAdapter().notifyDataSetChanged();
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_selecionar_equipamento_primeiro));
        }
    }

    /**
     * Back from the customer equipment list ends that step. An optional rule returns to its
     * question (slot 8); otherwise it goes to material, equipment or images, whichever rule is
     * enabled first.
     */
    @OnClick(R.id.voltarEquipamentoCliente)
    public void voltarEquipamentoClienteEvent() {
        movimentandoEquipamentoCliente = false;
        if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                mostrarMovimentacaoMaterial();
            } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                mostrarMovimentacaoEquipamento();
            } else {
                mostrarImagens();
            }
        }
    }

    /**
     * Leaves the customer equipment list for observation and ends that step, so atualizarEtapas no
     * longer holds slot 9.
     */
    @OnClick(R.id.avancarEquipamentoCliente)
    public void avancarEquipamentoClienteEvent() {
        movimentandoEquipamentoCliente = false;
        FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
    }

    /**
     * Opens a full-screen dialog to choose an image type and a source. Types that the selected
     * closing lists as mandatory are labelled with an OBRIGATÓRIO suffix, and the suffix is
     * stripped again when the type is read back.
     */
    private void exibirDialogoImagem() {
        final Dialog imageDialog = new Dialog(FechMigraRadioActivity.this);
        LayoutInflater inflater = LayoutInflater.from(FechMigraRadioActivity.this);
        View dialogView = inflater.inflate(R.layout.dialog_selecionar_imagem, null);
        final RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.radioGroup);
        final List<RadioButton> radioButtons = new ArrayList<>();
        for (String tipo : tiposImagens) {
            RadioButton radioButton = new RadioButton(FechMigraRadioActivity.this);
            if (fechamentoSelecionado.getImagensFechamento() != null && fechamentoSelecionado.getImagensFechamento().size() > 0) {
                if (fechamentoSelecionado.getImagensFechamento().contains(tipo)) {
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
        dialogView.findViewById(R.id.galeria).setOnClickListener(view -> {
            String texto = "PADRAO";
            boolean ok = false;
            for (RadioButton temp : radioButtons) {
                // The checked button is matched by id among the buttons created here. A click
                // without a checked type only shows a warning.
                if (radioGroup.getCheckedRadioButtonId() == temp.getId()) {
                    texto = temp.getText().toString().replace(" (*OBRIGATÓRIO)", "");
                    ok = true;
                    break;
                }
            }
            if (ok) {
                // A blank type falls back to PADRAO.
                tipoImagemSelecionada = texto.trim().equals("") ? "PADRAO" : texto.trim();
                Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
                getIntent.setType("image/*");
                Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pickIntent.setType("image/*");
                // The gallery chooser offers the content picker plus the media-store picker as an
                // initial option, and is wrapped in a second chooser before launch.
                Intent chooserIntent = Intent.createChooser(getIntent, getString(R.string.selecione_imagem));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});
                startActivityForResult(Intent.createChooser(chooserIntent, getString(R.string.selecione_imagem)), CodigoRequisicaoEnum.GALERIA.getValor());
                imageDialog.dismiss();
            } else {
                Functions.alertInfor(radioGroup, getString(R.string.deve_selecionar_tipo_foto));
            }
        });

        dialogView.findViewById(R.id.tirarFoto).setOnClickListener(view -> {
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
                capturarFoto(texto.trim().equals("") ? "PADRAO" : texto.trim());
                imageDialog.dismiss();
            } else {
                Functions.alertInfor(radioGroup, getString(R.string.deve_selecionar_tipo_foto));
            }
        });

        dialogView.findViewById(R.id.cancelar).setOnClickListener(v -> {
            imageDialog.dismiss();
        });

        imageDialog.setContentView(dialogView);
        // The window is needed to set the background and size, so its absence is treated as an
        // impossible state.
        if (imageDialog.getWindow() == null) {
            throw new AssertionError();
        }
        imageDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.cinza_translucido));
        // The dialog is sized to the full display width and height.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        imageDialog.getWindow().setLayout(width, height);
        imageDialog.show();
    }

    /**
     * Inflates one thumbnail with its type label and an uploaded or not-uploaded icon. The entry
     * at index in fotosFechamento must already exist.
     */
    private void adicionarPreviewImagem(final Bitmap fotoDocumento, int index) {
        View temp = LayoutInflater.from(this).inflate(R.layout.preview_imagem, null);
        temp.setId(View.generateViewId());
        final ImageView imageView = (ImageView) temp.findViewById(R.id.foto);
        final ImageView icon = (ImageView) temp.findViewById(androidx.media.R.id.icon);
        final TextView tipo = (TextView) temp.findViewById(R.id.tipo);
        tipo.setText(fotosFechamento.get(index).getTipo());
        if (fotosFechamento.get(index).isEnviada()) {
            icon.setImageDrawable(getDrawable(R.drawable.ic_ok_upload));
        } else {
            icon.setImageDrawable(getDrawable(R.drawable.ic_no_upload));
        }
        imageView.setImageBitmap(fotoDocumento);
        // The child's position is looked up at click time, because deletions shift the following
        // thumbnails. That position is also the index into fotosFechamento.
        temp.setOnClickListener(v -> {
            int index1;
            for (index1 = 0; index1 < gridImagens.getChildCount(); index1++) {
                if (gridImagens.getChildAt(index1).equals(v)) {
                    break;
                }
            }
            exibirPreviewImagem(index1);
        });
        // Inserted at position quantidadeImagens, right after the existing thumbnails and before
        // the count is raised by the caller.
        gridImagens.addView(temp, quantidadeImagens);
    }

    /**
     * Shows one photo at a larger size with delete and back buttons. The title numbers photos from
     * 1.
     */
    private void exibirPreviewImagem(int posicao) {
        final FotoFechamento fotoFechamentoTemp = fotosFechamento.get(posicao);

        final Dialog imageDialog = new Dialog(FechMigraRadioActivity.this);
        LayoutInflater inflater = LayoutInflater.from(FechMigraRadioActivity.this);
        View dialogView = inflater.inflate(R.layout.dialog_preview_imagem, null);

        TextView titulo = (TextView) dialogView.findViewById(R.id.titulo);
        titulo.setText(String.format("Imagem %s: %s", fotoFechamentoTemp.getTipo(), posicao + 1));
        Button voltar = (Button) dialogView.findViewById(R.id.voltar);
        voltar.setOnClickListener(v1 -> imageDialog.dismiss());
        Button excluir = (Button) dialogView.findViewById(R.id.excluir);
        // Deletion removes the stored entry with the same absolute path and the first entry of the
        // same type, saves the image record, then removes the grid child and the list entry at the
        // same position, keeping them aligned. The add button returns because the count is now
        // below the limit.
        excluir.setOnClickListener(view -> {
            if (fotosFechamento.size() > 0) {
                int index = 0;
                boolean exclui = false;
                String imagemExcluir = fotosFechamento.get(posicao).getArquivo().getAbsolutePath();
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
                String tipo = fotosFechamento.get(posicao).getTipo();
                for (String temp : tiposImagensAnexadas) {
                    if (temp.equals(tipo)) {
                        exclui = true;
                        break;
                    }
                    index++;
                }
                if (exclui) {
                    tiposImagensAnexadas.remove(index);
                }
                salvarImagensSalvas();
                gridImagens.removeViewAt(posicao);
                fotosFechamento.remove(posicao);
                quantidadeImagens--;
                addImageDocumento.setVisibility(View.VISIBLE);
            }
            imageDialog.dismiss();
        });
        ImageView image = (ImageView) dialogView.findViewById(R.id.imagem);

        // Unlike the thumbnails, the file is decoded at full size and then scaled to 380 by 350.
        Bitmap bmImgCompress = Bitmap.createScaledBitmap(
                BitmapFactory.decodeFile(fotoFechamentoTemp.getArquivo().getAbsolutePath()), 380, 350, true
        );
        image.setImageBitmap(bmImgCompress);

        imageDialog.setContentView(dialogView);
        if (imageDialog.getWindow() == null) {
            throw new AssertionError();
        }
        imageDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.cinza_translucido));
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        imageDialog.getWindow().setLayout(width, height);
        imageDialog.show();
    }

    /**
     * Shows the progress dialog first and posts the heavy work to the main thread's queue, so the
     * dialog can be drawn before the work starts.
     */
    private void iniciarFinalizacao() {
        alertaPreviewFechamento.show();
        Handler handler = new Handler();
        handler.post(this::preencherDadosFinalizacao);
    }

    /**
     * Completes DadosFechamento from the visit, the technician and the selected closing, fills the
     * movement lists, sets the justification and observation, saves, and marks the closing step
     * done. It then either asks for a signature or sends the closing.
     */
    private void preencherDadosFinalizacao() {

        if (dadosFechamento == null) {
            dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }

        dadosFechamento.setIdFilialSap(atendimento.getIdFilialSap());
        // A missing contract address would throw here, since getCentroDeCusto is called on it
        // directly.
        dadosFechamento.setCentroDeCusto(atendimento.getEnderecoContrato().getCentroDeCusto());
        dadosFechamento.setInicioAtividade(DataUtil.formatarDataEnvio(statusTecnico.getInicioAtividade()));
        dadosFechamento.setCodTecnico(login.getCodTecnico());
        dadosFechamento.setCodFechamento(fechamentoSelecionado.getCodFechamento());
        //se o fechamento especifica que gera cobrança ou não, nesse caso valida
        if (fechamentoSelecionado != null && fechamentoSelecionado.getGeraCobrancaVisita()) {
            // Não foi solucionado e é um atendimento improdutivo
            if (!fechamentoSelecionado.isSolucionado() && atendimento.isEmiteCobrancaVisitaImprodutiva()) {
                dadosFechamento.setGeraCobranca("S");
            } else {
                dadosFechamento.setGeraCobranca(
                        dadosFechamento.getServicosIds() != null && dadosFechamento.getServicosIds().size() > 0 ? "S" : "N");
            }
        } else {
            dadosFechamento.setGeraCobranca("N");
        }

        // Each movement category is kept only when its flag is set and its list is non-empty, and
        // the flag is rewritten to match. With SAP the full objects are stored; without it,
        // code-based movement records are built.
        if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
            //preencho os dados de materiais movimentados
            if (dadosFechamento.isMovimentaMaterial() && !materiaisMovidos.isEmpty()) {
                if (login.getIntegraSap()) {
                    if (dadosFechamento.isMovimentaMaterial()) {
                        dadosFechamento.setMateriais(materiaisMovidos);
                    }
                } else {
                    List<MovimentacaoMaterial> movimentacaoMaterials = new ArrayList<>();
                    for (Material mat : materiaisMovidos) {
                        // Without SAP each material becomes a code plus the quantity entered.
                        movimentacaoMaterials.add(new MovimentacaoMaterial(mat.getCodMaterial(), mat.getQuantidadeMaterial()));
                    }
                    dadosFechamento.setMovimentacaoMateriais(movimentacaoMaterials);
                }
                dadosFechamento.setMovimentaMaterial(true);
            } else {
                dadosFechamento.setMovimentaMaterial(false);
            }
            //preencho os dados de equipamentos movimentados
            if (dadosFechamento.isMovimentaEquipamento() && !equipamentosMovidos.isEmpty()) {
                if (login.getIntegraSap()) {
                    dadosFechamento.setEquipamentos(equipamentosMovidos);
                } else {
                    List<MovimentacaoEquipamento> movimentacaoEquipamentos = new ArrayList<>();
                    for (Equipamento equi : equipamentosMovidos) {
                        movimentacaoEquipamentos.add(new MovimentacaoEquipamento(equi.getCodProduto()));
                    }
                    dadosFechamento.setMovimentacaoEquipamentos(movimentacaoEquipamentos);
                }
                dadosFechamento.setMovimentaEquipamento(true);
            } else {
                dadosFechamento.setMovimentaEquipamento(false);
            }
            //preencho os dados de equipamentos do cliente movimentados
            if (dadosFechamento.isMovimentaEquipamentoCliente() && !equipamentosClienteMovidos.isEmpty()) {
                if (login.getIntegraSap()) {
                    dadosFechamento.setEquipamentosCliente(equipamentosClienteMovidos);
                } else {
                    List<MovimentacaoEquipamento> movimentacaoEquipamentosCliente = new ArrayList<>();
                    for (Equipamento equi : equipamentosClienteMovidos) {
                        // Customer equipment that has a catalogue item id and a product id is sent
                        // with MAC, cost, product and catalogue ids. Any other item is sent by
                        // product code only.
                        if (equi.getIdItemCatalogo() != null && equi.getIdProduto() != null) {
                            movimentacaoEquipamentosCliente.add(new MovimentacaoEquipamento(equi.getMac(), equi.getValorCusto(), equi.getIdProduto(), equi.getIdItemCatalogo()));
                        } else {
                            movimentacaoEquipamentosCliente.add(new MovimentacaoEquipamento(equi.getCodProduto()));
                        }
                    }
                    dadosFechamento.setMovimentacaoEquipamentosCliente(movimentacaoEquipamentosCliente);
                }
                dadosFechamento.setMovimentaEquipamentoCliente(true);
            } else {
                dadosFechamento.setMovimentaEquipamentoCliente(false);
            }
        }

        String observacao;
        String justificativa = "";
        // A rescheduling closing builds both the justification and the observation from the
        // MOTIVO_REAGENDAMENTO format, the stored reason and the closing description. A closing
        // done by the technician builds the justification with the technician's name. Any other
        // closing gets a blank justification. In the last two cases the observation is what the
        // technician typed.
        if (FechamentoRegras.isReagendamento(fechamentoSelecionado)) {
            if (atendimento.getJustificativaReagendamento() == null || atendimento.getJustificativaReagendamento().equals("")) {
                justificativa = "";
            } else {
                justificativa = atendimento.getJustificativaReagendamento();
            }
            justificativa = String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(), justificativa, fechamentoSelecionado.getDescricaoFechamento());
            dadosFechamento.setJustificativa(justificativa);

            if (atendimento.getObservacao() == null) {
                observacao = "";
            } else {
                observacao = atendimento.getObservacao();
            }
            observacao = String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(), observacao, fechamentoSelecionado.getDescricaoFechamento());

            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setObservacao(observacao);

        } else if (FechamentoRegras.isAtendimentoRealizado(fechamentoSelecionado)) {
            if (atendimento.getJustificativaReagendamento() == null || atendimento.getJustificativaReagendamento().equals("")) {
                justificativa = "";
            } else {
                justificativa = atendimento.getJustificativaReagendamento();
            }
            justificativa = String.format(ConstanteEnum.TECNICO_REALIZOU_ATENDIMENTO.getValor(), justificativa, login.getNomeTecnico());
            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
        } else {
            dadosFechamento.setJustificativa("");
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
        }

        // The technician's own text is always kept separately, even when the observation was
        // replaced.
        dadosFechamento.setObservacaoTecnico(obsFechamentoInsCon.getText().toString());
        salvarDadosFechamento();
        // Marking the closing done and saving lets atualizarEtapas resume at the signature or the
        // preview after a restart, with the type locked.
        etapas.setFechamento(true);
        tipoFechamento.setEnabled(false);
        salvarEtapas();
        alertaPreviewFechamento.dismiss();
        // A mandatory signature is requested unless one is in progress or already taken, and slot
        // 12 waits for it. Otherwise the closing is sent right away.
        if (fechamentoSelecionado.getAssinaturaDigitalObrigatoria()) {
            if (!assinaturaAtiva && !assinado) {
                AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
            }
            FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE);
        } else {
            if (!FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
                if (fechamentoSelecionado.getAssinaturaDigitalObrigatoria()) {
                    if (!assinaturaAtiva && !assinado) {
                        AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
                    }
                    FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE);
                } else {
                    enviarFechamento();
                }
            } else {
                enviarFechamento();
            }
        }
    }

    /**
     * Shows the sending dialog and hands the closing data to the dispatch service.
     */
    private void enviarFechamento() {
        alertaFechamento.show();
        SapDispatcher.enviarFechamento(this, login, dadosFechamento);
    }


    /**
     * Receives the customer's equipment: it replaces the available list, builds a new spinner
     * adapter over it and closes the loading dialog.
     */
    public void preencherEquipamentosCliente(List<Equipamento> equipamentos) {
        definirEquipamentosClienteDisponiveis(equipamentos);
        equipamentoCliente.setOnItemSelectedListener(new EquipamentoClienteSelectedListener(this));
        adapterEquipamentoCliente = new ArrayAdapter<Equipamento>(this, android.R.layout.simple_list_item_1, equipamentosClienteDisponiveis);
        equipamentoCliente.setAdapter(adapterEquipamentoCliente);
        alertaEquipamentosCliente.dismiss();
    }

    public void selecionarEquipamentoCliente(Integer position) {
        equipamentoClienteSelecionado = (Equipamento) equipamentoCliente.getItemAtPosition(position);
    }

    private void adicionarEquipamentoAutoComplete(Equipamento equipamento) {
        adapterEquipamentoAutoComplete.add(equipamento);
    }


    /**
     * Takes an equipment back out of the moved list, matched by product code, and returns it to
     * the autocomplete suggestions. A null argument only refreshes the list.
     */
    public void removerEquipamento(Equipamento equipamento) {
        if (equipamento != null) {
            int index;
            for (index = 0; index < equipamentosMovidos.size(); index++) {
                if (equipamentosMovidos.get(index).getCodProduto().longValue() == equipamento.getCodProduto().longValue()) {
                    break;
                }
            }
            equipamentosMovidos.remove(index);
            adicionarEquipamentoAutoComplete(equipamento);
        }
        ((EquipamentosListaAdapter) equipamentosLista.getAdapter()).atualizarLista(equipamentosMovidos);
        equipamentosLista.getAdapter().notifyDataSetChanged();
    }

    /**
     * Called after a successful add so the item cannot be picked again.
     */
    private void removerEquipamentoSelecionado(Equipamento equipamento) {
        adapterEquipamentoAutoComplete.remove(equipamento);
        equipamentosAutoComplete.setText("");
    }

    /**
     * Removes a material by material code. A null argument only refreshes the list.
     */
    public void removerMaterial(Material material) {
        if (material != null) {
            int index;
            for (index = 0; index < materiaisMovidos.size(); index++) {
                if (materiaisMovidos.get(index).getCodMaterial().longValue() == material.getCodMaterial().longValue()) {
                    break;
                }
            }
            materiaisMovidos.remove(index);
        }
        ((MateriaisListaAdapter) materiaisLista.getAdapter()).atualizarLista(materiaisMovidos);
        materiaisLista.getAdapter().notifyDataSetChanged();
    }

    /**
     * Searches by product code because the object passed in may be a different instance from the
     * one held by the adapter. When nothing matches, the spinner is left unchanged.
     */
    private void removerEquipamentoClienteDaLista(Equipamento equipamento) {
        boolean ok = false;
        int index;
        for (index = 0; index < adapterEquipamentoCliente.getCount(); index++) {
            if (equipamento.getCodProduto().longValue() == adapterEquipamentoCliente.getItem(index).getCodProduto().longValue()) {
                ok = true;
                break;
            }
        }
        if (ok) {
            Equipamento equiRemove = adapterEquipamentoCliente.getItem(index);
            adapterEquipamentoCliente.remove(equiRemove);
        }
    }

    /**
     * Removes customer equipment from the moved list by product code and returns it to the
     * spinner.
     */
    public void removerEquipamentoCliente(Equipamento equipamento) {
        if (equipamento != null) {
            int index;
            for (index = 0; index < equipamentosClienteMovidos.size(); index++) {
                if (equipamentosClienteMovidos.get(index).getCodProduto().longValue() == equipamento.getCodProduto().longValue()) {
                    break;
                }
            }
            equipamentosClienteMovidos.remove(index);
            adicionarAdapterEquipamentoCliente(equipamento);
        }
        ((EquipamentoClienteAdapter) equipamentosClienteLista.getAdapter()).atualizarLista(equipamentosClienteMovidos);
        equipamentosClienteLista.getAdapter().notifyDataSetChanged();
    }

    private void adicionarAdapterEquipamentoCliente(Equipamento equipamento) {
        adapterEquipamentoCliente.add(equipamento);
    }

    /**
     * Starts the camera for one photo of the given type, only when an app can handle the capture
     * intent. The photo and its type are appended before the camera opens, so onActivityResult
     * finds the pending entry at index quantidadeImagens.
     */
    private void capturarFoto(String tipo) {
        tirandoFoto = true;
        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (pictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                // If the file cannot be created, the failure is printed and no camera is launched,
                // so no pending entry is added.
                photoFile = ImagemUtil.criarArquivoImagem(this, tipo, atendimento.getCodContrato());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (photoFile != null) {
                // The file is shared through a FileProvider whose authority is the PROVIDER
                // pattern filled with this app's package name.
                Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), String.format(ConstanteEnum.PROVIDER.getValor(), getApplicationContext().getPackageName()), photoFile);
                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                fotosFechamento.add(new FotoFechamento(photoFile, tipo));
                tiposImagensAnexadas.add(tipo);
                startActivityForResult(pictureIntent, CodigoRequisicaoEnum.FOTO.getValor());
            }
        }
    }

    /**
     * Handles the barcode reader, camera and gallery results. Afterwards it shows the equipment
     * list (slot 5) after a barcode scan, and the image card (slot 3) otherwise.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        try {
            if (requestCode == CodigoRequisicaoEnum.COD_BARRAS.getValor() && lendoCodigoBarras) {
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, resultData);
                if (result != null) {
                    if (result.getContents() != null) {
                        // Colons are removed and exactly 12 characters are required. Example:
                        // AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF, 12 characters, and is looked up
                        // by MAC.
                        String macAddress = result.getContents().replace(":", "");
                        if (macAddress.length() == 12) {
                            MacAddressHelper.buscarPorMac(this, macAddress);
                        } else {
                            Toast.makeText(this, "MAC inválido, tente novamente!", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if (!movimentandoEquipamentoCliente && !lendoCodigoBarras) {
                tirandoFoto = true;
            }
            if (resultCode == RESULT_OK) {
                if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                    // The pending entry added by capturarFoto is found at the current count,
                    // thumbnailed, counted and stored in the image record.
                    File foto = fotosFechamento.get(quantidadeImagens).getArquivo();
                    String caminho = foto.getAbsolutePath();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    Bitmap image = BitmapFactory.decodeFile(caminho, options);
                    Bitmap bmImgCompress = Bitmap.createScaledBitmap(image, 80, 80, true);
                    adicionarPreviewImagem(bmImgCompress, quantidadeImagens);
                    quantidadeImagens++;
                    if (quantidadeImagens >= maxImagens) {
                        addImageDocumento.setVisibility(View.GONE);
                    }
                    imagensSalvas.getImagens().add(new ImagemSalva(foto));
                    salvarImagensSalvas();
                }
                if (requestCode == CodigoRequisicaoEnum.GALERIA.getValor()) {
                    // The picked image is first copied into a temporary file and then into a file
                    // named after the chosen type. The type is recovered from that name when the
                    // grid is rebuilt.
                    File imagemTemp = ImagemUtil.copiarImagemGaleria(this, resultData.getData(), tipoImagemSelecionada, atendimento.getCodContrato());
                    if (imagemTemp != null) {
                        tipoImagemSelecionada = tipoImagemSelecionada == null || tipoImagemSelecionada.trim().equals("") ? "PADRAO" : tipoImagemSelecionada;
                        File imagemDst = ImagemUtil.criarArquivoImagem(this, tipoImagemSelecionada, atendimento.getCodContrato());
                        ImagemUtil.copiarArquivo(imagemTemp, imagemDst);
                        String caminho = imagemDst.getAbsolutePath();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 4;
                        Bitmap image = BitmapFactory.decodeFile(caminho, options);
                        Bitmap bmImgCompress = Bitmap.createScaledBitmap(image, 80, 80, true);
                        fotosFechamento.add(new FotoFechamento(imagemDst, tipoImagemSelecionada));
                        tiposImagensAnexadas.add(tipoImagemSelecionada);
                        adicionarPreviewImagem(bmImgCompress, quantidadeImagens);
                        quantidadeImagens++;
                        if (quantidadeImagens >= maxImagens) {
                            addImageDocumento.setVisibility(View.GONE);
                        }
                        imagensSalvas.getImagens().add(new ImagemSalva(imagemDst));
                        salvarImagensSalvas();
                    }
                }
            } else {
                if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                    // A cancelled or failed capture drops the pending entry at the same index.
                    // Example: with 2 photos, the entry at index 2 is removed.
                    fotosFechamento.remove(quantidadeImagens);
                    tiposImagensAnexadas.remove(quantidadeImagens);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An exception during the camera result also drops the pending entry, so the lists
            // stay aligned with the grid.
            if (requestCode == CodigoRequisicaoEnum.FOTO.getValor() && fotosFechamento.size() > 0) {
                fotosFechamento.remove(quantidadeImagens);
                tiposImagensAnexadas.remove(quantidadeImagens);
            }
        }
        if (requestCode == CodigoRequisicaoEnum.COD_BARRAS.getValor()) {
            FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
    }

    public void salvarEtapas() {
        EtapasRepository.salvar(etapas);
    }

    public void salvarDadosFechamento() {
        DadosFechamentoRepository.salvar(dadosFechamento);
    }

    public void salvarAtivarPlano() {
        AtivarPlanoRepository.salvar(ativarPlano);
    }

    /**
     * Writes the mapping choice to the visit and the preview, only once repeater, gateway and
     * interface are all chosen.
     */
    public void atualizarInterfacePreview() {
        if (repetidoraSelecionada != null && gatewaySelecionado != null && interfaceSelecionada != null && interfacePreview != null) {
            atendimento.setIdRepetidora(repetidoraSelecionada.getId());
            atendimento.setIdGateway(gatewaySelecionado.getId());
            atendimento.setIdInterface(interfaceSelecionada.getId());
            interfacePreview.setText(interfaceSelecionada.toString());
            salvarAtendimento();
        }
    }

    public void salvarAtendimento() {
        AtendimentoRepository.salvar(atendimento);
    }

    /**
     * The interface dialog opens only for a gateway that has interfaces. Otherwise the technician
     * is warned.
     */
    @OnClick(R.id.selecionaInterface)
    public void selecionaInterfaceEvent() {
        if (gatewaySelecionado != null && gatewaySelecionado.getInterfaces() != null && gatewaySelecionado.getInterfaces().size() > 0) {
            InterfaceSelecaoUtil.abrirSelecao(this);
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), "Esse gateway não possui Interface para selecionar...");
        }
    }

    public AtivarPlano getAtivarPlano() {
        return ativarPlano;
    }

    /**
     * Set by the signature flow. While true, no second signature request is opened.
     */
    public void setAssinaturaAtiva(boolean assinaturaAtiva) {
        this.assinaturaAtiva = assinaturaAtiva;
    }

    public StatusTecnicoAtendimento getStatusTecnico() {
        return statusTecnico;
    }

    public Atendimento getAtendimento() {
        return atendimento;
    }

    @OnClick(R.id.visualizarOS)
    public void visualizarOSEvent() {
        // Shows the visit's OS for viewing.
        VisualizacaoOsUtil.visualizarOs(this, login, atendimento);
    }

    /**
     * Refreshes the visits through Functions.atualizaAtendimentos.
     */
    @OnClick(R.id.fecharAtendimento)
    public void fecharEvent() {
        Functions.atualizaAtendimentos(this, atendimento, login);
    }

    /**
     * Opens the equipment check dialog for the visit's customer under the tag VESAP.
     */
    @OnClick(R.id.verificar)
    public void verificarEquipamentoEvent() {
        VerificaEquipamentoFragment verificaEquipamentoRetirada = VerificaEquipamentoFragment.newInstance("Verificar Equipamento SAP",
                atendimento.getCodCliente(), login.getIntegraSap());
        verificaEquipamentoRetirada.show(getSupportFragmentManager(), "VESAP");
    }

    /**
     * Opens the equipment registration dialog under the tag CASAP, passing this activity.
     */
    @OnClick(R.id.criaEquipamentoSalvar)
    public void criarEquipamentoEvent() {
        CadastraEquipamentoRetirada cadastraEquipamentoRetirada = CadastraEquipamentoRetirada.newInstance("Cadastra Equipamento", this, login.getIntegraSap());
        cadastraEquipamentoRetirada.show(getSupportFragmentManager(), "CASAP");
    }

    /**
     * Adds customer equipment coming from outside this class. Unlike
     * adicionaEquipamentoClienteEvent, no check for repeated product codes is made here.
     */
    public void adicionarEquipamentoCliente(Equipamento equipamento) {
        equipamentosClienteMovidos.add(equipamento);
        ((EquipamentoClienteAdapter) equipamentosClienteLista.getAdapter()).atualizarLista(equipamentosClienteMovidos);
        equipamentosClienteLista.getAdapter().notifyDataSetChanged();
    }

    /**
     * Back from the equipment question always returns to images.
     */
    @OnClick(R.id.voltarTemMovimentacao)
    public void voltarTemMovimentacaoEvent() {
        mostrarImagens();
    }

    /**
     * Back from the material question goes to equipment when its rule is not NAO, otherwise to
     * images.
     */
    @OnClick(R.id.voltarTemMovimentacaoMaterial)
    public void voltarTemMovimentacaoMaterialEvent() {
        if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            mostrarMovimentacaoEquipamento();
        } else {
            mostrarImagens();
        }
    }

    /**
     * Back from the customer equipment question goes to material, then equipment, then images,
     * whichever rule is enabled first.
     */
    @OnClick(R.id.voltarTemMovimentacaoEquiCliente)
    public void voltarTemMovimentacaoEquiClienteEvent() {
        if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            mostrarMovimentacaoMaterial();
        } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            mostrarMovimentacaoEquipamento();
        } else {
            mostrarImagens();
        }
    }

    /**
     * Answer to the equipment question. Yes opens the list (slot 5). No clears the flag and walks
     * on through material and customer equipment exactly as avancarEquipamentoEvent does, down to
     * observation. With neither radio checked only the save runs.
     */
    @OnClick(R.id.avancarTemMovimentacao)
    public void avancarTemMovimentacaoEvent() {
        if (groupSimNao.getCheckedRadioButtonId() == simMov.getId()) {
            dadosFechamento.setMovimentaEquipamento(true);
            FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            if (groupSimNao.getCheckedRadioButtonId() == naoMov.getId()) {
                dadosFechamento.setMovimentaEquipamento(false);
                if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                        dadosFechamento.setMovimentaMaterial(true);
                        carregarMateriaisSap();
                        FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                    } else {
                        FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                    }
                } else {
                    dadosFechamento.setMovimentaMaterial(false);
                    if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                        if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                            dadosFechamento.setMovimentaEquipamentoCliente(true);
                            carregarEquipamentosCliente();
                            FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                    View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                        } else {
                            FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                    View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                        }
                    } else {
                        dadosFechamento.setMovimentaEquipamentoCliente(false);
                        FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
                    }
                }
            }
        }
        salvarDadosFechamento();
    }

    /**
     * Answer to the material question. Any answer other than yes counts as no. The flags are saved
     * at the end in both cases.
     */
    @OnClick(R.id.avancarTemMovimentacaoMaterial)
    public void avancarTemMovimentacaoMaterialEvent() {
        if (groupSimNaoMaterial.getCheckedRadioButtonId() == simMovMaterial.getId()) {
            dadosFechamento.setMovimentaMaterial(true);
            carregarMateriaisSap();
            FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            dadosFechamento.setMovimentaMaterial(false);
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamentoCliente(true);
                    carregarEquipamentosCliente();
                    FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else {
                    FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }
            } else {
                dadosFechamento.setMovimentaEquipamentoCliente(false);
                FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
            }
        }
        salvarDadosFechamento();
    }

    /**
     * Answer to the customer equipment question. Yes loads the equipment and opens its list;
     * anything else goes to observation.
     */
    @OnClick(R.id.avancarTemMovimentacaoEquipamentoCliente)
    public void avancarTemMovimentacaoEquiClienteEvent() {
        if (groupSimNaoEquiCliente.getCheckedRadioButtonId() == simMovEquiCliente.getId()) {
            dadosFechamento.setMovimentaEquipamentoCliente(true);
            carregarEquipamentosCliente();
            FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            dadosFechamento.setMovimentaEquipamentoCliente(false);
            FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
        }
        salvarDadosFechamento();
    }

    /**
     * Reopens the equipment step as the list when movement was chosen, otherwise as the question.
     */
    private void mostrarMovimentacaoEquipamento() {
        if (dadosFechamento.isMovimentaEquipamento()) {
            FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
    }

    private void mostrarMovimentacaoMaterial() {
        if (dadosFechamento.isMovimentaMaterial()) {
            FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
    }

    /**
     * Reopens customer equipment as the list when chosen, also marking the step in progress;
     * otherwise as the question.
     */
    private void mostrarMovimentacaoEquipamentoCliente() {
        if (dadosFechamento.isMovimentaEquipamentoCliente()) {
            movimentandoEquipamentoCliente = true;
            FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
    }

    /**
     * Shows the image card only while required images are pending. Otherwise the current cards
     * stay as they are.
     */
    private void mostrarImagens() {
        if (fechamentoSelecionado.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
            tirandoFoto = true;
            FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
    }

    /**
     * Moves to the first movement category whose rule is not NAO, in the order equipment,
     * material, customer equipment, falling back to observation. A SIM rule sets the flag where
     * coded and opens the list; OPCIONAL asks the question first. A visit that moves no stock
     * tells the technician and goes to observation.
     */
    public void mostrarProximaEtapa() {
        if(atendimento.getMovimentaEstoqueAtendimento()) {
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamento(true);
                    FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else {
                    FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }
            } else if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaMaterial(true);
                    carregarMateriaisSap();
                    FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else {
                    FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE,
                            View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }
            } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamentoCliente(true);
                    carregarEquipamentosCliente();
                    FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else {
                    FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }
            } else {
                FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
            }
        } else {
            Functions.DialogPers(this,"Atendimento marcado para não movimentar estoque.", "Entendi");
            FechMigraRadioCardVisibility.setCardsVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
        }
    }

    /**
     * Fetching, with its loading dialog, runs only when the login does not integrate with SAP.
     * With SAP nothing is fetched here.
     */
    public void carregarMateriaisSap() {
        if (!login.getIntegraSap()) {
            alertaObtendoMaterial.show();
            SapDispatcher.buscarMateriais(this, login);
        }
    }

    public void carregarEquipamentosCliente() {
        // só busca os equipamentos do cliente se ainda não houver nenhum carregado ou movimentado
        if (adapterEquipamentoCliente == null || adapterEquipamentoCliente.isEmpty()) {
            // The fetch marks the customer equipment step as in progress, which atualizarEtapas
            // uses to keep its list card visible.
            if (equipamentosClienteMovidos == null || equipamentosClienteMovidos.isEmpty()) {
                alertaEquipamentosCliente.show();
                if (login.getIntegraSap()) {
                    // With SAP the lookup uses the customer code and the old contract code.
                    // Without SAP it uses the old contract code only.
                    ContratoService.buscarEquipamentosClienteSap(this, login, atendimento.getCodCliente(), atendimento.getCodContratoAntigo());
                } else {
                    ContratoService.buscarEquipamentosCliente(atendimento.getCodContratoAntigo(), this);
                }
                movimentandoEquipamentoCliente = true;
            }
        }
    }

    public Etapas getEtapas() {
        return etapas;
    }

    public void setAlertaConectado(Dialog alertaConectado) {
        this.alertaConectado = alertaConectado;
    }

    public Dialog getAlertaAnexarAssinatura() {
        return alertaAnexarAssinatura;
    }

    public void setAlertaAnexarAssinatura(Dialog alertaAnexarAssinatura) {
        this.alertaAnexarAssinatura = alertaAnexarAssinatura;
    }

    public Dialog getAlertaAnexarImagens() {
        return alertaAnexarImagens;
    }

    public Fechamento getFechamentoSelecionado() {
        return this.fechamentoSelecionado;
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

    /**
     * Set from the signature flow. finalizarAtendimentoEvent reads it before sending.
     */
    public void setAssinado(Boolean assinado) {
        this.assinado = assinado;
    }

    public GatewayItem getGatewaySelecionado() {
        return gatewaySelecionado;
    }

    public void setTiposImagens(List<String> tiposImagens) {
        this.tiposImagens = tiposImagens;
    }

    public void setAlertaEquipamentosCliente(Dialog alertaEquipamentosCliente) {
        this.alertaEquipamentosCliente = alertaEquipamentosCliente;
    }

    public Button getFinalizarAtendimento() {
        return finalizarAtendimento;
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
     * Must be called before configurarRepetidoras, which builds the spinner from this field.
     */
    public void setCatalogoRepetidoras(RepetidoraCatalogo catalogoRepetidoras) {
        this.catalogoRepetidoras = catalogoRepetidoras;
    }

    public Repetidora getRepetidoraSelecionada() {
        return repetidoraSelecionada;
    }

    /**
     * Must be called before configurarGateways, which builds the spinner from this field.
     */
    public void setCatalogoGateways(GatewayCatalogo catalogoGateways) {
        this.catalogoGateways = catalogoGateways;
    }

    public InterfaceItem getInterfaceSelecionada() {
        return interfaceSelecionada;
    }

    public void setInterfaceSelecionada(InterfaceItem interfaceSelecionada) {
        this.interfaceSelecionada = interfaceSelecionada;
    }

    public Dialog getAlertaObtendoSinal() {
        return alertaObtendoSinal;
    }

    public void setAlertaObtendoSinal(Dialog alertaObtendoSinal) {
        this.alertaObtendoSinal = alertaObtendoSinal;
    }

    public LinearLayout getTesteConexaoLayout() {
        return testeConexaoLayout;
    }

    public Button getVerficarNovamente() {
        return verficarNovamente;
    }

    public Dialog getAlertaImagens() {
        return alertaAnexarImagens;
    }

    public void setAlertaAnexarImagens(Dialog alertaAnexarImagens) {
        this.alertaAnexarImagens = alertaAnexarImagens;
    }

    private void definirEquipamentosClienteDisponiveis(List<Equipamento> equipamentosCliente) {
        this.equipamentosClienteDisponiveis = equipamentosCliente;
    }

    public ImageView getPreviewAssinatura() {
        return previewAssinatura;
    }

    public File getAssinaturaImagem() {
        return assinaturaImagem;
    }

    public void setAssinaturaImagem(File assinaturaImagem) {
        this.assinaturaImagem = assinaturaImagem;
    }

    public Dialog getAlerta() {
        return alerta;
    }

    public void setAlerta(Dialog alerta) {
        this.alerta = alerta;
    }

    public Login getLogin() {
        return login;
    }

    public Dialog getAlertaObtendoMaterial() {
        return alertaObtendoMaterial;
    }

    public void setAlertaObtendoMaterial(Dialog alertaObtendoMaterial) {
        this.alertaObtendoMaterial = alertaObtendoMaterial;
    }

    /**
     * Lets outside code end or resume the photo flow that atualizarEtapas checks.
     */
    public void setTirandoFoto(Boolean tirandoFoto) {
        this.tirandoFoto = tirandoFoto;
    }

    public Dialog getAlertaObtendoAssinatura() {
        return alertaObtendoAssinatura;
    }

    public void setAlertaObtendoAssinatura(Dialog alertaObtendoAssinatura) {
        this.alertaObtendoAssinatura = alertaObtendoAssinatura;
    }

    public Button getAvancarDadosMapeamento() {
        return avancarDadosMapeamento;
    }

    public DrawerLayout getDrawer() {
        return drawer;
    }

    public void setAlertaMovimentacaoSap(Dialog alertaMovimentacaoSAP) {
        this.alertaMovimentacaoSap = alertaMovimentacaoSAP;
    }

    public void setAlertaObtendoEquipamento(Dialog alertaObtendoEquipamento) {
        this.alertaObtendoEquipamento = alertaObtendoEquipamento;
    }

    public RecyclerView getMateriaisLista() {
        return materiaisLista;
    }

    public EquipamentosAutoCompleteAdapter getAdapterEquipamentoAutoComplete() {
        return adapterEquipamentoAutoComplete;
    }

    public List<Material> getMateriaisMovidos() {
        return materiaisMovidos;
    }

    public void setEquipamentoTecnicoSelecionado(Equipamento equipamentoTecnicoSelecionado) {
        this.equipamentoTecnicoSelecionado = equipamentoTecnicoSelecionado;
    }

    /**
     * Dismisses the last status dialog if it is set and clears the card helper's context. The
     * views are unbound last, after which bound fields must not be used.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (alerta != null) {
            alerta.dismiss();
        }
        FechMigraRadioCardVisibility.clearContext();
        unbinder.unbind();
    }

}

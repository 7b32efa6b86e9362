/*
 * Runs the step-by-step closing of a service call as a stack of cards, with ConexaoCardNavigator
 * showing one card at a time. onCreate loads the login and the call named in the intent. onStart
 * restores the persisted Etapas flags, the DadosFechamento payload and the saved images, then
 * fills the closing-type and charge spinners. Picking a closing type runs configuraTelaFechamento
 * to choose the first card, and click handlers then route through mapping, images, stock movement,
 * serial or MAC, observation, charged services, preview, signature and sending. Each step saves
 * what it collected, and onPause saves everything again, so a later return resumes the same step.
 */
package br.net.rallazo.Activity.Fechamento.Suporte.Radio;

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

import br.net.rallazo.Activity.Fragment.CadastraEquipamentoRetirada;
import br.net.rallazo.Activity.Fragment.VerificaEquipamentoFragment;
import br.net.rallazo.Activity.helper.fechamento.instalacao.FechamentoRegras;
import br.net.rallazo.Activity.suporte.dialog.SuporteDialogs;
import br.net.rallazo.Adapter.OnCobrancaSelecionadaListener;
import br.net.rallazo.Adapter.EquipamentoClienteSelectedListener;
import br.net.rallazo.Adapter.autocomplete.EquipamentosAutoCompleteAdapter;
import br.net.rallazo.Adapter.fechamento.OnTipoFechamentoSelecionadoListener;
import br.net.rallazo.Adapter.mapeamento.GatewayItemListener;
import br.net.rallazo.Adapter.mapeamento.RepetidoraItemListener;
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
import br.net.rallazo.Enum.ConstanteEnum;
import br.net.rallazo.Enum.OpcaoMovimentacaoEnum;
import br.net.rallazo.Enum.CodigoRequisicaoEnum;
import br.net.rallazo.Enum.StatusContratoEnum;
import br.net.rallazo.Enum.TipoServicoEnum;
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
import br.net.rallazo.api.rest.AutenticacaoApi;
import br.net.rallazo.api.rest.BuscaServicosApi;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.atendimento.StatusTecnicoRepository;
import br.net.rallazo.repository.estoque.EquipamentoRepository;
import br.net.rallazo.repository.estoque.MaterialDao;
import br.net.rallazo.repository.fechamento.DadosFechamentoRepository;
import br.net.rallazo.repository.fechamento.EtapasRepository;
import br.net.rallazo.repository.fechamento.ImagensSalvasRepository;
import br.net.rallazo.repository.tecnico.LoginRepository;
import br.net.rallazo.service.ContratoService;
import br.net.rallazo.service.integracao.fechamento.radio.AtendimentoApiService;
import br.net.rallazo.data.equipment.loading.SapDispatcher;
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
import java.util.List;

/**
 * State comes in two layers. Etapas, DadosFechamento, ImagensSalvas and the Atendimento are stored
 * through their repositories and survive a restart. The boolean flags, the selection lists and the
 * photo counter are plain fields of this instance, rebuilt or reset whenever the activity is
 * created again.
 */
public class FechSupRadioActivity extends AppCompatActivity implements OnTipoFechamentoSelecionadoListener.Tela,
        OnCobrancaSelecionadaListener.Tela, OnServicoSelecionadoListener.Tela, EquipamentoClienteSelectedListener.Tela,
        RepetidoraItemListener.Tela, GatewayItemListener.Tela, EquipamentosListaAdapter.Tela, MateriaisListaAdapter.Tela,
        EquipamentoClienteAdapter.Tela, CadastraEquipamentoRetirada.Tela {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.drawer)
    DrawerLayout drawer;

    @BindView(R.id.equipamentosLista)
    RecyclerView equipamentosLista;
    @BindView(R.id.equipamentosAutoComplete)
    AutoCompleteTextView equipamentosAutoComplete;
    @BindView(R.id.equipamentoCliente)
    Spinner equipamentoCliente;
    @BindView(R.id.errorConexaoLabel)
    TextView errorConexaoLabel;
    @BindView(R.id.avancarTemMovimentacao)
    Button avancarTemMovimentacao;
    /**
     * Answer to the equipment-movement question. avancarTemMovimentacaoEvent compares the checked
     * id with simMov and naoMov; with neither one checked it only saves and leaves the card as it
     * is.
     */
    @BindView(R.id.groupSimNao)
    RadioGroup groupSimNao;
    @BindView(R.id.simMov)
    RadioButton simMov;
    @BindView(R.id.naoMov)
    RadioButton naoMov;
    @BindView(R.id.voltarTemMovimentacao)
    Button voltarTemMovimentacao;
    @BindView(R.id.avancarEquipamento)
    Button avancarEquipamento;
    /**
     * Closing-type spinner. Its items are the descriptions of atendimento.getFechamentos() in list
     * order, and selecionarTipoFechamento and preencheDadosSalvos rely on that order to map a
     * position or a description back to a Fechamento.
     */
    @BindView(R.id.tipoFechamento)
    Spinner tipoFechamento;
    /**
     * Charge yes/no spinner built from the sim_nao array. It is locked once the closing is
     * recorded and a charge position was saved, so the choice cannot change after recording.
     */
    @BindView(R.id.cobrancaServico)
    Spinner cobrancaServico;
    @BindView(R.id.dataHoraChegada)
    TextView dataHoraChegada;
    @BindView(R.id.obsFechamentoInsCon)
    EditText obsFechamentoInsCon;
    @BindView(R.id.avancarObservacaoFechamento)
    Button avancarObservacaoFechamento;
    @BindView(R.id.voltarVerificaConexao)
    Button voltarVerificaConexao;
    @BindView(R.id.errorVerificaConexao)
    TextView errorVerificaConexao;
    @BindView(R.id.testeConexaoLayout)
    LinearLayout testeConexaoLayout;
    @BindView(R.id.verficarNovamente)
    Button verficarNovamente;
    @BindView(R.id.addImageDocumento)
    LinearLayout addImageDocumento;
    @BindView(R.id.gridImagens)
    GridLayout gridImagens;
    @BindView(R.id.voltarImagem)
    Button voltarImagem;
    @BindView(R.id.avancarImagem)
    Button avancarImagem;
    @BindView(R.id.verificarEquipamento)
    Button verificarEquipamento;
    @BindView(R.id.criarEquipamento)
    Button criarEquipamento;
    @BindView(R.id.previewAssinatura)
    ImageView previewAssinatura;
    @BindView(R.id.finalizarAtendimento)
    Button finalizarAtendimento;
    @BindView(R.id.avancarPreviewFechamento)
    Button avancarPreviewFechamento;
    @BindView(R.id.voltarPreviewFechamento)
    Button voltarPreviewFechamento;
    @BindView(R.id.interfacePreview)
    TextView interfacePreview;
    @BindView(R.id.anexarImagemPreview)
    TextView anexarImagemPreview;
    @BindView(R.id.equipamentosPreview)
    TextView equipamentosPreview;
    @BindView(R.id.materiaisPreview)
    TextView materiaisPreview;
    @BindView(R.id.equipamentosClientePreview)
    TextView equipamentosClientePreview;
    @BindView(R.id.observacaoPreview)
    TextView observacaoPreview;
    @BindView(R.id.sinalPreview)
    TextView sinalPreview;
    @BindView(R.id.equipamentosClienteLista)
    RecyclerView equipamentosClienteLista;
    @BindView(R.id.servicosLista)
    RecyclerView servicosLista;
    @BindView(R.id.geraCobrancaLayout)
    LinearLayout geraCobrancaLayout;
    /**
     * The gateway and repetidora spinners are filled by carregaGateways and carregaRepetidoras
     * from the catalogs passed in through setGateways and setRepetidoras.
     */
    @BindView(R.id.gateway)
    Spinner gateway;
    @BindView(R.id.repetidora)
    Spinner repetidora;
    @BindView(R.id.selecionarInterface)
    Button selecionarInterface;
    @BindView(R.id.dadosMapeamento1Layout)
    LinearLayout dadosMapeamento1Layout;
    @BindView(R.id.dadosMapeamento2Layout)
    LinearLayout dadosMapeamento2Layout;
    @BindView(R.id.dadosMapeamento3Layout)
    LinearLayout dadosMapeamento3Layout;
    @BindView(R.id.dadosMapeamento4Layout)
    LinearLayout dadosMapeamento4Layout;
    @BindView(R.id.dadosMapeamento)
    LinearLayout dadosMapeamento;
    @BindView(R.id.avancarDadosMapeamento)
    Button avancarDadosMapeamento;
    @BindView(R.id.obtendoDados)
    ProgressBar obtendoDados;
    @BindView(R.id.servicoCobrancaLayout)
    LinearLayout servicoCobrancaLayout;
    @BindView(R.id.servicoCobranca)
    Spinner servicoCobranca;
    @BindView(R.id.servicoCobrancaCard)
    CardView servicoCobrancaCard;
    @BindView(R.id.verificaConexaoCard)
    CardView verificaConexaoCard;
    @BindView(R.id.imagensFechamentoCard)
    CardView imagensFechamentoCard;
    @BindView(R.id.dadosMapeamentoCard)
    CardView dadosMapeamentoCard;
    @BindView(R.id.previewFechamentoCard)
    CardView previewFechamentoCard;
    @BindView(R.id.observacaoFechamentoCard)
    CardView observacaoFechamentoCard;
    @BindView(R.id.visualizarOSAssinadaCard)
    CardView visualizarOSAssinadaCard;
    @BindView(R.id.assinaturaFechamentoCard)
    CardView assinaturaFechamentoCard;
    @BindView(R.id.movimentaMateriaisCard)
    CardView movimentaMateriaisCard;
    @BindView(R.id.movimentaEquipamentosClienteCard)
    CardView movimentaEquipamentosClienteCard;
    @BindView(R.id.movimentaEquipamentosCard)
    CardView movimentaEquipamentosCard;
    @BindView(R.id.materiaisLista)
    RecyclerView materiaisLista;
    @BindView(R.id.groupSimNaoMaterial)
    RadioGroup groupSimNaoMaterial;
    @BindView(R.id.simMovMaterial)
    RadioButton simMovMaterial;
    @BindView(R.id.naoMovMaterial)
    RadioButton naoMovMaterial;
    @BindView(R.id.voltarTemMovimentacaoMaterial)
    Button voltarTemMovimentacaoMaterial;
    @BindView(R.id.avancarTemMovimentacaoMaterial)
    Button avancarTemMovimentacaoMaterial;
    @BindView(R.id.avancarMaterial)
    Button avancarMaterial;
    @BindView(R.id.voltarMaterial)
    Button voltarMaterial;
    @BindView(R.id.groupSimNaoEquiCliente)
    RadioGroup groupSimNaoEquiCliente;
    @BindView(R.id.simMovEquiCliente)
    RadioButton simMovEquiCliente;
    @BindView(R.id.naoMovEquiCliente)
    RadioButton naoMovEquiCliente;
    @BindView(R.id.voltarTemMovimentacaoEquiCliente)
    Button voltarTemMovimentacaoEquiCliente;
    @BindView(R.id.avancarTemMovimentacaoEquiCliente)
    Button avancarTemMovimentacaoEquiCliente;
    @BindView(R.id.avancarEquipamentoCliente)
    Button avancarEquipamentoCliente;
    @BindView(R.id.voltarEquipamentoCliente)
    Button voltarEquipamentoCliente;
    @BindView(R.id.temMovimentacaoEquipamentoCard)
    CardView temMovimentacaoEquipamentoCard;
    @BindView(R.id.temMovimentacaoMaterialCard)
    CardView temMovimentacaoMaterialCard;
    @BindView(R.id.temMovimentacaoEquipamentoClienteCard)
    CardView temMovimentacaoEquipamentoClienteCard;
    @BindView(R.id.serialMacFechamentoCard)
    CardView serialMacFechamentoCard;
    @BindView(R.id.avancarSerialMacFechamento)
    Button avancarSerialMacFechamento;
    @BindView(R.id.voltarSerialMacFechamento)
    Button voltarSerialMacFechamento;
    /**
     * Serial or MAC text. avancarSerialMacEvent requires it to be non-blank, and salvaFechamento
     * copies it into DadosFechamento again whatever the closing type.
     */
    @BindView(R.id.serialMacFechamentoInsCon)
    EditText serialMacFechamentoInsCon;
    @BindView(R.id.voltarObservacaoFechamento)
    Button voltarObservacaoFechamento;

    /**
     * Upper bound on thumbnails. Once indiceFoto reaches 6 the add-image control is hidden, and
     * excluiImagem shows it again after a deletion brings the count back under the limit.
     */
    private final int maxImagens = 6;
    /**
     * Service call being closed, loaded from AtendimentoRepository by the code in the intent.
     * Mapping ids and the service list are written back into it, and salvaAtendimento stores those
     * changes.
     */
    private Atendimento atendimento;
    /**
     * Closing type currently chosen, set from the spinner in selecionarTipoFechamento or from the
     * saved code in carregaFechamentos. Almost every routing decision reads it, so the click
     * handlers assume it has been set before they run.
     */
    private Fechamento fechamento;
    /**
     * Persisted progress flags for this call, such as closing recorded, images sent, signature,
     * mapping done and serial-sale. Loaded or created in onStart and stored with salvaEtapas after
     * each change.
     */
    private Etapas etapas;
    /**
     * Payload sent in enviaFechamento. Each step fills part of it and saves it, and
     * salvaFechamento completes the remaining fields just before sending.
     */
    private DadosFechamento dadosFechamento;
    /**
     * Persisted image paths plus the signature path for this call. carregaImagensSalvas rebuilds
     * thumbnails from it, while camera and gallery results and excluiImagem keep it in step with
     * fotosFechamento.
     */
    private ImagensSalvas imagensSalvas;
    private StatusTecnicoAtendimento statusTecnico;
    /**
     * Services offered for the chosen closing type. buscaServicos clears and refills this same
     * instance, because configuraListas gave it to ServicosListaAdapter and the adapter keeps that
     * reference.
     */
    private List<Servico> servicosDisponiveis;
    private List<Servico> servicosSelecionados;
    private Equipamento equipamentoSelecionado;
    private Equipamento equipamentoClienteSelecionado;
    /**
     * The three selection lists are created in onCreate before configuraListas hands them to their
     * RecyclerView adapters. The add and remove methods change them and then push them to the
     * adapter through atualizarLista and notifyDataSetChanged.
     */
    private List<Equipamento> equipamentosSelecionados;
    private List<Material> materiaisSelecionados;
    private List<Equipamento> equipamentosClienteSelecionados;
    private File assinaturaFile;
    /**
     * Autocomplete pool of the technician's own equipment. Adding an item removes it from here and
     * removerEquipamento adds it back, so the pool holds only what is not selected yet.
     */
    private EquipamentosAutoCompleteAdapter equipamentoTecnicoAdapter;
    /**
     * Customer-equipment spinner adapter. Items leave it when they join
     * equipamentosClienteSelecionados and return when removed, and carregaEquipamentosClienteBusca
     * fetches again only while this adapter is null or empty.
     */
    private ArrayAdapter<Equipamento> equipamentoAdapter;
    /**
     * Both catalogs start empty and are replaced through setRepetidoras and setGateways. The
     * spinners read them only when carregaRepetidoras or carregaGateways runs.
     */
    private RepetidoraCatalogo repetidoras = new RepetidoraCatalogo();
    private GatewayCatalogo gateways = new GatewayCatalogo();
    private Repetidora repetidoraSelecionada;
    private GatewayItem gatewaySelecionado;
    private InterfaceItem interfaceSelecionada;
    /**
     * True until the first selection callback of each spinner. That first callback selects the id
     * saved in the call instead of the reported position; every later callback takes the user's
     * choice.
     */
    private boolean repetidoraInicial = true;
    private boolean gatewayInicial = true;
    /**
     * Count of thumbnails shown and index of the next photo in fotosFechamento. abreCameraFoto
     * appends the pending file before launching the camera, so while a photo is pending it sits at
     * this index, and onActivityResult reads or removes it there.
     */
    private int indiceFoto = 0;
    /**
     * assinado means a signature file exists; assinaturaAtiva means the signature flow is open or
     * finished. configuraTelaFechamento and salvaFechamento open the signature dialog
     * automatically only when both are false.
     */
    private boolean assinado = false;
    /**
     * Photos of this session with their type and upload state. Each added photo also puts its type
     * into tiposImagem, which ImagemUtil.possuiTiposObrigatorios checks against the types the closing
     * requires.
     */
    private List<FotoFechamento> fotosFechamento;
    private List<String> tiposImagem;
    /**
     * Types offered as radio buttons in the image-type dialog. Functions supplies the default list
     * and setTiposImagens can replace it.
     */
    private List<String> tiposImagensPadroes = Functions.getTiposImagensPadroes();
    private Unbinder unbinder;

    /**
     * Type chosen before opening the gallery, kept in a field because the picked image only
     * arrives later in onActivityResult.
     */
    private String tipoImagemAtual;

    /**
     * Every dialog below is assigned only through the setters near the end of the class. This
     * class shows and dismisses them but never builds them, so they must be set before the steps
     * that use them run.
     */
    private Dialog alertaFechamento;
    private Dialog alertaEquipamentosCliente;
    private Dialog alertaObtendoEquipamento;
    private Dialog alertaObtendoMaterial;
    private Dialog alertaAnexarAssinatura;
    private Dialog alertaObtendoAssinatura;
    private Dialog alertaPreviewFechamento;
    private Dialog alertaAnexarImagens;
    private Dialog atualizandoAtendimento;
    private Dialog alertaConectado;
    private Dialog alertaMovimentacaoSAP;

    /**
     * Technician session from LoginRepository. getIntegraSap() switches between storing full
     * equipment and material objects and storing only product or material codes.
     */
    private Login login;
    /**
     * Spinner positions kept across reconfiguration; posicaoCobranca also backs
     * getCobrancaAnterior and setCobrancaAnterior.
     */
    private Integer posicaoTipoFechamento;
    private Integer posicaoCobranca;
    /**
     * Transient flags for movement closings. configuraTelaFechamento checks tirandoFoto, then
     * testandoConexao, then aguardandoEquipamentoCliente, then leitorMovEquipAberto, to keep the
     * matching card open when the screen is rebuilt. None of them is persisted.
     */
    private boolean leitorMovEquipAberto = false;
    private boolean tirandoFoto = false;
    private boolean testandoConexao = false;
    private boolean assinaturaAtiva = false;
    private boolean aguardandoEquipamentoCliente = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fech_sup_radio);
        // Keep the screen on during the whole closing; onBackPressed clears the flag before
        // leaving.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        unbinder = ButterKnife.bind(this);
        setSupportActionBar(toolbar);

        // The login is read first because carregaFechamentos, carregaEquipamentosTecnico and the
        // API calls started in onStart all use it.
        login = LoginRepository.buscar();

        // A missing extra yields 0, which is then looked up like any other code.
        long codAtendimento = getIntent().getLongExtra(
                ConstanteEnum.COD_ATENDIMENTO.getValor(),
                0);

        atendimento = AtendimentoRepository.buscar(codAtendimento);
        // An unknown call, or one without a code, closes the screen without saving.
        if (atendimento == null || atendimento.getCodAtendimento() == null) {
            finish();
            return;
        }

        // These lists must exist before configuraListas, which gives these exact instances to the
        // adapters.
        equipamentosSelecionados = new ArrayList<>();
        materiaisSelecionados = new ArrayList<>();
        servicosDisponiveis = new ArrayList<>();
        servicosSelecionados = new ArrayList<>();
        fotosFechamento = new ArrayList<>();
        equipamentosClienteSelecionados = new ArrayList<>();

        configuraListas();

        tiposImagem = new ArrayList<>();

        // The charge layouts start hidden, while criarEquipamento and verificarEquipamento are
        // made visible whatever the layout file declares.
        geraCobrancaLayout.setVisibility(View.GONE);
        servicoCobrancaLayout.setVisibility(View.GONE);
        criarEquipamento.setVisibility(View.VISIBLE);
        verificarEquipamento.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The navigator is initialised on every start, before the dialogs are set up and before
        // any method below asks it to change cards.
        ConexaoCardNavigator.inicializa(this);
        SuporteDialogs.showDialogs(this);

        // Pending closings stored for this technician are sent before this call's state is loaded.
        SapDispatcher.sincronizarDados(this, login);

        // On the first visit the progress record is created; ativarPlano is false when the
        // contract status is null or equals the awaiting-installation value, and the new record is
        // saved at once.
        etapas = EtapasRepository.buscar(atendimento.getCodAtendimento());

        if (etapas == null) {
            etapas = new Etapas(atendimento.getCodAtendimento());
            etapas.setAtivarPlano(atendimento.getStatusContrato() != null && !atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor()));
            salvaEtapas();
        }

        // Runs after etapas is set because it both reads and updates etapas.getAnexarImagem().
        carregaImagensSalvas();

        // A new DadosFechamento is kept only in memory; the first step that calls
        // salvaDadosFechamento, or onPause, stores it.
        dadosFechamento = DadosFechamentoRepository.buscar(atendimento.getCodAtendimento());

        if (dadosFechamento == null) { //gera um novo dadosFechamento
            dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }

        // Starts loading the mapping catalogs for this technician.
        AtendimentoApiService.buscarRepetidoras(this, login);

        // Both need dadosFechamento: the first falls back to its saved observation, the second
        // reads its saved spinner positions and closing code.
        preencheDadosChegada();
        carregaFechamentos();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Persist everything the steps collected so the activity can be stopped in the background
        // and resume at the same step; the signature path is stored last.
        salvaAtendimento();
        salvaEtapas();
        salvaDadosFechamento();
        salvarImagensSalvas();
        salvarAssinatura();
    }

    private void carregaImagensSalvas() {
        // Restores the signature and the thumbnails from the persisted record, or creates and
        // saves an empty record on the first visit.
        imagensSalvas = ImagensSalvasRepository.buscar(atendimento.getCodAtendimento());

        if (imagensSalvas == null) {
            imagensSalvas = new ImagensSalvas(atendimento.getCodAtendimento());
            salvarImagensSalvas();

        } else {

            // A non-blank stored path whose file is found marks the call as signed and the
            // signature as active and shows it in the preview, so the signature dialog is not
            // opened automatically again.
            if (imagensSalvas.getCaminhoAssinatura() != null && !imagensSalvas.getCaminhoAssinatura().trim().equals("")) {
                assinaturaFile = ImagemUtil.obterArquivo(imagensSalvas.getCaminhoAssinatura());

                if (assinaturaFile != null) {
                    assinado = true;
                    assinaturaAtiva = true;
                    previewAssinatura.setImageBitmap(BitmapFactory.decodeFile(assinaturaFile.getAbsolutePath()));
                }
            }

            // When all images were already sent, or no list was saved, no thumbnails are rebuilt.
            if (etapas.getAnexarImagem() || imagensSalvas.getImagens() == null)
                return;

            // Starts true only when at least one image exists and turns false at the first one not
            // sent; three images with two sent end as false, three sent end as true.
            boolean fotosEnviadas = imagensSalvas.getImagens().size() > 0 ? true : false;

            for (ImagemSalva caminho : imagensSalvas.getImagens()) {

                if (!caminho.isEnviada())
                    fotosEnviadas = false;

                // Entries whose stored path is the literal text null are skipped.
                if (!caminho.getCaminho().equalsIgnoreCase("null")) {
                    File imagem = ImagemUtil.obterArquivo(caminho.getCaminho());

                    if (imagem != null) {

                        // onStart runs every time the activity returns to the foreground while
                        // fotosFechamento still holds earlier photos, so a file whose name is
                        // already listed is not added a second time.
                        boolean permitido = true;
                        for (FotoFechamento temp : fotosFechamento) {
                            if (temp.getArquivo().getName().equals(imagem.getName())) {
                                permitido = false;
                                break;
                            }
                        }

                        if (permitido) {
                            // The type is the part of the file name before the first underscore;
                            // TIPO_123.jpg gives TIPO, matching how the photo files are named by
                            // type.
                            String tipo;
                            if (imagem.getName().split("_").length >= 1) {
                                tipo = imagem.getName().split("_")[0];

                            } else {
                                tipo = "PADRAO";
                            }


                            fotosFechamento.add(new FotoFechamento(imagem, tipo, caminho.isEnviada()));
                            tiposImagem.add(tipo);

                            // inSampleSize 4 decodes at a quarter of each dimension before scaling
                            // to an 80 by 80 thumbnail; a 4000 by 3000 file is decoded at 1000 by
                            // 750, one sixteenth of the pixels.
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 4;

                            Bitmap image = BitmapFactory.decodeFile(caminho.getCaminho(), options);
                            image = Bitmap.createScaledBitmap(image, 80, 80, true);

                            // The grid position equals the photo's index in fotosFechamento, which
                            // selecionaPreviewImagem and excluiImagem depend on.
                            adicionaPreviewImagem(image, indiceFoto);

                            indiceFoto++;

                            // At six images the add control is hidden.
                            if (indiceFoto >= maxImagens) {
                                addImageDocumento.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }


            // The photo step is closed when customer equipment is awaited or every image was
            // already sent.
            if (aguardandoEquipamentoCliente || fotosEnviadas) {
                tirandoFoto = false;
            }

            // The image step counts as done only when every saved image was sent, and that result
            // is saved.
            etapas.setAnexarImagem(fotosEnviadas);
            salvaEtapas();
        }
    }

    public void salvarAssinatura() {
        // The path is recorded only when a signature file exists, then the image record is saved.
        if (assinaturaFile != null) {
            imagensSalvas.setCaminhoAssinatura(assinaturaFile.getAbsolutePath());
            salvarImagensSalvas();
        }
    }

    private void salvarImagensSalvas() {
        ImagensSalvasRepository.salvar(imagensSalvas);
    }

    @Override
    public void onBackPressed() {
        // Saves call, closing data, progress and images before leaving; onPause runs afterwards as
        // well.
        salvaAtendimento();
        salvaDadosFechamento();
        salvaEtapas();
        salvarImagensSalvas();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Returns to the parent activity declared for this screen rather than only finishing it.
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_return, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item returns true; only menu_return finishes the activity, and onPause still
        // saves the state on the way out.
        if (item.getItemId() == R.id.menu_return)
            finish();

        return true;
    }

    private void carregaFechamentos() {
        // Each spinner position is the index of its Fechamento in atendimento.getFechamentos(),
        // since descriptions are added in list order.
        List<Fechamento> fechamentoList = atendimento.getFechamentos();

        List<String> listFechamento = new ArrayList<>();
        for (Fechamento fechamentoItem : fechamentoList) {
            listFechamento.add(fechamentoItem.getDescricaoFechamento());

            // When the closing is already recorded, the saved code selects the position and the
            // current Fechamento; a saved code equal to the third entry's code gives position 2.
            if (etapas.getFechamento() && dadosFechamento.getCodFechamento() != null
                    && fechamentoItem.getCodFechamento().longValue() == dadosFechamento.getCodFechamento().longValue()) {
                posicaoTipoFechamento = listFechamento.size() - 1;
                fechamento = fechamentoItem;
            }
        }

        // The listener is installed before the adapter and the selections below, so it sees the
        // selection the spinner reports after them.
        tipoFechamento.setOnItemSelectedListener(new OnTipoFechamentoSelecionadoListener(this));

        ArrayAdapter<String> adapterTipoFechamento = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, listFechamento);
        adapterTipoFechamento.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        tipoFechamento.setAdapter(adapterTipoFechamento);

        // The saved type is selected, and once the closing is recorded the spinner is also
        // disabled so the type cannot change.
        if (posicaoTipoFechamento != null) {
            tipoFechamento.setSelection(posicaoTipoFechamento);
        }

        if (etapas.getFechamento()) {
            if (posicaoTipoFechamento != null) {
                tipoFechamento.setSelection(posicaoTipoFechamento);
                tipoFechamento.setEnabled(false);
            }
        }

        // The position saved in DadosFechamento is applied last and so wins over the one found by
        // closing code.
        if (dadosFechamento.getPosicaoTipoFechamento() != null)
            tipoFechamento.setSelection(dadosFechamento.getPosicaoTipoFechamento());

        cobrancaServico.setOnItemSelectedListener(new OnCobrancaSelecionadaListener(this, login.getNomeTecnico()));

        ArrayAdapter<String> adapterCobrancaServico = new ArrayAdapter<>(this,
                R.layout.layout_item_simples_spinner,
                getResources().getStringArray(R.array.sim_nao));
        adapterCobrancaServico.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        cobrancaServico.setAdapter(adapterCobrancaServico);

        // Charge choice priority: the saved position, then the in-memory one, else position 1 when
        // atendimento.getGeraCobrancaVisitaUpgradeDowngrade() is true and position 2 when it is
        // false.
        if (dadosFechamento.getPosicaoCobranca() != null) {
            posicaoCobranca = dadosFechamento.getPosicaoCobranca();
            cobrancaServico.setSelection(posicaoCobranca);
        } else if (posicaoCobranca != null) {
            cobrancaServico.setSelection(posicaoCobranca);
        } else {
            cobrancaServico.setSelection(atendimento.getGeraCobrancaVisitaUpgradeDowngrade() ? 1 : 2);
        }

        // The charge choice is locked only when the closing is recorded and a position was saved.
        if (etapas.getFechamento() && dadosFechamento.getPosicaoCobranca() != null)
            cobrancaServico.setEnabled(false);
    }

    public void carregaServicos() {
        // Spinner positions match the indices of atendimento.getServicos(), which selecionarServico
        // uses to pick the id, so that list must not be replaced without running this again;
        // buscaServicos follows that order.
        List<Servico> servicoList = atendimento.getServicos();

        List<String> listServico = new ArrayList<>();
        for (Servico servico : servicoList) {
            listServico.add(servico.getDescricao());
        }

        servicoCobranca.setOnItemSelectedListener(new OnServicoSelecionadoListener(this));

        ArrayAdapter<String> adapterServico = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, listServico);
        adapterServico.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        servicoCobranca.setAdapter(adapterServico);
    }

    public void carregaEquipamentosTecnico(PatrimonioTecnico patrimonioTecnico) {

        // The null check skips the view work once unbind has cleared the bound fields.
        if (equipamentosAutoComplete != null) {
            List<Equipamento> equipamentos;

            // Equipment source, in order: the patrimony passed in, else the repository filtered by
            // technician and branch when getIntegraSap() is true, else by technician only.
            if (patrimonioTecnico != null && patrimonioTecnico.getEquipamentos() != null) {
                equipamentos = patrimonioTecnico.getEquipamentos();
            } else if (login.getIntegraSap()) {
                equipamentos = EquipamentoRepository.buscarPorTecnicoEFilial(login.getCodTecnico(), atendimento.getFilialSapTecnico());
            } else {
                equipamentos = EquipamentoRepository.buscarPorTecnico(login.getCodTecnico());
            }

            equipamentoTecnicoAdapter = new EquipamentosAutoCompleteAdapter(this, android.R.layout.simple_list_item_1, equipamentos);
            equipamentosAutoComplete.setAdapter(equipamentoTecnicoAdapter);
            // Suggestions appear after one typed character, and picking one adds it at once
            // through selecionaEquipamentoTecnico.
            equipamentosAutoComplete.setThreshold(1);
            equipamentosAutoComplete.setOnItemClickListener((AdapterView.OnItemClickListener) (parent, view, position, id) ->
                    selecionaEquipamentoTecnico(parent, view, position, id));
        }

        // The loading dialog is dismissed even when the views were already gone; a failure to
        // dismiss is only printed.
        try {
            if (alertaObtendoEquipamento != null)
                alertaObtendoEquipamento.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void selecionaEquipamentoTecnico(AdapterView parent, View view, int position, long id) {
        // Takes the item at the adapter's current, filtered position and adds it straight away, so
        // no extra tap on the add button is needed.
        this.equipamentoSelecionado = this.equipamentoTecnicoAdapter.getItem(position);
        adicionaEquipamentoEvent();
    }

    private void preencheDadosChegada() {
        // Arrival time comes from the stored technician status, or from the current time when none
        // is stored; a status created here is not saved.
        statusTecnico = StatusTecnicoRepository.buscar(atendimento.getCodAtendimento());

        if (statusTecnico == null)
            statusTecnico = new StatusTecnicoAtendimento(atendimento.getCodAtendimento(),
                    DataUtil.agora());

        dataHoraChegada.setText(DataUtil.formatarDataHora(statusTecnico.getInicioAtividade()));

        // The observation is filled only when the field is blank, so text typed before a restart
        // survives: the saved closing observation wins when non-blank, then the call's
        // observation, else empty text.
        if (obsFechamentoInsCon.getText().toString().trim().equals("")) {
            obsFechamentoInsCon.setText(dadosFechamento.getObservacao() != null && !dadosFechamento.getObservacao().trim().equals("") ? dadosFechamento.getObservacao() :
                    atendimento.getObservacao() != null ? atendimento.getObservacao() : "");
        }
    }

    public void mostraPreview() {
        try {
            // Preview text lists one item per line, using each object's toString followed by a
            // space and a newline.
            anexarImagemPreview.setText(etapas.getAnexarImagem() ? ConstanteEnum.SIM.getValor() : ConstanteEnum.NAO.getValor());

            String equi = "", mat = "", equiCli = "";

            for (Equipamento equipamento : equipamentosSelecionados) {
                equi = equi.concat(String.format("%s \n", equipamento.toString()));
            }

            for (Material material : materiaisSelecionados) {
                mat = mat.concat(String.format("%s \n", material.toString()));
            }

            for (Equipamento equipamento : equipamentosClienteSelecionados) {
                equiCli = equiCli.concat(String.format("%s \n", equipamento.toString()));
            }

            equipamentosPreview.setText(equi);
            materiaisPreview.setText(mat);
            equipamentosClientePreview.setText(equiCli);
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            // The observation preview comes from the text field, not from DadosFechamento.
            observacaoPreview.setText(obsFechamentoInsCon.getText());
        } catch (Exception e) {
            observacaoPreview.setText(obsFechamentoInsCon.getText());
        }
    }

    private void buscaServicos() {

        // Two chained asynchronous calls: first a token, then the services for the current closing
        // code using that token. A failed or empty response at either stage shows a message and
        // leaves the earlier services in place. Retrofit delivers these callbacks on the main
        // thread, so views can be changed inside them.
        Call<ApiResponse> retornoToken = AutenticacaoApi.obterToken();
        retornoToken.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    Functions.alertInfor(findViewById(R.id.drawer), "N\u00e3o foi poss\u00edvel buscar os servi\u00e7os, tente novamente!");
                    return;
                }

                Call<BuscaServicosResponse> retornoCall = BuscaServicosApi.buscarServicos(fechamento.getCodFechamento(),
                        response.body().getToken());

                retornoCall.enqueue(new Callback<BuscaServicosResponse>() {
                    @Override
                    public void onResponse(Call<BuscaServicosResponse> call, Response<BuscaServicosResponse> response) {

                        if (!response.isSuccessful() || response.body() == null) {
                            Functions.alertInfor(findViewById(R.id.drawer), "N\u00e3o foi poss\u00edvel buscar os servi\u00e7os, tente novamente!");
                            return;
                        }

                        // serialVenda is reset and set again only when some returned service has
                        // isVenda equal to 1; that flag later sends the flow through the serial or
                        // MAC card.
                        etapas.setSerialVenda(false);
                        BuscaServicosResponse responseServicos = response.body();
                        // The shared list is refilled in place with every service unselected, so
                        // ServicosListaAdapter sees the new items.
                        servicosDisponiveis.clear();

                        for (Servico servico : responseServicos.getServicos()) {
                            servico.setSelecionado(false);
                            servicosDisponiveis.add(servico);
                        }

                        for (Servico servico : responseServicos.getServicos()) {
                            if (servico.getIsVenda().equals("1")) {
                                etapas.setSerialVenda(true);
                                break;
                            }
                        }

                        // The call's services are replaced first, then the screen is reconfigured
                        // with the new serialVenda flag, then the service spinner is refilled, so
                        // its positions match the new list.
                        atendimento.setServicos(responseServicos.getServicos());
                        configuraTelaFechamento();

                        carregaServicos();
                    }

                    @Override
                    public void onFailure(Call<BuscaServicosResponse> call, Throwable t) {
                        Functions.alertInfor(findViewById(R.id.drawer), "N\u00e3o foi poss\u00edvel buscar os servi\u00e7os, tente novamente!");
                    }
                });
            }
            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Functions.alertInfor(findViewById(R.id.drawer), "N\u00e3o foi poss\u00edvel buscar os servi\u00e7os, tente novamente!");
            }
        });
    }

    public void selecionarServico(Integer posicao) {
        // Relies on the spinner order built by carregaServicos; position 0 maps to the first
        // service of atendimento.getServicos().
        dadosFechamento.setIdServico(atendimento.getServicos().get(posicao).getIdServico());

    }

    /*CARREGA OS DADOS SALVOS NO BANCO*/
    private void preencheDadosSalvos() {
        // Restores the recorded closing into the locked spinners and the preview texts; each block
        // has its own try so one failing part does not stop the others.
        String equiCli = "";

        try {
            // Starts from an empty Fechamento, replaced by the one whose code equals the saved
            // code.
            Fechamento fechamentoAtual = new Fechamento();

            for (Fechamento fech : atendimento.getFechamentos()) {
                if (fech.getCodFechamento().longValue() == dadosFechamento.getCodFechamento().longValue()) {
                    fechamentoAtual = fech;
                    break;
                }
            }

            // The spinner position is found by description, stopping at the first match.
            int index = 0;
            for (index = 0; index < tipoFechamento.getAdapter().getCount(); index++) {
                String item = tipoFechamento.getAdapter().getItem(index).toString();

                if (item.equals(fechamentoAtual.getDescricaoFechamento()))
                    break;
            }

            tipoFechamento.setSelection(index);

            // The charge position is restored only for closing types that charge for the visit.
            if (fechamentoAtual.getGeraCobrancaVisita()) {
                cobrancaServico.setSelection(dadosFechamento.getPosicaoCobranca());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // After restoring, both spinners stay disabled.
        tipoFechamento.setEnabled(false);
        cobrancaServico.setEnabled(false);

        try {
            sinalPreview.setText(atendimento.getSinalONT() != null ? atendimento.getSinalONT().toString() : "");
            anexarImagemPreview.setText(etapas.getAnexarImagem() ? ConstanteEnum.SIM.getValor() : ConstanteEnum.NAO.getValor());

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Without getIntegraSap() only codes were stored, so equipment and materials are
            // reloaded from the repositories by code; an entry with no product code leaves 0 in
            // its slot of the array.
            if (!login.getIntegraSap()) {

                if (dadosFechamento.getMovimentacaoEquipamentos() != null) {
                    long[] codProdutos = new long[dadosFechamento.getMovimentacaoEquipamentos().size()];

                    for (int i = 0; i < codProdutos.length; i++) {

                        if (((MovimentacaoEquipamento) dadosFechamento.getMovimentacaoEquipamentos().get(i)).getCodProduto() != null) {
                            codProdutos[i] = ((MovimentacaoEquipamento) dadosFechamento.getMovimentacaoEquipamentos().get(i)).getCodProduto();
                        }
                    }

                    equipamentosSelecionados = EquipamentoRepository.buscarPorCodigos(codProdutos);
                }

                if (dadosFechamento.getMovimentacaoMateriais() != null) {
                    long[] codMateriaiss = new long[dadosFechamento.getMovimentacaoMateriais().size()];

                    for (int i = 0; i < codMateriaiss.length; i++) {
                        codMateriaiss[i] = ((MovimentacaoMaterial) dadosFechamento.getMovimentacaoMateriais().get(i)).getCodMaterial();
                    }

                    materiaisSelecionados = MaterialDao.buscarPorCodigos(codMateriaiss);

                    // Repository materials carry no used quantity, so each one gets the quantity
                    // stored for the same material code.
                    for (Material mat : materiaisSelecionados) {
                        for (MovimentacaoMaterial temp : dadosFechamento.getMovimentacaoMateriais()) {
                            if (temp.getCodMaterial().longValue() == mat.getCodMaterial().longValue()) {
                                mat.setQuantidadeMaterial(temp.getQuantidade());
                                break;
                            }
                        }
                    }
                }
            } else {
                // With getIntegraSap() the full objects were stored and are reused as they are.
                equipamentosSelecionados = dadosFechamento.getEquipamentos();
                materiaisSelecionados = dadosFechamento.getMateriais();
            }

            String equi = "", mat = "";

            for (Equipamento equipamento : equipamentosSelecionados) {
                equi = equi.concat(String.format("%s \n", equipamento.toString()));
            }

            for (Material material : materiaisSelecionados) {
                mat = mat.concat(String.format("%s \n", material.toString()));
            }

            // Customer equipment: with getIntegraSap() the stored objects return to the selection
            // list and are listed in the preview text; otherwise only product codes are listed, one
            // per line.
            if (login.getIntegraSap()) {
                equipamentosClienteSelecionados = dadosFechamento.getEquipamentosCliente();
                if (equipamentosClienteSelecionados != null) {
                    for (Equipamento equipamento : equipamentosClienteSelecionados) {
                        equiCli = equiCli.concat(String.format("%s \n", equipamento.toString()));
                    }
                }
            } else {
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

    public void mostraDialogoPreviewEvento() {

        // Shows the recorded preview as the final card; the advance button now sends the closing
        // directly, without the confirmation dialog, and the back button is hidden.
        preencheDadosSalvos();
        ConexaoCardNavigator.setTituloBotao(getString(R.string.finalziar_atendimento));
        avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
        avancarPreviewFechamento.setOnClickListener(this::finalizarPreviewClick);
        voltarPreviewFechamento.setVisibility(View.GONE);

        ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
    }

    private void finalizarPreviewClick(View v) {
        enviaFechamento();
    }

    private void mostraDadosMapeamento(boolean validaMapeamento) {
        // The mapping section is visible only for closing types that validate mapping.
        dadosMapeamento.setVisibility(validaMapeamento ? View.VISIBLE : View.GONE);
    }

    public void selecionarTipoFechamento(Integer posicao) {

        // The chosen position is saved immediately so a restart restores it.
        posicaoTipoFechamento = posicao;
        dadosFechamento.setPosicaoTipoFechamento(posicao);
        salvaDadosFechamento();

        // The Fechamento is matched by description, so the first entry with that description wins.
        String tipo = tipoFechamento.getItemAtPosition(posicao).toString();
        Fechamento anterior = fechamento;

        for (Fechamento fechamentoItem : atendimento.getFechamentos()) {
            if (fechamentoItem.getDescricaoFechamento().equals(tipo)) {
                fechamento = fechamentoItem;
                break;
            }
        }

        if (anterior != null && !anterior.getCodFechamento().equals(fechamento.getCodFechamento())) {
            servicosSelecionados.clear();
            servicosLista.getAdapter().notifyDataSetChanged();
        }

        // The cards are configured now with the current services, and again when buscaServicos
        // returns with fresh ones.
        configuraTelaFechamento();
        mostraDadosMapeamento(fechamento.getValidaMapeamento());

        buscaServicos();
    }

    private void configuraTelaFechamento() {


        // Chooses the visible card from the closing type and the saved progress. A closing code of
        // -100 hides every card, and a signed order shows only the last slot. Movement types
        // resume at signature or preview once recorded, and before that at the card of the first
        // transient flag set. Other types go to serial or observation before recording and to the
        // preview afterwards.
        if (fechamento.getCodFechamento() == -100) {

            ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);

        } else if (etapas.getOsAssinada()) {

            ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE);

        } else if (FechamentoRegras.permiteMovimentacao(fechamento)) {

            // Closing recorded: saved data are restored, then either the mandatory signature is
            // requested or final sending is offered from the preview.
            if (etapas.getFechamento()) {

                preencheDadosSalvos();
                if (fechamento.getAssinaturaDigitalObrigatoria()) {

                    if (!etapas.getAssinatura()) {

                        // The signature dialog opens only when no signature exists and the flow is
                        // not active; posting it with a 10 ms delay lets the card change below run
                        // first.
                        if (!assinado && !assinaturaAtiva) {
                            new Handler().postDelayed(
                                    this::abreDialogAssinatura, 10);
                        }

                        ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE);
                    } else {
                        ConexaoCardNavigator.setTituloBotao(getString(R.string.finalziar_atendimento));
                        avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                        avancarPreviewFechamento.setOnClickListener(this::finalizarAposAssinatura);
                        voltarPreviewFechamento.setVisibility(View.GONE);

                        ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                    }
                } else {
                    ConexaoCardNavigator.setTituloBotao(getString(R.string.finalziar_atendimento));
                    avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                    avancarPreviewFechamento.setOnClickListener(this::finalizarSemAssinatura);
                    voltarPreviewFechamento.setVisibility(View.GONE);

                    ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                }
            } else if (tirandoFoto) {

                // Not recorded yet: the transient flags, checked in this order, keep the user on
                // the card they were using; with none set, the first card shows.
                ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);


            } else if (testandoConexao) { //TESTE DE CONEXAO

                ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);

            } else if (aguardandoEquipamentoCliente) {

                ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);

            } else if (leitorMovEquipAberto) {

                ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);

            } else {

                ConexaoCardNavigator.setVisibilidadeCards(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
            }

        } else if (!etapas.getFechamento()) {

            // Non-movement type not yet recorded: the serial card when a sold service needs it,
            // else observation, unless a photo is being taken.
            if (!tirandoFoto) {

                if (etapas.getSerialVenda()) {
                    ConexaoCardNavigator.mostraCard(ConexaoCardNavigator.Card.SerialMacFechamentoCard.getValor());
                } else {
                    ConexaoCardNavigator.mostraCard(ConexaoCardNavigator.Card.ObservacaoFechamento.getValor());
                }
            } else {
                ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
            }
            ConexaoCardNavigator.setVisibilidadeBotoes(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE,
                    View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE,
                    View.VISIBLE);
            ConexaoCardNavigator.setTituloBotao(getString(R.string.finalziar_atendimento));
            avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);


        } else if (!etapas.getOsAssinada()) {

            // Recorded but not signed: the preview shows with sending wired to the advance button
            // and back hidden.
            preencheDadosSalvos();

            ConexaoCardNavigator.setTituloBotao(getString(R.string.finalziar_atendimento));
            avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
            avancarPreviewFechamento.setOnClickListener(this::finalizarComAssinatura);
            voltarPreviewFechamento.setVisibility(View.GONE);

            ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
        } else {
            ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE);
        }

    }

    private void abreDialogAssinatura() {
        AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
    }

    /**
     * finalizarAposAssinatura, finalizarSemAssinatura and finalizarComAssinatura behave the same:
     * each only calls enviaFechamento, and configuraTelaFechamento wires one of them per branch.
     */
    private void finalizarAposAssinatura(View v) {

        enviaFechamento();
    }

    private void finalizarSemAssinatura(View v) {
        enviaFechamento();
    }

    private void finalizarComAssinatura(View v) {
        enviaFechamento();
    }

    private void configuraListas() {
        // Each adapter receives the live list instance and this activity; the add and remove
        // methods later refresh them through atualizarLista and notifyDataSetChanged.
        equipamentosLista.setAdapter(new EquipamentosListaAdapter(equipamentosSelecionados, this));
        RecyclerView.LayoutManager layout1 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        equipamentosLista.setLayoutManager(layout1);

        materiaisLista.setAdapter(new MateriaisListaAdapter(materiaisSelecionados, this));
        RecyclerView.LayoutManager layout2 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        materiaisLista.setLayoutManager(layout2);

        equipamentosClienteLista.setAdapter(new EquipamentoClienteAdapter(equipamentosClienteSelecionados, this));
        RecyclerView.LayoutManager layout3 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        equipamentosClienteLista.setLayoutManager(layout3);

        servicosLista.setAdapter(new ServicosListaAdapter(servicosSelecionados, this, servicosDisponiveis));
        RecyclerView.LayoutManager layout4 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        servicosLista.setLayoutManager(layout4);
    }

    public void carregaRepetidoras() {
        // Public and not called inside this class. Rebuilds the spinner from the current catalog
        // and clears the selection, which selecionarRepetidora fills on its first callback; the
        // null check skips the work once views are unbound.
        if (repetidora != null) {

            repetidora.setOnItemSelectedListener(new RepetidoraItemListener(this));

            ArrayAdapter<Repetidora> adapterRepetidora = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, repetidoras.getItens());
            adapterRepetidora.setDropDownViewResource(R.layout.layout_item_simples_spinner);
            repetidora.setAdapter(adapterRepetidora);

            repetidoraSelecionada = null;
        }
    }

    public void selecionarRepetidora(Integer position) {

        // First callback: selects the repetidora whose id is saved in the call, or the first item
        // when none is saved, regardless of the position reported.
        if (repetidoraInicial) {
            int index = 0;

            if (atendimento.getIdRepetidora() != null) {
                for (index = 0; index < repetidoras.getItens().size(); index++) {
                    if (atendimento.getIdRepetidora().longValue()
                            == ((Repetidora) repetidoras.getItens().get(index)).getId().longValue())
                        break;
                }
            }

            if (index >= repetidoras.getItens().size())
                index = 0;

            repetidora.setSelection(index);

            repetidoraInicial = false;
            repetidoraSelecionada = (Repetidora) repetidoras.getItens().get(index);
        } else {
            // Later callbacks take the user's choice and disable the mapping advance button;
            // carregaInterface enables it again.
            this.repetidoraSelecionada = (Repetidora) repetidora.getItemAtPosition(position);
            avancarDadosMapeamento.setEnabled(false);
        }
        // Every selection reloads the gateways of the repetidora now selected.
        AtendimentoApiService.buscarGateways(this, login);
    }

    public void carregaGateways() {
        // Rebuilds the gateway spinner and clears both gateway and interface, so an old interface
        // never stays paired with a new gateway list.
        if (gateway != null) {

            gateway.setOnItemSelectedListener(new GatewayItemListener(this));

            ArrayAdapter<GatewayItem> adapterGateways = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, gateways.getItens());
            adapterGateways.setDropDownViewResource(R.layout.layout_item_simples_spinner);
            gateway.setAdapter(adapterGateways);

            gatewaySelecionado = null;
            interfaceSelecionada = null;
        }
    }

    public void selecionarGateway(Integer position) {

        // First callback restores the saved gateway, or the first item, and then its saved
        // interface; later callbacks store the pick and clear interfaceSelecionada when the gateway
        // changes.
        if (gatewayInicial) {
            int index = 0;

            if (atendimento.getIdGateway() != null) {
                for (index = 0; index < gateways.getItens().size(); index++) {
                    if (atendimento.getIdGateway().longValue()
                            == ((GatewayItem) gateways.getItens().get(index)).getId().longValue())
                        break;
                }
            }

            if (index >= gateways.getItens().size())
                index = 0;

            gateway.setSelection(index);

            gatewayInicial = false;
            gatewaySelecionado = (GatewayItem) gateways.getItens().get(index);

            carregaInterface();
        } else {
            GatewayItem novoGateway = (GatewayItem) gateway.getItemAtPosition(position);
            if (novoGateway != gatewaySelecionado)
                interfaceSelecionada = null;
            this.gatewaySelecionado = novoGateway;
        }


    }

    private void carregaInterface() {

        // Runs only when the call already has an interface id. It needs repetidoraSelecionada set,
        // which holds because gateways are loaded from selecionarRepetidora. The restored ids go
        // into the call and the closing data, both are saved, and the advance button is enabled.
        if (atendimento.getIdInterface() != null) {
            int index = 0;

            for (index = 0; index < gatewaySelecionado.getInterfaces().size(); index++) {
                if (atendimento.getIdInterface().longValue()
                        == ((InterfaceItem) gatewaySelecionado.getInterfaces().get(index)).getId().longValue())
                    break;
            }

            if (index >= gatewaySelecionado.getInterfaces().size())
                return;

            interfaceSelecionada = (InterfaceItem) gatewaySelecionado.getInterfaces().get(index);
            atendimento.setIdRepetidora(repetidoraSelecionada.getId());
            atendimento.setIdGateway(gatewaySelecionado.getId());
            atendimento.setIdInterface(interfaceSelecionada.getId());

            dadosFechamento.setIdInterface(interfaceSelecionada.getId());
            salvaAtendimento();
            salvaDadosFechamento();
            interfacePreview.setText(interfaceSelecionada.toString());
            avancarDadosMapeamento.setEnabled(true);
        }
    }

    public void mostraProgresso(int value) {
        // value is a View visibility constant such as View.VISIBLE or View.GONE; the call is
        // ignored once views are unbound.
        if (obtendoDados != null) {
            obtendoDados.setVisibility(value);
        }
    }

    @OnClick(R.id.avancarDadosMapeamento)
    public void avancarDadosMapeamentoEvent() {
        // Types that validate mapping need a gateway with at least one interface and a chosen
        // interface before the step is marked done and the three ids are saved.
        if (fechamento.getValidaMapeamento()) {
            if (gatewaySelecionado != null && gatewaySelecionado.getInterfaces() != null &&
                    gatewaySelecionado.getInterfaces().size() != 0 && interfaceSelecionada != null) {

                dadosFechamento.setIdInterface(interfaceSelecionada.getId());

                etapas.setDadosMapeamento(true);
                atendimento.setIdRepetidora(repetidoraSelecionada.getId());
                atendimento.setIdGateway(gatewaySelecionado.getId());
                atendimento.setIdInterface(interfaceSelecionada.getId());

                salvaAtendimento();
                salvaEtapas();
                salvaDadosFechamento();

                // Next comes the image card when the type requires images and they are not sent
                // yet, else stock movement.
                if (fechamento.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
                    ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else {
                    avancaEtapaMovimentacao();
                }
            } else {
                // Any missing piece keeps the user on the mapping card with a message.
                Functions.alertInfor(findViewById(R.id.drawer), "Voc\u00ea deve preencher todos os campos.");
            }
        } else {

            // Types without mapping validation mark the step done without checking anything.
            etapas.setDadosMapeamento(true);

            salvaAtendimento();
            salvaEtapas();
            salvaDadosFechamento();

            if (fechamento.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {

                ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
            } else
                avancaEtapaMovimentacao();
        }
    }

    @OnClick({R.id.voltarTesteConexao, R.id.voltarVerificaConexao})
    public void voltarTesteConexaoEvent() {

        // Clearing the flag stops configuraTelaFechamento from returning to the connection card.
        testandoConexao = false;

        ConexaoCardNavigator.setVisibilidadeCards(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);

    }

    @OnClick(R.id.avancarTesteConexao)
    public void avancarTesteConexaoEvent() {
        testandoConexao = false;
        // Images come first when required and not yet sent; tirandoFoto keeps that card across a
        // rebuild.
        if (fechamento.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
            tirandoFoto = true;

            ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else
            avancaEtapaMovimentacao();
    }

    @OnClick(R.id.verficarNovamente)
    public void verificarNovamenteEvent() {
        // Shows the test area again, hides retry and back, and sets testandoConexao so a rebuild
        // of the screen keeps the connection card.
        getTesteConexaoLayout().setVisibility(View.VISIBLE);
        getVerificarNovamente().setVisibility(View.GONE);
        voltarVerificaConexao.setVisibility(View.GONE);

        testandoConexao = true;
    }


    @OnClick(R.id.voltarImagem)
    public void voltarImagemEvent() {

        // Non-movement types reach images after serial or observation, so back returns there;
        // movement types return to the first card.
        if (!FechamentoRegras.permiteMovimentacao(fechamento)) {

            if (etapas.getSerialVenda()) {
                ConexaoCardNavigator.mostraCard(ConexaoCardNavigator.Card.SerialMacFechamentoCard.getValor());
            } else {
                ConexaoCardNavigator.mostraCard(ConexaoCardNavigator.Card.ObservacaoFechamento.getValor());
            }
        } else {

            ConexaoCardNavigator.setVisibilidadeCards(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
        tirandoFoto = false;

    }

    @OnClick(R.id.avancarImagem)
    public void avancarImagemEvent() {
        // permitido is false when a type required by the closing has no photo in tiposImagem.
        // Required and complete with photos uploads them; required and complete without photos
        // moves on; required and incomplete shows a message; not required with photos uploads; not
        // required without photos moves on to movement or to the preview.
        boolean permitido = ImagemUtil.possuiTiposObrigatorios(fechamento.getImagensFechamento(), tiposImagem);

        if (fechamento.getImagensConclusaoVisita() && permitido) {

            if (fotosFechamento.size() > 0) {
                // The advance button is hidden while the upload dialog shows and SapDispatcher
                // sends the photos; this method changes no card on that path.
                avancarImagem.setVisibility(View.GONE);
                alertaAnexarImagens.show();
                SapDispatcher.enviarImagens(this, login, atendimento, fotosFechamento);
            } else {

                avancaEtapaMovimentacao();
            }

        } else if (fechamento.getImagensConclusaoVisita() && !permitido) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_todos_tipos_imagens));

        } else if (!fechamento.getImagensConclusaoVisita() && fotosFechamento.size() > 0) {
            avancarImagem.setVisibility(View.GONE);
            alertaAnexarImagens.show();
            SapDispatcher.enviarImagens(this, login, atendimento, fotosFechamento);
        } else if (!fechamento.getImagensConclusaoVisita()) {
            tirandoFoto = false;

            if (FechamentoRegras.permiteMovimentacao(fechamento)) {
                avancaEtapaMovimentacao();
            } else {
                mostraPreview();

                ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
            }
        } else {
            mostraPreview();

            ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
        }

    }

    @OnClick(R.id.voltarEquipamento)
    public void voltarEquipamentoEvent() {
        leitorMovEquipAberto = false;
        // With an optional equipment rule the user returns to the yes-or-no question; otherwise no
        // question was asked and the previous stage shows.
        if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {

            ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);

        } else {
            mostraEtapaAnterior();
        }
    }

    @OnClick(R.id.avancarEquipamento)
    public void avancarEquipamentoEvent() {
        // At least one equipment is required unless the call already has a docEntry.
        if (equipamentosSelecionados.size() < 1 && atendimento.getDocEntry() == null) {

            String message = getString(R.string.movimentacao_equipamento_alert);
            Functions.alertInfor(findViewById(R.id.drawer), message);

        } else {

            // The next enabled category follows: materials, then customer equipment, then serial
            // or observation. For each, a SIM rule goes straight to the list and loads its data,
            // and any other rule that is not NAO asks the yes-or-no question first. Rules are
            // compared case-insensitively with the enum names.
            leitorMovEquipAberto = false;
            dadosFechamento.setMovimentaEquipamento(true);
            if (atendimento.getMovimentaEstoqueAtendimento() && !atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {

                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaMaterial(true);
                    carregaMateriais();

                    ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else {

                    ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                            View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }

            } else if (atendimento.getMovimentaEstoqueAtendimento()
                    && !atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {

                if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamentoCliente(true);
                    carregaEquipamentosClienteBusca();

                    ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else {

                    ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }
            } else if(etapas.getSerialVenda()) {
                ConexaoCardNavigator.mostraCard(ConexaoCardNavigator.Card.SerialMacFechamentoCard.getValor());
            } else {
                ConexaoCardNavigator.mostraCard(ConexaoCardNavigator.Card.ObservacaoFechamento.getValor());
            }
        }
    }

    @OnClick(R.id.voltarMaterial)
    public void voltarMaterialEvent() {
        // An optional material rule returns to its question; otherwise back to the equipment stage
        // when equipment movement is enabled, else to the previous stage.
        if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {

            ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                mostraEtapaEquipamento();
            } else {
                mostraEtapaAnterior();
            }
        }
    }

    @OnClick(R.id.avancarMaterial)
    public void avancarMaterialEvent() {

        // Only calls that move stock check materials; the others show a notice and continue to
        // serial or observation.
        if (atendimento.getMovimentaEstoqueAtendimento()) {

            // At least one material is required unless a docEntry exists; the return keeps the
            // user on the material card.
            if (materiaisSelecionados.size() < 1 && atendimento.getDocEntry() == null) {
                Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_material_alert));
                return;

            } else if (atendimento.getMovimentaEstoqueAtendimento()
                    && !atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {

                if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamentoCliente(true);
                    carregaEquipamentosClienteBusca();

                    ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else {

                    ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }
            } else if(etapas.getSerialVenda()) {
                ConexaoCardNavigator.mostraCard(ConexaoCardNavigator.Card.SerialMacFechamentoCard.getValor());
            } else {
                ConexaoCardNavigator.mostraCard(ConexaoCardNavigator.Card.ObservacaoFechamento.getValor());
            }
        } else {
            // The notice is shown and the flow moves on at once, without waiting for the dialog to
            // close.
            Functions.DialogPers(this, "Atendimento marcado para n\u00e3o movimentar estoque.", "Entendi");

            if(etapas.getSerialVenda()) {
                ConexaoCardNavigator.mostraCard(ConexaoCardNavigator.Card.SerialMacFechamentoCard.getValor());
            } else {
                ConexaoCardNavigator.mostraCard(ConexaoCardNavigator.Card.ObservacaoFechamento.getValor());
            }
        }

    }

    private void buscaEquipamentosCliente() {
        // Upgrade or downgrade calls read the customer's equipment from the old contract, other
        // calls from the current one; with getIntegraSap() the customer code is passed too.
        // carregaEquipamentosCliente, which dismisses the dialog shown before this request, is the
        // public method that accepts such a list.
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

    @OnClick(R.id.voltarObservacaoFechamento)
    public void voltarObservacaoFechamentoEvent() {

        // Only movement types have a way back; it goes to the latest enabled movement stage,
        // checking customer equipment, then material, then equipment. For other types the button
        // does nothing.
        if (FechamentoRegras.permiteMovimentacao(fechamento)) {

            if (atendimento.getMovimentaEstoqueAtendimento()) {

                if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    mostraEtapaEquipamentoCliente();
                } else if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    mostraEtapaMaterial();
                } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    mostraEtapaEquipamento();
                } else {
                    mostraEtapaAnterior();
                }
            } else {
                mostraEtapaAnterior();
            }
        }
    }

    @OnClick(R.id.avancarObservacaoFechamento)
    public void avancarObservacaoFechamentoEvent() {
        // A blank observation is refused; a filled one is saved before any routing.
        if (!obsFechamentoInsCon.getText().toString().trim().equals("")) {
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
            salvaDadosFechamento();


            // Charged services come next when Functions.hasExibeCobranca says so; otherwise
            // movement types go to the preview, and other types go to images first when required
            // and pending.
            if (Functions.hasExibeCobranca(fechamento, atendimento)) {

                ConexaoCardNavigator.mostraCard(ConexaoCardNavigator.Card.ServicoCobrancaCard.getValor());

            } else {

                if (FechamentoRegras.permiteMovimentacao(fechamento)) {
                    mostraPreview();

                    ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                } else {
                    if (!etapas.getAnexarImagem() && fechamento.getImagensConclusaoVisita()) {
                        tirandoFoto = true;

                        voltarImagem.setVisibility(View.VISIBLE);

                        ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                    } else {
                        mostraPreview();

                        ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                    }
                }
            }
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.deve_fornecer_observacao));
        }

    }

    @OnClick(R.id.avancarServico)
    public void avancarServicoEvent() {

        // The ids of the chosen services replace those in DadosFechamento; they are stored by the
        // next save, such as onPause or salvaFechamento.
        final List<Long> servicosIds = new ArrayList<>();
        for (Servico servico : servicosSelecionados) {
            servicosIds.add(servico.getIdServico());
        }

        dadosFechamento.setServicosIds(servicosIds);

        // Routing matches the path that follows the observation card.
        if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            mostraPreview();

            ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
        } else {

            if (!etapas.getAnexarImagem() && fechamento.getImagensConclusaoVisita()) {
                tirandoFoto = true;

                voltarImagem.setVisibility(View.VISIBLE);

                ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
            } else {
                mostraPreview();

                ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
            }
        }
    }

    @OnClick(R.id.voltarServico)
    public void voltarServicoEvent() {
        ConexaoCardNavigator.mostraCard(ConexaoCardNavigator.Card.ObservacaoFechamento.getValor());
    }

    @OnClick(R.id.adicionarServico)
    public void adicionarServicoEvent() {
        // The helper receives both lists and the RecyclerView so it can change the selection and
        // refresh the list itself.
        ServicoSelecaoUtil.abrirSelecaoServico(this, this.fechamento, servicosDisponiveis, servicosSelecionados, servicosLista);
    }

    @OnClick(R.id.voltarPreviewFechamento)
    public void voltarPreviewFechamentoEvent() {
        // Non-movement types reopen the image card whenever images are not yet sent, whatever the
        // type requires; otherwise serial or observation.
        if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            if (etapas.getSerialVenda()) {
                ConexaoCardNavigator.mostraCard(ConexaoCardNavigator.Card.SerialMacFechamentoCard.getValor());
            } else {
                ConexaoCardNavigator.mostraCard(ConexaoCardNavigator.Card.ObservacaoFechamento.getValor());
            }
        } else {
            if (!etapas.getAnexarImagem()) {
                tirandoFoto = true;

                voltarImagem.setVisibility(View.VISIBLE);

                ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
            } else {
                if (etapas.getSerialVenda()) {
                    ConexaoCardNavigator.mostraCard(ConexaoCardNavigator.Card.SerialMacFechamentoCard.getValor());
                } else {
                    ConexaoCardNavigator.mostraCard(ConexaoCardNavigator.Card.ObservacaoFechamento.getValor());
                }
            }
        }
    }

    @OnClick(R.id.avancarPreviewFechamento)
    public void avancarPreviewFechamentoEvent() {
        // Only the confirm button continues; the dialog cannot be dismissed by back or an outside
        // touch, and cancel only closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.confirmar_dados));

        builder.setMessage(getString(R.string.confrimar_dados_fechamento))
                .setPositiveButton(getString(R.string.confirmar), (dialog, which) -> confirmaDialogPreview(dialog, which))
                .setNegativeButton(getString(R.string.cancelar), (dialog, which) -> {
                });

        builder.create().show();
    }

    private void confirmaDialogPreview(DialogInterface dialog, int which) {
        confirmaFechamento();
    }


    @OnClick(R.id.assinarNovamente)
    public void assinarNovamenteEvent() {
        // Ignored while the signature flow is active, so only one capture opens at a time.
        if (!assinaturaAtiva) {
            AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
        }
    }

    @OnClick(R.id.finalizarAtendimento)
    public void finalizarAtendimentoEvent() {
        // Sending the signed order needs the signature file; the dialog is shown before the upload
        // starts.
        if (assinado) {
            alertaAnexarAssinatura.show();
            SapDispatcher.enviarAssinatura(this, login, atendimento, assinaturaFile);
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.deve_assinar_finalizar_atendimento));
        }
    }

    @OnClick(R.id.addEquipamento)
    public void adicionaEquipamentoEvent() {

        // Both a chosen suggestion and non-blank text are required.
        if (equipamentoSelecionado != null && !equipamentosAutoComplete.getText().toString().trim().equals("")) {
            Long selecionado = equipamentoSelecionado.getCodProduto();
            // The technician's current record for the product is read again from the repository,
            // and nothing is added when it is not found.
            Equipamento equipamento = EquipamentoRepository.buscarDoTecnico(login.getCodTecnico(), selecionado);

            if (equipamento != null) {
                boolean permiteVariasMovMesmoTipoEquip = atendimento.getRegraMovimentacao().isPermiteVariasMovMesmoTipoEquip();
                // Functions.validaMovimentacaoEquipamento decides whether the item may join the
                // list, given whether several of the same type are allowed; a rejection shows a
                // dialog only when they are not allowed.
                boolean permitido = Functions.validaMovimentacaoEquipamento(equipamento, equipamentosSelecionados, permiteVariasMovMesmoTipoEquip, login.getIntegraSap());

                if (permitido) {
                    equipamentosSelecionados.add(equipamento);
                    removeEquipamentoSelecionado(equipamentoSelecionado);

                } else if(!permiteVariasMovMesmoTipoEquip) {
                    Functions.DialogPers(this,
                            getString(R.string.nao_permitido_mov_equipamento_tipo),
                            getString(R.string.btn_ok));
                }
            }

            // The list is refreshed in every case, including when nothing was added.
            EquipamentosListaAdapter adapter = (EquipamentosListaAdapter) equipamentosLista.getAdapter();
            adapter.atualizarLista(this.equipamentosSelecionados);
            equipamentosLista.getAdapter().notifyDataSetChanged();

        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_selecionar_equipamento_primeiro));
        }
    }

    @OnClick(R.id.movimentaMaterial)
    public void selecionarMaterialEvent() {
        // Material selection is opened for the technician's branch of this call.
        SelecaoMaterialUtil.abrirSelecaoMaterial(this, atendimento.getFilialSapTecnico());
    }

    @OnClick(R.id.abrirLeitorCodBarrasMov)
    public void abrirLeitorMovEquipEvent() {
        // Set before launching so onActivityResult accepts the barcode result and
        // configuraTelaFechamento keeps the equipment card.
        this.leitorMovEquipAberto = true;
        LeitorCodigoBarras.iniciarLeitura(this);
    }

    private void mostraDialogSelecionarImagem() {
        Dialog imageDialog = new Dialog(this);

        LayoutInflater inflate = LayoutInflater.from(this);
        View dialogView = inflate.inflate(R.layout.dialog_selecionar_imagem, null);

        RadioGroup radioGroup = dialogView.findViewById(R.id.radioGroup);

        List<RadioButton> radioButtons = new ArrayList<>();
        // One radio button per type; types required by the closing get a suffix, which abreGaleria
        // and tiraFoto strip using the same text, so the three strings must stay identical.
        for (String tipo : tiposImagensPadroes) {
            RadioButton radioButton = new RadioButton(this);

            if (fechamento.getImagensFechamento() != null && (fechamento.getImagensFechamento().size() > 0)) {
                if (fechamento.getImagensFechamento().contains(tipo))
                    radioButton.setText(String.format("%s (*OBRIGAT\u00d3RIO)", tipo));
                else
                    radioButton.setText(tipo);
            } else
                radioButton.setText(tipo);

            // RadioGroup gives a generated id to a radio button added without one, which lets the
            // checked id be matched to these buttons later.
            radioGroup.addView(radioButton);
            radioButtons.add(radioButton);
        }

        // Both actions read the checked button and close the dialog only after a type was chosen.
        dialogView.findViewById(R.id.galeria).setOnClickListener(view -> abreGaleria(radioButtons, radioGroup, imageDialog, view));
        dialogView.findViewById(R.id.tirarFoto).setOnClickListener(view -> tiraFoto(radioButtons, radioGroup, imageDialog, view));
        dialogView.findViewById(R.id.cancelar).setOnClickListener(v -> imageDialog.dismiss());

        imageDialog.setContentView(dialogView);

        //TRANSPARENCIA DA TELA DE FUNDO
        if (imageDialog.getWindow() == null) {
            // A dialog without a window stops here with an error.
            throw new AssertionError();
        }

        imageDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.cinza_translucido));

        //TAMANHO DA JANELA DE DIALOG
        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // The dialog covers the whole display over a translucent background.
        imageDialog.getWindow().setLayout(size.x, size.y);

        imageDialog.show();
    }

    private void abreGaleria(List radioButtons, RadioGroup radioGroup, Dialog imageDialog, View view) {
        // With no button checked nothing opens and a message appears, leaving the dialog open.
        String texto = "PADRAO";
        boolean ok = false;
        for (Object tempButton : radioButtons) {
            RadioButton temp = (RadioButton) tempButton;
            if (radioGroup.getCheckedRadioButtonId() == temp.getId()) {
                texto = temp.getText().toString().replace(" (*OBRIGAT\u00d3RIO)", "");
                ok = true;
                break;
            }
        }

        if (ok) {
            // The type goes into tipoImagemAtual because the chosen image returns later; a blank
            // type becomes PADRAO.
            tipoImagemAtual = texto.trim().equals("") ? "PADRAO" : texto.trim();

            Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getIntent.setType("image/*");

            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.setType("image/*");

            // The chooser offers content pickers plus the gallery as an extra initial option, and
            // the result comes back with the GALERIA request code.
            Intent chooserIntent = Intent.createChooser(getIntent, getString(R.string.selecione_imagem));

            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ pickIntent });

            startActivityForResult(Intent.createChooser(chooserIntent, getString(R.string.selecione_imagem)), CodigoRequisicaoEnum.GALERIA.getValor());

            imageDialog.dismiss();
        } else {
            Functions.alertInfor(radioGroup, getString(R.string.deve_selecionar_tipo_foto));
        }
    }

    private void tiraFoto(List radioButtons, RadioGroup radioGroup, Dialog imageDialog, View view) {
        // Same type lookup as abreGaleria, but the type goes straight to abreCameraFoto.
        String texto = "PADRAO";
        boolean ok = false;
        for (Object tempButton : radioButtons) {
            RadioButton temp = (RadioButton) tempButton;
            if ((radioGroup.getCheckedRadioButtonId() == temp.getId())) {
                texto = temp.getText().toString().replace(" (*OBRIGAT\u00d3RIO)", "");
                ok = true;
                break;
            }
        }

        if (ok) {
            abreCameraFoto(texto.trim().equals("") ? "PADRAO" : texto.trim());
            imageDialog.dismiss();
        } else {
            Functions.alertInfor(radioGroup, getString(R.string.deve_selecionar_tipo_foto));
        }
    }

    @OnClick(R.id.addImageDocumento)
    public void addImageDocumentoEvent(View view) {

        // The picker opens only when PermissaoUtil reports the needed permissions in place.
        boolean abrirDialogo = PermissaoUtil.verificarPermissoes(this, this);
        if (abrirDialogo) {
            mostraDialogSelecionarImagem();
        }
    }

    @OnClick(R.id.addEquipamentoCliente)
    public void adicionaEquipamentoClienteEvent() {

        // The spinner's selected item is added unless one with the same product code is already
        // listed.
        equipamentoClienteSelecionado = (Equipamento) equipamentoCliente.getSelectedItem();
        if (equipamentoClienteSelecionado != null) {

            boolean add = true;
            for (Equipamento existente : equipamentosClienteSelecionados) {
                if (existente.getCodProduto().longValue() == equipamentoClienteSelecionado.getCodProduto().longValue()) {
                    add = false;
                    break;
                }
            }

            if (add) equipamentosClienteSelecionados.add(equipamentoClienteSelecionado);

            // The item leaves the spinner either way, and the selection is cleared.
            removeEquipamentoCatalogo(equipamentoClienteSelecionado);

            equipamentoClienteSelecionado = null;

            EquipamentoClienteAdapter adapter = (EquipamentoClienteAdapter) equipamentosClienteLista.getAdapter();
            adapter.atualizarLista(this.equipamentosClienteSelecionados);
            equipamentosClienteLista.getAdapter().notifyDataSetChanged();

        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_selecionar_equipamento_primeiro));
        }

    }

    @OnClick(R.id.voltarEquipamentoCliente)
    public void voltarEquipamentoClienteEvent() {
        // Leaving the list clears the waiting flag so a rebuild does not return here.
        aguardandoEquipamentoCliente = false;

        // An optional rule returns to its question; otherwise back to material, equipment or the
        // previous stage, whichever is enabled first.
        if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {

            ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);

        } else {
            if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                mostraEtapaMaterial();
            } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                mostraEtapaEquipamento();
            } else {
                mostraEtapaAnterior();
            }
        }

    }

    @OnClick(R.id.avancarEquipamentoCliente)
    public void avancarEquipamentoClienteEvent() {
        // At least one customer equipment is required unless a docEntry exists.
        if (equipamentosClienteSelecionados.size() < 1 && atendimento.getDocEntry() == null) {

            String message = getString(R.string.movimentacao_equipamento_alert);
            Functions.alertInfor(findViewById(R.id.drawer), message);
        } else {
            aguardandoEquipamentoCliente = false;

            if(etapas.getSerialVenda()) {
                ConexaoCardNavigator.mostraCard(ConexaoCardNavigator.Card.SerialMacFechamentoCard.getValor());
            } else {
                ConexaoCardNavigator.mostraCard(ConexaoCardNavigator.Card.ObservacaoFechamento.getValor());
            }
        }
    }

    private void adicionaPreviewImagem(Bitmap fotoDocumento, int indiceFoto) {
        LayoutInflater inflate = LayoutInflater.from(this);
        View layoutPreview = inflate.inflate(R.layout.preview_imagem, null);

        // A generated id gives each preview its own identity in the grid.
        layoutPreview.setId(View.generateViewId());

        ImageView foto = layoutPreview.findViewById(R.id.foto);
        ImageView icon = layoutPreview.findViewById(androidx.media.R.id.icon);

        TextView tipo = layoutPreview.findViewById(R.id.tipo);
        // Type label and upload icon come from the photo at the same index.
        tipo.setText(fotosFechamento.get(indiceFoto).getTipo());

        if (fotosFechamento.get(indiceFoto).isEnviada())
            icon.setImageDrawable(getDrawable(R.drawable.ic_ok_upload));
        else
            icon.setImageDrawable(getDrawable(R.drawable.ic_no_upload));

        foto.setImageBitmap(fotoDocumento);

        layoutPreview.setOnClickListener(this::selecionaPreviewImagem);

        // Inserted at the current counter, which equals the photo's index in every caller, so the
        // grid child order matches fotosFechamento.
        gridImagens.addView(layoutPreview, this.indiceFoto);
    }

    private void selecionaPreviewImagem(View v) {
        int indiceFoto;

        // Finds the clicked view's position among the grid children, which is also its index in
        // fotosFechamento.
        for (indiceFoto = 0; indiceFoto < gridImagens.getChildCount(); indiceFoto++) {
            if (gridImagens.getChildAt(indiceFoto).equals(v))
                break;
        }

        mostraPreviewImagem(indiceFoto);
    }

    private void mostraPreviewImagem(int indiceFoto) {

        FotoFechamento fotoFechamentoTemp = fotosFechamento.get(indiceFoto);

        Dialog imageDialog = new Dialog(this);

        LayoutInflater inflate = LayoutInflater.from(this);
        View dialogView = inflate.inflate(R.layout.dialog_preview_imagem, null);

        TextView titulo = dialogView.findViewById(R.id.titulo);
        // The title shows the type and a one-based number; index 0 shows as 1.
        titulo.setText(String.format("Imagem %s: %s", fotoFechamentoTemp.getTipo(), indiceFoto + 1));

        Button voltar = dialogView.findViewById(R.id.voltar);
        voltar.setOnClickListener(view -> imageDialog.dismiss());

        Button excluir = dialogView.findViewById(R.id.excluir);
        // Delete uses the index fixed when this dialog opened.
        excluir.setOnClickListener(view -> excluiImagem(indiceFoto, imageDialog, view));

        ImageView image = dialogView.findViewById(R.id.imagem);
        // The full file is decoded and scaled to 380 by 350 for display.
        Bitmap compress = BitmapFactory.decodeFile(fotoFechamentoTemp.getArquivo().getAbsolutePath());
        compress = Bitmap.createScaledBitmap(compress, 380, 350, true);

        image.setImageBitmap(compress);

        imageDialog.setContentView(dialogView);

        //TRANSPARENCIA DA TELA DE FUNDO
        if (imageDialog.getWindow() == null) {
            throw new AssertionError();
        }

        imageDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.cinza_translucido));

        //TAMANHO DA JANELA DE DIALOG
        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        imageDialog.getWindow().setLayout(size.x, size.y);

        imageDialog.show();
    }

    private void excluiImagem(int indiceFoto, Dialog imageDialog, View view) {

        if (fotosFechamento.size() > 0) {

            int index = 0;
            boolean exclui = false;
            // Removes the first persisted entry whose path equals the photo's absolute path.
            String imagemExcluir = fotosFechamento.get(indiceFoto).getArquivo().getAbsolutePath();

            for (ImagemSalva temp : imagensSalvas.getImagens()) {
                if (temp.getCaminho().equals(imagemExcluir)) {
                    exclui = true;
                    break;
                } else {
                    index++;
                }
            }

            if (exclui)
                imagensSalvas.getImagens().remove(index);

            index = 0;
            exclui = false;
            // Removes the first occurrence of the photo's type, which keeps counts right: types A,
            // B, A after deleting either A photo leave one A and one B.
            String tipo = fotosFechamento.get(indiceFoto).getTipo();

            for (String temp : tiposImagem) {
                if (temp.equals(tipo)) {
                    exclui = true;
                    break;
                } else {
                    index++;
                }
            }

            if (exclui)
                tiposImagem.remove(index);

            salvarImagensSalvas();

            // The grid child and the photo are removed at the same index to keep them aligned; the
            // file on disk is left in place.
            gridImagens.removeViewAt(indiceFoto);

            fotosFechamento.remove(indiceFoto);
            // One fewer photo, so the counter drops and the add control shows again.
            this.indiceFoto -= 1;

            addImageDocumento.setVisibility(View.VISIBLE);
        }

        imageDialog.dismiss();
    }

    private void confirmaFechamento() {
        // The progress dialog is shown first and salvaFechamento is posted to the main looper, so
        // it runs after the current click handling returns.
        alertaPreviewFechamento.show();
        new Handler().post(
                this::salvaFechamento);
    }

    private void salvaFechamento() {

        // Completes DadosFechamento from the call, the technician and the chosen type, fills the
        // movement lists, sets justification and observation, saves, marks the closing recorded,
        // and then asks for a signature or sends.
        if (dadosFechamento == null) {
            dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }

        dadosFechamento.setIdFilialSap(atendimento.getIdFilialSap());
        dadosFechamento.setCentroDeCusto(atendimento.getEnderecoContrato().getCentroDeCusto());
        dadosFechamento.setInicioAtividade(DataUtil.formatarDataEnvio(statusTecnico.getInicioAtividade()));
        dadosFechamento.setCodTecnico(login.getCodTecnico());
        dadosFechamento.setCodFechamento(fechamento.getCodFechamento());

        // For types that charge for the visit: when the type is solved or the call does not emit
        // unproductive-visit charges, the flag is S only if some charged service is recorded; in
        // the remaining case it is S. Other types get N. A solved charging type with no charged
        // services gives N.
        if (fechamento != null && fechamento.getGeraCobrancaVisita()) {
            if (fechamento.isSolucionado() || !atendimento.isEmiteCobrancaVisitaImprodutiva())
                dadosFechamento.setGeraCobranca(dadosFechamento.getServicosIds() == null || dadosFechamento.getServicosIds().size() <= 0 ? "N" : "S");
            else
                dadosFechamento.setGeraCobranca("S");
        } else
            dadosFechamento.setGeraCobranca("N");

        // When no interface id is set yet, the call's id is used first, then the selected
        // interface.
        if (dadosFechamento.getIdInterface() == null) {

            if (atendimento.getIdInterface() != null)
                dadosFechamento.setIdInterface(atendimento.getIdInterface());
            else {
                if (interfaceSelecionada != null) {
                    dadosFechamento.setIdInterface(interfaceSelecionada.getId());
                }
            }
        }

        // For movement types each category counts only when the user chose to move it and its list
        // is non-empty. With getIntegraSap() the full objects are stored; otherwise only codes, as
        // MovimentacaoMaterial and MovimentacaoEquipamento entries.
        if (FechamentoRegras.permiteMovimentacao(fechamento)) {

            if (dadosFechamento.isMovimentaMaterial() && !materiaisSelecionados.isEmpty()) {

                if (login.getIntegraSap()) {
                    dadosFechamento.setMateriais(materiaisSelecionados);
                } else {
                    List<MovimentacaoMaterial> movimentacaoMaterials = new ArrayList<>();
                    for (Material mat : materiaisSelecionados) {
                        ((List) movimentacaoMaterials).add(new MovimentacaoMaterial(mat.getCodMaterial(),
                                mat.getQuantidadeMaterial()));
                    }
                    dadosFechamento.setMovimentacaoMateriais((List) movimentacaoMaterials);
                }

                dadosFechamento.setMovimentaMaterial(true);
            } else {
                dadosFechamento.setMovimentaMaterial(false);
            }

            if (dadosFechamento.isMovimentaEquipamentoCliente() && !equipamentosClienteSelecionados.isEmpty()) {

                if (login.getIntegraSap()) {
                    dadosFechamento.setEquipamentosCliente(equipamentosClienteSelecionados);

                } else {

                    List<MovimentacaoEquipamento> movimentacaoEquipamentosCliente = new ArrayList<>();
                    for (Equipamento equi : equipamentosClienteSelecionados) {

                        // Customer equipment with both catalog item and product ids keeps MAC,
                        // cost and both ids; any other keeps only its product code.
                        if (equi.getIdItemCatalogo() != null && equi.getIdProduto() != null)
                            ((List) movimentacaoEquipamentosCliente).add(new MovimentacaoEquipamento(equi.getMac(),
                                    equi.getValorCusto(), equi.getIdProduto(), equi.getIdItemCatalogo()));
                        else
                            ((List) movimentacaoEquipamentosCliente).add(new MovimentacaoEquipamento(equi.getCodProduto()));
                    }
                    dadosFechamento.setMovimentacaoEquipamentosCliente((List) movimentacaoEquipamentosCliente);
                }

                dadosFechamento.setMovimentaEquipamentoCliente(true);
            } else {
                dadosFechamento.setMovimentaEquipamentoCliente(false);
            }

            if (dadosFechamento.isMovimentaEquipamento() && !equipamentosSelecionados.isEmpty()) {

                if (login.getIntegraSap()) {
                    dadosFechamento.setEquipamentos(equipamentosSelecionados);
                } else {
                    List<MovimentacaoEquipamento> movimentacaoEquipamentos = new ArrayList<>();
                    for (Equipamento equi : equipamentosSelecionados) {
                        ((List) movimentacaoEquipamentos).add(new MovimentacaoEquipamento(equi.getCodProduto()));
                    }
                    dadosFechamento.setMovimentacaoEquipamentos((List) movimentacaoEquipamentos);
                }

                dadosFechamento.setMovimentaEquipamento(true);
            } else {
                dadosFechamento.setMovimentaEquipamento(false);
            }
        }

        // Rescheduling: the MOTIVO_REAGENDAMENTO template builds the justification from the
        // earlier one plus the closing description, and the observation from the call's own
        // observation, replacing the typed text.
        if (FechamentoRegras.isReagendamento(this.fechamento)) {
            String justificativa = "";
            if (atendimento.getJustificativaReagendamento() != null && !atendimento.getJustificativaReagendamento().equals("")) {
                justificativa = atendimento.getJustificativaReagendamento();
            }

            ConstanteEnum motivo = ConstanteEnum.MOTIVO_REAGENDAMENTO;

            justificativa = String.format(motivo.getValor(), justificativa, this.fechamento.getDescricaoFechamento());
            dadosFechamento.setJustificativa(justificativa);

            String observacao = atendimento.getObservacao() == null ? "" : atendimento.getObservacao();
            String observacaoReagendamento = String.format(motivo.getValor(), observacao, this.fechamento.getDescricaoFechamento());

            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setJustificativa(justificativa);

            dadosFechamento.setObservacao(observacaoReagendamento);
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
        } else if(FechamentoRegras.isAtendimentoRealizado(this.fechamento)){
            String justificativa = "";
            if (atendimento.getJustificativaReagendamento() != null && !atendimento.getJustificativaReagendamento().equals("")) {
                justificativa = atendimento.getJustificativaReagendamento();
            }

            justificativa = String.format(ConstanteEnum.TECNICO_REALIZOU_ATENDIMENTO.getValor(), justificativa, login.getNomeTecnico());
            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
        } else {
            dadosFechamento.setJustificativa("");
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
        }

        // For every type, the typed observation goes to observacaoAtendimento and the typed serial
        // overwrites serialMac.
        dadosFechamento.setObservacaoTecnico(obsFechamentoInsCon.getText().toString());
        dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());

        salvaDadosFechamento();

        // Marks the closing recorded and locks both spinners; from now on configuraTelaFechamento
        // resumes at signature or preview.
        etapas.setFechamento(true);
        tipoFechamento.setEnabled(false);
        cobrancaServico.setEnabled(false);

        salvaEtapas();
        alertaPreviewFechamento.dismiss();

        // A required signature is opened later when not already present or active, and the
        // signature slot shows; sending then waits for the signature flow. Otherwise the closing
        // is sent now.
        if (fechamento.getAssinaturaDigitalObrigatoria()) {
            if (!assinaturaAtiva && !assinado) {
                new Handler().postDelayed(
                        this::abreDialogAssinaturaPendente, 10);
            }

            ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE);

        } else if (FechamentoRegras.permiteMovimentacao(this.fechamento)) {

            enviaFechamento();

        } else {

            if (this.fechamento.getAssinaturaDigitalObrigatoria()) {
                if (!assinaturaAtiva && !assinado) {
                    new Handler().postDelayed(
                            this::abreDialogAssinaturaFinal, 10);
                }

                ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE);

            } else {
                enviaFechamento();
            }
        }
    }

    private void abreDialogAssinaturaPendente() {
        AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
    }

    private void abreDialogAssinaturaFinal() {
        AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
    }


    private void enviaFechamento() {
        // Shows the sending dialog and hands the whole payload to SapDispatcher.
        alertaFechamento.show();
        SapDispatcher.enviarFechamento(this, login, dadosFechamento);
    }

    public void carregaEquipamentosCliente(List<Equipamento> equipamentos) {

        // Public and not called inside this class. A new adapter replaces any earlier one, so the
        // spinner shows exactly the list given, and the loading dialog is closed.
        equipamentoCliente.setOnItemSelectedListener(new EquipamentoClienteSelectedListener(this));

        equipamentoAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, equipamentos);
        equipamentoCliente.setAdapter(equipamentoAdapter);
        alertaEquipamentosCliente.dismiss();
    }

    public void selecionarEquipamentoCliente(Integer position) {
        this.equipamentoClienteSelecionado = (Equipamento) equipamentoCliente.getItemAtPosition(position);
    }

    public void atualizaInterfacePreview() {

        // Only with repetidora, gateway, interface and the view all present: the three ids go into
        // the call, the interface is shown and the call is saved; DadosFechamento is left
        // unchanged here.
        if (repetidoraSelecionada != null && gatewaySelecionado != null && interfaceSelecionada != null && interfacePreview != null) {
            atendimento.setIdRepetidora(repetidoraSelecionada.getId());
            atendimento.setIdGateway(gatewaySelecionado.getId());
            atendimento.setIdInterface(interfaceSelecionada.getId());

            interfacePreview.setText(interfaceSelecionada.toString());

            salvaAtendimento();
        }
    }

    public void salvaAtendimento() {
        AtendimentoRepository.salvar(atendimento);
    }

    @OnClick(R.id.selecionarInterface)
    public void selecionaInterfaceEvent() {
        // The interface picker opens only for a gateway with at least one interface.
        if (gatewaySelecionado != null && gatewaySelecionado.getInterfaces() != null && gatewaySelecionado.getInterfaces().size() > 0)
            InterfaceSelecaoUtil.abrirSelecao(this);
        else {
            Functions.alertInfor(findViewById(R.id.drawer), "Esse gateway n\u00e3o possui Interface para selecionar...");
        }
    }

    private void adicionaEquipamentoTecnico(Equipamento equipamento) {
        equipamentoTecnicoAdapter.add(equipamento);
    }

    public void removerEquipamento(Equipamento equipamento) {

        // Removes the first selected item with the same product code and returns the given object
        // to the autocomplete pool; the list is refreshed even when the argument is null.
        if (equipamento != null) {
            int index;
            for (index = 0; index < equipamentosSelecionados.size(); index++) {
                if (equipamentosSelecionados.get(index).getCodProduto().longValue() == equipamento.getCodProduto().longValue())
                    break;
            }

            equipamentosSelecionados.remove(index);

            adicionaEquipamentoTecnico(equipamento);
        }

        EquipamentosListaAdapter adapter = (EquipamentosListaAdapter) equipamentosLista.getAdapter();
        adapter.atualizarLista(this.equipamentosSelecionados);
        equipamentosLista.getAdapter().notifyDataSetChanged();
    }

    private void removeEquipamentoSelecionado(Equipamento equipamento) {
        // Takes the item out of the pool and clears the text, so adicionaEquipamentoEvent cannot
        // add it again without a new pick.
        equipamentoTecnicoAdapter.remove(equipamento);
        equipamentosAutoComplete.setText("");
    }

    public void removerMaterial(Material material) {
        // Removes the first selected material with the same code, then refreshes the list.
        if (material != null) {
            int index;
            for (index = 0; index < materiaisSelecionados.size(); index++) {
                if (materiaisSelecionados.get(index).getCodMaterial().longValue() == material.getCodMaterial().longValue())
                    break;
            }

            materiaisSelecionados.remove(index);
        }

        MateriaisListaAdapter adapter = (MateriaisListaAdapter) materiaisLista.getAdapter();
        adapter.atualizarLista(this.materiaisSelecionados);
        materiaisLista.getAdapter().notifyDataSetChanged();
    }

    private void removeEquipamentoCatalogo(Equipamento equipamento) {
        // Removes the first spinner item with the same product code; nothing changes when none
        // matches, as for equipment added through adicionarEquipamentoCliente.
        boolean ok = false;

        int index;
        for (index = 0; index < equipamentoAdapter.getCount(); index++) {

            if (equipamento.getCodProduto().longValue() == equipamentoAdapter.getItem(index).getCodProduto().longValue()) {
                ok = true;
                break;
            }
        }

        if (ok)
            equipamentoAdapter.remove(equipamentoAdapter.getItem(index));
    }

    public void removerEquipamentoCliente(Equipamento equipamento) {

        // Removes the first listed item with the same product code and puts the given object back
        // into the spinner.
        if (equipamento != null) {
            int index;
            for (index = 0; index < equipamentosClienteSelecionados.size(); index++) {

                if (equipamentosClienteSelecionados.get(index).getCodProduto().longValue() == equipamento.getCodProduto().longValue())
                    break;
            }

            equipamentosClienteSelecionados.remove(index);

            adicionaEquipamentoAdapter(equipamento);
        }

        EquipamentoClienteAdapter adapter = (EquipamentoClienteAdapter) equipamentosClienteLista.getAdapter();
        adapter.atualizarLista(this.equipamentosClienteSelecionados);
        equipamentosClienteLista.getAdapter().notifyDataSetChanged();
    }

    private void adicionaEquipamentoAdapter(Equipamento equipamento) {
        equipamentoAdapter.add(equipamento);
    }

    private void abreCameraFoto(String tipo) {
        // The flag is set first so the image card stays visible when the activity is rebuilt
        // around the camera.
        tirandoFoto = true;
        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Nothing happens unless some installed app can take the picture.
        if (pictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;

            try {
                photoFile = ImagemUtil.criarArquivoImagem(this, tipo, atendimento.getCodContrato());
            } catch (IOException ex) {
                ex.printStackTrace();
                Functions.alertInfor(findViewById(R.id.drawer), "N\u00e3o foi poss\u00edvel criar o arquivo da imagem.");
            }

            // Without a file the camera is not launched.
            if (photoFile != null) {

                // FileProvider URI with the authority built from the PROVIDER template and the
                // package name, so the camera app can write into the file.
                Uri photoURI =
                        FileProvider.getUriForFile(getApplicationContext(),
                                String.format(ConstanteEnum.PROVIDER.getValor(), getApplicationContext().getPackageName()),
                                photoFile);

                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                // The pending photo is appended before launching, so it sits at indiceFoto when
                // the result arrives.
                fotosFechamento.add(new FotoFechamento(photoFile, tipo));
                tiposImagem.add(tipo);

                startActivityForResult(pictureIntent, CodigoRequisicaoEnum.FOTO.getValor());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        super.onActivityResult(requestCode, resultCode, resultData);


        try {
            // Barcode results are used only while the reader was opened from the equipment card.
            if (requestCode == CodigoRequisicaoEnum.COD_BARRAS.getValor() && leitorMovEquipAberto) {
                IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, resultData);

                if (intentResult != null && intentResult.getContents() != null) {
                    // Colons are removed and twelve characters are required; AA:BB:CC:DD:EE:FF
                    // becomes AABBCCDDEEFF, length 12, and anything else shows a toast.
                    String macAddress = intentResult.getContents().replace(":", "");

                    if (macAddress.length() == 12)
                        MacAddressHelper.buscarPorMac(this, macAddress);
                    else
                        Toast.makeText(this, "MAC inv\u00e1lido, tente novamente!", Toast.LENGTH_LONG).show();
                }

            } else {

                // Any other result reopens the photo step unless customer equipment is awaited or
                // the reader is open.
                if (!aguardandoEquipamentoCliente && !leitorMovEquipAberto) {
                    tirandoFoto = true;
                }
            }

            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                    // The camera wrote into the file appended by abreCameraFoto at indiceFoto.
                    File foto = fotosFechamento.get(indiceFoto).getArquivo();
                    String caminho = foto.getAbsolutePath();

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;

                    Bitmap image = BitmapFactory.decodeFile(caminho, options);
                    image = Bitmap.createScaledBitmap(image, 80, 80, true);

                    adicionaPreviewImagem(image, indiceFoto);

                    indiceFoto++;

                    if (indiceFoto >= maxImagens) {
                        addImageDocumento.setVisibility(View.GONE);
                    }

                    // The path is persisted so carregaImagensSalvas can rebuild the thumbnail
                    // later.
                    this.imagensSalvas.getImagens().add(new ImagemSalva(foto));
                    salvarImagensSalvas();
                }

                if (requestCode == CodigoRequisicaoEnum.GALERIA.getValor()) {
                    // The picked image is saved, then copied to a new file named after the type,
                    // and only that copy is listed and persisted.
                    File imagemTemp = ImagemUtil.copiarImagemGaleria(this, resultData.getData(), tipoImagemAtual, atendimento.getCodContrato());

                    if (imagemTemp != null) {
                        tipoImagemAtual = tipoImagemAtual != null && !tipoImagemAtual.trim().equals("") ? tipoImagemAtual : "PADRAO";
                        File imagemDst = ImagemUtil.criarArquivoImagem(this, tipoImagemAtual, atendimento.getCodContrato());

                        ImagemUtil.copiarArquivo(imagemTemp, imagemDst);

                        fotosFechamento.add(new FotoFechamento(imagemDst, tipoImagemAtual));
                        tiposImagem.add(tipoImagemAtual);

                        String caminho = imagemDst.getAbsolutePath();

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 4;

                        Bitmap image = BitmapFactory.decodeFile(caminho, options);
                        image = Bitmap.createScaledBitmap(image, 80, 80, true);

                        adicionaPreviewImagem(image, indiceFoto);

                        indiceFoto++;

                        if (indiceFoto >= maxImagens) {
                            addImageDocumento.setVisibility(View.GONE);
                        }

                        this.imagensSalvas.getImagens().add(new ImagemSalva(imagemDst));
                        salvarImagensSalvas();
                    }
                }

            } else {
                // A cancelled camera removes the pending entry at indiceFoto from both lists.
                if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                    fotosFechamento.remove(indiceFoto);
                    tiposImagem.remove(indiceFoto);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An error while handling a camera result removes the pending entry the same way.
            if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                if (fotosFechamento.size() > indiceFoto) {
                    fotosFechamento.remove(indiceFoto);
                    tiposImagem.remove(indiceFoto);
                }
            }
        }

        // Every result other than a barcode scan from the equipment card ends with the image slot
        // shown.
        if (requestCode != CodigoRequisicaoEnum.COD_BARRAS.getValor() || !leitorMovEquipAberto) {
            ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
    }

    public void salvaEtapas() {
        EtapasRepository.salvar(etapas);
    }

    public void salvaDadosFechamento() {
        DadosFechamentoRepository.salvar(dadosFechamento);
    }

    @OnClick(R.id.visualizarOS)
    public void visualizarOSEvent() {
        VisualizacaoOsUtil.visualizarOs(this, this.login, this.atendimento);
    }

    @OnClick(R.id.fecharAtendimento)
    public void fecharEvent() {
        // Hands the call and the login to Functions.atualizaAtendimentos.
        Functions.atualizaAtendimentos(this, this.atendimento, this.login);

    }

    @OnClick(R.id.verificarEquipamento)
    public void verificarEquipamentoEvent(){
        // Opens a dialog fragment for the customer's code with the integration flag; the tag VESAP
        // identifies it in the fragment manager.
        VerificaEquipamentoFragment verificaEquipamentoRetirada = VerificaEquipamentoFragment.newInstance(
                "Verificar Equipamento SAP",
                atendimento.getCodCliente(),
                login.getIntegraSap());

        verificaEquipamentoRetirada.show(getSupportFragmentManager(), "VESAP");
    }

    @OnClick(R.id.criarEquipamento)
    public void criarEquipamentoEvent(){
        // This activity is passed to the fragment together with the integration flag; the tag
        // CASAP identifies it.
        CadastraEquipamentoRetirada cadastraEquipamentoRetirada = CadastraEquipamentoRetirada.newInstance("Cadastra Equipamento", this, login.getIntegraSap());
        cadastraEquipamentoRetirada.show(getSupportFragmentManager(), "CASAP");
    }

    public void adicionarEquipamentoCliente(Equipamento equipamento){
        // Appends without the duplicate check or the spinner removal done by
        // adicionaEquipamentoClienteEvent, then refreshes the list.
        equipamentosClienteSelecionados.add(equipamento);
        EquipamentoClienteAdapter adapter = (EquipamentoClienteAdapter) equipamentosClienteLista.getAdapter();
        adapter.atualizarLista(this.equipamentosClienteSelecionados);
        equipamentosClienteLista.getAdapter().notifyDataSetChanged();
    }

    @OnClick(R.id.voltarTemMovimentacao)
    public void voltarTemMovimentacaoEvent(){
        mostraEtapaAnterior();
    }

    @OnClick(R.id.voltarTemMovimentacaoMaterial)
    public void voltarTemMovimentacaoMaterialEvent() {

        if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            mostraEtapaEquipamento();
        } else {
            mostraEtapaAnterior();
        }
    }

    @OnClick(R.id.voltarTemMovimentacaoEquiCliente)
    public void voltarTemMovimentacaoEquiClienteEvent() {

        // Back goes to the latest enabled earlier stage: material, then equipment, then the
        // previous stage.
        if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            mostraEtapaMaterial();
        } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            mostraEtapaEquipamento();
        } else {
            mostraEtapaAnterior();
        }

    }

    @OnClick(R.id.avancarTemMovimentacao)
    public void avancarTemMovimentacaoEvent() {
        // Yes opens the equipment list; no records false and moves to the next enabled category,
        // recording false for each one skipped; with neither checked the card stays and only the
        // save runs.
        if (groupSimNao.getCheckedRadioButtonId() == simMov.getId()) {
            dadosFechamento.setMovimentaEquipamento(true);

            ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else if (groupSimNao.getCheckedRadioButtonId() == naoMov.getId()) {
            dadosFechamento.setMovimentaEquipamento(false);

            if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {

                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaMaterial(true);
                    carregaMateriais();

                    ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else {

                    ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                            View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }
            } else {
                dadosFechamento.setMovimentaMaterial(false);

                if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {

                    if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                        dadosFechamento.setMovimentaEquipamentoCliente(true);
                        carregaEquipamentosClienteBusca();

                        ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                    } else {

                        ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                    }
                } else {
                    dadosFechamento.setMovimentaEquipamentoCliente(false);

                    if (etapas.getSerialVenda()) {
                        ConexaoCardNavigator.mostraCard(ConexaoCardNavigator.Card.SerialMacFechamentoCard.getValor());
                    } else {
                        ConexaoCardNavigator.mostraCard(ConexaoCardNavigator.Card.ObservacaoFechamento.getValor());
                    }
                }
            }
        }

        // Saved in every case, including when nothing was checked.
        salvaDadosFechamento();
    }

    @OnClick(R.id.avancarTemMovimentacaoMaterial)
    public void avancarTemMovimentacaoMaterialEvent() {

        // Unlike the equipment question, anything but yes, including no selection, counts as no.
        if (groupSimNaoMaterial.getCheckedRadioButtonId() == simMovMaterial.getId()) {
            dadosFechamento.setMovimentaMaterial(true);
            carregaMateriais();

            ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            dadosFechamento.setMovimentaMaterial(false);

            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {

                if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamentoCliente(true);
                    carregaEquipamentosClienteBusca();

                    ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else {

                    ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }
            } else {
                dadosFechamento.setMovimentaEquipamentoCliente(false);

                if (etapas.getSerialVenda()) {
                    ConexaoCardNavigator.mostraCard(ConexaoCardNavigator.Card.SerialMacFechamentoCard.getValor());
                } else {
                    ConexaoCardNavigator.mostraCard(ConexaoCardNavigator.Card.ObservacaoFechamento.getValor());
                }
            }
        }

        salvaDadosFechamento();
    }

    @OnClick(R.id.avancarTemMovimentacaoEquiCliente)
    public void avancarTemMovimentacaoEquiClienteEvent() {
        // Yes loads the customer equipment when needed and shows its list; anything else records
        // false and goes to serial or observation.
        if (groupSimNaoEquiCliente.getCheckedRadioButtonId() == simMovEquiCliente.getId()) {
            dadosFechamento.setMovimentaEquipamentoCliente(true);
            carregaEquipamentosClienteBusca();

            ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            dadosFechamento.setMovimentaEquipamentoCliente(false);

            if(etapas.getSerialVenda()){
                ConexaoCardNavigator.mostraCard(ConexaoCardNavigator.Card.SerialMacFechamentoCard.getValor());
            } else {
                ConexaoCardNavigator.mostraCard(ConexaoCardNavigator.Card.ObservacaoFechamento.getValor());
            }
        }

        salvaDadosFechamento();
    }

    @OnClick(R.id.avancarSerialMacFechamento)
    public void avancarSerialMacEvent() {
        // Blank input is refused; otherwise it is saved and followed by images when required and
        // pending, else by the observation card with the preview text refreshed.
        if(!serialMacFechamentoInsCon.getText().toString().trim().equals("")) {
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
            salvaDadosFechamento();

            if (!etapas.getAnexarImagem() && fechamento.getImagensConclusaoVisita()) {
                tirandoFoto = true;

                ConexaoCardNavigator.mostraCard(ConexaoCardNavigator.Card.ImagensFechamento.getValor());
            } else {
                mostraPreview();
                ConexaoCardNavigator.mostraCard(ConexaoCardNavigator.Card.ObservacaoFechamento.getValor());
            }
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.deve_fornecer_serial_ou_mac));
        }
    }

    @OnClick(R.id.voltarSerialMacFechamento)
    public void voltarSerialMacEvent() {
        // With an optional equipment rule back goes to the image card without setting tirandoFoto;
        // otherwise to the previous stage.
        if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            ConexaoCardNavigator.mostraCard(ConexaoCardNavigator.Card.ImagensFechamento.getValor());
        } else {
            mostraEtapaAnterior();
        }
    }

    private void mostraEtapaEquipamento() {
        // Back to the equipment list when the user chose to move equipment, else to its yes-or-no
        // question.
        if (dadosFechamento.isMovimentaEquipamento()) {

            ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);

        } else {

            ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
    }

    private void mostraEtapaMaterial() {
        // Back to the material list when the user chose to move materials, else to its question.
        if (dadosFechamento.isMovimentaMaterial()) {

            ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);

        } else {

            ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
    }

    private void mostraEtapaEquipamentoCliente() {

        // Choosing the list sets the waiting flag so a rebuild keeps the customer-equipment card.
        if (dadosFechamento.isMovimentaEquipamentoCliente()) {

            aguardandoEquipamentoCliente = true;

            ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {

            ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
    }

    /*VOLTA PARA A ETAPA DE IMAGENS SE AINDA PENDENTE, SENAO PARA A PRIMEIRA ETAPA*/
    private void mostraEtapaAnterior() {

        // tirandoFoto is set so a rebuild keeps the image card.
        if (fechamento.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
            tirandoFoto = true;

            ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {

            ConexaoCardNavigator.setVisibilidadeCards(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
    }

    public void avancaEtapaMovimentacao() {
        // Entry into stock movement: the first category whose rule is not NAO shows, in the order
        // equipment, material, customer equipment; a SIM rule opens the list directly and any
        // other rule asks first. With none enabled the flow goes to serial or observation, and
        // calls that do not move stock see a notice first.
        if(atendimento.getMovimentaEstoqueAtendimento()) {
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {


                if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamento(true);

                    ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE,
                            View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else {

                    ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }
            } else {

                if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {


                    if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                        dadosFechamento.setMovimentaMaterial(true);
                        carregaMateriais();

                        ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                    } else {

                        ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                    }
                } else {

                    if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {


                        if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                            dadosFechamento.setMovimentaEquipamentoCliente(true);
                            carregaEquipamentosClienteBusca();

                            ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                    View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                        } else {


                            ConexaoCardNavigator.setVisibilidadeCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                    View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                        }
                    } else {

                        if (etapas.getSerialVenda()) {
                            ConexaoCardNavigator.mostraCard(ConexaoCardNavigator.Card.SerialMacFechamentoCard.getValor());
                        } else {
                            ConexaoCardNavigator.mostraCard(ConexaoCardNavigator.Card.ObservacaoFechamento.getValor());
                        }
                    }

                }
            }
        } else {
            Functions.DialogPers(this,"Atendimento marcado para n\u00e3o movimentar estoque.","Entendi");

            if(etapas.getSerialVenda()) {
                ConexaoCardNavigator.mostraCard(ConexaoCardNavigator.Card.SerialMacFechamentoCard.getValor());
            } else {
                ConexaoCardNavigator.mostraCard(ConexaoCardNavigator.Card.ObservacaoFechamento.getValor());
            }
        }
    }

    public void carregaMateriais() {
        // Materials are fetched only without getIntegraSap(); with it this method does nothing.
        if (!login.getIntegraSap()) {

            alertaObtendoMaterial.show();
            SapDispatcher.buscarMateriais(this, login);
        }
    }

    public void carregaEquipamentosClienteBusca() {

        // Fetches only when the spinner has nothing and no customer equipment was chosen, so
        // moving back and forth does not fetch again; aguardandoEquipamentoCliente then keeps the
        // list card across a rebuild.
        if (this.equipamentoAdapter == null || this.equipamentoAdapter.isEmpty()) {

            if (this.equipamentosClienteSelecionados == null || this.equipamentosClienteSelecionados.isEmpty()) {

                alertaEquipamentosCliente.show();
                buscaEquipamentosCliente();
                aguardandoEquipamentoCliente = true;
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

    public Dialog getAlertaAnexarImagensAtivo() {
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

    public StatusTecnicoAtendimento getStatusTecnico() {
        return statusTecnico;
    }

    public void setTiposImagens(List<String> tiposImagens) {
        // Replaces the types offered by mostraDialogSelecionarImagem; tiposImagem, the types of
        // photos taken, is left unchanged.
        this.tiposImagensPadroes = tiposImagens;
    }

    public void setAlertaPreviewFechamento(Dialog alertaPreviewFechamento) {
        this.alertaPreviewFechamento = alertaPreviewFechamento;
    }

    public Dialog getAlertaAtualizandoAtendimento() {
        return atualizandoAtendimento;
    }

    public void setAtualizandoAtendimento(Dialog atualizandoAtendimento) {
        this.atualizandoAtendimento = atualizandoAtendimento;
    }

    public LinearLayout getTesteConexaoLayout() {
        return testeConexaoLayout;
    }

    public Button getVerificarNovamente() {
        return verficarNovamente;
    }

    public Dialog getAlertaAnexarImagens() {
        return alertaAnexarImagens;
    }

    public void setAlertaAnexarImagens(Dialog alertaAnexarImagens) {
        this.alertaAnexarImagens = alertaAnexarImagens;
    }

    public Integer getCobrancaAnterior() {
        // 0 when no position is known yet.
        if (this.posicaoCobranca != null)
            return this.posicaoCobranca;

        return 0;
    }

    public void setCobrancaAnterior(Integer cobrancaAnterior) {
        // Besides storing the position, a saved charge flag of N clears the chosen service id.
        this.posicaoCobranca = cobrancaAnterior;

        if ("N".equals(dadosFechamento.getGeraCobranca())){
            dadosFechamento.setIdServico(null);
            Log.e("setCobrancaAnterior", "" + dadosFechamento.getIdServico());
        }
    }

    public void setRepetidoras(RepetidoraCatalogo repetidorasCatalogo) {
        // Must run before carregaRepetidoras, which reads this catalog to fill the spinner;
        // setGateways plays the same part for carregaGateways.
        this.repetidoras = repetidorasCatalogo;
    }

    public void setGateways(GatewayCatalogo gatewaysCatalogo) {
        this.gateways = gatewaysCatalogo;
    }

    public Repetidora getRepetidoraSelecionada() {
        return repetidoraSelecionada;
    }

    public void setAlertaEquipamentosCliente(Dialog alertaEquipamentosCliente) {
        this.alertaEquipamentosCliente = alertaEquipamentosCliente;
    }

    public Button getVoltarImagem() {
        return voltarImagem;
    }

    public Button getFinalizarAtendimento() {
        return finalizarAtendimento;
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

    public void setAssinado(Boolean assinado) {
        // The Boolean parameter is unboxed into the primitive field, so null must not be passed;
        // setTirandoFoto has the same rule.
        this.assinado = assinado;
    }

    public void setAssinaturaAtiva(boolean assinaturaAtiva) {
        this.assinaturaAtiva = assinaturaAtiva;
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

    public GatewayItem getGatewaySelecionado() {
        return gatewaySelecionado;
    }

    public Button getAvancarDadosMapeamento() {
        return avancarDadosMapeamento;
    }

    public void setInterfaceSelecionada(InterfaceItem interfaceSelecionada) {
        // Sets the interface read by avancarDadosMapeamentoEvent and salvaFechamento; the id
        // reaches the call only when the user advances or atualizaInterfacePreview runs.
        this.interfaceSelecionada = interfaceSelecionada;
    }

    public void setAlertaMovimentacaoSAP(Dialog alertaMovimentacaoSAP) {
        this.alertaMovimentacaoSAP = alertaMovimentacaoSAP;
    }

    public Login getLogin() {
        return login;
    }

    public void setAlertaObtendoEquipamento(Dialog alertaObtendoEquipamento) {
        this.alertaObtendoEquipamento = alertaObtendoEquipamento;
    }

    public void setAlertaObtendoMaterial(Dialog alertaObtendoMaterial) {
        this.alertaObtendoMaterial = alertaObtendoMaterial;
    }

    public RecyclerView getMateriaisLista() {
        return materiaisLista;
    }

    public Dialog getAlertaObtendoMaterial() {
        return alertaObtendoMaterial;
    }

    public EquipamentosAutoCompleteAdapter getEquipamentoTecnicoAdapter() {
        return equipamentoTecnicoAdapter;
    }

    public List<Material> getMateriaisSelecionados() {
        return materiaisSelecionados;
    }

    public void setEquipamentoTecnicoSelecionado(Equipamento equipamentoTecnicoSelecionado) {
        // Sets the pick that adicionaEquipamentoEvent adds; the autocomplete text must also be
        // non-blank for that add to go through.
        this.equipamentoSelecionado = equipamentoTecnicoSelecionado;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Navigator resources are released before the views are unbound; after unbind the bound
        // fields are null, which the null checks in the public loaders account for.
        ConexaoCardNavigator.liberaRecursos();
        unbinder.unbind();
    }
}

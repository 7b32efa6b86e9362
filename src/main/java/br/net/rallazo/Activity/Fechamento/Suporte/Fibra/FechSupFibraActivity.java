/*
 * Runs the card-by-card closing of a fibre support order, loaded from the code passed in the
 * Intent. It follows the other support closings (FechSupInterligActivity, FechSupRadioActivity):
 * the closing type decides between the flow with stock movement and the one that goes straight to
 * serial/MAC, observation, charged services and preview; etapas and the closing data are saved as
 * the technician goes, so a restart resumes mid-flow. The fibre part follows the fibre
 * installation: on the mapping card the technician confirms or changes the box and output, gives
 * the seal and the ONU (MAC or serial, supplier and model, picked from stock or read from its
 * barcode), may provision it and ask for an equipment swap; a provisioning supplier then leads to
 * the connection check. The views come from FechSupFibraActivity_ViewBinding.
 */
package br.net.rallazo.Activity.Fechamento.Suporte.Fibra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.app.NavUtils;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import br.net.rallazo.Activity.Fragment.CadastraEquipamentoRetirada;
import br.net.rallazo.Activity.Fragment.RealizaProvisionamento;
import br.net.rallazo.Activity.Fragment.VerificaEquipamentoFragment;
import br.net.rallazo.Activity.helper.fechamento.instalacao.FechamentoRegras;
import br.net.rallazo.Activity.suporte.dialog.SuporteDialogs;
import br.net.rallazo.Adapter.EquipamentoClienteSelectedListener;
import br.net.rallazo.Adapter.MacOnuTextWatcher;
import br.net.rallazo.Adapter.MacSerialSpinnerListener;
import br.net.rallazo.Adapter.OnCobrancaSelecionadaListener;
import br.net.rallazo.Adapter.OnModeloOnuSelecionadoListener;
import br.net.rallazo.Adapter.TipoFornecedorAdapter;
import br.net.rallazo.Adapter.autocomplete.EquipamentosAutoCompleteAdapter;
import br.net.rallazo.Adapter.fechamento.OnTipoFechamentoSelecionadoListener;
import br.net.rallazo.Adapter.servico.OnServicoSelecionadoListener;
import br.net.rallazo.Class.API.ApiResponse;
import br.net.rallazo.Class.API.BuscaServicosResponse;
import br.net.rallazo.Class.API.Versao;
import br.net.rallazo.Class.Atendimento.Atendimento;
import br.net.rallazo.Class.Atendimento.Fechamento;
import br.net.rallazo.Class.Atendimento.FornecedorEquipamento;
import br.net.rallazo.Class.Atendimento.Justificativa;
import br.net.rallazo.Class.Atendimento.Servico;
import br.net.rallazo.Class.Atendimento.StatusTecnicoAtendimento;
import br.net.rallazo.Class.Caixa.Caixa;
import br.net.rallazo.Class.Caixa.CaixaRequest;
import br.net.rallazo.Class.Caixa.CaixasApi;
import br.net.rallazo.Class.Caixa.Saida;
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
import br.net.rallazo.Class.Fechamento.Reclamacao.ReclamacaoCaixa;
import br.net.rallazo.Class.Fechamento.modeloOnu.ModeloOnu;
import br.net.rallazo.Class.Fechamento.modeloOnu.RetornoModeloOnu;
import br.net.rallazo.Class.Tecnico.Login;
import br.net.rallazo.Enum.CodigoRequisicaoEnum;
import br.net.rallazo.Enum.ConstanteEnum;
import br.net.rallazo.Enum.OpcaoMovimentacaoEnum;
import br.net.rallazo.Enum.StatusContratoEnum;
import br.net.rallazo.Enum.TipoServicoEnum;
import br.net.rallazo.Lista.Onu.Adaptador.OnuRecyclerAdapter;
import br.net.rallazo.Rede.Api.VersaoApi;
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
import br.net.rallazo.api.rest.OnuApi;
import br.net.rallazo.data.equipment.loading.SapDispatcher;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.atendimento.StatusTecnicoRepository;
import br.net.rallazo.repository.estoque.EquipamentoRepository;
import br.net.rallazo.repository.estoque.MaterialDao;
import br.net.rallazo.repository.fechamento.DadosFechamentoRepository;
import br.net.rallazo.repository.fechamento.EtapasRepository;
import br.net.rallazo.repository.fechamento.ImagensSalvasRepository;
import br.net.rallazo.repository.tecnico.LoginRepository;
import br.net.rallazo.service.ContratoService;
import br.net.rallazo.ui.estoque.adapter.EquipamentoClienteAdapter;
import br.net.rallazo.ui.estoque.adapter.EquipamentosListaAdapter;
import br.net.rallazo.ui.estoque.adapter.MateriaisListaAdapter;
import br.net.rallazo.ui.servico.adapter.ServicosListaAdapter;
import br.net.rallazo.viareal.R;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Each Tela interface it implements lets an adapter, listener or fragment call back into one of
 * its public methods, such as selecionarTipoFechamento, selecionarFornecedor or
 * removerEquipamento. Its package-private card and button fields are read directly by
 * ControladorEtapas.iniciar to build the lists it shows and hides, so renaming or removing one of
 * those fields breaks that helper.
 */
public class FechSupFibraActivity extends AppCompatActivity
        implements OnTipoFechamentoSelecionadoListener.Tela, OnCobrancaSelecionadaListener.Tela,
        OnServicoSelecionadoListener.Tela, EquipamentoClienteSelectedListener.Tela, EquipamentosListaAdapter.Tela,
        MateriaisListaAdapter.Tela, EquipamentoClienteAdapter.Tela, CadastraEquipamentoRetirada.Tela,
        TipoFornecedorAdapter.Tela, OnModeloOnuSelecionadoListener.Tela, MacSerialSpinnerListener.Tela,
        RealizaProvisionamento.Tela {

    // The views below are bound, and cleared again, by FechSupFibraActivity_ViewBinding.
    DrawerLayout drawer;
    Toolbar toolbar;

    //region Dados Mapeamento Card
    CardView dadosMapeamentoCard;
    /**
     * Filled in preencherDadosMapeamento from the start of activity in statusTecnico. A first
     * visit without a saved status shows the current time.
     */
    TextView dataHoraChegada;
    LinearLayout dadosMapeamento1Layout;
    TextView descricaoCaixa;
    /**
     * confirmarCaixa and confirmadoCaixa form a pair: atualizarCamposSaida and confirmarCaixaEvent
     * show one and hide the other. The output pair below follows the same rule.
     */
    Button confirmarCaixa;
    ImageView confirmadoCaixa;
    LinearLayout dadosMapeamento2Layout;
    TextView descricaoSaida;
    Button confirmarSaida;
    ImageView confirmadoSaida;
    ConstraintLayout dadosMapeamento3Layout;
    /**
     * Its text is set by atualizarCamposSaida: "alterar_caixa" when the mapping has a box and an
     * output, "adicionar_caixa" when it lacks them. The same mapping decides the alterar flag in
     * alterarCaixaEvent.
     */
    Button alterarCaixa;
    /**
     * Shown in onCreate only for orders under the default login; trocouEquipamentoEvent handles
     * its tap.
     */
    Button trocouEquipamento;
    /**
     * Set to 0.5 in onCreate when the swap button is shown and to 1 when it is hidden, so the box
     * button takes the whole row.
     */
    Guideline alterarCaixaGuideline;
    LinearLayout dadosMapeamento4Layout;
    /**
     * The seal. guardarDadosOnu copies it trimmed into dadosFechamento, and
     * lacreModeloEquipamentoChanged copies it untrimmed as the technician types.
     */
    EditText lacre;
    LinearLayout dadosMapeamento5Layout;
    /**
     * Holds the order's equipment suppliers; its TipoFornecedorAdapter listener reaches
     * selecionarFornecedor. It gets no adapter when the order has no suppliers, and
     * fornecedorSelecionado then stays null.
     */
    Spinner fornecedorSpinner;
    LinearLayout modeloOnuLayout;
    /**
     * Gets its adapter from carregarModelosOnu. It is only seen when utilizaModeloOnu makes
     * modeloOnuLayout visible.
     */
    Spinner modeloOnuSpinner;
    LinearLayout modeloEquipamentoLayout;
    /**
     * Free-text model, used by guardarDadosOnu only while utilizaModeloOnu is false. It is hidden
     * once the server turns ONU models on.
     */
    EditText modeloEquipamento;
    LinearLayout macSelLayout;
    /**
     * Two items, Mac and Serial. The choice switches which of macTextLayout or serialTextLayout is
     * visible and which field guardarDadosOnu reads.
     */
    Spinner macOuSerialSpinner;
    TextView macOnu;
    LinearLayout macTextLayout;
    /**
     * Can be filled from four places: the order, the saved closing data, the ONU selection dialog,
     * and a barcode read while leitorAtivo is false.
     */
    EditText macOnuText;
    LinearLayout serialTextLayout;
    /**
     * Filled only by the ONU selection dialog or by typing. It is read when tipoMacOuSerial is
     * "Serial".
     */
    EditText serialOnuText;
    /**
     * Visible only when the order has suppliers and the chosen one provisions. Otherwise
     * provisioning cannot be started from this card.
     */
    Button provisionarEquipamento;
    /**
     * Made INVISIBLE while an equipment-swap authorisation is pending. mostrarResultadoAutorizacao
     * shows it again only on success.
     */
    Button avancarDadosMapeamento;
    //endregion

    //region Verifica conexao card
    CardView verificaConexaoCard;
    /**
     * The waiting layout and the two error views are toggled as opposites by
     * avancarDadosMapeamentoEvent, avancarTesteConexaoEvent and verificarNovamenteEvent.
     */
    LinearLayout testeConexaoLayout;
    TextView errorVerificaConexao;
    TextView errorConexaoLabel;
    /**
     * Visible only after a failed connection check, together with voltarVerificaConexao.
     */
    Button verficarNovamente;
    Button voltarVerificaConexao;
    Button voltarTesteConexao;
    //endregion

    //region Imagens fechamento card
    CardView imagensFechamentoCard;
    /**
     * Hidden once quantidadeImagens reaches limiteImagens. excluirImagem shows it again.
     */
    LinearLayout addImageDocumento;
    /**
     * Child i shows imagens entry i. Thumbnails are inserted at index quantidadeImagens and
     * removed by position in excluirImagem, so the two lists must change together.
     */
    GridLayout gridImagens;
    Button voltarImagem;
    /**
     * Hidden while the images are being sent. getAvancarImagem exposes it to code outside the
     * activity.
     */
    Button avancarImagem;
    //endregion

    //region Movimentacao Equipamento
    CardView temMovimentacaoEquipamentoCard;
    /**
     * Yes/no for the technician's equipment. avancarTemMovimentacaoEvent does nothing when neither
     * button is checked.
     */
    RadioGroup groupSimNao;
    RadioButton simMov;
    RadioButton naoMov;
    Button voltarTemMovimentacao;
    Button avancarTemMovimentacao;
    CardView movimentaEquipamentosCard;
    /**
     * Suggestions come from carregarEquipamentos. A picked item is removed from the adapter when
     * added to the movement, and removerEquipamento adds it back.
     */
    AutoCompleteTextView equipamentosAutoComplete;
    RecyclerView equipamentosLista;
    Button verificarEquipamento;
    Button criarEquipamento;
    Button avancarEquipamento;
    //endregion

    //region Movimentacao Material
    CardView temMovimentacaoMaterialCard;
    /**
     * Yes/no for materials. Unlike the equipment question, having neither button checked counts as
     * no in avancarTemMovimentacaoMaterialEvent.
     */
    RadioGroup groupSimNaoMaterial;
    RadioButton simMovMaterial;
    RadioButton naoMovMaterial;
    Button voltarTemMovimentacaoMaterial;
    Button avancarTemMovimentacaoMaterial;
    CardView movimentaMateriaisCard;
    RecyclerView materiaisLista;
    Button voltarMaterial;
    Button avancarMaterial;
    //endregion

    //region Movimentacao Equipamento Cliente
    CardView temMovimentacaoEquipamentoClienteCard;
    /**
     * Yes/no for the customer's equipment. As with materials, having neither button checked counts
     * as no.
     */
    RadioGroup groupSimNaoEquiCliente;
    RadioButton simMovEquiCliente;
    RadioButton naoMovEquiCliente;
    Button voltarTemMovimentacaoEquiCliente;
    Button avancarTemMovimentacaoEquiCliente;
    CardView movimentaEquipamentosClienteCard;
    /**
     * Offers the customer's equipment loaded by carregarEquipamentosCliente(List). Items move from
     * here into equipamentosCliente and back.
     */
    Spinner equipamentoCliente;
    RecyclerView equipamentosClienteLista;
    Button voltarEquipamentoCliente;
    Button avancarEquipamentoCliente;
    //endregion

    //region Serial/Mac, observacao e servico cobranca
    CardView serialMacFechamentoCard;
    /**
     * The sold serial/MAC, required by avancarSerialMacEvent. montarDadosFechamento copies it
     * whether or not a sale is in the services.
     */
    EditText serialMacFechamentoInsCon;
    Button voltarSerialMacFechamento;
    Button avancarSerialMacFechamento;
    CardView observacaoFechamentoCard;
    /**
     * The observation, required non-blank by avancarObservacaoFechamentoEvent. Its text also goes
     * to observacaoTecnico in montarDadosFechamento.
     */
    EditText obsFechamentoInsCon;
    Button voltarObservacaoFechamento;
    Button avancarObservacaoFechamento;
    CardView servicoCobrancaCard;
    /**
     * One item per order closing, in atendimento.getFechamentos order. It is locked once a closing
     * is confirmed.
     */
    Spinner tipoFechamento;
    LinearLayout geraCobrancaLayout;
    /**
     * Uses the sim_nao string array. Its selection is restored or defaulted in
     * configurarSpinnersFechamento and locked with the closing.
     */
    Spinner cobrancaServico;
    LinearLayout servicoCobrancaLayout;
    Spinner servicoCobranca;
    RecyclerView servicosLista;
    //endregion

    //region Preview, assinatura e OS assinada
    CardView previewFechamentoCard;
    /**
     * The preview rows are filled by preencherPreview from memory, and again by
     * carregarPreviewFechamento from the saved closing data.
     */
    TextView caixaPreview;
    TextView saidaPreview;
    TextView macOnuPreview;
    TextView sinalPreview;
    TextView lacrePreview;
    TextView anexarImagemPreview;
    TextView equipamentosPreview;
    TextView materiaisPreview;
    TextView equipamentosClientePreview;
    TextView observacaoPreview;
    Button voltarPreviewFechamento;
    Button avancarPreviewFechamento;
    CardView assinaturaFechamentoCard;
    /**
     * Shows the signature file restored by carregarImagens. getPreviewAssinatura exposes it to
     * code outside the activity.
     */
    ImageView previewAssinatura;
    Button finalizarAtendimento;
    CardView visualizarOSAssinadaCard;
    //endregion

    private Atendimento atendimento;
    /**
     * The step flags persisted per order through EtapasRepository. getAnexarImagem, getFechamento,
     * getAssinatura, getOsAssinada and getSerialVenda steer most card choices.
     */
    private Etapas etapas;
    private StatusTecnicoAtendimento statusTecnico;
    /**
     * Built up as the technician advances. It is saved on each step and in onPause, so onStart can
     * restore fields, spinners and the preview.
     */
    private DadosFechamento dadosFechamento;
    private Login login;
    private Fechamento fechamento;
    private ImagensSalvas imagensSalvas;
    private Equipamento equipamentoSelecionado;
    private Equipamento equipamentoClienteSelecionado;
    private List<Equipamento> equipamentosSelecionados;
    private List<Material> materiaisSelecionados;
    private List<Equipamento> equipamentosCliente;
    private List<Servico> servicosSelecionados;
    /**
     * buscarServicos refills this list in place, so the adapter and the selection dialog keep
     * seeing the current services.
     */
    private List<Servico> servicosDisponiveis;
    /**
     * Kept index-aligned with the children of gridImagens; the camera path adds its entry before
     * the camera opens.
     */
    private List<FotoFechamento> imagens;
    private List<String> tiposFotos;
    private List<String> tiposImagens = Functions.getTiposImagensPadroes();
    private String tipoImagem;
    private EquipamentosAutoCompleteAdapter equipamentosAdapter;
    private ArrayAdapter<Equipamento> equipamentosClienteAdapter;
    /**
     * Position in tipoFechamento. configurarSpinnersFechamento sets it to the confirmed closing's
     * position, or null; selecionarTipoFechamento overwrites it on each choice.
     */
    private Integer posicaoFechamento;
    /**
     * Last charge position picked. It lives in memory, so a later onStart on the same instance
     * restores it when the closing data has none saved.
     */
    private Integer cobrancaAnterior;

    //region Caixa, saida e ONU
    /**
     * The technician's equipment with a MAC, offered by the ONU selection dialog.
     */
    private List<Equipamento> equipamentosOnu;
    private Equipamento onuSelecionada;
    /**
     * Position of the ONU picked last. selecionarOnuEvent scrolls the dialog to it.
     */
    private int posicaoOnu;
    private FornecedorEquipamento fornecedorSelecionado;
    private ModeloOnu modeloOnuSelecionado;
    /**
     * Set from the server's ONU configuration: the model comes from the model spinner instead of
     * the free-text field.
     */
    private boolean utilizaModeloOnu = false;
    /**
     * "Mac" or "Serial", following macOuSerialSpinner: which field identifies the ONU.
     */
    private String tipoMacOuSerial = "Mac";
    private List<Caixa> caixas;
    private List<Saida> saidas;
    private Caixa caixaSelecionada;
    private Saida saidaSelecionada;
    /**
     * Empty until setJustificativas replaces it. exibirDialogCaixa offers whatever list is held
     * when the dialog opens.
     */
    private List<Justificativa> justificativas = new ArrayList<>();
    private Justificativa justificativaSelecionada;
    /**
     * In memory only. atualizarCamposSaida rebuilds both flags from the saved output code after a
     * restart, and confirmarCaixaNova clears them.
     */
    private boolean caixaConfirmada = false;
    private boolean saidaConfirmada = false;
    /**
     * Set once the server authorised the equipment swap; a second request only shows a notice.
     */
    private boolean trocaAutorizada = false;
    /**
     * Created once on the first resume and reused, because requestLocationUpdates runs on every
     * onResume.
     */
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    private FusedLocationProviderClient locationClient;
    /**
     * Last fix of the device, used for the box search by the technician's location and when the
     * contract has no coordinates.
     */
    private Location localizacaoAtual;
    //endregion

    //region Alertas
    private Dialog alertaAnexarAssinatura;
    /**
     * These dialogs are assigned only through the setters at the end of the class. Calling show on
     * one before they are set fails.
     */
    private Dialog alertaVerificandoConexao;
    private Dialog alertaAnexarImagens;
    private Dialog alertaPreviewFechamento;
    private Dialog alertaFechamento;
    private Dialog atualizandoAtendimento;
    private Dialog alertaCarregandoCaixa;
    private Dialog alertaEquipamentosCliente;
    private Dialog alertaObtendoEquipamento;
    private Dialog alertaObtendoMaterial;
    private Dialog alertaObtendoAssinatura;
    private Dialog alertaMovimentacaoSAP;
    private Dialog alertaTrocaEquipamento;
    //endregion

    private final int limiteImagens = 6;
    private File assinaturaImagem;
    /**
     * Counts registered photos and marks the next grid and imagens index. While the camera is
     * open, imagens holds one extra entry at exactly this index.
     */
    private int quantidadeImagens = 0;
    /**
     * The flags below keep the technician on the card in use when atualizarTelaFechamento runs
     * again (a return from the camera, the services arriving).
     */
    private boolean tirandoFoto = false;
    /**
     * testandoConexao keeps the connection card, leitorAtivo sends a barcode to the movement
     * instead of the MAC, and movimentacaoEquipamentoCliente keeps the customer-equipment card and
     * stops onActivityResult from setting tirandoFoto.
     */
    private boolean testandoConexao = false;
    private boolean leitorAtivo = false;
    private boolean movimentacaoEquipamentoCliente = false;
    /**
     * assinado means a signature file exists. assinaturaAtiva means one is being or has been
     * captured. Both must be false for a new signature request.
     */
    private boolean assinado = false;
    private boolean assinaturaAtiva = false;
    /**
     * Created by ButterKnife.bind in onCreate and released in onDestroy.
     */
    private Unbinder unbinder;

    /**
     * onCreate loads the login and the order from the Intent code, prepares the lists, the
     * adapters and the view defaults, starts the ONU-model query and sets up the location
     * callback. Everything that depends on saved progress is left to onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ButterKnife.bind, which looks the fields up in it.
        setContentView(R.layout.activity_fech_sup_fibra);

        // Keeps the screen on for the whole closing. onBackPressed is where the flag is cleared.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Binding must come before any view access, starting with setSupportActionBar(toolbar).
        unbinder = ButterKnife.bind(this);
        setSupportActionBar(toolbar);

        login = LoginRepository.buscar();

        // A missing extra gives 0L. The lookup then presumably finds nothing and the null check
        // below ends the screen.
        Long codAtendimento = getIntent().getLongExtra(ConstanteEnum.COD_ATENDIMENTO.getValor(), 0L);

        atendimento = AtendimentoRepository.buscar(codAtendimento);

        // finish() called inside onCreate skips onStart, which would otherwise read the absent
        // order.
        if (atendimento == null || atendimento.getCodAtendimento() == null) {
            finish();
            return;
        }

        // These instances go to the adapters in configurarListas. The adapters see later additions
        // to the same lists.
        equipamentosSelecionados = new ArrayList<>();
        materiaisSelecionados = new ArrayList<>();
        servicosDisponiveis = new ArrayList<>();
        servicosSelecionados = new ArrayList<>();
        imagens = new ArrayList<>();
        equipamentosCliente = new ArrayList<>();
        equipamentosOnu = new ArrayList<>();

        // Must follow the list creation above, because each adapter receives those list objects.
        configurarListas();

        tiposFotos = new ArrayList<>();

        // The charge and service layouts start hidden. Nothing else in the activity shows them.
        geraCobrancaLayout.setVisibility(View.GONE);
        servicoCobrancaLayout.setVisibility(View.GONE);
        // Both equipment buttons are shown unconditionally here, whatever the integration.
        criarEquipamento.setVisibility(View.VISIBLE);
        verificarEquipamento.setVisibility(View.VISIBLE);

        // Only orders under the default login may ask for an equipment swap; the guideline then
        // splits the row between the box button and the swap button.
        if (atendimento.getLoginPadrao()) {
            alterarCaixaGuideline.setGuidelinePercent(0.5f);
            trocouEquipamento.setVisibility(View.VISIBLE);
        } else {
            alterarCaixaGuideline.setGuidelinePercent(1f);
            trocouEquipamento.setVisibility(View.GONE);
        }

        // The watcher only sees this field; serialOnuText has none.
        macOnuText.addTextChangedListener(new MacOnuTextWatcher(macOnuText));

        // Runs asynchronously. Until its answer arrives, utilizaModeloOnu stays false and the
        // free-text model is used.
        verificarUtilizaModeloOnu();

        // The callback only records positions. iniciarAtualizacaoLocalizacao and onPause start and
        // stop the updates.
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                // Of a batch of fixes only the last one is kept. For example, three locations in
                // one result leave the third in localizacaoAtual.
                for (Location location : locationResult.getLocations()) {
                    localizacaoAtual = location;
                }
            }
        };
    }

    /**
     * Runs on every return to the foreground: etapas before the images (which read and update its
     * image flag), the closing data before the fields and spinners that restore from it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Must come first: almost every later step can switch cards through ControladorEtapas,
        // which needs this activity's views.
        ControladorEtapas.iniciar(this);

        // The alert dialogs are set here, so they exist before any later step shows one.
        SuporteDialogs.showDialogs(this);

        // Both dispatchers receive this activity and the login on every onStart.
        SapDispatcher.sincronizarDados(this, login);
        AtivacaoDispatcher.inicializar(this, login);

        // Progress survives restarts through the repository. A first visit creates and saves new
        // step flags.
        etapas = EtapasRepository.buscar(atendimento.getCodAtendimento());

        if (etapas == null) {
            etapas = new Etapas(atendimento.getCodAtendimento());
            // Plan activation is flagged when the contract has a status other than
            // AGUARDANDO_INSTALACAO. A null status gives false.
            etapas.setAtivarPlano(atendimento.getStatusContrato() != null && !atendimento
                    .getStatusContrato()
                    .equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor()));
            salvarEtapas();
        }

        // Needs etapas, because it reads and sets the image flag.
        carregarImagens();

        // A missing record starts a new DadosFechamento in memory; it is saved on the first step.
        dadosFechamento = DadosFechamentoRepository.buscar(atendimento.getCodAtendimento());

        if (dadosFechamento == null) {
            dadosFechamento =
                    new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }

        // Reads dadosFechamento, so it must follow the load above.
        preencherDadosMapeamento();

        // Reads both etapas and dadosFechamento to restore the closing type, charge and supplier,
        // so it comes last.
        configurarSpinnersFechamento();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Updates start on each resume and stop in onPause, so positions are only gathered while
        // the screen is in front.
        iniciarAtualizacaoLocalizacao();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Everything is persisted before the screen leaves the foreground, so a killed process
        // resumes from here.
        salvarAtendimento();
        salvarEtapas();
        salvarDadosFechamento();
        salvarImagens();
        salvarAssinatura();
        // Pairs with the request in onResume. Without it, updates would keep arriving in the
        // background.
        locationClient.removeLocationUpdates(locationCallback);
    }

    /**
     * Location permission is not checked here. The annotation only silences the lint warning.
     */
    @SuppressLint("MissingPermission")
    private void iniciarAtualizacaoLocalizacao() {
        // Built only on the first call. Later resumes reuse the same request.
        if (locationRequest == null) {
            locationRequest = LocationRequest.create();
            // At most one fix every 10 s, no faster than 5 s, at high accuracy.
            locationRequest.setInterval(10000L)
                    .setFastestInterval(5000L)
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
        // The main looper runs the callback on the UI thread, the same thread that reads
        // localizacaoAtual in buscarCaixas.
        locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
    }

    /**
     * Asks the server whether ONU models are in use: then the model spinner replaces the
     * free-text model field. Without an answer the free-text field stays.
     */
    private void verificarUtilizaModeloOnu() {
        // A token is obtained first and then used for the configuration call. Any failure leaves
        // the defaults silently.
        AutenticacaoApi.obterToken().enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    return;
                }
                OnuApi.buscarConfiguracao(response.body().getToken()).enqueue(new Callback<ConfiguracaoOnuResponse>() {
                    @Override
                    public void onResponse(Call<ConfiguracaoOnuResponse> call, Response<ConfiguracaoOnuResponse> resposta) {
                        // The view check makes a late answer after onDestroy, when the bindings
                        // are cleared, change nothing.
                        if (resposta.isSuccessful() && resposta.body() != null && modeloOnuLayout != null) {
                            // Boolean.TRUE.equals turns a null flag into false.
                            utilizaModeloOnu = Boolean.TRUE.equals(resposta.body().isUtilizaModeloOnu());
                            modeloOnuLayout.setVisibility(utilizaModeloOnu ? View.VISIBLE : View.GONE);
                            modeloEquipamento.setVisibility(utilizaModeloOnu ? View.GONE : View.VISIBLE);
                            // A supplier chosen before the answer arrived gets its models loaded
                            // now. A later choice loads them through selecionarFornecedor.
                            if (utilizaModeloOnu && fornecedorSelecionado != null) {
                                carregarModelosOnu(fornecedorSelecionado.getDescricao());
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

    /**
     * The supplier's ONU models, once models are in use; an empty answer keeps the models shown.
     */
    private void carregarModelosOnu(String fornecedor) {
        AutenticacaoApi.obterToken().enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    return;
                }
                // Checked after the token arrives, so a call made before the configuration is
                // known loads nothing. verificarUtilizaModeloOnu then calls again.
                if (!utilizaModeloOnu) {
                    return;
                }
                OnuApi.buscarModelos(response.body().getToken(), fornecedor).enqueue(new Callback<RetornoModeloOnu>() {
                    @Override
                    public void onResponse(Call<RetornoModeloOnu> call, Response<RetornoModeloOnu> resposta) {
                        // An empty model list keeps the previous adapter, so a supplier without
                        // models still shows the last supplier's models.
                        if (resposta.isSuccessful() && resposta.body() != null && modeloOnuSpinner != null
                                && !resposta.body().getResposta().isEmpty()) {
                            // A new adapter on each answer replaces the spinner's list. Its
                            // listener then reports positions in the new list.
                            ArrayAdapter<ModeloOnu> adapterModeloOnu = new ArrayAdapter<>(FechSupFibraActivity.this,
                                    R.layout.layout_item_simples_spinner, resposta.body().getResposta());
                            adapterModeloOnu.setDropDownViewResource(R.layout.layout_item_simples_spinner);
                            modeloOnuSpinner.setAdapter(adapterModeloOnu);
                        }
                    }

                    @Override
                    public void onFailure(Call<RetornoModeloOnu> call, Throwable t) {
                    }
                });
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
            }
        });
    }

    /**
     * Restores the signature and, while the images are not all sent, the photo thumbnails; the
     * image flag is recomputed from the saved entries.
     */
    private void carregarImagens() {
        imagensSalvas = ImagensSalvasRepository.buscar(atendimento.getCodAtendimento());

        // A first visit has nothing to restore. The empty record is saved so later photos and the
        // signature can be added to it.
        if (imagensSalvas == null) {
            imagensSalvas = new ImagensSalvas(atendimento.getCodAtendimento());
            salvarImagens();
            return;
        }

        // A blank or null path means no signature was captured.
        if (imagensSalvas.getCaminhoAssinatura() != null && !imagensSalvas.getCaminhoAssinatura().trim().equals("")) {
            assinaturaImagem = ImagemUtil.obterArquivo(imagensSalvas.getCaminhoAssinatura());

            // A path whose file is gone leaves the signature unset, so the technician is asked to
            // sign again.
            if (assinaturaImagem != null) {
                // Setting both flags stops atualizarTelaFechamento and montarDadosFechamento from
                // requesting another signature.
                assinado = true;
                assinaturaAtiva = true;
                previewAssinatura.setImageBitmap(BitmapFactory.decodeFile(assinaturaImagem.getAbsolutePath()));
            }
        }

        // Once every saved image was sent, the flag is true and later onStart calls skip this
        // block, so no thumbnails are rebuilt.
        if (!etapas.getAnexarImagem() && imagensSalvas.getImagens() != null) {
            // fotosEnviadas starts true only for a non-empty list and turns false on any unsent
            // entry. For example, three entries with one unsent give false, and no entries give
            // false.
            boolean fotosEnviadas = imagensSalvas.getImagens().size() > 0;

            for (ImagemSalva caminho : imagensSalvas.getImagens()) {
                if (!caminho.isEnviada()) {
                    fotosEnviadas = false;
                }

                File imagem = ImagemUtil.obterArquivo(caminho.getCaminho());

                // Missing files and photos already in the grid are skipped. Either way the sent
                // check above has already run for that entry.
                if (imagem == null || jaCarregada(imagem)) {
                    continue;
                }

                // The type is the file name's prefix, e.g. "PADRAO" for "PADRAO_5012_....jpg".
                String tipo = imagem.getName().split("_")[0];

                imagens.add(new FotoFechamento(imagem, tipo, caminho.isEnviada()));
                tiposFotos.add(tipo);

                // The new entry is the last one in imagens and sits at index quantidadeImagens,
                // which is also its grid slot.
                adicionarPreviewImagem(miniatura(imagem), quantidadeImagens);

                quantidadeImagens++;

                // Restored photos count towards the limit of 6 just as new ones do.
                if (quantidadeImagens >= limiteImagens) {
                    addImageDocumento.setVisibility(View.GONE);
                }
            }

            // Leaving tirandoFoto set would keep atualizarTelaFechamento on the image card.
            if (movimentacaoEquipamentoCliente || fotosEnviadas) {
                tirandoFoto = false;
            }

            // Saved at once, so the image step counts as done across restarts.
            etapas.setAnexarImagem(fotosEnviadas);

            salvarEtapas();
        }
    }

    /**
     * onStart runs again on the same instance, so a photo already in the grid is not added twice.
     */
    private boolean jaCarregada(File imagem) {
        // Photos are matched by file name only, and names come from ImagemUtil.criarArquivoImagem.
        for (FotoFechamento temp : imagens) {
            if (temp.getArquivo().getName().equals(imagem.getName())) {
                return true;
            }
        }
        return false;
    }

    private static Bitmap miniatura(File imagem) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 4 decodes a quarter of the width and height. For example, 4000x3000
        // decodes to 1000x750 before the 80x80 scale.
        options.inSampleSize = 4;

        Bitmap compressed = BitmapFactory.decodeFile(imagem.getAbsolutePath(), options);
        // The 80x80 scale ignores the aspect ratio, so a 1000x750 decode is squeezed into a
        // square.
        return Bitmap.createScaledBitmap(compressed, 80, 80, true);
    }

    public void salvarAssinatura() {
        // Without a signature file nothing is saved, so a cleared signature keeps its old path.
        if (assinaturaImagem != null) {
            imagensSalvas.setCaminhoAssinatura(assinaturaImagem.getAbsolutePath());
            salvarImagens();
        }
    }

    private void salvarImagens() {
        ImagensSalvasRepository.salvar(imagensSalvas);
    }

    @Override
    public void onBackPressed() {
        // The same saves as onPause, except the signature, which onPause then saves as the screen
        // goes.
        salvarAtendimento();
        salvarDadosFechamento();
        salvarEtapas();
        salvarImagens();
        // Clears the flag set in onCreate before leaving. The menu's return item finishes without
        // clearing it or saving.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_return, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the return item closes the screen, yet every item is reported as handled.
        if (item.getItemId() == R.id.menu_return) {
            finish();
        }

        return true;
    }

    /**
     * Fills the closing-type, charge, MAC/serial, ONU model and supplier spinners and restores the
     * saved choices; a confirmed closing locks the closing type and the charge.
     */
    private void configurarSpinnersFechamento() {
        // Cleared first, so a position kept from the last onStart cannot lock the spinner when no
        // confirmed closing matches.
        posicaoFechamento = null;
        ArrayList<String> listFechamento = new ArrayList<>();

        for (Fechamento fechamento : atendimento.getFechamentos()) {
            listFechamento.add(fechamento.getDescricaoFechamento());

            // A position is found only when the closing is confirmed and its code is saved. For
            // example, closings A, B and C with B's code saved give position 1, and B becomes the
            // current closing.
            if (etapas.getFechamento() && dadosFechamento.getCodFechamento() != null
                    && fechamento.getCodFechamento().longValue() == dadosFechamento.getCodFechamento().longValue()) {
                posicaoFechamento = listFechamento.size() - 1;
                this.fechamento = fechamento;
            }
        }

        tipoFechamento.setOnItemSelectedListener(new OnTipoFechamentoSelecionadoListener(this));

        ArrayAdapter<String> adapterTipoFechamento =
                new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, listFechamento);
        adapterTipoFechamento.setDropDownViewResource(R.layout.layout_item_simples_spinner);

        tipoFechamento.setAdapter(adapterTipoFechamento);

        // A confirmed closing is selected and locked. Otherwise the position last picked is
        // restored and the spinner stays editable.
        if (posicaoFechamento != null) {
            tipoFechamento.setSelection(posicaoFechamento);
            tipoFechamento.setEnabled(false);
        } else if (dadosFechamento.getPosicaoTipoFechamento() != null) {
            tipoFechamento.setSelection(dadosFechamento.getPosicaoTipoFechamento());
        }

        cobrancaServico.setOnItemSelectedListener(
                new OnCobrancaSelecionadaListener(this, login.getNomeTecnico()));

        ArrayAdapter<String> adapterCobrancaServico =
                new ArrayAdapter<>(
                        this,
                        R.layout.layout_item_simples_spinner,
                        getResources().getStringArray(R.array.sim_nao));
        adapterCobrancaServico.setDropDownViewResource(R.layout.layout_item_simples_spinner);

        cobrancaServico.setAdapter(adapterCobrancaServico);

        // Precedence: saved position, then the in-memory choice, then position 1 when the order
        // charges upgrade or downgrade visits, otherwise position 2.
        if (dadosFechamento.getPosicaoCobranca() != null) {
            cobrancaAnterior = dadosFechamento.getPosicaoCobranca();
            cobrancaServico.setSelection(cobrancaAnterior);
        } else if (cobrancaAnterior != null) {
            cobrancaServico.setSelection(cobrancaAnterior);
        } else {
            cobrancaServico.setSelection(atendimento.getGeraCobrancaVisitaUpgradeDowngrade() ? 1 : 2);
        }

        // The charge locks only when the closing is confirmed and a charge position is saved.
        if (etapas.getFechamento() && dadosFechamento.getPosicaoCobranca() != null) {
            cobrancaServico.setEnabled(false);
        }

        // Position 0 is Mac and position 1 is Serial, as onMacOuSerialSelecionado reads them.
        macOuSerialSpinner.setOnItemSelectedListener(new MacSerialSpinnerListener(this));
        // A new adapter on each onStart resets the spinner to position 0, Mac, whatever was picked
        // before.
        ArrayAdapter<String> adapterMacOuSerial = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner,
                Arrays.asList("Mac", "Serial"));
        adapterMacOuSerial.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        macOuSerialSpinner.setAdapter(adapterMacOuSerial);

        // selecionarModeloOnu reads the picked item from the spinner's current adapter.
        modeloOnuSpinner.setOnItemSelectedListener(new OnModeloOnuSelecionadoListener(this));

        // An order without suppliers has no model or provisioning. dadosOnuCompletos then does not
        // require the model.
        if (atendimento.getFornecedorEquipamentos() == null || atendimento.getFornecedorEquipamentos().isEmpty()) {
            modeloEquipamentoLayout.setVisibility(View.GONE);
            provisionarEquipamento.setVisibility(View.GONE);
        } else {
            fornecedorSpinner.setOnItemSelectedListener(new TipoFornecedorAdapter(this));
            ArrayAdapter<FornecedorEquipamento> adapterFornecedor = new ArrayAdapter<>(this,
                    R.layout.layout_item_simples_spinner, atendimento.getFornecedorEquipamentos());
            adapterFornecedor.setDropDownViewResource(R.layout.layout_item_simples_spinner);
            fornecedorSpinner.setAdapter(adapterFornecedor);

            // Supplier precedence: the saved position, then the order's supplier, then the first.
            int posicao = 0;
            if (dadosFechamento.getPosicaoFornecedor() != null) {
                posicao = dadosFechamento.getPosicaoFornecedor();
            } else if (atendimento.getIdFornecedorEquipamento() != null) {
                for (int i = 0; i < atendimento.getFornecedorEquipamentos().size(); i++) {
                    if (atendimento.getFornecedorEquipamentos().get(i).getId()
                            .equals(atendimento.getIdFornecedorEquipamento())) {
                        posicao = i;
                        break;
                    }
                }
            }
            fornecedorSpinner.setSelection(posicao);
            // Stored in memory even when unchanged. It is persisted on the next save.
            dadosFechamento.setPosicaoFornecedor(posicao);
            fornecedorSelecionado = atendimento.getFornecedorEquipamentos().get(posicao);
            // Set here as well as in selecionarFornecedor, so the button is right even before the
            // spinner reports a selection.
            provisionarEquipamento.setVisibility(fornecedorSelecionado.isProvisiona() ? View.VISIBLE : View.GONE);
        }
    }

    private void configurarSpinnerServicos() {
        // The descriptions keep the order of atendimento.getServicos, so the spinner position
        // indexes that list in selecionarServico.
        ArrayList<String> listServico = new ArrayList<>();

        for (Servico servico : atendimento.getServicos()) {
            listServico.add(servico.getDescricao());
        }

        servicoCobranca.setOnItemSelectedListener(new OnServicoSelecionadoListener(this));

        ArrayAdapter<String> adapterServico =
                new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, listServico);
        adapterServico.setDropDownViewResource(R.layout.layout_item_simples_spinner);

        servicoCobranca.setAdapter(adapterServico);
    }

    /**
     * The chargeable services of the chosen closing type: all start unselected, and a sale among
     * them asks for the sold serial/MAC. The cards are chosen again once they are in.
     */
    private void buscarServicos() {
        // Uses fechamento, so it must run after selecionarTipoFechamento has set it. Any failure
        // only shows the error message.
        AutenticacaoApi.obterToken().enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    Functions.alertInfor(drawer, getString(R.string.erro_buscar_servicos));
                    return;
                }
                BuscaServicosApi.buscarServicos(fechamento.getCodFechamento(), response.body().getToken())
                        .enqueue(new Callback<BuscaServicosResponse>() {
                            @Override
                            public void onResponse(Call<BuscaServicosResponse> call,
                                                   Response<BuscaServicosResponse> resposta) {
                                if (resposta.isSuccessful() && resposta.body() != null) {
                                    // Reset before the loop, so the sale flag reflects only this
                                    // closing type's services.
                                    etapas.setSerialVenda(false);

                                    // Cleared and refilled in place rather than replaced, because
                                    // the services adapter and the selection dialog hold this list
                                    // object.
                                    servicosDisponiveis.clear();
                                    for (Servico servico : resposta.body().getServicos()) {
                                        servico.setSelecionado(false);
                                        servicosDisponiveis.add(servico);
                                        // getIsVenda is compared as the string "1".
                                        if (servico.getIsVenda().equals("1")) {
                                            etapas.setSerialVenda(true);
                                        }
                                    }

                                    // The order keeps the same answer, so
                                    // configurarSpinnerServicos and selecionarServico index the
                                    // same list.
                                    atendimento.setServicos(resposta.body().getServicos());

                                    // Run again once the sale flag is known, so a closing without
                                    // movement lands on serial/MAC when a sale is present.
                                    atualizarTelaFechamento();

                                    configurarSpinnerServicos();
                                } else {
                                    Functions.alertInfor(drawer, getString(R.string.erro_buscar_servicos));
                                }
                            }

                            @Override
                            public void onFailure(Call<BuscaServicosResponse> call, Throwable t) {
                                Functions.alertInfor(drawer, getString(R.string.erro_buscar_servicos));
                            }
                        });
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Functions.alertInfor(drawer, getString(R.string.erro_buscar_servicos));
            }
        });
    }

    public void selecionarServico(Integer posicao) {
        // posicao indexes atendimento.getServicos, the list the service spinner was built from.
        dadosFechamento.setIdServico(atendimento.getServicos().get(posicao).getIdServico());
    }

    /**
     * The technician's equipment (from the stock read, or the store when there is none) goes to the
     * movement field, and the items with a MAC to the ONU selection.
     */
    public void carregarEquipamentos(PatrimonioTecnico patrimonioTecnico) {
        // A null field means the views are already unbound, so only the loading dialog is handled.
        if (equipamentosAutoComplete != null) {
            List<Equipamento> equipamentos;

            // Stock from the call wins. Otherwise the store is read, per branch when SAP is used.
            if (patrimonioTecnico != null && patrimonioTecnico.getEquipamentos() != null)
                equipamentos = patrimonioTecnico.getEquipamentos();
            else if (login.getIntegraSap())
                equipamentos = EquipamentoRepository.buscarPorTecnicoEFilial(login.getCodTecnico(),
                        atendimento.getFilialSapTecnico());
            else equipamentos = EquipamentoRepository.buscarPorTecnico(login.getCodTecnico());

            // A new list on each call. The ONU dialog reads whatever list exists when it opens.
            equipamentosOnu = new ArrayList<>();
            for (Equipamento equipamento : equipamentos) {
                // Only items with a non-blank MAC can be offered as ONUs.
                if (equipamento.getMac() != null && !equipamento.getMac().trim().equals("")) {
                    equipamentosOnu.add(equipamento);
                }
            }

            equipamentosAdapter = new EquipamentosAutoCompleteAdapter(
                    this,
                    android.R.layout.simple_list_item_1,
                    equipamentos
            );

            equipamentosAutoComplete.setAdapter(equipamentosAdapter);
            // Suggestions start from the first typed character.
            equipamentosAutoComplete.setThreshold(1);
            equipamentosAutoComplete.setOnItemClickListener(
                    (parent, view, position, id) -> onEquipamentoSelecionado(parent, view, position, id));
        }

        // The loading dialog closes whether or not the views were still bound.
        if (alertaObtendoEquipamento != null && alertaObtendoEquipamento.isShowing()) {
            alertaObtendoEquipamento.dismiss();
        }
    }

    private void onEquipamentoSelecionado(AdapterView parent, View view, int position, long id) {
        // The position is in the adapter's current, possibly filtered, list, so the item comes
        // from the adapter and not from the source list.
        this.equipamentoSelecionado = equipamentosAdapter.getItem(position);

        adicionaEquipamentoEvent();
    }

    /**
     * Arrival time, and each field filled only while empty, so text typed before an onStart stays:
     * seal, ONU MAC and model from the order, then from the saved closing data; the observation from
     * the saved closing data, then the order; box and output from the order's mapping.
     */
    private void preencherDadosMapeamento() {
        // A new status starts now but is not saved here. Each onStart without a saved status shows
        // a new arrival time.
        statusTecnico = StatusTecnicoRepository.buscar(atendimento.getCodAtendimento());

        if (statusTecnico == null) {
            statusTecnico = new StatusTecnicoAtendimento(atendimento.getCodAtendimento(), DataUtil.agora());
        }

        dataHoraChegada.setText(DataUtil.formatarDataHora(statusTecnico.getInicioAtividade()));

        // The order's seal wins over the saved one. A field already holding text, for example one
        // typed before the camera opened, is left as it is.
        if (lacre.getText().toString().trim().equals("")) {
            lacre.setText(preenchido(atendimento.getLacre()) ? atendimento.getLacre()
                    : preenchido(dadosFechamento.getLacre()) ? dadosFechamento.getLacre() : "");
        }

        if (macOnuText.getText().toString().trim().equals("")) {
            macOnuText.setText(preenchido(atendimento.getMac_onu()) ? atendimento.getMac_onu()
                    : preenchido(dadosFechamento.getMacOnu()) ? dadosFechamento.getMacOnu() : "");
        }

        // The model text comes from dadosFechamento's equipment model description when the order
        // has none.
        if (modeloEquipamento.getText().toString().trim().equals("")) {
            modeloEquipamento.setText(preenchido(atendimento.getModeloEquipamento()) ? atendimento.getModeloEquipamento()
                    : preenchido(dadosFechamento.getModeloEquipamento().getDescricao())
                    ? dadosFechamento.getModeloEquipamento().getDescricao() : "");
        }

        if (obsFechamentoInsCon.getText().toString().trim().equals("")) {
            obsFechamentoInsCon.setText(dadosFechamento.getObservacao() != null ? dadosFechamento.getObservacao() :
                    atendimento.getObservacao() != null ? atendimento.getObservacao() : "");
        }

        // Without a mapping, the box and output texts keep whatever they showed.
        if (atendimento.getDadosMapeamento() != null) {
            descricaoCaixa.setText(atendimento.getDadosMapeamento().getDescricaoCaixa());
            descricaoSaida.setText(atendimento.getDadosMapeamento().getDescricaoSaida());
        }
    }

    private static boolean preenchido(String texto) {
        return texto != null && !texto.trim().isEmpty();
    }

    /**
     * Whether the box and output still need confirming. Without an output reservation, or at a
     * condominium, both count as confirmed; with a mapped box and output they count as confirmed
     * once the closing data holds the output; without a mapping the box button adds one.
     */
    private void atualizarCamposSaida() {
        // For example, an order without output reservation shows both as confirmed, hides the
        // change button and sets both flags. guardarDadosOnu and dadosOnuCompletos then ignore the
        // output.
        if (!atendimento.getReservaSaida() || atendimento.getEnderecoContrato().isCondominio()) {
            confirmadoSaida.setVisibility(View.VISIBLE);
            confirmarSaida.setVisibility(View.GONE);
            confirmadoCaixa.setVisibility(View.VISIBLE);
            confirmarCaixa.setVisibility(View.GONE);
            alterarCaixa.setVisibility(View.GONE);
            saidaConfirmada = true;
            caixaConfirmada = true;
        } else if (preenchido(atendimento.getDadosMapeamento().getDescricaoCaixa())
                && preenchido(atendimento.getDadosMapeamento().getDescricaoSaida())) {
            alterarCaixa.setText(R.string.alterar_caixa);
            // After a restart the flags are false, but a saved output equal to the mapping's
            // output marks both as confirmed again.
            boolean confirmadas = dadosFechamento.getCodSaida() != null
                    && dadosFechamento.getCodSaida().equals(atendimento.getDadosMapeamento().getCodSaida());
            // The OR keeps a confirmation made in this session even when nothing is saved yet.
            caixaConfirmada = caixaConfirmada || confirmadas;
            saidaConfirmada = saidaConfirmada || confirmadas;
            confirmadoCaixa.setVisibility(caixaConfirmada ? View.VISIBLE : View.GONE);
            confirmarCaixa.setVisibility(caixaConfirmada ? View.GONE : View.VISIBLE);
            confirmadoSaida.setVisibility(saidaConfirmada ? View.VISIBLE : View.GONE);
            confirmarSaida.setVisibility(saidaConfirmada ? View.GONE : View.VISIBLE);
        } else {
            // INVISIBLE keeps the buttons' space in the layout, unlike GONE.
            confirmarCaixa.setVisibility(View.INVISIBLE);
            confirmarSaida.setVisibility(View.INVISIBLE);
            confirmadoCaixa.setVisibility(View.GONE);
            confirmadoSaida.setVisibility(View.GONE);
            alterarCaixa.setText(R.string.adicionar_caixa);
        }
    }

    /**
     * Mapping sections show only for closing types that validate the mapping.
     */
    private void mostrarDadosMapeamento(boolean validaMapeamento) {
        int visibilidade = validaMapeamento ? View.VISIBLE : View.GONE;
        dadosMapeamento1Layout.setVisibility(visibilidade);
        dadosMapeamento2Layout.setVisibility(visibilidade);
        dadosMapeamento3Layout.setVisibility(visibilidade);
        dadosMapeamento4Layout.setVisibility(visibilidade);
        dadosMapeamento5Layout.setVisibility(visibilidade);
    }

    /**
     * The preview from the in-memory choices, one "item \n" line per entry.
     */
    public void preencherPreview() {
        anexarImagemPreview.setText(
                etapas.getAnexarImagem() ? ConstanteEnum.SIM.getValor() : ConstanteEnum.NAO.getValor());

        // Read from the text views, so a box changed in the dialog appears once
        // preencherDadosMapeamento has refreshed them.
        caixaPreview.setText(descricaoCaixa.getText());
        saidaPreview.setText(descricaoSaida.getText());
        lacrePreview.setText(dadosFechamento.getLacre() != null ? dadosFechamento.getLacre() : "");
        macOnuPreview.setText(dadosFechamento.getMacOnu() != null ? dadosFechamento.getMacOnu() : "");
        // The signal comes from the order. Nothing on this screen sets it.
        sinalPreview.setText(atendimento.getSinalONT() != null ? atendimento.getSinalONT() : "");

        equipamentosPreview.setText(linhas(equipamentosSelecionados));
        materiaisPreview.setText(linhas(materiaisSelecionados));
        // preencherPreview shows the customer's equipment from the in-memory list;
        // carregarPreviewFechamento may overwrite it with product codes.
        equipamentosClientePreview.setText(linhas(equipamentosCliente));

        observacaoPreview.setText(obsFechamentoInsCon.getText());
    }

    private static String linhas(List<?> itens) {
        // Each item's toString plus " \n". For example, two items A and B give "A \nB \n", and an
        // empty list gives "".
        String texto = "";
        for (Object item : itens) {
            texto = texto.concat(String.format("%s \n", item.toString()));
        }
        return texto;
    }

    /**
     * The preview rebuilt from the saved closing data, so it holds after a restart; both spinners
     * are locked.
     */
    private void carregarPreviewFechamento() {
        // Both spinners lock because this runs only once the closing is confirmed or being sent.
        tipoFechamento.setEnabled(false);
        cobrancaServico.setEnabled(false);

        // Without SAP the saved movements hold only codes, so the items are read from the stores.
        // With SAP the saved items are used as they are.
        if (!login.getIntegraSap()) {
            if (dadosFechamento.getMovimentacaoEquipamentos() != null) {
                // For example, two saved equipment movements with codes 10 and 11 give the array
                // {10, 11} for buscarPorCodigos.
                long[] codProdutos = new long[dadosFechamento.getMovimentacaoEquipamentos().size()];
                for (int i = 0; i < codProdutos.length; i++) {
                    codProdutos[i] = dadosFechamento.getMovimentacaoEquipamentos().get(i).getCodProduto();
                }
                // The list is replaced by a new one. Adapters that held the old list receive the
                // new one only when atualizarLista is called.
                equipamentosSelecionados = EquipamentoRepository.buscarPorCodigos(codProdutos);
            }

            if (dadosFechamento.getMovimentacaoMateriais() != null) {
                long[] codMateriais = new long[dadosFechamento.getMovimentacaoMateriais().size()];
                for (int i = 0; i < codMateriais.length; i++) {
                    codMateriais[i] = dadosFechamento.getMovimentacaoMateriais().get(i).getCodMaterial();
                }
                materiaisSelecionados = MaterialDao.buscarPorCodigos(codMateriais);

                // The stored materials carry no quantity, so each takes the saved quantity whose
                // material code matches.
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
            if (dadosFechamento.getEquipamentos() != null) {
                equipamentosSelecionados = dadosFechamento.getEquipamentos();
            }
            if (dadosFechamento.getMateriais() != null) {
                materiaisSelecionados = dadosFechamento.getMateriais();
            }
            if (dadosFechamento.getEquipamentosCliente() != null) {
                equipamentosCliente = dadosFechamento.getEquipamentosCliente();
            }
        }

        preencherPreview();

        // Without SAP the customer's equipment appears as product codes, one per line, replacing
        // what preencherPreview wrote.
        if (!login.getIntegraSap() && dadosFechamento.getMovimentacaoEquipamentosCliente() != null) {
            String equiCli = "";
            for (MovimentacaoEquipamento equipamento : dadosFechamento.getMovimentacaoEquipamentosCliente()) {
                equiCli = equiCli.concat(String.format("%s \n", equipamento.getCodProduto()));
            }
            equipamentosClientePreview.setText(equiCli);
        }

        // The saved observation replaces the field's text in the preview.
        observacaoPreview.setText(dadosFechamento.getObservacao());
    }

    /**
     * After the signature is sent: the saved preview, whose button now sends the closing.
     */
    public void mostrarPreviewFechamento() {
        carregarPreviewFechamento();

        ControladorEtapas.setTextoAvancarPreview(getString(R.string.finalziar_atendimento));

        // The arrow drawables are removed, since the button no longer leads to another step.
        avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
        // Replaces the click handler, so from now on the button sends the closing straight away,
        // without the confirmation dialog of avancarPreviewFechamentoEvent.
        avancarPreviewFechamento.setOnClickListener(view -> enviarFechamento());

        // With the closing confirmed, going back would allow edits to data already assembled.
        voltarPreviewFechamento.setVisibility(View.GONE);

        // The eleventh argument is 0, which is View.VISIBLE, and all others are 8, which is
        // View.GONE, so only the preview card shows.
        ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
    }

    /**
     * Keeps the position, finds the closing type by its description, then refreshes the cards,
     * the mapping sections, the box and output state and the services.
     */
    public void selecionarTipoFechamento(Integer posicao) {
        posicaoFechamento = posicao;

        // Saved at once, so a restart restores the type even before the closing is confirmed.
        dadosFechamento.setPosicaoTipoFechamento(posicao);

        salvarDadosFechamento();

        // The type is found by description, so with duplicate descriptions the first matching
        // closing wins.
        String tipo = tipoFechamento.getItemAtPosition(posicao).toString();
        // The previous closing is kept to notice a change of type.
        Fechamento anterior = fechamento;

        for (Fechamento fechamento : atendimento.getFechamentos()) {
            if (fechamento.getDescricaoFechamento().equals(tipo)) {
                this.fechamento = fechamento;
                break;
            }
        }

        // Services belong to a closing type, so changing type drops those already picked. The
        // first selection, with no previous closing, keeps them.
        if (anterior != null && !anterior.getCodFechamento().equals(fechamento.getCodFechamento())) {
            servicosSelecionados.clear();
            Objects.requireNonNull(servicosLista.getAdapter()).notifyDataSetChanged();
        }

        // Runs before the services arrive. buscarServicos runs it again once they do.
        atualizarTelaFechamento();

        mostrarDadosMapeamento(fechamento.getValidaMapeamento());

        atualizarCamposSaida();

        // Fetched on every selection, including the restore in onStart.
        buscarServicos();
    }

    /**
     * Picks the visible card, as the other support closings do: code -100 shows none, a signed
     * order the last card; a closing with movement goes back to signature or preview once
     * confirmed, and before that to the card of the step in use (photo, connection check, customer
     * equipment, equipment reader) or the mapping card; the others go to serial/MAC or observation,
     * and to the preview once confirmed.
     */
    private void atualizarTelaFechamento() {
        // 8 is View.GONE and 0 is View.VISIBLE, and the thirteen arguments follow
        // setVisibilidadeCards' order. For example, closing code -100 hides all thirteen cards.
        if (fechamento.getCodFechamento().longValue() == -100L) {
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        } else if (etapas.getOsAssinada()) {
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0);
        } else if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            if (etapas.getFechamento()) {
                // The confirmed preview is rebuilt from saved data before choosing between the
                // signature and the preview.
                carregarPreviewFechamento();

                if (fechamento.getAssinaturaDigitalObrigatoria() && !etapas.getAssinatura()) {
                    // No new request while a signature is being captured or a file already exists.
                    if (!assinaturaAtiva && !assinado) {
                        AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
                    }

                    ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8);
                } else {
                    mostrarPreviewFechamento();
                }
            } else if (tirandoFoto) {
                // The order of these checks sets precedence. For example, tirandoFoto and
                // leitorAtivo both set show the image card.
                ControladorEtapas.setVisibilidadeCards(8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
            } else if (testandoConexao) {
                ControladorEtapas.setVisibilidadeCards(8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
            } else if (movimentacaoEquipamentoCliente) {
                ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
            } else if (leitorAtivo) {
                // Showing the equipment-list card also makes ControladorEtapas reload the
                // technician's equipment.
                ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8);
            } else {
                ControladorEtapas.setVisibilidadeCards(0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
            }
        } else if (!etapas.getFechamento()) {
            // Closings without movement skip the mapping card and open on serial/MAC or
            // observation, or on the images while a photo is in progress.
            if (!tirandoFoto) {
                mostrarSerialMacOuObservacao();
            } else {
                ControladorEtapas.setVisibilidadeCards(8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
            }

            // Without movement nothing comes before the observation, so it has no back button.
            ControladorEtapas.setVisibilidadeEtapas(0, 0, 0, 0, 0,
                    0, 0, 8, 0, 0,
                    8, 0);

            // The advance button reads as finishing, matching the closings without movement.
            ControladorEtapas.setTextoAvancarPreview(getString(R.string.finalziar_atendimento));

            avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
        } else {
            mostrarPreviewFechamento();
        }
    }

    private void mostrarSerialMacOuObservacao() {
        // Depends on the sale flag that buscarServicos sets.
        if (etapas.getSerialVenda()) {
            ControladorEtapas.mostrarCard(ControladorEtapas.Card.SerialMacFechamentoCard.getId());
        } else {
            ControladorEtapas.mostrarCard(ControladorEtapas.Card.ObservacaoFechamento.getId());
        }
    }

    private void configurarListas() {
        // Each list adapter receives the activity's list object, so additions made here appear
        // after notifyDataSetChanged.
        equipamentosLista.setAdapter(new EquipamentosListaAdapter(equipamentosSelecionados, this));
        equipamentosLista.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        materiaisLista.setAdapter(new MateriaisListaAdapter(materiaisSelecionados, this));
        materiaisLista.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        equipamentosClienteLista.setAdapter(new EquipamentoClienteAdapter(equipamentosCliente, this));
        equipamentosClienteLista.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // The services adapter gets both the selected and the available lists.
        servicosLista.setAdapter(new ServicosListaAdapter(servicosSelecionados, this, servicosDisponiveis));
        servicosLista.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    //region Caixa, saida e ONU

    /**
     * The ONU identifier follows the MAC/serial choice, the model the model spinner when models are
     * in use. Box and output are kept in the closing data as the fibre installation keeps them for
     * the activation.
     */
    private void guardarDadosOnu() {
        dadosFechamento.setLacre(lacre.getText().toString().trim());
        // tipoMacOuSerial decides which field becomes the ONU identifier. For example, with
        // "Serial" chosen, the serial field's text is stored in the MAC property.
        if (tipoMacOuSerial.equals("Mac")) {
            dadosFechamento.setMacOnu(macOnuText.getText().toString().trim());
        } else {
            dadosFechamento.setMacOnu(serialOnuText.getText().toString().trim());
        }
        // With models in use and none picked, the description becomes null, which
        // dadosOnuCompletos rejects when the order has suppliers.
        if (utilizaModeloOnu) {
            dadosFechamento.getModeloEquipamento().setDescricao(
                    modeloOnuSelecionado != null ? modeloOnuSelecionado.getDescricao() : null);
        } else {
            dadosFechamento.getModeloEquipamento().setDescricao(modeloEquipamento.getText().toString().trim());
        }
        if (fornecedorSelecionado != null) {
            dadosFechamento.getModeloEquipamento().setIdFornecedor(fornecedorSelecionado.getId());
        }
        // The output code is stored only when a reserved output at a non-condominium address has
        // both confirmations. Otherwise the saved code stays as it was.
        if (atendimento.getReservaSaida() && !atendimento.getEnderecoContrato().isCondominio()
                && caixaConfirmada && saidaConfirmada) {
            dadosFechamento.setCodSaida(atendimento.getDadosMapeamento().getCodSaida());
        }
    }

    /**
     * Complete when the box and output are confirmed (or need no confirming) and the seal and ONU
     * identifier are given, with the model when the order has suppliers.
     */
    private boolean dadosOnuCompletos() {
        // For example, with a reserved output, a saved output code, both confirmations, seal
        // "123", a MAC, model "X" and supplier id 5, the data is complete. A blank seal makes it
        // incomplete.
        return (!atendimento.getReservaSaida() || atendimento.getEnderecoContrato().isCondominio()
                || (dadosFechamento.getCodSaida() != null && caixaConfirmada && saidaConfirmada))
                && preenchido(dadosFechamento.getLacre())
                && preenchido(dadosFechamento.getMacOnu())
                && (atendimento.getFornecedorEquipamentos() == null || atendimento.getFornecedorEquipamentos().isEmpty()
                || (preenchido(dadosFechamento.getModeloEquipamento().getDescricao())
                && dadosFechamento.getModeloEquipamento().getIdFornecedor() != null));
    }

    public void lacreModeloEquipamentoChanged(CharSequence charSequence) {
        // Only non-blank text is stored, untrimmed. Clearing the field keeps the last stored seal
        // in dadosFechamento.
        if (!lacre.getText().toString().trim().equals("")) {
            dadosFechamento.setLacre(lacre.getText().toString());
            salvarDadosFechamento();
        }
        // With ONU models in use, the free-text model is ignored even if it holds text.
        if (!utilizaModeloOnu && !modeloEquipamento.getText().toString().trim().equals("")) {
            dadosFechamento.getModeloEquipamento().setDescricao(modeloEquipamento.getText().toString());
            salvarDadosFechamento();
        }
    }

    public void onMacOuSerialSelecionado(Integer posicao) {
        // Position 1 is Serial; any other position counts as Mac.
        if (posicao.equals(1)) {
            tipoMacOuSerial = "Serial";
            macTextLayout.setVisibility(View.GONE);
            serialTextLayout.setVisibility(View.VISIBLE);
        } else {
            tipoMacOuSerial = "Mac";
            macTextLayout.setVisibility(View.VISIBLE);
            serialTextLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the supplier in the closing's equipment model, loads its ONU models and shows the
     * provisioning button for a supplier that provisions.
     */
    public void selecionarFornecedor(Integer posicao) {
        dadosFechamento.setPosicaoFornecedor(posicao);
        // The supplier is read from the spinner so it matches what is shown.
        fornecedorSelecionado = (FornecedorEquipamento) fornecedorSpinner.getItemAtPosition(posicao);
        dadosFechamento.getModeloEquipamento().setIdFornecedor(fornecedorSelecionado.getId());
        salvarDadosFechamento();

        // Does nothing unless models are in use, since carregarModelosOnu checks utilizaModeloOnu.
        carregarModelosOnu(fornecedorSelecionado.getDescricao());

        provisionarEquipamento.setVisibility(fornecedorSelecionado.isProvisiona() ? View.VISIBLE : View.GONE);
    }

    public void selecionarModeloOnu(Integer posicao) {
        // The item comes from the adapter set by carregarModelosOnu's last answer.
        modeloOnuSelecionado = (ModeloOnu) modeloOnuSpinner.getItemAtPosition(posicao);
    }

    public void confirmarCaixaEvent() {
        // Confirmation needs a box description. The confirmation lives in memory until
        // guardarDadosOnu stores the output code.
        if (preenchido(atendimento.getDadosMapeamento().getDescricaoCaixa())) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.confirma_caixa))
                    .setMessage(String.format("Confirma que a caixa escolhida é: '%s'",
                            atendimento.getDadosMapeamento().getDescricaoCaixa()))
                    .setPositiveButton(getString(R.string.confirmar), (dialog, which) -> {
                        confirmadoCaixa.setVisibility(View.VISIBLE);
                        confirmarCaixa.setVisibility(View.GONE);
                        caixaConfirmada = true;
                    })
                    .setNegativeButton(getString(R.string.cancelar), null)
                    .show();
        } else {
            Functions.alertInfor(drawer, getString(R.string.validar_caixa_msg));
        }
    }

    public void confirmarSaidaEvent() {
        if (preenchido(atendimento.getDadosMapeamento().getDescricaoSaida())) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.confirmacao_saida))
                    .setMessage(String.format("Confirma que a saida escolhida é: '%s'",
                            atendimento.getDadosMapeamento().getDescricaoSaida()))
                    .setPositiveButton(getString(R.string.confirmar), (dialog, which) -> {
                        confirmadoSaida.setVisibility(View.VISIBLE);
                        confirmarSaida.setVisibility(View.GONE);
                        saidaConfirmada = true;
                    })
                    .setNegativeButton(getString(R.string.cancelar), null)
                    .show();
        } else {
            // Without an output the technician is sent to the change-box dialog to pick one.
            Functions.alertInfor(drawer, "Não possui Saida, Adicione uma saida no Alterar Caixa.");
        }
    }

    /**
     * Changes the box (or adds one to an order without mapping): the technician chooses whether to
     * search near the contract or near the device.
     */
    public void alterarCaixaEvent() {
        // A mapping with a box means changing it, with a reason; without one the box is added.
        boolean alterar = preenchido(atendimento.getDadosMapeamento().getDescricaoCaixa());
        Dialog selecionaCaixaDialog = new Dialog(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_obtencao_caixa, null);
        dialogView.findViewById(R.id.cliente).setOnClickListener(view -> {
            selecionaCaixaDialog.dismiss();
            // The customer option searches near the contract and the technician option near the
            // device, the isErro flag of buscarCaixas.
            buscarCaixas(alterar, false);
        });
        dialogView.findViewById(R.id.tecnico).setOnClickListener(view -> {
            selecionaCaixaDialog.dismiss();
            buscarCaixas(alterar, true);
        });
        selecionaCaixaDialog.setContentView(dialogView);
        selecionaCaixaDialog.show();
    }

    /**
     * Boxes near the contract, or near the device (isErro); a contract without coordinates takes
     * the device's. With no box found, or no answer, the search is retried once near the device.
     */
    private void buscarCaixas(boolean alterar, boolean isErro) {
        // The loading dialog closes in both callbacks.
        alertaCarregandoCaixa.show();

        // The device position overwrites the contract's coordinates and is saved, but only when a
        // fix exists. Without one, the contract's own coordinates, possibly blank, are sent.
        if ((isErro || !preenchido(atendimento.getEnderecoContrato().getLatitude())) && localizacaoAtual != null) {
            atendimento.getEnderecoContrato().setLatitude(String.format("%s", localizacaoAtual.getLatitude()));
            atendimento.getEnderecoContrato().setLongitude(String.format("%s", localizacaoAtual.getLongitude()));
            salvarAtendimento();
        }

        BuscaServicosApi.buscarCaixas(new CaixaRequest(login,
                        atendimento.getEnderecoContrato().getLatitude(),
                        atendimento.getEnderecoContrato().getLongitude(),
                        atendimento.getIdTipoContrato(),
                        atendimento.getCondominioCM()))
                .enqueue(new Callback<CaixasApi>() {
                    @Override
                    public void onResponse(Call<CaixasApi> call, Response<CaixasApi> response) {
                        alertaCarregandoCaixa.dismiss();
                        // An empty box list is treated like a failed request.
                        if (response.isSuccessful() && response.body() != null && !response.body().getCaixas().isEmpty()) {
                            caixas = response.body().getCaixas();
                            exibirDialogCaixa(alterar);
                        } else {
                            falhaCaixas(getString(R.string.nao_ha_caixa_disponivel_proxima), alterar, isErro);
                        }
                    }

                    @Override
                    public void onFailure(Call<CaixasApi> call, Throwable t) {
                        alertaCarregandoCaixa.dismiss();
                        falhaCaixas(getString(R.string.nao_foi_possivel_obter_caixas), alterar, isErro);
                    }
                });
    }

    private void falhaCaixas(String mensagem, boolean alterar, boolean isErro) {
        Functions.alertInfor(drawer, mensagem);
        // Only a contract-location search is retried. For example, an empty contract search
        // retries near the device; an empty device search only shows the message.
        if (!isErro) {
            buscarCaixas(alterar, true);
        }
    }

    /**
     * The box and output to take: changing asks for the reason (a wrong seal asks for the seal, a
     * box in maintenance for its description and lets the technician report it); adding asks for
     * none.
     */
    private void exibirDialogCaixa(boolean alterar) {
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_alterar_caixa, null);
        Spinner caixaNova = layout.findViewById(R.id.caixaNova);
        Spinner saidaNova = layout.findViewById(R.id.saidaNova);
        Spinner motivo = layout.findViewById(R.id.motivo);
        EditText lacreErrado = layout.findViewById(R.id.lacre);
        EditText manutencao = layout.findViewById(R.id.manutencao);
        TextInputLayout manutencaoLabel = layout.findViewById(R.id.manutencaoLabel);
        TextInputLayout lacreLabel = layout.findViewById(R.id.lacreLabel);
        Button confirmar = layout.findViewById(R.id.alterar);
        Button reportar = layout.findViewById(R.id.reportar);
        ProgressBar reportarProgress = layout.findViewById(R.id.reportarProgress);

        manutencaoLabel.setVisibility(View.GONE);
        lacreLabel.setVisibility(View.GONE);
        reportar.setVisibility(View.GONE);

        // The box spinner lists the boxes kept by buscarCaixas.
        ArrayAdapter<Caixa> adapterCaixa = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, caixas);
        adapterCaixa.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        caixaNova.setAdapter(adapterCaixa);
        caixaNova.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking a box rebuilds the output spinner. saidaSelecionada then follows the
                // outputs spinner.
                caixaSelecionada = caixas.get(position);
                saidas = caixaSelecionada.getSaidas();
                ArrayAdapter<Saida> adapterSaida = new ArrayAdapter<>(FechSupFibraActivity.this,
                        R.layout.layout_item_simples_spinner, saidas);
                adapterSaida.setDropDownViewResource(R.layout.layout_item_simples_spinner);
                saidaNova.setAdapter(adapterSaida);
                saidaNova.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        saidaSelecionada = saidas.get(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Reasons are offered only when changing a box. Adding hides the reason section.
        if (alterar) {
            ArrayAdapter<Justificativa> adapterMotivo = new ArrayAdapter<>(this,
                    R.layout.layout_item_simples_spinner, justificativas);
            adapterMotivo.setDropDownViewResource(R.layout.layout_item_simples_spinner);
            motivo.setAdapter(adapterMotivo);
            motivo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    justificativaSelecionada = justificativas.get(position);
                    // Two reason types change the dialog: a wrong seal asks for the seal found,
                    // and a maintenance reason asks for a description and offers reporting.
                    boolean erro = justificativaSelecionada.getTipo().equals(ConstanteEnum.ERRO.getValor());
                    boolean emManutencao = justificativaSelecionada.getTipo().equals(ConstanteEnum.MANUTENCAO.getValor());
                    lacreLabel.setVisibility(erro ? View.VISIBLE : View.GONE);
                    manutencaoLabel.setVisibility(emManutencao ? View.VISIBLE : View.GONE);
                    reportar.setVisibility(emManutencao ? View.VISIBLE : View.GONE);
                    // For these two reasons confirm starts hidden. Typing the seal shows it for a
                    // wrong seal; for maintenance its visibility is left to
                    // AtivacaoDispatcher.reportarCaixa, which receives the button.
                    confirmar.setVisibility(erro || emManutencao ? View.INVISIBLE : View.VISIBLE);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // A wrong seal can be confirmed once the seal found is typed.
            lacreErrado.addTextChangedListener(new android.text.TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Any non-blank text shows confirm and blank hides it, whichever reason is
                    // selected.
                    confirmar.setVisibility(s.toString().trim().equals("") ? View.INVISIBLE : View.VISIBLE);
                }

                @Override
                public void afterTextChanged(android.text.Editable s) {
                }
            });
        } else {
            layout.findViewById(R.id.motivoLayout).setVisibility(View.GONE);
            ((TextView) layout.findViewById(R.id.titulo)).setText(R.string.adicionar_caixa);
            confirmar.setText(R.string.adicionar);
        }

        Dialog dialog = new Dialog(this);
        dialog.setContentView(layout);
        // The dialog cannot be dismissed by tapping outside, so it closes only through cancel or
        // confirm.
        dialog.setCancelable(false);
        confirmar.setOnClickListener(view -> confirmarCaixaNova(dialog));
        layout.findViewById(R.id.cancelar).setOnClickListener(view -> dialog.dismiss());
        reportar.setOnClickListener(view -> reportarProblemaCaixa(manutencao, reportarProgress, reportar, layout,
                confirmar, motivo));
        dialog.show();
    }

    /**
     * The chosen box and output become the order's mapping; both must be confirmed again.
     */
    private void confirmarCaixaNova(Dialog dialog) {
        // The chosen box and output overwrite the order's mapping.
        atendimento.getDadosMapeamento().setCodCaixa(caixaSelecionada.getCodCaixa());
        atendimento.getDadosMapeamento().setDescricaoCaixa(caixaSelecionada.getDescricaoCaixa());
        atendimento.getDadosMapeamento().setCodSaida(saidaSelecionada.getCodSaida());
        atendimento.getDadosMapeamento().setDescricaoSaida(saidaSelecionada.getDescricaoSaida());
        atendimento.getDadosMapeamento().setNumeroPorta(saidaSelecionada.getNumeroPorta());
        // The integration's location, component and port ids follow the new box and output only
        // when the mapping is integrated.
        if (Boolean.TRUE.equals(atendimento.getDadosMapeamento().isIntegraConnectMaster())) {
            atendimento.getDadosMapeamento().setIdLocationCM(caixaSelecionada.getIdLocationCM());
            atendimento.getDadosMapeamento().setIdComponenteCM(caixaSelecionada.getCodCaixa());
            atendimento.getDadosMapeamento().setIdPortaComponenteCM(saidaSelecionada.getCodSaida());
        }
        // Clearing the saved output and both flags forces the technician to confirm the new box
        // and output again.
        dadosFechamento.setCodSaida(null);
        caixaConfirmada = false;
        saidaConfirmada = false;
        salvarAtendimento();
        salvarDadosFechamento();
        // Refreshes the descriptions before atualizarCamposSaida shows the confirm buttons for
        // them.
        preencherDadosMapeamento();
        atualizarCamposSaida();
        dialog.dismiss();
    }

    /**
     * Reports a box in maintenance, with its description, to the monitoring team.
     */
    private void reportarProblemaCaixa(EditText manutencao, ProgressBar reportarProgress, Button reportar,
                                       View layout, Button alterar, Spinner motivo) {
        // A maintenance report requires a description.
        if (!manutencao.getText().toString().trim().equals("")) {
            reportarProgress.setVisibility(View.VISIBLE);
            // Disabled so a second tap cannot send the report twice while it is in flight.
            reportar.setEnabled(false);
            String mensagem = FechamentoRegras.montarMensagemManutencao(
                    atendimento.getDadosMapeamento().getCodCaixa(),
                    atendimento.getDadosMapeamento().getDescricaoCaixa(),
                    atendimento.getDadosMapeamento().getCodSaida(),
                    atendimento.getDadosMapeamento().getDescricaoSaida(),
                    manutencao.getText().toString(),
                    login.getNomeTecnico(),
                    login.getUsuario(),
                    DataUtil.agora());
            ReclamacaoCaixa reclamacao = new ReclamacaoCaixa(login, mensagem, login.getCodTecnico(),
                    atendimento.getDadosMapeamento().getCodSaida(), atendimento.getIdTecnologia());
            // The dialog views are passed to AtivacaoDispatcher.reportarCaixa.
            AtivacaoDispatcher.reportarCaixa(layout, reportar, alterar, reclamacao, motivo, manutencao, reportarProgress);
        } else {
            Functions.alertInfor(layout, getString(R.string.motivo_manutencao));
        }
    }

    public void setJustificativas(List<Justificativa> justificativas) {
        // Replaces the list reference. A dialog already open keeps the adapter it was built with.
        this.justificativas = justificativas;
    }

    /**
     * The technician's equipment with a MAC; the one picked fills the ONU MAC and serial.
     */
    public void selecionarOnuEvent() {
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_selecionar_onu, null);
        RecyclerView list = layout.findViewById(R.id.listOnu);
        Dialog dialog = new Dialog(this);
        dialog.setContentView(layout);
        dialog.setCancelable(false);
        // The adapter receives the ONU picked last so it can mark it.
        list.setAdapter(new OnuRecyclerAdapter(equipamentosOnu, this, onuSelecionada));
        list.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        list.scrollToPosition(posicaoOnu);
        layout.findViewById(R.id.cancelar).setOnClickListener(view -> dialog.dismiss());
        layout.findViewById(R.id.confirmar).setOnClickListener(view -> {
            OnuRecyclerAdapter adapter = (OnuRecyclerAdapter) list.getAdapter();
            // Confirming without a selection only closes the dialog.
            if (adapter.getOnuSelecionada() != null) {
                onuSelecionada = adapter.getOnuSelecionada();
                posicaoOnu = adapter.getPosicaoSelecionada();
                // Dashes and spaces become colons. For example, "AA-BB-CC-DD-EE-FF" becomes
                // "AA:BB:CC:DD:EE:FF".
                macOnuText.setText(onuSelecionada.getMac().replace("-", ":").replace(" ", ":"));
                serialOnuText.setText(onuSelecionada.getSerialNumber());
            }
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Reads the ONU's MAC from its barcode into the MAC field.
     */
    public void abrirLeitorEvent() {
        // Clearing leitorAtivo sends the read code to macOnuText in onActivityResult.
        leitorAtivo = false;
        LeitorCodigoBarras.iniciarLeitura(this);
    }

    public void provisionarEquipamentoEvent() {
        // The dialog cannot be cancelled. Answering no sets naoProvisionado in etapas, which is
        // persisted on the next salvarEtapas.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.atencao)
                .setMessage(R.string.voce_deseja_realizar_provisionamento)
                .setPositiveButton(R.string.sim, (dialog, which) -> realizarProvisionamento())
                .setNegativeButton(R.string.n_o, (dialog, which) -> etapas.setNaoProvisionado(true))
                .show();
    }

    private void realizarProvisionamento() {
        // Without a mapping the box id is null.
        String idCaixa = atendimento.getDadosMapeamento() != null ? atendimento.getDadosMapeamento().getCodCaixa() : null;
        RealizaProvisionamento.newInstance(this, atendimento.getCodAtendimento(), atendimento.getNomeCliente(),
                        atendimento.getWifiUsuario(), atendimento.getWifiSenha(), false,
                        fornecedorSelecionado.getTipoEquipamento(), atendimento.getFornecedorEquipamentos(),
                        atendimento.getCodContrato(), atendimento.getEnderecoContrato().getIdCidade(), idCaixa,
                        modeloOnuSelecionado, utilizaModeloOnu)
                .show(getSupportFragmentManager(), "");
    }

    public Date getUltimoProvisionamento() {
        return atendimento.getUltimoProvisionamento();
    }

    public void setUltimoProvisionamento(Date ultimoProvisionamento) {
        // Saved at once, so the provisioning time survives a restart.
        atendimento.setUltimoProvisionamento(ultimoProvisionamento);
        salvarAtendimento();
    }

    /**
     * Asks the server, once, to authorise swapping the customer's equipment; the mapping card
     * cannot be left while the answer is awaited or was a refusal.
     */
    public void trocouEquipamentoEvent() {
        if (!trocaAutorizada) {
            alertaTrocaEquipamento.show();
            // INVISIBLE rather than GONE keeps the layout while the technician cannot leave the
            // card.
            avancarDadosMapeamento.setVisibility(View.INVISIBLE);
            AtivacaoDispatcher.autorizarTrocaEquipamento(this, login);
        } else {
            Functions.alertInfor(drawer, getString(R.string.autorizacao_realizada));
        }
    }

    public void mostrarResultadoAutorizacao(String mensagem, boolean erro) {
        // The result is shown in a dialog that cannot be cancelled.
        alertaTrocaEquipamento.dismiss();
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.atencao)
                .setMessage(mensagem)
                .setPositiveButton(R.string.btn_ok, null)
                .show();
        // On an error the flag stays false and the advance button stays hidden, so the swap can be
        // requested again.
        if (!erro) {
            trocaAutorizada = true;
            avancarDadosMapeamento.setVisibility(View.VISIBLE);
        }
    }
    //endregion

    /**
     * Closing types that validate the mapping need the box, output, seal and ONU; the ONU goes to
     * the order too. A provisioning supplier then leads to the connection check, the others to
     * the images or the stock movements.
     */
    public void avancarDadosMapeamentoEvent() {
        if (fechamento.getValidaMapeamento()) {
            // The fields are stored first, so the completeness check reads what is on screen.
            guardarDadosOnu();

            if (!dadosOnuCompletos()) {
                Functions.alertInfor(drawer, "Você deve preencher todos os campos.");
                return;
            }

            // The ONU identifier becomes the order's ONU MAC, whether it came from the MAC or the
            // serial field.
            atendimento.setMac_onu(dadosFechamento.getMacOnu());
        }

        // The mapping step counts as done even for closing types that do not validate the mapping.
        etapas.setDadosMapeamento(true);

        salvarAtendimento();
        salvarEtapas();
        salvarDadosFechamento();

        // With a provisioning supplier the connection card opens in its waiting state.
        if (fornecedorSelecionado != null && fornecedorSelecionado.isProvisiona()) {
            testandoConexao = true;
            errorConexaoLabel.setVisibility(View.GONE);
            errorVerificaConexao.setVisibility(View.GONE);
            testeConexaoLayout.setVisibility(View.VISIBLE);
            verficarNovamente.setVisibility(View.GONE);
            voltarVerificaConexao.setVisibility(View.GONE);
            // The second argument is 0 (View.VISIBLE), so only the connection card shows.
            ControladorEtapas.setVisibilidadeCards(8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        } else {
            proximaEtapaConexao();
        }
    }

    private void proximaEtapaConexao() {
        // Leaving the connection step clears its flag before the next card is chosen.
        testandoConexao = false;
        // Required images not yet sent come before the stock movements.
        if (fechamento.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
            tirandoFoto = true;
            ControladorEtapas.setVisibilidadeCards(8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        } else {
            avancarMovimentacao();
        }
    }

    /**
     * The customer's connection must answer: the device on the customer's Wi-Fi reaches the
     * server. Without it the error and the retry show.
     */
    public void avancarTesteConexaoEvent() {
        // The check needs the device on Wi-Fi. Without it, a dialog shows and nothing else
        // happens.
        if (!Functions.isConectadoWifi(this)) {
            Functions.DialogPers(this, "Você deve estar conectado no WiFi para poder continuar.", "OK");
            return;
        }

        alertaVerificandoConexao.show();

        // Any HTTP response, whatever its status, counts as a working connection. Only onFailure
        // shows the error.
        VersaoApi.buscarVersao().enqueue(new Callback<Versao>() {
            @Override
            public void onResponse(Call<Versao> call, Response<Versao> response) {
                alertaVerificandoConexao.dismiss();
                proximaEtapaConexao();
            }

            @Override
            public void onFailure(Call<Versao> call, Throwable t) {
                alertaVerificandoConexao.dismiss();
                testeConexaoLayout.setVisibility(View.GONE);
                errorConexaoLabel.setVisibility(View.VISIBLE);
                errorVerificaConexao.setVisibility(View.VISIBLE);
                // The exception message is shown to the technician as is.
                errorVerificaConexao.setText(t.getMessage());
                verficarNovamente.setVisibility(View.VISIBLE);
                voltarVerificaConexao.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Only resets the card to its waiting state. The check runs again when the technician taps
     * advance.
     */
    public void verificarNovamenteEvent() {
        testeConexaoLayout.setVisibility(View.VISIBLE);
        errorConexaoLabel.setVisibility(View.GONE);
        errorVerificaConexao.setVisibility(View.GONE);
        verficarNovamente.setVisibility(View.GONE);
        voltarVerificaConexao.setVisibility(View.GONE);

        testandoConexao = true;
    }

    public void voltarTesteConexaoEvent() {
        testandoConexao = false;

        ControladorEtapas.setVisibilidadeCards(0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
    }

    public void voltarImagemEvent() {
        // Closings without movement came to the images from serial/MAC or observation, so that is
        // where back leads.
        if (!FechamentoRegras.permiteMovimentacao(fechamento)) {
            mostrarSerialMacOuObservacao();
        } else {
            ControladorEtapas.setVisibilidadeCards(0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        }

        tirandoFoto = false;
    }

    /**
     * Required types must all be there; the photos taken are sent, and with none (when not
     * required) the flow goes on to the movements or the preview.
     */
    public void avancarImagemEvent() {
        // possuiTiposObrigatorios checks the types of the photos taken against the closing's
        // required types.
        boolean permitido = ImagemUtil.possuiTiposObrigatorios(fechamento.getImagensFechamento(), tiposFotos);

        if (fechamento.getImagensConclusaoVisita() && !permitido) {
            Functions.alertInfor(drawer, getString(R.string.voce_deve_todos_tipos_imagens));
        } else if (imagens.size() > 0) {
            // Hidden so a second tap cannot send twice. getAvancarImagem exposes it to code
            // outside the activity.
            avancarImagem.setVisibility(View.GONE);

            alertaAnexarImagens.show();

            // The send runs through SapDispatcher.enviarImagens, and what follows a send is
            // handled outside this method.
            SapDispatcher.enviarImagens(this, login, atendimento, imagens);
        } else {
            // Without photos, and with none required, the image step ends here.
            tirandoFoto = false;
            if (FechamentoRegras.permiteMovimentacao(fechamento)) {
                avancarMovimentacao();
            } else {
                preencherPreview();
                ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
            }
        }
    }

    public void voltarEquipamentoEvent() {
        // An OPCIONAL equipment rule leads back to its yes/no question; the other rules go back to
        // the mapping.
        if (atendimento.getRegraMovimentacao().getMovimentaEquipamento()
                .equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        } else {
            voltarParaDadosMapeamento();
        }
    }

    public void avancarEquipamentoEvent() {
        // An empty list is accepted when the order has a docEntry.
        if (equipamentosSelecionados.size() < 1 && atendimento.getDocEntry() == null) {
            Functions.alertInfor(drawer, getString(R.string.movimentacao_equipamento_alert));
        } else {
            dadosFechamento.setMovimentaEquipamento(true);
            avancarMaterialOuCliente();
        }
    }

    /**
     * The first later movement whose rule is not NAO: SIM opens its list, OPCIONAL its question.
     */
    private void avancarMaterialOuCliente() {
        // For example, a material rule of "opcional" opens the question card and "sim" opens the
        // list. With "nao", or an order that does not move stock, the customer-equipment step is
        // considered next.
        if (atendimento.getMovimentaEstoqueAtendimento() && !regra(atendimento.getRegraMovimentacao().getMovimentaMaterial(), OpcaoMovimentacaoEnum.NAO)) {
            if (regra(atendimento.getRegraMovimentacao().getMovimentaMaterial(), OpcaoMovimentacaoEnum.SIM)) {
                dadosFechamento.setMovimentaMaterial(true);
                abrirMovimentacaoMaterial();
                ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8);
            } else {
                ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8);
            }
        } else {
            avancarEquipamentoClienteOuFim();
        }
    }

    private void avancarEquipamentoClienteOuFim() {
        if (atendimento.getMovimentaEstoqueAtendimento() && !regra(atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente(), OpcaoMovimentacaoEnum.NAO)) {
            if (regra(atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente(), OpcaoMovimentacaoEnum.SIM)) {
                dadosFechamento.setMovimentaEquipamentoCliente(true);
                carregarEquipamentosCliente();
                ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
            } else {
                ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
            }
        } else {
            mostrarSerialMacOuObservacao();
        }
    }

    private static boolean regra(String movimenta, OpcaoMovimentacaoEnum opcao) {
        // Case-insensitive comparison with the enum name, so "Sim" matches SIM.
        return movimenta.equalsIgnoreCase(opcao.name());
    }

    public void voltarMaterialEvent() {
        // Back goes to the material question when it was optional, otherwise to the equipment step
        // when it exists, otherwise to the mapping.
        if (regra(atendimento.getRegraMovimentacao().getMovimentaMaterial(), OpcaoMovimentacaoEnum.OPCIONAL)) {
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8);
        } else if (!regra(atendimento.getRegraMovimentacao().getMovimentaEquipamento(), OpcaoMovimentacaoEnum.NAO)) {
            mostrarMovimentacaoEquipamento();
        } else {
            voltarParaDadosMapeamento();
        }
    }

    public void avancarMaterialEvent() {
        // As for equipment, an empty list is accepted when the order has a docEntry.
        if (materiaisSelecionados.size() < 1 && atendimento.getDocEntry() == null) {
            Functions.alertInfor(drawer, getString(R.string.movimentacao_material_alert));
        } else {
            avancarEquipamentoClienteOuFim();
        }
    }

    /**
     * For UPGRADE_DOWNGRADE the customer's equipment comes from the old contract.
     */
    private void abrirContrato() {
        // For UPGRADE_DOWNGRADE the old contract's code is used.
        Long codContrato = atendimento.getTipoServico().equalsIgnoreCase(TipoServicoEnum.UPGRADE_DOWNGRADE.getValor())
                ? atendimento.getCodContratoAntigo() : atendimento.getCodContrato();
        if (login.getIntegraSap()) {
            ContratoService.buscarEquipamentosClienteSap(this, login, atendimento.getCodCliente(), codContrato);
        } else {
            ContratoService.buscarEquipamentosCliente(codContrato, this);
        }
    }

    public void voltarObservacaoFechamentoEvent() {
        if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            // Back goes to the latest earlier movement whose rule is not NAO. Closings without
            // movement do nothing here, since their back button is hidden.
            if (!atendimento.getMovimentaEstoqueAtendimento()) {
                voltarParaDadosMapeamento();
            } else if (!regra(atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente(), OpcaoMovimentacaoEnum.NAO)) {
                mostrarMovimentacaoEquipamentoCliente();
            } else if (!regra(atendimento.getRegraMovimentacao().getMovimentaMaterial(), OpcaoMovimentacaoEnum.NAO)) {
                mostrarMovimentacaoMaterial();
            } else if (!regra(atendimento.getRegraMovimentacao().getMovimentaEquipamento(), OpcaoMovimentacaoEnum.NAO)) {
                mostrarMovimentacaoEquipamento();
            } else {
                voltarParaDadosMapeamento();
            }
        }
    }

    /**
     * A non-blank observation is required. Charged services come next when the closing charges
     * the visit; then the preview, or for closings without movement the images still required.
     */
    public void avancarObservacaoFechamentoEvent() {
        if (!obsFechamentoInsCon.getText().toString().trim().equals("")) {
            // Stored untrimmed and saved at once.
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());

            salvarDadosFechamento();

            if (Functions.hasExibeCobranca(fechamento, atendimento)) {
                ControladorEtapas.mostrarCard(ControladorEtapas.Card.ServicoCobrancaCard.getId());
            } else {
                mostrarImagensOuPreview();
            }
        } else {
            Functions.alertInfor(drawer, getString(R.string.deve_fornecer_observacao));
        }
    }

    private void mostrarImagensOuPreview() {
        // Only closings without movement take their images here, because the others took them
        // before the movements.
        if (!FechamentoRegras.permiteMovimentacao(fechamento)
                && !etapas.getAnexarImagem() && fechamento.getImagensConclusaoVisita()) {
            tirandoFoto = true;
            voltarImagem.setVisibility(View.VISIBLE);
            ControladorEtapas.setVisibilidadeCards(8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        } else {
            preencherPreview();
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
        }
    }

    public void avancarServicoEvent() {
        // The ids are only kept in memory here; onPause or montarDadosFechamento save them.
        List<Long> servicosIds = new ArrayList<>();

        for (Servico servico : servicosSelecionados) {
            servicosIds.add(servico.getIdServico());
        }

        // montarDadosFechamento reads these ids to decide the charge.
        dadosFechamento.setServicosIds(servicosIds);

        mostrarImagensOuPreview();
    }

    public void voltarServicoEvent() {
        ControladorEtapas.mostrarCard(ControladorEtapas.Card.ObservacaoFechamento.getId());
    }

    public void adicionarServicoEvent() {
        // The selection dialog receives both lists and updates servicosLista.
        ServicoSelecaoUtil.abrirSelecaoServico(this, fechamento, servicosDisponiveis, servicosSelecionados, servicosLista);
    }

    public void voltarPreviewFechamentoEvent() {
        // Back goes to the images when a closing without movement still needs them, otherwise to
        // serial/MAC or observation.
        if (!FechamentoRegras.permiteMovimentacao(fechamento) && !etapas.getAnexarImagem()
                && fechamento.getImagensConclusaoVisita()) {
            tirandoFoto = true;
            voltarImagem.setVisibility(View.VISIBLE);
            ControladorEtapas.setVisibilidadeCards(8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        } else {
            mostrarSerialMacOuObservacao();
        }
    }

    /**
     * The technician confirms the data; only then is the closing put together.
     */
    public void avancarPreviewFechamentoEvent() {
        // Cancelling does nothing, and the technician stays on the preview.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.confirmar_dados))
                .setMessage(getString(R.string.confrimar_dados_fechamento))
                .setPositiveButton(getString(R.string.confirmar), (dialog, which) -> iniciarSalvarFechamento())
                .setNegativeButton(getString(R.string.cancelar), (dialog, which) -> {
                })
                .show();
    }

    public void assinarNovamenteEvent() {
        // No new request while a signature capture is active.
        if (!assinaturaAtiva) {
            AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
        }
    }

    public void finalizarAtendimentoEvent() {
        // Sending needs a signature file. The dispatcher sends it, and the loading dialog stays up
        // meanwhile.
        if (assinado) {
            alertaAnexarAssinatura.show();

            SapDispatcher.enviarAssinatura(this, login, atendimento, assinaturaImagem);
        } else {
            Functions.alertInfor(drawer, getString(R.string.deve_assinar_finalizar_atendimento));
        }
    }

    /**
     * The picked equipment, read again from the technician's stock, joins the movement when the
     * order's rule allows it; it then leaves the suggestions.
     */
    public void adicionaEquipamentoEvent() {
        // Both a picked item and non-blank text are required, so typing alone adds nothing.
        if (equipamentoSelecionado != null && !equipamentosAutoComplete.getText().toString().trim().equals("")) {
            // Read again from the technician's stock. If it is no longer there, nothing is added
            // and no message shows.
            Equipamento equipamento =
                    EquipamentoRepository.buscarDoTecnico(login.getCodTecnico(), equipamentoSelecionado.getCodProduto());

            if (equipamento != null) {
                boolean permiteVariasMovMesmoTipoEquip = atendimento.getRegraMovimentacao().isPermiteVariasMovMesmoTipoEquip();

                // When validation fails, a message shows only if the rule forbids several
                // movements of the same type.
                if (Functions.validaMovimentacaoEquipamento(equipamento, equipamentosSelecionados,
                        permiteVariasMovMesmoTipoEquip, login.getIntegraSap())) {
                    equipamentosSelecionados.add(equipamento);
                    // The item leaves the suggestions; removerEquipamento puts it back.
                    equipamentosAdapter.remove(equipamentoSelecionado);
                    equipamentosAutoComplete.setText("");
                } else if (!permiteVariasMovMesmoTipoEquip) {
                    Functions.DialogPers(this, getString(R.string.nao_permitido_mov_equipamento_tipo),
                            getString(R.string.btn_ok));
                }
            }

            ((EquipamentosListaAdapter) Objects.requireNonNull(equipamentosLista.getAdapter()))
                    .atualizarLista(equipamentosSelecionados);
            Objects.requireNonNull(equipamentosLista.getAdapter()).notifyDataSetChanged();
        } else {
            Functions.alertInfor(drawer, getString(R.string.voce_deve_selecionar_equipamento_primeiro));
        }
    }

    public void selecionarMaterialEvent() {
        SelecaoMaterialUtil.abrirSelecaoMaterial(this, atendimento.getFilialSapTecnico());
    }

    /**
     * A barcode read from here goes to the equipment movement, not to the ONU MAC.
     */
    public void abrirLeitorMovEquipEvent() {
        leitorAtivo = true;
        LeitorCodigoBarras.iniciarLeitura(this);
    }

    /**
     * One radio button per photo type, the types the closing requires marked; camera or gallery.
     */
    private void mostrarDialogoImagem() {
        Dialog imageDialog = new Dialog(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_selecionar_imagem, null);

        RadioGroup radioGroup = dialogView.findViewById(R.id.radioGroup);

        List<RadioButton> radioButtons = new ArrayList<>();

        // One radio button per default image type, from Functions.getTiposImagensPadroes.
        for (String tipo : tiposImagens) {
            RadioButton radioButton = new RadioButton(this);

            // Required types get a suffix, which tipoEscolhido strips.
            if (fechamento.getImagensFechamento() != null && fechamento.getImagensFechamento().contains(tipo)) {
                radioButton.setText(String.format("%s (*OBRIGATÓRIO)", tipo));
            } else {
                radioButton.setText(tipo);
            }

            radioGroup.addView(radioButton);
            radioButtons.add(radioButton);
        }

        dialogView.findViewById(R.id.galeria).setOnClickListener(view -> {
            String tipo = tipoEscolhido(radioButtons, radioGroup);
            if (tipo != null) {
                abrirGaleria(tipo);
                imageDialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.tirarFoto).setOnClickListener(view -> {
            String tipo = tipoEscolhido(radioButtons, radioGroup);
            if (tipo != null) {
                abrirCamera(tipo);
                imageDialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.cancelar).setOnClickListener(view -> imageDialog.dismiss());

        imageDialog.setContentView(dialogView);

        // The dialog is sized to the whole display.
        if (imageDialog.getWindow() != null) {
            imageDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.cinza_translucido));

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            imageDialog.getWindow().setLayout(size.x, size.y);
        }

        imageDialog.show();
    }

    /**
     * The checked type without the required mark, "PADRAO" when blank; null, with a warning, when
     * none is checked.
     */
    private String tipoEscolhido(List<RadioButton> radioButtons, RadioGroup radioGroup) {
        for (RadioButton temp : radioButtons) {
            // The checked button is matched by view id.
            if (radioGroup.getCheckedRadioButtonId() == temp.getId()) {
                String texto = temp.getText().toString().replace(" (*OBRIGATÓRIO)", "").trim();
                // For example, "FACHADA (*OBRIGATÓRIO)" gives "FACHADA", and a blank label gives
                // "PADRAO".
                return texto.equals("") ? "PADRAO" : texto;
            }
        }
        Functions.alertInfor(radioGroup, getString(R.string.deve_selecionar_tipo_foto));
        return null;
    }

    private void abrirGaleria(String tipo) {
        // Kept for onActivityResult, since the gallery's result carries no type.
        tipoImagem = tipo;

        Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getIntent.setType("image/*");

        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setType("image/*");

        Intent chooserIntent = Intent.createChooser(getIntent, getString(R.string.selecione_imagem));
        // The chooser offers content pickers first and the media picker as an extra option.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});

        startActivityForResult(chooserIntent, CodigoRequisicaoEnum.GALERIA.getValor());
    }

    public void addImageDocumentoEvent(View view) {
        // The dialog opens only when PermissaoUtil reports the permissions granted.
        if (PermissaoUtil.verificarPermissoes(this, this)) {
            mostrarDialogoImagem();
        }
    }

    public void adicionaEquipamentoClienteEvent() {
        // Takes the spinner's current item rather than the one last reported to
        // selecionarEquipamentoCliente.
        equipamentoClienteSelecionado = (Equipamento) equipamentoCliente.getSelectedItem();

        if (equipamentoClienteSelecionado != null) {
            boolean add = true;

            // Duplicates are found by product code.
            for (Equipamento equ : equipamentosCliente) {
                if (equ.getCodProduto().longValue() == equipamentoClienteSelecionado.getCodProduto().longValue()) {
                    add = false;
                    break;
                }
            }

            if (add) {
                equipamentosCliente.add(equipamentoClienteSelecionado);
            }

            // The item leaves the spinner even when it was a duplicate.
            equipamentosClienteAdapter.remove(equipamentoClienteSelecionado);

            equipamentoClienteSelecionado = null;

            atualizarEquipamentosCliente();
        } else {
            Functions.alertInfor(drawer, getString(R.string.voce_deve_selecionar_equipamento_primeiro));
        }
    }

    private void atualizarEquipamentosCliente() {
        ((EquipamentoClienteAdapter) Objects.requireNonNull(equipamentosClienteLista.getAdapter()))
                .atualizarLista(equipamentosCliente);
        Objects.requireNonNull(equipamentosClienteLista.getAdapter()).notifyDataSetChanged();
    }

    public void voltarEquipamentoClienteEvent() {
        // Leaving the card clears its flag, so later onStart and onActivityResult calls no longer
        // return to it.
        movimentacaoEquipamentoCliente = false;

        if (regra(atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente(), OpcaoMovimentacaoEnum.OPCIONAL)) {
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
        } else if (!regra(atendimento.getRegraMovimentacao().getMovimentaMaterial(), OpcaoMovimentacaoEnum.NAO)) {
            mostrarMovimentacaoMaterial();
        } else if (!regra(atendimento.getRegraMovimentacao().getMovimentaEquipamento(), OpcaoMovimentacaoEnum.NAO)) {
            mostrarMovimentacaoEquipamento();
        } else {
            voltarParaDadosMapeamento();
        }
    }

    public void avancarEquipamentoClienteEvent() {
        // An empty list is accepted when the order has a docEntry.
        if (equipamentosCliente.size() < 1 && atendimento.getDocEntry() == null) {
            Functions.alertInfor(drawer, getString(R.string.movimentacao_equipamento_alert));
        } else {
            movimentacaoEquipamentoCliente = false;
            mostrarSerialMacOuObservacao();
        }
    }

    @SuppressLint("InflateParams")
    private void adicionarPreviewImagem(Bitmap fotoDocumento, int index) {
        View temp = LayoutInflater.from(this).inflate(R.layout.preview_imagem, null);

        // Each thumbnail gets its own view id.
        temp.setId(View.generateViewId());

        ImageView icon = temp.findViewById(R.id.icon);
        ((TextView) temp.findViewById(R.id.tipo)).setText(imagens.get(index).getTipo());
        // The upload icon follows the entry's sent flag.
        icon.setImageDrawable(getDrawable(imagens.get(index).isEnviada() ? R.drawable.ic_ok_upload : R.drawable.ic_no_upload));
        ((ImageView) temp.findViewById(R.id.foto)).setImageBitmap(fotoDocumento);

        // The grid index is read at click time, so after a deletion the tap still opens the
        // matching imagens entry.
        temp.setOnClickListener(view -> mostrarImagemPreview(gridImagens.indexOfChild(view)));

        // Inserted at quantidadeImagens, so thumbnails keep the order of imagens.
        gridImagens.addView(temp, quantidadeImagens);
    }

    /**
     * The photo at that grid position, which may be deleted from here.
     */
    @SuppressLint("InflateParams")
    private void mostrarImagemPreview(int posicao) {
        FotoFechamento foto = imagens.get(posicao);

        Dialog imageDialog = new Dialog(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_preview_imagem, null);

        ((TextView) dialogView.findViewById(R.id.titulo)).setText(
                String.format("Imagem %s: %s", foto.getTipo(), (posicao + 1)));
        dialogView.findViewById(R.id.voltar).setOnClickListener(view -> imageDialog.dismiss());
        dialogView.findViewById(R.id.excluir).setOnClickListener(view -> excluirImagem(posicao, imageDialog));
        ((ImageView) dialogView.findViewById(R.id.imagem)).setImageBitmap(Bitmap.createScaledBitmap(
                BitmapFactory.decodeFile(foto.getArquivo().getAbsolutePath()), 380, 350, true));

        imageDialog.setContentView(dialogView);
        imageDialog.show();
    }

    /**
     * Drops the photo from the saved paths, one entry of its type, the grid and the list.
     */
    private void excluirImagem(int posicao, Dialog imageDialog) {
        String caminho = imagens.get(posicao).getArquivo().getAbsolutePath();

        // Only the first saved entry with this path is removed.
        for (int i = 0; i < imagensSalvas.getImagens().size(); i++) {
            if (imagensSalvas.getImagens().get(i).getCaminho().equals(caminho)) {
                imagensSalvas.getImagens().remove(i);
                break;
            }
        }

        // One occurrence of the type is removed. For example, with two PADRAO photos, deleting one
        // leaves PADRAO among the types.
        tiposFotos.remove(imagens.get(posicao).getTipo());

        salvarImagens();

        // The grid view and the list entry are removed at the same index, keeping them aligned.
        gridImagens.removeViewAt(posicao);
        imagens.remove(posicao);
        quantidadeImagens--;

        // At least one slot is free now, so the add button is shown.
        addImageDocumento.setVisibility(View.VISIBLE);

        imageDialog.dismiss();
    }

    private void iniciarSalvarFechamento() {
        alertaPreviewFechamento.show();

        // Posted to the current thread's queue so the dialog can appear before the assembly runs.
        new Handler().post(this::montarDadosFechamento);
    }

    /**
     * Turns the screen's state into the closing: identifiers, charge, the ONU, box and output for
     * closings that validate the mapping, the movements for closings that allow them, and the
     * justification and observation a rescheduled or a technician's closing carries. It is then
     * confirmed, and either waits for the signature or is sent.
     */
    private void montarDadosFechamento() {
        dadosFechamento.setIdFilialSap(atendimento.getIdFilialSap());
        dadosFechamento.setCentroDeCusto(atendimento.getEnderecoContrato().getCentroDeCusto());
        dadosFechamento.setInicioAtividade(DataUtil.formatarDataEnvio(statusTecnico.getInicioAtividade()));
        dadosFechamento.setCodTecnico(login.getCodTecnico());
        dadosFechamento.setCodFechamento(fechamento.getCodFechamento());

        // Example: a closing that charges visits, is not solved, and the order emits
        // improductive-visit charges gives "S". Otherwise any picked service gives "S" and none
        // gives "N"; a closing that does not charge gives "N".
        if (fechamento.getGeraCobrancaVisita()) {
            if (!fechamento.isSolucionado() && atendimento.isEmiteCobrancaVisitaImprodutiva()) {
                dadosFechamento.setGeraCobranca("S");
            } else {
                dadosFechamento.setGeraCobranca(
                        (dadosFechamento.getServicosIds() != null && dadosFechamento.getServicosIds().size() > 0)
                                ? "S" : "N");
            }
        } else {
            dadosFechamento.setGeraCobranca("N");
        }

        // The integration's ids go with the closing only when it validates the mapping, the order
        // reserves an output and the mapping is integrated.
        if (fechamento.getValidaMapeamento() && atendimento.getReservaSaida()
                && Boolean.TRUE.equals(atendimento.getDadosMapeamento().isIntegraConnectMaster())) {
            dadosFechamento.setIdLocationCM(atendimento.getDadosMapeamento().getIdLocationCM());
            dadosFechamento.setIdComponenteCM(atendimento.getDadosMapeamento().getIdComponenteCM());
            dadosFechamento.setIdPortaComponenteCM(atendimento.getDadosMapeamento().getIdPortaComponenteCM());
        }

        // Closings without movement send no movement lists.
        if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            montarMovimentacoes();
        }

        // An order without a rescheduling justification contributes "".
        String justificativa = atendimento.getJustificativaReagendamento() != null
                ? atendimento.getJustificativaReagendamento() : "";

        // A rescheduling builds the observation from the order's observation, not from the field.
        if (FechamentoRegras.isReagendamento(fechamento)) {
            dadosFechamento.setJustificativa(String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(),
                    justificativa, fechamento.getDescricaoFechamento()));
            dadosFechamento.setObservacao(String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(),
                    atendimento.getObservacao() == null ? "" : atendimento.getObservacao(),
                    fechamento.getDescricaoFechamento()));
        } else if (FechamentoRegras.isAtendimentoRealizado(fechamento)) {
            dadosFechamento.setJustificativa(String.format(ConstanteEnum.TECNICO_REALIZOU_ATENDIMENTO.getValor(),
                    justificativa, login.getNomeTecnico()));
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
        } else {
            dadosFechamento.setJustificativa("");
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
        }

        // The field's text always goes to the technician's observation, whichever branch set the
        // observation.
        dadosFechamento.setObservacaoTecnico(obsFechamentoInsCon.getText().toString());
        dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());

        if (atendimento.getSerialEquipamento() != null) {
            dadosFechamento.setSerialEquipamento(atendimento.getSerialEquipamento());
        }
        if (atendimento.getWifiUsuario() != null) {
            dadosFechamento.setWifiUsuario(atendimento.getWifiUsuario());
        }
        if (atendimento.getWifiSenha() != null) {
            dadosFechamento.setWifiSenha(atendimento.getWifiSenha());
        }

        // Saved before the confirmation flag, so a restart with the flag set finds complete data.
        salvarDadosFechamento();

        // From now on atualizarTelaFechamento goes to the signature or the preview.
        etapas.setFechamento(true);

        tipoFechamento.setEnabled(false);
        cobrancaServico.setEnabled(false);

        salvarEtapas();

        alertaPreviewFechamento.dismiss();

        // A closing that requires a signature shows the signature card. Any other closing is sent
        // straight away.
        if (fechamento.getAssinaturaDigitalObrigatoria()) {
            if (!assinaturaAtiva && !assinado) {
                AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
            }

            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8);
        } else {
            enviarFechamento();
        }
    }

    /**
     * Each movement goes with the closing only when its list is not empty: the full items for SAP,
     * codes otherwise.
     */
    private void montarMovimentacoes() {
        // A material movement counts only with items picked. Otherwise the flag is cleared, even
        // after a yes.
        if (dadosFechamento.isMovimentaMaterial() && !materiaisSelecionados.isEmpty()) {
            if (login.getIntegraSap()) {
                dadosFechamento.setMateriais(materiaisSelecionados);
            } else {
                List<MovimentacaoMaterial> movimentacaoMateriais = new ArrayList<>();
                for (Material mat : materiaisSelecionados) {
                    movimentacaoMateriais.add(new MovimentacaoMaterial(mat.getCodMaterial(), mat.getQuantidadeMaterial()));
                }
                dadosFechamento.setMovimentacaoMateriais(movimentacaoMateriais);
            }
            dadosFechamento.setMovimentaMaterial(true);
        } else {
            dadosFechamento.setMovimentaMaterial(false);
        }

        if (dadosFechamento.isMovimentaEquipamentoCliente() && !equipamentosCliente.isEmpty()) {
            if (login.getIntegraSap()) {
                dadosFechamento.setEquipamentosCliente(equipamentosCliente);
            } else {
                List<MovimentacaoEquipamento> movimentacaoEquipamentosCliente = new ArrayList<>();
                for (Equipamento equi : equipamentosCliente) {
                    // Items with catalogue and product ids are sent in full; the others by product
                    // code only.
                    if (equi.getIdItemCatalogo() != null && equi.getIdProduto() != null) {
                        movimentacaoEquipamentosCliente.add(new MovimentacaoEquipamento(equi.getMac(),
                                equi.getValorCusto(), equi.getIdProduto(), equi.getIdItemCatalogo()));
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

        // Equipment follows the same rule: a yes with an empty list is cleared.
        if (dadosFechamento.isMovimentaEquipamento() && !equipamentosSelecionados.isEmpty()) {
            if (login.getIntegraSap()) {
                dadosFechamento.setEquipamentos(equipamentosSelecionados);
            } else {
                List<MovimentacaoEquipamento> movimentacaoEquipamentos = new ArrayList<>();
                for (Equipamento equi : equipamentosSelecionados) {
                    movimentacaoEquipamentos.add(new MovimentacaoEquipamento(equi.getCodProduto()));
                }
                dadosFechamento.setMovimentacaoEquipamentos(movimentacaoEquipamentos);
            }
            dadosFechamento.setMovimentaEquipamento(true);
        } else {
            dadosFechamento.setMovimentaEquipamento(false);
        }
    }

    private void enviarFechamento() {
        // The dialog stays up while SapDispatcher sends the closing.
        alertaFechamento.show();
        SapDispatcher.enviarFechamento(this, login, dadosFechamento);
    }

    public void selecionarEquipamentoCliente(Integer position) {
        // Only records the item. adicionaEquipamentoClienteEvent reads the spinner again.
        this.equipamentoClienteSelecionado = (Equipamento) equipamentoCliente.getItemAtPosition(position);
    }

    /**
     * Receives the customer's equipment that abrirContrato asked for.
     */
    public void carregarEquipamentosCliente(List<Equipamento> equipamentos) {
        equipamentoCliente.setOnItemSelectedListener(new EquipamentoClienteSelectedListener(this));
        // A new adapter on each call. Items added to equipamentosCliente are removed from it.
        equipamentosClienteAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, equipamentos);
        equipamentoCliente.setAdapter(equipamentosClienteAdapter);
        // Closes the dialog opened by carregarEquipamentosCliente().
        alertaEquipamentosCliente.dismiss();
    }

    public void removerEquipamento(Equipamento equipamento) {
        if (equipamento != null) {
            // The first entry with the same product code is removed.
            for (int index = 0; index < equipamentosSelecionados.size(); index++) {
                if (equipamentosSelecionados.get(index).getCodProduto().longValue() == equipamento.getCodProduto().longValue()) {
                    equipamentosSelecionados.remove(index);
                    break;
                }
            }

            // The item goes back to the suggestions.
            equipamentosAdapter.add(equipamento);
        }

        ((EquipamentosListaAdapter) Objects.requireNonNull(equipamentosLista.getAdapter()))
                .atualizarLista(equipamentosSelecionados);
        Objects.requireNonNull(equipamentosLista.getAdapter()).notifyDataSetChanged();
    }

    public void removerMaterial(Material material) {
        if (material != null) {
            for (int index = 0; index < materiaisSelecionados.size(); index++) {
                // The first material with the same code is removed; nothing is offered back.
                if (materiaisSelecionados.get(index).getCodMaterial().longValue() == material.getCodMaterial().longValue()) {
                    materiaisSelecionados.remove(index);
                    break;
                }
            }
        }

        ((MateriaisListaAdapter) Objects.requireNonNull(materiaisLista.getAdapter()))
                .atualizarLista(materiaisSelecionados);
        Objects.requireNonNull(materiaisLista.getAdapter()).notifyDataSetChanged();
    }

    /**
     * The customer's equipment leaves the list and is offered again in the spinner.
     */
    public void removerEquipamentoCliente(Equipamento equipamento) {
        if (equipamento != null) {
            for (int index = 0; index < equipamentosCliente.size(); index++) {
                if (equipamentosCliente.get(index).getCodProduto().longValue() == equipamento.getCodProduto().longValue()) {
                    equipamentosCliente.remove(index);
                    break;
                }
            }

            // The spinner may never have been filled, for example when the equipment was
            // registered by hand.
            if (equipamentosClienteAdapter != null) {
                equipamentosClienteAdapter.add(equipamento);
            }
        }

        atualizarEquipamentosCliente();
    }

    /**
     * Equipment registered by hand (CadastraEquipamentoRetirada) joins the customer's list.
     */
    public void adicionarEquipamentoCliente(Equipamento equipamento) {
        // Added without the duplicate check that adicionaEquipamentoClienteEvent makes.
        equipamentosCliente.add(equipamento);
        atualizarEquipamentosCliente();
    }

    /**
     * The photo's FotoFechamento and type are added before the camera opens, at the index where
     * onActivityResult looks for them.
     */
    private void abrirCamera(String tipo) {
        // Set first, so returning from the camera lands on the image card.
        tirandoFoto = true;

        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Without a camera app nothing happens.
        if (pictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                // On an IOException the file is null and the camera does not open.
                photoFile = ImagemUtil.criarArquivoImagem(this, tipo, atendimento.getCodContrato());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (photoFile != null) {
                // The photo is shared through a FileProvider URI for the camera app to write into.
                Uri photoURI = FileProvider.getUriForFile(getApplicationContext(),
                        ConstanteEnum.PROVIDER.getValor(), photoFile);

                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                imagens.add(new FotoFechamento(photoFile, tipo));
                tiposFotos.add(tipo);

                // The result arrives in onActivityResult with the FOTO code.
                startActivityForResult(pictureIntent, CodigoRequisicaoEnum.FOTO.getValor());
            }
        }
    }

    /**
     * A barcode goes to the equipment movement or to the ONU MAC; a photo from the camera or the
     * gallery becomes a thumbnail and a saved path. Every result ends on the image card but a
     * barcode, which keeps the card it was read from.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CodigoRequisicaoEnum.COD_BARRAS.getValor()) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

            if (result != null && result.getContents() != null) {
                // Colons are stripped and 12 characters are required. For example,
                // "AA:BB:CC:DD:EE:FF" gives "AABBCCDDEEFF".
                String macAddress = result.getContents().replace(":", "");

                if (macAddress.length() != 12) {
                    Toast.makeText(this, "MAC inválido, tente novamente!", Toast.LENGTH_LONG).show();
                } else if (leitorAtivo) {
                    MacAddressHelper.buscarPorMac(this, macAddress);
                } else {
                    macOnuText.setText(macAddress);
                }
            }
            // A barcode result returns here, so the card switch at the end applies to photos only.
            return;
        }

        // On the customer-equipment card the photo flag is left alone, so that card keeps
        // precedence.
        if (!movimentacaoEquipamentoCliente) {
            tirandoFoto = true;
        }

        try {
            if (resultCode == Activity.RESULT_OK && requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                // The camera entry sits at index quantidadeImagens, added by abrirCamera.
                File image = imagens.get(quantidadeImagens).getArquivo();
                registrarFoto(image);
            } else if (resultCode == Activity.RESULT_OK && requestCode == CodigoRequisicaoEnum.GALERIA.getValor()) {
                // The gallery image is copied to a temporary file and then to a new file named for
                // the type.
                File imagemTemp = ImagemUtil.copiarImagemGaleria(this, data.getData(), tipoImagem, atendimento.getCodContrato());

                if (imagemTemp != null) {
                    File imagemDst = ImagemUtil.criarArquivoImagem(this, tipoImagem, atendimento.getCodContrato());
                    ImagemUtil.copiarArquivo(imagemTemp, imagemDst);

                    imagens.add(new FotoFechamento(imagemDst, tipoImagem));
                    tiposFotos.add(tipoImagem);
                    registrarFoto(imagemDst);
                }
            } else if (requestCode == CodigoRequisicaoEnum.FOTO.getValor() && imagens.size() > quantidadeImagens) {
                imagens.remove(quantidadeImagens);
                tiposFotos.remove(quantidadeImagens);
            }
        } catch (Exception e) {
            e.printStackTrace();

            // On an exception the same entry is dropped, so imagens and the grid stay aligned.
            if (requestCode == CodigoRequisicaoEnum.FOTO.getValor() && imagens.size() > quantidadeImagens) {
                imagens.remove(quantidadeImagens);
                tiposFotos.remove(quantidadeImagens);
            }
        }

        // The third argument is 0 (View.VISIBLE), so every photo result ends on the image card.
        ControladorEtapas.setVisibilidadeCards(8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
    }

    /**
     * The new photo's thumbnail, and its path saved at once so a restart restores it.
     */
    private void registrarFoto(File imagem) {
        adicionarPreviewImagem(miniatura(imagem), quantidadeImagens);

        quantidadeImagens++;

        if (quantidadeImagens >= limiteImagens) {
            addImageDocumento.setVisibility(View.GONE);
        }

        // The path is added and saved at once, unsent, for carregarImagens to restore.
        imagensSalvas.getImagens().add(new ImagemSalva(imagem));

        salvarImagens();
    }

    private void salvarEtapas() {
        EtapasRepository.salvar(etapas);
    }

    private void salvarDadosFechamento() {
        DadosFechamentoRepository.salvar(dadosFechamento);
    }

    private void salvarAtendimento() {
        AtendimentoRepository.salvar(atendimento);
    }

    public void visualizarOSEvent() {
        // Opens the order view for this login and order.
        VisualizacaoOsUtil.visualizarOs(this, login, atendimento);
    }

    public void fecharEvent() {
        // Functions.atualizaAtendimentos receives this activity, the order and the login.
        Functions.atualizaAtendimentos(this, atendimento, login);
    }

    public void verificarEquipamentoEvent() {
        // Opens the equipment-check fragment for the customer.
        VerificaEquipamentoFragment.newInstance("Verificar Equipamento SAP", atendimento.getCodCliente(),
                login.getIntegraSap()).show(getSupportFragmentManager(), "VESAP");
    }

    public void criarEquipamentoEvent() {
        // Opens the manual registration. Its result comes back through
        // adicionarEquipamentoCliente.
        CadastraEquipamentoRetirada.newInstance("Cadastra Equipamento", this, login.getIntegraSap())
                .show(getSupportFragmentManager(), "CASAP");
    }

    public void voltarTemMovimentacaoEvent() {
        voltarParaDadosMapeamento();
    }

    public void voltarTemMovimentacaoMaterialEvent() {
        // Back goes to the equipment step when its rule is not NAO, otherwise to the mapping.
        if (!regra(atendimento.getRegraMovimentacao().getMovimentaEquipamento(), OpcaoMovimentacaoEnum.NAO)) {
            mostrarMovimentacaoEquipamento();
        } else {
            voltarParaDadosMapeamento();
        }
    }

    public void voltarTemMovimentacaoEquiClienteEvent() {
        // Back goes to the latest earlier step whose rule is not NAO: materials, then equipment,
        // then the mapping.
        if (!regra(atendimento.getRegraMovimentacao().getMovimentaMaterial(), OpcaoMovimentacaoEnum.NAO)) {
            mostrarMovimentacaoMaterial();
        } else if (!regra(atendimento.getRegraMovimentacao().getMovimentaEquipamento(), OpcaoMovimentacaoEnum.NAO)) {
            mostrarMovimentacaoEquipamento();
        } else {
            voltarParaDadosMapeamento();
        }
    }

    /**
     * Yes opens the equipment list; no moves on to the later movements. With neither checked the
     * card stays.
     */
    public void avancarTemMovimentacaoEvent() {
        if (groupSimNao.getCheckedRadioButtonId() == simMov.getId()) {
            dadosFechamento.setMovimentaEquipamento(true);
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8);
        } else if (groupSimNao.getCheckedRadioButtonId() == naoMov.getId()) {
            dadosFechamento.setMovimentaEquipamento(false);
            avancarMaterialOuCliente();
        }

        // Saved in every case, including when neither button is checked and the card stays.
        salvarDadosFechamento();
    }

    public void avancarTemMovimentacaoMaterialEvent() {
        if (groupSimNaoMaterial.getCheckedRadioButtonId() == simMovMaterial.getId()) {
            dadosFechamento.setMovimentaMaterial(true);
            abrirMovimentacaoMaterial();
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8);
        } else {
            dadosFechamento.setMovimentaMaterial(false);
            avancarEquipamentoClienteOuFim();
        }

        salvarDadosFechamento();
    }

    public void avancarTemMovimentacaoEquiClienteEvent() {
        // Yes loads the customer's equipment only when none is offered or picked yet.
        if (groupSimNaoEquiCliente.getCheckedRadioButtonId() == simMovEquiCliente.getId()) {
            dadosFechamento.setMovimentaEquipamentoCliente(true);
            carregarEquipamentosCliente();
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
        } else {
            dadosFechamento.setMovimentaEquipamentoCliente(false);
            mostrarSerialMacOuObservacao();
        }

        salvarDadosFechamento();
    }

    /**
     * The sold serial/MAC is required; the required images come next, then the observation.
     */
    public void avancarSerialMacEvent() {
        if (!serialMacFechamentoInsCon.getText().toString().trim().equals("")) {
            // Stored untrimmed and saved at once.
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());

            salvarDadosFechamento();

            // Required images come between serial/MAC and the observation.
            if (!etapas.getAnexarImagem() && fechamento.getImagensConclusaoVisita()) {
                tirandoFoto = true;
                ControladorEtapas.mostrarCard(ControladorEtapas.Card.ImagensFechamento.getId());
            } else {
                ControladorEtapas.mostrarCard(ControladorEtapas.Card.ObservacaoFechamento.getId());
            }
        } else {
            Functions.alertInfor(drawer, getString(R.string.deve_fornecer_serial_ou_mac));
        }
    }

    public void voltarSerialMacEvent() {
        // Closings with movement go back to the mapping; the others go to the observation.
        if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            voltarParaDadosMapeamento();
        } else {
            ControladorEtapas.mostrarCard(ControladorEtapas.Card.ObservacaoFechamento.getId());
        }
    }

    private void mostrarMovimentacaoEquipamento() {
        // The list card opens when equipment movement is on, otherwise its question.
        if (dadosFechamento.isMovimentaEquipamento()) {
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8);
        } else {
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        }
    }

    private void mostrarMovimentacaoMaterial() {
        if (dadosFechamento.isMovimentaMaterial()) {
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8);
        } else {
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8);
        }
    }

    private void mostrarMovimentacaoEquipamentoCliente() {
        if (dadosFechamento.isMovimentaEquipamentoCliente()) {
            // Setting the flag keeps this card across atualizarTelaFechamento calls.
            movimentacaoEquipamentoCliente = true;
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
        } else {
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
        }
    }

    /**
     * The mapping card, through the image card while required images are missing.
     */
    private void voltarParaDadosMapeamento() {
        // Required images not yet sent must be done before the mapping is reached.
        if (fechamento.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
            tirandoFoto = true;
            ControladorEtapas.setVisibilidadeCards(8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        } else {
            ControladorEtapas.setVisibilidadeCards(0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        }
    }

    /**
     * The first movement whose rule is not NAO: SIM opens its list, OPCIONAL its question. An order
     * that does not move stock says so and goes to serial/MAC or observation.
     */
    public void avancarMovimentacao() {
        if (!atendimento.getMovimentaEstoqueAtendimento()) {
            // The dialog informs the technician, and the flow moves on without waiting for it to
            // close.
            Functions.DialogPers(this, "Atendimento marcado para não movimentar estoque.", "Entendi");
            mostrarSerialMacOuObservacao();
        } else if (!regra(atendimento.getRegraMovimentacao().getMovimentaEquipamento(), OpcaoMovimentacaoEnum.NAO)) {
            // For example, a SIM equipment rule opens the list, which also makes ControladorEtapas
            // reload the equipment; OPCIONAL opens the question.
            if (regra(atendimento.getRegraMovimentacao().getMovimentaEquipamento(), OpcaoMovimentacaoEnum.SIM)) {
                dadosFechamento.setMovimentaEquipamento(true);
                ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8);
            } else {
                ControladorEtapas.setVisibilidadeCards(8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8);
            }
        } else {
            avancarMaterialOuCliente();
        }
    }

    /**
     * Without SAP the technician's materials are read again before the selection.
     */
    public void abrirMovimentacaoMaterial() {
        // With SAP nothing is loaded here.
        if (!login.getIntegraSap()) {
            alertaObtendoMaterial.show();

            SapDispatcher.buscarMateriais(this, login);
        }
    }

    /**
     * The customer's equipment is asked for only while none is offered or chosen, so coming back
     * keeps the choices.
     */
    public void carregarEquipamentosCliente() {
        // Asks for the customer's equipment only when the spinner is empty and nothing was picked.
        if ((equipamentosClienteAdapter == null || equipamentosClienteAdapter.isEmpty())
                && equipamentosCliente.isEmpty()) {
            alertaEquipamentosCliente.show();

            abrirContrato();

            movimentacaoEquipamentoCliente = true;
        }
    }

    /**
     * The getters and setters below give listeners, dialogs and dispatchers access to the
     * activity's state.
     */
    public Etapas getEtapas() {
        return etapas;
    }

    public Atendimento getAtendimento() {
        return atendimento;
    }

    public Fechamento getFechamento() {
        return fechamento;
    }

    public Login getLogin() {
        return login;
    }

    public DrawerLayout getDrawer() {
        return drawer;
    }

    public Button getAvancarImagem() {
        return avancarImagem;
    }

    /**
     * Lets code outside the activity clear or set the photo flag that steers
     * atualizarTelaFechamento.
     */
    public void setTirandoFoto(Boolean tirandoFoto) {
        this.tirandoFoto = tirandoFoto;
    }

    public EquipamentosAutoCompleteAdapter getEquipamentosAdapter() {
        return equipamentosAdapter;
    }

    public void setEquipamentoSelecionado(Equipamento equipamentoSelecionado) {
        this.equipamentoSelecionado = equipamentoSelecionado;
    }

    public List<Material> getMateriaisSelecionados() {
        return materiaisSelecionados;
    }

    public RecyclerView getMateriaisLista() {
        return materiaisLista;
    }

    /**
     * Set by the signature flow; both flags gate new signature requests.
     */
    public void setAssinaturaAtiva(boolean assinaturaAtiva) {
        this.assinaturaAtiva = assinaturaAtiva;
    }

    public void setAssinado(Boolean assinado) {
        this.assinado = assinado;
    }

    public File getAssinaturaImagem() {
        return assinaturaImagem;
    }

    /**
     * Stored in memory. onPause saves it through salvarAssinatura.
     */
    public void setAssinaturaImagem(File assinaturaImagem) {
        this.assinaturaImagem = assinaturaImagem;
    }

    public ImageView getPreviewAssinatura() {
        return previewAssinatura;
    }

    /**
     * A closing that does not charge keeps no charged service.
     */
    public void setCobrancaAnterior(Integer cobrancaAnterior) {
        this.cobrancaAnterior = cobrancaAnterior;
        // A "N" charge drops the chosen service id; a null charge leaves it.
        if ("N".equals(dadosFechamento.getGeraCobranca())) {
            dadosFechamento.setIdServico(null);
        }
    }

    //region Alertas, set by SuporteDialogs
    public Dialog getAlertaAnexarAssinatura() {
        // The dialogs are assigned only through these setters.
        return alertaAnexarAssinatura;
    }

    public void setAnexarAssinaturaDialog(Dialog dialog) {
        this.alertaAnexarAssinatura = dialog;
    }

    public void setVerificandoConexaoDialog(Dialog dialog) {
        this.alertaVerificandoConexao = dialog;
    }

    public Dialog getAlertaAnexarImagens() {
        return alertaAnexarImagens;
    }

    public void setAnexarImagemDialog(Dialog dialog) {
        this.alertaAnexarImagens = dialog;
    }

    public void setPreviewFechamentoDialog(Dialog dialog) {
        this.alertaPreviewFechamento = dialog;
    }

    public Dialog getAlertaFechamento() {
        return alertaFechamento;
    }

    public void setPreviewFechamentoAltDialog(Dialog dialog) {
        this.alertaFechamento = dialog;
    }

    public void setAtualizandoAtendimentoDialog(Dialog dialog) {
        this.atualizandoAtendimento = dialog;
    }

    public void setCarregandoCaixaDialog(Dialog dialog) {
        this.alertaCarregandoCaixa = dialog;
    }

    public void setEquipamentoClienteDialog(Dialog dialog) {
        this.alertaEquipamentosCliente = dialog;
    }

    public void setObtendoEquipamentoDialog(Dialog dialog) {
        this.alertaObtendoEquipamento = dialog;
    }

    public Dialog getAlertaObtendoMaterial() {
        return alertaObtendoMaterial;
    }

    public void setObtendoMaterialDialog(Dialog dialog) {
        this.alertaObtendoMaterial = dialog;
    }

    public void setObtendoAssinaturaDialog(Dialog dialog) {
        this.alertaObtendoAssinatura = dialog;
    }

    public void setSapMovimentacaoDialog(Dialog dialog) {
        this.alertaMovimentacaoSAP = dialog;
    }

    public void setTrocaEquipamentoDialog(Dialog dialog) {
        this.alertaTrocaEquipamento = dialog;
    }
    //endregion

    @Override
    protected void onDestroy() {
        // onDestroy clears ControladorEtapas' static references and unbinds the views, which nulls
        // them for late callbacks.
        super.onDestroy();
        // Without this, ControladorEtapas would keep the finished activity in its static fields.
        ControladorEtapas.liberar();
        unbinder.unbind();
    }
}

/*
 * Walks a technician through closing a telephone-installation visit as a sequence of cards:
 * closing type, plan activation or equipment provisioning, photos, equipment and material
 * movement, observation, billed services, preview, signature, and the signed work order. The
 * record being closed (atendimento), its progress flags (etapas), the closing payload
 * (dadosFechamento), saved photos (imagensSalvas) and activation data (ativarPlano) are loaded
 * from repositories in onStart. They are saved again on pause, on back and after most edits. Every
 * step change goes through applyCardVisibility, whose ten flags pick the visible card, and
 * atualizarVisibilidadeBotoes chooses the card from the etapas flags. Server work is delegated to
 * SapDispatcher, AtivacaoDispatcher and Retrofit calls that each fetch a token first.
 */
package br.net.rallazo.Activity.Fechamento.Instalacao.Telefone;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static br.net.rallazo.Activity.Fechamento.Instalacao.Telefone.InstalacaoTelefoneCards.applyCardVisibility;

import android.app.Dialog;
import android.content.DialogInterface;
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

import br.net.rallazo.Activity.Fragment.RealizaProvisionamento;
import br.net.rallazo.Activity.Dialogs.InstalacaoDialogs;
import br.net.rallazo.Activity.helper.fechamento.instalacao.FechamentoRegras;
import br.net.rallazo.Adapter.OnCobrancaSelecionadaListener;
import br.net.rallazo.Adapter.OnModeloOnuSelecionadoListener;
import br.net.rallazo.Adapter.TipoFornecedorAdapter;
import br.net.rallazo.Adapter.autocomplete.EquipamentosAutoCompleteAdapter;
import br.net.rallazo.Adapter.fechamento.OnTipoFechamentoSelecionadoListener;
import br.net.rallazo.Adapter.servico.OnServicoSelecionadoListener;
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
import br.net.rallazo.Class.Fechamento.Ativacao.AtivarPlano;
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

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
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
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

public class FechInstTelefoneActivity extends AppCompatActivity implements OnTipoFechamentoSelecionadoListener.Tela,
        OnCobrancaSelecionadaListener.Tela, OnServicoSelecionadoListener.Tela, OnModeloOnuSelecionadoListener.Tela,
        TipoFornecedorAdapter.Tela, EquipamentosListaAdapter.Tela, MateriaisListaAdapter.Tela, RealizaProvisionamento.Tela {

    //#region Members

    @BindView(R.id.toolbar) Toolbar toolbar;
    /**
     * Root layout of the screen; it serves as the anchor view for Functions.alertInfor messages
     * and is handed to helper classes through getDrawer.
     */
    @BindView(R.id.drawer) DrawerLayout drawer;

    //region ProvisionarCard
    private FornecedorEquipamento fornecedorSelecionado;

    /**
     * Lists the visit's FornecedorEquipamento entries after configurarFechamentos sorts them by
     * id; a selection reaches selecionarFornecedor through TipoFornecedorAdapter, which stores the
     * position and reloads the ONU models.
     */
    @BindView(R.id.fornecedorSpinner) Spinner fornecedorSpinner;
    /**
     * Filled by carregarModelosOnu only when the server returns at least one model; a selection
     * reaches selecionarModeloOnu through OnModeloOnuSelecionadoListener.
     */
    @BindView(R.id.modeloOnuSpinner) Spinner modeloOnuSpinner;
    /**
     * Shown only after the ONU configuration request reports that ONU models are in use.
     */
    @BindView(R.id.modelo_onu_layout) LinearLayout modeloOnuLayout;
    /**
     * Provisioning button; onStart, configurarFechamentos and selecionarFornecedor set it and
     * avancarAtivarPlano to opposite visibility, so only one of the two is offered.
     */
    @BindView(R.id.provisionarEquipamento) Button provisionarEquipamento;

    // Controle de exibição de modelo de ONU
    private boolean modeloOnuHabilitado = false;
    /**
     * Model chosen in modeloOnuSpinner; null until a selection arrives, and passed as is to
     * RealizaProvisionamento together with modeloOnuHabilitado.
     */
    private ModeloOnu modeloOnuSelecionado;
    //#endregion ProvisionarCard

    //region EquipamentoCard
    @BindView(R.id.eqpamentosAutoComplete) AutoCompleteTextView equipamentosAutoComplete;
    /**
     * Shows equipamentosSelecionados; configurarListas hands the list object itself to the
     * adapter, and later changes are pushed through atualizarLista and notifyDataSetChanged.
     */
    @BindView(R.id.equipamentosLista) RecyclerView equipamentosLista;
    /**
     * Closing types by description; selecionarTipoFechamento maps the chosen text back to a
     * Fechamento by comparing descriptions, so when two closings share a description the first one
     * in the list is used.
     */
    @BindView(R.id.tipo_fechamento) Spinner tipoFechamento;
    @BindView(R.id.avancarEquipamento) Button avancarEquipamento;
    /**
     * Built in configurarEquipamentos; an item is removed when it joins the selection and added
     * back when it is removed, so the suggestions hold only equipment not yet chosen.
     */
    private EquipamentosAutoCompleteAdapter adapterEquipamentos;
    /**
     * Equipment to be moved to the customer; montarDadosFechamento turns it into either SAP
     * equipment objects or product-code movements, depending on login.getIntegraSap.
     */
    private List<Equipamento> equipamentosSelecionados;
    /**
     * Item picked in the autocomplete, or set by other classes through setEquipamentoPendente,
     * waiting for adicionaEquipamentoEvent to validate and add it.
     */
    private Equipamento equipamentoPendente;
    //#endregion EquipamentoCard

    //region MaterialCard
    @BindView(R.id.materiaisLista) RecyclerView materiaisLista;
    /**
     * Advance button of the material list card; its handler blocks on an empty list only when
     * material movement is flagged and the visit has no DocEntry.
     */
    @BindView(R.id.avancarMaterial) Button avancarMaterial;
    @BindView(R.id.voltarMaterial) Button voltarMaterial;

    /**
     * Materials with their quantities; other classes reach the list through
     * getMateriaisSelecionados, and preencherFechamentoExistente may replace it with a list
     * rebuilt from saved movements.
     */
    private List<Material> materiaisSelecionados;
    //#endregion MaterialCard

    //region SerCobrancaCard
    private List<Servico> servicosDisponiveis;
    /**
     * Services picked for billing; avancarServicoEvent copies their ids into dadosFechamento. This
     * list and servicosDisponiveis (the pool from the last service fetch) go by reference into
     * ServicosListaAdapter, so the pool is cleared and refilled rather than replaced.
     */
    private List<Servico> servicosSelecionados;
    /**
     * Adapter and layout manager are attached in configurarListas; ServicoSelecaoUtil receives
     * this view to refresh it after a pick.
     */
    @BindView(R.id.servicos_lista) RecyclerView servicosLista;
    //#endregion SerCobrancaCard

    //#region ObservacaoFechamentoCar
    @BindView(R.id.observacaoFechamentoCard) CardView observacaoFechamentoCard;

    @BindView(R.id.avancarObservacaoFechamento) Button avancarObservacaoFechamento;
    @BindView(R.id.voltarObservacaoFechamento) Button voltarObservacaoFechamento;

    /**
     * Closing observation; onStart restores it from dadosFechamento, and the observation step
     * refuses to advance while it is blank.
     */
    @BindView(R.id.obs_fechamento) EditText obsFechamentoInsCon;
    //#endregion ObservacaoFechamentoCar

    //#region ImagensFechamentoCard
    private ImagensSalvas imagensSalvas;
    /**
     * Card holding the photo grid and the add button.
     */
    @BindView(R.id.imagens_card) CardView imagensFechamentoCard;

    @BindView(R.id.avancarImagem) Button avancarImagem;
    @BindView(R.id.voltarImagem) Button voltarImagem;

    /**
     * Add-photo tile; hidden once indiceImagem reaches maxImagens and shown again after any
     * deletion.
     */
    @BindView(R.id.addImageDocumento) LinearLayout addImageDocumento;
    /**
     * Thumbnails in the same order as imagensSelecionadas, so a child's index doubles as the list
     * index in onPreviewImagemClick and excluirImagem.
     */
    @BindView(R.id.grid_imagens) GridLayout gridImagens;

    /**
     * Photos attached to the closing. The camera path adds its entry before the capture returns,
     * so while a capture is pending the entry at indiceImagem is that placeholder.
     */
    private List<FotoFechamento> imagensSelecionadas;
    /**
     * At most six thumbnails; reaching this count hides the add tile.
     */
    private final int maxImagens = 6;
    /**
     * Number of thumbnails shown, which is also the list index of the next photo and the grid
     * position where its tile is inserted.
     */
    private int indiceImagem = 0;
    /**
     * True while the image step is in progress; for closings without stock movement
     * atualizarVisibilidadeBotoes uses it to keep the image card up instead of the observation
     * card.
     */
    private Boolean tirandoFoto = false;
    /**
     * True once a signature file is known; finalizarAtendimentoEvent refuses to send without it,
     * and it suppresses a new signature request.
     */
    private Boolean assinado = false;
    /**
     * One type string per attached photo, checked by ImagemUtil.possuiTiposObrigatorios against
     * the closing's mandatory image types.
     */
    private List<String> tiposImagemSelecionados;
    /**
     * Type picked in the selection dialog before the gallery opens; read when the gallery result
     * arrives, falling back to PADRAO when blank.
     */
    private String tipoImagemAtual;

    /**
     * Options offered in the photo type dialog; starts with the default list from Functions and
     * can be replaced through setTiposImagens.
     */
    private List<String> tiposImagens = Functions.getTiposImagensPadroes();
    //#endregion ImagensFechamentoCard

    //#region PreviewFechamentoCard
    @BindView(R.id.voltarPreviewFechamento) Button voltarPreviewFechamento;
    /**
     * Its click handler is swapped by atualizarVisibilidadeBotoes and configurarPreviewFinal once
     * a closing has already been assembled.
     */
    @BindView(R.id.avancarPreviewFechamento) Button avancarPreviewFechamento;
    //#endregion PreviewFechamentoCard

    //#region AssinaturaFechamentoCard
    private File assinatura;
    /**
     * Set from outside through setAssinaturaAtiva; while true, no new signature request is opened.
     */
    private boolean assinaturaAtiva = false;

    @BindView(R.id.assinaturaFechamentoCard) CardView assinaturaFechamentoCard;
    /**
     * Shows the decoded signature file restored in carregarImagensSalvas; exposed through
     * getPreviewAssinatura.
     */
    @BindView(R.id.previewAssinatura) ImageView previewAssinatura;

    @BindView(R.id.fecharAtendimento) Button fecharAtendimento;
    /**
     * Sends the signature; enabled state is managed by the classes that receive it through
     * getFinalizarAtendimentoButton.
     */
    @BindView(R.id.finalizarAtendimento) Button finalizarAtendimento;
    //#endregion AssinaturaFechamentoCard

    @BindView(R.id.instalacaoConluidaCard) CardView instalacaoConluidaCard;

    /**
     * Card for the signed work order, the tenth card flag.
     */
    @BindView(R.id.visualizarOSAssinadaCard) CardView visualizarOSAssinadaCard;
    @BindView(R.id.visualizarOS) Button visualizarOS;

    @BindView(R.id.temMovimentacaoEquipamentoCard) CardView temMovimentacaoEquipamentoCard;
    @BindView(R.id.avancarTemMovimentacao) Button avancarTemMovimentacao;
    @BindView(R.id.voltarTemMovimentacao) Button voltarTemMovimentacao;
    /**
     * Yes/no choice for equipment movement when the movement rule is optional; read in
     * avancarTemMovimentacaoEvent.
     */
    @BindView(R.id.groupSimNao) RadioGroup groupSimNao;
    @BindView(R.id.simMov) RadioButton simMov;
    @BindView(R.id.naoMov) RadioButton naoMov;

    @BindView(R.id.temMovimentacaoMaterialCard) CardView temMovimentacaoMaterialCard;
    @BindView(R.id.avancarTemMovimentacaoMaterial) Button avancarTemMovimentacaoMaterial;
    @BindView(R.id.voltarTemMovimentacaoMaterial) Button voltarTemMovimentacaoMaterial;
    /**
     * Yes/no choice for material movement when that rule is optional; anything other than yes
     * counts as no.
     */
    @BindView(R.id.groupSimNaoMaterial) RadioGroup groupSimNaoMaterial;
    @BindView(R.id.simMovMaterial) RadioButton simMovMaterial;
    @BindView(R.id.naoMovMaterial) RadioButton naoMovMaterial;

    @BindView(R.id.movimentaEquipamentosCard) CardView movimentaEquipamentosCard;
    @BindView(R.id.movimentaMateriaisCard) CardView movimentaMateriaisCard;

    //region Preview
    @BindView(R.id.servicoCobrancaCard) CardView servicoCobrancaCard;
    @BindView(R.id.servico_cobranca_layout) LinearLayout servicoCobrancaLayout;
    /**
     * Lists the visit's services after a service fetch; a selection reaches selecionarServico,
     * which stores that service's id.
     */
    @BindView(R.id.servicoCobrancaSpinner) Spinner servicoCobranca;

    @BindView(R.id.geraCobrancaLayout) LinearLayout geraCobrancaLayout;
    /**
     * Charge choice populated from R.array.sim_nao; configurarFechamentos restores its position
     * from dadosFechamento or cobrancaSelecionada.
     */
    @BindView(R.id.cobrancaServico) Spinner cobrancaServico;

    @BindView(R.id.preview_card) CardView previewFechamentoCard;
    @BindView(R.id.anexar_imagem_preview) TextView anexarImagemPreview;
    @BindView(R.id.equipamentos_preview) TextView equipamentosPreview;
    @BindView(R.id.materiais_preview) TextView materiaisPreview;
    @BindView(R.id.observacao_preview) TextView observacaoPreview;
    //#endregion Preview

    //#region ChegadaCard
    @BindView(R.id.data_hora_chegada) TextView dataHoraChegada;
    @BindView(R.id.avancarAtivarPlano) Button avancarAtivarPlano;
    //#endregion ChegadaCard

    private Integer posicaoFechamento;
    /**
     * Position last chosen in servicoCobranca.
     */
    private Integer posicaoServico;

    /**
     * Last charge position; null until configurarFechamentos or setCobrancaAnterior assigns it,
     * and getCobrancaAnterior reports 0 for null.
     */
    private Integer cobrancaSelecionada = null;

    /**
     * Progress and status dialogs. Within this class each is assigned only through its setter, so
     * it stays null until some caller sets it, and the methods that show or dismiss it rely on
     * that having happened.
     */
    private Dialog alertaInicial;
    private Dialog alertaObtendoAssinatura;
    private Dialog alertaObtendoEquipamento;
    private Dialog alertaFechamento;
    private Dialog alertaAnexarImagens;
    private Dialog alertaAtualizandoAtendimento;
    private Dialog alertaPreviewFechamento;
    private Dialog alertaAtualizandoMaterial;
    private Dialog alertaMovimentacaoSap;
    private Dialog alertaAnexarAssinatura;

    /**
     * Technician session read once in onCreate; getIntegraSap decides between SAP object lists and
     * local code-based movements throughout.
     */
    private Login login;
    /**
     * Visit being closed; loaded in onCreate and replaced by recarregarAtendimento.
     */
    private Atendimento atendimento;
    /**
     * Closing type in force. atualizarVisibilidadeBotoes, the image and movement handlers, and
     * montarDadosFechamento dereference it without a null check, so they expect a closing to have
     * been selected first.
     */
    private Fechamento fechamentoSelecionado;
    /**
     * Arrival record whose start time fills the arrival card and dadosFechamento.inicioAtividade.
     */
    private StatusTecnicoAtendimento statusTecnico;
    /**
     * Activation payload; its DadosAtivacao gets the closing id, coordinates and an empty
     * collected signal before activation.
     */
    private AtivarPlano ativarPlano;
    /**
     * Persisted progress flags per visit (closing done, images sent, signature, signed order, plan
     * activated, provisioned or declined) that decide which card appears.
     */
    private Etapas etapas;
    /**
     * Closing payload built up during the steps, saved after most changes, and finally sent by
     * gerarFechamento.
     */
    private DadosFechamento dadosFechamento;

    /**
     * Set when the barcode reader is opened and cleared when the equipment step is left; gates
     * barcode handling in onActivityResult and keeps the equipment list card in
     * atualizarVisibilidadeBotoes.
     */
    private boolean leitorCodigoBarras = false;

    private FusedLocationProviderClient locationClient;
    /**
     * Latest fix from locationCallback; null until the first update, in which case activation is
     * sent without coordinates.
     */
    private Location localAtual;
    private LocationCallback locationCallback;
    /**
     * Built lazily and reused by criarLocationRequest.
     */
    private LocationRequest locationRequest;

    //#endregion Members

    //#region Lifecycle

    @Override
    protected void onResume() {
        // Location updates restart on every resume and stop in onPause, so the callback runs only
        // while the screen is in front; locationClient is created in onCreate, which precedes the
        // first resume.
        super.onResume();
        iniciarAtualizacaoLocalizacao();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ONU configuration request is asynchronous; its Retrofit callback runs later on the
        // main thread, after ButterKnife.bind below has bound the views it touches.
        carregarConfiguracaoOnu();

        setContentView(R.layout.activity_fech_inst_telefone);
        // Keeps the display awake during the closing; onBackPressed clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        unbinder = ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        login = LoginRepository.buscar();
        // A missing extra yields code 0; if no record exists for the code, requireNonNull throws a
        // NullPointerException.
        Long codAtendimento = getIntent().getLongExtra(ConstanteEnum.COD_ATENDIMENTO.getValor(), 0);
        atendimento = AtendimentoRepository.buscar(codAtendimento);
        Objects.requireNonNull(atendimento);

        // An already closed visit navigates up through onBackPressed, which also saves the current
        // state.
        if (atendimento.getFechado()) {
            onBackPressed();
        }

        // The lists are created before configurarListas because the adapters take these list
        // objects directly.
        equipamentosSelecionados = new ArrayList<>();
        materiaisSelecionados = new ArrayList<>();
        servicosDisponiveis = new ArrayList<>();
        servicosSelecionados = new ArrayList<>();
        imagensSelecionadas = new ArrayList<>();

        // Prepara variáveis para manipulação de dados
        configurarListas();
        tiposImagemSelecionados = new ArrayList<>();

        // The service and charge layouts start hidden.
        geraCobrancaLayout.setVisibility(View.GONE);
        servicoCobrancaLayout.setVisibility(View.GONE);

        // Aciona o método de callback do GPS
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        // Keeps only the most recent position: each location in the batch overwrites localAtual,
        // so the last one wins; a null result changes nothing.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }

                for (Location location : locationResult.getLocations()) {
                    localAtual = location;
                }
            }
        };
    }

    // Requisição para obter configuração da ONU
    private void carregarConfiguracaoOnu() {
        // Chains two calls: a token request, then the ONU configuration fetched with that token. A
        // failed call, an unsuccessful response or an empty body ends the chain silently, leaving
        // modeloOnuHabilitado false and the layout as it was.
        Call<ApiResponse> retornoToken = AutenticacaoApi.obterToken();
        retornoToken.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    return;
                }
                Call<ConfiguracaoOnuResponse> retornoCall = OnuApi.buscarConfiguracao(response.body().getToken());
                retornoCall.enqueue(new Callback<ConfiguracaoOnuResponse>() {
                    @Override
                    public void onResponse(Call<ConfiguracaoOnuResponse> call, Response<ConfiguracaoOnuResponse> response2) {
                        if (response2.isSuccessful() && response2.body() != null) {
                            // With ONU models in use, the model picker replaces the free-text
                            // modelo field, and the flag lets carregarModelosOnu fill it later.
                            if (response2.body().isUtilizaModeloOnu()) {
                                modeloOnuLayout.setVisibility(View.VISIBLE);
                                modeloOnuHabilitado = true;
                                modeloEquipamento.setVisibility(View.GONE);
                            } else {
                                modeloOnuLayout.setVisibility(View.GONE);
                                modeloOnuHabilitado = false;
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

    private void iniciarAtualizacaoLocalizacao() {
        // Updates are delivered on the main looper, so the callback writes localAtual on the UI
        // thread.
        locationClient.requestLocationUpdates(criarLocationRequest(), locationCallback, Looper.getMainLooper());
    }

    /**
     * Returns the cached request when present; otherwise builds one asking for high-accuracy fixes
     * every 10 seconds, accepting them as often as every 5 seconds.
     */
    protected LocationRequest criarLocationRequest() {
        if (locationRequest != null) {
            return locationRequest;
        }

        locationRequest = LocationRequest.create();
        locationRequest.setInterval(10000); // 10 seconds
        locationRequest.setFastestInterval(5000); // 5 seconds
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return locationRequest;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cards and dialogs are set up before any data is loaded, because later steps here and the
        // listeners registered below show cards and dialogs.
        InstalacaoTelefoneCards.initCards(this);
        InstalacaoDialogs.setupDialogs(this);
        SapDispatcher.sincronizarDados(this, login);
        // No stored arrival record means a new one starting now; it is held only in memory here.
        statusTecnico = StatusTecnicoRepository.buscar(atendimento.getCodAtendimento());

        if (statusTecnico == null) {
            statusTecnico = new StatusTecnicoAtendimento(atendimento.getCodAtendimento(), DataUtil.agora());
        }

        ativarPlano = AtivarPlanoRepository.buscar(atendimento.getCodAtendimento());

        if (ativarPlano == null) {
            ativarPlano = new AtivarPlano(atendimento.getCodAtendimento());
        }

        // Etapas must exist before carregarImagensSalvas and configurarFechamentos, which both
        // read its flags.
        etapas = EtapasRepository.buscar(atendimento.getCodAtendimento());
        if (etapas == null) {
            etapas = new Etapas(atendimento.getCodAtendimento());
            // A new Etapas counts plan activation as already done unless the contract has no status
            // or is still AGUARDANDO_INSTALACAO.
            etapas.setAtivarPlano(atendimento.getStatusContrato() != null && !atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor()));
            // Saved at once, so the flags exist in the repository even if the screen is left
            // before any other change.
            salvarEtapas();
        }

        // Runs before the closing data is loaded; it reads etapas.getAnexarImagem to decide
        // whether to restore photos.
        carregarImagensSalvas();

        dadosFechamento = DadosFechamentoRepository.buscar(atendimento.getCodAtendimento());
        if (dadosFechamento == null) {
            dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }
        // Needs both etapas and dadosFechamento, since saved positions and the closed flag decide
        // the spinner selections and whether they are locked.
        configurarFechamentos();

        // A stored observation replaces the field only when it is non-blank after trimming;
        // otherwise the field keeps its current text.
        obsFechamentoInsCon.setText(dadosFechamento.getObservacao() != null && !dadosFechamento.getObservacao().trim().equals("") ? dadosFechamento.getObservacao() : obsFechamentoInsCon.getText());

        // Second lookup of the arrival record; it replaces the object from the first one, and when
        // nothing is stored a new start time is taken again.
        statusTecnico = StatusTecnicoRepository.buscar(atendimento.getCodAtendimento());

        if (statusTecnico == null) {
            statusTecnico = new StatusTecnicoAtendimento(atendimento.getCodAtendimento(), DataUtil.agora());
        }

        // Arrival card text is the start time of the arrival record.
        dataHoraChegada.setText(DataUtil.formatarDataHora(statusTecnico.getInicioAtividade()));

        equiClientLay.setVisibility(View.GONE);

        // Example: provisionaTelefonia true with two suppliers shows the provisioning button and
        // hides activation; provisionaTelefonia false, or no suppliers, shows only the activation
        // button.
        boolean provisiona = atendimento.getProvisionaTelefonia() && atendimento.getFornecedorEquipamentos() != null && !atendimento.getFornecedorEquipamentos().isEmpty();
        provisionarEquipamento.setVisibility(provisiona ? View.VISIBLE : View.GONE);
        avancarAtivarPlano.setVisibility(!provisiona ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onPause() {
        // Stops location updates, then saves the visit, the step flags, the closing payload, the
        // photo record and the signature path; ativarPlano is saved by salvarAtivacao, which this
        // method does not call.
        super.onPause();
        locationClient.removeLocationUpdates(locationCallback);
        salvarAtendimento();
        salvarEtapas();
        salvarDadosFechamento();
        salvarImagensSalvas();
        salvarCaminhoAssinatura();
    }

    /**
     * Reloads the visit by code, closing the screen when it is missing or has no code. For
     * existing Etapas the plan activation flag is recomputed as true only when the contract status
     * equals HABILITADO. It finishes by dismissing alertaInicial, so that dialog must have been
     * set.
     */
    public void recarregarAtendimento(final Long codAtendimento) {
        atendimento = AtendimentoRepository.buscar(codAtendimento);
        if (atendimento == null || atendimento.getCodAtendimento() == null) {
            finish();
            return;
        }

        // Only warns that the plan cannot be enabled yet; the rest of the reload still runs.
        if (atendimento.getStatusContrato() == null || atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor())) {
            Functions.alertInfor(getDrawer(), getString(R.string.nao_possivel_habilitar_plano));
        }

        ativarPlano = AtivarPlanoRepository.buscar(atendimento.getCodAtendimento());
        if (ativarPlano == null) {
            ativarPlano = new AtivarPlano(atendimento.getCodAtendimento());
        }

        etapas = EtapasRepository.buscar(atendimento.getCodAtendimento());
        if (etapas == null) {
            etapas = new Etapas(atendimento.getCodAtendimento());
            // For a new Etapas, activation counts as done unless the contract has no status or
            // still awaits installation, the same rule onStart applies.
            etapas.setAtivarPlano(atendimento.getStatusContrato() != null && !atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor()));
            salvarEtapas();
        } else {
            etapas.setAtivarPlano(StatusContratoEnum.HABILITADO.getValor().equals(atendimento.getStatusContrato()));
            salvarEtapas();
        }

        dadosFechamento = DadosFechamentoRepository.buscar(atendimento.getCodAtendimento());

        if (dadosFechamento == null) {
            dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }
        configurarFechamentos();

        alertaInicial.dismiss();
    }

    /**
     * Restores the signature and, while the image step is still open, the saved photos, rebuilding
     * thumbnails and types. It closes the image step when every restored photo was already sent.
     * The first visit gets an empty record that is saved at once.
     */
    private void carregarImagensSalvas() {
        imagensSalvas = ImagensSalvasRepository.buscar(atendimento.getCodAtendimento());

        if (imagensSalvas == null) {
            imagensSalvas = new ImagensSalvas(atendimento.getCodAtendimento());
            salvarImagensSalvas();
        } else {
            // A stored non-blank path that resolves to a file counts as an existing signature, so
            // no new one is requested.
            if (imagensSalvas.getCaminhoAssinatura() != null && !imagensSalvas.getCaminhoAssinatura().trim().equals("")) {
                assinatura = ImagemUtil.obterArquivo(imagensSalvas.getCaminhoAssinatura());
                if (assinatura != null) {
                    assinado = true;
                    assinaturaAtiva = true;
                    previewAssinatura.setImageBitmap(BitmapFactory.decodeFile(assinatura.getAbsolutePath()));
                }
            }

            // fotosEnviadas starts true only for a non-empty list and turns false at the first
            // unsent photo. Example: three photos with two sent gives false, and the step stays
            // open; an empty list also gives false.
            if (!etapas.getAnexarImagem() && imagensSalvas.getImagens() != null) {
                boolean fotosEnviadas = imagensSalvas.getImagens().size() > 0;

                for (ImagemSalva caminho : imagensSalvas.getImagens()) {
                    if (!caminho.isEnviada()) {
                        fotosEnviadas = false;
                    }

                    // The literal text null marks a record without a usable path and is skipped.
                    if (!caminho.getCaminho().equalsIgnoreCase("null")) {
                        File imagem = ImagemUtil.obterArquivo(caminho.getCaminho());
                        if (imagem != null) {
                            boolean permitido = true;
                            // A photo whose file name already appears in imagensSelecionadas is
                            // not added twice.
                            for (FotoFechamento temp : imagensSelecionadas) {
                                if (temp.getArquivo().getName().equals(imagem.getName())) {
                                    permitido = false;
                                    break;
                                }
                            }

                            if (permitido) {
                                String tipo;
                                // The type is the part of the file name before the first
                                // underscore; for example FACHADA_123.jpg gives FACHADA.
                                if (imagem.getName().split("_").length >= 1) {
                                    tipo = imagem.getName().split("_")[0];
                                } else {
                                    tipo = "PADRAO";
                                }
                                imagensSelecionadas.add(new FotoFechamento(imagem, tipo, caminho.isEnviada()));
                                tiposImagemSelecionados.add(tipo);
                                // inSampleSize 4 decodes at a quarter of the width and height,
                                // which is then scaled to an 80x80 thumbnail.
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inSampleSize = 4;

                                Bitmap compressed = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(caminho.getCaminho(), options), 80, 80, true);
                                // adicionarPreviewImagem reads imagensSelecionadas at this index,
                                // so the entry must be added before the call.
                                adicionarPreviewImagem(compressed, indiceImagem);
                                indiceImagem++;
                                if (indiceImagem >= maxImagens) {
                                    addImageDocumento.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }

                if (fotosEnviadas) {
                    tirandoFoto = false;
                }

                // Closes the image step only when every restored photo was sent; the flag is saved
                // right away.
                etapas.setAnexarImagem(fotosEnviadas);
                salvarEtapas();
            }
        }
    }

    /**
     * Saves the path only when a signature file is set; otherwise the stored path is left
     * unchanged.
     */
    public void salvarCaminhoAssinatura() {
        if(assinatura != null) {
            imagensSalvas.setCaminhoAssinatura(assinatura.getAbsolutePath());
            salvarImagensSalvas();
        }
    }

    private void salvarImagensSalvas() {
        ImagensSalvasRepository.salvar(imagensSalvas);
    }

    @Override
    public void onBackPressed() {
        // Saves everything onPause saves plus ativarPlano, drops the keep-screen-on flag and
        // navigates to the parent activity declared for this screen.
        salvarAtendimento();
        salvarAtivacao();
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
        // Finishing still passes through onPause, which saves the visit, steps, payload and
        // photos.
        if (item.getItemId() == R.id.menu_return) {
            finish();
        }
        return true;
    }

    //#endregion Lifecycle

    private void configurarFechamentos() {
        // Fills the closing, charge and supplier spinners and restores their saved positions. When
        // the closing is already done it also locks the first two. Spinner listeners registered
        // here call back into selecionarTipoFechamento, setCobrancaAnterior, selecionarFornecedor
        // and selecionarModeloOnu.
        final List<Fechamento> fechamentoList = atendimento.getFechamentos();
        final ArrayList<String> listFechamento = new ArrayList<>();

        // Remembers the position of the saved closing only once the closing step is done; example:
        // closings with codes 10 and 20 and a saved code of 20 give position 1.
        for (final Fechamento fechamento : fechamentoList) {
            listFechamento.add(fechamento.getDescricaoFechamento());

            if (etapas.getFechamento() && dadosFechamento.getCodFechamento() != null && fechamento.getCodFechamento().longValue() == dadosFechamento.getCodFechamento().longValue()) {
                posicaoFechamento = listFechamento.size() - 1;
                fechamentoSelecionado = fechamento;
            }
        }

        tipoFechamento.setOnItemSelectedListener(new OnTipoFechamentoSelecionadoListener(this));
        final ArrayAdapter<String> adapterTipoFechamento = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, listFechamento);
        adapterTipoFechamento.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        tipoFechamento.setAdapter(adapterTipoFechamento);

        if (posicaoFechamento != null) {
            tipoFechamento.setSelection(posicaoFechamento);
        }

        if (etapas.getFechamento() && posicaoFechamento != null) {
            tipoFechamento.setSelection(posicaoFechamento);
            tipoFechamento.setEnabled(false);
        }

        // A saved closing position is set last, so when it exists it is the selection left in
        // place.
        if (dadosFechamento.getPosicaoTipoFechamento() != null) {
            tipoFechamento.setSelection(dadosFechamento.getPosicaoTipoFechamento());
        }

        cobrancaServico.setOnItemSelectedListener(new OnCobrancaSelecionadaListener(this, login.getNomeTecnico()));
        final ArrayAdapter<String> adapterCobrancaServico = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, getResources().getStringArray(R.array.sim_nao));
        adapterCobrancaServico.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        cobrancaServico.setAdapter(adapterCobrancaServico);

        // The charge position comes from the saved value first, then from cobrancaSelecionada, and
        // otherwise defaults to 1 when the visit flags upgrade/downgrade visit charging and to 2
        // when it does not; without a closing position it is reset to 0.
        if (posicaoFechamento != null) {
            if (dadosFechamento.getPosicaoCobranca() != null) {
                cobrancaSelecionada = dadosFechamento.getPosicaoCobranca();
                cobrancaServico.setSelection(cobrancaSelecionada);
            } else if (cobrancaSelecionada != null) {
                cobrancaServico.setSelection(cobrancaSelecionada);
            } else {
                cobrancaServico.setSelection(atendimento.getGeraCobrancaVisitaUpgradeDowngrade() ? 1 : 2);
            }

            // Locked once the closing was assembled with a saved charge choice.
            if (etapas.getFechamento() && dadosFechamento.getPosicaoCobranca() != null) {
                cobrancaServico.setEnabled(false);
            }
        } else {
            cobrancaSelecionada = 0;
        }

        modeloOnuSpinner.setOnItemSelectedListener(new OnModeloOnuSelecionadoListener(this));

        // Without suppliers there is nothing to provision, so only the activation button is
        // offered.
        if (atendimento.getFornecedorEquipamentos() == null || atendimento.getFornecedorEquipamentos().isEmpty() || atendimento.getFornecedorEquipamentos().size() < 1) {
            modeloEquipamentoLayout.setVisibility(View.GONE);
            provisionarEquipamento.setVisibility(View.GONE);
            avancarAtivarPlano.setVisibility(View.VISIBLE);
        } else {
            // Sorted by id before backing the spinner, so positions stored in dadosFechamento
            // refer to this order.
            atendimento.getFornecedorEquipamentos().sort(Comparator.comparing(FornecedorEquipamento::getId));
            fornecedorSpinner.setOnItemSelectedListener(new TipoFornecedorAdapter(this));
            ArrayAdapter<FornecedorEquipamento> adapterFornecedor = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, atendimento.getFornecedorEquipamentos());
            adapterFornecedor.setDropDownViewResource(R.layout.layout_item_simples_spinner);
            fornecedorSpinner.setAdapter(adapterFornecedor);

            // Supplier choice order: saved position, then the position whose id matches the
            // visit's supplier, then 0. Example: ids 3, 5 and 9 with visit supplier 5 select
            // position 1; visit supplier 7 matches nothing and falls back to 0.
            if (dadosFechamento.getPosicaoFornecedor() != null) {
                fornecedorSpinner.setSelection(dadosFechamento.getPosicaoFornecedor());
            } else {
                if (atendimento.getIdFornecedorEquipamento() != null) {
                    int position = IntStream.range(0, atendimento.getFornecedorEquipamentos().size()).filter(i -> fornecedorCorrespondeAtendimento(i)).findFirst().orElse(0); // Fallback para qualquer posição
                    fornecedorSpinner.setSelection(position);

                    dadosFechamento.setPosicaoFornecedor(position);
                    // fornecedorSelecionado is set here directly, because provisioning reads it
                    // and the spinner listener may not have fired yet.
                    fornecedorSelecionado = (FornecedorEquipamento) fornecedorSpinner.getItemAtPosition(dadosFechamento.getPosicaoFornecedor());

                } else {
                    fornecedorSpinner.setSelection(0); // Fallback para o primeiro item
                    dadosFechamento.setPosicaoFornecedor(0);
                    // Defina o fornecedor selecionado com o primeiro item
                    fornecedorSelecionado = (FornecedorEquipamento) fornecedorSpinner.getItemAtPosition(dadosFechamento.getPosicaoFornecedor());
                }
            }
        }
    }

    private boolean fornecedorCorrespondeAtendimento(int i) {
        return atendimento.getFornecedorEquipamentos().get(i).getId().equals(atendimento.getIdFornecedorEquipamento());
    }

    /**
     * Called after each successful service fetch; positions in the resulting spinner index
     * atendimento.getServicos, which selecionarServico relies on.
     */
    public void configurarServicos() {
        final List<Servico> servicoList = atendimento.getServicos();
        final ArrayList<String> listServico = new ArrayList<>();

        for (final Servico servico : servicoList) {
            listServico.add(servico.getDescricao());
        }

        servicoCobranca.setOnItemSelectedListener(new OnServicoSelecionadoListener(this));
        final ArrayAdapter<String> adapterServico = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, listServico);
        adapterServico.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        servicoCobranca.setAdapter(adapterServico);
    }

    // Requisição para obter modelos de ONU
    private void carregarModelosOnu(String fornecedor) {
        // Loads ONU models for a supplier description: token first, then the model list. Nothing
        // is requested when ONU models are disabled. An empty list leaves the previous adapter in
        // place, and failures are ignored.
        Call<ApiResponse> retornoToken = AutenticacaoApi.obterToken();
        // Captured because inside the anonymous callbacks this refers to the callback, while
        // ArrayAdapter needs the activity as its Context.
        FechInstTelefoneActivity activity = this;
        retornoToken.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    return;
                }
                if (modeloOnuHabilitado) {
                    modeloOnuLayout.setVisibility(View.VISIBLE);
                } else {
                    return;
                }
                Call<RetornoModeloOnu> retornoCall = OnuApi.buscarModelos(response.body().getToken(), fornecedor);
                retornoCall.enqueue(new Callback<RetornoModeloOnu>() {
                    @Override
                    public void onResponse(Call<RetornoModeloOnu> call, Response<RetornoModeloOnu> response3) {
                        if (response3.isSuccessful() && response3.body() != null) {
                            final List<ModeloOnu> modelosOnu = response3.body().getResposta();
                            if (modelosOnu.size() > 0) {
                                ArrayAdapter<ModeloOnu> adapterModeloOnu = new ArrayAdapter<>(activity, R.layout.layout_item_simples_spinner, modelosOnu);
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

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
            }
        });
    }

    /**
     * Fills the equipment autocomplete from, in order of preference, the given asset list, the
     * technician's stock for the visit's SAP branch when SAP is integrated, or the technician's
     * whole stock. Then it dismisses the equipment loading dialog if one is set.
     */
    public void configurarEquipamentos(final PatrimonioTecnico patrimonioTecnico) {
        if (equipamentosAutoComplete != null) {
            List<Equipamento> equipamentos;
            if (patrimonioTecnico != null && patrimonioTecnico.getEquipamentos() != null) {
                equipamentos = patrimonioTecnico.getEquipamentos();
            } else if (login.getIntegraSap()) {
                equipamentos = EquipamentoRepository.buscarPorTecnicoEFilial(login.getCodTecnico(), atendimento.getFilialSapTecnico());
            } else {
                equipamentos = EquipamentoRepository.buscarPorTecnico(login.getCodTecnico());
            }
            adapterEquipamentos = new EquipamentosAutoCompleteAdapter(this, android.R.layout.simple_list_item_1, equipamentos);
            equipamentosAutoComplete.setAdapter(adapterEquipamentos);
            // Suggestions appear from the first typed character.
            equipamentosAutoComplete.setThreshold(1);
            equipamentosAutoComplete.setOnItemClickListener((parent, view, position, id) -> onEquipamentoSelecionado(parent, view, position, id));
        }

        try {
            if (alertaObtendoEquipamento != null) {
                alertaObtendoEquipamento.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onEquipamentoSelecionado(AdapterView<?> parent, View view, int position, long id) {
        // Picking a suggestion adds it at once; no separate tap on the add button is needed.
        equipamentoPendente = adapterEquipamentos.getItem(position);
        adicionaEquipamentoEvent();
    }

    /**
     * Rebuilds the preview texts from the current selections; each item is its toString followed
     * by a space and a newline, and the photo line reads SIM or NAO from etapas.
     */
    public void atualizarPreview() {
        anexarImagemPreview.setText((etapas.getAnexarImagem() ? ConstanteEnum.SIM.getValor() : ConstanteEnum.NAO.getValor()));

        String equi = "";
        String mat = "";

        for (Equipamento equipamento : equipamentosSelecionados) {
            equi = equi.concat(String.format("%s \n", equipamento.toString()));
        }

        for (Material material : materiaisSelecionados) {
            mat = mat.concat(String.format("%s \n", material.toString()));
        }

        equipamentosPreview.setText(equi);
        materiaisPreview.setText(mat);
        observacaoPreview.setText(obsFechamentoInsCon.getText());
    }

    /**
     * Fetches the services of the selected closing. Every failure path shows the same
     * erro_buscar_servicos message. On success it refills the service pool with every service
     * unselected, sets serialVenda when any service has isVenda 1, stores the services on the
     * visit and refreshes cards and the service spinner.
     */
    private void carregarServicosFechamento() {
        Call<ApiResponse> retornoToken = AutenticacaoApi.obterToken();
        retornoToken.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    Functions.alertInfor(drawer, getString(R.string.erro_buscar_servicos));
                    return;
                }
                Call<BuscaServicosResponse> retornoCall = BuscaServicosApi.buscarServicos(fechamentoSelecionado.getCodFechamento(), response.body().getToken());
                retornoCall.enqueue(new Callback<BuscaServicosResponse>() {
                    @Override
                    public void onResponse(Call<BuscaServicosResponse> call, Response<BuscaServicosResponse> response2) {
                        if (response2.isSuccessful() && response2.body() != null) {
                            // Reset before the scan so a closing without sale services leaves the
                            // flag false.
                            etapas.setSerialVenda(false);
                            BuscaServicosResponse responseServicos = response2.body();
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

                            atendimento.setServicos(responseServicos.getServicos());
                            atualizarVisibilidadeBotoes();
                            configurarServicos();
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

    /**
     * Puts an already assembled closing back into the preview in read-only form. Each part runs in
     * its own try block, so a failure restoring one part does not stop the others; the closing and
     * charge spinners are locked in every case.
     */
    public void preencherFechamentoExistente() {
        int i;
        try {
            Fechamento fechamento = new Fechamento();
            // Starts from an empty Fechamento, so a saved code that matches no closing leaves the
            // description unmatched.
            for (Fechamento fech : atendimento.getFechamentos()) {
                if (fech.getCodFechamento().longValue() == dadosFechamento.getCodFechamento().longValue()) {
                    fechamento = fech;
                    break;
                }
            }
            for (i = 0; i < tipoFechamento.getAdapter().getCount(); i++) {
                if (tipoFechamento.getAdapter().getItem(i).toString().equals(fechamento.getDescricaoFechamento())) {
                    break;
                }
            }

            tipoFechamento.setSelection(i);

            if (fechamento.getGeraCobrancaVisita()) {
                cobrancaServico.setSelection(dadosFechamento.getPosicaoCobranca());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        tipoFechamento.setEnabled(false);
        cobrancaServico.setEnabled(false);

        try {
            anexarImagemPreview.setText((etapas.getAnexarImagem() ? ConstanteEnum.SIM.getValor() : ConstanteEnum.NAO.getValor()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Without SAP the lists are rebuilt from the saved codes, and each material takes the
            // quantity of the first movement with the same code; example: movements (7, 2) and (9,
            // 1) give material 7 quantity 2 and material 9 quantity 1. With SAP the saved object
            // lists are used directly.
            if (!login.getIntegraSap()) {
                if (dadosFechamento.getMovimentacaoEquipamentos() != null) {
                    long[] codProdutos = new long[dadosFechamento.getMovimentacaoEquipamentos().size()];
                    for (int i2 = 0; i2 < codProdutos.length; i2++) {
                        codProdutos[i2] = ((MovimentacaoEquipamento) dadosFechamento.getMovimentacaoEquipamentos().get(i2)).getCodProduto();
                    }
                    equipamentosSelecionados = EquipamentoRepository.buscarPorCodigos(codProdutos);
                }
                if (dadosFechamento.getMovimentacaoMateriais() != null) {
                    long[] codMateriaiss = new long[dadosFechamento.getMovimentacaoMateriais().size()];
                    for (int i3 = 0; i3 < codMateriaiss.length; i3++) {
                        codMateriaiss[i3] = ((MovimentacaoMaterial) dadosFechamento.getMovimentacaoMateriais().get(i3)).getCodMaterial();
                    }
                    materiaisSelecionados = MaterialDao.buscarPorCodigos(codMateriaiss);
                    for (Material mat : materiaisSelecionados) {
                        Iterator<MovimentacaoMaterial> it = dadosFechamento.getMovimentacaoMateriais().iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            MovimentacaoMaterial temp = it.next();
                            if (temp.getCodMaterial().longValue() == mat.getCodMaterial().longValue()) {
                                mat.setQuantidadeMaterial(temp.getQuantidade());
                                break;
                            }
                        }
                    }
                }
            } else {
                equipamentosSelecionados = dadosFechamento.getEquipamentos();
                materiaisSelecionados = dadosFechamento.getMateriais();
            }

            String equi = "";
            String mat = "";
            for (Equipamento equipamento : equipamentosSelecionados) {
                equi = equi.concat(String.format("%s \n", equipamento.toString()));
            }
            for (Material material : materiaisSelecionados) {
                mat = mat.concat(String.format("%s \n", material.toString()));
            }
            equipamentosPreview.setText(equi);
            materiaisPreview.setText(mat);
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        try {
            observacaoPreview.setText(dadosFechamento.getObservacao());
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }

    /**
     * Saves the supplier position immediately, reloads ONU models for the supplier's description
     * and shows provisioning or activation depending on whether that supplier provisions.
     */
    public void selecionarFornecedor(Integer posicao) {
        dadosFechamento.setPosicaoFornecedor(posicao);
        salvarDadosFechamento();
        fornecedorSelecionado = (FornecedorEquipamento) fornecedorSpinner.getItemAtPosition(posicao);
        carregarModelosOnu(fornecedorSelecionado.getDescricao());

        if (fornecedorSelecionado != null && fornecedorSelecionado.isProvisiona()) {
            avancarAtivarPlano.setVisibility(View.GONE);
            provisionarEquipamento.setVisibility(View.VISIBLE);
        } else {
            avancarAtivarPlano.setVisibility(View.VISIBLE);
            provisionarEquipamento.setVisibility(View.GONE);
        }
    }

    public void selecionarModeloOnu(Integer posicao) {
        modeloOnuSelecionado = (ModeloOnu) modeloOnuSpinner.getItemAtPosition(posicao);
    }

    /**
     * Adds the FotoFechamento placeholder and its type before the camera starts, so
     * onActivityResult finds the file at indiceImagem. When no camera app resolves or the file
     * cannot be created, nothing is added or launched.
     */
    private void abrirCamera(String tipo) {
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
                Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), String.format(ConstanteEnum.PROVIDER.getValor(), getApplicationContext().getPackageName()), photoFile);
                // output is the key of MediaStore.EXTRA_OUTPUT, so the camera writes the full
                // image into photoURI.
                pictureIntent.putExtra("output", photoURI);
                imagensSelecionadas.add(new FotoFechamento(photoFile, tipo));
                tiposImagemSelecionados.add(tipo);
                startActivityForResult(pictureIntent, CodigoRequisicaoEnum.FOTO.getValor());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        try {
            // Barcode results are handled only when the reader was opened from this screen. Colons
            // are removed and the value must be 12 characters; example: a value with five colons
            // and 17 characters becomes 12 and is looked up, anything else shows an error toast.
            if (requestCode == CodigoRequisicaoEnum.COD_BARRAS.getValor() && leitorCodigoBarras) {
                final IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, resultData);
                if (intentResult != null && intentResult.getContents() != null) {
                    String macAddress = intentResult.getContents().replace(":", "");
                    if (macAddress.length() == 12) {
                        MacAddressHelper.buscarPorMac(this, macAddress);
                    } else {
                        Toast.makeText(this, "MAC inválido, tente novamente!", Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                tirandoFoto = true;
            }
            // -1 is Activity.RESULT_OK.
            if (resultCode == -1) {
                // The file comes from the placeholder abrirCamera added, so indiceImagem must not
                // have moved since the camera was opened.
                if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                    File foto = imagensSelecionadas.get(indiceImagem).getArquivo();
                    String caminho = foto.getAbsolutePath();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;

                    Bitmap image = BitmapFactory.decodeFile(caminho, options);
                    Bitmap compressed = Bitmap.createScaledBitmap(image, 80, 80, true);
                    adicionarPreviewImagem(compressed, indiceImagem);
                    indiceImagem++;
                    if (indiceImagem >= maxImagens) {
                        addImageDocumento.setVisibility(View.GONE);
                    }
                    imagensSalvas.getImagens().add(new ImagemSalva(foto));
                    salvarImagensSalvas();
                }
                // The picked image is copied to a temporary file, then into a new file named for
                // the chosen type, and only that final file is recorded and saved.
                if (requestCode == CodigoRequisicaoEnum.GALERIA.getValor()) {
                    File imagemTemp = ImagemUtil.copiarImagemGaleria(this, resultData.getData(), tipoImagemAtual, atendimento.getCodContrato());
                    if (imagemTemp != null) {
                        tipoImagemAtual = tipoImagemAtual != null && !tipoImagemAtual.trim().equals("") ? tipoImagemAtual : "PADRAO";
                        File imagemDst = ImagemUtil.criarArquivoImagem(this, tipoImagemAtual, atendimento.getCodContrato());
                        ImagemUtil.copiarArquivo(imagemTemp, imagemDst);
                        imagensSelecionadas.add(new FotoFechamento(imagemDst, tipoImagemAtual));
                        tiposImagemSelecionados.add(tipoImagemAtual);

                        String caminho = imagemDst.getAbsolutePath();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 4;

                        Bitmap image = BitmapFactory.decodeFile(caminho, options);
                        Bitmap compressed = Bitmap.createScaledBitmap(image, 80, 80, true);
                        adicionarPreviewImagem(compressed, indiceImagem);
                        indiceImagem++;
                        if (indiceImagem >= maxImagens) {
                            addImageDocumento.setVisibility(View.GONE);
                        }
                        imagensSalvas.getImagens().add(new ImagemSalva(imagemDst));
                        salvarImagensSalvas();
                    }
                }
            } else if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                imagensSelecionadas.remove(indiceImagem);
                tiposImagemSelecionados.remove(indiceImagem);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Also rolls back the camera placeholder when decoding or saving throws. The size
            // check keeps remove from running on a missing entry.
            if (requestCode == CodigoRequisicaoEnum.FOTO.getValor() && imagensSelecionadas.size() > indiceImagem) {
                imagensSelecionadas.remove(indiceImagem);
                tiposImagemSelecionados.remove(indiceImagem);
            }
        }
        // After any result other than an equipment barcode read, the image card (second flag) is
        // the only card shown.
        if (requestCode != CodigoRequisicaoEnum.COD_BARRAS.getValor() || !leitorCodigoBarras) {
            applyCardVisibility(GONE, VISIBLE, GONE, GONE, GONE, GONE, GONE, GONE, GONE, GONE);
        }
    }

    /**
     * The position indexes atendimento.getServicos, the same list configurarServicos used to fill
     * the spinner.
     */
    public void selecionarServico(Integer posicao) {
        posicaoServico = posicao;
        dadosFechamento.setIdServico(atendimento.getServicos().get(posicao).getIdServico());
    }

    /**
     * Saves the closing position, resolves the Fechamento by description and starts the service
     * fetch. The closing id goes into the activation data, and the cards are refreshed now and
     * again when the services arrive.
     */
    public void selecionarTipoFechamento(Integer posicao) {
        posicaoFechamento = posicao;
        dadosFechamento.setPosicaoTipoFechamento(posicao);
        salvarDadosFechamento();
        final String tipo = tipoFechamento.getItemAtPosition(posicao).toString();
        for (final Fechamento fechamento : atendimento.getFechamentos()) {
            if (fechamento.getDescricaoFechamento().equals(tipo)) {
                fechamentoSelecionado = fechamento;
                break;
            }
        }
        carregarServicosFechamento();
        ativarPlano.getDadosAtivacao().setIdFechamento(fechamentoSelecionado.getCodFechamento());
        salvarAtivacao();
        atualizarVisibilidadeBotoes();
    }

    //#region Visibilidade
    private void atualizarVisibilidadeBotoes() {
        // Chooses the card to show from the selected closing and the etapas flags. A closing code
        // of -100 hides every card, and a signed work order shows only the tenth card. Closings
        // that allow stock movement either restore the assembled closing or walk activation,
        // photos, equipment and observation. Other closings show photos or observation while open,
        // then the preview with a finalize button.
        if (fechamentoSelecionado.getCodFechamento() == -100) {
            applyCardVisibility(GONE, GONE, GONE, GONE, GONE, GONE, GONE, GONE, GONE, GONE);
        } else if (etapas.getOsAssinada()) {
            applyCardVisibility(GONE, GONE, GONE, GONE, GONE, GONE, GONE, GONE, GONE, VISIBLE);
        } else if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
            voltarObservacaoFechamento.setVisibility(VISIBLE);
            if (etapas.getFechamento()) {
                preencherFechamentoExistente();
                if (fechamentoSelecionado.getAssinaturaDigitalObrigatoria()) {
                    if (!etapas.getAssinatura()) {
                        if (!assinaturaAtiva && !assinado) {
                            // A signature is requested only when none is being captured and none
                            // exists yet.
                            AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
                        }
                        applyCardVisibility(GONE, GONE, GONE, GONE, GONE, GONE, GONE, GONE, VISIBLE, GONE);
                    } else {
                        InstalacaoTelefoneCards.setPreviewButtonText(getString(R.string.finalziar_atendimento));
                        avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                        // setOnClickListener replaces the @OnClick handler of this button, so from
                        // here on it sends the closing without the confirmation dialog.
                        avancarPreviewFechamento.setOnClickListener(view -> finalizarFechamentoAssinado(view));
                        voltarPreviewFechamento.setVisibility(GONE);
                        applyCardVisibility(GONE, GONE, GONE, GONE, GONE, GONE, GONE, VISIBLE, GONE, GONE);
                    }
                } else {
                    InstalacaoTelefoneCards.setPreviewButtonText(getString(R.string.finalziar_atendimento));
                    avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                    avancarPreviewFechamento.setOnClickListener(view -> finalizarFechamentoSimples(view));
                    voltarPreviewFechamento.setVisibility(GONE);
                    applyCardVisibility(GONE, GONE, GONE, GONE, GONE, GONE, GONE, VISIBLE, GONE, GONE);
                }
            } else {
                // Plan activation comes first while the contract has no status or awaits
                // installation and activation is not marked done.
                if ((atendimento.getStatusContrato() == null || atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor())) && !etapas.getAtivarPlano()) {
                    applyCardVisibility(VISIBLE, GONE, GONE, GONE, GONE, GONE, GONE, GONE, GONE, GONE);
                } else if (fechamentoSelecionado.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
                    applyCardVisibility(GONE, VISIBLE, GONE, GONE, GONE, GONE, GONE, GONE, GONE, GONE);
                } else if (atendimento.getMovimentaEstoqueAtendimento() && !atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                        applyCardVisibility(GONE, GONE, GONE, VISIBLE, GONE, GONE, GONE, GONE, GONE, GONE);
                    } else {
                        if (leitorCodigoBarras) {
                            applyCardVisibility(GONE, GONE, GONE, VISIBLE, GONE, GONE, GONE, GONE, GONE, GONE);
                        } else {
                            applyCardVisibility(GONE, GONE, VISIBLE, GONE, GONE, GONE, GONE, GONE, GONE, GONE);
                        }
                    }
                } else {
                    applyCardVisibility(GONE, GONE, GONE, GONE, GONE, GONE, VISIBLE, GONE, GONE, GONE);
                }
                // Twelve button visibility flags passed to InstalacaoTelefoneCards; the preview
                // button then reads Avançar with a forward icon.
                InstalacaoTelefoneCards.applyButtonVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE);
                InstalacaoTelefoneCards.setPreviewButtonText(getString(R.string.avancar));
                avancarPreviewFechamento.setCompoundDrawables(null, null, getDrawable(R.drawable.icone_botao_prosseguir_24px), null);
            }
        } else if (!etapas.getFechamento()) {
            if (!tirandoFoto) {
                applyCardVisibility(GONE, GONE, GONE, GONE, GONE, GONE, VISIBLE, GONE, GONE, GONE);
            } else {
                applyCardVisibility(GONE, VISIBLE, GONE, GONE, GONE, GONE, GONE, GONE, GONE, GONE);
            }
            InstalacaoTelefoneCards.applyButtonVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE);
            InstalacaoTelefoneCards.setPreviewButtonText(getString(R.string.finalziar_atendimento));
            avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
        } else if (!etapas.getOsAssinada()) {
            preencherFechamentoExistente();
            InstalacaoTelefoneCards.setPreviewButtonText(getString(R.string.finalziar_atendimento));
            avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
            avancarPreviewFechamento.setOnClickListener(view -> finalizarFechamentoSemCobranca(view));
            voltarPreviewFechamento.setVisibility(GONE);
            applyCardVisibility(GONE, GONE, GONE, GONE, GONE, GONE, GONE, VISIBLE, GONE, GONE);
        } else {
            applyCardVisibility(GONE, GONE, GONE, GONE, GONE, GONE, GONE, GONE, GONE, VISIBLE);
        }
    }
    //#endregion Visibilidade

    //#region Listeners
    private void finalizarFechamentoAssinado(final View v) {
        // Each finalize handler ends in gerarFechamento; they differ only in which branch
        // installed them.
        gerarFechamento();
    }

    private void finalizarFechamentoSimples(final View v) {
        gerarFechamento();
    }

    private void finalizarFechamentoSemCobranca(final View v) {
        gerarFechamento();
    }

    /**
     * Public entry for other classes to switch the preview into finalize mode after restoring the
     * saved closing.
     */
    public void configurarPreviewFinal() {
        preencherFechamentoExistente();
        InstalacaoTelefoneCards.setPreviewButtonText(getString(R.string.finalziar_atendimento));
        avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
        avancarPreviewFechamento.setOnClickListener(view -> finalizarFechamentoPreview(view));
        voltarPreviewFechamento.setVisibility(GONE);
        applyCardVisibility(GONE, GONE, GONE, GONE, GONE, GONE, GONE, VISIBLE, GONE, GONE);
    }

    private void finalizarFechamentoPreview(final View v) {
        gerarFechamento();
    }
    //#endregion Listeners

    //#region Configurar Listas
    private void configurarListas() {
        // Each adapter receives the list object itself, so lists mutated in place show up after
        // notifyDataSetChanged.
        equipamentosLista.setAdapter(new EquipamentosListaAdapter(equipamentosSelecionados, this));
        RecyclerView.LayoutManager layout = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        equipamentosLista.setLayoutManager(layout);

        materiaisLista.setAdapter(new MateriaisListaAdapter(materiaisSelecionados, this));
        RecyclerView.LayoutManager layout2 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        materiaisLista.setLayoutManager(layout2);

        servicosLista.setAdapter(new ServicosListaAdapter(servicosSelecionados, this, servicosDisponiveis));
        RecyclerView.LayoutManager layout3 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        servicosLista.setLayoutManager(layout3);
    }
    //#endregion Configurar Listas

    //#region Movimentacao
    @OnClick(R.id.addEquipamento)
    public void adicionaEquipamentoEvent() {
        // Requires a pending item and non-blank autocomplete text. The item is re-read from the
        // technician's stock by product code and checked by validaMovimentacaoEquipamento. If the
        // check fails and several items of one type are not allowed, an explanation appears; any
        // other refusal adds nothing silently. The list view is refreshed either way.
        if (equipamentoPendente != null && !equipamentosAutoComplete.getText().toString().trim().equals("")) {
            Long selecionado = equipamentoPendente.getCodProduto();
            Equipamento equipamento = EquipamentoRepository.buscarDoTecnico(login.getCodTecnico(), selecionado);

            if (equipamento != null) {
                boolean permiteVariasMovMesmoTipoEquip = atendimento.getRegraMovimentacao().isPermiteVariasMovMesmoTipoEquip();
                boolean permitido = Functions.validaMovimentacaoEquipamento(equipamento, equipamentosSelecionados, permiteVariasMovMesmoTipoEquip, login.getIntegraSap());
                if (permitido) {
                    equipamentosSelecionados.add(equipamento);
                    limparEquipamentoSelecionado(equipamentoPendente);
                } else if (!permiteVariasMovMesmoTipoEquip) {
                    Functions.DialogPers(this, getString(R.string.nao_permitido_mov_equipamento_tipo), getString(R.string.btn_ok));
                }
            }

            ((EquipamentosListaAdapter) equipamentosLista.getAdapter()).atualizarLista(equipamentosSelecionados);
            equipamentosLista.getAdapter().notifyDataSetChanged();
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_selecionar_equipamento_primeiro));
        }
    }

    /**
     * Removes the first selected item with the same product code and returns it to the
     * autocomplete suggestions.
     */
    public void removerEquipamento(Equipamento equipamento) {
        if (equipamento != null) {
            int index = 0;
            while (index < equipamentosSelecionados.size() && equipamentosSelecionados.get(index).getCodProduto().longValue() != equipamento.getCodProduto().longValue()) {
                index++;
            }
            equipamentosSelecionados.remove(index);
            restaurarEquipamento(equipamento);
        }

        ((EquipamentosListaAdapter) equipamentosLista.getAdapter()).atualizarLista(equipamentosSelecionados);
        equipamentosLista.getAdapter().notifyDataSetChanged();
    }

    private void limparEquipamentoSelecionado(Equipamento equipamento) {
        adapterEquipamentos.remove(equipamento);
        equipamentosAutoComplete.setText("");
    }

    private void restaurarEquipamento(Equipamento equipamento) {
        adapterEquipamentos.add(equipamento);
    }

    @OnClick(R.id.movimentaMaterial)
    public void selecionarMaterialEvent() {
        SelecaoMaterialUtil.abrirSelecaoMaterial(this, atendimento.getFilialSapTecnico());
    }

    @OnClick(R.id.abrirLeitorCodBarrasMov)
    public void abrirLeitorMovEquipEvent() {
        // Set before the reader starts so the result is recognized as an equipment barcode in
        // onActivityResult.
        leitorCodigoBarras = true;
        LeitorCodigoBarras.iniciarLeitura(this);
    }
    //#endregion Movimentacao

    public void salvarAtivacao() {
        AtivarPlanoRepository.salvar(ativarPlano);
    }

    public void salvarEtapas() {
        EtapasRepository.salvar(etapas);
    }

    public void salvarDadosFechamento() {
        DadosFechamentoRepository.salvar(dadosFechamento);
    }

    /**
     * Removes the first material with the same code; the adapter is refreshed even when null is
     * passed.
     */
    public void removerMaterial(Material material) {
        if (material != null) {
            int index = 0;
            while (index < materiaisSelecionados.size() && materiaisSelecionados.get(index).getCodMaterial().longValue() != material.getCodMaterial().longValue()) {
                index++;
            }
            materiaisSelecionados.remove(index);
        }
        ((MateriaisListaAdapter) materiaisLista.getAdapter()).atualizarLista(materiaisSelecionados);
        materiaisLista.getAdapter().notifyDataSetChanged();
    }

    //#region Avancar/Voltar
    @OnClick(R.id.avancarAtivarPlano)
    public void avancarAtivarPlanoEvent() {
        // With telephony provisioning, activation proceeds once provisioning is done. After the
        // technician declined provisioning, a dialog asks whether to activate anyway, and No opens
        // provisioning again. Otherwise a message asks for provisioning first. Without
        // provisioning, activation runs directly.
        if (atendimento.getProvisionaTelefonia()) {
            if (etapas.getProvisionado()) {
                executarAtivacao(false);
            } else if (etapas.getNaoProvisionado()) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setTitle(R.string.atencao);
                builder.setMessage(R.string.ativar_plano_sem_provisionamento).setPositiveButton(R.string.sim, (di, i) -> confirmarAtivacaoSemProvisionamento(di, i)).setNegativeButton(R.string.n_o, (di, i) -> provisionarAposRecusa(di, i));
                builder.create().show();
            } else {
                Functions.alertInfor(drawer, getString(R.string.provisionar_equipamento_primeiro));
            }
        } else {
            executarAtivacao(false);
        }
    }

    private void confirmarAtivacaoSemProvisionamento(DialogInterface dialog, int which) {
        executarAtivacao(false);
    }

    private void provisionarAposRecusa(DialogInterface dialog, int which) {
        provisionarEquipamentoEvent();
    }

    /**
     * Fills the activation data with the current coordinates when known, formatted with %s (for
     * example -23.5 becomes -23.5), the closing id and an empty collected signal. Then it saves
     * the visit and either opens the provisioning dialog or sends the activation. Provisioning
     * reads fornecedorSelecionado, so a supplier must be selected.
     */
    private void executarAtivacao(boolean isProvisionar) {
        if (localAtual != null) {
            ativarPlano.getDadosAtivacao().setLatitude(String.format("%s", localAtual.getLatitude()));
            ativarPlano.getDadosAtivacao().setLongitude(String.format("%s", localAtual.getLongitude()));
        }
        ativarPlano.getDadosAtivacao().setIdFechamento(fechamentoSelecionado.getCodFechamento());
        ativarPlano.getDadosAtivacao().setSinalColetado("");

        salvarAtendimento();

        if (isProvisionar) {
            final RealizaProvisionamento realizaProvisionamento = RealizaProvisionamento.newInstance(this, atendimento.getCodAtendimento(), atendimento.getNomeCliente(), atendimento.getWifiUsuario(), atendimento.getWifiSenha(), true, fornecedorSelecionado.getTipoEquipamento(), atendimento.getFornecedorEquipamentos(), atendimento.getCodContrato(), atendimento.getEnderecoContrato().getIdCidade(), null, modeloOnuSelecionado, modeloOnuHabilitado);
            realizaProvisionamento.show(getSupportFragmentManager(), "");
        } else {
            AtivacaoDispatcher.ativarPlano(this, login);
        }
    }

    @OnClick(R.id.voltarImagem)
    public void voltarImagemEvent() {
        // For closings that allow stock movement the image card stays; the others go back to the
        // observation card.
        if (!FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
            applyCardVisibility(GONE, GONE, GONE, GONE, GONE, GONE, VISIBLE, GONE, GONE, GONE);
        }

        tirandoFoto = false;
    }

    @OnClick(R.id.avancarImagem)
    public void avancarImagemEvent() {
        // Branches: photos required with all mandatory types present send any photos or else go on
        // to movement; required with types missing shows a warning. Photos not required but
        // attached are sent; none attached go to movement or to the preview depending on the
        // closing.
        boolean permitido = ImagemUtil.possuiTiposObrigatorios(fechamentoSelecionado.getImagensFechamento(), tiposImagemSelecionados);
        if (fechamentoSelecionado.getImagensConclusaoVisita() && permitido) {
            if (imagensSelecionadas.size() > 0) {
                avancarImagem.setVisibility(GONE);
                alertaAnexarImagens.show();
                SapDispatcher.enviarImagens(this, login, atendimento, imagensSelecionadas);
            } else {
                avancarParaMovimentacao();
            }
        } else if (fechamentoSelecionado.getImagensConclusaoVisita() && !permitido) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_todos_tipos_imagens));
        } else if (!fechamentoSelecionado.getImagensConclusaoVisita() && imagensSelecionadas.size() > 0) {
            avancarImagem.setVisibility(GONE);
            alertaAnexarImagens.show();
            SapDispatcher.enviarImagens(this, login, atendimento, imagensSelecionadas);
        } else if (!fechamentoSelecionado.getImagensConclusaoVisita()) {
            tirandoFoto = false;
            if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
                avancarParaMovimentacao();
            } else {
                atualizarPreview();
                applyCardVisibility(GONE, GONE, GONE, GONE, GONE, GONE, GONE, VISIBLE, GONE, GONE);
            }
        } else {
            atualizarPreview();
            applyCardVisibility(GONE, GONE, GONE, GONE, GONE, GONE, GONE, VISIBLE, GONE, GONE);
        }
    }

    @OnClick(R.id.voltarEquipamento)
    public void voltarEquipamentoEvent() {
        // Leaving the equipment step closes the reader; an optional rule goes back to the yes/no
        // question, otherwise to the image step.
        leitorCodigoBarras = false;
        if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            applyCardVisibility(GONE, GONE, VISIBLE, GONE, GONE, GONE, GONE, GONE, GONE, GONE);
        } else {
            mostrarEtapaImagens();
        }
    }

    @OnClick(R.id.avancarEquipamento)
    public void avancarEquipamentoEvent() {
        // Blocks only when nothing is selected, the visit has no DocEntry and equipment movement
        // is flagged.
        if (equipamentosSelecionados.size() < 1 && atendimento.getDocEntry() == null && dadosFechamento.isMovimentaEquipamento()) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_equipamento_alert));
        } else {
            leitorCodigoBarras = false;
            dadosFechamento.setMovimentaEquipamento(true);
            // Material rule SIM forces material movement and syncs the material list before
            // showing it; OPCIONAL asks first; NAO, or a visit that does not move stock, goes to
            // the observation card.
            if (atendimento.getMovimentaEstoqueAtendimento() && !atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaMaterial(true);
                    sincronizarMateriaisSap();
                    applyCardVisibility(GONE, GONE, GONE, GONE, GONE, VISIBLE, GONE, GONE, GONE, GONE);
                } else {
                    applyCardVisibility(GONE, GONE, GONE, GONE, VISIBLE, GONE, GONE, GONE, GONE, GONE);
                }
            } else {
                applyCardVisibility(GONE, GONE, GONE, GONE, GONE, GONE, VISIBLE, GONE, GONE, GONE);
            }
        }
    }

    @OnClick(R.id.voltarMaterial)
    public void voltarMaterialEvent() {
        // Returns to the latest enabled stock step: equipment when its rule is not NAO, otherwise
        // the image step.
        if (atendimento.getMovimentaEstoqueAtendimento()) {
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                mostrarEtapaEquipamento();
            } else {
                mostrarEtapaImagens();
            }
        } else {
            mostrarEtapaImagens();
        }
    }

    @OnClick(R.id.avancarMaterial)
    public void avancarMaterialEvent() {
        // Verificando se é obrigatório o preenchimento
        if (materiaisSelecionados.size() < 1 && atendimento.getDocEntry() == null && dadosFechamento.isMovimentaMaterial()) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_material_alert));
        } else {
            applyCardVisibility(GONE, GONE, GONE, GONE, GONE, GONE, VISIBLE, GONE, GONE, GONE);
        }
    }

    @OnClick(R.id.voltarObservacaoFechamento)
    public void voltarObservacaoFechamentoEvent() {
        // Back navigation exists only for closings that allow stock movement and picks the latest
        // enabled stock step: material, then equipment, then images.
        if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
            if (atendimento.getMovimentaEstoqueAtendimento()) {
                if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    mostrarEtapaMaterial();
                } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    mostrarEtapaEquipamento();
                } else {
                    mostrarEtapaImagens();
                }
            } else {
                mostrarEtapaImagens();
            }
        }
    }

    @OnClick(R.id.avancarObservacaoFechamento)
    public void avancarObservacaoFechamentoEvent() {
        // A blank observation blocks the step. Otherwise it is saved, and the next card is the
        // service/charge card when charges apply, else the preview. The exception is a closing
        // without stock movement whose required photos are still pending, which returns to the
        // image card.
        if (!obsFechamentoInsCon.getText().toString().trim().equals("")) {
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
            salvarDadosFechamento();

            if (Functions.hasExibeCobranca(fechamentoSelecionado, atendimento)) {
                InstalacaoTelefoneCards.showCard(InstalacaoTelefoneCards.InstalacaoTelefoneCardStep.ServicoCobrancaCard.getValue());
            } else if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
                atualizarPreview();
                applyCardVisibility(GONE, GONE, GONE, GONE, GONE, GONE, GONE, VISIBLE, GONE, GONE);

            } else if(!etapas.getAnexarImagem() && fechamentoSelecionado.getImagensConclusaoVisita()) {
                tirandoFoto = true;
                applyCardVisibility(GONE, VISIBLE, GONE, GONE, GONE, GONE, GONE, GONE, GONE, GONE);
            } else {
                atualizarPreview();
                applyCardVisibility(GONE, GONE, GONE, GONE, GONE, GONE, GONE, VISIBLE, GONE, GONE);
            }
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.deve_fornecer_observacao));
        }
    }

    @OnClick(R.id.avancarServico)
    public void avancarServicoEvent() {
        // Service ids replace the saved list, and an empty selection saves an empty list.
        List<Long> servicosIds = new ArrayList<>();
        for (Servico servico : servicosSelecionados) {
            servicosIds.add(servico.getIdServico());
        }
        dadosFechamento.setServicosIds(servicosIds);

        if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
            atualizarPreview();
            applyCardVisibility(GONE, GONE, GONE, GONE, GONE, GONE, GONE, VISIBLE, GONE, GONE);

        } else if(!etapas.getAnexarImagem() && fechamentoSelecionado.getImagensConclusaoVisita()) {
            tirandoFoto = true;
            applyCardVisibility(GONE, VISIBLE, GONE, GONE, GONE, GONE, GONE, GONE, GONE, GONE);
        } else {
            atualizarPreview();
            applyCardVisibility(GONE, GONE, GONE, GONE, GONE, GONE, GONE, VISIBLE, GONE, GONE);
        }
    }

    @OnClick(R.id.voltarServico)
    public void voltarServicoEvent() {
        InstalacaoTelefoneCards.showCard(InstalacaoTelefoneCards.InstalacaoTelefoneCardStep.ObservacaoFechamento.getValue());
    }

    @OnClick(R.id.adicionarServico)
    public void adicionarServicoEvent() {
        ServicoSelecaoUtil.abrirSelecaoServico(this, fechamentoSelecionado, servicosDisponiveis, servicosSelecionados, servicosLista);
    }
    @OnClick(R.id.voltarPreviewFechamento)
    public void voltarPreviewFechamentoEvent() {
        // Closings with stock movement and closings whose photos are already sent return to the
        // observation card; otherwise the image card reopens.
        if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
            applyCardVisibility(GONE, GONE, GONE, GONE, GONE, GONE, VISIBLE, GONE, GONE, GONE);
        } else if (!etapas.getAnexarImagem()) {
            tirandoFoto = true;
            applyCardVisibility(GONE, VISIBLE, GONE, GONE, GONE, GONE, GONE, GONE, GONE, GONE);
        } else {
            applyCardVisibility(GONE, GONE, GONE, GONE, GONE, GONE, VISIBLE, GONE, GONE, GONE);
        }
    }

    @OnClick(R.id.avancarPreviewFechamento)
    public void avancarPreviewFechamentoEvent() {
        // Confirmation before assembling the closing; cancel does nothing, and confirm starts
        // iniciarFinalizacao.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.confirmar_dados));
        builder.setMessage(getString(R.string.confrimar_dados_fechamento)).setPositiveButton(getString(R.string.confirmar), (di, i) -> confirmarFinalizacao(di, i)).setNegativeButton(getString(R.string.cancelar), (dialog, which) -> {
        });
        builder.create().show();
    }

    private void confirmarFinalizacao(DialogInterface dialog, int which) {
        iniciarFinalizacao();
    }

    @OnClick(R.id.assinarNovamente)
    public void assinarNovamenteEvent() {
        // A new signature is requested only when no capture is active.
        if (!assinaturaAtiva) {
            AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
        }
    }

    @OnClick(R.id.finalizarAtendimento)
    public void finalizarAtendimentoEvent() {
        // Sending needs a signature file; the upload dialog is shown before SapDispatcher sends
        // it.
        if (assinado) {
            alertaAnexarAssinatura.show();
            SapDispatcher.enviarAssinatura(this, login, atendimento, assinatura);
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
    //#endregion Avancar/Voltar

    //#region Preview Add Imgens
    private void adicionarPreviewImagem(final Bitmap fotoDocumento, final int index) {
        // Inflates one thumbnail tile with the photo's type and an uploaded or not-uploaded icon.
        // The tile is inserted at grid position indiceImagem, which callers increment afterwards.
        final View temp = LayoutInflater.from(this).inflate(R.layout.preview_imagem, null);
        temp.setId(View.generateViewId());
        final ImageView imageView = temp.findViewById(R.id.foto);
        final ImageView icon = temp.findViewById(androidx.media.R.id.icon);
        final TextView tipo = temp.findViewById(R.id.tipo);
        tipo.setText(imagensSelecionadas.get(index).getTipo());

        if (imagensSelecionadas.get(index).isEnviada()) {
            icon.setImageDrawable(getDrawable(R.drawable.ic_ok_upload));
        } else {
            icon.setImageDrawable(getDrawable(R.drawable.ic_no_upload));
        }

        imageView.setImageBitmap(fotoDocumento);
        temp.setOnClickListener(view -> onPreviewImagemClick(view));
        gridImagens.addView(temp, indiceImagem);
    }

    /**
     * The tile's child index in the grid is taken as the photo's position in imagensSelecionadas.
     */
    private void onPreviewImagemClick(final View v) {
        int i = 0;
        while (i < gridImagens.getChildCount() && !gridImagens.getChildAt(i).equals(v)) {
            i++;
        }
        exibirPreviewImagem(i);
    }

    /**
     * Opens a full-screen dialog titled with the type and the 1-based number, for example Imagem
     * FACHADA: 2 for position 1, offering back and delete. A dialog without a window raises
     * AssertionError.
     */
    private void exibirPreviewImagem(final int posicao) {
        final FotoFechamento fotoFechamentoTemp = imagensSelecionadas.get(posicao);
        final Dialog imageDialog = new Dialog(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_preview_imagem, null);
        final TextView titulo = dialogView.findViewById(R.id.titulo);
        titulo.setText(String.format("Imagem %s: %s", fotoFechamentoTemp.getTipo(), posicao + 1));

        Button voltar = dialogView.findViewById(R.id.voltar);
        voltar.setOnClickListener(v1 -> imageDialog.dismiss());

        Button excluir = dialogView.findViewById(R.id.excluir);
        excluir.setOnClickListener(view -> excluirImagem(posicao, imageDialog, view));

        final ImageView image = dialogView.findViewById(R.id.imagem);
        // Decodes the file at a reduced size that still covers 380x350 and scales it to 380x350
        // for the enlarged view.
        final Bitmap compress = ImagemUtil.carregarReduzida(fotoFechamentoTemp.getArquivo(), 380, 350);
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
     * Removes the saved record with the same absolute path and the first matching type string,
     * then the grid tile and the list entry. The counter drops by one and the add tile reappears.
     * Types are removed by value, so types FACHADA, FACHADA and PADRAO become FACHADA and PADRAO
     * whichever FACHADA photo is deleted.
     */
    private void excluirImagem(final int posicao, final Dialog imageDialog, final View v12) {
        if (imagensSelecionadas.size() > 0) {
            int index = 0;
            boolean exclui = false;

            final String imagemExcluir = imagensSelecionadas.get(posicao).getArquivo().getAbsolutePath();
            for (final ImagemSalva temp : imagensSalvas.getImagens()) {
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

            final String tipo = imagensSelecionadas.get(posicao).getTipo();
            for (final String temp : tiposImagemSelecionados) {
                if (temp.equals(tipo)) {
                    exclui = true;
                    break;
                }
                index++;
            }
            if (exclui) {
                tiposImagemSelecionados.remove(index);
            }

            salvarImagensSalvas();
            gridImagens.removeViewAt(posicao);
            imagensSelecionadas.remove(posicao);
            indiceImagem--;
            addImageDocumento.setVisibility(View.VISIBLE);
        }
        imageDialog.dismiss();
    }

    /**
     * Builds one radio button per photo type, marking types the closing requires with the suffix
     * (*OBRIGATÓRIO). The gallery and camera handlers strip that suffix before using the text as a
     * type.
     */
    private void exibirSelecaoImagem() {
        final Dialog imageDialog = new Dialog(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_selecionar_imagem, null);

        RadioGroup radioGroup = dialogView.findViewById(R.id.radioGroup);
        final List<RadioButton> radioButtons = new ArrayList<>();

        for (final String tipo : tiposImagens) {
            RadioButton radioButton = new RadioButton(this);

            if (fechamentoSelecionado.getImagensFechamento() != null &&
                    fechamentoSelecionado.getImagensFechamento().size() > 0) {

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

        dialogView.findViewById(R.id.galeria).setOnClickListener(view -> abrirGaleria(radioButtons, radioGroup, imageDialog, view));

        dialogView.findViewById(R.id.tirarFoto).setOnClickListener(view -> abrirCameraComTipo(radioButtons, radioGroup, imageDialog, view));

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

    /**
     * Needs a checked type; blank types fall back to PADRAO. A chooser is opened for a GET_CONTENT
     * image request with the media PICK intent added as an extra option, and the result returns
     * under the GALERIA request code.
     */
    private void abrirGaleria(final List radioButtons, final RadioGroup radioGroup, final Dialog imageDialog, final View v) {
        String texto = "PADRAO";
        boolean ok = false;

        for (final RadioButton temp : (List<RadioButton>) radioButtons) {
            if (radioGroup.getCheckedRadioButtonId() == temp.getId()) {
                texto = temp.getText().toString().replace(" (*OBRIGATÓRIO)", "");
                ok = true;
                break;
            }
        }

        if (ok) {
            tipoImagemAtual = texto.trim().equals("") ? "PADRAO" : texto.trim();

            final Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getIntent.setType("image/*");

            final Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.setType("image/*");

            final Intent chooserIntent = Intent.createChooser(getIntent, getString(R.string.selecione_imagem));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});

            startActivityForResult(Intent.createChooser(chooserIntent, getString(R.string.selecione_imagem)), CodigoRequisicaoEnum.GALERIA.getValor());
            imageDialog.dismiss();
        } else {
            Functions.alertInfor(radioGroup, getString(R.string.deve_selecionar_tipo_foto));
        }
    }

    /**
     * Same type resolution as abrirGaleria; the camera then adds the placeholder under that type.
     */
    private void abrirCameraComTipo(final List radioButtons, final RadioGroup radioGroup, final Dialog imageDialog, final View v) {
        String texto = "PADRAO";
        boolean ok = false;

        for (final RadioButton temp : (List<RadioButton>) radioButtons) {
            if (radioGroup.getCheckedRadioButtonId() == temp.getId()) {
                texto = temp.getText().toString().replace(" (*OBRIGATÓRIO)", "");
                ok = true;
                break;
            }
        }

        if (ok) {
            abrirCamera(texto.trim().equals("") ? "PADRAO" : texto.trim());
            imageDialog.dismiss();
        } else {
            Functions.alertInfor(radioGroup, getString(R.string.deve_selecionar_tipo_foto));
        }
    }

    @OnClick(R.id.addImageDocumento)
    public void addImageDocumentoEvent(final View view) {
        // The selection dialog opens only when PermissaoUtil reports that the needed permissions
        // are in place.
        boolean abrirDialogo = PermissaoUtil.verificarPermissoes(this, this);
        if (abrirDialogo) {
            exibirSelecaoImagem();
        }
    }
    //#endregion Preview Add Imgens

    private void iniciarFinalizacao() {
        // The dialog is shown first and the assembly is posted to the main looper, so the dialog
        // can appear before montarDadosFechamento runs.
        alertaPreviewFechamento.show();
        new Handler().post(() -> montarDadosFechamento());
    }

    private void montarDadosFechamento() {
        // Assembles the final payload from identifiers, charge, stock movements, justification and
        // observation. The payload is saved, the closing step marked done and the spinners locked.
        // Then either the signature card opens, or the closing is sent directly when no signature
        // is required.
        if (dadosFechamento == null) {
            dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }

        dadosFechamento.setIdFilialSap(atendimento.getIdFilialSap());
        dadosFechamento.setCentroDeCusto(atendimento.getEnderecoContrato().getCentroDeCusto());
        dadosFechamento.setInicioAtividade(DataUtil.formatarDataEnvio(statusTecnico.getInicioAtividade()));
        dadosFechamento.setCodTecnico(login.getCodTecnico());
        dadosFechamento.setCodFechamento(fechamentoSelecionado.getCodFechamento());

        // Visit-charging closings charge S when unsolved and the visit emits improductive-visit
        // charges, else S only with at least one chosen service; other closings give N. Example: a
        // solved closing with no services gives N.
        if (fechamentoSelecionado != null && fechamentoSelecionado.getGeraCobrancaVisita()) {
            if (!fechamentoSelecionado.isSolucionado() && atendimento.isEmiteCobrancaVisitaImprodutiva()) {
                dadosFechamento.setGeraCobranca("S");
            } else {
                dadosFechamento.setGeraCobranca(dadosFechamento.getServicosIds() != null && dadosFechamento.getServicosIds().size() > 0 ? "S" : "N");
            }

        } else {
            dadosFechamento.setGeraCobranca("N");
        }

        // Upgrade/downgrade visits with at least one moved item charge S whatever was decided
        // above.
        if (atendimento.getTipoServico().contains(TipoServicoEnum.UPGRADE_DOWNGRADE.getValor()) && equipamentosSelecionados.size() >= 1) {
            dadosFechamento.setGeraCobranca("S");
        }

        // Only closings that allow stock movement write movements. Each flag stays true only when
        // movement was chosen and its list is non-empty; SAP logins send object lists, and others
        // send code movements, with quantities for materials.
        if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
            // Organiza a movimentação do cliente
            if (dadosFechamento.isMovimentaMaterial() && !materiaisSelecionados.isEmpty()) {
                if (login.getIntegraSap()) {
                    dadosFechamento.setMateriais(materiaisSelecionados);
                } else {
                    List<MovimentacaoMaterial> movimentacaoMaterials = new ArrayList<>();
                    for (Material mat : materiaisSelecionados) {
                        ((List) movimentacaoMaterials).add(new MovimentacaoMaterial(mat.getCodMaterial(), mat.getQuantidadeMaterial()));
                    }
                    dadosFechamento.setMovimentacaoMateriais((List) movimentacaoMaterials);
                }

                dadosFechamento.setMovimentaMaterial(true);
            } else {
                dadosFechamento.setMovimentaMaterial(false);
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

        // Rescheduling builds justification and observation from the visit's previous texts plus
        // the closing description, ignoring the typed observation. A completed visit records the
        // technician name in the justification. Any other closing clears it.
        if (FechamentoRegras.isReagendamento(fechamentoSelecionado)) {
            String justificativa = atendimento.getJustificativaReagendamento() != null && !atendimento.getJustificativaReagendamento().equals("") ? atendimento.getJustificativaReagendamento() : "";
            justificativa = String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(), justificativa, fechamentoSelecionado.getDescricaoFechamento());
            dadosFechamento.setJustificativa(justificativa);

            String observacao = atendimento.getObservacao() == null ? "" : atendimento.getObservacao();
            observacao = String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(), observacao, fechamentoSelecionado.getDescricaoFechamento());

            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setObservacao(observacao);
        } else if (FechamentoRegras.isAtendimentoRealizado(fechamentoSelecionado)) {
            String justificativa = atendimento.getJustificativaReagendamento() != null && !atendimento.getJustificativaReagendamento().equals("") ? atendimento.getJustificativaReagendamento() : "";
            justificativa = String.format(ConstanteEnum.TECNICO_REALIZOU_ATENDIMENTO.getValor(), justificativa, login.getNomeTecnico());
            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
        } else {
            dadosFechamento.setJustificativa("");
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
        }

        // The typed observation always goes into observacaoTecnico, whatever the closing type.
        dadosFechamento.setObservacaoTecnico(obsFechamentoInsCon.getText().toString());

        if (atendimento.getSerialEquipamento() != null) {
            dadosFechamento.setSerialEquipamento(atendimento.getSerialEquipamento());
        }

        if (atendimento.getWifiUsuario() != null) {
            dadosFechamento.setWifiUsuario(atendimento.getWifiUsuario());
        }

        if (atendimento.getWifiSenha() != null) {
            dadosFechamento.setWifiSenha(atendimento.getWifiSenha());
        }

        DadosFechamentoRepository.salvar(dadosFechamento);
        etapas.setFechamento(true);
        tipoFechamento.setEnabled(false);
        salvarEtapas();
        tipoFechamento.setEnabled(false);
        cobrancaServico.setEnabled(false);
        alertaPreviewFechamento.dismiss();

        // A required signature opens the signature card, requesting a capture only if none exists
        // or is active; the remaining branches send the closing with gerarFechamento.
        if (fechamentoSelecionado.getAssinaturaDigitalObrigatoria()) {
            if (!assinaturaAtiva && !assinado) {
                AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
            }

            applyCardVisibility(GONE, GONE, GONE, GONE, GONE, GONE, GONE, GONE, VISIBLE, GONE);
        } else if (!FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {


            if (fechamentoSelecionado.getAssinaturaDigitalObrigatoria()) {
                if (!assinaturaAtiva && !assinado) {
                    AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
                }

                applyCardVisibility(GONE, GONE, GONE, GONE, GONE, GONE, GONE, GONE, VISIBLE, GONE);
            } else {
                gerarFechamento();
            }
        } else {
            gerarFechamento();
        }
    }

    private void gerarFechamento() {
        // Shows the closing dialog, then hands the payload to SapDispatcher.
        alertaFechamento.show();
        SapDispatcher.enviarFechamento(this, login, dadosFechamento);
    }

    public void salvarAtendimento() {
        AtendimentoRepository.salvar(atendimento);
    }

    //#region Listeners
    @OnClick(R.id.provisionarEquipamento)
    public void provisionarEquipamentoEvent() {
        // Yes starts provisioning through executarAtivacao(true); No records the refusal in
        // etapas, which makes avancarAtivarPlanoEvent offer activation without provisioning.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.atencao);
        builder.setMessage(R.string.voce_deseja_realizar_provisionamento).setPositiveButton(R.string.sim, (di, i) -> confirmarProvisionamento(di, i)).setNegativeButton(R.string.n_o, (di, i) -> recusarProvisionamento(di, i));
        builder.create().show();
    }

    private void confirmarProvisionamento(DialogInterface dialog, int which) {
        executarAtivacao(true);
    }

    private void recusarProvisionamento(DialogInterface dialog, int which) {
        etapas.setNaoProvisionado(true);
    }
    //#endregion Listeners

    //#region PermisaoMovimentacao
    @OnClick(R.id.voltarTemMovimentacao)
    public void voltarTemMovimentacaoEvent() {
        // Goes back to the image step, which changes the card only while required photos are still
        // pending.
        mostrarEtapaImagens();
    }

    @OnClick(R.id.voltarTemMovimentacaoMaterial)
    public void voltarTemMovimentacaoMaterialEvent() {
        if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            mostrarEtapaEquipamento();
        } else {
            mostrarEtapaImagens();
        }
    }

    @OnClick(R.id.avancarTemMovimentacao)
    public void avancarTemMovimentacaoEvent() {
        // Yes opens the equipment list; No routes by the material rule as avancarEquipamentoEvent
        // does. With neither option checked the card stays, though the payload is still saved.
        if (groupSimNao.getCheckedRadioButtonId() == simMov.getId()) {
            dadosFechamento.setMovimentaEquipamento(true);
            applyCardVisibility(GONE, GONE, GONE, VISIBLE, GONE, GONE, GONE, GONE, GONE, GONE);
        } else if (groupSimNao.getCheckedRadioButtonId() == naoMov.getId()) {
            dadosFechamento.setMovimentaEquipamento(false);
            if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaMaterial(true);
                    sincronizarMateriaisSap();
                    applyCardVisibility(GONE, GONE, GONE, GONE, GONE, VISIBLE, GONE, GONE, GONE, GONE);
                } else {
                    applyCardVisibility(GONE, GONE, GONE, GONE, VISIBLE, GONE, GONE, GONE, GONE, GONE);
                }
            } else {
                applyCardVisibility(GONE, GONE, GONE, GONE, GONE, GONE, VISIBLE, GONE, GONE, GONE);
            }
        }
        salvarDadosFechamento();
    }

    @OnClick(R.id.avancarTemMovimentacaoMaterial)
    public void avancarTemMovimentacaoMaterialEvent() {
        // Any state other than yes counts as no, including nothing checked, and goes on to the
        // observation card.
        if (groupSimNaoMaterial.getCheckedRadioButtonId() == simMovMaterial.getId()) {
            dadosFechamento.setMovimentaMaterial(true);
            sincronizarMateriaisSap();
            applyCardVisibility(GONE, GONE, GONE, GONE, GONE, VISIBLE, GONE, GONE, GONE, GONE);
        } else {
            dadosFechamento.setMovimentaMaterial(false);
            applyCardVisibility(GONE, GONE, GONE, GONE, GONE, GONE, VISIBLE, GONE, GONE, GONE);
        }
        salvarDadosFechamento();
    }

    /**
     * Flagged movement returns to the equipment list; otherwise to the yes/no question.
     */
    private void mostrarEtapaEquipamento() {
        if (dadosFechamento.isMovimentaEquipamento()) {
            applyCardVisibility(GONE, GONE, GONE, VISIBLE, GONE, GONE, GONE, GONE, GONE, GONE);
        } else {
            applyCardVisibility(GONE, GONE, VISIBLE, GONE, GONE, GONE, GONE, GONE, GONE, GONE);
        }
    }

    /**
     * Flagged movement returns to the material list; otherwise to the yes/no question.
     */
    private void mostrarEtapaMaterial() {
        if (dadosFechamento.isMovimentaMaterial()) {
            applyCardVisibility(GONE, GONE, GONE, GONE, GONE, VISIBLE, GONE, GONE, GONE, GONE);
        } else {
            applyCardVisibility(GONE, GONE, GONE, GONE, VISIBLE, GONE, GONE, GONE, GONE, GONE);
        }
    }

    /**
     * Changes the card only while photos are required and not yet sent; otherwise the current card
     * stays.
     */
    private void mostrarEtapaImagens() {
        if (fechamentoSelecionado.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
            tirandoFoto = true;
            applyCardVisibility(GONE, VISIBLE, GONE, GONE, GONE, GONE, GONE, GONE, GONE, GONE);
        }
    }

    /**
     * Picks the first stock step by rule: equipment before material. SIM forces movement and opens
     * the list, OPCIONAL asks first, and NAO for both goes to observation. A visit that does not
     * move stock shows a notice and jumps to observation.
     */
    public void avancarParaMovimentacao() {
        if (atendimento.getMovimentaEstoqueAtendimento()) {
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamento(true);
                    applyCardVisibility(GONE, GONE, GONE, VISIBLE, GONE, GONE, GONE, GONE, GONE, GONE);
                } else {
                    applyCardVisibility(GONE, GONE, VISIBLE, GONE, GONE, GONE, GONE, GONE, GONE, GONE);
                }
            } else if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaMaterial(true);
                    sincronizarMateriaisSap();
                    applyCardVisibility(GONE, GONE, GONE, GONE, GONE, VISIBLE, GONE, GONE, GONE, GONE);
                } else {
                    applyCardVisibility(GONE, GONE, GONE, GONE, VISIBLE, GONE, GONE, GONE, GONE, GONE);
                }
            } else {
                applyCardVisibility(GONE, GONE, GONE, GONE, GONE, GONE, VISIBLE, GONE, GONE, GONE);
            }
        } else {
            Functions.DialogPers(this, "Atendimento marcado para não movimentar estoque.", "Entendi");
            applyCardVisibility(GONE, GONE, GONE, GONE, GONE, GONE, VISIBLE, GONE, GONE, GONE);
        }
    }
    //#endregion PermisaoMovimentacao

    //#region Atualizando Materiais Disponiveis
    public void sincronizarMateriaisSap() {
        // Fetches materials only for logins without SAP integration, showing
        // alertaAtualizandoMaterial first, so that dialog must have been set.
        if (!login.getIntegraSap()) {
            alertaAtualizandoMaterial.show();
            SapDispatcher.buscarMateriais(this, login);
        }
    }
    //#endregion Atualizando Materiais Disponiveis

    //#region Getters and Setters

    public AtivarPlano getAtivarPlano() {
        return ativarPlano;
    }

    public Etapas getEtapas() {
        return etapas;
    }

    public Dialog getAlertaInicial() {
        return alertaInicial;
    }

    public void setAlertaInicial(final Dialog alerta) {
        alertaInicial = alerta;
    }

    public Dialog getAlertaAnexarAssinatura() {
        return alertaAnexarAssinatura;
    }

    public void setAlertaAnexarAssinatura(Dialog alertaAnexarAssinatura) {
        this.alertaAnexarAssinatura = alertaAnexarAssinatura;
    }

    public Button getFinalizarAtendimentoButton() {
        return finalizarAtendimento;
    }

    public Dialog getDialogoAnexarImagens() {
        return alertaAnexarImagens;
    }

    public Atendimento getAtendimento() {
        return atendimento;
    }

    public Fechamento getFechamentoSelecionado() {
        return fechamentoSelecionado;
    }

    public Button getAvancarImagemButton() {
        return avancarImagem;
    }

    public DadosFechamento getDadosFechamento() {
        return dadosFechamento;
    }

    public Dialog getAlertaFechamento() {
        return alertaFechamento;
    }

    public void setAlertaFechamento(final Dialog alertaFechamento) {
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

    public Dialog getAlertaAtualizandoAtendimento() {
        return this.alertaAtualizandoAtendimento;
    }

    public void setAlertaAtualizandoAtendimento(Dialog atualizandoAtendimento) {
        alertaAtualizandoAtendimento = atualizandoAtendimento;
    }

    public Dialog getAlertaAnexarImagens() {
        return alertaAnexarImagens;
    }

    public void setAlertaAnexarImagens(Dialog alertaAnexarImagens) {
        this.alertaAnexarImagens = alertaAnexarImagens;
    }

    public void setAlertaAtualizandoMaterial(Dialog alertaAtualizadoMaterial) {
        this.alertaAtualizandoMaterial = alertaAtualizadoMaterial;
    }

    public void setAssinado(Boolean assinado) {
        this.assinado = assinado;
    }

    public ImageView getPreviewAssinatura() {
        return previewAssinatura;
    }

    public File getAssinatura(){
        return assinatura;
    }

    public void setAssinatura(File assinaturaImagem){
        assinatura = assinaturaImagem;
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
        return this.drawer;
    }

    public void setAlertaMovimentacaoSap(Dialog alertaMovimentacaoSAP) {
        this.alertaMovimentacaoSap = alertaMovimentacaoSAP;
    }

    public void setAlertaObtendoEquipamento(Dialog alertaObtendoEquipamento) {
        this.alertaObtendoEquipamento = alertaObtendoEquipamento;
    }

    public Login getLogin() {
        return this.login;
    }

    public Dialog getAlertaAtualizandoMaterial() {
        return alertaAtualizandoMaterial;
    }

    public RecyclerView getMateriaisLista() {
        return materiaisLista;
    }

    public EquipamentosAutoCompleteAdapter getAdapterEquipamentos() {
        return adapterEquipamentos;
    }

    public List<Material> getMateriaisSelecionados() {
        return materiaisSelecionados;
    }

    public void setEquipamentoPendente(Equipamento equipamentoSelecionado) {
        this.equipamentoPendente = equipamentoSelecionado;
    }

    public Date getUltimoProvisionamento() {
        return atendimento.getUltimoProvisionamento();
    }

    /**
     * Stores the date on the visit and saves it immediately.
     */
    public void setUltimoProvisionamento(Date date) {
        atendimento.setUltimoProvisionamento(date);
        salvarAtendimento();
    }

    //#region Binding
    @BindView(R.id.equiClientLay) LinearLayout equiClientLay;
    /**
     * Hidden by configurarFechamentos when there are no suppliers.
     */
    @BindView(R.id.modelo_equipamento_layout) LinearLayout modeloEquipamentoLayout;
    /**
     * Free-text model field, hidden when the ONU configuration enables model selection.
     */
    @BindView(R.id.modelo_equipamento) EditText modeloEquipamento;
    /**
     * Bound in onCreate and released in onDestroy.
     */
    private Unbinder unbinder;
    //#endregion Binding

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing the initial dialog keeps it from outliving the activity; the card helper then
        // drops its reference and the views are unbound.
        if (alertaInicial != null) {
            alertaInicial.dismiss();
        }

        InstalacaoTelefoneCards.releaseActivity();
        unbinder.unbind();
    }

    public Integer getCobrancaAnterior() {
        // Null counts as position 0.
        return cobrancaSelecionada != null ? cobrancaSelecionada : 0;
    }

    public void setCobrancaAnterior(Integer cobrancaAnterior) {
        cobrancaSelecionada = cobrancaAnterior;
        // When the payload currently says no charge, the chosen service id is cleared and the
        // cleared value is logged.
        if ("N".equals(dadosFechamento.getGeraCobranca())) {
            dadosFechamento.setIdServico(null);
            Log.e("setCobrancaAnterior", dadosFechamento.getIdServico() + "");
        }
    }

    //#endregion Getters and Setters
}

/*
 * Runs the step-by-step closing of one atendimento, found by the code in the launching Intent, on
 * a single screen that shows one card at a time through MigracaoOutrosCards.applyCardVisibility.
 * onStart loads or creates the stored Etapas, DadosFechamento, ImagensSalvas, AtivarPlano and
 * StatusTecnicoAtendimento records, and onPause and onBackPressed write them back, so progress
 * survives leaving the screen. Picking a closing type calls selecionarTipoFechamento, which fetches
 * billable services; atualizarBotoes then reads the Etapas flags to choose the card to show. The
 * click handlers move forward and back through photos, equipment, material, customer equipment,
 * observation, services and preview, and montarDadosFechamento turns what was collected into the
 * DadosFechamento payload before a signature is requested or enviarFechamento sends it. The public
 * getters and setters let helpers such as MigracaoDialogs and SapTechnicianDispatchMigracao hand
 * dialogs and results back to this activity.
 */
package br.net.rallazo.Activity.Fechamento.Migracao.Outros;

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
import br.net.rallazo.Enum.ConstanteEnum;
import br.net.rallazo.Enum.CodigoRequisicaoEnum;
import br.net.rallazo.Enum.OpcaoMovimentacaoEnum;
import br.net.rallazo.Enum.StatusContratoEnum;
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
import br.net.rallazo.service.ContratoService;
import br.net.rallazo.data.equipment.loading.SapDispatcher;
import br.net.rallazo.Rede.Requisicao.Tecnico.Ativacao.AtivacaoDispatcher;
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
 * All flow state lives in instance fields. applyCardVisibility always takes twelve visibilities in
 * a fixed order, called slots 1 to 12 in these comments. Slot 2 is the one shown while tirandoFoto
 * is true, slots 3 to 8 are the equipment, material and customer-equipment questions and lists,
 * slot 9 is where every movement path ends, slot 10 is shown after preencherPreview, slot 11 when
 * a signature is required, and slot 12 once getOsAssinada() is true.
 */
public class FechMigraOutrosActivity extends AppCompatActivity implements OnTipoFechamentoSelecionadoListener.Tela,
        EquipamentoClienteSelectedListener.Tela, EquipamentosListaAdapter.Tela, MateriaisListaAdapter.Tela,
        EquipamentoClienteAdapter.Tela, CadastraEquipamentoRetirada.Tela {

    @BindView(R.id.drawer)
    DrawerLayout drawer;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    //Cards

    @BindView(R.id.assinaturaFechamentoCard)
    CardView assinaturaFechamentoCard;
    @BindView(R.id.observacaoFechamentoCard)
    CardView observacaoFechamentoCard;
    @BindView(R.id.dadosMapeamentoCard)
    CardView dadosMapeamentoCard;
    @BindView(R.id.imagensFechamentoCard)
    CardView imagensFechamentoCard;
    @BindView(R.id.servicoCobrancaCard)
    CardView servicoCobrancaCard;
    @BindView(R.id.movimentaEquipamentosCard)
    CardView movimentaEquipamentosCard;
    @BindView(R.id.movimentaMateriaisCard)
    CardView movimentaMateriaisCard;
    @BindView(R.id.movimentaEquipamentosClienteCard)
    CardView movimentaEquipamentosClienteCard;
    @BindView(R.id.previewFechamentoCard)
    CardView previewFechamentoCard;
    @BindView(R.id.visualizarOSAssinadaCard)
    CardView visualizarOSAssinadaCard;
    @BindView(R.id.temMovimentacaoEquipamentoCard)
    CardView temMovimentacaoEquipamentoCard;
    @BindView(R.id.temMovimentacaoMaterialCard)
    CardView temMovimentacaoMaterialCard;
    @BindView(R.id.temMovimentacaoEquipamentoClienteCard)
    CardView temMovimentacaoEquipamentoClienteCard;

    //VARIAVEIS DE CONTROLE

    //Assinatura

    @BindView(R.id.previewAssinatura)
    ImageView previewAssinatura;
    /**
     * Becomes true once a signature file is known, either restored from a stored path in
     * carregarImagensSalvas or set through setAssinado; finalizarAtendimentoEvent refuses to
     * finish while it is false.
     */
    private boolean assinado = false;
    /**
     * Signature image file; atualizarCaminhoAssinatura writes its absolute path into imagensSalvas
     * on every pause, so the next onStart can restore it.
     */
    private File assinaturaArquivo;
    /**
     * Spinner index of the chosen closing type; stays null until carregarFechamentos restores one
     * from storage or selecionarTipoFechamento records a user pick.
     */
    private Integer posicaoFechamento;

    //Equipamento

    @BindView(R.id.equipamentosLista)
    RecyclerView equipamentosLista;
    @BindView(R.id.equipamentosPreview)
    TextView equipamentosPreview;
    @BindView(R.id.equipamentosAutoComplete)
    AutoCompleteTextView equipamentosAutoComplete;
    /**
     * Rebuilt on every carregarEquipamentos call. Adding an equipment to the chosen list removes
     * it from this adapter, and removerEquipamento puts it back, so the same item cannot be picked
     * twice.
     */
    private EquipamentosAutoCompleteAdapter autoCompleteAdapter;
    /**
     * Equipment chosen for movement in this closing. It is the same list object held by
     * EquipamentosListaAdapter, and montarDadosFechamento converts it into the payload;
     * preencherPreviewFechamento can replace it with a list rebuilt from storage.
     */
    private List<Equipamento> equipamentos;
    /**
     * Set by a click on an autocomplete suggestion or through setEquipamentoSelecionado;
     * adicionaEquipamentoEvent rejects the add while it is null.
     */
    private Equipamento equipamentoSelecionado;
    @BindView(R.id.criarEquipamento)
    Button criarEquipamento;
    @BindView(R.id.verificarEquipamento)
    Button verificarEquipamento;

    @BindView(R.id.avancarEquipamento)
    Button avancarEquipamento;
    @BindView(R.id.voltarEquipamento)
    Button voltarEquipamento;

    //Material

    @BindView(R.id.materiaisLista)
    RecyclerView materiaisLista;
    @BindView(R.id.materiaisPreview)
    TextView materiaisPreview;

    /**
     * Materials chosen for movement, shared by reference with MateriaisListaAdapter and exposed
     * through getMateriais so selection helpers can fill it.
     */
    private List<Material> materiais;

    @BindView(R.id.avancarMaterial)
    Button avancarMaterial;
    @BindView(R.id.voltarMaterial)
    Button voltarMaterial;

    //Observacao
    @BindView(R.id.avancarObservacaoFechamento)
    Button avancarObservacaoFechamento;
    @BindView(R.id.voltarObservacaoFechamento)
    Button voltarObservacaoFechamento;

    //Equipamentos Cliente
    @BindView(R.id.equipamentoCliente)
    Spinner equipamentoCliente;
    @BindView(R.id.equipamentosClienteLista)
    RecyclerView equipamentosClienteLista;
    @BindView(R.id.equipamentosClientePreview)
    TextView equipamentosClientePreview;
    /**
     * Spinner pick for the customer-equipment step; cleared right after each add so the next add
     * reads a fresh selection.
     */
    private Equipamento equipamentoClienteSelecionado;
    /**
     * Holds the customer equipment still available to pick. It is null until
     * carregarEquipamentosCliente runs, which is why abrirMovimentacaoEquipamentoCliente tests for
     * null before loading.
     */
    private ArrayAdapter<Equipamento> equipamentoClienteAdapter;
    /**
     * True while the customer-equipment step is loading or open. atualizarBotoes, onActivityResult
     * and carregarImagensSalvas read it so that returning from another screen reopens slot 8
     * instead of the photo step.
     */
    private boolean equipamentoClienteAtivo = false;
    /**
     * Customer equipment chosen in this closing, filled by adicionaEquipamentoClienteEvent and
     * adicionarEquipamentoClienteLista and shared with EquipamentoClienteAdapter.
     */
    private List<Equipamento> equipamentoCliente_;
    @BindView(R.id.avancarEquipamentoCliente)
    Button avancarEquipamentoCliente;
    @BindView(R.id.voltarEquipamentoCliente)
    Button voltarEquipamentoCliente;

    //Dados Mapeamento
    @BindView(R.id.avancarDadosMapeamento)
    Button avancarDadosMapeamento;

    //Movimentação Equipamentos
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

    //Movimentação Materiais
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

    //Movimentação Equipamento Cliente
    @BindView(R.id.groupSimNaoEquiCliente)
    RadioGroup groupSimNaoEquiCliente;
    @BindView(R.id.simMovEquiCliente)
    RadioButton simMovEquiCliente;
    @BindView(R.id.naoMovEquiCliente)
    RadioButton naoMovEquiCliente;
    @BindView(R.id.avancarTemMovimentacaoEquiCliente)
    Button avancarTemMovimentacaoEquiCliente;
    @BindView(R.id.voltarTemMovimentacaoEquiCliente)
    Button voltarTemMovimentacaoEquiCliente;

    //Imagem
    @BindView(R.id.addImageDocumento)
    LinearLayout addImageDocumento;
    /**
     * Photo cap: when indiceFotos reaches 6 the add-image button is hidden, and excluirImagem
     * shows it again.
     */
    private final int maxFotos = 6;
    /**
     * Count of thumbnails in gridImagens and the index of the next photo. tirarFoto appends its
     * FotoFechamento before the camera opens, so during the round trip
     * fotosFechamento.get(indiceFotos) is that pending entry.
     */
    private int indiceFotos = 0;
    /**
     * Marks that the user is in the photo step; atualizarBotoes shows slot 2 first whenever it is
     * true, so external screens such as the camera return to the photos.
     */
    private boolean tirandoFoto = false;
    /**
     * Kept in the same order as the children of gridImagens, so a grid position is also an index
     * here; onPreviewImagemClick, abrirDialogoImagem and excluirImagem rely on this.
     */
    private List<FotoFechamento> fotosFechamento;
    @BindView(R.id.gridImagens)
    GridLayout gridImagens;
    /**
     * One type label per photo; ImagemUtil.tiposCompletos compares it with the types the closing
     * requires before the photo step may advance.
     */
    private List<String> tiposFotosSalvos;
    /**
     * Choices offered in the picker dialog; setTiposImagens lets a helper replace the default
     * list.
     */
    private List<String> tiposImagens = Functions.getTiposImagensPadroes();
    /**
     * Type chosen before the gallery opens; onActivityResult reads it back because the gallery
     * result carries only the image Uri.
     */
    private String tipoImagemAtual;
    /**
     * Stored record of photo paths, their upload flags and the signature path for this
     * atendimento.
     */
    private ImagensSalvas imagensSalvas;

    @BindView(R.id.avancarImagem)
    Button avancarImagem;
    @BindView(R.id.voltarImagem)
    Button voltarImagem;

    //Servico

    @BindView(R.id.servicosLista)
    RecyclerView servicosLista;

    /**
     * Both service lists are handed by reference to ServicosListaAdapter and ServicoSelecaoUtil,
     * so buscarServicos clears and refills servicosDisponiveis in place instead of assigning a new
     * list.
     */
    private List<Servico> servicosDisponiveis;
    private List<Servico> servicosSelecionados;

    //Dados

    private Login login;
    private Atendimento atendimento;
    private Fechamento fechamento;
    private StatusTecnicoAtendimento statusTecnico;
    /**
     * Stored progress flags for this atendimento: getFechamento becomes true in
     * montarDadosFechamento, getAnexarImagem when every stored photo is uploaded, and
     * getAssinatura and getOsAssinada drive the signature cards.
     */
    private Etapas etapas;
    /**
     * The payload that is built up and finally sent; saved after most steps so a restart keeps the
     * answers already given.
     */
    private DadosFechamento dadosFechamento;
    /**
     * The plan activation the mapping card sends (AtivacaoDispatcher.ativarPlano) with the chosen
     * closing's id.
     */
    private AtivarPlano ativarPlano;

    //PREVIEW

    @BindView(R.id.observacaoPreview)
    TextView observacaoPreview;
    @BindView(R.id.anexarImagemPreview)
    TextView anexarImagemPreview;
    @BindView(R.id.voltarPreviewFechamento)
    Button voltarPreviewFechamento;
    @BindView(R.id.avancarPreviewFechamento)
    Button avancarPreviewFechamento;

    //Visualizar Os Fechamento

    @BindView(R.id.finalizarAtendimento)
    Button finalizarAtendimento;

    @BindView(R.id.dataHoraChegada)
    TextView dataHoraChegada;

    @BindView(R.id.obsFechamentoInsCon)
    EditText obsFechamentoInsCon;
    @BindView(R.id.tipoFechamento)
    Spinner tipoFechamento;

    //Dialogs

    //Dialogo Fechamento

    private Dialog alertaPrincipal;

    /**
     * The dialogs are never built here; they arrive through the setters further down, and each use
     * either tests for null or expects the dialog to have been provided by then.
     */
    private Dialog alertaPreviewFechamento;
    private Dialog alertaFechamento;
    private Dialog alertaAnexarAssinatura;

    private Dialog atualizandoAtendimento;
    private Dialog alertaObtendoAssinatura;
    private Dialog alertaAnexarImagens;
    private Dialog alertaEquipamentosCliente;
    private Dialog alertaObtendoEquipamento;
    private Dialog alertaObtendoMaterial;

    private Dialog alertaMovimentacaoSAP;


    /**
     * Set just before the barcode scanner opens; onActivityResult handles scanner results only
     * while it is true, and atualizarBotoes then keeps slot 4 open.
     */
    private boolean lendoCodigoBarras = false;
    /**
     * True while a signature capture is in progress, set from outside through setAssinaturaAtiva;
     * it stops the signature screen from being opened a second time.
     */
    private boolean assinaturaAtiva = false;
    /**
     * Returned by ButterKnife.bind and released in onDestroy so the bound views are dropped with
     * the activity.
     */
    private Unbinder unbinder;


    /**
     * Binds the views and creates the empty working lists; loading of stored data is left to
     * onStart, so it runs again each time the screen returns to the foreground.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fech_migra_outros);
        // Keeps the display on during the flow; onBackPressed clears the flag before leaving.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        unbinder = ButterKnife.bind(this);
        setSupportActionBar(toolbar);

        login = LoginRepository.buscar();
        // A missing extra yields 0, which finds no atendimento and triggers the exit below.
        Long codAtendimento = getIntent().getLongExtra(ConstanteEnum.COD_ATENDIMENTO.getValor(),0L);
        atendimento = AtendimentoRepository.buscar(codAtendimento);
        // Leaves the screen when the code matches no stored atendimento or the record has no code.
        if(atendimento == null || atendimento.getCodAtendimento() == null){
            finish();
            return;
        }

        // The lists are created before configurarListas because the adapters keep these exact
        // objects; replacing a list later would disconnect it from its RecyclerView.
        equipamentos = new ArrayList<>();
        materiais = new ArrayList<>();
        fotosFechamento = new ArrayList<>();
        equipamentoCliente_ = new ArrayList<>();
        servicosDisponiveis = new ArrayList<>();
        servicosSelecionados = new ArrayList<>();
        tiposFotosSalvos = new ArrayList<>();

        configurarListas();

        tiposFotosSalvos = new ArrayList<>();

        // Services use their own adapter, given the selected and the available lists so that one
        // list can show selections against the other.
        servicosLista.setAdapter(new ServicosListaAdapter(servicosSelecionados,FechMigraOutrosActivity.this,servicosDisponiveis));
        RecyclerView.LayoutManager layout3 = new LinearLayoutManager(FechMigraOutrosActivity.this,LinearLayoutManager.VERTICAL,false);
        servicosLista.setLayoutManager(layout3);

        // Both customer-equipment helper buttons are always shown in this flow; they open
        // VerificaEquipamentoFragment and CadastraEquipamentoRetirada.
        criarEquipamento.setVisibility(View.VISIBLE);
        verificarEquipamento.setVisibility(View.VISIBLE);


    }

    /**
     * Reloads all stored state on every start. The order matters: etapas must exist before
     * carregarImagensSalvas reads its flags, and dadosFechamento before carregarStatusTecnico and
     * carregarFechamentos read its observation and closing code.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Cards and dialogs are set up before the data below is loaded, because
        // carregarEquipamentos dismisses alertaObtendoEquipamento when it has been provided.
        MigracaoOutrosCards.initCards(this);
        MigracaoDialogs.showDialogs(this);

        // Starts the integration sync with the current login on every start; results come back
        // through this activity's public methods.
        SapDispatcher.sincronizarDados(this, login);
        // A missing activation record is created in memory only; it is not persisted here.
        ativarPlano = AtivarPlanoRepository.buscar(atendimento.getCodAtendimento());
        if(ativarPlano == null) {
            ativarPlano = new AtivarPlano(atendimento.getCodAtendimento());
        }
        // First run for this atendimento: the activation flag is true for every contract status
        // except AGUARDANDO_INSTALACAO, and the new record is saved at once so later runs find it.
        etapas = EtapasRepository.buscar(atendimento.getCodAtendimento());
        if(etapas == null) { //Primeira Execucao da Etapas
            etapas = new Etapas(atendimento.getCodAtendimento());
            etapas.setAtivarPlano(atendimento.getStatusContrato() != null && !atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor()));
            salvarEtapas();
        }
        carregarImagensSalvas();
        dadosFechamento = DadosFechamentoRepository.buscar(atendimento.getCodAtendimento());
        if(dadosFechamento == null){
            dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(),atendimento.getIdEmpresa());
        }
        // Uses the stored start time or, when there is none, the current time, and fills the
        // arrival field and the observation box.
        carregarStatusTecnico();
        carregarFechamentos();
        // Null means no patrimony list, so the suggestions come from the local equipment
        // repository.
        carregarEquipamentos(null);
    }

    /**
     * Persists every record each time the screen goes to the background, so an interrupted closing
     * resumes where it stopped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        salvarAtendimento();
        salvarEtapas();
        salvarDadosFechamento();
        salvarImagensSalvas();
        // Runs last so the signature path joins imagensSalvas in a second write when a signature
        // exists.
        atualizarCaminhoAssinatura();
    }

    /**
     * Restores the signature and the photos of earlier visits to this screen; on the first run it
     * only creates and stores an empty record.
     */
    private void carregarImagensSalvas(){
        imagensSalvas = ImagensSalvasRepository.buscar(atendimento.getCodAtendimento());
        if(imagensSalvas == null){
            imagensSalvas = new ImagensSalvas(atendimento.getCodAtendimento());
            salvarImagensSalvas();
        }else{

            // A blank stored path is skipped; when the file resolves, assinado and assinaturaAtiva
            // are set so atualizarBotoes does not open the signature screen again.
            if(imagensSalvas.getCaminhoAssinatura() != null && !imagensSalvas.getCaminhoAssinatura().trim().equals("")) {
                File file = ImagemUtil.obterArquivo(imagensSalvas.getCaminhoAssinatura());
                assinaturaArquivo = file;
                if(assinaturaArquivo != null){
                    assinado = true;
                    assinaturaAtiva = true;
                    previewAssinatura.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                }
            }

            // Photos are restored only while getAnexarImagem is false; once every photo is
            // uploaded the step is finished and nothing is added back.
            if(!etapas.getAnexarImagem() && imagensSalvas.getImagens() != null) {
                // ok starts true only for a non-empty list and turns false if any image is not yet
                // sent. For example, three stored images with one unsent leave ok false, so the
                // photo step stays open.
                boolean ok = imagensSalvas.getImagens().size() > 0;
                for(ImagemSalva iTmp : imagensSalvas.getImagens()) {
                    if(!iTmp.isEnviada()){
                        ok = false;
                    }
                    // Entries whose path is the literal text "null" have no file to show and are
                    // skipped.
                    if(!iTmp.getCaminho().equalsIgnoreCase("null")){
                        File imagem = ImagemUtil.obterArquivo(iTmp.getCaminho());
                        if(imagem != null) {
                            //Evitar inconsistencia
                            boolean permitido = true;
                            // onStart runs on every return to the foreground while fotosFechamento
                            // lives on, so photos already listed, compared by file name, are not
                            // added a second time.
                            for(FotoFechamento fTmp : fotosFechamento) {
                                if(fTmp.getArquivo().getName().equals(imagem.getName())) {
                                    permitido = false;
                                    break;
                                }
                            }
                            if(permitido) {
                                String tipo;
                                // The type is the part of the file name before the first
                                // underscore, so "TIPO_123.jpg" gives "TIPO"; a name with no
                                // underscore yields the whole name as its type.
                                if(imagem.getName().split("_").length >= 1) {
                                    tipo = imagem.getName().split("_")[0];
                                } else {
                                    tipo = "PADRAO";
                                }
                                fotosFechamento.add(new FotoFechamento(imagem,tipo,iTmp.isEnviada()));
                                tiposFotosSalvos.add(tipo);
                                // inSampleSize 4 decodes at a quarter of the width and height to
                                // save memory before scaling to the 80x80 thumbnail.
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inSampleSize = 4;
                                Bitmap bitmapTmp = BitmapFactory.decodeFile(iTmp.getCaminho(),options);
                                bitmapTmp = Bitmap.createScaledBitmap(bitmapTmp, 80,80,true);
                                adicionarPreviewImagem(bitmapTmp,indiceFotos);
                                indiceFotos++;
                                // Reaching the six-photo cap hides the add button, just as a new
                                // photo does in onActivityResult.
                                if(indiceFotos >= maxFotos){
                                    addImageDocumento.setVisibility(View.GONE);
                                }
                            }
                        }

                    }

                }
                // A completed upload, or an open customer-equipment step, means the photo card
                // should not be forced back by atualizarBotoes.
                if(equipamentoClienteAtivo || ok) {
                    tirandoFoto = false;
                }
                // Saves the recomputed flag, so a full upload marks the photo step as done for
                // later runs.
                etapas.setAnexarImagem(ok);
                salvarEtapas();
            }

        }
    }

    /**
     * Public so signature helpers can store the path as soon as a file exists; without a file it
     * does nothing.
     */
    public void atualizarCaminhoAssinatura(){
        if(assinaturaArquivo != null){
            imagensSalvas.setCaminhoAssinatura(assinaturaArquivo.getAbsolutePath());
            salvarImagensSalvas();
        }
    }

    private void salvarImagensSalvas(){
        ImagensSalvasRepository.salvar(imagensSalvas);
    }

    /**
     * Saves every record before leaving, then navigates to the parent activity declared for this
     * screen and clears the keep-screen-on flag.
     */
    @Override
    public void onBackPressed() {
        salvarAtendimento();
        salvarDadosFechamento();
        salvarEtapas();
        salvarImagensSalvas();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        NavUtils.navigateUpFromSameTask(FechMigraOutrosActivity.this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_return, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The return menu item only finishes; finish() still goes through onPause, which persists the
     * records.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.menu_return){
            finish();
        }
        return true;
    }


    //CONFIGURACAO INICIAL

    private void carregarFechamentos(){
        // Fills the closing-type spinner with the descriptions of the atendimento's closings, in
        // the order they are listed.
        List<Fechamento> fechamentoList = atendimento.getFechamentos();
        List<String> listFechamento = new ArrayList<>();
        for(Fechamento f : fechamentoList){
            listFechamento.add(f.getDescricaoFechamento());
            //Caso tenha recuperado a posicao
            if(etapas.getFechamento() && dadosFechamento.getCodFechamento() != null && f.getCodFechamento() == dadosFechamento.getCodFechamento().longValue()){
                posicaoFechamento = listFechamento.size() - 1;
                this.fechamento = f;
            }
        }
        // The listener is set before the adapter, and a Spinner reports its initial selection
        // after layout, so OnTipoFechamentoSelecionadoListener also sees the position restored here.
        tipoFechamento.setOnItemSelectedListener(new OnTipoFechamentoSelecionadoListener(this));
        ArrayAdapter<String> adapterTipoFechamento = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, listFechamento);
        adapterTipoFechamento.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        tipoFechamento.setAdapter(adapterTipoFechamento);
        if(posicaoFechamento != null){
            tipoFechamento.setSelection(posicaoFechamento);
        }
        // Once the closing was built and saved the type can no longer be changed, so the spinner
        // is disabled on the restored entry.
        if(etapas.getFechamento() && posicaoFechamento != null){
            tipoFechamento.setSelection(posicaoFechamento);
            tipoFechamento.setEnabled(false);
        }
        // The position saved by selecionarTipoFechamento is applied last, so it overrides the one
        // derived from the closing code.
        if(dadosFechamento.getPosicaoTipoFechamento() != null) {
            tipoFechamento.setSelection(dadosFechamento.getPosicaoTipoFechamento());
        }
    }

    /**
     * Public so a helper can pass a PatrimonioTecnico whose list replaces the local lookup. A
     * local variable holds the suggestions, so the field equipamentos with the chosen items stays
     * untouched.
     */
    public void carregarEquipamentos(PatrimonioTecnico patrimonioTecnicoAtual){
        if(equipamentosAutoComplete != null) {
            List<Equipamento> equipamentos;
            // A patrimony with a list wins; otherwise the source depends on login.getIntegraSap():
            // stock of the technician's branch when true, the technician's own stock when false.
            if(patrimonioTecnicoAtual != null && patrimonioTecnicoAtual.getEquipamentos() != null)
                equipamentos = patrimonioTecnicoAtual.getEquipamentos();
            else {
                if(login.getIntegraSap())
                    equipamentos = EquipamentoRepository.buscarPorTecnicoEFilial(login.getCodTecnico(),atendimento.getFilialSapTecnico());
                else
                    equipamentos = EquipamentoRepository.buscarPorTecnico(login.getCodTecnico());
            }

            autoCompleteAdapter = new EquipamentosAutoCompleteAdapter(
                    this, android.R.layout.simple_list_item_1,
                    equipamentos);
            equipamentosAutoComplete.setAdapter(autoCompleteAdapter);
            // Threshold 1 shows suggestions after the first typed character.
            equipamentosAutoComplete.setThreshold(1);

            // Picking a suggestion adds the equipment at once through onEquipamentoSelecionado.
            equipamentosAutoComplete.setOnItemClickListener(
                    this::onEquipamentoSelecionado);
        }
        // The loading dialog is closed even when the autocomplete view is missing; a failure while
        // dismissing is only logged.
        try {
            if(alertaObtendoEquipamento != null){
                alertaObtendoEquipamento.dismiss();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Takes the item from the current autocomplete adapter, since the adapter is rebuilt on each
     * load, and runs the same path as the add button.
     */
    private void onEquipamentoSelecionado(AdapterView<?> parent,
                                          View view,
                                          int position,
                                          long id) {
        equipamentoSelecionado = autoCompleteAdapter.getItem(position);
        adicionaEquipamentoEvent();
    }

    /**
     * A new status record is kept in memory only, with the current time as its start.
     */
    private void carregarStatusTecnico(){
        statusTecnico = StatusTecnicoRepository.buscar(atendimento.getCodAtendimento());
        if(statusTecnico == null){
            statusTecnico = new StatusTecnicoAtendimento(atendimento.getCodAtendimento(), DataUtil.agora());
        }
        dataHoraChegada.setText(DataUtil.formatarDataHora(statusTecnico.getInicioAtividade()));
        // Existing text in the observation box is kept; otherwise the stored observation is
        // used, then the atendimento's one, then an empty string.
        if(obsFechamentoInsCon.getText().toString().trim().equals(""))
            obsFechamentoInsCon.setText(dadosFechamento.getObservacao() !=null ? dadosFechamento.getObservacao() :
                    atendimento.getObservacao() != null ? atendimento.getObservacao() : "");
    }

    //CONFIGURACAO DE OPCOES
    public void preencherPreview() {
        // Builds the preview from the in-memory lists, one item per line via toString followed by
        // " \n"; any error is only logged so the preview never blocks the flow.
        try {
            anexarImagemPreview.setText(etapas.getAnexarImagem() ? ConstanteEnum.SIM.getValor() : ConstanteEnum.NAO.getValor());

            StringBuilder builderEquipamento = new StringBuilder();
            for (Equipamento e : equipamentos) {
                builderEquipamento.append(String.format("%s \n", e.toString()));
            }
            StringBuilder builderMaterial = new StringBuilder();
            for (Material m : materiais) {
                builderMaterial.append(String.format("%s \n", m.toString()));
            }
            StringBuilder builderEquipamentoCliente = new StringBuilder();
            for (Equipamento p : equipamentoCliente_) {
                builderEquipamentoCliente.append(String.format("%s \n", p.toString()));
            }
            equipamentosPreview.setText(builderEquipamento.toString());
            materiaisPreview.setText(builderMaterial.toString());
            equipamentosClientePreview.setText(builderEquipamentoCliente.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Copies the text typed in the observation box, which may differ from the stored
        // observation until montarDadosFechamento saves it.
        try {
            observacaoPreview.setText(obsFechamentoInsCon.getText());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two chained asynchronous calls, a token first and then the services of the current closing;
     * Retrofit delivers these callbacks on the main thread, so the views can be touched directly,
     * and a failure at either stage empties the available service list and tells the user.
     */
    private void buscarServicos() {
        Call<ApiResponse> retornoToken = AutenticacaoApi.obterToken();
        retornoToken.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    falhaBuscarServicos();
                    return;
                }
                // Reads fechamento when the token arrives, so it uses whatever closing is current
                // at that moment.
                Call<BuscaServicosResponse> retornoCall = BuscaServicosApi.buscarServicos(fechamento.getCodFechamento(), response.body().getToken());
                retornoCall.enqueue(new Callback<BuscaServicosResponse>() {
                    @Override
                    public void onResponse(Call<BuscaServicosResponse> call, Response<BuscaServicosResponse> response) {
                        // The available list is cleared and refilled in place with every service
                        // unselected, so the adapters that share it show the new closing's
                        // services.
                        if (response.isSuccessful() && response.body() != null) {
                            etapas.setSerialVenda(false);
                            BuscaServicosResponse servicosResponse = response.body();
                            servicosDisponiveis.clear();
                            for (Servico s : servicosResponse.getServicos()) {
                                s.setSelecionado(false);
                                servicosDisponiveis.add(s);
                            }
                            // The atendimento also gets the fresh list, and atualizarBotoes runs
                            // again because the state may have changed since the first call in
                            // selecionarTipoFechamento.
                            atendimento.setServicos(servicosResponse.getServicos());
                            atualizarBotoes();
                        }
                    }

                    // A failure clears the services of the previous closing and tells the user.
                    @Override
                    public void onFailure(Call<BuscaServicosResponse> call, Throwable throwable) {
                        falhaBuscarServicos();
                    }
                });
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable throwable) {
                falhaBuscarServicos();
            }
        });
    }

    private void falhaBuscarServicos() {
        servicosDisponiveis.clear();
        servicosLista.getAdapter().notifyDataSetChanged();
        Toast.makeText(this, getString(R.string.erro_buscar_servicos), Toast.LENGTH_LONG).show();
    }

    private void preencherPreviewFechamento(){
        // Selects and locks the spinner entry whose description matches the stored closing code;
        // the search compares text because the spinner holds only descriptions.
        try {
            Fechamento fec = new Fechamento();
            for(Fechamento f : atendimento.getFechamentos()){
                if(f.getCodFechamento() == dadosFechamento.getCodFechamento().longValue()){
                    fec = f;
                    break;
                }
            }
            // Scans the spinner items for the description; i ends at the matching index.
            int i = 0;
            for(;i < tipoFechamento.getAdapter().getCount();i++){
                if(tipoFechamento.getAdapter().getItem(i).toString().equals(fec.getDescricaoFechamento())){
                    break;
                }
            }
            tipoFechamento.setSelection(i);
            tipoFechamento.setEnabled(false);
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            String textoAnexarImagem = etapas.getAnexarImagem() ? ConstanteEnum.SIM.getValor() : ConstanteEnum.NAO.getValor();
            anexarImagemPreview.setText(textoAnexarImagem);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Rebuilds the preview from the stored payload instead of memory, so it is right after a
        // restart. Without integration the records keep only codes, so the full objects are
        // reloaded from the repositories.
        try {
            if(!login.getIntegraSap()) {
                if (dadosFechamento.getMovimentacaoEquipamentos() != null) {
                    long[] codigos = new long[dadosFechamento.getMovimentacaoEquipamentos().size()];
                    for (int i = 0; i < codigos.length; i++)
                        codigos[i] = dadosFechamento.getMovimentacaoEquipamentos().get(i).getCodProduto();
                    equipamentos = EquipamentoRepository.buscarPorCodigos(codigos);
                }
                if (dadosFechamento.getMovimentacaoMateriais() != null) {
                    long[] codigos = new long[dadosFechamento.getMovimentacaoMateriais().size()];
                    for (int i = 0; i < codigos.length; i++)
                        codigos[i] = dadosFechamento.getMovimentacaoMateriais().get(i).getCodMaterial();
                    materiais = MaterialDao.buscarPorCodigos(codigos);
                    //Atualizando a quantidade
                    for (Material m : materiais) {
                        // Stored quantities are copied back onto the reloaded materials by
                        // matching codMaterial, because the repository returns materials without
                        // the amount chosen in this closing.
                        for (MovimentacaoMaterial mm : dadosFechamento.getMovimentacaoMateriais()) {
                            if (mm.getCodMaterial().longValue() == m.getCodMaterial().longValue()) {
                                m.setQuantidadeMaterial(mm.getQuantidade());
                                break;
                            }
                        }
                    }
                }
            }else{
                // With integration the payload already holds the full objects, so they are used as
                // they are.
                equipamentos = dadosFechamento.getEquipamentos();
                materiais = dadosFechamento.getMateriais();
            }

            StringBuilder builderEquipamento = new StringBuilder();
            for (Equipamento e : equipamentos) {
                builderEquipamento.append(String.format("%s \n", e.toString()));
            }
            StringBuilder builderMaterial = new StringBuilder();
            for (Material m : materiais) {
                builderMaterial.append(String.format("%s \n", m.toString()));
            }
            StringBuilder builderEquipamentoCliente = new StringBuilder();
            // With integration the customer list is taken from the payload and left out of the
            // preview text; without it the preview shows only the product codes of the stored
            // movements.
            if(login.getIntegraSap()) {
                equipamentoCliente_ = dadosFechamento.getEquipamentosCliente();
            } else {
                if(dadosFechamento.getMovimentacaoEquipamentosCliente() != null) {
                    for(MovimentacaoEquipamento p : dadosFechamento.getMovimentacaoEquipamentosCliente()) {
                        builderEquipamentoCliente.append(String.format("%s \n", p.getCodProduto()));
                    }
                }
            }
            equipamentosPreview.setText(builderEquipamento.toString());
            materiaisPreview.setText(builderMaterial.toString());
            equipamentosClientePreview.setText(builderEquipamentoCliente.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Shows the stored observation, which montarDadosFechamento may have replaced with a
        // formatted text.
        try {
            observacaoPreview.setText(dadosFechamento.getObservacao());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Public so helpers can switch the preview into final-submit mode after the closing is saved.
     */
    public void configurarFinalizacao(){
        preencherPreviewFechamento();
        MigracaoOutrosCards.setPreviewButtonText(getString(R.string.finalziar_atendimento));
        avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
        // Replaces the listener that ButterKnife bound to this button, so a press now sends
        // directly without the confirmation dialog of avancarPreviewFechamentoEvent.
        avancarPreviewFechamento.setOnClickListener(this::onAvancarPreviewClick);
        voltarPreviewFechamento.setVisibility(View.GONE);
        // Only slot 10 stays visible, and the back button is hidden above, so the user cannot
        // return to earlier steps.
        MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
    }

    private void onAvancarPreviewClick(View view) {
        enviarFechamento();
    }

    /**
     * Called from the spinner listener. It stores the position so carregarFechamentos can restore
     * it, then finds the first closing whose description equals the selected text.
     */
    public void selecionarTipoFechamento(Integer posicao){
        posicaoFechamento = posicao;
        dadosFechamento.setPosicaoTipoFechamento(posicao);
        salvarDadosFechamento();
        // Reads the spinner's item at the given position, which carregarFechamentos built from the
        // same descriptions in the same order.
        String tipo = tipoFechamento.getItemAtPosition(posicao).toString();
        for(Fechamento f : atendimento.getFechamentos()){
            if(f.getDescricaoFechamento().equals(tipo)){
                fechamento = f;
                break;
            }
        }
        // The service fetch is asynchronous, so atualizarBotoes runs now with the old service list
        // and again when the response arrives.
        buscarServicos();
        atualizarBotoes();
    }

    /**
     * Decides which card to show from the current closing, the Etapas flags and the in-progress
     * flags, and sets the preview button's text, icon and listener to match.
     */
    private void atualizarBotoes(){
        // A closing code of -100 hides every card, leaving only the spinner.
        if(fechamento.getCodFechamento() == -100){
            MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
            return;
        }
        // An already signed service order goes straight to slot 12, whatever else is pending.
        if(etapas.getOsAssinada()){
            //Abrir tela de Finalizar Atendimento
            MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE);
        }else {
            // With activation required the full flow with stock movement applies; the else branch
            // is the shorter flow of photos, observation and preview.
            if (FechamentoRegras.permiteMovimentacao(fechamento)) {
                voltarObservacaoFechamento.setVisibility(View.VISIBLE);
                // The closing was already built, so the preview is rebuilt from the stored payload
                // before deciding on the signature.
                if (etapas.getFechamento()) { //Caso o etapas do fechamento seja final
                    preencherPreviewFechamento();

                    if(fechamento.getAssinaturaDigitalObrigatoria()) {
                        //GERAR ASSINATURA DIGITAL aqui
                        if (!etapas.getAssinatura()) {
                            // Opens the signature screen only if no capture is running and no
                            // signature exists, so the screen is not stacked on every call.
                            if (!(assinaturaAtiva) && !assinado) {
                                AssinaturaHelper.solicitarAssinatura(FechMigraOutrosActivity.this, atendimento.getCodAtendimento());
                            }
                            // The signature card is shown only when the atendimento moves stock;
                            // otherwise this call leaves the visible cards unchanged.
                            if(atendimento.getMovimentaEstoqueAtendimento()) {
                                MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE);
                            }
                        } else {
                            //Abrir tela de Finalizar Atendimento
                            if(!etapas.getOsAssinada()) {
                                // Signature done: the preview becomes the submit screen, its
                                // button wired straight to enviarFechamento and its back button
                                // hidden.
                                MigracaoOutrosCards.setPreviewButtonText(getString(R.string.finalziar_atendimento));
                                avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                                avancarPreviewFechamento.setOnClickListener(this::enviarFechamentoPorClique);
                                voltarPreviewFechamento.setVisibility(View.GONE);
                                MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                            } else {
                                MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE);
                            }
                        }
                    }else {
                        // No signature needed: same submit screen as above, through a different
                        // method reference with the same effect.
                        MigracaoOutrosCards.setPreviewButtonText(getString(R.string.finalziar_atendimento));
                        avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                        avancarPreviewFechamento.setOnClickListener(this::enviarFechamentoPorAvanco);
                        voltarPreviewFechamento.setVisibility(View.GONE);
                        MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                    }
                } else { //Execucao do fechamento
                    // The back button of the photo card is hidden on this path, while the photo
                    // step is still being done.
                    voltarImagem.setVisibility(View.GONE);
                    // A contract that is not HABILITADO and has no activation flag stops at slot 1
                    // instead of entering the photos and movements.
                    if((atendimento.getStatusContrato() != null && atendimento.getStatusContrato().equals(StatusContratoEnum.HABILITADO.getValor())) || etapas.getAtivarPlano()) {
                        // Order of precedence: photo step open, then customer equipment, then the
                        // scanner's equipment list, then required photos not yet uploaded, else
                        // the first movement step from configurarMovimentacao.
                        if (tirandoFoto) {
                            MigracaoOutrosCards.applyCardVisibility(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                        } else {
                            if(equipamentoClienteAtivo){
                                MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                            } else if(lendoCodigoBarras){ //Abriu o leitor
                                MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                            } else{
                                if(!etapas.getAnexarImagem() && fechamento.getImagensConclusaoVisita()) {
                                    MigracaoOutrosCards.applyCardVisibility(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                                } else {
                                    configurarMovimentacao();
                                }
                            }
                        }
                    } else {
                        MigracaoOutrosCards.applyCardVisibility(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                    }
                    // The preview button returns to "advance" with the forward icon, since the
                    // closing has not been built yet.
                    MigracaoOutrosCards.setPreviewButtonText(getString(R.string.avancar));
                    avancarPreviewFechamento.setCompoundDrawables(null, null, getDrawable(R.drawable.icone_botao_prosseguir_24px), null);
                }
            } else {
                // The shorter flow: before the closing is built it shows slot 9 or, while
                // tirandoFoto is true, the photo card with its back button.
                voltarImagem.setVisibility(View.VISIBLE);
                voltarObservacaoFechamento.setVisibility(View.GONE);
                if (!etapas.getFechamento()) {
                    if (!tirandoFoto) {
                        MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
                    } else{
                        voltarImagem.setVisibility(View.VISIBLE);
                        MigracaoOutrosCards.applyCardVisibility(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                    }
                    MigracaoOutrosCards.setPreviewButtonText(getString(R.string.finalziar_atendimento));
                    avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                } else {
                    // After the closing is built and before the order is signed, the stored
                    // preview becomes the submit screen; once signed only slot 12 remains.
                    if(!etapas.getOsAssinada()) {
                        preencherPreviewFechamento();
                        MigracaoOutrosCards.setPreviewButtonText(getString(R.string.finalziar_atendimento));
                        avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                        avancarPreviewFechamento.setOnClickListener(this::enviarFechamentoPorPreview);
                        voltarPreviewFechamento.setVisibility(View.GONE);
                        MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                    } else{
                        MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE);
                    }
                }
            }
        }

    }

    /**
     * These three wrappers exist so each path can pass a View listener method reference; all of
     * them end in enviarFechamento.
     */
    private void enviarFechamentoPorClique(View view) {
        enviarFechamento();
    }

    private void enviarFechamentoPorAvanco(View view){
        enviarFechamento();
    }

    private void enviarFechamentoPorPreview(View view){
        enviarFechamento();
    }

    //----DADOS------//

    private void configurarListas(){
        // Each adapter keeps the list object passed here, so later additions and removals need
        // only atualizarLista and notifyDataSetChanged.
        equipamentosLista.setAdapter(new EquipamentosListaAdapter(equipamentos,this));
        RecyclerView.LayoutManager layout1 = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        equipamentosLista.setLayoutManager(layout1);
        materiaisLista.setAdapter(new MateriaisListaAdapter(materiais,this));
        RecyclerView.LayoutManager layout2 = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        materiaisLista.setLayoutManager(layout2);
        equipamentosClienteLista.setAdapter(new EquipamentoClienteAdapter(equipamentoCliente_,this));
        RecyclerView.LayoutManager layout3 = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        equipamentosClienteLista.setLayoutManager(layout3);
    }

    @OnClick(R.id.avancarDadosMapeamento)
    public void avancarDadosMapeamentoEvent(){
        // Records the current closing id in the activation data and resets the collected signal to
        // empty before the mapping screen opens.
        ativarPlano.getDadosAtivacao().setIdFechamento(fechamento.getCodFechamento());
        ativarPlano.getDadosAtivacao().setSinalColetado("");
        AtivacaoDispatcher.ativarPlano(FechMigraOutrosActivity.this,login);
    }

    //TIRAR FOTO
    @OnClick(R.id.voltarImagem)
    public void voltarImagemEvent(){
        // Going back from the photos shows slot 9 and clears tirandoFoto, so atualizarBotoes no
        // longer forces the photo card.
        MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
        tirandoFoto = false;
    }

    /**
     * Decides what follows the photo step from two facts: whether the closing requires photos and
     * whether every required type is present.
     */
    @OnClick(R.id.avancarImagem)
    public void avancarImagemEvent(){
        // True when the saved types cover the closing's required types, as judged by
        // ImagemUtil.tiposCompletos.
        boolean permitido = ImagemUtil.possuiTiposObrigatorios(fechamento.getImagensFechamento(),tiposFotosSalvos);
        // Required and complete: upload any photos, or go straight to the movements when there are
        // none.
        if(fechamento.getImagensConclusaoVisita() && permitido){
            if(fotosFechamento.size() > 0){
                // The advance button is hidden while the upload runs so a second press cannot
                // start a duplicate upload; helpers can reach it again through
                // getBotaoAvancarImagem.
                avancarImagem.setVisibility(View.GONE);
                alertaAnexarImagens.show();
                SapDispatcher.enviarImagens(this,login,atendimento,fotosFechamento);
            } else {
                configurarMovimentacao();
            }
        }else{
            // Required but incomplete only warns and stays on the photo card.
            if(fechamento.getImagensConclusaoVisita() && !permitido){
                Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_todos_tipos_imagens));
            }else if(!fechamento.getImagensConclusaoVisita() && (fotosFechamento.size() > 0)){
                avancarImagem.setVisibility(View.GONE);
                alertaAnexarImagens.show();
                SapDispatcher.enviarImagens(this,login,atendimento,fotosFechamento);
            }else{
                // Photos optional and none taken: leave the photo step, then go to the movements
                // when activation applies or to the preview when it does not.
                if(!fechamento.getImagensConclusaoVisita()) {
                    tirandoFoto = false;
                    if(FechamentoRegras.permiteMovimentacao(fechamento))
                        configurarMovimentacao();
                    else {
                        preencherPreview();
                        MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                    }
                } else{
                    preencherPreview();
                    MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                }
            }
        }
    }

    //EQUIPAMENTOS

    @OnClick(R.id.voltarEquipamento)
    public void voltarEquipamentoEvent(){
        lendoCodigoBarras = false;
        // With optional equipment movement the user returns to the yes/no question in slot 3;
        // otherwise back to the photos.
        if(atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())){
            MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            voltarParaImagens();
        }
    }

    @OnClick(R.id.avancarEquipamento)
    public void avancarEquipamentoEvent(){
        // At least one equipment is required unless the atendimento already carries a docEntry.
        if(equipamentos.size() < 1 && atendimento.getDocEntry() == null) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_equipamento_alert));
        }else {
            // Confirms equipment movement, then picks the next step: the material rule is checked
            // before the customer-equipment rule, and customer equipment is reached later from
            // avancarMaterialEvent.
            dadosFechamento.setMovimentaEquipamento(true);
            lendoCodigoBarras = false;

            // A SIM material rule marks material movement and opens its list (slot 6); an OPCIONAL
            // rule asks first in slot 5.
            if ((atendimento.getMovimentaEstoqueAtendimento()) && (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name()))) { //Logica para movimentar Material
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaMaterial(true);
                    abrirMovimentacaoMaterial();
                    MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else { //Se o material optativo
                    MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }
            } else if ((atendimento.getMovimentaEstoqueAtendimento()) && (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name()))) { //Logica para movimentar Equipamento Cliente direto
                // A SIM customer-equipment rule marks the movement and loads the list (slot 8); an
                // OPCIONAL rule asks first in slot 7.
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamentoCliente(true);
                    abrirMovimentacaoEquipamentoCliente();
                    MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else { //Se o equipamento cliente for opcional
                    MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }

            } else {
                // With no further movement rule the flow goes to slot 9.
                MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
            }
        }

    }

    @OnClick(R.id.voltarMaterial)
    public void voltarMaterialEvent(){
        // Back from the material list: to the material question when material is optional, else to
        // the equipment step when equipment moves, else to the photos.
        if(atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())){
            MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else if(!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())){
            voltarParaMovimentacaoEquipamento();
        } else {
            voltarParaImagens();
        }
    }

    @OnClick(R.id.avancarMaterial)
    public void avancarMaterialEvent() {
        // The material list is validated only when the atendimento moves stock; otherwise the user
        // is told and taken to slot 9.
        if(atendimento.getMovimentaEstoqueAtendimento()) {
            // At least one material is required unless a docEntry already exists.
            if(materiais.size() < 1 && atendimento.getDocEntry() == null) {
                Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_material_alert));
            }else {
                if ((atendimento.getMovimentaEstoqueAtendimento()) && (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name()))) {
                    if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                        dadosFechamento.setMovimentaEquipamentoCliente(true);
                        abrirMovimentacaoEquipamentoCliente();
                        MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                    } else { //Se o equipamento cliente for opcional
                        MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                    }
                } else {
                    MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
                }
            }
        }else {
            // Same notice and jump to slot 9 as configurarMovimentacao uses for atendimentos that
            // do not move stock.
            Functions.DialogPers(this, "Atendimento marcado para não movimentar estoque.", "Entendi");
            MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
        }
    }

    //OBSERVACOES

    @OnClick(R.id.voltarObservacaoFechamento)
    public void voltarObservacaoFechamentoEvent(){
        // Walks back to the latest enabled movement step in reverse order (customer equipment,
        // material, equipment), else to the photos; in the shorter flow without activation the
        // button does nothing.
        if(FechamentoRegras.permiteMovimentacao(fechamento)){
            if (atendimento.getMovimentaEstoqueAtendimento()) {
                if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    voltarParaMovimentacaoEquipamentoCliente();
                } else if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    voltarParaMovimentacaoMaterial();
                } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    voltarParaMovimentacaoEquipamento();
                } else {
                    voltarParaImagens();
                }
            } else {
                voltarParaImagens();
            }
        }
    }

    @OnClick(R.id.avancarObservacaoFechamento)
    public void avancarObservacaoFechamentoEvent(){
        // A blank observation is refused; the text is stored untrimmed and saved at once.
        if(!obsFechamentoInsCon.getText().toString().trim().equals("")) {
            // The observation is saved before branching, so going back and forth keeps what was
            // typed.
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
            salvarDadosFechamento();
            // When billing is shown for this closing the service card comes next, and
            // avancarServicoEvent continues from there.
            if(Functions.hasExibeCobranca(fechamento,atendimento)) {
                MigracaoOutrosCards.showCard(MigracaoOutrosCards.MigracaoOutrosCardStep.ServicoCobrancaCard.getValue());
            } else {
                if(FechamentoRegras.permiteMovimentacao(fechamento)) {
                    preencherPreview();
                    MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                }
                else {
                    // In the shorter flow, required photos not yet uploaded reopen the photo card
                    // with its back button; otherwise the preview follows.
                    if(!etapas.getAnexarImagem() && fechamento.getImagensConclusaoVisita()) {
                        tirandoFoto = true;
                        voltarImagem.setVisibility(View.VISIBLE);
                        MigracaoOutrosCards.applyCardVisibility(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                    }
                    else {
                        preencherPreview();
                        MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                    }
                }
            }
        } else{
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.deve_fornecer_observacao));
        }
    }

    //SERVICO COBRANCA

    @OnClick(R.id.avancarServico)
    public void avancarServicoEvent(){
        // Stores only the ids of the selected services, in selection order, replacing any earlier
        // list.
        List<Long> servicosIds = new ArrayList<>();
        for(Servico s : servicosSelecionados){
            servicosIds.add(s.getIdServico());
        }
        // The rest mirrors avancarObservacaoFechamentoEvent so both routes end on the same card.
        dadosFechamento.setServicosIds(servicosIds);
        if(FechamentoRegras.permiteMovimentacao(fechamento)){
            preencherPreview();
            MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
        }
        else{
            if(!etapas.getAnexarImagem() && fechamento.getImagensConclusaoVisita()) {
                tirandoFoto = true;
                voltarImagem.setVisibility(View.VISIBLE);
                MigracaoOutrosCards.applyCardVisibility(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
            }
            else {
                preencherPreview();
                MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
            }
        }
    }

    @OnClick(R.id.voltarServico)
    public void voltarServicoEvent(){
        // Back from services always returns to the observation card, the step that leads here.
        MigracaoOutrosCards.showCard(MigracaoOutrosCards.MigracaoOutrosCardStep.ObservacaoFechamento.getValue());
    }

    @OnClick(R.id.adicionarServico)
    public void adicionarServicoEvent(){
        // Passes the lists and the RecyclerView so the selection dialog updates them in place.
        ServicoSelecaoUtil.abrirSelecaoServico(this, fechamento,servicosDisponiveis,servicosSelecionados,servicosLista);
    }

    //PREVIEW

    @OnClick(R.id.voltarPreviewFechamento)
    public void voltarPreviewFechamentoEvent(){
        // Back from the preview: slot 9 in the full flow; in the shorter flow the photo card while
        // photos are not yet uploaded, else slot 9.
        if(FechamentoRegras.permiteMovimentacao(fechamento)) {
            MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
        } else {
            // Unlike the forward path, this test does not check whether the closing requires
            // photos.
            if(!etapas.getAnexarImagem()) {
                tirandoFoto = true;
                voltarImagem.setVisibility(View.VISIBLE);
                MigracaoOutrosCards.applyCardVisibility(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
            }
            else {
                MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
            }
        }
    }

    @OnClick(R.id.avancarPreviewFechamento)
    public void avancarPreviewFechamentoEvent(){
        // The confirmation cannot be dismissed by touching outside; cancel does nothing and
        // confirm starts iniciarFechamento.
        AlertDialog.Builder alertConfirmacaoFechamento = new AlertDialog.Builder(this);
        alertConfirmacaoFechamento.setCancelable(false);
        alertConfirmacaoFechamento.setTitle(FechMigraOutrosActivity.this.getString(R.string.confirmar_dados));

        String message = FechMigraOutrosActivity.this.getString(R.string.confrimar_dados_fechamento);

        alertConfirmacaoFechamento.setMessage(message)
                .setPositiveButton(FechMigraOutrosActivity.this.getString(R.string.confirmar), this::enviarFechamentoConfirmado)
                .setNegativeButton(FechMigraOutrosActivity.this.getString(R.string.cancelar), (dialog, which) -> {});

        AlertDialog alertConfirmacao = alertConfirmacaoFechamento.create();
        alertConfirmacao.show();
    }

    /**
     * Adapts the dialog button callback to iniciarFechamento; the dialog arguments are not used.
     */
    private void enviarFechamentoConfirmado(DialogInterface dialog, int which) {
        iniciarFechamento();
    }

    //Visualizar Os
    @OnClick(R.id.assinarNovamente)
    public void assinarNovamenteEvent(){
        // Opens a new signature only when no capture is already running.
        if(!assinaturaAtiva) {
            AssinaturaHelper.solicitarAssinatura(FechMigraOutrosActivity.this, atendimento.getCodAtendimento());
        }
    }

    //FINALIZAR ATENDIMENTO

    @OnClick(R.id.finalizarAtendimento)
    public void finalizarAtendimentoEvent(){
        // Finishing needs a signature; the upload dialog is shown and the helper gets the
        // atendimento and the signature file.
        if(assinado){
            alertaAnexarAssinatura.show();
            SapDispatcher.enviarAssinatura(this,login,atendimento,assinaturaArquivo);
        }else{
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.deve_assinar_finalizar_atendimento));
        }
    }

    //EQUIPAMENTOS

    @OnClick(R.id.adicionaEquipamento)
    public void adicionaEquipamentoEvent(){
        // Both a selected item and non-empty text are needed; the text is cleared after each add,
        // so a second press without a new pick is rejected.
        if (equipamentoSelecionado == null || equipamentosAutoComplete.getText().toString().trim().equals("")) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_selecionar_equipamento_primeiro));
            return;
        }

        Long selecionado = equipamentoSelecionado.getCodProduto();
        // The stock record is looked up again by technician and product code; if none is found
        // nothing is added and no message is shown.
        Equipamento repos = EquipamentoRepository.buscarDoTecnico(login.getCodTecnico(), selecionado);
        if (repos != null) {
            boolean regraTipo = atendimento.getRegraMovimentacao().isPermiteVariasMovMesmoTipoEquip();
            // Functions.validaMovimentacaoEquipamento checks the candidate against the items
            // already chosen, given the rule for several items of one type and the integration
            // mode.
            boolean permitido = Functions.validaMovimentacaoEquipamento(repos,equipamentos,regraTipo,login.getIntegraSap());
            if(permitido) {
                equipamentos.add(repos);
                removerEquipamentoAutoComplete(equipamentoSelecionado);
            } else {
                // The explanation dialog appears only when the rule forbids several items of one
                // type; other refusals stay silent.
                if(!regraTipo)
                    Functions.DialogPers(this, getString(R.string.nao_permitido_mov_equipamento_tipo),getString(R.string.btn_ok));
            }
        }
        ((EquipamentosListaAdapter) equipamentosLista.getAdapter()).atualizarLista(equipamentos);
        // The list is refreshed in every case, including rejections, so it always matches
        // equipamentos.
        equipamentosLista.getAdapter().notifyDataSetChanged();
    }

    //MATERIAL

    @OnClick(R.id.selecionarMaterial)
    public void selecionarMaterialEvent(){
        // Material selection is handed to SelecaoMaterialUtil with the technician's branch.
        SelecaoMaterialUtil.abrirSelecaoMaterial(this, atendimento.getFilialSapTecnico());
    }

    //LEITOR DE CODIGO DE BARRAS
    @OnClick(R.id.abrirLeitorMovEquip)
    public void abrirLeitorMovEquipEvent(){
        // The flag is set before the scanner opens so onActivityResult accepts its result and
        // atualizarBotoes keeps the equipment list open.
        lendoCodigoBarras = true;
        LeitorCodigoBarras.iniciarLeitura(this);
    }


    //IMAGENS

    private void selecionarGaleria(){

        // Builds a full-screen dialog with one radio button per image type; its gallery and camera
        // buttons both require a checked type.
        final Dialog imageDialog = new Dialog(this);

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_selecionar_imagem, null);

        RadioGroup radioGroup = dialogView.findViewById(R.id.radioGroup);

        List<RadioButton> radioButtons = new ArrayList<>();

        for(String tipo : tiposImagens){
            RadioButton rb = new RadioButton(this);
            // Types that the closing requires get the " (*OBRIGATÓRIO)" suffix, which
            // escolherGaleria and escolherTirarFoto strip again to recover the plain type.
            if(fechamento.getImagensFechamento() != null  && fechamento.getImagensFechamento().size() > 0) {
                if(fechamento.getImagensFechamento().contains(tipo)) {
                    rb.setText(String.format("%s (*OBRIGATÓRIO)",tipo));
                } else {
                    rb.setText(tipo);
                }
            }else{
                rb.setText(tipo);
            }
            radioGroup.addView(rb);
            radioButtons.add(rb);
        }

        // The lambdas capture the radio list and the dialog, so each button sees the same choices
        // that were built here.
        dialogView.findViewById(R.id.galeria).setOnClickListener(v -> escolherGaleria(radioButtons, radioGroup, imageDialog, v));

        //Abrir a câmera
        dialogView.findViewById(R.id.tirarFoto).setOnClickListener(v -> escolherTirarFoto(radioButtons, radioGroup, imageDialog, v));

        dialogView.findViewById(R.id.cancelar).setOnClickListener(v -> imageDialog.dismiss());

        imageDialog.setContentView(dialogView);
        // getWindow is needed for the background and size below; a null window stops here with
        // AssertionError.
        if (imageDialog.getWindow() == null) {
            throw new AssertionError();
        }
        imageDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.cinza_translucido));

        // The dialog is sized to the full display in pixels.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        imageDialog.getWindow().setLayout(width, height);
        imageDialog.show();
    }

    private void escolherGaleria(List radioButtons, RadioGroup radioGroup, Dialog imageDialog, View v) {
        // Finds the checked radio button; with none checked the user is told to pick a type and
        // the dialog stays open.
        String texto = "PADRAO";
        boolean ok = false;
        for(RadioButton r : ((List<RadioButton>) radioButtons)){
            if (radioGroup.getCheckedRadioButtonId() == r.getId()){
                texto = r.getText().toString().replace(" (*OBRIGATÓRIO)","");
                ok = true;
                break;
            }
        }
        if(ok){
            // A blank type falls back to "PADRAO"; it is kept in tipoImagemAtual because the
            // gallery result does not carry it.
            tipoImagemAtual = texto.trim().equals("") ? "PADRAO" : texto.trim();
            // ACTION_GET_CONTENT is the chooser's main intent and ACTION_PICK on MediaStore images
            // is offered as an extra initial choice, both limited to images.
            Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getIntent.setType("image/*");

            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.setType("image/*");

            Intent chooserIntent = Intent.createChooser(getIntent, getString(R.string.selecione_imagem));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { pickIntent });

            // The chooser is wrapped once more before starting; the result comes back to
            // onActivityResult under the GALERIA request code.
            startActivityForResult(Intent.createChooser(chooserIntent, getString(R.string.selecione_imagem)),CodigoRequisicaoEnum.GALERIA.getValor());
            imageDialog.dismiss();
        }else {
            Functions.alertInfor(radioGroup, getString(R.string.deve_selecionar_tipo_foto));
        }
    }

    private void escolherTirarFoto(List radioButtons, RadioGroup radioGroup, Dialog imageDialog, View v) {
        // Same type lookup as escolherGaleria, but the type goes straight to tirarFoto instead of
        // being kept in a field.
        String texto = "PADRAO";
        boolean ok = false;
        for(RadioButton r : ((List<RadioButton>) radioButtons)){
            if (radioGroup.getCheckedRadioButtonId() == r.getId()){
                texto = r.getText().toString().replace(" (*OBRIGATÓRIO)","");
                ok = true;
                break;
            }
        }
        if(ok){
            tirarFoto(texto.trim().equals("") ? "PADRAO" : texto.trim());
            imageDialog.dismiss();
        }
        else {
            Functions.alertInfor(radioGroup, getString(R.string.deve_selecionar_tipo_foto));
        }
    }

    //IMAGENS

    @OnClick(R.id.addImageDocumento)
    public void addImageDocumentoEvent(View view){
        // PermissaoUtil.verificar decides whether the picker may open; when it returns false the
        // dialog is not shown.
        boolean abrirDialogo = PermissaoUtil.verificarPermissoes(this, this);
        if (abrirDialogo)
            selecionarGaleria();
    }

    //EQUIPAMENTO CLIENTE

    @OnClick(R.id.adicionaEquipamentoCliente)
    public void adicionaEquipamentoClienteEvent() {
        // Reads the spinner's current item; an empty spinner returns null and the add is refused.
        equipamentoClienteSelecionado = (Equipamento) equipamentoCliente.getSelectedItem();
        if (equipamentoClienteSelecionado == null){
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_selecionar_equipamento_primeiro));
            return;
        }

        // Duplicates are detected by product code; a duplicate is not added again, but it is still
        // removed from the spinner below.
        boolean ok = true;
        for (Equipamento pTmp : equipamentoCliente_) {
            if (pTmp.getCodProduto().longValue() == equipamentoClienteSelecionado.getCodProduto().longValue()) {
                ok = false;
                break;
            }
        }

        if (ok)
            equipamentoCliente_.add(equipamentoClienteSelecionado);

        // Removing the item from the spinner stops it from being offered again;
        // removerEquipamentoCliente returns it.
        removerEquipamentoClienteDaLista(equipamentoClienteSelecionado);

        equipamentoClienteSelecionado = null;

        ((EquipamentoClienteAdapter) equipamentosClienteLista.getAdapter()).atualizarLista(equipamentoCliente_);
        equipamentosClienteLista.getAdapter().notifyDataSetChanged();
    }

    @OnClick(R.id.voltarEquipamentoCliente)
    public void voltarEquipamentoClienteEvent() {
        // Leaving the list clears equipamentoClienteAtivo, then goes back to the question when
        // optional, else to the latest earlier movement step, else to the photos.
        equipamentoClienteAtivo = false;
        if(atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())){
            MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else if(!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())){
            voltarParaMovimentacaoMaterial();
        } else if(!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())){
            voltarParaMovimentacaoEquipamento();
        } else {
            voltarParaImagens();
        }
    }

    @OnClick(R.id.avancarEquipamentoCliente)
    public void avancarEquipamentoClienteEvent() {
        // Leaving the customer-equipment list always leads to slot 9.
        equipamentoClienteAtivo = false;
        MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
    }


    //IMAGEM FECHAMENTO

    private void adicionarPreviewImagem(Bitmap imagem, int indice){
        // Inflates one thumbnail cell whose type label and upload icon come from fotosFechamento
        // at the same index.
        View temp = LayoutInflater.from(this).inflate(R.layout.preview_imagem,null);
        // A generated id gives each cell a unique id, since every cell comes from the same layout.
        temp.setId(View.generateViewId());
        ImageView imageView = temp.findViewById(R.id.foto);
        ImageView icon = temp.findViewById(R.id.icon);
        TextView tipo = temp.findViewById(R.id.tipo);
        tipo.setText(fotosFechamento.get(indice).getTipo());

        if(fotosFechamento.get(indice).isEnviada()) {
            icon.setImageDrawable(getDrawable(R.drawable.ic_ok_upload));
        }else {
            icon.setImageDrawable(getDrawable(R.drawable.ic_no_upload));
        }

        imageView.setImageBitmap(imagem);
        temp.setOnClickListener(this::onPreviewImagemClick);
        // Inserted at indiceFotos, which every caller passes as indice too, so grid order follows
        // fotosFechamento order.
        gridImagens.addView(temp,indiceFotos);
    }

    private void onPreviewImagemClick(View view) {
        // The index of the clicked cell among the grid children is the index into fotosFechamento,
        // since both lists grow and shrink together.
        int i = 0;
        for(;i<gridImagens.getChildCount();i++){
            if(gridImagens.getChildAt(i).equals(view)){
                break;
            }
        }
        abrirDialogoImagem(i);
    }

    private void abrirDialogoImagem(int posicao){
        // Shows the full image in a full-screen dialog whose delete button removes that one photo.
        FotoFechamento fotoFechamentoTemp = fotosFechamento.get(posicao);
        final Dialog imageDialog = new Dialog(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_preview_imagem, null);
        TextView titulo = dialogView.findViewById(R.id.titulo);
        // The title gives the type and a 1-based number, so index 0 is shown as 1.
        titulo.setText(String.format("Imagem %s: %s",fotoFechamentoTemp.getTipo(),posicao + 1));
        Button voltar = dialogView.findViewById(R.id.voltar);
        voltar.setOnClickListener(v -> imageDialog.dismiss());
        Button excluir = dialogView.findViewById(R.id.excluir);
        excluir.setOnClickListener(v -> excluirImagem(posicao,imageDialog,v));
        ImageView image = dialogView.findViewById(R.id.imagem);
        // Decodes the file at a reduced size that still covers 380x350 and scales it to 380x350
        // for display.
        Bitmap bitmap = ImagemUtil.carregarReduzida(fotoFechamentoTemp.getArquivo(), 380, 350);
        image.setImageBitmap(bitmap);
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

    //EXCLUIR IMAGEM
    private void excluirImagem(int posicao, Dialog imageDialog, View v){
        // Removes the photo from all four places it lives: the stored record, the type list, the
        // grid and fotosFechamento, then lowers the counter.
        if(fotosFechamento.size() > 0) {
            int index = 0;
            boolean exclui = false;
            // The stored record is matched by absolute path; only the first match is removed.
            String imagemExcluir = fotosFechamento.get(posicao).getArquivo().getAbsolutePath();
            for(ImagemSalva tmp : imagensSalvas.getImagens()){
                if(tmp.getCaminho().equals(imagemExcluir)) {
                    exclui = true;
                    break;
                }
                index++;
            }
            if(exclui){
                imagensSalvas.getImagens().remove(index);
            }
            index = 0;
            exclui = false;
            // The first entry with the same type is removed, not the entry at posicao. For
            // example, deleting the second of two "A" photos removes the first "A" label, which
            // still leaves one "A" in the list, so tiposCompletos sees the right counts.
            String tipo = fotosFechamento.get(posicao).getTipo();
            for(String tTmp : tiposFotosSalvos) {
                if(tTmp.equals(tipo)) {
                    exclui = true;
                    break;
                }
                index++;
            }
            if(exclui) {
                tiposFotosSalvos.remove(index);
            }
            salvarImagensSalvas();
            // The grid cell and the photo go at the same index, keeping the two lists aligned, and
            // the add button returns since the count is now below the cap.
            gridImagens.removeViewAt(posicao);
            fotosFechamento.remove(posicao);
            indiceFotos--;
            addImageDocumento.setVisibility(View.VISIBLE);
        }
        imageDialog.dismiss();
    }

    //ENVIANDO DADOS

    private void iniciarFechamento(){
        // The progress dialog is shown first and the build is posted to the main thread's queue,
        // so the dialog can be drawn before montarDadosFechamento runs.
        alertaPreviewFechamento.show();
        new Handler().post(this::montarDadosFechamento);
    }

    private void montarDadosFechamento(){
        // Turns the on-screen state into the final payload, saves it, marks the closing step done,
        // and then asks for a signature or sends.
        if(dadosFechamento == null) {
            dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(),atendimento.getIdEmpresa());
        }
        // Branch, cost centre, start time, technician and closing code are filled in every time,
        // so a rebuilt payload always carries the current values.
        dadosFechamento.setIdFilialSap(atendimento.getIdFilialSap());
        dadosFechamento.setCentroDeCusto(atendimento.getEnderecoContrato().getCentroDeCusto());
        dadosFechamento.setInicioAtividade(DataUtil.formatarDataEnvio(statusTecnico.getInicioAtividade()));
        dadosFechamento.setCodTecnico(login.getCodTecnico());
        dadosFechamento.setCodFechamento(fechamento.getCodFechamento());

        //REGRA PARA EXIBE COBRANCA

        if(fechamento != null && fechamento.getGeraCobrancaVisita()){
            // Visit billing: an unsolved closing on an atendimento that bills unproductive visits
            // always gets "S"; otherwise "S" only when charges are listed. For example, a solved
            // closing with no charges gets "N".
            if (!fechamento.isSolucionado() && atendimento.isEmiteCobrancaVisitaImprodutiva())
                dadosFechamento.setGeraCobranca("S");
            else
                dadosFechamento.setGeraCobranca(dadosFechamento.getServicosIds() != null && dadosFechamento.getServicosIds().size() > 0 ? "S" : "N");
        } else {
            dadosFechamento.setGeraCobranca("N");
        }

        // Movements are written only in the full flow; in the shorter flow the movement fields
        // keep whatever they held before.
        if(FechamentoRegras.permiteMovimentacao(fechamento)) {
            //MOVIMENTACAO DO MATERIAL

            if(dadosFechamento.isMovimentaMaterial() && !materiais.isEmpty()) {
                // Material goes out only when the user chose to move it and the list is non-empty.
                // With integration the material objects are sent; without it, code and quantity
                // records.
                if(login.getIntegraSap()) {
                    if(dadosFechamento.isMovimentaMaterial())
                        dadosFechamento.setMateriais(materiais);
                } else {
                    // Each material becomes one record of code and quantity.
                    List<MovimentacaoMaterial> movimentacaoMaterial = new ArrayList<>();
                    for (Material m : materiais) {
                        movimentacaoMaterial.add(new MovimentacaoMaterial(m.getCodMaterial(), m.getQuantidadeMaterial()));
                    }
                    dadosFechamento.setMovimentacaoMateriais(movimentacaoMaterial);
                }
                dadosFechamento.setMovimentaMaterial(true);
            } else {
                // A yes answer with an empty list is sent as no movement.
                dadosFechamento.setMovimentaMaterial(false);
            }

            //MOVIMENTACAO DO EQUIPAMENTOS

            if(dadosFechamento.isMovimentaEquipamento() && !equipamentos.isEmpty()){
                // Equipment follows the same rule: full objects with integration, product-code
                // records without it, and an empty list turns the flag off.
                if(login.getIntegraSap()) {
                    dadosFechamento.setEquipamentos(equipamentos);
                } else {
                    List<MovimentacaoEquipamento> movimentacoesEquipamentos = new ArrayList<>();
                    for (Equipamento e : equipamentos){
                        movimentacoesEquipamentos.add(new MovimentacaoEquipamento(e.getCodProduto()));
                    }
                    dadosFechamento.setMovimentacaoEquipamentos(movimentacoesEquipamentos);
                }
                dadosFechamento.setMovimentaEquipamento(true);

            } else {
                dadosFechamento.setMovimentaEquipamento(false);
            }

            //MOVIMENTACAO DO EQUIPAMENTO CLIENTE

            if(dadosFechamento.isMovimentaEquipamentoCliente() && !equipamentoCliente_.isEmpty()){
                if(login.getIntegraSap()) {
                    dadosFechamento.setEquipamentosCliente(equipamentoCliente_);
                } else {
                    List<MovimentacaoEquipamento> movimentacaoEquipamentoClientes = new ArrayList<>();
                    for (Equipamento p : equipamentoCliente_){
                        // Customer equipment with both a catalog item and a product id is sent
                        // with its MAC, cost and ids; any other item is sent by product code only.
                        if (p.getIdItemCatalogo() != null && p.getIdProduto() != null)
                            movimentacaoEquipamentoClientes.add(new MovimentacaoEquipamento(p.getMac(), p.getValorCusto(), p.getIdProduto(), p.getIdItemCatalogo()));
                        else
                            movimentacaoEquipamentoClientes.add(new MovimentacaoEquipamento(p.getCodProduto()));
                    }
                    dadosFechamento.setMovimentacaoEquipamentosCliente(movimentacaoEquipamentoClientes);
                }
                dadosFechamento.setMovimentaEquipamentoCliente(true);

            } else {
                dadosFechamento.setMovimentaEquipamentoCliente(false);
            }

        }

        //PARAMETROS DA SOLUCAO
        if (FechamentoRegras.isReagendamento(fechamento)) {
            // A rescheduling closing puts the justification and the atendimento's observation
            // through the ConstanteEnum.MOTIVO_REAGENDAMENTO template with the closing
            // description, so the typed observation is replaced.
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
            // When the technician did the work, the justification is formatted with the
            // technician's name and the typed observation is kept.
            justificativa = String.format(ConstanteEnum.TECNICO_REALIZOU_ATENDIMENTO.getValor(), justificativa, login.getNomeTecnico());
            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
        } else {
            // Any other closing clears the justification and sends the typed observation.
            dadosFechamento.setJustificativa("");
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
        }

        // The final observation is always the text of the box, even when the observation above was
        // reformatted.
        dadosFechamento.setObservacaoTecnico(obsFechamentoInsCon.getText().toString());


        // The payload is saved before the step is marked done, so a restart finds both in
        // agreement; setting getFechamento true is what makes carregarFechamentos and
        // atualizarBotoes lock the spinner and read the preview from storage.
        salvarDadosFechamento();
        // From here on the closing type cannot be changed.
        etapas.setFechamento(true);
        tipoFechamento.setEnabled(false);
        salvarEtapas();
        alertaPreviewFechamento.dismiss();

        //VERIFICAR ASSINATURA DIGITAL NESSE FECHAMENTO

        if(fechamento.getAssinaturaDigitalObrigatoria()) {
            // A required signature opens the capture unless one is running or done, and shows slot
            // 11; sending waits for the signature.
            if (!(assinaturaAtiva) && !assinado) {
                AssinaturaHelper.solicitarAssinatura(FechMigraOutrosActivity.this, atendimento.getCodAtendimento());
            }
            MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE);
        }
        else {
            // Without a required signature the payload is sent at once.
            if(!FechamentoRegras.permiteMovimentacao(fechamento)) {
                if(fechamento.getAssinaturaDigitalObrigatoria()) {
                    if (!(assinaturaAtiva) && !assinado) {
                        AssinaturaHelper.solicitarAssinatura(FechMigraOutrosActivity.this, atendimento.getCodAtendimento());
                    }
                    MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE);
                } else {
                    enviarFechamento();
                }
            }else
                enviarFechamento();
        }
    }

    private void enviarFechamento(){
        // Shows the sending dialog and passes the saved payload to the integration helper; helpers
        // can reach the dialog through getAlertaFechamento.
        alertaFechamento.show();
        SapDispatcher.enviarFechamento(this,login,dadosFechamento);
    }

    public void carregarEquipamentosCliente(List<Equipamento> equipamentos){
        // Callback for the loaded customer equipment: the list becomes the spinner's adapter, and
        // the loading dialog opened in abrirMovimentacaoEquipamentoCliente is closed.
        equipamentoCliente.setOnItemSelectedListener(new EquipamentoClienteSelectedListener(this));
        equipamentoClienteAdapter = new ArrayAdapter<>(FechMigraOutrosActivity.this, android.R.layout.simple_list_item_1, equipamentos);
        equipamentoCliente.setAdapter(equipamentoClienteAdapter);
        // Assumes alertaEquipamentosCliente was provided through its setter before loading
        // started.
        alertaEquipamentosCliente.dismiss();
    }

    /**
     * Called by EquipamentoClienteSelectedListener with the spinner position;
     * adicionaEquipamentoClienteEvent still reads the spinner's selected item itself.
     */
    public void selecionarEquipamentoCliente(Integer position){
        equipamentoClienteSelecionado = (Equipamento) equipamentoCliente.getItemAtPosition(position);
    }

    /**
     * Puts an equipment back among the suggestions so it can be picked again.
     */
    private void adicionarEquipamentoAutoComplete(Equipamento equipamento) {
        autoCompleteAdapter.add(equipamento);
    }

    public void removerEquipamento(Equipamento equipamento) {
        // Finds the first entry with the same product code, removes it and returns the equipment
        // to the autocomplete; a null argument only refreshes the list.
        if (equipamento != null) {
            int index = 0;
            while (index < equipamentos.size()) {
                if (equipamentos.get(index).getCodProduto().longValue() == equipamento.getCodProduto().longValue())
                    break;
                index++;
            }
            equipamentos.remove(index);
            adicionarEquipamentoAutoComplete(equipamento);
        }
        ((EquipamentosListaAdapter) equipamentosLista.getAdapter()).atualizarLista(equipamentos);
        equipamentosLista.getAdapter().notifyDataSetChanged();
    }

    private void removerEquipamentoAutoComplete(Equipamento equipamento) {
        // The autocomplete text is cleared as well, which makes adicionaEquipamentoEvent reject a
        // repeat press until a new suggestion is picked.
        autoCompleteAdapter.remove(equipamento);
        equipamentosAutoComplete.setText("");
    }

    /**
     * Same lookup as removerEquipamento, by material code; materials have no pick list to return
     * to.
     */
    public void removerMaterial(Material material) {
        if (material != null) {
            int index = 0;
            while (index < materiais.size()) {
                if (materiais.get(index).getCodMaterial().longValue() == material.getCodMaterial().longValue())
                    break;
                index++;
            }
            materiais.remove(index);
        }
        ((MateriaisListaAdapter) materiaisLista.getAdapter()).atualizarLista(materiais);
        materiaisLista.getAdapter().notifyDataSetChanged();
    }

    /**
     * Finds the spinner item by product code, since the item in the chosen list may be a different
     * object, and removes it when found.
     */
    private void removerEquipamentoClienteDaLista(Equipamento equipamento) {
        boolean ok = false;
        int i = 0;
        while (i < equipamentoClienteAdapter.getCount()) {
            if (equipamento.getCodProduto().longValue() == equipamentoClienteAdapter.getItem(i).getCodProduto().longValue()) {
                ok = true;
                break;
            }
            i++;
        }
        if (ok) {
            Equipamento p = equipamentoClienteAdapter.getItem(i);
            equipamentoClienteAdapter.remove(p);
        }
    }

    /**
     * Removes the first chosen entry with the same code and returns the equipment to the spinner
     * so it can be picked again.
     */
    public void removerEquipamentoCliente(Equipamento equipamento) {
        if (equipamento != null) {
            int index = 0;
            while (index < equipamentoCliente_.size()) {
                if (equipamentoCliente_.get(index).getCodProduto().longValue() == equipamento.getCodProduto().longValue())
                    break;
                index++;
            }
            equipamentoCliente_.remove(index);
            devolverEquipamentoCliente(equipamento);
        }
        ((EquipamentoClienteAdapter) equipamentosClienteLista.getAdapter()).atualizarLista(equipamentoCliente_);
        equipamentosClienteLista.getAdapter().notifyDataSetChanged();
    }

    /**
     * Adds directly to the spinner adapter; assumes carregarEquipamentosCliente has already
     * created it.
     */
    private void devolverEquipamentoCliente(Equipamento equipamento) {
        equipamentoClienteAdapter.add(equipamento);
    }


    //TIRAR FOTO

    private void tirarFoto(String tipo){
        // tirandoFoto is set first so the photo card is restored when the camera returns. Nothing
        // happens when no app can handle the capture intent.
        tirandoFoto = true;
        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (pictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                // A file that cannot be created is only logged, and the camera is then not opened.
                photoFile = ImagemUtil.criarArquivoImagem(this,tipo, atendimento.getCodContrato());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (photoFile != null) {

                // The camera writes into a content Uri from FileProvider, whose authority comes
                // from the ConstanteEnum.PROVIDER template and the package name.
                Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), String.format(ConstanteEnum.PROVIDER.getValor(),getApplicationContext().getPackageName()), photoFile);
                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // The photo and its type are added before the camera opens, at index indiceFotos;
                // onActivityResult keeps them on success and removes them on cancel or error.
                fotosFechamento.add(new FotoFechamento(photoFile,tipo));
                tiposFotosSalvos.add(tipo);
                startActivityForResult(pictureIntent, CodigoRequisicaoEnum.FOTO.getValor());
            }
        }
    }


    /**
     * Handles the scanner, camera and gallery results, then shows the photo card at the end,
     * except after a scanner result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        super.onActivityResult(requestCode, resultCode, resultData);
        try {
            // Scanner results are handled only while lendoCodigoBarras is set, so a stray result
            // with the same request code is ignored here.
            if(requestCode == CodigoRequisicaoEnum.COD_BARRAS.getValor() && lendoCodigoBarras) { //TRATA CODIGO DE BARRAS
                IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, resultData);
                if(intentResult != null) {
                    if (intentResult.getContents() != null) {
                        // Colons are removed before the length check, so "AA:BB:CC:DD:EE:FF"
                        // becomes "AABBCCDDEEFF" with 12 characters and goes to MacAddressHelper;
                        // any other length shows a toast.
                        String macAddress = intentResult.getContents().replace(":", "");
                        if(macAddress.length() == 12) //12 numeros tipicos do MAC Address
                            MacAddressHelper.buscarPorMac(this, macAddress);
                        else
                            Toast.makeText(this, "MAC inválido, tente novamente!", Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // Any non-scanner result ends the scanner step and returns the flow to the photo
                // step unless the customer-equipment step is active.
                lendoCodigoBarras = false;
                if (!(equipamentoClienteAtivo))
                    tirandoFoto = true;
            }
            if (resultCode == RESULT_OK) {
                // The camera saved into the file created in tirarFoto, found at indiceFotos; a
                // thumbnail is added, the counter advances and the path is stored as an unsent
                // image.
                if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) { //TRATA REGISTRO DA FOTO
                    File arq = fotosFechamento.get(indiceFotos).getArquivo();
                    String filePath = arq.getAbsolutePath();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    Bitmap bitmapTmp = BitmapFactory.decodeFile(filePath,options);
                    bitmapTmp = Bitmap.createScaledBitmap(bitmapTmp, 80,80,true);
                    adicionarPreviewImagem(bitmapTmp,indiceFotos);
                    indiceFotos++;
                    if(indiceFotos >= maxFotos){
                        addImageDocumento.setVisibility(View.GONE);
                    }
                    imagensSalvas.getImagens().add(new ImagemSalva(arq));
                    salvarImagensSalvas();
                }
                // The picked image is saved, then copied into a new file from
                // ImagemUtil.criarArquivoImagem, the same creator the camera path uses, and
                // registered like a camera photo with the type kept in tipoImagemAtual.
                if (requestCode == CodigoRequisicaoEnum.GALERIA.getValor()) {
                    // A null file from salvarGaleria means the pick could not be saved, and
                    // nothing is added.
                    File arq = ImagemUtil.copiarImagemGaleria(this,resultData.getData(), tipoImagemAtual, atendimento.getCodContrato());
                    if(arq != null) {
                        tipoImagemAtual = tipoImagemAtual == null || tipoImagemAtual.trim().equals("") ? "PADRAO" : tipoImagemAtual;
                        File destino = ImagemUtil.criarArquivoImagem(this, tipoImagemAtual,atendimento.getCodContrato());
                        ImagemUtil.copiarArquivo(arq, destino);
                        fotosFechamento.add(new FotoFechamento(destino,tipoImagemAtual));
                        tiposFotosSalvos.add(tipoImagemAtual);
                        String filePath = destino.getAbsolutePath();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 4;
                        Bitmap bitmapTmp = BitmapFactory.decodeFile(filePath, options);
                        bitmapTmp = Bitmap.createScaledBitmap(bitmapTmp, 80,80,true);
                        adicionarPreviewImagem(bitmapTmp,indiceFotos);
                        indiceFotos++;
                        if(indiceFotos >= maxFotos){
                            addImageDocumento.setVisibility(View.GONE);
                        }
                        imagensSalvas.getImagens().add(new ImagemSalva(destino));
                        salvarImagensSalvas();
                    }
                }
            }
            else{  if(requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                    // REMOVE A ÚLTIMA IMAGEM DA LISTA CASO A FOTO NÃO TENHA ESTADO ATIVA
                    fotosFechamento.remove(indiceFotos);
                    // On a cancelled capture the pending type is dropped at the same index as its
                    // FotoFechamento, keeping the two lists aligned.
                    tiposFotosSalvos.remove(indiceFotos);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            // An error while handling a capture removes the pending photo and type too, but only
            // when that entry exists.
            if(requestCode == CodigoRequisicaoEnum.FOTO.getValor() && fotosFechamento.size() > indiceFotos) {
                // REMOVE A ÚLTIMA IMAGEM DA LISTA CASO A FOTO NÃO TENHA ESTADO ATIVA
                fotosFechamento.remove(indiceFotos);
                tiposFotosSalvos.remove(indiceFotos);
            }
        }

        // Every result other than a scanner one ends with only the photo card visible.
        if (requestCode != CodigoRequisicaoEnum.COD_BARRAS.getValor() || !lendoCodigoBarras) {
            MigracaoOutrosCards.applyCardVisibility(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
    }

    /**
     * Public so helpers can persist the flags they change through getEtapas.
     */
    public void salvarEtapas(){
        EtapasRepository.salvar(etapas);
    }

    /**
     * Public so helpers can persist changes made through getDadosFechamento.
     */
    public void salvarDadosFechamento(){
        DadosFechamentoRepository.salvar(dadosFechamento);
    }

    @OnClick(R.id.visualizarOS)
    public void visualizarOSEvent(){
        // Shows the service order document for this atendimento through VisualizacaoOsUtil.
        VisualizacaoOsUtil.visualizarOs(this, login, atendimento);
    }

    @OnClick(R.id.fechar)
    public void fecharEvent(){
        // Hands the atendimento and login to Functions.atualizaAtendimentos when the user closes
        // the final card.
        Functions.atualizaAtendimentos(FechMigraOutrosActivity.this, atendimento, login);
    }

    /**
     * Public so helpers can persist changes made to the object returned by getAtendimento.
     */
    public void salvarAtendimento() {
        AtendimentoRepository.salvar(atendimento);
    }

    @OnClick(R.id.verificarEquipamento)
    public void verificarEquipamentoEvent() {
        // Opens the equipment check as a dialog fragment under the tag "VESAP", given the customer
        // code and the integration mode.
        VerificaEquipamentoFragment verificaEquipamentoRetirada = VerificaEquipamentoFragment.newInstance("Verificar Equipamento SAP",atendimento.getCodCliente(), login.getIntegraSap());
        verificaEquipamentoRetirada.show(getSupportFragmentManager(), "VESAP");
    }

    @OnClick(R.id.criarEquipamento)
    public void criarEquipamentoEvent() {
        // Opens equipment registration as a dialog fragment under the tag "CASAP", passing this
        // activity.
        CadastraEquipamentoRetirada cadastraEquipamentoRetirada = CadastraEquipamentoRetirada.newInstance("Cadastra Equipamento",this,login.getIntegraSap());
        cadastraEquipamentoRetirada.show(getSupportFragmentManager(), "CASAP");
    }

    /**
     * Unlike adicionaEquipamentoClienteEvent, this entry point adds without a duplicate check and
     * without touching the spinner.
     */
    public void adicionarEquipamentoCliente(Equipamento p) {
        equipamentoCliente_.add(p);
        ((EquipamentoClienteAdapter) equipamentosClienteLista.getAdapter()).atualizarLista(equipamentoCliente_);
        equipamentosClienteLista.getAdapter().notifyDataSetChanged();
    }

    /**
     * Back from the equipment question always leads to the photos.
     */
    @OnClick(R.id.voltarTemMovimentacao)
    public void voltarTemMovimentacaoEvent(){
        voltarParaImagens();
    }

    /**
     * Back from the material question: to the equipment step when equipment moves, else to the
     * photos.
     */
    @OnClick(R.id.voltarTemMovimentacaoMaterial)
    public void voltarTemMovimentacaoMaterialEvent(){
        if(!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())){
            voltarParaMovimentacaoEquipamento();
        }else{
            voltarParaImagens();
        }
    }

    @OnClick(R.id.voltarTemMovimentacaoEquiCliente)
    public void voltarTemMovimentacaoEquiClienteEvent(){
       // Back from the customer-equipment question: material step first, then equipment, then
       // photos, in reverse flow order.
       if(!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())){
            voltarParaMovimentacaoMaterial();
        } else if(!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())){
            voltarParaMovimentacaoEquipamento();
        } else {
           voltarParaImagens();
       }
    }

    /**
     * Answers the equipment question and moves on; with neither radio button checked nothing
     * changes except the save at the end.
     */
    @OnClick(R.id.avancarTemMovimentacao)
    public void avancarTemMovimentacaoEvent() {
        // Yes opens the equipment list in slot 4.
        if (groupSimNao.getCheckedRadioButtonId() == simMov.getId()) {
            dadosFechamento.setMovimentaEquipamento(true);
            MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else if (groupSimNao.getCheckedRadioButtonId() == naoMov.getId()) {
            dadosFechamento.setMovimentaEquipamento(false);
            // No: the material rule is checked before the customer-equipment rule, matching the
            // forward order of configurarMovimentacao.
            if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) { //Se tiver preenchido o movimentar material o sistema ira ignorar o movimentar equipamento cliente
                if(atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaMaterial(true);
                    abrirMovimentacaoMaterial();
                    MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }else{ //Se o material opcional
                    MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }
            } else {
                dadosFechamento.setMovimentaMaterial(false);
                if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    if(atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())){
                        dadosFechamento.setMovimentaEquipamentoCliente(true);
                        abrirMovimentacaoEquipamentoCliente();
                        MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                    }else{ //Se o equipamento cliente for opcional
                        MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                    }
                } else {
                    dadosFechamento.setMovimentaEquipamentoCliente(false);
                    MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
                }
            }
        }
        // The answers are saved whichever branch ran, so going back later can reopen the right
        // card.
        salvarDadosFechamento();
    }

    @OnClick(R.id.avancarTemMovimentacaoMaterial)
    public void avancarTemMovimentacaoMaterialEvent(){
        // Unlike the equipment question, an unchecked group here counts as no.
        if(groupSimNaoMaterial.getCheckedRadioButtonId() == simMovMaterial.getId()){
            dadosFechamento.setMovimentaMaterial(true);
            abrirMovimentacaoMaterial();
            MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
        else {
            // No material leads to the customer-equipment step by its rule, else to slot 9,
            // clearing the flags of skipped steps.
            dadosFechamento.setMovimentaMaterial(false);
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamentoCliente(true);
                    abrirMovimentacaoEquipamentoCliente();
                    MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else { //Se o equipamento cliente for opcional
                    MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }
            } else {
                dadosFechamento.setMovimentaEquipamentoCliente(false);
                MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
            }
        }
        salvarDadosFechamento();
    }

    /**
     * Yes loads the customer equipment and opens its list; anything else records no and goes to
     * slot 9.
     */
    @OnClick(R.id.avancarTemMovimentacaoEquiCliente)
    public void avancarTemMovimentacaoEquiClienteEvent(){
        if(groupSimNaoEquiCliente.getCheckedRadioButtonId() == simMovEquiCliente.getId()){
            dadosFechamento.setMovimentaEquipamentoCliente(true);
            abrirMovimentacaoEquipamentoCliente();
            MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
        else {
            dadosFechamento.setMovimentaEquipamentoCliente(false);
            MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
        }
        salvarDadosFechamento();
    }

    /**
     * The voltarPara helpers reopen a step as the user left it: the list when the movement flag is
     * true, else its yes/no question.
     */
    private void voltarParaMovimentacaoEquipamento() {
        if(dadosFechamento.isMovimentaEquipamento()) {
            MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else{
            MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
    }

    private void voltarParaMovimentacaoMaterial(){
        if(dadosFechamento.isMovimentaMaterial()) {
            MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else{
            MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
    }

    /**
     * Also sets equipamentoClienteAtivo so atualizarBotoes and onActivityResult keep this step
     * open.
     */
    private void voltarParaMovimentacaoEquipamentoCliente(){
        if(dadosFechamento.isMovimentaEquipamentoCliente()) {
            equipamentoClienteAtivo = true;
            MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else{
            MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
    }

    /**
     * Does nothing when photos are not required or already uploaded, so the current card stays
     * visible.
     */
    private void voltarParaImagens() {
        if(fechamento.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
            tirandoFoto = true;
            MigracaoOutrosCards.applyCardVisibility(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
    }

    /**
     * Chooses the first movement step by precedence: equipment, then material, then customer
     * equipment. SIM opens the list, OPCIONAL asks first, and no rule at all leads to slot 9.
     */
    public void configurarMovimentacao(){
        if(atendimento.getMovimentaEstoqueAtendimento()) {
            // For each kind, anything other than NAO enables the step, and SIM skips the question.
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) { //Logica para movimentar Equipamento
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamento(true);
                    MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else { //Se o equipamento opcional
                    MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }
            } else if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) { //Logica para movimentar Material
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaMaterial(true);
                    abrirMovimentacaoMaterial();
                    MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else { //Se o material for opcional
                    MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }
            } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) { //Logica para movimentar Equipamento Cliente direto
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamentoCliente(true);
                    abrirMovimentacaoEquipamentoCliente();
                    MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else { //Se o equipamento cliente for opcional
                    MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }
            } else {
                MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
            }
        }else {
            Functions.DialogPers(this, "Atendimento marcado para não movimentar estoque.", "Entendi");
            MigracaoOutrosCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
        }
    }

    /**
     * Materials are fetched through the integration helper only when login.getIntegraSap() is
     * false; otherwise the list is filled through SelecaoMaterialUtil.
     */
    public void abrirMovimentacaoMaterial(){
        if(!login.getIntegraSap()) {
            alertaObtendoMaterial.show();
            SapDispatcher.buscarMateriais(this,login);
        }
    }

    /**
     * Loads customer equipment only when both the spinner and the chosen list are empty, so
     * reopening the step does not fetch again.
     */
    public void abrirMovimentacaoEquipamentoCliente(){
        if(equipamentoClienteAdapter == null || equipamentoClienteAdapter.isEmpty()) {
            // The source follows the integration mode: the customer code plus the old contract
            // with integration, only the old contract without it.
            if (equipamentoCliente_ == null || equipamentoCliente_.isEmpty()) { //Evitar que carrege varias vezes essa tela sem necessidade
                alertaEquipamentosCliente.show();
                if(login.getIntegraSap()) {
                      ContratoService.buscarEquipamentosClienteSap(this,login,atendimento.getCodCliente(),atendimento.getCodContratoAntigo());
                } else {
                     ContratoService.buscarEquipamentosCliente(atendimento.getCodContratoAntigo(),this);
                }
                equipamentoClienteAtivo = true;
            }
        }
    }

    /**
     * These accessors let the card, dialog and integration helpers read the flow state and hand
     * dialogs and results back to this activity.
     */
    public Etapas getEtapas() {
        return etapas;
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

    public Atendimento getAtendimento() {
        return atendimento;
    }

    public Fechamento getFechamento() {
        return fechamento;
    }

    public Button getBotaoAvancarImagem() {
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

    public void setTiposImagens(List<String> tiposImagens) {
        this.tiposImagens = tiposImagens;
    }

    public void setAlertaPreviewFechamento(Dialog alertaPreviewFechamento){ this.alertaPreviewFechamento = alertaPreviewFechamento; }

    public Dialog getAtualizandoAtendimento() {
        return atualizandoAtendimento;
    }

    public void setAtualizandoAtendimento(Dialog atualizandoAtendimento) {
        this.atualizandoAtendimento = atualizandoAtendimento;
    }

    public Dialog getAlertaAnexarImagensDialogo() {
        return alertaAnexarImagens;
    }

    public void setAlertaAnexarImagens(Dialog alertaAnexarImagens) {
        this.alertaAnexarImagens = alertaAnexarImagens;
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
        return previewAssinatura;
    }

    public File getAssinaturaArquivo() {
        return assinaturaArquivo;
    }

    public void setAssinaturaArquivo(File assinaturaArquivo) {
        this.assinaturaArquivo = assinaturaArquivo;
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

    public void setAlertaMovimentacaoSAP(Dialog alertaMovimentacaoSAP) {
        this.alertaMovimentacaoSAP = alertaMovimentacaoSAP;
    }

    public Button getBotaoFinalizar() {
        return finalizarAtendimento;
    }

    public AtivarPlano getAtivarPlano() {
        return ativarPlano;
    }

    public Dialog getAlertaPrincipal() {
        return alertaPrincipal;
    }

    public void setAlertaPrincipal(Dialog alertaPrincipal) {
        this.alertaPrincipal = alertaPrincipal;
    }

    public Login getLogin() {
        return login;
    }

    public void setAlertaObtendoEquipamento(Dialog alertaObtendoEquipamento) {
        this.alertaObtendoEquipamento = alertaObtendoEquipamento;
    }

    public Dialog getAlertaObtendoMaterial() {
        return alertaObtendoMaterial;
    }

    public RecyclerView getMateriaisLista() {
        return materiaisLista;
    }

    public EquipamentosAutoCompleteAdapter getAutoCompleteAdapter() {
        return autoCompleteAdapter;
    }

    public List<Material> getMateriais() {
        return materiais;
    }

    public void setEquipamentoSelecionado(Equipamento equipamentoSelecionado) {
        this.equipamentoSelecionado = equipamentoSelecionado;
    }

    /**
     * Releases the activity held by MigracaoOutrosCards and unbinds the ButterKnife views, so
     * neither keeps the destroyed screen alive.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MigracaoOutrosCards.releaseActivity();
        unbinder.unbind();
    }


}

/*
 * Runs a step-by-step closing wizard for one telephony migration service call (atendimento),
 * showing one card at a time through FechMigraTelefoneCardVisibility. onCreate loads the call by
 * the code in the intent; onStart restores the saved progress flags (Etapas), closing payload
 * (DadosFechamento) and saved images (ImagensSalvas). Picking a closing type goes through
 * selecionarTipoFechamento into atualizarBotoesFechamento, which uses those flags to choose where
 * to resume; the advance and back handlers then walk mapping/provisioning, images, equipment,
 * materials, customer equipment, observation, services, preview and signature. Uploads and remote
 * lookups go to SapTechnicianDispatchMigracao and ContratoService, which call back into the public
 * methods here. All steps share the fields below, which are written to the repositories on pause
 * and on back so a reopened screen picks up where it stopped.
 */
package br.net.rallazo.Activity.Fechamento.Migracao.Telefonia;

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
import br.net.rallazo.Enum.StatusContratoEnum;
import br.net.rallazo.Util.DataUtil;
import br.net.rallazo.Util.Functions;
import br.net.rallazo.Util.ImagemUtil;
import br.net.rallazo.Util.PermissaoUtil;
import br.net.rallazo.Util.dialogs.estoque.MacAddressHelper;
import br.net.rallazo.Util.dialogs.estoque.SelecaoMaterialUtil;
import br.net.rallazo.Util.dialogs.leitor.LeitorCodigoBarras;
import br.net.rallazo.Util.dialogs.assinatura.AssinaturaHelper;
import br.net.rallazo.Util.dialogs.assinatura.VisualizacaoOsUtil;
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
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Keeps one Atendimento for its whole life. Step routing depends on three inputs read again and
 * again: the chosen Fechamento (its rules, checked through RegrasFechamento), the call's
 * RegraMovimentacao strings compared against OpcaoMovimentacaoEnum names (SIM, NAO, OPCIONAL), and
 * the flags in Etapas. setCardsVisibility always receives twelve values and each branch sets
 * exactly one of them to VISIBLE. Throughout this class slot 1 is the image step, slots 2/3 the
 * equipment choice and list, 4/5 the material choice and list, 6/7 the customer-equipment choice
 * and list, 8 the step every movement path ends on, 9 the preview, 10 the signature and 11 the
 * signed-OS view.
 */
public class FechMigraTelefoneActivity extends AppCompatActivity implements OnTipoFechamentoSelecionadoListener.Tela,
        EquipamentoClienteSelectedListener.Tela, EquipamentosListaAdapter.Tela, MateriaisListaAdapter.Tela,
        EquipamentoClienteAdapter.Tela, RealizaProvisionamento.Tela, CadastraEquipamentoRetirada.Tela {

    @BindView(R.id.drawer)
    DrawerLayout drawer;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.dataHoraChegada)
    TextView dataHoraChegada;
    @BindView(R.id.obsFechamentoInsCon)
    EditText obsFechamentoInsCon;
    @BindView(R.id.servicosLista)
    RecyclerView servicosLista;
    @BindView(R.id.equipamentosAutoComplete)
    AutoCompleteTextView equipamentosAutoComplete;
    @BindView(R.id.materiaisLista)
    RecyclerView materiaisLista;
    @BindView(R.id.equipamentosClienteLista)
    RecyclerView equipamentosClienteLista;
    @BindView(R.id.equipamentoCliente)
    Spinner equipamentoCliente;
    @BindView(R.id.addImageDocumento)
    LinearLayout addImageDocumento;
    @BindView(R.id.tipoFechamento)
    Spinner tipoFechamento;
    @BindView(R.id.observacaoPreview)
    TextView observacaoPreview;
    @BindView(R.id.equipamentosPreview)
    TextView equipamentosPreview;
    @BindView(R.id.materiaisPreview)
    TextView materiaisPreview;
    @BindView(R.id.anexarImagemPreview)
    TextView anexarImagemPreview;
    @BindView(R.id.equipamentosClientePreview)
    TextView equipamentosClientePreview;
    @BindView(R.id.voltarMaterial)
    Button voltarMaterial;
    @BindView(R.id.avancarMaterial)
    Button avancarMaterial;
    @BindView(R.id.gridImagens)
    GridLayout gridImagens;
    @BindView(R.id.previewAssinatura)
    ImageView previewAssinatura;
    @BindView(R.id.assinaturaFechamentoCard)
    CardView assinaturaFechamentoCard;
    @BindView(R.id.movimentaMateriaisCard)
    CardView movimentaMateriaisCard;
    @BindView(R.id.provisionarEquipamento)
    Button provisionarEquipamento;
    @BindView(R.id.criarEquipamento)
    Button criarEquipamento;
    @BindView(R.id.previewFechamentoCard)
    CardView previewFechamentoCard;
    @BindView(R.id.movimentaEquipamentosCard)
    CardView movimentaEquipamentosCard;
    @BindView(R.id.movimentaEquipamentosClienteCard)
    CardView movimentaEquipamentosClienteCard;
    @BindView(R.id.imagensFechamentoCard)
    CardView imagensFechamentoCard;
    @BindView(R.id.servicoCobrancaCard)
    CardView servicoCobrancaCard;
    @BindView(R.id.dadosMapeamentoCard)
    CardView dadosMapeamentoCard;
    @BindView(R.id.observacaoFechamentoCard)
    CardView observacaoFechamentoCard;
    @BindView(R.id.avancarDadosMapeamento)
    Button avancarDadosMapeamento;
    @BindView(R.id.modeloEquipamento)
    TextView modeloEquipamento;
    @BindView(R.id.modeloEquipamentoLayout)
    LinearLayout modeloEquipamentoLayout;
    @BindView(R.id.avancarEquipamento)
    Button avancarEquipamento;
    @BindView(R.id.avancarImagem)
    Button avancarImagem;
    @BindView(R.id.voltarImagem)
    Button voltarImagem;
    @BindView(R.id.voltarEquipamento)
    Button voltarEquipamento;
    @BindView(R.id.groupSimNao)
    RadioGroup groupSimNao;
    @BindView(R.id.avancarEquipamentoCliente)
    Button avancarEquipamentoCliente;
    @BindView(R.id.voltarEquipamentoCliente)
    Button voltarEquipamentoCliente;
    @BindView(R.id.avancarObservacaoFechamento)
    Button avancarObservacaoFechamento;
    @BindView(R.id.voltarObservacaoFechamento)
    Button voltarObservacaoFechamento;
    @BindView(R.id.equipamentosLista)
    RecyclerView equipamentosLista;
    @BindView(R.id.avancarPreviewFechamento)
    Button avancarPreviewFechamento;
    @BindView(R.id.voltarPreviewFechamento)
    Button voltarPreviewFechamento;
    @BindView(R.id.voltarTemMovimentacao)
    Button voltarTemMovimentacao;
    @BindView(R.id.avancarTemMovimentacao)
    Button avancarTemMovimentacao;
    @BindView(R.id.visualizarOSAssinadaCard)
    CardView visualizarOSAssinadaCard;
    @BindView(R.id.finalizarAtendimento)
    Button finalizarAtendimento;
    @BindView(R.id.voltarMaterialTemMomvimentacao)
    Button voltarTemMovimentacaoMaterial;
    @BindView(R.id.avancarMaterialTemMomvimentacao)
    Button avancarTemMovimentacaoMaterial;
    @BindView(R.id.groupSimNaoMaterial)
    RadioGroup groupSimNaoMaterial;
    @BindView(R.id.simMov)
    RadioButton simMov;
    @BindView(R.id.naoMov)
    RadioButton naoMov;
    @BindView(R.id.simMovMaterial)
    RadioButton simMovMaterial;
    @BindView(R.id.naoMovMaterial)
    RadioButton naoMovMaterial;
    @BindView(R.id.temMovimentacaoMaterialCard)
    CardView temMovimentacaoMaterialCard;
    @BindView(R.id.temMovimentacaoEquipamentoCard)
    CardView temMovimentacaoEquipamentoCard;
    @BindView(R.id.temMovimentacaoEquipamentoClienteCard)
    CardView temMovimentacaoEquipamentoClienteCard;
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
    @BindView(R.id.verificarEquipamento)
    Button verificarEquipamento;

    /**
     * Loaded in onCreate from the code passed in the intent; almost every handler dereferences it
     * without a null check, so it has to be non-null once onStart runs.
     */
    private Atendimento atendimento;
    /**
     * Filled by preencherCabecalho; when nothing is stored a new one is built with the current
     * time as start, and that start time is later formatted into dadosFechamento.inicioAtividade
     * by salvarDadosFechamento.
     */
    private StatusTecnicoAtendimento statusTecnico;
    /**
     * The closing type in force. It is set either while restoring in configurarTipoFechamento or
     * when the spinner calls selecionarTipoFechamento; the routing handlers and buscarServicos
     * dereference it, so they depend on one of those having run first.
     */
    private Fechamento fechamento;
    /**
     * Saved progress flags for this call (mapping done, images attached, closing saved, signature,
     * provisioning). Loaded or created in onStart and written back by salvarEtapas after each
     * change that must survive a restart.
     */
    private Etapas etapas;
    private Login login;

    /**
     * The payload sent by enviarFechamento. It is built up over the steps (movement flags,
     * services, observation, spinner position) and completed by salvarDadosFechamento just before
     * sending.
     */
    private DadosFechamento dadosFechamento;

    /**
     * None of these dialogs is created in this class; they come in through the setters at the end
     * and must be set before the step that shows or dismisses them runs.
     */
    private Dialog alertaAnexarImagens;
    private Dialog alertaAnexarAssinatura;
    private Dialog alertaFechamento;
    private Dialog alertaPreviewFechamento;
    private Dialog alertaObtendoEquipamento;
    private Dialog alertaObtendoMaterial;
    private Dialog alertaObtendoAssinatura;
    private Dialog alertaMovimentacaoSap;
    private Dialog alertaEquipamentosCliente;
    private Dialog atualizandoAtendimento;

    /**
     * Technician equipment selected for movement. The list object is handed to
     * EquipamentosListaAdapter in configurarListas; after every change atualizarLista is called
     * with the current field, which keeps the adapter in step even when carregarPreviewFechamento
     * swaps in a new list.
     */
    private List<Equipamento> equipamentos;
    private List<Material> materiais;
    /**
     * Customer equipment to be moved. adicionaEquipamentoClienteEvent refuses a second entry with
     * the same codProduto, but adicionarEquipamentoCliente adds without that check.
     */
    private List<Equipamento> equipamentosCliente;
    /**
     * Spinner choices of customer equipment. An item moves from here into equipamentosCliente when
     * added and back when removed, so the two together hold every fetched item once.
     */
    private ArrayAdapter<Equipamento> adapterEquipamentoCliente;

    /**
     * Set by the autocomplete click, or from outside through setEquipamentoTecnicoSelecionado, and
     * consumed by adicionaEquipamentoEvent.
     */
    private Equipamento equipamentoTecnicoSelecionado;
    private EquipamentosAutoCompleteAdapter adapterEquipamentoTecnico;
    private Equipamento equipamentoClienteSelecionado;

    /**
     * One type string per photo, appended in the same order as fotosFechamento;
     * ImagemUtil.possuiTiposObrigatorios checks it against the closing's required types, and
     * removals by index assume the two lists stay aligned.
     */
    private List<String> tiposImagensUsados;

    /**
     * Signature image file. A non-null value marks the call as signed and is saved as a path by
     * salvarCaminhoAssinatura.
     */
    private File assinaturaImagem;

    /**
     * Photos for this closing in grid order: position i here is the i-th child of gridImagens,
     * which is how selecionarPreviewImagem maps a tapped view back to its photo.
     */
    private List<FotoFechamento> fotosFechamento;
    /**
     * Once indexImagem reaches 6, the add-image control is hidden; excluirImagem shows it again.
     */
    private final int maxImagens = 6;
    /**
     * Number of previews in the grid and, at the same time, the index in fotosFechamento of the
     * photo being taken. Example: with 2 previews, tirarFoto appends the third photo at index 2
     * and onActivityResult reads index 2, then raises the counter to 3.
     */
    private int indexImagem = 0;

    private List<Servico> servicosDisponiveis;
    private List<Servico> servicosSelecionados;

    /**
     * While true, atualizarBotoesFechamento keeps slot 1, the image step, on screen instead of the
     * normal resume point.
     */
    private boolean tirandoFoto = false;
    /**
     * Whether a signature exists; finalizarAtendimentoEvent refuses to send without it, and it
     * stops the signature screen from being opened again.
     */
    private boolean assinado = false;

    private ImagensSalvas imagensSalvas;

    private String tipoImagemAtual;
    /**
     * Image types offered as radio buttons in mostrarDialogoImagem; starts from
     * Functions.getTiposImagensPadroes and can be replaced through setTiposImagens.
     */
    private List<String> tiposImagens = Functions.getTiposImagensPadroes();

    private Unbinder unbinder;
    /**
     * Set when the barcode reader opens. onActivityResult only parses a barcode result while it is
     * true, and atualizarBotoesFechamento then resumes on slot 3, the equipment list.
     */
    private boolean leitorMacAberto = false;
    /**
     * True while the signature screen is considered open; checked before calling
     * AssinaturaHelper.abrirAssinatura so it is not opened twice.
     */
    private boolean assinaturaAtiva = false;
    /**
     * True while the customer-equipment list is being fetched or shown; atualizarBotoesFechamento
     * then resumes on slot 7 and onActivityResult does not force the image step.
     */
    private boolean aguardandoEquipamentoCliente = false;

    /**
     * Spinner position of the chosen closing type, or null until one is restored or picked.
     */
    private Integer posicaoFechamento;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fech_migra_telefone);
        // Keeps the display on while the wizard is open; onBackPressed is the only place in this
        // class that clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        unbinder = ButterKnife.bind(this);
        setSupportActionBar(toolbar);

        // Login of the technician; its getIntegraSap flag chooses between the SAP and the local
        // equipment/material paths throughout the class.
        login = LoginRepository.buscar();

        // A missing extra reads as 0, which finds no call and takes the branch below.
        Long codAtendimento = getIntent().getLongExtra(ConstanteEnum.COD_ATENDIMENTO.getValor(), 0);
        this.atendimento = AtendimentoRepository.buscar(codAtendimento);
        // Closes the screen when no call is stored for the code or the stored one has no code.
        if(this.atendimento == null || this.atendimento.getCodAtendimento() == null) {
            finish();
            return;
        }

        equipamentos = new ArrayList<>();
        materiais = new ArrayList<>();

        fotosFechamento = new ArrayList<>();

        equipamentosCliente = new ArrayList<>();

        // Has to run after the three lists above are created, since each RecyclerView adapter is
        // handed those list objects.
        configurarListas();

        servicosDisponiveis = new ArrayList<>();
        servicosSelecionados = new ArrayList<>();
        tiposImagensUsados = new ArrayList<>();

        // The services adapter gets both the selected and the available list, so changes to either
        // made in buscarServicos or ServicoSelecaoUtil are seen by it without passing new lists.
        servicosLista.setAdapter(new ServicosListaAdapter(servicosSelecionados, this, servicosDisponiveis));
        LinearLayoutManager layoutServicos = new LinearLayoutManager(FechMigraTelefoneActivity.this, LinearLayoutManager.VERTICAL, false);
        servicosLista.setLayoutManager(layoutServicos);
        criarEquipamento.setVisibility(View.VISIBLE);
        verificarEquipamento.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The card helper needs this activity before any setCardsVisibility call below; onDestroy
        // clears it again.
        FechMigraTelefoneCardVisibility.setContext(this);
        MigracaoDialogs.showDialogs(this);

        // Starts the dispatch helper with this screen and login; its later uploads call back into
        // the public methods here.
        SapDispatcher.sincronizarDados(this, login);

        // Etapas are fetched before carregarImagens and configurarTipoFechamento, both of which
        // read them.
        etapas = EtapasRepository.buscar(this.atendimento.getCodAtendimento());
        if (etapas == null) {
            etapas = new Etapas(atendimento.getCodAtendimento());
            // A fresh record turns plan activation on unless the contract status is missing or
            // equals the AGUARDANDO_INSTALACAO value; e.g. any other status gives ativarPlano true.
            etapas.setAtivarPlano(atendimento.getStatusContrato() != null && !atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor()));
            salvarEtapas();
        }

        // Restores signature and saved photos; it must follow the etapas load because it reads
        // getAnexarImagem.
        carregarImagens();

        // When nothing is stored yet a new payload is started for the call's code and company, so
        // dadosFechamento is never null after this point.
        dadosFechamento = DadosFechamentoRepository.buscar(atendimento.getCodAtendimento());
        if (dadosFechamento == null)
            dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());

        // Reads dadosFechamento as the fallback observation text, so it has to follow the load
        // above.
        preencherCabecalho();
        // Restores the closing spinner; it needs both etapas and dadosFechamento.
        configurarTipoFechamento();
        // Passing null makes carregarEquipamentos read the technician's stock from the local
        // repository.
        carregarEquipamentos(null);

        // With provisioning required, the provision button is shown and the plain mapping advance
        // is hidden; without it the reverse.
        provisionarEquipamento.setVisibility(atendimento.getProvisionaTelefonia() ? View.VISIBLE : View.GONE);
        avancarDadosMapeamento.setVisibility(atendimento.getProvisionaTelefonia() ? View.GONE : View.VISIBLE);
        Log.e("fechMigraTel", this.atendimento.getModeloEquipamento()+"/"+this.atendimento.getTipoEquipamento());
        // The equipment model row is shown only when both model and type are set; either one
        // missing hides it.
        if (this.atendimento.getModeloEquipamento() != null && this.atendimento.getTipoEquipamento() != null) {
            this.modeloEquipamentoLayout.setVisibility(View.VISIBLE);
            this.modeloEquipamento.setText(this.atendimento.getModeloEquipamento());
        }else {
            this.modeloEquipamentoLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists everything on each pause, so a camera or gallery trip, or the process being
        // killed, does not lose the current step; the signature path is only written when a
        // signature file exists.
        salvarAtendimento();
        salvarEtapas();
        salvarDadosFechamentoLocal();
        salvarImagensSalvas();
        salvarCaminhoAssinatura();
    }

    /**
     * Restores the saved signature and photos into memory and the preview grid. When no
     * ImagensSalvas exists yet an empty one is created and saved, and nothing else is restored.
     */
    private void carregarImagens() {
        this.imagensSalvas = ImagensSalvasRepository.buscar(atendimento.getCodAtendimento());
        if (this.imagensSalvas == null) {
            this.imagensSalvas = new ImagensSalvas(this.atendimento.getCodAtendimento());
            salvarImagensSalvas();
        } else {

            // A blank or missing path means no signature; a path whose file ImagemUtil cannot
            // obtain leaves the call unsigned.
            if (this.imagensSalvas.getCaminhoAssinatura() != null && !this.imagensSalvas.getCaminhoAssinatura().trim().equals("")) {
                this.assinaturaImagem = ImagemUtil.obterArquivo(this.imagensSalvas.getCaminhoAssinatura());
                if (this.assinaturaImagem != null) {
                    this.assinado = true;
                    this.assinaturaAtiva = true;
                    // Marks the signature as done and open so neither atualizarBotoesFechamento
                    // nor assinarNovamenteEvent reopens the signature screen.
                    this.previewAssinatura.setImageBitmap(BitmapFactory.decodeFile(this.assinaturaImagem.getAbsolutePath()));
                }
            }

            // Photos are only reloaded while the image step is not finished; once etapas says
            // images were attached the grid is left empty.
            if (!etapas.getAnexarImagem() && this.imagensSalvas.getImagens() != null) {
                // Starts true only for a non-empty list and drops to false on any unsent image.
                // Example: 3 saved, 2 sent gives false; an empty list gives false as well.
                boolean fotosEnviadas = this.imagensSalvas.getImagens().size() > 0;
                for (ImagemSalva caminho : this.imagensSalvas.getImagens()) {
                    if (!caminho.isEnviada())
                        fotosEnviadas = false;
                    // Entries whose stored path is the text "null" are skipped.
                    if (!caminho.getCaminho().equalsIgnoreCase("null")) {
                        File imagem = ImagemUtil.obterArquivo(caminho.getCaminho());
                        if (imagem != null) {
                            boolean permitido = true;

                            // Skips a file whose name is already in fotosFechamento; onStart runs
                            // again after every pause, and without this check the same photo would
                            // be added and previewed twice.
                            for (FotoFechamento temp : this.fotosFechamento) {
                                if (temp.getArquivo().getName().equals(imagem.getName())) {
                                    permitido = false;
                                    break;
                                }
                            }
                            if (permitido) {
                                // The type is the file-name text before the first underscore, e.g.
                                // "TIPO_123.jpg" gives "TIPO"; this matches how saved files are
                                // named with their type.
                                String tipo;
                                if (imagem.getName().split("_").length >= 1)
                                    tipo = imagem.getName().split("_")[0];
                                else
                                    tipo = "PADRAO";
                                this.fotosFechamento.add(new FotoFechamento(imagem, tipo, caminho.isEnviada()));
                                this.tiposImagensUsados.add(tipo);

                                // inSampleSize 4 decodes at a quarter of width and height to save
                                // memory before scaling to an 80x80 thumbnail.
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inSampleSize = 4;
                                Bitmap compressed = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(caminho.getCaminho(),
                                        options),
                                        80, 80, true);
                                // Adds the thumbnail at the current count, then raises the count;
                                // at 6 the add control is hidden.
                                adicionarPreviewImagem(compressed, this.indexImagem);
                                this.indexImagem++;
                                if (this.indexImagem >= this.maxImagens) {
                                    addImageDocumento.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
                // Leaves the image step when everything is already sent or the customer-equipment
                // list is pending.
                if (aguardandoEquipamentoCliente || fotosEnviadas)
                    tirandoFoto = false;

                // The image step only counts as done when every saved image was sent; this flag is
                // saved at once.
                etapas.setAnexarImagem(fotosEnviadas);
                salvarEtapas();
            }
        }

    }

    /**
     * Public so outside code can also trigger it; without a signature file nothing is written.
     */
    public void salvarCaminhoAssinatura() {
        if (this.assinaturaImagem != null) {
            this.imagensSalvas.setCaminhoAssinatura(this.assinaturaImagem.getAbsolutePath());
            salvarImagensSalvas();
        }
    }

    private void salvarImagensSalvas() {
        ImagensSalvasRepository.salvar(this.imagensSalvas);
    }

    /**
     * Saves all state before leaving, then clears the keep-screen-on flag and navigates up to the
     * parent activity through NavUtils.
     */
    @Override
    public void onBackPressed() {
        salvarAtendimento();
        salvarDadosFechamentoLocal();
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
     * Every item returns true, so every menu click counts as handled; menu_return finishes the
     * screen and onPause still saves the state.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menu) {

        if (menu.getItemId() == R.id.menu_return) {
            finish();
        }
        return true;
    }

    /**
     * Builds the closing-type spinner from the call's closings, in their stored order, using their
     * descriptions. When the closing step is already saved, the entry whose code equals
     * dadosFechamento.codFechamento becomes the current fechamento and its position is remembered.
     */
    private void configurarTipoFechamento() {
        List<Fechamento> fechamentoList = atendimento.getFechamentos();
        ArrayList<String> listFechamento = new ArrayList<>();

        for (Fechamento fechamentoItem : fechamentoList) {
            listFechamento.add(fechamentoItem.getDescricaoFechamento());
            if (this.etapas.getFechamento() && this.dadosFechamento.getCodFechamento() != null &&
                    fechamentoItem.getCodFechamento().longValue() == this.dadosFechamento.getCodFechamento().longValue()) {
                this.posicaoFechamento = listFechamento.size()-1;
                this.fechamento = fechamentoItem;
            }
        }

        // Spinner selections, including the programmatic ones below, are passed to
        // TipoFechamentoListener.
        tipoFechamento.setOnItemSelectedListener(new OnTipoFechamentoSelecionadoListener(this));
        ArrayAdapter<String> adapterTipoFechamento = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, listFechamento);
        adapterTipoFechamento.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        tipoFechamento.setAdapter(adapterTipoFechamento);


        // Up to three selections can run here; the last applicable one wins, so a position stored
        // in dadosFechamento overrides the one found by code.
        if (this.posicaoFechamento != null)
            tipoFechamento.setSelection(this.posicaoFechamento);

        // After the closing is saved the type is locked so it cannot be changed.
        if (this.etapas.getFechamento()) {
            if (this.posicaoFechamento != null) {
                tipoFechamento.setSelection(this.posicaoFechamento);
                tipoFechamento.setEnabled(false);
            }
        }

        if (dadosFechamento.getPosicaoTipoFechamento() != null)
            tipoFechamento.setSelection(dadosFechamento.getPosicaoTipoFechamento());
    }

    /**
     * Public so a caller can pass a PatrimonioTecnico whose equipment list replaces the local
     * lookup. With null, or a PatrimonioTecnico without a list, stock comes from the local
     * repository: filtered by the call's SAP branch when the login integrates with SAP, otherwise
     * by technician alone.
     */
    public void carregarEquipamentos(PatrimonioTecnico patrimonioTecnico) {
        if (equipamentosAutoComplete != null) {
            List<Equipamento> equipamentos;

            if (patrimonioTecnico != null && patrimonioTecnico.getEquipamentos() != null) {
                equipamentos = patrimonioTecnico.getEquipamentos();
            } else {
                if (this.login.getIntegraSap()) {
                    equipamentos = EquipamentoRepository.buscarPorTecnicoEFilial(this.login.getCodTecnico(), atendimento.getFilialSapTecnico());
                } else {
                    equipamentos = EquipamentoRepository.buscarPorTecnico(this.login.getCodTecnico());
                }
            }

            this.adapterEquipamentoTecnico = new EquipamentosAutoCompleteAdapter(this, android.R.layout.simple_list_item_1, equipamentos);
            equipamentosAutoComplete.setAdapter(this.adapterEquipamentoTecnico);
            // Suggestions appear after one typed character.
            equipamentosAutoComplete.setThreshold(1);
            // Picking a suggestion adds it straight away through selecionarEquipamentoTecnico.
            equipamentosAutoComplete.setOnItemClickListener((parent, view, position, id) -> selecionarEquipamentoTecnico(parent, view, position, id));
        }

        // Closes the "obtaining equipment" dialog when it was set; any exception while dismissing
        // is only logged.
        try {
            if (this.alertaObtendoEquipamento != null)
                alertaObtendoEquipamento.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the picked item from the adapter's current, possibly filtered, contents at that
     * position, then runs the same add path as the add button.
     */
    private void selecionarEquipamentoTecnico(AdapterView parent, View view, int position, long id) {
        this.equipamentoTecnicoSelecionado = adapterEquipamentoTecnico.getItem(position);

        adicionaEquipamentoEvent();
    }

    /**
     * Fills the arrival time and the observation field.
     */
    private void preencherCabecalho() {
        this.statusTecnico = StatusTecnicoRepository.buscar(atendimento.getCodAtendimento());
        // A new status is created here with the current time but is not saved in this method.
        if (statusTecnico == null)
            statusTecnico = new StatusTecnicoAtendimento(atendimento.getCodAtendimento(), DataUtil.agora());

        dataHoraChegada.setText(DataUtil.formatarDataHora((Objects.requireNonNull(statusTecnico)).getInicioAtividade()));

        // Only fills an empty field, so text typed before a pause is kept when onStart runs again;
        // the saved payload's observation is preferred over the call's own.
        if (this.obsFechamentoInsCon.getText().toString().trim().equals(""))
            this.obsFechamentoInsCon.setText(dadosFechamento.getObservacao() != null ? dadosFechamento.getObservacao()
                    : atendimento.getObservacao() != null ? atendimento.getObservacao() : "");
    }

    /**
     * Rebuilds the preview texts from the in-memory lists, one line per item using its toString.
     * The lists and the observation are set in separate try blocks, so a failure while building
     * the lists still lets the observation update.
     */
    public void atualizarPreview() {
        try {
            String equiCli = "";

            //Preview anexo de imagem
            anexarImagemPreview.setText((etapas.getAnexarImagem() ? ConstanteEnum.SIM : ConstanteEnum.NAO).getValor());

            //Preview equipamentos
            String equi = "";
            String mat = "";
            for (Equipamento equipamento : equipamentos) {
                equi = equi.concat(String.format("%s \n", equipamento.toString()));
            }

            for (Material material : materiais) {
                mat = mat.concat(String.format("%s \n", material.toString()));
            }

            for (Equipamento equipamento : equipamentosCliente) {
                equiCli = equiCli.concat(String.format("%s \n", equipamento.toString()));
            }

            equipamentosPreview.setText(equi);
            materiaisPreview.setText(mat);
            equipamentosClientePreview.setText(equiCli);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Preview observação
        try {
            observacaoPreview.setText(obsFechamentoInsCon.getText());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two chained async calls: first a token, then the services for the current closing code. On
     * success the available list is refilled with every service unselected, stored on the call,
     * and the cards are recomputed; a failed call or a failed token response changes nothing and
     * shows a notice, while an unsuccessful services response changes nothing.
     */
    private void buscarServicos() {

        Call<ApiResponse> retornoToken = AutenticacaoApi.obterToken();
        retornoToken.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // Reads fechamento when the token arrives, so a type changed meanwhile is the one
                // queried.
                if (!response.isSuccessful() || response.body() == null) {
                    avisarFalhaServicos();
                    return;
                }
                Call<BuscaServicosResponse> retornoCall = BuscaServicosApi.buscarServicos(fechamento.getCodFechamento(), response.body().getToken());
                retornoCall.enqueue(new Callback<BuscaServicosResponse>() {
                    @Override
                    public void onResponse(Call<BuscaServicosResponse> call, Response<BuscaServicosResponse> respostaServicos) {
                        if (respostaServicos.isSuccessful() && respostaServicos.body() != null) {
                            etapas.setSerialVenda(false);

                            BuscaServicosResponse responseServicos = respostaServicos.body();
                            servicosDisponiveis.clear();

                            for (Servico servico : responseServicos.getServicos()) {
                                servico.setSelecionado(false);
                                servicosDisponiveis.add(servico);
                            }
                            atendimento.setServicos(responseServicos.getServicos());
                            atualizarBotoesFechamento();
                        }
                    }

                    @Override
                    public void onFailure(Call<BuscaServicosResponse> call, Throwable throwable) {
                        avisarFalhaServicos();
                    }
                });
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable throwable) {
                avisarFalhaServicos();
            }
        });
    }

    private void avisarFalhaServicos() {
        Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.erro_buscar_servicos));
    }

    /**
     * Fills the preview from the saved payload rather than from the working lists, and locks the
     * type spinner. Each section has its own try block, so one failure does not stop the others.
     */
    private void carregarPreviewFechamento() {
        String equiCli = "";

        //Carregando tipoFechamento
        try {
            // Looks up the closing whose code matches the saved one; if none matches, an empty
            // Fechamento is used.
            Fechamento fechamento = new Fechamento();
            for (Fechamento fech : atendimento.getFechamentos())
            {
                if (fech.getCodFechamento().longValue() == dadosFechamento.getCodFechamento().longValue())
                {
                    fechamento = fech;
                    break;
                }
            }


            // Finds the spinner row whose text equals that closing's description and selects it.
            int index = 0;
            for(; index < tipoFechamento.getAdapter().getCount(); index++) {
                if (tipoFechamento.getAdapter().getItem(index).toString()
                        .equals(fechamento.getDescricaoFechamento()))
                    break;
            }

            tipoFechamento.setSelection(index);
            tipoFechamento.setEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }


        //Carregando flag anexar imagem
        try {
            anexarImagemPreview.setText((this.etapas.getAnexarImagem() ? ConstanteEnum.SIM : ConstanteEnum.NAO).getValor());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            //Carregando equipamentos
            if (!login.getIntegraSap()) {
                if (this.dadosFechamento.getMovimentacaoEquipamentos() != null) {
                    long[] codProdutos = new long[this.dadosFechamento.getMovimentacaoEquipamentos().size()];
                    for (int i = 0; i < codProdutos.length; i++) {
                        codProdutos[i] = (this.dadosFechamento.getMovimentacaoEquipamentos().get(i)).getCodProduto();
                    }
                    this.equipamentos = EquipamentoRepository.buscarPorCodigos(codProdutos);
                }

                //Carregando materiais
                if (this.dadosFechamento.getMovimentacaoMateriais() != null) {
                    long[] codMateriaiss = new long[this.dadosFechamento.getMovimentacaoMateriais().size()];
                    for (int i = 0; i < codMateriaiss.length; i++) {
                        codMateriaiss[i] = (this.dadosFechamento.getMovimentacaoMateriais().get(i)).getCodMaterial();
                    }

                    this.materiais = MaterialDao.buscarPorCodigos(codMateriaiss);
                    for (Material mat2 : this.materiais) {
                        for (MovimentacaoMaterial temp : this.dadosFechamento.getMovimentacaoMateriais()) {
                            if (temp.getCodMaterial().longValue() == mat2.getCodMaterial().longValue()) {
                                mat2.setQuantidadeMaterial(temp.getQuantidade());
                                break;
                            }
                        }
                    }
                }
            } else {
                equipamentos = this.dadosFechamento.getEquipamentos();
                materiais = this.dadosFechamento.getMateriais();
            }

            String equi = "";
            String mat = "";
            for (Equipamento equipamento : equipamentos) {
                equi = equi.concat(String.format("%s \n", equipamento.toString()));
            }

            for (Material material : materiais) {
                mat = mat.concat(String.format("%s \n", material.toString()));
            }

            // Customer equipment is taken as objects with SAP; without SAP only the product codes
            // of the movement records are listed.
            if (this.login.getIntegraSap()) {
                this.equipamentosCliente = this.dadosFechamento.getEquipamentosCliente();
                if (this.equipamentosCliente != null) {
                    for (Equipamento equipamento : this.equipamentosCliente) {
                        equiCli = equiCli.concat(String.format("%s \n", equipamento.toString()));
                    }
                }
            } else {
                if (this.dadosFechamento.getMovimentacaoEquipamentosCliente() != null) {
                    for (MovimentacaoEquipamento equipamento : this.dadosFechamento.getMovimentacaoEquipamentosCliente()) {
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

        //Preview observação
        try {
            // Shows the saved observation, unlike atualizarPreview, which reads the text field.
            observacaoPreview.setText(this.dadosFechamento.getObservacao());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public entry that shows the preview as the final screen: the advance button is rebound to
     * send the closing, the back button is hidden and only slot 9 stays visible.
     */
    public void exibirTelaFinalizar() {
        carregarPreviewFechamento();

        FechMigraTelefoneCardVisibility.setPreviewLabel(getString(R.string.finalziar_atendimento));
        avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
        avancarPreviewFechamento.setOnClickListener(FechMigraTelefoneActivity.this::avancarPreviewFinalizar);

        voltarPreviewFechamento.setVisibility(View.GONE);

        FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                View.GONE
        );
    }

    /**
     * Advance on the final preview: sends the closing without the confirmation dialog.
     */
    private void avancarPreviewFinalizar(View view) {
        enviarFechamento();
    }

    /**
     * Public, called with the spinner position of the chosen type. The position is saved at once,
     * the first closing with that description becomes current, services are fetched, and the cards
     * are recomputed now and again when the services arrive.
     */
    public void selecionarTipoFechamento(Integer posicao) {
        posicaoFechamento = posicao;
        dadosFechamento.setPosicaoTipoFechamento(posicao);
        salvarDadosFechamentoLocal();

        String tipo = tipoFechamento.getItemAtPosition(posicao).toString();
        for (Fechamento fechamentoItem : atendimento.getFechamentos()) {
            if (fechamentoItem.getDescricaoFechamento().equals(tipo)) {
                fechamento = fechamentoItem;
                break;
            }
        }

        buscarServicos();
        atualizarBotoesFechamento();
    }

    /**
     * Decides which card to show for the current closing and saved progress. Example: a closing
     * that allows movement, with the closing step not yet saved, no photo in progress, no customer
     * list pending and the reader closed, ends on slot 0.
     */
    private void atualizarBotoesFechamento() {
        if (fechamento.getCodFechamento() == -100) { //Código de fechamento -100: nenhum card é exibido
            FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                    View.GONE
            );
        } else if (etapas.getOsAssinada()) {
            // A signed OS takes priority over every other state: only slot 11 is shown.
            FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                    View.VISIBLE
            );
        } else {
            // For closings that allow stock movement: once the closing is saved, go to signature
            // or preview; before that, resume on the step in progress.
            if (FechamentoRegras.permiteMovimentacao(fechamento)) {
                if (etapas.getFechamento()) {
                    carregarPreviewFechamento();

                    // When a digital signature is required and not yet taken, the signature screen
                    // is opened unless it is already open or done, and slot 10 is shown.
                    if (fechamento.getAssinaturaDigitalObrigatoria()) {
                        if (!etapas.getAssinatura()) {
                            if (!assinaturaAtiva && !assinado)
                                AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());

                            FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                                    View.GONE
                            );
                        } else {
                            // Signature already taken: the preview becomes the last screen and its
                            // advance sends the closing.
                            FechMigraTelefoneCardVisibility.setPreviewLabel(getString(R.string.finalziar_atendimento));
                            avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                            avancarPreviewFechamento.setOnClickListener(FechMigraTelefoneActivity.this::finalizarComAssinatura);

                            voltarPreviewFechamento.setVisibility(View.GONE);

                            FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                                    View.GONE
                            );
                        }
                    } else {
                        // No signature required: the preview's advance sends the closing straight
                        // away.
                        FechMigraTelefoneCardVisibility.setPreviewLabel(getString(R.string.finalziar_atendimento));
                        avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                        avancarPreviewFechamento.setOnClickListener(FechMigraTelefoneActivity.this::finalizarSemAssinatura);

                        voltarPreviewFechamento.setVisibility(View.GONE);

                        FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                                View.GONE
                        );
                    }
                } else {
                    // Resume order while not saved: photo in progress, then pending customer list
                    // (slot 7), then open reader (slot 3), else slot 0.
                    if (!tirandoFoto) {
                        if (aguardandoEquipamentoCliente) {
                            FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                                    View.GONE,
                                    View.GONE
                            );
                        }else{
                            if (leitorMacAberto) {
                                FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                                        View.GONE,
                                        View.GONE
                                );
                            } else {
                                FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                                        View.GONE,
                                        View.GONE
                                );
                            }
                        }
                    } else {
                        FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                                View.GONE
                        );
                    }
                }
            } else {
                // For closings without stock movement the flow skips movement: before saving, show
                // slot 8, or slot 1 while a photo is being taken.
                if (!etapas.getFechamento()) {
                    if (!tirandoFoto) {
                        FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                                View.GONE,
                                View.GONE
                        );
                    } else {
                        FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                                View.GONE
                        );
                    }

                    // Adjusts the navigation controls for the no-movement flow, turning off the
                    // eighth and eleventh of the twelve.
                    FechMigraTelefoneCardVisibility.setNavigationVisibility(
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
                    FechMigraTelefoneCardVisibility.setPreviewLabel(getString(R.string.finalziar_atendimento));
                    avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                } else {
                    // Closing saved but OS not signed: preview with an advance that sends the
                    // closing; once signed, slot 11 only.
                    if (!etapas.getOsAssinada()) {
                        carregarPreviewFechamento();

                        FechMigraTelefoneCardVisibility.setPreviewLabel(getString(R.string.finalziar_atendimento));
                        avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                        avancarPreviewFechamento.setOnClickListener(FechMigraTelefoneActivity.this::finalizarComPreview);

                        voltarPreviewFechamento.setVisibility(View.GONE);

                        FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                                View.GONE
                        );
                    } else {
                        FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                                View.VISIBLE
                        );
                    }
                }
            }
        }

    }


    /**
     * This one, finalizarSemAssinatura and finalizarComPreview all just call enviarFechamento;
     * each is bound as the preview's advance by a different branch of atualizarBotoesFechamento.
     */
    private void finalizarComAssinatura(View view) {
        enviarFechamento();
    }

    private void finalizarSemAssinatura(View view) {
        enviarFechamento();
    }

    private void finalizarComPreview(View view) {
        enviarFechamento();
    }

    /**
     * Binds the three movement lists to their adapters with vertical layouts; the adapters also
     * receive this activity.
     */
    private void configurarListas() {
        equipamentosLista.setAdapter(new EquipamentosListaAdapter(equipamentos, this));
        LinearLayoutManager layoutEquipamentos = new LinearLayoutManager(FechMigraTelefoneActivity.this, LinearLayoutManager.VERTICAL, false);
        equipamentosLista.setLayoutManager(layoutEquipamentos);

        materiaisLista.setAdapter(new MateriaisListaAdapter(materiais, this));
        LinearLayoutManager layoutMateriais = new LinearLayoutManager(FechMigraTelefoneActivity.this, LinearLayoutManager.VERTICAL, false);
        materiaisLista.setLayoutManager(layoutMateriais);

        equipamentosClienteLista.setAdapter(new EquipamentoClienteAdapter(equipamentosCliente, this));
        LinearLayoutManager layoutEquipamentosCliente = new LinearLayoutManager(FechMigraTelefoneActivity.this, LinearLayoutManager.VERTICAL, false);
        equipamentosClienteLista.setLayoutManager(layoutEquipamentosCliente);
    }


    /**
     * When the call needs provisioning, advancing requires it to be done; if the technician
     * declined it earlier (naoProvisionado), a dialog offers to go on anyway or to open
     * provisioning, and otherwise an alert asks to provision first.
     */
    @OnClick(R.id.avancarDadosMapeamento)
    public void avancarDadosMapeamentoEvent() {
        if (atendimento.getProvisionaTelefonia()) {
            if (etapas.getProvisionado()) {
                avancarParaImagens();
            } else {
                if (etapas.getNaoProvisionado()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FechMigraTelefoneActivity.this);
                    builder.setCancelable(false);
                    builder.setTitle(R.string.atencao);
                    builder.setMessage(R.string.ativar_plano_sem_provisionamento)
                            .setPositiveButton(R.string.sim, this::avancarSemProvisionamento)
                            .setNegativeButton(R.string.n_o, this::abrirProvisionamento);
                    builder.create().show();
                } else {
                    Functions.alertInfor(drawer, getString(R.string.provisionar_equipamento_primeiro));
                }
            }
        } else {
            avancarParaImagens();
        }

    }

    /**
     * "Yes" on that dialog advances without provisioning.
     */
    private void avancarSemProvisionamento(DialogInterface dialog, int which) {
        avancarParaImagens();
    }

    /**
     * "No" reopens the provisioning question.
     */
    private void abrirProvisionamento(DialogInterface dialog, int which) {
        provisionarEquipamentoEvent();
    }

    /**
     * Marks mapping done and saves it before routing, so a restart does not return here. Goes to
     * slot 1 when the closing needs images that are not yet attached, otherwise to the movement
     * steps.
     */
    private void avancarParaImagens() {
        etapas.setDadosMapeamento(true);
        salvarEtapas();
        salvarDadosFechamentoLocal();

        if (fechamento.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
            FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                    View.GONE
            );
        } else {
            avancarMovimentacao();
        }
    }

    /**
     * Back from the images step to slot 8; clearing tirandoFoto stops atualizarBotoesFechamento
     * from forcing the image step again.
     */
    @OnClick(R.id.voltarImagem)
    public void voltarImagemEvent() {
        FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                View.GONE,
                View.GONE
        );

        tirandoFoto = false;

    }

    /**
     * Advances from the image step. With images required, all required types must be present;
     * photos are then uploaded (or, with none taken, movement starts). Without required images,
     * taken photos are still uploaded; with none, it goes to movement or the preview depending on
     * the closing. The advance button is hidden during an upload and the dispatch helper carries
     * on from there.
     */
    @OnClick(R.id.avancarImagem)
    public void avancarImagemEvent() {
        boolean permitido = ImagemUtil.possuiTiposObrigatorios(fechamento.getImagensFechamento(), tiposImagensUsados);
        if (fechamento.getImagensConclusaoVisita() && permitido) {
            if (fotosFechamento.size() > 0) {
                avancarImagem.setVisibility(View.GONE);
                alertaAnexarImagens.show();
                SapDispatcher.enviarImagens(this, login, atendimento, fotosFechamento);
            } else {
                avancarMovimentacao();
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
                avancarMovimentacao();
            } else {
                atualizarPreview();

                FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                        View.GONE
                );

            }
        } else {
            atualizarPreview();

            FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                    View.GONE
            );
        }

    }

    /**
     * Back from the equipment list: with an OPCIONAL equipment rule go to the slot 2 choice,
     * otherwise to the image step.
     */
    @OnClick(R.id.voltarEquipamento)
    public void voltarEquipamentoEvent() {
        leitorMacAberto = false;
        if (this.atendimento.getRegraMovimentacao().getMovimentaEquipamento()
                .equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                    View.GONE,
                    View.GONE
            );
        } else {
            voltarParaImagens();
        }
    }

    /**
     * At least one item is required unless the call already has a DocEntry. The movement flag is
     * set, then routing goes to materials if their rule is not NAO, otherwise to customer
     * equipment if its rule is not NAO, otherwise to slot 8. A SIM rule sets the flag, loads the
     * data and opens the list; OPCIONAL opens the yes/no choice.
     */
    @OnClick(R.id.avancarEquipamento)
    public void avancarEquipamentoEvent() {
        if (equipamentos.size() < 1 && atendimento.getDocEntry() == null) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_equipamento_alert));
        } else {
            dadosFechamento.setMovimentaEquipamento(true);
            leitorMacAberto = false;

            if (atendimento.getMovimentaEstoqueAtendimento() &&
                    !this.atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {

                if (this.atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaMaterial(true);

                    carregarMateriais();

                    FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                            View.GONE,
                            View.GONE
                    );
                } else {
                    FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                            View.GONE,
                            View.GONE
                    );
                }

            } else if (atendimento.getMovimentaEstoqueAtendimento() &&
                    !this.atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (this.atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamentoCliente(true);

                    carregarEquipamentosCliente();

                    FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                            View.GONE,
                            View.GONE
                    );
                } else {
                    FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                            View.GONE,
                            View.GONE
                    );
                }
            } else {
                FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                        View.GONE,
                        View.GONE
                );
            }
        }
    }

    /**
     * Back from materials: OPCIONAL returns to the slot 4 choice; otherwise to the equipment step
     * when equipment can be moved, else to images.
     */
    @OnClick(R.id.voltarMaterial)
    public void voltarMaterialEvent() {
        if (this.atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                    View.GONE,
                    View.GONE
            );
        } else {
            if (!this.atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                voltarParaMateriais();
            } else {
                voltarParaImagens();
            }
        }
    }

    /**
     * Same routing as after equipment, starting at customer equipment. When the call does not move
     * stock a dialog says so and the flow jumps to slot 8.
     */
    @OnClick(R.id.avancarMaterial)
    public void avancarMaterialEvent() {
        if (this.atendimento.getMovimentaEstoqueAtendimento()) {
            if (materiais.size() < 1 && atendimento.getDocEntry() == null) {
                Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_material_alert));
            } else {
                if (atendimento.getMovimentaEstoqueAtendimento() &&
                        !this.atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    if (this.atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                        dadosFechamento.setMovimentaEquipamentoCliente(true);

                        carregarEquipamentosCliente();

                        FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                                View.GONE,
                                View.GONE
                        );
                    } else {
                        FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                                View.GONE,
                                View.GONE
                        );
                    }
                } else {
                    FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                            View.GONE,
                            View.GONE
                    );
                }
            }
        }else {
            Functions.DialogPers(FechMigraTelefoneActivity.this, "Atendimento marcado para não movimentar estoque.", "Entendi");
            FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                    View.GONE,
                    View.GONE
            );
        }

    }

    @OnClick(R.id.voltarObservacaoFechamento)
    public void voltarObservacaoFechamentoEvent() {
        // Only closings that allow movement go back through the movement steps; for others this
        // button does nothing.
        if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            if (atendimento.getMovimentaEstoqueAtendimento()) {
                if(!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente()
                        .equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    //Caso movimente equipamento cliente ele volta para essa tela
                    voltarParaEquipamentoCliente();
                } else if (!atendimento.getRegraMovimentacao().getMovimentaMaterial()
                        .equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    //Caso movimente material ele voltara para essa tela
                    voltarParaEquipamentos();
                } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento()
                        .equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    //Caso movimente equipamento ele volta para essa tela
                    voltarParaMateriais();
                } else{
                    //Se não movimentar equipamentos e nem materiais ele volta para essa tela
                    voltarParaImagens();
                }
            } else {
                voltarParaImagens();
            }
        }
    }

    /**
     * Requires a non-blank observation and stores the text as typed, untrimmed. If the closing and
     * call show billing, the service-billing card comes next; otherwise the preview, or the image
     * step when images are still required for a closing without movement.
     */
    @OnClick(R.id.avancarObservacaoFechamento)
    public void avancarObservacaoFechamentoEvent() {
        if (!obsFechamentoInsCon.getText().toString().trim().equals("")) {
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
            salvarDadosFechamentoLocal();

            if (Functions.hasExibeCobranca(fechamento, atendimento)) {
                FechMigraTelefoneCardVisibility.showCard(FechMigraTelefoneCardVisibility.TelefoneCardType.ServicoCobrancaCard.getValue());
            } else {
                if (FechamentoRegras.permiteMovimentacao(fechamento)) {
                    atualizarPreview();

                    FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                            View.GONE
                    );

                } else if (!etapas.getAnexarImagem() && fechamento.getImagensConclusaoVisita()) {
                    tirandoFoto = true;
                    voltarImagem.setVisibility(View.VISIBLE);

                    FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                            View.GONE
                    );

                } else {
                    atualizarPreview();

                    FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                            View.GONE
                    );
                }
            }
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.deve_fornecer_observacao));
        }
    }

    /**
     * Copies the selected service ids into the payload (saved later on pause or at closing), then
     * routes like the observation step: preview, or images still required for a closing without
     * movement.
     */
    @OnClick(R.id.avancarServico)
    public void avancarServicoEvent() {
        List<Long> servicosIds = new ArrayList<>();
        for (Servico servico : servicosSelecionados) {
            servicosIds.add(servico.getIdServico());
        }
        dadosFechamento.setServicosIds(servicosIds);
        if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            atualizarPreview();

            FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                    View.GONE
            );

        } else if (!etapas.getAnexarImagem() && fechamento.getImagensConclusaoVisita()) {
            tirandoFoto = true;
            voltarImagem.setVisibility(View.VISIBLE);

            FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                    View.GONE
            );

        } else {
            atualizarPreview();

            FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                    View.GONE
            );

        }
    }

    /**
     * Back from services to the observation card.
     */
    @OnClick(R.id.voltarServico)
    public void voltarServicoEvent() {
        FechMigraTelefoneCardVisibility.showCard(FechMigraTelefoneCardVisibility.TelefoneCardType.ObservacaoFechamento.getValue());
    }

    /**
     * Opens the service picker with both lists; it edits them in place and refreshes
     * servicosLista.
     */
    @OnClick(R.id.adicionarServico)
    public void adicionarServicoEvent() {
        ServicoSelecaoUtil.abrirSelecaoServico(this, fechamento, servicosDisponiveis, servicosSelecionados, servicosLista);
    }

    /**
     * Back from the preview: slot 8 for movement closings; otherwise images when not attached yet,
     * else slot 8.
     */
    @OnClick(R.id.voltarPreviewFechamento)
    public void voltarPreviewFechamentoEvent() {
        if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                    View.GONE,
                    View.GONE
            );
        } else {
            if (!etapas.getAnexarImagem()) {
                tirandoFoto = true;
                voltarImagem.setVisibility(View.VISIBLE);

                FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                        View.GONE
                );
            } else {
                FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                        View.GONE,
                        View.GONE
                );
            }

        }

    }

    /**
     * Asks for confirmation before saving the closing; cancelling closes the dialog without
     * changes.
     */
    @OnClick(R.id.avancarPreviewFechamento)
    public void avancarPreviewFechamentoEvent() {
        AlertDialog.Builder builder = new AlertDialog.Builder(FechMigraTelefoneActivity.this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.confirmar_dados));
        builder.setMessage(getString(R.string.confrimar_dados_fechamento))
                .setPositiveButton(getString(R.string.confirmar), this::confirmarDadosFechamento)
                .setNegativeButton(getString(R.string.cancelar), (dialog, which) -> {
                });
        builder.create().show();
    }

    private void confirmarDadosFechamento(DialogInterface dialog, int which) {
        confirmarFechamento();
    }

    /**
     * Reopens the signature screen unless it is already open.
     */
    @OnClick(R.id.assinarNovamente)
    public void assinarNovamenteEvent() {
        if (!this.assinaturaAtiva)
            AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
    }

    /**
     * Uploads the signature only when one exists; the dispatch helper takes over and the upload
     * dialog is shown meanwhile.
     */
    @OnClick(R.id.finalizarAtendimento)
    public void finalizarAtendimentoEvent() {
        if (this.assinado) {
            alertaAnexarAssinatura.show();
            SapDispatcher.enviarAssinatura(this, login, atendimento, this.assinaturaImagem);
        } else
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.deve_assinar_finalizar_atendimento));
    }

    /**
     * Needs a selected item and non-blank autocomplete text. The item is looked up again by
     * technician and product code, validated by Functions.validaMovimentacaoEquipamento against
     * the items already chosen, and on success added and removed from the suggestions. A refusal
     * shows a dialog only when several items of one type are not allowed. The list is refreshed
     * either way.
     */
    @OnClick(R.id.addEquipamento)
    public void adicionaEquipamentoEvent() {
        if (equipamentoTecnicoSelecionado != null && !equipamentosAutoComplete.getText().toString().trim().equals("")) {
            Long selecionado = equipamentoTecnicoSelecionado.getCodProduto();
            Equipamento equipamento;
            equipamento = EquipamentoRepository.buscarDoTecnico(this.login.getCodTecnico(), selecionado);

            if (equipamento != null) {
                boolean permiteVariasMovMesmoTipoEquip = this.atendimento.getRegraMovimentacao().isPermiteVariasMovMesmoTipoEquip();
                boolean permitido = Functions.validaMovimentacaoEquipamento(
                        equipamento,
                        equipamentos,
                        permiteVariasMovMesmoTipoEquip,
                        this.login.getIntegraSap()
                );

                if (permitido) {
                    equipamentos.add(equipamento);
                    limparSelecaoEquipamento(equipamentoTecnicoSelecionado);
                }else if(!permiteVariasMovMesmoTipoEquip){
                    Functions.DialogPers(FechMigraTelefoneActivity.this, getString(R.string.nao_permitido_mov_equipamento_tipo), getString(R.string.btn_ok));
                }
            }

            ((EquipamentosListaAdapter) Objects.requireNonNull(equipamentosLista.getAdapter())).atualizarLista(equipamentos);
            Objects.requireNonNull(equipamentosLista.getAdapter()).notifyDataSetChanged();
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_selecionar_equipamento_primeiro));
        }
    }

    /**
     * Opens material selection for the technician's SAP branch.
     */
    @OnClick(R.id.movimentaMaterial)
    public void selecionarMaterialEvent() {
        SelecaoMaterialUtil.abrirSelecaoMaterial(this, atendimento.getFilialSapTecnico());
    }

    /**
     * The flag must be set before the reader opens, because onActivityResult ignores barcode
     * results without it.
     */
    @OnClick(R.id.abrirLeitorCodBarrasMov)
    public void abrirLeitorMovEquipEvent() {
        leitorMacAberto = true;
        LeitorCodigoBarras.iniciarLeitura(this);
    }

    /**
     * Builds a full-screen dialog with one radio button per image type, adding " (*OBRIGATÓRIO)"
     * to the types the closing requires. The buttons get no explicit id; RadioGroup gives each
     * added child a generated one, which is what the checked-id comparison in the two handlers
     * relies on.
     */
    private void mostrarDialogoImagem() {
        Dialog imageDialog = new Dialog(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_selecionar_imagem, null);

        RadioGroup radioGroup = dialogView.findViewById(R.id.radioGroup);
        List<RadioButton> radioButtons = new ArrayList<>();

        for (String tipo : tiposImagens) {
            RadioButton radioButton = new RadioButton(this);
            if (fechamento.getImagensFechamento() != null && fechamento.getImagensFechamento().size() > 0) {
                if (fechamento.getImagensFechamento().contains(tipo))
                    radioButton.setText(String.format("%s (*OBRIGATÓRIO)", tipo));
                else
                    radioButton.setText(tipo);
            } else
                radioButton.setText(tipo);
            radioGroup.addView(radioButton);
            radioButtons.add(radioButton);
        }

        dialogView.findViewById(R.id.galeria).setOnClickListener(view -> this.selecionarGaleria(radioButtons, radioGroup, imageDialog, view));

        dialogView.findViewById(R.id.tirarFoto).setOnClickListener(view -> this.capturarFoto(radioButtons, radioGroup, imageDialog, view));

        dialogView.findViewById(R.id.cancelar).setOnClickListener(view -> imageDialog.dismiss());

        imageDialog.setContentView(dialogView);

        if (imageDialog.getWindow() != null) {
            imageDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.cinza_translucido));
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int dialogWidth = size.x;
            int dialogHeight = size.y;
            imageDialog.getWindow().setLayout(dialogWidth, dialogHeight);
        } else {
            throw new AssertionError();
        }

        imageDialog.show();
    }

    /**
     * Requires a checked type and strips the required suffix, which must match the label text
     * exactly. The type is kept in tipoImagemAtual because the gallery result carries none; a
     * chooser over GET_CONTENT with a PICK intent as an extra option is launched with the GALERIA
     * request code.
     */
    private void selecionarGaleria(List radioButtons, RadioGroup radioGroup, Dialog imageDialog, View view) {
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
            this.tipoImagemAtual = texto.trim().equals("") ? "PADRAO" : texto.trim();
            Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getIntent.setType("image/*");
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

    /**
     * Same type check as for the gallery; a blank label falls back to "PADRAO" before the camera
     * opens.
     */
    private void capturarFoto(List radioButtons, RadioGroup radioGroup, Dialog imageDialog, View view) {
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

    /**
     * The dialog only opens when PermissaoUtil reports that the permissions are in place.
     */
    @OnClick(R.id.addImageDocumento)
    public void addImageDocumentoEvent(View view) {
        boolean abrirDialogo = PermissaoUtil.verificarPermissoes(this, this);
        if (abrirDialogo) {
            mostrarDialogoImagem();
        }
    }

    /**
     * Adds the spinner's current item once per codProduto. The item leaves the spinner even when
     * it was already listed, and the selection is cleared.
     */
    @OnClick(R.id.addEquipamentoCliente)
    public void adicionaEquipamentoClienteEvent() {
        equipamentoClienteSelecionado = (Equipamento) equipamentoCliente.getSelectedItem();
        if (equipamentoClienteSelecionado != null) {
            boolean add = true;
            for (Equipamento equ : this.equipamentosCliente) {
                if (equ.getCodProduto().longValue() == this.equipamentoClienteSelecionado.getCodProduto().longValue()) {
                    add = false;
                    break;
                }
            }
            if (add)
                equipamentosCliente.add(equipamentoClienteSelecionado);
            removerEquipamentoDoAdapter(equipamentoClienteSelecionado);
            equipamentoClienteSelecionado = null;

            ((EquipamentoClienteAdapter) Objects.requireNonNull(this.equipamentosClienteLista.getAdapter())).atualizarLista(this.equipamentosCliente);
            Objects.requireNonNull(this.equipamentosClienteLista.getAdapter()).notifyDataSetChanged();

        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_selecionar_equipamento_primeiro));
        }
    }

    /**
     * Leaving the customer list clears the pending flag. OPCIONAL goes back to the slot 6 choice;
     * otherwise to materials, equipment or images, whichever rule is not NAO first.
     */
    @OnClick(R.id.voltarEquipamentoCliente)
    public void voltarEquipamentoClienteEvent() {

        aguardandoEquipamentoCliente = false;
        if (this.atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                    View.GONE,
                    View.GONE
            );
        } else {
            if (!this.atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                //Caso movimente materiais voltar para materiais
                voltarParaEquipamentos();
            } else if(!this.atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                //Caso movimente equipamentos voltar para equipamentos
                voltarParaMateriais();
            }else {
                voltarParaImagens();
            }
        }
    }

    /**
     * Ends the customer step and moves on to slot 8.
     */
    @OnClick(R.id.avancarEquipamentoCliente)
    public void avancarEquipamentoClienteEvent() {
        aguardandoEquipamentoCliente = false;

        FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                View.GONE,
                View.GONE
        );
    }

    /**
     * Inflates a thumbnail showing the type and a sent/not-sent icon, both read from
     * fotosFechamento at index, so the photo must already be in that list. The view is inserted at
     * indexImagem, which every caller passes as index too.
     */
    private void adicionarPreviewImagem(Bitmap fotoDocumento, int index) {
        View previewView = LayoutInflater.from(this).inflate(R.layout.preview_imagem, null);
        previewView.setId(View.generateViewId());

        ImageView imageView = previewView.findViewById(R.id.foto);
        ImageView icon = previewView.findViewById(R.id.icon);
        TextView tipo = previewView.findViewById(R.id.tipo);
        tipo.setText(fotosFechamento.get(index).getTipo());
        if (fotosFechamento.get(index).isEnviada()) {
            icon.setImageDrawable(getDrawable(R.drawable.ic_ok_upload));
        } else {
            icon.setImageDrawable(getDrawable(R.drawable.ic_no_upload));
        }
        imageView.setImageBitmap(fotoDocumento);
        previewView.setOnClickListener(view -> this.selecionarPreviewImagem(view));

        this.gridImagens.addView(previewView, indexImagem);

    }

    /**
     * The tapped view's position in the grid is taken as the photo's index, which relies on grid
     * and list staying in the same order.
     */
    private void selecionarPreviewImagem(View view) {
        int i = 0;
        for (; i < gridImagens.getChildCount(); i++) {
            if (gridImagens.getChildAt(i).equals(view))
                break;
        }

        mostrarPreviewImagem(i);
    }

    /**
     * Shows the photo full-screen, titled with its type and 1-based number, scaled to 380x350,
     * with delete and back buttons.
     */
    private void mostrarPreviewImagem(int posicao) {
        FotoFechamento fotoFechamentoTemp = this.fotosFechamento.get(posicao);

        Dialog imageDialog = new Dialog(FechMigraTelefoneActivity.this);

        View dialogView = LayoutInflater.from(FechMigraTelefoneActivity.this).inflate(R.layout.dialog_preview_imagem, null);

        TextView titulo = dialogView.findViewById(R.id.titulo);
        titulo.setText(String.format("Imagem %s: %s", fotoFechamentoTemp.getTipo(), posicao + 1));

        Button voltar = dialogView.findViewById(R.id.voltar);
        voltar.setOnClickListener(view -> imageDialog.dismiss());

        Button excluir = dialogView.findViewById(R.id.excluir);
        excluir.setOnClickListener(view -> this.excluirImagem(posicao, imageDialog, view));

        ImageView image = dialogView.findViewById(R.id.imagem);
        Bitmap compress = ImagemUtil.carregarReduzida(fotoFechamentoTemp.getArquivo(), 380, 350);
        image.setImageBitmap(compress);

        imageDialog.setContentView(dialogView);

        if (imageDialog.getWindow() != null) {
            imageDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.cinza_translucido));
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int dialogWidth = size.x;
            int dialogHeight = size.y;
            imageDialog.getWindow().setLayout(dialogWidth, dialogHeight);
        } else {
            throw new AssertionError();
        }

        imageDialog.show();
    }

    /**
     * Removes the photo at posicao from the saved paths (by absolute path), from
     * tiposImagensUsados (the first entry of that type), from the grid and from fotosFechamento,
     * then lowers the count and shows the add control again. Example: deleting the 2nd of 3 leaves
     * 2 previews and indexImagem 2.
     */
    private void excluirImagem(int posicao, Dialog imageDialog, View view) {
        if (fotosFechamento.size() > 0) {
            int index = 0;
            boolean exclui = false;
            String imagemExcluir = fotosFechamento.get(posicao).getArquivo().getAbsolutePath();
            for (ImagemSalva temp : this.imagensSalvas.getImagens()) {
                if (temp.getCaminho().equals(imagemExcluir)) {
                    exclui = true;
                    break;
                }
                index++;
            }
            if (exclui)
                this.imagensSalvas.getImagens().remove(index);
            index = 0;
            exclui = false;
            String tipo = fotosFechamento.get(posicao).getTipo();
            for (String temp : this.tiposImagensUsados) {
                if (temp.equals(tipo)) {
                    exclui = true;
                    break;
                }
                index++;
            }
            if (exclui)
                this.tiposImagensUsados.remove(index);
            salvarImagensSalvas();
            gridImagens.removeViewAt(posicao);
            fotosFechamento.remove(posicao);
            indexImagem--;
            addImageDocumento.setVisibility(View.VISIBLE);
        }

        imageDialog.dismiss();
    }

    /**
     * Shows the progress dialog and posts the save to the main thread's queue, so the current
     * click finishes and the dialog can be drawn before the save work runs.
     */
    private void confirmarFechamento() {
        alertaPreviewFechamento.show();

        new Handler().post(this::salvarDadosFechamento);
    }

    /**
     * Completes and saves the payload, marks the closing as saved, then either goes to the
     * signature or sends.
     */
    private void salvarDadosFechamento() {
        if (this.dadosFechamento == null)
            this.dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());

        this.dadosFechamento.setIdFilialSap(atendimento.getIdFilialSap());
        this.dadosFechamento.setCentroDeCusto(atendimento.getEnderecoContrato().getCentroDeCusto());
        this.dadosFechamento.setInicioAtividade(DataUtil.formatarDataEnvio(this.statusTecnico.getInicioAtividade()));
        this.dadosFechamento.setCodTecnico(this.login.getCodTecnico());

        this.dadosFechamento.setCodFechamento(this.fechamento.getCodFechamento());

        //Forçar cobrança
        //Caso fechamento não solucionado e o atendimento emita cobrança de visita improdutiva, cobrança = S
        if (this.fechamento != null && this.fechamento.getGeraCobrancaVisita()) {
            if (!this.fechamento.isSolucionado() && this.atendimento.isEmiteCobrancaVisitaImprodutiva()) {
                this.dadosFechamento.setGeraCobranca("S");
            } else {
                this.dadosFechamento.setGeraCobranca(this.dadosFechamento.getServicosIds() != null && this.dadosFechamento.getServicosIds().size() > 0 ? "S" : "N");
            }
        } else {
            this.dadosFechamento.setGeraCobranca("N");
        }


        // For each of material, equipment and customer equipment: when its flag is set and its
        // list is non-empty, the SAP path stores the objects and the local path stores movement
        // records; otherwise the flag is turned off so nothing is moved.
        if (FechamentoRegras.permiteMovimentacao(this.fechamento)) {
            if (this.dadosFechamento.isMovimentaMaterial() && !materiais.isEmpty()) {
                if (login.getIntegraSap()) {
                    if (this.dadosFechamento.isMovimentaMaterial()) {
                        this.dadosFechamento.setMateriais(materiais);
                    }
                } else {
                    List<MovimentacaoMaterial> movimentacaoMaterials = new ArrayList<>();
                    for (Material mat : materiais) {
                        movimentacaoMaterials.add(new MovimentacaoMaterial(mat.getCodMaterial(), mat.getQuantidadeMaterial()));
                    }
                    this.dadosFechamento.setMovimentacaoMateriais(movimentacaoMaterials);
                }
                this.dadosFechamento.setMovimentaMaterial(true);
            } else {
                this.dadosFechamento.setMovimentaMaterial(false);
            }

            if (this.dadosFechamento.isMovimentaEquipamento() && !equipamentos.isEmpty()) {
                if (login.getIntegraSap()) {
                    this.dadosFechamento.setEquipamentos(equipamentos);
                } else {
                    List<MovimentacaoEquipamento> movimentacaoEquipamentos = new ArrayList<>();
                    for (Equipamento equi : equipamentos) {
                        movimentacaoEquipamentos.add(new MovimentacaoEquipamento(equi.getCodProduto()));
                    }
                    this.dadosFechamento.setMovimentacaoEquipamentos(movimentacaoEquipamentos);
                }
                this.dadosFechamento.setMovimentaEquipamento(true);
            } else {
                this.dadosFechamento.setMovimentaEquipamento(false);
            }

            if (this.dadosFechamento.isMovimentaEquipamentoCliente() && !equipamentosCliente.isEmpty()) {
                if (login.getIntegraSap()) {
                    this.dadosFechamento.setEquipamentosCliente(equipamentosCliente);
                } else {
                    List<MovimentacaoEquipamento> movimentacaoEquipamentosCliente = new ArrayList<>();
                    for (Equipamento equi : equipamentosCliente) {
                        // Customer items carrying both catalog and product ids get the detailed
                        // record (MAC, cost, ids); others only their product code.
                        if (equi.getIdItemCatalogo() != null && equi.getIdProduto() != null)
                            movimentacaoEquipamentosCliente.add(new MovimentacaoEquipamento(equi.getMac(), equi.getValorCusto(), equi.getIdProduto(), equi.getIdItemCatalogo()));
                        else
                            movimentacaoEquipamentosCliente.add(new MovimentacaoEquipamento(equi.getCodProduto()));
                    }

                    this.dadosFechamento.setMovimentacaoEquipamentosCliente(movimentacaoEquipamentosCliente);
                }
                this.dadosFechamento.setMovimentaEquipamentoCliente(true);
            } else {
                this.dadosFechamento.setMovimentaEquipamentoCliente(false);
            }
        }

        //Salvamento dos campos de observação
        String justificativa;
        String observacao;

        // Rescheduling closings put the call's rescheduling justification (empty when blank) and
        // the closing description into the MOTIVO_REAGENDAMENTO template, and the call's own
        // observation is formatted the same way, replacing the typed one.
        if (FechamentoRegras.isReagendamento(this.fechamento)) {
            justificativa = "";
            if (atendimento.getJustificativaReagendamento() != null && !atendimento.getJustificativaReagendamento().equals(""))
                justificativa = atendimento.getJustificativaReagendamento();

            justificativa = String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(), justificativa, fechamento.getDescricaoFechamento());
            dadosFechamento.setJustificativa(justificativa);

            observacao = "";
            if (atendimento.getObservacao() == null)
                observacao = "";
            else
                observacao = atendimento.getObservacao();

            observacao = String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(), observacao, fechamento.getDescricaoFechamento());

            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setObservacao(observacao);
        } else if (FechamentoRegras.isAtendimentoRealizado(fechamento)) {
            justificativa = "";
            if (atendimento.getJustificativaReagendamento() != null && !atendimento.getJustificativaReagendamento().equals(""))
                justificativa = atendimento.getJustificativaReagendamento();

            justificativa = String.format(ConstanteEnum.TECNICO_REALIZOU_ATENDIMENTO.getValor(), justificativa, login.getNomeTecnico());
            dadosFechamento.setJustificativa(justificativa);

            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
        } else {

            dadosFechamento.setJustificativa("");

            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
        }

        // The technician's typed text is always kept in its own field, whatever the branch above
        // set as observation.
        dadosFechamento.setObservacaoTecnico(obsFechamentoInsCon.getText().toString());

        // Serial and Wi-Fi data are only copied when present, so an absent value never clears one
        // already in the payload.
        if (atendimento.getSerialEquipamento() != null)
            this.dadosFechamento.setSerialEquipamento(atendimento.getSerialEquipamento());
        if (atendimento.getWifiUsuario() != null)
            this.dadosFechamento.setWifiUsuario(atendimento.getWifiUsuario());
        if (atendimento.getWifiSenha() != null)
            this.dadosFechamento.setWifiSenha(atendimento.getWifiSenha());

        // The payload is saved before the closing flag is set, so a restart after this point finds
        // both.
        this.salvarDadosFechamentoLocal();

        this.etapas.setFechamento(true);
        this.tipoFechamento.setEnabled(false);

        this.salvarEtapas();

        this.alertaPreviewFechamento.dismiss();

        // A required signature opens the signature screen (unless open or done) and shows slot 10;
        // otherwise the closing is sent now.
        if (this.fechamento.getAssinaturaDigitalObrigatoria()) {
            if (!this.assinaturaAtiva && !this.assinado)
                AssinaturaHelper.solicitarAssinatura(FechMigraTelefoneActivity.this, atendimento.getCodAtendimento());

            FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                    View.GONE
            );
        } else {
            if (!FechamentoRegras.permiteMovimentacao(this.fechamento)) {
                if (this.fechamento.getAssinaturaDigitalObrigatoria()) {
                    if (!this.assinaturaAtiva && !this.assinado)
                        AssinaturaHelper.solicitarAssinatura(FechMigraTelefoneActivity.this, atendimento.getCodAtendimento());

                    FechMigraTelefoneCardVisibility.setCardsVisibility(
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
     * Shows the sending dialog and hands the payload to the dispatch helper, which reports back
     * through this activity.
     */
    private void enviarFechamento() {
        alertaFechamento.show();
        SapDispatcher.enviarFechamento(this, login, dadosFechamento);
    }

    /**
     * Public: fills the customer-equipment spinner with the given list and closes the loading
     * dialog opened in carregarEquipamentosCliente.
     */
    public void carregarSpinnerEquipamentosCliente(List<Equipamento> equipamentos) {
        equipamentoCliente.setOnItemSelectedListener(new EquipamentoClienteSelectedListener(this));

        adapterEquipamentoCliente = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, equipamentos);
        equipamentoCliente.setAdapter(adapterEquipamentoCliente);
        alertaEquipamentosCliente.dismiss();
    }

    /**
     * Public: records the spinner item at position as the current customer selection.
     */
    public void selecionarEquipamentoCliente(Integer position) {
        equipamentoClienteSelecionado = (Equipamento) equipamentoCliente.getItemAtPosition(position);
    }

    private void adicionarAdapterEquipamento(Equipamento equipamento) {
        adapterEquipamentoTecnico.add(equipamento);
    }

    /**
     * Public, used by the list adapter: removes the first item with the same codProduto and puts
     * it back among the autocomplete suggestions, then refreshes the list.
     */
    public void removerEquipamento(Equipamento equipamento) {
        if (equipamento != null) {
            int index = 0;
            for (; index < this.equipamentos.size(); index++) {
                if (equipamentos.get(index).getCodProduto().longValue() == equipamento.getCodProduto().longValue()) {
                    break;
                }
            }
            this.equipamentos.remove(index);
            adicionarAdapterEquipamento(equipamento);
        }

        ((EquipamentosListaAdapter) Objects.requireNonNull(equipamentosLista.getAdapter())).atualizarLista(this.equipamentos);
        Objects.requireNonNull(equipamentosLista.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Removes the added item from the suggestions and clears the typed text so it cannot be added
     * twice from there.
     */
    private void limparSelecaoEquipamento(Equipamento equipamento) {
        adapterEquipamentoTecnico.remove(equipamento);
        equipamentosAutoComplete.setText("");
    }

    /**
     * Public: removes the first material with the same code and refreshes the list.
     */
    public void removerMaterial(Material material) {
        if (material != null) {
            int index = 0;
            for (; index < this.materiais.size(); index++) {
                if (materiais.get(index).getCodMaterial().longValue() == material.getCodMaterial().longValue()) {
                    break;
                }
            }
            this.materiais.remove(index);
        }

        ((MateriaisListaAdapter) Objects.requireNonNull(materiaisLista.getAdapter())).atualizarLista(this.materiais);
        Objects.requireNonNull(materiaisLista.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Looks the item up by codProduto, since the spinner may hold a different instance, and
     * removes it when found; no match leaves the spinner unchanged.
     */
    private void removerEquipamentoDoAdapter(Equipamento equipamento) {
        boolean ok = false;
        int i = 0;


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
     * Public: removes the first customer item with the same codProduto and returns it to the
     * spinner.
     */
    public void removerEquipamentoCliente(Equipamento equipamento) {
        if (equipamento != null) {
            int index = 0;
            for (; index < equipamentosCliente.size(); index++) {
                if (equipamentosCliente.get(index).getCodProduto().longValue() == equipamento.getCodProduto().longValue()) {
                    break;
                }
            }
            this.equipamentosCliente.remove(index);
            devolverEquipamentoCliente(equipamento);
        }

        ((EquipamentoClienteAdapter) Objects.requireNonNull(equipamentosClienteLista.getAdapter())).atualizarLista(this.equipamentosCliente);
        Objects.requireNonNull(equipamentosClienteLista.getAdapter()).notifyDataSetChanged();
    }

    private void devolverEquipamentoCliente(Equipamento equipamento) {
        adapterEquipamentoCliente.add(equipamento);
    }

    /**
     * Sets tirandoFoto and only continues when a camera app can take the intent. The photo file
     * gets the type and contract code, and is shared through a FileProvider URI whose authority is
     * built from the package name. The photo is added to both lists before the camera starts, so
     * onActivityResult finds it at indexImagem.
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

                Uri photoURI = FileProvider.getUriForFile(getApplicationContext(),
                        String.format(ConstanteEnum.PROVIDER.getValor(), getApplicationContext().getPackageName()),
                        photoFile);
                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                fotosFechamento.add(new FotoFechamento(photoFile, tipo));
                tiposImagensUsados.add(tipo);
                startActivityForResult(pictureIntent, CodigoRequisicaoEnum.FOTO.getValor());
            }
        }
    }

    /**
     * Handles barcode, camera and gallery results, then shows slot 1, except after a barcode
     * scan.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        try {
            // Colons are stripped and exactly 12 characters are required; e.g. "AA:BB:CC:DD:EE:FF"
            // gives 12 and triggers the lookup, anything else shows a toast.
            if (requestCode == CodigoRequisicaoEnum.COD_BARRAS.getValor() && this.leitorMacAberto) {
                IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, resultData);

                if (intentResult != null && intentResult.getContents() != null) {
                    String macAddress = intentResult.getContents().replace(":", "");
                    if (macAddress.length() == 12)
                        MacAddressHelper.buscarPorMac(FechMigraTelefoneActivity.this, macAddress);
                    else
                        Toast.makeText(this, "MAC inválido, tente novamente!", Toast.LENGTH_LONG).show();
                }
            } else {
                // Any other result closes the reader and puts the flow back on the image step
                // unless the customer list is pending.
                leitorMacAberto = false;
                if (!aguardandoEquipamentoCliente)
                    tirandoFoto = true;
            }

            if (resultCode == RESULT_OK) {
                // Camera success: the photo added in tirarFoto at indexImagem gets a thumbnail,
                // the count rises and its path is saved.
                if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                    File foto = fotosFechamento.get(indexImagem).getArquivo();
                    String caminho = foto.getAbsolutePath();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    Bitmap image = BitmapFactory.decodeFile(caminho, options);
                    Bitmap compressed = Bitmap.createScaledBitmap(image, 80, 80, true);
                    adicionarPreviewImagem(compressed, this.indexImagem);
                    this.indexImagem++;
                    if (this.indexImagem >= this.maxImagens) {
                        addImageDocumento.setVisibility(View.GONE);
                    }

                    this.imagensSalvas.getImagens().add(new ImagemSalva(foto));
                    salvarImagensSalvas();
                }

                // Gallery success: the picked content is first written to a temp file, then copied
                // into a new type-named file, which is added, previewed and saved; a null temp
                // file adds nothing.
                if (requestCode == CodigoRequisicaoEnum.GALERIA.getValor()) {
                    File imagemTemp = ImagemUtil.copiarImagemGaleria(this, resultData.getData(), this.tipoImagemAtual, atendimento.getCodContrato());
                    if (imagemTemp != null) {
                        this.tipoImagemAtual = this.tipoImagemAtual != null && !this.tipoImagemAtual.trim().equals("") ? this.tipoImagemAtual : "PADRAO";
                        File imagemDst = ImagemUtil.criarArquivoImagem(this, this.tipoImagemAtual, atendimento.getCodContrato());
                        ImagemUtil.copiarArquivo(imagemTemp, imagemDst);
                        fotosFechamento.add(new FotoFechamento(imagemDst, this.tipoImagemAtual));
                        tiposImagensUsados.add(tipoImagemAtual);

                        String caminho = imagemDst.getAbsolutePath();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 4;
                        Bitmap image = BitmapFactory.decodeFile(caminho, options);
                        Bitmap compressed = Bitmap.createScaledBitmap(image, 80, 80, true);
                        adicionarPreviewImagem(compressed, this.indexImagem);
                        this.indexImagem++;
                        if (this.indexImagem >= maxImagens) {
                            addImageDocumento.setVisibility(View.GONE);
                        }

                        this.imagensSalvas.getImagens().add(new ImagemSalva(imagemDst));
                        salvarImagensSalvas();
                    }
                }

            } else {
                // Camera cancelled or failed: the pending photo and its type, both at indexImagem,
                // are removed.
                if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                    fotosFechamento.remove(this.indexImagem);
                    tiposImagensUsados.remove(this.indexImagem);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                if (fotosFechamento.size() > this.indexImagem)
                    fotosFechamento.remove(this.indexImagem);
                if (tiposImagensUsados.size() > this.indexImagem)
                    tiposImagensUsados.remove(this.indexImagem);
            }
        }

        if (requestCode == CodigoRequisicaoEnum.COD_BARRAS.getValor() && this.leitorMacAberto)
            return;

        FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                View.GONE
        );
    }

    /**
     * Writes the step flags to local storage.
     */
    public void salvarEtapas() {
        EtapasRepository.salvar(etapas);
    }

    /**
     * Writes the payload to local storage.
     */
    public void salvarDadosFechamentoLocal() {
        DadosFechamentoRepository.salvar(this.dadosFechamento);
    }

    /**
     * Opens the OS view for this call.
     */
    @OnClick(R.id.visualizarOS)
    public void visualizarOSEvent() {
        VisualizacaoOsUtil.visualizarOs(this, login, atendimento);
    }

    /**
     * Hands the call and login to Functions.atualizaAtendimentos.
     */
    @OnClick(R.id.fecharAtendimento)
    public void fecharEvent() {
        Functions.atualizaAtendimentos(this, atendimento, login);
    }

    public void salvarAtendimento() {
        AtendimentoRepository.salvar(this.atendimento);
    }

    /**
     * Opens the SAP equipment check for the customer; the fragment tag is "VESAP".
     */
    @OnClick(R.id.verificarEquipamento)
    public void verificarEquipamentoEvent() {
        VerificaEquipamentoFragment verificaEquipamentoRetirada = VerificaEquipamentoFragment.newInstance("Verificar Equipamento SAP", atendimento.getCodCliente(), login.getIntegraSap());
        verificaEquipamentoRetirada.show(this.getSupportFragmentManager(), "VESAP");
    }

    /**
     * Asks whether to provision now; yes opens provisioning, no records the refusal.
     */
    @OnClick(R.id.provisionarEquipamento)
    public void provisionarEquipamentoEvent() {
        AlertDialog.Builder builder = new AlertDialog.Builder(FechMigraTelefoneActivity.this);
        builder.setCancelable(false);
        builder.setTitle(R.string.atencao);
        builder.setMessage(R.string.voce_deseja_realizar_provisionamento)
                .setPositiveButton(R.string.sim, this::iniciarProvisionamento)
                .setNegativeButton(R.string.n_o, this::recusarProvisionamento);
        builder.create().show();
    }

    /**
     * Opens provisioning with the customer's name, Wi-Fi data, contract and city; the true flag
     * and the null values are passed as the fragment expects.
     */
    private void iniciarProvisionamento(DialogInterface dialog, int which) {
        RealizaProvisionamento realizaProvisionamento = RealizaProvisionamento.newInstance(
                FechMigraTelefoneActivity.this, atendimento.getCodAtendimento(), atendimento.getNomeCliente(),
                atendimento.getWifiUsuario(), atendimento.getWifiSenha(), true, null, null,
                atendimento.getCodContrato(), atendimento.getEnderecoContrato().getIdCidade(), null, null, false);
        realizaProvisionamento.show(this.getSupportFragmentManager(), "");
    }

    /**
     * Only sets the flag in memory; it is saved with the other flags on pause or back, and
     * avancarDadosMapeamentoEvent then offers to go on without provisioning.
     */
    private void recusarProvisionamento(DialogInterface dialog, int which) {
        etapas.setNaoProvisionado(true);
        avancarDadosMapeamento.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the fragment for registering equipment to be collected.
     */
    @OnClick(R.id.criarEquipamento)
    public void criarEquipamentoEvent() {
        CadastraEquipamentoRetirada cadastraEquipamentoRetirada =
                CadastraEquipamentoRetirada.newInstance("Cadastra Equipamento", this, this.login.getIntegraSap());
        cadastraEquipamentoRetirada.show(this.getSupportFragmentManager(), "CASAP");
    }

    /**
     * Public: appends an item created outside this screen to the customer list without a duplicate
     * check and refreshes it.
     */
    public void adicionarEquipamentoCliente(Equipamento equipamento) {
        equipamentosCliente.add(equipamento);
        ((EquipamentoClienteAdapter) Objects.requireNonNull(equipamentosClienteLista.getAdapter())).atualizarLista(equipamentosCliente);
        Objects.requireNonNull(equipamentosClienteLista.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Back from the equipment choice goes to the image step.
     */
    @OnClick(R.id.voltarTemMovimentacao)
    public void voltarTemMovimentacaoEvent() {
        voltarParaImagens();
    }

    /**
     * Back from the material choice: to equipment when its rule is not NAO, otherwise to images.
     */
    @OnClick(R.id.voltarMaterialTemMomvimentacao)
    public void voltarTemMovimentacaoMaterialEvent() {
        if (!this.atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            //Caso movimente equipamento voltar para equipamento
            voltarParaMateriais();
        } else {
            voltarParaImagens();
        }
    }

    /**
     * Back from the customer choice: materials, then equipment, then images, the first whose rule
     * is not NAO.
     */
    @OnClick(R.id.voltarTemMovimentacaoEquiCliente)
    public void voltarTemMovimentacaoEquiClienteEvent() {
        if (!this.atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            voltarParaEquipamentos();
        } else if (!this.atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            voltarParaMateriais();
        } else {
            voltarParaImagens();
        }
    }

    /**
     * Yes opens the equipment list. No clears the equipment flag and moves on to materials,
     * customer equipment or slot 8, SIM opening the list and OPCIONAL the choice. With no option
     * checked only the payload is saved.
     */
    @OnClick(R.id.avancarTemMovimentacao)
    public void avancarTemMovimentacaoEvent() {
        if (this.groupSimNao.getCheckedRadioButtonId() == this.simMov.getId()) {
            this.dadosFechamento.setMovimentaEquipamento(true);
            FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                    View.GONE,
                    View.GONE
            );

        } else if (this.groupSimNao.getCheckedRadioButtonId() == this.naoMov.getId()) {
            this.dadosFechamento.setMovimentaEquipamento(false);

            if (!this.atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (this.atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    this.dadosFechamento.setMovimentaMaterial(true);
                    carregarMateriais();
                    FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                            View.GONE,
                            View.GONE
                    );
                } else {
                    FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                            View.GONE,
                            View.GONE
                    );
                }
            } else {
                this.dadosFechamento.setMovimentaMaterial(false);
                if (!this.atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    if (this.atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                        this.dadosFechamento.setMovimentaEquipamentoCliente(true);
                        carregarEquipamentosCliente();
                        FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                                View.GONE,
                                View.GONE
                        );
                    } else {
                        FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                                View.GONE,
                                View.GONE
                        );
                    }
                } else {
                    this.dadosFechamento.setMovimentaEquipamentoCliente(false);
                    FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                            View.GONE,
                            View.GONE
                    );
                }

            }
        }
        // Saves the flags chosen here so they survive a restart.
        salvarDadosFechamentoLocal();
    }

    /**
     * Any answer other than yes, including no selection at all, counts as no and moves on to
     * customer equipment or slot 8.
     */
    @OnClick(R.id.avancarMaterialTemMomvimentacao)
    public void avancarTemMovimentacaoMaterialEvent() {
        if (this.groupSimNaoMaterial.getCheckedRadioButtonId() == this.simMovMaterial.getId()) {
            this.dadosFechamento.setMovimentaMaterial(true);
            carregarMateriais();

            FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                    View.GONE,
                    View.GONE
            );

        } else {
            this.dadosFechamento.setMovimentaMaterial(false);
            if (!this.atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (this.atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    this.dadosFechamento.setMovimentaEquipamentoCliente(true);
                    carregarEquipamentosCliente();
                    FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                            View.GONE,
                            View.GONE
                    );
                } else {
                    FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                            View.GONE,
                            View.GONE
                    );
                }

            } else {
                this.dadosFechamento.setMovimentaEquipamentoCliente(false);
                FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                        View.GONE,
                        View.GONE
                );

            }

        }
        salvarDadosFechamentoLocal();
    }

    /**
     * Yes loads and shows the customer list; anything else clears the flag and goes to slot 8.
     */
    @OnClick(R.id.avancarTemMovimentacaoEquiCliente)
    public void avancarTemMovimentacaoEquiClienteEvent() {
        if (this.groupSimNaoEquiCliente.getCheckedRadioButtonId() == this.simMovEquiCliente.getId()) {
            this.dadosFechamento.setMovimentaEquipamentoCliente(true);
            carregarEquipamentosCliente();
            FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                    View.GONE,
                    View.GONE
            );
        } else {
            this.dadosFechamento.setMovimentaEquipamentoCliente(false);
            FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                    View.GONE,
                    View.GONE
            );
        }
        salvarDadosFechamentoLocal();
    }

    /**
     * Returns to slot 3, the equipment list, when equipment is being moved, otherwise to the slot
     * 2 choice.
     */
    private void voltarParaMateriais() {
        if (dadosFechamento.isMovimentaEquipamento()) {
            FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                    View.GONE,
                    View.GONE
            );
        } else {
            FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                    View.GONE,
                    View.GONE
            );
        }
    }

    /**
     * Returns to slot 5, the material list, when materials are being moved, otherwise to the slot
     * 4 choice.
     */
    private void voltarParaEquipamentos() {
        if (dadosFechamento.isMovimentaMaterial()) {
            FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                    View.GONE,
                    View.GONE
            );
        } else {
            FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                    View.GONE,
                    View.GONE
            );
        }
    }

    /**
     * Returns to slot 7, the customer list, when customer equipment is being moved, setting the
     * pending flag so a resume lands there, otherwise to the slot 6 choice.
     */
    private void voltarParaEquipamentoCliente() {
        if (dadosFechamento.isMovimentaEquipamentoCliente()) {
            aguardandoEquipamentoCliente = true;
            FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                    View.GONE,
                    View.GONE
            );
        } else {
            FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                    View.GONE,
                    View.GONE
            );
        }
    }

    /**
     * Only acts when the closing needs images that are not yet attached; otherwise nothing changes
     * on screen.
     */
    private void voltarParaImagens() {
        if (fechamento.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
            tirandoFoto = true;
            FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                    View.GONE
            );
        }
    }

    /**
     * Public entry into the movement steps. The first category whose rule is not NAO wins, in the
     * order equipment, material, customer equipment: SIM opens its list, OPCIONAL its choice.
     * Example: equipment NAO and material OPCIONAL give slot 4. With all NAO it goes to slot 8;
     * when the call does not move stock a dialog says so first.
     */
    public void avancarMovimentacao() {
        if (atendimento.getMovimentaEstoqueAtendimento()) {
            if (!this.atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (this.atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    this.dadosFechamento.setMovimentaEquipamento(true);

                    FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                            View.GONE,
                            View.GONE
                    );

                } else {
                    FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                            View.GONE,
                            View.GONE
                    );
                }
            } else if (!this.atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (this.atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    this.dadosFechamento.setMovimentaMaterial(true);
                    carregarMateriais();

                    FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                            View.GONE,
                            View.GONE
                    );
                } else {
                    FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                            View.GONE,
                            View.GONE
                    );
                }

            } else if (!this.atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (this.atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    this.dadosFechamento.setMovimentaEquipamentoCliente(true);
                    carregarEquipamentosCliente();
                    FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                            View.GONE,
                            View.GONE
                    );
                } else {
                    FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                            View.GONE,
                            View.GONE
                    );
                }
            } else {
                FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                        View.GONE,
                        View.GONE
                );
            }
        }else {
            Functions.DialogPers(FechMigraTelefoneActivity.this, "Atendimento marcado para não movimentar estoque.", "Entendi");
            FechMigraTelefoneCardVisibility.setCardsVisibility(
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
                    View.GONE,
                    View.GONE
            );
        }
    }

    /**
     * Fetching is only done without SAP, with the loading dialog shown; with SAP nothing is
     * fetched here.
     */
    public void carregarMateriais() {
        if (!this.login.getIntegraSap()) {
            alertaObtendoMaterial.show();
            SapDispatcher.buscarMateriais(this, login);
        }
    }

    /**
     * Fetches only when both the spinner and the chosen list are empty, so coming back to the step
     * does not fetch again. Uses the SAP or the local contract service with the old contract code,
     * then marks the list as pending.
     */
    public void carregarEquipamentosCliente() {
        if ((this.adapterEquipamentoCliente == null || this.adapterEquipamentoCliente.isEmpty()) &&
                (this.equipamentosCliente == null || this.equipamentosCliente.isEmpty())) {
            alertaEquipamentosCliente.show();

            if (this.login.getIntegraSap())
                ContratoService.buscarEquipamentosClienteSap(FechMigraTelefoneActivity.this, login, atendimento.getCodCliente(), atendimento.getCodContratoAntigo());
            else
                ContratoService.buscarEquipamentosCliente(atendimento.getCodContratoAntigo(), FechMigraTelefoneActivity.this);

            aguardandoEquipamentoCliente = true;
        }
    }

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

    /**
     * Returns the same dialog as getAlertaAnexarImagens.
     */
    public Dialog getAlertaImagens() {
        return alertaAnexarImagens;
    }

    public void setAlertaAnexarImagens(Dialog alertaAnexarImagens) {
        this.alertaAnexarImagens = alertaAnexarImagens;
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

    public File getAssinaturaImagem() {
        return assinaturaImagem;
    }

    public void setAssinaturaImagem(File assinaturaImagem) {
        this.assinaturaImagem = assinaturaImagem;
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

    public Button getFinalizarAtendimento() {
        return finalizarAtendimento;
    }

    public void setAlertaMovimentacaoSap(Dialog alertaMovimentacaoSAP) {
        this.alertaMovimentacaoSap = alertaMovimentacaoSAP;
    }

    public Login getLogin() {
        return login;
    }

    public void setAlertaEquipamentosCliente(Dialog alertaEquipamentosCliente) {
        this.alertaEquipamentosCliente = alertaEquipamentosCliente;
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

    public EquipamentosAutoCompleteAdapter getAdapterEquipamentoTecnico() {
        return adapterEquipamentoTecnico;
    }

    public List<Material> getMateriais() {
        return materiais;
    }

    public void setEquipamentoTecnicoSelecionado(Equipamento equipamentoTecnicoSelecionado) {
        this.equipamentoTecnicoSelecionado = equipamentoTecnicoSelecionado;
    }

    public Date getUltimoProvisionamento() {
        return this.atendimento.getUltimoProvisionamento();
    }

    /**
     * Stores the provisioning date on the call and saves the call at once; the mapping step can
     * then be left.
     */
    public void setUltimoProvisionamento(Date date) {
        this.atendimento.setUltimoProvisionamento(date);
        salvarAtendimento();
        avancarDadosMapeamento.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the card helper's reference to this activity and releases the ButterKnife bindings.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        FechMigraTelefoneCardVisibility.clearContext();
        unbinder.unbind();
    }
}

/*
 * Runs the closing of a support call on one screen. The technician picks a closing type and may
 * record equipment, material and customer-equipment movements, photos, a serial or MAC, an
 * observation and billed services, then reviews a preview, signs when required and sends the
 * result. State lives in four persisted objects keyed by the call code: Etapas for finished steps,
 * DadosFechamento for the data to send, ImagensSalvas for photo and signature paths, and
 * StatusTecnicoAtendimento. Alongside them sit in-memory lists and the flags tirandoFoto, lendoMac
 * and movimentandoEquipamentoCliente. Each avançar/voltar handler picks the next FluxoCards card
 * from the call's movement rules and from whether the call moves stock at all. onPause and
 * onBackPressed persist everything, and montarDadosFechamento builds the payload that
 * enviarFechamento hands to FechamentoApiService.
 */
package br.net.rallazo.Activity.Fechamento.Suporte.Outros;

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
import br.net.rallazo.Activity.Fragment.VerificaEquipamentoFragment;
import br.net.rallazo.Activity.helper.fechamento.instalacao.FechamentoRegras;
import br.net.rallazo.Activity.suporte.dialog.SuporteDialogs;
import br.net.rallazo.Adapter.EquipamentoClienteSelectedListener;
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
import br.net.rallazo.Enum.TipoServicoEnum;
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
import java.util.List;

/**
 * FluxoCards is used statically, so FluxoCards.inicializar in onStart must run before any
 * exibirCards call, and liberar runs in onDestroy. Helpers that receive this activity, such as
 * SuporteDialogs, the spinner listeners and the list adapters, work through the public setters,
 * getters and action methods below rather than through the views.
 */
public class FechSupOutrosActivity extends AppCompatActivity
        implements OnTipoFechamentoSelecionadoListener.Tela, OnCobrancaSelecionadaListener.Tela,
        OnServicoSelecionadoListener.Tela, EquipamentoClienteSelectedListener.Tela, EquipamentosListaAdapter.Tela,
        MateriaisListaAdapter.Tela, EquipamentoClienteAdapter.Tela, CadastraEquipamentoRetirada.Tela {

    @BindView(R.id.dataHoraChegada)
    TextView dataHoraChegada;
    @BindView(R.id.equipamentosLista)
    RecyclerView equipamentosLista;
    @BindView(R.id.materiaisLista)
    RecyclerView materiaisLista;
    @BindView(R.id.servicosLista)
    RecyclerView servicosLista;
    @BindView(R.id.equipamentosClienteLista)
    RecyclerView equipamentosClienteLista;
    @BindView(R.id.serialMacFechamentoInsCon)
    EditText serialMacFechamentoInsCon;
    @BindView(R.id.serialMacFechamento)
    CardView serialMacFechamentoCard;
    @BindView(R.id.groupSimNao)
    RadioGroup groupSimNao;
    @BindView(R.id.simMov)
    RadioButton simMov;
    @BindView(R.id.naoMov)
    RadioButton naoMov;
    @BindView(R.id.groupSimNaoMaterial)
    RadioGroup groupSimNaoMaterial;
    @BindView(R.id.simMovMaterial)
    RadioButton simMovMaterial;
    @BindView(R.id.naoMovMaterial)
    RadioButton naoMovMaterial;
    @BindView(R.id.temMovimentacaoEquipamento)
    CardView temMovimentacaoEquipamentoCard;
    @BindView(R.id.temMovimentacaoMaterial)
    CardView temMovimentacaoMaterialCard;
    @BindView(R.id.equipamentosPreview)
    TextView equipamentosPreview;
    @BindView(R.id.materiaisPreview)
    TextView materiaisPreview;
    @BindView(R.id.observacaoPreview)
    TextView observacaoPreview;
    @BindView(R.id.anexarImagemPreview)
    TextView anexarImagemPreview;
    @BindView(R.id.previewAssinatura)
    ImageView previewAssinatura;
    @BindView(R.id.equipamentosClientePreview)
    TextView equipamentosClientePreview;
    @BindView(R.id.tipoFechamento)
    Spinner tipoFechamento;
    @BindView(R.id.cobrancaServico)
    Spinner cobrancaServico;
    @BindView(R.id.servicoCobranca)
    Spinner servicoCobranca;
    @BindView(R.id.servicoCobrancaLayout)
    LinearLayout servicoCobrancaLayout;
    @BindView(R.id.geraCobrancaLayout)
    LinearLayout geraCobrancaLayout;
    @BindView(R.id.obsFechamentoInsCon)
    EditText obsFechamentoInsCon;
    @BindView(R.id.movimentaEquipamentos)
    CardView movimentaEquipamentosCard;
    @BindView(R.id.movimentaEquipamentosCliente)
    CardView movimentaEquipamentosClienteCard;
    @BindView(R.id.movimentaMateriais)
    CardView movimentaMateriaisCard;
    @BindView(R.id.dadosMapeamento)
    CardView dadosMapeamentoCard;
    @BindView(R.id.imagensFechamento)
    CardView imagensFechamentoCard;
    @BindView(R.id.temMovimentacaoEquipamentoCliente)
    CardView temMovimentacaoEquipamentoClienteCard;
    @BindView(R.id.servicoCobrancaCard)
    CardView servicoCobrancaCard;
    @BindView(R.id.observacaoFechamento)
    CardView observacaoFechamentoCard;
    @BindView(R.id.previewFechamento)
    CardView previewFechamentoCard;
    @BindView(R.id.visualizarOSAssinada)
    CardView visualizarOSAssinadaCard;
    @BindView(R.id.assinaturaFechamento)
    CardView assinaturaFechamentoCard;
    @BindView(R.id.drawer)
    DrawerLayout drawer;
    @BindView(R.id.addImageDocumento)
    LinearLayout addImageDocumento;
    @BindView(R.id.equipamentoCliente)
    Spinner equipamentoCliente;
    @BindView(R.id.equipamentosSpinner)
    AutoCompleteTextView equipamentosAutoComplete;
    @BindView(R.id.groupSimNaoEquiCliente)
    RadioGroup groupSimNaoEquiCliente;
    @BindView(R.id.simMovEquiCliente)
    RadioButton simMovEquiCliente;
    @BindView(R.id.naoMovEquiCliente)
    RadioButton naoMovEquiCliente;
    @BindView(R.id.gridDocumentos)
    GridLayout gridImagens;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.avancarDadosMapeamento)
    Button avancarDadosMapeamento;
    @BindView(R.id.voltarImagem)
    Button voltarImagem;
    @BindView(R.id.voltarSerialMacFechamento)
    Button voltarSerialMacFechamento;
    @BindView(R.id.avancarSerialMacFechamento)
    Button avancarSerialMacFechamento;
    @BindView(R.id.avancarImagem)
    Button avancarImagem;
    @BindView(R.id.avancarEquipamento)
    Button avancarEquipamento;
    @BindView(R.id.voltarMaterial)
    Button voltarMaterial;
    @BindView(R.id.avancarMaterial)
    Button avancarMaterial;
    @BindView(R.id.voltarPreviewFechamento)
    Button voltarPreviewFechamento;
    @BindView(R.id.avancarPreviewFechamento)
    Button avancarPreviewFechamento;
    @BindView(R.id.finalizarAtendimento)
    Button finalizarAtendimento;
    @BindView(R.id.voltarObservacaoFechamento)
    Button voltarObservacaoFechamento;
    @BindView(R.id.avancarObservacaoFechamento)
    Button avancarObservacaoFechamento;
    @BindView(R.id.voltarEquipamentoCliente)
    Button voltarEquipamentoCliente;
    @BindView(R.id.avancarEquipamentoCliente)
    Button avancarEquipamentoCliente;
    @BindView(R.id.avancarTemMovimentacao)
    Button avancarTemMovimentacao;
    @BindView(R.id.voltarTemMovimentacao)
    Button voltarTemMovimentacao;
    @BindView(R.id.avancarTemMovimentacaoEquiCliente)
    Button avancarTemMovimentacaoEquiCliente;
    @BindView(R.id.voltarTemMovimentacaoEquiCliente)
    Button voltarTemMovimentacaoEquiCliente;
    @BindView(R.id.voltarTemMovimentacaoMaterial)
    Button voltarTemMovimentacaoMaterial;
    @BindView(R.id.avancarTemMovimentacaoMaterial)
    Button avancarTemMovimentacaoMaterial;
    @BindView(R.id.verificarEquipamento)
    Button verificarEquipamento;
    @BindView(R.id.criarEquipamento)
    Button criarEquipamento;
    /**
     * Built in carregarEquipamentosCatalogo. adicionaEquipamentoEvent removes a picked item from
     * it and removerEquipamentoRetirada puts it back, so an item is not offered while it sits in
     * equipamentosRetirada.
     */
    private EquipamentosAutoCompleteAdapter equipamentoAutoCompleteAdapter;
    /**
     * Every Dialog field stays null until its setter is called. Each show() or dismiss() below
     * assumes the matching setter has already run.
     */
    private Dialog alertaAnexarImagens;
    private Unbinder unbinder;
    private Dialog alertaPreviewFechamento;
    /**
     * Equipment the technician moves out. configurarListas hands this same reference to
     * EquipamentosListaAdapter, and carregarPreviewDados may replace the field with a new list.
     */
    private List<Equipamento> equipamentosRetirada;
    private List<Material> materiaisSelecionados;
    private List<Servico> servicosSelecionados;
    private List<Servico> servicosDisponiveis;
    private File arquivoAssinatura;
    /**
     * Photos in the same order as their previews in gridImagens. While the camera is open, the
     * entry for the pending shot sits at index quantidadeImagens.
     */
    private List<FotoFechamento> imagensFechamento;
    /**
     * One type string per photo added, checked by ImagemUtil.possuiTiposObrigatorios against the
     * closing type's required types. Duplicates are kept, so deleting one photo of a type still
     * leaves the type counted if another photo of it remains.
     */
    private List<String> tiposImagensEnviadas;
    /**
     * Number of previews in gridImagens. It also serves as the index where the next photo's
     * FotoFechamento is expected in imagensFechamento.
     */
    private int quantidadeImagens;
    /**
     * When quantidadeImagens reaches 6, addImageDocumento is hidden. excluirImagem makes it
     * visible again.
     */
    private final int maxImagens = 6;
    /**
     * Set when a signature file exists. Together with assinaturaAtiva it decides whether
     * atualizarBotoesFluxo and montarDadosFechamento open the signature screen by themselves.
     */
    private boolean assinado = false;
    /**
     * Spinner position of the closing type. carregarFechamentos derives it from the saved code and
     * selecionarTipoFechamento overwrites it.
     */
    private Integer posicaoFechamento;
    private Dialog alertaFechamento;
    private Dialog alertaAtualizando;
    private Dialog alertaAnexarAssinatura;
    /**
     * Last chosen position of the cobrança spinner. carregarFechamentos uses it when
     * DadosFechamento has no saved position, and getCobrancaAnterior reports 0 while it is null.
     */
    private Integer cobrancaAnterior;
    private Login login;
    private Atendimento atendimento;
    private Fechamento fechamento;
    private Etapas etapas;
    private StatusTecnicoAtendimento statusTecnico;
    /**
     * Types listed in the photo-type dialog. They default to Functions.getTiposImagensPadroes and
     * can be replaced through setTiposImagens.
     */
    private List<String> tiposImagens = Functions.getTiposImagensPadroes();
    /**
     * Carries the chosen type from onGaleriaClick to onActivityResult, because the gallery result
     * itself has no type.
     */
    private String tipoImagemAtual;
    private DadosFechamento dadosFechamento;
    private Dialog alertaObtendoEquipamento;
    private Dialog alertaObtendoMaterial;
    private Dialog alertaMovimentacaoSap;
    private Dialog alertaObtendoAssinatura;
    private Equipamento equipamentoSelecionado;
    private Equipamento equipamentoClienteSelecionado;
    /**
     * Marks that a barcode read was started. onActivityResult only parses a COD_BARRAS result
     * while it is true, and atualizarBotoesFluxo uses it to resume the equipment-list slot.
     */
    private boolean lendoMac = false;
    /**
     * Marks the photo step as active. atualizarBotoesFluxo resumes the image slot when it is true,
     * and carregarImagensSalvas clears it once every saved photo is marked as sent.
     */
    private boolean tirandoFoto = false;
    private boolean aguardandoRetorno = false;
    private ImagensSalvas imagensSalvas;
    private List<Equipamento> equipamentosClienteSelecionados;
    private Dialog alertaEquipamentosCliente;
    private ArrayAdapter<Equipamento> equipamentoClienteSpinnerAdapter;
    /**
     * True while a signature has been loaded or captured. assinarNovamenteEvent and the automatic
     * signature openings are skipped while it is set.
     */
    private boolean assinaturaAtiva = false;
    /**
     * Marks that the customer-equipment list step is open. atualizarBotoesFluxo resumes it, and
     * onActivityResult does not switch to the photo step while it is set.
     */
    private boolean movimentandoEquipamentoCliente = false;

    /**
     * The count starts at zero. carregarImagensSalvas rebuilds it from the saved photos each time
     * onStart runs.
     */
    public FechSupOutrosActivity() {
        quantidadeImagens = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before ButterKnife.bind, and bind must come before
        // setSupportActionBar, which needs the bound toolbar.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fech_sup_outros);

        // Keeps the screen on for the whole closing flow. onBackPressed clears the flag before
        // leaving.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        unbinder = ButterKnife.bind(this);
        setSupportActionBar(toolbar);

        login = LoginRepository.buscar();
        // The extra falls back to 0 when absent. AtendimentoRepository.buscar then decides whether
        // a call exists for that code.
        Long codAtendimento = getIntent().getLongExtra(ConstanteEnum.COD_ATENDIMENTO.getValor(), 0);
        atendimento = AtendimentoRepository.buscar(codAtendimento);
        // With no usable call, the screen is closed and the rest of onCreate is skipped.
        if (atendimento == null || atendimento.getCodAtendimento() == null) {
            finish();
            return;
        }

        // All lists are created before configurarListas because that method hands these references
        // to the RecyclerView adapters.
        equipamentosRetirada = new ArrayList<>();
        materiaisSelecionados = new ArrayList<>();
        servicosDisponiveis = new ArrayList<>();
        servicosSelecionados = new ArrayList<>();
        imagensFechamento = new ArrayList<>();
        equipamentosClienteSelecionados = new ArrayList<>();
        configurarListas();
        tiposImagensEnviadas = new ArrayList<>();
        // The cobrança and service-choice layouts start hidden. Other code decides when they
        // appear.
        geraCobrancaLayout.setVisibility(View.GONE);
        servicoCobrancaLayout.setVisibility(View.GONE);
        criarEquipamento.setVisibility(View.VISIBLE);
        verificarEquipamento.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs again whenever the screen returns to the foreground, for example after the
        // camera or gallery. Every step below must therefore tolerate being repeated.
        FluxoCards.inicializar(this);
        SuporteDialogs.showDialogs(this);
        SapDispatcher.sincronizarDados(this, login);
        // Etapas is reloaded from storage on every onStart. A new record turns ativarPlano on
        // unless the contract status is null or equals the AGUARDANDO_INSTALACAO value, and it is
        // saved at once.
        etapas = EtapasRepository.buscar(atendimento.getCodAtendimento());
        if (etapas == null) {
            etapas = new Etapas(atendimento.getCodAtendimento());
            etapas.setAtivarPlano(atendimento.getStatusContrato() != null && !atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor()));
            salvarEtapas();
        }
        // Must run after etapas is loaded, because it reads and saves etapas.getAnexarImagem.
        carregarImagensSalvas();

        // A DadosFechamento created here is not saved until a later salvarDadosFechamento call.
        dadosFechamento = DadosFechamentoRepository.buscar(atendimento.getCodAtendimento());
        if (dadosFechamento == null) {
            dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }
        // carregarDataChegada needs dadosFechamento for its observation fallback, and
        // carregarFechamentos needs both etapas and dadosFechamento, so both must come after the
        // loads above.
        carregarDataChegada();
        carregarFechamentos();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists the call, steps, closing data and photo list, then records the signature path.
        // salvarAssinaturaArquivo saves ImagensSalvas a second time, so the signature path is
        // stored too.
        salvarAtendimento();
        salvarEtapas();
        salvarDadosFechamento();
        salvarImagensSalvas();
        salvarAssinaturaArquivo();
    }


    /**
     * Restores saved photos and the signature from ImagensSalvas. A missing record is created and
     * saved empty.
     */
    private void carregarImagensSalvas() {
        imagensSalvas = ImagensSalvasRepository.buscar(atendimento.getCodAtendimento());
        if (imagensSalvas == null) {
            imagensSalvas = new ImagensSalvas(atendimento.getCodAtendimento());
            salvarImagensSalvas();
        } else {
            // A blank or missing path leaves the signature state untouched. A file that loads
            // marks the call as signed and shows the preview.
            if (imagensSalvas.getCaminhoAssinatura() != null && !imagensSalvas.getCaminhoAssinatura().trim().equals("")) {
                File file = ImagemUtil.obterArquivo(imagensSalvas.getCaminhoAssinatura());
                arquivoAssinatura = file;
                if (arquivoAssinatura != null) {
                    assinado = true;
                    assinaturaAtiva = true;
                    previewAssinatura.setImageBitmap(BitmapFactory.decodeFile(arquivoAssinatura.getAbsolutePath()));
                }
            }
            // Skipped once etapas says the images are attached. Otherwise every saved entry is
            // re-examined and its processing mark cleared.
            if (!etapas.getAnexarImagem() && imagensSalvas.getImagens() != null) {
                boolean fotosEnviadas = true;
                // fotosEnviadas ends true only for a non-empty list in which every entry is marked
                // as sent. For example, three entries with one unsent give false.
                if (imagensSalvas.getImagens().size() <= 0) {
                    fotosEnviadas = false;
                }
                for (ImagemSalva caminho : imagensSalvas.getImagens()) {
                    caminho.setProcessando(false);
                    if (!caminho.isEnviada()) {
                        fotosEnviadas = false;
                    }
                    // Entries whose path is the literal text "null" still count toward
                    // fotosEnviadas but get no preview.
                    if (!caminho.getCaminho().equalsIgnoreCase("null")) {
                        File imagem = ImagemUtil.obterArquivo(caminho.getCaminho());
                        if (imagem != null) {
                            boolean permitido = true;
                            // Because onStart repeats this loop after each return to the screen,
                            // photos already in imagensFechamento are skipped by file name so they
                            // are not added twice.
                            for (FotoFechamento temp : imagensFechamento) {
                                if (temp.getArquivo().getName().equals(imagem.getName())) {
                                    permitido = false;
                                    break;
                                }
                            }
                            if (permitido) {
                                String tipo;
                                // The type is the text before the first underscore of the file
                                // name, so "FRENTE_1.jpg" gives "FRENTE". split drops trailing
                                // empty strings, so only a name made entirely of underscores
                                // yields an empty array and falls back to "PADRAO".
                                if (imagem.getName().split("_").length >= 1) {
                                    tipo = imagem.getName().split("_")[0];
                                } else {
                                    tipo = "PADRAO";
                                }
                                // The FotoFechamento must be appended before
                                // adicionarPreviewImagem, which reads imagensFechamento at index
                                // quantidadeImagens, and the counter is bumped only afterwards.
                                imagensFechamento.add(new FotoFechamento(imagem, tipo, caminho.isEnviada()));
                                tiposImagensEnviadas.add(tipo);
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // Decodes at one quarter of the width and height before scaling to
                                // an 80×80 thumbnail, which keeps the full-size bitmap out of
                                // memory.
                                options.inSampleSize = 4;
                                Bitmap compressed = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(caminho.getCaminho(),
                                        options), 80, 80, true);
                                adicionarPreviewImagem(compressed, quantidadeImagens);
                                quantidadeImagens++;
                                if (quantidadeImagens >= maxImagens) {
                                    addImageDocumento.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
                // Leaves the photo step once everything is sent, or while customer equipment is
                // being moved. The result is saved to Etapas so later steps know whether images
                // are done.
                if (movimentandoEquipamentoCliente || fotosEnviadas) {
                    tirandoFoto = false;
                }
                etapas.setAnexarImagem(fotosEnviadas);
                salvarEtapas();
            }
        }
    }

    /**
     * Does nothing until a signature file exists. Otherwise it stores the file's absolute path and
     * persists ImagensSalvas.
     */
    public void salvarAssinaturaArquivo() {
        if (arquivoAssinatura != null) {
            imagensSalvas.setCaminhoAssinatura(arquivoAssinatura.getAbsolutePath());
            salvarImagensSalvas();
        }
    }

    private void salvarImagensSalvas() {
        ImagensSalvasRepository.salvar(imagensSalvas);
    }

    /**
     * Saves everything except the signature path before clearing the keep-screen-on flag.
     * NavUtils.navigateUpFromSameTask goes to the parent activity declared for this one in the
     * manifest.
     */
    @Override
    public void onBackPressed() {
        salvarAtendimento();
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
        // Finishes without saving here. The onPause that follows finish still persists the state.
        // Returning true marks every item as handled.
        if (item.getItemId() == R.id.menu_return) {
            finish();
        }
        return true;
    }

    /**
     * Fills the closing-type spinner from the call's closing types and restores the selections for
     * both spinners.
     */
    private void carregarFechamentos() {
        List<Fechamento> fechamentoList = atendimento.getFechamentos();
        List<String> listFechamento = new ArrayList<>();
        for (Fechamento item : fechamentoList) {
            listFechamento.add(item.getDescricaoFechamento());
            // After the closing has been confirmed, the saved code picks the matching entry. For
            // types with codes [10, 20] and a saved code of 20, posicaoFechamento becomes 1 and
            // fechamento becomes the second type.
            if (etapas.getFechamento() && dadosFechamento.getCodFechamento() != null) {
                if (item.getCodFechamento().longValue() == dadosFechamento.getCodFechamento().longValue()) {
                    posicaoFechamento = listFechamento.size() - 1;
                    fechamento = item;
                }
            }
        }
        // The listener is attached before the adapter, so the setSelection calls below reach it.
        tipoFechamento.setOnItemSelectedListener(new OnTipoFechamentoSelecionadoListener(this));
        ArrayAdapter<String> adapterTipoFechamento = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, listFechamento);
        adapterTipoFechamento.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        tipoFechamento.setAdapter(adapterTipoFechamento);
        if (posicaoFechamento != null) {
            tipoFechamento.setSelection(posicaoFechamento);
        }
        // Once the closing is confirmed, the spinner is locked on the saved type. A saved
        // getPosicaoTipoFechamento is applied last and wins over both earlier selections.
        if (etapas.getFechamento() && posicaoFechamento != null) {
            tipoFechamento.setSelection(posicaoFechamento);
            tipoFechamento.setEnabled(false);
        }
        if (dadosFechamento.getPosicaoTipoFechamento() != null) {
            tipoFechamento.setSelection(dadosFechamento.getPosicaoTipoFechamento());
        }
        cobrancaServico.setOnItemSelectedListener(new OnCobrancaSelecionadaListener(this, login.getNomeTecnico()));
        ArrayAdapter<String> adapterCobrancaServico = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, getResources().getStringArray(R.array.sim_nao));
        adapterCobrancaServico.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        cobrancaServico.setAdapter(adapterCobrancaServico);
        // Priority is the saved position, then cobrancaAnterior, then a default of position 1 when
        // the call generates a visit charge and position 2 otherwise.
        if (dadosFechamento.getPosicaoCobranca() != null) {
            cobrancaAnterior = dadosFechamento.getPosicaoCobranca();
            cobrancaServico.setSelection(cobrancaAnterior);
        } else if (cobrancaAnterior != null) {
            cobrancaServico.setSelection(cobrancaAnterior);
        } else {
            cobrancaServico.setSelection(atendimento.getGeraCobrancaVisitaUpgradeDowngrade() ? 1 : 2);
        }
        // The cobrança choice is locked only when the closing is confirmed and a position was
        // saved.
        if (etapas.getFechamento() && dadosFechamento.getPosicaoCobranca() != null) {
            cobrancaServico.setEnabled(false);
        }
    }

    /**
     * The spinner lists atendimento.getServicos in the same order, so a position chosen there
     * indexes that same list in selecionarServico.
     */
    public void carregarServicos() {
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

    /**
     * Makes two chained requests. The token read from the first callback's response goes into the
     * service search, together with the code of whatever fechamento is current when that callback
     * runs. An unsuccessful response or a failure in either request shows a toast.
     */
    private void buscarServicosSap() {
        Call<ApiResponse> retornoToken = AutenticacaoApi.obterToken();
        retornoToken.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    Toast.makeText(FechSupOutrosActivity.this, getString(R.string.erro_buscar_servicos), Toast.LENGTH_LONG).show();
                    return;
                }
                Call<BuscaServicosResponse> retornoCall = BuscaServicosApi.buscarServicos(fechamento.getCodFechamento(), response.body().getToken());
                retornoCall.enqueue(new Callback<BuscaServicosResponse>() {
                    @Override
                    public void onResponse(Call<BuscaServicosResponse> call, Response<BuscaServicosResponse> resposta) {
                        // Runs only when the second response is successful and its body is not
                        // null.
                        if (resposta.isSuccessful() && resposta.body() != null) {
                            etapas.setSerialVenda(false);
                            BuscaServicosResponse responseServicos = resposta.body();
                            // servicosDisponiveis is cleared and refilled in place rather than
                            // replaced, because ServicosListaAdapter was given this same list in
                            // configurarListas.
                            servicosDisponiveis.clear();
                            for (Servico servico : responseServicos.getServicos()) {
                                servico.setSelecionado(false);
                                servicosDisponiveis.add(servico);
                            }
                            // serialVenda becomes true when any returned service has getIsVenda
                            // equal to "1". It then routes later steps through the serial/MAC
                            // card. The flag is stored with the next salvarEtapas.
                            for (Servico servico : responseServicos.getServicos()) {
                                if (servico.getIsVenda().equals("1")) {
                                    etapas.setSerialVenda(true);
                                    break;
                                }
                            }
                            // The returned services replace the call's list, so carregarServicos
                            // rebuilds the spinner from them after atualizarBotoesFluxo has
                            // redrawn the cards.
                            atendimento.setServicos(responseServicos.getServicos());
                            atualizarBotoesFluxo();
                            carregarServicos();
                        } else {
                            Toast.makeText(FechSupOutrosActivity.this, getString(R.string.erro_buscar_servicos), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<BuscaServicosResponse> call, Throwable t) {
                        Toast.makeText(FechSupOutrosActivity.this, getString(R.string.erro_buscar_servicos), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Toast.makeText(FechSupOutrosActivity.this, getString(R.string.erro_buscar_servicos), Toast.LENGTH_LONG).show();
            }
        });
    }

    public void selecionarServico(Integer posicao) {
        // posicao must index atendimento.getServicos, which holds because carregarServicos builds
        // the spinner from that same list in order.
        dadosFechamento.setIdServico(atendimento.getServicos().get(posicao).getIdServico());
    }

    /**
     * Chooses the source list in order: the given PatrimonioTecnico's equipment when present, then
     * the technician's stock filtered by the call's SAP branch when SAP is integrated, otherwise
     * all of the technician's stock.
     */
    public void carregarEquipamentosCatalogo(PatrimonioTecnico patrimonioTecnico) {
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
            equipamentoAutoCompleteAdapter = new EquipamentosAutoCompleteAdapter(this, android.R.layout.simple_list_item_1, equipamentos);
            equipamentosAutoComplete.setAdapter(equipamentoAutoCompleteAdapter);
            equipamentosAutoComplete.setThreshold(1); //will start working from first character
            equipamentosAutoComplete.setOnItemClickListener((parent, view, position, id) -> onEquipamentoSelecionado(parent, view, position, id)
            );
        }
        // The loading dialog is dismissed even when the autocomplete view is null. Any exception
        // from dismiss is only printed.
        if (alertaObtendoEquipamento != null) {
            try {
                alertaObtendoEquipamento.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Picking a suggestion adds it at once, through the same validation as the add button.
     */
    private void onEquipamentoSelecionado(AdapterView<?> parent, View view, int position, long id) {
        equipamentoSelecionado = equipamentoAutoCompleteAdapter.getItem(position);
        adicionaEquipamentoEvent();
    }

    private void carregarDataChegada() {
        // A missing status record is created with the current date and time as the arrival. It is
        // not saved here.
        statusTecnico = StatusTecnicoRepository.buscar(atendimento.getCodAtendimento());
        if (statusTecnico == null) {
            statusTecnico = new StatusTecnicoAtendimento(atendimento.getCodAtendimento(), DataUtil.agora());
        }
        dataHoraChegada.setText(DataUtil.formatarDataHora(statusTecnico.getInicioAtividade()));
        // Text already typed is kept. Otherwise the field is filled with the saved non-blank
        // DadosFechamento observation, then the call's own observation, then an empty string.
        String observacaoAtual = obsFechamentoInsCon.getText().toString().trim();
        if (observacaoAtual.equals("")) {
            obsFechamentoInsCon.setText(dadosFechamento.getObservacao() != null && !dadosFechamento.getObservacao().trim().equals("") ? dadosFechamento.getObservacao() : atendimento.getObservacao() != null
                    ? atendimento.getObservacao() : "");
        }
    }

    /**
     * Fills the preview from the in-memory lists rather than from storage. Each item is followed
     * by " \n", so items "E1" and "E2" give "E1 \nE2 \n".
     */
    public void atualizarPreviewFechamento() {
        try {
            anexarImagemPreview.setText((etapas.getAnexarImagem() ? ConstanteEnum.SIM : ConstanteEnum.NAO).getValor());
            String equi = "";
            String mat = "";
            String equiCli = "";
            for (Equipamento equipamento : equipamentosRetirada) {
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
            observacaoPreview.setText(obsFechamentoInsCon.getText());
        } catch (Exception e) {
            observacaoPreview.setText(obsFechamentoInsCon.getText());
        }
    }

    /**
     * Rebuilds the preview from the persisted DadosFechamento. It locks both spinners because the
     * closing has already been assembled.
     */
    private void carregarPreviewDados() {
        String equiCli = "";
        try {
            // Falls back to an empty Fechamento when no closing type matches the saved code. Its
            // description then matches no spinner entry.
            Fechamento fechamentoSelecionado = new Fechamento();
            for (Fechamento fech : atendimento.getFechamentos()) {
                if (fech.getCodFechamento().longValue() == dadosFechamento.getCodFechamento().longValue()) {
                    fechamentoSelecionado = fech;
                    break;
                }
            }
            // Finds the spinner position whose text equals the description. The cobrança position
            // is restored only for closing types that generate a visit charge.
            int index = 0;
            while (index < tipoFechamento.getAdapter().getCount()) {
                if (tipoFechamento.getAdapter().getItem(index).toString().equals(fechamentoSelecionado.getDescricaoFechamento())) {
                    break;
                }
                index++;
            }
            tipoFechamento.setSelection(index);
            if (fechamentoSelecionado.getGeraCobrancaVisita()){
                cobrancaServico.setSelection(dadosFechamento.getPosicaoCobranca());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        tipoFechamento.setEnabled(false);
        cobrancaServico.setEnabled(false);
        try {
            anexarImagemPreview.setText((etapas.getAnexarImagem() ? ConstanteEnum.SIM : ConstanteEnum.NAO).getValor());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Without SAP only the codes are stored, so equipment and materials are looked up
            // again by code. With SAP the stored object lists are used directly. Either way the
            // field references are replaced, and the lists given to the RecyclerView adapters in
            // configurarListas are not updated here.
            if (!login.getIntegraSap()) {
                if (dadosFechamento.getMovimentacaoEquipamentos() != null) {
                    long[] codProdutos = new long[dadosFechamento.getMovimentacaoEquipamentos().size()];
                    for (int i = 0; i < codProdutos.length; i++) {
                        // Entries with a null product code stay 0 in the array, the default for a
                        // long array.
                        if (dadosFechamento.getMovimentacaoEquipamentos().get(i).getCodProduto() != null) {
                            codProdutos[i] = dadosFechamento.getMovimentacaoEquipamentos().get(i).getCodProduto();
                        }
                    }
                    equipamentosRetirada = EquipamentoRepository.buscarPorCodigos(codProdutos);
                }
                if (dadosFechamento.getMovimentacaoMateriais() != null) {
                    long[] codMateriais = new long[dadosFechamento.getMovimentacaoMateriais().size()];
                    for (int i = 0; i < codMateriais.length; i++) {
                        codMateriais[i] = dadosFechamento.getMovimentacaoMateriais().get(i).getCodMaterial();
                    }
                    materiaisSelecionados = MaterialDao.buscarPorCodigos(codMateriais);
                    // Quantities live only in the movement records, so each looked-up material
                    // gets the quantity of the first record with the same code.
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
                equipamentosRetirada = dadosFechamento.getEquipamentos();
                materiaisSelecionados = dadosFechamento.getMateriais();
            }
            String equi = "";
            String mat = "";
            for (Equipamento equipamento : equipamentosRetirada) {
                equi = equi.concat(String.format("%s \n", equipamento.toString()));
            }
            for (Material material : materiaisSelecionados) {
                mat = mat.concat(String.format("%s \n", material.toString()));
            }
            // With SAP each saved customer equipment is listed. Without SAP each saved movement
            // contributes its product code.
            if (login.getIntegraSap()) {
                equipamentosClienteSelecionados = dadosFechamento.getEquipamentosCliente();
                if (equipamentosClienteSelecionados != null) {
                    for (Equipamento equipamento : equipamentosClienteSelecionados) {
                        equiCli = equiCli.concat(String.format("%s \n", equipamento.toString()));
                    }
                }
            } else if (dadosFechamento.getMovimentacaoEquipamentosCliente() != null) {
                for (MovimentacaoEquipamento equipamento : dadosFechamento.getMovimentacaoEquipamentosCliente()) {
                    equiCli = equiCli.concat(String.format("%s \n", equipamento.getCodProduto()));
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
     * Shows the rebuilt preview as the last step. It rewires the forward button to send directly,
     * and setOnClickListener replaces any earlier listener on that button. The back button is
     * hidden and only slot 9 is shown.
     */
    public void exibirPreviewFinal() {
        carregarPreviewDados();
        FluxoCards.definirTextoFinalizar(getString(R.string.finalziar_atendimento));
        avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
        avancarPreviewFechamento.setOnClickListener((View view) -> onPreviewConfirmado(view));
        voltarPreviewFechamento.setVisibility(View.GONE);
        FluxoCards.exibirCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
    }

    private void onPreviewConfirmado(View view) {
        enviarFechamento();
    }


    /**
     * Persists the chosen position at once, then resolves the Fechamento by description. With
     * duplicate descriptions the first one wins, and with no match fechamento keeps its previous
     * value.
     */
    public void selecionarTipoFechamento(Integer posicao) {
        posicaoFechamento = posicao;
        dadosFechamento.setPosicaoTipoFechamento(posicao);
        salvarDadosFechamento();
        String tipo = tipoFechamento.getItemAtPosition(posicao).toString();
        Fechamento anterior = fechamento;
        for (Fechamento item : atendimento.getFechamentos()) {
            if (item.getDescricaoFechamento().equals(tipo)) {
                fechamento = item;
                break;
            }
        }
        if (anterior != null && !anterior.getCodFechamento().equals(fechamento.getCodFechamento())) {
            servicosSelecionados.clear();
            servicosLista.getAdapter().notifyDataSetChanged();
        }
        // The cards are redrawn for the new type before the service search, whose result calls
        // atualizarBotoesFluxo again.
        atualizarBotoesFluxo();
        buscarServicosSap();
    }

    /**
     * Decides which card to show for the current fechamento, which must not be null. Order of
     * checks: a closing code of -100 hides all slots, a signed OS shows slot 11, stock-moving
     * types resume their step or final preview, and other types go through serial/observation.
     */
    private void atualizarBotoesFluxo() {
        // Cada argumento define a visibilidade de uma etapa do fluxo (0 = visível, 8 = oculta)
        if (fechamento.getCodFechamento().longValue() == -100L) {
            FluxoCards.exibirCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        } else if (etapas.getOsAssinada()) {
            FluxoCards.exibirCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0);
        } else if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            // After the closing has been confirmed, the preview is rebuilt from storage. A
            // required signature that is missing opens the signature screen after 10 ms, so that
            // it runs after the current card change.
            if (etapas.getFechamento()) {
                carregarPreviewDados();
                if (fechamento.getAssinaturaDigitalObrigatoria()) {
                    if (!etapas.getAssinatura()) {
                        if (!assinado && !assinaturaAtiva) {
                            new Handler().postDelayed(() -> abrirAssinatura(), 10);
                        }
                        FluxoCards.exibirCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8);
                    } else {
                        FluxoCards.definirTextoFinalizar(getString(R.string.finalziar_atendimento));
                        avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                        avancarPreviewFechamento.setOnClickListener((View view) -> finalizarComAssinatura(view));
                        voltarPreviewFechamento.setVisibility(View.GONE);
                        FluxoCards.exibirCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
                    }
                } else {
                    FluxoCards.definirTextoFinalizar(getString(R.string.finalziar_atendimento));
                    avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                    avancarPreviewFechamento.setOnClickListener((View view) -> finalizarSemAssinatura(view));
                    voltarPreviewFechamento.setVisibility(View.GONE);
                    FluxoCards.exibirCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
                }
            } else {
                // Before confirmation, the step is resumed from the flags in this priority: photos
                // (slot 1), customer equipment (slot 7), MAC reading (slot 3), otherwise slot 0.
                if (tirandoFoto) {
                    FluxoCards.exibirCards(8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
                } else if (movimentandoEquipamentoCliente) {
                    FluxoCards.exibirCards(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
                } else if (lendoMac) {
                    FluxoCards.exibirCards(8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8);
                } else {
                    FluxoCards.exibirCards(0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
                }
            }
        } else {
            // For closing types that do not move stock, serialVenda picks between the serial/MAC
            // card and the observation card unless a photo is in progress.
            // definirVisibilidadeEtapas then hides step 8 and keeps the rest.
            if (!etapas.getFechamento()) {
                if (!tirandoFoto) {
                    if (etapas.getSerialVenda()) {
                        FluxoCards.exibirCard(FluxoCards.CardFluxo.SerialMacFechamentoCard.getIndice());
                    } else {
                        FluxoCards.exibirCard(FluxoCards.CardFluxo.ObservacaoFechamento.getIndice());
                    }
                } else {
                    FluxoCards.exibirCards(8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
                }
                FluxoCards.definirVisibilidadeEtapas(0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0);
                FluxoCards.definirTextoFinalizar(getString(R.string.finalziar_atendimento));
                avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
            } else {
                // A confirmed closing without a signed OS shows the preview, and its forward
                // button sends the data.
                if (!etapas.getOsAssinada()) {
                    carregarPreviewDados();
                    FluxoCards.definirTextoFinalizar(getString(R.string.finalziar_atendimento));
                    avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                    avancarPreviewFechamento.setOnClickListener((View view) -> finalizarPreview(view));
                    voltarPreviewFechamento.setVisibility(View.GONE);
                    FluxoCards.exibirCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
                } else {
                    FluxoCards.exibirCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0);
                }
            }
        }
    }

    private void abrirAssinatura() {
        AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
    }

    /**
     * finalizarComAssinatura, finalizarSemAssinatura and finalizarPreview all end in
     * enviarFechamento. They differ only in which branch of atualizarBotoesFluxo wired them.
     */
    private void finalizarComAssinatura(View view) {
        enviarFechamento();
    }

    private void finalizarSemAssinatura(View view) {
        enviarFechamento();
    }

    private void finalizarPreview(View view) {
        enviarFechamento();
    }

    /**
     * Each RecyclerView gets its own LinearLayoutManager, because a layout manager cannot be
     * attached to two RecyclerViews at once. The adapters receive the list fields as they are at
     * this moment.
     */
    private void configurarListas() {
        equipamentosLista.setAdapter(new EquipamentosListaAdapter(equipamentosRetirada, this));
        RecyclerView.LayoutManager layout = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        equipamentosLista.setLayoutManager(layout);

        materiaisLista.setAdapter(new MateriaisListaAdapter(materiaisSelecionados, this));
        RecyclerView.LayoutManager layout2 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        materiaisLista.setLayoutManager(layout2);

        equipamentosClienteLista.setAdapter(new EquipamentoClienteAdapter(this.equipamentosClienteSelecionados, this));
        RecyclerView.LayoutManager layout3 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        equipamentosClienteLista.setLayoutManager(layout3);

        servicosLista.setAdapter(new ServicosListaAdapter(servicosSelecionados, this, servicosDisponiveis));
        RecyclerView.LayoutManager layout4 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        servicosLista.setLayoutManager(layout4);
    }

    @OnClick(R.id.avancarDadosMapeamento)
    public void avancarDadosMapeamentoEvent() {
        // Marks the mapping step done and persists it. The next step is the image slot when the
        // closing type requires visit images that are not yet attached, otherwise
        // avancarProximaEtapa.
        etapas.setDadosMapeamento(true);
        salvarEtapas();
        salvarDadosFechamento();
        if (fechamento.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
            FluxoCards.exibirCards(8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        } else {
            avancarProximaEtapa();
        }
    }

    @OnClick(R.id.voltarImagem)
    public void voltarImagemEvent() {
        // Going back from images leads to serial/MAC or observation for types that do not move
        // stock, and to slot 0 for those that do. Clearing tirandoFoto stops atualizarBotoesFluxo
        // from resuming the photo step.
        if (!FechamentoRegras.permiteMovimentacao(fechamento)) {
            if (etapas.getSerialVenda()) {
                FluxoCards.exibirCard(FluxoCards.CardFluxo.SerialMacFechamentoCard.getIndice());
            } else {
                FluxoCards.exibirCard(FluxoCards.CardFluxo.ObservacaoFechamento.getIndice());
            }
        } else {
            FluxoCards.exibirCards(0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        }
        tirandoFoto = false;
    }

    @OnClick(R.id.avancarImagem)
    public void avancarImagemEvent() {
        // Photos must cover every type the closing type lists as required, judged from
        // tiposImagensEnviadas.
        boolean permitido = ImagemUtil.possuiTiposObrigatorios(fechamento.getImagensFechamento(), tiposImagensEnviadas);
        if (fechamento.getImagensConclusaoVisita() && permitido) {
            // With photos to send, the forward button is hidden and the upload dialog shown while
            // SapDispatcher sends them. getBotaoAvancarImagem exposes the button to code outside
            // this class. With required images but no photos, the flow simply advances.
            if (imagensFechamento.size() > 0) {
                avancarImagem.setVisibility(View.GONE);
                alertaAnexarImagens.show();
                SapDispatcher.enviarImagens(this, login, atendimento, imagensFechamento);
            } else {
                avancarProximaEtapa();
            }
        } else if (fechamento.getImagensConclusaoVisita() && !permitido) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_todos_tipos_imagens));
        } else if (!fechamento.getImagensConclusaoVisita() && imagensFechamento.size() > 0) {
            avancarImagem.setVisibility(View.GONE);
            alertaAnexarImagens.show();
            SapDispatcher.enviarImagens(this, login, atendimento, imagensFechamento);
        } else if (!fechamento.getImagensConclusaoVisita()) {
            tirandoFoto = false;
            if (FechamentoRegras.permiteMovimentacao(fechamento)) {
                avancarProximaEtapa();
            } else {
                atualizarPreviewFechamento();
                FluxoCards.exibirCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
            }
        } else {
            atualizarPreviewFechamento();
            FluxoCards.exibirCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
        }
    }

    @OnClick(R.id.voltarEquipamento)
    public void voltarEquipamentoEvent() {
        lendoMac = false;
        // An OPCIONAL equipment rule returns to the yes/no question in slot 2. Any other rule goes
        // back to the image step.
        if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            FluxoCards.exibirCards(8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        } else {
            mostrarEtapaImagens();
        }
    }

    @OnClick(R.id.avancarEquipamento)
    public void avancarEquipamentoEvent() {
        // At least one piece of equipment is required unless the call already has a DocEntry.
        if (equipamentosRetirada.size() < 1 && atendimento.getDocEntry() == null) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_equipamento_alert));
        } else {
            lendoMac = false;
            // The flag is stored with the next salvarDadosFechamento, such as the one in onPause.
            dadosFechamento.setMovimentaEquipamento(true);
            if (atendimento.getMovimentaEstoqueAtendimento()) {
                // Rules are compared by name, ignoring case. NAO skips a step, SIM opens its list
                // and loads the data, and any other value shows the yes/no question. For example,
                // material NAO with customer equipment SIM loads the contract equipment and shows
                // slot 7.
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                        if (etapas.getSerialVenda()) {
                            FluxoCards.exibirCard(FluxoCards.CardFluxo.SerialMacFechamentoCard.getIndice());
                        } else {
                            FluxoCards.exibirCard(FluxoCards.CardFluxo.ObservacaoFechamento.getIndice());
                        }
                    } else {
                        if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                            dadosFechamento.setMovimentaEquipamentoCliente(true);
                            abrirMovimentacaoEquipamentoCliente();

                            FluxoCards.exibirCards(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
                        } else {
                            FluxoCards.exibirCards(8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
                        }
                    }
                } else {
                    if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                        dadosFechamento.setMovimentaMaterial(true);
                        abrirMovimentacaoMaterial();
                        FluxoCards.exibirCards(8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8);
                    } else {
                        FluxoCards.exibirCards(8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8);
                    }
                }
            } else {
                if (etapas.getSerialVenda()) {
                    FluxoCards.exibirCard(FluxoCards.CardFluxo.SerialMacFechamentoCard.getIndice());
                } else {
                    FluxoCards.exibirCard(FluxoCards.CardFluxo.ObservacaoFechamento.getIndice());
                }
            }
        }
    }

    @OnClick(R.id.voltarMaterial)
    public void voltarMaterialEvent() {
        // With an OPCIONAL material rule, back leads to the material question in slot 4. Otherwise
        // it goes to the equipment step when that rule is not NAO, or else to images.
        if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            FluxoCards.exibirCards(8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8);
        } else {
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                mostrarEtapaEquipamento();
            } else {
                mostrarEtapaImagens();
            }
        }
    }

    @OnClick(R.id.avancarMaterial)
    public void avancarMaterialEvent() {
        if (atendimento.getMovimentaEstoqueAtendimento()) {
            // At least one material is required unless the call already has a DocEntry. After
            // that, the customer-equipment rule decides between serial/observation, the list in
            // slot 7 and the question in slot 6.
            if (materiaisSelecionados.size() < 1 && atendimento.getDocEntry() == null) {
                Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_material_alert));
            } else {
                if (atendimento.getMovimentaEstoqueAtendimento()) {
                    if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                        if (etapas.getSerialVenda()) {
                            FluxoCards.exibirCard(FluxoCards.CardFluxo.SerialMacFechamentoCard.getIndice());
                        } else {
                            FluxoCards.exibirCard(FluxoCards.CardFluxo.ObservacaoFechamento.getIndice());
                        }
                    } else {
                        if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                            dadosFechamento.setMovimentaEquipamentoCliente(true);
                            abrirMovimentacaoEquipamentoCliente();
                            FluxoCards.exibirCards(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
                        } else {
                            FluxoCards.exibirCards(8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
                        }
                    }
                } else {
                    if (etapas.getSerialVenda()) {
                        FluxoCards.exibirCard(FluxoCards.CardFluxo.SerialMacFechamentoCard.getIndice());
                    } else {
                        FluxoCards.exibirCard(FluxoCards.CardFluxo.ObservacaoFechamento.getIndice());
                    }
                }
            }
        } else {
            // A call that does not move stock only shows a notice, then continues to the
            // serial/MAC or observation card.
            Functions.DialogPers(this, "Atendimento marcado para não movimentar estoque.","Entendi");
            if (etapas.getSerialVenda()) {
                FluxoCards.exibirCard(FluxoCards.CardFluxo.SerialMacFechamentoCard.getIndice());
            } else {
                FluxoCards.exibirCard(FluxoCards.CardFluxo.ObservacaoFechamento.getIndice());
            }
        }
    }

    /**
     * Upgrade/downgrade calls load equipment from the old contract and all others from the current
     * one. With SAP the request also carries the login and the client code.
     */
    private void buscarContratoAtendimento() {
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
        // Walks back to the last movement step the rules allow, checking customer equipment, then
        // material, then equipment, then images. For closing types that do not move stock, back
        // does nothing here.
        if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            if (atendimento.getMovimentaEstoqueAtendimento()) {
                if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    mostrarEtapaEquipamentoCliente();
                } else {
                    if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                        mostrarEtapaMaterial();
                    } else {
                        if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                            mostrarEtapaEquipamento();
                        } else {
                            mostrarEtapaImagens();
                        }
                    }
                }
            } else {
                mostrarEtapaImagens();
            }
        }
    }

    @OnClick(R.id.avancarObservacaoFechamento)
    public void avancarObservacaoFechamentoEvent() {
        // A blank observation blocks the step. The text is stored as typed, not trimmed.
        if (!obsFechamentoInsCon.getText().toString().trim().equals("")) {
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
            salvarDadosFechamento();
            // The service/cobrança card comes first when Functions.hasExibeCobranca allows it.
            // Then stock-moving types go to the preview, and the others go to pending photos or
            // the preview.
            if (Functions.hasExibeCobranca(fechamento, atendimento)) {
                FluxoCards.exibirCard(FluxoCards.CardFluxo.ServicoCobrancaCard.getIndice());
            } else if (FechamentoRegras.permiteMovimentacao(fechamento)) {
                atualizarPreviewFechamento();
                FluxoCards.exibirCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
            } else if (!etapas.getAnexarImagem() && fechamento.getImagensConclusaoVisita()) {
                tirandoFoto = true;
                voltarImagem.setVisibility(View.VISIBLE);
                FluxoCards.exibirCards(8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
            } else {
                atualizarPreviewFechamento();
                FluxoCards.exibirCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
            }
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.deve_fornecer_observacao));
        }
    }

    @OnClick(R.id.avancarServico)
    public void avancarServicoEvent() {
        // Stores the selected service ids in selection order. They are persisted with the next
        // salvarDadosFechamento, and montarDadosFechamento later uses their count to decide the
        // charge.
        List<Long> servicosIds = new ArrayList<>();
        for (Servico servico : servicosSelecionados) {
            servicosIds.add(servico.getIdServico());
        }
        dadosFechamento.setServicosIds(servicosIds);
        if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            atualizarPreviewFechamento();
            FluxoCards.exibirCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
        } else if (!etapas.getAnexarImagem() && fechamento.getImagensConclusaoVisita()) {
            tirandoFoto = true;
            voltarImagem.setVisibility(View.VISIBLE);
            FluxoCards.exibirCards(8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        } else {
            atualizarPreviewFechamento();
            FluxoCards.exibirCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
        }
    }

    @OnClick(R.id.voltarServico)
    public void voltarServicoEvent() {
        FluxoCards.exibirCard(FluxoCards.CardFluxo.ObservacaoFechamento.getIndice());
    }

    @OnClick(R.id.adicionarServico)
    public void adicionarServicoEvent() {
        // The helper receives the same available and selected lists that ServicosListaAdapter
        // shows.
        ServicoSelecaoUtil.abrirSelecaoServico(this, fechamento, servicosDisponiveis, servicosSelecionados, servicosLista);
    }

    @OnClick(R.id.voltarPreviewFechamento)
    public void voltarPreviewFechamentoEvent() {
        // Back from the preview leads to serial/MAC or observation, except for closing types that
        // do not move stock and still lack images. Those reopen the photo step.
        if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            if (etapas.getSerialVenda()) {
                FluxoCards.exibirCard(FluxoCards.CardFluxo.SerialMacFechamentoCard.getIndice());
            } else {
                FluxoCards.exibirCard(FluxoCards.CardFluxo.ObservacaoFechamento.getIndice());
            }
        } else if (!etapas.getAnexarImagem()) {
            tirandoFoto = true;
            voltarImagem.setVisibility(View.VISIBLE);
            FluxoCards.exibirCards(8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        } else {
            if (etapas.getSerialVenda()) {
                FluxoCards.exibirCard(FluxoCards.CardFluxo.SerialMacFechamentoCard.getIndice());
            } else {
                FluxoCards.exibirCard(FluxoCards.CardFluxo.ObservacaoFechamento.getIndice());
            }
        }
    }

    @OnClick(R.id.avancarPreviewFechamento)
    public void avancarPreviewFechamentoEvent() {
        // The confirmation dialog cannot be dismissed by tapping outside. Cancel does nothing, and
        // Confirmar runs confirmarFechamento.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.confirmar_dados));
        builder.setMessage(getString(R.string.confrimar_dados_fechamento))
                .setPositiveButton(getString(R.string.confirmar), (dialogInterface, which) -> onConfirmarDialogo(dialogInterface, which))
                .setNegativeButton(getString(R.string.cancelar), (dialog, which) -> {
                });
        builder.create().show();
    }

    private void onConfirmarDialogo(DialogInterface dialog, int which) {
        confirmarFechamento();
    }

    @OnClick(R.id.assinarNovamente)
    public void assinarNovamenteEvent() {
        // Ignored while a signature is already loaded or being captured.
        if (!assinaturaAtiva) {
            AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
        }
    }

    @OnClick(R.id.finalizarAtendimento)
    public void finalizarAtendimentoEvent() {
        // Sending requires a captured signature. The upload dialog is shown before
        // FechamentoApiService.enviarAssinatura receives the file.
        if (assinado) {
            alertaAnexarAssinatura.show();
            SapDispatcher.enviarAssinatura(this, login, atendimento, arquivoAssinatura);
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.deve_assinar_finalizar_atendimento));
        }
    }

    @OnClick(R.id.addEquipamento)
    public void adicionaEquipamentoEvent() {
        // Requires both a picked suggestion and non-blank text. After a successful add the text is
        // cleared, so a second tap is rejected even though equipamentoSelecionado still holds the
        // item.
        if (equipamentoSelecionado == null || equipamentosAutoComplete.getText().toString().trim().equals("")) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_selecionar_equipamento_primeiro));
        } else {
            Long selecionado = equipamentoSelecionado.getCodProduto();
            // The item is reloaded from the technician's stock by product code. When nothing is
            // found, nothing is added and the list is only refreshed.
            Equipamento equipamento = EquipamentoRepository.buscarDoTecnico(login.getCodTecnico(), selecionado);
            if (equipamento != null) {
                boolean movTipoEquipamentoIgual = atendimento.getRegraMovimentacao().isPermiteVariasMovMesmoTipoEquip();
                // Functions.validaMovimentacaoEquipamento decides whether the item may join the
                // list. A message is shown only when the rule forbids several movements of the
                // same equipment type.
                boolean permitido = Functions.validaMovimentacaoEquipamento(equipamento, equipamentosRetirada, movTipoEquipamentoIgual, login.getIntegraSap());
                if (permitido) {
                    equipamentosRetirada.add(equipamento);
                    limparBuscaEquipamento(equipamentoSelecionado);
                } else {
                    if (!movTipoEquipamentoIgual) {
                        Functions.DialogPers(this, getString(R.string.nao_permitido_mov_equipamento_tipo), getString(R.string.btn_ok));
                    }
                }
            }
            ((EquipamentosListaAdapter) equipamentosLista.getAdapter()).atualizarLista(equipamentosRetirada);
            equipamentosLista.getAdapter().notifyDataSetChanged();
        }
    }

    @OnClick(R.id.movimentaMaterial)
    public void selecionarMaterialEvent() {
        SelecaoMaterialUtil.abrirSelecaoMaterial(this, atendimento.getFilialSapTecnico());
    }

    @OnClick(R.id.abrirLeitorCodBarrasMov)
    public void abrirLeitorMovEquipEvent() {
        // lendoMac must be set before the scan starts, because onActivityResult only parses a
        // COD_BARRAS result while it is true.
        lendoMac = true;
        LeitorCodigoBarras.iniciarLeitura(this);
    }

    /**
     * Offers one radio button per type in tiposImagens and marks the types the closing type
     * requires with " (*OBRIGATÓRIO)". The click handlers strip that suffix again.
     */
    private void abrirDialogoTipoImagem() {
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
            // RadioGroup gives each added child without an id a generated one. The click handlers
            // rely on that to match the checked button.
            radioGroup.addView(radioButton);
            radioButtons.add(radioButton);
        }
        dialogView.findViewById(R.id.galeria).setOnClickListener((View view) -> onGaleriaClick(radioButtons, radioGroup, imageDialog, view));
        dialogView.findViewById(R.id.tirarFoto).setOnClickListener((View view) -> onFotoClick(radioButtons, radioGroup, imageDialog, view));
        dialogView.findViewById(R.id.cancelar).setOnClickListener((final View v) -> imageDialog.dismiss());
        imageDialog.setContentView(dialogView);
        // The dialog is sized to the full display, read through getDefaultDisplay and getSize.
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
     * Without a checked type it only warns. "FRENTE (*OBRIGATÓRIO)" becomes "FRENTE", and a blank
     * result becomes "PADRAO".
     */
    private void onGaleriaClick(List radioButtons, RadioGroup radioGroup, Dialog imageDialog, View v) {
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
            // The type is kept in tipoImagemAtual because the gallery result carries none.
            tipoImagemAtual = texto.trim().equals("") ? "PADRAO" : texto.trim();
            Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getIntent.setType("image/*");

            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.setType("image/*");

            // The content chooser also offers ACTION_PICK through EXTRA_INITIAL_INTENTS and is
            // wrapped in a second chooser before launch. The result returns under the GALERIA
            // request code.
            Intent chooserIntent = Intent.createChooser(getIntent, getString(R.string.selecione_imagem));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});

            startActivityForResult(Intent.createChooser(chooserIntent, getString(R.string.selecione_imagem)), CodigoRequisicaoEnum.GALERIA.getValor());
            imageDialog.dismiss();
        } else {
            Functions.alertInfor(radioGroup, getString(R.string.deve_selecionar_tipo_foto));
        }
    }

    /**
     * Matches the checked type the same way as onGaleriaClick, but hands the type straight to
     * capturarFoto.
     */
    private void onFotoClick(List radioButtons, RadioGroup radioGroup, Dialog imageDialog, View v) {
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
            capturarFoto(texto.trim().equals("") ? "PADRAO" : texto.trim());
            imageDialog.dismiss();
        } else {
            Functions.alertInfor(radioGroup, getString(R.string.deve_selecionar_tipo_foto));
        }
    }


    @OnClick(R.id.addImageDocumento)
    public void addImageDocumentoEvent(View view) {
        // The type dialog opens only when PermissaoUtil.verificarPermissoes returns true.
        boolean abrirDialogo = PermissaoUtil.verificarPermissoes(this, this);
        if (abrirDialogo) {
            abrirDialogoTipoImagem();
        }
    }

    @OnClick(R.id.addEquipamentoCliente)
    public void adicionaEquipamentoClienteEvent() {
        // The spinner's current item is added once per product code. In every case it is then
        // removed from the spinner's choices, so it cannot be picked again.
        equipamentoClienteSelecionado = (Equipamento) equipamentoCliente.getSelectedItem();
        if (equipamentoClienteSelecionado != null) {
            boolean add = true;
            for (Equipamento equ : equipamentosClienteSelecionados) {
                if (equ.getCodProduto().longValue() == equipamentoClienteSelecionado.getCodProduto().longValue()) {
                    add = false;
                    break;
                }
            }
            if (add) {
                equipamentosClienteSelecionados.add(equipamentoClienteSelecionado);
            }
            removerEquipamentoDaLista(equipamentoClienteSelecionado);
            equipamentoClienteSelecionado = null;
            ((EquipamentoClienteAdapter) equipamentosClienteLista.getAdapter()).atualizarLista(equipamentosClienteSelecionados);
            equipamentosClienteLista.getAdapter().notifyDataSetChanged();
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_selecionar_equipamento_primeiro));
        }
    }

    @OnClick(R.id.voltarEquipamentoCliente)
    public void voltarEquipamentoClienteEvent() {
        // Clearing the flag stops atualizarBotoesFluxo from resuming the customer-equipment list.
        // Back then follows the same rule walk as the other back handlers.
        movimentandoEquipamentoCliente = false;
        if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {

            FluxoCards.exibirCards(8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
        } else {
            if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                mostrarEtapaMaterial();
            } else {
                if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    mostrarEtapaEquipamento();
                } else {
                    mostrarEtapaImagens();
                }
            }
        }
    }

    @OnClick(R.id.avancarEquipamentoCliente)
    public void avancarEquipamentoClienteEvent() {
        // At least one customer equipment is required unless the call already has a DocEntry.
        if (equipamentosClienteSelecionados.size() < 1 && atendimento.getDocEntry() == null) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_equipamento_alert));
        } else {
            movimentandoEquipamentoCliente = false;
            if (etapas.getSerialVenda()) {
                FluxoCards.exibirCard(FluxoCards.CardFluxo.SerialMacFechamentoCard.getIndice());
            } else {
                FluxoCards.exibirCard(FluxoCards.CardFluxo.ObservacaoFechamento.getIndice());
            }
        }
    }

    /**
     * Reads the type and upload state from imagensFechamento at index but inserts the view at
     * position quantidadeImagens. Every caller passes quantidadeImagens, so the two stay equal.
     */
    private void adicionarPreviewImagem(Bitmap fotoDocumento, int index) {
        View temp = LayoutInflater.from(this).inflate(R.layout.preview_imagem, null);
        temp.setId(View.generateViewId());
        ImageView imageView = temp.findViewById(R.id.foto);
        ImageView icon = temp.findViewById(R.id.icon);
        TextView tipo = temp.findViewById(R.id.tipo);
        tipo.setText(imagensFechamento.get(index).getTipo());
        // The icon shows whether this photo is marked as sent.
        if (imagensFechamento.get(index).isEnviada()) {
            icon.setImageDrawable(getDrawable(R.drawable.ic_ok_upload));
        } else {
            icon.setImageDrawable(getDrawable(R.drawable.ic_no_upload));
        }
        imageView.setImageBitmap(fotoDocumento);
        temp.setOnClickListener((View view) -> onPreviewImagemClick(view));
        gridImagens.addView(temp, quantidadeImagens);
    }

    /**
     * Grid child position i is taken to be imagensFechamento entry i, which holds as long as
     * previews are added and removed together with the list.
     */
    private void onPreviewImagemClick(View view) {
        int i = 0;
        while (i < gridImagens.getChildCount()) {
            if (gridImagens.getChildAt(i).equals(view)) {
                break;
            }
            i++;
        }
        abrirPreviewImagem(i);
    }

    private void abrirPreviewImagem(int posicao) {
        FotoFechamento fotoFechamentoTemp = imagensFechamento.get(posicao);
        Dialog imageDialog = new Dialog(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_preview_imagem, null);
        TextView titulo = dialogView.findViewById(R.id.titulo);
        // The title numbers photos from 1, so position 0 of type "FRENTE" reads "Imagem FRENTE:
        // 1".
        titulo.setText(String.format("Imagem %s: %s", fotoFechamentoTemp.getTipo(), (posicao + 1)));
        Button voltar = dialogView.findViewById(R.id.voltar);
        voltar.setOnClickListener((View v1) -> {
            imageDialog.dismiss();
        });
        Button excluir = dialogView.findViewById(R.id.excluir);
        excluir.setOnClickListener((View view) ->
                excluirImagem(posicao, imageDialog, view)
        );
        ImageView image = dialogView.findViewById(R.id.imagem);
        // The file is decoded at a reduced size that still covers 380×350 and then scaled to
        // 380×350 for the dialog.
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
        int width = size.x;
        int height = size.y;
        imageDialog.getWindow().setLayout(width, height);
        imageDialog.show();
    }

    /**
     * Removes the first saved path equal to this photo's file and the first matching type. For
     * types [A, B, A], deleting the photo at position 2 leaves [B, A], so type A still counts as
     * covered.
     */
    private void excluirImagem(int posicao, Dialog imageDialog, View view) {
        if (imagensFechamento.size() > 0) {
            int index = 0;
            boolean exclui = false;
            String imagemExcluir = imagensFechamento.get(posicao).getArquivo().getAbsolutePath();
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
            String tipo = imagensFechamento.get(posicao).getTipo();
            for (String temp : tiposImagensEnviadas) {
                if (temp.equals(tipo)) {
                    exclui = true;
                    break;
                }
                index++;
            }
            if (exclui) {
                tiposImagensEnviadas.remove(index);
            }
            // Persists the shortened list before the grid view and list entry are removed. The
            // counter then drops and the add button shows again below the limit.
            salvarImagensSalvas();
            gridImagens.removeViewAt(posicao);
            imagensFechamento.remove(posicao);
            quantidadeImagens--;
            addImageDocumento.setVisibility(View.VISIBLE);
        }
        imageDialog.dismiss();
    }

    /**
     * The progress dialog is shown first. The assembly is posted to the main thread's queue so it
     * starts after the current event returns.
     */
    private void confirmarFechamento() {
        alertaPreviewFechamento.show();
        new Handler().post(() ->
                montarDadosFechamento()
        );

    }

    private void montarDadosFechamento() {
        if (dadosFechamento == null) {
            dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }
        dadosFechamento.setIdFilialSap(atendimento.getIdFilialSap());
        dadosFechamento.setCentroDeCusto(atendimento.getEnderecoContrato().getCentroDeCusto());
        dadosFechamento.setInicioAtividade(DataUtil.formatarDataEnvio(statusTecnico.getInicioAtividade()));
        dadosFechamento.setCodTecnico(login.getCodTecnico());
        dadosFechamento.setCodFechamento(fechamento.getCodFechamento());
        // A charge is always made when the type generates a visit charge, is not solved and the
        // call emits charges for unproductive visits. Otherwise it is made only if services were
        // chosen. Example: a solved type with two service ids gives "S", with none gives "N".
        if (fechamento != null && fechamento.getGeraCobrancaVisita()) {
            if (!fechamento.isSolucionado() && atendimento.isEmiteCobrancaVisitaImprodutiva()) {
                dadosFechamento.setGeraCobranca("S");
            } else {
                dadosFechamento.setGeraCobranca(dadosFechamento.getServicosIds() != null && dadosFechamento.getServicosIds().size() > 0 ? "S" : "N");
            }
        } else {
            dadosFechamento.setGeraCobranca("N");
        }
        // The interface id is copied from the call only when none is stored yet.
        if (dadosFechamento.getIdInterface() == null) {
            if (atendimento.getIdInterface() != null) {
                dadosFechamento.setIdInterface(atendimento.getIdInterface());
            }
        }
        // Each stock category is sent only when its flag is on and its list is not empty. With SAP
        // the object lists are stored; without SAP movement records with codes, and quantities for
        // materials, are built.
        if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            if (dadosFechamento.isMovimentaMaterial() && !materiaisSelecionados.isEmpty()) {
                if (login.getIntegraSap()) {
                    dadosFechamento.setMateriais(materiaisSelecionados);
                } else {
                    List<MovimentacaoMaterial> movimentacaoMaterials = new ArrayList<>();
                    for (Material mat : materiaisSelecionados) {
                        movimentacaoMaterials.add(new MovimentacaoMaterial(mat.getCodMaterial(), mat.getQuantidadeMaterial()));
                    }
                    dadosFechamento.setMovimentacaoMateriais(movimentacaoMaterials);
                }
                dadosFechamento.setMovimentaMaterial(true);
            } else {
                dadosFechamento.setMovimentaMaterial(false);
            }
            if (dadosFechamento.isMovimentaEquipamentoCliente() && !equipamentosClienteSelecionados.isEmpty()) {
                if (login.getIntegraSap()) {
                    dadosFechamento.setEquipamentosCliente(this.equipamentosClienteSelecionados);
                } else {
                    List<MovimentacaoEquipamento> movimentacaoEquipamentosCliente = new ArrayList<>();
                    for (Equipamento equi : equipamentosClienteSelecionados) {
                        // Customer equipment with both a catalog item id and a product id gets a
                        // full movement record with MAC and cost. Any other item gets one with
                        // only its product code.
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
            if (dadosFechamento.isMovimentaEquipamento() && !equipamentosRetirada.isEmpty()) {
                if (login.getIntegraSap()) {
                    dadosFechamento.setEquipamentos(equipamentosRetirada);
                } else {
                    List<MovimentacaoEquipamento> movimentacaoEquipamentos = new ArrayList<>();
                    for (Equipamento equi : equipamentosRetirada) {
                        movimentacaoEquipamentos.add(new MovimentacaoEquipamento(equi.getCodProduto()));
                    }
                    dadosFechamento.setMovimentacaoEquipamentos(movimentacaoEquipamentos);
                }
                dadosFechamento.setMovimentaEquipamento(true);
            } else {
                dadosFechamento.setMovimentaEquipamento(false);
            }
        }
        // Reschedules format both the call's justification and its observation with
        // MOTIVO_REAGENDAMENTO and the closing description. Completed visits format the
        // justification with TECNICO_REALIZOU_ATENDIMENTO and the technician's name.
        if (FechamentoRegras.isReagendamento(fechamento)) {
            String justificativa = atendimento.getJustificativaReagendamento() != null && !atendimento.getJustificativaReagendamento().equals("") ? atendimento.getJustificativaReagendamento() : "";
            justificativa = String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(), justificativa, fechamento.getDescricaoFechamento());
            dadosFechamento.setJustificativa(justificativa);

            String observacao = atendimento.getObservacao() == null ? "" : atendimento.getObservacao();
            observacao = String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(), observacao, fechamento.getDescricaoFechamento());
            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setObservacao(observacao);
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
        } else if (FechamentoRegras.isAtendimentoRealizado(fechamento)) {
            String justificativa = atendimento.getJustificativaReagendamento() != null && !atendimento.getJustificativaReagendamento().equals("") ? atendimento.getJustificativaReagendamento() : "";
            justificativa = String.format(ConstanteEnum.TECNICO_REALIZOU_ATENDIMENTO.getValor(), justificativa, login.getNomeTecnico());
            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
        } else {
            dadosFechamento.setJustificativa("");
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
        }
        // The closing observation and serial/MAC are set from the fields on every path.
        dadosFechamento.setObservacaoTecnico(obsFechamentoInsCon.getText().toString());
        dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
        // The data is saved before etapas marks the closing as confirmed. After that,
        // atualizarBotoesFluxo and carregarFechamentos treat the choices as locked.
        salvarDadosFechamento();
        etapas.setFechamento(true);
        tipoFechamento.setEnabled(false);
        cobrancaServico.setEnabled(false);
        salvarEtapas();
        alertaPreviewFechamento.dismiss();
        // A required signature that is not yet captured opens after 10 ms and slot 10 is shown.
        // Without that requirement the data is sent at once.
        if (fechamento.getAssinaturaDigitalObrigatoria()) {
            if (!assinaturaAtiva && !assinado) {
                new Handler().postDelayed(() -> abrirAssinaturaAposPreview(), 10);
            }
            FluxoCards.exibirCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8);
        } else {
            if (!FechamentoRegras.permiteMovimentacao(fechamento)) {
                if (fechamento.getAssinaturaDigitalObrigatoria()) {
                    if (!assinaturaAtiva && !assinado) {
                        new Handler().postDelayed(() -> abrirAssinaturaAposFechamento(), 10);
                    }
                    FluxoCards.exibirCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8);
                } else {
                    enviarFechamento();
                }
            } else {
                enviarFechamento();
            }
        }
    }

    private void abrirAssinaturaAposPreview() {
        AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
    }

    private void abrirAssinaturaAposFechamento() {
        AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
    }

    /**
     * The sending dialog is shown before FechamentoApiService.enviarFechamento receives the
     * assembled DadosFechamento.
     */
    private void enviarFechamento() {
        alertaFechamento.show();
        SapDispatcher.enviarFechamento(this, login, dadosFechamento);
    }

    /**
     * Fills the customer-equipment spinner with the loaded list. The listener is set before the
     * adapter, and alertaEquipamentosCliente must already be set because it is dismissed here.
     */
    public void carregarEquipamentosCliente(List<Equipamento> equipamentos) {
        equipamentoCliente.setOnItemSelectedListener(new EquipamentoClienteSelectedListener(this));
        equipamentoClienteSpinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, equipamentos);
        equipamentoCliente.setAdapter(equipamentoClienteSpinnerAdapter);
        alertaEquipamentosCliente.dismiss();
    }

    public void selecionarEquipamentoCliente(Integer position) {
        equipamentoClienteSelecionado = (Equipamento) equipamentoCliente.getItemAtPosition(position);
    }

    public void setAlertaAnexarImagens(Dialog dialog) {
        alertaAnexarImagens = dialog;
    }

    public void setTiposImagens(List<String> tipos) {
        tiposImagens = tipos;
    }

    public void setAlertaPreviewFechamento(Dialog dialog) {
        alertaPreviewFechamento = dialog;
    }

    public void setAlertaAtualizando(Dialog dialog) {
        alertaAtualizando = dialog;
    }

    public void setAlertaFechamento(Dialog dialog) {
        alertaFechamento = dialog;
    }

    public void setAlertaAnexarAssinatura(Dialog dialog) {
        alertaAnexarAssinatura = dialog;
    }

    /**
     * When the stored charge flag is "N", the chosen service id is cleared so no service stays
     * attached.
     */
    public void setCobrancaAnterior(Integer valor) {
        cobrancaAnterior = valor;
        if ("N".equals(dadosFechamento.getGeraCobranca())) {
            dadosFechamento.setIdServico(null);
            Log.e("setCobrancaAnterior", dadosFechamento.getIdServico() + "");
        }
    }

    public void setArquivoAssinatura(File arquivo) {
        arquivoAssinatura = arquivo;
    }

    public void setAssinado(Boolean valor) {
        assinado = valor;
    }

    public void setAssinaturaAtiva(boolean valor) {
        assinaturaAtiva = valor;
    }

    public void setTirandoFoto(Boolean valor) {
        tirandoFoto = valor;
    }

    public void setAlertaObtendoAssinatura(Dialog dialog) {
        alertaObtendoAssinatura = dialog;
    }

    public void setAlertaMovimentacaoSap(Dialog dialog) {
        alertaMovimentacaoSap = dialog;
    }

    public void setAlertaObtendoEquipamento(Dialog dialog) {
        alertaObtendoEquipamento = dialog;
    }

    public void setAlertaObtendoMaterial(Dialog dialog) {
        alertaObtendoMaterial = dialog;
    }

    public void setAlertaEquipamentosCliente(Dialog dialog) {
        alertaEquipamentosCliente = dialog;
    }

    public Button getBotaoAvancarImagem() {
        return avancarImagem;
    }

    public Button getBotaoVoltarImagem() {
        return voltarImagem;
    }

    public Button getBotaoFinalizar() {
        return finalizarAtendimento;
    }

    public ImageView getPreviewAssinatura() {
        return previewAssinatura;
    }

    public Dialog getAlertaImagens() {
        return alertaAnexarImagens;
    }

    public Dialog getAlertaAnexarImagens() {
        return alertaAnexarImagens;
    }

    public Dialog getAlertaFechamento() {
        return alertaFechamento;
    }

    public Atendimento getAtendimento() {
        return atendimento;
    }

    public Fechamento getFechamento() {
        return fechamento;
    }

    public File getArquivoAssinatura() {
        return arquivoAssinatura;
    }

    public StatusTecnicoAtendimento getStatusTecnico() {
        return statusTecnico;
    }

    /**
     * Reports 0 instead of null when no cobrança position was kept.
     */
    public Integer getCobrancaAnterior() {
        return cobrancaAnterior != null ? cobrancaAnterior : 0;
    }

    public DadosFechamento getDadosFechamento() {
        return dadosFechamento;
    }

    public Dialog getAlertaObtendoAssinatura() {
        return alertaObtendoAssinatura;
    }

    public Login getLogin() {
        return login;
    }

    public Dialog getAlertaObtendoMaterial() {
        return alertaObtendoMaterial;
    }

    public List<Material> getMateriaisSelecionados() {
        return materiaisSelecionados;
    }

    public RecyclerView getListaMateriais() {
        return materiaisLista;
    }

    public Etapas getEtapas() {
        return etapas;
    }

    /**
     * FluxoCards is released before the views are unbound.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        FluxoCards.liberar();
        unbinder.unbind();
    }

    public void salvarAtendimento() {
        AtendimentoRepository.salvar(atendimento);
    }

    /**
     * Puts a removed item back into the suggestions, undoing limparBuscaEquipamento.
     */
    private void registrarEquipamentoRetirado(Equipamento equipamento) {
        equipamentoAutoCompleteAdapter.add(equipamento);
    }

    /**
     * Removes the first entry with the same product code and offers the item again in the
     * autocomplete. A null argument only refreshes the list.
     */
    public void removerEquipamento(Equipamento equipamento) {
        if (equipamento != null) {
            int index = 0;
            while (index < equipamentosRetirada.size()) {
                if (equipamentosRetirada.get(index).getCodProduto().longValue() == equipamento.getCodProduto().longValue()) {
                    break;
                }
                index++;
            }
            equipamentosRetirada.remove(index);
            registrarEquipamentoRetirado(equipamento);
        }
        ((EquipamentosListaAdapter) equipamentosLista.getAdapter()).atualizarLista(equipamentosRetirada);
        equipamentosLista.getAdapter().notifyDataSetChanged();
    }

    /**
     * Removes the item from the suggestions so it cannot be picked twice, and clears the typed
     * text.
     */
    private void limparBuscaEquipamento(Equipamento equipamento) {
        equipamentoAutoCompleteAdapter.remove(equipamento);
        equipamentosAutoComplete.setText("");
    }

    /**
     * Removes the first material with the same code. A null argument only refreshes the list.
     */
    public void removerMaterial(Material material) {
        if (material != null) {
            int i = 0;
            while (i < materiaisSelecionados.size()) {
                if (materiaisSelecionados.get(i).getCodMaterial().longValue() == material.getCodMaterial().longValue()) {
                    break;
                }
                i++;
            }
            materiaisSelecionados.remove(i);
        }
        ((MateriaisListaAdapter) materiaisLista.getAdapter()).atualizarLista(materiaisSelecionados);
        materiaisLista.getAdapter().notifyDataSetChanged();
    }

    /**
     * Finds the adapter's own instance by product code and removes that one. ArrayAdapter.remove
     * matches by equals, so removing the adapter's instance does not depend on how Equipamento
     * compares.
     */
    private void removerEquipamentoDaLista(Equipamento equipamento) {
        int i = 0;
        boolean ok = false;
        while (i < this.equipamentoClienteSpinnerAdapter.getCount()) {
            if (equipamento.getCodProduto().longValue() == this.equipamentoClienteSpinnerAdapter.getItem(i).getCodProduto().longValue()) {
                ok = true;
                break;
            }
            i++;
        }
        if (ok) {
            Equipamento equiRemove = this.equipamentoClienteSpinnerAdapter.getItem(i);
            this.equipamentoClienteSpinnerAdapter.remove(equiRemove);
        }
    }

    /**
     * Removes the first selected customer equipment with the same code and returns it to the
     * spinner's choices. A null argument only refreshes.
     */
    public void removerEquipamentoCliente(Equipamento equipamento) {
        if (equipamento != null) {
            int index = 0;
            while (index < equipamentosClienteSelecionados.size()) {
                if (equipamentosClienteSelecionados.get(index).getCodProduto().longValue() == equipamento.getCodProduto().longValue()) {
                    break;
                }
                index++;
            }
            equipamentosClienteSelecionados.remove(index);
            registrarEquipamentoClienteRemovido(equipamento);
        }
        ((EquipamentoClienteAdapter) equipamentosClienteLista.getAdapter()).atualizarLista(equipamentosClienteSelecionados);
        equipamentosClienteLista.getAdapter().notifyDataSetChanged();
    }

    private void registrarEquipamentoClienteRemovido(Equipamento equipamento) {
        equipamentoClienteSpinnerAdapter.add(equipamento);
    }

    /**
     * The FotoFechamento and its type are appended before the camera starts, so onActivityResult
     * finds the pending entry at index quantidadeImagens. If no camera app resolves or the file
     * cannot be created, nothing is appended or launched.
     */
    private void capturarFoto(String tipo) {
        tirandoFoto = true;
        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (pictureIntent.resolveActivity(this.getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = ImagemUtil.criarArquivoImagem(this, tipo, atendimento.getCodContrato());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (photoFile != null) {
                // The camera writes into the file through a FileProvider URI. Its authority is
                // PROVIDER formatted with this package name.
                Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), String.format(ConstanteEnum.PROVIDER.getValor(), getApplicationContext().getPackageName()), photoFile);
                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                imagensFechamento.add(new FotoFechamento(photoFile, tipo));
                tiposImagensEnviadas.add(tipo);
                startActivityForResult(pictureIntent, CodigoRequisicaoEnum.FOTO.getValor());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        try {
            // A scanned value has its colons removed and must then be 12 characters.
            // "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF" and is looked up, while any other length
            // only shows a toast.
            if (requestCode == CodigoRequisicaoEnum.COD_BARRAS.getValor() && lendoMac) {
                IntentResult re = IntentIntegrator.parseActivityResult(requestCode, resultCode, resultData);
                if (re != null && re.getContents() != null) {
                    String macAddress = re.getContents().replace(":", "");
                    if (macAddress.length() == 12) {
                        MacAddressHelper.buscarPorMac(this, macAddress);
                    } else {
                        Toast.makeText(this, "MAC inválido, tente novamente!", Toast.LENGTH_LONG).show();
                    }
                }
            } else if (!movimentandoEquipamentoCliente && !lendoMac) {
                tirandoFoto = true;
            }
            if (resultCode == RESULT_OK) {
                // A camera success uses the entry capturarFoto appended, adds its thumbnail, bumps
                // the count and persists the path.
                if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                    File foto = imagensFechamento.get(quantidadeImagens).getArquivo();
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
                    imagensSalvas.getImagens().add(new ImagemSalva(foto));
                    salvarImagensSalvas();
                }
                if (requestCode == CodigoRequisicaoEnum.GALERIA.getValor()) {
                    // A gallery image is copied first to a temporary file and then to a new file
                    // created for the type. carregarImagensSalvas later recovers the type from the
                    // text before the first underscore of the stored file name.
                    File imagemTemp = ImagemUtil.copiarImagemGaleria(this, resultData.getData(), tipoImagemAtual, atendimento.getCodContrato());
                    if (imagemTemp != null) {
                        String tipoFinal = tipoImagemAtual != null && !tipoImagemAtual.trim().equals("") ? tipoImagemAtual : "PADRAO";
                        tipoImagemAtual = tipoFinal;
                        File imagemDst = ImagemUtil.criarArquivoImagem(this, tipoFinal, atendimento.getCodContrato());
                        ImagemUtil.copiarArquivo(imagemTemp, imagemDst);
                        imagensFechamento.add(new FotoFechamento(imagemDst, tipoImagemAtual));
                        tiposImagensEnviadas.add(tipoImagemAtual);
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
                        imagensSalvas.getImagens().add(new ImagemSalva(imagemDst));
                        salvarImagensSalvas();
                    }
                }
            } else {
                // A cancelled photo removes the entries capturarFoto appended at index
                // quantidadeImagens. The exception path does the same whenever that entry exists.
                if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                    imagensFechamento.remove(quantidadeImagens);
                    tiposImagensEnviadas.remove(quantidadeImagens);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                if (imagensFechamento.size() > quantidadeImagens) {
                    imagensFechamento.remove(quantidadeImagens);
                    tiposImagensEnviadas.remove(quantidadeImagens);
                }
            }
        }
        // A barcode read stays on the equipment list. Every other result ends with the image slot
        // shown.
        if (requestCode == CodigoRequisicaoEnum.COD_BARRAS.getValor() && lendoMac) {
            FluxoCards.exibirCards(8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8);
        } else {
            FluxoCards.exibirCards(8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        }
    }

    /**
     * salvarEtapas and salvarDadosFechamento persist the current objects. Changes made in memory
     * are lost unless one of them, or onPause, runs.
     */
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

    @OnClick(R.id.verificarEquipamento)
    public void verificarEquipamentoEvent() {
        // Opens the check dialog for the call's client with the SAP setting. The fragment is shown
        // under the tag "VESAP".
        VerificaEquipamentoFragment verificaEquipamentoRetirada = VerificaEquipamentoFragment.newInstance("Verificar Equipamento SAP", atendimento.getCodCliente(), login.getIntegraSap());
        verificaEquipamentoRetirada.show(getSupportFragmentManager(), "VESAP");
    }

    @OnClick(R.id.criarEquipamento)
    public void criarEquipamentoEvent() {
        // Opens the equipment registration dialog with this activity and the SAP setting, under
        // the tag "CASAP".
        CadastraEquipamentoRetirada cadastraEquipamentoRetirada = CadastraEquipamentoRetirada.newInstance("Cadastra Equipamento", this, login.getIntegraSap());
        cadastraEquipamentoRetirada.show(getSupportFragmentManager(), "CASAP");
    }

    /**
     * Unlike adicionaEquipamentoClienteEvent, this adds without checking for a duplicate product
     * code.
     */
    public void adicionarEquipamentoCliente(Equipamento equipamento) {
        equipamentosClienteSelecionados.add(equipamento);
        ((EquipamentoClienteAdapter) equipamentosClienteLista.getAdapter()).atualizarLista(equipamentosClienteSelecionados);
        equipamentosClienteLista.getAdapter().notifyDataSetChanged();
    }

    @OnClick(R.id.voltarTemMovimentacao)
    public void voltarTemMovimentacaoEvent() {
        mostrarEtapaImagens();
    }

    @OnClick(R.id.voltarTemMovimentacaoMaterial)
    public void voltarTemMovimentacaoMaterialEvent() {
        // Back from the material question goes to the equipment step unless its rule is NAO,
        // otherwise to images.
        if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            mostrarEtapaEquipamento();
        } else {
            mostrarEtapaImagens();
        }
    }

    @OnClick(R.id.voltarTemMovimentacaoEquiCliente)
    public void voltarTemMovimentacaoEquiClienteEvent() {
        // Back from the customer-equipment question goes to material, then equipment, then images,
        // skipping each step whose rule is NAO.
        if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            mostrarEtapaMaterial();
        } else {
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                mostrarEtapaEquipamento();
            } else {
                mostrarEtapaImagens();
            }
        }
    }

    @OnClick(R.id.avancarTemMovimentacao)
    public void avancarTemMovimentacaoEvent() {
        // Sim moves to the equipment list in slot 3. Não walks on through the material and
        // customer-equipment rules and clears the flags for skipped steps. With neither checked,
        // only the save runs.
        if (groupSimNao.getCheckedRadioButtonId() == simMov.getId()) {
            dadosFechamento.setMovimentaEquipamento(true);
            FluxoCards.exibirCards(8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8);
        } else if (groupSimNao.getCheckedRadioButtonId() == naoMov.getId()) {
            dadosFechamento.setMovimentaEquipamento(false);
            if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaMaterial(true);
                    abrirMovimentacaoMaterial();
                    FluxoCards.exibirCards(8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8);
                } else {
                    FluxoCards.exibirCards(8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8);
                }
            } else {
                dadosFechamento.setMovimentaMaterial(false);
                if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                        dadosFechamento.setMovimentaEquipamentoCliente(true);
                        abrirMovimentacaoEquipamentoCliente();
                        FluxoCards.exibirCards(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
                    } else {
                        FluxoCards.exibirCards(8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
                    }
                } else {
                    dadosFechamento.setMovimentaEquipamentoCliente(false);
                    if (etapas.getSerialVenda()) {
                        FluxoCards.exibirCard(FluxoCards.CardFluxo.SerialMacFechamentoCard.getIndice());
                    } else {
                        FluxoCards.exibirCard(FluxoCards.CardFluxo.ObservacaoFechamento.getIndice());
                    }
                }
            }
        }
        salvarDadosFechamento();
    }

    @OnClick(R.id.avancarTemMovimentacaoMaterial)
    public void avancarTemMovimentacaoMaterialEvent() {
        // Anything but a checked Sim counts as no. The flow then follows the customer-equipment
        // rule or goes to serial/observation, and the choice is saved.
        if (groupSimNaoMaterial.getCheckedRadioButtonId() == simMovMaterial.getId()) {
            dadosFechamento.setMovimentaMaterial(true);
            abrirMovimentacaoMaterial();
            FluxoCards.exibirCards(8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8);
        } else {
            dadosFechamento.setMovimentaMaterial(false);
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamentoCliente(true);
                    abrirMovimentacaoEquipamentoCliente();
                    FluxoCards.exibirCards(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
                } else {
                    FluxoCards.exibirCards(8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
                }
            } else {
                dadosFechamento.setMovimentaEquipamentoCliente(false);
                if (etapas.getSerialVenda()) {
                    FluxoCards.exibirCard(FluxoCards.CardFluxo.SerialMacFechamentoCard.getIndice());
                } else {
                    FluxoCards.exibirCard(FluxoCards.CardFluxo.ObservacaoFechamento.getIndice());
                }
            }
        }
        salvarDadosFechamento();
    }

    @OnClick(R.id.avancarTemMovimentacaoEquiCliente)
    public void avancarTemMovimentacaoEquiClienteEvent() {
        // Anything but a checked Sim counts as no and leads to serial/MAC or observation. The
        // choice is saved in both cases.
        if (groupSimNaoEquiCliente.getCheckedRadioButtonId() == simMovEquiCliente.getId()) {
            dadosFechamento.setMovimentaEquipamentoCliente(true);
            abrirMovimentacaoEquipamentoCliente();
            FluxoCards.exibirCards(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
        } else {
            dadosFechamento.setMovimentaEquipamentoCliente(false);
            if (etapas.getSerialVenda()) {
                FluxoCards.exibirCard(FluxoCards.CardFluxo.SerialMacFechamentoCard.getIndice());
            } else {
                FluxoCards.exibirCard(FluxoCards.CardFluxo.ObservacaoFechamento.getIndice());
            }
        }
        salvarDadosFechamento();
    }

    @OnClick(R.id.avancarSerialMacFechamento)
    public void avancarSerialMacEvent() {
        // A blank serial/MAC blocks the step. The value is saved as typed, then photos follow if
        // still required, otherwise observation after a preview refresh.
        if (serialMacFechamentoInsCon.getText().toString().trim().equals("")) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.deve_fornecer_serial_ou_mac));
        } else {
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
            salvarDadosFechamento();
            if (!etapas.getAnexarImagem() && fechamento.getImagensConclusaoVisita()) {
                tirandoFoto = true;
                FluxoCards.exibirCard(FluxoCards.CardFluxo.ImagensFechamento.getIndice());
            } else {
                atualizarPreviewFechamento();
                FluxoCards.exibirCard(FluxoCards.CardFluxo.ObservacaoFechamento.getIndice());
            }
        }
    }

    @OnClick(R.id.voltarSerialMacFechamento)
    public void voltarSerialMacEvent() {
        // An OPCIONAL equipment rule returns to the image card. Any other rule uses
        // mostrarEtapaImagens, which may instead show slot 0.
        if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            FluxoCards.exibirCard(FluxoCards.CardFluxo.ImagensFechamento.getIndice());
        } else {
            mostrarEtapaImagens();
        }
    }

    /**
     * mostrarEtapaEquipamento, mostrarEtapaMaterial and mostrarEtapaEquipamentoCliente each reopen
     * their list slot when the movement flag is on and their yes/no question slot otherwise.
     */
    private void mostrarEtapaEquipamento() {
        if (dadosFechamento.isMovimentaEquipamento()) {
            FluxoCards.exibirCards(8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8);
        } else {
            FluxoCards.exibirCards(8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        }
    }

    private void mostrarEtapaMaterial() {
        if (dadosFechamento.isMovimentaMaterial()) {
            FluxoCards.exibirCards(8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8);
        } else {
            FluxoCards.exibirCards(8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8);
        }
    }

    private void mostrarEtapaEquipamentoCliente() {
        if (dadosFechamento.isMovimentaEquipamentoCliente()) {
            // The flag is set here so that atualizarBotoesFluxo and onActivityResult treat the
            // customer-equipment list as in progress.
            movimentandoEquipamentoCliente = true;
            FluxoCards.exibirCards(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
        } else {
            FluxoCards.exibirCards(8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
        }
    }

    private void mostrarEtapaImagens() {
        // Shows the photo slot and sets tirandoFoto when images are required and not yet attached.
        // Otherwise it shows slot 0.
        if (fechamento.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
            tirandoFoto = true;
            FluxoCards.exibirCards(8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        } else {
            FluxoCards.exibirCards(0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        }
    }

    /**
     * Picks the first movement step after images. Equipment comes first, then material, then
     * customer equipment, then serial/observation, skipping each rule equal to NAO. SIM opens the
     * list and sets its flag, and any other value asks the yes/no question.
     */
    public void avancarProximaEtapa() {
        if (atendimento.getMovimentaEstoqueAtendimento()) {
            if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                        if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                            dadosFechamento.setMovimentaEquipamentoCliente(true);
                            abrirMovimentacaoEquipamentoCliente();
                            FluxoCards.exibirCards(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
                        } else {
                            FluxoCards.exibirCards(8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
                        }
                    } else {
                        if (etapas.getSerialVenda()) {
                            FluxoCards.exibirCard(FluxoCards.CardFluxo.SerialMacFechamentoCard.getIndice());
                        } else {
                            FluxoCards.exibirCard(FluxoCards.CardFluxo.ObservacaoFechamento.getIndice());
                        }
                    }
                } else {
                    if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                        dadosFechamento.setMovimentaMaterial(true);
                        abrirMovimentacaoMaterial();
                        FluxoCards.exibirCards(8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8);
                    } else {
                        FluxoCards.exibirCards(8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8);
                    }
                }
            } else {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamento(true);
                    FluxoCards.exibirCards(8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8);
                } else {
                    FluxoCards.exibirCards(8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8);
                }
            }
        } else {
            Functions.DialogPers(this, "Atendimento marcado para não movimentar estoque.","Entendi");
            if (etapas.getSerialVenda()) {
                FluxoCards.exibirCard(FluxoCards.CardFluxo.SerialMacFechamentoCard.getIndice());
            } else {
                FluxoCards.exibirCard(FluxoCards.CardFluxo.ObservacaoFechamento.getIndice());
            }
        }
    }

    public void abrirMovimentacaoMaterial() {
        // Materials are fetched only without SAP. With SAP nothing is loaded here and no dialog is
        // shown.
        if (!login.getIntegraSap()) {
            alertaObtendoMaterial.show();
            SapDispatcher.buscarMateriais(this, login);
        }
    }

    public void abrirMovimentacaoEquipamentoCliente() {
        // Contract equipment is fetched only when the spinner has no choices and nothing is
        // selected yet. Only then is movimentandoEquipamentoCliente set.
        if (this.equipamentoClienteSpinnerAdapter == null || this.equipamentoClienteSpinnerAdapter.isEmpty()) {
            if (this.equipamentosClienteSelecionados == null || this.equipamentosClienteSelecionados.isEmpty()) {
                alertaEquipamentosCliente.show();
                buscarContratoAtendimento();
                this.movimentandoEquipamentoCliente = true;
            }
        }
    }

    public Dialog getAlertaAnexarAssinatura() {
        return this.alertaAnexarAssinatura;
    }

    public EquipamentosAutoCompleteAdapter getEquipamentosAdapter() {
        return equipamentoAutoCompleteAdapter;
    }

    /**
     * Receives the equipment chosen outside the auto-complete (a scanned MAC); adicionaEquipamentoEvent
     * still needs non-blank text in the field before it adds it.
     */
    public void setEquipamentoSelecionado(Equipamento equipamento) {
        equipamentoSelecionado = equipamento;
    }

}

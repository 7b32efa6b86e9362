/*
 * Runs the step-by-step closing of one service visit, from choosing the closing type through
 * photos, stock movement, observation and signature, until the closing data is sent. onCreate
 * loads the logged-in technician and the visit from local repositories. onStart restores or
 * creates the persisted step flags, closing data and saved images. The click handlers then choose
 * the next card from the closing type, the visit's movement rules and flags such as tirandoFoto
 * and aguardandoEquipamentoCliente, and every card change goes through static ControladorEtapas
 * calls. Etapas, DadosFechamento, ImagensSalvas and the Atendimento are written back on pause, on
 * back navigation and after most steps, so a recreated activity resumes where it stopped.
 */
package br.net.rallazo.Activity.Fechamento.Suporte.PontoUltra;

import android.annotation.SuppressLint;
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
import java.util.List;

public class FechSupPontoUltraActivity extends AppCompatActivity
        implements OnTipoFechamentoSelecionadoListener.Tela, OnCobrancaSelecionadaListener.Tela,
        OnServicoSelecionadoListener.Tela, EquipamentoClienteSelectedListener.Tela, EquipamentosListaAdapter.Tela,
        MateriaisListaAdapter.Tela, EquipamentoClienteAdapter.Tela, CadastraEquipamentoRetirada.Tela {
    /**
     * Views are bound by ButterKnife.bind in onCreate and released by unbinder in onDestroy, so
     * they are only usable between those two calls.
     */
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.avancarDadosMapeamento)
    Button avancarDadosMapeamento;
    @BindView(R.id.voltarImagem)
    Button voltarImagem;
    @BindView(R.id.avancarImagem)
    Button avancarImagem;
    @BindView(R.id.avancarTemMovimentacao)
    Button avancarTemMovimentacao;
    @BindView(R.id.voltarTemMovimentacao)
    Button voltarTemMovimentacao;
    @BindView(R.id.voltarObservacaoFechamento)
    Button voltarObservacaoFechamento;
    @BindView(R.id.avancarObservacaoFechamento)
    Button avancarObservacaoFechamento;
    @BindView(R.id.voltarPreviewFechamento)
    Button voltarPreviewFechamento;
    @BindView(R.id.voltarTemMovimentacaoEquiCliente)
    Button voltarTemMovimentacaoEquiCliente;
    @BindView(R.id.avancarTemMovimentacaoEquiCliente)
    Button avancarTemMovimentacaoEquiCliente;
    @BindView(R.id.avancarEquipamento)
    Button avancarEquipamento;
    @BindView(R.id.voltarTemMovimentacaoMaterial)
    Button voltarTemMovimentacaoMaterial;
    @BindView(R.id.avancarTemMovimentacaoMaterial)
    Button avancarTemMovimentacaoMaterial;
    @BindView(R.id.voltarMaterial)
    Button voltarMaterial;
    @BindView(R.id.avancarMaterial)
    Button avancarMaterial;
    @BindView(R.id.avancarPreviewFechamento)
    Button avancarPreviewFechamento;
    @BindView(R.id.voltarEquipamentoCliente)
    Button voltarEquipamentoCliente;
    @BindView(R.id.avancarEquipamentoCliente)
    Button avancarEquipamentoCliente;
    @BindView(R.id.finalizarAtendimento)
    Button finalizarAtendimento;
    @BindView(R.id.avancarSerialMacFechamento)
    Button avancarSerialMacFechamento;
    @BindView(R.id.voltarSerialMacFechamento)
    Button voltarSerialMacFechamento;
    @BindView(R.id.criarEquipamento)
    Button criarEquipamento;
    @BindView(R.id.verificarEquipamento)
    Button verificarEquipamento;

    @BindView(R.id.naoMov)
    RadioButton naoMov;
    @BindView(R.id.simMov)
    RadioButton simMov;
    @BindView(R.id.simMovMaterial)
    RadioButton simMovMaterial;
    @BindView(R.id.naoMovMaterial)
    RadioButton naoMovMaterial;
    @BindView(R.id.naoMovEquiCliente)
    RadioButton naoMovEquiCliente;
    @BindView(R.id.simMovEquiCliente)
    RadioButton simMovEquiCliente;

    @BindView(R.id.groupSimNao)
    RadioGroup groupSimNao;
    @BindView(R.id.groupSimNaoEquiCliente)
    RadioGroup groupSimNaoEquiCliente;
    @BindView(R.id.groupSimNaoMaterial)
    RadioGroup groupSimNaoMaterial;

    @BindView(R.id.tipoFechamento)
    Spinner tipoFechamento;
    @BindView(R.id.cobrancaServico)
    Spinner cobrancaServico;
    @BindView(R.id.equipamentoCliente)
    Spinner equipamentoCliente;
    @BindView(R.id.servicoCobranca)
    Spinner servicoCobranca;

    @BindView(R.id.gridDocumentos)
    GridLayout gridImagens;

    @BindView(R.id.dataHoraChegada)
    TextView dataHoraChegada;
    @BindView(R.id.equipamentosPreview)
    TextView equipamentosPreview;
    @BindView(R.id.equipamentosClientePreview)
    TextView equipamentosClientePreview;
    @BindView(R.id.anexarImagemPreview)
    TextView anexarImagemPreview;
    @BindView(R.id.materiaisPreview)
    TextView materiaisPreview;
    @BindView(R.id.observacaoPreview)
    TextView observacaoPreview;

    @BindView(R.id.equipamentosSpinner)
    AutoCompleteTextView equipamentosAutoComplete;

    @BindView(R.id.equipamentosLista)
    RecyclerView equipamentosLista;
    @BindView(R.id.materiaisLista)
    RecyclerView materiaisLista;
    @BindView(R.id.equipamentosClienteLista)
    RecyclerView equipamentosClienteLista;
    @BindView(R.id.servicosLista)
    RecyclerView servicosLista;

    @BindView(R.id.obsFechamentoInsCon)
    EditText obsFechamentoInsCon;
    @BindView(R.id.serialMacFechamentoInsCon)
    EditText serialMacFechamentoInsCon;

    @BindView(R.id.addImageDocumento)
    LinearLayout addImageDocumento;
    @BindView(R.id.geraCobrancaLayout)
    LinearLayout geraCobrancaLayout;
    @BindView(R.id.servicoCobrancaLayout)
    LinearLayout servicoCobrancaLayout;

    @BindView(R.id.previewFechamento)
    CardView previewFechamentoCard;
    @BindView(R.id.temMovimentacaoEquipamento)
    CardView temMovimentacaoEquipamentoCard;
    @BindView(R.id.dadosMapeamento)
    CardView dadosMapeamentoCard;
    @BindView(R.id.imagensFechamento)
    CardView imagensFechamentoCard;
    @BindView(R.id.temMovimentacaoEquipamentoCliente)
    CardView temMovimentacaoEquipamentoClienteCard;
    @BindView(R.id.movimentaEquipamentos)
    CardView movimentaEquipamentosCard;
    @BindView(R.id.temMovimentacaoMaterial)
    CardView temMovimentacaoMaterialCard;
    @BindView(R.id.movimentaMateriais)
    CardView movimentaMateriaisCard;
    @BindView(R.id.observacaoFechamento)
    CardView observacaoFechamentoCard;
    @BindView(R.id.movimentaEquipamentosCliente)
    CardView movimentaEquipamentosClienteCard;
    @BindView(R.id.servicoCobrancaCard)
    CardView servicoCobrancaCard;
    @BindView(R.id.serialMacFechamento)
    CardView serialMacFechamentoCard;
    @BindView(R.id.visualizarOSAssinada)
    CardView visualizarOSAssinadaCard;
    @BindView(R.id.assinaturaFechamento)
    CardView assinaturaFechamentoCard;

    @BindView(R.id.drawer)
    DrawerLayout drawer;
    @BindView(R.id.previewAssinatura)
    ImageView previewAssinatura;

    /**
     * Equipment from the technician's stock chosen for this visit. configurarListas hands this
     * list to EquipamentosListaAdapter, and every change here is followed by atualizarLista plus
     * notifyDataSetChanged. montarDadosFechamento turns it into movement records or stores it as
     * is, depending on getIntegraSap.
     */
    private List<Equipamento> equipamentosSelecionados;

    /**
     * Services returned for the chosen closing type. The same instance is given to
     * ServicosListaAdapter and ServicoSelecaoUtil, so buscarServicosFechamento clears and refills
     * it in place instead of replacing it.
     */
    private List<Servico> servicosDisponiveis;
    /**
     * Services the technician marked for charging; avancarServicoEvent copies only their ids into
     * dadosFechamento.
     */
    private List<Servico> servicosSelecionados;
    private Login login;
    private Atendimento atendimento;
    private Fechamento fechamento;
    private Etapas etapas;
    private Dialog alertaAnexarImagens, alertaPreviewFechamento, alertaFechamento,
            atualizandoAtendimento, alertaEquipamentosCliente, alertaObtendoMaterial, alertaObtendoEquipamento,
            alertaObtendoAssinatura, alertaAnexarAssinatura, alertaMovimentacaoSAP;
    private DadosFechamento dadosFechamento;
    private ImagensSalvas imagensSalvas;
    /**
     * Spinner position of the chosen closing type. It stays null until a saved closing code
     * matches an entry in preencherSpinnersFechamento or the user picks one in
     * selecionarTipoFechamento.
     */
    private Integer indiceFechamento;
    private StatusTecnicoAtendimento statusTecnico;
    private EquipamentosAutoCompleteAdapter equipamentosAdapter;
    private Equipamento equipamentoSelecionado;
    private Equipamento equipamentoClienteSelecionado;
    private ArrayAdapter<Equipamento> adapterEquipamentoCliente;
    private List<Material> materiaisSelecionados;
    private List<Equipamento> equipamentosClienteSelecionados;
    /**
     * Upper bound on previews: once indiceImagem reaches 6 the add-image control is hidden, and
     * excluirImagem shows it again after a deletion.
     */
    private final int limiteImagens = 6;
    /**
     * Number of previews in gridImagens. It is also the insert position in the grid and, while a
     * camera capture is pending, the index of that capture's entry in imagensPreview and
     * tiposImagensSalvos.
     */
    private int indiceImagem = 0;
    /**
     * Set while the image step is active. Many forward handlers then skip the jump to the serial
     * or observation card, and atualizarTelaFechamento keeps showing the image-step layout.
     */
    private boolean tirandoFoto = false;
    private boolean assinado = false;
    /**
     * True while the client-equipment list is being fetched or shown. It takes priority when
     * atualizarTelaFechamento picks a card, and it stops onActivityResult from setting
     * tirandoFoto.
     */
    private boolean aguardandoEquipamentoCliente = false;
    private File arquivoAssinatura;
    /**
     * Type chosen in the picture dialog before the gallery opens. The gallery result does not
     * carry it, so onActivityResult reads it from here.
     */
    private String tipoImagemAtual;
    /**
     * Types of the previews, kept in the same order as imagensPreview. avancarImagemEvent passes
     * it to ImagemUtil.possuiTiposObrigatorios to check that every required type is present.
     */
    private List<String> tiposImagensSalvos;
    /**
     * Labels offered as radio buttons in mostrarDialogTipoImagem. The default list can be replaced
     * through setTiposImagens.
     */
    private List<String> tiposImagens = Functions.getTiposImagensPadroes();
    private Unbinder unbinder;
    private boolean lendoCodigoBarras = false;
    /**
     * Together with assinado, this decides whether AssinaturaHelper.solicitarAssinatura is called
     * again. Neither flag set means a request is opened.
     */
    private boolean assinaturaAtiva = false;
    private List<FotoFechamento> imagensPreview;
    /**
     * Last selection of the charge spinner. It is used when no index is stored in dadosFechamento,
     * so the choice survives a spinner refill in the same activity instance.
     */
    private Integer cobrancaAnterior;

    /**
     * Binds the views and loads the technician and the visit. It then creates the working lists
     * that configurarListas hands to the RecyclerView adapters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fech_sup_ponto_ultra);
        // Keeps the display awake for the whole closing; onBackPressed clears the flag before
        // leaving.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        unbinder = ButterKnife.bind(this);
        setSupportActionBar(toolbar);

        login = LoginRepository.buscar();
        // A missing extra yields 0, which normally finds no visit and falls into the back
        // navigation below.
        Long codAtendimento = getIntent().getLongExtra(ConstanteEnum.COD_ATENDIMENTO.getValor(), 0);
        atendimento = AtendimentoRepository.buscar(codAtendimento);
        // Closes the screen without saving when the repository has no usable visit for the code.
        if (atendimento == null || atendimento.getCodAtendimento() == null) {
            finish();
            return;
        }

        // These lists must exist before configurarListas, because each adapter is constructed with
        // these exact instances.
        equipamentosSelecionados = new ArrayList<>();
        materiaisSelecionados = new ArrayList<>();
        servicosDisponiveis = new ArrayList<>();
        servicosSelecionados = new ArrayList<>();
        imagensPreview = new ArrayList<>();
        equipamentosClienteSelecionados = new ArrayList<>();

        configurarListas();
        tiposImagensSalvos = new ArrayList<>();
        // The charge layouts start hidden and are only shown by code outside this activity's shown
        // methods.
        geraCobrancaLayout.setVisibility(View.GONE);
        servicoCobrancaLayout.setVisibility(View.GONE);

        // Both equipment helper buttons are forced visible on every creation, whatever the layout
        // declares.
        criarEquipamento.setVisibility(View.VISIBLE);
        verificarEquipamento.setVisibility(View.VISIBLE);

    }

    /**
     * Runs again after every return from the camera, gallery or scanner, so it reloads persisted
     * state. It also refills the spinners each time.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // ControladorEtapas is initialised with this activity before any exibirCards or exibirCard
        // call can run.
        ControladorEtapas.iniciar(this);
        SuporteDialogs.showDialogs(this);
        SapDispatcher.sincronizarDados(this, login);
        // Etapas must be loaded before carregarImagensSalvas, which reads getAnexarImagem from it.
        etapas = EtapasRepository.buscar(atendimento.getCodAtendimento());
        if (etapas == null) {
            etapas = new Etapas(atendimento.getCodAtendimento());
            // A new Etapas enables the plan unless the contract status is null or equals
            // AGUARDANDO_INSTALACAO. It is saved at once so the next start finds it.
            etapas.setAtivarPlano(atendimento.getStatusContrato() != null && !atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor()));
            persistirEtapas();
        }
        carregarImagensSalvas();
        // A missing record is only built in memory here; it reaches the repository on the first
        // persistirDadosFechamento or in onPause.
        dadosFechamento = DadosFechamentoRepository.buscar(atendimento.getCodAtendimento());
        if (dadosFechamento == null) {
            dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }
        // Both fill-in methods read dadosFechamento, so they must run after it is assigned above.
        preencherDataChegada();
        preencherSpinnersFechamento();
    }

    /**
     * Persists all four records and the signature path, so leaving for the camera or gallery, or
     * being killed, does not lose progress.
     */
    @Override
    protected void onPause() {
        super.onPause();
        persistirAtendimento();
        persistirEtapas();
        persistirDadosFechamento();
        persistirImagensSalvas();
        salvarCaminhoAssinatura();
    }

    /**
     * Restores the saved signature and the photo previews. It also decides whether the image step
     * counts as done: only when every stored image is marked as sent.
     */
    private void carregarImagensSalvas() {
        imagensSalvas = ImagensSalvasRepository.buscar(atendimento.getCodAtendimento());
        if (imagensSalvas == null) {
            imagensSalvas = new ImagensSalvas(atendimento.getCodAtendimento());
            persistirImagensSalvas();
        } else {
            // A blank or null signature path is ignored. A path whose file still resolves restores
            // the preview and sets both signature flags, so no new signature is requested.
            if (imagensSalvas.getCaminhoAssinatura() != null && !imagensSalvas.getCaminhoAssinatura().trim().equals("")) {
                arquivoAssinatura = ImagemUtil.obterArquivo(imagensSalvas.getCaminhoAssinatura());
                if (arquivoAssinatura != null) {
                    assinado = true;
                    assinaturaAtiva = true;
                    final Bitmap bitmap = BitmapFactory.decodeFile(arquivoAssinatura.getAbsolutePath());
                    previewAssinatura.setImageBitmap(bitmap);
                }
            }
            // Previews are only rebuilt while the image step is not complete; after that the grid
            // is left as it is.
            if (!etapas.getAnexarImagem() && imagensSalvas.getImagens() != null) {
                // Starts true only for a non-empty list, and any unsent entry turns it false.
                // Example: three images with two sent gives false, and an empty list also gives
                // false.
                boolean fotosEnviadas = imagensSalvas.getImagens().size() > 0;
                for (ImagemSalva caminho : imagensSalvas.getImagens()) {
                    if (!caminho.isEnviada())
                        fotosEnviadas = false;
                    // Entries whose stored path is the text "null", in any letter case, are
                    // skipped.
                    if (!caminho.getCaminho().equalsIgnoreCase("null")) {
                        File imagem = ImagemUtil.obterArquivo(caminho.getCaminho());
                        if (imagem != null) {
                            boolean permitido = true;
                            // onStart runs again after every camera or gallery return while
                            // imagensPreview stays in memory, so files already previewed are
                            // skipped by name to avoid duplicate tiles.
                            for (FotoFechamento temp : imagensPreview) {
                                if (temp.getArquivo().getName().equals(imagem.getName())) {
                                    permitido = false;
                                    break;
                                }
                            }
                            if (permitido) {
                                String tipo;
                                // The type is the text before the first underscore of the file
                                // name. Example: "FACHADA_123.jpg" gives "FACHADA"; a name with no
                                // underscore yields the whole name.
                                if (imagem.getName().split("_").length >= 1)
                                    tipo = imagem.getName().split("_")[0];
                                else
                                    tipo = "PADRAO";
                                // The entry must be added before adicionarPreviewImagem, which
                                // reads imagensPreview at the same index to label the tile.
                                imagensPreview.add(new FotoFechamento(imagem, tipo, caminho.isEnviada()));
                                tiposImagensSalvos.add(tipo);
                                final BitmapFactory.Options options = new BitmapFactory.Options();
                                // A sample size of 4 decodes at a quarter of the width and height,
                                // which keeps memory low before scaling to the 80 by 80 thumbnail.
                                options.inSampleSize = 4;
                                Bitmap bitmap = BitmapFactory.decodeFile(caminho.getCaminho(), options);
                                bitmap = Bitmap.createScaledBitmap(bitmap, 80, 80, true);
                                adicionarPreviewImagem(bitmap, indiceImagem);
                                indiceImagem++;
                                if (indiceImagem >= limiteImagens)
                                    addImageDocumento.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                // Leaves image mode once every image is sent, or while client equipment is
                // pending, so the card choice in atualizarTelaFechamento is not held on the image
                // step.
                if (aguardandoEquipamentoCliente || fotosEnviadas)
                    tirandoFoto = false;
                // The step flag is overwritten with the computed result and saved immediately.
                etapas.setAnexarImagem(fotosEnviadas);
                persistirEtapas();
            }
        }
    }

    /**
     * Records the signature file path in imagensSalvas so carregarImagensSalvas can restore it.
     * Nothing is written while no signature file exists.
     */
    public void salvarCaminhoAssinatura() {
        if (arquivoAssinatura != null) {
            imagensSalvas.setCaminhoAssinatura(arquivoAssinatura.getAbsolutePath());
            persistirImagensSalvas();
        }
    }

    private void persistirImagensSalvas() {
        ImagensSalvasRepository.salvar(imagensSalvas);
    }

    /**
     * Saves the same records as onPause and drops the keep-screen-on flag, then returns to the
     * parent activity through NavUtils.navigateUpFromSameTask.
     */
    @Override
    public void onBackPressed() {
        persistirAtendimento();
        persistirDadosFechamento();
        persistirEtapas();
        persistirImagensSalvas();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        NavUtils.navigateUpFromSameTask(FechSupPontoUltraActivity.this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_return, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The return item only finishes the activity; onPause still persists the data. Every item is
     * reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_return) {
            finish();
        }
        return true;
    }

    /**
     * Fills the closing-type spinner in the order of atendimento.getFechamentos, so a spinner
     * position equals that list's index. It also fills the yes/no charge spinner and locks both
     * once a closing has been saved.
     */
    private void preencherSpinnersFechamento() {
        final List<Fechamento> fechamentoList = atendimento.getFechamentos();
        final ArrayList<String> listFechamento = new ArrayList<>();
        for (Fechamento fechamento : fechamentoList) {
            listFechamento.add(fechamento.getDescricaoFechamento());
            // The saved closing is matched by code only when Etapas says a closing was saved. The
            // match sets both indiceFechamento and this.fechamento.
            if (etapas.getFechamento() && dadosFechamento.getCodFechamento() != null) {
                if (fechamento.getCodFechamento().longValue() == dadosFechamento.getCodFechamento().longValue()) {
                    indiceFechamento = listFechamento.size() - 1;
                    this.fechamento = fechamento;
                }
            }
        }
        // The listener is attached before the adapter and the setSelection calls below, so
        // selection changes made here can reach TipoFechamentoSpinnerListener.
        tipoFechamento.setOnItemSelectedListener(new OnTipoFechamentoSelecionadoListener(this));

        final ArrayAdapter<String> adapterTipoFechamento = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, listFechamento);
        adapterTipoFechamento.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        tipoFechamento.setAdapter(adapterTipoFechamento);
        if (indiceFechamento != null)
            tipoFechamento.setSelection(indiceFechamento);
        if (etapas.getFechamento()) {
            if (indiceFechamento != null) {
                tipoFechamento.setSelection(indiceFechamento);
                tipoFechamento.setEnabled(false);
            }
        }
        // The stored spinner index is applied last, so it wins over the match made by closing code
        // above.
        if (dadosFechamento.getPosicaoTipoFechamento() != null)
            tipoFechamento.setSelection(dadosFechamento.getPosicaoTipoFechamento());

        cobrancaServico.setOnItemSelectedListener(new OnCobrancaSelecionadaListener(this, login.getNomeTecnico()));
        final ArrayAdapter<String> adapterCobrancaServico = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner,
                getResources().getStringArray(R.array.sim_nao));
        adapterCobrancaServico.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        cobrancaServico.setAdapter(adapterCobrancaServico);
        // Precedence for the charge spinner: the index stored in dadosFechamento, then the
        // in-memory cobrancaAnterior, then position 1 or 2 of the sim_nao array chosen by
        // getGeraCobrancaVisitaUpgradeDowngrade.
        if (dadosFechamento.getPosicaoCobranca() != null) {
            cobrancaAnterior = dadosFechamento.getPosicaoCobranca();
            cobrancaServico.setSelection(cobrancaAnterior);
        } else {
            if (cobrancaAnterior != null)
                cobrancaServico.setSelection(cobrancaAnterior);
            else
                cobrancaServico.setSelection(atendimento.getGeraCobrancaVisitaUpgradeDowngrade() ? 1 : 2);
        }
        // Once the closing is saved with a charge index, the charge can no longer be changed.
        if (etapas.getFechamento() && dadosFechamento.getPosicaoCobranca() != null) {
            cobrancaServico.setEnabled(false);
        }
    }

    /**
     * Labels follow atendimento.getServicos order, so selecionarServico can index that list with
     * the spinner position.
     */
    public void preencherSpinnerServicos() {
        final List<Servico> servicoList = atendimento.getServicos();
        final ArrayList<String> listServico = new ArrayList<>();
        for (Servico servico : servicoList) {
            listServico.add(servico.getDescricao());
        }
        servicoCobranca.setOnItemSelectedListener(new OnServicoSelecionadoListener(this));

        final ArrayAdapter<String> adapterServico = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner,
                listServico);
        adapterServico.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        servicoCobranca.setAdapter(adapterServico);
    }

    /**
     * Fetches the services of the chosen closing type in two chained Retrofit calls: a token
     * first, then the service search with that token. A failure of either call leaves the current
     * services untouched and shows a message.
     */
    private void buscarServicosFechamento() {

        final Call<ApiResponse> retornoToken = AutenticacaoApi.obterToken();
        retornoToken.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.erro_buscar_servicos));
                    return;
                }
                // This reads the fechamento field when the response arrives, which may differ from
                // the type active when the request started.
                final Call<BuscaServicosResponse> retornoCall = BuscaServicosApi.buscarServicos
                        (fechamento.getCodFechamento(), response.body().getToken());
                retornoCall.enqueue(new Callback<BuscaServicosResponse>() {
                    @Override
                    public void onResponse(Call<BuscaServicosResponse> call, Response<BuscaServicosResponse> responseBusca) {
                        // An unsuccessful response or an empty body shows a message and ends the
                        // callback without clearing anything.
                        if (!responseBusca.isSuccessful() || responseBusca.body() == null) {
                            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.erro_buscar_servicos));
                            return;
                        }
                        // serialVenda is reset and then set to true if at least one returned
                        // service has getIsVenda equal to "1". Example: flags "0","1","0" give
                        // true.
                        etapas.setSerialVenda(false);
                        BuscaServicosResponse responseServicos = responseBusca.body();
                        servicosDisponiveis.clear();
                        // Each service starts unselected so earlier choices do not carry over into
                        // the new list.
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
                        // The visit's service list is replaced as well, which keeps
                        // preencherSpinnerServicos and selecionarServico aligned with the new
                        // results.
                        atendimento.setServicos(responseServicos.getServicos());
                        atualizarTelaFechamento();
                        preencherSpinnerServicos();
                    }

                    @Override
                    public void onFailure(Call<BuscaServicosResponse> call, Throwable throwable) {
                        Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.erro_buscar_servicos));
                    }
                });
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable throwable) {
                Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.erro_buscar_servicos));
            }
        });
    }

    /**
     * The position must come from the servicoCobranca spinner, whose order matches
     * atendimento.getServicos.
     */
    public void selecionarServico(Integer posicao) {
        dadosFechamento.setIdServico(atendimento.getServicos().get(posicao).getIdServico());
    }

    /**
     * Builds the equipment suggestions. A given PatrimonioTecnico with a list wins. Otherwise the
     * local repository is used, filtered by technician and branch when getIntegraSap is set, or by
     * technician only.
     */
    public void carregarEquipamentosAutoComplete(PatrimonioTecnico patrimonioTecnico) {
        if (equipamentosAutoComplete != null) {
            List<Equipamento> equipamentos;
            if (patrimonioTecnico != null && patrimonioTecnico.getEquipamentos() != null)
                equipamentos = patrimonioTecnico.getEquipamentos();
            else {
                if (login.getIntegraSap())
                    equipamentos = EquipamentoRepository.buscarPorTecnicoEFilial(login.getCodTecnico(), atendimento.getFilialSapTecnico());
                else
                    equipamentos = EquipamentoRepository.buscarPorTecnico(login.getCodTecnico());
            }
            equipamentosAdapter = new EquipamentosAutoCompleteAdapter(this,
                    android.R.layout.simple_list_item_1, equipamentos);
            equipamentosAutoComplete.setAdapter(equipamentosAdapter);
            // With a threshold of 1, suggestions appear after the first typed character.
            equipamentosAutoComplete.setThreshold(1);
            equipamentosAutoComplete.setOnItemClickListener(this::onEquipamentoAutoCompleteSelecionado);
        }
        // The loading dialog is closed even when the auto-complete view is absent; a failure while
        // dismissing is only printed.
        try {
            if (alertaObtendoEquipamento != null)
                alertaObtendoEquipamento.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picking a suggestion stores it and runs adicionaEquipamentoEvent right away, so no extra
     * button press is needed.
     */
    private void onEquipamentoAutoCompleteSelecionado(final AdapterView parent, final View view, final int position, final long id) {
        equipamentoSelecionado = equipamentosAdapter.getItem(position);
        adicionaEquipamentoEvent();
    }

    /**
     * Shows the arrival time and pre-fills the observation. A missing status record is built in
     * memory with the current time as the activity start.
     */
    private void preencherDataChegada() {

        statusTecnico = StatusTecnicoRepository.buscar(atendimento.getCodAtendimento());
        if (statusTecnico == null)
            statusTecnico = new StatusTecnicoAtendimento(atendimento.getCodAtendimento(), DataUtil.agora());
        dataHoraChegada.setText(DataUtil.formatarDataHora(statusTecnico.getInicioAtividade()));

        // The field is only filled when empty, so text typed by the technician survives the
        // repeated onStart calls.
        final String observacaoAtual = obsFechamentoInsCon.getText().toString().trim();
        if (observacaoAtual.equals("")) {
            // The saved closing observation takes precedence over the visit's own observation; if
            // both are null the field is left empty.
            obsFechamentoInsCon.setText(dadosFechamento.getObservacao() != null ? dadosFechamento.getObservacao() :
                    atendimento.getObservacao() != null ? atendimento.getObservacao() : "");
        }
    }

    /**
     * Builds the summary from the in-memory selections, one item per line, each followed by a
     * space and a line break. An empty list leaves its text view blank.
     */
    public void preencherPreview() {
        try {
            anexarImagemPreview.setText(etapas.getAnexarImagem() ? ConstanteEnum.SIM.getValor() : ConstanteEnum.NAO.getValor());
            String equi = "";
            String mat = "";
            String equiCli = "";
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
        // The observation is copied as shown in the field, untrimmed.
        try {
            observacaoPreview.setText(obsFechamentoInsCon.getText());
        } catch (Exception e) {
            observacaoPreview.setText(obsFechamentoInsCon.getText());
        }
    }

    /**
     * Rebuilds the summary from the persisted dadosFechamento instead of the in-memory lists, and
     * locks the two spinners. Without getIntegraSap the selections are reloaded by code from the
     * repositories; with it they are taken directly from dadosFechamento.
     */
    private void preencherPreviewSalvo() {

        try {
            // An empty Fechamento is the fallback when no closing matches the saved code.
            Fechamento fechamento = new Fechamento();
            for (Fechamento fech : atendimento.getFechamentos()) {
                if (fech.getCodFechamento().longValue() == dadosFechamento.getCodFechamento().longValue()) {
                    fechamento = fech;
                    break;
                }
            }
            int index = 0;
            // Linear search by description. Without a match the index ends equal to the adapter
            // count.
            while (index < tipoFechamento.getAdapter().getCount() && !tipoFechamento.getAdapter().getItem(index).toString().equals(fechamento.getDescricaoFechamento())) {
                index++;
            }
            // setSelection with that out-of-range count is left to the Spinner's own handling.
            tipoFechamento.setSelection(index);
            if (fechamento.getGeraCobrancaVisita()) {
                cobrancaServico.setSelection(dadosFechamento.getPosicaoCobranca());

            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

        // Both spinners are locked even if the block above failed, so a saved closing cannot be
        // changed from this screen.
        tipoFechamento.setEnabled(false);
        cobrancaServico.setEnabled(false);

        try {
            anexarImagemPreview.setText(etapas.getAnexarImagem() ? ConstanteEnum.SIM.getValor() : ConstanteEnum.NAO.getValor());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (!login.getIntegraSap()) {
                long[] codEquipamentos;
                if (dadosFechamento.getMovimentacaoEquipamentos() != null) {
                    codEquipamentos = new long[dadosFechamento.getMovimentacaoEquipamentos().size()];
                    // A movement without a product code leaves 0 in its slot of the array passed
                    // to buscarPorCodigos.
                    for (int indice = 0; indice < codEquipamentos.length; indice++) {
                        if (dadosFechamento.getMovimentacaoEquipamentos().get(indice).getCodProduto() != null)
                            codEquipamentos[indice] = dadosFechamento.getMovimentacaoEquipamentos().get(indice).getCodProduto();
                    }
                    equipamentosSelecionados = EquipamentoRepository.buscarPorCodigos(codEquipamentos);
                }
                if (dadosFechamento.getMovimentacaoMateriais() != null) {
                    long[] codMateriais = new long[dadosFechamento.getMovimentacaoMateriais().size()];
                    for (int indice = 0; indice < codMateriais.length; indice++) {
                        codMateriais[indice] = dadosFechamento.getMovimentacaoMateriais().get(indice).getCodMaterial();
                    }
                    materiaisSelecionados = MaterialDao.buscarPorCodigos(codMateriais);
                    // Quantities are stored only in the movement records, so they are copied back
                    // onto the reloaded materials by matching material code.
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
                equipamentosSelecionados = dadosFechamento.getEquipamentos();
                materiaisSelecionados = dadosFechamento.getMateriais();
            }
            String equi = "";
            String mat = "";
            String equiCli = "";
            for (Equipamento equipamento : equipamentosSelecionados) {
                equi = equi.concat(String.format("%s \n", equipamento.toString()));
            }
            for (Material material : materiaisSelecionados) {
                mat = mat.concat(String.format("%s \n", material.toString()));
            }
            // With getIntegraSap the client equipment list is restored and listed in the summary
            // text; otherwise only the product codes of the saved movements are listed.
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

    /**
     * Switches to the final summary built from saved data and rewires the forward button to send
     * the closing directly, without the confirmation dialog of avancarPreviewFechamentoEvent.
     */
    public void exibirPreview() {
        preencherPreviewSalvo();
        // The same string resource, spelled finalziar_atendimento, is used for every final-step
        // label in this activity.
        ControladorEtapas.definirTextoAvancar(getString(R.string.finalziar_atendimento));
        // Removing the drawables drops the arrow icon, since this button now finishes instead of
        // advancing.
        avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
        avancarPreviewFechamento.setOnClickListener(this::confirmarPreview);
        voltarPreviewFechamento.setVisibility(View.GONE);
        ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
    }

    /**
     * confirmarPreview, confirmarPreviewAssinado, confirmarPreviewSimples and
     * confirmarPreviewEquipamento all just call enviarFechamento; they exist as separate method
     * references for the different final-step setups.
     */
    private void confirmarPreview(final View view) {
        enviarFechamento();
    }

    /**
     * Called with the spinner position of the chosen closing type. It persists the index first,
     * then resolves the Fechamento by description, redraws the screen and starts the service
     * fetch.
     */
    public void selecionarTipoFechamento(final Integer posicao) {
        indiceFechamento = posicao;
        dadosFechamento.setPosicaoTipoFechamento(indiceFechamento);
        persistirDadosFechamento();
        final String tipo = tipoFechamento.getItemAtPosition(posicao).toString();
        final Fechamento anterior = this.fechamento;
        // The first entry with the same description wins, so two types sharing a description
        // resolve to the earlier one.
        for (Fechamento fechamento : atendimento.getFechamentos()) {
            if (fechamento.getDescricaoFechamento().equals(tipo)) {
                this.fechamento = fechamento;
                break;
            }
        }
        if (anterior != null && !anterior.getCodFechamento().equals(this.fechamento.getCodFechamento())) {
            servicosSelecionados.clear();
            servicosLista.getAdapter().notifyDataSetChanged();
        }
        atualizarTelaFechamento();
        buscarServicosFechamento();
    }

    /**
     * Chooses the visible card from the current state, checked in order: the special code -100, a
     * finished visit, a complete closing type (saved or not), then other types (saved or not).
     */
    private void atualizarTelaFechamento() {
        // This code is tested before everything else, so it takes priority even over a finished
        // visit.
        if (fechamento.getCodFechamento() == -100) {
            ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        } else if (etapas.getOsAssinada()) {
            ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0);
        } else if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            if (etapas.getFechamento()) {
                preencherPreviewSalvo();
                if (fechamento.getAssinaturaDigitalObrigatoria()) {
                    if (etapas.getAssinatura()) {
                        ControladorEtapas.definirTextoAvancar(getString(R.string.finalziar_atendimento));
                        avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                        avancarPreviewFechamento.setOnClickListener(this::confirmarPreviewAssinado);
                        voltarPreviewFechamento.setVisibility(View.GONE);
                        ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
                    } else {
                        // A new signature is only requested when none is active and none was
                        // captured, which avoids opening a second request over a restored one.
                        if (!assinaturaAtiva && !assinado)
                            AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
                        ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8);
                    }
                } else {
                    ControladorEtapas.definirTextoAvancar(getString(R.string.finalziar_atendimento));
                    avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                    avancarPreviewFechamento.setOnClickListener(this::confirmarPreviewSimples);
                    voltarPreviewFechamento.setVisibility(View.GONE);
                    ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
                }
            } else {
                // For unsaved complete types, a pending photo wins; then a pending
                // client-equipment fetch, then an active barcode read, and otherwise the first
                // card.
                if (!tirandoFoto) {

                    if (aguardandoEquipamentoCliente)
                        ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
                    else if (lendoCodigoBarras)
                        ControladorEtapas.exibirCards(8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8);
                    else
                        ControladorEtapas.exibirCards(0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
                } else
                    ControladorEtapas.exibirCards(8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
            }
        } else {
            // Other types skip the movement cards and start at the serial card when Etapas
            // requires a serial or MAC, otherwise at the observation card.
            if (!etapas.getFechamento()) {

                if (!tirandoFoto) {
                    if (etapas.getSerialVenda())
                        ControladorEtapas.exibirCard(ControladorEtapas.Card.SerialMacFechamentoCard.getIndice());
                    else
                        ControladorEtapas.exibirCard(ControladorEtapas.Card.ObservacaoFechamento.getIndice());
                } else
                    ControladorEtapas.exibirCards(8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
                // definirEtapas gets 8 in two positions and 0 in the rest, a different set from
                // the exibirCards calls.
                ControladorEtapas.definirEtapas(0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 8, 0);
                ControladorEtapas.definirTextoAvancar(getString(R.string.finalziar_atendimento));
                avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
            } else {
                // A saved, unfinished non-complete closing shows the summary with the button wired
                // to confirmarPreviewEquipamento.
                if (!etapas.getOsAssinada()) {
                    preencherPreviewSalvo();
                    ControladorEtapas.definirTextoAvancar(getString(R.string.finalziar_atendimento));
                    avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                    avancarPreviewFechamento.setOnClickListener(this::confirmarPreviewEquipamento);
                    voltarPreviewFechamento.setVisibility(View.GONE);
                    ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
                } else {
                    ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0);
                }
            }
        }
    }

    private void confirmarPreviewAssinado(final View view) {
        enviarFechamento();
    }

    private void confirmarPreviewSimples(final View view) {
        enviarFechamento();
    }

    private void confirmarPreviewEquipamento(final View view) {
        enviarFechamento();
    }

    /**
     * Attaches each RecyclerView to an adapter built on the activity's own list instances, each
     * with a vertical LinearLayoutManager. It must run after the lists are created in onCreate.
     */
    private void configurarListas() {
        equipamentosLista.setAdapter(new EquipamentosListaAdapter(equipamentosSelecionados, this));
        final RecyclerView.LayoutManager layout1 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        equipamentosLista.setLayoutManager(layout1);

        materiaisLista.setAdapter(new MateriaisListaAdapter(materiaisSelecionados, this));
        final RecyclerView.LayoutManager layout2 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        materiaisLista.setLayoutManager(layout2);

        equipamentosClienteLista.setAdapter(new EquipamentoClienteAdapter(equipamentosClienteSelecionados, this));
        final RecyclerView.LayoutManager layout3 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        equipamentosClienteLista.setLayoutManager(layout3);

        servicosLista.setAdapter(new ServicosListaAdapter(servicosSelecionados, this, servicosDisponiveis));
        final RecyclerView.LayoutManager layout4 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        servicosLista.setLayoutManager(layout4);
    }

    /**
     * Marks the mapping step done and saves it. Closing types that need photos, with the image
     * step not yet done, go to the image step; all others go on to the movement cards.
     */
    @OnClick(R.id.avancarDadosMapeamento)
    public void avancarDadosMapeamentoEvent() {
        etapas.setDadosMapeamento(true);
        persistirEtapas();
        persistirDadosFechamento();
        if (fechamento.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
            ControladorEtapas.exibirCards(8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        } else {
            avancarParaMovimentacao();
        }
    }

    /**
     * Complete types go back to the first card. Other types return to the serial or observation
     * card only if no photo is in progress. In every case image mode ends afterwards.
     */
    @OnClick(R.id.voltarImagem)
    public void voltarImagemEvent() {
        if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            ControladorEtapas.exibirCards(0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        } else {
            if (!tirandoFoto) {
                if (etapas.getSerialVenda())
                    ControladorEtapas.exibirCard(ControladorEtapas.Card.SerialMacFechamentoCard.getIndice());
                else
                    ControladorEtapas.exibirCard(ControladorEtapas.Card.ObservacaoFechamento.getIndice());
            }
        }
        tirandoFoto = false;
    }

    /**
     * Checks that every required image type was added. If there are previews, the images are
     * uploaded through SapDispatcher behind alertaAnexarImagens; without previews it moves on to
     * stock movement or the summary.
     */
    @OnClick(R.id.avancarImagem)
    public void avancarImagemEvent() {
        final boolean permitido = ImagemUtil.possuiTiposObrigatorios(fechamento.getImagensFechamento(), tiposImagensSalvos);
        if (fechamento.getImagensConclusaoVisita() && permitido) {
            // The forward button is hidden during the upload so it cannot start a second upload;
            // the getter getAvancarImagem exposes it to other classes.
            if (imagensPreview.size() > 0) {
                avancarImagem.setVisibility(View.GONE);
                alertaAnexarImagens.show();
                SapDispatcher.enviarImagens(this, login, atendimento, imagensPreview);
            } else {
                avancarParaMovimentacao();
            }
        } else if (fechamento.getImagensConclusaoVisita() && !permitido) {
            // Any required type missing from tiposImagensSalvos blocks the step with a message.
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_todos_tipos_imagens));
        } else if (!fechamento.getImagensConclusaoVisita() && imagensPreview.size() > 0) {
            avancarImagem.setVisibility(View.GONE);
            alertaAnexarImagens.show();
            SapDispatcher.enviarImagens(this, login, atendimento, imagensPreview);
        } else if (!fechamento.getImagensConclusaoVisita()) {
            tirandoFoto = false;
            // With photos optional and none added, complete types continue to movement and others
            // go straight to the summary.
            if (FechamentoRegras.permiteMovimentacao(fechamento)) {
                avancarParaMovimentacao();
            } else {
                preencherPreview();
                ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
            }
        } else {
            preencherPreview();
            ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
        }
    }

    /**
     * With OPCIONAL equipment movement, going back shows the yes/no question for equipment;
     * otherwise mostrarCardInicial decides.
     */
    @OnClick(R.id.voltarEquipamento)
    public void voltarEquipamentoEvent() {
        lendoCodigoBarras = false;
        if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            ControladorEtapas.exibirCards(8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        } else {
            mostrarCardInicial();
        }
    }

    /**
     * Accepts an empty equipment list only when the visit already has a getDocEntry. It then
     * proceeds to materials, client equipment, or serial and observation, following the visit's
     * movement rules.
     */
    @OnClick(R.id.avancarEquipamento)
    public void avancarEquipamentoEvent() {
        if (equipamentosSelecionados.size() < 1 && atendimento.getDocEntry() == null) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_equipamento_alert));
        } else {
            lendoCodigoBarras = false;
            dadosFechamento.setMovimentaEquipamento(true);
            // Material rules are checked before client equipment, so a visit that moves both
            // always sees materials first.
            if (atendimento.getMovimentaEstoqueAtendimento() &&
                    !atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                // SIM opens the material list directly and loads materials; any other value other
                // than NAO shows the yes/no question first.
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaMaterial(true);
                    carregarMateriais();
                    ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8);
                } else
                    ControladorEtapas.exibirCards(8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8);
            } else if (atendimento.getMovimentaEstoqueAtendimento() &&
                    !atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamentoCliente(true);
                    carregarEquipamentosCliente();
                    ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
                } else
                    ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
            } else {
                if (!tirandoFoto) {
                    if (etapas.getSerialVenda())
                        ControladorEtapas.exibirCard(ControladorEtapas.Card.SerialMacFechamentoCard.getIndice());
                    else
                        ControladorEtapas.exibirCard(ControladorEtapas.Card.ObservacaoFechamento.getIndice());
                }
            }
        }
    }


    /**
     * Going back from materials shows the material question for OPCIONAL, the equipment card when
     * equipment can move, or the first card otherwise.
     */
    @OnClick(R.id.voltarMaterial)
    public void voltarMaterialEvent() {
        if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            ControladorEtapas.exibirCards(8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8);
        } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            mostrarCardMovimentacaoEquipamento();
        } else {
            mostrarCardInicial();
        }
    }

    /**
     * Same validation as the equipment step, applied to materials. When the visit does not move
     * stock, a notice is shown and the flow jumps to the serial or observation card.
     */
    @OnClick(R.id.avancarMaterial)
    public void avancarMaterialEvent() {
        if (atendimento.getMovimentaEstoqueAtendimento()) {
            if (materiaisSelecionados.size() < 1 && atendimento.getDocEntry() == null) {
                Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_material_alert));
            } else if (atendimento.getMovimentaEstoqueAtendimento() &&
                    !atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamentoCliente(true);
                    carregarEquipamentosCliente();
                    ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
                } else
                    ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
            } else {
                if (!tirandoFoto) {
                    if (etapas.getSerialVenda())
                        ControladorEtapas.exibirCard(ControladorEtapas.Card.SerialMacFechamentoCard.getIndice());
                    else
                        ControladorEtapas.exibirCard(ControladorEtapas.Card.ObservacaoFechamento.getIndice());
                }
            }
        } else {
            Functions.DialogPers(this, "Atendimento marcado para não movimentar estoque.", "Entendi");
            if (!tirandoFoto) {
                if (etapas.getSerialVenda())
                    ControladorEtapas.exibirCard(ControladorEtapas.Card.SerialMacFechamentoCard.getIndice());
                else
                    ControladorEtapas.exibirCard(ControladorEtapas.Card.ObservacaoFechamento.getIndice());
            }
        }
    }

    /**
     * Upgrade and downgrade visits read the client's equipment from the old contract, other visits
     * from the current one. The getIntegraSap flag selects which ContratoService method is used.
     */
    private void buscarEquipamentosContrato() {
        if (atendimento.getTipoServico().equalsIgnoreCase(TipoServicoEnum.UPGRADE_DOWNGRADE.getValor())) {
            if (login.getIntegraSap())
                ContratoService.buscarEquipamentosClienteSap(this, login, atendimento.getCodCliente(), atendimento.getCodContratoAntigo());
            else
                ContratoService.buscarEquipamentosCliente(atendimento.getCodContratoAntigo(), this);
        } else {
            if (login.getIntegraSap())
                ContratoService.buscarEquipamentosClienteSap(this, login, atendimento.getCodCliente(), atendimento.getCodContrato());
            else
                ContratoService.buscarEquipamentosCliente(atendimento.getCodContrato(), this);
        }
    }

    /**
     * Only complete closing types have movement cards to return to, so for other types this button
     * does nothing. It steps back through client equipment, materials and equipment in reverse
     * flow order.
     */
    @OnClick(R.id.voltarObservacaoFechamento)
    public void voltarObservacaoFechamentoEvent() {
        if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            if (atendimento.getMovimentaEstoqueAtendimento()) {
                if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    mostrarCardMovimentacaoEquipamentoCliente();
                } else if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    mostrarCardMovimentacaoMaterial();
                } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    mostrarCardMovimentacaoEquipamento();
                } else {
                    mostrarCardInicial();
                }
            } else {
                mostrarCardInicial();
            }
        }
    }

    /**
     * A blank observation blocks the step. The text is saved as typed, untrimmed. Next comes the
     * charge card when Functions.hasExibeCobranca allows it, otherwise photos or the summary.
     */
    @OnClick(R.id.avancarObservacaoFechamento)
    public void avancarObservacaoFechamentoEvent() {
        if (!obsFechamentoInsCon.getText().toString().trim().equals("")) {
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
            persistirDadosFechamento();
            if (Functions.hasExibeCobranca(fechamento, atendimento)) {
                ControladorEtapas.exibirCard(ControladorEtapas.Card.ServicoCobrancaCard.getIndice());
            } else {
                if (FechamentoRegras.permiteMovimentacao(fechamento)) {
                    preencherPreview();
                    ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
                } else if (!etapas.getAnexarImagem() && fechamento.getImagensConclusaoVisita()) {
                    tirandoFoto = true;
                    voltarImagem.setVisibility(View.VISIBLE);
                    ControladorEtapas.exibirCards(8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
                } else {
                    preencherPreview();
                    ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
                }
            }
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.deve_fornecer_observacao));
        }
    }

    /**
     * Stores only the ids of the chosen services; montarDadosFechamento later uses their presence
     * to decide the charge flag. Then it continues like the observation step.
     */
    @OnClick(R.id.avancarServico)
    public void avancarServicoEvent() {
        final List<Long> servicosIds = new ArrayList<>();
        for (Servico servico : servicosSelecionados) {
            servicosIds.add(servico.getIdServico());
        }
        dadosFechamento.setServicosIds(servicosIds);
        if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            preencherPreview();
            ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
        } else if (!etapas.getAnexarImagem() && fechamento.getImagensConclusaoVisita()) {
            tirandoFoto = true;
            voltarImagem.setVisibility(View.VISIBLE);
            ControladorEtapas.exibirCards(8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        } else {
            preencherPreview();
            ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
        }
    }

    /**
     * Always returns to the observation card, the step that leads to the service card.
     */
    @OnClick(R.id.voltarServico)
    public void voltarServicoEvent() {
        ControladorEtapas.exibirCard(ControladorEtapas.Card.ObservacaoFechamento.getIndice());
    }

    /**
     * The dialog edits servicosSelecionados in place and refreshes servicosLista.
     */
    @OnClick(R.id.adicionarServico)
    public void adicionarServicoEvent() {
        ServicoSelecaoUtil.abrirSelecaoServico(this, fechamento, servicosDisponiveis, servicosSelecionados, servicosLista);
    }

    /**
     * Only complete types can step back from the summary. When not in image mode it goes to the
     * serial or observation card; in image mode it reopens the image step unless the images are
     * already done.
     */
    @OnClick(R.id.voltarPreviewFechamento)
    public void voltarPreviewFechamentoEvent() {
        if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            if (!tirandoFoto) {
                if (etapas.getSerialVenda())
                    ControladorEtapas.exibirCard(ControladorEtapas.Card.SerialMacFechamentoCard.getIndice());
                else
                    ControladorEtapas.exibirCard(ControladorEtapas.Card.ObservacaoFechamento.getIndice());
            } else {
                if (!etapas.getAnexarImagem()) {
                    tirandoFoto = true;
                    voltarImagem.setVisibility(View.VISIBLE);
                    ControladorEtapas.exibirCards(8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
                } else if (!tirandoFoto) {
                    if (etapas.getSerialVenda())
                        ControladorEtapas.exibirCard(ControladorEtapas.Card.SerialMacFechamentoCard.getIndice());
                    else
                        ControladorEtapas.exibirCard(ControladorEtapas.Card.ObservacaoFechamento.getIndice());
                }
            }
        }
    }

    /**
     * Asks for confirmation before saving. The dialog cannot be dismissed by tapping outside, and
     * cancel does nothing.
     */
    @OnClick(R.id.avancarPreviewFechamento)
    public void avancarPreviewFechamentoEvent() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.confirmar_dados));
        builder.setMessage(getString(R.string.confrimar_dados_fechamento))
                .setPositiveButton(getString(R.string.confirmar), this::onConfirmarFechamento)
                .setNegativeButton(getString(R.string.cancelar), (dialog, which) -> {
                });
        builder.create().show();
    }

    /**
     * Confirming starts the save through iniciarSalvarFechamento; the dialog arguments are not
     * used.
     */
    private void onConfirmarFechamento(final DialogInterface dialog, final int which) {
        iniciarSalvarFechamento();
    }

    /**
     * A new signature request is blocked while one is active; setAssinaturaAtiva lets other
     * classes update that flag.
     */
    @OnClick(R.id.assinarNovamente)
    public void assinarNovamenteEvent() {
        if (!assinaturaAtiva)
            AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
    }

    /**
     * Sending requires a captured signature. The file is uploaded through FechamentoApiService
     * while alertaAnexarAssinatura is shown.
     */
    @OnClick(R.id.finalizarAtendimento)
    public void finalizarAtendimentoEvent() {
        if (assinado) {
            alertaAnexarAssinatura.show();
            SapDispatcher.enviarAssinatura(this, login, atendimento, arquivoAssinatura);
        } else
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.deve_assinar_finalizar_atendimento));
    }

    /**
     * Needs both a chosen suggestion and non-blank text in the field. The item is looked up again
     * in the local repository by technician and product code, and added only if
     * Functions.validaMovimentacaoEquipamento allows it.
     */
    @OnClick(R.id.addEquipamento)
    public void adicionaEquipamentoEvent() {
        if (equipamentoSelecionado == null || equipamentosAutoComplete.getText().toString().trim().equals((""))) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_selecionar_equipamento_primeiro));
        } else {
            final Long selecionado = equipamentoSelecionado.getCodProduto();
            final Equipamento equipamento = EquipamentoRepository.buscarDoTecnico(login.getCodTecnico(), selecionado);
            // When the lookup finds nothing, no message is shown and the list is just refreshed.
            if (equipamento != null) {
                final boolean permiteVariasMovMesmoTipoEquip = atendimento.getRegraMovimentacao().isPermiteVariasMovMesmoTipoEquip();
                final boolean permitido = Functions.validaMovimentacaoEquipamento(equipamento, equipamentosSelecionados,
                        permiteVariasMovMesmoTipoEquip, login.getIntegraSap());
                if (permitido) {
                    equipamentosSelecionados.add(equipamento);
                    limparEquipamentoAutoComplete(equipamentoSelecionado);
                } else if (!permiteVariasMovMesmoTipoEquip) {
                    Functions.DialogPers(this, getString(R.string.nao_permitido_mov_equipamento_tipo), getString(R.string.btn_ok));
                }
            }
            ((EquipamentosListaAdapter) equipamentosLista.getAdapter()).atualizarLista(equipamentosSelecionados);
            equipamentosLista.getAdapter().notifyDataSetChanged();
        }
    }

    @OnClick(R.id.movimentaMaterial)
    public void selecionarMaterialEvent() {
        SelecaoMaterialUtil.abrirSelecaoMaterial(this, atendimento.getFilialSapTecnico());
    }

    /**
     * The flag tells onActivityResult that the next scanner result belongs to equipment movement,
     * and makes atualizarTelaFechamento show the equipment card.
     */
    @OnClick(R.id.abrirLeitorCodBarrasMov)
    public void abrirLeitorMovEquipEvent() {
        lendoCodigoBarras = true;
        LeitorCodigoBarras.iniciarLeitura(this);
    }

    /**
     * Builds a full-screen dialog with one radio button per entry in tiposImagens, marking the
     * types required by the closing, then offers gallery, camera or cancel.
     */
    private void mostrarDialogTipoImagem() {

        final Dialog imageDialog = new Dialog(this);
        @SuppressLint("InflateParams") final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_selecionar_imagem, null);
        final RadioGroup radioGroup = dialogView.findViewById(R.id.radioGroup);
        final List<RadioButton> radioButtons = new ArrayList<>();
        for (String tipo : tiposImagens) {
            final RadioButton radioButton = new RadioButton(this);
            if (fechamento.getImagensFechamento() != null && fechamento.getImagensFechamento().size() > 0) {
                // Required types get a suffix on their label; the gallery and camera handlers
                // strip the same suffix, so the stored type equals the plain label.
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
        dialogView.findViewById(R.id.galeria).setOnClickListener(view -> onGaleriaEscolhida(radioButtons, radioGroup, imageDialog, view));
        dialogView.findViewById(R.id.tirarFoto).setOnClickListener(view -> onFotoEscolhida(radioButtons, radioGroup, imageDialog, view));
        dialogView.findViewById(R.id.cancelar).setOnClickListener(view -> imageDialog.dismiss());

        imageDialog.setContentView(dialogView);
        // A dialog without a window cannot be styled or sized, so this fails fast instead.
        if (imageDialog.getWindow() == null) throw new AssertionError();
        imageDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.cinza_translucido));
        final Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        // The window is sized to the full display so it covers the activity.
        imageDialog.getWindow().setLayout(size.x, size.y);
        imageDialog.show();
    }

    /**
     * Finds the checked radio button by id and remembers its type in tipoImagemAtual. The image
     * comes back through onActivityResult. With nothing checked, only a message is shown.
     */
    private void onGaleriaEscolhida(final List radioButtons, final RadioGroup radioGroup,
                                    final Dialog imageDialog, final View view) {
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
            // A label that is empty after trimming falls back to "PADRAO".
            tipoImagemAtual = !texto.trim().equals("") ? texto.trim() : "PADRAO";
            final Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getIntent.setType("image/*");
            final Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.setType("image/*");
            // The chooser combines ACTION_GET_CONTENT with an extra ACTION_PICK from MediaStore,
            // so both document pickers and gallery apps are offered.
            final Intent chooserIntent = Intent.createChooser(getIntent, getString(R.string.selecione_imagem));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});
            startActivityForResult(Intent.createChooser(chooserIntent, getString(R.string.selecione_imagem)),
                    CodigoRequisicaoEnum.GALERIA.getValor());
            imageDialog.dismiss();
        } else {
            Functions.alertInfor(radioGroup, getString(R.string.deve_selecionar_tipo_foto));
        }
    }

    /**
     * Same type resolution as the gallery handler, but it starts the camera through tirarFoto with
     * the type.
     */
    private void onFotoEscolhida(final List radioButtons, final RadioGroup radioGroup,
                                 final Dialog imageDialog, final View view) {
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
            tirarFoto(!texto.trim().equals("") ? texto.trim() : "PADRAO");
            imageDialog.dismiss();
        } else {
            Functions.alertInfor(radioGroup, getString(R.string.deve_selecionar_tipo_foto));
        }
    }

    /**
     * The dialog only opens when PermissaoUtil reports that the permissions are in place.
     */
    @OnClick(R.id.addImageDocumento)
    public void addImageDocumentoEvent(final View view) {
        final boolean abrirDialogo = PermissaoUtil.verificarPermissoes(this, this);
        if (abrirDialogo)
            mostrarDialogTipoImagem();
    }

    /**
     * Adds the spinner's current item once per product code. The item is removed from the spinner
     * even if it was already in the list, so it cannot be offered twice.
     */
    @OnClick(R.id.addEquipamentoCliente)
    public void adicionaEquipamentoClienteEvent() {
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
            removerDoAdapterEquipamento(equipamentoClienteSelecionado);
            equipamentoClienteSelecionado = null;
            ((EquipamentoClienteAdapter) equipamentosClienteLista.getAdapter()).atualizarLista(equipamentosClienteSelecionados);
            // notifyDataSetChanged redraws the list after atualizarLista has passed in the current
            // selection.
            equipamentosClienteLista.getAdapter().notifyDataSetChanged();
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_selecionar_equipamento_primeiro));
        }
    }

    /**
     * Clears the pending flag first so atualizarTelaFechamento no longer prefers the
     * client-equipment card. It then goes back through materials and equipment in reverse flow
     * order.
     */
    @OnClick(R.id.voltarEquipamentoCliente)
    public void voltarEquipamentoClienteEvent() {

        aguardandoEquipamentoCliente = false;

        if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
        } else if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            mostrarCardMovimentacaoMaterial();
        } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            mostrarCardMovimentacaoEquipamento();
        } else {
            mostrarCardInicial();
        }
    }

    /**
     * Same rule as the equipment step: an empty list is accepted only when the visit has a
     * getDocEntry.
     */
    @OnClick(R.id.avancarEquipamentoCliente)
    public void avancarEquipamentoClienteEvent() {
        if (equipamentosClienteSelecionados.size() < 1 && atendimento.getDocEntry() == null) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_equipamento_alert));
        } else {
            aguardandoEquipamentoCliente = false;

            if (!tirandoFoto) {
                if (etapas.getSerialVenda())
                    ControladorEtapas.exibirCard(ControladorEtapas.Card.SerialMacFechamentoCard.getIndice());
                else
                    ControladorEtapas.exibirCard(ControladorEtapas.Card.ObservacaoFechamento.getIndice());
            }
        }
    }

    /**
     * Inflates one thumbnail tile. Its type label and sent icon come from imagensPreview at index.
     * The tile is inserted at indiceImagem, so callers pass that same value and increase it
     * afterwards.
     */
    private void adicionarPreviewImagem(Bitmap fotoDocumento, int index) {
        @SuppressLint("InflateParams") final View temp = LayoutInflater.from(this).inflate(R.layout.preview_imagem, null);
        // A generated id keeps each inflated tile distinct in the grid.
        temp.setId(View.generateViewId());
        final ImageView imageView = temp.findViewById(R.id.foto);
        final ImageView icon = temp.findViewById(R.id.icon);
        final TextView tipo = temp.findViewById(R.id.tipo);
        tipo.setText(imagensPreview.get(index).getTipo());
        if (imagensPreview.get(index).isEnviada())
            icon.setImageDrawable(getDrawable(R.drawable.ic_ok_upload));
        else
            icon.setImageDrawable(getDrawable(R.drawable.ic_no_upload));
        imageView.setImageBitmap(fotoDocumento);
        temp.setOnClickListener(this::onPreviewImagemClicada);
        gridImagens.addView(temp, indiceImagem);
    }

    /**
     * The tile's grid position is found by comparing views. Tiles and imagensPreview are added and
     * removed in the same order, so the position also indexes imagensPreview.
     */
    private void onPreviewImagemClicada(final View view) {
        int i = 0;
        while (i < gridImagens.getChildCount() && !gridImagens.getChildAt(i).equals(view))
            i++;
        mostrarPreviewImagem(i);
    }

    /**
     * Opens the full-screen viewer for one image with back and delete buttons. The title numbers
     * images from 1, so position 0 is shown as 1.
     */
    private void mostrarPreviewImagem(final int posicao) {
        final FotoFechamento fotoFechamentoTemp = imagensPreview.get(posicao);
        final Dialog imageDialog = new Dialog(this);
        @SuppressLint("InflateParams") final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_preview_imagem, null);
        final TextView titulo = dialogView.findViewById(R.id.titulo);
        titulo.setText(String.format("Imagem %s: %s", fotoFechamentoTemp.getTipo(), posicao + 1));
        final Button voltar = dialogView.findViewById(R.id.voltar);
        voltar.setOnClickListener(view -> imageDialog.dismiss());
        final Button excluir = dialogView.findViewById(R.id.excluir);
        excluir.setOnClickListener(view -> excluirImagem(posicao, imageDialog, view));

        final ImageView image = dialogView.findViewById(R.id.imagem);

        // The file is decoded at full size and then scaled to 380 by 350 for display.
        Bitmap compress = BitmapFactory.decodeFile(fotoFechamentoTemp.getArquivo().getAbsolutePath());
        compress = Bitmap.createScaledBitmap(compress, 380, 350, true);

        image.setImageBitmap(compress);

        imageDialog.setContentView(dialogView);
        if (imageDialog.getWindow() == null) throw new AssertionError();
        imageDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.cinza_translucido));
        final Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        imageDialog.getWindow().setLayout(size.x, size.y);
        imageDialog.show();
    }

    /**
     * Removes an image everywhere: its saved path, one matching type entry, its grid tile and its
     * preview. Then it lowers indiceImagem and shows the add control again.
     */
    private void excluirImagem(final int posicao, final Dialog imageDialog, final View view) {
        if (imagensPreview.size() > 0) {
            int index = 0;
            boolean exclui = false;
            final String imagemExcluir = imagensPreview.get(posicao).getArquivo().getAbsolutePath();
            // The saved record is matched by absolute path and only the first match is removed.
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
            final String tipo = imagensPreview.get(posicao).getTipo();
            // Only the first equal type is removed, which keeps the count right. Example: types A,
            // B, A with the third image deleted leaves B, A, and A is still present for
            // possuiTiposObrigatorios.
            for (String temp : tiposImagensSalvos) {
                if (temp.equals(tipo)) {
                    exclui = true;
                    break;
                }
                index++;
            }
            if (exclui) {
                tiposImagensSalvos.remove(index);
            }
            persistirImagensSalvas();
            // The tile and the preview entry are removed at the same position, which keeps grid
            // order and imagensPreview aligned.
            gridImagens.removeViewAt(posicao);
            imagensPreview.remove(posicao);
            indiceImagem--;
            addImageDocumento.setVisibility(View.VISIBLE);
        }
        imageDialog.dismiss();

    }

    /**
     * The work is posted to a Handler so the progress dialog is shown before montarDadosFechamento
     * runs on the main thread.
     */
    private void iniciarSalvarFechamento() {
        alertaPreviewFechamento.show();
        new Handler().post(this::montarDadosFechamento);
    }

    /**
     * Copies everything gathered on screen into dadosFechamento and saves it. It then marks the
     * closing as done in Etapas, locks the spinners, and either asks for a signature or sends the
     * closing.
     */
    private void montarDadosFechamento() {
        if (dadosFechamento == null)
            this.dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        dadosFechamento.setIdFilialSap(atendimento.getIdFilialSap());
        dadosFechamento.setCentroDeCusto(atendimento.getEnderecoContrato().getCentroDeCusto());
        dadosFechamento.setInicioAtividade(DataUtil.formatarDataEnvio(statusTecnico.getInicioAtividade()));
        dadosFechamento.setCodTecnico(login.getCodTecnico());
        dadosFechamento.setCodFechamento(fechamento.getCodFechamento());
        // Charging rule: types without visit charge give "N". An unsolved closing on a visit that
        // charges unproductive visits gives "S". Otherwise the answer is "S" only if services were
        // chosen. Example: solved, two services gives "S"; solved, none gives "N".
        if (fechamento != null && fechamento.getGeraCobrancaVisita()) {
            if (!fechamento.isSolucionado() && atendimento.isEmiteCobrancaVisitaImprodutiva()) {
                dadosFechamento.setGeraCobranca("S");
            } else {
                dadosFechamento.setGeraCobranca(dadosFechamento.getServicosIds() != null && dadosFechamento.getServicosIds().size() > 0 ? "S" : "N");
            }
        } else {
            dadosFechamento.setGeraCobranca("N");
        }
        // Movement lists are only written for complete types. Each block stores lists only when
        // its flag is set and the selection is non-empty; otherwise the flag is cleared.
        if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            if (dadosFechamento.isMovimentaMaterial() && !materiaisSelecionados.isEmpty()) {
                // With getIntegraSap the full objects are stored; otherwise movement records with
                // code and quantity are built.
                if (login.getIntegraSap())
                    dadosFechamento.setMateriais(materiaisSelecionados);
                else {
                    List<MovimentacaoMaterial> movimentacaoMaterials = new ArrayList<>();
                    for (final Material mat : materiaisSelecionados) {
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
                    dadosFechamento.setEquipamentosCliente(equipamentosClienteSelecionados);
                } else {
                    List<MovimentacaoEquipamento> movimentacaoEquipamentosCliente = new ArrayList<>();
                    for (final Equipamento equi : equipamentosClienteSelecionados) {
                        // Client equipment with both catalog and product ids carries MAC, cost and
                        // ids; any other item is sent by product code only.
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

            if (dadosFechamento.isMovimentaEquipamento() && !equipamentosSelecionados.isEmpty()) {
                if (login.getIntegraSap()) {
                    dadosFechamento.setEquipamentos(equipamentosSelecionados);
                } else {
                    List<MovimentacaoEquipamento> movimentacaoEquipamentos = new ArrayList<>();
                    for (final Equipamento equi : equipamentosSelecionados) {
                        movimentacaoEquipamentos.add(new MovimentacaoEquipamento(equi.getCodProduto()));
                    }
                    dadosFechamento.setMovimentacaoEquipamentos(movimentacaoEquipamentos);
                }
                dadosFechamento.setMovimentaEquipamento(true);
            } else {
                dadosFechamento.setMovimentaEquipamento(false);
            }
        }
        // Rescheduling closings format the justification and the observation with the
        // MOTIVO_REAGENDAMENTO template, each combined with the closing description.
        if (FechamentoRegras.isReagendamento(fechamento)) {
            String justificativa, observacao;
            if (atendimento.getJustificativaReagendamento() != null && !atendimento.getJustificativaReagendamento().equals(""))
                justificativa = atendimento.getJustificativaReagendamento();
            else
                justificativa = "";
            justificativa = String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(),
                    justificativa, fechamento.getDescricaoFechamento());
            dadosFechamento.setJustificativa(justificativa);

            if (atendimento.getObservacao() == null) {
                observacao = "";
            } else {
                observacao = atendimento.getObservacao();
            }
            observacao = String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(),
                    observacao, fechamento.getDescricaoFechamento());
            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setObservacao(observacao);
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
        } else if (FechamentoRegras.isAtendimentoRealizado(fechamento)) {
            String justificativa;
            if (atendimento.getJustificativaReagendamento() != null && !atendimento.getJustificativaReagendamento().equals(""))
                justificativa = atendimento.getJustificativaReagendamento();
            else
                justificativa = "";
            justificativa = String.format(ConstanteEnum.TECNICO_REALIZOU_ATENDIMENTO.getValor(),
                    justificativa, login.getNomeTecnico());
            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
        } else {
            dadosFechamento.setJustificativa("");
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
        }
        // These two assignments run for every branch, so the observation field and the serial
        // field always end up in the closing data.
        dadosFechamento.setObservacaoTecnico(obsFechamentoInsCon.getText().toString());
        dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
        persistirDadosFechamento();

        // Once this is saved, atualizarTelaFechamento and preencherSpinnersFechamento treat the
        // closing as saved on later starts.
        etapas.setFechamento(true);
        tipoFechamento.setEnabled(false);
        cobrancaServico.setEnabled(false);

        persistirEtapas();
        alertaPreviewFechamento.dismiss();
        // Types needing a digital signature stop at the signature card; sending then happens
        // through finalizarAtendimentoEvent or the summary button.
        if (fechamento.getAssinaturaDigitalObrigatoria()) {
            if (!assinaturaAtiva && !assinado)
                AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
            ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8);
        } else {
            if (FechamentoRegras.permiteMovimentacao(fechamento))
                enviarFechamento();
            else {
                if (fechamento.getAssinaturaDigitalObrigatoria()) {
                    if (!assinaturaAtiva && !assinado)
                        AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
                    ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8);
                } else {
                    enviarFechamento();
                }
            }
        }
    }

    /**
     * Shows the sending dialog and hands the data to FechamentoApiService; the dialog can be
     * reached through getAlertaFechamento.
     */
    private void enviarFechamento() {
        alertaFechamento.show();
        SapDispatcher.enviarFechamento(this, login, dadosFechamento);
    }

    /**
     * Called with the client's equipment. A fresh adapter replaces any earlier one, then the
     * loading dialog is closed.
     */
    public void onEquipamentosClienteCarregados(List<Equipamento> equipamentos) {
        equipamentoCliente.setOnItemSelectedListener(new EquipamentoClienteSelectedListener(this));
        adapterEquipamentoCliente = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, equipamentos);
        equipamentoCliente.setAdapter(adapterEquipamentoCliente);
        alertaEquipamentosCliente.dismiss();
    }

    public void selecionarEquipamentoCliente(final Integer position) {
        equipamentoClienteSelecionado = (Equipamento) equipamentoCliente.getItemAtPosition(position);
    }

    private void adicionarAoAutoComplete(final Equipamento equipamento) {
        equipamentosAdapter.add(equipamento);
    }

    /**
     * Finds the equipment by product code, removes it and returns it to the suggestions, so it can
     * be picked again.
     */
    public void removerEquipamento(final Equipamento equipamento) {
        if (equipamento != null) {
            int index = 0;
            while (index < equipamentosSelecionados.size() && equipamentosSelecionados.get(index).getCodProduto().longValue() != equipamento.getCodProduto().longValue())
                index++;
            equipamentosSelecionados.remove(index);
            adicionarAoAutoComplete(equipamento);
        }
        ((EquipamentosListaAdapter) equipamentosLista.getAdapter()).atualizarLista(equipamentosSelecionados);
        equipamentosLista.getAdapter().notifyDataSetChanged();
    }

    /**
     * The chosen item leaves the suggestions and the field is cleared, so the same piece cannot be
     * added twice from the list.
     */
    private void limparEquipamentoAutoComplete(final Equipamento equipamento) {
        equipamentosAdapter.remove(equipamento);
        equipamentosAutoComplete.setText("");
    }

    /**
     * Removes the first spinner item with the same product code; nothing happens if none matches.
     */
    private void removerDoAdapterEquipamento(Equipamento equipamento) {
        boolean ok = false;
        int indice = 0;
        while (indice < adapterEquipamentoCliente.getCount()) {
            if (equipamento.getCodProduto().longValue() == adapterEquipamentoCliente.getItem(indice).getCodProduto().longValue()) {
                ok = true;
                break;
            }
            indice++;
        }
        if (ok) {
            final Equipamento equiRemove = adapterEquipamentoCliente.getItem(indice);
            adapterEquipamentoCliente.remove(equiRemove);
        }
    }

    /**
     * Finds the equipment by product code, removes it from the selection and returns it to the
     * spinner.
     */
    public void removerEquipamentoCliente(final Equipamento equipamento) {
        if (equipamento != null) {
            int index = 0;
            while (index < equipamentosClienteSelecionados.size() && equipamentosClienteSelecionados.get(index).getCodProduto().longValue() != equipamento.getCodProduto().longValue())
                index++;
            equipamentosClienteSelecionados.remove(index);
            adicionarAoAdapterEquipamentoCliente(equipamento);
        }
        ((EquipamentoClienteAdapter) equipamentosClienteLista.getAdapter()).atualizarLista(equipamentosClienteSelecionados);
        equipamentosClienteLista.getAdapter().notifyDataSetChanged();
    }

    /**
     * Removes the first material with the same code, then refreshes the list on screen.
     */
    public void removerMaterial(final Material material) {
        if (material != null) {
            int index = 0;
            while (index < materiaisSelecionados.size() && materiaisSelecionados.get(index).getCodMaterial().longValue() != material.getCodMaterial().longValue())
                index++;
            materiaisSelecionados.remove(index);
        }
        ((MateriaisListaAdapter) materiaisLista.getAdapter()).atualizarLista(materiaisSelecionados);
        materiaisLista.getAdapter().notifyDataSetChanged();
    }

    private void adicionarAoAdapterEquipamentoCliente(final Equipamento equipamento) {
        adapterEquipamentoCliente.add(equipamento);
    }

    /**
     * Creates the target file, registers it in imagensPreview and tiposImagensSalvos and starts
     * the camera. The pending entry sits at index indiceImagem, where onActivityResult finds it or
     * removes it.
     */
    private void tirarFoto(final String tipo) {
        // The flag is set even when no camera app resolves the intent or the file cannot be
        // created.
        tirandoFoto = true;
        final Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (pictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = ImagemUtil.criarArquivoImagem(this, tipo, atendimento.getCodContrato());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (photoFile != null) {
                // The FileProvider authority is built from the PROVIDER template and the
                // application package name.
                final Uri photoURI = FileProvider.getUriForFile(this.getApplicationContext(),
                        String.format(ConstanteEnum.PROVIDER.getValor(), this.getApplicationContext().getPackageName()),
                        photoFile);
                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                imagensPreview.add(new FotoFechamento(photoFile, tipo));
                tiposImagensSalvos.add(tipo);
                startActivityForResult(pictureIntent, CodigoRequisicaoEnum.FOTO.getValor());
            }
        }
    }

    /**
     * Handles scanner, camera and gallery results. A scanner read during equipment movement ends
     * on the equipment card; every other path, including errors, ends on the image-step layout.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        try {
            if (requestCode == CodigoRequisicaoEnum.COD_BARRAS.getValor() && lendoCodigoBarras) {
                final IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, resultData);
                if (intentResult != null && intentResult.getContents() != null) {
                    // Colons are removed before the length check, so a scanned "00:11:22:33:44:55"
                    // becomes 12 characters and is looked up through MacAddressHelper.
                    String macAddress = intentResult.getContents().replace(":", "");
                    if (macAddress.length() == 12) {
                        MacAddressHelper.buscarPorMac(this, macAddress);
                    } else {
                        Toast.makeText(this, "MAC inválido, tente novamente!", Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // Any result that is not a scanner read during movement puts the screen into image
                // mode, unless client equipment is pending or a scan is active.
                if (!aguardandoEquipamentoCliente && !lendoCodigoBarras)
                    tirandoFoto = true;
            }
            if (resultCode == RESULT_OK) {
                if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                    // The capture's file was registered at indiceImagem by tirarFoto, so the
                    // result is read from that slot.
                    final File foto = imagensPreview.get(indiceImagem).getArquivo();
                    String caminho = foto.getAbsolutePath();
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    Bitmap image = BitmapFactory.decodeFile(caminho, options);
                    image = Bitmap.createScaledBitmap(image, 80, 80, true);
                    adicionarPreviewImagem(image, indiceImagem);
                    indiceImagem++;
                    if (indiceImagem >= limiteImagens)
                        addImageDocumento.setVisibility(View.GONE);
                    imagensSalvas.getImagens().add(new ImagemSalva(foto));
                    persistirImagensSalvas();
                }
                if (requestCode == CodigoRequisicaoEnum.GALERIA.getValor()) {
                    // The picked image is copied into the app's own image files through
                    // ImagemUtil, under a new name carrying the chosen type.
                    final File imagemTemp = ImagemUtil.copiarImagemGaleria(this, resultData.getData(), tipoImagemAtual, atendimento.getCodContrato());
                    if (imagemTemp != null) {
                        tipoImagemAtual = tipoImagemAtual != null && !tipoImagemAtual.trim().equals("") ? tipoImagemAtual : "PADRAO";
                        final File imagemDst = ImagemUtil.criarArquivoImagem(this, tipoImagemAtual, atendimento.getCodContrato());
                        ImagemUtil.copiarArquivo(imagemTemp, imagemDst);
                        imagensPreview.add(new FotoFechamento(imagemDst, tipoImagemAtual));
                        tiposImagensSalvos.add(tipoImagemAtual);
                        String caminho = imagemDst.getAbsolutePath();
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 4;
                        Bitmap image = BitmapFactory.decodeFile(caminho, options);
                        image = Bitmap.createScaledBitmap(image, 80, 80, true);
                        adicionarPreviewImagem(image, indiceImagem);
                        indiceImagem++;
                        if (indiceImagem >= limiteImagens)
                            addImageDocumento.setVisibility(View.GONE);
                        imagensSalvas.getImagens().add(new ImagemSalva(imagemDst));
                        persistirImagensSalvas();
                    }
                }
            } else {
                // A cancelled capture drops the pending entry from both parallel lists at
                // indiceImagem.
                if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                    imagensPreview.remove(indiceImagem);
                    tiposImagensSalvos.remove(indiceImagem);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The same cleanup runs when the camera result fails while being processed, if the
            // pending entry exists.
            if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                if (imagensPreview.size() > indiceImagem) {
                    imagensPreview.remove(indiceImagem);
                    tiposImagensSalvos.remove(indiceImagem);
                }
            }
        }
        if (requestCode == CodigoRequisicaoEnum.COD_BARRAS.getValor() && lendoCodigoBarras)
            ControladorEtapas.exibirCards(8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8);
        else
            ControladorEtapas.exibirCards(8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
    }

    /**
     * ControladorEtapas is cleared before the views are unbound.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ControladorEtapas.limpar();
        unbinder.unbind();
    }

    public void persistirDadosFechamento() {
        DadosFechamentoRepository.salvar(dadosFechamento);
    }

    public void persistirEtapas() {
        EtapasRepository.salvar(etapas);
    }

    @OnClick(R.id.visualizarOS)
    public void visualizarOSEvent() {
        VisualizacaoOsUtil.visualizarOs(this, login, atendimento);
    }

    /**
     * Hands the visit and technician to Functions.atualizaAtendimentos.
     */
    @OnClick(R.id.fecharAtendimento)
    public void fecharEvent() {
        Functions.atualizaAtendimentos(this, atendimento, login);
    }

    /**
     * Saves the visit, including services replaced by buscarServicosFechamento.
     */
    public void persistirAtendimento() {
        AtendimentoRepository.salvar(atendimento);
    }

    /**
     * Opens the dialog fragment with the client code and the getIntegraSap flag.
     */
    @OnClick(R.id.verificarEquipamento)
    public void verificarEquipamentoEvent() {
        final VerificaEquipamentoFragment verificaEquipamentoRetirada = VerificaEquipamentoFragment
                .newInstance("Verificar Equipamento SAP", atendimento.getCodCliente(), login.getIntegraSap());
        verificaEquipamentoRetirada.show(getSupportFragmentManager(), "VESAP");
    }

    @OnClick(R.id.criarEquipamento)
    public void criarEquipamentoEvent() {
        final CadastraEquipamentoRetirada cadastraEquipamentoRetirada = CadastraEquipamentoRetirada
                .newInstance("Cadastra Equipamento", this, login.getIntegraSap());
        cadastraEquipamentoRetirada.show(getSupportFragmentManager(), "CASAP");
    }

    /**
     * Adds without the product-code check that adicionaEquipamentoClienteEvent applies.
     */
    public void adicionarEquipamentoCliente(final Equipamento equipamento) {
        equipamentosClienteSelecionados.add(equipamento);
        ((EquipamentoClienteAdapter) equipamentosClienteLista.getAdapter()).atualizarLista(equipamentosClienteSelecionados);
        equipamentosClienteLista.getAdapter().notifyDataSetChanged();
    }

    @OnClick(R.id.voltarTemMovimentacao)
    public void voltarTemMovimentacaoEvent() {
        mostrarCardInicial();
    }

    /**
     * Going back from the material question shows the equipment card when equipment can move,
     * otherwise the first card.
     */
    @OnClick(R.id.voltarTemMovimentacaoMaterial)
    public void voltarTemMovimentacaoMaterialEvent() {
        if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            mostrarCardMovimentacaoEquipamento();
        } else {
            mostrarCardInicial();
        }
    }

    /**
     * Going back from the client-equipment question tries materials, then equipment, then the
     * first card.
     */
    @OnClick(R.id.voltarTemMovimentacaoEquiCliente)
    public void voltarTemMovimentacaoEquiClienteEvent() {
        if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            mostrarCardMovimentacaoMaterial();
        } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            mostrarCardMovimentacaoEquipamento();
        } else
            mostrarCardInicial();
    }

    /**
     * Answer to the equipment question. Yes opens the equipment list. No skips ahead to materials,
     * client equipment or the serial and observation card, following the rules. With neither
     * option checked nothing changes except the save.
     */
    @OnClick(R.id.avancarTemMovimentacao)
    public void avancarTemMovimentacaoEvent() {
        if (groupSimNao.getCheckedRadioButtonId() == simMov.getId()) {
            dadosFechamento.setMovimentaEquipamento(true);
            ControladorEtapas.exibirCards(8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8);
        } else if (groupSimNao.getCheckedRadioButtonId() == naoMov.getId()) {
            dadosFechamento.setMovimentaEquipamento(false);
            if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaMaterial(true);
                    carregarMateriais();
                    ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8);
                } else
                    ControladorEtapas.exibirCards(8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8);
            } else {
                dadosFechamento.setMovimentaMaterial(false);
                if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                        dadosFechamento.setMovimentaEquipamentoCliente(true);
                        carregarEquipamentosCliente();
                        ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
                    } else
                        ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
                } else {
                    dadosFechamento.setMovimentaEquipamentoCliente(false);
                    if (!tirandoFoto) {
                        if (etapas.getSerialVenda())
                            ControladorEtapas.exibirCard(ControladorEtapas.Card.SerialMacFechamentoCard.getIndice());
                        else
                            ControladorEtapas.exibirCard(ControladorEtapas.Card.ObservacaoFechamento.getIndice());
                    }
                }
            }
        }
        persistirDadosFechamento();
    }

    /**
     * Any answer other than the yes button counts as no, including when no option is checked.
     */
    @OnClick(R.id.avancarTemMovimentacaoMaterial)
    public void avancarTemMovimentacaoMaterialEvent() {
        if (groupSimNaoMaterial.getCheckedRadioButtonId() == simMovMaterial.getId()) {
            dadosFechamento.setMovimentaMaterial(true);
            carregarMateriais();
            ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8);
        } else {
            dadosFechamento.setMovimentaMaterial(false);
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamentoCliente(true);
                    carregarEquipamentosCliente();
                    ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
                } else
                    ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
            } else {
                dadosFechamento.setMovimentaEquipamentoCliente(false);
                if (!tirandoFoto) {
                    if (etapas.getSerialVenda())
                        ControladorEtapas.exibirCard(ControladorEtapas.Card.SerialMacFechamentoCard.getIndice());
                    else
                        ControladorEtapas.exibirCard(ControladorEtapas.Card.ObservacaoFechamento.getIndice());
                }
            }
        }
        persistirDadosFechamento();
    }

    /**
     * Yes loads the client's equipment and opens its list; any other answer moves to the serial or
     * observation card unless image mode is on.
     */
    @OnClick(R.id.avancarTemMovimentacaoEquiCliente)
    public void avancarTemMovimentacaoEquiClienteEvent() {
        if (groupSimNaoEquiCliente.getCheckedRadioButtonId() == simMovEquiCliente.getId()) {
            dadosFechamento.setMovimentaEquipamentoCliente(true);

            carregarEquipamentosCliente();
            ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
        } else {
            dadosFechamento.setMovimentaEquipamentoCliente(false);
            if (!tirandoFoto) {
                if (etapas.getSerialVenda())
                    ControladorEtapas.exibirCard(ControladorEtapas.Card.SerialMacFechamentoCard.getIndice());
                else
                    ControladorEtapas.exibirCard(ControladorEtapas.Card.ObservacaoFechamento.getIndice());
            }
        }
        persistirDadosFechamento();
    }

    /**
     * A blank serial blocks the step. Types needing photos, whose image step is not done, go to
     * the image card; the others go to the observation card.
     */
    @OnClick(R.id.avancarSerialMacFechamento)
    public void avancarSerialMacEvent() {
        if (!serialMacFechamentoInsCon.getText().toString().trim().equals("")) {
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
            persistirDadosFechamento();
            if (!etapas.getAnexarImagem() && fechamento.getImagensConclusaoVisita()) {
                tirandoFoto = true;
                ControladorEtapas.exibirCard(ControladorEtapas.Card.ImagensFechamento.getIndice());
            } else {
                preencherPreview();
                ControladorEtapas.exibirCard(ControladorEtapas.Card.ObservacaoFechamento.getIndice());
            }
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.deve_fornecer_serial_ou_mac));
        }
    }

    /**
     * OPCIONAL equipment movement returns to the image card; other rules use mostrarCardInicial.
     */
    @OnClick(R.id.voltarSerialMacFechamento)
    public void voltarSerialMacEvent() {
        if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            ControladorEtapas.exibirCard(ControladorEtapas.Card.ImagensFechamento.getIndice());
        } else {
            mostrarCardInicial();
        }
    }

    /**
     * A stored yes to equipment movement reopens the list directly; otherwise the question is
     * shown again.
     */
    private void mostrarCardMovimentacaoEquipamento() {
        if (dadosFechamento.isMovimentaEquipamento()) {
            ControladorEtapas.exibirCards(8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8);
        } else {
            ControladorEtapas.exibirCards(8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        }
    }

    private void mostrarCardMovimentacaoMaterial() {
        if (dadosFechamento.isMovimentaMaterial()) {
            ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8);
        } else {
            ControladorEtapas.exibirCards(8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8);
        }
    }

    /**
     * Reopening the client-equipment list also marks it as pending, which gives it priority in
     * atualizarTelaFechamento.
     */
    private void mostrarCardMovimentacaoEquipamentoCliente() {
        if (dadosFechamento.isMovimentaEquipamentoCliente()) {
            aguardandoEquipamentoCliente = true;
            ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
        } else {
            ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
        }
    }

    /**
     * The first step is the image card when photos are required and not done, which also turns
     * image mode on; otherwise it is the mapping card.
     */
    private void mostrarCardInicial() {
        if (fechamento.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
            tirandoFoto = true;
            ControladorEtapas.exibirCards(8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        } else
            ControladorEtapas.exibirCards(0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
    }

    /**
     * Chooses the first movement card that applies, in the order equipment, materials, client
     * equipment. SIM opens the list directly, and any value other than NAO shows the yes/no
     * question.
     */
    public void avancarParaMovimentacao() {
        if (atendimento.getMovimentaEstoqueAtendimento()) {
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamento(true);
                    ControladorEtapas.exibirCards(8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8);
                } else
                    ControladorEtapas.exibirCards(8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8);
            } else if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaMaterial(true);
                    carregarMateriais();
                    ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8);
                } else
                    ControladorEtapas.exibirCards(8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8);
            } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamentoCliente(true);
                    carregarEquipamentosCliente();
                    ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
                } else
                    ControladorEtapas.exibirCards(8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
            } else {
                if (!tirandoFoto) {
                    if (etapas.getSerialVenda())
                        ControladorEtapas.exibirCard(ControladorEtapas.Card.SerialMacFechamentoCard.getIndice());
                    else
                        ControladorEtapas.exibirCard(ControladorEtapas.Card.ObservacaoFechamento.getIndice());
                }
            }
        } else {
            // Visits that do not move stock get a notice and skip straight to the serial or
            // observation card.
            Functions.DialogPers(this, "Atendimento marcado para não movimentar estoque.", "Entendi");
            if (!tirandoFoto) {
                if (etapas.getSerialVenda())
                    ControladorEtapas.exibirCard(ControladorEtapas.Card.SerialMacFechamentoCard.getIndice());
                else
                    ControladorEtapas.exibirCard(ControladorEtapas.Card.ObservacaoFechamento.getIndice());
            }
        }
    }

    /**
     * Materials are fetched from the server only without getIntegraSap. With it, selection goes
     * through SelecaoMaterialUtil with the technician's branch.
     */
    public void carregarMateriais() {
        if (!login.getIntegraSap()) {
            alertaObtendoMaterial.show();
            SapDispatcher.buscarMateriais(this, login);
        }
    }

    /**
     * The fetch only starts when the spinner is empty and nothing has been selected yet, so
     * returning to this step does not reload or duplicate the list.
     */
    public void carregarEquipamentosCliente() {
        if ((adapterEquipamentoCliente == null || adapterEquipamentoCliente.isEmpty())
                && (equipamentosClienteSelecionados == null || equipamentosClienteSelecionados.isEmpty())) {
            alertaEquipamentosCliente.show();
            buscarEquipamentosContrato();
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

    public Button getVoltarImagem() {
        return voltarImagem;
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

    public void setAtualizandoAtendimento(Dialog atualizandoAtendimento) {
        this.atualizandoAtendimento = atualizandoAtendimento;
    }

    /**
     * Returns the same dialog as getAlertaAnexarImagens.
     */
    public Dialog getAlertaAnexarImagensRef() {
        return alertaAnexarImagens;
    }

    public void setAlertaAnexarImagens(Dialog alertaAnexarImagens) {
        this.alertaAnexarImagens = alertaAnexarImagens;
    }

    /**
     * Returns 0 when no charge selection has been recorded yet.
     */
    public Integer getCobrancaAnterior() {
        return cobrancaAnterior != null ? cobrancaAnterior : 0;
    }

    /**
     * Stores the charge selection. Whenever the closing's current charge flag is "N", the charged
     * service is cleared so no service is sent without a charge.
     */
    public void setCobrancaAnterior(Integer cobrancaAnterior) {
        this.cobrancaAnterior = cobrancaAnterior;
        if ("N".equals(dadosFechamento.getGeraCobranca())) {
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

    /**
     * Takes a boxed Boolean that is unboxed into the field, so a null argument throws a
     * NullPointerException.
     */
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

    /**
     * Same unboxing as setAssinado; callers must pass a non-null value.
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

    public void setAlertaMovimentacaoSAP(Dialog alertaMovimentacaoSAP) {
        this.alertaMovimentacaoSAP = alertaMovimentacaoSAP;
    }

    public Button getFinalizarAtendimento() {
        return finalizarAtendimento;
    }

    public Login getLogin() {
        return login;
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

    public EquipamentosAutoCompleteAdapter getEquipamentosAdapter() {
        return equipamentosAdapter;
    }

    public List<Material> getMateriaisSelecionados() {
        return materiaisSelecionados;
    }

    /**
     * Receives the equipment chosen outside the auto-complete; adicionaEquipamentoEvent still
     * needs non-blank text in the field before it adds it.
     */
    public void setEquipamentoSelecionado(final Equipamento equipamentoTecnicoSelecionado) {
        this.equipamentoSelecionado = equipamentoTecnicoSelecionado;
    }
}

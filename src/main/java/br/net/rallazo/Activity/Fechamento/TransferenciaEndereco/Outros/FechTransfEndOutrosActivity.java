/*
 * Runs the multi-step wizard that closes a service visit for one atendimento. The wizard covers
 * choosing a closing type, photos, optional movement of technician stock and customer equipment,
 * observation, serial/MAC, preview, signature and sending. Progress lives in fields and is
 * persisted per atendimento through the Etapas, DadosFechamento and ImagensSalvas repositories, on
 * pause, on back and in many step handlers, so onStart can rebuild the screen. Every step change
 * goes through ControladorEtapas, which shows one of twelve cards. Network work is delegated to
 * SapDispatcher, ContratoService and the Retrofit calls, which call back into this
 * activity's public methods.
 */
package br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Outros;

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
import br.net.rallazo.Activity.suporte.fechamento.comum.AlertasFechamento;
import br.net.rallazo.Adapter.OnCobrancaSelecionadaListener;
import br.net.rallazo.Adapter.EquipamentoClienteSelectedListener;
import br.net.rallazo.Adapter.autocomplete.EquipamentosAutoCompleteAdapter;
import br.net.rallazo.Adapter.servico.OnServicoSelecionadoListener;
import br.net.rallazo.Adapter.fechamento.OnTipoFechamentoSelecionadoListener;
import br.net.rallazo.api.rest.AutenticacaoApi;
import br.net.rallazo.api.rest.BuscaServicosApi;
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
import br.net.rallazo.ui.estoque.adapter.EquipamentoClienteAdapter;
import br.net.rallazo.ui.estoque.adapter.EquipamentosListaAdapter;
import br.net.rallazo.ui.estoque.adapter.MateriaisListaAdapter;
import br.net.rallazo.ui.servico.adapter.ServicosListaAdapter;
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
 * Most handlers below read fechamentoSelecionado, etapas, dadosFechamento and atendimento without
 * null checks. They therefore assume onStart has loaded them and a closing type has been selected
 * before any card button can be pressed.
 */
public class FechTransfEndOutrosActivity extends AppCompatActivity implements OnTipoFechamentoSelecionadoListener.Tela,
        OnCobrancaSelecionadaListener.Tela, OnServicoSelecionadoListener.Tela, EquipamentoClienteSelectedListener.Tela,
        EquipamentosListaAdapter.Tela, MateriaisListaAdapter.Tela, EquipamentoClienteAdapter.Tela,
        CadastraEquipamentoRetirada.Tela {

    private Unbinder unbinder;
    @BindView(R.id.drawer)
    DrawerLayout drawer;

    @BindView(R.id.dadosMapeamentoCard)
    CardView dadosMapeamentoCard;

    @BindView(R.id.cobrancaServico)
    Spinner cobrancaServico;

    @BindView(R.id.avancarDadosMapeamento)
    Button avancarDadosMapeamento;

    @BindView(R.id.imagensFechamentoCard)
    CardView imagensFechamentoCard;

    @BindView(R.id.voltarImagem)
    Button voltarImagem;

    @BindView(R.id.addImageDocumento)
    LinearLayout addImageDocumento;

    @BindView(R.id.gridImagens)
    GridLayout gridImagens;

    @BindView(R.id.avancarImagem)
    Button avancarImagem;

    @BindView(R.id.movimentaEquipamentosCard)
    CardView movimentaEquipamentosCard;

    @BindView(R.id.equipamentosAutoComplete)
    AutoCompleteTextView equipamentosAutoComplete;

    @BindView(R.id.equipamentosLista)
    RecyclerView equipamentosLista;

    @BindView(R.id.avancarEquipamento)
    Button avancarEquipamento;

    @BindView(R.id.movimentaMateriaisCard)
    CardView movimentaMateriaisCard;

    @BindView(R.id.voltarMaterial)
    Button voltarMaterial;

    @BindView(R.id.materiaisLista)
    RecyclerView materiaisLista;

    @BindView(R.id.avancarMaterial)
    Button avancarMaterial;

    @BindView(R.id.geraCobrancaLayout)
    LinearLayout geraCobrancaLayout;

    @BindView(R.id.servicoCobrancaLayout)
    LinearLayout servicoCobrancaLayout;

    @BindView(R.id.servicoCobrancaCard)
    CardView servicoCobrancaCard;

    @BindView(R.id.servicoCobranca)
    Spinner servicoCobranca;

    @BindView(R.id.servicosLista)
    RecyclerView servicosLista;

    @BindView(R.id.observacaoFechamentoCard)
    CardView observacaoFechamentoCard;

    @BindView(R.id.voltarObservacaoFechamento)
    Button voltarObservacaoFechamento;

    @BindView(R.id.obsFechamentoInsCon)
    EditText obsFechamentoInsCon;

    @BindView(R.id.avancarObservacaoFechamento)
    Button avancarObservacaoFechamento;

    @BindView(R.id.serialMacFechamentoCard)
    CardView serialMacFechamentoCard;

    @BindView(R.id.voltarSerialMacFechamento)
    Button voltarSerialMacFechamento;

    @BindView(R.id.serialMacFechamentoInsCon)
    EditText serialMacFechamentoInsCon;

    @BindView(R.id.avancarSerialMacFechamento)
    Button avancarSerialMacFechamento;

    @BindView(R.id.previewFechamentoCard)
    CardView previewFechamentoCard;

    @BindView(R.id.voltarPreviewFechamento)
    Button voltarPreviewFechamento;

    /**
     * The Fechamento in use. It is set when configurarTipoFechamento restores a confirmed closing
     * and again whenever the spinner selection changes in selecionarTipoFechamento.
     * buscarServicosFechamento reads it only when its token response arrives, so a later selection
     * wins.
     */
    private Fechamento fechamentoSelecionado;

    @BindView(R.id.avancarPreviewFechamento)
    Button avancarPreviewFechamento;

    @BindView(R.id.assinaturaFechamentoCard)
    CardView assinaturaFechamentoCard;

    @BindView(R.id.previewAssinatura)
    ImageView previewAssinatura;

    @BindView(R.id.finalizarAtendimento)
    Button finalizarAtendimento;

    @BindView(R.id.temMovimentacaoEquipamentoCard)
    CardView temMovimentacaoEquipamentoCard;

    @BindView(R.id.voltarTemMovimentacao)
    Button voltarTemMovimentacao;

    @BindView(R.id.groupSimNao)
    RadioGroup groupSimNao;

    @BindView(R.id.simMov)
    RadioButton simMov;

    @BindView(R.id.naoMov)
    RadioButton naoMov;

    @BindView(R.id.avancarTemMovimentacao)
    Button avancarTemMovimentacao;

    @BindView(R.id.temMovimentacaoMaterialCard)
    CardView temMovimentacaoMaterialCard;

    @BindView(R.id.voltarTemMovimentacaoMaterial)
    Button voltarTemMovimentacaoMaterial;

    @BindView(R.id.groupSimNaoMaterial)
    RadioGroup groupSimNaoMaterial;

    @BindView(R.id.simMovMaterial)
    RadioButton simMovMaterial;

    @BindView(R.id.naoMovMaterial)
    RadioButton naoMovMaterial;

    @BindView(R.id.avancarTemMovimentacaoMaterial)
    Button avancarTemMovimentacaoMaterial;

    @BindView(R.id.visualizarOSAssinadaCard)
    CardView visualizarOSAssinadaCard;

    @BindView(R.id.temMovimentacaoEquipamentoClienteCard)
    CardView temMovimentacaoEquipamentoClienteCard;

    @BindView(R.id.voltarTemMovimentacaoEquiCliente)
    Button voltarTemMovimentacaoEquiCliente;

    @BindView(R.id.groupSimNaoEquiCliente)
    RadioGroup groupSimNaoEquiCliente;

    @BindView(R.id.simMovEquiCliente)
    RadioButton simMovEquiCliente;

    @BindView(R.id.naoMovEquiCliente)
    RadioButton naoMovEquiCliente;

    @BindView(R.id.avancarTemMovimentacaoEquiCliente)
    Button avancarTemMovimentacaoEquiCliente;

    @BindView(R.id.movimentaEquipamentosClienteCard)
    CardView movimentaEquipamentosClienteCard;

    @BindView(R.id.equipamentoCliente)
    Spinner equipamentoCliente;

    @BindView(R.id.equipamentosClienteLista)
    RecyclerView equipamentosClienteLista;

    @BindView(R.id.voltarEquipamentoCliente)
    Button voltarEquipamentoCliente;

    @BindView(R.id.avancarEquipamentoCliente)
    Button avancarEquipamentoCliente;

    /**
     * Customer equipment chosen for movement. The instance is created in onCreate before
     * configurarListas gives it to EquipamentoClienteAdapter, and every change is followed by
     * atualizarLista plus notifyDataSetChanged to redraw the list.
     */
    private List<Equipamento> equipamentosCliente;
    private Dialog alertaEquipamentosCliente;

    @BindView(R.id.equiClientLay)
    LinearLayout equiClientLay;

    /**
     * Technician stock picked in the materials and equipment cards.
     * preencherPreviewFechamentoExistente can replace both lists with objects rebuilt from the
     * saved DadosFechamento, after which the list adapters only see them through a later
     * atualizarLista call.
     */
    private List<Material> materiaisMovidos;
    private List<Equipamento> equipamentosMovidos;

    private Atendimento atendimento;

    private Login login;
    private StatusTecnicoAtendimento statusTecnico;
    private Etapas etapas;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.dataHoraChegada)
    TextView dataHoraChegada;

    @BindView(R.id.tipoFechamento)
    Spinner tipoFechamento;

    private DadosFechamento dadosFechamento;

    @BindView(R.id.anexarImagemPreview)
    TextView anexarImagemPreview;

    @BindView(R.id.equipamentosPreview)
    TextView equipamentosPreview;

    @BindView(R.id.materiaisPreview)
    TextView materiaisPreview;

    @BindView(R.id.observacaoPreview)
    TextView observacaoPreview;

    private Dialog alertaPreviewFechamento;
    private Dialog alertaFechamento;

    private Dialog alertaObtendoMaterial;

    /**
     * Cap on attached photos. When quantidadeImagens reaches 6, the add-image button is hidden;
     * excluirImagem shows it again after any deletion.
     */
    private final int maxImagens = 6;

    private Dialog atualizandoAtendimento;
    /**
     * Becomes true once a signature file is known. It is set here when a saved path resolves to a
     * file, and otherwise through setAssinado. finalizarAtendimentoEvent refuses to upload until
     * it is true.
     */
    private Boolean assinado = false;

    /**
     * Spinner index of the chosen closing type. It stays null until a saved confirmed closing is
     * found or the user selects a type.
     */
    private Integer posicaoFechamento;

    private ArrayAdapter<Equipamento> adapterEquipamentoCliente;
    private List<Equipamento> equipamentosClienteDisponiveis;
    private Equipamento equipamentoClienteSelecionado;

    /**
     * These two flags, together with tirandoFoto, are set before handing control to a camera,
     * scanner or customer-equipment flow. atualizarFluxoFechamento reads them so that the flow it
     * recomputes reopens the card that was in use instead of the first one.
     */
    private boolean movimentandoEquipamentoCliente = false;
    private boolean lendoCodigoBarras = false;


    @BindView(R.id.equipamentosClientePreview)
    TextView equipamentosClientePreview;

    private ImagensSalvas imagensSalvas;

    /**
     * Count of thumbnails in gridImagens. It also serves as the index of the photo waiting in
     * fotosFechamento while the camera is open. The code therefore needs fotosFechamento to hold
     * exactly quantidadeImagens confirmed entries plus at most one pending one.
     */
    private int quantidadeImagens = 0;
    private Boolean tirandoFoto = false;

    /**
     * Attached photos in the same order as the children of gridImagens. onPreviewImagemClick and
     * excluirImagem translate a grid position straight into an index of this list.
     */
    private List<FotoFechamento> fotosFechamento;
    private Dialog alertaAnexarAssinatura;

    private Dialog alertaAnexarImagens;
    /**
     * One type string per attached photo, duplicates allowed. avancarImagemEvent passes it to
     * ImagemUtil.possuiTiposObrigatorios to check that every required type is present.
     */
    private List<String> tiposImagensAnexadas;
    private File assinatura;
    private EquipamentosAutoCompleteAdapter adapterEquipamentoAutoComplete;
    private Dialog alertaObtendoAssinatura;
    private Dialog alertaMovimentacaoSAP;
    private Equipamento equipamentoTecnicoSelecionado;
    private Dialog alertaObtendoEquipamento;

    /**
     * Last billing yes/no position chosen. It is restored into cobrancaServico when
     * dadosFechamento has no saved position of its own.
     */
    private Integer cobrancaAnterior;
    /**
     * Image types offered in the photo dialog. It starts from Functions defaults and can be
     * replaced through setTiposImagens before the dialog opens.
     */
    private List<String> tiposImagens = Functions.getTiposImagensPadroes();

    /**
     * True while a signature request is in progress or a signature has been restored. Every place
     * that calls AssinaturaHelper.solicitarAssinatura checks it first so a second request is not
     * opened.
     */
    private boolean assinaturaAtiva = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only views, the login and the atendimento are set up here. All step state is loaded in
        // onStart, because that also runs each time the activity returns from the camera, gallery
        // or scanner.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fech_transfend_outros);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        unbinder = ButterKnife.bind(this);
        setSupportActionBar(toolbar);

        login = LoginRepository.buscar();
        // If the extra is missing, the code defaults to 0L and relies on the repository lookup and
        // the null check below to reject it.
        Long codAtendimento = getIntent().getLongExtra(ConstanteEnum.COD_ATENDIMENTO.getValor(), 0L);

        atendimento = AtendimentoRepository.buscar(codAtendimento);
        // With no usable atendimento, the activity is closed without saving anything.
        if (atendimento == null || atendimento.getCodAtendimento() == null) {
            finish();
            return;
        }

        // The lists are created before configurarListas because the RecyclerView adapters are
        // built around these same instances.
        equipamentosMovidos = new ArrayList<>();
        materiaisMovidos = new ArrayList<>();

        servicosDisponiveis = new ArrayList<>();
        servicosSelecionados = new ArrayList<>();
        fotosFechamento = new ArrayList<>();
        equipamentosCliente = new ArrayList<>();

        configurarListas();

        tiposImagensAnexadas = new ArrayList<>();

        // Both billing layouts start hidden.
        geraCobrancaLayout.setVisibility(View.GONE);
        servicoCobrancaLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // ControladorEtapas is initialised with this activity before any card is shown and
        // released in onDestroy. AlertasFechamento sets up its dialogs.
        ControladorEtapas.inicializar(this);
        AlertasFechamento.inicializar(this);

        // SapDispatcher is handed the activity and login before any step needs it.
        SapDispatcher.sincronizarDados(this, login);

        // Etapas is kept per atendimento. A new one is created with ativarPlano set to false only
        // when the contract status is missing or equals AGUARDANDO_INSTALACAO, and it is saved at
        // once so later reads find it.
        etapas = EtapasRepository.buscar(atendimento.getCodAtendimento());
        if (etapas == null) {
            etapas = new Etapas(atendimento.getCodAtendimento());
            etapas.setAtivarPlano(atendimento.getStatusContrato() != null && !atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor()));
            salvarEtapas();
        }

        // carregarImagensSalvas reads etapas.getAnexarImagem(), so it must run after etapas is
        // loaded above.
        carregarImagensSalvas();

        // A missing DadosFechamento is created in memory only. It is first written by the next
        // salvarDadosFechamento call, for example from selecionarTipoFechamento or onPause.
        dadosFechamento = DadosFechamentoRepository.buscar(atendimento.getCodAtendimento());
        if (dadosFechamento == null)
            dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());

        // configurarTipoFechamento reads the saved codFechamento and spinner positions, so it
        // needs both etapas and dadosFechamento loaded first.
        configurarTipoFechamento();
        preencherDadosCabecalho();
        ocultarLayoutEquipamentoCliente();


    }

    @Override
    protected void onPause() {
        super.onPause();
        // Everything is persisted on pause so the wizard can resume after the camera or another
        // app takes over, or after the process is killed. salvarAssinatura writes only when a
        // signature file is held.
        salvarAtendimento();
        salvarEtapas();
        salvarDadosFechamento();
        salvarImagensSalvas();
        salvarAssinatura();

    }

    /**
     * Loads the saved image record for this atendimento, creating and saving an empty one if none
     * exists. It restores the signature preview. While the image step is not yet marked done, it
     * rebuilds thumbnails for saved images and marks the step done only when every saved image was
     * already sent.
     */
    private void carregarImagensSalvas() {
        imagensSalvas = ImagensSalvasRepository.buscar(atendimento.getCodAtendimento());

        if (imagensSalvas == null) {
            imagensSalvas = new ImagensSalvas(atendimento.getCodAtendimento());
            salvarImagensSalvas();
        } else {
            // A blank stored path is ignored. A path that no longer resolves to a file through
            // ImagemUtil.obterArquivo leaves the signature state untouched.
            if (imagensSalvas.getCaminhoAssinatura() != null && !imagensSalvas.getCaminhoAssinatura().trim().equals("")) {
                assinatura = ImagemUtil.obterArquivo(imagensSalvas.getCaminhoAssinatura());
                if (assinatura != null) {
                    assinado = true;
                    assinaturaAtiva = true;
                    previewAssinatura.setImageBitmap(BitmapFactory.decodeFile(assinatura.getAbsolutePath()));
                }
            }

            // Once anexarImagem is true, saved photos are not reloaded into fotosFechamento or the
            // grid.
            if (!etapas.getAnexarImagem() && imagensSalvas.getImagens() != null) {
                boolean hasAllEnviados = true;

                // An empty image list counts as not done, so the step is never marked complete by
                // this method unless at least one saved image exists.
                if (imagensSalvas.getImagens().size() > 0)
                    hasAllEnviados = true;
                else
                    hasAllEnviados = false;

                for (ImagemSalva imagemSalva : imagensSalvas.getImagens()) {
                    // A single unsent image keeps the step open. The loop still continues so that
                    // every image gets its thumbnail.
                    if (!imagemSalva.isEnviada())
                        hasAllEnviados = false;

                    // Entries whose stored path equals the text "null" in any letter case are
                    // skipped.
                    if (!imagemSalva.getCaminho().equalsIgnoreCase("null")) {
                        File imagem = ImagemUtil.obterArquivo(imagemSalva.getCaminho());

                        if (imagem != null) {
                            boolean permitido = true;

                            // onStart, and so this method, runs again after every camera or
                            // gallery return while fotosFechamento keeps its earlier entries.
                            // Matching by file name stops the same photo from being added twice.
                            for (FotoFechamento imagemFechamento : fotosFechamento) {
                                if (imagemFechamento.getArquivo().getName().equals(imagem.getName())) {
                                    permitido = false;
                                    break;
                                }
                            }

                            if (permitido) {
                                // The type is the file-name prefix before the first underscore.
                                // For example, "TIPO_123.jpg" yields "TIPO"; a name with no
                                // underscore yields the whole name, because split returns one
                                // element.
                                String tipo;
                                if (imagem.getName().split("_").length >= 1)
                                    tipo = imagem.getName().split("_")[0];
                                else
                                    tipo = "PADRAO";

                                fotosFechamento.add(new FotoFechamento(imagem, tipo, imagemSalva.isEnviada()));
                                tiposImagensAnexadas.add(tipo);

                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // inSampleSize 4 decodes at a quarter of each dimension, so a
                                // 4000x3000 photo decodes as 1000x750. It is then scaled to the
                                // 80x80 thumbnail, which keeps memory use low.
                                options.inSampleSize = 4;

                                Bitmap bitmapImagem = BitmapFactory.decodeFile(imagemSalva.getCaminho(), options);
                                Bitmap bitmapComprimido = Bitmap.createScaledBitmap(
                                        bitmapImagem, 80, 80, true
                                );

                                // The FotoFechamento just added sits at index quantidadeImagens,
                                // which is what adicionarPreviewImagem reads to label the
                                // thumbnail.
                                adicionarPreviewImagem(bitmapComprimido, quantidadeImagens);

                                quantidadeImagens++;

                                if (quantidadeImagens >= maxImagens)
                                    addImageDocumento.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                // The computed result is saved into etapas. When every image is sent, the photo
                // flag is cleared so the flow stops reopening the image card.
                if (hasAllEnviados)
                    tirandoFoto = false;
                etapas.setAnexarImagem(hasAllEnviados);
                salvarEtapas();
            }
        }
    }

    // SERVIÇOS
    private List<Servico> servicosDisponiveis, servicosSelecionados;

    /**
     * Fills the billing-service spinner with descriptions from atendimento.getServicos(), in list
     * order. selecionarServico depends on this one-to-one position mapping into that same list.
     */
    public void carregarServicosCobranca() {

        List<Servico> servicoList = atendimento.getServicos();

        List<String> listServico = new ArrayList<>();

        for (Servico servico : servicoList)
            listServico.add(servico.getDescricao());

        servicoCobranca.setOnItemSelectedListener(new OnServicoSelecionadoListener(this));
        ArrayAdapter<String> adapterServico =
                new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, listServico);
        adapterServico.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        servicoCobranca.setAdapter(adapterServico);
    }

    /**
     * Runs two chained asynchronous calls: a token request, then the services for the selected
     * closing code. A failed call or a token response without a body warns the user, and an
     * unsuccessful or empty second response is ignored, so the previous services and flow remain
     * in place.
     */
    private void buscarServicosFechamento() {

        Call<ApiResponse> retornoToken = AutenticacaoApi.obterToken();
        retornoToken.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {

                // Without a token body the user is warned and the services are not fetched.
                if (!response.isSuccessful() || response.body() == null) {
                    avisarFalhaServicos();
                    return;
                }

                Call<BuscaServicosResponse> retornoCall =
                        BuscaServicosApi.buscarServicos(fechamentoSelecionado.getCodFechamento(), response.body().getToken());

                retornoCall.enqueue(new Callback<BuscaServicosResponse>() {
                    @Override
                    public void onResponse(Call<BuscaServicosResponse> call, Response<BuscaServicosResponse> response2) {

                        if(response2.isSuccessful() && response2.body() != null){
                            // serialVenda is reset before each successful load, so switching to a
                            // closing type without sale services removes the serial/MAC step
                            // again.
                            etapas.setSerialVenda(false);

                            BuscaServicosResponse responseServicos = response2.body();

                            // The list is cleared and refilled in place because
                            // ServicosListaAdapter was given this same instance in
                            // configurarListas. Every service starts unselected.
                            servicosDisponiveis.clear();

                            for (Servico servico : responseServicos.getServicos()) {
                                servico.setSelecionado(false);
                                servicosDisponiveis.add(servico);
                            }

                            for (Servico servico : responseServicos.getServicos()){
                                // The check compares with the string "1". A single matching
                                // service is enough to route the flow through the serial/MAC card.
                                if(servico.getIsVenda().equals("1")){
                                    etapas.setSerialVenda(true);
                                    break;
                                }
                            }

                            // The fetched services replace the atendimento's list.
                            // atualizarFluxoFechamento is then rerun so the serial/MAC decision
                            // takes effect, and the billing spinner is rebuilt from the new list.
                            atendimento.setServicos(responseServicos.getServicos());

                            atualizarFluxoFechamento();
                            carregarServicosCobranca();
                        }

                    }

                    @Override
                    public void onFailure(Call<BuscaServicosResponse> call, Throwable t) {
                        avisarFalhaServicos();
                    }
                });

            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                avisarFalhaServicos();
            }
        });
    }

    private void avisarFalhaServicos() {
        Toast.makeText(this, getString(R.string.erro_buscar_servicos), Toast.LENGTH_LONG).show();
    }

    /**
     * Converts a spinner position into a service id. This is only valid while the spinner was
     * built by carregarServicosCobranca from the current atendimento.getServicos().
     */
    public void selecionarServico(Integer posicao) {
        dadosFechamento.setIdServico(atendimento.getServicos().get(posicao).getIdServico());
    }

    // Imagens
    public void salvarAssinatura() {
        // With no signature file, the previously stored path is left unchanged.
        if (assinatura != null) {
            imagensSalvas.setCaminhoAssinatura(assinatura.getAbsolutePath());
            salvarImagensSalvas();
        }
    }

    private void salvarImagensSalvas() {
        ImagensSalvasRepository.salvar(imagensSalvas);
    }

    private void ocultarLayoutEquipamentoCliente() {
        // Customer-equipment layout starts hidden on every onStart.
        equiClientLay.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Saves the same state as onPause except the signature, clears the keep-screen-on flag and
        // navigates to the parent activity declared for this one.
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
    public boolean onOptionsItemSelected(MenuItem itemMenu) {
        int id = itemMenu.getItemId();

        // The return item only calls finish; the state is still persisted because onPause runs as
        // the activity closes.
        if (id == R.id.menu_return)
            finish();

        // Returns true for every item, so all menu selections are treated as handled here.
        return true;
    }

    private void configurarTipoFechamento() {

        // Builds the closing-type spinner and the yes/no billing spinner, then restores their
        // selections and locks them when the closing was already confirmed.
        List<Fechamento> fechamentoList = atendimento.getFechamentos();

        List<String> listFechamento = new ArrayList<>();

        for (Fechamento fechamento : fechamentoList) {
            listFechamento.add(fechamento.getDescricaoFechamento());
            // The saved codFechamento is matched only after the closing was confirmed. The
            // position is size - 1 because the matching description was appended just before. For
            // example, a match on the third Fechamento gives position 2.
            if (etapas.getFechamento() && dadosFechamento.getCodFechamento() != null)
                if (fechamento.getCodFechamento().longValue() == dadosFechamento.getCodFechamento().longValue()) {
                    posicaoFechamento = listFechamento.size() - 1;
                    fechamentoSelecionado = fechamento;
                }
        }

        tipoFechamento.setOnItemSelectedListener(new OnTipoFechamentoSelecionadoListener(this));
        ArrayAdapter<String> adapterTipoFechamento =
                new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, listFechamento);
        adapterTipoFechamento.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        tipoFechamento.setAdapter(adapterTipoFechamento);

        // Selection is applied in three stages. First the confirmed closing's position is
        // restored, then the spinner is locked once confirmed, and finally any saved
        // posicaoTipoFechamento is applied and takes precedence.
        if (posicaoFechamento != null)
            tipoFechamento.setSelection(posicaoFechamento);

        // Restaurando seleção de fechamento
        if (etapas.getFechamento() && posicaoFechamento != null) {
            tipoFechamento.setSelection(posicaoFechamento);
            tipoFechamento.setEnabled(false);

        }
        if (dadosFechamento.getPosicaoTipoFechamento() != null)
            tipoFechamento.setSelection(dadosFechamento.getPosicaoTipoFechamento());


        // The billing listener receives the technician's name; options come from the sim_nao
        // string array.
        cobrancaServico.setOnItemSelectedListener(new OnCobrancaSelecionadaListener(this, login.getNomeTecnico()));

        ArrayAdapter<String> adapterCobrancaServico =
                new ArrayAdapter<>(
                        this, R.layout.layout_item_simples_spinner, getResources().getStringArray(R.array.sim_nao)
                );
        adapterCobrancaServico.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        cobrancaServico.setAdapter(adapterCobrancaServico);
        // A saved billing position takes precedence over the in-memory cobrancaAnterior. The
        // in-memory value only applies when nothing was saved.
        if(dadosFechamento.getPosicaoCobranca() != null){
            cobrancaAnterior = dadosFechamento.getPosicaoCobranca();
            cobrancaServico.setSelection(cobrancaAnterior);
        }else if(cobrancaAnterior != null)
            cobrancaServico.setSelection(cobrancaAnterior);

        // Billing is locked only when the closing was confirmed and a billing position had been
        // saved.
        if (etapas.getFechamento() && dadosFechamento.getPosicaoCobranca() != null)
            cobrancaServico.setEnabled(false);
    }

    /**
     * Picks the equipment source for autocomplete. Equipment passed in the PatrimonioTecnico comes
     * first, then for SAP logins the repository list filtered by technician and SAP branch,
     * otherwise the technician's list. Threshold 1 shows suggestions after a single typed
     * character.
     */
    public void carregarEquipamentosAutoComplete(PatrimonioTecnico patrimonioTecnico) {
        if (equipamentosAutoComplete != null) {
            List<Equipamento> equipamentos;

            if (patrimonioTecnico != null && patrimonioTecnico.getEquipamentos() != null)
                equipamentos = patrimonioTecnico.getEquipamentos();
            else if (login.getIntegraSap())
                equipamentos = EquipamentoRepository.buscarPorTecnicoEFilial(
                        login.getCodTecnico(), atendimento.getFilialSapTecnico()
                );
            else
                equipamentos = EquipamentoRepository.buscarPorTecnico(login.getCodTecnico());

            adapterEquipamentoAutoComplete = new EquipamentosAutoCompleteAdapter(
                    this,
                    android.R.layout.simple_list_item_1,
                    equipamentos
            );

            equipamentosAutoComplete.setAdapter(adapterEquipamentoAutoComplete);
            equipamentosAutoComplete.setThreshold(1);
            equipamentosAutoComplete.setOnItemClickListener((parent, view, position, id) ->
                    onEquipamentoAutoCompleteClick(parent, view, position, id)
            );
        }
        // The loading dialog is dismissed whether or not the view was available, and any exception
        // during dismissal is only logged.
        try {
            if (alertaObtendoEquipamento != null)
                alertaObtendoEquipamento.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onEquipamentoAutoCompleteClick(AdapterView parent, View view, int position, long id) {
        // The item comes from the adapter at the clicked position, which indexes the currently
        // filtered suggestions. Adding happens immediately, as if the add button were pressed.
        equipamentoTecnicoSelecionado = adapterEquipamentoAutoComplete.getItem(position);
        adicionaEquipamentoEvent();
    }

    private void preencherDadosCabecalho() {

        // A missing status record is created with the current date as the start time but is not
        // saved here. It only feeds the header and montarDadosFechamento.
        statusTecnico = StatusTecnicoRepository.buscar(atendimento.getCodAtendimento());
        if (statusTecnico == null)
            statusTecnico = new StatusTecnicoAtendimento(
                    atendimento.getCodAtendimento(),
                    DataUtil.agora()
            );

        dataHoraChegada.setText(DataUtil.formatarDataHora(statusTecnico.getInicioAtividade()));

        String observacaoDigitada = obsFechamentoInsCon.getText().toString().trim();
        // The field is filled only when empty, so text typed before a camera trip survives
        // onStart. A non-blank saved DadosFechamento observation is preferred, then the
        // atendimento's observation, else an empty string.
        if (observacaoDigitada.equals("")) {
            obsFechamentoInsCon.setText(
                    (dadosFechamento.getObservacao() == null ||
                            dadosFechamento.getObservacao().trim().equals("") ?
                            (
                                    atendimento.getObservacao() != null ?
                                            atendimento.getObservacao() : ""
                            )
                            :
                            (
                                    dadosFechamento.getObservacao()
                            )
                    )
            );
        }
    }

    /**
     * Rebuilds the preview card from the in-memory lists, with one toString per line. The
     * customer-equipment preview is always cleared. The observation is copied in a separate try so
     * a failure in the lists does not skip it.
     */
    public void atualizarPreview() {

        try {
            anexarImagemPreview.setText(
                    (etapas.getAnexarImagem() ? ConstanteEnum.SIM : ConstanteEnum.NAO).getValor()
            );
            String equi = "", mat = "";

            for (Equipamento equipamento : equipamentosMovidos)
                equi = equi.concat(String.format("%s \n", equipamento.toString()));

            for (Material material : materiaisMovidos)
                mat = mat.concat(String.format("%s \n", material.toString()));

            equipamentosPreview.setText(equi);
            materiaisPreview.setText(mat);

            equipamentosClientePreview.setText("");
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
     * Rebuilds the preview from the persisted DadosFechamento after a closing was confirmed, and
     * locks both spinners. Each part is wrapped separately so a missing piece does not prevent the
     * rest from being shown.
     */
    private void preencherPreviewFechamentoExistente() {

        try {
            // If no Fechamento matches the saved code, an empty Fechamento is used. The
            // description search below then runs to the end of the list.
            Fechamento fechamento = new Fechamento();

            for (Fechamento fech : atendimento.getFechamentos()) {
                if (fech.getCodFechamento().longValue() == dadosFechamento.getCodFechamento().longValue()) {
                    fechamento = fech;
                    break;
                }
            }

            int index;
            // This is a linear search with an empty body. index stops at the first item whose text
            // equals the description, or ends equal to the item count when none matches.
            for (index = 0;
                 index < tipoFechamento.getAdapter().getCount() &&
                         !tipoFechamento.getAdapter().getItem(index).toString()
                                 .equals(fechamento.getDescricaoFechamento()); index++) ;

            tipoFechamento.setSelection(index);

            // Billing position is restored only for types that generate visit billing.
            if (fechamento.getGeraCobrancaVisita())
                cobrancaServico.setSelection(dadosFechamento.getPosicaoCobranca());

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both spinners are locked even if the restore above threw.
        tipoFechamento.setEnabled(false);
        cobrancaServico.setEnabled(false);


        try {
            anexarImagemPreview.setText(
                    (etapas.getAnexarImagem() ? ConstanteEnum.SIM : ConstanteEnum.NAO).getValor()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // For non-SAP logins, DadosFechamento stores only codes, so the full objects are
            // reloaded from the repositories. Each saved quantity is then copied onto the loaded
            // material with the same codMaterial. SAP logins store whole lists and are read back
            // directly.
            if (!login.getIntegraSap()) {

                if (dadosFechamento.getMovimentacaoEquipamentos() != null) {
                    long[] codProdutos = new long[dadosFechamento.getMovimentacaoEquipamentos().size()];

                    for (int i = 0; i < codProdutos.length; i++)
                        codProdutos[i] = dadosFechamento.getMovimentacaoEquipamentos().get(i).getCodProduto();

                    equipamentosMovidos = EquipamentoRepository.buscarPorCodigos(codProdutos);
                }

                if (dadosFechamento.getMovimentacaoMateriais() != null) {
                    long[] codMateriais = new long[dadosFechamento.getMovimentacaoMateriais().size()];

                    for (int i = 0; i < codMateriais.length; i++)
                        codMateriais[i] = dadosFechamento.getMovimentacaoMateriais().get(i).getCodMaterial();

                    materiaisMovidos = MaterialDao.buscarPorCodigos(codMateriais);

                    for (Material mat : materiaisMovidos)
                        for (MovimentacaoMaterial temp : dadosFechamento.getMovimentacaoMateriais()) {
                            if (temp.getCodMaterial().longValue() == mat.getCodMaterial().longValue()) {
                                mat.setQuantidadeMaterial(temp.getQuantidade());
                                break;
                            }
                        }
                }
            } else {
                equipamentosMovidos = dadosFechamento.getEquipamentos();
                materiaisMovidos = dadosFechamento.getMateriais();
            }

            String equi = "", mat = "";

            for (Equipamento equipamento : equipamentosMovidos)
                equi = equi.concat(String.format("%s \n", equipamento.toString()));

            for (Material material : materiaisMovidos)
                mat = mat.concat(String.format("%s \n", material.toString()));

            equipamentosPreview.setText(equi);
            materiaisPreview.setText(mat);

            equipamentosClientePreview.setText("");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            observacaoPreview.setText(dadosFechamento.getObservacao());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void exibirPreviewFechamento() {
        // Shows only the preview card, in the tenth slot, with back hidden and advance sending the
        // closing.
        preencherPreviewFechamentoExistente();

        ControladorEtapas.setTextoAvancarPreview(getString(R.string.finalziar_atendimento));
        avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
        // setOnClickListener replaces the ButterKnife binding of avancarPreviewFechamentoEvent.
        // From here on, pressing advance sends immediately instead of opening the confirmation
        // dialog.
        avancarPreviewFechamento.setOnClickListener(view ->
                onAvancarPreviewClick(view)
        );

        voltarPreviewFechamento.setVisibility(View.GONE);

        ControladorEtapas.exibirEtapas(
                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE,
                View.GONE
        );
    }

    private void onAvancarPreviewClick(View view) {
        enviarFechamento();
    }

    public void selecionarTipoFechamento(Integer posicao) {
        // The position is saved right away so onStart can restore it.
        posicaoFechamento = posicao;
        dadosFechamento.setPosicaoTipoFechamento(posicao);
        salvarDadosFechamento();

        String tipo = tipoFechamento.getItemAtPosition(posicao).toString();
        Fechamento anterior = fechamentoSelecionado;

        // The Fechamento is found by description text. If two types share a description, the first
        // one in atendimento.getFechamentos() is used.
        for (Fechamento fechamento : atendimento.getFechamentos()) {
            if (fechamento.getDescricaoFechamento().equals(tipo)) {
                fechamentoSelecionado = fechamento;
                break;
            }
        }

        if (anterior != null && !anterior.getCodFechamento().equals(fechamentoSelecionado.getCodFechamento())) {
            servicosSelecionados.clear();
            servicosLista.getAdapter().notifyDataSetChanged();
        }

        // The flow is recomputed at once from the current serialVenda value, and again when the
        // asynchronous service fetch completes.
        atualizarFluxoFechamento();
        buscarServicosFechamento();
    }

    // Exibe o card da etapa correspondente ao tipo e ao estado do fechamento
    private void atualizarFluxoFechamento() {
        // Decides which card to show from the selected type and the saved progress. The code -100
        // hides every card.
        if (fechamentoSelecionado.getCodFechamento() == -100) {
            ControladorEtapas.exibirEtapas(
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE
            );
        } else if (etapas.getOsAssinada()) {
            ControladorEtapas.exibirEtapas(
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.VISIBLE
            );
        } else if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {

            voltarObservacaoFechamento.setVisibility(View.VISIBLE);

            // A confirmed closing of a movement type rebuilds the preview. It then shows either
            // the signature card or the preview card with a send-only advance button, depending on
            // whether the digital signature is mandatory and already captured.
            if (etapas.getFechamento()) {
                preencherPreviewFechamentoExistente();
                if (fechamentoSelecionado.getAssinaturaDigitalObrigatoria()) {

                    if (!etapas.getAssinatura()) {

                        // The signature request is skipped while one is active or a signature
                        // already exists, so a restart does not open it twice.
                        if (!assinaturaAtiva && !assinado)
                            AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());

                        ControladorEtapas.exibirEtapas(
                                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.VISIBLE, View.GONE
                        );
                    } else {
                        ControladorEtapas.setTextoAvancarPreview(getString(R.string.finalziar_atendimento));
                        avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                        // Advance is rebound to send directly, skipping the confirmation dialog,
                        // because the data was already confirmed.
                        avancarPreviewFechamento.setOnClickListener(view ->
                                enviarPreviewAssinado(view)
                        );

                        voltarPreviewFechamento.setVisibility(View.GONE);

                        ControladorEtapas.exibirEtapas(
                                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                                View.GONE, View.GONE
                        );
                    }
                } else {
                    ControladorEtapas.setTextoAvancarPreview(getString(R.string.finalziar_atendimento));
                    avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                    avancarPreviewFechamento.setOnClickListener(view ->
                            enviarPreviewSemAssinatura(view)
                    );

                    voltarPreviewFechamento.setVisibility(View.GONE);

                    ControladorEtapas.exibirEtapas(
                            View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                            View.GONE, View.GONE
                    );
                }
            } else if (tirandoFoto) {
                ControladorEtapas.exibirEtapas(
                        View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE
                );
            } else if (lendoCodigoBarras) {
                ControladorEtapas.exibirEtapas(
                        View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE
                );
            } else if (movimentandoEquipamentoCliente) {
                ControladorEtapas.exibirEtapas(
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE,
                        View.GONE, View.GONE
                );
            } else {
                ControladorEtapas.exibirEtapas(
                        View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE
                );
            }
        } else {
            // Types without movement start at serial/MAC when a sale service exists, otherwise at
            // observation. Back from observation is hidden because nothing precedes it in this
            // flow.
            voltarObservacaoFechamento.setVisibility(View.GONE);

            if (!etapas.getFechamento()) {
                if (!tirandoFoto) {
                    if(etapas.getSerialVenda())
                        ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.SerialMacFechamentoCard.getPosicao());
                    else
                        ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ObservacaoFechamento.getPosicao());

                } else {
                    ControladorEtapas.exibirEtapas(
                            View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE
                    );
                }

                // Indicator visibility for the non-movement flow. The ninth and twelfth of the
                // thirteen indicators are hidden.
                ControladorEtapas.configurarIndicadores(
                        View.VISIBLE, View.VISIBLE, View.VISIBLE,
                        View.VISIBLE, View.VISIBLE, View.VISIBLE,
                        View.VISIBLE, View.VISIBLE, View.GONE,
                        View.VISIBLE, View.VISIBLE, View.GONE,
                        View.VISIBLE
                );

                ControladorEtapas.setTextoAvancarPreview(getString(R.string.finalziar_atendimento));
                avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
            } else if (!etapas.getOsAssinada()) {

                preencherPreviewFechamentoExistente();

                ControladorEtapas.setTextoAvancarPreview(getString(R.string.finalziar_atendimento));
                avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                avancarPreviewFechamento.setOnClickListener(view ->
                        enviarPreviewFechamento(view)
                );

                voltarPreviewFechamento.setVisibility(View.GONE);

                ControladorEtapas.exibirEtapas(
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                        View.GONE, View.GONE
                );
            } else {
                ControladorEtapas.exibirEtapas(
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.VISIBLE
                );

            }
        }
    }

    /**
     * Each of these three senders is bound by a different branch of atualizarFluxoFechamento, and
     * all of them just call enviarFechamento.
     */
    private void enviarPreviewAssinado(View view) {
        enviarFechamento();
    }


    private void enviarPreviewSemAssinatura(View view) {
        enviarFechamento();
    }

    private void enviarPreviewFechamento(View view) {
        enviarFechamento();
    }

    /**
     * Each RecyclerView gets a vertical LinearLayoutManager and an adapter built around the list
     * instances created in onCreate. ServicosListaAdapter also receives the available services so
     * it can offer them.
     */
    private void configurarListas() {
        equipamentosLista.setAdapter(new EquipamentosListaAdapter(equipamentosMovidos, this));
        RecyclerView.LayoutManager layoutEquipamentos = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        equipamentosLista.setLayoutManager(layoutEquipamentos);

        materiaisLista.setAdapter(new MateriaisListaAdapter(materiaisMovidos, this));
        RecyclerView.LayoutManager layoutMateriais = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        materiaisLista.setLayoutManager(layoutMateriais);

        equipamentosClienteLista.setAdapter(new EquipamentoClienteAdapter(equipamentosCliente, this));
        RecyclerView.LayoutManager layoutEquipamentosCliente = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        equipamentosClienteLista.setLayoutManager(layoutEquipamentosCliente);

        servicosLista.setAdapter(new ServicosListaAdapter(servicosSelecionados, this, servicosDisponiveis));
        RecyclerView.LayoutManager layoutServicos = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        servicosLista.setLayoutManager(layoutServicos);
    }

    // region EVENTOS
    //region DADOS MAPEAMENTO
    @OnClick(R.id.avancarDadosMapeamento)
    public void avancarDadosMapeamentoEvent() {
        // The billing choice is stored as a spinner position, and the step is saved before
        // navigation.
        dadosFechamento.setPosicaoCobranca(cobrancaServico.getSelectedItemPosition());

        etapas.setDadosMapeamento(true);

        salvarEtapas();
        salvarDadosFechamento();

        // When the type requires conclusion images that are not done yet, the image card comes
        // next. Otherwise the flow jumps to the first applicable movement step.
        if (fechamentoSelecionado.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
            ControladorEtapas.exibirEtapas(
                    View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE
            );
        } else
            proximaEtapaMovimentacao();
    }
    //endregion

    //region IMAGENS

    @OnClick(R.id.voltarImagem)
    public void voltarImagemEvent() {
        // For non-movement types, images come after serial/MAC or observation, so back returns
        // there. Movement types return to the first card. tirandoFoto is cleared so a restart does
        // not reopen the image card.
        if (!FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
            if(etapas.getSerialVenda())
                ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.SerialMacFechamentoCard.getPosicao());
            else
                ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ObservacaoFechamento.getPosicao());
        } else {
            ControladorEtapas.exibirEtapas(
                    View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE
            );
        }
        tirandoFoto = false;
    }

    @OnClick(R.id.avancarImagem)
    public void avancarImagemEvent() {
        // Four cases are handled. Required images with all required types present upload when
        // photos exist, or else move on. Required images missing a type show an alert. Optional
        // images upload any photos present, otherwise movement types continue to movement and the
        // others go to preview.
        boolean permitido = ImagemUtil.possuiTiposObrigatorios(
                fechamentoSelecionado.getImagensFechamento(),
                tiposImagensAnexadas
        );

        if (fechamentoSelecionado.getImagensConclusaoVisita() && permitido) {
            if (fotosFechamento.size() > 0) {
                // The advance button is hidden and the dialog shown while SapDispatcher
                // uploads. getAvancarImagem and getAlertaAnexarImagens expose both to other code.
                avancarImagem.setVisibility(View.GONE);
                alertaAnexarImagens.show();

                SapDispatcher.enviarImagens(this, login, atendimento, fotosFechamento);
            } else
                proximaEtapaMovimentacao();
        } else if (fechamentoSelecionado.getImagensConclusaoVisita() && !permitido)
            Functions.alertInfor(
                    findViewById(R.id.drawer),
                    getString(R.string.voce_deve_todos_tipos_imagens)
            );
        else if (!fechamentoSelecionado.getImagensConclusaoVisita() && fotosFechamento.size() > 0) {
            avancarImagem.setVisibility(View.GONE);
            alertaAnexarImagens.show();

            SapDispatcher.enviarImagens(this, login, atendimento, fotosFechamento);
        } else if (!fechamentoSelecionado.getImagensConclusaoVisita()) {
            tirandoFoto = false;
            if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado))
                proximaEtapaMovimentacao();
            else {
                atualizarPreview();

                ControladorEtapas.exibirEtapas(
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                        View.GONE, View.GONE
                );
            }
        } else {
            atualizarPreview();

            ControladorEtapas.exibirEtapas(
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                    View.GONE, View.GONE
            );
        }
    }

    //endregion

    //region MOVIMENTA EQUIPAMENTOS
    @OnClick(R.id.voltarEquipamento)
    public void voltarEquipamentoEvent() {
        lendoCodigoBarras = false;

        // With an OPCIONAL equipment rule, back returns to the yes/no equipment question in the
        // third slot. Otherwise it goes back to images or the first card.
        if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {

            ControladorEtapas.exibirEtapas(
                    View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE
            );
        } else {
            voltarParaImagens();
        }
    }

    @OnClick(R.id.avancarEquipamento)
    public void avancarEquipamentoEvent() {
        // The step is blocked only when no equipment was added, the atendimento has no DocEntry,
        // and equipment movement is flagged. A non-null DocEntry lets an empty list pass.
        if (equipamentosMovidos.size() < 1 && atendimento.getDocEntry() == null && dadosFechamento.isMovimentaEquipamento())
            Functions.alertInfor(
                    findViewById(R.id.drawer),
                    getString(R.string.movimentacao_equipamento_alert)
            );
        else {
            lendoCodigoBarras = false;
            dadosFechamento.setMovimentaEquipamento(true);

            // Next step after equipment: materials when that rule is not NAO, with SIM going
            // straight to the list and loading materials and OPCIONAL asking first. Then customer
            // equipment under the same rules. Otherwise serial/MAC or observation.
            if (atendimento.getMovimentaEstoqueAtendimento() && !atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaMaterial(true);

                    abrirDialogoMovimentacaoSAP();

                    ControladorEtapas.exibirEtapas(
                            View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE
                    );

                } else {

                    ControladorEtapas.exibirEtapas(
                            View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                            View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE
                    );
                }
            } else {

                if (atendimento.getMovimentaEstoqueAtendimento() && !atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {

                        dadosFechamento.setMovimentaEquipamentoCliente(true);
                        movimentandoEquipamentoCliente = true;
                        abrirDialogoEquipamentoCliente();

                        ControladorEtapas.exibirEtapas(
                                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE,
                                View.GONE, View.GONE
                        );

                    } else {
                        ControladorEtapas.exibirEtapas(
                                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE
                        );
                    }
                } else {
                    if (etapas.getSerialVenda())
                        ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.SerialMacFechamentoCard.getPosicao());
                    else
                        ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ObservacaoFechamento.getPosicao());
                }
            }
        }
    }

    //endregion

    //region MOVIMENTA MATERIAIS
    @OnClick(R.id.voltarMaterial)
    public void voltarMaterialEvent() {
        // Back goes to equipment when stock moves and the equipment rule is not NAO, otherwise to
        // images.
        if (atendimento.getMovimentaEstoqueAtendimento()) {
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                voltarParaMovimentacaoEquipamento();
            } else {
                voltarParaImagens();
            }
        } else {
            voltarParaImagens();
        }
    }

    @OnClick(R.id.avancarMaterial)
    public void avancarMaterialEvent() {
        if (atendimento.getMovimentaEstoqueAtendimento()) {
            // Unlike the equipment step, this check does not look at the movimentaMaterial flag.
            // An empty list without a DocEntry always blocks.
            if (materiaisMovidos.size() < 1 && atendimento.getDocEntry() == null) {
                Functions.alertInfor(
                        findViewById(R.id.drawer),
                        getString(R.string.movimentacao_material_alert)
                );
            } else if (atendimento.getMovimentaEstoqueAtendimento() && !atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {

                    dadosFechamento.setMovimentaEquipamentoCliente(true);
                    movimentandoEquipamentoCliente = true;
                    abrirDialogoEquipamentoCliente();

                    ControladorEtapas.exibirEtapas(
                            View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE,
                            View.GONE, View.GONE
                    );
                } else {
                    ControladorEtapas.exibirEtapas(
                            View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE
                    );
                }
            } else {
                if (etapas.getSerialVenda())
                    ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.SerialMacFechamentoCard.getPosicao());
                else
                    ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ObservacaoFechamento.getPosicao());

            }
        } else {
            // When the atendimento does not move stock, the user is told so and the flow skips
            // straight to serial/MAC or observation.
            Functions.DialogPers(
                    this,
                    "Atendimento marcado para não movimentar estoque.",
                    "Entendi"
            );

            if(etapas.getSerialVenda())
                ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.SerialMacFechamentoCard.getPosicao());
            else
                ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ObservacaoFechamento.getPosicao());
        }
    }

    //endregion

    //region OBSERVAÇÃO FECHAMENTO
    @OnClick(R.id.voltarObservacaoFechamento)
    public void voltarObservacaoFechamentoEvent() {
        // Walks back to the latest movement step whose rule is not NAO, in order customer
        // equipment, material, equipment, and falls back to images. Non-movement types do nothing
        // here, since their back button is hidden.
        if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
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
    public void avancarObservacaoFechamentoEvent() {
        // A blank observation is rejected. The stored text is the untrimmed field content.
        if (!obsFechamentoInsCon.getText().toString().trim().equals("")) {

            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
            salvarDadosFechamento();

            // When Functions.hasExibeCobranca allows billing, the services card comes before the
            // preview for every type.
            if(Functions.hasExibeCobranca(fechamentoSelecionado, atendimento)){
                ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ServicoCobrancaCard.getPosicao());
            }
            else if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {

                atualizarPreview();

                ControladorEtapas.exibirEtapas(
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                        View.GONE, View.GONE
                );
            } else if (!etapas.getAnexarImagem() && fechamentoSelecionado.getImagensConclusaoVisita()) {

                tirandoFoto = true;

                ControladorEtapas.exibirEtapas(
                        View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE
                );
            } else {
                atualizarPreview();
                ControladorEtapas.exibirEtapas(
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                        View.GONE, View.GONE
                );
            }
        } else {
            Functions.alertInfor(
                    findViewById(R.id.drawer),
                    getString(R.string.deve_fornecer_observacao)
            );
        }
    }
    //endregion

    // region EVENTOS SERVICOS
    @OnClick(R.id.avancarServico)
    public void avancarServicoEvent() {

        // Only the ids of selected services are stored, in selection order. dadosFechamento is not
        // saved here, so the ids are persisted by the next salvarDadosFechamento or by onPause.
        List<Long> servicosIds = new ArrayList<>();

        for (Servico servico : servicosSelecionados)
            servicosIds.add(servico.getIdServico());

        dadosFechamento.setServicosIds(servicosIds);

        if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {

            atualizarPreview();

            ControladorEtapas.exibirEtapas(
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                    View.GONE, View.GONE
            );
        } else if (!etapas.getAnexarImagem() && fechamentoSelecionado.getImagensConclusaoVisita()) {

            tirandoFoto = true;

            ControladorEtapas.exibirEtapas(
                    View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE
            );
        } else {
            atualizarPreview();
            ControladorEtapas.exibirEtapas(
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                    View.GONE, View.GONE
            );
        }
    }

    @OnClick(R.id.voltarServico)
    public void voltarServicoEvent() {
        // Back from services always returns to observation, which is the only step that leads
        // here.
        ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ObservacaoFechamento.getPosicao());
    }

    @OnClick(R.id.adicionarServico)
    public void adicionarServicoEvent() {
        // ServicoSelecaoUtil receives both lists and the RecyclerView, so it can move services
        // between the lists and refresh the list itself.
        ServicoSelecaoUtil.abrirSelecaoServico(
                this, fechamentoSelecionado,
                servicosDisponiveis, servicosSelecionados, servicosLista
        );
    }

    // endregion

    //region PREVIEW FECHAMENTO
    @OnClick(R.id.voltarPreviewFechamento)
    public void voltarPreviewFechamentoEvent() {
        // Movement types step back to serial/MAC or observation. Other types return to pending
        // images when the image step is not done.
        if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
            if(etapas.getSerialVenda())
                ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.SerialMacFechamentoCard.getPosicao());
            else
                ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ObservacaoFechamento.getPosicao());
        } else if (!etapas.getAnexarImagem()) {
            tirandoFoto = true;

            ControladorEtapas.exibirEtapas(
                    View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE
            );
        } else {
            if(etapas.getSerialVenda())
                ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.SerialMacFechamentoCard.getPosicao());
            else
                ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ObservacaoFechamento.getPosicao());
        }
    }

    @OnClick(R.id.avancarPreviewFechamento)
    public void avancarPreviewFechamentoEvent() {
        // Confirmation dialog that cannot be dismissed by touching outside it. Confirm assembles
        // and sends the data, cancel does nothing. It is reached only while no branch has replaced
        // this button's listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.confirmar_dados));

        builder.setMessage(getString(R.string.confrimar_dados_fechamento))
                .setPositiveButton(getString(R.string.confirmar), (dialogInterface, i) ->
                        onConfirmarFechamento(dialogInterface, i)
                )
                .setNegativeButton(getString(R.string.cancelar), (dialog, which) -> {

                });

        AlertDialog alerta = builder.create();
        alerta.show();
    }

    private void onConfirmarFechamento(DialogInterface dialogInterface, int i) {
        confirmarFechamento();
    }
    //endregion

    //region PREVIOW FECHAMENTO ASSINADO
    @OnClick(R.id.assinarNovamente)
    public void assinarNovamenteEvent() {
        // A new signature is requested only when no request is already active.
        if (!assinaturaAtiva)
            AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
    }
    //endregion

    //region VISUALIZAR OS ASSINADA
    @OnClick(R.id.finalizarAtendimento)
    public void finalizarAtendimentoEvent() {
        // The signature file is uploaded only after assinado is set. The progress dialog stays
        // shown until other code dismisses it through getAlertaAnexarAssinatura.
        if (assinado) {
            alertaAnexarAssinatura.show();
            SapDispatcher.enviarAssinatura(this, login, atendimento, assinatura);
        } else
            Functions.alertInfor(
                    findViewById(R.id.drawer),
                    getString(R.string.deve_assinar_finalizar_atendimento)
            );
    }

    //endregion

    //region EVENTOS DE MOVIMENTACAO
    @OnClick(R.id.adicionaEquipamento)
    public void adicionaEquipamentoEvent() {
        // Both a remembered selection and non-blank text are required. Clearing the text after a
        // pick therefore prevents a stale selection from being added again.
        if (equipamentoTecnicoSelecionado == null ||
                equipamentosAutoComplete.getText().toString().trim().equals("")) {
            Functions.alertInfor(
                    findViewById(R.id.drawer),
                    getString(R.string.voce_deve_selecionar_equipamento_primeiro)
            );
        } else {

            Long selecionado = equipamentoTecnicoSelecionado.getCodProduto();
            // The equipment is re-read from the technician's repository by product code. If it is
            // no longer found, nothing is added, but the list is still refreshed.
            Equipamento equipamento = EquipamentoRepository.buscarDoTecnico(
                    login.getCodTecnico(), selecionado
            );

            if (equipamento != null) {
                boolean permiteVariasMovMesmoTipoEquip = atendimento.getRegraMovimentacao().isPermiteVariasMovMesmoTipoEquip();
                // Functions.validaMovimentacaoEquipamento decides, using the multiple-moves rule
                // and the SAP flag. A rejection shows a dialog only when moving several of the
                // same type is disallowed.
                boolean permitido = Functions.validaMovimentacaoEquipamento(equipamento, equipamentosMovidos, permiteVariasMovMesmoTipoEquip, login.getIntegraSap());
                if (permitido) {
                    equipamentosMovidos.add(equipamento);
                    // The accepted item leaves the autocomplete so it cannot be picked twice.
                    // removerEquipamento puts it back.
                    removerEquipamentoAutoComplete(equipamentoTecnicoSelecionado);
                } else {
                    if (!permiteVariasMovMesmoTipoEquip) {
                        Functions.DialogPers(this, getString(R.string.nao_permitido_mov_equipamento_tipo), getString(R.string.btn_ok));
                    }
                }
            }

            ((EquipamentosListaAdapter) equipamentosLista.getAdapter()).atualizarLista(equipamentosMovidos);
            equipamentosLista.getAdapter().notifyDataSetChanged();

        }
    }

    @OnClick(R.id.selecionarMaterial)
    public void selecionarMaterialEvent() {
        // Material selection is scoped to the technician's SAP branch of this atendimento.
        SelecaoMaterialUtil.abrirSelecaoMaterial(this, atendimento.getFilialSapTecnico());
    }

    @OnClick(R.id.abrirLeitorMovEquip)
    public void abrirLeitorMovEquipEvent() {

        // The flag must be set before launching. onActivityResult accepts a barcode result only
        // while it is true, and the flow reopens the equipment card on restart.
        lendoCodigoBarras = true;
        LeitorCodigoBarras.iniciarLeitura(this);
    }

    //endregion

    //region EVENTO IMAGEM DOCUMENTOS
    private void abrirDialogoSelecionarImagem() {
        // Builds a type chooser with one radio per entry in tiposImagens. Types required by the
        // selected closing get the suffix " (*OBRIGATÓRIO)", which is stripped again when the
        // choice is read. Both action buttons require a checked type.
        Dialog imageDialog = new Dialog(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_selecionar_imagem, null);

        RadioGroup radioGroup = dialogView.findViewById(R.id.radioGroup);
        List<RadioButton> radioButtons = new ArrayList<>();
        for (String tipo : tiposImagens) {
            RadioButton radioButton = new RadioButton(this);
            if (fechamentoSelecionado.getImagensFechamento() != null && fechamentoSelecionado.getImagensFechamento().size() > 0) {
                if (fechamentoSelecionado.getImagensFechamento().contains(tipo))
                    radioButton.setText(String.format("%s (*OBRIGATÓRIO)", tipo));
                else
                    radioButton.setText(tipo);
            } else
                radioButton.setText(tipo);

            radioGroup.addView(radioButton);
            radioButtons.add(radioButton);
        }

        dialogView.findViewById(R.id.galeria).setOnClickListener(view -> {

            String texto = "PADRAO";
            boolean ok = false;

            for (RadioButton temp : radioButtons) {
                // The RadioButtons are created without ids. RadioGroup assigns generated ids to
                // children added without one, which is what makes this id comparison work.
                if (radioGroup.getCheckedRadioButtonId() == temp.getId()) {
                    ok = true;
                    texto = temp.getText().toString().replace(
                            " (*OBRIGATÓRIO)", ""
                    );
                    break;
                }
            }

            if (ok) {

                // The type is stored in a field because the gallery result arrives later in
                // onActivityResult. Blank text falls back to "PADRAO".
                tipoImagemSelecionada = texto.trim().equals("") ?
                        "PADRAO" : texto.trim();

                Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
                getIntent.setType("image/*");

                Intent pickIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pickIntent.setType("image/*");

                // A chooser over ACTION_GET_CONTENT with ACTION_PICK offered as an extra initial
                // intent. It is wrapped in a second chooser before launching with the GALERIA
                // request code.
                Intent chooserIntent = Intent.createChooser(
                        getIntent, getString(R.string.selecione_imagem)
                );

                chooserIntent.putExtra(
                        Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent}
                );

                startActivityForResult(
                        Intent.createChooser(chooserIntent, getString(R.string.selecione_imagem)),
                        CodigoRequisicaoEnum.GALERIA.getValor()
                );

                imageDialog.dismiss();
            } else {
                Functions.alertInfor(
                        radioGroup,
                        getString(R.string.deve_selecionar_tipo_foto)
                );
            }
        });

        dialogView.findViewById(R.id.tirarFoto).setOnClickListener(view -> {
            String texto = "PADRAO";
            boolean ok = false;

            for (RadioButton temp : radioButtons) {
                if (radioGroup.getCheckedRadioButtonId() == temp.getId()) {
                    ok = true;
                    texto = temp.getText().toString().replace(
                            " (*OBRIGATÓRIO)", ""
                    );
                    break;
                }
            }

            if (ok) {
                // The camera path passes the type directly to abrirCamera, which records it before
                // launching.
                abrirCamera(texto.trim().equals("") ? "PADRAO" : texto.trim());
                imageDialog.dismiss();
            } else {
                Functions.alertInfor(
                        radioGroup,
                        getString(R.string.deve_selecionar_tipo_foto)
                );
            }

        });

        dialogView.findViewById(R.id.cancelar).setOnClickListener(view ->
                imageDialog.dismiss()
        );


        imageDialog.setContentView(dialogView);

        // The dialog needs a window to style and size, so a missing one fails immediately.
        if (imageDialog.getWindow() != null)
            imageDialog.getWindow().setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.cinza_translucido)
            );
        else
            throw new AssertionError();

        // The dialog is stretched to the full display size in pixels.
        Display display = getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        int height = size.y;
        imageDialog.getWindow().setLayout(width, height);
        imageDialog.show();
    }

    @OnClick(R.id.addImageDocumento)
    public void addImageDocumentoEvent(View view) {
        // The dialog opens only when PermissaoUtil reports the required permissions.
        boolean abrirDialogo = PermissaoUtil.verificarPermissoes(this, this);
        if (abrirDialogo)
            abrirDialogoSelecionarImagem();
    }

    /**
     * Inflates one thumbnail tile. The tile's type label and sent icon are read from
     * fotosFechamento at index, so the FotoFechamento must already be in the list. The tile is
     * inserted at position quantidadeImagens, which equals index at every call site.
     */
    private void adicionarPreviewImagem(Bitmap fotoDocumento, int index) {

        View itemView = LayoutInflater.from(this).inflate(
                R.layout.preview_imagem, null
        );
        // A generated id gives each tile its own identity. Clicks resolve a tile back to its
        // position by comparing views.
        itemView.setId(View.generateViewId());
        ImageView imageView = itemView.findViewById(R.id.foto);
        ImageView icon = itemView.findViewById(R.id.icon);
        TextView tipo = itemView.findViewById(R.id.tipo);

        tipo.setText(
                fotosFechamento.get(index).getTipo()
        );
        if (fotosFechamento.get(index).isEnviada())
            icon.setImageDrawable(getDrawable(R.drawable.ic_ok_upload));
        else
            icon.setImageDrawable(getDrawable(R.drawable.ic_no_upload));

        imageView.setImageBitmap(fotoDocumento);

        itemView.setOnClickListener(view ->
                onPreviewImagemClick(view)
        );

        gridImagens.addView(itemView, quantidadeImagens);
    }

    private void onPreviewImagemClick(View view) {
        // The grid position of the clicked tile doubles as the index into fotosFechamento, which
        // holds while both are kept in the same order.
        int posicao = 0;
        for (; posicao < gridImagens.getChildCount(); posicao++)
            if (gridImagens.getChildAt(posicao).equals(view))
                break;

        abrirPreviewImagem(posicao);
    }

    private void abrirPreviewImagem(int posicao) {

        // Shows one photo full-screen with back and delete. The title uses a 1-based number, so
        // position 0 shows as "1".
        FotoFechamento fotoFechamentoTemp = fotosFechamento.get(posicao);

        Dialog imageDialog = new Dialog(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_preview_imagem, null);

        TextView titulo = dialogView.findViewById(R.id.titulo);
        titulo.setText(
                String.format("Imagem %s: %s", fotoFechamentoTemp.getTipo(), posicao + 1)
        );

        Button voltar = dialogView.findViewById(R.id.voltar);
        voltar.setOnClickListener(view ->
                imageDialog.dismiss()
        );

        Button excluir = dialogView.findViewById(R.id.excluir);
        excluir.setOnClickListener(view ->
                excluirImagem(posicao, imageDialog, view)
        );

        ImageView image = dialogView.findViewById(R.id.imagem);

        // The file is decoded at full size and then scaled to 380x350, with no inSampleSize as
        // used for thumbnails.
        Bitmap imagemRedimensionada = Bitmap.createScaledBitmap(
                BitmapFactory.decodeFile(fotoFechamentoTemp.getArquivo().getAbsolutePath()),
                380, 350, true
        );
        image.setImageBitmap(imagemRedimensionada);


        imageDialog.setContentView(dialogView);

        if (imageDialog.getWindow() != null)
            imageDialog.getWindow().setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.cinza_translucido)
            );
        else
            throw new AssertionError();

        Display display = getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        int height = size.y;
        imageDialog.getWindow().setLayout(width, height);
        imageDialog.show();
    }

    private void excluirImagem(int posicao, Dialog imageDialog, View view) {
        // Removes the photo at posicao everywhere it is tracked: the saved image record (matched
        // by absolute path), the first type entry equal to its type, the grid tile and
        // fotosFechamento. It then decrements the count and re-shows the add button.
        if (fotosFechamento.size() > 0) {

            int index = 0;
            boolean exclui = false;

            String imagemExcluir = fotosFechamento.get(posicao).getArquivo().getAbsolutePath();

            // index stops at the first matching path. If no path matches, exclui stays false and
            // the saved list is left as is.
            for(ImagemSalva temp : imagensSalvas.getImagens()){
                if(temp.getCaminho().equals(imagemExcluir)){
                    exclui = true;
                    break;
                }
                index++;
            }

            if(exclui)
                imagensSalvas.getImagens().remove(index);

            index = 0;
            exclui = false;

            String tipo = fotosFechamento.get(posicao).getTipo();

            // Only the first equal type is removed. With types [A, B, A], deleting either A photo
            // leaves [B, A], so the per-type count stays correct for the required-type check.
            for(String temp : tiposImagensAnexadas){
                if(temp.equals(tipo)){
                    exclui = true;
                    break;
                }
                index++;
            }

            if(exclui)
                tiposImagensAnexadas.remove(index);

            salvarImagensSalvas();

            // The tile and the list entry are removed at the same position, keeping grid order and
            // list order aligned.
            gridImagens.removeViewAt(posicao);

            fotosFechamento.remove(posicao);

            quantidadeImagens--;
            addImageDocumento.setVisibility(View.VISIBLE);
        }
        imageDialog.dismiss();
    }
    //endregion

    //region MONTA DADOS PARA ENVIO
    private void confirmarFechamento() {
        // The progress dialog is shown first and the assembly is posted to this thread's looper.
        // This lets the dialog draw before the synchronous work runs.
        alertaPreviewFechamento.show();
        new Handler().post(() ->
                montarDadosFechamento()
        );
    }

    /**
     * Copies everything to send into dadosFechamento, marks the closing confirmed and locks the
     * type spinner. It then either asks for the signature or sends right away.
     */
    private void montarDadosFechamento() {

        if (dadosFechamento == null)
            dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());

        // Context fields come from the atendimento, the technician status and the login. The start
        // time is reformatted for sending.
        dadosFechamento.setIdFilialSap(atendimento.getIdFilialSap());
        dadosFechamento.setCentroDeCusto(atendimento.getEnderecoContrato().getCentroDeCusto());
        dadosFechamento.setInicioAtividade(DataUtil.formatarDataEnvio(statusTecnico.getInicioAtividade()));
        dadosFechamento.setCodTecnico(login.getCodTecnico());
        dadosFechamento.setCodFechamento(fechamentoSelecionado.getCodFechamento());

        // Billing flag: for types that generate visit billing, an unsolved closing on an
        // atendimento that bills unproductive visits is always "S". Otherwise the flag is "S" only
        // when servicosCobranca is non-empty. Any other type is "N".
        if (fechamentoSelecionado != null && fechamentoSelecionado.getGeraCobrancaVisita()) {
            if (!fechamentoSelecionado.isSolucionado() && atendimento.isEmiteCobrancaVisitaImprodutiva()) {
                dadosFechamento.setGeraCobranca("S");
            } else {
                dadosFechamento.setGeraCobranca(dadosFechamento.getServicosIds() != null && dadosFechamento.getServicosIds().size() > 0 ? "S" : "N");
            }
        } else {
            dadosFechamento.setGeraCobranca("N");
        }

        if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
            // SAP logins send full material objects. Others send code and quantity pairs. The
            // material flag stays true only when it was already set and at least one item was
            // added; otherwise it is cleared.
            if (dadosFechamento.isMovimentaMaterial() && !materiaisMovidos.isEmpty()) {

                if (login.getIntegraSap()) {
                    if (dadosFechamento.isMovimentaMaterial())
                        dadosFechamento.setMateriais(materiaisMovidos);
                } else {
                    List<MovimentacaoMaterial> movimentacaoMaterials = new ArrayList<>();

                    for (Material mat : materiaisMovidos)
                        movimentacaoMaterials.add(
                                new MovimentacaoMaterial(
                                        mat.getCodMaterial(),
                                        mat.getQuantidadeMaterial()
                                )
                        );

                    dadosFechamento.setMovimentacaoMateriais(movimentacaoMaterials);
                }

                dadosFechamento.setMovimentaMaterial(true);
            } else {
                dadosFechamento.setMovimentaMaterial(false);
            }

            // The equipment flag stays true only when it was already set and at least one item was
            // added; otherwise it is cleared.
            if (dadosFechamento.isMovimentaEquipamento() && !equipamentosMovidos.isEmpty()) {
                if (login.getIntegraSap())
                    dadosFechamento.setEquipamentos(equipamentosMovidos);
                else {
                    List<MovimentacaoEquipamento> movimentacaoEquipamentos = new ArrayList<>();

                    for (Equipamento equi : equipamentosMovidos)
                        movimentacaoEquipamentos.add(new MovimentacaoEquipamento(equi.getCodProduto()));

                    dadosFechamento.setMovimentacaoEquipamentos(movimentacaoEquipamentos);
                }

                dadosFechamento.setMovimentaEquipamento(true);
            } else
                dadosFechamento.setMovimentaEquipamento(false);

            if (dadosFechamento.isMovimentaEquipamentoCliente() && !equipamentosCliente.isEmpty()) {
                if (login.getIntegraSap())
                    dadosFechamento.setEquipamentosCliente(equipamentosCliente);
                else {
                    List<MovimentacaoEquipamento> movimentacaoEquipamentosCliente = new ArrayList<>();
                    // Customer equipment with both a catalog id and a product id is sent with MAC,
                    // cost and both ids. Anything else is sent by product code only.
                    for (Equipamento equi : equipamentosCliente) {
                        if (equi.getIdItemCatalogo() != null && equi.getIdProduto() != null) {
                            movimentacaoEquipamentosCliente.add(new MovimentacaoEquipamento(equi.getMac(), equi.getValorCusto(), equi.getIdProduto(), equi.getIdItemCatalogo()));
                        } else {
                            movimentacaoEquipamentosCliente.add(new MovimentacaoEquipamento(equi.getCodProduto()));
                        }
                    }

                    dadosFechamento.setMovimentacaoEquipamentosCliente(movimentacaoEquipamentosCliente);
                }

                dadosFechamento.setMovimentaEquipamentoCliente(true);
            } else
                dadosFechamento.setMovimentaEquipamentoCliente(false);
        }

        // For rescheduling, the justification and the observation both come from the
        // MOTIVO_REAGENDAMENTO template, filled with the atendimento's text and the closing
        // description. The typed observation is replaced here but still kept in observacaoDigitada
        // below.
        if (FechamentoRegras.isReagendamento(fechamentoSelecionado)) {

            String justificativa = "";
            String observacao = "";

            if (atendimento.getJustificativaReagendamento() != null && !atendimento.getJustificativaReagendamento().equals(""))
                justificativa = atendimento.getJustificativaReagendamento();

            justificativa = String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(), justificativa, fechamentoSelecionado.getDescricaoFechamento());
            dadosFechamento.setJustificativa(justificativa);

            if (atendimento.getObservacao() == null)
                observacao = "";
            else
                observacao = atendimento.getObservacao();


            observacao = String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(), observacao, fechamentoSelecionado.getDescricaoFechamento());

            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setObservacao(observacao);
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());

        } else if (FechamentoRegras.isAtendimentoRealizado(fechamentoSelecionado)) {
            String justificativa = "";

            if (atendimento.getJustificativaReagendamento() != null && !atendimento.getJustificativaReagendamento().equals(""))
                justificativa = atendimento.getJustificativaReagendamento();

            // For a completed visit, the justification is the TECNICO_REALIZOU_ATENDIMENTO
            // template filled with the atendimento's justification and the technician's name.
            justificativa =
                    String.format(
                            ConstanteEnum.TECNICO_REALIZOU_ATENDIMENTO.getValor(),
                            justificativa, login.getNomeTecnico()
                    );

            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());

        } else {
            dadosFechamento.setJustificativa("");
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
        }
        // After every branch, the raw typed observation and the current serial/MAC field are
        // stored, so the field value overrides what the serial/MAC step saved.
        dadosFechamento.setObservacaoTecnico(obsFechamentoInsCon.getText().toString());
        dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());

        salvarDadosFechamento();
        // From here on onStart treats the closing as confirmed, and atualizarFluxoFechamento shows
        // the signature or send-only preview instead of the wizard.
        etapas.setFechamento(true);
        tipoFechamento.setEnabled(false);

        salvarEtapas();
        alertaPreviewFechamento.dismiss();

        // A mandatory digital signature shows the signature card, requesting one unless a request
        // is active or a signature exists. Otherwise the data is sent immediately.
        if (fechamentoSelecionado.getAssinaturaDigitalObrigatoria()) {

            if (!assinaturaAtiva && !assinado)
                AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());

            ControladorEtapas.exibirEtapas(
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.VISIBLE, View.GONE
            );
        } else if (!FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {

            if (fechamentoSelecionado.getAssinaturaDigitalObrigatoria()) {

                if (!assinaturaAtiva && !assinado)
                    AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());

                ControladorEtapas.exibirEtapas(
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.VISIBLE, View.GONE
                );
            } else {
                enviarFechamento();
            }
        } else {
            enviarFechamento();
        }
    }

    private void enviarFechamento() {
        // The progress dialog is shown before sending; other code can dismiss it through
        // getAlertaFechamento.
        alertaFechamento.show();
        SapDispatcher.enviarFechamento(this, login, dadosFechamento);
    }


    //endregion

    //region MATERIAIS E EQUIPAMENTOS

    private void adicionarEquipamentoDisponivel(Equipamento equipamento) {
        // Returns a removed item to the autocomplete source so it can be picked again.
        adapterEquipamentoAutoComplete.add(equipamento);
    }

    /**
     * Finds the moved equipment by product code, removes it and gives it back to the autocomplete.
     * A null argument only refreshes the list.
     */
    public void removerEquipamento(Equipamento equipamento) {
        if (equipamento != null) {
            int index = 0;
            for (; index < equipamentosMovidos.size(); index++) {
                if (equipamentosMovidos.get(index).getCodProduto().longValue() == equipamento.getCodProduto().longValue())
                    break;
            }

            equipamentosMovidos.remove(index);
            adicionarEquipamentoDisponivel(equipamento);
        }

        ((EquipamentosListaAdapter) equipamentosLista.getAdapter()).atualizarLista(equipamentosMovidos);
        equipamentosLista.getAdapter().notifyDataSetChanged();
    }

    private void removerEquipamentoAutoComplete(Equipamento equipamento) {
        // Removes the item from the suggestions and clears the text, which also makes
        // adicionaEquipamentoEvent reject the old selection.
        adapterEquipamentoAutoComplete.remove(equipamento);
        equipamentosAutoComplete.setText("");
    }

    /**
     * Removes a material by codMaterial. Unlike equipment, it is not returned to any selection
     * source here.
     */
    public void removerMaterial(Material material) {
        if (material != null) {
            int index = 0;
            for (; index < materiaisMovidos.size(); index++) {
                if (materiaisMovidos.get(index).getCodMaterial().longValue() == material.getCodMaterial().longValue())
                    break;
            }

            materiaisMovidos.remove(index);
        }

        ((MateriaisListaAdapter) materiaisLista.getAdapter()).atualizarLista(materiaisMovidos);
        materiaisLista.getAdapter().notifyDataSetChanged();
    }
    //endregion

    //region EVENTOS DE FOTO
    private String tipoImagemSelecionada;

    /**
     * Sets tirandoFoto before launching so the image card is reopened when the activity restarts.
     * It launches only when a camera app exists and the image file could be created; otherwise
     * nothing is recorded.
     */
    private void abrirCamera(String tipo) {
        tirandoFoto = true;

        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (pictureIntent.resolveActivity(getPackageManager()) != null) {

            File photoFile = null;

            try {
                // The file is created by ImagemUtil from the type and the contract code. An
                // IOException leaves photoFile null and skips the launch.
                photoFile = ImagemUtil.criarArquivoImagem(this, tipo, atendimento.getCodContrato());
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            if (photoFile != null) {

                // The FileProvider authority is the PROVIDER template filled with the app's
                // package name. It must match the provider declared for the app, or getUriForFile
                // throws.
                Uri photoURI = FileProvider.getUriForFile(
                        getApplicationContext(),
                        String.format(ConstanteEnum.PROVIDER.getValor(), getApplicationContext().getPackageName()),
                        photoFile
                );

                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // The photo and its type are recorded before launching, at index
                // quantidadeImagens. onActivityResult keeps that entry on success and removes it
                // on cancel.
                fotosFechamento.add(new FotoFechamento(photoFile, tipo));
                tiposImagensAnexadas.add(tipo);

                startActivityForResult(pictureIntent, CodigoRequisicaoEnum.FOTO.getValor());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles barcode, camera and gallery results. Every path except a barcode scan ends by
        // showing the image card in the second slot.
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // A scan is used only while lendoCodigoBarras is set. Colons are stripped and exactly
            // 12 characters are required, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF" and
            // passes.
            if (requestCode == CodigoRequisicaoEnum.COD_BARRAS.getValor() && lendoCodigoBarras) {
                IntentResult leitura = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (leitura != null && leitura.getContents() != null) {
                    String macAddress = leitura.getContents().replace(":", "");
                    if (macAddress.length() == 12) {
                        MacAddressHelper.buscarPorMac(this, macAddress);
                    } else {
                        Toast.makeText(this, "MAC inválido, tente novamente!", Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // Any other result marks photo-taking active unless customer equipment or scanning
                // is in progress.
                if (!movimentandoEquipamentoCliente && !lendoCodigoBarras)
                    tirandoFoto = true;
            }
            if (resultCode == RESULT_OK) {

                if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {

                    // The pending photo recorded by abrirCamera is at index quantidadeImagens; it
                    // becomes permanent when the count is incremented below.
                    File foto = fotosFechamento.get(quantidadeImagens).getArquivo();
                    String caminho = foto.getAbsolutePath();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;

                    Bitmap image = BitmapFactory.decodeFile(caminho, options);
                    Bitmap thumbnail = Bitmap.createScaledBitmap(image, 80, 80, true);
                    adicionarPreviewImagem(thumbnail, quantidadeImagens);

                    quantidadeImagens++;

                    if (quantidadeImagens >= maxImagens)
                        addImageDocumento.setVisibility(View.GONE);

                    // The saved record is updated and written at once, so the photo survives a
                    // restart even before upload.
                    imagensSalvas.getImagens().add(new ImagemSalva(foto));
                    salvarImagensSalvas();
                }

                if (requestCode == CodigoRequisicaoEnum.GALERIA.getValor()) {
                    // Gallery images are copied into a new app file named with the selected type.
                    // That way carregarImagensSalvas can later recover the type from the file-name
                    // prefix.
                    File imagemTemp = ImagemUtil.copiarImagemGaleria(
                            this, data.getData(),
                            tipoImagemSelecionada, atendimento.getCodContrato()
                    );

                    if (imagemTemp != null) {
                        tipoImagemSelecionada = tipoImagemSelecionada != null && !tipoImagemSelecionada.trim().equals("") ?
                                tipoImagemSelecionada : "PADRAO";

                        File imagemDst = ImagemUtil.criarArquivoImagem(
                                this, tipoImagemSelecionada, atendimento.getCodContrato()
                        );

                        ImagemUtil.copiarArquivo(
                                imagemTemp, imagemDst
                        );

                        fotosFechamento.add(new FotoFechamento(imagemDst, tipoImagemSelecionada));
                        tiposImagensAnexadas.add(tipoImagemSelecionada);

                        String caminho = imagemDst.getAbsolutePath();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 4;

                        Bitmap image = BitmapFactory.decodeFile(caminho, options);
                        Bitmap thumbnail = Bitmap.createScaledBitmap(image, 80, 80, true);
                        adicionarPreviewImagem(thumbnail, quantidadeImagens);

                        quantidadeImagens++;

                        if (quantidadeImagens >= maxImagens)
                            addImageDocumento.setVisibility(View.GONE);

                        imagensSalvas.getImagens().add(new ImagemSalva(imagemDst));
                        salvarImagensSalvas();
                    }
                }
            } else {
                // A cancelled camera result removes the pending entry at quantidadeImagens from
                // both fotosFechamento and tiposImagensAnexadas.
                if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                    fotosFechamento.remove(quantidadeImagens);
                    tiposImagensAnexadas.remove(quantidadeImagens);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            // If processing a camera result throws, the pending entry is dropped the same way,
            // when that entry exists.
            if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                if (fotosFechamento.size() > quantidadeImagens) {
                    fotosFechamento.remove(quantidadeImagens);
                    tiposImagensAnexadas.remove(quantidadeImagens);
                }
            }
        }

        if (requestCode != CodigoRequisicaoEnum.COD_BARRAS.getValor()) {
            ControladorEtapas.exibirEtapas(
                    View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE
            );
        }

    }
    //endregion

    //region SALVA ALGUNS ITENS
    public void salvarEtapas() {
        // Persists step progress for this atendimento; called after most flag changes.
        EtapasRepository.salvar(etapas);
    }

    public void salvarDadosFechamento() {
        // Persists the closing data; it must be called after any change that should survive a
        // restart.
        DadosFechamentoRepository.salvar(dadosFechamento);
    }


    @OnClick(R.id.visualizarOS)
    public void visualizarOSEvent() {
        // VisualizacaoOsUtil receives the activity, login and atendimento.
        VisualizacaoOsUtil.visualizarOs(this, login, atendimento);
    }

    @OnClick(R.id.fechar)
    public void fecharEvent() {
        // Delegates to Functions.atualizaAtendimentos with the activity, atendimento and login.
        Functions.atualizaAtendimentos(this, atendimento, login);
    }

    public void salvarAtendimento() {
        // Persists the atendimento, including services replaced by buscarServicosFechamento.
        AtendimentoRepository.salvar(atendimento);
    }
    //endregion

    //region MOVIMENTACAO SIM OU NAO
    @OnClick(R.id.voltarTemMovimentacao)
    public void voltarTemMovimentacaoEvent() {
        // Back from the equipment question always returns to images or the first card.
        voltarParaImagens();
    }

    @OnClick(R.id.voltarTemMovimentacaoMaterial)
    public void voltarTemMovimentacaoMaterialEvent() {
        // Back from the material question goes to the equipment step unless its rule is NAO.
        if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            voltarParaMovimentacaoEquipamento();
        } else {
            voltarParaImagens();
        }
    }

    @OnClick(R.id.avancarTemMovimentacao)
    public void avancarTemMovimentacaoEvent() {

        // Yes opens the equipment list. No skips to the material step, then customer equipment,
        // then serial/MAC or observation, following each rule's SIM, OPCIONAL or NAO value. With
        // neither option checked, nothing changes except the save at the end.
        if (groupSimNao.getCheckedRadioButtonId() == simMov.getId()) {

            dadosFechamento.setMovimentaEquipamento(true);

            ControladorEtapas.exibirEtapas(
                    View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE
            );
        } else if (groupSimNao.getCheckedRadioButtonId() == naoMov.getId()) {

            dadosFechamento.setMovimentaEquipamento(false);

            if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaMaterial(true);

                    abrirDialogoMovimentacaoSAP();

                    ControladorEtapas.exibirEtapas(
                            View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE
                    );

                } else {

                    ControladorEtapas.exibirEtapas(
                            View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                            View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE
                    );
                }
            } else {
                dadosFechamento.setMovimentaMaterial(false);
                if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {

                        dadosFechamento.setMovimentaEquipamentoCliente(true);
                        movimentandoEquipamentoCliente = true;
                        abrirDialogoEquipamentoCliente();

                        ControladorEtapas.exibirEtapas(
                                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE,
                                View.GONE, View.GONE
                        );
                    } else {
                        ControladorEtapas.exibirEtapas(
                                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE
                        );
                    }
                } else {
                    dadosFechamento.setMovimentaEquipamentoCliente(false);

                  if(etapas.getSerialVenda())
                      ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.SerialMacFechamentoCard.getPosicao());
                  else
                      ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ObservacaoFechamento.getPosicao());
                }
            }
        }

        salvarDadosFechamento();
    }


    @OnClick(R.id.avancarTemMovimentacaoMaterial)
    public void avancarTemMovimentacaoMaterialEvent() {

        // Any answer other than yes, including none checked, counts as no and clears the material
        // flag.
        if (groupSimNaoMaterial.getCheckedRadioButtonId() == simMovMaterial.getId()) {

            dadosFechamento.setMovimentaMaterial(true);

            abrirDialogoMovimentacaoSAP();

            ControladorEtapas.exibirEtapas(
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE
            );
        } else {
            dadosFechamento.setMovimentaMaterial(false);

            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {

                    dadosFechamento.setMovimentaEquipamentoCliente(true);
                    movimentandoEquipamentoCliente = true;
                    abrirDialogoEquipamentoCliente();

                    ControladorEtapas.exibirEtapas(
                            View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE,
                            View.GONE, View.GONE
                    );
                } else {
                    ControladorEtapas.exibirEtapas(
                            View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE
                    );
                }
            } else {
                dadosFechamento.setMovimentaEquipamentoCliente(false);
              if(etapas.getSerialVenda())
                  ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.SerialMacFechamentoCard.getPosicao());
              else
                  ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ObservacaoFechamento.getPosicao());
            }
        }

        salvarDadosFechamento();
    }


    @OnClick(R.id.avancarSerialMacFechamento)
    public void avancarSerialMacEvent(){
        // A blank serial/MAC is rejected. When conclusion images are still pending, the image card
        // follows; otherwise the preview is refreshed and observation is shown.
        if(!serialMacFechamentoInsCon.getText().toString().trim().equals("")){
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
            salvarDadosFechamento();
            if (!etapas.getAnexarImagem() && fechamentoSelecionado.getImagensConclusaoVisita()) {
                tirandoFoto = true;
                ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ImagensFechamento.getPosicao());
            } else {
                atualizarPreview();
                ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ObservacaoFechamento.getPosicao());
            }
        }else{
            Functions.alertInfor(
                    findViewById(R.id.drawer),
                    getString(R.string.deve_fornecer_serial_ou_mac)
            );
        }
    }

    @OnClick(R.id.voltarSerialMacFechamento)
    public void voltarSerialMacEvent(){
        // With an OPCIONAL equipment rule, back shows the image card's slot directly; otherwise
        // voltarParaImagens picks images or the first card.
        if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ImagensFechamento.getPosicao());
        }else{
            voltarParaImagens();
        }
    }

    // metodos de controle
    private void voltarParaMovimentacaoEquipamento() {
        // Returns to the equipment list when the user chose to move equipment, otherwise to the
        // yes/no question.
        if (dadosFechamento.isMovimentaEquipamento()) {
            ControladorEtapas.exibirEtapas(
                    View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE
            );
        } else {
            ControladorEtapas.exibirEtapas(
                    View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE
            );
        }
    }

    private void voltarParaMovimentacaoMaterial() {
        // Returns to the material list when materials are being moved, otherwise to the material
        // question.
        if (dadosFechamento.isMovimentaMaterial()) {
            ControladorEtapas.exibirEtapas(
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE
            );
        } else {
            ControladorEtapas.exibirEtapas(
                    View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE
            );
        }
    }

    private void voltarParaImagens() {
        // Pending required images reopen the image card and set tirandoFoto. Otherwise the first
        // card is shown.
        if (fechamentoSelecionado.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
            tirandoFoto = true;

            ControladorEtapas.exibirEtapas(
                    View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE
            );
        } else {
            ControladorEtapas.exibirEtapas(
                    View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE
            );
        }
    }

    // usadas para proceguir o fluxo
    public void proximaEtapaMovimentacao() {
        // Picks the first movement step after images. Equipment comes first, with SIM opening the
        // list and OPCIONAL the question. Next is material, with the same rule plus loading
        // materials for SIM, then serial/MAC or observation. An atendimento that does not move
        // stock gets a dialog and skips ahead.
        if (atendimento.getMovimentaEstoqueAtendimento()) {
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {

                    dadosFechamento.setMovimentaEquipamento(true);

                    ControladorEtapas.exibirEtapas(
                            View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE,
                            View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE
                    );
                } else {

                    ControladorEtapas.exibirEtapas(
                            View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE
                    );
                }
            } else {
                if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {

                        dadosFechamento.setMovimentaMaterial(true);

                        abrirDialogoMovimentacaoSAP();

                        ControladorEtapas.exibirEtapas(
                                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE
                        );

                    } else {

                        ControladorEtapas.exibirEtapas(
                                View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE
                        );
                    }
                } else {
                  if(etapas.getSerialVenda())
                    ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.SerialMacFechamentoCard.getPosicao());
                  else
                    ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ObservacaoFechamento.getPosicao());
                }
            }
        } else {
            Functions.DialogPers(
                    this,
                    "Atendimento marcado para não movimentar estoque.",
                    "Entendi"
            );

          if(etapas.getSerialVenda())
            ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.SerialMacFechamentoCard.getPosicao());
          else
            ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ObservacaoFechamento.getPosicao());
        }
    }

    public void abrirDialogoMovimentacaoSAP() {
        // Only non-SAP logins load materials here, behind a loading dialog. For SAP logins the
        // call does nothing.
        if (!login.getIntegraSap()) {
            alertaObtendoMaterial.show();
            SapDispatcher.buscarMateriais(this, login);
        }
    }

    @OnClick(R.id.avancarTemMovimentacaoEquiCliente)
    public void avancarTemMovimentacaoEquiClienteEvent() {
        // Yes opens the customer-equipment list and loads it when needed. Any other answer clears
        // the flag and moves to serial/MAC or observation.
        if (groupSimNaoEquiCliente.getCheckedRadioButtonId() == simMovEquiCliente.getId()) {

            dadosFechamento.setMovimentaEquipamentoCliente(true);
            movimentandoEquipamentoCliente = true;
            abrirDialogoEquipamentoCliente();

            ControladorEtapas.exibirEtapas(
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE,
                    View.GONE, View.GONE
            );
        } else {
            dadosFechamento.setMovimentaEquipamentoCliente(false);
          if(etapas.getSerialVenda())
            ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.SerialMacFechamentoCard.getPosicao());
          else
            ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ObservacaoFechamento.getPosicao());
        }

        salvarDadosFechamento();
    }

    //endregion

    //region MOVIMENTA EQUIPAMENTOS CLIENTE
    @OnClick(R.id.adicionaEquipamentoCliente)
    public void adicionaEquipamentoClienteEvent() {
        // Duplicates by product code are not added again. The item is still removed from the
        // spinner, and the selection is cleared.
        equipamentoClienteSelecionado = (Equipamento) equipamentoCliente.getSelectedItem();
        if (equipamentoClienteSelecionado != null) {
            boolean add = true;
            for (Equipamento equipamento : equipamentosCliente) {
                if (equipamento.getCodProduto().longValue() == equipamentoClienteSelecionado.getCodProduto().longValue()) {
                    add = false;
                    break;
                }
            }

            if (add)
                equipamentosCliente.add(equipamentoClienteSelecionado);

            removerEquipamentoClienteAdapter(equipamentoClienteSelecionado);
            equipamentoClienteSelecionado = null;

            ((EquipamentoClienteAdapter) equipamentosClienteLista.getAdapter()).atualizarLista(equipamentosCliente);
            equipamentosClienteLista.getAdapter().notifyDataSetChanged();
        } else {
            Functions.alertInfor(
                    findViewById(R.id.drawer),
                    getString(R.string.voce_deve_selecionar_equipamento_primeiro)
            );
        }
    }

    @OnClick(R.id.voltarEquipamentoCliente)
    public void voltarEquipamentoClienteEvent() {
        // Clearing the flag stops a restart from reopening this card. Back then goes to the
        // question when the rule is OPCIONAL, or to the latest earlier movement step.
        movimentandoEquipamentoCliente = false;

        if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            ControladorEtapas.exibirEtapas(
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE
            );
        } else {
            if (!atendimento.getRegraMovimentacao().getMovimentaMaterial()
                    .equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {

                voltarParaMovimentacaoMaterial();
            } else {

                if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento()
                        .equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {

                    voltarParaMovimentacaoEquipamento();
                } else {

                    voltarParaImagens();
                }
            }
        }
    }

    @OnClick(R.id.avancarEquipamentoCliente)
    public void avancarEquipamentoClienteEvent() {
        // An empty list without DocEntry is rejected; unlike equipment, the movement flag is not
        // checked.
        if (equipamentosCliente.size() < 1 && atendimento.getDocEntry() == null) {
            Functions.alertInfor(
                    findViewById(R.id.drawer),
                    getString(R.string.movimentacao_equipamento_alert)
            );
        } else {
            movimentandoEquipamentoCliente = false;

          if(etapas.getSerialVenda())
            ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.SerialMacFechamentoCard.getPosicao());
          else
            ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ObservacaoFechamento.getPosicao());
        }
    }

    private void removerEquipamentoClienteAdapter(Equipamento equipamento) {
        // Removes the spinner item with the same product code. If none matches, ok stays false and
        // nothing is removed.
        int posicao = 0;
        boolean ok = false;

        for (; posicao < adapterEquipamentoCliente.getCount(); posicao++) {
            if (equipamento.getCodProduto().longValue() == adapterEquipamentoCliente.getItem(posicao).getCodProduto().longValue()) {
                ok = true;
                break;
            }
        }

        if (ok) {
            Equipamento equiRemove = adapterEquipamentoCliente.getItem(posicao);
            adapterEquipamentoCliente.remove(equiRemove);
        }
    }

    public void removerEquipamentoCliente(Equipamento equipamento) {
        if (equipamento != null) {
            // The flag is true when the codes differ, and both branches compare the same way. The
            // loop stops at the first matching product code, and the item is then returned to the
            // spinner.
            int index = 0;
            for (; index < equipamentosCliente.size(); index++) {

                boolean equal = true;
                if (login.getIntegraSap())
                    equal = equipamentosCliente.get(index).getCodProduto().longValue() != equipamento.getCodProduto().longValue();
                else
                    equal = equipamentosCliente.get(index).getCodProduto().longValue() != equipamento.getCodProduto().longValue();

                if (!equal)
                    break;
            }

            equipamentosCliente.remove(index);
            adicionarEquipamentoClienteDisponivel(equipamento);
        }

        ((EquipamentoClienteAdapter) equipamentosClienteLista.getAdapter()).atualizarLista(equipamentosCliente);
        equipamentosClienteLista.getAdapter().notifyDataSetChanged();
    }

    private void adicionarEquipamentoClienteDisponivel(Equipamento equipamento) {
        // Needs adapterEquipamentoCliente, which exists only after onEquipamentosClienteCarregados
        // has run.
        adapterEquipamentoCliente.add(equipamento);
    }

    private void buscarEquipamentosCliente() {
        // For UPGRADE_DOWNGRADE, equipment comes from the old contract, otherwise from the current
        // one. The SAP variant also passes the customer code.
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

    public void abrirDialogoEquipamentoCliente() {

        // The fetch runs only when nothing is loaded and nothing was chosen, so coming back to
        // this step does not refetch. The loading dialog must have been set through
        // setAlertaEquipamentosCliente and is dismissed in onEquipamentosClienteCarregados.
        if ((adapterEquipamentoCliente == null || adapterEquipamentoCliente.isEmpty()) && (
                equipamentosCliente == null || equipamentosCliente.isEmpty())) {
            alertaEquipamentosCliente.show();
            buscarEquipamentosCliente();
            movimentandoEquipamentoCliente = true;
        }

    }

    /**
     * Callback for the customer-equipment fetch. The ArrayAdapter keeps a reference to the given
     * list, so later remove and add calls on the adapter change equipamentosClienteDisponiveis
     * itself.
     */
    public void onEquipamentosClienteCarregados(List<Equipamento> equipamentos) {

        setEquipamentosClienteDisponiveis(equipamentos);

        equipamentoCliente.setOnItemSelectedListener(new EquipamentoClienteSelectedListener(this));
        adapterEquipamentoCliente =
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, equipamentosClienteDisponiveis);
        equipamentoCliente.setAdapter(adapterEquipamentoCliente);

        alertaEquipamentosCliente.dismiss();
    }

    public void selecionarEquipamentoCliente(Integer posicao) {
        // Records the spinner item at the reported position; adicionaEquipamentoClienteEvent reads
        // the spinner directly instead.
        equipamentoClienteSelecionado = (Equipamento) equipamentoCliente.getItemAtPosition(posicao);
    }

    @OnClick(R.id.verificarEquipamento)
    public void verificarEquipamentoEvent() {
        // The flags are set so that a restart returns to the customer-equipment card and not the
        // image card. The fragment receives the customer code and the SAP flag.
        tirandoFoto = false;
        movimentandoEquipamentoCliente = true;
        VerificaEquipamentoFragment verificaEquipamentoRetirada =
                VerificaEquipamentoFragment.newInstance(
                        "Verificar Equipamento SAP",
                        atendimento.getCodCliente(),
                        login.getIntegraSap()
                );

        verificaEquipamentoRetirada.show(getSupportFragmentManager(), "VESAP");
    }

    @OnClick(R.id.criarEquipamento)
    public void criarEquipamentoEvent() {
        // Same flag handling as verification. The fragment receives this activity, presumably to
        // call adicionarEquipamentoCliente.
        tirandoFoto = false;
        movimentandoEquipamentoCliente = true;
        CadastraEquipamentoRetirada cadastraEquipamentoRetirada =
                CadastraEquipamentoRetirada.newInstance(
                        "Cadastra Equipamento",
                        this,
                        login.getIntegraSap()
                );

        cadastraEquipamentoRetirada.show(getSupportFragmentManager(), "CASAP");
    }

    public void adicionarEquipamentoCliente(Equipamento equipamento) {
        // Registered equipment is appended without the duplicate-code check used by
        // adicionaEquipamentoClienteEvent.
        equipamentosCliente.add(equipamento);

        ((EquipamentoClienteAdapter) equipamentosClienteLista.getAdapter()).atualizarLista(equipamentosCliente);
        equipamentosClienteLista.getAdapter().notifyDataSetChanged();
    }

    private void voltarParaMovimentacaoEquipamentoCliente() {
        // Returns to the customer-equipment list, setting its restore flag, when that movement was
        // chosen; otherwise to the question card.
        if (dadosFechamento.isMovimentaEquipamentoCliente()) {
            movimentandoEquipamentoCliente = true;
            ControladorEtapas.exibirEtapas(
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE,
                    View.GONE, View.GONE
            );
        } else {
            ControladorEtapas.exibirEtapas(
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE
            );
        }
    }

    @OnClick(R.id.voltarTemMovimentacaoEquiCliente)
    public void voltarTemMovimentacaoEquiClienteEvent() {
        // Back from the customer-equipment question walks to material, then equipment, then
        // images, skipping rules set to NAO.
        if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            voltarParaMovimentacaoMaterial();
        } else {
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                voltarParaMovimentacaoEquipamento();
            } else {
                voltarParaImagens();
            }
        }
    }

    public void setAlertaEquipamentosCliente(Dialog alertaEquipamentosCliente) {
        this.alertaEquipamentosCliente = alertaEquipamentosCliente;
    }

    private void setEquipamentosClienteDisponiveis(List<Equipamento> equipamentosCliente) {
        this.equipamentosClienteDisponiveis = equipamentosCliente;
    }
    //endregion

    //region ROTINAS POR VARIOS METODOS
    public Etapas getEtapas() {
        return etapas;
    }

    public Dialog getAlertaAnexarAssinatura() {
        return alertaAnexarAssinatura;
    }

    public void setAssinaturaAlertaAnexarAssinatura(Dialog alertaAnexarAssinatura) {
        this.alertaAnexarAssinatura = alertaAnexarAssinatura;
    }

    public Dialog getAlertaAnexarImagens() {
        return alertaAnexarImagens;
    }

    public Button getVoltarImagem() {
        return voltarImagem;
    }

    public Atendimento getAtendimento() {
        return atendimento;
    }

    public Fechamento getFechamentoSelecionado() {
        return fechamentoSelecionado;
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

    public void setAssinaturaAtiva(boolean assinaturaAtiva) {
        this.assinaturaAtiva = assinaturaAtiva;
    }

    public void setTiposImagens(List<String> tiposImagens) {
        this.tiposImagens = tiposImagens;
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

    public Dialog getAlertaAnexarImagensPendentes() {
        return alertaAnexarImagens;
    }

    public void setAlertaAnexarImagens(Dialog alertaAnexarImagens) {
        this.alertaAnexarImagens = alertaAnexarImagens;
    }

    public Integer getCobrancaAnterior() {
        // An unset value reads as position 0.
        return cobrancaAnterior != null ? cobrancaAnterior : 0;
    }

    public void setCobrancaAnterior(Integer positionCobranca) {
        // When the last assembled billing flag is "N", the chosen billing service is cleared.
        // geraCobranca is only set by montarDadosFechamento or by restored data.
        this.cobrancaAnterior = positionCobranca;

        if("N".equals(dadosFechamento.getGeraCobranca())) {
            dadosFechamento.setIdServico(null);
          Log.e("setCobrancaAnterior", "" + dadosFechamento.getIdServico());
        }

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

    public File getAssinatura() {
        return assinatura;
    }

    public void setAssinatura(File assinaturaImagem) {
        this.assinatura = assinaturaImagem;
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

    public void setAlertaMovimentacaoSAP(Dialog alertaMovimentacaoSAP) {
        this.alertaMovimentacaoSAP = alertaMovimentacaoSAP;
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

    public EquipamentosAutoCompleteAdapter getAdapterEquipamentoAutoComplete() {
        return adapterEquipamentoAutoComplete;
    }

    public List<Material> getMateriaisMovidos() {
        return materiaisMovidos;
    }

    public void setEquipamentoTecnicoSelecionado(Equipamento equipamentoTecnicoSelecionado) {
        this.equipamentoTecnicoSelecionado = equipamentoTecnicoSelecionado;
    }

    //endregion

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the step controller set up in onStart and unbinds the ButterKnife views.
        ControladorEtapas.liberar();
        unbinder.unbind();
    }

}

/*
 * Runs a step-by-step closing screen for one service visit. The technician picks a closing type,
 * may attach photos, records equipment and material movements, writes an observation, picks
 * billable services and reviews a preview. A signature is taken when the closing requires one, and
 * then the closing is sent. Only one step card is visible at a time, and every change goes through
 * CardVisibilityManager, chosen by atualizarBotoesEtapa or a click handler from the state in
 * Etapas, DadosFechamento, AtivarPlano and the chosen Fechamento. That state is loaded per visit
 * code in onStart and written back through the repositories on pause and on back navigation, so an
 * interrupted closing resumes at the same step. Helpers and SapDispatcher reach back into the
 * screen through the public getters, setters and progress dialogs at the end of the class.
 */
package br.net.rallazo.Activity.Fechamento.Instalacao.Outros;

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

import br.net.rallazo.Activity.Dialogs.InstalacaoDialogs;
import br.net.rallazo.Activity.helper.fechamento.instalacao.FechamentoRegras;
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
import br.net.rallazo.Class.Fechamento.Ativacao.AtivarPlano;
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
import br.net.rallazo.Enum.ResultadoAtendimento;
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
import br.net.rallazo.ui.estoque.adapter.EquipamentosListaAdapter;
import br.net.rallazo.ui.estoque.adapter.MateriaisListaAdapter;
import br.net.rallazo.ui.servico.adapter.ServicosListaAdapter;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.atendimento.StatusTecnicoRepository;
import br.net.rallazo.repository.ativacao.AtivarPlanoRepository;
import br.net.rallazo.repository.estoque.EquipamentoRepository;
import br.net.rallazo.repository.estoque.MaterialDao;
import br.net.rallazo.repository.fechamento.DadosFechamentoRepository;
import br.net.rallazo.repository.fechamento.EtapasRepository;
import br.net.rallazo.repository.fechamento.ImagensSalvasRepository;
import br.net.rallazo.repository.tecnico.LoginRepository;
import br.net.rallazo.data.equipment.loading.SapDispatcher;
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
import java.util.Objects;

public class FechInstOutrosActivity extends AppCompatActivity implements OnTipoFechamentoSelecionadoListener.Tela,
        OnCobrancaSelecionadaListener.Tela, OnServicoSelecionadoListener.Tela, EquipamentosListaAdapter.Tela, MateriaisListaAdapter.Tela {
    @BindView(R.id.movimentaEquipamentosCard)
    CardView movimentaEquipamentosCard;
    @BindView(R.id.voltarTemMovimentacao)
    Button voltarTemMovimentacao;
    @BindView(R.id.avancarTemMovimentacao)
    Button avancarTemMovimentacao;
    @BindView(R.id.temMovimentacaoEquipamentoCard)
    CardView temMovimentacaoEquipamentoCard;
    @BindView(R.id.voltarEquipamento)
    Button voltarEquipamento;
    @BindView(R.id.avancarEquipamento)
    Button avancarEquipamento;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.equipamentosAutoComplete)
    AutoCompleteTextView equipamentosAutoComplete;
    @BindView(R.id.equiClientLay)
    LinearLayout equiClientLay;
    @BindView(R.id.equipamentosLista)
    RecyclerView equipamentosLista;
    @BindView(R.id.movimentaMateriaisCard)
    CardView movimentaMateriaisCard;
    @BindView(R.id.avancarTemMovimentacaoMaterial)
    Button avancarTemMovimentacaoMaterial;
    @BindView(R.id.voltarTemMovimentacaoMaterial)
    Button voltarTemMovimentacaoMaterial;
    @BindView(R.id.simMovMaterial)
    RadioButton simMovMaterial;
    @BindView(R.id.naoMovMaterial)
    RadioButton naoMovMaterial;
    @BindView(R.id.groupSimNaoMaterial)
    RadioGroup groupSimNaoMaterial;
    @BindView(R.id.temMovimentacaoMaterialCard)
    CardView temMovimentacaoMaterialCard;
    @BindView(R.id.voltarMaterial)
    Button voltarMaterial;
    @BindView(R.id.avancarMaterial)
    Button avancarMaterial;
    @BindView(R.id.addImageDocumento)
    LinearLayout addImageDocumento;
    @BindView(R.id.gridImagens)
    GridLayout gridImagens;
    @BindView(R.id.imagensFechamentoCard)
    CardView imagensFechamentoCard;
    @BindView(R.id.anexarImagemPreview)
    TextView anexarImagemPreview;
    @BindView(R.id.voltarPreviewFechamento)
    Button voltarPreviewFechamento;
    @BindView(R.id.avancarPreviewFechamento)
    Button avancarPreviewFechamento;
    @BindView(R.id.previewFechamentoCard)
    CardView previewFechamentoCard;
    @BindView(R.id.materiaisLista)
    RecyclerView materiaisLista;
    @BindView(R.id.instalacaoConluidaCard)
    CardView instalacaoConluidaCard;
    @BindView(R.id.fecharAtendimento)
    Button fecharAtendimento;
    @BindView(R.id.dataHoraChegada)
    TextView dataHoraChegada;
    @BindView(R.id.visualizarOS)
    Button visualizarOS;
    @BindView(R.id.assinaturaFechamentoCard)
    CardView assinaturaFechamentoCard;
    @BindView(R.id.finalizarAtendimento)
    Button finalizarAtendimento;
    @BindView(R.id.voltarImagem)
    Button voltarImagem;
    @BindView(R.id.avancarImagem)
    Button avancarImagem;
    @BindView(R.id.equipamentosPreview)
    TextView equipamentosPreview;
    @BindView(R.id.materiaisPreview)
    TextView materiaisPreview;
    @BindView(R.id.simMov)
    RadioButton simMov;
    @BindView(R.id.naoMov)
    RadioButton naoMov;
    @BindView(R.id.groupSimNao)
    RadioGroup groupSimNao;
    @BindView(R.id.voltarObservacaoFechamento)
    Button voltarObservacaoFechamento;
    @BindView(R.id.avancarObservacaoFechamento)
    Button avancarObservacaoFechamento;
    @BindView(R.id.observacaoFechamentoCard)
    CardView observacaoFechamentoCard;
    @BindView(R.id.obsFechamentoInsCon)
    EditText obsFechamentoInsCon;
    @BindView(R.id.observacaoPreview)
    TextView observacaoPreview;
    @BindView(R.id.visualizarOSAssinadaCard)
    CardView visualizarOSAssinadaCard;
    @BindView(R.id.geraCobrancaLayout)
    LinearLayout geraCobrancaLayout;
    @BindView(R.id.servicoCobrancaCard)
    CardView servicoCobrancaCard;
    @BindView(R.id.servicoCobrancaLayout)
    LinearLayout servicoCobrancaLayout;
    @BindView(R.id.servicosLista)
    RecyclerView servicosLista;
    @BindView(R.id.avancarAtivarPlano)
    Button avancarAtivarPlano;
    /**
     * These dialogs are built elsewhere and installed through the setters at the end of the class;
     * this class only shows or dismisses them, so a setter must have run before the step that uses
     * it, for example setAlertaPreviewFechamento before finalizarFechamento is reached.
     */
    private Dialog alerta;
    private Dialog alertaFechamento;
    private Dialog alertaPreviewFechamento;
    private Dialog alertaAnexarAssinatura;
    private Dialog alertaAnexarImagens;
    private Dialog alertaAtualizandoAtendimento;
    private Dialog alertaAtualizandoMaterial;
    private Dialog alertaObtendoAssinatura;
    private Dialog alertaObtendoEquipamento;
    private Dialog alertaMovimentacaoSap;
    private Atendimento atendimento;
    private StatusTecnicoAtendimento statusTecnico;
    @BindView(R.id.drawer)
    DrawerLayout drawer;
    private Fechamento fechamento;
    /**
     * Signature image file. It is restored from the stored path in carregarImagensSalvas or set
     * through setAssinatura, and its absolute path is written into imagensSalvas by
     * atualizarCaminhoAssinatura on every pause.
     */
    private File assinaturaArquivo;
    private Login login;
    private ImagensSalvas imagensSalvas;
    @BindView(R.id.servicoCobranca)
    Spinner servicoCobranca;
    @BindView(R.id.tipoFechamento)
    Spinner tipoFechamento;
    @BindView(R.id.cobrancaServico)
    Spinner cobrancaServico;
    private EquipamentosAutoCompleteAdapter adapterEquipamentoBusca;
    private AtivarPlano ativarPlano;
    private Etapas etapas;
    private DadosFechamento dadosFechamento;
    private Unbinder unbinder;
    /**
     * The same list instances are handed to the RecyclerView adapters in configurarListas, so they
     * must exist before that call; preencherPreviewFechamento assigns new lists, which the
     * adapters only see after atualizarLista passes them in.
     */
    private List<Equipamento> equipamentos;
    private List<Material> materiais;
    private List<Servico> servicosDisponiveis;
    private List<Servico> servicosSelecionados;
    /**
     * Photos in the order their previews were added to gridImagens; position i here is the grid
     * child i that onPreviewImagemClick and excluirImagem rely on, while tiposImagensFechamento
     * holds one type string per photo for the required-type check.
     */
    private List<FotoFechamento> imagensFechamento;
    /**
     * When indiceImagem reaches 6 the add-image button is hidden; deleting any photo shows it
     * again.
     */
    private final int limiteImagens = 6;
    private Equipamento equipamentoSelecionado;
    /**
     * Spinner position of the chosen closing type; it stays null until a recorded closing is
     * matched or the user picks one, and configurarSpinnerFechamento uses null to decide whether
     * to restore the billing spinner.
     */
    private Integer posicaoFechamento;
    private Integer posicaoServico;
    /**
     * Billing spinner position remembered across reconfiguration of the spinners;
     * getCobrancaServico reports 0 while this is null.
     */
    private Integer cobrancaAnterior = null;
    @BindView(R.id.previewAssinatura)
    ImageView previewAssinatura;
    private List<String> tiposImagensFechamento;
    private String tipoImagemAtual;
    /**
     * Number of previews currently in gridImagens, and so the index a new photo takes; tirarFoto
     * appends the pending photo before the camera returns, which is why onActivityResult reads and
     * removes the entry at exactly this index.
     */
    private int indiceImagem = 0;
    /**
     * While true, atualizarBotoesEtapa keeps the photo card on screen instead of moving to the
     * stock or observation steps; the image handlers and setTirandoFoto switch it.
     */
    private boolean tirandoFoto = false;
    /**
     * assinado lets finalizarAtendimentoEvent send the signed OS, while assinaturaAtiva stops a
     * second signature request; both become true when a stored signature file is found on start.
     */
    private boolean assinado = false;
    private boolean assinaturaAtiva = false;
    /**
     * Image types offered as radio buttons in abrirDialogoImagem; setTiposImagens can replace the
     * default list from Functions.
     */
    private List<String> tiposImagensPadrao = Functions.getTiposImagensPadroes();
    /**
     * Set when the barcode reader is opened from abrirLeitorMovEquipEvent so that onActivityResult
     * treats a COD_BARRAS result as a MAC reading. Once set it stays true for the life of the
     * activity, and atualizarBotoesEtapa then keeps the equipment list visible under an optional
     * movement rule.
     */
    private boolean aguardandoLeituraMac = false;

    /**
     * Binds the views, loads the logged-in technician and the visit, and builds the list adapters
     * over empty lists. Persisted closing progress is loaded in onStart rather than here, so
     * onStart must run before any handler touches etapas, dadosFechamento or ativarPlano.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fech_inst_outros);
        // Keeps the display awake for the whole closing; onBackPressed clears the flag before
        // navigating up.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must come before any view access, since every bound field is null until this call.
        unbinder = ButterKnife.bind(this);

        setSupportActionBar(toolbar);

        // The integration flag and technician code from this login decide where equipment
        // suggestions come from and whether stock is stored as full objects or as codes.
        login = LoginRepository.buscar();

        // A missing extra gives visit code 0, which the repository lookup below then receives.
        Long codAtendimento = getIntent().getLongExtra(ConstanteEnum.COD_ATENDIMENTO.getValor(), 0L);
        atendimento = AtendimentoRepository.buscar(codAtendimento);

        // Fails at once with NullPointerException when no visit exists for the code, instead of
        // failing later on the first getter.
        Objects.requireNonNull(atendimento);
        // An already closed visit leaves at once through onBackPressed, which also persists the
        // records and navigates to the parent screen.
        if (atendimento.getFechado()) {
            onBackPressed();
        }

        // These lists are created before configurarListas because the adapters are built around
        // these exact instances.
        equipamentos = new ArrayList<>();
        materiais = new ArrayList<>();
        servicosDisponiveis = new ArrayList<>();
        servicosSelecionados = new ArrayList<>();
        imagensFechamento = new ArrayList<>();
        configurarListas();

        // Created here because carregarImagensSalvas, called from onStart, appends restored types
        // to it.
        tiposImagensFechamento = new ArrayList<>();
        // The billing and service sections start hidden whatever the saved state.
        geraCobrancaLayout.setVisibility(View.GONE);
        servicoCobrancaLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // CardVisibilityManager must be bound to this activity before any visibility call, and the
        // spinner listeners registered later call back into the card logic.
        CardVisibilityManager.initCards(this);
        InstalacaoDialogs.setupDialogs(this);
        SapDispatcher.sincronizarDados(this, login);

        // Each record below follows the same pattern: it is loaded by visit code, or created fresh
        // when missing, so later code never sees null.
        statusTecnico = StatusTecnicoRepository.buscar(atendimento.getCodAtendimento());
        if (statusTecnico == null) {
            statusTecnico = new StatusTecnicoAtendimento(atendimento.getCodAtendimento(), DataUtil.agora());
        }
        ativarPlano = AtivarPlanoRepository.buscar(atendimento.getCodAtendimento());
        if (ativarPlano == null) {
            ativarPlano = new AtivarPlano(atendimento.getCodAtendimento());
        }
        etapas = EtapasRepository.buscar(atendimento.getCodAtendimento());
        if (etapas == null) {
            etapas = new Etapas(atendimento.getCodAtendimento());
            // A new Etapas marks plan activation as done unless the contract still awaits
            // installation or has no status. For example, a HABILITADO contract starts with
            // ativarPlano true and so never shows the activation card.
            etapas.setAtivarPlano(atendimento.getStatusContrato() != null && !atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor()));
            // Saved at once so recarregarAtendimento and later starts find an existing record.
            salvarEtapas();
        }
        // Must follow the Etapas load above, because restoring photos reads and updates
        // etapas.getAnexarImagem.
        carregarImagensSalvas();

        // A new DadosFechamento exists only in memory until onPause or the first
        // salvarDadosFechamento stores it.
        dadosFechamento = DadosFechamentoRepository.buscar(atendimento.getCodAtendimento());
        if (dadosFechamento == null) {
            dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }
        // atualizarCabecalho reads dadosFechamento and configurarSpinnerFechamento needs both
        // etapas and dadosFechamento, so both calls come after the loads above.
        atualizarCabecalho();
        configurarSpinnerFechamento();
        ocultarLayoutEquipamentos();
    }

    /**
     * Persists all per-visit state whenever the screen leaves the foreground, so a restart resumes
     * at the same step; the signature path is stored last through atualizarCaminhoAssinatura.
     * ativarPlano is not saved here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        salvarAtendimento();
        salvarEtapas();
        salvarDadosFechamento();
        salvarImagensSalvas();
        atualizarCaminhoAssinatura();
    }

    /**
     * Reloads the visit and its closing records after an outside update, re-evaluates
     * etapas.ativarPlano from the new contract status, then rebuilds the spinners and header. It
     * ends by dismissing alerta, so the caller must have installed that dialog through setAlerta.
     */
    public void recarregarAtendimento(Long codAtendimento) {
        //Pegar o atendimento no banco de dados.
        atendimento = AtendimentoRepository.buscar(codAtendimento);
        if (atendimento == null || atendimento.getCodAtendimento() == null) {
            finish();
            return;
        }

        // A contract that still awaits installation (or has no status) after the reload means the
        // plan could not be enabled, and the user is told through a drawer notice.
        if (atendimento.getStatusContrato() == null || atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor())) {
            Functions.alertInfor(getDrawerLayout(), getString(R.string.nao_possivel_habilitar_plano));
        }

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
            // For an existing record only HABILITADO counts as activated. A status that is neither
            // HABILITADO nor AGUARDANDO_INSTALACAO therefore sets ativarPlano to false here,
            // although a newly created record would get true.
            etapas.setAtivarPlano(StatusContratoEnum.HABILITADO.getValor().equals(atendimento.getStatusContrato()));
            salvarEtapas();
        }
        dadosFechamento = DadosFechamentoRepository.buscar(atendimento.getCodAtendimento());
        if (dadosFechamento == null) {
            dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }
        configurarSpinnerFechamento();
        atualizarCabecalho();
        ocultarLayoutEquipamentos();
        alerta.dismiss();
    }

    /**
     * Restores the stored signature and the closing photos for this visit, rebuilds the preview
     * grid and decides whether the image step is complete. It runs on every onStart, so the name
     * check below keeps restored photos from doubling.
     */
    private void carregarImagensSalvas() {
        imagensSalvas = ImagensSalvasRepository.buscar(atendimento.getCodAtendimento());
        if (imagensSalvas == null) {
            imagensSalvas = new ImagensSalvas(atendimento.getCodAtendimento());
            salvarImagensSalvas();
        } else {
            // A null or blank path means there is no signature. When ImagemUtil cannot return the
            // file, assinaturaArquivo becomes null and the signature flags stay false.
            if (imagensSalvas.getCaminhoAssinatura() != null && !imagensSalvas.getCaminhoAssinatura().trim().equals("")) {
                File file = ImagemUtil.obterArquivo(imagensSalvas.getCaminhoAssinatura());
                assinaturaArquivo = file;
                if (file != null) {
                    assinado = true;
                    assinaturaAtiva = true;
                    previewAssinatura.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                }
            }

            // Photos are restored only while the image step is not yet complete; once anexarImagem
            // is true the grid stays empty on later starts.
            if (!etapas.getAnexarImagem() && imagensSalvas.getImagens() != null) {
                // fotosEnviadas starts true and turns false when the list is empty or any entry
                // has isEnviada false. For example, three photos with one unsent give false, which
                // keeps the image step open.
                boolean fotosEnviadas = true;
                if (!(imagensSalvas.getImagens().size() > 0)) {
                    fotosEnviadas = false;
                }
                for (ImagemSalva caminho : imagensSalvas.getImagens()) {
                    if (!caminho.isEnviada()) {
                        fotosEnviadas = false;
                    }
                    // Entries whose stored path is the literal text "null" get no preview, though
                    // they still count in the sent check above.
                    if (!caminho.getCaminho().equalsIgnoreCase("null")) {
                        File imagem = ImagemUtil.obterArquivo(caminho.getCaminho());
                        if (imagem != null) {
                            boolean permitido = true;
                            // A file whose name is already in imagensFechamento is skipped, so
                            // repeated starts do not add the same preview twice.
                            for (FotoFechamento temp : imagensFechamento) {
                                if (temp.getArquivo().getName().equals(imagem.getName())) {
                                    permitido = false;
                                    break;
                                }
                            }
                            if (permitido) {
                                String tipo;
                                // split returns at least one element for any name, so the type is
                                // the text before the first underscore. For example, TIPO_123.jpg
                                // gives TIPO, and a name without an underscore gives the whole
                                // name.
                                if (imagem.getName().split("_").length >= 1) {
                                    tipo = imagem.getName().split("_")[0];
                                } else {
                                    tipo = "PADRAO";
                                }
                                imagensFechamento.add(new FotoFechamento(imagem, tipo, caminho.isEnviada()));
                                tiposImagensFechamento.add(tipo);
                                // Decodes at a quarter of the width and height, one sixteenth of
                                // the pixels, before scaling to an 80x80 preview, so full camera
                                // photos stay small in memory.
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inSampleSize = 4;
                                Bitmap imagemComprimida = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(caminho.getCaminho(), options), 80, 80, true);
                                // The entry just appended sits at indiceImagem only while the list
                                // and the grid count are in step; adicionarPreviewImagem reads its
                                // type and sent flag from there.
                                adicionarPreviewImagem(imagemComprimida, indiceImagem);
                                indiceImagem++;
                                if (indiceImagem >= limiteImagens) {
                                    addImageDocumento.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
                // When every photo was already sent, the photo step stops holding the screen.
                if (fotosEnviadas) {
                    tirandoFoto = false;
                }
                // Persists completion: true only when at least one photo exists and all were sent.
                etapas.setAnexarImagem(fotosEnviadas);
                salvarEtapas();
            }
        }
    }

    /**
     * Copies the signature file's absolute path into imagensSalvas and saves it. With no known
     * file it does nothing, so any path stored earlier is kept.
     */
    public void atualizarCaminhoAssinatura() {
        if (assinaturaArquivo != null) {
            imagensSalvas.setCaminhoAssinatura(assinaturaArquivo.getAbsolutePath());
            salvarImagensSalvas();
        }
    }

    private void salvarImagensSalvas() {
        ImagensSalvasRepository.salvar(imagensSalvas);
    }

    private void ocultarLayoutEquipamentos() {
        equiClientLay.setVisibility(View.GONE);
    }

    /**
     * Writes every per-visit record, including ativarPlano, before leaving, then clears the
     * keep-screen-on flag and navigates up to the parent activity declared for this screen.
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
     * The return item finishes without the saves done by onBackPressed; onPause still runs and
     * stores everything except ativarPlano. Every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_return) {
            finish();
        }
        return true;

    }

    /**
     * Fills the closing-type spinner from the visit's closings and the yes/no billing spinner,
     * restores earlier selections and locks both once the closing is recorded. Setting a selection
     * can fire the listeners, which call back into selecionarTipoFechamento and the billing
     * handler.
     */
    private void configurarSpinnerFechamento() {
        List<Fechamento> fechamentoList = atendimento.getFechamentos();
        ArrayList<String> listFechamento = new ArrayList<>();
        for (Fechamento fechamentoItem : fechamentoList) {
            listFechamento.add(fechamentoItem.getDescricaoFechamento());
            // For a recorded closing, this remembers the row and the Fechamento whose code matches
            // the saved one; longValue compares the boxed codes by value rather than by reference.
            if (etapas.getFechamento() && dadosFechamento.getCodFechamento() != null && fechamentoItem.getCodFechamento().longValue() == dadosFechamento.getCodFechamento().longValue()) {
                posicaoFechamento = listFechamento.size() - 1;
                fechamento = fechamentoItem;
            }
        }
        tipoFechamento.setOnItemSelectedListener(new OnTipoFechamentoSelecionadoListener(this));
        ArrayAdapter<String> adapterTipoFechamento = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, listFechamento);
        adapterTipoFechamento.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        tipoFechamento.setAdapter(adapterTipoFechamento);
        // The matched recorded closing is selected first; the position saved in dadosFechamento is
        // applied last, so it wins when both exist.
        if (posicaoFechamento != null) {
            tipoFechamento.setSelection(posicaoFechamento);
        }
        if (etapas.getFechamento() && posicaoFechamento != null) {
            tipoFechamento.setSelection(posicaoFechamento);
            tipoFechamento.setEnabled(false);
        }
        // The saved position is restored even for closings not yet recorded, so a restart shows
        // the last type chosen.
        if (dadosFechamento.getPosicaoTipoFechamento() != null) {
            tipoFechamento.setSelection(dadosFechamento.getPosicaoTipoFechamento());
        }

        // The billing listener receives the technician's name along with this activity.
        cobrancaServico.setOnItemSelectedListener(new OnCobrancaSelecionadaListener(this, login.getNomeTecnico()));
        ArrayAdapter<String> adapterCobrancaServico = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, getResources().getStringArray(R.array.sim_nao));
        adapterCobrancaServico.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        cobrancaServico.setAdapter(adapterCobrancaServico);
        // Billing is restored only once a closing type is known: the saved choice first, then
        // cobrancaAnterior, otherwise index 2 when the visit does not bill upgrade/downgrade
        // visits and index 1 when it does.
        if (posicaoFechamento != null) {
            if (dadosFechamento.getPosicaoCobranca() != null) {
                cobrancaAnterior = dadosFechamento.getPosicaoCobranca();
                cobrancaServico.setSelection(cobrancaAnterior);
            } else if (cobrancaAnterior != null) {
                cobrancaServico.setSelection(cobrancaAnterior);
            } else {
                cobrancaServico.setSelection(!atendimento.getGeraCobrancaVisitaUpgradeDowngrade() ? 2 : 1);
            }
            // Locked only when the closing is recorded and a billing choice was saved with it.
            if (etapas.getFechamento() && dadosFechamento.getPosicaoCobranca() != null) {
                cobrancaServico.setEnabled(false);
            }
        } else {
            // With no closing type yet, the remembered billing choice resets to position 0.
            cobrancaAnterior = 0;
        }
    }

    /**
     * Rebuilds the equipment autocomplete source and then dismisses the fetching dialog. The
     * source is the given PatrimonioTecnico's list when present, else the branch-filtered
     * repository list when getIntegraSap is true, else all equipment held by the technician.
     */
    public void carregarEquipamentos(PatrimonioTecnico patrimonioTecnico) {
        if (equipamentosAutoComplete != null) {
            List<Equipamento> listaEquipamentos;
            if (patrimonioTecnico != null && patrimonioTecnico.getEquipamentos() != null) {
                listaEquipamentos = patrimonioTecnico.getEquipamentos();
            } else if (login.getIntegraSap()) {
                listaEquipamentos = EquipamentoRepository.buscarPorTecnicoEFilial(login.getCodTecnico(), atendimento.getFilialSapTecnico());
            } else {
                listaEquipamentos = EquipamentoRepository.buscarPorTecnico(login.getCodTecnico());
            }
            adapterEquipamentoBusca = new EquipamentosAutoCompleteAdapter(this, android.R.layout.simple_list_item_1,
                    listaEquipamentos);
            equipamentosAutoComplete.setAdapter(adapterEquipamentoBusca);
            // Suggestions appear after one typed character.
            equipamentosAutoComplete.setThreshold(1);
            equipamentosAutoComplete.setOnItemClickListener((parent, view, position, id) -> selecionarEquipamentoLista(parent, view, position, id));
        }
        // The dismiss is guarded because the dialog may be absent or no longer attached to a
        // window; any exception is only logged.
        try {
            if (alertaObtendoEquipamento != null) {
                alertaObtendoEquipamento.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Função disparada quando o usuário seleciona algum equipamento na lista de sugestões
     */
    private void selecionarEquipamentoLista(AdapterView parent, View view, int position, long id) {
        // Picking a suggestion adds it at once, the same as pressing the add button.
        equipamentoSelecionado = adapterEquipamentoBusca.getItem(position);
        adicionaEquipamentoEvent();
    }

    /**
     * Shows the arrival time from the technician status, which is created with the current time
     * when none is stored, and restores the saved observation.
     */
    private void atualizarCabecalho() {
        statusTecnico = StatusTecnicoRepository.buscar(atendimento.getCodAtendimento());
        if (statusTecnico == null) {
            statusTecnico = new StatusTecnicoAtendimento(atendimento.getCodAtendimento(), DataUtil.agora());
        }
        dataHoraChegada.setText(DataUtil.formatarDataHora(Objects.requireNonNull(statusTecnico).getInicioAtividade()));
        // A blank or missing saved observation leaves whatever is already typed in the field.
        obsFechamentoInsCon.setText((dadosFechamento.getObservacao() == null || dadosFechamento.getObservacao().trim().equals("")) ? obsFechamentoInsCon.getText() : dadosFechamento.getObservacao());
    }

    /**
     * Fills the preview card from the in-memory state: SIM or NAO for the image step, one line per
     * equipment and material from their toString, and the live observation text.
     */
    public void atualizarPreview() {
        anexarImagemPreview.setText((etapas.getAnexarImagem() ? ConstanteEnum.SIM : ConstanteEnum.NAO).getValor());
        String equipamentosTexto = "";
        String materiaisTexto = "";
        for (Equipamento equipamento : equipamentos) {
            equipamentosTexto = equipamentosTexto.concat(String.format("%s \n", equipamento.toString()));
        }
        for (Material material : materiais) {
            materiaisTexto = materiaisTexto.concat(String.format("%s \n", material.toString()));
        }
        equipamentosPreview.setText(equipamentosTexto);
        materiaisPreview.setText(materiaisTexto);
        observacaoPreview.setText(obsFechamentoInsCon.getText());
    }

    /**
     * Fetches the services available for the chosen closing in two chained calls, first a token
     * from AutenticacaoApi, then BuscaServicosApi with the closing code and that token. Failure
     * callbacks show a notice and leave the previous service list and steps untouched.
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
                // fechamento is read when the token reply arrives, not when buscarServicos was
                // called, so a newer selection made meanwhile decides which closing is queried.
                Call<BuscaServicosResponse> retornoCall = BuscaServicosApi.buscarServicos(fechamento.getCodFechamento(), response.body().getToken());
                retornoCall.enqueue(new Callback<BuscaServicosResponse>() {
                    @Override
                    public void onResponse(Call<BuscaServicosResponse> call, Response<BuscaServicosResponse> responseServicos) {
                        // Only a successful reply with a non-null body changes state; any other
                        // reply is dropped without notice.
                        if (responseServicos.isSuccessful() && responseServicos.body() != null) {
                            etapas.setSerialVenda(false);
                            BuscaServicosResponse responseBody = responseServicos.body();
                            // The available list is rebuilt in reply order with every service
                            // unselected, so earlier picks are not carried over.
                            servicosDisponiveis.clear();

                            for (Servico servico : responseBody.getServicos()) {
                                servico.setSelecionado(false);
                                servicosDisponiveis.add(servico);
                            }

                            // serialVenda becomes true when any service has getIsVenda equal to
                            // "1"; otherwise it stays false after the reset above.
                            for (Servico servico : responseBody.getServicos()) {
                                if (servico.getIsVenda().equals("1")) {
                                    etapas.setSerialVenda(true);
                                    break;
                                }
                            }
                            // The visit keeps the reply's service list, whose order
                            // configurarSpinnerServicos shows and selecionarServico maps back by
                            // position; the step cards are then recomputed with it.
                            atendimento.setServicos(responseBody.getServicos());
                            atualizarBotoesEtapa();
                            configurarSpinnerServicos();
                        } else {
                            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.erro_buscar_servicos));
                        }
                    }

                    // A failed service request shows a notice and leaves lists and steps unchanged.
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
     * Rebuilds the preview from the persisted DadosFechamento rather than from the in-memory
     * choices, for a closing that was already recorded. Each section sits in its own try block, so
     * a failure in one, such as a missing saved code, still lets the others fill.
     */
    public void preencherPreviewFechamento() {
        String equipamentosTexto;
        String materiaisTexto = "";
        try {
            // When no closing matches the saved code, an empty Fechamento stands in and its
            // description is matched against the spinner rows.
            Fechamento fechamentoEncontrado = new Fechamento();
            for (Fechamento fech : atendimento.getFechamentos()) {
                if (fech.getCodFechamento().longValue() == dadosFechamento.getCodFechamento().longValue()) {
                    fechamentoEncontrado = fech;
                    break;
                }
            }
            // i ends at the first spinner row whose text equals the closing description.
            int i = 0;
            for (; i < tipoFechamento.getAdapter().getCount(); i++) {
                if (tipoFechamento.getAdapter().getItem(i).toString().equals(fechamentoEncontrado.getDescricaoFechamento())) {
                    break;
                }
            }
            tipoFechamento.setSelection(i);
            // The billing choice is restored only for closings that generate visit billing.
            if (fechamentoEncontrado.getGeraCobrancaVisita()) {
                cobrancaServico.setSelection(dadosFechamento.getPosicaoCobranca());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both spinners are locked whether or not the restoration above succeeded.
        tipoFechamento.setEnabled(false);
        cobrancaServico.setEnabled(false);

        try {
            anexarImagemPreview.setText((etapas.getAnexarImagem() ? ConstanteEnum.SIM : ConstanteEnum.NAO).getValor());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Without getIntegraSap only codes were persisted, so equipment and materials are
            // reloaded from the local repositories and material quantities are copied back from
            // the saved movements. With it, the full lists stored in the record are used directly.
            if (!login.getIntegraSap()) {
                if (dadosFechamento.getMovimentacaoEquipamentos() != null) {
                    // The code arrays keep the order of the saved movements; for example, two
                    // equipment movements give a two-element array.
                    long[] codProdutos = new long[dadosFechamento.getMovimentacaoEquipamentos().size()];
                    for (int i = 0; i < codProdutos.length; i++) {
                        codProdutos[i] = dadosFechamento.getMovimentacaoEquipamentos().get(i).getCodProduto();
                    }
                    equipamentos = EquipamentoRepository.buscarPorCodigos(codProdutos);
                }

                if (dadosFechamento.getMovimentacaoMateriais() != null) {
                    long[] codMateriais = new long[dadosFechamento.getMovimentacaoMateriais().size()];
                    for (int i = 0; i < codMateriais.length; i++) {
                        codMateriais[i] = dadosFechamento.getMovimentacaoMateriais().get(i).getCodMaterial();
                    }
                    materiais = MaterialDao.buscarPorCodigos(codMateriais);
                    // Each material takes the quantity of the first saved movement with the same
                    // code; a material with no matching movement keeps the quantity from the
                    // repository.
                    for (Material material : materiais) {
                        for (MovimentacaoMaterial temp : dadosFechamento.getMovimentacaoMateriais()) {
                            if (temp.getCodMaterial().longValue() == material.getCodMaterial().longValue()) {
                                material.setQuantidadeMaterial(temp.getQuantidade());
                                break;
                            }
                        }
                    }
                }
            } else {
                // Assigning these fields replaces the list instances that the RecyclerView
                // adapters were built with.
                equipamentos = dadosFechamento.getEquipamentos();
                materiais = dadosFechamento.getMateriais();
            }
            equipamentosTexto = "";
            for (Equipamento equipamento : equipamentos) {
                equipamentosTexto = equipamentosTexto.concat(String.format("%s \n", equipamento.toString()));
            }
            for (Material material : materiais) {
                materiaisTexto = materiaisTexto.concat(String.format("%s \n", material.toString()));
            }
            equipamentosPreview.setText(equipamentosTexto);
            materiaisPreview.setText(materiaisTexto);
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
     * Abre a câmera do dispositivo para que uma imagem seja capturada.
     */
    private void tirarFoto(String tipo) {
        // Set before launching so atualizarBotoesEtapa keeps the photo card when the screen
        // returns from the camera.
        tirandoFoto = true;
        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no app handles the capture intent, nothing is launched, but tirandoFoto remains
        // true.
        if (pictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                // The target file is created before capture from the type and the contract code;
                // an IOException leaves photoFile null and cancels the capture.
                photoFile = ImagemUtil.criarArquivoImagem(this, tipo, atendimento.getCodContrato());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (photoFile != null) {
                // The camera writes into a content URI from FileProvider, whose authority is the
                // ConstanteEnum.PROVIDER pattern filled with the package name.
                Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), String.format(ConstanteEnum.PROVIDER.getValor(), getApplicationContext().getPackageName()), photoFile);
                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // The photo is registered before the result comes back; onActivityResult reads it
                // at indiceImagem on success and removes it there on cancellation or error.
                imagensFechamento.add(new FotoFechamento(photoFile, tipo));
                tiposImagensFechamento.add(tipo);
                startActivityForResult(pictureIntent, CodigoRequisicaoEnum.FOTO.getValor());
            }
        }
    }

    /**
     * Trata a leitura do MAC e, caso a imagem tenha sido capturada ou selecionada, exibe a imagem na página.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        try {
            // A COD_BARRAS result is parsed only after the reader was opened for MAC reading;
            // every other request marks the photo step as active.
            if (requestCode == CodigoRequisicaoEnum.COD_BARRAS.getValor() && aguardandoLeituraMac) {
                IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, resultData);
                if (intentResult != null) {
                    if (intentResult.getContents() != null) {
                        // Colons are stripped and exactly 12 characters are required. For example,
                        // AA:BB:CC:DD:EE:FF becomes 12 characters and is associated, while
                        // anything else only shows a Toast.
                        String macAddress = intentResult.getContents().replace(":", "");
                        if (macAddress.length() == 12) {
                            MacAddressHelper.buscarPorMac(this, macAddress);
                        } else {
                            Toast.makeText(this, "MAC inválido, tente novamente!", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else {
                tirandoFoto = true;
            }
            // A FOTO or GALERIA success adds a preview and stores the path, while a FOTO result
            // that is not OK drops the entry tirarFoto pre-registered.
            if (resultCode == RESULT_OK) {
                if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                    // The pending photo sits at indiceImagem because tirarFoto appended it while
                    // indiceImagem still counted only earlier previews.
                    File foto = imagensFechamento.get(indiceImagem).getArquivo();
                    String caminho = foto.getAbsolutePath();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    Bitmap image = BitmapFactory.decodeFile(caminho, options);
                    Bitmap imagemComprimida = Bitmap.createScaledBitmap(image, 80, 80, true);
                    adicionarPreviewImagem(imagemComprimida, indiceImagem);
                    indiceImagem++;
                    if (indiceImagem >= limiteImagens) {
                        addImageDocumento.setVisibility(View.GONE);
                    }
                    // The path reaches imagensSalvas only on success, so a cancelled capture
                    // leaves nothing stored.
                    imagensSalvas.getImagens().add(new ImagemSalva(foto));
                    salvarImagensSalvas();
                }
                if (requestCode == CodigoRequisicaoEnum.GALERIA.getValor()) {
                    // A gallery pick is turned into a file by ImagemUtil and then copied into a
                    // new file named for the type, so the stored name carries the type prefix that
                    // carregarImagensSalvas reads back.
                    File imagemTemp = ImagemUtil.copiarImagemGaleria(this, resultData.getData(), tipoImagemAtual, atendimento.getCodContrato());
                    if (imagemTemp != null) {
                        // A missing or blank type falls back to PADRAO.
                        tipoImagemAtual = (tipoImagemAtual == null || tipoImagemAtual.trim().equals("")) ? "PADRAO" : tipoImagemAtual;
                        File imagemDst = ImagemUtil.criarArquivoImagem(this, tipoImagemAtual, atendimento.getCodContrato());
                        ImagemUtil.copiarArquivo(imagemTemp, imagemDst);
                        imagensFechamento.add(new FotoFechamento(imagemDst, tipoImagemAtual));
                        tiposImagensFechamento.add(tipoImagemAtual);
                        String caminho = imagemDst.getAbsolutePath();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 4;
                        Bitmap image = BitmapFactory.decodeFile(caminho, options);
                        Bitmap imagemComprimida = Bitmap.createScaledBitmap(image, 80, 80, true);
                        adicionarPreviewImagem(imagemComprimida, indiceImagem);
                        indiceImagem++;
                        if (indiceImagem >= limiteImagens) {
                            addImageDocumento.setVisibility(View.GONE);
                        }
                        imagensSalvas.getImagens().add(new ImagemSalva(imagemDst));
                        salvarImagensSalvas();
                    }
                }
            } else {
                // Only camera requests pre-register an entry, so a cancelled gallery pick has
                // nothing to remove.
                if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()){
                    imagensFechamento.remove(indiceImagem);
                    tiposImagensFechamento.remove(indiceImagem);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any exception while handling a FOTO result, the pending entry is removed, but
            // only when the list holds that index.
            if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()){
                if (imagensFechamento.size() > indiceImagem){
                    imagensFechamento.remove(indiceImagem);
                    tiposImagensFechamento.remove(indiceImagem);
                }
            }
        }
        // Every result other than a MAC reading ends with only the second card showing, the slot
        // this class uses for the photo step.
        if (requestCode != CodigoRequisicaoEnum.COD_BARRAS.getValor() || !aguardandoLeituraMac) {
            CardVisibilityManager.applyCardVisibility(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
    }

    /**
     * Stores the spinner position and the id of the service at that position in the visit's list,
     * which is the same order configurarSpinnerServicos used.
     */
    public void selecionarServico(Integer posicao) {
        posicaoServico = posicao;
        dadosFechamento.setIdServico(atendimento.getServicos().get(posicao).getIdServico());
    }

    /**
     * Handles a closing-type pick. It stores and saves the position, finds the Fechamento by
     * description (the first wins when two share one), starts the service lookup, stores the
     * closing code on the activation data and recomputes the visible step.
     */
    public void selecionarTipoFechamento(Integer posicao) {
        posicaoFechamento = posicao;
        dadosFechamento.setPosicaoTipoFechamento(posicao);
        salvarDadosFechamento();
        String tipo = tipoFechamento.getItemAtPosition(posicao).toString();
        for (Fechamento fechamentoItem : atendimento.getFechamentos()) {
            if (fechamentoItem.getDescricaoFechamento().equals(tipo)) {
                fechamento = fechamentoItem;
                break;
            }
        }
        // The lookup runs asynchronously; atualizarBotoesEtapa below runs with the current service
        // list and runs again when the reply arrives.
        buscarServicos();
        // Saved at once so the stored activation record always follows the current closing choice.
        ativarPlano.getDadosAtivacao().setIdFechamento(fechamento.getCodFechamento());
        salvarAtivarPlano();
        atualizarBotoesEtapa();
    }

    /**
     * Spinner rows follow the order of atendimento.getServicos, which selecionarServico relies on
     * to turn a position back into a service id.
     */
    public void configurarSpinnerServicos() {
        List<Servico> servicoList = atendimento.getServicos();
        ArrayList<String> listServico = new ArrayList<>();
        for (Servico servico : servicoList) {
            listServico.add(servico.getDescricao());
        }
        servicoCobranca.setOnItemSelectedListener(new OnServicoSelecionadoListener(this));
        ArrayAdapter<String> adapterServico = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, listServico);
        adapterServico.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        servicoCobranca.setAdapter(adapterServico);
    }


    /**
     * Chooses the single step card to show from the saved progress. Each applyCardVisibility call
     * takes ten visibilities in a fixed card order. In this class slot 1 is plan activation, 2
     * photos, 3 and 4 the equipment question and list, 5 and 6 the material question and list, 7
     * observation, 8 preview, 9 signature and 10 the signed-OS card.
     */
    private void atualizarBotoesEtapa() {
        // For this closing code every card is hidden, and the flow waits for another selection.
        if (fechamento.getCodFechamento() == -100) {
            CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            // A signed OS goes straight to the last card, whatever the closing result.
            if (etapas.getOsAssinada()) {
                CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE);
            } else {
                /*
                 * Com base no resultado será definido se deve-se tentar uma movimentação de estoque ou não.
                 * */
                if (FechamentoRegras.obterResultado(fechamento) == ResultadoAtendimento.INSTALACAO_CONCLUIDA) {
                    // For completed installations the observation card gets its back button and
                    // the image card loses it.
                    voltarObservacaoFechamento.setVisibility(View.VISIBLE);
                    voltarImagem.setVisibility(View.GONE);
                    // A recorded closing refills the preview from storage and then continues with
                    // the signature or the final submit.
                    if (etapas.getFechamento()) {
                        preencherPreviewFechamento();
                        if (fechamento.getAssinaturaDigitalObrigatoria()) {
                            if (!etapas.getAssinatura()) { //Se não fez a assinatura
                                // A request is skipped while one is active or a signature already
                                // exists, so a second signing dialog is never opened.
                                if(!assinaturaAtiva && !assinado){
                                    AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
                                }
                                CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE);
                            } else {
                                // Already signed, so the preview's advance button becomes the
                                // final submit and its arrow icon is removed.
                                CardVisibilityManager.setPreviewText(getString(R.string.finalziar_atendimento));
                                avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                                // The advance button is rewired from the confirmation dialog to a
                                // direct submit, and back is hidden so the recorded closing cannot
                                // be reopened.
                                avancarPreviewFechamento.setOnClickListener(this::finalizarAssinado);
                                voltarPreviewFechamento.setVisibility(View.GONE);
                                CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                            }

                        } else {
                            CardVisibilityManager.setPreviewText(getString(R.string.finalziar_atendimento));
                            avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                            avancarPreviewFechamento.setOnClickListener(this::finalizarPorEtapa);
                            voltarPreviewFechamento.setVisibility(View.GONE);
                            CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);

                        }
                    } else {
                        if ((atendimento.getStatusContrato() == null ||
                                atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor())) && !etapas.getAtivarPlano()) { //Quando o plano for inativo e o status contrato aguardando instalação
                            CardVisibilityManager.applyCardVisibility(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                        } else {
                            // Checks run in order: the photo step first, then equipment under the
                            // stock rule, and otherwise the observation card.
                            if (!tirandoFoto) {
                                if (!etapas.getAnexarImagem()) {
                                    CardVisibilityManager.applyCardVisibility(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                                } else if (atendimento.getMovimentaEstoqueAtendimento() && !atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                                    // A SIM rule goes straight to the equipment list, and so does
                                    // a pending MAC read; any other rule that is not NAO shows the
                                    // yes/no question first.
                                    if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                                        CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                                    } else if (aguardandoLeituraMac) {
                                        CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                                    } else {
                                        CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                                    }
                                } else {
                                    CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
                                }
                            } else {
                                //Exibe opção para tirar foto
                                CardVisibilityManager.applyCardVisibility(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                            }
                        }
                        // All thirteen button visibilities are reset for the open flow, the label
                        // is set back to advance and the arrow icon is restored, since an earlier
                        // state may have switched the preview to finish.
                        CardVisibilityManager.applyButtonVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE,
                                View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE);

                        CardVisibilityManager.setPreviewText(getString(R.string.avancar));
                        avancarPreviewFechamento.setCompoundDrawables(null, null, getDrawable(R.drawable.icone_botao_prosseguir_24px), null);
                    }
                } else if (!etapas.getFechamento()) {
                    //Exibe o botão finalizar sem validar estoque.
                    if (!tirandoFoto) {
                        // Results other than a completed installation skip stock: the observation
                        // card shows, unless photos are in progress.
                        CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
                    } else {
                        CardVisibilityManager.applyCardVisibility(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                    }
                    CardVisibilityManager.applyButtonVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE,
                            View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE);
                    // With no stock step ahead, the preview button reads as finish and carries no
                    // icon.
                    CardVisibilityManager.setPreviewText(getString(R.string.finalziar_atendimento));
                    avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                } else {
                    // A recorded closing that is not a completed installation offers only the
                    // preview with a finish action, unless the OS is already signed.
                    if (!etapas.getOsAssinada()) {
                        preencherPreviewFechamento();
                        //Exibe botão finalizar atendimento somente
                        CardVisibilityManager.setPreviewText(getString(R.string.finalziar_atendimento));
                        avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                        avancarPreviewFechamento.setOnClickListener(this::finalizarMovimentacao);
                        voltarPreviewFechamento.setVisibility(View.GONE);
                        CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                    } else {
                        CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * These three, along with finalizarPreview, are method-reference targets for the preview
     * button, and all of them submit the same way through enviarFechamento.
     */
    private void finalizarAssinado(View v) {
        enviarFechamento();
    }

    private void finalizarPorEtapa(View v) {
        enviarFechamento();
    }

    private void finalizarMovimentacao(View v) {
        enviarFechamento();
    }

    /**
     * Public entry that lets helpers jump to the final preview with a submit action, using the
     * same layout as the recorded-closing branch of atualizarBotoesEtapa.
     */
    public void prepararPreviewFinal() {
        preencherPreviewFechamento();
        CardVisibilityManager.setPreviewText(getString(R.string.finalziar_atendimento));
        avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
        avancarPreviewFechamento.setOnClickListener(this::finalizarPreview);
        voltarPreviewFechamento.setVisibility(View.GONE);
        CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
    }

    private void finalizarPreview(View v) {
        enviarFechamento();
    }

    /**
     * Each adapter holds the list instances created in onCreate. The services adapter receives
     * both the selected and the available lists, so selections are drawn from the available ones.
     */
    private void configurarListas() {
        RecyclerView.Adapter equipamentosListaAdapter = new EquipamentosListaAdapter(equipamentos, this);
        equipamentosLista.setAdapter(equipamentosListaAdapter);
        LinearLayoutManager layout = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        equipamentosLista.setLayoutManager(layout);

        RecyclerView.Adapter listaMateriais = new MateriaisListaAdapter(materiais, this);
        materiaisLista.setAdapter(listaMateriais);
        LinearLayoutManager layoutMaterial = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        materiaisLista.setLayoutManager(layoutMaterial);

        RecyclerView.Adapter servicosListaAdapter = new ServicosListaAdapter(servicosSelecionados, this, servicosDisponiveis);
        servicosLista.setAdapter(servicosListaAdapter);
        LinearLayoutManager layoutServico = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        servicosLista.setLayoutManager(layoutServico);
    }

    /**
     * Adds the selected equipment after reading it again from the technician's stock by product
     * code. Functions.validaMovimentacaoEquipamento decides using the current list, the rule on
     * several movements of one type and the getIntegraSap flag.
     */
    @OnClick(R.id.addEquipamento)
    public void adicionaEquipamentoEvent() {
        // A cleared text field counts as no selection even when a suggestion was picked earlier.
        if (equipamentoSelecionado == null || equipamentosAutoComplete.getText().toString().trim().equals("")) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_selecionar_equipamento_primeiro));
        } else {
            Long selecionado = equipamentoSelecionado.getCodProduto();
            Equipamento equipamento = EquipamentoRepository.buscarDoTecnico(login.getCodTecnico(), selecionado);
            // Equipment not found in the technician's stock is not added, though the list below is
            // still refreshed.
            if (equipamento != null) {
                boolean permiteVariasMovMesmoTipoEquip = atendimento.getRegraMovimentacao().isPermiteVariasMovMesmoTipoEquip();
                boolean permitido = Functions.validaMovimentacaoEquipamento(equipamento, equipamentos, permiteVariasMovMesmoTipoEquip, login.getIntegraSap());
                if (permitido) {
                    equipamentos.add(equipamento);
                    // Removed from the suggestions so the same item cannot be added twice through
                    // the autocomplete.
                    removerDaBuscaEquipamento(equipamentoSelecionado);
                } else if (!permiteVariasMovMesmoTipoEquip) {
                    Functions.DialogPers(this, getString(R.string.nao_permitido_mov_equipamento_tipo), getString(R.string.btn_ok));
                }
            }
            ((EquipamentosListaAdapter) Objects.requireNonNull(this.equipamentosLista.getAdapter())).atualizarLista(equipamentos);
            Objects.requireNonNull(this.equipamentosLista.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Removes the first entry with the same product code, returns it to the suggestions and
     * refreshes the list.
     */
    public void removerEquipamento(Equipamento equipamento) {
        if (equipamento != null) {
            int index = 0;
            while (index < equipamentos.size()) {
                if (equipamentos.get(index).getCodProduto().longValue() == equipamento.getCodProduto().longValue()) {
                    break;
                }
                index++;
            }
            equipamentos.remove(index);
            devolverEquipamentoBusca(equipamento);
        }
        ((EquipamentosListaAdapter) Objects.requireNonNull(this.equipamentosLista.getAdapter())).atualizarLista(equipamentos);
        Objects.requireNonNull(this.equipamentosLista.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Clearing the text also makes the empty-text check reject an immediate second add.
     */
    private void removerDaBuscaEquipamento(Equipamento equipamento) {
        adapterEquipamentoBusca.remove(equipamento);
        equipamentosAutoComplete.setText("");
    }

    private void devolverEquipamentoBusca(Equipamento equipamento) {
        adapterEquipamentoBusca.add(equipamento);
    }

    @OnClick(R.id.movimentaMaterial)
    public void selecionarMaterialEvent() {
        SelecaoMaterialUtil.abrirSelecaoMaterial(this, atendimento.getFilialSapTecnico());
    }

    /**
     * Flags the next barcode result as a MAC reading before opening the reader.
     */
    @OnClick(R.id.abrirLeitorCodBarrasMov)
    public void abrirLeitorMovEquipEvent() {
        aguardandoLeituraMac = true;
        LeitorCodigoBarras.iniciarLeitura(this);
    }

    public void salvarAtivarPlano() {
        AtivarPlanoRepository.salvar(ativarPlano);
    }

    public void salvarEtapas() {
        EtapasRepository.salvar(etapas);
    }

    public void salvarDadosFechamento() {
        DadosFechamentoRepository.salvar(dadosFechamento);
    }

    /**
     * Removes the first material with the same code and refreshes the list through the adapter.
     */
    public void removerMaterial(Material material) {
        if (material != null) {
            int index = 0;
            while (index < materiais.size()) {
                if (materiais.get(index).getCodMaterial().longValue() == material.getCodMaterial().longValue()) {
                    break;
                }
                index++;
            }
            materiais.remove(index);
        }

        ((MateriaisListaAdapter) Objects.requireNonNull(this.materiaisLista.getAdapter())).atualizarLista(materiais);
        Objects.requireNonNull(this.materiaisLista.getAdapter()).notifyDataSetChanged();
    }

    @OnClick(R.id.avancarAtivarPlano)
    public void avancarAtivarPlanoEvent() {
        AtivacaoDispatcher.ativarPlano(this, login);
    }

    /**
     * Leaves the photo step. When the closing requires conclusion images and
     * ImagemUtil.possuiTiposObrigatorios confirms the required types, existing photos are uploaded by
     * SapDispatcher behind a dialog, or with none the flow moves to stock. Missing types block
     * with a notice. Closings without required images upload any photos, or else go to stock or
     * straight to the preview.
     */
    @OnClick(R.id.avancarImagem)
    public void avancarImagemEvent() {
        boolean permitido = ImagemUtil.possuiTiposObrigatorios(fechamento.getImagensFechamento(), tiposImagensFechamento);
        if (fechamento.getImagensConclusaoVisita() && permitido) {
            if (imagensFechamento.size() > 0) {
                alertaAnexarImagens.show();
                // The button is hidden during the upload to stop a second send; helpers reach it
                // again through getBotaoAvancarImagem.
                avancarImagem.setVisibility(View.GONE);
                SapDispatcher.enviarImagens(this, login, atendimento, imagensFechamento);
            } else {
                avancarMovimentacao();
            }
        } else if (fechamento.getImagensConclusaoVisita() && !permitido) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_todos_tipos_imagens));
        } else if (!fechamento.getImagensConclusaoVisita() && imagensFechamento.size() > 0) {
            alertaAnexarImagens.show();
            avancarImagem.setVisibility(View.GONE);
            SapDispatcher.enviarImagens(this, login, atendimento, imagensFechamento);
        } else if (!fechamento.getImagensConclusaoVisita()) {
            // No images are needed here, so the photo step is released before moving on.
            tirandoFoto = false;
            if (FechamentoRegras.permiteMovimentacao(fechamento)) {
                avancarMovimentacao();
            } else {
                atualizarPreview();
                CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
            }
        } else {
            atualizarPreview();
            CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
        }
    }

    /**
     * Back from the equipment list: under an OPCIONAL rule it returns to the yes/no question,
     * otherwise to photos when they are still pending.
     */
    @OnClick(R.id.voltarEquipamento)
    public void voltarEquipamentoEvent() {
        if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            voltarEtapaImagem();
        }
    }

    /**
     * Needs at least one equipment when movement was chosen and the visit has no DocEntry.
     * Otherwise it continues to materials by the rule, or to the observation when stock does not
     * move.
     */
    @OnClick(R.id.avancarEquipamento)
    public void avancarEquipamentoEvent() {
        if (equipamentos.size() < 1 && atendimento.getDocEntry() == null && dadosFechamento.isMovimentaEquipamento()) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_equipamento_alert));
        } else {
            // Equipment movement is marked as chosen even with an empty list, the case allowed
            // when a DocEntry exists.
            dadosFechamento.setMovimentaEquipamento(Boolean.TRUE);
            if (atendimento.getMovimentaEstoqueAtendimento() && !atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaMaterial(Boolean.TRUE);
                    // A SIM material rule starts the material synchronisation before showing the
                    // list.
                    sincronizarMateriais();
                    CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else {
                    CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }
            } else {
                CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
            }
        }
    }

    /**
     * Back from materials goes to the equipment step when equipment can move, otherwise to photos
     * when they are still pending.
     */
    @OnClick(R.id.voltarMaterial)
    public void voltarMaterialEvent() {
        if (atendimento.getMovimentaEstoqueAtendimento()) {
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                mostrarEtapaEquipamento();
            } else {
                voltarEtapaImagem();
            }
        } else {
            voltarEtapaImagem();
        }
    }

    /**
     * Same guard as equipment: an empty list blocks only when movement was chosen and the visit
     * has no DocEntry.
     */
    @OnClick(R.id.avancarMaterial)
    public void avancarMaterialEvent() {
        if (materiais.size() < 1 && atendimento.getDocEntry() == null && dadosFechamento.isMovimentaMaterial()) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_material_alert));
        } else {
            CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
        }
    }

    /**
     * Back from the observation goes to the latest stock step that applies; closings that need no
     * movement stay where they are.
     */
    @OnClick(R.id.voltarObservacaoFechamento)
    public void voltarObservacaoFechamentoEvent() {
        if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            if (atendimento.getMovimentaEstoqueAtendimento()) {
                if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    mostrarEtapaMaterial();
                } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    mostrarEtapaEquipamento();
                } else {
                    voltarEtapaImagem();
                }
            } else {
                voltarEtapaImagem();
            }
        }
    }

    /**
     * An observation is required. It is saved, then the billing services card shows when
     * Functions.hasExibeCobranca allows it; otherwise the preview, or the photos first when no
     * stock step applies and required images are not done.
     */
    @OnClick(R.id.avancarObservacaoFechamento)
    public void avancarObservacaoFechamentoEvent() {
        if (!obsFechamentoInsCon.getText().toString().trim().equals("")) {
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
            salvarDadosFechamento();
            if (Functions.hasExibeCobranca(fechamento, atendimento)) {
                CardVisibilityManager.showCard(CardVisibilityManager.CardStep.ServicoCobrancaCard.getValue());
            } else {
                if (FechamentoRegras.permiteMovimentacao(fechamento)) {
                    atualizarPreview();
                    CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                } else {
                    if (!etapas.getAnexarImagem() && fechamento.getImagensConclusaoVisita()) {
                        tirandoFoto = true;
                        CardVisibilityManager.applyCardVisibility(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                    } else {
                        atualizarPreview();
                        CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                    }
                }
            }
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.deve_fornecer_observacao));
        }
    }

    /**
     * Stores the ids of the selected services in selection order, then routes exactly like the
     * observation step.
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
            CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
        } else {
            if (!etapas.getAnexarImagem() && fechamento.getImagensConclusaoVisita()) {
                tirandoFoto = true;
                CardVisibilityManager.applyCardVisibility(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
            } else {
                atualizarPreview();
                CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
            }
        }
    }

    /**
     * Back from services uses showCard with the observation step instead of a full visibility
     * list.
     */
    @OnClick(R.id.voltarServico)
    public void voltarServicoEvent() {
        CardVisibilityManager.showCard(CardVisibilityManager.CardStep.ObservacaoFechamento.getValue());
    }

    @OnClick(R.id.adicionarServico)
    public void adicionarServicoEvent() {
        ServicoSelecaoUtil.abrirSelecaoServico(this, fechamento, servicosDisponiveis, servicosSelecionados, servicosLista);
    }

    /**
     * Back from the preview: the observation card for closings with stock; otherwise photos when
     * not done, else the observation card.
     */
    @OnClick(R.id.voltarPreviewFechamento)
    public void voltarPreviewFechamentoEvent() {
        if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
        } else {
            if (!etapas.getAnexarImagem()) {
                tirandoFoto = true;
                CardVisibilityManager.applyCardVisibility(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
            } else {
                CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
            }
        }
    }

    /**
     * Asks for confirmation in a dialog that cannot be cancelled by tapping outside; only the
     * positive button goes on, and cancel just closes it.
     */
    @OnClick(R.id.avancarPreviewFechamento)
    public void avancarPreviewFechamentoEvent() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.confirmar_dados));
        builder.setMessage(getString(R.string.confrimar_dados_fechamento))
                .setPositiveButton(getString(R.string.confirmar), (dialogo, indice) -> confirmarEnvio(dialogo, indice))
                .setNegativeButton(getString(R.string.cancelar), (dialog, which) -> {
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void confirmarEnvio(DialogInterface dialog, int which) {
        finalizarFechamento();
    }

    /**
     * Signing again is refused while assinaturaAtiva is set; the flag is changed only through
     * setAssinaturaAtiva.
     */
    @OnClick(R.id.assinarNovamente)
    public void assinarNovamenteEvent() {
        if(!assinaturaAtiva){
            AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
        }
    }

    /**
     * Sends the final OS with the signature file through SapDispatcher only when assinado is true;
     * otherwise the user is asked to sign first.
     */
    @OnClick(R.id.finalizarAtendimento)
    public void finalizarAtendimentoEvent() {
        if (assinado) {
            alertaAnexarAssinatura.show();
            SapDispatcher.enviarAssinatura(this, login, atendimento, assinaturaArquivo);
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

    /**
     * Adiciona uma imagem ao preview da página.
     */
    private void adicionarPreviewImagem(Bitmap fotoDocumento, int index) {
        // Inflated without a parent, so the layout parameters come from the grid when it is added.
        View temp = LayoutInflater.from(this).inflate(R.layout.preview_imagem, null);
        temp.setId(View.generateViewId());
        ImageView imageView = temp.findViewById(R.id.foto);
        // The upload-status icon is looked up by the R.id.icon id inside the
        // inflated preview.
        ImageView icon = temp.findViewById(androidx.media.R.id.icon);
        TextView tipo = temp.findViewById(R.id.tipo);
        // Reads the type and sent flag at index, so the matching FotoFechamento must already be in
        // imagensFechamento.
        tipo.setText(imagensFechamento.get(index).getTipo());
        if (imagensFechamento.get(index).isEnviada()) {
            icon.setImageDrawable(getDrawable(R.drawable.ic_ok_upload));
        } else {
            icon.setImageDrawable(getDrawable(R.drawable.ic_no_upload));
        }

        imageView.setImageBitmap(fotoDocumento);
        temp.setOnClickListener(this::onPreviewImagemClick);
        // Inserted at indiceImagem rather than index; every caller passes the same value for both.
        gridImagens.addView(temp, indiceImagem);
    }

    /**
     * Finds the clicked child's position in the grid and uses it as the imagensFechamento index,
     * which relies on grid order matching list order.
     */
    private void onPreviewImagemClick(View view) {
        int i = 0;
        while (i < gridImagens.getChildCount() && !gridImagens.getChildAt(i).equals(view)) {
            i++;
        }
        ampliarImagem(i);
    }

    /**
     * Opens a full-screen dialog with the photo scaled to 380x350, titled with its type and a
     * 1-based number; for example, the first photo of type X is titled Imagem X: 1.
     */
    private void ampliarImagem(int posicao) {
        FotoFechamento fotoFechamentoTemp = imagensFechamento.get(posicao);
        Dialog imageDialog = new Dialog(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_preview_imagem, null);
        TextView titulo = dialogView.findViewById(R.id.titulo);
        titulo.setText(String.format("Imagem %s: %s", fotoFechamentoTemp.getTipo(), posicao + 1));
        Button voltar = dialogView.findViewById(R.id.voltar);
        voltar.setOnClickListener(v -> imageDialog.dismiss());
        Button excluir = dialogView.findViewById(R.id.excluir);
        excluir.setOnClickListener(view -> excluirImagem(posicao, imageDialog, view));

        ImageView image = dialogView.findViewById(R.id.imagem);
        Bitmap compress;
        // Decoded at a reduced size that still covers 380x350 before scaling.
        compress = ImagemUtil.carregarReduzida(fotoFechamentoTemp.getArquivo(), 380, 350);

        image.setImageBitmap(compress);
        imageDialog.setContentView(dialogView);
        // The window must exist for the background and size calls that follow, so a missing one
        // stops with AssertionError.
        if (imageDialog.getWindow() == null) {
            throw new AssertionError();
        }
        imageDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.cinza_translucido));
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The dialog fills the whole display.
        imageDialog.getWindow().setLayout(size.x, size.y);
        imageDialog.show();
    }

    /**
     * Deletes the photo at posicao from the stored paths, one type entry, the grid and the
     * in-memory list, then frees one slot.
     */
    private void excluirImagem(int posicao, Dialog imageDialog, View v1) {
        if (imagensFechamento.size() > 0) {
            int index;
            boolean exclui;
            index = 0;
            exclui = false;
            String imagemExcluir = imagensFechamento.get(posicao).getArquivo().getAbsolutePath();
            // Finds the stored entry whose path equals this file's absolute path, which is how
            // both camera and gallery photos were stored.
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

            // Only the first matching type string is removed; for example, with two photos of type
            // A one A stays in tiposImagensFechamento.
            index = 0;
            exclui = false;
            String tipo = imagensFechamento.get(posicao).getTipo();
            for (String temp : tiposImagensFechamento) {
                if (temp.equals(tipo)) {
                    exclui = true;
                    break;
                }
                index++;
            }
            if (exclui) {
                tiposImagensFechamento.remove(index);
            }

            salvarImagensSalvas();
            // The grid view and the list entry are removed at the same position, so clicks keep
            // mapping to the right photo.
            gridImagens.removeViewAt(posicao);
            imagensFechamento.remove(posicao);
            indiceImagem--;
            // One slot is now free, so the add button always shows again.
            addImageDocumento.setVisibility(View.VISIBLE);
        }
        imageDialog.dismiss();
    }

    /**
     * Lists every standard type as a radio button and marks the types the closing requires with
     * the suffix (*OBRIGATÓRIO); the suffix is stripped again when the choice is read.
     */
    private void abrirDialogoImagem() {
        Dialog imageDialog = new Dialog(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_selecionar_imagem, null);
        RadioGroup radioGroup = dialogView.findViewById(R.id.radioGroup);
        List<RadioButton> radioButtons = new ArrayList<>();
        for (String tipo : tiposImagensPadrao) {
            RadioButton radioButton = new RadioButton(this);
            // With no required-type list, every type is shown plain.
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
        dialogView.findViewById(R.id.galeria).setOnClickListener(view -> abrirGaleria(radioButtons, radioGroup, imageDialog, view));
        dialogView.findViewById(R.id.tirarFoto).setOnClickListener(view -> tirarFotoSelecionada(radioButtons, radioGroup, imageDialog, view));
        dialogView.findViewById(R.id.cancelar).setOnClickListener(view -> imageDialog.dismiss());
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
     * Needs a checked type. The cleaned type is kept in tipoImagemAtual because the gallery result
     * carries no type and onActivityResult names the copied file from it.
     */
    private void abrirGaleria(List radioButtons, RadioGroup radioGroup, Dialog imageDialog, View v) {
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
            tipoImagemAtual = texto.trim().equals("") ? "PADRAO" : texto.trim();
            // Offers both the content picker and the media-store picker in one chooser; the choice
            // returns with request code GALERIA.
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
     * Reads the checked type the same way as abrirGaleria, then opens the camera with it and
     * closes the dialog.
     */
    private void tirarFotoSelecionada(List radioButtons, RadioGroup radioGroup, Dialog imageDialog, View v) {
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
     * The choice dialog opens only when PermissaoUtil reports that the needed permissions are
     * granted.
     */
    @OnClick(R.id.addImageDocumento)
    public void addImageDocumentoEvent(View view) {
        boolean abrirDialogo = PermissaoUtil.verificarPermissoes(this, this);
        if (abrirDialogo) {
            abrirDialogoImagem();
        }
    }

    /**
     * Shows the progress dialog, then posts the assembly to this thread's looper so the dialog can
     * draw before the work runs.
     */
    private void finalizarFechamento() {
        alertaPreviewFechamento.show();
        Handler handler = new Handler();
        handler.post(this::montarDadosFechamento);
    }

    /**
     * Builds and persists the closing record: identifiers, start time, closing code, billing flag,
     * stock movements, justification and observation. It then marks the closing as recorded and
     * goes on to the signature or the submit.
     */
    private void montarDadosFechamento() {
        if (dadosFechamento == null) {
            dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }
        dadosFechamento.setIdFilialSap(atendimento.getIdFilialSap());
        dadosFechamento.setCentroDeCusto(atendimento.getEnderecoContrato().getCentroDeCusto());
        dadosFechamento.setInicioAtividade(DataUtil.formatarDataEnvio(statusTecnico.getInicioAtividade()));
        dadosFechamento.setCodTecnico(login.getCodTecnico());
        dadosFechamento.setCodFechamento(fechamento.getCodFechamento());
        // Billing for closings with visit billing: an unsolved closing on a visit that bills
        // unproductive visits always gives S; otherwise S only when services were charged. For
        // example, solved with two charged services gives S and solved with none gives N.
        if (fechamento != null && fechamento.getGeraCobrancaVisita()) {
            if (!fechamento.isSolucionado() && atendimento.isEmiteCobrancaVisitaImprodutiva()) {
                dadosFechamento.setGeraCobranca("S");
            } else {
                dadosFechamento.setGeraCobranca(dadosFechamento.getServicosIds() != null && dadosFechamento.getServicosIds().size() > 0 ? "S" : "N");
            }
        } else {
            dadosFechamento.setGeraCobranca("N");
        }
        // Upgrade/downgrade visits with any equipment always bill, overriding the result above.
        if (atendimento.getTipoServico().contains(TipoServicoEnum.UPGRADE_DOWNGRADE.getValor())) {
            if (equipamentos.size() >= 1) {
                dadosFechamento.setGeraCobranca("S");
            }
        }
        // Stock is recorded only when the closing requires movement; with getIntegraSap the full
        // lists are stored, otherwise only codes and quantities.
        if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            if (dadosFechamento.isMovimentaMaterial() && !materiais.isEmpty()) {
                if (login.getIntegraSap()) {
                    dadosFechamento.setMateriais(materiais);
                } else {
                    List<MovimentacaoMaterial> movimentacaoMaterials = new ArrayList<>();
                    for (Material mat : materiais) {
                        movimentacaoMaterials.add(new MovimentacaoMaterial(mat.getCodMaterial(), mat.getQuantidadeMaterial()));
                    }
                    dadosFechamento.setMovimentacaoMateriais(movimentacaoMaterials);
                }
                // Recording materials keeps the material flag set.
                dadosFechamento.setMovimentaMaterial(true);
            } else {
                dadosFechamento.setMovimentaMaterial(false);
            }

            if (dadosFechamento.isMovimentaEquipamento() && !equipamentos.isEmpty()) {
                if (login.getIntegraSap()) {
                    dadosFechamento.setEquipamentos(equipamentos);
                } else {
                    List<MovimentacaoEquipamento> movimentacaoEquipamentos = new ArrayList<>();
                    for (Equipamento equi : equipamentos) {
                        movimentacaoEquipamentos.add(new MovimentacaoEquipamento(equi.getCodProduto()));
                    }
                    dadosFechamento.setMovimentacaoEquipamentos(movimentacaoEquipamentos);
                }
                dadosFechamento.setMovimentaEquipamento(true);
            } else {
                dadosFechamento.setMovimentaEquipamento(false);
            }
        }
        // For rescheduling, the MOTIVO_REAGENDAMENTO template combines the visit's earlier
        // justification with the closing description, and the observation is built the same way
        // from the visit's observation.
        if (FechamentoRegras.isReagendamento(fechamento)) {
            String justificativa;
            if (atendimento.getJustificativaReagendamento() != null && !atendimento.getJustificativaReagendamento().equals("")) {
                justificativa = atendimento.getJustificativaReagendamento();
            } else {
                justificativa = "";
            }

            justificativa = String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(), justificativa, fechamento.getDescricaoFechamento());
            dadosFechamento.setJustificativa(justificativa);

            String observacao;
            if (atendimento.getObservacao() == null) {
                observacao = "";
            } else {
                observacao = atendimento.getObservacao();
            }

            observacao = String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(), observacao, fechamento.getDescricaoFechamento());
            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setObservacao(observacao);
        } else if (FechamentoRegras.isAtendimentoRealizado(fechamento)) {
            String justificativa;
            if (atendimento.getJustificativaReagendamento() != null && !atendimento.getJustificativaReagendamento().equals("")) {
                justificativa = atendimento.getJustificativaReagendamento();
            } else {
                justificativa = "";
            }
            justificativa = String.format(ConstanteEnum.TECNICO_REALIZOU_ATENDIMENTO.getValor(), justificativa, login.getNomeTecnico());
            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
        } else {
            dadosFechamento.setJustificativa("");
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
        }
        // The typed text is always kept separately as the technician's own observation.
        dadosFechamento.setObservacaoTecnico(obsFechamentoInsCon.getText().toString());
        DadosFechamentoRepository.salvar(dadosFechamento);
        // From here the closing counts as recorded, so atualizarBotoesEtapa takes its recorded
        // branches and both spinners stay locked.
        etapas.setFechamento(true);
        tipoFechamento.setEnabled(false);
        salvarEtapas();
        tipoFechamento.setEnabled(false);
        cobrancaServico.setEnabled(false);
        alertaPreviewFechamento.dismiss();
        // Closings that require a signature stop at the signature card; all others submit at once.
        if (fechamento.getAssinaturaDigitalObrigatoria()) {
            if(!assinaturaAtiva && !assinado){
                AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
            }
            CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE);
        } else {
            if (!FechamentoRegras.permiteMovimentacao(fechamento)) {
                if (fechamento.getAssinaturaDigitalObrigatoria()) {
                    if(!assinaturaAtiva && !assinado){
                        AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
                    }
                    CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE);
                } else {
                    enviarFechamento();
                }
            } else {
                enviarFechamento();
            }
        }
    }

    /**
     * Shows the sending dialog and hands the record to SapDispatcher; helpers reach that dialog
     * through getAlertaFechamento.
     */
    private void enviarFechamento() {
        alertaFechamento.show();
        SapDispatcher.enviarFechamento(this, login, dadosFechamento);
    }

    public void salvarAtendimento() {
        AtendimentoRepository.salvar(atendimento);
    }

    @OnClick(R.id.voltarTemMovimentacao)
    public void voltarTemMovimentacaoEvent() {
        voltarEtapaImagem();
    }

    @OnClick(R.id.voltarTemMovimentacaoMaterial)
    public void voltarTemMovimentacaoMaterialEvent() {
        if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            mostrarEtapaEquipamento();
        } else {
            voltarEtapaImagem();
        }
    }

    /**
     * With neither option checked nothing changes, but the record is still saved.
     */
    @OnClick(R.id.avancarTemMovimentacao)
    public void avancarTemMovimentacaoEvent() {
        if (groupSimNao.getCheckedRadioButtonId() == simMov.getId()) {
            dadosFechamento.setMovimentaEquipamento(Boolean.TRUE);
            CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else if (groupSimNao.getCheckedRadioButtonId() == naoMov.getId()) {
            dadosFechamento.setMovimentaEquipamento(Boolean.FALSE);
            if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaMaterial(Boolean.TRUE);
                    sincronizarMateriais();
                    CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else {
                    CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }
            } else {
                CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
            }
        }
        salvarDadosFechamento();
    }

    /**
     * Anything other than yes, including no choice at all, counts as no.
     */
    @OnClick(R.id.avancarTemMovimentacaoMaterial)
    public void avancarTemMovimentacaoMaterialEvent() {
        if (groupSimNaoMaterial.getCheckedRadioButtonId() == simMovMaterial.getId()) {
            dadosFechamento.setMovimentaMaterial(true);
            sincronizarMateriais();
            CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            dadosFechamento.setMovimentaMaterial(false);
            CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
        }
        salvarDadosFechamento();
    }

    /**
     * Returns to the equipment list when movement was chosen, otherwise to the yes/no question.
     */
    private void mostrarEtapaEquipamento() {
        if (dadosFechamento.isMovimentaEquipamento()) {
            CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
    }

    private void mostrarEtapaMaterial() {
        if (dadosFechamento.isMovimentaMaterial()) {
            CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
    }

    /**
     * Returns to photos only when they are required and not done; otherwise the current card
     * stays.
     */
    private void voltarEtapaImagem() {
        if (fechamento.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
            tirandoFoto = true;
            CardVisibilityManager.applyCardVisibility(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
    }

    /**
     * Enters the stock steps, equipment before material. Each shows its list for SIM, its question
     * for OPCIONAL and is skipped for NAO; with stock disabled the user is warned and sent to the
     * observation.
     */
    public void avancarMovimentacao() {
        if (atendimento.getMovimentaEstoqueAtendimento()) {
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamento(Boolean.TRUE);
                    CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else {
                    CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }
            } else {
                if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                        dadosFechamento.setMovimentaMaterial(Boolean.TRUE);
                        sincronizarMateriais();
                        CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                    } else {
                        CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                    }
                } else {
                    CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
                }
            }
        } else {
            Functions.DialogPers(this, "Atendimento marcado para não movimentar estoque.", "Entendi");
            CardVisibilityManager.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
        }
    }

    /**
     * Runs only when getIntegraSap is false: materials are refreshed through SapDispatcher behind
     * a dialog that stays reachable through getAlertaAtualizandoMaterial.
     */
    public void sincronizarMateriais() {
        if (!login.getIntegraSap()) {
            alertaAtualizandoMaterial.show();
            SapDispatcher.buscarMateriais(this, login);
        }
    }

    /**
     * These accessors serve the listeners, helpers and SapDispatcher callbacks and return the live
     * objects, so changes made through them are what onPause and onBackPressed persist.
     */
    public AtivarPlano getAtivarPlano() {
        return ativarPlano;
    }

    public Etapas getEtapas() {
        return etapas;
    }

    public Dialog getAlerta() {
        return alerta;
    }

    public void setAlerta(Dialog alertaParam) {
        this.alerta = alertaParam;
    }

    public Dialog getAlertaAnexarAssinatura() {
        return alertaAnexarAssinatura;
    }

    public void setAlertaAnexarAssinatura(Dialog alertaAnexarAssinaturaParam) {
        this.alertaAnexarAssinatura = alertaAnexarAssinaturaParam;
    }

    public void setAssinado(Boolean assinadoParam) {
        this.assinado = assinadoParam;
    }

    public ImageView getPreviewAssinatura() {
        return previewAssinatura;
    }

    public File getAssinatura() {
        return assinaturaArquivo;
    }

    public void setAssinatura(File assinaturaImagem) {
        this.assinaturaArquivo = assinaturaImagem;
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

    public Button getBotaoFinalizar() {
        return finalizarAtendimento;
    }

    public DadosFechamento getDadosFechamento() {
        return dadosFechamento;
    }

    public Dialog getAlertaFechamento() {
        return alertaFechamento;
    }

    public void setAlertaFechamento(Dialog alertaFechamentoParam) {
        this.alertaFechamento = alertaFechamentoParam;
    }

    public StatusTecnicoAtendimento getStatusTecnico() {
        return statusTecnico;
    }


    public void setAssinaturaAtiva(boolean assinaturaAtivaParam) {
        this.assinaturaAtiva = assinaturaAtivaParam;
    }

    public void setTiposImagens(List<String> tiposImagens) {
        tiposImagensPadrao = tiposImagens;
    }

    public void setAlertaPreviewFechamento(Dialog alertaPreviewFechamentoParam) {
        this.alertaPreviewFechamento = alertaPreviewFechamentoParam;
    }

    public void setAlertaAtualizandoAtendimento(Dialog atualizandoAtendimento) {
        this.alertaAtualizandoAtendimento = atualizandoAtendimento;
    }

    public void setTirandoFoto(Boolean tirandoFotoParam) {
        this.tirandoFoto = tirandoFotoParam;
    }

    public Dialog getDialogAnexarImagens() {
        return alertaAnexarImagens;
    }

    public void setAlertaAnexarImagens(Dialog alertaAnexarImagensParam) {
        this.alertaAnexarImagens = alertaAnexarImagensParam;
    }

    public void setAlertaAtualizandoMaterial(Dialog alertaAtualizandoMaterialParam) {
        this.alertaAtualizandoMaterial = alertaAtualizandoMaterialParam;
    }

    public Dialog getAlertaObtendoAssinatura() {
        return alertaObtendoAssinatura;
    }

    public void setAlertaObtendoAssinatura(Dialog alertaObtendoAssinaturaParam) {
        this.alertaObtendoAssinatura = alertaObtendoAssinaturaParam;
    }

    public void setAlertaMovimentacaoSap(Dialog alertaMovimentacaoSAP) {
        this.alertaMovimentacaoSap = alertaMovimentacaoSAP;
    }

    public DrawerLayout getDrawerLayout() {
        return drawer;
    }

    public void setAlertaObtendoEquipamento(Dialog alertaObtendoEquipamentoParam) {
        this.alertaObtendoEquipamento = alertaObtendoEquipamentoParam;
    }

    public Dialog getAlertaAtualizandoMaterial() {
        return alertaAtualizandoMaterial;
    }

    public Login getLogin() {
        return login;
    }

    public RecyclerView getRecyclerMateriais() {
        return materiaisLista;
    }

    public List<Material> getMateriais() {
        return materiais;
    }

    public void setEquipamentoSelecionado(Equipamento equipamentoSelecionado) {
        this.equipamentoSelecionado = equipamentoSelecionado;
    }

    /**
     * Dismisses alerta so its window does not outlive the activity, drops CardVisibilityManager's
     * reference to this screen and unbinds the views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (alerta != null) {
            alerta.dismiss();
        }
        CardVisibilityManager.clearActivity();
        unbinder.unbind();
    }

    /**
     * Reports 0 when no billing choice was remembered.
     */
    public Integer getCobrancaServico() {
        return cobrancaAnterior != null ? cobrancaAnterior : 0;
    }

    /**
     * Stores the billing spinner position; when the record's current billing flag is N, the chosen
     * service id is cleared.
     */
    public void setCobrancaAnterior(Integer cobrancaAnteriorParam) {
        this.cobrancaAnterior = cobrancaAnteriorParam;
        if ("N".equals(dadosFechamento.getGeraCobranca())) {
            dadosFechamento.setIdServico(null);
        }
    }
}

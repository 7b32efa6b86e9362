/*
 * Runs the step-by-step closing of a service visit (atendimento). The technician picks a closing
 * type, attaches photos, records equipment and material movements, writes an observation,
 * optionally picks billed services, reviews a preview, signs and submits. Progress lives in
 * records keyed by codAtendimento (Etapas, DadosFechamento, AtivarPlano, ImagensSalvas and
 * StatusTecnicoAtendimento). They are loaded in onStart and written back in onPause and
 * onBackPressed, so a recreated activity resumes at the same step. atualizarBotoesEtapa chooses
 * the visible card from the saved Etapas and the chosen Fechamento, using positional flags on
 * FechamentoCardVisibility. Sending is handed to SapDispatcher and other helpers, which receive
 * the activity and work with it through its public getters and setters.
 */
package br.net.rallazo.Activity.Fechamento.Instalacao.Locacao;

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

import br.net.rallazo.Activity.helper.fechamento.instalacao.FechamentoRegras;
import br.net.rallazo.Activity.Dialogs.InstalacaoDialogs;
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
import br.net.rallazo.Util.Functions;
import br.net.rallazo.Util.DataUtil;
import br.net.rallazo.Util.dialogs.assinatura.AssinaturaHelper;
import br.net.rallazo.Util.dialogs.assinatura.VisualizacaoOsUtil;
import br.net.rallazo.Util.dialogs.estoque.MacAddressHelper;
import br.net.rallazo.Util.dialogs.estoque.SelecaoMaterialUtil;
import br.net.rallazo.Util.dialogs.leitor.LeitorCodigoBarras;
import br.net.rallazo.Util.dialogs.servico.ServicoSelecaoUtil;
import br.net.rallazo.Util.ImagemUtil;
import br.net.rallazo.Util.PermissaoUtil;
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

/**
 * Screen for the closing flow of one atendimento, whose code comes from the launching intent.
 * Almost every step is a click handler that switches FechamentoCardVisibility slots and updates
 * the shared closing records.
 */
public class FechInstLocaActivity extends AppCompatActivity implements OnTipoFechamentoSelecionadoListener.Tela,
        OnCobrancaSelecionadaListener.Tela, OnServicoSelecionadoListener.Tela, EquipamentosListaAdapter.Tela, MateriaisListaAdapter.Tela {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.drawer)
    DrawerLayout drawer;
    @BindView(R.id.visualizarOS)
    Button visualizarOS;
    @BindView(R.id.finalizarAtendimento)
    Button finalizarAtendimento;
    @BindView(R.id.fecharAtendimento)
    Button fecharAtendimento;
    @BindView(R.id.naoMov)
    RadioButton naoMov;
    @BindView(R.id.simMov)
    RadioButton simMov;
    @BindView(R.id.groupSimNao)
    RadioGroup groupSimNao;
    @BindView(R.id.naoMovMaterial)
    RadioButton naoMovMaterial;
    @BindView(R.id.simMovMaterial)
    RadioButton simMovMaterial;
    @BindView(R.id.groupSimNaoMaterial)
    RadioGroup groupSimNaoMaterial;
    @BindView(R.id.tipoFechamento)
    Spinner tipoFechamento;
    @BindView(R.id.servicoCobranca)
    Spinner servicoCobranca;
    @BindView(R.id.servicosLista)
    RecyclerView servicosLista;
    @BindView(R.id.cobrancaServico)
    Spinner cobrancaServico;
    @BindView(R.id.equipamentosLista)
    RecyclerView equipamentosLista;
    @BindView(R.id.materiaisLista)
    RecyclerView materiaisLista;
    @BindView(R.id.equipamentosAutoComplete)
    AutoCompleteTextView equipamentosAutoComplete;
    @BindView(R.id.equiClientLay)
    LinearLayout equiClientLay;
    @BindView(R.id.obsFechamentoInsCon)
    EditText obsFechamentoInsCon;
    @BindView(R.id.dataHoraChegada)
    TextView dataHoraChegada;
    @BindView(R.id.previewAssinatura)
    ImageView previewAssinatura;
    @BindView(R.id.anexarImagemPreview)
    TextView anexarImagemPreview;
    @BindView(R.id.equipamentosPreview)
    TextView equipamentosPreview;
    @BindView(R.id.materiaisPreview)
    TextView materiaisPreview;
    @BindView(R.id.observacaoPreview)
    TextView observacaoPreview;
    @BindView(R.id.avancarImagem)
    Button avancarImagem;
    @BindView(R.id.avancarPreviewFechamento)
    Button avancarPreviewFechamento;
    @BindView(R.id.avancarEquipamento)
    Button avancarEquipamento;
    @BindView(R.id.avancarMaterial)
    Button avancarMaterial;
    @BindView(R.id.avancarObservacaoFechamento)
    Button avancarObservacaoFechamento;
    @BindView(R.id.avancarAtivarPlano)
    Button avancarAtivarPlano;
    @BindView(R.id.avancarTemMovimentacao)
    Button avancarTemMovimentacao;
    @BindView(R.id.avancarTemMovimentacaoMaterial)
    Button avancarTemMovimentacaoMaterial;
    @BindView(R.id.voltarImagem)
    Button voltarImagem;
    @BindView(R.id.voltarPreviewFechamento)
    Button voltarPreviewFechamento;
    @BindView(R.id.voltarMaterial)
    Button voltarMaterial;
    @BindView(R.id.voltarObservacaoFechamento)
    Button voltarObservacaoFechamento;
    @BindView(R.id.voltarTemMovimentacao)
    Button voltarTemMovimentacao;
    @BindView(R.id.voltarTemMovimentacaoMaterial)
    Button voltarTemMovimentacaoMaterial;
    @BindView(R.id.temMovimentacaoEquipamentoCard)
    CardView temMovimentacaoEquipamentoCard;
    @BindView(R.id.temMovimentacaoMaterialCard)
    CardView temMovimentacaoMaterialCard;
    @BindView(R.id.movimentaEquipamentosCard)
    CardView movimentaEquipamentosCard;
    @BindView(R.id.movimentaMateriaisCard)
    CardView movimentaMateriaisCard;
    @BindView(R.id.visualizarOSAssinadaCard)
    CardView visualizarOSAssinadaCard;
    @BindView(R.id.instalacaoConluidaCard)
    CardView instalacaoConluidaCard;
    @BindView(R.id.observacaoFechamentoCard)
    CardView observacaoFechamentoCard;
    @BindView(R.id.previewFechamentoCard)
    CardView previewFechamentoCard;
    @BindView(R.id.assinaturaFechamentoCard)
    CardView assinaturaFechamentoCard;
    @BindView(R.id.servicoCobrancaCard)
    CardView servicoCobrancaCard;
    @BindView(R.id.imagensFechamentoCard)
    CardView imagensFechamentoCard;
    @BindView(R.id.geraCobrancaLayout)
    LinearLayout geraCobrancaLayout;
    @BindView(R.id.servicoCobrancaLayout)
    LinearLayout servicoCobrancaLayout;
    @BindView(R.id.addImageDocumento)
    LinearLayout addImageDocumento;
    @BindView(R.id.gridImagens)
    GridLayout gridImagens;

    /**
     * Cap on photos in the grid. When quantidadeImagens reaches it, the add-photo button is
     * hidden. excluirImagem shows the button again.
     */
    private final int maxImagens = 6;
    private Dialog dialogMovimentacaoSap;
    private Dialog dialogObtendoEquipamento;
    private Dialog dialogObtendoAssinatura;
    private Dialog dialogAnexarImagens;
    private Dialog dialogPreviewFechamento;
    private Dialog dialogAtualizandoAtendimento;
    private Dialog dialogAnexarAssinatura;
    private Dialog dialogAlerta;
    private Dialog dialogAtualizandoMaterial;
    private Dialog dialogFechamento;
    /**
     * Closing type currently chosen. Set by configurarSpinners when a saved closing is restored,
     * and by selecionarTipoFechamento when the spinner reports a selection. Most routing methods
     * dereference it, so they assume a selection has already happened.
     */
    private Fechamento fechamentoSelecionado;
    private Atendimento atendimento;
    /**
     * Null until a charge option is restored or chosen. getCobrancaServicoIndex reports null as 0.
     */
    private Integer cobrancaServicoIndex = null;
    private EquipamentosAutoCompleteAdapter equipamentosAdapter;
    /**
     * The same instances are handed to the list adapters in configurarListas. The add and remove
     * paths mutate them and then push them back with atualizarLista.
     */
    private List<Equipamento> equipamentos;
    private List<Material> materiais;
    /**
     * Signature image file. It is restored from the path in ImagensSalvas, and
     * salvarCaminhoAssinatura writes its path back.
     */
    private File assinatura = null;
    /**
     * Spinner position of the restored or chosen closing type. configurarSpinners also uses it to
     * decide whether the charge spinner gets restored.
     */
    private Integer posicaoTipoFechamento;
    private Integer posicaoServico;
    /**
     * Shared with ServicosListaAdapter and ServicoSelecaoUtil. buscarServicosFechamento therefore
     * clears and refills this list in place instead of replacing it.
     */
    private List<Servico> servicosDisponiveis;
    private List<Servico> servicosSelecionados;
    private Login login;
    private AtivarPlano ativarPlano;
    private DadosFechamento dadosFechamento;
    private StatusTecnicoAtendimento statusTecnico;
    private Unbinder unbinder;
    /**
     * Number of photo tiles in the grid. It is also the index in imagens where the next camera
     * photo sits, because abrirCamera appends before launching and onActivityResult reads
     * imagens.get(quantidadeImagens).
     */
    private int quantidadeImagens = 0;
    /**
     * Photos in grid order. Entry i belongs to grid child i, which the preview click and delete
     * paths rely on.
     */
    private List<FotoFechamento> imagens;
    /**
     * Type chosen in the selection dialog before a gallery pick. onActivityResult reads it when
     * the picked image comes back.
     */
    private String tipoImagemSelecionada;
    private Etapas etapas;
    /**
     * When true, the non-concluded branch of atualizarBotoesEtapa shows the photo card (slot 2)
     * instead of slot 7.
     */
    private Boolean tirandoFoto = false;
    /**
     * Together with assinaturaAtiva, this stops a new signature request once a signature exists or
     * a capture is under way. Both are set true when a saved signature file is found, and helpers
     * can set them through the setters.
     */
    private Boolean assinado = false;
    /**
     * Options offered in the photo-type dialog. setTiposImagens can replace them before the dialog
     * is next built.
     */
    private List<String> tiposImagens = Functions.getTiposImagensPadroes();
    /**
     * One entry per attached photo holding its type. ImagemUtil.possuiTiposObrigatorios checks it
     * against the types the closing requires.
     */
    private List<String> tiposFotosAdicionadas;
    private ImagensSalvas imagensSalvas;
    private boolean assinaturaAtiva = false;
    /**
     * Set before the scanner is launched. onActivityResult only parses a barcode result while this
     * is true, and atualizarBotoesEtapa uses it to land on the movement card instead of the yes/no
     * question.
     */
    private boolean lendoCodigoBarras = false;
    private Equipamento equipamentoSelecionado;

    /**
     * Binds the views and loads the login and the atendimento named by the intent extra. It then
     * creates the lists shared with the adapters. The closing records themselves are read later,
     * in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fech_inst_loca);
        // Keeps the screen awake during the visit. onBackPressed clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.unbinder = ButterKnife.bind(FechInstLocaActivity.this);
        setSupportActionBar(this.toolbar);

        this.login = LoginRepository.buscar();

        // A missing extra yields 0, which is then looked up like any other code.
        final Long codAtendimento = getIntent().getLongExtra(ConstanteEnum.COD_ATENDIMENTO.getValor(), 0);

        this.atendimento = AtendimentoRepository.buscar(codAtendimento);

        // Stops with a NullPointerException when no atendimento is stored for the code, before any
        // view state is set up.
        Objects.requireNonNull(atendimento);
        // A visit that is already closed triggers the save-and-navigate-up path. Execution
        // continues past this call, so the rest of the setup still runs.
        if (atendimento.getFechado()) {
            onBackPressed();
        }

        this.equipamentos = new ArrayList<>();
        this.materiais = new ArrayList<>();
        this.servicosDisponiveis = new ArrayList<>();
        this.servicosSelecionados = new ArrayList<>();
        this.imagens = new ArrayList<>();
        // Must come after the lists above exist, because the adapters keep these exact instances.
        this.configurarListas();
        this.tiposFotosAdicionadas = new ArrayList<>();
        this.geraCobrancaLayout.setVisibility(View.GONE);
        this.servicoCobrancaLayout.setVisibility(View.GONE);

    }

    /**
     * Runs every time the screen becomes visible, so all persisted state is reloaded here. Each
     * record is created fresh when none is stored. The order matters: etapas must exist before
     * carregarImagensSalvas, and dadosFechamento must exist before configurarSpinners.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Gives the card helper this activity. onDestroy releases it with clearActivity.
        FechamentoCardVisibility.initCards(this);

        // The dialog fields are assigned only through the public setters, so this helper is where
        // they get their instances.
        InstalacaoDialogs.setupDialogs(this);

        // carregarEquipamentos is the public entry that fills the equipment autocomplete from a
        // PatrimonioTecnico.
        SapDispatcher.sincronizarDados(this, this.login);

        // Without a stored status, the arrival time becomes the current moment.
        this.statusTecnico = StatusTecnicoRepository.buscar(atendimento.getCodAtendimento());
        if (this.statusTecnico == null) {
            this.statusTecnico = new StatusTecnicoAtendimento(this.atendimento.getCodAtendimento(), DataUtil.agora());
        }

        this.ativarPlano = AtivarPlanoRepository.buscar(atendimento.getCodAtendimento());
        if (this.ativarPlano == null) {
            this.ativarPlano = new AtivarPlano(atendimento.getCodAtendimento());
        }

        // A new Etapas marks plan activation as done whenever the contract status is set and
        // differs from AGUARDANDO_INSTALACAO. It is saved at once so later lookups find it.
        this.etapas = EtapasRepository.buscar(atendimento.getCodAtendimento());
        if (this.etapas == null) {
            this.etapas = new Etapas(atendimento.getCodAtendimento());
            etapas.setAtivarPlano(atendimento.getStatusContrato() != null && !atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor()));
            this.salvarEtapas();
        }

        // Reads etapas.getAnexarImagem, so it must run after etapas is loaded.
        carregarImagensSalvas();

        this.dadosFechamento = DadosFechamentoRepository.buscar(atendimento.getCodAtendimento());
        if (this.dadosFechamento == null) {
            this.dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }

        // Needs both etapas and dadosFechamento, because restoring the selection depends on the
        // saved closing code and positions.
        this.configurarSpinners();

        // A blank or missing saved observation leaves whatever is already typed in the field.
        this.obsFechamentoInsCon.setText((dadosFechamento.getObservacao() != null && !dadosFechamento.getObservacao().trim().equals("")) ? dadosFechamento.getObservacao() : this.obsFechamentoInsCon.getText());

        // The arrival time shown below comes from this second lookup. When nothing is stored, it
        // falls back to the current time again.
        this.statusTecnico = StatusTecnicoRepository.buscar(atendimento.getCodAtendimento());

        if (this.statusTecnico == null) {
            this.statusTecnico = new StatusTecnicoAtendimento(this.atendimento.getCodAtendimento(), DataUtil.agora());
        }

        Objects.requireNonNull(statusTecnico);
        this.dataHoraChegada.setText(DataUtil.formatarDataHora(statusTecnico.getInicioAtividade()));

        equiClientLay.setVisibility(View.GONE);
    }

    /**
     * Persists the visit, the steps, the closing data, the image list and the signature path
     * whenever the screen leaves the foreground. AtivarPlano is not saved here. It is saved in
     * onBackPressed, selecionarTipoFechamento and the activation step.
     */
    @Override
    protected void onPause() {
        super.onPause();

        this.salvarAtendimento();
        this.salvarEtapas();
        this.persistirDadosFechamento();
        this.salvarImagensSalvas();
        salvarCaminhoAssinatura();

    }

    /**
     * Loads or creates the ImagensSalvas record, restores the signature preview, and rebuilds the
     * photo grid from saved paths while the image step is still open. It also recomputes whether
     * the image step counts as done.
     */
    private void carregarImagensSalvas() {
        this.imagensSalvas = ImagensSalvasRepository.buscar(this.atendimento.getCodAtendimento());
        // First visit: the empty record is saved straight away so later writes update it.
        if (this.imagensSalvas == null) {
            this.imagensSalvas = new ImagensSalvas(this.atendimento.getCodAtendimento());
            this.salvarImagensSalvas();
        } else {

            // A saved signature file sets both flags, so the flow does not ask for a signature
            // again.
            if (this.imagensSalvas.getCaminhoAssinatura() != null && !this.imagensSalvas.getCaminhoAssinatura().trim().equals("")) {

                assinatura = ImagemUtil.obterArquivo(this.imagensSalvas.getCaminhoAssinatura());

                if (assinatura != null) {
                    assinado = true;
                    assinaturaAtiva = true;
                    previewAssinatura.setImageBitmap(BitmapFactory.decodeFile(assinatura.getAbsolutePath()));
                }
            }

            // Runs only while the image step is open. Once it is marked done, saved photos are no
            // longer rebuilt into the grid.
            if (!etapas.getAnexarImagem() && imagensSalvas.getImagens() != null) {

                // Ends true only when at least one photo is saved and every one is marked sent.
                // For example, three saved photos with one unsent give false, so the image step
                // stays open.
                boolean fotosEnviadas = true;

                if (this.imagensSalvas.getImagens().size() <= 0) {
                    fotosEnviadas = false;
                }

                for (ImagemSalva caminho : this.imagensSalvas.getImagens()) {

                    if (!caminho.isEnviada()) {
                        fotosEnviadas = false;
                    }

                    // Entries stored as the literal text "null" are skipped.
                    if (!caminho.getCaminho().equalsIgnoreCase("null")) {
                        File imagem = ImagemUtil.obterArquivo(caminho.getCaminho());

                        if (imagem != null) {

                            boolean permitido = true;

                            // Matching by file name keeps a second onStart from adding the same
                            // photo twice.
                            for (FotoFechamento temp : this.imagens) {
                                if (temp.getArquivo().getName().equals(imagem.getName())) {
                                    permitido = false;
                                    break;
                                }
                            }

                            if (permitido) {

                                String tipo;
                                // The type is the part of the file name before the first
                                // underscore. For example, "TIPO_123.jpg" gives "TIPO".
                                if (imagem.getName().split("_").length >= 1) {
                                    tipo = imagem.getName().split("_")[0];
                                } else {
                                    tipo = "PADRAO";
                                }

                                this.imagens.add(new FotoFechamento(imagem, tipo, caminho.isEnviada()));
                                this.tiposFotosAdicionadas.add(tipo);

                                String caminhoImagem = caminho.getCaminho();

                                // inSampleSize 4 decodes at a quarter of the width and height to
                                // save memory. The result is then scaled to an 80x80 tile.
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inSampleSize = 4;
                                Bitmap image = BitmapFactory.decodeFile(caminhoImagem, options);
                                final Bitmap fotoDocumento = Bitmap.createScaledBitmap(image, 80, 80, true);

                                adicionarPreviewImagem(fotoDocumento, quantidadeImagens);

                                quantidadeImagens++;

                                if (quantidadeImagens >= maxImagens) {
                                    addImageDocumento.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }

                // When every photo has been sent, the flow stops holding the photo card open.
                if (fotosEnviadas) {
                    this.tirandoFoto = false;
                }

                this.etapas.setAnexarImagem(fotosEnviadas);
                this.salvarEtapas();
            }

        }
    }

    /**
     * Writes the signature file path into ImagensSalvas and saves it. Does nothing while no
     * signature file is set. It is public so other code can call it after a signature is captured.
     */
    public void salvarCaminhoAssinatura() {

        if (assinatura != null) {
            this.imagensSalvas.setCaminhoAssinatura(assinatura.getAbsolutePath());
            this.salvarImagensSalvas();
        }

    }

    private void salvarImagensSalvas() {

        ImagensSalvasRepository.salvar(this.imagensSalvas);

    }

    /**
     * Saves every record before leaving, including AtivarPlano, which onPause skips. It then
     * clears the keep-awake flag and navigates up to the parent activity.
     */
    @Override
    public void onBackPressed() {
        this.salvarAtendimento();
        this.salvarAtivarPlano();
        this.persistirDadosFechamento();
        this.salvarEtapas();
        this.salvarImagensSalvas();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_return, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The return item finishes directly without the explicit saves in onBackPressed, although
     * onPause still persists most records. Every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId == R.id.menu_return) {
            finish();
        }

        return true;
    }

    /**
     * Fills the closing-type spinner from the atendimento's closings and the charge spinner from
     * the sim_nao array. It restores previous selections and locks both spinners once a closing
     * has been saved. Spinner position i matches getFechamentos().get(i), because the labels are
     * added in that order.
     */
    private void configurarSpinners() {

        final List<Fechamento> fechamentoList = atendimento.getFechamentos();

        final ArrayList<String> listFechamento = new ArrayList<>();

        for (final Fechamento fechamento : fechamentoList) {

            listFechamento.add(fechamento.getDescricaoFechamento());

            // Only a closing already saved in Etapas restores the selection. The match is by
            // closing code, so position and fechamentoSelecionado point at the same entry.
            if (etapas.getFechamento()) {
                if (dadosFechamento.getCodFechamento() != null && fechamento.getCodFechamento().longValue() == dadosFechamento.getCodFechamento().longValue()) {
                    posicaoTipoFechamento = listFechamento.size() - 1;
                    fechamentoSelecionado = fechamento;
                }
            }
        }

        // Attached before the adapter, so the selection the Spinner reports after layout also
        // reaches selecionarTipoFechamento.
        this.tipoFechamento.setOnItemSelectedListener(new OnTipoFechamentoSelecionadoListener(FechInstLocaActivity.this));
        final ArrayAdapter<String> adapterTipoFechamento = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, listFechamento);
        adapterTipoFechamento.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        this.tipoFechamento.setAdapter(adapterTipoFechamento);

        if (posicaoTipoFechamento != null) {
            tipoFechamento.setSelection(posicaoTipoFechamento);
        }

        // A saved closing locks the type so it can no longer change.
        if (etapas.getFechamento() && posicaoTipoFechamento != null) {
            tipoFechamento.setSelection(posicaoTipoFechamento);
            tipoFechamento.setEnabled(false);
        }

        // A position stored in DadosFechamento wins over the one found by code. For example, a
        // saved position 2 selects item 2.
        if (dadosFechamento.getPosicaoTipoFechamento() != null) {
            tipoFechamento.setSelection(dadosFechamento.getPosicaoTipoFechamento());
        }

        this.cobrancaServico.setOnItemSelectedListener(new OnCobrancaSelecionadaListener(FechInstLocaActivity.this, login.getNomeTecnico()));
        final ArrayAdapter<String> adapterCobrancaServico = new ArrayAdapter<>(this,
                R.layout.layout_item_simples_spinner,
                getResources().getStringArray(R.array.sim_nao));
        adapterCobrancaServico.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        this.cobrancaServico.setAdapter(adapterCobrancaServico);

        // The charge spinner is restored only when a closing type was recovered. Otherwise the
        // field becomes 0 and the spinner keeps its default.
        if(posicaoTipoFechamento != null){

            // Restoration order: the position saved in DadosFechamento, then the in-memory index,
            // then a default of 2 when getGeraCobrancaVisitaUpgradeDowngrade is false and 1 when
            // it is true.
            if (dadosFechamento.getPosicaoCobranca() != null) {
                cobrancaServicoIndex = dadosFechamento.getPosicaoCobranca();
                cobrancaServico.setSelection(cobrancaServicoIndex);

            } else if (cobrancaServicoIndex != null) {
                this.cobrancaServico.setSelection(cobrancaServicoIndex);

            } else {
                int index;
                if (!atendimento.getGeraCobrancaVisitaUpgradeDowngrade()) {
                    index = 2;
                } else {
                    index = 1;
                }
                this.cobrancaServico.setSelection(index);
            }

            // Locked only when the closing is saved and a charge position was stored with it.
            if (etapas.getFechamento() && dadosFechamento.getPosicaoCobranca() != null) {
                cobrancaServico.setEnabled(false);

            }
        }else{
            cobrancaServicoIndex = 0;
        }
    }

    /**
     * Builds the equipment autocomplete, then dismisses the fetching dialog. The source list is
     * chosen in order: the equipment carried by the PatrimonioTecnico, else the technician's stock
     * for the visit's filial when login.getIntegraSap() is on, else all of the technician's stock.
     */
    public void carregarEquipamentos(PatrimonioTecnico patrimonioTecnico) {

        if (this.equipamentosAutoComplete != null) {

            List<Equipamento> listaEquipamentos;

            if (patrimonioTecnico != null && patrimonioTecnico.getEquipamentos() != null) {
                listaEquipamentos = patrimonioTecnico.getEquipamentos();
            } else if(this.login.getIntegraSap()){
                listaEquipamentos = EquipamentoRepository.buscarPorTecnicoEFilial(this.login.getCodTecnico(), this.atendimento.getFilialSapTecnico());
            } else {
                listaEquipamentos = EquipamentoRepository.buscarPorTecnico(this.login.getCodTecnico());
            }

            this.equipamentosAdapter = new EquipamentosAutoCompleteAdapter(FechInstLocaActivity.this, android.R.layout.simple_list_item_1, listaEquipamentos);
            this.equipamentosAutoComplete.setAdapter(this.equipamentosAdapter);
            // Suggestions appear after one typed character.
            this.equipamentosAutoComplete.setThreshold(1);
            // Picking a suggestion adds it immediately instead of waiting for a separate button
            // press.
            this.equipamentosAutoComplete.setOnItemClickListener((parent, view, position, id) -> onEquipamentoItemSelecionado(parent, view, position, id));

        }


        // Any failure while dismissing is printed and ignored, so the autocomplete configured
        // above stays in place.
        try {
            if (this.dialogObtendoEquipamento != null) {
                this.dialogObtendoEquipamento.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getItem reads the position within the suggestions currently shown, which gives the
     * Equipamento the user tapped.
     */
    private void onEquipamentoItemSelecionado(AdapterView<?> parent, View view, int position, long id) {

        this.equipamentoSelecionado = this.equipamentosAdapter.getItem(position);
        adicionaEquipamentoEvent();

    }

    /**
     * Fills the preview card from in-memory state: the image-step flag, one line per equipment and
     * material from their toString, and the text currently in the observation field. For example,
     * two items give "A \nB \n". carregarPreviewFechamento does the same from saved data.
     */
    public void preencherPreview() {

        this.anexarImagemPreview.setText(
                etapas.getAnexarImagem().booleanValue() ? ConstanteEnum.SIM.getValor() : ConstanteEnum.NAO.getValor()
        );

        String equi = "";
        String mat = "";

        for (final Equipamento equipamento : equipamentos) {
            equi = equi.concat(String.format("%s \n", equipamento.toString()));
        }

        for (final Material material : materiais) {
            mat = mat.concat(String.format("%s \n", material.toString()));
        }

        equipamentosPreview.setText(equi);
        materiaisPreview.setText(mat);

        this.observacaoPreview.setText(this.obsFechamentoInsCon.getText());

    }

    /**
     * Fetches the services for the selected closing in two chained asynchronous calls: a token
     * first, then the service list for fechamentoSelecionado's code. Failures, unsuccessful
     * responses and empty bodies leave the current lists untouched and show a message. The
     * closing code is read when the token arrives, so a later type change is what gets queried.
     */
    private void buscarServicosFechamento() {

        final Call<ApiResponse> retornoToken = AutenticacaoApi.obterToken();

        retornoToken.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {

                if (!response.isSuccessful() || response.body() == null) {
                    Toast.makeText(FechInstLocaActivity.this, getString(R.string.erro_buscar_servicos), Toast.LENGTH_LONG).show();
                    return;
                }

                final Call<BuscaServicosResponse> retornoCall = BuscaServicosApi.buscarServicos(FechInstLocaActivity.this.fechamentoSelecionado.getCodFechamento(), response.body().getToken());

                retornoCall.enqueue(new Callback<BuscaServicosResponse>() {
                    @Override
                    public void onResponse(Call<BuscaServicosResponse> call, Response<BuscaServicosResponse> respostaServicos) {

                        if (!respostaServicos.isSuccessful() || respostaServicos.body() == null) {
                            Toast.makeText(FechInstLocaActivity.this, getString(R.string.erro_buscar_servicos), Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Reset first, then set true when any returned service has getIsVenda
                        // equal to "1".
                        FechInstLocaActivity.this.etapas.setSerialVenda(false);

                        final BuscaServicosResponse responseServicos = respostaServicos.body();

                        // Cleared in place because ServicosListaAdapter holds this same list.
                        FechInstLocaActivity.this.servicosDisponiveis.clear();

                        for (final Servico servico : responseServicos.getServicos()) {
                            // Every fetched service starts unselected.
                            servico.setSelecionado(false);
                            FechInstLocaActivity.this.servicosDisponiveis.add(servico);
                        }

                        for (final Servico servico : responseServicos.getServicos()) {

                            if (servico.getIsVenda().equals("1")) {
                                FechInstLocaActivity.this.etapas.setSerialVenda(true);
                                break;
                            }

                        }

                        // carregarServicos and selecionarServico index into this list, so the
                        // spinner positions follow this replacement.
                        FechInstLocaActivity.this.atendimento.setServicos(responseServicos.getServicos());

                        // Cards are refreshed before the service spinner is rebuilt from the new
                        // list.
                        FechInstLocaActivity.this.atualizarBotoesEtapa();
                        FechInstLocaActivity.this.carregarServicos();



                    }

                    @Override
                    public void onFailure(Call<BuscaServicosResponse> call, Throwable t) {
                        Toast.makeText(FechInstLocaActivity.this, getString(R.string.erro_buscar_servicos), Toast.LENGTH_LONG).show();
                    }
                });
            }



            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Toast.makeText(FechInstLocaActivity.this, getString(R.string.erro_buscar_servicos), Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Shows the saved closing read-only. It reselects the saved type by description, restores the
     * charge position when the closing charges visits, and locks both spinners. It then reloads
     * equipment and materials and shows the saved observation. Each block has its own try, so a
     * failure in one still lets the others fill the card.
     */
    public void carregarPreviewFechamento() {

        try {
            // With no match, an empty Fechamento stands in. If no closing code was saved, the
            // unboxing throws and the catch skips the spinner restoration.
            Fechamento f = new Fechamento();
            for (final Fechamento fech : this.atendimento.getFechamentos()) {
                if (fech.getCodFechamento().longValue() == this.dadosFechamento.getCodFechamento().longValue()) {
                    f = fech;
                    break;
                }
            }

            int index;

            // Stops at the first spinner label equal to the closing's description.
            for (index = 0; index < tipoFechamento.getAdapter().getCount(); index++) {
                if (tipoFechamento.getAdapter().getItem(index).toString().equals(f.getDescricaoFechamento())) {
                    break;
                }
            }

            tipoFechamento.setSelection(index);

            // The charge position is only restored for closings that charge visits.
            if (f.getGeraCobrancaVisita()) {
                cobrancaServico.setSelection(this.dadosFechamento.getPosicaoCobranca());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        tipoFechamento.setEnabled(false);
        cobrancaServico.setEnabled(false);

        try {

            this.anexarImagemPreview.setText(
                    etapas.getAnexarImagem().booleanValue() ? ConstanteEnum.SIM.getValor() : ConstanteEnum.NAO.getValor()
            );

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            // Without the getIntegraSap flag, the saved movements hold only codes. The full
            // objects are therefore re-read from the repositories by code.
            if (!this.login.getIntegraSap()) {

                long[] codProdutos;

                if (dadosFechamento.getMovimentacaoEquipamentos() != null) {

                    codProdutos = new long[dadosFechamento.getMovimentacaoEquipamentos().size()];

                    for (int i = 0; i < codProdutos.length; i++) {
                        codProdutos[i] = dadosFechamento.getMovimentacaoEquipamentos().get(i).getCodProduto();
                    }

                    this.equipamentos = EquipamentoRepository.buscarPorCodigos(codProdutos);

                }

                long[] codMateriaiss;

                if (dadosFechamento.getMovimentacaoMateriais() != null) {

                    codMateriaiss = new long[dadosFechamento.getMovimentacaoMateriais().size()];

                    for (int i = 0; i < codMateriaiss.length; i++) {
                        codMateriaiss[i] = dadosFechamento.getMovimentacaoMateriais().get(i).getCodMaterial();
                    }

                    this.materiais = MaterialDao.buscarPorCodigos(codMateriaiss);

                    // Quantities come back from the saved movements by matching codMaterial. For
                    // example, a movement {codMaterial 10, quantidade 3} gives material 10 a
                    // quantity of 3.
                    for (final Material material : this.materiais) {
                        for (final MovimentacaoMaterial temp : dadosFechamento.getMovimentacaoMateriais()) {
                            if (temp.getCodMaterial().longValue() == material.getCodMaterial().longValue()) {
                                material.setQuantidadeMaterial(temp.getQuantidade());
                                break;
                            }
                        }
                    }

                }

            } else {

                // With the getIntegraSap flag, the complete objects are stored in DadosFechamento
                // and used directly.
                this.equipamentos = dadosFechamento.getEquipamentos();
                this.materiais = dadosFechamento.getMateriais();

            }

            String equi = "";
            String mat = "";

            for (final Equipamento equipamento : this.equipamentos) {
                equi = equi.concat(String.format("%s \n", equipamento.toString()));
            }

            for (final Material material : this.materiais) {
                mat = mat.concat(String.format("%s \n", material.toString()));
            }

            this.equipamentosPreview.setText(equi);
            this.materiaisPreview.setText(mat);

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            this.observacaoPreview.setText(this.dadosFechamento.getObservacao());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Starts the camera for a photo of the given type. The file is created and appended to imagens
     * and tiposFotosAdicionadas before launch, so onActivityResult finds it at index
     * quantidadeImagens. When no camera app resolves or the file cannot be created, nothing is
     * appended and nothing starts.
     */
    private void abrirCamera(String tipo) {

        this.tirandoFoto = true;

        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (pictureIntent.resolveActivity(getPackageManager()) != null) {

            File photoFile = null;

            try {
                photoFile = ImagemUtil.criarArquivoImagem(FechInstLocaActivity.this, tipo, this.atendimento.getCodContrato());
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            if (photoFile != null) {

                // The output URI goes through FileProvider, with the authority built by formatting
                // ConstanteEnum.PROVIDER with the package name.
                Uri photoURI = FileProvider.getUriForFile(
                        getApplicationContext(),
                        String.format(ConstanteEnum.PROVIDER.getValor(), getApplicationContext().getPackageName()),
                        photoFile
                );

                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                imagens.add(new FotoFechamento(photoFile, tipo));
                this.tiposFotosAdicionadas.add(tipo);

                startActivityForResult(pictureIntent, CodigoRequisicaoEnum.FOTO.getValor());

            }
        }
    }

    /**
     * Handles three result kinds. A barcode read during equipment movement, a camera photo, and a
     * gallery pick. Each accepted photo becomes a grid tile, is counted and is persisted. A
     * cancelled or failed camera result removes the entry abrirCamera appended. At the end the
     * photo card (slot 2) is always shown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        super.onActivityResult(requestCode, resultCode, resultData);

        try {

            // Parsed only while lendoCodigoBarras is set. Colons are stripped and exactly 12
            // characters are required. For example, "AA:BB:CC:DD:EE:FF" becomes 12 characters and
            // goes to MacAddressHelper.
            if (requestCode == CodigoRequisicaoEnum.COD_BARRAS.getValor() && this.lendoCodigoBarras) {

                final IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, resultData);

                if (intentResult != null && intentResult.getContents() != null) {

                    final String macAddress = intentResult.getContents().replace(":", "");

                    if (macAddress.length() == 12) {
                        MacAddressHelper.buscarPorMac(this, macAddress);
                    } else {
                        Toast.makeText(FechInstLocaActivity.this, "MAC inválido, tente novamente!", Toast.LENGTH_LONG).show();
                    }
                }

            } else {
                // Any other request keeps the flow on the photo card.
                this.tirandoFoto = true;
            }

            if (resultCode == RESULT_OK) {
                // Camera success uses the entry abrirCamera appended. With 2 tiles already
                // present, entry 2 is previewed at position 2 and the count becomes 3.
                if ((CodigoRequisicaoEnum.FOTO.getValor() == requestCode)) {
                    //TIRAR FOTO

                    File imagem = this.imagens.get(quantidadeImagens).getArquivo();

                    String caminho = imagem.getAbsolutePath();

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    Bitmap image = BitmapFactory.decodeFile(caminho, options);
                    final Bitmap fotoDocumento = Bitmap.createScaledBitmap(image, 80, 80, true);

                    adicionarPreviewImagem(fotoDocumento, quantidadeImagens);

                    quantidadeImagens++;

                    if (quantidadeImagens >= maxImagens) {
                        addImageDocumento.setVisibility(View.GONE);
                    }

                    // Recorded in ImagensSalvas so carregarImagensSalvas can rebuild the tile
                    // after the screen is recreated.
                    this.imagensSalvas.getImagens().add(new ImagemSalva(imagem));
                    this.salvarImagensSalvas();

                }

                // A gallery image is copied from its URI to a temporary file, then into a new file
                // named for its type. Every grid photo therefore lives in a file this app created.
                if ((CodigoRequisicaoEnum.GALERIA.getValor() == requestCode)) {
                    //ESCOLHEU UMA FOTO DA GALERIA

                    String tipoFinal;

                    File imagemTemp = ImagemUtil.copiarImagemGaleria(FechInstLocaActivity.this, resultData.getData(), tipoImagemSelecionada, this.atendimento.getCodContrato());

                    if (imagemTemp != null) {

                        // A blank type falls back to "PADRAO".
                        if (tipoImagemSelecionada != null && !tipoImagemSelecionada.trim().equals("")) {
                            tipoFinal = tipoImagemSelecionada;
                        } else {
                            tipoFinal = "PADRAO";
                        }

                        tipoImagemSelecionada = tipoFinal;

                        File imagem = ImagemUtil.criarArquivoImagem(FechInstLocaActivity.this, tipoFinal, atendimento.getCodContrato());

                        ImagemUtil.copiarArquivo(imagemTemp, imagem);

                        imagens.add(new FotoFechamento(imagem, tipoImagemSelecionada));
                        this.tiposFotosAdicionadas.add(tipoImagemSelecionada);

                        String caminho = imagem.getAbsolutePath();

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 4;
                        Bitmap image = BitmapFactory.decodeFile(caminho, options);
                        final Bitmap fotoDocumento = Bitmap.createScaledBitmap(image, 80, 80, true);

                        adicionarPreviewImagem(fotoDocumento, quantidadeImagens);

                        quantidadeImagens++;

                        if (quantidadeImagens >= maxImagens) {
                            addImageDocumento.setVisibility(View.GONE);
                        }

                        this.imagensSalvas.getImagens().add(new ImagemSalva(imagem));
                        this.salvarImagensSalvas();
                    }

                }

            } else {
                // Camera cancelled: drops the entry and the type added by abrirCamera, so the
                // counts stay aligned.
                if ((CodigoRequisicaoEnum.FOTO.getValor() == requestCode)) {
                    //TIRAR FOTO
                    imagens.remove(quantidadeImagens);
                    this.tiposFotosAdicionadas.remove(quantidadeImagens);
                }
            }
        } catch (Exception e) {
            // An error during a camera result drops the pending entry the same way, as long as
            // that entry exists.
            e.printStackTrace();
            if ((CodigoRequisicaoEnum.FOTO.getValor() == requestCode)) {
                //TIRAR FOTO
                if (imagens.size() > quantidadeImagens) {
                    imagens.remove(quantidadeImagens);
                    this.tiposFotosAdicionadas.remove(quantidadeImagens);
                }
            }

        }

        // Except after an equipment barcode scan, only the second slot stays visible, the same
        // slot shown everywhere tirandoFoto is set.
        if (requestCode != CodigoRequisicaoEnum.COD_BARRAS.getValor() || !this.lendoCodigoBarras) {
            FechamentoCardVisibility.applyCardVisibility(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }


    }

    /**
     * SPINNERS EVENTS
     */

    public void selecionarServico(Integer posicao) {
        // Stores the chosen service position and copies that service's id into the closing data.
        // Positions match atendimento.getServicos, which carregarServicos lists in order.
        this.posicaoServico = posicao;

        dadosFechamento.setIdServico(this.atendimento.getServicos().get(posicao).getIdServico());
    }

    /**
     * Reacts to a new closing type. It stores and persists the position, resolves the Fechamento
     * by its description, starts the service fetch, stamps the closing code into AtivarPlano and
     * refreshes the cards. atualizarBotoesEtapa runs now and again when the services arrive.
     */
    public void selecionarTipoFechamento(Integer posicao) {

        this.posicaoTipoFechamento = posicao;

        dadosFechamento.setPosicaoTipoFechamento(posicao);

        persistirDadosFechamento();

        String tipo = tipoFechamento.getItemAtPosition(posicao).toString();

        // Matching is by description, so two closings with the same text resolve to the first one.
        // When nothing matches, fechamentoSelecionado keeps its previous value.
        for (Fechamento fechamento : this.atendimento.getFechamentos()) {

            if (fechamento.getDescricaoFechamento().equals(tipo)) {
                this.fechamentoSelecionado = fechamento;
                break;
            }

        }

        buscarServicosFechamento();

        this.ativarPlano.getDadosAtivacao().setIdFechamento(this.fechamentoSelecionado.getCodFechamento());
        this.salvarAtivarPlano();

        atualizarBotoesEtapa();

    }

    /**
     * Rebuilds the service spinner from atendimento.getServicos. A new adapter and listener are
     * set each time the service list is replaced.
     */
    public void carregarServicos() {

        final List<Servico> servicoList = this.atendimento.getServicos();

        final ArrayList<String> listServico = new ArrayList<>();

        for (final Servico servico : servicoList) {
            listServico.add(servico.getDescricao());
        }

        this.servicoCobranca.setOnItemSelectedListener(new OnServicoSelecionadoListener(FechInstLocaActivity.this));
        final ArrayAdapter<String> adapterServico = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, listServico);
        adapterServico.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        this.servicoCobranca.setAdapter(adapterServico);

    }

    /**
     * Decides which card and buttons are visible from saved state, checking in order: a closing
     * code of -100 hides every card; an OS already signed shows the last slot; then the
     * concluded-installation path and finally the other closing types. In each path,
     * Etapas.getFechamento separates editing from reviewing a saved closing.
     */
    private void atualizarBotoesEtapa() {

        if (this.fechamentoSelecionado.getCodFechamento() == -100) {

            FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);

        } else if (etapas.getOsAssinada()) {

            FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE);

        } else if (FechamentoRegras.obterResultado(fechamentoSelecionado) == ResultadoAtendimento.INSTALACAO_CONCLUIDA) {

            voltarObservacaoFechamento.setVisibility(View.VISIBLE);

            if (etapas.getFechamento()) {

                carregarPreviewFechamento();

                if (this.fechamentoSelecionado.getAssinaturaDigitalObrigatoria()) {

                    if (!etapas.getAssinatura()) {

                        // Signature required and not yet given: asks for one unless a capture is
                        // active or one already exists, and shows the signature card (slot 9).
                        if (!assinaturaAtiva && !assinado) {
                            AssinaturaHelper.solicitarAssinatura(FechInstLocaActivity.this, atendimento.getCodAtendimento());
                        }

                        FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE);

                    } else {

                        // Signature done: the preview's advance button is relabelled and given its
                        // own click listener that sends the closing through enviarFechamento.
                        FechamentoCardVisibility.setNextButtonText(getString(R.string.finalziar_atendimento));
                        avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                        avancarPreviewFechamento.setOnClickListener(view -> onFinalizarComAssinaturaClick(view));
                        voltarPreviewFechamento.setVisibility(View.GONE);
                        FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);

                    }

                } else {

                    FechamentoCardVisibility.setNextButtonText(getString(R.string.finalziar_atendimento));
                    avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                    avancarPreviewFechamento.setOnClickListener(view -> onFinalizarSemAssinaturaClick(view));
                    voltarPreviewFechamento.setVisibility(View.GONE);
                    FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);

                }

            } else {

                // Entered when the contract is not awaiting installation or activation is already
                // marked. Otherwise the activation card (slot 1) is shown.
                if ((atendimento.getStatusContrato() != null &&
                        !atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor())) || etapas.getAtivarPlano()) {

                    // Pending required photos come first. Then equipment movement: SIM goes
                    // straight to the movement card (slot 4), and any other non-NAO rule asks the
                    // yes/no question (slot 3). Otherwise the flow goes to slot 7.
                    if (this.fechamentoSelecionado.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {

                        FechamentoCardVisibility.applyCardVisibility(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);

                    } else if (atendimento.getMovimentaEstoqueAtendimento() &&
                            !atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {

                        if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {

                            FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);

                        } else {

                            // Coming back from the scanner lands on the movement card instead of
                            // the question.
                            if(lendoCodigoBarras) {

                                FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);

                            } else {

                                FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);

                            }

                        }

                    } else {

                        FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);

                    }

                } else {

                    FechamentoCardVisibility.applyCardVisibility(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);

                }

                // Twelve positional button flags. Compared with the non-concluded path, this one
                // hides the seventh and shows the eighth.
                FechamentoCardVisibility.applyButtonVisibility(
                        View.VISIBLE,
                        View.VISIBLE,
                        View.VISIBLE,
                        View.VISIBLE,
                        View.VISIBLE,
                        View.VISIBLE,
                        View.GONE,
                        View.VISIBLE,
                        View.VISIBLE,
                        View.VISIBLE,
                        View.GONE,
                        View.VISIBLE
                );

                FechamentoCardVisibility.setNextButtonText(getString(R.string.avancar));
                avancarPreviewFechamento.setCompoundDrawables(null, null, getDrawable(R.drawable.icone_botao_prosseguir_24px), null);

            }

        } else {

            // Other closing types, not yet saved: tirandoFoto chooses between the photo card and
            // slot 7. The advance button already reads as the finalize label.
            if (!etapas.getFechamento()) {

                if (!tirandoFoto) {

                    FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);

                } else {

                    FechamentoCardVisibility.applyCardVisibility(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);

                }

                FechamentoCardVisibility.applyButtonVisibility(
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

                FechamentoCardVisibility.setNextButtonText(getString(R.string.finalziar_atendimento));
                avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);

            } else {

                // Saved but not signed: preview, with the advance button sending directly.
                if (!etapas.getOsAssinada()) {

                    carregarPreviewFechamento();

                    FechamentoCardVisibility.setNextButtonText(getString(R.string.finalziar_atendimento));
                    avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                    avancarPreviewFechamento.setOnClickListener(view -> onFinalizarTipoUnicoClick(view));
                    voltarPreviewFechamento.setVisibility(View.GONE);
                    FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);

                } else {

                    FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE);

                }

            }

        }

    }

    /**
     * The three finalize handlers all send the same way. Each branch of atualizarBotoesEtapa
     * attaches its own one.
     */
    private void onFinalizarComAssinaturaClick(View view) {
        enviarFechamento();
    }

    private void onFinalizarSemAssinaturaClick(View view) {
        enviarFechamento();
    }

    private void onFinalizarTipoUnicoClick(View view) {
        enviarFechamento();
    }


    /**
     * Public entry for other code to jump straight to the read-only final preview, with the
     * advance button wired to send.
     */
    public void mostrarPreviewFinal() {
        carregarPreviewFechamento();

        FechamentoCardVisibility.setNextButtonText(getString(R.string.finalziar_atendimento));
        avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
        avancarPreviewFechamento.setOnClickListener(view -> onFinalizarPreviewClick(view));
        voltarPreviewFechamento.setVisibility(View.GONE);
        FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
    }

    /**
     * Wired by mostrarPreviewFinal as the preview's send action.
     */
    private void onFinalizarPreviewClick(View view) {
        enviarFechamento();
    }

    /**
     * The adapters keep these list instances and the activity, through which removerEquipamento
     * and removerMaterial are reachable as public callbacks.
     */
    private void configurarListas() {

        this.equipamentosLista.setAdapter(new EquipamentosListaAdapter(this.equipamentos, FechInstLocaActivity.this));
        final RecyclerView.LayoutManager layoutEquipamentos = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        this.equipamentosLista.setLayoutManager(layoutEquipamentos);

        this.materiaisLista.setAdapter(new MateriaisListaAdapter(this.materiais, FechInstLocaActivity.this));
        final RecyclerView.LayoutManager layoutMateriais = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        this.materiaisLista.setLayoutManager(layoutMateriais);

        this.servicosLista.setAdapter(new ServicosListaAdapter(this.servicosSelecionados, FechInstLocaActivity.this, this.servicosDisponiveis));
        final RecyclerView.LayoutManager layoutServicos = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        this.servicosLista.setLayoutManager(layoutServicos);

    }

    /**
     * Adds the picked equipment to the movement list. Requires a picked item and non-blank text.
     * The item is re-read from the technician's stock by codProduto and checked by
     * Functions.validaMovimentacaoEquipamento. An accepted item leaves the suggestions so it
     * cannot be added twice. A refusal is explained only when several items of the same type are
     * not allowed. The list is refreshed in every case.
     */
    @OnClick(R.id.addEquipamento)
    public void adicionaEquipamentoEvent() {

        if (this.equipamentoSelecionado != null && !this.equipamentosAutoComplete.getText().toString().trim().equals("")) {

            Long selecionado = equipamentoSelecionado.getCodProduto();

            Equipamento equipamento = EquipamentoRepository.buscarDoTecnico(this.login.getCodTecnico(), selecionado);

            if (equipamento != null) {

                boolean permiteVariasMovMesmoTipoEquip = atendimento.getRegraMovimentacao().isPermiteVariasMovMesmoTipoEquip();
                boolean permitido = Functions.validaMovimentacaoEquipamento(equipamento, this.equipamentos, permiteVariasMovMesmoTipoEquip, this.login.getIntegraSap());

                if (permitido) {

                    this.equipamentos.add(equipamento);

                    this.limparSelecaoEquipamento(this.equipamentoSelecionado);

                } else {

                    if (!permiteVariasMovMesmoTipoEquip) {
                        Functions.DialogPers(this, getString(R.string.nao_permitido_mov_equipamento_tipo), getString(R.string.btn_ok));
                    }

                }

            }

            Objects.requireNonNull(this.equipamentosLista.getAdapter());
            ((EquipamentosListaAdapter) this.equipamentosLista.getAdapter()).atualizarLista(this.equipamentos);

            Objects.requireNonNull(this.equipamentosLista.getAdapter());
            this.equipamentosLista.getAdapter().notifyDataSetChanged();

        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_selecionar_equipamento_primeiro));

        }

    }

    /**
     * Removes the equipment with the same codProduto from the movement list, returns it to the
     * autocomplete suggestions and refreshes the list. A null argument only refreshes.
     */
    public void removerEquipamento(Equipamento equipamento) {

        int index;

        if (equipamento != null) {
            for (index = 0; index < this.equipamentos.size(); index++) {
                if (this.equipamentos.get(index).getCodProduto().longValue() == equipamento.getCodProduto().longValue()) {
                    break;
                }
            }

            this.equipamentos.remove(index);
            this.devolverEquipamentoAoAdapter(equipamento);
        }

        Objects.requireNonNull(this.equipamentosLista.getAdapter());
        ((EquipamentosListaAdapter) this.equipamentosLista.getAdapter()).atualizarLista(this.equipamentos);

        Objects.requireNonNull(this.equipamentosLista.getAdapter());
        this.equipamentosLista.getAdapter().notifyDataSetChanged();

    }

    /**
     * Clearing the text matters: adicionaEquipamentoEvent refuses blank text, so the same pick
     * cannot be added again without reselecting.
     */
    private void limparSelecaoEquipamento(Equipamento equipamento) {

        this.equipamentosAdapter.remove(equipamento);
        this.equipamentosAutoComplete.setText("");

    }

    /**
     * Makes a removed item selectable again in the autocomplete.
     */
    private void devolverEquipamentoAoAdapter(Equipamento equipamento) {

        this.equipamentosAdapter.add(equipamento);

    }

    /**
     * Opens the material picker for the visit's filial. The chosen materials reach this screen
     * through getMateriais and getMateriaisLista.
     */
    @OnClick(R.id.movimentaMaterial)
    public void selecionarMaterialEvent() {

        SelecaoMaterialUtil.abrirSelecaoMaterial(this, this.atendimento.getFilialSapTecnico());

    }

    /**
     * The flag is set before launching so onActivityResult accepts the scan result.
     */
    @OnClick(R.id.abrirLeitorCodBarrasMov)
    public void abrirLeitorMovEquipEvent() {

        this.lendoCodigoBarras = true;

        LeitorCodigoBarras.iniciarLeitura(this);

    }

    private void salvarAtivarPlano() {
        AtivarPlanoRepository.salvar(ativarPlano);
    }

    public void salvarEtapas() {

        EtapasRepository.salvar(this.etapas);

    }

    public void persistirDadosFechamento() {
        DadosFechamentoRepository.salvar(this.dadosFechamento);
    }

    /**
     * Removes the material with the same codMaterial and refreshes the list. A null argument only
     * refreshes.
     */
    public void removerMaterial(Material material) {

        int index;

        if (material != null) {
            for (index = 0; index < this.materiais.size(); index++) {
                if (this.materiais.get(index).getCodMaterial().longValue() == material.getCodMaterial().longValue()) {
                    break;
                }
            }

            this.materiais.remove(index);
        }

        Objects.requireNonNull(this.materiaisLista.getAdapter());
        ((MateriaisListaAdapter) this.materiaisLista.getAdapter()).atualizarLista(this.materiais);

        Objects.requireNonNull(this.materiaisLista.getAdapter());
        this.materiaisLista.getAdapter().notifyDataSetChanged();

    }

    /**
     * BUTTONS EVENTS *
     */

    @OnClick(R.id.avancarAtivarPlano)
    public void avancarAtivarPlanoEvent() {

        // Stamps the selected closing code and clears sinalColetado before handing the activity to
        // AtivacaoDispatcher, which can reach this record through getAtivarPlano.
        this.ativarPlano.getDadosAtivacao().setIdFechamento(this.fechamentoSelecionado.getCodFechamento());
        this.ativarPlano.getDadosAtivacao().setSinalColetado("");

        AtivacaoDispatcher.ativarPlano(this, this.login);

    }

    /**
     * Leaves the photo card for slot 7 only on non-concluded closings, and always stops holding
     * the photo card open.
     */
    @OnClick(R.id.voltarImagem)
    public void voltarImagemEvent() {

        if (!FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
            FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
        }

        this.tirandoFoto = false;
    }

    /**
     * Leaves the photo card. When the closing requires photos, every required type must be
     * present. If photos exist, the progress dialog opens, the advance button hides and the photos
     * are sent. If there are none, the flow moves to stock movement. When photos are optional,
     * existing photos are sent too. Otherwise concluded installations go to movement and other
     * types go to the preview.
     */
    @OnClick(R.id.avancarImagem)
    public void avancarImagemEvent() {

        boolean permitido = ImagemUtil.possuiTiposObrigatorios(fechamentoSelecionado.getImagensFechamento(), this.tiposFotosAdicionadas);

        if (fechamentoSelecionado.getImagensConclusaoVisita() && permitido) {

            if (this.imagens.size() > 0) {
                dialogAnexarImagens.show();
                avancarImagem.setVisibility(View.GONE);

                SapDispatcher.enviarImagens(FechInstLocaActivity.this, this.login, this.atendimento, this.imagens);

            } else {
                avancarParaMovimentacao();
            }

        } else if (fechamentoSelecionado.getImagensConclusaoVisita() && !permitido) {

            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_todos_tipos_imagens));

        } else {

            if (!fechamentoSelecionado.getImagensConclusaoVisita() && this.imagens.size() > 0) {

                dialogAnexarImagens.show();
                avancarImagem.setVisibility(View.GONE);

                SapDispatcher.enviarImagens(FechInstLocaActivity.this, this.login, this.atendimento, this.imagens);

            } else {
                if (!fechamentoSelecionado.getImagensConclusaoVisita()) {

                    this.tirandoFoto = false;

                    if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {

                        avancarParaMovimentacao();

                    } else {
                        preencherPreview();

                        FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);

                    }

                } else {
                    preencherPreview();

                    FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);

                }

            }

        }

    }

    /**
     * Going back from the movement card: OPCIONAL returns to the yes/no question. Any other rule
     * returns to photos, which changes nothing when photos are not required or already done.
     */
    @OnClick(R.id.voltarEquipamento)
    public void voltarEquipamentoEvent() {
        this.lendoCodigoBarras = false;
        if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {

            FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);

        } else {

            voltarParaAnexarImagens();

        }

    }

    /**
     * Leaves equipment movement. With no equipment, no getDocEntry and the movement flag on, an
     * alert blocks. Otherwise the flow continues to materials per the rule: NAO or no stock
     * movement goes to slot 7, SIM goes to the material list (slot 6) after refreshing materials,
     * and anything else asks the material question (slot 5).
     */
    @OnClick(R.id.avancarEquipamento)
    public void avancarEquipamentoEvent() {

        if (this.equipamentos.size() < 1 && atendimento.getDocEntry() == null && dadosFechamento.isMovimentaEquipamento()) {

            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_equipamento_alert));

        } else {

            this.lendoCodigoBarras = false;

            dadosFechamento.setMovimentaEquipamento(true);

            if (!atendimento.getMovimentaEstoqueAtendimento() || atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {

                FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);

            } else {
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {


                    dadosFechamento.setMovimentaMaterial(true);

                    mostrarMovimentacaoSap();

                    FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);


                } else {


                    FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);


                }

            }

        }

    }

    /**
     * Back from materials to equipment when equipment moves, otherwise to the photo step.
     */
    @OnClick(R.id.voltarMaterial)
    public void voltarMaterialEvent() {
        if (atendimento.getMovimentaEstoqueAtendimento()) {

            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                voltarParaMovimentacaoEquipamento();
            } else {
                voltarParaAnexarImagens();
            }
        } else {
            voltarParaAnexarImagens();
        }
    }

    /**
     * Same blocking rule as for equipment: no materials, no getDocEntry and the material flag on
     * show an alert.
     */
    @OnClick(R.id.avancarMaterial)
    public void avancarMaterialEvent() {
        if (materiais.size() < 1 && atendimento.getDocEntry() == null && dadosFechamento.isMovimentaMaterial()) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_material_alert));
        } else {

            FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);


        }
    }

    /**
     * Acts only for concluded installations, stepping back to the latest movement step that
     * applies: materials, then equipment, then photos.
     */
    @OnClick(R.id.voltarObservacaoFechamento)
    public void voltarObservacaoFechamentoEvent() {
        if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
            if (atendimento.getMovimentaEstoqueAtendimento()) {
                if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    voltarParaMovimentacaoMaterial();
                } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    voltarParaMovimentacaoEquipamento();
                } else {
                    voltarParaAnexarImagens();
                }
            } else {
                voltarParaAnexarImagens();
            }

        }
    }

    /**
     * Requires a non-blank observation, then persists it. If Functions.hasExibeCobranca is true,
     * the service-charge card comes next. Otherwise concluded installations go to the preview,
     * other types go back to pending required photos first, and the rest go to the preview.
     */
    @OnClick(R.id.avancarObservacaoFechamento)
    public void avancarObservacaoFechamentoEvent() {
        if (!this.obsFechamentoInsCon.getText().toString().trim().equals("")) {

            this.dadosFechamento.setObservacao(this.obsFechamentoInsCon.getText().toString());

            persistirDadosFechamento();

            if (Functions.hasExibeCobranca(fechamentoSelecionado, atendimento)) {

                FechamentoCardVisibility.showCard(FechamentoCardVisibility.CardStep.ServicoCobrancaCard

                        .getValue());

            } else if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {

                preencherPreview();
                FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);


            } else {

                if (!etapas.getAnexarImagem() && fechamentoSelecionado.getImagensConclusaoVisita()) {

                    tirandoFoto = true;

                    FechamentoCardVisibility.applyCardVisibility(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);


                } else {
                    preencherPreview();

                    FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);

                }

            }

        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.deve_fornecer_observacao));
        }

    }

    /**
     * Copies the selected service ids into the closing data. They are written on the next
     * persistirDadosFechamento, onPause or montarESalvarDadosFechamento. Routing afterwards
     * matches the non-charge branch of avancarObservacaoFechamentoEvent.
     */
    @OnClick(R.id.avancarServico)
    public void avancarServicoEvent() {

        List<Long> servicosIds = new ArrayList<>();

        for (Servico servico : this.servicosSelecionados) {
            servicosIds.add(servico.getIdServico());
        }

        dadosFechamento.setServicosIds(servicosIds);

        if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {

            preencherPreview();

            FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);


        } else {

            if (!etapas.getAnexarImagem() && fechamentoSelecionado.getImagensConclusaoVisita()) {

                tirandoFoto = true;

                FechamentoCardVisibility.applyCardVisibility(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);


            } else {
                preencherPreview();

                FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);

            }

        }

    }

    @OnClick(R.id.voltarServico)
    public void voltarServicoEvent() {
        FechamentoCardVisibility.showCard(FechamentoCardVisibility.CardStep.ObservacaoFechamento
                .getValue());
    }

    /**
     * The helper receives the shared lists and the RecyclerView so it can change the selection in
     * place.
     */
    @OnClick(R.id.adicionarServico)
    public void adicionarServicoEvent() {
        ServicoSelecaoUtil.abrirSelecaoServico(this, fechamentoSelecionado, this.servicosDisponiveis, this.servicosSelecionados, this.servicosLista);
    }

    /**
     * Back from the preview: concluded installations return to slot 7. Other types return to
     * photos while the image step is open, and to slot 7 once it is done.
     */
    @OnClick(R.id.voltarPreviewFechamento)
    public void voltarPreviewFechamentoEvent() {

        if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
            FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);

        } else {

            if (!etapas.getAnexarImagem()) {

                tirandoFoto = true;

                FechamentoCardVisibility.applyCardVisibility(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);


            } else {
                FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);

            }

        }

    }

    /**
     * Asks for confirmation in a dialog that cannot be dismissed by tapping outside. Confirming
     * builds and saves the closing. Cancelling does nothing.
     */
    @OnClick(R.id.avancarPreviewFechamento)
    public void avancarPreviewFechamentoEvent() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(this.getString(R.string.confirmar_dados));
        builder.setMessage(this.getString(R.string.confrimar_dados_fechamento))
                .setPositiveButton(this.getString(R.string.confirmar), (dialog, which) -> onConfirmarFinalizacao(dialog, which))
                .setNegativeButton(this.getString(R.string.cancelar), (dialog, which) -> onCancelarFinalizacao(dialog, which));

        builder.create()
                .show();

    }

    private void onConfirmarFinalizacao(DialogInterface dialog, int which) {
        iniciarSalvarFechamento();
    }

    private void onCancelarFinalizacao(DialogInterface dialog, int which) {}

    /**
     * Asks for a new signature only when no capture is running.
     */
    @OnClick(R.id.assinarNovamente)
    public void assinarNovamenteEvent() {

        if (!this.assinaturaAtiva) {
            AssinaturaHelper.solicitarAssinatura(FechInstLocaActivity.this, atendimento.getCodAtendimento());
        }

    }

    /**
     * Requires a signature, then shows the progress dialog and sends the signature file.
     */
    @OnClick(R.id.finalizarAtendimento)
    public void finalizarAtendimentoEvent() {

        if (assinado) {
            dialogAnexarAssinatura.show();
            SapDispatcher.enviarAssinatura(FechInstLocaActivity.this, this.login, this.atendimento, this.assinatura);
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.deve_assinar_finalizar_atendimento));
        }

    }

    @OnClick(R.id.visualizarOS)
    public void visualizarOSEvent() {

        VisualizacaoOsUtil.visualizarOs(this, this.login, this.atendimento);

    }

    @OnClick(R.id.fecharAtendimento)
    public void fecharEvent() {
        Functions.atualizaAtendimentos(this, this.atendimento, this.login);
    }

    /**
     * Inflates a photo tile showing the type and a sent or unsent icon taken from
     * imagens.get(index). It is inserted at quantidadeImagens. Callers pass index equal to
     * quantidadeImagens before incrementing, so both positions agree.
     */
    private void adicionarPreviewImagem(Bitmap fotoDocumento, final int index) {

        View temp = LayoutInflater.from(FechInstLocaActivity.this).inflate(R.layout.preview_imagem, null);
        temp.setId(View.generateViewId());

        ImageView imageView = temp.findViewById(R.id.foto);
        ImageView icon = temp.findViewById(androidx.media.R.id.icon);
        TextView tipo = temp.findViewById(R.id.tipo);

        tipo.setText(imagens.get(index).getTipo());

        if (imagens.get(index).isEnviada()) {
            icon.setImageDrawable(getDrawable(R.drawable.ic_ok_upload));
        } else {
            icon.setImageDrawable(getDrawable(R.drawable.ic_no_upload));
        }

        imageView.setImageBitmap(fotoDocumento);

        temp.setOnClickListener(view -> onPreviewImagemClick(view));

        gridImagens.addView(temp, quantidadeImagens);// index é pra definir a pocição dentro da grade

    }

    /**
     * Finds the tapped tile's position among the grid children. This equals its index in imagens
     * because both are appended and removed in step.
     */
    private void onPreviewImagemClick(View view) {

        int i;

        for (i = 0; i < gridImagens.getChildCount(); i++) {

            final View filho = gridImagens.getChildAt(i);

            if (filho.equals(view)) {
                break;
            }

        }

        mostrarDialogoImagem(i);
    }

    /**
     * Opens a screen-sized dialog with the full photo scaled to 380x350 and a 1-based title. For
     * example, position 0 shows "Imagem <tipo>: 1". The delete button passes the same position to
     * excluirImagem.
     */
    private void mostrarDialogoImagem(final int posicao) {

        final FotoFechamento fotoFechamentoTemp = imagens.get(posicao);

        Dialog imageDialog = new Dialog(FechInstLocaActivity.this);
        View dialogView = LayoutInflater.from(FechInstLocaActivity.this).inflate(R.layout.dialog_preview_imagem, null);

        TextView titulo = dialogView.findViewById(R.id.titulo);
        titulo.setText(String.format("Imagem %s: %s", fotoFechamentoTemp.getTipo(), posicao + 1));

        Button voltar = dialogView.findViewById(R.id.voltar);
        voltar.setOnClickListener(view -> imageDialog.dismiss());

        Button excluir = dialogView.findViewById(R.id.excluir);
        excluir.setOnClickListener(view -> excluirImagem(posicao, imageDialog, view));

        ImageView image = dialogView.findViewById(R.id.imagem);

        Bitmap bitmap = BitmapFactory.decodeFile(fotoFechamentoTemp.getArquivo().getAbsolutePath());
        Bitmap compress = Bitmap.createScaledBitmap(bitmap, 380, 350, true);

        image.setImageBitmap(compress);

        imageDialog.setContentView(dialogView);

        // A dialog without a window stops with an AssertionError before any sizing is attempted.
        if ((imageDialog.getWindow()) == null) {
            throw new AssertionError();
        }

        imageDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.cinza_translucido));

        final Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);

        final int width = size.x;
        final int height = size.y;

        imageDialog.getWindow().setLayout(width, height);
        imageDialog.show();

    }

    /**
     * Deletes the photo at posicao. It drops the first saved entry with the same absolute path and
     * the first recorded occurrence of its type, then saves. It removes the tile and the list
     * entry at the same position and re-enables adding. With two photos of one type, deleting one
     * leaves one type entry, so a required type is still satisfied.
     */
    private void excluirImagem(int posicao, Dialog imageDialog, View view) {

        if (this.imagens.size() > 0) {

            int index = 0;
            boolean exclui = false;

            String imagemExcluir = this.imagens.get(posicao).getArquivo().getAbsolutePath();

            for (ImagemSalva temp : this.imagensSalvas.getImagens()) {
                if (temp.getCaminho().equals(imagemExcluir)) {
                    exclui = true;
                    break;
                }
                index++;
            }

            if (exclui) {
                this.imagensSalvas.getImagens().remove(index);
            }


            index = 0;
            exclui = false;

            String tipo = this.imagens.get(posicao).getTipo();

            for (String temp : this.tiposFotosAdicionadas) {
                if (temp.equals(tipo)) {
                    exclui = true;
                    break;
                }
                index++;
            }

            if (exclui) {
                this.tiposFotosAdicionadas.remove(index);
            }

            this.salvarImagensSalvas();

            gridImagens.removeViewAt(posicao);
            this.imagens.remove(posicao);
            quantidadeImagens--;
            addImageDocumento.setVisibility(View.VISIBLE);
        }
        imageDialog.dismiss();
    }

    /**
     * Builds the type chooser with one radio button per entry in tiposImagens. Types the closing
     * requires get the suffix " (*OBRIGATÓRIO)", which the click handlers strip back off. The
     * dialog is sized to the screen like the photo preview.
     */
    private void mostrarDialogoSelecionarImagem() {

        Dialog imageDialog = new Dialog(FechInstLocaActivity.this);
        View dialogView = LayoutInflater.from(FechInstLocaActivity.this).inflate(R.layout.dialog_selecionar_imagem, null);

        RadioGroup radioGroup = dialogView.findViewById(R.id.radioGroup);

        List<RadioButton> radioButtons = new ArrayList<>();

        for (String tipo : this.tiposImagens) {

            RadioButton radioButton = new RadioButton(FechInstLocaActivity.this);

            if (fechamentoSelecionado.getImagensFechamento() != null && fechamentoSelecionado.getImagensFechamento().size() > 0) {

                if (fechamentoSelecionado.getImagensFechamento().contains(tipo)) {
                    radioButton.setText(String.format("%s (*OBRIGATÓRIO)", tipo));
                } else {
                    radioButton.setText(tipo);
                }

            } else {
                radioButton.setText(tipo);
            }

            // RadioGroup gives the added buttons ids, which the handlers compare with
            // getCheckedRadioButtonId.
            radioGroup.addView(radioButton);
            radioButtons.add(radioButton);

        }

        dialogView.findViewById(R.id.galeria)
                .setOnClickListener(view -> onGaleriaClick(radioButtons, radioGroup, imageDialog, view));

        dialogView.findViewById(R.id.tirarFoto)
                .setOnClickListener(view -> onTirarFotoClick(radioButtons, radioGroup, imageDialog, view));

        dialogView.findViewById(R.id.cancelar)
                .setOnClickListener(view -> onFecharDialogClick(imageDialog));

        imageDialog.setContentView(dialogView);

        if ((imageDialog.getWindow()) == null) {
            throw new AssertionError();
        }

        imageDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.cinza_translucido));

        final Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);

        final int width = size.x;
        final int height = size.y;

        imageDialog.getWindow().setLayout(width, height);
        imageDialog.show();

    }

    /**
     * Requires a checked type and stores it, defaulting blank to "PADRAO", so onActivityResult
     * knows what the picked image is. The chooser combines GET_CONTENT with a PICK intent offered
     * as an extra initial option.
     */
    private void onGaleriaClick(List radioButtons, RadioGroup radioGroup, Dialog imageDialog, View view) {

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
            tipoImagemSelecionada = texto.trim().equals("") ? "PADRAO" : texto.trim();

            final Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getIntent.setType("image/*");

            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.setType("image/*");

            Intent chooserIntent = Intent.createChooser(getIntent, getString(R.string.selecione_imagem));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});

            startActivityForResult(Intent.createChooser(chooserIntent, getString(R.string.selecione_imagem)), CodigoRequisicaoEnum.GALERIA.getValor());

            imageDialog.dismiss();

        } else {
            Functions.alertInfor(radioGroup, FechInstLocaActivity.this.getString(R.string.deve_selecionar_tipo_foto));
        }

    }

    /**
     * Requires a checked type, then opens the camera for it, with blank defaulting to "PADRAO".
     */
    private void onTirarFotoClick(List radioButtons, RadioGroup radioGroup, Dialog imageDialog, View view) {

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
            this.abrirCamera(texto.trim().equals("") ? "PADRAO" : texto.trim());
            imageDialog.dismiss();
        } else {
            Functions.alertInfor(radioGroup, FechInstLocaActivity.this.getString(R.string.deve_selecionar_tipo_foto));
        }

    }

    private void onFecharDialogClick(Dialog imageDialog) {
        imageDialog.dismiss();
    }

    /**
     * The chooser opens only when the permission check reports the permissions as granted.
     */
    @OnClick(R.id.addImageDocumento)
    public void addImageDocumentoEvent(View view) {

        boolean abrirDialogo = PermissaoUtil.verificarPermissoes(this, this);

        if (abrirDialogo) {
            mostrarDialogoSelecionarImagem();
        }

    }

    /**
     * Shows the progress dialog, then posts the work to this thread's looper so the dialog can
     * draw before the build runs.
     */
    private void iniciarSalvarFechamento() {
        dialogPreviewFechamento.show();

        new Handler().post(() -> montarESalvarDadosFechamento());
    }

    /**
     * Builds the final closing data, saves it, marks the closing step done, locks the spinners,
     * then either asks for a signature or sends. It fills company, cost-centre, start-time,
     * technician and closing-code fields, the charge flag, stock movements for concluded
     * installations, and justification and observation texts that depend on the closing kind.
     */
    private void montarESalvarDadosFechamento() {
        if (this.dadosFechamento == null) {
            this.dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }

        dadosFechamento.setIdFilialSap(atendimento.getIdFilialSap());
        dadosFechamento.setCentroDeCusto(atendimento.getEnderecoContrato().getCentroDeCusto());
        dadosFechamento.setInicioAtividade(DataUtil.formatarDataEnvio(statusTecnico.getInicioAtividade()));
        dadosFechamento.setCodTecnico(login.getCodTecnico());
        dadosFechamento.setCodFechamento(fechamentoSelecionado.getCodFechamento());

        // Charge flag: a visit-charging closing that is unsolved while the visit emits
        // unproductive-visit charges gives "S". Otherwise "S" only when services were chosen. For
        // example, a solved closing with 0 services gives "N". Non-charging closings give "N".
        if (fechamentoSelecionado != null && fechamentoSelecionado.getGeraCobrancaVisita()) {
            if (!fechamentoSelecionado.isSolucionado() && atendimento.isEmiteCobrancaVisitaImprodutiva()) {
                dadosFechamento.setGeraCobranca("S");
            } else {
                dadosFechamento.setGeraCobranca((dadosFechamento.getServicosIds() != null && dadosFechamento.getServicosIds().size() > 0) ? "S" : "N");
            }
        } else {
            dadosFechamento.setGeraCobranca("N");
        }

        // Upgrade or downgrade visits with at least one equipment always charge, overriding the
        // result above.
        if (atendimento.getTipoServico().contains(TipoServicoEnum.UPGRADE_DOWNGRADE.getValor()) && equipamentos.size() >= 1) {
            dadosFechamento.setGeraCobranca("S");
        }

        if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {

            // Materials go in as full objects when getIntegraSap is on, otherwise as code and
            // quantity pairs, and the material flag stays set.
            if (dadosFechamento.isMovimentaMaterial() && !materiais.isEmpty()) {

                if (this.login.getIntegraSap()) {
                    dadosFechamento.setMateriais(materiais);
                } else {
                    final List<MovimentacaoMaterial> movimentacaoMaterials = new ArrayList<>();

                    for (final Material mat : materiais) {
                        movimentacaoMaterials.add(new MovimentacaoMaterial(mat.getCodMaterial(), mat.getQuantidadeMaterial()));
                    }

                    dadosFechamento.setMovimentacaoMateriais(movimentacaoMaterials);
                }

                dadosFechamento.setMovimentaMaterial(true);

            } else {
                dadosFechamento.setMovimentaMaterial(false);
            }

            if (dadosFechamento.isMovimentaEquipamento() && !equipamentos.isEmpty()) {

                if (this.login.getIntegraSap()) {
                    dadosFechamento.setEquipamentos(equipamentos);
                } else {
                    final List<MovimentacaoEquipamento> movimentacaoEquipamentos = new ArrayList<>();

                    for (final Equipamento equi : equipamentos) {
                        movimentacaoEquipamentos.add(new MovimentacaoEquipamento(equi.getCodProduto()));
                    }

                    dadosFechamento.setMovimentacaoEquipamentos(movimentacaoEquipamentos);
                }

                dadosFechamento.setMovimentaEquipamento(true);

            } else {
                dadosFechamento.setMovimentaEquipamento(false);
            }

        }

        // Rescheduling formats MOTIVO_REAGENDAMENTO with the existing justification and the
        // closing description, and does the same with the visit's own observation.
        if (FechamentoRegras.isReagendamento(fechamentoSelecionado)) {

            String justificativas = atendimento.getJustificativaReagendamento() != null && !atendimento.getJustificativaReagendamento().equals("") ? atendimento.getJustificativaReagendamento() : "";

            justificativas = String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO
                    .getValor(), justificativas,
                    fechamentoSelecionado.getDescricaoFechamento());

            dadosFechamento.setJustificativa(justificativas);

            String observacao = atendimento.getObservacao() == null ? "" : atendimento.getObservacao();

            observacao = String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO
                    .getValor(),
                    observacao,
                    fechamentoSelecionado.getDescricaoFechamento());

            dadosFechamento.setJustificativa(justificativas);
            dadosFechamento.setJustificativa(justificativas);
            dadosFechamento.setObservacao(observacao);

        } else if (FechamentoRegras.isAtendimentoRealizado(fechamentoSelecionado)) {

            String justificativas = atendimento.getJustificativaReagendamento() != null && !atendimento.getJustificativaReagendamento().equals("") ? atendimento.getJustificativaReagendamento() : "";

            justificativas = String.format(ConstanteEnum
                            .TECNICO_REALIZOU_ATENDIMENTO
                            .getValor(),
                    justificativas,
                    this.login.getNomeTecnico());

            dadosFechamento.setJustificativa(justificativas);

            dadosFechamento.setObservacao(this.obsFechamentoInsCon.getText().toString());

        } else {
            dadosFechamento.setJustificativa("");

            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());

        }

        // The technician's typed text is always kept separately, whatever the observation became
        // above.
        dadosFechamento.setObservacaoTecnico(this.obsFechamentoInsCon.getText().toString());

        DadosFechamentoRepository.salvar(this.dadosFechamento);

        // Once marked, atualizarBotoesEtapa and configurarSpinners treat the closing as saved and
        // keep the type locked.
        etapas.setFechamento(true);
        tipoFechamento.setEnabled(false);
        salvarEtapas();

        this.tipoFechamento.setEnabled(false);
        this.cobrancaServico.setEnabled(false);

        this.dialogPreviewFechamento.dismiss();

        // A required signature is requested unless one exists or is being captured, and the
        // signature card (slot 9) is shown. Without one, the closing is sent now.
        if (fechamentoSelecionado.getAssinaturaDigitalObrigatoria()) {

            if (!assinaturaAtiva && !assinado) {
                AssinaturaHelper.solicitarAssinatura(FechInstLocaActivity.this, atendimento.getCodAtendimento());
            }

            FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE);

        } else if (!FechamentoRegras.permiteMovimentacao(this.fechamentoSelecionado)) {

            if (this.fechamentoSelecionado.getAssinaturaDigitalObrigatoria()) {

                if (!assinaturaAtiva && !assinado) {
                    AssinaturaHelper.solicitarAssinatura(FechInstLocaActivity.this, atendimento.getCodAtendimento());
                }

                FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE);

            } else {
                enviarFechamento();
            }

        } else {
            enviarFechamento();
        }

    }

    /**
     * Shows the progress dialog and sends the current DadosFechamento with the login. The dialog
     * is reachable by the sender through getDialogFechamento.
     */
    private void enviarFechamento() {
        dialogFechamento.show();
        SapDispatcher.enviarFechamento(FechInstLocaActivity.this, this.login, this.dadosFechamento);
    }

    public void salvarAtendimento() {
        AtendimentoRepository.salvar(this.atendimento);
    }

    @OnClick(R.id.voltarTemMovimentacao)
    public void voltarTemMovimentacaoEvent() {
        voltarParaAnexarImagens();
    }

    /**
     * Back from the material question to equipment when equipment moves, otherwise to photos.
     */
    @OnClick(R.id.voltarTemMovimentacaoMaterial)
    public void voltarTemMovimentacaoMaterialEvent() {
        if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            voltarParaMovimentacaoEquipamento();
        } else {
            voltarParaAnexarImagens();
        }
    }

    /**
     * Yes sets the equipment flag and opens the list (slot 4). No clears it and moves on by the
     * material rule. With nothing checked, neither branch runs, but the data is still persisted.
     */
    @OnClick(R.id.avancarTemMovimentacao)
    public void avancarTemMovimentacaoEvent() {

        if (groupSimNao.getCheckedRadioButtonId() == simMov.getId()) {
            dadosFechamento.setMovimentaEquipamento(true);
            FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else if (groupSimNao.getCheckedRadioButtonId() == naoMov.getId()) {
            dadosFechamento.setMovimentaEquipamento(false);

            if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {

                    dadosFechamento.setMovimentaMaterial(true);

                    mostrarMovimentacaoSap();

                    FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);

                } else {

                    FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);

                }
            } else {

                FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);

            }
        }
        persistirDadosFechamento();
    }

    /**
     * Anything other than yes, including no choice, turns material movement off and goes to slot
     * 7.
     */
    @OnClick(R.id.avancarTemMovimentacaoMaterial)
    public void avancarTemMovimentacaoMaterialEvent() {
        if (groupSimNaoMaterial.getCheckedRadioButtonId() == simMovMaterial.getId()) {
            dadosFechamento.setMovimentaMaterial(true);

            mostrarMovimentacaoSap();

            FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);

        } else {
            dadosFechamento.setMovimentaMaterial(false);
            FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
        }
        persistirDadosFechamento();
    }

    /**
     * VOLTAR FOCUS
     */

    private void voltarParaMovimentacaoEquipamento() {
        // The earlier yes/no answer decides whether going back lands on the equipment list or on
        // the question.
        if (dadosFechamento.isMovimentaEquipamento()) {

            FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);

        } else {

            FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);

        }
    }

    private void voltarParaMovimentacaoMaterial() {

        // Same as for equipment: the material list when material moves, else the material
        // question.
        if (dadosFechamento.isMovimentaMaterial()) {
            FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);

        } else {

            FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);

        }

    }

    /**
     * Returns to the photo card only when photos are required and the image step is still open.
     * Otherwise the current card stays.
     */
    private void voltarParaAnexarImagens() {
        if (this.fechamentoSelecionado.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
            tirandoFoto = true;
            FechamentoCardVisibility.applyCardVisibility(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
    }

    /**
     * Starts stock movement after photos. Equipment rules are checked first, then material rules,
     * where SIM opens the list directly and other non-NAO values ask the question. Visits that do
     * not move stock get a notice and go to slot 7.
     */
    public void avancarParaMovimentacao() {

        if (atendimento.getMovimentaEstoqueAtendimento()) {

            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {

                if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamento(true);

                    FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);


                } else {

                    FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);

                }

            } else if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {

                    dadosFechamento.setMovimentaMaterial(true);

                    mostrarMovimentacaoSap();

                    FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);

                } else {

                    FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);

                }
            } else {

                FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);

            }
        } else {
            Functions.DialogPers(this, "Atendimento marcado para não movimentar estoque.", "Entendi");

            FechamentoCardVisibility.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);

        }
    }

    /**
     * When getIntegraSap is off, the progress dialog opens and materials are refreshed.
     * getDialogAtualizandoMaterial exposes that dialog to other code.
     */
    public void mostrarMovimentacaoSap() {

        if (!this.login.getIntegraSap()) {

            dialogAtualizandoMaterial.show();
            SapDispatcher.buscarMateriais(FechInstLocaActivity.this, this.login);

        }
    }

    public AtivarPlano getAtivarPlano() {
        return ativarPlano;
    }

    public Etapas getEtapas() {
        return etapas;
    }

    public Dialog getDialogAlerta() {
        return dialogAlerta;
    }

    public void setDialogAlerta(Dialog alerta) {
        this.dialogAlerta = alerta;
    }

    public Dialog getDialogAnexarAssinatura() {
        return dialogAnexarAssinatura;
    }

    public void setDialogAnexarAssinatura(Dialog alertaAnexarAssinatura) {
        this.dialogAnexarAssinatura = alertaAnexarAssinatura;
    }

    public Button getFinalizarAtendimento() {
        return finalizarAtendimento;
    }

    public Dialog getDialogAnexarImagens() {
        return dialogAnexarImagens;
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

    public Dialog getDialogFechamento() {
        return dialogFechamento;
    }

    public void setDialogFechamento(Dialog alertaFechamento) {
        this.dialogFechamento = alertaFechamento;
    }

    public void setAssinaturaAtiva(boolean assinaturaAtiva) {
        this.assinaturaAtiva = assinaturaAtiva;
    }

    public StatusTecnicoAtendimento getStatusTecnico() {
        return statusTecnico;
    }

    /**
     * Takes effect the next time the type chooser is built.
     */
    public void setTiposImagens(List<String> tiposImagens) {
        this.tiposImagens = tiposImagens;
    }

    public void setDialogPreviewFechamento(Dialog alertaPreviewFechamento) {
        this.dialogPreviewFechamento = alertaPreviewFechamento;
    }

    public Dialog getDialogAtualizandoAtendimento() {
        return dialogAtualizandoAtendimento;
    }

    public void setDialogAtualizandoAtendimento(Dialog atualizandoAtendimento) {
        this.dialogAtualizandoAtendimento = atualizandoAtendimento;
    }

    public Dialog getDialogAnexarImagensAtual() {
        return this.dialogAnexarImagens;
    }

    public void setDialogAnexarImagens(Dialog alertaAnexarImagens) {
        this.dialogAnexarImagens = alertaAnexarImagens;
    }

    public void setDialogAtualizandoMaterial(Dialog alertaAtualizandoMaterial) {
        this.dialogAtualizandoMaterial = alertaAtualizandoMaterial;
    }

    public void setAssinado(Boolean assinado) {
        this.assinado = assinado;
    }

    public ImageView getPreviewAssinatura() {
        return previewAssinatura;
    }

    public File getAssinaturaImagem() {
        return assinatura;
    }

    public void setAssinaturaImagem(File assinaturaImagem) {
        this.assinatura = assinaturaImagem;
    }

    public void setTirandoFoto(Boolean tirandoFoto) {
        this.tirandoFoto = tirandoFoto;
    }

    public void setDialogObtendoAssinatura(Dialog alertaObtendoAssinatura) {
        this.dialogObtendoAssinatura = alertaObtendoAssinatura;
    }

    public DrawerLayout getDrawer() {
        return drawer;
    }

    public void setDialogMovimentacaoSap(Dialog alertaMovimentacaoSAP) {
        this.dialogMovimentacaoSap = alertaMovimentacaoSAP;
    }

    public Login getLogin() {
        return login;
    }

    public void setDialogObtendoEquipamento(Dialog alertaObtendoEquipamento) {
        this.dialogObtendoEquipamento = alertaObtendoEquipamento;
    }

    public Dialog getDialogAtualizandoMaterial() {
        return this.dialogAtualizandoMaterial;
    }

    public RecyclerView getMateriaisLista() {
        return materiaisLista;
    }

    public EquipamentosAutoCompleteAdapter getEquipamentosAdapter() {
        return equipamentosAdapter;
    }

    /**
     * Returns the live list. Additions made through it are what removerMaterial, the preview and
     * montarESalvarDadosFechamento see.
     */
    public List<Material> getMateriais() {
        return materiais;
    }

    /**
     * Lets other code set the item that adicionaEquipamentoEvent will add.
     */
    public void setEquipamentoSelecionado(Equipamento equipamentoSelecionado) {
        this.equipamentoSelecionado = equipamentoSelecionado;
    }

    /**
     * Dismisses the alert dialog if one was set, releases the activity held by
     * FechamentoCardVisibility, and unbinds the views last.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.dialogAlerta != null) {
            this.dialogAlerta.dismiss();
        }

        FechamentoCardVisibility.clearActivity();
        this.unbinder.unbind();
    }

    public Integer getCobrancaServicoIndex() {

        return cobrancaServicoIndex != null ? cobrancaServicoIndex : 0;
    }

    /**
     * Stores the charge choice. When the stored charge flag is "N", the service id is cleared. The
     * flag is first set in montarESalvarDadosFechamento, so before that no id is cleared here.
     */
    public void setCobrancaAnterior(Integer cobrancaServicoIndex) {
        this.cobrancaServicoIndex = cobrancaServicoIndex;
        if ("N".equals(this.dadosFechamento.getGeraCobranca())) {
            this.dadosFechamento.setIdServico(null);
        }
    }
    
}

/*
 * Runs a card-by-card closing wizard for one atendimento, loaded from the code passed in the
 * Intent. onStart restores the saved Etapas, DadosFechamento and ImagensSalvas. The avancar and
 * voltar click handlers then pick the next card from the chosen Fechamento, the atendimento's
 * RegraMovimentacao (NAO, SIM or OPCIONAL for each movement kind) and flags on Etapas, and they
 * save as they go so a restart resumes mid-flow. Photos, equipment, material, customer equipment
 * and services are gathered in lists that the list adapters share. montarDadosFechamento turns
 * those lists into the DadosFechamento payload and hands it to FechamentoApiService.
 */
package br.net.rallazo.Activity.Fechamento.Suporte.Interligacao;

import android.annotation.SuppressLint;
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
import br.net.rallazo.Adapter.servico.OnServicoSelecionadoListener;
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
import java.util.Objects;

public class FechSupInterligActivity extends AppCompatActivity
        implements OnTipoFechamentoSelecionadoListener.Tela, OnCobrancaSelecionadaListener.Tela,
        OnServicoSelecionadoListener.Tela, EquipamentoClienteSelectedListener.Tela, EquipamentosListaAdapter.Tela,
        MateriaisListaAdapter.Tela, EquipamentoClienteAdapter.Tela, CadastraEquipamentoRetirada.Tela {

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.equipamentosAutoComplete)
    AutoCompleteTextView equipamentosAutoComplete;

    @BindView(R.id.equipamentosLista)
    RecyclerView equipamentosLista;

    @BindView(R.id.equipamentosClienteLista)
    RecyclerView equipamentosClienteLista;

    @BindView(R.id.materiaisLista)
    RecyclerView materiaisLista;

    @BindView(R.id.servicosLista)
    RecyclerView servicosLista;

    @BindView(R.id.assinaturaFechamentoCard)
    CardView assinaturaFechamentoCard;

    @BindView(R.id.finalizarAtendimento)
    Button finalizarAtendimento;

    //region Dados Mapeamento Card
    @BindView(R.id.dadosMapeamentoCard)
    CardView dadosMapeamentoCard;

    @BindView(R.id.dataHoraChegada)
    TextView dataHoraChegada;

    @BindView(R.id.obsFechamentoInsCon)
    EditText obsFechamentoInsCon;

    @BindView(R.id.avancarDadosMapeamento)
    Button avancarDadosMapeamento;
    //endregion

    //region Imagens fechamento card
    @BindView(R.id.imagensFechamentoCard)
    CardView imagensFechamentoCard;

    @BindView(R.id.voltarImagem)
    Button voltarImagem;

    @BindView(R.id.avancarImagem)
    Button avancarImagem;

    @BindView(R.id.addImageDocumento)
    LinearLayout addImageDocumento;

    @BindView(R.id.gridImagens)
    GridLayout gridImagens;
    //endregion

    //region Movimentacao Equipamento Card
    @BindView(R.id.temMovimentacaoEquipamentoCard)
    CardView temMovimentacaoEquipamentoCard;

    @BindView(R.id.groupSimNao)
    RadioGroup groupSimNao;

    @BindView(R.id.simMov)
    RadioButton simMov;

    @BindView(R.id.naoMov)
    RadioButton naoMov;

    @BindView(R.id.voltarTemMovimentacao)
    Button voltarTemMovimentacao;

    @BindView(R.id.avancarTemMovimentacao)
    Button avancarTemMovimentacao;
    //endregion

    //region Movimentacao Equipamento
    @BindView(R.id.movimentaEquipamentosCard)
    CardView movimentaEquipamentosCard;

    @BindView(R.id.verificarEquipamento)
    Button verificarEquipamento;

    @BindView(R.id.criarEquipamento)
    Button criarEquipamento;

    @BindView(R.id.equipamentosPreview)
    TextView equipamentosPreview;

    @BindView(R.id.avancarEquipamento)
    Button avancarEquipamento;

    /**
     * Built by carregarEquipamentos and null until that runs. The autocomplete click handler,
     * limparEquipamentoSelecionado and adicionarAoAdapter all go through it. Items are removed
     * when chosen and added back when removed from the selection, so the dropdown only offers
     * equipment that is not already selected.
     */
    private EquipamentosAutoCompleteAdapter equipamentosAdapter;
    //endregion

    //region Movimentacao Material
    @BindView(R.id.temMovimentacaoMaterialCard)
    CardView temMovimentacaoMaterialCard;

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
    //endregion

    //region Movimentacao Material
    @BindView(R.id.movimentaMateriaisCard)
    CardView movimentaMateriaisCard;

    @BindView(R.id.materiaisPreview)
    TextView materiaisPreview;

    @BindView(R.id.voltarMaterial)
    Button voltarMaterial;

    @BindView(R.id.avancarMaterial)
    Button avancarMaterial;
    //endregion

    //region Movimentacao Equipamento Cliente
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
    //endregion

    //region Movimentacao Equipamento Cliente
    @BindView(R.id.movimentaEquipamentosClienteCard)
    CardView movimentaEquipamentosClienteCard;

    @BindView(R.id.equipamentosClientePreview)
    TextView equipamentosClientePreview;

    @BindView(R.id.equipamentoCliente)
    Spinner equipamentoCliente;

    @BindView(R.id.voltarEquipamentoCliente)
    Button voltarEquipamentoCliente;

    @BindView(R.id.avancarEquipamentoCliente)
    Button avancarEquipamentoCliente;
    //endregion

    //region Card Serial/Mac fechamento
    @BindView(R.id.serialMacFechamentoCard)
    CardView serialMacFechamentoCard;

    @BindView(R.id.serialMacFechamentoInsCon)
    EditText serialMacFechamentoInsCon;

    @BindView(R.id.voltarSerialMacFechamento)
    Button voltarSerialMacFechamento;

    @BindView(R.id.avancarSerialMacFechamento)
    Button avancarSerialMacFechamento;
    //endregion

    //region Card Dados Observacao fechamento
    @BindView(R.id.observacaoFechamentoCard)
    CardView observacaoFechamentoCard;

    @BindView(R.id.voltarObservacaoFechamento)
    Button voltarObservacaoFechamento;

    @BindView(R.id.avancarObservacaoFechamento)
    Button avancarObservacaoFechamento;
    //endregion

    //region Card Servico cobranca
    @BindView(R.id.servicoCobrancaCard)
    CardView servicoCobrancaCard;

    @BindView(R.id.servicoCobrancaLayout)
    LinearLayout servicoCobrancaLayout;

    @BindView(R.id.geraCobrancaLayout)
    LinearLayout geraCobrancaLayout;

    @BindView(R.id.tipoFechamento)
    Spinner tipoFechamento;

    @BindView(R.id.cobrancaServico)
    Spinner cobrancaServico;

    @BindView(R.id.servicoCobranca)
    Spinner servicoCobranca;
    //endregion

    //region Card Preview fechamento
    @BindView(R.id.previewFechamentoCard)
    CardView previewFechamentoCard;

    @BindView(R.id.anexarImagemPreview)
    TextView anexarImagemPreview;

    @BindView(R.id.observacaoPreview)
    TextView observacaoPreview;

    @BindView(R.id.voltarPreviewFechamento)
    Button voltarPreviewFechamento;

    @BindView(R.id.avancarPreviewFechamento)
    Button avancarPreviewFechamento;
    //endregion

    //region Card Visualizar OS assinada
    @BindView(R.id.visualizarOSAssinadaCard)
    CardView visualizarOSAssinadaCard;

    @BindView(R.id.previewAssinatura)
    ImageView previewAssinatura;
    //endregion

    @BindView(R.id.drawer)
    DrawerLayout drawer;

    /**
     * Holds the photo type chosen in the dialog between abrirGaleria and the GALERIA branch of
     * onActivityResult. The result Intent carries only the picked URI, so the type has to be kept
     * here.
     */
    private String tipoImagem;
    private Atendimento atendimento;
    private Etapas etapas;
    private StatusTecnicoAtendimento statusTecnico;
    private DadosFechamento dadosFechamento;
    private Login login;
    private Equipamento equipamentoSelecionado;
    private Equipamento equipamentoClienteSelecionado;
    /**
     * Customer equipment chosen for movement. The same instance is handed to
     * EquipamentoClienteAdapter in configurarListas. It is filled by
     * adicionaEquipamentoClienteEvent and adicionarEquipamentoCliente and turned into the payload
     * in montarDadosFechamento.
     */
    private List<Equipamento> equipamentosCliente;
    private List<Material> materiaisSelecionados;
    /**
     * Technician equipment chosen for movement. It grows only through adicionaEquipamentoEvent
     * after Functions.validaMovimentacaoEquipamento accepts an item, and it shrinks through
     * removerEquipamento.
     */
    private List<Equipamento> equipamentosSelecionados;
    /**
     * The same instance is passed to ServicosListaAdapter and ServicoSelecaoUtil.
     * avancarServicoEvent reads only the getIdServico values from it.
     */
    private List<Servico> servicosSelecionados;
    /**
     * buscarServicos refills this list with clear and add instead of assigning a new list. That
     * keeps the instance already held by ServicosListaAdapter and ServicoSelecaoUtil pointing at
     * the current services.
     */
    private List<Servico> servicosDisponiveis;
    /**
     * Kept index-aligned with the children of gridImagens: adicionarPreviewImagem inserts at
     * quantidadeImagens and excluirImagem removes the same position from both. The camera path
     * adds an entry before the camera opens and removes it again if the capture does not return
     * RESULT_OK.
     */
    private List<FotoFechamento> imagens;
    private Fechamento fechamento;
    private ArrayAdapter<Equipamento> equipamentosClienteAdapter;
    private ImagensSalvas imagensSalvas;
    /**
     * Position chosen in the cobrancaServico spinner. It is restored from dadosFechamento in
     * configurarSpinnersFechamento, and getCobrancaAnterior reports 0 while it is still null.
     */
    private Integer cobrancaAnterior;

    //region Alertas
    private Dialog alertaAnexarImagens;
    private Dialog alertaAnexarAssinatura;
    private Dialog alertaFechamento;
    private Dialog alertaObtendoEquipamento;
    private Dialog alertaMovimentacaoSAP;
    private Dialog alertaObtendoMaterial;
    private Dialog alertaObtendoAssinatura;
    private Dialog alertaEquipamentosCliente;
    private Dialog alertaPreviewFechamento;
    private Dialog atualizandoAtendimento;
    //endregion

    private final int limiteImagens = 6;
    private File assinaturaImagem;
    /**
     * Count of previews in gridImagens. It is also the index where the next photo's FotoFechamento
     * is expected in imagens, which is why onActivityResult reads and removes at this index.
     */
    private int quantidadeImagens = 0;
    /**
     * Tells atualizarTelaFechamento and the back and forward handlers that the technician is on
     * the image step. In atualizarTelaFechamento it takes precedence over the movement cards.
     */
    private boolean tirandoFoto = false;
    /**
     * True once a signature file exists, restored from ImagensSalvas or set through setAssinado.
     * finalizarAtendimentoEvent refuses to send without it.
     */
    private boolean assinado = false;
    /**
     * Labels offered as radio buttons in mostrarDialogoImagem. It starts from
     * Functions.getTiposImagensPadroes and can be replaced through setTiposImagens.
     */
    private List<String> tiposImagens = Functions.getTiposImagensPadroes();
    /**
     * One type string per attached or pending photo. ImagemUtil.possuiTiposObrigatorios compares
     * it with the types the fechamento requires, and excluirImagem removes one matching entry per
     * deleted photo.
     */
    private List<String> tiposFotos;
    /**
     * Set when the barcode reader is opened. onActivityResult processes the COD_BARRAS result only
     * while it is true, and while it is true atualizarTelaFechamento prefers the equipment-list
     * pattern over the mapping card.
     */
    private boolean leitorAtivo = false;
    /**
     * Spinner position of the selected fechamento type, set from a confirmed saved code in
     * configurarSpinnersFechamento or by selecionarTipoFechamento.
     */
    private Integer posicaoFechamento;
    /**
     * True while a signature can be treated as already under way or present. solicitarAssinatura
     * is skipped when it is set, which prevents a second signature request from being opened.
     */
    private boolean assinaturaAtiva = false;
    /**
     * Marks that the customer-equipment step is active. While it is true, onActivityResult does
     * not switch tirandoFoto on and atualizarTelaFechamento shows the customer-equipment list
     * pattern.
     */
    private boolean movimentacaoEquipamentoCliente = false;
    private Unbinder unbinder;

    /**
     * Binds views and loads the login and the atendimento. All flow state that depends on
     * persisted progress is loaded in onStart, so it is refreshed every time the screen returns to
     * the foreground.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fech_sup_interlig);

        // Keeps the screen on for the whole closing flow. onBackPressed clears the flag before
        // navigating up.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        unbinder = ButterKnife.bind(this);
        setSupportActionBar(toolbar);

        login = LoginRepository.buscar();

        // A missing extra yields 0L, and the lookup result is checked immediately afterwards.
        Long codAtendimento = getIntent().getLongExtra(ConstanteEnum.COD_ATENDIMENTO.getValor(), 0L);

        atendimento = AtendimentoRepository.buscar(codAtendimento);

        // Without a usable atendimento the screen is left by navigating up as onBackPressed
        // does, but without its saves, since there is nothing to save.
        if (atendimento == null || atendimento.getCodAtendimento() == null) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            NavUtils.navigateUpFromSameTask(this);
            return;
        }

        // The lists must exist before configurarListas, because each list adapter receives these
        // exact instances and later changes are made to them in place.
        equipamentosSelecionados = new ArrayList<>();
        materiaisSelecionados = new ArrayList<>();
        servicosDisponiveis = new ArrayList<>();
        servicosSelecionados = new ArrayList<>();
        imagens = new ArrayList<>();
        equipamentosCliente = new ArrayList<>();

        configurarListas();

        tiposFotos = new ArrayList<>();

        // Both charging layouts start hidden. Only code outside this class is left to reveal them,
        // since nothing here sets them visible again.
        geraCobrancaLayout.setVisibility(View.GONE);

        servicoCobrancaLayout.setVisibility(View.GONE);

        criarEquipamento.setVisibility(View.VISIBLE);

        verificarEquipamento.setVisibility(View.VISIBLE);
    }

    /**
     * Runs after onCreate and again every time the activity returns, for example after the camera
     * or gallery. The order matters: etapas must be loaded before carregarImagens reads
     * getImagensAnexadas, and dadosFechamento must exist before preencherDadosChegada and
     * configurarSpinnersFechamento read from it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // ControladorEtapas is used statically throughout this class, so it is started with this
        // activity before any card handling. onDestroy calls liberar to end it.
        ControladorEtapas.iniciar(this);

        SuporteDialogs.showDialogs(this);

        SapDispatcher.sincronizarDados(this, login);

        etapas = EtapasRepository.buscar(atendimento.getCodAtendimento());

        // The first visit for an atendimento creates its Etapas and saves it right away, so later
        // steps always find a record.
        if (etapas == null) {
            etapas = new Etapas(atendimento.getCodAtendimento());

            // Indica se o contrato já não está aguardando instalação
            etapas.setAtivarPlano(atendimento.getStatusContrato() != null && !atendimento
                    .getStatusContrato()
                    .equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor()));

            salvarEtapas();
        }

        // Restores the signature and the photo thumbnails. It needs etapas to be already set.
        carregarImagens();

        dadosFechamento = DadosFechamentoRepository.buscar(atendimento.getCodAtendimento());

        // A fresh DadosFechamento is not saved here. It is first written by a step handler or by
        // onPause.
        if (dadosFechamento == null) {
            dadosFechamento =
                    new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }

        preencherDadosChegada();

        configurarSpinnersFechamento();
    }

    /**
     * Persists the atendimento, etapas, closing data, image list and signature path every time the
     * activity loses the foreground, so a process kill between steps loses at most the last
     * in-progress edit.
     */
    @Override
    protected void onPause() {
        super.onPause();
        salvarAtendimento();
        salvarEtapas();
        salvarDadosFechamento();
        salvarImagens();
        salvarAssinatura();
    }

    /**
     * Reads the saved image record for the atendimento and rebuilds the signature preview and the
     * photo grid from it. Photos are restored only while etapas says images are not yet attached,
     * and the attached flag is recomputed from the upload state of every saved entry.
     */
    private void carregarImagens() {
        imagensSalvas = ImagensSalvasRepository.buscar(atendimento.getCodAtendimento());

        if (imagensSalvas == null) {
            imagensSalvas = new ImagensSalvas(atendimento.getCodAtendimento());

            // A brand-new record has no signature or photos, so it is saved and there is nothing
            // left to rebuild.
            salvarImagens();

            return;
        }

        // The signature is restored only when a non-blank path is stored and
        // ImagemUtil.carregarArquivo returns a file. Otherwise assinado and assinaturaAtiva keep
        // their current values.
        if (imagensSalvas.getCaminhoAssinatura() != null && !imagensSalvas.getCaminhoAssinatura().trim().equals("")) {
            assinaturaImagem = ImagemUtil.obterArquivo(imagensSalvas.getCaminhoAssinatura());

            if (assinaturaImagem != null) {
                assinado = true;
                assinaturaAtiva = true;

                Bitmap preview = BitmapFactory.decodeFile(assinaturaImagem.getAbsolutePath());
                previewAssinatura.setImageBitmap(preview);
            }
        }

        // Once images are marked attached, later onStart calls do not rebuild the grid at all.
        if (!etapas.getAnexarImagem() && imagensSalvas.getImagens() != null) {
            // Starts true only when at least one image is saved, and becomes false as soon as one
            // entry is not marked enviada. Three saved images with one unsent give false, and an
            // empty list also gives false.
            boolean fotosEnviadas = imagensSalvas.getImagens().size() > 0;

            for (ImagemSalva caminho : imagensSalvas.getImagens()) {
                if (!caminho.isEnviada()) {
                    fotosEnviadas = false;
                }

                // Entries whose path is the literal text "null" are skipped.
                if (!caminho.getCaminho().equalsIgnoreCase("null")) {
                    File imagem = ImagemUtil.obterArquivo(caminho.getCaminho());

                    if (imagem == null) {
                        continue;
                    }

                    boolean permitido = true;
                    // onStart can run many times on the same instance while imagens keeps its
                    // contents, so a file whose name is already present is not added again.
                    // Without this check, every return from the camera would duplicate the
                    // restored thumbnails.
                    for (FotoFechamento temp : imagens) {
                        if (temp.getArquivo().getName().equals(imagem.getName())) {
                            permitido = false;
                            break;
                        }
                    }

                    if (!permitido) {
                        continue;
                    }

                    String tipo;
                    // The photo type is the file-name prefix before the first underscore. For
                    // example, "PADRAO_123.jpg" gives the type "PADRAO". A name made only of
                    // underscores splits into an empty array and falls back to "PADRAO".
                    if (imagem.getName().split("_").length >= 1) {
                        tipo = imagem.getName().split("_")[0];
                    } else {
                        tipo = "PADRAO";
                    }

                    imagens.add(new FotoFechamento(imagem, tipo, caminho.isEnviada()));
                    tiposFotos.add(tipo);

                    // inSampleSize 4 decodes at a quarter of the width and height to save memory.
                    // The result is then scaled to an 80×80 thumbnail.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;

                    Bitmap compressed = BitmapFactory.decodeFile(caminho.getCaminho(), options);
                    compressed = Bitmap.createScaledBitmap(compressed, 80, 80, true);

                    adicionarPreviewImagem(compressed, quantidadeImagens);

                    quantidadeImagens++;

                    if (quantidadeImagens >= limiteImagens) {
                        addImageDocumento.setVisibility(View.GONE);
                    }
                }
            }

            // Leaves the photo step when customer-equipment movement is active or every image has
            // already been sent.
            if (movimentacaoEquipamentoCliente || fotosEnviadas) {
                tirandoFoto = false;
            }

            // Attached becomes true only when every saved image was sent. The result is persisted
            // so later onStart calls skip this rebuild.
            etapas.setAnexarImagem(fotosEnviadas);

            salvarEtapas();
        }
    }

    /**
     * Writes the signature path into imagensSalvas only when a signature file exists. A null file
     * leaves any stored path untouched.
     */
    public void salvarAssinatura() {
        if (assinaturaImagem != null) {
            imagensSalvas.setCaminhoAssinatura(assinaturaImagem.getAbsolutePath());

            salvarImagens();
        }
    }

    private void salvarImagens() {
        ImagensSalvasRepository.salvar(imagensSalvas);
    }

    /**
     * Saves the same records as onPause except the signature path, clears the keep-screen-on flag,
     * then returns to the parent activity declared for this one with NavUtils.
     */
    @Override
    public void onBackPressed() {
        salvarAtendimento();
        salvarDadosFechamento();
        salvarEtapas();
        salvarImagens();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_return, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only menu_return reacts, by finishing. Returning true marks every item as handled. finish
     * skips the explicit saves of onBackPressed, but onPause still persists the state.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_return) {
            finish();
        }

        return true;
    }

    /**
     * Fills the fechamento-type spinner with descriptions in the order of
     * atendimento.getFechamentos(), so a spinner position equals an index in that list. A
     * confirmed closing locks the spinner on its saved type, and the cobranca spinner gets the
     * previous choice or a default.
     */
    private void configurarSpinnersFechamento() {
        List<Fechamento> fechamentoList = atendimento.getFechamentos();

        ArrayList<String> listFechamento = new ArrayList<>();

        for (Fechamento fechamento : fechamentoList) {
            listFechamento.add(fechamento.getDescricaoFechamento());

            // For a confirmed closing, the spinner position and this.fechamento come from the
            // saved codFechamento, so the screen returns to the type that was confirmed.
            if (etapas.getFechamento() && dadosFechamento.getCodFechamento() != null) {
                if (fechamento.getCodFechamento().longValue() == dadosFechamento.getCodFechamento().longValue()) {
                    posicaoFechamento = listFechamento.size() - 1;
                    this.fechamento = fechamento;
                }
            }
        }

        tipoFechamento.setOnItemSelectedListener(new OnTipoFechamentoSelecionadoListener(this));

        ArrayAdapter<String> adapterTipoFechamento =
                new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, listFechamento);
        adapterTipoFechamento.setDropDownViewResource(R.layout.layout_item_simples_spinner);

        tipoFechamento.setAdapter(adapterTipoFechamento);

        // Later setSelection calls override earlier ones. When a saved posicaoTipoFechamento
        // exists, it is the selection that finally stays.
        if (posicaoFechamento != null) {
            tipoFechamento.setSelection(posicaoFechamento);
        }

        if (etapas.getFechamento() && posicaoFechamento != null) {
            tipoFechamento.setSelection(posicaoFechamento);
            tipoFechamento.setEnabled(false);
        }

        if (dadosFechamento.getPosicaoTipoFechamento() != null) {
            tipoFechamento.setSelection(dadosFechamento.getPosicaoTipoFechamento());
        }

        // The cobranca listener receives the technician's name together with this activity.
        cobrancaServico.setOnItemSelectedListener(
                new OnCobrancaSelecionadaListener(this, login.getNomeTecnico()));

        ArrayAdapter<String> adapterCobrancaServico =
                new ArrayAdapter<>(
                        this,
                        R.layout.layout_item_simples_spinner,
                        getResources().getStringArray(R.array.sim_nao));
        adapterCobrancaServico.setDropDownViewResource(R.layout.layout_item_simples_spinner);

        cobrancaServico.setAdapter(adapterCobrancaServico);

        // Chooses the initial cobranca position in this order: the position saved in
        // dadosFechamento, then the in-memory cobrancaAnterior, and otherwise 1 when
        // getGeraCobrancaVisitaUpgradeDowngrade is true and 2 when it is not.
        if (dadosFechamento.getPosicaoCobranca() != null) {
            cobrancaAnterior = dadosFechamento.getPosicaoCobranca();

            cobrancaServico.setSelection(cobrancaAnterior);
        } else if (cobrancaAnterior != null) {
            cobrancaServico.setSelection(cobrancaAnterior);
        } else {
            cobrancaServico.setSelection(atendimento.getGeraCobrancaVisitaUpgradeDowngrade() ? 1 : 2);
        }

        // After confirmation, the cobranca choice is locked only if a position was saved.
        if (etapas.getFechamento() && dadosFechamento.getPosicaoCobranca() != null) {
            cobrancaServico.setEnabled(false);
        }
    }

    /**
     * Rebuilds the service spinner from atendimento.getServicos(). Its positions line up with that
     * list, which is what selecionarServico relies on when it indexes by position.
     */
    public void configurarSpinnerServicos() {
        List<Servico> servicoList = atendimento.getServicos();

        ArrayList<String> listServico = new ArrayList<>();

        for (Servico servico : servicoList) {
            listServico.add(servico.getDescricao());
        }

        servicoCobranca.setOnItemSelectedListener(new OnServicoSelecionadoListener(this));

        ArrayAdapter<String> adapterServico =
                new ArrayAdapter<>(
                        this, R.layout.layout_item_simples_spinner, listServico);
        adapterServico.setDropDownViewResource(R.layout.layout_item_simples_spinner);

        servicoCobranca.setAdapter(adapterServico);
    }

    /**
     * Requests a token first and then, inside the first callback, the services for the current
     * fechamento code using that token. this.fechamento must be set before this runs. If either
     * callback that receives a Throwable is reached, or the success check fails, a message is
     * shown and services, etapas and the screen keep their previous values.
     */
    private void buscarServicos() {
        AutenticacaoApi.obterToken()
                .enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        ApiResponse tokenResponse = response.body();

                        if (!response.isSuccessful() || tokenResponse == null) {
                            Functions.alertInfor(findViewById(R.id.drawer),
                                    getString(R.string.erro_buscar_servicos));
                            return;
                        }

                        Call<BuscaServicosResponse> retornoCall =
                                BuscaServicosApi.buscarServicos(
                                        fechamento.getCodFechamento(),
                                        tokenResponse.getToken());

                        retornoCall
                                .enqueue(new Callback<BuscaServicosResponse>() {
                                    @Override
                                    public void onResponse(
                                            Call<BuscaServicosResponse> call, Response<BuscaServicosResponse> response) {
                                        if (response.isSuccessful() && response.body() != null) {
                                            // Reset before the scan so that a sale service found
                                            // for an earlier fechamento type does not carry over.
                                            // It becomes true at the first service whose
                                            // getIsVenda equals "1".
                                            etapas.setSerialVenda(false);
                                            BuscaServicosResponse responseServicos = response.body();

                                            // Every fetched service starts unselected before it
                                            // goes into the shared list that the adapter and the
                                            // selection dialog read.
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

                                            // Replacing atendimento's services first keeps the
                                            // spinner built next and selecionarServico
                                            // working on the same list.
                                            atendimento.setServicos(responseServicos.getServicos());

                                            atualizarTelaFechamento();

                                            configurarSpinnerServicos();
                                        } else {
                                            Functions.alertInfor(findViewById(R.id.drawer),
                                                    getString(R.string.erro_buscar_servicos));
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<BuscaServicosResponse> call, Throwable t) {
                                        Functions.alertInfor(findViewById(R.id.drawer),
                                                getString(R.string.erro_buscar_servicos));
                                    }
                                });
                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        Functions.alertInfor(findViewById(R.id.drawer),
                                getString(R.string.erro_buscar_servicos));
                    }
                });

    }

    /**
     * posicao indexes atendimento.getServicos(), the same list configurarSpinnerServicos used to
     * build the spinner.
     */
    public void selecionarServico(Integer posicao) {
        dadosFechamento.setIdServico(atendimento.getServicos().get(posicao).getIdServico());
    }

    /**
     * Chooses the equipment source in this order: the equipment of the given PatrimonioTecnico,
     * otherwise the technician's stock filtered by SAP branch when SAP integration is on,
     * otherwise all of the technician's stock. It then installs the autocomplete adapter and
     * closes the loading dialog; any exception from that dismiss is printed and ignored.
     */
    public void carregarEquipamentos(PatrimonioTecnico patrimonioTecnico) {
        if (equipamentosAutoComplete != null) {
            List<Equipamento> equipamentos;

            if (patrimonioTecnico != null && patrimonioTecnico.getEquipamentos() != null)
                equipamentos = patrimonioTecnico.getEquipamentos();
            else if (login.getIntegraSap())
                equipamentos = EquipamentoRepository.buscarPorTecnicoEFilial(login.getCodTecnico(),
                        atendimento.getFilialSapTecnico());
            else equipamentos = EquipamentoRepository.buscarPorTecnico(login.getCodTecnico());

            equipamentosAdapter = new EquipamentosAutoCompleteAdapter(
                    this,
                    android.R.layout.simple_list_item_1,
                    equipamentos
            );

            equipamentosAutoComplete.setAdapter(equipamentosAdapter);
            // Suggestions appear after the first typed character.
            equipamentosAutoComplete.setThreshold(1);
            equipamentosAutoComplete.setOnItemClickListener(
                    (parent, view, position, id) ->
                            onEquipamentoSelecionado(
                                    parent,
                                    view,
                                    position,
                                    id
                            )
            );
        }

        try {
            if (alertaObtendoEquipamento != null) {
                alertaObtendoEquipamento.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picking a suggestion takes the item from the adapter at that position and immediately runs
     * the same add routine as the add button.
     */
    private void onEquipamentoSelecionado(AdapterView parent, View view,
                                          int position, long id) {
        this.equipamentoSelecionado = equipamentosAdapter.getItem(position);

        adicionaEquipamentoEvent();
    }

    /**
     * Shows the arrival time of the saved technician status, or the current time when none exists;
     * that new status is not saved here. The observation field is pre-filled only while it is
     * blank, so text typed before an onStart survives, using the saved closing observation first,
     * then the atendimento's observation, then an empty string.
     */
    private void preencherDadosChegada() {
        statusTecnico = StatusTecnicoRepository.buscar(atendimento.getCodAtendimento());

        if (statusTecnico == null) {
            statusTecnico =
                    new StatusTecnicoAtendimento(atendimento.getCodAtendimento(), DataUtil.agora());
        }

        dataHoraChegada.setText(DataUtil.formatarDataHora(statusTecnico.getInicioAtividade()));

        String s = obsFechamentoInsCon
                .getText()
                .toString()
                .trim();

        if (s.equals("")) {
            obsFechamentoInsCon.setText(
                    dadosFechamento.getObservacao() != null ? dadosFechamento.getObservacao() :
                            atendimento.getObservacao() != null ? atendimento.getObservacao() : "");
        }
    }

    /**
     * Builds the preview texts from the in-memory selections, one "item \n" line per entry. For
     * example, two selected equipments A and B give "A \nB \n". Any exception while filling the
     * lists is printed, and the observation preview is filled afterwards in all cases.
     */
    public void preencherPreview() {
        try {
            anexarImagemPreview.setText(
                    etapas.getAnexarImagem() ? ConstanteEnum.SIM.getValor() : ConstanteEnum.NAO.getValor());

            String equi = "";
            String mat = "";
            String equiCli = "";

            for (Equipamento equipamento : equipamentosSelecionados) {
                equi = equi.concat(String.format("%s \n", equipamento.toString()));
            }

            for (Material material : materiaisSelecionados) {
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

        try {
            observacaoPreview.setText(obsFechamentoInsCon.getText());
        } catch (Exception e) {
            observacaoPreview.setText(obsFechamentoInsCon.getText());
        }
    }

    /**
     * Rebuilds the preview from the persisted dadosFechamento instead of from in-memory choices,
     * so it works after a restart. Each section has its own try, so a failure in one part, such as
     * a null codFechamento, still lets the spinners be locked and the other texts be filled.
     */
    private void carregarPreviewFechamento() {
        try {
            // If no fechamento matches the saved code, an empty Fechamento is used and its
            // description is matched against the spinner items.
            Fechamento fechamento = new Fechamento();
            for (Fechamento fech : atendimento.getFechamentos()) {
                if (fech.getCodFechamento().longValue()
                    == dadosFechamento.getCodFechamento().longValue()) {
                    fechamento = fech;
                    break;
                }
            }

            int index;
            for (index = 0; index < tipoFechamento.getAdapter().getCount(); index++) {
                if (tipoFechamento.getAdapter().getItem(index).toString().equals(fechamento.getDescricaoFechamento())) {
                    break;
                }
            }
            tipoFechamento.setSelection(index);

            // The saved cobranca position is re-selected only when the fechamento generates a
            // visit charge.
            if( fechamento.getGeraCobrancaVisita()) {
                cobrancaServico.setSelection(dadosFechamento.getPosicaoCobranca());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both spinners are locked once the preview is loaded, whatever happened above.
        tipoFechamento.setEnabled(false);
        cobrancaServico.setEnabled(false);

        try {
            anexarImagemPreview.setText(
                    etapas.getAnexarImagem() ? ConstanteEnum.SIM.getValor() : ConstanteEnum.NAO.getValor());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Without SAP, only codes were saved, so full objects are reloaded from local storage.
            // An equipment entry with a null code keeps the array default of 0 in that slot.
            if (!login.getIntegraSap()) {
                if (dadosFechamento.getMovimentacaoEquipamentos() != null) {
                    long[] codProdutos = new long[dadosFechamento.getMovimentacaoEquipamentos().size()];
                    for (int i = 0; i < codProdutos.length; i++) {
                        if (dadosFechamento.getMovimentacaoEquipamentos().get(i).getCodProduto() != null) {
                            codProdutos[i] = dadosFechamento.getMovimentacaoEquipamentos().get(i).getCodProduto();
                        }
                    }

                    equipamentosSelecionados = EquipamentoRepository.buscarPorCodigos(codProdutos);
                }

                if (dadosFechamento.getMovimentacaoMateriais() != null) {
                    long[] codMateriaiss =
                            new long[dadosFechamento.getMovimentacaoMateriais().size()];
                    for (int i = 0; i < codMateriaiss.length; i++) {
                        codMateriaiss[i] = dadosFechamento.getMovimentacaoMateriais().get(i).getCodMaterial();
                    }

                    materiaisSelecionados = MaterialDao.buscarPorCodigos(codMateriaiss);

                    // Material quantities are not stored on the reloaded Material objects, so each
                    // one takes the quantity of the saved movement with the same code.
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
                // With SAP the full selected lists were stored on dadosFechamento and are reused
                // directly.
                equipamentosSelecionados = dadosFechamento.getEquipamentos();
                materiaisSelecionados = dadosFechamento.getMateriais();
            }

            String equi = "";
            String equiCli = "";
            String mat = "";

            for (Equipamento equipamento : equipamentosSelecionados) {
                equi = equi.concat(String.format("%s \n", equipamento.toString()));
            }

            for (Material material : materiaisSelecionados) {
                mat = mat.concat(String.format("%s \n", material.toString()));
            }

            // For customer equipment without SAP, the preview lists only the saved product codes.
            if (login.getIntegraSap()) {
                equipamentosCliente = dadosFechamento.getEquipamentosCliente();
                if (equipamentosCliente != null) {
                    for (Equipamento equipamento : equipamentosCliente) {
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
     * Reloads the saved preview and rebinds the preview's advance button so that a tap calls
     * enviarFechamento. setOnClickListener replaces whatever listener the button had, and the back
     * button on the preview is hidden.
     */
    public void mostrarPreviewFechamento() {
        carregarPreviewFechamento();

        ControladorEtapas.setTextoAvancarPreview(getString(R.string.finalziar_atendimento));

        avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
        avancarPreviewFechamento.setOnClickListener(
                view -> enviarFechamentoPreview(view));

        voltarPreviewFechamento.setVisibility(View.GONE);

        // The pattern with 0 only in the tenth position is the one every preview path in this
        // class uses.
        ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
    }

    private void enviarFechamentoPreview(View view) {
        enviarFechamento();
    }

    /**
     * Stores and saves the chosen position, finds the first fechamento whose description equals
     * the spinner text, then refreshes the cards and fetches the services for that fechamento. If
     * two fechamentos share a description, the earlier one in atendimento.getFechamentos() wins.
     */
    public void selecionarTipoFechamento(Integer posicao) {
        posicaoFechamento = posicao;

        dadosFechamento.setPosicaoTipoFechamento(posicao);

        salvarDadosFechamento();

        String tipo = tipoFechamento.getItemAtPosition(posicao).toString();
        Fechamento anterior = fechamento;

        for (Fechamento fechamento : atendimento.getFechamentos()) {
            if (fechamento.getDescricaoFechamento().equals(tipo)) {
                this.fechamento = fechamento;
                break;
            }
        }

        if (anterior != null && !anterior.getCodFechamento().equals(fechamento.getCodFechamento())) {
            servicosSelecionados.clear();
            Objects.requireNonNull(servicosLista.getAdapter()).notifyDataSetChanged();
        }

        atualizarTelaFechamento();

        buscarServicos();
    }

    /**
     * Picks the visible cards from the current state, checked in this order: the code -100 gets
     * the all-8 pattern, a finalized atendimento gets the pattern with 0 in the last slot, and
     * then the branches split on whether the fechamento permits movement. Within each branch, a
     * confirmed closing goes to preview or signature and an unconfirmed one returns to the step
     * the flags point at.
     */
    private void atualizarTelaFechamento() {
        if (fechamento.getCodFechamento().longValue() == -100L) {
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        } else if (etapas.getOsAssinada()) {
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0);
        } else if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            if (etapas.getFechamento()) {
                carregarPreviewFechamento();

                if (fechamento.getAssinaturaDigitalObrigatoria()) {
                    if (!etapas.getAssinatura()) {
                        // A new signature request is opened only when none is active and none has
                        // been captured, so repeated refreshes do not stack signature dialogs.
                        if (!assinaturaAtiva && !assinado) {
                            AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
                        }

                        ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8);

                    } else {
                        ControladorEtapas.setTextoAvancarPreview(getString(R.string.finalziar_atendimento));

                        avancarPreviewFechamento.setCompoundDrawables(null, null,
                                null, null);
                        // With the signature already attached, the preview's advance button sends
                        // the closing directly.
                        avancarPreviewFechamento.setOnClickListener(
                                view -> enviarComAssinatura(view));

                        voltarPreviewFechamento.setVisibility(View.GONE);

                        ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
                    }
                } else {
                    ControladorEtapas.setTextoAvancarPreview(getString(R.string.finalziar_atendimento));

                    avancarPreviewFechamento.setCompoundDrawables(null, null,
                            null, null);
                    avancarPreviewFechamento.setOnClickListener(
                            view -> enviarSemAssinatura(view));

                    voltarPreviewFechamento.setVisibility(View.GONE);

                    ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
                }
            } else {
                // An unconfirmed closing with movement shows, in order of precedence: the image
                // step while tirandoFoto is set, then the customer-equipment list, then the
                // equipment list when the barcode reader was used, and otherwise the mapping card.
                if (!tirandoFoto) {
                    if (movimentacaoEquipamentoCliente) {
                        ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
                    } else {
                        if (leitorAtivo) {
                            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8);
                        } else {
                            ControladorEtapas.setVisibilidadeCards(0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
                        }
                    }
                } else {
                    ControladorEtapas.setVisibilidadeCards(8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
                }
            }
        } else {
            if (!etapas.getFechamento()) {
                if (!tirandoFoto) {
                    // Closings without movement skip the stock steps and go to serial/MAC or
                    // observation, unless a photo is in progress.
                    if (etapas.getSerialVenda()) {
                        ControladorEtapas.mostrarCard(
                                ControladorEtapas.Card.SerialMacFechamentoCard.getId());
                    } else {
                        ControladorEtapas.mostrarCard(
                                ControladorEtapas.Card.ObservacaoFechamento.getId());
                    }
                } else {
                    ControladorEtapas.setVisibilidadeCards(8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
                }

                // The step indicators are set only in this branch, with two positions differing
                // from the rest.
                ControladorEtapas.setVisibilidadeEtapas(0, 0, 0, 0, 0,
                        0, 0, 8, 0, 0,
                        8, 0);

                ControladorEtapas.setTextoAvancarPreview(getString(R.string.finalziar_atendimento));

                avancarPreviewFechamento.setCompoundDrawables(null, null,
                        null, null);
            } else if (!etapas.getOsAssinada()) {
                carregarPreviewFechamento();

                ControladorEtapas.setTextoAvancarPreview(getString(R.string.finalziar_atendimento));

                avancarPreviewFechamento.setCompoundDrawables(null, null,
                        null, null);
                avancarPreviewFechamento.setOnClickListener(view -> enviarPorPadrao(view));

                voltarPreviewFechamento.setVisibility(View.GONE);

                ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
            } else {
                ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0);
            }
        }
    }

    /**
     * enviarComAssinatura, enviarSemAssinatura and enviarPorPadrao all just call enviarFechamento.
     * They differ only in which branch of atualizarTelaFechamento installs them as the preview
     * button's listener.
     */
    private void enviarComAssinatura(View view) {
        enviarFechamento();
    }

    private void enviarSemAssinatura(View view) {
        enviarFechamento();
    }

    private void enviarPorPadrao(View view) {
        enviarFechamento();
    }

    /**
     * Connects each RecyclerView to an adapter holding the list instances created in onCreate,
     * with a vertical LinearLayoutManager. The add and remove methods below change those lists in
     * place and then call atualizarLista and notifyDataSetChanged.
     */
    private void configurarListas() {
        EquipamentosListaAdapter adapter =
                new EquipamentosListaAdapter(equipamentosSelecionados, this);

        equipamentosLista.setAdapter(adapter);

        RecyclerView.LayoutManager layout =
                new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        equipamentosLista.setLayoutManager(layout);

        MateriaisListaAdapter materiaisListaAdapter =
                new MateriaisListaAdapter(materiaisSelecionados, this);

        materiaisLista.setAdapter(materiaisListaAdapter);

        RecyclerView.LayoutManager layoutMat =
                new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        materiaisLista.setLayoutManager(layoutMat);

        EquipamentoClienteAdapter equiClienteAdapter =
                new EquipamentoClienteAdapter(equipamentosCliente, this);

        equipamentosClienteLista.setAdapter(equiClienteAdapter);

        RecyclerView.LayoutManager equiClienteLayout =
                new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        equipamentosClienteLista.setLayoutManager(equiClienteLayout);

        // The service adapter receives both the selected list and the available list.
        ServicosListaAdapter servicosListaAdapter =
                new ServicosListaAdapter(servicosSelecionados, this, servicosDisponiveis);

        servicosLista.setAdapter(servicosListaAdapter);

        RecyclerView.LayoutManager servicoLayout =
                new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        servicosLista.setLayoutManager(servicoLayout);
    }

    /**
     * Marks the mapping step done and saves before moving on. Next comes the image card when the
     * fechamento requires visit images and they are not attached yet, and the movement sequence
     * otherwise.
     */
    @OnClick(R.id.avancarDadosMapeamento)
    public void avancarDadosMapeamentoEvent() {
        etapas.setDadosMapeamento(true);

        salvarEtapas();

        salvarDadosFechamento();

        if (fechamento.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
            ControladorEtapas.setVisibilidadeCards(8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        } else {
            avancarMovimentacao();
        }
    }

    /**
     * Going back from the image card leads to serial/MAC or observation for closings without
     * movement, and to the mapping card otherwise. It always leaves photo mode.
     */
    @OnClick(R.id.voltarImagem)
    public void voltarImagemEvent() {
        if (!FechamentoRegras.permiteMovimentacao(fechamento)) {
            if (etapas.getSerialVenda()) {
                ControladorEtapas.mostrarCard(ControladorEtapas.Card.SerialMacFechamentoCard.getId());
            } else {
                ControladorEtapas.mostrarCard(ControladorEtapas.Card.ObservacaoFechamento.getId());
            }
        } else {
            ControladorEtapas.setVisibilidadeCards(0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        }

        tirandoFoto = false;
    }

    /**
     * Checks that all required photo types are present before uploading. When images are required
     * and complete, or optional but present, it hides the advance button, shows the upload dialog
     * and sends the images through SapDispatcher. Required but incomplete shows a warning.
     * Optional with no images moves to movement or straight to the preview.
     */
    @OnClick(R.id.avancarImagem)
    public void avancarImagemEvent() {
        boolean permitido = ImagemUtil.possuiTiposObrigatorios(fechamento.getImagensFechamento(), tiposFotos);

        if (fechamento.getImagensConclusaoVisita() && permitido) {
            if (imagens.size() > 0) {
                avancarImagem.setVisibility(View.GONE);

                alertaAnexarImagens.show();

                SapDispatcher.enviarImagens(this, login, atendimento, imagens);
            } else {
                avancarMovimentacao();
            }
        } else if (fechamento.getImagensConclusaoVisita() && !permitido) {
            Functions.alertInfor(findViewById(R.id.drawer),
                    getString(R.string.voce_deve_todos_tipos_imagens));
        } else if (!fechamento.getImagensConclusaoVisita() && imagens.size() > 0) {
            avancarImagem.setVisibility(View.GONE);

            alertaAnexarImagens.show();

            SapDispatcher.enviarImagens(this, login, atendimento, imagens);
        } else if (!fechamento.getImagensConclusaoVisita()) {
            tirandoFoto = false;
            if (FechamentoRegras.permiteMovimentacao(fechamento)) {
                avancarMovimentacao();
            } else {
                preencherPreview();
                ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
            }
        } else {
            preencherPreview();
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
        }
    }

    /**
     * With equipment movement OPCIONAL, going back shows the yes/no question card in the third
     * slot. Any other rule returns to the mapping card.
     */
    @OnClick(R.id.voltarEquipamento)
    public void voltarEquipamentoEvent() {
        leitorAtivo = false;
        if (atendimento
                .getRegraMovimentacao()
                .getMovimentaEquipamento()
                .equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            ControladorEtapas.setVisibilidadeCards(8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        } else {
            voltarParaDadosMapeamento();
        }
    }

    /**
     * Needs at least one selected equipment unless the atendimento already has a docEntry. It then
     * marks equipment movement and opens the first remaining movement step that is not NAO: a SIM
     * rule opens its list directly, loading materials or customer equipment first, and OPCIONAL
     * shows its yes/no card. With none left, it goes to serial/MAC or observation.
     */
    @OnClick(R.id.avancarEquipamento)
    public void avancarEquipamentoEvent() {
        if (equipamentosSelecionados.size() < 1 && atendimento.getDocEntry() == null) {
            Functions.alertInfor(findViewById(R.id.drawer),
                    getString(R.string.movimentacao_equipamento_alert));
        } else {
            leitorAtivo = false;
            dadosFechamento.setMovimentaEquipamento(true);

            if (atendimento.getMovimentaEstoqueAtendimento() &&
                    !atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaMaterial(true);
                    abrirMovimentacaoMaterial();
                    ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8);
                } else {
                    ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8);
                }
            } else if (atendimento.getMovimentaEstoqueAtendimento() &&
                    !atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamentoCliente(true);
                    carregarEquipamentosCliente();
                    ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
                } else {
                    ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
                }
            } else {
                if (etapas.getSerialVenda()) {
                    ControladorEtapas.mostrarCard(ControladorEtapas.Card.SerialMacFechamentoCard.getId());
                } else {
                    ControladorEtapas.mostrarCard(ControladorEtapas.Card.ObservacaoFechamento.getId());
                }
            }
        }
    }

    /**
     * With material OPCIONAL, going back shows the material question card. Otherwise it returns to
     * the equipment step when that step is enabled, or to mapping.
     */
    @OnClick(R.id.voltarMaterial)
    public void voltarMaterialEvent() {
        if (atendimento.getRegraMovimentacao().getMovimentaMaterial().
                equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8);
        } else {
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                mostrarMovimentacaoEquipamento();
            } else {
                voltarParaDadosMapeamento();
            }
        }
    }

    /**
     * Needs at least one material unless a docEntry exists, then continues to customer equipment
     * or to serial/MAC and observation. When the atendimento does not move stock, an information
     * dialog is shown and the flow still advances.
     */
    @OnClick(R.id.avancarMaterial)
    public void avancarMaterialEvent() {
        if (atendimento.getMovimentaEstoqueAtendimento()) {
            if (materiaisSelecionados.size() < 1 && atendimento.getDocEntry() == null) {
                Functions.alertInfor(findViewById(R.id.drawer),
                        getString(R.string.movimentacao_material_alert));
            } else {
                if (atendimento.getMovimentaEstoqueAtendimento() &&
                        !atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                        dadosFechamento.setMovimentaEquipamentoCliente(true);
                        carregarEquipamentosCliente();
                        ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
                    } else {
                        ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
                    }
                } else {
                    if (etapas.getSerialVenda()) {
                        ControladorEtapas.mostrarCard(ControladorEtapas.Card.SerialMacFechamentoCard.getId());
                    } else {
                        ControladorEtapas.mostrarCard(ControladorEtapas.Card.ObservacaoFechamento.getId());
                    }
                }
            }
        } else {
            // The dialog does not block: the next card is chosen right after it is shown.
            Functions.DialogPers(this, "Atendimento marcado para não movimentar estoque.", "Entendi");
            if (etapas.getSerialVenda()) {
                ControladorEtapas.mostrarCard(ControladorEtapas.Card.SerialMacFechamentoCard.getId());
            } else {
                ControladorEtapas.mostrarCard(ControladorEtapas.Card.ObservacaoFechamento.getId());
            }
        }
    }

    /**
     * For UPGRADE_DOWNGRADE services the customer equipment comes from the old contract, and
     * otherwise from the current contract. The SAP lookup also needs the login and the customer
     * code.
     */
    private void abrirContrato() {
        if (atendimento.getTipoServico().equalsIgnoreCase(TipoServicoEnum.UPGRADE_DOWNGRADE.getValor())) {
            if (login.getIntegraSap()) {
                ContratoService.buscarEquipamentosClienteSap(
                        this,
                        login,
                        atendimento.getCodCliente(),
                        atendimento.getCodContratoAntigo());
            } else {
                ContratoService.buscarEquipamentosCliente(
                        atendimento.getCodContratoAntigo(), this);
            }
        } else {
            if (login.getIntegraSap()) {
                ContratoService.buscarEquipamentosClienteSap(
                        this,
                        login,
                        atendimento.getCodCliente(),
                        atendimento.getCodContrato());
            } else {
                ContratoService.buscarEquipamentosCliente(
                        atendimento.getCodContrato(),
                        this);
            }
        }
    }

    /**
     * Walks back to the last enabled movement step, checking customer equipment, then material,
     * then equipment, and falls back to mapping. Nothing happens for a fechamento that does not
     * permit movement.
     */
    @OnClick(R.id.voltarObservacaoFechamento)
    public void voltarObservacaoFechamentoEvent() {
        if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            if (atendimento.getMovimentaEstoqueAtendimento()) {
                if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    mostrarMovimentacaoEquipamentoCliente();
                } else if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    mostrarMovimentacaoMaterial();
                } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    mostrarMovimentacaoEquipamento();
                } else {
                    voltarParaDadosMapeamento();
                }
            } else {
                voltarParaDadosMapeamento();
            }
        }
    }

    /**
     * Requires a non-blank observation but stores the untrimmed text, and saves it at once. It
     * continues to the charging card when Functions.hasExibeCobranca allows, otherwise to the
     * preview for movement closings, and for the rest to the image step when required images are
     * missing.
     */
    @OnClick(R.id.avancarObservacaoFechamento)
    public void avancarObservacaoFechamentoEvent() {
        if (!obsFechamentoInsCon.getText().toString().trim().equals("")) {
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());

            salvarDadosFechamento();

            if (Functions.hasExibeCobranca(fechamento, atendimento)) {
                ControladorEtapas.mostrarCard(ControladorEtapas.Card.ServicoCobrancaCard.getId());
            } else if (FechamentoRegras.permiteMovimentacao(fechamento)) {
                preencherPreview();
                ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
            } else {
                if (!etapas.getAnexarImagem() && fechamento.getImagensConclusaoVisita()) {
                    tirandoFoto = true;

                    voltarImagem.setVisibility(View.VISIBLE);

                    ControladorEtapas.setVisibilidadeCards(8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
                } else {
                    preencherPreview();
                    ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
                }
            }
        } else {
            Functions.alertInfor(findViewById(R.id.drawer),
                    getString(R.string.deve_fornecer_observacao));
        }
    }

    /**
     * Collects the ids of the selected services in selection order into dadosFechamento;
     * montarDadosFechamento later uses them to decide geraCobranca. The card that follows is
     * chosen by the same rules as after the observation.
     */
    @OnClick(R.id.avancarServico)
    public void avancarServicoEvent() {
        List<Long> servicosIds = new ArrayList<>();

        for (Servico servico : servicosSelecionados) {
            servicosIds.add(servico.getIdServico());
        }

        dadosFechamento.setServicosIds(servicosIds);

        if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            preencherPreview();
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
        } else {
            if (!etapas.getAnexarImagem() && fechamento.getImagensConclusaoVisita()) {
                tirandoFoto = true;

                voltarImagem.setVisibility(View.VISIBLE);

                ControladorEtapas.setVisibilidadeCards(8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
            } else {
                preencherPreview();
                ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
            }
        }
    }

    /**
     * The charging card is always reached from the observation card, so going back always returns
     * there.
     */
    @OnClick(R.id.voltarServico)
    public void voltarServicoEvent() {
        ControladorEtapas.mostrarCard(
                ControladorEtapas.Card.ObservacaoFechamento.getId());
    }

    @OnClick(R.id.adicionarServico)
    public void adicionarServicoEvent() {
        ServicoSelecaoUtil.abrirSelecaoServico(this,
                fechamento,
                servicosDisponiveis,
                servicosSelecionados,
                servicosLista);
    }

    /**
     * From the preview, movement closings return to serial/MAC or observation. Other closings
     * reopen the image step if images are not attached.
     */
    @OnClick(R.id.voltarPreviewFechamento)
    public void voltarPreviewFechamentoEvent() {
        if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            if (etapas.getSerialVenda()) {
                ControladorEtapas.mostrarCard(ControladorEtapas.Card.SerialMacFechamentoCard.getId());
            } else {
                ControladorEtapas.mostrarCard(ControladorEtapas.Card.ObservacaoFechamento.getId());
            }
        } else {
            if (!etapas.getAnexarImagem()) {
                tirandoFoto = true;

                voltarImagem.setVisibility(View.VISIBLE);

                ControladorEtapas.setVisibilidadeCards(8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
            } else {
                if (etapas.getSerialVenda()) {
                    ControladorEtapas.mostrarCard(ControladorEtapas.Card.SerialMacFechamentoCard.getId());
                } else {
                    ControladorEtapas.mostrarCard(ControladorEtapas.Card.ObservacaoFechamento.getId());
                }
            }
        }
    }

    /**
     * Asks for confirmation in a dialog that cannot be dismissed by tapping outside. Only the
     * confirm button continues to iniciarSalvarFechamento, and cancel closes the dialog without
     * changes.
     */
    @OnClick(R.id.avancarPreviewFechamento)
    public void avancarPreviewFechamentoEvent() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        builder.setCancelable(false);
        builder.setTitle(getString(R.string.confirmar_dados));
        builder
                .setMessage(getString(R.string.confrimar_dados_fechamento))
                .setPositiveButton(getString(R.string.confirmar),
                        (dialog, which) ->
                                confirmarSalvarFechamento(
                                        dialog,
                                        which))
                .setNegativeButton(getString(R.string.cancelar),
                        (dialog, which) -> {
                        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void confirmarSalvarFechamento(DialogInterface dialog, int which) {
        iniciarSalvarFechamento();
    }

    /**
     * Opens a new signature request only when none is active, so repeated taps do not open
     * several.
     */
    @OnClick(R.id.assinarNovamente)
    public void assinarNovamenteEvent() {
        if (!assinaturaAtiva) {
            AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
        }
    }

    /**
     * Sends the signature file only when assinado is true, showing the upload dialog set by
     * setAlertaAnexarAssinatura. Otherwise it asks the technician to sign first.
     */
    @OnClick(R.id.finalizarAtendimento)
    public void finalizarAtendimentoEvent() {
        if (assinado) {
            alertaAnexarAssinatura.show();

            SapDispatcher.enviarAssinatura(this, login, atendimento, assinaturaImagem);
        } else {
            Functions.alertInfor(findViewById(R.id.drawer),
                    getString(R.string.deve_assinar_finalizar_atendimento));
        }
    }

    /**
     * Requires both a picked suggestion and non-blank text in the field. The equipment is re-read
     * from the technician's stock by code, and Functions.validaMovimentacaoEquipamento decides
     * whether it may join the selection, depending on whether repeated equipment types are allowed
     * and on SAP. On success it leaves the autocomplete so it cannot be picked twice.
     */
    @OnClick(R.id.addEquipamento)
    public void adicionaEquipamentoEvent() {
        boolean permitido = true;

        if (equipamentoSelecionado != null
                && !equipamentosAutoComplete.getText().toString().trim().equals("")) {
            Long selecionado = equipamentoSelecionado.getCodProduto();

            Equipamento equipamento = EquipamentoRepository.buscarDoTecnico(login.getCodTecnico(), selecionado);

            if (equipamento != null) {
                boolean permiteVariasMovMesmoTipoEquip = atendimento
                        .getRegraMovimentacao()
                        .isPermiteVariasMovMesmoTipoEquip();

                permitido = Functions.validaMovimentacaoEquipamento(equipamento,
                        equipamentosSelecionados, permiteVariasMovMesmoTipoEquip,
                        login.getIntegraSap());

                if (permitido) {
                    equipamentosSelecionados.add(equipamento);
                    limparEquipamentoSelecionado(equipamentoSelecionado);
                } else {
                    // A refusal explains itself with a dialog only when repeated types are
                    // forbidden. Any other refusal is silent.
                    if (!permiteVariasMovMesmoTipoEquip)
                        Functions.DialogPers(this,
                                getString(R.string.nao_permitido_mov_equipamento_tipo),
                                getString(R.string.btn_ok));
                }
            }

            ((EquipamentosListaAdapter) Objects.requireNonNull(equipamentosLista.getAdapter()))
                    .atualizarLista(equipamentosSelecionados);
            Objects.requireNonNull(equipamentosLista.getAdapter()).notifyDataSetChanged();
        } else {
            Functions.alertInfor(findViewById(R.id.drawer),
                    getString(R.string.voce_deve_selecionar_equipamento_primeiro));
        }
    }

    /**
     * Material selection is filtered by the technician's SAP branch.
     */
    @OnClick(R.id.movimentaMaterial)
    public void selecionarMaterialEvent() {
        SelecaoMaterialUtil.abrirSelecaoMaterial(
                this,
                atendimento.getFilialSapTecnico());
    }

    /**
     * The flag must be set before the reader opens, because onActivityResult ignores the
     * COD_BARRAS result unless it is set.
     */
    @OnClick(R.id.abrirLeitorCodBarrasMov)
    public void abrirLeitorMovEquipEvent() {
        leitorAtivo = true;
        LeitorCodigoBarras.iniciarLeitura(this);
    }

    /**
     * Offers one radio button for each entry in tiposImagens, marking the types this fechamento
     * requires with the suffix " (*OBRIGATÓRIO)". The gallery and camera handlers strip that
     * suffix back off. The dialog is sized to the full display, and a missing window is treated as
     * impossible.
     */
    private void mostrarDialogoImagem() {
        Dialog imageDialog = new Dialog(this);
        View dialogView =
                LayoutInflater.from(this).inflate(R.layout.dialog_selecionar_imagem, null);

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

            radioGroup.addView(radioButton);

            radioButtons.add(radioButton);
        }

        dialogView
                .findViewById(R.id.galeria)
                .setOnClickListener(view -> abrirGaleria(
                        radioButtons,
                        radioGroup,
                        imageDialog,
                        view));

        dialogView
                .findViewById(R.id.tirarFoto)
                .setOnClickListener(view ->
                        tirarFotoSelecionada(
                                radioButtons,
                                radioGroup,
                                imageDialog,
                                view));

        dialogView.findViewById(R.id.cancelar).setOnClickListener(view -> imageDialog.dismiss());

        imageDialog.setContentView(dialogView);

        if (imageDialog.getWindow() != null) {
            imageDialog
                    .getWindow()
                    .setBackgroundDrawable(getResources().getDrawable(R.drawable.cinza_translucido));

            Display display = getWindowManager().getDefaultDisplay();

            Point size = new Point();

            display.getSize(size);

            int width = size.x;
            int height = size.y;

            imageDialog.getWindow().setLayout(width, height);
        } else {
            throw new AssertionError();
        }

        imageDialog.show();
    }

    /**
     * Uses the label of the checked radio button, with the required suffix removed, as the photo
     * type, falling back to "PADRAO" when blank. It stores that type in tipoImagem for the result
     * and offers a chooser of GET_CONTENT and PICK image sources under the GALERIA request code.
     * With nothing checked, it warns and keeps the dialog open.
     */
    private void abrirGaleria(List radioButtons, RadioGroup radioGroup,
                              Dialog imageDialog, View view) {
        String texto = "PADRAO";

        boolean ok = false;
        for (RadioButton temp : (List<RadioButton>) radioButtons) {
            if (radioGroup.getCheckedRadioButtonId() == temp.getId()) {
                texto = temp.getText().toString()
                        .replace(" (*OBRIGATÓRIO)", "");

                ok = true;
                break;
            }
        }

        if (ok) {
            tipoImagem = texto.trim().equals("") ? "PADRAO" : texto.trim();

            Intent getIntent =
                    new Intent(Intent.ACTION_GET_CONTENT);
            getIntent.setType("image/*");

            Intent pickIntent =
                    new Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.setType("image/*");

            Intent chooserIntent =
                    Intent.createChooser(getIntent, getString(R.string.selecione_imagem));
            chooserIntent.putExtra(
                    Intent.EXTRA_INITIAL_INTENTS,
                    new Intent[]{pickIntent});

            startActivityForResult(
                    Intent.createChooser(
                            chooserIntent,
                            getString(R.string.selecione_imagem)),
                    CodigoRequisicaoEnum.GALERIA.getValor());

            imageDialog.dismiss();
        } else {
            Functions.alertInfor(radioGroup, getString(R.string.deve_selecionar_tipo_foto));
        }
    }

    /**
     * Same type resolution as the gallery path, then opens the camera for that type. With nothing
     * checked, it warns and keeps the dialog open.
     */
    private void tirarFotoSelecionada(List radioButtons, RadioGroup radioGroup,
                                      Dialog imageDialog, View view) {
        String texto = "PADRAO";

        boolean ok = false;
        for (RadioButton temp : (List<RadioButton>) radioButtons) {
            if (radioGroup.getCheckedRadioButtonId() == temp.getId()) {
                texto = temp.getText().toString()
                        .replace(" (*OBRIGATÓRIO)", "");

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

    /**
     * The photo dialog opens only when PermissaoUtil.verificarPermissoes returns true.
     */
    @OnClick(R.id.addImageDocumento)
    public void addImageDocumentoEvent(View view) {
        boolean abrirDialogo = PermissaoUtil.verificarPermissoes(this, this);

        if (abrirDialogo) {
            mostrarDialogoImagem();
        }
    }

    /**
     * Adds the equipment chosen in the spinner unless one with the same codProduto is already
     * listed, and in both cases removes it from the spinner's available items. The local selection
     * is then cleared and the list refreshed.
     */
    @OnClick(R.id.addEquipamentoCliente)
    public void adicionaEquipamentoClienteEvent() {
        equipamentoClienteSelecionado = (Equipamento) equipamentoCliente.getSelectedItem();

        if (equipamentoClienteSelecionado != null) {
            boolean add = true;

            for (Equipamento equ : equipamentosCliente) {
                if (equ.getCodProduto().longValue() == equipamentoClienteSelecionado.getCodProduto().longValue()) {
                    add = false;
                    break;
                }
            }

            if (add) {
                equipamentosCliente.add(equipamentoClienteSelecionado);
            }

            removerEquipamentoDisponivel(equipamentoClienteSelecionado);

            equipamentoClienteSelecionado = null;

            ((EquipamentoClienteAdapter) Objects.requireNonNull(equipamentosClienteLista.getAdapter()))
                    .atualizarLista(equipamentosCliente);
            Objects.requireNonNull(equipamentosClienteLista.getAdapter()).notifyDataSetChanged();
        } else {
            Functions.alertInfor(findViewById(R.id.drawer),
                    getString(R.string.voce_deve_selecionar_equipamento_primeiro));
        }
    }

    /**
     * Leaves customer-equipment mode. With an OPCIONAL rule it returns to the question card, and
     * otherwise to the last enabled earlier step.
     */
    @OnClick(R.id.voltarEquipamentoCliente)
    public void voltarEquipamentoClienteEvent() {
        movimentacaoEquipamentoCliente = false;

        if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().
                equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
        } else {
            if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().
                    equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                mostrarMovimentacaoMaterial();
            } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().
                    equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                mostrarMovimentacaoEquipamento();
            } else {
                voltarParaDadosMapeamento();
            }
        }
    }

    /**
     * Needs at least one customer equipment unless a docEntry exists. It then leaves
     * customer-equipment mode and goes to serial/MAC or observation.
     */
    @OnClick(R.id.avancarEquipamentoCliente)
    public void avancarEquipamentoClienteEvent() {
        if (equipamentosCliente.size() < 1 && atendimento.getDocEntry() == null) {
            Functions.alertInfor(findViewById(R.id.drawer),
                    getString(R.string.movimentacao_equipamento_alert));
        } else {
            movimentacaoEquipamentoCliente = false;

            if (etapas.getSerialVenda()) {
                ControladorEtapas.mostrarCard(ControladorEtapas.Card.SerialMacFechamentoCard.getId());
            } else {
                ControladorEtapas.mostrarCard(ControladorEtapas.Card.ObservacaoFechamento.getId());
            }
        }
    }

    /**
     * Inflates a thumbnail cell whose label and upload icon come from imagens at index. The cell
     * is inserted into the grid at position quantidadeImagens, which keeps grid children in the
     * same order as imagens.
     */
    @SuppressLint("InflateParams")
    private void adicionarPreviewImagem(Bitmap fotoDocumento, int index) {
        View temp =
                LayoutInflater
                        .from(this)
                        .inflate(R.layout.preview_imagem, null);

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

        gridImagens.addView(temp, quantidadeImagens);
    }

    /**
     * Finds the tapped cell's child index and uses it as the index into imagens. This depends on
     * the grid and the list staying aligned.
     */
    private void onPreviewImagemClick(View view) {
        int i;

        for (i = 0; i < gridImagens.getChildCount(); i++) {
            if (gridImagens.getChildAt(i).equals(view)) {
                break;
            }
        }

        mostrarImagemPreview(i);
    }

    /**
     * Shows the full image scaled to 380×350, with a 1-based title. For example, position 0 of
     * type PADRAO gives "Imagem PADRAO: 1". Deleting from here goes through excluirImagem with the
     * same position.
     */
    @SuppressLint("InflateParams")
    private void mostrarImagemPreview(int posicao) {
        FotoFechamento fotoFechamentoTemp = imagens.get(posicao);

        Dialog imageDialog = new Dialog(this);

        View dialogView =
                LayoutInflater
                        .from(this)
                        .inflate(R.layout.dialog_preview_imagem, null);

        final TextView titulo = dialogView.findViewById(R.id.titulo);

        titulo.setText(
                String.format(
                        "Imagem %s: %s",
                        fotoFechamentoTemp.getTipo(),
                        (posicao + 1)));

        Button voltar = dialogView.findViewById(R.id.voltar);
        voltar.setOnClickListener(view -> imageDialog.dismiss());

        Button excluir = dialogView.findViewById(R.id.excluir);
        excluir.setOnClickListener(view ->
                excluirImagem(
                        posicao,
                        imageDialog,
                        view));

        ImageView image = dialogView.findViewById(R.id.imagem);

        Bitmap compress =
                BitmapFactory.decodeFile(fotoFechamentoTemp.getArquivo().getAbsolutePath());

        compress = Bitmap.createScaledBitmap(compress, 380, 350, true);

        image.setImageBitmap(compress);

        imageDialog.setContentView(dialogView);

        if (imageDialog.getWindow() != null) {
            imageDialog
                    .getWindow()
                    .setBackgroundDrawable(getResources().getDrawable(R.drawable.cinza_translucido));

            Display display = getWindowManager().getDefaultDisplay();

            Point size = new Point();

            display.getSize(size);

            int width = size.x;
            int height = size.y;

            imageDialog.getWindow().setLayout(width, height);
        } else {
            throw new AssertionError();
        }

        imageDialog.show();
    }

    /**
     * Removes the saved-path entry whose path equals the file, then the first equal entry in
     * tiposFotos. For example, deleting one of two PADRAO photos removes one PADRAO from [PADRAO,
     * PADRAO, X], so the counts per type stay right. It saves, drops the grid cell and list entry
     * at the same position, and re-shows the add button because the count is now below the limit.
     */
    private void excluirImagem(int posicao, Dialog imageDialog, View view) {
        if (imagens.size() > 0) {
            int index = 0;
            boolean exclui = false;

            String imagemExcluir = imagens.get(posicao).getArquivo().getAbsolutePath();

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

            String tipo = imagens.get(posicao).getTipo();

            for (String temp : tiposFotos) {
                if (temp.equals(tipo)) {
                    exclui = true;
                    break;
                }

                index++;
            }

            if (exclui) {
                tiposFotos.remove(index);
            }

            salvarImagens();

            gridImagens.removeViewAt(posicao);

            imagens.remove(posicao);

            quantidadeImagens--;

            addImageDocumento.setVisibility(View.VISIBLE);
        }

        imageDialog.dismiss();
    }

    /**
     * Shows the progress dialog, then defers montarDadosFechamento to a later message on this
     * thread's queue instead of running it inside the dialog's click callback.
     */
    private void iniciarSalvarFechamento() {
        alertaPreviewFechamento.show();

        new Handler().post(() -> montarDadosFechamento());
    }

    /**
     * Turns the screen state into the payload: identifiers, charging flag, movement lists,
     * justification and observation, serial/MAC. It then saves, marks the closing confirmed, locks
     * both spinners, and either asks for a signature or sends the closing.
     */
    private void montarDadosFechamento() {
        if (dadosFechamento == null) {
            dadosFechamento =
                    new DadosFechamento(
                            atendimento.getCodAtendimento(),
                            atendimento.getIdEmpresa());
        }

        dadosFechamento.setIdFilialSap(atendimento.getIdFilialSap());
        dadosFechamento.setCentroDeCusto(atendimento.getEnderecoContrato().getCentroDeCusto());
        dadosFechamento.setInicioAtividade(DataUtil.formatarDataEnvio(statusTecnico.getInicioAtividade()));
        dadosFechamento.setCodTecnico(login.getCodTecnico());
        dadosFechamento.setCodFechamento(fechamento.getCodFechamento());

       if (fechamento != null
                && fechamento.getGeraCobrancaVisita()) {
            // An unsolved fechamento on an atendimento that emits a charge for an unproductive
            // visit always gets "S". Otherwise the charge follows the selected services: two
            // service ids give "S" and none gives "N".
            if (!fechamento.isSolucionado()
                    && atendimento.isEmiteCobrancaVisitaImprodutiva()) {
                dadosFechamento.setGeraCobranca("S");
            } else {
                dadosFechamento.setGeraCobranca(
                        (dadosFechamento.getServicosIds() != null && dadosFechamento.getServicosIds().size() > 0)
                                ? "S" : "N");
            }

        } else {
            dadosFechamento.setGeraCobranca("N");
        }

        // Each movement flag stays true only when its list is non-empty. For example, answering
        // SIM for material but selecting none ends with movimentaMaterial false. With SAP the full
        // objects are sent, and otherwise code-only movement records are sent.
        if (FechamentoRegras.permiteMovimentacao(fechamento)) {
            if (dadosFechamento.isMovimentaMaterial() && !materiaisSelecionados.isEmpty()) {
                if (login.getIntegraSap()) {
                    dadosFechamento.setMateriais(materiaisSelecionados);
                } else {
                    List<MovimentacaoMaterial> movimentacaoMaterials =
                            new ArrayList<>();

                    for (Material mat : materiaisSelecionados) {
                        movimentacaoMaterials.add(
                                new MovimentacaoMaterial(
                                        mat.getCodMaterial(),
                                        mat.getQuantidadeMaterial()));
                    }

                    dadosFechamento.setMovimentacaoMateriais(movimentacaoMaterials);
                }

                dadosFechamento.setMovimentaMaterial(true);
            } else {
                dadosFechamento.setMovimentaMaterial(false);
            }

            if (dadosFechamento.isMovimentaEquipamentoCliente() && !equipamentosCliente.isEmpty()) {
                if (login.getIntegraSap()) {
                    dadosFechamento.setEquipamentosCliente(equipamentosCliente);
                } else {
                    List<MovimentacaoEquipamento> movimentacaoEquipamentosCliente =
                            new ArrayList<>();

                    for (Equipamento equi : equipamentosCliente) {
                        // Customer equipment with both a catalog item id and a product id is sent
                        // with MAC, cost value and both ids. Anything else is sent by product code
                        // only.
                        if (equi.getIdItemCatalogo() != null && equi.getIdProduto() != null) {
                            movimentacaoEquipamentosCliente.add(
                                    new MovimentacaoEquipamento(
                                            equi.getMac(),
                                            equi.getValorCusto(),
                                            equi.getIdProduto(),
                                            equi.getIdItemCatalogo()));
                        } else {
                            movimentacaoEquipamentosCliente.add(
                                    new MovimentacaoEquipamento(equi.getCodProduto()));
                        }
                    }

                    dadosFechamento.setMovimentacaoEquipamentosCliente(movimentacaoEquipamentosCliente);
                }

                dadosFechamento.setMovimentaEquipamentoCliente(true);
            } else {
                dadosFechamento.setMovimentaEquipamentoCliente(false);
            }

            if (dadosFechamento.isMovimentaEquipamento() &&
                    !equipamentosSelecionados.isEmpty()) {
                if (login.getIntegraSap()) {
                    dadosFechamento.setEquipamentos(equipamentosSelecionados);
                } else {
                    List<MovimentacaoEquipamento> movimentacaoEquipamentos =
                            new ArrayList<>();

                    for (Equipamento equi : equipamentosSelecionados) {
                        movimentacaoEquipamentos
                                .add(new MovimentacaoEquipamento(
                                        equi.getCodProduto()));
                    }

                    dadosFechamento.setMovimentacaoEquipamentos(movimentacaoEquipamentos);
                }

                dadosFechamento.setMovimentaEquipamento(true);
            } else {
                dadosFechamento.setMovimentaEquipamento(false);
            }
        }

        // For a reagendamento, both justification and observation are rebuilt through the
        // MOTIVO_REAGENDAMENTO template with the fechamento description. The observation uses the
        // atendimento's own observation, not the typed one. For a closing done by the technician,
        // the justification template receives the technician's name, and other closings get an
        // empty justification.
        if (FechamentoRegras.isReagendamento(fechamento)) {
            String justificativa =  (atendimento.getJustificativaReagendamento() != null && !atendimento.getJustificativaReagendamento().equals(""))
                    ? atendimento.getJustificativaReagendamento()
                    : "";

            justificativa = String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(),
                    justificativa, fechamento.getDescricaoFechamento());

            dadosFechamento.setJustificativa(justificativa);

            String observacao = atendimento.getObservacao() == null ? "" : atendimento.getObservacao();

            observacao = String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(), observacao, fechamento.getDescricaoFechamento());

            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setObservacao(observacao);
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
        } else if (FechamentoRegras.isAtendimentoRealizado(fechamento)) {
            String justificativa =  (atendimento.getJustificativaReagendamento() != null && !atendimento.getJustificativaReagendamento().equals(""))
                    ? atendimento.getJustificativaReagendamento()
                    : "";

            justificativa = String.format(ConstanteEnum.TECNICO_REALIZOU_ATENDIMENTO.getValor(), justificativa, login.getNomeTecnico());

            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
        } else {
            dadosFechamento.setJustificativa("");
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
        }

        // Whatever the branch, the typed observation always goes to observacaoTecnico, and
        // serialMac is taken again from the field.
        dadosFechamento.setObservacaoTecnico(obsFechamentoInsCon.getText().toString());
        dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());

        salvarDadosFechamento();

        // Set only after the data is saved. From here on, configurarSpinnersFechamento and
        // atualizarTelaFechamento treat the closing as confirmed on every restart.
        etapas.setFechamento(true);

        tipoFechamento.setEnabled(false);
        cobrancaServico.setEnabled(false);

        salvarEtapas();

        alertaPreviewFechamento.dismiss();

        // A required digital signature takes precedence: the signature card is shown and sending
        // waits for it. Otherwise the closing is sent immediately.
        if (fechamento.getAssinaturaDigitalObrigatoria()) {
            if (!assinaturaAtiva && !assinado) {
                AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
            }

            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8);

        } else if (!FechamentoRegras.permiteMovimentacao(fechamento)) {
            if (fechamento.getAssinaturaDigitalObrigatoria()) {
                if (!assinaturaAtiva && !assinado) {
                    AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
                }

                ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8);
            } else {
                enviarFechamento();
            }
        } else {
            enviarFechamento();
        }
    }

    /**
     * Shows the dialog stored by setAlertaFechamento and hands the current dadosFechamento to
     * FechamentoApiService. The dialog must be set before this runs.
     */
    private void enviarFechamento() {
        alertaFechamento.show();
        SapDispatcher.enviarFechamento(this, login, dadosFechamento);
    }

    /**
     * Stores the spinner item at the given position as the current customer-equipment choice.
     */
    public void selecionarEquipamentoCliente(Integer position) {
        this.equipamentoClienteSelecionado = (Equipamento) equipamentoCliente.getItemAtPosition(position);
    }

    /**
     * Receives the customer's equipment that abrirContrato asked for: the spinner offers it and
     * the loading dialog closes.
     */
    public void carregarEquipamentosCliente(List<Equipamento> equipamentos) {
        equipamentoCliente.setOnItemSelectedListener(new EquipamentoClienteSelectedListener(this));
        equipamentosClienteAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, equipamentos);
        equipamentoCliente.setAdapter(equipamentosClienteAdapter);
        alertaEquipamentosCliente.dismiss();
    }

    private void adicionarAoAdapter(Equipamento equipamento) {
        this.equipamentosAdapter.add(equipamento);
    }

    /**
     * Removes the first selected equipment with the same codProduto and returns it to the
     * autocomplete suggestions, undoing limparEquipamentoSelecionado. The list is refreshed even
     * for a null argument.
     */
    public void removerEquipamento(Equipamento equipamento) {
        if (equipamento != null) {
            int index;
            for (index = 0; index < equipamentosSelecionados.size(); index++) {
                if (equipamentosSelecionados.get(index).getCodProduto().longValue()
                    == equipamento.getCodProduto().longValue()) {
                    break;
                }
            }

            equipamentosSelecionados.remove(index);

            adicionarAoAdapter(equipamento);
        }

        ((EquipamentosListaAdapter) Objects.requireNonNull(equipamentosLista.getAdapter()))
                .atualizarLista(equipamentosSelecionados);
        Objects.requireNonNull(equipamentosLista.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Removing the chosen item from the autocomplete adapter keeps it from being offered again,
     * and the text is cleared for the next search.
     */
    private void limparEquipamentoSelecionado(Equipamento equipamento) {
        equipamentosAdapter.remove(equipamento);
        equipamentosAutoComplete.setText("");
    }

    /**
     * Removes the first selected material with the same getCodMaterial value, then refreshes the
     * material list. A null argument only refreshes.
     */
    public void removerMaterial(Material material) {
        if (material != null) {
            int index;
            for (index = 0; index < materiaisSelecionados.size(); index++) {
                if (materiaisSelecionados.get(index).getCodMaterial().longValue()
                    == material.getCodMaterial().longValue()) {
                    break;
                }
            }

            materiaisSelecionados.remove(index);
        }

        ((MateriaisListaAdapter) Objects.requireNonNull(materiaisLista.getAdapter()))
                .atualizarLista(materiaisSelecionados);
        Objects.requireNonNull(materiaisLista.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Finds the first spinner item with the same codProduto and removes that adapter item, so the
     * customer equipment already chosen is no longer offered.
     */
    private void removerEquipamentoDisponivel(Equipamento equipamento) {
        int i;

        boolean ok = false;

        for (i = 0; i < equipamentosClienteAdapter.getCount(); i++) {
            if (equipamento.getCodProduto().longValue()
                    == equipamentosClienteAdapter.getItem(i).getCodProduto().longValue()) {
                ok = true;
                break;
            }
        }

        if (ok) {
            Equipamento equiRemove = equipamentosClienteAdapter.getItem(i);

            equipamentosClienteAdapter.remove(equiRemove);
        }
    }

    /**
     * Removes the customer equipment with the same codProduto from the chosen list and puts it
     * back among the spinner's available items, mirroring adicionaEquipamentoClienteEvent.
     */
    public void removerEquipamentoCliente(Equipamento equipamento) {
        if (equipamento != null) {
            int index;
            for (index = 0; index < equipamentosCliente.size(); index++) {
                if (equipamentosCliente.get(index).getCodProduto().longValue()
                    == equipamento.getCodProduto().longValue()) {
                    break;
                }
            }

            equipamentosCliente.remove(index);

            adicionarEquipamentoDisponivel(equipamento);
        }

        ((EquipamentoClienteAdapter) Objects.requireNonNull(equipamentosClienteLista.getAdapter()))
                .atualizarLista(equipamentosCliente);
        Objects.requireNonNull(equipamentosClienteLista.getAdapter()).notifyDataSetChanged();
    }

    private void adicionarEquipamentoDisponivel(Equipamento equipamento) {
        equipamentosClienteAdapter.add(equipamento);
    }

    /**
     * Enters photo mode and launches the camera only when an app can handle the capture Intent.
     * The output file is exposed through a FileProvider URI whose authority is formatted with the
     * package name. The FotoFechamento and its type are added before launching, at index
     * quantidadeImagens, which is where onActivityResult looks for them and removes them if the
     * capture does not succeed.
     */
    private void abrirCamera(String tipo) {
        tirandoFoto = true;

        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (pictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = ImagemUtil.criarArquivoImagem(
                        FechSupInterligActivity.this,
                        tipo,
                        atendimento.getCodContrato());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(
                        getApplicationContext(),
                        String.format(ConstanteEnum.PROVIDER.getValor(), getApplicationContext().getPackageName()),
                        photoFile);

                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                imagens.add(new FotoFechamento(photoFile, tipo));
                tiposFotos.add(tipo);

                startActivityForResult(pictureIntent,
                        CodigoRequisicaoEnum.FOTO.getValor());
            }
        }
    }

    /**
     * Handles three request kinds. A barcode result is turned into a MAC lookup. A successful
     * camera result becomes a thumbnail plus a saved path. A gallery result is copied into an app
     * file and recorded the same way. A failed or cancelled camera result, or any exception during
     * camera handling, drops the placeholder entry, and the image card pattern is shown at the end
     * except after a barcode scan.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            if (requestCode == CodigoRequisicaoEnum.COD_BARRAS.getValor() && leitorAtivo) {
                IntentResult result = IntentIntegrator.parseActivityResult(
                        requestCode,
                        resultCode,
                        data);

                if (result != null) {
                    if (result.getContents() != null) {
                        // Colons are stripped before the length check. For example,
                        // "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", 12 characters, and is looked
                        // up. Any other length shows a toast.
                        String macAddress = result.getContents().replace(":", "");

                        if (macAddress.length() == 12) {
                            MacAddressHelper.buscarPorMac(
                                    FechSupInterligActivity.this,
                                    macAddress);
                        } else {
                            Toast.makeText(
                                    FechSupInterligActivity.this,
                                    "MAC inválido, tente novamente!",
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
            } else {
                // Any other result switches photo mode on, unless customer-equipment movement or
                // the reader is active.
                if (!movimentacaoEquipamentoCliente && !leitorAtivo) {
                    tirandoFoto = true;
                }
            }

            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                    // A foto tirada foi registrada na posição quantidadeImagens ao abrir a câmera
                    File image = imagens.get(quantidadeImagens).getArquivo();

                    String caminho = image.getAbsolutePath();

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;

                    Bitmap compressed = BitmapFactory.decodeFile(
                            caminho, options);
                    compressed = Bitmap.createScaledBitmap(compressed, 80, 80, true);

                    adicionarPreviewImagem(compressed, quantidadeImagens);

                    quantidadeImagens++;

                    if (quantidadeImagens >= limiteImagens) {
                        addImageDocumento.setVisibility(View.GONE);
                    }

                    // Recording the path in imagensSalvas and saving immediately lets
                    // carregarImagens restore this photo after a restart.
                    imagensSalvas.getImagens().add(new ImagemSalva(image));

                    salvarImagens();
                }

                if (requestCode == CodigoRequisicaoEnum.GALERIA.getValor()) {
                    // ImagemUtil.obterArquivoDaUri reads the picked content. It is then copied
                    // into a new file from criarArquivoImagem with the resolved type, the same
                    // file creator the camera path uses, so gallery and camera photos are stored
                    // alike.
                    File imagemTemp = ImagemUtil.copiarImagemGaleria(
                            FechSupInterligActivity.this,
                            data.getData(),
                            tipoImagem,
                            atendimento.getCodContrato());

                    if (imagemTemp != null) {
                        String tipoSelecionado;
                        // A null or blank tipoImagem falls back to "PADRAO", and tipoImagem is
                        // updated to match.
                        if (tipoImagem == null || tipoImagem.trim().equals("")) {
                            tipoSelecionado = "PADRAO";
                        } else tipoSelecionado = tipoImagem;

                        tipoImagem = tipoSelecionado;

                        File imagemDst = ImagemUtil.criarArquivoImagem(
                                FechSupInterligActivity.this,
                                tipoSelecionado,
                                atendimento.getCodContrato());

                        ImagemUtil.copiarArquivo(imagemTemp, imagemDst);

                        imagens.add(new FotoFechamento(imagemDst, tipoImagem));
                        tiposFotos.add(tipoImagem);

                        String caminho = imagemDst.getAbsolutePath();

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 4;

                        Bitmap compressed = BitmapFactory.decodeFile(
                                caminho, options);
                        compressed = Bitmap.createScaledBitmap(compressed, 80, 80, true);

                        adicionarPreviewImagem(compressed, quantidadeImagens);

                        quantidadeImagens++;

                        if (quantidadeImagens >= limiteImagens) {
                            addImageDocumento.setVisibility(View.GONE);
                        }

                        imagensSalvas.getImagens().add(new ImagemSalva(imagemDst));

                        salvarImagens();
                    }
                }
            } else {
                // Without RESULT_OK, the camera placeholder and its type are removed from the
                // index where abrirCamera put them.
                if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                    imagens.remove(quantidadeImagens);
                    tiposFotos.remove(quantidadeImagens);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                if (imagens.size() > quantidadeImagens) {
                    imagens.remove(quantidadeImagens);
                    tiposFotos.remove(quantidadeImagens);
                }
            }
        }

        // Every result other than a barcode scan ends with the pattern that has 0 in the second
        // slot, the same one used when photo mode starts.
        if (requestCode != CodigoRequisicaoEnum.COD_BARRAS.getValor() || !leitorAtivo) {
            ControladorEtapas.setVisibilidadeCards(8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        }
    }

    /**
     * The three save helpers each write one object to its repository. Step handlers call them
     * right after changing that object.
     */
    public void salvarEtapas() {
        EtapasRepository.salvar(etapas);
    }

    public void salvarDadosFechamento() {
        DadosFechamentoRepository.salvar(dadosFechamento);
    }

    @OnClick(R.id.visualizarOS)
    public void visualizarOSEvent() {
        // Opens the service-order view for this atendimento with the current login.
        VisualizacaoOsUtil.visualizarOs(this, login, atendimento);
    }

    @OnClick(R.id.fecharAtendimento)
    public void fecharEvent() {
        // Hands the atendimento and login to Functions.atualizaAtendimentos.
        Functions.atualizaAtendimentos(this, atendimento, login);
    }

    public void salvarAtendimento() {
        AtendimentoRepository.salvar(atendimento);
    }

    /**
     * Opens the equipment-check fragment for the customer under the tag "VESAP", passing the SAP
     * flag.
     */
    @OnClick(R.id.verificarEquipamento)
    public void verificarEquipamentoEvent() {
        VerificaEquipamentoFragment verificaEquipamentoRetirada =
                VerificaEquipamentoFragment.newInstance(
                        "Verificar Equipamento SAP",
                        atendimento.getCodCliente(),
                        login.getIntegraSap());

        verificaEquipamentoRetirada.show(getSupportFragmentManager(), "VESAP");
    }

    /**
     * Opens the equipment-registration fragment under the tag "CASAP", passing this activity and
     * the SAP flag.
     */
    @OnClick(R.id.criarEquipamento)
    public void criarEquipamentoEvent() {
        CadastraEquipamentoRetirada cadastraEquipamentoRetirada =
                CadastraEquipamentoRetirada.newInstance(
                        "Cadastra Equipamento",
                        this,
                        login.getIntegraSap());

        cadastraEquipamentoRetirada.show(getSupportFragmentManager(), "CASAP");
    }

    /**
     * Unlike adicionaEquipamentoClienteEvent, this adds without checking for a duplicate
     * codProduto and does not touch the spinner's available items.
     */
    public void adicionarEquipamentoCliente(Equipamento equipamento) {
        equipamentosCliente.add(equipamento);
        ((EquipamentoClienteAdapter) Objects.requireNonNull(equipamentosClienteLista.getAdapter()))
                .atualizarLista(equipamentosCliente);
        Objects.requireNonNull(equipamentosClienteLista.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Going back from the equipment question card always returns to mapping, or to the image step
     * when required images are missing.
     */
    @OnClick(R.id.voltarTemMovimentacao)
    public void voltarTemMovimentacaoEvent() {
        voltarParaDadosMapeamento();
    }

    /**
     * From the material question, the previous step is equipment when its rule is not NAO, and
     * mapping otherwise.
     */
    @OnClick(R.id.voltarTemMovimentacaoMaterial)
    public void voltarTemMovimentacaoMaterialEvent() {
        if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().
                equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            mostrarMovimentacaoEquipamento();
        } else {
            voltarParaDadosMapeamento();
        }
    }

    /**
     * From the customer-equipment question, it goes back to material, then equipment, and then
     * mapping, taking the first one whose rule is not NAO.
     */
    @OnClick(R.id.voltarTemMovimentacaoEquiCliente)
    public void voltarTemMovimentacaoEquiClienteEvent() {
        if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().
                equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            mostrarMovimentacaoMaterial();
        } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento()
                .equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            mostrarMovimentacaoEquipamento();
        } else {
            voltarParaDadosMapeamento();
        }
    }

    /**
     * SIM opens the equipment list. NAO clears the equipment flag and moves on, setting each later
     * step's flag according to its rule. When neither radio is checked, only the save at the end
     * runs and the card stays.
     */
    @OnClick(R.id.avancarTemMovimentacao)
    public void avancarTemMovimentacaoEvent() {
        if (groupSimNao.getCheckedRadioButtonId() == simMov.getId()) {
            dadosFechamento.setMovimentaEquipamento(true);
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8);
        } else if (groupSimNao.getCheckedRadioButtonId() == naoMov.getId()) {
            dadosFechamento.setMovimentaEquipamento(false);

            if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaMaterial(true);
                    abrirMovimentacaoMaterial();
                    ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8);
                } else {
                    ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8);
                }
            } else {
                dadosFechamento.setMovimentaMaterial(false);

                if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                        dadosFechamento.setMovimentaEquipamentoCliente(true);
                        carregarEquipamentosCliente();
                        ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
                    } else {
                        ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
                    }
                } else {
                    dadosFechamento.setMovimentaEquipamentoCliente(false);

                    if (etapas.getSerialVenda()) {
                        ControladorEtapas.mostrarCard(ControladorEtapas.Card.SerialMacFechamentoCard.getId());
                    } else {
                        ControladorEtapas.mostrarCard(ControladorEtapas.Card.ObservacaoFechamento.getId());
                    }
                }
            }
        }

        salvarDadosFechamento();
    }

    /**
     * Unlike the equipment question, any state other than SIM, including nothing checked, counts
     * as no here.
     */
    @OnClick(R.id.avancarTemMovimentacaoMaterial)
    public void avancarTemMovimentacaoMaterialEvent() {
        if (groupSimNaoMaterial.getCheckedRadioButtonId() == simMovMaterial.getId()) {
            dadosFechamento.setMovimentaMaterial(true);
            abrirMovimentacaoMaterial();
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8);
        } else {
            dadosFechamento.setMovimentaMaterial(false);

            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamentoCliente(true);
                    carregarEquipamentosCliente();
                    ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
                } else {
                    ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
                }
            } else {
                dadosFechamento.setMovimentaEquipamentoCliente(false);

                if (etapas.getSerialVenda()) {
                    ControladorEtapas.mostrarCard(ControladorEtapas.Card.SerialMacFechamentoCard.getId());
                } else {
                    ControladorEtapas.mostrarCard(ControladorEtapas.Card.ObservacaoFechamento.getId());
                }
            }
        }

        salvarDadosFechamento();
    }

    /**
     * Same rule as the material question: only a checked SIM loads and shows the customer
     * equipment, and anything else clears the flag and advances.
     */
    @OnClick(R.id.avancarTemMovimentacaoEquiCliente)
    public void avancarTemMovimentacaoEquiClienteEvent() {
        if (groupSimNaoEquiCliente.getCheckedRadioButtonId() == simMovEquiCliente.getId()) {
            dadosFechamento.setMovimentaEquipamentoCliente(true);
            carregarEquipamentosCliente();
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
        } else {
            dadosFechamento.setMovimentaEquipamentoCliente(false);

            if (etapas.getSerialVenda()) {
                ControladorEtapas.mostrarCard(ControladorEtapas.Card.SerialMacFechamentoCard.getId());
            } else {
                ControladorEtapas.mostrarCard(ControladorEtapas.Card.ObservacaoFechamento.getId());
            }
        }

        salvarDadosFechamento();
    }

    /**
     * Requires a non-blank serial/MAC and stores it untrimmed. It then goes to the image card when
     * required images are missing, and to observation otherwise.
     */
    @OnClick(R.id.avancarSerialMacFechamento)
    public void avancarSerialMacEvent() {
        if (!serialMacFechamentoInsCon.getText().toString().trim().equals("")) {
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());

            salvarDadosFechamento();

            if (!etapas.getAnexarImagem() && fechamento.getImagensConclusaoVisita()) {
                tirandoFoto = true;
                ControladorEtapas.mostrarCard(ControladorEtapas.Card.ImagensFechamento.getId());
            } else {
                preencherPreview();
                ControladorEtapas.mostrarCard(ControladorEtapas.Card.ObservacaoFechamento.getId());
            }
        } else {
            Functions.alertInfor(findViewById(R.id.drawer),
                    getString(R.string.deve_fornecer_serial_ou_mac));
        }
    }

    /**
     * With equipment movement OPCIONAL, going back from serial/MAC shows the image card. Any other
     * rule returns to mapping.
     */
    @OnClick(R.id.voltarSerialMacFechamento)
    public void voltarSerialMacEvent() {
        if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().
                equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            ControladorEtapas.mostrarCard(ControladorEtapas.Card.ImagensFechamento.getId());
        } else {
            voltarParaDadosMapeamento();
        }
    }

    /**
     * Returning to a step shows its list when the flag was already chosen, and the yes/no question
     * otherwise.
     */
    private void mostrarMovimentacaoEquipamento() {
        if (dadosFechamento.isMovimentaEquipamento()) {
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8);
        } else {
            ControladorEtapas.setVisibilidadeCards(8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        }
    }

    private void mostrarMovimentacaoMaterial() {
        if (dadosFechamento.isMovimentaMaterial()) {
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8);
        } else {
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8);
        }
    }

    /**
     * Re-entering the customer-equipment list also switches customer-equipment mode back on, which
     * affects tirandoFoto in onActivityResult.
     */
    private void mostrarMovimentacaoEquipamentoCliente() {
        if (dadosFechamento.isMovimentaEquipamentoCliente()) {
            movimentacaoEquipamentoCliente = true;
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
        } else {
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
        }
    }

    /**
     * Mapping is reached through the image card while required visit images are still missing.
     */
    private void voltarParaDadosMapeamento() {
        if (fechamento.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
            tirandoFoto = true;
            ControladorEtapas.setVisibilidadeCards(8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        } else {
            ControladorEtapas.setVisibilidadeCards(0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        }
    }

    /**
     * Opens the first movement kind whose rule is not NAO, checking equipment, material and then
     * customer equipment. SIM goes straight to the list, loading data where needed, and OPCIONAL
     * shows the question card. With stock movement disabled, an information dialog is shown and
     * the flow goes to serial/MAC or observation.
     */
    public void avancarMovimentacao() {
        if (atendimento.getMovimentaEstoqueAtendimento()) {
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamento(true);
                    ControladorEtapas.setVisibilidadeCards(8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8);
                } else {
                    ControladorEtapas.setVisibilidadeCards(8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8);
                }
            } else if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaMaterial(true);
                    abrirMovimentacaoMaterial();
                    ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8);
                } else {
                    ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8);
                }
            } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamentoCliente(true);
                    carregarEquipamentosCliente();
                    ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
                } else {
                    ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
                }
            } else {
                if (etapas.getSerialVenda()) {
                    ControladorEtapas.mostrarCard(ControladorEtapas.Card.SerialMacFechamentoCard.getId());
                } else {
                    ControladorEtapas.mostrarCard(ControladorEtapas.Card.ObservacaoFechamento.getId());
                }
            }
        } else {
            Functions.DialogPers(this, "Atendimento marcado para não movimentar estoque.", "Entendi");
            if (etapas.getSerialVenda()) {
                ControladorEtapas.mostrarCard(ControladorEtapas.Card.SerialMacFechamentoCard.getId());
            } else {
                ControladorEtapas.mostrarCard(ControladorEtapas.Card.ObservacaoFechamento.getId());
            }
        }
    }

    /**
     * With SAP integration nothing is fetched here. Otherwise the loading dialog set by
     * setAlertaObtendoMaterial is shown while FechamentoApiService fetches materials.
     */
    public void abrirMovimentacaoMaterial() {
        if (!login.getIntegraSap()) {
            alertaObtendoMaterial.show();

            SapDispatcher.buscarMateriais(this, login);
        }
    }

    /**
     * Fetches the customer's equipment only when neither the spinner's available items nor the
     * chosen list has entries, so coming back to this step does not reload or overwrite earlier
     * choices.
     */
    public void carregarEquipamentosCliente() {
        if ((equipamentosClienteAdapter == null || equipamentosClienteAdapter.isEmpty())) {
            if (equipamentosCliente == null || equipamentosCliente.isEmpty()) {
                alertaEquipamentosCliente.show();

                abrirContrato();

                movimentacaoEquipamentoCliente = true;
            }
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

    public Dialog getAtualizandoAtendimento() {
        return atualizandoAtendimento;
    }

    public void setAtualizandoAtendimento(Dialog atualizandoAtendimento) {
        this.atualizandoAtendimento = atualizandoAtendimento;
    }

    /**
     * Returns the same dialog as getAlertaAnexarImagens.
     */
    public Dialog getAlertaImagensDialog() {
        return alertaAnexarImagens;
    }

    public void setAlertaAnexarImagens(Dialog alertaAnexarImagens) {
        this.alertaAnexarImagens = alertaAnexarImagens;
    }

    /**
     * A null value is reported as position 0.
     */
    public Integer getCobrancaAnterior() {
        return cobrancaAnterior != null ? cobrancaAnterior : 0;
    }

    /**
     * When the closing currently says no charge ("N"), the chosen charging service id is cleared
     * together with the new position, and the now-null value is logged.
     */
    public void setCobrancaAnterior(Integer cobrancaAnterior) {
        this.cobrancaAnterior = cobrancaAnterior;
        if ("N".equals(dadosFechamento.getGeraCobranca()))
        {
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

    public void setEquipamentoSelecionado(Equipamento equipamentoTecnicoSelecionado) {
        this.equipamentoSelecionado = equipamentoTecnicoSelecionado;
    }

    /**
     * ControladorEtapas is released before the views are unbound. The bound view fields must not
     * be used after this.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ControladorEtapas.liberar();
        unbinder.unbind();
    }
}

/*
 * Runs the closing flow for one service call (atendimento) on a single screen, showing one step
 * card at a time through FechInstCardController.applyCardVisibility, which takes ten visibility
 * values in a fixed card order. The call is found by the code in the launching intent. onStart
 * then restores or creates the stored Etapas, AtivarPlano, DadosFechamento and ImagensSalvas
 * records for that code. atualizarEstado picks the card to show from those flags, both after a
 * closing type is chosen and after its services arrive. Button handlers move between the plan
 * activation, image, equipment, material, observation, service charge, preview and signature
 * cards, writing each choice into dadosFechamento. Remote work is handed to SapDispatcher,
 * AtivacaoDispatcher and helper dialogs, which call back through the public getters and setters,
 * and every exit path writes the records back so a reopened screen resumes at the same step.
 */
package br.net.rallazo.Activity.Fechamento.Instalacao.PontoUltra;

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
import android.view.ViewGroup;
import android.view.WindowManager;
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
import br.net.rallazo.data.equipment.loading.SapDispatcher;
import br.net.rallazo.Rede.Requisicao.Tecnico.Ativacao.AtivacaoDispatcher;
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
 * Holds the whole closing state in fields that several outside collaborators share. Nothing in
 * this class assigns the Dialog fields; they arrive through the setters, which
 * InstalacaoDialogs.setupDialogs(this) in onStart is expected to call. Any handler that calls
 * show() or dismiss() on one of them therefore depends on that setup having run first.
 */
public class FechInstPontoUltraActivity extends AppCompatActivity implements OnTipoFechamentoSelecionadoListener.Tela,
        OnCobrancaSelecionadaListener.Tela, OnServicoSelecionadoListener.Tela, EquipamentosListaAdapter.Tela, MateriaisListaAdapter.Tela
{
    @BindView(R.id.drawer)
    DrawerLayout drawer;

    private Unbinder unbinder;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    /**
     * Signature image file. It is restored from imagensSalvas in carregarImagens or set through
     * setAssinaturaImagem, and salvarAssinatura stores its absolute path so the signature survives
     * a restart.
     */
    private File assinaturaImagem;
    private StatusTecnicoAtendimento statusTecnico;
    /**
     * Every image type offered in the picker dialog. The constructor fills it with
     * Functions.getTiposImagensPadroes() and setTiposImagens can replace it later.
     */
    private List<String> tiposImagens;
    /**
     * One entry per attached image, holding that image's type, so the same type can appear more
     * than once. avancarImagemEvent passes it to ImagemUtil.possuiTiposObrigatorios to check that
     * every required type is covered.
     */
    private List<String> tiposImagensAnexadas;
    /**
     * When true, assinarNovamenteEvent and the automatic prompts in atualizarEstado and
     * salvarFechamento do not open the signature screen again. It becomes true when a stored
     * signature file is reloaded, or through setAssinaturaAtiva.
     */
    private boolean assinaturaAtiva;
    /**
     * General-purpose dialog. recarregarAtendimento dismisses it unconditionally, so it must
     * already be set when that method runs; onDestroy dismisses it only if it is non-null.
     */
    private Dialog alerta;
    private Dialog alertaAnexarAssinatura;
    private Dialog alertaAnexarImagens;
    private Dialog atualizandoAtendimento;
    private Dialog alertaObtendoAssinatura;
    private Dialog alertaMovimentacaoSAP;
    /**
     * Progress dialog for loading equipment. carregarEquipamentos dismisses it once the
     * autocomplete list is ready, and tolerates it being null or already gone.
     */
    private Dialog alertaObtendoEquipamento;
    /**
     * Shown by enviarMovimentacaoSap just before SapDispatcher.buscarMateriais is called.
     */
    private Dialog alertaAtualizandoMaterial;
    /**
     * Shown by finalizarFechamento while SapDispatcher.enviarFechamento sends the closing record.
     */
    private Dialog alertaFechamento;
    /**
     * Shown by iniciarFechamento and dismissed near the end of salvarFechamento, after the record
     * and the steps have been written.
     */
    private Dialog alertaPreviewFechamento;

    @BindView(R.id.temMovimentacaoEquipamentoCard)
    CardView temMovimentacaoEquipamentoCard;

    @BindView(R.id.temMovimentacaoMaterialCard)
    CardView temMovimentacaoMaterialCard;

    @BindView(R.id.fecharAtendimento)
    Button fecharAtendimento;


    @BindView(R.id.materiaisLista)
    RecyclerView materiaisLista;

    @BindView(R.id.imagensFechamentoCard)
    CardView imagensFechamentoCard;

    @BindView(R.id.movimentaEquipamentosCard)
    CardView movimentaEquipamentosCard;

    @BindView(R.id.movimentaMateriaisCard)
    CardView movimentaMateriaisCard;

    @BindView(R.id.equipamentosLista)
    RecyclerView equipamentosLista;

    @BindView(R.id.visualizarOS)
    Button visualizarOS;

    @BindView(R.id.servicoCobrancaCard)
    CardView servicoCobrancaCard;

    @BindView(R.id.assinaturaFechamentoCard)
    CardView assinaturaFechamentoCard;

    //BOTÃO FINALIZAR REFERÊNCIA PARA ALTERAÇÃO DO TEXTO
    @BindView(R.id.finalizarAtendimento)
    Button finalizarAtendimento;
    @BindView(R.id.previewFechamentoCard)
    CardView previewFechamentoCard;

    //OBSERVAÇÃO FECHAMENTO
    @BindView(R.id.obsFechamentoInsCon)
    EditText obsFechamentoInsCon;
    @BindView(R.id.observacaoFechamentoCard)
    CardView observacaoFechamentoCard;


    @BindView(R.id.servicoCobranca)
    Spinner servicoCobranca;

    /**
     * Services returned for the selected closing type, each reset to unselected. The same list
     * object is shared with ServicosListaAdapter and ServicoSelecaoUtil, so buscarServicos clears
     * and refills it in place instead of replacing it.
     */
    private List<Servico> servicosBusca;
    /**
     * Services the technician has added. avancarServicoEvent turns this list into the id list
     * stored in dadosFechamento.
     */
    private List<Servico> servicosSelecionados;

    @BindView(R.id.addImageDocumento)
    LinearLayout addImageDocumento;

    @BindView(R.id.anexarImagemPreview)
    TextView anexarImagemPreview;

    @BindView(R.id.avancarAtivarPlano)
    Button avancarAtivarPlano;
    @BindView(R.id.avancarMaterial)
    Button avancarMaterial;
    @BindView(R.id.avancarEquipamento)
    Button avancarEquipamento;
    @BindView(R.id.avancarImagem)
    Button avancarImagem;

    @BindView(R.id.voltarTemMovimentacao)
    Button voltarTemMovimentacao;

    @BindView(R.id.avancarTemMovimentacao)
    Button avancarTemMovimentacao;

    @BindView(R.id.voltarTemMovimentacaoMaterial)
    Button voltarTemMovimentacaoMaterial;
    @BindView(R.id.avancarTemMovimentacaoMaterial)
    Button avancarTemMovimentacaoMaterial;

    //MOVIMENTAÇÃO EQUIPAMENTO
    @BindView(R.id.simMov)
    RadioButton simMov;
    @BindView(R.id.naoMov)
    RadioButton naoMov;
    @BindView(R.id.groupSimNao)
    RadioGroup groupSimNao;

    //MOVIMENTAÇÃO MATERIAL
    @BindView(R.id.simMovMaterial)
    RadioButton simMovMaterial;
    @BindView(R.id.naoMovMaterial)
    RadioButton naoMovMaterial;
    @BindView(R.id.groupSimNaoMaterial)
    RadioGroup groupSimNaoMaterial;
    private AtivarPlano ativarPlano;
    private Etapas etapas;
    private DadosFechamento dadosFechamento;
    /**
     * Attached closing photos. The index of each entry matches the child index in gridImagens and
     * counts up to quantidadeImagens. tirarFoto appends the entry before the camera returns, so
     * the photo being taken always sits at index quantidadeImagens.
     */
    private List<FotoFechamento> fotosFechamento;
    /**
     * Attachment cap. When quantidadeImagens reaches 6, the add-image button is hidden;
     * excluirImagem shows it again after a deletion.
     */
    private final int maxImagens = 6;
    private Atendimento atendimento;
    @BindView(R.id.tipoFechamento)
    Spinner tipoFechamento;
    /**
     * The closing type in use. It is set by carregarFechamentos when a saved closing is restored,
     * or by selecionarTipoFechamento. Most button handlers dereference it, so a closing type must
     * be selected before they run.
     */
    private Fechamento fechamentoSelecionado;

    @BindView(R.id.avancarPreviewFechamento)
    Button avancarPreviewFechamento;
    @BindView(R.id.avancarObservacaoFechamento)
    Button avancarObservacaoFechamento;
    @BindView(R.id.observacaoPreview)
    TextView observacaoPreview;
    @BindView(R.id.gridImagens)
    GridLayout gridImagens;
    /**
     * Spinner position of the closing type, or null when none has been restored or chosen.
     * carregarFechamentos uses null to tell a fresh screen from a resumed one.
     */
    private Integer posicaoFechamento;
    @BindView(R.id.cobrancaServico)
    Spinner cobrancaServico;
    @BindView(R.id.dataHoraChegada)
    TextView dataHoraChegada;
    private Login login;
    /**
     * Last position of the charge spinner. getCobrancaAnterior turns null into 0.
     */
    private Integer cobrancaAnterior = null;
    private Equipamento equipamentoClienteSelecionado;
    private EquipamentosAutoCompleteAdapter adapterEquipamentoAutoComplete;
    /**
     * Equipment chosen for the move. configurarListas hands this list to EquipamentosListaAdapter,
     * but carregarPreview may replace the reference, after which the adapter keeps the old list
     * until atualizarLista is called.
     */
    private List<Equipamento> equipamentosMovidos;
    /**
     * Materials chosen for the move, with the quantities used by salvarFechamento. It is shared
     * with MateriaisListaAdapter and can be replaced by carregarPreview in the same way as
     * equipamentosMovidos.
     */
    private List<Material> materiaisMovidos;

    @BindView(R.id.equipamentosAutoComplete)
    AutoCompleteTextView equipamentosAutoComplete;
    @BindView(R.id.voltarObservacaoFechamento)
    Button voltarObservacaoFechamento;

    @BindView(R.id.equiClientLay)
    LinearLayout equiClientLay;
    /**
     * Image type picked for a gallery import. aoEscolherGaleria sets it before the picker opens,
     * because onActivityResult only receives the URI and must name the copied file with this type.
     */
    private String tipoImagemSelecionada;
    /**
     * Number of previews in gridImagens. It is also the index of the next photo in fotosFechamento
     * and the slot where the next preview view is inserted.
     */
    private int quantidadeImagens = 0;
    /**
     * tirandoFoto keeps the flow on the image card: atualizarEstado shows that card instead of the
     * observation card while it is true. assinado records that a signature exists;
     * finalizarAtendimentoEvent requires it.
     */
    private Boolean tirandoFoto = false, assinado = false;
    private Integer posicaoServico;
    @BindView(R.id.voltarImagem)
    Button voltarImagem;
    @BindView(R.id.voltarPreviewFechamento)
    Button voltarPreviewFechamento;
    @BindView(R.id.visualizarOSAssinadaCard)
    CardView visualizarOSAssinadaCard;
    @BindView(R.id.servicoCobrancaLayout)
    LinearLayout servicoCobrancaLayout;
    @BindView(R.id.instalacaoConluidaCard)
    CardView instalacaoConluidaCard;
    @BindView(R.id.geraCobrancaLayout)
    LinearLayout geraCobrancaLayout;
    /**
     * Stored paths of the signature and the photos for this call. Every add or delete of a photo
     * updates it and writes it back at once through salvarImagens.
     */
    private ImagensSalvas imagensSalvas;
    @BindView(R.id.previewAssinatura)
    ImageView previewAssinatura;
    @BindView(R.id.voltarMaterial)
    Button voltarMaterial;

    @BindView(R.id.equipamentosPreview)
    TextView equipamentosPreview;
    @BindView(R.id.materiaisPreview)
    TextView materiaisPreview;
    @BindView(R.id.servicosLista)
    RecyclerView servicosLista;
    /**
     * Set to true by abrirLeitorMovEquipEvent. onActivityResult only reads a barcode result while
     * it is true, and atualizarEstado uses it to open the equipment list directly instead of the
     * yes/no movement question. The equipment card's back and advance handlers clear it.
     */
    private boolean lendoCodigoBarras = false;
    /**
     * Runs before onCreate, so the picker has its default image types even before
     * InstalacaoDialogs or another caller replaces them.
     */
    public FechInstPontoUltraActivity() {
        tiposImagens = Functions.getTiposImagensPadroes();
        assinaturaAtiva = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fech_inst_ponto_ultra);
        // Keeps the screen awake during the whole closing. onBackPressed clears the flag before
        // navigating up.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Binds the @BindView fields. It must run before any view is touched below, and onDestroy
        // releases the binding through unbinder.
        unbinder = ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        login = LoginRepository.buscar();
        // The call code comes from the launching intent and defaults to 0 when the extra is
        // missing.
        Long codAtendimento= getIntent().getLongExtra(ConstanteEnum.COD_ATENDIMENTO.getValor(), 0);
        atendimento = AtendimentoRepository.buscar(codAtendimento);
        // An already closed call leaves at once. onBackPressed saves the records and navigates up,
        // but onCreate keeps running after it returns, so the lists below are still created.
        if (atendimento.getFechado())
            onBackPressed();
        // These lists must exist before configurarListas, because the adapters keep these exact
        // references.
        equipamentosMovidos = new ArrayList<>();
        materiaisMovidos = new ArrayList<>();

        servicosBusca = new ArrayList<>();
        servicosSelecionados = new ArrayList<>();
    fotosFechamento = new ArrayList<>();
        configurarListas();
        tiposImagensAnexadas = new ArrayList<>();
        // Both charge layouts start hidden.
        geraCobrancaLayout.setVisibility(View.GONE);
        servicoCobrancaLayout.setVisibility(View.GONE);



    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers this activity with the card controller. Every later applyCardVisibility call
        // goes through the registered instance, and onDestroy clears it again.
        FechInstCardController.initialize(this);
        InstalacaoDialogs.setupDialogs(this);
        // Starts fetching the technician's equipment for this login.
        SapDispatcher.sincronizarDados(this, login);
        // If no arrival record exists, one is created with the current date and time as the start
        // of the activity. It is not saved here.
        statusTecnico = StatusTecnicoRepository.buscar(atendimento.getCodAtendimento());
        if (statusTecnico == null) {
            statusTecnico = new StatusTecnicoAtendimento(atendimento.getCodAtendimento(), DataUtil.agora());
        }
        ativarPlano = AtivarPlanoRepository.buscar(atendimento.getCodAtendimento());
        if (ativarPlano == null) {
            ativarPlano = new AtivarPlano(atendimento.getCodAtendimento());
        }
        // A new steps record counts the plan-activation step as done unless the contract status is
        // AGUARDANDO_INSTALACAO or missing. It is saved at once so later reads find it.
        etapas= EtapasRepository.buscar(atendimento.getCodAtendimento());
        if (etapas == null) {
            etapas = new Etapas(atendimento.getCodAtendimento());
            etapas.setAtivarPlano(atendimento.getStatusContrato() != null && !atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor()));
            salvarEtapas();
        }
        // Must run after etapas is loaded, because carregarImagens reads etapas.getAnexarImagem
        // and may update that flag.
        carregarImagens();
        dadosFechamento = DadosFechamentoRepository.buscar(atendimento.getCodAtendimento());
        if (dadosFechamento == null) {
            dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }
        // Needs both etapas and dadosFechamento, which decide whether a saved closing is restored
        // and locked.
        carregarFechamentos();
        // A blank saved observation leaves whatever text is already in the field.
        obsFechamentoInsCon.setText(dadosFechamento.getObservacao() == null || dadosFechamento.getObservacao().trim().equals("") ?
                obsFechamentoInsCon.getText() : dadosFechamento.getObservacao());
        // Reads the arrival record a second time with the same fallback, so the start time shown
        // below comes from this lookup.
        statusTecnico = StatusTecnicoRepository.buscar(atendimento.getCodAtendimento());
        if (statusTecnico == null) {
            statusTecnico = new StatusTecnicoAtendimento(atendimento.getCodAtendimento(), DataUtil.agora());
        }

        dataHoraChegada.setText(DataUtil.formatarDataHora(statusTecnico.getInicioAtividade()));
        equiClientLay.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes back the call, steps, closing data, images and signature path, so leaving the
        // screen in any way keeps the progress.
        salvarAtendimento();
        salvarEtapas();
        salvarDadosFechamento();
        salvarImagens();
        salvarAssinatura();
    }

    /**
     * Reloads the call after its data changes elsewhere and rebuilds the dependent records. A
     * contract still at AGUARDANDO_INSTALACAO (or without status) only produces an info message;
     * loading continues either way.
     */
    public void recarregarAtendimento(Long codAtendimento) {
        atendimento = AtendimentoRepository.buscar(codAtendimento);
        if (atendimento == null || atendimento.getCodAtendimento() == null) {
            finish();
            return;
        }
        if (atendimento.getStatusContrato() == null || atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor())) {
            Functions.alertInfor(getDrawer(), getString(R.string.nao_possivel_habilitar_plano));
        }
        ativarPlano = AtivarPlanoRepository.buscar(atendimento.getCodAtendimento());
        if (ativarPlano == null) {
            ativarPlano = new AtivarPlano(atendimento.getCodAtendimento());
        }
        // A new steps record marks plan activation done unless the status is
        // AGUARDANDO_INSTALACAO or missing. An existing one is recomputed to true only when the
        // status is HABILITADO. For example, an existing record with any status other than
        // HABILITADO gets false.
        etapas = EtapasRepository.buscar(atendimento.getCodAtendimento());
        if (etapas == null) {
            etapas = new Etapas(atendimento.getCodAtendimento());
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
        // Rebuilds both spinners from the reloaded call, then closes the general dialog that
        // covered the reload.
        carregarFechamentos();
        alerta.dismiss();
    }

    /**
     * Restores the signature and the photo previews from stored paths. It also decides whether the
     * image step counts as done.
     */
    private void carregarImagens() {
        imagensSalvas = ImagensSalvasRepository.buscar(atendimento.getCodAtendimento());
        // On first use there is nothing to restore: an empty record is created and saved, and the
        // method returns before any preview work.
        if (imagensSalvas == null) {
            imagensSalvas = new ImagensSalvas(atendimento.getCodAtendimento());
            salvarImagens();
            return;
        }

        // A stored signature that still loads as a file marks the call as signed and blocks the
        // automatic signature prompts.
        if (imagensSalvas.getCaminhoAssinatura() != null && !imagensSalvas.getCaminhoAssinatura().trim().equals("")) {
            assinaturaImagem = ImagemUtil.obterArquivo(imagensSalvas.getCaminhoAssinatura());
            if (assinaturaImagem != null) {
                assinado = true;
                assinaturaAtiva = true;
                previewAssinatura.setImageBitmap(BitmapFactory.decodeFile(assinaturaImagem.getAbsolutePath()));
            }
        }
        // Runs only while the image step is still pending. Once etapas.getAnexarImagem is true,
        // the previews are not rebuilt here.
        if (!etapas.getAnexarImagem() && imagensSalvas.getImagens() != null) {
            // The step counts as done only if at least one image is stored and every stored image
            // has been sent. For example, three stored images with one unsent leave the step
            // pending.
            boolean fotosEnviadas = true;
            if (imagensSalvas.getImagens().size() <= 0)
                fotosEnviadas = false;

            for (ImagemSalva caminho : imagensSalvas.getImagens()) {
                if (!caminho.isEnviada()) {
                    fotosEnviadas = false;
                }

                // A literal path of "null" is skipped for loading, but its sent flag has already
                // been checked above.
                if (caminho.getCaminho().equalsIgnoreCase("null"))
                    continue;

                File imagem = ImagemUtil.obterArquivo(caminho.getCaminho());
                if (imagem != null) {
                    boolean permitido = true;
                    // Skips files whose name is already in fotosFechamento, so calling this again
                    // does not duplicate previews.
                    for (FotoFechamento temp : fotosFechamento) {
                        if (temp.getArquivo().getName().equals(imagem.getName())) {
                            permitido = false;
                            break;
                        }
                    }
                    if (permitido) {
                        // The type is the part of the file name before the first underscore. For
                        // example, a file named TIPO_123.jpg gives the type TIPO.
                        String tipo = "";
                        if (imagem.getName().split("_").length >= 1)
                            tipo = imagem.getName().split("_")[0];
                        else
                            tipo = "PADRAO";
                        fotosFechamento.add(new FotoFechamento(imagem, tipo, caminho.isEnviada()));
                        tiposImagensAnexadas.add(tipo);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Decodes at a quarter of the width and height to save memory, then scales
                        // the result to an 80 by 80 thumbnail.
                        options.inSampleSize = 4;
                        Bitmap compressed = BitmapFactory.decodeFile(caminho.getCaminho(), options);
                        compressed = Bitmap.createScaledBitmap(compressed, 80, 80, true);

                        // The foto was appended just above, so quantidadeImagens is its index in
                        // fotosFechamento and also its grid slot.
                        adicionarPreviewImagem(compressed, quantidadeImagens);

                        quantidadeImagens++;

                        if (quantidadeImagens >= maxImagens) {
                            addImageDocumento.setVisibility(ViewGroup.GONE);
                        }
                    }
                }
            }
            // When every stored image has been sent, the flow leaves the image card, and the step
            // flag is saved with that result.
            if (fotosEnviadas)
                tirandoFoto = false;

            etapas.setAnexarImagem(fotosEnviadas);
            salvarEtapas();
        }
    }

    /**
     * Does nothing while no signature file exists. Otherwise it stores the file's absolute path in
     * imagensSalvas and saves it.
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
     * Writes back every record, including ativarPlano, clears the keep-awake flag and navigates to
     * the parent screen.
     */
    @Override
    public void onBackPressed() {
        salvarAtendimento();
        salvarAtivarPlano();
        salvarDadosFechamento();
        salvarEtapas();
        salvarImagens();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        NavUtils.navigateUpFromSameTask(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_return, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The return item calls finish() directly, without the saves that onBackPressed does; onPause
     * still writes most records. Every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_return) {
            finish();
        }
        return true;
    }


    /**
     * Fills the closing-type spinner and the yes/no charge spinner, restoring earlier choices.
     * Labels are added in the order of atendimento.getFechamentos(), so a spinner position equals
     * the index in that list.
     */
    private void carregarFechamentos() {
        List<Fechamento> fechamentoList = atendimento.getFechamentos();
        List<String> listFechamento = new ArrayList<>();
        for (Fechamento fechamento : fechamentoList) {
            listFechamento.add(fechamento.getDescricaoFechamento());
            // A saved closing is matched by id only after the steps record says the closing was
            // saved. The match sets the restored position and fechamentoSelecionado.
            if (etapas.getFechamento() && dadosFechamento.getCodFechamento() != null)
                if (fechamento.getCodFechamento().longValue() == dadosFechamento.getCodFechamento().longValue()) {
                    posicaoFechamento = listFechamento.size() - 1;
                    fechamentoSelecionado = fechamento;
                }
        }

        tipoFechamento.setOnItemSelectedListener(new OnTipoFechamentoSelecionadoListener(this));
        ArrayAdapter<String> adapterTipoFechamento = new ArrayAdapter<String>(this, R.layout.layout_item_simples_spinner, listFechamento);
        adapterTipoFechamento.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        tipoFechamento.setAdapter(adapterTipoFechamento);

        if(posicaoFechamento != null)
            tipoFechamento.setSelection(posicaoFechamento);
        // Once the closing is saved, the type is locked to the restored position so it cannot
        // change after sending.
        if (etapas.getFechamento()) {
            if(posicaoFechamento != null) {
                tipoFechamento.setSelection(posicaoFechamento);
                tipoFechamento.setEnabled(false);
            }
        }
        // A position saved in dadosFechamento is applied last and wins over the id match above.
        if(dadosFechamento.getPosicaoTipoFechamento() != null){
            tipoFechamento.setSelection(dadosFechamento.getPosicaoTipoFechamento());
        }
        // Fim Fechamento
        cobrancaServico.setOnItemSelectedListener(new OnCobrancaSelecionadaListener(this, login.getNomeTecnico()));
        ArrayAdapter<String> adapterCobrancaServico = new ArrayAdapter<String>(this, R.layout.layout_item_simples_spinner,
                this.getResources().getStringArray(R.array.sim_nao));
        adapterCobrancaServico.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        cobrancaServico.setAdapter(adapterCobrancaServico);
        // The charge selection is only restored when a closing position exists. Order of
        // preference: the saved position, then the in-memory cobrancaAnterior, then the default
        // from getGeraCobrancaVisitaUpgradeDowngrade (position 1 when true, 2 when false).
        if (posicaoFechamento != null) {
            if (dadosFechamento.getPosicaoCobranca() != null) {
                cobrancaAnterior = dadosFechamento.getPosicaoCobranca();
                cobrancaServico.setSelection(cobrancaAnterior);
            } else if (cobrancaAnterior != null) {
                cobrancaServico.setSelection(cobrancaAnterior);
            } else {
                cobrancaServico.setSelection(atendimento.getGeraCobrancaVisitaUpgradeDowngrade() ? 1 : 2);
            }
            // The charge spinner is locked only when both the closing and a charge position were
            // saved.
            if (etapas.getFechamento() && dadosFechamento.getPosicaoCobranca() != null)
                cobrancaServico.setEnabled(false);
        } else
            cobrancaAnterior = 0;
    }

    /**
     * Fills the equipment autocomplete. Source order: the given PatrimonioTecnico list; otherwise,
     * when getIntegraSap() is true, the repository list for the technician and the call's branch;
     * otherwise the repository list for the technician alone.
     */
    public void carregarEquipamentos(PatrimonioTecnico patrimonioTecnico) {
        if (equipamentosAutoComplete != null) {
            List<Equipamento> equipamentos;

            if (patrimonioTecnico != null && patrimonioTecnico.getEquipamentos() != null)
                equipamentos = patrimonioTecnico.getEquipamentos();
            else if (login.getIntegraSap())
                equipamentos = EquipamentoRepository.buscarPorTecnicoEFilial(login.getCodTecnico(), atendimento.getFilialSapTecnico());
            else
                equipamentos = EquipamentoRepository.buscarPorTecnico(login.getCodTecnico());

            adapterEquipamentoAutoComplete = new EquipamentosAutoCompleteAdapter(this,
                    android.R.layout.simple_list_item_1,
                    equipamentos);
            equipamentosAutoComplete.setAdapter(adapterEquipamentoAutoComplete);
            // Suggestions appear after one typed character. Picking one records the selection and
            // adds it to the move list at once through adicionaEquipamentoEvent.
            equipamentosAutoComplete.setThreshold(1);
            equipamentosAutoComplete.setOnItemClickListener((parent, view, position, id) -> {
                equipamentoClienteSelecionado = adapterEquipamentoAutoComplete.getItem(position);
                adicionaEquipamentoEvent();
            });
        }

        // The progress dialog may be null or its window gone; a failed dismiss is only logged.
        try {
            if (alertaObtendoEquipamento != null)
                alertaObtendoEquipamento.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Refreshes the preview card from the in-memory lists and the observation currently typed in
     * the field. carregarPreview reads the saved record instead.
     */
    public void atualizarPreview() {
        anexarImagemPreview.setText(etapas.getAnexarImagem() ? ConstanteEnum.SIM.getValor() : ConstanteEnum.NAO.getValor());
        String equi = "";
        String mat = "";
        // Each item becomes its toString() followed by " \n". For example, two items A and B give
        // "A \nB \n".
        for(Equipamento equipamento : equipamentosMovidos){
            equi = equi.concat(String.format("%s \n", equipamento.toString()));
        }

        for(Material material : materiaisMovidos){
            mat = mat.concat(String.format("%s \n", material.toString()));
        }
        equipamentosPreview.setText(equi);
        materiaisPreview.setText(mat);
        observacaoPreview.setText(obsFechamentoInsCon.getText());
    }

    /**
     * Two chained asynchronous calls: first an auth token, then the services for
     * fechamentoSelecionado as it is when the token arrives. Retrofit delivers these callbacks on
     * the Android main thread, so the view work inside them is allowed.
     */
    private void buscarServicos(){
        Call<ApiResponse> retornoToken = AutenticacaoApi.obterToken();
        retornoToken.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.erro_buscar_servicos));
                    return;
                }
                Call<BuscaServicosResponse> retornoCall = BuscaServicosApi.buscarServicos(
                        fechamentoSelecionado.getCodFechamento(), response.body().getToken());
                retornoCall.enqueue(new Callback<BuscaServicosResponse>() {
                    @Override
                    public void onResponse(Call<BuscaServicosResponse> call, Response<BuscaServicosResponse> response) {
                        // A failed or empty response leaves the services, the steps and the cards
                        // unchanged, and tells the technician.
                        if (!response.isSuccessful() || response.body() == null) {
                            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.erro_buscar_servicos));
                            return;
                        }
                        // serialVenda is reset, then set to true if any returned service has
                        // getIsVenda() equal to "1".
                        etapas.setSerialVenda(false);
                        BuscaServicosResponse responseServicos = response.body();
                        servicosBusca.clear();
                        for(Servico servico : responseServicos.getServicos()){
                            servico.setSelecionado(false);
                            servicosBusca.add(servico);
                        }
                        for(Servico servico : responseServicos.getServicos()){
                            if(servico.getIsVenda().equals("1")){
                                etapas.setSerialVenda(true);
                                break;
                            }
                        }
                        // The call's services are replaced before the cards and the service
                        // spinner are rebuilt, because carregarServicos and selecionarServico both
                        // read atendimento.getServicos().
                        atendimento.setServicos(responseServicos.getServicos());
                        atualizarEstado();
                        carregarServicos();
                    }
                    @Override
                    public void onFailure(Call<BuscaServicosResponse> call, Throwable t) {
                        Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.erro_buscar_servicos));
                    }
                });
            }
            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.erro_buscar_servicos));
            }
        });
    }



    /**
     * Fills the locked preview from the saved closing record. Each part sits in its own try, so a
     * failure in one part only logs and the rest still fills.
     */
    public void carregarPreview() {
        try {
            Fechamento fechamento = new Fechamento();
            for(Fechamento fech : atendimento.getFechamentos()){
                // If the saved closing id is null, the unboxing throws, and the catch skips
                // restoring both spinners.
                if (fech.getCodFechamento() == dadosFechamento.getCodFechamento().longValue()) {
                    fechamento = fech;
                    break;
                }
            }

            int index = 0;
            // Finds the spinner position by matching the closing description against the adapter's
            // labels.
            for (; index < tipoFechamento.getAdapter().getCount(); index++) {
                String texto = tipoFechamento.getAdapter().getItem(index).toString();
                if (texto.equals(fechamento.getDescricaoFechamento())) {
                    break;
                }
            }
            tipoFechamento.setSelection(index);
            if (fechamento.getGeraCobrancaVisita()) {
                cobrancaServico.setSelection(dadosFechamento.getPosicaoCobranca());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both spinners are locked whether or not the restore above succeeded.
        tipoFechamento.setEnabled(false);
        cobrancaServico.setEnabled(false);
        try {
            anexarImagemPreview.setText(
                    etapas.getAnexarImagem() ? ConstanteEnum.SIM.getValor() :
                            ConstanteEnum.NAO.getValor());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Without getIntegraSap(), only product and material codes were stored. The lists are
            // rebuilt from the repositories, and each material's stored quantity is copied back by
            // matching codMaterial. With it, the full lists are read straight from
            // dadosFechamento.
            if (!login.getIntegraSap()) {
                if (dadosFechamento.getMovimentacaoEquipamentos() != null) {
                    long[] codProdutos = new long[dadosFechamento.getMovimentacaoEquipamentos().size()];
                    for (int indice = 0; indice < codProdutos.length; indice++)
                        codProdutos[indice] = dadosFechamento.getMovimentacaoEquipamentos().get(indice).getCodProduto();
                    equipamentosMovidos = EquipamentoRepository.buscarPorCodigos(codProdutos);
                }
                if (dadosFechamento.getMovimentacaoMateriais() != null) {
                    long[] codMateriaiss = new long[dadosFechamento.getMovimentacaoMateriais().size()];
                    for (int indice = 0; indice < codMateriaiss.length; indice++)
                        codMateriaiss[indice] = dadosFechamento.getMovimentacaoMateriais().get(indice).getCodMaterial();
                    materiaisMovidos = MaterialDao.buscarPorCodigos(codMateriaiss);
                    for (Material mat : materiaisMovidos)
                        for (MovimentacaoMaterial temp : dadosFechamento.getMovimentacaoMateriais())
                            if (temp.getCodMaterial().longValue() == mat.getCodMaterial().longValue()) {
                                mat.setQuantidadeMaterial(temp.getQuantidade());
                                break;
                            }
                }
            } else {
                equipamentosMovidos = dadosFechamento.getEquipamentos();
                materiaisMovidos = dadosFechamento.getMateriais();
            }

            String equi = "";
            String mat = "";
            for(Equipamento equipamento : equipamentosMovidos){
                equi = equi.concat(String.format("%s \n", equipamento.toString()));
            }

            for(Material material : materiaisMovidos){
                mat = mat.concat(String.format("%s \n", material.toString()));
            }
            equipamentosPreview.setText(equi);
            materiaisPreview.setText(mat);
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
     * Opens the camera and writes the photo to a new file named by type and contract. If no camera
     * app resolves, nothing is launched; tirandoFoto stays true in either case.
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
                // The file is exposed through FileProvider, with an authority built from
                // ConstanteEnum.PROVIDER and the package name.
                Uri photoURI = FileProvider.getUriForFile(getApplicationContext(),
                        String.format(ConstanteEnum.PROVIDER.getValor(),
                                getApplicationContext().getPackageName()), photoFile);
                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // The entry is appended before the camera starts, so onActivityResult finds it at
                // index quantidadeImagens. A cancelled capture removes it again.
                fotosFechamento.add(new FotoFechamento(photoFile, tipo));
                tiposImagensAnexadas.add(tipo);
                startActivityForResult(pictureIntent,
                        CodigoRequisicaoEnum.FOTO.getValor());
            }
        }
    }

    /**
     * Handles results from the barcode reader, the camera and the gallery picker, then shows the
     * equipment list after a barcode scan, and otherwise only the second card slot, the image card
     * that mostrarImagens also opens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        try {
            // Barcode results are only read while a scan was started from this screen.
            if (requestCode == CodigoRequisicaoEnum.COD_BARRAS.getValor() && lendoCodigoBarras) {
                IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, resultData);
                if (intentResult != null) if (intentResult.getContents() != null) {
                    // MAC lido sem separadores deve ter 12 caracteres
                    String macAddress = intentResult.getContents().replace(":", "");
                    // A MAC read with colons, such as AA:BB:CC:DD:EE:FF (17 characters), becomes
                    // 12 characters once the colons are removed. Any other length gets an error
                    // toast.
                    if (macAddress.length() == 12) {
                        MacAddressHelper.buscarPorMac(this, macAddress);
                    } else {
                        Toast.makeText(this, "MAC inválido, tente novamente!", Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // Any non-barcode result keeps the flow on the image card.
                tirandoFoto = true;
            }

            if (resultCode == RESULT_OK) {
                if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                    // The file is the entry tirarFoto appended at index quantidadeImagens. Its
                    // preview goes to the same slot, and its path is saved right away.
                    File foto = fotosFechamento.get(quantidadeImagens).getArquivo();
                    String caminho = foto.getAbsolutePath();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    Bitmap image = BitmapFactory.decodeFile(caminho, options);
                    image = Bitmap.createScaledBitmap(image, 80, 80, true);

                    adicionarPreviewImagem(image, quantidadeImagens);

                    quantidadeImagens++;

                    if (quantidadeImagens >= maxImagens)
                        addImageDocumento.setVisibility(ViewGroup.GONE);
                    imagensSalvas.getImagens().add(new ImagemSalva(foto));
                    salvarImagens();
                }
                if (requestCode == CodigoRequisicaoEnum.GALERIA.getValor()) {
                    // The chosen image is copied from the content URI to a temporary file, then
                    // into a new file named by type and contract. It is then handled like a camera
                    // photo: preview, count, cap check and saved path.
                    File imagemTemp = ImagemUtil.copiarImagemGaleria(this, resultData.getData(),
                            tipoImagemSelecionada, atendimento.getCodContrato());
                    if (imagemTemp != null) {
                        tipoImagemSelecionada = tipoImagemSelecionada == null ||
                                tipoImagemSelecionada.trim().equals("") ? "PADRAO" : tipoImagemSelecionada;
                        File imagemDst = ImagemUtil.criarArquivoImagem(this, tipoImagemSelecionada, atendimento.getCodContrato());
                        ImagemUtil.copiarArquivo(imagemTemp, imagemDst);
                        fotosFechamento.add(new FotoFechamento(imagemDst, tipoImagemSelecionada));
                        tiposImagensAnexadas.add(tipoImagemSelecionada);
                        String caminho = imagemDst.getAbsolutePath();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 4;
                        Bitmap image = BitmapFactory.decodeFile(caminho, options);
                        image = Bitmap.createScaledBitmap(image, 80, 80, true);

                        adicionarPreviewImagem(image, quantidadeImagens);

                        quantidadeImagens++;

                        if (quantidadeImagens >= maxImagens)
                            addImageDocumento.setVisibility(ViewGroup.GONE);
                        imagensSalvas.getImagens().add(new ImagemSalva(imagemDst));
                        salvarImagens();
                    }
                }
            } else if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                fotosFechamento.remove(quantidadeImagens);
                tiposImagensAnexadas.remove(quantidadeImagens);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If an exception hits a camera result, the pending entry is removed in the same way,
            // provided the list holds that index.
            if (requestCode == CodigoRequisicaoEnum.FOTO.getValor())
                if (fotosFechamento.size() > quantidadeImagens) {
                    fotosFechamento.remove(quantidadeImagens);
                    tiposImagensAnexadas.remove(quantidadeImagens);
                }
        }
        if (requestCode == CodigoRequisicaoEnum.COD_BARRAS.getValor() && lendoCodigoBarras) {
            FechInstCardController.applyCardVisibility(
                    View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            FechInstCardController.applyCardVisibility(
                    View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
    }

    /**
     * posicao indexes atendimento.getServicos(), which carregarServicos uses in the same order to
     * build the spinner.
     */
    public void selecionarServico(Integer posicao) {
        posicaoServico = posicao;
        dadosFechamento.setIdServico(atendimento.getServicos().get(posicao).getIdServico());
    }

    /**
     * Stores the chosen position, then finds the Fechamento whose description equals the spinner
     * label; with duplicate labels the first one wins. If nothing matches, fechamentoSelecionado
     * keeps its earlier value.
     */
    public void selecionarTipoFechamento(Integer posicao) {
        posicaoFechamento = posicao;
        dadosFechamento.setPosicaoTipoFechamento(posicao);
        salvarDadosFechamento();
        String tipo = tipoFechamento.getItemAtPosition(posicao).toString();

        for (Fechamento fechamento : atendimento.getFechamentos()) {
            if (fechamento.getDescricaoFechamento().equals(tipo)) {
                fechamentoSelecionado = fechamento;
                break;
            }
        }

        // Services load asynchronously. atualizarEstado below runs at once with the current
        // services and runs again when the response arrives.
        buscarServicos();

        // The plan-activation data carries the chosen closing id and is saved with it.
        ativarPlano.getDadosAtivacao().setIdFechamento(fechamentoSelecionado.getCodFechamento());
        salvarAtivarPlano();
        atualizarEstado();
    }
    /**
     * Rebuilds the service spinner from the call's current services, keeping the list order so
     * selecionarServico can index by position.
     */
    public void carregarServicos(){
        List<Servico> servicoList = atendimento.getServicos();
        List<String> listServico = new ArrayList<>();
        for (Servico servico : servicoList) {
            listServico.add(servico.getDescricao());
        }

        servicoCobranca.setOnItemSelectedListener(new OnServicoSelecionadoListener(this));
        ArrayAdapter<String> adapterServico = new ArrayAdapter<String>(this, R.layout.layout_item_simples_spinner, listServico);
        adapterServico.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        servicoCobranca.setAdapter(adapterServico);
    }

    // Define quais cards ficam visíveis conforme o tipo de fechamento e as etapas já concluídas
    private void atualizarEstado() {
        // Closing code -100 hides every step card.
        if(fechamentoSelecionado.getCodFechamento() == -100) {
            FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE);
        } else if (etapas.getOsAssinada()) {
            // A signed service order shows only the tenth card slot.
            FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.VISIBLE);
        } else if (FechamentoRegras.obterResultado(fechamentoSelecionado) == ResultadoAtendimento.INSTALACAO_CONCLUIDA) {
            // For a concluded installation, the path depends on whether the closing was already
            // saved.
            voltarObservacaoFechamento.setVisibility(View.VISIBLE);
            if (etapas.getFechamento()) {
                carregarPreview();
                // If a signature is required and already done, the preview becomes final: the
                // button reads finish, loses its arrow and calls finalizarFechamento, and the back
                // button is hidden.
                if (fechamentoSelecionado.getAssinaturaDigitalObrigatoria()){
                    if (etapas.getAssinatura()) {
                        FechInstCardController.setPreviewButtonText(getString(R.string.finalziar_atendimento));
                        avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                        avancarPreviewFechamento.setOnClickListener(view -> onPreviewAssinadoClick(view));
                        voltarPreviewFechamento.setVisibility(View.GONE);
                        FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                                View.GONE, View.GONE);
                    } else {
                        // If no signature exists yet, the signature screen opens automatically,
                        // then the ninth slot, the signature card, is shown.
                        if (!assinaturaAtiva && !assinado) {
                            AssinaturaHelper.solicitarAssinatura(this,atendimento.getCodAtendimento());
                        }
                        FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.VISIBLE, View.GONE);
                    }
                } else {
                    FechInstCardController.setPreviewButtonText(getString(R.string.finalziar_atendimento));
                    avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                    avancarPreviewFechamento.setOnClickListener(view -> onPreviewClick(view));
                    voltarPreviewFechamento.setVisibility(View.GONE);
                    FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                            View.GONE, View.GONE);
                }
            } else {
                // A null contract status is treated as waiting for installation.
                boolean aguardandoInstalacao = atendimento.getStatusContrato() == null ||
                        atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor());
                // A contract that is not waiting, or a plan-activation step already done, moves
                // past the first slot (plan activation). Otherwise only that first slot is shown.
                if (!aguardandoInstalacao || etapas.getAtivarPlano()) {
                    // Required images not yet sent come first and show the image slot.
                    if (fechamentoSelecionado.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
                        FechInstCardController.applyCardVisibility(View.GONE, View.VISIBLE, View.GONE,
                                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE);
                    } else if (atendimento.getMovimentaEstoqueAtendimento() &&
                            !atendimento.getRegraMovimentacao().getMovimentaEquipamento()
                                    .equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                        if (atendimento.getRegraMovimentacao().getMovimentaEquipamento()
                                .equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                            FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                                    View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE,
                                    View.GONE, View.GONE);
                        } else {
                            if (lendoCodigoBarras) {
                                FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                                        View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE,
                                        View.GONE, View.GONE);
                            } else {
                                FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.VISIBLE,
                                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                        View.GONE, View.GONE);
                            }
                        }
                    } else {
                        // No equipment movement jumps to the seventh slot, the observation card.
                        FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE,
                                View.GONE, View.GONE);
                    }
                } else {
                    FechInstCardController.applyCardVisibility(View.VISIBLE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE);
                }
                // Sets the twelve navigation-button visibilities; the seventh and eleventh are
                // hidden here. The preview button reads next and shows the forward icon.
                FechInstCardController.applyNavigationVisibility(
                        View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE,
                        View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE,
                        View.GONE, View.VISIBLE);
                FechInstCardController.setPreviewButtonText(
                        getString(R.string.avancar));
                avancarPreviewFechamento.setCompoundDrawables(null, null,
                        getDrawable(R.drawable.icone_botao_prosseguir_24px), null);
            }
        } else if (!etapas.getFechamento()) {
            // For other closing results not yet saved, the flow goes to the observation slot, or
            // stays on the image slot while a photo is in progress.
            if (!tirandoFoto) {
                FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE,
                        View.GONE, View.GONE);
            } else {
                FechInstCardController.applyCardVisibility(View.GONE, View.VISIBLE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE);
            }
            FechInstCardController.applyNavigationVisibility(
                    View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE,
                    View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE,
                    View.GONE, View.VISIBLE);
            FechInstCardController.setPreviewButtonText(
                    getString(R.string.finalziar_atendimento));
            avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
        } else if(!etapas.getOsAssinada()){
            // A saved closing without a signed order shows the final preview, whose button calls
            // finalizarFechamento.
            carregarPreview();
            FechInstCardController.setPreviewButtonText(getString(R.string.finalziar_atendimento));
            avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
            avancarPreviewFechamento.setOnClickListener(view -> onPreviewSemAssinaturaClick(view));
            voltarPreviewFechamento.setVisibility(View.GONE);
            FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                    View.GONE, View.GONE);
        } else {
            FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.VISIBLE);
        }
    }

    /**
     * All preview-button variants end in finalizarFechamento; they differ only in the path that
     * installed them.
     */
    private void onPreviewAssinadoClick(View view) {
        finalizarFechamento();
    }

    private void onPreviewClick(View view) {
        finalizarFechamento();
    }

    private void onPreviewSemAssinaturaClick(View view){
        finalizarFechamento();
    }

    /**
     * Public entry that forces the final preview: it reloads the saved data, turns the button into
     * finish, and hides the back button.
     */
    public void recarregarPreview(){
        carregarPreview();
        FechInstCardController.setPreviewButtonText(getString(R.string.finalziar_atendimento));
        avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
        avancarPreviewFechamento.setOnClickListener(view -> onPreviewRecarregadoClick(view));
        voltarPreviewFechamento.setVisibility(View.GONE);
        FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                View.GONE, View.GONE);
    }

    private void onPreviewRecarregadoClick(View view) {
        finalizarFechamento();
    }

    /**
     * Wires the three RecyclerViews to the lists created in onCreate. The adapters keep those
     * references, so this must run after the lists exist. The services adapter also gets the
     * search results for its choices.
     */
    private void configurarListas(){
        equipamentosLista.setAdapter(new EquipamentosListaAdapter(equipamentosMovidos, this));
        LinearLayoutManager layout_gerenciador2 = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        equipamentosLista.setLayoutManager(layout_gerenciador2);

        materiaisLista.setAdapter(new MateriaisListaAdapter(materiaisMovidos, this));
        LinearLayoutManager layout_gerenciador3 = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        materiaisLista.setLayoutManager(layout_gerenciador3);

        servicosLista.setAdapter(new ServicosListaAdapter(servicosSelecionados, this, servicosBusca));
        LinearLayoutManager layout_gerenciador4 = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        servicosLista.setLayoutManager(layout_gerenciador4);
    }

    //Adiciona equipamento do cliente para lista de instalação.
    @OnClick(R.id.equiClientLay)
    public void adicionaEquipamentoEvent(){
        // Both a picked suggestion and non-blank text are required; otherwise an info message asks
        // for a selection first.
        if (equipamentoClienteSelecionado != null && !equipamentosAutoComplete.getText().toString().trim().equals("")) {
            Long selecionado = equipamentoClienteSelecionado.getCodProduto();

            // The item is looked up again in the technician's stock by product code. If it is not
            // found, nothing is added, but the list is still refreshed.
            Equipamento equipamento = EquipamentoRepository.buscarDoTecnico(login.getCodTecnico(), selecionado);
            if (equipamento != null) {
                boolean permiteVariasMovMesmoTipoEquip = atendimento.getRegraMovimentacao().isPermiteVariasMovMesmoTipoEquip();
                // Functions.validaMovimentacaoEquipamento decides whether the item may join the
                // list, given the current list, the rule on several items of the same type, and
                // getIntegraSap().
                boolean permitido = Functions.validaMovimentacaoEquipamento(equipamento,
                        this.equipamentosMovidos, permiteVariasMovMesmoTipoEquip, login.getIntegraSap());
                if (permitido) {
                    this.equipamentosMovidos.add(equipamento);
                    // An accepted item is removed from the suggestions and the text cleared, so it
                    // cannot be picked twice.
                    limparEquipamentoSelecionado(equipamentoClienteSelecionado);
                } else {
                    // A rejection shows a dialog only when several items of the same type are not
                    // allowed; otherwise it is silent.
                    if (!permiteVariasMovMesmoTipoEquip) {
                        Functions.DialogPers(this,
                                getString(R.string.nao_permitido_mov_equipamento_tipo),
                                getString(R.string.btn_ok));
                    }
                }
            }
            ((EquipamentosListaAdapter) Objects.requireNonNull(equipamentosLista.getAdapter())).atualizarLista(equipamentosMovidos);
            Objects.requireNonNull(equipamentosLista.getAdapter()).notifyDataSetChanged();

        } else {
            Functions.alertInfor(findViewById(R.id.drawer),
                    getString(R.string.voce_deve_selecionar_equipamento_primeiro));
        }
    }



    //Remove equipamento da lista do cliente.
    public void removerEquipamento(Equipamento equipamento) {
        // Finds the item by product code. It must be in the list: when nothing matches, index ends
        // at size() and remove throws IndexOutOfBoundsException. The removed item goes back into
        // the suggestions.
        if (equipamento != null) {
            int index = 0;
            while (index < this.equipamentosMovidos.size() &&
                    this.equipamentosMovidos.get(index).getCodProduto().longValue() !=
                            equipamento.getCodProduto().longValue()) {
                index++;
            }

            this.equipamentosMovidos.remove(index);

            adicionarEquipamentoLista(equipamento);
        }

        ((EquipamentosListaAdapter) Objects.requireNonNull(equipamentosLista.getAdapter())).atualizarLista(equipamentosMovidos);
        Objects.requireNonNull(equipamentosLista.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Removes the item from the suggestions and clears the typed text.
     */
    private void limparEquipamentoSelecionado(Equipamento equipamento) {
        adapterEquipamentoAutoComplete.remove(equipamento);
        equipamentosAutoComplete.setText("");
    }

    private void adicionarEquipamentoLista(Equipamento equipamento) {
        adapterEquipamentoAutoComplete.add(equipamento);
    }

    //Adiciona material na lista do cliente
    @OnClick(R.id.adicionaMaterial)
    public void selecionarMaterialEvent(){
        // Opens the material picker for the technician's branch of this call.
        SelecaoMaterialUtil.abrirSelecaoMaterial(this, atendimento.getFilialSapTecnico());
    }

    /**
     * The flag is set before the reader opens, so onActivityResult accepts the COD_BARRAS result.
     */
    @OnClick(R.id.abrirLeitorMov)
    public void abrirLeitorMovEquipEvent(){
        lendoCodigoBarras = true;
        LeitorCodigoBarras.iniciarLeitura(this);
    }

    private void salvarAtendimento() {
        AtendimentoRepository.salvar(atendimento);
    }

    private void salvarAtivarPlano() {
        AtivarPlanoRepository.salvar(ativarPlano);

    }

    public void salvarEtapas() {
        EtapasRepository.salvar(etapas);
    }

    public void salvarDadosFechamento() {
        DadosFechamentoRepository.salvar(dadosFechamento);
    }

    /**
     * Removes the material with the same codMaterial. As with equipment, a code not in the list
     * makes remove throw IndexOutOfBoundsException. The adapter is refreshed in every case.
     */
    public void removerMaterial(Material material) {
        if(material != null){
            int index = 0;
            while(index < this.materiaisMovidos.size() &&
                    this.materiaisMovidos.get(index).getCodMaterial().longValue() != material.getCodMaterial().longValue()){
                index++;
            }
            this.materiaisMovidos.remove(index);
        }
        ((MateriaisListaAdapter) Objects.requireNonNull(materiaisLista.getAdapter())).atualizarLista(materiaisMovidos);
        Objects.requireNonNull(materiaisLista.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Sends plan activation for the selected closing, with sinalColetado cleared to an empty
     * string before sending.
     */
    @OnClick(R.id.avancarAtivarPlano)
    public void avancarAtivarPlanoEvent() {
        ativarPlano.getDadosAtivacao().setIdFechamento(fechamentoSelecionado.getCodFechamento());
        ativarPlano.getDadosAtivacao().setSinalColetado("");
        AtivacaoDispatcher.ativarPlano(this, login);
    }

    /**
     * When the installation is not concluded, goes back to the observation slot; otherwise the
     * card stays. Either way, the flow stops counting as taking a photo.
     */
    @OnClick(R.id.voltarImagem)
    public void voltarImagemEvent(){
        if (!FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
            FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE,
                    View.GONE, View.GONE);
        }
        this.tirandoFoto = false;
    }

    /**
     * Decides the next step from two facts: whether this closing requires images, and whether
     * every required type is attached. Required and complete: send the photos, or go to stock
     * movement if there are none. Required but incomplete: show a warning. Not required: send any
     * photos; with none, go to movement for a concluded installation or to the preview otherwise.
     */
    @OnClick(R.id.avancarImagem)
    public void avancarImagemEvent() {
        boolean permitido = ImagemUtil.possuiTiposObrigatorios(fechamentoSelecionado.getImagensFechamento(), tiposImagensAnexadas);
        if (fechamentoSelecionado.getImagensConclusaoVisita() && permitido) {
            if (fotosFechamento.size() > 0) {
                alertaAnexarImagens.show();
                // The next button is hidden while the upload runs, so the images are not sent
                // twice.
                avancarImagem.setVisibility(View.GONE);
                SapDispatcher.enviarImagens(this, login, atendimento, fotosFechamento);
            } else mostrarMovimentacaoInicial();
        } else if (fechamentoSelecionado.getImagensConclusaoVisita() && !permitido) {
            Functions.alertInfor(findViewById(R.id.drawer),
                    getString(R.string.voce_deve_todos_tipos_imagens));
        } else if (!fechamentoSelecionado.getImagensConclusaoVisita() && fotosFechamento.size() > 0) {
                alertaAnexarImagens.show();
                avancarImagem.setVisibility(View.GONE);
                SapDispatcher.enviarImagens(this, login, atendimento, fotosFechamento);
        } else if(!fechamentoSelecionado.getImagensConclusaoVisita()){
              tirandoFoto = false;
              if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
                  mostrarMovimentacaoInicial();
              } else {
                  atualizarPreview();
                  FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                          View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                          View.GONE, View.GONE);
              }
          } else {
            atualizarPreview();
            FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                    View.GONE, View.GONE);
        }
    }

    @OnClick(R.id.voltarEquipamento)
    public void voltarEquipamentoEvent(){
        lendoCodigoBarras = false;
        // With an OPCIONAL equipment rule, going back returns to the yes/no question; otherwise it
        // returns to images.
        if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().
                equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.VISIBLE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE);
        } else {
            mostrarImagens();
        }
    }

    @OnClick(R.id.avancarEquipamento)
    public void avancarEquipamentoEvent(){
        // An empty equipment list is blocked only when the call has no docEntry and equipment
        // movement was chosen.
        if (equipamentosMovidos.size() < 1 && atendimento.getDocEntry() == null &&
                dadosFechamento.isMovimentaEquipamento()) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_equipamento_alert));
        } else {
            lendoCodigoBarras = false;
            dadosFechamento.setMovimentaEquipamento(true);
            // The next card follows the material rule: NAO or no stock movement goes to
            // observation; SIM marks material movement, loads materials and opens the material
            // list; any other value asks the yes/no material question.
            if (atendimento.getMovimentaEstoqueAtendimento()
                    && !atendimento.getRegraMovimentacao().getMovimentaMaterial().
                    equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial()
                        .equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaMaterial(true);
                    enviarMovimentacaoSap();
                    FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE,
                            View.GONE, View.GONE);
                } else {
                    FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                            View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE);
                }
            } else {
                FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE,
                        View.GONE, View.GONE);
            }
        }
    }

    @OnClick(R.id.voltarMaterial)
    public void voltarMaterialEvent(){
        // Going back from materials returns to equipment when the equipment rule is not NAO, and
        // to images otherwise.
        if(atendimento.getMovimentaEstoqueAtendimento()){
            if(!atendimento.getRegraMovimentacao().getMovimentaEquipamento().
                    equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name()))
                mostrarMovimentacaoEquipamento();
            else
                mostrarImagens();
        }else{
            mostrarImagens();
        }
    }

    @OnClick(R.id.avancarMaterial)
    public void avancarMaterialEvent(){
        // An empty material list is blocked under the same conditions as equipment: no docEntry
        // and material movement chosen.
        if (materiaisMovidos.size() < 1 && atendimento.getDocEntry() == null && dadosFechamento.isMovimentaMaterial()) {
            Functions.alertInfor(findViewById(R.id.drawer),
                    getString(R.string.movimentacao_material_alert));
        } else {
            FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE,
                    View.GONE, View.GONE);
        }
    }

    @OnClick(R.id.voltarObservacaoFechamento)
    public void voltarObservacaoFechamentoEvent(){
        // Does nothing unless the installation is concluded. Otherwise it steps back to the last
        // movement card that applies, or to images.
        if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
            if(atendimento.getMovimentaEstoqueAtendimento()){
                if(!atendimento.getRegraMovimentacao().getMovimentaMaterial().
                        equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    mostrarMovimentacaoMaterial();
                } else {
                    if(!atendimento.getRegraMovimentacao().getMovimentaEquipamento().
                            equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name()))
                        mostrarMovimentacaoEquipamento();
                    else {
                        mostrarImagens();
                    }
                }
            }else{
                mostrarImagens();
            }
        }
    }

    @OnClick(R.id.avancarObservacaoFechamento)
    public void avancarObservacaoFechamentoEvent() {
        // A blank observation is refused. The untrimmed text is saved before deciding the next
        // card.
        if (!this.obsFechamentoInsCon.getText().toString().trim().equals("")) {
            dadosFechamento.setObservacao(this.obsFechamentoInsCon.getText().toString());
            salvarDadosFechamento();
            // If this closing shows charging, the service-charge card comes next; otherwise a
            // concluded installation goes to the preview.
            if (Functions.hasExibeCobranca(fechamentoSelecionado, atendimento)) {
                FechInstCardController.showCard(FechInstCardController.CardStep.ServicoCobrancaCard.getValue());
            } else if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
                atualizarPreview();
                FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                        View.GONE, View.GONE);
            } else {
                // For other results, required images still pending send the flow back to the image
                // card before the preview.
                if (!etapas.getAnexarImagem() && fechamentoSelecionado.getImagensConclusaoVisita()) {
                    this.tirandoFoto = true;
                    FechInstCardController.applyCardVisibility(View.GONE, View.VISIBLE, View.GONE,
                            View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE);
                } else {
                    atualizarPreview();
                    FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                            View.GONE, View.GONE);
                }
            }
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), this.getString(R.string.deve_fornecer_observacao));
        }
    }

    @OnClick(R.id.avancarServico)
    public void avancarServicoEvent(){
        // Replaces the stored service ids with the current selection; an empty selection stores an
        // empty list. salvarFechamento later reads this list to decide geraCobranca.
        List<Long> servicosIds = new ArrayList<>();
        for(Servico servico : servicosSelecionados){
            servicosIds.add(servico.getIdServico());
        }
        dadosFechamento.setServicosIds(servicosIds);
        if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
            atualizarPreview();
            FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                    View.GONE, View.GONE);
        } else {
            if (!etapas.getAnexarImagem() && fechamentoSelecionado.getImagensConclusaoVisita()) {
                this.tirandoFoto = true;
                FechInstCardController.applyCardVisibility(View.GONE, View.VISIBLE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE);
            } else {
                atualizarPreview();
                FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                        View.GONE, View.GONE);
            }
        }
    }

    /**
     * Returns from the service card to the observation card.
     */
    @OnClick(R.id.voltarServicoCobranca)
    public void voltarServicoEvent() {
        FechInstCardController.showCard(FechInstCardController.CardStep.ObservacaoFechamento.getValue());
    }

    @OnClick(R.id.addServicoCobranca)
    public void adicionarServicoEvent() {
        ServicoSelecaoUtil.abrirSelecaoServico(this, fechamentoSelecionado, servicosBusca, servicosSelecionados, servicosLista);
    }

    /**
     * Goes back from the preview to observation for a concluded installation. Otherwise it goes to
     * images while the image step is pending, or to observation.
     */
    @OnClick(R.id.voltarPreviewFechamento)
    public void voltarPreviewFechamentoEvent(){
        if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
            FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE,
                    View.GONE, View.GONE);
        } else {
            if (!etapas.getAnexarImagem()) {
                this.tirandoFoto = true;
                FechInstCardController.applyCardVisibility(View.GONE, View.VISIBLE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE);
            } else {
                FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE,
                        View.GONE, View.GONE);
            }
        }
    }

    /**
     * Asks for confirmation in a dialog that cannot be dismissed by tapping outside. Only the
     * confirm button continues; cancel does nothing.
     */
    @OnClick(R.id.avancarPreviewFechamento)
    public void avancarPreviewFechamentoEvent(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.confirmar_dados));
        builder.setMessage(getString(R.string.confrimar_dados_fechamento))
                .setPositiveButton(getString(R.string.confirmar), (dialogo, indice) -> aoConfirmarFechamento(dialogo, indice))
                .setNegativeButton(getString(R.string.cancelar), (dialog, which) -> {

                });

        builder.create().show();
    }

    private void aoConfirmarFechamento(DialogInterface dialog, int which) {
        iniciarFechamento();
    }

    /**
     * Reopens signature capture unless a signature is currently active.
     */
    @OnClick(R.id.assinarNovamente)
    public void assinarNovamenteEvent() {
            if (!assinaturaAtiva) {
                AssinaturaHelper.solicitarAssinatura(this,atendimento.getCodAtendimento());
            }

    }

    /**
     * Sends the signature file only after one exists, with the attach dialog shown during the
     * upload.
     */
    @OnClick(R.id.finalizarAtendimento)
    public void finalizarAtendimentoEvent() {
        if (assinado) {
            alertaAnexarAssinatura.show();
            SapDispatcher.enviarAssinatura(this, login, atendimento, assinaturaImagem);
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.deve_assinar_finalizar_atendimento));
        }
    }

    @OnClick(R.id.visualizarOS)
    public void visualizarOSEvent() {
        VisualizacaoOsUtil.visualizarOs(this, login, atendimento);
    }

    /**
     * Hands the call and login to Functions.atualizaAtendimentos.
     */
    @OnClick(R.id.fecharAtendimento)
    public void fecharEvent() {
        Functions.atualizaAtendimentos(this, this.atendimento, login);
    }

    /**
     * Builds one thumbnail view with the foto's type label and an upload icon chosen by its sent
     * flag. The view is inserted at slot quantidadeImagens, which equals index at every call site
     * here.
     */
    private void adicionarPreviewImagem(Bitmap fotoDocumento, int index) {
        View temp = LayoutInflater.from(this).inflate(R.layout.preview_imagem, null);
        // A generated id makes each inflated preview distinct in the grid.
        temp.setId(View.generateViewId());
        ImageView imageView = temp.findViewById(R.id.foto);
        ImageView icon = temp.findViewById(androidx.media.R.id.icon);
        TextView tipo = temp.findViewById(R.id.tipo);
        tipo.setText(fotosFechamento.get(index).getTipo());
        if (fotosFechamento.get(index).isEnviada()) {
            icon.setImageDrawable(getDrawable(R.drawable.ic_ok_upload));
        } else {
            icon.setImageDrawable(getDrawable(R.drawable.ic_no_upload));
        }
        imageView.setImageBitmap(fotoDocumento);
        temp.setOnClickListener(view -> aoClicarPreviewImagem(view));
        gridImagens.addView(temp, quantidadeImagens);
    }

    /**
     * The clicked view's child position in the grid is used as the index into fotosFechamento,
     * which relies on the two staying aligned.
     */
    private void aoClicarPreviewImagem(View view) {
        int indice = 0;
        for (; indice < gridImagens.getChildCount(); indice++) {
            View temp = gridImagens.getChildAt(indice);
            if (temp.equals(view)) {
                break;
            }
        }
        mostrarImagemAmpliada(indice);
    }

    /**
     * Shows a full-screen dialog with the full-size image scaled to 380 by 350. The title reads
     * "Imagem <type>: <n>", where n is the 1-based position.
     */
    private void mostrarImagemAmpliada(int posicao) {
        FotoFechamento fotoFechamentoTemp = fotosFechamento.get(posicao);
        Dialog imageDialog = new Dialog(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_preview_imagem, null);
        TextView titulo = dialogView.findViewById(R.id.titulo);
        titulo.setText(String.format("Imagem %s: %s", fotoFechamentoTemp.getTipo(), posicao + 1));

        Button voltar = dialogView.findViewById(R.id.voltar);
        voltar.setOnClickListener(view -> imageDialog.dismiss());

        Button excluir = dialogView.findViewById(R.id.excluir);
        excluir.setOnClickListener(view -> excluirImagem(posicao, imageDialog, view));

        ImageView image = dialogView.findViewById(R.id.imagem);
        Bitmap compress = BitmapFactory.decodeFile(fotoFechamentoTemp.getArquivo().getAbsolutePath());
        compress = Bitmap.createScaledBitmap(compress, 380, 350, true);
        image.setImageBitmap(compress);
        imageDialog.setContentView(dialogView);
        // A Dialog without a window cannot be sized, so this stops with an AssertionError.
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
     * Deletes one attachment. It removes the stored path that matches, and only the first entry of
     * the same type, so with two images of one type, deleting one leaves that type counted once.
     */
    private void excluirImagem(int posicao, Dialog imageDialog, View view) {
        if (fotosFechamento.size() > 0) {
            int index = 0;
            boolean exclui = false;
            String imagemExcluir = fotosFechamento.get(posicao).getArquivo().getAbsolutePath();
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
            String tipo = fotosFechamento.get(posicao).getTipo();
            for (String temp : tiposImagensAnexadas) {
                if (temp.equals(tipo)) {
                    exclui = true;
                    break;
                }
                index++;
            }

            if (exclui) {
                tiposImagensAnexadas.remove(index);
            }
            // The stored record is saved before the grid and the list are trimmed. The view and
            // the foto are then removed at the same position, which keeps their indexes aligned.
            salvarImagens();
            gridImagens.removeViewAt(posicao);
            fotosFechamento.remove(posicao);
            quantidadeImagens--;
            addImageDocumento.setVisibility(ViewGroup.VISIBLE);
        }
        imageDialog.dismiss();
    }

    /**
     * Lists every image type as a radio button, adding the " (*OBRIGATÓRIO)" suffix to types the
     * closing requires. The gallery and camera handlers strip that suffix to get the plain type.
     */
    private void mostrarSeletorImagem() {
        Dialog imageDialog = new Dialog(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_selecionar_imagem, null);
        RadioGroup radioGroup = dialogView.findViewById(R.id.radioGroup);
        List<RadioButton> radioButtons = new ArrayList<>();
        for (String tipo : tiposImagens) {
            RadioButton radioButton = new RadioButton(this);
            if (fechamentoSelecionado.getImagensFechamento() != null
                    && fechamentoSelecionado.getImagensFechamento().size() > 0) {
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

        dialogView.findViewById(R.id.galeria).setOnClickListener(view -> aoEscolherGaleria(radioButtons, radioGroup, imageDialog, view));
        dialogView.findViewById(R.id.tirarFoto).setOnClickListener(view -> aoTirarFoto(radioButtons, radioGroup, imageDialog, view));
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
     * Uses the checked radio button's text without the suffix as the type, with PADRAO when it is
     * blank. It launches a chooser offering both GET_CONTENT and PICK for images; the result
     * arrives in onActivityResult as GALERIA.
     */
    private void aoEscolherGaleria(List radioButtons, RadioGroup radioGroup, Dialog imageDialog, View view) {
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
            Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getIntent.setType("image/*");
            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.setType("image/*");
            Intent chooserIntent = Intent.createChooser(getIntent, this.getString(R.string.selecione_imagem));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});
            startActivityForResult(Intent.createChooser(chooserIntent, getString(R.string.selecione_imagem)),
                    CodigoRequisicaoEnum.GALERIA.getValor());
            imageDialog.dismiss();
        } else {
            Functions.alertInfor(radioGroup, getString(R.string.deve_selecionar_tipo_foto));
        }
    }

    /**
     * Same type lookup as the gallery path, then tirarFoto with that type. The dialog closes only
     * when a type was checked.
     */
    private void aoTirarFoto(List radioButtons, RadioGroup radioGroup, Dialog imageDialog, View view) {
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

    @OnClick(R.id.addImageDocumento)
    public void addImageDocumentoEvent(View view) {
        // The picker opens only when PermissaoUtil reports the needed permissions.
        boolean abrirDialogo = PermissaoUtil.verificarPermissoes(this, this);
        if (abrirDialogo) {
            mostrarSeletorImagem();
        }
    }

    /**
     * Shows the progress dialog first, then posts the save to the current thread's queue so the
     * dialog is drawn before the save work runs.
     */
    private void iniciarFechamento() {
        alertaPreviewFechamento.show();
        new Handler().post(() -> salvarFechamento());
    }

    /**
     * Builds and stores the final closing record, marks the closing step done, and then either
     * asks for a signature or sends the closing.
     */
    private void salvarFechamento() {
        if (this.dadosFechamento == null)
            this.dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        this.dadosFechamento.setIdFilialSap(atendimento.getIdFilialSap());
        this.dadosFechamento.setCentroDeCusto(atendimento.getEnderecoContrato().getCentroDeCusto());
        this.dadosFechamento.setInicioAtividade(DataUtil.formatarDataEnvio(this.statusTecnico.getInicioAtividade()));
        this.dadosFechamento.setCodTecnico(this.login.getCodTecnico());
        this.dadosFechamento.setCodFechamento(this.fechamentoSelecionado.getCodFechamento());
        // geraCobranca: for a closing that charges the visit, an unsolved closing on a call that
        // charges unproductive visits gives "S"; otherwise "S" only if services were chosen.
        // Closings that do not charge the visit give "N".
        if (this.fechamentoSelecionado != null && this.fechamentoSelecionado.getGeraCobrancaVisita()) {
            if (!this.fechamentoSelecionado.isSolucionado() && atendimento.isEmiteCobrancaVisitaImprodutiva()) {
                this.dadosFechamento.setGeraCobranca("S");
            } else {
                this.dadosFechamento.setGeraCobranca((dadosFechamento.getServicosIds() != null && dadosFechamento.getServicosIds().size() > 0)
                        ? "S" : "N");
            }
        } else {
            this.dadosFechamento.setGeraCobranca("N");
        }
        // Upgrade or downgrade calls with at least one moved item always end with "S". For
        // example, a non-charging closing first gives "N", then one moved item turns it into "S".
        if (atendimento.getTipoServico().contains(TipoServicoEnum.UPGRADE_DOWNGRADE.getValor())) {
            if (equipamentosMovidos.size() >= 1) {
                this.dadosFechamento.setGeraCobranca("S");
            }
        }
        // For a concluded installation, moved materials and equipment are stored only when their
        // flag is set and the list is not empty; otherwise the flag is set to false. With
        // getIntegraSap() the full lists are stored; without it, only codes, plus quantities for
        // materials.
        if (FechamentoRegras.permiteMovimentacao(this.fechamentoSelecionado)) {
            if (this.dadosFechamento.isMovimentaMaterial() && !this.materiaisMovidos.isEmpty()) {
                if (this.login.getIntegraSap())
                    this.dadosFechamento.setMateriais(this.materiaisMovidos);
                else {
                    List<MovimentacaoMaterial> movimentacaoMaterials = new ArrayList<>();
                    for (Material mat : this.materiaisMovidos)
                        movimentacaoMaterials.add(new MovimentacaoMaterial(mat.getCodMaterial(), mat.getQuantidadeMaterial()));
                    this.dadosFechamento.setMovimentacaoMateriais(movimentacaoMaterials);
                }
                this.dadosFechamento.setMovimentaMaterial(true);
            } else {
                this.dadosFechamento.setMovimentaMaterial(false);
            }

            if (this.dadosFechamento.isMovimentaEquipamento() && !this.equipamentosMovidos.isEmpty()) {
                if (login.getIntegraSap())
                    dadosFechamento.setEquipamentos(equipamentosMovidos);
                else {
                    List<MovimentacaoEquipamento> movimentacaoEquipamentos = new ArrayList<>();
                    for (Equipamento equi : equipamentosMovidos)
                        movimentacaoEquipamentos.add(new MovimentacaoEquipamento(equi.getCodProduto()));
                    dadosFechamento.setMovimentacaoEquipamentos(movimentacaoEquipamentos);
                }
                dadosFechamento.setMovimentaEquipamento(true);
            } else {
                dadosFechamento.setMovimentaEquipamento(false);
            }
        }

        // Rescheduling formats the MOTIVO_REAGENDAMENTO template with the call's earlier
        // justification and the closing description. The call's own observation goes through the
        // same template and replaces the typed text.
        if (FechamentoRegras.isReagendamento(this.fechamentoSelecionado)) {
            String justificativa = atendimento.getJustificativaReagendamento() == null ||
                    atendimento.getJustificativaReagendamento().equals("") ? "" :
                    atendimento.getJustificativaReagendamento();
            justificativa = String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(),
                    justificativa, this.fechamentoSelecionado.getDescricaoFechamento());

            this.dadosFechamento.setJustificativa(justificativa);

            String observacao = atendimento.getObservacao() == null ? "" :
                    atendimento.getObservacao();
            observacao = String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(),
                    observacao, this.fechamentoSelecionado.getDescricaoFechamento());

            this.dadosFechamento.setJustificativa(justificativa);
            this.dadosFechamento.setJustificativa(justificativa);
            this.dadosFechamento.setObservacao(observacao);
        }
        else if(FechamentoRegras.isAtendimentoRealizado(fechamentoSelecionado)) {
            // A performed visit formats TECNICO_REALIZOU_ATENDIMENTO with the earlier
            // justification and the technician's name, and keeps the typed observation.
            String justificativa = atendimento.getJustificativaReagendamento() == null ||
                    atendimento.getJustificativaReagendamento().equals("") ? "" :
                    atendimento.getJustificativaReagendamento();

            justificativa = String.format(ConstanteEnum.TECNICO_REALIZOU_ATENDIMENTO.getValor(),
                    justificativa, login.getNomeTecnico());
            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
        }
        else {
            dadosFechamento.setJustificativa("");
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
        }
        // The technician's typed text is always kept in its own field, whichever branch changed
        // the observation.
        dadosFechamento.setObservacaoTecnico(obsFechamentoInsCon.getText().toString());

        // The record is saved before the steps are marked closed. From then on,
        // carregarFechamentos restores and locks the closing spinner.
        DadosFechamentoRepository.salvar(dadosFechamento);
        etapas.setFechamento(true);
        tipoFechamento.setEnabled(false);
        salvarEtapas();
        tipoFechamento.setEnabled(false);
        cobrancaServico.setEnabled(false);
        alertaPreviewFechamento.dismiss();
        // When a signature is required, the closing is not sent here. The signature screen opens
        // if needed, the signature card is shown, and finalizarAtendimentoEvent sends the
        // signature later. Every other case sends the closing at once.
        if (fechamentoSelecionado.getAssinaturaDigitalObrigatoria()){
            if (!assinaturaAtiva && !assinado) {
                AssinaturaHelper.solicitarAssinatura(this,atendimento.getCodAtendimento());
            }
            FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.VISIBLE, View.GONE);
        } else if (!FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
            if (fechamentoSelecionado.getAssinaturaDigitalObrigatoria()) {
                if (!assinaturaAtiva && !assinado) {
                    AssinaturaHelper.solicitarAssinatura(this,atendimento.getCodAtendimento());
                }
                FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.VISIBLE, View.GONE);
            } else {
                finalizarFechamento();
            }
        } else {
            finalizarFechamento();
        }
    }

    /**
     * Shows the closing dialog and hands the stored record to SapDispatcher.enviarFechamento.
     */
    private void finalizarFechamento() {
        alertaFechamento.show();
        SapDispatcher.enviarFechamento(this, login, dadosFechamento);
    }

    //Botão Sim ou Não de movimentação de equipamento
    @OnClick(R.id.voltarTemMovimentacao)
    public void voltarTemMovimentacaoEvent(){
        // Going back from the equipment question returns to images.
        mostrarImagens();
    }

    @OnClick(R.id.voltarTemMovimentacaoMaterial)
    public void voltarTemMovimentacaoMaterialEvent(){
        if(!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name()))
            mostrarMovimentacaoEquipamento();
        else
            mostrarImagens();
    }

    /**
     * Yes opens the equipment list. No follows the material rule: NAO goes to observation, SIM
     * loads materials and opens the list, and other values ask the material question. With neither
     * option checked no card changes, but the record is still saved.
     */
    @OnClick(R.id.avancarTemMovimentacao)
    public void avancarTemMovimentacaoEvent(){
        if (groupSimNao.getCheckedRadioButtonId() == simMov.getId()) {
            dadosFechamento.setMovimentaEquipamento(true);
            FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                    View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE);
        } else if (groupSimNao.getCheckedRadioButtonId() == naoMov.getId()) {
            dadosFechamento.setMovimentaEquipamento(false);
            if (atendimento.getRegraMovimentacao().getMovimentaMaterial().
                    equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE,
                        View.GONE, View.GONE);
            } else {
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial()
                        .equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaMaterial(true);
                    enviarMovimentacaoSap();
                    FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE,
                            View.GONE, View.GONE);
                } else {
                    FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                            View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE);
                }
            }
        }
        salvarDadosFechamento();
    }

    //Botão Sim ou Não de movimentação de material
    @OnClick(R.id.avancarTemMovimentacaoMaterial)
    public void avancarTemMovimentacaoMaterialEvent(){
        // Any answer other than yes, including none checked, counts as no material movement and
        // goes to observation.
        if (groupSimNaoMaterial.getCheckedRadioButtonId() == simMovMaterial.getId()) {
            dadosFechamento.setMovimentaMaterial(true);
            enviarMovimentacaoSap();
            FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE,
                    View.GONE, View.GONE);
        } else {
            dadosFechamento.setMovimentaMaterial(false);
            FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE,
                    View.GONE, View.GONE);
        }
        salvarDadosFechamento();
    }

    private void mostrarMovimentacaoEquipamento() {
        // Reopens the equipment list when movement was chosen, or the yes/no question otherwise.
        if (dadosFechamento.isMovimentaEquipamento()) {
            FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                    View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE);
        } else {
            FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.VISIBLE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE);
        }
    }

    private void mostrarMovimentacaoMaterial() {
        // Reopens the material list when movement was chosen, or the yes/no question otherwise.
        if (dadosFechamento.isMovimentaMaterial()) {
            FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE,
                    View.GONE, View.GONE);
        } else {
            FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                    View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE);
        }
    }

    private void mostrarImagens() {
        // Only acts when the closing requires images and they are still pending. Otherwise the
        // current card stays.
        if (fechamentoSelecionado.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
            tirandoFoto = true;
            FechInstCardController.applyCardVisibility(View.GONE, View.VISIBLE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE);
        }
    }

    //Define para qual view deve ir de acordo com a regra de movimentação
    public void mostrarMovimentacaoInicial() {
        // Movement for a call without stock movement is skipped: a notice is shown and the
        // observation card opens.
        if (atendimento.getMovimentaEstoqueAtendimento()) {
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().
                    equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                // Equipment rule SIM marks movement and opens the list; any other non-NAO value
                // asks the question first. When equipment is NAO, the material rule decides in the
                // same way.
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().
                        equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamento(true);
                    FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                            View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE);
                } else {
                    FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.VISIBLE,
                            View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE);
                }
            } else {
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().
                        equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE,
                            View.GONE, View.GONE);
                } else {
                    if (atendimento.getRegraMovimentacao().getMovimentaMaterial()
                            .equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                        dadosFechamento.setMovimentaMaterial(true);
                        enviarMovimentacaoSap();
                        FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE,
                                View.GONE, View.GONE);
                    } else {
                        FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                                View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE);
                    }
                }
            }
        } else {
            Functions.DialogPers(FechInstPontoUltraActivity.this,
                    "Atendimento marcado para não movimentar estoque.",
                    "Entendi");
            FechInstCardController.applyCardVisibility(View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE,
                    View.GONE, View.GONE);
        }
    }

    public void enviarMovimentacaoSap() {
        // Only when getIntegraSap() is false: shows the material dialog and asks
        // SapDispatcher.buscarMateriais to load materials. With it true, nothing happens.
        if (!login.getIntegraSap()) {
            alertaAtualizandoMaterial.show();
            SapDispatcher.buscarMateriais(this, login);
        }
    }

    //Getters and Setters

    public AtivarPlano getAtivarPlano() {
        return ativarPlano;
    }

    public Etapas getEtapas() {
        return etapas;
    }

    public Dialog getAlerta() {
        return alerta;
    }

    public void setAlerta(Dialog alertaPrincipal) {
        this.alerta = alertaPrincipal;
    }

    public Dialog getAlertaAnexarAssinatura() {
        return alertaAnexarAssinatura;
    }

    public void setAlertaAnexarAssinatura(Dialog alertaAnexarAssinatura) {
        this.alertaAnexarAssinatura = alertaAnexarAssinatura;
    }

    public Button getBotaoFinalizar() {
        return finalizarAtendimento;
    }

    public Dialog getAlertaAnexarImagens() {
        return alertaAnexarImagens;
    }

    public Atendimento getAtendimento() {
        return atendimento;
    }

    public Fechamento getFechamentoSelecionado() {
        return fechamentoSelecionado;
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

    public void setAlertaPreviewFechamento(Dialog alertaPreviewFechamento) {
        this.alertaPreviewFechamento = alertaPreviewFechamento;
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

    public void setAlertaAtualizandoMaterial(Dialog alertaAtualizandoMaterial) {
        this.alertaAtualizandoMaterial = alertaAtualizandoMaterial;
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

    public DrawerLayout getDrawer() {
        return this.drawer;
    }

    public void setAlertaMovimentacaoSap(Dialog alertaMovimentacaoSAP) {
        this.alertaMovimentacaoSAP = alertaMovimentacaoSAP;
    }

    public void setAlertaObtendoEquipamento(Dialog alertaObtendoEquipamento) {
        this.alertaObtendoEquipamento = alertaObtendoEquipamento;
    }

    public Login getLogin() {
        return login;
    }

    public Dialog getAlertaAtualizandoMaterial(){
        return alertaAtualizandoMaterial;
    }

    public RecyclerView getMateriaisLista(){
        return materiaisLista;
    }

    public EquipamentosAutoCompleteAdapter getAdapterEquipamentoAutoComplete() {
        return this.adapterEquipamentoAutoComplete;
    }

    public List<Material> getMateriaisMovidos() {
        return this.materiaisMovidos;
    }

    public void setEquipamentoClienteSelecionado(Equipamento equipamentoSelecionado) {
        this.equipamentoClienteSelecionado = equipamentoSelecionado;
    }

    /**
     * Dismisses the general dialog while the window still exists, unregisters from the card
     * controller, and releases the view binding last; the bound view fields must not be used after
     * that.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(alerta!= null){
            alerta.dismiss();
        }
        FechInstCardController.clearActivity();
        unbinder.unbind();
    }

    /**
     * A missing earlier charge position reads as 0.
     */
    public Integer getCobrancaAnterior(){
        return this.cobrancaAnterior != null ? this.cobrancaAnterior : 0;
    }

    /**
     * Records the charge position. While the stored geraCobranca is "N", the chosen service id is
     * cleared. geraCobranca is only set by salvarFechamento, so before that the check uses
     * whatever the loaded record held.
     */
    public void setCobrancaAnterior(Integer cobrancaAnterior) {
        this.cobrancaAnterior = cobrancaAnterior;
        if("N".equals(dadosFechamento.getGeraCobranca()))
            dadosFechamento.setIdServico(null);
    }
}

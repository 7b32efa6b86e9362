/*
 * Runs a card-by-card closing workflow for one atendimento, which is loaded by the code passed in
 * the launching Intent. Progress is kept in three persisted objects: Etapas, DadosFechamento and
 * ImagensSalvas. onStart restores or creates them, and onPause and onBackPressed write them back,
 * so the workflow resumes where it stopped. Button handlers combine those flags with the selected
 * Fechamento's rules to pick the single card FechRetiradaCards shows next. Photos, the signature
 * and the assembled DadosFechamento are handed to SapDispatcher together with this activity.
 */
package br.net.rallazo.Activity.Fechamento.Retirada;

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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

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
import br.net.rallazo.Adapter.EquipamentoClienteSelectedListener;
import br.net.rallazo.Adapter.OnCobrancaSelecionadaListener;
import br.net.rallazo.Adapter.fechamento.OnTipoFechamentoSelecionadoListener;
import br.net.rallazo.Adapter.servico.OnServicoSelecionadoListener;
import br.net.rallazo.Class.API.ApiResponse;
import br.net.rallazo.Class.API.BuscaServicosResponse;
import br.net.rallazo.Class.Atendimento.Atendimento;
import br.net.rallazo.Class.Atendimento.Fechamento;
import br.net.rallazo.Class.Atendimento.Servico;
import br.net.rallazo.Class.Atendimento.StatusTecnicoAtendimento;
import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;
import br.net.rallazo.Class.Fechamento.DadosFechamento;
import br.net.rallazo.Class.Fechamento.Etapas;
import br.net.rallazo.Class.Fechamento.Imagem.FotoFechamento;
import br.net.rallazo.Class.Fechamento.Imagem.ImagemSalva;
import br.net.rallazo.Class.Fechamento.Imagem.ImagensSalvas;
import br.net.rallazo.Class.Fechamento.Estoque.MovimentacaoEquipamento;
import br.net.rallazo.Class.Tecnico.Login;
import br.net.rallazo.Enum.CodigoRequisicaoEnum;
import br.net.rallazo.Enum.ConstanteEnum;
import br.net.rallazo.Enum.OpcaoMovimentacaoEnum;
import br.net.rallazo.Enum.StatusContratoEnum;
import br.net.rallazo.Util.DataUtil;
import br.net.rallazo.Util.Functions;
import br.net.rallazo.Util.ImagemUtil;
import br.net.rallazo.Util.PermissaoUtil;
import br.net.rallazo.Util.dialogs.assinatura.AssinaturaHelper;
import br.net.rallazo.Util.dialogs.assinatura.VisualizacaoOsUtil;
import br.net.rallazo.Util.dialogs.servico.ServicoSelecaoUtil;
import br.net.rallazo.api.rest.AutenticacaoApi;
import br.net.rallazo.api.rest.BuscaServicosApi;
import br.net.rallazo.ui.estoque.adapter.EquipamentoClienteAdapter;
import br.net.rallazo.ui.servico.adapter.ServicosListaAdapter;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.atendimento.StatusTecnicoRepository;
import br.net.rallazo.repository.fechamento.DadosFechamentoRepository;
import br.net.rallazo.repository.fechamento.EtapasRepository;
import br.net.rallazo.repository.fechamento.ImagensSalvasRepository;
import br.net.rallazo.repository.tecnico.LoginRepository;
import br.net.rallazo.viareal.R;
import br.net.rallazo.service.ContratoService;
import br.net.rallazo.data.equipment.loading.SapDispatcher;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The seven exibirCards arguments are used the same way by every call here. The fourth opens
 * whenever tirandoFoto is set (photos) and the fifth after atualizarPreviewFechamento (preview).
 * The third opens after prepararMovimentacaoEquipamentos (equipment), the second for an OPCIONAL
 * movement rule (yes/no), and the sixth when a signature is requested. The seventh opens once the
 * OS is signed, and the first is the fallback start card.
 */
public class FechRetiradaActivity extends AppCompatActivity
        implements OnTipoFechamentoSelecionadoListener.Tela, OnCobrancaSelecionadaListener.Tela,
        OnServicoSelecionadoListener.Tela, EquipamentoClienteSelectedListener.Tela, EquipamentoClienteAdapter.Tela,
        CadastraEquipamentoRetirada.Tela {

    private Unbinder unbinder;
    @BindView(R.id.drawer)
    DrawerLayout drawer;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    //CARD
    @BindView(R.id.imagensFechamentoCard)
    CardView imagensFechamentoCard;
    @BindView(R.id.previewFechamentoCard)
    CardView previewFechamentoCard;
    @BindView(R.id.servicoCobrancaCard)
    CardView servicoCobrancaCard;
    @BindView(R.id.observacaoFechamentoCard)
    CardView observacaoFechamentoCard;
    @BindView(R.id.movimentaEquipamentosClienteCard)
    CardView movimentaEquipamentosClienteCard;
    @BindView(R.id.assinaturaFechamentoCard)
    CardView assinaturaFechamentoCard;
    @BindView(R.id.visualizarOSAssinadaCard)
    CardView visualizarOSAssinadaCard;
    @BindView(R.id.serialMacFechamentoCard)
    CardView serialMacFechamentoCard;

    //==========================================> ATENDIMENTO <==========================================
    private ArrayAdapter<Equipamento> equipamentosAdapter;
    /**
     * Equipment chosen to move with the client, shown by the RecyclerView adapter built in
     * configurarListas. After every change, atualizarLista and notifyDataSetChanged are called so
     * the list view follows the current contents.
     */
    private List<Equipamento> equipamentosCliente;
    /**
     * Pool of services returned for the selected closing type, each reset to unselected. It is
     * cleared and refilled in place so the ServicosListaAdapter and the selection dialog keep
     * seeing the same instance.
     */
    private List<Servico> servicosSelecionados;
    /**
     * Services the technician actually added. avancarServicoEvent copies their ids into
     * dadosFechamento, and whether that id list is empty later decides geraCobranca.
     */
    private List<Servico> servicosAdicionados;
    /**
     * Set by the spinner listener through selecionarEquipamentoCliente or read directly by the add
     * button, and cleared to null after each add.
     */
    private Equipamento equipamentoSelecionado;
    private Atendimento atendimento;
    /**
     * Persisted ImagensSalvas record for this atendimento, holding the saved photo paths and the
     * signature path. Each change to it is followed by salvarImagensSalvas so a restart sees the
     * same photos.
     */
    private ImagensSalvas dialogImagens;
    /**
     * Photos in grid order: entry i matches grid child i, and quantidadeImagens counts the
     * confirmed ones. capturarFoto may append one pending entry at index quantidadeImagens until
     * the camera result arrives.
     */
    private List<FotoFechamento> imagensFechamento;
    /**
     * Signature image file. atualizarCaminhoAssinatura persists its absolute path into
     * dialogImagens, and carregarImagensSalvas turns that path back into a file and a preview.
     */
    private File arquivoAssinatura;
    /**
     * Loaded once in onCreate. getIntegraSap chooses between the SAP and the contract paths for
     * fetching and sending client equipment.
     */
    private Login login;
    @BindView(R.id.serialMacFechamentoInsCon)
    EditText serialMacFechamentoInsCon;
    @BindView(R.id.avancarSerialMacFechamento)
    Button avancarSerialMacFechamento;
    @BindView(R.id.voltarSerialMacFechamento)
    Button voltarSerialMacFechamento;

    //==========================================> CARD : IMAGENS FECHAMENTO <==========================================
    private final int maxImagens = 6;
    /**
     * Number of thumbnails in the grid. It is also the grid insertion index and the list index of
     * the next photo, so it must stay equal to the confirmed size of imagensFechamento.
     */
    private int quantidadeImagens = 0;
    /**
     * True while the workflow sits on the photo card. atualizarEtapaFechamento checks it first so
     * a restart reopens the photos instead of the start card.
     */
    private boolean tirandoFoto = false;


    @BindView(R.id.addImageDocumento)
    LinearLayout addImageDocumento;
    @BindView(R.id.gridImagens)
    GridLayout gridImagens;
    @BindView(R.id.voltarImagem)
    Button voltarImagem;
    @BindView(R.id.avancarImagem)
    Button avancarImagem;
    /**
     * Progress dialog shown while SapDispatcher.enviarImagens runs. It is assigned through
     * setDialogAnexarImagens and must be set before avancarImagemEvent can use it.
     */
    private Dialog dialogAnexarImagens;

    //==========================================> CARD : MOVIMENTAÇÃO DE EQUIPAMENTO CLIENTE <==========================================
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

    //==========================================> CARD : MOVIMENTAÇÃO DE EQUIPAMENTO CLIENTE <==========================================
    @BindView(R.id.equipamentoCliente)
    Spinner equipamentoCliente;
    @BindView(R.id.equipamentosClienteLista)
    RecyclerView equipamentosClienteLista;
    @BindView(R.id.voltarEquipamentoCliente)
    Button voltarEquipamentoCliente;
    @BindView(R.id.avancarEquipamentoCliente)
    Button avancarEquipamentoCliente;

    //==========================================> CARD : OBSERVACAO <==========================================
    @BindView(R.id.obsFechamentoInsCon)
    EditText obsFechamentoInsCon;
    @BindView(R.id.voltarObservacaoFechamento)
    Button voltarObservacaoFechamento;
    @BindView(R.id.avancarObservacaoFechamento)
    Button avancarObservacaoFechamento;
    @BindView(R.id.dataHoraChegada)
    TextView dataHoraChegada;

    //==========================================> CARD : GERAR COBRANÇA SERVIÇO <==========================================
    @BindView(R.id.tipoFechamento)
    Spinner tipoFechamento;
    @BindView(R.id.geraCobrancaLayout)
    LinearLayout geraCobrancaLayout;
    @BindView(R.id.servicoCobrancaLayout)
    LinearLayout servicoCobrancaLayout;
    @BindView(R.id.cobrancaServico)
    Spinner cobrancaServico;
    @BindView(R.id.servicoCobranca)
    Spinner servicoCobranca;
    @BindView(R.id.servicosLista)
    RecyclerView servicosLista;

    //==========================================> CARD : CADASTRO DE EQUIPAMENTOS <==========================================
    @BindView(R.id.criarEquipamento)
    Button criarEquipamento;
    @BindView(R.id.verificarEquipamento)
    Button verificarEquipamento;

    //================================================> CARD : ASSINATURA <====================================================
    @BindView(R.id.previewAssinatura)
    ImageView previewAssinatura;
    @BindView(R.id.finalizarAtendimento)
    Button finalizarAtendimento;
    /**
     * Progress dialog shown while finalizarAtendimentoEvent sends the signature. It is assigned
     * from outside through setDialogAssinatura.
     */
    private Dialog dialogAssinatura;
    /**
     * True while a signature request is open, or after a saved signature is restored. Together
     * with assinado, it keeps AssinaturaHelper from being asked for a second signature.
     */
    private boolean assinaturaAtiva = false;
    /**
     * Becomes true once a signature file exists. finalizarAtendimentoEvent refuses to send until
     * it does.
     */
    private boolean assinado = false;

    //==========================================> CARD : PREVIEW FECHAMENTO <==========================================
    @BindView(R.id.anexarImagemPreview)
    TextView anexarImagemPreview;
    @BindView(R.id.equipamentosClientePreview)
    TextView equipamentosClientePreview;
    @BindView(R.id.observacaoPreview)
    TextView observacaoPreview;
    @BindView(R.id.materiaisPreviewLayout)
    LinearLayout materiaisPreviewLayout;
    @BindView(R.id.equipamentosPreviewLayout)
    LinearLayout equipamentosPreviewLayout;
    @BindView(R.id.avancarPreviewFechamento)
    Button avancarPreviewFechamento;
    @BindView(R.id.voltarPreviewFechamento)
    Button voltarPreviewFechamento;

    //==========================================> CARD : ATUALIZANDO ATENDIMENTO <==========================================
    private Dialog dialogAtualizando;
    //==========================================> CARD : ATUALIZANDO ATENDIMENTO <==========================================

    //==========================================> CARD : PREENCHER DADOS FECHAMENTO <==========================================
    private Dialog dialogFechamento;
    /**
     * Closing payload persisted per atendimento. It accumulates the observation, services,
     * equipment and serial as the cards advance, and montarDadosFechamento completes it before
     * sending.
     */
    private DadosFechamento dadosFechamento;
    /**
     * Persisted step flags for this atendimento: fechamento, anexarImagem, assinatura, osAssinada,
     * serialVenda and ativarPlano. Routing reads them to know which cards are already done.
     */
    private Etapas etapas;
    /**
     * Closing type matched from the spinner. Its flags (imagensConclusaoVisita,
     * assinaturaDigitalObrigatoria, geraCobrancaVisita, the required image types) steer every
     * routing decision. It stays null until configurarTiposFechamento or selecionarTipoFechamento
     * sets it.
     */
    private Fechamento fechamentoSelecionado;
    private Dialog dialogPreview;
    /**
     * Photo types offered as radio buttons in the capture dialog. They start from Functions'
     * defaults and can be replaced through setTiposImagens.
     */
    private List<String> tiposImagens = Functions.getTiposImagensPadroes();
    /**
     * Type chosen before opening the gallery. It is kept in a field because onActivityResult
     * receives only the request code and the picked Uri.
     */
    private String tipoImagemSelecionada;
    /**
     * One entry per photo type added. ImagemUtil.possuiTiposObrigatorios compares it with the
     * closing type's required list, and excluirImagem removes one occurrence per deleted photo.
     */
    private List<String> tiposImagensAdicionados;
    /**
     * True from the moment equipment is fetched or the technician goes back into the equipment
     * card, until that card is advanced or left. While true, routing returns to the equipment card
     * and onActivityResult leaves tirandoFoto alone.
     */
    private boolean equipamentosPendentes = false;
    private Dialog dialogEquipamentosCliente;
    /**
     * Spinner position of the closing type. It is filled when a saved closing is matched in
     * configurarTiposFechamento, then on every selection; null means no type is known yet.
     */
    private Integer posicaoTipoFechamento;
    /**
     * Last position of the yes/no charge spinner. configurarTiposFechamento writes it into
     * dadosFechamento as posicaoCobranca.
     */
    private Integer cobrancaAnterior = null;
    /**
     * Holds the activity start time shown as arrival time and sent as dataInicioAtividade. It is
     * loaded or created in preencherDadosChegada.
     */
    private StatusTecnicoAtendimento statusTecnico;
    private Dialog dialogObtendoAssinatura;
    private Dialog dialogMovimentacaoSAP;

    public Etapas getEtapas() {
        return etapas;
    }

    public Dialog getDialogAssinatura() {
        return dialogAssinatura;
    }

    public void setDialogAssinatura(Dialog alertaAnexarAssinatura) {
        this.dialogAssinatura = alertaAnexarAssinatura;
    }

    public Dialog getDialogAnexarImagens() {
        return dialogAnexarImagens;
    }

    public Atendimento getAtendimento() {
        return atendimento;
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

    public StatusTecnicoAtendimento getStatusTecnico() {
        return statusTecnico;
    }

    /**
     * Takes effect the next time mostrarDialogSelecaoImagem builds its radio buttons; an already
     * open dialog keeps its old list.
     */
    public void setTiposImagens(List<String> tipoImagens) {
        tiposImagens = tipoImagens;
    }
    //==========================================> CARD : PREENCHER DADOS FECHAMENTO <==========================================

    public void setDialogPreview(Dialog alertaPreviewFechamento) {
        this.dialogPreview = alertaPreviewFechamento;
    }

    public Dialog getDialogAtualizando() {
        return dialogAtualizando;
    }

    public void setDialogAtualizando(Dialog atualizandoAtendimento) {
        this.dialogAtualizando = atualizandoAtendimento;
    }

    public Dialog getDialogImagens() {
        return dialogAnexarImagens;
    }

    public void setDialogAnexarImagens(Dialog alertaAnexarImagens) {
        this.dialogAnexarImagens = alertaAnexarImagens;
    }

    public void setDialogEquipamentosCliente(Dialog alertaEquipamentosCliente) {
        this.dialogEquipamentosCliente = alertaEquipamentosCliente;
    }

    /**
     * The Boolean is unboxed into a primitive field, so callers must not pass null.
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

    public void setAssinaturaAtiva(boolean assinaturaAtiva) {
        this.assinaturaAtiva = assinaturaAtiva;
    }

    /**
     * Same unboxing rule as setAssinado: a null argument cannot be stored.
     */
    public void setTirandoFoto(Boolean tirandoFoto) {
        this.tirandoFoto = tirandoFoto;
    }

    public Dialog getDialogObtendoAssinatura() {
        return dialogObtendoAssinatura;
    }

    public void setDialogObtendoAssinatura(Dialog alertaObtendoAssinatura) {
        this.dialogObtendoAssinatura = alertaObtendoAssinatura;
    }

    public Integer getCobrancaAnterior() {
        return cobrancaAnterior;
    }

    /**
     * Besides storing the position, it drops dadosFechamento's selected service id when
     * geraCobranca reads "N", so a service picked earlier is not kept for a closing without a
     * charge. It needs dadosFechamento, which exists only after onStart.
     */
    public void setCobrancaAnterior(Integer cobrancaAnterior) {
        this.cobrancaAnterior = cobrancaAnterior;

        if ("N".equals(dadosFechamento.getGeraCobranca())) {
            dadosFechamento.setIdServico(null);
            Log.e("setCobrancaAnterior", "" + dadosFechamento.getIdServico());
        }
    }

    public void setDialogMovimentacaoSAP(Dialog alertaMovimentacaoSAP) {
        this.dialogMovimentacaoSAP = alertaMovimentacaoSAP;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fech_retirada);
        // Keeps the display awake for the whole workflow; onBackPressed clears the flag before
        // leaving.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Binding has to run before setSupportActionBar and before any view field is touched
        // below.
        unbinder = ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        login = LoginRepository.buscar();

        // A missing extra reads as 0, and that value is looked up like any other code.
        Long codAtendimento = getIntent().getLongExtra(ConstanteEnum.COD_ATENDIMENTO.getValor(), 0);
        atendimento = AtendimentoRepository.buscar(codAtendimento);

        // Without a stored atendimento or its code, the screen is closed.
        if (atendimento == null || atendimento.getCodAtendimento() == null) {
            finish();
            return;
        }

        // The lists are created before configurarListas because the adapters built there keep
        // references to these same instances.
        imagensFechamento = new ArrayList<>();
        equipamentosCliente = new ArrayList<>();
        servicosSelecionados = new ArrayList<>();
        servicosAdicionados = new ArrayList<>();
        configurarListas();
        // Created after configurarListas but before onStart, where carregarImagensSalvas starts
        // appending restored types to it.
        tiposImagensAdicionados = new ArrayList<>();

        // Both equipment buttons are made visible unconditionally.
        criarEquipamento.setVisibility(View.VISIBLE);
        verificarEquipamento.setVisibility(View.VISIBLE);

        // Charge layouts start hidden; this method never reveals them.
        geraCobrancaLayout.setVisibility(View.GONE);
        servicoCobrancaLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs again every time the camera or gallery returns. The card controller, the
        // helper setup and the data sync are therefore redone on each return, and the image
        // restore below must tolerate photos already in memory.
        FechRetiradaCards.iniciar(this);
        AlertasFechamento.inicializar(this);
        SapDispatcher.sincronizarDados(this, login);

        // A new Etapas gets ativarPlano true unless the contract status is missing or equals the
        // AGUARDANDO_INSTALACAO value. It is saved at once so later saves update the same record.
        etapas = EtapasRepository.buscar(atendimento.getCodAtendimento());
        if (etapas == null) {
            etapas = new Etapas(atendimento.getCodAtendimento());
            etapas.setAtivarPlano(atendimento.getStatusContrato() != null && !atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor()));
            salvarEtapas();
        }

        // Must follow the etapas load, because carregarImagensSalvas reads etapas.getAnexarImagem
        // and may write it back.
        carregarImagensSalvas();

        // A newly created DadosFechamento is not saved here; configurarTiposFechamento saves it at
        // its end.
        dadosFechamento = DadosFechamentoRepository.buscar(atendimento.getCodAtendimento());
        if (dadosFechamento == null) {
            dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }
        // preencherDadosChegada needs dadosFechamento for the stored observation, and
        // configurarTiposFechamento needs both etapas and dadosFechamento, so these calls come
        // last.
        preencherDadosChegada();
        configurarTiposFechamento();
        ocultarPreviews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes everything back whenever the activity leaves the foreground, including the camera
        // and gallery round trips. A process killed in the background therefore loses nothing
        // already entered.
        liberarAtendimento();
        salvarEtapas();
        salvarDadosFechamento();
        salvarImagensSalvas();
        // Runs after salvarImagensSalvas so the signature path is added to the same record and
        // saved once more.
        atualizarCaminhoAssinatura();
    }

    private void carregarImagensSalvas() {
        // The record is created and saved when missing; only an existing record can carry a
        // signature or photos to restore.
        dialogImagens = ImagensSalvasRepository.buscar(atendimento.getCodAtendimento());
        if (dialogImagens == null) {
            dialogImagens = new ImagensSalvas(atendimento.getCodAtendimento());
            salvarImagensSalvas();
        } else {
            // A blank or absent path skips restoring. When the file is found, the signature counts
            // as both done and active, and its preview is drawn.
            if (dialogImagens.getCaminhoAssinatura() != null && !dialogImagens.getCaminhoAssinatura().trim().equals("")) {
                arquivoAssinatura = ImagemUtil.obterArquivo(dialogImagens.getCaminhoAssinatura());
                if (arquivoAssinatura != null) {
                    assinado = true;
                    assinaturaAtiva = true;
                    previewAssinatura.setImageBitmap(BitmapFactory.decodeFile(arquivoAssinatura.getAbsolutePath()));
                }
            }

            // Photos are restored only while the image step is unfinished; once anexarImagem is
            // true the grid stays empty.
            if (!etapas.getAnexarImagem()) {
                if (dialogImagens.getImagens() != null) {
                    // Starts true only when at least one image is saved, and any unsent image
                    // clears it. With 3 saved images of which one is unsent, the result is false;
                    // with none, it is false.
                    boolean fotosEnviadas = dialogImagens.getImagens().size() > 0 ? true : false;
                    File imagem = null;
                    boolean permitido;
                    for (ImagemSalva caminho : dialogImagens.getImagens()) {

                        if (!caminho.isEnviada()) {
                            fotosEnviadas = false;
                        }

                        // Entries whose path is the literal text "null" are skipped.
                        if (!caminho.getCaminho().equalsIgnoreCase("null")) {
                            imagem = ImagemUtil.obterArquivo(caminho.getCaminho());
                            if (imagem != null) {
                                permitido = true;
                                // Because onStart repeats after each camera or gallery return, a
                                // file whose name is already in imagensFechamento is not added a
                                // second time.
                                for (FotoFechamento temp : imagensFechamento) {
                                    if (temp.getArquivo().getName().equals(imagem.getName())) {
                                        permitido = false;
                                        break;
                                    }
                                }

                                if (permitido) {
                                    String tipo;
                                    // The type is the part of the file name before the first
                                    // underscore: "TIPO_123.jpg" gives "TIPO".
                                    if (imagem.getName().split("_").length >= 1) {
                                        tipo = imagem.getName().split("_")[0];
                                    } else {
                                        tipo = "PADRAO";
                                    }
                                    imagensFechamento.add(new FotoFechamento(imagem, tipo, caminho.isEnviada()));
                                    tiposImagensAdicionados.add(tipo);
                                    // inSampleSize 4 decodes at a quarter of the width and height
                                    // to save memory, and the result is then scaled to an 80x80
                                    // thumbnail.
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inSampleSize = 4;
                                    Bitmap compressed = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(caminho.getCaminho(), options), 80, 80, true);
                                    // adicionarPreviewImagem reads
                                    // imagensFechamento.get(quantidadeImagens), so the
                                    // FotoFechamento must be added before this call and the
                                    // counter incremented after it.
                                    adicionarPreviewImagem(compressed, quantidadeImagens);

                                    // Pre-increment: adding the sixth photo brings the count to 6
                                    // and hides the add button.
                                    if (++quantidadeImagens >= maxImagens) {
                                        addImageDocumento.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    }

                    // With every photo uploaded, or equipment still pending, photo mode is dropped
                    // so routing goes elsewhere.
                    if (equipamentosPendentes || fotosEnviadas) {
                        tirandoFoto = false;
                    }

                    // anexarImagem ends true only when every saved image was uploaded, and that
                    // marks the photo step as finished.
                    etapas.setAnexarImagem(fotosEnviadas);
                    salvarEtapas();
                }
            }
        }
    }

    /**
     * Does nothing when no signature file exists; otherwise the path is persisted immediately.
     */
    public void atualizarCaminhoAssinatura() {
        if (arquivoAssinatura != null) {
            dialogImagens.setCaminhoAssinatura(arquivoAssinatura.getAbsolutePath());
            salvarImagensSalvas();
        }
    }

    private void salvarImagensSalvas() {
        ImagensSalvasRepository.salvar(dialogImagens);
    }

    private void ocultarPreviews() {
        // Hides the observation back button and both material and equipment preview sections every
        // time the activity starts.
        voltarObservacaoFechamento.setVisibility(View.GONE);
        materiaisPreviewLayout.setVisibility(View.GONE);
        equipamentosPreviewLayout.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Saves the same state as onPause before leaving. navigateUpFromSameTask requires a parent
        // activity declared for this one.
        liberarAtendimento();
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
        // finish skips the explicit saves of onBackPressed, but onPause still persists the state.
        // Every item returns true, handled or not.
        if (item.getItemId() == R.id.menu_return) {
            finish();
        }
        return true;
    }

    private void configurarTiposFechamento() {
        List<Fechamento> fechamentoList = atendimento.getFechamentos();
        List<String> listFechamento = new ArrayList<>();

        // Descriptions are added in the order of atendimento.getFechamentos, so a spinner position
        // equals the index in that list.
        for (Fechamento fechamento : fechamentoList) {
            listFechamento.add(fechamento.getDescricaoFechamento());
            // A match is recorded only when the closing step was already saved, so a fresh
            // workflow leaves posicaoTipoFechamento and fechamentoSelecionado as they were.
            if (etapas.getFechamento() && dadosFechamento.getCodFechamento() != null && fechamento.getCodFechamento().longValue() == dadosFechamento.getCodFechamento().longValue()) {
                posicaoTipoFechamento = listFechamento.size() - 1;
                fechamentoSelecionado = fechamento;
            }
        }

        tipoFechamento.setOnItemSelectedListener(new OnTipoFechamentoSelecionadoListener(this));
        ArrayAdapter<String> adapterTipoFechamento = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, listFechamento);
        adapterTipoFechamento.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        tipoFechamento.setAdapter(adapterTipoFechamento);

        // The matched position is selected first, and the spinner is then locked so a saved
        // closing type cannot be changed.
        if (posicaoTipoFechamento != null) {
            tipoFechamento.setSelection(posicaoTipoFechamento);
        }

        //VERIFICA SE O FECHAMENTO FOI SALVO
        if (etapas.getFechamento()) {
            if (posicaoTipoFechamento != null) {
                tipoFechamento.setSelection(posicaoTipoFechamento);
                tipoFechamento.setEnabled(false);
            }
        }

        // Applied last, a position stored in dadosFechamento overrides the code match: a match at
        // position 2 with a stored position 3 ends on 3.
        if (dadosFechamento.getPosicaoTipoFechamento() != null) {
            tipoFechamento.setSelection(dadosFechamento.getPosicaoTipoFechamento());
        }

        // The yes/no charge spinner uses the sim_nao array. Its listener receives the technician
        // name from login.
        cobrancaServico.setOnItemSelectedListener(new OnCobrancaSelecionadaListener(this, login.getNomeTecnico()));
        ArrayAdapter<String> adapterCobrancaServico = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, getResources().getStringArray(R.array.sim_nao));
        adapterCobrancaServico.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        cobrancaServico.setAdapter(adapterCobrancaServico);

        // With a known closing type, the charge position is the saved one if present, else the
        // previous one. Otherwise it is 1 when getGeraCobrancaVisitaUpgradeDowngrade is true and 2
        // when false, and that default is remembered in cobrancaAnterior.
        if (posicaoTipoFechamento != null) {
            if (dadosFechamento.getPosicaoCobranca() != null) {
                cobrancaAnterior = (dadosFechamento.getPosicaoCobranca());
                cobrancaServico.setSelection(cobrancaAnterior);
            } else if (cobrancaAnterior != null) {
                cobrancaServico.setSelection(cobrancaAnterior);
            } else {
                cobrancaServico.setSelection(atendimento.getGeraCobrancaVisitaUpgradeDowngrade() ? 1 : 2);
                cobrancaAnterior = cobrancaServico.getSelectedItemPosition();
            }

            // Locked only when the closing step was saved with a stored charge position.
            if (etapas.getFechamento() && dadosFechamento.getPosicaoCobranca() != null) {
                cobrancaServico.setEnabled(false);
            }
        } else {
            // With no closing type known, position 0 is recorded.
            cobrancaAnterior = (0);
        }

        // Persisting here also stores a DadosFechamento that onStart has just created for the
        // first time.
        dadosFechamento.setPosicaoCobranca(cobrancaAnterior);
        salvarDadosFechamento();
    }

    public void configurarSpinnerServicos() {
        // Rebuilt from atendimento.getServicos, which buscarServicosFechamento replaces. The
        // spinner position therefore matches the list index that selecionarServico uses.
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

    private void buscarServicosFechamento() {
        // Two chained calls: a token is obtained first, then the services for
        // fechamentoSelecionado's code are requested with it. Retrofit delivers both callbacks on
        // the main thread, so they may touch views and fields directly.
        Call<ApiResponse> retornoToken = AutenticacaoApi.obterToken();
        retornoToken.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.erro_buscar_servicos));
                    return;
                }
                Call<BuscaServicosResponse> retornoCall = BuscaServicosApi.buscarServicos(fechamentoSelecionado.getCodFechamento(), response.body().getToken());
                retornoCall.enqueue(new Callback<BuscaServicosResponse>() {
                    @Override
                    public void onResponse(Call<BuscaServicosResponse> call, Response<BuscaServicosResponse> response) {
                        // An unsuccessful response, an empty body or a failure shows a message
                        // and leaves the services, serialVenda and the visible card as they were.
                        if (!response.isSuccessful() || response.body() == null) {
                            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.erro_buscar_servicos));
                        }
                        if (response.isSuccessful()) {
                            if (response.body() != null) {
                                // serialVenda is reset and then set if any service has isVenda
                                // "1". For services marked "0" and "1" it ends true, and routing
                                // then shows the serial/MAC card instead of the start card.
                                etapas.setSerialVenda(false);
                                BuscaServicosResponse responseServicos = response.body();
                                // Clearing and refilling keeps the list instance already shared
                                // with the services adapter.
                                servicosSelecionados.clear();
                                for (Servico servico : responseServicos.getServicos()) {
                                    servico.setSelecionado(false);
                                    servicosSelecionados.add(servico);
                                }

                                for (Servico servico : responseServicos.getServicos()) {
                                    if (servico.getIsVenda().equals("1")) {
                                        etapas.setSerialVenda(true);
                                        break;
                                    }
                                }

                                // After services change, the spinner is rebuilt and routing rerun,
                                // since serialVenda may now lead to a different card.
                                atendimento.setServicos(responseServicos.getServicos());
                                configurarSpinnerServicos();
                                atualizarEtapaFechamento();
                            }
                        }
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

    public void selecionarServico(Integer posicao) {
        // The position indexes atendimento.getServicos, which lists the spinner entries in the
        // same order.
        dadosFechamento.setIdServico(atendimento.getServicos().get(posicao).getIdServico());
    }

    public void configurarEquipamentos(List<Equipamento> equipamentos) {
        // Called with the fetched equipment. The spinner gets an adapter over that list, every
        // item is moved into equipamentosCliente, and the loading dialog opened by
        // prepararMovimentacaoEquipamentos is closed.
        equipamentoCliente.setOnItemSelectedListener(new EquipamentoClienteSelectedListener(this));
        equipamentosAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, equipamentos);
        equipamentoCliente.setAdapter(equipamentosAdapter);

        moverEquipamentosParaLista();
        dialogEquipamentosCliente.dismiss();
    }

    private void moverEquipamentosParaLista() {
        // Every fetched item starts as chosen. The spinner adapter is then cleared, which empties
        // the list it was built on, and removerEquipamentoCliente later returns unwanted items to the
        // spinner.
        for (int i = 0; i < equipamentosAdapter.getCount(); i++) {
            equipamentosCliente.add(equipamentosAdapter.getItem(i));
        }

        equipamentosAdapter.clear();
        ((EquipamentoClienteAdapter) equipamentosClienteLista.getAdapter()).atualizarLista(equipamentosCliente);
        ((EquipamentoClienteAdapter) equipamentosClienteLista.getAdapter()).notifyDataSetChanged();
    }

    public void selecionarEquipamentoCliente(Integer position) {
        // The item comes from the spinner's adapter at that position, so it is only valid while
        // the adapter still holds it.
        equipamentoSelecionado = (Equipamento) equipamentoCliente.getItemAtPosition(position);
    }

    private void preencherDadosChegada() {
        // A new status uses the current time as the start and is not saved here.
        statusTecnico = StatusTecnicoRepository.buscar(atendimento.getCodAtendimento());
        if (statusTecnico == null) {
            statusTecnico = new StatusTecnicoAtendimento(atendimento.getCodAtendimento(), DataUtil.agora());
        }

        dataHoraChegada.setText(DataUtil.formatarDataHora(statusTecnico.getInicioAtividade()));

        // Text is filled only when the field is blank, so a restart does not overwrite an edit in
        // progress. The source order is the observation in dadosFechamento, then the atendimento
        // observation, then empty.
        if (obsFechamentoInsCon.getText().toString().trim().equals("")) {
            obsFechamentoInsCon.setText(dadosFechamento.getObservacao() != null ? dadosFechamento.getObservacao() : atendimento.getObservacao() != null ? atendimento.getObservacao() : "");
        }
    }

    public void atualizarPreviewFechamento() {
        // The preview shows SIM or NAO for the image step, one line per chosen equipment from its
        // toString, and the saved observation.
        anexarImagemPreview.setText((etapas.getAnexarImagem() ? ConstanteEnum.SIM : ConstanteEnum.NAO).getValor());

        String equiCli = "";
        for (Equipamento equipamento : equipamentosCliente) {
            equiCli = equiCli.concat(String.format("%s \n", equipamento.toString()));
        }
        equipamentosClientePreview.setText(equiCli);
        observacaoPreview.setText(dadosFechamento.getObservacao());
    }

    private void preencherFechamentoSalvo() {
        // Needs dadosFechamento.codFechamento to be set. With no matching code, an empty
        // Fechamento is used, whose description matches no spinner entry.
        Fechamento fechamento = new Fechamento();
        for (Fechamento fech : atendimento.getFechamentos()) {
            if (fech.getCodFechamento().longValue() == dadosFechamento.getCodFechamento().longValue()) {
                fechamento = fech;
                break;
            }
        }

        // Searches the spinner by description. When nothing matches, index ends equal to the entry
        // count.
        int index = 0;
        while (index < tipoFechamento.getAdapter().getCount()) {
            if (tipoFechamento.getAdapter().getItem(index).toString().equals(fechamento.getDescricaoFechamento())) {
                break;
            }
            index++;
        }

        // The charge spinner is restored only when the saved closing type charges the visit.
        if (fechamento.getGeraCobrancaVisita()) {
            cobrancaServico.setSelection(dadosFechamento.getPosicaoCobranca());
        }

        tipoFechamento.setSelection(index);
        tipoFechamento.setEnabled(false);
        cobrancaServico.setEnabled(false);

        anexarImagemPreview.setText((etapas.getAnexarImagem() ? ConstanteEnum.SIM : ConstanteEnum.NAO).getValor());

        String equiCli = "";

        // With SAP integration, the saved equipment list replaces equipamentosCliente and the
        // preview text lists each of them, one per line. Otherwise the text lists the saved
        // movement descriptions, one per line.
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

        equipamentosClientePreview.setText(equiCli);
        observacaoPreview.setText(dadosFechamento.getObservacao());
    }

    public void configurarBotaoFinalizar() {
        // Turns the preview card into finish mode. setOnClickListener replaces the ButterKnife
        // click binding on that button, so the click now sends at once without the confirmation
        // dialog of avancarPreviewFechamentoEvent.
        preencherFechamentoSalvo();
        FechRetiradaCards.atualizarTextoPreview(getString(R.string.finalziar_atendimento));
        avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
        avancarPreviewFechamento.setOnClickListener(view -> confirmarAvancoPreview(view));
        voltarPreviewFechamento.setVisibility(View.GONE);
        FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
    }

    private void confirmarAvancoPreview(View v) {
        enviarFechamento();
    }

    public void selecionarTipoFechamento(Integer posicao) {
        // Persisted at once so a restart reselects the same position through
        // configurarTiposFechamento.
        posicaoTipoFechamento = posicao;
        dadosFechamento.setPosicaoTipoFechamento(posicao);
        salvarDadosFechamento();
        String tipo = tipoFechamento.getItemAtPosition(posicao).toString();
        // The first closing type whose description equals the spinner text is taken; duplicate
        // descriptions all resolve to the first.
        for (Fechamento fechamento : atendimento.getFechamentos()) {
            if (fechamento.getDescricaoFechamento().equals(tipo)) {
                fechamentoSelecionado = fechamento;
                break;
            }
        }

        // Routing runs now with the current serialVenda, then again inside
        // buscarServicosFechamento once the services arrive and serialVenda is recomputed.
        atualizarEtapaFechamento();
        buscarServicosFechamento();
    }

    private void atualizarEtapaFechamento() {

        // A closing type code of -100 hides every card.
        if (fechamentoSelecionado.getCodFechamento().longValue() == -100L) {
            FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else if (etapas.getOsAssinada()) {
            FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE);
        } else if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {

            // With a saved closing, the preview is refilled. If a signature is required and not
            // yet given, a request is opened unless one is active or done, and the signature card
            // is shown. Otherwise the preview becomes a finish button that sends at once.
            if (etapas.getFechamento()) {
                preencherFechamentoSalvo();

                if (fechamentoSelecionado.getAssinaturaDigitalObrigatoria()) {
                    if (!etapas.getAssinatura()) {
                        if (!assinaturaAtiva && !assinado) {
                            AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
                        }

                        FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE);
                    } else {
                        FechRetiradaCards.atualizarTextoPreview(getString(R.string.finalziar_atendimento));
                        avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                        avancarPreviewFechamento.setOnClickListener(view -> avancarPreviewAssinado(view));
                        voltarPreviewFechamento.setVisibility(View.GONE);
                        FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                    }
                } else {
                    FechRetiradaCards.atualizarTextoPreview(getString(R.string.finalziar_atendimento));
                    avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                    avancarPreviewFechamento.setOnClickListener(view -> avancarPreviewSemAssinatura(view));
                    voltarPreviewFechamento.setVisibility(View.GONE);
                    FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                }

            } else {
                // With the closing not yet saved, the restart point is, in order: photo mode,
                // pending equipment, the serial/MAC card when serialVenda is set, else the start
                // card.
                if (!tirandoFoto) {
                    if (equipamentosPendentes) {
                        FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                    } else {
                        if (etapas.getSerialVenda()) {
                            FechRetiradaCards.exibirCard(FechRetiradaCards.Card.SerialMacFechamentoCard.getPosicao());
                        } else {
                            FechRetiradaCards.exibirCards(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                        }
                    }
                } else {
                    FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
                }
            }

        } else {

            // For types that do not allow equipment movement, the same restart order applies
            // before saving. A saved but unsigned closing goes to finish mode, and a signed one
            // goes to the seventh card.
            if (!etapas.getFechamento()) {
                if (!tirandoFoto) {
                    if (equipamentosPendentes) {
                        FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                    } else {
                        if (etapas.getSerialVenda()) {
                            FechRetiradaCards.exibirCard(FechRetiradaCards.Card.SerialMacFechamentoCard.getPosicao());
                        } else {
                            FechRetiradaCards.exibirCards(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                        }
                    }
                } else {
                    FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
                }
            } else if (!etapas.getOsAssinada()) {
                preencherFechamentoSalvo();
                FechRetiradaCards.atualizarTextoPreview(getString(R.string.finalziar_atendimento));
                avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                avancarPreviewFechamento.setOnClickListener(view -> avancarPreviewAlternativo(view));
                voltarPreviewFechamento.setVisibility(View.GONE);
                FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
            } else {
                FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE);
            }
        }
    }

    /**
     * All three finish-mode targets send directly; they differ only in which routing branch
     * installed them.
     */
    private void avancarPreviewAssinado(View v) {
        enviarFechamento();
    }

    private void avancarPreviewSemAssinatura(View v) {
        enviarFechamento();
    }

    private void avancarPreviewAlternativo(View v) {
        enviarFechamento();
    }

    private void configurarListas() {
        // Both adapters wrap the list instances created in onCreate, so this must run after those
        // assignments.
        equipamentosClienteLista.setAdapter(new EquipamentoClienteAdapter(equipamentosCliente, this));
        RecyclerView.LayoutManager layoutEquipamentos = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        equipamentosClienteLista.setLayoutManager(layoutEquipamentos);

        servicosLista.setAdapter(new ServicosListaAdapter(servicosAdicionados, this, servicosSelecionados));
        RecyclerView.LayoutManager layoutServicos = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        servicosLista.setLayoutManager(layoutServicos);
    }

    //MARK: ================================================================================> CARD : IMAGENS FECHAMENTO <=================================================================================

    @OnClick(R.id.voltarImagem)
    public void voltarImagemEvent() {
        // Going back from photos returns to the equipment card when movement was chosen. It
        // returns to the yes/no card under an OPCIONAL rule, and otherwise to the serial/MAC or
        // start card.
        if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
            if (atendimento.getMovimentaEstoqueAtendimento()) {
                if (dadosFechamento.isMovimentaEquipamentoCliente()) {
                    FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
                    FechRetiradaCards.exibirCards(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else {
                    if (etapas.getSerialVenda()) {
                        FechRetiradaCards.exibirCard(FechRetiradaCards.Card.SerialMacFechamentoCard.getPosicao());
                    } else {
                        FechRetiradaCards.exibirCards(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                    }
                }
            } else {
                if (etapas.getSerialVenda()) {
                    FechRetiradaCards.exibirCard(FechRetiradaCards.Card.SerialMacFechamentoCard.getPosicao());
                } else {
                    FechRetiradaCards.exibirCards(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }
            }
        } else {
            if (etapas.getSerialVenda()) {
                FechRetiradaCards.exibirCard(FechRetiradaCards.Card.SerialMacFechamentoCard.getPosicao());
            } else {
                FechRetiradaCards.exibirCards(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
            }
        }

        // Cleared after routing so a restart does not reopen the photos.
        tirandoFoto = false;
    }

    @OnClick(R.id.avancarImagem)
    public void avancarImagemEvent() {
        // True when every image type the closing type requires appears among the added types.
        boolean permitido = ImagemUtil.possuiTiposObrigatorios(fechamentoSelecionado.getImagensFechamento(), tiposImagensAdicionados);
        // When getImagensConclusaoVisita is true and the required types are present, existing
        // photos are uploaded behind the progress dialog, with the navigation buttons hidden. With
        // no photos, the workflow goes straight to the preview.
        if (fechamentoSelecionado.getImagensConclusaoVisita() && permitido) {
            if (imagensFechamento.size() > 0) {
                avancarImagem.setVisibility(View.GONE);
                voltarImagem.setVisibility(View.GONE);
                dialogAnexarImagens.show();
                SapDispatcher.enviarImagens(this, login, atendimento, imagensFechamento);
            } else {
                getDialogImagens().dismiss();
                atualizarPreviewFechamento();
                setTirandoFoto(false);
                FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
            }
        } else if (fechamentoSelecionado.getImagensConclusaoVisita() && !permitido) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_todos_tipos_imagens));
        } else if (!fechamentoSelecionado.getImagensConclusaoVisita() && imagensFechamento.size() > 0) {
            avancarImagem.setVisibility(View.GONE);
            voltarImagem.setVisibility(View.GONE);
            dialogAnexarImagens.show();
            SapDispatcher.enviarImagens(this, login, atendimento, imagensFechamento);
        } else if (!fechamentoSelecionado.getImagensConclusaoVisita()) {
            tirandoFoto = false;
            atualizarPreviewFechamento();
            FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
        }
    }
    //MARK: ================================================================================> CARD : IMAGENS FECHAMENTO <=================================================================================

    //MARK: ================================================================================> CARD : OBSERVACAO <=================================================================================
    @OnClick(R.id.avancarObservacaoFechamento)
    public void avancarObservacaoFechamentoEvent() {
        // The observation is mandatory; a blank field only shows an alert.
        if (!obsFechamentoInsCon.getText().toString().trim().equals("")) {
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString().trim());
            salvarDadosFechamento();

            // The charge card comes next when Functions.hasExibeCobranca allows it. Otherwise
            // routing follows the movement rule: SIM fetches equipment and opens that card, and
            // OPCIONAL asks yes/no. Any other rule goes to photos while unfinished, else to the
            // preview.
            if (Functions.hasExibeCobranca(fechamentoSelecionado, atendimento)) {
                FechRetiradaCards.exibirCard(FechRetiradaCards.Card.ServicoCobrancaCard.getPosicao());
            } else {
                if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
                    if (atendimento.getMovimentaEstoqueAtendimento()) {
                        if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                            prepararMovimentacaoEquipamentos();
                            FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                        } else if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
                            FechRetiradaCards.exibirCards(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                        } else {
                            if (!etapas.getAnexarImagem()) {
                                tirandoFoto = true;
                                FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
                            } else {
                                atualizarPreviewFechamento();
                                FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                            }
                        }
                    } else {
                        // Without stock movement on the atendimento, photos are demanded only when
                        // getImagensConclusaoVisita is true, unlike the neighbouring branches.
                        if (!etapas.getAnexarImagem() && fechamentoSelecionado.getImagensConclusaoVisita()) {
                            tirandoFoto = true;
                            FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
                        } else {
                            atualizarPreviewFechamento();
                            FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                        }
                    }
                } else {
                    if (!etapas.getAnexarImagem()) {
                        tirandoFoto = true;
                        FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
                    } else {
                        atualizarPreviewFechamento();
                        FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                    }
                }

                // Saves again after routing, since prepararMovimentacaoEquipamentos may have
                // changed the movement flag.
                salvarDadosFechamento();
            }
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.deve_fornecer_observacao));
        }
    }
    //MARK: ================================================================================> CARD : OBSERVACAO <=================================================================================

    //MARK: ================================================================================> CARD : SERVIÇOS COBRANCA <=================================================================================
    @OnClick(R.id.avancarServicoEvent)
    public void avancarServicoEvent() {
        // Ids are collected in the order the services were added. No services gives an empty list,
        // which later makes geraCobranca "N" unless the unproductive-visit rule applies.
        List<Long> servicosIds = new ArrayList<>();
        for (Servico servico : servicosAdicionados) {
            servicosIds.add(servico.getIdServico());
        }

        dadosFechamento.setServicosIds(servicosIds);

        // Routing after the charge card mirrors the non-charge part of
        // avancarObservacaoFechamentoEvent.
        if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
            if (atendimento.getMovimentaEstoqueAtendimento()) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    prepararMovimentacaoEquipamentos();
                    FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
                    FechRetiradaCards.exibirCards(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else if(!etapas.getAnexarImagem()) {
                    tirandoFoto = true;
                    FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
                } else {
                    atualizarPreviewFechamento();
                    FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                }
            } else {
                if (!etapas.getAnexarImagem() && fechamentoSelecionado.getImagensConclusaoVisita()) {
                    tirandoFoto = true;
                    FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
                } else {
                    atualizarPreviewFechamento();
                    FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                }
            }
        } else {
            if (!etapas.getAnexarImagem()) {
                tirandoFoto = true;
                FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
            } else {
                atualizarPreviewFechamento();
                FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
            }
        }

        salvarDadosFechamento();
    }

    @OnClick(R.id.voltarServicoEvent)
    public void voltarServicoEvent() {
        FechRetiradaCards.exibirCard(FechRetiradaCards.Card.ObservacaoFechamento.getPosicao());
    }

    @OnClick(R.id.adicionarServicoEvent)
    public void adicionarServicoEvent() {
        // The dialog receives the pool, the added list and the RecyclerView, so it can change the
        // list shown on this card.
        ServicoSelecaoUtil.abrirSelecaoServico(this, fechamentoSelecionado, servicosSelecionados, servicosAdicionados, servicosLista);
    }
    //MARK: ================================================================================> CARD : SERVIÇOS COBRANCA <=================================================================================

    //MARK: ================================================================================> CARD : FINALIZAR FECHAMENTO <=================================================================================
    @OnClick(R.id.voltarPreviewFechamento)
    public void voltarPreviewFechamentoEvent() {
        // Going back from the preview reopens the photos while they are unfinished. Otherwise,
        // under a movement rule other than NAO, it goes to the equipment card if movement was
        // chosen, marking it pending, or to the yes/no card. Any other case goes to the serial/MAC
        // or start card.
        if (!etapas.getAnexarImagem()) {
            tirandoFoto = true;
            FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
        } else if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
            if (atendimento.getMovimentaEstoqueAtendimento()) {
                if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    if (dadosFechamento.isMovimentaEquipamentoCliente()) {
                        equipamentosPendentes = true;
                        FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                    } else {
                        FechRetiradaCards.exibirCards(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                    }
                } else {
                    if (etapas.getSerialVenda()) {
                        FechRetiradaCards.exibirCard(FechRetiradaCards.Card.SerialMacFechamentoCard.getPosicao());
                    } else {
                        FechRetiradaCards.exibirCards(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                    }
                }
            } else {
                if (etapas.getSerialVenda()) {
                    FechRetiradaCards.exibirCard(FechRetiradaCards.Card.SerialMacFechamentoCard.getPosicao());
                } else {
                    FechRetiradaCards.exibirCards(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }
            }
        } else {
            if (etapas.getSerialVenda()) {
                FechRetiradaCards.exibirCard(FechRetiradaCards.Card.SerialMacFechamentoCard.getPosicao());
            } else {
                FechRetiradaCards.exibirCards(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
            }
        }
    }

    @OnClick(R.id.avancarPreviewFechamento)
    public void avancarPreviewFechamentoEvent() {
        // A non-cancelable confirmation; only the positive button continues to
        // iniciarEnvioFechamento, and the negative one just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.confirmar_dados));

        builder.setMessage(getString(R.string.confrimar_dados_fechamento))
                .setPositiveButton(getString(R.string.confirmar), (di, i) -> onConfirmarDados(di, i))
                .setNegativeButton(getString(R.string.cancelar), (dialog, which) -> {
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void onConfirmarDados(DialogInterface dialog, int which) {
        // The dialog arguments are not used.
        iniciarEnvioFechamento();
    }

    @OnClick(R.id.assinarNovamente)
    public void assinarNovamenteEvent() {
        // Allows signing again even after a signature exists, but not while a request is already
        // open.
        if (!assinaturaAtiva) {
            AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
        }
    }

    @OnClick(R.id.finalizarAtendimento)
    public void finalizarAtendimentoEvent() {
        // Without a signature, only an alert is shown. With one, the progress dialog opens and the
        // file is handed to the service.
        if (assinado) {
            dialogAssinatura.show();
            SapDispatcher.enviarAssinatura(this, login, atendimento, arquivoAssinatura);
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.deve_assinar_finalizar_atendimento));
        }
    }
    //MARK: ================================================================================> CARD : FINALIZAR FECHAMENTO <=================================================================================

    private void mostrarDialogSelecaoImagem() {
        Dialog imageDialog = new Dialog(this);

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_selecionar_imagem, null);

        RadioGroup radioGroup = dialogView.findViewById(R.id.radioGroup);
        List<RadioButton> radioButtons = new ArrayList<RadioButton>();
        // One radio button per type. Types on the closing type's required list get the "
        // (*OBRIGATÓRIO)" suffix, which abrirGaleria and tirarFotoSelecionada strip off again.
        for (String tipo : tiposImagens) {
            RadioButton radioButton = new RadioButton(FechRetiradaActivity.this);
            if (fechamentoSelecionado.getImagensFechamento() != null && fechamentoSelecionado.getImagensFechamento().size() > 0) {
                if (fechamentoSelecionado.getImagensFechamento().contains(tipo)) {
                    radioButton.setText(String.format("%s (*OBRIGATÓRIO)", tipo));
                } else {
                    radioButton.setText(tipo);
                }
            } else {
                radioButton.setText(tipo);
            }
            // RadioGroup gives each added button a generated id when it has none, and the handlers
            // compare those ids with getCheckedRadioButtonId.
            radioGroup.addView(radioButton);
            radioButtons.add(radioButton);
        }

        dialogView.findViewById(R.id.galeria).setOnClickListener(view -> abrirGaleria(radioButtons, radioGroup, imageDialog, view));

        dialogView.findViewById(R.id.tirarFoto).setOnClickListener(view -> tirarFotoSelecionada(radioButtons, radioGroup, imageDialog, view));

        dialogView.findViewById(R.id.cancelar).setOnClickListener(v -> imageDialog.dismiss());

        imageDialog.setContentView(dialogView);
        // The window must exist to be styled; without it an AssertionError is thrown.
        if (imageDialog.getWindow() == null) {
            throw new AssertionError();
        }
        imageDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.cinza_translucido));
        // The dialog is sized to the full display, over a translucent background.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        imageDialog.getWindow().setLayout(size.x, size.y);
        imageDialog.show();
    }

    private void abrirGaleria(List radioButtons, RadioGroup radioGroup, Dialog imageDialog, View v) {
        // The checked button's text minus the required suffix becomes the type; "PADRAO" stays
        // only as the default text.
        boolean ok = false;
        String texto = "PADRAO";
        for (RadioButton temp : (List<RadioButton>) radioButtons) {
            if (radioGroup.getCheckedRadioButtonId() == temp.getId()) {
                texto = temp.getText().toString().replace(" (*OBRIGATÓRIO)", "");
                ok = true;
                break;
            }
        }

        if (ok) {
            // Stored in a field because the gallery result comes back later in onActivityResult;
            // blank text becomes "PADRAO".
            tipoImagemSelecionada = texto.trim().equals("") ? "PADRAO" : texto.trim();

            // The chooser offers GET_CONTENT apps with the MediaStore picker as an extra option.
            // It is wrapped in a second chooser and started with the GALERIA request code.
            Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getIntent.setType("image/*");

            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.setType("image/*");

            Intent chooserIntent = Intent.createChooser(getIntent, getString(R.string.selecione_imagem));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});
            startActivityForResult(Intent.createChooser(chooserIntent, getString(R.string.selecione_imagem)), CodigoRequisicaoEnum.GALERIA.getValor());
            imageDialog.dismiss();
        } else {
            // No type checked: the alert appears on the radio group and the dialog stays open.
            Functions.alertInfor(radioGroup, getString(R.string.deve_selecionar_tipo_foto));
        }
    }

    private void tirarFotoSelecionada(List radioButtons, RadioGroup radioGroup, Dialog imageDialog, View v) {
        boolean ok = false;
        String texto = "PADRAO";
        for (RadioButton temp : (List<RadioButton>) radioButtons) {
            if (radioGroup.getCheckedRadioButtonId() == temp.getId()) {
                texto = temp.getText().toString().replace(" (*OBRIGATÓRIO)", "");
                ok = true;
                break;
            }
        }

        if (ok) {
            // Here the type goes straight to capturarFoto, which stores it with the pending photo.
            capturarFoto(texto.trim().equals("") ? "PADRAO" : texto.trim());
            imageDialog.dismiss();
        } else {
            Functions.alertInfor(radioGroup, getString(R.string.deve_selecionar_tipo_foto));
        }
    }

    //MARK: ================================================================================> CARD : PREENCHER DADOS FECHAMENTO <=================================================================================
    @OnClick(R.id.addImageDocumento)
    public void addImageDocumentoEvent(View view) {
        // The selection dialog opens only when verificarPermissoes returns true.
        boolean abrirDialogo = PermissaoUtil.verificarPermissoes(this, this);
        if (abrirDialogo) {
            mostrarDialogSelecaoImagem();
        }
    }
    //MARK: ================================================================================> CARD : PREENCHER DADOS FECHAMENTO <=================================================================================

    //MARK: ================================================================================> CARD : EQUIPAMENTO CLIENTE <=================================================================================
    @OnClick(R.id.voltarEquipamentoCliente)
    public void voltarEquipamentoClienteEvent() {
        // Clears pending equipment and goes to the start card, never to the serial/MAC card.
        equipamentosPendentes = false;
        FechRetiradaCards.exibirCards(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
    }

    @OnClick(R.id.avancarEquipamentoCliente)
    public void avancarEquipamentoClienteEvent() {
        // The workflow is blocked when nothing was chosen, the atendimento has no docEntry and
        // movement was chosen. The dialog text explains how to close in that case.
        if (equipamentosCliente.size() < 1 && atendimento.getDocEntry() == null && dadosFechamento.isMovimentaEquipamentoCliente()) {
            Functions.DialogPers(this, "Nenhum item foi retirado da custodia do cliente!\nCaso o cliente não possua os equipamentos ou não queira devolver, feche a OS como SEM SOLUCAO.", "Entendi");
        } else if (!etapas.getAnexarImagem()) {
            tirandoFoto = true;
            equipamentosPendentes = false;
            FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
        } else {
            atualizarPreviewFechamento();
            FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
        }
    }

    @OnClick(R.id.adicionaEquipamentoCliente)
    public void adicionaEquipamentoClienteEvent() {
        // Taken from the spinner. An item whose codProduto is already chosen is not added twice,
        // but it is still removed from the spinner.
        equipamentoSelecionado = (Equipamento) equipamentoCliente.getSelectedItem();
        if (equipamentoSelecionado != null) {

            boolean add = true;

            for (Equipamento equ : equipamentosCliente) {
                if (equ.getCodProduto().longValue() == equipamentoSelecionado.getCodProduto().longValue()) {
                    add = false;
                    break;
                }
            }

            if (add) {
                equipamentosCliente.add(equipamentoSelecionado);
            }
            removerEquipamentoAdapter(equipamentoSelecionado);

            equipamentoSelecionado = null;
            ((EquipamentoClienteAdapter) equipamentosClienteLista.getAdapter()).atualizarLista(equipamentosCliente);
            ((EquipamentoClienteAdapter) equipamentosClienteLista.getAdapter()).notifyDataSetChanged();
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_selecionar_equipamento_primeiro));
        }
    }

    /**
     * Appends without the codProduto duplicate check that adicionaEquipamentoClienteEvent
     * performs.
     */
    public void adicionarEquipamentoCliente(Equipamento equipamento) {
        equipamentosCliente.add(equipamento);
        ((EquipamentoClienteAdapter) equipamentosClienteLista.getAdapter()).atualizarLista(equipamentosCliente);
        ((EquipamentoClienteAdapter) equipamentosClienteLista.getAdapter()).notifyDataSetChanged();
    }

    private void removerEquipamentoAdapter(Equipamento equipamento) {
        boolean ok = false;
        int i = 0;
        // Stops at the first item with the same codProduto, leaving i on it. With no match, the
        // adapter is left unchanged.
        for (; i < equipamentosAdapter.getCount(); i++) {
            if (equipamento.getCodProduto().longValue() == equipamentosAdapter.getItem(i).getCodProduto().longValue()) {
                ok = true;
                break;
            }
        }

        if (ok) {
            Equipamento equiRemove = equipamentosAdapter.getItem(i);
            equipamentosAdapter.remove(equiRemove);
        }
    }

    public void removerEquipamentoCliente(Equipamento equipamento) {
        // Matches by codProduto only, then returns the item to the spinner adapter; a null
        // argument just refreshes the list.
        if (equipamento != null) {

            int index = 0;
            while (index < equipamentosCliente.size()) {
                if (equipamentosCliente.get(index).getCodProduto().longValue() == equipamento.getCodProduto().longValue()) {
                    break;
                }
                index++;
            }

            equipamentosCliente.remove(index);
            adicionarEquipamentoAdapter(equipamento);
        }

        ((EquipamentoClienteAdapter) equipamentosClienteLista.getAdapter()).atualizarLista(equipamentosCliente);
        ((EquipamentoClienteAdapter) equipamentosClienteLista.getAdapter()).notifyDataSetChanged();
    }

    private void adicionarEquipamentoAdapter(Equipamento equipamento) {
        // Requires the spinner adapter created in configurarEquipamentos.
        equipamentosAdapter.add(equipamento);
    }
    //MARK: ================================================================================> CARD : EQUIPAMENTO CLIENTE <=================================================================================

    //MARK: ================================================================================> CARD : FINALIZAR FUNÇÕES <=================================================================================
    private void adicionarPreviewImagem(Bitmap fotoDocumento, int i) {
        // Type label and upload icon come from imagensFechamento.get(i), but the view is inserted
        // at grid index quantidadeImagens, so callers pass quantidadeImagens as i.
        View temp = LayoutInflater.from(this).inflate(R.layout.preview_imagem, null);
        // A generated id keeps inflated previews distinct inside the grid.
        temp.setId(View.generateViewId());
        ImageView imageView = temp.findViewById(R.id.foto);
        ImageView icon = temp.findViewById(androidx.media.R.id.icon);
        TextView tipo = temp.findViewById(R.id.tipo);
        tipo.setText(imagensFechamento.get(i).getTipo());

        if (imagensFechamento.get(i).isEnviada()) {
            icon.setImageDrawable(getDrawable(R.drawable.ic_ok_upload));
        } else {
            icon.setImageDrawable(getDrawable(R.drawable.ic_no_upload));
        }

        imageView.setImageBitmap(fotoDocumento);
        // The click handler finds the preview by its position among the grid children.
        temp.setOnClickListener((View view) -> onImagemClicada(view));
        gridImagens.addView(temp, quantidadeImagens);
    }

    private void onImagemClicada(View v) {
        // Photos are always inserted at the front of the grid, in order, so the child index equals
        // the index in imagensFechamento.
        int i = 0;
        while (i < gridImagens.getChildCount()) {
            if (gridImagens.getChildAt(i).equals(v)) {
                break;
            }
            i++;
        }

        mostrarPreviewImagem(i);
    }

    private void mostrarPreviewImagem(int posicao) {
        FotoFechamento fotoFechamentoTemp = imagensFechamento.get(posicao);
        Dialog imageDialog = new Dialog(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_preview_imagem, null);

        TextView titulo = dialogView.findViewById(R.id.titulo);
        // The number shown is 1-based: position 0 is titled "Imagem <tipo>: 1".
        titulo.setText(String.format("Imagem %s: %s", fotoFechamentoTemp.getTipo(), posicao + 1));

        Button voltar = dialogView.findViewById(R.id.voltar);
        voltar.setOnClickListener(v1 -> imageDialog.dismiss());

        Button excluir = dialogView.findViewById(R.id.excluir);
        excluir.setOnClickListener(view -> excluirImagem(posicao, imageDialog, view));

        ImageView image = dialogView.findViewById(R.id.imagem);
        // The file is decoded at a reduced size that still covers 380x350, then scaled to 380x350
        // for the dialog.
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
        imageDialog.getWindow().setLayout(size.x, size.y);
        imageDialog.show();
    }

    private void excluirImagem(int posicao, Dialog imageDialog, View v12) {
        if (imagensFechamento.size() > 0) {
            int index = 0;
            boolean exclui = false;
            // The persisted entry with the same absolute path is removed, the first match only.
            String imagemExcluir = imagensFechamento.get(posicao).getArquivo().getAbsolutePath();
            for (ImagemSalva temp : dialogImagens.getImagens()) {
                if (temp.getCaminho().equals(imagemExcluir)) {
                    exclui = true;
                    break;
                }
                index++;
            }

            if (exclui) {
                dialogImagens.getImagens().remove(index);
            }

            index = 0;
            exclui = false;
            // Only one occurrence of the type is removed, so another photo of that type still
            // satisfies the required types.
            String tipo = imagensFechamento.get(posicao).getTipo();

            for (String temp : tiposImagensAdicionados) {
                if (temp.equals(tipo)) {
                    exclui = true;
                    break;
                }
                index++;
            }

            if (exclui) {
                tiposImagensAdicionados.remove(index);
            }

            // The grid view and the list entry are removed at the same position to keep their
            // indexes aligned. The count is lowered and the add button shown, since the count is
            // now below the maximum.
            salvarImagensSalvas();

            gridImagens.removeViewAt(posicao);
            imagensFechamento.remove(posicao);
            quantidadeImagens--;
            addImageDocumento.setVisibility(View.VISIBLE);
        }
        imageDialog.dismiss();
    }

    private void iniciarEnvioFechamento() {
        // The progress dialog is shown first. Posting the assembly to this thread's Handler lets
        // the dialog draw before montarDadosFechamento runs.
        dialogPreview.show();
        new Handler().post(() -> montarDadosFechamento());
    }

    private void montarDadosFechamento() {
        if (dadosFechamento == null) {
            dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }

        // Contract, branch, technician and start-time data are copied in; the start time is
        // formatted for sending.
        dadosFechamento.setIdFilialSap(atendimento.getIdFilialSap());
        dadosFechamento.setCentroDeCusto(atendimento.getEnderecoContrato().getCentroDeCusto());
        dadosFechamento.setInicioAtividade(DataUtil.formatarDataEnvio(statusTecnico.getInicioAtividade()));
        dadosFechamento.setCodTecnico(login.getCodTecnico());
        dadosFechamento.setCodFechamento(fechamentoSelecionado.getCodFechamento());

        // A type that charges the visit gets "S" when it is unsolved and the atendimento emits
        // unproductive-visit charges. Otherwise it gets "S" only when service ids exist. A solved
        // type with ids [10, 12] gives "S", with no ids "N"; a non-charging type always gives "N".
        if (fechamentoSelecionado != null && fechamentoSelecionado.getGeraCobrancaVisita()) {
            if (!fechamentoSelecionado.isSolucionado() && atendimento.isEmiteCobrancaVisitaImprodutiva()) {
                dadosFechamento.setGeraCobranca("S");
            } else {
                dadosFechamento.setGeraCobranca(dadosFechamento.getServicosIds() != null && dadosFechamento.getServicosIds().size() > 0 ? "S" : "N");
            }
        } else {
            dadosFechamento.setGeraCobranca("N");
        }

        // With SAP, the equipment list is stored as is when movement was chosen. Otherwise, for
        // types that allow movement, each item becomes a movement record: a full one when both
        // catalog and product ids are known, else one carrying only codProduto.
        if (login.getIntegraSap()) {
            if (dadosFechamento.isMovimentaEquipamentoCliente()) {
                dadosFechamento.setEquipamentosCliente(equipamentosCliente);
            }
        } else {
            if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
                if (dadosFechamento.isMovimentaEquipamentoCliente()) {
                    List<MovimentacaoEquipamento> movimentacaoEquipamentosCliente = new ArrayList<>();
                    for (Equipamento equi : equipamentosCliente) {
                        if (equi.getIdItemCatalogo() != null && equi.getIdProduto() != null) {
                            movimentacaoEquipamentosCliente.add(new MovimentacaoEquipamento(equi.getMac(), equi.getValorCusto(),
                                    equi.getIdProduto(), equi.getIdItemCatalogo()));
                        } else {
                            movimentacaoEquipamentosCliente.add(new MovimentacaoEquipamento(equi.getCodProduto()));
                        }
                    }
                    dadosFechamento.setMovimentacaoEquipamentosCliente(movimentacaoEquipamentosCliente);
                }
            }
        }

        String justificativa;
        // Rescheduling formats MOTIVO_REAGENDAMENTO with the justification and the type
        // description. A completed atendimento formats TECNICO_REALIZOU_ATENDIMENTO with the
        // justification and the technician name. Any other type sends an empty justification.
        if (FechamentoRegras.isReagendamento(fechamentoSelecionado)) {
            justificativa = atendimento.getJustificativaReagendamento() != null && !atendimento.getJustificativaReagendamento().equals("") ? atendimento.getJustificativaReagendamento() : "";
            justificativa = String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(), justificativa, fechamentoSelecionado.getDescricaoFechamento());
            dadosFechamento.setJustificativa(justificativa);

            String observacao = atendimento.getObservacao() == null ? "" : atendimento.getObservacao();
            observacao = String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(), observacao, fechamentoSelecionado.getDescricaoFechamento());
            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setObservacao(observacao);
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
        } else if (FechamentoRegras.isAtendimentoRealizado(fechamentoSelecionado)) {
            justificativa = atendimento.getJustificativaReagendamento() != null && !atendimento.getJustificativaReagendamento().equals("") ? atendimento.getJustificativaReagendamento() : "";
            justificativa = String.format(ConstanteEnum.TECNICO_REALIZOU_ATENDIMENTO.getValor(), justificativa, login.getNomeTecnico());
            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
        } else {
            dadosFechamento.setJustificativa("");
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
        }

        // The technician's own observation and the serial/MAC always come from the input fields,
        // whichever branch ran above.
        dadosFechamento.setObservacaoTecnico(obsFechamentoInsCon.getText().toString());
        dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());

        // The data is saved before the fechamento step is marked and the spinners locked. A
        // restart then takes the saved-closing branches of atualizarEtapaFechamento.
        salvarDadosFechamento();
        etapas.setFechamento(true);
        tipoFechamento.setEnabled(false);
        cobrancaServico.setEnabled(false);
        salvarEtapas();
        dialogPreview.dismiss();

        // A required signature opens a request, unless one is active or done, and shows the
        // signature card; every other path sends at once.
        if (fechamentoSelecionado.getAssinaturaDigitalObrigatoria()) {
            if (!assinaturaAtiva && !assinado) {
                AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
            }

            FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE);
        } else {
            if (!FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
                if (fechamentoSelecionado.getAssinaturaDigitalObrigatoria()) {
                    if (!assinaturaAtiva && !assinado) {
                        AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
                    }

                    FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE);
                } else {
                    enviarFechamento();
                }
            } else {
                enviarFechamento();
            }
        }
    }

    private void enviarFechamento() {
        // dialogFechamento must have been set through setDialogFechamento before this runs.
        dialogFechamento.show();
        SapDispatcher.enviarFechamento(this, login, dadosFechamento);
    }

    private void capturarFoto(String tipo) {

        // Set before launching so that routing after the return lands on the photo card.
        tirandoFoto = true;

        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without an app to handle the capture intent, nothing is launched and photo mode simply
        // stays on.
        if (pictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                // A failure to create the file is only logged; the null file then skips the
                // launch.
                photoFile = ImagemUtil.criarArquivoImagem(this, tipo, atendimento.getCodContrato());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (photoFile != null) {
                // The camera writes the full image into this file through a FileProvider URI,
                // whose authority is the PROVIDER format applied to the package name.
                Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), String.format(ConstanteEnum.PROVIDER.getValor(), getApplicationContext().getPackageName()), photoFile);
                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                // The pending entry is added before the launch. onActivityResult confirms it at
                // index quantidadeImagens or removes it on cancel.
                imagensFechamento.add(new FotoFechamento(photoFile, tipo));
                tiposImagensAdicionados.add(tipo);

                startActivityForResult(pictureIntent, CodigoRequisicaoEnum.FOTO.getValor());
            }
        }
    }
    //MARK: ================================================================================> CARD : FINALIZAR FUNÇÕES <=================================================================================

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Any result returns the workflow to photo mode unless equipment is pending.
        if (!equipamentosPendentes) {
            tirandoFoto = true;
        }

        try {
            if (resultCode == RESULT_OK) {
                //CAPTURAR FOTO
                if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                    // The confirmed camera photo is the pending entry sitting at index
                    // quantidadeImagens.
                    File foto = imagensFechamento.get(quantidadeImagens).getArquivo();
                    String caminho = foto.getAbsolutePath();

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    Bitmap image = BitmapFactory.decodeFile(caminho, options);
                    Bitmap compressed = Bitmap.createScaledBitmap(image, 80, 80, true);

                    adicionarPreviewImagem(compressed, quantidadeImagens);

                    if (++quantidadeImagens >= maxImagens) {
                        addImageDocumento.setVisibility(View.GONE);
                    }

                    // Only confirmed photos are persisted, so a restart never restores a cancelled
                    // capture.
                    dialogImagens.getImagens().add(new ImagemSalva(foto));
                    salvarImagensSalvas();
                }

                //SELECIONAR FOTO DA GALERIA
                if (requestCode == CodigoRequisicaoEnum.GALERIA.getValor()) {
                    // The picked Uri is first copied to a temporary file, then into a new file
                    // named for the type. The copy gives the photo a type prefix like the camera
                    // files.
                    File imagemTemp = ImagemUtil.copiarImagemGaleria(this, resultData.getData(), tipoImagemSelecionada, atendimento.getCodContrato());
                    if (imagemTemp != null) {
                        tipoImagemSelecionada = (tipoImagemSelecionada != null && !tipoImagemSelecionada.trim().equals("")) ? tipoImagemSelecionada : "PADRAO";

                        File imagemDst = ImagemUtil.criarArquivoImagem(this, tipoImagemSelecionada, atendimento.getCodContrato());
                        ImagemUtil.copiarArquivo(imagemTemp, imagemDst);

                        imagensFechamento.add(new FotoFechamento(imagemDst, tipoImagemSelecionada));
                        tiposImagensAdicionados.add(tipoImagemSelecionada);

                        String caminho = imagemDst.getAbsolutePath();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 4;
                        Bitmap image = BitmapFactory.decodeFile(caminho, options);
                        Bitmap compressed = Bitmap.createScaledBitmap(image, 80, 80, true);
                        adicionarPreviewImagem(compressed, quantidadeImagens);

                        if (++quantidadeImagens >= maxImagens) {
                            addImageDocumento.setVisibility(View.GONE);
                        }

                        dialogImagens.getImagens().add(new ImagemSalva(imagemDst));
                        salvarImagensSalvas();
                    }
                }
            } else {
                //DELETAR IMAGEM VAZIA
                if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                    imagensFechamento.remove(quantidadeImagens);
                    tiposImagensAdicionados.remove(quantidadeImagens);
                }
            }
        } catch (Exception e) {
            // Any failure is only logged. For camera results, the pending entry is dropped when
            // the list is not empty.
            e.printStackTrace();
            if (requestCode == CodigoRequisicaoEnum.FOTO.getValor() && imagensFechamento.size() > 0) {
                imagensFechamento.remove(quantidadeImagens);
                tiposImagensAdicionados.remove(quantidadeImagens);
            }
        }

        // Whatever happened, the photo card is shown afterwards.
        FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
    }

    public void salvarEtapas() {
        // Public so that helpers receiving this activity can persist the step flags.
        EtapasRepository.salvar(etapas);
    }

    public void salvarDadosFechamento() {
        DadosFechamentoRepository.salvar(dadosFechamento);
    }

    @OnClick(R.id.visualizarOSEvent)
    public void visualizarOSEvent() {
        VisualizacaoOsUtil.visualizarOs(this, login, atendimento);
    }

    @OnClick(R.id.fecharEvent)
    public void fecharEvent() {
        // Delegates to Functions.atualizaAtendimentos with this atendimento and login.
        Functions.atualizaAtendimentos(this, atendimento, login);
    }

    @OnClick(R.id.voltarTemMovimentacaoEquiCliente)
    public void voltarTemMovimentacaoEquiClienteEvent() {
        // Back from the yes/no card goes to the serial/MAC card when serialVenda is set, else to
        // the start card.
        if (etapas.getSerialVenda()) {
            FechRetiradaCards.exibirCard(FechRetiradaCards.Card.SerialMacFechamentoCard.getPosicao());
        } else {
            FechRetiradaCards.exibirCards(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
    }

    @OnClick(R.id.avancarTemMovimentacaoEquiCliente)
    public void avancarTemMovimentacaoEquiClienteEvent() {
        // Yes records movement and fetches equipment. No clears it and goes to photos or the
        // preview. With neither option checked, nothing changes but the record is still saved.
        if (groupSimNaoEquiCliente.getCheckedRadioButtonId() == simMovEquiCliente.getId()) {
            dadosFechamento.setMovimentaEquipamentoCliente(true);
            prepararMovimentacaoEquipamentos();
            FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else if (groupSimNaoEquiCliente.getCheckedRadioButtonId() == naoMovEquiCliente.getId()) {
            dadosFechamento.setMovimentaEquipamentoCliente(false);
            if (!etapas.getAnexarImagem()) {
                tirandoFoto = true;
                equipamentosPendentes = false;
                FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
            } else {
                atualizarPreviewFechamento();
                FechRetiradaCards.exibirCards(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
            }
        }

        salvarDadosFechamento();
    }

    public void prepararMovimentacaoEquipamentos() {
        // Fetches only when both the spinner adapter and the chosen list are empty, so coming back
        // to the card neither refetches nor duplicates items. The loading dialog shown here is
        // closed in configurarEquipamentos.
        if (equipamentosAdapter == null || equipamentosAdapter.isEmpty()) {
            if (equipamentosCliente == null || equipamentosCliente.isEmpty()) {
                dialogEquipamentosCliente.show();
                if (login.getIntegraSap()) {
                    ContratoService.buscarEquipamentosClienteSap(this, login, atendimento.getCodCliente(), atendimento.getCodContrato());
                } else {
                    ContratoService.buscarEquipamentosCliente(atendimento.getCodContrato(), this);
                }
                // Marks equipment as pending and records the movement choice before the fetch
                // completes, so a restart returns to the equipment card.
                equipamentosPendentes = true;
                dadosFechamento.setMovimentaEquipamentoCliente(true);
                salvarDadosFechamento();
            }
        }
    }

    public void liberarAtendimento() {
        // Writes the in-memory atendimento back, including the services replaced by
        // buscarServicosFechamento.
        AtendimentoRepository.salvar(atendimento);
    }

    @OnClick(R.id.verificarEquipamento)
    public void verificarEquipamentoEvent() {
        // Opens the check dialog with the client code and the SAP flag, under the fragment tag
        // "VESAP".
        VerificaEquipamentoFragment verificaEquipamentoRetirada = VerificaEquipamentoFragment.newInstance("Verificar Equipamento SAP", atendimento.getCodCliente(), login.getIntegraSap());
        verificaEquipamentoRetirada.show(getSupportFragmentManager(), "VESAP");
    }

    @OnClick(R.id.criarEquipamento)
    public void criarEquipamentoEvent() {
        // Receives this activity itself along with the SAP flag, under the fragment tag "CASAP".
        CadastraEquipamentoRetirada cadastraEquipamentoRetirada = CadastraEquipamentoRetirada.newInstance("Cadastra Equipamento", this, login.getIntegraSap());
        cadastraEquipamentoRetirada.show(getSupportFragmentManager(), "CASAP");
    }

    @OnClick(R.id.avancarSerialMacFechamento)
    public void avancarSerialMacEvent() {
        // A serial or MAC is required. The untrimmed text is stored, and the observation card
        // follows.
        if (!serialMacFechamentoInsCon.getText().toString().trim().equals("")) {
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
            FechRetiradaCards.exibirCard(FechRetiradaCards.Card.ObservacaoFechamento.getPosicao());
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.deve_fornecer_serial_ou_mac));
        }
    }

    @OnClick(R.id.voltarSerialMacFechamento)
    public void voltarSerialMacEvent() {
        // This checks getMovimentaEquipamento, not the client rule. OPCIONAL returns to the image
        // card; any other value leaves the activity through onBackPressed.
        if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            FechRetiradaCards.exibirCard(FechRetiradaCards.Card.ImagensFechamentoCard.getPosicao());
        } else {
            onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The card controller is released before unbinding; after unbind, the bound view fields no
        // longer point at views.
        FechRetiradaCards.liberar();
        unbinder.unbind();
    }
}

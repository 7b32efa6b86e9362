/*
 * Runs the closing screen of a fiber visit as a series of cards: closing type and mapping data,
 * photos, stock and customer-equipment movements, serial/MAC, observation, charged services,
 * preview and signature. Progress lives in four stored objects keyed by the visit code
 * (Atendimento, Etapas, DadosFechamento, ImagensSalvas); they are loaded in onCreate and onStart
 * and saved on pause, on back press and at most step changes.
 * ControladorEtapas.setVisibilidadeCards picks the card, and each of its thirteen slots takes 0,
 * which is View.VISIBLE, or 8, which is View.GONE. Remote lookups first fetch a token and then
 * register nested callbacks, while listeners, adapters and helpers call back into the public
 * methods.
 */
package br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Fibra;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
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
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.app.NavUtils;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.net.rallazo.Activity.Fragment.CadastraEquipamentoRetirada;
import br.net.rallazo.Activity.Fragment.RealizaProvisionamento;
import br.net.rallazo.Activity.Fragment.VerificaEquipamentoFragment;
import br.net.rallazo.Activity.helper.fechamento.instalacao.FechamentoRegras;
import br.net.rallazo.Activity.suporte.fechamento.comum.AlertasFechamento;
import br.net.rallazo.Adapter.EquipamentoClienteSelectedListener;
import br.net.rallazo.Adapter.MacOnuTextWatcher;
import br.net.rallazo.Adapter.MacSerialSpinnerListener;
import br.net.rallazo.Adapter.OnCobrancaSelecionadaListener;
import br.net.rallazo.Adapter.OnModeloOnuSelecionadoListener;
import br.net.rallazo.Adapter.TipoFornecedorAdapter;
import br.net.rallazo.Adapter.autocomplete.EquipamentosAutoCompleteAdapter;
import br.net.rallazo.Adapter.fechamento.OnTipoFechamentoSelecionadoListener;
import br.net.rallazo.Adapter.servico.OnServicoSelecionadoListener;
import br.net.rallazo.Class.API.ApiResponse;
import br.net.rallazo.Class.API.BuscaServicosResponse;
import br.net.rallazo.Class.Atendimento.Atendimento;
import br.net.rallazo.Class.Atendimento.Fechamento;
import br.net.rallazo.Class.Atendimento.FornecedorEquipamento;
import br.net.rallazo.Class.Atendimento.Justificativa;
import br.net.rallazo.Class.Atendimento.Servico;
import br.net.rallazo.Class.Atendimento.StatusTecnicoAtendimento;
import br.net.rallazo.Class.Caixa.Caixa;
import br.net.rallazo.Class.Caixa.CaixaRequest;
import br.net.rallazo.Class.Caixa.CaixasApi;
import br.net.rallazo.Class.Caixa.Saida;
import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;
import br.net.rallazo.Class.Estoque.Equipamento.PatrimonioTecnico;
import br.net.rallazo.Class.Estoque.Material.Material;
import br.net.rallazo.Class.Fechamento.ConfiguracaoOnuResponse;
import br.net.rallazo.Class.Fechamento.DadosFechamento;
import br.net.rallazo.Class.Fechamento.Estoque.MovimentacaoEquipamento;
import br.net.rallazo.Class.Fechamento.Estoque.MovimentacaoMaterial;
import br.net.rallazo.Class.Fechamento.Etapas;
import br.net.rallazo.Class.Fechamento.Imagem.FotoFechamento;
import br.net.rallazo.Class.Fechamento.Imagem.ImagemSalva;
import br.net.rallazo.Class.Fechamento.Imagem.ImagensSalvas;
import br.net.rallazo.Class.Fechamento.modeloOnu.ModeloOnu;
import br.net.rallazo.Class.Fechamento.modeloOnu.RetornoModeloOnu;
import br.net.rallazo.Class.Fechamento.Reclamacao.ReclamacaoCaixa;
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
import br.net.rallazo.api.rest.BuscaServicosApi;
import br.net.rallazo.api.rest.AutenticacaoApi;
import br.net.rallazo.api.rest.OnuApi;
import br.net.rallazo.ui.estoque.adapter.EquipamentoClienteAdapter;
import br.net.rallazo.ui.estoque.adapter.EquipamentosListaAdapter;
import br.net.rallazo.ui.estoque.adapter.MateriaisListaAdapter;
import br.net.rallazo.Lista.Onu.Adaptador.OnuRecyclerAdapter;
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
import br.net.rallazo.Rede.Requisicao.Tecnico.Ativacao.AtivacaoDispatcher;
import br.net.rallazo.viareal.R;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;
import butterknife.Unbinder;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * All step state is held in fields of this activity, so the flags below and the four stored
 * objects must stay consistent across lifecycle callbacks. The progress dialogs are never built in
 * this class; they are only assigned through the public setters near the end.
 */
public class FechTransfEndFibraActivity extends AppCompatActivity
        implements OnTipoFechamentoSelecionadoListener.Tela, OnCobrancaSelecionadaListener.Tela,
        MacSerialSpinnerListener.Tela, OnModeloOnuSelecionadoListener.Tela, TipoFornecedorAdapter.Tela,
        OnServicoSelecionadoListener.Tela, EquipamentosListaAdapter.Tela, MateriaisListaAdapter.Tela,
        EquipamentoClienteAdapter.Tela, EquipamentoClienteSelectedListener.Tela, RealizaProvisionamento.Tela,
        CadastraEquipamentoRetirada.Tela {

    /**
     * Views injected by ButterKnife.bind in onCreate. They are null until that call and must not
     * be used after onDestroy unbinds them.
     */
    @BindView(R.id.drawer)
    DrawerLayout drawer;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.dadosMapeamento)
    CardView dadosMapeamentoCard;
    @BindView(R.id.dadosMapeamento1)
    LinearLayout dadosMapeamento;
    /**
     * Listing the closing types by description; selecting one is reported through
     * OnTipoFechamentoSelecionadoListener, which is attached in configurarSpinnersFechamento.
     */
    @BindView(R.id.tipoFechamento)
    Spinner tipoFechamento;
    @BindView(R.id.cobrancaServico)
    Spinner cobrancaServico;
    @BindView(R.id.fornecedor)
    Spinner fornecedorSpinner;
    /**
     * Editable ONU MAC field. A MacOnuTextWatcher is attached in onCreate, and the barcode reader
     * and the ONU picker also write into this field.
     */
    @BindView(R.id.macOnuText)
    EditText macOnuText;
    /**
     * Serial field, shown instead of the MAC field when the Mac/Serial spinner is at position 1.
     */
    @BindView(R.id.serialOnuText)
    EditText serialOnuText;
    @BindView(R.id.mac_ou_serial)
    Spinner macOuSerialSpinner;
    @BindView(R.id.macSelLayout)
    LinearLayout macSelLayout;
    @BindView(R.id.macTextLayout)
    LinearLayout macTextLayout;
    @BindView(R.id.serialTextLayout)
    LinearLayout serialTextLayout;
    /**
     * Visible only when the remote ONU configuration reports isUtilizaModeloOnu. Otherwise the free-text
     * modeloEquipamento field supplies the model.
     */
    @BindView(R.id.modelo_onu_layout)
    LinearLayout modeloOnuLayout;
    @BindView(R.id.modelo_onu)
    Spinner modeloOnuSpinner;
    @BindView(R.id.modeloEquipamento)
    EditText modeloEquipamento;
    @BindView(R.id.modeloEquipamentoLayout)
    LinearLayout modeloEquipamentoLayout;
    /**
     * Seal number. Each text change is stored in dadosFechamento by lacreModeloEquipamentoChanged,
     * and the mapping step refuses to advance while the seal is blank.
     */
    @BindView(R.id.lacre)
    EditText lacre;
    /**
     * Read-only MAC text; atualizarPreviewTeste fills the MAC preview from the editable field,
     * macOnuText, or from the serial field.
     */
    @BindView(R.id.macOnu)
    TextView macOnu;
    @BindView(R.id.observacaoFechamento)
    CardView observacaoFechamentoCard;
    @BindView(R.id.serialMacFechamento)
    CardView serialMacFechamentoCard;
    @BindView(R.id.avancarDadosMapeamento)
    Button avancarDadosMapeamento;
    /**
     * Set to 0.5 or 1 in onCreate, so the row holding the box button is shared with
     * trocouEquipamento only for default logins.
     */
    @BindView(R.id.bottomPositionRightAl)
    Guideline alterarCaixaGuideline;
    @BindView(R.id.trocouEquipamento)
    Button trocouEquipamento;
    /**
     * Hidden in onCreate, and no code in this class makes it visible again.
     */
    @BindView(R.id.geraCobrancaLayout)
    LinearLayout geraCobrancaLayout;
    @BindView(R.id.temMovimentacaoEquipamento)
    CardView temMovimentacaoEquipamentoCard;
    @BindView(R.id.temMovimentacaoMaterial)
    CardView temMovimentacaoMaterialCard;
    @BindView(R.id.temMovimentacaoEquipamentoCliente)
    CardView temMovimentacaoEquipamentoClienteCard;
    @BindView(R.id.movimentaEquipamentos)
    CardView movimentaEquipamentosCard;
    @BindView(R.id.movimentaMateriais)
    CardView movimentaMateriaisCard;
    @BindView(R.id.imagensFechamento)
    CardView imagensFechamentoCard;
    @BindView(R.id.equipamentosLista)
    RecyclerView equipamentosLista;
    @BindView(R.id.materiaisLista)
    RecyclerView materiaisLista;
    @BindView(R.id.gridDocumentos)
    GridLayout gridImagens;
    @BindView(R.id.previewFechamento)
    CardView previewFechamentoCard;
    @BindView(R.id.assinaturaFechamento)
    CardView assinaturaFechamentoCard;
    @BindView(R.id.equipamentoCliente)
    Spinner equipamentoCliente;
    @BindView(R.id.movimentaEquipamentosCliente)
    CardView movimentaEquipamentosClienteCard;
    @BindView(R.id.equipamentosClientePreview)
    TextView equipamentosClientePreview;
    @BindView(R.id.equipamentosClienteLista)
    RecyclerView equipamentosClienteLista;
    @BindView(R.id.servicoCobrancaCard)
    CardView servicoCobrancaCard;
    @BindView(R.id.servicoCobrancaLayout)
    LinearLayout servicoCobrancaLayout;
    @BindView(R.id.servicoCobranca)
    Spinner servicoCobranca;
    @BindView(R.id.servicosLista)
    RecyclerView servicosLista;
    @BindView(R.id.testeConexaoLayout)
    LinearLayout testeConexaoLayout;
    @BindView(R.id.verificaConexao)
    CardView verificaConexaoCard;
    @BindView(R.id.errorConexaoLabel)
    TextView errorConexaoLabel;
    @BindView(R.id.errorVerificaConexao)
    TextView errorVerificaConexao;
    /**
     * Returned by getVerficarNovamente; verificarNovamenteEvent hides it when a new connection
     * check starts.
     */
    @BindView(R.id.verficarNovamente)
    Button verficarNovamente;

    /**
     * Lists the technician's equipment. With threshold 1, suggestions appear after the first typed
     * character, and picking one adds it straight to equipamentosMovidos.
     */
    @BindView(R.id.equipamentosSpinner)
    AutoCompleteTextView equipamentosAutoComplete;

    /**
     * ONU last confirmed in the picker dialog. It is passed back to OnuRecyclerAdapter, so the
     * dialog reopens with that ONU marked.
     */
    private Equipamento equipamentoOnuSelecionado;
    /**
     * Visit loaded from AtendimentoRepository using the code in the launching Intent. Most steps
     * read their rules and mapping data from it.
     */
    private Atendimento atendimento;
    /**
     * Closing type currently selected. It stays null until selecionarTipoFechamento runs or a
     * concluded preview restores it, yet many handlers dereference it directly.
     */
    private Fechamento fechamento;
    /**
     * Payload saved at each step and finally sent by SapDispatcher.enviarFechamento.
     */
    private DadosFechamento dadosFechamento;
    /**
     * Supplies the activity start time, shown as the arrival time and sent as inicioAtividade.
     */
    private StatusTecnicoAtendimento statusTecnico;
    /**
     * Technician equipment chosen for this visit. Every change is followed by atualizarLista and
     * notifyDataSetChanged on the list adapter, and preencherPreviewFechamento can replace the
     * whole list.
     */
    private List<Equipamento> equipamentosMovidos;
    private List<Material> materiaisMovidos;

    /**
     * Services picked for charging; avancarServicoEvent turns their ids into
     * dadosFechamento.servicosIds.
     */
    private List<Servico> servicosSelecionados;

    /**
     * Services returned for the current closing type. carregarServicosFechamento clears and
     * refills this list with every item unselected.
     */
    private List<Servico> servicosDisponiveis;

    /**
     * Boxes from the last box search. caixaSelecionada and saidaSelecionada are the box and output
     * picked in the add or change dialog, and saidas is replaced each time another box is chosen.
     */
    private List<Caixa> caixas;
    private List<Saida> saidas;
    private Caixa caixaSelecionada;
    private Saida saidaSelecionada;

    /**
     * Reasons for changing a box, installed through setJustificativas. The tipo of the selected
     * reason decides which extra input the change dialog shows.
     */
    private Justificativa justificativaSelecionada;
    private List<Justificativa> justificativas = new ArrayList<>();

    /**
     * Signature image file. It is restored from ImagensSalvas in onStart and its path is stored by
     * salvarAssinatura on pause.
     */
    private File assinaturaImagem;
    /**
     * Attached photos, in the same order as the thumbnails in gridImagens. tiposImagensFotos holds
     * one type entry per photo and is used for the required-type check.
     */
    private List<FotoFechamento> fotosFechamento;
    private List<String> tiposImagensFotos;

    /**
     * Stored progress flags, such as preview concluded, images sent and signature sent. They
     * decide which card reappears after a restart.
     */
    private Etapas etapas;

    private int posicaoOnu;
    /**
     * When the sixth thumbnail is added, the add-photo button is hidden; deleting any photo shows
     * it again.
     */
    private final int maxImagens = 6;
    /**
     * Equipment offered in the ONU picker. Items without a MAC are dropped when the list comes
     * from a PatrimonioTecnico.
     */
    private List<Equipamento> equipamentosOnu;
    private EquipamentosAutoCompleteAdapter adapterEquipamentosTecnico;

    /**
     * Customer equipment from the contract lookup, shown in the equipamentoCliente spinner through
     * adapterEquipamentos. Items move between that adapter and equipamentosClienteMovidos in both
     * directions.
     */
    private List<Equipamento> equipamentosClienteDisponiveis;
    private List<Equipamento> equipamentosClienteMovidos;
    private ArrayAdapter<Equipamento> adapterEquipamentos;

    /**
     * Never assigned in this class. When true, configurarBotoesCaixaSaida may offer to add a box
     * for an unmapped service execution.
     */
    public boolean exibeAlertaMapeamento;
    /**
     * Technician equipment picked in the autocomplete, set here or through
     * setEquipamentoSelecionado and read by adicionaEquipamentoEvent.
     */
    private Equipamento equipamentoSelecionado;

    /**
     * Shows the mapping HTML after preencherDadosMapeamento has rewritten its icon markup.
     */
    @BindView(R.id.mapeamento)
    TextView mapeamento;
    @BindView(R.id.descricaoCaixa)
    TextView descricaoCaixa;
    @BindView(R.id.descricaoSaida)
    TextView descricaoSaida;
    @BindView(R.id.dataHoraChegada)
    TextView dataHoraChegada;
    /**
     * Each confirm button is toggled together with its check icon. caixaConfirmada and
     * saidaConfirmada track which check icons are showing.
     */
    @BindView(R.id.confirmadoSaida)
    ImageView confirmadoSaida;
    @BindView(R.id.confirmarSaida)
    Button confirmarSaida;
    @BindView(R.id.confirmadoCaixa)
    ImageView confirmadoCaixa;
    @BindView(R.id.confirmarCaixa)
    Button confirmarCaixa;
    @BindView(R.id.alterarCaixa)
    Button alterarCaixa;

    /**
     * Yes/No radios for the movement questions. The avancarTemMovimentacao handlers compare the
     * checked id of each group with these buttons.
     */
    @BindView(R.id.simMov)
    RadioButton simMov;

    @BindView(R.id.naoMov)
    RadioButton naoMov;

    @BindView(R.id.simMovMaterial)
    RadioButton simMovMaterial;

    @BindView(R.id.naoMovMaterial)
    RadioButton naoMovMaterial;

    @BindView(R.id.simMovEquiCliente)
    RadioButton simMovEquiCliente;

    @BindView(R.id.naoMovEquiCliente)
    RadioButton naoMovEquiCliente;

    @BindView(R.id.avancarTemMovimentacao)
    Button avancarTemMovimentacao;

    @BindView(R.id.avancarTemMovimentacaoMaterial)
    Button avancarTemMovimentacaoMaterial;

    @BindView(R.id.avancarTemMovimentacaoEquiCliente)
    Button avancarTemMovimentacaoEquiCliente;

    @BindView(R.id.avancarEquipamentoCliente)
    Button avancarEquipamentoCliente;

    @BindView(R.id.previewAssinatura)
    ImageView previewAssinatura;

    @BindView(R.id.addImageDocumento)
    LinearLayout addImageDocumento;
    @BindView(R.id.equipamentosPreview)
    TextView equipamentosPreview;
    @BindView(R.id.materiaisPreview)
    TextView materiaisPreview;
    @BindView(R.id.caixaPreview)
    TextView caixaPreview;
    @BindView(R.id.lacrePreview)
    TextView lacrePreview;
    @BindView(R.id.sinalPreview)
    TextView sinalPreview;
    @BindView(R.id.saidaPreview)
    TextView saidaPreview;
    @BindView(R.id.anexarImagemPreview)
    TextView anexarImagemPreview;
    /**
     * The preview's advance button; relabelling it as finish and replacing its listener changes
     * what that button does.
     */
    @BindView(R.id.avancarPreviewFechamento)
    Button avancarPreviewFechamento;
    @BindView(R.id.voltarPreviewFechamento)
    Button voltarPreviewFechamento;
    @BindView(R.id.avancarObservacaoFechamento)
    Button avancarObservacaoFechamento;
    @BindView(R.id.voltarTesteConexao)
    Button voltarTesteConexao;
    @BindView(R.id.voltarVerificaConexao)
    Button voltarVerificaConexao;
    @BindView(R.id.voltarObservacaoFechamento)
    Button voltarObservacaoFechamento;
    @BindView(R.id.voltarSerialMacFechamento)
    Button voltarSerialMacFechamento;
    @BindView(R.id.avancarSerialMacFechamento)
    Button avancarSerialMacFechamento;
    @BindView(R.id.observacaoPreview)
    TextView observacaoPreview;
    @BindView(R.id.macOnuPreview)
    TextView macOnuPreview;
    /**
     * Serial/MAC typed in its own step. It is copied to dadosFechamento.serialMac when that step
     * advances and again when the closing is processed.
     */
    @BindView(R.id.serialMacFechamentoInsCon)
    EditText serialMacFechamentoInsCon;
    @BindView(R.id.obsFechamentoInsCon)
    EditText obsFechamentoInsCon;
    @BindView(R.id.visualizarOSAssinada)
    CardView visualizarOSAssinadaCard;
    @BindView(R.id.finalizarAtendimento)
    Button finalizarAtendimento;
    @BindView(R.id.voltarMaterial)
    Button voltarMaterial;
    @BindView(R.id.avancarMaterial)
    Button avancarMaterial;
    @BindView(R.id.avancarEquipamento)
    Button avancarEquipamento;
    @BindView(R.id.voltarTemMovimentacao)
    Button voltarTemMovimentacao;
    @BindView(R.id.voltarTemMovimentacaoMaterial)
    Button voltarTemMovimentacaoMaterial;
    @BindView(R.id.voltarTemMovimentacaoEquiCliente)
    Button voltarTemMovimentacaoEquiCliente;
    @BindView(R.id.voltarEquipamentoCliente)
    Button voltarEquipamentoCliente;
    @BindView(R.id.voltarImagem)
    Button voltarImagem;
    @BindView(R.id.avancarImagem)
    Button avancarImagem;
    @BindView(R.id.groupSimNao)
    RadioGroup groupSimNao;

    @BindView(R.id.groupSimNaoEquiCliente)
    RadioGroup groupSimNaoEquiCliente;

    @BindView(R.id.groupSimNaoMaterial)
    RadioGroup groupSimNaoMaterial;

    /**
     * Progress dialogs are assigned only through the public setters below. They must be installed
     * before the flows that show or dismiss them run.
     */
    private Dialog dialogAnexarImagens;
    private Dialog dialogAnexarAssinatura;
    private Dialog dialogPreviewFechamento;
    private Dialog dialogFechamento;
    private Dialog dialogConectado;
    private Dialog dialogObtendoCaixa;
    private Dialog dialogAtualizandoAtendimento;
    private Dialog dialogTrocouEquipamento;
    private Dialog dialogObtendoAssinatura;
    private Dialog dialogEquipamentosCliente;
    private Dialog dialogObtendoMaterial;
    private Dialog dialogMovimentacaoSap;
    private Dialog dialogObtendoEquipamento;

    /**
     * Supplier picked in fornecedorSpinner. Its isProvisiona flag decides whether the provisioning
     * button and the connection-check card appear.
     */
    private FornecedorEquipamento fornecedorSelecionado;
    private Integer posicaoTipoFechamento;

    private Equipamento equipamentoClienteSelecionado;

    /**
     * Last charge spinner position, restored from dadosFechamento. getCobrancaAnterior reports 0
     * while it is unset.
     */
    private Integer cobrancaAnterior;

    /**
     * Set to true once mostrarResultadoAutorizacao reports success. After that,
     * trocouEquipamentoEvent only shows a notice.
     */
    private boolean assinaturaAutorizada;
    @BindView(R.id.provisionarEquipamento)
    Button provisionarEquipamento;

    /**
     * True while the customer-equipment card is in use. atualizarBotoesEtapa and onActivityResult
     * read it to decide which card to restore.
     */
    private boolean movimentandoEquipamentoCliente = false;

    private FusedLocationProviderClient locationClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    /**
     * Latest fix delivered by locationCallback. It stays null until the first update after
     * onResume, and the box searches use it to fill missing contract coordinates.
     */
    private Location localizacaoAtual;

    private ModeloOnu modeloOnuSelecionado;

    /**
     * Number of thumbnails in gridImagens. It is also the index of the photo waiting for a camera
     * result, because tirarFoto appends that photo at the end of fotosFechamento.
     */
    private int quantidadeImagens = 0;
    /**
     * While true, atualizarBotoesEtapa keeps the photo card on screen. It is set on entering the
     * photo step and cleared on leaving it.
     */
    private Boolean tirandoFoto = false;
    /**
     * assinado gates the signature send in finalizarAtendimentoEvent. Together with
     * assinaturaAtiva, it keeps the signature pad from reopening once a signature exists.
     */
    private Boolean assinado = false;
    /**
     * Photo types offered in the type dialog; setTiposImagens can replace them.
     */
    private List<String> tiposImagens = Functions.getTiposImagensPadroes();
    private Login login;
    /**
     * caixaConfirmada and saidaConfirmada must both be true before a reserved, non-condominium
     * output lets the mapping step advance.
     */
    private Boolean caixaConfirmada = false;
    private Boolean saidaConfirmada = false;
    private Unbinder unbinder;
    /**
     * Type chosen before opening the gallery. It is kept in a field because the gallery result
     * only arrives later, in onActivityResult.
     */
    private String tipoImagemSelecionada;
    private boolean assinaturaAtiva = false;
    private ImagensSalvas imagensSalvas;
    /**
     * Sends the next barcode result to MacAddressHelper instead of the ONU MAC field.
     * abrirLeitorMovEquipEvent sets it, and abrirLeitorEvent clears it.
     */
    private boolean lerMacMovEquipamento = false;
    /**
     * Mirrors the remote ONU configuration. It decides whether the model comes from
     * modeloOnuSelecionado or from the free-text field.
     */
    private boolean modeloOnuAtivo = false;
    /**
     * While true, atualizarBotoesEtapa restores the connection-check card.
     */
    private boolean verificandoConexao = false;
    /**
     * Holds either Mac or Serial, matching the spinner labels, and decides which field becomes
     * dadosFechamento.macOnu.
     */
    private String tipoLeituraMac = "Mac";

    /**
     * Sets up only what does not depend on stored progress: views, the four lists, the
     * default-login layout and the location callback. Steps, closing data and spinners are loaded
     * in onStart, so they are rebuilt whenever the screen returns. verificarModeloOnu starts
     * before setContentView, and its callbacks write to bound views, so it depends on binding
     * finishing before those callbacks run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        verificarModeloOnu();
        setContentView(R.layout.activity_fech_transfend_fibra);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        unbinder = ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        login = LoginRepository.buscar();
        // A missing extra gives 0, which is passed to the repository lookup like any other code.
        Long codAtendimento = getIntent().getLongExtra(ConstanteEnum.COD_ATENDIMENTO.getValor(), 0);
        atendimento = AtendimentoRepository.buscar(codAtendimento);
        // With no stored visit, the screen is closed without saving anything.
        if (this.atendimento == null || atendimento.getCodAtendimento() == null) {
            finish();
            return;
        }

        // These lists are created before configurarListas, so the RecyclerView adapters receive
        // these same lists.
        equipamentosMovidos = new ArrayList<>();
        materiaisMovidos = new ArrayList<>();
        servicosDisponiveis = new ArrayList<>();
        servicosSelecionados = new ArrayList<>();
        fotosFechamento = new ArrayList<>();
        equipamentosOnu = new ArrayList<>();
        equipamentosClienteMovidos = new ArrayList<>();
        configurarListas();
        // Only default logins get the equipment-swap button; the guideline splits the row with it
        // or gives the whole width to the box button.
        if (this.atendimento.getLoginPadrao()) {
            alterarCaixaGuideline.setGuidelinePercent(0.5f);
            trocouEquipamento.setVisibility(View.VISIBLE);
        } else {
            alterarCaixaGuideline.setGuidelinePercent(1f);
            trocouEquipamento.setVisibility(View.GONE);

        }
        tiposImagensFotos = new ArrayList<>();
        geraCobrancaLayout.setVisibility(View.GONE);
        servicoCobrancaLayout.setVisibility(View.GONE);
        macOnuText.addTextChangedListener(new MacOnuTextWatcher(macOnuText));
        assinaturaAutorizada = false;
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        // Only the last location of each batch is kept, because the loop overwrites
        // localizacaoAtual each time.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }

                for (Location location : locationResult.getLocations()) {
                    localizacaoAtual = location;

                }
            }
        };
    }

    /**
     * Fetches a token, then asks OnuApi for the ONU configuration. When the response is successful
     * and has a body, isUtilizaModeloOnu switches the form between the model spinner and the
     * free-text model field. Both onFailure callbacks receive a Throwable and change nothing, so
     * modeloOnuAtivo keeps its false default.
     */
    private void verificarModeloOnu() {
        Call<ApiResponse> retornoToken = AutenticacaoApi.obterToken();
        retornoToken.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // The second request is registered only when the token response has a body.
                if (!response.isSuccessful() || response.body() == null) {
                    return;
                }
                Call<ConfiguracaoOnuResponse> retornoCall = OnuApi.buscarConfiguracao(response.body().getToken());
                retornoCall.enqueue(new Callback<ConfiguracaoOnuResponse>() {
                    @Override
                    public void onResponse(Call<ConfiguracaoOnuResponse> call, Response<ConfiguracaoOnuResponse> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            if (response.body().isUtilizaModeloOnu()) {
                                modeloOnuLayout.setVisibility(View.VISIBLE);
                                modeloOnuAtivo = true;
                                modeloEquipamento.setVisibility(View.GONE);
                                // A supplier picked before this answer had its models skipped: they load now.
                                if (fornecedorSelecionado != null) {
                                    carregarModelosOnu(fornecedorSelecionado.getDescricao());
                                }

                            } else {
                                modeloOnuLayout.setVisibility(View.GONE);
                                modeloOnuAtivo = false;
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ConfiguracaoOnuResponse> call, Throwable throwable) {

                    }
                });
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable throwable) {

            }
        });
    }

    /**
     * Updates are delivered on the main looper, so the callback writes localizacaoAtual on the
     * same thread as the UI code that reads it.
     */
    private void iniciarAtualizacoesLocalizacao() {
        locationClient.requestLocationUpdates(criarLocationRequest(), locationCallback, Looper.getMainLooper());
    }

    /**
     * Paired with the request made in onResume. onPause calls it so that updates stop while the
     * screen is hidden.
     */
    private void pararAtualizacoesLocalizacao() {
        locationClient.removeLocationUpdates(locationCallback);

    }

    /**
     * Builds the request once and then reuses it: an update every 10000 ms, none faster than every
     * 5000 ms, at high accuracy.
     */
    protected LocationRequest criarLocationRequest() {
        if (this.locationRequest != null) {
            return locationRequest;
        }

        this.locationRequest = LocationRequest.create();
        this.locationRequest.setInterval(10000);
        this.locationRequest.setFastestInterval(5000);
        this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return locationRequest;
    }

    /**
     * Loads stored progress in a fixed order: helpers are initialised with this activity, then
     * Etapas, images, closing data, spinners, mapping fields and technician equipment. Etapas must
     * exist before carregarImagensSalvas and configurarSpinnersFechamento, which read its flags.
     * dadosFechamento must exist before the spinners, which restore their positions from it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ControladorEtapas.inicializar(this);
        AlertasFechamento.inicializar(this);
        SapDispatcher.sincronizarDados(this, this.login);
        AtivacaoDispatcher.inicializar(this, login);
        this.etapas = EtapasRepository.buscar(atendimento.getCodAtendimento());
        // First visit to this screen: the plan counts as active unless the contract is still awaiting
        // installation.
        if (this.etapas == null) {
            this.etapas = new Etapas(atendimento.getCodAtendimento());
            this.etapas.setAtivarPlano(atendimento.getStatusContrato() != null && !atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor()));
            salvarEtapas();
        }
        carregarImagensSalvas();
        this.dadosFechamento = DadosFechamentoRepository.buscar(atendimento.getCodAtendimento());

        // The new object is not saved here; later steps write it through salvarDadosFechamento.
        if (this.dadosFechamento == null) {
            this.dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }

        configurarSpinnersFechamento();
        preencherDadosMapeamento();
        // A null patrimony makes the list come from the local equipment repository.
        carregarEquipamentosTecnico(null);
    }

    /**
     * Saves all four stores and the signature path, then stops location updates. This keeps the
     * finished steps if the process is killed during camera or gallery use.
     */
    @Override
    protected void onPause() {
        super.onPause();
        salvarAtendimento();
        salvarEtapas();
        salvarDadosFechamento();
        salvarImagensSalvas();
        salvarAssinatura();
        pararAtualizacoesLocalizacao();
    }

    @Override
    protected void onResume() {
        super.onResume();
        iniciarAtualizacoesLocalizacao();
    }

    /**
     * Restores the signature and the photo thumbnails from their stored paths. Photos are restored
     * only while etapas says they were not all sent. fotosEnviadas ends true only when the list is
     * non-empty and every entry is marked sent, and the result is written back to etapas.
     */
    private void carregarImagensSalvas() {
        imagensSalvas = ImagensSalvasRepository.buscar(atendimento.getCodAtendimento());
        if (imagensSalvas == null) {
            imagensSalvas = new ImagensSalvas(atendimento.getCodAtendimento());
            salvarImagensSalvas();
        } else {
            if (imagensSalvas.getCaminhoAssinatura() != null && !imagensSalvas.getCaminhoAssinatura().trim().equals("")) {
                assinaturaImagem = ImagemUtil.obterArquivo(imagensSalvas.getCaminhoAssinatura());
                if (assinaturaImagem != null) {
                    assinado = true;
                    assinaturaAtiva = true;
                    previewAssinatura.setImageBitmap(BitmapFactory.decodeFile(assinaturaImagem.getAbsolutePath()));
                }
            }
            if (!etapas.getAnexarImagem() && imagensSalvas.getImagens() != null) {
                boolean fotosEnviadas = true;
                // An empty list counts as not sent, so the photo step is not skipped when no photo
                // was stored.
                if (imagensSalvas.getImagens().size() <= 0) {
                    fotosEnviadas = false;
                }
                for (ImagemSalva caminho : imagensSalvas.getImagens()) {
                    if (!caminho.isEnviada()) {
                        fotosEnviadas = false;
                    }
                    // Entries stored with the literal path null are skipped.
                    if (!caminho.getCaminho().equalsIgnoreCase("null")) {
                        File imagem = ImagemUtil.obterArquivo(caminho.getCaminho());
                        if (imagem != null) {
                            boolean permitido = true;
                            // File names are compared, so a file restored by an earlier onStart is
                            // not added twice.
                            for (FotoFechamento temp : this.fotosFechamento) {
                                if (temp.getArquivo().getName().equals(imagem.getName())) {
                                    permitido = false;
                                    break;
                                }
                            }
                            if (permitido) {
                                String tipo;
                                // The type is the file-name prefix before the first underscore, so
                                // TIPO_123.jpg gives TIPO. split returns an empty array only for a
                                // name made entirely of underscores, and only then is PADRAO used.
                                if (imagem.getName().split("_").length >= 1) {
                                    tipo = imagem.getName().split("_")[0];
                                } else {
                                    tipo = "PADRAO";
                                }
                                this.fotosFechamento.add(new FotoFechamento(imagem, tipo, caminho.isEnviada()));
                                this.tiposImagensFotos.add(tipo);
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // Decodes at a quarter of each dimension before scaling to the
                                // 80x80 thumbnail, which keeps full-size photos from using much
                                // memory.
                                options.inSampleSize = 4;
                                Bitmap bitmap = BitmapFactory.decodeFile(caminho.getCaminho(), options);
                                bitmap = Bitmap.createScaledBitmap(bitmap, 80, 80, true);
                                // The thumbnail goes in at quantidadeImagens before the counter is
                                // raised, keeping grid positions aligned with fotosFechamento.
                                adicionarPreviewImagem(bitmap, quantidadeImagens);
                                quantidadeImagens++;
                                if (quantidadeImagens >= maxImagens) {
                                    addImageDocumento.setVisibility(View.GONE);
                                }
                            }
                        }
                    }

                }
                // Once every photo is sent, the photo step no longer holds the screen.
                if (fotosEnviadas) {
                    tirandoFoto = false;
                }
                etapas.setAnexarImagem(fotosEnviadas);
                salvarEtapas();
            }
        }
    }

    /**
     * Records a path only when a signature file exists; with a null file the stored path is left
     * as it was.
     */
    public void salvarAssinatura() {
        if (assinaturaImagem != null) {
            imagensSalvas.setCaminhoAssinatura(assinaturaImagem.getAbsolutePath());
            salvarImagensSalvas();
        }
    }

    private void salvarImagensSalvas() {
        ImagensSalvasRepository.salvar(imagensSalvas);
    }

    public void salvarAtendimento() {
        AtendimentoRepository.salvar(atendimento);
    }

    /**
     * Saves before navigating up so step progress survives, and clears the keep-screen-on flag set
     * in onCreate.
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_return, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The return item calls finish without the saves done in onBackPressed; the state is still
     * written by onPause. The method returns true for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_return) {
            finish();
        }
        return true;
    }

    /**
     * Fills the closing-type, charge, Mac/Serial and supplier spinners and restores their
     * positions. setSelection runs several times in a row, so the last call wins: the position
     * saved in dadosFechamento overrides the one matched by closing code. After a concluded
     * preview, the closing-type spinner and, with a stored charge position, the charge spinner are
     * disabled so the sent choices cannot change.
     */
    private void configurarSpinnersFechamento() {
        List<Fechamento> fechamentos = this.atendimento.getFechamentos();
        ArrayList<String> tipoFechamentoSpinner = new ArrayList<>();
        for (Fechamento fechamento : fechamentos) {
            tipoFechamentoSpinner.add(fechamento.getDescricaoFechamento());
            // The stored closing code is matched to a spinner position only after a concluded
            // preview. The position is size minus one because that description was just appended.
            if (this.etapas.getFechamento()) {
                if (this.dadosFechamento.getCodFechamento() != null) {
                    if (fechamento.getCodFechamento().longValue() == this.dadosFechamento.getCodFechamento().longValue()) {
                        this.posicaoTipoFechamento = tipoFechamentoSpinner.size() - 1;
                        this.fechamento = fechamento;
                    }
                }
            }

        }
        // The listener is attached before the adapter and the setSelection calls below, so those
        // selections can reach it.
        tipoFechamento.setOnItemSelectedListener(new OnTipoFechamentoSelecionadoListener(this));
        ArrayAdapter<String> adapterFechamento = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, tipoFechamentoSpinner);
        adapterFechamento.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        tipoFechamento.setAdapter(adapterFechamento);

        if (this.posicaoTipoFechamento != null) {
            tipoFechamento.setSelection(this.posicaoTipoFechamento);
        }

        if (this.etapas.getFechamento()) {
            if (this.posicaoTipoFechamento != null) {
                tipoFechamento.setSelection(this.posicaoTipoFechamento);
                tipoFechamento.setEnabled(false);
            }
        }

        if (this.dadosFechamento.getPosicaoTipoFechamento() != null) {
            tipoFechamento.setSelection(this.dadosFechamento.getPosicaoTipoFechamento());
        }

        cobrancaServico.setOnItemSelectedListener(new OnCobrancaSelecionadaListener(this, this.login.getNomeTecnico()));
        ArrayAdapter<String> adapterCobranca = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner,
                getResources().getStringArray(R.array.sim_nao));
        adapterCobranca.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        cobrancaServico.setAdapter(adapterCobranca);

        // The stored position takes priority; otherwise the position kept in memory from an
        // earlier pass is applied again.
        if (this.dadosFechamento.getPosicaoCobranca() != null) {
            this.cobrancaAnterior = this.dadosFechamento.getPosicaoCobranca();
            cobrancaServico.setSelection(this.cobrancaAnterior);
        } else {
            if (this.cobrancaAnterior != null) {
                cobrancaServico.setSelection(this.cobrancaAnterior);
            }
        }

        if (this.etapas.getFechamento() == true) {
            if (this.dadosFechamento.getPosicaoCobranca() != null) {
                cobrancaServico.setEnabled(false);
            }
        }

        // Position 0 is Mac and position 1 is Serial, which is the numbering onMacOuSerialSelecionado
        // expects.
        macOuSerialSpinner.setOnItemSelectedListener(new MacSerialSpinnerListener(this));
        ArrayAdapter<String> macSerialSpinnerAdapter = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, Arrays.asList("Mac",
                "Serial"));
        macSerialSpinnerAdapter.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        macOuSerialSpinner.setAdapter(macSerialSpinnerAdapter);

        modeloOnuSpinner.setOnItemSelectedListener(new OnModeloOnuSelecionadoListener(this));

        // With no suppliers, the model field and the provisioning button are hidden and
        // fornecedorSelecionado stays null.
        if (this.atendimento.getFornecedorEquipamentos() == null || this.atendimento.getFornecedorEquipamentos().isEmpty() || this.atendimento.getFornecedorEquipamentos().size() < 1) {
            modeloEquipamentoLayout.setVisibility(View.GONE);
            provisionarEquipamento.setVisibility(View.GONE);
        } else {
            atendimento.getFornecedorEquipamentos().sort(Comparator.comparing(FornecedorEquipamento::getId));
            fornecedorSpinner.setOnItemSelectedListener(new TipoFornecedorAdapter(this));
            ArrayAdapter<FornecedorEquipamento> fornecedorAdapter = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner,
                    this.atendimento.getFornecedorEquipamentos());

            fornecedorAdapter.setDropDownViewResource(R.layout.layout_item_simples_spinner);
            fornecedorSpinner.setAdapter(fornecedorAdapter);

            // Priority order is the visit's own supplier id, then the saved spinner position, then
            // the first supplier. If the visit's supplier id matches no entry, the spinner keeps
            // its current position.
            if (this.atendimento.getIdFornecedorEquipamento() != null) {

                for (int i = 0; i < this.atendimento.getFornecedorEquipamentos().size(); i++) {
                    if (this.atendimento.getFornecedorEquipamentos().get(i).getId().longValue() == this.atendimento.getIdFornecedorEquipamento().longValue()) {
                        fornecedorSpinner.setSelection(i);
                        break;
                    }
                }
                this.modeloEquipamento.setText(this.atendimento.getModeloEquipamento());

            } else if (this.dadosFechamento.getPosicaoFornecedor() != null) {
                fornecedorSpinner.setSelection(this.dadosFechamento.getPosicaoFornecedor());
            } else if (this.atendimento.getIdFornecedorEquipamento() != null) {
                int position = 0;
                int i = 0;
                while (true) {
                    int size = this.atendimento.getFornecedorEquipamentos().size();
                    if (i >= size) {
                        break;
                    } else if (this.atendimento.getFornecedorEquipamentos().get(i).getId().equals(this.atendimento.getIdFornecedorEquipamento())) {
                        position = i;
                        break;
                    } else {
                        i++;
                    }
                }

                this.dadosFechamento.setPosicaoFornecedor(position);
                this.fornecedorSelecionado = (FornecedorEquipamento) fornecedorSpinner.getItemAtPosition(dadosFechamento.getPosicaoFornecedor());
            } else {
                // The default case stores position 0 and sets fornecedorSelecionado directly from
                // the spinner item at that position.
                this.fornecedorSpinner.setSelection(0);
                this.dadosFechamento.setPosicaoFornecedor(0);
                this.fornecedorSelecionado = (FornecedorEquipamento) fornecedorSpinner.getItemAtPosition(dadosFechamento.getPosicaoFornecedor());
            }
        }
    }

    /**
     * Fetches the ONU models for the given supplier description, but only while modeloOnuAtivo is
     * true; the flag is read when the token arrives, not when this method is called. A result that
     * is unsuccessful or holds no models leaves the previous adapter in place.
     */
    private void carregarModelosOnu(String fornecedor) {
        Call<ApiResponse> retornoToken = AutenticacaoApi.obterToken();
        retornoToken.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (FechTransfEndFibraActivity.this.modeloOnuAtivo) {
                    FechTransfEndFibraActivity.this.modeloOnuLayout.setVisibility(View.VISIBLE);
                    if (!response.isSuccessful() || response.body() == null) {
                        return;
                    }
                    Call<RetornoModeloOnu> retornoCall = OnuApi.buscarModelos(response.body().getToken(), fornecedor);
                    retornoCall.enqueue(new Callback<RetornoModeloOnu>() {
                        @Override
                        public void onResponse(Call<RetornoModeloOnu> call, Response<RetornoModeloOnu> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                List<ModeloOnu> modelosOnu = response.body().getResposta();
                                if (modelosOnu.size() > 0) {
                                    ArrayAdapter<ModeloOnu> adapterModeloOnu = new ArrayAdapter<>(FechTransfEndFibraActivity.this,
                                            R.layout.layout_item_simples_spinner, modelosOnu);
                                    adapterModeloOnu.setDropDownViewResource(R.layout.layout_item_simples_spinner);
                                    modeloOnuSpinner.setAdapter(adapterModeloOnu);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<RetornoModeloOnu> call, Throwable throwable) {

                        }
                    });

                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable throwable) {
            }
        });


    }

    /**
     * Called by MacSerialSpinnerListener. 1 selects Serial, and any other value selects Mac and
     * shows the matching input.
     */
    public void onMacOuSerialSelecionado(Integer numero) {
        if (numero.equals(1)) {
            tipoLeituraMac = "Serial";
            macTextLayout.setVisibility(View.GONE);
            serialTextLayout.setVisibility(View.VISIBLE);
        } else {
            tipoLeituraMac = "Mac";
            macTextLayout.setVisibility(View.VISIBLE);
            serialTextLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Lists the visit's services by description. selecionarServico maps the spinner position
     * straight back into atendimento.getServicos, so both must refer to the same list.
     */
    public void carregarServicosCobranca() {
        List<Servico> servicoList = this.atendimento.getServicos();
        ArrayList<String> listaServicoSpinner = new ArrayList<>();
        for (Servico servico : servicoList) {
            listaServicoSpinner.add(servico.getDescricao());
        }
        servicoCobranca.setOnItemSelectedListener(new OnServicoSelecionadoListener(this));
        ArrayAdapter<String> adapterServico = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, listaServicoSpinner);
        adapterServico.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        servicoCobranca.setAdapter(adapterServico);
    }

    /**
     * Loads the services for the current closing type and stores them both as the available list
     * and as the visit's services. serialVenda is reset first and then set true if any service has
     * isVenda equal to 1. Only after that are the step cards refreshed and the charge spinner
     * rebuilt.
     */
    private void carregarServicosFechamento() {
        Call<ApiResponse> retornoToken = AutenticacaoApi.obterToken();
        retornoToken.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.erro_buscar_servicos));
                    return;
                }
                // fechamento is read when the token arrives, so the request uses the closing type
                // current at that moment.
                Call<BuscaServicosResponse> retornoCall = BuscaServicosApi.buscarServicos(fechamento.getCodFechamento(), response.body().getToken());
                retornoCall.enqueue(new Callback<BuscaServicosResponse>() {
                    @Override
                    public void onResponse(Call<BuscaServicosResponse> call, Response<BuscaServicosResponse> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            FechTransfEndFibraActivity.this.etapas.setSerialVenda(false);
                            BuscaServicosResponse responseServicos = response.body();
                            // Cleared and refilled instead of replaced, so the list instance
                            // handed to ServicosListaAdapter in configurarListas stays the one in
                            // use.
                            servicosDisponiveis.clear();
                            for (Servico servico : responseServicos.getServicos()) {
                                servico.setSelecionado(false);
                                servicosDisponiveis.add(servico);
                            }
                            for (Servico serv : responseServicos.getServicos()) {
                                if (serv.getIsVenda().equals("1")) {
                                    FechTransfEndFibraActivity.this.etapas.setSerialVenda(true);
                                    break;
                                }
                            }
                            atendimento.setServicos(responseServicos.getServicos());
                            FechTransfEndFibraActivity.this.atualizarBotoesEtapa();
                            FechTransfEndFibraActivity.this.carregarServicosCobranca();
                        } else {
                            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.erro_buscar_servicos));
                        }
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
     * Turns a spinner position into a service id. The position indexes atendimento.getServicos,
     * the same list carregarServicosCobranca displayed.
     */
    public void selecionarServico(Integer numero) {
        Servico servico = atendimento.getServicos().get(numero);
        this.dadosFechamento.setIdServico(servico.getIdServico());
    }

    /**
     * Fills the ONU picker list and the autocomplete. The source, in order of preference, is the
     * given patrimony, the SAP branch list for SAP logins, or the technician's local list. Only
     * the ONU list drops items without a MAC; the autocomplete gets every item. At the end the
     * loading dialog is dismissed if one was installed, and any error from dismiss is printed and
     * ignored.
     */
    public void carregarEquipamentosTecnico(PatrimonioTecnico patrimonioTecnico) {
        if (this.equipamentosAutoComplete != null) {
            if (patrimonioTecnico != null && patrimonioTecnico.getEquipamentos() != null) {
                List<Equipamento> temp = new ArrayList<>();
                for (Equipamento equipamento : patrimonioTecnico.getEquipamentos()) {
                    // An item with a blank or missing MAC cannot fill the MAC field, so it is kept
                    // out of the ONU picker.
                    if (equipamento.getMac() == null || equipamento.getMac().trim().equals("")) {
                    } else {
                        temp.add(equipamento);
                    }
                }
                this.equipamentosOnu = temp;
            } else if (this.login.getIntegraSap()) {
                this.equipamentosOnu = EquipamentoRepository.buscarPorTecnicoEFilial(this.login.getCodTecnico(), atendimento.getFilialSapTecnico());
            } else {
                this.equipamentosOnu = EquipamentoRepository.buscarPorTecnico(this.login.getCodTecnico());
            }

            List<Equipamento> equipamentos;
            if (patrimonioTecnico != null && patrimonioTecnico.getEquipamentos() != null) {
                equipamentos = patrimonioTecnico.getEquipamentos();
            } else if (this.login.getIntegraSap()) {
                equipamentos = EquipamentoRepository.buscarPorTecnicoEFilial(this.login.getCodTecnico(), atendimento.getFilialSapTecnico());
            } else {
                equipamentos = EquipamentoRepository.buscarPorTecnico(this.login.getCodTecnico());
            }
            adapterEquipamentosTecnico = new EquipamentosAutoCompleteAdapter(this, android.R.layout.simple_list_item_1, equipamentos);

            equipamentosAutoComplete.setAdapter(adapterEquipamentosTecnico);
            equipamentosAutoComplete.setThreshold(1);
            equipamentosAutoComplete.setOnItemClickListener((parent, view, position, id) -> {
                selecionarEquipamentoAutoComplete(parent, view, position, id);
            });
        }
        try {
            if (dialogObtendoEquipamento != null) {
                dialogObtendoEquipamento.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The item is added as soon as it is picked, while the autocomplete text is still non-empty,
     * which adicionaEquipamentoEvent requires.
     */
    private void selecionarEquipamentoAutoComplete(AdapterView<?> parent,
                                                   View view, int position, long id) {
        equipamentoSelecionado = adapterEquipamentosTecnico.getItem(position);
        adicionaEquipamentoEvent();
    }

    /**
     * Fills the mapping form without overwriting what the user typed. Seal, MAC and observation
     * are filled only while blank, preferring dadosFechamento, then the visit, then an empty
     * string. The mapping HTML is shown with its icon markup swapped; if anything fails, the raw
     * text is shown instead.
     */
    private void preencherDadosMapeamento() {
        this.statusTecnico = StatusTecnicoRepository.buscar(atendimento.getCodAtendimento());
        // The fallback status is not saved, so each run without a stored status takes the current
        // time as the start.
        if (this.statusTecnico == null) {
            this.statusTecnico = new StatusTecnicoAtendimento(atendimento.getCodAtendimento(), DataUtil.agora());
        }
        this.dataHoraChegada.setText(DataUtil.formatarDataHora(statusTecnico.getInicioAtividade()));
        if (this.lacre.getText().toString().trim().equals("")) {
            // A seal made only of spaces in dadosFechamento counts as absent.
            if (this.dadosFechamento.getLacre() != null && !this.dadosFechamento.getLacre().trim().equals("")) {
                this.lacre.setText(this.dadosFechamento.getLacre());
            } else if (this.atendimento.getLacre() != null) {
                this.lacre.setText(this.atendimento.getLacre());
            } else {
                this.lacre.setText("");
            }
        }
        if (this.macOnuText.getText().toString().trim().equals("")) {
            // Unlike the seal, a stored MAC is used even when it is empty.
            if (this.dadosFechamento.getMacOnu() != null) {
                this.macOnuText.setText(this.dadosFechamento.getMacOnu());
            } else if (this.atendimento.getMac_onu() != null) {
                this.macOnuText.setText(this.atendimento.getMac_onu());
            } else {
                this.macOnuText.setText("");
            }
        }

        if (this.obsFechamentoInsCon.getText().toString().trim().equals("")) {
            if (this.dadosFechamento.getObservacao() != null && !this.dadosFechamento.getObservacao().trim().equals("")) {
                this.obsFechamentoInsCon.setText(this.dadosFechamento.getObservacao());
            } else if (this.atendimento.getObservacao() != null) {
                this.obsFechamentoInsCon.setText(this.atendimento.getObservacao());
            } else {
                this.obsFechamentoInsCon.setText("");
            }
        }

        try {
            String setaSub = "<i class='fa fa-chevron-right' aria-hidden='true'>";
            String seta = "<span style='font-size: larger;'>><span>";
            String circleSub = "<i class='fa fa-circle' aria-hidden='true' style='color : #808080'></i>";
            String circle = "<span style='font-size=2000px;'>\u20a2</span>";
            // Square brackets are removed after the icon replacements. The catch below also covers
            // a missing mapping object.
            this.mapeamento.setText(Html.fromHtml(this.atendimento.getDadosMapeamento().getMapeamento().replace(setaSub, seta).replace(circleSub, circle).replace("[", "").replace("]", "")));
        } catch (Exception e) {
            e.printStackTrace();
            if (this.atendimento.getDadosMapeamento() != null) {
                if (this.atendimento.getDadosMapeamento().getMapeamento() != null) {
                    this.mapeamento.setText(this.atendimento.getDadosMapeamento().getMapeamento());
                }
            }
        }
        if (this.atendimento.getDadosMapeamento() != null) {
            this.descricaoCaixa.setText(this.atendimento.getDadosMapeamento().getDescricaoCaixa());
            this.descricaoSaida.setText(this.atendimento.getDadosMapeamento().getDescricaoSaida());
        }

    }

    /**
     * Decides whether the box and output still need confirming. With no output reservation, or
     * with a condominium address, both are marked confirmed. Otherwise, when both descriptions
     * exist, they count as confirmed only if dadosFechamento already holds an output code. When
     * either description is missing, the confirm buttons are hidden and the box button becomes an
     * add button; a service execution with no sent signature then shows the missing-mapping alert
     * if exibeAlertaMapeamento is set.
     */
    private void configurarBotoesCaixaSaida() {
        if (this.atendimento.getReservaSaida()) {
            if (this.atendimento.getEnderecoContrato().isCondominio()) {
                this.confirmadoSaida.setVisibility(View.VISIBLE);
                this.confirmarSaida.setVisibility(View.GONE);
                this.confirmadoCaixa.setVisibility(View.VISIBLE);
                this.confirmarCaixa.setVisibility(View.GONE);
                this.alterarCaixa.setVisibility(View.GONE);
                this.saidaConfirmada = true;
                this.caixaConfirmada = true;
            } else {
                if (this.atendimento.getDadosMapeamento().getDescricaoCaixa() != null && !this.atendimento.getDadosMapeamento().getDescricaoCaixa().trim().equals("") &&
                        this.atendimento.getDadosMapeamento().getDescricaoSaida() != null && !this.atendimento.getDadosMapeamento().getDescricaoSaida().trim().equals("")) {
                    if (this.dadosFechamento.getCodSaida() != null) {
                        this.confirmadoSaida.setVisibility(View.VISIBLE);
                        this.confirmarSaida.setVisibility(View.GONE);
                        this.confirmadoCaixa.setVisibility(View.VISIBLE);
                        this.confirmarCaixa.setVisibility(View.GONE);
                        this.saidaConfirmada = true;
                        this.caixaConfirmada = true;
                    }
                } else {
                    // INVISIBLE, unlike GONE, keeps the space of the buttons in the layout.
                    this.confirmarCaixa.setVisibility(View.INVISIBLE);
                    this.confirmarSaida.setVisibility(View.INVISIBLE);
                    this.alterarCaixa.setText(R.string.adicionar_caixa);
                    this.alterarCaixa.setOnClickListener(view1 -> {
                        abrirAlterarCaixa(view1);
                    });
                    if (!this.caixaConfirmada && !this.saidaConfirmada) {
                        boolean exibeAlerta = FechamentoRegras.permiteMovimentacao(this.fechamento);
                        if (exibeAlerta) {
                            if (!this.etapas.getAssinatura()) {
                                if (exibeAlertaMapeamento) {
                                    exibirAlertaSemMapeamento();
                                }
                            }
                        }
                    }
                }
            }
        } else {
            this.confirmadoSaida.setVisibility(View.VISIBLE);
            this.confirmarSaida.setVisibility(View.GONE);
            this.confirmadoCaixa.setVisibility(View.VISIBLE);
            this.confirmarCaixa.setVisibility(View.GONE);
            this.alterarCaixa.setVisibility(View.GONE);
            this.saidaConfirmada = true;
            this.caixaConfirmada = true;
        }
    }

    private void abrirAlterarCaixa(View view) {
        abrirSelecaoCaixaNova();
    }

    /**
     * Copies the on-screen values into the preview card. Each group is in its own try, so one
     * failing value does not blank the others. Equipment and materials are listed one per line
     * using each item's toString.
     */
    public void atualizarPreviewTeste() {
        try {
            this.caixaPreview.setText(this.descricaoCaixa.getText());
            this.saidaPreview.setText(this.descricaoSaida.getText());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.macOnuPreview.setText(this.tipoLeituraMac.equals("Mac") ? this.macOnuText.getText() : this.serialOnuText.getText());
            this.lacrePreview.setText(this.lacre.getText());
            this.sinalPreview.setText(this.atendimento.getSinalONT() != null ? this.atendimento.getSinalONT().toString() : "");
            this.anexarImagemPreview.setText(this.etapas.getAnexarImagem() ? ConstanteEnum.SIM.getValor() : ConstanteEnum.NAO.getValor());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String equi = "";
            String mat = "";
            for (Equipamento equipamento : this.equipamentosMovidos) {
                equi = equi.concat(String.format("%s \n", equipamento.toString()));
            }
            for (Material material : this.materiaisMovidos) {
                mat = mat.concat(String.format("%s \n", material.toString()));
            }
            this.equipamentosPreview.setText(equi);
            this.materiaisPreview.setText(mat);
            this.equipamentosClientePreview.setText("");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.observacaoPreview.setText(this.obsFechamentoInsCon.getText());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the preview from the stored dadosFechamento rather than from the form, so it also
     * works after a restart. It reselects the stored closing type by matching descriptions, locks
     * both spinners, and reloads the moved equipment and materials from local codes or from the
     * SAP lists.
     */
    private void preencherPreviewFechamento() {
        try {
            Fechamento fechamento = new Fechamento();
            for (Fechamento fech : this.atendimento.getFechamentos()) {
                if (fech.getCodFechamento().longValue() == this.dadosFechamento.getCodFechamento().longValue()) {
                    fechamento = fech;
                    break;
                }
            }
            // The loop stops at the first item whose text equals the description, or at the item
            // count when none matches.
            int index = 0;
            while (index < this.tipoFechamento.getAdapter().getCount() &&
                    !this.tipoFechamento.getAdapter().getItem(index).toString().equals(fechamento.getDescricaoFechamento())) {
                index++;
            }
            this.tipoFechamento.setSelection(index);
            // The charge position is restored only for closing types that bill visits.
            if (fechamento.getGeraCobrancaVisita() == true) {
                this.cobrancaServico.setSelection(this.dadosFechamento.getPosicaoCobranca());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.tipoFechamento.setEnabled(false);
        this.cobrancaServico.setEnabled(false);

        try {
            this.sinalPreview.setText(this.atendimento.getSinalONT() != null ? this.atendimento.getSinalONT().toString() : "");
            this.macOnuPreview.setText(this.dadosFechamento.getMacOnu());
            this.lacrePreview.setText(this.dadosFechamento.getLacre());
            this.anexarImagemPreview.setText(this.etapas.getAnexarImagem() ? ConstanteEnum.SIM.getValor() : ConstanteEnum.NAO.getValor());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Local stock stores only codes, so equipment and materials are reloaded by code and
            // material quantities are copied back from the movement records. SAP logins keep the
            // full objects.
            if (!this.login.getIntegraSap()) {
                if (this.dadosFechamento.getMovimentacaoEquipamentos() != null) {
                    long[] codProdutos = new long[this.dadosFechamento.getMovimentacaoEquipamentos().size()];
                    for (int i = 0; i < codProdutos.length; i++) {
                        codProdutos[i] = this.dadosFechamento.getMovimentacaoEquipamentos().get(i).getCodProduto();
                    }
                    this.equipamentosMovidos = EquipamentoRepository.buscarPorCodigos(codProdutos);
                }
                if (this.dadosFechamento.getMovimentacaoMateriais() != null) {
                    long[] codMateriaiss = new long[this.dadosFechamento.getMovimentacaoMateriais().size()];
                    for (int i = 0; i < codMateriaiss.length; i++) {
                        codMateriaiss[i] = this.dadosFechamento.getMovimentacaoMateriais().get(i).getCodMaterial();
                    }
                    this.materiaisMovidos = MaterialDao.buscarPorCodigos(codMateriaiss);
                    // Matches materials to movements by code. With 3 materials and 3 movements
                    // there are at most 9 comparisons, and the first matching movement sets the
                    // quantity.
                    for (Material mat : this.materiaisMovidos) {
                        for (MovimentacaoMaterial temp : this.dadosFechamento.getMovimentacaoMateriais()) {
                            if (temp.getCodMaterial().longValue() == mat.getCodMaterial().longValue()) {
                                mat.setQuantidadeMaterial(temp.getQuantidade());
                                break;
                            }
                        }
                    }
                }
            } else {
                this.equipamentosMovidos = this.dadosFechamento.getEquipamentos();
                this.materiaisMovidos = this.dadosFechamento.getMateriais();
            }
            String equi = "";
            String mat = "";
            for (Equipamento equipamento : this.equipamentosMovidos) {
                equi = equi.concat(String.format("%s \n", equipamento.toString()));
            }
            for (Material material : this.materiaisMovidos) {
                mat = mat.concat(String.format("%s \n", material.toString()));
            }
            this.equipamentosPreview.setText(equi);
            this.materiaisPreview.setText(mat);
            this.equipamentosClientePreview.setText("");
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
     * Public entry to the final preview. It relabels the advance button as finish, rewires it to
     * send the closing directly, hides the back button and shows only the preview card.
     */
    public void iniciarPreviewFechamento() {
        preencherPreviewFechamento();
        ControladorEtapas.setTextoAvancarPreview(getString(R.string.finalziar_atendimento));
        this.avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
        this.avancarPreviewFechamento.setOnClickListener(view -> {
            finalizarPreview(view);
        });
        this.voltarPreviewFechamento.setVisibility(View.GONE);
        ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
    }

    private void finalizarPreview(View view) {
        enviarFechamento();
    }

    private void mostrarDadosMapeamento(boolean validaMapeamento) {
        this.dadosMapeamento.setVisibility((validaMapeamento ? View.VISIBLE : View.GONE));
    }

    /**
     * Called by OnTipoFechamentoSelecionadoListener with a spinner position. It saves the position and
     * finds the closing whose description matches the chosen label, taking the first when two
     * share a description. Then it refreshes the step cards, the mapping section, the box buttons
     * and the service list in that order, because each of them reads the new fechamento.
     */
    public void selecionarTipoFechamento(Integer num) {
        this.posicaoTipoFechamento = num;
        this.dadosFechamento.setPosicaoTipoFechamento(num);
        salvarDadosFechamento();
        String fechamentoSelecionado = this.tipoFechamento.getItemAtPosition(num).toString();
        Fechamento anterior = this.fechamento;
        for (Fechamento fechamento : this.atendimento.getFechamentos()) {
            if (fechamento.getDescricaoFechamento().equals(fechamentoSelecionado)) {
                this.fechamento = fechamento;
                break;
            }
        }
        if (anterior != null && !anterior.getCodFechamento().equals(this.fechamento.getCodFechamento())) {
            this.servicosSelecionados.clear();
            servicosLista.getAdapter().notifyDataSetChanged();
        }
        atualizarBotoesEtapa();
        mostrarDadosMapeamento(this.fechamento.getValidaMapeamento());
        configurarBotoesCaixaSaida();
        carregarServicosFechamento();
    }

    /**
     * Saves the supplier position, reloads the ONU models for that supplier and stores its id in
     * the equipment data. The provisioning button follows the supplier's isProvisiona flag.
     */
    public void selecionarFornecedor(Integer position) {
        this.dadosFechamento.setPosicaoFornecedor(position);

        this.fornecedorSelecionado = (FornecedorEquipamento) fornecedorSpinner.getItemAtPosition(position);
        carregarModelosOnu(fornecedorSelecionado.getDescricao());
        if (this.fornecedorSelecionado != null) {
            dadosFechamento.getModeloEquipamento().setIdFornecedor(this.fornecedorSelecionado.getId());
            salvarDadosFechamento();
            if (this.fornecedorSelecionado != null && fornecedorSelecionado.isProvisiona()) {
                provisionarEquipamento.setVisibility(View.VISIBLE);
            } else {
                provisionarEquipamento.setVisibility(View.GONE);
            }

        }
    }

    public void selecionarModeloOnu(Integer position) {
        modeloOnuSelecionado = (ModeloOnu) modeloOnuSpinner.getItemAtPosition(position);
    }

    /**
     * Picks the card to show from stored progress and the step flags. Code -100 hides every card,
     * and a concluded closing shows only the last one. For a service execution with a finished
     * preview, either the signature card or the finish preview appears. Before the preview, the
     * first matching flag wins: photos, connection check, customer equipment, MAC reading,
     * otherwise the first card. Other closing types go to serial/MAC or observation unless photos
     * are in progress, or to the preview once it has been confirmed.
     */
    private void atualizarBotoesEtapa() {
        if (this.fechamento.getCodFechamento() == -100) {
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        } else if (this.etapas.getOsAssinada()) {
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0);
        } else {
            boolean result = FechamentoRegras.permiteMovimentacao(this.fechamento);
            if (result) {
                this.voltarObservacaoFechamento.setVisibility(View.VISIBLE);
                if (this.etapas.getFechamento()) {
                    preencherPreviewFechamento();
                    // When a signature is required but not sent yet, the pad opens only if no
                    // signature is active and none has been taken.
                    if (this.fechamento.getAssinaturaDigitalObrigatoria()) {
                        if (!this.etapas.getAssinatura()) {
                            if (!this.assinaturaAtiva) {
                                if (!this.assinado) {
                                    AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
                                }
                            }
                            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8);
                        } else {
                            ControladorEtapas.setTextoAvancarPreview(getString(R.string.finalziar_atendimento));
                            this.avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                            this.avancarPreviewFechamento.setOnClickListener(view -> {
                                finalizarPreviewAssinatura(view);
                            });
                            this.voltarPreviewFechamento.setVisibility(View.GONE);
                            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
                        }
                    } else {
                        ControladorEtapas.setTextoAvancarPreview(getString(R.string.finalziar_atendimento));
                        this.avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                        this.avancarPreviewFechamento.setOnClickListener(view -> {
                            finalizarPreviewSimples(view);
                        });
                        this.voltarPreviewFechamento.setVisibility(View.GONE);
                        ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
                    }
                } else {
                    Log.e("AAAA", "" + this.movimentandoEquipamentoCliente);


                    // The order matters: a photo in progress beats every other flag, so returning
                    // from the camera lands back on the photo card.
                    if (tirandoFoto) {
                        ControladorEtapas.setVisibilidadeCards(8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
                    } else if (this.verificandoConexao) {
                        ControladorEtapas.setVisibilidadeCards(8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
                    } else if (movimentandoEquipamentoCliente) {
                        ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
                    } else if (this.lerMacMovEquipamento) {
                        ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8);
                    } else {
                        ControladorEtapas.setVisibilidadeCards(0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
                    }
                }
            } else {
                voltarObservacaoFechamento.setVisibility(View.GONE);
                if (!this.etapas.getFechamento()) {
                    if (!tirandoFoto) {
                        if (etapas.getSerialVenda()) {
                            ControladorEtapas.exibirCard(ControladorEtapas.Card.SerialMacFechamentoCard.getIndice());
                        } else {
                            ControladorEtapas.exibirCard(ControladorEtapas.Card.ObservacaoFechamento.getIndice());
                        }
                    } else {
                        ControladorEtapas.setVisibilidadeCards(8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
                    }
                    ControladorEtapas.setVisibilidadeBotoes(0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 8, 0);
                    ControladorEtapas.setTextoAvancarPreview(getString(R.string.finalziar_atendimento));
                    this.avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);

                } else {
                    if (!this.etapas.getOsAssinada()) {
                        preencherPreviewFechamento();
                        ControladorEtapas.setTextoAvancarPreview(getString(R.string.finalziar_atendimento));
                        this.avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                        this.avancarPreviewFechamento.setOnClickListener(view -> {
                            finalizarPreviewSerial(view);
                        });
                        this.voltarPreviewFechamento.setVisibility(View.GONE);
                        ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
                    } else {
                        ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0);
                    }
                }
            }
        }
    }

    /**
     * This method and the two after it are wired by different branches of atualizarBotoesEtapa,
     * and all three end in enviarFechamento.
     */
    private void finalizarPreviewAssinatura(View view) {
        enviarFechamento();
    }

    private void finalizarPreviewSimples(View view) {
        enviarFechamento();
    }

    private void finalizarPreviewSerial(View view) {
        enviarFechamento();
    }

    /**
     * Connects the four RecyclerViews to adapters over the lists created in onCreate. It must run
     * after binding and after those lists exist.
     */
    private void configurarListas() {
        equipamentosLista.setAdapter(new EquipamentosListaAdapter(this.equipamentosMovidos, this));
        RecyclerView.LayoutManager layoutManager1 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        equipamentosLista.setLayoutManager(layoutManager1);

        materiaisLista.setAdapter(new MateriaisListaAdapter(this.materiaisMovidos, this));
        RecyclerView.LayoutManager layoutManager2 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        materiaisLista.setLayoutManager(layoutManager2);

        equipamentosClienteLista.setAdapter(new EquipamentoClienteAdapter(this.equipamentosClienteMovidos, this));
        RecyclerView.LayoutManager layoutManager3 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        equipamentosClienteLista.setLayoutManager(layoutManager3);

        servicosLista.setAdapter(new ServicosListaAdapter(this.servicosSelecionados, this, servicosDisponiveis));
        RecyclerView.LayoutManager layoutManager4 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        servicosLista.setLayoutManager(layoutManager4);
    }

    /**
     * Validates and stores the mapping step. For closing types that validate mapping, it copies
     * seal, MAC or serial and model into dadosFechamento. It then advances only when there is no
     * reservation, or the output code is set and both confirmations were given, or the address is
     * a condominium, and in every case the seal must be non-blank. On success it goes to photos if
     * they are required and not sent, otherwise into the movement steps.
     */
    @OnClick(R.id.avancarDadosMapeamento)
    public void avancarDadosMapeamentoEvent() {
        // The charge choice is saved before any check, so it is kept even when the step is
        // refused.
        this.dadosFechamento.setPosicaoCobranca(this.cobrancaServico.getSelectedItemPosition());
        if (this.fechamento.getValidaMapeamento()) {
            this.dadosFechamento.setLacre(this.lacre.getText().toString().trim());
            if (this.tipoLeituraMac.equals("Mac")) {
                this.dadosFechamento.setMacOnu(this.macOnuText.getText().toString().trim());
            } else {
                this.dadosFechamento.setMacOnu(this.serialOnuText.getText().toString().trim());
            }
            if (modeloOnuAtivo) {
                // With the model spinner active, a model must already be selected; otherwise the
                // step is refused.
                if (modeloOnuSelecionado == null) {
                    Functions.alertInfor(findViewById(R.id.drawer), "Você deve preencher todos os campos.");
                    return;
                }
                dadosFechamento.getModeloEquipamento().setDescricao(modeloOnuSelecionado.getDescricao());
            } else {
                dadosFechamento.getModeloEquipamento().setDescricao(this.modeloEquipamento.getText().toString().trim());
            }

            // For a reserved output on a non-condominium address, the output code and connection
            // ids are copied here. The check below needs getCodSaida filled either here or by
            // confirmarSaidaMapeamento.
            if (!this.atendimento.getEnderecoContrato().isCondominio()) {
                if (this.atendimento.getReservaSaida()) {
                    this.dadosFechamento.setCodSaida(this.atendimento.getDadosMapeamento().getCodSaida());
                    if (this.atendimento.getDadosMapeamento().isIntegraConnectMaster()) {
                        this.dadosFechamento.setIdLocationCM(this.atendimento.getDadosMapeamento().getIdLocationCM());
                        this.dadosFechamento.setIdComponenteCM(this.atendimento.getDadosMapeamento().getIdComponenteCM());
                        this.dadosFechamento.setIdPortaComponenteCM(this.atendimento.getDadosMapeamento().getIdPortaComponenteCM());
                    }
                }
            }
            this.dadosFechamento.setCodFechamento(this.fechamento.getCodFechamento());
            if (this.dadosFechamento != null) {
                // Example: reservation on, output code 42 stored, box confirmed but output not
                // confirmed. The condition is false unless the address is a condominium, and the
                // fill-all-fields alert appears.
                if (!this.atendimento.getReservaSaida() || (this.dadosFechamento.getCodSaida() != null && this.caixaConfirmada && this.saidaConfirmada) || this.atendimento.getEnderecoContrato().isCondominio()) {
                    if (this.dadosFechamento.getCodFechamento() != null) {
                        if (this.dadosFechamento.getLacre() != null && !this.dadosFechamento.getLacre().trim().equals("")) {
                            // The visit keeps the MAC entered here, so later screens and restarts
                            // see it.
                            this.atendimento.setMac_onu(this.dadosFechamento.getMacOnu());
                            this.etapas.setDadosMapeamento(true);
                            salvarEtapas();
                            salvarDadosFechamento();
                            salvarAtendimento();
                            if (this.fechamento.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
                                ControladorEtapas.setVisibilidadeCards(8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
                            } else {
                                iniciarMovimentacoes();
                            }
                            return;
                        } else {
                            Functions.alertInfor(findViewById(R.id.drawer), "Você deve preencher todos os campos.");
                            return;
                        }
                    }
                    Functions.alertInfor(findViewById(R.id.drawer), "Você deve preencher todos os campos.");
                    return;
                }
                Functions.alertInfor(findViewById(R.id.drawer), "Você deve preencher todos os campos.");
                return;
            }
        } else {
            this.etapas.setDadosMapeamento(true);
            salvarEtapas();
            salvarDadosFechamento();
            salvarAtendimento();
            if (this.fechamento.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
                ControladorEtapas.setVisibilidadeCards(8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
            } else {
                iniciarMovimentacoes();
            }
        }
    }

    /**
     * Clears the connection-check flag before going back, so atualizarBotoesEtapa does not reopen
     * that card.
     */
    @OnClick({R.id.voltarTesteConexao, R.id.voltarVerificaConexao})
    public void voltarTesteConexaoEvent() {
        this.verificandoConexao = false;
        if (this.etapas.getSerialVenda()) {
            ControladorEtapas.exibirCard(ControladorEtapas.Card.SerialMacFechamentoCard.getIndice());
        } else {
            ControladorEtapas.exibirCard(ControladorEtapas.Card.ObservacaoFechamento.getIndice());
        }
    }

    /**
     * Ends the connection check and moves to the preview with freshly copied values.
     */
    @OnClick(R.id.avancarTesteConexao)
    public void avancarTesteConexaoEvent() {
        this.verificandoConexao = false;
        atualizarPreviewTeste();
        ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
    }

    /**
     * Restarts the connection check: shows the test layout, hides the retry and back buttons, and
     * marks the check as running for atualizarBotoesEtapa.
     */
    @OnClick(R.id.verficarNovamente)
    public void verificarNovamenteEvent() {
        getTesteConexaoLayout().setVisibility(View.VISIBLE);
        getVerficarNovamente().setVisibility(View.GONE);
        this.voltarVerificaConexao.setVisibility(View.GONE);
        verificandoConexao = true;
    }

    /**
     * Back from photos. Non-execution types return to serial/MAC or observation. Service
     * executions return to the connection-check card for suppliers that provision, otherwise to
     * the first card. tirandoFoto is cleared at the end so the flag matches the screen.
     */
    @OnClick(R.id.voltarImagem)
    public void voltarImagemEvent() {
        boolean result = FechamentoRegras.permiteMovimentacao(this.fechamento);

        if (!result) {
            if (this.etapas.getSerialVenda()) {
                ControladorEtapas.exibirCard(ControladorEtapas.Card.SerialMacFechamentoCard.getIndice());
            } else {
                ControladorEtapas.exibirCard(ControladorEtapas.Card.ObservacaoFechamento.getIndice());
            }
        } else {
            if (fornecedorSelecionado != null && fornecedorSelecionado.isProvisiona()) {
                ControladorEtapas.setVisibilidadeCards(8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
            } else {
                ControladorEtapas.setVisibilidadeCards(0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
            }


        }
        tirandoFoto = false;
    }

    /**
     * Leaves the photo step. When photos are required, every required type must be present: with
     * photos they are uploaded behind the attach dialog, and with none the flow moves to stock
     * movements. When photos are not required, any taken are still uploaded; with none, service
     * executions go to movements and other types to the preview. The advance button is hidden
     * during an upload so it cannot start a second one.
     */
    @OnClick(R.id.avancarImagem)
    public void avancarImagemEvent() {
        // Compares the closing's required types with tiposImagensFotos, which holds one entry for
        // each attached photo.
        boolean permitido = ImagemUtil.possuiTiposObrigatorios(this.fechamento.getImagensFechamento(), this.tiposImagensFotos);
        if (this.fechamento.getImagensConclusaoVisita() && permitido) {
            if (this.fotosFechamento.size() > 0) {
                avancarImagem.setVisibility(View.GONE);
                this.dialogAnexarImagens.show();
                SapDispatcher.enviarImagens(this, this.login, this.atendimento, this.fotosFechamento);
            } else {
                iniciarMovimentacoes();
            }
        } else if (this.fechamento.getImagensConclusaoVisita() && !permitido) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_todos_tipos_imagens));
        } else if (!this.fechamento.getImagensConclusaoVisita() && this.fotosFechamento.size() > 0) {
            avancarImagem.setVisibility(View.GONE);
            this.dialogAnexarImagens.show();
            SapDispatcher.enviarImagens(this, this.login, this.atendimento, this.fotosFechamento);
        } else if (!this.fechamento.getImagensConclusaoVisita()) {
            this.tirandoFoto = false;
            boolean result = FechamentoRegras.permiteMovimentacao(this.fechamento);
            if (result) {
                iniciarMovimentacoes();
            } else {
                atualizarPreviewTeste();
                ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
            }
        } else {
            atualizarPreviewTeste();
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
        }
    }

    /**
     * Back from the equipment list. The yes/no question returns only when equipment movement is
     * optional; otherwise the flow goes to the photo step or whatever follows it.
     */
    @OnClick(R.id.voltarEquipamento)
    public void voltarEquipamentoEvent() {
        if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        } else {
            mostrarCardImagens();
        }
    }

    /**
     * Requires at least one item unless the visit already has a docEntry or equipment movement was
     * declined. It then moves to the material step, the customer-equipment step, or serial/MAC and
     * observation. For each rule, SIM opens the list directly, NAO skips the step, and any other
     * value asks the yes/no question first.
     */
    @OnClick(R.id.avancarEquipamento)
    public void avancarEquipamentoEvent() {
        // Example: no equipment added, no docEntry and movimentaEquipamento true shows the alert;
        // with a docEntry set, an empty list is accepted.
        if (equipamentosMovidos.size() < 1 && atendimento.getDocEntry() == null && this.dadosFechamento.isMovimentaEquipamento()) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_equipamento_alert));
        } else {
            // Set to true even for an empty list; processarFechamento later sets it back to false
            // when nothing was moved.
            this.dadosFechamento.setMovimentaEquipamento(true);


            if (atendimento.getMovimentaEstoqueAtendimento()) {
                if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                        this.dadosFechamento.setMovimentaMaterial(true);
                        iniciarMovimentacaoMaterial();
                        ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8);
                    } else {
                        ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8);
                    }
                } else if (atendimento.getMovimentaEstoqueAtendimento() && !atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                        this.dadosFechamento.setMovimentaEquipamentoCliente(true);
                        movimentandoEquipamentoCliente = true;
                        iniciarMovimentacaoEquipamentoCliente();
                        ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
                    } else {
                        ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
                    }
                } else {
                    if (etapas.getSerialVenda()) {
                        ControladorEtapas.exibirCard(ControladorEtapas.Card.SerialMacFechamentoCard.getIndice());
                    } else {
                        ControladorEtapas.exibirCard(ControladorEtapas.Card.ObservacaoFechamento.getIndice());
                    }
                }
            } else {
                if (etapas.getSerialVenda()) {
                    ControladorEtapas.exibirCard(ControladorEtapas.Card.SerialMacFechamentoCard.getIndice());
                } else {
                    ControladorEtapas.exibirCard(ControladorEtapas.Card.ObservacaoFechamento.getIndice());
                }
            }
        }
    }

    /**
     * Back from materials: to the equipment step when equipment movement is not NAO, otherwise to
     * photos.
     */
    @OnClick(R.id.voltarMaterial)
    public void voltarMaterialEvent() {
        if (atendimento.getMovimentaEstoqueAtendimento()) {
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                abrirMovimentacaoEquipamento();
            } else {
                mostrarCardImagens();
            }
        } else {
            mostrarCardImagens();
        }
    }

    /**
     * Requires at least one material unless there is a docEntry, then goes on to customer
     * equipment or to serial/MAC and observation. When the visit does not move stock, a notice is
     * shown and the step is skipped.
     */
    @OnClick(R.id.avancarMaterial)
    public void avancarMaterialEvent() {
        if (atendimento.getMovimentaEstoqueAtendimento()) {
            if (materiaisMovidos.size() < 1 && atendimento.getDocEntry() == null) {
                Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_material_alert));
            } else if (atendimento.getMovimentaEstoqueAtendimento() && !atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    this.dadosFechamento.setMovimentaEquipamentoCliente(true);
                    movimentandoEquipamentoCliente = true;
                    iniciarMovimentacaoEquipamentoCliente();
                    ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
                } else {
                    ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
                }
            } else {
                if (etapas.getSerialVenda()) {
                    ControladorEtapas.exibirCard(ControladorEtapas.Card.SerialMacFechamentoCard.getIndice());
                } else {
                    ControladorEtapas.exibirCard(ControladorEtapas.Card.ObservacaoFechamento.getIndice());
                }
            }


        } else {
            Functions.DialogPers(this, "Atendimento marcado para não movimentar estoque.", "Entendi");
            if (etapas.getSerialVenda()) {
                ControladorEtapas.exibirCard(ControladorEtapas.Card.SerialMacFechamentoCard.getIndice());
            } else {
                ControladorEtapas.exibirCard(ControladorEtapas.Card.ObservacaoFechamento.getIndice());
            }
        }
    }

    /**
     * Back from observation walks the movement steps backwards and stops at the latest one the
     * rules allow: customer equipment, then material, then equipment, otherwise photos.
     * Non-execution closing types do nothing here.
     */
    @OnClick(R.id.voltarObservacaoFechamento)
    public void voltarObservacaoFechamentoEvent() {
        boolean result = FechamentoRegras.permiteMovimentacao(this.fechamento);
        if (result) {
            if (atendimento.getMovimentaEstoqueAtendimento()) {
                if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    abrirMovimentacaoEquipamentoCliente();
                } else if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    abrirMovimentacaoMaterial();
                } else {
                    if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                        abrirMovimentacaoEquipamento();
                    } else {
                        mostrarCardImagens();
                    }
                }
            } else {
                mostrarCardImagens();
            }
        }
    }

    /**
     * Requires a non-blank observation and saves it. The charged-services card follows when
     * Functions.hasExibeCobranca says so. Otherwise service executions go to the preview, and
     * other types go to photos if they are still due, else to the preview.
     */
    @OnClick(R.id.avancarObservacaoFechamento)
    public void avancarObservacaoFechamentoEvent() {
        if (!this.obsFechamentoInsCon.getText().toString().trim().equals("")) {
            this.dadosFechamento.setObservacao(this.obsFechamentoInsCon.getText().toString());
            salvarDadosFechamento();
            if (Functions.hasExibeCobranca(this.fechamento, this.atendimento)) {
                ControladorEtapas.exibirCard(ControladorEtapas.Card.ServicoCobrancaCard.getIndice());
            } else {
                if (FechamentoRegras.permiteMovimentacao(this.fechamento)) {
                    atualizarPreviewTeste();
                    ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
                } else if (!this.etapas.getAnexarImagem() && this.fechamento.getImagensConclusaoVisita()) {
                    tirandoFoto = true;
                    ControladorEtapas.setVisibilidadeCards(8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
                } else {
                    atualizarPreviewTeste();
                    ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
                }
            }
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.deve_fornecer_observacao));
        }
    }

    /**
     * Stores the ids of the chosen services in selection order, then continues like the
     * observation step. An empty selection stores an empty list, which makes the charge flag N for
     * billable closings unless the unproductive-visit rule applies.
     */
    @OnClick(R.id.avancarServico)
    public void avancarServicoEvent() {
        List<Long> servicosIds = new ArrayList<>();
        for (Servico servico : this.servicosSelecionados)
            servicosIds.add(servico.getIdServico());

        this.dadosFechamento.setServicosIds(servicosIds);
        if (FechamentoRegras.permiteMovimentacao(this.fechamento)) {
            atualizarPreviewTeste();
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
        } else if (!this.etapas.getAnexarImagem() && this.fechamento.getImagensConclusaoVisita()) {
            tirandoFoto = true;
            ControladorEtapas.setVisibilidadeCards(8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        } else {
            atualizarPreviewTeste();
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
        }
    }

    @OnClick(R.id.voltarServico)
    public void voltarServicoEvent() {
        ControladorEtapas.exibirCard(ControladorEtapas.Card.ObservacaoFechamento.getIndice());
    }

    /**
     * Gives the selection dialog both service lists and the RecyclerView that shows the chosen
     * ones.
     */
    @OnClick(R.id.adicionarServico)
    public void adicionarServicoEvent() {
        ServicoSelecaoUtil.abrirSelecaoServico(this, fechamento, servicosDisponiveis, servicosSelecionados, servicosLista);
    }

    /**
     * Back from the preview. Service executions return to serial/MAC or observation. Other types
     * return to photos while those are unsent, setting tirandoFoto, otherwise to serial/MAC or
     * observation.
     */
    @OnClick(R.id.voltarPreviewFechamento)
    public void voltarPreviewFechamentoEvent() {
        if (FechamentoRegras.permiteMovimentacao(this.fechamento)) {
            if (etapas.getSerialVenda()) {
                ControladorEtapas.exibirCard(ControladorEtapas.Card.SerialMacFechamentoCard.getIndice());
            } else {
                ControladorEtapas.exibirCard(ControladorEtapas.Card.ObservacaoFechamento.getIndice());
            }
        } else {
            if (!etapas.getAnexarImagem()) {
                tirandoFoto = true;
                ControladorEtapas.setVisibilidadeCards(8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
            } else {
                if (etapas.getSerialVenda()) {
                    ControladorEtapas.exibirCard(ControladorEtapas.Card.SerialMacFechamentoCard.getIndice());
                } else {
                    ControladorEtapas.exibirCard(ControladorEtapas.Card.ObservacaoFechamento.getIndice());
                }
            }
        }
    }

    /**
     * Asks for confirmation before building the closing. The dialog is not cancelable, so only the
     * two buttons close it, and cancelling does nothing else.
     */
    @OnClick(R.id.avancarPreviewFechamento)
    public void avancarPreviewFechamentoEvent() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.confirmar_dados));
        builder.setMessage(getString(R.string.confrimar_dados_fechamento)).setPositiveButton(getString(R.string.confirmar),
                (di, indice) -> confirmarEnvioPreview(di, indice)).setNegativeButton(getString(R.string.cancelar), (dialog, id) -> {
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void confirmarEnvioPreview(DialogInterface dialog, int id) {

        iniciarEnvioFechamento();
    }

    /**
     * Reopens the signature pad only when no signature is active.
     */
    @OnClick(R.id.assinarNovamente)
    public void assinarNovamenteEvent() {
        if (!this.assinaturaAtiva) {
            AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
        }
    }

    /**
     * Sends the signature only after one was captured; the attach dialog must already be installed
     * through setDialogAnexarAssinatura.
     */
    @OnClick(R.id.finalizarAtendimento)
    public void finalizarAtendimentoEvent() {
        if (assinado) {
            this.dialogAnexarAssinatura.show();
            SapDispatcher.enviarAssinatura(this, this.login, this.atendimento, this.assinaturaImagem);
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.deve_assinar_finalizar_atendimento));
        }
    }

    /**
     * Asks the technician to confirm the box description, or shows a validation message when it is
     * blank. The description must be non-null here.
     */
    @OnClick(R.id.confirmarCaixa)
    public void confirmarCaixaEvent() {
        if (!this.atendimento.getDadosMapeamento().getDescricaoCaixa().trim().equals("")) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.confirma_caixa));
            builder.setMessage(String.format("Confirma que a caixa escolhida é: '%s'", this.atendimento.getDadosMapeamento().getDescricaoCaixa())).setPositiveButton(
                    getString(R.string.confirmar), (di, indice) -> confirmarCaixaMapeamento(di, indice)).setNegativeButton(getString(R.string.cancelar), null);
            builder.create();
            builder.show();
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.validar_caixa_msg));
        }
    }

    /**
     * Marks only the box as confirmed; the output keeps its own state.
     */
    private void confirmarCaixaMapeamento(DialogInterface dialog, int id) {
        this.confirmadoCaixa.setVisibility(View.VISIBLE);
        this.confirmarCaixa.setVisibility(View.GONE);
        this.caixaConfirmada = true;
    }

    @OnClick(R.id.confirmarSaida)
    public void confirmarSaidaEvent() {
        if (!this.atendimento.getDadosMapeamento().getDescricaoSaida().trim().equals("")) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.confirmacao_saida));
            builder.setMessage(String.format("Confirma que a saida escolhida é: '%s'", this.atendimento.getDadosMapeamento().getDescricaoSaida())).setPositiveButton(
                    getString(R.string.confirmar), (di, indice) -> confirmarSaidaMapeamento(di, indice)).setNegativeButton(getString(R.string.cancelar), null);
            builder.create();
            builder.show();
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), "Não possui Saida, Adicione uma saida no Alterar Caixa.");
        }
    }

    /**
     * Confirming the output is what stores its code in dadosFechamento, together with the OZ_MAP
     * port number or the connection ids when those integrations apply. The result is saved at
     * once.
     */
    private void confirmarSaidaMapeamento(DialogInterface dialog, int id) {
        this.confirmadoSaida.setVisibility(View.VISIBLE);
        this.confirmarSaida.setVisibility(View.GONE);
        this.dadosFechamento.setCodSaida(this.atendimento.getDadosMapeamento().getCodSaida());
        if (this.atendimento.getDadosMapeamento().getIntegradoraMapeamento() != null && this.atendimento.getDadosMapeamento().getIntegradoraMapeamento().equals("OZ_MAP")) {
            this.dadosFechamento.getDadosMapeamentoIntegrado().setNumeroPorta(this.atendimento.getDadosMapeamento().getNumeroPorta());
        }
        if (this.atendimento.getDadosMapeamento().isIntegraConnectMaster()) {
            this.dadosFechamento.setIdLocationCM(this.atendimento.getDadosMapeamento().getIdLocationCM());
            this.dadosFechamento.setIdComponenteCM(this.atendimento.getDadosMapeamento().getIdComponenteCM());
            this.dadosFechamento.setIdPortaComponenteCM(this.atendimento.getDadosMapeamento().getIdPortaComponenteCM());
        }
        this.saidaConfirmada = true;
        salvarDadosFechamento();
    }

    @OnClick(R.id.abrirLeitorCodBarras)
    public void abrirLeitorEvent() {
        lerMacMovEquipamento = false;
        LeitorCodigoBarras.iniciarLeitura(this);
    }

    /**
     * Switches barcode results into movement mode until a scan is started from the mapping card.
     */
    @OnClick(R.id.abrirLeitorCodBarrasMov)
    public void abrirLeitorMovEquipEvent() {
        lerMacMovEquipamento = true;

        LeitorCodigoBarras.iniciarLeitura(this);
    }


    /**
     * Adds the picked item to the moved list. The item is re-read from the technician's repository
     * and checked with Functions.validaMovimentacaoEquipamento against the current list. An
     * accepted item is removed from the autocomplete. A refusal is explained only when several
     * movements of the same type are not allowed. The list adapter is refreshed whenever this
     * branch runs.
     */
    @OnClick(R.id.addEquipamento)
    public void adicionaEquipamentoEvent() {
        if (this.equipamentoSelecionado == null || this.equipamentosAutoComplete.getText().toString().trim().equals("")) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_selecionar_equipamento_primeiro));
        } else {
            Long selecionado = this.equipamentoSelecionado.getCodProduto();
            // A code unknown for this technician gives null, and nothing is added and no message
            // is shown.
            Equipamento equipamento = EquipamentoRepository.buscarDoTecnico(this.login.getCodTecnico(), selecionado);
            if (equipamento != null) {
                boolean permiteVariasMovMesmoTipoEquip = atendimento.getRegraMovimentacao().isPermiteVariasMovMesmoTipoEquip();
                boolean permitido = Functions.validaMovimentacaoEquipamento(equipamento, this.equipamentosMovidos, permiteVariasMovMesmoTipoEquip, this.login.getIntegraSap());
                if (permitido) {
                    this.equipamentosMovidos.add(equipamento);
                    removerEquipamentoTecnico(this.equipamentoSelecionado);
                } else {
                    if (!permiteVariasMovMesmoTipoEquip) {
                        Functions.DialogPers(this, getString(R.string.nao_permitido_mov_equipamento_tipo), getString(R.string.btn_ok));
                    }
                }
            }
            EquipamentosListaAdapter adapter = (EquipamentosListaAdapter) equipamentosLista.getAdapter();
            adapter.atualizarLista(this.equipamentosMovidos);
            adapter.notifyDataSetChanged();
        }
    }

    @OnClick(R.id.movimentaMaterial)
    public void selecionarMaterialEvent() {
        SelecaoMaterialUtil.abrirSelecaoMaterial(this, atendimento.getFilialSapTecnico());
    }

    /**
     * Builds a full-screen dialog with one radio button per photo type. Required types get the
     * (*OBRIGATÓRIO) suffix, which the gallery and camera handlers strip again.
     */
    private void exibirDialogImagem() {
        final Dialog imageDialog = new Dialog(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_selecionar_imagem, null);
        RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.radioGroup);
        final List<RadioButton> radioButtons = new ArrayList<>();
        for (String tipo : this.tiposImagens) {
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
            // RadioGroup gives child views without an id a generated one, which lets the handlers
            // match getCheckedRadioButtonId against these buttons.
            radioGroup.addView(radioButton);
            radioButtons.add(radioButton);
        }
        dialogView.findViewById(R.id.galeria).setOnClickListener(view -> {
            abrirGaleria(radioButtons, radioGroup, imageDialog, view);
        });
        dialogView.findViewById(R.id.tirarFoto).setOnClickListener(view -> {
            tirarFotoImagem(radioButtons, radioGroup, imageDialog, view);
        });
        dialogView.findViewById(R.id.cancelar).setOnClickListener(v -> {
            imageDialog.dismiss();
        });
        imageDialog.setContentView(dialogView);
        if (imageDialog.getWindow() != null) {
            imageDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.cinza_translucido));
            Display display = getWindowManager().getDefaultDisplay();
            Point tamanho = new Point();
            display.getSize(tamanho);
            imageDialog.getWindow().setLayout(tamanho.x, tamanho.y);
            imageDialog.show();
        } else {
            throw new AssertionError();
        }
    }

    /**
     * Requires a checked type, stores it for onActivityResult, and opens a chooser offering both
     * GET_CONTENT and the gallery picker. Blank type text falls back to PADRAO.
     */
    private void abrirGaleria(List radioButtons, RadioGroup radioGroup, Dialog imageDialog, View view) {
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
            Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.setType("image/*");
            Intent chooserIntent = Intent.createChooser(getIntent, getString(R.string.selecione_imagem));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});
            // The chooser is wrapped in a second chooser, and the result arrives with the GALERIA
            // request code.
            startActivityForResult(Intent.createChooser(chooserIntent, getString(R.string.selecione_imagem)), CodigoRequisicaoEnum.GALERIA.getValor());
            imageDialog.dismiss();

        } else {
            Functions.alertInfor(radioGroup, getString(R.string.deve_selecionar_tipo_foto));
        }
    }

    /**
     * Same type check as the gallery path, then the camera is opened through tirarFoto with the
     * stripped type.
     */
    private void tirarFotoImagem(List radioButtons, RadioGroup radioGroup, Dialog imageDialog, View view12) {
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
     * Opens the type dialog only when PermissaoUtil reports the permissions as granted.
     */
    @OnClick(R.id.addImageDocumento)
    public void addImageDocumentoEvent(View view) {
        boolean abrirDialogo = PermissaoUtil.verificarPermissoes(this, this);
        if (abrirDialogo) {
            exibirDialogImagem();
        }
    }

    @OnClick(R.id.alterarCaixa)
    public void alterarCaixaEvent() {
        abrirSelecaoCaixa(true);
    }

    /**
     * Searches for boxes near the contract coordinates and opens the change-box dialog. Missing
     * coordinates are filled from the last location, and in retry mode (isErro) they are
     * overwritten by it. Any failure shows a message and retries once with isErro true, and only
     * on the first attempt, so at most two requests are made.
     */
    public void buscarCaixasTecnico(boolean isErro) {
        // dialogObtendoCaixa must be installed. Every path dismisses it, the success path through
        // exibirCaixasAlterar.
        this.dialogObtendoCaixa.show();
        // Both coordinates must be missing for this to apply; with only one present, the stored
        // values are left alone.
        if ((atendimento.getEnderecoContrato().getLatitude() == null || atendimento.getEnderecoContrato().getLatitude().isEmpty()) &&
                (atendimento.getEnderecoContrato().getLongitude() == null || atendimento.getEnderecoContrato().getLongitude().isEmpty()) && localizacaoAtual != null) {
            // Formatting with %s writes the double's default text form, so -23.5 becomes "-23.5".
            atendimento.getEnderecoContrato().setLatitude(String.format("%s", localizacaoAtual.getLatitude()));
            atendimento.getEnderecoContrato().setLongitude(String.format("%s", localizacaoAtual.getLongitude()));
            this.salvarAtendimento();
        }
        if (isErro && localizacaoAtual != null) {
            atendimento.getEnderecoContrato().setLatitude(String.format("%s", localizacaoAtual.getLatitude()));
            atendimento.getEnderecoContrato().setLongitude(String.format("%s", localizacaoAtual.getLongitude()));
            this.salvarAtendimento();
        }
        Call<CaixasApi> request = BuscaServicosApi.buscarCaixas(new CaixaRequest(this.login, atendimento.getEnderecoContrato().getLatitude(),
                atendimento.getEnderecoContrato().getLongitude(), atendimento.getIdTipoContrato(), atendimento.getCondominioCM()));
        if (request != null) {
            request.enqueue(new Callback<CaixasApi>() {
                @Override
                public void onResponse(@NonNull Call<CaixasApi> call, @NonNull Response<CaixasApi> response) {
                    if (response.isSuccessful()) {
                        CaixasApi caixasApi = response.body();
                        if (caixasApi != null && caixasApi.getCaixas().size() > 0) {
                            if (atendimento.getDadosMapeamento().isIntegraConnectMaster()) {
                                try {
                                    for (Caixa caixa : caixasApi.getCaixas()) {
                                        // For connection-integrated maps, outputs are ordered by
                                        // the number after the first space, so "Porta 2" comes
                                        // before "Porta 10" instead of after it as text would. A
                                        // description without that number throws, and the empty
                                        // catch leaves the remaining boxes unsorted.
                                        Collections.sort(caixa.getSaidas(), (o1, o2) -> {
                                            Long id1 = Long.parseLong(o1.getDescricaoSaida().split(" ")[1]);
                                            Long id2 = Long.parseLong(o2.getDescricaoSaida().split(" ")[1]);
                                            return id1.compareTo(id2);
                                        });
                                    }
                                } catch (Exception e) {
                                }
                            }
                            caixas = caixasApi.getCaixas();
                            exibirCaixasAlterar();
                        } else {
                            dialogObtendoCaixa.dismiss();
                            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.nao_ha_caixa_disponivel_proxima));
                            if (!isErro) {
                                buscarCaixasTecnico(true);
                            }
                        }
                    } else {
                        dialogObtendoCaixa.dismiss();
                        Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.nao_foi_possivel_obter_caixas));
                        if (!isErro) {
                            buscarCaixasTecnico(true);
                        }
                    }
                }

                @Override
                public void onFailure(@NonNull Call<CaixasApi> call, @NonNull Throwable throwable) {
                    throwable.printStackTrace();
                    Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.nao_foi_possivel_obter_caixas));
                    dialogObtendoCaixa.dismiss();
                    if (!isErro) {
                        buscarCaixasTecnico(true);
                    }
                }
            });
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.nao_foi_possivel_obter_caixas));
            dialogObtendoCaixa.dismiss();
            if (!isErro) {
                buscarCaixasTecnico(true);
            }
        }
    }

    /**
     * Saves on every seal edit. A non-blank seal is stored. The model is refreshed from the
     * selected ONU model, or, when that is not in use, from the free-text field if it is
     * non-blank. Blank edits never clear stored values.
     */
    @OnTextChanged(R.id.lacre)
    public void lacreModeloEquipamentoChanged(CharSequence charSequence) {
        if (!this.lacre.getText().toString().trim().equals("")) {
            this.dadosFechamento.setLacre(this.lacre.getText().toString());
            salvarDadosFechamento();
        }

        if (modeloOnuAtivo && modeloOnuSelecionado != null && modeloOnuSelecionado.getDescricao() != null) {
            dadosFechamento.getModeloEquipamento().setDescricao(modeloOnuSelecionado.getDescricao());
            salvarDadosFechamento();
        } else {
            if (!this.modeloEquipamento.getText().toString().trim().equals("")) {
                dadosFechamento.getModeloEquipamento().setDescricao(this.modeloEquipamento.getText().toString());
                salvarDadosFechamento();
            }
        }


    }

    /**
     * Inflates a thumbnail showing the photo type and a sent or not-sent icon, both read from
     * fotosFechamento at index. The view goes into gridImagens at quantidadeImagens, so callers
     * add the photo before this call and raise the counter after it.
     */
    private void adicionarPreviewImagem(Bitmap fotoDocumento, int index) {
        View temp = LayoutInflater.from(this).inflate(R.layout.preview_imagem, null);
        // Each thumbnail gets a generated id, while selection compares the view objects
        // themselves.
        temp.setId(View.generateViewId());
        ImageView imageView = (ImageView) temp.findViewById(R.id.foto);
        ImageView icon = (ImageView) temp.findViewById(androidx.media.R.id.icon);
        TextView tipo = (TextView) temp.findViewById(R.id.tipo);
        tipo.setText(this.fotosFechamento.get(index).getTipo());
        if (fotosFechamento.get(index).isEnviada()) {
            icon.setImageDrawable(getDrawable(R.drawable.ic_ok_upload));
        } else {
            icon.setImageDrawable(getDrawable(R.drawable.ic_no_upload));
        }
        imageView.setImageBitmap(fotoDocumento);
        temp.setOnClickListener(v -> {
            selecionarImagemGrid(v);
        });
        gridImagens.addView(temp, quantidadeImagens);
    }

    /**
     * The tapped view's position in the grid is used as the photo's index in fotosFechamento. This
     * holds because photos and grid views are always added and removed together.
     */
    private void selecionarImagemGrid(View v) {
        int i = 0;

        while (i < gridImagens.getChildCount() && !gridImagens.getChildAt(i).equals(v)) {
            i++;
        }
        exibirPreviewImagem(i);
    }


    /**
     * Shows the full photo scaled to 380x350 with back and delete buttons; the title numbers
     * photos from 1.
     */
    private void exibirPreviewImagem(final int posicao) {
        final FotoFechamento fotoFechamentoTemp = this.fotosFechamento.get(posicao);

        final Dialog imageDialog = new Dialog(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_preview_imagem, null);

        TextView titulo = (TextView) dialogView.findViewById(R.id.titulo);
        titulo.setText(String.format("Imagem %s: %s", fotoFechamentoTemp.getTipo(), (posicao + 1)));
        Button voltar = (Button) dialogView.findViewById(R.id.voltar);
        voltar.setOnClickListener(v1 -> {
            imageDialog.dismiss();
        });
        Button excluir = (Button) dialogView.findViewById(R.id.excluir);
        excluir.setOnClickListener(view -> {
            excluirImagem(posicao, imageDialog, view);
        });
        ImageView image = (ImageView) dialogView.findViewById(R.id.imagem);
        Bitmap compress = BitmapFactory.decodeFile(fotoFechamentoTemp.getArquivo().getAbsolutePath());
        compress = Bitmap.createScaledBitmap(compress, 380, 350, true);
        image.setImageBitmap(compress);
        imageDialog.setContentView(dialogView);
        if (imageDialog.getWindow() != null) {
            imageDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.cinza_translucido));
            Display display = getWindowManager().getDefaultDisplay();
            Point tamanho = new Point();
            display.getSize(tamanho);
            imageDialog.getWindow().setLayout(tamanho.x, tamanho.y);
            imageDialog.show();
        } else {
            throw new AssertionError();
        }
    }

    /**
     * Removes one photo: its stored path entry, matched by absolute path; the first equal type in
     * tiposImagensFotos; the grid view; and the photo at posicao. Types are only counted, so
     * removing any equal entry is enough. Example: types [A, B, A], deleting the third photo
     * removes the first A and leaves [B, A]. The add button is shown again since a slot is now
     * free.
     */
    private void excluirImagem(final int posicao, final Dialog imageDialog, View v12) {
        if (this.fotosFechamento.size() > 0) {
            int index = 0;
            boolean exclui = false;
            String imagemExcluir = this.fotosFechamento.get(posicao).getArquivo().getAbsolutePath();
            for (ImagemSalva temp : imagensSalvas.getImagens()) {
                if (temp.getCaminho().equals(imagemExcluir)) {
                    exclui = true;
                    break;
                }
                index++;
            }
            // A path not found in imagensSalvas leaves that list unchanged.
            if (exclui) {
                imagensSalvas.getImagens().remove(index);
            }
            index = 0;
            exclui = false;
            String tipo = this.fotosFechamento.get(posicao).getTipo();
            for (String temp : this.tiposImagensFotos) {
                if (temp.equals(tipo)) {
                    exclui = true;
                    break;
                }
                index++;
            }
            if (exclui) {
                this.tiposImagensFotos.remove(index);
            }
            salvarImagensSalvas();
            gridImagens.removeViewAt(posicao);
            this.fotosFechamento.remove(posicao);
            quantidadeImagens--;
            addImageDocumento.setVisibility(View.VISIBLE);
        }
        imageDialog.dismiss();
    }

    /**
     * Builds the change-box dialog over caixas. Choosing a box reloads the output spinner. The
     * reason spinner decides the extra input: tipo ERRO asks for the correct seal and shows the
     * change button once something is typed, MANUTENCAO asks for a description and offers
     * reporting, and any other tipo allows the change directly.
     */
    private void exibirCaixasAlterar() {
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_alterar_caixa, null);
        Spinner caixaNovaSpinner = (Spinner) layout.findViewById(R.id.caixaNova);
        Spinner saidaNovaSpinner = (Spinner) layout.findViewById(R.id.saidaNova);
        Spinner motivoSpinner = (Spinner) layout.findViewById(R.id.motivo);
        EditText lacreEditText = (EditText) layout.findViewById(R.id.lacre);
        EditText manutencaoEditText = (EditText) layout.findViewById(R.id.manutencao);
        TextInputLayout manutencaoLabel = (TextInputLayout) layout.findViewById(R.id.manutencaoLabel);
        TextInputLayout lacreLabel = (TextInputLayout) layout.findViewById(R.id.lacreLabel);
        Button alterarButton = (Button) layout.findViewById(R.id.alterar);
        Button cancelarButton = (Button) layout.findViewById(R.id.cancelar);
        Button reportarButton = (Button) layout.findViewById(R.id.reportar);
        ProgressBar reportarProgress = (ProgressBar) layout.findViewById(R.id.reportarProgress);
        manutencaoLabel.setVisibility(View.GONE);
        lacreLabel.setVisibility(View.GONE);
        ArrayAdapter<Caixa> caixaAdapter = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, caixas);
        caixaAdapter.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        caixaNovaSpinner.setAdapter(caixaAdapter);
        // This watcher toggles the change button whenever the seal text changes, whatever reason
        // is selected.
        lacreEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().trim().equals("")) {
                    alterarButton.setVisibility(View.INVISIBLE);
                } else {
                    alterarButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        caixaNovaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                caixaSelecionada = caixas.get(position);
                saidas = caixaSelecionada.getSaidas();
                ArrayAdapter<Saida> saidaAdapter = new ArrayAdapter<>(FechTransfEndFibraActivity.this, R.layout.layout_item_simples_spinner, saidas);
                saidaAdapter.setDropDownViewResource(R.layout.layout_item_simples_spinner);
                saidaNovaSpinner.setAdapter(saidaAdapter);
                saidaNovaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        saidaSelecionada = saidas.get(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Uses the list installed through setJustificativas. With an empty list nothing is
        // selected and justificativaSelecionada keeps its earlier value.
        ArrayAdapter<Justificativa> motivosAdapter = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, justificativas);
        motivosAdapter.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        motivoSpinner.setAdapter(motivosAdapter);
        motivoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                justificativaSelecionada = justificativas.get(position);
                if (justificativaSelecionada.getTipo().equals(ConstanteEnum.ERRO.getValor())) {
                    manutencaoLabel.setVisibility(View.GONE);
                    lacreLabel.setVisibility(View.VISIBLE);
                    reportarButton.setVisibility(View.GONE);
                    alterarButton.setVisibility(View.INVISIBLE);
                } else if (justificativaSelecionada.getTipo().equals(ConstanteEnum.MANUTENCAO.getValor())) {
                    manutencaoLabel.setVisibility(View.VISIBLE);
                    lacreLabel.setVisibility(View.GONE);
                    reportarButton.setVisibility(View.VISIBLE);
                    alterarButton.setVisibility(View.INVISIBLE);
                } else {
                    manutencaoLabel.setVisibility(View.GONE);
                    lacreLabel.setVisibility(View.GONE);
                    reportarButton.setVisibility(View.GONE);
                    alterarButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        final Dialog dialogAlterarCaixa = new Dialog(this);
        dialogAlterarCaixa.setContentView(layout);
        dialogAlterarCaixa.setCancelable(false);
        alterarButton.setOnClickListener(view -> {
            confirmarAlterarCaixa(lacreEditText, manutencaoEditText, dialogAlterarCaixa, view);
        });
        cancelarButton.setOnClickListener(view -> {
            dialogAlterarCaixa.dismiss();
        });
        reportarButton.setOnClickListener(view -> {
            reportarManutencao(manutencaoEditText, reportarProgress, reportarButton, layout, alterarButton, motivoSpinner, view);
        });
        if (dialogAlterarCaixa.getWindow() != null) {
            dialogAlterarCaixa.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.cinza_translucido));

            Display display = getWindowManager().getDefaultDisplay();
            Point tamanho = new Point();
            display.getSize(tamanho);
            dialogAlterarCaixa.getWindow().setLayout(tamanho.x, tamanho.y);
            // The loading dialog is dismissed just before the change dialog appears.
            dialogObtendoCaixa.dismiss();
            dialogAlterarCaixa.show();
        } else {
            throw new AssertionError();
        }
    }

    /**
     * Copies the chosen box and output into the visit's mapping data, clears both confirmations so
     * they must be given again, saves, and refreshes the form. For connection-integrated maps the
     * ids go into the mapping data; otherwise they are cleared from dadosFechamento. A box, an
     * output and a reason must have been selected, since their fields are read directly.
     */
    private void confirmarAlterarCaixa(EditText lacre, EditText manutencao, Dialog dialogAlterarCaixa, View view) {
        this.atendimento.getDadosMapeamento().setCodCaixa(this.caixaSelecionada.getCodCaixa());
        this.atendimento.getDadosMapeamento().setDescricaoCaixa(this.caixaSelecionada.getDescricaoCaixa());
        this.atendimento.getDadosMapeamento().setCodSaida(this.saidaSelecionada.getCodSaida());
        this.atendimento.getDadosMapeamento().setDescricaoSaida(this.saidaSelecionada.getDescricaoSaida());
        this.atendimento.getDadosMapeamento().setNumeroPorta(this.saidaSelecionada.getNumeroPorta());
        if (this.atendimento.getDadosMapeamento().isIntegraConnectMaster()) {
            this.atendimento.getDadosMapeamento().setIdLocationCM(this.caixaSelecionada.getIdLocationCM());
            this.atendimento.getDadosMapeamento().setIdComponenteCM(this.caixaSelecionada.getCodCaixa());
            this.atendimento.getDadosMapeamento().setIdPortaComponenteCM(this.saidaSelecionada.getCodSaida());
        } else {
            this.dadosFechamento.setIdLocationCM(null);
            this.dadosFechamento.setIdComponenteCM(null);
            this.dadosFechamento.setIdPortaComponenteCM(null);
        }

        // Built as description, dash, detail: "Lacre Errado: " plus the typed seal for ERRO, the
        // maintenance text for MANUTENCAO, otherwise the tipo itself.
        String observacao = this.justificativaSelecionada.getDescricao() + " - " + (this.justificativaSelecionada.getTipo().equals(ConstanteEnum.ERRO.getValor()) ? "Lacre Errado: " + lacre.getText().toString() : (this.justificativaSelecionada.getTipo().equals(ConstanteEnum.MANUTENCAO.getValor()) ? manutencao.getText().toString() : this.justificativaSelecionada.getTipo()));

        this.confirmadoSaida.setVisibility(View.GONE);
        this.confirmarSaida.setVisibility(View.VISIBLE);
        this.confirmadoCaixa.setVisibility(View.GONE);
        this.confirmarCaixa.setVisibility(View.VISIBLE);
        this.saidaConfirmada = false;
        this.caixaConfirmada = false;
        salvarDadosFechamento();
        salvarAtendimento();
        preencherDadosMapeamento();
        dialogAlterarCaixa.dismiss();
    }

    /**
     * Requires a maintenance text. It then shows progress, disables the report button, and passes
     * a complaint about the current box and output to AtivacaoDispatcher.reportarCaixa
     * together with the views to update.
     */
    private void enviarReporteManutencao(EditText manutencao, ProgressBar progressBar, Button reportar, View layout,
                                         Button alterarButton, Spinner motivoSpinner, View view) {
        if (!manutencao.getText().toString().trim().equals("")) {
            progressBar.setVisibility(View.VISIBLE);
            reportar.setEnabled(false);
            String mensagem = FechamentoRegras.montarMensagemManutencao(this.atendimento.getDadosMapeamento().getCodCaixa(), this.atendimento.getDadosMapeamento().getDescricaoCaixa(),
                    this.atendimento.getDadosMapeamento().getCodSaida(), this.atendimento.getDadosMapeamento().getDescricaoSaida(),
                    manutencao.getText().toString(), this.login.getNomeTecnico(), this.login.getUsuario(), DataUtil.agora());

            ReclamacaoCaixa bodyReclamacao = new ReclamacaoCaixa(login, mensagem, this.login.getCodTecnico(),
                    this.atendimento.getDadosMapeamento().getCodSaida(), this.atendimento.getIdTecnologia());
            AtivacaoDispatcher.reportarCaixa(layout, reportar,
                    alterarButton, bodyReclamacao,
                    motivoSpinner, manutencao, progressBar);

        } else {
            Functions.alertInfor(layout, getString(R.string.motivo_manutencao));
        }
    }

    /**
     * Yes opens the box-source dialog in add mode; No leaves the form without a box.
     */
    private void exibirAlertaSemMapeamento() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.sem_mapeamento));
        builder.setMessage(getString(R.string.informa_sem_mapeamento)).setPositiveButton(getString(R.string.sim), (di, indice) -> confirmarSemMapeamento(di, indice)).setNegativeButton(
                getString(R.string.n_o), (dialog, id) -> {
                });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void confirmarSemMapeamento(DialogInterface dialog, int id) {
        abrirSelecaoCaixaNova();
    }

    private void abrirSelecaoCaixaNova() {
        abrirSelecaoCaixa(false);
    }

    /**
     * Same coordinate handling and single retry as buscarCaixasTecnico, but without sorting
     * outputs, and it ends in the add-box dialog.
     */
    private void buscarCaixasCliente(boolean isErro) {
        this.dialogObtendoCaixa.show();
        if ((atendimento.getEnderecoContrato().getLatitude() == null || atendimento.getEnderecoContrato().getLatitude().isEmpty()) &&
                (atendimento.getEnderecoContrato().getLongitude() == null || atendimento.getEnderecoContrato().getLongitude().isEmpty()) && localizacaoAtual != null) {
            atendimento.getEnderecoContrato().setLatitude(String.format("%s", localizacaoAtual.getLatitude()));
            atendimento.getEnderecoContrato().setLongitude(String.format("%s", localizacaoAtual.getLongitude()));
            this.salvarAtendimento();
        }
        if (isErro && localizacaoAtual != null) {
            atendimento.getEnderecoContrato().setLatitude(String.format("%s", localizacaoAtual.getLatitude()));
            atendimento.getEnderecoContrato().setLongitude(String.format("%s", localizacaoAtual.getLongitude()));
            this.salvarAtendimento();
        }
        Call<CaixasApi> request = BuscaServicosApi.buscarCaixas(new CaixaRequest(this.login, atendimento.getEnderecoContrato().getLatitude(),
                atendimento.getEnderecoContrato().getLongitude(), atendimento.getIdTipoContrato(), atendimento.getCondominioCM()));
        if (request != null) {
            request.enqueue(new Callback<CaixasApi>() {
                @Override
                public void onResponse(@NonNull Call<CaixasApi> call, @NonNull Response<CaixasApi> response) {
                    if (response.isSuccessful()) {
                        CaixasApi caixasApi = response.body();
                        if (caixasApi != null && caixasApi.getCaixas().size() > 0) {
                            caixas = caixasApi.getCaixas();
                            exibirCaixasAdicionar();
                        } else {
                            dialogObtendoCaixa.dismiss();
                            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.nao_ha_caixa_disponivel_proxima));
                            if (!isErro) {
                                buscarCaixasCliente(true);
                            }
                        }
                    } else {
                        dialogObtendoCaixa.dismiss();
                        Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.nao_foi_possivel_obter_caixas));
                        if (!isErro) {
                            buscarCaixasCliente(true);
                        }
                    }
                }

                @Override
                public void onFailure(@NonNull Call<CaixasApi> call, @NonNull Throwable throwable) {
                    throwable.printStackTrace();
                    Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.nao_foi_possivel_obter_caixas));
                    dialogObtendoCaixa.dismiss();
                    if (!isErro) {
                        buscarCaixasCliente(true);
                    }
                }
            });
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.nao_foi_possivel_obter_caixas));
            dialogObtendoCaixa.dismiss();
            if (!isErro) {
                buscarCaixasCliente(true);
            }
        }
    }

    /**
     * Reuses the change-box layout with the reason, seal and maintenance inputs hidden and the
     * title and main button relabelled for adding.
     */
    private void exibirCaixasAdicionar() {
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_alterar_caixa, null);
        Spinner caixaNovaSpinner = (Spinner) layout.findViewById(R.id.caixaNova);
        Spinner saidaNovaSpinner = (Spinner) layout.findViewById(R.id.saidaNova);
        LinearLayout motivoLayout = (LinearLayout) layout.findViewById(R.id.motivoLayout);
        TextInputLayout manutencaoLabel = (TextInputLayout) layout.findViewById(R.id.manutencaoLabel);
        TextInputLayout lacreLabel = (TextInputLayout) layout.findViewById(R.id.lacreLabel);
        TextView titulo = (TextView) layout.findViewById(R.id.titulo);
        Button alterarButton = (Button) layout.findViewById(R.id.alterar);
        Button cancelarButton = (Button) layout.findViewById(R.id.cancelar);
        manutencaoLabel.setVisibility(View.GONE);
        lacreLabel.setVisibility(View.GONE);
        motivoLayout.setVisibility(View.GONE);
        Button reportarButton = (Button) layout.findViewById(R.id.reportar);
        reportarButton.setVisibility(View.GONE);
        titulo.setText(getText(R.string.adicionar_caixa));
        alterarButton.setText(getText(R.string.adicionar));
        ArrayAdapter<Caixa> caixaAdapter = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, caixas);
        caixaAdapter.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        caixaNovaSpinner.setAdapter(caixaAdapter);
        caixaNovaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                caixaSelecionada = caixas.get(position);
                saidas = caixaSelecionada.getSaidas();
                ArrayAdapter<Saida> saidaAdapter = new ArrayAdapter<>(FechTransfEndFibraActivity.this, R.layout.layout_item_simples_spinner, saidas);
                saidaAdapter.setDropDownViewResource(R.layout.layout_item_simples_spinner);
                saidaNovaSpinner.setAdapter(saidaAdapter);
                saidaNovaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        saidaSelecionada = saidas.get(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        final Dialog dialogAlterarCaixa = new Dialog(this);
        dialogAlterarCaixa.setContentView(layout);
        dialogAlterarCaixa.setCancelable(false);
        alterarButton.setOnClickListener(view -> {
            salvarNovaCaixa(dialogAlterarCaixa, view);
        });
        cancelarButton.setOnClickListener(view -> {
            cancelarAdicionarCaixa(dialogAlterarCaixa, view);
        });
        if (dialogAlterarCaixa.getWindow() != null) {
            dialogAlterarCaixa.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.cinza_translucido));
            Display display = getWindowManager().getDefaultDisplay();
            Point tamanho = new Point();
            display.getSize(tamanho);
            dialogAlterarCaixa.getWindow().setLayout(tamanho.x, tamanho.y);
            dialogObtendoCaixa.dismiss();
            dialogAlterarCaixa.show();
        } else {
            throw new AssertionError();
        }
    }

    /**
     * Stores the chosen box and output in the mapping data and shows both confirm buttons, so the
     * technician still has to confirm them. The box button now opens the change flow.
     */
    private void salvarNovaCaixa(Dialog dialogAlterarCaixa, View view) {
        this.atendimento.getDadosMapeamento().setCodCaixa(this.caixaSelecionada.getCodCaixa());
        this.atendimento.getDadosMapeamento().setDescricaoCaixa(this.caixaSelecionada.getDescricaoCaixa());
        this.atendimento.getDadosMapeamento().setCodSaida(this.saidaSelecionada.getCodSaida());
        this.atendimento.getDadosMapeamento().setDescricaoSaida(this.saidaSelecionada.getDescricaoSaida());
        this.atendimento.getDadosMapeamento().setNumeroPorta(this.saidaSelecionada.getNumeroPorta());
        if (this.atendimento.getDadosMapeamento().isIntegraConnectMaster()) {
            this.atendimento.getDadosMapeamento().setIdLocationCM(this.caixaSelecionada.getIdLocationCM());
            this.atendimento.getDadosMapeamento().setIdComponenteCM(this.caixaSelecionada.getCodCaixa());
            this.atendimento.getDadosMapeamento().setIdPortaComponenteCM(this.saidaSelecionada.getCodSaida());
        }
        salvarAtendimento();
        preencherDadosMapeamento();
        this.confirmarCaixa.setVisibility(View.VISIBLE);
        this.confirmarSaida.setVisibility(View.VISIBLE);
        this.alterarCaixa.setText(R.string.alterar_caixa);
        this.alterarCaixa.setOnClickListener(view1 -> {
            reabrirAlterarCaixa(view1);
        });
        dialogAlterarCaixa.dismiss();
    }

    private void reabrirAlterarCaixa(View vs) {
        alterarCaixaEvent();
    }

    /**
     * Cancelling hides all confirm controls and keeps the button in add mode, so no confirmation
     * is available until a box is added.
     */
    private void cancelarAdicionarCaixa(Dialog dialogAlterarCaixa, View view) {
        this.confirmarCaixa.setVisibility(View.INVISIBLE);
        this.confirmarSaida.setVisibility(View.INVISIBLE);
        this.confirmadoCaixa.setVisibility(View.INVISIBLE);
        this.confirmadoSaida.setVisibility(View.INVISIBLE);
        this.alterarCaixa.setText(R.string.adicionar_caixa);
        this.alterarCaixa.setOnClickListener(view1 -> {
            abrirAdicionarCaixa(view1);
        });
        dialogAlterarCaixa.dismiss();
    }

    private void abrirAdicionarCaixa(View vs) {
        abrirSelecaoCaixaNova();
    }

    /**
     * Shows the progress dialog, then posts the work to the current thread's queue so the dialog
     * can draw before processarFechamento runs.
     */
    private void iniciarEnvioFechamento() {
        this.dialogPreviewFechamento.show();
        new Handler().post(() -> {
            processarFechamento();
        });
    }

    /**
     * Turns the form and step state into the final dadosFechamento, saves it, marks the preview
     * concluded, then opens the signature step or sends. It fills OZ_MAP box data, branch, cost
     * center, start time, technician and closing code, and decides the charge flag. It also copies
     * the reserved output, seal and MAC, converts moved items into SAP lists or movement records
     * for service executions, and builds justification and observation from the closing category.
     */
    private void processarFechamento() {
        if (this.dadosFechamento == null) {
            this.dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }
        // A integração OZ_MAP exige os dados completos de caixa, porta e endereço
        if (this.atendimento.getDadosMapeamento().getIntegradoraMapeamento() != null && this.atendimento.getDadosMapeamento().getIntegradoraMapeamento().equals("OZ_MAP")) {
            Log.i("Tag", "FechTransfEndFibraActivity -> OZ_MAP");
            String codigoCaixa = this.atendimento.getDadosMapeamento().getCodCaixa();
            String codigoPorta = this.atendimento.getDadosMapeamento().getCodSaida();
            String numeroPorta = this.atendimento.getDadosMapeamento().getNumeroPorta();
            String descricaoCaixa = this.atendimento.getDadosMapeamento().getDescricaoCaixa();
            String descricaoSaida = this.atendimento.getDadosMapeamento().getDescricaoSaida();
            String enderecoContrato = this.atendimento.getEnderecoContrato().enderecoCompleto();
            this.dadosFechamento.getDadosMapeamentoIntegrado().setCodigoCaixa(codigoCaixa);
            this.dadosFechamento.getDadosMapeamentoIntegrado().setCodigoPorta(codigoPorta);
            this.dadosFechamento.getDadosMapeamentoIntegrado().setNumeroPorta(numeroPorta);
            this.dadosFechamento.getDadosMapeamentoIntegrado().setDescricaoCaixa(descricaoCaixa);
            this.dadosFechamento.getDadosMapeamentoIntegrado().setDescricaoPorta(descricaoSaida);
            this.dadosFechamento.getDadosMapeamentoIntegrado().setEndereco(enderecoContrato);
        }
        this.dadosFechamento.setIdFilialSap(this.atendimento.getIdFilialSap());
        this.dadosFechamento.setCentroDeCusto(atendimento.getEnderecoContrato().getCentroDeCusto());
        this.dadosFechamento.setInicioAtividade(DataUtil.formatarDataEnvio(statusTecnico.getInicioAtividade()));
        this.dadosFechamento.setCodTecnico(this.login.getCodTecnico());
        this.dadosFechamento.setCodFechamento(this.fechamento.getCodFechamento());
        // Billable closing types charge S when the closing is unsolved and the visit allows
        // unproductive-visit billing; otherwise S only if at least one service id was chosen.
        // Example: a solved closing with two services gives S, and with none gives N. Non-billable
        // types always get N.
        if (this.fechamento != null && this.fechamento.getGeraCobrancaVisita()) {
            if (!this.fechamento.isSolucionado() && atendimento.isEmiteCobrancaVisitaImprodutiva()) {
                this.dadosFechamento.setGeraCobranca("S");
            } else {
                this.dadosFechamento.setGeraCobranca(((this.dadosFechamento.getServicosIds() != null) && (this.dadosFechamento.getServicosIds().size() > 0)) ? "S" : "N");
            }
        } else {
            this.dadosFechamento.setGeraCobranca("N");
        }

        if (this.atendimento.getReservaSaida()) {
            this.dadosFechamento.setCodSaida(this.atendimento.getDadosMapeamento().getCodSaida());
            if (this.atendimento.getDadosMapeamento().isIntegraConnectMaster()) {
                this.dadosFechamento.setIdLocationCM(this.atendimento.getDadosMapeamento().getIdLocationCM());
                this.dadosFechamento.setIdComponenteCM(this.atendimento.getDadosMapeamento().getIdComponenteCM());
                this.dadosFechamento.setIdPortaComponenteCM(this.atendimento.getDadosMapeamento().getIdPortaComponenteCM());
            }
        }
        this.dadosFechamento.setLacre(this.lacre.getText().toString().trim());

        // A MAC already stored by the mapping step or the ONU picker is kept; only an empty one is
        // read from the visible field.
        if (this.dadosFechamento.getMacOnu() == null || this.dadosFechamento.getMacOnu().trim().equals("")) {
            if (this.tipoLeituraMac.equals("Mac")) {
                this.dadosFechamento.setMacOnu(this.macOnuText.getText().toString().trim());
            } else {
                this.dadosFechamento.setMacOnu(this.serialOnuText.getText().toString().trim());
            }
        }

        boolean result = FechamentoRegras.permiteMovimentacao(this.fechamento);
        if (result) {
            // movimentaMaterial stays true only when it was set and at least one material was added.
            if (dadosFechamento.isMovimentaMaterial() && !this.materiaisMovidos.isEmpty()) {
                if (this.login.getIntegraSap()) {
                    if (dadosFechamento.isMovimentaMaterial()) {
                        this.dadosFechamento.setMateriais(this.materiaisMovidos);
                    }
                } else {
                    List<MovimentacaoMaterial> movimentacaoMaterials = new ArrayList<>();
                    for (Material mat : this.materiaisMovidos)
                        movimentacaoMaterials.add(new MovimentacaoMaterial(mat.getCodMaterial(), mat.getQuantidadeMaterial()));
                    this.dadosFechamento.setMovimentacaoMateriais(movimentacaoMaterials);
                }
                dadosFechamento.setMovimentaMaterial(true);
            } else {
                dadosFechamento.setMovimentaMaterial(false);
            }

            // With an empty list the flag is set to false even if the technician answered yes, so
            // nothing is reported as moved.
            if (this.dadosFechamento.isMovimentaEquipamento() && !this.equipamentosMovidos.isEmpty()) {
                if (this.login.getIntegraSap()) {
                    this.dadosFechamento.setEquipamentos(this.equipamentosMovidos);
                } else {
                    List<MovimentacaoEquipamento> movimentacaoEquipamentos = new ArrayList<>();
                    for (Equipamento equi : this.equipamentosMovidos)
                        movimentacaoEquipamentos.add(new MovimentacaoEquipamento(equi.getCodProduto()));
                    this.dadosFechamento.setMovimentacaoEquipamentos(movimentacaoEquipamentos);
                }
                dadosFechamento.setMovimentaEquipamento(true);
            } else {
                dadosFechamento.setMovimentaEquipamento(false);
            }

            if (this.dadosFechamento.isMovimentaEquipamentoCliente() && !this.equipamentosClienteMovidos.isEmpty()) {
                if (this.login.getIntegraSap()) {
                    this.dadosFechamento.setEquipamentosCliente(this.equipamentosClienteMovidos);
                } else {
                    List<MovimentacaoEquipamento> movimentacaoEquipamentosCliente = new ArrayList<>();
                    for (Equipamento equi : this.equipamentosClienteMovidos) {
                        // Customer items that have both catalog and product ids are sent with MAC,
                        // cost and those ids; any other item is sent by product code only.
                        if (equi.getIdItemCatalogo() != null && equi.getIdProduto() != null) {
                            movimentacaoEquipamentosCliente.add(new MovimentacaoEquipamento(equi.getMac(), equi.getValorCusto(), equi.getIdProduto(), equi.getIdItemCatalogo()));
                        } else {
                            movimentacaoEquipamentosCliente.add(new MovimentacaoEquipamento(equi.getCodProduto()));
                        }
                    }
                    this.dadosFechamento.setMovimentacaoEquipamentosCliente(movimentacaoEquipamentosCliente);
                }
                dadosFechamento.setMovimentaEquipamentoCliente(true);
            } else {
                dadosFechamento.setMovimentaEquipamentoCliente(false);
            }
        }

        // Rescheduling formats both the visit justification and the visit observation with
        // MOTIVO_REAGENDAMENTO and the closing description, so the typed observation is not used
        // for observacao in this branch.
        if (FechamentoRegras.isReagendamento(this.fechamento)) {
            String justificativa;
            if (this.atendimento.getJustificativaReagendamento() != null && !this.atendimento.getJustificativaReagendamento().equals("")) {
                justificativa = this.atendimento.getJustificativaReagendamento();
            } else {
                justificativa = "";
            }
            justificativa = String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(), justificativa, this.fechamento.getDescricaoFechamento());
            this.dadosFechamento.setJustificativa(justificativa);
            String observacao;
            if (this.atendimento.getObservacao() == null) {
                observacao = "";
            } else {
                observacao = this.atendimento.getObservacao();
            }

            observacao = String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(), observacao, this.fechamento.getDescricaoFechamento());
            this.dadosFechamento.setJustificativa(justificativa);
            this.dadosFechamento.setJustificativa(justificativa);
            this.dadosFechamento.setObservacao(observacao);
            this.dadosFechamento.setSerialMac(this.serialMacFechamentoInsCon.getText().toString());

        } else if (FechamentoRegras.isAtendimentoRealizado(this.fechamento)) {
            String justificativa;
            if (this.atendimento.getJustificativaReagendamento() != null && !this.atendimento.getJustificativaReagendamento().equals("")) {
                justificativa = this.atendimento.getJustificativaReagendamento();
            } else {
                justificativa = "";
            }
            justificativa = String.format(ConstanteEnum.TECNICO_REALIZOU_ATENDIMENTO.getValor(), justificativa, this.login.getNomeTecnico());
            this.dadosFechamento.setJustificativa(justificativa);
            this.dadosFechamento.setObservacao(this.obsFechamentoInsCon.getText().toString());
            this.dadosFechamento.setSerialMac(this.serialMacFechamentoInsCon.getText().toString());

        } else {
            this.dadosFechamento.setJustificativa("");
            this.dadosFechamento.setObservacao(this.obsFechamentoInsCon.getText().toString());
            this.dadosFechamento.setSerialMac(this.serialMacFechamentoInsCon.getText().toString());
        }

        // These two lines run for every category, so observacaoFechamento always holds the typed
        // text and serialMac the current serial/MAC field.
        this.dadosFechamento.setObservacaoTecnico(this.obsFechamentoInsCon.getText().toString());
        this.dadosFechamento.setSerialMac(this.serialMacFechamentoInsCon.getText().toString());


        if (atendimento.getSerialEquipamento() != null) {
            dadosFechamento.setSerialEquipamento(atendimento.getSerialEquipamento());
        }

        if (atendimento.getWifiUsuario() != null) {
            dadosFechamento.setWifiUsuario(atendimento.getWifiUsuario());
        }

        if (atendimento.getWifiSenha() != null) {
            dadosFechamento.setWifiSenha(atendimento.getWifiSenha());
        }

        salvarDadosFechamento();

        // From here the closing type is fixed; on restart configurarSpinnersFechamento and
        // atualizarBotoesEtapa read previewConcluido.
        this.etapas.setFechamento(true);
        this.tipoFechamento.setEnabled(false);
        salvarEtapas();
        this.dialogPreviewFechamento.dismiss();

        // A closing that requires a signature stops at the signature card and opens the pad if no
        // signature exists yet.
        if (this.fechamento.getAssinaturaDigitalObrigatoria()) {
            if (!this.assinaturaAtiva) {
                if (!assinado) {
                    AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
                }
            }
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8);
        } else {
            // Without a required signature, every closing type is sent now.
            if (!FechamentoRegras.permiteMovimentacao(this.fechamento)) {

                if (this.fechamento.getAssinaturaDigitalObrigatoria()) {
                    if (!this.assinaturaAtiva) {
                        if (!assinado) {
                            AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
                        }
                    }
                    ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8);
                } else {
                    enviarFechamento();
                }

            } else {
                enviarFechamento();
            }
        }
    }

    /**
     * Shows the send dialog, which must already be installed, and passes the saved payload to
     * SapDispatcher.
     */
    private void enviarFechamento() {
        this.dialogFechamento.show();
        SapDispatcher.enviarFechamento(this, this.login, this.dadosFechamento);
    }

    /**
     * Asks whether to search boxes as customer or technician; isAlterarCaixa chooses between the
     * change flow and the add flow.
     */
    private void abrirSelecaoCaixa(boolean isAlterarCaixa) {
        final Dialog selecionaCaixaDialog = new Dialog(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_obtencao_caixa, null);
        Button tecnico = (Button) dialogView.findViewById(R.id.tecnico);
        Button cliente = (Button) dialogView.findViewById(R.id.cliente);
        cliente.setOnClickListener(view -> {
            obterCaixaCliente(isAlterarCaixa, selecionaCaixaDialog, view);
        });
        tecnico.setOnClickListener(view -> {
            obterCaixaTecnico(isAlterarCaixa, selecionaCaixaDialog, view);
        });
        selecionaCaixaDialog.setContentView(dialogView);
        if (selecionaCaixaDialog.getWindow() != null) {
            selecionaCaixaDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.cinza_translucido));
            Display display = getWindowManager().getDefaultDisplay();
            Point tamanho = new Point();
            display.getSize(tamanho);
            selecionaCaixaDialog.getWindow().setLayout(tamanho.x, tamanho.y);
            selecionaCaixaDialog.show();
        } else {
            throw new AssertionError();
        }
    }

    /**
     * The customer choice starts a first-attempt search that keeps the stored coordinates; in
     * change mode it runs buscarCaixasTecnico, which leads to the change dialog.
     */
    private void obterCaixaCliente(boolean isAlterarCaixa, Dialog selecionaCaixaDialog, View view) {
        if (isAlterarCaixa) {
            buscarCaixasTecnico(false);
        } else {
            buscarCaixasCliente(false);
        }
        selecionaCaixaDialog.dismiss();
    }

    /**
     * The technician choice starts directly in retry mode: the current location replaces the
     * contract coordinates when a fix exists, and no retry follows a failure.
     */
    private void obterCaixaTecnico(boolean isAlterarCaixa, Dialog selecionaCaixaDialog, View view12) {
        if (isAlterarCaixa) {
            buscarCaixasTecnico(true);
        } else {
            buscarCaixasCliente(true);
        }
        selecionaCaixaDialog.dismiss();
    }

    private void adicionarEquipamentoTecnico(Equipamento equipamento) {
        this.adapterEquipamentosTecnico.add(equipamento);
    }

    /**
     * Called from the list adapter. It removes the first moved item with the same product code and
     * returns the item to the autocomplete; the item must be in the list. The adapter is refreshed
     * even for a null argument.
     */
    public void removerEquipamento(Equipamento equipamento) {
        if (equipamento != null) {
            int index = 0;
            while (index < this.equipamentosMovidos.size() && this.equipamentosMovidos.get(index).getCodProduto().longValue() != equipamento.getCodProduto().longValue())
                index++;
            this.equipamentosMovidos.remove(index);
            adicionarEquipamentoTecnico(equipamento);
        }
        EquipamentosListaAdapter adapter = (EquipamentosListaAdapter) equipamentosLista.getAdapter();
        adapter.atualizarLista(this.equipamentosMovidos);
        adapter.notifyDataSetChanged();
    }

    /**
     * Removing the picked item and clearing the text prevents the same item from being added
     * twice.
     */
    private void removerEquipamentoTecnico(Equipamento equipamentoTecnicoSelecionado) {
        this.adapterEquipamentosTecnico.remove(equipamentoTecnicoSelecionado);
        this.equipamentosAutoComplete.setText("");
    }

    /**
     * Same lookup by material code. The removed material is not returned to any other list.
     */
    public void removerMaterial(Material material) {
        if (material != null) {
            int index = 0;
            while (index < this.materiaisMovidos.size() && this.materiaisMovidos.get(index).getCodMaterial().longValue() != material.getCodMaterial().longValue())
                index++;
            this.materiaisMovidos.remove(index);
        }
        MateriaisListaAdapter adapter = (MateriaisListaAdapter) materiaisLista.getAdapter();
        adapter.atualizarLista(this.materiaisMovidos);
        adapter.notifyDataSetChanged();
    }

    /**
     * Creates the destination file and appends the photo and its type before starting the camera.
     * onActivityResult then finds the pending photo at index quantidadeImagens and removes it if
     * the capture is cancelled. When no camera app resolves the intent or the file cannot be
     * created, no photo is added, but tirandoFoto is already true.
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
                // The file is shared through FileProvider using an authority built from the
                // PROVIDER pattern and the package name.
                Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), String.format(
                        ConstanteEnum.PROVIDER.getValor(), getApplicationContext().getPackageName()), photoFile);
                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                this.fotosFechamento.add(new FotoFechamento(photoFile, tipo));
                this.tiposImagensFotos.add(tipo);
                startActivityForResult(pictureIntent, CodigoRequisicaoEnum.FOTO.getValor());
            }
        }
    }

    /**
     * Handles barcode, camera and gallery results. A barcode goes to the ONU MAC field, or in
     * movement mode to MacAddressHelper. A camera result adds the pending photo's thumbnail and
     * stored path; a gallery result first copies the picked image into a new typed file. Any
     * exception drops the pending camera photo, and the photo card is shown at the end for camera
     * and gallery results.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == CodigoRequisicaoEnum.COD_BARRAS.getValor() && !lerMacMovEquipamento) {
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (result != null && result.getContents() != null) {
                    // Colons are removed and the rest must be 12 characters: AA:BB:CC:DD:EE:FF
                    // becomes AABBCCDDEEFF. Any other length clears the field.
                    String macAddress = result.getContents().replace(":", "");
                    if (macAddress.length() != 12) {
                        Toast.makeText(this, "MAC inválido, tente novamente!", Toast.LENGTH_LONG).show();
                        macAddress = "";
                    }
                    macOnuText.setText(macAddress);
                }
            } else if (requestCode == CodigoRequisicaoEnum.COD_BARRAS.getValor() && lerMacMovEquipamento) {
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (result != null && result.getContents() != null) {
                    String macAddress = result.getContents().replace(":", "");
                    // In movement mode a wrong length only shows a warning and leaves the form
                    // untouched.
                    if (macAddress.length() != 12) {
                        Toast.makeText(this, "MAC inválido, tente novamente!", Toast.LENGTH_LONG).show();
                    } else {
                        MacAddressHelper.buscarPorMac(this, macAddress);
                    }
                }
            } else if (!movimentandoEquipamentoCliente && !lerMacMovEquipamento) {
                tirandoFoto = true;
            }

            if (resultCode == RESULT_OK) {
                if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                    // The pending photo is at index quantidadeImagens. Example: with 2 thumbnails
                    // shown, tirarFoto appended the new photo at index 2; this reads it, adds the
                    // third thumbnail and raises the count to 3.
                    File foto = this.fotosFechamento.get(quantidadeImagens).getArquivo();
                    String caminho = foto.getAbsolutePath();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    Bitmap bitmap = BitmapFactory.decodeFile(caminho, options);
                    bitmap = Bitmap.createScaledBitmap(bitmap, 80, 80, true);
                    adicionarPreviewImagem(bitmap, quantidadeImagens);
                    quantidadeImagens++;
                    if (quantidadeImagens >= maxImagens) {
                        addImageDocumento.setVisibility(View.GONE);
                    }
                    this.imagensSalvas.getImagens().add(new ImagemSalva(foto));
                    salvarImagensSalvas();
                }

                if (requestCode == CodigoRequisicaoEnum.GALERIA.getValor()) {
                    Uri selectedImageUri = data.getData();
                    // The gallery image goes through a temporary copy into a file named by type,
                    // so photos restored later get their type back from the name prefix.
                    File imagemTemp = ImagemUtil.copiarImagemGaleria(this, selectedImageUri, this.tipoImagemSelecionada, atendimento.getCodContrato());
                    if (imagemTemp != null) {
                        this.tipoImagemSelecionada = this.tipoImagemSelecionada != null && !this.tipoImagemSelecionada.trim().equals("") ? this.tipoImagemSelecionada : "PADRAO";
                        File imagemDst = ImagemUtil.criarArquivoImagem(this, this.tipoImagemSelecionada, atendimento.getCodContrato());
                        ImagemUtil.copiarArquivo(imagemTemp, imagemDst);
                        this.fotosFechamento.add(new FotoFechamento(imagemDst, this.tipoImagemSelecionada));
                        this.tiposImagensFotos.add(this.tipoImagemSelecionada);
                        String caminho = imagemDst.getAbsolutePath();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 4;
                        Bitmap bitmap = BitmapFactory.decodeFile(caminho, options);
                        bitmap = Bitmap.createScaledBitmap(bitmap, 80, 80, true);
                        adicionarPreviewImagem(bitmap, quantidadeImagens);
                        quantidadeImagens++;
                        if (quantidadeImagens >= maxImagens) {
                            addImageDocumento.setVisibility(View.GONE);
                        }
                        this.imagensSalvas.getImagens().add(new ImagemSalva(imagemDst));
                        salvarImagensSalvas();
                    }
                }
            } else {
                // Cancelled capture: the pending photo and the type at the same index are removed.
                if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                    this.fotosFechamento.remove(quantidadeImagens);
                    this.tiposImagensFotos.remove(quantidadeImagens);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (requestCode == CodigoRequisicaoEnum.FOTO.getValor() && this.fotosFechamento.size() > quantidadeImagens) {
                this.fotosFechamento.remove(quantidadeImagens);
                this.tiposImagensFotos.remove(quantidadeImagens);
            }
        }
        // Camera and gallery results end on the photo card; a barcode read stays on the card it was
        // read for (the mapping card or the equipment list).
        if (requestCode != CodigoRequisicaoEnum.COD_BARRAS.getValor()) {
            ControladorEtapas.setVisibilidadeCards(8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        }
    }

    public void salvarEtapas() {
        EtapasRepository.salvar(this.etapas);
    }

    public void salvarDadosFechamento() {
        DadosFechamentoRepository.salvar(this.dadosFechamento);
    }

    /**
     * Lists equipamentosOnu in a full-screen picker with the previous choice marked; confirming
     * fills the MAC and serial fields. It also dismisses dialogObtendoCaixa, so that dialog must
     * be installed.
     */
    @OnClick(R.id.selecionarOnu)
    public void selecionarOnuEvent() {
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_selecionar_onu, null);
        RecyclerView spinnerOnu = (RecyclerView) layout.findViewById(R.id.listOnu);
        Button cancelarButton = (Button) layout.findViewById(R.id.cancelar);
        Button confirmarButton = (Button) layout.findViewById(R.id.confirmar);
        final Dialog dialogSelecaoOnu = new Dialog(this);
        dialogSelecaoOnu.setContentView(layout);
        dialogSelecaoOnu.setCancelable(false);
        spinnerOnu.setAdapter(new OnuRecyclerAdapter(equipamentosOnu, this, equipamentoOnuSelecionado));
        spinnerOnu.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        spinnerOnu.setVerticalScrollbarPosition(posicaoOnu);
        cancelarButton.setOnClickListener(view -> {
            dialogSelecaoOnu.dismiss();
        });
        confirmarButton.setOnClickListener(view -> {
            confirmarSelecaoOnu(spinnerOnu, dialogSelecaoOnu, view);
        });
        if (dialogSelecaoOnu.getWindow() != null) {
            dialogSelecaoOnu.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.cinza_translucido));
            Display display = getWindowManager().getDefaultDisplay();
            Point tamanho = new Point();
            display.getSize(tamanho);
            dialogSelecaoOnu.getWindow().setLayout(tamanho.x, tamanho.y);
            dialogObtendoCaixa.dismiss();
            dialogSelecaoOnu.show();
        } else {
            throw new AssertionError();
        }
    }

    /**
     * Copies the chosen ONU into the form. dadosFechamento.macOnu gets either the raw MAC or the
     * serial, depending on tipoLeituraMac. When nothing is selected the form is left unchanged.
     */
    private void confirmarSelecaoOnu(RecyclerView spinnerOnu, Dialog dialogSelecaoOnu, View view) {
        try {
            OnuRecyclerAdapter adapter = (OnuRecyclerAdapter) spinnerOnu.getAdapter();
            equipamentoOnuSelecionado = adapter.getOnuSelecionada();
            if (equipamentoOnuSelecionado != null) {
                adapter = (OnuRecyclerAdapter) spinnerOnu.getAdapter();
                posicaoOnu = adapter.getPosicaoSelecionada();
                // Example: AA-BB-CC-DD-EE-FF is shown as AA:BB:CC:DD:EE:FF, while the stored value
                // keeps the hyphens.
                this.macOnuText.setText(equipamentoOnuSelecionado.getMac().replace("-", ":").replace(" ", ":"));
                this.serialOnuText.setText(equipamentoOnuSelecionado.getSerialNumber());
                if (this.tipoLeituraMac.equals("Mac")) {
                    this.dadosFechamento.setMacOnu(equipamentoOnuSelecionado.getMac());
                } else {
                    this.dadosFechamento.setMacOnu(equipamentoOnuSelecionado.getSerialNumber());
                }
                salvarDadosFechamento();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialogSelecaoOnu.dismiss();
    }

    @OnClick(R.id.visualizarOS)
    public void visualizarOSEvent() {
        VisualizacaoOsUtil.visualizarOs(this, this.login, this.atendimento);
    }

    /**
     * Hands the visit and login to Functions.atualizaAtendimentos with this activity as context.
     */
    @OnClick(R.id.fecharAtendimento)
    public void fecharEvent() {
        Functions.atualizaAtendimentos(this, atendimento, login);
    }

    /**
     * Starts the equipment-swap authorisation only once. It shows the wait dialog, hides the
     * mapping advance button and posts the request so the dialog draws first; the advance button
     * comes back only through mostrarResultadoAutorizacao.
     */
    @OnClick(R.id.trocouEquipamento)
    public void trocouEquipamentoEvent() {
        if (!this.assinaturaAutorizada) {
            this.dialogTrocouEquipamento.show();
            this.avancarDadosMapeamento.setVisibility(View.INVISIBLE);
            new Handler().post(() -> {
                iniciarAutorizacaoTrocaEquipamento();
            });
        } else {
            Functions.alertInfor(drawer, getString(R.string.autorizacao_realizada));
        }
    }

    private void iniciarAutorizacaoTrocaEquipamento() {
        AtivacaoDispatcher.autorizarTrocaEquipamento(this, this.login);

    }

    /**
     * Result of the authorisation; it always shows the message. On error the advance button stays
     * hidden. On success the button returns and later swap requests are refused.
     */
    public void mostrarResultadoAutorizacao(String mensagem, boolean erro) {
        this.dialogTrocouEquipamento.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.atencao);
        builder.setMessage(mensagem).setPositiveButton(R.string.btn_ok, (dialog, id) -> {
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        if (erro) {
            this.avancarDadosMapeamento.setVisibility(View.INVISIBLE);
        } else {
            this.assinaturaAutorizada = true;
            this.avancarDadosMapeamento.setVisibility(View.VISIBLE);
        }
    }

    @OnClick(R.id.provisionarEquipamento)
    public void provisionarEquipamentoEvent() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.atencao);
        builder.setMessage(R.string.voce_deseja_realizar_provisionamento).setPositiveButton(R.string.sim,
                (di, indice) -> realizarProvisionamento(di, indice)).setNegativeButton(R.string.n_o, (di, indice) -> naoRealizarProvisionamento(di, indice));
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Opens the provisioning fragment with the visit's wifi data, contract and city, plus the box
     * code when mapping data exists. A supplier must be selected, because its equipment type is
     * read.
     */
    private void realizarProvisionamento(DialogInterface dialog, int id) {
        String idCaixa = null;
        if (this.atendimento.getDadosMapeamento() != null) {
            idCaixa = this.atendimento.getDadosMapeamento().getCodCaixa();
        }
        RealizaProvisionamento realizaProvisionamento = RealizaProvisionamento.newInstance(this, atendimento.getCodAtendimento(),
                this.atendimento.getNomeCliente(), this.atendimento.getWifiUsuario(), this.atendimento.getWifiSenha(), false,
                this.fornecedorSelecionado.getTipoEquipamento(), this.atendimento.getFornecedorEquipamentos(),
                this.atendimento.getCodContrato(), this.atendimento.getEnderecoContrato().getIdCidade(),
                idCaixa, modeloOnuSelecionado, modeloOnuAtivo);

        realizaProvisionamento.show(getSupportFragmentManager(), "");
    }

    /**
     * Declining only marks provisioning as ignored in etapas; this is saved with the next
     * salvarEtapas.
     */
    private void naoRealizarProvisionamento(DialogInterface dialog, int id) {
        this.etapas.setNaoProvisionado(true);
    }

    /**
     * Back from the equipment question always goes to the photo step or whatever follows it.
     */
    @OnClick(R.id.voltarTemMovimentacao)
    public void voltarTemMovimentacaoEvent() {
        mostrarCardImagens();
    }

    /**
     * Back from the material question: to equipment when that movement is not NAO, otherwise to
     * photos.
     */
    @OnClick(R.id.voltarTemMovimentacaoMaterial)
    public void voltarTemMovimentacaoMaterialEvent() {
        if (!this.atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            abrirMovimentacaoEquipamento();
        } else {
            mostrarCardImagens();
        }
    }

    @OnClick(R.id.voltarTemMovimentacaoEquiCliente)
    public void voltarTemMovimentacaoEquiClienteEvent() {
        if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            abrirMovimentacaoMaterial();
        } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            abrirMovimentacaoEquipamento();
        } else {
            mostrarCardImagens();
        }
    }

    /**
     * Applies the answer to the equipment question. Yes opens the equipment list. No skips to the
     * next allowed step and clears the flags of skipped movements. With nothing checked, only the
     * save runs.
     */
    @OnClick(R.id.avancarTemMovimentacao)
    public void avancarTemMovimentacaoEvent() {
        if (this.groupSimNao.getCheckedRadioButtonId() == simMov.getId()) {
            this.dadosFechamento.setMovimentaEquipamento(true);
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8);
        } else if (groupSimNao.getCheckedRadioButtonId() == naoMov.getId()) {
            this.dadosFechamento.setMovimentaEquipamento(false);


            if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    this.dadosFechamento.setMovimentaMaterial(true);
                    iniciarMovimentacaoMaterial();
                    ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8);
                } else {
                    ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8);
                }
            } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                this.dadosFechamento.setMovimentaMaterial(false);

                if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    this.dadosFechamento.setMovimentaEquipamentoCliente(true);
                    movimentandoEquipamentoCliente = true;
                    iniciarMovimentacaoEquipamentoCliente();
                    ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
                } else {
                    ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
                }
            } else {
                this.dadosFechamento.setMovimentaMaterial(false);
                this.dadosFechamento.setMovimentaEquipamentoCliente(false);

                if (etapas.getSerialVenda()) {
                    ControladorEtapas.exibirCard(ControladorEtapas.Card.SerialMacFechamentoCard.getIndice());
                } else {
                    ControladorEtapas.exibirCard(ControladorEtapas.Card.ObservacaoFechamento.getIndice());
                }
            }
        }
        salvarDadosFechamento();
    }

    /**
     * Unlike the equipment question, any answer other than Yes, including no answer at all, counts
     * as No.
     */
    @OnClick(R.id.avancarTemMovimentacaoMaterial)
    public void avancarTemMovimentacaoMaterialEvent() {
        if (this.groupSimNaoMaterial.getCheckedRadioButtonId() == simMovMaterial.getId()) {
            this.dadosFechamento.setMovimentaMaterial(true);
            iniciarMovimentacaoMaterial();
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8);
        } else {
            this.dadosFechamento.setMovimentaMaterial(false);
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    this.dadosFechamento.setMovimentaEquipamentoCliente(true);
                    movimentandoEquipamentoCliente = true;
                    iniciarMovimentacaoEquipamentoCliente();
                    ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
                } else {
                    ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
                }
            } else {
                this.dadosFechamento.setMovimentaEquipamentoCliente(false);
                if (etapas.getSerialVenda()) {
                    ControladorEtapas.exibirCard(ControladorEtapas.Card.SerialMacFechamentoCard.getIndice());
                } else {
                    ControladorEtapas.exibirCard(ControladorEtapas.Card.ObservacaoFechamento.getIndice());
                }
            }
        }
        salvarDadosFechamento();
    }

    /**
     * Here too only Yes starts customer-equipment movement; any other state skips to serial/MAC or
     * observation.
     */
    @OnClick(R.id.avancarTemMovimentacaoEquiCliente)
    public void avancarTemMovimentacaoEquiClienteEvent() {
        if (this.groupSimNaoEquiCliente.getCheckedRadioButtonId() == simMovEquiCliente.getId()) {
            this.dadosFechamento.setMovimentaEquipamentoCliente(true);
            movimentandoEquipamentoCliente = true;
            iniciarMovimentacaoEquipamentoCliente();
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
        } else {
            this.dadosFechamento.setMovimentaEquipamentoCliente(false);
            if (etapas.getSerialVenda()) {
                ControladorEtapas.exibirCard(ControladorEtapas.Card.SerialMacFechamentoCard.getIndice());
            } else {
                ControladorEtapas.exibirCard(ControladorEtapas.Card.ObservacaoFechamento.getIndice());
            }
        }
        salvarDadosFechamento();
    }

    /**
     * Moves the spinner's current item into the customer list, skipping a duplicate product code,
     * and removes it from the spinner adapter in both cases.
     */
    @OnClick(R.id.addEquipamentoCliente)
    public void adicionaEquipamentoClienteEvent() {
        this.equipamentoClienteSelecionado = (Equipamento) this.equipamentoCliente.getSelectedItem();
        if (this.equipamentoClienteSelecionado != null) {
            boolean add = true;
            for (Equipamento equ : this.equipamentosClienteMovidos) {
                if (equ.getCodProduto().longValue() == this.equipamentoClienteSelecionado.getCodProduto().longValue()) {
                    add = false;
                    break;
                }
            }
            if (add) {
                this.equipamentosClienteMovidos.add(this.equipamentoClienteSelecionado);
            }
            removerEquipamentoClienteDisponivel(this.equipamentoClienteSelecionado);
            this.equipamentoClienteSelecionado = null;

            EquipamentoClienteAdapter adapter = (EquipamentoClienteAdapter) this.equipamentosClienteLista.getAdapter();
            adapter.atualizarLista(this.equipamentosClienteMovidos);
            adapter.notifyDataSetChanged();
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_selecionar_equipamento_primeiro));
        }
    }

    /**
     * Leaves the customer card, clearing its flag first, and steps back to the question or the
     * latest earlier movement the rules allow.
     */
    @OnClick(R.id.voltarEquipamentoCliente)
    public void voltarEquipamentoClienteEvent() {
        movimentandoEquipamentoCliente = false;
        if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
        } else if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            abrirMovimentacaoMaterial();
        } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            abrirMovimentacaoEquipamento();
        } else {
            mostrarCardImagens();
        }
    }

    /**
     * Requires at least one customer item unless there is a docEntry. The flag is cleared before
     * moving on so a restart does not reopen this card.
     */
    @OnClick(R.id.avancarEquipamentoCliente)
    public void avancarEquipamentoClienteEvent() {
        if (this.equipamentosClienteMovidos.size() < 1 && atendimento.getDocEntry() == null) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_equipamento_alert));
        } else {
            movimentandoEquipamentoCliente = false;
            if (etapas.getSerialVenda()) {
                ControladorEtapas.exibirCard(ControladorEtapas.Card.SerialMacFechamentoCard.getIndice());
            } else {
                ControladorEtapas.exibirCard(ControladorEtapas.Card.ObservacaoFechamento.getIndice());
            }
        }

    }

    /**
     * Finds the adapter item with the same product code and removes that adapter item rather than
     * the argument.
     */
    private void removerEquipamentoClienteDisponivel(Equipamento equipamento) {
        boolean ok = false;
        int i;

        for (i = 0; i < this.adapterEquipamentos.getCount(); i++) {
            if (equipamento.getCodProduto().longValue() == this.adapterEquipamentos.getItem(i).getCodProduto().longValue()) {
                ok = true;
                break;
            }
        }
        if (ok) {
            Equipamento equiRemove = adapterEquipamentos.getItem(i);
            this.adapterEquipamentos.remove(equiRemove);
        }
    }

    /**
     * Called from EquipamentoClienteAdapter. It removes the first customer item with the same
     * product code and puts it back in the spinner; the item must be in the list.
     */
    public void removerEquipamentoCliente(Equipamento equipamento) {
        if (equipamento != null) {
            int index = 0;
            while (index < this.equipamentosClienteMovidos.size()) {
                if (this.login.getIntegraSap()) {
                    if (this.equipamentosClienteMovidos.get(index).getCodProduto().longValue() == equipamento.getCodProduto().longValue()) {
                        break;
                    }
                    index++;
                } else {
                    if (this.equipamentosClienteMovidos.get(index).getCodProduto().longValue() == equipamento.getCodProduto().longValue())
                        break;
                    index++;
                }
            }
            this.equipamentosClienteMovidos.remove(index);
            adicionarEquipamentoClienteDisponivel(equipamento);
        }
        EquipamentoClienteAdapter adapter = (EquipamentoClienteAdapter) this.equipamentosClienteLista.getAdapter();
        adapter.atualizarLista(this.equipamentosClienteMovidos);
        adapter.notifyDataSetChanged();
    }

    /**
     * adapterEquipamentos must exist, which carregarEquipamentosCliente ensures.
     */
    private void adicionarEquipamentoClienteDisponivel(Equipamento equipamento) {
        this.adapterEquipamentos.add(equipamento);
    }

    /**
     * Upgrade or downgrade visits take the customer equipment from the old contract, and all
     * others from the current one. SAP logins query by customer and contract.
     */
    private void carregarEquipamentosAntigos() {
        if (this.atendimento.getTipoServico().equalsIgnoreCase(TipoServicoEnum.UPGRADE_DOWNGRADE.getValor())) {
            if (this.login.getIntegraSap()) {
                ContratoService.buscarEquipamentosClienteSap(this, this.login, atendimento.getCodCliente(), atendimento.getCodContratoAntigo());
            } else {
                ContratoService.buscarEquipamentosCliente(atendimento.getCodContratoAntigo(), this);
            }
        } else {
            if (this.login.getIntegraSap()) {
                ContratoService.buscarEquipamentosClienteSap(this, this.login, atendimento.getCodCliente(), atendimento.getCodContrato());
            } else {
                ContratoService.buscarEquipamentosCliente(atendimento.getCodContrato(), this);
            }
        }
    }

    /**
     * Loads customer equipment only once: when the spinner adapter is missing or empty and nothing
     * has been moved yet. Example: after every item has been moved, the adapter is empty but the
     * moved list is not, so no reload happens.
     */
    public void iniciarMovimentacaoEquipamentoCliente() {
        if (this.adapterEquipamentos == null || this.adapterEquipamentos.isEmpty()) {
            if (this.equipamentosClienteMovidos == null || this.equipamentosClienteMovidos.isEmpty()) {
                this.dialogEquipamentosCliente.show();
                carregarEquipamentosAntigos();
                movimentandoEquipamentoCliente = true;
            }
        }
    }

    /**
     * Installs the loaded customer equipment into the spinner and dismisses the loading dialog
     * shown by iniciarMovimentacaoEquipamentoCliente.
     */
    public void carregarEquipamentosCliente(List<Equipamento> equipamentos) {
        setEquipamentosCliente(equipamentos);
        equipamentoCliente.setOnItemSelectedListener(new EquipamentoClienteSelectedListener(this));
        this.adapterEquipamentos = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, this.equipamentosClienteDisponiveis);
        equipamentoCliente.setAdapter(this.adapterEquipamentos);
        this.dialogEquipamentosCliente.dismiss();
    }

    public void selecionarEquipamentoCliente(Integer position) {
        this.equipamentoClienteSelecionado = (Equipamento) this.equipamentoCliente.getItemAtPosition(position);
    }

    /**
     * Sets movimentandoEquipamentoCliente and clears tirandoFoto before opening the fragment, so
     * the customer-equipment card, not photos, is restored afterwards.
     */
    @OnClick(R.id.verificarEquipamento)
    public void verificarEquipamentoEvent() {
        tirandoFoto = false;
        movimentandoEquipamentoCliente = true;
        VerificaEquipamentoFragment verificaEquipamentoRetirada = VerificaEquipamentoFragment.newInstance("Verificar Equipamento SAP", atendimento.getCodCliente(), this.login.getIntegraSap());
        verificaEquipamentoRetirada.show(getSupportFragmentManager(), "VESAP");
    }

    /**
     * Same flag handling as verificarEquipamentoEvent before opening the registration fragment.
     */
    @OnClick(R.id.criarEquipamento)
    public void criarEquipamentoEvent() {
        tirandoFoto = false;
        movimentandoEquipamentoCliente = true;
        CadastraEquipamentoRetirada cadastraEquipamentoRetirada = CadastraEquipamentoRetirada.newInstance("Cadastra Equipamento", this, this.login.getIntegraSap());
        cadastraEquipamentoRetirada.show(getSupportFragmentManager(), "CASAP");
    }

    /**
     * Entry point for fragments that add an item; unlike adicionaEquipamentoClienteEvent, it does
     * no duplicate check.
     */
    public void adicionarEquipamentoCliente(Equipamento equipamento) {
        this.equipamentosClienteMovidos.add(equipamento);
        EquipamentoClienteAdapter adapter = (EquipamentoClienteAdapter) this.equipamentosClienteLista.getAdapter();
        adapter.atualizarLista(this.equipamentosClienteMovidos);
        adapter.notifyDataSetChanged();
    }

    /**
     * Requires a non-blank serial/MAC and saves it, then goes to photos when they are still due,
     * otherwise back to the observation card with a refreshed preview.
     */
    @OnClick(R.id.avancarSerialMacFechamento)
    public void avancarSerialMacEvent() {
        if (!this.serialMacFechamentoInsCon.getText().toString().trim().equals("")) {
            this.dadosFechamento.setSerialMac(this.serialMacFechamentoInsCon.getText().toString());

            salvarDadosFechamento();
            if (!etapas.getAnexarImagem() && this.fechamento.getImagensConclusaoVisita()) {
                tirandoFoto = true;
                ControladorEtapas.exibirCard(ControladorEtapas.Card.ImagensFechamento.getIndice());
            } else {
                atualizarPreviewTeste();
                ControladorEtapas.exibirCard(ControladorEtapas.Card.ObservacaoFechamento.getIndice());
            }
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.deve_fornecer_serial_ou_mac));
        }
    }

    /**
     * Back from serial/MAC: to the photo card when equipment movement is optional, otherwise
     * through mostrarCardImagens.
     */
    @OnClick(R.id.voltarSerialMacFechamento)
    public void voltarSerialMacEvent() {
        if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            ControladorEtapas.exibirCard(ControladorEtapas.Card.ImagensFechamento.getIndice());
        } else {
            mostrarCardImagens();
        }
    }

    /**
     * Goes back to a movement step: the list card if the technician already chose to move,
     * otherwise the yes/no question. The next two methods follow the same rule.
     */
    private void abrirMovimentacaoEquipamento() {
        if (this.dadosFechamento.isMovimentaEquipamento()) {
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8);
        } else {
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        }
    }

    private void abrirMovimentacaoEquipamentoCliente() {
        if (this.dadosFechamento.isMovimentaEquipamentoCliente()) {
            movimentandoEquipamentoCliente = true;
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
        } else {
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
        }
    }

    private void abrirMovimentacaoMaterial() {
        if (this.dadosFechamento.isMovimentaMaterial()) {
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8);
        } else {
            ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8);
        }
    }

    /**
     * Shows photos while they are still due and sets tirandoFoto; otherwise shows the
     * connection-check card for suppliers that provision, or the first card.
     */
    private void mostrarCardImagens() {
        if (this.fechamento.getImagensConclusaoVisita() && !this.etapas.getAnexarImagem()) {
            tirandoFoto = true;
            ControladorEtapas.setVisibilidadeCards(8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        } else {
            if (this.fornecedorSelecionado != null && this.fornecedorSelecionado.isProvisiona()) {
                ControladorEtapas.setVisibilidadeCards(8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
            } else {
                ControladorEtapas.setVisibilidadeCards(0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
            }
        }
    }

    /**
     * Entry into stock movements. The first kind not set to NAO is opened, with SIM going straight
     * to its list and other values to the yes/no question. When all are NAO, or the visit does not
     * move stock, the flow goes to serial/MAC or observation.
     */
    public void iniciarMovimentacoes() {
        if (atendimento.getMovimentaEstoqueAtendimento()) {
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    this.dadosFechamento.setMovimentaEquipamento(true);
                    ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8);
                } else {
                    ControladorEtapas.setVisibilidadeCards(8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8);
                }
            } else if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    this.dadosFechamento.setMovimentaMaterial(true);
                    iniciarMovimentacaoMaterial();
                    ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8);
                } else {
                    ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8);
                }
            } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    this.dadosFechamento.setMovimentaEquipamentoCliente(true);
                    iniciarMovimentacaoEquipamentoCliente();
                    ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
                } else {
                    ControladorEtapas.setVisibilidadeCards(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
                }
            } else {
                if (etapas.getSerialVenda()) {
                    ControladorEtapas.exibirCard(ControladorEtapas.Card.SerialMacFechamentoCard.getIndice());
                } else {
                    ControladorEtapas.exibirCard(ControladorEtapas.Card.ObservacaoFechamento.getIndice());
                }
            }
        } else {
            Functions.DialogPers(this, "Atendimento marcado para não movimentar estoque.", "Entendi");
            if (etapas.getSerialVenda()) {
                ControladorEtapas.exibirCard(ControladorEtapas.Card.SerialMacFechamentoCard.getIndice());
            } else {
                ControladorEtapas.exibirCard(ControladorEtapas.Card.ObservacaoFechamento.getIndice());
            }
        }
    }

    /**
     * Non-SAP logins fetch materials behind the loading dialog; SAP logins load nothing here.
     */
    public void iniciarMovimentacaoMaterial() {
        if (!this.login.getIntegraSap()) {
            this.dialogObtendoMaterial.show();
            SapDispatcher.buscarMateriais(this, this.login);
        }
    }

    /**
     * Accessors for the listeners, adapters and helpers that receive this activity.
     */
    public Etapas getEtapas() {
        return this.etapas;
    }

    public void setDialogConectado(Dialog alertaConectado) {
        this.dialogConectado = alertaConectado;
    }

    public Dialog getDialogAnexarAssinatura() {
        return this.dialogAnexarAssinatura;
    }

    public void setDialogAnexarAssinatura(Dialog alertaAnexarAssinatura) {
        this.dialogAnexarAssinatura = alertaAnexarAssinatura;
    }

    public Dialog getDialogAnexarImagens() {
        return this.dialogAnexarImagens;
    }

    public Button getVoltarImagem() {
        return voltarImagem;
    }

    public Atendimento getAtendimento() {
        return this.atendimento;
    }

    public Fechamento getFechamento() {
        return this.fechamento;
    }

    public Button getAvancarImagem() {
        return avancarImagem;
    }

    public DadosFechamento getDadosFechamento() {
        return this.dadosFechamento;
    }

    public Dialog getDialogFechamento() {
        return this.dialogFechamento;
    }

    public void setDialogFechamento(Dialog alertaFechamento) {
        this.dialogFechamento = alertaFechamento;
    }

    public StatusTecnicoAtendimento getStatusTecnico() {
        return this.statusTecnico;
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

    public void setDialogPreviewFechamento(Dialog alertaPreviewFechamento) {
        this.dialogPreviewFechamento = alertaPreviewFechamento;
    }

    public Dialog getDialogAtualizandoAtendimento() {
        return this.dialogAtualizandoAtendimento;
    }

    public void setDialogAtualizandoAtendimento(Dialog atualizandoAtendimento) {
        this.dialogAtualizandoAtendimento = atualizandoAtendimento;
    }

    public void setDialogObtendoCaixa(Dialog alertaObtendoCaixa) {
        this.dialogObtendoCaixa = alertaObtendoCaixa;
    }

    public void setJustificativas(List<Justificativa> justificativas) {
        this.justificativas = justificativas;
    }

    public LinearLayout getTesteConexaoLayout() {
        return testeConexaoLayout;
    }

    public Button getVerficarNovamente() {
        return verficarNovamente;
    }

    public Dialog getDialogImagens() {
        return this.dialogAnexarImagens;
    }

    public void setDialogAnexarImagens(Dialog alertaAnexarImagens) {
        this.dialogAnexarImagens = alertaAnexarImagens;
    }

    /**
     * Null becomes 0, the first charge option.
     */
    public Integer getCobrancaAnterior() {
        int cobrancaAnterior = 0;
        if (this.cobrancaAnterior != null) {
            cobrancaAnterior = this.cobrancaAnterior;
        }
        return cobrancaAnterior;
    }

    /**
     * Also clears the charge service id when the stored flag is N. The flag read here is the one
     * saved earlier, which processarFechamento computes again.
     */
    public void setCobrancaAnterior(Integer cobrancaAnterior) {
        this.cobrancaAnterior = cobrancaAnterior;
        if ("N".equals(this.dadosFechamento.getGeraCobranca())) {
            this.dadosFechamento.setIdServico(null);
            Log.e("setCobrancaAnterior", "" + this.dadosFechamento.getIdServico());
        }
    }

    public void setDialogObtendoMaterial(Dialog alertaObtendoMaterial) {
        this.dialogObtendoMaterial = alertaObtendoMaterial;
    }

    public void setAssinado(Boolean assinado) {
        this.assinado = assinado;
    }

    public ImageView getPreviewAssinatura() {
        return previewAssinatura;
    }

    public File getAssinaturaImagem() {
        return this.assinaturaImagem;
    }

    public void setAssinaturaImagem(File assinaturaImagem) {
        this.assinaturaImagem = assinaturaImagem;
    }

    public void setTirandoFoto(Boolean tirandoFoto) {
        this.tirandoFoto = tirandoFoto;
    }

    public Dialog getDialogObtendoAssinatura() {
        return this.dialogObtendoAssinatura;
    }

    public void setDialogObtendoAssinatura(Dialog alertaObtendoAssinatura) {
        this.dialogObtendoAssinatura = alertaObtendoAssinatura;
    }

    public void setDialogMovimentacaoSap(Dialog alertaMovimentacaoSAP) {
        this.dialogMovimentacaoSap = alertaMovimentacaoSAP;
    }

    public void setDialogTrocouEquipamento(Dialog alertaTrocouEquipamento) {
        this.dialogTrocouEquipamento = alertaTrocouEquipamento;
    }

    public Login getLogin() {
        return this.login;
    }

    public void setDialogObtendoEquipamento(Dialog alertaObtendoEquipamento) {
        this.dialogObtendoEquipamento = alertaObtendoEquipamento;
    }

    public Dialog getDialogObtendoMaterial() {
        return this.dialogObtendoMaterial;
    }

    public RecyclerView getMateriaisLista() {
        return materiaisLista;
    }

    public EquipamentosAutoCompleteAdapter getAdapterEquipamentosTecnico() {
        return adapterEquipamentosTecnico;
    }

    public List<Material> getMateriaisMovidos() {
        return this.materiaisMovidos;
    }

    public void setEquipamentoSelecionado(Equipamento equipamentoTecnicoSelecionado) {
        this.equipamentoSelecionado = equipamentoTecnicoSelecionado;
    }

    public Date getUltimoProvisionamento() {
        return atendimento.getUltimoProvisionamento();
    }

    public void setDialogEquipamentosCliente(Dialog alertaEquipamentosCliente) {
        this.dialogEquipamentosCliente = alertaEquipamentosCliente;
    }

    /**
     * Saves the visit immediately, so the provisioning time survives without waiting for onPause.
     */
    public void setUltimoProvisionamento(Date date) {
        atendimento.setUltimoProvisionamento(date);
        salvarAtendimento();
    }

    private void setEquipamentosCliente(List<Equipamento> equipamentosCliente) {
        this.equipamentosClienteDisponiveis = equipamentosCliente;
    }

    /**
     * Releases ControladorEtapas and the view bindings. After this the bound fields must not be
     * used, including by network callbacks that arrive late.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ControladorEtapas.liberar();
        unbinder.unbind();
    }

    /**
     * Public wrapper so code outside this class can trigger the maintenance report with the change
     * dialog's views.
     */
    public void reportarManutencao(EditText manutencao, ProgressBar progressBar, Button reportar,
                                   View layout, Button alterar, Spinner motivo, View view) {
        enviarReporteManutencao(manutencao, progressBar, reportar, layout, alterar, motivo, view);
    }
}

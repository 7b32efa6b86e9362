/*
 * Takes one fibre-migration order from its stored progress to a sent closing. onStart reads the
 * order's AtivarPlano, Etapas, DadosFechamento and ImagensSalvas from their repositories, creating
 * each one that is missing, and onPause and onBackPressed write them back, so each card resumes
 * from the store. atualizarEtapas picks the card that MigracaoFibraCards shows from the closing
 * type, the stored step flags and the in-memory flags tirandoFoto, movimentandoEquipamentoCliente
 * and lendoCodigoBarras; each card's buttons then move straight to a neighbouring card. The
 * mapping card ends in ativarPlano, which either opens RealizaProvisionamento or hands the
 * activation to AtivacaoDispatcher, and the later cards end in preencherDadosFinalizacao, which
 * fills the closing data and then asks for a signature or calls enviarFechamento. The progress
 * dialogs arrive through the setters and must be set before they are shown.
 */
package br.net.rallazo.Activity.Fechamento.Migracao.Fibra;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.ProgressBar;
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

import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import br.net.rallazo.Activity.Fragment.CadastraEquipamentoRetirada;
import br.net.rallazo.Activity.Fragment.RealizaProvisionamento;
import br.net.rallazo.Activity.Fragment.VerificaEquipamentoFragment;
import br.net.rallazo.Activity.helper.fechamento.instalacao.FechamentoRegras;
import br.net.rallazo.Activity.migracao.dialog.MigracaoDialogs;
import br.net.rallazo.Adapter.EquipamentoClienteSelectedListener;
import br.net.rallazo.Adapter.MacOnuTextWatcher;
import br.net.rallazo.Adapter.MacSerialSpinnerListener;
import br.net.rallazo.Adapter.OnModeloOnuSelecionadoListener;
import br.net.rallazo.Adapter.TipoFornecedorAdapter;
import br.net.rallazo.Adapter.autocomplete.EquipamentosAutoCompleteAdapter;
import br.net.rallazo.Adapter.fechamento.OnTipoFechamentoSelecionadoListener;
import br.net.rallazo.Class.API.ApiResponse;
import br.net.rallazo.Class.API.BuscaServicosResponse;
import br.net.rallazo.Class.API.Versao;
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
import br.net.rallazo.Class.Fechamento.Ativacao.AtivarPlano;
import br.net.rallazo.Class.Fechamento.ConfiguracaoOnuResponse;
import br.net.rallazo.Class.Fechamento.DadosFechamento;
import br.net.rallazo.Class.Fechamento.Estoque.MovimentacaoEquipamento;
import br.net.rallazo.Class.Fechamento.Estoque.MovimentacaoMaterial;
import br.net.rallazo.Class.Fechamento.Etapas;
import br.net.rallazo.Class.Fechamento.Imagem.FotoFechamento;
import br.net.rallazo.Class.Fechamento.Imagem.ImagemSalva;
import br.net.rallazo.Class.Fechamento.Imagem.ImagensSalvas;
import br.net.rallazo.Class.Fechamento.Reclamacao.ReclamacaoCaixa;
import br.net.rallazo.Class.Fechamento.modeloOnu.ModeloOnu;
import br.net.rallazo.Class.Fechamento.modeloOnu.RetornoModeloOnu;
import br.net.rallazo.Class.Tecnico.Login;
import br.net.rallazo.Enum.CodigoRequisicaoEnum;
import br.net.rallazo.Enum.ConstanteEnum;
import br.net.rallazo.Enum.OpcaoMovimentacaoEnum;
import br.net.rallazo.Enum.StatusContratoEnum;
import br.net.rallazo.Lista.Onu.Adaptador.OnuRecyclerAdapter;
import br.net.rallazo.Rede.Api.VersaoApi;
import br.net.rallazo.Rede.Requisicao.Tecnico.Ativacao.AtivacaoDispatcher;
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
import br.net.rallazo.api.rest.OnuApi;
import br.net.rallazo.data.equipment.loading.SapDispatcher;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.atendimento.StatusTecnicoRepository;
import br.net.rallazo.repository.ativacao.AtivarPlanoRepository;
import br.net.rallazo.repository.estoque.EquipamentoRepository;
import br.net.rallazo.repository.estoque.MaterialDao;
import br.net.rallazo.repository.fechamento.DadosFechamentoRepository;
import br.net.rallazo.repository.fechamento.EtapasRepository;
import br.net.rallazo.repository.fechamento.ImagensSalvasRepository;
import br.net.rallazo.repository.tecnico.LoginRepository;
import br.net.rallazo.service.ContratoService;
import br.net.rallazo.ui.estoque.adapter.EquipamentoClienteAdapter;
import br.net.rallazo.ui.estoque.adapter.EquipamentosListaAdapter;
import br.net.rallazo.ui.estoque.adapter.MateriaisListaAdapter;
import br.net.rallazo.ui.servico.adapter.ServicosListaAdapter;
import br.net.rallazo.viareal.R;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;
import butterknife.Unbinder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Closing of a fibre migration order. After the closing type, the mapping card takes the box and
 * output (confirmed, or changed for another box near the contract) and the ONU (MAC or serial,
 * supplier and model, provisioning when the supplier provisions) with the seal and the signal,
 * which activate the plan; then, as in the radio migration, the connection check, photos,
 * equipment and materials moved, the customer's old equipment taken back, observation, charged
 * services, preview, signature and sending. FechMigraFibraActivity_ViewBinding binds its views and
 * clicks (the annotations below name the same ids), MigracaoFibraCards shows one step's card at a
 * time and MigracaoDialogs hands it its progress dialogs.
 */
public class FechMigraFibraActivity extends AppCompatActivity implements OnTipoFechamentoSelecionadoListener.Tela,
        EquipamentoClienteSelectedListener.Tela, TipoFornecedorAdapter.Tela, OnModeloOnuSelecionadoListener.Tela,
        MacSerialSpinnerListener.Tela, EquipamentosListaAdapter.Tela, MateriaisListaAdapter.Tela,
        EquipamentoClienteAdapter.Tela, CadastraEquipamentoRetirada.Tela, RealizaProvisionamento.Tela {
    @BindView(R.id.drawer)
    DrawerLayout drawer;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.testeConexaoLayout)
    LinearLayout testeConexaoLayout;
    @BindView(R.id.addImageDocumento)
    LinearLayout addImageDocumento;
    @BindView(R.id.macSelLayout)
    LinearLayout macSelLayout;
    @BindView(R.id.macTextLayout)
    LinearLayout macTextLayout;
    @BindView(R.id.modeloEquipamentoLayout)
    LinearLayout modeloEquipamentoLayout;
    /**
     * The field named dadosMapeamento is bound to the inner layout dadosMapeamento1, while
     * dadosMapeamentoCard is the card with id dadosMapeamento. selecionarTipoFechamento hides only
     * this inner layout, for closing types that do not validate mapping.
     */
    @BindView(R.id.dadosMapeamento1)
    LinearLayout dadosMapeamento;
    @BindView(R.id.dadosMapeamento)
    CardView dadosMapeamentoCard;
    @BindView(R.id.verificaConexao)
    CardView verificaConexaoCard;
    @BindView(R.id.imagensFechamento)
    CardView imagensFechamentoCard;
    @BindView(R.id.movimentaEquipamentos)
    CardView movimentaEquipamentosCard;
    @BindView(R.id.movimentaMateriais)
    CardView movimentaMateriaisCard;
    @BindView(R.id.observacaoFechamento)
    CardView observacaoFechamentoCard;
    @BindView(R.id.previewFechamento)
    CardView previewFechamentoCard;
    @BindView(R.id.assinaturaFechamento)
    CardView assinaturaFechamentoCard;
    @BindView(R.id.movimentaEquipamentosCliente)
    CardView movimentaEquipamentosClienteCard;
    @BindView(R.id.visualizarOSAssinada)
    CardView visualizarOSAssinadaCard;
    @BindView(R.id.gridDocumentos)
    GridLayout gridImagens;
    @BindView(R.id.tipoFechamento)
    Spinner tipoFechamento;
    @BindView(R.id.equipamentoCliente)
    Spinner equipamentoCliente;
    @BindView(R.id.fornecedor)
    Spinner fornecedorSpinner;
    /**
     * The auto-complete box is bound to the view id equipamentosSpinner. configurarEquipamentos
     * fills it, and choosing an item adds that equipment to the move list at once.
     */
    @BindView(R.id.equipamentosSpinner)
    AutoCompleteTextView equipamentosAutoComplete;
    @BindView(R.id.serialTextLayout)
    LinearLayout serialTextLayout;
    @BindView(R.id.mac_ou_serial)
    Spinner macOuSerialSpinner;
    @BindView(R.id.serialOnuText)
    EditText serialOnuText;
    /**
     * The observation text field. avancarObservacaoFechamentoEvent requires it to be non-blank,
     * and preencherDadosFinalizacao copies it into the closing.
     */
    @BindView(R.id.obsFechamentoInsCon)
    EditText obsFechamentoInsCon;
    /**
     * The ONU seal field on the mapping card. The change-box dialog has its own field under the
     * same id, read from its own inflated layout.
     */
    @BindView(R.id.lacre)
    EditText lacre;
    /**
     * The signal the technician types. ativarPlano parses it as a number and stores it back as a
     * negative value.
     */
    @BindView(R.id.qualidadeSinal)
    EditText qualidadeSinal;
    @BindView(R.id.modeloEquipamento)
    EditText modeloEquipamento;
    /**
     * MacOnuTextWatcher is attached to this field once, in onCreate. ONU choices and barcode reads
     * write into it as well.
     */
    @BindView(R.id.macOnuText)
    EditText macOnuText;
    /**
     * Shows the arrival time taken from StatusTecnicoAtendimento in configurarStatusTecnico.
     */
    @BindView(R.id.dataHoraChegada)
    TextView dataHoraChegada;
    @BindView(R.id.descricaoCaixa)
    TextView descricaoCaixa;
    @BindView(R.id.descricaoSaida)
    TextView descricaoSaida;
    @BindView(R.id.macOnu)
    TextView macOnu;
    @BindView(R.id.caixaPreview)
    TextView caixaPreview;
    @BindView(R.id.saidaPreview)
    TextView saidaPreview;
    @BindView(R.id.macOnuPreview)
    TextView macOnuPreview;
    @BindView(R.id.sinalPreview)
    TextView sinalPreview;
    @BindView(R.id.anexarImagemPreview)
    TextView anexarImagemPreview;
    @BindView(R.id.equipamentosPreview)
    TextView equipamentosPreview;
    @BindView(R.id.materiaisPreview)
    TextView materiaisPreview;
    @BindView(R.id.observacaoPreview)
    TextView observacaoPreview;
    /**
     * This view and errorConexaoLabel are shown only after a failed connection check, and are
     * hidden again by verificarNovamenteEvent or by atualizarEtapas.
     */
    @BindView(R.id.errorVerificaConexao)
    TextView errorVerificaConexao;
    @BindView(R.id.errorConexaoLabel)
    TextView errorConexaoLabel;
    @BindView(R.id.equipamentosClientePreview)
    TextView equipamentosClientePreview;
    @BindView(R.id.lacrePreview)
    TextView lacrePreview;
    @BindView(R.id.equipamentosLista)
    RecyclerView equipamentosLista;
    @BindView(R.id.materiaisLista)
    RecyclerView materiaisLista;
    @BindView(R.id.equipamentosClienteLista)
    RecyclerView equipamentosClienteLista;
    @BindView(R.id.confirmadoCaixa)
    ImageView confirmadoCaixa;
    @BindView(R.id.confirmadoSaida)
    ImageView confirmadoSaida;
    @BindView(R.id.confirmarCaixa)
    Button confirmarCaixa;
    @BindView(R.id.confirmarSaida)
    Button confirmarSaida;
    @BindView(R.id.avancarImagem)
    Button avancarImagem;
    @BindView(R.id.avancarObservacaoFechamento)
    Button avancarObservacaoFechamento;
    @BindView(R.id.avancarDadosMapeamento)
    Button avancarDadosMapeamento;
    /**
     * The field and id are spelled verficarNovamente. The retry button appears only after a
     * connection check has failed.
     */
    @BindView(R.id.verficarNovamente)
    Button verficarNovamente;
    @BindView(R.id.avancarEquipamento)
    Button avancarEquipamento;
    @BindView(R.id.voltarEquipamento)
    Button voltarEquipamento;
    @BindView(R.id.voltarMaterial)
    Button voltarMaterial;
    @BindView(R.id.avancarMaterial)
    Button avancarMaterial;
    @BindView(R.id.voltarObservacaoFechamento)
    Button voltarObservacaoFechamento;
    @BindView(R.id.voltarPreviewFechamento)
    Button voltarPreviewFechamento;
    @BindView(R.id.avancarPreviewFechamento)
    Button avancarPreviewFechamento;
    @BindView(R.id.finalizarAtendimento)
    Button finalizarAtendimento;
    @BindView(R.id.alterarCaixa)
    Button alterarCaixa;
    @BindView(R.id.voltarEquipamentoCliente)
    Button voltarEquipamentoCliente;
    @BindView(R.id.avancarEquipamentoCliente)
    Button avancarEquipamentoCliente;
    @BindView(R.id.voltarImagem)
    Button voltarImagem;
    /**
     * ocultarBotoesConexao hides this back button and voltarVerificaConexao on every onStart and
     * every reload.
     */
    @BindView(R.id.voltarTesteConexao)
    Button voltarTesteConexao;
    @BindView(R.id.verificarEquipamento)
    Button verificarEquipamento;
    @BindView(R.id.voltarVerificaConexao)
    Button voltarVerificaConexao;
    @BindView(R.id.previewAssinatura)
    ImageView previewAssinatura;
    /**
     * Its visibility is set only by atualizarBotaoProvisionar, apart from being hidden when the
     * order has no suppliers.
     */
    @BindView(R.id.provisionarEquipamento)
    Button provisionarEquipamento;
    /**
     * criarEquipamento and verificarEquipamento are made visible once, in onCreate.
     */
    @BindView(R.id.criarEquipamento)
    Button criarEquipamento;
    @BindView(R.id.temMovimentacaoEquipamento)
    CardView temMovimentacaoEquipamentoCard;
    @BindView(R.id.temMovimentacaoMaterial)
    CardView temMovimentacaoMaterialCard;
    @BindView(R.id.temMovimentacaoEquipamentoCliente)
    CardView temMovimentacaoEquipamentoClienteCard;
    @BindView(R.id.voltarTemMovimentacaoMaterial)
    Button voltarTemMovimentacaoMaterial;
    @BindView(R.id.avancarTemMovimentacaoMaterial)
    Button avancarTemMovimentacaoMaterial;
    @BindView(R.id.voltarTemMovimentacao)
    Button voltarTemMovimentacao;
    @BindView(R.id.avancarTemMovimentacao)
    Button avancarTemMovimentacao;
    @BindView(R.id.voltarTemMovimentacaoEquiCliente)
    Button voltarTemMovimentacaoEquiCliente;
    @BindView(R.id.avancarTemMovimentacaoEquiCliente)
    Button avancarTemMovimentacaoEquiCliente;
    @BindView(R.id.groupSimNaoMaterial)
    RadioGroup groupSimNaoMaterial;
    @BindView(R.id.simMovMaterial)
    RadioButton simMovMaterial;
    @BindView(R.id.naoMovMaterial)
    RadioButton naoMovMaterial;
    @BindView(R.id.groupSimNao)
    RadioGroup groupSimNao;
    @BindView(R.id.simMov)
    RadioButton simMov;
    @BindView(R.id.naoMov)
    RadioButton naoMov;
    @BindView(R.id.modelo_onu_layout)
    LinearLayout modeloOnuLayout;
    /**
     * The model list's adapter comes from carregarModelosOnu. The layout that holds it is shown
     * only while utilizaModeloOnu is true.
     */
    @BindView(R.id.modelo_onu)
    Spinner modeloOnuSpinner;
    @BindView(R.id.groupSimNaoEquiCliente)
    RadioGroup groupSimNaoEquiCliente;
    @BindView(R.id.simMovEquiCliente)
    RadioButton simMovEquiCliente;
    @BindView(R.id.naoMovEquiCliente)
    RadioButton naoMovEquiCliente;
    @BindView(R.id.servicosLista)
    RecyclerView servicosLista;
    /**
     * The charged-services card, shown by avancarObservacaoFechamentoEvent when
     * Functions.hasExibeCobranca allows it.
     */
    @BindView(R.id.servicoCobrancaCard)
    CardView servicoCobrancaCard;
    /**
     * Set by MigracaoFibraCards whenever it shows or hides the cards: a barcode read while the
     * mapping card is on screen is the ONU's MAC, otherwise an equipment to move.
     */
    boolean dadosMapeamentoVisivel = false;

    /**
     * Set in onCreate and released in onDestroy. After the release the bound view fields are null,
     * which the network callbacks check.
     */
    private Unbinder unbinder;
    private Login login;
    private Atendimento atendimento;
    /**
     * Null until a closing type is selected or configurarTiposFechamento finds the stored one.
     * atualizarEtapas, ativarPlano and buscarServicos dereference it.
     */
    private Fechamento fechamentoSelecionado;
    /**
     * The index into the closing-type spinner, which matches the index in
     * atendimento.getFechamentos() because the list is built in that order.
     */
    private Integer posicaoFechamento;
    /**
     * The per-order activation record: box, output, ONU, seal, signal and model. It is loaded in
     * onStart, reloaded in atualizarAtendimento and saved by salvarAtivarPlano.
     */
    private AtivarPlano ativarPlano;
    /**
     * The per-order step flags (plan active, images sent, provisioned, closing stored, signature,
     * signed order). They decide which card atualizarEtapas shows.
     */
    private Etapas etapas;
    /**
     * The per-order closing being built. It holds the choices made on every card and is what
     * enviarFechamento sends.
     */
    private DadosFechamento dadosFechamento;
    private StatusTecnicoAtendimento statusTecnico;
    /**
     * The per-order record of photo paths, sent flags and the signature path. Photos that are
     * added or deleted update it immediately.
     */
    private ImagensSalvas imagensSalvas;
    /**
     * ServicosListaAdapter holds this instance. buscarServicos therefore clears and refills it
     * instead of replacing it.
     */
    private List<Servico> servicosDisponiveis;
    private List<Servico> servicosSelecionados;

    /**
     * All dialogs are handed in through their setters when onStart calls
     * MigracaoDialogs.showDialogs, and are null before that.
     */
    private Dialog ativarPlanoDialog;
    private Dialog anexarAssinaturaDialog;
    private Dialog verificandoConexaoDialog;
    private Dialog anexarImagemDialog;
    private Dialog previewFechamentoDialog;
    private Dialog previewFechamentoAltDialog;
    private Dialog atualizandoAtendimentoDialog;
    private Dialog carregandoCaixaDialog;
    private Dialog equipamentoClienteDialog;
    private Dialog obtendoMaterialDialog;
    private Dialog obtendoAssinaturaDialog;
    private Dialog sapMovimentacaoDialog;
    private Dialog obtendoEquipamentoDialog;

    /** Photos as in the radio migration: at most six, index-aligned with the grid's thumbnails. */
    private final int maxImagens = 6;
    /**
     * The number of thumbnails in the grid. It is also the index in fotosFechamento of the photo
     * that the camera is currently taking.
     */
    private int quantidadeImagens = 0;
    /**
     * One type per attached photo, checked by ImagemUtil.possuiTiposObrigatorios against the
     * closing's required types.
     */
    private List<String> tiposImagensAnexadas;
    /**
     * capturarFoto appends the camera's file before the camera starts, and onActivityResult
     * removes it again if the camera does not return a photo.
     */
    private List<FotoFechamento> fotosFechamento;
    /**
     * The image types offered as radio buttons in exibirDialogoImagem.
     */
    private List<String> tiposImagens = Functions.getTiposImagensPadroes();
    /**
     * The gallery result does not carry the chosen type, so it is kept here until onActivityResult
     * runs.
     */
    private String tipoImagemSelecionada;
    /**
     * While true, atualizarEtapas shows the image card first, so a return from the camera or
     * gallery lands on the photos again.
     */
    private boolean tirandoFoto = false;

    /**
     * The signature file. carregarImagensSalvas restores it from the stored path, and
     * salvarCaminhoAssinatura writes the path back.
     */
    private File assinaturaImagem;
    private boolean assinado = false;
    private boolean assinaturaAtiva = false;

    /**
     * configurarListas gives this list to EquipamentosListaAdapter. carregarDadosFechamento may
     * replace the reference, after which the adapter follows only through atualizarLista.
     */
    private List<Equipamento> equipamentosMovidos;
    private List<Material> materiaisMovidos;
    private List<Equipamento> equipamentosClienteMovidos;
    /**
     * The list handed in by preencherEquipamentosCliente. ArrayAdapter works on it directly, so
     * the adapter's add and remove change it too.
     */
    private List<Equipamento> equipamentosClienteDisponiveis;
    private ArrayAdapter<Equipamento> adapterEquipamentoCliente;
    private EquipamentosAutoCompleteAdapter adapterEquipamentoAutoComplete;
    /**
     * Set by the auto-complete click or by setEquipamentoTecnicoSelecionado. Adding an item clears
     * the text but not this field.
     */
    private Equipamento equipamentoTecnicoSelecionado;
    private Equipamento equipamentoClienteSelecionado;
    /**
     * Set before a barcode read for the move list. It makes onActivityResult look the equipment up
     * by MAC, and it makes atualizarEtapas reopen the equipment card.
     */
    private boolean lendoCodigoBarras = false;
    /**
     * While true, atualizarEtapas reopens the customer-equipment card. onActivityResult also skips
     * setting tirandoFoto while it is true.
     */
    private boolean movimentandoEquipamentoCliente = false;
    /** Set once the technician passed the connection card, so the steps do not show it again. */
    private boolean conexaoVerificada = false;

    /** Box and output: both must be confirmed (or changed and confirmed) before the plan is activated. */
    private boolean caixaConfirmada = false;
    /**
     * Set together with caixaConfirmada by mostrarCaixaConfirmada, or alone by
     * confirmarSaidaEvent.
     */
    private boolean saidaConfirmada = false;
    /**
     * Filled by alterarCaixaEvent from the server's answer, and shown in the change-box dialog.
     */
    private List<Caixa> caixas;
    private Caixa caixaSelecionada;
    private Saida saidaSelecionada;
    /**
     * Starts empty, and the change-box dialog's reason list stays empty until setJustificativas
     * supplies the reasons.
     */
    private List<Justificativa> justificativas = new ArrayList<>();
    private Justificativa justificativaSelecionada;
    /**
     * Built in confirmarAlteracaoCaixa. ativarPlano copies it into the activation only when the
     * activation has no reason yet.
     */
    private String justificativaAlteracao;

    /** The ONU: typed or read MAC/serial, or one of the technician's equipment with a MAC. */
    private String tipoMacOuSerial = "Mac";
    /**
     * The technician's equipment that has a non-blank MAC. It is rebuilt on every
     * configurarEquipamentos call and offered in selecionarOnuEvent.
     */
    private List<Equipamento> equipamentosOnu;
    private Equipamento onuSelecionada;
    /**
     * The position last chosen in the ONU dialog, used to scroll back to it the next time the
     * dialog opens.
     */
    private int posicaoOnu;
    private FornecedorEquipamento fornecedorSelecionado;
    /**
     * Set by the model spinner's listener. It is null until the list is shown and an item is
     * picked, which makes ativarPlano's model check fail while models are in use.
     */
    private ModeloOnu modeloOnuSelecionado;
    /** True once the server's ONU configuration asks for the model from its list. */
    private boolean utilizaModeloOnu = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layout, keep-screen-on and binding come before everything else, because the following
        // steps read the bound views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fech_migra_fibra);
        // Cleared only in onBackPressed; leaving the screen by any other path keeps the flag on
        // this window until it closes.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        unbinder = ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        login = LoginRepository.buscar();
        // With no extra the code is 0, and the lookup below decides whether the screen can go on.
        Long codAtendimento = getIntent().getLongExtra(ConstanteEnum.COD_ATENDIMENTO.getValor(), 0);
        atendimento = AtendimentoRepository.buscar(codAtendimento);
        // When finish() is called in onCreate, Android skips onStart and goes straight to
        // onDestroy. That is why unbinder is set before this check, while onDestroy copes with
        // dialogs that were never set.
        if (atendimento == null || atendimento.getCodAtendimento() == null) {
            finish();
            return;
        }
        // The lists are created before configurarListas, which hands these same instances to the
        // adapters.
        equipamentosMovidos = new ArrayList<>();
        materiaisMovidos = new ArrayList<>();
        fotosFechamento = new ArrayList<>();
        equipamentosClienteMovidos = new ArrayList<>();
        equipamentosOnu = new ArrayList<>();
        configurarListas();
        servicosDisponiveis = new ArrayList<>();
        servicosSelecionados = new ArrayList<>();
        tiposImagensAnexadas = new ArrayList<>();
        // The adapter receives both service lists. buscarServicos refills servicosDisponiveis in
        // place, so the adapter keeps seeing the current services.
        servicosLista.setAdapter(new ServicosListaAdapter(servicosSelecionados, this, servicosDisponiveis));
        servicosLista.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Attached once here; onStart runs again after each camera trip and does not attach
        // another watcher.
        macOnuText.addTextChangedListener(new MacOnuTextWatcher(macOnuText));
        criarEquipamento.setVisibility(View.VISIBLE);
        verificarEquipamento.setVisibility(View.VISIBLE);
        // The call is asynchronous. Until it answers, utilizaModeloOnu stays false, so ativarPlano
        // reads the typed model field.
        verificarUtilizaModeloOnu();
    }

    /**
     * Loads the stored progress each time the screen returns (after the camera or gallery too), as
     * the radio migration does, and asks for the box-change reasons.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The card helper must be set up before any code below shows or hides a card.
        MigracaoFibraCards.initCards(this);
        // The progress dialogs are set here, before configurarEquipamentos, the mapping actions
        // and the sending code use them.
        MigracaoDialogs.showDialogs(this);
        // Both dispatchers receive the screen and the Login again on every onStart, before the
        // steps below can start network work through them.
        SapDispatcher.sincronizarDados(this, login);
        AtivacaoDispatcher.inicializar(this, login);
        ativarPlano = AtivarPlanoRepository.buscar(atendimento.getCodAtendimento());
        if (ativarPlano == null) {
            ativarPlano = new AtivarPlano(atendimento.getCodAtendimento());
        }
        etapas = EtapasRepository.buscar(atendimento.getCodAtendimento());
        if (etapas == null) {
            etapas = new Etapas(atendimento.getCodAtendimento());
            // A new step record counts the plan as active when the contract status is present and
            // not AGUARDANDO_INSTALACAO. For example, a null status gives false, so the mapping
            // card comes first.
            etapas.setAtivarPlano(atendimento.getStatusContrato() != null && !atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor()));
            // Saved at once so that later lookups, such as the one in atualizarAtendimento, find
            // this record.
            salvarEtapas();
        }
        // carregarImagensSalvas reads etapas, so it must run after the step record has been
        // loaded.
        carregarImagensSalvas();
        dadosFechamento = DadosFechamentoRepository.buscar(atendimento.getCodAtendimento());
        if (dadosFechamento == null) {
            dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }
        // This needs etapas and dadosFechamento loaded. Its spinner listeners are set before the
        // adapters, so the first selections reach them.
        configurarTiposFechamento();
        // Reads dadosFechamento for the stored observation, so it runs after the closing data has
        // been loaded.
        configurarStatusTecnico();
        // Fills only the fields that are empty, so text typed before the screen left the
        // foreground survives this call.
        preencherCamposMapeamento();
        ocultarBotoesConexao();
        // Passing null makes it read the technician's equipment from the local store.
        configurarEquipamentos(null);
    }

    @Override
    protected void onPause() {
        // onPause also runs when the camera, gallery or barcode reader opens, so progress is
        // written before this screen leaves the foreground.
        super.onPause();
        salvarAtendimento();
        salvarEtapas();
        salvarDadosFechamento();
        salvarImagensSalvas();
        salvarCaminhoAssinatura();
    }

    /**
     * Reloads the order after the plan activation was sent and rebuilds the screen; an existing
     * step record counts the plan as active only when the contract is HABILITADO.
     */
    public void atualizarAtendimento(final Long codAtendimento) {
        atendimento = AtendimentoRepository.buscar(codAtendimento);
        if (atendimento == null || atendimento.getCodAtendimento() == null) {
            finish();
            return;
        }
        // This is only a warning; the reload goes on, and the step flag below decides whether the
        // mapping card shows again.
        if (atendimento.getStatusContrato() == null || atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor())) {
            Functions.alertInfor(getDrawer(), getString(R.string.nao_possivel_habilitar_plano));
        }
        ativarPlano = AtivarPlanoRepository.buscar(atendimento.getCodAtendimento());
        if (ativarPlano == null) {
            ativarPlano = new AtivarPlano(atendimento.getCodAtendimento());
        }
        etapas = EtapasRepository.buscar(atendimento.getCodAtendimento());
        if (etapas == null) {
            etapas = new Etapas(atendimento.getCodAtendimento());
            etapas.setAtivarPlano(atendimento.getStatusContrato() != null && !atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor()));
        } else {
            // An existing record is overwritten from the status. For example,
            // AGUARDANDO_INSTALACAO or any status other than HABILITADO sets the flag to false and
            // brings back the mapping card.
            etapas.setAtivarPlano(StatusContratoEnum.HABILITADO.getValor().equals(atendimento.getStatusContrato()));
        }
        // Saved whichever branch ran, so the next onStart reads the new flag.
        salvarEtapas();
        dadosFechamento = DadosFechamentoRepository.buscar(atendimento.getCodAtendimento());
        if (dadosFechamento == null) {
            dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }
        configurarTiposFechamento();
        configurarStatusTecnico();
        preencherCamposMapeamento();
        ocultarBotoesConexao();
        // ativarPlanoDialog must already have been set by MigracaoDialogs. It is dismissed last,
        // after the screen has been rebuilt.
        ativarPlanoDialog.dismiss();
    }

    /**
     * Restores the signature and, while the image step is open, the photos stored for the order
     * (each file's type is the part of its name before the first underscore).
     */
    private void carregarImagensSalvas() {
        imagensSalvas = ImagensSalvasRepository.buscar(atendimento.getCodAtendimento());
        // The first time, an empty record is created and saved, and there is nothing to restore.
        if (imagensSalvas == null) {
            imagensSalvas = new ImagensSalvas(atendimento.getCodAtendimento());
            salvarImagensSalvas();
            return;
        }
        // A blank path means no signature. A path whose file cannot be obtained leaves assinado
        // and assinaturaAtiva false.
        if (imagensSalvas.getCaminhoAssinatura() != null && !imagensSalvas.getCaminhoAssinatura().trim().equals("")) {
            assinaturaImagem = ImagemUtil.obterArquivo(imagensSalvas.getCaminhoAssinatura());
            if (assinaturaImagem != null) {
                assinado = true;
                assinaturaAtiva = true;
                previewAssinatura.setImageBitmap(BitmapFactory.decodeFile(assinaturaImagem.getAbsolutePath()));
            }
        }
        // Photos are restored only while the image step is not yet marked as sent. Once
        // etapas.getAnexarImagem() is true, the grid starts empty.
        if (!etapas.getAnexarImagem() && imagensSalvas.getImagens() != null) {
            // This starts true only when there is at least one image, and the first unsent one
            // turns it false. For example, three images with one unsent give false, and no images
            // give false.
            boolean fotosEnviadas = imagensSalvas.getImagens().size() > 0;
            for (ImagemSalva caminho : imagensSalvas.getImagens()) {
                if (!caminho.isEnviada()) {
                    fotosEnviadas = false;
                }
                // A missing file is skipped, but its sent flag has already been counted above.
                File imagem = ImagemUtil.obterArquivo(caminho.getCaminho());
                if (imagem == null) {
                    continue;
                }
                boolean permitido = true;
                // Duplicates are skipped by file name, because onStart runs again after every
                // camera or gallery return while fotosFechamento still holds the earlier photos.
                for (FotoFechamento temp : fotosFechamento) {
                    if (temp.getArquivo().getName().equals(imagem.getName())) {
                        permitido = false;
                        break;
                    }
                }
                if (permitido) {
                    // The type is the text before the first underscore; a name such as
                    // PADRAO_x.jpg gives PADRAO.
                    String tipo = imagem.getName().split("_")[0];
                    fotosFechamento.add(new FotoFechamento(imagem, tipo, caminho.isEnviada()));
                    tiposImagensAnexadas.add(tipo);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes at a quarter of the width and height to save memory, then scales to
                    // the 80x80 thumbnail.
                    options.inSampleSize = 4;
                    // The index quantidadeImagens is the position of the photo just added, because
                    // the count and fotosFechamento grow together here.
                    adicionarPreviewImagem(Bitmap.createScaledBitmap(
                            BitmapFactory.decodeFile(caminho.getCaminho(), options), 80, 80, true), quantidadeImagens);
                    quantidadeImagens++;
                    // After six photos the add button is hidden, so no more can be attached until
                    // one is deleted.
                    if (quantidadeImagens >= maxImagens) {
                        addImageDocumento.setVisibility(View.GONE);
                    }
                }
            }
            if (movimentandoEquipamentoCliente || fotosEnviadas) {
                tirandoFoto = false;
            }
            // When every restored photo was sent, the image step is marked done and
            // atualizarEtapas skips the image card.
            etapas.setAnexarImagem(fotosEnviadas);
            salvarEtapas();
        }
    }

    /**
     * Writes the path only when a signature file exists, so an earlier path is never replaced with
     * nothing.
     */
    public void salvarCaminhoAssinatura() {
        if (assinaturaImagem != null) {
            imagensSalvas.setCaminhoAssinatura(assinaturaImagem.getAbsolutePath());
            salvarImagensSalvas();
        }
    }

    private void salvarImagensSalvas() {
        ImagensSalvasRepository.salvar(imagensSalvas);
    }

    /** The connection card has no way back; the ONU is typed (MAC) until the spinner says serial. */
    private void ocultarBotoesConexao() {
        voltarTesteConexao.setVisibility(View.GONE);
        voltarVerificaConexao.setVisibility(View.GONE);
        // This resets the ONU input to the MAC field on every call, even if the spinner was left
        // on Serial, until the spinner's listener calls onMacOuSerialSelecionado again.
        macTextLayout.setVisibility(View.VISIBLE);
        serialTextLayout.setVisibility(View.GONE);
        macSelLayout.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // The activation is saved here too, and the screen-on flag is cleared, before NavUtils
        // moves to the parent screen declared for this activity.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // menu_return only finishes the screen; the saving happens in onPause.
        if (item.getItemId() == R.id.menu_return) {
            finish();
        }
        // True is returned for every item, so every menu item, including the toolbar's home
        // button, counts as handled here.
        return true;
    }

    /**
     * Fills the closing type spinner (locked on the stored closing once its data was filled), then
     * the MAC-or-serial, ONU model and supplier spinners; the supplier is the stored position, the
     * order's supplier, or the first.
     */
    private void configurarTiposFechamento() {
        // Index i in this list is index i in atendimento.getFechamentos(), which
        // selecionarTipoFechamento and carregarDadosFechamento rely on.
        List<String> listFechamento = new ArrayList<>();
        for (Fechamento fechamento : atendimento.getFechamentos()) {
            listFechamento.add(fechamento.getDescricaoFechamento());
            // The stored closing is looked for only after the closing has been stored
            // (etapas.getFechamento()) and only when its code matches.
            if (etapas.getFechamento() && dadosFechamento.getCodFechamento() != null
                    && fechamento.getCodFechamento().longValue() == dadosFechamento.getCodFechamento().longValue()) {
                // size() - 1 is the index of the description just added.
                posicaoFechamento = listFechamento.size() - 1;
                fechamentoSelecionado = fechamento;
            }
        }
        tipoFechamento.setOnItemSelectedListener(new OnTipoFechamentoSelecionadoListener(this));
        ArrayAdapter<String> adapterTipoFechamento = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, listFechamento);
        adapterTipoFechamento.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        tipoFechamento.setAdapter(adapterTipoFechamento);
        if (posicaoFechamento != null) {
            tipoFechamento.setSelection(posicaoFechamento);
            // The type is locked only when the closing has been stored; before that a preselected
            // type can still be changed.
            if (etapas.getFechamento()) {
                tipoFechamento.setEnabled(false);
            }
        }
        // The stored position is applied last, so it wins over posicaoFechamento when both exist.
        // For example, a stored closing at index 2 with a stored position of 0 leaves index 0
        // selected.
        if (dadosFechamento.getPosicaoTipoFechamento() != null) {
            tipoFechamento.setSelection(dadosFechamento.getPosicaoTipoFechamento());
        }

        // Index 0 is the MAC and index 1 is the serial; onMacOuSerialSelecionado relies on this
        // order.
        List<String> macOuSerial = new ArrayList<>();
        macOuSerial.add("Mac");
        macOuSerial.add("Serial");
        macOuSerialSpinner.setOnItemSelectedListener(new MacSerialSpinnerListener(this));
        ArrayAdapter<String> adapterMacOuSerial = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, macOuSerial);
        adapterMacOuSerial.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        macOuSerialSpinner.setAdapter(adapterMacOuSerial);
        // Only the listener is set here. The model list's adapter arrives later, through
        // carregarModelosOnu.
        modeloOnuSpinner.setOnItemSelectedListener(new OnModeloOnuSelecionadoListener(this));

        List<FornecedorEquipamento> fornecedores = atendimento.getFornecedorEquipamentos();
        if (fornecedores != null && !fornecedores.isEmpty()) {
            fornecedorSpinner.setOnItemSelectedListener(new TipoFornecedorAdapter(this));
            ArrayAdapter<FornecedorEquipamento> adapterFornecedor = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, fornecedores);
            adapterFornecedor.setDropDownViewResource(R.layout.layout_item_simples_spinner);
            fornecedorSpinner.setAdapter(adapterFornecedor);
            // The first time, the index of the supplier whose id equals the order's supplier id is
            // used, or 0 when none matches. For example, suppliers with ids 5 and 9 and an order
            // supplier of 9 give position 1.
            if (dadosFechamento.getPosicaoFornecedor() == null) {
                int posicao = 0;
                for (int i = 0; i < fornecedores.size(); i++) {
                    if (fornecedores.get(i).getId().equals(atendimento.getIdFornecedorEquipamento())) {
                        posicao = i;
                        break;
                    }
                }
                dadosFechamento.setPosicaoFornecedor(posicao);
            }
            // The stored position indexes the current supplier list directly and must be lower
            // than its size.
            fornecedorSpinner.setSelection(dadosFechamento.getPosicaoFornecedor());
            fornecedorSelecionado = fornecedores.get(dadosFechamento.getPosicaoFornecedor());
            atualizarBotaoProvisionar();
        } else {
            // Without suppliers, the typed-model row and the provisioning button are hidden, and
            // ativarPlano's model check passes without a model.
            modeloEquipamentoLayout.setVisibility(View.GONE);
            provisionarEquipamento.setVisibility(View.GONE);
        }
        // Saves the supplier position chosen above, along with the rest of the closing data.
        salvarDadosFechamento();
    }

    private void configurarStatusTecnico() {
        statusTecnico = StatusTecnicoRepository.buscar(atendimento.getCodAtendimento());
        if (statusTecnico == null) {
            // A new record is only shown here, not saved. DetailOSActivity saves one on the first
            // opening, so this branch covers the case where none was stored.
            statusTecnico = new StatusTecnicoAtendimento(atendimento.getCodAtendimento(), DataUtil.agora());
        }
        dataHoraChegada.setText(DataUtil.formatarDataHora(statusTecnico.getInicioAtividade()));
        // The stored observation is used only when it is non-blank; otherwise the field keeps its
        // current text.
        obsFechamentoInsCon.setText(dadosFechamento.getObservacao() == null || dadosFechamento.getObservacao().trim().equals("")
                ? obsFechamentoInsCon.getText() : dadosFechamento.getObservacao());
    }

    /**
     * Fills the empty ONU fields from the order, else the activation, else the closing data, and
     * shows the order's box and output.
     */
    private void preencherCamposMapeamento() {
        // Each field is filled only when it is empty, so what the technician typed is kept across
        // onStart and reloads.
        if (qualidadeSinal.getText().toString().trim().isEmpty()) {
            // The order's value comes first, then the activation's, then the closing's. For
            // example, an order signal of null and an activation signal of -18.5 give -18.5.
            qualidadeSinal.setText(primeiro(atendimento.getSinalONT(), ativarPlano.getDadosAtivacao().getSinalColetado(),
                    dadosFechamento.getSinalColetado()));
        }
        if (lacre.getText().toString().trim().isEmpty()) {
            lacre.setText(primeiro(atendimento.getLacre(), ativarPlano.getDadosAtivacao().getLacre(), dadosFechamento.getLacre()));
        }
        if (macOnuText.getText().toString().trim().isEmpty()) {
            macOnuText.setText(primeiro(atendimento.getMac_onu(), ativarPlano.getDadosAtivacao().getMaconu(), dadosFechamento.getMacOnu()));
        }
        if (modeloEquipamento.getText().toString().trim().isEmpty()) {
            // The activation's model object is read directly, while the closing data's model is
            // checked for null before its description is taken.
            modeloEquipamento.setText(primeiro(atendimento.getModeloEquipamento(),
                    ativarPlano.getDadosAtivacao().getModeloEquipamento().getDescricao(),
                    dadosFechamento.getModeloEquipamento() == null ? null : dadosFechamento.getModeloEquipamento().getDescricao()));
        }
        // The box and output texts always come from the order's mapping, and they are overwritten
        // even when they are already filled.
        if (atendimento.getDadosMapeamento() != null) {
            descricaoCaixa.setText(atendimento.getDadosMapeamento().getDescricaoCaixa());
            descricaoSaida.setText(atendimento.getDadosMapeamento().getDescricaoSaida());
        }
    }

    /**
     * Returns the first value that is not blank, untrimmed, or "" when there is none, so callers
     * test the result with isEmpty. For example, primeiro(null, "  ", "x") gives "x"; with a
     * single argument it serves as a blank check.
     */
    private static String primeiro(String... valores) {
        for (String valor : valores) {
            if (valor != null && !valor.trim().isEmpty()) {
                return valor;
            }
        }
        return "";
    }

    /**
     * Whether the box and output still need confirming, as in the fibre installation: without an
     * output reservation, or in a condominium, they count as confirmed; a mapped output already
     * chosen in the activation is confirmed; without mapping the change button adds a box.
     */
    private void atualizarCamposSaida() {
        // An output reservation outside a condominium is the only case where the technician has to
        // confirm the box and output.
        if (atendimento.getReservaSaida() && !atendimento.getEnderecoContrato().isCondominio()) {
            if (atendimento.getDadosMapeamento().getDescricaoCaixa() != null
                    && !atendimento.getDadosMapeamento().getDescricaoCaixa().trim().equals("")
                    && atendimento.getDadosMapeamento().getDescricaoSaida() != null
                    && !atendimento.getDadosMapeamento().getDescricaoSaida().trim().equals("")) {
                // These count as confirmed only when the activation already holds a chosen output
                // id, from an earlier confirmation that was stored. Otherwise the confirm buttons
                // keep the visibility the layout gave them.
                if (ativarPlano.getDadosAtivacao().getIdSaidaCaixaEscolhida() != null) {
                    mostrarCaixaConfirmada(true);
                }
            } else {
                // INVISIBLE keeps their space in the layout. Without a box and output, the change
                // button becomes the way to add one.
                confirmarCaixa.setVisibility(View.INVISIBLE);
                confirmarSaida.setVisibility(View.INVISIBLE);
                alterarCaixa.setText(R.string.adicionar_caixa);
            }
        } else {
            // In a condominium, the mapped output is copied into the activation as the chosen one,
            // so ativarPlano has an output to send.
            if (atendimento.getEnderecoContrato().isCondominio()) {
                ativarPlano.getDadosAtivacao().setIdSaidaCaixaEscolhida(atendimento.getDadosMapeamento().getCodSaida());
                ativarPlano.getDadosAtivacao().setSaidaCaixaEscolhida(atendimento.getDadosMapeamento().getDescricaoSaida());
            }
            // Both flags become true, so caixaOk in ativarPlano passes for these orders.
            mostrarCaixaConfirmada(true);
            alterarCaixa.setVisibility(View.GONE);
        }
    }

    private void mostrarCaixaConfirmada(boolean confirmada) {
        confirmadoCaixa.setVisibility(confirmada ? View.VISIBLE : View.GONE);
        confirmarCaixa.setVisibility(confirmada ? View.GONE : View.VISIBLE);
        confirmadoSaida.setVisibility(confirmada ? View.VISIBLE : View.GONE);
        confirmarSaida.setVisibility(confirmada ? View.GONE : View.VISIBLE);
        // mostrarCaixaConfirmada sets both flags together, while confirmarCaixaEvent and
        // confirmarSaidaEvent each set only one.
        caixaConfirmada = confirmada;
        saidaConfirmada = confirmada;
    }

    /** The provisioning button for suppliers that provision, while the ONU was not provisioned. */
    private void atualizarBotaoProvisionar() {
        // Hidden when no supplier is selected, when the supplier does not provision, or once
        // etapas.getProvisionado() is true.
        provisionarEquipamento.setVisibility(fornecedorSelecionado != null && fornecedorSelecionado.isProvisiona()
                && !etapas.getProvisionado() ? View.VISIBLE : View.GONE);
    }

    /** The server's ONU configuration: with models in use the model comes from a list, not typed. */
    private void verificarUtilizaModeloOnu() {
        // A token call followed by the configuration call. Any failure or empty body leaves the
        // typed-model layout as it is, with utilizaModeloOnu false.
        AutenticacaoApi.obterToken().enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    return;
                }
                OnuApi.buscarConfiguracao(response.body().getToken()).enqueue(new Callback<ConfiguracaoOnuResponse>() {
                    @Override
                    public void onResponse(Call<ConfiguracaoOnuResponse> call, Response<ConfiguracaoOnuResponse> resposta) {
                        // The view null check covers answers that arrive after onDestroy, because
                        // unbind sets the bound fields to null.
                        if (resposta.isSuccessful() && resposta.body() != null && modeloOnuLayout != null) {
                            utilizaModeloOnu = resposta.body().isUtilizaModeloOnu();
                            modeloOnuLayout.setVisibility(utilizaModeloOnu ? View.VISIBLE : View.GONE);
                            modeloEquipamento.setVisibility(utilizaModeloOnu ? View.GONE : View.VISIBLE);
                            // Models are loaded here only when the supplier is already known;
                            // otherwise selecionarFornecedor loads them when a supplier is picked.
                            if (utilizaModeloOnu && fornecedorSelecionado != null) {
                                carregarModelosOnu(fornecedorSelecionado.getDescricao());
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

    /** The supplier's ONU models, when the models are in use; an empty answer keeps the list shown. */
    private void carregarModelosOnu(String fornecedor) {
        // Until the configuration answers, utilizaModeloOnu is false and this returns without a
        // call, which is why verificarUtilizaModeloOnu loads the models itself once it knows.
        if (!utilizaModeloOnu) {
            return;
        }
        AutenticacaoApi.obterToken().enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    return;
                }
                OnuApi.buscarModelos(response.body().getToken(), fornecedor).enqueue(new Callback<RetornoModeloOnu>() {
                    @Override
                    public void onResponse(Call<RetornoModeloOnu> call, Response<RetornoModeloOnu> resposta) {
                        // An empty list, a failed answer, or an unbound spinner leaves the
                        // previous adapter and its items in place.
                        if (resposta.isSuccessful() && resposta.body() != null && !resposta.body().getResposta().isEmpty()
                                && modeloOnuSpinner != null) {
                            ArrayAdapter<ModeloOnu> adapterModeloOnu = new ArrayAdapter<>(FechMigraFibraActivity.this,
                                    R.layout.layout_item_simples_spinner, resposta.body().getResposta());
                            adapterModeloOnu.setDropDownViewResource(R.layout.layout_item_simples_spinner);
                            // A new adapter changes the spinner's items, and the spinner's
                            // listener keeps modeloOnuSelecionado in step with the item selected.
                            modeloOnuSpinner.setAdapter(adapterModeloOnu);
                        }
                    }

                    @Override
                    public void onFailure(Call<RetornoModeloOnu> call, Throwable throwable) {
                    }
                });
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable throwable) {
            }
        });
    }

    /** The supplier goes into the activation's and the closing's model. */
    public void selecionarFornecedor(Integer posicao) {
        dadosFechamento.setPosicaoFornecedor(posicao);
        // The supplier is taken from the spinner's adapter at that position, which is the supplier
        // list built in configurarTiposFechamento.
        fornecedorSelecionado = (FornecedorEquipamento) fornecedorSpinner.getItemAtPosition(posicao);
        if (fornecedorSelecionado != null) {
            carregarModelosOnu(fornecedorSelecionado.getDescricao());
            // The supplier id goes into the activation's model, which the closing data then
            // receives. modeloOk in ativarPlano needs this id.
            ativarPlano.getDadosAtivacao().getModeloEquipamento().setIdFornecedor(fornecedorSelecionado.getId());
            dadosFechamento.setModeloEquipamento(ativarPlano.getDadosAtivacao().getModeloEquipamento());
            salvarAtivarPlano();
            atualizarBotaoProvisionar();
        }
        // The position is saved even when no supplier was found at it.
        salvarDadosFechamento();
    }

    public void selecionarModeloOnu(Integer posicao) {
        // Stays null until the model list has an adapter and an item is selected; ativarPlano
        // reads it when models are in use.
        modeloOnuSelecionado = (ModeloOnu) modeloOnuSpinner.getItemAtPosition(posicao);
    }

    /** Position 1 is the serial; any other the MAC. */
    public void onMacOuSerialSelecionado(Integer posicao) {
        // For example, 0 gives "Mac" and 1 gives "Serial"; ativarPlano and selecionarOnuEvent read
        // this text to choose between the MAC and serial values.
        tipoMacOuSerial = posicao.equals(1) ? "Serial" : "Mac";
        macTextLayout.setVisibility(posicao.equals(1) ? View.GONE : View.VISIBLE);
        serialTextLayout.setVisibility(posicao.equals(1) ? View.VISIBLE : View.GONE);
    }

    /**
     * The binding calls these before each edit, with the text as it was: the stored values follow
     * one edit behind, and the plan activation reads the fields themselves.
     */
    @OnTextChanged(R.id.lacre)
    public void lacreChanged(CharSequence texto) {
        // Blank text is ignored, so clearing the field leaves the last non-blank seal stored. The
        // activation gets the trimmed seal and the closing the raw text.
        if (!texto.toString().trim().isEmpty()) {
            ativarPlano.getDadosAtivacao().setLacre(texto.toString().trim());
            dadosFechamento.setLacre(texto.toString());
        }
    }

    @OnTextChanged(R.id.qualidadeSinal)
    public void qualidadeSinalChanged(CharSequence texto) {
        // Only empty text is skipped; whitespace is stored as it is, and ativarPlano later
        // replaces both stored values with the parsed number.
        if (!texto.toString().isEmpty()) {
            dadosFechamento.setSinalColetado(texto.toString());
            ativarPlano.getDadosAtivacao().setSinalColetado(texto.toString());
        }
    }

    /**
     * The technician's equipment for the movement field and, those with a MAC, for the ONU choice:
     * the list handed in, or the local store (by SAP branch for SAP technicians).
     */
    public void configurarEquipamentos(final PatrimonioTecnico patrimonioTecnico) {
        // The view is null after unbind, in which case only the dialog below is dismissed.
        if (equipamentosAutoComplete != null) {
            List<Equipamento> equipamentos;
            // A list handed in, such as one just loaded by a dispatcher, takes precedence over the
            // local store.
            if (patrimonioTecnico != null && patrimonioTecnico.getEquipamentos() != null) {
                equipamentos = patrimonioTecnico.getEquipamentos();
            } else if (login.getIntegraSap()) {
                equipamentos = EquipamentoRepository.buscarPorTecnicoEFilial(login.getCodTecnico(), atendimento.getFilialSapTecnico());
            } else {
                equipamentos = EquipamentoRepository.buscarPorTecnico(login.getCodTecnico());
            }
            // A new ONU list is built on every call, so selecionarOnuEvent always offers the
            // latest equipment.
            equipamentosOnu = new ArrayList<>();
            for (Equipamento equipamento : equipamentos) {
                // Equipment with a null or blank MAC cannot be chosen as the ONU.
                if (equipamento.getMac() != null && !equipamento.getMac().trim().equals("")) {
                    equipamentosOnu.add(equipamento);
                }
            }
            adapterEquipamentoAutoComplete = new EquipamentosAutoCompleteAdapter(this, android.R.layout.simple_list_item_1, equipamentos);
            equipamentosAutoComplete.setAdapter(adapterEquipamentoAutoComplete);
            // A threshold of 1 shows suggestions after the first typed character.
            equipamentosAutoComplete.setThreshold(1);
            // Picking a suggestion adds it at once, without a separate press of the add button.
            equipamentosAutoComplete.setOnItemClickListener((parent, view, position, id) -> {
                equipamentoTecnicoSelecionado = adapterEquipamentoAutoComplete.getItem(position);
                adicionaEquipamentoEvent();
            });
        }
        // Dismissed in every case, because the equipment load that opened it ends here.
        if (obtendoEquipamentoDialog != null) {
            obtendoEquipamentoDialog.dismiss();
        }
    }

    /** The preview from what is on screen: box, output, ONU, seal, signal and the moved items. */
    public void atualizarPreview() {
        caixaPreview.setText(descricaoCaixa.getText());
        saidaPreview.setText(descricaoSaida.getText());
        // The activation's value is shown first, then the closing's, and an empty text when both
        // are blank.
        macOnuPreview.setText(primeiro(ativarPlano.getDadosAtivacao().getMaconu(), dadosFechamento.getMacOnu()));
        sinalPreview.setText(primeiro(ativarPlano.getDadosAtivacao().getSinalColetado(), dadosFechamento.getSinalColetado()));
        lacrePreview.setText(primeiro(ativarPlano.getDadosAtivacao().getLacre(), dadosFechamento.getLacre()));
        // Shows the YES or NO text according to whether the photos have been sent.
        anexarImagemPreview.setText(etapas.getAnexarImagem() ? ConstanteEnum.SIM.getValor() : ConstanteEnum.NAO.getValor());
        equipamentosPreview.setText(listar(equipamentosMovidos));
        materiaisPreview.setText(listar(materiaisMovidos));
        equipamentosClientePreview.setText(listar(equipamentosClienteMovidos));
        observacaoPreview.setText(obsFechamentoInsCon.getText());
    }

    /**
     * Each item's toString() followed by " \n"; for example, two items give "a \nb \n", and an
     * empty list gives "".
     */
    private static String listar(List<?> itens) {
        String texto = "";
        for (Object item : itens) {
            texto = texto.concat(String.format("%s \n", item.toString()));
        }
        return texto;
    }

    /**
     * The closing type's charged services: on answer the sale serial flag is reset, the available
     * list is refilled in place (the services adapter holds it) and the steps are shown again.
     */
    private void buscarServicos() {
        AutenticacaoApi.obterToken().enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // A failed token call shows the error and leaves the services as they were.
                if (!response.isSuccessful() || response.body() == null) {
                    Functions.alertInfor(drawer, getString(R.string.erro_buscar_servicos));
                    return;
                }
                // fechamentoSelecionado must already be set; selecionarTipoFechamento sets it
                // before calling here.
                BuscaServicosApi.buscarServicos(fechamentoSelecionado.getCodFechamento(), response.body().getToken())
                        .enqueue(new Callback<BuscaServicosResponse>() {
                            @Override
                            public void onResponse(Call<BuscaServicosResponse> call, Response<BuscaServicosResponse> response) {
                                if (response.isSuccessful() && response.body() != null) {
                                    // A new service answer resets the sale-serial step flag.
                                    etapas.setSerialVenda(false);
                                    servicosDisponiveis.clear();
                                    for (Servico servico : response.body().getServicos()) {
                                        // Every service comes back deselected, and
                                        // servicosSelecionados is left as it was.
                                        servico.setSelecionado(false);
                                        servicosDisponiveis.add(servico);
                                    }
                                    // The order's services are replaced in memory; they reach the
                                    // store on the next salvarAtendimento.
                                    atendimento.setServicos(response.body().getServicos());
                                    // Runs again after the answer so the cards reflect the closing
                                    // type together with its new services.
                                    atualizarEtapas();
                                }
                            }

                            @Override
                            public void onFailure(Call<BuscaServicosResponse> call, Throwable throwable) {
                                Functions.alertInfor(drawer, getString(R.string.erro_buscar_servicos));
                            }
                        });
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable throwable) {
                Functions.alertInfor(drawer, getString(R.string.erro_buscar_servicos));
            }
        });
    }

    /**
     * The preview from the stored closing data, once it was filled (after a restart too): the
     * closing type locked, the moved items read back by their codes (the whole items with SAP).
     */
    private void carregarDadosFechamento() {
        // Any failure while reading back is printed and skipped, so the preview below still runs.
        try {
            for (int index = 0; index < atendimento.getFechamentos().size(); index++) {
                if (atendimento.getFechamentos().get(index).getCodFechamento().longValue() == dadosFechamento.getCodFechamento().longValue()) {
                    tipoFechamento.setSelection(index);
                    break;
                }
            }
            // The type spinner is locked in every case, because the closing data has been filled.
            tipoFechamento.setEnabled(false);
            // Without getIntegraSap only codes were stored, so the items are read again from the
            // local store. For example, movements for products 10 and 12 give long[]{10, 12}.
            if (!login.getIntegraSap()) {
                if (dadosFechamento.getMovimentacaoEquipamentos() != null) {
                    long[] codProdutos = new long[dadosFechamento.getMovimentacaoEquipamentos().size()];
                    for (int i = 0; i < codProdutos.length; i++) {
                        codProdutos[i] = dadosFechamento.getMovimentacaoEquipamentos().get(i).getCodProduto();
                    }
                    // This replaces the list reference, and the adapters built earlier see the new
                    // list only after atualizarLista.
                    equipamentosMovidos = EquipamentoRepository.buscarPorCodigos(codProdutos);
                }
                if (dadosFechamento.getMovimentacaoMateriais() != null) {
                    long[] codMateriais = new long[dadosFechamento.getMovimentacaoMateriais().size()];
                    for (int i = 0; i < codMateriais.length; i++) {
                        codMateriais[i] = dadosFechamento.getMovimentacaoMateriais().get(i).getCodMaterial();
                    }
                    materiaisMovidos = MaterialDao.buscarPorCodigos(codMateriais);
                    // Each material gets back its moved quantity from the movement with the same
                    // code.
                    for (Material material : materiaisMovidos) {
                        for (MovimentacaoMaterial movimentacao : dadosFechamento.getMovimentacaoMateriais()) {
                            if (movimentacao.getCodMaterial().longValue() == material.getCodMaterial().longValue()) {
                                material.setQuantidadeMaterial(movimentacao.getQuantidade());
                                break;
                            }
                        }
                    }
                }
            } else {
                // With getIntegraSap the closing data stores the whole items, which are used as
                // they are.
                equipamentosMovidos = dadosFechamento.getEquipamentos();
                materiaisMovidos = dadosFechamento.getMateriais();
                equipamentosClienteMovidos = dadosFechamento.getEquipamentosCliente();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A separate try, so the preview is filled even when reading the items back failed.
        try {
            atualizarPreview();
            // The stored observation replaces the field text that atualizarPreview has just
            // copied.
            observacaoPreview.setText(dadosFechamento.getObservacao());
            // When the customer's items were not restored as objects, the preview lists their
            // product codes, one per line.
            if (!login.getIntegraSap() && equipamentosClienteMovidos.isEmpty() && dadosFechamento.getMovimentacaoEquipamentosCliente() != null) {
                String equiCli = "";
                for (MovimentacaoEquipamento equipamento : dadosFechamento.getMovimentacaoEquipamentosCliente()) {
                    equiCli = equiCli.concat(String.format("%s \n", equipamento.getCodProduto()));
                }
                equipamentosClientePreview.setText(equiCli);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The preview card as the last step: its button sends the closing. */
    public void configurarBotaoFinalizar() {
        // The preview is rebuilt from the store first, so the final card shows what will be sent.
        carregarDadosFechamento();
        mostrarPreviewFinal();
    }

    private void mostrarPreviewFinal() {
        // setOnClickListener replaces the listener ButterKnife bound to this button, so from here
        // on it sends the closing without the confirmation dialog.
        MigracaoFibraCards.setPreviewButtonText(getString(R.string.finalziar_atendimento));
        avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
        avancarPreviewFechamento.setOnClickListener(v -> enviarFechamento());
        voltarPreviewFechamento.setVisibility(View.GONE);
        // Of the 13 arguments only the eleventh, the preview card, is visible.
        MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
    }

    /**
     * A closing type picked: its position is kept, its services asked for, the box and output
     * checked again and the box part of the mapping shown only when the type validates mapping.
     */
    public void selecionarTipoFechamento(Integer posicao) {
        // The position is saved first, so a restart finds the chosen type even if the steps below
        // fail.
        posicaoFechamento = posicao;
        dadosFechamento.setPosicaoTipoFechamento(posicao);
        salvarDadosFechamento();
        // The closing is matched by its description, and the first closing with that text is
        // chosen.
        String tipo = tipoFechamento.getItemAtPosition(posicao).toString();
        for (Fechamento fechamento : atendimento.getFechamentos()) {
            if (fechamento.getDescricaoFechamento().equals(tipo)) {
                fechamentoSelecionado = fechamento;
                break;
            }
        }
        // The activation is tied to the chosen closing before any activation can be sent.
        ativarPlano.getDadosAtivacao().setIdFechamento(fechamentoSelecionado.getCodFechamento());
        // Asynchronous; its answer calls atualizarEtapas again, after the synchronous call below.
        buscarServicos();
        // Box and output confirmation is re-evaluated for the new type before the steps are shown.
        atualizarCamposSaida();
        atualizarEtapas();
        // Closing types without mapping validation hide the box part, and ativarPlano's caixaOk
        // then passes for them.
        dadosMapeamento.setVisibility(fechamentoSelecionado.getValidaMapeamento() ? View.VISIBLE : View.GONE);
    }

    /**
     * Which of the 13 cards shows, as in the radio migration: 1 mapping (box, output, ONU) while
     * the plan is not active, 2 connection check (suppliers that provision), 3 images, 4-9 the
     * movements, 10 observation, 11 preview, 12 signature, 13 signed order. Closing types without
     * stock movement go from observation to images (when required) and the preview.
     */
    private void atualizarEtapas() {
        // A closing whose code is -100 shows no card at all.
        if (fechamentoSelecionado.getCodFechamento() == -100) {
            MigracaoFibraCards.hideAllCards();
            return;
        }
        // A signed order shows only the signed-order card, whatever else is stored.
        if (etapas.getOsAssinada()) {
            MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE);
            return;
        }
        if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
            voltarObservacaoFechamento.setVisibility(View.VISIBLE);
            // Once the closing has been stored, the screen returns either to the signature or to
            // the final preview, never to the earlier cards.
            if (etapas.getFechamento()) {
                carregarDadosFechamento();
                if (fechamentoSelecionado.getAssinaturaDigitalObrigatoria() && !etapas.getAssinatura()) {
                    // The signature is not requested again while a signing is in progress or one
                    // is already on file.
                    if (!assinaturaAtiva && !assinado) {
                        AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
                    }
                    MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE);
                } else {
                    mostrarPreviewFinal();
                }
                return;
            }
            voltarImagem.setVisibility(View.GONE);
            // The plan counts as active when the contract is HABILITADO or when the step flag is
            // set; otherwise only the mapping card shows.
            if ((atendimento.getStatusContrato() != null && atendimento.getStatusContrato().equals(StatusContratoEnum.HABILITADO.getValor()))
                    || etapas.getAtivarPlano()) {
                // The in-memory flags are checked in this order: photos, then customer equipment,
                // then a barcode read for the move list.
                if (tirandoFoto) {
                    mostrarCardImagens();
                } else if (movimentandoEquipamentoCliente) {
                    // The ninth card is the customer-equipment card.
                    MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else if (lendoCodigoBarras) {
                    // The fifth card is the equipment move list.
                    MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else if (fornecedorSelecionado != null && fornecedorSelecionado.isProvisiona() && !conexaoVerificada) {
                    // Suppliers that provision: the technician checks the customer's connection first.
                    errorConexaoLabel.setVisibility(View.GONE);
                    // The connection card opens in its initial state, with the test layout shown
                    // and the errors and retry hidden.
                    errorVerificaConexao.setVisibility(View.GONE);
                    testeConexaoLayout.setVisibility(View.VISIBLE);
                    verficarNovamente.setVisibility(View.GONE);
                    MigracaoFibraCards.applyCardVisibility(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else if (!etapas.getAnexarImagem() && fechamentoSelecionado.getImagensConclusaoVisita()) {
                    // Images that are required and not yet sent come before the movement cards.
                    mostrarCardImagens();
                } else {
                    mostrarProximaEtapa();
                }
            } else {
                // The plan is not active, so only the mapping card shows.
                MigracaoFibraCards.applyCardVisibility(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
            }
            // The preview button's label and icon return to the forward state; its click listener
            // is not changed here.
            MigracaoFibraCards.setPreviewButtonText(getString(R.string.avancar));
            avancarPreviewFechamento.setCompoundDrawables(null, null, getDrawable(R.drawable.icone_botao_prosseguir_24px), null);
        } else {
            // Closing types without movement go back to the observation card from the images, and
            // they have no way back from the observation card.
            voltarImagem.setVisibility(View.VISIBLE);
            voltarObservacaoFechamento.setVisibility(View.GONE);
            if (!etapas.getFechamento()) {
                if (tirandoFoto) {
                    mostrarCardImagens();
                } else {
                    // Without photos pending, the first card is the observation card.
                    MigracaoFibraCards.showCard(MigracaoFibraCards.MigracaoFibraCardStep.ObservacaoFechamento.getValue());
                }
                // For these types the preview's button is labelled as the final step.
                MigracaoFibraCards.setPreviewButtonText(getString(R.string.finalziar_atendimento));
                avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
            } else {
                carregarDadosFechamento();
                mostrarPreviewFinal();
            }
        }
    }

    private void mostrarCardImagens() {
        // Only the third card, the images, is visible.
        MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE,
                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
    }

    private void mostrarCardObservacao() {
        MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
    }

    /**
     * The preview texts are refreshed before the card appears.
     */
    private void mostrarCardPreview() {
        atualizarPreview();
        MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
    }

    private void configurarListas() {
        // Each adapter gets the screen as its callback, and it holds the list instance that exists
        // when configurarListas runs.
        equipamentosLista.setAdapter(new EquipamentosListaAdapter(equipamentosMovidos, this));
        equipamentosLista.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        materiaisLista.setAdapter(new MateriaisListaAdapter(materiaisMovidos, this));
        materiaisLista.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        equipamentosClienteLista.setAdapter(new EquipamentoClienteAdapter(equipamentosClienteMovidos, this));
        equipamentosClienteLista.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    @OnClick(R.id.confirmarCaixa)
    public void confirmarCaixaEvent() {
        // A blank box description shows a message instead of the confirmation.
        if (!atendimento.getDadosMapeamento().getDescricaoCaixa().trim().equals("")) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.confirma_caixa))
                    .setMessage(String.format("Confirma que a caixa escolhida é: '%s'", atendimento.getDadosMapeamento().getDescricaoCaixa()))
                    .setPositiveButton(getString(R.string.confirmar), (dialog, which) -> {
                        // Only the box flag is set; the activation is written when the output is
                        // confirmed.
                        confirmadoCaixa.setVisibility(View.VISIBLE);
                        confirmarCaixa.setVisibility(View.GONE);
                        caixaConfirmada = true;
                    })
                    .setNegativeButton(getString(R.string.cancelar), null)
                    .show();
        } else {
            Functions.alertInfor(drawer, getString(R.string.validar_caixa_msg));
        }
    }

    /** Confirming the output also records it and its box in the activation. */
    @OnClick(R.id.confirmarSaida)
    public void confirmarSaidaEvent() {
        if (!atendimento.getDadosMapeamento().getDescricaoSaida().trim().equals("")) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.confirmacao_saida))
                    .setMessage(String.format("Confirma que a saida escolhida é: '%s'", atendimento.getDadosMapeamento().getDescricaoSaida()))
                    .setPositiveButton(getString(R.string.confirmar), (dialog, which) -> {
                        confirmadoSaida.setVisibility(View.VISIBLE);
                        confirmarSaida.setVisibility(View.GONE);
                        // Confirming the output records the mapped output, its description and the
                        // box description in the activation.
                        ativarPlano.getDadosAtivacao().setIdSaidaCaixaEscolhida(atendimento.getDadosMapeamento().getCodSaida());
                        ativarPlano.getDadosAtivacao().setSaidaCaixaEscolhida(atendimento.getDadosMapeamento().getDescricaoSaida());
                        ativarPlano.getDadosAtivacao().setDescricaoCaixaEscolhida(atendimento.getDadosMapeamento().getDescricaoCaixa());
                        // The mapping's component, port and location ids are copied only when
                        // isIntegraConnectMaster() is true.
                        if (atendimento.getDadosMapeamento().isIntegraConnectMaster()) {
                            ativarPlano.getDadosAtivacao().setIdComponenteCM(atendimento.getDadosMapeamento().getIdComponenteCM());
                            ativarPlano.getDadosAtivacao().setIdPortaComponenteCM(atendimento.getDadosMapeamento().getIdPortaComponenteCM());
                            ativarPlano.getDadosAtivacao().setIdLocationCM(atendimento.getDadosMapeamento().getIdLocationCM());
                        }
                        // Saved at once, before the output flag is set.
                        salvarAtivarPlano();
                        saidaConfirmada = true;
                    })
                    .setNegativeButton(getString(R.string.cancelar), null)
                    .show();
        } else {
            // A blank output is handled with a message pointing to the change-box action.
            Functions.alertInfor(drawer, "Não possui Saida, Adicione uma saida no Alterar Caixa.");
        }
    }

    /** The boxes near the contract's address, to change (or add) the order's box and output. */
    @OnClick(R.id.alterarCaixa)
    public void alterarCaixaEvent() {
        carregandoCaixaDialog.show();
        // The request carries the contract's latitude and longitude, the contract type and the
        // condominium value.
        BuscaServicosApi.buscarCaixas(new CaixaRequest(login, atendimento.getEnderecoContrato().getLatitude(),
                atendimento.getEnderecoContrato().getLongitude(), atendimento.getIdTipoContrato(), atendimento.getCondominioCM()))
                .enqueue(new Callback<CaixasApi>() {
                    @Override
                    public void onResponse(Call<CaixasApi> call, Response<CaixasApi> response) {
                        // The loading dialog is dismissed on every path, success or failure.
                        carregandoCaixaDialog.dismiss();
                        // An empty box list counts as no answer.
                        if (response.isSuccessful() && response.body() != null && !response.body().getCaixas().isEmpty()) {
                            caixas = response.body().getCaixas();
                            exibirDialogAlterarCaixa();
                        } else {
                            // A successful answer with no boxes gives the "no box nearby" message;
                            // any other answer gives the "could not get boxes" message.
                            Functions.alertInfor(drawer, getString(response.isSuccessful()
                                    ? R.string.nao_ha_caixa_disponivel_proxima : R.string.nao_foi_possivel_obter_caixas));
                        }
                    }

                    @Override
                    public void onFailure(Call<CaixasApi> call, Throwable throwable) {
                        carregandoCaixaDialog.dismiss();
                        Functions.alertInfor(drawer, getString(R.string.nao_foi_possivel_obter_caixas));
                    }
                });
    }

    /**
     * The box, its output and the reason: a wrong seal (ERRO) asks for the seal found, a box in
     * need of maintenance (MANUTENCAO) is reported first, any other reason changes at once.
     */
    private void exibirDialogAlterarCaixa() {
        // The dialog is inflated again on every call. Its spinners write caixaSelecionada and
        // saidaSelecionada, which confirmarAlteracaoCaixa then reads.
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_alterar_caixa, null);
        Spinner caixaNova = layout.findViewById(R.id.caixaNova);
        Spinner saidaNova = layout.findViewById(R.id.saidaNova);
        Spinner motivo = layout.findViewById(R.id.motivo);
        EditText lacreNovo = layout.findViewById(R.id.lacre);
        EditText manutencao = layout.findViewById(R.id.manutencao);
        TextInputLayout manutencaoLabel = layout.findViewById(R.id.manutencaoLabel);
        TextInputLayout lacreLabel = layout.findViewById(R.id.lacreLabel);
        Button alterar = layout.findViewById(R.id.alterar);
        Button reportar = layout.findViewById(R.id.reportar);
        ProgressBar reportarProgress = layout.findViewById(R.id.reportarProgress);
        // Both extra fields stay hidden until a reason needs them.
        manutencaoLabel.setVisibility(View.GONE);
        lacreLabel.setVisibility(View.GONE);
        ArrayAdapter<Caixa> adapterCaixa = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, caixas);
        adapterCaixa.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        caixaNova.setAdapter(adapterCaixa);
        caixaNova.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a box replaces the output list with that box's outputs.
                caixaSelecionada = caixas.get(position);
                ArrayAdapter<Saida> adapterSaida = new ArrayAdapter<>(FechMigraFibraActivity.this,
                        R.layout.layout_item_simples_spinner, caixaSelecionada.getSaidas());
                adapterSaida.setDropDownViewResource(R.layout.layout_item_simples_spinner);
                saidaNova.setAdapter(adapterSaida);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        saidaNova.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The output is read from the selected box's outputs at the same position.
                saidaSelecionada = caixaSelecionada.getSaidas().get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        lacreNovo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing a seal shows the change button, and clearing it hides the button again.
                // This listener and the reason listener both set the button, and the later event
                // wins.
                alterar.setVisibility(s.toString().trim().equals("") ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // With an empty list no reason is ever selected, and justificativaSelecionada keeps its
        // earlier value, which is null the first time.
        ArrayAdapter<Justificativa> adapterMotivo = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, justificativas);
        adapterMotivo.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        motivo.setAdapter(adapterMotivo);
        motivo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                justificativaSelecionada = justificativas.get(position);
                boolean erro = justificativaSelecionada.getTipo().equals(ConstanteEnum.ERRO.getValor());
                boolean manutencaoCaixa = justificativaSelecionada.getTipo().equals(ConstanteEnum.MANUTENCAO.getValor());
                lacreLabel.setVisibility(erro ? View.VISIBLE : View.GONE);
                manutencaoLabel.setVisibility(manutencaoCaixa ? View.VISIBLE : View.GONE);
                reportar.setVisibility(manutencaoCaixa ? View.VISIBLE : View.GONE);
                // ERRO waits for a seal to be typed and MANUTENCAO for a report, so the change
                // button starts hidden for both; any other reason allows the change at once.
                alterar.setVisibility(erro || manutencaoCaixa ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        Dialog dialog = new Dialog(this);
        dialog.setContentView(layout);
        // Not cancelable, so only the cancel button or a completed change closes the dialog.
        dialog.setCancelable(false);
        alterar.setOnClickListener(v -> confirmarAlteracaoCaixa(lacreNovo, manutencao, dialog));
        layout.findViewById(R.id.cancelar).setOnClickListener(v -> dialog.dismiss());
        // The report button on this screen uses a lambda, not ReportarCaixaListener.
        reportar.setOnClickListener(v -> reportarProblemaCaixa(manutencao, reportarProgress, reportar, layout, alterar, motivo));
        // An AssertionError is thrown when the dialog has no window.
        if (dialog.getWindow() == null) {
            throw new AssertionError();
        }
        dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.cinza_translucido));
        Point tamanho = new Point();
        getWindowManager().getDefaultDisplay().getSize(tamanho);
        // The dialog window takes the full display size.
        dialog.getWindow().setLayout(tamanho.x, tamanho.y);
        dialog.show();
    }

    /**
     * The chosen box and output become the order's mapping, the reason goes with the activation,
     * and both must be confirmed again.
     */
    private void confirmarAlteracaoCaixa(EditText lacreNovo, EditText manutencao, Dialog dialog) {
        // A box and an output must both have been selected in the dialog before the change is
        // applied.
        atendimento.getDadosMapeamento().setCodCaixa(caixaSelecionada.getCodCaixa());
        atendimento.getDadosMapeamento().setDescricaoCaixa(caixaSelecionada.getDescricaoCaixa());
        atendimento.getDadosMapeamento().setCodSaida(saidaSelecionada.getCodSaida());
        atendimento.getDadosMapeamento().setDescricaoSaida(saidaSelecionada.getDescricaoSaida());
        atendimento.getDadosMapeamento().setNumeroPorta(saidaSelecionada.getNumeroPorta());
        // Without isIntegraConnectMaster the activation's component ids are cleared, so no ids
        // from the old box are sent.
        if (atendimento.getDadosMapeamento().isIntegraConnectMaster()) {
            atendimento.getDadosMapeamento().setIdComponenteCM(caixaSelecionada.getCodCaixa());
            atendimento.getDadosMapeamento().setIdLocationCM(caixaSelecionada.getIdLocationCM());
            atendimento.getDadosMapeamento().setIdPortaComponenteCM(saidaSelecionada.getCodSaida());
        } else {
            ativarPlano.getDadosAtivacao().setIdLocationCM(null);
            ativarPlano.getDadosAtivacao().setIdComponenteCM(null);
            ativarPlano.getDadosAtivacao().setIdPortaComponenteCM(null);
        }
        String tipo = justificativaSelecionada.getTipo();
        // The text is the reason's description, " - ", and a suffix. For the ERRO type with seal
        // 123 the suffix is "Lacre Errado: 123"; for MANUTENCAO it is the maintenance text;
        // otherwise it is the type itself.
        justificativaAlteracao = justificativaSelecionada.getDescricao() + " - "
                + (tipo.equals(ConstanteEnum.ERRO.getValor()) ? "Lacre Errado: " + lacreNovo.getText().toString()
                : tipo.equals(ConstanteEnum.MANUTENCAO.getValor()) ? manutencao.getText().toString() : tipo);
        ativarPlano.getDadosAtivacao().setJustificativaAlteracao(justificativaAlteracao);
        // Clearing the chosen output means caixaOk in ativarPlano fails until the new box and
        // output have been confirmed.
        ativarPlano.getDadosAtivacao().setIdSaidaCaixaEscolhida(null);
        ativarPlano.getDadosAtivacao().setSaidaCaixaEscolhida(null);
        ativarPlano.getDadosAtivacao().setDescricaoCaixaEscolhida(null);
        salvarAtendimento();
        salvarAtivarPlano();
        // Both confirm buttons return and both flags become false.
        mostrarCaixaConfirmada(false);
        // The box and output texts come from the new mapping; the ONU fields are filled only where
        // they are empty.
        preencherCamposMapeamento();
        dialog.dismiss();
    }

    /** The maintenance the box needs, sent to the monitoring team from the change-box dialog. */
    private void reportarProblemaCaixa(EditText manutencao, ProgressBar reportarProgress, Button reportar, View layout,
                                       Button alterar, Spinner motivo) {
        if (!manutencao.getText().toString().trim().equals("")) {
            reportarProgress.setVisibility(View.VISIBLE);
            // The button is disabled while the report is being sent.
            reportar.setEnabled(false);
            // The message uses the order's current mapping, the box that is being reported,
            // together with the technician's name, user and the current time.
            String mensagem = FechamentoRegras.montarMensagemManutencao(atendimento.getDadosMapeamento().getCodCaixa(),
                    atendimento.getDadosMapeamento().getDescricaoCaixa(), atendimento.getDadosMapeamento().getCodSaida(),
                    atendimento.getDadosMapeamento().getDescricaoSaida(), manutencao.getText().toString(),
                    login.getNomeTecnico(), login.getUsuario(), DataUtil.agora());
            ReclamacaoCaixa reclamacao = new ReclamacaoCaixa(login, mensagem, login.getCodTecnico(),
                    atendimento.getDadosMapeamento().getCodSaida(), atendimento.getIdTecnologia());
            // AtivacaoDispatcher receives the dialog's views so it can update them when the report
            // finishes.
            AtivacaoDispatcher.reportarCaixa(layout, reportar, alterar, reclamacao, motivo, manutencao, reportarProgress);
        } else {
            // An empty maintenance text shows a message on the dialog's layout.
            Functions.alertInfor(layout, getString(R.string.motivo_manutencao));
        }
    }

    /** One of the technician's equipment with a MAC as the ONU: its MAC and serial fill the fields. */
    @OnClick(R.id.selecionarOnu)
    public void selecionarOnuEvent() {
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_selecionar_onu, null);
        RecyclerView lista = layout.findViewById(R.id.listOnu);
        Dialog dialog = new Dialog(this);
        dialog.setContentView(layout);
        dialog.setCancelable(false);
        // The previous choice is passed in, so it is marked when the list opens.
        lista.setAdapter(new OnuRecyclerAdapter(equipamentosOnu, this, onuSelecionada));
        lista.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        lista.scrollToPosition(posicaoOnu);
        layout.findViewById(R.id.cancelar).setOnClickListener(v -> dialog.dismiss());
        layout.findViewById(R.id.confirmar).setOnClickListener(v -> {
            OnuRecyclerAdapter adapter = (OnuRecyclerAdapter) lista.getAdapter();
            // Confirming with nothing selected only closes the dialog.
            if (adapter.getOnuSelecionada() != null) {
                onuSelecionada = adapter.getOnuSelecionada();
                posicaoOnu = adapter.getPosicaoSelecionada();
                // Hyphens and spaces become colons; for example, "AA-BB-CC-DD-EE-FF" becomes
                // "AA:BB:CC:DD:EE:FF".
                macOnuText.setText(onuSelecionada.getMac().replace("-", ":").replace(" ", ":"));
                serialOnuText.setText(onuSelecionada.getSerialNumber());
                // The activation gets the raw MAC or the serial, depending on the current mode.
                // ativarPlano later reads the fields again and overwrites this value.
                ativarPlano.getDadosAtivacao().setMaconu(tipoMacOuSerial.equals("Mac") ? onuSelecionada.getMac() : onuSelecionada.getSerialNumber());
                salvarAtivarPlano();
            }
            dialog.dismiss();
        });
        dialog.show();
    }

    /** Reads the ONU's MAC from its barcode into the MAC field (see onActivityResult). */
    @OnClick(R.id.abrirLeitorCodBarras)
    public void abrirLeitorEvent() {
        // lendoCodigoBarras is not set, so the result goes into the MAC field only while
        // dadosMapeamentoVisivel is true.
        LeitorCodigoBarras.iniciarLeitura(this);
    }

    /** Yes provisions the ONU (the mapping must be complete); no records that it was declined. */
    @OnClick(R.id.provisionarEquipamento)
    public void provisionarEquipamentoEvent() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.atencao)
                .setMessage(R.string.voce_deseja_realizar_provisionamento)
                .setPositiveButton(R.string.sim, (dialog, which) -> ativarPlano(true))
                .setNegativeButton(R.string.n_o, (dialog, which) -> {
                    // Declining is stored, so avancarDadosMapeamentoEvent can offer activation
                    // without provisioning.
                    etapas.setNaoProvisionado(true);
                    salvarEtapas();
                })
                .show();
    }

    /**
     * Leaves the mapping card by activating the plan. A supplier that provisions needs the ONU
     * provisioned, or its provisioning declined and the activation confirmed without it.
     */
    @OnClick(R.id.avancarDadosMapeamento)
    public void avancarDadosMapeamentoEvent() {
        if (fornecedorSelecionado != null && fornecedorSelecionado.isProvisiona()) {
            // After provisioning, the plan is activated without asking again.
            if (etapas.getProvisionado()) {
                ativarPlano(false);
            } else if (etapas.getNaoProvisionado()) {
                // After a decline, the technician confirms activation without provisioning;
                // choosing no asks the provisioning question again.
                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(R.string.atencao)
                        .setMessage(R.string.ativar_plano_sem_provisionamento)
                        .setPositiveButton(R.string.sim, (dialog, which) -> ativarPlano(false))
                        .setNegativeButton(R.string.n_o, (dialog, which) -> provisionarEquipamentoEvent())
                        .show();
            } else {
                // Neither provisioned nor declined: the mapping card cannot be left.
                Functions.alertInfor(drawer, getString(R.string.provisionar_equipamento_primeiro));
            }
        } else {
            ativarPlano(false);
        }
    }

    /**
     * Copies the mapping card into the activation and checks it is complete (box and output
     * confirmed when the order reserves an output and the type validates mapping; signal, seal,
     * ONU; model and supplier when the order has suppliers). Then provisions the ONU, or sends the
     * activation. The signal is kept negative.
     */
    private void ativarPlano(boolean isProvisionar) {
        // The fields are copied before validation, so a failed check still leaves the typed values
        // in the activation, unsaved.
        ativarPlano.getDadosAtivacao().setLacre(lacre.getText().toString().trim());
        ativarPlano.getDadosAtivacao().setMaconu(tipoMacOuSerial.equals("Mac")
                ? macOnuText.getText().toString().trim() : serialOnuText.getText().toString().trim());
        ativarPlano.getDadosAtivacao().setSinalColetado(qualidadeSinal.getText().toString().trim());
        // With models in use, the description comes from the list, or is null when nothing is
        // selected, which makes modeloOk fail; otherwise it is the typed text.
        ativarPlano.getDadosAtivacao().getModeloEquipamento().setDescricao(utilizaModeloOnu
                ? (modeloOnuSelecionado == null ? null : modeloOnuSelecionado.getDescricao())
                : modeloEquipamento.getText().toString().trim());
        // For reserved outputs outside a condominium, the mapped output is copied as the chosen
        // one before caixaOk reads it, so the two confirmation flags decide.
        if (!atendimento.getEnderecoContrato().isCondominio() && atendimento.getReservaSaida()) {
            ativarPlano.getDadosAtivacao().setSaidaCaixaEscolhida(atendimento.getDadosMapeamento().getDescricaoSaida());
            ativarPlano.getDadosAtivacao().setIdSaidaCaixaEscolhida(atendimento.getDadosMapeamento().getCodSaida());
            ativarPlano.getDadosAtivacao().setDescricaoCaixaEscolhida(atendimento.getDadosMapeamento().getDescricaoCaixa());
        }
        ativarPlano.getDadosAtivacao().setIdFechamento(fechamentoSelecionado.getCodFechamento());
        ativarPlano.getDadosAtivacao().setCodAtendimento(atendimento.getCodAtendimento());
        // For example, a reserved output with mapping validation outside a condominium, with the
        // box confirmed and the output not confirmed, gives false and shows the alert.
        boolean caixaOk = !atendimento.getReservaSaida() || !fechamentoSelecionado.getValidaMapeamento()
                || atendimento.getEnderecoContrato().isCondominio()
                || (ativarPlano.getDadosAtivacao().getIdSaidaCaixaEscolhida() != null && caixaConfirmada && saidaConfirmada);
        // When the order has suppliers, the model needs a non-blank description and a supplier id.
        boolean modeloOk = atendimento.getFornecedorEquipamentos() == null || atendimento.getFornecedorEquipamentos().isEmpty()
                || (!primeiro(ativarPlano.getDadosAtivacao().getModeloEquipamento().getDescricao()).isEmpty()
                && ativarPlano.getDadosAtivacao().getModeloEquipamento().getIdFornecedor() != null);
        if (!caixaOk || !modeloOk || primeiro(ativarPlano.getDadosAtivacao().getSinalColetado()).isEmpty()
                || primeiro(ativarPlano.getDadosAtivacao().getLacre()).isEmpty()
                || primeiro(ativarPlano.getDadosAtivacao().getMaconu()).isEmpty()) {
            Functions.alertInfor(drawer, "Você deve fornecer todas as informações.");
            return;
        }
        String sinal;
        try {
            // The text is stripped of hyphens, commas become dots, and the number is stored
            // negated. For example, "-18,5" becomes "18.5", then 18.5, then "-18.5"; "18" gives
            // "-18.0"; "0" gives "-0.0". Text that is not a number stops here with nothing saved.
            sinal = String.format("%s", Math.abs(Double.parseDouble(qualidadeSinal.getText().toString().replaceAll("-", "").replace(",", "."))) * -1.0);
        } catch (NumberFormatException e) {
            Functions.alertInfor(drawer, "Informe o sinal em número.");
            return;
        }
        // The normalized signal replaces the raw value in both the activation and the closing.
        ativarPlano.getDadosAtivacao().setSinalColetado(sinal);
        dadosFechamento.setSinalColetado(sinal);
        dadosFechamento.setMacOnu(ativarPlano.getDadosAtivacao().getMaconu());
        dadosFechamento.setLacre(ativarPlano.getDadosAtivacao().getLacre());
        dadosFechamento.setModeloEquipamento(ativarPlano.getDadosAtivacao().getModeloEquipamento());
        // The output and component ids go into the closing only for reserved outputs on closing
        // types that validate mapping.
        if (atendimento.getReservaSaida() && fechamentoSelecionado.getValidaMapeamento()) {
            if (atendimento.getDadosMapeamento().isIntegraConnectMaster()) {
                dadosFechamento.setIdLocationCM(atendimento.getDadosMapeamento().getIdLocationCM());
                dadosFechamento.setIdComponenteCM(atendimento.getDadosMapeamento().getIdComponenteCM());
                dadosFechamento.setIdPortaComponenteCM(atendimento.getDadosMapeamento().getIdPortaComponenteCM());
            }
            dadosFechamento.setCodSaida(atendimento.getDadosMapeamento().getCodSaida());
        }
        atendimento.setMac_onu(dadosFechamento.getMacOnu());
        // The reason for a box change fills only an empty reason and never replaces an existing
        // one.
        if (primeiro(ativarPlano.getDadosAtivacao().getJustificativaAlteracao()).isEmpty()) {
            ativarPlano.getDadosAtivacao().setJustificativaAlteracao(justificativaAlteracao);
        }
        // All four records are saved before any network step, so a restart keeps the mapping.
        salvarEtapas();
        salvarDadosFechamento();
        salvarAtivarPlano();
        salvarAtendimento();
        if (isProvisionar) {
            // The provisioning dialog receives the order's data, the selected supplier's equipment
            // type, the box code and the model choice.
            RealizaProvisionamento.newInstance(this, atendimento.getCodAtendimento(), atendimento.getNomeCliente(),
                    atendimento.getWifiUsuario(), atendimento.getWifiSenha(), false, fornecedorSelecionado.getTipoEquipamento(),
                    atendimento.getFornecedorEquipamentos(), atendimento.getCodContrato(),
                    atendimento.getEnderecoContrato().getIdCidade(), atendimento.getDadosMapeamento().getCodCaixa(),
                    modeloOnuSelecionado, utilizaModeloOnu).show(getSupportFragmentManager(), "");
        } else {
            // AtivacaoDispatcher, set up in onStart by inicializar, sends the activation.
            AtivacaoDispatcher.ativarPlano(this, login);
        }
    }

    /**
     * The customer's connection must answer: on the customer's Wi-Fi the server's version is asked;
     * once it answers the images come first while not sent, else the movements. Without it the
     * error and the retry show.
     */
    @OnClick(R.id.avancarTesteConexao)
    public void avancarTesteConexaoEvent() {
        // Off Wi-Fi the check is refused at once.
        if (!Functions.isConectadoWifi(this)) {
            Functions.DialogPers(this, "Você deve estar conectado no WiFi para poder continuar.", "OK");
            return;
        }
        verificandoConexaoDialog.show();
        // Any HTTP answer counts as reached, because only a transport failure leads to onFailure.
        VersaoApi.buscarVersao().enqueue(new Callback<Versao>() {
            @Override
            public void onResponse(Call<Versao> call, Response<Versao> response) {
                verificandoConexaoDialog.dismiss();
                // The flag is kept only in memory, so a new instance of the screen asks for the
                // connection check again.
                conexaoVerificada = true;
                if (etapas.getAnexarImagem()) {
                    mostrarProximaEtapa();
                } else {
                    // Without images sent, the image card comes next and its back button is
                    // hidden.
                    voltarImagem.setVisibility(View.GONE);
                    mostrarCardImagens();
                }
            }

            @Override
            public void onFailure(Call<Versao> call, Throwable t) {
                verificandoConexaoDialog.dismiss();
                testeConexaoLayout.setVisibility(View.GONE);
                errorConexaoLabel.setVisibility(View.VISIBLE);
                errorVerificaConexao.setVisibility(View.VISIBLE);
                // The throwable's message is shown as the error text.
                errorVerificaConexao.setText(t.getMessage());
                verficarNovamente.setVisibility(View.VISIBLE);
            }
        });
    }

    @OnClick(R.id.verficarNovamente)
    public void verificarNovamenteEvent() {
        // Returns the connection card to its initial state for another try.
        testeConexaoLayout.setVisibility(View.VISIBLE);
        errorConexaoLabel.setVisibility(View.GONE);
        errorVerificaConexao.setVisibility(View.GONE);
        verficarNovamente.setVisibility(View.GONE);
    }

    @OnClick(R.id.voltarImagem)
    public void voltarImagemEvent() {
        // Only the tenth card, the observation, becomes visible, and the photo flag is cleared.
        MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
        tirandoFoto = false;
    }

    @OnClick(R.id.avancarImagem)
    public void avancarImagemEvent() {
        // Every required type must appear among the attached types.
        boolean permitido = ImagemUtil.possuiTiposObrigatorios(fechamentoSelecionado.getImagensFechamento(), tiposImagensAnexadas);
        if (fechamentoSelecionado.getImagensConclusaoVisita() && permitido) {
            // Photos are sent while the forward button is hidden and the progress dialog shows;
            // what follows depends on SapDispatcher.enviarImagens.
            if (fotosFechamento.size() > 0) {
                avancarImagem.setVisibility(View.GONE);
                anexarImagemDialog.show();
                SapDispatcher.enviarImagens(this, login, atendimento, fotosFechamento);
            } else {
                // Required images with no photos attached reach here only when the closing lists
                // no required type.
                mostrarProximaEtapa();
            }
        } else if (fechamentoSelecionado.getImagensConclusaoVisita() && !permitido) {
            // Required types are missing, so nothing moves on.
            Functions.alertInfor(drawer, getString(R.string.voce_deve_todos_tipos_imagens));
        } else if (!fechamentoSelecionado.getImagensConclusaoVisita() && fotosFechamento.size() > 0) {
            // Optional images that were attached are still sent.
            avancarImagem.setVisibility(View.GONE);
            anexarImagemDialog.show();
            SapDispatcher.enviarImagens(this, login, atendimento, fotosFechamento);
        } else if (!fechamentoSelecionado.getImagensConclusaoVisita()) {
            // Without required images or photos, the flow goes to the movements, or straight to
            // the preview for types that do not allow movement.
            tirandoFoto = false;
            if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
                mostrarProximaEtapa();
            } else {
                atualizarPreview();
                MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
            }

        } else {
            atualizarPreview();
            MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
        }
    }

    @OnClick(R.id.voltarEquipamento)
    public void voltarEquipamentoEvent() {
        // Leaving the equipment card ends the barcode mode for the move list.
        lendoCodigoBarras = false;
        // With OPCIONAL, the back button returns to the equipment yes/no card. Otherwise
        // mostrarImagens shows the image card only when images are required and unsent, and in
        // other cases the cards stay as they are.
        if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            mostrarImagens();
        }
    }

    @OnClick(R.id.avancarEquipamento)
    public void avancarEquipamentoEvent() {
        // At least one equipment must be moved, unless the order has a DocEntry.
        if (equipamentosMovidos.size() < 1 && atendimento.getDocEntry() == null) {
            Functions.alertInfor(drawer, getString(R.string.movimentacao_equipamento_alert));
        } else {
            lendoCodigoBarras = false;
            dadosFechamento.setMovimentaEquipamento(true);
            // The next card is chosen by the rules in order: materials, then customer equipment,
            // then observation. SIM opens the list directly, and any other non-NAO value opens the
            // yes/no card.
            if (atendimento.getMovimentaEstoqueAtendimento() && !atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaMaterial(true);
                    carregarMateriaisSap();
                    MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else {
                    MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                            View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }
            } else if (atendimento.getMovimentaEstoqueAtendimento() && !atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                // For example, customer equipment set to SIM loads the customer's items and opens
                // their list.
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamentoCliente(true);
                    carregarEquipamentosCliente();
                    MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else {
                    MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }
            } else {
                // With no further movement allowed, the next card is the observation.
                MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
            }
        }
    }

    @OnClick(R.id.voltarMaterial)
    public void voltarMaterialEvent() {
        // With OPCIONAL, the back button returns to the material yes/no card; otherwise it returns
        // to equipment or images.
        if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                mostrarMovimentacaoEquipamento();
            } else {
                mostrarImagens();
            }
        }
    }

    @OnClick(R.id.avancarMaterial)
    public void avancarMaterialEvent() {
        // Orders that do not move stock show a notice and continue to the observation card.
        if(atendimento.getMovimentaEstoqueAtendimento()) {
            // At least one material must be moved, unless the order has a DocEntry.
            if (materiaisMovidos.size() < 1 && atendimento.getDocEntry() == null) {
                Functions.alertInfor(drawer, getString(R.string.movimentacao_material_alert));
            } else {
                if (atendimento.getMovimentaEstoqueAtendimento() && !atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                        dadosFechamento.setMovimentaEquipamentoCliente(true);
                        carregarEquipamentosCliente();
                        MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                    } else {
                        MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                    }
                } else {
                    MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
                }
            }
        } else {
            Functions.DialogPers(this,"Atendimento marcado para não movimentar estoque.", "Entendi");
            MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
        }
    }

    @OnClick(R.id.voltarObservacaoFechamento)
    public void voltarObservacaoFechamentoEvent() {
        // Steps back to the last movement card the rules allow, from customer equipment down to
        // images.
        if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
            if (atendimento.getMovimentaEstoqueAtendimento()) {
                if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    mostrarMovimentacaoEquipamentoCliente();
                } else if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    mostrarMovimentacaoMaterial();
                } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    mostrarMovimentacaoEquipamento();
                } else {
                    mostrarImagens();
                }
            } else {
                mostrarImagens();
            }
        }
    }

    @OnClick(R.id.avancarObservacaoFechamento)
    public void avancarObservacaoFechamentoEvent() {
        // A blank observation stops here with a message.
        if (!obsFechamentoInsCon.getText().toString().trim().equals("")) {
            // The observation is saved before the next card is chosen.
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
            salvarDadosFechamento();
            // The charged-services card comes first when Functions.hasExibeCobranca allows it.
            if (Functions.hasExibeCobranca(fechamentoSelecionado, atendimento)) {
                MigracaoFibraCards.showCard(MigracaoFibraCards.MigracaoFibraCardStep.ServicoCobrancaCard.getValue());
            } else {
                if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
                    atualizarPreview();
                    MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                } else if (!etapas.getAnexarImagem() && fechamentoSelecionado.getImagensConclusaoVisita()) {
                    // Types without movement that still need photos take them after the
                    // observation.
                    tirandoFoto = true;
                    voltarImagem.setVisibility(View.VISIBLE);
                    MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else {
                    atualizarPreview();
                    MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                }
            }
        } else {
            Functions.alertInfor(drawer, getString(R.string.deve_fornecer_observacao));
        }
    }

    @OnClick(R.id.avancarServico)
    public void avancarServicoEvent() {
        // Only the ids of the selected services are kept; preencherDadosFinalizacao reads them for
        // the charge flag.
        List<Long> servicosIds = new ArrayList<>();
        for (Servico servico : servicosSelecionados) {
            servicosIds.add(servico.getIdServico());
        }
        dadosFechamento.setServicosIds(servicosIds);
        // Next card: the preview for movement types; for the others, images when they are required
        // and unsent, else the preview.
        if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
            atualizarPreview();
            MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
        } else {
            if (!etapas.getAnexarImagem() && fechamentoSelecionado.getImagensConclusaoVisita()) {
                tirandoFoto = true;
                voltarImagem.setVisibility(View.VISIBLE);
                MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
            } else {
                atualizarPreview();
                MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
            }
        }
    }

    @OnClick(R.id.voltarServico)
    public void voltarServicoEvent() {
        MigracaoFibraCards.showCard(MigracaoFibraCards.MigracaoFibraCardStep.ObservacaoFechamento.getValue());
    }

    @OnClick(R.id.adicionarServico)
    public void adicionarServicoEvent() {
        // ServicoSelecaoUtil works on the two service lists and on the list view given here.
        ServicoSelecaoUtil.abrirSelecaoServico(this, fechamentoSelecionado, servicosDisponiveis, servicosSelecionados, servicosLista);
    }

    @OnClick(R.id.voltarPreviewFechamento)
    public void voltarPreviewFechamentoEvent() {
        // The back button returns to the observation, or for types without movement to unsent
        // images.
        if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
            MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
        } else {
            if (!etapas.getAnexarImagem()) {
                tirandoFoto = true;
                voltarImagem.setVisibility(View.VISIBLE);
                MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
            } else {
                MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
            }
        }
    }

    @OnClick(R.id.avancarPreviewFechamento)
    public void avancarPreviewFechamentoEvent() {
        // Not cancelable; only confirming starts the finalization, and cancelling does nothing.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.confirmar_dados));
        builder.setMessage(getString(R.string.confrimar_dados_fechamento))
                .setPositiveButton(getString(R.string.confirmar), (dialogInterface, which) -> {
                    iniciarFinalizacao();
                })
                .setNegativeButton(getString(R.string.cancelar), (dialog, which) -> {
                });
        builder.create().show();
    }

    @OnClick(R.id.assinarNovamente)
    public void assinarNovamenteEvent() {
        // Does nothing while a signing is already active.
        if (!assinaturaAtiva) {
            AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
        }
    }

    @OnClick(R.id.finalizarAtendimento)
    public void finalizarAtendimentoEvent() {
        // Sending requires a signature; the file goes through SapDispatcher.enviarAssinatura.
        if (assinado == true) {
            anexarAssinaturaDialog.show();
            SapDispatcher.enviarAssinatura(this, login, atendimento, assinaturaImagem);
        } else {
            Functions.alertInfor(drawer, getString(R.string.deve_assinar_finalizar_atendimento));
        }
    }

    @OnClick(R.id.addEquipamento)
    public void adicionaEquipamentoEvent() {
        // Needs both a picked item and non-blank text, so clearing the box after adding blocks a
        // second add of the same item.
        if (equipamentoTecnicoSelecionado != null && !equipamentosAutoComplete.getText().toString().trim().equals("")) {
            Long selecionado = equipamentoTecnicoSelecionado.getCodProduto();
            // The item is read again from the technician's store by code; when none is found
            // nothing is added, but the list is still refreshed.
            Equipamento equipamento = EquipamentoRepository.buscarDoTecnico(login.getCodTecnico(), selecionado);
            if (equipamento != null) {
                boolean permiteVariasMovMesmoTipoEquip = atendimento.getRegraMovimentacao().isPermiteVariasMovMesmoTipoEquip();
                // Functions.validaMovimentacaoEquipamento decides about repeats; a refusal shows a
                // message only when several moves of one type are not allowed.
                boolean permitido = Functions.validaMovimentacaoEquipamento(equipamento, equipamentosMovidos, permiteVariasMovMesmoTipoEquip, login.getIntegraSap());
                if (permitido) {
                    equipamentosMovidos.add(equipamento);
                    // An added item leaves the suggestions and the text is cleared.
                    removerEquipamentoSelecionado(equipamentoTecnicoSelecionado);
                } else {
                    if (!permiteVariasMovMesmoTipoEquip) {
                        Functions.DialogPers(this, getString(R.string.nao_permitido_mov_equipamento_tipo), getString(R.string.btn_ok));
                    }
                }
            }
            ((EquipamentosListaAdapter) equipamentosLista.getAdapter()).atualizarLista(equipamentosMovidos);
            equipamentosLista.getAdapter().notifyDataSetChanged();
        } else {
            Functions.alertInfor(drawer, getString(R.string.voce_deve_selecionar_equipamento_primeiro));
        }
    }

    @OnClick(R.id.movimentaMaterial)
    public void selecionarMaterialEvent() {
        // The material choice is limited to the technician's branch from the order.
        SelecaoMaterialUtil.abrirSelecaoMaterial(this, atendimento.getFilialSapTecnico());
    }

    @OnClick(R.id.abrirLeitorCodBarrasMov)
    public void abrirLeitorMovEquipEvent() {
        // Sets the mode so that the result is looked up by MAC and atualizarEtapas returns to the
        // move list.
        lendoCodigoBarras = true;
        LeitorCodigoBarras.iniciarLeitura(this);
    }

    @OnClick(R.id.addImageDocumento)
    public void addImageDocumentoEvent(View view) {
        // The dialog opens only when PermissaoUtil reports that the permissions are in place.
        boolean abrirDialogo = PermissaoUtil.verificarPermissoes(this, this);
        if (abrirDialogo) {
            exibirDialogoImagem();
        }
    }

    @OnClick(R.id.addEquipamentoCliente)
    public void adicionaEquipamentoClienteEvent() {
        equipamentoClienteSelecionado = (Equipamento) equipamentoCliente.getSelectedItem();
        if (equipamentoClienteSelecionado != null) {
            boolean add = true;
            // A product code already in the list is not added twice, but it is still removed from
            // the spinner.
            for (Equipamento equ : equipamentosClienteMovidos) {
                if (equ.getCodProduto().longValue() == equipamentoClienteSelecionado.getCodProduto().longValue()) {
                    add = false;
                    break;
                }
            }
            if (add) {
                equipamentosClienteMovidos.add(equipamentoClienteSelecionado);
            }
            removerEquipamentoClienteDaLista(equipamentoClienteSelecionado);
            equipamentoClienteSelecionado = null;
            ((EquipamentoClienteAdapter) equipamentosClienteLista.getAdapter()).atualizarLista(equipamentosClienteMovidos);
            equipamentosClienteLista.getAdapter().notifyDataSetChanged();
        } else {
            Functions.alertInfor(drawer, getString(R.string.voce_deve_selecionar_equipamento_primeiro));
        }
    }

    @OnClick(R.id.voltarEquipamentoCliente)
    public void voltarEquipamentoClienteEvent() {
        // Leaving ends the customer-equipment mode. With OPCIONAL, the back button returns to that
        // card's yes/no question.
        movimentandoEquipamentoCliente = false;
        if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                mostrarMovimentacaoMaterial();
            } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                mostrarMovimentacaoEquipamento();
            } else {
                mostrarImagens();
            }
        }
    }

    @OnClick(R.id.avancarEquipamentoCliente)
    public void avancarEquipamentoClienteEvent() {
        movimentandoEquipamentoCliente = false;
        // Forward goes to the observation card.
        MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
    }

    private void exibirDialogoImagem() {
        final Dialog imageDialog = new Dialog(FechMigraFibraActivity.this);
        LayoutInflater inflater = LayoutInflater.from(FechMigraFibraActivity.this);
        View dialogView = inflater.inflate(R.layout.dialog_selecionar_imagem, null);
        final RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.radioGroup);
        final List<RadioButton> radioButtons = new ArrayList<>();
        // One radio button per type; required types carry the suffix " (*OBRIGATÓRIO)", which is
        // stripped again when the choice is read.
        for (String tipo : tiposImagens) {
            RadioButton radioButton = new RadioButton(FechMigraFibraActivity.this);
            if (fechamentoSelecionado.getImagensFechamento() != null && fechamentoSelecionado.getImagensFechamento().size() > 0) {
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
        dialogView.findViewById(R.id.galeria).setOnClickListener(view -> {
            // "PADRAO" is the fallback type when the chosen label is blank.
            String texto = "PADRAO";
            boolean ok = false;
            for (RadioButton temp : radioButtons) {
                // The radio buttons have no ids set here; RadioGroup assigns ids to children it
                // receives, and the checked id is compared with those.
                if (radioGroup.getCheckedRadioButtonId() == temp.getId()) {
                    texto = temp.getText().toString().replace(" (*OBRIGATÓRIO)", "");
                    ok = true;
                    break;
                }
            }
            if (ok) {
                // The type is kept in a field because the gallery result comes back later in
                // onActivityResult.
                tipoImagemSelecionada = texto.trim().equals("") ? "PADRAO" : texto.trim();
                // A chooser offering ACTION_GET_CONTENT, with ACTION_PICK from the media store as
                // an extra option, is itself wrapped in a second chooser.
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
        });

        dialogView.findViewById(R.id.tirarFoto).setOnClickListener(view -> {
            String texto = "PADRAO";
            boolean ok = false;
            for (RadioButton temp : radioButtons) {
                if (radioGroup.getCheckedRadioButtonId() == temp.getId()) {
                    texto = temp.getText().toString().replace(" (*OBRIGATÓRIO)", "");
                    ok = true;
                    break;
                }
            }
            if (ok) {
                // The camera path receives the type directly, because capturarFoto records it
                // before the camera starts.
                capturarFoto(texto.trim().equals("") ? "PADRAO" : texto.trim());
                imageDialog.dismiss();
            } else {
                Functions.alertInfor(radioGroup, getString(R.string.deve_selecionar_tipo_foto));
            }
        });

        dialogView.findViewById(R.id.cancelar).setOnClickListener(v -> {
            imageDialog.dismiss();
        });

        imageDialog.setContentView(dialogView);
        if (imageDialog.getWindow() == null) {
            throw new AssertionError();
        }
        imageDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.cinza_translucido));
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The dialog window takes the full display size.
        int width = size.x;
        int height = size.y;

        imageDialog.getWindow().setLayout(width, height);
        imageDialog.show();
    }

    private void adicionarPreviewImagem(final Bitmap fotoDocumento, int index) {
        View temp = LayoutInflater.from(this).inflate(R.layout.preview_imagem, null);
        temp.setId(View.generateViewId());
        final ImageView imageView = (ImageView) temp.findViewById(R.id.foto);
        final ImageView icon = (ImageView) temp.findViewById(R.id.icon);
        final TextView tipo = (TextView) temp.findViewById(R.id.tipo);
        // The label and upload icon come from fotosFechamento at that index, so the photo must be
        // in the list before its thumbnail is added.
        tipo.setText(fotosFechamento.get(index).getTipo());
        if (fotosFechamento.get(index).isEnviada()) {
            icon.setImageDrawable(getDrawable(R.drawable.ic_ok_upload));
        } else {
            icon.setImageDrawable(getDrawable(R.drawable.ic_no_upload));
        }
        imageView.setImageBitmap(fotoDocumento);
        // A click looks up the thumbnail's current position in the grid, because deletions shift
        // positions; that position also indexes fotosFechamento.
        temp.setOnClickListener(v -> {
            int index1;
            for (index1 = 0; index1 < gridImagens.getChildCount(); index1++) {
                if (gridImagens.getChildAt(index1).equals(v)) {
                    break;
                }
            }
            exibirPreviewImagem(index1);
        });
        // Inserted at quantidadeImagens, so the thumbnails stay in the same order as
        // fotosFechamento.
        gridImagens.addView(temp, quantidadeImagens);
    }

    private void exibirPreviewImagem(int posicao) {
        final FotoFechamento fotoFechamentoTemp = fotosFechamento.get(posicao);

        final Dialog imageDialog = new Dialog(FechMigraFibraActivity.this);
        LayoutInflater inflater = LayoutInflater.from(FechMigraFibraActivity.this);
        View dialogView = inflater.inflate(R.layout.dialog_preview_imagem, null);

        TextView titulo = (TextView) dialogView.findViewById(R.id.titulo);
        // The number is one-based; for example, position 0 shows as 1.
        titulo.setText(String.format("Imagem %s: %s", fotoFechamentoTemp.getTipo(), posicao + 1));
        Button voltar = (Button) dialogView.findViewById(R.id.voltar);
        voltar.setOnClickListener(v1 -> imageDialog.dismiss());
        Button excluir = (Button) dialogView.findViewById(R.id.excluir);
        excluir.setOnClickListener(view -> {
            // Deletes the stored entry with the same absolute path, and the first attached type
            // equal to this photo's type.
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
                // The record is saved before the grid and the list lose the photo at the same
                // index, which keeps the two aligned.
                salvarImagensSalvas();
                gridImagens.removeViewAt(posicao);
                fotosFechamento.remove(posicao);
                quantidadeImagens--;
                // Fewer than six photos remain, so the add button shows again.
                addImageDocumento.setVisibility(View.VISIBLE);
            }
            imageDialog.dismiss();
        });
        ImageView image = (ImageView) dialogView.findViewById(R.id.imagem);

        // The full file is decoded and then scaled to 380x350 for the dialog.
        Bitmap bmImgCompress = Bitmap.createScaledBitmap(
                BitmapFactory.decodeFile(fotoFechamentoTemp.getArquivo().getAbsolutePath()), 380, 350, true
        );
        image.setImageBitmap(bmImgCompress);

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

    private void iniciarFinalizacao() {
        // The dialog is shown first; the fill is posted to the main thread's queue, so the dialog
        // can be drawn before the synchronous work runs.
        previewFechamentoDialog.show();
        Handler handler = new Handler();
        handler.post(this::preencherDadosFinalizacao);
    }

    private void preencherDadosFinalizacao() {

        // Guards against a missing closing record.
        if (dadosFechamento == null) {
            dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }

        dadosFechamento.setIdFilialSap(atendimento.getIdFilialSap());
        dadosFechamento.setCentroDeCusto(atendimento.getEnderecoContrato().getCentroDeCusto());
        // The arrival time comes from StatusTecnicoAtendimento and is formatted for sending.
        dadosFechamento.setInicioAtividade(DataUtil.formatarDataEnvio(statusTecnico.getInicioAtividade()));
        dadosFechamento.setCodTecnico(login.getCodTecnico());
        dadosFechamento.setCodFechamento(fechamentoSelecionado.getCodFechamento());
        // Only closing types that generate a visit charge may charge. An unresolved visit charges
        // when the order emits unproductive-visit charges; otherwise the charge depends on the
        // services. For example, a resolved visit with two services gives "S" and one with none
        // gives "N".
        if (fechamentoSelecionado != null && fechamentoSelecionado.getGeraCobrancaVisita()) {
            if (!fechamentoSelecionado.isSolucionado() && atendimento.isEmiteCobrancaVisitaImprodutiva()) {
                dadosFechamento.setGeraCobranca("S");
            } else {
                dadosFechamento.setGeraCobranca(
                        dadosFechamento.getServicosIds() != null && dadosFechamento.getServicosIds().size() > 0 ? "S" : "N");
            }
        } else {
            dadosFechamento.setGeraCobranca("N");
        }

        // Each movement flag needs both the earlier choice and a non-empty list. For example,
        // choosing yes for materials but moving none stores false.
        if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
            if (dadosFechamento.isMovimentaMaterial() && !materiaisMovidos.isEmpty()) {
                // With getIntegraSap the whole items are sent; otherwise codes with quantities for
                // materials, and codes alone for equipment.
                if (login.getIntegraSap()) {
                    if (dadosFechamento.isMovimentaMaterial()) {
                        dadosFechamento.setMateriais(materiaisMovidos);
                    }
                } else {
                    List<MovimentacaoMaterial> movimentacaoMaterials = new ArrayList<>();
                    for (Material mat : materiaisMovidos) {
                        movimentacaoMaterials.add(new MovimentacaoMaterial(mat.getCodMaterial(), mat.getQuantidadeMaterial()));
                    }
                    dadosFechamento.setMovimentacaoMateriais(movimentacaoMaterials);
                }
                dadosFechamento.setMovimentaMaterial(true);
            } else {
                dadosFechamento.setMovimentaMaterial(false);
            }
            if (dadosFechamento.isMovimentaEquipamento() && !equipamentosMovidos.isEmpty()) {
                if (login.getIntegraSap()) {
                    dadosFechamento.setEquipamentos(equipamentosMovidos);
                } else {
                    List<MovimentacaoEquipamento> movimentacaoEquipamentos = new ArrayList<>();
                    for (Equipamento equi : equipamentosMovidos) {
                        movimentacaoEquipamentos.add(new MovimentacaoEquipamento(equi.getCodProduto()));
                    }
                    dadosFechamento.setMovimentacaoEquipamentos(movimentacaoEquipamentos);
                }
                dadosFechamento.setMovimentaEquipamento(true);
            } else {
                dadosFechamento.setMovimentaEquipamento(false);
            }
            if (dadosFechamento.isMovimentaEquipamentoCliente() && !equipamentosClienteMovidos.isEmpty()) {
                if (login.getIntegraSap()) {
                    dadosFechamento.setEquipamentosCliente(equipamentosClienteMovidos);
                } else {
                    List<MovimentacaoEquipamento> movimentacaoEquipamentosCliente = new ArrayList<>();
                    for (Equipamento equi : equipamentosClienteMovidos) {
                        // Customer items that carry catalogue and product ids are sent with their
                        // MAC and cost; the others are sent by code alone.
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
        }

        String observacao;
        String justificativa = "";
        // A rescheduling closing builds the justification and the observation from the
        // MOTIVO_REAGENDAMENTO format, the order's texts and the closing's description; the typed
        // text goes only into observacaoTecnico.
        if (FechamentoRegras.isReagendamento(fechamentoSelecionado)) {
            if (atendimento.getJustificativaReagendamento() == null || atendimento.getJustificativaReagendamento().equals("")) {
                justificativa = "";
            } else {
                justificativa = atendimento.getJustificativaReagendamento();
            }
            justificativa = String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(), justificativa, fechamentoSelecionado.getDescricaoFechamento());
            dadosFechamento.setJustificativa(justificativa);

            if (atendimento.getObservacao() == null) {
                observacao = "";
            } else {
                observacao = atendimento.getObservacao();
            }
            observacao = String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(), observacao, fechamentoSelecionado.getDescricaoFechamento());

            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setObservacao(observacao);

        } else if (FechamentoRegras.isAtendimentoRealizado(fechamentoSelecionado)) {
            // A closing counted as realized builds the justification with the technician's name
            // and keeps the typed observation.
            if (atendimento.getJustificativaReagendamento() == null || atendimento.getJustificativaReagendamento().equals("")) {
                justificativa = "";
            } else {
                justificativa = atendimento.getJustificativaReagendamento();
            }
            justificativa = String.format(ConstanteEnum.TECNICO_REALIZOU_ATENDIMENTO.getValor(), justificativa, login.getNomeTecnico());
            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
        } else {
            dadosFechamento.setJustificativa("");
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
        }

        // The typed observation is always stored as the technician's observation.
        dadosFechamento.setObservacaoTecnico(obsFechamentoInsCon.getText().toString());
        salvarDadosFechamento();
        // From here on atualizarEtapas only returns to the signature or the final preview, and the
        // type stays locked.
        etapas.setFechamento(true);
        tipoFechamento.setEnabled(false);
        salvarEtapas();
        previewFechamentoDialog.dismiss();
        // A required signature shows the signature card, and sending waits for
        // finalizarAtendimentoEvent.
        if (fechamentoSelecionado.getAssinaturaDigitalObrigatoria()) {
            if (!assinaturaAtiva && !assinado) {
                AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
            }
            MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE);
        } else {
            // Without a required signature the closing is sent at once.
            if (!FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
                if (fechamentoSelecionado.getAssinaturaDigitalObrigatoria()) {
                    if (!assinaturaAtiva && !assinado) {
                        AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
                    }
                    MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE);
                } else {
                    enviarFechamento();
                }
            } else {
                enviarFechamento();
            }
        }
    }

    private void enviarFechamento() {
        // The dialog stays up while SapDispatcher.enviarFechamento sends the closing data.
        previewFechamentoAltDialog.show();
        SapDispatcher.enviarFechamento(this, login, dadosFechamento);
    }

    public void preencherEquipamentosCliente(List<Equipamento> equipamentos) {
        // Closes the loading dialog opened by carregarEquipamentosCliente once the customer's
        // items have arrived.
        definirEquipamentosClienteDisponiveis(equipamentos);
        equipamentoCliente.setOnItemSelectedListener(new EquipamentoClienteSelectedListener(this));
        adapterEquipamentoCliente = new ArrayAdapter<Equipamento>(this, android.R.layout.simple_list_item_1, equipamentosClienteDisponiveis);
        equipamentoCliente.setAdapter(adapterEquipamentoCliente);
        equipamentoClienteDialog.dismiss();
    }

    public void selecionarEquipamentoCliente(Integer position) {
        equipamentoClienteSelecionado = (Equipamento) equipamentoCliente.getItemAtPosition(position);
    }

    public void removerEquipamento(Equipamento equipamento) {
        if (equipamento != null) {
            int index;
            for (index = 0; index < equipamentosMovidos.size(); index++) {
                // The item is found by product code, and the removed item goes back into the
                // suggestions.
                if (equipamentosMovidos.get(index).getCodProduto().longValue() == equipamento.getCodProduto().longValue()) {
                    break;
                }
            }
            equipamentosMovidos.remove(index);
            adicionarEquipamentoAutoComplete(equipamento);
        }
        ((EquipamentosListaAdapter) equipamentosLista.getAdapter()).atualizarLista(equipamentosMovidos);
        equipamentosLista.getAdapter().notifyDataSetChanged();
    }

    private void removerEquipamentoSelecionado(Equipamento equipamento) {
        // Removes the item from the suggestions and clears the text box.
        adapterEquipamentoAutoComplete.remove(equipamento);
        equipamentosAutoComplete.setText("");
    }

    public void removerMaterial(Material material) {
        if (material != null) {
            int index;
            for (index = 0; index < materiaisMovidos.size(); index++) {
                // The material is matched by code before the list is refreshed.
                if (materiaisMovidos.get(index).getCodMaterial().longValue() == material.getCodMaterial().longValue()) {
                    break;
                }
            }
            materiaisMovidos.remove(index);
        }
        ((MateriaisListaAdapter) materiaisLista.getAdapter()).atualizarLista(materiaisMovidos);
        materiaisLista.getAdapter().notifyDataSetChanged();
    }

    private void removerEquipamentoClienteDaLista(Equipamento equipamento) {
        boolean ok = false;
        int index;
        for (index = 0; index < adapterEquipamentoCliente.getCount(); index++) {
            // The adapter's own instance with the same product code is removed, not the instance
            // passed in.
            if (equipamento.getCodProduto().longValue() == adapterEquipamentoCliente.getItem(index).getCodProduto().longValue()) {
                ok = true;
                break;
            }
        }
        if (ok) {
            Equipamento equiRemove = adapterEquipamentoCliente.getItem(index);
            adapterEquipamentoCliente.remove(equiRemove);
        }
    }

    public void removerEquipamentoCliente(Equipamento equipamento) {
        if (equipamento != null) {
            int index;
            for (index = 0; index < equipamentosClienteMovidos.size(); index++) {
                // The item is matched by product code and returned to the spinner's list.
                if (equipamentosClienteMovidos.get(index).getCodProduto().longValue() == equipamento.getCodProduto().longValue()) {
                    break;
                }
            }
            equipamentosClienteMovidos.remove(index);
            adicionarAdapterEquipamentoCliente(equipamento);
        }
        ((EquipamentoClienteAdapter) equipamentosClienteLista.getAdapter()).atualizarLista(equipamentosClienteMovidos);
        equipamentosClienteLista.getAdapter().notifyDataSetChanged();
    }

    private void capturarFoto(String tipo) {
        // The flag is set before the camera starts, so atualizarEtapas returns to the image card
        // afterwards.
        tirandoFoto = true;
        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without an app that can take the picture, nothing happens.
        if (pictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                // The file is created before the camera runs; when creation fails, the photo is
                // not taken.
                photoFile = ImagemUtil.criarArquivoImagem(this, tipo, atendimento.getCodContrato());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (photoFile != null) {
                // The provider authority is the PROVIDER format filled with the package name.
                Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), String.format(ConstanteEnum.PROVIDER.getValor(), getApplicationContext().getPackageName()), photoFile);
                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // The entry is appended now at index quantidadeImagens; onActivityResult reads it
                // there, or removes it when no photo comes back.
                fotosFechamento.add(new FotoFechamento(photoFile, tipo));
                tiposImagensAnexadas.add(tipo);
                startActivityForResult(pictureIntent, CodigoRequisicaoEnum.FOTO.getValor());
            }
        }
    }

    @OnClick(R.id.visualizarOS)
    public void visualizarOSEvent() {
        VisualizacaoOsUtil.visualizarOs(this, login, atendimento);
    }

    @OnClick(R.id.fecharAtendimento)
    public void fecharEvent() {
        // Functions.atualizaAtendimentos receives the screen, the order and the Login.
        Functions.atualizaAtendimentos(this, atendimento, login);
    }

    @OnClick(R.id.verificarEquipamento)
    public void verificarEquipamentoEvent() {
        // A dialog fragment for the customer code, shown with the tag VESAP.
        VerificaEquipamentoFragment verificaEquipamentoRetirada = VerificaEquipamentoFragment.newInstance("Verificar Equipamento SAP",
                atendimento.getCodCliente(), login.getIntegraSap());
        verificaEquipamentoRetirada.show(getSupportFragmentManager(), "VESAP");
    }

    @OnClick(R.id.criarEquipamento)
    public void criarEquipamentoEvent() {
        // The fragment calls adicionarEquipamentoCliente back on this screen.
        CadastraEquipamentoRetirada cadastraEquipamentoRetirada = CadastraEquipamentoRetirada.newInstance("Cadastra Equipamento", this, login.getIntegraSap());
        cadastraEquipamentoRetirada.show(getSupportFragmentManager(), "CASAP");
    }

    public void adicionarEquipamentoCliente(Equipamento equipamento) {
        // Unlike adicionaEquipamentoClienteEvent, no check for a repeated code is made here.
        equipamentosClienteMovidos.add(equipamento);
        ((EquipamentoClienteAdapter) equipamentosClienteLista.getAdapter()).atualizarLista(equipamentosClienteMovidos);
        equipamentosClienteLista.getAdapter().notifyDataSetChanged();
    }

    @OnClick(R.id.voltarTemMovimentacao)
    public void voltarTemMovimentacaoEvent() {
        mostrarImagens();
    }

    @OnClick(R.id.voltarTemMovimentacaoMaterial)
    public void voltarTemMovimentacaoMaterialEvent() {
        if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            mostrarMovimentacaoEquipamento();
        } else {
            mostrarImagens();
        }
    }

    @OnClick(R.id.voltarTemMovimentacaoEquiCliente)
    public void voltarTemMovimentacaoEquiClienteEvent() {
        if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            mostrarMovimentacaoMaterial();
        } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            mostrarMovimentacaoEquipamento();
        } else {
            mostrarImagens();
        }
    }

    @OnClick(R.id.avancarTemMovimentacao)
    public void avancarTemMovimentacaoEvent() {
        // Yes opens the equipment list. No walks the rules for materials, then customer equipment,
        // then observation; with neither option checked, only the save runs.
        if (groupSimNao.getCheckedRadioButtonId() == simMov.getId()) {
            dadosFechamento.setMovimentaEquipamento(true);
            MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            if (groupSimNao.getCheckedRadioButtonId() == naoMov.getId()) {
                dadosFechamento.setMovimentaEquipamento(false);
                if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                        dadosFechamento.setMovimentaMaterial(true);
                        carregarMateriaisSap();
                        MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                    } else {
                        MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                                View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                    }
                } else {
                    dadosFechamento.setMovimentaMaterial(false);
                    if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                        if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                            dadosFechamento.setMovimentaEquipamentoCliente(true);
                            carregarEquipamentosCliente();
                            MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                    View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                        } else {
                            MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                    View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                        }
                    } else {
                        dadosFechamento.setMovimentaEquipamentoCliente(false);
                        MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                                View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
                    }
                }
            }
        }
        salvarDadosFechamento();
    }

    @OnClick(R.id.avancarTemMovimentacaoMaterial)
    public void avancarTemMovimentacaoMaterialEvent() {
        // Here any answer other than yes counts as no.
        if (groupSimNaoMaterial.getCheckedRadioButtonId() == simMovMaterial.getId()) {
            dadosFechamento.setMovimentaMaterial(true);
            carregarMateriaisSap();
            MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            dadosFechamento.setMovimentaMaterial(false);
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamentoCliente(true);
                    carregarEquipamentosCliente();
                    MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else {
                    MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }
            } else {
                dadosFechamento.setMovimentaEquipamentoCliente(false);
                MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
            }
        }
        salvarDadosFechamento();
    }

    @OnClick(R.id.avancarTemMovimentacaoEquiCliente)
    public void avancarTemMovimentacaoEquiClienteEvent() {
        // Yes loads the customer's items and opens their list; any other answer goes to the
        // observation.
        if (groupSimNaoEquiCliente.getCheckedRadioButtonId() == simMovEquiCliente.getId()) {
            dadosFechamento.setMovimentaEquipamentoCliente(true);
            carregarEquipamentosCliente();
            MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            dadosFechamento.setMovimentaEquipamentoCliente(false);
            MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
        }
        salvarDadosFechamento();
    }

    private void mostrarMovimentacaoEquipamento() {
        // Returns to the list when yes was chosen, otherwise to the yes/no card.
        if (dadosFechamento.isMovimentaEquipamento()) {
            MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
    }

    private void mostrarMovimentacaoMaterial() {
        if (dadosFechamento.isMovimentaMaterial()) {
            MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
    }

    private void mostrarMovimentacaoEquipamentoCliente() {
        if (dadosFechamento.isMovimentaEquipamentoCliente()) {
            // Setting the flag makes atualizarEtapas reopen this card after a trip to the camera
            // or a dialog.
            movimentandoEquipamentoCliente = true;
            MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
    }

    private void mostrarImagens() {
        // Changes the cards only when images are required and not yet sent.
        if (fechamentoSelecionado.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
            tirandoFoto = true;
            MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
    }

    public void mostrarProximaEtapa() {
        // Orders that move stock check equipment, materials and customer equipment in that order.
        // SIM opens the list and sets the flag, any other non-NAO value opens the yes/no card, and
        // otherwise the observation comes next. For example, equipment NAO with materials OPCIONAL
        // opens the material yes/no card.
        if(atendimento.getMovimentaEstoqueAtendimento()) {
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamento(true);
                    MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else {
                    MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }
            } else if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaMaterial(true);
                    carregarMateriaisSap();
                    MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else {
                    MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE,
                            View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }
            } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamentoCliente(true);
                    carregarEquipamentosCliente();
                    MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else {
                    MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                            View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }
            } else {
                MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                        View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
            }
        } else {
            Functions.DialogPers(this,"Atendimento marcado para não movimentar estoque.", "Entendi");
            MigracaoFibraCards.applyCardVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,
                    View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
        }
    }

    public void carregarMateriaisSap() {
        // The material load runs only when login.getIntegraSap() is false, and the dialog waits
        // for SapDispatcher.buscarMateriais.
        if (!login.getIntegraSap()) {
            obtendoMaterialDialog.show();
            SapDispatcher.buscarMateriais(this, login);
        }
    }

    public void carregarEquipamentosCliente() {
        // Loads only when nothing is available and nothing has been moved yet, so returning to the
        // card does not load again; the old contract code selects the items.
        if (adapterEquipamentoCliente == null || adapterEquipamentoCliente.isEmpty()) {
            if (equipamentosClienteMovidos == null || equipamentosClienteMovidos.isEmpty()) {
                equipamentoClienteDialog.show();
                if (login.getIntegraSap()) {
                    ContratoService.buscarEquipamentosClienteSap(this, login, atendimento.getCodCliente(), atendimento.getCodContratoAntigo());
                } else {
                    ContratoService.buscarEquipamentosCliente(atendimento.getCodContratoAntigo(), this);
                }
                movimentandoEquipamentoCliente = true;
            }
        }
    }

    /**
     * Barcodes: the ONU's MAC while the mapping card shows, else an equipment to move (looked up by
     * MAC). Camera and gallery photos join the grid and the order's saved images.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Barcode results are handled first and return early, so they never touch the photos.
        if (requestCode == CodigoRequisicaoEnum.COD_BARRAS.getValor()) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, resultData);
            if (result != null && result.getContents() != null) {
                // Colons are removed and 12 characters are required; for example,
                // "AA:BB:CC:DD:EE:FF" gives "AABBCCDDEEFF".
                String macAddress = result.getContents().replace(":", "");
                if (macAddress.length() != 12) {
                    Toast.makeText(this, "MAC inválido, tente novamente!", Toast.LENGTH_LONG).show();
                } else if (dadosMapeamentoVisivel) {
                    macOnuText.setText(macAddress);
                } else if (lendoCodigoBarras) {
                    MacAddressHelper.buscarPorMac(this, macAddress);
                }
            }
            return;
        }
        // Any other result outside the customer-equipment and barcode modes turns on the photo
        // flag.
        if (!movimentandoEquipamentoCliente && !lendoCodigoBarras) {
            tirandoFoto = true;
        }
        try {
            if (resultCode == RESULT_OK) {
                File foto = null;
                if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                    // The camera's file was appended before the camera started, at index
                    // quantidadeImagens.
                    foto = fotosFechamento.get(quantidadeImagens).getArquivo();
                }
                if (requestCode == CodigoRequisicaoEnum.GALERIA.getValor()) {
                    // A gallery image is copied to a temporary file and then into a new file named
                    // by type; unlike the camera, it is appended only now.
                    File imagemTemp = ImagemUtil.copiarImagemGaleria(this, resultData.getData(), tipoImagemSelecionada, atendimento.getCodContrato());
                    if (imagemTemp != null) {
                        tipoImagemSelecionada = tipoImagemSelecionada == null || tipoImagemSelecionada.trim().equals("") ? "PADRAO" : tipoImagemSelecionada;
                        foto = ImagemUtil.criarArquivoImagem(this, tipoImagemSelecionada, atendimento.getCodContrato());
                        ImagemUtil.copiarArquivo(imagemTemp, foto);
                        fotosFechamento.add(new FotoFechamento(foto, tipoImagemSelecionada));
                        tiposImagensAnexadas.add(tipoImagemSelecionada);
                    }
                }
                if (foto != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    adicionarPreviewImagem(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(foto.getAbsolutePath(), options), 80, 80, true),
                            quantidadeImagens);
                    quantidadeImagens++;
                    if (quantidadeImagens >= maxImagens) {
                        addImageDocumento.setVisibility(View.GONE);
                    }
                    // Every photo that reaches here is also added to the stored image list and
                    // saved.
                    imagensSalvas.getImagens().add(new ImagemSalva(foto));
                    salvarImagensSalvas();
                }
            } else if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                // A camera that returns no photo drops the entry appended in capturarFoto; a
                // cancelled gallery pick has added nothing.
                fotosFechamento.remove(quantidadeImagens);
                tiposImagensAnexadas.remove(quantidadeImagens);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // After an error, the camera's entry is dropped only if it is still beyond the
            // thumbnail count.
            if (requestCode == CodigoRequisicaoEnum.FOTO.getValor() && fotosFechamento.size() > quantidadeImagens) {
                fotosFechamento.remove(quantidadeImagens);
                tiposImagensAnexadas.remove(quantidadeImagens);
            }
        }
        // The image card is shown after every result that is not a barcode, including a cancel.
        mostrarCardImagens();
    }

    private void adicionarEquipamentoAutoComplete(Equipamento equipamento) {
        adapterEquipamentoAutoComplete.add(equipamento);
    }

    private void adicionarAdapterEquipamentoCliente(Equipamento equipamento) {
        adapterEquipamentoCliente.add(equipamento);
    }

    private void definirEquipamentosClienteDisponiveis(List<Equipamento> equipamentosCliente) {
        this.equipamentosClienteDisponiveis = equipamentosCliente;
    }

    public void salvarEtapas() {
        EtapasRepository.salvar(etapas);
    }

    public void salvarDadosFechamento() {
        DadosFechamentoRepository.salvar(dadosFechamento);
    }

    public void salvarAtivarPlano() {
        AtivarPlanoRepository.salvar(ativarPlano);
    }

    public void salvarAtendimento() {
        AtendimentoRepository.salvar(atendimento);
    }

    public Atendimento getAtendimento() {
        return atendimento;
    }

    public Login getLogin() {
        return login;
    }

    public Etapas getEtapas() {
        return etapas;
    }

    public AtivarPlano getAtivarPlano() {
        return ativarPlano;
    }

    public Fechamento getFechamentoSelecionado() {
        return fechamentoSelecionado;
    }

    public DrawerLayout getDrawer() {
        return drawer;
    }

    public Button getAvancarImagem() {
        return avancarImagem;
    }

    public ImageView getPreviewAssinatura() {
        return previewAssinatura;
    }

    public RecyclerView getMateriaisLista() {
        return materiaisLista;
    }

    public List<Material> getMateriaisMovidos() {
        return materiaisMovidos;
    }

    public EquipamentosAutoCompleteAdapter getAdapterEquipamentoAutoComplete() {
        return adapterEquipamentoAutoComplete;
    }

    public void setEquipamentoTecnicoSelecionado(Equipamento equipamentoTecnicoSelecionado) {
        this.equipamentoTecnicoSelecionado = equipamentoTecnicoSelecionado;
    }

    public void setJustificativas(List<Justificativa> justificativas) {
        this.justificativas = justificativas;
    }

    public void setAssinaturaImagem(File assinaturaImagem) {
        this.assinaturaImagem = assinaturaImagem;
    }

    public void setAssinado(Boolean assinado) {
        this.assinado = assinado;
    }

    public void setAssinaturaAtiva(boolean assinaturaAtiva) {
        this.assinaturaAtiva = assinaturaAtiva;
    }

    public void setTirandoFoto(Boolean tirandoFoto) {
        this.tirandoFoto = tirandoFoto;
    }

    /** RealizaProvisionamento reads and sets the order's last provisioning; it is kept at once. */
    public Date getUltimoProvisionamento() {
        return atendimento.getUltimoProvisionamento();
    }

    public void setUltimoProvisionamento(Date ultimoProvisionamento) {
        // Saved at once, and the provisioning button is re-evaluated.
        atendimento.setUltimoProvisionamento(ultimoProvisionamento);
        salvarAtendimento();
        atualizarBotaoProvisionar();
    }

    public Dialog getAtivarPlanoDialog() {
        return ativarPlanoDialog;
    }

    public void setAtivarPlanoDialog(Dialog ativarPlanoDialog) {
        this.ativarPlanoDialog = ativarPlanoDialog;
    }

    public Dialog getAnexarAssinaturaDialog() {
        return anexarAssinaturaDialog;
    }

    public void setAnexarAssinaturaDialog(Dialog anexarAssinaturaDialog) {
        this.anexarAssinaturaDialog = anexarAssinaturaDialog;
    }

    public void setVerificandoConexaoDialog(Dialog verificandoConexaoDialog) {
        this.verificandoConexaoDialog = verificandoConexaoDialog;
    }

    public Dialog getAnexarImagemDialog() {
        return anexarImagemDialog;
    }

    public void setAnexarImagemDialog(Dialog anexarImagemDialog) {
        this.anexarImagemDialog = anexarImagemDialog;
    }

    public void setPreviewFechamentoDialog(Dialog previewFechamentoDialog) {
        this.previewFechamentoDialog = previewFechamentoDialog;
    }

    public Dialog getPreviewFechamentoAltDialog() {
        return previewFechamentoAltDialog;
    }

    public void setPreviewFechamentoAltDialog(Dialog previewFechamentoAltDialog) {
        this.previewFechamentoAltDialog = previewFechamentoAltDialog;
    }

    public void setAtualizandoAtendimentoDialog(Dialog atualizandoAtendimentoDialog) {
        this.atualizandoAtendimentoDialog = atualizandoAtendimentoDialog;
    }

    public void setCarregandoCaixaDialog(Dialog carregandoCaixaDialog) {
        this.carregandoCaixaDialog = carregandoCaixaDialog;
    }

    public void setEquipamentoClienteDialog(Dialog equipamentoClienteDialog) {
        this.equipamentoClienteDialog = equipamentoClienteDialog;
    }

    public Dialog getObtendoMaterialDialog() {
        return obtendoMaterialDialog;
    }

    public void setObtendoMaterialDialog(Dialog obtendoMaterialDialog) {
        this.obtendoMaterialDialog = obtendoMaterialDialog;
    }

    public void setObtendoAssinaturaDialog(Dialog obtendoAssinaturaDialog) {
        this.obtendoAssinaturaDialog = obtendoAssinaturaDialog;
    }

    public void setSapMovimentacaoDialog(Dialog sapMovimentacaoDialog) {
        this.sapMovimentacaoDialog = sapMovimentacaoDialog;
    }

    public void setObtendoEquipamentoDialog(Dialog obtendoEquipamentoDialog) {
        this.obtendoEquipamentoDialog = obtendoEquipamentoDialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when finish() ran in onCreate, before MigracaoDialogs set the dialogs.
        if (ativarPlanoDialog != null) {
            ativarPlanoDialog.dismiss();
        }
        MigracaoFibraCards.releaseActivity();
        // Unbinding sets the bound views to null; the network callbacks that can still arrive
        // check for that.
        unbinder.unbind();
    }
}

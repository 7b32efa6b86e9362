/*
 * Runs the step-by-step closing of one service call (Atendimento). The technician picks a closing
 * type, fills in optional repeater, gateway and interface mapping, attaches photos, records
 * technician equipment, materials and customer equipment, then enters an observation, a serial or
 * MAC and billed services before confirming and sending. Each step is a card, and every card
 * switch goes through VisibilidadePassosFechamento. Click handlers pick the next card from the
 * call's movement rules (SIM, OPCIONAL or NAO), the persisted Etapas flags and a few in-memory
 * flags. Atendimento, Etapas, DadosFechamento and ImagensSalvas are saved through their
 * repositories after most steps and in onPause, so a reopened screen resumes where it stopped.
 * onCreate must bind the views and load the call before onStart reads it.
 */
package br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Radio;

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

import br.net.rallazo.Activity.Fragment.CadastraEquipamentoRetirada;
import br.net.rallazo.Activity.Fragment.VerificaEquipamentoFragment;
import br.net.rallazo.Activity.suporte.fechamento.comum.AlertasFechamento;
import br.net.rallazo.Adapter.EquipamentoClienteSelectedListener;
import br.net.rallazo.Adapter.OnCobrancaSelecionadaListener;
import br.net.rallazo.Adapter.autocomplete.EquipamentosAutoCompleteAdapter;
import br.net.rallazo.Adapter.fechamento.OnTipoFechamentoSelecionadoListener;
import br.net.rallazo.Adapter.mapeamento.GatewayItemListener;
import br.net.rallazo.Adapter.mapeamento.RepetidoraItemListener;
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
import br.net.rallazo.Class.Fechamento.Etapas;
import br.net.rallazo.Class.Fechamento.Imagem.FotoFechamento;
import br.net.rallazo.Class.Fechamento.Imagem.ImagemSalva;
import br.net.rallazo.Class.Fechamento.Imagem.ImagensSalvas;
import br.net.rallazo.Class.Fechamento.mapeamento.gateway.GatewayCatalogo;
import br.net.rallazo.Class.Fechamento.mapeamento.gateway.GatewayItem;
import br.net.rallazo.Class.Fechamento.mapeamento.interfaces.InterfaceItem;
import br.net.rallazo.Class.Fechamento.mapeamento.repetidora.Repetidora;
import br.net.rallazo.Class.Fechamento.mapeamento.repetidora.RepetidoraCatalogo;
import br.net.rallazo.Class.Fechamento.Estoque.MovimentacaoEquipamento;
import br.net.rallazo.Class.Fechamento.Estoque.MovimentacaoMaterial;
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
import br.net.rallazo.Util.dialogo.InterfaceSelecaoUtil;
import br.net.rallazo.Util.dialogs.estoque.MacAddressHelper;
import br.net.rallazo.Util.dialogs.estoque.SelecaoMaterialUtil;
import br.net.rallazo.Util.dialogs.assinatura.AssinaturaHelper;
import br.net.rallazo.Util.dialogs.assinatura.VisualizacaoOsUtil;
import br.net.rallazo.Util.dialogs.leitor.LeitorCodigoBarras;
import br.net.rallazo.Util.dialogs.servico.ServicoSelecaoUtil;
import br.net.rallazo.api.rest.AutenticacaoApi;
import br.net.rallazo.api.rest.BuscaServicosApi;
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
import br.net.rallazo.service.integracao.fechamento.radio.AtendimentoApiService;
import br.net.rallazo.viareal.R;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static br.net.rallazo.Activity.helper.fechamento.instalacao.FechamentoRegras.permiteMovimentacao;
import static br.net.rallazo.Activity.helper.fechamento.instalacao.FechamentoRegras.isAtendimentoRealizado;
import static br.net.rallazo.Activity.helper.fechamento.instalacao.FechamentoRegras.isReagendamento;
import static br.net.rallazo.Util.Functions.DialogPers;
import static br.net.rallazo.Util.Functions.alertInfor;

/**
 * One instance owns the whole closing state for a single call. Its public fill methods, getters
 * and dialog setters are how objects handed this activity (services, listeners, dialog helpers)
 * push results back or reach its views.
 */
public class FechTransfEndRadioActivity extends AppCompatActivity implements OnTipoFechamentoSelecionadoListener.Tela,
        OnCobrancaSelecionadaListener.Tela, OnServicoSelecionadoListener.Tela, EquipamentoClienteSelectedListener.Tela,
        RepetidoraItemListener.Tela, GatewayItemListener.Tela, EquipamentosListaAdapter.Tela, MateriaisListaAdapter.Tela,
        EquipamentoClienteAdapter.Tela, CadastraEquipamentoRetirada.Tela {
    /**
     * Loaded in onCreate from the code passed in the Intent. Mapping ids and the service list are
     * written into it later, and salvarAtendimento persists it.
     */
    private Atendimento atendimento;

    @BindView(R.id.previewFechamentoCard) CardView previewFechamentoCard;
    @BindView(R.id.dadosMapeamentoCard) CardView dadosMapeamentoCard;
    /**
     * Spinner over the repeater catalogue; preencherRepetidoras gives it an adapter and a
     * RepetidoraItemListener built on this activity.
     */
    @BindView(R.id.repetidora) Spinner repetidora;
    /**
     * Spinner over the gateway catalogue, filled by preencherGateways after a repeater is chosen,
     * since selecionarRepetidora always triggers the gateway load.
     */
    @BindView(R.id.gateway) Spinner gateway;
    /**
     * Shows the chosen interface as text; atualizarInterface and atualizarInterfacePreview keep it
     * in step with interfaceSelecionada.
     */
    @BindView(R.id.interfacePreview) TextView interfacePreview;
    @BindView(R.id.observacaoPreview) TextView observacaoPreview;
    @BindView(R.id.anexarImagemPreview) TextView anexarImagemPreview;
    @BindView(R.id.equipamentosPreview) TextView equipamentosPreview;
    @BindView(R.id.materiaisPreview) TextView materiaisPreview;
    @BindView(R.id.equipamentosClientePreview) TextView equipamentosClientePreview;
    /**
     * Whichever click listener was set last wins. After exibirPreview or the preview branches of
     * atualizarPassos, this button calls enviarFechamento directly.
     */
    @BindView(R.id.avancarPreviewFechamento) Button avancarPreviewFechamento;
    @BindView(R.id.voltarPreviewFechamento) Button voltarPreviewFechamento;
    @BindView(R.id.avancarDadosMapeamento) Button avancarDadosMapeamento;
    /**
     * Receives the decoded signature file in carregarImagens and is exposed through
     * getPreviewAssinatura.
     */
    @BindView(R.id.previewAssinatura) ImageView previewAssinatura;

    @BindView(R.id.verificaConexaoCard) CardView verificaConexaoCard;
    @BindView(R.id.errorVerificaConexao) TextView errorVerificaConexao;
    @BindView(R.id.errorConexaoLabel) TextView errorConexaoLabel;
    @BindView(R.id.verficarNovamente) Button verficarNovamente;
    @BindView(R.id.voltarVerificaConexao) Button voltarVerificaConexao;
    @BindView(R.id.assinaturaFechamentoCard) CardView assinaturaFechamentoCard;
    @BindView(R.id.testeConexaoLayout) LinearLayout testeConexaoLayout;
    @BindView(R.id.voltarTesteConexao) Button voltarTesteConexao;
    /**
     * Container of the repeater, gateway and interface fields; mostrarMapeamento shows it only
     * when the chosen closing type asks for mapping.
     */
    @BindView(R.id.dadosMapeamento) LinearLayout dadosMapeamento;

    @BindView(R.id.drawer) DrawerLayout drawer;
    @BindView(R.id.movimentaEquipamentosCard) CardView movimentaEquipamentosCard;
    @BindView(R.id.finalizarAtendimento) Button finalizarAtendimento;
    @BindView(R.id.avancarEquipamento) Button avancarEquipamento;
    @BindView(R.id.temMovimentacaoEquipamentoCard) CardView temMovimentacaoEquipamentoCard;
    @BindView(R.id.avancarTemMovimentacao) Button avancarTemMovimentacao;
    @BindView(R.id.equipamentosLista) RecyclerView equipamentosLista;
    @BindView(R.id.temMovimentacaoMaterialCard) CardView temMovimentacaoMaterialCard;
    @BindView(R.id.movimentaEquipamentosClienteCard) CardView movimentaEquipamentosClienteCard;
    @BindView(R.id.temMovimentacaoEquipamentoClienteCard) CardView temMovimentacaoEquipamentoClienteCard;
    @BindView(R.id.avancarImagem) Button avancarImagem;
    @BindView(R.id.voltarImagem) Button voltarImagem;
    @BindView(R.id.movimentaMateriaisCard) CardView movimentaMateriaisCard;
    @BindView(R.id.avancarMaterial) Button avancarMaterial;
    @BindView(R.id.voltarMaterial) Button voltarMaterial;
    @BindView(R.id.materiaisLista) RecyclerView materiaisLista;
    @BindView(R.id.voltarTemMovimentacao) Button voltarTemMovimentacao;
    /**
     * Grid of photo thumbnails. The child at index n belongs to fotosFechamento.get(n): both are
     * appended together and removed at the same position.
     */
    @BindView(R.id.gridImagens) GridLayout gridImagens;
    /**
     * Button to add a photo. It is hidden once six thumbnails exist and shown again after any
     * deletion.
     */
    @BindView(R.id.addImageDocumento) LinearLayout addImageDocumento;

    @BindView(R.id.avancarTemMovimentacaoEquiCliente) Button avancarTemMovimentacaoEquiCliente;
    @BindView(R.id.avancarEquipamentoCliente) Button avancarEquipamentoCliente;
    @BindView(R.id.avancarTemMovimentacaoMaterial) Button avancarTemMovimentacaoMaterial;
    @BindView(R.id.voltarTemMovimentacaoEquiCliente) Button voltarTemMovimentacaoEquiCliente;
    @BindView(R.id.voltarTemMovimentacaoMaterial) Button voltarTemMovimentacaoMaterial;
    @BindView(R.id.voltarEquipamentoCliente) Button voltarEquipamentoCliente;

    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.equipamentosClienteLista) RecyclerView equipamentosClienteLista;
    @BindView(R.id.serialMacFechamentoCard) CardView serialMacFechamentoCard;
    /**
     * Serial or MAC text. avancarSerialMacEvent checks that it is not blank, and
     * prepararFechamento copies it into DadosFechamento again when the closing is built.
     */
    @BindView(R.id.serialMacFechamentoInsCon) EditText serialMacFechamentoInsCon;
    @BindView(R.id.avancarSerialMacFechamento) Button avancarSerialMacFechamento;
    @BindView(R.id.voltarSerialMacFechamento) Button voltarSerialMacFechamento;
    @BindView(R.id.observacaoFechamentoCard) CardView observacaoFechamentoCard;
    @BindView(R.id.servicoCobrancaCard) CardView servicoCobrancaCard;
    @BindView(R.id.imagensFechamentoCard) CardView imagensFechamentoCard;
    @BindView(R.id.geraCobrancaLayout) LinearLayout geraCobrancaLayout;

    @BindView(R.id.cobrancaServico) Spinner cobrancaServico;
    @BindView(R.id.servicoCobrancaLayout) LinearLayout servicoCobrancaLayout;
    @BindView(R.id.servicoCobranca) Spinner servicoCobranca;
    /**
     * Suggests the technician's stock equipment from one typed character onward; picking an item
     * adds it immediately through adicionaEquipamentoEvent.
     */
    @BindView(R.id.equipamentosAutoComplete) AutoCompleteTextView equipamentosAutoComplete;
    @BindView(R.id.servicosLista) RecyclerView servicosLista;
    /**
     * Observation text. carregarCabecalho prefills it only while it is empty, so text already
     * typed survives repeated onStart calls.
     */
    @BindView(R.id.obsFechamentoInsCon) EditText obsFechamentoInsCon;
    @BindView(R.id.avancarObservacaoFechamento) Button avancarObservacaoFechamento;
    @BindView(R.id.voltarObservacaoFechamento) Button voltarObservacaoFechamento;

    ///ALERTAS
    private Dialog alertaFechamento;
    private Dialog alertaConectado;
    private Dialog alertaAnexarAssinatura;
    private Dialog alertaAnexarImagens;
    private Dialog alertaMovimentacaoSAP;
    /**
     * Progress bar toggled by mostrarProgresso with a View visibility constant.
     */
    @BindView(R.id.obtendoDados) ProgressBar obtendoDados;
    private Dialog alertaObtendoEquipamento;
    private Dialog alertaEquipamentosCliente;
    private Dialog alertaObtendoMaterial;
    private Dialog alertaObtendoAssinatura;
    private Dialog alertaPreviewFechamento;
    private Dialog atualizandoAtendimento;

    /**
     * Photo limit; the checks in carregarImagens and onActivityResult compare against the literal
     * 6, which matches this value.
     */
    private final int maxImagens = 6;

    /**
     * Closing type in use. It is restored by configurarFechamentos or set by
     * selecionarTipoFechamento, and most step handlers dereference it, so they assume a type has
     * been chosen.
     */
    private Fechamento fechamentoSelecionado;
    @BindView(R.id.dataHoraChegada)
    TextView dataHoraChegada;
    private Login login;
    /**
     * While true, atualizarPassos brings the customer-equipment card (the ninth slot) back, and
     * onActivityResult leaves tirandoFoto alone.
     */
    private boolean movimentandoEquipamentoCliente = false;

    /**
     * Item chosen in the autocomplete, or pushed through setEquipamentoTecnicoSelecionado;
     * adicionaEquipamentoEvent consumes it.
     */
    private Equipamento equipamentoTecnicoSelecionado;
    /**
     * Technician equipment the call will move. configurarListas hands this list to
     * EquipamentosListaAdapter, and each change is followed by atualizarLista and
     * notifyDataSetChanged.
     */
    private List<Equipamento> equipamentosMovidos;
    /**
     * Materials to move; removerMaterial edits it and prepararFechamento turns it into SAP data or
     * movement items.
     */
    private List<Material> materiaisMovidos;
    private EquipamentosAutoCompleteAdapter adapterEquipamentoAutoComplete;

    /**
     * Yes/no groups read by the avancarTem* handlers; with neither button checked, those handlers
     * only save DadosFechamento.
     */
    @BindView(R.id.groupSimNao) RadioGroup groupSimNao;
    @BindView(R.id.groupSimNaoEquiCliente) RadioGroup groupSimNaoEquiCliente;
    @BindView(R.id.groupSimNaoMaterial) RadioGroup groupSimNaoMaterial;
    @BindView(R.id.simMov) RadioButton simMov;
    @BindView(R.id.naoMov) RadioButton naoMov;
    @BindView(R.id.simMovEquiCliente) RadioButton simMovEquiCliente;
    @BindView(R.id.naoMovEquiCliente) RadioButton naoMovEquiCliente;
    @BindView(R.id.simMovMaterial) RadioButton simMovMaterial;
    @BindView(R.id.naoMovMaterial) RadioButton naoMovMaterial;

    @BindView(R.id.equipamentoCliente) Spinner equipamentoCliente;
    private Equipamento equipamentoClienteSelecionado;

    /**
     * Customer equipment picked for movement. adicionaEquipamentoClienteEvent skips entries whose
     * codProduto is already present.
     */
    private List<Equipamento> equipamentosCliente;
    private ArrayAdapter<Equipamento> adapterEquipamentoCliente;
    /**
     * Backing list of adapterEquipamentoCliente. ArrayAdapter keeps the given list as its store,
     * so adapter add and remove edit this list too.
     */
    private List<Equipamento> equipamentosClienteDisponiveis;

    @BindView(R.id.tipoFechamento) Spinner tipoFechamento;
    /**
     * Spinner index of the closing type, also stored in DadosFechamento.setPosicaoTipoFechamento.
     */
    private Integer posicaoFechamento;

    private Etapas etapas;
    private DadosFechamento dadosFechamento;
    /**
     * Last billing yes/no position. getPosicaoCobranca reports 0 while it is null.
     */
    private Integer cobrancaAnterior;

    /**
     * Signature image file. It is saved into ImagensSalvas by salvarAssinatura and uploaded by
     * finalizarAtendimentoEvent.
     */
    private File assinatura;
    /**
     * True once a signature exists. finalizarAtendimentoEvent refuses to send without it, and the
     * signature screen is not reopened while it holds.
     */
    private Boolean assinado = false;
    private StatusTecnicoAtendimento statusTecnico;

    /////CADASTRO DE FOTOS
    private List<FotoFechamento> fotosFechamento;
    /**
     * Number of thumbnails shown, and also the index of a camera photo still pending. abrirCamera
     * appends before launching, and onActivityResult reads fotosFechamento.get(quantidadeImagens).
     * With two photos the new one sits at index 2 while the count is still 2; on success the count
     * becomes 3.
     */
    private int quantidadeImagens;
    /**
     * While true, atualizarPassos reopens the third slot, the images step, for example when
     * onStart runs again after the camera returns.
     */
    private Boolean tirandoFoto = false;

    /**
     * One type string per attached photo, in attach order. ImagemUtil.possuiTiposObrigatorios compares it
     * with the closing type's required image types.
     */
    private List<String> tipoImagensAnexadas;

    /**
     * Repeater catalogue, replaced wholesale through setRepetidoras before preencherRepetidoras
     * shows it.
     */
    private RepetidoraCatalogo repetidoras = new RepetidoraCatalogo();
    private Repetidora repetidoraSelecionada;
    private GatewayCatalogo gateways = new GatewayCatalogo();
    private InterfaceItem interfaceSelecionada;
    private GatewayItem gatewaySelecionado;

    /**
     * The first spinner callback for the repeater and for the gateway restores the id saved on the
     * call instead of taking the reported position; the flag then drops to false.
     */
    private boolean repetidoraInicial = true;
    private boolean gatewayInicial = true;
    private boolean interfaceInicial = true;

    /**
     * Type options for a new photo, starting from Functions.getTiposImagensPadroes and replaceable
     * through setTiposImagens.
     */
    private List<String> tiposImagens = Functions.getTiposImagensPadroes();
    private String tipoImagemSelecionada;
    private boolean assinaturaAtiva = false;

    private Unbinder unbinder;

    private ImagensSalvas imagensSalvas;

    private List<Servico> servicosDisponiveis;
    private List<Servico> servicosSelecionados;

    /**
     * Set before launching the barcode reader. onActivityResult accepts a COD_BARRAS result only
     * while it holds, and atualizarPassos uses it to return to the fifth slot.
     */
    private boolean lendoCodigoBarras = false;
    /**
     * Set by verificarNovamenteEvent so atualizarPassos brings back the second slot, the
     * connection check.
     */
    private boolean testandoConexao = false;

    @BindView(R.id.visualizarOSAssinadaCard) CardView visualizarOSAssinadaCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fech_transfend_radio);

        // Keeps the display on while the closing runs; onBackPressed clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        unbinder = ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        login = LoginRepository.buscar();

        // A missing extra becomes 0L, and the repository lookup with that code is what decides
        // whether a call is found.
        Long codAtendimento = getIntent().getLongExtra(ConstanteEnum.COD_ATENDIMENTO.getValor(), 0L);
        atendimento = AtendimentoRepository.buscar(codAtendimento);

        // Without a stored call there is nothing to close, so the activity is finished.
        if (atendimento == null || atendimento.getCodAtendimento() == null) {
            finish();
            return;
        }

        // These lists must exist before configurarListas, because the RecyclerView adapters
        // receive these exact instances.
        equipamentosCliente = new ArrayList<>();
        equipamentosMovidos = new ArrayList<>();
        materiaisMovidos = new ArrayList<>();
        servicosDisponiveis = new ArrayList<>();
        servicosSelecionados = new ArrayList<>();
        fotosFechamento = new ArrayList<>();

        configurarListas();
        tipoImagensAnexadas = new ArrayList<>();

        // Both billing layouts start hidden.
        geraCobrancaLayout.setVisibility(View.GONE);
        servicoCobrancaLayout.setVisibility(View.GONE);

    }

    @Override

    protected void onStart() {
        super.onStart();
        // Both helpers get this activity before any handler shows a card or a dialog.
        VisibilidadePassosFechamento.inicializar(this);
        AlertasFechamento.inicializar(this);
        SapDispatcher.sincronizarDados(this, login);

        this.etapas = EtapasRepository.buscar(atendimento.getCodAtendimento());
        // First visit for this call: a fresh Etapas is created and stored at once. setAtivarPlano
        // gets true unless the contract status is missing or equals AGUARDANDO_INSTALACAO.
        if (etapas == null) {
            etapas = new Etapas(atendimento.getCodAtendimento());
            etapas.setAtivarPlano(atendimento.getStatusContrato() != null && !atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor()));
            salvarEtapas();
        }

        carregarImagens();

        this.dadosFechamento = DadosFechamentoRepository.buscar(atendimento.getCodAtendimento());
        // A new DadosFechamento is not saved here; the first step that calls
        // salvarDadosFechamento, or onPause, stores it.
        if (dadosFechamento == null) {
            dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }

        // Repeater loading is handed this activity and the login.
        AtendimentoApiService.buscarRepetidoras(this, login);
        // Closing types are restored only after both etapas and dadosFechamento exist, since the
        // restore reads both.
        configurarFechamentos();
        carregarCabecalho();
    }

    @Override
    protected void onPause() {
        // Saving everything here keeps the progress when the technician leaves for the camera, the
        // gallery or another app.
        super.onPause();
        salvarAtendimento();
        salvarEtapas();
        salvarDadosFechamento();
        salvarImagensSalvas();
        salvarAssinatura();
    }

    /**
     * Reloads ImagensSalvas for the call. It restores the signature and, while the images step is
     * still open, rebuilds the photo list and thumbnails from the saved paths.
     */
    private void carregarImagens() {
        this.imagensSalvas = ImagensSalvasRepository.buscar(this.atendimento.getCodAtendimento());
        if (this.imagensSalvas == null) {
            this.imagensSalvas = new ImagensSalvas(atendimento.getCodAtendimento());
            salvarImagensSalvas();
        } else {
            // A blank stored path is treated as no signature. When the file is found, both
            // signature flags are set so the signature screen is not reopened.
            if (this.imagensSalvas.getCaminhoAssinatura() != null && !this.imagensSalvas.getCaminhoAssinatura().trim().equals("")) {
                this.assinatura = ImagemUtil.obterArquivo(this.imagensSalvas.getCaminhoAssinatura());
                if (this.assinatura != null) {
                    assinado = true;
                    assinaturaAtiva = true;
                    previewAssinatura.setImageBitmap(BitmapFactory.decodeFile(assinatura.getAbsolutePath()));
                }
            }

            // Photos are rebuilt only while Etapas says the images step is not done.
            if (!etapas.getAnexarImagem() && this.imagensSalvas.getImagens() != null) {
                // Starts true only when at least one image is saved; any unsent one turns it
                // false. Three images with two sent give false, and no images also give false.
                boolean fotosEnviadas = this.imagensSalvas.getImagens().size() > 0;

                for (ImagemSalva caminho : this.imagensSalvas.getImagens()) {

                    if (!caminho.isEnviada()) {
                        fotosEnviadas = false;
                    }

                    // Entries whose path is the text "null" are skipped.
                    if (!caminho.getCaminho().equalsIgnoreCase("null")) {
                        File imagem = ImagemUtil.obterArquivo(caminho.getCaminho());

                        if (imagem != null) {
                            boolean permitido = true;
                            // onStart can run again, so a file whose name is already in
                            // fotosFechamento is not added twice.
                            for (FotoFechamento temp : fotosFechamento) {
                                if (temp.getArquivo().getName().equals(imagem.getName())) {
                                    permitido = false;
                                    break;
                                }
                            }

                            if (permitido) {
                                String tipo;
                                // The type is the file name's part before the first underscore, so
                                // "X_123.jpg" gives "X". A name made only of underscores splits to
                                // an empty array, which is the case that falls back to PADRAO.
                                if (imagem.getName().split("_").length >= 1) {
                                    tipo = imagem.getName().split("_")[0];
                                } else {
                                    tipo = "PADRAO";
                                }

                                fotosFechamento.add(new FotoFechamento(imagem, tipo, caminho.isEnviada()));
                                tipoImagensAnexadas.add(tipo);

                                // inSampleSize 4 decodes at a quarter of each side, a sixteenth of
                                // the pixels, before the 80x80 thumbnail is made.
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inSampleSize = 4;
                                Bitmap foto = BitmapFactory.decodeFile(caminho.getCaminho(), options);
                                Bitmap imagemCompress = Bitmap.createScaledBitmap(foto, 80, 80, true);

                                // The index passed equals the position just appended in
                                // fotosFechamento, because the count is raised only after the
                                // thumbnail is added.
                                adicionarPreviewImagem(imagemCompress, quantidadeImagens);
                                quantidadeImagens++;

                                if (quantidadeImagens >= 6) {
                                    addImageDocumento.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }

                // When every saved image is marked sent, the images step counts as done and the
                // screen stops returning to it.
                if (fotosEnviadas) {
                    tirandoFoto = false;
                }
                // The step stays open until all saved images are uploaded; the result is stored at
                // once.
                etapas.setAnexarImagem(fotosEnviadas);
                salvarEtapas();
            }
        }
    }

    /**
     * Does nothing while no signature file exists; otherwise it stores the file's absolute path in
     * ImagensSalvas.
     */
    public void salvarAssinatura() {
        if (assinatura != null) {
            imagensSalvas.setCaminhoAssinatura(assinatura.getAbsolutePath());
            salvarImagensSalvas();
        }
    }

    private void salvarImagensSalvas() {
        ImagensSalvasRepository.salvar(imagensSalvas);
    }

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
        int id = item.getItemId();

        if (id == R.id.menu_return) {
            finish();
        }

        return true;
    }

    /**
     * Fills the closing-type and billing spinners and restores earlier choices. The last
     * setSelection that runs wins, so a saved DadosFechamento position overrides the one found by
     * closing code.
     */
    private void configurarFechamentos() {
        List<Fechamento> fechamentoList = atendimento.getFechamentos();
        List<String> listFechamento = new ArrayList<>();

        for (Fechamento fechamento : fechamentoList) {
            listFechamento.add(fechamento.getDescricaoFechamento());

            // The saved closing code is matched only after the closing step was completed, which
            // is when prepararFechamento stored it.
            if (etapas.getFechamento() && dadosFechamento.getCodFechamento() != null) {
                if (fechamento.getCodFechamento().longValue() == dadosFechamento.getCodFechamento().longValue()) {
                    // Right after the add, size minus one is the spinner index of this closing
                    // type.
                    posicaoFechamento = listFechamento.size() - 1;
                    fechamentoSelecionado = fechamento;
                }
            }
        }

        // The listener is set before the adapter. A Spinner reports its selection through the
        // listener once laid out, which runs selecionarTipoFechamento.
        tipoFechamento.setOnItemSelectedListener(new OnTipoFechamentoSelecionadoListener(this));
        ArrayAdapter<String> adapterTipoFechamento = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, listFechamento);
        adapterTipoFechamento.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        tipoFechamento.setAdapter(adapterTipoFechamento);

        if (posicaoFechamento != null) {
            tipoFechamento.setSelection(posicaoFechamento);
        }

        if (etapas.getFechamento() && posicaoFechamento != null) {
            tipoFechamento.setSelection(posicaoFechamento);
            // After the closing is built, the type can no longer be changed.
            tipoFechamento.setEnabled(false);
        }

        if (dadosFechamento.getPosicaoTipoFechamento() != null) {
            tipoFechamento.setSelection(dadosFechamento.getPosicaoTipoFechamento());
        }

        // Billing spinner offering the sim_nao array, with a listener that also receives the
        // technician's name.
        cobrancaServico.setOnItemSelectedListener(new OnCobrancaSelecionadaListener(this, login.getNomeTecnico()));
        ArrayAdapter<String> adapterCobrancaServico = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner,
                getResources().getStringArray(R.array.sim_nao));
        adapterCobrancaServico.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        cobrancaServico.setAdapter(adapterCobrancaServico);
        // A stored position wins and is also kept as cobrancaAnterior; otherwise the in-memory
        // cobrancaAnterior is used.
        if (dadosFechamento.getPosicaoCobranca() != null) {
            cobrancaAnterior = dadosFechamento.getPosicaoCobranca();
            cobrancaServico.setSelection(cobrancaAnterior);
        } else if (cobrancaAnterior != null) {
            cobrancaServico.setSelection(cobrancaAnterior);
        }

        // The billing choice is locked only after the closing is built and a position was stored.
        if (!etapas.getFechamento() || dadosFechamento.getPosicaoCobranca() == null) return;
        cobrancaServico.setEnabled(false);
    }

    /**
     * Spinner positions follow atendimento.getServicos order, which lets selecionarServico
     * index that list with the chosen position.
     */
    public void preencherServicos() {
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
     * Two chained asynchronous calls: authenticate to get a token, then fetch the services of the
     * selected closing type. Results replace the available services and refresh the steps. A
     * failure in either call changes nothing and warns the user.
     */
    private void buscarServicos() {
        retrofit2.Call<ApiResponse> retornoToken = AutenticacaoApi.obterToken();
        retornoToken.enqueue(new retrofit2.Callback<ApiResponse>() {

            @Override
            public void onResponse(retrofit2.Call<ApiResponse> call, retrofit2.Response<ApiResponse> response) {
                // The token from the first response is what authorizes the services request.
                if (!response.isSuccessful() || response.body() == null) {
                    alertInfor(findViewById(R.id.drawer), getString(R.string.erro_buscar_servicos));
                    return;
                }
                final String token = response.body().getToken();

                retrofit2.Call<BuscaServicosResponse> retornoCall = BuscaServicosApi.buscarServicos(fechamentoSelecionado.getCodFechamento(), token);
                retornoCall.enqueue(new retrofit2.Callback<BuscaServicosResponse>() {
                    @Override
                    public void onResponse(retrofit2.Call<BuscaServicosResponse> call, retrofit2.Response<BuscaServicosResponse> respostaServicos) {
                        if(!respostaServicos.isSuccessful() || respostaServicos.body() == null){
                            alertInfor(findViewById(R.id.drawer), getString(R.string.erro_buscar_servicos));
                            return;
                        }else {
                            // Cleared before the scan so a type without sale services drops an
                            // earlier true.
                            etapas.setSerialVenda(false);
                            BuscaServicosResponse servicos = respostaServicos.body();

                            // Cleared and refilled in place because ServicosListaAdapter holds
                            // this same list instance.
                            servicosDisponiveis.clear();
                            for(Servico servico : servicos.getServicos()){
                                servico.setSelecionado(false);
                                servicosDisponiveis.add(servico);
                            }
                            // A single service whose isVenda equals "1" is enough to require the
                            // serial or MAC card.
                            for(Servico servico : servicos.getServicos()){
                                if(servico.getIsVenda().equals("1")){
                                    etapas.setSerialVenda(true);
                                    break;
                                }
                            }
                            // The call's services are replaced here, and saved with the call
                            // later. atualizarPassos then re-evaluates the serial card, and
                            // preencherServicos rebuilds the spinner from the new list.
                            atendimento.setServicos(servicos.getServicos());
                            atualizarPassos();
                            preencherServicos();
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<BuscaServicosResponse> call, Throwable t) {
                        alertInfor(findViewById(R.id.drawer), getString(R.string.erro_buscar_servicos));
                    }
                });

            }

            @Override
            public void onFailure(retrofit2.Call<ApiResponse> call, Throwable t) {
                alertInfor(findViewById(R.id.drawer), getString(R.string.erro_buscar_servicos));
            }
        });
    }

    /**
     * The position comes from the servicoCobranca spinner, built from the same list, so index 2
     * picks the third service's id.
     */
    public void selecionarServico(Integer posicao) {
        dadosFechamento.setIdServico(atendimento.getServicos().get(posicao).getIdServico());
    }

    /**
     * Equipment source in order: the list inside the given PatrimonioTecnico, then the SAP filial
     * stock when SAP is integrated, otherwise the technician's own stock. The loading dialog is
     * dismissed afterward.
     */
    public void preencherEquipamentos(PatrimonioTecnico patrimonioTecnico) {
        if(equipamentosAutoComplete != null) {
            List<Equipamento> equipamentos = null;
            if (patrimonioTecnico != null && patrimonioTecnico.getEquipamentos() != null) {
                equipamentos = patrimonioTecnico.getEquipamentos();
            } else if (login.getIntegraSap()) {
                equipamentos = EquipamentoRepository.buscarPorTecnicoEFilial(login.getCodTecnico(), atendimento.getFilialSapTecnico());
            } else {
                equipamentos = EquipamentoRepository.buscarPorTecnico(login.getCodTecnico());
            }

            adapterEquipamentoAutoComplete = new EquipamentosAutoCompleteAdapter(this, android.R.layout.simple_list_item_1, equipamentos);
            equipamentosAutoComplete.setAdapter(adapterEquipamentoAutoComplete);
            equipamentosAutoComplete.setThreshold(1);

            // Choosing a suggestion adds it right away instead of waiting for the add button.
            equipamentosAutoComplete.setOnItemClickListener((parent, view, position, id) -> selecionarEquipamentoAutocomplete(parent, view, position, id));
        }

        // Dismissal errors are caught and only printed, so filling the list is not undone.
        try {
            if (alertaObtendoEquipamento != null) {
                alertaObtendoEquipamento.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void selecionarEquipamentoAutocomplete(AdapterView<?> parent, View view, int position, long id) {
        // Reads from the autocomplete adapter at the clicked position, which is a position among
        // the suggestions currently shown.
        equipamentoTecnicoSelecionado = adapterEquipamentoAutoComplete.getItem(position);
        adicionaEquipamentoEvent();
    }

    /**
     * Shows the arrival time, taking a new StatusTecnicoAtendimento stamped with the current time
     * when none is stored, and prefills the observation.
     */
    private void carregarCabecalho() {

        statusTecnico = StatusTecnicoRepository.buscar(atendimento.getCodAtendimento());

        if (statusTecnico == null) {
            statusTecnico = new StatusTecnicoAtendimento(atendimento.getCodAtendimento(), DataUtil.agora());
        }

        dataHoraChegada.setText(DataUtil.formatarDataHora(statusTecnico.getInicioAtividade()));

        // Priority when the field is empty: the saved closing observation, then the call's
        // observation, else an empty string.
        String observacao = obsFechamentoInsCon.getText().toString().trim();
        if (observacao.equals("")) {
            obsFechamentoInsCon.setText(dadosFechamento.getObservacao() != null && !dadosFechamento.getObservacao().trim().equals("") ? dadosFechamento.getObservacao() : (atendimento.getObservacao() != null ? atendimento.getObservacao() : ""));
        }
    }

    /**
     * Builds the preview from the in-memory lists and the typed observation, one item's toString
     * per line. Each block has its own try so one failure leaves the rest filled.
     */
    public void preencherPreview() {
        try {
            String anexaFoto = (etapas.getAnexarImagem() ? ConstanteEnum.SIM : ConstanteEnum.NAO).getValor();
            anexarImagemPreview.setText(anexaFoto);

            String equi = "";
            String mat = "";


            for (Equipamento equipamento : equipamentosMovidos) {
                equi += String.format("%s \n", equipamento.toString());
            }

            for (Material material : materiaisMovidos) {
                mat += String.format("%s \n", material.toString());
            }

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
     * Builds the preview from the stored DadosFechamento instead of memory, then locks both
     * spinners. Without SAP, equipment and materials are reloaded by code, and materials get their
     * quantities back from the stored movement items.
     */
    private void preencherPreviewFechamento() {
        try {
            // An empty Fechamento is the fallback when no closing type matches the stored code.
            Fechamento fechamento = new Fechamento();
            for (Fechamento fech : atendimento.getFechamentos()) {
                if (fech.getCodFechamento().longValue() == dadosFechamento.getCodFechamento().longValue()) {
                    fechamento = fech;
                    break;
                }
            }

            int i;
            // Looks up the spinner index by description. With items "A" and "B" and description
            // "B" the loop stops at 1.
            for (i = 0; i < tipoFechamento.getAdapter().getCount(); i++) {
                if (tipoFechamento.getAdapter().getItem(i).toString().equals(fechamento.getDescricaoFechamento())) {
                    break;
                }
            }

            tipoFechamento.setSelection(i);
            // The billing position is restored only for types that generate visit billing.
            if(fechamento.getGeraCobrancaVisita()){
                cobrancaServico.setSelection(dadosFechamento.getPosicaoCobranca());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        tipoFechamento.setEnabled(false);
        cobrancaServico.setEnabled(false);

        try {
            String anexaFoto = (etapas.getAnexarImagem() ? ConstanteEnum.SIM : ConstanteEnum.NAO).getValor();
            anexarImagemPreview.setText(anexaFoto);
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            if (!login.getIntegraSap()) {
                if (dadosFechamento.getMovimentacaoEquipamentos() != null) {
                    long[] codProdutos = new long[dadosFechamento.getMovimentacaoEquipamentos().size()];

                    for (int i = 0; i < codProdutos.length; i++) {
                        // Collects every stored product code so a single repository call returns
                        // all moved equipment.
                        codProdutos[i] = dadosFechamento.getMovimentacaoEquipamentos().get(i).getCodProduto();
                    }

                    equipamentosMovidos = EquipamentoRepository.buscarPorCodigos(codProdutos);
                }

                if (dadosFechamento.getMovimentacaoMateriais() != null) {
                    long[] codMateriais = new long[dadosFechamento.getMovimentacaoMateriais().size()];

                    for (int i = 0; i < codMateriais.length; i++) {
                        codMateriais[i] = dadosFechamento.getMovimentacaoMateriais().get(i).getCodMaterial();
                    }

                    materiaisMovidos = MaterialDao.buscarPorCodigos(codMateriais);

                    // The repository returns bare materials, so each quantity is copied from the
                    // movement item with the same codMaterial.
                    for (Material mat : materiaisMovidos) {
                        for (MovimentacaoMaterial temp : dadosFechamento.getMovimentacaoMateriais()) {
                            if (temp.getCodMaterial().longValue() == mat.getCodMaterial().longValue()) {
                                mat.setQuantidadeMaterial(temp.getQuantidade());
                                break;
                            }
                        }
                    }
                }
            } else {
                // With SAP integration the lists were stored whole by prepararFechamento and are
                // used as they are.
                equipamentosMovidos = dadosFechamento.getEquipamentos();
                materiaisMovidos = dadosFechamento.getMateriais();
            }

            String equi = "";
            String mat = "";


            for (Equipamento equipamento : equipamentosMovidos) {
                equi += String.format("%s \n", equipamento.toString());
            }

            for (Material material : materiaisMovidos) {
                mat += String.format("%s \n", material.toString());
            }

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

    /**
     * Shows the final preview from stored data with the forward button wired straight to sending,
     * and hides the back button.
     */
    public void exibirPreview() {
        preencherPreviewFechamento();
        VisibilidadePassosFechamento.definirTitulo(getString(R.string.finalziar_atendimento));
        avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
        avancarPreviewFechamento.setOnClickListener(view -> confirmarPreview(view));
        voltarPreviewFechamento.setVisibility(View.GONE);
        VisibilidadePassosFechamento.definirVisibilidades( View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
    }

    private void confirmarPreview(View v) {
        enviarFechamento();
    }

    /**
     * Mapping fields are visible only when the closing type requires mapping.
     */
    private void mostrarMapeamento(boolean validaMapeamento) {
        int valida = validaMapeamento ? View.VISIBLE : View.GONE;
        dadosMapeamento.setVisibility(valida);
    }
    /**
     * Stores the chosen position at once, resolves the Fechamento whose description equals the
     * spinner text (first match), then refreshes the steps and the mapping fields and fetches the
     * type's services. If no description matches, the previous type stays selected.
     */
    public void selecionarTipoFechamento(Integer posicao) {
        posicaoFechamento = posicao;
        dadosFechamento.setPosicaoTipoFechamento(posicao);
        salvarDadosFechamento();

        String tipo = tipoFechamento.getItemAtPosition(posicao).toString();
        Fechamento anterior = fechamentoSelecionado;

        for (Fechamento fechamento : atendimento.getFechamentos()) {
            if (fechamento.getDescricaoFechamento().equals(tipo)) {
                this.fechamentoSelecionado = fechamento;
                break;
            }
        }
        if (anterior != null && !anterior.getCodFechamento().equals(fechamentoSelecionado.getCodFechamento())) {
            servicosSelecionados.clear();
            servicosLista.getAdapter().notifyDataSetChanged();
        }
        atualizarPassos();
        mostrarMapeamento(fechamentoSelecionado.getValidaMapeamento());
        buscarServicos();
    }

    /**
     * Chooses which card to show from the selected type and the saved progress. Checks run in
     * order: code -100 hides every card, a signed service order shows the thirteenth slot, then a
     * visit-conclusion branch and a branch for other types.
     */
    private void atualizarPassos() {
        if (fechamentoSelecionado.getCodFechamento() == -100) {
            VisibilidadePassosFechamento.definirVisibilidades(  View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else if (etapas.getOsAssinada()) {
            VisibilidadePassosFechamento.definirVisibilidades( View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE);
        } else if (permiteMovimentacao(fechamentoSelecionado)) {
            voltarObservacaoFechamento.setVisibility(View.VISIBLE);
            // Closing already built: the preview is refilled from storage, then the signature card
            // or a preview that sends on tap is shown.
            if (etapas.getFechamento()) {
                preencherPreviewFechamento();
                if (fechamentoSelecionado.getAssinaturaDigitalObrigatoria()) {
                    if (!this.etapas.getAssinatura()) {

                        // The signature screen opens only when none is active and no signature
                        // exists, so returning to the screen does not open it twice.
                        if (!assinaturaAtiva && !assinado) {
                            AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
                        }
                        VisibilidadePassosFechamento.definirVisibilidades( View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE);
                    } else {
                        VisibilidadePassosFechamento.definirTitulo(getString(R.string.finalziar_atendimento));
                        avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                        avancarPreviewFechamento.setOnClickListener(view -> enviarPreviewAssinado(view));
                        voltarPreviewFechamento.setVisibility(View.GONE);
                        VisibilidadePassosFechamento.definirVisibilidades( View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                    }
                } else {
                    VisibilidadePassosFechamento.definirTitulo(getString(R.string.finalziar_atendimento));
                    avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                    avancarPreviewFechamento.setOnClickListener(view -> enviarPreviewComum(view));
                    voltarPreviewFechamento.setVisibility(View.GONE);
                    VisibilidadePassosFechamento.definirVisibilidades( View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                }
            } else if (tirandoFoto) {
                VisibilidadePassosFechamento.definirVisibilidades( View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
            } else if (testandoConexao) {
                VisibilidadePassosFechamento.definirVisibilidades( View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
            }  else if (lendoCodigoBarras) {
                    VisibilidadePassosFechamento.definirVisibilidades( View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
             }
              else if (movimentandoEquipamentoCliente) {
                VisibilidadePassosFechamento.definirVisibilidades( View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
            } else {
                VisibilidadePassosFechamento.definirVisibilidades( View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
            }

        } else {
            voltarObservacaoFechamento.setVisibility(View.GONE);
            // For other types, an open closing goes to the serial card when a sale service exists,
            // otherwise to the observation card, unless photos are in progress.
            if (!etapas.getFechamento()) {
                if (!tirandoFoto) {
                    if (etapas.getSerialVenda()) {
                        VisibilidadePassosFechamento.mostrarCard(VisibilidadePassosFechamento.PassoFechamentoCard.SerialMacFechamentoCard.getValor());
                    }
                    else{
                        VisibilidadePassosFechamento.mostrarCard(VisibilidadePassosFechamento.PassoFechamentoCard.ObservacaoFechamento.getValor());
                    }
                } else {
                    VisibilidadePassosFechamento.definirVisibilidades( View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }

                // definirEstados receives a fixed pattern with the ninth and twelfth entries GONE
                // and the rest VISIBLE.
                VisibilidadePassosFechamento.definirEstados(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE);
                VisibilidadePassosFechamento.definirTitulo(getString(R.string.finalziar_atendimento));
                avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
            } else {
                // A built but unsigned closing shows a preview whose button sends without another
                // confirmation.
                if (!etapas.getOsAssinada()) {
                    preencherPreviewFechamento();
                    VisibilidadePassosFechamento.definirTitulo(getString(R.string.finalziar_atendimento));
                    avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
                    avancarPreviewFechamento.setOnClickListener(view -> enviarPreviewSemCobranca(view));
                    voltarPreviewFechamento.setVisibility(View.GONE);
                    VisibilidadePassosFechamento.definirVisibilidades( View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                } else {
                    VisibilidadePassosFechamento.definirVisibilidades( View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE);
                }
            }
        }
    }

    /**
     * Distinct listener target for the signed-preview path; it sends exactly like the other two
     * wrappers.
     */
    private void enviarPreviewAssinado(View view) {
        enviarFechamento();
    }

    private void enviarPreviewComum(View view) {
        enviarFechamento();
    }

    private void enviarPreviewSemCobranca(View view) {
        enviarFechamento();
    }

    /**
     * Each RecyclerView gets a vertical LinearLayoutManager and an adapter over the list instances
     * created in onCreate; ServicosListaAdapter also receives the available services.
     */
    private void configurarListas() {
        equipamentosLista.setAdapter(new EquipamentosListaAdapter(equipamentosMovidos, this));
        RecyclerView.LayoutManager layout = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        equipamentosLista.setLayoutManager(layout);

        materiaisLista.setAdapter(new MateriaisListaAdapter(materiaisMovidos, this));
        RecyclerView.LayoutManager layout1 = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        materiaisLista.setLayoutManager(layout1);

        equipamentosClienteLista.setAdapter(new EquipamentoClienteAdapter(equipamentosCliente, this));
        RecyclerView.LayoutManager layout2 = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        equipamentosClienteLista.setLayoutManager(layout2);


        servicosLista.setAdapter(new ServicosListaAdapter(servicosSelecionados, this, servicosDisponiveis));
        RecyclerView.LayoutManager layout3 = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        servicosLista.setLayoutManager(layout3);
    }

    /**
     * Shows the current repeater catalogue and clears the selection; the spinner's first callback
     * then picks or restores one.
     */
    public void preencherRepetidoras() {
        if (repetidora != null) {
            repetidora.setOnItemSelectedListener(new RepetidoraItemListener(this));
            ArrayAdapter<Repetidora> adapterRepetidora = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, repetidoras.getItens());
            adapterRepetidora.setDropDownViewResource(R.layout.layout_item_simples_spinner);
            repetidora.setAdapter(adapterRepetidora);
            repetidoraSelecionada = null;
        }
    }


    /**
     * On the first callback with a saved repeater id, finds that id's index and selects it instead
     * of the reported position. A saved id found at index 2 selects 2. Either way the gateways for
     * the repeater are loaded next.
     */
    public void selecionarRepetidora(Integer posicao) {
        if (!repetidoraInicial || atendimento.getIdRepetidora() == null) {
            repetidoraSelecionada = (Repetidora) repetidora.getItemAtPosition(posicao);
            // A repeater picked by hand disables the mapping forward button until an interface is
            // restored or chosen.
            avancarDadosMapeamento.setEnabled(false);
        } else {
            int i = 0;

            if (atendimento.getIdRepetidora() != null) {
                for (i = 0; i < repetidoras.getItens().size(); i++) {
                    if (atendimento.getIdRepetidora().longValue() == ((Repetidora) repetidoras.getItens().get(i)).getId().longValue()) {
                        break;
                    }
                }
            }
            if (i >= repetidoras.getItens().size()) {
                i = posicao;
            }
            repetidora.setSelection(i);
            repetidoraInicial = false;

            repetidoraSelecionada = (Repetidora) repetidoras.getItens().get(i);
        }

        AtendimentoApiService.buscarGateways(this, login);
    }


    /**
     * Shows the current gateway catalogue and clears both the gateway and the interface, since
     * interfaces belong to one gateway.
     */
    public void preencherGateways() {
        if (gateway != null) {
            gateway.setOnItemSelectedListener(new GatewayItemListener(this));
            ArrayAdapter<GatewayItem> adapterGateways = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, gateways.getItens());
            adapterGateways.setDropDownViewResource(R.layout.layout_item_simples_spinner);
            gateway.setAdapter(adapterGateways);
            gatewaySelecionado = null;
            interfaceSelecionada = null;
        }
    }

    /**
     * Same restore-once logic as selecionarRepetidora for the gateway id. Only the restore path
     * fills the interface automatically, through atualizarInterface.
     */
    public void selecionarGateway(Integer posicao) {
        if (!gatewayInicial || atendimento.getIdGateway() == null) {
            GatewayItem novoGateway = (GatewayItem) gateway.getItemAtPosition(posicao);
            if (novoGateway != gatewaySelecionado) {
                interfaceSelecionada = null;
            }
            gatewaySelecionado = novoGateway;
        } else {
            int i = 0;

            if (atendimento.getIdGateway() != null) {
                for (i = 0; i < gateways.getItens().size(); i++) {
                    if (atendimento.getIdGateway().longValue() == ((GatewayItem) gateways.getItens().get(i)).getId().longValue()) {
                        break;
                    }
                }
            }
            if (i >= gateways.getItens().size()) {
                i = 0;
            }
            gateway.setSelection(i);
            gatewayInicial = false;

            gatewaySelecionado = (GatewayItem) gateways.getItens().get(i);

            atualizarInterface();
        }
    }

    /**
     * When the call has a saved interface id, picks the matching interface of the selected
     * gateway, writes the repeater, gateway and interface ids back to the call and the closing
     * data, saves both, updates the text and enables the forward button. It expects
     * repetidoraSelecionada to be set.
     */
    private void atualizarInterface() {
        if (atendimento.getIdInterface() != null) {
            int i = 0;
            for (i = 0; i < gatewaySelecionado.getInterfaces().size(); i++) {
                if (atendimento.getIdInterface().longValue() == ((InterfaceItem) gatewaySelecionado.getInterfaces().get(i)).getId().longValue()) {
                    break;
                }
            }
            if (i >= gatewaySelecionado.getInterfaces().size()) {
                return;
            }

            interfaceSelecionada = (InterfaceItem) gatewaySelecionado.getInterfaces().get(i);
            atendimento.setIdRepetidora(repetidoraSelecionada.getId());
            atendimento.setIdGateway(gatewaySelecionado.getId());
            atendimento.setIdInterface(interfaceSelecionada.getId());
            dadosFechamento.setIdInterface(interfaceSelecionada.getId());
            salvarAtendimento();
            salvarDadosFechamento();
            interfacePreview.setText(interfaceSelecionada.toString());
            avancarDadosMapeamento.setEnabled(true);
        }
    }

    /**
     * The bar is checked for null because ButterKnife sets bound fields to null when unbound.
     */
    public void mostrarProgresso(int value) {
        if (obtendoDados != null) {
            obtendoDados.setVisibility(value);
        }
    }

    @OnClick(R.id.avancarDadosMapeamento)
    public void avancarDadosMapeamentoEvent() {
        if (fechamentoSelecionado.getValidaMapeamento()) {
            if (gatewaySelecionado.getInterfaces() != null && gatewaySelecionado.getInterfaces().size() != 0 && interfaceSelecionada != null) {

                dadosFechamento.setPosicaoCobranca(cobrancaServico.getSelectedItemPosition());
                dadosFechamento.setIdInterface(interfaceSelecionada.getId());
                etapas.setDadosMapeamento(true);

                atendimento.setIdRepetidora(repetidoraSelecionada.getId());
                atendimento.setIdGateway(gatewaySelecionado.getId());
                atendimento.setIdInterface(interfaceSelecionada.getId());

                salvarAtendimento();
                salvarEtapas();
                salvarDadosFechamento();

                if (fechamentoSelecionado.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
                    VisibilidadePassosFechamento.definirVisibilidades(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else {
                    mostrarPassoMovimentacao();
                }
            } else {
                alertInfor(findViewById(R.id.drawer), "Você deve preencher todos os campos.");
            }
        } else {
            etapas.setDadosMapeamento(true);
            dadosFechamento.setPosicaoCobranca(cobrancaServico.getSelectedItemPosition());
            salvarAtendimento();
            salvarEtapas();
            salvarDadosFechamento();

            if (fechamentoSelecionado.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
                VisibilidadePassosFechamento.definirVisibilidades(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
            } else {
                mostrarPassoMovimentacao();
            }

        }
    }

    @OnClick({R.id.voltarTesteConexao, R.id.voltarVerificaConexao})
    public void voltarTesteConexaoEvent() {
        testandoConexao = false;
        if(etapas.getSerialVenda()) {
            VisibilidadePassosFechamento.mostrarCard(VisibilidadePassosFechamento.PassoFechamentoCard.SerialMacFechamentoCard.getValor());
        }
        else{
            VisibilidadePassosFechamento.mostrarCard(VisibilidadePassosFechamento.PassoFechamentoCard.ObservacaoFechamento.getValor());
        }
    }

    @OnClick(R.id.avancarTesteConexao)
    public void avancarTesteConexaoEvent() {
        testandoConexao = false;
        preencherPreview();
        VisibilidadePassosFechamento.definirVisibilidades( View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
    }

    @OnClick(R.id.verficarNovamente)
    public void verificarNovamenteEvent() {
        getTesteConexaoLayout().setVisibility(View.VISIBLE);
        getVerificarNovamente().setVisibility(View.GONE);
        voltarVerificaConexao.setVisibility(View.GONE);
        testandoConexao = true;
    }

    @OnClick(R.id.voltarEquipamento)
    public void voltarEquipamentoEvent() {
        lendoCodigoBarras = false;

        if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            VisibilidadePassosFechamento.definirVisibilidades( View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            mostrarPassoInicial();
        }
    }

    @OnClick(R.id.voltarImagem)
    public void voltarImagemEvent() {
        if (!permiteMovimentacao(fechamentoSelecionado)) {
            if(etapas.getSerialVenda()) {
                VisibilidadePassosFechamento.mostrarCard(VisibilidadePassosFechamento.PassoFechamentoCard.SerialMacFechamentoCard.getValor());
            }
            else{
                VisibilidadePassosFechamento.mostrarCard(VisibilidadePassosFechamento.PassoFechamentoCard.ObservacaoFechamento.getValor());
            }
        } else {
            VisibilidadePassosFechamento.definirVisibilidades( View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }

        tirandoFoto = false;
    }


    @OnClick(R.id.avancarImagem)
    public void avancarImagemEvent() {

        boolean permitido = ImagemUtil.possuiTiposObrigatorios(fechamentoSelecionado.getImagensFechamento(), tipoImagensAnexadas);
        if (fechamentoSelecionado.getImagensConclusaoVisita() && permitido) {
            if (fotosFechamento.size() > 0) {
                // The forward button is hidden during the upload so a second tap cannot start
                // another one.
                avancarImagem.setVisibility(View.GONE);
                alertaAnexarImagens.show();
                SapDispatcher.enviarImagens(this, login, atendimento, fotosFechamento);
            } else {
                mostrarPassoMovimentacao();
            }
        } else if (fechamentoSelecionado.getImagensConclusaoVisita() && !permitido) {
            alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_todos_tipos_imagens));
        } else if (!fechamentoSelecionado.getImagensConclusaoVisita() && fotosFechamento.size() > 0) {
            avancarImagem.setVisibility(View.GONE);
            alertaAnexarImagens.show();
            SapDispatcher.enviarImagens(this, login, atendimento, fotosFechamento);
        } else if (!fechamentoSelecionado.getImagensConclusaoVisita()) {
            tirandoFoto = false;
            if(permiteMovimentacao(fechamentoSelecionado))   {
                mostrarPassoMovimentacao();
            }
            else {
                preencherPreview();
                VisibilidadePassosFechamento.definirVisibilidades(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
            }
        } else {
            preencherPreview();
            VisibilidadePassosFechamento.definirVisibilidades(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
        }
    }



    @OnClick(R.id.avancarEquipamento)
    public void avancarEquipamentoEvent() {
        if (equipamentosMovidos.size() < 1 && atendimento.getDocEntry() == null && dadosFechamento.isMovimentaEquipamento()) {
            alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_equipamento_alert));
        } else {
            lendoCodigoBarras = false;
            dadosFechamento.setMovimentaEquipamento(true);
            if (atendimento.getMovimentaEstoqueAtendimento() && !atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {

                // SIM loads the materials and opens the seventh slot; OPCIONAL shows the sixth
                // slot first.
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaMaterial(true);
                    carregarMateriaisSAP();
                    VisibilidadePassosFechamento.definirVisibilidades( View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else {
                    VisibilidadePassosFechamento.definirVisibilidades( View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }
            } else if (atendimento.getMovimentaEstoqueAtendimento() && !atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                // SIM marks customer equipment, sets the flag atualizarPassos uses, fetches the
                // list and opens the ninth slot; OPCIONAL shows the eighth slot.
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamentoCliente(true);
                    movimentandoEquipamentoCliente = true;
                    carregarEquipamentosCliente();
                    VisibilidadePassosFechamento.definirVisibilidades( View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else {
                    VisibilidadePassosFechamento.definirVisibilidades( View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }
            } else {
                    if(etapas.getSerialVenda()) {
                        VisibilidadePassosFechamento.mostrarCard(VisibilidadePassosFechamento.PassoFechamentoCard.SerialMacFechamentoCard.getValor());
                    }
                    else{
                        VisibilidadePassosFechamento.mostrarCard(VisibilidadePassosFechamento.PassoFechamentoCard.ObservacaoFechamento.getValor());
                    }
            }
        }
    }

    @OnClick(R.id.voltarMaterial)
    public void voltarMaterialEvent() {
        if (atendimento.getMovimentaEstoqueAtendimento()) {
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                mostrarPassoEquipamento();
            } else {
                mostrarPassoInicial();
            }
        } else {
            mostrarPassoInicial();
        }

    }

    @OnClick(R.id.avancarMaterial)
    public void avancarMaterialEvent() {
        if (atendimento.getMovimentaEstoqueAtendimento()) {
            if (materiaisMovidos.size() < 1 && atendimento.getDocEntry() == null) {
                alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_material_alert));
            } else {

                if (atendimento.getMovimentaEstoqueAtendimento() && !atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                        dadosFechamento.setMovimentaEquipamentoCliente(true);
                        movimentandoEquipamentoCliente = true;
                        carregarEquipamentosCliente();
                        VisibilidadePassosFechamento.definirVisibilidades( View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                    } else {
                        VisibilidadePassosFechamento.definirVisibilidades( View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                    }
                } else {
                    if(etapas.getSerialVenda()) {
                        VisibilidadePassosFechamento.mostrarCard(VisibilidadePassosFechamento.PassoFechamentoCard.SerialMacFechamentoCard.getValor());
                    }
                    else{
                        VisibilidadePassosFechamento.mostrarCard(VisibilidadePassosFechamento.PassoFechamentoCard.ObservacaoFechamento.getValor());
                    }
                }
            }
        } else {
            DialogPers(this, "Atendimento marcado para não movimentar estoque.", "Entendi");
            if(etapas.getSerialVenda()) {
                VisibilidadePassosFechamento.mostrarCard(VisibilidadePassosFechamento.PassoFechamentoCard.SerialMacFechamentoCard.getValor());
            }
            else{
                VisibilidadePassosFechamento.mostrarCard(VisibilidadePassosFechamento.PassoFechamentoCard.ObservacaoFechamento.getValor());
            }
        }

    }

    @OnClick(R.id.voltarObservacaoFechamento)
    public void voltarObservacaoFechamentoEvent() {

        if (permiteMovimentacao(fechamentoSelecionado)) {
            if (atendimento.getMovimentaEstoqueAtendimento()) {
                if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    mostrarPassoEquipamentoCliente();
                } else if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    mostrarPassoMaterial();
                } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    mostrarPassoEquipamento();
                } else {
                    mostrarPassoInicial();
                }
            } else {
                mostrarPassoInicial();
            }

        }
    }



    @OnClick(R.id.avancarObservacaoFechamento)
    public void avancarObservacaoFechamentoEvent() {
        if (!obsFechamentoInsCon.getText().toString().trim().equals("")) {
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
            salvarDadosFechamento();
            if(Functions.hasExibeCobranca(fechamentoSelecionado, atendimento)){
                VisibilidadePassosFechamento.mostrarCard(VisibilidadePassosFechamento.PassoFechamentoCard.ServicoCobrancaCard.getValor());
            }
            else{
                if(permiteMovimentacao(fechamentoSelecionado)){
                    preencherPreview();
                    VisibilidadePassosFechamento.definirVisibilidades(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                }else{
                    if (!etapas.getAnexarImagem() && fechamentoSelecionado.getImagensConclusaoVisita()) {
                        tirandoFoto = true;
                        VisibilidadePassosFechamento.definirVisibilidades(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                    } else {
                        preencherPreview();
                        VisibilidadePassosFechamento.definirVisibilidades(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
                    }
                }
            }
        } else {
            alertInfor(findViewById(R.id.drawer), getString(R.string.deve_fornecer_observacao));
        }
    }

    @OnClick(R.id.avancarServico)
    public void avancarServicoEvent() {
        List<Long> servicosIds = new ArrayList<>();
        for(Servico servico: servicosSelecionados){
            servicosIds.add(servico.getIdServico());
        }
        dadosFechamento.setServicosIds(servicosIds);
        if(permiteMovimentacao(fechamentoSelecionado)){
            preencherPreview();
            VisibilidadePassosFechamento.definirVisibilidades(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
        }else{
            if (!etapas.getAnexarImagem() && fechamentoSelecionado.getImagensConclusaoVisita()) {
                tirandoFoto = true;
                VisibilidadePassosFechamento.definirVisibilidades(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
            } else {
                preencherPreview();
                VisibilidadePassosFechamento.definirVisibilidades(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
            }
        }
    }

    @OnClick(R.id.voltarServico)
    public void voltarServicoEvent(){
        VisibilidadePassosFechamento.mostrarCard(VisibilidadePassosFechamento.PassoFechamentoCard.ObservacaoFechamento.getValor());
    }
    @OnClick(R.id.adicionarServico)
    public void adicionarServicoEvent(){
        ServicoSelecaoUtil.abrirSelecaoServico(this, fechamentoSelecionado, servicosDisponiveis, servicosSelecionados, servicosLista);
    }

    @OnClick(R.id.voltarPreviewFechamento)
    public void voltarPreviewFechamentoEvent() {
        if(permiteMovimentacao(fechamentoSelecionado)){
            if(etapas.getSerialVenda()) {
                VisibilidadePassosFechamento.mostrarCard(VisibilidadePassosFechamento.PassoFechamentoCard.SerialMacFechamentoCard.getValor());
            }
            else{
                VisibilidadePassosFechamento.mostrarCard(VisibilidadePassosFechamento.PassoFechamentoCard.ObservacaoFechamento.getValor());
            }
        }
        else {
            if (!etapas.getAnexarImagem()) {
                tirandoFoto = true;
                VisibilidadePassosFechamento.definirVisibilidades(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
            } else {
                if (etapas.getSerialVenda()) {
                    VisibilidadePassosFechamento.mostrarCard(VisibilidadePassosFechamento.PassoFechamentoCard.SerialMacFechamentoCard.getValor());
                } else {
                    VisibilidadePassosFechamento.mostrarCard(VisibilidadePassosFechamento.PassoFechamentoCard.ObservacaoFechamento.getValor());
                }
            }
        }
    }

    @OnClick(R.id.avancarPreviewFechamento)
    public void avancarPreviewFechamentoEvent() {


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.confirmar_dados));
        builder.setMessage(getString(R.string.confrimar_dados_fechamento))
                .setPositiveButton(getString(R.string.confirmar), (dialogInterface, i) -> confirmarDialogo(dialogInterface, i))
                .setNegativeButton(getString(R.string.cancelar), (dialog, which) -> {
                });

        AlertDialog alerta = builder.create();
        alerta.show();

    }

    private void confirmarDialogo(DialogInterface dialogInterface, int i) {
        iniciarFechamento();
    }

    @OnClick(R.id.assinarNovamente)
    public void assinarNovamenteEvent() {

        if (!assinaturaAtiva) {
            AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
        }
    }


    @OnClick(R.id.finalizarAtendimento)
    public void finalizarAtendimentoEvent() {
        if (assinado) {
            alertaAnexarAssinatura.show();
            SapDispatcher.enviarAssinatura(this, login, atendimento, assinatura);
        } else {

            alertInfor(findViewById(R.id.drawer), getString(R.string.deve_assinar_finalizar_atendimento));
        }

    }

    @OnClick(R.id.addEquipamento)
    public void adicionaEquipamentoEvent() {

        if (equipamentoTecnicoSelecionado != null && !equipamentosAutoComplete.getText().toString().trim().equals("")) {
            Long selecionado = equipamentoTecnicoSelecionado.getCodProduto();
            Equipamento equipamento = EquipamentoRepository.buscarDoTecnico(login.getCodTecnico(), selecionado);
            if (equipamento != null) {
                boolean permiteVariasMovMesmoTipoEquip = atendimento.getRegraMovimentacao().isPermiteVariasMovMesmoTipoEquip();
                boolean permitido = Functions.validaMovimentacaoEquipamento(equipamento, equipamentosMovidos, permiteVariasMovMesmoTipoEquip, login.getIntegraSap());
                if (permitido) {
                    equipamentosMovidos.add(equipamento);
                    removerDoAutocomplete(equipamentoTecnicoSelecionado);
                } else if (!permiteVariasMovMesmoTipoEquip) {
                    Functions.DialogPers(this, getString(R.string.nao_permitido_mov_equipamento_tipo), getString(R.string.btn_ok));
                }
            }

            ((EquipamentosListaAdapter) equipamentosLista.getAdapter()).atualizarLista(equipamentosMovidos);
            equipamentosLista.getAdapter().notifyDataSetChanged();

        } else {
            alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_selecionar_equipamento_primeiro));
        }
    }

    @OnClick(R.id.movimentaMaterial)
    public void selecionarMaterialEvent() {
        SelecaoMaterialUtil.abrirSelecaoMaterial(this, atendimento.getFilialSapTecnico());
    }

    @OnClick(R.id.abrirLeitorCodBarrasMov)
    public void abrirLeitorMovEquipEvent(){
        lendoCodigoBarras = true;
        LeitorCodigoBarras.iniciarLeitura(this);
    }

    /**
     * Builds one radio button per image type, marking types the closing type requires with the
     * OBRIGATÓRIO suffix, and opens a full-screen dialog. RadioGroup gives each added button an
     * id, which the confirm handlers compare with the checked id.
     */
    private void exibirSelecaoImagem() {
        final Dialog imageDialog = new Dialog(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_selecionar_imagem, null);

        RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.radioGroup);
        List<RadioButton> radioButtons = new ArrayList<>();
        for (String tipo : tiposImagens) {
            RadioButton radioButton = new RadioButton(this);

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

        ((View) dialogView.findViewById(R.id.galeria)).setOnClickListener(view -> confirmarGaleria(radioButtons, radioGroup, imageDialog, view));
        ((View) dialogView.findViewById(R.id.tirarFoto)).setOnClickListener(view -> confirmarTirarFoto(radioButtons, radioGroup, imageDialog, view));
        ((View) dialogView.findViewById(R.id.cancelar)).setOnClickListener(view -> imageDialog.dismiss());

        imageDialog.setContentView(dialogView);

        // A dialog without a window stops here with an AssertionError before the window is
        // configured.
        if (imageDialog.getWindow() == null) {
            throw new AssertionError();
        }
        imageDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.cinza_translucido));

        // The dialog is sized to the whole display.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        imageDialog.getWindow().setLayout(size.x, size.y);
        imageDialog.show();
    }

    /**
     * Finds the checked button, strips the suffix and falls back to PADRAO for blank text. The
     * type is kept in a field because the picked image arrives later in onActivityResult. The
     * chooser wraps GET_CONTENT, offers PICK as an extra option and is wrapped in a second
     * chooser.
     */
    private void confirmarGaleria(List radioButtons, RadioGroup radioGroup, Dialog imageDialog, View view) {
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
            tipoImagemSelecionada = texto.trim().equals("") ? "PADRAO" : texto.trim();

            Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getIntent.setType("image/*");

            Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.setType("image/*");

            Intent chooserIntent = Intent.createChooser(getIntent, getString(R.string.selecione_imagem));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});

            startActivityForResult(Intent.createChooser(chooserIntent, getString(R.string.selecione_imagem)), CodigoRequisicaoEnum.GALERIA.getValor());

            imageDialog.dismiss();
        } else {
            // Without a checked type, nothing is launched and the warning is anchored on the radio
            // group.
            alertInfor(radioGroup, getString(R.string.deve_selecionar_tipo_foto));
        }

    }

    /**
     * Same type lookup as the gallery path, passed straight to abrirCamera.
     */
    private void confirmarTirarFoto(List radioButtons, RadioGroup radioGroup, Dialog imageDialog, View view) {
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
            abrirCamera(texto.trim().equals("") ? "PADRAO" : texto.trim());
            imageDialog.dismiss();
        } else {
            alertInfor(radioGroup, getString(R.string.deve_selecionar_tipo_foto));
        }
    }

    @OnClick(R.id.addImageDocumento)
    public void addImageDocumentoEvent(View v) {
        boolean abrirDialogo = PermissaoUtil.verificarPermissoes(this, this);
        if (abrirDialogo) {
            exibirSelecaoImagem();
        }
    }

    /**
     * Index selects the FotoFechamento whose type and upload state are shown (ok or not-uploaded
     * icon). The view is inserted at quantidadeImagens, which callers pass as the index too,
     * keeping grid order equal to list order.
     */
    private void adicionarPreviewImagem(Bitmap fotoDocumento, int index) {
        View itemPreview = LayoutInflater.from(this).inflate(R.layout.preview_imagem, null);
        itemPreview.setId(View.generateViewId());

        ImageView imageView = (ImageView) itemPreview.findViewById(R.id.foto);
        ImageView icon = (ImageView) itemPreview.findViewById(androidx.media.R.id.icon);
        TextView tipo = (TextView) itemPreview.findViewById(R.id.tipo);

        tipo.setText(fotosFechamento.get(index).getTipo());

        if (fotosFechamento.get(index).isEnviada()) {
            icon.setImageDrawable(getDrawable(R.drawable.ic_ok_upload));
        } else {
            icon.setImageDrawable(getDrawable(R.drawable.ic_no_upload));
        }

        imageView.setImageBitmap(fotoDocumento);

        itemPreview.setOnClickListener(view -> selecionarPreviewImagem(view));

        gridImagens.addView(itemPreview, quantidadeImagens);
    }

    /**
     * Finds the tapped view's position by scanning the grid children; the same position addresses
     * fotosFechamento.
     */
    private void selecionarPreviewImagem(View view) {
        int indice = 0;

        while (indice < gridImagens.getChildCount()) {
            if (gridImagens.getChildAt(indice).equals(view)) {
                break;
            }

            indice++;
        }

        exibirPreviewImagem(indice);
    }

    /**
     * Decodes the full file, scales it to 380x350 and titles it with the type and a 1-based
     * number, so position 0 of type X reads "Imagem X: 1".
     */
    private void exibirPreviewImagem(int posicao) {
        final FotoFechamento fotoFechamentoTemp = fotosFechamento.get(posicao);
        final Dialog imageDialog = new Dialog(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_preview_imagem, null);

        TextView titulo = (TextView) dialogView.findViewById(R.id.titulo);
        titulo.setText(String.format("Imagem %s: %s", fotoFechamentoTemp.getTipo(), posicao + 1));

        Button voltar = (Button) dialogView.findViewById(R.id.voltar);
        voltar.setOnClickListener(view -> imageDialog.dismiss());

        Button excluir = (Button) dialogView.findViewById(R.id.excluir);
        excluir.setOnClickListener(view -> excluirImagem(posicao, imageDialog, view));

        ImageView image = (ImageView) dialogView.findViewById(R.id.imagem);
        Bitmap imagemOpened = BitmapFactory.decodeFile(fotoFechamentoTemp.getArquivo().getAbsolutePath());
        Bitmap imagemCompress = Bitmap.createScaledBitmap(imagemOpened, 380, 350, true);

        image.setImageBitmap(imagemCompress);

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
     * Removes the saved entry with the same path (first match) and one occurrence of the photo's
     * type, then drops the grid view and the list item at the same position. Removing any equal
     * type keeps the counts right: [A,B,A] minus one A gives [B,A].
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

            for (String temp : tipoImagensAnexadas) {
                if (temp.equals(tipo)) {
                    exclui = true;
                    break;
                }

                index++;
            }

            if (exclui) {
                tipoImagensAnexadas.remove(index);
            }
            salvarImagensSalvas();

            gridImagens.removeViewAt(posicao);
            fotosFechamento.remove(posicao);
            quantidadeImagens--;
            // Below the limit again, so adding is offered back.
            addImageDocumento.setVisibility(View.VISIBLE);
        }

        imageDialog.dismiss();
    }

    /**
     * Handler.post queues the preparation on the main looper after this click finishes, giving the
     * progress dialog a chance to appear first.
     */
    private void iniciarFechamento() {
        alertaPreviewFechamento.show();

        Handler handler = new Handler();
        handler.post(() -> prepararFechamento());

    }

    /**
     * Copies branch, cost centre, arrival time, technician and closing code into DadosFechamento,
     * works out billing, movement payloads, justification and observation, saves, marks the
     * closing step done, then either asks for a signature or sends.
     */
    private void prepararFechamento() {
        if (dadosFechamento == null) {
            dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }

        dadosFechamento.setIdFilialSap(atendimento.getIdFilialSap());
        dadosFechamento.setCentroDeCusto(atendimento.getEnderecoContrato().getCentroDeCusto());
        dadosFechamento.setInicioAtividade(DataUtil.formatarDataEnvio(statusTecnico.getInicioAtividade()));
        dadosFechamento.setCodTecnico(login.getCodTecnico());
        dadosFechamento.setCodFechamento(fechamentoSelecionado.getCodFechamento());

        // Interface fallback order: the value already stored, then the call's saved id, then the
        // dialog selection.
        if (dadosFechamento.getIdInterface() == null) {
            if (atendimento.getIdInterface() != null) {
                dadosFechamento.setIdInterface(atendimento.getIdInterface());
            } else if (interfaceSelecionada != null) {
                dadosFechamento.setIdInterface(interfaceSelecionada.getId());
            }
        }

        // For visit-billing types, an unsolved closing on a call that bills unproductive visits is
        // billed (S); otherwise billing is S only when DadosFechamento holds chosen services. Other types
        // get N.
        if (fechamentoSelecionado != null && fechamentoSelecionado.getGeraCobrancaVisita()) {
            if (!this.fechamentoSelecionado.isSolucionado() && atendimento.isEmiteCobrancaVisitaImprodutiva()) {
                dadosFechamento.setGeraCobranca("S");
            } else {
                dadosFechamento.setGeraCobranca(dadosFechamento.getServicosIds() != null && dadosFechamento.getServicosIds().size() > 0 ? "S" : "N");
            }
        } else {
            dadosFechamento.setGeraCobranca("N");
        }

        if (permiteMovimentacao(fechamentoSelecionado)) {
            // With material movement on and materials chosen, SAP logins store the Material
            // objects and others store code and quantity items.
            if (dadosFechamento.isMovimentaMaterial() && !materiaisMovidos.isEmpty()) {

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

            // Equipment follows the same split, storing product codes only for non-SAP logins. The
            // flag ends false when nothing was moved.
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

            if (dadosFechamento.isMovimentaEquipamentoCliente() && !equipamentosCliente.isEmpty()) {

                if (login.getIntegraSap()) {
                    dadosFechamento.setEquipamentosCliente(equipamentosCliente);
                } else {
                    List<MovimentacaoEquipamento> movimentacaoEquipamentosCliente = new ArrayList<>();

                    for (Equipamento equi : equipamentosCliente) {
                        // Items with both a catalogue id and a product id carry MAC, cost, product
                        // and catalogue; others carry only the product code.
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

        if (isReagendamento(fechamentoSelecionado)) {
            String justificativa = "";

            if (atendimento.getJustificativaReagendamento() != null && !atendimento.getJustificativaReagendamento().equals("")) {
                justificativa = atendimento.getJustificativaReagendamento();
            }

            // The justification fills ConstanteEnum.MOTIVO_REAGENDAMENTO with the call's reason,
            // empty when absent, and the closing description.
            justificativa = String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(), justificativa, fechamentoSelecionado.getDescricaoFechamento());
            dadosFechamento.setJustificativa(justificativa);

            String observacao = "";

            if (atendimento.getObservacao() != null) {
                observacao = atendimento.getObservacao();
            }

            // The observation uses the same template with the call's observation in place of the
            // reason.
            String observacaoReagendamento = String.format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(), observacao, fechamentoSelecionado.getDescricaoFechamento());
            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setObservacao(observacaoReagendamento);
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
        } else if (isAtendimentoRealizado(fechamentoSelecionado)) {
            String justificativa = "";

            if (atendimento.getJustificativaReagendamento() != null && !atendimento.getJustificativaReagendamento().equals("")) {
                justificativa = atendimento.getJustificativaReagendamento();
            }

            // Uses the TECNICO_REALIZOU_ATENDIMENTO template with the technician's name.
            justificativa = String.format(ConstanteEnum.TECNICO_REALIZOU_ATENDIMENTO.getValor(), justificativa, login.getNomeTecnico());
            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
        } else {
            dadosFechamento.setJustificativa("");
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
        }

        // Whatever the branch, the final observation and serial come from the two text fields.
        dadosFechamento.setObservacaoTecnico(obsFechamentoInsCon.getText().toString());
        dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());

        // The data is stored before Etapas marks the closing done, so a resumed screen that finds
        // the flag also finds the data.
        salvarDadosFechamento();

        etapas.setFechamento(true);
        tipoFechamento.setEnabled(false);
        salvarEtapas();

        alertaPreviewFechamento.dismiss();

        // A type requiring a digital signature stops at the twelfth slot, opening capture unless
        // one is active or done. Otherwise the closing is sent now.
        if (fechamentoSelecionado.getAssinaturaDigitalObrigatoria()) {

            if (!assinaturaAtiva && !assinado) {
                AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
            }
            VisibilidadePassosFechamento.definirVisibilidades( View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE);
        } else if (permiteMovimentacao(fechamentoSelecionado)) {
            enviarFechamento();
        } else {
            if (fechamentoSelecionado.getAssinaturaDigitalObrigatoria()) {
                if (!assinaturaAtiva && !assinado) {
                    AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
                }
                VisibilidadePassosFechamento.definirVisibilidades( View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE);
            } else {
                enviarFechamento();
            }
        }

    }


    /**
     * Shows the sending dialog and hands the closing data to SapDispatcher.
     */
    private void enviarFechamento() {
        alertaFechamento.show();
        SapDispatcher.enviarFechamento(this, login, dadosFechamento);
    }

    private void adicionarAoAutocomplete(Equipamento equipamento) {
        adapterEquipamentoAutoComplete.add(equipamento);
    }

    /**
     * Finds the item with the same codProduto, removes it from the moved list and puts it back
     * among the suggestions, then refreshes the list.
     */
    public void removerEquipamento(Equipamento equipamento) {
        if (equipamento != null) {

            int i;
            for (i = 0; i < equipamentosMovidos.size(); i++) {
                if (equipamentosMovidos.get(i).getCodProduto().longValue() == equipamento.getCodProduto().longValue()) {
                    break;
                }
            }

            equipamentosMovidos.remove(i);
            adicionarAoAutocomplete(equipamento);
        }

        ((EquipamentosListaAdapter) equipamentosLista.getAdapter()).atualizarLista(equipamentosMovidos);
        equipamentosLista.getAdapter().notifyDataSetChanged();
    }

    private void removerDoAutocomplete(Equipamento equipamento) {
        adapterEquipamentoAutoComplete.remove(equipamento);
        equipamentosAutoComplete.setText("");
    }

    /**
     * Removes the first material with the same codMaterial and refreshes the list.
     */
    public void removerMaterial(Material material) {
        if (material != null) {

            int i;
            for (i = 0; i < materiaisMovidos.size(); i++) {
                if (materiaisMovidos.get(i).getCodMaterial().longValue() == material.getCodMaterial().longValue()) {
                    break;
                }
            }

            materiaisMovidos.remove(i);
        }

        ((MateriaisListaAdapter) materiaisLista.getAdapter()).atualizarLista(materiaisMovidos);
        materiaisLista.getAdapter().notifyDataSetChanged();
    }

    /**
     * Only runs when a camera app resolves the intent. The target file is created first, and
     * FileProvider builds its URI with an authority from the PROVIDER format and the package name.
     * The photo and its type are appended before launching so onActivityResult finds them at index
     * quantidadeImagens. If file creation fails, nothing is appended or launched.
     */
    private void abrirCamera(String tipo) {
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
                Uri photoURI = FileProvider.getUriForFile(getApplicationContext(),
                        String.format(ConstanteEnum.PROVIDER.getValor(), getApplicationContext().getPackageName()),
                        photoFile);

                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                fotosFechamento.add(new FotoFechamento(photoFile, tipo));
                tipoImagensAnexadas.add(tipo);
                startActivityForResult(pictureIntent, CodigoRequisicaoEnum.FOTO.getValor());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        try {

            if (requestCode == CodigoRequisicaoEnum.COD_BARRAS.getValor() && lendoCodigoBarras) {

                IntentResult result = IntentIntegrator
                        .parseActivityResult(requestCode, resultCode,
                                resultData);

                if (result != null) {
                    if (result.getContents() != null) {
                        // Colons are removed and exactly 12 characters are required, so
                        // AA:BB:CC:DD:EE:FF passes as AABBCCDDEEFF.
                        String macAddress = result.getContents().replace(":", "");
                        if (macAddress.length() == 12) {
                            MacAddressHelper.buscarPorMac(this, macAddress);
                        }
                        else{
                            Toast.makeText(this, "MAC inválido, tente novamente!", Toast.LENGTH_LONG).show();
                        }
                    }
                }

            }
            else if (!movimentandoEquipamentoCliente && !lendoCodigoBarras) {
                // Any other result outside the customer-equipment and barcode flows returns the
                // screen to photos.
                tirandoFoto = true;
            }

            if (resultCode == RESULT_OK) {
                if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                    // The pending camera photo sits at index quantidadeImagens, the entry appended
                    // just before launch.
                    File foto = fotosFechamento.get(quantidadeImagens).getArquivo();
                    String caminho = foto.getAbsolutePath();

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    Bitmap imagem = BitmapFactory.decodeFile(caminho, options);
                    Bitmap imagemCompress = Bitmap.createScaledBitmap(imagem, 80, 80, true);

                    adicionarPreviewImagem(imagemCompress, quantidadeImagens);
                    quantidadeImagens++;

                    if (quantidadeImagens >= 6) {
                        addImageDocumento.setVisibility(View.GONE);
                    }

                    imagensSalvas.getImagens().add(new ImagemSalva(foto));
                    salvarImagensSalvas();
                }

                if (requestCode == CodigoRequisicaoEnum.GALERIA.getValor()) {
                    // The picked content is brought into a temporary file, then copied into a new
                    // file named for the chosen type so the type prefix can be read back later.
                    File imagemTemp = ImagemUtil.copiarImagemGaleria(this, resultData.getData(), tipoImagemSelecionada, atendimento.getCodContrato());

                    if (imagemTemp != null) {
                        tipoImagemSelecionada = tipoImagemSelecionada != null && !tipoImagemSelecionada.trim().equals("") ? tipoImagemSelecionada : "PADRAO";

                        File imagemDst = ImagemUtil.criarArquivoImagem(this, tipoImagemSelecionada, atendimento.getCodContrato());
                        ImagemUtil.copiarArquivo(imagemTemp, imagemDst);

                        fotosFechamento.add(new FotoFechamento(imagemDst, tipoImagemSelecionada));
                        tipoImagensAnexadas.add(tipoImagemSelecionada);

                        String caminho = imagemDst.getAbsolutePath();

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 4;
                        Bitmap imagem = BitmapFactory.decodeFile(caminho, options);

                        Bitmap imagemCompress = Bitmap.createScaledBitmap(imagem, 80, 80, true);

                        adicionarPreviewImagem(imagemCompress, quantidadeImagens);
                        quantidadeImagens++;

                        if (quantidadeImagens >= 6) {
                            addImageDocumento.setVisibility(View.GONE);
                        }

                        imagensSalvas.getImagens().add(new ImagemSalva(imagemDst));
                        salvarImagensSalvas();

                    }
                }

            } else if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                // On a cancelled camera the file was never filled, so the entries appended before
                // launch are removed at the same index.
                fotosFechamento.remove(quantidadeImagens);
                tipoImagensAnexadas.remove(quantidadeImagens);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                if (fotosFechamento.size() > quantidadeImagens) {
                    fotosFechamento.remove(quantidadeImagens);
                    tipoImagensAnexadas.remove(quantidadeImagens);
                }
            }
        }

        if (requestCode != CodigoRequisicaoEnum.COD_BARRAS.getValor() || !lendoCodigoBarras) {
            VisibilidadePassosFechamento.definirVisibilidades(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
    }

    public void salvarEtapas() {
        EtapasRepository.salvar(etapas);
    }

    public void salvarDadosFechamento() {
        DadosFechamentoRepository.salvar(dadosFechamento);
    }

    /**
     * Acts only when repeater, gateway, interface and the text view all exist: writes the three
     * ids to the call, shows the interface and saves the call.
     */
    public void atualizarInterfacePreview() {
        if (repetidoraSelecionada != null) {
            if (gatewaySelecionado != null) {
                if (interfaceSelecionada != null) {
                    if (interfacePreview != null) {
                        atendimento.setIdRepetidora(repetidoraSelecionada.getId());
                        atendimento.setIdGateway(gatewaySelecionado.getId());
                        atendimento.setIdInterface(interfaceSelecionada.getId());
                        interfacePreview.setText(interfaceSelecionada.toString());
                        salvarAtendimento();
                    }
                }
            }
        }
    }

    public void salvarAtendimento() {
        AtendimentoRepository.salvar(atendimento);
    }

    @OnClick(R.id.selecionaInterface)
    public void selecionaInterfaceEvent() {
        if (gatewaySelecionado != null && gatewaySelecionado.getInterfaces() != null && gatewaySelecionado.getInterfaces().size() > 0) {
            InterfaceSelecaoUtil.abrirSelecao(this);
        } else {
            alertInfor(findViewById(R.id.drawer), "Esse gateway não possui Interface para selecionar...");
        }
    }


    @OnClick(R.id.visualizarOS)
    public void visualizarOSEvent() {
        VisualizacaoOsUtil.visualizarOs(this, login, atendimento);
    }

    @OnClick(R.id.fecharAtendimento)
    public void fecharEvent(){
        Functions.atualizaAtendimentos(this, atendimento, login);
    }

    @OnClick(R.id.voltarTemMovimentacao)
    public void voltarTemMovimentacaoEvent() {
        mostrarPassoInicial();
    }

    @OnClick(R.id.voltarTemMovimentacaoMaterial)
    public void voltarTemMovimentacaoMaterialEvent() {
        if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            mostrarPassoEquipamento();
        } else {
            mostrarPassoInicial();
        }
    }

    @OnClick(R.id.avancarTemMovimentacao)
    public void avancarTemMovimentacaoEvent() {
        if (groupSimNao.getCheckedRadioButtonId() == simMov.getId()) {
            dadosFechamento.setMovimentaEquipamento(true);
            VisibilidadePassosFechamento.definirVisibilidades(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else if (groupSimNao.getCheckedRadioButtonId() == naoMov.getId()) {
            dadosFechamento.setMovimentaEquipamento(false);
            if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaMaterial(true);
                    carregarMateriaisSAP();
                    VisibilidadePassosFechamento.definirVisibilidades(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else {
                    VisibilidadePassosFechamento.definirVisibilidades(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }
            } else {
                dadosFechamento.setMovimentaMaterial(false);
                if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                        dadosFechamento.setMovimentaEquipamentoCliente(true);
                        movimentandoEquipamentoCliente = true;
                        carregarEquipamentosCliente();
                        VisibilidadePassosFechamento.definirVisibilidades(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                    } else {
                        VisibilidadePassosFechamento.definirVisibilidades(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                    }
                } else {
                    dadosFechamento.setMovimentaEquipamentoCliente(false);
                    if (etapas.getSerialVenda()) {
                        VisibilidadePassosFechamento.mostrarCard(VisibilidadePassosFechamento.PassoFechamentoCard.SerialMacFechamentoCard.getValor());
                    } else {
                        VisibilidadePassosFechamento.mostrarCard(VisibilidadePassosFechamento.PassoFechamentoCard.ObservacaoFechamento.getValor());
                    }
                }
            }
        }
        salvarDadosFechamento();
    }

    @OnClick(R.id.avancarTemMovimentacaoMaterial)
    public void avancarTemMovimentacaoMaterialEvent() {
        if (groupSimNaoMaterial.getCheckedRadioButtonId() == simMovMaterial.getId()) {
            dadosFechamento.setMovimentaMaterial(true);
            carregarMateriaisSAP();
            VisibilidadePassosFechamento.definirVisibilidades(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else if (groupSimNaoMaterial.getCheckedRadioButtonId() == naoMovMaterial.getId()) {
            dadosFechamento.setMovimentaMaterial(false);
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamentoCliente(true);
                    movimentandoEquipamentoCliente = true;
                    carregarEquipamentosCliente();
                    VisibilidadePassosFechamento.definirVisibilidades(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else {
                    VisibilidadePassosFechamento.definirVisibilidades(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }
            } else {
                dadosFechamento.setMovimentaEquipamentoCliente(false);
                if (etapas.getSerialVenda()) {
                    VisibilidadePassosFechamento.mostrarCard(VisibilidadePassosFechamento.PassoFechamentoCard.SerialMacFechamentoCard.getValor());
                } else {
                    VisibilidadePassosFechamento.mostrarCard(VisibilidadePassosFechamento.PassoFechamentoCard.ObservacaoFechamento.getValor());
                }
            }
        }
        salvarDadosFechamento();
    }

    @OnClick(R.id.avancarSerialMacFechamento)
    public void avancarSerialMacEvent() {
        if (!serialMacFechamentoInsCon.getText().toString().trim().equals("")) {
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
            salvarDadosFechamento();
            if (!etapas.getAnexarImagem() && fechamentoSelecionado.getImagensConclusaoVisita()) {
                tirandoFoto = true;
                VisibilidadePassosFechamento.mostrarCard(VisibilidadePassosFechamento.PassoFechamentoCard.ImagensFechamento.getValor());
            } else {
                preencherPreview();
                VisibilidadePassosFechamento.mostrarCard(VisibilidadePassosFechamento.PassoFechamentoCard.ObservacaoFechamento.getValor());
            }
        } else {
            alertInfor(findViewById(R.id.drawer), getString(R.string.deve_fornecer_serial_ou_mac));
        }
    }

    @OnClick(R.id.voltarSerialMacFechamento)
    public void voltarSerialMacEvent() {
        if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            VisibilidadePassosFechamento.mostrarCard(VisibilidadePassosFechamento.PassoFechamentoCard.ImagensFechamento.getValor());
        } else {
            mostrarPassoInicial();
        }
    }

    /**
     * The fifth slot when equipment movement is marked, otherwise the fourth.
     */
    private void mostrarPassoEquipamento() {
        if (dadosFechamento.isMovimentaEquipamento()) {
            VisibilidadePassosFechamento.definirVisibilidades(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            VisibilidadePassosFechamento.definirVisibilidades(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
    }

    /**
     * The seventh slot when material movement is marked, otherwise the sixth.
     */
    private void mostrarPassoMaterial() {
        if (dadosFechamento.isMovimentaMaterial()) {
            VisibilidadePassosFechamento.definirVisibilidades(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            VisibilidadePassosFechamento.definirVisibilidades(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
    }

    /**
     * Required images still pending send the technician to photos and set the flag; otherwise the
     * first slot.
     */
    private void mostrarPassoInicial() {
        if (fechamentoSelecionado.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
            tirandoFoto = true;
            VisibilidadePassosFechamento.definirVisibilidades(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            VisibilidadePassosFechamento.definirVisibilidades(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
    }

    /**
     * Opens the first enabled movement step, equipment then material. SIM marks the flag and opens
     * the list, OPCIONAL shows its question. Customer equipment is reached only from the later
     * steps. With movement off, a notice is shown and serial or observation follows.
     */
    public void mostrarPassoMovimentacao() {
        if (atendimento.getMovimentaEstoqueAtendimento()) {
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamento(true);
                    VisibilidadePassosFechamento.definirVisibilidades(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else {
                    VisibilidadePassosFechamento.definirVisibilidades(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }
            } else if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaMaterial(true);
                    carregarMateriaisSAP();
                    VisibilidadePassosFechamento.definirVisibilidades(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                } else {
                    VisibilidadePassosFechamento.definirVisibilidades(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
                }
            } else if (etapas.getSerialVenda()) {
                VisibilidadePassosFechamento.mostrarCard(VisibilidadePassosFechamento.PassoFechamentoCard.SerialMacFechamentoCard.getValor());
            } else {
                VisibilidadePassosFechamento.mostrarCard(VisibilidadePassosFechamento.PassoFechamentoCard.ObservacaoFechamento.getValor());
            }
        } else {
            DialogPers(this, "Atendimento marcado para não movimentar estoque.", "Entendi");
            if (etapas.getSerialVenda()) {
                VisibilidadePassosFechamento.mostrarCard(VisibilidadePassosFechamento.PassoFechamentoCard.SerialMacFechamentoCard.getValor());
            } else {
                VisibilidadePassosFechamento.mostrarCard(VisibilidadePassosFechamento.PassoFechamentoCard.ObservacaoFechamento.getValor());
            }
        }
    }

    /**
     * Fetches materials, with the loading dialog, only when the login is not SAP-integrated; SAP
     * logins fetch nothing here.
     */
    public void carregarMateriaisSAP() {
        if (!login.getIntegraSap()) {
            alertaObtendoMaterial.show();
            SapDispatcher.buscarMateriais(this, login);
        }
    }

    @OnClick(R.id.avancarTemMovimentacaoEquiCliente)
    public void avancarTemMovimentacaoEquiClienteEvent() {
        if (groupSimNaoEquiCliente.getCheckedRadioButtonId() == simMovEquiCliente.getId()) {
            dadosFechamento.setMovimentaEquipamentoCliente(true);
            movimentandoEquipamentoCliente = true;
            carregarEquipamentosCliente();
            VisibilidadePassosFechamento.definirVisibilidades(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            dadosFechamento.setMovimentaEquipamentoCliente(false);
            if (etapas.getSerialVenda()) {
                VisibilidadePassosFechamento.mostrarCard(VisibilidadePassosFechamento.PassoFechamentoCard.SerialMacFechamentoCard.getValor());
            } else {
                VisibilidadePassosFechamento.mostrarCard(VisibilidadePassosFechamento.PassoFechamentoCard.ObservacaoFechamento.getValor());
            }
        }
        salvarDadosFechamento();
    }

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
            removerEquipamentoClienteDisponivel(equipamentoClienteSelecionado);
            equipamentoClienteSelecionado = null;

            ((EquipamentoClienteAdapter) equipamentosClienteLista.getAdapter()).atualizarLista(equipamentosCliente);
            equipamentosClienteLista.getAdapter().notifyDataSetChanged();
        } else {
            alertInfor(findViewById(R.id.drawer), getString(R.string.voce_deve_selecionar_equipamento_primeiro));
        }
    }

    @OnClick(R.id.voltarEquipamentoCliente)
    public void voltarEquipamentoClienteEvent() {
        movimentandoEquipamentoCliente = false;
        if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            VisibilidadePassosFechamento.definirVisibilidades(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            mostrarPassoMaterial();
        } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            mostrarPassoEquipamento();
        } else {
            mostrarPassoInicial();
        }
    }

    @OnClick(R.id.avancarEquipamentoCliente)
    public void avancarEquipamentoClienteEvent() {
        if (equipamentosCliente.size() < 1 && atendimento.getDocEntry() == null) {
            alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_equipamento_alert));
        } else {
            movimentandoEquipamentoCliente = false;
            if (etapas.getSerialVenda()) {
                VisibilidadePassosFechamento.mostrarCard(VisibilidadePassosFechamento.PassoFechamentoCard.SerialMacFechamentoCard.getValor());
            } else {
                VisibilidadePassosFechamento.mostrarCard(VisibilidadePassosFechamento.PassoFechamentoCard.ObservacaoFechamento.getValor());
            }
        }
    }

    /**
     * Finds the available item with the same codProduto and removes it through the adapter; with
     * no match nothing changes.
     */
    private void removerEquipamentoClienteDisponivel(Equipamento equipamento) {
        boolean ok = false;
        int i;
        for (i = 0; i < adapterEquipamentoCliente.getCount(); i++) {
            long codProduto = equipamento.getCodProduto();
            Equipamento item = adapterEquipamentoCliente.getItem(i);
            if (codProduto == item.getCodProduto().longValue()) {
                ok = true;
                break;
            }
        }

        if (ok) {
            Equipamento equiRemove = adapterEquipamentoCliente.getItem(i);
            adapterEquipamentoCliente.remove(equiRemove);
        }
    }

    /**
     * The loop stops at the first item with the same codProduto whatever the SAP flag, removes it
     * and returns it to the available items.
     */
    public void removerEquipamentoCliente(Equipamento equipamento) {
        if (equipamento != null) {
            int i;
            for (i = 0; i < equipamentosCliente.size() && (login.getIntegraSap()
                    ? equipamentosCliente.get(i).getCodProduto().longValue() != equipamento.getCodProduto().longValue()
                    : equipamentosCliente.get(i).getCodProduto().longValue() != equipamento.getCodProduto().longValue()); i++) {
            }

            equipamentosCliente.remove(i);
            adicionarEquipamentoClienteDisponivel(equipamento);
        }

        ((EquipamentoClienteAdapter) equipamentosClienteLista.getAdapter()).atualizarLista(equipamentosCliente);
        equipamentosClienteLista.getAdapter().notifyDataSetChanged();
    }

    private void adicionarEquipamentoClienteDisponivel(Equipamento equipamento) {
        adapterEquipamentoCliente.add(equipamento);
    }

    /**
     * Upgrade or downgrade calls read the old contract's equipment; SAP logins search by customer
     * and contract, others by contract only.
     */
    private void buscarEquipamentosCliente() {
        if (atendimento.getTipoServico().equalsIgnoreCase(TipoServicoEnum.UPGRADE_DOWNGRADE.getValor())) {
            if (login.getIntegraSap()) {
                ContratoService.buscarEquipamentosClienteSap(this, login, atendimento.getCodCliente(), atendimento.getCodContratoAntigo());
            } else {
                ContratoService.buscarEquipamentosCliente(atendimento.getCodContratoAntigo(), this);
            }
        } else if (login.getIntegraSap()) {
            ContratoService.buscarEquipamentosClienteSap(this, login, atendimento.getCodCliente(), atendimento.getCodContrato());
        } else {
            ContratoService.buscarEquipamentosCliente(atendimento.getCodContrato(), this);
        }
    }

    /**
     * Fetches only when both the available list and the chosen list are empty, so going back and
     * forth does not fetch again.
     */
    public void carregarEquipamentosCliente() {
        if (adapterEquipamentoCliente == null || adapterEquipamentoCliente.isEmpty()) {
            if (equipamentosCliente == null || equipamentosCliente.isEmpty()) {
                alertaEquipamentosCliente.show();
                buscarEquipamentosCliente();
                movimentandoEquipamentoCliente = true;
            }
        }
    }

    /**
     * The received list becomes the adapter's backing store, then the loading dialog is dismissed.
     */
    public void preencherEquipamentosCliente(List<Equipamento> equipamentos) {
        definirEquipamentosClienteDisponiveis(equipamentos);
        equipamentoCliente.setOnItemSelectedListener(new EquipamentoClienteSelectedListener(this));
        adapterEquipamentoCliente = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, equipamentosClienteDisponiveis);
        equipamentoCliente.setAdapter(adapterEquipamentoCliente);
        alertaEquipamentosCliente.dismiss();
    }

    public void selecionarEquipamentoCliente(Integer posicao) {
        equipamentoClienteSelecionado = (Equipamento) equipamentoCliente.getItemAtPosition(posicao);
    }

    @OnClick(R.id.verificarEquipamento)
    public void verificarEquipamentoEvent() {
        tirandoFoto = false;
        movimentandoEquipamentoCliente = true;
        VerificaEquipamentoFragment verificaEquipamentoRetirada = VerificaEquipamentoFragment.newInstance("Verificar Equipamento SAP", atendimento.getCodCliente(), login.getIntegraSap());
        verificaEquipamentoRetirada.show(getSupportFragmentManager(), "VESAP");
    }

    @OnClick(R.id.criarEquipamento)
    public void criarEquipamentoEvent() {
        tirandoFoto = false;
        movimentandoEquipamentoCliente = true;
        CadastraEquipamentoRetirada cadastraEquipamentoRetirada = CadastraEquipamentoRetirada.newInstance("Cadastra Equipamento", this, login.getIntegraSap());
        cadastraEquipamentoRetirada.show(getSupportFragmentManager(), "CASAP");
    }

    /**
     * Appends without the codProduto check used by adicionaEquipamentoClienteEvent and refreshes
     * the list.
     */
    public void adicionarEquipamentoCliente(Equipamento equipamento) {
        equipamentosCliente.add(equipamento);
        ((EquipamentoClienteAdapter) equipamentosClienteLista.getAdapter()).atualizarLista(equipamentosCliente);
        equipamentosClienteLista.getAdapter().notifyDataSetChanged();
    }

    /**
     * The ninth slot with the resume flag when customer equipment is marked, otherwise the eighth
     * slot.
     */
    private void mostrarPassoEquipamentoCliente() {
        if (dadosFechamento.isMovimentaEquipamentoCliente()) {
            movimentandoEquipamentoCliente = true;
            VisibilidadePassosFechamento.definirVisibilidades(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
        } else {
            VisibilidadePassosFechamento.definirVisibilidades(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        }
    }

    @OnClick(R.id.voltarTemMovimentacaoEquiCliente)
    public void voltarTemMovimentacaoEquiClienteEvent() {
        if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            mostrarPassoMaterial();
        } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            mostrarPassoEquipamento();
        } else {
            mostrarPassoInicial();
        }
    }

    /**
     * The remaining accessors give collaborators holding this activity its dialogs, views and
     * state.
     */
    public void setAlertaEquipamentosCliente(Dialog value) {
        alertaEquipamentosCliente = value;
    }

    private void definirEquipamentosClienteDisponiveis(List<Equipamento> equipamentos) {
        equipamentosClienteDisponiveis = equipamentos;
    }

    public Etapas getEtapas() {
        return etapas;
    }

    public void setAlertaConectado(Dialog alertaConectado) {
        this.alertaConectado = alertaConectado;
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

    public Button getVoltarImagem() {
        return voltarImagem;
    }

    public Atendimento getAtendimento() {
        return atendimento;
    }

    public GatewayItem getGatewaySelecionado() {
        return gatewaySelecionado;
    }

    public void setInterfaceSelecionada(InterfaceItem interfaceSelecionada) {
        this.interfaceSelecionada = interfaceSelecionada;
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

    public void setAlertaFechamento(Dialog value) {
        alertaFechamento = value;
    }

    public StatusTecnicoAtendimento getStatusTecnico() {
        return statusTecnico;
    }

    public void setAssinaturaAtiva(boolean value) {
        this.assinaturaAtiva = value;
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

    public LinearLayout getTesteConexaoLayout() {
        return testeConexaoLayout;
    }

    public Button getVerificarNovamente() {
        return verficarNovamente;
    }

    public Dialog getAlertaAnexarImagensAtual() {
        return alertaAnexarImagens;
    }

    public void setAlertaAnexarImagens(Dialog alertaAnexarImagens) {
        this.alertaAnexarImagens = alertaAnexarImagens;
    }

    /**
     * Reports 0 until a billing position has been recorded.
     */
    public Integer getPosicaoCobranca() {
        return cobrancaAnterior != null ? cobrancaAnterior : 0;
    }

    /**
     * Records the billing position. When the closing data's generate-billing value is N, the
     * billing service id is cleared and logged.
     */
    public void setCobrancaAnterior(Integer cobrancaAnterior) {
        this.cobrancaAnterior = cobrancaAnterior;
        if("N".equals(dadosFechamento.getGeraCobranca())){
            dadosFechamento.setIdServico(null);
            Log.e("setCobrancaAnterior", ""+dadosFechamento.getIdServico());
        }
    }

    public void setAlertaObtendoMaterial(Dialog value) {
        alertaObtendoMaterial = value;
    }

    public void setAssinado(Boolean assinaturaImagem) {
        this.assinado = assinaturaImagem;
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

    public void setRepetidoras(RepetidoraCatalogo repetidorasCatalogo) {
        this.repetidoras = repetidorasCatalogo;
    }

    public Repetidora getRepetidoraSelecionada() {
        return repetidoraSelecionada;
    }

    public void setGateways(GatewayCatalogo gatewaysCatalogo) {
        this.gateways = gatewaysCatalogo;
    }

    /**
     * Lets collaborators decide whether atualizarPassos returns to the images step.
     */
    public void setTirandoFoto(Boolean tirandoFoto) {
        this.tirandoFoto = tirandoFoto;
    }

    public Dialog getAlertaObtendoAssinatura() {
        return alertaObtendoAssinatura;
    }

    public void setAlertaObtendoAssinatura(Dialog value) {
        alertaObtendoAssinatura = value;
    }

    public Dialog getAlertaObtendoMaterial() {
        return alertaObtendoMaterial;
    }

    public Button getAvancarDadosMapeamento() {
        return avancarDadosMapeamento;
    }

    public void setAlertaMovimentacaoSAP(Dialog value) {
        alertaMovimentacaoSAP = value;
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

    public EquipamentosAutoCompleteAdapter getAdapterEquipamentoAutoComplete() {
        return adapterEquipamentoAutoComplete;
    }

    public List<Material> getMateriaisMovidos(){
        return this.materiaisMovidos;
    }

    /**
     * Lets collaborators set the item that adicionaEquipamentoEvent will add.
     */
    public void setEquipamentoTecnicoSelecionado(Equipamento equip) {
        equipamentoTecnicoSelecionado = equip;
    }


    @Override

    protected void onDestroy() {
        super.onDestroy();
        VisibilidadePassosFechamento.liberar();

        unbinder.unbind();
    }
}

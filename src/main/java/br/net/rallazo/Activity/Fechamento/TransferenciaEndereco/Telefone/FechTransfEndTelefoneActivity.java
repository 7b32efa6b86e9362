/*
 * Drives a step-by-step closing flow for one stored service call (atendimento), whose code arrives
 * as an intent extra. The technician picks a closing type, then moves through cards for photos,
 * equipment and material movements, customer equipment, serial or MAC, observation, billed
 * services, preview and signature, and the finished DadosFechamento is handed to
 * SapDispatcher. Progress lives in Etapas, DadosFechamento and ImagensSalvas, which are
 * reloaded in onStart and written back in onPause and onBackPressed. atualizarTelaFechamento picks
 * the visible card from the Etapas flags and the tirandoFoto, lendoCodigoBarras and
 * movimentandoEquipamentoCliente flags. The dialog fields are only filled through their setters,
 * so they must be set before any step that shows them.
 */
package br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Telefone;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static br.net.rallazo.Enum.CodigoRequisicaoEnum.COD_BARRAS;
import static br.net.rallazo.Enum.CodigoRequisicaoEnum.FOTO;
import static br.net.rallazo.Enum.CodigoRequisicaoEnum.GALERIA;
import static br.net.rallazo.Enum.ConstanteEnum.COD_ATENDIMENTO;
import static br.net.rallazo.Enum.ConstanteEnum.MOTIVO_REAGENDAMENTO;
import static br.net.rallazo.Enum.ConstanteEnum.PROVIDER;
import static br.net.rallazo.Enum.OpcaoMovimentacaoEnum.NAO;
import static br.net.rallazo.Enum.OpcaoMovimentacaoEnum.OPCIONAL;
import static br.net.rallazo.Enum.OpcaoMovimentacaoEnum.SIM;
import static br.net.rallazo.Enum.StatusContratoEnum.AGUARDANDO_INSTALACAO;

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
import br.net.rallazo.Activity.Fragment.RealizaProvisionamento;
import br.net.rallazo.Activity.Fragment.VerificaEquipamentoFragment;
import br.net.rallazo.Activity.helper.fechamento.instalacao.FechamentoRegras;
import br.net.rallazo.Activity.suporte.fechamento.comum.AlertasFechamento;
import br.net.rallazo.Adapter.EquipamentoClienteSelectedListener;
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
import br.net.rallazo.Class.Atendimento.Servico;
import br.net.rallazo.Class.Atendimento.StatusTecnicoAtendimento;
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
import br.net.rallazo.Class.Tecnico.Login;
import br.net.rallazo.Enum.ConstanteEnum;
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
import br.net.rallazo.api.rest.OnuApi;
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
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

public class FechTransfEndTelefoneActivity extends AppCompatActivity
  implements OnTipoFechamentoSelecionadoListener.Tela, OnCobrancaSelecionadaListener.Tela,
  OnModeloOnuSelecionadoListener.Tela, TipoFornecedorAdapter.Tela, OnServicoSelecionadoListener.Tela,
  EquipamentosListaAdapter.Tela, MateriaisListaAdapter.Tela, EquipamentoClienteAdapter.Tela,
  EquipamentoClienteSelectedListener.Tela, RealizaProvisionamento.Tela, CadastraEquipamentoRetirada.Tela {
  @BindView(R.id.toolbar) Toolbar toolbar;

  @BindView(R.id.equipamentosPreview) TextView equipamentosPreview;
  @BindView(R.id.materiaisPreview) TextView materiaisPreview;
  /**
   * Serial/MAC step; its text is required by avancarSerialMacEvent and copied into DadosFechamento
   * in montarDadosFechamento.
   */
  @BindView(R.id.serialMacFechamentoCard) CardView serialMacFechamentoCard;
  @BindView(R.id.serialMacFechamentoInsCon) EditText serialMacFechamentoInsCon;
  @BindView(R.id.imagensFechamentoCard) CardView imagensFechamentoCard;
  @BindView(R.id.anexarImagemPreviewInfo) TextView anexarImagemPreview;
  @BindView(R.id.observacaoPreview) TextView observacaoPreview;
  @BindView(R.id.dataHoraChegada) TextView dataHoraChegada;

  @BindView(R.id.drawer) DrawerLayout drawer;

  //Modelo/Fabrica de ONU
  @BindView(R.id.modeloOnuLayout) LinearLayout modeloOnuLayout;
  /**
   * Filled by carregarModelosOnu only when the ONU configuration call reported the feature as
   * enabled; selecionarModeloOnu reads the chosen item from it.
   */
  @BindView(R.id.modeloOnuSpinner) Spinner modeloOnuSpinner;

  @BindView(R.id.visualizarOSAssinadaCard) CardView visualizarOSAssinadaCard;
  /**
   * Saved image paths and signature path for this atendimento; onStart reloads them and every
   * change to the photo list is written back through salvarImagensSalvas.
   */
  private ImagensSalvas imagensSalvas;
  /**
   * Types of the photos currently attached, kept in the same add order as imagens, so an index
   * into imagens is also an index here; ImagemUtil.possuiTiposObrigatorios checks it against the
   * closing's required types.
   */
  private List<String> tiposImagensSalvos;
  @BindView(R.id.tipoFechamento) Spinner tipoFechamento;
  @BindView(R.id.cobrancaServico) Spinner cobrancaServico;
  @BindView(R.id.servicoCobrancaCard) CardView servicoCobrancaCard;
  @BindView(R.id.servicoCobranca) Spinner servicoCobranca;
  @BindView(R.id.servicosLista) RecyclerView servicosLista;
  @BindView(R.id.fornecedorSpinner) Spinner fornecedorSpinner;
  // layouts
  @BindView(R.id.previewFechamentoCard)
  CardView previewFechamentoCard;
  @BindView(R.id.dadosMapeamentoCard) CardView dadosMapeamentoCard;

  @BindView(R.id.modeloEquipamentoLayout) LinearLayout modeloEquipamentoLayout;
  @BindView(R.id.modeloEquipamento) EditText modeloEquipamento;

  // movimentacoes
  @BindView(R.id.temMovimentacaoEquipamentoCard) CardView temMovimentacaoEquipamentoCard;
  @BindView(R.id.simMov) RadioButton simMov;
  @BindView(R.id.naoMov) RadioButton naoMov;
  @BindView(R.id.groupSimNao) RadioGroup groupSimNao;
  @BindView(R.id.movimentaEquipamentosCard) CardView movimentaEquipamentosCard;
  @BindView(R.id.equipamentosAutoComplete) AutoCompleteTextView equipamentosAutoComplete;
  @BindView(R.id.equipamentosLista) RecyclerView equipamentosLista;
  @BindView(R.id.temMovimentacaoMaterialCard) CardView temMovimentacaoMaterialCard;
  @BindView(R.id.simMovMaterial) RadioButton simMovMaterial;
  @BindView(R.id.naoMovMaterial) RadioButton naoMovMaterial;
  @BindView(R.id.groupSimNaoMaterial) RadioGroup groupSimNaoMaterial;
  @BindView(R.id.movimentaMateriaisCard) CardView movimentaMateriaisCard;
  @BindView(R.id.materiaisLista) RecyclerView materiaisLista;
  @BindView(R.id.temMovimentacaoEquipamentoClienteCard) CardView temMovimentacaoEquipamentoClienteCard;
  @BindView(R.id.simMovEquiCliente) RadioButton simMovEquiCliente;
  @BindView(R.id.naoMovEquiCliente) RadioButton naoMovEquiCliente;
  @BindView(R.id.groupSimNaoEquiCliente) RadioGroup groupSimNaoEquiCliente;
  @BindView(R.id.movimentaEquipamentosClienteCard) CardView movimentaEquipamentosClienteCard;
  @BindView(R.id.equipamentosClientePreview) TextView equipamentosClientePreview;
  @BindView(R.id.equipamentoCliente) Spinner equipamentoCliente;
  @BindView(R.id.equiClientLay) LinearLayout equiClientLay;
  @BindView(R.id.equipamentosClienteLista) RecyclerView equipamentosClienteLista;
  @BindView(R.id.gridImagens) GridLayout gridImagens;
  /**
   * At most six photos: when quantidadeImagens reaches this value the add-image button is hidden,
   * and excluirImagem shows it again.
   */
  private final int limiteImagens = 6;
  /**
   * Photos in grid order: entry i is the preview at child i of gridImagens, which
   * onPreviewImagemClick and excluirImagem rely on.
   */
  private List<FotoFechamento> imagens;
  /**
   * Number of previews in the grid, and also the index in imagens of a camera photo that is still
   * pending. For example, with two previews, tirarFotoComCamera appends the new file at index 2,
   * and onActivityResult reads or removes imagens.get(2).
   */
  private int quantidadeImagens = 0;
  @BindView(R.id.geraCobrancaLayout) LinearLayout geraCobrancaLayout;
  @BindView(R.id.servicoCobrancaLayout) LinearLayout servicoCobrancaLayout;
  // Botões
  // -Dados Mapeamento
  @BindView(R.id.avancarDadosMapeamento) Button avancarDadosMapeamento;
  // -Serial Mac
  @BindView(R.id.avancarSerialMacFechamento) Button avancarSerialMacFechamento;
  @BindView(R.id.voltarSerialMacFechamento) Button voltarSerialMacFechamento;
  // -Imagem
  @BindView(R.id.avancarImagem) Button avancarImagem;
  @BindView(R.id.voltarImagem) Button voltarImagem;
  // -Equipamentos
  @BindView(R.id.avancar_equipamento) Button avancarEquipamento;
  // -Materiais
  @BindView(R.id.avancar_material) Button avancarMaterial;
  @BindView(R.id.voltar_material) Button voltarMaterial;
  // -Equipamentos
  @BindView(R.id.avancar_equipamento_cliente) Button avancarEquipamentoCliente;
  @BindView(R.id.voltar_equipamento_cliente) Button voltarEquipamentoCliente;
  // -TemMovimentacao
  @BindView(R.id.avancar_tem_movimentacao) Button avancarTemMovimentacao;
  @BindView(R.id.voltar_tem_movimentacao) Button voltarTemMovimentacao;
  // -Materiais
  @BindView(R.id.avancar_tem_movimentacao_material) Button avancarTemMovimentacaoMaterial;
  @BindView(R.id.voltar_tem_movimentacao_material) Button voltarTemMovimentacaoMaterial;
  // -Equipamento cliente
  @BindView(R.id.avancar_tem_movimentacao_equi_cliente) Button avancarTemMovimentacaoEquiCliente;
  @BindView(R.id.voltar_tem_movimentacao_equi_cliente) Button voltarTemMovimentacaoEquiCliente;
  // layout
  @BindView(R.id.assinaturaFechamentoCard) CardView assinaturaFechamentoCard;
  @BindView(R.id.previewAssinatura) ImageView previewAssinatura;
  // -Observacao
  @BindView(R.id.observacaoFechamentoCard) CardView observacaoFechamentoCard;
  @BindView(R.id.obsFechamentoInsCon) EditText obsFechamentoInsCon;
  @BindView(R.id.avancarObservacaoFechamento) Button avancarObservacaoFechamento;
  @BindView(R.id.voltarObservacaoFechamento) Button voltarObservacaoFechamento;
  // -Preview
  @BindView(R.id.avancarPreviewFechamento) Button avancarPreviewFechamento;
  @BindView(R.id.voltarPreviewFechamento) Button voltarPreviewFechamento;

  @BindView(R.id.finalizarAtendimento) Button finalizarAtendimento;
  private Unbinder unbinder;

  private Login login;
  private Atendimento atendimento;
  /**
   * Spinner index of the chosen closing type; set from saved data in configurarFechamentos or by
   * selecionarTipoFechamento.
   */
  private Integer posicaoFechamento;
  /**
   * Null until configurarFechamentos matches a confirmed closing or selecionarTipoFechamento runs;
   * most step handlers dereference it, so they assume a closing has been chosen.
   */
  private Fechamento fechamentoSelecionado;
  /**
   * Services the server returns for the chosen closing; cleared and refilled in place so the
   * ServicosListaAdapter keeps the same list object.
   */
  private List<Servico> servicosDisponiveis;
  /**
   * Services the technician picked in ServicoSelecaoUtil; avancarServicoEvent turns them into ids
   * on DadosFechamento.
   */
  private List<Servico> servicosEscolhidos;
  private Equipamento equipamentoTecnicoSelecionado;
  /**
   * Equipment taken from the technician's stock for this closing; shares its list object with the
   * equipment RecyclerView adapter.
   */
  private List<Equipamento> equipamentosMovimentados;
  private List<Material> materiaisMovimentados;
  /**
   * Photo type chosen before opening the gallery, kept here because the gallery result carries no
   * type; onActivityResult uses it to name the copied file.
   */
  private String tipoImagem;
  /**
   * While true, atualizarTelaFechamento keeps the customer-equipment card in front and
   * onActivityResult does not switch to photo mode.
   */
  private boolean movimentandoEquipamentoCliente = false;
  private List<Equipamento> equipamentosClienteDisponiveis;
  private Equipamento equipamentoClienteSelecionado;
  private List<Equipamento> equipamentosClienteAdicionados;
  private Dialog alertaEquipamentosCliente;
  private EquipamentosAutoCompleteAdapter adapterEquipamentoTecnico;
  /**
   * Last selected position of the billing yes/no spinner, restored when DadosFechamento has no
   * saved position.
   */
  private Integer cobrancaAnterior;
  /**
   * Spinner adapter over the customer equipment still available to add; items move out of it when
   * added and back in when removed.
   */
  private ArrayAdapter<Equipamento> adapterEquipamentoCliente;

  private Dialog dialogAnexarImagens;
  private Dialog dialogAnexarAssinatura;
  private Dialog dialogFechamento;
  private Dialog dialogPreviewFechamento;

  private Etapas etapas;
  private DadosFechamento dadosFechamento;
  /**
   * Signature image file; when it is present, onPause stores its absolute path in ImagensSalvas.
   */
  private File arquivoAssinatura;

  private Dialog dialogAtualizandoAtendimento;
  private Dialog dialogObtendoAssinatura;
  /**
   * While true, atualizarTelaFechamento shows the photo card instead of the first step, so the
   * screen lands on photos again after the camera or gallery returns.
   */
  private Boolean tirandoFoto = false;
  /**
   * Photo types offered in the selection dialog; starts from Functions' defaults and can be
   * replaced through setTiposImagens.
   */
  private List<String> tiposImagens = Functions.getTiposImagensPadroes();
  private Dialog dialogMovimentacaoSAP;
  /**
   * True once a signature file exists; finalizarAtendimentoEvent refuses to upload without it.
   */
  private Boolean assinado = false;
  private Dialog dialogObtendoEquipamento;
  private Dialog dialogObtendoMaterial;
  /**
   * While true, the signature pad is not opened again by atualizarTelaFechamento,
   * montarDadosFechamento or assinarNovamenteEvent.
   */
  private boolean assinaturaAtiva = false;
  private StatusTecnicoAtendimento statusTecnico;
  /**
   * Set just before the barcode reader opens so onActivityResult treats a COD_BARRAS result as a
   * MAC scan.
   */
  private boolean lendoCodigoBarras = false;

  /**
   * Set by the ONU configuration callback; it gates loading of ONU models and is passed to the
   * provisioning fragment.
   */
  private boolean modeloOnuHabilitado = false;
  private FornecedorEquipamento fornecedorSelecionado;
  private ModeloOnu modeloOnuSelecionado;

  /**
   * Binds the layout and loads the atendimento and working lists; the stored closing state is
   * loaded later in onStart.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Called before setContentView, yet the callbacks touch bound views safely: on Android,
    // Retrofit delivers enqueue callbacks on the main thread, so they run only after onCreate has
    // returned and ButterKnife has bound the views.
    carregarModeloOnu();
    setContentView(R.layout.activity_fech_transfend_telefone);
    // Keeps the display on while the technician fills the steps; onBackPressed clears the flag.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    unbinder = ButterKnife.bind(this);
    setSupportActionBar(toolbar);
    login = LoginRepository.buscar();
    // The code defaults to 0 when the extra is missing, which then finds no stored atendimento.
    Long codAtendimento = getIntent().getLongExtra(COD_ATENDIMENTO.getValor(), 0);
    atendimento = AtendimentoRepository.buscar(codAtendimento);

    // Without a stored atendimento or its code, the screen is closed without saving anything.
    if (atendimento == null || atendimento.getCodAtendimento() == null) {
      finish();
      return;
    }

    // These lists must exist before configurarListas, because the adapters receive these exact
    // list objects and later adds and removes are made on them.
    equipamentosMovimentados = new ArrayList<>();
    materiaisMovimentados = new ArrayList<>();
    servicosDisponiveis = new ArrayList<>();
    servicosEscolhidos = new ArrayList<>();
    imagens = new ArrayList<>();
    equipamentosClienteAdicionados = new ArrayList<>();

    configurarListas();
    // Created before onStart, where carregarImagensSalvas appends the types of restored photos.
    tiposImagensSalvos = new ArrayList<>();

    // Billing layouts start hidden; other code outside this method decides whether to show them.
    geraCobrancaLayout.setVisibility(View.GONE);
    servicoCobrancaLayout.setVisibility(View.GONE);
  }

  /**
   * Makes two chained calls: first fetch a token, then use it to fetch the ONU configuration. An
   * enabled configuration shows the model spinner and hides the free-text model field; a disabled
   * one hides the spinner. Failed calls are ignored, so modeloOnuHabilitado stays false and the
   * model step is not offered.
   */
  private void carregarModeloOnu() {
    Call<ApiResponse> retornoToken = AutenticacaoApi.obterToken();
    retornoToken.enqueue(
      new Callback<ApiResponse>() {
        @Override
        public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
          if (!response.isSuccessful() || response.body() == null) {
            return;
          }
          Call<ConfiguracaoOnuResponse> retornoCall = OnuApi.buscarConfiguracao(response.body().getToken());
          retornoCall.enqueue(
            new Callback<ConfiguracaoOnuResponse>() {
              @Override
              public void onResponse(Call<ConfiguracaoOnuResponse> call, Response<ConfiguracaoOnuResponse> response) {
                // An unsuccessful response or an empty body leaves both layouts and the flag as
                // they were.
                if (response.isSuccessful() && response.body() != null) {
                  if (response.body().isUtilizaModeloOnu()) {
                    modeloOnuLayout.setVisibility(View.VISIBLE);
                    modeloOnuHabilitado = true;
                    modeloEquipamento.setVisibility(View.GONE);
                  }

                  else {
                    modeloOnuLayout.setVisibility(View.GONE);
                    modeloOnuHabilitado = false;
                  }
                }
              }

              @Override
              public void onFailure(Call<ConfiguracaoOnuResponse> call, Throwable t) {}
            }
                             );
        }

        @Override
        public void onFailure(Call<ApiResponse> call, Throwable t) {}
      });
    
  }

  /**
   * Runs on every return to the foreground, including after the camera, gallery or scanner
   * activities close, so loading here repeats. The order matters: carregarImagensSalvas reads
   * etapas, and configurarFechamentos and preencherDadosChegada read both etapas and
   * dadosFechamento.
   */
  @Override
  protected void onStart() {
    super.onStart();
    ControleCards.inicializar(this);
    AlertasFechamento.inicializar(this);
    SapDispatcher.sincronizarDados(this, login);

    // carregar Etapas
    etapas = EtapasRepository.buscar(atendimento.getCodAtendimento());

    // First visit for this atendimento: the contract counts as installed unless its status is
    // missing or equals AGUARDANDO_INSTALACAO, and the new Etapas is saved at once.
    if (etapas == null) {
      etapas = new Etapas(atendimento.getCodAtendimento());
      etapas.setAtivarPlano(atendimento.getStatusContrato() != null && !atendimento.getStatusContrato().equals(AGUARDANDO_INSTALACAO.getValor()));
      salvarEtapas();
    }

    carregarImagensSalvas();

    // carregar DadosFechamento
    dadosFechamento = DadosFechamentoRepository.buscar(atendimento.getCodAtendimento());

    // A new DadosFechamento is only kept in memory here; it is first written by the next
    // salvarDadosFechamento call.
    if (dadosFechamento == null) {
      dadosFechamento = new DadosFechamento(
        atendimento.getCodAtendimento(),
        atendimento.getIdEmpresa());
    }

    // Initial visibility of the provisioning button; configurarFechamentos hides it when there are
    // no equipment suppliers, and selecionarFornecedor sets it from the chosen supplier.
    provisionarEquipamento.setVisibility(atendimento.getProvisionaTelefonia()
      ? View.VISIBLE
      : View.GONE);

    configurarFechamentos();

    preencherDadosChegada();

    esconderEquiCliente();
  }

  /**
   * Writes every piece of working state each time the screen leaves the foreground, so a closing
   * in progress survives a process restart or a trip to the camera.
   */
  @Override
  protected void onPause() {
    super.onPause();
    salvarAtendimento();
    salvarEtapas();
    salvarDadosFechamento();
    salvarImagensSalvas();
    salvarCaminhoAssinatura();
  }
  
  /**
   * Restores the signature and the photo previews from ImagensSalvas, or creates and saves an
   * empty record on the first visit. Photos are rebuilt only while Etapas says they are not all
   * sent yet.
   */
  private void carregarImagensSalvas() {
    ImagensSalvas salvas = ImagensSalvasRepository.buscar(atendimento.getCodAtendimento());
    imagensSalvas = salvas;

    if (salvas == null) {
      imagensSalvas = new ImagensSalvas(atendimento.getCodAtendimento());
      salvarImagensSalvas();
    } else {
      // se tiver imagens salvas
      if (salvas.getCaminhoAssinatura() != null && !imagensSalvas.getCaminhoAssinatura().trim().equals("")) {
        arquivoAssinatura = ImagemUtil.obterArquivo(imagensSalvas.getCaminhoAssinatura());

        if (arquivoAssinatura != null) {
          assinado = true;
          assinaturaAtiva = true;
          previewAssinatura.setImageBitmap(BitmapFactory.decodeFile(arquivoAssinatura.getAbsolutePath()));
        }
      }

      if (!etapas.getAnexarImagem() && imagensSalvas.getImagens() != null) {
        // The photos count as sent only if the list is non-empty and every entry is marked sent.
        // For example, three saved photos with two sent leave this false.
        boolean fotosEnviadas = true;
        if (imagensSalvas.getImagens().size() <= 0) {
          fotosEnviadas = false;
        }
        for(ImagemSalva caminho : imagensSalvas.getImagens()) {
          if(!caminho.isEnviada()) {
            fotosEnviadas = false;
          }

          // Entries whose path is the literal text "null" are skipped.
          if (!caminho.getCaminho().equalsIgnoreCase("null")) {
            File imagem = ImagemUtil.obterArquivo(caminho.getCaminho());
            if (imagem != null) {
              boolean permitido = true;
              // Skips files already in imagens, matched by file name; without this, every rerun of
              // onStart would add the same previews again.
              for (FotoFechamento temp : imagens) {
                if (temp.getArquivo().getName().equals(imagem.getName())) {
                  permitido = false;
                  break;
                }
              }

              if (permitido) {
                String tipo;
                // recuperar tipo imagem
                if (imagem.getName().split("_").length >= 1) {
                  // The type is the part of the file name before the first underscore; for
                  // example, a file named X_1.jpg gives type X.
                  tipo = imagem.getName().split("_")[0];
                } else {
                  tipo = "PADRAO";
                }

                imagens.add(new FotoFechamento(imagem, tipo, caminho.isEnviada()));
                tiposImagensSalvos.add(tipo);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 4 decodes at a quarter of the width and height, one sixteenth
                // of the pixels, before the bitmap is scaled to an 80 by 80 thumbnail.
                options.inSampleSize = 4;

                Bitmap compressed = BitmapFactory.decodeFile(caminho.getCaminho(), options);
                compressed = Bitmap.createScaledBitmap(compressed, 80, 80, true);

                // The preview index must equal the position of the photo just added to imagens,
                // which holds because both grow together by one.
                adicionarPreviewImagem(compressed, quantidadeImagens);

                quantidadeImagens++;

                if (quantidadeImagens >= limiteImagens) {
                  addImageDocumento.setVisibility(View.GONE);
                }
              }
            }
          }
        }
        // With every photo sent, photo mode is turned off and Etapas records it, so later loads
        // skip this block and the steps skip the photo card.
        if(fotosEnviadas) {
          tirandoFoto = false;
        }

        etapas.setAnexarImagem(fotosEnviadas);
        salvarEtapas();
      }
    }

  }

  /**
   * Public so other code can store the signature path as soon as a signature file is set.
   */
  public void salvarCaminhoAssinatura() {
    if(arquivoAssinatura != null) {
      imagensSalvas.setCaminhoAssinatura(arquivoAssinatura.getAbsolutePath());
      salvarImagensSalvas();
    }
  }

  private void salvarImagensSalvas() {
    ImagensSalvasRepository.salvar(imagensSalvas);
  }

  private void esconderEquiCliente() {
    equiClientLay.setVisibility(View.GONE);
  }

  /**
   * Saves the working state, though not the signature path, then leaves the keep-screen-on mode
   * and returns to the parent activity declared for this one.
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
    getMenuInflater().inflate(R.menu.menu_return, menu);
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * The return item calls finish, and onPause still saves the state. Every item is reported as
   * handled.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if(item.getItemId() == R.id.menu_return) {
      finish();
    }

    return true;
  }
  
  /**
   * Fills the closing-type, billing and supplier spinners and restores their saved selections. A
   * confirmed closing locks the closing-type and billing spinners. Without any equipment supplier,
   * the model field and the provisioning button are hidden.
   */
  private void configurarFechamentos() {
    List<Fechamento> fechamentoList = atendimento.getFechamentos();
    ArrayList<String> listFechamento = new ArrayList<>();

    for(Fechamento fechamento : fechamentoList) {
      listFechamento.add(fechamento.getDescricaoFechamento());

      // Only a confirmed closing restores its position here: the matching item was just appended,
      // so its index is size minus one. For example, a match on the third description gives
      // position 2.
      if (etapas.getFechamento()) {
        if (dadosFechamento.getCodFechamento() != null) {
          if (fechamento.getCodFechamento().longValue() == dadosFechamento.getCodFechamento().longValue()) {
            posicaoFechamento = listFechamento.size() - 1;
            fechamentoSelecionado = fechamento;
          }
        }
      }

    }

    tipoFechamento.setOnItemSelectedListener(new OnTipoFechamentoSelecionadoListener(this));
    ArrayAdapter<String> adapterTipoFechamento = new ArrayAdapter<>(
      this,
      R.layout.layout_item_simples_spinner,
      listFechamento);

    adapterTipoFechamento.setDropDownViewResource(R.layout.layout_item_simples_spinner);
    tipoFechamento.setAdapter(adapterTipoFechamento);

    if (posicaoFechamento != null) {
      tipoFechamento.setSelection(posicaoFechamento);
    }

    if (etapas.getFechamento()) {
      if (posicaoFechamento != null) {
        tipoFechamento.setSelection(posicaoFechamento);
        tipoFechamento.setEnabled(false);
      }
    }

    // A saved spinner position is applied last, so it wins over the position matched by closing
    // code above.
    if(dadosFechamento.getPosicaoTipoFechamento() != null) {
      tipoFechamento.setSelection(dadosFechamento.getPosicaoTipoFechamento());
    }

    cobrancaServico.setOnItemSelectedListener(new OnCobrancaSelecionadaListener(this, login.getNomeTecnico()));
    ArrayAdapter<String> adapterCobrancaServico = new ArrayAdapter<>(
      this,
      R.layout.layout_item_simples_spinner,
      getResources().getStringArray(R.array.sim_nao));

    adapterCobrancaServico.setDropDownViewResource(R.layout.layout_item_simples_spinner);
    cobrancaServico.setAdapter(adapterCobrancaServico);

    // The saved billing position is preferred; cobrancaAnterior only fills in when DadosFechamento
    // has none.
    if(dadosFechamento.getPosicaoCobranca() != null) {
      cobrancaAnterior = dadosFechamento.getPosicaoCobranca();
      cobrancaServico.setSelection(dadosFechamento.getPosicaoCobranca());

    } else if(cobrancaAnterior != null) {
      cobrancaServico.setSelection(cobrancaAnterior);
    }

    if (etapas.getFechamento()) {
      if (dadosFechamento.getPosicaoCobranca() != null) {
        cobrancaServico.setEnabled(false);
      }
    }

    modeloOnuSpinner.setOnItemSelectedListener(new OnModeloOnuSelecionadoListener(this));

    if(atendimento.getFornecedorEquipamentos() != null &&
        !atendimento.getFornecedorEquipamentos().isEmpty() &&
        atendimento.getFornecedorEquipamentos().size() >= 1) {

      atendimento.getFornecedorEquipamentos().sort(Comparator.comparing(FornecedorEquipamento::getId));
      fornecedorSpinner.setOnItemSelectedListener(new TipoFornecedorAdapter(this));

      ArrayAdapter<FornecedorEquipamento> adapterFornecedor = new ArrayAdapter<>(
        this, R.layout.layout_item_simples_spinner,
        atendimento.getFornecedorEquipamentos());
      adapterFornecedor.setDropDownViewResource(R.layout.layout_item_simples_spinner);
      fornecedorSpinner.setAdapter(adapterFornecedor);

      // Supplier choice order: the saved position, then the position of the atendimento's own
      // supplier id, then the first item.
      if(dadosFechamento.getPosicaoFornecedor() != null) {
        fornecedorSpinner.setSelection(dadosFechamento.getPosicaoFornecedor());
      } else if(atendimento.getIdFornecedorEquipamento() != null) {
        // Finds the index of the supplier whose id equals the atendimento's supplier id, or 0 if
        // none match. For example, ids [5, 7, 9] with id 7 give 1.
        int position = IntStream.range(0, atendimento.getFornecedorEquipamentos().size())
          .filter(i -> atendimento.getFornecedorEquipamentos().get(i).getId().equals(
            atendimento.getIdFornecedorEquipamento()))
          .findFirst()
          .orElse(0);

        fornecedorSpinner.setSelection(position);
        dadosFechamento.setPosicaoFornecedor(position);
        fornecedorSelecionado = (FornecedorEquipamento) fornecedorSpinner.getItemAtPosition(dadosFechamento.getPosicaoFornecedor());
      } else {
        fornecedorSpinner.setSelection(0);
        dadosFechamento.setPosicaoFornecedor(0);
        fornecedorSelecionado = (FornecedorEquipamento) fornecedorSpinner.getItemAtPosition(dadosFechamento.getPosicaoFornecedor());
      }
    }

    // Se não tiver fornecedor de equipamentos, esconder e não fazer provisionamento de equipamento
    else {
      modeloEquipamentoLayout.setVisibility(View.GONE);
      provisionarEquipamento.setVisibility(View.GONE);
    }
  }

  /**
   * Gets a token, then loads the ONU models for the given supplier description into the model
   * spinner. Nothing happens unless the ONU configuration was enabled, and an empty model list
   * leaves the previous adapter in place.
   */
  private void carregarModelosOnu(String fornecedor) {
    Call<ApiResponse> retornoToken = AutenticacaoApi.obterToken();
    retornoToken.enqueue(
      new Callback<ApiResponse>() {
        @Override
        public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
          if (!response.isSuccessful() || response.body() == null) {
            return;
          }
          if(modeloOnuHabilitado) {
            modeloOnuLayout.setVisibility(View.VISIBLE);
            // Captured because inside the anonymous callback, this refers to the callback and not
            // to the activity needed by ArrayAdapter.
            FechTransfEndTelefoneActivity activity = FechTransfEndTelefoneActivity.this;

            Call<RetornoModeloOnu> retornoCall = OnuApi.buscarModelos(response.body().getToken(), fornecedor);
            retornoCall.enqueue(
              new Callback<RetornoModeloOnu>() {
                @Override
                public void onResponse(Call<RetornoModeloOnu> call, Response<RetornoModeloOnu> response) {
                  if (response.isSuccessful() && response.body() != null) {
                    List<ModeloOnu> modelosOnu = response.body().getResposta();

                    if (modelosOnu.size() > 0) {
                      ArrayAdapter<ModeloOnu> adapterModeloOnu = new ArrayAdapter<>(
                        activity,
                        R.layout.layout_item_simples_spinner, modelosOnu);

                      adapterModeloOnu.setDropDownViewResource(
                        R.layout.layout_item_simples_spinner);

                      modeloOnuSpinner.setAdapter(adapterModeloOnu);
                    }
                  }
                }

                @Override
                public void onFailure(Call<RetornoModeloOnu> call, Throwable t) {}
              });
          }
        }

        @Override
        public void onFailure(Call<ApiResponse> call, Throwable t) {}});

  }

  /**
   * Spinner position i matches atendimento.getServicos() index i, which selecionarServico
   * relies on to map a position back to a service id.
   */
  public void carregarSpinnerServicos() {
    List<Servico> servicoList = atendimento.getServicos();
    ArrayList<String> listServico = new ArrayList<>();

    for (Servico servico : servicoList) {
      listServico.add(servico.getDescricao());
    }

    servicoCobranca.setOnItemSelectedListener(new OnServicoSelecionadoListener(this));
    ArrayAdapter<String> adapterServico = new ArrayAdapter<>(
      this, R.layout.layout_item_simples_spinner,
      listServico);

    adapterServico.setDropDownViewResource(R.layout.layout_item_simples_spinner);
    servicoCobranca.setAdapter(adapterServico);
  }

  /**
   * Gets a token, then asks for the services of the selected closing. Requires
   * fechamentoSelecionado to be set. On success the list is rebuilt, the sale flag is recomputed,
   * and the card screen and service spinner are refreshed.
   */
  private void buscarServicosFechamento() {
    Call<ApiResponse> retornoToken = AutenticacaoApi.obterToken();
    retornoToken.enqueue(
      new Callback<ApiResponse>() {
        @Override
        public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
          if (!response.isSuccessful() || response.body() == null) {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.erro_buscar_servicos));
            return;
          }
          Call<BuscaServicosResponse> retornoCall =
            BuscaServicosApi.buscarServicos(fechamentoSelecionado.getCodFechamento(), response.body().getToken());
          retornoCall.enqueue(
            new Callback<BuscaServicosResponse>() {
              @Override
              public void onResponse(Call<BuscaServicosResponse> call, Response<BuscaServicosResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                  // Reset first so a closing without sale services clears a flag left by an
                  // earlier choice; any service with isVenda equal to "1" sets it again.
                  etapas.setSerialVenda(false);

                  BuscaServicosResponse responseServicos = response.body();
                  servicosDisponiveis.clear();

                  for (Servico servico : responseServicos.getServicos()) {
                    // Each service starts unselected before it joins the available list that the
                    // selection dialog works from.
                    servico.setSelecionado(false);
                    servicosDisponiveis.add(servico);
                  }

                  for(Servico servico : responseServicos.getServicos()) {
                    if(servico.getIsVenda().equals("1")) {
                      etapas.setSerialVenda(true);
                      break;
                    }
                  }

                  // Replaces the atendimento's services so the billing spinner and
                  // selecionarServico use the same list.
                  atendimento.setServicos(responseServicos.getServicos());
                  atualizarTelaFechamento();
                  carregarSpinnerServicos();
                } else {
                  Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.erro_buscar_servicos));
                }

              }

              @Override
              public void onFailure(Call<BuscaServicosResponse> call, Throwable t) {
                Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.erro_buscar_servicos));
              }
            }
          );
        }

        @Override
        public void onFailure(Call<ApiResponse> call, Throwable t) {
          Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.erro_buscar_servicos));
        }

      });
  }

  /**
   * Maps a billing spinner position to the service id at that index of atendimento.getServicos().
   */
  public void selecionarServico(Integer posicao) {
    dadosFechamento.setIdServico(atendimento.getServicos().get(posicao).getIdServico());
  }

  //----------------------------- EQUIPAMENTO TECNICO -----------------------------
  public void carregarEquipamentosTecnico(PatrimonioTecnico patrimonioTecnico) {
    if(equipamentosAutoComplete != null) {
      List<Equipamento> equipamentos;
      if(patrimonioTecnico != null && patrimonioTecnico.getEquipamentos() != null) {
        equipamentos = patrimonioTecnico.getEquipamentos();
      } else {
        if(login.getIntegraSap()) {
          equipamentos = EquipamentoRepository.buscarPorTecnicoEFilial(login.getCodTecnico(), atendimento.getFilialSapTecnico());
        }else {
          equipamentos = EquipamentoRepository.buscarPorTecnico(login.getCodTecnico());
        }
      }
      adapterEquipamentoTecnico =
        new EquipamentosAutoCompleteAdapter(this, android.R.layout.simple_list_item_1, equipamentos);
      equipamentosAutoComplete.setAdapter(adapterEquipamentoTecnico);
      // A threshold of 1 shows suggestions after the first typed character.
      equipamentosAutoComplete.setThreshold(1);
      equipamentosAutoComplete.setOnItemClickListener((parent, view, position, id) -> onEquipamentoTecnicoSelecionado(parent, view, position, id));
    }
    try {
      if(dialogObtendoEquipamento != null) {
        dialogObtendoEquipamento.dismiss();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Picking a suggestion adds the equipment at once, through the same checks as the add button.
   */
  private void onEquipamentoTecnicoSelecionado(AdapterView parent, View view, int position, long id) {
    equipamentoTecnicoSelecionado = adapterEquipamentoTecnico.getItem(position);
    adicionaEquipamentoEvent();
  }

  @BindView(R.id.addImageDocumento) LinearLayout addImageDocumento;

  /**
   * Creates an in-memory status with the current time when none is stored, and shows its start
   * time as the arrival time. Observation precedence: text already in the field, then the saved
   * closing observation if non-blank, then the atendimento's observation, then empty.
   */
  private void preencherDadosChegada() {
    //Carregar statusTecnico
    statusTecnico = StatusTecnicoRepository.buscar(atendimento.getCodAtendimento());
    if (statusTecnico == null) {
      statusTecnico = new StatusTecnicoAtendimento(atendimento.getCodAtendimento(),
        DataUtil.agora());
    }
    dataHoraChegada.setText(
      DataUtil.formatarDataHora(statusTecnico.getInicioAtividade()));

    if (obsFechamentoInsCon.getText().toString().trim().equals("")) {
      obsFechamentoInsCon.setText(dadosFechamento.getObservacao() == null
        || dadosFechamento.getObservacao().trim().equals("")
        ? atendimento.getObservacao() == null
        ? ""
        : atendimento.getObservacao()
        : dadosFechamento.getObservacao());
    }
  }

  /**
   * Refreshes the preview card from the current in-memory lists, one item per line. Each part runs
   * in its own try, so a failure in one does not stop the observation preview.
   */
  public void atualizarPreview() {
    // Preview Imagem e Equipamentos
    try {
      anexarImagemPreview.setText((etapas.getAnexarImagem()
        ? ConstanteEnum.SIM
        : ConstanteEnum.NAO).getValor());

      String equi = "";
      String mat = "";

      for (Equipamento equipamento : equipamentosMovimentados) {
        equi = equi.concat(String.format("%s \n", equipamento.toString()));
      }

      for (Material material : materiaisMovimentados) {
        mat = mat.concat(String.format("%s \n", material.toString()));
      }

      equipamentosPreview.setText(equi);
      materiaisPreview.setText(mat);
      equipamentosClientePreview.setText("");

    } catch (Exception e) {
      e.printStackTrace();
    }
    //Preview Observacoes
    try {
      observacaoPreview.setText(obsFechamentoInsCon.getText());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Fills the preview from saved DadosFechamento after a closing is confirmed, and locks both
   * spinners even when restoring the selection throws. Without integraSap, the moved items are
   * rebuilt from stored codes in the local repositories; with it, the full stored lists are used.
   */
  private void preencherFechamentoSalvo() {
    // Fechamento
    try {
      Fechamento fechamento = new Fechamento();
      // Starts from an empty Fechamento and replaces it with the atendimento's closing whose code
      // matches the saved code.
      for (Fechamento fech : atendimento.getFechamentos()) {
        if (fech.getCodFechamento().longValue() == dadosFechamento.getCodFechamento().longValue()) {
          fechamento = fech;
          break;
        }
      }
      int index = 0;
      // Stops at the first spinner entry whose text equals the closing's description and selects
      // it.
      for (index = 0; index < tipoFechamento.getAdapter().getCount(); index++) {
        if (tipoFechamento
          .getAdapter()
          .getItem(index)
          .toString()
          .equals(fechamento.getDescricaoFechamento()))
          break;
      }
      tipoFechamento.setSelection(index);

      if(fechamento.getGeraCobrancaVisita()) {
        cobrancaServico.setSelection(dadosFechamento.getPosicaoCobranca());
      }


    } catch (Exception e) {
      e.printStackTrace();
    }
    tipoFechamento.setEnabled(false);
    cobrancaServico.setEnabled(false);

    // Preview Imagem
    try {
      anexarImagemPreview.setText((etapas.getAnexarImagem()
        ? ConstanteEnum.SIM
        : ConstanteEnum.NAO).getValor());
    } catch (Exception e) {
      e.printStackTrace();
    }

    //Preview Equipamentos
    try {
      if (!login.getIntegraSap()) {
        if (dadosFechamento.getMovimentacaoEquipamentos() != null) {
          long[] codProdutos = new long[dadosFechamento.getMovimentacaoEquipamentos().size()];

          for (int i = 0; i < codProdutos.length; i++) {
            codProdutos[i] = dadosFechamento.getMovimentacaoEquipamentos().get(i).getCodProduto();
          }

          equipamentosMovimentados = EquipamentoRepository.buscarPorCodigos(codProdutos);
        }

        if (dadosFechamento.getMovimentacaoMateriais() != null) {
          long[] codMateriaiss = new long[dadosFechamento.getMovimentacaoMateriais().size()];

          for (int i = 0; i < codMateriaiss.length; i++) {
            codMateriaiss[i] = dadosFechamento.getMovimentacaoMateriais().get(i).getCodMaterial();
          }

          materiaisMovimentados = MaterialDao.buscarPorCodigos(codMateriaiss);

          // Stored movements keep only a code and a quantity, so each material loaded by code gets
          // its quantity back from the movement with the same code.
          for (Material mat : materiaisMovimentados) {
            for (MovimentacaoMaterial temp : dadosFechamento.getMovimentacaoMateriais()) {
              if (temp.getCodMaterial().longValue() == mat.getCodMaterial().longValue()) {
                mat.setQuantidadeMaterial(temp.getQuantidade());
                break;
              }
            }
          }
        }
      } else {
        equipamentosMovimentados = dadosFechamento.getEquipamentos();
        materiaisMovimentados = dadosFechamento.getMateriais();
      }

      String equi = "";
      String mat = "";
      for (Equipamento equipamento : equipamentosMovimentados) {
        equi = equi.concat(String.format(
          "%s \n",
        equipamento.toString()));
      }

      for (Material material : materiaisMovimentados) {
        mat = mat.concat(String.format(
          "%s \n",
          material.toString()));
      }

      equipamentosPreview.setText(equi);
      materiaisPreview.setText(mat);
      equipamentosClientePreview.setText("");

    } catch (Exception e) {
      e.printStackTrace();
    }
    //Preview Observacoes
    try {
      observacaoPreview.setText(dadosFechamento.getObservacao());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void exibirPreviewFinal() {
    preencherFechamentoSalvo();

    ControleCards.setTextoAvancarPreview(getString(R.string.finalziar_atendimento));
    avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
    avancarPreviewFechamento.setOnClickListener(this::onConfirmarPreview);
    voltarPreviewFechamento.setVisibility(View.GONE);
    ControleCards.exibirCards(
      GONE,
      GONE,
      GONE,
      GONE,
      GONE,
      GONE,
      GONE,
      GONE,
      GONE,
      VISIBLE,
      GONE,
      GONE);
  }

  private void onConfirmarPreview(View v) {
    enviarFechamento();
  }

  /**
   * Saves the chosen position, then resolves the Fechamento by its description text, taking the
   * first closing with equal text. It refreshes the cards, then fetches the closing's services,
   * whose response refreshes them again.
   */
  public void selecionarTipoFechamento(Integer posicao) {
    posicaoFechamento = posicao;
    dadosFechamento.setPosicaoTipoFechamento(posicao);
    salvarDadosFechamento();
    String tipo = tipoFechamento.getItemAtPosition(posicao).toString();
    Fechamento anterior = fechamentoSelecionado;

    for (Fechamento fechamento : atendimento.getFechamentos()) {
      if (fechamento.getDescricaoFechamento().equals(tipo)) {
        fechamentoSelecionado = fechamento;
        break;
      }
    }

    if (anterior != null && !anterior.getCodFechamento().equals(fechamentoSelecionado.getCodFechamento())) {
      servicosEscolhidos.clear();
      Objects.requireNonNull(servicosLista.getAdapter()).notifyDataSetChanged();
    }

    atualizarTelaFechamento();
    buscarServicosFechamento();
  }

  /**
   * Saves the supplier position, loads that supplier's ONU models by description, and shows the
   * provisioning button only for suppliers that provision.
   */
  public void selecionarFornecedor(Integer posicao) {
    dadosFechamento.setPosicaoFornecedor(posicao);
    salvarDadosFechamento();
    fornecedorSelecionado = (FornecedorEquipamento) fornecedorSpinner.getItemAtPosition(posicao);
    carregarModelosOnu(fornecedorSelecionado.getDescricao());

    if(fornecedorSelecionado != null && fornecedorSelecionado.isProvisiona()) {
      provisionarEquipamento.setVisibility(View.VISIBLE);
    }

    else {
      provisionarEquipamento.setVisibility(View.GONE);
    }
  }

  public void selecionarModeloOnu(Integer posicao) {
    modeloOnuSelecionado = (ModeloOnu) modeloOnuSpinner.getItemAtPosition(posicao);
  }

  /**
   * Chooses which cards are visible. Closing code -100 hides everything, and a finished
   * atendimento shows only the last card. Stock-moving closings that are confirmed go to signature
   * or preview; unconfirmed ones resume at photos, the barcode reader, customer equipment or the
   * first step. Other closings follow the serial/observation path.
   */
  private void atualizarTelaFechamento() {
    if (fechamentoSelecionado.getCodFechamento() == -100) {
      ControleCards.exibirCards(
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE);
    } else if (etapas.getOsAssinada()) {
      ControleCards.exibirCards(
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        VISIBLE);
    } else if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
      voltarObservacaoFechamento.setVisibility(View.VISIBLE);
      if (etapas.getFechamento()) {
        preencherFechamentoSalvo();

        //Caso tenha assinatura
        if (fechamentoSelecionado.getAssinaturaDigitalObrigatoria()) {
          if (!etapas.getAssinatura()) {
            if (!assinaturaAtiva && !assinado) {
              AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
            }

            ControleCards.exibirCards(
              GONE,
              GONE,
              GONE,
              GONE,
              GONE,
              GONE,
              GONE,
              GONE,
              GONE,
              GONE,
              VISIBLE,
              GONE);
          } else {
            ControleCards.setTextoAvancarPreview(getString(R.string.finalziar_atendimento));
            avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
            avancarPreviewFechamento.setOnClickListener(this::finalizarAposAssinatura);
            voltarPreviewFechamento.setVisibility(View.GONE);
            ControleCards.exibirCards(
              GONE,
              GONE,
              GONE,
              GONE,
              GONE,
              GONE,
              GONE,
              GONE,
              GONE,
              VISIBLE,
              GONE,
              GONE);
          }
        } else {
          ControleCards.setTextoAvancarPreview(getString(R.string.finalziar_atendimento));
          avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
          avancarPreviewFechamento.setOnClickListener(this::finalizarSemAssinatura);
          voltarPreviewFechamento.setVisibility(View.GONE);
          ControleCards.exibirCards(
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            VISIBLE,
            GONE,
            GONE);
        }
      }

      //Fechamento ainda nao confirmado
      else {
        // The barcode reader also returns to the second card, the same one used for photos.
        if(tirandoFoto) {
          ControleCards.exibirCards(
            GONE,
            VISIBLE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE);
        } else if(lendoCodigoBarras) {
          ControleCards.exibirCards(
            GONE,
            VISIBLE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE);
        } else if (movimentandoEquipamentoCliente) {
          ControleCards.exibirCards(
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            VISIBLE,
            GONE,
            GONE,
            GONE,
            GONE);
        } else {
          ControleCards.exibirCards(
            VISIBLE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE);
        }
      }
    } else {
      voltarObservacaoFechamento.setVisibility(View.GONE);
      if (!etapas.getFechamento()) {
        // Unconfirmed closing that moves no stock: the first card is serial/MAC when Etapas
        // requires it, otherwise observation, unless a photo is in progress.
        if (!tirandoFoto) {
          if(etapas.getSerialVenda()) {
            ControleCards.exibirCard(ControleCards.Card.SerialMacFechamentoCard.getIndice());
          } else {
            ControleCards.exibirCard(ControleCards.Card.ObservacaoFechamento.getIndice());
          }
        } else {
          ControleCards.exibirCards(
            GONE,
            VISIBLE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE);
        }

        ControleCards.exibirBotoes(VISIBLE,
          VISIBLE,
          VISIBLE,
          VISIBLE,
          VISIBLE,
          VISIBLE,
          VISIBLE,
          VISIBLE,
          GONE,
          VISIBLE,
          VISIBLE,
          GONE,
          VISIBLE);
        ControleCards.setTextoAvancarPreview(getString(R.string.finalziar_atendimento));
        avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
      } else if(etapas.getOsAssinada()) {
        ControleCards.exibirCards(
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          VISIBLE);
      } else {
        preencherFechamentoSalvo();
        ControleCards.setTextoAvancarPreview(getString(R.string.finalziar_atendimento));
        avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
        avancarPreviewFechamento.setOnClickListener(this::finalizarPreviewSimples);
        voltarPreviewFechamento.setVisibility(View.GONE);
        ControleCards.exibirCards(
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          VISIBLE,
          GONE,
          GONE);
      }
    }
  }

  /**
   * The three finishers send the same stored DadosFechamento; each is bound to the preview button
   * from a different branch of atualizarTelaFechamento.
   */
  private void finalizarAposAssinatura(View v) {
    enviarFechamento();
  }

  private void finalizarSemAssinatura(View v) {
    enviarFechamento();
  }

  private void finalizarPreviewSimples(View v) {
    enviarFechamento();
  }

  /**
   * Each RecyclerView gets an adapter over the shared list objects, so handlers can change those
   * lists and then call atualizarLista and notifyDataSetChanged.
   */
  private void configurarListas() {
    // Equipamentos
    equipamentosLista.setAdapter(new EquipamentosListaAdapter(equipamentosMovimentados, this));
    RecyclerView.LayoutManager layout = new LinearLayoutManager(
      this,
      LinearLayoutManager.VERTICAL,
      false);
    equipamentosLista.setLayoutManager(layout);

    // Materiais
    materiaisLista.setAdapter(new MateriaisListaAdapter(materiaisMovimentados, this));
    RecyclerView.LayoutManager layout1 = new LinearLayoutManager(
      this,
      LinearLayoutManager.VERTICAL,
      false);
    materiaisLista.setLayoutManager(layout1);

    // Equipamentos do cliente
    equipamentosClienteLista.setAdapter(new EquipamentoClienteAdapter(equipamentosClienteAdicionados, this));
    RecyclerView.LayoutManager layout2 = new LinearLayoutManager(
      this,
      LinearLayoutManager.VERTICAL,
      false);
    equipamentosClienteLista.setLayoutManager(layout2);

    // Servicos
    servicosLista.setAdapter(new ServicosListaAdapter(servicosEscolhidos, this, servicosDisponiveis));
    RecyclerView.LayoutManager layout3 = new LinearLayoutManager(
      this,
      LinearLayoutManager.VERTICAL,
      false);
    servicosLista.setLayoutManager(layout3);
  }

  /**
   * Saves the billing choice and marks the mapping step done. The photo card comes next when this
   * closing requires photos and they are not all sent; otherwise the first movement step does.
   */
  @OnClick(R.id.avancarDadosMapeamento)
  public void avancarDadosMapeamentoEvent () {
    dadosFechamento.setPosicaoCobranca(cobrancaServico.getSelectedItemPosition());
    etapas.setDadosMapeamento(true);
    salvarEtapas();
    salvarDadosFechamento();

    if (fechamentoSelecionado.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
      ControleCards.exibirCards(
        GONE,
        VISIBLE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE);
    } else {
      exibirProximaEtapaMovimentacao();
    }
  }

  //Fotos documento
  @OnClick(R.id.voltarImagem)
  public void voltarImagemEvent() {
    if (!FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
      if(etapas.getSerialVenda()) {
        ControleCards.exibirCard(ControleCards.Card.SerialMacFechamentoCard.getIndice());
      } else {
        ControleCards.exibirCard(ControleCards.Card.ObservacaoFechamento.getIndice());
      }
    } else {
      ControleCards.exibirCards(
        VISIBLE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE);
    }
    tirandoFoto = false;
  }

  /**
   * Cases in order: photos required and all required types present send any attached photos, or
   * move on when there are none. Required but incomplete shows an alert. Not required but photos
   * attached sends them. Not required and none attached moves to stock steps or the preview. While
   * uploading, the forward button is hidden; getBotaoAvancarImagem exposes it to other code.
   */
  @OnClick(R.id.avancarImagem)
  public void avancarImagemEvent () {
    boolean permitido = ImagemUtil.possuiTiposObrigatorios(fechamentoSelecionado
          .getImagensFechamento(), tiposImagensSalvos);

    if (fechamentoSelecionado.getImagensConclusaoVisita()
          && permitido) {
      if (imagens.size() > 0) {
        avancarImagem.setVisibility(View.GONE);
        dialogAnexarImagens.show();
        SapDispatcher.enviarImagens(this, login, atendimento, imagens);
      } else {
        exibirProximaEtapaMovimentacao();
      }
    } else if (fechamentoSelecionado.getImagensConclusaoVisita() && !permitido) {
      Functions.alertInfor(
        findViewById(R.id.drawer),
          getString(R.string.voce_deve_todos_tipos_imagens));
    } else if (!fechamentoSelecionado.getImagensConclusaoVisita() && imagens.size() > 0) {
      avancarImagem.setVisibility(View.GONE);
      dialogAnexarImagens.show();
      SapDispatcher.enviarImagens(this, login, atendimento, imagens);
    } else if (!fechamentoSelecionado.getImagensConclusaoVisita()) {
      tirandoFoto = false;

      if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
        exibirProximaEtapaMovimentacao();
      } else {
        atualizarPreview();
        ControleCards.exibirCards(
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          VISIBLE,
          GONE,
          GONE);
      }
    } else {
      atualizarPreview();
      ControleCards.exibirCards(
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        VISIBLE,
        GONE,
        GONE);
    }
  }

  @OnClick(R.id.voltar_equipamento)
  public void voltarEquipamentoEvent() {
    // With equipment movement OPCIONAL, back returns to the yes/no equipment card; otherwise to
    // the first step.
    if (atendimento.getRegraMovimentacao().getMovimentaEquipamento()
      .equalsIgnoreCase(OPCIONAL.name())) {
      ControleCards.exibirCards(
        GONE,
        GONE,
        VISIBLE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE);
    } else {
      exibirEtapaInicial();
    }
  }

  /**
   * Blocks only when no equipment was added, the atendimento has no DocEntry and equipment
   * movement was chosen. Otherwise the next step follows the rules: material when its rule is not
   * NAO (SIM opens the list and loads materials, OPCIONAL asks yes/no), then customer equipment in
   * the same way, then serial/MAC or observation.
   */
  @OnClick(R.id.avancar_equipamento)
  public void avancarEquipamentoEvent() {
    if (equipamentosMovimentados.size() < 1
      && atendimento.getDocEntry() == null
      && dadosFechamento.isMovimentaEquipamento()) {
      Functions.alertInfor(
        findViewById(R.id.drawer),
        getString(R.string.movimentacao_equipamento_alert));
    } else {
      dadosFechamento.setMovimentaEquipamento(true);
      if (atendimento.getMovimentaEstoqueAtendimento() && !atendimento
        .getRegraMovimentacao()
        .getMovimentaMaterial()
        .equalsIgnoreCase(NAO.name())) {
        if (atendimento
          .getRegraMovimentacao()
          .getMovimentaMaterial()
          .equalsIgnoreCase(SIM.name())) {
          dadosFechamento.setMovimentaMaterial(true);
          mostrarDialogoMaterial();
          ControleCards.exibirCards(
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            VISIBLE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE);
        } else {
          ControleCards.exibirCards(
            GONE,
            GONE,
            GONE,
            GONE,
            VISIBLE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE);
        }
      } else if (atendimento.getMovimentaEstoqueAtendimento() && !atendimento
        .getRegraMovimentacao()
        .getMovimentaEquipamentoCliente()
        .equalsIgnoreCase(NAO.name())) {
        if (atendimento
          .getRegraMovimentacao()
          .getMovimentaEquipamentoCliente()
          .equalsIgnoreCase(SIM.name())) {
          dadosFechamento.setMovimentaEquipamentoCliente(true);
          movimentandoEquipamentoCliente = true;
          abrirDialogoEquipamentoCliente();
          ControleCards.exibirCards(
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            VISIBLE,
            GONE,
            GONE,
            GONE,
            GONE);
        } else {
          ControleCards.exibirCards(
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            VISIBLE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE);
        }
      } else {
        if(etapas.getSerialVenda()) {
          ControleCards.exibirCard(ControleCards.Card.SerialMacFechamentoCard.getIndice());
        } else {
          ControleCards.exibirCard(ControleCards.Card.ObservacaoFechamento.getIndice());
        }
      }
    }
  }

  /**
   * Back from the material list goes to the equipment step while stock moves and the equipment
   * rule is not NAO; otherwise to the first step.
   */
  @OnClick(R.id.voltar_material)
  public void voltarMaterialEvent() {
    if (atendimento.getMovimentaEstoqueAtendimento()) {
      if (!atendimento
        .getRegraMovimentacao()
        .getMovimentaEquipamento()
        .equalsIgnoreCase(NAO.name())) {
        exibirEtapaEquipamento();
      } else {
        exibirEtapaInicial();
      }
    } else {
      exibirEtapaInicial();
    }
  }

  /**
   * Requires at least one material unless the atendimento has a DocEntry. It then goes to customer
   * equipment when that rule is not NAO, or to serial/MAC or observation. When the atendimento
   * moves no stock, it shows a notice and skips to serial/MAC or observation.
   */
  @OnClick(R.id.avancar_material)
  public void avancarMaterialEvent() {
    if (atendimento.getMovimentaEstoqueAtendimento()) {
      if (materiaisMovimentados.size() < 1 && atendimento.getDocEntry() == null) {
        Functions.alertInfor(
          findViewById(R.id.drawer),
          getString(R.string.movimentacao_material_alert));
      } else if (atendimento.getMovimentaEstoqueAtendimento()
        && !atendimento
         .getRegraMovimentacao()
         .getMovimentaEquipamentoCliente()
         .equalsIgnoreCase(NAO.name())) {
        if (atendimento
         .getRegraMovimentacao()
         .getMovimentaEquipamentoCliente()
         .equalsIgnoreCase(SIM.name())) {
          dadosFechamento.setMovimentaEquipamentoCliente(true);
          movimentandoEquipamentoCliente = true;
          abrirDialogoEquipamentoCliente();
          ControleCards.exibirCards(
           GONE,
           GONE,
           GONE,
           GONE,
           GONE,
           GONE,
           GONE,
           VISIBLE,
           GONE,
           GONE,
           GONE,
           GONE);
        } else {
          ControleCards.exibirCards(
           GONE,
           GONE,
           GONE,
           GONE,
           GONE,
           GONE,
           VISIBLE,
           GONE,
           GONE,
           GONE,
           GONE,
           GONE);
         }
      } else {
        if(etapas.getSerialVenda()) {
          ControleCards.exibirCard(ControleCards.Card.SerialMacFechamentoCard.getIndice());
        } else {
          ControleCards.exibirCard(ControleCards.Card.ObservacaoFechamento.getIndice());
        }
      }
    } else {
      Functions.DialogPers(
        this,
        "Atendimento marcado para n\u00e3o movimentar estoque.",
        "Entendi");
      if(etapas.getSerialVenda()) {
        ControleCards.exibirCard(ControleCards.Card.SerialMacFechamentoCard.getIndice());
      } else {
        ControleCards.exibirCard(ControleCards.Card.ObservacaoFechamento.getIndice());
      }
    }
  }

  /**
   * Walks back to the last enabled movement step, checking customer equipment, then material, then
   * equipment. Only stock-moving closings react; for others atualizarTelaFechamento hides this
   * button.
   */
  @OnClick(R.id.voltarObservacaoFechamento)
  public void voltarObservacaoFechamentoEvent() {
    if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
      if (atendimento.getMovimentaEstoqueAtendimento()) {
        if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(NAO.name())) {
          exibirEtapaEquipamentoCliente();
        } else if (!atendimento
         .getRegraMovimentacao()
         .getMovimentaMaterial()
         .equalsIgnoreCase(NAO.name())) {
          exibirEtapaMaterial();
        } else if (!atendimento
         .getRegraMovimentacao()
         .getMovimentaEquipamento()
         .equalsIgnoreCase(NAO.name())) {
          exibirEtapaEquipamento();
        } else {
          exibirEtapaInicial();
        }
      } else {
        exibirEtapaInicial();
      }
    }
  }

  /**
   * A non-blank observation is required and saved. Next comes the billing services card when
   * Functions.hasExibeCobranca allows it; otherwise the preview for stock-moving closings, the
   * photo card when required photos are not all sent, or the preview.
   */
  @OnClick(R.id.avancarObservacaoFechamento)
  public void avancarObservacaoFechamentoEvent() {
    if (!obsFechamentoInsCon.getText().toString().trim().equals("")) {
      dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
      salvarDadosFechamento();

      if(Functions.hasExibeCobranca(fechamentoSelecionado, atendimento)) {
        ControleCards.exibirCard(ControleCards.Card.ServicoCobrancaCard.getIndice());
      }
      else if(FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
        atualizarPreview();
        ControleCards.exibirCards(
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          VISIBLE,
          GONE,
          GONE);
      } else if (!etapas.getAnexarImagem() && fechamentoSelecionado.getImagensConclusaoVisita()) {
        tirandoFoto = true;
        ControleCards.exibirCards(
          GONE,
          VISIBLE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE);
      } else {
        atualizarPreview();
        ControleCards.exibirCards(
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          VISIBLE,
          GONE,
          GONE);
      }

    } else {
      Functions.alertInfor(
        findViewById(R.id.drawer),
        getString(R.string.deve_fornecer_observacao));
    }
  }

  /**
   * Stores the chosen service ids on DadosFechamento without saving; montarDadosFechamento saves
   * them and uses them to decide billing. It then routes the same way as the observation step.
   */
  @OnClick(R.id.avancarServico)
  public void avancarServicoEvent() {
    List<Long> servicosIds = new ArrayList<>();

    for(Servico servico : servicosEscolhidos ) {
      servicosIds.add(servico.getIdServico());
    }

    dadosFechamento.setServicosIds(servicosIds);

    if(FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
      atualizarPreview();
      ControleCards.exibirCards(
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        VISIBLE,
        GONE,
        GONE);
    } else if (!etapas.getAnexarImagem() && fechamentoSelecionado.getImagensConclusaoVisita()) {
      tirandoFoto = true;
      ControleCards.exibirCards(
        GONE,
        VISIBLE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE);
    } else {
      atualizarPreview();
      ControleCards.exibirCards(
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        VISIBLE,
        GONE,
        GONE);
    }
  }

  @OnClick(R.id.voltarServico)
  public void voltarServicoEvent() {
    ControleCards.exibirCard(ControleCards.Card.ObservacaoFechamento.getIndice());
  }

  /**
   * The selection dialog edits servicosEscolhidos and servicosDisponiveis in place, and
   * avancarServicoEvent reads the result from them.
   */
  @OnClick(R.id.adicionarServico)
  public void adicionarServicoEvent() {
    ServicoSelecaoUtil.abrirSelecaoServico(
      this,
      fechamentoSelecionado,
      servicosDisponiveis,
      servicosEscolhidos,
      servicosLista
    );
  }

  /**
   * Stock-moving closings go back to serial/MAC or observation. Others go to photos while they are
   * not all sent, and otherwise to serial/MAC or observation.
   */
  @OnClick(R.id.voltarPreviewFechamento)
  public void voltarPreviewFechamentoEvent() {
    if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
      if(etapas.getSerialVenda()) {
        ControleCards.exibirCard(ControleCards.Card.SerialMacFechamentoCard.getIndice());
      } else {
        ControleCards.exibirCard(ControleCards.Card.ObservacaoFechamento.getIndice());
      }
    } else {
      if (!etapas.getAnexarImagem()) {
        tirandoFoto = true;
        ControleCards.exibirCards(
          GONE,
          VISIBLE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE);
      } else {
        if(etapas.getSerialVenda()) {
          ControleCards.exibirCard(ControleCards.Card.SerialMacFechamentoCard.getIndice());
        } else {
          ControleCards.exibirCard(ControleCards.Card.ObservacaoFechamento.getIndice());
        }
      }
    }
  }

  /**
   * Asks for confirmation in a dialog that cannot be dismissed by tapping outside; confirm starts
   * building and sending the closing, and cancel does nothing.
   */
  @OnClick(R.id.avancarPreviewFechamento)
  public void avancarPreviewFechamentoEvent() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setCancelable(false);
    builder.setTitle(getString(R.string.confirmar_dados));
    builder
     .setMessage(getString(R.string.confrimar_dados_fechamento))
     .setPositiveButton(getString(R.string.confirmar), this::confirmarFinalizacao)
     .setNegativeButton(getString(R.string.cancelar), (dialog,whichButton) -> {});

    builder.create().show();
  }

  private void confirmarFinalizacao(DialogInterface dialog, int which) {
    iniciarFinalizacao();
  }

  @OnClick(R.id.assinarNovamente)
  public void assinarNovamenteEvent() {
    if (!assinaturaAtiva) {
      AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
    }
  }
  
  /**
   * Uploading the signature needs a captured signature file; without one the technician only gets
   * an alert.
   */
  @OnClick(R.id.finalizarAtendimento)
  public void finalizarAtendimentoEvent() {
    if(assinado) {
      dialogAnexarAssinatura.show();
      SapDispatcher.enviarAssinatura(this, login, atendimento, arquivoAssinatura);
    } else {
      Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.deve_assinar_finalizar_atendimento));
    }
  }

  /**
   * Needs a picked suggestion and non-blank field text. The equipment is read again from the
   * technician's stock by product code; if it is not found nothing is added.
   * Functions.validaMovimentacaoEquipamento decides if it may join the moved list, given whether
   * repeats of one equipment type are allowed. An accepted item leaves the suggestions. The list
   * view is refreshed in every case.
   */
  @OnClick(R.id.adicionaEquipamento)
  public void adicionaEquipamentoEvent() {
    if (equipamentoTecnicoSelecionado == null || equipamentosAutoComplete.getText().toString().trim().equals("")) {
      Functions.alertInfor(
        findViewById(R.id.drawer),
        getString(R.string.voce_deve_selecionar_equipamento_primeiro));
    } else {
      Long selecionado = equipamentoTecnicoSelecionado.getCodProduto();
      Equipamento equipamento = EquipamentoRepository.buscarDoTecnico(login.getCodTecnico(), selecionado);
      if(equipamento != null) {
        boolean permiteVariasMovMesmoTipoEquip = atendimento.getRegraMovimentacao().isPermiteVariasMovMesmoTipoEquip();
        boolean permitido = Functions.validaMovimentacaoEquipamento(equipamento, equipamentosMovimentados, permiteVariasMovMesmoTipoEquip, login.getIntegraSap());
        if (permitido) {
          equipamentosMovimentados.add(equipamento);
          removerEquipamentoTecnico(equipamentoTecnicoSelecionado);
        } else {
          if (!permiteVariasMovMesmoTipoEquip) {
            Functions.DialogPers(this, this.getString(R.string.nao_permitido_mov_equipamento_tipo), this.getString(R.string.btn_ok));
          }
        }
      }

      ((EquipamentosListaAdapter) Objects.requireNonNull(equipamentosLista.getAdapter())).atualizarLista(equipamentosMovimentados);
      Objects.requireNonNull(equipamentosLista.getAdapter()).notifyDataSetChanged();
    }
  }

  @OnClick(R.id.selecionarMaterial)
  public void selecionarMaterialEvent() {
    SelecaoMaterialUtil.abrirSelecaoMaterial(this, atendimento.getFilialSapTecnico());
  }

  /**
   * The flag must be set before the reader opens so onActivityResult handles the COD_BARRAS result
   * as a MAC scan.
   */
  @OnClick(R.id.abrirLeitorMovEquip)
  public void abrirLeitorMovEquipEvent() {
    lendoCodigoBarras = true;
    LeitorCodigoBarras.iniciarLeitura(this);
  }

  // Escolha do tipo e da origem da imagem
  private void abrirDialogoSelecaoImagem() {
    final Dialog imageDialog = new Dialog(this);
    View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_selecionar_imagem, null);
    RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.radioGroup);

    List<RadioButton> radioButtons = new ArrayList<>();
    for (String tipo : tiposImagens) {
      RadioButton radioButton = new RadioButton(this);
      if (fechamentoSelecionado.getImagensFechamento() != null &&
            fechamentoSelecionado.getImagensFechamento().size() > 0) {
        if (fechamentoSelecionado.getImagensFechamento().contains(tipo)) {
          radioButton.setText(String.format("%s (*OBRIGAT\u00d3RIO)", tipo));
        } else {
          radioButton.setText(tipo);
        }
      } else {
        radioButton.setText(tipo);
      }

      radioGroup.addView(radioButton);
      radioButtons.add(radioButton);
    }

    dialogView.findViewById(R.id.galeria)
      .setOnClickListener(view -> abrirGaleria(radioButtons, radioGroup, imageDialog, view));

    dialogView.findViewById(R.id.tirarFoto)
      .setOnClickListener(view -> tirarFotoSelecionada(radioButtons, radioGroup, imageDialog, view));

    dialogView.findViewById(R.id.cancelar)
      .setOnClickListener(v -> imageDialog.dismiss());

    imageDialog.setContentView(dialogView);

    if (imageDialog.getWindow() == null) {
      throw new AssertionError();
    }
    imageDialog
      .getWindow()
      .setBackgroundDrawable(
        getResources().getDrawable(R.drawable.cinza_translucido));
    Display display = getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);

    imageDialog.getWindow().setLayout(size.x, size.y);
    imageDialog.show();
  }

  /**
   * Uses the checked type, without the required mark and with blank text replaced by PADRAO, and
   * stores it in tipoImagem because the gallery result does not carry it. It then opens a chooser
   * offering both content and picker sources. With no type checked it only shows an alert.
   */
  private void abrirGaleria(List radioButtons, RadioGroup radioGroup, Dialog imageDialog, View v) {
    String texto = "PADRAO";
    boolean ok = false;
    for (RadioButton temp : (List<RadioButton>) radioButtons) {
      if (radioGroup.getCheckedRadioButtonId() == temp.getId()) {
        texto = temp.getText().toString().replace(" (*OBRIGAT\u00d3RIO)", "");
        ok = true;
        break;
      }
    }

    if (ok) {
      tipoImagem = texto.trim().equals("") ? "PADRAO" : texto.trim();

      Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
      getIntent.setType("image/*");
      Intent pickIntent =
        new Intent(
          Intent.ACTION_PICK,
          MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

      pickIntent.setType("image/*");
      Intent chooserIntent =
        Intent.createChooser(
          getIntent,
          getString(R.string.selecione_imagem));
      chooserIntent.putExtra(
        Intent.EXTRA_INITIAL_INTENTS,
        new Intent[] { pickIntent });
      startActivityForResult(
        Intent.createChooser(
          chooserIntent,
          getString(R.string.selecione_imagem)),
        GALERIA.getValor());
      imageDialog.dismiss();
    } else {
      Functions.alertInfor(
          radioGroup,
          getString(R.string.deve_selecionar_tipo_foto));
    }
  }

  /**
   * Same type selection as the gallery handler, but passes the type straight to the camera
   * capture.
   */
  private void tirarFotoSelecionada(List radioButtons, RadioGroup radioGroup, Dialog imageDialog, View v) {
    String texto = "PADRAO";
    boolean ok = false;
    for (RadioButton temp : (List<RadioButton>) radioButtons) {
      if (radioGroup.getCheckedRadioButtonId() == temp.getId()) {
        texto = temp.getText().toString().replace(" (*OBRIGAT\u00d3RIO)", "");
        ok = true;
        break;
      }
    }

    if (ok) {
      tirarFotoComCamera(texto.trim().equals("") ? "PADRAO" : texto.trim());
      imageDialog.dismiss();
    } else {
      Functions.alertInfor(
          radioGroup,
          getString(R.string.deve_selecionar_tipo_foto));
    }
  }

  /**
   * The selection dialog opens only when PermissaoUtil reports the needed permissions as granted.
   */
  @OnClick(R.id.addImageDocumento)
  public void addImageDocumentoEvent(View view) {
    boolean abrirDialogo = PermissaoUtil.verificarPermissoes(this, this);
    if(abrirDialogo) {
      abrirDialogoSelecaoImagem();
    }
  }

  /**
   * Reads the type label and sent icon from imagens at the given index and inserts the view at
   * grid position quantidadeImagens. Callers pass index equal to quantidadeImagens and increment
   * the counter afterwards, keeping grid children and imagens aligned.
   */
  private void adicionarPreviewImagem(Bitmap fotoDocumento, int index) {
    View temp = LayoutInflater.from(this).inflate(R.layout.preview_imagem, null);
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
    temp.setOnClickListener(this::onPreviewImagemClick);

    gridImagens.addView(temp, quantidadeImagens);
  }

  /**
   * The clicked view's position among the grid children is its index in imagens, because both
   * lists are kept in the same order.
   */
  private void onPreviewImagemClick(View v) {
    int i;
    for(i = 0; i < gridImagens.getChildCount(); i++) {
      if(gridImagens.getChildAt(i).equals(v)) {
        break;
      }
    }

    abrirPreviewImagem(i);
  }

  /**
   * The title shows a 1-based number; for example, position 0 of type X reads "Imagem X: 1". The
   * file is decoded at full size and then scaled to 380 by 350.
   */
  private void abrirPreviewImagem(int posicao) {
    FotoFechamento fotoFechamentoTemp = imagens.get(posicao);

    final Dialog imageDialog = new Dialog(this);
    View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_preview_imagem, null);

    TextView titulo = dialogView.findViewById(R.id.titulo);
    titulo.setText(String.format("Imagem %s: %s", fotoFechamentoTemp.getTipo(), posicao + 1));

    Button voltar = dialogView.findViewById(R.id.voltar);
    voltar.setOnClickListener(v1 -> imageDialog.dismiss());

    Button excluir = dialogView.findViewById(R.id.excluir);
    excluir.setOnClickListener(view -> excluirImagem(posicao, imageDialog, view));

    ImageView image = dialogView.findViewById(R.id.imagem);

    Bitmap compress = BitmapFactory.decodeFile(fotoFechamentoTemp.getArquivo().getAbsolutePath());
    compress = Bitmap.createScaledBitmap(compress, 380, 350, true);
    image.setImageBitmap(compress);

    imageDialog.setContentView(dialogView);

    if (imageDialog.getWindow() == null) {
      throw new AssertionError();
    }
    imageDialog
          .getWindow()
          .setBackgroundDrawable(
            getResources().getDrawable(R.drawable.cinza_translucido));
    Display display = getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);

    imageDialog.getWindow().setLayout(size.x, size.y);
    imageDialog.show();
  }

  /**
   * Removes the first saved entry with the same absolute path and the first stored type equal to
   * this photo's type, then the grid view and the imagens entry at the position. Type counts stay
   * right: with types [A, B, A], deleting either A photo leaves one A. The counter drops by one,
   * the add button reappears, and the dialog always closes.
   */
  private void excluirImagem (int posicao, Dialog imageDialog, View v1) {
    if(imagens.size() > 0) {
      int index = 0;
      boolean exclui = false;
      String imagemExcluir = imagens.get(posicao).getArquivo().getAbsolutePath();
      for(ImagemSalva temp : imagensSalvas.getImagens()) {
        if(temp.getCaminho().equals(imagemExcluir)) {
          exclui = true;
          break;
        }
        index++;
      }

      if(exclui) {
        imagensSalvas.getImagens().remove(index);
      }

      index = 0;
      exclui = false;
      String tipo = imagens.get(posicao).getTipo();
      for(String temp : tiposImagensSalvos) {
        if(temp.equals(tipo)) {
          exclui = true;
          break;
        }
        index++;
      }

      if(exclui) {
        tiposImagensSalvos.remove(index);
      }

      salvarImagensSalvas();

      gridImagens.removeViewAt(posicao);
      imagens.remove(posicao);
      quantidadeImagens--;
      addImageDocumento.setVisibility(View.VISIBLE);
    }


    imageDialog.dismiss();
  }

  /**
   * Shows the progress dialog first and builds the data in a later main-thread message, so the
   * dialog can be drawn before the work starts.
   */
  private void iniciarFinalizacao() {
    dialogPreviewFechamento.show();
    new Handler().post(this::montarDadosFechamento);
  }

  /**
   * Fills DadosFechamento from the atendimento, the login, the start time and the chosen closing,
   * adds stock movements and the justification text, saves it and marks the closing confirmed. It
   * then opens the signature step when the closing requires one, or sends right away.
   */
  private void montarDadosFechamento() {
    if (dadosFechamento == null) {
      dadosFechamento = new DadosFechamento(
        atendimento.getCodAtendimento(),
        atendimento.getIdEmpresa());
    }

    dadosFechamento.setIdFilialSap(atendimento.getIdFilialSap());
    dadosFechamento.setCentroDeCusto(atendimento.getEnderecoContrato().getCentroDeCusto());
    dadosFechamento.setInicioAtividade(DataUtil.formatarDataEnvio(statusTecnico.getInicioAtividade()));
    dadosFechamento.setCodTecnico(login.getCodTecnico());
    dadosFechamento.setCodFechamento(fechamentoSelecionado.getCodFechamento());

    // A closing that bills visits bills always when it is unsolved and the atendimento emits
    // unproductive-visit billing; otherwise only when services were chosen. For example, a solved
    // closing with two services gives S, and with none gives N. Closings without visit billing
    // give N.
    if (fechamentoSelecionado != null &&
          fechamentoSelecionado.getGeraCobrancaVisita()) {
      if (!fechamentoSelecionado.isSolucionado() &&
            atendimento.isEmiteCobrancaVisitaImprodutiva()) {
        dadosFechamento.setGeraCobranca("S");
      } else {
        dadosFechamento.setGeraCobranca(dadosFechamento.getServicosIds() != null &&
                dadosFechamento.getServicosIds().size() > 0 ? "S" : "N");
      }
    } else {
      dadosFechamento.setGeraCobranca("N");
    }

    // Movimentações de estoque
    if (FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
      // With integraSap the full Material objects are stored; otherwise only code and quantity
      // pairs, as MovimentacaoMaterial.
      if (dadosFechamento.isMovimentaMaterial() &&!materiaisMovimentados.isEmpty()) {
        if (login.getIntegraSap()) {
          if(dadosFechamento.isMovimentaMaterial()) {
            dadosFechamento.setMateriais(materiaisMovimentados);
          }
        } else {
          List<MovimentacaoMaterial> movimentacaoMaterials = new ArrayList<>();
          for (Material mat : materiaisMovimentados) {
            movimentacaoMaterials.add(new MovimentacaoMaterial(mat.getCodMaterial(),
                mat.getQuantidadeMaterial()));
          }

          dadosFechamento.setMovimentacaoMateriais(movimentacaoMaterials);
        }
        dadosFechamento.setMovimentaMaterial(true);
      } else {
        dadosFechamento.setMovimentaMaterial(false);
      }

      // The equipment flag ends true only when movement was chosen and at least one item was
      // added; the payload form follows the same integraSap split as materials.
      if (dadosFechamento.isMovimentaEquipamento() && !equipamentosMovimentados.isEmpty()) {
        if (login.getIntegraSap()) {
          dadosFechamento.setEquipamentos(equipamentosMovimentados);
        } else {
          List<MovimentacaoEquipamento> movimentacaoEquipamentos = new ArrayList<>();
          for (Equipamento equi : equipamentosMovimentados) {
            movimentacaoEquipamentos.add(new MovimentacaoEquipamento(equi.getCodProduto()));
          }
          dadosFechamento.setMovimentacaoEquipamentos(movimentacaoEquipamentos);
        }
        dadosFechamento.setMovimentaEquipamento(true);
      } else {
        dadosFechamento.setMovimentaEquipamento(false);
      }

      // Se movimentar equipamentos do cliente
      if (dadosFechamento.isMovimentaEquipamentoCliente() &&
            !equipamentosClienteAdicionados.isEmpty()) {
        if (login.getIntegraSap()) {
          dadosFechamento.setEquipamentosCliente(equipamentosClienteAdicionados);
        } else {
          List<MovimentacaoEquipamento> movimentacaoEquipamentosCliente = new ArrayList<>();
          for (Equipamento equi : equipamentosClienteAdicionados) {
            if (equi.getIdItemCatalogo() != null && equi.getIdProduto() != null) {
              movimentacaoEquipamentosCliente.add(new MovimentacaoEquipamento(
                equi.getMac(),
                equi.getValorCusto(),
                equi.getIdProduto(),
                equi.getIdItemCatalogo()));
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

    // Observacao
    dadosFechamento.setObservacaoTecnico(obsFechamentoInsCon.getText().toString());
    // Serial e Mac
    dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());

    // Reagendamento: registra o motivo na justificativa e na observacao
    if (FechamentoRegras.isReagendamento(fechamentoSelecionado)) {
      String justificativa = "";
      if (atendimento.getJustificativaReagendamento() != null &&
            !atendimento.getJustificativaReagendamento().equals("")) {
        justificativa = atendimento.getJustificativaReagendamento();
      }
      justificativa = String.format(MOTIVO_REAGENDAMENTO.getValor(), justificativa,
            fechamentoSelecionado.getDescricaoFechamento());
      dadosFechamento.setJustificativa(justificativa);

      String observacao = "";
      if (atendimento.getObservacao() != null) {
        observacao = atendimento.getObservacao();
      }

      observacao = String.format(MOTIVO_REAGENDAMENTO.getValor(), observacao,
            fechamentoSelecionado.getDescricaoFechamento());

      dadosFechamento.setJustificativa(justificativa);
      dadosFechamento.setJustificativa(justificativa);
      dadosFechamento.setObservacao(observacao);
      dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
    } else if (FechamentoRegras.isAtendimentoRealizado(
          fechamentoSelecionado)) {
      // For a realized atendimento, the justification template gets the earlier justification and
      // the technician's name, and the observation is the typed text.
      String justificativa = "";
      if (atendimento.getJustificativaReagendamento() != null &&
            !atendimento.getJustificativaReagendamento().equals("")) {
        justificativa = atendimento.getJustificativaReagendamento();
      }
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

    dadosFechamento.setObservacaoTecnico(obsFechamentoInsCon.getText().toString());
    dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());

    // Serial equipment and wifi credentials are copied only when the atendimento has them, so
    // existing values on DadosFechamento are not replaced by null.
    if(atendimento.getSerialEquipamento() != null) {
      dadosFechamento.setSerialEquipamento(atendimento.getSerialEquipamento());
    }

    if(atendimento.getWifiUsuario() != null) {
      dadosFechamento.setWifiUsuario(atendimento.getWifiUsuario());
    }

    if(atendimento.getWifiSenha() != null) {
      dadosFechamento.setWifiSenha(atendimento.getWifiSenha());
    }

    salvarDadosFechamento();
    // From here the closing counts as confirmed: atualizarTelaFechamento and configurarFechamentos
    // lock the closing type and go to signature or preview.
    etapas.setFechamento(true);
    tipoFechamento.setEnabled(false);
    salvarEtapas();

    dialogPreviewFechamento.dismiss();

    // Tem assinatura
    if (fechamentoSelecionado.getAssinaturaDigitalObrigatoria()) {
      if(!assinaturaAtiva && !assinado) {
        AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
      }

      ControleCards.exibirCards(
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        VISIBLE,
        GONE);
    } else if (!FechamentoRegras.permiteMovimentacao(fechamentoSelecionado)) {
      // Nao tem assinatura e nao esta movimentando estoque:
      // segue o preview simples
      if (fechamentoSelecionado.getAssinaturaDigitalObrigatoria()) {
        if(!assinaturaAtiva && !assinado) {
          AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
        }

        ControleCards.exibirCards(
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          VISIBLE,
          GONE);
      } else {
        enviarFechamento();
      }
    } else {
      enviarFechamento();
    }
  }

  /**
   * Shows the sending dialog and delegates to SapDispatcher; getDialogFechamento exposes
   * the dialog to other code.
   */
  private void enviarFechamento() {
    dialogFechamento.show();

    SapDispatcher.enviarFechamento(this, login, dadosFechamento);
  }

  /**
   * Puts an equipment back among the technician's suggestions after it leaves the moved list.
   */
  private void adicionarEquipamentoTecnico(Equipamento equipamento) {
    adapterEquipamentoTecnico.add(equipamento);
  }

  /**
   * Finds the moved item with the same product code, removes it at that index, and returns it to
   * the suggestions; the list view is refreshed even for a null argument.
   */
  public void removerEquipamento(Equipamento equipamento) {
    if (equipamento != null) {
      int index = 0;
      for (index = 0; index < equipamentosMovimentados.size(); index++) {
        if (equipamentosMovimentados.get(index).getCodProduto().longValue() ==
                equipamento.getCodProduto().longValue()) {
          break;
        }
      }
      equipamentosMovimentados.remove(index);

      adicionarEquipamentoTecnico(equipamento);
    }

    ((EquipamentosListaAdapter) Objects.requireNonNull(equipamentosLista.getAdapter())).atualizarLista(equipamentosMovimentados);
    Objects.requireNonNull(equipamentosLista.getAdapter()).notifyDataSetChanged();
  }

  /**
   * Clearing the text also makes adicionaEquipamentoEvent demand a new pick before adding again.
   */
  private void removerEquipamentoTecnico(Equipamento equipamento) {
    adapterEquipamentoTecnico.remove(equipamento);
    equipamentosAutoComplete.setText("");
  }

  /**
   * Removes the first moved material with the same material code, then refreshes the material list
   * view.
   */
  public void removerMaterial(Material material) {
    if (material != null) {
      int index = 0;
      for (index = 0; index < materiaisMovimentados.size(); index++) {
        if (materiaisMovimentados.get(index).getCodMaterial().longValue() ==
              material.getCodMaterial().longValue()) {
          break;
        }
      }
      materiaisMovimentados.remove(index);
    }

    ((MateriaisListaAdapter) Objects.requireNonNull(materiaisLista.getAdapter())).atualizarLista(materiaisMovimentados);
    Objects.requireNonNull(materiaisLista.getAdapter()).notifyDataSetChanged();
  }

  /**
   * Runs only when some app can handle image capture. The file is created for the type and
   * contract and shared through a FileProvider URI, whose authority comes from the PROVIDER
   * template and the package name. The photo and its type are appended before launching, so when
   * the result returns index quantidadeImagens points at them.
   */
  private void tirarFotoComCamera(String tipo) {
    tirandoFoto = true;

    Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    if (pictureIntent.resolveActivity(getPackageManager()) != null) {
      File photoFile = null;
      try {
        photoFile = ImagemUtil
            .criarArquivoImagem(this, tipo, atendimento.getCodContrato());
      } catch (IOException ex) {
        ex.printStackTrace();
      }
      // Continue only if the File was successfully created
      if (photoFile != null) {
        Uri photoURI = FileProvider.getUriForFile(
            getApplicationContext(),
            String.format(PROVIDER.getValor(), getApplicationContext().getPackageName()),
            photoFile);

        pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

        imagens.add(new FotoFechamento(photoFile, tipo));
        tiposImagensSalvos.add(tipo);
        startActivityForResult(pictureIntent, FOTO.getValor());
      }
    }
  }
  
  /**
   * A COD_BARRAS result while scanning is treated as a MAC: colons are removed and exactly 12
   * characters are required, so "AA:BB:CC:DD:EE:FF" becomes AABBCCDDEEFF. Camera and gallery
   * results add a thumbnail and save the path; a cancelled or failed camera capture removes its
   * pending entry. Every result other than a barcode scan ends with only the second card
   * visible.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    super.onActivityResult(requestCode, resultCode, resultData);
    try {
      if(requestCode == COD_BARRAS.getValor() && lendoCodigoBarras) {
        IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, resultData);
        if(intentResult != null && intentResult.getContents() != null) {
          String macAddress = intentResult.getContents().replace(":","");
          if(macAddress.length() == 12) {
            MacAddressHelper.buscarPorMac(this, macAddress);
          } else {
            Toast.makeText(this, "MAC inv\u00e1lido, tente novamente!", Toast.LENGTH_LONG).show();
          }
        }
        lendoCodigoBarras = false;
      }
      else if(!movimentandoEquipamentoCliente && !lendoCodigoBarras) {
        tirandoFoto = true;
      }

      if (resultCode == Activity.RESULT_OK) {
        if (requestCode == FOTO.getValor()) {
          File foto = imagens.get(quantidadeImagens).getArquivo();
          String caminho = foto.getAbsolutePath();

          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inSampleSize = 4;

          Bitmap image = BitmapFactory.decodeFile(caminho, options);
          Bitmap compressed = Bitmap.createScaledBitmap(image, 80,  80,true);
          adicionarPreviewImagem(compressed, quantidadeImagens);
          quantidadeImagens++;

          if (quantidadeImagens >= limiteImagens) {
            addImageDocumento.setVisibility(View.GONE);
          }
          imagensSalvas.getImagens().add(new ImagemSalva(foto));
          salvarImagensSalvas();
        }

        // The gallery image is copied to a temporary file, then to a new file named for the chosen
        // type, which is the file kept and previewed.
        if (requestCode == GALERIA.getValor()) {
          File imagemTemp = ImagemUtil.copiarImagemGaleria(
                this,
                resultData.getData(),
                tipoImagem,
                atendimento.getCodContrato());

          if (imagemTemp != null) {
            tipoImagem = tipoImagem != null && !tipoImagem.trim().equals("") ? tipoImagem : "PADRAO";
            File imagemDst = ImagemUtil.criarArquivoImagem(
                this,
                tipoImagem,
                atendimento.getCodContrato());
            ImagemUtil.copiarArquivo(imagemTemp,imagemDst);
            imagens.add(new FotoFechamento(imagemDst, tipoImagem));
            tiposImagensSalvos.add(tipoImagem);

            String caminho = imagemDst.getAbsolutePath();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;

            Bitmap image = BitmapFactory.decodeFile(caminho, options);
            Bitmap compressed = Bitmap.createScaledBitmap(image, 80,  80,true);
            adicionarPreviewImagem(compressed, quantidadeImagens);
            quantidadeImagens++;

            if (quantidadeImagens >= limiteImagens) {
              addImageDocumento.setVisibility(View.GONE);
            }
            imagensSalvas.getImagens().add(new ImagemSalva(imagemDst));
            salvarImagensSalvas();
          }
        }
      } else {
        // A camera capture that did not return OK drops the entry added before launching, found at
        // index quantidadeImagens.
        if (requestCode == FOTO.getValor()) {
          imagens.remove(quantidadeImagens);
          tiposImagensSalvos.remove(quantidadeImagens);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      // The same cleanup runs when processing the result throws, so imagens and tiposImagensSalvos
      // stay aligned with the grid.
      if (requestCode == FOTO.getValor() && imagens.size() > quantidadeImagens) {
        imagens.remove(quantidadeImagens);
        tiposImagensSalvos.remove(quantidadeImagens);
      }
    }

    if (requestCode != COD_BARRAS.getValor()) {
      ControleCards.exibirCards(
        GONE,
        VISIBLE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE);
    }
  }

  public void salvarEtapas() {
    EtapasRepository.salvar(etapas);
  }

  public void salvarDadosFechamento() {
    DadosFechamentoRepository.salvar(dadosFechamento);
  }

  @OnClick(R.id.visualizarOSAssinada)
  public void visualizarOSEvent() {
    VisualizacaoOsUtil.visualizarOs(this, login, atendimento);
  }

  @OnClick(R.id.fechar)
  public void fecharEvent() {
    // Hands the atendimento and login to Functions.atualizaAtendimentos.
    Functions.atualizaAtendimentos(this, atendimento, login);
  }

  public void salvarAtendimento() {
    AtendimentoRepository.salvar(atendimento);
  }

  @BindView(R.id.provisionarEquipamento) Button provisionarEquipamento;

  /**
   * Asks before provisioning: yes opens the provisioning fragment, and no records the refusal in
   * Etapas, which is written on the next salvarEtapas call.
   */
  @OnClick(R.id.provisionarEquipamento)
  public void provisionarEquipamentoEvent() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setCancelable(false);
     builder.setTitle(R.string.atencao);
     builder.setMessage(R.string.voce_deseja_realizar_provisionamento)
           .setPositiveButton(R.string.sim, this::provisionar)
           .setNegativeButton(R.string.n_o, this::recusarProvisionamento);

     AlertDialog alerta = builder.create();
     alerta.show();
  }

  /**
   * The fragment gets the contract, the wifi credentials, the selected supplier's equipment type,
   * the supplier list, the chosen ONU model and whether model choice is enabled. It needs
   * fornecedorSelecionado, which configurarFechamentos or selecionarFornecedor set.
   */
  private void provisionar(DialogInterface dialog, int which) {
    RealizaProvisionamento realizaProvisionamento = RealizaProvisionamento.newInstance(
            this,
            atendimento.getCodAtendimento(),
            atendimento.getNomeCliente(),
            atendimento.getWifiUsuario(),
            atendimento.getWifiSenha(),
            true,
            fornecedorSelecionado.getTipoEquipamento(),
            atendimento.getFornecedorEquipamentos(),
            atendimento.getCodContrato(),
            atendimento.getEnderecoContrato().getIdCidade(),
            null, modeloOnuSelecionado, modeloOnuHabilitado);

    realizaProvisionamento.show(getSupportFragmentManager(), "");
  }

  private void recusarProvisionamento(DialogInterface dialog, int which) {
    etapas.setNaoProvisionado(true);
  }

  @OnClick(R.id.voltar_tem_movimentacao)
  public void voltarTemMovimentacaoEvent() {
    exibirEtapaInicial();
  }

  @OnClick(R.id.voltar_tem_movimentacao_material)
  public void voltarTemMovimentacaoMaterialEvent() {
    if (!atendimento
        .getRegraMovimentacao()
        .getMovimentaEquipamento()
        .equalsIgnoreCase(NAO.name())) {
      exibirEtapaEquipamento();
    } else {
      exibirEtapaInicial();
    }
  }

  /**
   * Yes opens the equipment list. No records that no equipment moves and follows the material
   * rule, then serial/MAC or observation. With nothing checked the step stays put, but the data is
   * still saved.
   */
  @OnClick(R.id.avancar_tem_movimentacao)
  public void avancarTemMovimentacaoEvent() {
    if (groupSimNao.getCheckedRadioButtonId() == simMov.getId()) {
      dadosFechamento.setMovimentaEquipamento(true);
      ControleCards.exibirCards(
        GONE,
        GONE,
        GONE,
        VISIBLE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE);
    } else if (groupSimNao.getCheckedRadioButtonId() == naoMov.getId()) {
      dadosFechamento.setMovimentaEquipamento(false);

      if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(NAO.name())) {
        if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(SIM.name())) {
          dadosFechamento.setMovimentaMaterial(true);
          mostrarDialogoMaterial();
          ControleCards.exibirCards(
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            VISIBLE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE);
        } else {
          ControleCards.exibirCards(
          GONE,
          GONE,
          GONE,
          GONE,
          VISIBLE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE,
          GONE);
        }
      } else {
        if(etapas.getSerialVenda()) {
          ControleCards.exibirCard(ControleCards.Card.SerialMacFechamentoCard.getIndice());
        } else {
          ControleCards.exibirCard(ControleCards.Card.ObservacaoFechamento.getIndice());
        }
      }
    }

    salvarDadosFechamento();
  }

  /**
   * Yes opens the material list and loads materials. No records that none move, then goes to
   * customer equipment when its rule is not NAO (SIM opens the list, OPCIONAL asks yes/no), or
   * otherwise to serial/MAC or observation.
   */
  @OnClick(R.id.avancar_tem_movimentacao_material)
  public void avancarTemMovimentacaoMaterialEvent() {
    if (groupSimNaoMaterial.getCheckedRadioButtonId() == simMovMaterial.getId()) {
      dadosFechamento.setMovimentaMaterial(true);
      mostrarDialogoMaterial();
      ControleCards.exibirCards(
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        VISIBLE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE);
    } else if (groupSimNaoMaterial.getCheckedRadioButtonId() == naoMovMaterial.getId()) {
      dadosFechamento.setMovimentaMaterial(false);

      if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(
            NAO.name())) {
        if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(
              SIM.name())) {
          dadosFechamento.setMovimentaEquipamentoCliente(true);
          movimentandoEquipamentoCliente = true;
          abrirDialogoEquipamentoCliente();
          ControleCards.exibirCards(
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            VISIBLE,
            GONE,
            GONE,
            GONE,
            GONE);
        } else {
          ControleCards.exibirCards(
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            VISIBLE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE);
        }
      } else {
        dadosFechamento.setMovimentaEquipamentoCliente(false);
        if(etapas.getSerialVenda()) {
          ControleCards.exibirCard(ControleCards.Card.SerialMacFechamentoCard.getIndice());
        } else {
          ControleCards.exibirCard(ControleCards.Card.ObservacaoFechamento.getIndice());
        }
      }
    }

    salvarDadosFechamento();
  }

  /**
   * A non-blank serial or MAC is required and saved. The photo card follows when required photos
   * are not all sent; otherwise the preview text is refreshed and the observation card shown.
   */
  @OnClick(R.id.avancarSerialMacFechamento)
  public void avancarSerialMacEvent() {
    if (!serialMacFechamentoInsCon.getText().toString().trim().equals("")) {
      dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
      salvarDadosFechamento();

      if (!etapas.getAnexarImagem() && fechamentoSelecionado.getImagensConclusaoVisita()) {
        tirandoFoto = true;
        ControleCards.exibirCard(ControleCards.Card.ImagensFechamento.getIndice());
      } else {
        atualizarPreview();
        ControleCards.exibirCard(ControleCards.Card.ObservacaoFechamento.getIndice());
      }
    } else {
      Functions.alertInfor(findViewById(R.id.drawer),
          getString(R.string.deve_fornecer_serial_ou_mac));
    }
  }

  /**
   * With equipment movement OPCIONAL, back goes to the photo card; otherwise to the first step.
   */
  @OnClick(R.id.voltarSerialMacFechamento)
  public void voltarSerialMacEvent() {
    if(atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(
          OPCIONAL.name())) {
      ControleCards.exibirCard(ControleCards.Card.ImagensFechamento.getIndice());
    } else {
      exibirEtapaInicial();
    }
  }

  /**
   * Returns to whichever equipment card matches the earlier choice: the list if movement was
   * chosen, the yes/no card if not.
   */
  private void exibirEtapaEquipamento() {
    if (dadosFechamento.isMovimentaEquipamento()) {
      ControleCards.exibirCards(
        GONE,
        GONE,
        GONE,
        VISIBLE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE);
    } else {
      ControleCards.exibirCards(
        GONE,
        GONE,
        VISIBLE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE);
    }
  }

  private void exibirEtapaMaterial() {
    if (dadosFechamento.isMovimentaMaterial()) {
      ControleCards.exibirCards(
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        VISIBLE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE);
    } else {
      ControleCards.exibirCards(
        GONE,
        GONE,
        GONE,
        GONE,
        VISIBLE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE);
    }
  }

  /**
   * First step: the photo card in photo mode when required photos are not all sent, otherwise the
   * first card.
   */
  private void exibirEtapaInicial() {
    if (fechamentoSelecionado.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
      tirandoFoto = true;
      ControleCards.exibirCards(
        GONE,
        VISIBLE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE);
    } else {
      ControleCards.exibirCards(
        VISIBLE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE);
    }
  }

  /**
   * Picks the first movement step whose rule is not NAO, checking equipment and then material: SIM
   * opens the list directly and OPCIONAL asks yes/no. With neither, or when the atendimento moves
   * no stock, it goes to serial/MAC or observation.
   */
  public void exibirProximaEtapaMovimentacao() {
    if (atendimento.getMovimentaEstoqueAtendimento()) {
      if (!atendimento
        .getRegraMovimentacao()
        .getMovimentaEquipamento()
        .equalsIgnoreCase(NAO.name())) {
        if (atendimento
          .getRegraMovimentacao()
          .getMovimentaEquipamento()
          .equalsIgnoreCase(SIM.name())) {
          dadosFechamento.setMovimentaEquipamento(true);
          ControleCards.exibirCards(
            GONE,
            GONE,
            GONE,
            VISIBLE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE);
        } else {
          ControleCards.exibirCards(
            GONE,
            GONE,
            VISIBLE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE,
            GONE);
        }
      } else {
        if (!atendimento
          .getRegraMovimentacao()
          .getMovimentaMaterial()
          .equalsIgnoreCase(NAO.name())) {
          if (atendimento
            .getRegraMovimentacao()
            .getMovimentaMaterial()
            .equalsIgnoreCase(SIM.name())) {
            dadosFechamento.setMovimentaMaterial(true);
            mostrarDialogoMaterial();
            ControleCards.exibirCards(
              GONE,
              GONE,
              GONE,
              GONE,
              GONE,
              VISIBLE,
              GONE,
              GONE,
              GONE,
              GONE,
              GONE,
              GONE);
          } else {
            ControleCards.exibirCards(
              GONE,
              GONE,
              GONE,
              GONE,
              VISIBLE,
              GONE,
              GONE,
              GONE,
              GONE,
              GONE,
              GONE,
              GONE);
          }
        } else {
          if(etapas.getSerialVenda()) {
            ControleCards.exibirCard(ControleCards.Card.SerialMacFechamentoCard.getIndice());
          } else {
            ControleCards.exibirCard(ControleCards.Card.ObservacaoFechamento.getIndice());
          }
        }
      }
    } else {
      Functions.DialogPers(
        this,
        "Atendimento marcado para n\u00e3o movimentar estoque.",
        "Entendi");
      if(etapas.getSerialVenda()) {
        ControleCards.exibirCard(ControleCards.Card.SerialMacFechamentoCard.getIndice());
      } else {
        ControleCards.exibirCard(ControleCards.Card.ObservacaoFechamento.getIndice());
      }
    }
  }

  /**
   * Only without integraSap are materials fetched, behind the loading dialog.
   */
  public void mostrarDialogoMaterial() {
    if (!login.getIntegraSap()) {
      dialogObtendoMaterial.show();
      SapDispatcher.buscarMateriais(this, login);
    }
  }

  /**
   * Any answer other than yes, including none checked, counts as no customer-equipment movement.
   */
  @OnClick(R.id.avancar_tem_movimentacao_equi_cliente)
  public void avancarTemMovimentacaoEquiClienteEvent() {
    if (groupSimNaoEquiCliente.getCheckedRadioButtonId() == simMovEquiCliente.getId()) {
      dadosFechamento.setMovimentaEquipamentoCliente(true);
      movimentandoEquipamentoCliente = true;
      abrirDialogoEquipamentoCliente();
      ControleCards.exibirCards(
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        VISIBLE,
        GONE,
        GONE,
        GONE,
        GONE);
    } else {
      dadosFechamento.setMovimentaEquipamentoCliente(false);
      if(etapas.getSerialVenda()) {
        ControleCards.exibirCard(ControleCards.Card.SerialMacFechamentoCard.getIndice());
      } else {
        ControleCards.exibirCard(ControleCards.Card.ObservacaoFechamento.getIndice());
      }
    }

    salvarDadosFechamento();
  }

  /**
   * Adds the spinner's selected equipment unless one with the same product code is already added,
   * and removes it from the spinner in either case.
   */
  @OnClick(R.id.adicionaEquipamentoCliente)
  public void adicionaEquipamentoClienteEvent() {
    equipamentoClienteSelecionado = (Equipamento) equipamentoCliente.getSelectedItem();
    if (equipamentoClienteSelecionado != null) {
      boolean add = true;
      for (Equipamento equ : equipamentosClienteAdicionados) {
        if (equ.getCodProduto().longValue() == equipamentoClienteSelecionado.getCodProduto().longValue()) {
          add = false;
          break;
        }
      }

      if (add) {
        equipamentosClienteAdicionados.add(equipamentoClienteSelecionado);
      }

      removerDaListaClienteAdapter(equipamentoClienteSelecionado);
      equipamentoClienteSelecionado = null;
      ((EquipamentoClienteAdapter) Objects.requireNonNull(equipamentosClienteLista.getAdapter())).atualizarLista(equipamentosClienteAdicionados);
      Objects.requireNonNull(equipamentosClienteLista.getAdapter()).notifyDataSetChanged();
    } else {
      Functions.alertInfor(
          findViewById(R.id.drawer),
          getString(R.string.voce_deve_selecionar_equipamento_primeiro));
    }
  }

  /**
   * Leaves customer-equipment mode. OPCIONAL returns to its yes/no card; otherwise the back walk
   * goes to material, then equipment, then the first step.
   */
  @OnClick(R.id.voltar_equipamento_cliente)
  public void voltarEquipamentoClienteEvent() {
    movimentandoEquipamentoCliente = false;

    if(atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OPCIONAL.name())) {
      ControleCards.exibirCards(
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        VISIBLE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE);
    } else if (!atendimento
      .getRegraMovimentacao()
      .getMovimentaMaterial()
      .equalsIgnoreCase(NAO.name())) {
      exibirEtapaMaterial();
    } else if (!atendimento
      .getRegraMovimentacao()
      .getMovimentaEquipamento()
      .equalsIgnoreCase(NAO.name())) {
      exibirEtapaEquipamento();
    } else {
      exibirEtapaInicial();
    }
  }

  /**
   * Requires at least one customer equipment unless the atendimento has a DocEntry, then leaves
   * customer-equipment mode for serial/MAC or observation.
   */
  @OnClick(R.id.avancar_equipamento_cliente)
  public void avancarEquipamentoClienteEvent() {
    if (equipamentosClienteAdicionados.size() < 1 && atendimento.getDocEntry() == null) {
      Functions.alertInfor(
        findViewById(R.id.drawer),
        getString(R.string.movimentacao_equipamento_alert));
    } else {
      movimentandoEquipamentoCliente = false;
      if(etapas.getSerialVenda()) {
        ControleCards.exibirCard(ControleCards.Card.SerialMacFechamentoCard.getIndice());
      } else {
        ControleCards.exibirCard(ControleCards.Card.ObservacaoFechamento.getIndice());
      }
    }
  }

  /**
   * Finds the first spinner item with the same product code and removes it from the adapter.
   */
  private void removerDaListaClienteAdapter(Equipamento equipamento) {
    boolean ok = false;
    int i;
    for (i = 0; i < adapterEquipamentoCliente.getCount(); i++) {
      if (equipamento.getCodProduto().longValue() == adapterEquipamentoCliente.getItem(i).getCodProduto().longValue()) {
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
   * Removes the added customer equipment with the same product code and puts it back into the
   * spinner adapter.
   */
  public void removerEquipamentoCliente(Equipamento equipamento) {
    if (equipamento != null) {
      int index;
      for (index = 0; index < equipamentosClienteAdicionados.size(); index++) {
        if (login.getIntegraSap()) {
          if(equipamentosClienteAdicionados.get(index).getCodProduto().longValue() == equipamento.getCodProduto().longValue()) {
            break;
          }
        } else {
          if(equipamentosClienteAdicionados.get(index).getCodProduto().longValue() == equipamento.getCodProduto().longValue()) {
            break;
          }
        }
      }

      equipamentosClienteAdicionados.remove(index);

      adicionarAoAdapterCliente(equipamento);
    }

    ((EquipamentoClienteAdapter) Objects.requireNonNull(equipamentosClienteLista.getAdapter())).atualizarLista(equipamentosClienteAdicionados);
    Objects.requireNonNull(equipamentosClienteLista.getAdapter()).notifyDataSetChanged();
  }

  private void adicionarAoAdapterCliente(Equipamento equipamento) {
    adapterEquipamentoCliente.add(equipamento);
  }

  /**
   * For UPGRADE_DOWNGRADE service types the old contract is queried, otherwise the current one;
   * with integraSap the client code is sent as well. Results come back through
   * exibirEquipamentosCliente.
   */
  private void buscarEquipamentosCliente() {
    if(atendimento.getTipoServico().equalsIgnoreCase(TipoServicoEnum.UPGRADE_DOWNGRADE.getValor())) {
      if (login.getIntegraSap()) {
        ContratoService.buscarEquipamentosClienteSap(this, login, atendimento.getCodCliente(), atendimento.getCodContratoAntigo());
      } else {
        ContratoService.buscarEquipamentosCliente(atendimento.getCodContratoAntigo(), this);
      }
    }
    else {
      if (login.getIntegraSap()) {
        ContratoService.buscarEquipamentosClienteSap(this, login, atendimento.getCodCliente(), atendimento.getCodContrato());
      } else {
        ContratoService.buscarEquipamentosCliente(atendimento.getCodContrato(), this);
      }
    }
  }

  /**
   * Fetches only when nothing is loaded and nothing was added yet, so returning to this step keeps
   * the current lists.
   */
  public void abrirDialogoEquipamentoCliente() {
    if ((adapterEquipamentoCliente == null || adapterEquipamentoCliente.isEmpty())
      && (equipamentosClienteAdicionados == null || equipamentosClienteAdicionados.isEmpty())) {
      alertaEquipamentosCliente.show();
      buscarEquipamentosCliente();
      movimentandoEquipamentoCliente = true;
    }
  }

  /**
   * Called with the fetched list: builds a new spinner adapter over it and closes the loading
   * dialog opened by abrirDialogoEquipamentoCliente.
   */
  public void exibirEquipamentosCliente(List<Equipamento> equipamentosCliente) {
    setEquipamentosClienteDisponiveis(equipamentosCliente);
    equipamentoCliente.setOnItemSelectedListener(new EquipamentoClienteSelectedListener(this));
    adapterEquipamentoCliente =
      new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, equipamentosClienteDisponiveis);
    equipamentoCliente.setAdapter(adapterEquipamentoCliente);
    alertaEquipamentosCliente.dismiss();
  }

  public void selecionarEquipamentoCliente(Integer posicao) {
    equipamentoClienteSelecionado = (Equipamento) equipamentoCliente.getItemAtPosition(posicao);
  }

  /**
   * Enters customer-equipment mode before the fragment opens, so a refresh of the cards keeps that
   * card in front instead of photos.
   */
  @OnClick(R.id.verificarEquipamento)
  public void verificarEquipamentoEvent() {
    tirandoFoto = false;
    movimentandoEquipamentoCliente = true;

    VerificaEquipamentoFragment verificaEquipamentoRetirada =
      VerificaEquipamentoFragment.newInstance("Verificar Equipamento SAP", atendimento.getCodCliente(), login.getIntegraSap());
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
   * Equipment created in the registration fragment is appended as is, without the duplicate check
   * used for spinner items.
   */
  public void adicionarEquipamentoCliente(Equipamento equipamento) {
    equipamentosClienteAdicionados.add(equipamento);
    ((EquipamentoClienteAdapter) Objects.requireNonNull(equipamentosClienteLista.getAdapter())).atualizarLista(equipamentosClienteAdicionados);
    Objects.requireNonNull(equipamentosClienteLista.getAdapter()).notifyDataSetChanged();
  }

  /**
   * Returns to the customer equipment list when that movement was chosen, re-entering its mode, or
   * to the yes/no card when it was not.
   */
  private void exibirEtapaEquipamentoCliente() {
    if (dadosFechamento.isMovimentaEquipamentoCliente()) {
      movimentandoEquipamentoCliente = true;
      ControleCards.exibirCards(
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        VISIBLE,
        GONE,
        GONE,
        GONE,
        GONE);
    } else {
      ControleCards.exibirCards(
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE,
        VISIBLE,
        GONE,
        GONE,
        GONE,
        GONE,
        GONE);
    }
  }

  /**
   * Back from the customer yes/no card goes to material, then equipment, then the first step,
   * skipping steps whose rule is NAO.
   */
  @OnClick(R.id.voltar_tem_movimentacao_equi_cliente)
  public void voltarTemMovimentacaoEquiClienteEvent() {
    if (!atendimento
      .getRegraMovimentacao()
      .getMovimentaMaterial()
      .equalsIgnoreCase(NAO.name())) {
      exibirEtapaMaterial();
    } else if (!atendimento
      .getRegraMovimentacao()
      .getMovimentaEquipamento()
      .equalsIgnoreCase(NAO.name())) {
      exibirEtapaEquipamento();
    } else {
      exibirEtapaInicial();
    }
  }

  public void setAlertaEquipamentosCliente(Dialog alertaEquipamentosCliente) {
    this.alertaEquipamentosCliente = alertaEquipamentosCliente;
  }

  private void setEquipamentosClienteDisponiveis(List<Equipamento> equipamentosCliente) {
    this.equipamentosClienteDisponiveis = equipamentosCliente;
  }

  public Etapas getEtapas() {
    return etapas;
  }

  public Dialog getDialogAnexarAssinatura() {
    return dialogAnexarAssinatura;
  }

  public void setDialogAnexarAssinatura(Dialog alertaAnexarAssinatura) {
    this.dialogAnexarAssinatura = alertaAnexarAssinatura;
  }

  public Dialog getDialogAnexarImagens() {
    return dialogAnexarImagens;
  }

  public Button getBotaoVoltarImagem() {
    return voltarImagem;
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

  public Dialog getDialogFechamento() {
    return dialogFechamento;
  }

  public void setDialogFechamento(Dialog alertaFechamento) {
    this.dialogFechamento = alertaFechamento;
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

  public Button getBotaoFinalizarAtendimento() {
    return finalizarAtendimento;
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

  public Dialog getDialogFotos() {
    return dialogAnexarImagens;
  }

  public void setDialogAnexarImagens (Dialog alertaAnexarImagens) {
    this.dialogAnexarImagens = alertaAnexarImagens;
  }

  /**
   * Returns 0 when no billing position was stored yet.
   */
  public Integer getCobrancaAnterior() {
    return cobrancaAnterior != null ? cobrancaAnterior : 0;
  }

  /**
   * Clears the billing service id when DadosFechamento currently says no billing.
   */
  public void setCobrancaAnterior(Integer cobrancaAnterior) {
    this.cobrancaAnterior = cobrancaAnterior;

    if ("N".equals(dadosFechamento.getGeraCobranca())) {
      dadosFechamento.setIdServico(null);
      Log.e("setCobrancaAnterior", "" + dadosFechamento.getIdServico());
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

  public File getArquivoAssinatura() {
    return arquivoAssinatura;
  }

  public void setArquivoAssinatura(File assinaturaImagem) {
    this.arquivoAssinatura = assinaturaImagem;
  }

  public void setTirandoFoto(Boolean tirandoFoto) {
    this.tirandoFoto = tirandoFoto;
  }

  public Dialog getDialogObtendoAssinatura() {
    return dialogObtendoAssinatura;
  }

  public void setDialogObtendoAssinatura(Dialog alertaObtendoAssinatura) {
    this.dialogObtendoAssinatura = alertaObtendoAssinatura;
  }

  public void setDialogMovimentacaoSAP(Dialog alertaMovimentacaoSAP) {
    this.dialogMovimentacaoSAP = alertaMovimentacaoSAP;
  }

  public Login getLogin() {
    return login;
  }

  public void setDialogObtendoEquipamento(Dialog alertaObtendoEquipamento) {
    this.dialogObtendoEquipamento = alertaObtendoEquipamento;
  }

  public Dialog getDialogObtendoMaterial() {
    return dialogObtendoMaterial;
  }

  public RecyclerView getListaMateriais() {
    return materiaisLista;
  }

  public EquipamentosAutoCompleteAdapter getAdapterEquipamentoTecnico() {
    return adapterEquipamentoTecnico;
  }

  public List<Material> getMateriaisMovimentados() {
    return materiaisMovimentados;
  }

  public void setEquipamentoTecnicoSelecionado(Equipamento equipamentoTecnicoSelecionado) {
    this.equipamentoTecnicoSelecionado = equipamentoTecnicoSelecionado;
  }

  public Date getUltimoProvisionamento () {
    return atendimento.getUltimoProvisionamento();
  }

  /**
   * The new provisioning date is written to storage at once, not only on pause.
   */
  public void setUltimoProvisionamento(Date aDate) {
    atendimento.setUltimoProvisionamento(aDate);
    salvarAtendimento();
  }

  /**
   * Releases ControleCards and unbinds the views once the activity is destroyed.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    ControleCards.liberar();
    unbinder.unbind();
  }

}

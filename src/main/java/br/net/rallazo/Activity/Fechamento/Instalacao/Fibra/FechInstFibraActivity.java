/*
 * Runs the step-by-step closing of an installation service order. Data loads from local
 * repositories: the order (Atendimento), its activation record (AtivarPlano), step flags (Etapas),
 * closing data (DadosFechamento) and saved images. The technician picks a closing type, enters
 * signal, seal and ONU identifier, confirms or changes the box and output, provisions and
 * activates, attaches photos, records equipment and materials, chooses services and signs.
 * ControladorEtapas shows one card at a time, and atualizarBotoesAvanco picks it from the Etapas
 * flags and the chosen Fechamento. State lives in fields and is saved on changes and in onPause
 * and onBackPressed, so reopening restores progress.
 */
package br.net.rallazo.Activity.Fechamento.Instalacao.Fibra;

import android.annotation.SuppressLint;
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
import android.text.TextWatcher;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import br.net.rallazo.Activity.Atendimento.DetailOSActivity;
import br.net.rallazo.Activity.Fragment.RealizaProvisionamento;
import br.net.rallazo.Activity.Teste.ConnectivityTestActivity;
import br.net.rallazo.Activity.Teste.SpeedTestActivity;
import br.net.rallazo.Adapter.autocomplete.EquipamentosAutoCompleteAdapter;
import br.net.rallazo.Adapter.servico.OnServicoSelecionadoListener;
import br.net.rallazo.Adapter.MacOnuTextWatcher;
import br.net.rallazo.Adapter.MacSerialSpinnerListener;
import br.net.rallazo.Adapter.OnCobrancaSelecionadaListener;
import br.net.rallazo.Adapter.OnModeloOnuSelecionadoListener;
import br.net.rallazo.Adapter.fechamento.OnTipoFechamentoSelecionadoListener;
import br.net.rallazo.Adapter.TipoFornecedorAdapter;
import br.net.rallazo.App;
import br.net.rallazo.Class.API.ApiRequestPPPoe;
import br.net.rallazo.Class.API.ApiResponse;
import br.net.rallazo.Class.API.BuscaServicosResponse;
import br.net.rallazo.Class.API.MacPppoeImportar;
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
import br.net.rallazo.Enum.ResultadoAtendimento;
import br.net.rallazo.Enum.StatusAtendimentoEnum;
import br.net.rallazo.Enum.StatusContratoEnum;
import br.net.rallazo.Enum.TipoServicoEnum;
import br.net.rallazo.ui.estoque.adapter.EquipamentosListaAdapter;
import br.net.rallazo.ui.estoque.adapter.MateriaisListaAdapter;
import br.net.rallazo.Lista.Onu.Adaptador.OnuRecyclerAdapter;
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
import br.net.rallazo.api.rest.AutenticacaoApi;
import br.net.rallazo.api.rest.BuscaServicosApi;
import br.net.rallazo.api.rest.OnuApi;
import br.net.rallazo.Rede.Api.VersaoApi;
import br.net.rallazo.Rede.Requisicao.Tecnico.Ativacao.AtivacaoDispatcher;
import br.net.rallazo.data.equipment.loading.SapDispatcher;
import br.net.rallazo.Util.DataUtil;
import br.net.rallazo.Util.dialogs.assinatura.AssinaturaHelper;
import br.net.rallazo.Util.dialogs.assinatura.VisualizacaoOsUtil;
import br.net.rallazo.Util.dialogs.estoque.MacAddressHelper;
import br.net.rallazo.Util.dialogs.estoque.SelecaoMaterialUtil;
import br.net.rallazo.Util.dialogs.leitor.LeitorCodigoBarras;
import br.net.rallazo.Util.dialogs.servico.ServicoSelecaoUtil;
import br.net.rallazo.Util.Functions;
import br.net.rallazo.Util.ImagemUtil;
import br.net.rallazo.Util.PermissaoUtil;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.IntStream;

public class FechInstFibraActivity extends AppCompatActivity
  implements OnTipoFechamentoSelecionadoListener.Tela, OnCobrancaSelecionadaListener.Tela,
  MacSerialSpinnerListener.Tela, OnModeloOnuSelecionadoListener.Tela, TipoFornecedorAdapter.Tela,
  OnServicoSelecionadoListener.Tela, EquipamentosListaAdapter.Tela, MateriaisListaAdapter.Tela,
  RealizaProvisionamento.Tela {
  /**
   * Upper bound on attached images. Once quantidadeImagens reaches it the add-image view is
   * hidden, and excluirImagem shows it again after a deletion.
   */
  private final int maxImagens = 6;
  /**
   * Per-order step flags (fechamento, anexarImagem, provisionado, assinatura and others) loaded or
   * created in onStart and recarregarAtendimento. atualizarBotoesAvanco reads them to choose the
   * visible card, and salvarEtapas writes them back.
   */
  private Etapas etapas;
  /**
   * Every view field below is injected by ButterKnife.bind in onCreate; they are null before that
   * call and are cleared again by unbinder.unbind in onDestroy.
   */
  @BindView(R.id.dataHoraChegada)
  TextView dataHoraChegada;
  /**
   * Signal reading typed by the technician. qualidadeSinalChanged mirrors non-empty text into both
   * records, and ativarPlano parses it as a number and stores it negated.
   */
  @BindView(R.id.qualidadeSinal)
  EditText qualidadeSinal;
  /**
   * Seal text; lacreModeloEquipamentoChanged mirrors it and ativarPlano refuses to continue while
   * it is blank.
   */
  @BindView(R.id.lacre)
  EditText lacre;
  /**
   * ONU MAC input. A MacOnuTextWatcher is attached in onCreate, and both barcode results and the
   * ONU selection dialog write into it.
   */
  @BindView(R.id.macOnuText)
  EditText macOnuText;
  /**
   * Used instead of macOnuText as the ONU identifier whenever tipoMacOuSerial is "Serial".
   */
  @BindView(R.id.serialOnuText)
  EditText serialOnuText;
  /**
   * Serial or MAC of sold items; avancarSerialMacEvent refuses to advance while it is blank.
   */
  @BindView(R.id.serialMacFechamentoInsCon)
  EditText serialMacFechamentoInsCon;
  /**
   * Closing note. avancarObservacaoFechamentoEvent requires it non-blank, and
   * finalizarDadosFechamento copies it into several DadosFechamento fields.
   */
  @BindView(R.id.obsFechamentoInsCon)
  EditText obsFechamentoInsCon;
  @BindView(R.id.descricaoCaixa)
  TextView descricaoCaixa;
  /**
   * Free-text equipment model, hidden when the ONU model spinner is in use; its trimmed text
   * becomes the model description unless utilizaModeloOnu is true.
   */
  @BindView(R.id.modeloEquipamento)
  EditText modeloEquipamento;
  @BindView(R.id.modeloEquipamentoLayout)
  LinearLayout modeloEquipamentoLayout;
  @BindView(R.id.descricaoSaida)
  TextView descricaoSaida;
  @BindView(R.id.dadosMapeamento)
  LinearLayout dadosMapeamento;
  /**
   * Closing types taken from atendimento.getFechamentos(). A selection reaches
   * selecionarTipoFechamento through OnTipoFechamentoSelecionadoListener, and the spinner is
   * disabled once the closing data has been prepared.
   */
  @BindView(R.id.tipoFechamento)
  Spinner tipoFechamento;
  /**
   * Equipment suppliers of the order; a selection reaches selecionarFornecedor through
   * TipoFornecedorAdapter.
   */
  @BindView(R.id.fornecedor)
  Spinner fornecedorSpinner;
  /**
   * Chargeable services, in the order of atendimento.getServicos(); a selection reaches
   * selecionarServico.
   */
  @BindView(R.id.servicoCobranca)
  Spinner servicoCobranca;
  /**
   * Yes/no charge choice backed by R.array.sim_nao; its listener also receives the technician name
   * from login.
   */
  @BindView(R.id.cobrancaServico)
  Spinner cobrancaServico;
  /**
   * Shown in place of avancarAtivarPlano while the selected supplier provisions equipment and
   * provisioning has not been recorded in etapas.
   */
  @BindView(R.id.provisionarEquipamento)
  Button provisionarEquipamento;
  @BindView(R.id.servicoCobrancaLayout)
  LinearLayout servicoCobrancaLayout;
  @BindView(R.id.geraCobrancaLayout)
  LinearLayout geraCobrancaLayout;
  @BindView(R.id.verificaConexao)
  CardView verificaConexaoCard;
  @BindView(R.id.errorVerificaConexao)
  TextView errorVerificaConexao;
  @BindView(R.id.errorConexaoLabel)
  TextView errorConexaoLabel;
  @BindView(R.id.fecharAtendimento)
  Button fecharAtendimento;
  @BindView(R.id.testeConexaoLayout)
  LinearLayout testeConexaoLayout;
  @BindView(R.id.verficarNovamente)
  Button verficarNovamente;
  /**
   * Visible only when DetailOSActivity.flagImportarMacPppoe is "1", the same flag that gates
   * avancarAtivarPlanoEvent.
   */
  @BindView(R.id.importarMacPpoe)
  Button importarMacPpoe;
  /**
   * Add-image control; hidden while quantidadeImagens is at or above maxImagens.
   */
  @BindView(R.id.addImageDocumento)
  LinearLayout addImageDocumento;
  @BindView(R.id.serialMacFechamento)
  CardView serialMacFechamentoCard;
  @BindView(R.id.imagensFechamento)
  CardView imagensFechamentoCard;
  /**
   * Holds one preview view per FotoFechamento, inserted in the same order as fotosFechamento, so a
   * child index is also the list index used by exibirPreviewImagem and excluirImagem.
   */
  @BindView(R.id.gridDocumentos)
  GridLayout gridImagens;
  @BindView(R.id.observacaoFechamento)
  CardView observacaoFechamentoCard;
  @BindView(R.id.servicoCobrancaCard)
  CardView servicoCobrancaCard;
  @BindView(R.id.previewFechamento)
  CardView previewFechamentoCard;
  @BindView(R.id.macOnu)
  TextView macOnu;
  @BindView(R.id.macOnuPreview)
  TextView macOnuPreview;
  /**
   * Filled from the ONU model request in carregarModelosOnu and shown only when utilizaModeloOnu
   * is true.
   */
  @BindView(R.id.modelo_onu)
  Spinner modeloOnuSpinner;
  @BindView(R.id.modelo_onu_layout)
  LinearLayout modeloOnuLayout;
  @BindView(R.id.serialTextLayout)
  LinearLayout serialTextLayout;
  @BindView(R.id.macTextLayout)
  LinearLayout macTextLayout;
  @BindView(R.id.macSelLayout)
  LinearLayout macSelLayout;
  @BindView(R.id.sinalPreview)
  TextView sinalPreview;
  @BindView(R.id.lacrePreview)
  TextView lacrePreview;
  @BindView(R.id.anexarImagemPreview)
  TextView anexarImagemPreview;
  @BindView(R.id.equipamentosPreview)
  TextView equipamentosPreview;
  /**
   * Two fixed entries set up in carregarFechamentos, Mac at position 0 and Serial at position 1;
   * onMacOuSerialSelecionado switches the visible input.
   */
  @BindView(R.id.mac_ou_serial)
  Spinner macOuSerialSpinner;
  @BindView(R.id.materiaisPreview)
  TextView materiaisPreview;
  @BindView(R.id.observacaoPreview)
  TextView observacaoPreview;
  @BindView(R.id.equiClientLay)
  LinearLayout equiClientLay;
  @BindView(R.id.caixaPreview)
  TextView caixaPreview;
  @BindView(R.id.saidaPreview)
  TextView saidaPreview;
  @BindView(R.id.finalizarAtendimento)
  Button finalizarAtendimento;
  @BindView(R.id.assinaturaFechamento)
  CardView assinaturaFechamentoCard;
  @BindView(R.id.visualizarOSAssinada)
  CardView visualizarOSAssinadaCard;
  @BindView(R.id.previewAssinatura)
  ImageView previewAssinatura;
  /**
   * Suggests the technician's equipment. Items picked here are removed from its adapter and
   * returned to it when removed from the moved list.
   */
  @BindView(R.id.equipamentosSpinner)
  AutoCompleteTextView equipamentosAutoComplete;
  /**
   * Shows equipamentosMovimentados; after each change the adapter receives atualizarLista and
   * notifyDataSetChanged.
   */
  @BindView(R.id.equipamentosLista)
  RecyclerView equipamentosLista;
  @BindView(R.id.materiaisLista)
  RecyclerView materiaisLista;
  @BindView(R.id.servicosLista)
  RecyclerView servicosLista;
  @BindView(R.id.toolbar)
  Toolbar toolbar;
  @BindView(R.id.drawer)
  DrawerLayout drawer;
  @BindView(R.id.movimentaEquipamentos)
  CardView movimentaEquipamentosCard;
  @BindView(R.id.movimentaMateriais)
  CardView movimentaMateriaisCard;
  /**
   * Yes/no pair read by avancarTemMovimentacaoEvent; if neither is checked that handler only
   * saves.
   */
  @BindView(R.id.simMov)
  RadioButton simMov;
  @BindView(R.id.naoMov)
  RadioButton naoMov;
  @BindView(R.id.groupSimNao)
  RadioGroup groupSimNao;
  @BindView(R.id.alterarCaixa)
  Button alterarCaixa;
  @BindView(R.id.avancarAtivarPlano)
  Button avancarAtivarPlano;
  @BindView(R.id.avancarEquipamento)
  Button avancarEquipamento;
  @BindView(R.id.voltarEquipamento)
  Button voltarEquipamento;
  @BindView(R.id.voltarImagem)
  Button voltarImagem;
  @BindView(R.id.avancarMaterial)
  Button avancarMaterial;
  @BindView(R.id.voltarMaterial)
  Button voltarMaterial;
  @BindView(R.id.avancarObservacaoFechamento)
  Button avancarObservacaoFechamento;
  @BindView(R.id.voltarObservacaoFechamento)
  Button voltarObservacaoFechamento;
  @BindView(R.id.avancarPreviewFechamento)
  Button avancarPreviewFechamento;
  @BindView(R.id.voltarPreviewFechamento)
  Button voltarPreviewFechamento;
  /**
   * The confirm buttons and their checked-icon counterparts are toggled together with
   * caixaConfirmada and saidaConfirmada.
   */
  @BindView(R.id.confirmarCaixa)
  Button confirmarCaixa;
  @BindView(R.id.confirmarSaida)
  Button confirmarSaida;
  @BindView(R.id.confirmadoCaixa)
  ImageView confirmadoCaixa;
  @BindView(R.id.confirmadoSaida)
  ImageView confirmadoSaida;
  /**
   * Yes/no pair for material movement; anything other than the yes button counts as no in
   * avancarTemMovimentacaoMaterialEvent.
   */
  @BindView(R.id.groupSimNaoMaterial)
  RadioGroup groupSimNaoMaterial;
  @BindView(R.id.simMovMaterial)
  RadioButton simMovMaterial;
  @BindView(R.id.naoMovMaterial)
  RadioButton naoMovMaterial;
  @BindView(R.id.temMovimentacaoEquipamento)
  CardView temMovimentacaoEquipamentoCard;
  @BindView(R.id.temMovimentacaoMaterial)
  CardView temMovimentacaoMaterialCard;
  @BindView(R.id.avancarTemMovimentacao)
  Button avancarTemMovimentacao;
  @BindView(R.id.voltarTemMovimentacao)
  Button voltarTemMovimentacao;
  @BindView(R.id.avancarTemMovimentacaoMaterial)
  Button avancarTemMovimentacaoMaterial;
  @BindView(R.id.voltarTemMovimentacaoMaterial)
  Button voltarTemMovimentacaoMaterial;
  @BindView(R.id.avancarSerialMacFechamento)
  Button avancarSerialMacFechamento;
  @BindView(R.id.voltarSerialMacFechamento)
  Button voltarSerialMacFechamento;
  @BindView(R.id.avancarImagem)
  Button avancarImagem;
  @BindView(R.id.voltarTesteConexao)
  Button voltarTesteConexao;
  @BindView(R.id.voltarVerificaConexao)
  Button voltarVerificaConexao;
  @BindView(R.id.instalacaoConluida)
  CardView instalacaoConluidaCard;
  @BindView(R.id.visualizarOS)
  Button visualizarOS;
  /**
   * Returned by ButterKnife.bind and released in onDestroy.
   */
  private Unbinder unbinder;
  /**
   * Rebuilt in carregarEquipamentosAutoComplete; removerDoAutoComplete and adicionarNoAutoComplete
   * keep its contents in step with the moved equipment list.
   */
  private EquipamentosAutoCompleteAdapter equipamentoAdapter;
  /**
   * The service order loaded by the code passed in the intent. Most steps read and edit it, and
   * salvarAtendimento writes it back.
   */
  private Atendimento atendimento;
  /**
   * The chosen closing type, matched by description or by code. It stays null until a closing is
   * selected or restored, and many methods dereference it directly.
   */
  private Fechamento fechamento;
  /**
   * Set by an autocomplete click or through setEquipamentoSelecionado, then consumed by
   * adicionaEquipamentoEvent.
   */
  private Equipamento equipamentoSelecionado;
  /**
   * Activation record whose DadosAtivacao carries signal, seal, ONU identifier, model, chosen box
   * and output and coordinates. AtivacaoDispatcher.ativarPlano sends it.
   */
  private AtivarPlano ativarPlano;
  /**
   * Closing payload built up step by step and completed in finalizarDadosFechamento before
   * SapDispatcher.enviarFechamento sends it.
   */
  private DadosFechamento dadosFechamento;
  /**
   * Attached images in attach order. The entry for a camera capture is added before the camera
   * opens, so while a capture is pending the list holds one entry more than quantidadeImagens.
   */
  private List<FotoFechamento> fotosFechamento;
  private Login login;
  private LocationRequest locationRequest;
  private LocationCallback locationCallback;
  private FusedLocationProviderClient locationClient;
  /**
   * Last fix delivered to locationCallback, null until the first update. It supplies activation
   * coordinates and the fallback location for box searches.
   */
  private Location localizacaoAtual;
  /**
   * Signature file, restored from ImagensSalvas in carregarImagensSalvas and persisted by
   * salvarAssinaturaImagem.
   */
  private File assinaturaImagem;
  /**
   * Services returned for the current closing, every one reset to unselected when the list is
   * reloaded.
   */
  private List<Servico> servicosDisponiveis;
  /**
   * Services the technician picked; avancarServicoEvent turns them into the id list of
   * DadosFechamento.
   */
  private List<Servico> servicosSelecionados;
  /**
   * One type string per attached image, kept parallel to fotosFechamento and checked against
   * fechamento.getImagensFechamento() by ImagemUtil.possuiTiposObrigatorios.
   */
  private List<String> tiposImagensAdicionadas;
  /**
   * Equipment chosen for movement, created empty in onCreate and handed to the list adapter in
   * configurarListas.
   */
  private List<Equipamento> equipamentosMovimentados;
  /**
   * Materials chosen for movement, exposed to helpers through getMateriais.
   */
  private List<Material> materiaisMovimentados;
  /**
   * The dialogs below are not built in this class; they arrive only through the setters near the
   * end, and code here calls show or dismiss on them directly.
   */
  private Dialog alertaConectado;
  private Dialog alertaPrincipal;
  private Dialog alertaFechamento;
  private Dialog alertaAnexarAssinatura;
  private Dialog alertaMovimentacaoSAP;
  private Dialog alertaPreviewFechamento;
  private Dialog alertaAtualizandoAtendimento;
  private Dialog alertaAnexarImagens;
  private Dialog alertaAtualizandoMaterial;
  /**
   * Latest box search result; the change and add dialogs index it by spinner position.
   */
  private List<Caixa> caixas;
  /**
   * Outputs of caixaSelecionada, replaced each time a different box is picked in a dialog.
   */
  private List<Saida> saidas;
  private Caixa caixaSelecionada;
  private Saida saidaSelecionada;
  /**
   * Reason picked in the change-box dialog; its type decides which extra input is shown and how
   * justificativaAlteracao is built.
   */
  private Justificativa justificativaSelecionada;
  private Dialog alertaObtendoCaixa;
  private Dialog alertaObtendoEquipamento;
  private Dialog alertaObtendoAssinatura;
  /**
   * Arrival record; its inicioAtividade is shown as the arrival time and sent as the start of
   * activity.
   */
  private StatusTecnicoAtendimento statusTecnico;
  /**
   * Persisted image paths, each with a sent flag, plus the signature path.
   */
  private ImagensSalvas imagensSalvas;
  /**
   * Text built by confirmarAlteracaoCaixa; ativarPlano copies it into DadosAtivacao only when that
   * record has no justification yet.
   */
  private String justificativaAlteracao;
  /**
   * Its isProvisiona value decides, in several places, between provisioning first and activating
   * directly.
   */
  private FornecedorEquipamento fornecedorSelecionado;
  /**
   * Null until a model is picked in modeloOnuSpinner; read when utilizaModeloOnu is true.
   */
  private ModeloOnu modeloOnuSelecionado;
  /**
   * Index in tipoFechamento. carregarFechamentos sets it only when the closing was already
   * prepared and a code matches, and selecionarTipoFechamento sets it on every selection.
   */
  private Integer posicaoFechamento;
  private Integer posicaoServico;
  /**
   * Last charge choice; getCobrancaAnterior returns 0 while it is null.
   */
  private Integer cobrancaAnterior = null;
  /**
   * Number of previews in gridImagens, which is also the index the next preview and the pending
   * camera entry take.
   */
  private int quantidadeImagens = 0;
  /**
   * True while the image step is in progress; atualizarBotoesAvanco keeps the image card on screen
   * while it is set instead of moving on.
   */
  private Boolean tirandoFoto = false;
  /**
   * True once a signature file exists. The signature dialog is opened only when both this and
   * assinaturaAtiva are false.
   */
  private Boolean assinado = false;
  /**
   * Image types offered in exibirSelecaoImagem, starting from the defaults in Functions and
   * replaceable through setTiposImagens.
   */
  private List<String> tiposImagens = Functions.getTiposImagensPadroes();
  /**
   * Type picked before opening the gallery, read back in onActivityResult because the gallery
   * result carries no type.
   */
  private String tipoImagemSelecionado;
  private boolean assinaturaAtiva = false;
  /**
   * Together with saidaConfirmada, required by the mapped-box branch of the completeness check in
   * ativarPlano.
   */
  private boolean caixaConfirmada = false;
  private boolean saidaConfirmada = false;
  /**
   * Lista de justificativas de alteração de caixa.
   */
  private List<Justificativa> justificativas = new ArrayList<>();
  /**
   * Set by abrirLeitorMovEquipEvent to send barcode results to equipment movement instead of the
   * ONU MAC field, and it also lets adicionaEquipamentoEvent accept an empty autocomplete text.
   * abrirLeitorEvent sets it back to false.
   */
  private boolean leitorMovEquipamento = false;
  /**
   * Set only by the configuration response in verificarUtilizaModeloOnu, so it stays false until
   * that response arrives.
   */
  private boolean utilizaModeloOnu = false;

  /**
   * Reads straight from the loaded order, so atendimento must be non-null.
   */
  public Date getUltimoProvisionamento() {
    return this.atendimento.getUltimoProvisionamento();
  }

  /**
   * Persists the order immediately, unlike most setters here.
   */
  public void setUltimoProvisionamento(final Date ultimoProvisionamento) {
    this.atendimento.setUltimoProvisionamento(ultimoProvisionamento);
    this.salvarAtendimento();
  }

  public FornecedorEquipamento getFornecedorSelecionado() {
    return this.fornecedorSelecionado;
  }

  /**
   * The drawer is the anchor view this class passes to Functions.alertInfor for its messages.
   */
  public DrawerLayout getDrawer() {
    return drawer;
  }

  /**
   * Set from outside this class; atualizarCamposSaida offers the no-mapping box choice only while
   * it is true.
   */
  public boolean mapeamentoAlertado;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Only starts the configuration request; its callback touches modeloOnuLayout and
    // modeloEquipamento, which are bound a few lines below, so it depends on the response arriving
    // after ButterKnife.bind.
    verificarUtilizaModeloOnu();
    this.setContentView(R.layout.activity_fech_inst_fibra);
    // Keeps the display awake during the whole closing; onBackPressed clears the flag before
    // leaving.
    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    this.unbinder = ButterKnife.bind(this);
    this.setSupportActionBar(this.toolbar);
    this.login = LoginRepository.buscar();
    // A missing extra yields code 0, which the repository lookup then receives like any other
    // code.
    final Long codAtendimento
      = this.getIntent().getLongExtra(ConstanteEnum.COD_ATENDIMENTO.getValor(),
        0L);
    this.atendimento = AtendimentoRepository.buscar(codAtendimento);
    // An order that can't be found, or has no code, closes the screen.
    if (this.atendimento == null
      || this.atendimento.getCodAtendimento() == null) {
      this.finish();
      return;
    }
    // The lists must exist before configurarListas hands them to the RecyclerView adapters.
    this.equipamentosMovimentados = new ArrayList<>();
    this.materiaisMovimentados = new ArrayList<>();
    this.servicosDisponiveis = new ArrayList<>();
    this.servicosSelecionados = new ArrayList<>();
    this.fotosFechamento = new ArrayList<>();
    this.equipamentosOnu = new ArrayList<>();
    this.configurarListas();
    this.tiposImagensAdicionadas = new ArrayList<>();
    // Charge-related layouts start hidden.
    this.geraCobrancaLayout.setVisibility(View.GONE);
    this.servicoCobrancaLayout.setVisibility(View.GONE);
    this.macOnuText.addTextChangedListener(
      new MacOnuTextWatcher(this.macOnuText));
    this.locationClient = LocationServices.getFusedLocationProviderClient(this);
    // Each batch may hold several fixes; the loop leaves the last one in localizacaoAtual.
    this.locationCallback = new LocationCallback() {
      @Override
      public void onLocationResult(final LocationResult locationResult) {
        if (locationResult == null) {
          return;
        }
        for (final Location location : locationResult.getLocations()) {
          FechInstFibraActivity.this.localizacaoAtual = location;
        }
      }
    };
  }

  private void verificarUtilizaModeloOnu() {
    // First obtains a token, then uses response.body().getToken() for the ONU configuration request.
    Call<ApiResponse> retornoToken = AutenticacaoApi.obterToken();
    retornoToken.enqueue(new Callback<ApiResponse>() {
      @Override
      public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
        if (!response.isSuccessful() || response.body() == null) {
          return;
        }
        Call<ConfiguracaoOnuResponse> retornoCall =
          OnuApi.buscarConfiguracao(response.body().getToken());
        retornoCall.enqueue(new Callback<ConfiguracaoOnuResponse>() {
          @Override
          public void onResponse(Call<ConfiguracaoOnuResponse> call,
                        Response<ConfiguracaoOnuResponse> resposta) {
            // Only when both checks on the configuration response pass are the model layouts
            // switched; otherwise the defaults stay, with utilizaModeloOnu false.
            if (resposta.isSuccessful() && resposta.body() != null) {
              if (resposta.body().isUtilizaModeloOnu()) {
                // With ONU models enabled the spinner replaces the free-text model field, and
                // ativarPlano later takes the model description from modeloOnuSelecionado.
                modeloOnuLayout.setVisibility(View.VISIBLE);
                utilizaModeloOnu = true;
                Log.e("debug", "utilizaModeloOnu-" + utilizaModeloOnu);
                modeloEquipamento.setVisibility(View.GONE);
                // A supplier picked before this answer had its models skipped: they load now.
                if (fornecedorSelecionado != null) {
                  carregarModelosOnu(fornecedorSelecionado.getDescricao());
                }
              } else {
                modeloOnuLayout.setVisibility(View.GONE);
                utilizaModeloOnu = false;
                Log.e("debug", "utilizaModeloOnu-" + utilizaModeloOnu);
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
   * Equipment listed in the ONU selection dialog. When it comes from a PatrimonioTecnico only
   * entries with a non-blank MAC are kept; repository results are used unfiltered.
   */
  private List<Equipamento> equipamentosOnu;

  /**
   * ONU picked in the selection dialog, passed back to the dialog adapter so it can show the
   * earlier choice.
   */
  private Equipamento onuSelecionada;

  /**
   * Position of onuSelecionada in the dialog list, saved on confirmation.
   */
  private int posicaoOnu;

  /**
   * Inicia atualização de localização.
   */
  @SuppressLint("MissingPermission")
  private void iniciarAtualizacaoLocalizacao() {
    // Updates are delivered on the main looper, so locationCallback runs on the UI thread; the
    // lint suppression means location permission must already be granted when this runs.
    this.locationClient.requestLocationUpdates(this.getLocationRequest(),
      this.locationCallback, Looper.getMainLooper());
  }

  /**
   * Para atualização de localização.
   */
  private void pararAtualizacaoLocalizacao() {
    this.locationClient.removeLocationUpdates(this.locationCallback);
  }

  /**
   * Recebe parâmetros de obtenção de localização.
   *
   * @return configuração da obtenção de localização.
   */
  protected LocationRequest getLocationRequest() {
    // Built once and reused; updates come roughly every 10 s, never faster than every 5 s, at high
    // accuracy.
    if (this.locationRequest != null) {
      return this.locationRequest;
    }
    this.locationRequest = LocationRequest.create();
    this.locationRequest.setInterval(10000L)
      .setFastestInterval(5000L)
      .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    return this.locationRequest;
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The step controller is set up for this activity before anything below shows a card, and
    // ControladorEtapas.liberar releases it in onDestroy.
    ControladorEtapas.inicializar(this);
    InstalacaoDialogs.setupDialogs(this);
    // Both dispatchers receive this activity and the login so their later sends can report back
    // here.
    SapDispatcher.sincronizarDados(this, login);
    AtivacaoDispatcher.inicializar(this, login);
    // Loads the saved activation or starts one; an order whose mapping integrator is "OZ_MAP" also
    // gets the integrated mapping holder that ativarPlano fills later.
    this.ativarPlano = AtivarPlanoRepository.buscar(
      this.atendimento.getCodAtendimento());
    if (this.ativarPlano == null) {
      this.ativarPlano = new AtivarPlano(this.atendimento.getCodAtendimento());
      if (this.atendimento.getDadosMapeamento()
          .getIntegradoraMapeamento() != null
        && this.atendimento.getDadosMapeamento()
        .getIntegradoraMapeamento().equals("OZ_MAP")) {
        this.ativarPlano.createDadosMapeamentoIntegrado();
      }
    }
    // A new Etapas marks the plan step as done when the contract status is set and differs from
    // AGUARDANDO_INSTALACAO, and it is saved at once.
    this.etapas = EtapasRepository.buscar(this.atendimento.getCodAtendimento());
    if (this.etapas == null) {
      this.etapas = new Etapas(this.atendimento.getCodAtendimento());
      etapas.setAtivarPlano(this.atendimento.getStatusContrato() != null
        && !this.atendimento.getStatusContrato()
          .equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor()));
      this.salvarEtapas();
    }
    // Must come after etapas is loaded, because restoring images reads and updates the
    // anexarImagem flag.
    carregarImagensSalvas();
    // A newly created DadosFechamento is first saved when carregarFechamentos finishes.
    this.dadosFechamento = DadosFechamentoRepository
      .buscar(this.atendimento.getCodAtendimento());
    if (this.dadosFechamento == null) {
      this.dadosFechamento
        = new DadosFechamento(this.atendimento.getCodAtendimento(),
          this.atendimento.getIdEmpresa());
    }
    // Spinners are set up before the fields are filled; preencherCamposFechamento reads
    // ativarPlano and dadosFechamento prepared above.
    carregarFechamentos();
    preencherCamposFechamento();
    this.ocultarCamposConexao();
    // Passing null makes the suggestions come from the local equipment repository.
    this.carregarEquipamentosAutoComplete(null);
    // Location updates are stopped when the plan step is done or the contract is already
    // HABILITADO.
    if (etapas.getAtivarPlano()
      || atendimento.getStatusContrato()
      .equalsIgnoreCase(StatusContratoEnum.HABILITADO.toString())) {
      this.pararAtualizacaoLocalizacao();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Every record is written back when the screen leaves the foreground, so a restarted activity
    // resumes from the same step.
    this.salvarAtendimento();
    this.salvarEtapas();
    this.salvarDadosFechamento();
    this.salvarImagensSalvas();
    this.salvarAssinaturaImagem();
    this.pararAtualizacaoLocalizacao();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Updates resume each time the screen returns; onPause stops them.
    this.iniciarAtualizacaoLocalizacao();
  }

  /**
   * Recarrega o atendimento e os dados de fechamento salvos.
   *
   * @param codAtendimento código do atendimento.
   */
  public void recarregarAtendimento(final Long codAtendimento) {
    // Repeats the loading done in onStart with fresh repository data, for use after the order has
    // been updated elsewhere.
    this.atendimento = AtendimentoRepository.buscar(codAtendimento);
    if (this.atendimento == null
      || this.atendimento.getCodAtendimento() == null) {
      this.finish();
      return;
    }
    // Warns that the plan could not be enabled while the contract is still AGUARDANDO_INSTALACAO.
    if (this.atendimento.getStatusContrato() == null
      || this.atendimento.getStatusContrato()
      .equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor())) {
      Functions.alertInfor(this.getDrawer(),
        this.getString(R.string.nao_possivel_habilitar_plano));
    }
    this.ativarPlano = AtivarPlanoRepository.buscar(
      this.atendimento.getCodAtendimento());
    if (this.ativarPlano == null) {
      this.ativarPlano = new AtivarPlano(this.atendimento.getCodAtendimento());
      if (this.atendimento.getDadosMapeamento()
          .getIntegradoraMapeamento() != null
        && this.atendimento.getDadosMapeamento()
        .getIntegradoraMapeamento().equals("OZ_MAP")) {
        this.ativarPlano.createDadosMapeamentoIntegrado();
      }
    }
    // Unlike onStart, an existing Etapas has its plan flag recomputed here: true only when the
    // contract status equals HABILITADO. The result is always saved.
    this.etapas = EtapasRepository.buscar(this.atendimento.getCodAtendimento());
    if (this.etapas == null) {
      this.etapas = new Etapas(this.atendimento.getCodAtendimento());
      this.etapas.setAtivarPlano(this.atendimento.getStatusContrato() != null
        && !this.atendimento.getStatusContrato()
          .equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor()));
    } else {
      this.etapas.setAtivarPlano(
        StatusContratoEnum.HABILITADO.getValor()
          .equals(this.atendimento.getStatusContrato()));
    }
    this.salvarEtapas();
    this.dadosFechamento = DadosFechamentoRepository
      .buscar(this.atendimento.getCodAtendimento());
    if (this.dadosFechamento == null) {
      this.dadosFechamento
        = new DadosFechamento(this.atendimento.getCodAtendimento(),
          this.atendimento.getIdEmpresa());
    }
    carregarFechamentos();
    preencherCamposFechamento();
    this.ocultarCamposConexao();
    // Requires alertaPrincipal to have been set through setAlertaPrincipal before this runs.
    this.alertaPrincipal.dismiss();
  }

  /**
   * Carrega imagens salvas no aparelho.
   */
  private void carregarImagensSalvas() {
    // Called from onStart after etapas is loaded; an order without a record gets an empty one that
    // is saved at once.
    this.imagensSalvas = ImagensSalvasRepository
      .buscar(this.atendimento.getCodAtendimento());
    if (this.imagensSalvas == null) {
      this.imagensSalvas
        = new ImagensSalvas(this.atendimento.getCodAtendimento());
      this.salvarImagensSalvas();
    } else {
      // A stored signature path is restored only if the file still exists; then both signature
      // flags are set and the preview shows it.
      if (imagensSalvas.getCaminhoAssinatura() != null
        && !imagensSalvas.getCaminhoAssinatura().trim().equals("")) {
        this.assinaturaImagem
          = ImagemUtil.obterArquivo(imagensSalvas.getCaminhoAssinatura());
        if (assinaturaImagem != null) {
          assinado = true;
          assinaturaAtiva = true;
          previewAssinatura.setImageBitmap(
            BitmapFactory.decodeFile(
              assinaturaImagem.getAbsolutePath()));
        }
      }
      // Images are restored only while the image step is not marked done.
      if (!etapas.getAnexarImagem() && imagensSalvas.getImagens() != null) {
        // Starts true only for a non-empty list and any unsent image turns it false; for example
        // [sent, unsent] gives false, and an empty list gives false.
        boolean fotosEnviadas = imagensSalvas.getImagens().size() > 0;
        for (final ImagemSalva caminho : imagensSalvas.getImagens()) {
          if (!caminho.isEnviada()) {
            fotosEnviadas = false;
          }
          // A path stored as the text "null" is skipped.
          if (!caminho.getCaminho().equalsIgnoreCase("null")) {
            final File imagemAdicionada
              = ImagemUtil.obterArquivo(caminho.getCaminho());
            if (imagemAdicionada != null) {
              // An image whose file name is already in fotosFechamento is skipped, so calling this
              // twice does not duplicate previews.
              boolean permitido = true;
              for (final FotoFechamento temp : this.fotosFechamento) {
                if (temp.getArquivo().getName()
                  .equals(imagemAdicionada.getName())) {
                  permitido = false;
                  break;
                }
              }
              if (permitido) {
                // The type is the part of the file name before the first underscore, so
                // "PADRAO_1.jpg" yields "PADRAO".
                final String tipo;
                if (imagemAdicionada.getName().split("_").length >= 1) {
                  tipo = imagemAdicionada.getName().split("_")[0];
                } else {
                  tipo = "PADRAO";
                }
                this.fotosFechamento
                  .add(new FotoFechamento(imagemAdicionada, tipo,
                    caminho.isEnviada()));
                this.tiposImagensAdicionadas.add(tipo);
                // Decodes at a quarter of each dimension before scaling to an 80 by 80 thumbnail,
                // which keeps memory low for camera-sized files.
                final BitmapFactory.Options options
                  = new BitmapFactory.Options();
                options.inSampleSize = 4;
                final Bitmap compressed = Bitmap
                  .createScaledBitmap(
                    BitmapFactory
                      .decodeFile(caminho.getCaminho(), options),
                    80, 80, true);
                // The preview goes at index quantidadeImagens, and the counter then moves on so
                // previews and fotosFechamento stay aligned.
                this.adicionarPreviewImagem(compressed,
                  this.quantidadeImagens);
                this.quantidadeImagens += 1;
                if (this.quantidadeImagens >= this.maxImagens) {
                  this.addImageDocumento.setVisibility(View.GONE);
                }
              }
            }
          }
        }
        // When every restored image was already sent, the image step is marked done and
        // tirandoFoto is cleared.
        if (fotosEnviadas) {
          this.tirandoFoto = false;
        }
        etapas.setAnexarImagem(fotosEnviadas);
        this.salvarEtapas();
      }
    }
  }

  /**
   * Armazena caminho da assinatura nas imagens salvas.
   */
  public void salvarAssinaturaImagem() {
    // Does nothing until a signature file exists.
    if (this.assinaturaImagem != null) {
      this.imagensSalvas.setCaminhoAssinatura(this.assinaturaImagem.getAbsolutePath());
      this.salvarImagensSalvas();
    }
  }

  /**
   * Exibe ou oculta os dados de mapeamento.
   *
   * @param validaMapeamento se o fechamento possui validação de mapeamento.
   */
  private void exibirMapeamento(final boolean validaMapeamento) {
    // Called with fechamento.getValidaMapeamento() after a closing is selected.
    this.dadosMapeamento
      .setVisibility(validaMapeamento ? View.VISIBLE : View.GONE);
  }

  /**
   * Oculta campos de conexão no fechamento.
   */
  private void ocultarCamposConexao() {
    // Resets the connection and equipment area to its initial state with only the MAC input
    // visible.
    this.voltarTesteConexao.setVisibility(View.GONE);
    this.voltarVerificaConexao.setVisibility(View.GONE);
    this.equiClientLay.setVisibility(View.GONE);
    this.macTextLayout.setVisibility(View.VISIBLE);
    this.serialTextLayout.setVisibility(View.GONE);
    this.macSelLayout.setVisibility(View.GONE);
  }

  @Override
  public void onBackPressed() {
    // Saves all five records, including the activation, before navigating up to the parent screen.
    this.salvarAtendimento();
    this.salvarAtivacao();
    this.salvarDadosFechamento();
    this.salvarEtapas();
    this.salvarImagensSalvas();
    this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    NavUtils.navigateUpFromSameTask(this);
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    this.getMenuInflater().inflate(R.menu.menu_return, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // finish() still passes through onPause, which saves the order, steps, closing data and
    // images.
    if (item.getItemId() == R.id.menu_return) {
      this.finish();
    }
    return true;
  }

  /**
   * Carrega tipos de fechamento.
   */
  private void carregarFechamentos() {
    // Builds the closing, charge, MAC/serial, ONU model and supplier spinners and restores saved
    // choices; called from onStart and recarregarAtendimento.
    final List<Fechamento> fechamentoList
      = this.atendimento.getFechamentos();
    final ArrayList<String> listFechamento = new ArrayList<>();

    // A saved closing is restored only when etapas marks it prepared and a code matches; a match
    // on the third item gives list size 3 and position 2.
    for (final Fechamento fechamentoItem : fechamentoList) {
      listFechamento.add(fechamentoItem.getDescricaoFechamento());
      if (this.etapas.getFechamento()
        && this.dadosFechamento.getCodFechamento() != null
        && fechamentoItem.getCodFechamento().equals(
        this.dadosFechamento.getCodFechamento())) {
        this.posicaoFechamento = listFechamento.size() - 1;
        this.fechamento = fechamentoItem;
      }
    }
    this.tipoFechamento.setOnItemSelectedListener(
      new OnTipoFechamentoSelecionadoListener(this));
    final ArrayAdapter<String> adapterTipoFechamento
      = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner,
      listFechamento);
    adapterTipoFechamento
      .setDropDownViewResource(R.layout.layout_item_simples_spinner);
    this.tipoFechamento.setAdapter(adapterTipoFechamento);
    // Selection precedence: the matched position, locked when the closing is prepared, then any
    // saved posicaoFechamento overrides it. Each change lets the spinner notify
    // OnTipoFechamentoSelecionadoListener.
    if (this.posicaoFechamento != null) {
      this.tipoFechamento.setSelection(this.posicaoFechamento);
    }
    if (this.etapas.getFechamento()) {
      if (this.posicaoFechamento != null) {
        this.tipoFechamento.setSelection(this.posicaoFechamento);
        this.tipoFechamento.setEnabled(false);
      }
    }
    if (this.dadosFechamento.getPosicaoTipoFechamento() != null) {
      this.tipoFechamento.setSelection(this.dadosFechamento.getPosicaoTipoFechamento());
    }

    this.cobrancaServico
      .setOnItemSelectedListener(
        new OnCobrancaSelecionadaListener(this,
          this.login.getNomeTecnico()));
    final ArrayAdapter<String> adapterCobrancaServico = new ArrayAdapter<>(this,
      R.layout.layout_item_simples_spinner,
      this.getResources().getStringArray(R.array.sim_nao));
    adapterCobrancaServico
      .setDropDownViewResource(R.layout.layout_item_simples_spinner);
    this.cobrancaServico.setAdapter(adapterCobrancaServico);
    // Charge choice precedence: the saved position, then cobrancaAnterior, then position 1 or 2 of
    // R.array.sim_nao depending on getGeraCobrancaVisitaUpgradeDowngrade. With no closing
    // position, cobrancaAnterior becomes 0.
    if (this.posicaoFechamento != null) {
      if (this.dadosFechamento.getPosicaoCobranca() != null) {
        this.cobrancaAnterior = this.dadosFechamento.getPosicaoCobranca();
        this.cobrancaServico.setSelection(this.cobrancaAnterior);
      } else if (this.cobrancaAnterior != null) {
        this.cobrancaServico.setSelection(this.cobrancaAnterior);
      } else {
        this.cobrancaServico.setSelection(
          this.atendimento.getGeraCobrancaVisitaUpgradeDowngrade()
            ? 1 : 2);
      }
      // The charge spinner is locked only when the closing is prepared and a charge position was
      // saved.
      if (this.etapas.getFechamento()) {
        if (this.dadosFechamento.getPosicaoCobranca() != null) {
          this.cobrancaServico.setEnabled(false);
        }
      }
    } else {
      this.cobrancaAnterior = 0;
    }
    // Position 0 is Mac and position 1 is Serial, matching onMacOuSerialSelecionado.
    final List<String> macOuSerial = new ArrayList<>();
    macOuSerial.add("Mac");
    macOuSerial.add("Serial");
    this.macOuSerialSpinner
      .setOnItemSelectedListener(new MacSerialSpinnerListener(this));
    ArrayAdapter<String> adapterMacOuSerial
      = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner,
      macOuSerial);
    adapterMacOuSerial
      .setDropDownViewResource(R.layout.layout_item_simples_spinner);
    this.macOuSerialSpinner.setAdapter(adapterMacOuSerial);
    modeloOnuSpinner.
      setOnItemSelectedListener(new OnModeloOnuSelecionadoListener(this));
    if (this.atendimento.getFornecedorEquipamentos() != null
      && !this.atendimento.getFornecedorEquipamentos().isEmpty()
      && this.atendimento.getFornecedorEquipamentos().size()
      >= 1) {
      this.atendimento.getFornecedorEquipamentos()
        .sort(Comparator.comparing(FornecedorEquipamento::getId));
      this.fornecedorSpinner
        .setOnItemSelectedListener(new TipoFornecedorAdapter(this));
      final ArrayAdapter<FornecedorEquipamento> adapterFornecedor
        = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner,
        this.atendimento.getFornecedorEquipamentos());
      adapterFornecedor
        .setDropDownViewResource(R.layout.layout_item_simples_spinner);
      this.fornecedorSpinner.setAdapter(adapterFornecedor);
      // Supplier precedence: saved position, then the index of the order's supplier id, then 0.
      // With ids [5, 7, 9] and supplier id 7 the search finds index 1; with no match orElse gives
      // 0.
      if (this.dadosFechamento.getPosicaoFornecedor() != null) {
        this.fornecedorSpinner
          .setSelection(this.dadosFechamento.getPosicaoFornecedor());
        this.fornecedorSelecionado
          = (FornecedorEquipamento) this.fornecedorSpinner
          .getItemAtPosition(this.dadosFechamento.getPosicaoFornecedor());
      } else if (this.atendimento.getIdFornecedorEquipamento() != null) {
        final int position
          = IntStream.range(0,
          this.atendimento.getFornecedorEquipamentos().size())
          .filter(index -> this.fornecedorCorresponde(index))
          .findFirst()
          .orElse(0);
        this.fornecedorSpinner.setSelection(position);
        this.dadosFechamento.setPosicaoFornecedor(position);
        this.fornecedorSelecionado
          = (FornecedorEquipamento) this.fornecedorSpinner
          .getItemAtPosition(this.dadosFechamento.getPosicaoFornecedor());
      } else {
        this.fornecedorSpinner.setSelection(0);
        this.dadosFechamento.setPosicaoFornecedor(0);
        this.fornecedorSelecionado
          = (FornecedorEquipamento) this.fornecedorSpinner
          .getItemAtPosition(this.dadosFechamento.getPosicaoFornecedor());
      }
      // A supplier that provisions, before provisioning is recorded, gets the provisioning button
      // instead of the activation button.
      if (this.fornecedorSelecionado != null) {
        if (this.fornecedorSelecionado.isProvisiona()
          && !this.etapas.getProvisionado()) {
          this.avancarAtivarPlano.setVisibility(View.GONE);
          this.provisionarEquipamento.setVisibility(View.VISIBLE);
        } else {
          this.avancarAtivarPlano.setVisibility(View.VISIBLE);
          this.provisionarEquipamento.setVisibility(View.GONE);
        }
      }
      // Model text prefers the order's model, then the description saved in dadosFechamento, else
      // empty.
      this.modeloEquipamento
        .setText((this.atendimento.getModeloEquipamento() != null
        && !this.atendimento.getModeloEquipamento().isEmpty())
        ? this.atendimento.getModeloEquipamento() :
        (this.dadosFechamento.getModeloEquipamento() != null
          ? this.dadosFechamento.getModeloEquipamento().getDescricao() :
          ""));
    } else {
      // Orders without suppliers hide the model input and the provisioning button.
      this.modeloEquipamentoLayout.setVisibility(View.GONE);
      this.provisionarEquipamento.setVisibility(View.GONE);
      this.avancarAtivarPlano.setVisibility(View.VISIBLE);
    }
    if (this.fornecedorSelecionado == null
      || !this.fornecedorSelecionado.isProvisiona()
      || this.etapas.getProvisionado()) {
      this.avancarAtivarPlano.setVisibility(View.VISIBLE);
    }
    // Persists the supplier position chosen above.
    this.salvarDadosFechamento();
  }

  /**
   * Compares ids with equals, so boxed values are matched by value rather than by reference.
   */
  private boolean fornecedorCorresponde(final int index) {
    return this.atendimento.getFornecedorEquipamentos()
      .get(index).getId().equals(
        this.atendimento.getIdFornecedorEquipamento());
  }

  /**
   * Carrega equipamentos no AutoComplete e na lista de ONUs.
   *
   * @param patrimonioTecnico patrimônio do técnico; quando nulo, os
   *                          equipamentos são buscados no aparelho.
   */
  public void carregarEquipamentosAutoComplete(
    final PatrimonioTecnico patrimonioTecnico) {
    // Skipped when the autocomplete view isn't bound, though the progress dialog below is still
    // dismissed.
    if (this.equipamentosAutoComplete != null) {
      if (patrimonioTecnico != null
        && patrimonioTecnico.getEquipamentos() != null) {
        final List<Equipamento> temp = new ArrayList<>();
        for (final Equipamento equipamento
          : patrimonioTecnico.getEquipamentos()) {
          if (equipamento.getMac() != null
            && !equipamento.getMac().trim().equals("")) {
            temp.add(equipamento);
          }
        }
        equipamentosOnu = temp;
      } else {
        // Technicians with SAP integration get equipment filtered by the order's SAP branch;
        // others get all their equipment.
        if (login.getIntegraSap()) {
          equipamentosOnu = EquipamentoRepository.buscarPorTecnicoEFilial(
            login.getCodTecnico(), atendimento.getFilialSapTecnico());
        } else {
          equipamentosOnu = EquipamentoRepository.buscarPorTecnico(
            login.getCodTecnico());
        }
      }
      List<Equipamento> equipamentos;
      if (patrimonioTecnico != null
        && patrimonioTecnico.getEquipamentos() != null) {
        equipamentos = patrimonioTecnico.getEquipamentos();
      } else {
        if (login.getIntegraSap()) {
          equipamentos = EquipamentoRepository.buscarPorTecnicoEFilial(
            login.getCodTecnico(), atendimento.getFilialSapTecnico());
        } else {
          equipamentos = EquipamentoRepository.buscarPorTecnico(
            login.getCodTecnico());
        }
      }
      // The adapter is rebuilt from a new list on every call, discarding any suggestion removals
      // made before.
      this.equipamentoAdapter = new EquipamentosAutoCompleteAdapter(this,
        android.R.layout.simple_list_item_1, equipamentos);
      this.equipamentosAutoComplete.setAdapter(this.equipamentoAdapter);
      // Suggestions start from the first typed character.
      this.equipamentosAutoComplete.setThreshold(1);
      this.equipamentosAutoComplete.setOnItemClickListener((parent, view,
                                                            position, id) -> onEquipamentoSelecionado(parent, view, position, id));
    }
    // Dismisses the progress dialog a caller may have shown before reloading equipment.
    try {
      if (this.alertaObtendoEquipamento != null) {
        this.alertaObtendoEquipamento.dismiss();
      }
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The position belongs to the adapter's current filtered view, so the item is read from the
   * adapter and not from the original list; adding follows immediately.
   */
  private void onEquipamentoSelecionado(AdapterView parent, View view, int position, long id) {
    this.equipamentoSelecionado = this.equipamentoAdapter.getItem(position);
    this.adicionaEquipamentoEvent();
  }

  /**
   * Preenche campos da etapa de fechamento com informações salvas.
   */
  private void preencherCamposFechamento() {
    // A missing arrival record is created with the current time but not saved here.
    this.statusTecnico
      = StatusTecnicoRepository.buscar(this.atendimento.getCodAtendimento());
    if (this.statusTecnico == null) {
      this.statusTecnico
        = new StatusTecnicoAtendimento(this.atendimento.getCodAtendimento(),
        DataUtil.agora());
    }
    this.dataHoraChegada.setText(DataUtil
      .formatarDataHora(this.statusTecnico.getInicioAtividade()));
    // Each field is filled only while empty, so text the technician typed is never overwritten.
    // Signal precedence: order value, then activation data, then closing data, else empty.
    if (this.qualidadeSinal.getText().toString()
      .trim().equals("")) {
      this.qualidadeSinal
        .setText(
          (this.atendimento.getSinalONT() != null
            ? this.atendimento.getSinalONT() + ""
            : (this.ativarPlano.getDadosAtivacao()
              .getSinalColetado() != null
            && !this.ativarPlano
            .getDadosAtivacao()
            .getSinalColetado()
            .isEmpty() ? this.ativarPlano
            .getDadosAtivacao()
            .getSinalColetado() : (this.dadosFechamento.getSinalColetado() != null
            && !this.dadosFechamento.getSinalColetado().isEmpty() ?
            this.dadosFechamento.getSinalColetado() : ""))));
    }
    // Seal uses the same precedence: order, activation, closing data.
    if (this.lacre.getText().toString().trim().isEmpty()) {
      this.lacre.setText(this.atendimento.getLacre() != null
        && !this.atendimento.getLacre().isEmpty()
        ? this.atendimento.getLacre() : (this.
        ativarPlano.getDadosAtivacao().getLacre() != null
        && !this.ativarPlano
        .getDadosAtivacao().getLacre().isEmpty()
        ? this.ativarPlano.getDadosAtivacao().getLacre() :
        (this.dadosFechamento.getLacre() != null
          && !this.dadosFechamento.getLacre().isEmpty()
          ? this.dadosFechamento.getLacre() : "")));
    }
    // ONU MAC uses the same precedence: order, activation, closing data.
    if (this.macOnuText.getText().toString()
      .trim().equals("")) {
      this.macOnuText
        .setText(
          (this.atendimento.getMac_onu() != null
            && !this.atendimento.getMac_onu()
            .isEmpty() ? this.atendimento.getMac_onu() :
            (this.ativarPlano.getDadosAtivacao()
              .getMaconu() != null
              && !this.ativarPlano
              .getDadosAtivacao()
              .getMaconu().isEmpty()
              ? this.ativarPlano
              .getDadosAtivacao().getMaconu() :
              (this.dadosFechamento.getMacOnu() != null
                && !this.dadosFechamento.getMacOnu()
                .isEmpty()
                ? this.dadosFechamento.getMacOnu() :
                ""))));
    }
    // Model uses the same precedence, reading descriptions of the activation and closing model
    // objects.
    if (this.modeloEquipamento.getText().toString().trim().isEmpty()) {
      this.modeloEquipamento.setText(this.atendimento
        .getModeloEquipamento() != null
        && !this.atendimento.getModeloEquipamento()
        .isEmpty()
        ? this.atendimento.getModeloEquipamento()
        : (this.ativarPlano.getDadosAtivacao()
        .getModeloEquipamento().getDescricao()
        != null
        && !this.ativarPlano
        .getDadosAtivacao()
        .getModeloEquipamento().getDescricao()
        .isEmpty()
        ? this.ativarPlano
        .getDadosAtivacao()
        .getModeloEquipamento()
        .getDescricao()
        : (this.dadosFechamento.getModeloEquipamento()
        .getDescricao() != null
        && !this.dadosFechamento.getModeloEquipamento()
        .getDescricao().isEmpty()
        ? this.dadosFechamento
        .getModeloEquipamento().getDescricao() : "")));
    }
    // Unlike the fields above, the note is set without checking the current text; the order's note
    // wins over the saved one.
    obsFechamentoInsCon
      .setText((this.atendimento.getObservacao() != null
        && !this.atendimento.getObservacao().isEmpty()
        ? this.atendimento.getObservacao() :
        (this.dadosFechamento.getObservacao() != null
          && !this.dadosFechamento.getObservacao().isEmpty()
          ? this.dadosFechamento.getObservacao() : "")));
    // Box and output descriptions come from the order's mapping and are copied to the preview by
    // atualizarPreview.
    if (this.atendimento.getDadosMapeamento() != null) {
      this.descricaoCaixa.setText(
        this.atendimento.getDadosMapeamento().getDescricaoCaixa());
      this.descricaoSaida.setText(
        this.atendimento.getDadosMapeamento().getDescricaoSaida());
    }
  }

  /**
   * Atualiza campos de Saida conforme possui reserva.
   */
  private void atualizarCamposSaida() {
    // Decides whether box and output still need confirming. Without an output reservation both
    // count as confirmed; otherwise condominium, mapped and unmapped orders are handled
    // separately.
    if (this.atendimento.getReservaSaida()) {
      // Condominium orders are confirmed from the mapping, and its output is copied into the
      // activation data at once.
      if (this.atendimento.getEnderecoContrato().isCondominio()) {
        this.confirmadoSaida.setVisibility(View.VISIBLE);
        this.confirmarSaida.setVisibility(View.GONE);
        this.confirmadoCaixa.setVisibility(View.VISIBLE);
        this.confirmarCaixa.setVisibility(View.GONE);
        this.alterarCaixa.setVisibility(View.GONE);
        this.ativarPlano.getDadosAtivacao().setIdSaidaCaixaEscolhida(
          this.atendimento.getDadosMapeamento().getCodSaida());
        this.ativarPlano.getDadosAtivacao().setSaidaCaixaEscolhida(
          this.atendimento.getDadosMapeamento().getDescricaoSaida());
        this.saidaConfirmada = true;
        this.caixaConfirmada = true;
      } else if (this.atendimento.getDadosMapeamento().getDescricaoCaixa() != null
        && !this.atendimento.getDadosMapeamento().getDescricaoCaixa().trim()
        .equals("")
        && this.atendimento.getDadosMapeamento().getDescricaoSaida() != null
        && !this.atendimento.getDadosMapeamento().getDescricaoSaida().trim()
        .equals("")) {
        // With both descriptions present, confirmation is assumed only if the activation already
        // holds a chosen output id; otherwise the confirm buttons stay for the technician.
        if (this.ativarPlano != null
          && this.ativarPlano.getDadosAtivacao()
          .getIdSaidaCaixaEscolhida() != null) {
          this.confirmadoSaida.setVisibility(View.VISIBLE);
          this.confirmarSaida.setVisibility(View.GONE);
          this.confirmadoCaixa.setVisibility(View.VISIBLE);
          this.confirmarCaixa.setVisibility(View.GONE);
          this.saidaConfirmada = true;
          this.caixaConfirmada = true;
        }
      } else {
        // No mapping at all: the confirm buttons are hidden and the change-box button becomes an
        // add-box button.
        this.confirmarCaixa.setVisibility(
          View.INVISIBLE);
        this.confirmarSaida.setVisibility(
          View.INVISIBLE);
        this.alterarCaixa.setText(R.string.adicionar_caixa);
        // A view holds a single click listener, so from here taps go to adicionarCaixa instead of
        // the alterarCaixaEvent binding.
        this.alterarCaixa.setOnClickListener(null);
        this.alterarCaixa.setOnClickListener(view -> onAdicionarCaixaClick(view));
        // In the activation flow, before the plan step is done and once mapeamentoAlertado is set,
        // the no-mapping prompt is shown.
        if (FechamentoRegras.permiteMovimentacao(this.fechamento)) {
          if (!this.etapas.getAtivarPlano() && this.mapeamentoAlertado) {
            this.exibirSelecaoCaixaSemMapeamento();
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

  private void onAdicionarCaixaClick(final View v) {
    this.adicionarCaixa(false);
  }

  /**
   * Exibe informações da etapa de preview.
   */
  public void atualizarPreview() {
    // Preview values prefer the activation data and fall back to the closing data; box and output
    // are copied from the field views.
    this.caixaPreview.setText(this.descricaoCaixa.getText());
    this.saidaPreview.setText(this.descricaoSaida.getText());
    this.sinalPreview
      .setText((this.ativarPlano.getDadosAtivacao()
        .getSinalColetado() != null
        && !this.ativarPlano.getDadosAtivacao()
        .getSinalColetado().isEmpty() ? this.ativarPlano
        .getDadosAtivacao().getSinalColetado()
        : (this.dadosFechamento.getSinalColetado() != null
        && !this.dadosFechamento.getSinalColetado().isEmpty()
        ? this.dadosFechamento.getSinalColetado() : "")));
    this.lacrePreview
      .setText(this.ativarPlano.getDadosAtivacao().getLacre() != null
        && !this.ativarPlano.getDadosAtivacao().getLacre()
        .isEmpty() ? this.ativarPlano.getDadosAtivacao()
        .getLacre() : (this.dadosFechamento.getLacre() != null
        && !this.dadosFechamento.getLacre().isEmpty() ?
        this.dadosFechamento.getLacre() : ""));
    this.macOnuPreview
      .setText((this.ativarPlano.getDadosAtivacao().getMaconu() != null
        && !this.ativarPlano.getDadosAtivacao().getMaconu()
        .isEmpty()
        ? this.ativarPlano.getDadosAtivacao().getMaconu() :
        (this.dadosFechamento.getMacOnu() != null
          && !this.dadosFechamento.getMacOnu().isEmpty() ?
          this.dadosFechamento.getMacOnu() : "")));
    this.anexarImagemPreview.setText(this.etapas.getAnexarImagem()
      ? ConstanteEnum.SIM.getValor()
      : ConstanteEnum.NAO.getValor());
    // Each moved item is rendered with toString and put on its own line.
    String equi = "";
    String mat = "";
    for (final Equipamento equipamento : this.equipamentosMovimentados) {
      equi = equi.concat(String.format("%s \n", equipamento.toString()));
    }
    for (final Material material : this.materiaisMovimentados) {
      mat = mat.concat(String.format("%s \n", material.toString()));
    }
    this.equipamentosPreview.setText(equi);
    this.materiaisPreview.setText(mat);
    this.observacaoPreview.setText(this.obsFechamentoInsCon.getText());
  }

  /**
   * Carrega serviços relacionados ao fechamento selecionado.
   */
  private void carregarServicos() {
    // Gets a token, then asks for the services of the current closing code using
    // response.body().getToken().
    Call<ApiResponse> retornoToken = AutenticacaoApi.obterToken();
    retornoToken.enqueue(new Callback<ApiResponse>() {
      @Override
      public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
        if (!response.isSuccessful() || response.body() == null) {
          Functions.alertInfor(FechInstFibraActivity.this.drawer,
            "N\u00e3o foi poss\u00edvel buscar os servi\u00e7os, tente novamente!");
          return;
        }

        Call<BuscaServicosResponse> retornoCall = BuscaServicosApi.buscarServicos(
            FechInstFibraActivity.this.fechamento.getCodFechamento(),
            response.body().getToken());
        retornoCall.enqueue(new Callback<BuscaServicosResponse>() {
          @Override
          public void onResponse(Call<BuscaServicosResponse> call,
                        Response<BuscaServicosResponse> resposta) {
            // Only when both checks on the response pass: the available list is rebuilt with every
            // service unselected, serialVenda becomes true if any service has getIsVenda equal to
            // "1", and the services are stored on the order.
            if (resposta.isSuccessful() && resposta.body() != null) {
              etapas.setSerialVenda(false);
              final BuscaServicosResponse responseServicos = resposta.body();
              servicosDisponiveis.clear();
              for (final Servico servico : responseServicos.getServicos()) {
                servico.setSelecionado(false);
                FechInstFibraActivity.this.servicosDisponiveis.add(servico);
              }
              for (final Servico servico : responseServicos.getServicos()) {
                if (servico.getIsVenda().equals("1")) {
                  FechInstFibraActivity.this.etapas.setSerialVenda(true);
                  break;
                }
              }
              FechInstFibraActivity.this.atendimento
                  .setServicos(responseServicos.getServicos());
              // With the new services in place, the visible step and the charge spinner are
              // refreshed.
              FechInstFibraActivity.this.atualizarBotoesAvanco();
              FechInstFibraActivity.this.carregarServicosSpinner();
            } else {
              Functions.alertInfor(FechInstFibraActivity.this.drawer,
                "N\u00e3o foi poss\u00edvel buscar os servi\u00e7os, tente novamente!");
            }
          }

          @Override
          public void onFailure(Call<BuscaServicosResponse> call,
                        Throwable throwable) {
            Functions.alertInfor(FechInstFibraActivity.this.drawer,
              "N\u00e3o foi poss\u00edvel buscar os servi\u00e7os, tente novamente!");
          }
        });

      }

      @Override
      public void onFailure(Call<ApiResponse> call, Throwable throwable) {
        Functions.alertInfor(FechInstFibraActivity.this.drawer,
          "N\u00e3o foi poss\u00edvel buscar os servi\u00e7os, tente novamente!");
      }
    });
  }

  /**
   * Preenche etapa de preview com informações salvas.
   */
  public void preencherPreviewSalvo() {
    // Restores the preview of an already prepared closing and locks the closing and charge
    // spinners; each section has its own try so one failure doesn't stop the rest.
    String mat = "";
    try {
      // Falls back to an empty Fechamento when no code matches the saved one.
      Fechamento fechamentoEncontrado = new Fechamento();
      for (final Fechamento fech
        : this.atendimento.getFechamentos()) {
        if (fech.getCodFechamento().longValue()
          == this.dadosFechamento.getCodFechamento().longValue()) {
          fechamentoEncontrado = fech;
          break;
        }
      }
      // When no description matches, index ends equal to the item count.
      int index;
      for (index = 0;
           index < this.tipoFechamento.getAdapter().getCount();
           index++) {
        if (this.tipoFechamento.getAdapter().getItem(index)
          .toString().equals(
            fechamentoEncontrado.getDescricaoFechamento())) {
          break;
        }
      }
      this.tipoFechamento.setSelection(index);
      // The saved charge position is restored only for closings that generate a visit charge.
      if (fechamentoEncontrado.getGeraCobrancaVisita()) {
        this.cobrancaServico.setSelection(
          this.dadosFechamento.getPosicaoCobranca());
      }
    } catch (final Exception e) {
      e.printStackTrace();
    }
    this.tipoFechamento.setEnabled(false);
    this.cobrancaServico.setEnabled(false);
    try {
      // MAC prefers the activation data, then the order; signal prefers the order, then the
      // activation; seal prefers the closing data, then activation, then order.
      this.macOnuPreview
        .setText(this.ativarPlano != null
          && this.ativarPlano.getDadosAtivacao() != null
          && this.ativarPlano.getDadosAtivacao().getMaconu() != null
          ? this.ativarPlano.getDadosAtivacao().getMaconu()
          : (this.atendimento.getMac_onu() != null ?
          this.atendimento.getMac_onu() : ""));
      this.sinalPreview
        .setText(this.atendimento.getSinalONT() != null
          ? this.atendimento.getSinalONT() + ""
          : (this.ativarPlano != null
          && this.ativarPlano.getDadosAtivacao() != null
          && this.ativarPlano.getDadosAtivacao().getSinalColetado()
          != null
          ? this.ativarPlano.getDadosAtivacao().getSinalColetado()
          : ""));
      this.lacrePreview.setText(this.dadosFechamento.getLacre() != null
        ? this.dadosFechamento.getLacre()
        : (this.ativarPlano != null
        && this.ativarPlano.getDadosAtivacao().getLacre()
        != null
        ? this.ativarPlano.getDadosAtivacao().getLacre()
        : (this.atendimento.getLacre()
          != null ? this.atendimento.getLacre() : "")));
    } catch (final Exception e) {
      e.printStackTrace();
    }
    try {
      this.anexarImagemPreview
        .setText(this.etapas.getAnexarImagem()
          ? ConstanteEnum.SIM.getValor()
          : ConstanteEnum.NAO.getValor());
    } catch (final Exception e) {
      e.printStackTrace();
    }
    try {
      // Without SAP integration only codes are stored, so the moved items are reloaded from the
      // local stores by code and each material's quantity is copied from its saved movement.
      if (!this.login.getIntegraSap()) {
        if (this.dadosFechamento.getMovimentacaoEquipamentos() != null) {
          final long[] codProdutos
            = new long[this.dadosFechamento.getMovimentacaoEquipamentos().size()];
          for (int i = 0; i < codProdutos.length; i++) {
            codProdutos[i]
              = this.dadosFechamento.getMovimentacaoEquipamentos().get(i).getCodProduto();
          }
          this.equipamentosMovimentados
            = EquipamentoRepository.buscarPorCodigos(codProdutos);
        }
        if (this.dadosFechamento.getMovimentacaoMateriais() != null) {
          final long[] codMateriaiss
            = new long[this.dadosFechamento.getMovimentacaoMateriais().size()];
          for (int i = 0; i < codMateriaiss.length; i++) {
            codMateriaiss[i]
              = this.dadosFechamento.getMovimentacaoMateriais().get(i).getCodMaterial();
          }
          this.materiaisMovimentados
            = MaterialDao.buscarPorCodigos(codMateriaiss);

          for (final Material materialAtual
            : this.materiaisMovimentados) {
            for (final MovimentacaoMaterial temp
              : this.dadosFechamento.getMovimentacaoMateriais()) {
              if (temp.getCodMaterial()
                .equals(materialAtual.getCodMaterial())) {
                materialAtual
                  .setQuantidadeMaterial(temp.getQuantidade());
                break;
              }
            }
          }
        }
      } else {
        // With SAP integration the full lists were stored in DadosFechamento and are used
        // directly.
        equipamentosMovimentados = dadosFechamento.getEquipamentos();
        materiaisMovimentados = dadosFechamento.getMateriais();
      }
      String equi = "";
      for (final Equipamento equipamento : this.equipamentosMovimentados) {
        equi = equi
          .concat(String.format("%s \n", equipamento.toString()));
      }
      for (final Material material : this.materiaisMovimentados) {
        mat = mat.concat(String.format("%s \n", material.toString()));
      }
      this.equipamentosPreview.setText(equi);
      this.materiaisPreview.setText(mat);
    } catch (final Exception e) {
      e.printStackTrace();
    }
    try {
      this.observacaoPreview.setText(this.dadosFechamento.getObservacao());
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Abre câmera do dispositivo para captura de imagem.
   * @param tipo tipo de imagem.
   */
  private void abrirCamera(final String tipo) {
    // Marks the image step as in progress before anything else, even when no camera app is found.
    tirandoFoto = true;
    final Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // Nothing is launched if no activity can handle the capture intent.
    if (pictureIntent.resolveActivity(this.getPackageManager()) != null) {
      File photoFile = null;
      try {
        photoFile = ImagemUtil.criarArquivoImagem(this, tipo,
          this.atendimento.getCodContrato());
      } catch (final IOException ex) {
        ex.printStackTrace();
      }
      if (photoFile != null) {
        Uri photoURI = null;
        try {
          // The provider authority is ConstanteEnum.PROVIDER formatted with the package name; a
          // failure leaves photoURI null and the capture is still launched.
          photoURI = FileProvider.getUriForFile(this.getApplicationContext(),
            String.format(ConstanteEnum.PROVIDER.getValor(),
              this.getApplicationContext().getPackageName()),
            photoFile);
        } catch (final Exception ex) {
          Log.i("Tag", "Entrou no openCameraIntent catch ex: " + ex);
          ex.printStackTrace();
        }
        pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        // The entry and its type are added before launching, so onActivityResult finds the pending
        // photo at index quantidadeImagens.
        this.fotosFechamento.add(new FotoFechamento(photoFile, tipo));
        this.tiposImagensAdicionadas.add(tipo);
        startActivityForResult(pictureIntent,
          CodigoRequisicaoEnum.FOTO.getValor());
      }
    }
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent resultData) {
    super.onActivityResult(requestCode, resultCode, resultData);
    try {
      // Scan for the ONU field: colons are stripped, and anything other than 12 characters shows a
      // toast and clears the field. Six colon-separated pairs become 12 characters and pass.
      if (requestCode == CodigoRequisicaoEnum.COD_BARRAS.getValor() && !leitorMovEquipamento) {
        final IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, resultData);
        if (intentResult != null && intentResult.getContents() != null) {
          String macAddress = intentResult.getContents().replace(":", "");
          if (macAddress.length() != 12) {
            Toast.makeText(this, "MAC inv\u00e1lido, tente novamente!", Toast.LENGTH_LONG).show();
            macAddress = "";
          }
          macOnuText.setText(macAddress);
        }
      } else if (requestCode == CodigoRequisicaoEnum.COD_BARRAS.getValor() && leitorMovEquipamento) {
        IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, resultData);
        if (intentResult != null && intentResult.getContents() != null) {
          String macAddress = intentResult.getContents().replace(":", "");
          if (macAddress.length() == 12) {
            MacAddressHelper.buscarPorMac(this, macAddress);
          } else {
            Toast.makeText(this, "MAC inv\u00e1lido, tente novamente!", Toast.LENGTH_LONG).show();
          }
        }
      } else {
        // Any other request code, camera and gallery included, marks the image step as in
        // progress.
        tirandoFoto = true;
      }
      if (resultCode == RESULT_OK) {
        // The pending photo sits at index quantidadeImagens because abrirCamera appended it; its
        // file now holds the capture.
        if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
          final File foto = this.fotosFechamento.get(this.quantidadeImagens).getArquivo();
          final String caminho = foto.getAbsolutePath();
          final BitmapFactory.Options options = new BitmapFactory.Options();
          options.inSampleSize = 4;
          final Bitmap image = BitmapFactory.decodeFile(caminho, options);
          final Bitmap compressed = Bitmap.createScaledBitmap(image, 80, 80, true);
          this.adicionarPreviewImagem(compressed, this.quantidadeImagens);
          this.quantidadeImagens += 1;
          if (this.quantidadeImagens >= this.maxImagens) {
            this.addImageDocumento.setVisibility(View.GONE);
          }
          // The new path is persisted at once so a restart restores the preview.
          this.imagensSalvas.getImagens().add(new ImagemSalva(foto));
          this.salvarImagensSalvas();
        }
        if (requestCode == CodigoRequisicaoEnum.GALERIA.getValor()) {
          // The picked content is first copied to a temporary file, then into a new image file
          // named for the selected type, which falls back to "PADRAO" when blank.
          File imagemTemp = ImagemUtil.copiarImagemGaleria(this,
            resultData.getData(), this.tipoImagemSelecionado, this.atendimento.getCodContrato());
          if (imagemTemp != null) {
            this.tipoImagemSelecionado = this.tipoImagemSelecionado != null
              && !tipoImagemSelecionado.trim().equals("")
              ? this.tipoImagemSelecionado : "PADRAO";
            final File imagemDst
              = ImagemUtil.criarArquivoImagem(this, tipoImagemSelecionado,
              this.atendimento.getCodContrato());
            ImagemUtil.copiarArquivo(imagemTemp, imagemDst);
            this.fotosFechamento
              .add(new FotoFechamento(imagemDst, tipoImagemSelecionado));
            this.tiposImagensAdicionadas.add(tipoImagemSelecionado);
            final String caminho = imagemDst.getAbsolutePath();
            final BitmapFactory.Options options
              = new BitmapFactory.Options();
            options.inSampleSize = 4;
            final Bitmap image
              = BitmapFactory.decodeFile(caminho, options);

            final Bitmap compressed
              = Bitmap.createScaledBitmap(image, 80, 80, true);
            this.adicionarPreviewImagem(compressed,
              this.quantidadeImagens);
            this.quantidadeImagens += 1;
            if (this.quantidadeImagens >= this.maxImagens) {
              this.addImageDocumento.setVisibility(View.GONE);
            }
            this.imagensSalvas.getImagens()
              .add(new ImagemSalva(imagemDst));
            this.salvarImagensSalvas();
          }
        }
      } else if (requestCode
        == CodigoRequisicaoEnum.FOTO.getValor()) {
        this.fotosFechamento.remove(this.quantidadeImagens);
        this.tiposImagensAdicionadas.remove(this.quantidadeImagens);
      }
    } catch (final Exception e) {
      e.printStackTrace();
      // The same rollback runs when processing a photo throws, guarded against a missing entry.
      if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
        if (this.fotosFechamento.size() > this.quantidadeImagens) {
          this.fotosFechamento.remove(this.quantidadeImagens);
          this.tiposImagensAdicionadas.remove(this.quantidadeImagens);
        }
      }
    }
    // Every result but a barcode scan ends by showing the layout this class shows together with
    // tirandoFoto = true, the one with the distinct value in the third position; a scan stays on
    // the card it was read for.
    if (requestCode != CodigoRequisicaoEnum.COD_BARRAS.getValor()) {
      ControladorEtapas.exibirEtapas(8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8);
    }
  }

  /**
   * Armazena serviço selecionado no spinner.
   *
   * @param posicao posição do item no spinner de serviços.
   */
  public void selecionarServico(final Integer posicao) {
    // The position maps into atendimento.getServicos() because carregarServicosSpinner builds its
    // entries in that order.
    this.posicaoServico = posicao;
    this.dadosFechamento
      .setIdServico(this.atendimento.getServicos().get(this.posicaoServico)
        .getIdServico());
  }

  /**
   * Carrega fechamento selecionado e atualiza informações exibidas
   * conforme fechamento selecionado.
   *
   * @param posicao posição do item no spinner de fechamentos.
   */
  public void selecionarTipoFechamento(final Integer posicao) {
    // The position is saved before the closing is resolved, so it survives a restart even if
    // nothing else completes.
    this.posicaoFechamento = posicao;
    this.dadosFechamento.setPosicaoTipoFechamento(this.posicaoFechamento);
    this.salvarDadosFechamento();
    final String tipo = this.tipoFechamento
      .getItemAtPosition(this.posicaoFechamento).toString();
    // The closing is matched by description, taking the first match when descriptions repeat.
    for (final Fechamento fechamentoItem
      : this.atendimento.getFechamentos()) {
      if (fechamentoItem.getDescricaoFechamento()
        .equals(tipo)) {
        this.fechamento = fechamentoItem;
        Log.e("tipoFechamento",this.fechamento.getCodFechamento()+"");
        Log.e("tipoFechamento",ResultadoAtendimento.INSTALACAO_CONCLUIDA+"");
        break;
      }
    }
    // Besides carregarServicos, a second services request runs below; its handler only recomputes
    // serialVenda, stores the services and refreshes the step, and it refreshes the step on
    // failure too.
    this.carregarServicos();
    // These lines run immediately, before either response arrives.
    this.ativarPlano.getDadosAtivacao()
      .setIdFechamento(this.fechamento.getCodFechamento());
    Call<ApiResponse> retornoToken = AutenticacaoApi.obterToken();
    retornoToken.enqueue(new Callback<ApiResponse>() {
      @Override
      public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
        if (!response.isSuccessful() || response.body() == null) {
          return;
        }

        Call<BuscaServicosResponse> retornoCall = BuscaServicosApi.buscarServicos(
            FechInstFibraActivity.this.fechamento.getCodFechamento(),
            response.body().getToken());
        retornoCall.enqueue(new Callback<BuscaServicosResponse>() {
          @Override
          public void onResponse(Call<BuscaServicosResponse> call,
                        Response<BuscaServicosResponse> resposta) {
            if (resposta.isSuccessful() && resposta.body() != null) {
              etapas.setSerialVenda(false);
              final BuscaServicosResponse responseServicos = resposta.body();
              for (final Servico servico : responseServicos.getServicos()) {
                if (servico.getIsVenda().equals("1")) {
                  FechInstFibraActivity.this.etapas.setSerialVenda(true);
                  break;
                }
              }
              FechInstFibraActivity.this.atendimento
                  .setServicos(responseServicos.getServicos());
              FechInstFibraActivity.this.atualizarBotoesAvanco();
            }
          }

          @Override
          public void onFailure(Call<BuscaServicosResponse> call,
                        Throwable throwable) {
            FechInstFibraActivity.this.atualizarBotoesAvanco();
          }
        });

      }

      @Override
      public void onFailure(Call<ApiResponse> call, Throwable throwable) {

      }
    });

    this.salvarAtivacao();
    // Box and output confirmation depends on the closing, so it is recomputed for each selection.
    this.atualizarCamposSaida();
    this.exibirMapeamento(this.fechamento.getValidaMapeamento());
  }

  /**
   * Oculta campo MAC ou Serial conforme selecionado.
   *
   * @param posicao posição do item selecionado no spinner
   *                de MAC ou Serial.
   */
  public void onMacOuSerialSelecionado(final Integer posicao) {
    // Position 1 means Serial; every other position means Mac.
    if (posicao.equals(1)) {
      this.tipoMacOuSerial = "Serial";
      this.macTextLayout.setVisibility(View.GONE);
      this.serialTextLayout.setVisibility(View.VISIBLE);
    } else {
      this.tipoMacOuSerial = "Mac";
      this.macTextLayout.setVisibility(View.VISIBLE);
      this.serialTextLayout.setVisibility(View.GONE);
    }
  }

  /**
   * Carrega serviços disponíveis para serem vendidos.
   */
  public void carregarServicosSpinner() {
    // Entries follow atendimento.getServicos(), so a spinner position indexes that list directly
    // in selecionarServico.
    final List<Servico> servicoList
      = atendimento.getServicos();
    final ArrayList<String> listServico = new ArrayList<>();
    for (final Servico servico : servicoList) {
      listServico.add(servico.getDescricao());
    }
    this.servicoCobranca.setOnItemSelectedListener(
      new OnServicoSelecionadoListener(this));
    final ArrayAdapter<String> adapterServico
      = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner,
      listServico);
    adapterServico
      .setDropDownViewResource(R.layout.layout_item_simples_spinner);
    this.servicoCobranca.setAdapter(adapterServico);
  }


  /**
   * Gets a token and, if ONU models are in use when the token arrives, requests the models of the
   * named supplier.
   */
  private void carregarModelosOnu(String fornecedor) {
    Call<ApiResponse> retornoToken = AutenticacaoApi.obterToken();
    retornoToken.enqueue(new Callback<ApiResponse>() {
      @Override
      public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
        if (!response.isSuccessful() || response.body() == null) {
          return;
        }
        if (utilizaModeloOnu) {
          modeloOnuLayout.setVisibility(View.VISIBLE);
          Call<RetornoModeloOnu> retornoCall
            = OnuApi.buscarModelos(response.body().getToken(), fornecedor);
          retornoCall.enqueue(new Callback<RetornoModeloOnu>() {
            @Override
            public void onResponse(Call<RetornoModeloOnu> call,
                          Response<RetornoModeloOnu> resposta) {
              if (resposta.isSuccessful() && resposta.body() != null) {
                List<ModeloOnu> modelosOnu = resposta.body().getResposta();
                // The spinner adapter is replaced only with a non-empty list, so an empty answer
                // keeps the earlier models.
                if (modelosOnu.size() > 0) {
                  ArrayAdapter<ModeloOnu> adapterModeloOnu
                    = new ArrayAdapter<>(
                    FechInstFibraActivity.this,
                    R.layout.layout_item_simples_spinner,
                    modelosOnu);
                  adapterModeloOnu
                    .setDropDownViewResource(R.layout.layout_item_simples_spinner);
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

  public void selecionarFornecedor(final Integer posicao) {
    // The supplier position is saved before anything else reads the spinner.
    this.dadosFechamento.setPosicaoFornecedor(posicao);
    this.salvarDadosFechamento();
    this.fornecedorSelecionado = (FornecedorEquipamento) this.fornecedorSpinner.getItemAtPosition(posicao);
    carregarModelosOnu(fornecedorSelecionado.getDescricao());
    if (this.fornecedorSelecionado != null) {
      // The supplier id goes into the activation's model, and that model is also set on the
      // closing data; both records are saved.
      this.ativarPlano.getDadosAtivacao().getModeloEquipamento()
        .setIdFornecedor(this.fornecedorSelecionado.getId());
      this.dadosFechamento.setModeloEquipamento(
        this.ativarPlano.getDadosAtivacao().getModeloEquipamento());
      this.salvarDadosFechamento();
      this.salvarAtivacao();
      this.atualizarBotaoProvisionar();
      if (this.fornecedorSelecionado != null
        && this.fornecedorSelecionado.isProvisiona()) {
        this.avancarAtivarPlano.setVisibility(View.GONE);
        this.provisionarEquipamento.setVisibility(View.VISIBLE);
      } else {
        this.avancarAtivarPlano.setVisibility(View.VISIBLE);
        this.provisionarEquipamento.setVisibility(View.GONE);
      }
    }

  }

  /**
   * Reads the ModeloOnu object straight from the spinner adapter.
   */
  public void selecionarModeloOnu(final Integer posicao) {
    modeloOnuSelecionado = (ModeloOnu)
      modeloOnuSpinner.getItemAtPosition(posicao);
  }

  /**
   * Shows the provisioning button for suppliers that provision, without looking at etapas.
   */
  private void atualizarBotaoProvisionar() {
    if (this.fornecedorSelecionado != null
      && this.fornecedorSelecionado.isProvisiona()) {
      this.provisionarEquipamento.setVisibility(View.VISIBLE);
    } else {
      this.provisionarEquipamento.setVisibility(View.GONE);
    }
  }

  /**
   * Atualiza os botões conforme etapa de fechamento.
   */
  private void atualizarBotoesAvanco() {
    // Precedence: closing code -100, which passes the same value in every position; a signed OS,
    // with the distinct value last; the activation flow; an unprepared closing; a prepared but
    // unsigned one; otherwise the last card.
    if (this.fechamento.getCodFechamento().longValue() == -100L) {
      ControladorEtapas
        .exibirEtapas(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
    } else if (this.etapas.getOsAssinada()) {
      ControladorEtapas
        .exibirEtapas(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0);
    } else if (FechamentoRegras.permiteMovimentacao(this.fechamento)) {
      this.voltarObservacaoFechamento.setVisibility(View.VISIBLE);
      // The PPPoE import button follows the same flag that avancarAtivarPlanoEvent checks.
      if (DetailOSActivity.flagImportarMacPppoe.equals("1")) {
        importarMacPpoe.setVisibility(View.VISIBLE);
      } else {
        importarMacPpoe.setVisibility(View.GONE);
      }
      // Closing already prepared: the preview is restored, then the signature and finalize state
      // decide the card.
      if (this.etapas.getFechamento()) {
        this.preencherPreviewSalvo();
        if (this.fechamento.getAssinaturaDigitalObrigatoria()) {
          if (!this.etapas.getAssinatura()) {
            // The signature dialog opens only when no signature exists and none is being captured;
            // the card with the distinct value in the tenth position is then shown.
            if (!assinaturaAtiva && !assinado) {
              AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
            }
            ControladorEtapas.exibirEtapas(8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8);
          } else if (!this.etapas.getFechado() && !this.atendimento.getFechado()) {
            ControladorEtapas.setTextoAvancar(this.getString(R.string.finalziar_atendimento));
            this.avancarPreviewFechamento.setCompoundDrawables(null,
              null, null, null);
            this.avancarPreviewFechamento
              .setOnClickListener(view -> onEnviarFechamentoAssinado(view));
            this.voltarPreviewFechamento.setVisibility(View.GONE);
            ControladorEtapas.exibirEtapas(8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
          } else {
            ControladorEtapas.exibirEtapas(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0);
          }
        } else {
          ControladorEtapas.setTextoAvancar(
            this.getString(R.string.finalziar_atendimento));
          this.avancarPreviewFechamento.setCompoundDrawables(null,
            null, null, null);
          this.avancarPreviewFechamento
            .setOnClickListener(view -> onEnviarFechamento(view));
          this.voltarPreviewFechamento.setVisibility(View.GONE);
          ControladorEtapas.exibirEtapas(8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
        }
      } else {
        // Closing not prepared yet. Once the plan step is done, or the contract is no longer
        // awaiting installation, the next card depends on provisioning, pending images, sold
        // serials and stock movement.
        boolean voltarImagem = false;
        if ((this.atendimento.getStatusContrato() != null
          && !this.atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor()))
          || this.etapas.getAtivarPlano()) {
          // A provisioning supplier, with no photo in progress, leads to the connection test card
          // with its error texts hidden and the back button from equipment available.
          if (this.fornecedorSelecionado != null
            && this.fornecedorSelecionado.isProvisiona() && !tirandoFoto) {
            this.errorConexaoLabel.setVisibility(View.GONE);
            this.errorVerificaConexao.setVisibility(View.GONE);
            this.getTesteConexaoLayout().setVisibility(View.VISIBLE);
            this.verficarNovamente.setVisibility(View.GONE);
            this.voltarVerificaConexao.setVisibility(View.GONE);
            this.voltarTesteConexao.setVisibility(View.GONE);
            ControladorEtapas
              .exibirEtapas(8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8);
            this.voltarEquipamento.setVisibility(View.VISIBLE);
            voltarImagem = true;
          } else if (!tirandoFoto) {
            // Images that this closing requires but that are not done keep the image step.
            if (!this.etapas.getAnexarImagem()
              && this.fechamento.getImagensConclusaoVisita()) {
              ControladorEtapas
                .exibirEtapas(8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8);
            } else {
              // Sold serials come first, then a pending equipment scan, then the movement rules in
              // exibirProximaMovimentacao.
              if (this.etapas.getSerialVenda()) {
                ControladorEtapas.exibirEtapa(ControladorEtapas
                  .CardEtapa.SerialMacFechamentoCard.getPosicao());
              } else if (leitorMovEquipamento) {
                ControladorEtapas.exibirEtapas(8, 8, 8, 8,
                  0, 8, 8, 8, 8, 8, 8);
              } else {
                exibirProximaMovimentacao();
              }
            }
          } else {
            ControladorEtapas
              .exibirEtapas(8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8);
          }
        } else {
          // Plan not done and contract still awaiting installation: the card with the distinct
          // value in the first position.
          ControladorEtapas
            .exibirEtapas(0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8);
        }
        // Button pattern shared by this branch; the eighth value shows voltarImagem only when the
        // connection test card was chosen above.
        ControladorEtapas
          .exibirBotoes(0, 0, 0, 8, 0, 0, 0,
            voltarImagem ? 0 : 8, 0, 0, 0, 8, 0);
        ControladorEtapas
          .setTextoAvancar(this.getString(R.string.avancar));
        // Restores the forward icon that the finalize states remove.
        this.avancarPreviewFechamento
          .setCompoundDrawables(
            null,
            null,
            this.getDrawable(R.drawable.icone_botao_prosseguir_24px),
            null);
      }
    } else if (!this.etapas.getFechamento()) {
      if (!tirandoFoto) {
        if (this.etapas.getSerialVenda()) {
          ControladorEtapas.exibirEtapa(ControladorEtapas
            .CardEtapa.SerialMacFechamentoCard.getPosicao());
        } else {
          ControladorEtapas
            .exibirEtapas(8, 8, 8, 8, 8,
              8,
              8,
              0, 8, 8, 8);
        }
      } else {
        ControladorEtapas
          .exibirEtapas(8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8);
      }
      ControladorEtapas
        .exibirBotoes(0, 0, 0, 0, 0, 0, 0,
          0, 8, 0, 0, 8, 0);
      ControladorEtapas.setTextoAvancar(this.getString(R.string.finalziar_atendimento));
      this.avancarPreviewFechamento.setCompoundDrawables(null,
        null, null, null);
    } else if (!this.etapas.getOsAssinada()) {
      this.preencherPreviewSalvo();
      ControladorEtapas
        .setTextoAvancar(this.getString(R.string.finalziar_atendimento));
      this.avancarPreviewFechamento.setCompoundDrawables(null, null,
        null, null);
      this.avancarPreviewFechamento
        .setOnClickListener(view -> onEnviarFechamentoConcluido(view));
      this.voltarPreviewFechamento.setVisibility(View.GONE);
      ControladorEtapas
        .exibirEtapas(8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
    } else {
      ControladorEtapas
        .exibirEtapas(8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0);
    }
  }

  /**
   * All these button handlers replace the binding of avancarPreviewFechamentoEvent, so they send
   * without its confirmation dialog.
   */
  private void onEnviarFechamentoAssinado(final View v) {
    this.enviarFechamentoDados();
  }

  private void onEnviarFechamento(final View v) {
    this.enviarFechamentoDados();
  }

  private void onEnviarFechamentoConcluido(final View v) {
    this.enviarFechamentoDados();
  }

  /**
   * Exibe botão para fechar atendimento.
   */
  public void exibirBotaoFinalizar() {
    // For callers outside this class: restores the preview and turns the preview button into a
    // direct send.
    this.preencherPreviewSalvo();
    ControladorEtapas
      .setTextoAvancar(this.getString(R.string.finalziar_atendimento));
    this.avancarPreviewFechamento.setCompoundDrawables(null, null,
      null, null);
    this.avancarPreviewFechamento
      .setOnClickListener(view -> onEnviarFechamentoFinal(view));
    this.voltarPreviewFechamento.setVisibility(View.GONE);
    ControladorEtapas
      .exibirEtapas(8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
  }

  private void onEnviarFechamentoFinal(final View v) {
    this.enviarFechamentoDados();
  }

  /**
   * Configura listas de equipamentos, materiais e serviços.
   */
  private void configurarListas() {
    // Each adapter receives the list object and this activity.
    final RecyclerView.Adapter adapterEquipamento
      = new EquipamentosListaAdapter(
        this.equipamentosMovimentados, this);
    this.equipamentosLista.setAdapter(adapterEquipamento);
    final RecyclerView.LayoutManager layoutManagerEquipamento
      = new LinearLayoutManager(this,
      RecyclerView.VERTICAL, false);
    this.equipamentosLista.setLayoutManager(layoutManagerEquipamento);
    final RecyclerView.Adapter adapterMaterial
      = new MateriaisListaAdapter(this.materiaisMovimentados, this);
    this.materiaisLista.setAdapter(adapterMaterial);
    final RecyclerView.LayoutManager layoutManagerMaterial
      = new LinearLayoutManager(this,
      RecyclerView.VERTICAL, false);
    this.materiaisLista.setLayoutManager(layoutManagerMaterial);
    final RecyclerView.Adapter adapterServico
      = new ServicosListaAdapter(
        this.servicosSelecionados, this, this.servicosDisponiveis);
    this.servicosLista.setAdapter(adapterServico);
    final RecyclerView.LayoutManager layoutManagerServico
      = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
    this.servicosLista.setLayoutManager(layoutManagerServico);
  }

  /**
   * Adiciona equipamento selecionado à lista de equipamentos
   * movimentados.
   */
  @OnClick(R.id.addEquipamento)
  public void adicionaEquipamentoEvent() {
    // Needs a selected item and non-blank autocomplete text, except during a movement scan, where
    // the text may be empty.
    if (this.equipamentoSelecionado != null
      && (!this.equipamentosAutoComplete.getText().toString()
      .trim().equals("") || this.leitorMovEquipamento)) {
      final Long selecionado = this.equipamentoSelecionado.getCodProduto();
      // The item is looked up again in the technician's stock by product code; an unknown code
      // adds nothing but still refreshes the list.
      final Equipamento equipamento
        = EquipamentoRepository.buscarDoTecnico(
          this.login.getCodTecnico(), selecionado);
      if (equipamento != null) {
        final boolean permiteVariasMovMesmoTipoEquip
          = atendimento.getRegraMovimentacao()
          .isPermiteVariasMovMesmoTipoEquip();
        // Functions.validaMovimentacaoEquipamento decides whether the item may join the list,
        // given the current list, the order's rule on several items of one type and SAP
        // integration.
        final boolean permitido
          = Functions.validaMovimentacaoEquipamento(
            equipamento,
          this.equipamentosMovimentados,
          permiteVariasMovMesmoTipoEquip,
            this.login.getIntegraSap()
        );
        if (permitido) {
          this.equipamentosMovimentados.add(equipamento);
          // The item leaves the suggestions so it can't be picked twice, and the text is cleared.
          this.removerDoAutoComplete(this.equipamentoSelecionado);
        } else if (!permiteVariasMovMesmoTipoEquip) {
          Functions
            .DialogPers(
              this, this.getString(
                R.string.nao_permitido_mov_equipamento_tipo),
              this.getString(R.string.btn_ok));
        }
      }
      ((EquipamentosListaAdapter) this.equipamentosLista.getAdapter())
        .atualizarLista(this.equipamentosMovimentados);
      this.equipamentosLista.getAdapter().notifyDataSetChanged();
    } else {
      Functions
        .alertInfor(
          findViewById(R.id.drawer),
          this.getString(R.string.voce_deve_selecionar_equipamento_primeiro));
    }


  }

  /**
   * Remove equipamento da lista de equipamentos movimentados.
   *
   * @param equipamento equipamento a ser removido.
   */
  public void removerEquipamento(final Equipamento equipamento) {
    // The first item with the same product code is removed and returned to the suggestions.
    if (equipamento != null) {
      int index;
      for (index = 0;
           index < this.equipamentosMovimentados.size();
           index++) {
        if (this.equipamentosMovimentados
          .get(index)
          .getCodProduto().equals(equipamento.getCodProduto())) {
          break;
        }
      }
      this.equipamentosMovimentados.remove(index);
      this.adicionarNoAutoComplete(equipamento);
    }
    ((EquipamentosListaAdapter) this.equipamentosLista.getAdapter())
      .atualizarLista(this.equipamentosMovimentados);
    this.equipamentosLista.getAdapter().notifyDataSetChanged();
  }

  /**
   * Remove equipamento da lista exibida no autocomplete e limpa o campo.
   *
   * @param equipamento equipamento a ser removido.
   */
  private void removerDoAutoComplete(final Equipamento equipamento) {
    this.equipamentoAdapter.remove(equipamento);
    this.equipamentosAutoComplete.setText("");
  }

  /**
   * Devolve equipamento ao autocomplete.
   *
   * @param equipamento equipamento a ser adicionado.
   */
  private void adicionarNoAutoComplete(final Equipamento equipamento) {
    this.equipamentoAdapter.add(equipamento);
  }

  /**
   * Atualiza informação de qualidade de sinal da ONT.
   *
   * @param charSequence caracteres digitados no campo.
   */
  @OnTextChanged(R.id.qualidadeSinal)
  public void qualidadeSinalChanged(final CharSequence charSequence) {
    // Empty text isn't mirrored, so clearing the field keeps the last value in both records;
    // nothing is saved here.
    if (!charSequence.toString().isEmpty()) {
      this.dadosFechamento.setSinalColetado(charSequence.toString());
      this.ativarPlano.getDadosAtivacao()
        .setSinalColetado(charSequence.toString());
    }
  }

  /**
   * Atualiza campos relacionados a lacre e modelo de equipamento.
   *
   * @param charSequence caracteres digitados no campo.
   */
  @OnTextChanged({R.id.lacre, R.id.modeloEquipamento})
  public void lacreModeloEquipamentoChanged(final CharSequence charSequence) {
    // Both fields are read whichever one changed. The activation gets trimmed text and the closing
    // data the raw seal text; only the closing data is saved.
    if (!this.lacre.getText().toString().trim().equals("")) {
      this.ativarPlano.getDadosAtivacao()
        .setLacre(this.lacre.getText().toString().trim());
      this.dadosFechamento.setLacre(this.lacre.getText().toString());
      this.salvarDadosFechamento();
    }
    if (!this.modeloEquipamento.getText().toString()
      .trim().equals("")) {
      this.ativarPlano.getDadosAtivacao()
        .getModeloEquipamento()
        .setDescricao(this.modeloEquipamento.getText().toString().trim());
      this.dadosFechamento
        .getModeloEquipamento().setDescricao(this.modeloEquipamento.getText().toString());
      this.salvarDadosFechamento();
    }
  }

  /**
   * Salva ativação atualizada.
   */
  public void salvarAtivacao() {
    // Each of these save helpers writes the whole current object through its repository.
    AtivarPlanoRepository.salvar(this.ativarPlano);
  }

  /**
   * Salva etapas atualizadas.
   */
  public void salvarEtapas() {
    EtapasRepository.salvar(this.etapas);
  }

  /**
   * Salva dados de fechamento atualizados.
   */
  public void salvarDadosFechamento() {
    DadosFechamentoRepository
      .salvar(this.dadosFechamento);
  }

  /**
   * Salva imagens a enviar atualizadas.
   */
  private void salvarImagensSalvas() {
    ImagensSalvasRepository.salvar(this.imagensSalvas);
  }

  /**
   * Remove material da lista de materiais movimentados.
   *
   * @param material material a ser removido.
   */
  public void removerMaterial(final Material material) {
    // The first material with the same code is removed; the adapter then gets the updated list.
    if (material != null) {
      int index;
      for (index = 0;
           index < this.materiaisMovimentados.size();
           index++) {
        if (this.materiaisMovimentados
          .get(index)
          .getCodMaterial().equals(material.getCodMaterial())) {
          break;
        }
      }
      this.materiaisMovimentados.remove(index);
    }
    ((MateriaisListaAdapter) this.materiaisLista.getAdapter())
      .atualizarLista(this.materiaisMovimentados);
    this.materiaisLista.getAdapter().notifyDataSetChanged();
  }

  @OnClick(R.id.avancarAtivarPlano)
  public void avancarAtivarPlanoEvent() {
    // With the PPPoE flag on, activation waits until an import succeeds in this session;
    // macPppoeImportado is not persisted.
    if (DetailOSActivity.flagImportarMacPppoe.equals("1") && !macPppoeImportado) {
      mostrarMensagem("\u00c9 necess\u00e1rio importar o mac PPPoE");
      return;
    }

    // Suppliers that provision must either have provisioned or have declined it; a decline asks
    // again, where yes activates without provisioning and no reopens the provisioning prompt.
    if (this.fornecedorSelecionado != null
      && this.fornecedorSelecionado.isProvisiona()) {
      if (this.etapas.getProvisionado()) {
        this.ativarPlano(false);
      } else if (this.etapas.getNaoProvisionado()) {
        final AlertDialog.Builder builder
          = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.atencao);
        builder.setMessage(
          R.string.ativar_plano_sem_provisionamento)
          .setPositiveButton(R.string.sim,
            (dialog, which) -> onConfirmarAtivarPlano(dialog, which))
          .setNegativeButton(R.string.n_o,
            (dialog, which) -> onNegarAtivarPlano(dialog, which));
        builder.create().show();
      } else {
        Functions
          .alertInfor(this.drawer,
            this.getString(R.string.provisionar_equipamento_primeiro));
      }
    } else {
      this.ativarPlano(false);
    }
  }

  private void onConfirmarAtivarPlano(final DialogInterface dialog, final int which) {
    this.ativarPlano(false);
  }

  private void onNegarAtivarPlano(final DialogInterface dialog, final int which) {
    this.provisionarEquipamentoEvent();
  }

  private String tipoMacOuSerial = "Mac";

  private boolean macPppoeImportado = false;

  /**
   * Ativa o plano do cliente.
   *
   * @param isProvisionar provisiona caso seja true.
   */
  private void ativarPlano(final boolean isProvisionar) {
    // Copies the form into DadosAtivacao, checks it is complete, then either opens provisioning or
    // dispatches the activation. The current location, when known, becomes the activation
    // coordinates.
    if (this.localizacaoAtual != null) {
      this.ativarPlano.getDadosAtivacao()
        .setLatitude(String.format("%s",
          this.localizacaoAtual.getLatitude()));
      this.ativarPlano.getDadosAtivacao()
        .setLongitude(String.format("%s",
          this.localizacaoAtual.getLongitude()));
    }
    this.ativarPlano.getDadosAtivacao()
      .setLacre(this.lacre.getText().toString().trim());
    // The ONU identifier comes from the MAC or the serial field, following tipoMacOuSerial.
    if (tipoMacOuSerial.equals("Mac")) {
      this.ativarPlano.getDadosAtivacao()
        .setMaconu(this.macOnuText.getText().toString().trim());
    } else {
      this.ativarPlano.getDadosAtivacao()
        .setMaconu(this.serialOnuText.getText().toString().trim());
    }
    this.ativarPlano.getDadosAtivacao()
      .setSinalColetado(
        this.qualidadeSinal.getText().toString().trim());
    Log.e("debug", "entrou no seta modelo");
    // With ONU models in use the description comes from the chosen model; otherwise from the
    // free-text field.
    if (utilizaModeloOnu) {
      this.ativarPlano.getDadosAtivacao()
        .getModeloEquipamento().setDescricao(modeloOnuSelecionado.getDescricao());
    } else {
      this.ativarPlano.getDadosAtivacao()
        .getModeloEquipamento().setDescricao(
        this.modeloEquipamento.getText().toString().trim());
    }
    Log.e("debug", "entrou no seta modelo->"
      + this.ativarPlano.getDadosAtivacao()
      .getModeloEquipamento().getDescricao());
    // For non-condominium orders with an output reservation, the mapped output, box and, for
    // ConnectMaster, component ids are copied into the activation.
    if (!this.atendimento.getEnderecoContrato().isCondominio()) {
      if (this.atendimento.getReservaSaida()) {
        this.ativarPlano.getDadosAtivacao()
          .setSaidaCaixaEscolhida(
            this.atendimento.getDadosMapeamento().getDescricaoSaida());
        this.ativarPlano.getDadosAtivacao()
          .setIdSaidaCaixaEscolhida(
            this.atendimento.getDadosMapeamento().getCodSaida());
        this.ativarPlano.getDadosAtivacao()
          .setDescricaoCaixaEscolhida(
            this.atendimento.getDadosMapeamento().getDescricaoCaixa());
        if (this.atendimento.getDadosMapeamento().isIntegraConnectMaster()) {
          this.ativarPlano.getDadosAtivacao()
            .setIdPortaComponenteCM(this.atendimento
              .getDadosMapeamento().getIdPortaComponenteCM());
          this.ativarPlano.getDadosAtivacao()
            .setIdComponenteCM(this.atendimento
              .getDadosMapeamento().getIdComponenteCM());
          this.ativarPlano.getDadosAtivacao()
            .setIdLocationCM(this.atendimento
              .getDadosMapeamento().getIdLocationCM());
        }
      }
    }
    this.ativarPlano.getDadosAtivacao()
      .setIdFechamento(
        this.fechamento.getCodFechamento());

    // Complete when: the box/output check passes (no reservation, no mapping validation, a
    // confirmed chosen output, or a condominium), and signal, closing id, seal and ONU id are
    // present. With suppliers, a model description and supplier id are also required.
    if (this.ativarPlano != null
      && this.ativarPlano.getDadosAtivacao() != null
      && (!this.atendimento.getReservaSaida()
      || !this.fechamento.getValidaMapeamento()
      || ((this.ativarPlano.getDadosAtivacao()
      .getIdSaidaCaixaEscolhida() != null
      && this.caixaConfirmada && this.saidaConfirmada))
      || this.atendimento.getEnderecoContrato().isCondominio())
      && this.ativarPlano.getDadosAtivacao().getSinalColetado() != null
      && !this.ativarPlano.getDadosAtivacao().getSinalColetado()
      .trim().equals("")
      && this.ativarPlano.getDadosAtivacao().getIdFechamento() != null
      && this.ativarPlano.getDadosAtivacao().getLacre() != null
      && !this.ativarPlano.getDadosAtivacao().getLacre().trim()
      .equals("")
      && this.ativarPlano.getDadosAtivacao().getMaconu() != null
      && !this.ativarPlano.getDadosAtivacao().getMaconu().trim()
      .equals("")
      && (this.atendimento.getFornecedorEquipamentos() == null
      || this.atendimento.getFornecedorEquipamentos().size()
      <= 0
      || (this.ativarPlano.getDadosAtivacao()
      .getModeloEquipamento().getDescricao() != null
      && !this.ativarPlano.getDadosAtivacao()
      .getModeloEquipamento().getDescricao().trim().
        equals(
          "")
      && this.ativarPlano.getDadosAtivacao()
      .getModeloEquipamento().getIdFornecedor() != null))

    ) {
      // Sinal é sempre armazenado como valor negativo.
      final String sinal;
      try {
        sinal = String.format("%s",
          Math.abs(
            Double.parseDouble(
              this.qualidadeSinal.getText().toString().replaceAll(
                "-", "").replace(",", ".").trim())) * -1.0);
      } catch (final NumberFormatException e) {
        Functions.alertInfor(this.drawer, "Informe o sinal em n\u00famero.");
        return;
      }
      this.ativarPlano.getDadosAtivacao().setSinalColetado(sinal);
      this.dadosFechamento.setSinalColetado(sinal);
      // The closing data receives the same identifier, seal and model sent with the activation.
      if (tipoMacOuSerial.equals("Mac")) {
        this.dadosFechamento.setMacOnu(this.macOnuText.getText().toString().trim());
      } else {
        this.dadosFechamento.setMacOnu(this.serialOnuText.getText().toString().trim());
      }
      this.dadosFechamento.setLacre(this.lacre.getText().toString().trim());
      this.dadosFechamento
        .setModeloEquipamento(this.ativarPlano.getDadosAtivacao().getModeloEquipamento());
      // Mapped output ids are kept for the closing only when the order reserves an output and the
      // closing validates mapping.
      if (this.atendimento.getReservaSaida()) {
        if (this.fechamento.getValidaMapeamento()) {
          if (this.atendimento.getDadosMapeamento().isIntegraConnectMaster()) {
            this.dadosFechamento
              .setIdLocationCM(this.atendimento.getDadosMapeamento().getIdLocationCM());
            this.dadosFechamento
              .setIdComponenteCM(this.atendimento.getDadosMapeamento().getIdComponenteCM());
            this.dadosFechamento
              .setIdPortaComponenteCM(this.atendimento.getDadosMapeamento().getIdPortaComponenteCM());
          }
          this.dadosFechamento
            .setCodSaida(this.atendimento.getDadosMapeamento().getCodSaida());
        }
      }
      this.atendimento.setMac_onu(this.dadosFechamento.getMacOnu());
      // A justification already stored in the activation is kept; otherwise the text from the last
      // box change is used.
      if (this.ativarPlano.getDadosAtivacao()
        .getJustificativaAlteracao() == null
        || this.ativarPlano.getDadosAtivacao()
        .getJustificativaAlteracao().equals("")) {
        this.ativarPlano.getDadosAtivacao()
          .setJustificativaAlteracao(this.justificativaAlteracao);
      }
      // All four records are saved before anything is sent, so a failure later can't lose the
      // entered data.
      this.salvarEtapas();
      this.salvarDadosFechamento();
      this.salvarAtivacao();
      this.salvarAtendimento();
      Log.e("Ativar", "Ativar:" + this.atendimento.getDadosMapeamento().getIntegradoraMapeamento());
      // "OZ_MAP" orders also fill the integrated mapping data with box, port and full contract
      // address.
      if (this.atendimento.getDadosMapeamento().getIntegradoraMapeamento() != null &&
        this.atendimento.getDadosMapeamento().getIntegradoraMapeamento().equals("OZ_MAP")) {
        String codigoCaixa = this.atendimento.getDadosMapeamento().getCodCaixa();
        String codigoPorta = this.atendimento.getDadosMapeamento().getCodSaida();
        String numeroPorta = this.atendimento.getDadosMapeamento().getNumeroPorta();
        String descricaoCaixa = this.atendimento.getDadosMapeamento().getDescricaoCaixa();
        String descricaoSaida = this.atendimento.getDadosMapeamento().getDescricaoSaida();
        String enderecoContrato = this.atendimento.getEnderecoContrato().enderecoCompleto();
        this.ativarPlano.getDadosMapeamentoIntegrado().setCodigoCaixa(codigoCaixa);
        this.ativarPlano.getDadosMapeamentoIntegrado().setCodigoPorta(codigoPorta);
        this.ativarPlano.getDadosMapeamentoIntegrado().setNumeroPorta(numeroPorta);
        this.ativarPlano.getDadosMapeamentoIntegrado().setDescricaoCaixa(descricaoCaixa);
        this.ativarPlano.getDadosMapeamentoIntegrado().setDescricaoPorta(descricaoSaida);
        this.ativarPlano.getDadosMapeamentoIntegrado().setEndereco(enderecoContrato);
      }
      // Provisioning opens RealizaProvisionamento with the order, Wi-Fi and supplier data; the box
      // code is null when the order has no mapping.
      if (isProvisionar) {
        String idCaixa;
        if (this.atendimento.getDadosMapeamento() != null) {
          idCaixa = this.atendimento.getDadosMapeamento().getCodCaixa();
        } else {
          idCaixa = null;
        }
        final RealizaProvisionamento realizaProvisionamento
          = RealizaProvisionamento
            .newInstance(
              FechInstFibraActivity.this,
              this.atendimento.getCodAtendimento(),
          this.atendimento.getNomeCliente(),
          this.atendimento.getWifiUsuario(),
          this.atendimento.getWifiSenha(),
              false,
              this.fornecedorSelecionado.getTipoEquipamento(),
              this.atendimento.getFornecedorEquipamentos(),
              this.atendimento.getCodContrato(),
              this.atendimento.getEnderecoContrato().getIdCidade(),
              idCaixa,
              modeloOnuSelecionado, utilizaModeloOnu
          );
        realizaProvisionamento.show(this.getSupportFragmentManager(), "");
      } else {
        AtivacaoDispatcher.ativarPlano(this, this.login);
      }
    } else {
      Functions
        .alertInfor(
          this.drawer,
          "Voc\u00ea deve fornecer todas as informa\u00e7\u00f5es.");
    }
  }


  /**
   * Verifica a conexão WiFi antes de prosseguir.
   */
  @OnClick(R.id.avancarTesteConexao)
  public void avancarTesteEvent() {
    // Wi-Fi is required. When App.isValidarConexao() is set, the version request must complete
    // through its first callback before moving on; its second callback shows the cannot-validate
    // dialog.
    if (Functions.isConectadoWifi(this)) {
      if (App.isValidarConexao()) {
        final Call<Versao> request
          = VersaoApi.buscarVersao();
        if (request != null) {
          request.enqueue(new Callback<Versao>() {
            @Override
            public void onResponse(
              @NonNull final Call<Versao> call,
              @NonNull final Response<Versao> response) {
              proximaEtapaTeste();
            }

            @Override
            public void onFailure(@NonNull final Call<Versao> call,
                          @NonNull final Throwable throwable) {
              Functions
                .DialogPers(FechInstFibraActivity.this,
                  "N\u00e3o foi possivel validar a Conex\u00e3o, verifica se o cliente se encontra conectado.",
                  "OK");
            }
          });
        } else {
          proximaEtapaTeste();
        }
      } else {
        proximaEtapaTeste();
      }
    } else {
      Functions.DialogPers(this,
        "Voc\u00ea deve estar conectado no WiFi para poder continuar.",
        "OK");
    }
  }

  /**
   * Próxima etapa do fechamento após testes de conexão.
   */
  private void proximaEtapaTeste() {
    // Images still required by the closing come first; otherwise the stock movement rules decide.
    if (this.fechamento.getImagensConclusaoVisita()
      && !this.etapas.getAnexarImagem()) {
      ControladorEtapas.exibirEtapas(8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8);
    } else {
      exibirProximaMovimentacao();
    }
  }


  /**
   * Exibe novamente o layout de teste de conexão.
   */
  @OnClick(R.id.verficarNovamente)
  public void verificarNovamenteEvent() {
    this.getTesteConexaoLayout().setVisibility(View.VISIBLE);
    this.getBotaoVerificarNovamente().setVisibility(View.GONE);
  }

  /**
   * Volta da etapa de imagens.
   */
  @OnClick(R.id.voltarImagem)
  public void voltarImagemEvent() {
    // Outside the activation flow this returns to the card with the distinct value in the eighth
    // position; in the activation flow only a provisioning supplier has a card to go back to.
    // tirandoFoto is cleared either way.
    if (!FechamentoRegras.permiteMovimentacao(this.fechamento)) {
      ControladorEtapas
        .exibirEtapas(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8);
    } else if (this.fornecedorSelecionado != null
      && this.fornecedorSelecionado.isProvisiona()) {
      ControladorEtapas.exibirEtapas(8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8);
    }
    tirandoFoto = false;
  }

  /**
   * Avança da etapa de serial/MAC para a próxima etapa.
   */
  @OnClick(R.id.avancarSerialMacFechamento)
  public void avancarSerialMacEvent() {
    // The text is saved before choosing the next card.
    if (!this.serialMacFechamentoInsCon.getText().toString().trim().equals("")) {
      this.dadosFechamento.setSerialMac(this.serialMacFechamentoInsCon.getText().toString());
      this.salvarDadosFechamento();
      if (FechamentoRegras.permiteMovimentacao(this.fechamento)) {
        this.atualizarPreview();
        ControladorEtapas
          .exibirEtapa(ControladorEtapas.CardEtapa
            .ObservacaoFechamento.getPosicao());
      } else {
        // Outside the activation flow, required images still pending are taken before the note
        // step.
        if (!this.etapas.getAnexarImagem()
          && this.fechamento.getImagensConclusaoVisita()) {
          tirandoFoto = true;
          ControladorEtapas
            .exibirEtapa(ControladorEtapas.CardEtapa
              .ImagensFechamentoCard.getPosicao());
        } else {
          atualizarPreview();
          ControladorEtapas
            .exibirEtapa(ControladorEtapas.CardEtapa
              .ObservacaoFechamento.getPosicao());
        }
      }
    } else {
      Functions
        .alertInfor(
          findViewById(R.id.drawer),
          this.getString(R.string.deve_fornecer_serial_ou_mac));
    }
  }

  /**
   * Volta da etapa de serial para a anterior.
   */
  @OnClick(R.id.voltarSerialMacFechamento)
  public void voltarSerialMacEvent() {
    // When equipment movement is optional the image card precedes this one; otherwise the generic
    // back logic applies.
    if (this.atendimento.getRegraMovimentacao()
      .getMovimentaEquipamento().equalsIgnoreCase(
        OpcaoMovimentacaoEnum.OPCIONAL.name())) {
      ControladorEtapas
        .exibirEtapa(ControladorEtapas.CardEtapa
          .ImagensFechamentoCard.getPosicao());
    } else {
      this.voltarEtapaAnterior();
    }

  }


  /**
   * Avança etapa de imagens e, quando houver imagens, as envia.
   */
  @OnClick(R.id.avancarImagem)
  public void avancarImagemEvent() {
    // Checks that every image type required by the closing is among the added types.
    final boolean permitido = ImagemUtil.possuiTiposObrigatorios(
      this.fechamento.getImagensFechamento(),
      this.tiposImagensAdicionadas);
    // Four cases: images required and complete, send any and continue; required but incomplete,
    // warn; not required but some added, send them; not required and none added, continue.
    if (this.fechamento.getImagensConclusaoVisita()
      && permitido) {
      if (this.fotosFechamento.size() > 0) {
        // The forward button is hidden and a progress dialog shown while
        // SapDispatcher.enviarImagens uploads; the dispatcher is expected to report back through
        // the getters for those views.
        this.avancarImagem.setVisibility(View.GONE);
        this.alertaAnexarImagens.show();
        SapDispatcher.enviarImagens(this, this.login,
          this.atendimento, this.fotosFechamento);
      } else {
        exibirProximaMovimentacao();
      }
    } else if (this.fechamento.getImagensConclusaoVisita()
      && !permitido) {
      Functions
        .alertInfor(findViewById(R.id.drawer),
          this.getString(R.string.voce_deve_todos_tipos_imagens));
    } else if (!this.fechamento.getImagensConclusaoVisita()
      && this.fotosFechamento.size() > 0) {
      this.avancarImagem.setVisibility(View.GONE);
      this.alertaAnexarImagens.show();
      SapDispatcher.enviarImagens(this, this.login,
        this.atendimento, this.fotosFechamento);
    } else if (!this.fechamento.getImagensConclusaoVisita()) {
      this.tirandoFoto = false;
      if (FechamentoRegras.permiteMovimentacao(this.fechamento)) {
        exibirProximaMovimentacao();
      } else {
        atualizarPreview();
        ControladorEtapas
          .exibirEtapa(ControladorEtapas.CardEtapa
            .TemMovimentacaoMaterialCard.getPosicao());
      }
    } else {
      atualizarPreview();
      ControladorEtapas
        .exibirEtapa(ControladorEtapas.CardEtapa
          .TemMovimentacaoMaterialCard.getPosicao());
    }
  }


  /**
   * Volta da tela de movimentação de equipamento.
   */
  @OnClick(R.id.voltarEquipamento)
  public void voltarEquipamentoEvent() {
    if (this.atendimento.getRegraMovimentacao()
      .getMovimentaEquipamento().equalsIgnoreCase(
        OpcaoMovimentacaoEnum.OPCIONAL.name())) {
      ControladorEtapas
        .exibirEtapas(8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8);
    } else {
      this.voltarEtapaAnterior();
    }
  }

  /**
   * Avança da tela de movimentação de equipamento.
   */
  @OnClick(R.id.avancarEquipamento)
  public void avancarEquipamentoEvent() {
    // Advancing is blocked only when no equipment was added, the order has no DocEntry and
    // equipment movement is flagged.
    if (this.equipamentosMovimentados.size() < 1
      && this.atendimento.getDocEntry() == null
      && this.dadosFechamento.isMovimentaEquipamento()) {
      Functions
        .alertInfor(findViewById(R.id.drawer),
          this.getString(R.string.movimentacao_equipamento_alert));
    } else {
      // Equipment movement is then recorded as true even with an empty list;
      // finalizarDadosFechamento only sends lists that are non-empty.
      this.dadosFechamento.setMovimentaEquipamento(true);
      if (this.atendimento.getMovimentaEstoqueAtendimento()) {
        // Material rule SIM opens the material list with selection, any other value except NAO
        // asks whether to move material, and NAO skips straight ahead.
        if (!this.atendimento.getRegraMovimentacao()
          .getMovimentaMaterial().equalsIgnoreCase(
            OpcaoMovimentacaoEnum.NAO.name())) {
          if (this.atendimento.getRegraMovimentacao()
            .getMovimentaMaterial().equalsIgnoreCase(
              OpcaoMovimentacaoEnum.SIM.name())) {
            this.dadosFechamento.setMovimentaMaterial(true);
            this.exibirSelecaoMaterial();
            ControladorEtapas
              .exibirEtapas(8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
          } else {
            ControladorEtapas
              .exibirEtapas(8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
          }
        } else {
          ControladorEtapas
            .exibirEtapas(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8);
        }
      } else {
        ControladorEtapas
          .exibirEtapas(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8);
      }

    }
  }

  /**
   * Volta da tela de movimentação de material.
   */
  @OnClick(R.id.voltarMaterial)
  public void voltarMaterialEvent() {
    // Goes back to the equipment step unless the rule excludes equipment movement.
    if (this.atendimento.getMovimentaEstoqueAtendimento()) {
      if (!this.atendimento.getRegraMovimentacao()
        .getMovimentaEquipamento().equalsIgnoreCase(
          OpcaoMovimentacaoEnum.NAO.name())) {
        this.exibirMovimentacaoEquipamento();
      } else {
        this.voltarEtapaAnterior();
      }
    } else {
      this.voltarEtapaAnterior();
    }
  }

  /**
   * Avança da tela de movimentação de material.
   */
  @OnClick(R.id.avancarMaterial)
  public void avancarMaterialEvent() {
    // Blocked only when no material was added, the order has no DocEntry and material movement is
    // flagged.
    if (this.materiaisMovimentados.size() < 1
      && this.atendimento.getDocEntry() == null
      && this.dadosFechamento.isMovimentaMaterial()) {
      Functions
        .alertInfor(findViewById(R.id.drawer),
          this.getString(R.string.movimentacao_material_alert));
    } else {
      ControladorEtapas
        .exibirEtapas(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8);
    }
  }

  /**
   * Volta da tela de observação do fechamento.
   */
  @OnClick(R.id.voltarObservacaoFechamento)
  public void voltarObservacaoFechamentoEvent() {
    // Only acts in the activation flow; elsewhere the tap does nothing. It walks back through the
    // material and equipment rules to the nearest step that applies.
    if (FechamentoRegras.permiteMovimentacao(this.fechamento)) {
      if (this.atendimento.getMovimentaEstoqueAtendimento()) {
        if (this.atendimento.getRegraMovimentacao().getMovimentaMaterial()
          .equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
          ControladorEtapas
            .exibirEtapa(ControladorEtapas.CardEtapa
              .TemMovimentacaoMaterialCard.getPosicao());
        } else {
          if (!this.atendimento.getRegraMovimentacao().getMovimentaMaterial()
            .equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            this.exibirMovimentacaoMaterial();
          } else {
            if (!this.atendimento.getRegraMovimentacao().getMovimentaEquipamento()
              .equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
              this.exibirMovimentacaoEquipamento();
            } else {
              this.voltarEtapaAnterior();
            }
          }
        }
      } else {
        this.voltarEtapaAnterior();
      }
    }
  }

  /**
   * Avança da tela de observação do fechamento.
   */
  @OnClick(R.id.avancarObservacaoFechamento)
  public void avancarObservacaoFechamentoEvent() {
    // A non-blank note is saved; charge services come next when Functions.hasExibeCobranca allows
    // it, then the preview or the pending image step.
    if (!this.obsFechamentoInsCon.getText().toString().trim().equals("")) {
      this.dadosFechamento.setObservacao(this.obsFechamentoInsCon.getText().toString());
      this.salvarDadosFechamento();
      if (Functions
        .hasExibeCobranca(this.fechamento, this.atendimento)) {
        ControladorEtapas
          .exibirEtapa(ControladorEtapas.CardEtapa
            .ServicoCobrancaCard.getPosicao());
      } else if (FechamentoRegras.permiteMovimentacao(this.fechamento)) {
        this.atualizarPreview();
        ControladorEtapas
          .exibirEtapas(8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
      } else {
        if (!this.etapas.getAnexarImagem()
          && this.fechamento.getImagensConclusaoVisita()) {
          tirandoFoto = true;
          ControladorEtapas
            .exibirEtapas(8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8);
        } else {
          this.atualizarPreview();
          ControladorEtapas
            .exibirEtapas(8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
        }
      }
    } else {
      Functions
        .alertInfor(findViewById(R.id.drawer),
          this.getString(R.string.deve_fornecer_observacao));
    }
  }

  @OnClick(R.id.avancarServico)
  public void avancarServicoEvent() {
    // The chosen service ids are stored here and saved later with the rest of the closing data.
    final List<Long> servicosIds = new ArrayList<>();
    for (final Servico servico : this.servicosSelecionados) {
      servicosIds.add(servico.getIdServico());
    }
    this.dadosFechamento.setServicosIds(servicosIds);
    Log.e("#avancarServicoEvent","Entrou");
    if (FechamentoRegras.permiteMovimentacao(this.fechamento)) {
      this.atualizarPreview();
      ControladorEtapas
        .exibirEtapas(8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
    } else {
      if (!this.etapas.getAnexarImagem()
        && this.fechamento.getImagensConclusaoVisita()) {
        tirandoFoto = true;
        ControladorEtapas
          .exibirEtapas(8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8);
      } else {
        this.atualizarPreview();
        ControladorEtapas
          .exibirEtapas(8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8);
      }
    }
  }

  @OnClick(R.id.voltarServico)
  public void voltarServicoEvent() {
    ControladorEtapas
      .exibirEtapa(ControladorEtapas.CardEtapa
        .ObservacaoFechamento.getPosicao());
  }


  @OnClick(R.id.adicionarServico)
  public void adicionarServicoEvent() {
    ServicoSelecaoUtil
      .abrirSelecaoServico(this, this.fechamento,
        this.servicosDisponiveis,
        this.servicosSelecionados,
        this.servicosLista);
  }

  @OnClick(R.id.voltarPreviewFechamento)
  public void voltarPreviewFechamentoEvent() {
    // In the activation flow and once images are done, this returns to the card with the distinct
    // value in the eighth position; otherwise to the image step.
    if (FechamentoRegras.permiteMovimentacao(this.fechamento)) {
      ControladorEtapas
        .exibirEtapas(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8);
    } else if (!this.etapas
      .getAnexarImagem()) {
      tirandoFoto = true;
      ControladorEtapas
        .exibirEtapas(8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8);
    } else {
      ControladorEtapas
        .exibirEtapas(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8);
    }
  }

  @OnClick(R.id.avancarPreviewFechamento)
  public void avancarPreviewFechamentoEvent() {
    // Confirmation before preparing the closing; cancel only closes the dialog.
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setCancelable(false);
    builder.setTitle(this.getString(R.string.confirmar_dados));
    builder.setMessage(this.getString(R.string.confrimar_dados_fechamento))
      .setPositiveButton(this.getString(R.string.confirmar),
        (dialog, which) -> onConfirmarEnvioPreview(dialog, which))
      .setNegativeButton(this.getString(R.string.cancelar),
        (dialog, which) -> {

        });
    builder.create().show();
  }

  private void onConfirmarEnvioPreview(final DialogInterface dialog, final int which) {
    this.enviarDadosFechamento();
  }

  @OnClick(R.id.assinarNovamente)
  public void assinarNovamenteEvent() {
    // Only opens the signature capture when one isn't already active.
    if (!assinaturaAtiva) {
      AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
    }
  }

  @OnClick(R.id.finalizarAtendimento)
  public void finalizarAtendimentoEvent() {
    // The signature must exist; it is uploaded by SapDispatcher.enviarAssinatura while a progress
    // dialog shows.
    if (assinado) {
      this.alertaAnexarAssinatura.show();
      SapDispatcher.enviarAssinatura(this, login, atendimento, assinaturaImagem);
    } else {
      Functions
        .alertInfor(findViewById(R.id.drawer),
          this.getString(R.string.deve_assinar_finalizar_atendimento));
    }
  }

  @OnClick(R.id.confirmarCaixa)
  public void confirmarCaixaEvent() {
    // A blank box description can't be confirmed; the technician is told to validate the box
    // instead.
    if (!this.atendimento.getDadosMapeamento().getDescricaoCaixa().trim()
      .equals("")) {
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(this.getString(R.string.confirma_caixa));
      builder.setMessage(
        String.format("Confirma que a caixa escolhida \u00e9: '%s'",
          this.atendimento.getDadosMapeamento().getDescricaoCaixa()))
        .setPositiveButton(this.getString(R.string.confirmar),
          (dialog, which) -> onConfirmarCaixaMapeada(dialog, which))
        .setNegativeButton(this.getString(R.string.cancelar), null);
      builder.create();
      builder.show();
    } else {
      Functions
        .alertInfor(
          findViewById(R.id.drawer),
          this.getString(R.string.validar_caixa_msg));
    }
  }

  private void onConfirmarCaixaMapeada(final DialogInterface dialog, final int id) {
    this.confirmadoCaixa.setVisibility(View.VISIBLE);
    this.confirmarCaixa.setVisibility(View.GONE);
    this.caixaConfirmada = true;
  }

  @OnClick(R.id.confirmarSaida)
  public void confirmarSaidaEvent() {
    if (!this.atendimento.getDadosMapeamento().getDescricaoSaida().trim()
      .equals("")) {
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(this.getString(R.string.confirmacao_saida));
      builder.setMessage(String
        .format("Confirma que a saida escolhida \u00e9: '%s'",
          this.atendimento.getDadosMapeamento().getDescricaoSaida()))
        .setPositiveButton(this.getString(R.string.confirmar),
          (dialog, which) -> onConfirmarSaidaMapeada(dialog, which))
        .setNegativeButton(this.getString(R.string.cancelar), null);
      builder.create();
      builder.show();
    } else {
      Functions
        .alertInfor(
          findViewById(R.id.drawer),
          "N\u00e3o possui Saida, Adicione uma saida no Alterar Caixa.");
    }
  }

  private void onConfirmarSaidaMapeada(final DialogInterface dialog, final int id) {
    // Confirming the output also records it, its box and, for ConnectMaster, component ids in the
    // activation, and saves the activation.
    this.confirmadoSaida.setVisibility(View.VISIBLE);
    this.confirmarSaida.setVisibility(View.GONE);
    this.ativarPlano.getDadosAtivacao()
      .setIdSaidaCaixaEscolhida(
        this.atendimento.getDadosMapeamento().getCodSaida());
    this.ativarPlano.getDadosAtivacao()
      .setSaidaCaixaEscolhida(
        this.atendimento.getDadosMapeamento().getDescricaoSaida());
    this.ativarPlano.getDadosAtivacao()
      .setDescricaoCaixaEscolhida(
        this.atendimento.getDadosMapeamento().getDescricaoCaixa());
    // "OZ_MAP" orders also get the port number in the integrated mapping.
    if (this.atendimento.getDadosMapeamento()
      .getIntegradoraMapeamento() != null &&
      this.atendimento.getDadosMapeamento()
        .getIntegradoraMapeamento().equals("OZ_MAP")) {
      this.ativarPlano.getDadosMapeamentoIntegrado()
        .setNumeroPorta(
          this.atendimento
            .getDadosMapeamento()
            .getNumeroPorta());
    }
    if (this.atendimento.getDadosMapeamento().isIntegraConnectMaster()) {
      this.ativarPlano.getDadosAtivacao()
        .setIdComponenteCM(this.atendimento
          .getDadosMapeamento().getIdComponenteCM());
      this.ativarPlano.getDadosAtivacao()
        .setIdPortaComponenteCM(this.atendimento
          .getDadosMapeamento().getIdPortaComponenteCM());
      this.ativarPlano.getDadosAtivacao()
        .setIdLocationCM(this.atendimento
          .getDadosMapeamento().getIdLocationCM());
    }
    this.salvarAtivacao();
    this.saidaConfirmada = true;
  }

  @OnClick(R.id.testeVelocidade)
  public void iniciarTesteVelocidade() {
    final Intent intent = new Intent(this, SpeedTestActivity.class);
    this.startActivity(intent);
  }

  @OnClick(R.id.testeConectividade)
  public void iniciarTesteConectividade() {
    this.startActivity(
      new Intent(this, ConnectivityTestActivity.class));
  }

  /**
   * Adiciona imagem na lista de imagens.
   *
   * @param fotoDocumento bitmap da imagem.
   * @param index         indice do bitmap.
   */
  private void adicionarPreviewImagem(final Bitmap fotoDocumento, final int index) {
    // Builds a tile with a thumbnail, the image type and an uploaded or not-uploaded icon, taken
    // from the entry at index in fotosFechamento.
    final View temp = LayoutInflater.from(this).inflate(
      R.layout.preview_imagem, null);
    temp.setId(View.generateViewId());
    final ImageView imageView = temp.findViewById(R.id.foto);
    final ImageView icon = temp.findViewById(androidx.media.R.id.icon);
    final TextView tipo = temp.findViewById(R.id.tipo);
    tipo.setText(this.fotosFechamento.get(index).getTipo());
    if (this.fotosFechamento.get(index).isEnviada()) {
      icon.setImageDrawable(getDrawable(R.drawable.ic_ok_upload));
    } else {
      icon.setImageDrawable(getDrawable(R.drawable.ic_no_upload));
    }
    imageView.setImageBitmap(fotoDocumento);
    temp.setOnClickListener(view -> onPreviewImagemClick(view));
    // Inserted at quantidadeImagens; every caller passes that same value as index, which keeps
    // grid order equal to list order.
    this.gridImagens.addView(temp, this.quantidadeImagens);
  }

  /**
   * Finds the tapped tile's index in the grid, which is also its index in fotosFechamento.
   */
  private void onPreviewImagemClick(final View v) {
    int indice;
    for (indice = 0;
         indice < this.gridImagens.getChildCount();
         indice++) {
      if (this.gridImagens.getChildAt(indice).equals(v)) {
        break;
      }
    }
    this.exibirPreviewImagem(indice);
  }

  /**
   * Exibe preview da imagem selecionada.
   *
   * @param posicao da imagem clicada.
   */
  private void exibirPreviewImagem(final int posicao) {
    final FotoFechamento fotoFechamentoTemp
      = this.fotosFechamento.get(posicao);
    final Dialog imageDialog = new Dialog(this);
    final View dialogView = LayoutInflater
      .from(this).inflate(
        R.layout.dialog_preview_imagem, null);
    final TextView titulo = dialogView.findViewById(R.id.titulo);
    // The title shows the type and a 1-based number, so the first image reads "Imagem PADRAO: 1".
    titulo.setText(
      String.format("Imagem %s: %s",
        fotoFechamentoTemp.getTipo(), posicao + 1));
    final Button voltar = dialogView.findViewById(R.id.voltar);
    voltar.setOnClickListener(v1 -> imageDialog.dismiss());
    final Button excluir = dialogView.findViewById(R.id.excluir);
    excluir.setOnClickListener(view -> excluirImagem(posicao, imageDialog, view));
    final ImageView image = dialogView.findViewById(R.id.imagem);

    // Shown at a fixed 380 by 350, in a dialog sized to the whole display.
    final Bitmap compress = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(
      fotoFechamentoTemp.getArquivo().getAbsolutePath()), 380, 350, true);
    image.setImageBitmap(compress);
    imageDialog.setContentView(dialogView);
    if (imageDialog.getWindow() == null) {
      throw new AssertionError();
    }
    imageDialog.getWindow().setBackgroundDrawable(this.getResources()
      .getDrawable(R.drawable.cinza_translucido));
    final Display display = this.getWindowManager().getDefaultDisplay();
    final Point size = new Point();
    display.getSize(size);
    imageDialog.getWindow()
      .setLayout(size.x, size.y);
    imageDialog.show();
  }

  /**
   * Removes the first saved record with the same path and the first type string equal to this
   * image's type, then the tile and the list entry, and shows the add control again.
   */
  private void excluirImagem(final int posicao, final Dialog imageDialog, final View v12) {
    if (this.fotosFechamento.size() > 0) {
      int index = 0;
      boolean exclui = false;
      final String imagemExcluir
        = this.fotosFechamento.get(posicao)
        .getArquivo().getAbsolutePath();
      for (final ImagemSalva temp
        : this.imagensSalvas.getImagens()) {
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
      final String tipo
        = this.fotosFechamento.get(posicao).getTipo();
      for (final String temp : this.tiposImagensAdicionadas) {
        if (temp.equals(tipo)) {
          exclui = true;
          break;
        }
        index++;
      }
      if (exclui) {
        this.tiposImagensAdicionadas.remove(index);
      }
      this.salvarImagensSalvas();
      this.gridImagens.removeViewAt(posicao);
      this.fotosFechamento.remove(posicao);
      this.quantidadeImagens -= 1;
      this.addImageDocumento.setVisibility(View.VISIBLE);
    }
    imageDialog.dismiss();
  }

  /**
   * Exibe modal de seleção de tipos de imagem para o usuário.
   */
  private void exibirSelecaoImagem() {
    final Dialog imageDialog = new Dialog(this);
    final View dialogView = LayoutInflater
      .from(this).inflate(
        R.layout.dialog_selecionar_imagem, null);
    final RadioGroup radioGroup
      = dialogView.findViewById(R.id.radioGroup);
    final List<RadioButton> radioButtons
      = new ArrayList<>();
    // Types the closing requires are labelled with an " (*OBRIGATÓRIO)" suffix, which the
    // selection handlers strip back off.
    for (final String tipo : this.tiposImagens) {
      final RadioButton radioButton = new RadioButton(this);
      if (this.fechamento.getImagensFechamento() != null
        && this.fechamento.getImagensFechamento().size() > 0) {
        if (this.fechamento.getImagensFechamento().contains(tipo)) {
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
    dialogView.findViewById(R.id.galeria).setOnClickListener(view -> onGaleriaSelecionada(radioButtons, radioGroup, imageDialog, view));
    dialogView.findViewById(R.id.tirarFoto).setOnClickListener(view -> onFotoSelecionada(radioButtons, radioGroup, imageDialog, view));
    dialogView.findViewById(R.id.cancelar).setOnClickListener(v -> imageDialog.dismiss());
    imageDialog.setContentView(dialogView);
    if (imageDialog.getWindow() == null) {
      throw new AssertionError();
    }
    imageDialog.getWindow().setBackgroundDrawable(this.getResources()
      .getDrawable(R.drawable.cinza_translucido));
    final Display display = this.getWindowManager().getDefaultDisplay();
    final Point size = new Point();
    display.getSize(size);
    imageDialog.getWindow().setLayout(size.x, size.y);
    imageDialog.show();
  }

  /**
   * A type must be checked. The stripped label becomes tipoImagemSelecionado, blank becoming
   * "PADRAO", because the gallery result can't carry it.
   */
  private void onGaleriaSelecionada(final List radioButtons,
                                    final RadioGroup radioGroup,
                                    final Dialog imageDialog,
                                    final View v) {
    String texto = "PADRAO";
    boolean ok = false;
    for (final RadioButton temp
      : (List<RadioButton>) radioButtons) {
      if (radioGroup.getCheckedRadioButtonId()
        == temp.getId()) {
        texto = temp
          .getText().toString()
          .replace(" (*OBRIGAT\u00d3RIO)", "");
        ok = true;
        break;
      }
    }
    if (ok) {
      this.tipoImagemSelecionado = texto.trim().equals("") ?
        "PADRAO" : texto.trim();
      // Offers content pickers together with the media gallery in one chooser.
      final Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
      getIntent.setType("image/*");
      final Intent pickIntent
        = new Intent(Intent.ACTION_PICK,
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

      pickIntent.setType("image/*");
      final Intent chooserIntent = Intent.createChooser(getIntent,
        this.getString(R.string.selecione_imagem));
      chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
        new Intent[]{pickIntent});
      startActivityForResult(
        Intent.createChooser(chooserIntent,
          this.getString(R.string.selecione_imagem)),
        CodigoRequisicaoEnum.GALERIA.getValor());
      imageDialog.dismiss();
    } else {
      Functions.alertInfor(radioGroup,
        this.getString(R.string.deve_selecionar_tipo_foto));
    }
  }

  /**
   * Same type handling as the gallery, but the type goes straight to abrirCamera.
   */
  private void onFotoSelecionada(List radioButtons, RadioGroup radioGroup, Dialog imageDialog, View v) {
    String texto = "PADRAO";
    boolean ok = false;
    for (final RadioButton temp
      : (List<RadioButton>) radioButtons) {
      if (radioGroup.getCheckedRadioButtonId()
        == temp.getId()) {
        texto = temp
          .getText().toString()
          .replace(" (*OBRIGAT\u00d3RIO)", "");
        ok = true;
        break;
      }
    }
    if (ok) {
      this.abrirCamera(texto.trim().equals("") ?
        "PADRAO" : texto.trim());
      imageDialog.dismiss();
    } else {
      Functions.alertInfor(radioGroup,
        this.getString(R.string.deve_selecionar_tipo_foto));
    }
  }

  @OnClick(R.id.addImageDocumento)
  public void addImageDocumentoEvent(final View view) {
    // The selection dialog opens only when PermissaoUtil reports that the permissions are in
    // place.
    final boolean abrirDialogo = PermissaoUtil.verificarPermissoes(this, this);
    if (abrirDialogo) {
      this.exibirSelecaoImagem();
    }
  }

  @OnClick(R.id.alterarCaixa)
  public void alterarCaixaEvent() {
    this.exibirSelecaoCaixa(true);
  }

  /**
   * Busca caixas próximas ao endereço para alteração.
   *
   * @param isErro quando ativado, usa a localização atual do técnico
   *               como endereço do contrato.
   */
  private void alterarCaixa(boolean isErro) {
    // Searches boxes near the contract to replace the current one; isErro uses the device location
    // instead.
    Log.i("Tag","Tentativa de alterar caixa alterarCaixaEvent");
    this.alertaObtendoCaixa.show();
    Log.e("Tag","Aq"+this.atendimento.getEnderecoContrato());
    // A contract without coordinates takes the current device location, persisted in both the
    // order and the activation.
    if ((this.atendimento.getEnderecoContrato().getLatitude() == null
      || this.atendimento.getEnderecoContrato().getLatitude().isEmpty())
      && (this.atendimento.getEnderecoContrato().getLongitude() == null
      || this.atendimento.getEnderecoContrato().getLongitude().isEmpty())
      && this.localizacaoAtual != null) {
      Log.e("Tag","Aqui");
      this.atendimento.getEnderecoContrato().setLatitude(String.format("%s",
        this.localizacaoAtual.getLatitude()));
      this.atendimento.getEnderecoContrato().setLongitude(String.format("%s",
        this.localizacaoAtual.getLongitude()));
      this.ativarPlano.getDadosAtivacao().setLatitude(String.format("%s",
        this.localizacaoAtual.getLatitude()));
      this.ativarPlano.getDadosAtivacao().setLongitude(String.format("%s",
        this.localizacaoAtual.getLongitude()));
      this.salvarAtivacao();
      this.salvarAtendimento();
    }
    if (isErro && this.localizacaoAtual != null) {
      this.atendimento.getEnderecoContrato().setLatitude(String.format("%s",
        this.localizacaoAtual.getLatitude()));
      this.atendimento.getEnderecoContrato().setLongitude(String.format("%s",
        this.localizacaoAtual.getLongitude()));
      this.ativarPlano.getDadosAtivacao().setLatitude(String.format("%s",
        this.localizacaoAtual.getLatitude()));
      this.ativarPlano.getDadosAtivacao().setLongitude(String.format("%s",
        this.localizacaoAtual.getLongitude()));
      this.salvarAtivacao();
      this.salvarAtendimento();
    }
    // The request sends the login, coordinates, contract type and condominium; a null request is
    // handled in the last branch.
    final Call<CaixasApi> request
      = BuscaServicosApi.buscarCaixas(
      new CaixaRequest(this.login,
        this.atendimento.getEnderecoContrato().getLatitude(),
        this.atendimento.getEnderecoContrato().getLongitude(),
        this.atendimento.getIdTipoContrato(),
          atendimento.getCondominioCM()));
    if (request != null) {
      request.enqueue(new Callback<CaixasApi>() {
        @Override
        public void onResponse(
          @NonNull final Call<CaixasApi> call,
          @NonNull final Response<CaixasApi> response) {
          if (response.isSuccessful()) {
            final CaixasApi caixasApi = response.body();
            if (caixasApi != null
              && caixasApi.getCaixas().size() > 0) {
              // For ConnectMaster orders each box's outputs are ordered by the number after the
              // first space, so "Porta 2" comes before "Porta 10". The try wraps the whole loop,
              // so an exception also leaves later boxes unsorted.
              if (FechInstFibraActivity.this.atendimento.getDadosMapeamento().isIntegraConnectMaster()) {
                try {
                  for (Caixa caixa : caixasApi.getCaixas()) {
                    Collections.sort(caixa.getSaidas(),  (o1,  o2) -> {
                      final Long id1
                        = Long.parseLong(o1.getDescricaoSaida().split(" ")[1]);
                      final Long id2
                        = Long.parseLong(o2.getDescricaoSaida().split(" ")[1]);
                      return id1.compareTo(id2);
                    });

                  }
                } catch (final Exception e) {
                  // Saídas fora do padrão "<nome> <número>" ficam na ordem recebida.
                }
              }
              FechInstFibraActivity.this.caixas = caixasApi.getCaixas();
              FechInstFibraActivity.this.exibirDialogAlterarCaixa();
            } else {
              FechInstFibraActivity.this.alertaObtendoCaixa.dismiss();
              Functions
                .alertInfor(FechInstFibraActivity.this.findViewById(
                  R.id.drawer),
                  FechInstFibraActivity.this.
                    getString(R.string.nao_ha_caixa_disponivel_proxima));
              // Every failure path retries once with isErro set, which uses the device location;
              // that second call never retries again.
              if (!isErro) {
                FechInstFibraActivity.this.alterarCaixa(true);
              }
            }
          } else {
            FechInstFibraActivity.this.alertaObtendoCaixa.dismiss();
            Functions
              .alertInfor(FechInstFibraActivity.this.findViewById(
                R.id.drawer),
                FechInstFibraActivity.this.
                  getString(R.string.nao_foi_possivel_obter_caixas));
            if (!isErro) {
              FechInstFibraActivity.this.alterarCaixa(true);
            }
          }
        }

        @Override
        public void onFailure(@NonNull final Call<CaixasApi> call,
                      @NonNull final Throwable throwable) {
          throwable.printStackTrace();
          Functions
            .alertInfor(FechInstFibraActivity.this.findViewById(
              R.id.drawer),
              FechInstFibraActivity.this.
                getString(R.string.nao_foi_possivel_obter_caixas));
          FechInstFibraActivity.this.alertaObtendoCaixa.dismiss();
          if (!isErro) {
            FechInstFibraActivity.this.alterarCaixa(true);
          }
        }
      });
    } else {
      Functions.alertInfor(findViewById(R.id.drawer),
        this.getString(R.string.nao_foi_possivel_obter_caixas));
      this.alertaObtendoCaixa.dismiss();
      if (!isErro) {
        this.alterarCaixa(true);
      }
    }
  }

  @OnClick(R.id.visualizarOS)
  public void visualizarOSEvent() {
    VisualizacaoOsUtil
      .visualizarOs(this, this.login, this.atendimento);
  }

  @OnClick(R.id.fecharAtendimento)
  public void fecharEvent() {
    // Marks the order for reversal, saves the status, then lets Functions.atualizaAtendimentos
    // update the orders.
    this.statusTecnico.setStatusAtendimento(StatusAtendimentoEnum.REVERTER_OS);
    StatusTecnicoRepository.salvar(this.statusTecnico);
    Functions.atualizaAtendimentos(this, this.atendimento, this.login);
  }

  @OnClick(R.id.importarMacPpoe)
  public void importarMacPppoeEvent() {
    // Passing the current flag makes a repeat tap only show an already-imported message.
    importarMacPppoe(this.atendimento.getCodContrato(), macPppoeImportado);
  }

  public void mostrarMensagem(String mensagem) {
    Functions.DialogPers(this, mensagem,
      "Ok", (dialog, which) -> {
      });
  }

  /**
   * Gets a token, then imports the PPPoE MAC for the given contract id.
   */
  public void importarMacPppoe(Long idContrato, boolean isImported) {
    if (!isImported) {
      ApiRequestPPPoe apiRequestPPPoe =
        new ApiRequestPPPoe(idContrato);
      Log.e("mac", apiRequestPPPoe.toString());
      Call<ApiResponse> retornoToken = AutenticacaoApi.obterToken();
      retornoToken.enqueue(new Callback<ApiResponse>() {
        @Override
        public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
          if (!response.isSuccessful() || response.body() == null) {
            mostrarMensagem("N\u00e3o foi poss\u00edvel importar o mac PPPoE");
            return;
          }
          Call<MacPppoeImportar> retornoCall =
            BuscaServicosApi.importarMacPppoe(response.body().getToken()
              , apiRequestPPPoe);
          retornoCall.enqueue(new Callback<MacPppoeImportar>() {
            @Override
            public void onResponse(Call<MacPppoeImportar> call,
                          Response<MacPppoeImportar> resposta) {
              Log.e("mac", "" + resposta.body());
              // Success is a response with getSucesso() not null, which sets macPppoeImportado;
              // otherwise the error text returned is shown.
              if (resposta.isSuccessful() && resposta.body() != null) {
                MacPppoeImportar mac = resposta.body();
                if (mac.getSucesso() != null) {
                  Log.e("mac", "sucesso");
                  mostrarMensagem("Mac PPPoE importado com sucesso");
                  macPppoeImportado = true;
                } else {
                  mostrarMensagem(resposta.body().getError());
                  Log.e("mac", "faio");
                }

              }
            }

            @Override
            public void onFailure(Call<MacPppoeImportar> call, Throwable throwable) {
              mostrarMensagem("N\u00e3o foi poss\u00edvel importar o mac PPPoE");
            }
          });

        }

        @Override
        public void onFailure(Call<ApiResponse> call, Throwable throwable) {
          mostrarMensagem("N\u00e3o foi poss\u00edvel importar o mac PPPoE");
        }
      });
    } else {
      mostrarMensagem("Mac PPPoE j\u00e1 importado");
    }
  }

  /**
   * Exibe modal para escolha de motivo de alteração de caixa.
   */
  private void exibirDialogAlterarCaixa() {
    // Change dialog: picking a box reloads its outputs, and the reason decides whether a seal or
    // maintenance field appears.
    final View layout = LayoutInflater.from(this).inflate(
      R.layout.dialog_alterar_caixa, null);
    final Spinner caixaNova
      = layout.findViewById(R.id.caixaNova);
    final Spinner saidaNova
      = layout.findViewById(R.id.saidaNova);
    final Spinner motivo
      = layout.findViewById(R.id.motivo);
    final EditText lacre
      = layout.findViewById(R.id.lacre);
    final EditText manutencao
      = layout.findViewById(R.id.manutencao);
    final TextInputLayout manutencaoLabel
      = layout.findViewById(R.id.manutencaoLabel);
    final TextInputLayout lacreLabel
      = layout.findViewById(R.id.lacreLabel);
    final Button alterar
      = layout.findViewById(R.id.alterar);
    final Button cancelar
      = layout.findViewById(R.id.cancelar);
    final Button reportar
      = layout.findViewById(R.id.reportar);
    final ProgressBar reportarProgress
      = layout.findViewById(R.id.reportarProgress);

    manutencaoLabel.setVisibility(View.GONE);
    lacreLabel.setVisibility(View.GONE);

    final ArrayAdapter<Caixa> adapterCaixa = new ArrayAdapter<>(this,
      R.layout.layout_item_simples_spinner, this.caixas);
    adapterCaixa
      .setDropDownViewResource(R.layout.layout_item_simples_spinner);
    caixaNova.setAdapter(adapterCaixa);
    // With the seal field visible, the confirm button appears only while the seal text is
    // non-blank.
    final TextWatcher textWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(final CharSequence s, final int start,
                                    final int count, final int after) {

      }

      @Override
      public void onTextChanged(final CharSequence s, final int start,
                                final int before, final int count) {
        if (s.toString().trim().equals("")) {
          alterar.setVisibility(View.INVISIBLE);
        } else {
          alterar.setVisibility(View.VISIBLE);
        }
      }

      @Override
      public void afterTextChanged(final Editable s) {

      }
    };
    lacre.addTextChangedListener(textWatcher);
    caixaNova.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        FechInstFibraActivity.this.caixaSelecionada
          = FechInstFibraActivity.this.caixas.get(position);
        FechInstFibraActivity.this.saidas
          = FechInstFibraActivity.this.caixaSelecionada.getSaidas();
        final ArrayAdapter<Saida> adapterSaida
          = new ArrayAdapter<>(FechInstFibraActivity.this,
          R.layout.layout_item_simples_spinner,
          FechInstFibraActivity.this.saidas);
        adapterSaida.setDropDownViewResource(
          R.layout.layout_item_simples_spinner);
        saidaNova.setAdapter(adapterSaida);
        saidaNova.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
            FechInstFibraActivity.this.saidaSelecionada
              = FechInstFibraActivity.this.saidas.get(position);
          }

          @Override
          public void onNothingSelected(final AdapterView<?> parent) {

          }
        });
      }

      @Override
      public void onNothingSelected(final AdapterView<?> parent) {

      }
    });
    final ArrayAdapter<Justificativa> adapterTipoFechamento
      = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner,
      this.justificativas);

    adapterTipoFechamento
      .setDropDownViewResource(R.layout.layout_item_simples_spinner);
    motivo.setAdapter(adapterTipoFechamento);
    motivo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        FechInstFibraActivity.this.justificativaSelecionada
          = FechInstFibraActivity.this.justificativas.get(position);
        // ERRO asks for the seal; MANUTENCAO shows the maintenance text and the report button with
        // confirm hidden; any other reason allows confirming directly.
        if (FechInstFibraActivity.this.justificativaSelecionada
          .getTipo()
          .equals(ConstanteEnum.ERRO.getValor())) {
          manutencaoLabel.setVisibility(View.GONE);
          lacreLabel.setVisibility(View.VISIBLE);
          reportar.setVisibility(View.GONE);
          alterar.setVisibility(View.INVISIBLE);
        } else if (FechInstFibraActivity.this.justificativaSelecionada
          .getTipo()
          .equals(ConstanteEnum.MANUTENCAO.getValor())) {
          manutencaoLabel.setVisibility(View.VISIBLE);
          lacreLabel.setVisibility(View.GONE);
          reportar.setVisibility(View.VISIBLE);
          alterar.setVisibility(View.INVISIBLE);
        } else {
          manutencaoLabel.setVisibility(View.GONE);
          lacreLabel.setVisibility(View.GONE);
          reportar.setVisibility(View.GONE);
          alterar.setVisibility(View.VISIBLE);
        }
      }

      @Override
      public void onNothingSelected(final AdapterView<?> parent) {

      }
    });
    final Dialog dialog = new Dialog(this);
    dialog.setContentView(layout);
    dialog.setCancelable(false);
    alterar.setOnClickListener(view -> confirmarAlteracaoCaixa(lacre, manutencao, dialog, view));
    cancelar.setOnClickListener(v -> dialog.dismiss());
    reportar.setOnClickListener(new ReportarCaixaListener(this, manutencao, reportarProgress,
      reportar, layout, alterar, motivo));
    if (dialog.getWindow() == null) {
      throw new AssertionError();
    }
    dialog.getWindow().setBackgroundDrawable(this.getResources()
      .getDrawable(R.drawable.cinza_translucido));
    final Display display = this.getWindowManager().getDefaultDisplay();
    final Point size = new Point();
    display.getSize(size);
    dialog.getWindow()
      .setLayout(size.x, size.y);
    // The search progress dialog is closed only once this dialog is ready to show.
    this.alertaObtendoCaixa.dismiss();
    dialog.show();
  }

  /**
   * Confirma alteração de caixa.
   *
   * @param lacre      campo do lacre informado quando o motivo é erro.
   * @param manutencao campo de texto preenchido somente quando o motivo
   *                   selecionado para alteração foi manutenção de caixa.
   * @param dialog     modal de alteração de caixa.
   * @param v          view do botão que realizou a função.
   */
  private void confirmarAlteracaoCaixa(final EditText lacre,
                                       final EditText manutencao,
                                       final Dialog dialog,
                                       final View v) {
    // Writes the chosen box and output into the order's mapping, including ConnectMaster ids when
    // integrated.
    this.atendimento
      .getDadosMapeamento().setCodCaixa(this.caixaSelecionada.getCodCaixa());
    this.atendimento
      .getDadosMapeamento().setDescricaoCaixa(this.caixaSelecionada.getDescricaoCaixa());
    this.atendimento
      .getDadosMapeamento().setCodSaida(this.saidaSelecionada.getCodSaida());
    this.atendimento
      .getDadosMapeamento().setDescricaoSaida(this.saidaSelecionada.getDescricaoSaida());
    this.atendimento
      .getDadosMapeamento().setNumeroPorta(this.saidaSelecionada.getNumeroPorta());
    if (this.atendimento.getDadosMapeamento().isIntegraConnectMaster()) {
      this.atendimento
        .getDadosMapeamento().setIdComponenteCM(this.caixaSelecionada.getCodCaixa());
      this.atendimento
        .getDadosMapeamento().setIdLocationCM(this.caixaSelecionada.getIdLocationCM());
      this.atendimento
        .getDadosMapeamento().setIdPortaComponenteCM(this.saidaSelecionada.getCodSaida());
    } else {
      // Without ConnectMaster, any ids copied into the activation before are cleared.
      this.ativarPlano.getDadosAtivacao()
        .setIdLocationCM(null);
      this.ativarPlano.getDadosAtivacao()
        .setIdComponenteCM(null);
      this.ativarPlano.getDadosAtivacao()
        .setIdPortaComponenteCM(null);
    }
    // Justification is "description - detail": ERRO gives "X - Lacre Errado: 123" for seal 123,
    // MANUTENCAO appends the maintenance text, and other types append the type itself.
    this.justificativaAlteracao
      = this.justificativaSelecionada.getDescricao()
      + " - " + (this.justificativaSelecionada.getTipo()
      .equals(ConstanteEnum.ERRO.getValor())
      ? "Lacre Errado: " + lacre.getText().toString()
      : this.justificativaSelecionada.getTipo()
      .equals(ConstanteEnum.MANUTENCAO.getValor()) ?
      manutencao.getText().toString() :
      this.justificativaSelecionada.getTipo());
    this.ativarPlano.getDadosAtivacao()
      .setJustificativaAlteracao(this.justificativaAlteracao);
    // The chosen output in the activation is cleared, and both confirmations are reset below, so
    // the new box and output must be confirmed again.
    this.ativarPlano.getDadosAtivacao()
      .setIdSaidaCaixaEscolhida(null);
    this.ativarPlano.getDadosAtivacao()
      .setSaidaCaixaEscolhida(null);
    this.ativarPlano.getDadosAtivacao()
      .setDescricaoCaixaEscolhida(null);
    this.salvarAtendimento();
    this.salvarAtivacao();
    this.confirmadoSaida.setVisibility(View.GONE);
    this.confirmarSaida.setVisibility(View.VISIBLE);
    this.confirmadoCaixa.setVisibility(View.GONE);
    this.confirmarCaixa.setVisibility(View.VISIBLE);
    this.caixaConfirmada = false;
    this.saidaConfirmada = false;
    // The box and output descriptions on screen are refreshed from the updated mapping.
    this.preencherCamposFechamento();
    dialog.dismiss();
  }

  /**
   * Envia reporte de problema com caixa à equipe de monitoramento.
   *
   * @param manutencao campo de texto preenchido somente quando o motivo
   *                   selecionado para alteração foi manutenção de caixa.
   */
  public void reportarProblemaCaixa(EditText manutencao, ProgressBar reportarProgress, Button reportar, View layout, Button alterar, Spinner motivo, View view) {
    // Public entry point for ReportarCaixaListener; the report itself is built in
    // enviarReporteCaixa.
    this.enviarReporteCaixa(manutencao, reportarProgress, reportar, layout, alterar, motivo, view);
  }

  private void enviarReporteCaixa(final EditText manutencao,
                                  final ProgressBar reportarProgress,
                                  final Button reportar,
                                  final View layout,
                                  final Button alterar,
                                  final Spinner motivo,
                                  final View v) {
    // A maintenance text is required. The message combines box, output, text, technician and the
    // current time, and the report is sent with the output code and the order's technology.
    if (!manutencao.getText().toString().trim().equals("")) {
      reportarProgress.setVisibility(View.VISIBLE);
      reportar.setEnabled(false);
      final String mensagem = FechamentoRegras.montarMensagemManutencao(this.atendimento.
          getDadosMapeamento().getCodCaixa(),
        this.atendimento.getDadosMapeamento()
          .getDescricaoCaixa(),
        this.atendimento.getDadosMapeamento()
          .getCodSaida(),
        this.atendimento.getDadosMapeamento()
          .getDescricaoSaida(),
        manutencao.getText().toString(),
        this.login.getNomeTecnico(),
        this.login.getUsuario(),
        DataUtil.agora());
      final ReclamacaoCaixa temp = new ReclamacaoCaixa(this.login, mensagem,
        this.login.getCodTecnico(), this.atendimento.getDadosMapeamento()
        .getCodSaida(), this.atendimento.getIdTecnologia());
      AtivacaoDispatcher.reportarCaixa(layout,
        reportar, alterar, temp,
        motivo,
        manutencao,
        reportarProgress);
    } else {
      Functions
        .alertInfor(layout,
          this.getString(R.string.motivo_manutencao));
    }
  }

  /**
   * Exibe modal de sem mapeamento para o usuário.
   */
  private void exibirSelecaoCaixaSemMapeamento() {
    // Offered when there is no mapping: yes opens the location choice for adding a box, no only
    // closes.
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setCancelable(false);
    builder.setTitle(this.getString(R.string.sem_mapeamento));
    builder.setMessage(this.getString(R.string.informa_sem_mapeamento))
      .setPositiveButton(this.getString(R.string.sim), (dialog, which) -> confirmarSemMapeamento(dialog, which))
      .setNegativeButton(this.getString(R.string.n_o), (dialog, which) -> {

      });
    builder.create().show();
  }

  private void confirmarSemMapeamento(final DialogInterface dialog, final int which) {
    this.exibirSelecaoCaixaPadrao();
  }

  private void exibirSelecaoCaixaPadrao() {
    this.exibirSelecaoCaixa(false);
  }

  /**
   * Busca caixas próximas ao endereço para adição.
   *
   * @param isErro quando ativado, usa a localização atual do técnico
   *               como endereço do contrato.
   */
  private void adicionarCaixa(boolean isErro) {
    // Same location fallback, request and single retry as alterarCaixa, but it opens the add
    // dialog and never sorts outputs.
    Log.i("Tag","Tentativa de alterar caixa adicionarCaixaEvent");
    this.alertaObtendoCaixa.show();
    if ((this.atendimento.getEnderecoContrato().getLatitude() == null
      || this.atendimento.getEnderecoContrato().getLatitude().isEmpty())
      && (this.atendimento.getEnderecoContrato().getLongitude() == null
      || this.atendimento.getEnderecoContrato().getLongitude().isEmpty())
      && this.localizacaoAtual != null) {
      this.atendimento.getEnderecoContrato().setLatitude(String.format("%s",
        this.localizacaoAtual.getLatitude()));
      this.atendimento.getEnderecoContrato().setLongitude(String.format("%s",
        this.localizacaoAtual.getLongitude()));
      this.ativarPlano.getDadosAtivacao().setLatitude(String.format("%s",
        this.localizacaoAtual.getLatitude()));
      this.ativarPlano.getDadosAtivacao().setLongitude(String.format("%s",
        this.localizacaoAtual.getLongitude()));
      this.salvarAtivacao();
      this.salvarAtendimento();
    }
    if (isErro && this.localizacaoAtual != null) {
      this.atendimento.getEnderecoContrato().setLatitude(String.format("%s",
        this.localizacaoAtual.getLatitude()));
      this.atendimento.getEnderecoContrato().setLongitude(String.format("%s",
        this.localizacaoAtual.getLongitude()));
      this.ativarPlano.getDadosAtivacao().setLatitude(String.format("%s",
        this.localizacaoAtual.getLatitude()));
      this.ativarPlano.getDadosAtivacao().setLongitude(String.format("%s",
        this.localizacaoAtual.getLongitude()));
      this.salvarAtendimento();
    }
    final Call<CaixasApi> request
      = BuscaServicosApi.buscarCaixas(
      new CaixaRequest(this.login,
        this.atendimento.getEnderecoContrato().getLatitude(),
        this.atendimento.getEnderecoContrato().getLongitude(),
        this.atendimento.getIdTipoContrato(),
          atendimento.getCondominioCM()));
    if (request != null) {
      request.enqueue(new Callback<CaixasApi>() {
        @Override
        public void onResponse(
          @NonNull final Call<CaixasApi> call,
          @NonNull final Response<CaixasApi> response) {
          if (response.isSuccessful()) {
            final CaixasApi caixasApi = response.body();
            if (caixasApi != null
              && caixasApi.getCaixas().size() > 0) {
              FechInstFibraActivity.this.caixas = caixasApi.getCaixas();
              FechInstFibraActivity.this.exibirDialogAdicionarCaixa();
            } else {
              FechInstFibraActivity.this.alertaObtendoCaixa.dismiss();
              Functions
                .alertInfor(FechInstFibraActivity.this.findViewById(
                  R.id.drawer),
                  FechInstFibraActivity.this.
                    getString(R.string.nao_ha_caixas));
              if (!isErro) {
                FechInstFibraActivity.this.adicionarCaixa(true);
              }
            }
          } else {
            FechInstFibraActivity.this.alertaObtendoCaixa.dismiss();
            Functions
              .alertInfor(FechInstFibraActivity.this.findViewById(
                R.id.drawer),
                FechInstFibraActivity.this.
                  getString(R.string.nao_foi_possivel_obter_caixas));
            if (!isErro) {
              FechInstFibraActivity.this.adicionarCaixa(true);
            }
          }
        }

        @Override
        public void onFailure(@NonNull final Call<CaixasApi> call,
                      @NonNull final Throwable throwable) {
          throwable.printStackTrace();
          Functions
            .alertInfor(FechInstFibraActivity.this.findViewById(
              R.id.drawer),
              FechInstFibraActivity.this.
                getString(R.string.nao_foi_possivel_obter_caixas));
          FechInstFibraActivity.this.alertaObtendoCaixa.dismiss();
          if (!isErro) {
            FechInstFibraActivity.this.adicionarCaixa(true);
          }
        }
      });
    } else {
      Functions.alertInfor(findViewById(R.id.drawer),
        this.getString(R.string.nao_foi_possivel_obter_caixas));
      this.alertaObtendoCaixa.dismiss();
      if (!isErro) {
        this.adicionarCaixa(true);
      }
    }
  }

  /**
   * Exibe modal para escolha de nova caixa e saída.
   */
  private void exibirDialogAdicionarCaixa() {
    Log.i("Tag","Tentativa de alterar caixa");
    // Reuses the change dialog layout with the reason, seal, maintenance and report controls
    // hidden, and the title and button relabelled for adding.
    final View layout = LayoutInflater.from(this).inflate(
      R.layout.dialog_alterar_caixa, null);
    final Spinner caixaNova
      = layout.findViewById(R.id.caixaNova);
    final Spinner saidaNova
      = layout.findViewById(R.id.saidaNova);
    final LinearLayout motivoLayout
      = layout.findViewById(R.id.motivoLayout);
    final TextInputLayout manutencaoLabel
      = layout.findViewById(R.id.manutencaoLabel);
    final TextInputLayout lacreLabel
      = layout.findViewById(R.id.lacreLabel);
    final TextView titulo
      = layout.findViewById(R.id.titulo);
    final Button alterar
      = layout.findViewById(R.id.alterar);
    final Button cancelar
      = layout.findViewById(R.id.cancelar);
    manutencaoLabel.setVisibility(View.GONE);
    lacreLabel.setVisibility(View.GONE);
    motivoLayout.setVisibility(View.GONE);
    final Button reportar
      = layout.findViewById(R.id.reportar);
    reportar.setVisibility(View.GONE);
    titulo.setText(this.getText(R.string.adicionar_caixa));
    alterar.setText(this.getText(R.string.adicionar));
    final ArrayAdapter<Caixa> adapterCaixa
      = new ArrayAdapter<>(this,
      R.layout.layout_item_simples_spinner, this.caixas);
    adapterCaixa
      .setDropDownViewResource(R.layout.layout_item_simples_spinner);
    caixaNova.setAdapter(adapterCaixa);
    Log.i("Tag","caixas: "+this.caixas.toString());
    caixaNova.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(final AdapterView<?> parent,
                                 final View view, final int position,
                                 final long id) {
        FechInstFibraActivity.this.caixaSelecionada
          = FechInstFibraActivity.this.caixas.get(position);
        FechInstFibraActivity.this.saidas
          = FechInstFibraActivity.this.caixaSelecionada.getSaidas();
        final ArrayAdapter<Saida> adapterSaida
          = new ArrayAdapter<>(FechInstFibraActivity.this,
          R.layout.layout_item_simples_spinner,
          FechInstFibraActivity.this.saidas);
        adapterSaida.setDropDownViewResource(
          R.layout.layout_item_simples_spinner);
        saidaNova.setAdapter(adapterSaida);
        saidaNova.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(final AdapterView<?> parent,
                                     final View view,
                                     final int position,
                                     final long id) {
            FechInstFibraActivity.this.saidaSelecionada
              = FechInstFibraActivity.this.saidas.get(position);
          }

          @Override
          public void onNothingSelected(final AdapterView<?> parent) {

          }
        });
      }

      @Override
      public void onNothingSelected(final AdapterView<?> parent) {

      }
    });
    final Dialog dialog = new Dialog(this);
    dialog.setContentView(layout);
    dialog.setCancelable(false);
    alterar.setOnClickListener(view -> confirmarNovaCaixa(dialog, view));
    cancelar.setOnClickListener(view -> cancelarAlteracaoCaixa(dialog, view));
    if (dialog.getWindow() == null) {
      throw new AssertionError();
    }
    dialog.getWindow().setBackgroundDrawable(this.getResources()
      .getDrawable(R.drawable.cinza_translucido));
    final Display display = this.getWindowManager().getDefaultDisplay();
    final Point size = new Point();
    display.getSize(size);
    dialog.getWindow()
      .setLayout(size.x, size.y);
    this.alertaObtendoCaixa.dismiss();
    dialog.show();
  }

  /**
   * Confirma nova caixa selecionada.
   */
  private void confirmarNovaCaixa(final Dialog dialog, final View v) {
    // Writes the chosen box and output into the order's mapping; unlike a change, the activation
    // data is left untouched.
    this.atendimento
      .getDadosMapeamento().setCodCaixa(this.caixaSelecionada.getCodCaixa());
    this.atendimento
      .getDadosMapeamento().setDescricaoCaixa(this.caixaSelecionada.getDescricaoCaixa());
    this.atendimento
      .getDadosMapeamento().setCodSaida(this.saidaSelecionada.getCodSaida());
    this.atendimento
      .getDadosMapeamento().setDescricaoSaida(this.saidaSelecionada.getDescricaoSaida());
    this.atendimento
      .getDadosMapeamento().setNumeroPorta(this.saidaSelecionada.getNumeroPorta());
    if (this.atendimento.getDadosMapeamento().isIntegraConnectMaster()) {
      this.atendimento
        .getDadosMapeamento().setIdComponenteCM(this.caixaSelecionada.getCodCaixa());
      this.atendimento
        .getDadosMapeamento().setIdLocationCM(this.caixaSelecionada.getIdLocationCM());
      this.atendimento
        .getDadosMapeamento().setIdPortaComponenteCM(this.saidaSelecionada.getCodSaida());
    }
    this.salvarAtendimento();
    this.preencherCamposFechamento();
    // The confirm buttons appear so the new box and output can be confirmed, and the button
    // switches to changing the box.
    this.confirmarCaixa.setVisibility(View.VISIBLE);
    this.confirmarSaida.setVisibility(View.VISIBLE);
    this.alterarCaixa.setText(R.string.alterar_caixa);
    this.alterarCaixa.setOnClickListener(null);
    this.alterarCaixa.setOnClickListener(view -> reabrirAlterarCaixa(view));
    dialog.dismiss();
  }

  private void reabrirAlterarCaixa(final View vs) {
    this.alterarCaixaEvent();
  }

  /**
   * Cancela adição de caixa.
   */
  private void cancelarAlteracaoCaixa(final Dialog dialog, final View v) {
    // Cancelling keeps the add-box mode with the confirm buttons hidden.
    this.confirmarCaixa.setVisibility(View.INVISIBLE);
    this.confirmarSaida.setVisibility(View.INVISIBLE);
    this.alterarCaixa.setText(R.string.adicionar_caixa);
    this.alterarCaixa.setOnClickListener(null);
    this.alterarCaixa.setOnClickListener(view -> reabrirAdicionarCaixa(view));
    dialog.dismiss();
  }

  private void reabrirAdicionarCaixa(final View vs) {
    this.exibirSelecaoCaixaPadrao();
  }

  public void salvarAtendimento() {
    AtendimentoRepository.salvar(this.atendimento);
  }

  /**
   * Exibe aguarde e prepara os dados de fechamento para envio.
   */
  private void enviarDadosFechamento() {
    // The Handler belongs to the current (main) thread, so finalizarDadosFechamento runs on a
    // later pass of its loop, letting the wait dialog appear first.
    this.alertaPreviewFechamento.show();
    new Handler().post(this::finalizarDadosFechamento);
  }

  /**
   * Completes the closing payload, saves it, marks the closing prepared and moves to signing or
   * sending.
   */
  private void finalizarDadosFechamento() {
    if (this.dadosFechamento == null) {
      this.dadosFechamento
        = new DadosFechamento(this.atendimento.getCodAtendimento(),
        this.atendimento.getIdEmpresa());
    }
    // "OZ_MAP" orders copy box, port and full address into the closing's integrated mapping.
    if (this.atendimento.getDadosMapeamento().getIntegradoraMapeamento() != null &&
      this.atendimento.getDadosMapeamento().getIntegradoraMapeamento().equals("OZ_MAP")) {
      Log.i("Tag", "FechFibraActivity -> OZ_MAP");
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
    this.dadosFechamento
      .setCentroDeCusto(this.atendimento.getEnderecoContrato().getCentroDeCusto());
    this.dadosFechamento
      .setInicioAtividade(DataUtil.formatarDataEnvio(this.statusTecnico.getInicioAtividade()));
    this.dadosFechamento
      .setCodTecnico(this.login.getCodTecnico());
    this.dadosFechamento
      .setCodFechamento(this.fechamento.getCodFechamento());
    // Charge rule: visit-charging closings charge ("S") when unresolved and the order allows an
    // unproductive-visit charge, otherwise only when services were chosen. Upgrade or downgrade
    // orders with moved equipment are always charged.
    if (this.fechamento != null
      && this.fechamento.getGeraCobrancaVisita()) {
      if (!this.fechamento.isSolucionado() &&
        atendimento.isEmiteCobrancaVisitaImprodutiva()) {
        this.dadosFechamento
          .setGeraCobranca("S");
      } else {
        this.dadosFechamento
          .setGeraCobranca(this.dadosFechamento.getServicosIds() != null
            && this.dadosFechamento.getServicosIds().size() > 0
            ? "S" : "N");
      }
    } else {
      this.dadosFechamento.setGeraCobranca("N");
    }
    if (this.atendimento.getTipoServico()
      .contains(TipoServicoEnum.UPGRADE_DOWNGRADE.getValor())) {
      if (this.equipamentosMovimentados.size() >= 1) {
        this.dadosFechamento
          .setGeraCobranca("S");
      }
    }
    // Mapped output ids go into the closing only when the order reserves an output and the closing
    // validates mapping.
    if (this.atendimento.getReservaSaida() && this.fechamento.getValidaMapeamento()) {
      if (this.atendimento.getDadosMapeamento().isIntegraConnectMaster()) {
        this.dadosFechamento
          .setIdLocationCM(this.atendimento.getDadosMapeamento().getIdLocationCM());
        this.dadosFechamento
          .setIdComponenteCM(this.atendimento.getDadosMapeamento().getIdComponenteCM());
        this.dadosFechamento
          .setIdPortaComponenteCM(this.atendimento.getDadosMapeamento().getIdPortaComponenteCM());
      }
      this.dadosFechamento
        .setCodSaida(this.atendimento.getDadosMapeamento().getCodSaida());
    }
    // In the activation flow, movement lists are sent only when flagged and non-empty: full
    // objects with SAP integration, codes (and material quantities) without it.
    if (FechamentoRegras.permiteMovimentacao(this.fechamento)) {
      if (this.dadosFechamento.isMovimentaMaterial() && !this.materiaisMovimentados.isEmpty()) {
        if (this.login.getIntegraSap()) {
          this.dadosFechamento.setMateriais(this.materiaisMovimentados);
        } else {
          final List<MovimentacaoMaterial> movimentacaoMaterials = new ArrayList<>();
          for (final Material mat : this.materiaisMovimentados) {
            movimentacaoMaterials
              .add(new MovimentacaoMaterial(mat.getCodMaterial(),
                mat.getQuantidadeMaterial()));
          }
          this.dadosFechamento
            .setMovimentacaoMateriais(movimentacaoMaterials);

        }
        this.dadosFechamento.setMovimentaMaterial(true);
      } else {
        this.dadosFechamento.setMovimentaMaterial(false);
      }
      if (this.dadosFechamento.isMovimentaEquipamento() && !this.equipamentosMovimentados.isEmpty()) {
        if (this.login.getIntegraSap()) {
          this.dadosFechamento.setEquipamentos(this.equipamentosMovimentados);
        } else {
          final List<MovimentacaoEquipamento> movimentacaoEquipamentos = new ArrayList<>();
          for (final Equipamento equi : this.equipamentosMovimentados) {
            movimentacaoEquipamentos
              .add(new MovimentacaoEquipamento(equi.getCodProduto()));

          }
          this.dadosFechamento
            .setMovimentacaoEquipamentos(movimentacaoEquipamentos);
        }
        this.dadosFechamento.setMovimentaEquipamento(true);
      } else {
        this.dadosFechamento.setMovimentaEquipamento(false);
      }
    }
    // Reschedule closings format their justification with MOTIVO_REAGENDAMENTO, and those done by
    // the technician with TECNICO_REALIZOU_ATENDIMENTO and the technician's name.
    if (FechamentoRegras.isReagendamento(this.fechamento)) {
      String justificativa = "";
      if (this.atendimento.getJustificativaReagendamento() != null
        && !this.atendimento.getJustificativaReagendamento().equals("")) {
        justificativa = this.atendimento.getJustificativaReagendamento();
      }
      justificativa = String
        .format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(),
          justificativa, this.fechamento.getDescricaoFechamento());
      this.dadosFechamento
        .setJustificativa(justificativa);
      String observacaoReagendamento;
      if (this.atendimento.getObservacao() == null) {
        observacaoReagendamento = "";
      } else {
        observacaoReagendamento = atendimento.getObservacao();
      }
      observacaoReagendamento = String
        .format(ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(),
          observacaoReagendamento, this.fechamento.getDescricaoFechamento());
      this.dadosFechamento
        .setJustificativa(justificativa);
      this.dadosFechamento.setObservacao(observacaoReagendamento);
    } else if (FechamentoRegras
      .isAtendimentoRealizado(this.fechamento)) {
      String justificativa = "";
      if (this.atendimento.getJustificativaReagendamento() != null
        && !this.atendimento.getJustificativaReagendamento().equals("")) {
        justificativa = this.atendimento.getJustificativaReagendamento();
      }
      justificativa = String.format(ConstanteEnum.TECNICO_REALIZOU_ATENDIMENTO.getValor(),
        justificativa, this.login.getNomeTecnico());
      this.dadosFechamento.setJustificativa(justificativa);
      this.dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
      this.dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
    } else {
      this.dadosFechamento.setJustificativa("");
      this.dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
      this.dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
    }
    // The technician note and sold serial are set for every closing type; serial and Wi-Fi
    // credentials are copied only when the order has them.
    this.dadosFechamento.setObservacaoTecnico(obsFechamentoInsCon.getText().toString());
    this.dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
    if (this.atendimento.getSerialEquipamento() != null) {
      this.dadosFechamento.setSerialEquipamento(this.atendimento.getSerialEquipamento());
    }
    if (this.atendimento.getWifiUsuario() != null) {
      this.dadosFechamento.setWifiUsuario(atendimento.getWifiUsuario());
    }
    if (this.atendimento.getWifiSenha() != null) {
      this.dadosFechamento.setWifiSenha(atendimento.getWifiSenha());
    }
    DadosFechamentoRepository.salvar(dadosFechamento);
    // The prepared flag is saved before sending, so a reopened screen shows the preview rather
    // than the earlier steps.
    this.etapas.setFechamento(true);
    this.tipoFechamento.setEnabled(false);
    salvarEtapas();
    this.tipoFechamento.setEnabled(false);
    this.cobrancaServico.setEnabled(false);
    this.alertaPreviewFechamento.dismiss();
    // Closings that require a signature stop at the signature card and open capture if needed; the
    // rest are sent now.
    if (this.fechamento.getAssinaturaDigitalObrigatoria()) {
      if (!assinaturaAtiva && !assinado) {
        AssinaturaHelper.solicitarAssinatura(this,
          atendimento.getCodAtendimento());
      }
      ControladorEtapas
        .exibirEtapas(8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8);
    } else if (!FechamentoRegras.permiteMovimentacao(this.fechamento)) {
      if (this.fechamento.getAssinaturaDigitalObrigatoria()) {
        if (!assinaturaAtiva && !assinado) {
          AssinaturaHelper.solicitarAssinatura(this,
            atendimento.getCodAtendimento());
        }
        ControladorEtapas
          .exibirEtapas(8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8);
      } else {
        this.enviarFechamentoDados();
      }

    } else {
      this.enviarFechamentoDados();
    }
  }

  /**
   * Envia dados de fechamento.
   */
  private void enviarFechamentoDados() {
    // Shows the send progress and hands the closing data to SapDispatcher.
    alertaFechamento.show();
    SapDispatcher.enviarFechamento(this, login, this.dadosFechamento);
  }

  @OnClick(R.id.selecionarOnu)
  public void selecionarOnuEvent() {
    // Lists equipamentosOnu with the earlier choice passed to the adapter so it can be marked.
    final View layout
      = LayoutInflater
      .from(this).inflate(
        R.layout.dialog_selecionar_onu, null);
    final RecyclerView list
      = layout.findViewById(R.id.listOnu);
    final Button cancelar
      = layout.findViewById(R.id.cancelar);
    final Button confirmar
      = layout.findViewById(R.id.confirmar);
    final Dialog dialog = new Dialog(this);
    dialog.setContentView(layout);
    dialog.setCancelable(false);
    list.setAdapter(
      new OnuRecyclerAdapter(this.equipamentosOnu, this,
        this.onuSelecionada));
    list.setLayoutManager(
      new LinearLayoutManager(this,
        RecyclerView.VERTICAL, false));
    list.scrollToPosition(this.posicaoOnu);
    cancelar.setOnClickListener(view -> dialog.dismiss());
    confirmar.setOnClickListener(view -> onConfirmarOnuSelecionada(list, dialog, view));
    if (dialog.getWindow() == null) {
      throw new AssertionError();
    }
    dialog.getWindow().setBackgroundDrawable(this.getResources()
      .getDrawable(R.drawable.cinza_translucido));
    final Display display = this.getWindowManager().getDefaultDisplay();
    final Point size = new Point();
    display.getSize(size);
    dialog.getWindow()
      .setLayout(size.x, size.y);
    dialog.show();
  }

  /**
   * Fills both ONU inputs; the MAC shown has "-" and spaces turned into ":", so "xx-xx" shows as
   * "xx:xx". The activation stores the raw MAC or serial, following tipoMacOuSerial.
   */
  private void onConfirmarOnuSelecionada(final RecyclerView list, final Dialog dialog, final View v) {
    try {
      this.onuSelecionada
        = ((OnuRecyclerAdapter) list.getAdapter()).getOnuSelecionada();
      if (this.onuSelecionada != null) {
        this.posicaoOnu
          = ((OnuRecyclerAdapter) list.getAdapter()).getPosicaoSelecionada();
        this.macOnuText.setText(this.onuSelecionada.getMac()
          .replace("-", ":").replace(" ", ":"));
        this.serialOnuText
          .setText(this.onuSelecionada.getSerialNumber());
        if (tipoMacOuSerial.equals("Mac")) {
          this.ativarPlano.getDadosAtivacao()
            .setMaconu(this.onuSelecionada.getMac());
        } else {
          this.ativarPlano.getDadosAtivacao()
            .setMaconu(this.onuSelecionada.getSerialNumber());
        }
        this.salvarAtivacao();
      }
    } catch (final Exception e) {
      e.printStackTrace();
    }
    dialog.dismiss();
  }

  @OnClick(R.id.abrirLeitorCodBarras)
  public void abrirLeitorEvent() {
    leitorMovEquipamento = false;
    LeitorCodigoBarras.iniciarLeitura(this);
  }

  @OnClick(R.id.abrirLeitorCodBarrasMov)
  public void abrirLeitorMovEquipEvent() {
    // Routes later scan results to equipment movement in onActivityResult.
    leitorMovEquipamento = true;
    LeitorCodigoBarras.iniciarLeitura(this);
  }

  @OnClick(R.id.movimentaMaterial)
  public void selecionarMaterialEvent() {
    // Material selection for the technician's SAP branch.
    SelecaoMaterialUtil
      .abrirSelecaoMaterial(this, this.atendimento.getFilialSapTecnico());
  }

  /**
   * Exibe escolha de origem da localização (cliente ou técnico) para
   * busca de caixas.
   *
   * @param isAlterarCaixa se ativado, altera a caixa atual em vez de
   *                       adicionar uma nova.
   */
  private void exibirSelecaoCaixa(final boolean isAlterarCaixa) {
    // Lets the technician search boxes by the contract's location or by the device location.
    final Dialog selecionaCaixaDialog = new Dialog(this);
    final View dialogView = LayoutInflater
      .from(this).inflate(
        R.layout.dialog_obtencao_caixa, null);
    final Button tecnico
      = dialogView.findViewById(R.id.tecnico);
    final Button cliente
      = dialogView.findViewById(R.id.cliente);
    cliente.setOnClickListener(view -> onSelecionarCaixaCliente(isAlterarCaixa, selecionaCaixaDialog, view));
    tecnico.setOnClickListener(view -> onSelecionarCaixaTecnico(isAlterarCaixa, selecionaCaixaDialog, view));
    selecionaCaixaDialog.setContentView(dialogView);
    if (selecionaCaixaDialog.getWindow()
      == null) {
      throw new AssertionError();
    }
    selecionaCaixaDialog.getWindow().setBackgroundDrawable(
      this
        .getResources().getDrawable(
          R.drawable.cinza_translucido));
    final Display display = this.getWindowManager().getDefaultDisplay();
    final Point size = new Point();
    display.getSize(size);
    selecionaCaixaDialog.getWindow().
      setLayout(size.x, size.y);
    selecionaCaixaDialog.show();
  }

  /**
   * The contract location is used (isErro false), with a fallback to the device location on
   * failure.
   */
  private void onSelecionarCaixaCliente(final boolean isAlterarCaixa, final Dialog selecionaCaixaDialog, final View v) {
    if (isAlterarCaixa) {
      this.alterarCaixa(false);
    } else {
      this.adicionarCaixa(false);
    }
    selecionaCaixaDialog.dismiss();
  }

  private void onSelecionarCaixaTecnico(final boolean isAlterarCaixa, final Dialog selecionaCaixaDialog, final View v) {
    if (isAlterarCaixa) {
      this.alterarCaixa(true);
    } else {
      this.adicionarCaixa(true);
    }
    selecionaCaixaDialog.dismiss();
  }

  /**
   * Exibe dialog de confirmação de provisionamento.
   */
  @OnClick(R.id.provisionarEquipamento)
  public void provisionarEquipamentoEvent() {
    // Yes runs ativarPlano(true), which validates the form and opens provisioning; no records the
    // refusal in etapas without saving.
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setCancelable(false);
    builder.setTitle(R.string.atencao);
    builder.setMessage(R.string.voce_deseja_realizar_provisionamento)
      .setPositiveButton(R.string.sim, (dialog, which) -> onConfirmarProvisionamento(dialog, which))
      .setNegativeButton(R.string.n_o, (dialog, which) -> onRecusarProvisionamento(dialog, which));
    builder.create().show();
  }

  private void onConfirmarProvisionamento(final DialogInterface dialog, final int which) {
    this.ativarPlano(true);
  }

  private void onRecusarProvisionamento(final DialogInterface dialog, final int which) {
    this.etapas.setNaoProvisionado(true);
  }

  /**
   * Exibe dialog de confirmação de reprovisionamento.
   */
  @OnClick(R.id.reprovisionar)
  public void reprovisionarEquipamentoEvent() {
    // Both provisioning flags are reset and saved before asking again.
    this.etapas.setProvisionado(false);
    this.etapas.setNaoProvisionado(false);
    this.salvarEtapas();
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.atencao);
    builder.setMessage(R.string.voce_deseja_realizar_provisionamento)
      .setPositiveButton(R.string.sim, (dialog, which) -> iniciarProvisionamento(dialog, which));
    builder.create().show();
  }

  /**
   * Opens provisioning directly with the current order data, without the completeness check or
   * form copy done by ativarPlano.
   */
  private void iniciarProvisionamento(final DialogInterface dialog, final int which) {
    String idCaixa;
    if (this.atendimento.getDadosMapeamento() != null) {
      idCaixa = this.atendimento.getDadosMapeamento().getCodCaixa();
    } else {
      idCaixa = null;
    }
    final RealizaProvisionamento realizaProvisionamento
      = RealizaProvisionamento
        .newInstance(
          FechInstFibraActivity.this,
          this.atendimento.getCodAtendimento(),
      this.atendimento.getNomeCliente(),
      this.atendimento.getWifiUsuario(),
      this.atendimento.getWifiSenha(),
          false,
          this.fornecedorSelecionado.getTipoEquipamento(),
          this.atendimento.getFornecedorEquipamentos(),
          this.atendimento.getCodContrato(),
          this.atendimento.getEnderecoContrato().getIdCidade(),
          idCaixa,
          modeloOnuSelecionado, utilizaModeloOnu
      );
    realizaProvisionamento.show(this.getSupportFragmentManager(), "");
  }

  @OnClick(R.id.voltarTemMovimentacao)
  public void voltarTemMovimentacaoEvent() {
    this.voltarEtapaAnterior();
  }

  @OnClick(R.id.voltarTemMovimentacaoMaterial)
  public void voltarTemMovimentacaoMaterialEvent() {
    if (!this.atendimento.getRegraMovimentacao()
      .getMovimentaEquipamento().equalsIgnoreCase(
        OpcaoMovimentacaoEnum.NAO.name())) {
      this.exibirMovimentacaoEquipamento();
    } else {
      this.voltarEtapaAnterior();

    }
  }

  @OnClick(R.id.avancarTemMovimentacao)
  public void avancarTemMovimentacaoEvent() {
    // Yes opens the equipment list; no sets equipment movement false and follows the material rule
    // as in avancarEquipamentoEvent.
    if (this.groupSimNao.getCheckedRadioButtonId()
      == this.simMov.getId()) {
      this.dadosFechamento.setMovimentaEquipamento(true);
      ControladorEtapas
        .exibirEtapas(8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8);
    } else if (this.groupSimNao.getCheckedRadioButtonId()
      == this.naoMov.getId()) {
      this.dadosFechamento.setMovimentaEquipamento(false);
      if (!this.atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
        if (this.atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
          this.dadosFechamento.setMovimentaMaterial(true);
          exibirSelecaoMaterial();
          ControladorEtapas
            .exibirEtapas(8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
        }else{
          ControladorEtapas
            .exibirEtapas(8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
        }
      } else {
        ControladorEtapas
          .exibirEtapas(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8);
      }
    }
    this.salvarDadosFechamento();
  }

  @OnClick(R.id.avancarTemMovimentacaoMaterial)
  public void avancarTemMovimentacaoMaterialEvent() {
    // Material choice is recorded and saved in both branches.
    if (this.groupSimNaoMaterial.getCheckedRadioButtonId()
      == this.simMovMaterial.getId()) {
      this.dadosFechamento.setMovimentaMaterial(true);
      this.exibirSelecaoMaterial();
      ControladorEtapas
        .exibirEtapas(8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
    } else {
      this.dadosFechamento.setMovimentaMaterial(false);
      ControladorEtapas
        .exibirEtapas(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8);
    }
    this.salvarDadosFechamento();
  }

  /**
   * The list card when movement is already flagged, otherwise the yes/no question card.
   */
  private void exibirMovimentacaoEquipamento() {
    if (this.dadosFechamento.isMovimentaEquipamento()) {
      ControladorEtapas
        .exibirEtapas(8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8);
    } else {
      ControladorEtapas
        .exibirEtapas(8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8);
    }
  }

  /**
   * The same choice for materials.
   */
  private void exibirMovimentacaoMaterial() {
    if (this.dadosFechamento.isMovimentaMaterial()) {
      ControladorEtapas
        .exibirEtapas(8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
    } else {
      ControladorEtapas
        .exibirEtapas(8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
    }
  }

  /**
   * Falls back through the pending image step, the connection test for provisioning suppliers, and
   * finally leaving the screen.
   */
  private void voltarEtapaAnterior() {
    if (this.fechamento.getImagensConclusaoVisita()
      && !this.etapas.getAnexarImagem()) {
      tirandoFoto = true;
      ControladorEtapas
        .exibirEtapas(8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8);
    } else if (this.fornecedorSelecionado != null
      && this.fornecedorSelecionado.isProvisiona()) {
      ControladorEtapas
        .exibirEtapas(8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8);
    } else {
      this.onBackPressed();
    }
  }

  /**
   * Equipment rule first: SIM goes to the list with movement flagged, OPCIONAL or any other value
   * except NAO to the question. With equipment NAO, the material rule applies the same way; orders
   * that don't move stock skip to the card with the distinct value in the eighth position.
   */
  public void exibirProximaMovimentacao() {
    if (this.atendimento.getMovimentaEstoqueAtendimento()) {
      if (!this.atendimento.getRegraMovimentacao()
        .getMovimentaEquipamento().equalsIgnoreCase(
          OpcaoMovimentacaoEnum.NAO.name())) {
        if (this.atendimento.getRegraMovimentacao()
          .getMovimentaEquipamento().equalsIgnoreCase(
            OpcaoMovimentacaoEnum.SIM.name())) {
          this.dadosFechamento.setMovimentaEquipamento(true);
          ControladorEtapas
            .exibirEtapas(8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8);
        } else {
          ControladorEtapas
            .exibirEtapas(8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8);
        }
      } else {
        if (!this.atendimento.getRegraMovimentacao()
          .getMovimentaMaterial().equalsIgnoreCase(
            OpcaoMovimentacaoEnum.NAO.name())) {
          if (this.atendimento.getRegraMovimentacao()
            .getMovimentaMaterial().equalsIgnoreCase(
              OpcaoMovimentacaoEnum.SIM.name())) {
            this.dadosFechamento.setMovimentaMaterial(true);
            this.exibirSelecaoMaterial();
            ControladorEtapas
              .exibirEtapas(8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 8);
          } else {
            ControladorEtapas
              .exibirEtapas(8, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8);
          }
        } else {
          ControladorEtapas
            .exibirEtapas(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8);
        }
      }
    } else {
      Functions.DialogPers(this,
        "Atendimento marcado para n\u00e3o movimentar estoque.", "Entendi");
      ControladorEtapas
        .exibirEtapas(8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8);
    }

  }

  /**
   * Only technicians without SAP integration refresh materials, with a progress dialog, before
   * choosing.
   */
  public void exibirSelecaoMaterial() {
    if (!this.login.getIntegraSap()) {
      this.alertaAtualizandoMaterial.show();
      SapDispatcher.buscarMateriais(this, this.login);
    }
  }

  public Integer getCobrancaAnterior() {
    // Returns 0 when nothing was chosen yet.
    return this.cobrancaAnterior != null ? this.cobrancaAnterior : 0;
  }

  public void setCobrancaAnterior(final Integer cobrancaAnterior) {
    // When the closing data says no charge ("N"), the chosen charge service is cleared.
    this.cobrancaAnterior = cobrancaAnterior;
    if("N".equals(dadosFechamento.getGeraCobranca())){
      dadosFechamento.setIdServico(null);
      Log.e("setCobrancaAnterior",dadosFechamento.getIdServico()+"");
    }
  }

  public EditText getQualidadeSinal() {
    return this.qualidadeSinal;
  }

  public AtivarPlano getAtivarPlano() {
    return this.ativarPlano;
  }

  public Etapas getEtapas() {
    return this.etapas;
  }

  public Dialog getAlertaPrincipal() {
    return this.alertaPrincipal;
  }

  public void setAlertaPrincipal(final Dialog alerta) {
    this.alertaPrincipal = alerta;
  }

  public void setAlertaConectado(Dialog alertaConectado) {
    this.alertaConectado = alertaConectado;
  }

  /**
   * Outside helpers set this to steer atualizarBotoesAvanco towards or away from the image step.
   */
  public void setTirandoFoto(final Boolean tirandoFoto) {
    this.tirandoFoto = tirandoFoto;
  }

  public Dialog getAlertaAssinatura() {
    return this.alertaAnexarAssinatura;
  }

  public void setAlertaAnexarAssinatura(final Dialog alertaAnexarAssinatura) {
    this.alertaAnexarAssinatura = alertaAnexarAssinatura;
  }

  public Button getBotaoFinalizar() {
    return this.finalizarAtendimento;
  }

  /**
   * Returns the same dialog as getAlertaImagens.
   */
  public Dialog getAlertaAnexarImagens() {
    return this.alertaAnexarImagens;
  }

  public Atendimento getAtendimento() {
    return this.atendimento;
  }

  public Fechamento getFechamento() {
    return this.fechamento;
  }

  public Button getBotaoAvancarImagem() {
    return this.avancarImagem;
  }

  public DadosFechamento getDadosFechamento() {
    return this.dadosFechamento;
  }

  public void setAlertaFechamento(Dialog alertaFechamento) {
    this.alertaFechamento = alertaFechamento;
  }

  public Dialog getAlertaFechamento() {
    return this.alertaFechamento;
  }

  public StatusTecnicoAtendimento getStatusTecnico() {
    return this.statusTecnico;
  }

  public void setTiposImagens(final List<String> tiposImagens) {
    this.tiposImagens = tiposImagens;
  }

  public void setAlertaPreviewFechamento(Dialog alertaPreviewFechamento) {
    this.alertaPreviewFechamento = alertaPreviewFechamento;
  }

  public void setAssinaturaAtiva(final boolean assinaturaAtiva) {
    this.assinaturaAtiva = assinaturaAtiva;
  }

  public Dialog getAlertaAtualizandoAtendimento() {
    return this.alertaAtualizandoAtendimento;
  }

  public void setAlertaAtualizandoAtendimento(
    final Dialog atualizandoAtendimento) {
    this.alertaAtualizandoAtendimento = atualizandoAtendimento;
  }

  public void setAlertaObtendoCaixa(final Dialog alertaObtendoCaixa) {
    this.alertaObtendoCaixa = alertaObtendoCaixa;
  }

  public void setJustificativas(
    final List<Justificativa> justificativas) {
    this.justificativas = justificativas;
  }

  public TextView getErrorVerificaConexao() {
    return this.errorVerificaConexao;
  }

  public LinearLayout getTesteConexaoLayout() {
    return this.testeConexaoLayout;
  }

  public Button getBotaoVerificarNovamente() {
    return this.verficarNovamente;
  }

  public TextView getErrorConexaoLabel() {
    return this.errorConexaoLabel;
  }

  /**
   * Same field as getAlertaAnexarImagens.
   */
  public Dialog getAlertaImagens() {
    return this.alertaAnexarImagens;
  }

  public void setAlertaAnexarImagens(final Dialog alertaAnexarImagens) {
    this.alertaAnexarImagens = alertaAnexarImagens;
  }

  public void setAlertaAtualizandoMaterial(final Dialog alertaAtualizandoMaterial) {
    this.alertaAtualizandoMaterial = alertaAtualizandoMaterial;
  }

  public Dialog getAlertaAtualizandoMaterial() {
    return alertaAtualizandoMaterial;
  }
  public void setAssinado(Boolean assinado) {
    this.assinado = assinado;
  }

  public ImageView getPreviewAssinatura() {
    return this.previewAssinatura;
  }

  public File getAssinaturaImagem() {
    return this.assinaturaImagem;
  }

  public void setAssinaturaImagem(final File assinaturaImagem) {
    this.assinaturaImagem = assinaturaImagem;
  }

  public Dialog getAlertaObtendoAssinatura() {
    return this.alertaObtendoAssinatura;
  }

  public void setAlertaObtendoAssinatura(final Dialog alertaObtendoAssinatura) {
    this.alertaObtendoAssinatura = alertaObtendoAssinatura;
  }

  public void setAlertaMovimentacaoSAP(Dialog alertaMovimentacaoSAP) {
    this.alertaMovimentacaoSAP = alertaMovimentacaoSAP;
  }

  public Login getLogin() {
    return this.login;
  }

  public void setAlertaObtendoEquipamento(final Dialog alertaObtendoEquipamento) {
    this.alertaObtendoEquipamento = alertaObtendoEquipamento;
  }

  public RecyclerView getMateriaisLista() {
    return this.materiaisLista;
  }

  public EquipamentosAutoCompleteAdapter getEquipamentoAdapter() {
    return this.equipamentoAdapter;
  }

  /**
   * Exposes the live materials list, so helpers that add to it change what is sent.
   */
  public List<Material> getMateriais() {
    return this.materiaisMovimentados;
  }


  public void setEquipamentoSelecionado(final Equipamento equipamentoSelecionado) {
    this.equipamentoSelecionado = equipamentoSelecionado;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Closes the main dialog if it was set, releases the step controller set up in onStart and
    // unbinds the views.
    if (this.alertaPrincipal != null) {
      this.alertaPrincipal.dismiss();
    }
    ControladorEtapas.liberar();
    this.unbinder.unbind();
  }

}

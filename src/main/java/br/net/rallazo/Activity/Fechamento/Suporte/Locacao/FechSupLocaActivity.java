/*
 * Runs the closing flow of one atendimento, read from AtendimentoRepository by the code passed in
 * the intent. The user first picks a Fechamento type in a spinner. The screen then shows one step
 * card at a time through ControladorEtapas: images, technician equipment, materials, client
 * equipment, serial/MAC, observation, billing services, preview, signature and a final card.
 * Progress lives in four stored records (Atendimento, Etapas, DadosFechamento and ImagensSalvas),
 * which onStart loads and onPause saves. Choices collect in in-memory lists shown by RecyclerView
 * adapters, and confirmarFechamentoEtapas copies them into DadosFechamento before
 * FechamentoApiService sends it. Helper classes call back through the public methods and the
 * getters and setters at the end.
 */
package br.net.rallazo.Activity.Fechamento.Suporte.Locacao;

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
import br.net.rallazo.Activity.Fragment.VerificaEquipamentoFragment;
import br.net.rallazo.Activity.helper.fechamento.instalacao.FechamentoRegras;
import br.net.rallazo.Activity.suporte.dialog.SuporteDialogs;
import br.net.rallazo.Adapter.autocomplete.EquipamentosAutoCompleteAdapter;
import br.net.rallazo.Adapter.EquipamentoClienteSelectedListener;
import br.net.rallazo.Adapter.OnCobrancaSelecionadaListener;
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
import br.net.rallazo.Class.Fechamento.Imagem.ImagensSalvas;
import br.net.rallazo.Class.Fechamento.Imagem.FotoFechamento;
import br.net.rallazo.Class.Fechamento.Imagem.ImagemSalva;
import br.net.rallazo.Class.Tecnico.Login;
import br.net.rallazo.Enum.CodigoRequisicaoEnum;
import br.net.rallazo.Enum.ConstanteEnum;
import br.net.rallazo.Enum.OpcaoMovimentacaoEnum;
import br.net.rallazo.Enum.StatusContratoEnum;
import br.net.rallazo.Enum.TipoServicoEnum;
import br.net.rallazo.Util.DataUtil;
import br.net.rallazo.Util.Functions;
import br.net.rallazo.Util.dialogs.estoque.MacAddressHelper;
import br.net.rallazo.Util.dialogs.estoque.SelecaoMaterialUtil;
import br.net.rallazo.Util.dialogs.leitor.LeitorCodigoBarras;
import br.net.rallazo.Util.dialogs.assinatura.AssinaturaHelper;
import br.net.rallazo.Util.dialogs.assinatura.VisualizacaoOsUtil;
import br.net.rallazo.Util.dialogs.servico.ServicoSelecaoUtil;
import br.net.rallazo.Util.ImagemUtil;
import br.net.rallazo.Util.PermissaoUtil;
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

/**
 * Holds the whole flow state in fields. Several of them must be ready before others can be used:
 * ButterKnife views before configurarListas, and etapas before carregarImagensSalvas and
 * carregarTiposFechamento. Almost every step handler dereferences fechamento, so those handlers
 * need a type to have been selected or restored first.
 */
public class FechSupLocaActivity extends AppCompatActivity
		implements OnTipoFechamentoSelecionadoListener.Tela, OnCobrancaSelecionadaListener.Tela,
		OnServicoSelecionadoListener.Tela, EquipamentoClienteSelectedListener.Tela, EquipamentosListaAdapter.Tela,
		MateriaisListaAdapter.Tela, EquipamentoClienteAdapter.Tela, CadastraEquipamentoRetirada.Tela {

	/**
	 * Loaded once in onCreate. It supplies every rule the steps branch on, such as
	 * getRegraMovimentacao, getMovimentaEstoqueAtendimento, getDocEntry and the contract codes. It
	 * is written back through salvarAtendimento on pause and back.
	 */
	private Atendimento atendimento;
	/**
	 * The closing type that is currently chosen. carregarTiposFechamento sets it when a closing
	 * was already confirmed earlier, and selecionarTipoFechamento sets it when the user picks from
	 * the spinner. confirmarFechamentoEtapas copies its code into DadosFechamento.
	 */
	private Fechamento fechamento;
	/**
	 * Gives the arrival time shown in dataHoraChegada and sent as dataInicio. When nothing is
	 * stored for this atendimento, a new record is made whose start is the moment
	 * carregarDataChegada runs.
	 */
	private StatusTecnicoAtendimento statusTecnico;
	/**
	 * The payload that is built step by step and finally sent by enviarFechamentoServidor. It is
	 * stored per atendimento code, so choices such as spinner positions, observation and movement
	 * flags carry over between visits to the screen.
	 */
	private DadosFechamento dadosFechamento;
	/**
	 * Stored per atendimento. It holds the progress flags the routing reads: fechamento (closing
	 * confirmed), finalizado, assinado, anexarImagem (images done) and serialVenda (a sale service
	 * exists). It is saved after every change through salvarEtapas.
	 */
	private Etapas etapas;
	/**
	 * Stored list of image paths with their sent flag, plus the signature path.
	 * carregarImagensSalvas rebuilds the previews from it, and excluirImagem and onActivityResult
	 * keep it in step with imagensFechamento.
	 */
	private ImagensSalvas imagensSalvas;

	private Login login;

	/**
	 * Filled from the BuscaServicosApi response, with every item set to unselected. The same list
	 * instance is handed to ServicosListaAdapter and ServicoSelecaoUtil, so it is cleared and
	 * refilled rather than replaced.
	 */
	private List<Servico> servicosDisponiveis;
	/**
	 * Services the user picked through ServicoSelecaoUtil. avancarServicoEvent turns them into the
	 * id list in DadosFechamento, and confirmarFechamentoEtapas uses that id list to decide
	 * geraCobranca.
	 */
	private List<Servico> servicosSelecionados;
	/**
	 * Technician equipment chosen for this closing. configurarListas hands this list instance to
	 * EquipamentosListaAdapter. Add and remove code also calls setItens and notifyDataSetChanged
	 * so the list on screen follows.
	 */
	private List<Equipamento> equipamentosFechamento;
	/**
	 * Client equipment chosen from the contract spinner or added by adicionarEquipamentoCliente.
	 * Items move between this list and equipamentosSpinnerAdapter, so each code appears in only
	 * one of them.
	 */
	private List<Equipamento> equipamentosCliente;
	private List<Material> materiais;
	/**
	 * Last item picked in the autocomplete. adicionaEquipamentoEvent reads it but never clears it;
	 * the empty-text check there stops it from being added twice.
	 */
	private Equipamento equipamentoSelecionado;

	/**
	 * Photos for the closing, in the same order as the children of gridImagens. tirarFoto adds a
	 * pending entry before the camera starts, so the entry at index quantidadeImagens is the photo
	 * being taken.
	 */
	private List<FotoFechamento> imagensFechamento;
	/**
	 * One type string per photo. ImagemUtil.possuiTodosTipos treats it as the collection of types
	 * already captured. excluirImagem removes the first matching string, not a string by position.
	 */
	private List<String> tiposImagensFotos;

	/**
	 * Autocomplete source of technician equipment. Chosen items are removed from it and returned
	 * to it when deleted from the list, so an item cannot be picked twice.
	 */
	private EquipamentosAutoCompleteAdapter equipamentosAdapter;
	/**
	 * Client equipment from the contract that is still available to pick. Created by
	 * carregarEquipamentosCliente. It stays null until that callback runs, which
	 * solicitarMovimentacaoEquipamentoCliente checks.
	 */
	private ArrayAdapter<Equipamento> equipamentosSpinnerAdapter;
	private Equipamento equipamentoClienteSelecionado;

	/**
	 * Progress and alert dialogs. None is built in this class; they are assigned from outside
	 * through the setters at the end and are only shown or dismissed around asynchronous work.
	 */
	private Dialog alertaObtendoAssinatura;
	private Dialog alertaObtendoEquipamento;
	private Dialog alertaObtendoMaterial;
	private Dialog alertaEquipamentosCliente;
	private Dialog alertaFechamento;
	private Dialog alertaPreviewFechamento;
	private Dialog alertaAnexarImagens;
	private Dialog alertaMovimentacaoSAP;
	private Dialog alertaAnexarAssinatura;
	private Dialog atualizandoAtendimento;

	/**
	 * Last position of the billing spinner. It survives repeated onStart calls in memory, while
	 * DadosFechamento.getPosicaoCobranca survives across sessions and wins when present.
	 */
	private Integer cobrancaAnterior;

	/**
	 * Spinner position of the chosen Fechamento. It is set from stored data in
	 * carregarTiposFechamento and from the listener through selecionarTipoFechamento.
	 */
	private Integer posicaoFechamento;
	/**
	 * Upper bound on previews. Once quantidadeImagens reaches 6, the add button is hidden until
	 * excluirImagem removes one.
	 */
	private final int maxImagens = 6;
	/**
	 * Count of previews added. It is also the index of the next photo in imagensFechamento and the
	 * insert position in gridImagens, so it must change only together with those two.
	 */
	private int quantidadeImagens = 0;
	/**
	 * True while the image step is the active one. atualizarTelaPorStatus reads it after the
	 * activity comes back from the camera or gallery so that it shows the image card again.
	 */
	private boolean tirandoFoto = false;
	/**
	 * True once a signature image exists. It is set from the stored path in carregarImagensSalvas
	 * or through setAssinado. finalizarAtendimentoEvent refuses to continue while it is false.
	 */
	private boolean assinado = false;
	private File assinaturaFile;

	/**
	 * Type chosen in the selection dialog before the gallery opens. It is kept in a field because
	 * the gallery result arrives later in onActivityResult, not in the same call.
	 */
	private String tipoImagem;

	/**
	 * Labels listed in the image type dialog. It starts from Functions.getTiposImagensPadroes and
	 * can be replaced through setTiposImagens.
	 */
	private List<String> tiposImagens = Functions.getTiposImagensPadroes();

	/**
	 * Blocks a second signature request while one is open. It is set here when a stored signature
	 * is restored, and otherwise through setAssinaturaAtiva.
	 */
	private boolean assinaturaAtiva = false;

	/**
	 * True while the client-equipment list step waits for the contract equipment. It makes
	 * atualizarTelaPorStatus and onActivityResult keep that step open instead of going to the
	 * image step.
	 */
	private boolean aguardandoEquipamentoCliente = false;

	private Unbinder unbinder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fech_sup_loca);
		// Keeps the display awake while the technician works through the steps; onBackPressed
		// clears the flag before leaving.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Must run before any use of a bound view: setSupportActionBar uses toolbar, and
		// configurarListas uses the RecyclerViews.
		unbinder = ButterKnife.bind(this);
		setSupportActionBar(toolbar);

		login = LoginRepository.buscar();
		// A missing extra gives code 0, and the repository lookup for it then decides whether the
		// screen can continue.
		Long codAtendimento = getIntent().getLongExtra(ConstanteEnum.COD_ATENDIMENTO.getValor(), 0L);
		atendimento = AtendimentoRepository.buscar(codAtendimento);
		// When no stored atendimento matches, the screen is closed and the rest of onCreate is
		// skipped.
		if (atendimento == null || atendimento.getCodAtendimento() == null) {
			finish();
			return;
		}
		equipamentosFechamento = new ArrayList<>();
		materiais = new ArrayList<>();
		servicosDisponiveis = new ArrayList<>();
		servicosSelecionados = new ArrayList<>();
		imagensFechamento = new ArrayList<>();
		equipamentosCliente = new ArrayList<>();
		// Runs after the lists are created because each adapter is given these list instances.
		configurarListas();
		tiposImagensFotos = new ArrayList<>();
		// Initial visibility: both billing views start hidden, and the buttons to create and check
		// equipment start shown.
		geraCobrancaLayout.setVisibility(View.GONE);
		servicoCobrancaLayout.setVisibility(View.GONE);
		criarEquipamento.setVisibility(View.VISIBLE);
		verificarEquipamento.setVisibility(View.VISIBLE);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// ControladorEtapas is started before anything below can show or hide step cards;
		// onDestroy releases it.
		ControladorEtapas.iniciar(this);
		SuporteDialogs.showDialogs(this);
		SapDispatcher.sincronizarDados(this, login);

		// The first visit creates Etapas. ativarPlano is true unless the contract status is null or
		// equals the AGUARDANDO_INSTALACAO value, and the new record is saved right away.
		etapas = EtapasRepository.buscar(atendimento.getCodAtendimento());
		if (etapas == null) {
			etapas = new Etapas(atendimento.getCodAtendimento());
			etapas.setAtivarPlano(atendimento.getStatusContrato() != null && !atendimento.getStatusContrato().equals(StatusContratoEnum.AGUARDANDO_INSTALACAO.getValor()));
			salvarEtapas();
		}

		// Reads etapas.getAnexarImagem, so it must follow the Etapas lookup. onStart runs again
		// every time the screen returns from the camera, gallery or scanner, so this loader has to
		// cope with being called repeatedly.
		carregarImagensSalvas();

		// A new DadosFechamento is not saved here; the first salvarDadosFechamento call, at the
		// latest in onPause, stores it.
		dadosFechamento = DadosFechamentoRepository.buscar(atendimento.getCodAtendimento());
		if (dadosFechamento == null) {
			dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
		}

		// Both calls read dadosFechamento, so they come after it is loaded.
		// carregarTiposFechamento also reads etapas.
		carregarDataChegada();
		carregarTiposFechamento();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onPause also fires when the camera, gallery, scanner or a dialog activity opens, so
		// every record is saved before the screen is covered.
		salvarAtendimento();
		salvarEtapas();
		salvarDadosFechamento();
		salvarImagensSalvas();
		salvarCaminhoAssinatura();
	}

	/**
	 * Rebuilds the signature preview and the image thumbnails from stored paths. This lets a
	 * screen recreated after the camera or after a restart show what was already captured.
	 */
	private void carregarImagensSalvas() {
		imagensSalvas = ImagensSalvasRepository.buscar(atendimento.getCodAtendimento());
		// The first visit creates and saves an empty record, so later code can call getImagens and
		// getCaminhoAssinatura on it.
		if (imagensSalvas == null) {
			imagensSalvas = new ImagensSalvas(atendimento.getCodAtendimento());
			salvarImagensSalvas();
		} else {
			// Restores the signature only when the stored path is non-blank and the file still
			// exists. Both assinado and assinaturaAtiva are then set, so no new signature is
			// requested.
			if (imagensSalvas.getCaminhoAssinatura() != null && !imagensSalvas.getCaminhoAssinatura().trim().equals("")) {
				File file = ImagemUtil.obterArquivo(imagensSalvas.getCaminhoAssinatura());
				assinaturaFile = file;
				if (file != null) {
					assinado = true;
					assinaturaAtiva = true;
					previewAssinatura.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
				}
			}
			// Thumbnails are rebuilt only while the image step is not yet marked done. Once
			// anexarImagem is true, the stored images are no longer shown here.
			if (!etapas.getAnexarImagem() && imagensSalvas.getImagens() != null) {
				// Starts true only for a non-empty list and turns false as soon as one image is
				// unsent. An empty list therefore leaves the image step not done.
				boolean fotosEnviadas = imagensSalvas.getImagens().size() > 0;
				for (ImagemSalva caminho : imagensSalvas.getImagens()) {
					if (!caminho.isEnviada()) {
						fotosEnviadas = false;
					}
					// Entries whose path text equals "null", ignoring case, are skipped before any
					// file lookup.
					if (!caminho.getCaminho().equalsIgnoreCase("null")) {
						File imagem = ImagemUtil.obterArquivo(caminho.getCaminho());
						if (imagem != null) {
							boolean permitido = true;
							// Skips a file whose name is already among the previews. Because
							// onStart runs again after every returning activity, this stops the
							// same photo from being added twice.
							for (FotoFechamento temp : imagensFechamento) {
								if (temp.getArquivo().getName().equals(imagem.getName())) {
									permitido = false;
									break;
								}
							}
							if (permitido) {
								String tipo;
								// The type is the part of the file name before the first
								// underscore: for example, TIPO_123.jpg gives TIPO. A name without
								// an underscore gives the whole name as the type.
								if (imagem.getName().split("_").length >= 1) {
									tipo = imagem.getName().split("_")[0];
								} else {
									tipo = "PADRAO";
								}
								// The FotoFechamento must be added before adicionarPreviewImagem,
								// which reads imagensFechamento at the index it is given.
								imagensFechamento.add(new FotoFechamento(imagem, tipo, caminho.isEnviada()));
								tiposImagensFotos.add(tipo);
								BitmapFactory.Options options = new BitmapFactory.Options();
								// A sample size of 4 decodes at one quarter of the width and
								// height (one sixteenth of the pixels). The result is then scaled
								// to an 80 by 80 thumbnail.
								options.inSampleSize = 4;
								Bitmap image = BitmapFactory.decodeFile(caminho.getCaminho(), options);
								// compressed bitmap
								Bitmap compressed = Bitmap.createScaledBitmap(image, 80, 80, true);
								adicionarPreviewImagem(compressed, quantidadeImagens);
								quantidadeImagens++;
								// Hides the add button once six previews exist; excluirImagem
								// shows it again.
								if (quantidadeImagens >= maxImagens) {
									addImageDocumento.setVisibility(View.GONE);
								}
							}
						}
					}
				}
				// Leaves photo mode when all images were sent, or when the client-equipment step
				// is waiting, so atualizarTelaPorStatus does not reopen the image card.
				if (aguardandoEquipamentoCliente || fotosEnviadas) {
					tirandoFoto = false;
				}
				// The image step is marked done only when every stored image was sent, and the
				// flag is saved right away.
				etapas.setAnexarImagem(fotosEnviadas);
				salvarEtapas();
			}
		}
	}

	/**
	 * Stores the absolute path of the held signature file. It writes nothing while no file is
	 * held, so a stored path is never cleared here.
	 */
	public void salvarCaminhoAssinatura() {
		if (assinaturaFile != null) {
			imagensSalvas.setCaminhoAssinatura(assinaturaFile.getAbsolutePath());
			salvarImagensSalvas();
		}
	}

	private void salvarImagensSalvas() {
		ImagensSalvasRepository.salvar(imagensSalvas);
	}

	@Override
	public void onBackPressed() {
		// Saves the records explicitly before navigating up. The signature path is saved by
		// onPause, which still runs when the screen leaves.
		salvarAtendimento();
		salvarDadosFechamento();
		salvarEtapas();
		salvarImagensSalvas();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Goes to the parent activity declared for this screen instead of simply finishing it.
		NavUtils.navigateUpFromSameTask(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_return, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The return item finishes without the explicit saves in onBackPressed; onPause still
		// stores the records. Every item returns true, so all menu clicks are consumed here.
		if (item.getItemId() == R.id.menu_return) {
			finish();
		}
		return true;
	}

	private void carregarTiposFechamento() {
		// Fills the type spinner from the atendimento's Fechamento list. It restores the earlier
		// choice and locks the spinner once a closing is confirmed.
		List<Fechamento> fechamentoList = atendimento.getFechamentos();

		final List<String> listFechamento = new ArrayList<>();
		for (Fechamento fechamentoItem : fechamentoList) {
			listFechamento.add(fechamentoItem.getDescricaoFechamento());
			// Only after a confirmed closing is the position of the stored code remembered. Codes
			// are compared as long values, so two different Long objects with the same value still
			// match.
			if (etapas.getFechamento() &&
					dadosFechamento.getCodFechamento() != null &&
					fechamentoItem.getCodFechamento().longValue() == dadosFechamento.getCodFechamento().longValue()) {
				posicaoFechamento = listFechamento.size() - 1;
				fechamento = fechamentoItem;
			}
		}

		// Selection events go to TipoFechamentoSpinnerListener, which receives this activity.
		tipoFechamento.setOnItemSelectedListener(new OnTipoFechamentoSelecionadoListener (this));

		final ArrayAdapter<String> adapterTipoFechamento = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, listFechamento);
		adapterTipoFechamento.setDropDownViewResource(R.layout.layout_item_simples_spinner);
		tipoFechamento.setAdapter(adapterTipoFechamento);
		// Up to three setSelection calls run in a row, and the last one with a value wins. For
		// example, a confirmed code at position 2 with a stored posicaoTipoFechamento of 3 leaves
		// the spinner on 3.
		if (posicaoFechamento != null) {
			tipoFechamento.setSelection(posicaoFechamento);
		}

		if (etapas.getFechamento() && posicaoFechamento != null) {
			tipoFechamento.setSelection(posicaoFechamento);
			// Locks the type once the closing was confirmed, so the confirmed type cannot be
			// changed on a later visit.
			tipoFechamento.setEnabled(false);
		}

		if (dadosFechamento.getPosicaoTipoFechamento() != null) {
			tipoFechamento.setSelection(dadosFechamento.getPosicaoTipoFechamento());
		}

		// The billing spinner uses the sim_nao string array, and its listener also receives the
		// technician's name from login.
		cobrancaServico.setOnItemSelectedListener(new OnCobrancaSelecionadaListener (this, login.getNomeTecnico()));
		ArrayAdapter<String> adapterCobrancaServico = new ArrayAdapter<>(
																			this,
																			R.layout.layout_item_simples_spinner,
																			getResources().getStringArray(R.array.sim_nao)
																		);
		adapterCobrancaServico.setDropDownViewResource(R.layout.layout_item_simples_spinner);
		cobrancaServico.setAdapter(adapterCobrancaServico);

		// Order of precedence: the stored position first, then the in-memory cobrancaAnterior from
		// an earlier onStart. Only when both are missing is the default used: position 1 when
		// getGeraCobrancaVisitaUpgradeDowngrade is true, otherwise 2.
		if (dadosFechamento.getPosicaoCobranca() != null) {
			cobrancaAnterior = dadosFechamento.getPosicaoCobranca();
			cobrancaServico.setSelection(cobrancaAnterior);
		} else if (cobrancaAnterior != null) {
			cobrancaServico.setSelection(cobrancaAnterior);
		} else {
			cobrancaServico.setSelection(atendimento.getGeraCobrancaVisitaUpgradeDowngrade() ? 1 : 2);
		}

		// The billing choice is locked only when a closing was confirmed and a position was
		// stored.
		if (etapas.getFechamento() && dadosFechamento.getPosicaoCobranca() != null) {
			cobrancaServico.setEnabled(false);
		}

	}

	/**
	 * Builds the billing-service spinner in the same order as atendimento.getServicos().
	 * selecionarServicoCobranca relies on that order to map a spinner position to a service.
	 */
	public void carregarServicos() {
		List<Servico> servicoList = atendimento.getServicos();

		List<String> listServico = new ArrayList<>();
		for (Servico servico : servicoList) {
			listServico.add(servico.getDescricao());
		}

		servicoCobranca.setOnItemSelectedListener(new OnServicoSelecionadoListener (this));
		ArrayAdapter<String> adapterServico = new ArrayAdapter<>(this, R.layout.layout_item_simples_spinner, listServico);
		adapterServico.setDropDownViewResource(R.layout.layout_item_simples_spinner);
		servicoCobranca.setAdapter(adapterServico);
	}

	/**
	 * Two chained asynchronous calls: first a token, then the services for the current fechamento
	 * code. The code is read when the token arrives, so a type changed in between is the one
	 * queried. An unsuccessful response or a failure in either call shows a message and leaves
	 * the earlier lists and screen as they were.
	 */
	private void buscarServicosFechamento() {

		Call<ApiResponse> retornoToken = AutenticacaoApi.obterToken();
		retornoToken.enqueue(new Callback<ApiResponse>() {
			@Override
			public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
				if (!response.isSuccessful() || response.body() == null) {
					Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.erro_buscar_servicos));
					return;
				}
				Call<BuscaServicosResponse> retornoCall = BuscaServicosApi.buscarServicos(fechamento.getCodFechamento(), response.body().getToken());
				retornoCall.enqueue(new Callback<BuscaServicosResponse>() {
					@Override
					public void onResponse(Call<BuscaServicosResponse> call, Response<BuscaServicosResponse> response) {
						if (response.isSuccessful() && response.body() != null) {
							// Reset before the scan, so switching to a type without a sale service
							// clears the flag left by an earlier type.
							etapas.setSerialVenda(false);
							final BuscaServicosResponse responseServicos = response.body();
							// The list is cleared and refilled in place because the services
							// adapter and ServicoSelecaoUtil hold this same instance.
							servicosDisponiveis.clear();
							for (Servico servico : responseServicos.getServicos()) {
								servico.setSelecionado(false);
								servicosDisponiveis.add(servico);
							}
							for (Servico servico : responseServicos.getServicos()) {
								// One service with getIsVenda equal to "1" is enough to mark a
								// sale, which sends the flow through the serial/MAC step.
								if (servico.getIsVenda().equals("1")) {
									etapas.setSerialVenda(true);
									break;
								}
							}
							// The atendimento's services are replaced before the screen is
							// redrawn, because carregarServicos and selecionarServicoCobranca read
							// atendimento.getServicos().
							atendimento.setServicos(responseServicos.getServicos());
							atualizarTelaPorStatus();
							carregarServicos();
						} else {
							Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.erro_buscar_servicos));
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
		// posicao indexes atendimento.getServicos() directly, which matches the spinner order
		// built in carregarServicos.
		dadosFechamento.setIdServico(atendimento.getServicos().get(posicao).getIdServico());
	}

	/**
	 * Feeds the equipment autocomplete and then closes the loading dialog. The given
	 * PatrimonioTecnico list is used when present. Otherwise the local repository is read:
	 * filtered by the atendimento's filial when login.getIntegraSap() is true, by technician only
	 * when it is false.
	 */
	public void carregarEquipamentosTecnico(PatrimonioTecnico patrimonioTecnico) {
		if (equipamentosAutoComplete != null) {
			List<Equipamento> equipamentos;
			if (patrimonioTecnico == null || patrimonioTecnico.getEquipamentos() == null) {
				if (login.getIntegraSap()) {
					equipamentos = EquipamentoRepository.buscarPorTecnicoEFilial(login.getCodTecnico(), atendimento.getFilialSapTecnico());
				} else {
					equipamentos = EquipamentoRepository.buscarPorTecnico(login.getCodTecnico());
				}
			} else {
				equipamentos = patrimonioTecnico.getEquipamentos();
			}

			equipamentosAdapter = new EquipamentosAutoCompleteAdapter(
																		this,
																		android.R.layout.simple_list_item_1,
																		equipamentos
			);
			equipamentosAutoComplete.setAdapter(equipamentosAdapter);
			// A threshold of 1 shows suggestions after the first typed character.
			equipamentosAutoComplete.setThreshold(1);
			equipamentosAutoComplete.setOnItemClickListener(
					(adapter, view, position, id1) -> selecionarEquipamentoAutoComplete(adapter, view, position, id1)
			);
		}
		// The dismiss runs even when the autocomplete view is missing, and any exception from it
		// is only logged.
		try {
			if (alertaObtendoEquipamento != null) {
				alertaObtendoEquipamento.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the clicked item from equipamentosAdapter and runs the same add path as the add
	 * button, so one tap both selects and adds.
	 */
	private void selecionarEquipamentoAutoComplete(AdapterView adapter, View view, int position, long id) {
		equipamentoSelecionado = equipamentosAdapter.getItem(position);
		adicionaEquipamentoEvent();
	}

	/**
	 * Views injected by ButterKnife.bind in onCreate. They are unusable before that call and after
	 * unbinder.unbind in onDestroy.
	 */
	@BindView (R.id.drawer) DrawerLayout drawer;
	@BindView (R.id.toolbar) Toolbar toolbar;

	@BindView (R.id.assinatura_fechamento_card) CardView assinaturaFechamentoCard;
	@BindView (R.id.visualizar_os_assinada_card) CardView visualizarOSAssinadaCard;

	@BindView (R.id.serial_mac_fech_card) CardView serialMacFechamentoCard;
	@BindView (R.id.serial_mac_fech_ins_con) EditText serialMacFechamentoInsCon;

	@BindView (R.id.imagens_fechamento_card) CardView imagensFechamentoCard;
	@BindView (R.id.gridImagens) GridLayout gridImagens;
	@BindView (R.id.add_image_documento) LinearLayout addImageDocumento;

	@BindView (R.id.assinatura_fechamento) ImageView previewAssinatura;

	@BindView (R.id.observacao_fechamento_card) CardView observacaoFechamentoCard;
	@BindView (R.id.obs_fechamento_ins_con) EditText obsFechamentoInsCon;

	@BindView (R.id.servico_cobranca_card) CardView servicoCobrancaCard;
	@BindView (R.id.servico_cobranca_layout) LinearLayout servicoCobrancaLayout;
	@BindView (R.id.servicoCobranca) Spinner servicoCobranca;
	@BindView (R.id.servicos_lista) RecyclerView servicosLista;

	@BindView (R.id.movimenta_equipamentos_card) CardView movimentaEquipamentosCard;
	@BindView (R.id.equipamentos_autoComplete) AutoCompleteTextView equipamentosAutoComplete;
	@BindView (R.id.equipamentos_lista) RecyclerView equipamentosLista;
	@BindView (R.id.criar_equipamento) Button criarEquipamento;
	@BindView (R.id.verificar_equipamento) Button verificarEquipamento;
	@BindView (R.id.movimenta_materiais_card) CardView movimentaMateriaisCard;
	@BindView (R.id.materiais_lista) RecyclerView materiaisLista;

	@BindView (R.id.movimenta_equipamentos_cliente_card) CardView movimentaEquipamentosClienteCard;
	@BindView (R.id.equipamentos_cliente) Spinner equipamentoCliente;
	@BindView (R.id.equipamentos_cliente_lista) RecyclerView equipamentosClienteLista;

	@BindView (R.id.servico_cobranca) CardView dadosMapeamentoCard;
	@BindView (R.id.data_hora_chegada) TextView dataHoraChegada;

	@BindView (R.id.tem_movimentacao_equip_card) CardView temMovimentacaoEquipamentoCard;
	@BindView (R.id.groupSimNao) RadioGroup groupSimNao;
	@BindView (R.id.simMov) RadioButton simMov;
	@BindView (R.id.naoMov) RadioButton naoMov;

	@BindView (R.id.tem_movimentacao_material_card) CardView temMovimentacaoMaterialCard;
	@BindView (R.id.groupSimNaoMaterial) RadioGroup groupSimNaoMaterial;
	@BindView (R.id.simMovMaterial) RadioButton simMovMaterial;
	@BindView (R.id.naoMovMaterial) RadioButton naoMovMaterial;

	@BindView (R.id.tem_movimentacao_equip_cliente_card) CardView temMovimentacaoEquipamentoClienteCard;
	@BindView (R.id.groupSimNaoEquiCliente) RadioGroup groupSimNaoEquiCliente;
	@BindView (R.id.simMovEquiCliente) RadioButton simMovEquiCliente;
	@BindView (R.id.naoMovEquiCliente) RadioButton naoMovEquiCliente;

	@BindView (R.id.preview_imagens) TextView anexarImagemPreview;
	@BindView (R.id.equipamentos_preview) TextView equipamentosPreview;
	@BindView (R.id.materiais_preview) TextView materiaisPreview;
	@BindView (R.id.equipamentos_cliente_preview) TextView equipamentosClientePreview;
	@BindView (R.id.observacao_preview) TextView observacaoPreview;
	@BindView (R.id.preview_fechamento_card) CardView previewFechamentoCard;

	@BindView (R.id.btn_servico_cobranca) LinearLayout geraCobrancaLayout;
	@BindView (R.id.tipoFechamento) Spinner tipoFechamento;
	@BindView (R.id.cobranca_servico) Spinner cobrancaServico;

	@BindView (R.id.avancar_dados_mapeamento) Button avancarDadosMapeamento;
	@BindView (R.id.avancar_equipamento) Button avancarEquipamento;
	@BindView (R.id.avancar_material) Button avancarMaterial;
	@BindView (R.id.voltar_material) Button voltarMaterial;
	@BindView (R.id.avancar_equipamento_cliente) Button avancarEquipamentoCliente;
	@BindView (R.id.voltar_equipamento_cliente) Button voltarEquipamentoCliente;
	@BindView (R.id.avancar_imagem) Button avancarImagem;
	@BindView (R.id.voltar_imagem) Button voltarImagem;
	@BindView (R.id.avancar_observacao_fechamento) Button avancarObservacaoFechamento;
	@BindView (R.id.voltar_observacao_fechamento) Button voltarObservacaoFechamento;
	@BindView (R.id.avancar_preview_fechamento) Button avancarPreviewFechamento;
	@BindView (R.id.voltar_preview_fechamento) Button voltarPreviewFechamento;
	@BindView (R.id.finalizar_atendimento) Button finalizarAtendimento;
	@BindView (R.id.avancar_tem_movimentacao) Button avancarTemMovimentacao;
	@BindView (R.id.voltar_tem_movimentacao) Button voltarTemMovimentacao;
	@BindView (R.id.avancar_tem_movimentacao_material) Button avancarTemMovimentacaoMaterial;
	@BindView (R.id.voltar_tem_movimentacao_material) Button voltarTemMovimentacaoMaterial;
	@BindView (R.id.avancar_tem_movimentacao_equi_cliente) Button avancarTemMovimentacaoEquiCliente;
	@BindView (R.id.voltar_tem_movimentacao_equi_cliente) Button voltarTemMovimentacaoEquiCliente;
	@BindView (R.id.avancar_serial_mac_fechamento) Button avancarSerialMacFechamento;
	@BindView (R.id.voltar_serial_mac_fechamento) Button voltarSerialMacFechamento;

	/**
	 * Shows the arrival time and fills the observation field. It fills the field only when it is
	 * empty, so text typed earlier survives repeated onStart calls.
	 */
	private void carregarDataChegada() {
		statusTecnico = StatusTecnicoRepository.buscar(atendimento.getCodAtendimento());

		if (statusTecnico == null) {
			statusTecnico = new StatusTecnicoAtendimento(atendimento.getCodAtendimento(), DataUtil.agora());
		}

		dataHoraChegada.setText(DataUtil.formatarDataHora(statusTecnico.getInicioAtividade()));

		String observacaoAtual = obsFechamentoInsCon.getText().toString().trim();
		// Source order: the one saved in DadosFechamento first, then the atendimento's
		// observation, otherwise an empty string.
		if (observacaoAtual.equals("")) {
			String observacao = "";
			if (dadosFechamento.getObservacao() != null) {
				observacao = dadosFechamento.getObservacao();
			} else if (atendimento.getObservacao() != null) {
				observacao = atendimento.getObservacao();
			}
			obsFechamentoInsCon.setText(observacao);
		}
	}

	/**
	 * Builds the preview from the in-memory lists, one toString per line ending in " \n".
	 * Exceptions are only logged, so a failure leaves the other preview fields as they were.
	 */
	public void atualizarPreviewFechamento() {
		try {
			anexarImagemPreview.setText(etapas.getAnexarImagem() ? ConstanteEnum.SIM.getValor() : ConstanteEnum.NAO.getValor());

			String equi = "";
			String mat = "";
			for (final Equipamento equipamento : equipamentosFechamento) {
				equi = equi.concat(String.format("%s \n", equipamento.toString()));
			}
			for (final Material material : materiais) {
				mat = mat.concat(String.format("%s \n", material.toString()));
			}
			String equiCli = "";
			for (final Equipamento equipamento : equipamentosCliente) {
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
			e.printStackTrace();
		}
	}

	/**
	 * Fills the preview from what is stored in DadosFechamento rather than from the in-memory
	 * lists, and locks both spinners. It is used once a closing was confirmed, including after a
	 * restart, when the lists start empty.
	 */
	private void preencherPreviewFechamento() {
		String equiCli = "";

		try {
			// Starts from an empty Fechamento and looks up the stored code. The spinner is then
			// matched by description, and the billing position is restored only for types that
			// bill the visit.
			Fechamento fechamentoSelecionado = new Fechamento();
			for (Fechamento fech : atendimento.getFechamentos()) {
				if (fech.getCodFechamento().longValue() == dadosFechamento.getCodFechamento().longValue()) {
					fechamentoSelecionado = fech;
					break;
				}
			}
			int index;
			for (index = 0; index < tipoFechamento.getAdapter().getCount(); index++) {
				if (tipoFechamento.getAdapter().getItem(index).toString().equals(fechamentoSelecionado.getDescricaoFechamento())) {
					break;
				}
			}
			tipoFechamento.setSelection(index);

			if (fechamentoSelecionado.getGeraCobrancaVisita()) {
				cobrancaServico.setSelection(dadosFechamento.getPosicaoCobranca());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Locks both spinners even when the lookup above fails.
		tipoFechamento.setEnabled(false);
		cobrancaServico.setEnabled(false);

		try {
			anexarImagemPreview.setText(etapas.getAnexarImagem() ? ConstanteEnum.SIM.getValor() : ConstanteEnum.NAO.getValor());
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// When login.getIntegraSap() is false, only codes are stored, so the Equipamento and
			// Material objects are loaded again by those codes. A null product code leaves 0 in
			// the array.
			if (!login.getIntegraSap()) {
				if (dadosFechamento.getMovimentacaoEquipamentos() != null) {
					long[] codProdutos = new long[dadosFechamento.getMovimentacaoEquipamentos().size()];
					for (int i = 0; i < codProdutos.length; i++) {
						if (dadosFechamento.getMovimentacaoEquipamentos().get(i).getCodProduto() != null) {
							codProdutos[i] = dadosFechamento.getMovimentacaoEquipamentos().get(i).getCodProduto();
						}
					}
					equipamentosFechamento = EquipamentoRepository.buscarPorCodigos(codProdutos);
				}
				if (dadosFechamento.getMovimentacaoMateriais() != null) {
					long[] codMateriaiss = new long[dadosFechamento.getMovimentacaoMateriais().size()];
					for (int i = 0; i < codMateriaiss.length; i++) {
						codMateriaiss[i] = dadosFechamento.getMovimentacaoMateriais().get(i).getCodMaterial();
					}
					materiais = MaterialDao.buscarPorCodigos(codMateriaiss);
					// Puts each material's quantity back from its stored movement, matching by
					// material code as a long value.
					for (Material mat : materiais) {
						for (MovimentacaoMaterial temp : dadosFechamento.getMovimentacaoMateriais()) {
							if (temp.getCodMaterial().longValue() == mat.getCodMaterial().longValue()) {
								mat.setQuantidadeMaterial(temp.getQuantidade());
								break;
							}
						}
					}
				}
			} else {
				// When login.getIntegraSap() is true, the stored object lists are used directly.
				equipamentosFechamento = dadosFechamento.getEquipamentos();
				materiais = dadosFechamento.getMateriais();
			}
			String equi = "";
			String mat = "";
			for (final Equipamento equipamento : equipamentosFechamento) {
				equi = equi.concat(String.format("%s \n", equipamento.toString()));
			}
			for (final Material material : materiais) {
				mat = mat.concat(String.format("%s \n", material.toString()));
			}

			// Client equipment is reloaded as objects only when login.getIntegraSap() is true.
			// Otherwise the preview lists just the stored product codes.
			if (login.getIntegraSap()) {
				equipamentosCliente = dadosFechamento.getEquipamentosCliente();
				if (equipamentosCliente != null) {
					for (final Equipamento equipamento : equipamentosCliente) {
						equiCli = equiCli.concat(String.format("%s \n", equipamento.toString()));
					}
				}
			} else if (dadosFechamento.getMovimentacaoEquipamentosCliente() != null) {
				for (final MovimentacaoEquipamento equipamento : dadosFechamento.getMovimentacaoEquipamentosCliente()) {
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
	 * Turns the preview into the last screen: the advance button sends directly and the back
	 * button is hidden. The tenth slot is the one the other preview paths in this class show.
	 */
	public void configurarTelaFinalizacao() {
		preencherPreviewFechamento();
		ControladorEtapas.definirTextoFinalizar(getString(R.string.finalziar_atendimento));
		avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
		// setOnClickListener replaces the click handler ButterKnife bound to
		// avancar_preview_fechamento, so this click sends without the confirmation dialog.
		avancarPreviewFechamento.setOnClickListener(this::onAvancarPreviewClicked);
		voltarPreviewFechamento.setVisibility(View.GONE);
		ControladorEtapas.exibirEtapas(
								View.GONE,
								View.GONE,
								View.GONE,
								View.GONE,
								View.GONE,
								View.GONE,
								View.GONE,
								View.GONE,
								View.GONE,
								View.VISIBLE,
								View.GONE,
								View.GONE
		);
	}

	private void onAvancarPreviewClicked (View v) {
		enviarFechamentoServidor();
	}

	/**
	 * Saves the position, picks the first Fechamento whose description equals the spinner text,
	 * redraws the steps, and then requests its services. The screen is therefore evaluated twice:
	 * now, and again when the services arrive.
	 */
	public void selecionarTipoFechamento(Integer posicao) {
		posicaoFechamento = posicao;
		dadosFechamento.setPosicaoTipoFechamento(posicao);
		salvarDadosFechamento();
		String tipo = tipoFechamento.getItemAtPosition(posicao).toString();
		Fechamento anterior = fechamento;
		for (Fechamento fechamentoItem : atendimento.getFechamentos()) {
			if (fechamentoItem.getDescricaoFechamento().equals(tipo)) {
				fechamento = fechamentoItem;
				break;
			}
		}
		if (anterior != null && !anterior.getCodFechamento().equals(fechamento.getCodFechamento())) {
			servicosSelecionados.clear();
			Objects.requireNonNull(servicosLista.getAdapter()).notifyDataSetChanged();
		}
		atualizarTelaPorStatus();
		buscarServicosFechamento();
	}

	/**
	 * Decides which step card to show from the selected type and the stored flags. The cases are a
	 * type with code -100, a finalized closing, a conclusive type before or after confirmation,
	 * and a non-conclusive type before or after confirmation. It is called on type selection and
	 * when services arrive.
	 */
	private void atualizarTelaPorStatus() {
		// A type whose code is -100 hides every step slot.
		if (fechamento.getCodFechamento() == -100L) {
			ControladorEtapas.exibirEtapas(
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE
			);
		} else if (etapas.getOsAssinada()) {
			// A finalized closing shows only the last slot.
			ControladorEtapas.exibirEtapas(
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.VISIBLE
			);
		} else {
			if (FechamentoRegras.permiteMovimentacao(fechamento)) {
				// The closing was already confirmed: the preview is filled from stored data, and
				// the signature or the final send comes next.
				if (etapas.getFechamento()) {
					preencherPreviewFechamento();
					if (fechamento.getAssinaturaDigitalObrigatoria()) {
						if (!etapas.getAssinatura()) {
							// Asks for a signature only when no request is open and none was
							// captured. Otherwise only the signature slot is shown.
							if (!assinaturaAtiva && !assinado) {
								AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
							}
							ControladorEtapas.exibirEtapas(
													View.GONE,
													View.GONE,
													View.GONE,
													View.GONE,
													View.GONE,
													View.GONE,
													View.GONE,
													View.GONE,
													View.GONE,
													View.GONE,
													View.VISIBLE,
													View.GONE
							);
						} else {
							// Already signed: the preview becomes the last screen, and its button
							// sends without the confirmation dialog.
							ControladorEtapas.definirTextoFinalizar(getString(R.string.finalziar_atendimento));
							avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
							avancarPreviewFechamento.setOnClickListener(this::avancarPreviewAssinatura);
							voltarPreviewFechamento.setVisibility(View.GONE);
							ControladorEtapas.exibirEtapas(
													View.GONE,
													View.GONE,
													View.GONE,
													View.GONE,
													View.GONE,
													View.GONE,
													View.GONE,
													View.GONE,
													View.GONE,
													View.VISIBLE,
													View.GONE,
													View.GONE
							);
						}
					} else {
						// No signature required: the preview becomes the last screen, and its
						// button sends at once.
						ControladorEtapas.definirTextoFinalizar(getString(R.string.finalziar_atendimento));
						avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
						avancarPreviewFechamento.setOnClickListener(this::avancarPreviewSemAssinatura);
						voltarPreviewFechamento.setVisibility(View.GONE);
						ControladorEtapas.exibirEtapas(
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.VISIBLE,
												View.GONE,
												View.GONE
						);
					}
				} else if (!tirandoFoto) {
					// Not confirmed and not taking photos. An open scan returns to the equipment
					// list slot, a waiting client-equipment step returns to its list slot, and
					// otherwise the first slot is shown.
					if (lendoCodigoBarras) {
						ControladorEtapas.exibirEtapas(
												View.GONE,
												View.GONE,
												View.GONE,
												View.VISIBLE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE
						);
					} else if (aguardandoEquipamentoCliente) {
						ControladorEtapas.exibirEtapas(
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.VISIBLE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE
						);
					} else {
						ControladorEtapas.exibirEtapas(
												View.VISIBLE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE
						);
					}
				} else {
					// Photo mode keeps the image slot open after returning from the camera or
					// gallery.
					ControladorEtapas.exibirEtapas(
											View.GONE,
											View.VISIBLE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE
					);
				}
			} else if (!etapas.getFechamento()) {
				// A non-conclusive type that is not confirmed skips the movement steps and goes to
				// serial/MAC when a sale service exists, otherwise to observation.
				if (!tirandoFoto) {
					if (etapas.getSerialVenda()) {
						ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.SerialMacFechamentoCard.getIndice());
					} else {
						ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ObservacaoFechamento.getIndice());
					}
				} else {
					ControladorEtapas.exibirEtapas(
											View.GONE,
											View.VISIBLE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE
					);
				}
				// Passes a fixed visibility pattern, one value per slot, to
				// ControladorEtapas.configurarEtapas; only the eighth and eleventh values are
				// GONE.
				ControladorEtapas.configurarEtapas(
										View.VISIBLE, View.VISIBLE, View.VISIBLE,
										View.VISIBLE, View.VISIBLE, View.VISIBLE,
										View.VISIBLE, View.GONE, View.VISIBLE,
										View.VISIBLE, View.GONE,
										View.VISIBLE
				);
				ControladorEtapas.definirTextoFinalizar(getString(R.string.finalziar_atendimento));
				avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
			} else if (!etapas.getOsAssinada()) {
				// A non-conclusive type that is confirmed but not finalized ends on the preview
				// filled from stored data, whose button sends directly.
				preencherPreviewFechamento();
				ControladorEtapas.definirTextoFinalizar(getString(R.string.finalziar_atendimento));
				avancarPreviewFechamento.setCompoundDrawables(null, null, null, null);
				avancarPreviewFechamento.setOnClickListener(this::avancarPreviewComImagens);
				voltarPreviewFechamento.setVisibility(View.GONE);
				ControladorEtapas.exibirEtapas(
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.VISIBLE,
										View.GONE,
										View.GONE
				);
			} else {
				ControladorEtapas.exibirEtapas(
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.VISIBLE
				);
			}
		}
	}

	/**
	 * Same action as onAvancarPreviewClicked. It exists so each branch of atualizarTelaPorStatus
	 * binds its own handler in place of the confirmation dialog.
	 */
	private void avancarPreviewAssinatura(View v) {
		enviarFechamentoServidor();
	}

	private void avancarPreviewSemAssinatura(View v) {
		enviarFechamentoServidor();
	}

	private void avancarPreviewComImagens(View v) {
		enviarFechamentoServidor();
	}

	/**
	 * Each RecyclerView gets a vertical LinearLayoutManager and an adapter that wraps the field's
	 * list instance. The services adapter also receives servicosDisponiveis.
	 */
	private void configurarListas() {
		equipamentosLista.setAdapter(new EquipamentosListaAdapter (equipamentosFechamento, this));
		RecyclerView.LayoutManager layout = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		equipamentosLista.setLayoutManager(layout);

		materiaisLista.setAdapter(new MateriaisListaAdapter(materiais, this));
		RecyclerView.LayoutManager layout2 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		materiaisLista.setLayoutManager(layout2);

		equipamentosClienteLista.setAdapter(new EquipamentoClienteAdapter (equipamentosCliente, this));
		RecyclerView.LayoutManager layout3 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		equipamentosClienteLista.setLayoutManager(layout3);

		servicosLista.setAdapter(new ServicosListaAdapter (servicosSelecionados, this, servicosDisponiveis));
		RecyclerView.LayoutManager layout4 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		servicosLista.setLayoutManager(layout4);
	}

	@OnClick (R.id.finalizar_atendimento)
	public void finalizarAtendimentoEvent() {
		// Requires a signature first. The upload of assinaturaFile runs asynchronously through
		// FechamentoApiService while alertaAnexarAssinatura is shown.
		if (assinado) {
			alertaAnexarAssinatura.show();
			SapDispatcher.enviarAssinatura(this, login, atendimento, assinaturaFile);
		} else {
			Functions.alertInfor(
									findViewById(R.id.drawer),
									getString(R.string.deve_assinar_finalizar_atendimento)
			);
		}
	}

	@OnClick (R.id.vizualizar_os)
	public void visualizarOSEvent() {
		VisualizacaoOsUtil.visualizarOs(this, login, atendimento);
	}

	@OnClick (R.id.fechar)
	public void fecharEvent() {
		// Hands the atendimento and login to Functions.atualizaAtendimentos.
		Functions.atualizaAtendimentos(this, atendimento, login);
	}

	public void salvarAtendimento() {
		AtendimentoRepository.salvar(atendimento);
	}

	@OnClick (R.id.avancar_dados_mapeamento)
	public void avancarDadosMapeamentoEvent() {
		// Marks the step done and saves both records. It then goes to the image step when the type
		// needs images that are not yet done, otherwise to the first movement step.
		etapas.setDadosMapeamento(true);
		salvarEtapas();
		salvarDadosFechamento();
		if (fechamento.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
			ControladorEtapas.exibirEtapas(
									View.GONE,
									View.VISIBLE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE
			);
		} else {
			avancarParaMovimentacao();
		}
	}

	@OnClick (R.id.voltar_imagem)
	public void voltarImagemEvent() {
		// Back from the image step. A non-conclusive type returns to serial/MAC or observation,
		// which is where it entered; a conclusive type returns to the first slot. Photo mode ends
		// in both cases.
		if (!FechamentoRegras.permiteMovimentacao(fechamento)) {
			if (etapas.getSerialVenda()) {
				ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.SerialMacFechamentoCard.getIndice());
			} else {
				ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ObservacaoFechamento.getIndice());
			}
		} else {
			ControladorEtapas.exibirEtapas(
									View.VISIBLE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE
			);
		}
		tirandoFoto = false;
	}

	@OnClick (R.id.voltar_equipamento)
	public void voltarEquipamentoEvent() {
		lendoCodigoBarras = false;
		// An OPCIONAL equipment rule returns to the yes/no question slot; otherwise back goes to
		// the image step. Rules are compared case-insensitively with the enum names, so a stored
		// "opcional" matches too.
		if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
			ControladorEtapas.exibirEtapas(
									View.GONE,
									View.GONE,
									View.VISIBLE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE
			);
		} else {
			exibirEtapaImagens();
		}
	}

	@OnClick (R.id.avancar_equipamento)
	public void avancarEquipamentoEvent() {
		// At least one item is required unless the atendimento already has a DocEntry. For
		// example, an empty list with getDocEntry() null only shows the alert.
		if (equipamentosFechamento.size() < 1 && atendimento.getDocEntry() == null) {
			Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_equipamento_alert));
		} else {
			lendoCodigoBarras = false;
			dadosFechamento.setMovimentaEquipamento(true);
			// Picks the next step by rule. A material rule other than NAO comes first: SIM turns
			// the flag on, fetches materials and shows the list, while OPCIONAL shows the
			// question. Client equipment is checked next in the same way, and serial/MAC or
			// observation comes last.
			if (atendimento.getMovimentaEstoqueAtendimento() && !atendimento.getRegraMovimentacao()
					.getMovimentaMaterial()
					.equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
				if (atendimento.getRegraMovimentacao()
						.getMovimentaMaterial()
						.equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
					dadosFechamento.setMovimentaMaterial(true);
					solicitarMovimentacaoMateriais();
					ControladorEtapas.exibirEtapas(
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.VISIBLE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE
					);
				} else {
					ControladorEtapas.exibirEtapas(
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.VISIBLE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE
					);
				}
			} else if (atendimento.getMovimentaEstoqueAtendimento() && !atendimento.getRegraMovimentacao()
					.getMovimentaEquipamentoCliente()
					.equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
				if (atendimento.getRegraMovimentacao()
						.getMovimentaEquipamentoCliente()
						.equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
					dadosFechamento.setMovimentaEquipamentoCliente(true);
					solicitarMovimentacaoEquipamentoCliente();
					ControladorEtapas.exibirEtapas(
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.VISIBLE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE
					);
				} else {
					ControladorEtapas.exibirEtapas(
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.VISIBLE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE
					);
				}
			} else {
				if (etapas.getSerialVenda()) {
					ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.SerialMacFechamentoCard.getIndice());
				} else {
					ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ObservacaoFechamento.getIndice());
				}
			}
		}
	}

	@OnClick (R.id.voltar_material)
	public void voltarMaterialEvent() {
		// Back from materials. An OPCIONAL material rule returns to its question slot; otherwise
		// the equipment step if its rule is not NAO, else the image step.
		if (atendimento.getRegraMovimentacao()
				.getMovimentaMaterial()
				.equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
			ControladorEtapas.exibirEtapas(
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.VISIBLE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE
			);
		} else if (!atendimento.getRegraMovimentacao()
				.getMovimentaEquipamento()
				.equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
			exibirEtapaMovimentacaoEquipamento();
		} else {
			exibirEtapaImagens();
		}
	}

	@OnClick (R.id.avancar_material)
	public void avancarMaterialEvent() {
		// With stock movement off for the atendimento, a dialog explains this and the flow skips
		// to serial/MAC or observation. Otherwise at least one material is required unless a
		// DocEntry exists.
		if (atendimento.getMovimentaEstoqueAtendimento()) {
			if (materiais.size() < 1 && atendimento.getDocEntry() == null) {
				Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_material_alert));
			} else {
				if (atendimento.getMovimentaEstoqueAtendimento() && !atendimento.getRegraMovimentacao()
						.getMovimentaEquipamentoCliente()
						.equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
					if (atendimento.getRegraMovimentacao()
							.getMovimentaEquipamentoCliente()
							.equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
						dadosFechamento.setMovimentaEquipamentoCliente(true);
						solicitarMovimentacaoEquipamentoCliente();
						ControladorEtapas.exibirEtapas(
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.VISIBLE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE
						);
					} else {
						ControladorEtapas.exibirEtapas(
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.VISIBLE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE
						);
					}
				} else {
					if (etapas.getSerialVenda()) {
						ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.SerialMacFechamentoCard.getIndice());
					} else {
						ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ObservacaoFechamento.getIndice());
					}
				}
			}
		} else {
			Functions.DialogPers(
									this,
									"Atendimento marcado para não movimentar estoque.",
									"Entendi"
			);
			if (etapas.getSerialVenda()) {
				ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.SerialMacFechamentoCard.getIndice());
			} else {
				ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ObservacaoFechamento.getIndice());
			}
		}
	}

	/**
	 * Upgrade/downgrade atendimentos load the client equipment of the old contract, all others
	 * that of the current one. login.getIntegraSap() chooses between the two ContratoService
	 * lookups.
	 */
	private void solicitarContratoEquipamentos() {
		if (atendimento.getTipoServico().equalsIgnoreCase(TipoServicoEnum.UPGRADE_DOWNGRADE.getValor())) {
			if (login.getIntegraSap()) {
				ContratoService.buscarEquipamentosClienteSap(this, login, atendimento.getCodCliente(), atendimento.getCodContratoAntigo());
			} else {
				ContratoService.buscarEquipamentosCliente(atendimento.getCodContratoAntigo(), this);
			}
		} else {
			if (login.getIntegraSap()) {
				ContratoService.buscarEquipamentosClienteSap(this, login, atendimento.getCodCliente(), atendimento.getCodContrato());
			} else {
				ContratoService.buscarEquipamentosCliente(atendimento.getCodContrato(), this);
			}
		}
	}

	@OnClick (R.id.voltar_observacao_fechamento)
	public void voltarObservacaoFechamentoEvent() {
		// Back from observation walks the movement steps in reverse (client equipment, material,
		// equipment, images) and shows the first one whose rule is not NAO. For a non-conclusive
		// type the button does nothing.
		if (FechamentoRegras.permiteMovimentacao(fechamento)) {
			if (atendimento.getMovimentaEstoqueAtendimento()) {
				if (!atendimento.getRegraMovimentacao()
						.getMovimentaEquipamentoCliente()
						.equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
					exibirEtapaMovimentacaoEquipamentoCliente();
				} else if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
					exibirEtapaMovimentacaoMaterial();
				} else if (!atendimento.getRegraMovimentacao()
						.getMovimentaEquipamento()
						.equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
					exibirEtapaMovimentacaoEquipamento();
				} else {
					exibirEtapaImagens();
				}
			} else {
				exibirEtapaImagens();
			}
		}
	}

	@OnClick (R.id.avancar_observacao_fechamento)
	public void avancarObservacaoFechamentoEvent() {
		// A blank observation is refused. The stored text is the untrimmed input, and it is saved
		// right away.
		if (!obsFechamentoInsCon.getText().toString().trim().equals("")) {
			dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
			salvarDadosFechamento();

			// When Functions.hasExibeCobranca allows it, the billing-service step comes before the
			// preview.
			if (Functions.hasExibeCobranca(fechamento, atendimento)) {
				ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ServicoCobrancaCard.getIndice());
			} else {
				if (FechamentoRegras.permiteMovimentacao(fechamento)) {
					atualizarPreviewFechamento();
					ControladorEtapas.exibirEtapas(
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.GONE,
											View.VISIBLE,
											View.GONE,
											View.GONE
					);
				} else {
					// A non-conclusive type still has to pass the image step when the type needs
					// images that are not yet done.
					if (!etapas.getAnexarImagem() && fechamento.getImagensConclusaoVisita()) {
						tirandoFoto = true;
						voltarImagem.setVisibility(View.VISIBLE);
						ControladorEtapas.exibirEtapas(
												View.GONE,
												View.VISIBLE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE
						);
					} else {
						atualizarPreviewFechamento();
						ControladorEtapas.exibirEtapas(
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.GONE,
												View.VISIBLE,
												View.GONE,
												View.GONE
						);
					}
				}
			}
		} else {
			Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.deve_fornecer_observacao));
		}
	}

	@OnClick (R.id.avancar_servico)
	public void avancarServicoEvent() {
		// Only the service ids are kept in DadosFechamento. The selection itself is not saved
		// here; it is stored with the next salvarDadosFechamento.
		List<Long> servicosIds = new ArrayList<>();
		for (Servico servico : servicosSelecionados) {
			servicosIds.add(servico.getIdServico());
		}
		dadosFechamento.setServicosIds(servicosIds);

		if (FechamentoRegras.permiteMovimentacao(fechamento)) {
			atualizarPreviewFechamento();
			ControladorEtapas.exibirEtapas(
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.VISIBLE,
									View.GONE,
									View.GONE
			);
		} else {

			if (!etapas.getAnexarImagem() && fechamento.getImagensConclusaoVisita()) {
				tirandoFoto = true;
				voltarImagem.setVisibility(View.VISIBLE);
				ControladorEtapas.exibirEtapas(
										View.GONE,
										View.VISIBLE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE
				);
			} else {
				atualizarPreviewFechamento();
				ControladorEtapas.exibirEtapas(
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.VISIBLE,
										View.GONE,
										View.GONE
				);
			}
		}

	}

	@OnClick (R.id.voltar_servico)
	public void voltarServicoEvent() {
		ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ObservacaoFechamento.getIndice());
	}

	@OnClick (R.id.adicionar_servico)
	public void adicionarServicoEvent() {
		// ServicoSelecaoUtil receives both lists and the RecyclerView, and changes
		// servicosSelecionados in place.
		ServicoSelecaoUtil.abrirSelecaoServico(this, fechamento, servicosDisponiveis, servicosSelecionados, servicosLista);
	}


	@OnClick (R.id.voltar_preview_fechamento)
	public void voltarPreviewFechamentoEvent() {
		// Back from the preview. A conclusive type returns to serial/MAC or observation. A
		// non-conclusive type returns to the image step while images are not done.
		if (FechamentoRegras.permiteMovimentacao(fechamento)) {
			if (etapas.getSerialVenda()) {
				ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.SerialMacFechamentoCard.getIndice());
			} else {
				ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ObservacaoFechamento.getIndice());
			}
		} else {
			if (!etapas.getAnexarImagem()) {
				tirandoFoto = true;
				voltarImagem.setVisibility(View.VISIBLE);
				ControladorEtapas.exibirEtapas(
										View.GONE,
										View.VISIBLE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE
				);
			} else {
				if (etapas.getSerialVenda()) {
					ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.SerialMacFechamentoCard.getIndice());
				} else {
					ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ObservacaoFechamento.getIndice());
				}
			}
		}
	}

	@OnClick (R.id.avancar_preview_fechamento)
	public void avancarPreviewFechamentoEvent() {
		// The dialog cannot be dismissed by tapping outside. Only the positive button continues,
		// and cancel just closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.confirmar_dados));
		builder.setMessage(getString(R.string.confrimar_dados_fechamento))
				.setPositiveButton(getString(R.string.confirmar), (di, i) -> iniciarFinalizacao(di, i))
				.setNegativeButton(getString(R.string.cancelar), (dialog, which) -> {
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	private void iniciarFinalizacao(DialogInterface dialog, int which) {
		montarDadosFechamento();
	}

	@OnClick (R.id.assinar_novamente)
	public void assinarNovamenteEvent() {
		// A new request is opened only while no other signature request is active.
		if (!assinaturaAtiva) {
			AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
		}
	}

	@OnClick (R.id.adiciona_equipamento)
	public void adicionaEquipamentoEvent() {
		// Both a selection and non-blank text are required. Clearing the text after an add makes
		// the next press fail this check until a new item is picked.
		if (equipamentoSelecionado != null && !equipamentosAutoComplete.getText().toString().trim().equals("")) {
			Long selecionado = equipamentoSelecionado.getCodProduto();
			// Fetches the item again by technician and product code, so what is added is the
			// stored Equipamento and not the suggestion object.
			final Equipamento equipamento = EquipamentoRepository.buscarDoTecnico(
																	login.getCodTecnico(),
																	selecionado
			);

			if (equipamento != null) {
				boolean permiteVariasMovMesmoTipoEquip = atendimento.getRegraMovimentacao()
						.isPermiteVariasMovMesmoTipoEquip();
				// The add is allowed only when Functions.validaMovimentacaoEquipamento accepts it,
				// given the list so far and the rule on several movements of one equipment type.
				boolean permitido = Functions.validaMovimentacaoEquipamento(
																			equipamento,
																			equipamentosFechamento,
																			permiteVariasMovMesmoTipoEquip,
																			login.getIntegraSap()
				);

				if (permitido) {
					equipamentosFechamento.add(equipamento);
					consumirEquipamentoAutoComplete(equipamentoSelecionado);
				} else if (!permiteVariasMovMesmoTipoEquip) {
					// The refusal dialog appears only when that rule forbids several of one type;
					// other refusals are silent.
					Functions.DialogPers(
											this,
											getString(R.string.nao_permitido_mov_equipamento_tipo),
											getString(R.string.btn_ok)
					);
				}
			}
			((EquipamentosListaAdapter) Objects.requireNonNull(equipamentosLista.getAdapter())).atualizarLista(equipamentosFechamento);
			Objects.requireNonNull(equipamentosLista.getAdapter()).notifyDataSetChanged();
		} else {
			Functions.alertInfor(
				findViewById(R.id.drawer),
				getString(R.string.voce_deve_selecionar_equipamento_primeiro)
			);
		}
	}

	@OnClick (R.id.selecionar_material)
	public void selecionarMaterialEvent() {
		// Material choice is handed to SelecaoMaterialUtil with the technician's filial.
		SelecaoMaterialUtil.abrirSelecaoMaterial(this, atendimento.getFilialSapTecnico());
	}

	/**
	 * Set when the scanner opens. atualizarTelaPorStatus and onActivityResult read it to keep the
	 * equipment list open and to accept scan results.
	 */
	private boolean lendoCodigoBarras = false;

	@OnClick (R.id.movimenta_equipamento_leitor)
	public void abrirLeitorMovEquipEvent() {
		lendoCodigoBarras = true;
		LeitorCodigoBarras.iniciarLeitura(this);
	}

	/**
	 * Offers one radio button per entry in tiposImagens. Types required by the fechamento get a
	 * "(*OBRIGATÓRIO)" suffix, which the handlers strip again. The dialog is sized to the full
	 * display.
	 */
	private void mostrarDialogoSelecaoImagem() {
		final Dialog imageDialog = new Dialog(this);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_selecionar_imagem, null);
		RadioGroup radioGroup = view.findViewById(R.id.radioGroup);
		final List<RadioButton> radioButtons = new ArrayList<>();
		for (final String tipo : tiposImagens) {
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

			// RadioGroup gives its children ids as they are added, which is what lets the handlers
			// compare getCheckedRadioButtonId with each button's id.
			radioGroup.addView(radioButton);
			radioButtons.add(radioButton);
		}

		view.findViewById(R.id.galeria)
				.setOnClickListener((v) ->
										abrirGaleria(radioButtons, radioGroup, imageDialog, v)
				);
		view.findViewById(R.id.tirarFoto)
				.setOnClickListener((v) ->
										confirmarTipoFoto(radioButtons, radioGroup, imageDialog, v)
				);
		view.findViewById(R.id.cancelar)
				.setOnClickListener((v) -> {
					imageDialog.dismiss();
				});

		imageDialog.setContentView(view);
		if (imageDialog.getWindow() == null) {
			throw new AssertionError();
		}
		imageDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.cinza_translucido));
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		imageDialog.getWindow().setLayout(
				width, height);
		imageDialog.show();
	}

	/**
	 * Needs a checked type. A blank label falls back to "PADRAO". The type is kept in tipoImagem
	 * because the result comes back in onActivityResult.
	 */
	private void abrirGaleria(List radioButtons, RadioGroup radioGroup, Dialog imageDialog, View v) {
		String texto = "PADRAO";
		boolean ok = false;
		for (final RadioButton temp : (List<RadioButton>) radioButtons) {
			if (radioGroup.getCheckedRadioButtonId() == temp.getId()) {
				texto = temp.getText().toString().replace(" (*OBRIGATÓRIO)", "");
				ok = true;
				break;
			}
		}
		if (ok) {
			tipoImagem = texto.trim().equals("") ? "PADRAO" : texto.trim();
			// The chooser wraps ACTION_GET_CONTENT and offers ACTION_PICK on the media store as an
			// extra initial choice. The result arrives under CodigoRequisicao.GALERIA.
			Intent intentGaleria = new Intent(Intent.ACTION_GET_CONTENT);
			intentGaleria.setType("image/*");
			Intent intentCamera = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intentCamera.setType("image/*");
			Intent chooseFile = Intent.createChooser(
					intentGaleria,
					getString(R.string.selecione_imagem)
			);
			chooseFile.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {intentCamera});
			startActivityForResult(
					Intent.createChooser(chooseFile, getString(R.string.selecione_imagem)),
					CodigoRequisicaoEnum.GALERIA.getValor()
			);
			imageDialog.dismiss();
		} else {
			Functions.alertInfor(
					radioGroup,
					getString(R.string.deve_selecionar_tipo_foto)
			);
		}
	}

	/**
	 * Same type check as abrirGaleria, but the type goes straight to tirarFoto instead of a field.
	 */
	private void confirmarTipoFoto(List radioButtons, RadioGroup radioGroup, Dialog imageDialog, View v) {
		String texto = "PADRAO";
		boolean ok = false;
		for (final RadioButton temp : (List<RadioButton>) radioButtons) {
			if (radioGroup.getCheckedRadioButtonId() == temp.getId()) {
				texto = temp.getText().toString().replace(" (*OBRIGATÓRIO)", "");
				ok = true;
				break;
			}
		}
		if (ok) {
			tirarFoto(
					texto.trim().equals("") ? "PADRAO" : texto.trim()
			);
			imageDialog.dismiss();
		} else {

			Functions.alertInfor(
					radioGroup,
					getString(R.string.deve_selecionar_tipo_foto)
			);
		}
	}

	@OnClick (R.id.add_image_documento)
	public void addImageDocumentoEvent(View view) {
		// The dialog opens only when PermissaoUtil.verificarPermissoes returns true.
		boolean abrirDialogo = PermissaoUtil.verificarPermissoes(
				this, this
		);
		if (abrirDialogo) {
			mostrarDialogoSelecaoImagem();
		}
	}

	@OnClick (R.id.avancar_imagem)
	public void avancarImagemEvent() {
		// True when every type required by the fechamento is among the captured types.
		boolean permitido = ImagemUtil.possuiTiposObrigatorios(fechamento.getImagensFechamento(), tiposImagensFotos);

		// When images are required and complete, existing images are uploaded while
		// alertaAnexarImagens is shown and the advance button is hidden. With no images at all,
		// the flow goes straight to movement.
		if (fechamento.getImagensConclusaoVisita() && permitido) {
			if (imagensFechamento.size() > 0) {
				avancarImagem.setVisibility(View.GONE);
				alertaAnexarImagens.show();
				SapDispatcher.enviarImagens(
						this,
						login,
						atendimento,
						imagensFechamento
				);
			} else {
				avancarParaMovimentacao();
			}
		} else if (fechamento.getImagensConclusaoVisita() && !permitido) {
			Functions.alertInfor(
									findViewById(R.id.drawer),
									getString(R.string.voce_deve_todos_tipos_imagens)
			);
		} else if (!fechamento.getImagensConclusaoVisita() && imagensFechamento.size() > 0) {
			avancarImagem.setVisibility(View.GONE);
			alertaAnexarImagens.show();
			SapDispatcher.enviarImagens(this, login, atendimento, imagensFechamento);
		} else if (!fechamento.getImagensConclusaoVisita()) {
			// Optional images and none taken: photo mode ends, and the flow goes to movement for
			// conclusive types or to the preview otherwise.
			tirandoFoto = false;
			if (FechamentoRegras.permiteMovimentacao(fechamento)) {
				avancarParaMovimentacao();
			} else {
				atualizarPreviewFechamento();
				ControladorEtapas.exibirEtapas(
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.GONE,
										View.VISIBLE,
										View.GONE,
										View.GONE
				);
			}
		} else {
			atualizarPreviewFechamento();
			ControladorEtapas.exibirEtapas(
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.VISIBLE,
									View.GONE,
									View.GONE
			);
		}
	}

	@OnClick (R.id.adiciona_equipamento_cliente)
	public void adicionaEquipamentoClienteEvent() {
		// Takes the spinner item and adds it unless its code is already listed. It is removed from
		// the spinner in both cases, so the spinner only offers items not yet chosen.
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
			removerEquipamentoSpinner(equipamentoClienteSelecionado);
			equipamentoClienteSelecionado = null;
			((EquipamentoClienteAdapter) Objects.requireNonNull(equipamentosClienteLista.getAdapter())).atualizarLista(equipamentosCliente);
			Objects.requireNonNull(equipamentosClienteLista.getAdapter()).notifyDataSetChanged();
		} else {
			Functions.alertInfor(
				findViewById(R.id.drawer),
				getString(R.string.voce_deve_selecionar_equipamento_primeiro)
			);
		}
	}

	@OnClick (R.id.voltar_equipamento_cliente)
	public void voltarEquipamentoClienteEvent() {
		// Back from client equipment ends the wait first. An OPCIONAL client rule then returns to
		// its question slot; otherwise the material, equipment or image step, in that order.
		aguardandoEquipamentoCliente = false;
		if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
			ControladorEtapas.exibirEtapas(
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.VISIBLE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE,
									View.GONE
			);
		} else if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
			exibirEtapaMovimentacaoMaterial();
		} else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
			exibirEtapaMovimentacaoEquipamento();
		} else {
			exibirEtapaImagens();
		}
	}

	@OnClick (R.id.avancar_equipamento_cliente)
	public void avancarEquipamentoClienteEvent() {
		// At least one client item is required unless a DocEntry exists. Passing ends the wait.
		if (equipamentosCliente.size() < 1 && atendimento.getDocEntry() == null) {
			Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.movimentacao_equipamento_alert));
		} else {
			aguardandoEquipamentoCliente = false;
			if (etapas.getSerialVenda()) {
				ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.SerialMacFechamentoCard.getIndice());
			} else {
				ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ObservacaoFechamento.getIndice());
			}
		}
	}

	/**
	 * Inserts the thumbnail at position quantidadeImagens in the grid, so grid children keep the
	 * order of imagensFechamento. The caption and the sent or unsent icon come from the
	 * FotoFechamento at index.
	 */
	private void adicionarPreviewImagem(Bitmap fotoDocumento, int index) {
		final View temp = LayoutInflater.from(this).inflate(R.layout.preview_imagem, null);
		temp.setId(View.generateViewId());
		ImageView imageView = temp.findViewById(R.id.foto);
		ImageView icon = temp.findViewById(R.id.icon);
		TextView tipo = temp.findViewById(R.id.tipo);
		tipo.setText(imagensFechamento.get(index).getTipo());
		if (imagensFechamento.get(index).isEnviada()) {
			icon.setImageDrawable(getDrawable(R.drawable.ic_ok_upload));
		} else {
			icon.setImageDrawable(getDrawable(R.drawable.ic_no_upload));
		}
		imageView.setImageBitmap(fotoDocumento);
		temp.setOnClickListener(this::selecionarPreviewImagem);
		gridImagens.addView(temp, quantidadeImagens);
	}

	/**
	 * Finds the tapped view's position among the grid children and uses it as the index into
	 * imagensFechamento.
	 */
	private void selecionarPreviewImagem(View v) {
		int indice = 0;
		for (; indice < gridImagens.getChildCount(); indice++) {
			if (gridImagens.getChildAt(indice).equals(v)) {
				break;
			}
		}
		mostrarImagemPreview(indice);
	}

	/**
	 * Shows one photo full screen with its type and a 1-based number. For example, position 0 of
	 * type TIPO gives "Imagem TIPO: 1". The whole file is decoded and then scaled to 380 by 350.
	 */
	private void mostrarImagemPreview(final int posicao) {
		final FotoFechamento fotoFechamentoTemp = imagensFechamento.get(posicao);
		final Dialog imageDialog = new Dialog(this);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_preview_imagem, null);
		final TextView titulo = view.findViewById(R.id.titulo);
		titulo.setText(String.format("Imagem %s: %s", fotoFechamentoTemp.getTipo(), posicao + 1));
		Button voltar = view.findViewById(R.id.voltar);
		voltar.setOnClickListener((v) -> {
			imageDialog.dismiss();
		});
		Button excluir = view.findViewById(R.id.excluir);
		excluir.setOnClickListener((v) -> {
			excluirImagem(posicao, imageDialog, v);
		});
		final ImageView image = view.findViewById(R.id.imagem);
		Bitmap compress = Bitmap.createScaledBitmap(
				BitmapFactory.decodeFile(fotoFechamentoTemp.getArquivo().getAbsolutePath()),
				380,
				350,
				true
		);
		image.setImageBitmap(compress);
		imageDialog.setContentView(view);
		if (imageDialog.getWindow() == null) {
			throw new AssertionError();
		}
		imageDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.cinza_translucido));
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		imageDialog.getWindow().setLayout(
				width, height);
		imageDialog.show();
	}

	/**
	 * Deletes one photo from the stored paths, the type list, the grid and imagensFechamento, then
	 * saves and shows the add button again.
	 */
	private void excluirImagem(final int posicao, Dialog imageDialog, View v) {
		if (imagensFechamento.size() > 0) {
			int index = 0;
			boolean exclui = false;
			String imagemExcluir = imagensFechamento.get(posicao).getArquivo().getAbsolutePath();
			// Removes the stored entry whose path equals the photo's absolute path; nothing is
			// removed when none matches.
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
			String tipo = imagensFechamento.get(posicao).getTipo();
			// Removes the first equal type string, not the one at posicao. For example, with [A,
			// B, A] and the third photo deleted, the list becomes [B, A]; the count per type stays
			// right for possuiTodosTipos.
			for (String temp : tiposImagensFotos) {
				if (temp.equals(tipo)) {
					exclui = true;
					break;
				}
				index++;
			}
			if (exclui) {
				tiposImagensFotos.remove(index);
			}
			salvarImagensSalvas();
			// The grid child and the list entry share the index, so both are removed at posicao
			// before the count is lowered.
			gridImagens.removeViewAt(posicao);
			imagensFechamento.remove(posicao);
			quantidadeImagens--;
			addImageDocumento.setVisibility(View.VISIBLE);
		}
		imageDialog.dismiss();
	}

	private void montarDadosFechamento() {
		// Shows the progress dialog and posts the work to a later turn of the main loop, so the
		// dialog can be drawn before the payload is built.
		alertaPreviewFechamento.show();
		new Handler().post(() -> {
			confirmarFechamentoEtapas();
		});

	}

	private void confirmarFechamentoEtapas() {
		// Builds the payload from the in-memory lists and screen fields, saves it, marks the
		// closing as confirmed, and then asks for a signature or sends it.
		if (dadosFechamento == null) {
            dadosFechamento = new DadosFechamento(atendimento.getCodAtendimento(), atendimento.getIdEmpresa());
        }
        // The filial, cost centre, start time, technician and fechamento code are filled in again
        // on every confirmation.
        dadosFechamento.setIdFilialSap(atendimento.getIdFilialSap());
        dadosFechamento.setCentroDeCusto(atendimento.getEnderecoContrato().getCentroDeCusto());
        dadosFechamento.setInicioAtividade(DataUtil.formatarDataEnvio(statusTecnico.getInicioAtividade()));
        dadosFechamento.setCodTecnico(login.getCodTecnico());
        dadosFechamento.setCodFechamento(fechamento.getCodFechamento());

        // salvando cobranca fechamento
        if (fechamento != null && fechamento.getGeraCobrancaVisita()) {
            // For types that bill the visit: an unsolved closing on an atendimento that bills
            // unproductive visits is always billed ("S"). Otherwise billing is "S" only when at
            // least one service id was chosen. Types that do not bill the visit get "N".
            if (!fechamento.isSolucionado() && atendimento.isEmiteCobrancaVisitaImprodutiva()) {
            	dadosFechamento.setGeraCobranca("S");
            } else {
				dadosFechamento.setGeraCobranca((dadosFechamento.getServicosIds() != null) && (dadosFechamento.getServicosIds().size() > 0) ? "S" : "N");
			}
        } else {
            dadosFechamento.setGeraCobranca("N");
        }

        // Only conclusive types carry movements. A movement is kept only when its flag is on and
        // its list is not empty; otherwise the flag is cleared, so a chosen-but-empty step counts
        // as no movement.
        if (FechamentoRegras.permiteMovimentacao(fechamento)) {

            if (dadosFechamento.isMovimentaMaterial() && !materiais.isEmpty()) {
                // When login.getIntegraSap() is true, the object lists are stored as they are;
                // otherwise each item is reduced to a movement record holding codes and quantity.
                if (login.getIntegraSap()) {
					dadosFechamento.setMateriais(materiais);
				} else {
					final List<MovimentacaoMaterial> movimentacaoMaterials = new ArrayList<>();
					for (final Material mat : materiais) {
						movimentacaoMaterials.add(new MovimentacaoMaterial( mat.getCodMaterial(), mat.getQuantidadeMaterial()));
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
					final List<MovimentacaoEquipamento> movimentacaoEquipamentosCliente = new ArrayList<>();
					for (final Equipamento equi : equipamentosCliente) {
						// Client equipment without a catalog item id or product id is sent by
						// product code only. Otherwise its MAC, cost and both ids are sent.
						if (equi.getIdItemCatalogo() == null || equi.getIdProduto() == null) {
							movimentacaoEquipamentosCliente.add(new MovimentacaoEquipamento(equi.getCodProduto()));
						} else {
							movimentacaoEquipamentosCliente.add(new MovimentacaoEquipamento(equi.getMac(), equi.getValorCusto(), equi.getIdProduto(), equi.getIdItemCatalogo()));
						}
					}
					dadosFechamento.setMovimentacaoEquipamentosCliente(movimentacaoEquipamentosCliente);
				}
				dadosFechamento.setMovimentaEquipamentoCliente(true);
			} else {
				dadosFechamento.setMovimentaEquipamentoCliente(false);
            }
            if (dadosFechamento.isMovimentaEquipamento() && !equipamentosFechamento.isEmpty()) {
                if (login.getIntegraSap()) {
					dadosFechamento.setEquipamentos(equipamentosFechamento);
				} else {
					final List<MovimentacaoEquipamento> movimentacaoEquipamentos = new ArrayList<>();
					for (final Equipamento equi : equipamentosFechamento)
						movimentacaoEquipamentos.add(new MovimentacaoEquipamento(equi.getCodProduto()));
					dadosFechamento.setMovimentacaoEquipamentos(movimentacaoEquipamentos);
				}
				dadosFechamento.setMovimentaEquipamento(true);
			} else {
                dadosFechamento.setMovimentaEquipamento(false);
            }
        }

        // Rescheduling formats MOTIVO_REAGENDAMENTO twice: once with the atendimento's
        // justification (empty when blank) and once with its observation, each time with the
        // type's description.
        if (FechamentoRegras.isReagendamento(fechamento)) {

            String justificativa = "";
            if (atendimento.getJustificativaReagendamento() != null
                    && !atendimento.getJustificativaReagendamento().equals("")) {
                justificativa = atendimento.getJustificativaReagendamento();
            }
            justificativa = String.format(
                    ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(), justificativa, fechamento.getDescricaoFechamento()
            );

            dadosFechamento.setJustificativa(justificativa);

            String observacao = "";
            if (atendimento.getObservacao() != null) {
                observacao = atendimento.getObservacao();
            }
            observacao = String.format(
                    ConstanteEnum.MOTIVO_REAGENDAMENTO.getValor(), observacao, fechamento.getDescricaoFechamento()
            );

            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setObservacao(observacao);
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
        } else if (FechamentoRegras.isAtendimentoRealizado(fechamento)) {
            String justificativa = "";
            if (atendimento.getJustificativaReagendamento() != null
                    && !atendimento.getJustificativaReagendamento().equals("")) {
                justificativa = atendimento.getJustificativaReagendamento();
            }
            justificativa = String.format(
                    ConstanteEnum.TECNICO_REALIZOU_ATENDIMENTO.getValor(), justificativa, login.getNomeTecnico()
            );

            dadosFechamento.setJustificativa(justificativa);
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
        } else {
            dadosFechamento.setJustificativa("");
            dadosFechamento.setObservacao(obsFechamentoInsCon.getText().toString());
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
        }

        // The typed observation and serial/MAC are always stored here, whatever branch ran above.
        dadosFechamento.setObservacaoTecnico(obsFechamentoInsCon.getText().toString());
        dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());

        salvarDadosFechamento();

        // Once saved, this flag makes atualizarTelaPorStatus treat the closing as confirmed on
        // every later visit, and the spinners are locked.
        etapas.setFechamento(true);
        tipoFechamento.setEnabled(false);
        cobrancaServico.setEnabled(false);

        salvarEtapas();

        // The progress dialog shown by montarDadosFechamento closes before the signature request
        // or the send.
        alertaPreviewFechamento.dismiss();

        // A type that requires a signature waits for it on the signature slot; all other types are
        // sent at once.
        if (fechamento.getAssinaturaDigitalObrigatoria()) {
            if (!assinaturaAtiva && !assinado) {
                AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
            }
            ControladorEtapas.exibirEtapas(
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.VISIBLE,
                    View.GONE
            );
        } else if (!FechamentoRegras.permiteMovimentacao(fechamento)) {
            if (fechamento.getAssinaturaDigitalObrigatoria()) {
                if (!assinaturaAtiva && !assinado) {
                    AssinaturaHelper.solicitarAssinatura(this, atendimento.getCodAtendimento());
                }
                ControladorEtapas.exibirEtapas(
                        View.GONE,
                        View.GONE,
                        View.GONE,
                        View.GONE,
                        View.GONE,
                        View.GONE,
                        View.GONE,
                        View.GONE,
                        View.GONE,
                        View.GONE,
                        View.VISIBLE,
                        View.GONE
                );
            } else {
                enviarFechamentoServidor();
            }
        } else {
            enviarFechamentoServidor();
        }
    }

    private void enviarFechamentoServidor() {
        // The dialog stays open while FechamentoApiService sends the payload asynchronously.
        alertaFechamento.show();
        SapDispatcher.enviarFechamento(this, login, dadosFechamento);
    }

    /**
     * Callback for the contract equipment lookup. It builds a new spinner adapter from the given
     * list and closes the dialog shown by solicitarMovimentacaoEquipamentoCliente.
     */
    public void carregarEquipamentosCliente(List<Equipamento> equipamentos) {
        equipamentoCliente.setOnItemSelectedListener(new EquipamentoClienteSelectedListener (this));
        equipamentosSpinnerAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_list_item_1,
                equipamentos
        );
        equipamentoCliente.setAdapter(equipamentosSpinnerAdapter);
        alertaEquipamentosCliente.dismiss();
    }

    public void selecionarEquipamentoCliente(Integer position) {
        equipamentoClienteSelecionado = (Equipamento) equipamentoCliente.getItemAtPosition(position);
    }

    private void devolverEquipamentoAutoComplete(Equipamento equipamento) {
        // Puts a removed item back into the autocomplete so it can be chosen again.
        equipamentosAdapter.add(equipamento);
    }

    /**
     * Removes the first item with the same product code and returns it to the autocomplete. The
     * list on screen is refreshed even when equipamento is null.
     */
    public void removerEquipamento(Equipamento equipamento) {
        if (equipamento != null) {
            int index = 0;
            for (; index < equipamentosFechamento.size(); index++) {
                if (equipamentosFechamento.get(index).getCodProduto().longValue() == equipamento.getCodProduto().longValue()) {
                    break;
                }
            }
            equipamentosFechamento.remove(index);
            devolverEquipamentoAutoComplete(equipamento);
        }
        ((EquipamentosListaAdapter) Objects.requireNonNull(equipamentosLista.getAdapter())).atualizarLista(equipamentosFechamento);
        Objects.requireNonNull(equipamentosLista.getAdapter()).notifyDataSetChanged();
    }

    private void consumirEquipamentoAutoComplete(Equipamento equipamento) {
        // Removes the chosen item from the suggestions and clears the text, which stops
        // adicionaEquipamentoEvent from adding it again.
        equipamentosAdapter.remove(equipamento);
        equipamentosAutoComplete.setText("");
    }

    /**
     * Removes the first material with the same code, then refreshes the list on screen.
     */
    public void removerMaterial(Material material) {
        if (material != null) {
            int index = 0;
            for (; index < materiais.size(); index++) {
                if (materiais.get(index).getCodMaterial().longValue() == material.getCodMaterial().longValue()) {
                    break;
                }
            }
            materiais.remove(index);
        }
        ((MateriaisListaAdapter) Objects.requireNonNull(materiaisLista.getAdapter())).atualizarLista(materiais);
        Objects.requireNonNull(materiaisLista.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Matches by product code and removes the adapter's own instance, because the object passed in
     * may be a different instance with the same code.
     */
    private void removerEquipamentoSpinner(Equipamento equipamento) {
		boolean ok = false;
		int indice;
		for (indice = 0; indice < equipamentosSpinnerAdapter.getCount(); indice++) {
			if (equipamento.getCodProduto().longValue() == Objects.requireNonNull(equipamentosSpinnerAdapter.getItem(indice)).getCodProduto().longValue()) {
				ok = true;
				break;
			}
		}

		if (ok) {
			Equipamento equiRemove = equipamentosSpinnerAdapter.getItem(indice);
			equipamentosSpinnerAdapter.remove(equiRemove);
		}
    }

    /**
     * Removes the first client item with the same code and returns it to the spinner, so it can be
     * chosen again.
     */
    public void removerEquipamentoCliente(Equipamento equipamento) {
        if (equipamento != null) {
            int index = 0;
            for (; index < equipamentosCliente.size(); index++) {
                if (equipamentosCliente.get(index).getCodProduto().longValue() == equipamento.getCodProduto().longValue()) {
                    break;
                }
            }
            equipamentosCliente.remove(index);
            devolverEquipamentoSpinner(equipamento);
        }
        ((EquipamentoClienteAdapter) Objects.requireNonNull(equipamentosClienteLista.getAdapter())).atualizarLista(equipamentosCliente);
        Objects.requireNonNull(equipamentosClienteLista.getAdapter()).notifyDataSetChanged();
    }

    private void devolverEquipamentoSpinner(Equipamento equipamento) {
        if (equipamentosSpinnerAdapter != null) {
            equipamentosSpinnerAdapter.add(equipamento);
        }
    }

    /**
     * Enters photo mode and opens the camera when an app can take the picture. The image file is
     * named by type and contract code and shared through FileProvider. The pending photo and its
     * type are added before launch, so onActivityResult finds them at index quantidadeImagens.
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
                // The authority is Constante.PROVIDER formatted with this app's package name.
                Uri photoURI = FileProvider.getUriForFile(
                                                            getApplicationContext(),
                                                            String.format(
										                                            ConstanteEnum.PROVIDER.getValor(), getApplicationContext().getPackageName()
                                                            ),
                                                            photoFile
                );
                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                imagensFechamento.add(new FotoFechamento(photoFile, tipo));
                tiposImagensFotos.add(tipo);
                startActivityForResult(pictureIntent, CodigoRequisicaoEnum.FOTO.getValor()
                );
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        try {
            // A scan is only accepted while the scanner flag is set. Colons are removed, and
            // exactly 12 characters are required: for example, AA:BB:CC:DD:EE:FF becomes
            // AABBCCDDEEFF.
            if (requestCode == CodigoRequisicaoEnum.COD_BARRAS.getValor() && lendoCodigoBarras) {
                IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, resultData);
                if (intentResult != null && intentResult.getContents() != null) {
                    String macAddress = intentResult.getContents()
                            .replace(":", "");
                    if (macAddress.length() == 12) {
                        MacAddressHelper.buscarPorMac(this, macAddress);
                    } else {
                        Toast.makeText(this, "MAC inválido, tente novamente!", Toast.LENGTH_LONG).show();
                    }
                }
            } else if (!aguardandoEquipamentoCliente && !lendoCodigoBarras) {
                tirandoFoto = true;
            }
            if (resultCode == RESULT_OK) {
                if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                    // The pending photo added by tirarFoto sits at index quantidadeImagens.
                    File foto = imagensFechamento.get(quantidadeImagens).getArquivo();

                    String caminho = foto.getAbsolutePath();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    Bitmap image = BitmapFactory.decodeFile(caminho, options);

                    // compressed bitmap
                    Bitmap compressed = Bitmap.createScaledBitmap(image, 80, 80, true);
                    adicionarPreviewImagem(compressed, quantidadeImagens);
                    quantidadeImagens++;
                    if (quantidadeImagens >= maxImagens) {
                        addImageDocumento.setVisibility(View.GONE);
                    }
					// The path is stored only after a successful capture, so cancelled photos
					// never reach ImagensSalvas.
					imagensSalvas.getImagens().add(new ImagemSalva(foto));
                    salvarImagensSalvas();
                }
                if (requestCode == CodigoRequisicaoEnum.GALERIA.getValor()) {
                    // The picked content is first copied to a temporary file and then to a new
                    // file named by type and contract. From there on it is handled like a camera
                    // photo.
                    File imagemTemp = ImagemUtil.copiarImagemGaleria(
                                                            this,
                                                            resultData.getData(),
                                                            tipoImagem,
                                                            atendimento.getCodContrato()
                    );
                    if (imagemTemp != null) {
						if (tipoImagem == null || tipoImagem.trim().equals("")) {
                            tipoImagem = "PADRAO";
                        }
                        File imagemDst = null;
						imagemDst = ImagemUtil.criarArquivoImagem(this, tipoImagem, atendimento.getCodContrato());
						ImagemUtil.copiarArquivo(imagemTemp, imagemDst);
						imagensFechamento.add(new FotoFechamento(imagemDst, tipoImagem));
						tiposImagensFotos.add(tipoImagem);

						String caminho = imagemDst.getAbsolutePath();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 4;
                        Bitmap image = BitmapFactory.decodeFile(caminho, options);

                        // compressed bitmap
                        Bitmap compressed = Bitmap.createScaledBitmap(image, 80, 80, true);
                        adicionarPreviewImagem(compressed, quantidadeImagens);
                        quantidadeImagens++;
                        if (quantidadeImagens >= maxImagens) {
                            addImageDocumento.setVisibility(View.GONE);
                        }
						imagensSalvas.getImagens().add(new ImagemSalva(imagemDst));
                        salvarImagensSalvas();
                    }
                }
            } else {
                // A cancelled capture drops the pending photo and its type at the same index.
                // remove(int) on the String list removes by position.
                if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                    imagensFechamento.remove(quantidadeImagens);
                    tiposImagensFotos.remove(quantidadeImagens);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // After an error the pending photo is dropped as well, but only when that entry
            // exists.
            if (requestCode == CodigoRequisicaoEnum.FOTO.getValor()) {
                if (imagensFechamento.size() > quantidadeImagens) {
                    imagensFechamento.remove(quantidadeImagens);
                    tiposImagensFotos.remove(quantidadeImagens);
                }
            }
        }
        if (requestCode == CodigoRequisicaoEnum.COD_BARRAS.getValor() && lendoCodigoBarras) {
            return;
        }
        ControladorEtapas.exibirEtapas(
                                View.GONE,
                                View.VISIBLE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE,
                                View.GONE
        );
    }

    public void salvarEtapas() {
        EtapasRepository.salvar(etapas);
    }

    public void salvarDadosFechamento() {
        DadosFechamentoRepository.salvar(dadosFechamento);
    }

    @OnClick(R.id.avancar_tem_movimentacao)
    public void avancarTemMovimentacaoEvent() {
        // Yes goes to the equipment list. No clears the flag and moves on to materials, client
        // equipment and then serial/MAC or observation, by each rule. With neither option checked
        // no step changes, but the record is still saved.
        if (groupSimNao.getCheckedRadioButtonId() == simMov.getId()) {
            dadosFechamento.setMovimentaEquipamento(true);
            ControladorEtapas.exibirEtapas(
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.VISIBLE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE
            );
        } else if (groupSimNao.getCheckedRadioButtonId() == naoMov.getId()) {
            dadosFechamento.setMovimentaEquipamento(false);

            if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaMaterial(true);
                    solicitarMovimentacaoMateriais();
                    ControladorEtapas.exibirEtapas(
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.VISIBLE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE
                    );
                } else {
                    ControladorEtapas.exibirEtapas(
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.VISIBLE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE
                    );
                }
            } else {
                dadosFechamento.setMovimentaMaterial(false);
                if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                    if (atendimento.getRegraMovimentacao()
                            .getMovimentaEquipamentoCliente()
                            .equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                        dadosFechamento.setMovimentaEquipamentoCliente(true);
                        solicitarMovimentacaoEquipamentoCliente();
                        ControladorEtapas.exibirEtapas(
                                                View.GONE,
                                                View.GONE,
                                                View.GONE,
                                                View.GONE,
                                                View.GONE,
                                                View.GONE,
                                                View.GONE,
                                                View.VISIBLE,
                                                View.GONE,
                                                View.GONE,
                                                View.GONE,
                                                View.GONE
                        );
                    } else {
                        ControladorEtapas.exibirEtapas(
                                                View.GONE,
                                                View.GONE,
                                                View.GONE,
                                                View.GONE,
                                                View.GONE,
                                                View.GONE,
                                                View.VISIBLE,
                                                View.GONE,
                                                View.GONE,
                                                View.GONE,
                                                View.GONE,
                                                View.GONE
                        );
                    }
                } else {
                    dadosFechamento.setMovimentaEquipamentoCliente(false);
                    if (etapas.getSerialVenda()) {
                        ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.SerialMacFechamentoCard.getIndice());
                    } else {
                        ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ObservacaoFechamento.getIndice());
                    }
                }
            }
        }
        salvarDadosFechamento();
    }

    @OnClick(R.id.avancar_tem_movimentacao_material)
    public void avancarTemMovimentacaoMaterialEvent() {
        // Yes fetches materials and shows the list. Any other state, including no option checked,
        // counts as no and moves on to client equipment or serial/MAC or observation.
        if (groupSimNaoMaterial.getCheckedRadioButtonId() == simMovMaterial.getId()) {
            dadosFechamento.setMovimentaMaterial(true);
            solicitarMovimentacaoMateriais();
            ControladorEtapas.exibirEtapas(
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.VISIBLE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE
            );
        } else {
            dadosFechamento.setMovimentaMaterial(false);
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamentoCliente(true);
                    solicitarMovimentacaoEquipamentoCliente();
                    ControladorEtapas.exibirEtapas(
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.VISIBLE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE
                    );
                } else {
                    ControladorEtapas.exibirEtapas(
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.VISIBLE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE
                    );
                }
            } else {
                dadosFechamento.setMovimentaEquipamentoCliente(false);
                if (etapas.getSerialVenda()) {
                    ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.SerialMacFechamentoCard.getIndice());
                } else {
                    ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ObservacaoFechamento.getIndice());
                }
            }
        }
        salvarDadosFechamento();
    }

    @OnClick(R.id.voltar_tem_movimentacao)
    public void voltarTemMovimentacaoEvent() {
        // Back from the equipment question always goes to the image step.
        exibirEtapaImagens();
    }

    @OnClick(R.id.voltar_tem_movimentacao_material)
    public void voltarTemMovimentacaoMaterialEvent() {
        // Back from the material question goes to equipment unless its rule is NAO, else to the
        // image step.
        if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            exibirEtapaMovimentacaoEquipamento();
        } else {
            exibirEtapaImagens();
        }
    }

    @OnClick(R.id.avancar_tem_movimentacao_equi_cliente)
    public void avancarTemMovimentacaoEquiClienteEvent() {
        // Yes fetches the contract equipment and shows its list. Any other state counts as no and
        // goes to serial/MAC or observation.
        if (groupSimNaoEquiCliente.getCheckedRadioButtonId() == simMovEquiCliente.getId()) {
            dadosFechamento.setMovimentaEquipamentoCliente(true);
            solicitarMovimentacaoEquipamentoCliente();
            ControladorEtapas.exibirEtapas(
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.VISIBLE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE
            );
        } else {
            dadosFechamento.setMovimentaEquipamentoCliente(false);
            if (etapas.getSerialVenda()) {
                ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.SerialMacFechamentoCard.getIndice());
            } else {
                ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ObservacaoFechamento.getIndice());
            }
        }
        salvarDadosFechamento();
    }

    @OnClick(R.id.voltar_tem_movimentacao_equi_cliente)
    public void voltarTemMovimentacaoEquiClienteEvent() {
        // Back from the client-equipment question goes to the first earlier step whose rule is not
        // NAO: material, equipment, then images.
        if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            exibirEtapaMovimentacaoMaterial();
        } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
            exibirEtapaMovimentacaoEquipamento();
        } else {
            exibirEtapaImagens();
        }
    }

    @OnClick(R.id.avancar_serial_mac_fechamento)
    public void avancarSerialMacEvent() {
        // A blank serial/MAC is refused. Otherwise it is stored untrimmed and saved, and the image
        // step follows when images are still needed, else observation.
        if (!serialMacFechamentoInsCon.getText().toString().trim().equals("")) {
            dadosFechamento.setSerialMac(serialMacFechamentoInsCon.getText().toString());
            salvarDadosFechamento();
            if (!etapas.getAnexarImagem() && fechamento.getImagensConclusaoVisita()) {
                tirandoFoto = true;
                ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ImagensFechamento.getIndice());
            } else {
                atualizarPreviewFechamento();
                ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ObservacaoFechamento.getIndice());
            }
        } else {
            Functions.alertInfor(findViewById(R.id.drawer), getString(R.string.deve_fornecer_serial_ou_mac));
        }
    }

    @OnClick(R.id.voltar_serial_mac_fechamento)
    public void voltarSerialMacEvent() {
        // An OPCIONAL equipment rule shows the image step by index; otherwise exibirEtapaImagens
        // decides between images and the first slot.
        if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.OPCIONAL.name())) {
            ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ImagensFechamento.getIndice());
        } else {
            exibirEtapaImagens();
        }
    }

    /**
     * Reopens the equipment list when movement was already chosen, otherwise its question slot.
     */
    private void exibirEtapaMovimentacaoEquipamento() {
        if (dadosFechamento.isMovimentaEquipamento()) {
            ControladorEtapas.exibirEtapas(
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.VISIBLE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE
            );
        } else {
            ControladorEtapas.exibirEtapas(
                                    View.GONE,
                                    View.GONE,
                                    View.VISIBLE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE
            );
        }
    }

    /**
     * Reopens the material list when movement was already chosen, otherwise its question slot.
     */
    private void exibirEtapaMovimentacaoMaterial() {
        if (dadosFechamento.isMovimentaMaterial()) {
            ControladorEtapas.exibirEtapas(
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.VISIBLE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE
            );
        } else {
            ControladorEtapas.exibirEtapas(
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.VISIBLE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE
            );
        }
    }

    /**
     * Reopens the client-equipment list and marks it as waiting when movement was chosen,
     * otherwise its question slot.
     */
    private void exibirEtapaMovimentacaoEquipamentoCliente() {
        if (dadosFechamento.isMovimentaEquipamentoCliente()) {
            aguardandoEquipamentoCliente = true;
            ControladorEtapas.exibirEtapas(
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.VISIBLE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE
            );
        } else {
            ControladorEtapas.exibirEtapas(
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.VISIBLE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE
            );
        }
    }

    /**
     * Shows the image slot in photo mode while the type needs images that are not yet done;
     * otherwise the first slot.
     */
    private void exibirEtapaImagens() {
        if (fechamento.getImagensConclusaoVisita() && !etapas.getAnexarImagem()) {
            tirandoFoto = true;
            ControladorEtapas.exibirEtapas(
                                    View.GONE,
                                    View.VISIBLE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE
            );
        } else {
            ControladorEtapas.exibirEtapas(
                                    View.VISIBLE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE,
                                    View.GONE
            );
        }
    }

    /**
     * Goes to the first movement step whose rule is not NAO, in this order: equipment, material,
     * client equipment. SIM goes straight to the list, and OPCIONAL asks the question first. With
     * stock movement off, a dialog explains it and the flow skips to serial/MAC or observation.
     */
    public void avancarParaMovimentacao() {
        if (atendimento.getMovimentaEstoqueAtendimento()) {
            if (!atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaEquipamento().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamento(true);
                    ControladorEtapas.exibirEtapas(
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.VISIBLE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE
                    );
                } else {
                    ControladorEtapas.exibirEtapas(
                                            View.GONE,
                                            View.GONE,
                                            View.VISIBLE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE
                    );
                }
            } else if (!atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao().getMovimentaMaterial().equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaMaterial(true);
                    solicitarMovimentacaoMateriais();
                    ControladorEtapas.exibirEtapas(
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.VISIBLE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE
                    );
                } else {
                    ControladorEtapas.exibirEtapas(
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.VISIBLE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE
                    );
                }
            } else if (!atendimento.getRegraMovimentacao().getMovimentaEquipamentoCliente().equalsIgnoreCase(OpcaoMovimentacaoEnum.NAO.name())) {
                if (atendimento.getRegraMovimentacao()
                        .getMovimentaEquipamentoCliente()
                        .equalsIgnoreCase(OpcaoMovimentacaoEnum.SIM.name())) {
                    dadosFechamento.setMovimentaEquipamentoCliente(true);
                    solicitarMovimentacaoEquipamentoCliente();
                    ControladorEtapas.exibirEtapas(
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.VISIBLE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE
                    );
                } else {
                    ControladorEtapas.exibirEtapas(
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.VISIBLE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE,
                                            View.GONE
                    );
                }
            } else {
                if (etapas.getSerialVenda()) {
                    ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.SerialMacFechamentoCard.getIndice());
                } else {
                    ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ObservacaoFechamento.getIndice());
                }
            }
        } else {
            Functions.DialogPers(
                                    this,
                                    "Atendimento marcado para não movimentar estoque.",
                                    "Entendi"
            );
            if (etapas.getSerialVenda()) {
                ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.SerialMacFechamentoCard.getIndice());
            } else {
                ControladorEtapas.exibirEtapa(ControladorEtapas.Etapa.ObservacaoFechamento.getIndice());
            }
        }
    }

    public void solicitarMovimentacaoMateriais() {
        // Fetches materials only when login.getIntegraSap() is false, behind a loading dialog.
        if (!login.getIntegraSap()) {
            alertaObtendoMaterial.show();
            SapDispatcher.buscarMateriais(this, login);
        }
    }

    public void solicitarMovimentacaoEquipamentoCliente() {
        // Only fetches the contract equipment when nothing is loaded yet
        if ((equipamentosSpinnerAdapter == null || equipamentosSpinnerAdapter.isEmpty()) &&
                (equipamentosCliente == null || equipamentosCliente.isEmpty())) {
            // Marks the step as waiting, so returning activities keep the client list open until
            // the equipment arrives.
            alertaEquipamentosCliente.show();
            solicitarContratoEquipamentos();
            aguardandoEquipamentoCliente = true;
        }
    }

    //region GettersAndSetters
    public Etapas getEtapas() {
        return etapas;
    }

    public Dialog getAnexarImagensDialog() {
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

    public Dialog getAnexarImagensDialogAlias() {
        return alertaAnexarImagens;
    }

    public void setAlertaAnexarImagens(Dialog alertaAnexarImagens) {
        this.alertaAnexarImagens = alertaAnexarImagens;
    }

    public Integer getCobrancaAnterior() {
        // A missing value reads as position 0.
        return cobrancaAnterior != null ? cobrancaAnterior : 0;
    }

    public void setCobrancaAnterior(Integer cobrancaAnterior) {
        // When the last confirmation stored geraCobranca as "N", the chosen billing service is
        // cleared, and the now-null id is logged.
        this.cobrancaAnterior = cobrancaAnterior;
        if ("N".equals(dadosFechamento.getGeraCobranca())) {
            dadosFechamento.setIdServico(null);
            Log.e("setCobrancaAnterior",""+dadosFechamento.getIdServico());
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

    public File getAssinaturaFile() {
        return assinaturaFile;
    }

    public void setAssinaturaFile(File assinaturaImagem) {
        this.assinaturaFile = assinaturaImagem;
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

    public List<Material> getMateriais() {
        return materiais;
    }

    public void setEquipamentoSelecionado(Equipamento equipamentoTecnicoSelecionado) {
        this.equipamentoSelecionado = equipamentoTecnicoSelecionado;
    }

    //endregion

	@OnClick (R.id.criar_equipamento)
    public void criarEquipamentoEvent() {
		// Opens the equipment registration dialog with this activity as its host; the tag
		// identifies it in the fragment manager.
		CadastraEquipamentoRetirada cadastraEquipamentoRetirada = CadastraEquipamentoRetirada.newInstance(
		                                                                                        "Cadastra Equipamento",
																								FechSupLocaActivity.this,
		                                                                                        login.getIntegraSap()
		);
		cadastraEquipamentoRetirada.show(getSupportFragmentManager(), "CASAP");
	}

	@OnClick(R.id.verificar_equipamento)
	public void verificarEquipamentoEvent() {
		// Opens the equipment check dialog for the atendimento's client, passing the value of
		// login.getIntegraSap().
		VerificaEquipamentoFragment verificaEquipamentoRetirada = VerificaEquipamentoFragment.newInstance("Verificar Equipamento SAP", atendimento.getCodCliente(), login.getIntegraSap());
		verificaEquipamentoRetirada.show(getSupportFragmentManager(), "VESAP");
	}

	public void adicionarEquipamentoCliente(Equipamento equipamento) {
		// Unlike adicionaEquipamentoClienteEvent, this adds without comparing codes or changing
		// the spinner.
		equipamentosCliente.add(equipamento);
		((EquipamentoClienteAdapter) Objects.requireNonNull(equipamentosClienteLista.getAdapter())).atualizarLista(equipamentosCliente);
		Objects.requireNonNull(equipamentosClienteLista.getAdapter()).notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with ControladorEtapas.iniciar in onStart, and then releases the ButterKnife
		// bindings.
		ControladorEtapas.liberar();
		unbinder.unbind();
	}
}

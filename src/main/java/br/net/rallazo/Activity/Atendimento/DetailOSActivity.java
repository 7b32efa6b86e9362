/*
 * The app's start and its list of service orders. On each start it signs in against the server
 * with the technician of the setting (servidor.properties), reads the technician (Login and
 * settings) and the open orders, and keeps them in the store (an order already stored keeps its
 * progress); meanwhile, then, and whenever it comes back to the front, it lists the stored
 * orders. An order whose closing screen is in TELAS opens that screen with the order's code; the
 * others are listed but not offered.
 */
package br.net.rallazo.Activity.Atendimento;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import br.net.rallazo.Activity.Fechamento.Migracao.Fibra.FechMigraFibraActivity;
import br.net.rallazo.Activity.Fechamento.Migracao.Radio.FechMigraRadioActivity;
import br.net.rallazo.Activity.Fechamento.Migracao.Outros.FechMigraOutrosActivity;
import br.net.rallazo.Activity.Fechamento.Migracao.Telefonia.FechMigraTelefoneActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Radio.FechSupRadioActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Telefone.FechSupTelefoneActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Locacao.FechSupLocaActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Outros.FechSupOutrosActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.PontoUltra.FechSupPontoUltraActivity;
import br.net.rallazo.Activity.Fechamento.Retirada.FechRetiradaActivity;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Outros.FechTransfEndOutrosActivity;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Radio.FechTransfEndRadioActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Fibra.FechInstFibraActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Interligacao.FechInstInterligActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Radio.FechInstRadioActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Telefone.FechInstTelefoneActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Locacao.FechInstLocaActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Outros.FechInstOutrosActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.PontoUltra.FechInstPontoUltraActivity;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Fibra.FechTransfEndFibraActivity;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Telefone.FechTransfEndTelefoneActivity;
import br.net.rallazo.Class.API.ApiResponse;
import br.net.rallazo.Class.Atendimento.Atendimento;
import br.net.rallazo.Class.Atendimento.StatusTecnicoAtendimento;
import br.net.rallazo.Class.Tecnico.Login;
import br.net.rallazo.Enum.ConstanteEnum;
import br.net.rallazo.Enum.TipoServicoEnum;
import br.net.rallazo.api.rest.AutenticacaoApi;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import br.net.rallazo.repository.atendimento.StatusTecnicoRepository;
import br.net.rallazo.repository.tecnico.LoginRepository;
import br.net.rallazo.viareal.R;
import br.net.rallazo.Activity.Fechamento.Suporte.Interligacao.FechSupInterligActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Fibra.FechSupFibraActivity;
import butterknife.BindView;
import butterknife.ButterKnife;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static br.net.rallazo.Enum.TipoServicoEnum.*;

/**
 * The list is always rebuilt from the local store, never straight from the network answer. Until a
 * Login has been stored, nothing is listed and the sign-in message stays on screen.
 * flagImportarMacPppoe is static, so it holds the value from the most recent listar call of any
 * instance.
 */
public class DetailOSActivity extends AppCompatActivity {

  /** "1" when the signed-in technician may import a contract's MAC/PPPoE, else "0". */
  public static String flagImportarMacPppoe = "0";

  /**
   * The closing screen of each kind and technology, keyed by their words ("INSTALACAO FIBRA",
   * "SUPORTE OUTROS" for an order with no technology word); a kind alone ("RETIRADA") stands for
   * every technology of that kind.
   */
  private static final Map<String, Class<? extends Activity>> TELAS = new HashMap<>();

  static {
    // The keys must match the text that tela builds: the kind's getValor(), one space, then the
    // technology's getValor() or OUTROS. Several keys map to the same screen class, so the map is
    // many-to-one.
    TELAS.put("MIGRACAO FIBRA", FechMigraFibraActivity.class);
    TELAS.put("MIGRACAO RADIO", FechMigraRadioActivity.class);
    TELAS.put("MIGRACAO TELEFONIA", FechMigraTelefoneActivity.class);
    TELAS.put("MIGRACAO OUTROS", FechMigraOutrosActivity.class);
    TELAS.put("MIGRACAO INTERLIGACAO", FechMigraOutrosActivity.class);
    TELAS.put("MIGRACAO LOCACAO", FechMigraOutrosActivity.class);
    TELAS.put("MIGRACAO PONTO ULTRA", FechMigraOutrosActivity.class);
    TELAS.put("SUPORTE INTERLIGACAO", FechSupInterligActivity.class);
    TELAS.put("SUPORTE FIBRA", FechSupFibraActivity.class);
    TELAS.put("SUPORTE RADIO", FechSupRadioActivity.class);
    TELAS.put("SUPORTE TELEFONIA", FechSupTelefoneActivity.class);
    TELAS.put("SUPORTE LOCACAO", FechSupLocaActivity.class);
    TELAS.put("SUPORTE PONTO ULTRA", FechSupPontoUltraActivity.class);
    TELAS.put("SUPORTE OUTROS", FechSupOutrosActivity.class);
    // RETIRADA and UPGRADE/DOWNGRADE are stored under the kind alone. They are reached only
    // through tela's second lookup, for any technology the order names.
    TELAS.put("RETIRADA", FechRetiradaActivity.class);
    TELAS.put("TRANSFERENCIA DE ENDERECO RADIO", FechTransfEndRadioActivity.class);
    TELAS.put("TRANSFERENCIA DE ENDERECO OUTROS", FechTransfEndOutrosActivity.class);
    TELAS.put("TRANSFERENCIA DE ENDERECO INTERLIGACAO", FechTransfEndOutrosActivity.class);
    TELAS.put("TRANSFERENCIA DE ENDERECO LOCACAO", FechTransfEndOutrosActivity.class);
    TELAS.put("TRANSFERENCIA DE ENDERECO PONTO ULTRA", FechTransfEndOutrosActivity.class);
    TELAS.put("UPGRADE/DOWNGRADE", FechTransfEndOutrosActivity.class);
    TELAS.put("INSTALACAO FIBRA", FechInstFibraActivity.class);
    TELAS.put("INSTALACAO RADIO", FechInstRadioActivity.class);
    TELAS.put("INSTALACAO TELEFONIA", FechInstTelefoneActivity.class);
    TELAS.put("INSTALACAO INTERLIGACAO", FechInstInterligActivity.class);
    TELAS.put("INSTALACAO LOCACAO", FechInstLocaActivity.class);
    TELAS.put("INSTALACAO PONTO ULTRA", FechInstPontoUltraActivity.class);
    TELAS.put("INSTALACAO OUTROS", FechInstOutrosActivity.class);
    TELAS.put("TRANSFERENCIA DE ENDERECO FIBRA", FechTransfEndFibraActivity.class);
    TELAS.put("TRANSFERENCIA DE ENDERECO TELEFONIA", FechTransfEndTelefoneActivity.class);
  }

  /**
   * These views are null until ButterKnife.bind runs in onCreate, so nothing may touch them before
   * that call.
   */
  @BindView(R.id.toolbar)
  Toolbar toolbar;

  @BindView(R.id.mensagem)
  TextView mensagem;

  @BindView(R.id.listaAtendimentos)
  ListView listaAtendimentos;

  /**
   * Row i of the ListView is atendimentos.get(i). Both isEnabled and abrirAtendimento index this
   * list by position, so listar clears and refills the same instance instead of replacing it.
   */
  private final List<Atendimento> atendimentos = new ArrayList<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_detail_os);
    ButterKnife.bind(this);
    setSupportActionBar(toolbar);
    // The method reference fits AdapterView.OnItemClickListener's four-argument signature, so
    // abrirAtendimento receives the clicked row's position.
    listaAtendimentos.setOnItemClickListener(this::abrirAtendimento);
    // This text stays until listar finds a stored Login and hides it, or until a refused sign-in
    // step puts the failure text in its place.
    mensagem.setText(R.string.entrando);
    // The sign-in runs on every creation. onResume then lists whatever is already stored, so
    // orders from an earlier sign-in show before the network answers.
    entrar();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // This also runs right after onCreate and on every return from a closing screen, so each
    // order's state is read from the store again.
    listar();
  }

  /** Token, technician, then the open orders; the Login is kept last, once all arrived. */
  private void entrar() {
    // The three calls run in sequence, each one started from the success callback of the one
    // before, and the token is captured by the inner callbacks. A refused or failed step ends the
    // chain in Resposta.onFailure, so nothing new is stored and the previous Login stays in use.
    AutenticacaoApi.obterToken().enqueue(new Resposta<ApiResponse>() {
      @Override
      void recebida(ApiResponse corpo) {
        String token = corpo.getToken();
        AutenticacaoApi.buscarTecnico(token).enqueue(new Resposta<Login>() {
          @Override
          void recebida(Login login) {
            AutenticacaoApi.buscarAtendimentos(token).enqueue(new Resposta<List<Atendimento>>() {
              @Override
              void recebida(List<Atendimento> abertos) {
                // An order is saved only when the store has no order with its code. An order
                // already stored keeps its local copy and its progress, and stored orders that are
                // missing from the server's list are left as they are.
                for (Atendimento atendimento : abertos) {
                  if (AtendimentoRepository.buscar(atendimento.getCodAtendimento()) == null) {
                    AtendimentoRepository.salvar(atendimento);
                  }
                }
                // The Login is written only after the orders, so listar sees the new technician
                // only once that sign-in's orders are in the store.
                LoginRepository.salvar(login);
                // Retrofit on Android delivers enqueue callbacks on the main thread, so the list
                // and its views can be updated here directly.
                listar();
              }
            });
          }
        });
      }
    });
  }

  /** Lists the stored orders, each with its state: closed, or without a screen in the build. */
  private void listar() {
    // Without a stored Login, for example on the first start before sign-in finishes, the current
    // list and message are left untouched.
    Login login = LoginRepository.buscar();
    if (login == null) {
      return;
    }
    // Only the exact text "1" gives "1"; null or any other value gives "0".
    flagImportarMacPppoe = "1".equals(login.getFlagImportarMacPppoe()) ? "1" : "0";
    toolbar.setSubtitle(login.getNomeTecnico());
    mensagem.setVisibility(View.GONE);
    atendimentos.clear();
    atendimentos.addAll(AtendimentoRepository.listar());
    List<String> textos = new ArrayList<>();
    for (Atendimento atendimento : atendimentos) {
      // Closed takes precedence: a closed order shows as closed whether or not it has a screen.
      // The state text does not decide whether the row can be clicked.
      int estado = Boolean.TRUE.equals(atendimento.getFechado()) ? R.string.atendimento_fechado
        : tela(atendimento) == null ? R.string.atendimento_indisponivel : R.string.atendimento_aberto;
      // atendimento_item is a format string that takes the code, the client name, the service type
      // and the state text, in that order.
      textos.add(getString(R.string.atendimento_item, atendimento.getCodAtendimento(),
        atendimento.getNomeCliente(), atendimento.getTipoServico(), getString(estado)));
    }
    // The anonymous subclass exists only to override isEnabled. ListView does not deliver clicks
    // on disabled rows, so orders without a screen never reach abrirAtendimento, while a closed
    // order that has a screen can still be opened.
    listaAtendimentos.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, textos) {
      @Override
      public boolean isEnabled(int position) {
        return tela(atendimentos.get(position)) != null;
      }
    });
  }

  /** Opens the order's closing screen, keeping the arrival time the first time it is opened. */
  private void abrirAtendimento(AdapterView<?> lista, View item, int posicao, long id) {
    // The position indexes atendimentos, which matches the rows because the adapter was built from
    // this list in the same listar call.
    Atendimento atendimento = atendimentos.get(posicao);
    Class<? extends Activity> tela = tela(atendimento);
    if (tela == null) {
      return;
    }
    // The record is created only on the first opening. Later openings keep that first time, which
    // the closing screens read back as the arrival time.
    if (StatusTecnicoRepository.buscar(atendimento.getCodAtendimento()) == null) {
      StatusTecnicoRepository.salvar(new StatusTecnicoAtendimento(atendimento.getCodAtendimento(), new Date()));
    }
    // The code goes as a primitive long extra under the COD_ATENDIMENTO key. The closing screen
    // reads it with getLongExtra and a default of 0.
    startActivity(new Intent(this, tela)
      .putExtra(ConstanteEnum.COD_ATENDIMENTO.getValor(), atendimento.getCodAtendimento().longValue()));
  }

  /** The closing screen for the order's kind and technology, or null when none is in the build. */
  private static Class<? extends Activity> tela(Atendimento atendimento) {
    // The first value in this argument order that the type text contains wins. For example, a text
    // containing both the INSTALACAO and the RETIRADA values counts as INSTALACAO.
    String tipo = palavra(atendimento, INSTALACAO, MIGRACAO, SUPORTE, TRANSFERENCIA_ENDERECO, RETIRADA, UPGRADE_DOWNGRADE);
    String tecnologia = palavra(atendimento, FIBRA, RADIO, TELEFONIA, INTERLIGACAO, LOCACAO, PONTO_ULTRA);
    // With no technology word the key ends in OUTROS. With no kind word, tipo is null, the key
    // begins with "null " and misses, and HashMap.get(null) then also returns null, so the order
    // has no screen.
    Class<? extends Activity> tela = TELAS.get(tipo + " " + (tecnologia == null ? "OUTROS" : tecnologia));
    // The kind alone is tried second, and this is how RETIRADA and UPGRADE/DOWNGRADE match every
    // technology.
    return tela != null ? tela : TELAS.get(tipo);
  }

  /**
   * Matching is by substring, so a value found anywhere in the type text counts, and the first
   * value in argument order is returned.
   */
  private static String palavra(Atendimento atendimento, TipoServicoEnum... palavras) {
    // A null type is searched as empty text, which no value matches, so the result is null.
    String tipoServico = atendimento.getTipoServico() == null ? "" : atendimento.getTipoServico();
    for (TipoServicoEnum palavra : palavras) {
      if (tipoServico.contains(palavra.getValor())) {
        return palavra.getValor();
      }
    }
    return null;
  }

  /** A step of the sign-in: an answer that is refused or never comes shows the failure. */
  private abstract class Resposta<T> implements Callback<T> {
    /**
     * Called only for a successful response, with response.body() passed in unchanged.
     */
    abstract void recebida(T corpo);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
      if (response.isSuccessful()) {
        recebida(response.body());
      } else {
        // A non-2xx answer is sent to onFailure with a null Throwable, which onFailure never
        // reads.
        onFailure(call, null);
      }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
      // The message becomes visible again even after listar has hidden it, on top of any list
      // already shown.
      mensagem.setText(R.string.entrada_recusada);
      mensagem.setVisibility(View.VISIBLE);
    }
  }
}

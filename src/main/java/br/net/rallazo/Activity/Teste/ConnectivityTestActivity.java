/*
 * Sends a single version request when the activity is created and replaces the testing text with
 * the outcome.
 */
package br.net.rallazo.Activity.Teste;

import android.os.Bundle;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.net.rallazo.Class.API.Versao;
import br.net.rallazo.Rede.Api.VersaoApi;
import br.net.rallazo.viareal.R;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Connectivity test opened from the fibre installation's connection card: asks the server for its
 * version and shows whether it answered, and how long the answer took.
 */
public class ConnectivityTestActivity extends AppCompatActivity {
  TextView resultado;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_connectivity_test);
    this.resultado = this.findViewById(R.id.resultado);
    this.resultado.setText(R.string.testando);
    // elapsedRealtime is monotonic, so a clock change during the request doesn't alter the result;
    // it is taken just before enqueue, so the time covers queueing as well as the round trip.
    final long inicio = SystemClock.elapsedRealtime();
    VersaoApi.buscarVersao().enqueue(new Callback<Versao>() {
      @Override
      public void onResponse(final Call<Versao> call, final Response<Versao> response) {
        final long tempo = SystemClock.elapsedRealtime() - inicio;
        // Any HTTP answer counts as reaching the server; a non-2xx one, for example 503, shows its
        // status code instead of the time.
        resultado.setText(response.isSuccessful()
          ? getString(R.string.servidor_alcancado, tempo)
          : getString(R.string.servidor_recusou, response.code()));
      }

      @Override
      public void onFailure(final Call<Versao> call, final Throwable throwable) {
        // Reached when no HTTP response arrives, such as with no network or after a timeout; the
        // exception's message is shown.
        resultado.setText(getString(R.string.sem_conexao_servidor, throwable.getMessage()));
      }
    });
  }
}

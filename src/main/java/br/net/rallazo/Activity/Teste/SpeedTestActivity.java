/*
 * Measures download speed once, when the screen is created. It asks the download route of the
 * shared Retrofit instance for BYTES bytes and times from just before the request until the body
 * has been read. It then writes the result, the server's refusal or the failure into one TextView.
 */
package br.net.rallazo.Activity.Teste;

import android.os.Bundle;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import br.net.rallazo.api.rest.Conexao;
import br.net.rallazo.viareal.R;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Speed test opened from the fibre installation's connection card: downloads BYTES from the server
 * and shows the bytes received, the time and the rate in Mbit/s.
 */
public class SpeedTestActivity extends AppCompatActivity {
  /**
   * 1 << 20 is 1,048,576 bytes.
   */
  static final int BYTES = 1 << 20;

  interface Rotas {
    @GET("download")
    Call<ResponseBody> baixar(@Query("bytes") int bytes);
  }

  TextView resultado;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_speed_test);
    this.resultado = this.findViewById(R.id.resultado);
    this.resultado.setText(R.string.testando);
    // The start time is taken before enqueue, so the measured time also covers connection setup
    // and server latency, not only the transfer.
    final long inicio = SystemClock.elapsedRealtime();
    Conexao.retrofit().create(Rotas.class).baixar(BYTES).enqueue(new Callback<ResponseBody>() {
      @Override
      public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {
        if (!response.isSuccessful()) {
          resultado.setText(getString(R.string.servidor_recusou, response.code()));
          return;
        }
        try {
          // bytes() reads the whole body, so the clock stops only once every byte has arrived.
          final int recebidos = response.body().bytes().length;
          // The time is floored at 1 ms so the rate below never divides by zero.
          final long tempo = Math.max(SystemClock.elapsedRealtime() - inicio, 1);
          // bytes times 8, divided by 1000, divided by ms gives Mbit/s. For example, 1,048,576
          // bytes in 1000 ms is 8,388,608 bits; divided by 1000 that is 8388.6, and divided by
          // 1000 ms it is 8.39.
          resultado.setText(getString(R.string.velocidade_medida, recebidos, tempo,
            recebidos * 8.0 / 1000.0 / tempo));
        } catch (final IOException e) {
          resultado.setText(getString(R.string.sem_conexao_servidor, e.getMessage()));
        }
      }

      @Override
      public void onFailure(final Call<ResponseBody> call, final Throwable throwable) {
        resultado.setText(getString(R.string.sem_conexao_servidor, throwable.getMessage()));
      }
    });
  }
}

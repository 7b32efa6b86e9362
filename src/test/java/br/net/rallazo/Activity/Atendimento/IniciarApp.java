package br.net.rallazo.Activity.Atendimento;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.net.rallazo.Class.Atendimento.Atendimento;
import br.net.rallazo.api.rest.ServidorDeTeste;
import br.net.rallazo.repository.atendimento.AtendimentoRepository;
import servidor.Servidor;

/**
 * Starts the app in its host, Robolectric, with the stand-in of stubs/servidor on loopback: it
 * launches the manifest's launcher activity and prints what it shows; with -Datendimento=CODE it
 * then opens that order's closing screen the same way and prints what that shows. Not a test
 * (surefire runs only *Test classes); README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class IniciarApp {

    @Test
    public void iniciar() throws Exception {
        // Spinners select as on a device: the support radio screen re-selects from inside its callback.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        Servidor servidor = ServidorDeTeste.iniciar();
        try {
            Intent lancador = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Class<? extends Activity> classe = Class.forName(lancador.getComponent().getClassName()).asSubclass(Activity.class);
            Activity inicio = DetailOSActivityTest.esperar(Robolectric.buildActivity(classe, lancador).setup());
            imprimir(inicio);
            String codigo = System.getProperty("atendimento");
            if (codigo == null) {
                return;
            }
            List<Atendimento> atendimentos = AtendimentoRepository.listar();
            for (int i = 0; i < atendimentos.size(); i++) {
                if (atendimentos.get(i).getCodAtendimento().toString().equals(codigo)) {
                    ((AdapterView<?>) inicio.findViewById(br.net.rallazo.viareal.R.id.listaAtendimentos)).performItemClick(null, i, i);
                }
            }
            Intent aberta = shadowOf(inicio).getNextStartedActivity();
            if (aberta == null) {
                System.out.println("O atendimento " + codigo + " não abre nenhuma tela de fechamento.");
                return;
            }
            Activity fechamento = Robolectric.buildActivity(
                    Class.forName(aberta.getComponent().getClassName()).asSubclass(Activity.class), aberta).setup().get();
            for (int i = 0; i < 100; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            imprimir(fechamento);
        } finally {
            servidor.parar();
        }
    }

    private static void imprimir(Activity tela) {
        System.out.println("== " + tela.getClass().getSimpleName());
        imprimir(tela.getWindow().getDecorView());
    }

    /** The texts that show, and every item of a list. */
    private static void imprimir(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> lista = (AdapterView<?>) view;
            for (int i = 0; i < lista.getCount(); i++) {
                System.out.println("- " + lista.getItemAtPosition(i));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                imprimir(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

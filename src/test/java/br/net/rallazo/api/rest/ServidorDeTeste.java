package br.net.rallazo.api.rest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import servidor.Servidor;

/**
 * Starts the stubs/ server stand-in with fresh data on the port of the tests' servidor.properties,
 * and waits for the answers, which arrive on the main looper.
 */
public final class ServidorDeTeste {
    private ServidorDeTeste() {
    }

    public static Servidor iniciar() throws IOException {
        return Servidor.iniciar(URI.create(Conexao.configuracao("url")).getPort(), Servidor.DADOS);
    }

    /**
     * Runs the main looper until the condition holds, its clock going as a device's does (views
     * shown get laid out, delayed steps run); the stand-in's answers arrive meanwhile.
     */
    public static void aguardar(BooleanSupplier pronto) throws InterruptedException {
        long limite = System.currentTimeMillis() + 15000;
        while (!pronto.getAsBoolean() && System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue("sem resposta do servidor", pronto.getAsBoolean());
    }

    /** A Retorno that keeps the result (TRUE for none) or the failure's message. */
    public static <T> Retorno<T> retorno(AtomicReference<Object> resultado, AtomicReference<String> falha) {
        return new Retorno<T>() {
            @Override
            public void sucesso(T valor) {
                resultado.set(valor == null ? Boolean.TRUE : valor);
            }

            @Override
            public void falha(String mensagem) {
                falha.set(mensagem);
            }
        };
    }
}

package br.net.rallazo.Activity.Fechamento.Instalacao.PontoUltra;

import static br.net.rallazo.Activity.Fechamento.Instalacao.PassosInstalacao.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.net.rallazo.viareal.R;
import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class FechInstPontoUltraActivityTest {
    private Servidor servidor;

    @Before
    public void iniciar() throws Exception {
        servidor = iniciarServidor();
    }

    @After
    public void parar() {
        pararServidor(servidor);
    }

    @Test
    public void instalacaoConcluidaAtivaOPlanoMoveOEstoqueEFechaComAssinatura() throws Exception {
        instalarEFechar("INSTALACAO PONTO ULTRA", FechInstPontoUltraActivity.class, R.id.adicionaMaterial);
        conferirInstalacao(servidor, 1006, 5006);
    }

    @Test
    public void reagendamentoPulaAtivacaoFotosEEstoqueEEnvioRecusadoDeixaAbertoAteOReenvio() throws Exception {
        reagendarAposRecusa(servidor, "INSTALACAO PONTO ULTRA", FechInstPontoUltraActivity.class, FechInstPontoUltraActivity::getAlertaFechamento);
        conferirReagendamento(servidor, 1006);
    }
}

package br.net.rallazo.Activity.Fechamento.Instalacao.Outros;

import static br.net.rallazo.Activity.Fechamento.Instalacao.PassosInstalacao.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.net.rallazo.viareal.R;
import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class FechInstOutrosActivityTest {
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
        instalarEFechar("INSTALACAO OUTROS", FechInstOutrosActivity.class, R.id.movimentaMaterial);
        conferirInstalacao(servidor, 1007, 5007);
    }

    @Test
    public void reagendamentoPulaAtivacaoFotosEEstoqueEEnvioRecusadoDeixaAbertoAteOReenvio() throws Exception {
        reagendarAposRecusa(servidor, "INSTALACAO OUTROS", FechInstOutrosActivity.class, FechInstOutrosActivity::getAlertaFechamento);
        conferirReagendamento(servidor, 1007);
    }
}

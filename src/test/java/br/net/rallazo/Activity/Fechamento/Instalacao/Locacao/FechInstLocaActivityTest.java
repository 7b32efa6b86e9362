package br.net.rallazo.Activity.Fechamento.Instalacao.Locacao;

import static br.net.rallazo.Activity.Fechamento.Instalacao.PassosInstalacao.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.net.rallazo.viareal.R;
import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class FechInstLocaActivityTest {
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
        instalarEFechar("INSTALACAO LOCACAO", FechInstLocaActivity.class, R.id.movimentaMaterial);
        conferirInstalacao(servidor, 1005, 5005);
    }

    @Test
    public void reagendamentoPulaAtivacaoFotosEEstoqueEEnvioRecusadoDeixaAbertoAteOReenvio() throws Exception {
        reagendarAposRecusa(servidor, "INSTALACAO LOCACAO", FechInstLocaActivity.class, FechInstLocaActivity::getDialogFechamento);
        conferirReagendamento(servidor, 1005);
    }
}

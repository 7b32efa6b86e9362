/*
 * Runs JornadaInstalacao's two shared journeys on FechInstLocaActivity: the concluded installation
 * of order 1005 onto contract 5005, its material chosen through movimentaMaterial, and the
 * reschedule whose send dialog is read with getDialogFechamento.
 */
package br.net.rallazo.Activity.Fechamento.Instalacao.Locacao;

import org.junit.Test;

import br.net.rallazo.Activity.Fechamento.Instalacao.JornadaInstalacao;
import br.net.rallazo.viareal.R;

public class FechInstLocaActivityTest extends JornadaInstalacao {

    @Test
    public void instalacaoConcluidaAtivaOPlanoMoveOEstoqueEFechaComAssinatura() throws Exception {
        instalarEFechar("INSTALACAO LOCACAO", FechInstLocaActivity.class, R.id.movimentaMaterial);
        conferirInstalacao(1005, 5005);
    }

    @Test
    public void reagendamentoPulaAtivacaoFotosEEstoqueEEnvioRecusadoDeixaAbertoAteOReenvio() throws Exception {
        reagendarAposRecusa("INSTALACAO LOCACAO", FechInstLocaActivity.class, FechInstLocaActivity::getDialogFechamento);
        conferirReagendamento(1005);
    }
}

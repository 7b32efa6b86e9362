/*
 * Runs JornadaInstalacao's two shared journeys on FechInstOutrosActivity: the concluded
 * installation of order 1007 onto contract 5007, its material chosen through movimentaMaterial,
 * and the reschedule whose send alert is read with getAlertaFechamento.
 */
package br.net.rallazo.Activity.Fechamento.Instalacao.Outros;

import org.junit.Test;

import br.net.rallazo.Activity.Fechamento.Instalacao.JornadaInstalacao;
import br.net.rallazo.viareal.R;

public class FechInstOutrosActivityTest extends JornadaInstalacao {

    @Test
    public void instalacaoConcluidaAtivaOPlanoMoveOEstoqueEFechaComAssinatura() throws Exception {
        instalarEFechar("INSTALACAO OUTROS", FechInstOutrosActivity.class, R.id.movimentaMaterial);
        conferirInstalacao(1007, 5007);
    }

    @Test
    public void reagendamentoPulaAtivacaoFotosEEstoqueEEnvioRecusadoDeixaAbertoAteOReenvio() throws Exception {
        reagendarAposRecusa("INSTALACAO OUTROS", FechInstOutrosActivity.class, FechInstOutrosActivity::getAlertaFechamento);
        conferirReagendamento(1007);
    }
}

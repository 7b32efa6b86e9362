/*
 * Runs JornadaInstalacao's two shared journeys on FechInstPontoUltraActivity: the concluded
 * installation of order 1006 onto contract 5006, with material chosen through adicionaMaterial
 * rather than movimentaMaterial, and the reschedule whose send alert is read with
 * getAlertaFechamento.
 */
package br.net.rallazo.Activity.Fechamento.Instalacao.PontoUltra;

import org.junit.Test;

import br.net.rallazo.Activity.Fechamento.Instalacao.JornadaInstalacao;
import br.net.rallazo.viareal.R;

public class FechInstPontoUltraActivityTest extends JornadaInstalacao {

    @Test
    public void instalacaoConcluidaAtivaOPlanoMoveOEstoqueEFechaComAssinatura() throws Exception {
        instalarEFechar("INSTALACAO PONTO ULTRA", FechInstPontoUltraActivity.class, R.id.adicionaMaterial);
        conferirInstalacao(1006, 5006);
    }

    @Test
    public void reagendamentoPulaAtivacaoFotosEEstoqueEEnvioRecusadoDeixaAbertoAteOReenvio() throws Exception {
        reagendarAposRecusa("INSTALACAO PONTO ULTRA", FechInstPontoUltraActivity.class, FechInstPontoUltraActivity::getAlertaFechamento);
        conferirReagendamento(1006);
    }
}

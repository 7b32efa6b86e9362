/*
 * Saves an Etapas for one order with three steps set, reads it back by that order's code and
 * checks set, unset and absent fields. A code never saved gives null.
 */
package br.net.rallazo.repository.fechamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.net.rallazo.Class.Fechamento.Etapas;

@RunWith(RobolectricTestRunner.class)
public class EtapasRepositoryTest {

    @Test
    public void etapasSalvasVoltamPeloCodigoDoAtendimento() {
        Etapas etapas = new Etapas(4711L);
        etapas.setAtivarPlano(true);
        etapas.setAssinatura(true);
        etapas.setNaoProvisionado(true);
        EtapasRepository.salvar(etapas);

        Etapas lida = EtapasRepository.buscar(4711L);
        assertEquals(Long.valueOf(4711L), lida.getId());
        assertEquals(true, lida.getAtivarPlano());
        assertEquals(true, lida.getAssinatura());
        assertEquals(true, lida.getNaoProvisionado());
        // Steps never set read back as false, not null, while dadosMapeamento stays null.
        assertEquals(false, lida.getFechamento());
        assertEquals(false, lida.getServicosCobrados());
        assertNull(lida.getDadosMapeamento());
        assertNull(EtapasRepository.buscar(4712L));
    }
}

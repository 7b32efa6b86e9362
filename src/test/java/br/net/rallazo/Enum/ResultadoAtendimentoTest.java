package br.net.rallazo.Enum;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResultadoAtendimentoTest {

    /**
     * fromValue maps each listed code to its constant and any unlisted one, such as 999, to
     * SEM_TIPO. toString gives the code back as text.
     */
    @Test
    public void fromValueMapeiaOsCodigosESemTipoNoResto() {
        assertEquals(ResultadoAtendimento.INSTALACAO_CONCLUIDA, ResultadoAtendimento.fromValue(143L));
        assertEquals(ResultadoAtendimento.SEM_SOLUCAO, ResultadoAtendimento.fromValue(13150L));
        assertEquals(ResultadoAtendimento.CLIENTE_AUSENTE_3, ResultadoAtendimento.fromValue(383L));
        assertEquals(ResultadoAtendimento.SEM_TIPO, ResultadoAtendimento.fromValue(999L));
        assertEquals("384", ResultadoAtendimento.TRANSFERENCIA_CONCLUIDA.toString());
    }
}

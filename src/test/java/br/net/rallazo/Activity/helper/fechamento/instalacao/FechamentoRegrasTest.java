/*
 * Plain JUnit checks, without Android, of the rules the closing screens branch on. Fechamento,
 * Atendimento and Equipamento are built from short JSON strings through Gson, whose string parsing
 * accepts unquoted names and values. Fields left out of a string keep Gson's defaults, which is
 * how the empty and partial cases are made.
 */
package br.net.rallazo.Activity.helper.fechamento.instalacao;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import br.net.rallazo.Class.Atendimento.Atendimento;
import br.net.rallazo.Class.Atendimento.Fechamento;
import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;
import br.net.rallazo.Util.Functions;
import br.net.rallazo.Util.ImagemUtil;

/** The rules the closing screens branch on: movement and activation, rescheduling, images, charge, equipment. */
public class FechamentoRegrasTest {
    private static final Gson GSON = new Gson();

    private static Fechamento fechamento(String json) {
        return GSON.fromJson(json, Fechamento.class);
    }

    @Test
    public void soOFechamentoQueConcluiOServicoMovimentaEstoqueEAtivaOPlano() {
        // Only 143 with solucionado allows stock movement. 381 and 13150 are both unsolved, but
        // only 381 counts as a reschedule.
        Fechamento concluida = fechamento("{codFechamento: 143, solucionado: true}");
        Fechamento ausente = fechamento("{codFechamento: 381, solucionado: false}");
        Fechamento semSolucao = fechamento("{codFechamento: 13150, solucionado: false}");
        assertTrue(FechamentoRegras.permiteMovimentacao(concluida));
        assertFalse(FechamentoRegras.permiteMovimentacao(ausente));
        assertFalse(FechamentoRegras.permiteMovimentacao(semSolucao));

        assertTrue(FechamentoRegras.isReagendamento(ausente));
        assertFalse(FechamentoRegras.isReagendamento(semSolucao));
        assertTrue(FechamentoRegras.isAtendimentoRealizado(concluida));
        assertFalse(FechamentoRegras.isAtendimentoRealizado(semSolucao));
    }

    @Test
    public void fechamentoDeSuporteSemResultadoConhecidoSegueOSolucionado() {
        // For codes outside the known results, movement follows solucionado. With no solucionado
        // given, as for -100, the movement is refused.
        assertTrue(FechamentoRegras.permiteMovimentacao(fechamento("{codFechamento: 9001, solucionado: true}")));
        assertFalse(FechamentoRegras.permiteMovimentacao(fechamento("{codFechamento: 9002, solucionado: false}")));
        assertFalse(FechamentoRegras.permiteMovimentacao(fechamento("{codFechamento: -100}")));
    }

    @Test
    public void imagensObrigatoriasECobranca() {
        Fechamento fechamento = fechamento("{geraCobrancaVisita: true, imagensFechamento: [FACHADA, EQUIPAMENTO]}");
        // Requiring FACHADA twice fails with one attached. A list that also names PADRAO, absent
        // from the attached types, still passes. An empty closing with no requirements passes.
        assertFalse(ImagemUtil.possuiTiposObrigatorios(fechamento.getImagensFechamento(), Arrays.asList("FACHADA", "FACHADA")));
        assertTrue(ImagemUtil.possuiTiposObrigatorios(fechamento.getImagensFechamento(), Arrays.asList("EQUIPAMENTO", "PADRAO", "FACHADA")));
        assertTrue(ImagemUtil.possuiTiposObrigatorios(fechamento("{}").getImagensFechamento(), Collections.emptyList()));

        Atendimento comServicos = GSON.fromJson("{servicos: [{idServico: 1, descricao: Visita}]}", Atendimento.class);
        Atendimento semServicos = GSON.fromJson("{servicos: []}", Atendimento.class);
        // The charge is shown only when geraCobrancaVisita is true and the order has at least one
        // service. Each assertion removes one of the two conditions.
        assertTrue(Functions.hasExibeCobranca(fechamento, comServicos));
        assertFalse(Functions.hasExibeCobranca(fechamento, semServicos));
        assertFalse(Functions.hasExibeCobranca(fechamento("{geraCobrancaVisita: false}"), comServicos));
    }

    @Test
    public void equipamentoDoMesmoTipoSoComARegraQuePermite() {
        // Both equipments share idProduto 7 but have different idItemCatalogo, 70 and 71. Which
        // field counts as the kind decides the outcome.
        Equipamento onu1 = GSON.fromJson("{codProduto: 1, idProduto: 7, idItemCatalogo: 70}", Equipamento.class);
        Equipamento onu2 = GSON.fromJson("{codProduto: 2, idProduto: 7, idItemCatalogo: 71}", Equipamento.class);
        // With both flags false, a second equipment of the same idProduto is refused. Setting the
        // third argument lets it through.
        assertFalse(Functions.validaMovimentacaoEquipamento(onu2, Collections.singletonList(onu1), false, false));
        assertTrue(Functions.validaMovimentacaoEquipamento(onu2, Collections.singletonList(onu1), true, false));
        // for SAP technicians the kind is the catalogue item, which differs here
        assertTrue(Functions.validaMovimentacaoEquipamento(onu2, Collections.singletonList(onu1), false, true));
        // the same item never twice
        assertFalse(Functions.validaMovimentacaoEquipamento(onu1, Collections.singletonList(onu1), true, false));
    }
}

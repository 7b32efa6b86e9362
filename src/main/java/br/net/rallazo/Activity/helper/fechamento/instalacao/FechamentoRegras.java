package br.net.rallazo.Activity.helper.fechamento.instalacao;

import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

import br.net.rallazo.Class.Atendimento.Fechamento;
import br.net.rallazo.Enum.ResultadoAtendimento;
import br.net.rallazo.Util.DataUtil;

/**
 * The rules every closing screen branches on, read from the closing type the technician chose.
 * Its code is the outcome of the visit (ResultadoAtendimento): an outcome that concludes the
 * order's service takes the flow through plan activation (where the screen has it) and the stock
 * movements; a customer-absent outcome reschedules the visit. Closing types whose code is not an
 * outcome the app knows (support closings) count as concluded when they are marked solved.
 */
public final class FechamentoRegras {
    private static final Set<ResultadoAtendimento> CONCLUSIVOS = EnumSet.of(
            ResultadoAtendimento.INSTALACAO_CONCLUIDA, ResultadoAtendimento.HABILITACAO_TELEFONIA,
            ResultadoAtendimento.MIGRACAO_CONCLUIDA, ResultadoAtendimento.TRANSFERENCIA_CONCLUIDA,
            ResultadoAtendimento.RETIRADA_CONCLUIDA);
    private static final Set<ResultadoAtendimento> REAGENDAMENTOS = EnumSet.of(
            ResultadoAtendimento.CLIENTE_AUSENTE_1, ResultadoAtendimento.CLIENTE_AUSENTE_2,
            ResultadoAtendimento.CLIENTE_AUSENTE_3);

    private FechamentoRegras() {
    }

    public static ResultadoAtendimento obterResultado(Fechamento fechamento) {
        return ResultadoAtendimento.fromValue(fechamento.getCodFechamento());
    }

    /**
     * Whether the closing concludes the service: the screen then goes through plan activation and
     * the equipment, material and customer-equipment movements, and sends them with the closing.
     */
    public static boolean permiteMovimentacao(Fechamento fechamento) {
        ResultadoAtendimento resultado = obterResultado(fechamento);
        if (resultado == ResultadoAtendimento.SEM_TIPO) {
            return Boolean.TRUE.equals(fechamento.isSolucionado());
        }
        return CONCLUSIVOS.contains(resultado);
    }

    /** Whether the visit is rescheduled: its justification and observation name the reason. */
    public static boolean isReagendamento(Fechamento fechamento) {
        return REAGENDAMENTOS.contains(obterResultado(fechamento));
    }

    /** Whether the technician carried the service out: the justification then names the technician. */
    public static boolean isAtendimentoRealizado(Fechamento fechamento) {
        return Boolean.TRUE.equals(fechamento.isSolucionado());
    }

    /** The text of a box maintenance report, as the fibre screens send it. */
    public static String montarMensagemManutencao(String codCaixa, String descricaoCaixa, String codSaida,
                                                  String descricaoSaida, String manutencao, String nomeTecnico,
                                                  String usuario, Date dataHora) {
        return String.format("Caixa %s - %s, saída %s - %s: %s. Reportado por %s (%s) em %s.",
                codCaixa, descricaoCaixa, codSaida, descricaoSaida, manutencao, nomeTecnico, usuario,
                DataUtil.formatarDataHora(dataHora));
    }
}

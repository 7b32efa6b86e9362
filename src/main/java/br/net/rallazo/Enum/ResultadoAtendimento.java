/*
 * Maps numeric result codes to named constants: fromValue turns a Long into its constant and falls
 * back to SEM_TIPO, while toString prints the code back.
 */
package br.net.rallazo.Enum;

import androidx.annotation.NonNull;

public enum ResultadoAtendimento {
  SEM_TIPO((long)0),
  INSTALACAO_CONCLUIDA((long)143),
  HABILITACAO_TELEFONIA((long)52153),
  MIGRACAO_CONCLUIDA((long)13157),
  TRANSFERENCIA_CONCLUIDA((long)384),
  RETIRADA_CONCLUIDA((long)144),
  SEM_VISADA((long)359),
  AMPLIACAO((long)360),
  OBSTRUCAO_FISICA((long)361),
  INTERNO_SEM_SOLUCAO((long)367),
  CLIENTE_AUSENTE_1((long)381),
  CLIENTE_AUSENTE_2((long)382),
  CLIENTE_AUSENTE_3((long)383),
  SEM_SOLUCAO((long)13150);
  private final Long code;

  /**
   * Each constant keeps its code as a boxed Long, which fromValue compares by value.
   */
  ResultadoAtendimento(Long s) {
    code = s;
  }

  // Falls back to SEM_TIPO when no code matches
  public static ResultadoAtendimento fromValue(Long value) {

    // Compares by longValue, so boxed Longs from any source match. The value must not be null, as
    // unboxing it throws NullPointerException. Example: 384 reaches the TRANSFERENCIA_CONCLUIDA
    // branch, while 0 and 999 match no branch and return SEM_TIPO.
    if(INSTALACAO_CONCLUIDA.getCode().longValue() == value.longValue()){
      return INSTALACAO_CONCLUIDA;
    } else if (SEM_VISADA.getCode().longValue() == value.longValue()){
      return SEM_VISADA;
    } else if (AMPLIACAO.getCode().longValue() == value.longValue()){
      return AMPLIACAO;
    } else if (OBSTRUCAO_FISICA.getCode().longValue() == value.longValue()){
      return OBSTRUCAO_FISICA;
    } else if (INTERNO_SEM_SOLUCAO.getCode().longValue() == value.longValue()){
      return INTERNO_SEM_SOLUCAO;
    } else if (CLIENTE_AUSENTE_1.getCode().longValue() == value.longValue()){
      return CLIENTE_AUSENTE_1;
    } else if (CLIENTE_AUSENTE_2.getCode().longValue() == value.longValue()){
      return CLIENTE_AUSENTE_2;
    } else if (CLIENTE_AUSENTE_3.getCode().longValue() == value.longValue()){
      return CLIENTE_AUSENTE_3;
    } else if (SEM_SOLUCAO.getCode().longValue() == value.longValue()){
      return SEM_SOLUCAO;
    } else if(RETIRADA_CONCLUIDA.getCode().longValue() == value.longValue()){
      return RETIRADA_CONCLUIDA;
    } else if(MIGRACAO_CONCLUIDA.getCode().longValue() == value.longValue()){
      return MIGRACAO_CONCLUIDA;
    } else if(TRANSFERENCIA_CONCLUIDA.getCode().longValue() == value.longValue()){
      return TRANSFERENCIA_CONCLUIDA;
    } else if(HABILITACAO_TELEFONIA.getCode().longValue() == value.longValue()){
      return HABILITACAO_TELEFONIA;
    }
    return SEM_TIPO;
  }
  private Long getCode() {
    return this.code;
  }

  @NonNull
  @Override
  public String toString() {
    // Yields the code digits, for example "143" for INSTALACAO_CONCLUIDA, so string concatenation
    // and logging show the number; name() still returns the constant's name.
    return this.code.toString();
  }
}

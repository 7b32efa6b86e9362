/*
 * Click listener that passes a click on to the fibre installation screen's reportarProblemaCaixa,
 * together with the seven dialog views it was given when it was built; it keeps no state beyond
 * those references.
 */
package br.net.rallazo.Activity.Fechamento.Instalacao.Fibra;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

/**
 * The report button of the box-change dialog: hands the dialog's views to the screen, which sends
 * the complaint about the box (FechInstFibraActivity.reportarProblemaCaixa).
 */
public class ReportarCaixaListener implements View.OnClickListener {
  /**
   * These are references to one dialog's views, and they stay reachable for as long as the report
   * button holds this listener.
   */
  private final FechInstFibraActivity activity;
  private final EditText manutencao;
  private final ProgressBar reportarProgress;
  private final Button reportar;
  private final View layout;
  private final Button alterar;
  private final Spinner motivo;

  public ReportarCaixaListener(final FechInstFibraActivity activity, final EditText manutencao,
                               final ProgressBar reportarProgress, final Button reportar,
                               final View layout, final Button alterar, final Spinner motivo) {
    this.activity = activity;
    this.manutencao = manutencao;
    this.reportarProgress = reportarProgress;
    this.reportar = reportar;
    this.layout = layout;
    this.alterar = alterar;
    this.motivo = motivo;
  }

  @Override
  public void onClick(final View view) {
    // The clicked view goes last, so the screen also receives the button that was actually
    // pressed.
    this.activity.reportarProblemaCaixa(this.manutencao, this.reportarProgress, this.reportar,
      this.layout, this.alterar, this.motivo, view);
  }
}

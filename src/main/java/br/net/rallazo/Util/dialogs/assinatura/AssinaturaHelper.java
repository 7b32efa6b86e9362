/*
 * Shows a full-screen dialog where the customer signs with a finger on a Quadro, which collects
 * every touch stroke into one Path. On confirm, the path is painted onto a white bitmap the size
 * of the view. salvar then writes that bitmap as a JPEG into a file ImagemUtil creates for the
 * order, and the file goes to the caller's Escolha. Each per-screen overload goes through the
 * private adapter overload, which turns that screen's setter, preview getter and next-step method
 * into callbacks and sets the screen's assinaturaAtiva flag around the dialog's life. The Quadro's
 * path is the only state, and each call builds its own.
 */
package br.net.rallazo.Util.dialogs.assinatura;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import br.net.rallazo.Activity.Fechamento.Instalacao.Fibra.FechInstFibraActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Interligacao.FechInstInterligActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Locacao.FechInstLocaActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Outros.FechInstOutrosActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.PontoUltra.FechInstPontoUltraActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Radio.FechInstRadioActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Telefone.FechInstTelefoneActivity;
import br.net.rallazo.Activity.Fechamento.Migracao.Fibra.FechMigraFibraActivity;
import br.net.rallazo.Activity.Fechamento.Migracao.Outros.FechMigraOutrosActivity;
import br.net.rallazo.Activity.Fechamento.Migracao.Radio.FechMigraRadioActivity;
import br.net.rallazo.Activity.Fechamento.Migracao.Telefonia.FechMigraTelefoneActivity;
import br.net.rallazo.Activity.Fechamento.Retirada.FechRetiradaActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Fibra.FechSupFibraActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Interligacao.FechSupInterligActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Locacao.FechSupLocaActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Outros.FechSupOutrosActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.PontoUltra.FechSupPontoUltraActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Radio.FechSupRadioActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Telefone.FechSupTelefoneActivity;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Fibra.FechTransfEndFibraActivity;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Outros.FechTransfEndOutrosActivity;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Radio.FechTransfEndRadioActivity;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Telefone.FechTransfEndTelefoneActivity;
import br.net.rallazo.Util.Functions;
import br.net.rallazo.Util.ImagemUtil;
import br.net.rallazo.Util.dialogs.Escolha;
import br.net.rallazo.viareal.R;

/**
 * Takes the customer's signature: a dialog where the customer signs with the finger. Confirmed,
 * the signature is written to an image file among the order's photos and handed to the screen,
 * which shows it and later sends it with the closing. Nothing signed is refused.
 */
public final class AssinaturaHelper {
    /**
     * Private, so the class is used only through its static methods.
     */
    private AssinaturaHelper() {
    }

    /**
     * Builds, shows and returns the dialog, so callers can attach a dismiss listener, as the
     * private overload does. aoAssinar is called only after a non-empty signature has been written
     * to disk, and only after the dialog has been dismissed.
     */
    public static Dialog solicitarAssinatura(Activity activity, Long codAtendimento, Escolha<File> aoAssinar) {
        Dialog dialog = new Dialog(activity);
        // Inflated without a parent, so the root's XML layout params have no container to apply
        // to; the window size is set explicitly further down instead.
        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_assinatura, null);
        // A new surface on every call, so each dialog starts blank and no strokes carry over from
        // an earlier capture.
        Quadro quadro = new Quadro(activity);
        ((FrameLayout) layout.findViewById(R.id.areaAssinatura)).addView(quadro,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Clearing empties the path, which makes isVazio true again, so confirm refuses until the
        // customer signs anew.
        layout.findViewById(R.id.limpar).setOnClickListener(v -> quadro.limpar());
        // Cancel only dismisses: no file is written and aoAssinar is not called, but any dismiss
        // listener the caller attached still runs.
        layout.findViewById(R.id.cancelar).setOnClickListener(v -> dialog.dismiss());
        layout.findViewById(R.id.confirmar).setOnClickListener(v -> {
            // A touch that goes down but never moves only calls moveTo, which adds no line, so
            // Path.isEmpty still reports it as empty and the customer is asked to sign.
            if (quadro.isVazio()) {
                Functions.alertInfor(layout, activity.getString(R.string.deve_assinar_finalizar_atendimento));
                return;
            }
            // If writing fails, the dialog stays open with the strokes intact, so the customer can
            // press confirm again without signing again.
            try {
                // The bitmap takes the Quadro's current size, so the saved image matches what the
                // customer saw on screen.
                File arquivo = salvar(activity, codAtendimento, quadro.gerarImagem());
                // Dismissed before the callback, so whatever the screen does next happens with the
                // dialog already closed.
                dialog.dismiss();
                aoAssinar.escolhido(arquivo);
            } catch (IOException e) {
                // The IOException's own message is shown inside the dialog's layout.
                Functions.alertInfor(layout, e.getMessage());
            }
        });
        dialog.setContentView(layout);
        // Not cancelable: back and outside taps do nothing, so only the cancel button or a
        // successful confirm closes the dialog.
        dialog.setCancelable(false);
        // getWindow is checked for null before it is used; the window is stretched to full screen
        // so the signing area gets as much room as the display allows.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        dialog.show();
        return dialog;
    }

    /**
     * What every screen's overload does: the screen's assinaturaAtiva is set while the dialog is
     * up; the signed file goes to the screen's setter, the screen is marked signed, its preview
     * shows the signature and its next step keeps the path. Dismissed, the dialog leaves
     * assinaturaAtiva as ativaAoFechar says.
     */
    private static void solicitarAssinatura(Activity tela, Long codAtendimento, Consumer<Boolean> setAssinaturaAtiva,
                                            Consumer<Boolean> setAssinado, Supplier<ImageView> preview,
                                            Consumer<File> setArquivo, Runnable proximo, BooleanSupplier ativaAoFechar) {
        // Raised before the dialog is built, so the screen is flagged for the whole time the
        // capture is open.
        setAssinaturaAtiva.accept(true);
        // The dismiss listener runs on every dismissal, signed or cancelled, and sets
        // assinaturaAtiva to whatever ativaAoFechar returns at that moment. For example, screens
        // passing () -> false always drop the flag, while screens that check their stored file
        // keep it true once a file exists.
        solicitarAssinatura(tela, codAtendimento, arquivo -> {
            setArquivo.accept(arquivo);
            setAssinado.accept(true);
            // Decodes the file just written, so the preview shows the saved JPEG, which is what
            // the screen will later send, rather than the bitmap held in memory.
            preview.get().setImageBitmap(BitmapFactory.decodeFile(arquivo.getAbsolutePath()));
            // Runs last, so the screen's next step already sees the file set and the screen marked
            // as signed.
            proximo.run();
        }).setOnDismissListener(dialog -> setAssinaturaAtiva.accept(ativaAoFechar.getAsBoolean()));
    }

    // FechSupLocaActivity (rental support)
    public static void solicitarAssinatura(FechSupLocaActivity tela, Long codAtendimento) {
        // This screen's ativaAoFechar is always false, so assinaturaAtiva is cleared whenever the
        // dialog goes away, whether or not the customer signed.
        solicitarAssinatura(tela, codAtendimento, tela::setAssinaturaAtiva, tela::setAssinado, tela::getPreviewAssinatura,
                tela::setAssinaturaFile, tela::salvarCaminhoAssinatura, () -> false);
    }

    // FechSupPontoUltraActivity (PontoUltra support)
    public static void solicitarAssinatura(FechSupPontoUltraActivity tela, Long codAtendimento) {
        solicitarAssinatura(tela, codAtendimento, tela::setAssinaturaAtiva, tela::setAssinado, tela::getPreviewAssinatura,
                tela::setArquivoAssinatura, tela::salvarCaminhoAssinatura, () -> false);
    }

    // FechSupOutrosActivity (support of other technologies)
    public static void solicitarAssinatura(FechSupOutrosActivity tela, Long codAtendimento) {
        solicitarAssinatura(tela, codAtendimento, tela::setAssinaturaAtiva, tela::setAssinado, tela::getPreviewAssinatura,
                tela::setArquivoAssinatura, tela::salvarAssinaturaArquivo, () -> false);
    }

    // FechRetiradaActivity (removal)
    public static void solicitarAssinatura(FechRetiradaActivity tela, Long codAtendimento) {
        solicitarAssinatura(tela, codAtendimento, tela::setAssinaturaAtiva, tela::setAssinado, tela::getPreviewAssinatura,
                tela::setArquivoAssinatura, tela::atualizarCaminhoAssinatura, () -> false);
    }

    // FechTransfEndRadioActivity (radio address transfer)
    public static void solicitarAssinatura(FechTransfEndRadioActivity tela, Long codAtendimento) {
        solicitarAssinatura(tela, codAtendimento, tela::setAssinaturaAtiva, tela::setAssinado, tela::getPreviewAssinatura,
                tela::setAssinatura, tela::salvarAssinatura, () -> false);
    }

    // FechTransfEndOutrosActivity (address transfer of other technologies, UPGRADE/DOWNGRADE)
    public static void solicitarAssinatura(FechTransfEndOutrosActivity tela, Long codAtendimento) {
        solicitarAssinatura(tela, codAtendimento, tela::setAssinaturaAtiva, tela::setAssinado, tela::getPreviewAssinatura,
                tela::setAssinatura, tela::salvarAssinatura, () -> false);
    }

    // FechTransfEndFibraActivity: a signature dialog closed without signing may be opened again
    public static void solicitarAssinatura(FechTransfEndFibraActivity tela, Long codAtendimento) {
        // The check is true once the screen holds a signature image, for example one from an
        // earlier capture, so assinaturaAtiva stays raised; it is false when no image was ever
        // stored.
        solicitarAssinatura(tela, codAtendimento, tela::setAssinaturaAtiva, tela::setAssinado, tela::getPreviewAssinatura,
                tela::setAssinaturaImagem, tela::salvarAssinatura, () -> tela.getAssinaturaImagem() != null);
    }

    // FechTransfEndTelefoneActivity: a signature dialog closed without signing may be opened again
    public static void solicitarAssinatura(FechTransfEndTelefoneActivity tela, Long codAtendimento) {
        solicitarAssinatura(tela, codAtendimento, tela::setAssinaturaAtiva, tela::setAssinado, tela::getPreviewAssinatura,
                tela::setArquivoAssinatura, tela::salvarCaminhoAssinatura, () -> tela.getArquivoAssinatura() != null);
    }

    // FechMigraRadioActivity
    public static void solicitarAssinatura(FechMigraRadioActivity tela, Long codAtendimento) {
        solicitarAssinatura(tela, codAtendimento, tela::setAssinaturaAtiva, tela::setAssinado, tela::getPreviewAssinatura,
                tela::setAssinaturaImagem, tela::salvarCaminhoAssinatura, () -> false);
    }

    // FechMigraFibraActivity
    public static void solicitarAssinatura(FechMigraFibraActivity tela, Long codAtendimento) {
        solicitarAssinatura(tela, codAtendimento, tela::setAssinaturaAtiva, tela::setAssinado, tela::getPreviewAssinatura,
                tela::setAssinaturaImagem, tela::salvarCaminhoAssinatura, () -> false);
    }

    // FechMigraTelefoneActivity
    public static void solicitarAssinatura(FechMigraTelefoneActivity tela, Long codAtendimento) {
        solicitarAssinatura(tela, codAtendimento, tela::setAssinaturaAtiva, tela::setAssinado, tela::getPreviewAssinatura,
                tela::setAssinaturaImagem, tela::salvarCaminhoAssinatura, () -> false);
    }

    // FechMigraOutrosActivity
    public static void solicitarAssinatura(FechMigraOutrosActivity tela, Long codAtendimento) {
        solicitarAssinatura(tela, codAtendimento, tela::setAssinaturaAtiva, tela::setAssinado, tela::getPreviewAssinatura,
                tela::setAssinaturaArquivo, tela::atualizarCaminhoAssinatura, () -> false);
    }

    // FechSupInterligActivity: a signature dialog closed without signing may be opened again
    public static void solicitarAssinatura(FechSupInterligActivity tela, Long codAtendimento) {
        solicitarAssinatura(tela, codAtendimento, tela::setAssinaturaAtiva, tela::setAssinado, tela::getPreviewAssinatura,
                tela::setAssinaturaImagem, tela::salvarAssinatura, () -> tela.getAssinaturaImagem() != null);
    }

    // FechSupFibraActivity: a signature dialog closed without signing may be opened again
    public static void solicitarAssinatura(FechSupFibraActivity tela, Long codAtendimento) {
        solicitarAssinatura(tela, codAtendimento, tela::setAssinaturaAtiva, tela::setAssinado, tela::getPreviewAssinatura,
                tela::setAssinaturaImagem, tela::salvarAssinatura, () -> tela.getAssinaturaImagem() != null);
    }

    // FechSupRadioActivity: a signature dialog closed without signing may be opened again
    public static void solicitarAssinatura(FechSupRadioActivity tela, Long codAtendimento) {
        // Same rule as the other screens that keep the flag: it depends on whether the screen's
        // signature file is non-null.
        solicitarAssinatura(tela, codAtendimento, tela::setAssinaturaAtiva, tela::setAssinado, tela::getPreviewAssinatura,
                tela::setAssinaturaFile, tela::salvarAssinatura, () -> tela.getAssinaturaFile() != null);
    }

    // FechSupTelefoneActivity: a signature dialog closed without signing may be opened again
    public static void solicitarAssinatura(FechSupTelefoneActivity tela, Long codAtendimento) {
        // vincularAssinatura is this screen's next step, run after the file is set and the screen
        // is marked signed.
        solicitarAssinatura(tela, codAtendimento, tela::setAssinaturaAtiva, tela::setAssinado, tela::getPreviewAssinatura,
                tela::setAssinaturaFile, tela::vincularAssinatura, () -> tela.getAssinaturaFile() != null);
    }

    // FechInstFibraActivity: the signature is shown and its path kept; the capture may be opened
    // again once this dialog is gone.
    public static void solicitarAssinatura(FechInstFibraActivity tela, Long codAtendimento) {
        solicitarAssinatura(tela, codAtendimento, tela::setAssinaturaAtiva, tela::setAssinado, tela::getPreviewAssinatura,
                tela::setAssinaturaImagem, tela::salvarAssinaturaImagem, () -> false);
    }

    // FechInstRadioActivity: a signature dialog closed without signing may be opened again
    public static void solicitarAssinatura(FechInstRadioActivity tela, Long codAtendimento) {
        solicitarAssinatura(tela, codAtendimento, tela::setAssinaturaAtiva, tela::setAssinado, tela::getPreviewAssinatura,
                tela::setAssinaturaFile, tela::salvarCaminhoAssinatura, () -> tela.getAssinaturaFile() != null);
    }

    // FechInstTelefoneActivity: a signature dialog closed without signing may be opened again
    public static void solicitarAssinatura(FechInstTelefoneActivity tela, Long codAtendimento) {
        solicitarAssinatura(tela, codAtendimento, tela::setAssinaturaAtiva, tela::setAssinado, tela::getPreviewAssinatura,
                tela::setAssinatura, tela::salvarCaminhoAssinatura, () -> tela.getAssinatura() != null);
    }

    // FechInstInterligActivity: a signature dialog closed without signing may be opened again
    public static void solicitarAssinatura(FechInstInterligActivity tela, Long codAtendimento) {
        solicitarAssinatura(tela, codAtendimento, tela::setAssinaturaAtiva, tela::setAssinado, tela::getPreviewAssinatura,
                tela::setArquivoAssinatura, tela::salvarAssinatura, () -> tela.getArquivoAssinatura() != null);
    }

    // FechInstLocaActivity
    public static void solicitarAssinatura(FechInstLocaActivity tela, Long codAtendimento) {
        solicitarAssinatura(tela, codAtendimento, tela::setAssinaturaAtiva, tela::setAssinado, tela::getPreviewAssinatura,
                tela::setAssinaturaImagem, tela::salvarCaminhoAssinatura, () -> false);
    }

    // FechInstPontoUltraActivity
    public static void solicitarAssinatura(FechInstPontoUltraActivity tela, Long codAtendimento) {
        solicitarAssinatura(tela, codAtendimento, tela::setAssinaturaAtiva, tela::setAssinado, tela::getPreviewAssinatura,
                tela::setAssinaturaImagem, tela::salvarAssinatura, () -> false);
    }

    // FechInstOutrosActivity
    public static void solicitarAssinatura(FechInstOutrosActivity tela, Long codAtendimento) {
        solicitarAssinatura(tela, codAtendimento, tela::setAssinaturaAtiva, tela::setAssinado, tela::getPreviewAssinatura,
                tela::setAssinatura, tela::atualizarCaminhoAssinatura, () -> false);
    }

    /**
     * Creates the order's file through ImagemUtil with the ASSINATURA kind, then returns it once
     * the stream is closed, so the caller only gets a file that has been fully written.
     */
    private static File salvar(Context context, Long codAtendimento, Bitmap assinatura) throws IOException {
        File arquivo = ImagemUtil.criarArquivoImagem(context, "ASSINATURA", codAtendimento);
        // try-with-resources closes the stream even if compress throws; an IOException from
        // opening or closing the stream reaches the confirm handler, which shows it.
        try (FileOutputStream saida = new FileOutputStream(arquivo)) {
            // JPEG at quality 90; JPEG keeps no alpha, which is why gerarImagem fills the bitmap
            // with white first.
            assinatura.compress(Bitmap.CompressFormat.JPEG, 90, saida);
        }
        return arquivo;
    }

    /** The surface the customer signs on: black strokes on white. */
    static class Quadro extends View {
        /**
         * Every stroke of the signature, kept in one Path across separate touches; only limpar
         * empties it.
         */
        private final Path tracos = new Path();
        /**
         * Anti-aliased, so the stroke edges are smoothed.
         */
        private final Paint tinta = new Paint(Paint.ANTI_ALIAS_FLAG);

        Quadro(Context context) {
            super(context);
            tinta.setColor(Color.BLACK);
            tinta.setStyle(Paint.Style.STROKE);
            // The width is in pixels, not dp.
            tinta.setStrokeWidth(6f);
            tinta.setStrokeCap(Paint.Cap.ROUND);
            // The white here is only the view's background on screen; gerarImagem paints its own
            // white because the view background is not part of the saved bitmap.
            setBackgroundColor(Color.WHITE);
        }

        @Override
        public boolean onTouchEvent(MotionEvent evento) {
            // DOWN starts a new sub-path at the finger and MOVE extends it with a straight
            // segment. UP and every other action add nothing, so lifting the finger and touching
            // again starts a separate stroke with no joining line.
            if (evento.getAction() == MotionEvent.ACTION_DOWN) {
                tracos.moveTo(evento.getX(), evento.getY());
            } else if (evento.getAction() == MotionEvent.ACTION_MOVE) {
                tracos.lineTo(evento.getX(), evento.getY());
            }
            // Invalidated on every event so onDraw repaints the path while the finger moves.
            invalidate();
            // Consuming the event, DOWN included, keeps the MOVE events of the same gesture coming
            // to this view.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Draws only the strokes; the white background comes from the view's background set in
            // the constructor.
            canvas.drawPath(tracos, tinta);
        }

        boolean isVazio() {
            // True until at least one line segment exists; a moveTo alone does not count.
            return tracos.isEmpty();
        }

        void limpar() {
            // Drops all strokes; invalidate repaints so the surface shows blank at once.
            tracos.reset();
            invalidate();
        }

        Bitmap gerarImagem() {
            // Math.max keeps each side at least 1, because createBitmap rejects zero; a view not
            // yet laid out, at 0x0, yields a 1x1 image. Otherwise the bitmap matches the view, so
            // the path's view coordinates map one to one.
            Bitmap imagem = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(imagem);
            // A fresh ARGB_8888 bitmap is transparent, so it is filled with white before the
            // strokes are drawn.
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(tracos, tinta);
            return imagem;
        }
    }
}

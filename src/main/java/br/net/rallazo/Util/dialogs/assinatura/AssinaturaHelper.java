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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import br.net.rallazo.Activity.Fechamento.Instalacao.Locacao.FechInstLocaActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Outros.FechInstOutrosActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.PontoUltra.FechInstPontoUltraActivity;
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
    private AssinaturaHelper() {
    }

    public static Dialog solicitarAssinatura(Activity activity, Long codAtendimento, Escolha<File> aoAssinar) {
        Dialog dialog = new Dialog(activity);
        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_assinatura, null);
        Quadro quadro = new Quadro(activity);
        ((FrameLayout) layout.findViewById(R.id.areaAssinatura)).addView(quadro,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.findViewById(R.id.limpar).setOnClickListener(v -> quadro.limpar());
        layout.findViewById(R.id.cancelar).setOnClickListener(v -> dialog.dismiss());
        layout.findViewById(R.id.confirmar).setOnClickListener(v -> {
            if (quadro.isVazio()) {
                Functions.alertInfor(layout, activity.getString(R.string.deve_assinar_finalizar_atendimento));
                return;
            }
            try {
                File arquivo = salvar(activity, codAtendimento, quadro.gerarImagem());
                dialog.dismiss();
                aoAssinar.escolhido(arquivo);
            } catch (IOException e) {
                Functions.alertInfor(layout, e.getMessage());
            }
        });
        dialog.setContentView(layout);
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        dialog.show();
        return dialog;
    }

    private static File salvar(Context context, Long codAtendimento, Bitmap assinatura) throws IOException {
        File arquivo = ImagemUtil.criarArquivoImagem(context, "ASSINATURA", codAtendimento);
        try (FileOutputStream saida = new FileOutputStream(arquivo)) {
            assinatura.compress(Bitmap.CompressFormat.JPEG, 90, saida);
        }
        return arquivo;
    }

    /** The surface the customer signs on: black strokes on white. */
    static class Quadro extends View {
        private final Path tracos = new Path();
        private final Paint tinta = new Paint(Paint.ANTI_ALIAS_FLAG);

        Quadro(Context context) {
            super(context);
            tinta.setColor(Color.BLACK);
            tinta.setStyle(Paint.Style.STROKE);
            tinta.setStrokeWidth(6f);
            tinta.setStrokeCap(Paint.Cap.ROUND);
            setBackgroundColor(Color.WHITE);
        }

        @Override
        public boolean onTouchEvent(MotionEvent evento) {
            if (evento.getAction() == MotionEvent.ACTION_DOWN) {
                tracos.moveTo(evento.getX(), evento.getY());
            } else if (evento.getAction() == MotionEvent.ACTION_MOVE) {
                tracos.lineTo(evento.getX(), evento.getY());
            }
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(tracos, tinta);
        }

        boolean isVazio() {
            return tracos.isEmpty();
        }

        void limpar() {
            tracos.reset();
            invalidate();
        }

        Bitmap gerarImagem() {
            Bitmap imagem = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(imagem);
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(tracos, tinta);
            return imagem;
        }
    }

    // FechInstLocaActivity
    public static void solicitarAssinatura(FechInstLocaActivity tela, Long codAtendimento) {
        tela.setAssinaturaAtiva(true);
        solicitarAssinatura(tela, codAtendimento, arquivo -> {
            tela.setAssinaturaImagem(arquivo);
            tela.setAssinado(true);
            tela.getPreviewAssinatura().setImageBitmap(BitmapFactory.decodeFile(arquivo.getAbsolutePath()));
            tela.salvarCaminhoAssinatura();
        }).setOnDismissListener(dialogo -> tela.setAssinaturaAtiva(false));
    }

    // FechInstPontoUltraActivity
    public static void solicitarAssinatura(FechInstPontoUltraActivity tela, Long codAtendimento) {
        tela.setAssinaturaAtiva(true);
        solicitarAssinatura(tela, codAtendimento, arquivo -> {
            tela.setAssinaturaImagem(arquivo);
            tela.setAssinado(true);
            tela.getPreviewAssinatura().setImageBitmap(BitmapFactory.decodeFile(arquivo.getAbsolutePath()));
            tela.salvarAssinatura();
        }).setOnDismissListener(dialogo -> tela.setAssinaturaAtiva(false));
    }

    // FechInstOutrosActivity
    public static void solicitarAssinatura(FechInstOutrosActivity tela, Long codAtendimento) {
        tela.setAssinaturaAtiva(true);
        solicitarAssinatura(tela, codAtendimento, arquivo -> {
            tela.setAssinatura(arquivo);
            tela.setAssinado(true);
            tela.getPreviewAssinatura().setImageBitmap(BitmapFactory.decodeFile(arquivo.getAbsolutePath()));
            tela.atualizarCaminhoAssinatura();
        }).setOnDismissListener(dialogo -> tela.setAssinaturaAtiva(false));
    }
}

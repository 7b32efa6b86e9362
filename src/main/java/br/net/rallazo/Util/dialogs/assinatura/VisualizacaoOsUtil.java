/*
 * Shows a full-screen, read-only dialog that sums up an order. It builds a text block from the
 * Atendimento, the Login's technician name and, when present, the stored closing observation. It
 * shows the signature image from the path stored for the order. Both repositories are read by the
 * order code and nothing is written back. The caller gets the dialog already shown.
 */
package br.net.rallazo.Util.dialogs.assinatura;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import br.net.rallazo.Class.Atendimento.Atendimento;
import br.net.rallazo.Class.Fechamento.DadosFechamento;
import br.net.rallazo.Class.Fechamento.Imagem.ImagensSalvas;
import br.net.rallazo.Class.Tecnico.Login;
import br.net.rallazo.Util.ImagemUtil;
import br.net.rallazo.repository.fechamento.DadosFechamentoRepository;
import br.net.rallazo.repository.fechamento.ImagensSalvasRepository;
import br.net.rallazo.viareal.R;

/**
 * Shows the signed order (the closing screens' last card): the order, the customer, the
 * technician, the closing's observation as sent and the customer's signature.
 */
public final class VisualizacaoOsUtil {
    private VisualizacaoOsUtil() {
    }

    public static Dialog visualizarOs(Context context, Login login, Atendimento atendimento) {
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_visualizacao_os, null);
        // Null when no closing data was stored for the order; the observation line is then left
        // out instead of printing null.
        DadosFechamento dadosFechamento = DadosFechamentoRepository.buscar(atendimento.getCodAtendimento());
        StringBuilder dados = new StringBuilder()
                .append("OS ").append(atendimento.getCodAtendimento())
                .append("\nCliente: ").append(atendimento.getNomeCliente())
                .append("\nServiço: ").append(atendimento.getTipoServico())
                .append("\nTécnico: ").append(login.getNomeTecnico());
        if (dadosFechamento != null && dadosFechamento.getObservacao() != null) {
            dados.append("\nObservação: ").append(dadosFechamento.getObservacao());
        }
        ((TextView) layout.findViewById(R.id.dadosOs)).setText(dados);
        ImagensSalvas imagensSalvas = ImagensSalvasRepository.buscar(atendimento.getCodAtendimento());
        // When no images were stored for the order, or ImagemUtil returns no file for the path,
        // the signature view is left as the layout defines it.
        File assinatura = imagensSalvas == null ? null : ImagemUtil.obterArquivo(imagensSalvas.getCaminhoAssinatura());
        if (assinatura != null) {
            ((ImageView) layout.findViewById(R.id.assinatura))
                    .setImageBitmap(BitmapFactory.decodeFile(assinatura.getAbsolutePath()));
        }
        Dialog dialog = new Dialog(context);
        dialog.setContentView(layout);
        // The close button only dismisses; the dialog keeps its default cancelable behavior.
        layout.findViewById(R.id.fechar).setOnClickListener(v -> dialog.dismiss());
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        dialog.show();
        return dialog;
    }
}

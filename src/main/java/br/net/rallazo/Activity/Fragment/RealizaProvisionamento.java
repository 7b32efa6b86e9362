/*
 * Builds a JSON provisioning request from the order's data in newInstance, lets the technician
 * confirm the Wi-Fi name and password, and sends the request through OnuApi when the provision
 * button is pressed. The request and the texts are also kept in the fragment's arguments, so
 * onCreateView can rebuild them when the fragment is recreated without going through newInstance.
 * The screen behind the dialog, reached through Tela, holds the steps and the time of the last
 * provisioning; both are read when the dialog opens and written only on success.
 */
package br.net.rallazo.Activity.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Date;
import java.util.List;

import br.net.rallazo.Class.Atendimento.FornecedorEquipamento;
import br.net.rallazo.Class.Fechamento.Etapas;
import br.net.rallazo.Class.Fechamento.modeloOnu.ModeloOnu;
import br.net.rallazo.Util.DataUtil;
import br.net.rallazo.api.rest.Conexao;
import br.net.rallazo.api.rest.OnuApi;
import br.net.rallazo.api.rest.Retorno;
import br.net.rallazo.repository.fechamento.EtapasRepository;
import br.net.rallazo.viareal.R;

/**
 * Provisions the customer's ONU (and, from the telephone screens, the phone line) on the
 * provider's server with the order's data and the Wi-Fi name and password the technician
 * confirms. Once provisioned, the screen's steps record it and the time, and the screen goes on
 * to the plan activation.
 */
public class RealizaProvisionamento extends DialogFragment {

    /** The closing screen that asked for the provisioning. */
    public interface Tela {
        /**
         * The steps object whose provisioned flag is set and saved after a successful
         * provisioning.
         */
        Etapas getEtapas();

        /**
         * Shown in the dialog's header; null means no provisioning has been recorded yet.
         */
        Date getUltimoProvisionamento();

        /**
         * Called with the current time only after the server reports success.
         */
        void setUltimoProvisionamento(Date data);
    }

    private Tela tela;
    /**
     * The request body: it starts empty, newInstance fills the order fields, and the Wi-Fi fields
     * are added on each send.
     */
    private JsonObject pedido = new JsonObject();
    private String nomeCliente;
    private String wifiUsuario;
    private String wifiSenha;

    public static RealizaProvisionamento newInstance(Tela tela, Long codAtendimento, String nomeCliente, String wifiUsuario,
                                                     String wifiSenha, boolean telefonia, String tipoEquipamento,
                                                     List<FornecedorEquipamento> fornecedores, Long codContrato,
                                                     Long idCidade, String idCaixa, ModeloOnu modeloOnu,
                                                     boolean modeloOnuVisivel) {
        RealizaProvisionamento fragment = new RealizaProvisionamento();
        fragment.tela = tela;
        fragment.nomeCliente = nomeCliente;
        fragment.wifiUsuario = wifiUsuario;
        fragment.wifiSenha = wifiSenha;
        // addProperty on an existing key replaces its value, so each field is sent at most once.
        JsonObject pedido = fragment.pedido;
        pedido.addProperty("codAtendimento", codAtendimento);
        pedido.addProperty("codContrato", codContrato);
        pedido.addProperty("idCidade", idCidade);
        pedido.addProperty("idCaixa", idCaixa);
        pedido.addProperty("telefonia", telefonia);
        pedido.addProperty("tipoEquipamento", tipoEquipamento);
        // If several providers match the equipment type, each match overwrites idFornecedor, so
        // the last matching one in the list is sent; with no match or a null list the field is
        // left out.
        if (fornecedores != null) {
            for (FornecedorEquipamento fornecedor : fornecedores) {
                // Providers with no type are skipped, and equals against a null tipoEquipamento is
                // false, so then none matches.
                if (fornecedor.getTipoEquipamento() != null && fornecedor.getTipoEquipamento().equals(tipoEquipamento)) {
                    pedido.addProperty("idFornecedor", fornecedor.getId());
                }
            }
        }
        // The ONU model's description is sent only when modeloOnuVisivel is true and a model is
        // given.
        if (modeloOnuVisivel && modeloOnu != null) {
            pedido.addProperty("modeloOnu", modeloOnu.getDescricao());
        }
        Bundle args = new Bundle();
        args.putString("nomeCliente", nomeCliente);
        args.putString("wifiUsuario", wifiUsuario);
        args.putString("wifiSenha", wifiSenha);
        // The request goes in as JSON text, since a Bundle cannot hold a JsonObject; onCreateView
        // parses it back.
        args.putString("pedido", pedido.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_realiza_provisionamento, container, false);
        TextView dados = layout.findViewById(R.id.dadosProvisionamento);
        EditText usuario = layout.findViewById(R.id.wifiUsuario);
        EditText senha = layout.findViewById(R.id.wifiSenha);
        ProgressBar progresso = layout.findViewById(R.id.progresso);
        Button provisionar = layout.findViewById(R.id.provisionar);
        // When tela is null, as after the system recreates the fragment, every field is restored
        // from the arguments.
        if (tela == null) {
            Bundle args = requireArguments();
            // The hosting activity must implement Tela, or this cast throws ClassCastException.
            tela = (Tela) requireActivity();
            nomeCliente = args.getString("nomeCliente");
            wifiUsuario = args.getString("wifiUsuario");
            wifiSenha = args.getString("wifiSenha");
            pedido = JsonParser.parseString(args.getString("pedido")).getAsJsonObject();
        }
        // With no earlier provisioning the header shows "-" in place of the date and time.
        Date ultimo = tela.getUltimoProvisionamento();
        dados.setText(getString(R.string.dados_provisionamento, pedido.get("codAtendimento").getAsString(), nomeCliente,
                ultimo == null ? "-" : DataUtil.formatarDataHora(ultimo)));
        usuario.setText(wifiUsuario);
        senha.setText(wifiSenha);
        layout.findViewById(R.id.cancelar).setOnClickListener(v -> dismiss());
        provisionar.setOnClickListener(v -> {
            // Either field blank after trimming stops the send and shows the requirement in place
            // of the data text; nothing is sent.
            if (usuario.getText().toString().trim().isEmpty() || senha.getText().toString().trim().isEmpty()) {
                dados.setText(R.string.wifi_obrigatorio);
                return;
            }
            // The trimmed values are written on every send, so a retry after a failure sends the
            // latest edits.
            pedido.addProperty("wifiUsuario", usuario.getText().toString().trim());
            pedido.addProperty("wifiSenha", senha.getText().toString().trim());
            // The button stays disabled while the request runs, so a second tap cannot send a
            // second request; only falha enables it again.
            provisionar.setEnabled(false);
            progresso.setVisibility(View.VISIBLE);
            provisionar(new Retorno<String>() {
                @Override
                public void sucesso(String mensagem) {
                    Etapas etapas = tela.getEtapas();
                    etapas.setProvisionado(true);
                    EtapasRepository.salvar(etapas);
                    tela.setUltimoProvisionamento(DataUtil.agora());
                    Toast.makeText(layout.getContext(), mensagem, Toast.LENGTH_LONG).show();
                    dismiss();
                }

                // On failure the dialog stays open with the server's message, the progress hidden
                // and the button enabled, so the technician can correct the Wi-Fi data and try
                // again.
                @Override
                public void falha(String mensagem) {
                    progresso.setVisibility(View.GONE);
                    provisionar.setEnabled(true);
                    dados.setText(mensagem);
                }
            });
        });
        return layout;
    }

    private void provisionar(Retorno<String> retorno) {
        // Read before the request so the response handler needn't reach the fragment's resources,
        // which it could no longer do once the fragment is detached.
        String naoProvisionado = getString(R.string.nao_provisionado);
        // Conexao.comToken hands a token to the lambda, which sends the whole pedido, Wi-Fi fields
        // included, and routes the JSON answer through Conexao.Resposta with the same retorno.
        Conexao.comToken(null, retorno, token -> OnuApi.provisionar(token, pedido)
                .enqueue(new Conexao.Resposta<JsonObject>(null, retorno) {
                    @Override
                    protected void recebida(JsonObject resposta) {
                        // A "sucesso" key means success whatever else the response holds; its text
                        // goes to Conexao.concluir together with retorno.
                        if (resposta.has("sucesso")) {
                            Conexao.concluir(null, retorno, resposta.get("sucesso").getAsString());
                        } else {
                            // Otherwise the failure message is the server's "error" text or,
                            // without one, the generic not-provisioned text; for example
                            // {"error":"timeout"} gives falha("timeout") and {} gives the generic
                            // text.
                            retorno.falha(resposta.has("error") ? resposta.get("error").getAsString()
                                    : naoProvisionado);
                        }
                    }
                }));
    }
}

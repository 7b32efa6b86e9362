package br.net.rallazo.Activity.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;
import br.net.rallazo.Util.dialogs.estoque.MacAddressHelper;
import br.net.rallazo.viareal.R;

/**
 * Registers an equipment found at the customer's that the contract does not list, so it is taken
 * back with the others: its description and MAC (a valid one) are required, the serial is
 * optional. It joins the screen's customer equipment under product code 0, the code of an item
 * the technician registered.
 */
public class CadastraEquipamentoRetirada extends DialogFragment {
    static final Long COD_PRODUTO_CADASTRADO = 0L;
    private static final String ARG_TITULO = "titulo";

    /** The closing screen the registered equipment goes to. */
    public interface Tela {
        void adicionarEquipamentoCliente(Equipamento equipamento);
    }

    private String titulo;
    private Tela tela;

    /** With or without SAP the same data is registered. */
    public static CadastraEquipamentoRetirada newInstance(String titulo, Tela tela, Boolean integraSap) {
        CadastraEquipamentoRetirada fragment = new CadastraEquipamentoRetirada();
        fragment.titulo = titulo;
        fragment.tela = tela;
        Bundle args = new Bundle();
        args.putString(ARG_TITULO, titulo);
        fragment.setArguments(args);
        return fragment;
    }

    private Tela obterTela() {
        if (tela == null) {
            if (getParentFragment() instanceof Tela) {
                tela = (Tela) getParentFragment();
            } else if (getActivity() instanceof Tela) {
                tela = (Tela) getActivity();
            }
        }
        return tela;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_cadastra_equipamento, container, false);
        if (titulo == null && getArguments() != null) {
            titulo = getArguments().getString(ARG_TITULO);
        }
        ((TextView) layout.findViewById(R.id.titulo)).setText(titulo);
        EditText descricao = layout.findViewById(R.id.descricao);
        EditText mac = layout.findViewById(R.id.mac);
        EditText serial = layout.findViewById(R.id.serial);
        layout.findViewById(R.id.cancelar).setOnClickListener(v -> dismiss());
        layout.findViewById(R.id.cadastrar).setOnClickListener(v -> {
            if (descricao.getText().toString().trim().isEmpty()) {
                descricao.setError(getString(R.string.campo_obrigatorio));
            } else if (!MacAddressHelper.isMacValido(mac.getText().toString())) {
                mac.setError(getString(R.string.mac_invalido, mac.getText()));
            } else {
                Equipamento equipamento = new Equipamento();
                equipamento.setCodProduto(COD_PRODUTO_CADASTRADO);
                equipamento.setDescricao(descricao.getText().toString().trim());
                equipamento.setMac(mac.getText().toString().trim());
                equipamento.setSerialNumber(serial.getText().toString().trim());
                Tela destino = obterTela();
                if (destino != null) {
                    destino.adicionarEquipamentoCliente(equipamento);
                }
                dismiss();
            }
        });
        return layout;
    }
}

/*
 * Opens a dialog that asks ContratoService for the customer's equipment as soon as its view is
 * created, then fills a list with the answer or shows the failure reason. The customer code and
 * title travel in the fragment's arguments, so a recreated dialog reads them the same way and
 * loads the list again.
 */
package br.net.rallazo.Activity.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.List;

import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;
import br.net.rallazo.api.rest.Retorno;
import br.net.rallazo.service.ContratoService;
import br.net.rallazo.viareal.R;

/**
 * Shows the equipment the provider's records (SAP) hold at the customer's, over all the customer's
 * contracts, so the technician checks what is there before taking equipment back or registering
 * one the records lack (CadastraEquipamentoRetirada).
 */
public class VerificaEquipamentoFragment extends DialogFragment {
    private String titulo;
    private Long codCliente;

    /** With or without SAP the customer's equipment is read the same way. */
    public static VerificaEquipamentoFragment newInstance(String titulo, Long codCliente, Boolean integraSap) {
        VerificaEquipamentoFragment fragment = new VerificaEquipamentoFragment();
        Bundle args = new Bundle();
        args.putString("titulo", titulo);
        // Stored as a Serializable so a null code can be passed too; onCreateView casts it back to
        // Long.
        args.putSerializable("codCliente", codCliente);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Without arguments both fields stay null, and the request is made with a null customer
        // code.
        if (args != null) {
            titulo = args.getString("titulo");
            codCliente = (Long) args.getSerializable("codCliente");
        }
        View layout = inflater.inflate(R.layout.fragment_verifica_equipamento, container, false);
        ((TextView) layout.findViewById(R.id.titulo)).setText(titulo);
        TextView mensagem = layout.findViewById(R.id.mensagem);
        ListView lista = layout.findViewById(R.id.equipamentos);
        ProgressBar progresso = layout.findViewById(R.id.progresso);
        layout.findViewById(R.id.fechar).setOnClickListener(v -> dismiss());
        // The lookup starts each time the view is created, and both outcomes hide the progress
        // bar.
        ContratoService.buscarEquipamentosClienteSap(codCliente, null, new Retorno<List<Equipamento>>() {
            @Override
            public void sucesso(List<Equipamento> equipamentos) {
                progresso.setVisibility(View.GONE);
                // An empty answer shows the no-equipment message, and an empty adapter is still
                // set.
                if (equipamentos.isEmpty()) {
                    mensagem.setText(R.string.cliente_sem_equipamentos);
                }
                // ArrayAdapter shows each Equipamento through its toString().
                lista.setAdapter(new ArrayAdapter<>(layout.getContext(), R.layout.layout_item_simples_spinner, equipamentos));
            }

            @Override
            public void falha(String motivo) {
                progresso.setVisibility(View.GONE);
                // On failure the list gets no adapter, and the reason takes the message's place.
                mensagem.setText(motivo);
            }
        });
        return layout;
    }
}

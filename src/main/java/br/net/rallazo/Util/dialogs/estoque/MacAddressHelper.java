package br.net.rallazo.Util.dialogs.estoque;

import android.app.Activity;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.TextView;
import android.widget.AutoCompleteTextView;
import android.widget.AutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import br.net.rallazo.Activity.Fechamento.Migracao.Fibra.FechMigraFibraActivity;
import br.net.rallazo.Activity.Fechamento.Migracao.Radio.FechMigraRadioActivity;
import br.net.rallazo.Adapter.autocomplete.EquipamentosAutoCompleteAdapter;
import br.net.rallazo.Activity.Fechamento.Suporte.Locacao.FechSupLocaActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Outros.FechSupOutrosActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.PontoUltra.FechSupPontoUltraActivity;
import br.net.rallazo.Adapter.autocomplete.EquipamentosAutoCompleteAdapter;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Outros.FechTransfEndOutrosActivity;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Radio.FechTransfEndRadioActivity;
import br.net.rallazo.Adapter.autocomplete.EquipamentosAutoCompleteAdapter;
import br.net.rallazo.Activity.Fechamento.Instalacao.Fibra.FechInstFibraActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Interligacao.FechInstInterligActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Radio.FechInstRadioActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Telefone.FechInstTelefoneActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Locacao.FechInstLocaActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Outros.FechInstOutrosActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.PontoUltra.FechInstPontoUltraActivity;
import br.net.rallazo.Adapter.autocomplete.EquipamentosAutoCompleteAdapter;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Fibra.FechTransfEndFibraActivity;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Telefone.FechTransfEndTelefoneActivity;
import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;
import br.net.rallazo.Util.Functions;
import br.net.rallazo.Util.dialogs.Escolha;
import br.net.rallazo.viareal.R;
import android.widget.AutoCompleteTextView;
import java.util.ArrayList;
import br.net.rallazo.Activity.Fechamento.Migracao.Outros.FechMigraOutrosActivity;
import br.net.rallazo.Activity.Fechamento.Migracao.Telefonia.FechMigraTelefoneActivity;
import android.widget.AutoCompleteTextView;
import br.net.rallazo.Activity.Fechamento.Suporte.Interligacao.FechSupInterligActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Fibra.FechSupFibraActivity;
import android.widget.AutoCompleteTextView;
import br.net.rallazo.Activity.Fechamento.Suporte.Radio.FechSupRadioActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Telefone.FechSupTelefoneActivity;

/**
 * Finds the equipment whose MAC was read from its barcode (or typed) among the equipment the
 * technician may still move, and hands it to the screen, which moves it as if picked by hand. A
 * MAC that is not twelve hexadecimal digits (separators aside) is refused, as is one no equipment
 * of the list has; the technician is told either way.
 */
public final class MacAddressHelper {
    private MacAddressHelper() {
    }

    public static void buscarPorMac(Activity activity, String macAddress, List<Equipamento> disponiveis,
                                    Escolha<Equipamento> aoEncontrar) {
        String mac = normalizar(macAddress);
        if (!isMacValido(macAddress)) {
            avisar(activity, activity.getString(R.string.mac_invalido, macAddress));
            return;
        }
        for (Equipamento equipamento : disponiveis) {
            if (mac.equals(normalizar(equipamento.getMac()))) {
                aoEncontrar.escolhido(equipamento);
                return;
            }
        }
        avisar(activity, activity.getString(R.string.mac_nao_encontrado, macAddress));
    }

    // FechSupLocaActivity (rental support)
    public static void buscarPorMac(FechSupLocaActivity tela, String macAddress) {
        buscarPorMac(tela, macAddress, disponiveis(tela.getEquipamentosAdapter()), equipamento -> {
            tela.setEquipamentoSelecionado(equipamento);
            ((TextView) tela.findViewById(R.id.equipamentos_autoComplete)).setText(equipamento.toString());
            tela.adicionaEquipamentoEvent();
        });
    }

    // FechSupPontoUltraActivity (PontoUltra support)
    public static void buscarPorMac(FechSupPontoUltraActivity tela, String macAddress) {
        buscarPorMac(tela, macAddress, disponiveis(tela.getEquipamentosAdapter()), equipamento -> {
            tela.setEquipamentoSelecionado(equipamento);
            ((TextView) tela.findViewById(R.id.equipamentosSpinner)).setText(equipamento.toString());
            tela.adicionaEquipamentoEvent();
        });
    }

    // FechSupOutrosActivity (support of other technologies)
    public static void buscarPorMac(FechSupOutrosActivity tela, String macAddress) {
        buscarPorMac(tela, macAddress, disponiveis(tela.getEquipamentosAdapter()), equipamento -> {
            tela.setEquipamentoSelecionado(equipamento);
            ((TextView) tela.findViewById(R.id.equipamentosSpinner)).setText(equipamento.toString());
            tela.adicionaEquipamentoEvent();
        });
    }

    /** The equipment the screen's field still offers (none before the stock has loaded). */
    private static List<Equipamento> disponiveis(EquipamentosAutoCompleteAdapter adapter) {
        return adapter == null ? new ArrayList<>() : adapter.getEquipamentos();
    }

    // FechTransfEndRadioActivity (radio address transfer)
    public static void buscarPorMac(FechTransfEndRadioActivity tela, String macAddress) {
        buscarPorMac(tela, macAddress, oferecidos(tela.getAdapterEquipamentoAutoComplete()), equipamento -> {
            tela.setEquipamentoTecnicoSelecionado(equipamento);
            ((TextView) tela.findViewById(R.id.equipamentosAutoComplete)).setText(equipamento.toString());
            tela.adicionaEquipamentoEvent();
        });
    }

    // FechTransfEndOutrosActivity (address transfer of other technologies, UPGRADE/DOWNGRADE)
    public static void buscarPorMac(FechTransfEndOutrosActivity tela, String macAddress) {
        buscarPorMac(tela, macAddress, oferecidos(tela.getAdapterEquipamentoAutoComplete()), equipamento -> {
            tela.setEquipamentoTecnicoSelecionado(equipamento);
            ((TextView) tela.findViewById(R.id.equipamentosAutoComplete)).setText(equipamento.toString());
            tela.adicionaEquipamentoEvent();
        });
    }

    /** The equipment a transfer screen's field still offers (none before the stock has loaded). */
    private static List<Equipamento> oferecidos(EquipamentosAutoCompleteAdapter adapter) {
        return adapter == null ? new ArrayList<>() : adapter.getEquipamentos();
    }

    /** Twelve hexadecimal digits, with or without separators (":", "-", "." or blanks). */
    public static boolean isMacValido(String mac) {
        return normalizar(mac).matches("[0-9A-F]{12}");
    }

    private static String normalizar(String mac) {
        return mac == null ? "" : mac.toUpperCase(Locale.ROOT).replaceAll("[:\\-\\s.]", "");
    }

    private static void avisar(Activity activity, String mensagem) {
        Functions.alertInfor(activity.findViewById(android.R.id.content), mensagem);
    }

    // FechMigraRadioActivity: the equipment found is picked in the equipment field and added
    public static void buscarPorMac(FechMigraRadioActivity tela, String macAddress) {
        EquipamentosAutoCompleteAdapter adapter = tela.getAdapterEquipamentoAutoComplete();
        List<Equipamento> disponiveis = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            disponiveis.add(adapter.getItem(i));
        }
        buscarPorMac(tela, macAddress, disponiveis, equipamento -> {
            ((AutoCompleteTextView) tela.findViewById(R.id.verificaEquipamentoNS)).setText(equipamento.toString(), false);
            tela.setEquipamentoTecnicoSelecionado(equipamento);
            tela.adicionaEquipamentoEvent();
        });
    }

    // FechMigraFibraActivity: the equipment found is picked in the equipment field and added
    public static void buscarPorMac(FechMigraFibraActivity tela, String macAddress) {
        EquipamentosAutoCompleteAdapter adapter = tela.getAdapterEquipamentoAutoComplete();
        List<Equipamento> disponiveis = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            disponiveis.add(adapter.getItem(i));
        }
        buscarPorMac(tela, macAddress, disponiveis, equipamento -> {
            ((AutoCompleteTextView) tela.findViewById(R.id.equipamentosSpinner)).setText(equipamento.toString(), false);
            tela.setEquipamentoTecnicoSelecionado(equipamento);
            tela.adicionaEquipamentoEvent();
        });
    }

    // FechMigraTelefoneActivity: the equipment found is picked in the field and added, as by hand
    public static void buscarPorMac(FechMigraTelefoneActivity tela, String macAddress) {
        List<Equipamento> oferecidos = new ArrayList<>();
        for (int i = 0; i < tela.getAdapterEquipamentoTecnico().getCount(); i++) {
            oferecidos.add(tela.getAdapterEquipamentoTecnico().getItem(i));
        }
        buscarPorMac(tela, macAddress, oferecidos, equipamento -> {
            ((AutoCompleteTextView) tela.findViewById(R.id.equipamentosAutoComplete)).setText(equipamento.toString(), false);
            tela.setEquipamentoTecnicoSelecionado(equipamento);
            tela.adicionaEquipamentoEvent();
        });
    }

    // FechMigraOutrosActivity: the equipment found is picked in the field and added, as by hand
    public static void buscarPorMac(FechMigraOutrosActivity tela, String macAddress) {
        List<Equipamento> oferecidos = new ArrayList<>();
        for (int i = 0; i < tela.getAutoCompleteAdapter().getCount(); i++) {
            oferecidos.add(tela.getAutoCompleteAdapter().getItem(i));
        }
        buscarPorMac(tela, macAddress, oferecidos, equipamento -> {
            ((AutoCompleteTextView) tela.findViewById(R.id.equipamentosAutoComplete)).setText(equipamento.toString(), false);
            tela.setEquipamentoSelecionado(equipamento);
            tela.adicionaEquipamentoEvent();
        });
    }

    // FechSupInterligActivity: the equipment found is moved as if picked in the equipment field
    public static void buscarPorMac(FechSupInterligActivity tela, String macAddress) {
        buscarPorMac(tela, macAddress, tela.getEquipamentosAdapter().getEquipamentos(), equipamento -> {
            ((AutoCompleteTextView) tela.findViewById(R.id.equipamentosAutoComplete)).setText(equipamento.toString(), false);
            tela.setEquipamentoSelecionado(equipamento);
            tela.adicionaEquipamentoEvent();
        });
    }

    // FechSupFibraActivity: the equipment found is moved as if picked in the equipment field
    public static void buscarPorMac(FechSupFibraActivity tela, String macAddress) {
        buscarPorMac(tela, macAddress, tela.getEquipamentosAdapter().getEquipamentos(), equipamento -> {
            ((AutoCompleteTextView) tela.findViewById(R.id.equipamentosSpinner)).setText(equipamento.toString(), false);
            tela.setEquipamentoSelecionado(equipamento);
            tela.adicionaEquipamentoEvent();
        });
    }

    // FechSupRadioActivity: the equipment found is moved as if picked in the equipment field
    public static void buscarPorMac(FechSupRadioActivity tela, String macAddress) {
        buscarPorMac(tela, macAddress, tela.getEquipamentoTecnicoAdapter().getEquipamentos(), equipamento -> {
            ((AutoCompleteTextView) tela.findViewById(R.id.equipamentosAutoComplete)).setText(equipamento.toString(), false);
            tela.setEquipamentoTecnicoSelecionado(equipamento);
            tela.adicionaEquipamentoEvent();
        });
    }

    // FechSupTelefoneActivity: the equipment found is moved as if picked in the equipment field
    public static void buscarPorMac(FechSupTelefoneActivity tela, String macAddress) {
        buscarPorMac(tela, macAddress, tela.getAdapterEquipamentoAutoComplete().getEquipamentos(), equipamento -> {
            ((AutoCompleteTextView) tela.findViewById(R.id.equipamentosSpinner)).setText(equipamento.toString(), false);
            tela.setEquipamentoTecnicoSelecionado(equipamento);
            tela.adicionaEquipamentoEvent();
        });
    }

    // FechInstFibraActivity: the equipment still offered is moved as if picked in the field.
    public static void buscarPorMac(FechInstFibraActivity tela, String macAddress) {
        buscarPorMac(tela, macAddress, tela.getEquipamentoAdapter().getEquipamentos(), equipamento -> {
            tela.setEquipamentoSelecionado(equipamento);
            tela.adicionaEquipamentoEvent();
        });
    }

    // FechInstRadioActivity: the equipment found is moved as if picked in the equipment field
    public static void buscarPorMac(FechInstRadioActivity tela, String macAddress) {
        buscarPorMac(tela, macAddress, tela.getAdapterEquipamentos().getEquipamentos(), equipamento -> {
            ((AutoCompleteTextView) tela.findViewById(R.id.equipamentosAutoComplete)).setText(equipamento.toString(), false);
            tela.setEquipamentoSelecionado(equipamento);
            tela.adicionaEquipamentoEvent();
        });
    }

    // FechInstTelefoneActivity: the equipment found is moved as if picked in the equipment field
    public static void buscarPorMac(FechInstTelefoneActivity tela, String macAddress) {
        buscarPorMac(tela, macAddress, tela.getAdapterEquipamentos().getEquipamentos(), equipamento -> {
            ((AutoCompleteTextView) tela.findViewById(R.id.eqpamentosAutoComplete)).setText(equipamento.toString(), false);
            tela.setEquipamentoPendente(equipamento);
            tela.adicionaEquipamentoEvent();
        });
    }

    // FechInstInterligActivity: the equipment found is moved as if picked in the equipment field
    public static void buscarPorMac(FechInstInterligActivity tela, String macAddress) {
        buscarPorMac(tela, macAddress, tela.getEquipamentosAdapter().getEquipamentos(), equipamento -> {
            ((AutoCompleteTextView) tela.findViewById(R.id.equipamentosAutoComplete)).setText(equipamento.toString(), false);
            tela.setEquipamentoSelecionado(equipamento);
            tela.adicionaEquipamentoEvent();
        });
    }

    // FechInstLocaActivity
    public static void buscarPorMac(FechInstLocaActivity tela, String macAddress) {
        AutoCompleteTextView campo = tela.findViewById(R.id.equipamentosAutoComplete);
        buscarPorMac(tela, macAddress, ((EquipamentosAutoCompleteAdapter) campo.getAdapter()).getEquipamentos(), equipamento -> {
            campo.setText(equipamento.toString(), false);
            tela.setEquipamentoSelecionado(equipamento);
            tela.adicionaEquipamentoEvent();
        });
    }

    // FechInstPontoUltraActivity
    public static void buscarPorMac(FechInstPontoUltraActivity tela, String macAddress) {
        AutoCompleteTextView campo = tela.findViewById(R.id.equipamentosAutoComplete);
        buscarPorMac(tela, macAddress, ((EquipamentosAutoCompleteAdapter) campo.getAdapter()).getEquipamentos(), equipamento -> {
            campo.setText(equipamento.toString(), false);
            tela.setEquipamentoClienteSelecionado(equipamento);
            tela.adicionaEquipamentoEvent();
        });
    }

    // FechInstOutrosActivity
    public static void buscarPorMac(FechInstOutrosActivity tela, String macAddress) {
        AutoCompleteTextView campo = tela.findViewById(R.id.equipamentosAutoComplete);
        buscarPorMac(tela, macAddress, ((EquipamentosAutoCompleteAdapter) campo.getAdapter()).getEquipamentos(), equipamento -> {
            campo.setText(equipamento.toString(), false);
            tela.setEquipamentoSelecionado(equipamento);
            tela.adicionaEquipamentoEvent();
        });
    }

    // FechTransfEndFibraActivity: the equipment found is moved as if picked in the equipment field
    public static void buscarPorMac(FechTransfEndFibraActivity tela, String macAddress) {
        buscarPorMac(tela, macAddress, tela.getAdapterEquipamentosTecnico().getEquipamentos(), equipamento -> {
            ((AutoCompleteTextView) tela.findViewById(R.id.equipamentosSpinner)).setText(equipamento.toString(), false);
            tela.setEquipamentoSelecionado(equipamento);
            tela.adicionaEquipamentoEvent();
        });
    }

    // FechTransfEndTelefoneActivity: the equipment found is moved as if picked in the equipment field
    public static void buscarPorMac(FechTransfEndTelefoneActivity tela, String macAddress) {
        buscarPorMac(tela, macAddress, tela.getAdapterEquipamentoTecnico().getEquipamentos(), equipamento -> {
            ((AutoCompleteTextView) tela.findViewById(R.id.equipamentosAutoComplete)).setText(equipamento.toString(), false);
            tela.setEquipamentoTecnicoSelecionado(equipamento);
            tela.adicionaEquipamentoEvent();
        });
    }
}

package br.net.rallazo.Util.dialogs.estoque;

import android.app.Activity;
import android.widget.AutoCompleteTextView;

import java.util.List;
import java.util.Locale;

import br.net.rallazo.Activity.Fechamento.Instalacao.Locacao.FechInstLocaActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Outros.FechInstOutrosActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.PontoUltra.FechInstPontoUltraActivity;
import br.net.rallazo.Adapter.autocomplete.EquipamentosAutoCompleteAdapter;
import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;
import br.net.rallazo.Util.Functions;
import br.net.rallazo.Util.dialogs.Escolha;
import br.net.rallazo.viareal.R;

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
}

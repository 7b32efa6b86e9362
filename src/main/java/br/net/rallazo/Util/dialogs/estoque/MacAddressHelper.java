package br.net.rallazo.Util.dialogs.estoque;

import android.app.Activity;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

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

    // FechSupLocaActivity (rental support)
    public static void buscarPorMac(FechSupLocaActivity tela, String macAddress) {
        selecionarEMostrar(tela, macAddress, disponiveis(tela.getEquipamentosAdapter()), R.id.equipamentos_autoComplete,
                tela::setEquipamentoSelecionado, tela::adicionaEquipamentoEvent);
    }

    // FechSupPontoUltraActivity (PontoUltra support)
    public static void buscarPorMac(FechSupPontoUltraActivity tela, String macAddress) {
        selecionarEMostrar(tela, macAddress, disponiveis(tela.getEquipamentosAdapter()), R.id.equipamentosSpinner,
                tela::setEquipamentoSelecionado, tela::adicionaEquipamentoEvent);
    }

    // FechSupOutrosActivity (support of other technologies)
    public static void buscarPorMac(FechSupOutrosActivity tela, String macAddress) {
        selecionarEMostrar(tela, macAddress, disponiveis(tela.getEquipamentosAdapter()), R.id.equipamentosSpinner,
                tela::setEquipamentoSelecionado, tela::adicionaEquipamentoEvent);
    }

    // FechTransfEndRadioActivity (radio address transfer)
    public static void buscarPorMac(FechTransfEndRadioActivity tela, String macAddress) {
        selecionarEMostrar(tela, macAddress, disponiveis(tela.getAdapterEquipamentoAutoComplete()), R.id.equipamentosAutoComplete,
                tela::setEquipamentoTecnicoSelecionado, tela::adicionaEquipamentoEvent);
    }

    // FechTransfEndOutrosActivity (address transfer of other technologies, UPGRADE/DOWNGRADE)
    public static void buscarPorMac(FechTransfEndOutrosActivity tela, String macAddress) {
        selecionarEMostrar(tela, macAddress, disponiveis(tela.getAdapterEquipamentoAutoComplete()), R.id.equipamentosAutoComplete,
                tela::setEquipamentoTecnicoSelecionado, tela::adicionaEquipamentoEvent);
    }

    // FechMigraRadioActivity: the equipment found is picked in the equipment field and added
    public static void buscarPorMac(FechMigraRadioActivity tela, String macAddress) {
        escolherNoCampo(tela, macAddress, tela.getAdapterEquipamentoAutoComplete().getEquipamentos(), R.id.verificaEquipamentoNS,
                tela::setEquipamentoTecnicoSelecionado, tela::adicionaEquipamentoEvent);
    }

    // FechMigraFibraActivity: the equipment found is picked in the equipment field and added
    public static void buscarPorMac(FechMigraFibraActivity tela, String macAddress) {
        escolherNoCampo(tela, macAddress, tela.getAdapterEquipamentoAutoComplete().getEquipamentos(), R.id.equipamentosSpinner,
                tela::setEquipamentoTecnicoSelecionado, tela::adicionaEquipamentoEvent);
    }

    // FechMigraTelefoneActivity: the equipment found is picked in the field and added, as by hand
    public static void buscarPorMac(FechMigraTelefoneActivity tela, String macAddress) {
        escolherNoCampo(tela, macAddress, tela.getAdapterEquipamentoTecnico().getEquipamentos(), R.id.equipamentosAutoComplete,
                tela::setEquipamentoTecnicoSelecionado, tela::adicionaEquipamentoEvent);
    }

    // FechMigraOutrosActivity: the equipment found is picked in the field and added, as by hand
    public static void buscarPorMac(FechMigraOutrosActivity tela, String macAddress) {
        escolherNoCampo(tela, macAddress, tela.getAutoCompleteAdapter().getEquipamentos(), R.id.equipamentosAutoComplete,
                tela::setEquipamentoSelecionado, tela::adicionaEquipamentoEvent);
    }

    // FechSupInterligActivity: the equipment found is moved as if picked in the equipment field
    public static void buscarPorMac(FechSupInterligActivity tela, String macAddress) {
        escolherNoCampo(tela, macAddress, tela.getEquipamentosAdapter().getEquipamentos(), R.id.equipamentosAutoComplete,
                tela::setEquipamentoSelecionado, tela::adicionaEquipamentoEvent);
    }

    // FechSupFibraActivity: the equipment found is moved as if picked in the equipment field
    public static void buscarPorMac(FechSupFibraActivity tela, String macAddress) {
        escolherNoCampo(tela, macAddress, tela.getEquipamentosAdapter().getEquipamentos(), R.id.equipamentosSpinner,
                tela::setEquipamentoSelecionado, tela::adicionaEquipamentoEvent);
    }

    // FechSupRadioActivity: the equipment found is moved as if picked in the equipment field
    public static void buscarPorMac(FechSupRadioActivity tela, String macAddress) {
        escolherNoCampo(tela, macAddress, tela.getEquipamentoTecnicoAdapter().getEquipamentos(), R.id.equipamentosAutoComplete,
                tela::setEquipamentoTecnicoSelecionado, tela::adicionaEquipamentoEvent);
    }

    // FechSupTelefoneActivity: the equipment found is moved as if picked in the equipment field
    public static void buscarPorMac(FechSupTelefoneActivity tela, String macAddress) {
        escolherNoCampo(tela, macAddress, tela.getAdapterEquipamentoAutoComplete().getEquipamentos(), R.id.equipamentosSpinner,
                tela::setEquipamentoTecnicoSelecionado, tela::adicionaEquipamentoEvent);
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
        escolherNoCampo(tela, macAddress, tela.getAdapterEquipamentos().getEquipamentos(), R.id.equipamentosAutoComplete,
                tela::setEquipamentoSelecionado, tela::adicionaEquipamentoEvent);
    }

    // FechInstTelefoneActivity: the equipment found is moved as if picked in the equipment field
    public static void buscarPorMac(FechInstTelefoneActivity tela, String macAddress) {
        escolherNoCampo(tela, macAddress, tela.getAdapterEquipamentos().getEquipamentos(), R.id.eqpamentosAutoComplete,
                tela::setEquipamentoPendente, tela::adicionaEquipamentoEvent);
    }

    // FechInstInterligActivity: the equipment found is moved as if picked in the equipment field
    public static void buscarPorMac(FechInstInterligActivity tela, String macAddress) {
        escolherNoCampo(tela, macAddress, tela.getEquipamentosAdapter().getEquipamentos(), R.id.equipamentosAutoComplete,
                tela::setEquipamentoSelecionado, tela::adicionaEquipamentoEvent);
    }

    // FechInstLocaActivity
    public static void buscarPorMac(FechInstLocaActivity tela, String macAddress) {
        escolherNoCampo(tela, macAddress, doCampo(tela, R.id.equipamentosAutoComplete), R.id.equipamentosAutoComplete,
                tela::setEquipamentoSelecionado, tela::adicionaEquipamentoEvent);
    }

    // FechInstPontoUltraActivity
    public static void buscarPorMac(FechInstPontoUltraActivity tela, String macAddress) {
        escolherNoCampo(tela, macAddress, doCampo(tela, R.id.equipamentosAutoComplete), R.id.equipamentosAutoComplete,
                tela::setEquipamentoClienteSelecionado, tela::adicionaEquipamentoEvent);
    }

    // FechInstOutrosActivity
    public static void buscarPorMac(FechInstOutrosActivity tela, String macAddress) {
        escolherNoCampo(tela, macAddress, doCampo(tela, R.id.equipamentosAutoComplete), R.id.equipamentosAutoComplete,
                tela::setEquipamentoSelecionado, tela::adicionaEquipamentoEvent);
    }

    // FechTransfEndFibraActivity: the equipment found is moved as if picked in the equipment field
    public static void buscarPorMac(FechTransfEndFibraActivity tela, String macAddress) {
        escolherNoCampo(tela, macAddress, tela.getAdapterEquipamentosTecnico().getEquipamentos(), R.id.equipamentosSpinner,
                tela::setEquipamentoSelecionado, tela::adicionaEquipamentoEvent);
    }

    // FechTransfEndTelefoneActivity: the equipment found is moved as if picked in the equipment field
    public static void buscarPorMac(FechTransfEndTelefoneActivity tela, String macAddress) {
        escolherNoCampo(tela, macAddress, tela.getAdapterEquipamentoTecnico().getEquipamentos(), R.id.equipamentosAutoComplete,
                tela::setEquipamentoTecnicoSelecionado, tela::adicionaEquipamentoEvent);
    }

    /** Twelve hexadecimal digits, with or without separators (":", "-", "." or blanks). */
    public static boolean isMacValido(String mac) {
        return normalizar(mac).matches("[0-9A-F]{12}");
    }

    /**
     * How most screens take the equipment found: as if picked by hand, their field shows it
     * (without opening its suggestions), then the screen selects it and adds it.
     */
    private static void escolherNoCampo(Activity tela, String macAddress, List<Equipamento> disponiveis, int campo,
                                        Consumer<Equipamento> selecionar, Runnable adicionar) {
        buscarPorMac(tela, macAddress, disponiveis, equipamento -> {
            ((AutoCompleteTextView) tela.findViewById(campo)).setText(equipamento.toString(), false);
            selecionar.accept(equipamento);
            adicionar.run();
        });
    }

    /**
     * How the other screens take it: the screen selects it first, then its field shows it (the
     * plain setText, which filters the suggestions as typing does) and the screen adds it.
     */
    private static void selecionarEMostrar(Activity tela, String macAddress, List<Equipamento> disponiveis, int campo,
                                           Consumer<Equipamento> selecionar, Runnable adicionar) {
        buscarPorMac(tela, macAddress, disponiveis, equipamento -> {
            selecionar.accept(equipamento);
            ((TextView) tela.findViewById(campo)).setText(equipamento.toString());
            adicionar.run();
        });
    }

    /** The equipment the screen's field still offers (none before the stock has loaded). */
    private static List<Equipamento> disponiveis(EquipamentosAutoCompleteAdapter adapter) {
        return adapter == null ? new ArrayList<>() : adapter.getEquipamentos();
    }

    /** The equipment offered by the adapter of the field with that id. */
    private static List<Equipamento> doCampo(Activity tela, int campo) {
        AutoCompleteTextView autoComplete = tela.findViewById(campo);
        return ((EquipamentosAutoCompleteAdapter) autoComplete.getAdapter()).getEquipamentos();
    }

    private static String normalizar(String mac) {
        return mac == null ? "" : mac.toUpperCase(Locale.ROOT).replaceAll("[:\\-\\s.]", "");
    }

    private static void avisar(Activity activity, String mensagem) {
        Functions.alertInfor(activity.findViewById(android.R.id.content), mensagem);
    }
}

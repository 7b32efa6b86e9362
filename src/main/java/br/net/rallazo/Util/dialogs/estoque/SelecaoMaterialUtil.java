/*
 * Shows a dialog in which the technician picks one material from the local store and types how
 * much of it a closing uses. The shared method checks that amount against the stock held less what
 * the screen's list already moves of that material. It then appends the material to that list and
 * refreshes the screen's RecyclerView. Every screen overload only fetches that screen's
 * moved-materials list and its list view and calls the shared method, so all screens follow one
 * rule. The spinner reads MaterialDao.listar() once when the dialog opens, so the store must
 * already be filled.
 */
package br.net.rallazo.Util.dialogs.estoque;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import br.net.rallazo.Activity.Fechamento.Migracao.Fibra.FechMigraFibraActivity;
import br.net.rallazo.Activity.Fechamento.Migracao.Radio.FechMigraRadioActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Locacao.FechSupLocaActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Outros.FechSupOutrosActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.PontoUltra.FechSupPontoUltraActivity;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Outros.FechTransfEndOutrosActivity;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Radio.FechTransfEndRadioActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Fibra.FechInstFibraActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Interligacao.FechInstInterligActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Radio.FechInstRadioActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Telefone.FechInstTelefoneActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Locacao.FechInstLocaActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Outros.FechInstOutrosActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.PontoUltra.FechInstPontoUltraActivity;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Fibra.FechTransfEndFibraActivity;
import br.net.rallazo.Activity.Fechamento.TransferenciaEndereco.Telefone.FechTransfEndTelefoneActivity;
import br.net.rallazo.Class.Estoque.Material.Material;
import br.net.rallazo.Util.Functions;
import br.net.rallazo.repository.estoque.MaterialDao;
import br.net.rallazo.viareal.R;
import br.net.rallazo.Activity.Fechamento.Migracao.Outros.FechMigraOutrosActivity;
import br.net.rallazo.Activity.Fechamento.Migracao.Telefonia.FechMigraTelefoneActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Interligacao.FechSupInterligActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Fibra.FechSupFibraActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Radio.FechSupRadioActivity;
import br.net.rallazo.Activity.Fechamento.Suporte.Telefone.FechSupTelefoneActivity;

/**
 * The material movement: the technician picks a material of the stock (MaterialDao, refreshed
 * from the server before) and the quantity used, which with what the screen already moves of it
 * may not exceed what the stock holds. The material joins the screen's list of moved materials
 * with that quantity.
 */
public final class SelecaoMaterialUtil {
    private SelecaoMaterialUtil() {
    }

    /**
     * movidos is the screen's own list and is changed in place. lista only gets a refresh, so its
     * adapter has to be one that reads movidos. The dialog is returned already shown so a caller
     * can hold or dismiss it.
     */
    public static Dialog abrirSelecaoMaterial(Activity activity, List<Material> movidos, RecyclerView lista) {
        // Inflated with a null parent because Dialog.setContentView attaches it. The layout has to
        // hold the spinner, the quantity field and both buttons, since each findViewById result is
        // used without a check.
        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_selecao_material, null);
        Spinner materiais = layout.findViewById(R.id.material);
        EditText quantidade = layout.findViewById(R.id.quantidade);
        // The spinner lists what the store holds at this moment, each Material shown through its
        // toString. A store refreshed later does not reach a dialog that is already open.
        ArrayAdapter<Material> adapter = new ArrayAdapter<>(activity, R.layout.layout_item_simples_spinner, MaterialDao.listar());
        adapter.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        materiais.setAdapter(adapter);
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(layout);
        // Cancel closes the dialog without touching movidos or the list view.
        layout.findViewById(R.id.cancelar).setOnClickListener(v -> dialog.dismiss());
        layout.findViewById(R.id.adicionar).setOnClickListener(v -> {
            // With an empty store the spinner has no selection and getSelectedItem returns null.
            // The dialog then closes without adding anything and without a warning.
            Material estoque = (Material) materiais.getSelectedItem();
            if (estoque == null) {
                dialog.dismiss();
                return;
            }
            // Null when the field does not hold a number; lerQuantidade shows the forms it
            // accepts.
            Double usada = lerQuantidade(quantidade.getText().toString());
            // what this closing already moves of the same material comes out of the stock held
            double disponivel = estoque.getQuantidadeMaterial();
            // Sums every earlier entry with the same material code. Example: the store holds 10 of
            // a code and the list already moves 3 and 2 of it, so disponivel is 5. Typing 5 is
            // accepted; typing 5,5 or 0 is refused.
            for (Material movido : movidos) {
                if (estoque.getCodMaterial().equals(movido.getCodMaterial())) {
                    disponivel -= movido.getQuantidadeMaterial();
                }
            }
            // A refused amount leaves the dialog open and reports the limit, formatted into the
            // string resource from disponivel, so the technician can correct it. An empty or
            // non-numeric field, zero or a negative value is refused the same way.
            if (usada == null || usada <= 0 || usada > disponivel) {
                Functions.alertInfor(layout, activity.getString(R.string.quantidade_invalida, disponivel));
                return;
            }
            // a copy read from the store: the quantity becomes the one used, the stock is untouched
            estoque.setQuantidadeMaterial(usada);
            movidos.add(estoque);
            // The list view may have no adapter yet. The material still joins movidos; only the
            // refresh is skipped.
            if (lista.getAdapter() != null) {
                lista.getAdapter().notifyDataSetChanged();
            }
            // The dialog closes only after a successful add, so a refused amount never discards
            // what was typed.
            dialog.dismiss();
        });
        dialog.show();
        return dialog;
    }

    // FechSupLocaActivity (rental support)
    public static void abrirSelecaoMaterial(FechSupLocaActivity tela, String filialSapTecnico) {
        // Passes this screen's getMateriais list, which the shared method appends to, and
        // getMateriaisLista for the refresh. The dialog the shared method returns is not handed
        // back to the screen.
        abrirSelecaoMaterial(tela, tela.getMateriais(), tela.getMateriaisLista());
    }

    // FechSupPontoUltraActivity (PontoUltra support)
    public static void abrirSelecaoMaterial(FechSupPontoUltraActivity tela, String filialSapTecnico) {
        abrirSelecaoMaterial(tela, tela.getMateriaisSelecionados(), tela.getMateriaisLista());
    }

    // FechSupOutrosActivity (support of other technologies)
    public static void abrirSelecaoMaterial(FechSupOutrosActivity tela, String filialSapTecnico) {
        // This screen's list view comes from getListaMateriais, not getMateriaisLista.
        abrirSelecaoMaterial(tela, tela.getMateriaisSelecionados(), tela.getListaMateriais());
    }

    // FechTransfEndRadioActivity (radio address transfer)
    public static void abrirSelecaoMaterial(FechTransfEndRadioActivity tela, String filialSapTecnico) {
        abrirSelecaoMaterial(tela, tela.getMateriaisMovidos(), tela.getMateriaisLista());
    }

    // FechTransfEndOutrosActivity (address transfer of other technologies, UPGRADE/DOWNGRADE)
    public static void abrirSelecaoMaterial(FechTransfEndOutrosActivity tela, String filialSapTecnico) {
        abrirSelecaoMaterial(tela, tela.getMateriaisMovidos(), tela.getMateriaisLista());
    }

    // FechMigraRadioActivity
    public static Dialog abrirSelecaoMaterial(FechMigraRadioActivity tela, String filialSapTecnico) {
        // Unlike the void overloads, this one returns the dialog so the screen can keep a handle
        // on it.
        return abrirSelecaoMaterial(tela, tela.getMateriaisMovidos(), tela.getMateriaisLista());
    }

    // FechMigraFibraActivity
    public static Dialog abrirSelecaoMaterial(FechMigraFibraActivity tela, String filialSapTecnico) {
        return abrirSelecaoMaterial(tela, tela.getMateriaisMovidos(), tela.getMateriaisLista());
    }

    // FechMigraTelefoneActivity
    public static Dialog abrirSelecaoMaterial(FechMigraTelefoneActivity tela, String filialSapTecnico) {
        return abrirSelecaoMaterial(tela, tela.getMateriais(), tela.getMateriaisLista());
    }

    // FechMigraOutrosActivity
    public static Dialog abrirSelecaoMaterial(FechMigraOutrosActivity tela, String filialSapTecnico) {
        return abrirSelecaoMaterial(tela, tela.getMateriais(), tela.getMateriaisLista());
    }

    // FechSupInterligActivity: the material joins the screen's moved materials
    public static Dialog abrirSelecaoMaterial(FechSupInterligActivity tela, String filialSapTecnico) {
        return abrirSelecaoMaterial(tela, tela.getMateriaisSelecionados(), tela.getMateriaisLista());
    }

    // FechSupFibraActivity: the material joins the screen's moved materials
    public static Dialog abrirSelecaoMaterial(FechSupFibraActivity tela, String filialSapTecnico) {
        return abrirSelecaoMaterial(tela, tela.getMateriaisSelecionados(), tela.getMateriaisLista());
    }

    // FechSupRadioActivity
    public static void abrirSelecaoMaterial(FechSupRadioActivity tela, String filialSapTecnico) {
        abrirSelecaoMaterial(tela, tela.getMateriaisSelecionados(), tela.getMateriaisLista());
    }

    // FechSupTelefoneActivity
    public static void abrirSelecaoMaterial(FechSupTelefoneActivity tela, String filialSapTecnico) {
        abrirSelecaoMaterial(tela, tela.getMateriais(), tela.getMateriaisLista());
    }

    // FechInstFibraActivity: the stock read is the technician's whole stock (MaterialDao).
    public static Dialog abrirSelecaoMaterial(FechInstFibraActivity tela, String filialSapTecnico) {
        return abrirSelecaoMaterial(tela, tela.getMateriais(), tela.getMateriaisLista());
    }

    // FechInstRadioActivity
    public static void abrirSelecaoMaterial(FechInstRadioActivity tela, String filialSapTecnico) {
        abrirSelecaoMaterial(tela, tela.getMateriais(), tela.getMateriaisLista());
    }

    // FechInstTelefoneActivity
    public static void abrirSelecaoMaterial(FechInstTelefoneActivity tela, String filialSapTecnico) {
        abrirSelecaoMaterial(tela, tela.getMateriaisSelecionados(), tela.getMateriaisLista());
    }

    // FechInstInterligActivity
    public static void abrirSelecaoMaterial(FechInstInterligActivity tela, String filialSapTecnico) {
        abrirSelecaoMaterial(tela, tela.getMateriaisSelecionados(), tela.getMateriaisLista());
    }

    // FechInstLocaActivity
    public static void abrirSelecaoMaterial(FechInstLocaActivity tela, String filialSapTecnico) {
        abrirSelecaoMaterial(tela, tela.getMateriais(), tela.getMateriaisLista());
    }

    // FechInstPontoUltraActivity
    public static void abrirSelecaoMaterial(FechInstPontoUltraActivity tela, String filialSapTecnico) {
        abrirSelecaoMaterial(tela, tela.getMateriaisMovidos(), tela.getMateriaisLista());
    }

    // FechInstOutrosActivity
    public static void abrirSelecaoMaterial(FechInstOutrosActivity tela, String filialSapTecnico) {
        // This screen's list view comes from getRecyclerMateriais.
        abrirSelecaoMaterial(tela, tela.getMateriais(), tela.getRecyclerMateriais());
    }

    // FechTransfEndFibraActivity
    public static void abrirSelecaoMaterial(FechTransfEndFibraActivity tela, String filialSapTecnico) {
        abrirSelecaoMaterial(tela, tela.getMateriaisMovidos(), tela.getMateriaisLista());
    }

    // FechTransfEndTelefoneActivity
    public static void abrirSelecaoMaterial(FechTransfEndTelefoneActivity tela, String filialSapTecnico) {
        // This screen's moved list is getMateriaisMovimentados and its list view is
        // getListaMateriais.
        abrirSelecaoMaterial(tela, tela.getMateriaisMovimentados(), tela.getListaMateriais());
    }

    /**
     * Trims the text and turns a decimal comma into a point before parsing, so "1,5" and " 1.5 "
     * both give 1.5. Text that Double.valueOf rejects gives null instead of an exception, for
     * example an empty field, or "1.000,5", which becomes "1.000.5".
     */
    private static Double lerQuantidade(String texto) {
        try {
            return Double.valueOf(texto.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

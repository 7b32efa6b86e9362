package br.net.rallazo.Util.dialogs.estoque;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import br.net.rallazo.Activity.Fechamento.Instalacao.Locacao.FechInstLocaActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.Outros.FechInstOutrosActivity;
import br.net.rallazo.Activity.Fechamento.Instalacao.PontoUltra.FechInstPontoUltraActivity;
import br.net.rallazo.Class.Estoque.Material.Material;
import br.net.rallazo.Util.Functions;
import br.net.rallazo.repository.estoque.MaterialDao;
import br.net.rallazo.viareal.R;

/**
 * The material movement: the technician picks a material of the stock (MaterialDao, refreshed
 * from the server before) and the quantity used, which may not exceed what the stock holds. The
 * material joins the screen's list of moved materials with that quantity.
 */
public final class SelecaoMaterialUtil {
    private SelecaoMaterialUtil() {
    }

    public static Dialog abrirSelecaoMaterial(Activity activity, List<Material> movidos, RecyclerView lista) {
        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_selecao_material, null);
        Spinner materiais = layout.findViewById(R.id.material);
        EditText quantidade = layout.findViewById(R.id.quantidade);
        ArrayAdapter<Material> adapter = new ArrayAdapter<>(activity, R.layout.layout_item_simples_spinner, MaterialDao.listar());
        adapter.setDropDownViewResource(R.layout.layout_item_simples_spinner);
        materiais.setAdapter(adapter);
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(layout);
        layout.findViewById(R.id.cancelar).setOnClickListener(v -> dialog.dismiss());
        layout.findViewById(R.id.adicionar).setOnClickListener(v -> {
            Material estoque = (Material) materiais.getSelectedItem();
            if (estoque == null) {
                dialog.dismiss();
                return;
            }
            Double usada = lerQuantidade(quantidade.getText().toString());
            if (usada == null || usada <= 0 || usada > estoque.getQuantidadeMaterial()) {
                Functions.alertInfor(layout, activity.getString(R.string.quantidade_invalida, estoque.getQuantidadeMaterial()));
                return;
            }
            // a copy read from the store: the quantity becomes the one used, the stock is untouched
            estoque.setQuantidadeMaterial(usada);
            movidos.add(estoque);
            if (lista.getAdapter() != null) {
                lista.getAdapter().notifyDataSetChanged();
            }
            dialog.dismiss();
        });
        dialog.show();
        return dialog;
    }

    private static Double lerQuantidade(String texto) {
        try {
            return Double.valueOf(texto.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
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
        abrirSelecaoMaterial(tela, tela.getMateriais(), tela.getRecyclerMateriais());
    }
}

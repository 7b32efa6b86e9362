/*
 * Runs the dialog helpers directly in a bare AppCompatActivity: MAC lookup, signature capture and
 * material quantity. Each helper hands its result to a callback that appends to a list, so an
 * empty list means the input was refused. The material tests seed MaterialDao first and idle the
 * main looper after opening the dialog, so the stock is listed before a quantity is typed.
 */
package br.net.rallazo.Util.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;
import br.net.rallazo.Class.Estoque.Material.Material;
import br.net.rallazo.Util.dialogs.assinatura.AssinaturaHelper;
import br.net.rallazo.Util.dialogs.estoque.MacAddressHelper;
import br.net.rallazo.Util.dialogs.estoque.SelecaoMaterialUtil;
import br.net.rallazo.repository.estoque.MaterialDao;
import br.net.rallazo.viareal.R;

/** The dialog helpers' own checks: the MAC, the signature, the quantity of material. */
@RunWith(RobolectricTestRunner.class)
public class DialogosTest {
    private static final Gson GSON = new Gson();
    private AppCompatActivity tela;

    @Before
    public void abrirTela() {
        tela = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void macMalFormadoERecusadoEOValidoEncontraOEquipamento() {
        // The equipment's MAC is stored with colons and uppercase letters.
        Equipamento onu = GSON.fromJson("{codProduto: 1, mac: 'AA:BB:CC:DD:EE:01'}", Equipamento.class);
        List<Equipamento> achados = new ArrayList<>();

        // Refused inputs: eleven hex digits, non-hex "ZZ", and a well-formed MAC that matches no
        // equipment. Lowercase with dashes is then accepted and finds the equipment, so the
        // comparison ignores case and separators.
        MacAddressHelper.buscarPorMac(tela, "AABBCCDDEE0", Arrays.asList(onu), achados::add);
        MacAddressHelper.buscarPorMac(tela, "AABBCCDDEEZZ", Arrays.asList(onu), achados::add);
        MacAddressHelper.buscarPorMac(tela, "AABBCCDDEE02", Arrays.asList(onu), achados::add);
        assertTrue(achados.isEmpty());

        MacAddressHelper.buscarPorMac(tela, "aa-bb-cc-dd-ee-01", Arrays.asList(onu), achados::add);
        assertEquals(Arrays.asList(onu), achados);
    }

    @Test
    public void assinaturaVaziaERecusadaEAFeitaVaiParaUmArquivo() {
        List<File> assinaturas = new ArrayList<>();
        // The order code 4711 becomes part of the signature file's name.
        Dialog dialogo = AssinaturaHelper.solicitarAssinatura(tela, 4711L, assinaturas::add);
        View confirmar = dialogo.findViewById(R.id.confirmar);

        // Confirming an untouched board neither calls back nor closes the dialog.
        confirmar.performClick();
        assertTrue(assinaturas.isEmpty());
        assertTrue(dialogo.isShowing());

        View quadro = ((FrameLayout) dialogo.findViewById(R.id.areaAssinatura)).getChildAt(0);
        // The board is given a size before the touch events, because without layout it has no area
        // to draw on. A down and a move then draw one stroke.
        quadro.layout(0, 0, 300, 120);
        long agora = SystemClock.uptimeMillis();
        quadro.dispatchTouchEvent(MotionEvent.obtain(agora, agora, MotionEvent.ACTION_DOWN, 10, 10, 0));
        quadro.dispatchTouchEvent(MotionEvent.obtain(agora, agora + 10, MotionEvent.ACTION_MOVE, 200, 90, 0));
        confirmar.performClick();

        assertEquals(1, assinaturas.size());
        File arquivo = assinaturas.get(0);
        // The file handed over exists and has content, and the dialog closes after confirming.
        assertTrue(arquivo.isFile() && arquivo.length() > 0);
        assertTrue(arquivo.getName().startsWith("ASSINATURA_4711_"));
        assertFalse(dialogo.isShowing());
    }

    @Test
    public void materialSoEntraComQuantidadeQueOEstoqueTem() {
        // Seeds stock of 10 units of material 5 before the dialog lists it.
        MaterialDao.salvar(Arrays.asList(GSON.fromJson("{codMaterial: 5, descricao: Cabo, quantidadeMaterial: 10}", Material.class)));
        List<Material> movidos = new ArrayList<>();
        Dialog dialogo = SelecaoMaterialUtil.abrirSelecaoMaterial(tela, movidos, new RecyclerView(tela));
        ShadowLooper.idleMainLooper();
        EditText quantidade = dialogo.findViewById(R.id.quantidade);

        // 12 exceeds the stock of 10 and is refused. "2,5" with a comma is read as 2.5. The stored
        // stock stays 10, so choosing material does not deduct from it.
        quantidade.setText("12");
        dialogo.findViewById(R.id.adicionar).performClick();
        assertTrue(movidos.isEmpty());

        quantidade.setText("2,5");
        dialogo.findViewById(R.id.adicionar).performClick();
        assertEquals(1, movidos.size());
        assertEquals(Long.valueOf(5), movidos.get(0).getCodMaterial());
        assertEquals(2.5, movidos.get(0).getQuantidadeMaterial(), 0.0);
        assertEquals(10.0, MaterialDao.listar().get(0).getQuantidadeMaterial(), 0.0);
    }

    @Test
    public void materialJaMovidoContaContraOEstoque() {
        MaterialDao.salvar(Arrays.asList(GSON.fromJson("{codMaterial: 5, descricao: Cabo, quantidadeMaterial: 10}", Material.class)));
        List<Material> movidos = new ArrayList<>();
        // Three openings share movidos. 6 fits the 10 in stock. The next 6 would total 12 and is
        // refused. 4 brings the total to exactly 10 and is accepted, leaving two entries.
        for (String usada : new String[]{"6", "6", "4"}) {
            Dialog dialogo = SelecaoMaterialUtil.abrirSelecaoMaterial(tela, movidos, new RecyclerView(tela));
            ShadowLooper.idleMainLooper();
            ((EditText) dialogo.findViewById(R.id.quantidade)).setText(usada);
            dialogo.findViewById(R.id.adicionar).performClick();
        }
        assertEquals(2, movidos.size());
        assertEquals(4.0, movidos.get(1).getQuantidadeMaterial(), 0.0);
    }
}

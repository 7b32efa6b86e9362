package br.net.rallazo.Activity.Fechamento.Suporte;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import org.robolectric.android.controller.ActivityController;

import br.net.rallazo.Activity.Fechamento.JornadaFechamento;

/**
 * The support screens of rental, PontoUltra and others, walked by their views' id names: the rental
 * screen names them in snake case, the others as the fibre support binding does, so each step gives
 * the id under both names. The solved closing with every movement is one walk on the three.
 */
public abstract class JornadaSuporte extends JornadaFechamento {

    /** Opens the first order of that type once the screen has the technician's stock as well. */
    protected static <T extends Activity> ActivityController<T> abrirComEstoque(String tipoServico, Class<T> classe) throws Exception {
        ActivityController<T> controle = abrir(tipoServico, classe);
        aguardar(() -> ((AutoCompleteTextView) v(controle.get(), "equipamentosSpinner", "equipamentos_autoComplete")).getAdapter() != null);
        return controle;
    }

    /** The view of the first of these id names the screen has. */
    protected static View v(Activity tela, String... nomes) {
        for (String nome : nomes) {
            int id = tela.getResources().getIdentifier(nome, "id", tela.getPackageName());
            View view = id == 0 ? null : tela.findViewById(id);
            if (view != null) {
                return view;
            }
        }
        throw new AssertionError("sem a view " + String.join("/", nomes));
    }

    protected static void clicar(Activity tela, String... nomes) {
        clicar(v(tela, nomes));
    }

    protected static boolean visivel(Activity tela, String... nomes) {
        return v(tela, nomes).getVisibility() == View.VISIBLE;
    }

    protected static void responderSim(Activity tela, String sim, String... avancar) {
        ((RadioButton) v(tela, sim)).setChecked(true);
        clicar(tela, avancar);
    }

    /** A photo of that type from the gallery, which shows beside the add button; then the image step advanced (the photos are sent). */
    protected static void anexarImagemEAvancar(Activity tela, String tipo) throws Exception {
        anexarDaGaleria(tela, v(tela, "addImageDocumento", "add_image_documento"), tipo);
        assertEquals(2, ((ViewGroup) v(tela, "gridDocumentos", "gridImagens")).getChildCount());
        clicar(tela, "avancarImagem", "avancar_imagem");
    }

    /** Ticks the first service offered for charging. */
    protected static void cobrarServico(Activity tela) {
        clicar(tela, "adicionarServico", "adicionar_servico");
        escolher(0);
        confirmar();
    }

    /** Confirms the preview (the closing is then put together). */
    protected static void confirmarPreview(Activity tela) {
        clicar(tela, "avancarPreviewFechamento", "avancar_preview_fechamento");
        confirmar();
    }

    /**
     * A solved support closing with every movement: photo, the technician's equipment, a material,
     * the customer's equipment, the sold item's serial, the observation, the preview, the signature
     * and the send. Answers the closing the stand-in recorded.
     */
    protected JsonObject fecharSolucionado(Activity tela) throws Exception {
        clicar(tela, "avancarDadosMapeamento", "avancar_dados_mapeamento");
        anexarImagemEAvancar(tela, "PADRAO");
        aguardar(() -> visivel(tela, "temMovimentacaoEquipamento", "tem_movimentacao_equip_card"));

        AutoCompleteTextView campo = (AutoCompleteTextView) v(tela, "equipamentosSpinner", "equipamentos_autoComplete");
        Object sugestoes = campo.getAdapter();
        responderSim(tela, "simMov", "avancarTemMovimentacao", "avancar_tem_movimentacao");
        aguardar(() -> campo.getAdapter() != sugestoes);
        escolherEquipamento(campo, 9007L);
        clicar(tela, "avancarEquipamento", "avancar_equipamento");

        responderSim(tela, "simMovMaterial", "avancarTemMovimentacaoMaterial", "avancar_tem_movimentacao_material");
        View material = v(tela, "movimentaMaterial", "selecionar_material");
        aguardar(material::isShown);
        escolherMaterial(material, "3");
        clicar(tela, "avancarMaterial", "avancar_material");

        responderSim(tela, "simMovEquiCliente", "avancarTemMovimentacaoEquiCliente", "avancar_tem_movimentacao_equi_cliente");
        Spinner doCliente = (Spinner) v(tela, "equipamentoCliente", "equipamentos_cliente");
        aguardar(() -> doCliente.getAdapter() != null);
        clicar(tela, "addEquipamentoCliente", "adiciona_equipamento_cliente");
        clicar(tela, "avancarEquipamentoCliente", "avancar_equipamento_cliente");

        // the closing type's services sell an item: its serial comes next
        ((EditText) v(tela, "serialMacFechamentoInsCon", "serial_mac_fech_ins_con")).setText("SN-VENDIDO-1");
        clicar(tela, "avancarSerialMacFechamento", "avancar_serial_mac_fechamento");
        clicar(tela, "avancarObservacaoFechamento", "avancar_observacao_fechamento");
        confirmarPreview(tela);
        assinar();
        clicar(tela, "finalizarAtendimento", "finalizar_atendimento");
        aguardar(() -> servidor.getEstado().registros("assinaturas").size() == 1 && visivel(tela, "previewFechamento", "preview_fechamento_card"));
        clicar(tela, "avancarPreviewFechamento", "avancar_preview_fechamento");
        aguardar(() -> visivel(tela, "visualizarOSAssinada", "visualizar_os_assinada_card"));
        return servidor.getEstado().registros("fechamentos").get(0).getAsJsonObject();
    }
}

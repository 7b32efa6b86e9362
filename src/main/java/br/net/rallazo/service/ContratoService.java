/*
 * Fetches a customer's contract equipment from the server and hands the list to the closing screen
 * that asked for it. Each per-screen overload wraps that screen's list callback, and optionally a
 * view for failure messages, in a Retorno built by equipamentosCliente. It then calls one of the
 * two public fetchers. Both fetchers end in buscar, which gets a token through Conexao.comToken,
 * builds the Retrofit client and enqueues the GET. A received list goes to Conexao.concluir with
 * the same Retorno. When that Retorno gets falha, the screen's callback still receives an empty
 * list, and a message is shown only if a view was supplied.
 */
package br.net.rallazo.service;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import br.net.rallazo.Activity.Fechamento.Migracao.Fibra.FechMigraFibraActivity;
import br.net.rallazo.Activity.Fechamento.Migracao.Outros.FechMigraOutrosActivity;
import br.net.rallazo.Activity.Fechamento.Migracao.Radio.FechMigraRadioActivity;
import br.net.rallazo.Activity.Fechamento.Migracao.Telefonia.FechMigraTelefoneActivity;
import br.net.rallazo.Activity.Fechamento.Retirada.FechRetiradaActivity;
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
import br.net.rallazo.Class.Estoque.Equipamento.Equipamento;
import br.net.rallazo.Class.Tecnico.Login;
import br.net.rallazo.Util.Functions;
import br.net.rallazo.Util.dialogs.Escolha;
import br.net.rallazo.api.rest.Conexao;
import br.net.rallazo.api.rest.Retorno;
import br.net.rallazo.viareal.R;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

/**
 * A customer's contract equipment, which support, transfer, migration and removal closings take
 * back or move. The screen picks the contract (the old one for UPGRADE_DOWNGRADE); its thin entry
 * point hands the list to the screen (notes/server-surface.md).
 */
public final class ContratoService {
    /**
     * Only static methods follow, so no instance is ever needed.
     */
    private ContratoService() {
    }

    /**
     * A Retrofit proxy of this interface is created anew on every request inside buscar, from
     * whatever Conexao.retrofit() returns at that moment.
     */
    interface Rotas {
        /**
         * The path is relative to the base URL of Conexao.retrofit(). Retrofit leaves out query
         * parameters whose value is null, so a call with codContrato 42 and no customer asks for
         * equipamentos-contrato?codContrato=42 only.
         */
        @GET("equipamentos-contrato")
        Call<List<Equipamento>> buscarEquipamentos(@Header("Authorization") String token,
                                                   @Query("codContrato") Long codContrato, @Query("codCliente") Long codCliente);
    }

    /**
     * Passes null as the customer code, so only the contract code reaches the query string.
     */
    public static void buscarEquipamentosCliente(Long codContrato, Retorno<List<Equipamento>> retorno) {
        buscar(codContrato, null, retorno);
    }

    /** SAP technicians ask by customer and contract. */
    public static void buscarEquipamentosClienteSap(Long codCliente, Long codContrato,
                                                    Retorno<List<Equipamento>> retorno) {
        // The public parameters come customer first, but buscar takes the contract first. Swapping
        // these two Long arguments would still compile and would send each code under the other's
        // name.
        buscar(codContrato, codCliente, retorno);
    }

    /**
     * The request is built and enqueued inside the comToken lambda, so it only goes out once a
     * token is handed over. Every Conexao call here gets null as its first argument and the same
     * retorno.
     */
    private static void buscar(Long codContrato, Long codCliente, Retorno<List<Equipamento>> retorno) {
        // The token is passed as given into the Authorization header; any prefix it needs must
        // already be part of it.
        Conexao.comToken(null, retorno, token -> Conexao.retrofit().create(Rotas.class)
                .buscarEquipamentos(token, codContrato, codCliente)
                .enqueue(new Conexao.Resposta<List<Equipamento>>(null, retorno) {
                    // Runs when Conexao.Resposta decides the response was received.
                    @Override
                    protected void recebida(List<Equipamento> equipamentos) {
                        // The list goes on unchanged; whatever reaches the screen is what the
                        // server returned.
                        Conexao.concluir(null, retorno, equipamentos);
                    }
                }));
    }

    // The screens' entry points follow, one block a screen, each naming its own list callback and,
    // where the screen shows one, the view for a failure's message.

    /** For a screen that shows no message: on failure it gets the empty list alone. */
    private static Retorno<List<Equipamento>> equipamentosCliente(Escolha<List<Equipamento>> carregar) {
        // A null view makes falha skip the alert, so these screens learn of a failure only through
        // the empty list.
        return equipamentosCliente(carregar, null);
    }

    /**
     * The list to the screen's callback, which closes its dialog; on failure an empty list, then the
     * message on the screen's view (avisos; null where the screen shows none).
     */
    private static Retorno<List<Equipamento>> equipamentosCliente(Escolha<List<Equipamento>> carregar, View avisos) {
        // The anonymous Retorno captures carregar and avisos. Its two paths both end by calling
        // carregar once: with the server's list on success, or with an empty list on failure.
        return new Retorno<List<Equipamento>>() {
            @Override
            public void sucesso(List<Equipamento> equipamentos) {
                // The received list is handed over without copying or filtering.
                carregar.escolhido(equipamentos);
            }

            @Override
            public void falha(String mensagem) {
                // A fresh empty list rather than null, so each screen's callback can fill its
                // controls without a null check. The callback runs before the alert is shown.
                carregar.escolhido(new ArrayList<>());
                // avisos is null for screens that pass no view. It is also null when findViewById
                // finds no view with that id, and then no message is shown.
                if (avisos != null) {
                    // The server's failure text is shown as given, anchored on the screen's view.
                    Functions.alertInfor(avisos, mensagem);
                }
            }
        };
    }

    // FechMigraRadioActivity
    public static void buscarEquipamentosCliente(Long codContrato, FechMigraRadioActivity tela) {
        // The radio migration screen passes no view, so a failure shows no message here.
        buscarEquipamentosCliente(codContrato, equipamentosCliente(tela::preencherEquipamentosCliente));
    }

    /**
     * Both SAP codes go to the fetcher in customer-then-contract order. login plays no part in the
     * request.
     */
    public static void buscarEquipamentosClienteSap(FechMigraRadioActivity tela, Login login, Long codCliente,
                                                    Long codContrato) {
        // The same callback as the non-SAP path, so the screen cannot tell which query filled it.
        buscarEquipamentosClienteSap(codCliente, codContrato, equipamentosCliente(tela::preencherEquipamentosCliente));
    }

    // FechMigraFibraActivity
    public static void buscarEquipamentosCliente(Long codContrato, FechMigraFibraActivity tela) {
        // Fiber migration, like radio migration, shows no message on failure.
        buscarEquipamentosCliente(codContrato, equipamentosCliente(tela::preencherEquipamentosCliente));
    }

    public static void buscarEquipamentosClienteSap(FechMigraFibraActivity tela, Login login, Long codCliente,
                                                    Long codContrato) {
        buscarEquipamentosClienteSap(codCliente, codContrato, equipamentosCliente(tela::preencherEquipamentosCliente));
    }

    // FechMigraTelefoneActivity
    public static void buscarEquipamentosCliente(Long codContrato, FechMigraTelefoneActivity tela) {
        // The telephone migration screen anchors failure alerts on its root content view,
        // android.R.id.content, rather than on a drawer.
        buscarEquipamentosCliente(codContrato,
                equipamentosCliente(tela::carregarSpinnerEquipamentosCliente, tela.findViewById(android.R.id.content)));
    }

    /**
     * Each call builds a separate Retorno, so the SAP and non-SAP calls never share one.
     */
    public static void buscarEquipamentosClienteSap(FechMigraTelefoneActivity tela, Login login, Long codCliente,
                                                    Long codContrato) {
        buscarEquipamentosClienteSap(codCliente, codContrato,
                equipamentosCliente(tela::carregarSpinnerEquipamentosCliente, tela.findViewById(android.R.id.content)));
    }

    // FechMigraOutrosActivity
    public static void buscarEquipamentosCliente(Long codContrato, FechMigraOutrosActivity tela) {
        // The other-technology migration screen supplies its drawer through getDrawer instead of a
        // findViewById lookup.
        buscarEquipamentosCliente(codContrato,
                equipamentosCliente(tela::carregarEquipamentosCliente, tela.getDrawer()));
    }

    /**
     * getDrawer is read when this call is made, not when the response arrives.
     */
    public static void buscarEquipamentosClienteSap(FechMigraOutrosActivity tela, Login login, Long codCliente,
                                                    Long codContrato) {
        buscarEquipamentosClienteSap(codCliente, codContrato,
                equipamentosCliente(tela::carregarEquipamentosCliente, tela.getDrawer()));
    }

    // FechSupInterligActivity
    public static void buscarEquipamentosCliente(Long codContrato, FechSupInterligActivity tela) {
        // Interconnection support passes no view, so a failure is silent apart from the empty
        // list.
        buscarEquipamentosCliente(codContrato, equipamentosCliente(tela::carregarEquipamentosCliente));
    }

    /**
     * The SAP path for interconnection support is just as silent on failure.
     */
    public static void buscarEquipamentosClienteSap(FechSupInterligActivity tela, Login login, Long codCliente,
                                                    Long codContrato) {
        buscarEquipamentosClienteSap(codCliente, codContrato, equipamentosCliente(tela::carregarEquipamentosCliente));
    }

    // FechSupFibraActivity
    public static void buscarEquipamentosCliente(Long codContrato, FechSupFibraActivity tela) {
        // Fiber support also shows no message on failure.
        buscarEquipamentosCliente(codContrato, equipamentosCliente(tela::carregarEquipamentosCliente));
    }

    /**
     * The same callback and the same silent failure as the non-SAP call above.
     */
    public static void buscarEquipamentosClienteSap(FechSupFibraActivity tela, Login login, Long codCliente,
                                                    Long codContrato) {
        buscarEquipamentosClienteSap(codCliente, codContrato, equipamentosCliente(tela::carregarEquipamentosCliente));
    }

    // FechSupRadioActivity
    public static void buscarEquipamentosCliente(Long codContrato, FechSupRadioActivity tela) {
        // R.id.drawer is looked up at request time. The view found then is the one used for any
        // later failure message.
        buscarEquipamentosCliente(codContrato,
                equipamentosCliente(tela::carregaEquipamentosCliente, tela.findViewById(R.id.drawer)));
    }

    /**
     * The method reference binds to this screen instance, so the response fills the screen that
     * asked for it.
     */
    public static void buscarEquipamentosClienteSap(FechSupRadioActivity tela, Login login, Long codCliente,
                                                    Long codContrato) {
        buscarEquipamentosClienteSap(codCliente, codContrato,
                equipamentosCliente(tela::carregaEquipamentosCliente, tela.findViewById(R.id.drawer)));
    }

    // FechSupTelefoneActivity
    public static void buscarEquipamentosCliente(Long codContrato, FechSupTelefoneActivity tela) {
        // Telephone support fills its equipment controls through configurarEquipamentosCliente.
        buscarEquipamentosCliente(codContrato,
                equipamentosCliente(tela::configurarEquipamentosCliente, tela.findViewById(R.id.drawer)));
    }

    /**
     * Mirrors the non-SAP call, with the customer and contract codes added.
     */
    public static void buscarEquipamentosClienteSap(FechSupTelefoneActivity tela, Login login, Long codCliente,
                                                    Long codContrato) {
        buscarEquipamentosClienteSap(codCliente, codContrato,
                equipamentosCliente(tela::configurarEquipamentosCliente, tela.findViewById(R.id.drawer)));
    }

    // FechSupLocaActivity (rental support)
    public static void buscarEquipamentosCliente(Long codContrato, FechSupLocaActivity tela) {
        // Rental support uses the drawer to show failure messages.
        buscarEquipamentosCliente(codContrato,
                equipamentosCliente(tela::carregarEquipamentosCliente, tela.findViewById(R.id.drawer)));
    }

    /**
     * The SAP variant keeps the same callback and the same view.
     */
    public static void buscarEquipamentosClienteSap(FechSupLocaActivity tela, Login login, Long codCliente,
                                                    Long codContrato) {
        buscarEquipamentosClienteSap(codCliente, codContrato,
                equipamentosCliente(tela::carregarEquipamentosCliente, tela.findViewById(R.id.drawer)));
    }

    // FechSupPontoUltraActivity (PontoUltra support)
    public static void buscarEquipamentosCliente(Long codContrato, FechSupPontoUltraActivity tela) {
        // PontoUltra support takes the list through onEquipamentosClienteCarregados.
        buscarEquipamentosCliente(codContrato,
                equipamentosCliente(tela::onEquipamentosClienteCarregados, tela.findViewById(R.id.drawer)));
    }

    /**
     * Same callback and message view as the non-SAP overload just above.
     */
    public static void buscarEquipamentosClienteSap(FechSupPontoUltraActivity tela, Login login, Long codCliente,
                                                    Long codContrato) {
        buscarEquipamentosClienteSap(codCliente, codContrato,
                equipamentosCliente(tela::onEquipamentosClienteCarregados, tela.findViewById(R.id.drawer)));
    }

    // FechSupOutrosActivity (support of other technologies)
    public static void buscarEquipamentosCliente(Long codContrato, FechSupOutrosActivity tela) {
        // Other-technology support anchors its alerts on the drawer.
        buscarEquipamentosCliente(codContrato,
                equipamentosCliente(tela::carregarEquipamentosCliente, tela.findViewById(R.id.drawer)));
    }

    /**
     * Only the query parameters differ from the non-SAP path.
     */
    public static void buscarEquipamentosClienteSap(FechSupOutrosActivity tela, Login login, Long codCliente,
                                                    Long codContrato) {
        buscarEquipamentosClienteSap(codCliente, codContrato,
                equipamentosCliente(tela::carregarEquipamentosCliente, tela.findViewById(R.id.drawer)));
    }

    // FechRetiradaActivity (removal)
    public static void buscarEquipamentosCliente(Long codContrato, FechRetiradaActivity tela) {
        // The removal screen receives the contract's equipment through configurarEquipamentos.
        buscarEquipamentosCliente(codContrato,
                equipamentosCliente(tela::configurarEquipamentos, tela.findViewById(R.id.drawer)));
    }

    /**
     * Removal by SAP technicians sends the customer code along with the contract code.
     */
    public static void buscarEquipamentosClienteSap(FechRetiradaActivity tela, Login login, Long codCliente,
                                                    Long codContrato) {
        buscarEquipamentosClienteSap(codCliente, codContrato,
                equipamentosCliente(tela::configurarEquipamentos, tela.findViewById(R.id.drawer)));
    }

    // FechTransfEndRadioActivity (radio address transfer)
    public static void buscarEquipamentosCliente(Long codContrato, FechTransfEndRadioActivity tela) {
        // Radio address transfer fills its equipment through preencherEquipamentosCliente.
        buscarEquipamentosCliente(codContrato,
                equipamentosCliente(tela::preencherEquipamentosCliente, tela.findViewById(R.id.drawer)));
    }

    /**
     * Same callback and message view as the non-SAP radio transfer overload.
     */
    public static void buscarEquipamentosClienteSap(FechTransfEndRadioActivity tela, Login login, Long codCliente,
                                                    Long codContrato) {
        buscarEquipamentosClienteSap(codCliente, codContrato,
                equipamentosCliente(tela::preencherEquipamentosCliente, tela.findViewById(R.id.drawer)));
    }

    // FechTransfEndOutrosActivity (address transfer of other technologies, UPGRADE/DOWNGRADE)
    public static void buscarEquipamentosCliente(Long codContrato, FechTransfEndOutrosActivity tela) {
        // Per the class comment, the screen picks the contract it passes in.
        buscarEquipamentosCliente(codContrato,
                equipamentosCliente(tela::onEquipamentosClienteCarregados, tela.findViewById(R.id.drawer)));
    }

    /**
     * The contract code passed here is the one the screen chose.
     */
    public static void buscarEquipamentosClienteSap(FechTransfEndOutrosActivity tela, Login login, Long codCliente,
                                                    Long codContrato) {
        buscarEquipamentosClienteSap(codCliente, codContrato,
                equipamentosCliente(tela::onEquipamentosClienteCarregados, tela.findViewById(R.id.drawer)));
    }

    // FechTransfEndFibraActivity
    public static void buscarEquipamentosCliente(Long codContrato, FechTransfEndFibraActivity tela) {
        // Fiber address transfer anchors its alerts on the drawer.
        buscarEquipamentosCliente(codContrato,
                equipamentosCliente(tela::carregarEquipamentosCliente, tela.findViewById(R.id.drawer)));
    }

    /**
     * The SAP variant keeps the same callback and view.
     */
    public static void buscarEquipamentosClienteSap(FechTransfEndFibraActivity tela, Login login, Long codCliente,
                                                    Long codContrato) {
        buscarEquipamentosClienteSap(codCliente, codContrato,
                equipamentosCliente(tela::carregarEquipamentosCliente, tela.findViewById(R.id.drawer)));
    }

    // FechTransfEndTelefoneActivity
    public static void buscarEquipamentosCliente(Long codContrato, FechTransfEndTelefoneActivity tela) {
        // Telephone address transfer shows the list through exibirEquipamentosCliente.
        buscarEquipamentosCliente(codContrato,
                equipamentosCliente(tela::exibirEquipamentosCliente, tela.findViewById(R.id.drawer)));
    }

    /**
     * The last SAP overload, built the same way as the others.
     */
    public static void buscarEquipamentosClienteSap(FechTransfEndTelefoneActivity tela, Login login, Long codCliente,
                                                    Long codContrato) {
        // An empty list on failure still reaches exibirEquipamentosCliente before the alert
        // appears.
        buscarEquipamentosClienteSap(codCliente, codContrato,
                equipamentosCliente(tela::exibirEquipamentosCliente, tela.findViewById(R.id.drawer)));
    }
}

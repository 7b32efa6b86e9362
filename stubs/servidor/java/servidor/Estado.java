/*
 * State of the server stand-in (stubs/): everything it knows, held in memory as the JSON read from
 * stubs/servidor/dados.json, with the keys of the app's model (Java field names). It signs
 * technicians in, answers from that data, records what the app sends (images, signatures,
 * activations, box complaints, closings) and moves equipment and materials between a technician's
 * stock and a customer's contract as a closing says. ONU provisioning and a radio's signal would
 * command other machines: here they are answered from the data.
 */
package servidor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class Estado {

    /** A request the server understands but refuses (answered with 422 and the message). */
    static class Recusa extends RuntimeException {
        Recusa(String mensagem) {
            super(mensagem);
        }
    }

    private final JsonObject dados;
    private final JsonObject registros = new JsonObject();
    private final Map<String, JsonObject> tokens = new HashMap<>();

    private Estado(JsonObject dados) {
        this.dados = dados;
    }

    static Estado carregar(Path arquivo) throws IOException {
        return new Estado(JsonParser.parseString(
                new String(Files.readAllBytes(arquivo), StandardCharsets.UTF_8)).getAsJsonObject());
    }

    // Sign-in

    String autenticar(String usuario, String senha) {
        for (JsonObject tecnico : objetos(dados.getAsJsonArray("tecnicos"))) {
            if (Objects.equals(texto(tecnico, "usuario"), usuario) && Objects.equals(texto(tecnico, "senha"), senha)) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, tecnico);
                return token;
            }
        }
        return null;
    }

    JsonObject tecnicoDoToken(String token) {
        return token == null ? null : tokens.get(token.replaceFirst("^Bearer ", ""));
    }

    /** The technician as the app stores it (its Login), without the password. */
    JsonObject semSenha(JsonObject tecnico) {
        JsonObject copia = tecnico.deepCopy();
        copia.remove("senha");
        return copia;
    }

    // Orders, services, boxes, ONU, version

    JsonArray atendimentosAbertos(JsonObject tecnico) {
        JsonArray abertos = new JsonArray();
        for (JsonObject atendimento : objetos(dados.getAsJsonArray("atendimentos"))) {
            if (mesmo(atendimento, tecnico, "codTecnico") && !verdade(atendimento, "fechado")) {
                abertos.add(atendimento);
            }
        }
        return abertos;
    }

    JsonObject servicos(Long codFechamento) {
        JsonObject resposta = new JsonObject();
        JsonElement lista = dados.getAsJsonObject("servicosPorFechamento").get(String.valueOf(codFechamento));
        resposta.add("servicos", lista == null ? new JsonArray() : lista);
        return resposta;
    }

    /** Boxes within raioCaixasMetros of the request's point, nearest first. */
    JsonObject caixasProximas(JsonObject pedido) {
        double latitude = Double.parseDouble(pedido.get("latitude").getAsString());
        double longitude = Double.parseDouble(pedido.get("longitude").getAsString());
        double raio = dados.get("raioCaixasMetros").getAsDouble();
        Map<JsonObject, Double> distancias = new HashMap<>();
        for (JsonObject caixa : objetos(dados.getAsJsonArray("caixas"))) {
            double distancia = distanciaMetros(latitude, longitude,
                    Double.parseDouble(caixa.get("latitude").getAsString()),
                    Double.parseDouble(caixa.get("longitude").getAsString()));
            if (distancia <= raio) {
                distancias.put(caixa, distancia);
            }
        }
        List<JsonObject> proximas = new ArrayList<>(distancias.keySet());
        proximas.sort((a, b) -> Double.compare(distancias.get(a), distancias.get(b)));
        JsonArray caixas = new JsonArray();
        proximas.forEach(caixas::add);
        JsonObject resposta = new JsonObject();
        resposta.add("caixas", caixas);
        return resposta;
    }

    private static double distanciaMetros(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Imports a contract's MAC/PPPoE once; a second import of the same contract is refused. */
    JsonObject importarMacPppoe(JsonObject pedido) {
        JsonObject resposta = new JsonObject();
        JsonElement idContrato = pedido.get("idContrato");
        JsonArray importados = lista("macPppoe");
        if (idContrato == null || idContrato.isJsonNull()) {
            resposta.addProperty("error", "Contrato não informado");
        } else if (importados.contains(idContrato)) {
            resposta.addProperty("error", "MAC PPPoE já importado");
        } else {
            importados.add(idContrato);
            resposta.addProperty("sucesso", "MAC PPPoE importado");
        }
        return resposta;
    }

    JsonElement configuracaoOnu() {
        return dados.get("configuracaoOnu");
    }

    JsonObject modelosOnu(String fornecedor) {
        JsonObject resposta = new JsonObject();
        JsonElement modelos = dados.getAsJsonObject("modelosOnu").get(fornecedor);
        resposta.add("resposta", modelos == null ? new JsonArray() : modelos);
        return resposta;
    }

    /** Provisioning commands an OLT: the stand-in records the request and answers it done. */
    JsonObject provisionar(JsonObject tecnico, JsonObject pedido) {
        pedido.add("codTecnico", tecnico.get("codTecnico"));
        // Nothing reaches an OLT. The request, stamped with the technician's code, is only
        // appended to the provisionamentos record, which tests can read back through registros.
        // The reply below is the same success whatever the request holds.
        registrar("provisionamentos", pedido);
        JsonObject resposta = new JsonObject();
        resposta.addProperty("sucesso", "Equipamento provisionado");
        return resposta;
    }

    JsonElement versao() {
        return dados.get("versao");
    }

    // Stock

    /**
     * The technician's equipment and materials; with a SAP branch (filial) and technology only the
     * equipment of that branch and technology.
     */
    JsonObject estoque(JsonObject tecnico, String filial, String idTecnologia) {
        JsonArray equipamentos = new JsonArray();
        for (JsonObject equipamento : objetos(dados.getAsJsonArray("equipamentos"))) {
            if (mesmo(equipamento, tecnico, "codTecnico")
                    && (filial == null || filial.equals(texto(equipamento, "filial")))
                    && (idTecnologia == null || idTecnologia.equals(texto(equipamento, "idTecnologia")))) {
                equipamentos.add(equipamento);
            }
        }
        JsonArray materiais = new JsonArray();
        for (JsonObject material : objetos(dados.getAsJsonArray("materiais"))) {
            if (mesmo(material, tecnico, "codTecnico")) {
                materiais.add(material);
            }
        }
        JsonObject patrimonio = new JsonObject();
        patrimonio.add("equipamentos", equipamentos);
        patrimonio.add("materiais", materiais);
        return patrimonio;
    }

    /** Equipment installed under a contract (the SAP form also names the customer), or under all of a customer's contracts. */
    JsonArray equipamentosContrato(Long codContrato, String codCliente) {
        JsonArray lista = new JsonArray();
        for (JsonObject equipamento : objetos(dados.getAsJsonArray("equipamentos"))) {
            if (equipamento.has("codContrato") && (codContrato == null || equipamento.get("codContrato").getAsLong() == codContrato)
                    && (codCliente == null || codCliente.equals(texto(equipamento, "codCliente")))
                    && (codContrato != null || codCliente != null)) {
                lista.add(equipamento);
            }
        }
        return lista;
    }

    // What the app sends

    JsonObject receberArquivo(String tipo, JsonObject tecnico, Map<String, String> parametros, int tamanho, String conteudo) {
        if (tamanho == 0) {
            throw new Recusa("Arquivo vazio");
        }
        JsonObject arquivo = new JsonObject();
        parametros.forEach(arquivo::addProperty);
        arquivo.add("codTecnico", tecnico.get("codTecnico"));
        arquivo.addProperty("tamanho", tamanho);
        arquivo.addProperty("conteudo", conteudo);
        return registrar(tipo, arquivo);
    }

    JsonObject registrar(String nome, JsonObject registro) {
        lista(nome).add(registro);
        return registro;
    }

    /**
     * Records a closing: the order's equipment and materials leave the technician's stock for the
     * order's contract, the customer's removed equipment comes back to the technician, and the
     * order is closed. Everything is checked first, so a refused closing changes nothing. An item
     * the technician registered at the customer's (product code 0) is in nobody's stock: it is only
     * recorded with the closing.
     */
    JsonObject fechar(JsonObject tecnico, JsonObject fechamento) {
        JsonObject atendimento = atendimento(tecnico, fechamento.get("codAtendimento").getAsLong());
        if (verdade(atendimento, "fechado")) {
            throw new Recusa("Atendimento já fechado");
        }
        JsonElement contrato = atendimento.get("codContrato");
        JsonElement contratoAntigo = atendimento.get("codContratoAntigo");
        List<JsonObject> instalados = new ArrayList<>();
        for (JsonObject item : itens(fechamento, "movimentacaoEquipamento", "baixaEquipamento")) {
            instalados.add(equipamento(item, e -> mesmo(e, tecnico, "codTecnico"), "do técnico"));
        }
        List<JsonObject> retirados = new ArrayList<>();
        for (JsonObject item : itens(fechamento, "movimentacaoRetirada", "devolucaoEquipamento")) {
            if ("0".equals(texto(item, "codProduto"))) {
                continue;
            }
            retirados.add(equipamento(item, e -> e.has("codContrato")
                    && (e.get("codContrato").equals(contrato) || e.get("codContrato").equals(contratoAntigo)), "do cliente"));
        }
        Map<JsonObject, Double> gastos = new HashMap<>();
        for (JsonObject item : itens(fechamento, "movimentacaoMaterial", "baixaMaterial")) {
            JsonObject material = material(tecnico, item);
            double quantidade = quantidade(item) + gastos.getOrDefault(material, 0d);
            if (quantidade > quantidade(material)) {
                throw new Recusa("Quantidade insuficiente do material " + texto(material, "codMaterial"));
            }
            gastos.put(material, quantidade);
        }
        for (JsonObject equipamento : instalados) {
            equipamento.remove("codTecnico");
            equipamento.add("codContrato", contrato);
        }
        for (JsonObject equipamento : retirados) {
            equipamento.remove("codContrato");
            equipamento.add("codTecnico", tecnico.get("codTecnico"));
        }
        gastos.forEach((material, gasto) -> material.addProperty(chaveQuantidade(material), quantidade(material) - gasto));
        atendimento.addProperty("fechado", true);
        fechamento.add("codTecnico", tecnico.get("codTecnico"));
        return registrar("fechamentos", fechamento);
    }

    /** Records a plan activation and enables the order's contract. */
    JsonObject ativar(JsonObject tecnico, JsonObject ativacao) {
        JsonObject atendimento = atendimento(tecnico, ativacao.get("codAtendimento").getAsLong());
        atendimento.add("statusContrato", dados.get("statusContratoHabilitado"));
        registrar("ativacoes", ativacao);
        JsonObject resposta = new JsonObject();
        resposta.add("codAtendimento", atendimento.get("codAtendimento"));
        resposta.add("statusContrato", atendimento.get("statusContrato"));
        return resposta;
    }

    JsonArray justificativas() {
        return dados.getAsJsonArray("justificativas");
    }

    /** Authorises swapping the equipment of one of the technician's open orders, once. */
    JsonObject autorizarTroca(JsonObject tecnico, Long codAtendimento) {
        JsonObject atendimento = atendimento(tecnico, codAtendimento);
        if (verdade(atendimento, "fechado")) {
            throw new Recusa("Atendimento já fechado");
        }
        JsonObject autorizacao = new JsonObject();
        autorizacao.addProperty("codAtendimento", codAtendimento);
        autorizacao.addProperty("mensagem", "Troca de equipamento autorizada");
        return registrar("trocas", autorizacao);
    }

    // Radio

    JsonElement repetidoras() {
        return dados.get("repetidoras");
    }

    JsonElement gateways(Long idRepetidora) {
        JsonElement gateways = dados.getAsJsonObject("gateways").get(String.valueOf(idRepetidora));
        if (gateways == null) {
            throw new Recusa("Repetidora sem gateways: " + idRepetidora);
        }
        return gateways;
    }

    /** Reading a radio's signal commands the radio: here it comes from the data. */
    JsonObject sinal(Long idInterface) {
        // The reading is looked up by interface id in the seed data and nothing here changes it.
        // Repeated reads of one interface therefore always return the same stored value, where
        // reading a real radio commands the radio for each request.
        JsonElement sinal = dados.getAsJsonObject("sinais").get(String.valueOf(idInterface));
        if (sinal == null) {
            throw new Recusa("Sem leitura de sinal para a interface " + idInterface);
        }
        JsonObject resposta = new JsonObject();
        resposta.add("sinal", sinal);
        return resposta;
    }

    // For tests: what was recorded, and the stock now

    public JsonArray registros(String nome) {
        return lista(nome);
    }

    public JsonObject dados() {
        return dados;
    }

    // Helpers

    private JsonArray lista(String nome) {
        if (!registros.has(nome)) {
            registros.add(nome, new JsonArray());
        }
        return registros.getAsJsonArray(nome);
    }

    private JsonObject atendimento(JsonObject tecnico, long codAtendimento) {
        for (JsonObject atendimento : objetos(dados.getAsJsonArray("atendimentos"))) {
            if (atendimento.get("codAtendimento").getAsLong() == codAtendimento && mesmo(atendimento, tecnico, "codTecnico")) {
                return atendimento;
            }
        }
        throw new Recusa("Atendimento " + codAtendimento + " não é do técnico");
    }

    /** An equipment matched by the item's codProduto, or else by its MAC. */
    private JsonObject equipamento(JsonObject item, java.util.function.Predicate<JsonObject> dono, String deQuem) {
        String chave = item.has("codProduto") && !item.get("codProduto").isJsonNull() ? "codProduto" : "mac";
        for (JsonObject equipamento : objetos(dados.getAsJsonArray("equipamentos"))) {
            if (dono.test(equipamento) && Objects.equals(texto(equipamento, chave), texto(item, chave))) {
                return equipamento;
            }
        }
        throw new Recusa("Equipamento " + texto(item, chave) + " não está no estoque " + deQuem);
    }

    private JsonObject material(JsonObject tecnico, JsonObject item) {
        for (JsonObject material : objetos(dados.getAsJsonArray("materiais"))) {
            if (mesmo(material, tecnico, "codTecnico") && Objects.equals(texto(material, "codMaterial"), texto(item, "codMaterial"))) {
                return material;
            }
        }
        throw new Recusa("Material " + texto(item, "codMaterial") + " não está no estoque do técnico");
    }

    private static List<JsonObject> itens(JsonObject objeto, String... chaves) {
        List<JsonObject> itens = new ArrayList<>();
        for (String chave : chaves) {
            if (objeto.has(chave) && objeto.get(chave).isJsonArray()) {
                itens.addAll(objetos(objeto.getAsJsonArray(chave)));
            }
        }
        return itens;
    }

    private static String chaveQuantidade(JsonObject material) {
        return material.has("quantidadeMaterial") ? "quantidadeMaterial" : "quantidade";
    }

    private static double quantidade(JsonObject objeto) {
        return objeto.get(chaveQuantidade(objeto)).getAsDouble();
    }

    private static List<JsonObject> objetos(JsonArray lista) {
        List<JsonObject> objetos = new ArrayList<>();
        if (lista != null) {
            lista.forEach(e -> objetos.add(e.getAsJsonObject()));
        }
        return objetos;
    }

    private static boolean mesmo(JsonObject a, JsonObject b, String chave) {
        return a.has(chave) && b.has(chave) && Objects.equals(texto(a, chave), texto(b, chave));
    }

    private static boolean verdade(JsonObject objeto, String chave) {
        return objeto.has(chave) && !objeto.get(chave).isJsonNull() && objeto.get(chave).getAsBoolean();
    }

    private static String texto(JsonObject objeto, String chave) {
        return objeto.has(chave) && !objeto.get(chave).isJsonNull() ? objeto.get(chave).getAsString() : null;
    }
}

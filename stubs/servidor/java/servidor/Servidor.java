/*
 * Stand-in for the provider's server (stubs/, not the real one): a small HTTP server on loopback
 * built on the JDK's HttpServer and Gson. It keeps its state in memory (Estado), seeded from
 * stubs/servidor/dados.json, and answers the app's Retrofit APIs and services under /api/.
 * Tests start it in-process (Servidor.iniciar); main starts it alone:
 *   mvn -q -B test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=servidor.Servidor
 */
package servidor;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Servidor {

    /** Where the seed data lives, relative to the project folder that Maven runs in. */
    public static final Path DADOS = Paths.get("stubs", "servidor", "dados.json");

    private static final Gson GSON = new Gson();

    private final HttpServer http;
    private final Estado estado;

    private Servidor(HttpServer http, Estado estado) {
        this.http = http;
        this.estado = estado;
    }

    /** Starts the stand-in on 127.0.0.1 at the given port with fresh state from the data file. */
    public static Servidor iniciar(int porta, Path dados) throws IOException {
        Estado estado = Estado.carregar(dados);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        Servidor servidor = new Servidor(http, estado);
        http.createContext("/api/", servidor::atender);
        http.start();
        return servidor;
    }

    public void parar() {
        http.stop(0);
    }

    public Estado getEstado() {
        return estado;
    }

    private void atender(HttpExchange troca) throws IOException {
        try {
            String metodo = troca.getRequestMethod();
            String caminho = troca.getRequestURI().getPath().substring("/api/".length());
            Map<String, String> parametros = parametros(troca.getRequestURI().getRawQuery());
            byte[] corpo = troca.getRequestBody().readAllBytes();
            if (metodo.equals("POST") && caminho.equals("autenticacao")) {
                JsonObject credenciais = json(corpo).getAsJsonObject();
                String token = estado.autenticar(texto(credenciais, "usuario"), texto(credenciais, "senha"));
                if (token == null) {
                    responder(troca, 401, erro("Usuário ou senha inválidos"));
                } else {
                    JsonObject resposta = new JsonObject();
                    resposta.addProperty("token", token);
                    responder(troca, 200, resposta);
                }
                return;
            }
            if (metodo.equals("GET") && caminho.equals("versao")) {
                responder(troca, 200, estado.versao());
                return;
            }
            if (metodo.equals("GET") && caminho.equals("download")) {
                // The app's speed test: as many bytes as it asks for.
                byte[] bytes = new byte[Integer.parseInt(parametros.get("bytes"))];
                troca.sendResponseHeaders(200, bytes.length);
                try (OutputStream saida = troca.getResponseBody()) {
                    saida.write(bytes);
                }
                return;
            }
            if (metodo.equals("POST") && caminho.equals("caixas")) {
                // Boxes carry the technician in the request body (CaixaRequest.login), not a token.
                responder(troca, 200, estado.caixasProximas(json(corpo).getAsJsonObject()));
                return;
            }
            JsonObject tecnico = estado.tecnicoDoToken(troca.getRequestHeaders().getFirst("Authorization"));
            if (tecnico == null) {
                responder(troca, 401, erro("Token inválido"));
                return;
            }
            JsonElement resposta = rotear(metodo, caminho, parametros, corpo, tecnico, troca.getRequestHeaders().getFirst("Content-Type"));
            if (resposta == null) {
                responder(troca, 404, erro("Não encontrado: " + metodo + " " + caminho));
            } else {
                responder(troca, 200, resposta);
            }
        } catch (Estado.Recusa recusa) {
            responder(troca, 422, erro(recusa.getMessage()));
        } catch (RuntimeException e) {
            responder(troca, 400, erro(String.valueOf(e)));
        }
    }

    private JsonElement rotear(String metodo, String caminho, Map<String, String> p, byte[] corpo, JsonObject tecnico, String conteudo) {
        switch (metodo + " " + caminho) {
            case "GET tecnico": return estado.semSenha(tecnico);
            case "GET atendimentos": return estado.atendimentosAbertos(tecnico);
            case "GET servicos": return estado.servicos(Long.valueOf(p.get("codFechamento")));
            case "POST macpppoe": return estado.importarMacPppoe(json(corpo).getAsJsonObject());
            case "GET onu/configuracao": return estado.configuracaoOnu();
            case "GET onu/modelos": return estado.modelosOnu(p.get("fornecedor"));
            case "POST onu/provisionamento": return estado.provisionar(tecnico, json(corpo).getAsJsonObject());
            case "GET estoque": return estado.estoque(tecnico, p.get("filial"), p.get("idTecnologia"));
            case "GET equipamentos-contrato": return estado.equipamentosContrato(p.get("codContrato") == null ? null : Long.valueOf(p.get("codContrato")), p.get("codCliente"));
            case "POST imagens": return estado.receberArquivo("imagens", tecnico, p, corpo.length, conteudo);
            case "POST assinaturas": return estado.receberArquivo("assinaturas", tecnico, p, corpo.length, conteudo);
            case "POST fechamentos": return estado.fechar(tecnico, json(corpo).getAsJsonObject());
            case "POST ativacoes": return estado.ativar(tecnico, json(corpo).getAsJsonObject());
            case "GET justificativas": return estado.justificativas();
            case "POST reclamacoes": return estado.registrar("reclamacoes", json(corpo).getAsJsonObject());
            case "POST trocas": return estado.autorizarTroca(tecnico, Long.valueOf(p.get("codAtendimento")));
            case "GET radio/repetidoras": return estado.repetidoras();
            case "GET radio/gateways": return estado.gateways(Long.valueOf(p.get("idRepetidora")));
            case "GET radio/sinal": return estado.sinal(Long.valueOf(p.get("idInterface")));
            default: return null;
        }
    }

    private static JsonElement json(byte[] corpo) {
        return JsonParser.parseString(new String(corpo, StandardCharsets.UTF_8));
    }

    private static String texto(JsonObject objeto, String chave) {
        return objeto.has(chave) && !objeto.get(chave).isJsonNull() ? objeto.get(chave).getAsString() : null;
    }

    private static JsonObject erro(String mensagem) {
        JsonObject erro = new JsonObject();
        erro.addProperty("error", mensagem);
        return erro;
    }

    private static Map<String, String> parametros(String consulta) {
        Map<String, String> parametros = new HashMap<>();
        if (consulta != null) {
            for (String par : consulta.split("&")) {
                String[] partes = par.split("=", 2);
                parametros.put(URLDecoder.decode(partes[0], StandardCharsets.UTF_8),
                        partes.length > 1 ? URLDecoder.decode(partes[1], StandardCharsets.UTF_8) : "");
            }
        }
        return parametros;
    }

    private static void responder(HttpExchange troca, int status, JsonElement corpo) throws IOException {
        byte[] bytes = GSON.toJson(corpo).getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        troca.sendResponseHeaders(status, bytes.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(bytes);
        }
    }

    /**
     * Starts the stand-in alone, at the port of the app's setting for runs
     * (src/main/resources/servidor.properties) unless a port is given; a data file may follow.
     */
    public static void main(String[] args) throws Exception {
        int porta;
        if (args.length > 0) {
            porta = Integer.parseInt(args[0]);
        } else {
            Properties configuracao = new Properties();
            try (InputStream entrada = Files.newInputStream(Paths.get("src", "main", "resources", "servidor.properties"))) {
                configuracao.load(entrada);
            }
            porta = URI.create(configuracao.getProperty("url")).getPort();
        }
        Path dados = args.length > 1 ? Paths.get(args[1]) : DADOS;
        iniciar(porta, dados);
        System.out.println("Servidor substituto em http://127.0.0.1:" + porta + "/api/ com " + dados);
        Thread.currentThread().join();
    }
}

/*
 * Stand-in for the licence register server, which can't be had here. It answers the client's
 * connection probe and refuses every registration with a reason: it never grants a licence.
 * Start: java -cp stubs/target/classes stubs.RegisterServer [port, default 8080]
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class RegisterServer {
    public static final String REASON = "本服务为测试替身，不受理注册";

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/iWebRegister", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] reply = ("0," + REASON).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }
}

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Run under the agent (README): handle(url), named as a web request in default-byte-code.xml,
 * resolves a host name, fetches a page from a local HTTP server and reads a line from a local
 * socket server (ports 18201 and 18202 on 127.0.0.1).
 */
public class InstrumentedExample {

    static void handle(String url) throws Exception {
        InetAddress address = InetAddress.getByName("localhost");
        try (InputStream in = new URL("http://127.0.0.1:18201/hello").openStream()) {
            System.out.println("http: " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        try (Socket socket = new Socket("127.0.0.1", 18202);
             BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            System.out.println("socket: " + reader.readLine() + " (localhost is " + address.getHostAddress() + ")");
        }
    }

    public static void main(String[] args) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 18201), 0);
        http.createContext("/hello", exchange -> {
            byte[] body = "hello from the local server".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        ServerSocket lines = new ServerSocket(18202, 1, InetAddress.getByName("127.0.0.1"));
        Thread server = new Thread(() -> {
            try (Socket s = lines.accept(); PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
                out.println("a line from the socket server");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.start();
        handle("/example/handle");
        server.join();
        lines.close();
        http.stop(0);
        Thread.sleep(1000); // lets the agent's sender hand the request to the collector
    }
}

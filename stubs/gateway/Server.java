// Stand-in for the game's server (named gateway.example:7000 in Actor), which can't be had here:
// plain HTTP on 127.0.0.1, port 7000 unless a second argument says otherwise. It answers the
// resolve request with its own base address and serves the three posts Actor makes: updateswk
// keeps the uploaded player under a new 6-digit password, downswk gives it back by password, and
// downlvl serves the level packages kept in a folder (the first argument) as <id>.pkg. Packets are
// checked and signed by Actor's own isValidPacket and signPacket; what is uploaded is kept only
// while it runs.
package gateway;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import unnamed.Actor;

public class Server {

    private final File levels;
    private final Map<String, byte[]> players = new HashMap<String, byte[]>();
    private final Random random = new Random();
    private HttpServer http;

    public Server(File levels) {
        this.levels = levels;
    }

    public static void main(String[] args) throws IOException {
        new Server(new File(args.length > 0 ? args[0] : "stubs/levels")).start(args.length > 1 ? Integer.parseInt(args[1]) : 7000);
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] request = Actor.readAll(exchange.getRequestBody());
        byte[] reply;
        if (path.startsWith("/wans/resolve2")) {
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            exchange.getResponseHeaders().add("wansaddr", base);
            reply = base.getBytes("UTF-8");
        } else if (request == null || request.length < 9 || !Actor.isValidPacket(request)) {
            reply = null;
        } else if (path.equals("/updateswk")) {
            reply = upload(payload(request));
        } else if (path.equals("/downswk")) {
            reply = downloadPlayer(new String(payload(request), "UTF-8"));
        } else if (path.equals("/downlvl") && request.length == 11) {
            reply = downloadLevel((request[9] & 0xff) << 8 | request[10] & 0xff);
        } else {
            reply = null;
        }
        if (reply == null) {
            exchange.sendResponseHeaders(400, -1);
        } else {
            exchange.sendResponseHeaders(200, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        }
        exchange.close();
    }

    private synchronized byte[] upload(byte[] player) throws IOException {
        String password;
        do {
            password = String.valueOf(100000 + random.nextInt(900000));
        } while (players.containsKey(password));
        players.put(password, player);
        return packet(0, ("\u4e0a\u4f20\u6210\u529f,\u4f60\u7684\u5bc6\u7801\u662f" + password).getBytes("UTF-8"));
    }

    private synchronized byte[] downloadPlayer(String password) throws IOException {
        byte[] player = players.get(password);
        if (player == null) {
            return packet(1, "\u5bc6\u7801\u9519\u8bef,\u6ca1\u6709\u8fd9\u4e2a\u6570\u636e".getBytes("UTF-8"));
        }
        return packet(0, player);
    }

    private byte[] downloadLevel(int id) throws IOException {
        File file = new File(levels, id + ".pkg");
        if (!file.isFile()) {
            return packet(1, ("\u6ca1\u6709\u5173\u5361 " + id).getBytes("UTF-8"));
        }
        return packet(0, Files.readAllBytes(file.toPath()));
    }

    /** A status, 85 in bytes 6-7 and the payload; Actor.signPacket writes the rest. */
    static byte[] packet(int status, byte[] payload) {
        byte[] packet = new byte[9 + payload.length];
        packet[3] = (byte) status;
        packet[7] = 85;
        System.arraycopy(payload, 0, packet, 9, payload.length);
        Actor.signPacket(packet);
        return packet;
    }

    private static byte[] payload(byte[] packet) {
        byte[] payload = new byte[packet.length - 9];
        System.arraycopy(packet, 9, payload, 0, payload.length);
        return payload;
    }
}

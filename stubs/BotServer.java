// 机器人服务的替身（stand-in）：真实的机器人服务在这里无法获得，它只收下消息并原样打印，不投递到任何群组或用户。
// 用法：java stubs/BotServer.java [端口，默认 9600] [token]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class BotServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9600;
        String auth = "Bearer " + (args.length > 1 ? args[1] : "");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> handle(exchange, auth));
        server.start();
        System.out.println("机器人服务替身已启动：http://127.0.0.1:" + port);
    }

    //只接受 POST /bot/api/sendGroup 和 /bot/api/sendUser
    static void handle(HttpExchange exchange, String auth) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        if (!"POST".equals(exchange.getRequestMethod())
                || !(path.equals("/bot/api/sendGroup") || path.equals("/bot/api/sendUser"))) {
            status = 404;
        } else if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else {
            //原样打印收到的消息
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("收到 POST " + path + " " + body);
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}

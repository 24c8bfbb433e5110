/*
 * Tests the Bot client against an OkHttp MockWebServer. Each test rewrites bot.properties to point
 * at the server's port and reloads the config. It then triggers a send and takes the recorded
 * request to check the path, JSON body and headers. A disabled config is verified by no request
 * arriving within a one-second wait.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import uu.Bot;

public class BotTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void start() throws Exception {
        // Only one response is queued, so each test gets at most one successful reply; it is
        // enqueued before start so the first request finds it.
        server.enqueue(new MockResponse().setBody("ok"));
        server.start();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    //写配置文件并重新加载
    private void configure(boolean enable, String token) throws Exception {
        try (FileWriter fw = new FileWriter("bot.properties")) {
            fw.write("enable=" + enable + "\nbaseUrl=http://localhost:" + server.getPort() + "\ntoken=" + token);
        }
        Bot.loadConfig();
    }

    private RecordedRequest received(String path, String body) throws Exception {
        // After five seconds with no request this returns null, so a missing send fails here
        // instead of blocking forever.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST " + path + " HTTP/1.1", request.getRequestLine());
        assertEquals(body, request.getBody().readUtf8());
        return request;
    }

    @Test
    public void sendGroupToDefaultGroup() throws Exception {
        configure(true, "t1");
        bot.sendGroup("你好");
        RecordedRequest request = received("/bot/api/sendGroup", "{\"content\":\"你好\"}");
        assertEquals("Bearer t1", request.getHeader("Authorization"));
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
        //响应关闭后连接回到连接池
        ConnectionPool pool = Bot.okhttp.connectionPool();
        // Polls up to 100 times at 50 ms, about five seconds, until every pooled connection is
        // idle.
        for (int i = 0; i < 100 && pool.idleConnectionCount() < pool.connectionCount(); i++) {
            Thread.sleep(50);
        }
        assertEquals(pool.connectionCount(), pool.idleConnectionCount());
    }

    @Test
    public void sendGroupToGivenGroup() throws Exception {
        configure(true, "t1");
        bot.sendGroup("hi", "g1");
        received("/bot/api/sendGroup", "{\"groupId\":\"g1\",\"content\":\"hi\"}");
    }

    @Test
    public void sendUser() throws Exception {
        configure(true, "t1");
        bot.sendUser("hi", "u1");
        received("/bot/api/sendUser", "{\"userId\":\"u1\",\"content\":\"hi\"}");
    }

    @Test
    public void mainSends66ToDefaultGroup() throws Exception {
        configure(true, "t1");
        bot.main(new String[0]);
        received("/bot/api/sendGroup", "{\"content\":\"66\"}");
    }

    @Test
    public void reloadPicksUpEdits() throws Exception {
        configure(false, "t1");
        bot.sendGroup("off");
        // With enable=false nothing may reach the server, so a one-second wait must return null.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
        configure(true, "t2");
        bot.sendGroup("on");
        assertEquals("Bearer t2", received("/bot/api/sendGroup", "{\"content\":\"on\"}").getHeader("Authorization"));
    }

    @Test
    public void missingFileWritesDefaultAndKeepsSendingOff() throws Exception {
        configure(false, "t1");
        Files.delete(Paths.get("bot.properties"));
        Bot.loadConfig();
        // Carriage returns are stripped so the check holds whether lines were written with \n or
        // \r\n.
        assertEquals("enable=false\nbaseUrl=http://localhost:9600\ntoken=",
                new String(Files.readAllBytes(Paths.get("bot.properties")), "UTF-8").replace("\r", ""));
        //下一次刷新读到默认配置
        Bot.loadConfig();
        bot.sendGroup("off");
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }

    @Test
    public void connectionFailureIsReportedOnStderr() throws Exception {
        configure(true, "t1");
        // With the server down the connection fails, which drives Bot's error path instead of a
        // normal response.
        server.shutdown();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        // Autoflush makes each error line visible to err.size() at once; the finally block
        // restores the real stderr even if sending throws.
        System.setErr(new PrintStream(err, true, "UTF-8"));
        try {
            bot.sendGroup("hi");
            //异步发送，等待错误信息出现
            for (int i = 0; i < 100 && err.size() == 0; i++) {
                Thread.sleep(50);
            }
        } finally {
            System.setErr(old);
        }
        assertTrue(err.toString("UTF-8").contains("异步请求失败："));
    }
}

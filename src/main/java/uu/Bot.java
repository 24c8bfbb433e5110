/*
 * Posts messages to a bot HTTP service, using settings reloaded from bot.properties in the working
 * directory. The static block loads the config once and then schedules reloads, so a running
 * process picks up edits to the file. sendGroup and sendUser build a small JSON body and hand it
 * to asyncPost. asyncPost drops the message while enable is false and otherwise sends it in the
 * background with the bearer header. The config fields are volatile because the scheduler thread
 * writes them while caller threads read them.
 */
package uu;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

//机器人
public class Bot {
    //定时刷新配置的线程池
    public static final ScheduledExecutorService configScheduled = Executors.newSingleThreadScheduledExecutor();
    //加载配置
    static {
        loadConfig();
        // The first reload runs 30 s after class load, then each one starts 60 s after the
        // previous one finishes.
        configScheduled.scheduleWithFixedDelay(Bot::loadConfig,30,60, TimeUnit.SECONDS);
    }
    //是否开启
    public static volatile boolean enable;
    //服务地址、认证头和token
    public static volatile String baseUrl,auth,token;
    public static void loadConfig(){
        try (FileInputStream fis = new FileInputStream("bot.properties");) {
            Properties properties = new Properties();
            properties.load(fis);
            // A missing or non-"true" value parses to false, so sending stays off.
            enable = Boolean.parseBoolean(properties.getProperty("enable"));
            baseUrl = properties.getProperty("baseUrl");
            token = properties.getProperty("token");
            // An absent token key makes this "Bearer null".
            auth = "Bearer "+token;
        } catch (FileNotFoundException e) {
            //配置文件不存在时生成默认配置
            try(BufferedWriter bw = new BufferedWriter(new FileWriter("bot.properties"))) {
                // These defaults are not applied now; the fields keep their prior values until the
                // next scheduled reload reads this new file.
                bw.write("enable=false");
                bw.newLine();
                bw.write("baseUrl=http://localhost:9600");
                bw.newLine();
                bw.write("token=");
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    //okhttp
    public static OkHttpClient okhttp = new OkHttpClient();
    public static MediaType applicationJson = MediaType.parse("application/json");
    //json转换器
    public static ObjectMapper objectMapper = new ObjectMapper();

    //推送群组信息
    public static void sendGroup(String content){
        // If baseUrl is unset, the URL begins with "null".
        asyncPost(baseUrl+"/bot/api/sendGroup",
                objectMapper.createObjectNode().put("content",content).toString());
    }
    public static void sendGroup(String content,String groupId){
        asyncPost(baseUrl+"/bot/api/sendGroup",
                objectMapper.createObjectNode().put("groupId",groupId).put("content",content).toString());
    }
    //推送用户信息
    public static void sendUser(String content,String userId){
        asyncPost(baseUrl+"/bot/api/sendUser",
                objectMapper.createObjectNode().put("userId",userId).put("content",content).toString());
    }

    //异步的post请求
    public static void asyncPost(String url,String body) {
        // Checked on every call, so a change to enable in the file takes effect at the next reload
        // without a restart.
        if(!enable){
            return;
        }
        Call call = okhttp.newCall(new Request.Builder()
                .url(url)
                .post(RequestBody.create(applicationJson,body))
                .addHeader("Authorization", auth)
                .build());
        // enqueue returns at once, and the callbacks run on OkHttp's own threads.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                System.err.println("异步请求失败："+e.getMessage());
            }

            // Every status code is handled alike: the response is closed without logging, so
            // server-side rejections go unreported.
            @Override
            public void onResponse(Call call, Response response) {
                //关闭响应，连接回到连接池
                response.close();
            }
        });
    }

}

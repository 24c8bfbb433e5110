import uu.Bot;

/**
 * 机器人调用接口类
 */
public class bot {

    /**
     * 发送信息到群组
     * @param content 内容
     */
    public static void sendGroup(String content){
        // Delegates to uu.Bot; returns before delivery, and nothing is sent while enable is false
        // in bot.properties.
        Bot.sendGroup(content);
    }
    /**
     * 发送信息到群组
     * @param content 内容
     * @param groupId 指定群号
     */
    public static void sendGroup(String content,String groupId){
        Bot.sendGroup(content,groupId);
    }
    /**
     * 发送信息到用户
     * @param content 内容
     * @param userId 指定用户号
     */
    public static void sendUser(String content,String userId){
        Bot.sendUser(content,userId);
    }

    /**
     * 测试
     * @param args
     */
    public static void main(String[] args) {
        sendGroup("66");
    }
}

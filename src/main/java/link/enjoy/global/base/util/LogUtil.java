/*
 * Routes messages to android.util.Log. Each public method maps to a numeric level, and the private
 * log method drops everything unless isDebug is set, replaces a null message with "null", and
 * chooses the Log call by level.
 */
package link.enjoy.global.base.util;

import android.util.Log;

public class LogUtil {
    /**
     * A static boolean defaults to false, so nothing is logged until a caller sets this to true.
     */
    public static boolean isDebug;

    public static void v(String tag, Object msg) {
        log(tag, msg, 1);
    }

    public static void d(String tag, Object msg) {
        log(tag, msg, 2);
    }

    public static void i(String tag, Object msg) {
        log(tag, msg, 3);
    }

    public static void w(String tag, Object msg) {
        log(tag, msg, 4);
    }

    public static void e(String tag, Object msg) {
        log(tag, msg, 5);
    }

    public static void net(String tag, Object msg){
        log(tag, msg, 6);
    }

    private static void log(String tag, Object msg, int level) {
        if (!isDebug)
            return;
        if (msg == null)
            msg = "null";
        switch (level) {
            case 1:
                Log.v(tag, msg.toString());
                break;
            case 2:
                Log.d(tag, msg.toString());
                break;
            case 3:
                Log.i(tag, msg.toString());
                break;
            case 4:
                Log.w(tag, msg.toString());
                break;
            case 5:

                // Error-level messages are cut into pieces before logging, so a long message is
                // printed in full.
                String message = msg.toString();
                // Each piece holds 2001 minus the tag length in characters. With a 10-character
                // tag, a 5000-character message is logged as pieces of 1991, 1991 and 1018
                // characters.
                int max_str_length = 2001 - tag.length();
                //超长消息分段输出
                while (message.length() > max_str_length) {
                    Log.e(tag, message.substring(0, max_str_length));
                    message = message.substring(max_str_length);
                }
                //剩余部分
                Log.e(tag, message);
                break;
            // Level 6, which net uses, logs at error priority but without the splitting that level
            // 5 does.
            case 6:
                Log.e(tag, msg.toString());
                break;
            default:
                break;
        }
    }

}

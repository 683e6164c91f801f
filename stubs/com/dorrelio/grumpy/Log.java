// Stand-in for the Grumpy engine's Java layer (the engine is not rebuilt): the engine's log, which
// writes to android.util.Log until a Logger is set, and through that logger afterwards.
package com.dorrelio.grumpy;

public class Log {

    private static Logger m_logger;

    public static void setLogger(Logger logger) {
        m_logger = logger;
    }

    public static void d(String tag, String msg) {
        if (m_logger != null) m_logger.d(tag, msg);
        else android.util.Log.d(tag, msg);
    }

    public static void v(String tag, String msg) {
        if (m_logger != null) m_logger.v(tag, msg);
        else android.util.Log.v(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (m_logger != null) m_logger.e(tag, msg);
        else android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        if (m_logger != null) m_logger.e(tag, msg, t);
        else android.util.Log.e(tag, msg, t);
    }
}

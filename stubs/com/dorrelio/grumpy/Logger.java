// Stand-in for the Grumpy engine's Java layer (the engine is not rebuilt): the logger interface
// that com.dorrelio.grumpy.Log writes through once one is set.
package com.dorrelio.grumpy;

public interface Logger {
    void i(String tag, String msg);
    void i(String tag, String msg, Throwable t);
    void v(String tag, String msg);
    void v(String tag, String msg, Throwable t);
    void w(String tag, String msg);
    void w(String tag, Throwable t);
    void w(String tag, String msg, Throwable t);
    void d(String tag, String msg);
    void d(String tag, String msg, Throwable t);
    void e(String tag, String msg);
    void e(String tag, String msg, Throwable t);
    void wtf(String tag, String msg);
    void wtf(String tag, Throwable t);
    void wtf(String tag, String msg, Throwable t);
}

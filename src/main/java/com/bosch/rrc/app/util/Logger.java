/*
 * Static logging entry points whose bodies are all empty, so every call discards its tag, message
 * and exception and produces no output.
 */
package com.bosch.rrc.app.util;

public class Logger {
    public static void verbose(String tag, String msg)
    {
    }

    public static void debug(String tag, String msg)
    {
    }

    public static void error(String tag, String message, Exception e)
    {
    }

    public static void error(String tag, String msg)
    {
    }

    public static void info(String tag, String msg) {
    }

    public static void warning(String tag, String msg)
    {
    }

    public static void wtf(String tag, String msg)
    {
    }
}

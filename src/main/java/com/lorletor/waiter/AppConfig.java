/*
 * Holds compile-time debug, runner and terminal-check flags plus a float version constant.
 */
package com.lorletor.waiter;

public class AppConfig
{
    public final static boolean  IS_DEBUG           = false;
    public final static boolean  IS_RUNNER_ENABLED  = true;
    public final static float    CURRENT_VERSION    = 2.38f;
    public final static boolean  IS_TERMINAL_CHECK_DISABLED = false;
}

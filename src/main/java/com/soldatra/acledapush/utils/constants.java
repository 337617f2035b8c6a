package com.soldatra.acledapush.utils;

public class constants {
    /**
     * Where the PushConnectorV2 server listens: this machine, where its stand-in from stubs/ runs.
     */
    public static String IP = "localhost";
    public static String PORT = "8443";

    public static String DEVICEID = null;
    public static String PUSH_USERID = null;
    public static String REGCODE = null;
    public static String PUSH_REGISTRATION_TOKEN = null;
}

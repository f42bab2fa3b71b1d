package com.ai.aif.log4x.util;

import com.ai.aif.log4x.logging.tinylog.Logger;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * What the running process knows of itself.
 */
public final class RuntimeUtils {

    /**
     * System property or environment variable that names this server, else the host name is used.
     */
    public static final String SERVER_NAME = "LOG4X_SERVER_NAME";

    /**
     * System property or environment variable that gives this server's port, else it is blank.
     */
    public static final String SERVER_PORT = "LOG4X_SERVER_PORT";

    private RuntimeUtils() {
    }

    /**
     * @return the process id, or -1 when the JVM does not tell it.
     */
    public static int getPid() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        String pid = Strings.substringBefore(name, "@");
        return Strings.isNumeric(pid) ? Integer.parseInt(pid) : -1;
    }

    public static String getHostIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            Logger.warn("Cannot resolve the local host: {}", e.getMessage());
            return "127.0.0.1";
        }
    }

    public static String getCurrServerName() {
        String serverName = Strings.getPropertyOrEnv(SERVER_NAME);
        if (Strings.isNotBlank(serverName)) {
            return serverName;
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    public static String getPORT() {
        String port = Strings.getPropertyOrEnv(SERVER_PORT);
        return port == null ? "" : port;
    }
}

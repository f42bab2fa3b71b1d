/*
 * Holds process-wide identity values: process ID, start time, host IP, application name, port and
 * the HOSTNAME setting. Each is computed once, when the class is first initialized, and is then
 * shared as a constant.
 */
package com.ai.aif.log4x.message.format.misc;

import com.ai.aif.log4x.common.datetime.SysDate;
import com.ai.aif.log4x.util.RuntimeUtils;
import com.ai.aif.log4x.util.Strings;

public final class Server {
    /**
     * Process ID.
     */
    public static final int pid = RuntimeUtils.getPid();

    /**
     * Start time.
     */
    public static final long bootTime = SysDate.currentTime();

    /**
     * Host IP
     */
    public static final String hostIp = RuntimeUtils.getHostIp();

    /**
     * Application name as reported by the runtime helpers.
     */
    public static final String appName = RuntimeUtils.getCurrServerName();

    /**
     * Port
     */
    public static final String port = RuntimeUtils.getPORT();

    /**
     * Docker ID
     */
    public static final String dockerId = Strings.getPropertyOrEnv("HOSTNAME");
}

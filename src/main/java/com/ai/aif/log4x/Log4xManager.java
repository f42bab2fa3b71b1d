package com.ai.aif.log4x;

import com.ai.aif.log4x.client.BasicLog4xClient;
import com.ai.aif.log4x.common.datetime.SysDate;
import com.ai.aif.log4x.config.Configuration;
import com.ai.aif.log4x.config.ConfigurationFactory;
import com.ai.aif.log4x.logging.tinylog.Logger;
import com.ai.aif.log4x.util.Strings;

public class Log4xManager {

    public static final String VERSION = "3.0";
    private static volatile Log4xClient CLIENT;

    static{
        initBackgroundTask(config());
    }

    public static Configuration config(){
        return ConfigurationFactory.getInstance().getConfiguration();
    }

    /**
     * 服务启动加载配置文件时候执行相应的后台任务
     */
    private static void initBackgroundTask(Configuration config){
        if(config.isMetricEnabled()){
            client().metricWorking();
        }

        if(config.isTimeSyncEnabled()){
            // Passed as the timeout to SysDate.tickTock.
            int timeout = 1000;

            if(Strings.isNotBlank(config.getNtpServer())){
                SysDate.tickTock(config.getNtpServer(), timeout);
            }else{
                Logger.warn("NTP server is not recognized, time synchronization won't activate");
            }

        }
    }

    public static Log4xClient client(){
        // Double-checked locking; CLIENT is volatile, so a thread that skips the lock still sees a
        // fully built client.
        if(CLIENT == null) {
            synchronized (Log4xClient.class) {
                if(CLIENT == null) {
                    CLIENT = new BasicLog4xClient();
                }
            }
        }
        return CLIENT;
    }

    /**
     * @return true if you should trace.
     * Something like this:<br/>
     * <pre style="color: green">{@code
     *     if(Log4xManager.isTraceEnabled()){
     *         // your code to collect param
     *         client.finishTrace(param);
     *     }
     * }</pre>
     */
    public static boolean isTraceEnabled(){
        // Reads the factory's current configuration on each call, so the result follows a
        // reconfigure.
        return config().isTraceEnabled();
    }

    /**
     * @return true if you should "log"
     * Something like this:<br/>
     * <pre style="color: green">{@code
     *     if(Log4xManager.isLogEnabled()){
     *         // your code to collect param
     *         client.writeLog(param);
     *     }
     * }</pre>
     */
    public static boolean isLogEnabled(){
        return config().isLogEnabled();
    }

    /**
     * @return true if you should "metric"
     * Something like this:<br/>
     * <pre style="color: green">{@code
     *     if(Log4xManager.isMetricEnabled()){
     *         // your code to collect param
     *     }
     * }</pre>
     */
    public static boolean isMetricEnabled(){
        return config().isMetricEnabled();
    }

    public static long currentTime(){
        return SysDate.currentTime();
    }
}

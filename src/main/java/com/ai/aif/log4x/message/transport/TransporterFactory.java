/*
 * Maps a message type to its route name through TypeMapper and returns that route's Transporter.
 * The first call for a route creates the transporter and starts it on its own daemon thread.
 * Transporters are kept for the life of the class and never removed.
 */
package com.ai.aif.log4x.message.transport;

import com.ai.aif.log4x.common.thread.Log4xThreadFactory;
import com.ai.aif.log4x.config.TypeMapper;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 按消息类型的路由(default、trace、log、metric或自定义消息名)分发消息，每个路由一个transporter，首次使用时创建
 */
public final class TransporterFactory {

    private static final ConcurrentMap<String, Transporter> TRANSPORTERS = new ConcurrentHashMap<String, Transporter>();

    private TransporterFactory() {
    }

    public static Transporter dispatch(String msgType) {
        String route = TypeMapper.getName(msgType);
        // The lock-free lookup serves every call after a route's first.
        Transporter transporter = TRANSPORTERS.get(route);
        if (transporter == null) {
            synchronized (TRANSPORTERS) {
                // Checking again under the lock ensures that two threads racing on a new route
                // create only one transporter and one thread.
                transporter = TRANSPORTERS.get(route);
                if (transporter == null) {
                    transporter = new Transporter(route);
                    // The thread starts before the map entry is added, but the lock makes other
                    // first callers wait, and they then find the entry.
                    Log4xThreadFactory.createDaemonThreadFactory("Transporter-" + route).newThread(transporter).start();
                    TRANSPORTERS.put(route, transporter);
                }
            }
        }
        return transporter;
    }
}

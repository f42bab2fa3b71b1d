/*
 * Sends Log messages through the inherited sendMessage path, while isActive reports the global log
 * switch.
 */
package com.ai.aif.log4x.message.manager;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.message.format.Log;

public class LogManager extends MessageManager {

  public boolean isActive() {
    return Log4xManager.isLogEnabled();
  }

  public void sendLog(Log log) {
    sendMessage(log);
  }
}

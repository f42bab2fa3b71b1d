package com.ai.aif.log4x.message.manager;

import com.ai.aif.log4x.message.format.Message;
import com.ai.aif.log4x.message.transport.TransporterFactory;

public abstract class MessageManager {

    /**
     * Need to override by subclasses.
     *
     * @return true means active.
     */
    abstract boolean isActive();

    public void sendMessage(Message message) {
        if (isActive()) {
            TransporterFactory.dispatch(message.getMsgType()).load(message);
        }
    }
}

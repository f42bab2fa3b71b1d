/*
 * Prints each message to standard output as one line of masked JSON. A single instance is
 * registered under ConfigKey.CONSOLE through getProducer; the factory ignores both the type and
 * the data. releaseSub only flushes System.out and never closes it.
 */
package com.ai.aif.log4x.message.producer.impl;

import com.ai.aif.log4x.config.ConfigKey;
import com.ai.aif.log4x.message.format.Message;
import com.ai.aif.log4x.message.producer.AbstractProducer;
import com.ai.aif.log4x.message.producer.ProducerFactory;

/**
 * 将消息以每行一条JSON的形式输出到标准输出
 */
public class ConsoleProducer extends AbstractProducer {

    private static final ProducerFactory<ConsoleProducer, Void> FACTORY = new ProducerFactory<ConsoleProducer, Void>() {
        @Override
        public ConsoleProducer createProducer(String type, Void data) {
            return new ConsoleProducer();
        }
    };

    public static AbstractProducer getConsoleProducer() {
        return getProducer(ConfigKey.CONSOLE, FACTORY, null);
    }

    @Override
    public void produce(Message message) {
        // println ends each message with the platform line separator.
        System.out.println(toJson(message));
    }

    @Override
    public void releaseSub() {
        System.out.flush();
    }
}

package com.ai.aif.log4x.message.producer;

/**
 * Creates a producer of a type from the data it needs.
 *
 * @param <P> the producer
 * @param <D> the data
 */
public interface ProducerFactory<P extends AbstractProducer, D> {

    /**
     * @return the producer, or null when it cannot be created.
     */
    P createProducer(String type, D data);
}

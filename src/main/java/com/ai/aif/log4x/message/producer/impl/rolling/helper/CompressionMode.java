/*
 * Lists the compression modes NONE, GZ and ZIP; no behaviour is attached here.
 */
package com.ai.aif.log4x.message.producer.impl.rolling.helper;

public enum CompressionMode {
    NONE, GZ, ZIP
}

/*
 * A message whose JSON is a prebuilt string held in content. Serializing returns that text
 * directly instead of running the base class's Jackson path, and a blank content serializes as the
 * empty object "{}".
 */
package com.ai.aif.log4x.message.format;

import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.ai.aif.log4x.util.Charsets;
import com.ai.aif.log4x.util.Strings;

/**
 * 日志消息
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class Log extends Message {

    private static final long serialVersionUID = 1L;

    private String content;

    public Log() {
        setMsgType("Log");
    }

    public Log(String content) {
        this();
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toJsonString() {
        return Strings.isBlank(content) ? "{}" : content;
    }

    @Override
    public byte[] toJsonBytes() {
        // The blank case encodes "{}" with the platform default charset, while real content is
        // always encoded as UTF-8.
        return Strings.isBlank(content) ? "{}".getBytes() : content.getBytes(Charsets.UTF_8);
    }

}

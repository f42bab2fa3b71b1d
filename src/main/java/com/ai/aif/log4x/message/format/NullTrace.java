/*
 * Stands in for a real trace while discarding what is recorded into it: the constructor sets the
 * message type, an empty id and sample flag -1, then calls growOld. The setters, addData and
 * convertToSubTrace overridden here do nothing, and isNull reports true. copy and createSubTrace
 * hand back this same instance.
 */
package com.ai.aif.log4x.message.format;

import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonIgnore;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * With field, getter and is-getter detection all off, Jackson picks up only explicitly annotated
 * members, which is why getMsgType is re-declared below with JsonProperty.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public final class NullTrace extends Trace implements Serializable {

    public NullTrace() {
        super.setMsgType("NullTrace");
        super.setId("");
        super.setSampleFlag(-1);
        super.growOld();
    }

    @JsonProperty
    @Override
    public String getMsgType() {
        return super.getMsgType();
    }

    /**
     * Marked JsonIgnore so the constant true flag stays out of serialized output.
     */
    @JsonIgnore
    @Override
    public boolean isNull() {
        return true;
    }

    @Override
    public void setClientIp(String ip) {
    }

    @Override
    public void setUrl(String url) {
    }

    @Override
    public void setDsName(String dsName) {
    }

    @Override
    public void setSql(String sql) {
    }

    @Override
    public void setSqlParam(String... sqlParam) {
    }

    @Override
    public void setProtocol(String protocol) {
    }

    @Override
    public void setServerAddr(String serverAddr) {
    }

    @Override
    public void setReqBody(String reqBody) {
    }

    @Override
    public void setRespBody(String respBody) {
    }

    @Override
    public void setRetCode(String retCode) {
    }

    @Override
    public void setRetMsg(String retMsg) {
    }

    @Override
    public void setReqBodySize(long size) {
    }

    @Override
    public void setRespBodySize(long size) {
    }

    @Override
    public void setOpCode(String opCode) {
    }

    @Override
    public void setBizId(String bizId) {
    }

    @Override
    public void setBizCode(String bizCode) {
    }

    @Override
    public void convertToSubTrace(TraceContext context) {
    }

    @Override
    public void addData(String key, String value) {
    }

    @Override
    public void addData(String key, Object value) {
    }

    /**
     * Copies are the same object, so a caller comparing references sees no new trace.
     */
    @Override
    public Trace copy() {
        return this;
    }

    /**
     * Delegates to copy, so a subtrace is this same instance as well.
     */
    @Override
    public Trace createSubTrace() {
        return copy();
    }
}

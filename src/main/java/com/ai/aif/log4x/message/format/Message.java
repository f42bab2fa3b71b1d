/*
 * Base of the serialized message types. Each instance copies the host, application, process, boot
 * time, system code and container id from Server and the Log4xManager configuration when it is
 * constructed, and subclasses set their own msgType in their constructors. Serialization goes
 * through JsonHelper, and toString returns that same JSON. Field auto-detection is off, so JSON
 * properties come from the getters, with boot time left out and a null docker id omitted.
 */
package com.ai.aif.log4x.message.format;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonIgnore;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonInclude;
import com.ai.aif.log4x.message.format.misc.Server;
import com.ai.aif.log4x.util.JsonHelper;
import com.ai.aif.log4x.util.Strings;

import java.io.Serializable;

/**
 * 日志消息抽象
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)

public class Message implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String HOST_NAME_FORMAT = "%s:%s";

    /**
     * 消息类型
     */
    private String msgType = "Message";

    /**
     * 主机和端口
     */
    private String hostName = Strings.isNotBlank(Server.port) ? String.format(HOST_NAME_FORMAT, Server.hostIp, Server.port) : Server.hostIp;

    /**
     * 应用名
     */
    private String appName = Server.appName;

    /**
     * 进程id
     */
    private int procId = Server.pid;

    /**
     * 启动时间
     */
    private long bootTime = Server.bootTime;

    /**
     * 系统代码
     */
    private String sysCode = Log4xManager.config().getSysCode();

    /**
     * 消息时间
     */
    private long msgTime;

    /**
     * docker容器标识
     */
    private String dockerId = Server.dockerId;

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public int getProcId() {
        return procId;
    }

    public void setProcId(int procId) {
        this.procId = procId;
    }

    @JsonIgnore
    public long getBootTime() {
        return bootTime;
    }

    public void setBootTime(long bootTime) {
        this.bootTime = bootTime;
    }

    public String getSysCode() {
        return sysCode;
    }

    public void setSysCode(String sysCode) {
        this.sysCode = sysCode;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    /**
     * Null-safe comparison: two null types match, and a null type never matches a non-null one.
     */
    public boolean sameType(String msgType) {
        return getMsgType() == null ? msgType == null : getMsgType().equals(msgType);
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getDockerId() {
        return dockerId;
    }

    public void setDockerId(String dockerId) {
        this.dockerId = dockerId;
    }

    public String toJsonString() {
        return JsonHelper.writeValueAsString(this);
    }

    public byte[] toJsonBytes() {
        return JsonHelper.writeValueAsBytes(this);
    }

    @Override
    public String toString() {
        return toJsonString();
    }
}

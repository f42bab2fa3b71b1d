/*
 * Builds one call-chain record that is serialized to JSON through its annotated getters rather
 * than its fields. Identity (trace id, span id, sample flag, serial number, center, channel,
 * region, cluster) lives in an owned TraceContext, and the getters for it delegate there. Per-call
 * details go into three maps, published as "spec", "rpc" and "ext". The constructor starts a fresh
 * root with new ids. copy, createSubTrace and convertToSubTrace derive child records, marking them
 * old via growOld.
 */
package com.ai.aif.log4x.message.format;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.common.datetime.SysDate;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonIgnore;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonInclude;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonProperty;
import com.ai.aif.log4x.message.format.misc.Thrown;
import com.ai.aif.log4x.util.Strings;
import com.ai.aif.log4x.util.UUIDFactory;

import java.util.HashMap;
import java.util.Map;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class Trace extends Message {

  private static final long serialVersionUID = 1L;
  /* 调用链上下文信息 */
  private TraceContext traceContext;
  /* 探针类型 */
  private String probeType;
  /* 父级id */
  private String parentId;
  /* 请求方 */
  private String caller;
  /* 调用类型 */
  private String callType;
  /* 服务端类型 */
  private String serverType;

  /* 是否主要调用 */
  private boolean mainService;
  /* 是否跨服务调用 */
  private boolean crossService;
  /* 处理的开始时间 */
  private long startTime;
  /* 结束时间-开始时间的毫秒数 */
  private int elapsedTime;
  /* 是否成功调用 */
  private boolean success;

  /* 业务是否成功 */
  private boolean bizSuccess = true;
  
  /**
   * Captured alongside startTime by tickTime; exposed only through getStartNanoTime and never
   * serialized.
   */
  private long startNanoTime;
  
  private boolean ps = false;
  
  /* 打开调用caller记录的开关 */
  private boolean da = false;

  /* 报错的exception信息(非属性) */
  private Throwable throwable;
  
  /* 报错的exception名称和信息 */
  private Thrown thrown;
  /* spec控件上报属性字典 */
  private Map<String, Object> specAttrMap = new HashMap<String, Object>();
  
  /* 远程调用，其他服务的属性字典 */
  private Map<String, Object> rpcMap = new HashMap<String, Object>();
  /* 业务扩展 */
  private Map<String, Object> extMap = new HashMap<String, Object>();

  /**
   * True for a record made by the constructor; growOld clears it once the record is derived from
   * another trace.
   */
  private boolean newFlag = true;

  /**
   * Trace id and span id get separate UUIDs, so a new record is a root until a context or parent
   * replaces them. probeType comes from config only when non-blank, and a non-blank
   * docker.container.id system property is added to extMap as "containerId".
   */
  public Trace() {
    super();
    traceContext = new TraceContext();
    setMsgType("Trace");
    setTraceId(UUIDFactory.createUUID());
    setId(UUIDFactory.createUUID());

    if (Strings.isNotBlank(Log4xManager.config().getProbeType())) {
      this.setProbeType(Log4xManager.config().getProbeType());
    }

    String containerId = System.getProperty("docker.container.id");
    if (Strings.isNotBlank(containerId)) {
      extMap.put("containerId", containerId);
    }
  }
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public String getProbeType() {
    return probeType;
  }

  public void setProbeType(String probeType) {
    this.probeType = probeType;
  }
  @JsonProperty
  public String getTraceId() {
    return traceContext.getTraceId();
  }

  public void setTraceId(String traceId) {
    traceContext.setTraceId(traceId);
  }
  @JsonProperty
  public String getId() {
    return traceContext.getId();
  }

  public void setId(String id) {
    traceContext.setId(id);
  }

  @JsonIgnore
  public int getSampleFlag() {
    return traceContext.getSampleFlag();
  }

  public void setSampleFlag(int sampleFlag) {
    traceContext.setSampleFlag(sampleFlag);
  }

  @JsonProperty("sn")
  public String getSerialNo() {
    return traceContext.getSerialNo();
  }

  public void setSerialNo(String serialNo) {
    traceContext.setSerialNo(serialNo);
  }

  public String getServiceName() {
    return traceContext.getServiceName();
  }

  public void setServiceName(String serviceName) {
    traceContext.setServiceName(serviceName);
  }

  public String getCenter() {
    return traceContext.getCenter();
  }

  public void setCenter(String center) {
    traceContext.setCenter(center);
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public String getCluster() {
    return traceContext.getCluster();
  }

  public void setCluster(String cluster) {
    traceContext.setCluster(cluster);
  }

  public String getChannel() {
    return traceContext.getChannel();
  }

  public void setChannel(String channel) {
    traceContext.setChannel(channel);
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public String getRegion() {
    return traceContext.getRegion();
  }

  public void setRegion(String region) {
    traceContext.setRegion(region);
  }

  @JsonIgnore
  public TraceContext getTraceContext() {
    return traceContext;
  }

  @JsonIgnore
  public String getTraceContextString() {
    return traceContext.toString();
  }

  /**
   * Copies values into this record's own context instead of keeping the given object, and the
   * given context's id becomes this record's id. serviceName is not copied. A null context changes
   * nothing.
   */
  public void setTraceContext(TraceContext context) {
    if (context != null) {
      this.traceContext.setActive(context.isActive());
      this.setTraceId(context.getTraceId());
      this.setId(context.getId());
      this.setSampleFlag(context.getSampleFlag());
      this.setSerialNo(context.getSerialNo());
      this.setCenter(context.getCenter());
      this.setChannel(context.getChannel());
      this.setRegion(context.getRegion());
      this.setCluster(context.getCluster());
    }
  }

  @JsonProperty("pid")
  public String getParentId() {
    return parentId;
  }

  public void setParentId(String parentId) {
    this.parentId = parentId;
  }
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public String getCaller() {
    return caller;
  }

  /**
   * Stores the caller only if da is already true; otherwise it stores null, which the NON_NULL
   * getter then leaves out of the JSON.
   */
  public void setCaller(String caller) {
    this.caller = da ? caller : null;
  }
  
  /**
   * Sets the switch first, so this overload records the caller in one step. Passing false also
   * clears any earlier caller.
   */
  public void setCaller(String caller, boolean da) {
    this.da = da;
    this.caller = da ? caller : null;
  }

  /**
   * Null is reported as "", so copy hands children "" rather than null.
   */
  public String getCallType() {
    return callType == null ? "" : callType;
  }

  public void setCallType(String callType) {
    this.callType = callType;
  }
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public String getServerType() {
    return serverType;
  }

  public void setServerType(String serverType) {
    this.serverType = serverType;
  }

  @JsonIgnore
  public boolean isMainService() {
    return mainService;
  }

  public void setMainService(boolean mainService) {
    this.mainService = mainService;
  }

  @JsonIgnore
  public boolean isCrossService() {
    return crossService;
  }

  public void setCrossService(boolean crossService) {
    this.crossService = crossService;
  }
  
  public boolean isPs() {
    return ps;
  }

  public void setPs(boolean ps) {
    this.ps = ps;
  }

  @JsonIgnore
  public boolean isDa() {
    return da;
  }

  public void setDa(boolean da) {
    this.da = da;
  }

  public long getStartTime() {
    return startTime;
  }

  public void setElapsedTime(int elapsedTime) {
    this.elapsedTime = elapsedTime;
  }

  public int getElapsedTime() {
    return elapsedTime;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

  /**
   * The reported result is false if either the call failed or the business result was marked
   * failed. bizSuccess starts true, so it only matters once set false.
   */
  public boolean isSuccess() {
    return success && bizSuccess;
  }

  @JsonIgnore
  public boolean isBizSuccess() {
    return bizSuccess;
  }

  public void setBizSuccess(boolean bizSuccess) {
    this.bizSuccess = bizSuccess;
  }
  
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Thrown getThrown() {
    return thrown;
  }

  /**
   * A Thrown is built only for a non-null argument. Passing null clears throwable but leaves any
   * earlier thrown in place.
   */
  public void setThrowable(Throwable t) {
    this.throwable = t;
    if (t != null) {
      this.thrown = new Thrown(t);
    }
  }

  @JsonIgnore
  public Throwable getThrowable() {
    return throwable;
  }

  @JsonProperty("spec")
  public Map<String, Object> getSpecAttrMap() {
    return specAttrMap;
  }

  @JsonProperty("rpc")
  public Map<String, Object> getRpcMap() {
    return rpcMap;
  }

  @JsonProperty("ext")
  public Map<String, Object> getExtMap() {
    return extMap;
  }

  public void setClientIp(String ip) {
    specAttrMap.put("clientIp", ip);
  }

  public void setUrl(String url) {
    specAttrMap.put("url", url);
  }

  public void setDsName(String dsName) {
    specAttrMap.put("dsName", dsName);
  }

  public void setSql(String sql) {
    specAttrMap.put("sql", sql);
  }

  /**
   * With no "sql" entry this returns the text "null", because String.valueOf turns a missing value
   * into that word.
   */
  @JsonIgnore
  public String getSql() {
    return String.valueOf(specAttrMap.get("sql"));
  }

  /**
   * Stores the varargs array itself, not a string, so the whole array becomes the "sqlParam"
   * value.
   */
  public void setSqlParam(String... sqlParam) {
    specAttrMap.put("sqlParam", sqlParam);
  }

  public void setProtocol(String protocol) {
    rpcMap.put("protocol", protocol);
  }

  public void setServerAddr(String serverAddr) {
    rpcMap.put("serverAddr", serverAddr);
  }

  /**
   * Body, response and message text pass through cutParamLength; codes, addresses and sizes are
   * stored unchanged.
   */
  public void setReqBody(String reqBody) {
    rpcMap.put("reqBody", cutParamLength(reqBody));
  }

  public void setRespBody(String respBody) {
    rpcMap.put("respBody", cutParamLength(respBody));
  }

  public void setRetCode(String retCode) {
    rpcMap.put("retCode", retCode);
  }

  public void setRetMsg(String retMsg) {
    rpcMap.put("retMsg", cutParamLength(retMsg));
  }
  
  public void setReqBodySize(long size) {
    rpcMap.put("reqBodySize", size);
  }
  
  public void setRespBodySize(long size) {
    rpcMap.put("respBodySize", size);
  }

  public void setOpCode(String opCode) {
    extMap.put("opCode", opCode);
  }

  public void setBizId(String bizId) {
    extMap.put("bizId", bizId);
  }

  public void setBizCode(String bizCode) {
    extMap.put("bizCode", bizCode);
  }

  /**
   * Blank keys are ignored without error. The value is truncated to the configured maximum length
   * before it goes into extMap.
   */
  public void addData(String key, String value) {
    if (Strings.isNotBlank(key)) {
      extMap.put(key, cutParamLength(value));
    }
  }

  /**
   * Only String values are truncated; other objects are stored as given. A blank key is ignored.
   */
  public void addData(String key, Object value) {
    if (Strings.isNotBlank(key)) {
      if (value instanceof String) {
        extMap.put(key, cutParamLength((String) value));
      } else {
        extMap.put(key, value);
      }
    }
  }
  
  @JsonIgnore
  public String getData(String key, String defaultValue) {
    if (Strings.isNotBlank(key)) {
      Object obj = extMap.get(key);
      return obj != null ? String.valueOf(obj) : defaultValue;
    }
    return defaultValue;
  }
  
  /**
   * Takes wall-clock start and the nanosecond counter at the same moment, so the two can be paired
   * for this call.
   */
  public void tickTime() {
    this.startTime = SysDate.currentTime();
    this.startNanoTime = System.nanoTime();
  }
  
  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  @JsonIgnore
  public long getStartNanoTime() {
    return startNanoTime;
  }

  public void growOld() {
    this.newFlag = false;
  }

  @JsonIgnore
  public boolean isNew() {
    return newFlag;
  }

  @JsonIgnore
  public boolean isOld() {
    return !isNew();
  }

  @JsonIgnore
  public boolean isNull() {
    // Returns false in this class.
    return false;
  }
  
  /**
   * Unlike setTraceContext, the context's id becomes this record's parent id, and the record keeps
   * its own span id, so it sits as a child under that context in the same trace. A null context
   * leaves the record untouched and still new.
   */
  public void convertToSubTrace(TraceContext context) {
    if (context != null) {
      this.traceContext.setActive(context.isActive());
      this.setTraceId(context.getTraceId());
      this.setParentId(context.getId());
      this.setSampleFlag(context.getSampleFlag());
      this.setSerialNo(context.getSerialNo());
      this.setCenter(context.getCenter());
      this.setChannel(context.getChannel());
      this.setRegion(context.getRegion());
      this.setCluster(context.getCluster());
      this.growOld();
    }
  }

  /**
   * 该方法已废弃，不做任何处理。
   */
  @Deprecated
  public void transToSubTrace(String contextString) {
  }

  /**
   * The constructor first assigns new UUIDs, then setTraceContext overwrites them, so the copy
   * shares both trace id and span id with this record. Only the listed fields and the opCode,
   * bizCode, bizId and dsName entries are carried over; caller, timing, success state, errors and
   * rpc data start empty. The map casts assume those four entries were stored as Strings.
   */
  public Trace copy() {
    Trace cloneTrace = new Trace();

    cloneTrace.setTraceContext(this.getTraceContext());
    cloneTrace.setProbeType(this.getProbeType());
    cloneTrace.setParentId(this.getParentId());
    cloneTrace.setCallType(this.getCallType());
    cloneTrace.setServerType(this.getServerType());
    cloneTrace.setSysCode(this.getSysCode());

    cloneTrace.setMainService(this.isMainService());
    cloneTrace.setCrossService(this.isCrossService());
    cloneTrace.growOld();

    if (extMap.get("opCode") != null) {
      cloneTrace.setOpCode((String) extMap.get("opCode"));
    }
    if (extMap.get("bizCode") != null) {
      cloneTrace.setBizCode((String) extMap.get("bizCode"));
    }
    if (extMap.get("bizId") != null) {
      cloneTrace.setBizId((String) extMap.get("bizId"));
    }
    if (specAttrMap.get("dsName") != null) {
      cloneTrace.setDsName((String) specAttrMap.get("dsName"));
    }

    return cloneTrace;
  }

  /**
   * With this record at trace T, id A, the result has trace T, parent id A and a new id B; the
   * shared id from copy is replaced last.
   */
  public Trace createSubTrace() {
    Trace subTrace = this.copy();
    subTrace.setParentId(this.getId());
    subTrace.setId(UUIDFactory.createUUID());

    return subTrace;
  }

  /**
   * With a configured maximum of 10 and a 15-character value, this keeps the first 7 characters
   * and appends "...", giving exactly 10. Blank values and values at or under the limit are
   * returned unchanged.
   */
  private String cutParamLength(String param) {
    if (Strings.isNotBlank(param)
        && Log4xManager.config().getParamMaxLength() < param.length()) {
      return param.substring(0, (Log4xManager.config().getParamMaxLength() - 3)) + "...";
    }
    return param;
  }
}

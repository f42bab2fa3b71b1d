/*
 * Collects the outcome of transforming one class: overall success, error text, the adapter used,
 * where byte code was stored, and a per-method status map. Callers fill it through the
 * constructors and setters, and toString renders all of it as one report. The method map is
 * created by every constructor, so the report always includes a method block.
 */
package com.ai.aif.log4x.message.format;

import java.util.HashMap;
import java.util.Map;

public class TransformInfo {

  private String className;
  private boolean success;
  private String exInfo;

  private String byteLocation;
  private String adapterClass;

  private Map<String, String> methodTransInfo;

  /**
   * Leaves success false, so a record built this way reads as a failure until setSuccess is
   * called.
   */
  public TransformInfo(String className) {
    this.className = className;
    this.methodTransInfo = new HashMap<String, String>();
  }

  public TransformInfo(String className, boolean success) {
    this(className, success, null, null);
  }

  public TransformInfo(String className, boolean success, String exInfo, String byteLocation) {
    this.className = className;
    this.success = success;
    this.exInfo = exInfo;
    this.byteLocation = byteLocation;
    this.methodTransInfo = new HashMap<String, String>();
  }

  public String getAdapterClass() {
    return adapterClass;
  }

  public void setAdapterClass(String adapterClass) {
    this.adapterClass = adapterClass;
  }

  public String getClassName() {
    return className;
  }

  public void setClassName(String className) {
    this.className = className;
  }

  public boolean isSuccess() {
    return success;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

  public String getExInfo() {
    return exInfo;
  }

  public void setExInfo(String exInfo) {
    this.exInfo = exInfo;
  }

  public String getByteLocation() {
    return byteLocation;
  }

  public void setByteLocation(String byteLocation) {
    this.byteLocation = byteLocation;
  }

  /**
   * Null or empty method names are skipped. A repeated name overwrites its earlier status, so the
   * last outcome for a method wins.
   */
  public void setMethodTransformFail(String methodName, String info) {
    if (methodName != null && methodName.length() > 0) {
      methodTransInfo.put(methodName, info);
    }
  }

  public void setMethodTransformSuccess(String methodName) {
    if (methodName != null && methodName.length() > 0) {
      methodTransInfo.put(methodName, "OK");
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Error text appears only for failures. The byte-code location is appended only when
    // non-empty.
    sb.append(className).append(" is transformed ").append(success ? "success, " : "fail, ");
    sb.append(" using ").append(adapterClass).append(", ");
    if (!success) {
      sb.append("because error { ").append(exInfo).append(" }, ");
    }
    sb.append(this.getMethodInfoString());
    if (byteLocation != null && byteLocation.length() > 0) {
      sb.append("with byte code file stored at ").append(byteLocation);
    }
    return sb.toString();
  }

  /**
   * Each entry becomes a line "<name> : status,". Entry order follows the HashMap and is not the
   * order in which methods were recorded.
   */
  public String getMethodInfoString() {
    StringBuilder sb = new StringBuilder();
    if (methodTransInfo != null) {
      sb.append("Methods status {\n");
      for (Map.Entry<String, String> entry : methodTransInfo.entrySet()) {
        sb.append("\t<").append(entry.getKey()).append("> : ").append(entry.getValue()).append(",\n");
      }
      sb.append("}");
    }
    return sb.toString();
  }
}

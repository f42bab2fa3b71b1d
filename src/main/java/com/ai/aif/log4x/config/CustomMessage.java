/*
 * Mutable settings bean for one custom message type: a name and topic that TypeMapper uses to
 * route that type, a buffer-full policy defaulting to "discard", a masking switch defaulting to
 * off, and named mask entries that each pair a string with a compiled regex.
 */
package com.ai.aif.log4x.config;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class CustomMessage {

	private String name;
	private String topic;
	private String bufferFullPolicy = "discard";
	private boolean maskEnabled = false;

	private Map<String, Property<String, Pattern>> maskPattern = new HashMap<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getBufferFullPolicy() {
		return bufferFullPolicy;
	}

	public void setBufferFullPolicy(String bufferFullPolicy) {
		this.bufferFullPolicy = bufferFullPolicy;
	}

	public boolean isMaskEnabled() {
		return maskEnabled;
	}

	public void setMaskEnabled(boolean maskEnabled) {
		this.maskEnabled = maskEnabled;
	}

	/**
	 * Returns the live map, not a copy, so callers can add entries in place; the setter swaps in
	 * the caller's map.
	 */
	public Map<String, Property<String, Pattern>> getMaskPattern() {
		return maskPattern;
	}

	public void setMaskPattern(Map<String, Property<String, Pattern>> maskPattern) {
		this.maskPattern = maskPattern;
	}
}

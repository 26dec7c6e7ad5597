package com.obbelia.android;

import java.io.Serializable;

/**
 * Serializable because HttpAction stores its params in a Bundle as a serialized HashMap.
 */
public final class Param implements Serializable {
	private String name;
	private String value;
	private boolean required;
	
	public Param(String name, String value, boolean required) {
		this.name = name;
		this.value = value;
		this.required = required;
	}
	
	protected final String getName() {
		return name;
	}

	protected final void setValue(String value) {
		this.value = value;
	}

	protected final String getValue() {
		return value;
	}

	protected final boolean isRequired() {
		return required;
	}	
}

/*
 * Holds a text label and an int flag that only setReady changes, from 0 to 1.
 */
package com.veldero.reader.model;

public final class StatusHolder {
	private int flag = 0;
	private String label = "";

	public final void setReady() {
		this.flag = 1;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final String getLabel() {
		return this.label;
	}
}

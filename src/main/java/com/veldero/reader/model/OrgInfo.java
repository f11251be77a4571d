/*
 * Holds an organisation's name, id and type as plain mutable fields; id and type read 0 until set,
 * and name reads null.
 */
package com.veldero.reader.model;

public final class OrgInfo {
	private String name;
	private int id = 0;
	private int type = 0;

	public final int getId() {
		return this.id;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final void setId(int id) {
		this.id = id;
	}

	public final String getName() {
		return this.name;
	}

	public final void setType(int type) {
		this.type = type;
	}

	public final int getType() {
		return this.type;
	}
}

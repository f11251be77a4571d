/*
 * Serializable pair of a package name and a cover URL; with no setters or constructor, both read
 * null unless filled by deserialization.
 */
package com.veldero.reader.model;

import java.io.Serializable;

public final class AppPackage implements Serializable, Cloneable {
	private static String DEFAULT_PACKAGE_NAME = "MothPackage";
	private String packageName;
	private String coverUrl;

	public final String getPackageName() {
		return this.packageName;
	}

	public final String getCoverUrl() {
		return this.coverUrl;
	}

}

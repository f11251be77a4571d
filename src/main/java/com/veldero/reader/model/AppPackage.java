package com.veldero.reader.model;

import java.io.Serializable;

public final class AppPackage implements Serializable, Cloneable {
	private static String DEFAULT_PACKAGE_NAME = "MothPackage";
	private String packageName;

	public final String getPackageName() {
		return this.packageName;
	}

}

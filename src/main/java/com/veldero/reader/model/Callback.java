/*
 * Empty marker interface; BookXmlParser keeps a field of this type.
 */
package com.veldero.reader.model;

public abstract interface Callback {

}

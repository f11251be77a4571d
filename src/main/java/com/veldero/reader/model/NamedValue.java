/*
 * Serializable string value with a kind tag that starts at 1.
 */
package com.veldero.reader.model;

import java.io.Serializable;

public final class NamedValue implements Serializable {

  public String value = "";
  public int kind = 1;

  public NamedValue(String value) {
    super();
    this.kind = 1;
    this.value = value;
  }
}

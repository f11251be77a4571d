/*
 * Mutable pair of a path and a long offset, with plain accessors and no validation.
 */
package com.veldero.reader.model;

public final class ResourceEntry {
  private String path;
  private long offset;

  public final String getPath() {
    return this.path;
  }

  public final long getOffset() {
    return this.offset;
  }

  public final void setOffset(long offset) {
    this.offset = offset;
  }

  public final void setPath(String path) {
    this.path = path;
  }
}

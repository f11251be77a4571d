/*
 * Mutable record describing one cached entry by key, numeric type, path, hash, name, source and an
 * extra string, with plain accessors and no checks.
 */
package com.veldero.reader.model;

public final class CacheItem {
  /**
   * equals and hashCode are not overridden, so two items with the same key stay distinct in sets
   * and maps.
   */
  private String key;
  private int type;
  private String path;
  private String hash;
  private String name;
  private String source;
  private String extra;

  public final String getKey() {
    return this.key;
  }

  public final void setType(int type) {
    this.type = type;
  }

  public final void setKey(String key) {
    this.key = key;
  }

  public final int getType() {
    return this.type;
  }

  public final void setPath(String path) {
    this.path = path;
  }

  public final String getPath() {
    return this.path;
  }

  public final void setHash(String hash) {
    this.hash = hash;
  }

  public final String getHash() {
    return this.hash;
  }

  public final void setName(String name) {
    this.name = name;
  }

  public final String getName() {
    return this.name;
  }

  public final void setSource(String source) {
    this.source = source;
  }

  public final String getSource() {
    return this.source;
  }

  public final void setExtra(String extra) {
    this.extra = extra;
  }

  public final String getExtra() {
    return this.extra;
  }
}

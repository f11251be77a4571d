/*
 * Serializable pairing of a text with its StringCodec.md5 result and a type that starts at 1; for
 * null or empty text the encoded value stays empty.
 */
package com.veldero.reader.model;

import android.text.TextUtils;

import com.veldero.reader.util.StringCodec;

import java.io.Serializable;

public final class EncodedText implements Serializable {

  public String text = "";
  public String encodedText = "";
  public int type = 1;

  /**
   * default constructor
   */
  private EncodedText() {
    super();
    this.type = 1;
  }

  public EncodedText(String text) {
    this();
    this.text = text;
    if (!TextUtils.isEmpty(text)) {
      this.encodedText = StringCodec.md5(text);
    }
  }
}

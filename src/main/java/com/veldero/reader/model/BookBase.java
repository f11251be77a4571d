/*
 * Mutable, serializable record for a stored book file: offsets, a state code, checksum, name,
 * local path, size, URLs, remark, update and creation times and a version. The constructor sets
 * the starting values, and every other member is a plain getter or setter with no checks.
 */
package com.veldero.reader.model;

import java.io.Serializable;
import java.util.Date;

import com.veldero.reader.util.DateUtils;

public final class BookBase implements Serializable {

  /**
   * startOffset and endOffset are plain longs with no check that start is not past end; both begin
   * at 0.
   */
  protected long startOffset;
  protected long endOffset;
  protected String state;
  protected String checksum;
  protected String fileName;
  protected String localPath;
  protected long fileSize;
  protected String coverUrl;
  protected String url;
  protected String remark;
  protected long updateTime;
  protected String createTime;

  protected int version;

  /**
   * One-letter state codes that are static but not final, so any code can reassign them; new
   * records start as STATE_NEW.
   */
  public static String STATE_ACTIVE = "A";
  public static String STATE_UPDATED = "U";
  public static String STATE_DELETED = "D";
  public static String STATE_NEW = "N";

  public final long getStartOffset() {
    return this.startOffset;
  }

  public final void setVersion(int version) {
    this.version = version;
  }

  public final void setStartOffset(long startOffset) {
    this.startOffset = startOffset;
  }

  public final void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public final long getEndOffset() {
    return this.endOffset;
  }

  public final void setEndOffset(long endOffset) {
    this.endOffset = endOffset;
  }

  public final void setLocalPath(String localPath) {
    this.localPath = localPath;
  }

  public final int getVersion() {
    return this.version;
  }

  public final void setFileSize(long fileSize) {
    this.fileSize = fileSize;
  }

  public final void setState(String state) {
    this.state = state;
  }

  public final String getLocalPath() {
    return this.localPath;
  }

  public final void setUpdateTime(long updateTime) {
    this.updateTime = updateTime;
  }

  public final void setCreateTime(String createTime) {
    this.createTime = createTime;
  }

  public final long getFileSize() {
    return this.fileSize;
  }

  public final void setUrl(String url) {
    this.url = url;
  }

  public final String getFileName() {
    return this.fileName;
  }

  public final void setCoverUrl(String coverUrl) {
    this.coverUrl = coverUrl;
  }

  public final long getUpdateTime() {
    return this.updateTime;
  }

  public final void setRemark(String remark) {
    this.remark = remark;
  }

  public final String getState() {
    return this.state;
  }

  public final void setChecksum(String checksum) {
    this.checksum = checksum;
  }

  public final String getCreateTime() {
    return this.createTime;
  }

  public final String getUrl() {
    return this.url;
  }

  public final String getCoverUrl() {
    return this.coverUrl;
  }

  public final String getRemark() {
    return this.remark;
  }

  public final String getChecksum() {
    return this.checksum;
  }

  /**
   * default constructor
   */
  public BookBase() {
    super();

    // Defaults are state N, version 1, zero offsets and updateTime 0, while createTime is stamped
    // from the current clock with the pattern yyyyMMddHHmmss (year through seconds, no
    // separators), so creation time is held as text and update time as a number.
    this.state = BookBase.STATE_NEW;
    this.version = 1;
    this.startOffset = 0;
    this.endOffset = 0;
    this.updateTime = 0;
    this.createTime = DateUtils.format("yyyyMMddHHmmss", new Date());
  }
}

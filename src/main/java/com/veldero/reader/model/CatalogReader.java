/*
 * Reads a book's archive file through a RandomAccessInput. A small index near the start locates
 * blocks, block 2 holds the compressed table of contents, and a header pair at bytes 25 and 29
 * gives the offset and length of an embedded file. loadCatalog picks one of two table-of-contents
 * layouts from the book's sort order and rebuilds a TocEntry tree, while extractFile and
 * extractFileLogged copy the embedded file to disk. One ReentrantLock serializes the
 * seek-then-read steps on the shared archive position.
 */
package com.veldero.reader.model;

import android.util.Log;

import com.veldero.reader.net.ReaderHelper;
import com.veldero.reader.util.io.FileRandomAccessInput;
import com.veldero.reader.util.io.RandomAccessInput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Stack;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public final class CatalogReader {
  private RandomAccessInput archive = null;
  private Book book;
  /**
   * Copy buffer size of 2 MiB (2097152 bytes); static and non-final, so it is shared by all
   * readers.
   */
  private static int chunkSize = 2097152;
  private Lock lock;
  private int position;
  private UserSession config;

  private CatalogReader() {
    super();
    this.position = 0;
    this.archive = null;
    this.config = null;
    this.lock = new ReentrantLock();
    this.config = UserSession.getInstance();

  }

  /**
   * Opens the archive named by Book.buildTbfmFileName for the book id under ReaderHelper's base
   * directory; any failure, checked or not, is rethrown as an IOException with the original as its
   * cause.
   */
  public CatalogReader(Book book) throws IOException {
    this();
    this.book = book;

    try {
      this.archive = new FileRandomAccessInput(ReaderHelper
          .getFileInBaseDir(Book.buildTbfmFileName(book.getBookId())));
    } catch (Exception e) {
      throw new IOException(e.getMessage(), e);
    }

  }

  /**
   * Index layout: a count byte at offset 5, then per entry one key byte, a 4-byte little-endian
   * offset and a 4-byte little-endian length, mapped as key to {offset, length}. Example: offset
   * bytes 10 00 01 00 give 16 + 65536 = 65552. A repeated key overwrites the earlier entry.
   */
  private HashMap readIndex() throws IOException {
    this.archive.seek(5L);
    int count = this.archive.read();

    HashMap index = new HashMap();
    for (int i = 0; i < count; i++) {
      int key = this.archive.read();
      int offset = (this.archive.read() + (this.archive.read() << 8) + (this
          .archive.read() << 16)) + (this.archive.read() << 24);
      int length = (this.archive.read() + (this.archive.read() << 8) + (this
          .archive.read() << 16)) + (this.archive.read() << 24);
      index.put(new Integer(key), new int[] { offset, length });
    }

    return index;
  }

  /**
   * Rejects a missing or negative pair, then copies in pieces of at most chunkSize, shrinking the
   * last piece to what remains; length 5,000,000 reads 2,097,152, 2,097,152 and 805,696 bytes, and
   * length 0 returns an empty array.
   */
  private byte[] readBlock(int[] pair) throws IOException {
    if (pair == null || pair[0] < 0 || pair[1] < 0) {
      throw new IOException("invalid catalog block");
    }
    int length = pair[1];
    this.archive.seek(pair[0]);
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunkSize));
    byte[] chunk = new byte[Math.min(length, chunkSize)];
    int remaining = length;
    while (remaining > 0) {
      if (remaining < chunk.length) {
        chunk = new byte[remaining];
      }
      this.archive.readFully(chunk);
      out.write(chunk, 0, chunk.length);
      remaining -= chunk.length;
    }
    return out.toByteArray();
  }

  private TocEntry[] readCatalogV2() throws IOException, InterruptedException {

    // Only the index lookup and raw block read are locked; the returned bytes are private, so
    // inflating and tree building run unlocked.
    this.lock.lockInterruptibly();
    byte[] contentBytes;
    try {
      HashMap index = readIndex();
      int[] pair = (int[]) index.get(new Integer(2));
      contentBytes = readBlock(pair);

    } finally {
      this.lock.unlock();
    }
    ByteArrayInputStream bin = new ByteArrayInputStream(contentBytes);
    InflaterInputStream in = new InflaterInputStream(bin, new Inflater(false));
    int count = in.read() + (in.read() << 8) + (in.read() << 16)
        + (in.read() << 24);

    TocEntry[] toplevel = new TocEntry[0];
    byte[] buffer = new byte[10 * 1024];

    Stack stack = new Stack();
    Stack parents = new Stack();

    int lastLevel = 0;
    TocEntry lastEntry = null;

    for (int i = 0; i < count; i++) {
      // Each V2 entry holds a 2-byte little-endian page, a 1-byte level, a 2-byte length plus
      // UTF-8 title, a 2-byte length plus UTF-8 anchor, then one byte that is read and discarded.
      int page = in.read() + (in.read() << 8);
      int level = in.read();

      int len = in.read() + (in.read() << 8);
      // read returns -1 at end of stream, which makes the sum negative, e.g. -1 + (-1 << 8) =
      // -257, so a truncated length becomes an EOFException.
      if (len < 0) {
        throw new EOFException();
      }
      if (len > buffer.length) {
        buffer = new byte[len];
      }
      for (int j = 0; j < len; j++) {
        buffer[j] = (byte) in.read();
      }
      String content = new String(buffer, 0, len, "UTF-8");

      len = in.read() + (in.read() << 8);
      if (len < 0) {
        throw new EOFException();
      }
      if (len > buffer.length) {
        buffer = new byte[len];
      }
      for (int p = 0; p < len; p++) {
        buffer[p] = (byte) in.read();
      }
      String anchorStr = new String(buffer, 0, len, "UTF-8");

      in.read();

      TocEntry e = new TocEntry();
      e.pageIndex = page;
      e.level = level;
      e.title = content;
      e.anchor = anchorStr;

      // stack holds the sibling array of each enclosing level and parents the entry that will own
      // the array being built; a deeper level saves both, then starts the new array from
      // lastEntry's existing children plus e.
      if (level > lastLevel) {
        stack.push(toplevel);
        parents.push(lastEntry);

        TocEntry[] cur = lastEntry.children;
        int size = cur.length;
        TocEntry[] newcur = new TocEntry[size + 1];
        System.arraycopy(cur, 0, newcur, 0, size);
        newcur[size] = e;
        toplevel = newcur;
      }

      else if (level == lastLevel) {
        TocEntry[] cur = toplevel;
        int size = cur.length;
        TocEntry[] newcur = new TocEntry[size + 1];
        System.arraycopy(cur, 0, newcur, 0, size);
        newcur[size] = e;
        toplevel = newcur;
      }

      else {
        // Moving up pops one frame per level of difference and stores each finished array as its
        // parent's children. Example: levels 0,1,1,0 for A,B,C,D give B pushing [A] and A, C
        // making [B,C], then D popping once so A.children is [B,C] and the array becomes [A,D].
        for (int k = level; k < lastLevel; k++) {
          TocEntry parent = (TocEntry) parents.pop();
          TocEntry[] t = toplevel;
          toplevel = ((TocEntry[]) stack.pop());
          parent.children = t;
        }

        TocEntry[] cur = toplevel;
        int size = cur.length;
        TocEntry[] newcur = new TocEntry[size + 1];
        System.arraycopy(cur, 0, newcur, 0, size);
        newcur[size] = e;
        toplevel = newcur;
      }

      lastLevel = e.level;
      lastEntry = e;
    }

    // Entries still open at the end are attached here, deepest first, leaving the level-0 array to
    // return.
    while (!stack.isEmpty()) {
      TocEntry parent = (TocEntry) parents.pop();
      TocEntry[] t = toplevel;
      toplevel = ((TocEntry[]) stack.pop());
      parent.children = t;
    }

    in.close();
    return toplevel;
  }

  /**
   * Same index lookup, block 2 and tree building as readCatalogV2, but each entry is only page,
   * level and title, with no length prefixes, no anchor and no trailing byte.
   */
  private TocEntry[] readCatalogV1() throws IOException, InterruptedException {
    this.lock.lockInterruptibly();
    byte[] contentBytes;
    try {
      HashMap index = readIndex();
      int[] pair = (int[]) index.get(new Integer(2));
      contentBytes = readBlock(pair);
    } finally {
      this.lock.unlock();
    }
    ByteArrayInputStream bin = new ByteArrayInputStream(contentBytes);
    InflaterInputStream in = new InflaterInputStream(bin, new Inflater(false));

    int count = ((in.read() + (in.read() << 8)) + (in.read() << 16))
        + (in.read() << 24);

    TocEntry[] toplevel = new TocEntry[0];
    byte[] buffer = new byte[10 * 1024];

    Stack stack = new Stack();
    Stack parents = new Stack();

    int lastLevel = 0;
    TocEntry lastEntry = null;

    for (int i = 0; i < count; i++) {
      int page = in.read() + (in.read() << 8);
      int level = in.read();

      // the title is terminated by a zero byte (or the end of the stream)
      int c;
      int len = 0;
      while ((c = in.read()) > 0) {
        // The buffer doubles when full, so titles over 10240 bytes still fit; the copy keeps the
        // len bytes already read.
        if (len == buffer.length) {
          byte[] larger = new byte[buffer.length * 2];
          System.arraycopy(buffer, 0, larger, 0, len);
          buffer = larger;
        }
        buffer[len] = (byte) c;
        len++;
      }

      String content = new String(buffer, 0, len, "UTF-8");

      TocEntry e = new TocEntry();
      e.pageIndex = page;
      e.level = level;
      e.title = content;

      if (level > lastLevel) {
        stack.push(toplevel);
        parents.push(lastEntry);

        TocEntry[] cur = lastEntry.children;
        int size = cur.length;
        TocEntry[] newcur = new TocEntry[size + 1];
        System.arraycopy(cur, 0, newcur, 0, size);
        newcur[size] = e;
        toplevel = newcur;
      }

      else if (level == lastLevel) {
        TocEntry[] cur = toplevel;
        int size = cur.length;
        TocEntry[] newcur = new TocEntry[size + 1];
        System.arraycopy(cur, 0, newcur, 0, size);
        newcur[size] = e;
        toplevel = newcur;
      }

      else {
        for (int k = level; k < lastLevel; k++) {
          TocEntry parent = (TocEntry) parents.pop();
          TocEntry[] t = toplevel;
          toplevel = ((TocEntry[]) stack.pop());
          parent.children = t;
        }

        TocEntry[] cur = toplevel;
        int size = cur.length;
        TocEntry[] newcur = new TocEntry[size + 1];
        System.arraycopy(cur, 0, newcur, 0, size);
        newcur[size] = e;
        toplevel = newcur;
      }

      lastLevel = e.level;
      lastEntry = e;
    }

    while (!stack.isEmpty()) {
      TocEntry parent = (TocEntry) parents.pop();
      TocEntry[] t = toplevel;
      toplevel = ((TocEntry[]) stack.pop());
      parent.children = t;
    }

    in.close();
    return toplevel;
  }

  /**
   * The embedded file's offset and length are 4-byte little-endian values at header bytes 25 and
   * 29, built as long so a set top bit does not turn them negative.
   */
  public final int extractFile(String targetFileName) throws IOException,
      InterruptedException {

    this.lock.lockInterruptibly();
    // Output goes to a temp name and is renamed only after all bytes are written and the stream
    // closed, so the target name is never left holding a partial copy; a leftover temp file is
    // deleted first.
    String tmpfile = targetFileName + "tmp";
    System.out.println("tmpfiletmpfile:" + tmpfile);
    File itmpfile = new File(tmpfile);
    if (itmpfile.exists()) {
      itmpfile.delete();
    }

    try {
      this.archive.seek(25L);
      long offset = ((this.archive.read() + ((long) this.archive.read() << 8)) + ((long) this.archive
          .read() << 16)) + ((long) this.archive.read() << 24);
      this.archive.seek(29L);
      long length = ((this.archive.read() + ((long) this.archive.read() << 8)) + ((long) this.archive
          .read() << 16)) + ((long) this.archive.read() << 24);

      int finished = 0;
      FileOutputStream output = new FileOutputStream(itmpfile);
      // Whole chunks are copied while a full chunk still fits below length, then the remainder;
      // length 5,000,000 copies two 2,097,152-byte chunks and a final 805,696, and length exactly
      // twice chunkSize gives one loop chunk plus a full-size remainder.
      if (length > chunkSize) {
        byte[] contexts = new byte[chunkSize];
        while (finished + chunkSize < length) {
          this.archive.seek(offset + finished);
          this.archive.readFully(contexts);
          output.write(contexts, 0, chunkSize);
          output.flush();
          finished += chunkSize;// 文件移动位置
        }
        int leftlen = (int) (length - finished);
        contexts = new byte[leftlen];
        this.archive.seek(offset + finished);
        this.archive.readFully(contexts);
        output.write(contexts, 0, (int) (length - finished));
        output.flush();
      } else {
        // At or below chunkSize the file is read into one buffer; length 0 writes an empty file.
        byte[] contexts = new byte[(int) length];
        this.archive.seek(offset);
        this.archive.readFully(contexts);
        output.write(contexts);
      }
      output.close();
      itmpfile.renameTo(new File(targetFileName));
    } finally {
      this.lock.unlock();
    }
    return 0;
  }

  public final TocEntry[] loadCatalog() throws IOException,
      InterruptedException {
    // Sort order 0 selects readCatalogV1 and 4137 selects readCatalogV2; any other value returns
    // null.
    if (this.book.getSortOrder() == 0) {
      return readCatalogV1();
    } else {
      if (this.book.getSortOrder() == 4137) {
        return readCatalogV2();
      }
    }
    return null;
  }

  /**
   * Same copy as extractFile without the console line, adding an Android log of the remaining byte
   * count before the final piece and a flush in the single-buffer branch.
   */
  public final int extractFileLogged(String targetFileName) throws IOException,
      InterruptedException {
    this.lock.lockInterruptibly();
    String tmpfile = targetFileName + "tmp";
    File itmpfile = new File(tmpfile);
    if (itmpfile.exists()) {
      itmpfile.delete();
    }

    try {
      this.archive.seek(25L);
      long offset = ((this.archive.read() + ((long) this.archive.read() << 8)) + ((long) this.archive
          .read() << 16)) + ((long) this.archive.read() << 24);
      this.archive.seek(29L);
      long length = ((this.archive.read() + ((long) this.archive.read() << 8)) + ((long) this.archive
          .read() << 16)) + ((long) this.archive.read() << 24);

      int finished = 0;
      FileOutputStream output = new FileOutputStream(itmpfile);
      if (length > chunkSize) {
        byte[] contexts = new byte[chunkSize];
        while (finished + chunkSize < length) {
          this.archive.seek(offset + finished);
          this.archive.readFully(contexts);
          output.write(contexts, 0, chunkSize);
          output.flush();
          finished += chunkSize;// 文件移动位置
        }

        Log.i("内存：", new StringBuilder().append(length - finished).toString());
        int leftlen = (int) (length - finished);
        contexts = new byte[leftlen];
        this.archive.seek(offset + finished);
        this.archive.readFully(contexts);
        output.write(contexts, 0, (int) (length - finished));
        output.flush();

      } else {
        byte[] contexts = new byte[(int) length];
        this.archive.seek(offset);
        this.archive.readFully(contexts);
        output.write(contexts);
        output.flush();
      }
      output.close();
      itmpfile.renameTo(new File(targetFileName));
    } finally {
      this.lock.unlock();
    }
    return 0;
  }
}

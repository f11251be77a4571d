package com.veldero.reader.util.io;

import java.io.IOException;

/**
 * A file read at any position: read() gives 0..255 and -1 at the end, readFully fills the whole
 * array or throws EOFException.
 */
public interface RandomAccessInput {
	void seek(long pos) throws IOException;

	int read() throws IOException;

	void readFully(byte[] b) throws IOException;

	void close() throws IOException;
}

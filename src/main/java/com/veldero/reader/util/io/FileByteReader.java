package com.veldero.reader.util.io;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Reads the leading bytes of a file, read(byte[]) from the start.
 */
public class FileByteReader extends FileRandomAccessInput {
	public FileByteReader(File file) throws FileNotFoundException {
		super(file);
	}
}

package com.veldero.reader.util.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * A file opened read-only; RandomAccessFile already holds every RandomAccessInput method.
 */
public class FileRandomAccessInput extends RandomAccessFile implements RandomAccessInput {
	public FileRandomAccessInput(File file) throws FileNotFoundException {
		super(file, "r");
	}
}

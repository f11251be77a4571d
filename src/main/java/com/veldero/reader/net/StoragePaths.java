package com.veldero.reader.net;

import com.veldero.reader.exception.BookStateException;

import java.io.File;

/**
 * Where the readers keep their files: the root is the download dir of ReaderHelper, with the
 * unpacked books under root/temp.
 */
public final class StoragePaths {

    public static File getRootDir() throws BookStateException {
        return ReaderHelper.getDownloadDir();
    }
}

/*
 * Static helpers for storage paths, request signing, form validation and removal of a book's
 * downloaded files. Every path starts from getSDCARDDirectory, which picks external storage when
 * it is mounted and the data directory otherwise. getDownloadDir builds TimeEBO2/reader/download
 * beneath that root, and getFileInBaseDir and deleteTaskFiles both use it as their base.
 * deleteTaskFiles removes only files whose canonical path lies inside that directory, checked by
 * isWithin, and clears a book's temp folder through deleteRecursively.
 */
package com.veldero.reader.net;

import android.content.Context;
import android.os.Environment;

import com.veldero.ah2.R;
import com.veldero.reader.exception.BookStateException;
import com.veldero.reader.model.Book;
import com.veldero.reader.model.StatusHolder;
import com.veldero.reader.util.StringCodec;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 应用使用的目录结构如下：
 * 
 * <pre>
 *   basedir/
 *     └── TimeEBO2
 *         └── reader
 *             └── download          ==> 下载目录
 *                 └── temp
 *                     └── baseFileName   ==> 每本有声图书的目录
 * </pre>
 */
public final class ReaderHelper {

    private static String namePattern = "[0-9a-zA-Z]*";
    private static String emailPattern = "\\w+([-+.']\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";

    /**
     * 返回存储根目录。在外部存储已挂载时使用外部存储，否则使用 data 目录。
     * 
     */
    public static String getSDCARDDirectory() {
        // Chosen again on each call, so the root follows the current mount state.
        String basePath = isExternalStorageMounted() ? Environment
                .getExternalStorageDirectory().getPath() : Environment
                .getDataDirectory().getPath();

        return basePath;
    }

    /**
     * 应用文件管理目录
     */
    public static String getAppDir() {
        return getSDCARDDirectory() + "/" + "TimeEBO2/";
    }

    /**
     * 存储根目录，不存在时创建
     */
    public static File getStorageDir() {
        String storagePath = getSDCARDDirectory();

        File baseDir = new File(getSDCARDDirectory());
        // mkdirs creates any missing parents too; the root File is returned whether or not
        // creation succeeded.
        if (!baseDir.exists()) {
            storagePath += " not exists!";
            baseDir.mkdirs();
        }

        return baseDir;
    }


    /**
     * 书籍下载目录
     * 
     * @return
     * @throws BookStateException when the directory can't be created
     */
    public static File getDownloadDir() throws BookStateException {
        String storagePath = getSDCARDDirectory() + "/TimeEBO2/reader/download";
        File downloadDir = new File(storagePath);

        // Both commands are started through Runtime.exec and not waited on; an IOException is
        // printed and ignored, so chmod never stops the method.
        String chmodCmd = "chmod 755 " + downloadDir.getParentFile().getAbsolutePath();
        String chmodCmd2 = "chmod 755 " + downloadDir.getAbsolutePath();
        try {
            Runtime.getRuntime().exec(chmodCmd);
            Runtime.getRuntime().exec(chmodCmd2);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (!downloadDir.exists()) {
            storagePath += " not exists!";
            downloadDir.mkdirs();
        }
        // Reached both when mkdirs failed and when a plain file already sits at the path; either
        // way the caller gets BookStateException instead of a non-directory.
        if (!downloadDir.isDirectory()) {
            throw new BookStateException();
        }

        return downloadDir;
    }


    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 得到下载文件实际全路径
     * 
     * @param fileName
     *            文件名称
     * @return
     *            文件存放路径
     */
    public static File getFileInBaseDir(String fileName) throws BookStateException {
        // Neither checks nor creates fileName, but the call may create the download directory as a
        // side effect.
        File dir = getDownloadDir();
        return new File(dir, fileName);
    }

    public static String md5Sign(String password, String mac, byte[] input)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {

        byte[] arr1 = password.getBytes("utf-8");
        byte[] arr2 = mac.getBytes("utf-8");

        // Bytes are laid out as password, then input, then mac, with no separator between them,
        // and both strings are encoded as UTF-8.
        byte[] comb = new byte[arr1.length + input.length + arr2.length];

        System.arraycopy(arr1, 0, comb, 0, arr1.length);
        int offset = arr1.length;
        System.arraycopy(input, 0, comb, offset, input.length);
        offset += input.length;
        System.arraycopy(arr2, 0, comb, offset, arr2.length);

        char hexDigits[] = {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b',
                'c', 'd', 'e', 'f'
        };

        MessageDigest messageDigest = MessageDigest.getInstance("MD5");

        messageDigest.update(comb);
        byte md[] = messageDigest.digest();

        int index = 0;
        char str[] = new char[32];
        for (int i = 0; i < 16; i++) {
            byte b = md[i];
            // Each digest byte gives two lowercase hex digits, high nibble first. The & 0xf drops
            // the sign bits that >> copies in: byte -89 (0xA7) shifts to -6, which masks to 10 and
            // gives "a", and the low nibble 7 gives "7".
            str[index++] = hexDigits[b >> 4 & 0xf];
            str[index++] = hexDigits[b & 0xf];
        }

        return new String(str);
    }


    /**
     * 删除书籍文件，包括解压出来的文件以及缓存文件
     * 
     */
    public static void deleteTaskFiles(Book task) throws BookStateException {
        File file;
        // Sort order 0 removes the two stored files, and 4137 removes the same files plus the
        // book's folder under download/temp; any other value deletes nothing.
        if (task.getSortOrder() == 0) {
            File bfmFileName = getDownloadDir();
            String tempName = task.getTbfmFileName().toString();
            file = new File(bfmFileName, tempName);
            // Deletes only an existing file whose canonical path is strictly inside the download
            // directory, so a name that resolves elsewhere is left alone.
            if (file.exists() && isWithin(bfmFileName, file)) {
                file.delete();
            }
            tempName = task.getBfmFileName();
            File tempFile = new File(bfmFileName, tempName);
            if (tempFile.exists() && isWithin(bfmFileName, tempFile)) {
                tempFile.delete();
            }

        } else if (task.getSortOrder() == 4137) {

            File bfmFileName = getDownloadDir();
            String tempName = task.getTbfmFileName().toString();
            file = new File(bfmFileName, tempName);
            if (file.exists() && isWithin(bfmFileName, file)) {
                file.delete();
            }
            tempName = task.getBfmFileName();
            File tempFile = new File(bfmFileName, tempName);
            if (tempFile.exists() && isWithin(bfmFileName, tempFile)) {
                tempFile.delete();
            }

            String baseFileName = task.getBaseFileName();
            // 删除 temp 下该书的目录
            String trackPath = bfmFileName.toString() + "/temp/" + baseFileName;
            File trackDir = new File(trackPath);
            // The folder must lie inside download/temp; it is deleted recursively because
            // File.delete removes only empty directories.
            if (trackDir.exists() && isWithin(new File(bfmFileName, "temp"), trackDir)) {
                deleteRecursively(trackDir);
            }
        }
    }

    public static boolean validateEmail(Context context, String email, StatusHolder data) {
        boolean result = false;

        // On failure the holder is marked ready and given a localized message; on success it is
        // left untouched.
        if (email == null || email.equalsIgnoreCase("")) {
            data.setReady();
            data.setLabel(context.getResources().getString(R.string.strNullNameTip));
        } else {
            Pattern pattern = Pattern.compile(emailPattern);
            Matcher matcher = pattern.matcher(email);
            if (!matcher.matches()) {
                data.setReady();
                data.setLabel(context.getResources().getString(R.string.strMailPatternError));
            } else {
                result = true;
            }
        }

        return result;
    }

    public static boolean validatePassword(Context context, String password,
            String confirmPwd, StatusHolder data) {

        boolean result = false;

        // Both fields must be non-null and non-empty and then match exactly, case included. An
        // empty confirmation gets the first message and a mismatch gets the second.
        if (password == null || password.equalsIgnoreCase("") || confirmPwd == null || confirmPwd.equalsIgnoreCase("")) {
            data.setReady();
            data.setLabel(context.getResources().getString(R.string.strNullPassTip));
        } else if (!password.equals(confirmPwd)) {
            data.setReady();
            data.setLabel(context.getResources().getString(R.string.strErrorPassTip));
        } else {
            result = true;
        }

        return result;
    }
    
    public static String buildSignedQuery(HashMap data, String secret) {
        // Sorting the keys makes the signed text independent of HashMap iteration order; the keys
        // are assumed to be strings.
        List<String> keys = new ArrayList<String>(data.keySet());
        Collections.sort(keys);

        String query = "";
        boolean isFirst = true;

        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String value = String.valueOf(data.get(key));

            // Values that StringCodec.isNullOrEmpty reports after trimming are left out of both
            // the query and the signed text; a null value becomes the text null and is kept.
            if (StringCodec.isNullOrEmpty(value.trim())) {
                continue;
            }

            if (isFirst) {
                query += key + "=" + value;
                isFirst = false;
            } else {
                query += "&" + key + "=" + value;
            }
        }

        // The secret is hashed with the query but never appended. For example, {b=2, a=1, c=" "}
        // gives a=1&b=2, which is signed as md5 of a=1&b=2 plus the secret and returned as
        // a=1&b=2&sign= followed by the hash. If every value is dropped, the result begins with
        // &sign=.
        String sign = StringCodec.md5(query + secret);

        query += "&sign=" + sign;

        return query;
    }

    /*---------------------------------- 内部方法定义 ----------------------------------*/

    private static boolean isWithin(File baseDir, File file) {
        try {
            String base = baseDir.getCanonicalPath();
            String path = file.getCanonicalPath();
            // The added separator stops a sibling such as download2 from counting as inside
            // download, and makes the base itself count as outside; an IOException also counts as
            // outside.
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean deleteRecursively(File dir) {
        // Children are deleted first because a non-empty directory can't be deleted; the first
        // failure returns false and leaves the rest in place.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

}

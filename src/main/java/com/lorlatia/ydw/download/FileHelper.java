/*
 * Static file helpers for the download code: writing and reading whole text files, creating
 * directory chains, recursive deletion in Java, copying one file into another, and joining path
 * segments. Copying and removing can also be handed to the system cp and rm commands, which build
 * a command string from the given options and paths and start it through Runtime.exec. The methods
 * keep no shared state, and none needs another to be called first, apart from the small chains
 * where unlink calls rm and getFileContent calls readString.
 */
package com.lorlatia.ydw.download;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.compress.utils.IOUtils;

public class FileHelper {
    /**
     * Encodes the text as UTF-8 and either appends it or truncates the file first; the stream is
     * closed even when the write fails.
     */
    public static void putFileContent(String path, String content, boolean append) throws Exception {
        FileOutputStream fos = new FileOutputStream(path, append);
        try {
            fos.write(content.getBytes("utf8"));
        } finally {
            fos.close();
        }
    }

    /**
     * Reads line by line, and readLine drops the line terminators, so lines are joined with
     * nothing between them: "a\nb" comes back as "ab". Closing the BufferedReader also closes the
     * reader passed in.
     */
    public static String readString(InputStreamReader fin) throws IOException {
        BufferedReader br = new BufferedReader(fin);
        StringBuilder value = new StringBuilder();
        try {
            String line = null;
            while ((line = br.readLine()) != null) {
                value.append(line);
            }
        } finally {
            br.close();
        }
        return value.toString();
    }

    /**
     * Returns null rather than throwing when the path does not exist; FileReader reads the text
     * with the platform's default charset.
     */
    public static String getFileContent(String path) throws IOException {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }

        FileReader fin = new FileReader(file);
        try {
            return readString(fin);
        } finally {
            fin.close();
        }
    }

    public static void ensureDir(String path) {
        ensureDir(new File(path));
    }

    /**
     * Creates missing parents first by recursion, then this directory; the result is true when the
     * directory already existed or mkdir succeeded, and the parents' results are ignored.
     */
    public static boolean ensureDir(File dir) {
        boolean exists = dir.exists();
        if(!exists) {
            ensureDir(dir.getParentFile());
            exists = dir.mkdir();
        }

        return exists;
    }

    /**
     * Runtime.exec only starts cp, so the copy may still be running when this returns, and its
     * exit status is not read here.
     */
    public static void shellCopy(String path, String savePath, String options) throws IOException {
        if (options == null) options = "";
        String cmd = String.format("cp %s  %s  %s", options, path, savePath) ;
        java.lang.Runtime.getRuntime().exec(cmd);
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    /**
     * Works depth-first: children are removed before their directory, and any failed child turns
     * the result false; when f exists, the final result is that of deleting f itself.
     */
    public static boolean deleteDir(File f) {
        boolean success = true;
        if (f.isDirectory()) {
            String[] children = f.list();
            if (children != null) {
                for (String child : children) {
                    boolean s = deleteDir(new File(f, child));
                    if (!s) {
                        success = false;
                    }
                }
            }
        }

        // Delete the file or the directory itself
        if (f.exists()) {
            success = f.delete();
        }
        return success;
    }

    public static void unlink(File file) throws IOException {
        unlink(file.getAbsolutePath());
    }

    /**
     * Removes files and whole directory trees through rm -rf, which, like shellCopy, only starts
     * the command.
     */
    public static void unlink(String path) throws IOException {
        rm(path, "-rf");
    }

    public static void rm(String path, String options) throws IOException {
        if (options == null) options = "";
        String cmd = String.format("rm  %s %s", options, path) ;
        java.lang.Runtime.getRuntime().exec(cmd);
    }

    /**
     * Returns null for a null or empty array and returns a single element unchanged; later empty
     * segments are skipped, and a slash is inserted only when neither side already has one, so
     * joinPath("a/", "b", "", "c") gives "a/b/c".
     */
    public static String joinPath(String... paths) {
        if(paths==null) {
            return null;
        }
        if(paths.length==0) {
            return null;
        }

        int size = paths.length;
        String firstPath = paths[0];
        if(size==1) {
            return firstPath;
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append(firstPath);
        for(int i=1; i<size; i++) {
            String p = paths[i];
            if(TextUtils.isEmpty(p)) {
                continue;
            }

            if (buffer.charAt(buffer.length() - 1) != '/' && !p.startsWith("/")) {
                buffer.append("/");
            }

            buffer.append(p);
        }

        return buffer.toString();
    }

    /**
     * 文件拷贝
     */
    public static boolean copyFile(File src, File dst, boolean deleteOnFinished) throws Exception {
        // A missing, non-regular or unreadable source is logged and reported as false; any
        // exception while copying is printed and then rethrown.
        try {
            if (!src.exists()) {
                Log.e("--Method--", "copyFile:  src not exist.");
                return false;
            } else if (!src.isFile()) {
                Log.e("--Method--", "copyFile:  src not file.");
                return false;
            } else if (!src.canRead()) {
                Log.e("--Method--", "copyFile:  src cannot read.");
                return false;
            }

            // Both streams close, even when the destination cannot be opened.
            try (FileInputStream fis = new FileInputStream(src);
                 FileOutputStream fos = new FileOutputStream(dst)) {
                IOUtils.copy(fis, fos);
                fos.flush();
            }

            // Reached only after the copy has completed, so a copy that throws leaves the source
            // in place.
            if(deleteOnFinished) {
                src.delete();
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}

/*
 * Static file helpers for locally stored books. They check for and load a saved text file, write
 * one and remove partial output on failure, download page HTML, delete directory trees, and rename
 * legacy version folders and files. Book file locations come from LookupProperty, so callers and
 * these helpers agree on paths through that object.
 */
package com.Evsalix.LiveBible;

import com.Evsalix.LiveBible.util.IOUtilities;
import com.Evsalix.LiveBible.util.LogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public final class BibleStorage {
    private static final String LOG_TAG = "BibleStorage";

    private static final int HTML_BUFFER_SIZE = 8192;

    /**
     * Files shorter than 150 bytes are deleted and reported absent; a 100-byte leftover returns
     * false and is gone afterwards.
     */
    public static boolean BookAvailable(final LookupProperty prop) {
        final File file = new File(prop.getBookFilename());

        long length = file.length();
        if (file.exists() && length >= 0 && length < 150) {
            file.delete();
        }

        return file.exists();
    }

    /**
     * Deletes depth-first and stops at the first child that cannot be removed, returning false and
     * leaving later children and the directory in place; a plain file is just deleted.
     */
    public static boolean DeleteDir(final File dir) {
        if (dir.isDirectory()) {
            final String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                final boolean success = DeleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }

    /**
     * bookString names a root holding one directory per language; when it is missing or empty it
     * is created and false is returned. Otherwise each language directory has its legacy version
     * folders and .lbb files renamed to current names, and OBJ.lbb deleted. The result is true
     * when any legacy entry existed, even if its rename failed. An exception stops the scan, is
     * logged, and the result so far is returned.
     */
    public static boolean FixBookNaming(String bookString) {
        boolean result = false;

        final File file = new File(bookString);
        final File[] langDir = file.listFiles();
        if (langDir == null || langDir.length < 1) {
            file.mkdirs();
            return result;
        }

        try {
            for (File elem : langDir) {
                if (elem.isDirectory()) {
                    String path = elem.getAbsolutePath();

                    File oldFile = new File(path + "/YOUNG/");
                    if (oldFile.exists()) { oldFile.renameTo(new File(path + "/YLT/")); result = true; }
                    oldFile = new File(path + "/BDS-IBS/");
                    if (oldFile.exists()) { oldFile.renameTo(new File(path + "/BDS/")); result = true; }
                    oldFile = new File(path + "/JFAA/");
                    if (oldFile.exists()) { oldFile.renameTo(new File(path + "/AA/")); result = true; }
                    oldFile = new File(path + "/JFAA.lbb");
                    if (oldFile.exists()) { oldFile.renameTo(new File(path + "/AA.lbb")); result = true; }
                    oldFile = new File(path + "/OBJ.lbb");
                    if (oldFile.exists()) { oldFile.delete(); result = true; }
                    oldFile = new File(path + "/KAIROLI/");
                    if (oldFile.exists()) { oldFile.renameTo(new File(path + "/KAR/")); result = true; }
                    oldFile = new File(path + "/UKRV/");
                    if (oldFile.exists()) { oldFile.renameTo(new File(path + "/UKR/")); result = true; }
                    oldFile = new File(path + "/CUVT/");
                    if (oldFile.exists()) { oldFile.renameTo(new File(path + "/CUV/")); result = true; }
                    oldFile = new File(path + "/Nederlands/");
                    if (oldFile.exists()) { oldFile.renameTo(new File(path + "/Dutch/")); result = true; }
                    oldFile = new File(path + "/CUVT.lbb");
                    if (oldFile.exists()) { oldFile.renameTo(new File(path + "/CUV.lbb")); result = true; }
                }
            }
        } catch(Exception e) {
            LogUtils.LOGE(LOG_TAG, "FixBookNaming failed: " + e.getMessage());
        }

        return result;
    }

    public static StringBuilder LoadBibleText(final LookupProperty prop) throws IOException {
        String filename = prop.getBookFilename();
        return loadTextFile(filename);
    }

    /**
     * Overwrites the book file with requestContent; with makeDirs, missing parent directories are
     * created first.
     */
    public static void SaveBibleText(final LookupProperty prop, final String requestContent, boolean makeDirs) throws IOException {
        BufferedWriter bw = null;

        try {
            final String filename = prop.getBookFilename();
            if (makeDirs) {
                // Keeps the path up to and including the last slash, e.g. /root/lang/NAME.lbb
                // gives /root/lang/.
                String language = filename.substring(0, filename.lastIndexOf("/") + 1);
                File path = new File(language);
                if (!path.exists()) {
                    path.mkdirs();
                }
            }
            bw = new BufferedWriter(new FileWriter(filename, false));
            bw.write(requestContent);
            bw.close();
        } catch (IOException e) {
            // delete file
            File file = new File(prop.getBookFilename());
            // A failed write deletes any partial file so a truncated book is not left for later
            // loads, then the exception is rethrown.
            if (file.exists()) {
                file.delete();
            }
            LogUtils.LOGE(LOG_TAG, "SaveBibleText failed: " + e.getMessage());
            throw e;
        } finally {
            // Closing an already closed writer has no effect; this covers paths where write threw
            // before close.
            if (bw != null) bw.close();
        }
    }

    /**
     * useCacheMode is not used; the download and the optional file are handled by
     * IOUtilities.downloadHtml.
     */
    public static StringBuilder downloadHTML(final String url, final File file, boolean useCacheMode) throws IOException {
        return IOUtilities.downloadHtml(url, file);
    }

    /**
     * Each line is appended followed by \r\n, so line endings become CRLF and the last line always
     * ends with one.
     */
    public static StringBuilder loadTextFile(final String filename) throws IOException {
        String line;
        final StringBuilder content = new StringBuilder(HTML_BUFFER_SIZE);
        BufferedReader bReader = null;
        try {
            bReader = new BufferedReader(new FileReader(filename), HTML_BUFFER_SIZE);
            while ((line = bReader.readLine()) != null) {
                content.append(line);
                content.append("\r\n");
            }
        } finally {
            if (bReader != null) bReader.close();
        }

        return content;
    }
}

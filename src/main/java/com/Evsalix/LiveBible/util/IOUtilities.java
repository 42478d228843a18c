/*
 * Collects static helpers for file, stream, zip and download work. The two stream downloads start
 * from the shared static client field, apply the timeout constants, and copy the body into a
 * caller's stream while capping it at MAX_RESOURCE_SIZE or a smaller Content-Length value.
 * downloadHtml instead writes to a file or returns the text. File helpers create missing parent
 * directories before writing, and the recursive delete and zip extraction report success as
 * booleans rather than throwing. The static initializer runs disableConnectionReuseIfNecessary
 * once at class load, before any download method can be called.
 */
package com.Evsalix.LiveBible.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.InternalZipConstants;

@SuppressWarnings("ResultOfMethodCallIgnored")
public final class IOUtilities {
    static final private String LOG_TAG = "IOUtilities";

    /**
     * Upper bound for downloadFile and downloadHttpResource, which is 31,457,280 bytes. A
     * Content-Length value above it fails before any byte is read, and with no Content-Length it
     * becomes the running limit on bytes written.
     */
    private static final int MAX_RESOURCE_SIZE = 30 * 1024 * 1024;  // 30MB
    /**
     * Standard HTTP status codes that the download methods compare against; SC_BAD_REQUEST (400)
     * is used as the threshold for treating a response as not found.
     */
    public static final int SC_OK = 200;
    public static final int SC_CREATED = 201;
    public static final int SC_ACCEPTED = 202;
    public static final int SC_NON_AUTHORITATIVE_INFORMATION = 203;
    public static final int SC_NO_CONTENT = 204;
    public static final int SC_RESET_CONTENT = 205;
    public static final int SC_PARTIAL_CONTENT = 206;
    public static final int SC_BAD_REQUEST = 400;
    public static final int SC_UNAUTHORIZED = 401;
    public static final int SC_PAYMENT_REQUIRED = 402;
    public static final int SC_FORBIDDEN = 403;
    public static final int SC_NOT_FOUND = 404;

    /**
     * Buffer size for copy and the download loops, and the initial capacity of every
     * ByteArrayOutputStream created here.
     */
    private static final int IO_BUFFER_SIZE = 8 * 1024;
    /**
     * Both timeouts are in milliseconds (30 s and 60 s) and are passed with TimeUnit.MILLISECONDS
     * each time a download builds its local instance.
     */
    private static final int CONNECT_TIMEOUT = 30000;
    private static final int READ_TIMEOUT = 60000;

    /**
     * Single static instance shared by every download method; each call chains the timeout
     * settings onto it into a local variable instead of using it directly.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Progress callback for downloadFile; returning false makes the download throw
     * InterruptedIOException, which stops the transfer and closes the input.
     */
    public interface OnProgressStatus {
        boolean onUpdate(String guid, long downloadedBytes, long totalBytes);
    }

    static {
        // Runs once when the class is loaded, so the keep-alive property is already set before the
        // first download.
        disableConnectionReuseIfNecessary();
    }

    /**
     * Close a stream quietly
     *
     * @param stream stream to close
     */
    public static void closeStream(Closeable stream) {
        // A null stream is ignored, and a failing close is only logged, so this can be called
        // unconditionally from finally blocks without masking the original exception.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                LogUtils.LOGE(LOG_TAG, "Could not close stream " + e.getMessage());
            }
        }
    }

    /**
     * Copy the contents of the stream 'in' into the stream 'out'. Will not close
     * the streams after the copy is complete.
     *
     * @param in source
     * @param out destination
     * @throws IOException
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Reads until end of stream and writes only the bytes returned by each read, so a short
        // final chunk is copied exactly. Neither stream is flushed or closed here.
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
        }
    }

    /**
     * Copy the source file to the destination file.  Will create the destination
     * file and parent path if it doesn't exist.
     *
     * @param src  The copy source.
     * @param dst  The copy destination.
     * @throws IOException              if src or dst can't be accessed for
     *                                  any reason.
     */
    public static void copyFile(File src, File dst) throws IOException {
        // Creates missing parent directories and an empty destination first, so the
        // FileOutputStream below has a place to write.
        if (!dst.exists()) {
            File parent = dst.getParentFile();

            if (!parent.exists()) {
                parent.mkdirs();
            }

            dst.createNewFile();
        }

        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();

            long size = inChannel.size();
            long position = 0;
            long bytesRead;

            // transferFrom may move fewer bytes than requested, so the loop advances position by
            // each returned count and stops once a call returns 0.
            while ((bytesRead = outChannel.transferFrom(inChannel, position, size)) > 0)
                position += bytesRead;
        }
        finally {
            // Both channels are closed in finally even if the transfer throws; an exception from
            // the first close would skip the second.
            if (inChannel != null) {
                inChannel.close();
            }

            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    /**
     * Delete a file or recursively delete a directory and its contents.
     *
     * @param pathFile The file object to delete
     * @param deleteSelf True: delete the top level file
     * @return true for success
     */
    public static boolean deleteFileOrDirectory(File pathFile, boolean deleteSelf) {
        // A null argument reports failure without touching the file system.
        if (pathFile == null) {
            return false;
        }

        if (pathFile.isDirectory()) {
            // Children are removed depth first; the first child that cannot be deleted ends the
            // walk with false, leaving the remaining entries in place.
            for (File child : pathFile.listFiles()) {
                if (child.isDirectory()) {
                    if (!deleteFileOrDirectory(child, true)) {
                        return false;
                    }
                }
                else if (!child.delete()) {
                    return false;
                }
            }

            // With deleteSelf false the directory is emptied but the result is still false,
            // because the && needs deleteSelf to be true.
            return (deleteSelf && pathFile.delete());
        }
        else if (deleteSelf) {
            // A plain file is deleted only when deleteSelf is true; otherwise the method returns
            // false without deleting anything.
            return pathFile.delete();
        }

        return false;
    }

    public static void disableConnectionReuseIfNecessary() {
        // Below API level 8 the http.keepAlive system property is set to false; on newer levels
        // this does nothing.
        if (android.os.Build.VERSION.SDK_INT < 8) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Download a http(s) resource
     *
     * @param src source url
     * @param start resume offset
     * @param end end byte to retrieve
     * @param dst destination stream
     *
     * @throws IOException
     */
    public static void downloadFile(String src, long start, long end, OutputStream dst,
                                    OnProgressStatus listener) throws IOException {
        // A null destination is an error, but an empty source URL returns silently with nothing
        // written.
        if (dst == null) {
            throw new IOException("Pointer is null");
        }

        if (TextUtils.isEmpty(src)) {
            return;
        }

        InputStream is = null;

        try {
            // Local copy with the connect and read timeouts applied; it shadows the static field
            // for the rest of the method.
            OkHttpClient client = IOUtilities.client.newBuilder()
                    .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
                    .build();

            Request.Builder requestBuilder = new Request.Builder().url(src);
            int httpStatusExpected = SC_OK;

            // A positive start turns this into a range request. The header end is
            // exclusive-to-inclusive converted, so start 1000 and end 5000 request
            // "bytes=1000-4999", while end at or below start requests "bytes=1000-" to the end.
            if (start > 0) {
                String value = "bytes=" + start + "-";
                if (end > 0 && end > start) {
                    value += end - 1;
                }

                LogUtils.LOGD(LOG_TAG, "requesting byte range " + value);
                requestBuilder.addHeader("Range", value);
                httpStatusExpected = SC_PARTIAL_CONTENT;
            }

            Response response = client.newCall(requestBuilder.build()).execute();
            int httpStatus = response.code();
            long skip = 0;

            // A mismatch only throws when a range was requested and the status is neither 206 nor
            // 200. A non-200 reply to a plain request falls through to the 400 check below.
            if (httpStatus != httpStatusExpected) {
                if (httpStatus == SC_OK && httpStatusExpected == SC_PARTIAL_CONTENT) {
                    LogUtils.LOGD(LOG_TAG, "Byte range request ignored");

                    // when a byte range request is ignored the server responds with a SC_OK
                    // and returns the entire requested resource, so the bytes before the
                    // start offset are skipped
                    skip = start;
                }
                else if (httpStatusExpected == SC_PARTIAL_CONTENT){
                    response.close();
                    throw new IOException("Unexpected Http status code " + httpStatus +
                            " expected " + httpStatusExpected);
                }
            }

            is = response.body().byteStream();

            // Any status of 400 or more is reported as FileNotFoundException, whichever branch was
            // taken above.
            if (is == null || httpStatus >= SC_BAD_REQUEST) {
                throw new FileNotFoundException("Resource not found: " + src);
            }

            // Discards the leading bytes the server sent anyway, so dst receives data starting at
            // offset start just as a 206 reply would give.
            while (skip > 0) {
                long skipped = is.skip(skip);
                if (skipped <= 0) {
                    if (is.read() == -1) {
                        throw new EOFException(src);
                    }
                    skipped = 1;
                }
                skip -= skipped;
            }

            // A parsable Content-Length replaces the 30 MB default as the limit; an unparsable one
            // leaves the default in place, and a value over the default fails at once with
            // EOFException.
            String len = response.header("Content-Length");
            int maxLen = MAX_RESOURCE_SIZE;

            if (!TextUtils.isEmpty(len)) {
                try {
                    maxLen = Integer.parseInt(len);
                }
                catch (Exception ex) {
                    // explicitly ignored
                }

                if (maxLen > MAX_RESOURCE_SIZE) {
                    throw new EOFException(src);
                }
            }

            byte[] buf = new byte[2048];
            int read, total = 0;

            // Bytes are written before the limit check, so when total passes maxLen the
            // overflowing chunk is already in dst when EOFException is thrown.
            while ((read = is.read(buf)) != -1) {
                dst.write(buf, 0, read);

                total += read;
                if (total > maxLen) {
                    throw new EOFException(src);
                }

                // Reported totals include start, so a resumed download at 1000 of a 4000-byte
                // remainder reports progress out of 5000. With no Content-Length the total passed
                // is start plus 30 MB.
                if (listener != null && !listener.onUpdate(src, start + total, start + maxLen)) {
                    throw new InterruptedIOException("Stopped Request: " + src);
                }
            }
        }
        catch (IOException ex) {
            // Failures are logged and rethrown unchanged, so callers still see the specific
            // IOException subtype.
            LogUtils.LOGE(LOG_TAG, "downloadFile failed: " + ex.getMessage());
            throw ex;
        }
        finally {
            closeStream(is);
        }
    }

    /**
     * Download and html document.
     *
     * @param src    the source path of a string
     * @param dst    destination for html
     * @throws IOException
     */
    public static StringBuilder downloadHtml(String src, File dst) throws IOException {
        // Unlike the other downloads, this one applies no size cap. With a null dst the body is
        // decoded into the returned builder; with a dst it is written to the file and the builder
        // stays empty.
        int httpStatus = SC_OK;

        InputStream is = null;
        OutputStream out = null;

        // dst is deleted when an I/O error occurs or no data was written to it
        boolean deleteDst = false;
        // fileSaved becomes true only after at least one chunk reaches a real file, and the
        // cleanup in finally relies on it.
        boolean fileSaved = false;
        StringBuilder fileContents = new StringBuilder();

        try {
            Response response;

            try {
                OkHttpClient client = IOUtilities.client.newBuilder()
                        .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                        .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
                        .build();

                Request request = new Request.Builder().url(src).build();
                response = client.newCall(request).execute();
                httpStatus = response.code();

                // The status is checked before any output is opened, so a failed status leaves out
                // null and an existing dst file untouched by the cleanup below.
                if (httpStatus >= SC_BAD_REQUEST) {
                    response.close();
                    throw new FileNotFoundException("Resource not found");
                }
                else if (httpStatus != SC_OK) {
                    response.close();
                    throw new FileNotFoundException("Connection error");
                }

                if (dst != null) {
                    out = new FileOutputStream(dst);
                }
                else {
                    out = new ByteArrayOutputStream(IO_BUFFER_SIZE);
                }

                String charset = response.header("Content-Type");

                if (TextUtils.isEmpty(charset)) {
                    charset = "";
                }

                if (!TextUtils.isEmpty(charset)) {
                    // Takes the text after the last "charset=", so "text/html; charset=UTF-8"
                    // yields "UTF-8". A match at index 0 is treated as no charset.
                    int lastIndex = charset.lastIndexOf("charset=");
                    if (lastIndex > 0) {
                        charset = charset.substring(lastIndex + 8);
                    }
                    else {
                        charset = "";
                    }

                    try {
                        if (!TextUtils.isEmpty(charset)) {
                            // Called only to validate the name; an unknown or unsupported charset
                            // throws, and the empty value then makes the text decode with the
                            // platform default.
                            Charset.forName(charset);
                        }
                    }
                    catch (Exception ex) {
                        // ignored
                        charset = "";
                    }
                }

                is = response.body().byteStream();

                byte data[] = new byte[IO_BUFFER_SIZE];
                int count;

                // The loop ends on a read returning 0 or -1.
                while ((count = is.read(data)) > 0) {
                    out.write(data, 0, count);

                    if (dst != null) {
                        fileSaved = true;
                    }
                }

                if (dst == null) {
                    // The cast is valid because out is a ByteArrayOutputStream exactly when dst is
                    // null.
                    fileContents.append(!TextUtils.isEmpty(charset) ?
                            ((ByteArrayOutputStream) out).toString(charset) :
                            ((ByteArrayOutputStream) out).toString());
                }
            }
            catch (IOException ex) {
                LogUtils.LOGE(LOG_TAG, "DownloadHtml failed: " + ex.getMessage());
                // Marks the file for deletion, then rethrows so the caller still sees the failure.
                deleteDst = true;
                throw ex;
            }
        }
        finally {
            closeStream(is);
            closeStream(out);

            // delete the destination file if an I/O error occurred or no
            // data was downloaded
            if ((deleteDst || !fileSaved) && dst != null && out != null) {
                //noinspection ResultOfMethodCallIgnored
                dst.delete();
            }
        }

        return fileContents;
    }

    /**
     * Download a resource (eg: an xml, json, or html file) from the source path

     * @param src    the source path of a string
     * @param dst    destination for resource
     * @throws IOException
     */
    public static void downloadHttpResource(String src, OutputStream dst) throws IOException {
        // Same null and empty checks as downloadFile: a null destination throws, and an empty URL
        // returns with nothing written.
        if (dst == null) {
            throw new IOException("Pointer is null");
        }

        if (TextUtils.isEmpty(src)) {
            return;
        }

        OkHttpClient client = IOUtilities.client.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
                .build();

        Request request = new Request.Builder().url(src).build();
        // The request runs and the body stream is taken before the try, so a failure at this point
        // is not logged by the catch below and is thrown straight to the caller.
        Response response = client.newCall(request).execute();
        InputStream is = response.body().byteStream();

        try {
            int httpStatus = response.code();

            // Any status of 400 or more is reported as not found, and any other non-200 status as
            // a connection error, both before dst is written.
            if (httpStatus >= SC_BAD_REQUEST) {
                throw new FileNotFoundException("Resource not found");
            }
            else if (httpStatus != SC_OK) {
                throw new FileNotFoundException("Connection error");
            }

            String len = response.header("Content-Length");
            int maxLen = MAX_RESOURCE_SIZE;

            // Same limit rule as downloadFile: a parsable Content-Length becomes the cap, and a
            // value above 30 MB fails before reading.
            if (!TextUtils.isEmpty(len)) {
                try {
                    maxLen = Integer.parseInt(len);
                }
                catch (Exception ex) {
                    // explicitly ignored
                }

                if (maxLen > MAX_RESOURCE_SIZE) {
                    throw new EOFException(src);
                }
            }

            int count, total = 0;
            byte data[] = new byte[IO_BUFFER_SIZE];

            // Writes each chunk before checking the running total, so up to one buffer past the
            // limit can reach dst before EOFException.
            while ((count = is.read(data)) > 0) {
                dst.write(data, 0, count);

                total += count;
                if (total > maxLen) {
                    throw new EOFException(src);
                }
            }
        }
        catch (IOException ex) {
            LogUtils.LOGE(LOG_TAG, "DownloadResource failed: " + ex.getMessage());
            throw ex;
        }
        finally {
            closeStream(is);
        }
    }

    /**
     * This will ensure that the file path parent directories are created.
     * Since the full file path is specified, this method assumes the
     * contained file will be created by the caller.
     *
     * @param  path
     * @return boolean
     */
    public static boolean ensurePathExists(String path) {
        // Only the parent of the given path is created, not the file itself. The result is whether
        // that parent exists afterwards.
        if (!TextUtils.isEmpty(path)) {
            File parent = new File(path).getParentFile();
            if (!parent.exists()) {
                //noinspection ResultOfMethodCallIgnored
                parent.mkdirs();
            }

            return parent.exists();
        }

        return false;
    }

    /**
     * Extract a file contained in a zip file to the destination path and name
     *
     * @param zipPath zip file path (source)
     * @param destinationFile destination path and file name
     * @return true: success, false: failed to extract the zipped file
     */
    public static boolean extractFileAs(String zipPath, String destinationFile, String password) {
        // Every failure, including an IOException or ZipException, returns false after logging;
        // nothing is thrown to the caller.
        if (TextUtils.isEmpty(zipPath)) {
            return false;
        }

        ZipInputStream zipInput = null;
        FileOutputStream fileOutput = null;
        boolean fileSaved = false;

        try {
            File newFile = new File(destinationFile);
            // Keeps everything up to and including the last slash, so "/sdcard/bibles/kjv.lbb"
            // gives "/sdcard/bibles/" as the directory that receives all entries.
            String dir = destinationFile.substring(0,
                    destinationFile.lastIndexOf('/') + 1);

            ZipFile zipFile = new ZipFile(zipPath);
            if (zipFile.isValidZipFile()) {
                // The password is applied only to an encrypted archive, so it may be null for
                // plain archives.
                if (zipFile.isEncrypted()) {
                    zipFile.setPassword(password);
                }

                // allow for case where the zip archive contains directories
                if (newFile.isDirectory() && !newFile.exists()) {
                    newFile.mkdirs();
                }
                else {
                    // Removes any earlier destination file so that the exists() check after
                    // extraction reflects this run.
                    fileSaved = newFile.delete();
                }

                // Canonical form of the target directory; each entry's canonical path is compared
                // against it.
                String basePath = new File(dir + InternalZipConstants.FILE_SEPARATOR).getCanonicalPath();

                @SuppressWarnings({"unchecked"})
                List<FileHeader> files = zipFile.getFileHeaders();
                for (FileHeader next : files) {
                    String fileName = next.getFileName();
                    File dstFile = new File(dir + InternalZipConstants.FILE_SEPARATOR + fileName);

                    // Entries whose resolved path leaves the destination directory, such as names
                    // with "../", are logged and not written.
                    if (!isWithinDirectory(basePath, dstFile)) {
                        LogUtils.LOGE(LOG_TAG, "Skipping zip entry outside destination: " + fileName);
                        continue;
                    }

                    if (next.isDirectory()) {
                        dstFile.mkdirs();
                    }
                    else {
                        File parent = dstFile.getParentFile();
                        if (!parent.exists()) {
                            parent.mkdirs();
                        }

                        // Each entry is written to a path built from its own name under dir, not
                        // to destinationFile. Its streams are closed before moving to the next
                        // entry.
                        zipInput = zipFile.getInputStream(next);
                        fileOutput = new FileOutputStream(dstFile);

                        int aByte;
                        byte[] buffer = new byte[4096];
                        while ((aByte = zipInput.read(buffer)) != -1) {
                            fileOutput.write(buffer, 0, aByte);
                        }

                        closeStream(fileOutput);
                        closeStream(zipInput);
                    }
                }

                // Success means a file now exists at destinationFile, which happens only if some
                // entry's name resolved to it.
                fileSaved = newFile.exists();
            }
        }
        catch (IOException ex) {
            LogUtils.LOGE(LOG_TAG, "Failed to create file: " + ex.getMessage());
        }
        catch (ZipException ex) {
            LogUtils.LOGE(LOG_TAG, "Failed to extract file: " + ex.getMessage());
        }
        finally {
            // Closes whatever streams an exception left open mid-entry; streams already closed in
            // the loop are closed again harmlessly.
            closeStream(fileOutput);
            closeStream(zipInput);
        }

        return fileSaved;
    }

    private static boolean isWithinDirectory(String basePath, File file) throws IOException {
        String path = file.getCanonicalPath();
        // Appending the separator stops a sibling sharing the prefix from passing. With base
        // "/data/x", "/data/xy/a" fails against "/data/x/" while "/data/x/a" passes.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }

    /**
     * Does a file exist at the specified path
     *
     * @param path the path to test
     * @return true if a file exists at the path
     */
    public static boolean fileExists(String path) {
        // An empty or null path is reported as not existing instead of throwing.
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            return file.exists();
        }

        return false;
    }

    /**
     * Get the name of the file at the specified path
     * @param path the path of file whose name is desired
     * @return the name parsed from the path
     */
    public static String getFileName(String path) {
        if (!TextUtils.isEmpty(path)) {
            // Requires a slash after the first character, so "/sdcard/a.txt" gives "a.txt" but
            // "a.txt" and "/a.txt" both give null.
            int lastIndex = path.lastIndexOf('/');

            if (lastIndex > 0) {
                return path.substring(lastIndex + 1);
            }
        }

        return null;
    }

    /**
     * A hashing method that changes a string (like a URL) into a hash suitable
     * for using as a disk filename.
     *
     * @param key The key used to store the file
     */
    public static String hashKeyForDisk(String key) {
        String cacheKey;
        try {
            // MD5 digest of the key's bytes in the platform default charset, rendered as hex by
            // StringUtils.toHex, giving a fixed-length name.
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(key.getBytes());
            cacheKey = StringUtils.toHex(digest.digest(), 0, -1).toString();
        }
        catch (NoSuchAlgorithmException e) {
            // Fallback when MD5 is unavailable: the decimal String.hashCode, which may be negative
            // such as "-12345" and is more likely to collide.
            cacheKey = String.valueOf(key.hashCode());
        }

        return cacheKey;
    }

    /**
     * Check if the a valid network connection exists
     *
     * @param context activity context
     * @return true if a valid Internet connection exists
     */
    public static boolean isNetworkConnected(Context context) {
        // Connecting or connected both count as connected. A missing active network gives false.
        ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = mgr.getActiveNetworkInfo();

        return (activeInfo != null && activeInfo.isConnectedOrConnecting());
    }

    /**
     * Read a file's contents into a ByteArrayOutputStream
     *
     * @param path the path of the file to read
     * @return a ByteArrayOutputStream of the file's contents
     * @throws IOException
     */
    public static ByteArrayOutputStream loadFileContent(String path) throws IOException {
        BufferedInputStream in = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream(IO_BUFFER_SIZE);

        try {
            in = new BufferedInputStream(new FileInputStream(path), IO_BUFFER_SIZE);
            // The buffer allocated above is replaced by the one readStreamContent returns. The
            // input is closed in finally even when reading fails.
            out = readStreamContent(in);
        }
        finally {
            if (in != null) {
                in.close();
            }
        }

        return out;
    }

    /**
     * Open a file as a FileInputStream
     *
     * @param path the path of file to open
     * @return a FileInputStream opened for reading the file
     */
    public static FileInputStream openInput(String path) throws IOException {
        // No existence check is made; a missing file surfaces as the FileNotFoundException from
        // the constructor.
        File file = new File(path);
        return new FileInputStream(file);
    }

    /**
     * Open a file as a FileOutputStream
     *
     * @param path the path of file to open
     * @param append when true, new content will be
     *        appended to the existing file
     * @return a FileOutputStream opened for writing to the file
     */
    public static FileOutputStream openOutput(String path, boolean append) throws IOException {
        File file = new File(path);
        File dir = file.getParentFile();
        // Creates the parent directory if needed and throws IOException if it still does not
        // exist, so the stream is only opened when its folder exists.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        if (!dir.exists()) {
            throw new IOException("Could not create directory " + dir.toString());
        }

        return new FileOutputStream(file, append);
    }

    /**
     * Read content from the specified InputStream and copy it to the ByteArrayOutputStream
     *
     * @param in input stream
     * @return a ByteArrayOutputStream with the contents of the InputStream
     * @throws IOException
     */
    public static ByteArrayOutputStream readStreamContent(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(IO_BUFFER_SIZE);
        byte[] data = new byte[512];
        int count;

        // Stops on a read returning 0 as well as at end of stream. The input is not closed here;
        // loadFileContent closes its own.
        while ((count = in.read(data)) > 0) {
            out.write(data, 0, count);
        }

        return out;
    }

    /**
     * Delete a file and additional any specification that might also exist. For example
     * if the send file name specified ends with ".lbb" but there is an unfinalized
     * database journal file "-journal" that file will also be deleted.
     *
     * @param file the name of the file to delete
     */
    public static void safeDeleteFile(File file) {
        try {
            // The journal check runs even when the main file did not exist, so a leftover
            // "-journal" next to a missing ".lbb" file is still removed.
            if (file != null) {
                if (file.exists()) {
                    file.delete();
                }

                // a database file may also have a journal file, delete it too
                String filePath = file.getPath();
                // Only paths ending in ".lbb" get the companion check, for example "kjv.lbb" also
                // removes "kjv.lbb-journal".
                if (filePath.endsWith(".lbb")) {
                    File journal = new File(filePath + "-journal");
                    if (journal.exists()) {
                        journal.delete();
                    }
                }
            }
        }
        catch (Exception e) {
            // Any exception, including a SecurityException from delete, is logged and swallowed,
            // so callers never see a failure.
            LogUtils.LOGE(LOG_TAG, "Could not delete file " + e.getMessage());
        }
    }

    /**
     * Delete a file safely
     *
     * @param name name of file to be deleted
     */
    public static void safeDeleteFile(String name) {
        // Null or empty names are ignored; otherwise this delegates to the File overload,
        // including its journal cleanup.
        if (!TextUtils.isEmpty(name)) {
            safeDeleteFile(new File(name));
        }
    }
}

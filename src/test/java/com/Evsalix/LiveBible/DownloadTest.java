/*
 * Tests IOUtilities' download and zip extraction. Before each test a local HTTP server starts on a
 * free port, and after it the server stops. The server answers every path with a small HTML page
 * naming that path, with status 404 for paths starting with /missing and 200 otherwise.
 */
package com.Evsalix.LiveBible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.Evsalix.LiveBible.util.IOUtilities;
import com.sun.net.httpserver.HttpServer;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Downloads through okhttp from a local server, and module zips extracted through zip4j.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("<html><body>page " + path + "</body></html>").getBytes(StandardCharsets.UTF_8);
            int status = path.startsWith("/missing") ? 404 : 200;
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
            // The body length is sent up front, so the response has a fixed length.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void pageIsDownloadedAndMissingPageIsNotFound() throws Exception {
        StringBuilder html = IOUtilities.downloadHtml(base + "/gen/1", null);
        assertEquals("<html><body>page /gen/1</body></html>", html.toString().trim());
        try {
            // The test requires a 404 to surface as FileNotFoundException; returning normally
            // fails it.
            IOUtilities.downloadHtml(base + "/missing/1", null);
            fail("a 404 page must not be returned");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void moduleZipIsExtractedUnderItsEntryName() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File module = new File(dir, "KJV.lbb");
        Files.write(module.toPath(), "module".getBytes(StandardCharsets.UTF_8));
        File zip = new File(dir, "kjv.zip");
        // The zip holds a single entry, KJV.lbb. The source file is deleted afterwards, so the
        // exists check can pass only if extraction wrote the file.
        new ZipFile(zip).addFile(module, new ZipParameters());
        module.delete();
        File target = new File(dir, "english");
        target.mkdirs();
        IOUtilities.extractFileAs(zip.getPath(), new File(target, "KJV.lbb").getPath(), "livebible");
        assertTrue(new File(target, "KJV.lbb").exists());
    }
}

/*
 * Downloads a file on a pooled thread: the native VideoClient returns Base64 text, which is
 * decoded into the target file. The handler then posts the caller's Message to the thread of its
 * own looper.
 */
package com.common.util;

import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import dnet.VideoClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadHelper {
    /**
     * A cached pool lends each download an idle or new thread, so downloads run in parallel.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Off the main thread, fetches the file through the native client and writes it to file, then
     * sends msg through handler. On failure nothing is sent.
     */
    public static void downloadFileByUdp(String url, File file, Handler handler, Message msg) {
        executorService.submit(() -> {
            String ret = VideoClient.getBase64Url(url);
            // This case counts as failure: it is logged and dropped before any directory or file
            // is touched.
            if (ret == null || ret.startsWith("-") || ret.startsWith("+")) {
                Log.e("download " + url + " " + ret);
                return;
            }
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                Log.e("mkdirs " + parent);
                return;
            }
            // A malformed Base64 answer throws IllegalArgumentException, which is caught here so
            // the message is never sent.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(Base64.decode(ret, Base64.DEFAULT));
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                return;
            }
            handler.sendMessage(msg);
        });
    }
}

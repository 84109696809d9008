/*
 * Fetches the file at the URL returned by Util.getPoisUrl() and streams it to the given path,
 * creating missing parent directories first. The body is copied in 1 KB chunks and then flushed.
 * Success is reported only when the whole copy finishes without an exception. Every failure is
 * logged rather than thrown, so callers learn the outcome only from the boolean.
 */
package bg.torlevo.telemetry.remote;

import android.util.Log;

import bg.torlevo.telemetry.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class Downloader {
    private static final String TAG = "Downloader";

    public static boolean downloadPois(String outputFileName) {
        Log.d(TAG, "Downloading POI icons from " + Util.getPoisUrl());

        boolean downloaded = false;
        OutputStream output = null;
        InputStream input = null;
        try {
            File file = new File(outputFileName);
            if(!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            URL url = new URL(Util.getPoisUrl());
            URLConnection connection = url.openConnection();
            connection.connect();

            // Download the file.
            input = new BufferedInputStream(connection.getInputStream());
            output = new FileOutputStream(file);

            // Each read returns up to 1024 bytes, and count says how many to write, so a short
            // final chunk is not padded.
            byte data[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                output.write(data, 0, count);
            }
            output.flush();
            // Integer division truncates, so 1500 bytes logs as 1 KB and anything under 1024 bytes
            // logs as 0 KB.
            long totalKb = total / 1024;
            Log.d(TAG, "Download complete (" + totalKb + " KB total)");
            downloaded = true;
        } catch (Exception e) {
            Log.e(TAG, "Download failed", e);
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Closing of output or input stream failed", e);
            }
        }
        return downloaded;
    }
}

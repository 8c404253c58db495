/*
 * Uploads a raw GPS data file by HTTP POST on a background thread and reports the outcome to an
 * ISuplCommands proxy. scheduleHttpPost stores the command id, file path and user agent in fields
 * and splits the URL into an address and a port. It then starts a thread running HttpThread, which
 * reads those fields. HttpThread gzips the file into a temporary copy through createGzipFile and
 * posts that copy's bytes as an octet-stream. In its finally block it sends status 0 for an HTTP
 * 200 reply or 1 otherwise, then deletes the temporary copy. Each scheduled upload ends in one
 * sendHttpResult call, either from scheduleHttpPost on an unparsable URL or from the thread's
 * finally block.
 */
package com.motorola.android.locationproxy;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;

public class SuplHttpPost {
    private Thread mHttpThread = null;

    private ISuplCommands mShimProxy = null; /* place holder for Shim interface */

    /**
     * Passed back as the first argument of every sendHttpResult call for the current upload.
     */
    private int mCmdId = -1;
    /**
     * scheduleHttpPost replaces this default before any thread starts: 443 when the URL has no
     * port, otherwise the parsed port.
     */
    private int mPort = 7272;
    /**
     * 30 000 ms, applied as the client's socket read timeout.
     */
    private int mHttpTimeout = 30*1000;

    /**
     * Set to 1 by each upload, and stays 1 unless a response with status 200 arrives.
     */
    private byte mShimStatus = 1; // 1 is failed and it's default value

    private String mHttpUrl = null;
    private String mFilePath = null;
    private String mUserAgent = null;

    public SuplHttpPost (ISuplCommands proxy) {
        mShimProxy = proxy;
    }

    /**
     * Returns 0 once the upload thread is started, or -1 after reporting failure when the URL
     * cannot be split. The thread reads these fields while it runs, so another call must not
     * change them before the current upload is reported.
     */
    public int scheduleHttpPost(int cmdId, String httpUrl, String filePath, String userAgent) {
        Log.d("SuplHttpPost", "Enter scheduleHttpPost,cmdId=" + cmdId + ",httpUrl=" + httpUrl + ",path=" + filePath+",userAgent="+userAgent);
        mCmdId = cmdId;
        mFilePath = filePath;
        mUserAgent = userAgent;
        mShimStatus = 1;
        String[] strUrlPort = httpUrl.split(":");
        if (strUrlPort.length == 2) {
            mHttpUrl = httpUrl;
            mPort = 443;
        }else if (strUrlPort.length == 3) {
            // The port may be followed by a path, which stays in the URL.
            int pathStart = (strUrlPort[2] + "/").indexOf('/');
            mPort = Integer.parseInt(strUrlPort[2].substring(0, pathStart));
            mHttpUrl = strUrlPort[0] + ":" + strUrlPort[1] + strUrlPort[2].substring(pathStart);
        }else {
            // Any other part count, such as a URL with no colon or with more than two, is reported
            // as a failure with the status still 1.
            Log.d("SuplHttpPost","Error: can't parse the url and port");
            Log.d("SuplHttpPost", "send http post status to Shime:" + mShimStatus);
            mShimProxy.sendHttpResult(mCmdId, 0, mShimStatus);
            return -1;
        }
        // A new thread is created for each call; the method returns without waiting for the
        // upload.
        mHttpThread = new Thread(new HttpThread());
        mHttpThread.start();
        return 0;

    }

    private class HttpThread implements Runnable {
        /**
         * Starts as 400 so that an early return or a failed request leaves the status at 1 in the
         * finally block.
         */
        int retcode = HttpStatus.SC_BAD_REQUEST;

        public void run() {
            HttpResponse response;
            String gZipfile = null;
            try {
                Log.d("SuplHttpPost", "HttpThread: run()");

                // The port parsed in scheduleHttpPost is handed to the client before the request
                // is built; SO_TIMEOUT is given in milliseconds.
                SuplHttpClient client = new SuplHttpClient();
                client.setHttpsPort(mPort);
                client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,HttpVersion.HTTP_1_1);
                client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, mHttpTimeout);

                byte[] byte_array;
                HttpEntity entity;

                // gzip the raw gps data file
                gZipfile = createGzipFile(mFilePath);
                // Returning here still runs the finally block, so the proxy is told of the failure.
                if (gZipfile == null) {
                    Log.d("SuplHttpPost", "Failed to create the gzip file!");
                    return;
                }

                // put data into the byte array
                byte_array=null;
                try{
                    File file = new File(gZipfile);
                    if (!file.exists()) {
                        Log.d("SuplHttpPost", "gz file not existed:" + gZipfile);
                        return;
                    }
                    // The whole gzip copy is read into one array sized from its length.
                    byte_array = new byte[(int) file.length()];
                    try (FileInputStream in = new FileInputStream(file)) {
                        in.read(byte_array);
                    }

                }catch(FileNotFoundException ex){
                    Log.w("SuplHttpPost", "FileNotFoundException:", ex);
                } catch (IOException ioe) {
                    Log.w("SuplHttpPost", "IOException:", ioe);
                }

                // put byte array into the entity
                entity = new ByteArrayEntity(byte_array);

                HttpPost  httpPost = new HttpPost();
                try{
                    httpPost.setURI(new URI(mHttpUrl));
                }catch (URISyntaxException e){
                    Log.w("SuplHttpPost", "URISyntaxException:", e);
                }

                httpPost.setEntity(entity);
                httpPost.setHeader("User-Agent", mUserAgent);
                httpPost.setHeader("Content-Type", "application/octet-stream");
                httpPost.setHeader("Connection", "Close");
                // Any exception from execute aborts the request and leaves retcode at 400.
                try {
                    response = client.execute(httpPost);
                    retcode = response.getStatusLine().getStatusCode();
                    Log.d("SuplHttpPost", mHttpUrl + " - code: " + retcode + " status: " + response.getStatusLine().toString());
                } catch (Exception e) {
                    httpPost.abort();
                    Log.w("SuplHttpPost", mHttpUrl + " - error: ", e);
                }

            } finally {
                // Only an exact 200 counts as success; codes such as 201 or 500 leave the status
                // at 1.
                if (retcode == HttpStatus.SC_OK) {
                    mShimStatus = 0; // 0 is success
                }

                Log.d("SuplHttpPost", "send http post status to Shim:" + mShimStatus);
                // The result is sent before the temporary file is removed, so the delete step
                // cannot change the reported status.
                mShimProxy.sendHttpResult(mCmdId, 0, mShimStatus);

                // remove the created temporary gzip file
                if (gZipfile != null) {
                    // Only the gzip copy is deleted; the raw file at mFilePath is left in place.
                    File file = new File(gZipfile);
                    if (file.exists())
                        if(file.delete())
                            Log.d("SuplHttpPost", "deleted gzip file:" + gZipfile);
                }
            }
        }
    }

    /**
     * Loads the whole file into memory, gzips it and writes the result to a new temporary file
     * that only this user can read. Returns null when the source file is missing or an I/O error
     * occurs; a file that was only partly written is removed.
     */
    public String createGzipFile(String filePath) {
        try {
            File rawgpsfile = new File(filePath);
            if (!rawgpsfile.exists()) {
                Log.d("SuplHttpPost", "raw gps file not existed:" + filePath);
                return null;
            }
            // Sized from the file length, so the entire raw file is held in memory at once.
            byte[] chunk = new byte[(int) rawgpsfile.length()];
            try (FileInputStream in = new FileInputStream(rawgpsfile)) {
                in.read(chunk);
            }

            // Create Byte Array streams
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Closing the gzip stream before toByteArray writes the remaining compressed data and
            // the gzip trailer; reading bos earlier would give an incomplete archive.
            final GZIPOutputStream gzos = new GZIPOutputStream (bos);
            try {
                gzos.write(chunk,0,chunk.length);
            } finally {
                gzos.close();
            }
            final byte[] byte_array = bos.toByteArray();
            // createTempFile inserts a unique part between the prefix and the .gz suffix, so
            // separate uploads get distinct files.
            File gzipfile = Files.createTempFile("CELL_FINDER_PROTOCOL.TXT", ".gz").toFile();
            try (FileOutputStream out = new FileOutputStream(gzipfile)) {
                out.write(byte_array, 0, byte_array.length);
            } catch (IOException ioe) {
                // Removes the partly written file, then rethrows so the outer catch logs the error
                // and the method returns null.
                gzipfile.delete();
                throw ioe;
            }
            Log.d("SuplHttpPost", "gzip file created:" + gzipfile);
            return gzipfile.getPath();
        } catch (FileNotFoundException ex) {
            Log.w("SuplHttpPost", "FileNotFoundException:", ex);
        } catch (IOException ioe) {
            Log.w("SuplHttpPost", "IOException:", ioe);
        }

        // Reached only through the two catch blocks; the missing-file case returns earlier.
        return null;
    }
}

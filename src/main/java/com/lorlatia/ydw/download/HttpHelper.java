/*
 * Small HTTP client built on HttpURLConnection. get creates a Request, a non-static inner object
 * tied to this helper. Request.execute opens the connection and wraps it in a Response, and the
 * request itself goes out only when the Response first asks for the status or the body. Response
 * reads the body either into memory, cached after the first read, or into a temp file beside the
 * target that is renamed when complete. Request and Response share the connection, the abort flag
 * and the progress listener.
 */
package com.lorlatia.ydw.download;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper {
    /**
     * Buffer size used by Response.saveToFile; Response is an inner class, so it reads this from
     * the helper that created its request.
     */
    public int downloadBufferSize = 1024;

    /**
     * Copies until read returns zero or less; neither stream is closed.
     */
    public static void copy(InputStream in, OutputStream out, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        int r = 0;

        while ((r = in.read(buffer)) > 0) {
            out.write(buffer, 0, r);
        }
    }

    /**
     * Reads the whole stream into memory and then closes it.
     */
    public static byte[] read(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while((len = inputStream.read(buffer)) != -1){
            outStream.write(buffer, 0, len);
        }
        inputStream.close();
        return outStream.toByteArray();
    }

    class Request {
        private String urlString;
        private String method;
        private HttpURLConnection connection;
        private ProgressListener progressListener;
        private boolean aborted = false;

        public Request(String url, String method) {
            this.urlString = url;
            this.method = method;
        }

        public Response execute() throws IOException {
            aborted = false;
            URL u = new URL(urlString);
            connection = (HttpURLConnection)u.openConnection();
            // The connection is set to GET whatever method the constructor received;
            // openConnection does not contact the server yet.
            connection.setRequestMethod("GET");

            return new Response(this);
        }

        /**
         * Besides setting the flag checked by the save loop, disconnects any connection that
         * execute has already opened.
         */
        public void abort() {
            this.aborted = true;

            HttpURLConnection connection = this.connection;
            if (connection != null) {
                connection.disconnect();
            }
        }

        public void setProgressListener(ProgressListener listener) {
            progressListener = listener;
        }

        private void onProgress(long total, long downloaded) {
            if (progressListener != null) {
                progressListener.onProgress(total, downloaded);
            }
        }
    }

    class Response {
        private byte[] data = null;
        private Request request;

        public Response(Request request) {
            this.request = request;
        }

        /**
         * The first call reads the whole body and keeps it, so later calls, getText and json all
         * reuse the same bytes.
         */
        public byte[] getData() throws IOException {
            if (data==null){
                InputStream inputStream = request.connection.getInputStream();
                try {
                    data = read(inputStream);
                } finally {
                    inputStream.close();
                }
            }

            return data;
        }

        public int getStatus() throws IOException {
            return request.connection.getResponseCode();
        }

        public JSONObject json() throws IOException, JSONException {
            return new JSONObject(getText());
        }

        public String getText() throws IOException {
            return new String(getData(), "utf8");
        }

        public void saveToFile(String path) throws IOException {
            saveToFile(new File(path));
        }

        public void saveToFile(File savePath) throws IOException {
            // An existing target is removed before the transfer, so after an abort or failure the
            // path holds no file and the partial temp file stays.
            if (savePath.exists()) {
                savePath.delete();
            }

            File tempFile = new File(savePath.getAbsolutePath() + ".downloaded");
            if (tempFile.exists()) {
                tempFile.delete();
            }

            tempFile.createNewFile();

            InputStream in = request.connection.getInputStream();
            FileOutputStream fos = new FileOutputStream(tempFile);
            try {
                // getContentLength gives -1 when the server sends no length, and that value is
                // passed on to the listener as the total.
                long length = request.connection.getContentLength();
                request.onProgress(length, 0);

                byte[] buffer = new byte[downloadBufferSize];
                int r = 0;
                long downloaded = 0;

                while ((r = in.read(buffer)) > 0 && !request.aborted) {
                    fos.write(buffer, 0, r);
                    downloaded = downloaded + r;
                    request.onProgress(length, downloaded);
                }

                // The stream is closed and set to null before the rename, so the finally block
                // does not close it again.
                fos.close();
                fos = null;

                if(!request.aborted) {
                    tempFile.renameTo(savePath);
                }
            } finally {
                in.close();
                if (fos!= null) {
                    fos.close();
                }
            }
        }
    }

    /**
     * Only builds the request; nothing is sent until its execute and a later Response call.
     */
    public Request get(String url) throws IOException {
        return new Request(url, "GET");
    }
}

/*
 * Sends a KTNetRequest over HttpURLConnection on a new thread and reports the outcome to the
 * request's listeners on the main looper. dispatchRequest starts the thread. execute then calls
 * send, which builds the URL or form body, reads the status, headers and body into a
 * KTNetResponse, and always disconnects. execute next runs the optional MIME parser and then
 * either the model parser or a 2xx status test to decide success. Every path, an exception
 * included, ends in exactly one notifyListeners call, which copies the listener list and posts one
 * runnable that calls each listener in order.
 */
package com.lanvotec.net;

import android.os.Handler;
import android.os.Looper;

import com.lanvotec.util.KTLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a KTNetRequest on a worker thread over HttpURLConnection and tells its listeners on the
 * main looper.
 */
public class KTNetDefaultDispatcher {
    private static final String TAG = "KTNetDefaultDispatcher";

    /**
     * Returns at once. Each call starts its own thread, so concurrent requests run in parallel
     * with no queue and no limit.
     */
    public void dispatchRequest(final KTNetRequest request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                execute(request);
            }
        }).start();
    }

    private void execute(KTNetRequest request) {
        boolean success;
        Object successObj = null;
        Object failureObj = null;
        try {
            KTNetResponse response = send(request);
            Object mimeObj = null;
            if (request.getMIMEDataParser() != null) {
                mimeObj = request.getMIMEDataParser().parse(response.getBody());
            }
            KTNetModelParser parser = request.getModelParser();
            if (parser == null) {
                // Without a model parser only the status decides: 200 or 204 gives 2 and success,
                // while 304 gives 3 and 404 gives 4, both failure. The parsed body goes to
                // whichever side was chosen.
                success = response.getStatusCode() / 100 == 2;
                if (success) {
                    successObj = mimeObj;
                } else {
                    failureObj = mimeObj;
                }
            } else {
                // checkSuccess always runs first, and after it only one of parseSuccessModel or
                // parseFailureModel is called for a response.
                success = parser.checkSuccess(request, response, mimeObj);
                if (success) {
                    successObj = parser.parseSuccessModel(request, response, mimeObj);
                } else {
                    failureObj = parser.parseFailureModel(request, response, mimeObj);
                }
            }
        } catch (Exception e) {
            // IOException from the connection, or a runtime error in a parser: still answer.
            KTLog.e(TAG, "request failed: " + request.getURL(), e);
            success = false;
            // Listeners get the exception message as failureObj and a null successObj. The message
            // itself can be null.
            failureObj = e.getMessage();
        }
        notifyListeners(request, success, successObj, failureObj);
    }

    private KTNetResponse send(KTNetRequest request) throws IOException {
        String query = request.encodedParameters();
        String address = request.getURL();
        // Any method value other than METHOD_POST is sent as GET, including values other than 0
        // and 1.
        boolean post = request.getHttpMethod() == KTNetRequest.METHOD_POST;
        if (!post && query.length() > 0) {
            // An empty query appends nothing. Otherwise it joins an existing query string with
            // '&': a URL ending in ?a=1 with parameters b=2 becomes ?a=1&b=2.
            address += (address.indexOf('?') < 0 ? "?" : "&") + query;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            // Both limits are 15 seconds. A timeout throws, and execute reports it as a failure.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (post) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(query.getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            } else {
                connection.setRequestMethod("GET");
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, which can be null; readAll
            // then yields an empty body.
            InputStream in = status >= HttpURLConnection.HTTP_BAD_REQUEST
                    ? connection.getErrorStream() : connection.getInputStream();
            byte[] body = readAll(in);
            return new KTNetResponse(status, connection.getHeaderFields(), body);
        } finally {
            // Runs after the body is fully read, and also when connecting, writing or reading
            // throws.
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private void notifyListeners(final KTNetRequest request, final boolean success,
            final Object successObj, final Object failureObj) {
        // The copy is taken on the worker thread, so listeners added after this point are not
        // called for this completion.
        final List<KTNetRequestListener> listeners =
                new ArrayList<KTNetRequestListener>(request.getListeners());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (KTNetRequestListener listener : listeners) {
                    listener.onNetRequestComplete(request, success, successObj, failureObj);
                }
            }
        });
    }
}

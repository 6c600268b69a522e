/*
 * Holds everything KTNetDefaultDispatcher needs for one call: the URL, the method, the ordered
 * parameters, the two optional parsers and the listeners. encodedParameters turns the parameters
 * into the query string for GET or the form body for POST.
 */
package com.lanvotec.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An HTTP request for KTNetDefaultDispatcher. Method 0 is GET (parameters in the query
 * string), 1 is POST (parameters as a form body).
 */
public class KTNetRequest {
    public static final int METHOD_GET = 0;
    public static final int METHOD_POST = 1;

    private String url;
    private int httpMethod = METHOD_GET;
    /**
     * Insertion order is kept, so the encoded order follows the addParameter calls. Adding a name
     * again replaces its value but keeps its first position.
     */
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();
    private KTNetMIMEDataParser mimeDataParser;
    private KTNetModelParser modelParser;
    private final List<KTNetRequestListener> listeners = new ArrayList<KTNetRequestListener>();

    public void addParameter(String name, String value) {
        parameters.put(name, value);
    }

    public Map<String, String> getParameters() {
        // Returns the live map, so changes made through it change what is sent.
        return parameters;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }

    public void setHttpMethod(int httpMethod) {
        this.httpMethod = httpMethod;
    }

    public int getHttpMethod() {
        return httpMethod;
    }

    public void setMIMEDataParser(KTNetMIMEDataParser mimeDataParser) {
        this.mimeDataParser = mimeDataParser;
    }

    public KTNetMIMEDataParser getMIMEDataParser() {
        return mimeDataParser;
    }

    public void setModelParser(KTNetModelParser modelParser) {
        this.modelParser = modelParser;
    }

    public KTNetModelParser getModelParser() {
        return modelParser;
    }

    public void addListener(KTNetRequestListener listener) {
        // A null listener is dropped here, so the dispatcher's loop never meets one.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public List<KTNetRequestListener> getListeners() {
        return listeners;
    }

    /**
     * The parameters URL-encoded as name=value pairs joined by '&amp;'.
     */
    public String encodedParameters() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // For example, q set to "a b" and n set to "1&2" encode to q=a+b&n=1%262.
            sb.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return sb.toString();
    }

    private static String encode(String text) {
        if (text == null) {
            // A null name or value encodes as empty text, so a null value gives name=.
            return "";
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }
}

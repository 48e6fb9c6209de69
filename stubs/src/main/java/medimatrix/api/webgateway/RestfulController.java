/*
 * Stand-in for the medimatrix API library, which no registry serves: only the members this
 * application calls.
 */
package medimatrix.api.webgateway;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import medimatrix.api.common.ApplicationProperties;

/**
 * HTTP client of the API server: posts the pairs form-encoded, with the reply format, and reads
 * the reply as a Java-serialized object.
 */
public class RestfulController {

    private String url;
    private String format;

    public void init(String url, String format) {
        this.url = url;
        this.format = format;
    }

    /**
     * An error reply carries the server's exception, which becomes the cause of the APIException.
     */
    public APIResponse executeAPI(NameValuePairs pairs) throws APIException, IOException {
        ApplicationProperties appProps = ApplicationProperties.getApplicationProperties();
        StringBuilder body = new StringBuilder("format=").append(encode(format));
        for (Map.Entry<String, String> pair : pairs.getPairs().entrySet()) {
            body.append('&').append(encode(pair.getKey())).append('=').append(encode(pair.getValue()));
        }

        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(Integer.parseInt(appProps.getProperty("app.timeout.connect")));
        con.setReadTimeout(Integer.parseInt(appProps.getProperty("app.timeout.read")));
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }

        boolean ok = con.getResponseCode() == HttpURLConnection.HTTP_OK;
        try (ObjectInputStream in = new ObjectInputStream(ok ? con.getInputStream() : con.getErrorStream())) {
            Object reply = in.readObject();
            if (!ok) {
                Throwable cause = (Throwable) reply;
                throw new APIException(cause.getMessage(), cause);
            }
            return (APIResponse) reply;
        } catch (ClassNotFoundException | ClassCastException ex) {
            throw new IOException("Unreadable reply from " + url, ex);
        }
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}

/*
 * Lets Volley send its requests through OkHttp: HurlStack calls createConnection for each request,
 * and the override returns a connection opened by one OkUrlFactory kept for the stack's lifetime.
 */
package ua.com.melvavan.adonis.net;

import com.android.volley.toolbox.HurlStack;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Volley's HurlStack whose connections are opened through OkHttp.
 */
public class OkHttpStack extends HurlStack {
    private final OkUrlFactory urlFactory = new OkUrlFactory(new OkHttpClient());

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        return urlFactory.open(url);
    }
}

/*
 * Sends HTTP GET requests to a control-plane helper and decodes JSON bodies into caller-supplied
 * classes with Jackson. One lazily built instance owns a single ObjectMapper and a single Apache
 * HttpClient 5 client whose timeouts come from Configure. Callers pass either a path or a prebuilt
 * request to execute. The path form builds the URL from control_plane_helper_address through
 * createRequest. Every failure ends as a null result, not an exception, so callers must check for
 * null.
 */
package valvadex.agent.k8s.controlplane;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.support.ClassicRequestBuilder;
import org.apache.hc.core5.util.Timeout;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.util.StringUtil;

/**
 * Client for the control-plane helper at the control_plane_helper_address setting (default the
 * local loopback port 9496); every request is a GET under that base URL.
 */
public class ControlPlaneHelperHttpClient {
    private static final String PROTOCOL = "http://";
    private static final String HOST = "127.0.0.1";
    private static final String PORT = "9496";
    private static final String CONTROL_PLANE_HELPER_BASE_URL = PROTOCOL + HOST + ":" + PORT;

    private final Configure conf = Configure.getInstance();
    private final ObjectMapper mapper;
    private final CloseableHttpClient client;

    /**
     * The holder class is initialized only on the first getInstance call, and JVM class
     * initialization guarantees a single instance even under concurrent first calls.
     */
    private static class ControlPlaneHelperHttpClientHolder {
        private static final ControlPlaneHelperHttpClient INSTANCE = new ControlPlaneHelperHttpClient();
    }

    private ControlPlaneHelperHttpClient() {
        this.mapper = new ObjectMapper();
        // Timeouts are in milliseconds and read once from configuration; later changes need a
        // restart to apply.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(Timeout.ofMilliseconds(conf.master_to_control_plane_connection_timeout))
                .setResponseTimeout(Timeout.ofMilliseconds(conf.master_to_control_plane_read_timeout))
                .build();
        // Only the request config is set; every other client setting stays at the library default.
        this.client = HttpClientBuilder.create()
                .setDefaultRequestConfig(requestConfig)
                .build();
    }

    public static ControlPlaneHelperHttpClient getInstance() {
        return ControlPlaneHelperHttpClientHolder.INSTANCE;
    }

    public ClassicHttpRequest createRequest(String path) {
        if (StringUtil.isEmpty(path)) {
            path = "";
        } else if (path.charAt(0) != '/') {
            path = "/" + path;
        }
        return ClassicRequestBuilder.get(PROTOCOL + conf.control_plane_helper_address + path).build();
    }

    /**
     * The returned client is the one all execute calls share, so closing it makes every later
     * request fail and return null.
     */
    public CloseableHttpClient getClient() {
        return this.client;
    }

    public <T> T execute(String path, Class<T> clazz) {
        ClassicHttpRequest request = createRequest(path);
        return execute(request, clazz);
    }

    public <T> T execute(ClassicHttpRequest request, Class<T> clazz) {
        try {
            return client.execute(request, response -> {
                // The body is decoded whatever the HTTP status, so an error response with a JSON
                // body matching clazz comes back like a success.
                T data = mapper.readValue(response.getEntity().getContent(), clazz);
                if (data != null) {
                    if (conf.debug || conf.control_plane_debug) {
                        Logger.println("[" + clazz.getSimpleName() + "]success", data.toString());
                    }
                    // Drains any remaining body bytes so the pooled connection can be reused.
                    EntityUtils.consume(response.getEntity());
                    return data;
                } else {
                    if (conf.debug || conf.control_plane_debug) {
                        Logger.println("[" + clazz.getSimpleName() + "]fail", "response data=null" + ", http status code=" + response.getCode() + ", reason=" + response.getReasonPhrase());
                    }
                    return null;
                }
            });
        } catch (Throwable th) {
            Logger.println("[" + clazz.getSimpleName() + "]catch exception", th);
        }
        return null;
    }
}

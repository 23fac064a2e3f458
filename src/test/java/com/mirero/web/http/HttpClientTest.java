/*
 * Tests HttpClient against a MockWebServer. get() sends one request through a fresh client, waits
 * until either callback has run and returns what it was given: a body string or an HttpError. The
 * server records each request, so tests can check the query, headers and cookies that went out.
 */
package com.mirero.web.http;

import android.os.Build;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static com.mirero.web.AppHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    @Rule
    public final MockWebServer server = new MockWebServer();
    /**
     * Made with the constructor rather than getInstance. It is new for every test, since JUnit
     * creates a new test object per method, so cookies do not carry over between tests.
     */
    private final HttpClient client = new HttpClient(null, null);
    private final List<Object> answers = new ArrayList<>();

    private Object get(String url, Map<String, Object> params) {
        client.get(RuntimeEnvironment.getApplication(), url, params, new HttpClient.Callback() {
            @Override
            public void onSuccess(Object obj) {
                answers.add(obj);
            }

            @Override
            public void onError(HttpError error) {
                answers.add(error);
            }
        });
        await(() -> !answers.isEmpty());
        // Removing the answer leaves the list empty for the next call's wait.
        return answers.remove(0);
    }

    @Test
    public void sendsTheParametersAsAnEncodedQueryWithTheFixedHeadersAndTurnsEmptyDataIntoAnObject() throws Exception {
        // The empty data array sent here reaches the callback as an empty object, with the rest of
        // the body unchanged.
        server.enqueue(new MockResponse().setBody("{\"code\":200,\"data\":[]}"));
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("a", 1);
        params.put("b", "x y&z");
        params.put("c", null);
        assertEquals("{\"code\":200,\"data\":{}}", get(server.url("/api").toString(), params));
        RecordedRequest request = server.takeRequest();
        // Worked example: the space becomes +, & becomes %26, and a null value is sent as the text
        // null. LinkedHashMap keeps a, b, c in order.
        assertEquals("/api?a=1&b=x+y%26z&c=null", request.getPath());
        assertEquals("keep-alive", request.getHeader("Connection"));
        assertEquals("1", request.getHeader("platform"));
        assertEquals(Build.MODEL, request.getHeader("phoneModel"));
        assertEquals(Build.VERSION.RELEASE, request.getHeader("systemVersion"));
        assertEquals("1.0", request.getHeader("appVersion"));
    }

    @Test
    public void aFailingStatusABodyThatIsNotJsonAndANetworkFailureAllReachOnError() throws Exception {
        // A 500 status and a 200 body that is not JSON both end in the same message.
        server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals("服务器错误", ((HttpError) get(server.url("/api").toString(), Collections.emptyMap())).message);
        server.enqueue(new MockResponse().setBody("<html></html>"));
        assertEquals("服务器错误", ((HttpError) get(server.url("/api").toString(), Collections.emptyMap())).message);
        int closedPort;
        // Port 0 asks for any free port, and closing the socket leaves nothing listening there, so
        // the request fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        assertNotNull(((HttpError) get("http://127.0.0.1:" + closedPort + "/api", Collections.emptyMap())).message);
    }

    @Test
    public void cookiesAreKeptPerHost() throws Exception {
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().addHeader("Set-Cookie", "sid=" + i).setBody("{\"data\":{}}"));
        }
        String path = ":" + server.getPort() + "/api";
        get("http://localhost" + path, Collections.emptyMap());
        get("http://localhost" + path, Collections.emptyMap());
        get("http://127.0.0.1" + path, Collections.emptyMap());
        assertNull(server.takeRequest().getHeader("Cookie"));
        assertEquals("sid=0", server.takeRequest().getHeader("Cookie"));
        assertNull(server.takeRequest().getHeader("Cookie"));
    }
}

package maestro123.easyapp.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply(exchange, 200, "{\"method\":\"" + exchange.getRequestMethod() + "\",\"body\":" + JSONObject.quote(body) + "}");
        });
        server.createContext("/broken", exchange -> reply(exchange, 502, "<html>Bad gateway</html>"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static class Recorder extends ApiRequest.SimpleRequestEventListener<Object> {
        final CountDownLatch released = new CountDownLatch(1);
        Object result;
        ApiError error;

        @Override
        public void onRequestFinishSuccessful(ApiRequest request, Object result) {
            this.result = result;
        }

        @Override
        public void onRequestFail(ApiRequest request, ApiError error) {
            this.error = error;
        }

        @Override
        public void release(ApiRequest request) {
            released.countDown();
        }
    }

    private static Recorder run(ApiRequest request) throws InterruptedException {
        Recorder recorder = new Recorder();
        request.setNotReferenceListener(recorder);
        request.async();
        assertTrue(recorder.released.await(10, TimeUnit.SECONDS));
        return recorder;
    }

    @Test
    public void sendsTheRequestAndHandsOnTheParsedReply() throws Exception {
        Recorder recorder = run(new ApiRequest(base + "/echo", ApiRequest.Method.Patch, "{\"a\":1}"));
        JSONObject reply = (JSONObject) recorder.result;
        assertEquals("PATCH", reply.getString("method"));
        assertEquals("{\"a\":1}", reply.getString("body"));
        assertEquals(null, recorder.error);

        recorder = run(new ApiRequest(base + "/echo", ApiRequest.Method.Post));
        assertEquals(null, recorder.error);
        assertEquals("POST", ((JSONObject) recorder.result).getString("method"));
    }

    @Test
    public void aReplyThatIsNotJsonOrNoServerAtAllIsAnError() throws Exception {
        assertSame(ApiError.Server, run(new ApiRequest(base + "/broken")).error);
        server.stop(0);
        assertSame(ApiError.Connection, run(new ApiRequest(base + "/echo")).error);
    }
}

package maestro123.easyapp.network;

/**
 * The PATCH request of ApiRequest.
 */
public class HttpPatch extends org.apache.http.client.methods.HttpPatch {

    public HttpPatch(String uri) {
        super(uri);
    }
}

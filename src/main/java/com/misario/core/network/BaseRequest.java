/*
 * Base class for the app's API calls on top of ApiRequest. It applies timeouts from overridable
 * getters, asks for the connection to close after each exchange, and sends JSON bodies with a JSON
 * content type. Server replies whose "status" is "error" become an ApiError built from the "info"
 * and "data" objects; other replies go to processSuccessResponse, which subclasses override.
 * resolveErrorError runs the shared error handling first and then a subclass hook, and gives known
 * reasons their display text before handing over to the superclass.
 */
package com.misario.core.network;

import android.net.Uri;

import com.misario.Log;
import com.misario.R;
import com.misario.utils.DeviceUtils;

import java.io.IOException;
import java.io.OutputStream;

import maestro123.easyapp.network.ApiError;
import maestro123.easyapp.network.ApiRequest;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class BaseRequest extends ApiRequest {

    public BaseRequest(String path) {
        super(path);
    }

    public BaseRequest(String path, Method method) {
        super(path, method);
    }

    public BaseRequest(String path, Method method, String listenerKey) {
        super(path, method, listenerKey);
    }

    /**
     * The Uri.Builder overloads build the URL string and then act exactly like the String
     * constructors.
     */
    public BaseRequest(Uri.Builder builder) {
        super(builder.build().toString());
    }

    public BaseRequest(Uri.Builder builder, Method method) {
        super(builder.build().toString(), method);
    }

    public BaseRequest(Uri.Builder builder, Method method, String listenerKey) {
        super(builder.build().toString(), method, listenerKey);
    }

    @Override
    public void prepareConnection(HttpClient client, HttpRequestBase requestBase) {
        super.prepareConnection(client, requestBase);
        HttpParams params = client.getParams();
        // Both timeouts come from the getters at the end of this class, so a subclass can widen
        // them by overriding the getters.
        HttpConnectionParams.setSoTimeout(params, getSoTimeout());
        HttpConnectionParams.setConnectionTimeout(params, getConnectionTimeout());
        requestBase.addHeader("connection", "close");
    }

    /**
     * For example, {"status":"error","info":{"type":"err_input_not_valid"}} becomes
     * ApiError("error","err_input_not_valid"). A missing or different status gives an empty string
     * or some other value, which takes the success path. The error is stored with setError and
     * also returned.
     */
    public Object processResponse(JSONObject site_response) {
        String status = site_response.optString("status");
        if ("error".equals(status)) {
            JSONObject error_obj = site_response.optJSONObject("info");
            ApiError error;
            if (error_obj != null) {
                String err_type = status;
                String err_name = error_obj.optString("type");
                error = new ApiError(err_type, err_name);
            } else {
                error = new ApiError(status);
            }
            // The same variable is reused for the "data" object, which supplies the attribute and
            // the parameter.
            error_obj = site_response.optJSONObject("data");
            if (error_obj != null) {
                error.setAttribute(error_obj.optString("attribute"));
                error.setParameter(error_obj.optString("parameter"));
            }
            error.setOriginJson(site_response);
            setError(error);
            return error;
        }
        return processSuccessResponse(site_response);
    }

    public Object processSuccessResponse(JSONObject site_response) {
        return site_response;
    }

    @Override
    public void onWriteData(HttpEntityEnclosingRequestBase entity, String json_data) throws Exception {
        // A null json_data writes nothing and sets no Content-Type, so the request goes out
        // without a body.
        if (json_data != null) {
            entity.addHeader("Content-Type", "application/json");
            super.onWriteData(entity, json_data);
        }
    }

    /**
     * The checks run in a fixed order: forced unrecoverable errors, the shared Unknown and
     * Connection instances, other unrecoverable errors, the subclass hook, and then known reasons.
     * Each of the first five returns true at once. err_shoutout_not_found gets its own text and
     * still goes to super. Any other reason is overwritten from ApiError.Unknown before super.
     */
    @Override
    public boolean resolveErrorError(ApiError error) {
        if (DeviceUtils.processForceUnrecovableErrors(error)) {
            return true;
        }
        // These are identity checks against the shared constants, so an equal but separate
        // ApiError does not match here.
        if (error == ApiError.Unknown || error == ApiError.Connection) {
            return true;
        }
        if (DeviceUtils.processUnrecovableError(error)) {
            return true;
        }
        if (selfErrorResolve(error)) {
            return true;
        } else if (error.isReason("err_input_not_valid")) {
            error.setErrorTitle(R.string.oops_plain_text);
            error.setErrorMessage(R.string.something_went_wrong_plain_text);
            return true;
        } else if (error.isReason("err_shoutout_not_found")) {
            error.setErrorTitle(R.string.err_shoutout_not_found_title);
            error.setErrorMessage(R.string.err_shoutout_not_found_message);
        } else {
            error.from(ApiError.Unknown);
        }
        return super.resolveErrorError(error);
    }

    /**
     * Hook for subclasses to handle their own error reasons. Returning true stops the shared
     * handling below the unrecoverable-error checks.
     */
    public boolean selfErrorResolve(ApiError error) {
        return false;
    }

    /**
     * Writes the entity into an in-memory stream and logs the result. Each byte is turned into one
     * char, so multibyte UTF-8 text shows up as separate chars. On IOException, whatever was
     * written before the failure is still logged.
     */
    public void dumpContent(HttpEntity entity) {
        final OutputStream os = new OutputStream() {
            StringBuilder string = new StringBuilder();

            @Override
            public void write(int b) throws IOException {
                string.append((char) b);
            }

            @Override
            public String toString() {
                return this.string.toString();
            }
        };
        try {
            entity.writeTo(os);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.e("TEST", "outData: " + os.toString());
    }

    /**
     * Both timeouts are 60000 ms.
     */
    public int getConnectionTimeout() {
        return 60000;
    }

    public int getSoTimeout() {
        return 60000;
    }
}

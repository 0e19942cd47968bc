/*
 * Runs one HTTP call with the Apache client, turns its body into a JSONObject and reports progress
 * to a listener. execute does the work on the calling thread: it registers with ExecuteManager,
 * builds the request for the chosen Method, lets subclass hooks prepare it, sends it, parses the
 * body and maps exceptions to the shared ApiError instances. Its finally block then reports
 * failure or success (unless canceled without a result), releases the listener and unregisters.
 * async and asyncSingle hand the object to ExecuteManager as a Runnable, and loader wraps it in
 * ApiRequestLoader. Subclasses change behavior through the empty hook methods.
 */
package maestro123.easyapp.network;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.ref.SoftReference;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest implements Runnable {

    public static final String TAG = "ApiRequest";

    private Method mMethod;
    private String mUrl;
    private String mData;
    private Object mResult;
    private JSONObject mJsonResult;
    private ApiError mError;
    /**
     * A soft reference, so a listener with no other strong reference may be collected under memory
     * pressure and then gets no callbacks.
     */
    private SoftReference<OnRequestEventListener> mListenerReference;
    /**
     * Strongly held, and preferred over the soft-referenced listener by getListener.
     */
    private OnRequestEventListener mNotReferenceListener;
    private boolean isCanceled = false;
    private Object mTag;
    private boolean isCancelable = true;
    /**
     * The client of the current execute, kept so cancel can shut down its connection manager and
     * abort the call in flight.
     */
    private HttpClient mCurrentClient;

    /**
     * Static and shared by all requests: maps a URL substring to a canned JSON body, consulted
     * only while isDebug is true.
     */
    private static final HashMap<String, String> mForceResponses = new HashMap<>();
    private static boolean isDebug = false;

    public ApiRequest(String resourceUrl, Method method, String data) {
        mUrl = resourceUrl;
        mMethod = method;
        mData = data;
    }

    public ApiRequest(String resourceUrl) {
        this(resourceUrl, Method.Get);
    }

    public ApiRequest(String resourceUrl, Method method) {
        this(resourceUrl, method, null);
    }

    public static ApiRequest create(Uri.Builder builder) {
        return create(builder, Method.Get);
    }

    public static ApiRequest create(Uri.Builder builder, Method method) {
        return create(builder, method, null);
    }

    public static ApiRequest create(Uri.Builder builder, Method method, String data) {
        return new ApiRequest(builder.build().toString(), method, data);
    }

    public static void addForceResponse(String key, String value) {
        mForceResponses.put(key, value);
    }

    public static void setDebug(boolean debug) {
        isDebug = debug;
    }

    /**
     * Reads the whole stream as UTF-8 in 4096-char chunks and closes it in every case; returns
     * null if reading fails.
     */
    public static String sts(InputStream stream) {
        try {
            char[] buffer = new char[4096];
            InputStreamReader reader = new InputStreamReader(stream, "UTF8");
            StringWriter writer = new StringWriter();
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
            return writer.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setPostData(String data) {
        mData = data;
    }

    @Override
    public void run() {
        execute();
    }

    public void async(OnRequestEventListener listener) {
        setListener(listener);
        async();
    }

    public void async() {
        // Hands this object to ExecuteManager as a Runnable; run then calls execute on whatever
        // thread the manager uses.
        ExecuteManager.Get().submit(this);
    }

    public ApiRequest asyncSingle(OnRequestEventListener listener) {
        setListener(listener);
        asyncSingle();
        return this;
    }

    public void asyncSingle() {
        ExecuteManager.Get().submitSingle(this);
    }

    /**
     * ApiRequestLoader calls execute in loadInBackground and delivers getError() instead of the
     * result when an error is set.
     */
    public <D> AsyncTaskLoader<D> loader(Context context) {
        return new ApiRequestLoader<>(context, this);
    }

    public <D> AsyncTaskLoader<D> loader(Context context, OnRequestEventListener listener) {
        setListener(listener);
        return loader(context);
    }

    /**
     * The unchecked cast lets subclasses chain setters; a wrong T fails with ClassCastException at
     * the caller.
     */
    public <T extends ApiRequest> T setNotReferenceListener(OnRequestEventListener listener) {
        mNotReferenceListener = listener;
        return (T) this;
    }

    public Object getTag() {
        return mTag;
    }

    public <T extends ApiRequest> T setTag(Object tag) {
        mTag = tag;
        return (T) this;
    }

    public Method getMethod() {
        return mMethod;
    }

    public ApiError getError() {
        return mError;
    }

    public void setError(ApiError error) {
        mError = error;
    }

    public JSONObject getJsonResult() {
        return mJsonResult;
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    /**
     * Does nothing after setCancelable(false). Only the soft-referenced listener gets
     * onRequestCancel and release here; a listener from setNotReferenceListener is not told. A
     * running execute then sees isCanceled and, unless it already has a result, skips the
     * fail/success callback but calls release again.
     */
    public void cancel() {
        if (isCancelable) {
            isCanceled = true;
            if (mCurrentClient != null && mCurrentClient.getConnectionManager() != null) {
                mCurrentClient.getConnectionManager().shutdown();
            }
            if (mListenerReference != null) {
                OnRequestEventListener listener = mListenerReference.get();
                if (listener != null) {
                    try {
                        listener.onRequestCancel(this);
                    } finally {
                        listener.release(this);
                    }
                }
            }
        }
    }

    public <T extends ApiRequest> T setCancelable(boolean cancel) {
        isCancelable = cancel;
        return (T) this;
    }

    /**
     * Returns the processed result, or null on cancel, hook veto, consumed stream or failure;
     * callers tell these apart with getError and isCanceled.
     */
    public Object execute() {
        try {
            log("request start: " + mUrl);
            // The finally block still runs after this return: it skips the callbacks because
            // mResult is null, calls release, and removes the request from ExecuteManager.
            if (isCanceled) {
                return null;
            }
            ExecuteManager.Get().addProcessRequest(this);
            OnRequestEventListener listener = getListener();
            if (listener != null) {
                listener.onRequestStart(this);
            }
            try {
                HttpClient client = mCurrentClient = obtainClient();
                HttpRequestBase request = null;
                // A null mMethod throws NullPointerException here, which the Throwable catch turns
                // into ApiError.Unknown.
                switch (mMethod) {
                    case Get:
                        request = new HttpGet(mUrl);
                        break;
                    case Put:
                        request = new HttpPut(mUrl);
                        onWriteData((HttpPut) request, mData);
                        break;
                    case Patch:
                        request = new HttpPatch(mUrl);
                        onWriteData((HttpPatch) request, mData);
                        break;
                    case Delete:
                        request = new HttpDelete(mUrl);
                        break;
                    case Post:
                        request = new HttpPost(mUrl);
                        onWriteData((HttpPost) request, mData);
                        break;
                }
                // prepareConnection may call setError to stop the call; this return skips
                // resolveErrorError, but the finally block still reports onRequestFail with that
                // error.
                prepareConnection(client, request);
                if (mError != null) {
                    return null;
                }
                HttpResponse response = client.execute(request);
                InputStream stream = response.getEntity().getContent();
                // On HTTP 200 a subclass can consume the raw stream in onStreamAppear and return
                // true; execute then returns null with no error, so the listener gets
                // onRequestFinishSuccessful with a null result. Non-200 responses go on to JSON
                // parsing like successful ones.
                if (response.getStatusLine().getStatusCode() == 200 && onStreamAppear(response, stream)) {
                    return null;
                }
                try {
                    // Every key contained in the URL overwrites mJsonResult in turn, so with
                    // several matches the winner depends on HashMap iteration order; the real body
                    // is read only when none matched.
                    if (isDebug) {
                        for (String key : mForceResponses.keySet()) {
                            if (mUrl.contains(key)) {
                                mJsonResult = new JSONObject(mForceResponses.get(key));
                            }
                        }
                        if (mJsonResult == null) {
                            mJsonResult = new JSONObject(sts(stream));
                        }
                    } else {
                        mJsonResult = new JSONObject(sts(stream));
                    }
                    // processResponse may call setError; the result is then still returned, but
                    // the finally block reports onRequestFail with that error instead of success.
                    mResult = processResponse(mJsonResult);
                    resolveErrorIfAllow(mError);
                    log("req: " + mUrl + ",\ndata: " + mData + ",\nres: " + mJsonResult);
                    return mResult;
                } catch (JSONException ignore) {
                    log("exception for: " + mUrl);
                    ignore.printStackTrace();
                    // An unparsable body ends as the shared Server error.
                    mError = ApiError.Server;
                }
            } catch (MalformedURLException malformedUrl) {
                malformedUrl.printStackTrace();
            } catch (SocketTimeoutException | ConnectException | UnknownHostException ignore2) {
                ignore2.printStackTrace();
                mError = ApiError.Connection;
            } catch (Throwable e2) {
                e2.printStackTrace();
            }
            // Any path that reaches here without an error, such as a caught Throwable, reports
            // Unknown; resolveErrorError may react, but its return value is ignored.
            if (mError == null) {
                mError = ApiError.Unknown;
            }
            resolveErrorIfAllow(mError);
            return null;
        } finally {
            onFinally();
            OnRequestEventListener listener = getListener();
            if (listener != null) {
                try {
                    // A canceled request reports nothing unless a result was already produced.
                    if (!isCanceled() || mResult != null) {
                        if (mError != null) {
                            listener.onRequestFail(this, mError);
                        } else {
                            try {
                                listener.onRequestFinishSuccessful(this, mResult);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // An exception from the success callback becomes a second
                                // callback, onRequestFail with Unknown; mError itself is not
                                // changed.
                                listener.onRequestFail(this, ApiError.Unknown);
                            }
                        }
                    }
                } finally {
                    // Runs even when a callback throws.
                    listener.release(this);
                }
            }
            ExecuteManager.Get().removeProcessRequest(this);
        }
    }

    private void resolveErrorIfAllow(ApiError error) {
        if (error != null) {
            resolveErrorError(error);
        }
    }

    public void onWriteData(HttpEntityEnclosingRequestBase request, String data) throws Exception {
        // Null data sends no body; otherwise the string is encoded with the platform default
        // charset.
        if (data != null) {
            request.setEntity(new ByteArrayEntity(data.getBytes()));
        }
    }

    /**
     * Returns null when neither listener is set or the soft reference was cleared.
     */
    private OnRequestEventListener getListener() {
        if (mNotReferenceListener != null) {
            return mNotReferenceListener;
        } else return mListenerReference != null ? mListenerReference.get() : null;
    }

    public <T extends ApiRequest> T setListener(OnRequestEventListener listener) {
        mListenerReference = new SoftReference<>(listener);
        return (T) this;
    }

    /**
     * Hook run after the request object is built and before it is sent, so subclasses can modify
     * it; an error set here stops the call.
     */
    public void prepareConnection(HttpClient client, HttpRequestBase request) {

    }

    public Object processResponse(JSONObject response) {
        return response;
    }

    public boolean onStreamAppear(HttpResponse response, InputStream stream) {
        return false;
    }

    protected void onFinally() {

    }

    public boolean resolveErrorError(ApiError error) {
        return false;
    }

    /**
     * Creates a new client for every execute; cancel shuts down the connection manager of
     * whichever client this returned.
     */
    protected HttpClient obtainClient() {
        return new DefaultHttpClient();
    }

    private void log(String message) {
        if (isDebug) {
            Log.e(TAG, message);
        }
    }

    public enum Method {
        /**
         * execute does not read these verb strings; it picks the Apache request class by enum
         * constant.
         */
        Get("GET"), Post("POST"), Patch("PATCH"), Delete("DELETE"), Put("PUT");

        private String mMethod;

        Method(String method) {
            mMethod = method;
        }

        public String getMethod() {
            return mMethod;
        }
    }

    /**
     * Callback order for one execute: onRequestStart, then onRequestFail or
     * onRequestFinishSuccessful, then release; cancel calls onRequestCancel, then release.
     */
    public interface OnRequestEventListener<T> {

        void onRequestFinishSuccessful(ApiRequest request, T result);

        void onRequestStart(ApiRequest request);

        void onRequestFail(ApiRequest request, ApiError error);

        void onRequestCancel(ApiRequest request);

        void release(ApiRequest request);
    }

    /**
     * No-op implementation, so callers override only the callbacks they need.
     */
    public static class SimpleRequestEventListener<T> implements OnRequestEventListener<T> {

        @Override
        public void onRequestFinishSuccessful(ApiRequest request, T result) {

        }

        @Override
        public void onRequestStart(ApiRequest request) {

        }

        @Override
        public void onRequestFail(ApiRequest request, ApiError error) {

        }

        @Override
        public void onRequestCancel(ApiRequest request) {

        }

        @Override
        public void release(ApiRequest request) {

        }
    }
}

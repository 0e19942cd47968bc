// Part of the host that the sign-in services' stand-in is reached through: the JVM's https
// connections made to behave as a device's do where the Facebook SDK relies on it. The run selects
// it with -Djava.protocol.handler.pkgs=stub.social (the JVM then asks stub.social.https.Handler for
// https URLs); it needs --add-exports java.base/sun.net.www.protocol.https=ALL-UNNAMED.
package stub.social.https;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * The JDK's https handler, with one difference: a streaming mode (chunked or fixed length) takes
 * effect only when a request body is written, as on Android. The Facebook SDK sets chunked mode on
 * every Graph connection, GETs included; a device then sends the GET without a body, while the
 * JDK's connection refuses to read the answer ("cannot write to a URLConnection if doOutput=false").
 * Everything else is the JDK's own connection.
 */
public class Handler extends URLStreamHandler {

    private static final URLStreamHandler JDK;

    static {
        try {
            JDK = (URLStreamHandler) Class.forName("sun.net.www.protocol.https.Handler").getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("the JDK's https handler is out of reach: run with "
                    + "--add-exports java.base/sun.net.www.protocol.https=ALL-UNNAMED", e);
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return new DeviceHttpsConnection(url, (HttpsURLConnection) new URL(null, url.toExternalForm(), JDK).openConnection());
    }

    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        return new DeviceHttpsConnection(url, (HttpsURLConnection) new URL(null, url.toExternalForm(), JDK).openConnection(proxy));
    }

    @Override
    protected int getDefaultPort() {
        return 443;
    }

    /** The JDK's connection, holding back the streaming mode until a body is written. */
    static final class DeviceHttpsConnection extends HttpsURLConnection {
        private final HttpsURLConnection d;
        private int chunkLength = -1;
        private long fixedLength = -1;

        DeviceHttpsConnection(URL url, HttpsURLConnection delegate) {
            super(url);
            this.d = delegate;
        }

        @Override
        public void setChunkedStreamingMode(int chunk) {
            // Unlike the JDK's connection, this only stores the mode. It throws no
            // IllegalStateException once connected, and a later call replaces a fixed length
            // instead of being refused. A chunk of -1 counts as no mode at all, where the JDK
            // would use its default chunk size.
            chunkLength = chunk;
            fixedLength = -1;
        }

        @Override
        public void setFixedLengthStreamingMode(int length) {
            setFixedLengthStreamingMode((long) length);
        }

        @Override
        public void setFixedLengthStreamingMode(long length) {
            // The JDK rejects a negative length with IllegalArgumentException, and rejects a call
            // after connecting or after chunked mode with IllegalStateException. Here the value is
            // only stored; a negative one is later dropped, and any chunked setting is cleared.
            fixedLength = length;
            chunkLength = -1;
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            // The stored mode reaches the JDK's connection only here, so a request that never asks
            // for an output stream goes out with no streaming mode. If the connection is already
            // open by now, the JDK's IllegalStateException for the mode is thrown from this call
            // instead of from the setter.
            if (fixedLength >= 0) d.setFixedLengthStreamingMode(fixedLength);
            else if (chunkLength != -1) d.setChunkedStreamingMode(chunkLength);
            chunkLength = -1;
            fixedLength = -1;
            return d.getOutputStream();
        }

        @Override public void connect() throws IOException { d.connect(); }
        @Override public void disconnect() { d.disconnect(); }
        @Override public boolean usingProxy() { return d.usingProxy(); }
        @Override public InputStream getInputStream() throws IOException { return d.getInputStream(); }
        @Override public InputStream getErrorStream() { return d.getErrorStream(); }
        @Override public int getResponseCode() throws IOException { return d.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return d.getResponseMessage(); }
        @Override public void setRequestMethod(String method) throws java.net.ProtocolException { d.setRequestMethod(method); }
        @Override public String getRequestMethod() { return d.getRequestMethod(); }
        @Override public void setInstanceFollowRedirects(boolean follow) { d.setInstanceFollowRedirects(follow); }
        @Override public boolean getInstanceFollowRedirects() { return d.getInstanceFollowRedirects(); }
        @Override public void setConnectTimeout(int timeout) { d.setConnectTimeout(timeout); }
        @Override public int getConnectTimeout() { return d.getConnectTimeout(); }
        @Override public void setReadTimeout(int timeout) { d.setReadTimeout(timeout); }
        @Override public int getReadTimeout() { return d.getReadTimeout(); }
        @Override public URL getURL() { return d.getURL(); }
        @Override public int getContentLength() { return d.getContentLength(); }
        @Override public long getContentLengthLong() { return d.getContentLengthLong(); }
        @Override public String getContentType() { return d.getContentType(); }
        @Override public String getContentEncoding() { return d.getContentEncoding(); }
        @Override public long getExpiration() { return d.getExpiration(); }
        @Override public long getDate() { return d.getDate(); }
        @Override public long getLastModified() { return d.getLastModified(); }
        @Override public String getHeaderField(String name) { return d.getHeaderField(name); }
        @Override public Map<String, List<String>> getHeaderFields() { return d.getHeaderFields(); }
        @Override public int getHeaderFieldInt(String name, int fallback) { return d.getHeaderFieldInt(name, fallback); }
        @Override public long getHeaderFieldLong(String name, long fallback) { return d.getHeaderFieldLong(name, fallback); }
        @Override public long getHeaderFieldDate(String name, long fallback) { return d.getHeaderFieldDate(name, fallback); }
        @Override public String getHeaderFieldKey(int n) { return d.getHeaderFieldKey(n); }
        @Override public String getHeaderField(int n) { return d.getHeaderField(n); }
        @Override public Object getContent() throws IOException { return d.getContent(); }
        @SuppressWarnings("rawtypes")
        @Override public Object getContent(Class[] classes) throws IOException { return d.getContent(classes); }
        @Override public Permission getPermission() throws IOException { return d.getPermission(); }
        @Override public void setDoInput(boolean doInput) { d.setDoInput(doInput); }
        @Override public boolean getDoInput() { return d.getDoInput(); }
        @Override public void setDoOutput(boolean doOutput) { d.setDoOutput(doOutput); }
        @Override public boolean getDoOutput() { return d.getDoOutput(); }
        @Override public void setAllowUserInteraction(boolean allow) { d.setAllowUserInteraction(allow); }
        @Override public boolean getAllowUserInteraction() { return d.getAllowUserInteraction(); }
        @Override public void setUseCaches(boolean useCaches) { d.setUseCaches(useCaches); }
        @Override public boolean getUseCaches() { return d.getUseCaches(); }
        @Override public void setIfModifiedSince(long since) { d.setIfModifiedSince(since); }
        @Override public long getIfModifiedSince() { return d.getIfModifiedSince(); }
        @Override public boolean getDefaultUseCaches() { return d.getDefaultUseCaches(); }
        @Override public void setDefaultUseCaches(boolean useCaches) { d.setDefaultUseCaches(useCaches); }
        @Override public void setRequestProperty(String key, String value) { d.setRequestProperty(key, value); }
        @Override public void addRequestProperty(String key, String value) { d.addRequestProperty(key, value); }
        @Override public String getRequestProperty(String key) { return d.getRequestProperty(key); }
        @Override public Map<String, List<String>> getRequestProperties() { return d.getRequestProperties(); }
        @Override public String getCipherSuite() { return d.getCipherSuite(); }
        @Override public Certificate[] getLocalCertificates() { return d.getLocalCertificates(); }
        @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return d.getServerCertificates(); }
        @Override public Principal getPeerPrincipal() throws SSLPeerUnverifiedException { return d.getPeerPrincipal(); }
        @Override public Principal getLocalPrincipal() { return d.getLocalPrincipal(); }
        @Override public void setHostnameVerifier(HostnameVerifier verifier) { d.setHostnameVerifier(verifier); }
        @Override public HostnameVerifier getHostnameVerifier() { return d.getHostnameVerifier(); }
        @Override public void setSSLSocketFactory(SSLSocketFactory factory) { d.setSSLSocketFactory(factory); }
        @Override public SSLSocketFactory getSSLSocketFactory() { return d.getSSLSocketFactory(); }
        @Override public String toString() { return d.toString(); }
    }
}

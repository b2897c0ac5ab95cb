/*
 * Issues HTTP or HTTPS requests off the main thread and hands the response body, or null when none
 * was read, to an AWSHTTPOperationListener. The upload overloads run a plain Thread and call the
 * listener on that thread. auth, deauth, uploadAsync and request use UploadTask, and post_secure
 * uses PostSSLTask; both tasks deliver the result from onPostExecute on the UI thread. For HTTPS,
 * each request first downloads a CA certificate over HTTP, builds a one-entry KeyStore and a TLS
 * SSLContext from it, and accepts exactly one host name. All paths share readStream, which joins
 * the body's lines with no separator.
 */
package com.zenrino.platysensaws;

import android.os.AsyncTask;
import android.util.Log;

import com.zenrino.platysensaws.nosql.AWSHTTPOperationListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

public class AWSHTTPOperation {
    private AWSHTTPOperationListener listener;
    private String mPlatform;
    private boolean mShowOkDiag;
    private boolean mShowErrorDiag = true; //default show error diag

    /**
     * Sets only the listener, so mPlatform stays null and mShowOkDiag stays false.
     */
    public AWSHTTPOperation(AWSHTTPOperationListener p) {
        listener = p;
    }

    public AWSHTTPOperation(AWSHTTPOperationListener p, String platform, boolean showDiag) {
        listener = p;
        mPlatform = platform;
        mShowOkDiag = showDiag;
    }

    public void setShowErrorDiag(boolean diag) {
        mShowErrorDiag = diag;
    }

    /**
     * The action travels as the task's second parameter; "auth" also sets do_loadwebpage, but
     * otherwise each action runs the same GET and reaches the listener on the UI thread.
     */
    public void auth(String url) {
        UploadTask task = new UploadTask(this);
        task.execute(url, "auth");
    }

    public void deauth(String url) {
        UploadTask task = new UploadTask(this);
        task.execute(url, "deauth");
    }

    public void uploadAsync(String url) {
        UploadTask task = new UploadTask(this);
        task.execute(url, "upload");
    }

    /**
     * A null body skips the POST branch, so this sends a GET with the connection's default
     * timeouts.
     */
    public void upload(final String urlStr) {
        upload(urlStr, null);
    }

    public void upload(final String urlStr, final String postBody) {
        // -1 leaves both timeouts unset, because only positive values are applied.
        upload(urlStr, postBody, -1, -1);
    }

    /**
     * Runs the request on a new Thread and calls the listener on that worker thread rather than
     * the UI thread, so listener code must post any view changes itself. A non-null postBody makes
     * the request a POST with a UTF-8 body; null means GET. Every exception is printed and
     * swallowed, and the listener is still called once with ret.
     */
    public void upload(final String urlStr, final String postBody, final int connectTimeout, final int readTimeout) {
        new Thread(new Runnable() {
            public void run() {

                // Stays null unless a 200 response, or a 302 whose target answers 200, is read;
                // that null is what the listener sees on any failure.
                String ret = null;

                try {
                    URL url = new URL(urlStr);
                    Log.d("URL protocol", url.getProtocol().toString());
                    Log.d("UploadTask", "Http request " + url);

                    HttpsURLConnection conn_https = null;
                    HttpURLConnection conn_http = null;
                    // Any protocol other than https takes the HttpURLConnection branch; a non-HTTP
                    // scheme fails at that cast and ends in the catch below.
                    boolean do_https = url.getProtocol().toString().equals("https");
                    // Created for every request but initialized and used only in the HTTPS branch.
                    SSLContext sc = SSLContext.getInstance("TLS");

                    if (do_https) {
                        // Load CAs from an InputStream
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        URL url2 = new URL("http://cert-host.example/server.crt");


                        // The certificate is fetched again on every HTTPS call, adding a full
                        // round trip before the real request.
                        InputStream caInput = url2.openStream();
                        Certificate ca;
                        try {
                            // Parses one X.509 certificate; a malformed response throws
                            // CertificateException and aborts the whole request through the outer
                            // catch.
                            ca = cf.generateCertificate(caInput);
                        } finally {
                            caInput.close();
                        }

                        // Create a KeyStore containing our trusted CAs
                        String keyStoreType = KeyStore.getDefaultType();
                        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                        // Loading with a null stream creates an empty store; without this,
                        // setCertificateEntry throws KeyStoreException because the store is
                        // uninitialized.
                        keyStore.load(null, null);
                        keyStore.setCertificateEntry("ca", ca);

                        // Create a TrustManager that trusts the CAs in our KeyStore
                        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                        // The resulting trust managers accept only chains that lead to the single
                        // downloaded certificate, so any other server fails the handshake.
                        tmf.init(keyStore);

                        // Create an SSLContext that uses our TrustManager
                        sc.init(null, tmf.getTrustManagers(), null);


                    }

                    int responseCode;

                    if (do_https) {
                        conn_https = (HttpsURLConnection) url.openConnection();
                        // Non-positive values, such as the -1 from the shorter overloads, keep the
                        // connection's default timeout.
                        if (connectTimeout>0)
                            conn_https.setConnectTimeout(connectTimeout);
                        if (readTimeout > 0 )
                            conn_https.setReadTimeout(readTimeout);


                        // Set per connection, so the process-wide default socket factory is left
                        // unchanged for other connections.
                        conn_https.setSSLSocketFactory(sc.getSocketFactory());
                        // Replaces the default host name check; it returns true for exactly one
                        // host name, so an HTTPS URL naming any other host fails even with a
                        // matching certificate.
                        conn_https.setHostnameVerifier(new HostnameVerifier() {
                            @Override
                            public boolean verify(String hostname, SSLSession session) {

                                if (hostname.equals("cert-host.example"))
                                    return true;
                                else
                                    return false;
                            }
                        });


                        // Writing the body sends the request, so the method and doOutput must be
                        // set before getOutputStream; closing the writer flushes the body before
                        // getResponseCode reads the reply.
                        if (postBody != null) {
                            conn_https.setRequestMethod("POST");
                            conn_https.setDoInput(true);
                            conn_https.setDoOutput(true);
                            OutputStream os = conn_https.getOutputStream();
                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                            writer.write(postBody);
                            writer.flush();
                            writer.close();
                            os.close();
                        }

                        // When no body was written, this call is what actually sends the GET.
                        responseCode = conn_https.getResponseCode();
                    } else {
                        conn_http = (HttpURLConnection) url.openConnection();
                        if (connectTimeout>0)
                            conn_http.setConnectTimeout(connectTimeout);
                        if (readTimeout > 0 )
                            conn_http.setReadTimeout(readTimeout);

                        if (postBody != null) {
                            conn_http.setRequestMethod("POST");
                            conn_http.setDoInput(true);
                            conn_http.setDoOutput(true);
                            OutputStream os = conn_http.getOutputStream();
                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                            writer.write(postBody);
                            writer.flush();
                            writer.close();
                            os.close();
                        }

                        responseCode = conn_http.getResponseCode();
                    }

                    // Only 200 is read; other success codes such as 201 or 204 leave ret null.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        if (do_https) {
                            ret = readStream(conn_https.getInputStream());
                        } else {
                            ret = readStream(conn_http.getInputStream());
                        }
                        Log.d("CatalogClient", ret);

                    } else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                        // Follow the redirect
                        URL training_url = new URL((do_https ? conn_https : conn_http).getHeaderField("Location"));
                        // HttpURLConnection follows same-protocol redirects itself by default, so
                        // a 302 usually reaches here only when Location switches between http and
                        // https. The follow-up is a plain GET without the custom factory or
                        // verifier, and a missing Location header throws into the catch. 301, 303
                        // and 307 leave ret null.
                        HttpURLConnection conn_training = (HttpURLConnection) training_url.openConnection();
                        if (conn_training.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            ret = readStream(conn_training.getInputStream());
                        }
                    }
                } catch (Exception ex) {
                    // Reached by any failure, including the certificate download, after which
                    // control still falls through to the listener call with ret null.
                    ex.printStackTrace();
                }

                listener.AWSHTTPOperationListenerDone(ret);
            }
        }).start();
    }

    public void request(String url) {
        UploadTask task = new UploadTask(this);
        task.execute(url, "request");
    }

    /**
     * PostSSLTask builds the TLS context and casts to HttpsURLConnection regardless of the URL, so
     * an http URL fails at the cast and the listener receives null.
     */
    public void post_secure(String url, String data) {
        PostSSLTask task = new PostSSLTask(listener);
        task.execute(url, data);
    }

    /**
     * Takes {url, action} as parameters and sends a GET with no timeouts. Its static nesting means
     * the owner reference is the only way to reach the listener. A new task is built per call
     * because an AsyncTask instance can execute only once.
     */
    private static class UploadTask extends AsyncTask<String, Void, Void> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the write visible
         * on the UI thread. It stays null unless a body was read.
         */
        String server_response;
        String action = null;
        boolean do_https = false;
        boolean do_loadwebpage = false;
        AWSHTTPOperation owner;

        public UploadTask(AWSHTTPOperation p) {
            owner = p;
        }

        protected Void doInBackground(String... params) {

            // Read outside the try, so a missing action parameter would throw from doInBackground
            // instead of being reported as null; the callers in this class always pass two
            // parameters.
            action = params[1];
            if (action.equals("auth")) {
                do_loadwebpage = true;
            }
            try {
                URL url = new URL(params[0]);
                Log.d("URL protocol", url.getProtocol().toString());
                Log.d("UploadTask", "Http request " + url);

                HttpsURLConnection conn_https = null;
                HttpURLConnection conn_http = null;
                do_https = url.getProtocol().toString().equals("https");
                SSLContext sc = SSLContext.getInstance("TLS");

                if (do_https) {
                    // Load CAs from an InputStream
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    URL url2 = new URL("http://cert-host.example/server.crt");


                    InputStream caInput = url2.openStream();
                    Certificate ca;
                    try {
                        ca = cf.generateCertificate(caInput);
                    } finally {
                        caInput.close();
                    }

                    // Create a KeyStore containing our trusted CAs
                    String keyStoreType = KeyStore.getDefaultType();
                    KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                    keyStore.load(null, null);
                    keyStore.setCertificateEntry("ca", ca);

                    // Create a TrustManager that trusts the CAs in our KeyStore
                    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                    tmf.init(keyStore);

                    // Create an SSLContext that uses our TrustManager
                    sc.init(null, tmf.getTrustManagers(), null);


                }

                int responseCode;

                // Unlike the upload path, neither connection gets a connect or read timeout here.
                if (do_https) {
                    conn_https = (HttpsURLConnection) url.openConnection();
                    conn_https.setSSLSocketFactory(sc.getSocketFactory());

                    conn_https.setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {

                            if (hostname.equals("cert-host.example"))
                                return true;
                            else
                                return false;
                        }
                    });

                    responseCode = conn_https.getResponseCode();
                } else {
                    conn_http = (HttpURLConnection) url.openConnection();
                    responseCode = conn_http.getResponseCode();
                }

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    if (do_https) {
                        if (conn_https != null)
                            server_response = readStream(conn_https.getInputStream());
                    } else {
                        if (conn_http != null)
                            server_response = readStream(conn_http.getInputStream());
                    }
                    Log.d("CatalogClient", server_response);

                } else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                    // Follow the redirect
                    HttpURLConnection conn = do_https ? conn_https : conn_http;
                    if (conn != null) {
                        URL training_url = new URL(conn.getHeaderField("Location"));
                        HttpURLConnection conn_training = (HttpURLConnection) training_url.openConnection();
                        if (conn_training.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            server_response = readStream(conn_training.getInputStream());
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            // The body travels through the server_response field, so the AsyncTask result is
            // always null.
            return null;
        }

        protected void onPostExecute(Void a) {
            super.onPostExecute(a);
            // Runs on the UI thread after doInBackground, including after a caught exception, in
            // which case the listener gets null.
            owner.listener.AWSHTTPOperationListenerDone(server_response);
        }
    }

    /**
     * Takes {url, body} and always sends the body as a UTF-8 POST over HTTPS, reporting only a 200
     * body; it does not follow redirects.
     */
    private static class PostSSLTask extends AsyncTask<String, Void, String> {
        String server_response;
        AWSHTTPOperationListener listener;
        public PostSSLTask(AWSHTTPOperationListener p) {
            listener = p;
        }

        protected String doInBackground(String... params) {

            try {
                SSLContext sc = SSLContext.getInstance("TLS");

                // Load CAs from an InputStream
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                URL url_crt = new URL("http://cert-host.example/server.crt");
                URLConnection conn_crt = url_crt.openConnection();
                conn_crt.setDoOutput(true);
                conn_crt.setDoInput(true);

                // Opens the certificate connection explicitly before its input stream is read.
                conn_crt.connect();

                InputStream caInput = conn_crt.getInputStream();
                Certificate ca;
                try {
                    ca = cf.generateCertificate(caInput);
                } finally {
                    caInput.close();
                }

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                // Create an SSLContext that uses our TrustManager
                sc.init(null, tmf.getTrustManagers(), null);

                URL url = new URL(params[0]);
                Log.d("PostSSLTask", "Http request" + url);

                HttpsURLConnection conn_https = null;

                conn_https = (HttpsURLConnection) url.openConnection();
                conn_https.setSSLSocketFactory(sc.getSocketFactory());

                conn_https.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {

                        if (hostname.equals("cert-host.example"))
                            return true;
                        else
                            return false;
                    }
                });
                // A null body throws at write and is caught below, so the listener receives null.
                String body = params[1];
                conn_https.setRequestMethod("POST");
                conn_https.setDoInput(true);
                conn_https.setDoOutput(true);
                OutputStream os = conn_https.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(body);
                writer.flush();
                writer.close();
                os.close();


                // Only 200 is read; any other status leaves server_response null.
                int responseCode = conn_https.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    server_response = readStream(conn_https.getInputStream());
                    Log.d("CatalogClient", server_response);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("post ssl", ex.toString());
            }

            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Delivers the field rather than result, which doInBackground always returns as null.
            listener.AWSHTTPOperationListenerDone(server_response);
        }
    }

    /**
     * Joins lines without their terminators, so a body of "a\nb" comes back as "ab". Decodes with
     * the platform default charset. On an IOException mid-read it returns the lines read so far
     * instead of failing, and closing the reader also closes the given stream.
     */
    private static String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(is));
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }
}

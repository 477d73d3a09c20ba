/*
 * Sends JSON POSTs, raw-byte POSTs and GETs to devices through one lazily built OkHttpClient; each
 * request is enqueued asynchronously and answered through a JsonObjectResponse. The three request
 * methods share one response flow. A non-401 body is parsed as a JSON object. A 401 calls
 * HTTPProtocolManager.loginVerify against http plus the request's host, and the login callback
 * reissues the same request with the new token. lastAuthToken is state shared by all requests and
 * hosts on this manager: the first successful re-login sets it and nothing here clears it, so
 * after that any 401 is reported as an error.
 */
package com.dorvonix.network;

import com.dorvonix.util.NetworkUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dns;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Async JSON client for devices. Any request answered with 401 triggers a fresh login to the same
 * host and is then sent again with the new token, once.
 */
public class HTTPManager {

    /**
     * Header that carries the device session token on every authorised request.
     */
    private static final String X_AUTH_TOKEN = "X-Auth-Token";
    private static final MediaType JSON = MediaType.parse("application/json");
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    /**
     * Built on first use by getClient and then reused, so all requests share one connection pool
     * and one timeout setup.
     */
    private OkHttpClient client;
    /**
     * Written only from a re-login's onSuccess. Once it is non-null, every later 401 fails instead
     * of logging in again.
     */
    private String lastAuthToken;

    public String getLastAuthToken() {
        return lastAuthToken;
    }

    /**
     * Builds the client with an 8-second connect timeout and 50-second read and write timeouts.
     * The custom Dns resolves through InetAddress.getAllByName and rejects a null hostname with
     * UnknownHostException.
     */
    private OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .dns(new Dns() {
                        @Override
                        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                            if (hostname == null)
                                throw new UnknownHostException("hostname == null");

                            List<InetAddress> inetAddresses = Arrays.asList(InetAddress.getAllByName(hostname));
                            return inetAddresses;

                        }
                    })
                    .connectTimeout(8, TimeUnit.SECONDS)
                    .writeTimeout(50, TimeUnit.SECONDS)
                    .readTimeout(50, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    /**
     * JSON POST without a token; a 401 still leads to a re-login and a retry that carries the new
     * token.
     */
    void asyncPost(String url, final JSONObject params, JsonObjectResponse response) {
        asyncPost(url, null, params, response);
    }

    void asyncPost(String url, String token, final JSONObject params, JsonObjectResponse response) {
        asyncPost(url, token, params.toString(), response);
    }

    /**
     * The host taken from the URL is kept for re-login. Re-login uses plain http on the host alone
     * and drops any port or path of the original URL, so a request to host:8080 logs in on the
     * default port.
     */
    private void asyncPost(final String url, final String authToken, final String json, final JsonObjectResponse jsonObjectResponse) {
        OkHttpClient client = getClient();

        String host = null;
        try {
            host = new URL(url).getHost();
        } catch (Exception e) {

        }
        final String hostAddress = host;

        RequestBody body = RequestBody.create(JSON, json);


        Request.Builder builder = new Request.Builder();

        // header replaces any earlier value with the same name, so at most one token is sent.
        if (authToken != null) {
            builder.header(X_AUTH_TOKEN, authToken);
        }

        Request request = builder
                .addHeader("Content-Type", "application/json")
                .url(url)
                .post(body)
                .build();

        // Callbacks run on OkHttp's dispatcher thread, not the Android main thread, so
        // JsonObjectResponse implementations must switch threads before touching views.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Every failure path ends here, including errors caught in onResponse and failed
                // re-logins, so callers see all of them through onError.
                jsonObjectResponse.onError(e);
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                try {
                    // The retry happens inside the login callback, after this response has already
                    // been closed in finally. The retried call gets the same callback, so the
                    // caller still sees a single outcome for a login that succeeds.
                    // A 401 after this manager's own re-login is not retried again but reported.
                    if (response.code() == 401 && lastAuthToken != null) {
                        throw new IOException("Not authorized after a new login");
                    }
                    if (response.code() == 401) {
                        // Not authorized: log in to the device again and retry with the new token
                        HTTPProtocolManager.getInstance().loginVerify(String.format("http://%s", hostAddress), NetworkUtils.getHardwareAddress(hostAddress), new HTTPProtocolManager.LoginVerifyResponse() {
                            @Override
                            public void onSuccess(String authToken, String bssid) {
                                // Recorded before the retry, so a 401 on the retried request takes
                                // the first branch above and ends in onError.
                                lastAuthToken = authToken;
                                asyncPost(url, authToken, json, jsonObjectResponse);
                            }

                            @Override
                            public void onError(Exception e) {
                                // A failed login goes through the outer onFailure and reaches the
                                // caller's onError wrapped in an IOException.
                                onFailure(call, new IOException(e));
                            }
                        });
                    } else {
                        // Any status other than 401, including 4xx and 5xx, is read as JSON. A
                        // body that is not a JSON object throws and ends in onError.
                        String result = response.body().string();
                        jsonObjectResponse.onSuccess(new JSONObject(result));
                    }
                } catch (Exception e) {
                    onFailure(call, new IOException(e));
                } finally {
                    // Closes the body so OkHttp can reuse the connection. On the success path
                    // string() has already closed it, closing again is harmless, and any error
                    // here is ignored.
                    try {
                        if (response != null && response.body() != null) {
                            response.body().close();
                        }
                    } catch (Exception e) {

                    }
                }
            }
        });
    }

    /**
     * Same flow as the JSON POST, but the bytes are sent as application/octet-stream. The retry
     * after re-login resends the same array, so the caller must not change it until a result
     * arrives.
     */
    void asyncPost(final String url, final String authToken, final byte[] buffer, final JsonObjectResponse jsonObjectResponse) {
        OkHttpClient client = getClient();

        String host = null;
        try {
            host = new URL(url).getHost();
        } catch (Exception e) {

        }
        final String hostAddress = host;

        RequestBody body = RequestBody.create(OCTET_STREAM, buffer);


        Request.Builder builder = new Request.Builder();

        if (authToken != null) {
            builder.header(X_AUTH_TOKEN, authToken);
        }

        Request request = builder
                .addHeader("Content-Type", "application/octet-stream")
                .url(url)
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                jsonObjectResponse.onError(e);
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                try {
                    // A 401 after this manager's own re-login is not retried again but reported.
                    if (response.code() == 401 && lastAuthToken != null) {
                        throw new IOException("Not authorized after a new login");
                    }
                    if (response.code() == 401) {
                        // Not authorized: log in to the device again and retry with the new token
                        HTTPProtocolManager.getInstance().loginVerify(String.format("http://%s", hostAddress), NetworkUtils.getHardwareAddress(hostAddress), new HTTPProtocolManager.LoginVerifyResponse() {
                            @Override
                            public void onSuccess(String authToken, String bssid) {
                                lastAuthToken = authToken;
                                asyncPost(url, authToken, buffer, jsonObjectResponse);
                            }

                            @Override
                            public void onError(Exception e) {
                                onFailure(call, new IOException(e));
                            }
                        });
                    } else {
                        String result = response.body().string();
                        jsonObjectResponse.onSuccess(new JSONObject(result));
                    }
                } catch (Exception e) {
                    onFailure(call, new IOException(e));
                } finally {
                    try {
                        if (response != null && response.body() != null) {
                            response.body().close();
                        }
                    } catch (Exception e) {

                    }
                }
            }
        });
    }

    /**
     * Public GET without a token; a 401 leads to a re-login and a retry with the new token.
     */
    public void asyncGet(final String url, final JsonObjectResponse jsonObjectResponse) {
        asyncGet(url, null, jsonObjectResponse);
    }

    void asyncGet(final String url, final String authToken, final JsonObjectResponse jsonObjectResponse) {
        OkHttpClient client = getClient();

        String host = null;
        try {
            host = new URL(url).getHost();
        } catch (Exception e) {

        }
        final String hostAddress = host;

        Request.Builder builder = new Request.Builder();

        if (authToken != null) {
            builder.header(X_AUTH_TOKEN, authToken);
        }

        // The JSON Content-Type header is sent even though a GET carries no body.
        Request request = builder
                .addHeader("Content-Type", "application/json")
                .url(url)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                jsonObjectResponse.onError(e);
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                try {
                    // A 401 after this manager's own re-login is not retried again but reported.
                    if (response.code() == 401 && lastAuthToken != null) {
                        throw new IOException("Not authorized after a new login");
                    }
                    if (response.code() == 401) {
                        // Not authorized: log in to the device again and retry with the new token
                        HTTPProtocolManager.getInstance().loginVerify(String.format("http://%s", hostAddress), NetworkUtils.getHardwareAddress(hostAddress), new HTTPProtocolManager.LoginVerifyResponse() {
                            @Override
                            public void onSuccess(String authToken, String bssid) {
                                lastAuthToken = authToken;
                                asyncGet(url, authToken, jsonObjectResponse);
                            }

                            @Override
                            public void onError(Exception e) {
                                onFailure(call, new IOException(e));
                            }
                        });
                    } else {
                        String result = response.body().string();
                        jsonObjectResponse.onSuccess(new JSONObject(result));
                    }
                } catch (Exception e) {
                    onFailure(call, new IOException(e));
                } finally {
                    try {
                        if (response != null && response.body() != null) {
                            response.body().close();
                        }
                    } catch (Exception e) {

                    }
                }
            }
        });
    }

    /**
     * Result channel for every request of this manager. Both methods are called on OkHttp's
     * background thread, and onError receives IOExceptions that may wrap the real cause, such as a
     * JSONException.
     */
    public interface JsonObjectResponse {

        void onSuccess(JSONObject response);

        void onError(Exception e);
    }

}

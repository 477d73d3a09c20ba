/*
 * Wraps the device's JSON API under /xled/v1 as asynchronous calls. Each public method appends a
 * fixed path to the caller's endpoint, sends the request through a fresh HTTPManager, and turns
 * the reply into a call on the caller's response object. A reply counts as success only when its
 * "code" field is 1000; getTimer is the one method that skips this check. Any other code, a
 * missing field or a thrown exception goes to onError. Authentication is a two-step handshake,
 * login then verify, chained by loginVerify, which yields the auth token the other calls take;
 * callers hold that token and the class keeps no per-device state.
 */
package com.dorvonix.network;

import android.os.Handler;
import android.util.Base64;

import com.dorvonix.security.Security;
import com.dorvonix.util.JSONUtils;

import java.security.SecureRandom;

import org.json.JSONObject;

public class HTTPProtocolManager {
    /**
     * Each path begins with a slash and is appended to the endpoint as is, so an endpoint ending
     * in "/" yields a double slash in the URL.
     */
    private static final String URL_LOGIN = "/xled/v1/login";
    private static final String URL_VERIFY = "/xled/v1/verify";
    private static final String URL_DEVICE_NAME = "/xled/v1/device_name";
    private static final String URL_FW_VERSION = "/xled/v1/fw/version";
    private static final String URL_GESTASLT = "/xled/v1/gestalt";
    private static final String URL_LOGOUT = "/xled/v1/logout";
    private static final String URL_NETWORK_STATUS = "/xled/v1/network/status";
    /**
     * Shared by ledMode, which posts a new mode, and getLedMode, which reads it with a GET;
     * URL_TIMER is likewise shared by timer and getTimer.
     */
    private static final String URL_LED_MODE = "/xled/v1/led/mode";
    private static final String URL_TIMER = "/xled/v1/timer";
    private static final String URL_LED_CONFIG = "/xled/v1/led/config";
    private static final String URL_LED_RESET = "/xled/v1/led/reset";
    private static final String URL_LED_DRIVER_PARAMS = "/xled/v1/led/driver_params";
    private static final String URL_LED_MOVIE_FULL = "/xled/v1/led/movie/full";
    private static final String URL_FW_UPDATE = "/xled/v1/fw/update";
    private static final String URL_FW_0_UPDATE = "/xled/v1/fw/0/update";
    private static final String URL_FW_1_UPDATE = "/xled/v1/fw/1/update";
    private static final String URL_LED_MOVIE_CONFIG = "/xled/v1/led/movie/config";
    private static final String URL_NETWORK_SCAN = "/xled/v1/network/scan";
    private static final String URL_NETWORK_SCAN_RESULTS = "/xled/v1/network/scan_results";
    /**
     * Lazily created by getInstance; the class has no instance fields, so every caller shares an
     * object without state.
     */
    private static HTTPProtocolManager httpProtocolManager;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static HTTPProtocolManager getInstance() {
        if (httpProtocolManager == null) {
            httpProtocolManager = new HTTPProtocolManager();
        }
        return httpProtocolManager;
    }

    /**
     * Responses
     */
    public interface GenericResponse {
        /**
         * Called on a code 1000 reply by calls whose result is only success or failure.
         */
        void onSuccess();

        /**
         * Receives transport failures and JSON parsing errors; a code other than 1000 arrives as
         * an Exception whose message starts with "code error".
         */
        void onError(Exception ex);
    }

    public interface GenericAuthResponse {
        /**
         * authToken is the token to use for later calls: ledMode passes the one HTTPManager
         * recorded for the request, or the one it was given when none was recorded.
         */
        void onSuccess(String authToken);

        void onError(Exception ex);
    }

    public interface FwVersionResponse {
        /**
         * firmware is the "version" string from fwVersion's reply.
         */
        void onSuccess(String firmware);

        void onError(Exception ex);
    }

    public interface GestaltResponse {
        /**
         * gestaltData is the whole reply object serialized with toString, its "code" field
         * included.
         */
        void onSuccess(String gestaltData);

        void onError(Exception ex);
    }

    public interface LoginVerifyResponse {
        /**
         * authToken comes from the login step, and bssid is the value the caller passed to
         * loginVerify.
         */
        void onSuccess(String authToken, String bssid);

        void onError(Exception ex);
    }

    public interface ModeResponse {
        /**
         * mode comes from optString("mode"), so a reply without that field gives an empty string
         * rather than an error.
         */
        void onSuccess(String mode);

        void onError(Exception ex);
    }

    public interface MovieFullResponse {
        /**
         * framesNumber is the reply's "frames_number"; if that field is missing, the failure goes
         * to onError instead.
         */
        void onSuccess(int framesNumber);

        void onError(Exception ex);
    }

    public interface NetworkScanResultsResponse {
        void onSuccess(JSONObject data);

        void onError(Exception ex);
    }

    public interface TimerResponse {
        /**
         * Values come from optInt with defaults, so a missing time_now gives 0 and a missing
         * time_on or time_off gives -1.
         */
        void onSuccess(final int timeNow, final int timeOn, final int timeOff);

        void onError(Exception ex);
    }

    /**
     * Private responses
     */
    private interface LoginResponse {
        /**
         * response is the device's challenge-response string, which verify must echo back.
         */
        void onSuccess(String authToken, String response);

        void onError(Exception ex);
    }

    private interface VerifyResponse {
        /**
         * bssid is handed back unchanged, so the caller of verify receives the value the handshake
         * used.
         */
        void onSuccess(String bssid);

        void onError(Exception ex);
    }

    /**
     * First handshake step: posts a fresh random challenge and accepts the reply only if the
     * device's challenge-response matches Security.calculateChallange computed locally from the
     * same challenge and the bssid.
     */
    private void login(final String endpoint, final String bssid, final LoginResponse loginResponse) {
        final HTTPManager httpManager = new HTTPManager();
        final String server = endpoint + URL_LOGIN;
        final SecureRandom secureRandom = new SecureRandom();
        final byte[] challengeBytes = new byte[32];
        secureRandom.nextBytes(challengeBytes);
        // 32 random bytes Base64-encoded with NO_WRAP give a 44-character string without line
        // breaks; the same string is sent and used for the local check.
        final String challenge = Base64.encodeToString(challengeBytes, Base64.NO_WRAP);
        httpManager.asyncPost(server, JSONUtils.createObject("challenge", challenge), new HTTPManager.JsonObjectResponse() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Read before any other field; a reply without "code" throws JSONException
                    // into the catch below.
                    if (response.getInt("code") == 1000) {
                        final String expChallenge = response.getString("challenge-response");
                        // A null or all-zero bssid is rejected before the expected answer is
                        // computed and is reported as "bssid_zero"; onError here is this
                        // callback's own method, so it reaches loginResponse.onError.
                        if (bssid == null || bssid.equalsIgnoreCase("00:00:00:00:00:00")) {
                            onError(new Exception("bssid_zero"));
                        } else {
                            final String challengeResponse = Security.calculateChallange(challenge, bssid);
                            // Compared ignoring case, so the device's answer may differ from the
                            // local value in letter case only.
                            if (expChallenge.equalsIgnoreCase(challengeResponse)) {
                                // The device's answer, not the local one, is passed on for verify
                                // to echo; a missing "authentication_token" throws into the catch.
                                loginResponse.onSuccess(response.getString("authentication_token"), expChallenge);
                                // Without this return, the mismatch error below would follow the
                                // success callback.
                                return;
                            }
                            // Reached only when the two answers differ.
                            onError(new Exception("genuine_error"));
                        }
                    } else {
                        onError(new Exception("code error"));
                    }
                } catch (Exception e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Exception ex) {
                loginResponse.onError(ex);
            }
        });
    }

    /**
     * Second handshake step: posts the challenge-response from login together with the token login
     * returned, and on code 1000 hands the bssid back; nothing else in the reply is read.
     */
    private void verify(final String endpoint, final String authToken, final String challengeResponse, final String bssid, final VerifyResponse verifyResponse) {
        final HTTPManager httpManager = new HTTPManager();
        final String uri = endpoint + URL_VERIFY;
        httpManager.asyncPost(uri, authToken, JSONUtils.createObject("challenge-response", challengeResponse), new HTTPManager.JsonObjectResponse() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getInt("code") == 1000)
                        verifyResponse.onSuccess(bssid);
                    else
                        onError(new Exception("code error"));
                } catch (Exception e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Exception ex) {
                verifyResponse.onError(ex);
            }
        });
    }

    /**
     * Posts {"name": deviceName} with the token; success carries no data.
     */
    public void deviceName(String endpoint, String authToken, final String deviceName, final GenericResponse response) {
        final HTTPManager httpManager = new HTTPManager();
        final String uri = endpoint + URL_DEVICE_NAME;
        httpManager.asyncPost(uri, authToken, JSONUtils.createObject("name", deviceName), new HTTPManager.JsonObjectResponse() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    if (jsonObject.getInt("code") == 1000)
                        response.onSuccess();
                    else
                        onError(new Exception("code error"));
                } catch (Exception e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Exception ex) {
                response.onError(ex);
            }
        });
    }

    /**
     * Posts an empty JSON object; a code 1000 reply without "version" throws and is reported
     * through onError.
     */
    public void fwVersion(String endpoint, String authToken, final FwVersionResponse fwVersionResponse) {
        final HTTPManager httpManager = new HTTPManager();
        final String uri = endpoint + URL_FW_VERSION;
        httpManager.asyncPost(uri, authToken, new JSONObject(), new HTTPManager.JsonObjectResponse() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    if (jsonObject.getInt("code") == 1000)
                        fwVersionResponse.onSuccess(jsonObject.getString("version"));
                    else
                        onError(new Exception("code error"));
                } catch (Exception e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Exception ex) {
                fwVersionResponse.onError(ex);
            }
        });
    }

    /**
     * Passes null as the token; on code 1000 the whole reply, serialized, is the result.
     */
    public void gestalt(String endpoint, final GestaltResponse gestaltResponse) {
        final HTTPManager httpManager = new HTTPManager();
        final String uri = endpoint + URL_GESTASLT;
        httpManager.asyncPost(uri, null, new JSONObject(), new HTTPManager.JsonObjectResponse() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    if (jsonObject.getInt("code") == 1000)
                        gestaltResponse.onSuccess(jsonObject.toString());
                    else
                        onError(new Exception("code error"));
                } catch (Exception e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Exception ex) {
                gestaltResponse.onError(ex);
            }
        });
    }

    /**
     * The callback may be null, in which case the result is dropped; both paths check for it.
     */
    public void logout(String endpoint, final String authToken, final GenericResponse logoutResponse) {
        final HTTPManager httpManager = new HTTPManager();
        final String uri = endpoint + URL_LOGOUT;
        httpManager.asyncPost(uri, authToken, new JSONObject(), new HTTPManager.JsonObjectResponse() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    if (jsonObject.getInt("code") == 1000) {
                        if (logoutResponse != null)
                            logoutResponse.onSuccess();
                        // Stops the success path from falling through to the code error.
                        return;
                    }
                    onError(new Exception("code error"));
                } catch (Exception e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Exception ex) {
                if (logoutResponse != null)
                    logoutResponse.onError(ex);
            }
        });
    }

    /**
     * Posts the caller-built json unchanged; the reply's content beyond "code" is ignored.
     */
    public void networkStatus(String endpoint, final String authToken, final JSONObject json, final GenericResponse networkStatusResponse) {
        final HTTPManager httpManager = new HTTPManager();
        final String uri = endpoint + URL_NETWORK_STATUS;
        httpManager.asyncPost(uri, authToken, json, new HTTPManager.JsonObjectResponse() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    if (jsonObject.getInt("code") == 1000) {
                        networkStatusResponse.onSuccess();
                    } else
                        onError(new Exception("code error"));
                } catch (Exception e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Exception ex) {
                networkStatusResponse.onError(ex);
            }
        });
    }

    /**
     * Runs login and then verify with the token and device answer that login produced; verify
     * cannot start earlier because it needs both. The caller gets the login token only after
     * verify also returns code 1000.
     */
    public void loginVerify(final String endpoint, final String bssid, final LoginVerifyResponse loginVerifyResponse) {
        login(endpoint, bssid, new LoginResponse() {
            @Override
            public void onSuccess(final String authToken, String response) {
                verify(endpoint, authToken, response, bssid, new VerifyResponse() {
                    @Override
                    public void onSuccess(String bssid) {
                        loginVerifyResponse.onSuccess(authToken, bssid);
                    }

                    @Override
                    public void onError(Exception ex) {
                        // A verify failure whose message is "bssid_zero", compared ignoring case,
                        // restarts the whole handshake after 250 ms instead of being reported. A
                        // null exception or null message falls to the else branch. There is no
                        // retry limit, so the restart repeats every 250 ms for as long as that
                        // error recurs.
                        if (ex != null && ex.getMessage() != null && ex.getMessage().equalsIgnoreCase("bssid_zero")) {
                            // A Handler made with no arguments posts to the looper of the thread
                            // running this callback.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loginVerify(endpoint, bssid, loginVerifyResponse);
                                }
                            }, 250);
                        } else {
                            loginVerifyResponse.onError(ex);
                        }
                    }
                });
            }

            @Override
            public void onError(Exception ex) {
                // Failures of the login step, including "bssid_zero" and "genuine_error", go
                // straight to the caller without retry.
                loginVerifyResponse.onError(ex);
            }
        });
    }

    /**
     * Posts the caller-built mode json. On code 1000 it returns getLastAuthToken from this
     * request's own HTTPManager, or the token passed in when that is null, so the callback gets
     * the token to use next.
     */
    public void ledMode(final String endpoint, final String authToken, final JSONObject json, final GenericAuthResponse response) {
        final HTTPManager httpManager = new HTTPManager();
        final String uri = endpoint + URL_LED_MODE;
        httpManager.asyncPost(uri, authToken, json, new HTTPManager.JsonObjectResponse() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    if (jsonObject.getInt("code") == 1000) {
                        String refreshToken = httpManager.getLastAuthToken();
                        if (refreshToken == null)
                            refreshToken = authToken;
                        response.onSuccess(refreshToken);
                    } else
                        onError(new Exception("code error"));
                } catch (Exception e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Exception ex) {
                response.onError(ex);
            }
        });
    }

    /**
     * Posts the caller-built json to the timer path; success carries no data.
     */
    public void timer(final String endpoint, final String authToken, final JSONObject json, final GenericResponse response) {
        final HTTPManager httpManager = new HTTPManager();
        final String uri = endpoint + URL_TIMER;
        httpManager.asyncPost(uri, authToken, json, new HTTPManager.JsonObjectResponse() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    if (jsonObject.getInt("code") == 1000) {
                        response.onSuccess();
                    } else
                        onError(new Exception("code error"));
                } catch (Exception e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Exception ex) {
                response.onError(ex);
            }
        });
    }

    /**
     * Reads the mode with a GET on the same path that ledMode posts to.
     */
    public void getLedMode(final String endpoint, final String authToken, final ModeResponse response) {
        final HTTPManager httpManager = new HTTPManager();
        final String uri = endpoint + URL_LED_MODE;
        httpManager.asyncGet(uri, authToken, new HTTPManager.JsonObjectResponse() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    if (jsonObject.getInt("code") == 1000) {
                        response.onSuccess(jsonObject.optString("mode"));
                    } else
                        onError(new Exception("code error"));
                } catch (Exception e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Exception ex) {
                response.onError(ex);
            }
        });
    }

    /**
     * Unlike the other calls, this one does not check "code": any parsed reply succeeds and
     * missing fields take their defaults. Example: {"code":1000,"time_now":3600} yields (3600, -1,
     * -1).
     */
    public void getTimer(final String endpoint, final String authToken, final TimerResponse response) {
        final HTTPManager httpManager = new HTTPManager();
        final String uri = endpoint + URL_TIMER;
        httpManager.asyncGet(uri, authToken, new HTTPManager.JsonObjectResponse() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    response.onSuccess(
                            jsonObject.optInt("time_now", 0),
                            jsonObject.optInt("time_on", -1),
                            jsonObject.optInt("time_off", -1));
                } catch (Exception e) {
                    // Reached only if the callback itself throws, since optInt does not throw.
                    onError(e);
                }
            }

            @Override
            public void onError(Exception ex) {
                response.onError(ex);
            }
        });
    }

    /**
     * Posts the caller-built json to the LED reset path; success carries no data.
     */
    public void reset(final String endpoint, final String authToken, final JSONObject json, final GenericResponse response) {
        final HTTPManager httpManager = new HTTPManager();
        final String uri = endpoint + URL_LED_RESET;
        httpManager.asyncPost(uri, authToken, json, new HTTPManager.JsonObjectResponse() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    if (jsonObject.getInt("code") == 1000) {
                        response.onSuccess();
                    } else
                        onError(new Exception("code error"));
                } catch (Exception e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Exception ex) {
                response.onError(ex);
            }
        });
    }

    /**
     * Posts the caller-built json to the driver parameters path; success carries no data.
     */
    public void ledDriverParams(final String endpoint, final String authToken, final JSONObject json, final GenericResponse response) {
        final HTTPManager httpManager = new HTTPManager();
        final String uri = endpoint + URL_LED_DRIVER_PARAMS;
        httpManager.asyncPost(uri, authToken, json, new HTTPManager.JsonObjectResponse() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    if (jsonObject.getInt("code") == 1000) {
                        response.onSuccess();
                    } else
                        onError(new Exception("code error"));
                } catch (Exception e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Exception ex) {
                response.onError(ex);
            }
        });
    }

    /**
     * Sends the raw byte array as the body rather than JSON, and on success reports the device's
     * frame count.
     */
    public void movieFull(final String endpoint, final String authToken, final byte[] data, final MovieFullResponse response) {
        final HTTPManager httpManager = new HTTPManager();
        final String uri = endpoint + URL_LED_MOVIE_FULL;
        httpManager.asyncPost(uri, authToken, data, new HTTPManager.JsonObjectResponse() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // On failure the message carries the device's code after '#', unlike the plain
                    // "code error" of the other calls.
                    if (jsonObject.getInt("code") == 1000) {
                        response.onSuccess(jsonObject.getInt("frames_number"));
                    } else
                        onError(new Exception("code error #" + jsonObject.getInt("code")));
                } catch (Exception e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Exception ex) {
                response.onError(ex);
            }
        });
    }

    /**
     * Posts the caller-built json to the firmware update path; success carries no data.
     */
    public void fwUpdate(final String endpoint, final String authToken, final JSONObject json, final GenericResponse response) {
        final HTTPManager httpManager = new HTTPManager();
        final String uri = endpoint + URL_FW_UPDATE;
        httpManager.asyncPost(uri, authToken, json, new HTTPManager.JsonObjectResponse() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    if (jsonObject.getInt("code") == 1000) {
                        response.onSuccess();
                    } else
                        onError(new Exception("code error"));
                } catch (Exception e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Exception ex) {
                response.onError(ex);
            }
        });
    }

    /**
     * Uploads raw firmware bytes to /fw/0/update with the token; success carries no data.
     */
    public void fw0Update(final String endpoint, final String authToken, final byte[] firmware, final GenericResponse response) {
        final HTTPManager httpManager = new HTTPManager();
        final String uri = endpoint + URL_FW_0_UPDATE;
        httpManager.asyncPost(uri, authToken, firmware, new HTTPManager.JsonObjectResponse() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    if (jsonObject.getInt("code") == 1000) {
                        response.onSuccess();
                    } else
                        onError(new Exception("code error"));
                } catch (Exception e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Exception ex) {
                response.onError(ex);
            }
        });
    }

    /**
     * Same as fw0Update except that the bytes go to /fw/1/update.
     */
    public void fw1Update(final String endpoint, final String authToken, final byte[] firmware, final GenericResponse response) {
        final HTTPManager httpManager = new HTTPManager();
        final String uri = endpoint + URL_FW_1_UPDATE;
        httpManager.asyncPost(uri, authToken, firmware, new HTTPManager.JsonObjectResponse() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    if (jsonObject.getInt("code") == 1000) {
                        response.onSuccess();
                    } else
                        onError(new Exception("code error"));
                } catch (Exception e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Exception ex) {
                response.onError(ex);
            }
        });
    }

    /**
     * Builds the body from the arguments. For example, frameDelay 40, leds 100 and framesNumber 50
     * give frame_delay 40, leds_number 100 and frames_number 50, and a "sync" object is added only
     * when one is given.
     */
    public void movieConfig(final String endpoint, final String authToken, final double frameDelay, final int leds, final int framesNumber, final JSONObject sync, final GenericResponse response) {
        final HTTPManager httpManager = new HTTPManager();
        final String uri = endpoint + URL_LED_MOVIE_CONFIG;
        JSONObject json = JSONUtils.createObject("frame_delay", frameDelay);
        JSONUtils.put(json, "leds_number", leds);
        JSONUtils.put(json, "frames_number", framesNumber);
        if (sync != null)
            JSONUtils.put(json, "sync", sync);
        httpManager.asyncPost(uri, authToken, json, new HTTPManager.JsonObjectResponse() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    if (jsonObject.getInt("code") == 1000) {
                        response.onSuccess();
                    } else
                        onError(new Exception("code error"));
                } catch (Exception e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Exception ex) {
                response.onError(ex);
            }
        });
    }

    /**
     * Posts the caller-built json to the LED config path; success carries no data.
     */
    public void ledConfig(final String endpoint, final String authToken, final JSONObject json, final GenericResponse response) {
        final HTTPManager httpManager = new HTTPManager();
        final String uri = endpoint + URL_LED_CONFIG;
        httpManager.asyncPost(uri, authToken, json, new HTTPManager.JsonObjectResponse() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    if (jsonObject.getInt("code") == 1000) {
                        response.onSuccess();
                    } else
                        onError(new Exception("code error"));
                } catch (Exception e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Exception ex) {
                response.onError(ex);
            }
        });
    }

    /**
     * Posts an empty body to the scan path; success carries no data, and the results are read with
     * networkScanResults.
     */
    public void networkScan(String endpoint, final String authToken, final GenericResponse response) {
        final HTTPManager httpManager = new HTTPManager();
        final String uri = endpoint + URL_NETWORK_SCAN;
        httpManager.asyncPost(uri, authToken, new JSONObject(), new HTTPManager.JsonObjectResponse() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    if (jsonObject.getInt("code") == 1000) {
                        response.onSuccess();
                    } else
                        onError(new Exception("code error"));
                } catch (Exception e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Exception ex) {
                response.onError(ex);
            }
        });
    }

    /**
     * Posts an empty body and, on code 1000, forwards the whole reply object for the caller to
     * parse, its "code" field included.
     */
    public void networkScanResults(String endpoint, final String authToken, final NetworkScanResultsResponse networkScanResultsResponse) {
        final HTTPManager httpManager = new HTTPManager();
        final String uri = endpoint + URL_NETWORK_SCAN_RESULTS;
        httpManager.asyncPost(uri, authToken, new JSONObject(), new HTTPManager.JsonObjectResponse() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    if (jsonObject.getInt("code") == 1000) {
                        networkScanResultsResponse.onSuccess(jsonObject);
                    } else
                        onError(new Exception("code error"));
                } catch (Exception e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Exception ex) {
                networkScanResultsResponse.onError(ex);
            }
        });
    }
}

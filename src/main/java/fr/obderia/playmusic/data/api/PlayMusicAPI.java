/*
 * Logs a user in against a remote HTTPS endpoint and checks whether a file may be downloaded,
 * reporting each outcome through listener callbacks on the main thread. login builds a GET URL
 * from the URL-encoded email, password and MD5 of the device UID, then LoginRequest fetches a JSON
 * reply in the background and, on status OK, stores the credentials, token and product list
 * through MyPreferences. getURL depends on that stored token: it puts the file id and token in the
 * path, and UrlRequest turns an OK status into a zip download link. reloadProducts repeats the
 * login with the stored credentials, and logout and isConnected only touch the stored connected
 * flag.
 */
package fr.obderia.playmusic.data.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import fr.obderia.playmusic.R;
import fr.obderia.playmusic.data.RequestResult;
import fr.obderia.playmusic.databases.MyPreferences;
import fr.obderia.playmusic.helper.Crypto;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayMusicAPI {
    /**
     * Base for every request; each call appends its values as "/"-separated path segments.
     */
    public static final String URL_HOST = "https://www.sample-store.example/apanel";
    public static final String TAG = "PlayMusicAPI";


    public static void login(Context context, String email, String password, LoginListener loginListener) {
        MyPreferences prefs = new MyPreferences(context);
        String url = URL_HOST + "/" + encode(email) + "/" + encode(password) + "/" + encode(Crypto.md5(prefs.getUID()));
        LoginRequest request = new LoginRequest(context, email, password, loginListener);
        // An AsyncTask runs only once, which is why each call builds a new LoginRequest.
        request.execute(url);
    }

    /**
     * Does nothing unless the stored connected flag is set. The listener is called only on
     * success; a failed login reaches onLoginFail below, which is empty, so the caller hears
     * nothing.
     */
    public static void reloadProducts(final Context context, final ReloginListener listener) {
        if (PlayMusicAPI.isConnected(context)) {
            MyPreferences prefs = new MyPreferences(context);
            // A successful login rewrites the stored token and product list in
            // LoginRequest.onPostExecute before onReloginSuccess runs.
            PlayMusicAPI.login(context, prefs.getEmail(), prefs.getPassword(), new LoginListener() {
                @Override
                public void onLoginSuccess() {
                    listener.onReloginSuccess();
                }

                @Override
                public void onLoginFail(String errorMessage) {
                }
            });
        }
    }


    public static void logout(Context context) {
        MyPreferences prefs = new MyPreferences(context);
        // Only the connected flag is cleared; email, password and token stay stored, and relogin
        // depends on them.
        prefs.logout();
    }

    public static boolean isConnected(Context context) {
        MyPreferences prefs = new MyPreferences(context);
        return prefs.isConnected();
    }

    /**
     * Returns the started task so the caller can keep or cancel it. For a null fileId the failure
     * callback runs at once, before null is returned.
     */
    public static AsyncTask<String, Void, RequestResult> getURL(Context context, String fileId, GetURLListener getURLListener) {
        if (fileId == null) {
            if (getURLListener != null)
                getURLListener.onGetURLFail(context.getString(R.string.product_not_found));
            return null;
        }

        MyPreferences prefs = new MyPreferences(context);
        // The token comes from the last successful login; if none was stored, getToken returns
        // null and the segment becomes the text "null".
        String url = URL_HOST + "/" + fileId + "/" + prefs.getToken();

        // the token is left out of the log
        Log.e("DebugDowload", "URL " + URL_HOST + "/" + fileId);

        UrlRequest request = new UrlRequest(context, fileId, getURLListener);
        return request.execute(url);
    }


    /**
     * Keeps the login inputs so that onPostExecute can store them together with the token from the
     * reply.
     */
    private static class LoginRequest extends AsyncTask<String, Void, RequestResult> {
        private LoginListener mLoginListener;
        private Context mContext;
        private String mEmail;
        private String mPassword;

        public LoginRequest(Context context, String email, String password, LoginListener loginListener) {
            mLoginListener = loginListener;
            mContext = context;
            mEmail = email;
            mPassword = password;
        }

        @Override
        protected RequestResult doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);

                HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                // Uses the platform's default SSL socket factory on this connection.
                SSLSocketFactory sslsf = (SSLSocketFactory) SSLSocketFactory.getDefault();
                c.setSSLSocketFactory(sslsf);
                // Both timeouts are in milliseconds, so 95000 is 95 seconds each.
                c.setReadTimeout(95000);
                c.setConnectTimeout(95000);
                c.setDoInput(true);
                c.setRequestProperty("Accept", "application/json");
                c.connect();

                RequestResult requestResult = new RequestResult();
                InputStream is;
                // On a non-200 code the error stream is read, so an error body is still parsed;
                // getErrorStream can return null when there is no body, leaving jsonObject null.
                if (c.getResponseCode() != 200) {
                    requestResult.success = false;
                    is = c.getErrorStream();
                } else {
                    requestResult.success = true;
                    is = c.getInputStream();
                }

                if (is != null) {
                    StringBuilder result = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line).append("\n");
                    }
                    reader.close();
                    c.disconnect();
                    // Length is zero only when no line was read, since every line gets a "\n";
                    // this null is shown as the generic error.
                    if (result.length() == 0)
                        return null;
                    String resultString = result.toString();
                    // the response carries the session token, so its body is not logged
                    Log.d(TAG, "doInBackground: response received");
                    // A body that is not a JSON object throws JSONException, which the catch below
                    // turns into null.
                    requestResult.jsonObject = new JSONObject(resultString);
                    return requestResult;
                }

                return requestResult;

            } catch (IOException | JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(RequestResult result) {
            super.onPostExecute(result);
            if (result == null) {
                mLoginListener.onLoginFail(mContext.getString(R.string.error));
                return;
            }

            MyPreferences prefs = new MyPreferences(mContext);
            // Only HTTP 200 is checked for content; any other code gives the generic error,
            // whatever its body says.
            if (result.success) {
                if (result.jsonObject != null) {
                    try {
                        // A missing "status", "token", "products" or "error" key throws
                        // JSONException, reported as the check-internet message.
                        if (result.jsonObject.getString("status").equalsIgnoreCase("OK")) {
                            prefs.login(mEmail, mPassword,
                                    result.jsonObject.getString("token"),
                                    result.jsonObject.getJSONArray("products").toString());
                            mLoginListener.onLoginSuccess();
                        } else {
                            String error = result.jsonObject.getString("error");
                            // NO_EMAIL and WRONG_PASS both give the unknown-account message; any
                            // other code, say "ABC", gives the error text followed by "(ABC)".
                            if (!error.equalsIgnoreCase("NO_EMAIL") && !error.equalsIgnoreCase("WRONG_PASS")) {
                                mLoginListener.onLoginFail(mContext.getString(R.string.error) + "(" + error + ")");
                            } else {
                                mLoginListener.onLoginFail(mContext.getString(R.string.unknown_account));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mLoginListener.onLoginFail(mContext.getString(R.string.check_internet));
                    }
                } else {
                    // A 200 reply with no body stream falls back to the stored credentials: it
                    // succeeds only when they match, with the email compared case-insensitively.
                    if (prefs.relogin(mEmail, mPassword)) {
                        mLoginListener.onLoginSuccess();
                    } else {
                        mLoginListener.onLoginFail(mContext.getString(R.string.check_internet));
                    }
                }
            } else {
                mLoginListener.onLoginFail(mContext.getString(R.string.error));
            }
        }
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the unencoded fallback is not
     * reached in practice.
     */
    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Each LoginRequest calls exactly one of these, on the main thread.
     */
    public interface LoginListener {
        void onLoginSuccess();

        void onLoginFail(String errorMessage);
    }

    public interface ReloginListener {
        void onReloginSuccess();
    }

    public interface GetURLListener {
        void onGetURLSuccess(String url);

        void onGetURLFail(String errorMessage);
    }

    /**
     * Same transport and result rules as LoginRequest, but it stores nothing and only decides
     * whether the file may be fetched.
     */
    private static class UrlRequest extends AsyncTask<String, Void, RequestResult> {

        private GetURLListener mGetURLListener;
        private Context mContext;
        private String mFileId;

        public UrlRequest(Context context, String fileId, GetURLListener getURLListener) {
            mGetURLListener = getURLListener;
            mContext = context;
            mFileId = fileId;
        }

        @Override
        protected RequestResult doInBackground(String... params) {
            try {

                URL url = new URL(params[0]);

                HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                SSLSocketFactory sslsf = (SSLSocketFactory) SSLSocketFactory.getDefault();
                c.setSSLSocketFactory(sslsf);
                c.setReadTimeout(95000);
                c.setConnectTimeout(95000);
                c.setDoInput(true);
                c.setRequestProperty("Accept", "application/json");
                c.connect();

                RequestResult requestResult = new RequestResult();
                InputStream is;
                if (c.getResponseCode() != 200) {
                    requestResult.success = false;
                    is = c.getErrorStream();
                } else {
                    requestResult.success = true;
                    is = c.getInputStream();
                }

                if (is != null) {
                    StringBuilder result = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line).append("\n");
                    }
                    reader.close();
                    c.disconnect();
                    if (result.length() == 0)
                        return null;
                    String resultString = result.toString();
                    Log.d(TAG, "doInBackground: " + resultString);
                    requestResult.jsonObject = new JSONObject(resultString);
                    return requestResult;
                }

                return requestResult;

            } catch (IOException | JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(RequestResult result) {
            super.onPostExecute(result);
            if (result == null) {
                mGetURLListener.onGetURLFail(mContext.getString(R.string.error));
                return;
            }

            if (result.success) {
                if (result.jsonObject != null) {
                    try {
                        if (result.jsonObject.getString("status").equalsIgnoreCase("OK")) {
                            // The link is built locally from the file id, so file id "42" gives a
                            // path ending in "42.zip"; nothing but status is read from the reply.
                            mGetURLListener.onGetURLSuccess("https://www.sample-store.example/ifiles/" + mFileId + ".zip");
                        } else {
                            String error = result.jsonObject.getString("error");
                            // DEVICE_OVERFLOW has its own message; any other code is appended in
                            // parentheses after the generic error text.
                            if (error.equalsIgnoreCase("DEVICE_OVERFLOW")) {
                                mGetURLListener.onGetURLFail(mContext.getString(R.string.device_overflow));
                            } else {
                                mGetURLListener.onGetURLFail(mContext.getString(R.string.error) + "(" + error + ")");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mGetURLListener.onGetURLFail(mContext.getString(R.string.check_internet));
                    }
                } else {
                    // A 200 reply with no body stream is reported as a connectivity problem.
                    mGetURLListener.onGetURLFail(mContext.getString(R.string.check_internet));
                }
            } else {
                mGetURLListener.onGetURLFail(mContext.getString(R.string.error));
            }
        }
    }
}

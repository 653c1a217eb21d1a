/*
 * Connects the app's chat user to the server by getting and caching a user access token, and
 * reports connection state along the way. connect() runs validate() first, then
 * getUserAccessToken(). That method reuses a cached token or requests one, using either a token
 * from the SSOTokenGenerator or, when none is set, a password grant that getUserPassword() builds
 * from a client-credentials access token. A 401 on that request falls through to createNewUser().
 * Results come back through ResponseCallback objects, and state changes go to the event bus, the
 * internal listener and, on the main thread, the public connection listener.
 */
package com.solnevex.peppertalk.io;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.solnevex.peppertalk.PepperTalk;
import com.solnevex.peppertalk.PepperTalkError;
import com.solnevex.peppertalk.events.BusProvider;
import com.solnevex.peppertalk.events.ConnectionStateEvent;
import com.solnevex.peppertalk.events.GsonProvider;
import com.solnevex.peppertalk.util.Logger;
import com.solnevex.peppertalk.util.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.StringBody;

import java.net.HttpURLConnection;
import java.util.Calendar;

import org.apache.http.client.HttpResponseException;

/**
 * Tokens are not held in fields but re-read from DataUtils on every check, so a token cached by
 * one call is seen by the next.
 */
class TalkConnect {

    private final String TAG = "TalkConnect.class";

    String mClientId;
    String mClientSecret;
    String mUserId;
    /**
     * Request body for createNewUser(): setup() fills in the user id, and the password branch of
     * getUserAccessToken() adds the password.
     */
    PepperModel.User mUser;
    Context mContext;
    private final Gson mGson = GsonProvider
            .getGson();
    /**
     * Called directly on whatever thread delivers the result, unlike mConnectionListener, which is
     * always reached through mHandler.
     */
    private PepperTalk.ConnectionListener mInternalListener;
    private PepperTalk.ConnectionListener mConnectionListener;
    /**
     * Bound to the main looper, so the Runnables posted by the send methods run the public
     * listener on the UI thread, whichever thread the HTTP result arrived on.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean isConnecting;

    /**
     * Loads credentials right away, so ids stored after construction need another setup() call.
     */
    public TalkConnect(Context context) {
        this.mContext = context;
        setup();
    }

    /**
     * Re-reads the stored ids and builds a new mUser, which drops any password set on the previous
     * one.
     */
    public void setup() {
        this.mClientId = DataUtils.getClientId(this.mContext);
        this.mClientSecret = DataUtils.getClientSecret(this.mContext);
        this.mUserId = DataUtils.getUserId(this.mContext);

        mUser = new PepperModel.User();
        mUser.setUserId(mUserId);
    }

    /**
     * Clears the cached client token, the user token and the stored user id, so isConnected()
     * turns false and later calls must fetch again. mClientId, mClientSecret and mUserId in memory
     * keep their values until setup() runs again.
     */
    public void reset() {
        DataUtils.setAccessToken(mContext, null);
        DataUtils.setUserAccessToken(mContext, null);
        DataUtils.setUserId(mContext, null);
    }

    /**
     * Returns false, and reports the failure through sendDisconnected and the internal listener,
     * when a required value is missing. The client secret and user id are required only when no
     * SSOTokenGenerator is set.
     */
    public boolean validate() {
        Throwable t = null;
        if (mClientId == null) {
            t = new NullPointerException("Client ID cannot be null.");
        }

        // check for token generator
        PepperTalk.SSOTokenGenerator tokenGenerator = PepperTalk.getInstance(mContext).getSSOTokenGenerator();
        // The password grant needs both the secret and the user id; the secret is checked first,
        // so a missing user id is only noticed when the secret is present.
        if (tokenGenerator == null) {
            if (mClientSecret == null) {
                t = new NullPointerException("Client Secret cannot be null.");
            } else if (mUserId == null) {
                t = new NullPointerException("User ID cannot be null.");
            }
        }

        // Example: no generator, secret present, user id null. The user-id error set above is
        // swapped for this message, so the specific text only survives for a null client id while
        // a generator is set.
        if (t != null && tokenGenerator == null) {
            t = new NullPointerException("Token Generator or Client Secret is not set.");
        }

        // On failure the event bus, the public listener and the internal listener all get
        // STATUS_CONNECTION_FAILED before false is returned, so connect() can stop without
        // reporting again.
        if (t != null) {
            isConnecting = false;
            sendDisconnected(t);
            if (mInternalListener != null) {
                mInternalListener.onConnecting(PepperTalk.STATUS_CONNECTION_FAILED);
                mInternalListener.onConnectionFailed(new PepperTalkError(t));
            }
            return false;
        }
        return true;
    }

    public void setConnectionListener(PepperTalk.ConnectionListener connectionListener) {
        this.mConnectionListener = connectionListener;
    }

    public void setInternalListener(PepperTalk.ConnectionListener internalListener) {
        this.mInternalListener = internalListener;
    }

    /**
     * Gets client_id:client_secret in Base64 encoded string
     *
     * @return Base 64 encoded string from ("client_id:client_secret")
     */
    public String getConcatIdAndSecret() {
        // Example: id "abc" and secret "xyz" give "abc:xyz", then "YWJjOnh5eg==". A null secret is
        // joined as the text "null". NO_WRAP keeps the result on one line so it fits in a header.
        String client_id_secret = mClientId + ":" + mClientSecret;
        return Base64.encodeToString(client_id_secret.getBytes(), Base64.NO_WRAP);
    }


    /**
     * Returns the cached token string only when it belongs to the current mUserId. A missing or
     * foreign token yields null, and so does any exception while reading it, which is swallowed.
     * Unlike isConnected(), expiry is not checked.
     */
    public String getUserAccessToken() {
        PepperModel.UserAccessToken userAccessToken = DataUtils.getUserAccessToken(mContext);
        try {
            if (userAccessToken != null
                    && (mUserId + "").equals(userAccessToken.getResourceOwner())) {
                return userAccessToken.getAccessToken();
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * A cached, unexpired token is handed back synchronously on the caller's thread. Otherwise a
     * Basic-auth GET fetches a new token, stamps it, caches it and reports it from the HTTP
     * client's callback.
     */
    private void getAccessToken(final ResponseCallback<PepperModel.AccessToken> callback) {

        PepperModel.AccessToken accessToken = DataUtils.getAccessToken(mContext);

        if (accessToken != null && !accessToken.isExpired()) {
            callback.onSuccess(accessToken);
            return;
        }

        // onStart is only reached on the network path, so callers can tell a refresh from a cache
        // hit.
        callback.onStart("Access token expired. Getting new access token.. "); // log

        // start call
        String url = TalkConstants.BASE + "/get_access_token?grant_type=client_credentials";
        AsyncHttpRequest request = new AsyncHttpGet(url);
        request.addHeader("Authorization", "Basic " + getConcatIdAndSecret());
        request.addHeader("x-client", IOUtils.getXClient(mContext));

        AsyncHttpClient.getDefaultInstance().executeString(request, new AsyncHttpClient
                .StringCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
                if (e != null) {
                    callback.onFail(e);
                    return;
                }

                // A null body with no exception counts as a failure rather than being passed to
                // Gson.
                if (result != null) {
                    try {
                        PepperModel.AccessToken accessToken = mGson.fromJson(result,
                                PepperModel.AccessToken.class);
                        if (accessToken != null) {

                            // Records the local fetch time on the token; it is serialised with the
                            // token into the cache.
                            accessToken.startTime = Calendar.getInstance().getTimeInMillis();

                            DataUtils.setAccessToken(mContext, mGson.toJson(accessToken));
                            // onSuccess runs inside the try, so an exception thrown by the
                            // caller's own onSuccess is caught below and also reported to that
                            // callback's onFail.
                            callback.onSuccess(accessToken);
                        } else {
                            callback.onFail(new NullPointerException("Cant get access token"));
                        }
                    } catch (Exception ex) {
                        callback.onFail(ex);
                    }
                } else {
                    callback.onFail(new NullPointerException("Result is null"));
                }
            }
        });
    }

    /**
     * Produces Base64 of "userId:appId" as the grant password. If the application id or a live
     * access token is missing, it fetches an access token first and takes the application id from
     * it. Otherwise it uses the stored application id without any request.
     */
    void getUserPassword(final ResponseCallback<String> callback) {

        String appId = DataUtils.getApplicationId(mContext);
        PepperModel.AccessToken accessToken = DataUtils.getAccessToken(mContext);
        if (appId == null || accessToken == null || accessToken.isExpired()) {
            callback.onStart("Generating new password ...");
            getAccessToken(new ResponseCallback<PepperModel.AccessToken>() {
                @Override
                public void onSuccess(PepperModel.AccessToken object) {

                    // Decodes the access token from Base64 and keeps the part before the first
                    // ':'. Example: a token decoding to "app1:xyz" with user "u1" gives appId
                    // "app1" and password Base64("u1:app1"). With no ':', the whole decoded text
                    // is used.
                    String[] appIdSplit = new String(Base64.decode(object.accessToken,
                            Base64.NO_WRAP)).split(":");
                    String userPassword = Base64.encodeToString((mUserId + ":" + appIdSplit[0]).getBytes(),
                            Base64.NO_WRAP);

                    // Storing the id lets later calls take the no-request branch while the access
                    // token stays valid.
                    DataUtils.setApplicationId(mContext, appIdSplit[0]);

                    callback.onSuccess(userPassword);
                }

                @Override
                public void onFail(Throwable t) {
                    callback.onFail(t);
                }
            });
        } else {
            String userPassword = Base64.encodeToString((mUserId + ":" + appId).getBytes(), Base64.NO_WRAP);
            callback.onSuccess(userPassword);
        }
    }


    /**
     * Reuses the cached user token only when it is present, unexpired and owned by mUserId;
     * otherwise it logs in through the SSO branch or the password branch. Both branches cache the
     * token on 200, call createNewUser on 401 and fail with the status code on anything else.
     */
    private void getUserAccessToken(final ResponseCallback<PepperModel.UserAccessToken>
                                            callback) {

        PepperModel.UserAccessToken userAccessToken = DataUtils.getUserAccessToken(mContext);

        if (userAccessToken == null
                || userAccessToken.isExpired()
                || !(mUserId + "").equals(userAccessToken.getResourceOwner())) {

            callback.onStart("User Access token expired. Getting new one ..");

            PepperTalk.SSOTokenGenerator tokenGenerator = PepperTalk.getInstance(mContext).getSSOTokenGenerator();
            // With a generator, the SSO token string is posted as the raw body, and no client
            // credentials are sent.
            if (tokenGenerator != null) {
                tokenGenerator.getSSOToken(new PepperTalk.SSOTokenGenerator.Callback() {
                    @Override
                    public void onSuccess(String token) {

                        String url = TalkConstants.BASE + "/get_access_token";
                        Uri baseUri = Uri.parse(url);
                        AsyncHttpRequest request = new AsyncHttpPost(baseUri);
                        request.addHeader("Content-Type", "application/json");
                        request.addHeader("x-client", IOUtils.getXClient(mContext));
                        request.setBody(new StringBody(token));

                        AsyncHttpClient.getDefaultInstance().executeString(request, new AsyncHttpClient.StringCallback() {
                            @Override
                            public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
                                if (e != null) {
                                    e.printStackTrace();
                                    callback.onFail(e);
                                    return;
                                }
                                int responseCode = source.code();
                                switch (responseCode) {
                                    case HttpURLConnection.HTTP_OK:
                                        if (result != null) {
                                            try {
                                                // Gson returns null for an empty body, and the next
                                                // line then throws a NullPointerException, which the
                                                // catch turns into onFail.
                                                PepperModel.UserAccessToken token =
                                                        mGson.fromJson(result, PepperModel.UserAccessToken.class);
                                                token.startTime = Calendar.getInstance().getTimeInMillis();
                                                DataUtils.setUserAccessToken(mContext, mGson.toJson(token));
                                                callback.onSuccess(token);
                                            } catch (Exception ex) {
                                                callback.onFail(ex);
                                            }
                                        } else {
                                            callback.onFail(new NullPointerException("Result is null"));
                                        }
                                        break;
                                    // A 401 leads to createNewUser(), which uses the cached client
                                    // access token. This branch never fetches one, so that call
                                    // fails at once when none is cached.
                                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                                        createNewUser(callback);
                                        break;
                                    default:
                                        callback.onFail(new HttpResponseException(responseCode, "Login Failed"));
                                        break;
                                }
                            }
                        });
                    }

                    @Override
                    public void onFail() {
                        callback.onFail(new Exception("SSO token not generated"));
                    }
                });
            } else {
                // Without a generator, the password comes from getUserPassword(), which may itself
                // refresh the client access token first.
                getUserPassword(new ResponseCallback<String>() {
                    @Override
                    public void onFail(Throwable t) {
                        callback.onFail(t);
                    }

                    @Override
                    public void onSuccess(final String password) {
                        // Kept on mUser so that a following createNewUser() sends the same
                        // password.
                        mUser.setPassword(password);
                        String url = TalkConstants.BASE + "/get_access_token";
                        Uri baseUri = Uri.parse(url);
                        AsyncHttpRequest request = new AsyncHttpPost(baseUri);
                        request.addHeader("Content-Type", "application/json");
                        request.addHeader("x-client", IOUtils.getXClient(mContext));
                        JsonObject jo = new JsonObject();
                        jo.addProperty("grant_type", "password");
                        jo.addProperty("client_id", mClientId);
                        jo.addProperty("client_secret", mClientSecret);
                        jo.addProperty("username", mUserId);
                        jo.addProperty("password", password);
                        // Sends client id, secret, user id and the derived password as a JSON body
                        // to the same endpoint the SSO branch uses.
                        request.setBody(new StringBody(mGson.toJson(jo)));

                        AsyncHttpClient.getDefaultInstance().executeString(request, new AsyncHttpClient.StringCallback() {
                            @Override
                            public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
                                if (e != null) {
                                    e.printStackTrace();
                                    callback.onFail(e);
                                    return;
                                }
                                int responseCode = source.code();
                                switch (responseCode) {
                                    case HttpURLConnection.HTTP_OK:
                                        if (result != null) {
                                            try {
                                                PepperModel.UserAccessToken token =
                                                        mGson.fromJson(result, PepperModel.UserAccessToken.class);
                                                token.startTime = Calendar.getInstance().getTimeInMillis();
                                                DataUtils.setUserAccessToken(mContext, mGson.toJson(token));
                                                callback.onSuccess(token);
                                            } catch (Exception ex) {
                                                callback.onFail(ex);
                                            }
                                        } else {
                                            callback.onFail(new NullPointerException("Result is null"));
                                        }
                                        break;
                                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                                        createNewUser(callback);
                                        break;
                                    default:
                                        callback.onFail(new HttpResponseException(responseCode, "Login Failed"));
                                        break;
                                }
                            }
                        });
                    }
                });
            }
        } else {
            // Cache hit: onSuccess runs synchronously and onStart is never called.
            callback.onSuccess(userAccessToken);
        }
    }

    /**
     * Connected means a cached user token exists, has not expired and was issued to the current
     * mUserId; no request is made.
     */
    public boolean isConnected() {
        PepperModel.UserAccessToken currentUserAccessToken = DataUtils.getUserAccessToken(mContext);
        return currentUserAccessToken != null && !currentUserAccessToken.isExpired()
                && (mUserId + "").equals(currentUserAccessToken.getResourceOwner());
    }

    /**
     * validate() reports its own failure, so a false return needs no further notice here.
     */
    public void connect() {
        // first validate all params, if false, return not validate
        if (!validate()) {
            return;
        }

        isConnecting = true;

        getUserAccessToken(new ResponseCallback<PepperModel.UserAccessToken>() {

            // Fires only when a fresh token has to be fetched; with a cached token, no connecting
            // notice is sent.
            @Override
            public void onStart(String message) {
                super.onStart(message);
                isConnecting = true;
                sendConnecting();
                if (mInternalListener != null) {
                    mInternalListener.onConnecting(PepperTalk.STATUS_CONNECTING);
                }
            }

            @Override
            public void onSuccess(PepperModel.UserAccessToken object) {
                // The super calls keep the base logging. Success notifies only the internal
                // listener, and sendConnected() is not called from here.
                super.onSuccess(object);
                isConnecting = false;
                if (mInternalListener != null) {
                    mInternalListener.onConnecting(PepperTalk.STATUS_CONNECTED);
                    mInternalListener.onConnected();
                }
            }

            @Override
            public void onFail(Throwable t) {
                super.onFail(t);
                isConnecting = false;
                // Failures go to the event bus and the public listener through sendDisconnected,
                // and to the internal listener directly.
                sendDisconnected(t);
                if (mInternalListener != null) {
                    mInternalListener.onConnecting(PepperTalk.STATUS_CONNECTION_FAILED);
                    mInternalListener.onConnectionFailed(new PepperTalkError(t));
                }
            }
        });
    }

    /**
     * Registers mUser with a PUT to /add_user, authorised with the cached client access token, and
     * on 200 caches the response as the user's access token. Without a cached client token it
     * fails at once with a 401 error and sends nothing.
     */
    private void createNewUser(final ResponseCallback<PepperModel.UserAccessToken> callback) {
        String url = TalkConstants.BASE + "/add_user";
        Uri baseUri = Uri.parse(url);

        PepperModel.AccessToken accessToken = DataUtils.getAccessToken(mContext);
        if(accessToken == null){
            callback.onFail(new HttpResponseException(HttpURLConnection.HTTP_UNAUTHORIZED, "Login Failed"));
            return;
        }

        AsyncHttpRequest request = new AsyncHttpRequest(baseUri, "PUT");
        request.addHeader("Authorization", "Bearer " + accessToken.accessToken);
        request.addHeader("Content-Type", "application/json");
        request.addHeader("x-client", IOUtils.getXClient(mContext));

        request.setBody(new StringBody(mGson.toJson(mUser)));

        AsyncHttpClient.getDefaultInstance().executeString(request, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, String result) {

                if (e != null) {
                    e.printStackTrace();
                    callback.onFail(e);
                    return;
                }

                int responseCode = source.code();
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                        if (result != null) {
                            try {
                                PepperModel.UserAccessToken token =
                                        mGson.fromJson(result, PepperModel.UserAccessToken.class);
                                token.startTime = Calendar.getInstance().getTimeInMillis();
                                DataUtils.setUserAccessToken(mContext, mGson.toJson(token));
                                callback.onSuccess(token);
                            } catch (Exception ex) {
                                callback.onFail(ex);
                            }
                        } else {
                            callback.onFail(new NullPointerException("Result is null"));
                        }
                        break;
                    // 400 and 401 are both reported as 401 so callers see one login-failed code;
                    // other codes pass through unchanged.
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        callback.onFail(new HttpResponseException(HttpURLConnection.HTTP_UNAUTHORIZED, "Login Failed"));
                        break;
                    default:
                        callback.onFail(new HttpResponseException(responseCode, "Login Failed"));
                        break;
                }
            }
        });
    }

    /**
     * By default onStart logs the message, onSuccess does nothing and onFail logs the error.
     * Subclasses override only what they need and call super to keep the logging. As an inner
     * class, each instance is tied to this TalkConnect.
     */
    class ResponseCallback<T> {

        /**
         * This will be called once a process starts
         *
         * @param message - message text
         */
        public void onStart(String message) {
            Logger.D("peppertalk", message);
        }

        public void onSuccess(T object) {

        }

        /**
         * If at any time this operation fails, this is the callback to be notified
         *
         * @param t -> exception
         */
        public void onFail(Throwable t) {
            // t must be non-null; every caller in this class passes an exception object.
            Logger.E("PepperTalk.class", t.getMessage(), t);
        }
    }

    /**
     * Posts to the event bus only when something subscribes, and to the public listener on the
     * main thread only while Utils.isApplicationBackground reports false.
     */
    public void sendConnecting() {
        if (BusProvider.getEventBus().hasSubscriberForEvent(ConnectionStateEvent.class)) {
            BusProvider.getEventBus().post(
                    new ConnectionStateEvent(PepperTalk.STATUS_CONNECTING));
        }
        if (mConnectionListener != null && !Utils.isApplicationBackground(mContext)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mConnectionListener.onConnecting(PepperTalk.STATUS_CONNECTING);
                }
            });
        }
    }

    /**
     * Same fan-out as sendConnecting but without the background check. STATUS_CONNECTED and
     * onConnected() arrive together in one posted Runnable.
     */
    public void sendConnected() {
        if (BusProvider.getEventBus().hasSubscriberForEvent(ConnectionStateEvent.class)) {
            BusProvider.getEventBus().post(
                    new ConnectionStateEvent(PepperTalk.STATUS_CONNECTED));
        }
        if (mConnectionListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mConnectionListener.onConnecting(PepperTalk.STATUS_CONNECTED);
                    mConnectionListener.onConnected();
                }
            });
        }
    }


    /**
     * STATUS_CONNECTION_FAILED is always sent. onConnectionFailed is added only for a non-null
     * throwable, so passing null signals the state change without an error.
     */
    public void sendDisconnected(final Throwable throwable) {
        if (BusProvider.getEventBus().hasSubscriberForEvent(ConnectionStateEvent.class)) {
            BusProvider.getEventBus().post(
                    new ConnectionStateEvent(PepperTalk.STATUS_CONNECTION_FAILED));
        }
        if (mConnectionListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mConnectionListener.onConnecting(PepperTalk.STATUS_CONNECTION_FAILED);
                    if (throwable != null) {
                        mConnectionListener.onConnectionFailed(new PepperTalkError(throwable));
                    }
                }
            });
        }
    }

}

/*
 * Logs in to a remote media service on a background thread with a SoundCloud API wrapper, and
 * passes the resulting access token to the mix session. Either a username and password or an
 * authorization code is exchanged, depending on the authentication mode. When built with an
 * Activity, the task shows a progress dialog while it works and a toast with the failure message
 * if no token comes back. Dismissing that dialog cancels the task.
 */
package com.evlevan.crossdj.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.crossdj.R;
import com.soundcloud.api.ApiWrapper;
import com.soundcloud.api.CloudAPI;
import com.soundcloud.api.Token;

import java.io.IOException;

public class AuthTask extends AsyncTask<String, Void, String> {
    public static String AUTH_SOUNDCLOUD_KEY = "soundcloud_access";
    public static String AUTH_MIXCLOUD_KEY = "mixcloud_access";
    private DjMixRemoteMedia.RemoteServices mAuthToService;
    private AuthentificationMode mAuthMode;
    private Context mActivityContext;
    /**
     * Default failure message; the normal login replaces it with a more precise reason when it can
     * tell why no token came back.
     */
    int errorMsgId = R.string.log_in;
    /**
     * Only an ApiWrapper is used; any other value, including null, makes both login paths return
     * null.
     */
    private Object mAuthWrapper;
    ProgressDialog mProgress;

    public enum AuthentificationMode {
        NORMAL,
        FACEBOOK;
    }

    public AuthTask(Context context, AuthentificationMode mode, DjMixRemoteMedia.RemoteServices serviceTo) {
        this(context, mode, serviceTo, null);
    }

    public AuthTask(Context context, AuthentificationMode mode, DjMixRemoteMedia.RemoteServices serviceTo, Object cloudApiWrapper) {
        this.mAuthMode = mode;
        this.mAuthToService = serviceTo;
        this.mAuthWrapper = cloudApiWrapper;
        // Only an Activity context is kept; with any other context the task shows no dialog or
        // toast and onPostExecute returns before saving the token.
        if (context instanceof Activity) {
            this.mActivityContext = context;
        }
    }


    private String doFacebookLogin(String... strings) {
        String accessTokenResult = null;
        // strings[0] is the authorization code; any exception during the exchange leaves the token
        // null, and the default message is shown.
        if (strings.length > 0 && mAuthWrapper instanceof ApiWrapper) {
            ApiWrapper scCloudApi = (ApiWrapper) mAuthWrapper;
            Token token = null;
            try {
                token = scCloudApi.authorizationCode(strings[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (token != null) {
                accessTokenResult = token.access;

            }
        }

        return accessTokenResult;
    }

    private String doNormalLogin(String... strings) {
        String accessTokenResult = null;
        // strings[0] is the username and strings[1] the password; both must be non-empty, or the
        // message asks the user to fill them in.
        if (strings.length > 1 && mAuthWrapper instanceof ApiWrapper) {
            ApiWrapper scCloudApi = (ApiWrapper) mAuthWrapper;
            if (strings[0] != null && !strings[0].isEmpty() &&
                    strings[1] != null && !strings[1].isEmpty()) {
                Token token = null;
                try {
                    // Requests the non-expiring scope; an invalid-token error is reported as a
                    // wrong username or password, and I/O or argument errors as a generic retry
                    // message.
                    token = scCloudApi.login(strings[0], strings[1], "non-expiring");
                } catch (CloudAPI.InvalidTokenException e) {
                    errorMsgId = R.string.wrong_username_or_password;
                } catch (IOException e) {
                    errorMsgId = R.string.cannot_log_in_to_your_soundcloud_account_try_again;
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    errorMsgId = R.string.cannot_log_in_to_your_soundcloud_account_try_again;
                }
                if (token != null) {
                    Log.i("SoundCloud Connect", "Successfully retrieve Token");
                }
                if (token != null) {
                    accessTokenResult = token.access;
                }
            } else
                errorMsgId = R.string.need_to_fill_email_password_to_log_in_to_soundcloud;

        }

        return accessTokenResult;
    }

    @Override
    protected String doInBackground(String... strings) {
        String accessTokenResult = null;
        // Runs on the background thread and returns the access token, or null on any failure.
        switch (mAuthMode) {
            case NORMAL:
                accessTokenResult = doNormalLogin(strings);
                break;
            case FACEBOOK:
                accessTokenResult = doFacebookLogin(strings);
                break;
        }
        return accessTokenResult;
    }

    public static void saveTokenSetting(DjMixRemoteMedia.RemoteServices toService, String accessToken, SharedPreferences preferences) {
        // Without a live mix session the token is discarded.
        if (MixSession.getDjMixInstance() == null)
            return;
        MixSession.getDjMixInstance().remoteMedia().setRemoteMediaAccessToken(toService, accessToken);
    }

    @Override
    protected void onPostExecute(String accessToken) {
        if (mProgress != null)
            mProgress.dismiss();
        // Dismissing the dialog first fires its dismiss listener, which calls cancel; once the
        // task has finished, that call has no further effect.
        if (mActivityContext == null)
            return;
        if (accessToken != null) {
            saveTokenSetting(mAuthToService, accessToken, PreferenceManager.getDefaultSharedPreferences(mActivityContext));

        } else {
            // errorMsgId holds the last reason set in the background, or the default log-in
            // message.
            Toast.makeText(mActivityContext, errorMsgId, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPreExecute() {
        if (mActivityContext == null)
            return;
        mProgress = new ProgressDialog(mActivityContext);
        mProgress.setMessage(mActivityContext.getString(R.string.loading));
        mProgress.setCanceledOnTouchOutside(false);
        mProgress.show();
        // Dismissing the dialog before the work finishes cancels the task, and AsyncTask then
        // skips onPostExecute, so no token is saved.
        mProgress.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cancel(true);
            }
        });
    }


}

// Stand-in for the Facebook SDK's LoginManager (Facebook's login screen is not rebuilt): starts the
// Facebook login screen for a result and turns that result into the registered callback's answer.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    public static final int REQUEST_CODE = 3001;
    /** The Facebook login screen's action; it answers with the extras below. */
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final String EXTRA_PERMISSIONS = "com.facebook.login.PERMISSIONS";
    public static final String EXTRA_ACCESS_TOKEN = "com.facebook.login.ACCESS_TOKEN";
    public static final String EXTRA_USER_ID = "com.facebook.login.USER_ID";

    private static LoginManager m_instance;

    public static synchronized LoginManager getInstance() {
        if (m_instance == null)
            m_instance = new LoginManager();
        return m_instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultCallback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                String token = data != null ? data.getStringExtra(EXTRA_ACCESS_TOKEN) : null;
                if (resultCode == Activity.RESULT_OK && token != null) {
                    String userId = data.getStringExtra(EXTRA_USER_ID);
                    // On success this stub only sets the current Profile from the returned user
                    // id, or clears it when there is none. The Facebook SDK also stores the token
                    // as the current AccessToken and fetches the profile through the Graph API.
                    Profile.setCurrentProfile(userId != null ? new Profile(userId) : null);
                    callback.onSuccess(new LoginResult(new AccessToken(token)));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(new FacebookException("Facebook login failed"));
                }
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}

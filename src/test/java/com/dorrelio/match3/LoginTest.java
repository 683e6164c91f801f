/*
 * Drives sign-in, sign-out, private values and sharing through MainActivity's static calls. The
 * sign-in and share screens are answered by feeding results back through the activity shadow. Each
 * test starts a fresh activity and empties the event list, so statuses() sees only this test's
 * userLoginStatusChanged events, in queue order. pickLogin opens the bottom sheet, clicks one
 * provider button and returns the intent it started, which the test then answers.
 */
package com.dorrelio.match3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.dg.dorrelio.match3.prototype.R;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sign-in through the picker sheet (the manifest sets dg_multi_login), the signed-in user's private
 * values and sharing. The sign-in and share screens are the services' own: their results are given
 * back as Android gives them. Every test that signs in signs out again (the stand-ins live on).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private MainActivity activity;

    @Before
    public void start() {
        // The events queued by startup are taken and dropped before the test acts.
        activity = AppTestSupport.startApp();
        AppTestSupport.takeEvents(activity);
        AppTestSupport.events.clear();
    }

    @Test
    public void facebookLoginThroughPickerThenLogout() throws Exception {
        IntentForResult login = pickLogin(R.id.dg_facebook_login_button);
        // The Facebook button starts the login screen for a result. An OK result with a token and
        // user id moves the status from LOGGING_IN to LOGGED_IN.
        assertEquals(LoginManager.ACTION_LOGIN, login.intent.getAction());
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-token").putExtra(LoginManager.EXTRA_USER_ID, "4242"));
        AppTestSupport.idle();
        assertEquals(Arrays.asList("LOGGING_IN", "LOGGED_IN"), statuses());

        // The details come back as JSON. The id is Firebase's uid for the current user, and the
        // photo URL contains the Facebook user id 4242.
        JSONObject details = new JSONObject(MainActivity.getSignedInUserDetails());
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), details.getString("id"));
        // the Facebook profile picture stands in for the missing Firebase photo
        assertTrue(details.getString("userPhotoUrl").contains("4242"));

        // Logout adds LOGGED_OUT after the two earlier states, and getUserLoginStatus reads it
        // back.
        MainActivity.doUserLogout();
        AppTestSupport.idle();
        assertEquals(Arrays.asList("LOGGING_IN", "LOGGED_IN", "LOGGED_OUT"), statuses());
        assertEquals("LOGGED_OUT", MainActivity.getUserLoginStatus());
    }

    @Test
    public void cancelledOrRefusedFacebookLoginIsLoggedOut() {
        IntentForResult login = pickLogin(R.id.dg_facebook_login_button);
        // A cancelled result carries no data and ends in LOGGED_OUT right after LOGGING_IN.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        AppTestSupport.idle();
        assertEquals(Arrays.asList("LOGGING_IN", "LOGGED_OUT"), statuses());

        // Facebook answers with a token that Firebase refuses.
        login = pickLogin(R.id.dg_facebook_login_button);
        // An empty token is refused after LOGGING_IN. The list keeps growing because events is not
        // cleared between the two tries.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, ""));
        AppTestSupport.idle();
        assertEquals(Arrays.asList("LOGGING_IN", "LOGGED_OUT", "LOGGING_IN", "LOGGED_OUT"), statuses());
    }

    @Test
    public void googleLoginThroughPicker() {
        signInWithGoogle();
        // The Google path queues only LOGGED_IN, with no LOGGING_IN before it, unlike the Facebook
        // path.
        assertEquals(Arrays.asList("LOGGED_IN"), statuses());
        // Signing out again keeps the signed-in user from carrying into the next test.
        MainActivity.doUserLogout();
        AppTestSupport.idle();
    }

    @Test
    public void privateValueWrittenIsReadBackAndSignedOutReadsNull() throws Exception {
        signInWithGoogle();
        MainActivity.writeSignedInUserPrivateValue("progress", "{\"level\":12}");
        MainActivity.requestSignedInUserPrivateValue("progress");
        // The written value comes back as the data of userPrivateDataChanged_progress, whose
        // suffix is the key.
        assertEquals("{\"level\":12}", AppTestSupport.awaitEvent(activity, "userPrivateDataChanged_progress"));

        MainActivity.doUserLogout();
        AppTestSupport.idle();
        AppTestSupport.takeEvents(activity);
        // Old events are dropped, so awaitEvent finds the event from the signed-out request, whose
        // data is null.
        AppTestSupport.events.clear();
        MainActivity.requestSignedInUserPrivateValue("progress");
        assertNull(AppTestSupport.awaitEvent(activity, "userPrivateDataChanged_progress"));
    }

    @Test
    public void shareUsesTextChooserUnlessFacebookAppIsInstalled() throws Exception {
        String storeLink = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
        MainActivity.doShare();
        // With no Facebook app installed, doShare starts a chooser whose wrapped text intent
        // includes the store link.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains(storeLink));

        PackageInfo facebookApp = new PackageInfo();
        facebookApp.packageName = ShareDialog.FACEBOOK_APP_PACKAGE;
        // Once a package with the Facebook app's name is installed, doShare starts the share
        // screen for a result, with the store link as its data.
        shadowOf(activity.getPackageManager()).installPackage(facebookApp);
        MainActivity.doShare();
        IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Uri.parse(storeLink), share.intent.getData());
        shadowOf(activity).receiveResult(share.intent, Activity.RESULT_OK, new Intent());
        // An OK share result queues shareSucceeded with empty data.
        assertEquals("", AppTestSupport.awaitEvent(activity, "shareSucceeded"));
    }

    /** Opens the picker with doUserLogin, clicks the button and returns the screen it started. */
    private IntentForResult pickLogin(int buttonId) {
        MainActivity.doUserLogin();
        AppTestSupport.idle();
        // The sheet is found among the activity's fragments by its class, and its button is then
        // clicked by id.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof MainActivity.LogInBottomSheetDialogFragment)
                fragment.getView().findViewById(buttonId).performClick();
        AppTestSupport.idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void signInWithGoogle() {
        IntentForResult signIn = pickLogin(R.id.dg_google_login_button);
        // The Google button starts the Google sign-in screen. The OK result carries an id token.
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.intent.getAction());
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "google-id-token"));
        AppTestSupport.idle();
    }

    /** The login states queued for the game so far. */
    private List<String> statuses() {
        // Every queued event is taken into events first, then only the login status data is kept,
        // in queue order.
        List<String> statuses = new ArrayList<>();
        for (String[] event : AppTestSupport.takeEvents(activity))
            if (event[0].equals("userLoginStatusChanged"))
                statuses.add(event[1]);
        return statuses;
    }
}

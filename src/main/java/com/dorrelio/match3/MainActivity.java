/*
 * Hosts the game as its single activity and bridges it to platform services through static methods
 * that read the shared m_activity and m_store. onCreate builds a fading splash view and reads
 * manifest meta-data to choose the store, the log-in mode and the cutout handling. It then sets up
 * Facebook, Google Sign-In, Firebase and the ProviderManager for ads and consent. The lifecycle
 * callbacks forward to the store and ProviderManager, and the Firebase auth listener is attached
 * only between onStart and onStop. Log-in turns Facebook or Google credentials into a Firebase
 * sign-in, and results reach the game as queued user events rather than return values.
 */
package com.dorrelio.match3;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRConsentState;
import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;
import com.dorrelio.admanager.provider.EventListener;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.grumpy.GrumpyActivity;
import com.dorrelio.grumpy.Log;
import com.dorrelio.grumpy.Logger;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements the GDPR dialog callback only to hand consent events on to ProviderManager. The
 * static fields outlive any single instance, so each new onCreate replaces m_activity and the
 * static helpers then act on the latest activity.
 */
public class MainActivity extends GrumpyActivity implements GDPR.IGDPRCallback {

    /**
     * Stays null when Firebase setup in onCreate throws; each user of it either checks for null
     * first or runs inside a try block.
     */
    private FirebaseAuth m_auth;
    /**
     * Added in onStart and removed in onStop, so auth changes are seen only while the activity is
     * started; Firebase calls it once right after it is added, with the current user.
     */
    private FirebaseAuth.AuthStateListener m_authListener;
    /**
     * Root reference of the Realtime Database; per-user values are stored under users/<uid>/<art
     * set name>/<key>.
     */
    private DatabaseReference m_database;

    /**
     * Receives the Facebook SDK results that onActivityResult forwards; the log-in and share
     * callbacks are both registered on it.
     */
    private CallbackManager m_fbCallbackManager;

    private GoogleSignInClient m_googleSignInClient;
    /**
     * Request code for the Google sign-in activity; onActivityResult compares against it to route
     * the returned intent into Firebase.
     */
    private final static int RC_GOOGLE_SIGN_IN = 2101;

    /**
     * Set by the auth listener to the Firebase uid and cleared on sign-out; a non-null value means
     * LOGGED_IN unless a log-in is in progress.
     */
    private String m_signedInUserId;
    /**
     * Photo URL reported by getSignedInUserDetails; for a Facebook account the auth listener
     * replaces it with the Facebook profile picture.
     */
    private String m_signedInUserPhotoUrl;
    /**
     * True from the start of a Facebook log-in until cancel, error, a failed Firebase sign-in or
     * the next auth listener call. It takes precedence over a stored uid in getUserLoginStatus.
     */
    private boolean m_isUserLoggingIn;

    /**
     * From manifest meta-data dg_multi_login; when it is set, doUserLogin shows the method picker
     * instead of going straight to Facebook.
     */
    private boolean m_hasMultiLogin;
    /**
     * From manifest meta-data dg_fullscreen_cutout; it enables the splash cutout check and is
     * reported through supportsFullscreenCutout.
     */
    private boolean m_supportsFullscreenCutout;

    /**
     * White full-screen container holding the splash image. Its top and bottom margins are set
     * from the cutout heights once it is attached, and it is removed after the fade in
     * removeSplashScreenInternal.
     */
    private RelativeLayout m_splashImageOuterLayout;
    private StretchyImageView m_splashImageView;

    /**
     * Guards removeSplashScreenInternal so the fade runs only once; it becomes true only after the
     * splash view was added without an exception.
     */
    private boolean m_splashVisible;

    /**
     * Store name from meta-data dorrelio.store, or null when it is absent; getInAppMarketId
     * reports null as googleplay.
     */
    private String m_market;

    private static final String TAG = "Grumpy";

    /**
     * Static so the static purchase helpers can reach it. It is created only for a null or
     * googleplay market and set to null in onDestroy, so any other market leaves every purchase
     * helper returning false or an empty price.
     */
    private static AndroidStore m_store;

    /**
     * Set once by installCrashlytics; ad and error reporting in the ProviderManager listener is
     * skipped until it is true.
     */
    private static boolean m_isCrashlyticsInitialized;

    /**
     * The most recently created activity, assigned at the top of onCreate and read by the static
     * helpers.
     */
    private static MainActivity m_activity;
    /**
     * Container of the bottom spinner; it is built anew on each show and set to null on hide.
     */
    private static RelativeLayout m_loadingSpinnerLayout;
    /**
     * Read and written only inside runnables posted to the UI thread, so overlapping show and hide
     * calls are applied in the order they were posted.
     */
    private static boolean m_isLoadingSpinnerShowing = false;

    /**
     * Cached ad readiness: true after the ready event and false after the unavailable event of the
     * ProviderManager listener, and false until the first such event.
     */
    private static boolean m_isInterstitialAdReady;
    private static boolean m_isRewardedAdReady;
    private static boolean m_isOfferwallReady;

    /**
     * Builds the splash first, then reads meta-data and sets up each SDK in its own try block, so
     * one SDK that fails to start leaves the others working.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so static helpers that read m_activity already see this
        // instance during the superclass setup.
        m_activity = this;
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        try {
            // The same full-size, centered params serve the image, the container's own params and
            // the image's addView call.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            // A weight of 1.0 makes the image measure to the full parent width, with its height
            // following the drawable's aspect ratio.
            m_splashImageView = new StretchyImageView(this);
            m_splashImageView.setWeight(1.0f);
            m_splashImageView.setLayoutParams(params);
            // A missing splash.jpg asset throws here; the catch below then skips the whole splash
            // and m_splashVisible stays false.
            InputStream splashStream = getAssets().open("splash.jpg");
            Drawable drawable = Drawable.createFromStream(splashStream, null);
            splashStream.close();
            // Bitmap filtering smooths the image when it is scaled to fit.
            drawable.setFilterBitmap(true);
            m_splashImageView.setImageDrawable(drawable);
            m_splashImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            RelativeLayout.LayoutParams outerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            m_splashImageOuterLayout = new RelativeLayout(this);
            m_splashImageOuterLayout.setLayoutParams(params);
            m_splashImageOuterLayout.setBackgroundColor(Color.WHITE);
            m_splashImageOuterLayout.addView(m_splashImageView, params);

            // Cutout heights are only meaningful once the view has a window, so the margins are
            // applied in the attach callback rather than here.
            m_splashImageOuterLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // Entry 0 becomes the top margin and entry 1 the bottom margin further down.
                    int[] safeAreaHeights = m_activity.getDisplayCutoutHeights();
                    try {
                        // follow iOS where the native resolution is defined as 2048 * 1536 and then all
                        // device-specific things are mapped into these pixel coordinates during the
                        // render pass; this means that the design canvas size should define for the
                        // largest (2048) dimension

                        if (m_supportsFullscreenCutout && (safeAreaHeights[0] > 0 || safeAreaHeights[1] > 0)) {
                            WindowManager windowManager = (WindowManager) m_activity.getSystemService(Context.WINDOW_SERVICE);
                            if (windowManager != null) {
                                Display display = windowManager.getDefaultDisplay();
                                if (display != null) {
                                    DisplayMetrics metrics = new DisplayMetrics();
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                        // recommended for api 17+
                                        display.getRealMetrics(metrics);
                                    } else  {
                                        // only option if we are less than api 17
                                        display.getMetrics(metrics);
                                    }

                                    // use largest dimension (width) for the baseline math
                                    int width = metrics.widthPixels;
                                    int height = metrics.heightPixels;
                                    // The larger side is always taken as the width, so portrait
                                    // and landscape metrics give the same result.
                                    if (width <= height) {
                                        int swap = height;
                                        height = width;
                                        width = swap;
                                    }

                                    // Both sizes are scaled to a canvas 1536 units tall. Example:
                                    // a 2400 x 1080 screen gives floor(2400 * 1536 / 1080) = 3413,
                                    // and an 80 px top cutout gives floor(80 * 1536 / 1080) = 113.
                                    double screenSize = Math.floor(width * 1536.0 / height);
                                    double topBorder = Math.floor(safeAreaHeights[0] * 1536.0 / height);
                                    double bottomBorder = Math.floor(safeAreaHeights[1] * 1536.0 / height);
                                    // With the numbers above, 113 <= 160, the bottom border is 0
                                    // and 3413 - 113 = 3300 >= 2048. Both margins are therefore
                                    // dropped and the splash also covers the cutout area. A bottom
                                    // cutout or a taller top cutout keeps the margins.
                                    if (topBorder <= 160.0 && bottomBorder <= 0.0 && screenSize - (topBorder + bottomBorder) >= 2048.0) {
                                        safeAreaHeights[0] = 0;
                                        safeAreaHeights[1] = 0;
                                    }
                                }
                            }
                        }
                    }
                    catch (Throwable throwable) {
                    }

                    // Any failure in the check above is swallowed, and the margins then come
                    // straight from the cutout heights.
                    RelativeLayout.LayoutParams outerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    outerParams.setMargins(0, safeAreaHeights[0], 0, safeAreaHeights[1]);
                    v.setLayoutParams(outerParams);
                }
                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });

            // Added as the last child of the root layout, so the splash draws above the views
            // already in it.
            m_activity.getRootLayout().addView(m_splashImageOuterLayout, outerParams);

            Log.d(TAG, "splashscreen is visible");
            m_splashVisible = true;
        }
        catch (Throwable t) {
            Log.e(TAG, "exception adding splashscreen view: " + t.toString(), t);
        }

        String market = null;

        try {
            // Without meta-data, metaData is null and this call throws; the catch leaves market
            // null, which the next block treats as Google Play.
            market = m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("dorrelio.store");
        }
        catch (Exception ignored) {
            // dummy
        }

        m_market = market;

        try {
            // equalsIgnoreCase accepts googleplay in any letter case; any other value leaves
            // m_store null.
            if (market == null || market.equalsIgnoreCase("googleplay")) {
                Log.d(TAG, "initialize google play store");
                m_store = new AndroidStoreGoogle(m_activity);
            }
        }
        catch (Throwable t) {
            Log.e(TAG, "exception setting up in-app purchases: " + t.toString(), t);
            // A store whose constructor throws is dropped, so the purchase helpers behave as if
            // there were no store.
            m_store = null;
        }

        int multiLogin = 0;

        try {
            // A missing key or a value of 0 keeps the single-provider Facebook log-in; any
            // non-zero value enables the picker.
            multiLogin = m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("dg_multi_login", 0);
        }
        catch (Exception ignored) {
            // dummy
        }

        m_hasMultiLogin = multiLogin != 0;

        int supportsFullscreenCutout = 0;

        try {
            supportsFullscreenCutout = m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("dg_fullscreen_cutout", 0);
        }
        catch (Exception ignored) {
            // dummy
        }

        // Cutout handling is turned on only by a non-zero value.
        m_supportsFullscreenCutout = supportsFullscreenCutout != 0;

        try {
            // initialize Facebook SDK
            FacebookSdk.sdkInitialize(getApplicationContext());

            // The art set name becomes the Facebook application suffix; getAppArtSetName reads
            // m_activity, which is already set at this point.
            FacebookSdk.setApplicationSuffix(getAppArtSetName());

            AppEventsLogger.activateApp(getApplication());
            // If any earlier call in this block throws, the callback manager stays null and
            // onActivityResult skips the Facebook forward.
            m_fbCallbackManager = CallbackManager.Factory.create();
        }
        catch (Throwable t) {
            Log.e(TAG, "exception initializing Facebook SDK: " + t.toString(), t);
        }

        try {
            // configure Google Sign In
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                    .requestEmail()
                    .build();
            // If building the options throws, the client stays null and startGoogleUserLogin does
            // nothing.
            m_googleSignInClient = GoogleSignIn.getClient(this, gso);
        }
        catch (Throwable t) {
            Log.e(TAG, "exception initializing Google Sign In: " + t.toString(), t);
        }

        try {
            // initialize Firebase SDK
            m_auth = FirebaseAuth.getInstance();
            m_database = FirebaseDatabase.getInstance().getReference();

            m_authListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                    String signedInUserId = null;
                    FirebaseUser user = firebaseAuth.getCurrentUser();
                    if (user != null) {
                        signedInUserId = user.getUid();
                    }

                    if (user != null) {
                        m_signedInUserId = signedInUserId;
                        m_isUserLoggingIn = false;
                        Uri userPhotoUri = user.getPhotoUrl();
                        m_signedInUserPhotoUrl = userPhotoUri != null ? userPhotoUri.toString() : null;

                        String providerId = null;
                        try {
                            // Keeps the last provider id that is not firebase; with only a Google
                            // link it is google.com, so the Firebase photo URL is kept.
                            for (UserInfo userInfo : user.getProviderData()) {
                                String id = userInfo.getProviderId();
                                if (id != null && !id.equals("firebase"))
                                    providerId = id;
                            }
                        }
                        catch (Throwable t) {
                            // dummy
                        }

                        // Only Facebook accounts switch to the Facebook profile photo; every other
                        // provider keeps the URL Firebase gave.
                        if (providerId != null && providerId.equals("facebook.com")){
                            // for a Facebook log-in, take the photo URL from the Facebook profile
                            try {
                                Profile profile = Profile.getCurrentProfile();
                                if (profile != null) {
                                    String fbId = profile.getId();
                                    if (fbId != null && fbId.length() != 0) {
                                        // Requests a 100 x 100 picture from the current Facebook
                                        // profile, used only when that profile has a non-empty id.
                                        String photoUrl = profile.getProfilePictureUri(100, 100).toString();
                                        if (photoUrl != null && photoUrl.length() != 0)
                                            m_signedInUserPhotoUrl = photoUrl;
                                    }
                                }
                            }
                            catch (Throwable t) {
                                // dummy
                            }
                        }

                        Log.d(TAG, "Firebase onAuthStateChanged: signed_in with uid " + signedInUserId);
                        // Both branches publish the new status. Because each listener call also
                        // ends LOGGING_IN, a Facebook log-in turns into LOGGED_IN here once
                        // Firebase reports the user.
                        enqueueUserEvent("userLoginStatusChanged", MainActivity.getUserLoginStatus());
                    } else {
                        m_signedInUserId = null;
                        m_isUserLoggingIn = false;
                        Log.d(TAG, "Firebase onAuthStateChanged: signed_out");
                        enqueueUserEvent("userLoginStatusChanged", MainActivity.getUserLoginStatus());
                    }
                }
            };
        }
        catch (Throwable t) {
            Log.e(TAG, "exception initializing Firebase SDK: " + t.toString(), t);
        }

        // ProviderManager is a process-wide singleton, so its listener is set and its onCreate
        // runs once per process; the listener reaches later activities through the static
        // m_activity.
        if (!ProviderManager.getInstance().isCreated()) {
            ProviderManager.getInstance().setEventListener(getProviderManagerEventListener());

            // Create Provider Manager.
            ProviderManager.getInstance().onCreate(this, "mediation-backend.example");
        }

        initializeEngageEvents(this);
    }

    @Override
    protected void onDestroy() {
        // The static store is shut down and cleared before the superclass teardown, so no stopped
        // store is left for the next activity.
        if (m_store != null)
            m_store.onDestroy();
        m_store = null;

        super.onDestroy();

        ProviderManager.getInstance().onDestroy(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Firebase calls the listener right after it is added, which republishes the login
            // status each time the activity starts.
            if (m_auth != null && m_authListener != null)
                m_auth.addAuthStateListener(m_authListener);
        } catch (Throwable t) {
            Log.e(TAG, "exception starting Firebase auth state listener: " + t.toString(), t);
        }

        if (m_store != null)
            m_store.onStart();

        ProviderManager.getInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        if (m_store != null)
            m_store.onStop();

        try {
            if (m_auth != null && m_authListener != null)
                m_auth.removeAuthStateListener(m_authListener);
        } catch (Throwable t) {
            Log.e(TAG, "exception starting Firebase auth state listener: " + t.toString(), t);
        }

        super.onStop();

        ProviderManager.getInstance().onStop(this);
    }

    @Override
    protected void onPause() {
        if (m_store != null)
            m_store.onPause();

        super.onPause();

        ProviderManager.getInstance().onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (m_store != null)
            m_store.onResume();

        ProviderManager.getInstance().onResume(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the store and to Facebook first; the Google request code is then handled
        // here.
        if (m_store != null)
            m_store.onActivityResult(requestCode,resultCode,data);

        if (m_fbCallbackManager != null)
            m_fbCallbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_GOOGLE_SIGN_IN) {
            try {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                // getResult throws ApiException when the sign-in failed or was cancelled; that is
                // only logged and no status event is sent.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                handleGoogleSignInWithAccount(account);
            } catch (Throwable t) {
                Log.e(TAG, "error in onActivityResult: " + t.toString(), t);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // ProviderManager sees the back press first; when it returns true the press is consumed
        // and the activity stays open.
        if (!ProviderManager.getInstance().onBackPressed(this))
            super.onBackPressed();
    }

    /**
     * Both consent callbacks pass straight through to ProviderManager together with this activity.
     */
    @Override
    public void onConsentNeedsToBeRequested(GDPRPreperationData gdprPreperationData) {
        ProviderManager.getInstance().onConsentNeedsToBeRequested(this, gdprPreperationData);
    }

    @Override
    public void onConsentInfoUpdate(GDPRConsentState consentState, boolean isNewState) {
        ProviderManager.getInstance().onConsentInfoUpdate(this, consentState, isNewState);
    }

    private void installCrashlytics() {
        // The static flag turns repeat calls into no-ops, even across activities in the same
        // process.
        if (m_isCrashlyticsInitialized)
            return;

        m_isCrashlyticsInitialized = true;
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        // Installs Match3Logger as the logger behind Log, so later messages are copied into the
        // Crashlytics log.
        Log.setLogger(new Match3Logger());

        Log.d(TAG, "Crashlytics initialized");
    }

    private void startFacebookUserLogin() {
        try {
            // Asks only for the public profile and e-mail read permissions.
            List<String> permissionNeeds = Arrays.asList("public_profile", "email");

            Log.d(TAG, "facebook: start login");
            // LOGGING_IN is published before the SDK dialog opens. Cancel and error clear it
            // again. Success leaves it set until the Firebase auth listener reports the signed-in
            // user, or the Firebase sign-in fails.
            m_isUserLoggingIn = true;
            enqueueUserEvent("userLoginStatusChanged", getUserLoginStatus());

            // Registered on each call, right before the log-in starts, so the callback is in place
            // when the SDK result comes back through onActivityResult.
            LoginManager.getInstance().registerCallback(m_fbCallbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            Log.d(TAG, "facebook: login successful");
                            // Success only hands the token on to Firebase; LOGGING_IN stays set
                            // until the auth listener or the Firebase failure handler clears it.
                            handleFacebookAccessToken(loginResult.getAccessToken());
                        }

                        @Override
                        public void onCancel() {
                            Log.e(TAG, "facebook: login canceled");
                            m_isUserLoggingIn = false;
                            enqueueUserEvent("userLoginStatusChanged", MainActivity.getUserLoginStatus());
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            Log.e(TAG, "facebook: login failed error");
                            m_isUserLoggingIn = false;
                            enqueueUserEvent("userLoginStatusChanged", MainActivity.getUserLoginStatus());
                        }
                    });

            LoginManager.getInstance().logInWithReadPermissions(this, permissionNeeds);
        } catch (Throwable t) {
            Log.e(TAG, "error in startFacebookUserLogin: " + t.toString(), t);
        }
    }

    private void startGoogleUserLogin() {
        try {
            // Unlike the Facebook path, no LOGGING_IN status is published; the result arrives in
            // onActivityResult under RC_GOOGLE_SIGN_IN.
            if (m_googleSignInClient != null) {
                Intent signInIntent = m_googleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);
            }
        } catch (Throwable t) {
            Log.e(TAG, "error in startGoogleUserLogin: " + t.toString(), t);
        }
    }

    private void doUserLogoutInternal() {
        try {
            if (m_auth != null) {
                Log.d(TAG, "facebook: start logout");
                // Signs out of Firebase only; the auth listener then clears the uid and publishes
                // LOGGED_OUT.
                m_auth.signOut();
            }
        } catch (Throwable t) {
            Log.e(TAG, "error in doUserLogoutInternal: " + t.toString(), t);
        }
    }

    private void handleFacebookAccessToken(AccessToken token) {
        try {
            Log.d(TAG, "handleFacebookAccessToken");
            // Firebase sign-in completes asynchronously. Success reaches the game only through the
            // auth state listener; a failure clears LOGGING_IN in this completion handler.
            AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());

            if (m_auth != null) {
                // The completion listener is bound to this activity, so Firebase drops it if the
                // activity stops before sign-in completes.
                m_auth.signInWithCredential(credential)
                        .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                Log.d(TAG, "signInWithCredential: onComplete, successful:" + task.isSuccessful());

                                if (!task.isSuccessful()) {
                                    Log.e(TAG, "signInWithCredential failed: ", task.getException());
                                    m_isUserLoggingIn = false;
                                    enqueueUserEvent("userLoginStatusChanged", MainActivity.getUserLoginStatus());
                                }
                            }
                        });
            }
        } catch (Throwable t) {
            Log.e(TAG, "error in handleFacebookAccessToken: " + t.toString(), t);
        }
    }

    private void handleGoogleSignInWithAccount(GoogleSignInAccount account) {
        try {
            Log.d(TAG, "handleGoogleSignInWithAccount");

            // Only the ID token is passed; the second argument, an access token, is null.
            AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
            if (m_auth != null) {
                m_auth.signInWithCredential(credential)
                        .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                Log.d(TAG, "signInWithCredential: onComplete, successful:" + task.isSuccessful());
                                // A failure is only logged; success reaches the game through the
                                // auth listener.
                                if (!task.isSuccessful())
                                    Log.e(TAG, "signInWithCredential failed: ", task.getException());
                            }
                        });
            }

        } catch (Throwable t) {
            Log.e(TAG, "error in handleGoogleSignInWithAccount: " + t.toString(), t);
        }
    }

    // getAppPackageName - get the package name of the app
    public static String getAppPackageName() {
        // Returns an empty string until onCreate has run.
        if (MainActivity.m_activity != null)
            return MainActivity.m_activity.getPackageName();
        return "";
    }

    // getAppArtSetName - get the art set name (the last segment of the package name)
    public static String getAppArtSetName() {
        String packageName = getAppPackageName();

        // Example: "com.dorrelio.match3" gives "match3". A name without a period is returned
        // whole, and no activity gives "".
        int lastPeriod = packageName.lastIndexOf('.');
        if (lastPeriod >= 0)
            packageName = packageName.substring(lastPeriod + 1);

        return packageName;
    }

    public static void showLoadingIndicator() {
        // The work is posted to the UI thread, so the helper can be called from any thread, but
        // m_activity must already be set.
        MainActivity.m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.m_isLoadingSpinnerShowing)
                    return;

                Log.d(TAG, "showLoadingIndicator");

                MainActivity.m_loadingSpinnerLayout = new RelativeLayout(MainActivity.m_activity, null);

                int[] displayCutoutHeights = MainActivity.m_activity.getDisplayCutoutHeights();

                ProgressBar spinner = new ProgressBar(MainActivity.m_activity, null, android.R.attr.progressBarStyleLarge);
                spinner.setIndeterminate(true);

                ViewGroup.MarginLayoutParams spinnerParams =
                        new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The bottom margin equals the bottom cutout height, lifting the spinner clear of
                // it.
                spinnerParams.setMargins(0, 0, 0, displayCutoutHeights[1]);
                MainActivity.m_loadingSpinnerLayout.addView(spinner, spinnerParams);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Centered horizontally and pinned to the bottom of the root layout.
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

                MainActivity.m_activity.getRootLayout().addView(MainActivity.m_loadingSpinnerLayout, params);

                MainActivity.m_isLoadingSpinnerShowing = true;
            }
        });
    }

    public static void hideLoadingIndicator() {
        MainActivity.m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!MainActivity.m_isLoadingSpinnerShowing)
                    return;

                Log.d(TAG, "hideLoadingIndicator");

                MainActivity.m_isLoadingSpinnerShowing = false;

                // The layout is detached through its parent and the reference dropped, so the next
                // show builds a new one.
                if (MainActivity.m_loadingSpinnerLayout != null) {
                    ((ViewGroup) MainActivity.m_loadingSpinnerLayout.getParent()).removeView(MainActivity.m_loadingSpinnerLayout);
                    MainActivity.m_loadingSpinnerLayout = null;
                }
            }
        });
    }

    public static void removeSplashScreen() {
        // Does nothing before the first onCreate.
        if (m_activity != null)
            m_activity.removeSplashScreenInternal();
    }

    private void removeSplashScreenInternal() {
        // The flag is checked and cleared on the calling thread, so only the first call posts the
        // fade.
        if (!m_splashVisible)
            return;

        m_splashVisible = false;

        Log.d(TAG, "removeSplashScreen");

        this.runOnUiThread(new Runnable() {
            public void run() {
                // Both views are null when the splash failed to load or has already been removed.
                if (m_splashImageOuterLayout != null && m_splashImageView != null) {
                    // Fades from opaque to transparent over 250 ms; fillAfter keeps the splash
                    // invisible between the end of the fade and its removal.
                    final AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setDuration(250);
                    animation.setInterpolator(new LinearInterpolator());
                    animation.setFillAfter(true);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The removal is posted so that it runs after the animation callback
                            // returns, instead of changing the view tree inside it.
                            new Handler().post(new Runnable() {

                                public void run() {
                                    try {
                                        if (m_splashImageOuterLayout != null) {
                                            ((ViewGroup) m_splashImageOuterLayout.getParent()).removeView(m_splashImageOuterLayout);
                                            // Dropping both references makes later checks treat
                                            // the splash as gone.
                                            m_splashImageOuterLayout = null;
                                            m_splashImageView = null;
                                        }
                                    } catch (Exception e) {
                                        Log.d(TAG, "exception in removeSplashscreen: " + e.toString());
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                    });
                    m_splashImageOuterLayout.startAnimation(animation);
                }
            }
        });
    }

    public static String getPicturesPath() {
        try {
            // Public Pictures directory on shared storage; any exception gives an empty string
            // instead.
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        }
        catch (Exception e) {
            return "";
        }
    }

    public static void saveImageAsPhoto(String path) {
        if (MainActivity.m_activity != null) {
            try {
                Log.v(TAG, "save image to photo roll: " + path);

                ContentValues values = new ContentValues();
                // Title and display name are fixed, and the entry is always typed as JPEG.
                values.put(MediaStore.Images.ImageColumns.TITLE, "Match 3");
                values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "Match 3");
                values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);

                long timeMs = System.currentTimeMillis();
                values.put(MediaStore.Images.ImageColumns.DATE_ADDED, timeMs);
                values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, timeMs);

                File f = new File(path);
                File parent = f.getParentFile();
                String parentPath = parent.toString().toLowerCase();
                String parentName = parent.getName().toLowerCase();

                // The bucket id is the hash of the lower-cased parent path and the bucket name the
                // lower-cased folder name; a file in /sdcard/Pictures/Match3 gets bucket name
                // match3.
                values.put(MediaStore.Images.ImageColumns.BUCKET_ID, parentPath.hashCode());
                values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, parentName);
                // File.length gives 0 for a file that does not exist, so SIZE is 0 in that case.
                values.put(MediaStore.Images.ImageColumns.SIZE, f.length());
                // Android 10 and later refuse a caller-set file path.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q)
                    values.put(MediaStore.Images.ImageColumns.DATA, path);

                // A path without a parent directory makes parent null and throws before this
                // insert; like any failure here, it is only logged.
                MainActivity.m_activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            catch (Exception e) {
                Log.v(TAG, "exception while saving the image: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public static void quitApp() {
        Log.d(TAG, "quitApp");

        if (MainActivity.m_activity != null)
            MainActivity.m_activity.finish();
    }

    public static String getInAppMarketId() {
        // return current market
        try {
            // A null market, meaning no dorrelio.store meta-data, is reported as googleplay; with
            // no activity the result is null.
            if (m_activity != null)
                return m_activity.m_market != null ? m_activity.m_market : "googleplay";
        }
        catch (Throwable t) {
            // dummy
        }

        return null;
    }

    public static boolean supportsFullscreenCutout() {
        try {
            // Reports false before any activity exists.
            if (m_activity != null)
                return m_activity.m_supportsFullscreenCutout;
        }
        catch (Throwable t) {
            // dummy
        }

        return false;
    }

    public static boolean areInAppPurchasesInitialized() {
        // Needs both a store object and the store's own initialized state.
        return m_store != null && m_store.isInitialized();
    }

    public static boolean hasInAppPurchases() {
        return m_store != null && m_store.isEnabled();
    }

    /**
     * Returns false without a store; otherwise the store's own result is passed back.
     */
    public static boolean requestInAppPurchaseInfo(String storeId) {
        Log.d(TAG, "requestInAppPurchaseInfo: " + storeId);
        if (m_store != null)
            return m_store.requestStoreProductInfo(storeId);
        return false;
    }

    public static String getInAppPurchasePrice(String storeId) {
        // Gives an empty string when there is no store.
        if (m_store != null)
            return m_store.getStoreProductPrice(storeId);
        return "";
    }

    public static boolean doInAppPurchase(String storeId) {
        Log.d(TAG, "doInAppPurchase: " + storeId);
        if (m_store != null)
            return m_store.purchaseStoreProduct(storeId);
        return false;
    }

    public static boolean hasInAppSubscriptions() {
        return m_store != null && m_store.areSubscriptionsSupported();
    }

    public static boolean doInAppSubscription(String storeId) {
        Log.d(TAG, "doInAppSubscription: " + storeId);
        if (m_store != null)
            return m_store.subscribeToStoreProduct(storeId);
        return false;
    }

    public static void logLevelStart(final String levelIndex, final String levelId) {
        try {
            Log.d(TAG, "start level " + levelIndex + " " + levelId);
        }
        catch (Throwable t) {
            Log.e(TAG, "error in logLevelStart: " + t.toString(), t);
        }
    }

    public static void logLevelEnd(final String levelIndex, final String levelId, final int score, final boolean success) {
        try {
            // The score appears in the log only for a success; a failure is logged as abandoned.
            String outcome = success ? "completed" : "abandoned";

            if (success)
                Log.d(TAG, outcome + " level " + levelIndex + " (" + levelId + "), score: " + score);
            else
                Log.d(TAG, outcome + " level " + levelIndex + " (" + levelId + ")");

            if (success) {
                // Example: success on level index 3 passes level_completed_3 to postEngageEvent.
                postEngageEvent("level_completed_" + levelIndex);
            }
        }
        catch (Throwable t) {
            Log.e(TAG, "error in logLevelEnd: " + t.toString(), t);
        }
    }

    public static void logPurchase(final String storeId) {
        try {
            // Without a store there is no price data, so nothing is reported.
            if (m_store == null)
                return;

            String currencyCode = m_store.getStoreProductPriceCurrencyCode(storeId);
            long priceMicros = m_store.getStoreProductPriceAmountMicros(storeId);
            // A missing currency or a price of zero or less skips reporting, so free or unpriced
            // products are never sent for attribution.
            if (currencyCode == null || priceMicros <= 0)
                return;

            // Prices arrive in micros. Example: 990000 micros is 0.99 in the product's currency.
            double amount = priceMicros / 1000000.0;

            Log.d(TAG, "purchased " + storeId + " for " + currencyCode + " " + amount);

            // The event name is purchase_ followed by the store id, paired with the store's last
            // purchase token for that product.
            postEngagePurchaseEvent("purchase_" + storeId, m_store.getLastPurchaseToken(storeId));
            // Attribution receives the decimal amount, not micros.
            ProviderManager.getInstance().reportPurchaseForAttribution(m_activity, storeId, currencyCode, amount);
        }
        catch (Throwable t) {
            Log.e(TAG, "error in logPurchase: " + t.toString(), t);
        }
    }

    public static void logInterstitialAdView(final String tag) {
        try {
            // The tag argument is not part of the event name; every interstitial view posts the
            // same name.
            postEngageEvent("interstitial_ad_view");
        }
        catch (Throwable t) {
            Log.e(TAG, "error in logInterstitialAdView: " + t.toString(), t);
        }
    }

    public static void logRewardedAdView(final String tag) {
        try {
            postEngageEvent("rewarded_ad_view");
        }
        catch (Throwable t) {
            Log.e(TAG, "error in logRewardedAdView: " + t.toString(), t);
        }
    }

    public static void logWheelSpin() {
        try {
            postEngageEvent("revenue_wheel_spin");
        }
        catch (Throwable t) {
            Log.e(TAG, "error in logWheelSpin: " + t.toString(), t);
        }
    }

    public static void logGoldEarned(final int amount) {
    }

    public static void logGoldSpent(final int amount) {
    }

    public static boolean hasUserLogin() {
        // Log-in is offered only when Firebase was set up in onCreate.
        return MainActivity.m_activity != null && MainActivity.m_activity.m_auth != null;
    }

    public static boolean hasMultiLogin() {
        return MainActivity.m_activity != null && MainActivity.m_activity.m_hasMultiLogin;
    }

    public static String getUserLoginStatus() {
        // returns LOGGING_IN, LOGGED_IN or LOGGED_OUT
        if (MainActivity.m_activity != null) {
            // Example: if a Facebook log-in starts while an earlier uid is still stored, both are
            // set and LOGGING_IN wins.
            if (MainActivity.m_activity.m_isUserLoggingIn)
                return "LOGGING_IN";
            if (MainActivity.m_activity.m_signedInUserId != null)
                return "LOGGED_IN";
        }
        return "LOGGED_OUT";
    }

    public static String getSignedInUserDetails() {
        // return: JSON object of:
        // - userPhotoUrl
        // - id (when signed in)
        try {
            if (MainActivity.m_activity != null) {
                JSONObject json = new JSONObject();
                // JSONObject.put with a null value removes the name, so userPhotoUrl is left out
                // when no photo URL is known.
                json.put("userPhotoUrl", MainActivity.m_activity.m_signedInUserPhotoUrl);
                // Example when signed in: userPhotoUrl and id both present; without an activity,
                // or on an exception, the result is {}.
                if (MainActivity.m_activity.m_signedInUserId != null)
                    json.put("id", MainActivity.m_activity.m_signedInUserId);
                return json.toString();
            }
        } catch (Throwable t) {
            Log.e(TAG, "error in getSignedInUserDetails: " + t.toString(), t);
        }
        return "{}";
    }

    static void doUserLogin() {
        if (MainActivity.m_activity != null) {
            // Multi-login shows the method picker; otherwise the Facebook log-in starts directly.
            if (MainActivity.m_activity.m_hasMultiLogin)
                MainActivity.m_activity.doUserLoginInternal();
            else
                MainActivity.m_activity.startFacebookUserLogin();
        }
    }

    static void doUserLogout() {
        if (MainActivity.m_activity != null)
            MainActivity.m_activity.doUserLogoutInternal();
    }

    static void requestSignedInUserPrivateValue(final String valueTag) {
        try {
            Log.d(TAG, "requestSignedInUserPrivateValue: " + valueTag);
            // The path is users/<uid>/<art set name>/<valueTag>. With no signed-in user,
            // getCurrentUser returns null, the chained call throws, and the catch below still
            // answers with a null value.
            MainActivity.m_activity.m_database.child("users/" + MainActivity.m_activity.m_auth.getCurrentUser().getUid())
                    .child(getAppArtSetName()).child(valueTag).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // The snapshot key is the last path segment, which equals valueTag, so
                            // the event name matches the one sent on failure.
                            String key = dataSnapshot.getKey();
                            String privateData = dataSnapshot.getValue(String.class);
                            Log.d(TAG, "onDataChange: " + key);
                            MainActivity.m_activity.enqueueUserEvent("userPrivateDataChanged_" + key, privateData);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Log.d(TAG, "onCancelled for " + valueTag + ", error: " + databaseError.toString());
                            // A cancelled read, such as one the database rules deny, answers with
                            // a null value under the same event name.
                            MainActivity.m_activity.enqueueUserEvent("userPrivateDataChanged_" + valueTag, null);
                        }
                    });
        }
        catch (Throwable t) {
            Log.e(TAG, "error in requestSignedInUserPrivateValue: " + t.toString(), t);

            // The null check matters here, because a missing activity may be what raised the
            // exception.
            if (MainActivity.m_activity != null)
                MainActivity.m_activity.enqueueUserEvent("userPrivateDataChanged_" + valueTag, null);
        }
    }

    static void writeSignedInUserPrivateValue(final String key, final String value) {
        // stores the given value to the private entry of the signed-in user
        // will destroy previous content
        try {
            Log.d(TAG, "writeSignedInUserPrivateValue: " + key);
            // setValue replaces whatever is stored at users/<uid>/<art set name>/<key>. No
            // completion listener is attached, so only exceptions thrown by the call itself are
            // logged.
            m_activity.m_database.child("users/" + MainActivity.m_activity.m_auth.getCurrentUser().getUid())
                    .child(getAppArtSetName()).child(key).setValue(value);
        }
        catch (Throwable t) {
            Log.e(TAG, "error in writeSignedInUserDatabaseValue: " + t.toString(), t);
        }
    }

    static void doShare() {
        if (m_activity != null) {
            try {
                // The store page link is built from the package name; the plain-text fallback
                // embeds the same link.
                String contentUrl = "https://play.google.com/store/apps/details?id=" + m_activity.getPackageName();
                String text = "Enjoy matching tiles!\n\nGet it from " + contentUrl;

                ShareDialog shareDialog = new ShareDialog(m_activity);
                // canShow decides between the Facebook link share dialog and the system text
                // chooser.
                boolean canShare = ShareDialog.canShow(ShareLinkContent.class);

                Log.d(TAG, "doShare: canShow: " + canShare);

                if (canShare) {
                    ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(contentUrl)).build();

                    // The share callback uses the same callback manager as log-in, since its
                    // result also returns through onActivityResult.
                    shareDialog.registerCallback(
                            m_activity.m_fbCallbackManager,
                            new FacebookCallback<Sharer.Result>() {
                                @Override
                                public void onSuccess(Sharer.Result result) {
                                    Log.d(TAG, "doShare: onSuccess");

                                    try {
                                        // Success sends shareSucceeded with an empty payload;
                                        // cancel and error send nothing to the game.
                                        m_activity.enqueueUserEvent("shareSucceeded", "");
                                    } catch (Throwable t) {
                                        Log.e(TAG, "error in doShare: " + t.toString(), t);
                                    }
                                }

                                @Override
                                public void onCancel() {
                                    Log.d(TAG, "doShare: onCancel");
                                }

                                @Override
                                public void onError(FacebookException e) {
                                    Log.e(TAG, "doShare: onError: " + e.toString());
                                }
                            }
                    );
                    shareDialog.show(content);

                } else {
                    // text sharing when we can't use FB
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    // createChooser wraps the send intent, so the user picks the target app each
                    // time.
                    m_activity.startActivity(Intent.createChooser(sharingIntent, "Share..."));
                }
            }
            catch (Throwable t) {
                Log.e(TAG, "error in doShare: " + t.toString(), t);
            }
        }
    }

    public static boolean isNetworkReachable() {
        try {
            if (m_activity != null) {
                // Without an activity, or when the lookup throws, the method falls through and
                // reports the network as reachable.
                ConnectivityManager connectivityManager = (ConnectivityManager) m_activity.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                // isConnectedOrConnecting also counts a network that is still connecting.
                boolean isNetworkAvailable = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
                return isNetworkAvailable;
            }
        } catch (Throwable t) {
            Log.e(TAG, "error in isNetworkReachable: " + t.toString());
        }
        return true;
    }

    /**
     * Bottom sheet with a Facebook button and a Google button; it only reports which one was
     * tapped, leaving dismissal and the log-in itself to its listener.
     */
    public static class LogInBottomSheetDialogFragment extends BottomSheetDialogFragment {
        private LogInBottomSheetDialogFragmentListener m_listener;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // The layout and ids are looked up by name at run time, so the fragment uses whichever
            // dg_login_dialog layout the app ships; getIdentifier returns 0 when a name is
            // missing.
            int resId = getActivity().getResources().getIdentifier("dg_login_dialog", "layout", getActivity().getPackageName());
            View v = inflater.inflate(resId, container, false);
            return v;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            try {
                // If a button id is missing, findViewById returns null and the resulting exception
                // is caught and logged; a missing Facebook button therefore also leaves the Google
                // button unwired.
                int resId = getActivity().getResources().getIdentifier("dg_facebook_login_button", "id", getActivity().getPackageName());

                View facebookLoginButton = view.findViewById(resId);
                facebookLoginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The null check covers a fragment that is shown before, or without,
                        // setListener.
                        if (m_listener != null)
                            m_listener.onSignInMethodPicked(LogInBottomSheetDialogFragmentListener.Method.METHOD_FACEBOOK);
                    }
                });

                resId = getActivity().getResources().getIdentifier("dg_google_login_button", "id", getActivity().getPackageName());

                View googleLoginButton = view.findViewById(resId);
                googleLoginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (m_listener != null)
                            m_listener.onSignInMethodPicked(LogInBottomSheetDialogFragmentListener.Method.METHOD_GOOGLE);
                    }
                });
            } catch (Throwable t) {
                Log.e(TAG, "exception in onViewCreated: " + t.toString(), t);
            }
        }

        /**
         * The listener is a plain field and not part of saved state, so each new instance needs
         * its own setListener call before taps do anything.
         */
        public void setListener(LogInBottomSheetDialogFragmentListener listener) {
            m_listener = listener;
        }
    }

    /**
     * Callback from the log-in picker; Method names the two buttons.
     */
    public interface LogInBottomSheetDialogFragmentListener {
        public enum Method {
            METHOD_FACEBOOK, METHOD_GOOGLE
        }

        void onSignInMethodPicked(Method method);
    }

    // android view that stretches to fit screen space
    class StretchyImageView extends AppCompatImageView {
        /**
         * Fraction of the measured width that is kept: 1.0 keeps the full width and 0.5 halves it.
         */
        private float mWeight;

        /**
         * Every constructor starts at weight 1.0, so an image that never calls setWeight keeps the
         * full width.
         */
        public StretchyImageView(Context context) {
            super(context);
            mWeight = 1.0f;
        }

        public StretchyImageView(Context context, AttributeSet attrs) {
            super(context, attrs);
            mWeight = 1.0f;
        }

        public StretchyImageView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            mWeight = 1.0f;
        }

        // mWeight : how far along the dimension we stretch : 0.0f - 1.0f
        public void setWeight(float weight) {
            mWeight = weight;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The normal measure runs first, so getMeasuredWidth holds the parent-given width
            // before it is rescaled.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            if (getDrawable() == null) {
                return;
            }

            int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
            int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

            int drawableWidth = getDrawable().getIntrinsicWidth();
            int drawableHeight = getDrawable().getIntrinsicHeight();
            // A drawable without an intrinsic size reports -1, so non-positive sizes are clamped
            // to 1 to avoid dividing by zero.
            drawableWidth = (drawableWidth <= 0 ? 1 : drawableWidth);
            drawableHeight = (drawableHeight <= 0 ? 1 : drawableHeight);
            float imgRatio = (float) drawableWidth / drawableHeight;

            int padding_hori = getPaddingLeft() + getPaddingRight();
            int padding_vert = getPaddingTop() + getPaddingBottom();

            // Example: a measured width of 1080, weight 1.0, a 400 x 200 drawable (ratio 2.0) and
            // no padding give 1080 x 540; the height comes from the width alone, not from the
            // height spec.
            int measuredWidth = (int) (getMeasuredWidth() * mWeight);
            int measuredHeight = (int) ((measuredWidth - padding_hori) / imgRatio);
            measuredHeight += padding_vert;

            setMeasuredDimension(measuredWidth, measuredHeight);
        }
    }

    /**
     * Copies each log call to the Crashlytics custom log, prefixed with a priority letter (I, V,
     * W, D, E, or A for wtf) and the tag, then writes the same call to logcat.
     */
    public class Match3Logger implements Logger {

        @Override
        public void i(String tag, String msg) {
            FirebaseCrashlytics.getInstance().log("I/" + tag + ": " + msg);
            android.util.Log.i(tag, msg);
        }
        @Override
        public void i(String tag, String msg, Throwable t) {
            // Calls that carry a throwable append its stack trace after a newline, so the
            // Crashlytics entry holds the full trace.
            FirebaseCrashlytics.getInstance().log("I/" + tag + ": " + msg + "\n" + android.util.Log.getStackTraceString(t));
            android.util.Log.i(tag, msg, t);
        }
        @Override
        public void v(String tag, String msg) {
            FirebaseCrashlytics.getInstance().log("V/" + tag + ": " + msg);
            android.util.Log.v(tag, msg);
        }
        @Override
        public void v(String tag, String msg, Throwable t) {
            FirebaseCrashlytics.getInstance().log("V/" + tag + ": " + msg + "\n" + android.util.Log.getStackTraceString(t));
            android.util.Log.v(tag, msg, t);
        }
        @Override
        public void w(String tag, String msg) {
            FirebaseCrashlytics.getInstance().log("W/" + tag + ": " + msg);
            android.util.Log.w(tag, msg);
        }
        @Override
        public void w(String tag, Throwable t) {
            // This overload has no message, so only the stack trace follows the prefix.
            FirebaseCrashlytics.getInstance().log("W/" + tag + ": " + android.util.Log.getStackTraceString(t));
            android.util.Log.w(tag, t);
        }
        @Override
        public void w(String tag, String msg, Throwable t) {
            FirebaseCrashlytics.getInstance().log("W/" + tag + ": " + msg + "\n" + android.util.Log.getStackTraceString(t));
            android.util.Log.w(tag, msg, t);
        }
        @Override
        public void d(String tag, String msg) {
            FirebaseCrashlytics.getInstance().log("D/" + tag + ": " + msg);
            android.util.Log.d(tag, msg);
        }
        @Override
        public void d(String tag, String msg, Throwable t) {
            FirebaseCrashlytics.getInstance().log("D/" + tag + ": " + msg + "\n" + android.util.Log.getStackTraceString(t));
            android.util.Log.d(tag, msg, t);
        }
        @Override
        public void e(String tag, String msg) {
            FirebaseCrashlytics.getInstance().log("E/" + tag + ": " + msg);
            android.util.Log.e(tag, msg);
        }
        @Override
        public void e(String tag, String msg, Throwable t) {
            FirebaseCrashlytics.getInstance().log("E/" + tag + ": " + msg + "\n" + android.util.Log.getStackTraceString(t));
            android.util.Log.e(tag, msg, t);
        }
        @Override
        public void wtf(String tag, String msg) {
            FirebaseCrashlytics.getInstance().log("A/" + tag + ": " + msg);
            android.util.Log.wtf(tag, msg);
        }
        @Override
        public void wtf(String tag, Throwable t) {
            FirebaseCrashlytics.getInstance().log("A/" + tag + ": " + android.util.Log.getStackTraceString(t));
            android.util.Log.wtf(tag, t);
        }
        @Override
        public void wtf(String tag, String msg, Throwable t) {
            FirebaseCrashlytics.getInstance().log("A/" + tag + ": " + msg + "\n" + android.util.Log.getStackTraceString(t));
            android.util.Log.wtf(tag, msg, t);
        }
    }

    public static void enableLocalNotification(String tag, String text, int delayMinutes) {
        // The text is wrapped in a gift emoji on each side; for example, Your reward is ready
        // becomes 🎁 Your reward is ready 🎁.
        ProviderManager.getInstance().enableLocalNotification(m_activity, tag, "🎁 " + text + " 🎁", delayMinutes);
    }

    public static boolean isInterstitialAdReady() {
        // Reflects the last ready or unavailable event rather than asking ProviderManager at call
        // time.
        return m_isInterstitialAdReady;
    }

    public static void showInterstitialAd() {
        try {
            // Uses the default ad tag; exceptions thrown here are only logged.
            ProviderManager.getInstance().showInterstitialAd(m_activity, "default");
        } catch (Throwable t) {
            Log.e(TAG, "error in showInterstitial: " + t.toString(), t);
        }
    }

    public static boolean isRewardedAdReady() {
        return m_isRewardedAdReady;
    }

    public static void showRewardedAd() {
        try {
            ProviderManager.getInstance().showRewardedAd(m_activity, "default");
        } catch (Throwable t) {
            Log.e(TAG, "error in showInterstitial: " + t.toString(), t);
        }
    }

    public static boolean isOfferwallReady() {
        return m_isOfferwallReady;
    }

    public static void showOfferwall() {
        try {
            // The offerwall is ProviderManager's cross-promo wall; isOfferwallReady follows that
            // wall's ready and unavailable events.
            ProviderManager.getInstance().showCrossPromoWall(m_activity);
        } catch (Throwable t) {
            Log.e(TAG, "error in showInterstitial: " + t.toString(), t);
        }
    }

    public static void reportEvent(String sEvent) {
        try {
            // Events go out under the default tag.
            ProviderManager.getInstance().reportEvent(m_activity, "default", sEvent);
        } catch (Throwable t) {
            Log.e(TAG, "error in reportEvent: " + t.toString(), t);
        }
    }

    public static void reportEventWithData(String sEvent, String sData1, String sData2) {
        try {
            ProviderManager.getInstance().reportEventWithData(m_activity, "default", sEvent, sData1, sData2);
        } catch (Throwable t) {
            Log.e(TAG, "error in reportEventWithData: " + t.toString(), t);
        }
    }

    static void initializeEngageEvents(Activity context) {
    }

    static void postEngageEvent(String event) {
    }

    static void postEngagePurchaseEvent(String event, String token) {
    }

    static void reportInstallMilestone(String sEvent) {
        try {
            // Only the names 1LevelMilestone, 2LevelsMilestone and 3LevelsMilestone trigger
            // anything; each check has its own try block, so each one is handled on its own.
            if (MainActivity.m_activity != null && sEvent != null && sEvent.equals("1LevelMilestone")) {
                ProviderManager.getInstance().reportConversionEvent(MainActivity.m_activity, "default", "conversionOneLevel");
            }
        } catch (Throwable t) {
            Log.e(TAG, "error in reportInstallMilestone: " + t.toString());
        }
        try {
            if (MainActivity.m_activity != null && sEvent != null && sEvent.equals("2LevelsMilestone")) {
                ProviderManager.getInstance().reportConversionEvent(MainActivity.m_activity, "default", "conversionTwoLevels");
            }
        } catch (Throwable t) {
            Log.e(TAG, "error in reportInstallMilestone: " + t.toString());
        }
        try {
            if (MainActivity.m_activity != null && sEvent != null && sEvent.equals("3LevelsMilestone")) {
                // The three-level milestone also sends an attribution event before its conversion
                // event.
                ProviderManager.getInstance().reportEventForAttribution(MainActivity.m_activity, "3_levels_completed");
                ProviderManager.getInstance().reportConversionEvent(MainActivity.m_activity, "default", "conversionThreeLevels");
            }
        } catch (Throwable t) {
            Log.e(TAG, "error in reportInstallMilestone: " + t.toString());
        }
    }

    public static boolean isGDPRSubject() {
        try {
            // Any exception reports false, so the user is then treated as outside GDPR.
            return ProviderManager.getInstance().getIsGDPRSubject();
        } catch (Throwable t) {
            // dummy
        }
        return false;
    }

    static void showGDPRConsentDialog() {
        try {
            if (MainActivity.m_activity != null)
                ProviderManager.getInstance().showConsentDialog(MainActivity.m_activity);
        } catch (Throwable t) {
            Log.e(TAG, "error in showGDPRConsentDialog: " + t.toString(), t);
        }
    }

    static void showPrivacyPolicy() {
        try {
            if (MainActivity.m_activity != null) {
                // Opens the hosted privacy policy in whichever app handles the view intent; with
                // no such app, startActivity throws and the error is logged.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.iubenda.com/privacy-policy/POLICY_ID"));
                MainActivity.m_activity.startActivity(browserIntent);
            }
        } catch (Throwable t) {
            Log.e(TAG, "error in showPrivacyPolicy: " + t.toString(), t);
        }
    }

    private void doUserLoginInternal() {
        try {
            // log in through a native dialog that lets the user pick the log-in method
            final LogInBottomSheetDialogFragment logInBottomSheetDialogFragment = new LogInBottomSheetDialogFragment();
            // The listener dismisses the sheet first and then starts the chosen log-in.
            logInBottomSheetDialogFragment.setListener(new LogInBottomSheetDialogFragmentListener() {
                @Override
                public void onSignInMethodPicked(Method method) {
                    android.util.Log.d(TAG, "pick log-in method: " + method);
                    logInBottomSheetDialogFragment.dismiss();
                    if (method == Method.METHOD_FACEBOOK)
                        startFacebookUserLogin();
                    else if (method == Method.METHOD_GOOGLE)
                        startGoogleUserLogin();
                }
            });

            // A fragment's own tag is null before it is added, so the sheet is shown without a
            // tag.
            logInBottomSheetDialogFragment.show(getSupportFragmentManager(), logInBottomSheetDialogFragment.getTag());
        } catch (Throwable t) {
            Log.e(TAG, "exception in onLogIn: " + t.toString(), t);
        }
    }

    /**
     * Static and built once per process from onCreate. Each callback that queues an event goes
     * through the current m_activity and checks it for null first.
     */
    private static EventListener getProviderManagerEventListener() {
        return new EventListener() {

            @Override
            public void onInterstitialReady(String sAdTag) {
                Log.d(TAG, "onInterstitialReady: " + sAdTag);
                // The static flag answers isInterstitialAdReady, and the queued event tells the
                // game at once.
                m_isInterstitialAdReady = true;
                if (m_activity != null)
                    m_activity.enqueueUserEvent("providerManagerOnInterstitialReady", null);
            }

            @Override
            public void onInterstitialUnavailable(String sAdTag) {
                Log.d(TAG, "onInterstitialUnavailable: " + sAdTag);
                m_isInterstitialAdReady = false;
                if (m_activity != null)
                    m_activity.enqueueUserEvent("providerManagerOnInterstitialUnavailable", null);
            }

            @Override
            public void onInterstitialOpened(String sAdTag, String sProviderName) {
                Log.d(TAG, "onInterstitialOpened: " + sAdTag);
            }

            @Override
            public void onInterstitialClosed(String sAdTag, String sProviderName) {
                Log.d(TAG, "onInterstitialClosed: " + sAdTag);

                // Reports on served ads wait for Crashlytics, which onInitialize installs; ads
                // closed before that are not reported.
                if (m_isCrashlyticsInitialized) {
                    reportEventWithData("interstitialServed", "provider", sProviderName);
                }

                if (m_activity != null)
                    m_activity.enqueueUserEvent("providerManagerOnInterstitialClosed", null);
            }

            @Override
            public void onInterstitialFailedToFill(String sAdTag, boolean bWasConnected) {
                Log.d(TAG, "onInterstitialFailedToFill: " + sAdTag + ", network connected: " + bWasConnected);

                // Fill failures are counted only when a network connection existed at the time.
                if (m_isCrashlyticsInitialized && bWasConnected) {
                    reportEvent("interstitialFailedToFill");
                }
            }

            @Override
            public void onInterstitialFailedToShow(String sAdTag, String sProviderName) {
                Log.d(TAG, "onInterstitialFailedToShow: " + sAdTag + ", provider: " + sProviderName);

                if (m_isCrashlyticsInitialized) {
                    reportEventWithData("interstitialFailedToShow", "provider", sProviderName);
                }
            }

            @Override
            public void onRewardedAdReady(String sAdTag) {
                Log.d(TAG, "onRewardedAdReady: " + sAdTag);
                m_isRewardedAdReady = true;
                if (m_activity != null)
                    m_activity.enqueueUserEvent("providerManagerOnRewardedAdReady", null);
            }

            @Override
            public void onRewardedAdUnavailable(String sAdTag) {
                Log.d(TAG, "onRewardedAdUnavailable: " + sAdTag);
                m_isRewardedAdReady = false;
                if (m_activity != null)
                    m_activity.enqueueUserEvent("providerManagerOnRewardedAdUnavailable", null);
            }

            @Override
            public void onRewardedAdOpened(String sAdTag, String sProviderName) {
                Log.d(TAG, "onRewardedAdOpened: " + sAdTag + ", provider: " + sProviderName);
            }

            @Override
            public void onRewardedAdClosed(String sAdTag, String sProviderName, boolean bShowSucceeded) {
                Log.d(TAG, "onRewardedAdClosed: " + sAdTag + ", provider: " + sProviderName);

                if (m_isCrashlyticsInitialized) {
                    reportEventWithData("rewardedAdServed", "provider", sProviderName);
                }

                if (m_activity != null) {
                    // The game receives 1 when bShowSucceeded is true and 0 otherwise.
                    String showSucceededAsString = bShowSucceeded ? "1" : "0";
                    m_activity.enqueueUserEvent("providerManagerOnRewardedAdClosed", showSucceededAsString);
                }

                // rewarded_ad_granted is passed on only when the show succeeded.
                if (bShowSucceeded)
                    postEngageEvent("rewarded_ad_granted");
            }

            @Override
            public void onRewardedAdFailedToFill(String sAdTag, boolean bWasConnected) {
                Log.d(TAG, "onRewardedAdFailedToFill: " + sAdTag);

                if (m_isCrashlyticsInitialized) {
                    if (bWasConnected)
                        reportEvent("rewardedAdFailedToFill");
                }
            }

            @Override
            public void onRewardedAdFailedToShow(String sAdTag, String sProviderName) {
                Log.d(TAG, "onRewardedAdFailedToShow: " + sAdTag + ", provider: " + sProviderName);

                if (m_isCrashlyticsInitialized) {
                    reportEventWithData("rewardedAdFailedToShow", "provider", sProviderName);
                }
            }

            @Override
            public void onCrossPromoWallReady() {
                Log.d(TAG, "onCrossPromoWallReady");
                // Drives isOfferwallReady in the same way as the interstitial and rewarded flags.
                m_isOfferwallReady = true;
                if (m_activity != null)
                    m_activity.enqueueUserEvent("providerManagerOnCrossPromoWallReady", null);
            }

            @Override
            public void onCrossPromoWallUnavailable() {
                Log.d(TAG, "onCrossPromoWallUnavailable");
                m_isOfferwallReady = false;
                if (m_activity != null)
                    m_activity.enqueueUserEvent("providerManagerOnCrossPromoWallUnavailable", null);
            }

            @Override
            public void onCrossPromoWallOpened() {
                Log.d(TAG, "onCrossPromoWallOpened");
            }

            @Override
            public void onCrossPromoWallClosed() {
                Log.d(TAG, "onCrossPromoWallClosed");
            }

            @Override
            public void onCrossPromoWallFailedToShow() {
                Log.d(TAG, "onCrossPromoWallFailedToShow");
            }

            @Override
            public void onAppRatingAccepted() {
                Log.d(TAG, "onAppRatingAccepted");

                // Accepted and declined ratings are reported as two separate events, both only
                // after Crashlytics is installed.
                if (m_isCrashlyticsInitialized) {
                    reportEvent("appRatingAccepted");
                }
            }

            @Override
            public void onAppRatingDeclined() {
                Log.d(TAG, "onAppRatingDeclined");

                if (m_isCrashlyticsInitialized) {
                    reportEvent("appRatingDeclined");
                }
            }

            @Override
            public void onInitialize() {
                // ProviderManager signals its initialization here, which is when Crashlytics
                // collection and the Crashlytics logger are switched on and the gated reports
                // start flowing.
                Log.d(TAG, "onInitialize");

                // Initialize Crashlytics.
                if (MainActivity.m_activity != null) {
                    MainActivity.m_activity.installCrashlytics();
                }
            }

            @Override
            public void onMediationServerSuccess() {
                Log.d(TAG, "onMediationServerSuccess");
            }

            @Override
            public void onMediationServerError(String sErrorMessage) {
                Log.d(TAG, "onMediationServerError: " + sErrorMessage);

                // Mediation and cross-promo server errors are counted only after Crashlytics is
                // installed; earlier errors are only logged.
                if (m_isCrashlyticsInitialized) {
                    reportEvent("mediationServerError");
                }
            }

            @Override
            public void onCrossPromoServerSuccess() {
                Log.d(TAG, "onCrossPromoServerSuccess");
            }

            @Override
            public void onCrossPromoServerError(String sErrorMessage) {
                Log.d(TAG, "onCrossPromoServerError: " + sErrorMessage);

                if (m_isCrashlyticsInitialized) {
                    reportEvent("crossPromoServerError");
                }
            }
        };
    }
}

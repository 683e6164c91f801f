// Stand-in for the Facebook SDK's Profile (Facebook's services are not rebuilt): the profile of the
// user of the last Facebook login, made by LoginManager from the login result's user id.
package com.facebook;

import android.net.Uri;

public final class Profile {

    private static Profile m_currentProfile;

    private final String m_id;

    public Profile(String id) {
        m_id = id;
    }

    public static Profile getCurrentProfile() {
        return m_currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        m_currentProfile = profile;
    }

    public String getId() {
        return m_id;
    }

    /** The address of the user's profile picture in the given size. */
    public Uri getProfilePictureUri(int width, int height) {
        return new Uri.Builder().scheme("https").authority("graph.facebook.com")
                .appendPath(m_id).appendPath("picture")
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height)).build();
    }
}

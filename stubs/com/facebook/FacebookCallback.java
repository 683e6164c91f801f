// Stand-in for the Facebook SDK's FacebookCallback (Facebook's services are not rebuilt): the
// answer of a Facebook screen (login, share) once its result has passed the CallbackManager.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}

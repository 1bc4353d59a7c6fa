// Stand-in for Facebook Login's FacebookCallback (com.facebook): the login outcome the app
// registers for.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}

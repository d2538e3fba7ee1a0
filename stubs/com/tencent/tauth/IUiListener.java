// Stand-in for com.tencent.tauth.IUiListener (a share/sign-in SDK, not served by any registry): the
// listener a share or sign-in request reports to. Nothing in the app starts such a request.
package com.tencent.tauth;

public interface IUiListener {
    void onShareStart();

    void onShareFinish();

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}

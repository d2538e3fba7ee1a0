// Stand-in for com.zhy.http.okhttp.callback.StringCallback (okhttputils, not served by any
// registry): hears the body of a finished request, or its failure; id is the request's id (0).
package com.zhy.http.okhttp.callback;

import okhttp3.Call;

public abstract class StringCallback {
    public abstract void onResponse(String response, int id);

    public abstract void onError(Call call, Exception e, int id);
}

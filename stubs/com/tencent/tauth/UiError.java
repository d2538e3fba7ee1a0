// Stand-in for com.tencent.tauth.UiError (a share/sign-in SDK, not served by any registry): the
// failure a share or sign-in request reports.
package com.tencent.tauth;

/**
 * Unlike the SDK's UiError, this stub has no errorCode, errorMessage or errorDetail.
 */
public class UiError {
}

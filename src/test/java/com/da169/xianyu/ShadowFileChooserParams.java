package com.da169.xianyu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the part of Android's WebView provider that Robolectric lacks:
 * FileChooserParams.parseResult, doing what Android does (RESULT_OK with data gives its Uri, else null).
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {

    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
        return new Uri[]{data.getData()};
    }
}

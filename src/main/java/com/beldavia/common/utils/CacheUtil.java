/*
 * Returns the absolute path of the app's private "appcache" directory, which getDir creates if
 * absent.
 */
package com.beldavia.common.utils;

import android.content.Context;

/**
 *描述:WebView缓存目录
 */
public class CacheUtil {
    public static String getAppCacheDir(Context context) {
        return context.getDir("appcache", Context.MODE_PRIVATE).getAbsolutePath();
    }
}

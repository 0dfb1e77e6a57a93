/*
 * Lazily builds one OkHttp client under the class lock and hands every caller that same instance;
 * the context argument is never read.
 */
package com.fentario.OBSDK.HttpClient;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;

/**
 * The SDK's one OkHttp client for the whole process.
 */
public class OBHttpClient extends OkHttpClient {

    private static OBHttpClient mInstance = null;

    private OBHttpClient() {
    }

    public static synchronized OBHttpClient getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new OBHttpClient();
        }
        return mInstance;
    }
}

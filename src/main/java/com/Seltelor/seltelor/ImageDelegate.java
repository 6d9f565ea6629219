/*
 * Declares one callback, onCompleted, given a URL, its bytes and a Drawable.
 */
package com.Seltelor.seltelor;

import android.graphics.drawable.Drawable;

interface ImageDelegate {
    void onCompleted(String url, byte[] bytes, Drawable image);
}

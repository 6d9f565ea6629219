/*
 * Holds a process-wide user type index, 0 until set, and sends plain text through the system share
 * chooser.
 */
package com.Seltelor.seltelor.utilities;

import android.content.Context;
import android.content.Intent;

/**
 * @file SeltelorShare.java
 * @brief 앱의 모든 부분에서 접근할 수 있는 static subject들의 집합
 */
public class SeltelorShare {
    private static int curUserType = 0;

    public static void setUserType(int pos) {
        curUserType = pos;
    }

    public static int getUserType() {
        return curUserType;
    }

    public static void sendShareString(Context context, String subject, String content) {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
        // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context that is not an Activity.
        context.startActivity(Intent.createChooser(sharingIntent, "Share using").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}

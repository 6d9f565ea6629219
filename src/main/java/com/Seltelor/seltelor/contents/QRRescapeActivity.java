/*
 * Sends the user straight into the barcode scanner and, after a successful scan, opens the
 * logged-in user's ArtRoomActivity with type "C". The scanner receives a per-user flag read from
 * the "userPref" preferences. This activity finishes when the scan either succeeds or is
 * cancelled.
 */
package com.Seltelor.seltelor.contents;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.Seltelor.seltelor.MainApplication;
import com.Seltelor.seltelor.R;
import com.google.zxing.client.android.CaptureActivity;

public class QRRescapeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrrescape);

        SharedPreferences pref = getSharedPreferences("userPref",MODE_PRIVATE);
        // The flag is stored per user under "facebook_publish" plus the user key, and defaults to
        // 0.
        int publishStatus = pref.getInt("facebook_publish"+((MainApplication)getBaseContext().getApplicationContext()).getLoginInfo().userpk, 0);

        Intent intent = new Intent(getBaseContext(), CaptureActivity.class);
        intent.putExtra("fbPublish", publishStatus);
        intent.putExtra("state", savedInstanceState);
        // The scanner receives the publish flag and saved state; its result comes to onActivityResult.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==0){
            if (resultCode==RESULT_OK){
                MainApplication application = (MainApplication)getBaseContext().getApplicationContext();
                Intent intent = new Intent(QRRescapeActivity.this.getBaseContext(), ArtRoomActivity.class);

                try {
                    intent.putExtra("idx",application.getLoginInfo().userpk);
                    intent.putExtra("type", "C");
                }catch (Exception e){
                    e.printStackTrace();
                }

                // With FLAG_ACTIVITY_NO_HISTORY the art room leaves no back-stack entry once the
                // user moves on.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
                finish();
            } else if (resultCode==RESULT_CANCELED){
                finish();
            }
        }
    }
}

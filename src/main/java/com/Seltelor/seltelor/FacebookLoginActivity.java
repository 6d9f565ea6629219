/*
 * Signs the user in to Facebook and returns their profile to the calling activity. requestSession
 * opens a session for read with basic_info and email. statusCallback then moves through a chain:
 * it requests email if missing, then publish_actions, then fetches the user with a me request. A
 * found user ends the activity with RESULT_OK and an intent holding the id, picture address, name,
 * username and email. Login failures are retried, stored login data is cleaned up on the third
 * failure, and the fourth failure ends the activity.
 */
package com.Seltelor.seltelor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;

import java.util.Arrays;
import java.util.List;

public class FacebookLoginActivity extends Activity {


    /**
     * IMG_URL, the user id and IMG_TYPE are joined into the profile picture address returned as
     * sns_picture_src.
     */
    public static final String IMG_TYPE = "/picture?type=large";
    public static final String IMG_URL = "http://graph.facebook.com/";
    public static final int REQUEST_FACEBOOK_UID = 2;
    JSONParser parser;
    MainApplication application;
    private int retryCount=0;

    /**
     * Read permissions asked for at login; email is the one later checked to decide whether to ask
     * again.
     */
    List<String> permissions = Arrays.asList("basic_info","email");
    List<String> permissionsPublish = Arrays.asList("publish_actions");
    Session.NewPermissionsRequest newPermissionsRequest = new Session
            .NewPermissionsRequest(this, permissions);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_facebook_login);

        parser = new JSONParser(this);
        application = (MainApplication) getApplicationContext();

        // Makes the SDK log its token cache activity and include access tokens in those logs.
        Settings.addLoggingBehavior(LoggingBehavior.CACHE);
        Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);

        requestSession();
    }

    private void requestSession(){
        Session session = Session.getActiveSession();
        if (session == null) {
            session=new Session.Builder(this).build();
            Session.setActiveSession(session);
        }
        if (!session.isOpened() && !session.isClosed()) {
            System.out.println("session status 0" + session.toString());
            // If the cached token already includes email, openActiveSession reuses it instead of
            // starting a new read login.
            if(!session.getPermissions().contains("email")){
                Session.OpenRequest openRequest = new Session.OpenRequest(this);
                openRequest.setPermissions(permissions);
                openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
                openRequest.setCallback(statusCallback);
                session.openForRead(openRequest);
            }
            else{
                Session.openActiveSession(this, true, statusCallback);
            }

        } else if (session.isOpened()) {
            System.out.println("session status 1" + session.toString());
            Session.openActiveSession(this, true, statusCallback);
        } else {
            System.out.println("session status 2" + session.toString());
            Session.openActiveSession(this, true, statusCallback);
        }

    }

    final Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (session.isOpened()) {
                // Each permission request re-uses statusCallback, so the chain advances one step
                // per state change: email, then publish_actions, then the me request.
                if(!session.getPermissions().contains("email")){


                    Session.NewPermissionsRequest newPermissionsRequest = new Session
                            .NewPermissionsRequest(FacebookLoginActivity.this, permissions);
                    newPermissionsRequest.setCallback(statusCallback);
                    session.requestNewReadPermissions(newPermissionsRequest);

                }
                else if(!session.getPermissions().contains(
                        "publish_actions")){

                    Session.NewPermissionsRequest newPermissionsRequest = new Session
                            .NewPermissionsRequest(FacebookLoginActivity.this, permissionsPublish);
                    newPermissionsRequest.setCallback(statusCallback);
                    session.requestNewPublishPermissions(newPermissionsRequest);

                }
                else{
                    // The Graph API call is asynchronous; the activity stays open until
                    // onCompleted calls finish.
                    Request.newMeRequest(session, new Request.GraphUserCallback() {

                        // callback after Graph API response with user object

                        @Override

                        public void onCompleted(GraphUser user, Response response) {

                            Log.i("FacebookLogin","onCompleted");

                            if (response.getError() != null){
                                System.out.println("error: "+response.getError().getErrorMessage());
                            }
                            else System.out.println("no error");


                            // Both the result extras and the picture address need the id, so a
                            // missing id is treated the same as no user.
                            if (user != null && user.getId() != null) {

                                Intent intnt = new Intent();
                                intnt.putExtra("facebook_uid", user.getId());
                                intnt.putExtra("sns_picture_src", IMG_URL + user.getId() + IMG_TYPE);
                                intnt.putExtra("username", user.getName());
                                intnt.putExtra("screen_name", user.getUsername());
                                // The email is read from the raw JSON properties and is null if
                                // the response lacks it.
                                intnt.putExtra("email", (String) user.getProperty("email"));

                                setResult(RESULT_OK, intnt);
                                System.out.println("get user info");
                                finish();
                            }
                            else{
                                System.out.println("no user info");
                                // When no user comes back, the sign-in ends as failed (RESULT_CANCELED).
                                finish();

                            }

                        }

                    }).executeAsync();
                }


            } else {
                // Ladder keyed on retryCount after the increment: 1 retries; 2 fails both earlier
                // checks and retries through the <4 branch; 3 clears the auto-login preference,
                // ID, password, cookies and token, then retries; 4 or more finishes without a
                // result, so the caller sees RESULT_CANCELED.
                if(state.equals(SessionState.CLOSED_LOGIN_FAILED)){
                    retryCount++;
                    if(retryCount<2){
                        Log.i("FacebookLogin", "retry");
                        requestSession();
                    }
                    else if(retryCount==3 ){
                        Log.i("FacebookLogin", "delete cache");
                        SharedPreferences sp=getSharedPreferences("userPref", MODE_PRIVATE);
                        SharedPreferences.Editor ed=sp.edit();
                        try{
                            ed.putInt("AutoLogin",MainActivity.NO_AUTO_LOGIN);
                            ed.remove("ID");
                            ed.remove("Password");
                        }catch(Exception e){}
                        ed.commit();
                        CookieSyncManager.createInstance(FacebookLoginActivity.this);
                        CookieManager cookieManager=CookieManager.getInstance();
                        cookieManager.removeAllCookie();
                        FacebookLoginActivity.onClickLogout();
                        requestSession();

                    }
                    else if(retryCount<4){
                        Log.i("FacebookLogin", "retry");
                        requestSession();
                    }
                    else{
                        Log.i("FacebookLogin", "Failed");
                        finish();
                    }
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The session reads login and permission results here and then fires statusCallback.
        // Without this line, openForRead and the permission requests never complete. It relies on
        // requestSession having set an active session.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        // Stores the active session in the bundle so it can be restored when the activity is
        // recreated.
        Session.saveSession(session, outState);
    }

    //facebook logout
    public static void onClickLogout() {
        Session session = Session.getActiveSession();
        // Does nothing when there is no session or it is already closed. Otherwise
        // closeAndClearTokenInformation also deletes the cached token, so the next open needs a
        // fresh login. It is static so FacebookFeedActivity can call it as well.
        if (session != null && !session.isClosed()) {

            session.closeAndClearTokenInformation();
        }
    }
}

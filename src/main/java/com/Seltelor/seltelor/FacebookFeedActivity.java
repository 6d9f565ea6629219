/*
 * Publishes an Open Graph object to Facebook for the item described by the launching intent's
 * type, artist and idx extras. onCreate gets or builds the active Session and opens it for
 * publishing. Every session state change goes to the shared callback, which asks for
 * publish_actions if the token lacks it and calls publishStory once it is granted. Login results
 * come back through onActivityResult into the UiLifecycleHelper, which updates the session and so
 * fires the callback again. Repeated login failures are retried, and the second failure also
 * clears stored login data and cookies first.
 */
package com.Seltelor.seltelor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;
import com.facebook.widget.FacebookDialog;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class FacebookFeedActivity extends Activity {
    private static final String TAG = "FacebookFeedActivity";

    /**
     * The only permission this activity asks for, used both for opening the session and for later
     * re-authorization.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

    private UiLifecycleHelper uiHelper;
    /**
     * Counts CLOSED_LOGIN_FAILED events for this activity instance; it only ever increases, so the
     * retry ladder in the callback runs once per instance.
     */
    private int retryCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_feed);


        // Field initializers run in the constructor, so callback is already set when the helper is
        // created here.
        if (uiHelper == null) {
            uiHelper = new UiLifecycleHelper(this, callback);
            uiHelper.onCreate(savedInstanceState);
        }
        Session session = Session.getActiveSession();
        if (session == null) {
            session=new Session.Builder(this).build();
            Session.setActiveSession(session);
        }
        // A session that is neither opened nor closed is still new or holds only a cached token,
        // so it is opened directly with publish permission. SSO_WITH_FALLBACK tries the native
        // Facebook app first and then falls back to the web dialog; other states go through
        // openActiveSession with login UI allowed.
        if (!session.isOpened() && !session.isClosed()) {
            System.out.println("session status 0" + session.toString());
            Session.OpenRequest openRequest = new Session.OpenRequest(this);
            openRequest.setPermissions(PERMISSIONS);
            openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
            openRequest.setCallback(callback);
            session.openForPublish(openRequest);
        } else if (session.isOpened()) {
            Session.openActiveSession(this, true, callback);
        } else {
            Session.openActiveSession(this, true, callback);
        }

    }

    /**
     * Set to true by publishStory when it has to request publish permission before posting.
     */
    private boolean pendingPublishReauthorization = false;

    /**
     * Runs on every state change of the session opened here, including changes caused by its own
     * permission requests, so it can run several times in one login.
     */
    final Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            Log.w("Session","status changed" + state.name() + "/" + state.toString());
            if (session.isOpened()) {


                List<String> permissions = session.getPermissions();
                // The request re-uses this callback, so once permission is granted the session
                // changes state again and the else branch publishes.
                if (!permissions.contains("publish_actions")) {
                    Session.NewPermissionsRequest newPermissionsRequest = new Session
                            .NewPermissionsRequest(FacebookFeedActivity.this, PERMISSIONS);
                    newPermissionsRequest.setCallback(callback);
                    session.requestNewPublishPermissions(newPermissionsRequest);
                } else {
                    publishStory();
                }

            } else {
                // Ladder keyed on retryCount after the increment: 1 retries; 2 clears the
                // auto-login preference, ID and password, drops WebView cookies, closes the
                // Facebook session and clears its token, then retries; 3 retries; 4 or more only
                // logs.
                if(state.equals(SessionState.CLOSED_LOGIN_FAILED)){
                    retryCount++;
                    if(retryCount<2){
                        Log.i("FacebookLogin", "retry");
                        requestSession();
                    }
                    else if(retryCount==2 ){
                        Log.i("FacebookLogin", "delete cache");
                        SharedPreferences sp=getSharedPreferences("userPref", MODE_PRIVATE);
                        SharedPreferences.Editor ed=sp.edit();
                        try{
                            ed.putInt("AutoLogin",MainActivity.NO_AUTO_LOGIN);
                            ed.remove("ID");
                            ed.remove("Password");
                        }catch(Exception e){}
                        ed.commit();
                        // createInstance sets up the CookieSyncManager that older Android versions
                        // need before CookieManager can be used.
                        CookieSyncManager.createInstance(FacebookFeedActivity.this);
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
                        Log.i("FacebookLogin", "Failed1");
                    }

                }
                else{
                    Log.i("FacebookLogin", "Failed2");
                }

            }
        }
    };

    /**
     * Same branching as onCreate, except that a new session is opened for read while still asking
     * for PERMISSIONS; results again reach callback.
     */
    private void requestSession(){
        Session session = Session.getActiveSession();
        if (session == null) {
            session=new Session.Builder(this).build();
            Session.setActiveSession(session);
        }
        if (!session.isOpened() && !session.isClosed()) {
            Session.OpenRequest openRequest = new Session.OpenRequest(this);
            openRequest.setPermissions(PERMISSIONS);
            openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
            openRequest.setCallback(callback);
            session.openForRead(openRequest);
        } else if (session.isOpened()) {
            Session.openActiveSession(this, true, callback);
        } else {
            Session.openActiveSession(this,true,callback);
        }

    }

    private void publishStory() {
        Session session = Session.getActiveSession();
        System.out.println("publishStory");
        if (session != null){
            System.out.println("1");
            // Check for publish permissions
            List<String> permissions = session.getPermissions();
            // Without every permission in PERMISSIONS it requests them and returns without
            // posting.
            if (!isSubsetOf(PERMISSIONS, permissions)) {
                pendingPublishReauthorization = true;
                Session.NewPermissionsRequest newPermissionsRequest = new Session
                        .NewPermissionsRequest(this, PERMISSIONS);
                session.requestNewPublishPermissions(newPermissionsRequest);
                return;
            }else{

                // The launching intent must carry extras, because bndl is used without a null
                // check.
                Bundle bndl = getIntent().getExtras();

                String type = bndl.getString("type");
                String artist= bndl.getString("artist");
                String idx= bndl.getString("idx");

                String defpath  = MainApplication.defaultURL;
                // For example, type "event" and idx "7" give defaultURL + "event/detail.do?idx=7".
                String target = defpath + type + "/detail.do?idx="+idx;

                RequestBatch requestBatch = new RequestBatch();

                // createForPost builds an object flagged to be created on the server; the custom
                // sub_description property goes into its data.
                OpenGraphObject object = OpenGraphObject.Factory.createForPost("event");
                String imgurl = "https://furious-mist-4378.herokuapp.com/books/a_game_of_thrones.png";
                object.setImageUrls(Arrays.asList(imgurl));
                object.setTitle("A Game of Thrones");
                object.setUrl(target);
                object.setDescription("In the frozen wastes to the north of Winterfell, sinister and supernatural forces are mustering.");
                object.getData().setProperty("sub_description", "0-553-57340-3");

                // The second object takes its url straight from the artist extra, not from a built
                // address.
                OpenGraphObject object2 = OpenGraphObject.Factory.createForPost("artist");
                imgurl = "https://furious-mist-4378.herokuapp.com/books/a_game_of_thrones.png";
                object2.setImageUrls(Arrays.asList(imgurl));
                object2.setTitle("A Game of Thrones");
                object2.setUrl(artist);
                object2.setDescription("In the frozen wastes to the north of Winterfell, sinister and supernatural forces are mustering.");

                // Shared by both object requests; it logs only an error message and does nothing
                // on success.
                Request.Callback Callback = new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            Log.i(TAG, error.getErrorMessage());
                        }
                    }
                };
                Request objectRequest = Request.newPostOpenGraphObjectRequest(Session.getActiveSession(), object, Callback);
                // Built but never added to the batch, so it is not executed
                Request.newPostOpenGraphObjectRequest(Session.getActiveSession(), object2,Callback);

                // The entry name lets later requests in the same batch refer to this result; here
                // the batch holds this one request.
                objectRequest.setBatchEntryName("objectCreate");
                requestBatch.add(objectRequest);

                requestBatch.executeAsync();

            }
        }
    }

    /**
     * A typed view of an Open Graph object that re-declares the id and url accessors; as with
     * other GraphObject interfaces, each getter and setter maps to the JSON property of the
     * matching name.
     */
    private interface ArtistGraphObject extends OpenGraphObject {
        @Override
        public String getId();

        @Override
        public void setId(String id);

        @Override
        public String getUrl();

        @Override
        public void setUrl(String url);

    }

    /**
     * Declares the same accessors as ArtistGraphObject under a separate type.
     */
    private interface EventGraphObject extends OpenGraphObject {
        @Override
        public String getId();

        @Override
        public void setId(String id);

        @Override
        public String getUrl();

        @Override
        public void setUrl(String url);

    }

    /**
     * Declares the same accessors again under a third type.
     */
    private interface ArtworkGraphObject extends OpenGraphObject {
        @Override
        public String getId();

        @Override
        public void setId(String id);

        @Override
        public String getUrl();

        @Override
        public void setUrl(String url);

    }

    /**
     * An action whose artwork, event, subartwork, subevent and artist properties each hold one of
     * the typed objects above.
     */
    private interface RescapeAction extends OpenGraphAction {
        ArtworkGraphObject getArtwork();
        void setArtwork(ArtworkGraphObject artwork);
        EventGraphObject getEvent();
        void setEvent(EventGraphObject event);
        ArtworkGraphObject getSubartwork();
        void setSubartwork(ArtworkGraphObject artwork);
        EventGraphObject getSubevent();
        void setSubevent(EventGraphObject event);
        ArtistGraphObject getArtist();
        void setArtist(ArtistGraphObject artist);
    }

    /**
     * Handles dialog completion callbacks from the Facebook dialogs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Exceptions from the superclass handler are swallowed so the result still reaches
        // uiHelper.
        try{
            super.onActivityResult(requestCode, resultCode, data);
        }catch(Exception e){
        }
        if (uiHelper != null) {
            // uiHelper hands the result to the active session, which completes a pending login or
            // permission request and fires callback; a result for a Facebook dialog ends this
            // activity on both error and completion.
            uiHelper.onActivityResult(requestCode, resultCode, data,
                    new FacebookDialog.Callback() {

                        @Override
                        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                            Log.e("Activity", String.format("Error: %s", error.toString()));
                            finish();
                        }

                        @Override
                        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                            finish();
                        }
                    });

        }
    }


    /**
     * Each element of subset is checked with contains. An empty subset gives true; for example,
     * ["publish_actions"] against ["email","publish_actions"] is true, and against ["email"] it is
     * false.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the helper save the session so it survives the activity being recreated.
        if (uiHelper != null) {
            uiHelper.onSaveInstanceState(outState);
        }
    }
}

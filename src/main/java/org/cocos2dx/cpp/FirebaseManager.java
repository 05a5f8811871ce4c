/*
 * Signs the user in with a Google account and then Firebase, reporting to native code through
 * three native callbacks. setActicity must run first: it builds a sign-in client that requests an
 * ID token for the given client ID, gets FirebaseAuth and calls prepared. google_login launches
 * the sign-in activity; the host activity passes its result to onActivityResultCallback, which
 * hands the ID token to firebaseAuthWithGoogle, ending in onLoginSuccess or onLoginFailed.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

public class FirebaseManager {
    private static FirebaseManager manager = null;
    private static final String TAG = "FirebaseManager";

    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code for the sign-in activity; onActivityResultCallback does not check it, so the
     * caller must route only this request code there.
     */
    public static final int RC_SIGN_IN = 9001;
    private FirebaseAuth mAuth;

    private Activity activity = null;
    private boolean initOK = false;

    /**
     * Lazily creates a single shared instance on first call.
     */
    public static FirebaseManager getInstance() {
        if (manager == null) {
            manager = new FirebaseManager();
        }
        return manager;
    }

    private native static void prepared();
    private native static void onLoginFailed(String info);
    private native static void onLoginSuccess(String name,String email,String uid);

    /**
     * A null user is only logged, so native receives no callback in that case.
     */
    private void updateUI(FirebaseUser currentUser) {
        if (currentUser != null) {
            Log.d(TAG,"updateUI");
            String name = currentUser.getDisplayName();
            String email = currentUser.getEmail();
            String uid = currentUser.getUid();

            onLoginSuccess(name, email, uid);
        }
        else {
            Log.e(TAG,"user == null");
        }
    }

    /**
     * Restores an existing Firebase session without UI; when no user is signed in, native gets no
     * callback.
     */
    public void checkFirebaseUserAuth() {
        // Check if user is signed in (non-null) and update UI accordingly.
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser != null) {
            //auth success
            updateUI(currentUser);
        }
    }

    public void firebaseAuthWithGoogle(String idToken) {
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        // The completion listener is registered against the activity, so its delivery follows that
        // activity's lifecycle.
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d(TAG, "signInWithCredential:success");
                            FirebaseUser user = mAuth.getCurrentUser();
                            updateUI(user);
                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            onLoginFailed("signInWithCredential:failure");
                        }
                    }
                });
    }

    public void google_login() {
        Log.d(TAG,"google_login");
        // Only the Firebase session is cleared here; the Google sign-in client itself is not
        // signed out.
        FirebaseAuth.getInstance().signOut();
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public void google_logout(){
        Log.d(TAG,"google_logout");
        FirebaseAuth.getInstance().signOut();
    }

    public void onActivityResultCallback(int requestCode, int resultCode, Intent data) {

        // getResult throws ApiException when sign-in failed or was cancelled; requestCode and
        // resultCode are ignored.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            // Google Sign In was successful, authenticate with Firebase
            GoogleSignInAccount account = task.getResult(ApiException.class);
            if (account != null) {
                Log.d(TAG, "firebaseAuthWithGoogle:" + account.getId());
                firebaseAuthWithGoogle(account.getIdToken());
            }
            else {
                onLoginFailed("google login failed, account == null");
            }
        } catch (ApiException e) {
            // Google Sign In failed, update UI appropriately
            Log.w(TAG, "Google sign in failed", e);
            onLoginFailed("firebaseAuthWithGoogle failed");
        }
    }

    public void setActicity(Activity appActivity,String clientId) {
        Log.d(TAG,"setActicity");
        activity = appActivity;
        // requestIdToken(clientId) is needed so the returned account carries the ID token
        // firebaseAuthWithGoogle passes to Firebase.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(clientId)
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);

        mAuth = FirebaseAuth.getInstance();
        // Called last so native learns the manager is ready only after the client and auth
        // instance exist.
        prepared();
    }
}

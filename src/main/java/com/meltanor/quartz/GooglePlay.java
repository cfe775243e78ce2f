package com.meltanor.quartz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GooglePlay {
    static final String TAG = "Google Api Quartz";

    // Request codes for how to handle `onActivityResult`.
    // Request code for sign in.
    private static final int RC_SIGN_IN = 9001;
    // Request code for the leaderboard UI.
    private static final int RC_SHOW_BOARD = 5001;
    // Request code used when starting the achievements UI.
    private static final int RC_UNUSED = 5002;

    // Actions to perform after connection is established.
    private static final int PCA_NONE = 0;
    private static final int PCA_SHOW_LEADERBOARD = 1;
    private static final int PCA_SHOW_ACHIEVEMENTS = 2;

    // Client used to sign in.
    private GoogleSignInClient mGoogleSignInClient;
    // Clients used to access the APIs.
    private AchievementsClient mAchievementsClient;
    private LeaderboardsClient mLeaderboardsClient;

    // Action to perform after connected.
    private int postConnectionAction = PCA_NONE;

    class AccomplishmentsOutbox {
        long score = 0;
        boolean[] achievements = new boolean[6];
        final String fileName = "data_outbox";

        public void saveLocal() {
            // first write it to a temp file, then rename to the real
            // one so we don't clobber the existing one if we die
            // while writing it.
            String tmpFileName = "data_outbox_temp";

            DataOutputStream dos = null;
            try {
                dos = new DataOutputStream(mActivity.openFileOutput(tmpFileName,
                        Context.MODE_PRIVATE));
                dos.writeLong(score);
                for (int i = 0; i < achievements.length; i++) {
                    dos.writeBoolean(achievements[i]);
                }
                dos.close();
            } catch (IOException ex) {
                try { if (dos != null) dos.close(); } catch (IOException e) { }
                return;
            }

            GameSurfaceView.renameAppFile(mActivity, tmpFileName, fileName);
        }

        public void loadLocal() {
            DataInputStream dis = null;
            try {
                dis = new DataInputStream(mActivity.openFileInput(fileName));
                score = dis.readLong();
                for (int i=0; i<achievements.length; i++) {
                    achievements[i] = dis.readBoolean();
                }
                dis.close();
            } catch (IOException e) {
                // Nothing to load, no big deal.
                try { if (dis != null) dis.close(); } catch (IOException ex) { }
                return;
            }
        }

        public void deleteLocal(){
            mActivity.deleteFile(fileName);
        }

        private boolean isEmpty() {
            if (score > 0)
                return false;

            for (int i = 0; i < achievements.length; i++) {
                if (achievements[i])
                    return false;
            }

            return true;
        }
    };

    /**
     * The accomplishments waiting to be pushed to Google Play Games. While the
     * user is not signed in they are kept in a local file; once signed in,
     * pending changes are pushed to the server and the outbox is cleared.
     */
    AccomplishmentsOutbox outbox = new AccomplishmentsOutbox();

    private static GooglePlay mGooglePlay = null;
    static GooglePlay instance() { return mGooglePlay; }

    private Activity mActivity;

    private String LEADERBOARD_ID;

    private String[] ACHIEVEMENTS_ID;

    private void initIDs() {
        LEADERBOARD_ID = mActivity.getString(R.string.leaderboard_high_score);

        ACHIEVEMENTS_ID = new String[6];

        ACHIEVEMENTS_ID[0] = mActivity.getString(R.string.achievement_pathfinder_of_the_pyramids);
        ACHIEVEMENTS_ID[1] = mActivity.getString(R.string.achievement_explorer_of_the_pyramids);
        ACHIEVEMENTS_ID[2] = mActivity.getString(R.string.achievement_pathfinder_of_the_great_pyramids);
        ACHIEVEMENTS_ID[3] = mActivity.getString(R.string.achievement_explorer_of_the_great_pyramids);
        ACHIEVEMENTS_ID[4] = mActivity.getString(R.string.achievement_pathfinder_of_the_sphinx);
        ACHIEVEMENTS_ID[5] = mActivity.getString(R.string.achievement_explorer_of_the_sphinx);
    }

    public GooglePlay(Activity activity) {
        mGooglePlay = this;
        mActivity = activity;

        initIDs();

        outbox.loadLocal();

        // Create the client used to sign in to Google services.
        mGoogleSignInClient = GoogleSignIn.getClient(mActivity,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build());
}

    private void signInSilently() {
        Log.d(TAG, "signInSilently()");

        mGoogleSignInClient.silentSignIn().addOnCompleteListener(mActivity,
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "signInSilently(): success");
                            onConnected(task.getResult());
                        } else {
                            Log.d(TAG, "signInSilently(): failure", task.getException());
                            onDisconnected();
                        }
                    }
                });
    }

    private void startSignInIntent() {
        mActivity.startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
    }

    /**
     * Called when we are connected to the Google APIs.
     */
    private void onConnected(GoogleSignInAccount googleSignInAccount) {
        Log.d(TAG, "onConnected(): connected to Google APIs");

        mAchievementsClient = Games.getAchievementsClient(mActivity, googleSignInAccount);
        mLeaderboardsClient = Games.getLeaderboardsClient(mActivity, googleSignInAccount);

        pushAccomplishments();

        switch (postConnectionAction) {
            case PCA_SHOW_LEADERBOARD:
                onShowLeaderboardRequested();
                break;
            case PCA_SHOW_ACHIEVEMENTS:
                onShowAchievementsRequested();
                break;
        }

        postConnectionAction = PCA_NONE;
    }

    /**
     * Called when we are disconnected from the Google APIs.
     */
    private void onDisconnected() {
        Log.d(TAG, "onDisconnected()");

        mAchievementsClient = null;
        mLeaderboardsClient = null;
    }

    /**
     * Common handler for failed tasks: logs the details together with the status code.
     */
    public void handleException(Exception e, String details) {
        String message = "handleException: " + details;
        int status = 0;

        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            status = apiException.getStatusCode();
        }

        Log.d(TAG, message + status, e);
    }

    private boolean isSignedIn() {
        return GoogleSignIn.getLastSignedInAccount(mActivity) != null;
    }

    private void signOut() {
        Log.d(TAG, "signOut()");

        if (!isSignedIn()) {
            Log.w(TAG, "signOut() called, but was not signed in!");
            return;
        }

        mGoogleSignInClient.signOut().addOnCompleteListener(mActivity,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        boolean successful = task.isSuccessful();
                        Log.d(TAG, "signOut(): " + (successful ? "success" : "failed"));

                        onDisconnected();
                    }
        });
    }

    public void onResume() {
        signInSilently();
    }

    private boolean checkConnection() {
        if (!isSignedIn() || mAchievementsClient == null) startSignInIntent();
        else return true;

        return false;
    }
    /**
     * Start achievement activity. This will check if the user is signed in, and if so,
     * it goes directly. Otherwise, it shows the sign-in screen first and THEN goes to
     * the achievements once the sign-in screen is done.
     */
    public void onShowAchievementsRequested() {
        if ( !checkConnection() )
        {
            // Sign-in may take some time, so set a flag to remind us that we have
            // to open the achievements UI once if finishes.
            postConnectionAction = PCA_SHOW_ACHIEVEMENTS;
            return;
        }

        mAchievementsClient.getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        mActivity.startActivityForResult(intent, RC_UNUSED);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        handleException(e, "achievements exception");
                    }
                });
    }

    /**
     * Start leaderboard activity. This will check if the user is signed in, and if so,
     * it goes directly. Otherwise, it shows the sign-in screen first and THEN goes to
     * the leaderboard once the sign-in screen is done.
     */
    public void onShowLeaderboardRequested() {
        if ( !checkConnection() )
        {
            // Sign-in may take some time, so set a flag to remind us that we have
            // to open the leaderboard UI once if finishes.
            postConnectionAction = PCA_SHOW_LEADERBOARD;
            return;
        }
        // Show all leaderboard in a list view.
        mLeaderboardsClient.getAllLeaderboardsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent)
                    {
                        mActivity.startActivityForResult(intent, RC_SHOW_BOARD);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        handleException(e, "leaderboards_exception");
                    }
                });
    }

    /**
     * Records the player's score in the outbox and pushes it if possible. If not signed in,
     * the change stays in the "outbox" so it can be synced to Google Play Games later.
     *
     * @param score The score to submit
     */
    public void onAddScores(long score){
        outbox.score = score;
        pushAccomplishments();
    }

    public void onAddAchievement(int i) {
        outbox.achievements[i] = true;
        pushAccomplishments();
    }

    /**
     * Update the leaderboard and achievement information on Google Play Games using current status,
     * if possible. This will check if we are signed in. If not, it will record the changes in the
     * "outbox" so they can be recorded later (synced to Google Play Games when the user connects
     * for the first time, or if the user gets disconnected and we have unsaved changes).
     */
    public void pushAccomplishments() {
        if (outbox.isEmpty())
            return;

        if (!isSignedIn() || mAchievementsClient == null) {
            outbox.saveLocal();
            return;
        }

        for ( int i = 0; i < outbox.achievements.length; i++ ) {
            if ( outbox.achievements[i] ) {
                mAchievementsClient.unlock(ACHIEVEMENTS_ID[i]);
                outbox.achievements[i] = false;
            }
        }

        if ( outbox.score > 0 ) {
            mLeaderboardsClient.submitScore(LEADERBOARD_ID, outbox.score);
            outbox.score = 0;
        }

        outbox.deleteLocal();
    }

    /**
     * Handles the results of the sign-in and leaderboard activities.
     */
    public boolean onActivityResult(int requestCode, int responseCode, Intent intent) {
        switch (requestCode) {
            case RC_SIGN_IN:
                Task<GoogleSignInAccount> task =
                        GoogleSignIn.getSignedInAccountFromIntent(intent);

                try {
                    onConnected(task.getResult(ApiException.class));
                } catch (ApiException ex) {
                    String message = ex.getMessage();
                    if (message == null || message.isEmpty())
                        message = "signin_other_error";

                    onDisconnected();
                    handleException(ex, message);
                }

                return true;

            case RC_SHOW_BOARD:
                // Explicitly sign out.
                if ( isSignedIn() && responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED )
                    signOut();
                return true;
        }

        return false;
    }
}

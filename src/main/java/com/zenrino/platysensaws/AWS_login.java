/*
 * Checks a user's password against the row loaded by ID from a DynamoDB user table and reports the
 * outcome by broadcast. Callers set the ID with setUserData and then call executedb with the
 * password. The db task loads the row off the main thread and, on a match, copies the profile and
 * linked-service tokens into fields that the getters read afterwards. Success and wrong-password
 * results go out under one action with a LOGINSTATUS extra, and lookup failures go out under
 * another with an AWSLOGINERROR extra.
 */
package com.zenrino.platysensaws;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.zenrino.platysensaws.nosql.MarlinUserTable;

public class AWS_login {
    /**
     * Extra key on the error broadcast; its value is "awsservererror", "nointernet" or
     * "nouserfound".
     */
    public static final String AWSLOGINERROR = "com.zenrino.platysensaws.AWSLOGINERROR";
    /**
     * Extra key on the login broadcast; its value is "loginsuccess" or "incorrectpassword".
     */
    public static final String LOGINSTATUS = "com.zenrino.platysensaws.LOGINSTATUS";

    private String userName;
    private String userID;
    private String userDOB; //date of birth
    private String userGender;
    /**
     * Stays 0 until a successful login, so getUserWeight returns "0" before then.
     */
    private int userWeight;

    private String swimsmoothToken;
    private String stravaToken;
    private String trainingpeaksToken;
    private String endomondoToken;
    private String swimdotcomCreds;
    private String sporttracksToken;

    private CognitoCachingCredentialsProvider credentialsProvider;
    private Context mContext;

    public AWS_login(Context c) {
        mContext = c;

        // The identity pool is addressed in a fixed region, while the DynamoDB client below uses
        // AWSConfiguration's region.
        credentialsProvider = new CognitoCachingCredentialsProvider(
                c,
                AWSConfiguration.AMAZON_COGNITO_IDENTITY_POOL_ID,
                Regions.US_WEST_2
        );


    }

    /**
     * setUserData must come first so the task loads the right key. The fields are filled on a
     * background thread, so they should be read only after the success broadcast.
     */
    public void executedb(String password) {
        db dbtask = new db();
        dbtask.execute(password);
    }

    public void setUserData(String id) {
        userID = id;
    }

    public String getUserName () {return userName;}
    public String getUserDOB () {return userDOB;}
    public String getUserGender () {return userGender;}
    public String getUserWeight () {
        return String.valueOf(userWeight);
    }
    public String getUserID () {return userID;}

    public String getSwimSmoothToken () {return swimsmoothToken;}
    public String getStravaToken () {return stravaToken;}
    public String getTrainingPeaksToken () {return trainingpeaksToken;}
    public String getEndomondoToken () {return endomondoToken;}
    public String getSwimdotcomCreds () {return swimdotcomCreds;}
    public String getSporttracksToken () {return sporttracksToken;}

    /**
     * Inner, non-static class, so it writes the enclosing object's user fields directly.
     */
    private class db extends AsyncTask<String, Void, String> {
        private boolean password_correct = false;
        private boolean error_occured_flag = false;

        protected String doInBackground(String... params) {
            // Builds a new client and mapper on every attempt instead of using AWS_DynamoDB_Util's
            // cached ones.
            AmazonDynamoDBClient client = Region.getRegion(AWSConfiguration.AMAZON_DYNAMODB_REGION).createClient(AmazonDynamoDBClient.class, credentialsProvider, new ClientConfiguration());
            DynamoDBMapper mapper = new DynamoDBMapper(client);
            try {
                // DynamoDBMapper.load returns null when no item has this key, so getUserPassword
                // then throws NullPointerException, which becomes the "nouserfound" error; a row
                // with a null password ends the same way.
                MarlinUserTable marlinUser = mapper.load(MarlinUserTable.class, userID);
                if (marlinUser.getUserPassword().equals(params[0])) {
                    password_correct = true;
                    userName = marlinUser.getUserName();
                    userDOB = marlinUser.getUserDOB();
                    userGender = marlinUser.getUserGender();
                    userWeight = marlinUser.getUserWeight();
                    swimsmoothToken = marlinUser.getSwimSmoothToken();
                    stravaToken = marlinUser.getStravaToken();
                    trainingpeaksToken = marlinUser.getTrainingPeaksToken();
                    endomondoToken = marlinUser.getEndomondoToken();
                    swimdotcomCreds = marlinUser.getSwimdotcomCreds();
                    sporttracksToken = marlinUser.getSportTracksToken();

                }
            } catch (AmazonServiceException ase) {
                // AmazonServiceException extends AmazonClientException, so it must be caught
                // first; otherwise server rejections would be reported as "nointernet".
                Log.d("Logtag", "SE" + ase.getMessage());
                error_occured_flag = true;
                Intent intent = new Intent();
                intent.setAction("com.zenrino.marlin.AWS_login_error");
                intent.putExtra(AWSLOGINERROR, "awsservererror");
                mContext.sendBroadcast(intent);
            } catch (AmazonClientException ace) {
                Log.d("Logtag", "CE" + ace.getMessage());
                error_occured_flag = true;
                Intent intent = new Intent();
                intent.setAction("com.zenrino.marlin.AWS_login_error");
                intent.putExtra(AWSLOGINERROR, "nointernet");
                mContext.sendBroadcast(intent);
            } catch (NullPointerException npx) {
                Log.d("Logtag","No data");
                error_occured_flag = true;
                Intent intent = new Intent();
                intent.setAction("com.zenrino.marlin.AWS_login_error");
                intent.putExtra(AWSLOGINERROR, "nouserfound");
                mContext.sendBroadcast(intent);
            }
            // The return value is unused; onPostExecute decides from the two flags.
            return "TRUE";
        }

        protected void onPreExecute() {

        }

        protected void onProgressUpdate(Void... progress) {

        }

        protected void onPostExecute(String result) {
            // Sends nothing when an error occurred, because the catch block already broadcast the
            // error; with no error and no match, the outcome is a wrong password.
            if (password_correct) {
                Intent intent_password = new Intent();
                intent_password.setAction("com.zenrino.marlin.AWS_login_intent");
                intent_password.putExtra(LOGINSTATUS, "loginsuccess");
                mContext.sendBroadcast(intent_password);
            } else if (!error_occured_flag){
                Intent intent_password = new Intent();
                intent_password.setAction("com.zenrino.marlin.AWS_login_intent");
                intent_password.putExtra(LOGINSTATUS, "incorrectpassword");
                mContext.sendBroadcast(intent_password);
            }
        }
    }
}

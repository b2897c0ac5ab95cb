/*
 * Registers a new user item in the MarlinUserTable DynamoDB table on a background thread and
 * reports the result by Android broadcast. The caller stores the ID, name and password with
 * setUserData and then calls executedb; the task reads those fields when it runs, so they must be
 * set first. The task scans for the same ID and saves a new item only when none matched. Two flags
 * set in the background tell onPostExecute whether to broadcast "alreadysignedup" or "success",
 * while service and client failures send their own error broadcast from the background thread.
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
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBSaveExpression;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedList;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.ConditionalCheckFailedException;
import com.amazonaws.services.dynamodbv2.model.ExpectedAttributeValue;
import com.zenrino.platysensaws.mobile.AWSConfiguration;
import com.zenrino.platysensaws.nosql.MarlinUserTable;

public class AWS_signup  {
    /**
     * Extra key on the error broadcast; its value is "awsservererror" for a service-side failure
     * or "nointernet" for a client-side one.
     */
    public static final String AWSSIGNUPERROR = "com.zenrino.platysensaws.AWSSIGNUPERROR";
    /**
     * Extra key on the signup broadcast; its value is "alreadysignedup" or "success".
     */
    public static final String SIGNUPSTATUS = "com.zenrino.platysensaws.SIGNUPSTATUS";
    private String userID;
    private String userPassword;
    private String userName;
    private String userGender;
    private String userDOB;
    private Context  mContext;
    private CognitoCachingCredentialsProvider credentialsProvider;



    public AWS_signup(Context context) {
        super();
        mContext = context;
        credentialsProvider = new CognitoCachingCredentialsProvider(
                context ,
                AWSConfiguration.AMAZON_COGNITO_IDENTITY_POOL_ID, // Identity Pool ID
                Regions.US_WEST_2 // Region
        );
    }

    public void executedb(){
        // A fresh task is made per call because an AsyncTask instance can run only once; the
        // string argument is never read.
        new db().execute("");
    }

    public void setUserData(String ID, String name, String password) {
        userID = ID;
        userPassword = password;
        userName = name;

    }

    private class db extends AsyncTask<String, Void, String> {
        /**
         * Both flags live on the task instance: doInBackground writes them and onPostExecute,
         * which runs after it returns, reads them.
         */
        boolean already_signedup_flag = false;
        boolean error_occured_flag = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... sUrl){
            AmazonDynamoDBClient ddbClient = Region.getRegion(AWSConfiguration.AMAZON_DYNAMODB_REGION)
                    .createClient(
                            AmazonDynamoDBClient.class,
                            credentialsProvider,
                            new ClientConfiguration());

            DynamoDBMapper mapper = new DynamoDBMapper(ddbClient);
            try {
                // Look for an existing user with the same ID before creating a new one
                PaginatedList<MarlinUserTable> result = mapper.scan(MarlinUserTable.class, new DynamoDBScanExpression());
                // The scan returns every item, loaded page by page as the loop advances, and the
                // match is exact string equality; a stored item without a UserID throws here into
                // the NullPointerException catch.
                for (MarlinUserTable user : result)
                    if (user.getUserID().equals(userID)) {
                        already_signedup_flag = true;
                    }

                if(!already_signedup_flag) {
                    MarlinUserTable userdata = new MarlinUserTable();
                    userdata.setUserID(userID);
                    userdata.setUserPassword(userPassword);
                    userdata.setUserName(userName);
                    // Creation time is whole seconds since the epoch, e.g. 1700000000123 ms
                    // becomes 1700000000.
                    userdata.setUserCreationTime((System.currentTimeMillis() / 1000L));
                    // The expected entry makes the write conditional on no item with this UserID
                    // existing yet, so an ID saved by another signup after the scan is rejected
                    // with ConditionalCheckFailedException instead of overwritten.
                    mapper.save(userdata, new DynamoDBSaveExpression()
                            .withExpectedEntry("UserID", new ExpectedAttributeValue(false)));
                }

            } catch (ConditionalCheckFailedException Cf) {
                // This catch must stay above AmazonServiceException, which it extends, or a failed
                // condition would be reported as a server error.
                already_signedup_flag = true;
            } catch (AmazonServiceException Se) {
                Log.d("Logtag", "SE" + Se.getMessage());
                // Setting the error flag keeps onPostExecute from also broadcasting success.
                error_occured_flag = true;
                Intent local_intent = new Intent();
                local_intent.setAction("com.zenrino.marlin.AWS_signup_error");
                local_intent.putExtra(AWSSIGNUPERROR, "awsservererror");
                mContext.sendBroadcast(local_intent);
            } catch (AmazonClientException Ce) {
                // AmazonClientException is the parent of AmazonServiceException, so by this point
                // it covers only client-side failures, reported as "nointernet".
                Log.d("Logtag", "CE" + Ce.getMessage());
                error_occured_flag=true;
                Intent local_intent = new Intent();
                local_intent.setAction("com.zenrino.marlin.AWS_signup_error");
                local_intent.putExtra(AWSSIGNUPERROR, "nointernet");
                mContext.sendBroadcast(local_intent);
            }catch (NullPointerException e) {
                // Neither flag is set on this path, so onPostExecute still broadcasts success.
                Log.d("Logtag", "No data");
            }
            return "TRUE";
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
        }
        @Override
        protected void onPostExecute(String strUrl) {
            // Already signed up wins over the error flag; when only the error flag is set nothing
            // is sent here, since the error broadcast already went out.
            if (already_signedup_flag) {
                Intent local_intent = new Intent();
                local_intent.setAction("com.zenrino.marlin.AWS_signup_intent");
                local_intent.putExtra(SIGNUPSTATUS, "alreadysignedup");
                mContext.sendBroadcast(local_intent);
            } else {
                if(!error_occured_flag) {
                    Intent local_intent2 = new Intent();
                    local_intent2.setAction("com.zenrino.marlin.AWS_signup_intent");
                    local_intent2.putExtra(SIGNUPSTATUS, "success");
                    mContext.sendBroadcast(local_intent2);
                }

            }
        }
    }



}

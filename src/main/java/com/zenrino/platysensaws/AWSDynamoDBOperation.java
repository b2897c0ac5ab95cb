/*
 * Wraps DynamoDB save, load, delete and per-user query calls made through the default mobile
 * client's mapper. Saves, deletes and downloads run off the caller's thread, either in AsyncTask
 * subclasses or on a plain Thread, while the two getItemSync loads run on the caller's thread.
 * Outcomes reach callers through DynamoDBUploadListener or DynamoDBDownloadListener callbacks.
 * Each task instance records failure in its own flag during the background step, and its
 * completion step reads that flag to choose the success or error callback.
 */
package com.zenrino.platysensaws;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.zenrino.platysensaws.mobile.AWSMobileClient;
import com.zenrino.platysensaws.nosql.MarlinCourseTable;
import com.zenrino.platysensaws.nosql.MarlinOpenSwimTable;
import com.zenrino.platysensaws.nosql.MarlinPoolSwimTable;
import com.zenrino.platysensaws.nosql.MarlinProgramTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AWSDynamoDBOperation {

    private Context mContext;

    public AWSDynamoDBOperation(Context context){
        mContext = context;
    }

    /**
     * Fire-and-forget save: the task is built with a null listener, so the outcome only shows up
     * in the log. AsyncTask.execute has to be called from the main thread.
     */
    public void upload(Object item){
        DBUploadTask dbUploadTask = new AWSDynamoDBOperation.DBUploadTask(null);
        dbUploadTask.execute(item);
    }


    /**
     * The listener is called from onPostExecute, which AsyncTask runs on the main thread.
     */
    public void upload(Object item, DynamoDBUploadListener listener){
        DBUploadTask dbUploadTask = new AWSDynamoDBOperation.DBUploadTask(listener);
        dbUploadTask.execute(item);
    }

    /**
     * Does the same save as DBUploadTask but on a new Thread, so uploadFinish and uploadError run
     * on that background thread rather than the main thread. Callers that touch views from these
     * callbacks must post back to the UI thread themselves.
     */
    public void uploadByThread(final Object item, final DynamoDBUploadListener listener){
        Thread thread = new Thread(new Runnable() {
            String exception_message;
            // Starts at 1 and becomes 0 only after save returns without throwing. An exception
            // type not caught below ends the thread with no callback at all.
            int error_occurred_flag = 1;
            @Override
            public void run() {

                DynamoDBMapper dynamoDBMapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();

                try
                {
                    dynamoDBMapper.save(item);
                    error_occurred_flag = 0;

                    // Item saved
                } catch(AmazonServiceException ex){
                    exception_message = ex.getMessage();
                } catch(AmazonClientException amazonClientException) {
                    exception_message = amazonClientException.getMessage();
                } catch (NullPointerException e){
                    exception_message = e.toString();
                }

                if(error_occurred_flag == 0) {
                    Log.d("AWS", "uploaded to cloud successfully");
                    if(listener != null){
                        listener.uploadFinish();
                    }
                    else {
                        Log.d("AWS","UploadListener is null");
                    }

                }
                else {
                    Log.d("AWS", "failed to upload to cloud: "  + exception_message);
                    if(listener != null) {
                        listener.uploadError(exception_message);
                    }
                }
            }
        });
        thread.start();
    }



    /**
     * No listener is accepted, so a failed delete is only visible in the log.
     */
    public void delete(Object item){
        DBDeleteTask dbDeleteTask = new AWSDynamoDBOperation.DBDeleteTask();
        dbDeleteTask.execute(item);
    }

    /**
     * Blocks the calling thread for the network round trip and returns the mapper's result
     * directly. DynamoDBMapper.load returns null when no item has this hash and range key.
     */
    public <T> T getItemSync(Class<T> clazz, Object hashkey, Object rangekey){
        DynamoDBMapper dynamoDBMapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
        return (dynamoDBMapper.load(clazz, hashkey, rangekey));

    }

    /**
     * Single-key variant for tables that have only a hash key. Like the overload above, it runs on
     * the caller's thread.
     */
    public <T> T getItemSync(Class<T> clazz, Object hashkey){
        DynamoDBMapper dynamoDBMapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
        return (dynamoDBMapper.load(clazz, hashkey));

    }


    /**
     * With a null listener no task is started, because the results would have nowhere to go.
     */
    public void download(DynamoDBDownloadListener listener, String user_id, String table_name){
        if(listener != null){
            DBDownloadTask dbDownloadTask = new AWSDynamoDBOperation.DBDownloadTask(listener);
            dbDownloadTask.execute(user_id, table_name);
        }

    }

    /**
     * last_sync_time is autoboxed to a Long here and cast back to long in doInBackground. A value
     * of 0 or less behaves like the overload without a sync time.
     */
    public void download(DynamoDBDownloadListener listener, String user_id, String table_name, long last_sync_time){
        if(listener != null){
            DBDownloadTask dbDownloadTask = new AWSDynamoDBOperation.DBDownloadTask(listener);
            dbDownloadTask.execute(user_id, table_name, last_sync_time);
        }

    }

    /**
     * The error flag and query_table are written in doInBackground and read in onPostExecute.
     * AsyncTask orders these two steps, so each task instance is used for exactly one download.
     */
    private static class DBDownloadTask extends AsyncTask<Object, Void, List<Object>> {

        DynamoDBDownloadListener mListener;
        boolean error_occured_flag = false;
        String query_table;

        public DBDownloadTask(DynamoDBDownloadListener listener){
            mListener = listener;
        }

        protected List<Object> doInBackground(Object... objects) {
            // Arguments arrive in a fixed order: user ID, table name, then an optional sync time.
            // When only two are given, sync_time stays 0 and no filter is applied.
            String user_id = (String) objects[0];
            String table_name = (String) objects[1];
            long sync_time = 0;

            if(objects.length >= 3){
                sync_time = (long) objects[2];
            }

            int table_index = -1;

            // With no default client the task returns null and sets the flag. onPostExecute then
            // reports dbDownloadError without touching the null list.
            if(AWSMobileClient.defaultMobileClient() == null) {
                error_occured_flag = true;
                return null;
            }

            DynamoDBMapper dynamoDBMapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
            List query_results = new ArrayList<>();
            try {
                // A null table_name makes this string switch throw NullPointerException, which the
                // catch below turns into an error. An unknown name leaves the index at -1, so no
                // query runs and the listener gets dbDownloadFinish with a null table name and an
                // empty list.
                switch (table_name){
                    case "MARLIN_COURSE":
                        table_index = 0;
                        break;
                    case "MARLIN_OPENSWIM":
                        table_index = 1;
                        break;
                    case "MARLIN_POOLSWIM":
                        table_index = 2;
                        break;
                    case "MARLIN_TRAINING_PROG":
                        table_index = 3;
                        break;
                    default:
                        break;
                }

                switch (table_index){
                    case 0:
                        query_table = "MARLIN_COURSE";
                        MarlinCourseTable course = new MarlinCourseTable();
                        course.setUserID(user_id);
                        DynamoDBQueryExpression<MarlinCourseTable> queryExpressionC = new DynamoDBQueryExpression<MarlinCourseTable>().
                                withHashKeyValues(course);
                        // Only the hash key is set on the prototype item, so the query returns
                        // every row for this user. addAll walks the whole result here on the
                        // background thread.
                        List<MarlinCourseTable> resultC = dynamoDBMapper.query(MarlinCourseTable.class, queryExpressionC);
                        query_results.addAll(resultC);
                        break;
                    case 1:
                        query_table = "MARLIN_OPENSWIM";
                        MarlinOpenSwimTable openSwimTable = new MarlinOpenSwimTable();
                        openSwimTable.setUserID(user_id);
                        DynamoDBQueryExpression<MarlinOpenSwimTable> queryExpression = new DynamoDBQueryExpression<MarlinOpenSwimTable>().
                                withHashKeyValues(openSwimTable);
                        // Only fetch items synced or edited after the given time
                        if(sync_time > 0) {
                            // SyncTime is compared with sync_time as given, and LastEditTime with
                            // sync_time divided by 1000. For example, sync_time 5000 gives :st =
                            // 5000 and :let = 5, so a row passes if SyncTime > 5000 or
                            // LastEditTime > 5. The filter runs after the key match, so it trims
                            // the rows returned but not the rows read.
                            Map<String, AttributeValue> eav = new HashMap<String, AttributeValue>();
                            eav.put(":st", new AttributeValue().withN(String.valueOf(sync_time)));
                            eav.put(":let", new AttributeValue().withN(String.valueOf((int)(sync_time/1000))));
                            queryExpression.setFilterExpression("SyncTime > :st OR LastEditTime > :let");
                            queryExpression.setExpressionAttributeValues(eav);
                        }
                        List<MarlinOpenSwimTable> resultOW = dynamoDBMapper.query(MarlinOpenSwimTable.class, queryExpression);
                        query_results.addAll(resultOW);
                        break;
                    case 2:
                        query_table = "MARLIN_POOLSWIM";
                        MarlinPoolSwimTable poolSwimTable = new MarlinPoolSwimTable();
                        poolSwimTable.setUserID(user_id);
                        DynamoDBQueryExpression<MarlinPoolSwimTable> queryExpressionP = new DynamoDBQueryExpression<MarlinPoolSwimTable>().
                                withHashKeyValues(poolSwimTable);
                        // Same filter as the open-swim case, so pool swims use the same
                        // incremental download rule.
                        if(sync_time > 0)
                        {
                            Map<String, AttributeValue> eav = new HashMap<String, AttributeValue>();
                            eav.put(":st", new AttributeValue().withN(String.valueOf(sync_time)));
                            eav.put(":let", new AttributeValue().withN(String.valueOf((int)(sync_time/1000))));
                            queryExpressionP.setFilterExpression("SyncTime > :st OR LastEditTime > :let");
                            queryExpressionP.setExpressionAttributeValues(eav);
                        }
                        List<MarlinPoolSwimTable> resultPool = dynamoDBMapper.query(MarlinPoolSwimTable.class, queryExpressionP);
                        Log.d(AWSDynamoDBOperation.class.getSimpleName(), "pull pool swim result count" + resultPool.size());
                        query_results.addAll(resultPool);
                        break;
                    case 3:
                        query_table = "MARLIN_TRAINING_PROG";
                        MarlinProgramTable programTable = new MarlinProgramTable();
                        programTable.setUserID(user_id);
                        DynamoDBQueryExpression<MarlinProgramTable> queryExpressionT = new DynamoDBQueryExpression<MarlinProgramTable>().
                                withHashKeyValues(programTable);
                        // Training programs, like courses, ignore sync_time and always download in
                        // full.
                        List<MarlinProgramTable> resultT = dynamoDBMapper.query(MarlinProgramTable.class, queryExpressionT);
                        query_results.addAll(resultT);
                        break;
                    default:
                }

            } catch(AmazonServiceException ex){
                // Any of these three exceptions marks the whole download as failed. Rows already
                // added to query_results are then dropped, because onPostExecute only reports the
                // error.
                error_occured_flag = true;
                Log.d("AWS", ex.getErrorMessage());
            } catch(AmazonClientException amazonClientException) {
                error_occured_flag = true;
                Log.d("AWS", amazonClientException.getMessage());
            } catch (NullPointerException e){
                error_occured_flag = true;
                Log.d("AWS", e.toString());
            }
            // The list is returned even after an error; onPostExecute decides from the flag
            // whether it is used.
            return query_results;
        }

        protected void onProgressUpdate(Void... values) {

        }

        /**
         * Passes the table name along with the rows so that one listener can tell apart downloads
         * from different tables.
         */
        protected void onPostExecute(List<Object> query_results) {
            if(error_occured_flag == false)
            {
               if(mListener != null){
                    mListener.dbDownloadFinish(query_table, query_results);
                }
                Log.d("AWS", "workout summary download from cloud successfully");

            }
            else
            {
                if(mListener != null){
                    mListener.dbDownloadError("error");
                }
                Log.d("AWS", "workout summary failed to download");
            }
        }

        protected void onPreExecute() {

        }

    }

    /**
     * doInBackground returns the exception text on failure and "TRUE" on success. onPostExecute
     * only forwards the text to uploadError when the flag is set.
     */
    private static class DBUploadTask extends AsyncTask<Object, Void, String> {

        boolean error_occurred_flag = false;
        DynamoDBUploadListener mUploadListener;

        public DBUploadTask(DynamoDBUploadListener listener) { mUploadListener = listener; }

        protected String doInBackground(Object... objects) {
            DynamoDBMapper dynamoDBMapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();

            try
            {
                // Only the first argument is saved and any others are ignored. Calling execute
                // with no arguments throws an index exception, which is not caught here.
                dynamoDBMapper.save(objects[0]);

                // Item saved
            } catch(AmazonServiceException ex){
                error_occurred_flag = true;
                return ex.getMessage();
            } catch(AmazonClientException amazonClientException) {
                error_occurred_flag = true;
                return amazonClientException.getMessage();
            } catch (NullPointerException e){
                error_occurred_flag = true;
                return e.toString();
            }
            return "TRUE";
        }

        protected void onProgressUpdate(Void... values) {

        }

        protected void onPostExecute(String msg) {
            if(error_occurred_flag == false) {
                Log.d("AWS", "uploaded to cloud successfully");
                if(mUploadListener != null){
                    mUploadListener.uploadFinish();
                }
                else {
                    Log.d("AWS","UploadListener is null");
                }

            }
            else {
                Log.d("AWS", "failed to upload to cloud: "  + msg);
                if(mUploadListener != null) {
                    mUploadListener.uploadError(msg);
                }
            }
        }

        protected void onPreExecute() {

        }
    }

    /**
     * Failure is tracked only through the flag, since doInBackground returns "TRUE" either way. No
     * listener exists, so the result only reaches the log.
     */
    private static class DBDeleteTask extends AsyncTask<Object, Void, String> {

        boolean error_occurred_flag = false;

        protected String doInBackground(Object... objects) {
            DynamoDBMapper dynamoDBMapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();

            try
            {
                // DynamoDBMapper.delete finds the row from the key attributes of the given object.
                dynamoDBMapper.delete(objects[0]);
            } catch(AmazonServiceException ex){
                error_occurred_flag = true;
            } catch(AmazonClientException amazonClientException) {
                error_occurred_flag = true;
            } catch (NullPointerException e){
                error_occurred_flag = true;
            }
            return "TRUE";
        }

        protected void onProgressUpdate(Void... values) {

        }

        protected void onPostExecute(String msg) {
            if(error_occurred_flag == false) {
                Log.d("AWS", "uploaded to cloud successfully");
            }
            else {
                Log.d("AWS", "failed to upload to cloud");
            }
        }

        protected void onPreExecute() {

        }
    }

}

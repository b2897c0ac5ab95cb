/*
 * Runs workout uploads to external sports services one at a time through a single shared instance.
 * Callers queue jobs with upload. startJobIfNecessary takes the head of the list, hands its URL
 * and optional body to AWSHTTPOperation, and waits for the response. The response callback moves
 * to the UI thread, shows a success or failure dialog, notifies the job's listener, removes the
 * job and starts the next one. The running flag and the job list are the shared state that keeps
 * one request in flight, and the stored context must be an Activity because the dialogs and thread
 * hops cast it.
 */
package com.zenrino.marlin.ExtSportsApp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.zenrino.marlin.R;
import com.zenrino.platysensaws.AWSHTTPOperation;
import com.zenrino.platysensaws.nosql.AWSHTTPOperationListener;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectShareCenter {


    private static final String TAG = "ConnectShareCenter";
    /**
     * Replaced on every getInstance call, so dialogs for a job already running appear on whichever
     * Activity asked last.
     */
    private Context mContext = null;
    /**
     * True from the moment a job is handed to AWSHTTPOperation until its callback has finished, so
     * upload calls made in between only enqueue.
     */
    private boolean running = false;

    /**
     * FIFO queue. While running is true, index 0 is the job in flight, and it is removed only
     * after its callback completes.
     */
    private ArrayList<ShareJob> joblist = new ArrayList<>();

    private class ShareJob {
        private String url;
        private String providerName;
        private boolean showOKDiag;
        private boolean showErrDiag;
        private UploaderListener listener;
        private String postBody;

        /**
         * Error dialogs are always enabled; the caller chooses only the success dialog.
         */
        public ShareJob(String url, String name, boolean okDiag, String postBody, UploaderListener listener) {
            this.url = url;
            this.providerName = name;
            this.showOKDiag = okDiag;
            this.listener = listener;
            this.showErrDiag = true;
            this.postBody = postBody;
        }
    }

    private static ConnectShareCenter instance;

    /**
     * Creates the single instance on first use, then overwrites its context with the one given,
     * even when the instance already exists.
     */
    public static ConnectShareCenter getInstance(Context context) {
        if (null == instance) {
            instance = new ConnectShareCenter();
        }
        instance.mContext = context;
        return instance;
    }

    private ConnectShareCenter() {

    }

    public void upload(String url, String name, boolean okDiag, UploaderListener listener) {
        upload(url, name, okDiag, null, listener);
    }

    /**
     * postBody may be null, as the four-argument overload passes, and is forwarded to
     * AWSHTTPOperation.upload. If two calls arrive quickly, the first starts job A and the second
     * only appends B, which starts when A's callback ends.
     */
    public void upload(String url, String name, boolean okDiag, String postBody, UploaderListener listener) {
        joblist.add(new ShareJob(url, name, okDiag, postBody, listener));
        startJobIfNecessary();
    }

    private void startJobIfNecessary() {
        if (!running && joblist.size() > 0) {
            running = true;
            final ShareJob job = joblist.get(0);
            AWSHTTPOperation AWSOperation = new AWSHTTPOperation(new AWSHTTPOperationListener() {
                @Override
                public void AWSHTTPOperationListenerDone(final String response) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null response is treated as a connection failure, and its dialog
                            // is shown whatever showErrDiag holds.
                            if ( response != null ) {
                                try {
                                    JSONObject json_data = new JSONObject(response);

                                    // If "status" (or "error" below) is missing, JSONException is
                                    // thrown. It is logged and the failure dialog is shown; the
                                    // listener still runs.
                                    if (json_data.getString("status").equals("Success")) {
                                        // A "Success" status shows a dialog only when the caller
                                        // asked for one; otherwise success is silent.
                                        if (job.showOKDiag) {
                                            String title = mContext.getString(R.string.success_upload_to_s, job.providerName);
                                            String mess = mContext.getString(R.string.workout_uploaded_to_s, job.providerName);
                                            showMessage(title, mess);
                                        }
                                    } else if (job.showErrDiag) { //parsing err message
                                        String title = mContext.getString(R.string.Fail_upload_to_s, job.providerName);
                                        String error = json_data.getString("error");
                                        String mess;
                                        // Errors containing "already exist" or "duplicate" map to
                                        // a fixed localized message, so "Record already exist"
                                        // becomes the Record_already_exist string. Any other text,
                                        // such as "timeout", is shown verbatim.
                                        if (error.contains("already exist") || error.contains("duplicate")) {
                                            mess = mContext.getString(R.string.Record_already_exist);
                                        } else {
                                            mess = error;
                                        }
                                        showMessage(title, mess);
                                    }
                                } catch (JSONException e) {
                                    Log.e("JSON Parser", "Error parsing data " + e.toString());
                                    if (job.showErrDiag) {
                                        showMessage(mContext.getString(R.string.Error), mContext.getString(R.string.Fail_upload_to_s, job.providerName));
                                    }
                                }
                            }
                            else {
                                showMessage(mContext.getString(R.string.Error), mContext.getString(R.string.Cannot_connect_to_, job.providerName));
                            }

                            // Reached after every outcome (success, server error, parse error or
                            // no response), so each queued job yields one completion callback.
                            job.listener.uploaderComplete();

                            // This runs on the UI thread after this job's dialog and listener,
                            // then the next job starts.
                            joblist.remove(job);
                            running = false;
                            // Recursing here starts the next queued job; when the list is empty
                            // the call just returns and running stays false.
                            startJobIfNecessary();
                        }
                    });
                }
            }, job.providerName, job.showOKDiag);

            // The callback wraps its work in runOnUiThread, so list updates and dialogs happen on
            // the UI thread whatever thread delivers the response.
            AWSOperation.upload(job.url, job.postBody);
        }
    }


    /**
     * Posts a dialog with a single OK button to the context's UI thread; when called on the UI
     * thread, runOnUiThread runs it at once.
     */
    private void showMessage(final String ttitle, final String mess) {
        ((Activity) mContext).runOnUiThread(

                new Runnable() {
                    public void run() {
                        AlertDialog.Builder builder;
                        // On Lollipop and later the Material alert theme is set explicitly; older
                        // versions use the default dialog theme.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert);
                        } else {
                            builder = new AlertDialog.Builder(mContext);
                        }

                        builder
                                .setTitle(ttitle)
                                .setMessage(mess)
                                .setNeutralButton(mContext.getString(R.string.OK), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();

                    }
                }
        );
    }

}

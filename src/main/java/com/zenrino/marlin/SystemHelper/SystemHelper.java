/*
 * Static helpers for an Android app that builds and shows dialogs, formats distances and times,
 * reads streams and checks device and network state. Each dialog helper reports the button pressed
 * through one of the small callback interfaces declared here. The online helpers check
 * connectivity first and then run the caller's work through the AWS mobile client once the user is
 * signed in. uploadDeviceInfo packs a device's details and hands them to a background task. That
 * task saves them to DynamoDB and records them in the local database only when the stored copy
 * reads back the same, so later calls skip unchanged devices.
 */
package com.zenrino.marlin.SystemHelper;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobilehelper.auth.IdentityManager;
import com.amazonaws.mobilehelper.auth.StartupAuthResult;
import com.amazonaws.mobilehelper.auth.StartupAuthResultHandler;
import com.amazonaws.mobilehelper.util.ViewHelper;
import com.zenrino.marlin.DFU.DfuService;
import com.zenrino.marlin.LocalDatabaseHelper.DeviceDatabaseHelper;
import com.zenrino.marlin.Object.CustomTypes.Mutable;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.R;
import com.zenrino.platysensaws.mobile.AWSMobileClient;
import com.zenrino.platysensaws.nosql.MarlinDeviceTable;
import com.zenrino.platysensmarlin.Marlin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.nordicsemi.android.dfu.DfuServiceInitiator;

/**
 * Has no fields, so no state is shared between calls; every member is static.
 */
public class SystemHelper {


    /**
     * Shows an indeterminate horizontal progress bar under a message and returns the showing
     * dialog, so the caller can dismiss it. The caller can also reach the bar and the text through
     * the R.id.progressBar and R.id.textView ids.
     */
    public static AlertDialog showProgressDialog(Context context, String message, boolean set_cancelable){
        // A raw pixel value, used as padding on all four sides of the layout and to the right of
        // the progress bar.
        int dp5 = 30;
        LinearLayout dialogLayout = new LinearLayout(context);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.setPadding(dp5,dp5,dp5,dp5);
        dialogLayout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        dialogLayout.setLayoutParams(lp);

        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setId(R.id.progressBar);
        progressBar.setIndeterminate(true);
        progressBar.setPadding(0, 0, dp5, 0);
        progressBar.setLayoutParams(lp);

        // A fresh params object for the text view, since the first one is already attached to the
        // layout and the progress bar.
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        TextView tvText = new TextView(context);
        tvText.setId(R.id.textView);
        tvText.setText(message);
        tvText.setTextColor(Color.parseColor("#000000"));
        tvText.setTextSize(20);
        tvText.setLayoutParams(lp);
        // Added before the progress bar, so the message sits above it in the vertical layout.
        dialogLayout.addView(tvText);
        dialogLayout.addView(progressBar);


        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(set_cancelable);
        builder.setView(dialogLayout);
        AlertDialog dialog = builder.create();
        dialog.show();

        // Resized after show(), so wrap-content replaces the dialog window's default width and the
        // dialog shrinks to fit its content.
        Window concreteWindow = dialog.getWindow();
        if (concreteWindow != null) {
            WindowManager.LayoutParams newWindowParams = new WindowManager.LayoutParams();
            newWindowParams.copyFrom(concreteWindow.getAttributes());
            newWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            newWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            concreteWindow.setAttributes(newWindowParams);
        }

        return dialog;
    }

    /**
     * Starts a firmware update of the device at the device's address using the zip at filepath.
     * The Nordic library runs the update inside DfuService, so this method returns before the
     * update is done.
     */
    public static void startDfu(Marlin mMarlin, Context context, String filepath){
        final DfuServiceInitiator starter = new DfuServiceInitiator(mMarlin.getAddress())
                .setDeviceName(mMarlin.getName())
                .setPacketsReceiptNotificationsEnabled(true)
                .setKeepBond(true);
        // Lets the library enter the bootloader through the buttonless secure DFU service, in
        // addition to the options set in the chain above.
        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

        starter.setNumberOfRetries(5);
        starter.setZip(filepath);
        starter.start(context, DfuService.class);
    }

    /**
     * Returns the locale's short date format with its year removed.
     */
    public static DateFormat getShortDateInstanceWithoutYears(Locale locale){

        // dynamically find short style and no year symbol
        SimpleDateFormat df = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, locale);

        String symbols = df.toPattern();
        // Drops each run of 'y' together with the non-letter separators around it, so "M/d/yy"
        // becomes "M/d" and "dd.MM.yy" becomes "dd.MM".
        symbols = symbols.replaceAll("[^\\p{Alpha}]*y+[^\\p{Alpha}]*", "");
        df.applyPattern(symbols);

        return df;
    }

    /**
     * Builds a form-encoded body such as "a+b=c%26d" from {"a b": "c&d"}, with pairs in the map's
     * iteration order.
     */
    public static String map2PostDataString(Map<String, String> params){

        StringBuilder result = new StringBuilder();
        boolean first = true;

        for(Map.Entry<String, String> entry : params.entrySet()){

            // The "&" goes in before each pair except the first. It is appended before encoding,
            // so if encoding throws, the separator stays without a pair after it.
            if (first)
                first = false;
            else
                result.append("&");
            try {
                String key = URLEncoder.encode(entry.getKey(), "UTF-8");
                String value = URLEncoder.encode(entry.getValue(), "UTF-8");
                result.append(key);
                result.append("=");
                result.append(value);
            }catch(Exception e){
                Log.e(SystemHelper.class.getSimpleName(), e.getMessage());
            }
        }
        return result.toString();
    }

    /**
     * A null default adapter means the device has no Bluetooth, and that counts as off.
     */
    public static boolean isBluetoothOn(){
        return BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled();
    }


    /**
     * Callback interfaces for the dialog helpers below. Each one is called from a button's click
     * listener, on the UI thread.
     */
    public static interface CompleteHandler{
        public void completed();
    }
    public static interface ConfirmHandler{
        public void confirmed(boolean is_yes);
    }

    public static interface PromptHandler{
        public void response(String text);
    }


    public static interface PickerHandler{
        public void selected(int position);
    }

    /**
     * Below one mile this shows whole yards; from 1760 yards up it shows miles plus the yards left
     * over. For example, 1800 gives mi = 1 and yd = round(1800 - 1760) = 40.
     */
    public static String distance_str_yard(Context context, double yards){
        if (yards >= 1760.){ // at least one mile
            long mi = Math.round(yards) / 1760L;
            long yd = (long) Math.round(yards - mi * 1760);

            return context.getString(R.string.distance_dmi_dyd, mi, yd);

        }else {
            return context.getString(R.string.distance_d_yard, Math.round(yards));

        }
    }
    /**
     * Strictly above 1000 m this shows kilometres with up to two decimals in the default locale,
     * so 1234.567 becomes "1.23". Otherwise it shows whole metres truncated, so 999.9 becomes 999.
     */
    public static String distance_str_meter(Context context, double d){
        if (d > 1000){
            NumberFormat formatter = NumberFormat.getInstance();
            formatter.setMinimumFractionDigits(0);
            formatter.setMaximumFractionDigits(2);
            double km = d / 1000.;
            return context.getString(R.string.distance_skm, formatter.format(km));

        }else {
            return context.getString(R.string.distance_dm, (int) d);
        }
    }

    /**
     * Formats a duration to hundredths, as seconds only below a minute, as m:ss.ss below an hour
     * and as h:mm:ss.ss above. A negative input is formatted by its absolute value and then
     * prefixed with "-".
     */
    public static String time_str_precise(Context context, double total_sec){

        // All the minute and hour arithmetic works on rounded hundredths of a second. For example,
        // 75.256 s gives 7526, which is 1 min and 15.26 s, so "1:15.26".
        long centi = Math.round(Math.abs(total_sec) * 100);
        String ret = "";
        if (Math.abs(total_sec) < 60){
            ret = context.getString(R.string.time_2fs, Math.abs(total_sec));

        }else if (Math.abs(total_sec) < 3600){
            int min = (int) (centi / 6000);
            double sec = (centi % 6000) / 100.0;

            // String.format uses the default locale, so the decimal mark follows the device's
            // language.
            ret = String.valueOf(min) + ":" + ((sec < 10) ? "0" : "") + String.format("%.2f", sec);

        }else if (Math.abs(total_sec) >= 3600){

            // For example, 3725.5 s gives centi = 372550, so hr = 1, min = 12550 / 6000 = 2 and
            // sec = 550 / 100 = 5.5, giving "1:02:05.50".
            int hr = (int) (centi / 360000);
            int min = (int) ((centi % 360000) / 6000);
            double sec = (centi % 6000) / 100.0;

            ret = String.valueOf(hr) + ":" + (min < 10 ? "0" : "") + String.valueOf(min) + ":" + ((sec < 10) ? "0" : "") + String.format("%.2f", sec);

        }

        return ((total_sec < 0) ? "-" : "") + ret;

    }

    public static void alert(Context context, String title, String message, String button_title){

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // A null listener on the neutral button just dismisses the dialog.
        builder.setNeutralButton(button_title, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same as the plain alert, but completed runs when the button is pressed. Cancelling the
     * dialog without the button does not call it.
     */
    public static void alert(Context context, String title, String message, String button_title,
                             final CompleteHandler completed){

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNeutralButton(button_title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (completed != null){
                    completed.completed();
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Calls back false for the negative button and true for the positive one. Cancelling the
     * dialog by back or an outside tap calls neither.
     */
    public static void confirm(Context context, String title, String message, String positive_title, String negative_title, final ConfirmHandler confirmed_handler){

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(negative_title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (confirmed_handler != null){
                    confirmed_handler.confirmed(false);
                }
            }
        });
        builder.setPositiveButton(positive_title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (confirmed_handler != null){
                    confirmed_handler.confirmed(true);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Overload that opens the prompt with an empty text field.
     */
    public static void prompt(Context context, String title, String message, String positive_title, String negative_title, Integer input_type,  final PromptHandler prompt_handler){

        prompt(context, title, message, positive_title, negative_title, input_type, null, prompt_handler);
    }

    /**
     * Asks for one line of text and passes the field's contents to prompt_handler only when the
     * positive button is pressed. The negative button closes the dialog without a callback.
     */
    public static void prompt(Context context, String title, String message, String positive_title, String negative_title, Integer input_type, String preset_text, final PromptHandler prompt_handler){
        final EditText edittext = new EditText(context);
        LinearLayout container = new LinearLayout(context);

        // A null input_type leaves the EditText's default input type.
        if (input_type != null){
            edittext.setInputType(input_type);
        }
        edittext.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (preset_text != null){
            edittext.setText(preset_text, TextView.BufferType.EDITABLE);
            // Puts the cursor after the preset text so that typing appends to it.
            edittext.setSelection(preset_text.length());
        }

        // Turns the one_dp dimension into a 16 dp side padding in pixels.
        int dp_16 = (int) (context.getResources().getDimension(R.dimen.one_dp) * 16); // item padding and margin = 16
        container.setPadding(dp_16, 0, dp_16, 0);
        container.addView(edittext);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setView(container);
        builder.setNegativeButton(negative_title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.setPositiveButton(positive_title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (prompt_handler != null){
                    prompt_handler.response(edittext.getText().toString());
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }


    /**
     * Shows a single-choice list and reports the chosen index only when the positive button is
     * pressed. A preselect of -1 starts with nothing checked; if the user then confirms without
     * tapping an item, the handler gets -1.
     */
    public static void picker(Context context, String title, String positive_title, String negative_title, CharSequence[] array, int preselect, final PickerHandler handler){

        // The listeners need a final reference whose content can change, so the latest tapped
        // index is held in a Mutable and read when confirming.
        final Mutable<Integer> selected = new Mutable<Integer>(preselect);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setSingleChoiceItems(array, preselect, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                selected.setValue(whichButton);
            }
        });
        builder.setNegativeButton(negative_title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.setPositiveButton(positive_title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (handler != null){
                    handler.selected(selected.getValue());
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Initializes the shared AWS mobile client if needed, so the returned default client is set up
     * before use.
     */
    public static AWSMobileClient getMobileClientForSure(Context context){

        AWSMobileClient.initializeMobileClientIfNecessary(context);
        return AWSMobileClient.defaultMobileClient();

    }
    /**
     * A missing connectivity service counts as offline. A network that is still connecting counts
     * as online.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null){
            return false;
        }
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }



    /**
     * Hides the keyboard for the view that has focus in the activity. If nothing has focus there
     * is no window token, and nothing happens.
     */
    public static void hideSoftKeyboard(Context context, Activity activity){
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = activity.getCurrentFocus();

        if (imm != null && v != null){
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
     * Decodes the whole stream with the named charset. An unknown charset name throws
     * UnsupportedEncodingException, which is an IOException.
     */
    public static String readFullyAsString(InputStream inputStream, String encoding)
            throws IOException {
        return readFully(inputStream).toString(encoding);
    }

    /**
     * Copies the stream into memory in 1024-byte chunks until read returns -1. The stream is left
     * open for the caller to close.
     */
    public static ByteArrayOutputStream readFully(InputStream inputStream)
            throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length = 0;
        while ((length = inputStream.read(buffer, 0, buffer.length)) != -1) {
            baos.write(buffer, 0, length);
        }
        return baos;
    }


    // String in/out

    public static String getStringByName(Context context, String name){
        try{

            // Every character other than letters, digits, underscore and dot becomes "_", so
            // "distance unit km" looks up distance_unit_km.
            Pattern pattern = Pattern.compile("[^\\w\\.]");
            Matcher matcher = pattern.matcher(name);
            String resName = matcher.replaceAll("_");


            // resource name must start with a letter
            if(!Character.isLetter(resName.charAt(0))){
                resName = "_" + resName;
            }

            // getIdentifier returns 0 when no such string exists. getString(0) then throws, and
            // the catch returns the input name instead.
            int resid = context.getResources().getIdentifier(resName, "string", context.getPackageName());
            return context.getString(resid);

        }catch (Exception e) {
            return name;
        }
    }

    /**
     * The lookup returns the key itself when no resource matches, so comparing against it tells a
     * miss from a hit. On a miss the raw unit is shown.
     */
    public static String getDistanceUnitLabel(Context context, String unit){
        String or = "distance unit " + unit;
        String result = getStringByName(context, or);
        return (result.equals(or)) ? unit : result;
    }


    /**
     * Overload that runs the auth task without error dialogs.
     */
    public static void doOnlineAuthTask(final Activity activity, final Context context, final DoOnlineAuthTaskHandler handler){
        doOnlineAuthTask(activity, context, handler, false);
    }

    /**
     * Runs handler.doWithOnlineAuth only once the user is online and signed in.
     * onProgressUpdate(true) is sent first, and each path then sends onProgressUpdate(false),
     * before doWithOnlineAuth where that is called. On a failed sign-in or when offline, an error
     * dialog appears only if show_alert is set.
     */
    public static void doOnlineAuthTask(final Activity activity, final Context context, final DoOnlineAuthTaskHandler handler, final boolean show_alert){
        handler.onProgressUpdate(true);

        if (isOnline(context)){

            AWSMobileClient.initializeMobileClientIfNecessary(activity);
            IdentityManager identityManager = AWSMobileClient.defaultMobileClient().getIdentityManager();

            if (identityManager.isUserSignedIn()){ // online & still have cache
                handler.onProgressUpdate(false);
                handler.doWithOnlineAuth();
            }else{ // online & clear cache
                // Sign-in completes asynchronously, so in this branch the handler is called from
                // the result callback after this method has returned.
                identityManager.doStartupAuth(activity, new StartupAuthResultHandler() {
                    @Override
                    public void onComplete(StartupAuthResult authResults) {
                        if (authResults.isUserSignedIn()){
                            handler.onProgressUpdate(false);
                            handler.doWithOnlineAuth();
                        }else {
                            if (show_alert){
                                ViewHelper.showDialog(activity, context.getString(R.string.Error), context.getString(R.string.please_log_in_again));
                            }
                            handler.onProgressUpdate(false);
                        }

                    }
                });
            }
        }else { // offline

            if (show_alert){
                ViewHelper.showDialog(activity, context.getString(R.string.Error), context.getString(R.string.Please_connect_to_the_Internet));
            }
            handler.onProgressUpdate(false);
        }

    }

    /**
     * Reads the whole stream with the default charset. readLine strips line endings and the lines
     * are joined without separators, so "a\nb" gives "ab". On an IOException the text read so far
     * is returned, and closing the reader in finally also closes the stream.
     */
    public static String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = null;

        try {
            r = new BufferedReader(new InputStreamReader(is));
            for (String line; (line = r.readLine()) != null; ) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return sb.toString();
    }


    /**
     * Rounds to whole seconds for an hour or more and for a minute or more. For example, 3725.4
     * gives "1:02:05" and 125.7 gives "2:06". Anything below 60, including negative values, is
     * passed unrounded to the time_2fs format.
     */
    public static String short_time_str(Context context, double total_sec){
        // total sec
        // 1) ss.ss
        // 2) mm:ss
        // 3) hh:mm:ss


        if (total_sec >= 3600){
            int total_sec_i = (int) Math.round(total_sec);
            String hr = String.valueOf(total_sec_i / 3600);
            int min = (total_sec_i % 3600) / 60;
            String min_str = ((min < 10) ? "0" : "") + min;
            int sec = total_sec_i % 60;
            String sec_str = ((sec < 10) ? "0" : "") + sec;

            return hr + ":" + min_str + ":" + sec_str;

        }else if (total_sec >= 60){
            int total_sec_i = (int) Math.round(total_sec);
            String min = String.valueOf(total_sec_i / 60);
            int sec = total_sec_i % 60;
            String sec_str = ((sec < 10) ? "0" : "") + sec;


            return min + ":" + sec_str;

        }else{

            return context.getString(R.string.time_2fs, total_sec);
        }
    }

    /**
     * Widens the float and uses the double version.
     */
    public static String short_time_str(Context context, float total_sec){

        return short_time_str(context, (double) total_sec);

    }

    /**
     * Always shows hours, minutes and seconds, with the hour "0" when under an hour. For example,
     * 59 gives "0:00:59", 125 gives "0:02:05" and 3725 gives "1:02:05".
     */
    public static String long_time_str(long total_sec){
        // total sec
        // 1) hh : mm : ss

        String time = "0:";

        if (total_sec >= 3600L){
            time = String.valueOf( (int) (total_sec / 3600.) ) + ":";
        }

        if (total_sec >= 60L){
            int min = (int) ((total_sec % 3600.) / 60.);
            if (min < 10){
                time += "0" + String.valueOf(min) + ":";
            }else{
                time += String.valueOf(min) + ":";
            }
        }else {
            time += "00:";
        }

        // Seconds come from the whole value modulo 60, whichever branches above ran.
        long sec = total_sec % 60L;
        if (sec < 10L){
            time += "0" + String.valueOf(sec);
        }else{
            time += String.valueOf(sec);
        }

        return time;
    }

    /**
     * Checks that the device is online, gathers the device's identity, firmware and app version,
     * and starts a background upload. It does nothing if the address is null, the packed firmware
     * version is below 1, or the local database already holds an identical record.
     */
    public static void uploadDeviceInfo(Marlin m,  Context mContext){


        UserSetting user_setting = new UserSetting(mContext);
        if (!SystemHelper.isOnline(mContext)){
            return;
        }

        // upload or update
        int FWVersion = m.getFWVersionValue();

        // Packs the firmware word into one decimal number, with the upper 16 bits as the major
        // part, bits 8 to 15 as the minor part and the low byte as the patch. For example, 66051
        // (0x00010203) gives 10000 + 200 + 3 = 10203.
        int V = FWVersion / 65536 * 10000;
        int minV = FWVersion % 65536;
        V += minV / 256 * 100;
        minV = minV % 256;
        V += minV;

        String address = m.getAddress();
        String model = "Unknown";

        String model_marlin;
        // The device variant is mapped to the model name stored remotely; any other variant is
        // kept as "Unknown".
        if ((model_marlin = m.getDeviceVariant()).equals("Marlin")){
            model = "Marlin_GPS";
        }else if(model_marlin.equals("Marlin P")) {
            model = "Marlin_P";
        }

        String userID = user_setting.getCacheUserEmail();


        int hardware_id = m.getHardwareID();
        int speech_ic = m.getSpeechCode();
        int production_number = m.getProductionNumber();
        String app_version = "AND-unknown";
        int bootloader_address = m.getBootloaderAddress();

        int oh1_id = m.getOh1id();
        try {
            // The app version becomes "AND-" plus versionName. If the package lookup fails, it
            // stays "AND-unknown".
            PackageManager manager = mContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
            if (info != null){
                String version = info.versionName;
                app_version = "AND-" + version;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final DeviceDatabaseHelper helper = new DeviceDatabaseHelper(mContext);
        if (address == null || V < 1 || helper.deviceExistAndUnchanged(address, V, model, userID, hardware_id, speech_ic, production_number, app_version, bootloader_address, oh1_id)){
           return;
        }

        Log.d( "DeviceTable", "Try upload device to AWS: " + address);

        UploadDeviceInfoTask task = new UploadDeviceInfoTask();
        // The arguments are passed as an Object array whose positions must match the casts in
        // doInBackground.
        task.execute(address, userID, V, model, helper, hardware_id, speech_ic, production_number, app_version, bootloader_address, oh1_id);
    }

    /**
     * Saves the record to DynamoDB off the main thread, then reads it back by address. It inserts
     * the record into the local database only if the stored fields match what was sent, so an
     * unconfirmed upload is tried again on the next uploadDeviceInfo call.
     */
    private static class UploadDeviceInfoTask extends AsyncTask<Object, Void, Void>{
        @Override
        protected Void doInBackground(Object... params){

            String address = (String) params[0];
            String userID = (String) params[1];
            // Integer values are boxed by execute and unboxed here by the (int) casts.
            int FWVersion = (int) params[2];
            String model = (String) params[3];
            DeviceDatabaseHelper helper = (DeviceDatabaseHelper) params[4];
            int hardware_id = (int) params[5];
            int speech_ic = (int) params[6];
            int production_number = (int) params[7];
            String app_version = (String) params[8];
            int bootloader_address = (int) params[9];
            int oh1_id = (int) params[10];

            DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();


            MarlinDeviceTable device = new MarlinDeviceTable();
            device.setDeviceID(address);
            device.setFirmware(FWVersion);
            device.setModel(model);
            device.setUserID(userID);
            device.setHardwareID(hardware_id);
            device.setSpeechIC(speech_ic);
            device.setProductionNumber(production_number);
            device.setAppVersion(app_version);
            device.setBootloaderAddress(bootloader_address);
            device.setOH1ID(oh1_id);


            try {
                mapper.save(device);
                // Reading the record back confirms what the table now holds for this device
                // address.
                MarlinDeviceTable updated = mapper.load(MarlinDeviceTable.class, address);
                if (updated.getFirmware() != FWVersion
                        || updated.getModel().equals(model) == false
                        || updated.getUserID().equals(userID) == false
                        || updated.getHardwareID() != hardware_id
                        || updated.getSpeechIC() != speech_ic
                        || updated.getProductionNumber() != production_number
                        || updated.getAppVersion().equals(app_version) == false
                        || updated.getBootloaderAddress() != bootloader_address){
                    // stored record differs from the upload, do not insert locally
                }else{
                    helper.insertDevice(address, FWVersion, model, userID, hardware_id, speech_ic, production_number, app_version, bootloader_address, oh1_id);
                }
            } catch (Exception e) {
                // Any failure, including a null result from load, ends here. The local insert is
                // then skipped, so the upload runs again next time.
                Log.e(SystemHelper.class.getSimpleName() , e.toString());
            }

            return null;
        }
    }

}

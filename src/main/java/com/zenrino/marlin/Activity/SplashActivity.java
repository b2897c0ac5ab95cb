/*
 * Runs the launch screen: it animates two logo views, then sends the user either to the main
 * screen or to sign-in. When online, it first checks for a required update, then runs the identity
 * manager's startup sign-in and loads the account row from DynamoDB on a background task. That
 * task caches the profile and returns a result code, which decides whether to show a birth-year,
 * consent or blocked-account dialog before goMain. goMain checks runtime permissions before
 * opening MainActivity. Nested tasks and helpers also serve the sign-in and sign-up screens:
 * password lookup, resending Cognito confirmation codes and email verification; mCognitoUser is
 * shared across them.
 */
package com.zenrino.marlin.Activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobilehelper.auth.IdentityManager;
import com.amazonaws.mobilehelper.auth.IdentityProvider;
import com.amazonaws.mobilehelper.auth.signin.CognitoUserPoolsSignInProvider;
import com.amazonaws.mobilehelper.auth.signin.SignInActivity;
import com.amazonaws.mobilehelper.auth.signin.SignInManager;
import com.amazonaws.mobilehelper.auth.signin.userpools.ParentalConsentActivity;
import com.amazonaws.mobilehelper.auth.signin.userpools.SignUpConfirmActivity;
import com.amazonaws.mobilehelper.auth.signin.userpools.VerifyEmailActivity;
import com.amazonaws.mobilehelper.marlinL.MarlinLAuthSignInProvider;
import com.amazonaws.mobilehelper.marlinL.MarlinLSignInActivity;
import com.amazonaws.mobilehelper.marlinL.MarlinLUser;
import com.amazonaws.mobilehelper.marlinL.MarlinLUserTable;
import com.amazonaws.mobilehelper.util.ViewHelper;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.DialogOnAnyDeniedMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.zenrino.marlin.Object.Settings.AppCache;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.FileHelper;
import com.zenrino.marlin.SystemHelper.SystemHelper;
import com.zenrino.marlin.SystemHelper.VersionChecker;
import com.zenrino.platysensaws.mobile.AWSConfiguration;
import com.zenrino.platysensaws.mobile.AWSMobileClient;
import com.zenrino.platysensaws.nosql.MarlinUserTable;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = SplashActivity.class.getSimpleName();
    /**
     * How long the logos take to fade in. The fade starts after BACKGROUND_DISPLAY_TIME, so 300 +
     * 800 gives the 1100 of TOTAL_DISPLAY_TIME.
     */
    private static final int LOGO_DISPLAY_TIME = 800; //ms
    private static final int BACKGROUND_DISPLAY_TIME = 300; //ms
    /**
     * The delay before the product logo slides up. It equals BACKGROUND_DISPLAY_TIME plus
     * LOGO_DISPLAY_TIME, so the slide starts 10 ms after the 790 ms fade ends.
     */
    private static final int TOTAL_DISPLAY_TIME = 1100; //ms

    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 2;
    /**
     * Request code for ParentalConsentActivity; onActivityResult matches on it to send the user
     * back to sign-in.
     */
    private static final int GDPR_NOTICE_REQ_CODE = 0;

    public static final boolean SUPER_USER = false;

    private View mCompanyLogo;
    private View mProductLogo;
    /**
     * Shared Cognito user. preGoMain, tryResendConfirmationCode and CheckDb assign it, and
     * tryAttributeVerification reads it, so one of those must have run first.
     */
    private CognitoUser mCognitoUser;
    private Intent intent;
    private Boolean isDialogShown = false;

    /**
     * Same text as the keys read from the TrainingPeaks token JSON in GetUserDetailsFromDB.
     */
    private final String SYNC_WORKOUTS = "sync_workouts";
    private final String SYNC_PROGRAMS = "sync_programs";

    /**
     * CheckDb reads these two from its worker thread; a null or empty value makes the password
     * check fail.
     */
    protected String username = null;
    protected String password = null;

    /**
     * Gate in goMain: MainActivity is opened only while this is true. It is set when startup auth
     * finds a signed-in user or when the offline path sees a saved login.
     */
    protected Boolean isLoginSuccess = false;

    private SplashActivity self = this;
    /**
     * Incremented each time the slide-up animation in onResume finishes.
     */
    private int animationEndCount = 0;



    /**
     * Sets the layout and status bar, then picks one of two paths. Online, the version check runs
     * first and, only if no update is needed, startup auth. Offline, the locally saved login state
     * decides. Both paths end in preGoMain/preGoMainL, or in doMandatorySignIn, which closes this
     * screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        mProductLogo = findViewById(R.id.seal_logo);
        mCompanyLogo = findViewById(R.id.zenrino_logo);

        // setStatusBarColor exists from API 21. The color shows only when the window draws system
        // bar backgrounds and the translucent status flag is cleared, hence the two flag calls
        // first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.clearFlags((WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS));
            w.setStatusBarColor(getResources().getColor(R.color.statusBar2));
        }

        // initialize AWSMobileClient
        AWSMobileClient.initializeMobileClientIfNecessary(getApplicationContext());
        final IdentityManager identityManager = AWSMobileClient.defaultMobileClient().getIdentityManager();

        // Offline skips both the update check and startup auth, because both need the network.
        if (SystemHelper.isOnline(this)){
            // The callback receives whether an update is required. If so, the Play Store page
            // opens and this screen closes without signing in.
            VersionChecker.checkIfUpdateNeeded(this, this, updateNeeded -> {
                if (updateNeeded) {
                    VersionChecker.gotoPlayStore(this);
                    finish();
                } else {
                    // Once startup auth finishes, the signed-in case falls through to the provider
                    // branch below. The not-signed-in case hands over to the sign-in flow and
                    // returns early, so neither preGoMain variant runs.
                    identityManager.doStartupAuth(this, startupAuthResult -> {
                        if (startupAuthResult.isUserSignedIn()) {
                            final IdentityProvider provider = identityManager.getCurrentIdentityProvider();
                            Log.d(TAG, "Signed in with " + provider.getDisplayName());
                            Toast.makeText(this, getString(R.string.signed_in_with_s, provider.getDisplayName()), Toast.LENGTH_LONG).show();
                            // Must be set before preGoMain/preGoMainL, because their async chains
                            // end in goMain, which checks this flag.
                            isLoginSuccess = true;
                        } else {
                            doMandatorySignIn(identityManager);
                            return;
                        }
                        // MarlinL accounts are looked up by the underlying user id of their
                        // MarlinL record; any other provider goes through the Cognito user pool's
                        // email attribute.
                        if (identityManager.getCurrentIdentityProvider() instanceof MarlinLAuthSignInProvider)
                            preGoMainL(this, (MarlinLAuthSignInProvider) identityManager.getCurrentIdentityProvider());
                        else
                            preGoMain(this);
                    }, 2000);
                }
                // The update callback must return a value, so it returns null.
                return null;
            });
        }else{//offline start
            // Offline start relies on the login flag saved by UserSetting.userLogin in
            // GetUserDetailsFromDB during an earlier sign-in.
            UserSetting userSetting = new UserSetting(this);
            if(userSetting.isLoggedIn()){
                isLoginSuccess = true;
                // preGoMain still calls Cognito here; if that call fails, its onFailure goes
                // straight to goMain, and isLoginSuccess is already true.
                preGoMain(this);
            } else
                doMandatorySignIn(identityManager);
        }
    }

    /**
     * Runs on every resume, so the fade and slide-up replay each time the screen returns to the
     * foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // A Handler created with no arguments posts to this thread's looper (the main thread
        // here), so the view animations run on the UI thread.
        Handler handler = new Handler();
        // At 300 ms both logos fade to fully opaque over 790 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mProductLogo.animate().alpha(1.f).setDuration(LOGO_DISPLAY_TIME - 10);
                mCompanyLogo.animate().alpha(1f).setDuration(LOGO_DISPLAY_TIME - 10);
            }
        }, BACKGROUND_DISPLAY_TIME);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The offset is computed in integer math: for a height of 100 px, -100 / 3 = -33,
                // times 2 = -66, so the logo moves up 66 px over one second.
                mProductLogo.animate().translationY(-mProductLogo.getHeight() / 3 * 2).setDuration(1000)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                animationEndCount++;
                            }
                        });
            }
        }, TOTAL_DISPLAY_TIME);
    }

    /**
     * Resolves a MarlinL sign-in to the account key used by the user table, then hands it to
     * GetUserDetailsFromDB. If there is no current MarlinL user, it returns without any lookup or
     * navigation.
     */
    protected void preGoMainL(final Activity callingActivity, final MarlinLAuthSignInProvider authSignInProvider){
        final MarlinLUser user = authSignInProvider.currentUser();
        if (user != null) {
            Log.d(TAG, "MarlinL logged in as " + user.getSwimClubID() + " " + user.getUserID());
        }else
            return;

        // The MarlinL record is fetched in the background with the shared DynamoDB mapper. The
        // callback parameter named user shadows the outer MarlinLUser.
        user.getDetailsInBackground(
                AWSMobileClient.defaultMobileClient().getDynamoDBMapper(),
                new MarlinLUser.GetDetailHandler() {
                    @Override
                    public void onSuccess(final MarlinLUserTable user) {
                        final String underlyingUserID = user.getUnderlyingUserID();
                        Log.d(TAG, "UnderlyingUserID = " + underlyingUserID);
                        // The underlying user id is used as the hash key for the user table load.
                        new GetUserDetailsFromDB(SplashActivity.this, callingActivity, underlyingUserID).execute();

                    }

                    @Override
                    public void onError(Exception e) {
                        // If the MarlinL record cannot be read, the profile lookup is skipped and
                        // the app goes to goMain directly.
                        Log.e(TAG, e.getLocalizedMessage());
                        goMain(callingActivity);
                    }
                }
        );
    }

    /**
     * Builds a Cognito user pool client from the configured pool id, client id and secret. It
     * fetches the current user's attributes in the background and uses the email attribute as the
     * user table key for GetUserDetailsFromDB.
     */
    protected void preGoMain(final Activity callingActivity){
        final String poolID = AWSConfiguration.AMAZON_COGNITO_USER_POOL_ID;
        final String clientID = AWSConfiguration.AMAZON_COGNITO_USER_POOL_CLIENT_ID;
        final String clientSecret = AWSConfiguration.AMAZON_COGNITO_USER_POOL_CLIENT_SECRET;
        final CognitoUserPool userPool = new CognitoUserPool(callingActivity, poolID, clientID, clientSecret,
                AWSMobileClient.getUserPoolClient(callingActivity));
        // Assigning the shared field here lets tryAttributeVerification act on the same signed-in
        // user later.
        mCognitoUser = userPool.getCurrentUser();
        mCognitoUser.getDetailsInBackground(new GetDetailsHandler() {
            @Override
            public void onSuccess(CognitoUserDetails cognitoUserDetails) {
                Map<String, String> attributes = cognitoUserDetails.getAttributes().getAttributes();
                String email = cognitoUserDetails.getAttributes().getAttributes().get("email");
                // If the email attribute is absent, null is passed as the key to the table load.
                new GetUserDetailsFromDB(SplashActivity.this, callingActivity, email).execute();
            }

            @Override
            public void onFailure(Exception exception) {
                // On failure, no cached profile is refreshed; goMain still runs and opens
                // MainActivity when isLoginSuccess is set.
                Log.e(TAG, exception.getLocalizedMessage());
                goMain(callingActivity);
            }
        });
    }


    /**
     * Asks for fine location and external storage write permission together. postAction runs once
     * Dexter reports the check, whether the permissions were granted or denied. The composite
     * listener also shows an explanatory dialog when any permission is denied.
     */
    public void checkAllPermission(Runnable postAction) {
        // This listener only shows the dialog on denial; it does not block or cancel postAction.
        MultiplePermissionsListener dialog = DialogOnAnyDeniedMultiplePermissionsListener.Builder
                .withContext(SplashActivity.this)
                .withTitle(getString(R.string.Permission_required))
                .withMessage(
                        getString(R.string.prompt_for_location_permission) + "\n" +
                        getString(R.string.prompt_for_storage_permission)
                )
                .withButtonText(android.R.string.ok)
                .build();
        Dexter.withActivity(SplashActivity.this)
                .withPermissions(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .withListener(new CompositeMultiplePermissionsListener(
                        new BaseMultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                // Runs for any outcome of the check, so navigation never waits on
                                // the user granting access.
                                postAction.run();
                            }
                        },
                        dialog
                ))
                .check();
    }

    /**
     * Last step before the main screen. It migrates files to scoped storage, then opens
     * MainActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes the calling activity. This happens
     * only if isLoginSuccess is set on this SplashActivity.
     */
    private void goMain(final Activity callingActivity){
        Runnable toAllow = () -> {
            // Runs inside the runnable, so on API 23+ the migration happens only after the
            // permission check reports.
            new FileHelper(SplashActivity.this).migrateToScopedStorage();
            if (isLoginSuccess) {// only go to MainActivity after loggin is done.
                callingActivity.startActivity(new Intent(callingActivity, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                callingActivity.finish();
            }
        };

        // Runtime permissions exist only from API 23 (Marshmallow); below that they are granted at
        // install, so the runnable runs at once.
        if (Build.VERSION.SDK_INT < 23) {
            toAllow.run();
        } else {
            checkAllPermission(toAllow);
        }

    }

    /**
     * For do mandatory sign in.
     */
    private void doMandatorySignIn(final IdentityManager identityManager){
        // Launches the sign-in/sign-up flow with a result handler bound to this activity and the
        // identity manager.
        identityManager.signInOrSignUp(
                SplashActivity.this,
                new BridgeSignInResultHandler(SplashActivity.this, identityManager)
        );
        // Closes the splash so Back from sign-in does not return to it. This also means
        // isLoginSuccess on this instance is no longer consulted by this screen.
        finish();
    }


    /**
     * Loads the user row by key (email or underlying id) off the main thread, updates the
     * UserSetting cache, and returns one of four codes. onPostExecute turns that code into a
     * dialog or into goMain. Both activities are held weakly, so neither is kept alive by the
     * task.
     */
    private static class GetUserDetailsFromDB extends AsyncTask<Void, Void, Integer> {
        /**
         * Result codes passed from doInBackground to onPostExecute; any value other than the three
         * dialog codes takes the SUCCESS/default branch.
         */
        private final static int SUCCESS = 0;
        private final static int GDPR_INVALD = 1;
        private final static int ASK_EU = 2;
        private final static int ASK_YOB = 3;

        /**
         * Kept as fields so the ASK_EU dialog buttons can change and save the same row after
         * doInBackground has returned.
         */
        MarlinUserTable user;
        DynamoDBMapper mapper;
        String email;
        WeakReference<SplashActivity> splashActivityRef;
        WeakReference<Activity> callingActivityRef;

        GetUserDetailsFromDB(SplashActivity splashActivity, Activity callingActivity, String email){
            this.splashActivityRef = new WeakReference<>(splashActivity);
            this.callingActivityRef = new WeakReference<>(callingActivity);
            this.email = email;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
            // Blocking DynamoDB read keyed by the given string; it returns null when no row
            // exists.
            user = mapper.load(MarlinUserTable.class, email);

            UserSetting userSetting = new UserSetting(callingActivityRef.get().getApplicationContext());
            // Coming from a sign-in screen means a fresh login: the local setup cache is cleared
            // and the login flag is saved, which the offline path in onCreate later reads.
            if (callingActivityRef.get() instanceof SignInActivity || callingActivityRef.get() instanceof MarlinLSignInActivity) {
                AppCache.resetSetUp(callingActivityRef.get());//clear local cache
                userSetting.userLogin();
            }

            // No row: only the key is cached and the flow continues as SUCCESS, with no consent or
            // birth-year checks.
            if (user == null) {
                // No row to read: the main screen still needs this account's id.
                userSetting.setCacheUserEmail(email);
                return SUCCESS;
            }

            // Only an explicit false blocks the account; null (never answered) and true both
            // continue to the birth-year check.
            if(user.getGDPRValid() != null && !user.getGDPRValid())
                return GDPR_INVALD;
            else{
                //checking DOB year
                final String DOBString = user.getUserDOB();

                // The raw stored string is cached even when it is not a number.
                userSetting.setCacheUserBirthYear(user.getUserDOB());


                // -1 marks an unknown birth year. It stays -1 when the string is null or fails to
                // parse, which later leads to ASK_YOB.
                int DOB = -1;
                if (DOBString != null) {
                    try{
                        DOB = Integer.parseInt(DOBString);
                    }catch (Exception e){
                        Log.e(TAG, e.getLocalizedMessage());
                    }
                }

                // Asks the consent question when the birth year is within the last 16 years and no
                // answer is stored. With current year Y, a stored Y-10 gives Y-10 > Y-16, so
                // ASK_EU is returned; Y-20 is not greater, so profile caching goes ahead. ASK_EU
                // returns before any profile field is cached.
                if (DOB >= 0 && DOB > Calendar.getInstance().get(Calendar.YEAR) - 16
                        && user.getGDPRValid() == null)
                    return ASK_EU;
                else {
                    // The cached email comes from the row's user id, not from the lookup key, so
                    // for MarlinL logins it holds the underlying account's id.
                    userSetting.setCacheUserEmail(user.getUserID());
                    Log.d("underlyingProvider", user.getUserID());
                    userSetting.setCacheUserName(user.getUserName());

                    userSetting.setCacheUserGender(user.getUserGender());
                    userSetting.setCacheUserWeight(String.valueOf(user.getUserWeight()));

                    userSetting.setCacheUserSwimSmooth(user.getSwimSmoothToken());
                    userSetting.setCacheUserStrava(user.getStravaToken());
                    userSetting.setCacheUserTrainingPeaks(user.getTrainingPeaksToken());
                    userSetting.setCacheUserEndomondo(user.getEndomondoToken());
                    userSetting.setCacheUserSwimdotcom(user.getSwimdotcomCreds());
                    userSetting.setCacheUserSporttracks(user.getSportTracksToken());

                    // sync workouts & programs settings
                    try {
                        // Sync flags are stored inside the TrainingPeaks token as JSON. A null or
                        // non-JSON token lands in the catch, and the cached sync flags are left
                        // unchanged.
                        JSONObject json = new JSONObject(user.getTrainingPeaksToken());
                        userSetting.setCacheUserTrainingPeaksSyncWorkouts(json.optBoolean("sync_workouts",false));
                        userSetting.setCacheUserTrainingPeaksSyncProgrmas(json.optBoolean("sync_programs",false));
                    }catch (Exception e) { Log.e(TAG, e.toString());}

                    Log.d(TAG, "SwimAlgoParam = "+user.getUserSwimAlgoParam());
                    userSetting.setSwimAlgoParam(user.getUserSwimAlgoParam());
                    Integer offsetX = user.getMagOffsetX();
                    Integer offsetY = user.getMagOffsetY();
                    Integer offsetZ = user.getMagOffsetZ();
                    // Offsets are stored only when all three axes are present; otherwise any
                    // cached offset is cleared. shortValue keeps the low 16 bits, so 40000 would
                    // become 40000 - 65536 = -25536.
                    if(offsetX != null && offsetY != null && offsetZ != null)
                        userSetting.setMagOffset(offsetX.shortValue(), offsetY.shortValue(), offsetZ.shortValue());
                    else
                        userSetting.clearMagOFfset();

                    // An unparseable or missing birth year still caches the profile, then asks for
                    // the year before continuing.
                    if(DOB < 0)
                        return ASK_YOB;
                }
            }
            return SUCCESS;
        }

        /**
         * Runs on the UI thread and shows a dialog bound to the calling activity for the three
         * non-success codes. Every path that continues ends in goMain on the SplashActivity, which
         * checks that instance's isLoginSuccess.
         */
        @Override
        protected void onPostExecute(Integer result){
            final Activity callingActivity = this.callingActivityRef.get();
            switch (result){
                case ASK_YOB:
                    // The birth-year dialog is only informational: OK continues to goMain without
                    // storing a year.
                    new android.app.AlertDialog.Builder(callingActivityRef.get())
                            .setTitle(R.string.yob_unknown)
                            .setMessage(R.string.yob_unknown_message)
                            .setPositiveButton(R.string.OK, (di, i) -> {
                                this.splashActivityRef.get()
                                        .goMain(this.callingActivityRef.get());
                            }).create().show();
                    break;
                case GDPR_INVALD:
                    new android.app.AlertDialog.Builder(callingActivityRef.get())
                            .setTitle(R.string.parent_consent_agreement_title)
                            .setMessage(R.string.gdpr_invlid_message)
                            .setPositiveButton(R.string.OK, (di, i) -> {
                                // A blocked account is signed out. A sign-in screen just stops its
                                // spinner so the user stays there, while the splash restarts the
                                // mandatory sign-in flow.
                                AWSMobileClient.defaultMobileClient().getIdentityManager().signOut();
                                if(callingActivity instanceof SignInActivity)
                                    ((SignInActivity)this.callingActivityRef.get()).showProgress(false);
                                else if(callingActivity instanceof SplashActivity)
                                    ((SplashActivity)callingActivity).doMandatorySignIn(
                                            AWSMobileClient.defaultMobileClient().getIdentityManager());
                            }).create().show();
                    break;
                case ASK_EU:
                    // "No" records consent as valid and continues. "Yes" records it as invalid,
                    // signs out and opens the parental consent screen.
                    new android.app.AlertDialog.Builder(callingActivityRef.get())
                            .setTitle(R.string.parent_consent_agreement_title)
                            .setMessage(R.string.ask_eu)
                            .setNegativeButton(R.string.No, (dialogInterface, i) -> {
                                user.setGDPRValid(true);
                                // mapper.save is a blocking network call, so it runs on its own
                                // thread instead of the UI thread; navigation does not wait for it
                                // to finish.
                                new Thread(() -> mapper.save(user)).start();//update in db
                                this.splashActivityRef.get()
                                        .goMain(this.callingActivityRef.get());
                            })
                            .setPositiveButton(R.string.Yes, (dialogInterface, i) -> {
                                user.setGDPRValid(false);
                                new Thread(() -> mapper.save(user)).start();//update in db

                                AWSMobileClient.defaultMobileClient().getIdentityManager().signOut();
                                // The extra asks ParentalConsentActivity to use its got-it button.
                                // Its result returns to callingActivity under
                                // GDPR_NOTICE_REQ_CODE.
                                Intent intent = new Intent(callingActivityRef.get(), ParentalConsentActivity.class);
                                intent.putExtra("use_got_it_button", true);
                                // The result comes back to callingActivity. When that is this
                                // SplashActivity, onActivityResult below sends the user back to
                                // sign-in.
                                callingActivity.startActivityForResult(intent, GDPR_NOTICE_REQ_CODE);
                                if (callingActivity instanceof SignInActivity)
                                    ((SignInActivity) callingActivity).showProgress(false);
                            })
                            .create()
                            .show();
                    break;
                case SUCCESS:
                default:
                    this.splashActivityRef.get()
                            .goMain(this.callingActivityRef.get());
                    break;
            }
        }
    }

    /**
     * Only the consent-notice request code is handled here; any other result is only passed to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GDPR_NOTICE_REQ_CODE) {//return from ParentalConsentActivity
            final IdentityManager identityManager = AWSMobileClient.defaultMobileClient().getIdentityManager();
            doMandatorySignIn(identityManager);//back to sign in page
        }
    }

    /**
     * Requests an email verification code for mCognitoUser, then shows a text field where the user
     * can type the code. OK sends the code to Cognito and reports success or failure in a dialog.
     * mCognitoUser must already be set, for example by preGoMain.
     */
    private void tryAttributeVerification(final Activity callingActivity){
        mCognitoUser.getAttributeVerificationCode("email", new VerificationHandler(){
            @Override
            public void onSuccess(CognitoUserCodeDeliveryDetails cognitoUserCodeDeliveryDetails){
                AlertDialog.Builder builder = new AlertDialog.Builder(callingActivity);
                builder.setTitle(getString(R.string.pls_enter_veri_code));
                final EditText input = new EditText(callingActivity);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                builder.setView(input);
                builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Empty input closes the dialog without calling Cognito.
                        if (!TextUtils.isEmpty(input.getText())){
                            mCognitoUser.verifyAttribute("email", input.getText().toString(), new GenericHandler(){
                                @Override
                                public void onSuccess(){
                                    ViewHelper.showDialog(callingActivity, getString(R.string.email_veri_succeeded), "");
                                }
                                @Override
                                public void onFailure(Exception e){
                                    ViewHelper.showDialog(callingActivity, getString(R.string.email_veri_failed), "");
                                }
                            });
                        }
                    }
                });
                builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                // The Cognito callback may arrive off the main thread, so showing the dialog is
                // posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        builder.show();
                    }
                });
            }

            @Override
            public void onFailure(final Exception e){
                // The failure dialog is posted to the UI thread for the same reason, and shows the
                // exception's localized message.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewHelper.showDialog(callingActivity, getString(R.string.resend_verification_code_failed), e.getLocalizedMessage());
                    }
                });
            }
        });
    }


    /**
     * Rebuilds the user pool client, points mCognitoUser at the named user and asks Cognito to
     * resend the sign-up confirmation code. On success, SignUpConfirmActivity opens for result
     * with the username; on failure, an error dialog appears.
     */
    protected void tryResendConfirmationCode(final Activity callingActivity, final String userName){
        // Runs on a new thread because this resend call works synchronously over the network,
        // which Android forbids on the main thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                CognitoUserPool userPool = new CognitoUserPool(callingActivity, AWSConfiguration.AMAZON_COGNITO_USER_POOL_ID, AWSConfiguration.AMAZON_COGNITO_USER_POOL_CLIENT_ID,
                        AWSConfiguration.AMAZON_COGNITO_USER_POOL_CLIENT_SECRET, AWSMobileClient.getUserPoolClient(callingActivity));
                mCognitoUser = userPool.getUser(userName);
                mCognitoUser.resendConfirmationCode(new VerificationHandler(){
                    @Override
                    public void onSuccess(CognitoUserCodeDeliveryDetails cognitoUserCodeDeliveryDetails){
                        Intent intent = new Intent(callingActivity, SignUpConfirmActivity.class);
                        intent.putExtra("username", userName);
                        // The verification request code lets the caller's result handling
                        // recognise the return from the confirmation screen.
                        callingActivity.startActivityForResult(intent, CognitoUserPoolsSignInProvider.getVerificationRequestCode());
                    }
                    @Override
                    public void onFailure(final Exception e){
                        Log.e("Resend code fail", e.toString());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String errorMessage = e.getLocalizedMessage();
                                // Matched against the exception text: an already-confirmed account
                                // gets a localized message instead of the raw one.
                                if (e.toString().contains("User is already confirmed")) {
                                    errorMessage = getString(R.string.user_already_confirmed);
                                }
                                ViewHelper.showDialog(callingActivity,
                                        callingActivity.getString(R.string.title_activity_sign_up),
                                        callingActivity.getString(R.string.resend_verification_code_failed) + "\n" + errorMessage,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                            }
                                        });
                            }
                        });
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * The worker thread to check DB
     */
    protected static class CheckDb extends AsyncTask<Void, Void, Boolean> {

        /**
         * Checks the SplashActivity's username/password against the user table in the background.
         * On a match, it either resends the Cognito confirmation code, when the row has a Cognito
         * id, or opens email verification. The calling activity is cast to SignInActivity on
         * failure paths, so it must be one.
         */
        WeakReference<SplashActivity> splashActivityRef;
        WeakReference<Activity> callingActivityRef;
        String givenName;
        /**
         * Filled only when the password matches and the row has a Cognito id; onPostExecute uses
         * null to choose the email-verification branch.
         */
        String cognitoID = null;

        CheckDb(SplashActivity splashActivity, Activity callingActivity){
            splashActivityRef = new WeakReference<>(splashActivity);
            callingActivityRef = new WeakReference<>(callingActivity);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            final SplashActivity splashActivity = splashActivityRef.get();
            String username = splashActivity.username;
            String password = splashActivity.password;
            // Missing or empty credentials fail immediately without a database call.
            if (username == null || password == null || username.isEmpty() || password.isEmpty())
                return false;
            DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();

            // The username doubles as the table's hash key.
            MarlinUserTable result = mapper.load(MarlinUserTable.class, username);

            if(result == null)
                return false;

            String DBPassword = result.getUserPassword();
            // Assigns and tests in one step; a null name becomes "" so the VerifyEmailActivity
            // extra is never null.
            if ((givenName = result.getUserName()) == null)
                givenName = "";

            // A plain string comparison against the stored value; a null stored password never
            // matches, because equals(null) is false.
            if (password.equals(DBPassword)){
                if (result.getCognitoID() != null)
                    cognitoID = result.getCognitoID();
                return true;
            }else
                return false;
        }

        /**
         * A match with a Cognito id resends the confirmation code; a match without one starts
         * email verification; no match shows a login-failed dialog.
         */
        @Override
        protected void onPostExecute(Boolean pass){
            final Activity callingActivity = callingActivityRef.get();
            final SplashActivity splashActivity = splashActivityRef.get();
            if (pass){//to verification
                if (cognitoID != null){
                    // Resend runs on its own thread for the same reason as in
                    // tryResendConfirmationCode; the shared mCognitoUser on the SplashActivity is
                    // replaced.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CognitoUserPool userPool = new CognitoUserPool(callingActivity, AWSConfiguration.AMAZON_COGNITO_USER_POOL_ID, AWSConfiguration.AMAZON_COGNITO_USER_POOL_CLIENT_ID,
                                    AWSConfiguration.AMAZON_COGNITO_USER_POOL_CLIENT_SECRET, AWSMobileClient.getUserPoolClient(callingActivity));
                            splashActivity.mCognitoUser = userPool.getUser(cognitoID);
                            splashActivity.mCognitoUser.resendConfirmationCode(new VerificationHandler(){
                                @Override
                                public void onSuccess(CognitoUserCodeDeliveryDetails cognitoUserCodeDeliveryDetails){
                                    Intent intent = new Intent(callingActivity, SignUpConfirmActivity.class);
                                    intent.putExtra("username", cognitoID);
                                    callingActivity.startActivityForResult(intent, CognitoUserPoolsSignInProvider.getVerificationRequestCode());
                                }
                                @Override
                                public void onFailure(final Exception e){
                                    Log.e("Resend code fail", e.toString());
                                    splashActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The message defaults to a generic resend failure,
                                            // then is refined by text in the exception: an
                                            // already-confirmed account or a Cognito rate limit.
                                            String errorMessage = splashActivity.getString(R.string.fail_resend_code);

                                            if (e.toString().contains("User is already confirmed")) {
                                                errorMessage = splashActivity.getString(R.string.user_already_confirmed);
                                            }else if (e.toString().contains("LimitExceededException")) {
                                                errorMessage = callingActivity.getString(R.string.attempt_limit_exceed);
                                            }
                                            ((SignInActivity)callingActivity).showProgress(false);
                                            ViewHelper.showDialog(callingActivity,
                                                    callingActivity.getString(R.string.title_activity_sign_up),
                                                    callingActivity.getString(R.string.resend_verification_code_failed) + "\n" + errorMessage,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                        }
                                                    });
                                        }
                                    });
                                }
                            });
                        }
                    });
                    thread.start();
                } else {
                    // Without a Cognito id, the typed credentials and given name go to
                    // VerifyEmailActivity, whose result returns under the sign-up request code.
                    Intent intent = new Intent(callingActivity, VerifyEmailActivity.class);
                    intent.putExtra("email", splashActivity.username);
                    intent.putExtra("password", splashActivity.password);
                    intent.putExtra("givenName", givenName);
                    callingActivity.startActivityForResult(intent, CognitoUserPoolsSignInProvider.getSignUpRequestCode());
                }
            }else{
                ((SignInActivity)callingActivity).showProgress(false);
                // Covers every false result: missing input, no row, or a wrong password.
                ViewHelper.showDialog(callingActivity, callingActivity.getString(R.string.title_activity_sign_in),
                        callingActivity.getString(R.string.login_failed) + " " + splashActivity.getString(R.string.incorrect_username_pw));
            }
        }
    }

    /**
     * The worker thread to check DB
     */
    protected static class SignUpCheckDb extends AsyncTask<Void, Void, Integer> {

        /**
         * Vets a sign-up result before it reaches the sign-in manager. It reads the email from the
         * returned Intent, looks it up in the user table, and maps the outcome to a code from 0 to
         * 7. Only 0 (no existing row) passes the original result on; other codes show a dialog.
         */
        WeakReference<Activity> actRef;
        WeakReference<SplashActivity> splashRef;
        int requestCode, resultCode;
        Intent data;
        String email;
        String userName;
        boolean setGDPRInvalid;
        SignInManager signInManager;

        /**
         * The request/result codes and data are kept so code 0 can forward them unchanged to
         * signInManager.
         */
        public SignUpCheckDb(SplashActivity splashActivity, Activity callingActivity, int requestCode, int resultCode, Intent data, SignInManager signInManager){
            this.actRef = new WeakReference<>(callingActivity);
            this.splashRef = new WeakReference<>(splashActivity);
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
            this.signInManager = signInManager;
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            // data must carry the email and username extras; these reads are outside the try
            // block.
            final String email = data.getStringExtra("email");
            userName = data.getStringExtra("username");
            this.email = email;

            DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();

            try{
                MarlinUserTable response = mapper.load(MarlinUserTable.class, email);
                // Code meanings: 0 new email, 1 Cognito account not yet confirmed, 6 row with no
                // Cognito id, 7 confirmed account already exists.
                if (response != null) {
                    if (response.getCognitoID() != null){
                        // Only an explicit true counts as unconfirmed. The Cognito id then
                        // replaces userName so a resend targets that account.
                        if (response.getCognitoNotConfirmed() != null && response.getCognitoNotConfirmed()){
                            userName = response.getCognitoID();
                            return 1;//unconfirmed
                        }
                        return 7;//Email existed!
                    }else{
                        return 6;//email not verified
                    }
                } else
                    return 0;// attempt to create a new user
            } catch (AmazonServiceException se) {
                // AmazonServiceException extends AmazonClientException, so it must be caught first
                // to tell a server rejection (2) from a client or connection failure (3).
                Log.d("Logtag", "SE"+se.getMessage());
                return 2;// server error
            } catch (AmazonClientException e) {
                return 3;// no Internet
            } catch (NullPointerException ne) {
                Log.d("Logtag", "No data");
                // A NullPointerException raised inside the lookup is reported as code 4.
                return 4;// no data
            } catch (Exception e) {
                Log.e("Signup fail", e.toString());
                return 5;// error occurs
            }
        }

        /**
         * Stops the sign-in screen's spinner first, since every branch ends the wait.
         * callingActivity must be a SignInActivity for the cast to succeed.
         */
        @Override
        protected void onPostExecute(Integer result){
            final Activity callingActivity = actRef.get();
            final SplashActivity splashActivity = splashRef.get();

            ((SignInActivity)callingActivity).showProgress(false);

            if (result == 0){
                // A new email lets the sign-up result continue through the normal sign-in manager
                // handling.
                signInManager.handleActivityResult(requestCode, resultCode, data);
            }else{
                String errorMessage = "";
                // For an unconfirmed account, Yes resends the confirmation code and No reopens the
                // sign-up form.
                if (result == 1){//unconfirmed
                    errorMessage = callingActivity.getString(R.string.email_not_confirmed);


                    ViewHelper.showDialog(callingActivity, callingActivity.getString(R.string.title_activity_sign_up),
                            callingActivity.getString(R.string.sign_up_failed) + "\n" + errorMessage, splashActivity.getString(R.string.Yes),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // userName here holds the Cognito id set in doInBackground for
                                    // code 1.
                                    splashActivity.tryResendConfirmationCode(callingActivity, userName); //fetch with username
                                }
                            }, splashActivity.getString(R.string.No), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Reuses the original request code, so the new sign-up result
                                    // comes back through the same handling.
                                    Intent intent = new Intent(callingActivity,
                                            com.amazonaws.mobilehelper.auth.signin.userpools.SignUpActivity.class);
                                    callingActivity.startActivityForResult(intent, requestCode);
                                }
                            });
                }else {
                    // Maps codes 2 to 7 to messages; any other code leaves the message empty.
                    if (result == 2)//server error
                        errorMessage = splashActivity.getString(R.string.err_Server_error);
                    else if (result == 3)//no internet
                        errorMessage = splashActivity.getString(R.string.err_No_Internet);
                    else if (result == 4)//no data
                        errorMessage = splashActivity.getString(R.string.err_No_data);
                    else if (result == 5)//error
                        errorMessage = splashActivity.getString(R.string.err_Error_occurs);
                    else if(result == 6)
                        errorMessage = callingActivity.getString(R.string.email_not_verified);
                    else if(result == 7)
                        errorMessage = splashActivity.getString(R.string.User_already_exist);

                    // The button listener does nothing, so OK only closes the dialog and the user
                    // stays on the sign-in screen.
                    ViewHelper.showDialog(callingActivity, callingActivity.getString(R.string.title_activity_sign_up),
                            callingActivity.getString(R.string.sign_up_failed) + "\n" + errorMessage,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                }
            }
        }
    }
}

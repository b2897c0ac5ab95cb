/*
 * Per-instance store for the user's profile, linked-service tokens, credentials, login marker and
 * various app preferences. Each value sits under its own key and is accessed through the inherited
 * getDefaults, setDefaults and removeDefaults helpers, using the Context given to the constructor.
 * setCacheUserAccount copies an Account's fields into those keys and then sets the login marker.
 * getCacheUserAccount rebuilds an Account only while that marker holds "logged_in", so the marker
 * decides whether cached data is exposed. Some getters turn stored strings into numbers with fixed
 * fallbacks, and the MAG offsets are written, read and cleared as a group of three keys.
 */
package com.zenrino.marlin.Object.Settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenrino.marlin.LocalDatabaseHelper.Account;
import com.zenrino.marlin.R;

import java.util.Calendar;
import java.util.Date;

public class UserSetting extends Setting {

	// DATA_KEY
	private static final String NAME_KEY = "name_key";
	private static final String EMAIL_KEY = "email_key";
	private static final String PASSWORD_KEY = "password_key";
	private static final String STRAVA_KEY = "strava_key";
	private static final String ENDOMONDO_KEY = "endomondo_key";
	private static final String TRAININGPEAKS_KEY = "trainingpeaks_key";
	private static final String TRAININGPEAKS_SYNC_PORGRAMS_KEY = "trainingpeaks_sync_programs_key";
	private static final String TRAININGPEAKS_SYNC_WORKOUTS_KEY = "trainingpeaks_sync_workouts_key";
	private static final String SPORTTRACKS_KEY = "sporttracks_key";
	private static final String SWIMDOTCOM_KEY = "swimdotcom_key";
	private static final String SWIMSMOOTH_KEY = "swimsmooth_key";
	private static final String TWOPEAK_KEY = "twopeak_key";
	private static final String GENDER_KEY = "gender_key";
	private static final String WEIGHT_KEY = "weight_key";
	private static final String COGNITO_LOGIN_KEY = "cognito_login_key";
	private static final String BIRTH_YEAR_KEY = "birth_year";
	private static final String COGNITO_TOKEN_KEY = "cognito_token_key";
	private static final String GARMIN_CONNECT_USERNAME = "garmin_connect_username";
	private static final String GARMIN_CONNECT_PASSWORD = "garmin_connect_password";
	private static final String LOGIN_KEY = "login_key";
	private static final String LATESET_PROGRAM_ID = "latest_program_id";
	private static final String ALWAYS_PUBLISH_ROUTES_KEY = "always_publish_routes_key";
	private static final String NEVER_PUBLISH_ROUTES_KEY  = "never_publish_routes_key";
	private static final String NEWS_VER_ALREADY_READ_KEY = "news_ver_already_read_key";
	/**
	 * This is the value stored under LOGIN_KEY. isLoggedIn accepts only this exact string.
	 */
	private static final String LOGGED_IN = "logged_in";
	
	// algorithm parameter
	private static final String ALGO_PARAM_KEY = "algo_param_key";
	
	/**
	 * These two keys are public so other code can refer to the same stored entries.
	 */
	public static final String SUMMARY_SHOW_CHART = "summary_show_chart_key";
	
	public static final String CHECK_PROGRAM_UPDATE_KEY = "check_program_update_key";
	private static final String SUMMARY_CHART_CATEGORY = "summary_chart_category_key";
	private static final String SUMMARY_CHART_IS_OPEN = "summary_chart_is_open_key";
	private static final String SUMMARY_CHART_DATEMODE = "summary_chart_date_mode_key";
	private static final String MAG_OFFSET_X_KEY = "mag_offset_x_key";
	private static final String MAG_OFFSET_Y_KEY = "mag_offset_y_key";
	private static final String MAG_OFFSET_Z_KEY = "mag_offset_z_key";
	
	private static final String USE_AUTONAVI_MAP = "use_autonavi_map_key";
	
	private static final String CHECK_EPO = "check_epo";

	/**
	 * Every accessor reads and writes through this Context, so the instance needs a valid one
	 * before any call.
	 */
	private Context mContext;

	public UserSetting(Context context) {
		this.mContext = context;
	}

	/**
	 * A null user throws NullPointerException on the first getter. The results of the individual
	 * writes are ignored, so this always returns true once it completes.
	 */
	public Boolean setCacheUserAccount(Account user) {

		this.setCacheUserName(user.getAccountName());
		this.setCacheUserEmail(user.getAccountEmail());
		this.setCacheUserPassword(user.getAccountPassword());
		this.setCacheUserBirthYear(user.getAccountYearOfBirth());
		this.setCacheUserGender(user.getAccountGender());
		this.setCacheUserWeight(user.getAccountWeight());
		this.setCacheUserStrava(user.getAccountStrava());
		this.setCacheUserTrainingPeaks(user.getAccountTrainingPeaks());
		this.setCacheUserEndomondo(user.getAccountEndomondo());
		this.setCacheUserSwimSmooth(user.getAccountSwimSmooth());
		// Swimdotcom, TwoPeak and the Garmin credentials are not copied here. They are only
		// written through their own setters.
		this.setCacheUserSporttracks(user.getAccountSporttracks());
		// with setting user account
		// set to "logged_in" value.
		userLogin();

		return true;
	}

	// return null if not logged in.
	public Account getCacheUserAccount() {

		Account account = new Account();

		// Only the login marker is checked. Individual fields may still be null if they were never
		// stored.
		if (isLoggedIn()){
			account.setAccountName(this.getCacheUserName());
			account.setAccountEmail(this.getCacheUserEmail());
			account.setAccountPassword(this.getCacheUserPassword());
			account.setAccountGender(this.getCacheUserGender());
			account.setAccountYearOfBirth(this.getCacheUserBirthYear());
			account.setAccountWeight(this.getCacheUserWeight());
			account.setAccountStrava(this.getAccountStrava());
			account.setAccountTrainingPeaks(this.getAccountTrainingPeaks());
			account.setAccountEndomondo(this.getAccountEndomondo());
			account.setAccountSwimSmooth(this.getAccountSwimSmooth());
			account.setAccountSporttracks(this.getAccountSporttracks());
			
		}else{
			// The Account built above is discarded, so callers must check for null before use.
			return null;
		}

		return account;
	}

	public String getCacheUserName() {
		return getDefaults(mContext, NAME_KEY, null);
	}

	public boolean setCacheUserName(String name) {
		return setDefaults(mContext, NAME_KEY, name);
	}

	public String getCacheUserEmail() {
		return getDefaults(mContext, EMAIL_KEY, null);
	}

	public boolean setCacheUserEmail(String email) {
		return setDefaults(mContext, EMAIL_KEY, email);
	}

	public String getCacheUserPassword() {
		return getDefaults(mContext, PASSWORD_KEY, null);
	}

	public boolean setCacheUserPassword(String password) {
		return setDefaults(mContext, PASSWORD_KEY, password);
	}

	public String getCacheUserBirthYear() {
		return getDefaults(mContext, BIRTH_YEAR_KEY, null);
	}
	
	/**
	 * Parses the stored birth year, or "1980" when none is stored, and accepts only 1920 up to the
	 * current calendar year. For example, "1990" gives 1990, while "1875", a year after the
	 * current one, or "abc" gives 1980.
	 */
	public int getUserYOBInt(){
		String yob = this.getDefaults(mContext, BIRTH_YEAR_KEY, "1980");
		try {
			int year = Integer.parseInt(yob);
			Calendar mCal = Calendar.getInstance();
		    mCal.setTime(new Date());
			// The upper bound is the year of the current date, read from a fresh Calendar on each
			// call.
			if (year < 1920 || year > mCal.get(Calendar.YEAR))
				year = 1980;
			return year;
		} catch (NumberFormatException e) {
			return 1980;
		}
	}

	public boolean setCacheUserBirthYear(String birth_year) {
		return setDefaults(mContext, BIRTH_YEAR_KEY, birth_year);
	}

	public String getCacheUserGender() {
		return getDefaults(mContext, GENDER_KEY, null);
	}

	public boolean setCacheUserGender(String gender) {
		return setDefaults(mContext, GENDER_KEY, gender);
	}

	public String getCacheUserWeight() {
		return getDefaults(mContext, WEIGHT_KEY, null);
	}
	
	/**
	 * Starts from 70 and overwrites it only on a successful int parse. For example, "72" gives 72,
	 * while null, "72.5" or "" keep 70.
	 */
	public int getUserWeightInt(){
		String weight = this.getCacheUserWeight();
		int w = 70;
		if (weight != null) {
			try {
				w = Integer.parseInt(weight);
			} catch (NumberFormatException e) {
			}
		}
		return w;
	}

	public boolean setCacheUserWeight(String weight) {
		return setDefaults(mContext, WEIGHT_KEY, weight);
	}

	public String getAccountStrava() {
		return getDefaults(mContext, STRAVA_KEY, null);
	}

	public boolean setCacheUserStrava(String strava) {
		return setDefaults(mContext, STRAVA_KEY, strava);
	}

	public String getAccountEndomondo() {
		return getDefaults(mContext, ENDOMONDO_KEY, null);
	}

	public boolean setCacheUserEndomondo(String Endomondo) {
		return setDefaults(mContext, ENDOMONDO_KEY, Endomondo);
	}

	public String getAccountTrainingPeaks() {
		return getDefaults(mContext, TRAININGPEAKS_KEY, null);
	}

	public boolean setCacheUserTrainingPeaks(String TrainingPeaks) {
		return setDefaults(mContext, TRAININGPEAKS_KEY, TrainingPeaks);
	}
	
	//training peaks workout sync settings.
	public boolean getCacheUserTrainingPeaksSyncWorkouts() {
		return getDefaults(mContext, TRAININGPEAKS_SYNC_WORKOUTS_KEY);
	}

	public boolean setCacheUserTrainingPeaksSyncWorkouts(boolean b) {
		return setDefaults(mContext, TRAININGPEAKS_SYNC_WORKOUTS_KEY, b);
	}

	//training peaks program sync settings.
	public boolean getCacheUserTrainingPeaksSyncPrograms() {
		return getDefaults(mContext, TRAININGPEAKS_SYNC_PORGRAMS_KEY);
	}

	public boolean setCacheUserTrainingPeaksSyncProgrmas(boolean b) {
		return setDefaults(mContext, TRAININGPEAKS_SYNC_PORGRAMS_KEY, b);
	}
	
	public String getAccountSwimSmooth() {
		return getDefaults(mContext, SWIMSMOOTH_KEY, null);
	}
	
	public boolean setCacheUserSwimSmooth(String SwimSmooth) {
		return setDefaults(mContext, SWIMSMOOTH_KEY, SwimSmooth);
	}

	public String getAccountSwimdotcom() {
		return getDefaults(mContext, SWIMDOTCOM_KEY, null);
	}

	public boolean setCacheUserSwimdotcom(String Endomondo) {
		return setDefaults(mContext, SWIMDOTCOM_KEY, Endomondo);
	}

	public String getAccountSporttracks() {
		return getDefaults(mContext, SPORTTRACKS_KEY, null);
	}

	public boolean setCacheUserSporttracks(String token) {
		return setDefaults(mContext, SPORTTRACKS_KEY, token);
	}

	public String getAccountTwoPeak() {
		return getDefaults(mContext, TWOPEAK_KEY, null);
	}

	public boolean setCacheUserTwoPeak(String token) {
		return setDefaults(mContext, TWOPEAK_KEY, token);
	}

	// Garmin Connect credentials.
	public String getCacheGarminUsername() {
		return getDefaults(mContext, GARMIN_CONNECT_USERNAME, null);
	}

	public boolean setCacheGarminUsername(String username) {
		return setDefaults(mContext, GARMIN_CONNECT_USERNAME, username);
	}
	
	public String getCacheGarminPassword() {
		return getDefaults(mContext, GARMIN_CONNECT_PASSWORD, null);
	}

	public boolean setCacheGarminPassword(String token) {
		return setDefaults(mContext, GARMIN_CONNECT_PASSWORD, token);
	}

	// mark user as logged in.
	public void userLogin() {
		setDefaults(mContext, LOGIN_KEY, LOGGED_IN);
	}
	// mark user as logged out.
	public void userLogout() {
		// Only the marker is removed. The profile fields stay stored, but getCacheUserAccount
		// returns null until userLogin runs again.
		removeDefaults(mContext, LOGIN_KEY);
	}
	// user login status check.
	public boolean isLoggedIn() {
		
		// This check comes first because calling equals on a missing value would throw
		// NullPointerException.
		if (getDefaults(mContext, LOGIN_KEY, null) == null){
			return false;
		}
		
		// The value is read a second time here. Any stored string other than "logged_in" counts as
		// logged out.
		return getDefaults(mContext, LOGIN_KEY, null).equals(LOGGED_IN);
	}
	
	public boolean setLatesetProgramID(String programID){
		return setDefaults(mContext, LATESET_PROGRAM_ID,programID);
	}
	
	public String getLatesetProgramID(){
		// Returns the string "0" when no program id has been saved.
		return getDefaults(mContext, LATESET_PROGRAM_ID, "0");
	}
	
	public boolean setAlwaysPublishRoutes(Boolean b){
		return setDefaults(mContext, ALWAYS_PUBLISH_ROUTES_KEY, b);
	}
	
	public boolean isAlwaysPublishRoutes(){
		return getDefaults(mContext, ALWAYS_PUBLISH_ROUTES_KEY);
	}
	
	public boolean setNeverPublishRoutes(Boolean b){
		return setDefaults(mContext, NEVER_PUBLISH_ROUTES_KEY, b);
	}
	
	public boolean isNeverPublishRoutes(){
		return getDefaults(mContext, NEVER_PUBLISH_ROUTES_KEY);
	}
	
	//check if any program is updated.
	public boolean setCheckProgramUpdate(Boolean b){
		return setDefaults(mContext, CHECK_PROGRAM_UPDATE_KEY, b);
	}
	
	public boolean isCheckProgramUpdate(){
		// Defaults to true, so program update checks are on until explicitly turned off.
		// isShowBarChartInSummary and isCheckEPO follow the same pattern.
		return getDefaults(mContext, CHECK_PROGRAM_UPDATE_KEY,true);
	}
	
	// news version already read.
	public boolean setNewsVerAlreadyRead(int i){
		return setDefaults(mContext, NEWS_VER_ALREADY_READ_KEY, i);
	}
	
	public int getNewsVerAlreadyRead(){
		return getDefaults(mContext, NEWS_VER_ALREADY_READ_KEY,0);
	}
	
	// algorithm tuning.
	public boolean setSwimAlgoParam(String param){
		return setDefaults(mContext, ALGO_PARAM_KEY, param);
	}
	
	public String getSwimAlgoParam(){
		return getDefaults(mContext, ALGO_PARAM_KEY,null);
	}
	
	public boolean isShowBarChartInSummary(){
		return getDefaults(mContext, SUMMARY_SHOW_CHART,true);
	}
	
	// chart on summary page.
	public boolean setShowBarChartInSummary(boolean b){
		return setDefaults(mContext, SUMMARY_SHOW_CHART, b);
	}

	// user summary setting.
	public boolean setSummaryChartCategory(int category){
		return setDefaults(mContext, SUMMARY_CHART_CATEGORY, category);
	}
	
	public int getSummaryChartCategory(){
		// The fallback is a string resource id, so a stored category is expected to be one of the
		// R.string ids passed to setSummaryChartCategory.
		return getDefaults(mContext, SUMMARY_CHART_CATEGORY,R.string.stat_category_totalSwimTime);
	}

	public boolean isSummaryChartIsOpen(){
		return getDefaults(mContext, SUMMARY_CHART_IS_OPEN);
	}
	
	public boolean setSummaryChartIsOpen(boolean b){
		return setDefaults(mContext, SUMMARY_CHART_IS_OPEN, b);
	}
	
	public boolean setSummaryChartDateMode(int mode){
		return setDefaults(mContext, SUMMARY_CHART_DATEMODE, mode);
	}
	
	public int getSummaryChartDateMode(){
		// Returns 0 when no date mode has been saved.
		return getDefaults(mContext, SUMMARY_CHART_DATEMODE, 0);
	}
	
	// MARLIN MAG offset.
	public boolean setMagOffset(Short x, Short y ,Short z){
		// The && operator short-circuits, so if the X write reports failure, Y and Z are not
		// written. Returns true only when all three writes succeed.
		return setDefaults(mContext, MAG_OFFSET_X_KEY, x) && 
			   setDefaults(mContext, MAG_OFFSET_Y_KEY, y) && 
			   setDefaults(mContext, MAG_OFFSET_Z_KEY, z);
	}
	
	/**
	 * All three keys are removed in one commit, which writes synchronously and returns whether it
	 * succeeded. Afterwards getMagOffset returns null.
	 */
	public boolean clearMagOFfset(){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		return prefs.edit().remove(MAG_OFFSET_X_KEY).remove(MAG_OFFSET_Y_KEY).remove(MAG_OFFSET_Z_KEY).commit();
	}
	
	/**
	 * Returns null unless all three keys exist, so a partial set, such as one left by a failed
	 * setMagOffset, is never returned.
	 */
	public short[] getMagOffset(){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Presence is checked directly in the default SharedPreferences under the same key
		// strings, before any value is read.
		if (!prefs.contains(MAG_OFFSET_X_KEY) || !prefs.contains(MAG_OFFSET_Y_KEY) || !prefs.contains(MAG_OFFSET_Z_KEY)){
			return null;
		}
		
		// Each value is read with a fallback of 0 and narrowed to short. A value outside -32768 to
		// 32767 wraps, for example 40000 becomes -25536.
		short[] offset = {(short)getDefaults(mContext, MAG_OFFSET_X_KEY, 0),
				(short)getDefaults(mContext, MAG_OFFSET_Y_KEY, 0),
				(short)getDefaults(mContext, MAG_OFFSET_Z_KEY, 0)};
		return offset;
	}
	
	public boolean setUseAutoNaviMap(boolean b){
		return setDefaults(mContext, USE_AUTONAVI_MAP, b);
	}
	
	public boolean isUseAutoNaviMap(){
		return getDefaults(mContext, USE_AUTONAVI_MAP);
	}
	
	public boolean setCheckEPO(boolean b){
		return setDefaults(mContext, CHECK_EPO, b);
	}
	
	public boolean isCheckEPO(){
		return getDefaults(mContext, CHECK_EPO, true);
	}

}

/*
 * Static helpers that keep app-level state under fixed string keys, using the inherited
 * setDefaults and getDefaults helpers: a first-run flag, details of the last swim, swim
 * achievements and times, and sync timestamps. No instance is needed, because each call takes the
 * Context and reads or writes one key. The exception is resetSetUp, which writes two. String
 * getters pass null as the fallback and long getters pass 0, so callers must treat null and 0 as
 * "not stored yet".
 */
package com.zenrino.marlin.Object.Settings;

import android.content.Context;

public class AppCache extends Setting{
	
	

	/**
	 * These are the two values written to the first-run flag. Only FINISH is ever compared
	 * against.
	 */
	private static final String FINISH = "finish";
	private static final String NOT_FINISH = "not_finish";
	private static final String FIRST_TIME_START_FLAG = "first_time_start_flag";
	/**
	 * The stored key is "swim_timers", which differs from the constant's name. Changing any of
	 * these key strings leaves values saved under the old string unreachable.
	 */
	private static final String SWIM_TIMES = "swim_timers";
	private static final String LAST_SWIM_INFO = "last_swim_info";
	private static final String LAST_SWIM_DATE = "last_swim_date";
	private static final String LAST_SWIM_DATE_LONG = "last_swim_date_long";
	private static final String LAST_SWIM_IS_POOL = "last_swim_is_pool";
	private static final String SWIM_ACHIEVEMENT = "swim_achievement";
	private static final String LAST_SYNC_TIME = "last_sync_time";
	private static final String LAST_CLOUD_SYNC_TIME = "last_cloud_sync_time";
	private static final String LAST_SYNC_TIME_LONG = "last_sync_time_long";

	public static void finishSetUp(Context mContext){
		setDefaults(mContext, FIRST_TIME_START_FLAG, FINISH);
	}
	
	/**
	 * Writes "not_finish" to the flag and zeroes the cloud sync time. Afterwards firstTimeStartApp
	 * returns true again, and getCacheLastCloudSyncTime returns 0, the same as when nothing was
	 * ever stored.
	 */
	public static void resetSetUp(Context mContext){
		setDefaults(mContext, FIRST_TIME_START_FLAG, NOT_FINISH);
		setCacheLastCloudSyncTime(mContext, 0);
	}

	/**
	 * Any value other than "finish" counts as a first start, including the fallback returned when
	 * the key is absent. So only a call to finishSetUp makes this return false.
	 */
	public static boolean firstTimeStartApp(Context mContext){
		return !getDefaults(mContext, FIRST_TIME_START_FLAG, "NOT_FINISH").equals(FINISH);
	}
	
	public static boolean setCacheLastSwimDate(Context mContext,String data){
		return setDefaults(mContext, LAST_SWIM_DATE, data);
	}
	
	public static String getCacheLastSwimDate(Context mContext){
		return getDefaults(mContext, LAST_SWIM_DATE, null);
	}
	
	public static boolean setCacheLastSwimInfo(Context mContext,String mode){
		return setDefaults(mContext, LAST_SWIM_INFO, mode);
	}

	public static String getCacheLastSwimInfo(Context mContext){
		return getDefaults(mContext, LAST_SWIM_INFO, null);
	}
	
	public static boolean setCacheLastSwimIsPool(Context mContext,boolean isPool){
		return setDefaults(mContext, LAST_SWIM_IS_POOL, isPool);
	}
	
	public static boolean getCacheLastSwimIsPool(Context mContext){
		return getDefaults(mContext, LAST_SWIM_IS_POOL);
	}
	
	public static boolean setCacheSwimAchievement(Context mContext,String data){
		return setDefaults(mContext, SWIM_ACHIEVEMENT, data);
	}
	
	public static String getCacheSwimAchievemwnt(Context mContext){
		return getDefaults(mContext, SWIM_ACHIEVEMENT, null);
	}
	
	public static boolean setCacheSwimTimes(Context mContext,String data){
		return setDefaults(mContext, SWIM_TIMES, data);
	}

	public static String getCacheSwimTimes(Context mContext){
		return getDefaults(mContext, SWIM_TIMES, null);
	}
	
	public static boolean setCacheLastSyncTime(Context mContext,String time){
		return setDefaults(mContext, LAST_SYNC_TIME, time);
	}
	
	public static String getCacheLastSyncTime(Context mContext){
		return getDefaults(mContext, LAST_SYNC_TIME, null);
	}
	
	public static boolean setCacheLastSyncTimeLong(Context mContext,long time){
		return setDefaults(mContext, LAST_SYNC_TIME_LONG, time);
	}
	
	/**
	 * Returns 0 until a sync time has been stored, so 0 means no sync has been recorded yet.
	 */
	public static long getCacheLastSynTimeLong(Context mContext){
		return getDefaults(mContext, LAST_SYNC_TIME_LONG, (long)0);
	}
	
	public static boolean setCacheLastSwimDateLong(Context mContext,long time){
		return setDefaults(mContext, LAST_SWIM_DATE_LONG, time);
	}
	
	public static long getCacheLastSwimDateLong(Context mContext){
		return getDefaults(mContext, LAST_SWIM_DATE_LONG, (long)0);
	}
	
	/**
	 * resetSetUp writes 0 here, so after a reset this reads the same as a fresh install.
	 */
	public static long getCacheLastCloudSyncTime(Context mContext){
		return getDefaults(mContext, LAST_CLOUD_SYNC_TIME, (long)0);
	}
	
	public static boolean setCacheLastCloudSyncTime(Context mContext,long time){
		return setDefaults(mContext, LAST_CLOUD_SYNC_TIME, time);
	}
	
}

/*
 * Per-instance accessors for the device address, name and sync address, each kept under its own
 * key through the inherited getDefaults, setDefaults and removeDefaults helpers. Every call uses
 * the Context passed to the constructor. Getters return null when a key is absent, and the sync
 * address can also be read as an int.
 */
package com.zenrino.marlin.Object.Settings;

import android.content.Context;

public class DeviceSetting extends Setting{
	
	//DATA_KEY
	
	private static final String MARLIN_ADDRESS_KEY = "marlin_address_key";
	private static final String MARLIN_NAME_KEY = "marlin_name_key";
	/**
	 * The stored key string is "marlin_sync_name_key". Keep it unchanged, or previously saved sync
	 * addresses are no longer found.
	 */
	private static final String MARLIN_SYNC_ADDRESS_KEY = "marlin_sync_name_key";

	private Context mContext;

	public DeviceSetting(Context context){
		this.mContext = context;
	}
	
	// marlin device address preferences.
	public String getCacheMarlinAddress() {
		return getDefaults(mContext, MARLIN_ADDRESS_KEY, null);
	}
	
	public boolean setCacheMarlinAddress(String address) {
		return setDefaults(mContext, MARLIN_ADDRESS_KEY, address);
	}

	public void removeCacheMarlinAddress() {
		removeDefaults(mContext, MARLIN_ADDRESS_KEY);
	}
	
	// marlin device name preferences.
	public String getCacheMarlinName() {
		return getDefaults(mContext, MARLIN_NAME_KEY, null);
	}
	
	public boolean setCacheMarlinName(String name) {
		return setDefaults(mContext, MARLIN_NAME_KEY, name);
	}
	
	public void removeCacheMarlinName() {
		removeDefaults(mContext, MARLIN_NAME_KEY);
	}

	// Sync address setting.
	public String getCacheMarlinSyncAddress() {
		return getDefaults(mContext, MARLIN_SYNC_ADDRESS_KEY, null);
	}
	
	/**
	 * Returns 0 when nothing is stored or the text is not a plain decimal int. For example, "12"
	 * gives 12, while "abc" or "1.5" gives 0.
	 */
	public int getCacheMarlinSyncAddressInt() {
		String str = getDefaults(mContext, MARLIN_SYNC_ADDRESS_KEY, null);
		if (str == null) return 0;
		try {
			return Integer.parseInt(str);
		} catch (Exception e) {
			return 0;
		}
	}
	
	public boolean setCacheMarlinSyncAddress(String address) {
		return setDefaults(mContext, MARLIN_SYNC_ADDRESS_KEY, address);
	}
	
	public void removeCacheMarlinSyncAddress() {
		removeDefaults(mContext, MARLIN_SYNC_ADDRESS_KEY);
	}

}

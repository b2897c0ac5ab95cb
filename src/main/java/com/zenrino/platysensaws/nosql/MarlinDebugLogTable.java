/*
 * Maps one sync debug record onto the MARLIN_LOG DynamoDB table through the DynamoDBMapper
 * annotations on its getters. The mapper finds each property from a getter and setter pair and
 * writes it under the attributeName in the annotation. On load it rebuilds the object through the
 * implicit no-argument constructor and the setters. UserID and SyncTime form the composite primary
 * key, so a user can hold many records, one per distinct SyncTime string, and saving a second
 * object with the same pair targets the same item. Every value except the debug-log list is a
 * plain string.
 */
package com.zenrino.platysensaws.nosql;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

import java.util.List;

@DynamoDBTable(tableName = "MARLIN_LOG")
public class MarlinDebugLogTable {
    /**
     * Backing fields for the mapped properties. Their names play no part in the stored attribute
     * names, which come only from the getter annotations.
     */
    private String UserID;
    private String SyncTime;
    private String ReceivedData;
    private String TotalData;
    private List<String> SyncDebugLog;
    private String LastSyncAddress;
    private String DeviceCurrentAddress;
    private String MacAddress;
    private String FirmwareVersion;
    /**
     * The three offsets are held as text, so any numeric use needs parsing by the caller.
     */
    private String MagOffsetX;
    private String MagOffsetY;
    private String MagOffsetZ;
    private String BatteryLevel;
    private String VolumeLevel;
    private String AppVersion;

    @DynamoDBHashKey(attributeName = "UserID")
    public String getUserID() {
        return UserID;
    }

    public void setUserID(String userID) {
        UserID = userID;
    }

    /**
     * SyncTime is a String range key, so DynamoDB orders a user's records by string comparison,
     * not by numeric value: "9" sorts after "10". Range queries follow time order only if every
     * value has the same width and format.
     */
    @DynamoDBRangeKey(attributeName = "SyncTime")
    public String getSyncTime() {
        return SyncTime;
    }

    public void setSyncTime(String syncTime) {
        SyncTime = syncTime;
    }

    @DynamoDBAttribute(attributeName = "ReceivedData")
    public String getReceivedData() {
        return ReceivedData;
    }

    public void setReceivedData(String receivedData) {
        ReceivedData = receivedData;
    }

    @DynamoDBAttribute(attributeName = "TotalData")
    public String getTotalData() {
        return TotalData;
    }

    public void setTotalData(String totalData) {
        TotalData = totalData;
    }

    /**
     * Stored under SyncDataDebugLog, not SyncDebugLog, because the attribute name comes only from
     * this annotation. The mapper pairs this getter with setSyncDebugLog by their shared property
     * name, so renaming either method alone would break the mapping.
     */
    @DynamoDBAttribute(attributeName = "SyncDataDebugLog")
    public List<String> getSyncDebugLog() {
        return SyncDebugLog;
    }

    public void setSyncDebugLog(List<String> syncDebugLog) {
        SyncDebugLog = syncDebugLog;
    }

    @DynamoDBAttribute(attributeName = "LastSyncAddress")
    public String getLastSyncAddress() {
        return LastSyncAddress;
    }

    public void setLastSyncAddress(String lastSyncAddress) {
        LastSyncAddress = lastSyncAddress;
    }

    @DynamoDBAttribute(attributeName = "DeviceCurrentAddress")
    public String getDeviceCurrentAddress() {
        return DeviceCurrentAddress;
    }

    public void setDeviceCurrentAddress(String deviceCurrentAddress) {
        DeviceCurrentAddress = deviceCurrentAddress;
    }

    @DynamoDBAttribute(attributeName = "MacAddress")
    public String getMacAddress() {
        return MacAddress;
    }

    public void setMacAddress(String macAddress) {
        MacAddress = macAddress;
    }

    @DynamoDBAttribute(attributeName = "FirmwareVersion")
    public String getFirmwareVersion() {
        return FirmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        FirmwareVersion = firmwareVersion;
    }

    @DynamoDBAttribute(attributeName = "MagOffsetX")
    public String getMagOffsetX() {
        return MagOffsetX;
    }

    public void setMagOffsetX(String magOffsetX) {
        MagOffsetX = magOffsetX;
    }

    @DynamoDBAttribute(attributeName = "MagOffsetY")
    public String getMagOffsetY() {
        return MagOffsetY;
    }

    public void setMagOffsetY(String magOffsetY) {
        MagOffsetY = magOffsetY;
    }

    @DynamoDBAttribute(attributeName = "MagOffsetZ")
    public String getMagOffsetZ() {
        return MagOffsetZ;
    }

    public void setMagOffsetZ(String magOffsetZ) {
        MagOffsetZ = magOffsetZ;
    }

    @DynamoDBAttribute(attributeName = "BatteryLevel")
    public String getBatteryLevel() {
        return BatteryLevel;
    }

    public void setBatteryLevel(String batteryLevel) {
        BatteryLevel = batteryLevel;
    }

    @DynamoDBAttribute(attributeName = "VolumeLevel")
    public String getVolumeLevel() {
        return VolumeLevel;
    }

    public void setVolumeLevel(String volumeLevel) {
        VolumeLevel = volumeLevel;
    }

    @DynamoDBAttribute(attributeName = "AppVersion")
    public String getAppVersion() {
        return AppVersion;
    }

    public void setAppVersion(String appVersion) {
        AppVersion = appVersion;
    }
}

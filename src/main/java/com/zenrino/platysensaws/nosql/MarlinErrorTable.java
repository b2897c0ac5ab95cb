/*
 * Maps one error report onto the MARLIN_ERRLOG DynamoDB table through DynamoDBMapper getter
 * annotations, keyed by UserID as hash key and SyncTime as range key. Because the key is the pair,
 * two errors for the same user with the same SyncTime map to one item, so a later save targets the
 * earlier one.
 */
package com.zenrino.platysensaws.nosql;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

@DynamoDBTable(tableName = "MARLIN_ERRLOG")
public class MarlinErrorTable {
    private String UserID;
    /**
     * SyncTime is numeric here, unlike the string sort key of MARLIN_LOG, so DynamoDB orders a
     * user's errors by numeric value and 9 comes before 10.
     */
    private long SyncTime;
    private String AppVersion;
    private String Error;
    private String FWVersion;
    /**
     * SwimTime is a long here, while the swim tables key it as a String.
     */
    private long SwimTime;
    private String SwimType;

    @DynamoDBHashKey(attributeName = "UserID")
    public String getUserID() {
        return UserID;
    }

    public void setUserID(String UserID) {
        this.UserID = UserID;
    }

    @DynamoDBRangeKey(attributeName = "SyncTime")
    public long getSyncTime() {
        return SyncTime;
    }

    public void setSyncTime(long SyncTime) {
        this.SyncTime = SyncTime;
    }

    @DynamoDBAttribute(attributeName = "AppVersion")
    public String getAppVersion() {
        return AppVersion;
    }

    public void setAppVersion(String AppVersion) {
        this.AppVersion = AppVersion;
    }

    @DynamoDBAttribute(attributeName = "Error")
    public String getError() {
        return Error;
    }

    public void setError(String Error) {
        this.Error = Error;
    }

    @DynamoDBAttribute(attributeName = "FWVersion")
    public String getFWVersion() {
        return FWVersion;
    }

    public void setFWVersion(String FWVersion) {
        this.FWVersion = FWVersion;
    }

    @DynamoDBAttribute(attributeName = "SwimTime")
    public long getSwimTime() {
        return SwimTime;
    }

    public void setSwimTime(long SwimTime) {
        this.SwimTime = SwimTime;
    }

    @DynamoDBAttribute(attributeName = "SwimType")
    public String getSwimType() {
        return SwimType;
    }

    public void setSwimType(String SwimType) {
        this.SwimType = SwimType;
    }
}

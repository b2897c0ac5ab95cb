/*
 * Maps one pool swim session onto the MARLIN_POOLSWIM DynamoDB table through DynamoDBMapper getter
 * annotations, keyed by UserID as hash key and the String SwimTime as range key. LapData holds a
 * list of strings next to the lap count, calories, duration and pool length. The nested ExtraData
 * class is marked as a DynamoDB document, so the mapper stores it as a single map value inside the
 * ExtraDataFromCoach attribute of the same item rather than in a separate table. Both classes are
 * created through their implicit no-argument constructors and filled through the setters.
 */
package com.zenrino.platysensaws.nosql;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBDocument;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

import java.util.List;

@DynamoDBTable(tableName = "MARLIN_POOLSWIM")
public class MarlinPoolSwimTable {
    private String UserID;
    /**
     * As in the other swim table, the range key is a String, so "9" sorts after "10", and time
     * order holds only for values of the same width and format.
     */
    private String SwimTime;
    private String DeviceID;
    private List<String> LapData;
    private int Lap;
    private double Calories;
    private String ReportParam;
    private long Duration;
    /**
     * PoolLength is text, not a number, so any arithmetic on it needs parsing by the caller.
     */
    private String PoolLength;
    private String AppVersion;
    private long SyncTime;
    private long LastEditTime;
    private String Program;
    private String Firmware;
    private int ActualSwimTime;
    private int TimeZone;
    private String FromCoach;
    private ExtraData ExtraDataFromCoach;

    @DynamoDBHashKey(attributeName = "UserID")
    public String getUserID() {
        return UserID;
    }

    public void setUserID(String UserID) {
        this.UserID = UserID;
    }

    @DynamoDBRangeKey(attributeName = "SwimTime")
    public String getSwimTime() {
        return SwimTime;
    }

    public void setSwimTime(String SwimTime) {
        this.SwimTime = SwimTime;
    }

    /**
     * The mapper derives the property name DurationTime from this getter and its matching setter,
     * while the stored attribute is Duration. Renaming only one of the two methods would break the
     * pairing.
     */
    @DynamoDBAttribute(attributeName = "Duration")
    public long getDurationTime() {
        return Duration;
    }

    public void setDurationTime(long Duration) {
        this.Duration = Duration;
    }

    @DynamoDBAttribute(attributeName = "DeviceID")
    public String getDeviceID() {
        return DeviceID;
    }

    public void setDeviceID(String DeviceID) {
        this.DeviceID = DeviceID;
    }

    @DynamoDBAttribute(attributeName = "Lap")
    public int getLap() {
        return Lap;
    }

    public void setLap(int Lap) {
        this.Lap = Lap;
    }

    @DynamoDBAttribute(attributeName = "Calories")
    public double getCalories() {
        return Calories;
    }

    public void setCalories(double Calories) {
        this.Calories = Calories;
    }

    @DynamoDBAttribute(attributeName = "LapData")
    public List<String> getLapData() {
        return LapData;
    }

    public void setLapData(List<String> LapData) {
        this.LapData = LapData;
    }

    @DynamoDBAttribute(attributeName = "ReportParam")
    public String getReportParam() {
        return ReportParam;
    }

    public void setReportParam(String ReportParam) {
        this.ReportParam = ReportParam;
    }

    @DynamoDBAttribute(attributeName = "LastEditTime")
    public long getLastEditTime() {
        return LastEditTime;
    }

    public void setLastEditTime(long LastEditTime) {
        this.LastEditTime = LastEditTime;
    }

    @DynamoDBAttribute(attributeName = "PoolLength")
    public String getPoolLength() {
        return PoolLength;
    }

    public void setPoolLength(String PoolLength) {
        this.PoolLength = PoolLength;
    }

    @DynamoDBAttribute(attributeName = "AppVersion")
    public String getAppVersion() {
        return AppVersion;
    }

    public void setAppVersion(String AppVersion) {
        this.AppVersion = AppVersion;
    }

    @DynamoDBAttribute(attributeName = "SyncTime")
    public long getSyncTime() {
        return SyncTime;
    }

    public void setSyncTime(long SyncTime) {
        this.SyncTime = SyncTime;
    }

    @DynamoDBAttribute(attributeName = "Program")
    public String getProgram() {
        return Program;
    }

    public void setProgram(String Program) {
        this.Program = Program;
    }

    @DynamoDBAttribute(attributeName = "Firmware")
    public String getFirmware() {
        return Firmware;
    }

    /**
     * The parameter name differs, but this still sets the Firmware property stored under the
     * attribute Firmware.
     */
    public void setFirmware(String FirmwareVersion) {
        this.Firmware = FirmwareVersion;
    }

    @DynamoDBAttribute(attributeName = "ActualSwimTime")
    public int getActualSwimTime() {
        return ActualSwimTime;
    }

    public void setActualSwimTime(int ActualSwimTime) {
        this.ActualSwimTime = ActualSwimTime;
    }

    @DynamoDBAttribute(attributeName = "TimeZone")
    public int getTimeZone() {
        return TimeZone;
    }

    public void setTimeZone(int TimeZone) {
        this.TimeZone = TimeZone;
    }

    @DynamoDBAttribute(attributeName = "FromCoach")
    public String getFromCoach() {
        return FromCoach;
    }

    public void setFromCoach(String fromCoach) {
        FromCoach = fromCoach;
    }

    /**
     * A null ExtraData gives this attribute no map value. When it is set, its two properties are
     * stored as keys of that map.
     */
    @DynamoDBAttribute(attributeName = "ExtraDataFromCoach")
    public ExtraData getExtraDataFromCoach() {
        return ExtraDataFromCoach;
    }

    public void setExtraDataFromCoach(ExtraData extraDataFromCoach) {
        ExtraDataFromCoach = extraDataFromCoach;
    }

    /**
     * Annotated as a document rather than a table, so it has no key and exists only nested inside
     * a MarlinPoolSwimTable item.
     */
    @DynamoDBDocument
    public static class ExtraData {
        private List<String> StyleList;
        /**
         * TotalStroke is boxed, so an ExtraData can carry a style list without a stroke total.
         * Here null and 0 stay distinct, unlike the int fields of the outer class.
         */
        private Integer TotalStroke;

        @DynamoDBAttribute(attributeName = "StyleList")
        public List<String> getStyleList() {
            return StyleList;
        }

        public void setStyleList(List<String> styleList) {
            StyleList = styleList;
        }

        @DynamoDBAttribute(attributeName = "TotalStroke")
        public Integer getTotalStroke() {
            return TotalStroke;
        }

        public void setTotalStroke(Integer totalStroke) {
            TotalStroke = totalStroke;
        }
    }
}

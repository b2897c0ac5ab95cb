/*
 * Maps one swim session record onto the MARLIN_OPENSWIM DynamoDB table through DynamoDBMapper
 * annotations on each getter. UserID is the hash key and the String SwimTime is the range key, so
 * each user has one item per distinct SwimTime string, and a user's items sort by string
 * comparison. SwimData holds a list of strings, while totals such as distance, calories and stroke
 * count sit in separate numeric attributes. The mapper builds instances with the implicit
 * no-argument constructor and fills them through the setters.
 */
package com.zenrino.platysensaws.nosql;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

import java.util.List;

@DynamoDBTable(tableName = "MARLIN_OPENSWIM")
public class MarlinOpenSwimTable {

    private String UserID;
    private String SwimTime;
    private String DeviceID;
    /**
     * The getter returns this field itself, not a copy, so changes a caller makes to the returned
     * list show up in this object before the next save.
     */
    private List<String> SwimData;
    private int Distance;
    private double Calories;
    private String CourseID;
    /**
     * SyncTime here is a plain numeric attribute, not part of the key, so two saves that differ
     * only in SyncTime hit the same item.
     */
    private long SyncTime;
    private String ReportParam;
    private long Duration;
    private String AppVersion;
    private long LastEditTime;
    private String Course;
    private String Firmware;
    private int ActualSwimTime;
    private int ReportType;
    private int StrokeCount;
    private String Title;
    /**
     * SportType is boxed so it can be null, which lets an item carry no SportType at all. The int
     * fields around it cannot be null, and an item missing one of them loads as 0.
     */
    private Integer SportType;
    private int TimeZone;
    /**
     * ProgramID is a long, matching the long range key ProgID of MARLIN_TRAINING_PROG.
     */
    private long ProgramID;

    @DynamoDBHashKey(attributeName = "UserID")
    public String getUserID() {
        return UserID;
    }

    public void setUserID(String UserID) {
        this.UserID = UserID;
    }

    /**
     * String range key: "9" sorts after "10", so time order among a user's sessions holds only
     * when every SwimTime has the same width and format.
     */
    @DynamoDBRangeKey(attributeName = "SwimTime")
    public String getSwimTime() {
        return SwimTime;
    }

    public void setSwimTime(String SwimTime) {
        this.SwimTime = SwimTime;
    }

    /**
     * The mapper names this property DurationTime after the getter and setter pair, but stores it
     * as the attribute Duration. The field name is irrelevant, and renaming only one of the two
     * methods would drop the mapping.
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

    @DynamoDBAttribute(attributeName = "SwimData")
    public List<String> getSwimData() {
        return SwimData;
    }

    public void setSwimData(List<String> SwimData) {
        this.SwimData = SwimData;
    }

    @DynamoDBAttribute(attributeName = "Distance")
    public int getDistance() {
        return Distance;
    }

    public void setDistance(int Distance) {
        this.Distance = Distance;
    }

    @DynamoDBAttribute(attributeName = "Calories")
    public double getCalories() {
        return Calories;
    }

    public void setCalories(double Calories) {
        this.Calories = Calories;
    }

    @DynamoDBAttribute(attributeName = "CourseID")
    public String getCourseID() {
        return CourseID;
    }

    public void setCourseID(String courseID) {
        CourseID = courseID;
    }

    @DynamoDBAttribute(attributeName = "SyncTime")
    public long getSyncTime() {
        return SyncTime;
    }

    public void setSyncTime(long syncTime) {
        SyncTime = syncTime;
    }

    @DynamoDBAttribute(attributeName = "ReportParam")
    public String getReportParam() {
        return ReportParam;
    }

    public void setReportParam(String reportParam) {
        ReportParam = reportParam;
    }

    @DynamoDBAttribute(attributeName = "AppVersion")
    public String getAppVersion() {
        return AppVersion;
    }

    public void setAppVersion(String appVersion) {
        AppVersion = appVersion;
    }

    @DynamoDBAttribute(attributeName = "LastEditTime")
    public long getLastEditTime() {


        return LastEditTime;
    }

    public void setLastEditTime(long lastEditTime) {
        LastEditTime = lastEditTime;
    }

    @DynamoDBAttribute(attributeName = "Course")
    public String getCourse() {
        return Course;
    }

    public void setCourse(String course) {
        Course = course;
    }

    @DynamoDBAttribute(attributeName = "ActualSwimTime")
    public int getActualSwimTime() {
        return ActualSwimTime;
    }

    public void setActualSwimTime(int ActualSwimTime) {
        this.ActualSwimTime = ActualSwimTime;
    }

    @DynamoDBAttribute(attributeName = "Firmware")
    public String getFirmware() {
        return Firmware;
    }

    public void setFirmware(String Firmware) {
        this.Firmware = Firmware;
    }

    @DynamoDBAttribute(attributeName = "ReportType")
    public int getReportType() {
        return ReportType;
    }

    public void setReportType(int ReportType) {
        this.ReportType = ReportType;
    }

    @DynamoDBAttribute(attributeName = "StrokeCount")
    public int getStrokeCount() {
        return StrokeCount;
    }

    public void setStrokeCount(int StrokeCount) {
        this.StrokeCount = StrokeCount;
    }

    @DynamoDBAttribute(attributeName = "Title")
    public String getTitle() {
        return Title;
    }

    public void setTitle(String Title) {
        this.Title = Title;
    }

    @DynamoDBAttribute(attributeName = "SportType")
    public Integer getSportType() {
        return SportType;
    }

    public void setSportType(Integer SportType) {
        this.SportType = SportType;
    }

    @DynamoDBAttribute(attributeName = "TimeZone")
    public int getTimeZone() {
        return TimeZone;
    }

    public void setTimeZone(int TimeZone) {
        this.TimeZone = TimeZone;
    }

    @DynamoDBAttribute(attributeName = "ProgramID")
    public long getProgramID() {
        return ProgramID;
    }

    public void setProgramID(long programID) {
        ProgramID = programID;
    }
}

/*
 * Maps one item of the MARLIN_USEREDITTABLE DynamoDB table, keyed only by UserID, so each user has
 * at most one item holding four edit times as longs.
 */
package com.zenrino.platysensaws.nosql;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

@DynamoDBTable(tableName = "MARLIN_USEREDITTABLE")
public class MarlinUserEditTable {
    private String UserID;
    /**
     * All four times are primitive longs, so they read as 0 until set and are always written on
     * save, never left out.
     */
    private long PoolEditTime;
    private long OpenEditTime;
    private long CourseEditTime;
    private long TrainingEditTime;

    /**
     * With no range key, saving another object with an existing UserID targets that user's single
     * item rather than adding a second one.
     */
    @DynamoDBHashKey(attributeName = "UserID")
    public String getUserID() {
        return UserID;
    }

    public void setUserID(String userID) {
        UserID = userID;
    }

    @DynamoDBAttribute(attributeName = "PoolEditTime")
    public long getPoolEditTime() {
        return PoolEditTime;
    }

    public void setPoolEditTime(long poolEditTime) {
        PoolEditTime = poolEditTime;
    }

    @DynamoDBAttribute(attributeName = "OpenEditTime")
    public long getOpenEditTime() {
        return OpenEditTime;
    }

    public void setOpenEditTime(long openEditTime) {
        OpenEditTime = openEditTime;
    }

    @DynamoDBAttribute(attributeName = "CourseEditTime")
    public long getCourseEditTime() {
        return CourseEditTime;
    }

    public void setCourseEditTime(long courseEditTime) {
        CourseEditTime = courseEditTime;
    }

    @DynamoDBAttribute(attributeName = "TrainingEditTime")
    public long getTrainingEditTime() {
        return TrainingEditTime;
    }

    public void setTrainingEditTime(long trainingEditTime) {
        TrainingEditTime = trainingEditTime;
    }
}

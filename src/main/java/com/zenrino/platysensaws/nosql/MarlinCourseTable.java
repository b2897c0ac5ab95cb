/*
 * Maps one course item of the MARLIN_COURSE DynamoDB table for DynamoDBMapper through the
 * annotated getters and their setters. Items are keyed by UserID with CourseID as sort key, so
 * each user owns a set of courses. Two Java names differ from the stored attribute names, so
 * renaming a field leaves the stored data as it is, while editing an attributeName makes existing
 * items load without that value.
 */
package com.zenrino.platysensaws.nosql;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

import java.util.List;

@DynamoDBTable(tableName = "MARLIN_COURSE")
public class MarlinCourseTable {

    /** key **/
    private String UserID;
    private String CourseID;

    private List<String> WayPoints;     // stored as GPSPredefined

    private String CourseName;

    /**
     * Stored under the CourseDistance attribute; a primitive, so an item without it loads as 0.0.
     */
    private double Distance;

    /**
     * A primitive, so an item without LoopTime loads as 0.
     */
    private int LoopTime;


    /**
     * @return The UserID
     */

    @DynamoDBHashKey(attributeName = "UserID")
    public String getUserID() {
        return UserID;
    }
    public void setUserID(String UserID) {
        this.UserID = UserID;
    }

    /**
     * @return The CourseID
     */

    @DynamoDBRangeKey(attributeName = "CourseID")
    public String getCourseID() {
        return CourseID;
    }
    public void setCourseID(String CourseID) {
        this.CourseID = CourseID;
    }

    /**
     * @return The predefined GPS waypoints of the course
     */

    @DynamoDBAttribute(attributeName = "GPSPredefined")
    public List<String> getWayPoints() {
        return WayPoints;
    }
    public void setWayPoints(List<String> waypoints) {
        this.WayPoints = waypoints;
    }

    /**
     * @return The CourseName
     */

    @DynamoDBAttribute(attributeName = "CourseName")
    public String getCourseName(){ return CourseName;}
    public void setCourseName(String coursename) {
        this.CourseName = coursename;
    }

    /**
     * @return The distance of the course
     */
    @DynamoDBAttribute(attributeName = "CourseDistance")
    public double getDistance(){return Distance;}
    public void setDistance(double distance){this.Distance = distance;}

    /**
     * @return The loop time of the course
     */
    @DynamoDBAttribute(attributeName = "LoopTime")
    public int getLoopTime(){return LoopTime;}
    public void setLoopTime(int looptime){this.LoopTime = looptime;}

}

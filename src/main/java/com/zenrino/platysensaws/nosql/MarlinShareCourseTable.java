/*
 * Maps one item of the MARLIN_SHARE_COURSE DynamoDB table to a plain bean. The mobile DynamoDB
 * mapper fills it through the setters when loading and reads it through the annotated getters when
 * saving. Items are keyed by Country as hash key and ShareCourseID as range key, so one Country
 * can hold many courses, sorted by that ID.
 */
package com.zenrino.platysensaws.nosql;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

import java.util.List;
import java.util.Map;

@DynamoDBTable(tableName = "MARLIN_SHARE_COURSE")
public class MarlinShareCourseTable{
    private String Country;
    private String ShareCourseID;
    /**
     * The start coordinates are primitive doubles and can never be null, so a course saved without
     * them stores 0.0, unlike Distance, which is boxed and may be null.
     */
    private double StartLat;
    private double StartLng;
    private String Title;
    private Double Distance;

    /**
     * Each list entry is one map of Double values, and a DynamoDB list keeps its entries in the
     * order they were saved.
     */
    private List<Map<String, Double>> Waypoints;

    @DynamoDBHashKey(attributeName = "Country")
    public String getCountry() {
        return Country;
    }

    public void setCountry(String country) {
        Country = country;
    }

    /**
     * Together with Country this forms the primary key, so the same ShareCourseID may repeat under
     * different Country values but identifies one item within a Country.
     */
    @DynamoDBRangeKey(attributeName = "ShareCourseID")
    public String getShareCourseID() {
        return ShareCourseID;
    }

    public void setShareCourseID(String shareCourseID) {
        ShareCourseID = shareCourseID;
    }

    @DynamoDBAttribute(attributeName = "StartLat")
    public double getStartLat() {
        return StartLat;
    }

    public void setStartLat(double startLat) {
        StartLat = startLat;
    }

    @DynamoDBAttribute(attributeName = "StartLng")
    public double getStartLng() {
        return StartLng;
    }

    public void setStartLng(double startLng) {
        StartLng = startLng;
    }

    @DynamoDBAttribute(attributeName = "Distance")
    public Double getDistance() {
        return Distance;
    }

    public void setDistance(Double distance) {
        Distance = distance;
    }

    @DynamoDBAttribute(attributeName = "Waypoints")
    public List<Map<String, Double>> getWaypoints() {
        return Waypoints;
    }

    public void setWaypoints(List<Map<String, Double>> waypoints) {
        Waypoints = waypoints;
    }

    @DynamoDBAttribute(attributeName = "Title")
    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }
}

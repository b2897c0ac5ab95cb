/*
 * Maps one coach item of the MARLIN_COACH_TABLE DynamoDB table for DynamoDBMapper through the
 * annotated getters and their setters. The partition key is SwimClubID and the sort key CoachID,
 * so all coaches of a club share a partition and a CoachID need only be unique within its club.
 */
package com.zenrino.platysensaws.nosql;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

import java.util.List;

@DynamoDBTable(tableName = "MARLIN_COACH_TABLE")
public class MarlinCoachTable {   // coach is in a club

    private String CoachID;

    private String SwimClubID;

    /**
     * A plain attribute distinct from the CoachID sort key, so no key lookup by this value is
     * possible through this mapping.
     */
    private String CoachUserID;

    /**
     * Holds several supervisor IDs for one coach; null when the item has none.
     */
    private List<String> SupervisorID;

    private String CoachName;


    /**
     * @return The ID of the swim club.
     */

    @DynamoDBHashKey(attributeName = "SwimClubID")
    public String getSwimClubID() {
        return SwimClubID;
    }
    public void setSwimClubID(String swimclubid) {
        this.SwimClubID = swimclubid;
    }

    @DynamoDBRangeKey(attributeName = "CoachID")
    public String getCoachID() {
        return CoachID;
    }
    public void setCoachID(String CoachId) {
        this.CoachID = CoachId;
    }

    /**
     * @return The user ID of the coach.
     */
    @DynamoDBAttribute(attributeName = "CoachUserID")
    public String getCoachUserID() {
        return CoachUserID;
    }

    public void setCoachUserID(String coachId) {
        this.CoachUserID = coachId;
    }

    /**
     * @return The Name of the coach.
     */

    @DynamoDBAttribute(attributeName = "CoachName")
    public String getCoachName() {
        return CoachName;
    }
    public void setCoachName(String coachname) {
        this.CoachName=coachname;
    }


    /**
     * @return The supervisor IDs.
     */
    @DynamoDBAttribute(attributeName = "SupervisorID")
    public List<String> getSupervisorID() {
        return SupervisorID;
    }

    public void setSupervisorID(List<String> supervisorid) {
        this.SupervisorID = supervisorid;
    }

}

/*
 * Maps one training program onto the MARLIN_TRAINING_PROG DynamoDB table through DynamoDBMapper
 * getter annotations, keyed by UserID as hash key and the numeric ProgID as range key. A user's
 * programs therefore sort by ProgID as a number. The program body is held as a list of strings in
 * Prog.
 */
package com.zenrino.platysensaws.nosql;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBNativeBoolean;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

import java.util.List;

@DynamoDBTable(tableName = "MARLIN_TRAINING_PROG")
public class MarlinProgramTable {
    private String UserID;
    /**
     * ProgID is part of the key, so two programs of one user with the same ProgID address the same
     * item.
     */
    private long ProgID;
    private List<String> Prog;
    private String ProgName;
    private long LastEditTime;
    private String Creator;
    private Boolean AutoStartNext;
    private Boolean AutoComplete;
    private int ProgType;

    @DynamoDBHashKey(attributeName = "UserID")
    public String getUserID() {
        return UserID;
    }

    public void setUserID(String userID) {
        UserID = userID;
    }

    @DynamoDBRangeKey(attributeName = "ProgID")
    public long getProgID() {
        return ProgID;
    }

    public void setProgID(long progID) {
        ProgID = progID;
    }

    @DynamoDBAttribute(attributeName = "Prog")
    public List<String> getProg() {
        return Prog;
    }

    public void setProg(List<String> prog) {
        Prog = prog;
    }

    @DynamoDBAttribute(attributeName = "ProgName")
    public String getProgName() {
        return ProgName;
    }

    public void setProgName(String progName) {
        ProgName = progName;
    }

    @DynamoDBAttribute(attributeName = "LastEditTime")
    public long getLastEditTime() {
        return LastEditTime;
    }

    public void setLastEditTime(long lastEditTime) {
        LastEditTime = lastEditTime;
    }

    @DynamoDBAttribute(attributeName = "Creator")
    public String getCreator() {
        return Creator;
    }

    public void setCreator(String creator) {
        Creator = creator;
    }

    /**
     * DynamoDBNativeBoolean makes the mapper store the value as DynamoDB's BOOL type instead of
     * the number 1 or 0. Because it is a boxed Boolean, it can also be null, meaning not set.
     */
    @DynamoDBAttribute(attributeName = "AutoStartNext")
    @DynamoDBNativeBoolean
    public Boolean getAutoStartNext() {
        return AutoStartNext;
    }

    public void setAutoStartNext(Boolean autoStartNext) {
        AutoStartNext = autoStartNext;
    }

    @DynamoDBAttribute(attributeName = "AutoComplete")
    @DynamoDBNativeBoolean
    public Boolean getAutoComplete() {
        return AutoComplete;
    }

    public void setAutoComplete(Boolean autoComplete) {
        AutoComplete = autoComplete;
    }

    /**
     * The mapper names this property Type after getType and setType, but stores it as ProgType.
     * Renaming one method without the other, or changing this annotation, would change what the
     * mapper reads and writes.
     */
    @DynamoDBAttribute(attributeName = "ProgType")
    public int getType() {
        return ProgType;
    }

    public void setType(int ProgType) {
        this.ProgType = ProgType;
    }
}

/*
 * Maps one DFU error record of the ANDROID_DFU_ERROR DynamoDB table for DynamoDBMapper, through
 * the annotated getters and their setters. Records are keyed by UserId with DateAndTime as sort
 * key, so each user's errors are kept together; two records with the same user and the same
 * DateAndTime string address one item, and the later save overwrites the earlier.
 */
package com.zenrino.platysensaws.nosql;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

@DynamoDBTable(tableName = "ANDROID_DFU_ERROR")
public class DfuErrorTable {
    /** key **/
    private String UserId;
    /**
     * A plain string, so items sort by its characters; time order holds only if the writer uses a
     * format whose text order matches time order.
     */
    private String DateAndTime;
    private String DeviceAddress;
    /**
     * Code, type and message are free-form strings; the mapper leaves any of them null when the
     * item lacks it.
     */
    private String ErrorCode;
    private String ErrorType;
    private String ErrorMessage;


    /**
     * @return The UserId of the user.
     */
    @DynamoDBHashKey(attributeName = "UserId")
    public String getUserId() {
        return UserId;
    }

    public void setUserId(String UserId) {
        this.UserId = UserId;
    }

    /**
     * @return The DateAndTime of the DFU Error Occurred.
     */
    @DynamoDBRangeKey(attributeName = "DateAndTime")
    public String getDateAndTime() {
        return DateAndTime;
    }

    public void setDateAndTime(String DateAndTime) {
        this.DateAndTime = DateAndTime;
    }

    @DynamoDBAttribute(attributeName = "DeviceAddress")
    public String getDeviceAddress() {
        return DeviceAddress;
    }

    public void setDeviceAddress(String DeviceAddress) {
        this.DeviceAddress = DeviceAddress;
    }


    /**
     * @return The ErrorCode attribute.
     */
    @DynamoDBAttribute(attributeName = "ErrorCode")
    public String getErrorCode() {
        return ErrorCode;
    }

    public void setErrorCode(String ErrorCode) {
        this.ErrorCode = ErrorCode;
    }


    /**
     * @return The ErrorType attribute.
     */
    @DynamoDBAttribute(attributeName = "ErrorType")
    public String getErrorType() {
        return ErrorType;
    }

    public void setErrorType(String ErrorType) {
        this.ErrorType = ErrorType;
    }


    /**
     * @return The ErrorMessage attribute.
     */
    @DynamoDBAttribute(attributeName = "ErrorMessage")
    public String getErrorMessage() {
        return ErrorMessage;
    }

    public void setErrorMessage(String ErrorMessage) {
        this.ErrorMessage = ErrorMessage;
    }

}

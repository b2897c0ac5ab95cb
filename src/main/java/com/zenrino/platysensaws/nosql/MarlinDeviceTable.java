/*
 * Maps one device record onto the MARLIN_DEVICETABLE DynamoDB table through DynamoDBMapper
 * annotations on the getters. DeviceID is the only key, so the table holds at most one item per
 * device, and a save with an existing DeviceID addresses that same item. UserID is an ordinary
 * attribute, so the mapper's load cannot find an item by user alone.
 */
package com.zenrino.platysensaws.nosql;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

@DynamoDBTable(tableName = "MARLIN_DEVICETABLE")
public class MarlinDeviceTable {
    private String DeviceID;
    private String UserID;
    /**
     * These int properties cannot be null. They are written as numbers even when never set, and if
     * an item lacks one of these attributes the field keeps Java's default 0 on load, so 0 and
     * absent look the same.
     */
    private int Firmware;
    private String Model;
    private int HardwareID;
    private int SpeechIC;
    private int ProductionNumber;
    /**
     * This field starts in lower case, unlike its neighbours, but the stored name comes from the
     * getter's annotation, BootloaderAddress, so the field name has no effect on storage.
     */
    private int bootloaderAddress;
    private int OH1ID;
    private String AppVersion;

    @DynamoDBHashKey(attributeName = "DeviceID")
    public String getDeviceID() {
        return DeviceID;
    }

    public void setDeviceID(String DeviceID) {
        this.DeviceID = DeviceID;
    }

    @DynamoDBAttribute(attributeName = "UserID")
    public String getUserID() {
        return UserID;
    }

    public void setUserID(String UserID) {
        this.UserID = UserID;
    }

    @DynamoDBAttribute(attributeName = "Firmware")
    public int getFirmware() {
        return Firmware;
    }

    public void setFirmware(int Firmware) {
        this.Firmware = Firmware;
    }

    @DynamoDBAttribute(attributeName = "Model")
    public String getModel() {
        return Model;
    }

    public void setModel(String Model) {
        this.Model = Model;
    }

    @DynamoDBAttribute(attributeName = "HardwareID")
    public int getHardwareID() {
        return HardwareID;
    }

    public void setHardwareID(int HardwareID) {
        this.HardwareID = HardwareID;
    }

    @DynamoDBAttribute(attributeName = "SpeechIC")
    public int getSpeechIC() {
        return SpeechIC;
    }

    public void setSpeechIC(int SpeechIC) {
        this.SpeechIC = SpeechIC;
    }

    @DynamoDBAttribute(attributeName = "ProductionNumber")
    public int getProductionNumber() {
        return ProductionNumber;
    }

    public void setProductionNumber(int ProductionNumber) {
        this.ProductionNumber = ProductionNumber;
    }

    @DynamoDBAttribute(attributeName = "BootloaderAddress")
    public int getBootloaderAddress() {
        return bootloaderAddress;
    }

    public void setBootloaderAddress(int bootloaderAddress) {
        this.bootloaderAddress = bootloaderAddress;
    }

    @DynamoDBAttribute(attributeName = "OH1ID")
    public int getOH1ID() {
        return OH1ID;
    }

    public void setOH1ID(int OH1ID) {
        this.OH1ID = OH1ID;
    }

    @DynamoDBAttribute(attributeName = "AppVersion")
    public String getAppVersion() {
        return AppVersion;
    }

    public void setAppVersion(String AppVersion) {
        this.AppVersion = AppVersion;
    }
}

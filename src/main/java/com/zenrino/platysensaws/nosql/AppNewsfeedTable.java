/*
 * Maps one item of the APP_NEWSFEED DynamoDB table for DynamoDBMapper, which reads attributes
 * through the annotated getters and writes them back through the matching setters. Items are keyed
 * by Category with NewsID as sort key, so one category holds many news entries ordered by number.
 */
package com.zenrino.platysensaws.nosql;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBNativeBoolean;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

import java.util.Map;

@DynamoDBTable(tableName = "APP_NEWSFEED")
public class AppNewsfeedTable {

    private String Category;

    private int NewsID;

    private String Title;

    private String URL;

    /**
     * A primitive, so an item without a Valid attribute loads as false.
     */
    private boolean Valid;

    /**
     * An object, so an item without this attribute loads as null rather than false.
     */
    private Boolean RecordGDPRConsent;

    private Map<String, String> LocalizedTitle;

    @DynamoDBHashKey(attributeName = "Category")
    public String getCategory() {
        return Category;
    }

    public void setCategory(String Category) {
        this.Category = Category;
    }

    @DynamoDBRangeKey(attributeName = "NewsID")
    public int getNewsID() {
        return NewsID;
    }

    public void setNewsID(int NewsID) {
        this.NewsID = NewsID;
    }

    @DynamoDBAttribute(attributeName = "Title")
    public String getTitle() {
        return Title;
    }

    public void setTitle(String Title) {
        this.Title = Title;
    }

    @DynamoDBAttribute(attributeName = "URL")
    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    @DynamoDBAttribute(attributeName = "Valid")
    @DynamoDBNativeBoolean
    public boolean getValid() {
        // DynamoDBNativeBoolean stores the value as a DynamoDB BOOL rather than the mapper's
        // default number form.
        return Valid;
    }

    public void setValid(boolean Valid) {
        this.Valid = Valid;
    }

    @DynamoDBAttribute(attributeName = "RecordGDPRConsent")
    @DynamoDBNativeBoolean
    public Boolean getRecordGDPRConsent() {
        return RecordGDPRConsent;
    }

    public void setRecordGDPRConsent(Boolean recordGDPRConsent) {
        this.RecordGDPRConsent = recordGDPRConsent;
    }

    @DynamoDBAttribute(attributeName = "LocalizedTitle")
    public Map<String, String> getLocalizedTitle(){
        // A string-to-string map attribute; null when the item has none.
        return LocalizedTitle;
    }

    public void setLocalizedTitle(Map<String, String> localizedTitle){this.LocalizedTitle = localizedTitle;}

}

/*
 * Maps one user item of a DynamoDB table for the mobile DynamoDB mapper, which reads the
 * annotations on each property's getter. The swim club ID is the hash key and the user ID the
 * range key, so an item is found by both together. Because every property defaults to null, Kotlin
 * also emits a no-argument constructor, and the mapper's setters fill the fields after it.
 * IsDeleted is stored as a native DynamoDB boolean, not as a number.
 */
package com.amazonaws.mobilehelper.marlinL

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBDocument
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBNativeBoolean
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable

/**
 * DynamoDB mapping of a user entry in the MARLIN_L_USER_TABLE table, keyed by
 * swim club ID (hash key) and user ID (range key).
 */
@DynamoDBTable(tableName = "MARLIN_L_USER_TABLE")
data class MarlinLUserTable constructor(
    @get:DynamoDBHashKey(attributeName = "SwimClubID") var SwimClubID: String? = null,
    @get:DynamoDBRangeKey(attributeName = "UserID") var UserID: String? = null,
    @get:DynamoDBAttribute(attributeName = "MarlinID") var MarlinID: String? = null,
    @get:DynamoDBAttribute(attributeName = "UnderlyingUserID") var UnderlyingUserID: String? = null,
    @get:DynamoDBAttribute(attributeName = "UserAttributes") var UserAttributes: UserAttributesType? = null,
    @get:DynamoDBAttribute(attributeName = "Groups") var Groups: List<String>? = null,
    @get:DynamoDBAttribute(attributeName = "IsDeleted") @get:DynamoDBNativeBoolean var IsDeleted: Boolean? = null,
    @get:DynamoDBAttribute(attributeName = "StandaloneRfidGroup") var StandaloneRfidGroup: String? = null
) {

    /**
     * Marked as a document, so it is stored as a nested map inside the UserAttributes attribute of
     * the user item, not as an item of its own. Any of its fields may be null.
     */
    @DynamoDBDocument
    data class UserAttributesType (
        @get:DynamoDBAttribute(attributeName = "name") var name: String? = null,
        @get:DynamoDBAttribute(attributeName = "displayName") var displayName: String? = null,
        @get:DynamoDBAttribute(attributeName = "gender") var gender: String? = null,
        @get:DynamoDBAttribute(attributeName = "yearOfBirth") var yearOfBirth: Int? = null
    )
}

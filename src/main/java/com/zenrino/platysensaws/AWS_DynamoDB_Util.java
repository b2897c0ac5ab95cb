/*
 * Hands out lazily created, static DynamoDB objects: a client in the configured region using the
 * identity manager's Cognito credentials, and a deprecated mapper taken from AWSMobileClient.
 */
package com.zenrino.platysensaws;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.regions.Region;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.zenrino.platysensaws.mobile.AWSMobileClient;

public class AWS_DynamoDB_Util {

    private static AmazonDynamoDBClient ddbClient;
    private static DynamoDBMapper mapper;

    public static AmazonDynamoDBClient getDynamoDBClient(Context context) {

        CognitoCachingCredentialsProvider credentialsProvider = AWSMobileClient.defaultMobileClient().getIdentityManager().getUnderlyingProvider();


        // The first call fixes the client and its credentials; later calls return the cached
        // client and never use the provider they fetched.
        if (ddbClient == null) {
            ddbClient = Region.getRegion(AWSConfiguration.AMAZON_DYNAMODB_REGION).createClient(AmazonDynamoDBClient.class, credentialsProvider, new ClientConfiguration());
        }

        return ddbClient;
    }

    @Deprecated
    public static DynamoDBMapper getDynamoDBMapper(Context context) {

        if (mapper == null) {
            // Its side effect is creating the cached client; the mapper actually kept is the one
            // from AWSMobileClient.
            mapper = new DynamoDBMapper(getDynamoDBClient(context.getApplicationContext()));
            mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
        }

        return mapper;
    }


}

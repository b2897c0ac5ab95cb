package com.zenrino.platysensaws;

import com.amazonaws.mobilehelper.config.AWSMobileHelperConfiguration;
import com.amazonaws.regions.Regions;

/**
 * Holds the region, Cognito, S3 endpoint and bucket constants. The helper configuration is built
 * from the Cognito values once, when the class loads.
 */
public class AWSConfiguration {

    // The shared AWS mobile helper configuration
    private static final AWSMobileHelperConfiguration helperConfiguration;
    // The Cognito region
    public static final Regions AMAZON_COGNITO_REGION =
            Regions.fromName("us-west-2");
    // The Cognito Identity Pool Id
    public static final String AMAZON_COGNITO_IDENTITY_POOL_ID =
            "us-west-2:marlin-identity-pool";
    //AWS Connection Keys
    public static final String AWSKEY = AMAZON_COGNITO_IDENTITY_POOL_ID;

    // The Cognito User Pool Id
    public static final String AMAZON_COGNITO_USER_POOL_ID =
            "us-west-2_marlin";
    // The Cognito app client id
    public static final String AMAZON_COGNITO_USER_POOL_CLIENT_ID =
            "marlinandroidappclient0001";
    // The Cognito app client secret associated with the app client id chosen above
    public static final String AMAZON_COGNITO_USER_POOL_CLIENT_SECRET =
            "marlinandroidappclientsecret0000000000000000000001";

    // Regions
    public static final Regions AMAZON_DYNAMODB_REGION =
            Regions.fromName("us-west-2");
    public static final Regions AMAZON_S3_USER_FILES_BUCKET_REGION =
            Regions.fromName("us-west-2");
    /**
     * The host name carries the same region as AMAZON_S3_USER_FILES_BUCKET_REGION, so a region
     * change means changing both.
     */
    public static final String AMAZON_S3_ENDPOINT = "s3.us-west-2.amazonaws.com";

    // Bucket names
    public static final String AMAZON_S3_USER_FILES_BUCKET =
            "marlinapp";
    public static final String AMAZON_S3_FIRMWARE_FILES_BUCKET =
            "marlinfirmware";
    public static final String AMAZON_S3_ANDROID_USER_FILES_BUCKET =
            "marlinappandroid";
    // folder for user files
    public static final String AMAZON_S3_ANDROID_USER_OW_FOLDER = "OPEN_WATER/";
    public static final String AMAZON_S3_ANDROID_USER_POOL_FOLDER = "POOL/";
    public static final String AMAZON_S3_USER_ANDROID_DEBUG_LOG_FOLDER = "ANDROID_DEBUG_LOG";

    public static final String AMAZON_S3_USER_POOL_FOLDER = "POOLSWIM/";
    public static final String AMAZON_S3_USER_OW_FOLDER = "OPENSWIM/";
    public static final String AMAZON_S3_USER_INVALID_WORKOUT_FOLDER = "INVALIDSWIM/";
    public static final String AMAZON_S3_USER_GPX_FOLDER = "GPX/";
    /*
     * Build the AWS mobile helper configuration from the Cognito settings
     */

    static {
        // AMAZON_COGNITO_REGION comes from a method call, so it is not a compile-time constant. It
        // must stay declared above this block, because static initializers run in textual order.
        helperConfiguration = new AWSMobileHelperConfiguration.Builder()
                .withCognitoRegion(AWSConfiguration.AMAZON_COGNITO_REGION)
                .withCognitoIdentityPoolId(AWSConfiguration.AMAZON_COGNITO_IDENTITY_POOL_ID)
                .withCognitoUserPool(
                        AWSConfiguration.AMAZON_COGNITO_USER_POOL_ID,
                        AWSConfiguration.AMAZON_COGNITO_USER_POOL_CLIENT_ID,
                        AWSConfiguration.AMAZON_COGNITO_USER_POOL_CLIENT_SECRET).build();
    }

    /**
     * Always returns the one instance built in the static block.
     */
    public static AWSMobileHelperConfiguration getAWSMobileHelperConfiguration() {
        return helperConfiguration;
    }
}

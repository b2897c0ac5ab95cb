package com.zenrino.platysensaws.mobile;

import com.amazonaws.mobilehelper.config.AWSMobileHelperConfiguration;
import com.amazonaws.regions.Regions;

/**
 * AWS configuration to access AWS services.
 *
 * IMPORTANT: Please configure the region and Cognito identity pool in order for
 * the application to work properly.
 */
public class AWSConfiguration {
    public static final Regions AMAZON_COGNITO_REGION =
            Regions.fromName("us-west-2");

    /**
     * Cognito Identity Pool ID.
     */
    public static final String AMAZON_COGNITO_IDENTITY_POOL_ID =
            com.zenrino.platysensaws.AWSConfiguration.AMAZON_COGNITO_IDENTITY_POOL_ID;

    /**
     * Cognito User Pool Id.
     */

     public static final String AMAZON_COGNITO_USER_POOL_ID =
     com.zenrino.platysensaws.AWSConfiguration.AMAZON_COGNITO_USER_POOL_ID;

    /**
     * Cognito User Pool App Client Id.
     */

     public static final String AMAZON_COGNITO_USER_POOL_CLIENT_ID =
     com.zenrino.platysensaws.AWSConfiguration.AMAZON_COGNITO_USER_POOL_CLIENT_ID;

    /**
     * Cognito User Pool App Client Secret.
     */

     public static final String AMAZON_COGNITO_USER_POOL_CLIENT_SECRET =
     com.zenrino.platysensaws.AWSConfiguration.AMAZON_COGNITO_USER_POOL_CLIENT_SECRET;

    public static final Regions AMAZON_DYNAMODB_REGION = Regions.fromName("us-west-2");

    private static final AWSMobileHelperConfiguration helperConfiguration =
            new AWSMobileHelperConfiguration.Builder()
                    .withCognitoRegion(AMAZON_COGNITO_REGION)
                    .withCognitoIdentityPoolId(AMAZON_COGNITO_IDENTITY_POOL_ID)
                     .withCognitoUserPool(
                     AMAZON_COGNITO_USER_POOL_ID,
                     AMAZON_COGNITO_USER_POOL_CLIENT_ID,
                     AMAZON_COGNITO_USER_POOL_CLIENT_SECRET)
                    .build();

    public static AWSMobileHelperConfiguration getAWSMobileHelperConfiguration() {
        return helperConfiguration;
    }
}

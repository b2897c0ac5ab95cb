package com.zenrino.platysensaws.mobile;

import android.content.Context;

import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.mobilehelper.auth.IdentityManager;
import com.amazonaws.mobilehelper.auth.signin.CognitoUserPoolsSignInProvider;
import com.amazonaws.mobilehelper.marlinL.MarlinLAuthSignInProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.cognitoidentityprovider.AmazonCognitoIdentityProviderClient;
import com.zenrino.marlin.R;

/**
 * AWSMobileClient which caches the clients so that they can be easily accessed.
 * The clients are configured using defaults and/or from the constructor.
 */
public class AWSMobileClient {

    private static final String LOG_TAG = "AWSMobileClient";

    private IdentityManager identityManager;

    // Currently used client configuration
    private ClientConfiguration clientConfiguration;

    private AmazonDynamoDBClient dynamoDBClient;
    private DynamoDBMapper dynamoDBMapper;
    private AmazonS3Client s3Client;
    private static volatile AWSMobileClient instance;

    /**
     * Constructor is private so that builder must be used.
     *
     * @param context                   application context.
     * @param cognitoIdentityPoolID     identity pool ID.
     * @param cognitoRegion             Cognito region to initialize the client.
     * @param identityManager           identity manager for the user.
     */
    private AWSMobileClient(final Context context,
                            final String cognitoIdentityPoolID,
                            final Regions cognitoRegion,
                            final IdentityManager identityManager,
                            final ClientConfiguration clientConfiguration) {
        this.identityManager = identityManager;
        this.clientConfiguration = clientConfiguration;


        /*
         * Create the clients using the credentials provider from the
         * identity manager
         */
        dynamoDBClient = new AmazonDynamoDBClient(
                identityManager.getCredentialsProvider(), clientConfiguration);

        // AMAZON_DYNAMODB_REGION comes from AWSConfiguration
        dynamoDBClient.setRegion(Region.getRegion(AWSConfiguration.AMAZON_DYNAMODB_REGION));
        dynamoDBClient.setEndpoint(context.getString(R.string.dynamodb_endpoint));

        dynamoDBMapper = DynamoDBMapper.builder()
                .dynamoDBClient(dynamoDBClient)
                .build();

        s3Client = new AmazonS3Client(identityManager.getCredentialsProvider());
        // The S3 endpoint comes from the settings; path-style requests serve any host.
        s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        s3Client.setRegion(Region.getRegion(com.zenrino.platysensaws.AWSConfiguration.AMAZON_S3_USER_FILES_BUCKET_REGION));
        s3Client.setEndpoint(context.getString(R.string.s3_endpoint));
    }

    /**
     * Set the default mobile client. This is intended to be mainly called by
     * the initializeMobileClientIfNecessary method. Usually defaultMobileClient
     * is sufficient.
     *
     * @param client the singleton default mobile client
     */
    public static void setDefaultMobileClient(final AWSMobileClient client) {
        instance = client;
    }

    /**
     * Retrieve the default mobile client. This is initialized in the
     * initializeMobileClientIfNecessary method.
     *
     * @return the default AWSMobileClient
     */
    public static AWSMobileClient defaultMobileClient() {
        return instance;
    }

    /**
     * Get identity manager for the current user.
     *
     * @return identity manager
     */
    public IdentityManager getIdentityManager() {
        return identityManager;
    }

    /**
     * Register the sign-in providers with the identity manager.
     *
     * @param context application context.
     */
    private static void addSignInProviders(final Context context,
                                           final IdentityManager identityManager) {

        // Userpools support for app
        identityManager.addIdentityProvider(CognitoUserPoolsSignInProvider.class);

        // Custom sign-in provider
        identityManager.addIdentityProvider(MarlinLAuthSignInProvider.class);
    }



    /**
     * If the default mobile client is null, then create an identity manager
     * and initialize the default mobile client along with required fields.
     *
     * @param context application context
     */
    public static void initializeMobileClientIfNecessary(final Context context) {
        if (AWSMobileClient.defaultMobileClient() == null) {
            Log.d(LOG_TAG, "Initializing AWS Mobile Client...");

            final ClientConfiguration configuration =
                    new ClientConfiguration();

            /*
            * Identity manager acts as the control plane for all sign in and
            * sign out tasks and also serves as the client configuration
            * provider
            */
            final IdentityManager builtIdentityManager =
                    new IdentityManager(context, configuration, AWSConfiguration.getAWSMobileHelperConfiguration());

            addSignInProviders(context, builtIdentityManager);
            AWSMobileClient.setDefaultMobileClient(
                    new AWSMobileClient.Builder(context)
                            .withCognitoRegion(AWSConfiguration.AMAZON_COGNITO_REGION)
                            .withCognitoIdentityPoolID(AWSConfiguration.AMAZON_COGNITO_IDENTITY_POOL_ID)
                            .withIdentityManager(builtIdentityManager)
                            .withClientConfiguration(configuration)
                            .build());
        }
        Log.d(LOG_TAG, "AWS Mobile Client is OK");
    }

    /**
     * Get an instance of DynamoDBClient. The client is cached and then the
     * cached object is returned for future calls.
     *
     * @return an instance of AmazonDynamoDB client.
     */
    public AmazonDynamoDBClient getDynamoDBClient() {
        return dynamoDBClient;
    }

    public DynamoDBMapper getDynamoDBMapper() {
        return dynamoDBMapper;
    }

    /**
     * Get an instance of Amazon S3 Client. The client is cached and then the
     * cached object is returned for future calls.
     *
     * @return an instance of Amazon S3 client.
     */
    public AmazonS3Client getAmazonS3Client() {
        return s3Client;
    }

    /**
     * A client of the Cognito user pool at the endpoint the settings name.
     *
     * @return a user pool client for CognitoUserPool.
     */
    public static AmazonCognitoIdentityProviderClient getUserPoolClient(Context context) {
        AmazonCognitoIdentityProviderClient client =
                new AmazonCognitoIdentityProviderClient(new AnonymousAWSCredentials(), new ClientConfiguration());
        client.setRegion(Region.getRegion(AWSConfiguration.AMAZON_COGNITO_REGION));
        client.setEndpoint(context.getString(R.string.cognito_user_pool_endpoint));
        return client;
    }

    /**
     * Get an instance of TransferUtility. The utility is created using the
     * cached Amazon S3 client.
     *
     * @return an instance of TransferUtility.
     */
    public TransferUtility getTransferUtility(Context context) {
        TransferNetworkLossHandler.getInstance(context);
        return TransferUtility.builder().context(context)
                .s3Client(s3Client)
                .build();
    }

    /**
     * A builder for {@link AWSMobileClient}.
     */
    public static class Builder {
        private String cognitoIdentityPoolID;
        private Regions cognitoRegion;
        private IdentityManager identityManager;
        private ClientConfiguration clientConfiguration;
        private Context applicationContext;

        /**
         * Creates a builder with the application context of the given context.
         *
         * @param context context from which the application context is taken
         */
        public Builder(final Context context) {
            applicationContext = context.getApplicationContext();
        }

        /**
         * Set Cognito Identity pool ID.
         *
         * @param cognitoIdentityPoolID cognito identity pool ID.
         * @return a builder.
         */
        public Builder withCognitoIdentityPoolID(final String cognitoIdentityPoolID) {
            this.cognitoIdentityPoolID = cognitoIdentityPoolID;
            return this;
        }

        /**
         * Set the region to be used for Cognito client.
         *
         * @param cognitoRegion Cognito client's region.
         * @return a builder.
         */
        public Builder withCognitoRegion(final Regions cognitoRegion) {
            this.cognitoRegion = cognitoRegion;
            return this;
        }

        /**
         * Set the identity manager to be used for this mobile client.
         *
         * @param identityManager an identity manager for the current user.
         * @return a builder.
         */
        public Builder withIdentityManager(final IdentityManager identityManager) {
            this.identityManager = identityManager;
            return this;
        }

        /**
         * Set client configuration for AWS services.
         *
         * @param clientConfiguration client configuration.
         * @return a builder.
         */
        public Builder withClientConfiguration(final ClientConfiguration clientConfiguration) {
            this.clientConfiguration = clientConfiguration;
            return this;
        }

        /**
         * Build a AWSMobileClient.
         *
         * @return a AWSMobileClient.
         */
        public AWSMobileClient build() {
            return new AWSMobileClient(applicationContext,
                    cognitoIdentityPoolID,
                    cognitoRegion,
                    identityManager,
                    clientConfiguration);
        }
    }
}

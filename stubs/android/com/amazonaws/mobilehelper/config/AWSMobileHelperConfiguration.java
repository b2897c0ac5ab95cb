// Stand-in for the AWS Mobile Hub helper (com.amazonaws.mobilehelper, not served): written from its callers.
package com.amazonaws.mobilehelper.config;

import com.amazonaws.regions.Regions;

/**
 * The Cognito settings (region, identity pool, user pool) the identity manager and the sign-in
 * providers are built from.
 */
public class AWSMobileHelperConfiguration {

    private final Regions cognitoRegion;
    private final String cognitoIdentityPoolId;
    private final String cognitoUserPoolId;
    private final String cognitoUserPoolClientId;
    private final String cognitoUserPoolClientSecret;

    private AWSMobileHelperConfiguration(final Builder builder) {
        cognitoRegion = builder.cognitoRegion;
        cognitoIdentityPoolId = builder.cognitoIdentityPoolId;
        cognitoUserPoolId = builder.cognitoUserPoolId;
        cognitoUserPoolClientId = builder.cognitoUserPoolClientId;
        cognitoUserPoolClientSecret = builder.cognitoUserPoolClientSecret;
    }

    public Regions getCognitoRegion() {
        return cognitoRegion;
    }

    public String getCognitoIdentityPoolId() {
        return cognitoIdentityPoolId;
    }

    public String getCognitoUserPoolId() {
        return cognitoUserPoolId;
    }

    public String getCognitoUserPoolClientId() {
        return cognitoUserPoolClientId;
    }

    public String getCognitoUserPoolClientSecret() {
        return cognitoUserPoolClientSecret;
    }

    public static class Builder {
        private Regions cognitoRegion;
        private String cognitoIdentityPoolId;
        private String cognitoUserPoolId;
        private String cognitoUserPoolClientId;
        private String cognitoUserPoolClientSecret;

        public Builder withCognitoRegion(final Regions cognitoRegion) {
            this.cognitoRegion = cognitoRegion;
            return this;
        }

        public Builder withCognitoIdentityPoolId(final String cognitoIdentityPoolId) {
            this.cognitoIdentityPoolId = cognitoIdentityPoolId;
            return this;
        }

        public Builder withCognitoUserPool(final String userPoolId, final String clientId, final String clientSecret) {
            this.cognitoUserPoolId = userPoolId;
            this.cognitoUserPoolClientId = clientId;
            this.cognitoUserPoolClientSecret = clientSecret;
            return this;
        }

        public AWSMobileHelperConfiguration build() {
            return new AWSMobileHelperConfiguration(this);
        }
    }
}

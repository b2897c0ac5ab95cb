// Stand-in for the AWS Mobile Hub helper (com.amazonaws.mobilehelper, not served): written from its callers.
package com.amazonaws.mobilehelper.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobilehelper.R;
import com.amazonaws.mobilehelper.auth.signin.SignInActivity;
import com.amazonaws.mobilehelper.auth.signin.SignInManager;
import com.amazonaws.mobilehelper.auth.signin.SignInProvider;
import com.amazonaws.mobilehelper.auth.user.IdentityProfile;
import com.amazonaws.mobilehelper.config.AWSMobileHelperConfiguration;
import com.amazonaws.regions.Region;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the Cognito identity credentials and the registered sign-in providers. A provider's
 * sign-in is handed to Cognito identity as a login (provider key -> token); the type of that
 * provider is kept so the next start can refresh the same sign-in.
 */
public class IdentityManager {

    private static final String LOG_TAG = IdentityManager.class.getSimpleName();
    private static final String PREFS_NAME = "com.amazonaws.mobilehelper.auth.IdentityManager";
    private static final String KEY_PROVIDER_TYPE = "providerType";

    private final Context appContext;
    private final AWSMobileHelperConfiguration configuration;
    private final CognitoCachingCredentialsProvider credentialsProvider;
    private final List<SignInProvider> signInProviders = new ArrayList<>();
    private volatile IdentityProvider currentIdentityProvider;
    private volatile IdentityProfile identityProfile;

    public IdentityManager(final Context context, final ClientConfiguration clientConfiguration,
                           final AWSMobileHelperConfiguration configuration) {
        this.appContext = context.getApplicationContext();
        this.configuration = configuration;
        final AmazonCognitoIdentityClient cognitoIdentityClient =
                new AmazonCognitoIdentityClient(new AnonymousAWSCredentials(), clientConfiguration);
        cognitoIdentityClient.setRegion(Region.getRegion(configuration.getCognitoRegion()));
        credentialsProvider = new RefreshingCredentialsProvider(appContext,
                configuration.getCognitoIdentityPoolId(), cognitoIdentityClient);
        // Cognito identity (GetId, GetCredentialsForIdentity) is reached at the configured endpoint.
        cognitoIdentityClient.setEndpoint(appContext.getString(R.string.cognito_identity_endpoint));
    }

    public AWSCredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    public CognitoCachingCredentialsProvider getUnderlyingProvider() {
        return credentialsProvider;
    }

    /** Creates the provider by its no-arg constructor and initializes it with the configuration. */
    public void addIdentityProvider(final Class<? extends SignInProvider> providerClass) {
        try {
            final SignInProvider provider = providerClass.newInstance();
            provider.initialize(appContext, configuration);
            signInProviders.add(provider);
        } catch (final InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException("Cannot create sign-in provider " + providerClass.getName(), e);
        }
    }

    public List<SignInProvider> getSignInProviders() {
        return signInProviders;
    }

    public IdentityProvider getCurrentIdentityProvider() {
        return currentIdentityProvider;
    }

    public boolean isUserSignedIn() {
        final Map<String, String> logins = credentialsProvider.getLogins();
        return currentIdentityProvider != null && logins != null && !logins.isEmpty();
    }

    public void doStartupAuth(final Activity callingActivity, final StartupAuthResultHandler startupAuthResultHandler) {
        doStartupAuth(callingActivity, startupAuthResultHandler, 0);
    }

    /**
     * Refreshes the sign-in of the provider used last time and signs in to Cognito identity with it,
     * on a worker thread; the result goes to the handler on the main thread, not before
     * minimumDelay ms have passed.
     */
    public void doStartupAuth(final Activity callingActivity, final StartupAuthResultHandler startupAuthResultHandler,
                              final long minimumDelay) {
        final long start = System.currentTimeMillis();
        new Thread(() -> {
            final IdentityProvider provider = getLastProvider();
            boolean signedIn = false;
            Exception refreshException = null;
            if (provider != null) {
                try {
                    if (provider.refreshUserSignInState()) {
                        federateWithProvider(provider);
                        signedIn = true;
                    }
                } catch (final Exception e) {
                    Log.e(LOG_TAG, "Refreshing the " + provider.getDisplayName() + " sign-in failed.", e);
                    refreshException = e;
                }
            }
            final StartupAuthResult result = new StartupAuthResult(signedIn, refreshException);
            final long wait = Math.max(0, minimumDelay - (System.currentTimeMillis() - start));
            new Handler(Looper.getMainLooper()).postDelayed(() -> startupAuthResultHandler.onComplete(result), wait);
        }).start();
    }

    /** Shows the sign-in screen; its outcomes go to signInResultHandler. */
    public void signInOrSignUp(final Activity callingActivity, final DefaultSignInResultHandler signInResultHandler) {
        SignInManager.newInstance(this, signInResultHandler);
        callingActivity.startActivity(new Intent(callingActivity, SignInActivity.class));
    }

    /**
     * Signs in to Cognito identity with the provider's token (blocks: call off the main thread) and
     * makes the provider the current one.
     */
    public void federateWithProvider(final IdentityProvider provider) {
        credentialsProvider.setLogins(loginsOf(provider, provider.getToken()));
        credentialsProvider.refresh();
        currentIdentityProvider = provider;
        prefs().edit().putString(KEY_PROVIDER_TYPE, provider.getProviderType().name()).apply();
    }

    /** Loads the provider's profile on a worker thread, then runs onCompletion on the main thread. */
    public void loadUserIdentityProfile(final IdentityProvider provider, final Runnable onCompletion) {
        new Thread(() -> {
            try {
                identityProfile = provider.getIdentityProfileClass().newInstance().loadProfileInfo(provider);
            } catch (final Exception e) {
                Log.e(LOG_TAG, "Cannot load the user's profile.", e);
            }
            new Handler(Looper.getMainLooper()).post(onCompletion);
        }).start();
    }

    public void signOut() {
        final IdentityProvider provider = currentIdentityProvider;
        currentIdentityProvider = null;
        identityProfile = null;
        if (provider != null) {
            provider.signOut();
        }
        credentialsProvider.clear();
        prefs().edit().remove(KEY_PROVIDER_TYPE).apply();
    }

    private IdentityProvider getLastProvider() {
        final String type = prefs().getString(KEY_PROVIDER_TYPE, null);
        for (final SignInProvider provider : signInProviders) {
            if (provider.getProviderType().name().equals(type)) {
                return provider;
            }
        }
        return null;
    }

    private static Map<String, String> loginsOf(final IdentityProvider provider, final String token) {
        final Map<String, String> logins = new HashMap<>();
        logins.put(provider.getCognitoLoginKey(), token);
        return logins;
    }

    private SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Cognito credentials whose login token is renewed by the current provider each time a new AWS
     * session is started.
     */
    private class RefreshingCredentialsProvider extends CognitoCachingCredentialsProvider {

        RefreshingCredentialsProvider(final Context context, final String identityPoolId,
                                      final AmazonCognitoIdentityClient cognitoIdentityClient) {
            super(context, null, identityPoolId, null, null, cognitoIdentityClient, null);
        }

        @Override
        protected void startSession() {
            final IdentityProvider provider = currentIdentityProvider;
            if (provider != null) {
                final String token = provider.refreshToken();
                final Map<String, String> logins = getLogins();
                if (logins == null || !token.equals(logins.get(provider.getCognitoLoginKey()))) {
                    setLogins(loginsOf(provider, token));
                }
            }
            super.startSession();
        }
    }
}

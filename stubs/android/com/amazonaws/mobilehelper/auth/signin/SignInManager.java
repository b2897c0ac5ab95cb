// Stand-in for the AWS Mobile Hub helper (com.amazonaws.mobilehelper, not served): written from its callers.
package com.amazonaws.mobilehelper.auth.signin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.amazonaws.mobilehelper.auth.DefaultSignInResultHandler;
import com.amazonaws.mobilehelper.auth.IdentityManager;
import com.amazonaws.mobilehelper.auth.IdentityProvider;
import com.amazonaws.mobilehelper.auth.IdentityProviderType;

/**
 * One sign-in round (singleton while the sign-in screens are up): wires the providers' buttons to
 * the screen, signs in to Cognito identity when a provider succeeds and reports each provider
 * outcome to the screen's handler on its main thread.
 */
public class SignInManager {

    private static final String LOG_TAG = SignInManager.class.getSimpleName();

    private static SignInManager singleton;

    private final IdentityManager identityManager;
    private final DefaultSignInResultHandler resultHandler;
    private SignInProviderResultAdapter providerResultsHandler;

    private SignInManager(final IdentityManager identityManager, final DefaultSignInResultHandler resultHandler) {
        this.identityManager = identityManager;
        this.resultHandler = resultHandler;
    }

    public static synchronized SignInManager newInstance(final IdentityManager identityManager,
                                                         final DefaultSignInResultHandler resultHandler) {
        singleton = new SignInManager(identityManager, resultHandler);
        return singleton;
    }

    public static synchronized SignInManager getInstance() {
        return singleton;
    }

    public static synchronized void dispose() {
        singleton = null;
    }

    public IdentityManager getIdentityManager() {
        return identityManager;
    }

    public DefaultSignInResultHandler getResultHandler() {
        return resultHandler;
    }

    public void setProviderResultsHandler(final Activity activity, final SignInProviderResultHandler handler) {
        providerResultsHandler = new SignInProviderResultAdapter(activity, handler);
    }

    /** @return the provider's click listener (already set on buttonView), or null if no such provider */
    public View.OnClickListener initializeSignInButton(final IdentityProviderType providerType, final View buttonView) {
        final SignInProvider provider = getProvider(providerType);
        if (provider == null) {
            return null;
        }
        return provider.initializeSignInButton(providerResultsHandler.activity, buttonView, providerResultsHandler);
    }

    /** Hands a screen's result to the provider that started that screen. */
    public boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        for (final SignInProvider provider : identityManager.getSignInProviders()) {
            if (provider.isRequestCodeOurs(requestCode)) {
                provider.handleActivityResult(requestCode, resultCode, data);
                return true;
            }
        }
        return false;
    }

    SignInProvider getProvider(final IdentityProviderType providerType) {
        for (final SignInProvider provider : identityManager.getSignInProviders()) {
            if (provider.getProviderType() == providerType) {
                return provider;
            }
        }
        return null;
    }

    private class SignInProviderResultAdapter implements SignInProviderResultHandler {
        private final Activity activity;
        private final SignInProviderResultHandler handler;

        SignInProviderResultAdapter(final Activity activity, final SignInProviderResultHandler handler) {
            this.activity = activity;
            this.handler = handler;
        }

        @Override
        public void onSuccess(final IdentityProvider provider) {
            new Thread(() -> {
                try {
                    identityManager.federateWithProvider(provider);
                    activity.runOnUiThread(() -> handler.onSuccess(provider));
                } catch (final Exception e) {
                    Log.e(LOG_TAG, "Cognito identity sign-in with " + provider.getDisplayName() + " failed.", e);
                    activity.runOnUiThread(() -> handler.onError(provider, e));
                }
            }).start();
        }

        @Override
        public void onCancel(final IdentityProvider provider) {
            activity.runOnUiThread(() -> handler.onCancel(provider));
        }

        @Override
        public void onError(final IdentityProvider provider, final Exception ex) {
            activity.runOnUiThread(() -> handler.onError(provider, ex));
        }
    }
}

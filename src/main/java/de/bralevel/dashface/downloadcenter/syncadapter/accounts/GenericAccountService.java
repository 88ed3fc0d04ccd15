/*
 * Hosts a placeholder account authenticator for the Android account framework. onCreate builds one
 * authenticator bound to this service, and onBind returns that authenticator's binder. Android
 * always calls onCreate before onBind, so the field is set when binding happens. addAccount and
 * confirmCredentials return null, and the other five operations throw
 * UnsupportedOperationException.
 */
package de.bralevel.dashface.downloadcenter.syncadapter.accounts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * Account service that provides a stub AbstractAccountAuthenticator.
 *
 */
public class GenericAccountService extends Service {
    private static final String TAG = "GenericAccountService";

    // authenticator
    public GenericAccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        Log.i(TAG, "Service created");
        // A new authenticator is created for each service instance. The system reaches the methods
        // below through this object.
        authenticator = new GenericAccountAuthenticator(this);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Service destroyed");
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // The binder comes from AbstractAccountAuthenticator and routes the framework's calls into
        // the overridden methods.
        return authenticator.getIBinder();
    }

    /**
     * Account authenticator that is not doing anything
     *
     */
    public class GenericAccountAuthenticator extends AbstractAccountAuthenticator {
        /**
         * This is an inner class, so each authenticator keeps a reference to the enclosing
         * service.
         */
        public GenericAccountAuthenticator(final Context context) {
            super(context);
        }

        /**
         * Ignore
         *
         */
        @Override
        public Bundle addAccount(
                final AccountAuthenticatorResponse response,
                final String accountType,
                final String authTokenType,
                final String[] requiredFeatures,
                final Bundle options
        ) {
            // Returns no Bundle and never uses the response, so this method creates no account.
            return null;
        }

        /**
         * Ignore
         *
         */
        @Override
        public Bundle confirmCredentials(
                final AccountAuthenticatorResponse response,
                final Account account,
                final Bundle options
        ) {
            // Like addAccount, this returns null without checking any credentials or touching the
            // response.
            return null;
        }

        /**
         * Not supported
         *
         */
        @Override
        public Bundle editProperties(final AccountAuthenticatorResponse response, final String accountType) {
            // The exception propagates to the framework caller. The remaining operations behave
            // the same way.
            throw new UnsupportedOperationException();
        }

        /**
         * Not supported
         *
         */
        @Override
        public Bundle getAuthToken(
                final AccountAuthenticatorResponse response,
                final Account account,
                final String authTokenType,
                final Bundle options
        ) {
            throw new UnsupportedOperationException();
        }

        /**
         * Not supported
         *
         */
        @Override
        public String getAuthTokenLabel(final String authTokenType) {
            throw new UnsupportedOperationException();
        }

        /**
         * Not supported
         *
         */
        @Override
        public Bundle hasFeatures(
                final AccountAuthenticatorResponse response,
                final Account account,
                final String[] features
        ) {
            throw new UnsupportedOperationException();
        }

        /**
         * Not supported
         *
         */
        @Override
        public Bundle updateCredentials(
                final AccountAuthenticatorResponse response,
                final Account account,
                final String authTokenType,
                final Bundle options
        ) {
            throw new UnsupportedOperationException();
        }
    }
}

/*
 * Declares an asynchronous source of an installation auth token, optionally force-refreshed, and
 * of the installation ID.
 */
package app.installations;

import com.google.firebase.installations.InstallationTokenResult;

import com.google.android.gms.tasks.Task;

/**
 * Firebase Installations 토큰 제공자
 */
public interface InstallationTokenSource {
    Task<InstallationTokenResult> getToken(boolean forceRefresh);
    Task<String> getId();
}

package app.installations;

import com.google.firebase.installations.InstallationTokenResult;

import tasks.PendingTask;

/**
 * Firebase Installations 토큰 제공자
 */
public interface InstallationTokenSource {
    /**
     * Passing true for forceRefresh asks for a new token rather than a cached one.
     */
    PendingTask<InstallationTokenResult> getToken(boolean forceRefresh);
    PendingTask<String> getId();
}

/*
 * Stand-in for Drive's DriveClient (see Drive): a sync always fails.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DriveClient {
    public Task<Void> requestSync() {
        return unavailable();
    }

    /** The answer of every call: Drive can't be reached. */
    static <T> Task<T> unavailable() {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED, "Google Drive is not available")));
    }
}

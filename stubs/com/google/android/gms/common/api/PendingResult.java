// Stand-in for Google Play services' PendingResult: the stand-ins finish their work when called, so the
// result is complete and handed to await() and to a callback as soon as one is set.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}

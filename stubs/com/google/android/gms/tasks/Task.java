// Stand-in for Google Play services' Task, part of the Firebase Cloud Messaging stand-in in stubs/:
// these machines have no Play services. A Task here is created already complete.
package com.google.android.gms.tasks;

public class Task<T> {
    private final Exception exception;

    public Task(Exception exception) { this.exception = exception; }

    public boolean isSuccessful() { return exception == null; }

    public Exception getException() { return exception; }

    /** The task is already complete, so the listener runs at once. */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}

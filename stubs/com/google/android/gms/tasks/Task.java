// Stand-in for Google Play services' Task, part of the Firebase Cloud Messaging stand-in in stubs/:
// these machines have no Play services. The stand-in's work is local, so a Task here is created
// already complete and successful.
package com.google.android.gms.tasks;

public class Task<T> {
    public boolean isSuccessful() { return true; }

    public Exception getException() { return null; }

    /** The task is already complete, so the listener runs at once. */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}

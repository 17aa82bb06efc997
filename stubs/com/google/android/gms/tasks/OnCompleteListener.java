// Stand-in for Google Play services' OnCompleteListener, part of the Firebase Cloud Messaging
// stand-in in stubs/.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}

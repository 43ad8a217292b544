/* STAND-IN for Google Play services: told when a Task has ended. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}

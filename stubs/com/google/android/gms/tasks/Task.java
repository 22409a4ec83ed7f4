/*
 * Stand-in for Google Play services' Task, as FirebaseMessaging's stand-in hands it out: a task that
 * is already complete, so a listener added to it is called at once.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {
	private final boolean successful;
	private final TResult result;

	public Task(boolean successful, TResult result) {
		this.successful = successful;
		this.result = result;
	}

	public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
		listener.onComplete(this);
		return this;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public TResult getResult() {
		return result;
	}
}

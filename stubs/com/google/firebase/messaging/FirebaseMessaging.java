/*
 * Stand-in for Firebase Cloud Messaging's client, whose service can't be reached here: the push
 * token is made once per process at random, and getToken hands it out as a completed task.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
	private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
	private final String token = UUID.randomUUID().toString();

	public static FirebaseMessaging getInstance() {
		return INSTANCE;
	}

	public Task<String> getToken() {
		return new Task<>(true, token);
	}
}

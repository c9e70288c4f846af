/* Stand-in for Google Play services' Google Cloud Messaging client (com.google.android.gms.gcm), which no
 * registry serves: only the members the app calls. There is no GCM service here, so register() makes a
 * registration id from the package name and the sender ids, and getMessageType() reads the intent's
 * "message_type" extra. */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GoogleCloudMessaging {

	/** Message type of a push that carries data for the app. */
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static GoogleCloudMessaging instance = null;

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context);
		}
		return instance;
	}

	/**
	 * The intent's "message_type" extra; an intent without one is an ordinary message.
	 */
	public String getMessageType(Intent intent) {
		String messageType = intent.getStringExtra("message_type");
		return messageType == null ? MESSAGE_TYPE_MESSAGE : messageType;
	}

	/**
	 * Registration id for this app and these senders: the same package and sender ids always give the
	 * same id. Throws IOException when no usable sender id is given.
	 */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("no sender id");
		}
		StringBuilder key = new StringBuilder(context.getPackageName());
		for (String senderId : senderIds) {
			if (senderId == null || senderId.trim().length() == 0) {
				throw new IOException("invalid sender id");
			}
			key.append(':').append(senderId.trim());
		}
		try {
			// The id is made locally from a SHA-256 hash; GCM instead gets it from its servers
			// over the network.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder registrationId = new StringBuilder();
			for (byte b : digest) {
				registrationId.append(String.format("%02x", b & 0xff));
			}
			return registrationId.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}

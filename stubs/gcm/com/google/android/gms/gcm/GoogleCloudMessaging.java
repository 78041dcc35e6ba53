// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm), which no registry here serves:
// only the members the app calls. Pushes arrive as com.google.android.c2dm.intent.RECEIVE broadcasts.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/** A registration id made from the sender ids and this app's package. */
	public String register(String... senderIds) throws IOException {
		return "reg-" + context.getPackageName() + "-" + Integer.toHexString(String.join(",", senderIds).hashCode());
	}

	/** The intent's "message_type" extra; none means a regular message. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}

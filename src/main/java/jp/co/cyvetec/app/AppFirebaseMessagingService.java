/*
 * Receives Firebase Cloud Messaging token refreshes and forwards each new token to Repro as the
 * push registration ID.
 */
package jp.co.cyvetec.app;

import kotlin.jvm.internal.Intrinsics;

import com.google.firebase.messaging.FirebaseMessagingService;

import io.repro.android.Repro;

public final class AppFirebaseMessagingService extends FirebaseMessagingService {
  public final String logTag = "FCM";

  @Override
  public void onNewToken(String token) {
    Intrinsics.checkNotNullParameter(token, "token");
    Repro.setPushRegistrationID(token);
  }
}

/*
 * Receives messages from the push service and sorts them by their "sender" value. Messages from
 * "lanravo…" senders are checked against the stored game ID and parsed into a PushMessage. That
 * PushMessage is then passed to PushRoutingService. Messages from any other sender are rebroadcast
 * under PUSH_ACTION for the host app. All parse helpers delegate to parsePush. They differ only in
 * the fallback text resource, the navigation target and the bundle key that holds the target's id.
 */
package com.lanravo.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.lanravo.R;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import timber.log.Timber;

public class PushListenerService extends GcmListenerService {

  private static final String PUSH_ACTION = "com.lanravo.sdk.PUSH_MESSAGE";

  /**
   * Public and static so it can be called with any Context and bundle. Null input is ignored
   * without logging.
   */
  public static void handleLanravoPush(Context ctx, Bundle msg) {
    if (ctx == null || msg == null)
      return;

    LanravoPreferences prefs = LanravoPreferences.instance(ctx);
    String gameId = "";
    // A missing "gameId" or one that differs from the stored game ID is logged and dropped before
    // any parsing.
    try {
      gameId = msg.getString("gameId");
      if (gameId == null || !gameId.equals(prefs.getGameId()))
        throw new IllegalStateException("Wrong gameId: " + gameId);
    }
    catch (Exception e) {
      Timber.w("Push received for wrong game: %s != %s", gameId, prefs.getGameId());
      return;
    }

    PushMessage push;
    String type = msg.getString("action");
    switch (type) {
    // default shares the tournament branch, so an "action" value that matches no Type constant is
    // parsed as a tournament conclusion.
    default:
    case PushMessage.Type.TOURNAMENT_CONCLUSION:
      push = new PushMessage(type);
      parseTournamentPush(ctx, push, msg);
      break;
    case PushMessage.Type.LEADERBOARD_START:
    case PushMessage.Type.LEADERBOARD_END:
    case PushMessage.Type.LEADERBOARD_KO:
      push = new PushMessage(type);
      parseLeaderboardPush(ctx, push, msg);
      break;
    case PushMessage.Type.CHALLENGE:
      push = new PushMessage(type);
      parseChallengePush(ctx, push, msg);
      break;
    case PushMessage.Type.EVENT:
      push = new PushMessage(type);
      parseEventPush(ctx, push, msg);
      break;
    case PushMessage.Type.EARNED_TROPHY:
      push = new PushMessage(type);
      parseTrophyPush(ctx, push, msg);
      break;
    }

    // Drops a push that has neither a title nor a message, so no empty notification is ever
    // routed.
    if (push.title == null) {
      if (push.message == null) {
        Timber.w("No notification title or message, ignoring this push: %s", push);
        return;
      } else {
        Timber.d("Promoting message to title: %s", push.message);
        push.title = push.message;
        push.message = ctx.getString(R.string.skz_notification_default_text);
      }
    }
    // An icon of 0 means the package lookup in parsePush failed, so both icons fall back to the
    // application icon.
    if (push.icon == 0) {
      push.icon = ctx.getApplicationInfo().icon;
      push.smallIcon = ctx.getApplicationInfo().icon;
    }

    // The message reaches the routing service as a Parcelable extra, using PushMessage's
    // writeToParcel/readFromParcel pair.
    Intent routingService = new Intent(ctx, PushRoutingService.class);
    routingService.putExtra(PushRoutingService.EXTRA_PUSH_MSG, push);
    ctx.startService(routingService);
  }

  private static void parseChallengePush(Context ctx, PushMessage push, Bundle msg) {
    parsePush(ctx, push, msg, R.string.skz_notification_mathches_message,
        PushMessage.NavTo.REMATCH_CHALLENGE, "id");
  }

  private static void parseEventPush(Context ctx, PushMessage push, Bundle msg) {
    parsePush(ctx, push, msg, R.string.skz_notification_event_message,
        PushMessage.NavTo.TOURNAMENT, "templateId");
  }

  private static void parseLeaderboardPush(Context ctx, PushMessage push, Bundle msg) {
    parsePush(ctx, push, msg, R.string.skz_notification_leaderboard_message,
        PushMessage.NavTo.LEADERBOARD, "id");
  }

  /**
   * Fills in the icons, the title and message, the navigation target, and the id read from idKey.
   * For example, a bundle with only message "You won" becomes title "You won", with the
   * contentTextString resource as its body text.
   */
  private static void parsePush(Context ctx, PushMessage push, Bundle msg, int contentTextString,
      String navTo, String idKey) {
    // On NameNotFoundException both icons stay 0, and handleLanravoPush replaces them afterwards.
    try {
      push.smallIcon = push.icon =
          ctx.getPackageManager().getApplicationInfo(ctx.getApplicationContext().getPackageName(), 0).icon;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    push.title = msg.getString("title");
    push.message = msg.getString("message");
    if (push.title == null && push.message != null) {
      push.title = push.message;
      push.message = ctx.getString(contentTextString);
    }
    push.navigation = navTo;
    // The id key differs by type, such as "tournamentId" for tournaments or "trophyId" for
    // trophies. A missing key leaves id null.
    push.id = msg.getString(idKey);
  }

  private static void parseTournamentPush(Context ctx, PushMessage push, Bundle msg) {
    parsePush(ctx, push, msg, R.string.skz_notification_mathches_message,
        PushMessage.NavTo.TOURNAMENT_RESULTS, "tournamentId");
  }

  private static void parseTrophyPush(Context ctx, PushMessage push, Bundle msg) {
    parsePush(ctx, push, msg, R.string.skz_notification_trophies_message,
        PushMessage.NavTo.TROPHIES, "trophyId");
  }

  @Override
  public void onMessageReceived(String from, Bundle data) {
    super.onMessageReceived(from, data);
    LanravoUserPreferences prefs = LanravoUserPreferences.instance(this);
    LanravoPreferences prefGlobal = LanravoPreferences.instance(this);

    if (prefs.getUser() != null && prefGlobal.getPushTokenState()) {
      Timber.d("Message from: %s", from);
      String sender = data.getString("sender");
      // Only senders starting with "lanravo" are handled here; all others are rebroadcast with
      // every value turned into a string for the host app.
      if (sender != null && sender.startsWith("lanravo")) {
        // Every key and value is logged before parsing, to help trace what the server sent.
        for (String key : data.keySet()) {
          Timber.d("%s: %s", key, data.get(key));
        }

        handleLanravoPush(this, data);
      } else {
        Intent pushMsg = new Intent(PUSH_ACTION);
        for (String key : data.keySet()) {
          // String.valueOf turns each value into text, so a null value arrives as the string
          // "null".
          pushMsg.putExtra(key, String.valueOf(data.get(key)));
        }
        sendBroadcast(pushMsg);
      }
    }
  }
}

/*
 * Holds one shared Kochava Feature tracker for the whole app. initTracker creates it once, passing
 * the partner name and the game id read from LanravoPreferences. The two send methods forward a
 * deposit amount or a user-id identity link to that tracker. Calls made before initTracker are
 * dropped, because each sender checks the shared field for null.
 */
package com.lanravo.tracking;

import android.content.Context;

import com.kochava.android.tracker.Feature;
import com.lanravo.util.LanravoPreferences;

import java.util.HashMap;

public class TrackManager {

	private static String SKZ_KOCHAVA_EVENT_DEPOSIT   = "deposit";
	private static String SKZ_KOCHAVA_IDENTITY_USERID = "lanravo_userId";
	private static String SKZ_KOCHAVA_PARTNER_NAME    = "lanravo";
	private static String SKZ_KOCHAVA_GAME_ID         = "partnerId";
	
	private static Feature kTracker = null;
	
	public static void initTracker(final Context context) {
		// Only the first call builds the tracker, so a later call with another context keeps the
		// original game id.
		if (kTracker == null) {
			final HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("partner_name", SKZ_KOCHAVA_PARTNER_NAME);
			map.put(SKZ_KOCHAVA_GAME_ID, LanravoPreferences.instance(context).getGameId());
			kTracker = new Feature(context, map);
		}
	}
	
	public static void sendDepositAmountEvent(final String amount) {
		if (kTracker != null) {
			kTracker.event(SKZ_KOCHAVA_EVENT_DEPOSIT, amount);
		}
	}
	
	public static void sendIdentityLinkEvent(final String userId) {
		if (kTracker != null) {
			final HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put(TrackManager.SKZ_KOCHAVA_IDENTITY_USERID, userId);
			kTracker.linkIdentity(hashMap);
		}
	}
}

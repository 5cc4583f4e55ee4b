package com.lanravo.leaderboard;

import android.os.Bundle;
import android.os.Parcel;

import com.lanravo.Lanravo;
import com.lanravo.model.Leaderboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * LeaderboardFragment saves its players, open places included, and after a restore strips the
 * open places by class (removePlaceholders): a placeholder has to stay one through a Parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceholderPlayerTest {

    @Test
    public void staysAnOpenPlaceThroughSavedState() {
        ArrayList<Leaderboard.Player> players = new ArrayList<>();
        players.add(Lanravo.GSON.fromJson("{\"id\":\"p1\",\"user_id\":\"u1\",\"name\":\"ann\",\"place\":1}",
                Leaderboard.Player.class));
        players.add(new PlaceholderPlayer(RuntimeEnvironment.getApplication(), 2));
        Bundle state = new Bundle();
        state.putParcelableArrayList("players", players);

        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();
        ArrayList<Leaderboard.Player> back = restored.getParcelableArrayList("players");

        assertFalse(back.get(0) instanceof PlaceholderPlayer);
        assertEquals("u1", back.get(0).getUserId());
        Leaderboard.Player open = back.get(1);
        assertTrue(open instanceof PlaceholderPlayer);
        assertEquals(2, open.getPlace());
        // The row's popup is suppressed for "OPEN" and an empty user id (LeaderboardViewHolder).
        assertEquals("OPEN", open.getName());
        assertEquals("", open.getUserId());
    }
}

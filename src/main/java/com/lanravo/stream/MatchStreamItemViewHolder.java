/*
 * Base view holder for one match row in the stream. It binds a MatchStreamItem by choosing the row
 * background and avatar. It also offers helpers that subclasses use to find the signed-in user's
 * and the opponent's Player entries, fill a two-font subtitle and inflate an expandable details
 * area from a ViewStub. The signed-in user is read from preferences once in the constructor, and
 * every lookup compares against that snapshot. When a subclass implements ToggleListener.Callback,
 * taps on the root and close views flip the bound item's toggled flag and call onToggle.
 */
package com.lanravo.stream;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.LanravoActivity;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.ProfileFragment;
import com.lanravo.model.Player;
import com.lanravo.model.User;
import com.lanravo.util.FontManager;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import timber.log.Timber;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.AdapterItem;
import com.lanravo.widget.AvatarImageView;
import com.lanravo.widget.StreamAdapter;

import java.text.DecimalFormat;

public class MatchStreamItemViewHolder extends StreamAdapter.ViewHolder {

	protected Context mContext;

	protected LanravoUserPreferences mPref;
	ToggleListener mToggleListener;
	User mUser;
	View root;
	View item;
	View close;
	View expandable;
	AvatarImageView avatar;
	TextView title;
	TextView subtitle;
	ViewStub stub;

	public MatchStreamItemViewHolder(View view) {
		super(view);
		mContext = view.getContext();
		mPref = LanravoUserPreferences.instance(view.getContext());
		// Read once here; if no user is stored, mUser stays null, so the opponent and user lookups
		// return null and setAvatar does nothing.
		mUser = mPref.getUser();
		root = ViewUtils.byId(view, R.id.root);
		item = ViewUtils.byId(view, R.id.item);
		close = ViewUtils.byId(view, R.id.close);
		expandable = ViewUtils.byId(view, R.id.expanded_group);
		avatar = ViewUtils.byId(view, R.id.avatar);
		title = ViewUtils.byId(view, R.id.title);
		subtitle = ViewUtils.byId(view, R.id.subtitle);
		stub = ViewUtils.byId(view, R.id.expanded);

		// Runs from the base constructor, so the instanceof check sees the subclass, but fields
		// declared in the subclass are not yet initialized at this point.
		initializeToggleListener();
	}

	private void showProfile(Context context, String userId) {
		if (context instanceof LanravoActivity) {
			ProfileFragment profileFragment = ProfileFragment.newInstance(userId);
			((LanravoActivity) context).navigateTo(profileFragment);
		} else {
			Timber.e("Cannot access HomeActivity so cannot show Profile for User ID: %s", userId);
		}
	}

	/**
	 * In portrait a 20-character title becomes its first 15 characters plus "..." (18 in all),
	 * while exactly 16 characters pass unchanged; landscape applies 26 and 25 the same way.
	 */
	protected String abbreviateTitle(String title) {
		if (LanravoPreferences.instance(mContext).isPortraitOrientation()) {
			if (title.length() > 16) {
				title = title.substring(0, 15) + "...";
			}
		} else {
			if (title.length() > 26) {
				title = title.substring(0, 25) + "...";
			}
		}
		return title;
	}

	@Override
	public void bind(int position, AdapterItem item) {
		MatchStreamItem mItem = (MatchStreamItem) item;

		setBackground(mItem.isLast);
		setAvatar(mItem);

		// Holders are reused, so the listener must point at the newly bound item; otherwise a tap
		// would toggle the item shown before.
		if (mToggleListener != null) {
			mToggleListener.update(mItem);
		}
	}

	/**
	 * Returns the first player in list order whose user ID differs from the signed-in user's, or
	 * null.
	 */
	public Player getOpponent(MatchStreamItem mItem) {
		if (mUser != null) {
			for (Player match : mItem.match.getPlayers()) {
				if (!match.getUserId().equals(mUser.getId())) {
					return match;
				}
			}
		}
		return null;
	}

	/**
	 * Matches players by name against the signed-in username; when several match, the higher score
	 * is kept and the other entry is deleted from the local database, so this lookup has side
	 * effects.
	 */
	public Player getUser(MatchStreamItem mItem) {
		Player returnPlayer = null;

		LanravoDBHelper db = LanravoDBHelper.getInstance(mContext);
		if (mUser != null) {
			for (Player player : mItem.match.getPlayers()) {
				if (player.getName().equals(mUser.getUsername())) {
					// Example: scores 10 then 20 delete the 10 entry and keep 20; on equal scores
					// the later entry is deleted and the earlier one kept.
					if (returnPlayer != null) {
						if (returnPlayer.getScore() < player.getScore()) {
							db.deletePlayer(returnPlayer.getId());
						} else {
							db.deletePlayer(player.getId());
							player = returnPlayer;
						}
					}
					returnPlayer = player;
				}
			}
		}

		return returnPlayer;
	}

	/**
	 * Uses the layout set by setDetailsView; a ViewStub can only be inflated once.
	 */
	public View inflateDetails() {
		return stub != null ? stub.inflate() : null;
	}

	// Optionally initialize listeners
    protected void initializeToggleListener() {
        if (this instanceof ToggleListener.Callback) {
            mToggleListener = new ToggleListener((ToggleListener.Callback) this);
            root.setOnClickListener(mToggleListener);
            close.setOnClickListener(mToggleListener);
        }
    }

	public void setAvatar(MatchStreamItem mItem) {
		// For ordinary matches each non-user player overwrites the avatar, so the last one in the
		// list wins; for live events the highest scorer is shown, with ties keeping the earlier
		// player.
		if (mUser != null && mItem.match.getPlayers().size() > 0) {
			Player displayPlayer = mItem.match.getPlayers().get(0);
			for (Player match : mItem.match.getPlayers()) {
				if (!match.getUserId().equals(mUser.getId()) && !mItem.match.isLiveEvent()) {
					avatar.setPlayerIdAndAvatar(match.getUserId(), match.getAvailableThumbnailUrl());
				}

				if (match.getScore() > displayPlayer.getScore()) {
					displayPlayer = match;
				}
			}
			if (mItem.match.isLiveEvent()) {
				avatar.setPlayerIdAndAvatar(displayPlayer.getUserId(), displayPlayer.getAvatarUrl());
			}
		}
	}

	public void setBackground(boolean showFooter) {
		if (showFooter) {
			root.setBackgroundResource(R.drawable.stream_bg_footer);
		} else {
			root.setBackgroundResource(R.drawable.stream_bg_divider);
		}
	}

	public void setDetailsView(int resourceId) {
		if (stub != null) {
			stub.setLayoutResource(resourceId);
		}
	}

    public void setSubtitle(int resId, double number) {
        // Grouping and at most two decimals: 1234.5 becomes "1,234.5" and 1234.567 becomes
        // "1,234.57".
        final DecimalFormat df = new DecimalFormat("#,##0.##");
        String value = df.format(number);

        setSubtitle(resId, value);
    }

    public void setSubtitle(int resId, String value) {
        Context context = subtitle.getContext();
        FontManager fontMgr = FontManager.instance(context);

    	// The label gets one font and the sub_color color, then a space, then the value in a
    	// second font.
    	SpannableStringBuilder ssb = new SpannableStringBuilder();
    	Spannable labelSpan = fontMgr.span(context.getString(resId), context.getString(R.string.skz_neue_black_cond));
    	labelSpan = FontManager.colorSpan(labelSpan, context.getResources().getColor(R.color.sub_color));
        ssb.append(labelSpan);
        ssb.append(" ");
    	Spannable valueSpan = fontMgr.span(value, context.getString(R.string.skz_neue_light));
        ssb.append(valueSpan);
        subtitle.setText(ssb);
    }

    protected static class ToggleListener implements View.OnClickListener {
        public MatchStreamItem item;
        public Callback holder;

        public ToggleListener(Callback holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            if (holder != null && item != null) {
                // The state lives on the item, so it survives rebinding; clicks before update do
                // nothing.
                item.toggled = ! item.toggled;
                holder.onToggle(item.toggled, item);
            }
        }

        public void update(MatchStreamItem item) {
            this.item = item;
        }

        public interface Callback {
            void onToggle(boolean toggled, MatchStreamItem item);
        }
    }

}

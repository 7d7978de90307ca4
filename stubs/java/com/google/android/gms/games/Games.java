/* Stand-in for Google Play games services (not available here): the entry points of the games APIs; each
 * keeps what it is given on the device, in memory, per application. */
package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.event.Events;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gms.games.request.Requests;
import com.google.android.gms.games.snapshot.Snapshots;

public final class Games {
	public static final Achievements Achievements = new Achievements();
	public static final Leaderboards Leaderboards = new Leaderboards();
	public static final Events Events = new Events();
	public static final Players Players = new Players();
	public static final Requests Requests = new Requests();
	public static final Quests Quests = new Quests();
	public static final Snapshots Snapshots = new Snapshots();

	private Games() {
	}

	public static final class GamesOptions {
		private final boolean mShowConnectingPopup;

		private GamesOptions(boolean showConnectingPopup) {
			mShowConnectingPopup = showConnectingPopup;
		}

		public static Builder builder() {
			return new Builder();
		}

		@Override
		public String toString() {
			return "GamesOptions{showConnectingPopup=" + mShowConnectingPopup + "}";
		}

		public static final class Builder {
			private boolean mShowConnectingPopup = true;

			public Builder setShowConnectingPopup(boolean showConnectingPopup) {
				mShowConnectingPopup = showConnectingPopup;
				return this;
			}

			public GamesOptions build() {
				return new GamesOptions(mShowConnectingPopup);
			}
		}
	}
}

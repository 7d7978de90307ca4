/* Stand-in for the Google+ API of Play services (not available here): holds the options it is given. */
package com.google.android.gms.plus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Only PlusOptions exists here, while the Play services class also offers Plus.API and
 * Plus.PeopleApi.
 */
public final class Plus {
	private Plus() {
	}

	public static final class PlusOptions {
		private final List<String> mActivityTypes;

		private PlusOptions(List<String> activityTypes) {
			mActivityTypes = activityTypes;
		}

		public static Builder builder() {
			return new Builder();
		}

		@Override
		public String toString() {
			return "PlusOptions{activityTypes=" + mActivityTypes + "}";
		}

		public static final class Builder {
			private final List<String> mActivityTypes = new ArrayList<String>();

			public Builder addActivityTypes(String... activityTypes) {
				mActivityTypes.addAll(Arrays.asList(activityTypes));
				return this;
			}

			public PlusOptions build() {
				return new PlusOptions(new ArrayList<String>(mActivityTypes));
			}
		}
	}
}

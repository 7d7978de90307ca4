/* Stand-in for Google Play services (not available here): the result of a Play services call, carrying its status. */
package com.google.android.gms.common.api;

public interface Result {
	Status getStatus();
}

/*
 * Callback contract: implementers handle a notification given a Context and a Bundle.
 */
package nornedex.android.sdk.push;

import android.content.Context;
import android.os.Bundle;

public interface TQPushHandler {
	public void handleNotification(Context context, Bundle bundle);
}

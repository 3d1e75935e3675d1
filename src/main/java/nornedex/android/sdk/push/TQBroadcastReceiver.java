package nornedex.android.sdk.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class TQBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every broadcast is redirected to TQIntentService in this app's own package, whatever
		// component it was aimed at.
		ComponentName comp = new ComponentName(context.getPackageName(), TQIntentService.class.getName());
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, intent.setComponent(comp));
		// Executing an ordered broadcast
		setResultCode(Activity.RESULT_OK);
	}
}

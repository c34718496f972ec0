/*
 * On a tap of a push notification, opens either the post page or the app's launch screen,
 * depending on whether a user key is held.
 */
package me.solrelor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.solrelor.activity.ArticleDetailsHfiveActivity;
import me.solrelor.activity.login.FastLoginActivity;

/**
 * The push service's "notification opened" broadcast (JPushInterface.ACTION_NOTIFICATION_OPENED):
 * logged in, the post's page opens with the push's extras (where 3, 推送); otherwise the launcher
 * opens, as a tap on the app's icon would.
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent open;
		// An absent or empty key counts as not logged in.
		if (FastLoginActivity.UserKey == null || FastLoginActivity.UserKey.equals("")) {
			open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		} else {
			open = new Intent(context, ArticleDetailsHfiveActivity.class);
			// Every extra of the broadcast is copied, so the page gets whatever the push carried.
			open.putExtras(intent);
			open.putExtra("where", 3);
		}
		// Needed because a receiver's context is not an activity, and an activity can only be
		// started from it in a new task.
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(open);
	}
}

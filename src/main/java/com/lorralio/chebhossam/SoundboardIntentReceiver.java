/*
 * Accepts broadcasts but does nothing with them: onReceive ignores every intent.
 */
package com.lorralio.chebhossam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

/*
 * Handles a broadcast by reading two settings from a private preferences file and, when either one
 * calls for work, starting the scanner service with the matching extras.
 */
package com.solderel.nddaily.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.solderel.nddaily.BaseActivity;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            SharedPreferences pref = context.getSharedPreferences("_NDDAILY_SHARED_PREFERENCE", Context.MODE_PRIVATE);
            boolean tips_flag = pref.getBoolean("_SHARED_PREFERENCE_UPDATE_WITH_TIPS_FLAG", true);
            System.out.println("BootReceiver.onReceive: "+intent.toString()+" tips_flag: "+tips_flag);
            Intent request_intent = new Intent("com.solderel.nddaily.action.START_SCANNERSERVICE");
            if(tips_flag){
                // Tips are on by default when the flag is unset. In that case the stored checking
                // date is cleared before the scan extra is added.
                BaseActivity.storeSharedPreferences(context, "_SHARED_PREFERENCE_CHECKING_DATE", null);
                request_intent.putExtra("com.solderel.intent.extra.SCANNER_INTENT", true);
            }
            // A missing period reads as 0, which leaves cache cleaning off. Only a positive value
            // adds the clean flag.
            int schedule_period = pref.getInt("_SHARED_PREFERENCE_CLEAN_CACHED_PERIOD", 0);
            if(schedule_period > 0){
                request_intent.putExtra("com.solderel.intent.extra.CLEAN_CACHED_FLAG", true);
            }
            // Start the service only when there is something to do
            if(request_intent.getExtras() != null){
                // getExtras stays null unless an extra was put above, so with tips off and a
                // period of 0 no service starts.
                context.startService(request_intent);
            }

        }catch (Exception e){
            // Any exception here is only printed, and the broadcast is otherwise ignored.
            e.printStackTrace();
        }
    }
}

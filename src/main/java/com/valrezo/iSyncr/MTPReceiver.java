/*
 * A broadcast receiver that passes every broadcast unchanged to MediaScanner's handling.
 */
package com.valrezo.iSyncr;

import android.content.Context;
import android.content.Intent;

public class MTPReceiver extends MediaScanner {
  @Override
  public void onReceive(Context context, Intent intent) {
    super.onReceive(context, intent);
  }
}

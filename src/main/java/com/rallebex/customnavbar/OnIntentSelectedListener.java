/*
 * Callback the picker's activity implements: resultCode is RESULT_OK with an intent, or
 * RESULT_CANCELED with a null intent.
 */
package com.rallebex.customnavbar;

import android.content.Intent;

public interface OnIntentSelectedListener {

    public void onIntentSelected(int requestCode, int resultCode, Intent intent);
    public void onIntentLongSelected(int requestCode, int resultCode, Intent intent);
}

/*
 * An activity that runs only the platform's onCreate and adds nothing of its own.
 */
package com.talderex.event;

import android.app.Activity;
import android.os.Bundle;

public class EventActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

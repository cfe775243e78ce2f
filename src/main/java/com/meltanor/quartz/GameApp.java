/*
 * Application class extending MultiDexApplication so the code can span several dex files.
 */
package com.meltanor.quartz;

import android.support.multidex.MultiDexApplication;

public class GameApp extends MultiDexApplication {

    private static final String PROPERTY_ID = "UA-XXXXXXXX-X";
}

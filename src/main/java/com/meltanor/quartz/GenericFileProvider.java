/*
 * Empty FileProvider subclass; all its behavior comes from the library class.
 */
package com.meltanor.quartz;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}

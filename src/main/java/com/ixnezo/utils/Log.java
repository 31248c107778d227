/*
 * Declares one shared Logger for each subsystem, each tagged "iHome-" plus the area name, so
 * callers write, for example, Log.Http.d(...) to log under that tag.
 */
package com.ixnezo.utils;

import com.ixnezo.utils.logger.Logger;

public class Log {
	public static final Logger Video = new Logger("iHome-Video", true);
	public static final Logger CLib = new Logger("iHome-CLib", true);
	public static final Logger Annotation = new Logger("iHome-Annotation", true);
	public static final Logger Bitmap = new Logger("iHome-Bitmap", true);
	public static final Logger Learn = new Logger("iHome-Learn", true);
	public static final Logger BindPhone = new Logger("iHome-BindPhone", true);
	public static final Logger Http = new Logger("iHome-Http", true);
	public static final Logger Activity = new Logger("iHome-Activity", true);
}

package com.allavel.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/** The current time as yyyyMMddHHmmss. */
	public static String getTimestamp() {
		// A new formatter on each call, as SimpleDateFormat is not thread-safe. It uses the
		// device's time zone.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}
}

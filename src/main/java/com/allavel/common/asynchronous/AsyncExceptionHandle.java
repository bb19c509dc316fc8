/*
 * Asynchronous calls it on the main thread with what the process threw.
 */
package com.allavel.common.asynchronous;

import android.content.Context;
import android.os.Message;

public interface AsyncExceptionHandle {

	void handle(Context context, Exception e, Message m);
}

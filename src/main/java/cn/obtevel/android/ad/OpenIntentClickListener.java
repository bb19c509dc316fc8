/*
 * Dialog button listener that starts the stored Intent from the context
 * AdActionHandler.getContextOf returns for the handler. The dialog and the button index are
 * ignored, so every button it is attached to launches the same Intent.
 */
package cn.obtevel.android.ad;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * 弹出意图点击监听类
 * 
 */
final class OpenIntentClickListener implements DialogInterface.OnClickListener {
	// ~ Instance fields
	// ------------------------------------------------------------------------------------------
	/**
	 * 用运行时对象
	 */
	private AdActionHandler handler = null;

	/**
	 * 持有的意图引用
	 */
	private final Intent intent;

	// ~ Constructors
	// ------------------------------------------------------------------------------------------
	/**
	 * 构造方法
	 * 
	 * @param handler
	 *            动作处理器
	 * @param intent
	 *            意图
	 */
	OpenIntentClickListener(AdActionHandler handler, Intent intent) {
		this.handler = handler;
		// The intent is kept as given, and a failure in startActivity is not caught here.
		this.intent = intent;
	}

	// ~ Methods
	// ------------------------------------------------------------------------------------------

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.content.DialogInterface.OnClickListener#onClick(android.content
	 * .DialogInterface, int)
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// 启动打开的活动
		AdActionHandler.getContextOf(handler).startActivity(intent);
	}

}

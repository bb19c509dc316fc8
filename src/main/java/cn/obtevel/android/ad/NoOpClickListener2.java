package cn.obtevel.android.ad;

import android.content.DialogInterface;

/**
 * 点击事件监听类
 * 
 * 
 */
final class NoOpClickListener2 implements DialogInterface.OnClickListener {

	// ~ Constructors
	// ------------------------------------------------------------------------------------------

	NoOpClickListener2(AdActionHandler handler) {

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
		// no op
	}

}

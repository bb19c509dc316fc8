/*
 * A plain pair of a view and the RelativeLayout parameters to place it with; both public fields
 * start null and are set by callers.
 */
package cn.obtevel.android.ad;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * SDK内部工具类
 * 
 */
final class AdLayoutHolder {

	// ~ Instance fields
	// ------------------------------------------------------------------------------------------

	public View view = null;

	public RelativeLayout.LayoutParams layoutParams = null;

	// ~ Constructors
	// ------------------------------------------------------------------------------------------

	AdLayoutHolder() {
	}

}

package cn.obtevel.android.ad;

import java.util.HashMap;

/**
 * 参数表
 * 
 * 
 */
public final class ParamMap {
	// ~ Instance fields
	// ------------------------------------------------------------------------------------------
	private HashMap entries = null;

	// ~ Constructors
	// ------------------------------------------------------------------------------------------

	/**
	 * 构造一个空的参数表
	 */
	public ParamMap() {
		// Every instance starts with an empty map, because the three-argument constructor ignores
		// its arguments.
		this(null, null, null);
	}

	/**
	 * 构造参数表，参数未被使用
	 * 
	 * @param merchantName
	 * @param outTradeNo
	 * @param subject
	 */
	private ParamMap(String merchantName, String outTradeNo, String subject) {
		/**
		 * 初始化键值对
		 */
		entries = new HashMap();

	}

	/**
	 * 获得参数
	 * 
	 * @return 参数
	 */
	public final HashMap getEntries() {
		// Returns the live map, so changes made by callers are seen by this object.
		return entries;
	}
}

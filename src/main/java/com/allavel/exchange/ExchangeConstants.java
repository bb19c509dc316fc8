/*
 * Holds the exchange-service request URL template whose brace placeholders ExchangeView fills in
 * when it is constructed.
 */
package com.allavel.exchange;

public class ExchangeConstants {

    /**
     * 请求交换数据接口的URL
     */
	public static final String EXCHANGE_DATA_INTERFACE = 
			"http://www.exchange-service.example/webservice/exchange.jsp?" +
			"appkey={appkey}&tc={tc}&bc={bc}&c={c}&partner={partner}" +
			"&packagename={packagename}";
}

package com.allavel.httvapp;

import com.allavel.common.BaseInterfaceConstants;

/**
 * The screens' server addresses and preference-file names.
 */
public class InterfaceConstants {

	/** Search, Solr style: {query}, 20 rows. */
	public static String SEARCHSERVICEPREFIX = BaseInterfaceConstants.SERVER + "/search/select?q={query}&rows=20";
}

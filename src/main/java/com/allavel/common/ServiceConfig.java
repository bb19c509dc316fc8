package com.allavel.common;

/**
 * The media-URL services that the user can choose between.
 */
public class ServiceConfig {

	/** The service that OBTAINVIDEOSERVICEPREFIX names; a chosen entrance takes its place. */
	public static String defaultServiceEntrance = BaseInterfaceConstants.SERVER;
}

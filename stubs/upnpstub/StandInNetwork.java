/*
 * Stand-in for the local network that UPnP discovery searches: it holds one stand-in media renderer (a TV).
 */
package upnpstub;

import java.util.Collections;
import java.util.List;

import org.teleal.cling.model.meta.RemoteDevice;

public class StandInNetwork {

	private static final StandInRenderer TV = new StandInRenderer("uuid:allavel-tv-1", "客厅电视");

	public static List<RemoteDevice> devices() {
		return Collections.<RemoteDevice>singletonList(TV);
	}

	public static StandInRenderer renderer() {
		return TV;
	}
}

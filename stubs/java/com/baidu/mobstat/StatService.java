// Stands in for Baidu statistics' StatService, a service not to be had here: it accepts the call and does nothing.
package com.baidu.mobstat;

public class StatService {

	public static void setDebugOn(boolean debugOn) {
	}
}

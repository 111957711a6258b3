// Stand-in for Fabric (io.fabric.sdk.android.Fabric): with() sets Fabric up once; its kits start nothing and report
// nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	private static Fabric sSingleton;

	private Fabric() {
	}

	/** Sets Fabric up once with the kits; later calls return the same instance. */
	public static synchronized Fabric with(Context context, Kit... kits) {
		if (sSingleton == null) {
			sSingleton = new Fabric();
		}
		return sSingleton;
	}
}

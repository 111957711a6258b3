package de.evlator.flap;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import de.evlator.bahn_base.R;

/**
 * The device's resources with R.bool.useFlapInfoLayout_2017_04 false, so that MainActivity takes its other flap
 * layout (container_info_flap); every other value is the app's own.
 */
@Implements(Resources.class)
public class ShadowOtherFlapLayout extends ShadowResources
{
	@RealObject
	private Resources aResources;

	@Implementation
	protected boolean getBoolean(final int id)
	{
		return id != R.bool.useFlapInfoLayout_2017_04 && reflector(ResourcesDirect.class, aResources).getBoolean(id);
	}

	@ForType(Resources.class)
	interface ResourcesDirect
	{
		@Direct
		boolean getBoolean(int id);
	}
}

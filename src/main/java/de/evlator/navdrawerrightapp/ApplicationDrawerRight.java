/*
 * Application subclass whose main activity intent opens MainActivityDrawer, the drawer variant of
 * the shared main activity.
 */
package de.evlator.navdrawerrightapp;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import de.evlator.bahn_base.app.Application;

public class ApplicationDrawerRight extends Application
{
	@Override
	@NonNull
	public Intent getMainActivityIntent(@NonNull final Context ctx)
	{
		return new Intent(ctx, MainActivityDrawer.class);
	}
}

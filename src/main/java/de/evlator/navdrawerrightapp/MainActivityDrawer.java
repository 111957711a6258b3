/*
 * Drawer variant of the base MainActivity, adding no behavior of its own.
 */
package de.evlator.navdrawerrightapp;

import de.evlator.bahn_base.app.MainActivity;

public class MainActivityDrawer extends MainActivity
{
}

// Stand-in for Fabric's Kit: a component Fabric.with() starts (the stand-in's kits do nothing).
package io.fabric.sdk.android;

public abstract class Kit {
}

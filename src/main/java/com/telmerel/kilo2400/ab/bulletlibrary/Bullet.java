/*
 * One bullet's drag curve from the BulletLibrary: 32 Mach numbers, rising, and the drag
 * coefficient at each, kept in the form the solver reads (it multiplies each by abm_core.INV).
 */
package com.telmerel.kilo2400.ab.bulletlibrary;

public class Bullet {
	public Bullet(double[] pMach, double[] pCd) {
		mach = pMach;
		cd = pCd;
	}

	public double[] mach;
	public double[] cd;
}

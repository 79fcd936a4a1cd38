/*
 * Initialises the bullet library from saved preferences before any activity starts.
 */
package com.telmerel.kilo2400.ab;

import android.app.Application;

import com.telmerel.kilo2400.ab.bulletlibrary.BulletLibrary;

public class SigApp extends Application 
	{
	@Override
	public void onCreate()
		{
		super.onCreate();
		BulletLibrary.getInstance().initFromPrefs(this);
		}
	}

package com.flurry.android;

/**
 * Plain stand-in for the Flurry agent's task type that ActionTask extends.
 */
abstract class bk {

	public abstract void a();
}

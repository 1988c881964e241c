/*
 * Reports whether a value masked by flags gives a positive result.
 */
package com.garrotec.podcaster.model;

public class BitFlags
{
	public static boolean anyBitsSet(long source, long flags)
	{
		long matches = (source & flags);
		return (matches > 0);
	}
}

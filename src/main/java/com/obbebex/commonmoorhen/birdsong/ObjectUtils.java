package com.obbebex.commonmoorhen.birdsong;

final class ObjectUtils
{
	/**
	 * Null-safe equality: two nulls are equal.
	 */
	static boolean areEqual(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}
}

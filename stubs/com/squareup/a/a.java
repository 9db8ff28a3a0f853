/*
 * Stand-in for the memory-leak watcher, under the names this app calls; the field a is the
 * disabled watcher, which watches nothing.
 */
package com.squareup.a;

public final class a
{
	public static final a a = new a();

	private a()
	{
	}
}

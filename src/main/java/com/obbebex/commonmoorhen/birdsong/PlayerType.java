/*
 * The player kinds; STREAM is the only one and the preference default.
 */
package com.obbebex.commonmoorhen.birdsong;

enum PlayerType
{
	STREAM
}

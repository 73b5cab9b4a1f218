/*
 * The two player types the stored preference can name; streaming is the default.
 */
package com.cyrevik.shuraim;

public enum PlayerType {
	STREAM,
	DOWNLOAD
}

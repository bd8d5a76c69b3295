/*
 * Lists the three states a player reports through playStateChange.
 */
package com.dh.mm.android.client;

public enum PlayerState {
	Stop, Playing, Pause
}

/*
 * Single no-argument callback; callers receive no error details through it.
 */
package com.ixnevio.gamecenter.utl;

public interface ErrorInterface {
	public void callback();
}

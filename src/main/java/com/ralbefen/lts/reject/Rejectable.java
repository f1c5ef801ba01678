/*
 * Contract for reject loaders run as threads, with refresh and reset.
 */
package com.ralbefen.lts.reject;

public interface Rejectable extends Runnable {
	public void work();
	public String reset();
}

/*
 * Callback that takes any number of untyped arguments, with meaning defined by each caller.
 */
package com.brisaria.BauliMT.app;

public interface Callback {
	public void handle(Object... obj);
}

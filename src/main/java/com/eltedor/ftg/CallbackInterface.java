/*
 * Declares one hook, continueExecution(), for resuming a caller's work later.
 */
package com.eltedor.ftg;

public interface CallbackInterface
{
	public abstract void continueExecution();
}

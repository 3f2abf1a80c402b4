/*
 * Callback interface that receives status text as prompts or plain messages.
 */
package com.bosch.rrc.app.util;

public interface StatusListener
{
	public abstract void onPrompt(String message);

	public abstract void onMessage(String message);
}

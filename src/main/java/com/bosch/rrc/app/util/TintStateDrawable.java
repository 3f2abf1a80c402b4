/*
 * StateListDrawable that applies a SRC_ATOP filter in tintColor while its state set contains any
 * of tintStates, clears the filter otherwise, and then lets StateListDrawable pick the drawable
 * for the state.
 */
package com.bosch.rrc.app.util;

import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;

public class TintStateDrawable extends StateListDrawable
{

	private int tintColor;
	private int[] tintStates;
	
	public TintStateDrawable(int tintColor, int[] tintStates)
	{
		this.tintColor = tintColor;
		this.tintStates = tintStates;
	}
	
	@Override
	protected boolean onStateChange(int[] states)
	{
		boolean stateMatch = false;
		if(states != null)
		{
			for (int state: states)
			{
				for (int tintState: tintStates)
				{
					if(state == tintState)
					{
						stateMatch = true;
						break;
					}
				}
			}
		}
		if(stateMatch)
		{
			super.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
		}
		else
		{
			super.clearColorFilter();
		}
		
		return super.onStateChange(states);
	}
	
	@Override
	public boolean isStateful()
	{
		// Always true, so views pass every state change on to onStateChange.
		return true;
	}

}

/*
 * Separates text into space-divided groups of three or four characters. It works either live
 * inside an EditText, keeping the cursor in place, or on plain strings. It also joins brand, name
 * and version text.
 */
package com.bosch.rrc.app.util;

import android.text.Editable;
import android.widget.EditText;

public class SpacedTextFormatter
{
	private final static CharSequence EMPTY = "";

	public static void groupBy4(EditText editText)
	{
		applyGrouping(editText, 4);
	}

	private static void applyGrouping(EditText editText, Integer groupBy)
	{
		Editable editTextText = editText.getText();
		String toFormat = editTextText.toString();

		int cursorPos = editText.getSelectionStart();

		// When this holds and the character two past the start of the cursor is not a space, the
		// character just before the cursor is deleted and the cursor moves back one.
		if((cursorPos % groupBy) == (cursorPos / groupBy - 1))
		{
			if((toFormat.length() > cursorPos + 1) && (toFormat.charAt(cursorPos + 1) != ' '))
			{
				StringBuilder newString = new StringBuilder(toFormat);
				cursorPos--;
				newString.deleteCharAt(cursorPos);

				toFormat = newString.toString();
			}
		}

		editTextText.clear();

		int spaceCount = 0;
		// Counts the spaces before the cursor so its position can be carried over into the text
		// once spaces are removed.
		for (int i = 0; i < toFormat.length() && i < cursorPos; i++)
		{
			if(toFormat.charAt(i) == ' ')
			{
				spaceCount++;
			}
		}

		toFormat = toFormat.replace(" ", EMPTY);

		cursorPos -= spaceCount;

		int spaces = 0;
		for (int i = 0; i < toFormat.length(); i++)
		{
			if(i != 0 && (i % groupBy == 0))
			{
				editTextText.append(" ");
				// Example with groups of 4: "1234 5" with the cursor at 6 becomes "12345" with the
				// cursor at 5. The space put back at index 4 is before 5, so the cursor returns to
				// 6.
				if(i < cursorPos)
				{
					spaces++;
				}
			}
			editTextText.append(String.valueOf(toFormat.charAt(i)));
		}

		cursorPos += spaces;

		// Clamps the cursor to the range from 0 to the new text length.
		cursorPos = cursorPos < 0 ? 0 : cursorPos;
		cursorPos = cursorPos > editTextText.length() ? editTextText.length() : cursorPos;

		editText.setSelection(cursorPos);
	}

	public static void groupBy3(EditText ed)
	{
		applyGrouping(ed, 3);
	}

	/**
	 * Drops existing spaces, then puts one before every full group: "123456789" with 4 gives "1234
	 * 5678 9".
	 */
	private static String groupString(String textToFormat, Integer groupSize)
	{
		String result = "";
		textToFormat = textToFormat.replace(" ", "");
		for (int i = 0; i < textToFormat.length(); i++)
		{
			if(i % groupSize == 0 && i != 0)
			{
				result += " ";
			}
			result += String.valueOf(textToFormat.charAt(i));
		}
		return result;
	}

	/**
	 * Null parts are skipped. ("Brand", null, "1.0") gives "Brand 1.0". A version alone gives "
	 * 1.0", with a leading space.
	 */
	public static String joinNonNull(String brand, String displayName, String version)
	{
		String result = "";
		if(brand != null)
		{
			result += brand;

			if(displayName != null)
			{
				result += " ";
			}
		}
		if(displayName != null)
		{
			result += displayName;
		}
		if(version != null)
		{
			result += " " + version;
		}
		return result;
	}

	public static String groupEvery3(String textToFormat)
	{
		return groupString(textToFormat, 3);
	}

	public static String groupEvery4(String textToFormat)
	{
		return groupString(textToFormat, 4);
	}
}

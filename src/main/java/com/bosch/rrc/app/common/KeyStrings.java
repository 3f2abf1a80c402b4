/*
 * Builds three 64-character key strings, one character at a time, from private constants, and
 * supplies two fixed service names.
 */
package com.bosch.rrc.app.common;

/**
 * Строки ключей и имена сервисов
 */
public class KeyStrings {

	private static final String KEY_ONE = "0000000000000000" + "0000000000000000"
			+ "0000000000000000" + "0000000000000000";

	private static final String KEY_TWO = "0000000000000000" + "0000000000000000"
			+ "0000000000000000" + "0000000000000000";

	private static final String KEY_THREE = "0000000000000000" + "0000000000000000"
			+ "0000000000000000" + "0000000000000000";
	
	
	/**
	 * Appends the characters at positions 0 to 63 in turn, and any position past the end of the
	 * constant yields the character 0, so the result always has 64 characters.
	 */
	public static String buildKeyOne() {
		StringBuilder one = new StringBuilder();
		for(int i=0; i<64; ++i) {
			one.append(keyOneChar(i));
		}
		return one.toString();
	}

	
	/**
	 * Works like buildKeyOne, reading from KEY_TWO.
	 */
	public static String buildKeyTwo() {
		StringBuilder two = new StringBuilder();
		for(int i=0; i<64; ++i) {
			two.append(keyTwoChar(i));
		}
		return two.toString();
	}
	
	
	/**
	 * Works like buildKeyOne, reading from KEY_THREE.
	 */
	public static String buildKeyThree() {
		StringBuilder three = new StringBuilder();
		for(int i=0; i<64; ++i) {
			three.append(keyThreeChar(i));
		}
		return three.toString();
	}
	
	
	/**
	 * The bounds check maps a negative or too-large index to the character 0 instead of letting
	 * charAt throw.
	 */
	private static char keyOneChar(int i) {
		if(i >= 0 && i < KEY_ONE.length()) {
			return KEY_ONE.charAt(i);
		}
		return (char)0;
	}

	
	private static char keyTwoChar(int i) {
		if(i >= 0 && i < KEY_TWO.length()) {
			return KEY_TWO.charAt(i);
		}
		return (char)0;
	}

	
	private static char keyThreeChar(int i) {
		if(i >= 0 && i < KEY_THREE.length()) {
			return KEY_THREE.charAt(i);
		}
		return (char)0;
	}

	
	public static String alarmServiceName() {
		return "gservice_alarm";
	}

	public static String smtpServiceName() {
		return "gservice_smtp";
	}
}

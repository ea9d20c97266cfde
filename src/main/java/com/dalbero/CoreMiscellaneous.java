package com.dalbero;

import java.util.UUID;

public class CoreMiscellaneous {

	/**
	 * A new random id, 36 characters, for the app_installation_id column.
	 */
	public static String getUUID() {
		return UUID.randomUUID().toString();
	}
}

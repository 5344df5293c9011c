package tv.selridor.ptools.util;

import java.util.UUID;

/**
 * Writes UUIDs as text.
 */
public final class pUUIDUtil
{
	
	private pUUIDUtil()
	{
		// prevent instantiation
	}
	
	/**
	 * The standard 36-character form, such as "123e4567-e89b-12d3-a456-426614174000".
	 */
	public static String toString(UUID p_uuid)
	{
		return p_uuid.toString();
	}
	
	/**
	 * The standard form with p_separator in place of each '-'.
	 */
	public static String toString(UUID p_uuid, char p_separator)
	{
		return p_uuid.toString().replace('-', p_separator);
	}
}

/**
 * Maps the one-byte character codes of a .fnt file, which are Windows-1251: ASCII as it is, and
 * 0xC0-0xFF as А-я.
 */
public final class CharMapper {
	
	public static char map (int code) {
		return (char)(code >= 0xc0 ? code - 0xc0 + 'А' : code);
	}
	
}

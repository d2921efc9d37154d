package unnamed;

import java.io.DataInputStream;

/**
 * Strings read from a stream: an unsigned short count, then each string as DataInput.readUTF
 * reads it. A read error keeps the strings read before it.
 */
public class StringTable {

	public int count;

	private String[] strings;

	public StringTable(DataInputStream in) {
		try {
			strings = new String[in.readUnsignedShort()];
			for (count = 0; count < strings.length; count++) {
				strings[count] = in.readUTF();
			}
		} catch (Exception ex) {
		}
	}

	public String get(int index) {
		return strings[index];
	}
}

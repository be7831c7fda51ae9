/*
 * Reads a script resource: a short record count, then per record a UTF name, a signed byte entry
 * count and that many UTF strings. These fill parallel arrays, with ids[i] = i and each flag set
 * to 0.
 */
package ui.game;

import java.io.DataInputStream;
import java.io.InputStream;

public final class ScriptTable {
	public String[] names;

	public String[][] entries;

	public int[] flags;

	public int[] ids;

	public final void load(String filename) throws Exception {
		InputStream is = new Object().getClass().getResourceAsStream(filename);
		DataInputStream in = new DataInputStream(is);
		short count = in.readShort();
		int len = 0;
		int i = 0;
		names = new String[count];
		entries = new String[count][];
		flags = new int[count];
		ids = new int[count];
		for (i = 0; i < count; i++) {
			ids[i] = i;
			String s = in.readUTF();
			names[i] = s;
			flags[i] = 0;
			len = in.readByte();
			entries[i] = new String[len];
			for (int j = 0; j < len; j++) {
				String s1 = in.readUTF();
				entries[i][j] = s1;
			}
		}
		in.close();
		System.gc();
	}
	
}

/*
 * Reads a resource holding a big-endian 16-bit count followed by that many signed bytes, widened
 * into data; throws on a missing or short stream.
 */
package elements;

import java.io.DataInputStream;

public class ResourceData {
    public int[] data = null;

    public final void loadData(String fileName) throws Exception {
        DataInputStream dis = new DataInputStream(new Object().getClass().getResourceAsStream(fileName));
        this.data = new int[dis.readShort()];
        for (int i = 0; i < this.data.length; i++) {
            this.data[i] = dis.readByte();
        }
        dis.close();
        System.gc();
    }
}

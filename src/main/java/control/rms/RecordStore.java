package control.rms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/*
 * Save slots kept in the phone's record store, one store per slot holding one record of ints.
 */
public final class RecordStore {
	private int slot = 0;

	public final void open(int slot) {
		this.slot = slot;
	}

	/**
	 * Opening with create set to true means that checking a slot also makes its store if it is
	 * absent. Any failure is printed and reported as no save.
	 */
	public static boolean exists(int slot) {
		try {
			javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("save" + slot, true);
			boolean saved = rs.getNumRecords() > 0;
			rs.closeRecordStore();
			return saved;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Record 1 holds a count followed by that many ints. Null comes back on any failure, including
	 * a slot that has no record yet.
	 */
	public final int[] readAll() {
		try {
			javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("save" + slot, true);
			try {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				int[] data = new int[dis.readInt()];
				for (int i = 0; i < data.length; i++) {
					data[i] = dis.readInt();
				}
				return data;
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public final void write(int[] data) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bytes);
			dos.writeInt(data.length);
			for (int i = 0; i < data.length; i++) {
				dos.writeInt(data[i]);
			}
			byte[] record = bytes.toByteArray();
			// The first write adds record 1 and later writes overwrite it, so each slot keeps
			// exactly one record.
			javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("save" + slot, true);
			try {
				if (rs.getNumRecords() == 0) {
					rs.addRecord(record, 0, record.length);
				} else {
					rs.setRecord(1, record, 0, record.length);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/*
 * Stand-in for the billing SDK's wrapper around the game's MIDlet.
 */
public class GameMidlet {
	public static GameMidlet instance = null;
	public MIDlet midlet;

	GameMidlet(MIDlet midlet) {
		this.midlet = midlet;
		instance = this;
	}

	public void onTimeout() {
		midlet.notifyDestroyed();
	}

	public void startGame() {
		try {
			((GM) midlet).kjfRestartApp();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void close() {
	}

	public void display(Displayable d) {
		Display.getDisplay(midlet).setCurrent(d);
	}

	public void saveRecord(int id, String data) {
		try {
			RecordStore rs = RecordStore.openRecordStore("sdk" + id, true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new DataOutputStream(bytes).writeUTF(data);
			byte[] b = bytes.toByteArray();
			if (rs.getNumRecords() == 0) {
				rs.addRecord(b, 0, b.length);
			} else {
				rs.setRecord(1, b, 0, b.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String loadRecord(int id) {
		try {
			RecordStore rs = RecordStore.openRecordStore("sdk" + id, true);
			String data = null;
			if (rs.getNumRecords() > 0) {
				data = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readUTF();
			}
			rs.closeRecordStore();
			return data;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}

/*
 * Keeps the saved game as one 198-byte record in the record store heroes_v9; the constructor loads
 * it and save writes it back. Fields are addressed by info words: the low 16 bits give a byte
 * offset, and bits 28 to 30 give a width in bytes. Multi-byte values are stored low byte first.
 * Reads past the record give 0, and writes past it are dropped.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public class SaveData {

	private int recordId;
	public boolean newRecord;

	private byte[] recordData;

	public SaveData() {
		this.recordData = new byte[198];
		this.recordId = 1;
		this.newRecord = false;
		this.load();
	}

	public void save() {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("heroes_v9", true);
		} catch (Exception ex) {}
		if (store == null) {
			return;
		}
		try {
			store.setRecord(this.recordId, this.recordData, 0, this.recordData.length);
		} catch (Exception ex2) {
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex3) {
		}
	}

	private void load() {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("heroes_v9", true);
		} catch (Exception ex) {}
		if (store == null) {
			return;
		}
		try {
			// An empty store gets a zeroed record, which becomes id 1, so save has a record to
			// replace; newRecord marks this first run.
			if (store.getNumRecords() == 0) {
				this.newRecord = true;
				this.recordData = null;
				this.recordData = new byte[198];
				store.addRecord(this.recordData, 0, 198);
			} else {
				this.recordData = null;
				this.recordData = store.getRecord(this.recordId);
				this.newRecord = false;
			}
		} catch (Exception ex) {
			// If the read fails, the state falls back to all zeros.
			this.recordData = new byte[198];
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex3) {
		}
	}

	public int getCount(int n) {
		return n >> 16 & 0xFFF;
	}

	public int getSize(int n) {
		return n >> 28 & 0x7;
	}

	public int getOffset(int n) {
		return n & 0xFFFF;
	}

	public byte readByte(int n) {
		int offset = this.getOffset(n);
		if (offset < this.recordData.length) {
			return this.recordData[offset];
		}
		return 0;
	}

	public int readPacked(int info, int index) {
		int n = 0;
		int size = this.getSize(info);
		int offset = this.getOffset(info);
		// Example: width 2, offset 10 and index 3 start at byte 16, so bytes 16 and 17 are read.
		int start = offset + index * size;
		if (start >= 198) {
			return 0;
		}
		int i = start;
		for (int k = 0; i < 198 && k < size; ++k, ++i) {
			// Adding 256 and masking gives the byte as 0 to 255 before it is shifted to position
			// k.
			n += (this.recordData[i] + 256 & 0xFF) << (k << 3);
		}
		return n;
	}

	public void writeByte(byte b, int info) {
		int offset = this.getOffset(info);
		if (offset < 198) {
			this.recordData[offset] = b;
		}
	}

	public void writePacked(int value, int info, int index) {
		int size = this.getSize(info);
		int offset = this.getOffset(info);
		int start = offset + index * size;
		if (start >= 198) {
			return;
		}
		int i = start;
		for (int k = 0; i < 198 && k < size; ++k, ++i) {
			this.recordData[i] = (byte) (value & 0xFF);
			value >>= 8;
		}
	}

}

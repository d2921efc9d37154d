package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Reads a resource pack: the resource named "/" and the pack's char holds an unsigned short entry
 * count, an int length for each entry, then the entries one after another. Sequential reads go
 * through the entries in order from the first entry given; indexed reads address entry base +
 * index.
 */
public class ResourceReader {

	private final String name;

	private final int first;

	private final int base;

	private int next;

	// offsets[i] is where entry i starts; offsets[count] is the end of the pack.
	private int[] offsets;

	private DataInputStream stream;

	private Image[] images;

	public ResourceReader(char pack, int first, int base) {
		this.name = "/" + pack;
		this.first = first;
		this.base = base;
		this.next = first;
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
			int count = in.readUnsignedShort();
			offsets = new int[count + 1];
			offsets[0] = 2 + 4 * count;
			for (int i = 0; i < count; i++) {
				offsets[i + 1] = offsets[i] + in.readInt();
			}
			in.close();
		} catch (Exception ex) {
			throw new RuntimeException("cannot read pack " + name);
		}
		images = new Image[count()];
	}

	private int count() {
		return offsets.length - 1;
	}

	private byte[] read(int entry) {
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
			in.skipBytes(offsets[entry]);
			byte[] data = new byte[offsets[entry + 1] - offsets[entry]];
			in.readFully(data);
			in.close();
			return data;
		} catch (Exception ex) {
			throw new RuntimeException("cannot read entry " + entry + " of pack " + name);
		}
	}

	private Image decode(int entry) {
		byte[] data = read(entry);
		return Image.createImage(data, 0, data.length);
	}

	/** Reads the next entry as an image. */
	public Image readImage() {
		return decode(next++);
	}

	/** Skips count entries of the sequential reads. */
	public void seek(int count) {
		next += count;
	}

	/** The length of the next entry, which the next sequential read returns. */
	public int readLength() {
		return offsets[next + 1] - offsets[next];
	}

	/** Opens the next entry. */
	public DataInputStream openStream() {
		return openStream(next++ - base);
	}

	/** Opens an entry, closing the stream opened before. */
	public DataInputStream openStream(int index) {
		closeStream();
		stream = new DataInputStream(new ByteArrayInputStream(read(base + index)));
		return stream;
	}

	public void closeStream() {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (IOException ex) {
		}
		stream = null;
	}

	/** Reads an entry as a new image. */
	public Image loadImage(int index) {
		return decode(base + index);
	}

	/** An entry as an image, read once and kept until release. */
	public Image getImage(int index) {
		if (images[base + index] == null) {
			images[base + index] = decode(base + index);
		}
		return images[base + index];
	}

	/** Closes the open stream and starts the sequential reads again from the first entry. */
	public void reset() {
		closeStream();
		next = first;
	}

	/** Drops the images kept by getImage. */
	public void release() {
		images = new Image[count()];
	}
}

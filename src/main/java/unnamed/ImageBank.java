package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

// Kho tai nguyen: moi muc mot file trong /<ten>/ ("<i>.png" anh, "<i>.bin" du lieu)
public final class ImageBank
{
	public Image image;
	private String name;
	private Hashtable images = new Hashtable(); // anh da giai ma, theo chi so
	private int next; // chi so anh cua getImage()

	public ImageBank(String name, int count, int base) throws IOException {
		this.name = name;
	}

	// Anh duoc giai ma khi dung lan dau
	public void load() throws IOException {
	}

	public Image getImage(int index) {
		// Decoded images stay cached by index until release. A missing or unreadable file throws
		// unchecked with only the message.
		Integer key = new Integer(index);
		Image img = (Image) images.get(key);
		if (img == null) {
			try {
				InputStream in = open(index, ".png");
				img = Image.createImage(in);
				in.close();
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage());
			}
			images.put(key, img);
		}
		return img;
	}

	// Anh ke tiep (logo)
	public Image getImage() {
		// Each call advances the index, so the first call returns image 0.
		return getImage(next++);
	}

	public void select(int index, byte b) {
		image = getImage(index);
	}

	// Ca muc du lieu, doc vao bo nho
	public DataInputStream readEntry(int index) throws IOException {
		// The whole file is read into memory and closed before the stream is returned. The loop
		// stops when read returns 0 or -1.
		InputStream in = open(index, ".bin");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[512];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
	}

	public DataInputStream openStream(int index) throws IOException {
		return readEntry(index);
	}

	// Bo anh da giai ma; kho van dung duoc
	public void release() {
		images.clear();
	}

	public void finishLoading() {
	}

	private InputStream open(int index, String ext) throws IOException {
		// The path is /name/index.ext, so entry 7 of bank "tile" is /tile/7.bin.
		String path = "/" + name + "/" + index + ext;
		InputStream in = getClass().getResourceAsStream(path);
		if (in == null) {
			throw new IOException("no " + path);
		}
		return in;
	}
}

package app.dialog;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;
import unnamed.GameCanvas;
import unnamed.ImageBank;

// Hinh ghep tu nhieu manh: sprite (TileLayer(true, id): kho "sprite", muc id)
// hoac tile cua TileLayer2 (TileLayer(false, k): kho "tile", muc k).
// Du lieu: u8 so manh; moi manh giong mot o cua TileLayer2:
//   u16 id (bit 0-11 chi so anh, bit 12-14 huong lat), u8 kind (anh lay tu getSpriteSheet(kind)),
//   s8 layer (-1 = than, ve boi draw(); n = ve boi drawFrame(.., n)), s16 dx, s16 dy (lech so voi goc).
// flip = true: ve nhu trong du lieu (quay phai); false: lat ngang quanh goc.
// Anh cua kind k: kho "sheet<k>".
public final class TileLayer {
    // Huong lat sau khi lat ngang them (theo gia tri Sprite.TRANS_*)
    private static final int[] MIRRORED = { 2, 3, 0, 1, 5, 4, 7, 6 };
    private static ImageBank spriteData;
    private static ImageBank tileData;
    /**
     * There is one bank per kind byte, 0..255, created on first use and kept.
     */
    private static ImageBank[] sheets = new ImageBank[256];

    public int width; // Rong tinh tu goc sang phai
    public int height; // Cao tinh tu goc xuong duoi
    private Image[] images;
    private int[] flips;
    private int[] layers;
    private int[] dx;
    private int[] dy;

    public TileLayer(boolean sprite, int id) throws IOException {
        // Both banks are created together on the first construction.
        if (spriteData == null) {
            spriteData = new ImageBank("sprite", 0, 0);
            tileData = new ImageBank("tile", 0, 0);
        }
        DataInputStream stream = (sprite ? spriteData : tileData).readEntry(id);
        int count = stream.readUnsignedByte();
        this.images = new Image[count];
        this.flips = new int[count];
        this.layers = new int[count];
        this.dx = new int[count];
        this.dy = new int[count];
        for (int i = 0; i < count; ++i) {
            int partId = stream.readUnsignedShort();
            // Bits 12-14 give a flip value of 0..7. An id of 0x3005 is image 5 with flip 3.
            this.flips[i] = partId >> 12 & 0x7;
            this.images[i] = getSpriteSheet(stream.readUnsignedByte()).getImage(partId & 0xfff);
            this.layers[i] = stream.readByte();
            this.dx[i] = stream.readShort();
            this.dy[i] = stream.readShort();
            // width and height reach only right of and below the origin. Parts at negative offsets
            // do not raise them, and a layer with no parts keeps both at 0.
            this.width = Math.max(this.width, this.dx[i] + partWidth(i));
            this.height = Math.max(this.height, this.dy[i] + partHeight(i));
        }
        stream.close();
    }

    public static ImageBank getSpriteSheet(int kind) {
        if (sheets[kind] == null) {
            try {
                sheets[kind] = new ImageBank("sheet" + kind, 0, 0);
            } catch (IOException e) {
                // The IOException is rethrown unchecked, keeping only its message.
                throw new RuntimeException(e.getMessage());
            }
        }
        return sheets[kind];
    }

    // Rong, cao cua manh sau khi xoay (huong 4-7 doi chieu)
    private int partWidth(int i) {
        // Flips 4-7 swap the axes, so a 10x20 image takes 20 px of width.
        return this.flips[i] < 4 ? this.images[i].getWidth() : this.images[i].getHeight();
    }

    private int partHeight(int i) {
        return this.flips[i] < 4 ? this.images[i].getHeight() : this.images[i].getWidth();
    }

    // Ve cac manh co layer cho truoc
    public void drawFrame(boolean flip, int x, int y, int layer) {
        for (int i = 0; i < this.images.length; ++i) {
            if (this.layers[i] == layer) {
                if (flip) {
                    GameCanvas.drawImage(this.images[i], x + this.dx[i], y + this.dy[i], this.flips[i]);
                } else {
                    // The part is mirrored about x, so its right edge lands at x - dx. With dx 4
                    // and width 10 its left edge is at x - 14.
                    GameCanvas.drawImage(this.images[i], x - this.dx[i] - partWidth(i), y + this.dy[i],
                            MIRRORED[this.flips[i]]);
                }
            }
        }
    }

    // fx (4, 5): hieu ung mau cua anh goc; anh thay the khong co mau nen ve nhu thuong
    public void drawFrame(boolean flip, int x, int y, int layer, int fx) {
        // fx is ignored, and each of these variants draws exactly like drawFrame.
        drawFrame(flip, x, y, layer);
    }

    public void drawWithEffect(boolean flip, int x, int y, int layer, int fx) {
        drawFrame(flip, x, y, layer);
    }

    public void drawModule(boolean flip, int x, int y, int layer) {
        drawFrame(flip, x, y, layer);
    }

    public void draw(boolean flip, int x, int y, int layer) {
        drawFrame(flip, x, y, layer);
    }

    public void draw(boolean flip, int x, int y) {
        drawFrame(flip, x, y, -1);
    }

    // Tile: ve than tai goc tren trai (x, y)
    public void paint(int x, int y) {
        drawFrame(true, x, y, -1);
    }
}

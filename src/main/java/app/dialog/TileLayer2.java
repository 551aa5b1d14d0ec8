package app.dialog;

import java.io.DataInputStream;
import unnamed.GameCanvas;

public final class TileLayer2 {
    // Anh xa file (config tileset)
    private int firstIndex; // Chi so file dau tien trong mang file
    private int overlayIndex; // Chi so file lop tren (am neu khong co)
    private TileLayer[] tiles; // Tileset cua man choi
    private int tileCount; // So tile
    private int tileBase; // Do lech chi so file cua tile
    // Doc file (docLayer)
    private int cellCount; // So o trong layer
    public int height;
    private int[] tileX; // Mang toa do X
    private int[] tileY; // Mang toa do Y
    private int[] tileKind; // Mang chi so bin
    private int[] tileId; // Mang id goc (chi so anh, huong lat, co ve)
    private int[] tileWidth; // Mang tri so chieu ngang anh
    private int[] tileHeight; // Mang tri so chieu cao anh
    private int[] tileLayer; // Mang index layers
    private int[] tileState; // Mang trang thai cac o tileset
    private int[] tileFrame; // Mang frame
    private int[] visible; // Mang co hien thi cua o
    private int linkedCount; // So o co layer khac -1
    private int[] tileIndex; // Mang chi so anh
    private int[] tileFlip; // Mang huong lat
    private int[] useTile; // Mang co ve: 1 = ve bang tile
    // Draw tileset
    protected int offsetX; // OffsetX tileset
    protected int offsetY; // OffsetY tileset
    // Load overlay
    private int hasOverlay; // Lop tren dang su dung
    private int overlayRows; // So hang lop tren
    private int overlayCount; // Co bao nhieu o tren tran
    private int overlayCells; // Tong cac o tren tran
    private int[] overlayIndices; // Tap chi so cac o tren overlay
    protected int overlayCols; // So cot lop tren
    protected int[] overlayMap; // Mang lop tren

    /**
     * Tiles must exist before readLayer, which takes the sizes of tile-drawn cells from them.
     */
    public TileLayer2(int count, int firstIdx, int overlayIdx, int base) {
        this.tileCount = count;
        this.tileBase = base;
        this.firstIndex = firstIdx;
        this.overlayIndex = overlayIdx;
        this.tiles = new TileLayer[count];
        createTiles();
        readLayer(firstIdx);
    }

    // Tao cac tile cua layer
    private void createTiles() {
        try {
            if (this.tileCount > 0) {
                for (int i = 0; i < this.tileCount; ++i) {
                    // Tiles come from the files just before the layer file, shifted by base. For
                    // example, firstIdx 30, count 4 and base 2 give files 24 to 27.
                    int fileIndex = this.firstIndex - this.tileCount + i - this.tileBase;
                    this.tiles[i] = new TileLayer(false, fileIndex);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Tao tran o va nap thong tin o tu level
    private void readLayer(int bankIndex) {
        // Layer format: u8 cell count (at most 255), an unused u16, u16 height, then 8 bytes per
        // cell: u16 id, u8 bin, s8 layer, s16 x, s16 y. Any error is printed and leaves the layer
        // partly read.
        try {
            DataInputStream stream = DialogScreen.dataBank.openStream(bankIndex);

            this.cellCount = stream.readUnsignedByte();
            stream.readUnsignedShort();
            this.height = stream.readUnsignedShort();

            this.tileId = new int[this.cellCount];
            this.tileKind = new int[this.cellCount];
            this.tileLayer = new int[this.cellCount];
            this.visible = new int[this.cellCount];
            this.tileFrame = new int[this.cellCount];
            this.tileX = new int[this.cellCount];
            this.tileY = new int[this.cellCount];
            this.tileState = new int[this.cellCount];
            this.tileIndex = new int[this.cellCount];
            this.tileFlip = new int[this.cellCount];
            this.useTile = new int[this.cellCount];
            this.tileHeight = new int[this.cellCount];
            this.tileWidth = new int[this.cellCount];

            // Example id 0x9005: image 5, flip 1, drawn with a tile. Flip uses bits 12 to 14; bit
            // 15 is the tile flag alone.
            for (int i = 0; i < this.cellCount; ++i) {
                // Doc id goc cua o
                this.tileId[i] = stream.readUnsignedShort();
                // 12 bit thap la chi so anh
                this.tileIndex[i] = this.tileId[i] & 0xfff;
                // 3 bit tu bit 12 la huong lat tile
                this.tileFlip[i] = this.tileId[i] >> 12 & 0x7;
                // Bit 15: 1 = ve bang tile, 0 = ve bang sprite sheet
                this.useTile[i] = this.tileId[i] >> 15;
                // Doc chi so bin [1 byte] sau id
                this.tileKind[i] = stream.readUnsignedByte();
                // Doc chi so layer (-1 = ve trong draw())
                this.tileLayer[i] = stream.readByte();
                // Trang thai mac dinh -1
                this.tileState[i] = -1;
                // Frame mac dinh 0
                this.tileFrame[i] = 0;
                // Dem so o co layer khac -1
                if (this.tileLayer[i] != -1) {
                    ++this.linkedCount;
                }
                // Doc toa do x[2 byte] sau chi so file
                this.tileX[i] = stream.readShort();
                // Doc toa do y[2 byte] sau toa do x
                this.tileY[i] = stream.readShort();
                // Dat hien thi o la 0
                this.visible[i] = 0;
                // Lay rong cao tile hinh anh
                if (this.useTile[i] == 1) {
                    // tileIndex must be below the tile count given to the constructor, or reading
                    // stops here.
                    this.tileWidth[i] = this.tiles[this.tileIndex[i]].width;
                    this.tileHeight[i] = this.tiles[this.tileIndex[i]].height;
                }
                // Lay rong cao anh tu sprite sheet
                else {
                    String varInfo = "bin:" + this.tileKind[i] + " " + this.tileIndex[i] + " i:" + i
                            + "  length: " + this.cellCount;
                    System.out.println(varInfo);
                    // Sprite cells take their size from image tileIndex of the sprite sheet for
                    // bin tileKind.
                    this.tileWidth[i] = TileLayer.getSpriteSheet(this.tileKind[i])
                            .getImage(this.tileIndex[i]).getWidth();
                    this.tileHeight[i] = TileLayer.getSpriteSheet(this.tileKind[i])
                            .getImage(this.tileIndex[i]).getHeight();
                }
            }
            stream.close();
            // Load overlay neu co
            if (this.overlayIndex >= 0) {
                // Overlay format: a u8 flag. Only flag 1 is followed by s16 rows, s16 cols, u16
                // count, then count pairs of s16 cell index and u8 value.
                DataInputStream attrStream = DialogScreen.attrBank.openStream(this.overlayIndex);
                // Doc co lop tren
                this.hasOverlay = attrStream.readUnsignedByte();
                // Co lop tren
                if (this.hasOverlay == 1) {
                    this.overlayRows = attrStream.readShort();
                    this.overlayCols = attrStream.readShort();
                    this.overlayCount = attrStream.readUnsignedShort();
                    this.overlayCells = this.overlayCols * this.overlayRows;
                    this.overlayIndices = new int[this.overlayCount];
                    // Tao mang chua ban do cac o co lop tren
                    this.overlayMap = new int[this.overlayCells];
                    // Cells without an entry stay -1.
                    for (int idx = 0; idx < this.overlayCells; ++idx) {
                        this.overlayMap[idx] = -1;
                    }
                    // Nap ban do lop tren tileset
                    for (int i = 0; i < this.overlayCount; ++i) {
                        this.overlayIndices[i] = attrStream.readShort();
                        // Each index must be below cols * rows; a larger one throws and stops the
                        // overlay read.
                        this.overlayMap[this.overlayIndices[i]] = attrStream.readUnsignedByte();
                    }
                }
                // Giai phong stream
                attrStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Kiem tra bien Visible cho cac o theo toa do
    protected final void updateVisibility() {
        // A cell is visible if any part lies inside the 128 x 160 screen; touching an edge is not
        // enough. For example, x = -20 with width 20 has its right edge at 0 and is hidden.
        for (int i = 0; i < this.cellCount; ++i) {
            if (this.tileX[i] + this.offsetX + this.tileWidth[i] > 0 && this.tileX[i] + this.offsetX < 128
                    && this.tileY[i] + this.offsetY + this.tileHeight[i] > 0
                    && this.tileY[i] + this.offsetY < 160) {
                this.visible[i] = 1;
            } else {
                this.visible[i] = 0;
            }
        }
    }

    // Ve tile anh tren toa do
    public final void draw() {
        // Only draw() refreshes visibility, so drawLayer uses the result of the last draw(). Call
        // draw first after moving the offsets.
        this.updateVisibility();

        // Runs from the last cell to the first, so cells earlier in the file are painted later and
        // end up on top. Only layer -1 cells are drawn here; the rest wait for drawLayer.
        for (int i = this.cellCount - 1; i >= 0; --i) {
            if (this.visible[i] != 0) {
                if (this.useTile[i] == 1) {
                    if (this.tileLayer[i] == -1) {
                        this.tiles[this.tileIndex[i]].paint(this.offsetX + this.tileX[i],
                                this.offsetY + this.tileY[i]);
                    }
                } else if (this.tileLayer[i] == -1) {
                    // Some bin-21 images are replaced by solid fills; continue skips the image for
                    // them.
                    if (this.tileKind[i] == 21) {
                        switch (this.tileIndex[i]) {
                            case 10: {
                                GameCanvas.graphics.setColor(14126146);
                                GameCanvas.graphics.fillRect(this.offsetX + this.tileX[i], this.offsetY + this.tileY[i], 96, 72);
                                continue;
                            }
                            case 11: case 12: case 17: {
                                GameCanvas.graphics.setColor(14126146);
                                GameCanvas.graphics.fillRect(this.offsetX + this.tileX[i], this.offsetY + this.tileY[i], 23, 24);
                                continue;
                            }
                            case 13: {
                                GameCanvas.graphics.setColor(4758317);
                                GameCanvas.graphics.fillRect(this.offsetX + this.tileX[i], this.offsetY + this.tileY[i], 96, 11);
                                GameCanvas.graphics.setColor(14126146);
                                GameCanvas.graphics.fillRect(this.offsetX + this.tileX[i], this.offsetY + this.tileY[i] + 11, 96, 13);
                                continue;
                            }
                            case 18: {
                                GameCanvas.graphics.setColor(14126146);
                                GameCanvas.graphics.fillRect(this.offsetX + this.tileX[i] + 3, this.offsetY + this.tileY[i], 26, 38);
                                continue;
                            }
                            default: {
                            }
                        }
                    }
                    GameCanvas.drawImage(TileLayer.getSpriteSheet(tileKind[i]).getImage(tileIndex[i]), offsetX + tileX[i],
                            offsetY + tileY[i], tileFlip[i]);
                }
            }
        }
    }

    /**
     * Draws the visible cells of one layer in the same back-to-front order as draw().
     */
    protected final void drawLayer(int layer) {
        for (int i = this.cellCount - 1; i >= 0; --i) {
            if (this.visible[i] != 0) {
                if (this.useTile[i] == 1) {
                    if (this.tileLayer[i] == layer) {
                        this.tiles[this.tileIndex[i]].paint(this.offsetX + this.tileX[i],
                                this.offsetY + this.tileY[i]);
                    }
                } else if (this.tileLayer[i] == layer) {
                    if (this.tileKind[i] == 21) {
                        switch (this.tileIndex[i]) {
                            case 10: {
                                GameCanvas.graphics.setColor(14126146);
                                GameCanvas.graphics.fillRect(this.offsetX + this.tileX[i], this.offsetY + this.tileY[i], 96, 72);
                                continue;
                            }
                            case 11: case 12: case 16: case 17: {
                                GameCanvas.graphics.setColor(14126146);
                                GameCanvas.graphics.fillRect(this.offsetX + this.tileX[i], this.offsetY + this.tileY[i], 23, 24);
                                continue;
                            }
                            case 13: {
                                GameCanvas.graphics.setColor(4758317);
                                GameCanvas.graphics.fillRect(this.offsetX + this.tileX[i], this.offsetY + this.tileY[i], 96, 11);
                                GameCanvas.graphics.setColor(14126146);
                                GameCanvas.graphics.fillRect(this.offsetX + this.tileX[i], this.offsetY + this.tileY[i] + 11, 96, 13);
                                continue;
                            }
                            case 18: {
                                GameCanvas.graphics.setColor(14126146);
                                GameCanvas.graphics.fillRect(this.offsetX + this.tileX[i] + 3, this.offsetY + this.tileY[i], 26, 38);
                                continue;
                            }
                            default: {
                            }
                        }
                    }
                    GameCanvas.drawImage(TileLayer.getSpriteSheet(this.tileKind[i]).getImage(this.tileIndex[i]),
                            this.offsetX + this.tileX[i], this.offsetY + this.tileY[i], this.tileFlip[i]);
                }
            }
        }
    }
}

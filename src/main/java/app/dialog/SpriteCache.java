package app.dialog;

public abstract class SpriteCache {
    // Kich thuoc toi da bo nho
    private static int capacity = 20;
    // Tap id anh dang luu
    private static int[] ids = new int[capacity];
    // Danh dau o da duoc su dung
    private static boolean[] inUse = new boolean[capacity];
    // Quan ly du lieu anh
    public static TileLayer[] sprites = new TileLayer[capacity];

    /**
     * Reuses a slot already holding spriteId, else takes the first free one. When all 20 are used,
     * every slot shifts up one, the last is lost and the new sprite goes to slot 0. Indices
     * returned earlier then point one slot off. Returns -1 if creating the sprite throws.
     */
    public static int acquireSlot(int spriteId) {
        try {
            // Neu id da co trong bo nho thi tra ve vi tri cua no
            for (int i = 0; i < capacity; ++i) {
                if (inUse[i] && ids[i] == spriteId) {
                    return i;
                }
            }
            // Tim o trong dau tien
            for (int i = 0; i < capacity; ++i) {
                if (!inUse[i]) {
                    sprites[i] = new TileLayer(true, spriteId);
                    ids[i] = spriteId;
                    inUse[i] = true;
                    return i;
                }
            }
            // Day cac o xuong mot vi tri va nap anh moi vao o 0
            for (int i = capacity - 1; i >= 0; --i) {
                if (i != capacity - 1) {
                    ids[i + 1] = ids[i];
                    sprites[i + 1] = sprites[i];
                }
            }
            sprites[0] = null;
            inUse[0] = false;
            ids[0] = spriteId;
            sprites[0] = new TileLayer(true, spriteId);
            inUse[0] = true;
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("no id");
            return -1;
        }
    }
}

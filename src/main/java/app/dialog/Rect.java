package app.dialog;

// Hinh chu nhat dung lam hitbox
public final class Rect {
    // Toa do goc tren ben trai Rect
    protected int x;
    protected int y;
    
    // Do dai chieu ngang/cao Rect
    protected int width;
    protected int height;
    // Khoi tao Rect
    public Rect(int x_, int y_, int width_, int height_) {
        this.x = x_;
        this.y = y_;
        this.width = width_;
        this.height = height_;
    }
    
    // Ham cap nhat toa do
    protected final void setPosition(int x_, int y_) {
        this.x = x_;
        this.y = y_;
    }
    
    // Ham cap nhat hitbox
    protected final void setBounds(int x_, int y_, int width_, int height_) {
        this.x = x_;
        this.y = y_;
        this.width = width_;
        this.height = height_;
    }
    
    // Ham tra ve true/false neu (x,y) nam trong Rect
    protected final boolean contains(int x_, int y_) {
        // Both axes go through DialogScreen.isBetween with the far edge at x + width and y +
        // height, so edge handling follows isBetween.
        return (!DialogScreen.isBetween(this.x, this.getRight(), x_) ? false 
        : (DialogScreen.isBetween(this.y, this.getBottom(), y_) ? true 
        : false));
    }
    
    protected final int getX() { 
        return this.x;
    }
    
    // Tra ve toa do x + chieu ngang
    protected final int getRight() { 
        return this.x + this.width;
    }
    
    private int getBottom() { 
        return this.y + this.height;
    }
    /*
    Hitbox va cham
     */
    public static boolean intersects(Rect rect1, Rect rect2) { 
        boolean result;
        // Touching edges count as overlap: (0,0,10,10) and (10,0,5,5) intersect because 10 <= 10.
        if (rect1.getBottom() >= rect2.y && rect1.y <= rect2.getBottom() && rect1.x <= rect2.getRight() && rect1.getRight() >= rect2.x) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }
}
